package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/** TEMPORARY: one MIDlet run on the stand-in phone (to be replaced by the phone's test helper). */
final class PhoneRun {
    private final File dir;
    private final List<String> lines = new ArrayList<String>();

    private PhoneRun(File dir) {
        this.dir = dir;
    }

    static PhoneRun run(Class<?> midlet, String... script) throws Exception {
        File dir = Files.createTempDirectory("canvas").toFile();
        File steps = new File(dir, "script.txt");
        FileWriter w = new FileWriter(steps);
        for (String s : script) {
            w.write(s + "\n");
        }
        w.close();
        String cp = System.getProperty("canvas.cp", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
            "stub.phone.Launcher", "--screens", dir.getPath(), "--script", steps.getPath(), "--lib",
            System.getProperty("canvas.lib"), "--", midlet.getName());
        pb.redirectError(new File(dir, "err.txt"));
        Process p = pb.start();
        PhoneRun run = new PhoneRun(dir);
        for (String l : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (l.startsWith("midlet ")) {
                run.lines.add(l.substring(7));
            }
        }
        p.waitFor();
        return run;
    }

    List<String> lines() {
        return lines;
    }

    String value(String key) {
        for (String l : lines) {
            if (l.startsWith(key + "=")) {
                return l.substring(key.length() + 1);
            }
        }
        return null;
    }

    BufferedImage screen(String name) throws Exception {
        return ImageIO.read(new File(dir, name + ".png"));
    }

    String log() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "requests.log").toPath()), StandardCharsets.UTF_8);
    }
}
