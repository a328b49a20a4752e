/*
 * STAND-IN for the phone host's media engine, which can't be had here. It is not part of the runtime.
 *
 * Answers the media requests (.mma.media.MMAConfigMirror, .mma.media.MMAManager): a config of
 * content types, protocols, players, device locators, system properties and controls; and players
 * that keep their state here and play silently: start sends "started", and after media.duration ms
 * (200) "endOfMedia"; stop, close and recording send their events. Events go to the slot in which
 * the phone named the runtime's media event handler.
 */
package stub.phone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import javax.imageio.ImageIO;

final class Media {
    private static final String MANAGER = ".mma.media.MMAManager.";
    private static final int MEDIA_SLOT = 1;
    private static final String DS = "com.nokia.mmedia.protocol.CommonDataSource";
    private static final String ALL = "wav,midi,tone,amr,mp3,video";
    /** name|type|mimes|extensions */
    private static final String[] CONTENT = {
        "wav|AUDIO|audio/x-wav,audio/wav|wav", "midi|AUDIO|audio/midi,audio/mid|mid,midi",
        "tone|AUDIO|audio/x-tone-seq|jts", "amr|AUDIO|audio/amr|amr", "mp3|AUDIO|audio/mpeg|mp3",
        "video|VIDEO|video/mpeg,video/3gpp,video/mp4|mpg,3gp,mp4",
    };
    /** name|contents */
    private static final String[] PROTOCOLS = {
        "http|" + ALL, "resource|" + ALL, "rms|" + ALL, "device|tone,midi", "capture|wav,video",
    };
    /** name|player class|contents|supported controls (ids) */
    private static final String[] PLAYERS = {
        "sampled|stub.phone.SampledPlayer|wav,amr,mp3|1,2",
        "midi|stub.phone.MidiPlayer|midi|1,2,4,8,16,512",
        "tone|stub.phone.TonePlayer|tone|1,2,32",
        "video|stub.phone.VideoPlayer|video|1,2,64,128,512",
        "capture|stub.phone.CapturePlayer||1024",
        "camera|stub.phone.CameraPlayer||64,1024",
    };
    /** url|mime|player */
    private static final String[] LOCATORS = {
        "device://tone|audio/x-tone-seq|tone", "device://midi|audio/midi|midi",
        "capture://audio|audio/x-wav|capture", "capture://video|video/mpeg|camera",
    };
    private static final String[] PROPERTIES = {
        "microedition.media.version", "1.1", "supports.mixing", "false", "supports.audio.capture", "true",
        "supports.video.capture", "true", "supports.recording", "true", "audio.encodings", "encoding=pcm",
        "video.snapshot.encodings", "encoding=png",
    };
    private static final String[] CONTROLS = {
        "1|VolumeControl", "2|StopTimeControl", "4|TempoControl", "8|MIDIControl", "16|PitchControl",
        "32|ToneControl", "64|VideoControl", "128|FramePositioningControl", "512|RateControl", "1024|RecordControl",
    };
    private static final int UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400, CLOSED = 0;

    private final Phone phone;
    private final Map<Integer, Player> players = new HashMap<Integer, Player>();
    private final Timer timer = new Timer("phone-media", true);
    private int nextId = 1;

    private final class Player {
        final int id;
        final String type;
        int state = UNREALIZED, level = 100, tempo = 120000, pitch, rate = 100000, loops = 1, width = 128, height = 96;
        long time, startedAt, stopTime = Long.MAX_VALUE;
        boolean muted, recording, recordRequested;
        TimerTask end;

        Player(int id, String type) {
            this.id = id;
            this.type = type;
        }

        long now() {
            return state == STARTED ? time + (System.currentTimeMillis() - startedAt) * 1000 : time;
        }
    }

    Media(Phone phone) {
        this.phone = phone;
    }

    boolean handle(Request r) throws IOException {
        if (r.name.equals(".mma.media.MMAConfigMirror.getConfig")) {
            r.ok().write(bytes(config()));
            return true;
        }
        if (!r.name.startsWith(MANAGER)) {
            return false;
        }
        String m = r.name.substring(MANAGER.length());
        if (m.equals("releasePlayers")) {
            synchronized (this) {
                for (Player p : players.values()) {
                    p.state = CLOSED;
                }
            }
            return true;
        }
        if (m.equals("createPlayer")) {
            r.utf();
            r.bytes();
            String type = r.utf();
            r.z(); // streaming
            int id;
            synchronized (this) {
                id = nextId++;
                players.put(id, new Player(id, type));
            }
            r.note("-> " + id);
            r.ok().writeInt(id);
            return true;
        }
        if (m.equals("playTone")) {
            r.i();
            r.i();
            r.i();
            r.ok();
            return true;
        }
        synchronized (this) {
            int id = r.i();
            Player p = players.get(id);
            if (p == null) {
                // an unknown player reads as closed
                p = new Player(id, "");
                p.state = CLOSED;
            }
            return player(r, m, p);
        }
    }

    private boolean player(Request r, String m, Player p) throws IOException {
        if (m.equals("realize") || m.equals("prefetch")) {
            p.state = Math.max(p.state, m.equals("realize") ? REALIZED : PREFETCHED);
            r.ok();
        } else if (m.equals("start")) {
            if (p.state != STARTED) {
                p.state = STARTED;
                p.startedAt = System.currentTimeMillis();
                event(p, "started", Long.toString(p.time));
                scheduleEnd(p);
            }
            r.ok();
        } else if (m.equals("stop")) {
            stop(p, "stopped");
            r.ok();
        } else if (m.equals("deallocate")) {
            stop(p, "stopped");
            p.state = Math.min(p.state, REALIZED);
            r.ok();
        } else if (m.equals("close")) {
            stop(p, null);
            p.state = CLOSED;
            event(p, "closed", "");
            r.ok();
        } else if (m.equals("getState")) {
            r.ok().writeInt(p.state);
        } else if (m.equals("getContentType")) {
            r.ok().writeUTF(p.type);
        } else if (m.equals("getDuration")) {
            r.ok().writeLong(duration());
        } else if (m.equals("getMediaTime")) {
            r.ok().writeLong(p.now());
        } else if (m.equals("setMediaTime")) {
            p.time = Math.max(0, Math.min(r.j(), duration()));
            p.startedAt = System.currentTimeMillis();
            r.ok().writeLong(p.time);
        } else if (m.equals("setLoopCount")) {
            p.loops = r.i();
            r.ok();
        } else if (m.equals("setLevel")) {
            int level = Math.max(0, Math.min(100, r.i()));
            if (level != p.level) {
                p.level = level;
                event(p, "volumeChanged", "");
            }
            r.ok().writeInt(level);
        } else if (m.equals("getLevel")) {
            r.ok().writeInt(p.level);
        } else if (m.equals("setMute")) {
            p.muted = r.z();
            event(p, "volumeChanged", "");
            r.ok();
        } else if (m.equals("isMuted")) {
            r.ok().writeBoolean(p.muted);
        } else if (m.equals("setStopTime")) {
            p.stopTime = r.j();
            r.ok();
        } else if (m.equals("getStopTime")) {
            r.ok().writeLong(p.stopTime);
        } else if (m.equals("setTempo") || m.equals("setPitch") || m.equals("setRate")) {
            int v = r.i();
            if (m.equals("setTempo")) {
                p.tempo = v;
            } else if (m.equals("setPitch")) {
                p.pitch = Math.max(-12000, Math.min(12000, v));
                v = p.pitch;
            } else {
                p.rate = Math.max(50000, Math.min(200000, v));
                v = p.rate;
            }
            r.ok().writeInt(v);
        } else if (m.startsWith("get") && m.endsWith("Pitch") || m.startsWith("get") && m.endsWith("Rate")
                || m.equals("getTempo")) {
            int v = m.equals("getTempo") ? p.tempo : m.equals("getPitch") ? p.pitch : m.equals("getRate") ? p.rate
                : m.equals("getMaxPitch") ? 12000 : m.equals("getMinPitch") ? -12000
                : m.equals("getMaxRate") ? 200000 : 50000;
            r.ok().writeInt(v);
        } else if (m.equals("setSequence")) {
            r.bytes();
            if (p.state >= PREFETCHED) {
                r.fail("java.lang.IllegalStateException", "prefetched");
            } else {
                r.ok();
            }
        } else if (m.equals("seek") || m.equals("skip")) {
            r.ok().writeInt(Math.max(0, r.i()));
        } else if (m.equals("mapFrameToTime")) {
            r.ok().writeLong(r.i() * 66666L);
        } else if (m.equals("mapTimeToFrame")) {
            r.ok().writeInt((int) (r.j() / 66666L));
        } else if (m.equals("isBankQuerySupported")) {
            r.ok().writeBoolean(false);
        } else if (m.equals("getProgram")) {
            r.i();
            Screen.writeInts(r.ok(), new int[] {0, 0});
        } else if (m.equals("getChannelVolume")) {
            r.i();
            r.ok().writeInt(127);
        } else if (m.equals("setProgram") || m.equals("shortMidiEvent")) {
            r.i();
            r.i();
            r.i();
            r.ok();
        } else if (m.equals("setChannelVolume")) {
            r.i();
            r.i();
            r.ok();
        } else if (m.equals("getBankList") || m.equals("getProgramList")) {
            if (m.equals("getBankList")) {
                r.z();
            } else {
                r.i();
            }
            Screen.writeInts(r.ok(), new int[0]);
        } else if (m.equals("getProgramName") || m.equals("getKeyName")) {
            r.i();
            r.i();
            if (m.equals("getKeyName")) {
                r.i();
            }
            r.ok().writeUTF(m.equals("getKeyName") ? "null" : "");
        } else if (m.equals("longMidiEvent")) {
            r.bytes();
            r.i();
            r.ok().writeInt(r.i());
        } else if (m.equals("isRecordRequested")) {
            r.ok().writeBoolean(p.recordRequested);
        } else if (m.equals("setRecordStream") || m.equals("setRecordLocation")) {
            if (m.equals("setRecordStream")) {
                r.i();
            } else {
                r.utf();
            }
            p.recordRequested = true;
            r.ok();
        } else if (m.equals("startRecord") || m.equals("stopRecord")) {
            boolean start = m.equals("startRecord");
            if (p.recording != start) {
                p.recording = start;
                event(p, start ? "recordStarted" : "recordStopped", Long.toString(p.now()));
            }
            r.ok();
        } else if (m.equals("reset")) {
            r.ok();
        } else if (m.equals("getRecordedData")) {
            p.recordRequested = false;
            r.ok().write(bytes(new byte[0]));
        } else if (m.equals("setRecordSizeLimit")) {
            r.ok().writeInt(r.i());
        } else if (m.equals("initDisplayMode")) {
            phone.screen.videoFrame(200000 + p.id, p.width, p.height);
            r.i();
            r.i();
            r.i();
            r.i();
            r.i();
            r.ok();
        } else if (m.equals("setDisplaySize")) {
            p.width = r.i();
            p.height = r.i();
            r.ok();
        } else if (m.equals("setDisplayFullScreen")) {
            r.z();
            for (int k = 0; k < 4; k++) {
                r.i(); // the interceptor's x, y, width, height
            }
            r.ok();
        } else if (m.equals("getSourceWidth") || m.equals("getDisplayWidth")) {
            r.ok().writeInt(p.width);
        } else if (m.equals("getSourceHeight") || m.equals("getDisplayHeight")) {
            r.ok().writeInt(p.height);
        } else if (m.equals("getSnapshot")) {
            r.utf();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(phone.screen.compose(), "png", png);
            r.ok().write(bytes(png.toByteArray()));
        } else {
            return false;
        }
        return true;
    }

    private long duration() {
        return Long.parseLong(phone.config.getProperty("media.duration", "200")) * 1000;
    }

    private void scheduleEnd(final Player p) {
        final long left = Math.max(0, Math.min(duration(), p.stopTime) - p.time) / 1000;
        p.end = new TimerTask() {
            public void run() {
                synchronized (Media.this) {
                    if (p.state != STARTED || p.end != this) {
                        return;
                    }
                    boolean atStopTime = p.stopTime < duration();
                    p.time = atStopTime ? p.stopTime : duration();
                    p.state = PREFETCHED;
                    event(p, atStopTime ? "stoppedAtTime" : "endOfMedia", Long.toString(p.time));
                    if (!atStopTime && (p.loops < 0 || --p.loops > 0)) {
                        p.time = 0;
                        p.state = STARTED;
                        p.startedAt = System.currentTimeMillis();
                        event(p, "started", "0");
                        scheduleEnd(p);
                    } else {
                        p.loops = 1;
                    }
                }
            }
        };
        timer.schedule(p.end, left);
    }

    private void stop(Player p, String event) {
        if (p.state == STARTED) {
            p.time = p.now();
            p.state = PREFETCHED;
            p.end = null;
            if (event != null) {
                event(p, event, Long.toString(p.time));
            }
        }
    }

    private void event(Player p, String name, String param) {
        if (!phone.config.getProperty("extensions", "on").equals("on")) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            out.write(Phone.event(MEDIA_SLOT, 0, p.id));
            out.writeUTF(name);
            out.writeUTF(param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        phone.post(b.toByteArray());
    }

    private static byte[] bytes(byte[] b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(b.length);
        d.write(b);
        return out.toByteArray();
    }

    /** The config blob in the layout of the runtime's MMAConfig.readObj. */
    private static byte[] config() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(PROTOCOLS.length);
        for (String s : PROTOCOLS) {
            String[] f = s.split("\\|");
            out.writeUTF(f[0]);
            out.writeBoolean(true);
            list(out, f[1]);
            out.writeUTF(DS);
        }
        out.writeInt(CONTENT.length);
        for (String s : CONTENT) {
            String[] f = s.split("\\|");
            out.writeUTF(f[0]);
            out.writeUTF(f[1]);
            list(out, f[2]);
            list(out, f[3]);
            out.writeBoolean(true);
        }
        out.writeInt(PLAYERS.length);
        for (String s : PLAYERS) {
            String[] f = s.split("\\|", -1);
            out.writeUTF(f[0]);
            out.writeUTF(f[1]);
            list(out, f[2]);
        }
        out.writeInt(LOCATORS.length);
        for (String s : LOCATORS) {
            String[] f = s.split("\\|");
            out.writeUTF(f[0]);
            out.writeUTF(f[1]);
            out.writeUTF(f[2]);
            out.writeBoolean(true);
        }
        out.writeInt(PROPERTIES.length / 2);
        for (String s : PROPERTIES) {
            out.writeUTF(s);
        }
        out.writeInt(CONTROLS.length);
        for (String s : CONTROLS) {
            String[] f = s.split("\\|");
            out.writeUTF(f[1]);
            out.writeInt(Integer.parseInt(f[0]));
            out.writeUTF("");
        }
        int supported = 0;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        DataOutputStream so = new DataOutputStream(sb);
        for (String s : PLAYERS) {
            String[] f = s.split("\\|", -1);
            for (String id : f[3].split(",")) {
                for (String c : CONTROLS) {
                    if (c.startsWith(id + "|")) {
                        so.writeUTF(c.substring(id.length() + 1));
                        so.writeInt(Integer.parseInt(id));
                        so.writeUTF(f[1]);
                        supported++;
                    }
                }
            }
        }
        out.writeInt(supported);
        out.write(sb.toByteArray());
        out.writeUTF("encoding=png");
        return bytes.toByteArray();
    }

    private static void list(DataOutputStream out, String csv) throws IOException {
        String[] items = csv.length() == 0 ? new String[0] : csv.split(",");
        out.writeInt(items.length);
        for (String s : items) {
            out.writeUTF(s);
        }
    }
}
