/*
 * Builds the storage root path from system properties on every call, with nothing cached.
 */
package com.sun.midp.io.j2me.storage;

/**
 * The runtime's private storage: a folder given by the system property
 * <code>midp.storage.root</code>, by default <code>.midp/storage</code> in the user's home.
 */
public class File {

    /**
     * @return the storage folder, ending with the file separator, so that a file name can be
     *         appended
     */
    public static String getStorageRoot() {
        String root = System.getProperty("midp.storage.root");
        if (root == null) {
            root = System.getProperty("user.home") + java.io.File.separator + ".midp"
                + java.io.File.separator + "storage";
        }
        // The result always ends in exactly one separator: with '/' as separator, a root of "dir"
        // or "dir/" both give "dir/".
        return root.endsWith(java.io.File.separator) ? root : root + java.io.File.separator;
    }
}
