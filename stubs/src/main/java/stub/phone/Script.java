/*
 * STAND-IN for the phone host, which can't be had here. It is not part of the runtime.
 *
 * The user at the stand-in phone: input lines from a script file or standard input, one step a line
 * ('#' starts a comment):
 *   key K | press K | release K | repeat K   K: one character ('5', '*', '#'), a name (UP DOWN LEFT
 *                                            RIGHT SELECT FIRE SOFT1 SOFT2 CLEAR SEND END POWER) or a code
 *   type C | text STRING                     a typed character / input-method text
 *   pointer press|drag|release X Y
 *   command LABEL                            the command with that (soft-key, menu or long) label
 *   menu                                     open the options menu
 *   pause | resume | suspend | previous      system events to the runtime (suspend: the current MIDlet
 *   | kill | shutdown                        only; previous: resume it)
 *   save NAME                                save the screen now as NAME.png
 *   sleep MS                                 wait MS milliseconds
 *   idle [MS]                                wait until the runtime waits for input and no request came for MS (300)
 *   wait NAME [N]                            wait until requests ending in NAME came N times in all (1)
 *   set KEY=VALUE                            change a phone setting (as --set), e.g. networkRestriction=
 */
package stub.phone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class Script implements Runnable {
    private static final int KEY = 1, POINTER = 2, COMMAND = 3, SYSTEM = 4;
    /** The system event steps; each one's code is its place in the list, from 1. */
    private static final List<String> SYSTEM_EVENTS =
        Arrays.asList("pause", "resume", "shutdown", "suspend", "previous", "kill");
    private final Phone phone;
    private final BufferedReader in;
    private final long timeout;

    Script(Phone phone, BufferedReader in) {
        this.phone = phone;
        this.in = in;
        this.timeout = Long.parseLong(phone.config.getProperty("wait.timeout", "10000"));
    }

    public void run() {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                try {
                    step(line);
                } catch (RuntimeException e) {
                    complain(line + ": " + e);
                }
            }
        } catch (IOException e) {
            complain("input: " + e);
        }
    }

    private void step(String line) throws IOException {
        String[] w = line.split("\\s+");
        String arg = line.substring(w[0].length()).trim();
        String c = w[0];
        if (c.equals("key")) {
            key(1, Keys.parse(w[1]));
            key(2, Keys.parse(w[1]));
        } else if (c.equals("press") || c.equals("release") || c.equals("repeat")) {
            key(c.equals("press") ? 1 : c.equals("release") ? 2 : 3, Keys.parse(w[1]));
        } else if (c.equals("type")) {
            key(4, arg.charAt(0));
        } else if (c.equals("text")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(Phone.event(Phone.SLOT_CORE, KEY, 5));
            out.writeUTF(arg);
            phone.post(bytes.toByteArray());
        } else if (c.equals("pointer")) {
            int type = w[1].equals("press") ? 1 : w[1].equals("release") ? 2 : w[1].equals("drag") ? 3 : 0;
            if (type == 0) {
                throw new IllegalArgumentException("pointer press|drag|release X Y");
            }
            phone.post(Phone.event(Phone.SLOT_CORE, POINTER, type, Integer.parseInt(w[2]), Integer.parseInt(w[3])));
        } else if (c.equals("command")) {
            Integer code = phone.screen.commandCode(arg);
            if (code == null) {
                complain("no command " + Request.quote(arg) + " (commands: " + phone.screen.describeCommands() + ")");
            } else {
                command(code);
            }
        } else if (c.equals("menu")) {
            command(-1);
        } else if (SYSTEM_EVENTS.contains(c)) {
            phone.post(Phone.event(Phone.SLOT_CORE, SYSTEM, SYSTEM_EVENTS.indexOf(c) + 1));
        } else if (c.equals("save")) {
            phone.screen.save(arg);
            phone.log("save " + arg);
        } else if (c.equals("set") && arg.indexOf('=') > 0) {
            phone.config.setProperty(arg.substring(0, arg.indexOf('=')).trim(), arg.substring(arg.indexOf('=') + 1));
            phone.log("set " + arg);
        } else if (c.equals("sleep")) {
            Phone.sleep(Long.parseLong(arg));
        } else if (c.equals("idle")) {
            long quiet = w.length > 1 ? Long.parseLong(w[1]) : 300;
            long end = System.currentTimeMillis() + timeout;
            while (!phone.idle(quiet)) {
                if (System.currentTimeMillis() > end) {
                    complain(line + ": timed out");
                    break;
                }
                Phone.sleep(20);
            }
        } else if (c.equals("wait")) {
            int n = w.length > 2 ? Integer.parseInt(w[2]) : 1;
            long end = System.currentTimeMillis() + timeout;
            while (phone.count(w[1]) < n) {
                if (System.currentTimeMillis() > end) {
                    complain(line + ": timed out");
                    break;
                }
                Phone.sleep(20);
            }
        } else {
            throw new IllegalArgumentException("unknown step");
        }
    }

    private void key(int type, int code) {
        phone.post(Phone.event(Phone.SLOT_CORE, KEY, type, code));
    }

    private void command(int code) {
        phone.screen.commandChosen(code);
        phone.post(Phone.event(Phone.SLOT_CORE, COMMAND, code));
    }

    private void complain(String msg) {
        phone.log("script: " + msg);
        System.err.println("stand-in phone: script: " + msg);
    }
}
