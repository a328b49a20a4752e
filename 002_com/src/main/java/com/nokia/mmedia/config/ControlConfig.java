/*
 * Holds one player control entry: its name, a numeric id and the name of the player it belongs to,
 * with a binary form that writeObj and readObj carry field by field in the same order. MMAConfig
 * keeps these objects in two lists and picks the supported ones for a player by comparing
 * getPlayer() with that player's name.
 */
package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class represents player control defined in MMA configuration file.
 *
 * @see com.nokia.mmedia.config.ProtocolConfig
 * @see com.nokia.mmedia.config.DeviceLocatorConfig
 * @see com.nokia.mmedia.config.MMAConfig
 */
public class ControlConfig
{
    private String name;
    private int id;
	private String player;
    public ControlConfig()
    {
        // Empty strings and id -1 mark an unset entry and keep both strings non-null, which
        // writeUTF needs.
        this("", -1, "");
    }
    public ControlConfig(String newName, int newId, String newPlayer)
    {
        name = newName;
        id = newId;
        player = newPlayer;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String newName)
    {
        name = newName;
    }
    public int getId()
    {
        return id;
    }
    public void setId(int newId)
    {
        id = newId;
    }

    public String getPlayer()
    {
        return player;
    }
    public void setPlayer(String newPlayer)
    {
        player = newPlayer;
    }

    /**
     * The stream has no tags, so the order here (name, id, player) must stay the same as in
     * readObj.
     */
    public void writeObj(DataOutputStream out) throws IOException
    {
        // name
        out.writeUTF(name);

        // id
        out.writeInt(id);

	// player
        out.writeUTF(player);
    }

    public void readObj(DataInputStream in) throws IOException
    {
        // name
        name = in.readUTF();

        // id
        id = in.readInt();

	// player
	player=in.readUTF();
    }
    
    public String toString()
    {
        String s = "Control: " + name;
        s += (" id=" + id);
        s += (" player=" + player);

        return s;
    }
}
