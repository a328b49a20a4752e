/*
 * STAND-IN for the phone host's media engine, which can't be had here. It is not part of the runtime.
 *
 * Answers the runtime's media requests (.mma.media.MMAConfigMirror, .mma.media.MMAManager) as a
 * plain engine that plays silently but keeps time:
 * - getConfig: content types, protocols, players, device locators (device://tone, device://midi,
 *   capture://audio, capture://video), system properties and the controls of each player, built as
 *   the runtime's own MMAConfig and written with its writeObj.
 * - players: the state of each (unrealized, realized, prefetched, started, closed), a media clock
 *   that runs at the RateControl rate (and, for MIDI, at the TempoControl tempo over the file's own
 *   tempo, which the TempoControl starts from), durations read off the media (MediaContent), loop
 *   count and stop time; and the controls' requests of
 *   shared/notes/media.md 4.6 with the JSR-135 rules (ranges, state checks).
 * - events to the runtime's media event handler (slot 1, named by the phone as extra_api1):
 *   started, stopped, stoppedAtTime, endOfMedia, durationUpdated, volumeChanged, sizeChanged,
 *   recordStarted, recordStopped and closed, with the media time as their parameter.
 * Recording makes a WAV clip as long as the recording ran (MediaContent.recordedWav); a record
 * location is a file under the phone setting media.files (default target/files). Snapshots of the
 * camera and of video are test patterns (MediaContent.frame); the video surface on the screen
 * (image 200000 + player id, made at initDisplayMode at the display size and made again when that
 * size changes) stays black: no frames are drawn into it.
 */
package stub.phone;

import com.nokia.mmedia.config.ContentTypeConfig;
import com.nokia.mmedia.config.ControlConfig;
import com.nokia.mmedia.config.DeviceLocatorConfig;
import com.nokia.mmedia.config.MMAConfig;
import com.nokia.mmedia.config.PlayerConfig;
import com.nokia.mmedia.config.ProtocolConfig;
import com.nokia.mmedia.config.SystemPropertiesConfig;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Serves the runtime's media requests: handle answers getConfig with the config bytes built once
 * in the constructor, and routes every other MMAManager call to the lifecycle, control, MIDI,
 * recording and video handlers in turn, all under the engine's lock. Players live in a map keyed
 * by ids handed out from 1, and each keeps its own media clock. Timer tasks on a daemon thread
 * take the same lock and act only if they are still the player's pending task; they check that
 * clock against the end of media and the stop time. Events reach the runtime only for players
 * still in the map.
 */
final class MediaEngine {
    /** The player classes of the config; the engine tells its players apart by them. */
    static final String SAMPLED = "stub.phone.SampledPlayer", TONE = "stub.phone.TonePlayer",
        MIDI = "stub.phone.MidiPlayer", VIDEO = "stub.phone.VideoPlayer",
        CAPTURE = "stub.phone.CapturePlayer", CAMERA = "stub.phone.CameraPlayer";
    private static final String MANAGER = ".mma.media.MMAManager.";
    /** The event slot the phone names the runtime's media event handler in (extra_api1). */
    private static final int SLOT = 1;
    private static final int UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400, CLOSED = 0;
    private static final long UNKNOWN = -1, RESET = Long.MAX_VALUE;
    private static final int CAMERA_WIDTH = 160, CAMERA_HEIGHT = 120;
    private static final String[] PROGRAM_FAMILIES = {
        "Piano", "Chromatic Percussion", "Organ", "Guitar", "Bass", "Strings", "Ensemble", "Brass",
        "Reed", "Pipe", "Synth Lead", "Synth Pad", "Synth Effects", "Ethnic", "Percussive", "Sound Effects",
    };
    private static final String ISE = "java.lang.IllegalStateException", ME = "javax.microedition.media.MediaException";

    private final Phone phone;
    private final byte[] config;
    private final Map<Integer, Player> players = new HashMap<Integer, Player>();
    private final Timer timer = new Timer("phone-media", true);
    private int nextId = 1;

    private static final class Player {
        final int id;
        final String kind, type;
        MediaContent content;
        int state = UNREALIZED, loops = 1, loopsLeft = 1, level = 100, tempo = 120000, pitch, rate = 100000;
        long time, startedAt, stopTime = RESET, recorded;
        boolean muted, recordRequested, recording;
        String recordFile;
        int displayMode = -1, displayWidth, displayHeight, windowWidth, windowHeight;
        final int[] programs = new int[32];
        final int[] volumes = new int[16];
        TimerTask end;

        Player(int id, String kind, String type, MediaContent content) {
            this.id = id;
            this.kind = kind;
            this.type = type;
            this.content = content;
            java.util.Arrays.fill(volumes, -1);
            if (content != null) {
                displayWidth = content.width;
                displayHeight = content.height;
                tempo = content.tempo;
            }
        }

        long duration() {
            return content == null ? UNKNOWN : content.duration;
        }

        /** Milli-percent of real time at which the media clock runs (MIDI: times tempo / file tempo). */
        long speed() {
            return kind.equals(MIDI) ? (long) rate * tempo / content.tempo : rate;
        }

        long now() {
            if (state != STARTED) {
                return time;
            }
            long t = time + (System.currentTimeMillis() - startedAt) * speed() / 100;
            return duration() == UNKNOWN ? t : Math.min(t, duration());
        }

        void rebase() {
            time = now();
            startedAt = System.currentTimeMillis();
        }
    }

    MediaEngine(Phone phone) {
        this.phone = phone;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            config().writeObj(new DataOutputStream(bytes));
            config = bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's media configuration, as the runtime reads it (MMAConfig.readObj). */
    static MMAConfig config() {
        MMAConfig c = new MMAConfig();
        Vector types = new Vector();
        types.addElement(new ContentTypeConfig("wav", MMAConfig.TYPE_AUDIO, new String[] {"audio/x-wav", "audio/wav"},
            new String[] {"wav"}, true));
        types.addElement(new ContentTypeConfig("tone", MMAConfig.TYPE_AUDIO, new String[] {"audio/x-tone-seq"},
            new String[] {"jts"}, true));
        types.addElement(new ContentTypeConfig("midi", MMAConfig.TYPE_AUDIO, new String[] {"audio/midi", "audio/mid"},
            new String[] {"mid", "midi"}, true));
        types.addElement(new ContentTypeConfig("mpeg", MMAConfig.TYPE_VIDEO, new String[] {"video/mpeg"},
            new String[] {"mpg", "mpeg"}, true));
        c.setContentTypes(types);
        String[] all = {"wav", "tone", "midi", "mpeg"};
        Vector protocols = new Vector();
        protocols.addElement(new ProtocolConfig("http", true, all, null));
        protocols.addElement(new ProtocolConfig("resource", true, all, null));
        protocols.addElement(new ProtocolConfig("rms", true, all, null));
        protocols.addElement(new ProtocolConfig("device", true, new String[] {"tone", "midi"}, null));
        protocols.addElement(new ProtocolConfig("capture", true, new String[] {"wav", "mpeg"}, null));
        c.setProtocols(protocols);
        // name, class, contents, supported control ids
        Object[][] kinds = {
            {"sampled", SAMPLED, "wav", new int[] {1, 2, 512}},
            {"tone", TONE, "tone", new int[] {1, 2, 32}},
            {"midi", MIDI, "midi", new int[] {1, 2, 4, 8, 16, 512}},
            {"video", VIDEO, "mpeg", new int[] {1, 2, 64, 128, 512}},
            {"capture", CAPTURE, null, new int[] {1024}},
            {"camera", CAMERA, null, new int[] {64}},
        };
        String[] names = {"VolumeControl", "StopTimeControl", "TempoControl", "MIDIControl", "PitchControl",
            "ToneControl", "VideoControl", "FramePositioningControl", "", "RateControl", "RecordControl"};
        Vector controls = new Vector();
        for (int k = 0; k < names.length; k++) {
            if (names[k].length() > 0) {
                controls.addElement(new ControlConfig(names[k], 1 << k, ""));
            }
        }
        c.setControls(controls);
        Vector players = new Vector();
        Vector supported = new Vector();
        for (Object[] kind : kinds) {
            PlayerConfig p = new PlayerConfig();
            p.name = (String) kind[0];
            p.playerClassName = (String) kind[1];
            if (kind[2] != null) {
                p.addAssignedContent((String) kind[2]);
            }
            players.addElement(p);
            for (int id : (int[]) kind[3]) {
                supported.addElement(new ControlConfig(names[Integer.numberOfTrailingZeros(id)], id, p.playerClassName));
            }
        }
        c.setPlayers(players);
        c.setSupportedControls(supported);
        Vector locators = new Vector();
        locators.addElement(new DeviceLocatorConfig("device://tone", "audio/x-tone-seq", "tone", true));
        locators.addElement(new DeviceLocatorConfig("device://midi", "audio/midi", "midi", true));
        locators.addElement(new DeviceLocatorConfig("capture://audio", "audio/x-wav", "capture", true));
        locators.addElement(new DeviceLocatorConfig("capture://video", "video/mpeg", "camera", true));
        c.setDeviceLocators(locators);
        String[] properties = {
            "microedition.media.version", "1.1", "supports.mixing", "true", "supports.audio.capture", "true",
            "supports.video.capture", "true", "supports.recording", "true",
            "audio.encodings", "encoding=pcm&rate=8000&bits=8&channels=1",
            "video.snapshot.encodings", "encoding=png encoding=bmp encoding=jpeg",
        };
        Vector system = new Vector();
        for (int k = 0; k < properties.length; k += 2) {
            system.addElement(new SystemPropertiesConfig(properties[k], properties[k + 1]));
        }
        c.setSystemProperties(system);
        c.setDefaultSnapshotEncoding("encoding=png");
        return c;
    }

    boolean handle(Request r) throws IOException {
        if (r.name.equals(".mma.media.MMAConfigMirror.getConfig")) {
            DataOutputStream out = r.ok();
            out.writeInt(config.length);
            out.write(config);
            return true;
        }
        if (!r.name.startsWith(MANAGER)) {
            return false;
        }
        String m = r.name.substring(MANAGER.length());
        synchronized (this) {
            if (m.equals("releasePlayers")) {
                for (Player p : players.values()) {
                    halt(p);
                    p.state = CLOSED;
                }
            } else if (m.equals("createPlayer")) {
                String kind = r.utf();
                byte[] data = r.bytes();
                String type = r.utf();
                r.z(); // streaming: the same as "no data"
                createPlayer(r, kind, data, type);
            } else if (m.equals("playTone")) {
                // No range check is made on the note or the duration here, whereas JSR-135
                // Manager.playTone throws IllegalArgumentException for a note outside 0 to 127 or
                // a duration that is not positive.
                r.i(); // note, duration and volume: the phone's tone is silent, the log keeps them
                r.i();
                r.i();
                r.ok();
            } else {
                int id = r.i();
                Player p = players.get(id);
                if (p == null) {
                    // a player the phone does not know reads as closed
                    p = new Player(id, "", "", new MediaContent());
                    p.state = CLOSED;
                }
                if (!(lifecycle(r, m, p) || controls(r, m, p) || midi(r, m, p) || record(r, m, p) || video(r, m, p))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void createPlayer(Request r, String kind, byte[] data, String type) throws IOException {
        MediaContent content;
        if (data.length > 0) {
            content = MediaContent.parse(kind, data);
        } else {
            content = new MediaContent();
            if (kind.equals(TONE)) {
                content.duration = 0; // until a sequence is set
            } else if (kind.equals(CAMERA)) {
                content.width = CAMERA_WIDTH;
                content.height = CAMERA_HEIGHT;
            } else if (!kind.equals(MIDI) && !kind.equals(CAPTURE)) {
                content = null; // a player that needs media got none
            }
        }
        if (content == null) {
            r.note("-> not playable");
            r.ok().writeInt(-1);
            return;
        }
        int id = nextId++;
        players.put(id, new Player(id, kind, type, content));
        r.note("-> " + id);
        r.ok().writeInt(id);
    }

    // ------------------------------------------------------------------------- player lifecycle

    private boolean lifecycle(Request r, String m, Player p) throws IOException {
        if (m.equals("getState")) {
            r.ok().writeInt(p.state);
        } else if (m.equals("realize") || m.equals("prefetch") || m.equals("start")) {
            if (p.state == CLOSED) {
                r.fail(ISE, "closed");
                return true;
            }
            if (p.state == UNREALIZED) {
                p.state = REALIZED;
                durationUpdated(p);
            }
            if (!m.equals("realize") && p.state == REALIZED) {
                p.state = PREFETCHED;
            }
            if (m.equals("start") && p.state != STARTED) {
                if (p.duration() != UNKNOWN && p.time >= p.duration()) {
                    p.time = 0;
                }
                if (p.loopsLeft == 0) {
                    p.loopsLeft = p.loops;
                }
                p.state = STARTED;
                p.startedAt = System.currentTimeMillis();
                post(p, "started", p.time);
                recording(p);
                schedule(p);
            }
            r.ok();
        } else if (m.equals("stop") || m.equals("deallocate")) {
            // A closed player is stopped or deallocated quietly here, answering ok, whereas
            // JSR-135 Player.stop and deallocate throw IllegalStateException in the CLOSED state.
            if (p.state == STARTED) {
                halt(p);
                post(p, "stopped", p.time);
            }
            if (m.equals("deallocate") && p.state == PREFETCHED) {
                p.state = REALIZED;
            }
            r.ok();
        } else if (m.equals("close")) {
            if (p.state != CLOSED) {
                halt(p);
                p.state = CLOSED;
                post(p, "closed", "");
            }
            r.ok();
        } else if (m.equals("getDuration")) {
            // A closed player still reports its duration in this stub, whereas JSR-135
            // Player.getDuration throws IllegalStateException in the CLOSED state.
            r.ok().writeLong(p.duration());
        } else if (m.equals("getMediaTime")) {
            // A closed player still reports its media time here, whereas JSR-135
            // Player.getMediaTime throws IllegalStateException in the CLOSED state.
            r.ok().writeLong(p.now());
        } else if (m.equals("setMediaTime")) {
            long t = r.j();
            if (p.state == UNREALIZED || p.state == CLOSED) {
                r.fail(ISE, "unrealized");
            } else if (p.kind.equals(CAPTURE) || p.kind.equals(CAMERA)) {
                r.fail(ME, "live media has no media time to set");
            } else {
                p.time = Math.max(0, p.duration() == UNKNOWN ? t : Math.min(t, p.duration()));
                p.startedAt = System.currentTimeMillis();
                schedule(p);
                r.ok().writeLong(p.time);
            }
        } else if (m.equals("getContentType")) {
            r.ok().writeUTF(p.type);
        } else if (m.equals("setLoopCount")) {
            int n = r.i();
            // A count of 0 is accepted here, and the next start then plays the media once, whereas
            // JSR-135 Player.setLoopCount rejects 0 with IllegalArgumentException.
            if (p.state == STARTED) {
                r.fail(ISE, "started");
            } else {
                p.loops = n;
                p.loopsLeft = n;
                r.ok();
            }
        } else {
            return false;
        }
        return true;
    }

    /** Posts durationUpdated once the player knows its duration. */
    private void durationUpdated(Player p) {
        if (p.duration() != UNKNOWN && p.state != UNREALIZED) {
            post(p, "durationUpdated", p.duration());
        }
    }

    /** Leaves the started state (no event), stopping the clock and any recording. */
    private void halt(Player p) {
        if (p.state == STARTED) {
            p.rebase();
            p.state = PREFETCHED;
        }
        cancel(p);
        recording(p);
    }

    private static void cancel(Player p) {
        if (p.end != null) {
            p.end.cancel();
            p.end = null;
        }
    }

    /** Sets the timer for the end of media or the stop time, whichever comes first. */
    private void schedule(final Player p) {
        cancel(p);
        long target = Math.min(p.duration() == UNKNOWN ? RESET : p.duration(), p.stopTime);
        if (p.state != STARTED || target == RESET) {
            return;
        }
        p.rebase();
        long ms = Math.max(0, target - p.time) * 100 / Math.max(1, p.speed());
        p.end = new TimerTask() {
            public void run() {
                synchronized (MediaEngine.this) {
                    if (p.end == this) {
                        reached(p);
                    }
                }
            }
        };
        timer.schedule(p.end, ms);
    }

    private void reached(Player p) {
        p.rebase();
        if (p.stopTime != RESET && (p.duration() == UNKNOWN || p.stopTime < p.duration())) {
            p.time = p.stopTime;
            p.stopTime = RESET;
            halt(p);
            post(p, "stoppedAtTime", p.time);
            return;
        }
        p.time = p.duration();
        post(p, "endOfMedia", p.time);
        if (p.loopsLeft > 0) {
            p.loopsLeft--;
        }
        if (p.loopsLeft != 0) {
            p.time = 0;
            schedule(p);
        } else {
            halt(p);
        }
    }

    // ------------------------------------------------------------------------- controls

    private boolean controls(Request r, String m, Player p) throws IOException {
        if (m.equals("setLevel")) {
            int level = Math.max(0, Math.min(100, r.i()));
            if (level != p.level) {
                p.level = level;
                post(p, "volumeChanged", "");
            }
            r.ok().writeInt(level);
        } else if (m.equals("getLevel")) {
            r.ok().writeInt(p.level);
        } else if (m.equals("setMute")) {
            boolean mute = r.z();
            if (mute != p.muted) {
                p.muted = mute;
                post(p, "volumeChanged", "");
            }
            r.ok();
        } else if (m.equals("isMuted")) {
            r.ok().writeBoolean(p.muted);
        } else if (m.equals("setStopTime")) {
            long t = r.j();
            if (p.state == STARTED && p.stopTime != RESET && t != RESET) {
                r.fail(ISE, "the stop time is already set");
            } else if (p.state == STARTED && t <= p.now()) {
                halt(p);
                post(p, "stoppedAtTime", p.time);
                r.ok();
            } else {
                p.stopTime = t;
                schedule(p);
                r.ok();
            }
        } else if (m.equals("getStopTime")) {
            r.ok().writeLong(p.stopTime);
        } else if (m.equals("setRate") || m.equals("setTempo")) {
            int v = r.i();
            p.rebase();
            if (m.equals("setRate")) {
                p.rate = Math.max(50000, Math.min(200000, v));
            } else {
                p.tempo = v;
            }
            schedule(p);
            r.ok().writeInt(m.equals("setRate") ? p.rate : p.tempo);
        } else if (m.equals("getRate") || m.equals("getMaxRate") || m.equals("getMinRate") || m.equals("getTempo")) {
            r.ok().writeInt(m.equals("getRate") ? p.rate : m.equals("getMaxRate") ? 200000
                : m.equals("getMinRate") ? 50000 : p.tempo);
        } else if (m.equals("setPitch")) {
            p.pitch = Math.max(-12000, Math.min(12000, r.i()));
            r.ok().writeInt(p.pitch);
        } else if (m.equals("getPitch") || m.equals("getMaxPitch") || m.equals("getMinPitch")) {
            r.ok().writeInt(m.equals("getPitch") ? p.pitch : m.equals("getMaxPitch") ? 12000 : -12000);
        } else if (m.equals("setSequence")) {
            byte[] seq = r.bytes();
            if (p.state >= PREFETCHED) {
                r.fail(ISE, p.state == STARTED ? "started" : "prefetched");
                return true;
            }
            try {
                p.content.duration = MediaContent.toneDuration(seq);
            } catch (IllegalArgumentException e) {
                r.failArgument(e.getMessage());
                return true;
            }
            durationUpdated(p);
            r.ok();
        } else {
            return false;
        }
        return true;
    }

    /** MIDIControl: programs and channel volumes of 16 channels, bank 0 of 128 programs. */
    private boolean midi(Request r, String m, Player p) throws IOException {
        int[] a;
        if (m.equals("isBankQuerySupported")) {
            r.ok().writeBoolean(true);
            return true;
        } else if (m.equals("getProgram") || m.equals("getChannelVolume") || m.equals("getProgramList")) {
            a = new int[] {r.i()};
        } else if (m.equals("setChannelVolume") || m.equals("getProgramName")) {
            a = new int[] {r.i(), r.i()};
        } else if (m.equals("setProgram") || m.equals("getKeyName") || m.equals("shortMidiEvent")) {
            a = new int[] {r.i(), r.i(), r.i()};
        } else if (m.equals("getBankList")) {
            a = new int[] {r.z() ? 1 : 0};
        } else if (m.equals("longMidiEvent")) {
            byte[] data = r.bytes();
            int off = r.i(), len = r.i();
            if (!prefetched(r, p)) {
                return true;
            }
            if (off < 0 || len < 0 || off + len > data.length) {
                r.failArgument("offset or length out of the data");
                return true;
            }
            for (int k = off; k < off + len; ) {
                int status = data[k] & 255, size = (status & 0xE0) == 0xC0 ? 2 : 3;
                if (status < 0x80 || status >= 0xF0 || k + size > off + len || data[k + 1] < 0
                    || size == 3 && data[k + 2] < 0) {
                    r.ok().writeInt(-1);
                    return true;
                }
                midiEvent(p, status, data[k + 1], size == 3 ? data[k + 2] : 0);
                k += size;
            }
            r.ok().writeInt(len);
            return true;
        } else {
            return false;
        }
        if (!prefetched(r, p)) {
            return true;
        }
        try {
            if (m.equals("getProgram")) {
                int ch = range(a[0], 0, 15, "channel");
                Screen.writeInts(r.ok(), new int[] {p.programs[2 * ch], p.programs[2 * ch + 1]});
            } else if (m.equals("getChannelVolume")) {
                r.ok().writeInt(p.volumes[range(a[0], 0, 15, "channel")]);
            } else if (m.equals("setProgram")) {
                int ch = range(a[0], 0, 15, "channel");
                p.programs[2 * ch] = a[1] == -1 ? 0 : range(a[1], 0, 0, "bank");
                p.programs[2 * ch + 1] = range(a[2], 0, 127, "program");
                r.ok();
            } else if (m.equals("setChannelVolume")) {
                p.volumes[range(a[0], 0, 15, "channel")] = range(a[1], 0, 127, "volume");
                r.ok();
            } else if (m.equals("getBankList")) {
                Screen.writeInts(r.ok(), a[0] == 1 ? new int[0] : new int[] {0});
            } else if (m.equals("getProgramList")) {
                range(a[0], 0, 0, "bank");
                int[] list = new int[128];
                for (int k = 0; k < 128; k++) {
                    list[k] = k;
                }
                Screen.writeInts(r.ok(), list);
            } else if (m.equals("getProgramName")) {
                range(a[0], 0, 0, "bank");
                int prog = range(a[1], 0, 127, "program");
                r.ok().writeUTF(PROGRAM_FAMILIES[prog / 8] + " " + (prog % 8 + 1));
            } else if (m.equals("getKeyName")) {
                range(a[0], 0, 0, "bank");
                range(a[1], 0, 127, "program");
                range(a[2], 0, 127, "key");
                r.ok().writeUTF("null"); // bank 0 is melodic: its keys have no names
            } else {
                if (a[0] < 0x80 || a[0] > 0xFF || a[0] == 0xF0 || a[0] == 0xF7) {
                    throw new IllegalArgumentException("bad type " + a[0]);
                }
                midiEvent(p, a[0], range(a[1], 0, 127, "data1"), range(a[2], 0, 127, "data2"));
                r.ok();
            }
        } catch (IllegalArgumentException e) {
            r.failArgument(e.getMessage());
        }
        return true;
    }

    /** MIDI messages change the channel's program (program change) and volume (controller 7). */
    private static void midiEvent(Player p, int status, int data1, int data2) {
        int ch = status & 15;
        if ((status & 0xF0) == 0xC0) {
            p.programs[2 * ch + 1] = data1;
        } else if ((status & 0xF0) == 0xB0 && data1 == 7) {
            p.volumes[ch] = data2;
        }
    }

    private static boolean prefetched(Request r, Player p) throws IOException {
        if (p.state < PREFETCHED) {
            r.fail(ISE, "the player is not prefetched");
            return false;
        }
        return true;
    }

    private static int range(int v, int min, int max, String what) {
        if (v < min || v > max) {
            throw new IllegalArgumentException("bad " + what + " " + v);
        }
        return v;
    }

    // ------------------------------------------------------------------------- recording

    private boolean record(Request r, String m, Player p) throws IOException {
        if (m.equals("isRecordRequested")) {
            r.ok().writeBoolean(p.recordRequested);
        } else if (m.equals("setRecordStream")) {
            r.i(); // the runtime's token for its stream
            p.recordFile = null;
            r.ok();
        } else if (m.equals("setRecordLocation")) {
            p.recordFile = r.utf();
            r.ok();
        } else if (m.equals("startRecord") || m.equals("stopRecord")) {
            p.recordRequested = m.equals("startRecord");
            recording(p);
            if (!p.recordRequested && p.recordFile != null) {
                File f = new File(phone.config.getProperty("media.files", "target/files"),
                    p.recordFile.replaceFirst("^/+", ""));
                f.getAbsoluteFile().getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(f);
                try {
                    out.write(MediaContent.recordedWav(p.recorded));
                } finally {
                    out.close();
                }
                r.note("-> " + f);
                p.recorded = 0;
                p.recordFile = null;
            }
            r.ok();
        } else if (m.equals("getRecordedData")) {
            byte[] wav = MediaContent.recordedWav(p.recorded);
            p.recorded = 0;
            DataOutputStream out = r.ok();
            out.writeInt(wav.length);
            out.write(wav);
        } else if (m.equals("reset")) {
            p.recorded = p.recording ? -p.now() : 0;
            r.ok();
        } else {
            return false;
        }
        return true;
    }

    /** Records while recording is asked for and the player is started; posts when that changes. */
    private void recording(Player p) {
        boolean on = p.recordRequested && p.state == STARTED;
        if (on == p.recording) {
            return;
        }
        p.recording = on;
        long now = p.now();
        if (on) {
            p.recorded -= now;
            post(p, "recordStarted", now);
        } else {
            p.recorded += now;
            post(p, "recordStopped", now);
        }
    }

    // ------------------------------------------------------------------------- video

    private boolean video(Request r, String m, Player p) throws IOException {
        if (m.equals("initDisplayMode")) {
            p.displayMode = r.i();
            for (int k = 0; k < 4; k++) {
                r.i(); // always 0
            }
            phone.screen.videoFrame(200000 + p.id, p.displayWidth, p.displayHeight);
            r.ok();
        } else if (m.equals("setDisplaySize")) {
            resize(p, r.i(), r.i());
            r.ok();
        } else if (m.equals("setDisplayFullScreen")) {
            boolean full = r.z();
            int[] area = {r.i(), r.i(), r.i(), r.i()}; // the runtime's full-screen x, y, width, height
            int w = area[2], h = area[3];
            if (full && p.windowWidth == 0) {
                p.windowWidth = p.displayWidth; // the size to go back to
                p.windowHeight = p.displayHeight;
            } else if (!full) {
                w = p.windowWidth > 0 ? p.windowWidth : p.displayWidth;
                h = p.windowWidth > 0 ? p.windowHeight : p.displayHeight;
                p.windowWidth = 0;
            }
            resize(p, w, h);
            r.ok();
        } else if (m.equals("getSourceWidth") || m.equals("getSourceHeight")) {
            r.ok().writeInt(m.equals("getSourceWidth") ? p.content.width : p.content.height);
        } else if (m.equals("getDisplayWidth") || m.equals("getDisplayHeight")) {
            r.ok().writeInt(m.equals("getDisplayWidth") ? p.displayWidth : p.displayHeight);
        } else if (m.equals("getSnapshot")) {
            String type = r.utf();
            int frame = p.content.frames > 0 ? p.content.frameAt(p.now()) : (int) (p.now() / 1000000);
            byte[] image = MediaContent.encode(MediaContent.frame(p.content.width, p.content.height, frame), type);
            if (image == null) {
                r.fail(ME, "unsupported snapshot type " + type);
            } else {
                DataOutputStream out = r.ok();
                out.writeInt(image.length);
                out.write(image);
            }
        } else if (m.equals("seek") || m.equals("skip")) {
            int n = r.i();
            MediaContent c = p.content;
            if (c.frames == 0) {
                r.ok().writeInt(0);
                return true;
            }
            int from = c.frameAt(p.now());
            int to = Math.max(0, Math.min(c.frames - 1, m.equals("seek") ? n : from + n));
            p.time = c.frameTime(to);
            p.startedAt = System.currentTimeMillis();
            schedule(p);
            r.ok().writeInt(m.equals("seek") ? to : to - from);
        } else if (m.equals("mapFrameToTime")) {
            int n = r.i();
            r.ok().writeLong(n < 0 || n >= p.content.frames ? UNKNOWN : p.content.frameTime(n));
        } else if (m.equals("mapTimeToFrame")) {
            long t = r.j();
            r.ok().writeInt(t < 0 || t > p.duration() || p.content.frames == 0 ? -1 : p.content.frameAt(t));
        } else {
            return false;
        }
        return true;
    }

    /** A new display size: the video surface is made again at it and sizeChanged is sent. */
    private void resize(Player p, int w, int h) {
        if (w != p.displayWidth || h != p.displayHeight) {
            p.displayWidth = w;
            p.displayHeight = h;
            phone.screen.videoFrame(200000 + p.id, w, h);
            post(p, "sizeChanged", "");
        }
    }

    // ------------------------------------------------------------------------- events

    private void post(Player p, String name, long time) {
        post(p, name, Long.toString(time));
    }

    /** An event record for the media event handler: player id, event name, parameter. */
    private void post(Player p, String name, String param) {
        if (!players.containsKey(p.id) || !phone.config.getProperty("extensions", "on").equals("on")) {
            return; // no handler to take it, or a player the runtime never got
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(Phone.event(SLOT, 0, p.id));
            out.writeUTF(name);
            out.writeUTF(param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        phone.post(bytes.toByteArray());
    }
}
