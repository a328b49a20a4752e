package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class represents protocol configuration defined in MMA configuration file.
 *
 * @see com.nokia.mmedia.config.ContentTypeConfig
 * @see com.nokia.mmedia.config.DeviceLocatorConfig
 * @see com.nokia.mmedia.config.MMAConfig
 */
public class ProtocolConfig
{
    public String name;
    public boolean enabled;
    public String[] contents;
    public String defaultDS;

    public ProtocolConfig()
    {
        // The default protocol is disabled and has no contents; readObj fills it from a stream.
        this(null, false, new String[0], null);
    }

    /**
     * Nulls are replaced so writeObj's writeUTF calls and the equals checks in lookups always have
     * values. A missing data source falls back to the CommonDataSource class name.
     */
    public ProtocolConfig(String name, boolean enabled, String[] contents, String defaultDS)
    {
        this.name = (name == null ? "" : name);
        this.enabled = enabled;
        this.contents = (contents == null ? new String[0] : contents);
        this.defaultDS = (defaultDS == null ? "com.nokia.mmedia.protocol.CommonDataSource" : defaultDS);
    }

    /**
     * Checks if thie protocol supports provided content.
     *
     * @param cnf content type to search
     *
     * @return boolean stating is content type is supported
     */
    public boolean supportsContent(ContentTypeConfig cnf)
    {
        // The enabled flag is ignored, so a disabled protocol still reports its contents.
        for (int i=0; i<contents.length; i++)
        {
            if (contents[i].equals(cnf.name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if thie protocol supports provided protocol name and is enabled.
     *
     * @param protocol protocol name
     *
     * @return boolean stating is protocol supported
     */
    public boolean supports(String protocol)
    {
        // Requires both an exact name match and enabled; a null protocol gives false.
        return (name.equals(protocol) && enabled);
    }

    /**
     * Layout: name, enabled flag, content count, content names, data source class name. readObj
     * mirrors this order.
     */
    public void writeObj(DataOutputStream out) throws IOException
    {
        out.writeUTF(name);
        out.writeBoolean(enabled);
        out.writeInt(contents.length);
        for (int i = 0; i < contents.length; i++)
        {
            out.writeUTF(contents[i]);
        }
        out.writeUTF(defaultDS);
    }

    public void readObj(DataInputStream in) throws IOException
    {
        name = in.readUTF();
        enabled = in.readBoolean();

        int len = in.readInt();
        contents = new String[len];
        for (int i = 0; i < len; i++)
        {
            contents[i] = in.readUTF();
        }
        defaultDS = in.readUTF();
    }

    public String toString()
    {
        String s = "protocol name=" + name;
        s += (" enabled=" + enabled);
        s += (" contents=");

        for (int i = 0; i < contents.length; i++)
        {
            s += (contents[i]);
            if (i < contents.length - 1)
            {
                s += (",");
            }
        }
        s += (" defaultDS=" + defaultDS);
        return s;
    }
}
