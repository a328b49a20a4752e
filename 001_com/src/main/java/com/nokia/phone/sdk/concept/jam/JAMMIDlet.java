/*
 * Drives the install-and-choose screen flow. startApp shows a URL text box filled from
 * SuiteCommands. The Install command, or autotest at once, runs run() on a new thread. run()
 * downloads the JAD's suite through SuiteCommands.install, then either hands the MIDlet the
 * arguments chose straight to SuiteCommands.runNext or lists the suite's MIDlets. Choosing an
 * entry or Exit ends the manager; runNext only records what MIDPMain's loop runs after this MIDlet
 * is destroyed. urlBox, midletList and suite are shared by the event thread and the install
 * thread, and suite stays null until an install succeeds.
 */
package com.nokia.phone.sdk.concept.jam;

import com.nokia.phone.sdk.concept.main.SuiteCommands;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The application manager: takes the URL of a suite's JAD (the one MIDPMain was given, or one
 * typed in), installs the suite, lists its MIDlets and ends by having MIDPMain run the one
 * chosen. A persistent manager leaves the suite installed; otherwise it is removed after the
 * run. In autotest the first MIDlet (or the one the arguments name) runs without asking.
 */
public class JAMMIDlet extends MIDlet implements CommandListener, Runnable {

    /**
     * True in the persistent manager, which keeps the installed suite on Exit and after its MIDlet
     * ran; false asks runNext to remove it after the run.
     */
    private final boolean persistent;

    private final Command installCommand = new Command("Install", Command.OK, 1);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private TextBox urlBox;
    private List midletList;
    private Suite suite;

    /** The manager whose suites are removed after they ran. */
    public JAMMIDlet() {
        this(false);
    }

    protected JAMMIDlet(boolean persistent) {
        this.persistent = persistent;
    }

    protected void startApp() {
        // startApp runs again after a pause; an existing text box means the screen is already
        // built, so nothing is rebuilt and no second install thread starts.
        if (urlBox != null) {
            return;
        }
        String url = SuiteCommands.getSuiteURL();
        urlBox = new TextBox("Suite URL", url, 256, TextField.URL);
        urlBox.addCommand(installCommand);
        urlBox.addCommand(exitCommand);
        urlBox.setCommandListener(this);
        Display.getDisplay(this).setCurrent(urlBox);
        // Autotest starts installing without waiting for a command, but only when the arguments
        // gave a URL; with none the box waits for the user.
        if (SuiteCommands.isAutotest() && url != null) {
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // Only a suite this manager installed, and only in the non-persistent manager, is
            // removed on Exit; before any install suite is null. A failed removal is printed and
            // the manager still ends.
            if (suite != null && !persistent) {
                try {
                    suite.remove();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            notifyDestroyed();
        } else if (c == installCommand) {
            new Thread(this).start();
        } else if (c == List.SELECT_COMMAND) {
            // List indices start at 0 while MIDlet-n attributes start at 1, so index 2 becomes
            // "3". notifyDestroyed must follow, since the chosen MIDlet runs only after this one
            // ends.
            SuiteCommands.runNext(suite, Integer.toString(midletList.getSelectedIndex() + 1), !persistent);
            notifyDestroyed();
        }
    }

    /**
     * Installs the suite at the URL of the text box, then offers its MIDlets.
     */
    public void run() {
        String url = urlBox.getString();
        try {
            Vector found = SuiteDownloadInfo.getDownloadInfoFromPage(url);
            // An empty result means the URL gave nothing to install; only the first entry found is
            // installed.
            if (found.isEmpty()) {
                throw new IOException("Only .jad URLs are handled: " + url);
            }
            SuiteDownloadInfo info = (SuiteDownloadInfo) found.elementAt(0);
            suite = SuiteCommands.install(info.jadUrl, info.jarUrl);
            if (SuiteCommands.isAutotest()) {
                // A null number keeps the MIDlet the arguments chose (-midlet, else MIDlet-1).
                SuiteCommands.runNext(suite, null, !persistent);
                notifyDestroyed();
                return;
            }
            midletList = new List(suite.getAttribute("MIDlet-Name"), Choice.IMPLICIT);
            String[] midlet;
            // Reads MIDlet-1, MIDlet-2, ... up to the first missing number, so a gap ends the
            // list; a malformed entry throws IOException and lands in the failure branch below.
            for (int n = 1; (midlet = suite.getMIDlet(n)) != null; n++) {
                midletList.append(midlet[0], null);
            }
        } catch (IOException e) {
            // The message is recorded so that, if the manager ends on it, MIDPMain fails with it;
            // interactively the alert returns to the URL box for another try.
            SuiteCommands.reportFailure(e.getMessage());
            if (SuiteCommands.isAutotest()) {
                notifyDestroyed();
            } else {
                Display.getDisplay(this).setCurrent(
                    new Alert("Not installed", e.getMessage(), null, AlertType.ERROR), urlBox);
            }
            return;
        }
        // Clears a failure left by an earlier attempt, since the run fails on any message still
        // set when the manager ends.
        SuiteCommands.reportFailure(null);
        midletList.addCommand(exitCommand);
        midletList.setCommandListener(this);
        Display.getDisplay(this).setCurrent(midletList);
    }
}
