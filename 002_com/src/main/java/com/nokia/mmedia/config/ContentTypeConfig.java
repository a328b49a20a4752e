package com.nokia.mmedia.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class represents content type defined in MMA configuration file.
 *
 * @see com.nokia.mmedia.config.ProtocolConfig
 * @see com.nokia.mmedia.config.DeviceLocatorConfig
 * @see com.nokia.mmedia.config.MMAConfig
 */
public class ContentTypeConfig
{
    public String name;
    public String type;
    public String[] mimes;
    public String[] fileExtensions;
    public boolean enabled;

    public ContentTypeConfig()
    {
    }

    /**
     * Name and type are required and null for either throws. Null MIME or extension arrays become
     * empty arrays, so the loops below never meet a null array.
     */
    public ContentTypeConfig(String name, String type, String[] mimes, String[] file_exts, boolean enabled)
    {
        if (name == null)
        {
            throw new RuntimeException("MMA Config: Name must be defined in content type");
        }
        if (type == null)
        {
            throw new RuntimeException("MMA Config: Type must be defined in content type");
        }

        this.name = name;
        this.type = type;
        this.mimes = (mimes == null ? new String[0] : mimes);
        this.fileExtensions = (file_exts == null ? new String[0] : file_exts);
        this.enabled = enabled;
    }

    /**
     * Checks if content type supports provided MIME
     *
     * @param mime MIME type to check
     *
     * @return true if MIME is supported, false in other case
     */
    public boolean supportsMIME(String mime)
    {
        // A disabled content type matches no MIME at all, so MMAConfig lookups pass over it and go
        // on to the next entry.
        if (!enabled)
        {
            return false;
        }

        for (int i = 0; i < mimes.length; i++)
        {
            // The comparison is exact and case-sensitive; a null argument never matches.
            if (mimes[i].equals(mime))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if content type supports provided fileExtension
     *
     * @param fileExtension file extension to check
     *
     * @return true if extension is supported, false in other case
     */
    public boolean supportsFileExtension(String fileExtension)
    {
        // Same rule as for MIMEs: a disabled type matches no extension.
        if (!enabled)
        {
            return false;
        }

        for (int i = 0; i < fileExtensions.length; i++)
        {
            if (fileExtensions[i].equals(fileExtension))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves a default file extension for this content type or empty string if no file extension assigned
     *
     * @return default file extension
     */
    public String getDefaultFileExtension()
    {
        // The first listed extension is the default; for {"wav", "au"} this returns "wav".
        return ((fileExtensions == null || fileExtensions.length == 0) ? "" : fileExtensions[0]);
    }

    public String getDefaultMIME()
    {
        // The first listed MIME is the default, with an empty string when none is listed.
        return ((mimes == null || mimes.length == 0) ? "" : mimes[0]);
    }

    /**
     * Stream layout: name, type, MIME count and entries, extension count and entries, enabled
     * flag. readObj reads in exactly this order, so both must change together.
     */
    public void writeObj(DataOutputStream out) throws IOException
    {
        // Name
        out.writeUTF(name);

        // Type
        out.writeUTF(type);

        // MIMEs
        out.writeInt(mimes.length);
        for (int i = 0; i < mimes.length; i++)
        {
            // A null entry is written as an empty string, so the count written above still matches
            // the number of entries that follow.
            if (mimes[i] != null)
            {
                out.writeUTF(mimes[i]);		
            }
            else
            {
				out.writeUTF("");
			}
        }

        // file extensions
        out.writeInt(fileExtensions.length);
        for (int i = 0; i < fileExtensions.length; i++)
        {
            if (fileExtensions[i] != null)
            {
                out.writeUTF(fileExtensions[i]);		
			}
            else
            {
				out.writeUTF("");
			}
        }

        // enabled
        out.writeBoolean(enabled);
    }

    public void readObj(DataInputStream in) throws IOException
    {
        int count=0;

        // Name
        name = in.readUTF();

        // Type
        type = in.readUTF();

        // MIMEs
        count = in.readInt();
        // readObj replaces both arrays outright rather than appending to them.
        mimes = new String[count];
        for (int i = 0; i < count; i++)
        {
            mimes[i] = in.readUTF();
        }

        // file extensions
        count = in.readInt();
        fileExtensions = new String[count];
        for (int i = 0; i < count; i++)
        {
            fileExtensions[i] = in.readUTF();
        }

        // enabled
        enabled = in.readBoolean();
    }

    public String toString()
    {
        String s = "content name=" + name;
        s += (" type=" + type);

        s += (" MIME=");
        for (int i = 0; i < mimes.length; i++)
        {
            s += (mimes[i]);
            if (i < mimes.length - 1)
            {
                s += (",");
            }
        }

        s += (" file_extensions=");
        for (int i = 0; i < fileExtensions.length; i++)
        {
            s += (fileExtensions[i]);
            if (i < fileExtensions.length - 1)
            {
                s += (",");
            }
        }
        s += (" enabled=" + enabled);
        return s;
    }
}
