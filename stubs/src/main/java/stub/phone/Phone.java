/*
 * STAND-IN for the phone host (screen, keypad, fonts, image store, media engine), which can't be had
 * here. It is not part of the runtime.
 *
 * Listens on two TCP ports of 127.0.0.1, the event channel and the UI channel that the bridge
 * natives (stubs/src/main/c/stubphone.c) connect to, and answers every request of the runtime as
 * shared/notes/host-protocol.md describes it. Requests are logged one per line; an unknown request
 * stops the program with its name, since the protocol has no framing to skip it.
 *
 * A third port answers the socket variant of the gateway (MirrorSocketClient over
 * mirror://localhost:<mirrorPort>, host-protocol.md 2.8) with the same requests: i32 len, utf
 * class, utf method, the arguments; the reply is i32 size and the payload of the bridge's reply
 * (nothing for an error or an unknown request). Its log lines start with "socket ".
 */
package stub.phone;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

public final class Phone {
    /** Event slots of the runtime's dispatcher: the core handler, the window manager, and "stop". */
    static final int SLOT_CORE = 0, SLOT_STOP = -1;
    /** Extension handlers the phone names in getAllExtensionProperties when the build has them. */
    private static final String[][] EXTENSIONS = {
        {"extra_api1", "com.nokia.phone.sdk.concept.event.MMAEventHandler"},
    };

    final Properties config;
    final Screen screen;
    final MediaEngine media;
    private final PrintStream log;
    private final ServerSocket eventServer, uiServer, mirrorServer;
    private final LinkedBlockingQueue<byte[]> events = new LinkedBlockingQueue<byte[]>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private long lastRequest = System.currentTimeMillis();
    private boolean waitingForEvent;

    /**
     * @param config the phone's settings (see README: screens, certification, securityDomain,
     *               networkRestriction, memoryLimit, phonebook.N, extensions)
     * @param screens folder for the saved screens, or null
     * @param log     where the request log goes, or null
     */
    public Phone(Properties config, File screens, PrintStream log) throws IOException {
        this.config = config;
        this.log = log;
        this.screen = new Screen(128, 128, screens);
        this.media = new MediaEngine(this);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        eventServer = new ServerSocket(0, 4, loopback);
        uiServer = new ServerSocket(0, 4, loopback);
        mirrorServer = new ServerSocket(0, 4, loopback);
    }

    public int eventPort() {
        return eventServer.getLocalPort();
    }

    public int uiPort() {
        return uiServer.getLocalPort();
    }

    public int mirrorPort() {
        return mirrorServer.getLocalPort();
    }

    public void start() {
        // When the program exits, the requests it sent last are still read and logged.
        Runtime.getRuntime().addShutdownHook(new Thread("phone-exit") {
            public void run() {
                long end = System.currentTimeMillis() + 500;
                while (quietFor() < 100 && System.currentTimeMillis() < end) {
                    Phone.sleep(10);
                }
            }
        });
        daemon("phone-event-channel", new Runnable() {
            public void run() {
                serve(eventServer);
            }
        });
        daemon("phone-ui-channel", new Runnable() {
            public void run() {
                serve(uiServer);
            }
        });
        daemon("phone-mirror-socket", new Runnable() {
            public void run() {
                serveSocket();
            }
        });
        // The phone redraws its own chrome (menu, soft keys, title) when the UI channel has gone
        // quiet after a change that came without a refresh.
        daemon("phone-chrome", new Runnable() {
            public void run() {
                for (;;) {
                    sleep(50);
                    try {
                        if (screen.chromeDirty() && quietFor() >= 250) {
                            String file = screen.saveIfChanged();
                            if (file != null) {
                                log("chrome -> " + file);
                            }
                        }
                    } catch (IOException e) {
                        log("chrome: " + e);
                    }
                }
            }
        });
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(ServerSocket server) {
        try {
            for (;;) {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                try {
                    for (;;) {
                        Request r = read(in, out);
                        if (r == null) {
                            break;
                        }
                        handle(r);
                        out.flush();
                    }
                } catch (EOFException e) {
                    // the runtime closed the channel
                } catch (IOException e) {
                    stop("channel " + server.getLocalPort() + ": " + e);
                } catch (RuntimeException e) {
                    stop("channel " + server.getLocalPort() + ": " + e);
                }
                s.close();
            }
        } catch (IOException e) {
            log("server " + server.getLocalPort() + ": " + e);
        }
    }

    /** The socket variant: framed requests, each answered by the handlers of the bridge's requests. */
    private void serveSocket() {
        try {
            for (;;) {
                Socket s = mirrorServer.accept();
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                try {
                    for (;;) {
                        byte[] packet = new byte[in.readInt()];
                        in.readFully(packet);
                        DataInputStream args = new DataInputStream(new java.io.ByteArrayInputStream(packet));
                        String cls = args.readUTF();
                        if (cls.startsWith("com.nokia.phone.sdk.concept.mirrors")) {
                            cls = cls.substring("com.nokia.phone.sdk.concept.mirrors".length());
                        }
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        Request r = new Request(cls + "." + args.readUTF(), false, args, new DataOutputStream(reply));
                        synchronized (this) {
                            lastRequest = System.currentTimeMillis();
                        }
                        boolean known = !r.name.equals(".lcdui.EventQueue.getEvent")
                            && (device(r) || screen.handle(r) || media.handle(r) || configuration(r));
                        byte[] b = reply.toByteArray();
                        int size = (known && b.length > 0 && b[0] == 0) ? b.length - 1 : 0;
                        out.writeInt(size);
                        out.write(b, b.length - size, size);
                        out.flush();
                        log("socket " + r.logLine() + (known ? "" : " (unknown)"));
                    }
                } catch (EOFException e) {
                    // the runtime closed the connection
                } catch (IOException e) {
                    log("mirror socket: " + e);
                }
                s.close();
            }
        } catch (IOException e) {
            log("mirror socket server: " + e);
        }
    }

    /** Reads a request header: a named one (0, async, class, method) or a compact one (class id, method id, async). */
    private Request read(DataInputStream in, DataOutputStream out) throws IOException {
        int b = in.read();
        if (b < 0) {
            return null;
        }
        String name;
        boolean async;
        if (b == 0) {
            async = in.readBoolean();
            String cls = in.readUTF();
            name = cls + "." + in.readUTF();
        } else {
            int method = in.readUnsignedByte();
            async = in.readBoolean();
            name = b == 1 && method < Screen.OPS.length ? Screen.GRAPHICS + Screen.OPS[method] : "#" + b + "." + method;
        }
        return new Request(name, async, in, out);
    }

    private void handle(Request r) throws IOException {
        boolean known;
        synchronized (this) {
            lastRequest = System.currentTimeMillis();
        }
        if (r.name.equals(".lcdui.EventQueue.getEvent")) {
            byte[] e = nextEvent();
            r.note("-> " + describeEvent(e));
            r.ok().write(writeBytes(e));
            known = true;
        } else {
            known = device(r) || screen.handle(r) || media.handle(r) || configuration(r);
        }
        if (!known) {
            stop("unknown request " + r.name + " (the protocol has no framing to skip it)");
        }
        if (!r.async && !r.replied()) {
            stop(r.name + " got no reply");
        }
        counted(r.name);
        log(r.logLine());
    }

    /** The runtime and the phone are out of step on a channel: the program stops, status 3. */
    private void stop(String why) {
        String msg = "stand-in phone: " + why;
        log(msg);
        System.err.println(msg);
        System.exit(3);
    }

    // ---------------------------------------------------------------------------------- device

    private boolean device(Request r) throws IOException {
        String n = r.name;
        if (!n.startsWith(".lcdui.Device.")) {
            return false;
        }
        n = n.substring(14);
        if (n.equals("getDeviceInfo")) {
            boolean pointer = !"false".equals(config.getProperty("pointer"));
            Screen.writeInts(r.ok(), new int[] {screen.width, screen.height, 0xFFFFFF, 16, 1, pointer ? 1 : 0,
                pointer ? 1 : 0, 1, 1, 0x000000, 0x0000FF, 0xFFFFFF, 0, 0, 256});
        } else if (n.equals("getSystemKey")) {
            int code = r.i();
            r.ok().writeInt(code == -12 ? 1 : code == -10 ? 2 : code == -11 ? 3 : code == -8 ? 4 : 0);
        } else if (n.equals("getGameAction")) {
            int code = r.i();
            int action = Keys.gameAction(code);
            if (code == 0) {
                r.failArgument("invalid key code 0");
            } else {
                r.ok().writeInt(action);
            }
        } else if (n.equals("getKeyCode")) {
            int action = r.i();
            int code = Keys.keyCode(action);
            if (code == 0) {
                r.failArgument("invalid game action " + action);
            } else {
                r.ok().writeInt(code);
            }
        } else if (n.equals("getKeyName")) {
            String name = Keys.name(r.i());
            if (name == null) {
                r.failArgument("invalid key code");
            } else {
                r.ok().writeUTF(name);
            }
        } else if (n.equals("flashBacklight")) {
            r.i();
        } else if (n.equals("doVibrate")) {
            r.i();
            r.ok().writeBoolean(true);
        } else if (n.equals("exitInternal") || n.equals("signalReadyToShutdown")) {
            // the runtime is done: the next getEvent ends its dispatcher
            if (screen.chromeDirty()) {
                r.note("-> " + screen.saveIfChanged());
            }
            events.clear();
            events.add(event(SLOT_STOP, 0));
        } else {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------- configuration

    private boolean configuration(Request r) throws IOException {
        String n = r.name;
        if (n.equals(".ConfigurationMirror.getAllExtensionProperties")) {
            List<String> pairs = new ArrayList<String>();
            for (String[] e : EXTENSIONS) {
                if (config.getProperty("extensions", "on").equals("on") && inBuild(e[1])) {
                    pairs.add(e[0]);
                    pairs.add(e[1]);
                }
            }
            r.note("-> " + pairs);
            DataOutputStream out = r.ok();
            out.writeInt(pairs.size());
            for (String s : pairs) {
                out.writeUTF(s);
            }
        } else if (n.equals(".ConfigurationMirror.isCertificationEnabled")) {
            r.ok().writeBoolean(Boolean.parseBoolean(config.getProperty("certification", "false")));
        } else if (n.equals(".ConfigurationMirror.getSecurityDomain")) {
            r.ok().writeUTF(config.getProperty("securityDomain", "untrusted"));
        } else if (n.equals(".ConfigurationMirror.getNetworkRestriction")) {
            String v = config.getProperty("networkRestriction", "").trim();
            String[] parts = v.length() == 0 ? new String[0] : v.split("\\s*,\\s*");
            int[] ints = new int[parts.length];
            for (int k = 0; k < ints.length; k++) {
                ints[k] = Integer.parseInt(parts[k]);
            }
            Screen.writeInts(r.ok(), ints);
        } else if (n.equals(".ConfigurationMirror.getMemoryLimit")) {
            r.ok().writeInt(Integer.parseInt(config.getProperty("memoryLimit", "0").trim()));
        } else if (n.equals(".phonebook.PhonebookMirror.getPhonebookEntries")) {
            r.ok().write(writeBytes(phonebook()));
        } else if (n.equals(".lcdui.AlertMirror.playAlertSound")) {
            r.i();
        } else if (n.equals(".lcdui.Display.showTextBox")) {
            r.z();
        } else {
            return false;
        }
        return true;
    }

    private static boolean inBuild(String className) {
        try {
            Class.forName(className, false, Phone.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    /** Entries phonebook.1, phonebook.2, ... as "name|number|key=value|...". */
    private byte[] phonebook() throws IOException {
        List<String[]> entries = new ArrayList<String[]>();
        for (int k = 1; config.getProperty("phonebook." + k) != null; k++) {
            entries.add(config.getProperty("phonebook." + k).split("\\|", -1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (String[] e : entries) {
            out.writeUTF(e[0]);
            out.writeUTF(e.length > 1 ? e[1] : "");
            out.writeInt(Math.max(0, e.length - 2));
            for (int k = 2; k < e.length; k++) {
                int eq = e[k].indexOf('=');
                out.writeUTF(eq < 0 ? e[k] : e[k].substring(0, eq));
                out.writeUTF(eq < 0 ? "" : e[k].substring(eq + 1));
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------- events

    /** An event record: handler slot, event id, then the payload ints. */
    static byte[] event(int slot, int id, int... payload) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(slot);
            out.writeInt(id);
            for (int p : payload) {
                out.writeInt(p);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    void post(byte[] event) {
        synchronized (this) {
            lastRequest = System.currentTimeMillis();
        }
        log("input " + describeEvent(event));
        events.add(event);
    }

    private byte[] nextEvent() {
        synchronized (this) {
            waitingForEvent = true;
        }
        try {
            return events.take();
        } catch (InterruptedException e) {
            return event(SLOT_STOP, 0);
        } finally {
            synchronized (this) {
                waitingForEvent = false;
                lastRequest = System.currentTimeMillis();
            }
        }
    }

    private static String describeEvent(byte[] e) {
        StringBuilder b = new StringBuilder("event");
        for (int k = 0; k + 4 <= e.length && k < 20; k += 4) {
            b.append(' ').append((e[k] << 24) | ((e[k + 1] & 255) << 16) | ((e[k + 2] & 255) << 8) | (e[k + 3] & 255));
        }
        return e.length > 20 ? b.append(" ...").toString() : b.toString();
    }

    private static byte[] writeBytes(byte[] b) {
        byte[] out = new byte[b.length + 4];
        out[0] = (byte) (b.length >>> 24);
        out[1] = (byte) (b.length >>> 16);
        out[2] = (byte) (b.length >>> 8);
        out[3] = (byte) b.length;
        System.arraycopy(b, 0, out, 4, b.length);
        return out;
    }

    // ---------------------------------------------------------------------------------- state for scripts

    synchronized long quietFor() {
        return System.currentTimeMillis() - lastRequest;
    }

    /** Idle: no event waiting, the dispatcher asking for the next one, and no request for quietMs. */
    synchronized boolean idle(long quietMs) {
        return events.isEmpty() && waitingForEvent && quietFor() >= quietMs;
    }

    synchronized int count(String suffix) {
        int n = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getKey().endsWith(suffix)) {
                n += e.getValue();
            }
        }
        return n;
    }

    private synchronized void counted(String name) {
        Integer n = counts.get(name);
        counts.put(name, n == null ? 1 : n + 1);
    }

    void log(String line) {
        if (log != null) {
            synchronized (log) {
                log.println(line);
                log.flush();
            }
        }
    }

    static PrintStream openLog(File file) throws IOException {
        return new PrintStream(new FileOutputStream(file), true, "UTF-8");
    }
}
