/*
 * Turns command-line arguments into a CommandState, then brings up the runtime in a fixed order
 * and hands the state to SuiteCommands.run, which runs one MIDlet or a chain of them.
 * readArguments accepts either a MIDlet class or a suite command. run checks the bridge handles,
 * registers connections and makes the event dispatcher before lcdui loads. It then sets the
 * security domain, gives one internal SecurityToken to the display, alert, port and scheduler
 * parts, applies connection and memory restrictions, and finally ends the dispatcher. The static
 * eventDispatcher is the shared handle other parts reach through getEventDispatcher.
 */
package com.nokia.phone.sdk.concept.main;

import com.nokia.phone.sdk.concept.MIDPDomainInfo;
import com.nokia.phone.sdk.concept.certification.CertificationFactory;
import com.nokia.phone.sdk.concept.event.EventDispatcher;
import com.nokia.phone.sdk.concept.io.ConnectionFactory;
import com.nokia.phone.sdk.concept.io.RestrictFactory;
import com.nokia.phone.sdk.concept.io.VirtualPortFactory;
import com.nokia.phone.sdk.concept.memory.MemoryRestrict;
import com.nokia.phone.sdk.concept.midlet.Scheduler;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.nokia.phone.sdk.concept.ui.TextBank;
import com.nokia.phone.sdk.concept.ui.widgets.ModalAlert;
import com.nokia.phone.sdk.concept.ui.widgets.StatusZone;
import com.sun.midp.security.SecurityToken;

/**
 * The start class. The phone's launcher gives the VM the bridge natives, sets the system
 * properties <code>system.bridge.event</code> and <code>system.bridge.ui</code> to the two bridge
 * handles, and calls
 *
 * <pre>
 *   MIDPMain [-domain &lt;security domain&gt;] &lt;MIDlet class&gt;
 *   MIDPMain [-domain &lt;security domain&gt;] &lt;suite options&gt;
 * </pre>
 *
 * The suite options (a JAD to run, the application manager, an installed suite) are those of
 * SuiteCommands.
 *
 * The domain (untrusted, trusted, trusted_3rd_party, manufacturer) is the phone's unless given.
 * <code>microedition.locale</code> is set to en-US unless the property is given. The program
 * ends when its MIDlet is destroyed or the phone shuts it down: status 0, or 1 when the MIDlet
 * could not be run, 2 for wrong arguments.
 */
public class MIDPMain {

    private static EventDispatcher eventDispatcher;

    /**
     * @return the one event dispatcher, or null while it is being made
     */
    public static EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public static void main(String[] args) {
        // A null state means wrong arguments: status 2 before anything starts. System.exit does
        // not return, so run never sees a null state.
        CommandState state = readArguments(args);
        if (state == null) {
            System.err.println("usage: MIDPMain [-domain <security domain>] <MIDlet class>|<suite options>");
            System.exit(2);
        }
        System.exit(run(state));
    }

    /**
     * @return the arguments as a CommandState, or null if they are wrong
     */
    static CommandState readArguments(String[] args) {
        CommandState state = new CommandState();
        for (int i = 0; i < args.length; i++) {
            // Suite options are tried first. i is set one short of readOption's result because the
            // loop adds one: for "-storage game -midlet 2", readOption returns 2 at i=0, i becomes
            // 1 and the loop moves on to 2.
            int next = SuiteCommands.readOption(args, i, state);
            if (next > i) {
                i = next - 1;
            } else if (args[i].equals("-domain") && i + 1 < args.length) {
                state.securityDomain = args[++i];
            } else if (args[i].startsWith("-") || state.midletClassName != null) {
                return null;
            } else {
                state.midletClassName = args[i];
            }
        }
        // a MIDlet class or a suite command, not both
        boolean suite = state.initialCommand != SuiteCommands.NONE;
        // Valid only with exactly one of the two: a class and no command, or a command and no
        // class. "-force" alone gives neither and is rejected.
        return (state.midletClassName == null) != suite ? null : state;
    }

    /**
     * Starts the runtime, runs the MIDlet until it ends and tells the phone so.
     *
     * @return the exit status
     */
    static int run(CommandState state) {
        if (System.getProperty("microedition.locale") == null) {
            System.setProperty("microedition.locale", "en-US");
        }
        try {
            // The handles are only checked to be integers. A missing property fails too, since
            // parseInt rejects null, and the run ends with status 1 before anything starts.
            Integer.parseInt(System.getProperty("system.bridge.event"));
            Integer.parseInt(System.getProperty("system.bridge.ui"));
        } catch (NumberFormatException e) {
            System.err.println("MIDPMain: system.bridge.event and system.bridge.ui must hold the bridge handles");
            return 1;
        }

        ConnectionFactory.register();
        // Made before lcdui.Display loads: its static initialiser starts the core event handler.
        eventDispatcher = new EventDispatcher();

        CertificationFactory certification = CertificationFactory.getInstance();
        certification.loadCertification();
        // The chosen domain goes to MIDPDomainInfo and the status zone before any MIDlet runs.
        String domain = (state.securityDomain != null)
            ? state.securityDomain : certification.getSecurityDomain();
        MIDPDomainInfo.getInstance().setSecurityDomain(domain);
        StatusZone.setSecurityDomain(domain);
        StatusZone.updateSecurityDomainIcon();

        // Class.forName forces Display's static initialiser to run now, after the event dispatcher
        // exists; the shared token is handed out only afterwards.
        SecurityToken internal = new SecurityToken(SecurityToken.ALLOWED, SecurityToken.ALLOWED);
        try {
            Class.forName("javax.microedition.lcdui.Display");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        DisplayManagerBin.getDisplayManager().initSecurityToken(internal);
        ModalAlert.initSecurityToken(internal);
        VirtualPortFactory.initSecurityToken(internal);
        Scheduler.getScheduler().initSecurityToken(internal);

        RestrictFactory restrictions = RestrictFactory.getInstance();
        restrictions.loadRestrictions();
        ConnectionFactory.restrictBy(restrictions);
        MemoryRestrict memory = MemoryRestrict.getInstance();
        memory.start();
        memory.checkInitialMemoryUsage();

        // For a plain MIDlet class the status zone shows the class name as the MIDlet name.
        if (state.initialCommand == SuiteCommands.NONE) {
            // a suite's name and icons come from SuiteCommands once the suite is open
            TextBank.storeText(state.midletClassName, TextBank.MIDLET_NAME);
            StatusZone.updateMIDletIcon();
        }

        int status = 0;
        boolean shutdown = false;
        try {
            // A class that cannot be loaded and any other throwable each leave a message, as do
            // failures SuiteCommands records itself. Any message gives status 1.
            shutdown = SuiteCommands.run(state);
        } catch (ClassNotFoundException e) {
            state.runExceptionMessage = "MIDlet class not found: " + state.midletClassName;
        } catch (Throwable t) {
            state.runExceptionMessage = "cannot run " + state.midletClassName + ": " + t;
        }
        if (state.runExceptionMessage != null) {
            System.err.println("MIDPMain: " + state.runExceptionMessage);
            status = 1;
        }

        // The dispatcher's ending follows SuiteCommands.run: shutdown when the phone asked for it,
        // exitInternal otherwise, including after a failure.
        if (shutdown) {
            eventDispatcher.shutdown();
        } else {
            eventDispatcher.exitInternal();
        }
        return status;
    }
}
