/*
 * Describes one device locator: its URL, a content MIME, the name of its player and an enabled
 * flag, with a binary form written and read in the same order. MMAConfig finds an entry by exact
 * URL match, then finds the player whose name equals contentPlayer.
 */
package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class represents device locator defined in MMA configuration file.
 *
 * @see com.nokia.mmedia.config.ContentTypeConfig
 * @see com.nokia.mmedia.config.ProtocolConfig
 * @see com.nokia.mmedia.config.MMAConfig
 */
public class DeviceLocatorConfig
{
    public String url;
    public String contentMIME;
    public String contentPlayer;
    public boolean enabled;

    public DeviceLocatorConfig()
    {
        this("", "", "", false);
    }

    /**
     * Null arguments become empty strings, so the fields stay non-null for writeUTF and for the
     * url.equals lookup.
     */
    public DeviceLocatorConfig(String url, String mime, String playerName, boolean enabled)
    {
        this.url = (url == null ? "" : url);
        this.contentMIME = (mime == null ? "" : mime);
        this.contentPlayer = (playerName == null ? "" : playerName);
        this.enabled = enabled;
    }

    /**
     * Reads in the order writeObj writes: url, MIME, player, then the enabled flag.
     */
    public void readObj(DataInputStream in) throws IOException
    {
        url = in.readUTF();
        contentMIME = in.readUTF();
        contentPlayer = in.readUTF();
        enabled = in.readBoolean();
    }

    public void writeObj(DataOutputStream out) throws IOException
    {
        out.writeUTF(url);
        out.writeUTF(contentMIME);
        out.writeUTF(contentPlayer);
        out.writeBoolean(enabled);
    }
}
