/*
 * Parses the suite options into a CommandState and runs the chain of commands they start.
 * readOption fills the state and recomputes initialCommand with a fixed precedence. run loops over
 * run(command, state), and each pass clears nextCommand, so only a command that sets it again
 * leads on. The static current holds the state during run: JAMMIDlet, running inside the loop,
 * reads the URL and flags from it and writes the next command, storage name and failure back
 * through install, runNext and reportFailure. A suite pass installs or opens the suite, shows its
 * name and icons, points rms.root at its record stores and schedules the MIDlet class with the
 * suite's loader as context loader.
 */
package com.nokia.phone.sdk.concept.main;

import com.nokia.phone.sdk.concept.jam.JAMMIDlet;
import com.nokia.phone.sdk.concept.jam.PersistentJAMMIDlet;
import com.nokia.phone.sdk.concept.jam.Suite;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.nokia.phone.sdk.concept.midlet.Scheduler;
import com.nokia.phone.sdk.concept.ui.ImageBank;
import com.nokia.phone.sdk.concept.ui.TextBank;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;

import java.io.IOException;
import java.io.InputStream;

/**
 * The MIDlet suite commands of MIDPMain, and what the application manager (JAMMIDlet) asks of
 * them. The options:
 *
 * <pre>
 *   -descriptor &lt;JAD file or URL&gt;   install the suite of the JAD and run one of its MIDlets
 *   -install &lt;URL of a .jad&gt;         start the application manager on the URL
 *   -storage &lt;name&gt;                 the name the suite is installed under (by default its
 *                                   MIDlet-Name); alone: run the suite installed under it
 *   -midlet &lt;number or name&gt;        the MIDlet to run, from the MIDlet-n attributes (default 1)
 *   -force       an installed suite of the same name is replaced
 *   -removeRMS   the suite's record stores are dropped before it runs
 *   -runOnce     the suite is removed after it ran; the application manager keeps nothing
 *   -autotest    the application manager installs and runs without asking the user
 * </pre>
 *
 * A run repeats while a command sets the next one: the application manager ends by naming the
 * installed suite and MIDlet to run next.
 */
public final class SuiteCommands {

    /** CommandState.initialCommand and nextCommand: a MIDlet class, or nothing more to run */
    static final int NONE = 0;
    static final int RUN_DESCRIPTOR = 1;
    static final int INSTALL = 2;
    static final int RUN_INSTALLED = 3;

    /** The state of the run, for the application manager. */
    private static CommandState current;

    private SuiteCommands() {
    }

    /**
     * Reads a suite option into the state.
     *
     * @return the index of the argument after the option, or i if args[i] is none
     */
    static int readOption(String[] args, int i, CommandState state) {
        String option = args[i];
        // Flags take no value and consume one argument.
        if (option.equals("-force")) {
            state.forceOverwrite = true;
        } else if (option.equals("-removeRMS")) {
            state.removeRMS = true;
        } else if (option.equals("-runOnce")) {
            state.runOnce = true;
        } else if (option.equals("-autotest")) {
            state.autotest = true;
        } else if (i + 1 == args.length) {
            return i;
        } else {
            String value = args[i + 1];
            if (option.equals("-descriptor")) {
                state.descriptorName = value;
            } else if (option.equals("-install")) {
                state.suiteURL = value;
            } else if (option.equals("-storage")) {
                state.suiteStorageName = value;
            } else if (option.equals("-midlet")) {
                // All-digit values select by MIDlet-n number, anything else by name: "-midlet 2"
                // gives MIDlet-2, "-midlet Game2" the MIDlet named Game2.
                if (value.matches("[0-9]+")) {
                    state.midletNumber = value;
                } else {
                    state.midletName = value;
                }
            } else {
                return i;
            }
            // Recomputed after every value option, so the order on the command line does not
            // matter: -descriptor wins over -install, which wins over -storage. With -descriptor,
            // a -storage names the install folder instead.
            state.initialCommand = (state.descriptorName != null) ? RUN_DESCRIPTOR
                : (state.suiteURL != null) ? INSTALL
                : (state.suiteStorageName != null) ? RUN_INSTALLED : NONE;
            return i + 2;
        }
        return i + 1;
    }

    /**
     * Runs the command of the arguments and those it leads to, until one fails or the phone
     * shuts down. A failure is left in the state's runExceptionMessage.
     *
     * @return true if the phone asked for a shutdown
     * @exception Exception as Scheduler.schedule throws it
     */
    static boolean run(CommandState state) throws Exception {
        // Set before the first command so the application manager's static calls find this state.
        current = state;
        int command = state.initialCommand;
        boolean shutdown;
        do {
            // For -install, pass one runs the manager, which calls runNext; pass two runs the
            // installed suite, sets nothing and ends the loop. A recorded failure also stops it.
            state.nextCommand = NONE;
            shutdown = run(command, state);
            command = state.nextCommand;
        } while (!shutdown && command != NONE && state.runExceptionMessage == null);
        return shutdown;
    }

    private static boolean run(int command, CommandState state) throws Exception {
        if (command == NONE) {
            // NONE here runs the MIDlet class named on the command line.
            return Scheduler.getScheduler().schedule(new MIDletSuite(), state.midletClassName);
        }
        if (command == INSTALL) {
            // -runOnce picks the manager that removes what it installs; otherwise the persistent
            // one keeps suites.
            state.midletClassName = (state.runOnce ? JAMMIDlet.class : PersistentJAMMIDlet.class).getName();
            show(state.midletClassName, null, null);
            return Scheduler.getScheduler().schedule(new MIDletSuite(), state.midletClassName);
        }
        Suite suite = null;
        String[] midlet;
        try {
            // RUN_DESCRIPTOR installs first, under -storage if given. RUN_INSTALLED, also reached
            // through runNext, opens the suite by its storage name.
            suite = (command == RUN_DESCRIPTOR)
                ? Suite.install(state.descriptorName, null, state.suiteStorageName, state.forceOverwrite)
                : Suite.open(state.suiteStorageName);
            midlet = suite.findMIDlet(state.midletNumber, state.midletName);
        } catch (IOException e) {
            state.runExceptionMessage = e.getMessage();
            // A suite that installed but has no matching MIDlet is removed under -runOnce; a
            // failed install leaves suite null, and nothing is removed.
            if (suite != null && state.runOnce) {
                suite.remove();
            }
            return false;
        }
        // Record stores are dropped before the MIDlet starts, so it sees none.
        if (state.removeRMS) {
            suite.removeRecordStores();
        }
        ClassLoader loader = suite.getClassLoader();
        // The MIDlet's icon (second field of MIDlet-n) and the suite's MIDlet-Icon are both read
        // from the JAR; missing ones are passed as null.
        show(midlet[0], icon(loader, midlet[1]), icon(loader, suite.getAttribute("MIDlet-Icon")));
        // rms.root is a process-wide property, set before scheduling so record stores opened
        // during this run live in this suite's folder.
        System.setProperty("rms.root", suite.getRecordStoreFolder().getPath());
        state.midletClassName = midlet[2];
        // The suite's loader is the context loader only while schedule runs. The previous loader
        // is restored, and a -runOnce suite removed, even when schedule throws.
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return Scheduler.getScheduler().schedule(new MIDletSuite(), midlet[2]);
        } finally {
            thread.setContextClassLoader(before);
            if (state.runOnce) {
                suite.remove();
            }
        }
    }

    /** Gives the status zone the MIDlet's name and icons. */
    private static void show(String name, GDIImage midletIcon, GDIImage suiteIcon) {
        TextBank.storeText(name, TextBank.MIDLET_NAME);
        ImageBank.storeImage(midletIcon, ImageBank.MIDLET_ICON);
        ImageBank.storeImage(suiteIcon, ImageBank.SUITE_ICON);
        StatusZone.updateMIDletIcon();
    }

    /**
     * @return the image of the JAR entry, or null if there is none or it is no image
     */
    private static GDIImage icon(ClassLoader loader, String path) {
        // An empty icon field, as "Game,,Main" gives, means no icon.
        if (path == null || path.length() == 0) {
            return null;
        }
        // Resource names carry no leading slash, so "/icons/a.png" is looked up as "icons/a.png".
        InputStream in = loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        if (in == null) {
            System.err.println("MIDPMain: no icon " + path + " in the JAR");
            return null;
        }
        try {
            // A failure to decode or close is printed, and the MIDlet runs without that icon.
            try {
                return new GDIImage(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.err.println("MIDPMain: icon " + path + ": " + e);
            return null;
        }
    }

    /**
     * @return the URL the application manager was started with, or null
     */
    public static String getSuiteURL() {
        // current is set when run starts, so these accessors serve code running inside a run.
        return current.suiteURL;
    }

    /**
     * @return true if the application manager is to install and run without asking the user
     */
    public static boolean isAutotest() {
        return current.autotest;
    }

    /**
     * Installs a suite for the application manager, under the storage name of the arguments
     * (or its own) and replacing an installed one if the arguments say so.
     */
    public static Suite install(String jadURL, String jarURL) throws IOException {
        // Passing current's values makes -storage and -force apply to the manager's install too.
        return Suite.install(jadURL, jarURL, current.suiteStorageName, current.forceOverwrite);
    }

    /**
     * Runs a MIDlet of an installed suite once the application manager has ended.
     *
     * @param midletNumber the MIDlet-n to run, or null for the MIDlet the arguments chose
     * @param runOnce whether the suite is removed after it ran
     */
    public static void runNext(Suite suite, String midletNumber, boolean runOnce) {
        // The storage name is what the next RUN_INSTALLED pass opens. A given number clears any
        // -midlet name, since findMIDlet prefers a name.
        current.suiteStorageName = suite.getStorageName();
        if (midletNumber != null) {
            current.midletNumber = midletNumber;
            current.midletName = null;
        }
        // The OR keeps -runOnce from the arguments: a caller's false never undoes it.
        current.runOnce |= runOnce;
        // Clears a failure recorded by an earlier attempt, which would otherwise stop the loop
        // before the next command.
        current.runExceptionMessage = null;
        current.nextCommand = RUN_INSTALLED;
    }

    /**
     * Records why the application manager could not install, or null once it could; the run
     * fails with it if the application manager ends on it.
     */
    public static void reportFailure(String message) {
        current.runExceptionMessage = message;
    }
}
