/*
 * Builds a MIDlet suite in a temporary folder and runs MIDPMain on it, mostly in a child JVM
 * through stub.phone.Launcher. The suite is a JAD and, optionally, a JAR of two MIDlets compiled
 * from a source template. Each run gets a key script, and its merged output is kept in the output
 * field. The tests then assert on the printed lines and on whether storage/Try_Suite exists. Every
 * child run points midp.storage.root at the same storage folder, so what one run installs or
 * stores is seen by the next run in that test.
 */
package com.nokia.phone.sdk.concept.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MIDlet suites through MIDPMain on the stand-in phone: a JAD and JAR made here, with two
 * MIDlets that say which one runs and whether their record store was there, then end.
 */
public class SuiteCommandsTest {

    /**
     * NAME is replaced by the class name. The first openRecordStore call does not create the
     * store, so it reports whether "s" already exists. The second call creates it, so a later run
     * of either MIDlet in the same suite storage prints "store found". notifyDestroyed lets the
     * child process end by itself.
     */
    private static final String MIDLET = "package t;\n"
        + "import javax.microedition.rms.RecordStore;\n"
        + "public class NAME extends javax.microedition.midlet.MIDlet {\n"
        + "  protected void startApp() throws javax.microedition.midlet.MIDletStateChangeException {\n"
        + "    String store = \"store found\";\n"
        + "    try { RecordStore.openRecordStore(\"s\", false); }\n"
        + "    catch (Exception e) { store = \"no store\"; }\n"
        + "    try { RecordStore.openRecordStore(\"s\", true); } catch (Exception e) { }\n"
        + "    System.out.println(\"run NAME, \" + store);\n"
        + "    notifyDestroyed();\n"
        + "  }\n"
        + "  protected void pauseApp() { }\n"
        + "  protected void destroyApp(boolean u) { }\n"
        + "}\n";

    /**
     * A fresh folder for each test, so the storage root starts empty and suite() can make its
     * fixed folder names once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stdout and stderr of the last run() call, replaced on every call.
     */
    private String output;

    @Test
    public void runsEachMIDletOfASuite() throws Exception {
        String jad = suite(true).getPath();
        // With -runOnce and no -midlet, MIDlet-1 (First) runs and nothing is left in storage.
        assertEquals(0, run("", "-descriptor", jad, "-runOnce"));
        assertTrue(output, output.contains("run First, no store"));
        assertFalse(installed().exists());
        // a MIDlet that isn't there: the run fails before the phone is needed, and -runOnce holds
        System.setProperty("midp.storage.root", installed().getParent());
        // Called in-process rather than through run(), so the failure can be read from
        // runExceptionMessage instead of from printed output.
        CommandState s = MIDPMain.readArguments(new String[] {"-descriptor", jad, "-midlet", "7", "-runOnce"});
        SuiteCommands.run(s);
        System.clearProperty("midp.storage.root");
        // The suite name appears as Try_Suite, the same form used for its storage folder.
        assertEquals("The suite Try_Suite has no MIDlet-7", s.runExceptionMessage);
        assertFalse(installed().exists());

        // Without -runOnce the suite stays installed after the run. A non-numeric -midlet is
        // matched by name.
        assertEquals(0, run("", "-descriptor", jad, "-midlet", "Second"));
        assertTrue(output, output.contains("run Second, no store"));
        assertTrue(installed().exists());
    }

    @Test
    public void installsThroughTheApplicationManagerAndRunsFromStorage() throws Exception {
        // suite() returns the JAD, so its parent is the folder that also holds app.jar.
        final File dir = suite(true).getParentFile();
        // Port 0 lets the system pick a free port, which the URL below reads back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                // The request path is resolved under the suite folder. So /app.jad serves the JAD,
                // and the JAD's relative MIDlet-Jar-URL resolves to /app.jar on the same server.
                byte[] body = Files.readAllBytes(new File(dir, x.getRequestURI().getPath()).toPath());
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.jad";
            // The script waits for the command set and chooses the Install command. Its key
            // presses then move down one entry and select, which is how Second comes to run.
            assertEquals(0, run("wait closeCommandSet\nidle\ncommand Install\nidle\nkey DOWN\nkey SELECT\n", "-install", url));
            assertTrue(output, output.contains("run Second, no store"));
        } finally {
            // Stopped in finally so the server thread ends even when an assertion fails.
            server.stop(0);
        }
        // -storage runs the installed copy by its storage name. First finds the store that Second
        // created in the install run, because record stores belong to the suite.
        assertEquals(0, run("", "-storage", "Try_Suite"));
        assertTrue(output, output.contains("run First, store found"));
        // -removeRMS drops the suite's record stores before the run, so First sees none.
        assertEquals(0, run("", "-storage", "Try_Suite", "-removeRMS"));
        assertTrue(output, output.contains("run First, no store"));
    }

    @Test
    public void aMissingJarOrAURLNotEndingInJadFails() throws Exception {
        // Without the JAR, MIDlet-Jar-URL resolves beside the JAD to a file that doesn't exist,
        // and the run exits with status 1.
        File jad = suite(false);
        assertEquals(1, run("", "-descriptor", jad.getPath()));
        assertTrue(output, output.contains("MIDPMain: Cannot get the JAR "
            + new File(jad.getParentFile(), "app.jar").getPath() + ": java.io.FileNotFoundException"));

        // The URL is refused by its ending alone; the .txt file is never created.
        String url = jad.toURI().toString().replace(".jad", ".txt");
        assertEquals(1, run("", "-install", url, "-autotest"));
        assertTrue(output, output.contains("MIDPMain: Only .jad URLs are handled: " + url));
    }

    @Test
    public void arguments() {
        // -storage without -descriptor gives RUN_INSTALLED. A numeric -midlet value goes to
        // midletNumber.
        CommandState s = MIDPMain.readArguments(new String[] {"-storage", "S", "-midlet", "2", "-force"});
        assertEquals(SuiteCommands.RUN_INSTALLED, s.initialCommand);
        assertEquals("2", s.midletNumber);
        assertTrue(s.forceOverwrite);
        // With -descriptor the command is RUN_DESCRIPTOR even when -storage is also given. A name
        // goes to midletName and leaves midletNumber null.
        s = MIDPMain.readArguments(new String[] {"-descriptor", "a.jad", "-storage", "S", "-midlet", "Second"});
        assertEquals(SuiteCommands.RUN_DESCRIPTOR, s.initialCommand);
        assertEquals("Second", s.midletName);
        assertNull(s.midletNumber);
        // a class or a suite, not both nor neither
        assertNull(MIDPMain.readArguments(new String[] {"t.First", "-storage", "S"}));
        assertNull(MIDPMain.readArguments(new String[] {"-force"}));
        assertNull(MIDPMain.readArguments(new String[] {"-storage"}));
    }

    /**
     * Where an installed suite lands under the storage root that run() passes to each child JVM.
     */
    private File installed() {
        return new File(tmp.getRoot(), "storage/Try_Suite");
    }

    /**
     * Compiles the two MIDlets into app.jar (unless not to) beside app.jad, which names them.
     *
     * @return app.jad
     */
    private File suite(boolean withJar) throws IOException {
        // The newFolder calls take fixed names, which TemporaryFolder refuses to make twice, so
        // suite() can be called only once per test.
        File dir = tmp.newFolder("www");
        File jad = new File(dir, "app.jad");
        // Each MIDlet-n value is name, icon and class, with the icon left empty. The JAR URL is
        // relative to the JAD's location.
        Files.write(jad.toPath(), ("MIDlet-Name: Try Suite\nMIDlet-Vendor: T\nMIDlet-Version: 1.0\n"
            + "MIDlet-Jar-URL: app.jar\nMIDlet-1: First, , t.First\nMIDlet-2: Second, , t.Second\n")
            .getBytes("UTF-8"));
        if (!withJar) {
            return jad;
        }
        File src = tmp.newFolder("src");
        File classes = tmp.newFolder("classes");
        String[] names = {"First", "Second"};
        // Compiled against the test's own class path, so the MIDlet and RecordStore classes
        // resolve.
        List<String> javac = new ArrayList<String>(Arrays.asList(
            "-nowarn", "-cp", System.getProperty("java.class.path"), "-d", classes.getPath()));
        for (int i = 0; i < names.length; i++) {
            File f = new File(src, names[i] + ".java");
            Files.write(f.toPath(), MIDLET.replace("NAME", names[i]).getBytes("UTF-8"));
            javac.add(f.getPath());
        }
        // getSystemJavaCompiler returns null on a runtime without a compiler, so these tests need
        // a full JDK. A status of 0 means both sources compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            javac.toArray(new String[0])));
        // The JAR holds only the two class entries, with no manifest. The suite attributes come
        // from the JAD alone.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")));
        for (int i = 0; i < names.length; i++) {
            jar.putNextEntry(new JarEntry("t/" + names[i] + ".class"));
            jar.write(Files.readAllBytes(new File(classes, "t/" + names[i] + ".class").toPath()));
        }
        jar.close();
        return jad;
    }

    /**
     * Runs MIDPMain with the arguments on the stand-in phone, in a JVM of its own (it exits),
     * with the storage root in the test's folder; the output is kept in this.output.
     *
     * @return the exit status
     */
    private int run(String script, String... args) throws Exception {
        // An empty script gives the phone no input, which is enough for runs that need no keys.
        File scriptFile = tmp.newFile();
        Files.write(scriptFile.toPath(), script.getBytes("UTF-8"));
        File out = tmp.newFile();
        // The child uses the same java executable and class path as the tests, with a new screens
        // folder per run. The "--" separates Launcher options from the MIDPMain arguments that
        // follow.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dmidp.storage.root=" + new File(tmp.getRoot(), "storage"),
            "-cp", System.getProperty("java.class.path"), "stub.phone.Launcher",
            "--screens", tmp.newFolder().getPath(), "--script", scriptFile.getPath(), "--"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout so error messages and the MIDlets' println lines land in
        // the same file.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // After 60 seconds the child is killed and waited for. The -1 returned then matches no
        // expected status, so a hung run fails the test rather than blocking it.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly().waitFor();
        }
        // Read only after the process has ended, so the file holds everything it wrote.
        output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        return ended ? p.exitValue() : -1;
    }
}
