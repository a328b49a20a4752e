/*
 * Describes one player: its name, its class name and the names of the content types assigned to
 * it. supportsContent links it to ContentTypeConfig by name alone, and MMAConfig uses it to pick
 * the first player for a content type. MMAConfig also finds a player by comparing its name with a
 * device locator's contentPlayer. writeObj and readObj carry the fields in a count-prefixed binary
 * form.
 */
package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Class represents player about a certain content type defined in MMA configuration file.
 *
 * @see com.nokia.mmedia.config.ContentTypeConfig
 * @see com.nokia.mmedia.config.MMAConfig
 */
public class PlayerConfig
{
    public String name = "UNKNOWN_NAME";
    public String playerClassName = "UNKNOWN_CLASS";
    /**
     * Elements must be Strings, because writeObj and supportsContent cast each one.
     */
    public Vector assignedContents = new Vector(5);	///This is list of content names (String objects)

    /**
     * Compares config.name with each assigned name in turn. The match is exact and case-sensitive,
     * and it does not check the content type's enabled flag.
     */
    public boolean supportsContent(ContentTypeConfig config)
    {
        int len = assignedContents.size();
        for (int i=0; i<len; i++)
        {
			String cnt = (String)assignedContents.elementAt(i);
            if (config.name.equals(cnt))
            {
                return true;
            }
		}
		
        return false;
    }
    
    public void addAssignedContent(String cntName)
    {
        assignedContents.addElement(cntName);
    }

    public void writeObj(DataOutputStream out) throws IOException
    {
        out.writeUTF(name);
        out.writeUTF(playerClassName);

        out.writeInt(assignedContents.size());
        for (int i = 0; i < assignedContents.size(); i++)
        {
            String cnt = (String)assignedContents.elementAt(i);
            out.writeUTF(cnt);
        }
    }

    public void readObj(DataInputStream in) throws IOException
    {
        name = in.readUTF();
        playerClassName = in.readUTF();

        int count = in.readInt();
        // Clears the old names before refilling, so reading into a reused object replaces the list
        // rather than adding to it.
        assignedContents.removeAllElements();
        for (int i = 0; i < count; i++)
        {
            assignedContents.addElement(in.readUTF());
        }
    }

    public String toString()
    {
        String s = "player name=" + name;
        s += (" playerClassName=" + playerClassName);

        s += (" contents=");
        // Commas go only between names, so the names a and b print as contents=a,b.
        for (int i = 0; i < assignedContents.size(); i++)
        {
            s += (assignedContents.elementAt(i).toString());
            if (i < assignedContents.size() - 1)
            {
                s += (",");
            }
        }

        return s;
    }
}
