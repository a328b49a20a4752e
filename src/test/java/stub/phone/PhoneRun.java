/*
 * Runs stub.phone.Launcher in a child JVM on the current class path, with the script written to
 * input.txt in a new temporary folder that also receives the screens and request log. A reader
 * thread copies the child's merged output into a buffer while the caller waits up to the timeout.
 * The private constructor then reads back what the run left in that folder. requests(prefix) and
 * lastScreen() only query those lists, and the folder stays on disk for the caller.
 */
package stub.phone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the program with a MIDlet class on the stand-in phone (stub.phone.Launcher) in
 * a subprocess, with an input script (the line forms of stub.phone.Script), and gives back what
 * came of it.
 */
public final class PhoneRun {
    /** The exit status, or -1 if the run did not end within the timeout (it is then killed). */
    public final int exitCode;
    /** Standard output and standard error together. */
    public final String output;
    /** The screens the phone saved on its own (screen-NNN.png), in order. */
    public final List<File> screens;
    /** The requests the phone received, one line each ("target.method args... [-> reply]"). */
    public final List<String> requests;
    /** The folder of the run: screens, NAME.png of "save NAME", requests.log. */
    public final File dir;

    private PhoneRun(int exitCode, String output, File dir) throws IOException {
        this.exitCode = exitCode;
        this.output = output;
        this.dir = dir;
        File log = new File(dir, "requests.log");
        // A run that never wrote requests.log gives an empty list rather than an exception.
        requests = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        screens = new ArrayList<File>();
        String[] names = dir.list();
        // Names sort as strings, so screen-002.png comes before screen-010.png; unpadded numbers
        // would put screen-10 before screen-9.
        Arrays.sort(names);
        for (String n : names) {
            // Only names of the form screen-<digits>.png count, so pictures from "save NAME" stay
            // out of screens unless NAME itself has that form.
            if (n.matches("screen-\\d+\\.png")) {
                screens.add(new File(dir, n));
            }
        }
    }

    /**
     * @param midletClass  the MIDlet to run (given to MIDPMain), after MIDPMain options if any
     *                     ("-domain manufacturer my.MIDlet": the words are the arguments)
     * @param script       input lines for the phone, one step a line
     * @param timeoutMs    how long the run may take
     * @param phoneOptions more Launcher options, e.g. "--set", "securityDomain=trusted"; one of the
     *                     form "-Dname=value" is a system property of the run (e.g. microedition.locale)
     */
    public static PhoneRun run(String midletClass, String script, long timeoutMs, String... phoneOptions)
            throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("phone-run").toFile();
        File scriptFile = new File(dir, "input.txt");
        FileOutputStream out = new FileOutputStream(scriptFile);
        out.write(script.getBytes(StandardCharsets.UTF_8));
        out.close();
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "stub.phone.Launcher",
            "--screens", dir.getPath(), "--script", scriptFile.getPath()));
        for (String o : phoneOptions) {
            cmd.add(o.startsWith("-D") ? 1 : cmd.size(), o);
        }
        cmd.add("--");
        // Splitting on single spaces turns "-domain manufacturer my.MIDlet" into three arguments
        // after "--".
        cmd.addAll(Arrays.asList(midletClass.split(" ")));
        // Standard error is merged into standard output so that one reader drains both; an
        // undrained pipe could stall the child.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        Thread reader = new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0;) {
                        // The lock is needed because the caller reads the buffer while this thread
                        // may still be writing if the join below timed out.
                        synchronized (text) {
                            text.write(b, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the process is gone
                }
            }
        };
        reader.start();
        int code = -1;
        if (p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            code = p.exitValue();
        } else {
            // On timeout the child is killed and awaited, so exitCode stays -1 and the pipe
            // closes, which lets the reader reach end of stream.
            p.destroyForcibly().waitFor();
        }
        // Waits at most two seconds for the reader; after that, output holds whatever had been
        // read so far.
        reader.join(2000);
        synchronized (text) {
            return new PhoneRun(code, text.toString("UTF-8"), dir);
        }
    }

    /** The requests whose line starts with the prefix, e.g. ".lcdui.CommandSetMirror.addCommand \"Exit\"". */
    public List<String> requests(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String r : requests) {
            if (r.startsWith(prefix)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The last screen the phone saved, or null. */
    public File lastScreen() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }
}
