/*
 * Runs MIDlets in a separate phone process through PhoneRun and checks its exit code, console
 * output, logged phone requests and saved screen images. FormMIDlet and RefusingMIDlet print each
 * lifecycle call and command. The tests can therefore assert the order of startApp, pauseApp,
 * destroyApp and commandAction with substring matches on the output. runForm puts the same two
 * script steps before each test's input, so the input runs only after those steps.
 */
package com.nokia.phone.sdk.concept.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;

import stub.phone.PhoneRun;

/** The start and the MIDlet lifecycle, through MIDPMain on the stand-in phone. */
public class MIDPMainTest {

    /** Shows a Form with the commands Hello and Exit; Exit ends it through notifyDestroyed. */
    public static class FormMIDlet extends MIDlet implements CommandListener {
        /**
         * commandAction compares commands by identity, so these same instances must be the ones
         * added to the Form.
         */
        private final Command hello = new Command("Hello", Command.SCREEN, 1);
        private final Command exit = new Command("Exit", Command.EXIT, 1);

        /**
         * This runs again after a resume and builds a new Form each time. The pause and resume
         * test therefore expects "midlet startApp" twice.
         */
        protected void startApp() {
            System.out.println("midlet startApp");
            Form f = new Form("Try");
            f.append("Hi there");
            f.addCommand(hello);
            f.addCommand(exit);
            f.setCommandListener(this);
            Display.getDisplay(this).setCurrent(f);
        }

        protected void pauseApp() {
            System.out.println("midlet pauseApp");
        }

        protected void destroyApp(boolean unconditional) {
            System.out.println("midlet destroyApp " + unconditional);
        }

        /**
         * Prints every label so the tests can check command order. Only Exit ends the MIDlet, and
         * ending through notifyDestroyed gives no destroyApp line, which the first test checks.
         */
        public void commandAction(Command c, Displayable d) {
            System.out.println("midlet command " + c.getLabel());
            if (c == exit) {
                notifyDestroyed();
            }
        }
    }

    /** A MIDlet in the standard form whose startApp refuses to start. */
    public static class RefusingMIDlet extends MIDlet {
        /**
         * Refusing to start is the case under test. The run is expected to print this exception
         * with its message and then call destroyApp(true).
         */
        protected void startApp() throws MIDletStateChangeException {
            throw new MIDletStateChangeException("not now");
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
            System.out.println("midlet destroyApp " + unconditional);
        }
    }

    private static PhoneRun run(String midlet, String script) throws Exception {
        // Every test passes the same limit of 30000 to PhoneRun.run.
        return PhoneRun.run(midlet, script, 30000);
    }

    private static PhoneRun runForm(String input) throws Exception {
        // The test's input is appended after "wait closeCommandSet" and "idle". Each step of the
        // input must end with a newline, like these two.
        return run(FormMIDlet.class.getName(), "wait closeCommandSet\nidle\n" + input);
    }

    /** The dark pixels of the saved screen in rows y0 to y1 - 1. */
    private static int dark(File png, int y0, int y1) throws IOException {
        BufferedImage img = ImageIO.read(png);
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // A pixel counts as dark when red, green and blue are each below 128. Masking with
                // 0x808080 keeps the top bit of each channel, so 0x404040 gives 0 and counts,
                // while 0x808000 does not. y1 is exclusive and must not exceed the image height.
                n += (img.getRGB(x, y) & 0x808080) == 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void formShowsItsCommandsAndTheCommandReachesItsListener() throws Exception {
        // "save form" writes the screen to form.png in r.dir, which is read below. Hello comes
        // before Exit so both labels reach the listener before the run ends.
        PhoneRun r = runForm("save form\ncommand Hello\nidle\ncommand Exit\n");
        assertEquals(r.output, 0, r.exitCode);
        // A non-empty match list shows the phone received that request with that argument.
        assertFalse(r.requests(".lcdui.CommandSetMirror.addCommand \"Hello\"").isEmpty());
        assertFalse(r.requests(".lcdui.StatusZoneMirror.paintTitle \"Try\"").isEmpty());
        // the phone drew the title "Try" in the top rows and Hello and Exit in the soft-key rows
        File form = new File(r.dir, "form.png");
        // The checks are loose. More than 10 dark pixels in rows 0 to 12 and more than 40 in rows
        // 111 to 127 are enough to show that text was drawn in both places.
        assertTrue(dark(form, 0, 13) > 10 && dark(form, 111, 128) > 40);
        // Matching both lines with their newlines requires Hello and then Exit, one right after
        // the other.
        assertTrue(r.output, r.output.contains("midlet command Hello\nmidlet command Exit\n"));
        // notifyDestroyed ends the run without destroyApp, through Device.exitInternal
        assertFalse(r.output.contains("destroyApp"));
        assertFalse(r.requests(".lcdui.Device.exitInternal").isEmpty());
    }

    @Test
    public void pauseThenResumeReachPauseAppAndStartApp() throws Exception {
        // pause/resume and suspend/previous are two different script steps. Each pair is expected
        // to give the same startApp, pauseApp, startApp order.
        PhoneRun r = runForm("pause\nidle\nresume\nidle\ncommand Exit\n");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains(
            "midlet startApp\nmidlet pauseApp\nmidlet startApp\nmidlet command Exit\n"));

        PhoneRun current = runForm("suspend\nidle\nprevious\nidle\ncommand Exit\n");
        assertEquals(current.output, 0, current.exitCode);
        assertTrue(current.output, current.output.contains(
            "midlet startApp\nmidlet pauseApp\nmidlet startApp\nmidlet command Exit\n"));
    }

    @Test
    public void endKeyAndShutdownDestroyTheMIDletAndTheProgramExits() throws Exception {
        // The END key alone ends the run, with destroyApp(true) and the same exitInternal request
        // that notifyDestroyed causes.
        PhoneRun end = runForm("key END\n");
        assertEquals(end.output, 0, end.exitCode);
        assertTrue(end.output, end.output.contains("midlet destroyApp true"));
        assertFalse(end.requests(".lcdui.Device.exitInternal").isEmpty());

        PhoneRun shutdown = runForm("shutdown\n");
        assertEquals(shutdown.output, 0, shutdown.exitCode);
        assertTrue(shutdown.output, shutdown.output.contains("midlet destroyApp true"));
        // A shutdown also makes the program send signalReadyToShutdown to the phone.
        assertFalse(shutdown.requests(".lcdui.Device.signalReadyToShutdown").isEmpty());
    }

    @Test
    public void startAppThatThrowsMIDletStateChangeExceptionDestroysTheMIDlet() throws Exception {
        // With an empty script nothing is sent, and the run ends only because startApp throws.
        PhoneRun r = run(RefusingMIDlet.class.getName(), "");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("MIDletStateChangeException: not now"));
        assertTrue(r.output, r.output.contains("midlet destroyApp true"));
    }

    @Test
    public void missingMIDletClassEndsWithAMessage() throws Exception {
        PhoneRun r = run("no.such.MIDlet", "");
        // Exit code 1, not the 0 of a normal end, marks a MIDlet class that could not be loaded.
        assertEquals(r.output, 1, r.exitCode);
        assertTrue(r.output, r.output.contains("MIDPMain: MIDlet class not found: no.such.MIDlet"));
    }
}
