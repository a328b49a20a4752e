/*
 * Gives the running suite a SecurityToken whose level depends on the domain, and caches the user's
 * answers for permissions that need asking. checkIfPermissionAllowed only asks the token and never
 * the user. checkForPermission may show a blocking confirmation, and it must not run on a thread
 * that has to stay responsive.
 */
package com.nokia.phone.sdk.concept.midlet;

import com.nokia.phone.sdk.concept.MIDPDomainInfo;
import com.nokia.phone.sdk.concept.ui.widgets.ModalAlert;
import com.sun.midp.security.SecurityToken;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The running suite and its permissions, which come from the security domain in MIDPDomainInfo:
 * the manufacturer and trusted domains are given every API permission, others must ask the user
 * once per run. No suite has the runtime-internal permission 0.
 */
public class MIDletSuite {

    private final SecurityToken token;

    /** The user's answers for this run: Integer permission to Boolean. */
    private final Hashtable answers = new Hashtable();

    public MIDletSuite() {
        MIDPDomainInfo domain = MIDPDomainInfo.getInstance();
        // Manufacturer or trusted domains get ALLOWED; every other domain gets USER, which means
        // the user is asked.
        int level = (domain.isManufacturer() || domain.isTrusted())
            ? SecurityToken.ALLOWED : SecurityToken.USER;
        token = new SecurityToken(SecurityToken.NEVER, level);
    }

    /**
     * @exception SecurityException unless the suite has the permission without asking
     */
    public void checkIfPermissionAllowed(int permission) {
        token.checkIfPermissionAllowed(permission);
    }

    /**
     * Returns if the suite has the permission, asking the user (blocking) when the domain says
     * so; the answer holds for the rest of the run.
     *
     * @param name what the permission is for, shown to the user
     * @exception SecurityException if the permission is refused
     */
    public void checkForPermission(int permission, String name) throws InterruptedException {
        int level = token.getPermissionLevel(permission);
        // USER permissions are settled by the cached or new answer, ALLOWED ones return at once,
        // and any other level falls through to the exception.
        if (level == SecurityToken.USER) {
            Integer key = new Integer(permission);
            Boolean answer;
            // The lock is held for the whole question, so a second thread asking for the same
            // permission waits and then reuses the answer instead of opening a second dialog.
            synchronized (answers) {
                answer = (Boolean) answers.get(key);
                if (answer == null) {
                    // A refusal is cached as well, so a denied permission throws for the rest of
                    // the run without asking again.
                    answer = askUser(name) ? Boolean.TRUE : Boolean.FALSE;
                    answers.put(key, answer);
                }
            }
            if (answer.booleanValue()) {
                return;
            }
        } else if (level == SecurityToken.ALLOWED) {
            return;
        }
        throw new SecurityException("Permission denied: " + name);
    }

    private static boolean askUser(String name) throws InterruptedException {
        final Command yes = new Command("Yes", Command.OK, 1);
        final Command no = new Command("No", Command.CANCEL, 1);
        // A one-element array so the anonymous listener can hand back the choice; it stays false
        // unless Yes was chosen.
        final boolean[] allowed = new boolean[1];
        final ModalAlert alert = new ModalAlert("Security",
            "Allow the application to use " + name + "?", null, AlertType.CONFIRMATION);
        alert.addCommand(yes);
        alert.addCommand(no);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                allowed[0] = (c == yes);
                alert.dispose();
            }
        });
        alert.show();
        // Thread.interrupted both tests and clears the flag, so an interrupt during the wait
        // becomes an InterruptedException and no answer is stored.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return allowed[0];
    }
}
