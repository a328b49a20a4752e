/*
 * Covers the rules for installed suites under a temporary midp.storage.root that is set before
 * each test and cleared after it. parseDescriptor and resolve deal with JAD text and
 * MIDlet-Jar-URL; install combines a JAD with a JAR manifest under a storage name; findMIDlet
 * chooses a MIDlet-n entry; open reloads an installed suite. The jad and jar helpers write the
 * input files into the test's temporary folder.
 */
package com.nokia.phone.sdk.concept.jam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of installed suites: JAD attributes, MIDlet-n selection, overwriting. */
public class SuiteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every test installs into its own empty storage folder, so storage names such as "s" never
     * collide between tests.
     */
    @Before
    public void storageRoot() throws IOException {
        System.setProperty("midp.storage.root", tmp.newFolder("storage").getPath());
    }

    @After
    public void noStorageRoot() {
        System.clearProperty("midp.storage.root");
    }

    @Test
    public void descriptorAttributes() throws IOException {
        // Leading and trailing spaces around a value are dropped, a blank line is skipped, and
        // both CRLF and LF end a line.
        Hashtable a = Suite.parseDescriptor(new ByteArrayInputStream(
            "MIDlet-Name:  Try Suite \r\n\r\nMIDlet-Jar-URL: http://h/x.jar\n".getBytes("UTF-8")));
        assertEquals("Try Suite", a.get("MIDlet-Name"));
        assertEquals("http://h/x.jar", a.get("MIDlet-Jar-URL"));
        try {
            // A non-blank line without a colon stops parsing with an IOException that quotes the
            // line.
            Suite.parseDescriptor(new ByteArrayInputStream("MIDlet-Name: A\nno colon\n".getBytes()));
            fail();
        } catch (IOException e) {
            assertEquals("Not a JAD attribute: no colon", e.getMessage());
        }
        // MIDlet-Jar-URL is taken relative to the JAD
        assertEquals("http://h/d/x.jar", Suite.resolve("http://h/d/a.jad", "x.jar"));
        assertEquals("file:/y.jar", Suite.resolve("http://h/d/a.jad", "file:/y.jar"));
        assertEquals(new File("/d/x.jar").getPath(), Suite.resolve("/d/a.jad", "x.jar"));
    }

    @Test
    public void midletSelection() throws IOException {
        // MIDlet-1 in both (the JAD wins), MIDlet-2 only in the manifest
        String jar = jar("MIDlet-1: Old, , p.Old", "MIDlet-2: Second, , p.Second");
        // With no storage name given, the suite is stored under its MIDlet-Name with the space
        // replaced by an underscore. findMIDlet(null, null) returns MIDlet-1 split into name, icon
        // and class.
        Suite s = Suite.install(jad("MIDlet-1: First, /f.png, p.First\n"), jar, null, false);
        assertEquals("Try_Suite", s.getStorageName());
        assertArrayEquals(new String[] {"First", "/f.png", "p.First"}, s.findMIDlet(null, null));
        assertEquals("p.Second", s.findMIDlet("2", null)[2]);
        // When both a number and a name are given, the name decides: "1" plus "Second" finds
        // MIDlet-2.
        assertEquals("p.Second", s.findMIDlet("1", "Second")[2]);
        assertFails(s, "3", null, "The suite Try_Suite has no MIDlet-3");
        assertFails(s, null, "Third", "The suite Try_Suite has no MIDlet named Third");
        // force allows replacing Try_Suite. The malformed MIDlet-2 is accepted at install and only
        // rejected when findMIDlet reads it.
        s = Suite.install(jad("MIDlet-2: Bad, p.Bad\n"), jar, null, true);
        assertFails(s, "2", null, "MIDlet-2 is not \"name, icon, class\": Bad, p.Bad");
    }

    @Test
    public void overwriteAndMissingJar() throws IOException {
        String jar = jar();
        Suite.install(jad("MIDlet-1: A, , p.A\n"), jar, "s", false);
        try {
            // Without force a second install under the same name fails, and the first suite stays
            // in place, as the open that follows shows.
            Suite.install(jad("MIDlet-1: B, , p.B\n"), jar, "s", false);
            fail();
        } catch (IOException e) {
            assertEquals("A suite is already installed as s (-force replaces it)", e.getMessage());
        }
        assertEquals("p.A", Suite.open("s").findMIDlet(null, null)[2]);
        Suite.install(jad("MIDlet-1: B, , p.B\n"), jar, "s", true);
        assertEquals("p.B", Suite.open("s").findMIDlet(null, null)[2]);

        try {
            // With a null JAR path the JAR comes from MIDlet-Jar-URL, resolved against the JAD's
            // folder (the temporary root). Because the file is missing, the install fails even
            // with force and leaves suite s untouched.
            Suite.install(jad("MIDlet-Jar-URL: gone.jar\n"), null, "s", true);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot get the JAR "
                + new File(tmp.getRoot(), "gone.jar").getPath() + ": java.io.FileNotFoundException"));
        }
        assertEquals("p.B", Suite.open("s").findMIDlet(null, null)[2]);
        try {
            Suite.open("t");
            fail();
        } catch (IOException e) {
            assertEquals("No suite is installed as t", e.getMessage());
        }
    }

    /**
     * Passes only if findMIDlet throws IOException with exactly this message.
     */
    private static void assertFails(Suite s, String number, String name, String message) {
        try {
            s.findMIDlet(number, name);
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Every JAD begins with MIDlet-Name: Try Suite, which is where the storage name Try_Suite
     * comes from.
     */
    private String jad(String attributes) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("MIDlet-Name: Try Suite\n" + attributes).getBytes("UTF-8"));
        return f.getPath();
    }

    /** A JAR holding only a manifest with the given "Name: value" attributes. */
    private String jar(String... attributes) throws IOException {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (int i = 0; i < attributes.length; i++) {
            // Splitting at the first ": " only, so "MIDlet-1: Old, , p.Old" keeps the whole value
            // "Old, , p.Old".
            String[] nv = attributes[i].split(": ", 2);
            m.getMainAttributes().putValue(nv[0], nv[1]);
        }
        File f = tmp.newFile();
        // The stream is closed straight away, so the JAR holds the manifest and nothing else.
        new JarOutputStream(new FileOutputStream(f), m).close();
        return f.getPath();
    }
}
