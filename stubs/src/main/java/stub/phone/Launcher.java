/*
 * STAND-IN for the phone's launcher, which can't be had here. It is not part of the runtime.
 *
 * Does what the phone's launcher does for the runtime, with the stand-in phone in its place: starts
 * the phone (stub.phone.Phone) on two free ports of 127.0.0.1, sets system.bridge.event and
 * system.bridge.ui to them, loads the bridge natives (libstubphone.so, built by pom.xml from
 * stubs/src/main/c) and calls com.nokia.phone.sdk.concept.main.MIDPMain.main with the remaining
 * arguments. mirrorPort is set to the phone's third port, which answers MirrorSocketClient.
 *
 *   java -cp CLASSPATH stub.phone.Launcher [phone options] [--] MIDPMain arguments...
 *
 * Phone options:
 *   --screens DIR    where screen-NNN.png (one per changed screen) go; default target/screens
 *   --script FILE    input lines (see Script); default: standard input
 *   --log FILE       the log of requests the phone received; default DIR/requests.log
 *   --config FILE    phone settings (a properties file), --set KEY=VALUE sets one
 *   --lib FILE       the bridge natives; default native/libstubphone.so beside the classes folder
 */
package stub.phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Properties;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Properties config = new Properties();
        File screens = new File("target/screens");
        File log = null;
        String script = null;
        String lib = System.getProperty("stubphone.lib");
        int k = 0;
        for (; k < args.length && args[k].startsWith("--"); k += 2) {
            String opt = args[k];
            if (opt.equals("--")) {
                k++;
                break;
            }
            if (k + 1 >= args.length) {
                usage(opt + " needs a value");
            }
            String v = args[k + 1];
            if (opt.equals("--screens")) {
                screens = new File(v);
            } else if (opt.equals("--script")) {
                script = v;
            } else if (opt.equals("--log")) {
                log = new File(v);
            } else if (opt.equals("--config")) {
                FileInputStream in = new FileInputStream(v);
                try {
                    config.load(in);
                } finally {
                    in.close();
                }
            } else if (opt.equals("--set") && v.indexOf('=') > 0) {
                config.setProperty(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
            } else if (opt.equals("--lib")) {
                lib = v;
            } else {
                usage("unknown option " + opt);
            }
        }
        String[] rest = Arrays.copyOfRange(args, Math.min(k, args.length), args.length);
        screens.mkdirs();

        Phone phone = new Phone(config, screens, Phone.openLog(log != null ? log : new File(screens, "requests.log")));
        phone.start();
        System.setProperty("system.bridge.event", Integer.toString(phone.eventPort()));
        System.setProperty("system.bridge.ui", Integer.toString(phone.uiPort()));
        System.setProperty("mirrorPort", Integer.toString(phone.mirrorPort()));
        System.load(new File(lib != null ? lib : defaultLib()).getAbsolutePath());

        BufferedReader input = new BufferedReader(new InputStreamReader(
            script == null || script.equals("-") ? System.in : new FileInputStream(script), "UTF-8"));
        Phone.daemon("phone-script", new Script(phone, input));

        try {
            Class.forName("com.nokia.phone.sdk.concept.main.MIDPMain")
                .getMethod("main", String[].class).invoke(null, (Object) rest);
        } catch (InvocationTargetException e) {
            fail(e.getCause());
        } catch (ReflectiveOperationException e) {
            fail(e);
        }
    }

    /** The build puts the library in native/ beside the classes folder (${build.dir}). */
    private static String defaultLib() throws Exception {
        File classes = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new File(classes.getParentFile(), "native/libstubphone.so").getPath();
    }

    /** A start that fails ends the program: the runtime's threads would otherwise keep it alive. */
    private static void fail(Throwable t) {
        System.err.println("stand-in phone: MIDPMain failed: " + t);
        t.printStackTrace();
        System.exit(1);
    }

    private static void usage(String msg) {
        System.err.println("stand-in phone: " + msg);
        System.err.println("usage: stub.phone.Launcher [--screens DIR] [--script FILE] [--log FILE]"
            + " [--config FILE] [--set KEY=VALUE] [--lib FILE] [--] MIDPMain arguments...");
        System.exit(2);
    }
}
