/*
 * Checks ResourceMaker and ResourceDumper end to end by calling their main methods with System.out
 * captured. make writes one XML resource set and its binary files into a temporary source folder,
 * then runs ResourceMaker into a destination folder. The tests compare each written .res file byte
 * for byte with resFile, read back the locale list and the generated ID class, and run
 * ResourceDumper over the same output. They also cover the usage messages for too few arguments
 * and the location shown in a parse error.
 */
package com.nokia.phone.ri.global.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ResourceMaker and ResourceDumper run through their own main. */
public class ResourceToolsTest
{
    /**
     * A fresh temporary folder for each test, so src and dest never hold output from an earlier
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resource 2 names its values by file attribute, and make writes those files into src under
     * the same names; resource 3 has id 3, which is why resFile's table has only entries 1 and 2.
     */
    private static final String XML =
        "<resources><set basename=\"Res\">"
        + "<resource id=\"1\" type=\"string\" name=\"GREETING\" comment=\"greeting\">"
        + "<value>Hello</value><value locale=\"de\">Grüße</value><value locale=\"fi\">Hei</value></resource>"
        + "<resource id=\"2\" type=\"binary\" name=\"LOGO\">"
        + "<value file=\"root.bin\"/><value locale=\"de\" file=\"de.bin\"/><value locale=\"fi\" file=\"fi.bin\"/></resource>"
        // a value with neither text nor file is reported and left out of every file
        + "<resource id=\"3\" type=\"string\" name=\"UNSET\"><value/></resource>"
        + "</set></resources>";

    /**
     * The last byte is 0xFF, which is -1 as a Java byte, so the byte comparison also covers values
     * above 127.
     */
    private static final byte[] ROOT_BIN = { 0, 1, 2, (byte)0xFF };

    /** Writes the XML and its binary files into src, runs ResourceMaker into dest. */
    private String make(File src, File dest) throws IOException {
        Files.write(new File(src, "res.xml").toPath(), XML.getBytes("UTF-8"));
        Files.write(new File(src, "root.bin").toPath(), ROOT_BIN);
        Files.write(new File(src, "de.bin").toPath(), new byte[] { 7, 8, 9 });
        Files.write(new File(src, "fi.bin").toPath(), new byte[] { 5 });
        // The argument order is URL, srcdir, destdir, basename and then the locales, matching the
        // usage line; "common" stands for the root locale, whose file lands directly in global
        // rather than in a locale folder.
        return run(true, new String[] { new File(src, "res.xml").getPath(), src.getPath(), dest.getPath(),
                                        "Res", "common", "de", "fi" });
    }

    /** Runs ResourceMaker's or ResourceDumper's main and returns what it printed. */
    private static String run(boolean maker, String[] args) throws IOException {
        // System.out is swapped for a buffer and restored in finally, so a main that throws cannot
        // leave later tests printing into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 encoding, so text such as Grüße decodes intact in toString("UTF-8").
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            if (maker)
                ResourceMaker.main(args);
            else
                ResourceDumper.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    /** The bytes of a .res file holding string id 1 and binary id 2, as the layout prescribes. */
    private static byte[] resFile(String text, byte[] data) throws IOException {
        byte[] s = text.getBytes("UTF-8");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // The header is a magic int and then the table length, 24 bytes for three 8-byte entries,
        // so the data starts at byte 32 (4 + 4 + 24).
        out.writeInt(0xEE4D4910);
        out.writeInt(24);
        // Each entry packs the id into the top 32 bits, the type into bits 24 to 31 (0x01 for the
        // string, 0x10 for the binary) and the data offset into the low bits. For "Hello" and
        // ROOT_BIN the string sits at offset 32 and the binary at 37.
        out.writeLong((1L << 32) | (0x01L << 24) | 32);
        out.writeLong((2L << 32) | (0x10L << 24) | (32 + s.length));
        // The closing entry carries 0x80000000 as its id and the end offset, 41 for the root file,
        // so the size of the last resource can be worked out from the offsets.
        out.writeLong((0x80000000L << 32) | (32 + s.length + data.length));
        out.write(s);
        out.write(data);
        return buf.toByteArray();
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void makerWritesResourceFilesLocaleListAndIdClass() throws IOException {
        File src = tmp.newFolder("src");
        File dest = tmp.newFolder("dest");
        make(src, dest);

        File global = new File(dest, "global");
        // Each locale file holds that locale's text and binary; the value-less UNSET resource
        // appears in none of them.
        assertArrayEquals(resFile("Hello", ROOT_BIN), read(new File(global, "Res.res")));
        assertArrayEquals(resFile("Grüße", new byte[] { 7, 8, 9 }), read(new File(global, "de/Res.res")));
        assertArrayEquals(resFile("Hei", new byte[] { 5 }), read(new File(global, "fi/Res.res")));
        // The locale list file _Res names the root locale as "" and then each further locale,
        // separated by spaces.
        assertEquals("\"\" de fi", new String(read(new File(global, "_Res")), "UTF-8"));
        // the ID class lands inside srcdir
        String idClass = new String(read(new File(src, "Res.java")), "UTF-8");
        assertTrue(idClass.contains("public static final int GREETING = 1;"));
        assertTrue(idClass.contains("public static final int LOGO = 2;"));
    }

    @Test
    public void dumperPrintsEachResource() throws IOException {
        File dest = tmp.newFolder("dest");
        make(tmp.newFolder("src"), dest);

        String de = run(false, new String[] { dest.getPath(), "Res", "de" });
        // The length column counts UTF-8 bytes: Grüße is G, r, ü (2), ß (2), e, which gives 7,
        // while the binary is shown only by its length, 3 for de.bin.
        assertTrue(de, de.contains("00000001  STRING  000007  Grüße"));
        assertTrue(de, de.contains("00000002  DATA    000003  (not shown)"));
        String root = run(false, new String[] { dest.getPath(), "Res", "common" });
        assertTrue(root, root.contains("00000001  STRING  000005  Hello"));
        assertTrue(root, root.contains("00000002  DATA    000004  (not shown)"));
    }

    @Test
    public void tooFewArgumentsPrintUsage() throws IOException {
        File dest = tmp.newFolder("dest");
        // Four arguments are one short of ResourceMaker's minimum of five, so it prints usage and
        // writes nothing, leaving dest without a global folder.
        String maker = run(true, new String[] { "res.xml", "src", dest.getPath(), "Res" });
        assertTrue(maker, maker.contains("usage: java ResourceMaker URL srcdir destdir basename locale..."));
        assertFalse(new File(dest, "global").exists());

        // ResourceDumper needs baseDir, baseName and a locale, so two arguments print its usage.
        String dumper = run(false, new String[] { dest.getPath(), "Res" });
        assertTrue(dumper, dumper.contains("usage: java ResourceDumper baseDir baseName locale"));
    }

    @Test
    public void aParseErrorNamesTheEntityItIsIn() throws IOException {
        File src = tmp.newFolder("src");
        File xml = new File(src, "bad.xml");
        Files.write(xml.toPath(), XML.replace("Hello", "&unknown;").getBytes("UTF-8"));
        String out = run(true, new String[] { xml.getPath(), src.getPath(), src.getPath(), "Res", "common" });
        // The message must name the entity's system id, which ends in /bad.xml; src serves as both
        // srcdir and destdir since nothing gets written.
        assertTrue(out, out.matches("(?s).*Fatal error: .*unknown.*\\(At line 1, column \\d+ in entity '[^']*/bad\\.xml'\\).*"));
    }
}
