package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * MMA Configuration class. This class is a container for the MMA configuration data.
 *
 */
public class MMAConfig
{
    /**
     * Audio content type.
     */
    public static final String TYPE_AUDIO = "AUDIO";

    /**
     * Video content type.
     */
    public static final String TYPE_VIDEO = "VIDEO";

    /**
     * Each Vector holds a single config class, and the casts in the lookups rely on this. Controls
     * and supportedControls both hold ControlConfig.
     */
    private Vector protocols = null;
    private Vector players = null;
    private Vector contentTypes = null;
    private Vector deviceLocators = null;
    private Vector systemProperties = null;
	private Vector controls = null;
	private Vector supportedControls = null;
    private String default_encoding=null;

    /**
     * All lists start empty rather than null, so lookups and writeObj work before any setter or
     * readObj is called.
     */
    public MMAConfig()
    {
        protocols = new Vector();
        players = new Vector();
        contentTypes = new Vector();
        deviceLocators = new Vector();
        systemProperties = new Vector();
        controls = new Vector();
        supportedControls = new Vector();
    }

    /**
     * Returns the content types whose names are listed in the given protocol configuration.
     *
     * @param cnf protocol configuration to search content types for
     * @return ContentTypeConfig[] of supported content types, empty if cnf is null or nothing matches
     */
    public ContentTypeConfig[] getContentTypesForProtocol(ProtocolConfig cnf)
    {
		if (cnf == null)
		{
			return new ContentTypeConfig[0];
		}

		// The result follows the order of contentTypes, not of cnf.contents, and the break adds
		// each type at most once. Contents {"wav", "mp3"} with contentTypes [mp3, wav] gives [mp3,
		// wav].
		String[] contentNames = cnf.contents;
			
		Vector v = new Vector(contentTypes.size());
		for (int i=0; i<contentTypes.size(); i++)
		{
            ContentTypeConfig pc = (ContentTypeConfig)contentTypes.elementAt(i);
            for (int j=0; j<contentNames.length; j++)
            {
            	// Only the name is compared, so disabled content types are returned here as well.
            	if (pc.name.equals(contentNames[j]))
				{
				    v.addElement(pc);
				    break;
				}	
			}
        }

        ContentTypeConfig[] pca = new ContentTypeConfig[v.size()];
        v.copyInto(pca);
        return pca;
    }
    
    /**
     * Checks the list of supported protocol and then checks if the given content
     * name is supported by this protocol. The result is list of protocols as 
     * defined in configuration file.
     * 
     * @param c content type to search protocol for
     * 
     * @return List of ProtocolConfig of supported protocols
     */
    public ProtocolConfig[] getProtocolsForContentType(ContentTypeConfig c)
	{
		if (c == null)
		{
			return new ProtocolConfig[0];
		}
			
		Vector v = new Vector(protocols.size());
		for (int i=0; i<protocols.size(); i++)
		{
            ProtocolConfig pc = (ProtocolConfig)protocols.elementAt(i);
            // Matching is by content name only; whether the protocol is enabled is not checked
            // here.
            if (pc.supportsContent(c))
            {
                v.addElement(pc);
            }
        }

        ProtocolConfig[] pca = new ProtocolConfig[v.size()];
        v.copyInto(pca);
        return pca;
    }

    /**
     * Searches protocol configuration for given protocol name.
     *
     * @param protocol the name of protocol as defined in the configuration file
     * 
     * @return ProtocolConfig object representing this specifyed protocol or null if there is no such protocol
     */
    public ProtocolConfig getProtocolConfig(String protocol)
    {
        if (protocol == null)
        {
            return null;
        }

        for (int i=0; i<protocols.size(); i++)
        {
            ProtocolConfig pc = (ProtocolConfig)protocols.elementAt(i);
            // The first protocol with this exact name is returned even when disabled;
            // isProtocolSupported is the check that also requires enabled.
            if (pc.name.equals(protocol))
            {
                return pc;
            }
        }
        return null;
    }

    /**
     * Retrieves device locator data for given url. The result is a DeviceLocatorConfig object representing
     * this device locator data in the configuration file.
     *
     * @param url The url that specifies the media of device
     * 
     * @return DeviceLocatorConfig object or null if url is not the url of known device locator
     */
    public DeviceLocatorConfig getDeviceLocatorForURL(String url)
    {
        if (url == null)
        {
            return null;
        }

        for (int i=0; i<deviceLocators.size(); i++)
        {
            DeviceLocatorConfig d = (DeviceLocatorConfig)deviceLocators.elementAt(i);
            // The whole url must match exactly; the first matching locator wins, and its enabled
            // flag is not checked.
            if (d.url.equals(url))
            {
                return d;
            }
        }
        return null;
    }

    /**
     * Retrieves player configuration for device locator passed as a parameter. 
     * The result is a PlayerConfig object whose name matches the player named
     * by the device locator.
     *
     * @param cnf device locator config
     * 
     * @return player config for this device locator or null if there is no such player
     */
    public PlayerConfig getPlayerConfigForDevice(DeviceLocatorConfig cnf)
    {
        if (cnf == null)
        {
            return null;
        }

        for (int i=0; i<players.size(); i++)
        {
            PlayerConfig p = (PlayerConfig)players.elementAt(i);
            // The locator names its player directly; the first player whose name equals that name
            // is returned.
            if (p.name.equals(cnf.contentPlayer))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * Retrieves player configuration for specifyed content type. 
     * Result is the first PlayerConfig object that supports the content type.
     *
     * @param cnf content type of player to load
     * 
     * @return player config for this content type or null if there is no such player
     */
    public PlayerConfig getPlayerConfigForContent(ContentTypeConfig cnf)
    {
        if (cnf == null)
        {
            return null;
        }

        for (int i=0; i<players.size(); i++)
        {
            PlayerConfig p = (PlayerConfig)players.elementAt(i);
            // When several players list the same content, the order of the players list decides
            // which one is returned.
            if (p.supportsContent(cnf))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns content type config for file with specifyed file extension or null, if there
     * is no content config for that file extension.
     *
     * @param extension file extension to search content type for
     * 
     * @return ContentConfig
     */
    public ContentTypeConfig getContentTypeForExtension(String extension)
    {
        if (extension == null)
        {
            return null;
        }

        for (int i=0; i<contentTypes.size(); i++)
        {
            ContentTypeConfig cnt = (ContentTypeConfig)contentTypes.elementAt(i);
            // supportsFileExtension skips disabled types, so the first enabled type that lists the
            // extension wins.
            if (cnt.supportsFileExtension(extension))
            {
                return cnt;
            }
        }
        return null;
    }

    /**
     * Returns content type config for MIME or null, if there is no content config for that MIME.
     *
     * @param mime MIME to search content type for
     * 
     * @return ContentConfig
     */ 
    public ContentTypeConfig getContentTypeForMIME(String mime)
    {
        if (mime == null)
        {
            return null;
        }

        for (int i=0; i<contentTypes.size(); i++)
        {
            ContentTypeConfig cnt = (ContentTypeConfig)contentTypes.elementAt(i);
            if (cnt.supportsMIME(mime))
            {
                return cnt;
            }
        }
        return null;
    }

    /**
     * Checks if MMA protocols' configuration contains given enabled protocol name.
     * The result is boolean.
     *
     * @param p protocol to check
     * 
     * @return boolean stating of this protocol is supported by MMA.
     */
    public boolean isProtocolSupported(String p)
    {
        if (p == null)
        {
            return false;
        }
        
        for (int i=0; i<protocols.size(); i++)
        {
            ProtocolConfig prt = (ProtocolConfig)protocols.elementAt(i);
            if (prt.supports(p))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if MMA configuration has supports for content with given MIME.
     *
     * @param mime MIME to check
     * 
     * @return boolean stating if this MIME type is supported
     */
    public boolean isMimeSupported(String mime)
    {
		// A null MIME gives false, since getContentTypeForMIME returns null for it.
        return getContentTypeForMIME(mime) != null;
	}

    /**
     * Checks if MMA configuration has supports for content with given file extension.
     *
     * @param extension file extension to check
     * 
     * @return boolean stating if file type is supported
     */
    public boolean isFileTypeSupported(String extension)
    {
        return (getContentTypeForExtension(extension) != null);
    }

    /**
     * Sets the content types of this configuration.
     *
     * @param v vector of ContentTypeConfig objects
     */
    public void setContentTypes(Vector v)
    {
        // The setters keep the given Vector itself and the getters return it, so changes made
        // through either side show up in lookups.
        contentTypes = v;
    }

    public Vector getContentTypes()
    {
        return contentTypes;
    }

    public void setPlayers(Vector v)
    {
        players = v;
    }

    public Vector getPlayers()
    {
        return players;
    }

    public String getDefaultSnapshotEncoding()
    {
    	// Before any encoding is set, a fixed message text is stored and returned instead of null,
    	// and it stays stored afterwards.
    	if (default_encoding == null)
    	{
    		default_encoding = "no encoding found";
    	}
        return default_encoding;
    }

    public void setDefaultSnapshotEncoding(String encoding)
    {
        default_encoding = encoding;
    }

    public void setProtocols(Vector v)
    {
        protocols = v;
    }

    public Vector getProtocols()
    {
        return protocols;
    }

    public void setDeviceLocators(Vector v)
    {
        deviceLocators = v;
    }

    public Vector getDeviceLocators()
    {
        return deviceLocators;
    }

    public Vector getSystemProperties()
    {
        return systemProperties;
    }
    public void setSystemProperties(Vector sp)
    {
        systemProperties = sp;
    }
    public SystemPropertiesConfig[] getPropertiesForSystem()
    {
        // The array is a snapshot of the elements; changing the array does not change the Vector.
        SystemPropertiesConfig[] props = new SystemPropertiesConfig[this.systemProperties.size()];
        for (int i = 0; i < this.systemProperties.size(); i++)
        {
            props[i] = (SystemPropertiesConfig)this.systemProperties.elementAt(i);
        }
        return props;
    }
	public Vector getControls()
    {
        return controls;
    }
    public void setControls(Vector cont)
    {
        controls = cont;
    }
    public ControlConfig[] getAllControls()
    {
    	ControlConfig[] ctrls = new ControlConfig[this.controls.size()];
        for (int i = 0; i < this.controls.size(); i++)
        {
            ctrls[i] = (ControlConfig)this.controls.elementAt(i);
        }
        return ctrls;
    }
	public Vector getSupportedControls()
    {
        return supportedControls;
    }
    public void setSupportedControls(Vector supcont)
    {
        supportedControls = supcont;
    }
	/**
	 * Keeps the controls whose player name exactly equals the argument, in supportedControls
	 * order; a null argument matches nothing.
	 */
	public ControlConfig[] getSupportedControls(String player)
    {
    	Vector supCont = new Vector();
    	for (int i = 0; i < this.supportedControls.size(); i++)
    	{
    		ControlConfig cc = (ControlConfig)this.supportedControls.elementAt(i);
    		if (!cc.getPlayer().equals(player)) continue;
    		supCont.addElement(cc);
    	}
    	ControlConfig[] ctrls = new ControlConfig[supCont.size()];
        for (int i = 0; i < supCont.size(); i++)
        {
            ctrls[i] = (ControlConfig)supCont.elementAt(i);
        }
        return ctrls;
    }

    /**
     * Section order: protocols, content types, players, device locators, system properties,
     * controls, supported controls, then the default encoding. Each list is an int count followed
     * by that many entries. readObj reads in the same order, so both must change together.
     */
    public void writeObj(DataOutputStream out) throws IOException
    {
        int i = 0;

        // protocols
        out.writeInt(protocols.size());
        for (i = 0; i < protocols.size(); i++)
        {
            ProtocolConfig pc = (ProtocolConfig)protocols.elementAt(i);
            pc.writeObj(out);
        }

        // contentTypes
        out.writeInt(contentTypes.size());
        for (i = 0; i < contentTypes.size(); i++)
        {
            ContentTypeConfig ctc = (ContentTypeConfig)contentTypes.elementAt(i);
            ctc.writeObj(out);
        }

        // players
        out.writeInt(players.size());
        for (i = 0; i < players.size(); i++)
        {
            PlayerConfig plc = (PlayerConfig)players.elementAt(i);
            plc.writeObj(out);
        }

        // device locators
        out.writeInt(deviceLocators.size());
        for (i = 0; i < deviceLocators.size(); i++)
        {
            DeviceLocatorConfig dlc = (DeviceLocatorConfig)deviceLocators.elementAt(i);
            dlc.writeObj(out);
        }

        // system properties
        out.writeInt(systemProperties.size());
        for (i = 0; i < systemProperties.size(); i++)
        {
            SystemPropertiesConfig spc = (SystemPropertiesConfig)systemProperties.elementAt(i);
            spc.writeObj(out);
        }

        // controls
        out.writeInt(controls.size());
        for (i = 0; i < controls.size(); i++)
        {
            ControlConfig cc = (ControlConfig)controls.elementAt(i);
            cc.writeObj(out);
        }
	// supported controls
        out.writeInt(supportedControls.size());
        for (i = 0; i < supportedControls.size(); i++)
        {
            ControlConfig cc = (ControlConfig)supportedControls.elementAt(i);
            cc.writeObj(out);
        }

	// default encoding
	out.writeUTF(getDefaultSnapshotEncoding());
    }

    /**
     * Protocols, content types, players and device locators are emptied first, so reading replaces
     * their previous contents.
     */
    public void readObj(DataInputStream in) throws IOException
    {
        int i = 0;
        int count = 0;

        // clear data
        protocols.removeAllElements();
        contentTypes.removeAllElements();
        players.removeAllElements();
        deviceLocators.removeAllElements();

        // protocols
        count = in.readInt();
        for (i = 0; i < count; i++)
        {
            // Each entry is built with the no-argument constructor, and its own readObj then
            // overwrites the fields.
            ProtocolConfig pc = new ProtocolConfig();
            pc.readObj(in);
            protocols.addElement(pc);
        }

        // contentTypes
        count = in.readInt();
        for (i = 0; i < count; i++)
        {
            ContentTypeConfig ctc = new ContentTypeConfig();
            ctc.readObj(in);
            contentTypes.addElement(ctc);
        }

        // players
        count = in.readInt();
        for (i = 0; i < count; i++)
        {
            PlayerConfig plc = new PlayerConfig();
            plc.readObj(in);
            players.addElement(plc);
        }

        // device locators
        count = in.readInt();
        for (i = 0; i < count; i++)
        {
            DeviceLocatorConfig dlc = new DeviceLocatorConfig();
            dlc.readObj(in);
            deviceLocators.addElement(dlc);
        }

        // system properties
        count=in.readInt();
        for (i = 0; i < count; i++)
        {
            SystemPropertiesConfig spc = new SystemPropertiesConfig();
            spc.readObj(in);
            systemProperties.addElement(spc);
        }

	// controls
        count = in.readInt();
        for (i = 0; i < count; i++)
        {
            ControlConfig cc = new ControlConfig();
            cc.readObj(in);
           controls.addElement(cc);
        }
	// supported controls
        count = in.readInt();
        for (i = 0; i < count; i++)
        {
            ControlConfig cc = new ControlConfig();
            cc.readObj(in);
           supportedControls.addElement(cc);
        }

	// default encoding
	default_encoding=in.readUTF();
    }

    /**
     * Debug listing only; its section order differs from writeObj and has no effect on reading.
     */
    public String toString()
    {
        String s = "MMA CONFIGURATION\n";
        s += "---------------------\n";

        s += "Defined content types:\n";
        for( int i = 0; i < contentTypes.size(); i++ )
        {
            ContentTypeConfig p = (ContentTypeConfig)contentTypes.elementAt(i);
            s += ("    " + p + "\n\n");
        }

        s += "Defined protocols:\n";
        for( int i = 0; i < protocols.size(); i++ )
        {
            ProtocolConfig p = (ProtocolConfig)protocols.elementAt(i);
            s += ("    " + p + "\n\n");
        }

        s += "Defined device locators:\n";
        for( int i = 0; i < deviceLocators.size(); i++ )
        {
            DeviceLocatorConfig p = (DeviceLocatorConfig)deviceLocators.elementAt(i);
            s += ("    " + p + "\n\n");
        }

        s += "Defined players :\n";
        for( int i = 0; i < players.size(); i++ )
        {
            PlayerConfig p = (PlayerConfig)players.elementAt(i);
            s += ("    " + p + "\n\n");
        }
        s += "System Properties :\n";
        for(int i=0;i<systemProperties.size();i++)
        {
            SystemPropertiesConfig p=(SystemPropertiesConfig)systemProperties.elementAt(i);
            s += ("    " +p+"\n\n");
        }
        s += "Controls :\n";
        for(int i=0;i<controls.size();i++)
        {
            ControlConfig p=(ControlConfig)controls.elementAt(i);
            s += ("     " +p+"\n\n");
        }
        s += "supported controls :\n";
        for(int i=0;i<supportedControls.size();i++)
        {
            ControlConfig p=(ControlConfig)supportedControls.elementAt(i);
            s += ("     " +p+"\n\n");
        }
        s += "---------------------\n";
        return s;
    }

}
