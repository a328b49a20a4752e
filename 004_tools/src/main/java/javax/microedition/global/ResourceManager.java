/*
 * Loads locale-specific resources from class path files and answers string lookups by id.
 * getManager reads the base name's list of locales, picks the first wanted locale listed there,
 * and reads the files of that locale, its parents and the root into files. getString then searches
 * those files in that order. All files are read in full at creation, so lookups do no I/O.
 * getSystemLocale also serves StringComparator.
 */
package javax.microedition.global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads the resource files that ResourceMaker writes, from the class path:
 * <pre>
 *   /global/_basename               the locales of the base name, space separated, "" for the root
 *   /global/locale/basename.res     the resources given for exactly that locale
 *   /global/basename.res            the root resources
 * </pre>
 * A .res file holds the int signature 0xEE4D4910, the int byte size H of the index, H/8 long
 * index entries (id in bits 63..32, type in 31..24, absolute data offset in 23..0) whose last one
 * is an end marker giving the end of the data, and then the data. Type 0x01 is UTF-8 text.
 * <p>
 * A locale file holds only what differs from its parents, so a resource is looked up in the
 * chosen locale's file, then in the files of its parent locales ("pt-BR", then "pt"), then in the
 * root file. The device resources have the base name "" (files global/_ and global/[locale/].res).
 */
public class ResourceManager
{
    private static final int SIGNATURE = 0xEE4D4910;

    private static final int TYPE_STRING = 0x01;

    private String baseName;

    /**
     * The contents of the .res files to search, in lookup order: the chosen locale, its parent
     * locales, the root. Files that do not exist are left out.
     */
    private Vector files;

    private ResourceManager(String baseName, Vector files) {
        this.baseName = baseName;
        this.files = files;
    }

    /**
     * Gets the resources of a base name for the locale the runtime runs in. If that locale is not
     * listed for the base name, its parent locales and then the root are tried in turn.
     * @param baseName the base name, "" for the device resources
     * @throws ResourceException METAFILE_NOT_FOUND if the base name has no resources
     * @throws UnsupportedLocaleException if neither the locale, its parents nor the root is listed
     */
    public static ResourceManager getManager(String baseName) {
        // The runtime locale and its parents become the wanted list. So fi-FI tries fi-FI, then
        // fi, then the root, taking whichever the meta file lists first.
        Vector chain = localeChain(getSystemLocale());
        String[] locales = new String[chain.size()];
        chain.copyInto(locales);
        return getManager(baseName, locales);
    }

    /**
     * Gets the resources of a base name for the first of the locales that the base name's
     * meta-information file lists. Null entries are skipped.
     * @param baseName the base name, "" for the device resources
     * @param locales the wanted locales, most wanted first ("" is the root)
     * @throws ResourceException METAFILE_NOT_FOUND if the base name has no resources, DATA_ERROR if
     * a resource file is damaged
     * @throws UnsupportedLocaleException if no locale of the array is listed
     */
    public static ResourceManager getManager(String baseName, String[] locales) {
        byte[] meta = read("/global/_" + baseName);
        if (meta == null)
            throw new ResourceException("No resources for base name '" + baseName + "'",
                                        ResourceException.METAFILE_NOT_FOUND);

        // Padding with spaces lets a locale match only as a whole token: in " pt-BR pt " the
        // locale "pt" matches only " pt ", never the inside of pt-BR.
        String supported = " " + decode(meta, 0, meta.length).trim() + " ";
        for (int i = 0; i < locales.length; i++) {
            if (locales[i] == null)
                continue;
            // The root is listed as the two characters "".
            String token = locales[i].length() == 0 ? "\"\"" : locales[i];
            // A listed locale need not have a file of its own, because readFiles skips absent
            // files. If none exist at all, getString finds nothing and throws RESOURCE_NOT_FOUND.
            if (supported.indexOf(" " + token + " ") >= 0)
                return new ResourceManager(baseName, readFiles(baseName, locales[i]));
        }

        throw new UnsupportedLocaleException("No supported locale for base name '" + baseName + "'");
    }

    /**
     * Gets a string resource.
     * @throws ResourceException RESOURCE_NOT_FOUND if no file in the lookup order holds the id,
     * WRONG_RESOURCE_TYPE if the first one that holds it is not a string
     */
    public String getString(int id) {
        // Each file is searched in full before the next one, so a value in the locale's file hides
        // the same id in its parents and the root.
        for (int f = 0; f < files.size(); f++) {
            byte[] data = (byte[])files.elementAt(f);
            // The header size counts index bytes, and the last entry only marks the end. So an
            // index of 24 bytes holds 2 real entries.
            int entries = readInt(data, 4) / 8 - 1;
            for (int i = 0; i < entries; i++) {
                int pos = 8 + 8 * i;
                if (readInt(data, pos) != id)
                    continue;

                // With duplicate ids the first entry wins.
                int typeAndOffset = readInt(data, pos + 4);
                int start = typeAndOffset & 0xFFFFFF;
                // The resource ends at the next entry's offset, and a next entry always exists
                // because the end marker is never scanned itself. For example, offsets 40 and 52
                // give 12 bytes of UTF-8.
                int end = readInt(data, pos + 12) & 0xFFFFFF;
                if (start > end || end > data.length)
                    throw new ResourceException("Damaged resource " + id + " in '" + baseName + "'",
                                                ResourceException.DATA_ERROR);
                // The unsigned shift keeps the top byte non-negative, so type bytes of 0x80 and
                // above compare as their plain value.
                if ((typeAndOffset >>> 24) != TYPE_STRING)
                    throw new ResourceException("Resource " + id + " in '" + baseName + "' is not a string",
                                                ResourceException.WRONG_RESOURCE_TYPE);
                return decode(data, start, end - start);
            }
        }
        throw new ResourceException("Resource " + id + " not found in '" + baseName + "'",
                                    ResourceException.RESOURCE_NOT_FOUND);
    }

    /**
     * The locale the runtime runs in: the microedition.locale property, or the host's default
     * locale in the same form ("en-US") if the property is not set.
     */
    static String getSystemLocale() {
        // If the property is set but empty, the result is "", whose chain holds only the root.
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            Locale host = Locale.getDefault();
            locale = host.getLanguage();
            if (host.getCountry().length() != 0)
                locale = locale + "-" + host.getCountry();
        }
        return locale;
    }

    /**
     * The locale followed by its parent locales and the root: "pt-BR" gives "pt-BR", "pt", "".
     */
    private static Vector localeChain(String locale) {
        Vector chain = new Vector(3);
        while (locale.length() != 0) {
            chain.addElement(locale);
            // Both hyphen and underscore separate parts, and the later one is cut. So "en_US-x"
            // becomes "en_US", then "en", then the root.
            int sep = Math.max(locale.lastIndexOf('-'), locale.lastIndexOf('_'));
            locale = sep < 0 ? "" : locale.substring(0, sep);
        }
        chain.addElement("");
        return chain;
    }

    private static Vector readFiles(String baseName, String locale) {
        Vector files = new Vector(3);
        Vector chain = localeChain(locale);
        for (int i = 0; i < chain.size(); i++) {
            String loc = (String)chain.elementAt(i);
            // The root file sits directly in /global. For locale "fi" and base name "App", the
            // paths are /global/fi/App.res and /global/App.res.
            String path = "/global/" + (loc.length() != 0 ? loc + "/" : "") + baseName + ".res";
            byte[] data = read(path);
            // A locale may have no file of its own, e.g. a parent with no values.
            if (data == null)
                continue;
            // A valid file has the signature and an index size of at least 8, which is room for
            // the end marker, and the index must fit in the file. Data offsets are checked only at
            // lookup.
            if (data.length < 16 || readInt(data, 0) != SIGNATURE
                || readInt(data, 4) < 8 || 8 + readInt(data, 4) > data.length)
                throw new ResourceException("Not a resource file: " + path, ResourceException.DATA_ERROR);
            files.addElement(data);
        }
        return files;
    }

    /**
     * @return the contents of a class path resource, or null if there is none
     */
    private static byte[] read(String path) {
        // The leading slash makes the path resolve from the class path root; a null result means
        // there is no such resource.
        InputStream in = ResourceManager.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException ioe) {
            // A read failure becomes an unchecked DATA_ERROR, so callers of getManager need not
            // catch IOException.
            throw new ResourceException("Cannot read " + path + ": " + ioe, ResourceException.DATA_ERROR);
        } finally {
            try { in.close(); } catch (IOException ioe) { }
        }
    }

    private static int readInt(byte[] b, int pos) {
        // Reads big-endian, so the bytes 00 00 00 18 give 24. Masking each byte with 0xFF stops
        // sign extension of bytes above 127.
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }

    private static String decode(byte[] b, int start, int length) {
        try {
            // Every Java platform supports UTF-8, so this catch is not expected to run. Invalid
            // byte sequences are replaced with substitute characters, not reported.
            return new String(b, start, length, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new ResourceException(uee.toString(), ResourceException.DATA_ERROR);
        }
    }
}
