/*
 * Tests the media API by running one small MIDlet per group of jobs on the phone and checking what
 * each MIDlet prints and what requests the phone logged. Every MIDlet extends Jobs, which starts
 * the jobs on their own thread, listens to its players and gathers their events under its own
 * monitor, so a job can block until a given event has arrived. run() launches each MIDlet class at
 * most once and caches the PhoneRun, so all tests that ask about the same MIDlet share one run and
 * their order does not matter. value() picks one reported value out of that run's output.
 * captureAsksForPermission is the one test that makes its own run, with a script that answers the
 * permission prompts.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.imageio.ImageIO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stub.phone.PhoneRun;

/**
 * The media jobs, each run from a MIDlet through MIDPMain on the stand-in phone and its
 * media engine. The MIDlets print "midlet KEY=VALUE" lines: what the media API gave back, the
 * events their PlayerListener got ("name:time" for the events that carry a time), or the simple
 * class name of what was thrown.
 */
public class MediaJobsTest {

    /** Runs its jobs on a thread of its own (they wait for events), then ends. */
    public abstract static class Jobs extends MIDlet implements PlayerListener {
        /**
         * Filled by playerUpdate on the players' threads and read and cleared by events(); both
         * are synchronized on the MIDlet, so the wait in events() is woken by the notifyAll in
         * playerUpdate.
         */
        private final Vector events = new Vector();
        /**
         * Set in startApp before the job thread starts, so jobs can use it to show their screens.
         */
        Display display;

        protected void startApp() {
            display = Display.getDisplay(this);
            // The jobs wait for player events, so they run here and startApp returns at once.
            new Thread() {
                public void run() {
                    try {
                        jobs();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // The failure is reported as "failed=" plus the simple class name; any key
                        // the jobs had not reached yet then shows up in value() as "(no KEY)"
                        // followed by the whole output.
                        report("failed", t);
                    }
                    // Reached whether the jobs finished or threw, so the phone run always ends
                    // rather than running into its time limit.
                    notifyDestroyed();
                }
            }.start();
        }

        abstract void jobs() throws Exception;

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }

        /**
         * Only the simple class name of a Throwable is printed, which is why tests compare against
         * names such as "MediaException"; any other value goes through string concatenation, so
         * null prints as "null".
         */
        static void report(String key, Object value) {
            System.out.println("midlet " + key + "=" + (value instanceof Throwable
                ? value.getClass().getSimpleName() : value));
        }

        public synchronized void playerUpdate(Player p, String event, Object data) {
            // Long data becomes ":" plus the time in microseconds, as in "endOfMedia:100000"; a
            // VolumeControl or VideoControl becomes ":volume" or ":video", and any other data is
            // dropped, leaving just the event name.
            events.addElement(event + (data instanceof Long ? ":" + data : data instanceof VolumeControl ? ":volume"
                : data instanceof VideoControl ? ":video" : ""));
            notifyAll();
        }

        /** The events got so far ("a,b:time,..."), once they hold the given ones (or after 3 s); then forgets them. */
        synchronized String events(String until) throws InterruptedException {
            // The 3-second deadline stops a missing event from hanging the jobs; in that case the
            // events gathered so far come back without any exception.
            long end = System.currentTimeMillis() + 3000;
            // Matching is by substring on the joined list, so "endOfMedia" also matches
            // "endOfMedia:100000", and a marker such as "endOfMedia:100000,endOfMedia" waits for
            // two endings in a row.
            while (join(events.toArray()).indexOf(until) < 0 && System.currentTimeMillis() < end) {
                // wait releases the monitor, so playerUpdate can add events while this loop is
                // polling.
                wait(50);
            }
            String s = join(events.toArray());
            // Clearing means the next call sees only the events that come after this one.
            events.removeAllElements();
            return s;
        }

        /** Closes a player and forgets the events up to its "closed". */
        void close(Player p) throws InterruptedException {
            p.close();
            // Drops everything up to and including "closed", so the next job starts with an empty
            // event list.
            events("closed");
        }

        Player player(String locator) throws Exception {
            Player p = Manager.createPlayer(locator);
            // The listener is added before realize, so events sent during realizing, such as
            // durationUpdated, are caught.
            p.addPlayerListener(this);
            return p;
        }

        static byte[] clip() throws IOException {
            // getResourceAsStream gives null when the resource is absent, so a missing clip ends
            // the jobs with a reported failure.
            InputStream in = Jobs.class.getResourceAsStream("/media/clip.wav");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies byte by byte until read returns -1; every call returns a fresh array, so each
            // player gets its own stream.
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    /** Content types, tones, the ways to a player, its lifecycle, volume and stop time. */
    public static class AudioMIDlet extends Jobs {
        void jobs() throws Exception {
            report("types", join(Manager.getSupportedContentTypes(null)));
            report("protocols", join(Manager.getSupportedProtocols("audio/x-wav")));
            report("deviceTypes", join(Manager.getSupportedContentTypes("device")));

            // A volume of 150 is above the 0 to 100 range; the
            // playToneSendsTheToneWithTheVolumeClamped test expects the phone to be sent 100
            // instead.
            Manager.playTone(69, 100, 150);
            try {
                // 128 is outside the MIDI note range of 0 to 127, so this call is expected to
                // throw an IllegalArgumentException.
                Manager.playTone(128, 100, 50);
            } catch (Exception e) {
                report("badNote", e);
            }

            Player tone = player("device://tone");
            tone.realize();
            ToneControl tc = (ToneControl) tone.getControl("javax.microedition.media.control.ToneControl");
            try {
                // A sequence that does not begin with VERSION is rejected.
                tc.setSequence(new byte[] {ToneControl.C4, 8});
            } catch (Exception e) {
                report("noVersion", e);
            }
            // TEMPO 30 means 120 beats a minute and the default resolution is 64 to a whole note,
            // so a whole note lasts 2000 ms and each 8 lasts 8/64 of that, 250 ms. The note and
            // the silence therefore add up to the 500000 microseconds the test expects.
            tc.setSequence(new byte[] {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.C4, 8,
                ToneControl.SILENCE, 8});
            tone.start();
            report("toneSequence", events("endOfMedia"));
            try {
                // The player has stayed prefetched since it reached the end, and a sequence can't
                // be set in that state, so this call is expected to throw an
                // IllegalStateException.
                tc.setSequence(new byte[] {ToneControl.VERSION, 1, ToneControl.C4, 8});
            } catch (Exception e) {
                report("sequenceWhenPrefetched", e);
            }
            close(tone);

            // The content type is given in mixed case; the test expects getContentType to report
            // it as "audio/x-wav".
            Player stream = Manager.createPlayer(new ByteArrayInputStream(clip()), "Audio/X-WAV");
            stream.addPlayerListener(this);
            // a second listener that throws on every event stops none from reaching the first
            stream.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player p, String event, Object data) {
                    throw new IllegalStateException(event);
                }
            });
            // start() both realizes and prefetches the player, so its duration is known by the
            // time it is reported on the next line.
            stream.start();
            report("stream", stream.getDuration() + " " + stream.getContentType() + " " + events("endOfMedia"));
            close(stream);

            Player resource = player("resource:/media/clip.wav");
            resource.realize();
            report("resource", resource.getDuration() + " " + resource.getContentType());
            // Asks for the control by its short name, which the media API resolves within its
            // control package.
            StopTimeControl stc = (StopTimeControl) resource.getControl("StopTimeControl");
            // Asks the player to stop halfway through the 100000-microsecond clip; afterwards the
            // test expects a stoppedAtTime event at 50000, a media time of 50000, and the stop
            // time reset to RESET.
            stc.setStopTime(50000);
            resource.start();
            report("stopTime", events("stoppedAtTime") + " " + resource.getMediaTime() + " "
                + (stc.getStopTime() == StopTimeControl.RESET));
            close(resource);

            // http() and rms() each leave their player closed before the next job starts.
            http();
            rms();
            lifecycle(player("resource:/media/clip.wav"));
            mistakes();
        }

        private void http() throws Exception {
            final byte[] clip = clip();
            // Binding to port 0 lets the system pick a free loopback port; the port is read back
            // on the next lines to build the base URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange x) throws IOException {
                    // Only the path /clip is answered with the clip; every other path gets a 404
                    // with no body, which is how the missing-file case below is produced.
                    boolean found = x.getRequestURI().getPath().equals("/clip");
                    // The server's own mixed-case type is sent back; the test expects the player
                    // to report it as "audio/x-wav".
                    x.getResponseHeaders().add("Content-Type", "Audio/X-Wav");
                    x.sendResponseHeaders(found ? 200 : 404, found ? clip.length : -1);
                    x.getResponseBody().write(found ? clip : new byte[0]);
                    x.close();
                }
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            try {
                Player p = player(base + "/clip");
                p.realize();
                report("http", p.getDuration() + " " + p.getContentType());
                close(p);
                try {
                    Manager.createPlayer(base + "/gone.wav");
                } catch (Exception e) {
                    report("httpMissing", e);
                }
            } finally {
                // In the finally block, so the server stops even when a player call throws.
                server.stop(0);
            }
        }

        /** The suite's record store "sounds" holds the clip as record 1. */
        private void rms() throws Exception {
            File root = Files.createTempDirectory("rms").toFile();
            // Set before the rms player is made, so that the record store lookup finds the
            // temporary folder.
            System.setProperty("rms.root", root.getPath());
            new File(root, "sounds").mkdir();
            // The file "sounds/1" under the root stands for record 1 of the store "sounds".
            FileOutputStream out = new FileOutputStream(new File(root, "sounds/1"));
            out.write(clip());
            out.close();
            // The last part of the locator names the content type with a dot in place of the
            // slash; the test expects the player to report it as "audio/x-wav".
            Player p = player("rms://sounds/1/audio.x-wav");
            p.realize();
            report("rms", p.getDuration() + " " + p.getContentType());
            close(p);
            try {
                // Record 2 was never written, so this is expected to throw an IOException.
                Manager.createPlayer("rms://sounds/2/audio.x-wav");
            } catch (Exception e) {
                report("rmsMissing", e);
            }
        }

        private void lifecycle(Player p) throws Exception {
            StringBuffer states = new StringBuffer();
            p.realize();
            // The states use the Player constants: REALIZED 200, PREFETCHED 300, STARTED 400 and
            // CLOSED 0, giving "200,300,400,300,200,0" in the order of this method.
            states.append(p.getState());
            report("timeBase", p.getTimeBase() == Manager.getSystemTimeBase());
            try {
                // Only the system time base is expected to be accepted, so a TimeBase of our own
                // is refused with a MediaException.
                p.setTimeBase(new TimeBase() {
                    public long getTime() {
                        return 0;
                    }
                });
            } catch (Exception e) {
                report("foreignTimeBase", e);
            }
            p.prefetch();
            states.append(",").append(p.getState());
            p.start();
            states.append(",").append(p.getState());
            try {
                // The loop count can't be changed while the player is started, which is why it is
                // only set after stop().
                p.setLoopCount(2);
            } catch (Exception e) {
                report("loopCountWhenStarted", e);
            }
            p.stop();
            states.append(",").append(p.getState());
            // Moves playback to the middle of the clip, so the next start is expected to report
            // started:50000.
            report("setMediaTime", p.setMediaTime(50000) + " " + p.getMediaTime());
            // With two loops the player plays from 50000 to the end, then the whole clip again, so
            // two endOfMedia events come at 100000.
            p.setLoopCount(2);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            // Muting and setting the level each send a volumeChanged event carrying the control,
            // which shows up as the two "volumeChanged:volume" entries in the test.
            vc.setMute(true);
            report("volume", vc.setLevel(30) + " " + vc.getLevel() + " " + vc.isMuted() + " "
                + (p.getControls()[0] == vc));
            p.start();
            // The time carried by "stopped" depends on when stop() ran, so it is cut off before
            // the events are compared.
            report("lifecycle", events("endOfMedia:100000,endOfMedia").replaceFirst("stopped:[0-9]+", "stopped"));
            p.deallocate();
            states.append(",").append(p.getState());
            p.close();
            // Closing a second time is expected to have no effect; the test expects a single
            // "closed" event.
            p.close();
            states.append(",").append(p.getState());
            report("states", states);
            report("closed", events("closed"));
            try {
                p.start();
            } catch (Exception e) {
                report("startWhenClosed", e);
            }
        }

        private void mistakes() throws Exception {
            // A null locator is expected to throw an IllegalArgumentException; a protocol the
            // phone lacks, or no protocol at all, is expected to throw a MediaException.
            String[][] locators = {{"nullLocator", null}, {"unknownProtocol", "foo://x.wav"}, {"noProtocol", "clip.wav"}};
            for (String[] l : locators) {
                try {
                    Manager.createPlayer(l[1]);
                } catch (Exception e) {
                    report(l[0], e);
                }
            }
            try {
                // Three bytes are no WAV data, so this is expected to throw a MediaException.
                Manager.createPlayer(new ByteArrayInputStream(new byte[] {1, 2, 3}), "audio/x-wav");
            } catch (Exception e) {
                report("notWav", e);
            }
            try {
                Manager.createPlayer(new ByteArrayInputStream(clip()), null);
            } catch (Exception e) {
                report("nullType", e);
            }
            try {
                Manager.createPlayer(new ByteArrayInputStream(clip()), "audio/x-unknown");
            } catch (Exception e) {
                report("unknownType", e);
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(clip()), "audio/x-wav");
            try {
                // Controls are only available from the REALIZED state onwards, so asking an
                // unrealized player for them is expected to throw.
                p.getControls();
            } catch (Exception e) {
                report("controlsWhenUnrealized", e);
            }
            try {
                // Zero is not a valid loop count, so this is expected to throw an
                // IllegalArgumentException.
                p.setLoopCount(0);
            } catch (Exception e) {
                report("loopCountZero", e);
            }
        }
    }

    /** MIDI, tuning (also of a MIDI file), recording and the camera (a trusted suite: no permission is asked). */
    public static class DeviceMIDlet extends Jobs {
        void jobs() throws Exception {
            Player midi = player("device://midi");
            midi.realize();
            MIDIControl mc = (MIDIControl) midi.getControl("MIDIControl");
            try {
                // MIDIControl queries need the player to be prefetched, so asking while it is only
                // realized is expected to throw.
                mc.getProgram(0);
            } catch (Exception e) {
                report("midiWhenRealized", e);
            }
            midi.prefetch();
            // A program change on channel 0 to program 5, which getProgram(0) later reports as
            // bank 0 and program 5.
            mc.shortMidiEvent(0xC0, 5, 0);
            mc.setChannelVolume(1, 100);
            // Sends three bytes starting at offset 1: a control change on channel 0 that sets its
            // volume to 64. The call returns the count sent, 3, and channel 0 then reads back as
            // 64.
            int sent = mc.longMidiEvent(new byte[] {0, (byte) 0xB0, 7, 64}, 1, 3);
            report("midi", join(mc.getProgram(0)) + " " + mc.getProgramName(0, 5) + " " + mc.getChannelVolume(1)
                + " " + sent + " " + mc.getChannelVolume(0) + " " + join(mc.getBankList(false)) + " "
                + mc.getProgramList(0).length + " " + mc.getKeyName(0, 0, 60) + " " + mc.isBankQuerySupported());
            try {
                // MIDI channels run from 0 to 15, so 16 is expected to throw an
                // IllegalArgumentException.
                mc.setChannelVolume(16, 1);
            } catch (Exception e) {
                report("midiChannel16", e);
            }
            PitchControl pc = (PitchControl) midi.getControl("PitchControl");
            RateControl rc = (RateControl) midi.getControl("RateControl");
            TempoControl tc = (TempoControl) midi.getControl("TempoControl");
            // Each value is outside the limits the test expects: pitch is clamped to 12000 out of
            // plus or minus 12000, rate to a maximum of 200000 with a minimum of 50000, and tempo
            // up to 10000.
            report("tuning", pc.setPitch(20000) + " " + pc.getMinPitch() + " " + rc.setRate(300000) + " "
                + rc.getMinRate() + " " + tc.setTempo(5000) + " " + tc.getTempo());
            close(midi);

            // a MIDI file at 100 bpm (tempo 600000 us a beat), 384 ticks of 96 a beat long
            Player song = Manager.createPlayer(new ByteArrayInputStream(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6,
                0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, -1, 0x51, 3, 9, 0x27, -64, -125, 0, -1, 0x2F, 0}),
                "audio/midi");
            song.realize();
            TempoControl songTempo = (TempoControl) song.getControl("TempoControl");
            // Read before setTempo, so this is the file's own tempo: 100000, which is 100 beats a
            // minute times 1000.
            int fileTempo = songTempo.getTempo();
            // Twice the file's tempo, so media time is expected to run at about 2000 microseconds
            // for each real millisecond.
            songTempo.setTempo(200000);
            long began = System.currentTimeMillis();
            song.start();
            Thread.sleep(1000);
            // media microseconds a real millisecond
            report("songTempo", fileTempo + " " + song.getDuration() + " "
                + song.getMediaTime() / (System.currentTimeMillis() - began));
            close(song);

            Player mic = player("capture://audio");
            mic.realize();
            RecordControl rec = (RecordControl) mic.getControl("RecordControl");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            rec.setRecordStream(out);
            // Recording starts before the player, so the output holds everything captured during
            // the 250 ms sleep.
            rec.startRecord();
            mic.start();
            Thread.sleep(250);
            rec.commit();
            byte[] wav = out.toByteArray();
            // A WAV file starts with "RIFF", and it must be longer than its 44-byte header plus
            // 1600 bytes for this to print true.
            report("recorded", rec.getContentType() + " " + new String(wav, 0, 4) + " " + (wav.length > 44 + 1600));
            // A stream that fails on every write, so commit is expected to throw an IOException.
            rec.setRecordStream(new OutputStream() {
                public void write(int b) throws IOException {
                    throw new IOException("full");
                }
            });
            rec.startRecord();
            try {
                rec.commit();
            } catch (IOException e) {
                report("fullStream", e);
            }
            // The %20 is expected to be decoded: the recordingThroughRecordControl test looks for
            // "clips/one take.wav" in the media.files folder.
            rec.setRecordLocation("file:///clips/one%20take.wav");
            rec.startRecord();
            rec.stopRecord();
            mic.close();
            // Recording times vary, so they are removed before the events are compared.
            report("recordEvents", events("closed").replaceAll(":[0-9]+", ""));

            Player camera = player("capture://video");
            camera.realize();
            VideoControl vc = (VideoControl) camera.getControl("VideoControl");
            vc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
            camera.start();
            // A null encoding takes the default, and the result is read back as an image, 160x120
            // in the test.
            byte[] png = vc.getSnapshot(null);
            Image shot = Image.createImage(png, 0, png.length);
            report("snapshot", shot.getWidth() + "x" + shot.getHeight());
            try {
                // GIF is not an encoding the phone offers, so this is expected to throw a
                // MediaException.
                vc.getSnapshot("encoding=gif");
            } catch (Exception e) {
                report("snapshotGif", e);
            }
            try {
                // A live camera has no position to seek to, so this is expected to throw a
                // MediaException.
                camera.setMediaTime(0);
            } catch (Exception e) {
                report("cameraMediaTime", e);
            }
            close(camera);
        }
    }

    /** Capture in an untrusted suite: the user refuses the microphone and allows the camera. */
    public static class PermissionMIDlet extends Jobs {
        void jobs() throws Exception {
            try {
                // The phone's script refuses this prompt, so the expected result is a
                // SecurityException.
                Manager.createPlayer("capture://audio");
            } catch (Exception e) {
                report("microphone", e);
            }
            // The camera prompt is allowed, so a player comes back, still UNREALIZED (state 100).
            report("camera", Manager.createPlayer("capture://video").getState());
        }
    }

    /** Video in a Form item and on a Canvas (full screen, display size), frame positioning; two players. */
    public static class VideoMIDlet extends Jobs {
        /** An MPEG-1 stream of 96x72 pictures at 25 frames a second: a sequence header and 25 pictures. */
        static byte[] video() {
            // 12 bytes hold the header, followed by 6 bytes for each of the 25 pictures.
            byte[] b = new byte[12 + 25 * 6];
            byte[] header = {0, 0, 1, (byte) 0xB3, 0x06, 0x00, 0x48, 0x13};
            System.arraycopy(header, 0, b, 0, header.length);
            for (int k = 0; k < 25; k++) {
                // In each 6-byte picture only the third byte is set, to 1; the rest stay zero.
                b[12 + 6 * k + 2] = 1;
            }
            return b;
        }

        void jobs() throws Exception {
            Player p = Manager.createPlayer(new ByteArrayInputStream(video()), "video/mpeg");
            p.addPlayerListener(this);
            p.realize();
            VideoControl vc = (VideoControl) p.getControl("VideoControl");
            Form form = new Form("Video");
            // In GUI mode without an argument the control returns an Item, which the test expects
            // to be a VideoFrameItem.
            Item item = (Item) vc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
            form.append(item);
            display.setCurrent(form);
            // Half of the 96x72 source size; the display size is reported back on the next line.
            vc.setDisplaySize(48, 36);
            report("item", vc.getSourceWidth() + "x" + vc.getSourceHeight() + " " + vc.getDisplayWidth() + "x"
                + vc.getDisplayHeight() + " " + item.getClass().getName());
            try {
                // Display mode can only be set once for each control, so a second call is expected
                // to throw an IllegalStateException.
                vc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
            } catch (Exception e) {
                report("secondDisplayMode", e);
            }
            p.start();
            // 25 pictures at 25 frames a second make one second, so the test expects the ending at
            // 1000000.
            report("videoEvents", events("endOfMedia"));
            FramePositioningControl fpc = (FramePositioningControl) p.getControl("FramePositioningControl");
            // With 40000 microseconds a frame, seeking to frame 10 gives media time 400000.
            // Skipping 100 frames stops at 14, and time 600000 maps to frame 15. There is no frame
            // 25, so mapping it returns -1.
            report("frames", fpc.seek(10) + " " + p.getMediaTime() + " " + fpc.skip(100) + " " + fpc.mapFrameToTime(10)
                + " " + fpc.mapTimeToFrame(600000) + " " + fpc.mapFrameToTime(25));
            // The snapshot keeps the source width of 96, not the 48-pixel display width.
            byte[] png = vc.getSnapshot("png");
            report("frameSnapshot", Image.createImage(png, 0, png.length).getWidth());

            Canvas canvas = new Canvas() {
                protected void paint(Graphics g) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            };
            display.setCurrent(canvas);
            Player q = Manager.createPlayer(new ByteArrayInputStream(video()), "video/mpeg");
            q.realize();
            // The second player's control; the eachVideoControlSpeaksForItsPlayer test checks that
            // the first control still reports 48x36 afterwards.
            VideoControl direct = (VideoControl) q.getControl("VideoControl");
            direct.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            direct.setDisplayLocation(10, 20);
            direct.setVisible(true);
            q.start();
            // Full screen takes the whole 128x96 canvas at x 0. Turning it off goes back to the
            // 96x72 source size at the location x of 10 set above.
            direct.setDisplayFullScreen(true);
            String full = direct.getDisplayWidth() + "x" + direct.getDisplayHeight() + " at " + direct.getDisplayX();
            direct.setDisplayFullScreen(false);
            report("fullScreen", full + ", " + direct.getDisplayWidth() + "x" + direct.getDisplayHeight() + " at "
                + direct.getDisplayX() + " of " + canvas.getWidth() + "x" + canvas.getHeight());
            report("firstControl", vc.getDisplayWidth() + "x" + vc.getDisplayHeight());
            // Added only now, so the only event that events() below waits for is the sizeChanged
            // that setDisplaySize sends.
            q.addPlayerListener(this);
            direct.setDisplaySize(64, 48);
            events("sizeChanged");
            canvas.repaint();
            // Forces the canvas to paint with the video before the players close;
            // directVideoStaysInsideItsDisplaySize reads the last screen taken before q is closed.
            canvas.serviceRepaints();
            q.close();
            p.close();
        }
    }

    /**
     * One run for each MIDlet class, shared by every test that asks about it; run() is
     * synchronized so that two tests can't start the same MIDlet twice.
     */
    private static final Map<Class, PhoneRun> RUNS = new HashMap<Class, PhoneRun>();
    /** The phone's folder for record locations. */
    private static File files;

    private static synchronized PhoneRun run(Class midlet) throws Exception {
        PhoneRun run = RUNS.get(midlet);
        if (run == null) {
            // Made only once, so all runs and the recording test share the same media.files
            // folder.
            files = files != null ? files : Files.createTempDirectory("media-files").toFile();
            // An empty script with a 30-second limit; the securityDomain setting means no
            // permission prompts appear, and media.files points record locations at the shared
            // folder.
            run = PhoneRun.run(midlet.getName(), "", 30000, "--set", "securityDomain=trusted", "--set",
                "media.files=" + files);
            RUNS.put(midlet, run);
        }
        return run;
    }

    private static String value(Class midlet, String key) throws Exception {
        PhoneRun run = run(midlet);
        for (String line : run.output.split("\n")) {
            if (line.startsWith("midlet " + key + "=")) {
                // The first matching line is used; 8 is the length of "midlet " plus "=".
                return line.substring(key.length() + 8).trim();
            }
        }
        // When the key is missing, the whole output is appended, so a failed assertion shows what
        // the MIDlet printed.
        return "(no " + key + ") " + run.output;
    }

    static String join(Object values) {
        StringBuffer b = new StringBuffer();
        // Reflection lets this handle both Object and primitive arrays, such as the int[] from
        // getProgram, which {0, 5} turns into "0,5".
        int n = java.lang.reflect.Array.getLength(values);
        for (int k = 0; k < n; k++) {
            b.append(k == 0 ? "" : ",").append(java.lang.reflect.Array.get(values, k));
        }
        return b.toString();
    }

    @Test
    public void supportedContentTypesAndProtocols() throws Exception {
        assertEquals("audio/x-wav,audio/wav,audio/x-tone-seq,audio/midi,audio/mid,video/mpeg",
            value(AudioMIDlet.class, "types"));
        assertEquals("http,resource,rms,capture", value(AudioMIDlet.class, "protocols"));
        assertEquals("audio/x-tone-seq,audio/midi,audio/mid", value(AudioMIDlet.class, "deviceTypes"));
    }

    @Test
    public void playToneSendsTheToneWithTheVolumeClamped() throws Exception {
        assertEquals(1, run(AudioMIDlet.class).requests(".mma.media.MMAManager.playTone 69 100 100").size());
        assertEquals("IllegalArgumentException", value(AudioMIDlet.class, "badNote"));
    }

    @Test
    public void toneSequencePlaysThroughToneControl() throws Exception {
        assertEquals("durationUpdated:0,durationUpdated:500000,started:0,endOfMedia:500000",
            value(AudioMIDlet.class, "toneSequence"));
        assertEquals("IllegalArgumentException", value(AudioMIDlet.class, "noVersion"));
        assertEquals("IllegalStateException", value(AudioMIDlet.class, "sequenceWhenPrefetched"));
    }

    @Test
    public void playerFromAnInputStreamPlaysToTheEnd() throws Exception {
        assertEquals("100000 audio/x-wav durationUpdated:100000,started:0,endOfMedia:100000",
            value(AudioMIDlet.class, "stream"));
    }

    @Test
    public void playerFromAResource() throws Exception {
        assertEquals("100000 audio/x-wav", value(AudioMIDlet.class, "resource"));
    }

    @Test
    public void playerOverHttpTakesTheServersType() throws Exception {
        assertEquals("100000 audio/x-wav", value(AudioMIDlet.class, "http"));
        assertEquals("IOException", value(AudioMIDlet.class, "httpMissing"));
    }

    @Test
    public void playerFromARecordStore() throws Exception {
        assertEquals("100000 audio/x-wav", value(AudioMIDlet.class, "rms"));
        assertEquals("IOException", value(AudioMIDlet.class, "rmsMissing"));
    }

    @Test
    public void lifecycleWithListenerEvents() throws Exception {
        assertEquals("200,300,400,300,200,0", value(AudioMIDlet.class, "states"));
        assertEquals("50000 50000", value(AudioMIDlet.class, "setMediaTime"));
        assertEquals("durationUpdated:100000,started:0,stopped,volumeChanged:volume,volumeChanged:volume,"
            + "started:50000,endOfMedia:100000,endOfMedia:100000", value(AudioMIDlet.class, "lifecycle"));
        assertEquals("closed", value(AudioMIDlet.class, "closed"));
        assertEquals("true", value(AudioMIDlet.class, "timeBase"));
        assertEquals("MediaException", value(AudioMIDlet.class, "foreignTimeBase"));
    }

    @Test
    public void volumeControl() throws Exception {
        assertEquals("30 30 true true", value(AudioMIDlet.class, "volume"));
    }

    @Test
    public void stopTimeControlStopsAtTheTime() throws Exception {
        assertEquals("durationUpdated:100000,started:0,stoppedAtTime:50000 50000 true",
            value(AudioMIDlet.class, "stopTime"));
    }

    @Test
    public void locatorsAndContentTypesThatMakeNoPlayer() throws Exception {
        String[][] expected = {{"nullLocator", "IllegalArgumentException"}, {"unknownProtocol", "MediaException"},
            {"noProtocol", "MediaException"}, {"unknownType", "MediaException"}, {"notWav", "MediaException"},
            {"nullType", "MediaException"}};
        for (String[] e : expected) {
            assertEquals(e[0], e[1], value(AudioMIDlet.class, e[0]));
        }
    }

    @Test
    public void stateChecksThrowIllegalStateException() throws Exception {
        String[][] expected = {{"loopCountWhenStarted", "IllegalStateException"},
            {"startWhenClosed", "IllegalStateException"}, {"controlsWhenUnrealized", "IllegalStateException"},
            {"loopCountZero", "IllegalArgumentException"}, {"midiWhenRealized", "IllegalStateException"}};
        for (String[] e : expected) {
            Class midlet = e[0].startsWith("midi") ? DeviceMIDlet.class : AudioMIDlet.class;
            assertEquals(e[0], e[1], value(midlet, e[0]));
        }
    }

    @Test
    public void captureAsksForPermission() throws Exception {
        // Each prompt is answered after its commands appear: No to the microphone prompt, then Yes
        // to the camera prompt.
        PhoneRun run = PhoneRun.run(PermissionMIDlet.class.getName(),
            "wait addCommand 2\nidle\ncommand No\nwait addCommand 4\nidle\ncommand Yes\n", 30000);
        assertTrue(run.output, run.output.contains("midlet microphone=SecurityException\nmidlet camera=100\n"));
    }

    @Test
    public void midiControlOnTheMidiDevice() throws Exception {
        // In order: bank and program of channel 0, the program name, channel 1's volume, bytes
        // sent, channel 0's volume, the bank list, the number of programs, the key name and bank
        // query support.
        assertEquals("0,5 Piano 6 100 3 64 0 128 null true", value(DeviceMIDlet.class, "midi"));
        assertEquals("IllegalArgumentException", value(DeviceMIDlet.class, "midiChannel16"));
    }

    @Test
    public void pitchRateAndTempoControls() throws Exception {
        assertEquals("12000 -12000 200000 50000 10000 10000", value(DeviceMIDlet.class, "tuning"));
    }

    @Test
    public void tempoStartsAtTheFilesAndScalesPlayback() throws Exception {
        String[] v = value(DeviceMIDlet.class, "songTempo").split(" ");
        assertEquals("100000 2400000", v[0] + " " + v[1]);
        // twice the file's tempo: 2000 media microseconds a real millisecond, less the time the requests took
        int speed = Integer.parseInt(v[2]);
        // The upper bound of 2000 is exactly double speed; the lower bound leaves room for the
        // time the requests took.
        assertTrue(v[2], speed > 1700 && speed <= 2000);
        assertTrue(run(DeviceMIDlet.class).requests(".mma.media.MMAManager.setTempo").contains(
            ".mma.media.MMAManager.setTempo 2 200000"));
    }

    @Test
    public void recordingThroughRecordControl() throws Exception {
        assertEquals("audio/x-wav RIFF true", value(DeviceMIDlet.class, "recorded"));
        assertEquals("IOException", value(DeviceMIDlet.class, "fullStream"));
        assertEquals("started,recordStarted,recordStopped,recordStarted,recordStopped,recordStarted,recordStopped,"
            + "closed", value(DeviceMIDlet.class, "recordEvents"));
        assertTrue(new File(files, "clips/one take.wav").length() >= 44);
    }

    @Test
    public void snapshotThroughTheCamera() throws Exception {
        assertEquals("160x120", value(DeviceMIDlet.class, "snapshot"));
        assertEquals("MediaException", value(DeviceMIDlet.class, "snapshotGif"));
        assertEquals("MediaException", value(DeviceMIDlet.class, "cameraMediaTime"));
    }

    @Test
    public void videoShownInAFormItem() throws Exception {
        assertEquals("96x72 48x36 javax.microedition.lcdui.VideoFrameItem", value(VideoMIDlet.class, "item"));
        assertEquals("IllegalStateException", value(VideoMIDlet.class, "secondDisplayMode"));
        assertTrue(value(VideoMIDlet.class, "videoEvents").endsWith("started:0,endOfMedia:1000000"));
        assertTrue(run(VideoMIDlet.class).requests(".lcdui.Graphics.drawImage 0 200001").size() > 0);
    }

    @Test
    public void sizeChangedCarriesTheVideoControl() throws Exception {
        assertTrue(value(VideoMIDlet.class, "videoEvents").contains("sizeChanged:video,"));
    }

    @Test
    public void eachVideoControlSpeaksForItsPlayer() throws Exception {
        // the first player's control, asked after the second player's was made
        assertEquals("48x36", value(VideoMIDlet.class, "firstControl"));
    }

    @Test
    public void directVideoStaysInsideItsDisplaySize() throws Exception {
        // setDisplaySize(64, 48) at 10,20 of the canvas (screen 10,34): the last screen before the player closes
        // shows the black frame there, drawn with the control's display area as its clip
        PhoneRun run = run(VideoMIDlet.class);
        // The second player's close is the anchor; the loop walks back from it to the last refresh
        // that wrote a screen file.
        int close = run.requests.indexOf(".mma.media.MMAManager.close 2"), at = close;
        while (!run.requests.get(at).matches(".*refresh.* -> screen-.*")) {
            at--;
        }
        String line = run.requests.get(at);
        BufferedImage s = ImageIO.read(new File(run.dir, line.substring(line.indexOf("screen-"))));
        // Walks back from the same close to the last drawing of the video frame and checks its
        // clip and position.
        for (at = close; !run.requests.get(at).contains("drawImage 0 200002"); at--) {
        }
        assertEquals(".lcdui.Graphics.drawImage 0 200002 [10,34,64,48] 10 34 20", run.requests.get(at));
        // The corners 10,34 and 73,81 lie inside the 64x48 area, since 10 plus 63 is 73 and 34
        // plus 47 is 81, so they must be black. 74,34 and 10,82, one pixel past the edges, and
        // 100,100 must stay the canvas white.
        int[][] xyc = {{10, 34, 0}, {73, 81, 0}, {74, 34, 0xFFFFFF}, {10, 82, 0xFFFFFF}, {100, 100, 0xFFFFFF}};
        for (int[] p : xyc) {
            assertEquals(p[0] + "," + p[1], p[2], s.getRGB(p[0], p[1]) & 0xFFFFFF);
        }
    }

    @Test
    public void videoFullScreenOnACanvas() throws Exception {
        assertEquals("128x96 at 0, 96x72 at 10 of 128x96", value(VideoMIDlet.class, "fullScreen"));
    }

    @Test
    public void framePositioningControl() throws Exception {
        assertEquals("10 400000 14 400000 15 -1", value(VideoMIDlet.class, "frames"));
        assertEquals("96", value(VideoMIDlet.class, "frameSnapshot"));
    }
}
