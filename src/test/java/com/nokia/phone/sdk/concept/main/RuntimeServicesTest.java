package com.nokia.phone.sdk.concept.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.phone.sdk.concept.MIDPDomainInfo;
import com.nokia.phone.sdk.concept.gateway.MirrorSocketClient;
import com.nokia.phone.sdk.concept.gateway.RequestPacket;
import com.nokia.phone.sdk.concept.ui.TextBank;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stub.phone.PhoneRun;

/**
 * The runtime services MIDPMain starts (security domain, network and memory limits, the socket
 * gateway), through MIDPMain on the stand-in phone. The job is named by services.job.
 */
public class RuntimeServicesTest {

    public static class ServicesMIDlet extends MIDlet implements CommandListener {
        private final Command send = new Command("Send", Command.SCREEN, 1);
        private final Command exit = new Command("Exit", Command.EXIT, 1);
        /**
         * Static, so in the memory job the 8 MiB array stays reachable after startApp returns.
         */
        static byte[] held;

        protected void startApp() {
            System.out.println("domain " + MIDPDomainInfo.getInstance().getSecurityDomain());
            String job = System.getProperty("services.job");
            try {
                if (job.equals("name")) {
                    System.out.println("name " + TextBank.getText(TextBank.MIDLET_NAME));
                }
                // These jobs leave startApp with a form showing and without notifyDestroyed, so
                // the script's commands drive the rest of the run.
                if (job.equals("net") || job.equals("name")) {
                    Form f = new Form("Net");
                    f.addCommand(send);
                    f.addCommand(exit);
                    f.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(f);
                    return;
                } else if (job.equals("audio")) {
                    // Prints the new capture player's state; the tests expect 100 when the domain
                    // allows capture without a prompt.
                    System.out.println("audio " + Manager.createPlayer("capture://audio").getState());
                } else if (job.equals("memory") || job.equals("garbage")) {
                    // 8 << 20 is 8,388,608 bytes, well past the 1,000,000-byte limit the memory
                    // test sets.
                    held = new byte[8 << 20];
                    held = job.equals("memory") ? held : null; // garbage: nothing holds it any more
                    // Keeps the MIDlet alive for 1600 ms so the monitor sees the array, either
                    // still held or already dropped, before notifyDestroyed.
                    Thread.sleep(1600);
                } else if (job.equals("mirror")) {
                    mirror();
                }
            } catch (Exception e) {
                // A failed job prints its name and the exception instead of ending the MIDlet with
                // an error.
                System.out.println(job + " " + e);
            }
            notifyDestroyed();
        }

        /** Both forms of MirrorSocketClient.sendInvocation. */
        private static void mirror() throws Exception {
            RequestPacket rq = new RequestPacket();
            rq.setTarget("com.nokia.phone.sdk.concept.mirrors.ConfigurationMirror", "getSecurityDomain");
            // The RequestPacket form names the mirror by its full class name.
            byte[] domain = MirrorSocketClient.getInstance().sendInvocation(rq);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeUTF(".ConfigurationMirror");
            d.writeUTF("getMemoryLimit");
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            // The raw form writes the body's length as an int, followed by the body of two UTF
            // strings, the short mirror name and the method.
            new DataOutputStream(framed).writeInt(body.size());
            body.writeTo(framed);
            byte[] limit = MirrorSocketClient.getInstance().sendInvocation(framed.toByteArray());
            // The domain reply is read as one UTF string and the limit reply as one int.
            System.out.println("mirror " + new DataInputStream(new ByteArrayInputStream(domain)).readUTF()
                + " " + new DataInputStream(new ByteArrayInputStream(limit)).readInt());
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }

        /** Send: 400 bytes to the echo server and back, with the time it took. */
        public void commandAction(Command c, Displayable d) {
            if (c == exit) {
                notifyDestroyed();
                return;
            }
            // Timing covers the connect, the write, the full read back and the close, so a network
            // restriction shows up in the printed milliseconds.
            try {
                long t0 = System.currentTimeMillis();
                StreamConnection conn = (StreamConnection) Connector.open(
                    "socket://127.0.0.1:" + System.getProperty("services.port"));
                byte[] data = new byte[400];
                for (int k = 0; k < data.length; k++) {
                    // The byte values run 0 to 255 and wrap round, so a reordered or truncated
                    // reply makes Arrays.equals false.
                    data[k] = (byte) k;
                }
                OutputStream out = conn.openOutputStream();
                out.write(data);
                out.flush();
                DataInputStream in = conn.openDataInputStream();
                byte[] back = new byte[400];
                // Blocks until all 400 bytes are back, matching the echo server, which returns
                // exactly 400.
                in.readFully(back);
                conn.close();
                System.out.println("sent " + java.util.Arrays.equals(data, back) + " in "
                    + (System.currentTimeMillis() - t0) + " ms");
            } catch (Exception e) {
                System.out.println("send " + e);
            }
        }
    }

    /** Runs ServicesMIDlet (after the MIDPMain options args) with the job, script and phone options. */
    private static PhoneRun run(String args, String job, String script, String... options) throws Exception {
        String[] all = new String[options.length + 1];
        all[0] = "-Dservices.job=" + job;
        System.arraycopy(options, 0, all, 1, options.length);
        // A descriptor names the MIDlet itself, so no class name is appended and the trailing
        // space is trimmed. Otherwise the options string, which ends in a space such as "-domain
        // manufacturer ", is followed by the class name.
        return PhoneRun.run(args.startsWith("-descriptor") ? args.trim() : args + ServicesMIDlet.class.getName(),
            script, 30000, all);
    }

    /**
     * The phone's domain, or the one MIDPMain is given over it, goes to the status zone and the
     * suite; trusted and manufacturer capture without asking (untrusted asks: MediaJobsTest).
     */
    @Test
    public void trustedAndManufacturerDomainsCaptureWithoutAsking() throws Exception {
        // MIDPMain options, the phone's domain, the domain that results
        String[][] runs = {{"", "trusted", "trusted"}, {"-domain manufacturer ", "untrusted", "manufacturer"}};
        for (String[] k : runs) {
            // The phone's domain is set with "--set", and in the second run MIDPMain's -domain
            // option overrides it.
            PhoneRun r = run(k[0], "audio", "", "--set", "securityDomain=" + k[1]);
            String domain = k[2];
            assertEquals(r.output, 0, r.exitCode);
            assertTrue(r.output, r.output.contains("domain " + domain + "\naudio 100\n"));
            // The status zone gets the resulting domain exactly once, and no "Security" prompt
            // title is painted because capture was not asked about.
            assertEquals(1, r.requests(".lcdui.StatusZoneMirror.setSecurityDomain \"" + domain + "\"").size());
            assertTrue(r.requests(".lcdui.StatusZoneMirror.paintTitle \"Security\"").isEmpty());
        }
    }

    /**
     * A suite's MIDlet name and icon go to the phone, which shows the icon and the domain's mark; a
     * MIDlet class alone has no icon (-1).
     */
    @Test
    public void midletNameAndIconReachThePhone() throws Exception {
        File dir = Files.createTempDirectory("services-suite").toFile();
        Files.write(new File(dir, "app.jad").toPath(), ("MIDlet-Name: Svc\nMIDlet-Vendor: T\nMIDlet-Version: 1.0\n"
            + "MIDlet-Jar-URL: app.jar\nMIDlet-1: Services, /icon.png, " + ServicesMIDlet.class.getName() + "\n")
            .getBytes("UTF-8"));
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")));
        jar.putNextEntry(new JarEntry("icon.png"));
        // A 12 by 12 icon that is pure red, so exactly 144 red pixels mark it on the saved screen.
        BufferedImage red = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        for (int k = 0; k < 144; k++) {
            red.setRGB(k % 12, k / 12, 0xFF0000);
        }
        ImageIO.write(red, "png", jar);
        jar.close();
        String script = "wait closeCommandSet\nidle\nsave shown\ncommand Exit\n";
        PhoneRun suite = run("-descriptor " + new File(dir, "app.jad") + " -runOnce ", "name", script,
            "-Dmidp.storage.root=" + new File(dir, "storage"), "--set", "securityDomain=trusted");
        assertTrue(suite.output, suite.output.contains("name Services\n"));
        // A suite icon reaches the phone as a positive number; a bare MIDlet class sends -1.
        assertTrue(suite.requests.toString(), suite.requests(".lcdui.StatusZoneMirror.setMIDletIcon ").get(0)
            .matches(".* [1-9][0-9]*"));

        PhoneRun alone = run("", "name", script);
        assertTrue(alone.output, alone.output.contains("name " + ServicesMIDlet.class.getName() + "\n"));
        assertEquals(".lcdui.StatusZoneMirror.setMIDletIcon -1", alone.requests(".lcdui.StatusZoneMirror.setMIDletIcon").get(0));
        // the suite's icon in the status zone; the marks of its domain (trusted) and of untrusted differ
        BufferedImage a = ImageIO.read(new File(suite.dir, "shown.png"));
        BufferedImage b = ImageIO.read(new File(alone.dir, "shown.png"));
        int[] reds = new int[2];
        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 128; x++) {
                reds[0] += a.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
                reds[1] += b.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
            }
        }
        // The top 14 rows show all 144 icon pixels for the suite and none for the lone class.
        assertEquals("[144, 0]", Arrays.toString(reds));
        // The leftmost 9 by 14 block holds the domain mark, which differs between trusted and
        // untrusted.
        assertFalse(Arrays.equals(a.getRGB(0, 0, 9, 14, null, 0, 9), b.getRGB(0, 0, 9, 14, null, 0, 9)));
    }

    /** 400 bytes each way in packets of 100 every 200 ms while restricted; at once when lifted. */
    @Test
    public void socketStreamsTakeQuotasWhileRestricted() throws Exception {
        // Port 0 picks a free port on loopback, which reaches the MIDlet through the services.port
        // property.
        final ServerSocket echo = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread() {
            public void run() {
                try {
                    // Echoes 400 bytes per connection until echo.close() makes accept throw, which
                    // ends the thread.
                    for (;;) {
                        Socket s = echo.accept();
                        byte[] b = new byte[400];
                        new DataInputStream(s.getInputStream()).readFully(b);
                        s.getOutputStream().write(b);
                        s.close();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        server.start();
        PhoneRun r;
        try {
            // The first Send runs under the restriction; the empty networkRestriction then lifts
            // it before the second Send.
            r = run("", "net", "wait closeCommandSet\nidle\ncommand Send\nidle\nset networkRestriction=\n"
                + "command Send\nidle\ncommand Exit\n", "-Dservices.port=" + echo.getLocalPort(),
                "--set", "networkRestriction=200,100,200,100");
        } finally {
            echo.close();
        }
        Matcher m = Pattern.compile("sent true in (\\d+) ms\nsent true in (\\d+) ms\n").matcher(r.output);
        assertTrue(r.output, m.find());
        // The restricted exchange must take at least 1000 ms and the unrestricted one less than
        // 500 ms.
        assertTrue(r.output, Integer.parseInt(m.group(1)) >= 1000);
        assertTrue(r.output, Integer.parseInt(m.group(2)) < 500);
        // The phone is asked for the restriction exactly three times during the run.
        assertEquals(3, r.requests(".ConfigurationMirror.getNetworkRestriction").size());
    }

    /** Live objects past the limit warn; as much garbage does not. */
    @Test
    public void memoryMonitorWarnsPastThePhonesLimit() throws Exception {
        for (String job : new String[] {"memory", "garbage"}) {
            PhoneRun r = run("", job, "", "--set", "memoryLimit=1000000");
            assertEquals(r.output, 0, r.exitCode);
            // Only the job that keeps the array prints the warning; the same amount of garbage
            // does not.
            assertEquals(r.output, job.equals("memory"), r.output.contains(
                "Your MIDlet has exceeded its warning size threshold of 1000000 bytes by "));
        }
    }

    @Test
    public void mirrorSocketClientIsAnsweredByThePhone() throws Exception {
        // The limit is set high enough that the MIDlet stays below it, which the final check for
        // "exceeded" relies on.
        PhoneRun r = run("", "mirror", "", "--set", "securityDomain=trusted", "--set", "memoryLimit=900000000");
        assertTrue(r.output, r.output.contains("mirror trusted 900000000\n"));
        // Each of the two sendInvocation forms shows up as exactly one request from the socket
        // gateway.
        assertEquals(1, r.requests("socket .ConfigurationMirror.getSecurityDomain").size());
        assertEquals(1, r.requests("socket .ConfigurationMirror.getMemoryLimit").size());
        assertFalse(r.output.contains("exceeded"));
    }
}
