/*
 * Holds one system property as a name and value pair, written as two UTF strings in order. On
 * reading, an empty or literal "null" value is turned into null. MMAConfig keeps these objects in
 * a list and copies them into an array on request.
 */
package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class represents system property defined in MMA configuration file.
 *
 * @see com.nokia.mmedia.config.ProtocolConfig
 * @see com.nokia.mmedia.config.DeviceLocatorConfig
 * @see com.nokia.mmedia.config.MMAConfig
 */
public class SystemPropertiesConfig
{
    private String name;
    private String value;
    
    public SystemPropertiesConfig()
    {
        // Empty strings keep both fields non-null, so a default object can be written at once.
        this("", "");
    }
    public SystemPropertiesConfig(String newName, String newValue)
    {
        name = newName;
        value = newValue;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String newName)
    {
        name = newName;
    }
    public String getValue()
    {
        return value;
    }
    public void setValue(String newValue)
    {
        value = newValue;
    }
    
    public void writeObj(DataOutputStream out) throws IOException
    {
        // name
        out.writeUTF(name);

        // value
        out.writeUTF(value);
    }

    public void readObj(DataInputStream in) throws IOException
    {
        // name
        name = in.readUTF();

        // value; empty or "null" is read back as null
        value = in.readUTF();
        // After a write and read, a value of "" or "null" comes back as null, so getValue returns
        // null and toString shows value=null.
        if ((value != null) && ((value.length() == 0) || (value.equals("null"))))
        {
            value = null;
        }
    }
    
    public String toString()
    {
        String s = "System property: " + name;
        s += (" value=" + value);

        return s;
    }    
}
