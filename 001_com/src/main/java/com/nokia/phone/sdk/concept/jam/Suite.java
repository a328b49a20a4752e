/*
 * Keeps MIDlet suites in per-suite folders under the storage root and reads them back. install
 * fetches the JAD from a file or through Connector, resolves and fetches the JAR, and picks a
 * folder from the storage name. It writes the JAR, then the JAD, and finishes through open, which
 * rebuilds the attribute table from the JAR manifest with JAD values on top. The other methods
 * serve a running suite: MIDlet-n lookup, a lazily built class loader over the stored JAR, the
 * record-store folder, and removal. The loader is the only mutable state; getClassLoader and
 * remove are synchronized so the two never interleave.
 */
package com.nokia.phone.sdk.concept.jam;

import com.sun.midp.io.j2me.storage.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * A MIDlet suite installed in the storage root: the folder named after the suite's storage name
 * holds its descriptor (suite.jad), its JAR (suite.jar) and its record stores (rms, the folder
 * that javax.microedition.rms.RecordStore reads through the property rms.root while the suite
 * runs). The suite's attributes are those of the JAR manifest, overridden by those of the JAD.
 */
public class Suite {

    private static final String JAD = "suite.jad";
    private static final String JAR = "suite.jar";
    private static final String RMS = "rms";

    /**
     * The folder name under the storage root; runNext hands it back so the next pass can open the
     * suite by it.
     */
    private final String storageName;
    private final java.io.File folder;
    private final Hashtable attributes;
    /**
     * Made on the first getClassLoader and closed by remove; null before that and after removal.
     */
    private URLClassLoader loader;

    private Suite(String storageName, java.io.File folder, Hashtable attributes) {
        this.storageName = storageName;
        this.folder = folder;
        this.attributes = attributes;
    }

    /**
     * Opens the suite installed under the storage name.
     *
     * @exception IOException if no suite is installed under it or it cannot be read
     */
    public static Suite open(String storageName) throws IOException {
        // A folder counts as an installed suite only once its JAD exists, which is why install
        // writes the JAD last; a folder holding only a JAR is reported as not installed.
        java.io.File folder = new java.io.File(File.getStorageRoot(), storageName);
        java.io.File jad = new java.io.File(folder, JAD);
        if (!jad.isFile()) {
            throw new IOException("No suite is installed as " + storageName);
        }
        Hashtable attributes = new Hashtable();
        // The manifest is read first and the JAD second, so a key in both takes the JAD's value:
        // MIDlet-Version 1.0 in the manifest and 1.1 in the JAD gives 1.1.
        JarFile jar = new JarFile(new java.io.File(folder, JAR));
        try {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Iterator i = manifest.getMainAttributes().entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry e = (Map.Entry) i.next();
                    attributes.put(e.getKey().toString(), e.getValue());
                }
            }
        } finally {
            jar.close();
        }
        Hashtable descriptor = parseDescriptor(new FileInputStream(jad));
        for (Enumeration e = descriptor.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            attributes.put(key, descriptor.get(key));
        }
        return new Suite(storageName, folder, attributes);
    }

    /**
     * Installs the suite of a JAD into the storage root and opens it.
     *
     * @param jadLocation the JAD: a file name, or a URL read through Connector
     * @param jarLocation the JAR, or null for the MIDlet-Jar-URL of the JAD (relative to the JAD)
     * @param storageName the name to install under, or null for the suite's MIDlet-Name
     * @param overwrite whether a suite installed under the same name is replaced
     * @exception IOException if the JAD or the JAR cannot be read, or the suite is installed and
     *            is not to be replaced
     */
    public static Suite install(String jadLocation, String jarLocation, String storageName,
                                boolean overwrite) throws IOException {
        byte[] jad = read("JAD", jadLocation);
        Hashtable attributes = parseDescriptor(new ByteArrayInputStream(jad));
        // Without an explicit JAR location, MIDlet-Jar-URL is resolved against the JAD: "app.jar"
        // next to the file /suites/app.jad becomes /suites/app.jar.
        if (jarLocation == null) {
            String jarURL = (String) attributes.get("MIDlet-Jar-URL");
            if (jarURL == null) {
                throw new IOException("The JAD " + jadLocation + " has no MIDlet-Jar-URL");
            }
            jarLocation = resolve(jadLocation, jarURL);
        }
        if (storageName == null) {
            // Every character of MIDlet-Name outside letters, digits, underscore and hyphen is
            // replaced, so "My Game 2/beta" becomes the folder "My_Game_2_beta".
            String name = (String) attributes.get("MIDlet-Name");
            if (name == null) {
                throw new IOException("The JAD " + jadLocation + " has no MIDlet-Name");
            }
            // The name comes from the download: nothing in it may lead out of the storage root.
            storageName = name.replaceAll("[^A-Za-z0-9_-]", "_");
        }
        java.io.File folder = new java.io.File(File.getStorageRoot(), storageName);
        // The check comes before the JAR download, so a refused install fetches nothing. With
        // overwrite, suite.jar and suite.jad are rewritten in place and the rms folder beside them
        // stays.
        if (new java.io.File(folder, JAD).exists() && !overwrite) {
            throw new IOException("A suite is already installed as " + storageName
                + " (-force replaces it)");
        }
        // The whole JAR is read into memory before any file is written, so a failed download
        // leaves the folder untouched.
        byte[] jar = read("JAR", jarLocation);
        folder.mkdirs();
        write(new java.io.File(folder, JAR), jar);
        // The JAD is written last: a folder holds an installed suite once it has one.
        write(new java.io.File(folder, JAD), jad);
        return open(storageName);
    }

    /**
     * Reads JAD attributes: one "Name: value" a line, the value without the white space around
     * it; blank lines are skipped. The JAD is UTF-8.
     *
     * @exception IOException if a line is no attribute
     */
    static Hashtable parseDescriptor(InputStream in) throws IOException {
        // Lines split on CRLF, CR or LF, and the name ends at the first colon, so a value may hold
        // colons: "MIDlet-Info: a: b" gives name MIDlet-Info and value "a: b". A line without a
        // colon, or starting with one, fails the whole parse.
        String text;
        try {
            text = new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
        Hashtable attributes = new Hashtable();
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                throw new IOException("Not a JAD attribute: " + lines[i]);
            }
            attributes.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        return attributes;
    }

    /**
     * @return the location of a MIDlet-Jar-URL, taken relative to the JAD's unless absolute
     */
    static String resolve(String jadLocation, String jarURL) throws IOException {
        // An absolute JAR URL is used as is. A relative one follows the JAD: URL resolution for a
        // URL JAD, else the JAD file's folder, so "suites/app.jad" and "app.jar" give the absolute
        // path of suites/app.jar.
        if (isURL(jarURL)) {
            return jarURL;
        }
        if (isURL(jadLocation)) {
            return new URL(new URL(jadLocation), jarURL).toString();
        }
        return new java.io.File(new java.io.File(jadLocation).getAbsoluteFile().getParentFile(),
                                jarURL).getPath();
    }

    private static boolean isURL(String location) {
        // A location counts as a URL when "://" appears after at least one character or it starts
        // with "file:"; anything else is read as a local file name.
        return location.indexOf("://") > 0 || location.startsWith("file:");
    }

    /**
     * @param what "JAD" or "JAR", for the message
     */
    private static byte[] read(String what, String location) throws IOException {
        // Local files go through FileInputStream and URLs through the MIDP Connector, whose
        // connection is cast to InputConnection. Any IOException is rethrown naming what was read
        // and from where, the text the manager shows in its alert.
        try {
            if (!isURL(location)) {
                return readAll(new FileInputStream(location));
            }
            Connection c = Connector.open(location, Connector.READ);
            try {
                return readAll(((InputConnection) c).openInputStream());
            } finally {
                c.close();
            }
        } catch (IOException e) {
            throw new IOException("Cannot get the " + what + " " + location + ": " + e);
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, and closes the stream on success and on
     * failure.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void write(java.io.File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public String getStorageName() {
        return storageName;
    }

    /**
     * @return the value of the attribute, or null
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * Reads the attribute MIDlet-n: "name, icon, class".
     *
     * @return the MIDlet's name, icon (may be empty) and class, or null if the suite has no
     *         MIDlet-n
     * @exception IOException if the attribute is not in that form
     */
    public String[] getMIDlet(int n) throws IOException {
        // Splitting with limit -1 keeps empty fields, so "Game,,Main" yields three parts with an
        // empty icon. Exactly three parts with a non-empty class are required.
        String value = getAttribute("MIDlet-" + n);
        if (value == null) {
            return null;
        }
        String[] midlet = value.split(",", -1);
        for (int i = 0; i < midlet.length; i++) {
            midlet[i] = midlet[i].trim();
        }
        if (midlet.length != 3 || midlet[2].length() == 0) {
            throw new IOException("MIDlet-" + n + " is not \"name, icon, class\": " + value);
        }
        return midlet;
    }

    /**
     * Picks a MIDlet by its name if one is given, else by its number (1 if none is given).
     *
     * @return name, icon and class as getMIDlet gives them
     * @exception IOException if the suite has no such MIDlet
     */
    public String[] findMIDlet(String number, String name) throws IOException {
        // A name must equal the trimmed first field, scanning from MIDlet-1 up to the first gap.
        // Numbers arrive as digit strings from readOption or runNext.
        if (name != null) {
            String[] midlet;
            for (int n = 1; (midlet = getMIDlet(n)) != null; n++) {
                if (midlet[0].equals(name)) {
                    return midlet;
                }
            }
            throw new IOException("The suite " + storageName + " has no MIDlet named " + name);
        }
        int n = (number == null) ? 1 : Integer.parseInt(number);
        String[] midlet = getMIDlet(n);
        if (midlet == null) {
            throw new IOException("The suite " + storageName + " has no MIDlet-" + n);
        }
        return midlet;
    }

    /**
     * @return the class loader of the suite's JAR
     */
    public synchronized ClassLoader getClassLoader() throws IOException {
        if (loader == null) {
            // The parent is this class's loader and is asked first, so a class found there wins
            // over a JAR class of the same name.
            loader = new URLClassLoader(new URL[] { new java.io.File(folder, JAR).toURI().toURL() },
                                        Suite.class.getClassLoader());
        }
        return loader;
    }

    /**
     * @return the folder of the suite's record stores
     */
    public java.io.File getRecordStoreFolder() {
        return new java.io.File(folder, RMS);
    }

    /** Drops the suite's record stores. */
    public void removeRecordStores() {
        // Deletes the rms folder and everything in it, so the next run starts with no record
        // stores.
        delete(getRecordStoreFolder());
    }

    /** Removes the suite and its record stores from the storage root. */
    public synchronized void remove() throws IOException {
        // The loader is closed first so the JAR it holds open is released before the folder is
        // deleted; a later getClassLoader builds a fresh one.
        if (loader != null) {
            loader.close();
            loader = null;
        }
        delete(folder);
    }

    private static void delete(java.io.File file) {
        // Depth-first: children go before their folder, since a non-empty folder cannot be
        // deleted. listFiles gives null for a plain file, which is then deleted directly. Failed
        // deletions are ignored.
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
