/*
 * STAND-IN for the phone host's media decoders, which can't be had here. It is not part of the runtime.
 *
 * What the stand-in media engine (MediaEngine) reads off the media it is given: the duration of a
 * WAV clip, a tone sequence (ToneControl format) or a MIDI file (and its tempo), and the picture
 * size, frame rate and frame count of an MPEG-1 video stream. It also makes what the phone's
 * microphone and camera would give: a recorded WAV clip (a 440 Hz square wave) and a numbered
 * test-pattern frame (the snapshot of the camera or a video).
 */
package stub.phone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

final class MediaContent {
    static final long UNKNOWN = -1;
    /** MPEG-1 frame_rate_code to frames per second, as numerator and denominator. */
    private static final int[][] RATES = {
        {0, 1}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1},
    };

    /** Duration in microseconds, or UNKNOWN. */
    long duration = UNKNOWN;
    /** MIDI only: the file's first tempo in milli-beats per minute (120000 without one). */
    int tempo = 120000;
    /** Video only: picture size, frame rate (rateNum / rateDen per second) and frame count. */
    int width, height, rateNum, rateDen = 1, frames;

    /** Reads media of the given kind (a MediaEngine player class); null if it is not such media. */
    static MediaContent parse(String kind, byte[] data) {
        try {
            MediaContent c = new MediaContent();
            if (kind.equals(MediaEngine.SAMPLED)) {
                c.duration = wavDuration(data);
            } else if (kind.equals(MediaEngine.TONE)) {
                c.duration = toneDuration(data);
            } else if (kind.equals(MediaEngine.MIDI)) {
                c.duration = c.midiDuration(data);
            } else if (kind.equals(MediaEngine.VIDEO)) {
                c.mpeg(data);
            } else {
                return null;
            }
            return c.duration == UNKNOWN ? null : c;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** RIFF/WAVE: the "data" chunk's length over the byte rate of the "fmt " chunk. */
    private static long wavDuration(byte[] d) {
        if (d.length < 12 || !ascii(d, 0, "RIFF") || !ascii(d, 8, "WAVE")) {
            return UNKNOWN;
        }
        long byteRate = 0;
        for (int k = 12; k + 8 <= d.length; ) {
            int size = le(d, k + 4, 4);
            if (ascii(d, k, "fmt ")) {
                byteRate = le(d, k + 16, 4) & 0xFFFFFFFFL;
            } else if (ascii(d, k, "data") && byteRate > 0) {
                return Math.min(size & 0xFFFFFFFFL, d.length - k - 8) * 1000000L / byteRate;
            }
            k += 8 + size + (size & 1);
        }
        return UNKNOWN;
    }

    /**
     * A tone sequence: VERSION 1, then an optional TEMPO (beats per minute / 4) and RESOLUTION
     * (units per whole note), block definitions, and at least one event.
     *
     * @throws IllegalArgumentException if the sequence is malformed
     */
    static long toneDuration(byte[] s) {
        try {
            if (s[0] != -2 || s[1] != 1) {
                throw new IllegalArgumentException("the sequence must start with VERSION 1");
            }
            int[] at = {2};
            int tempo = 30, resolution = 64;
            if (s.length > at[0] && s[at[0]] == -3) {
                tempo = range(s[at[0] + 1], 5, 127, "tempo");
                at[0] += 2;
            }
            if (s.length > at[0] && s[at[0]] == -4) {
                resolution = range(s[at[0] + 1], 1, 127, "resolution");
                at[0] += 2;
            }
            long[] blocks = new long[128];
            java.util.Arrays.fill(blocks, -1);
            long units = 0;
            boolean events = false;
            while (at[0] < s.length) {
                if (s[at[0]] == -5) {
                    int b = range(s[at[0] + 1], 0, 127, "block number");
                    at[0] += 2;
                    long u = 0;
                    while (s[at[0]] != -6) {
                        u += toneEvent(s, at, blocks);
                    }
                    if (s[at[0] + 1] != b) {
                        throw new IllegalArgumentException("block " + b + " ends as " + s[at[0] + 1]);
                    }
                    at[0] += 2;
                    blocks[b] = u;
                } else {
                    units += toneEvent(s, at, blocks);
                    events = true;
                }
            }
            if (!events) {
                throw new IllegalArgumentException("the sequence plays nothing");
            }
            return units * 60000000L / ((long) tempo * resolution);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("the sequence ends early");
        }
    }

    /** One event of a tone sequence; returns its length in resolution units. */
    private static long toneEvent(byte[] s, int[] at, long[] blocks) {
        int code = s[at[0]], arg = s[at[0] + 1];
        at[0] += 2;
        if (code == -7) {
            if (arg < 0 || blocks[arg] < 0) {
                throw new IllegalArgumentException("block " + arg + " is not defined");
            }
            return blocks[arg];
        } else if (code == -8) {
            range(arg, 0, 100, "volume");
            return 0;
        } else if (code == -9) {
            range(arg, 2, 127, "repeat");
            return arg * toneEvent(s, at, blocks);
        }
        range(code, -1, 127, "note");
        return range(arg, 1, 127, "duration");
    }

    private static int range(int v, int min, int max, String what) {
        if (v < min || v > max) {
            throw new IllegalArgumentException("bad " + what + " " + v);
        }
        return v;
    }

    /** A standard MIDI file: the longest track in ticks, at the file's first tempo, which is kept. */
    private long midiDuration(byte[] d) {
        if (!ascii(d, 0, "MThd") || (be(d, 12, 2) & 0x8000) != 0) {
            return UNKNOWN;
        }
        int tracks = be(d, 10, 2), division = be(d, 12, 2);
        long tempo = -1, longest = 0;
        int k = 8 + be(d, 4, 4);
        for (int t = 0; t < tracks; t++) {
            if (!ascii(d, k, "MTrk")) {
                return UNKNOWN;
            }
            int end = k + 8 + be(d, k + 4, 4);
            long ticks = 0;
            int status = 0;
            int[] at = {k + 8};
            while (at[0] < end) {
                ticks += varLength(d, at);
                int b = d[at[0]] & 255;
                if (b == 0xFF) {
                    int type = d[at[0] + 1] & 255;
                    at[0] += 2;
                    int len = varLength(d, at);
                    if (type == 0x51 && tempo < 0) {
                        tempo = be(d, at[0], 3);
                    }
                    at[0] += len;
                } else if (b == 0xF0 || b == 0xF7) {
                    at[0]++;
                    at[0] += varLength(d, at);
                } else {
                    if (b >= 0x80) {
                        status = b;
                        at[0]++;
                    }
                    at[0] += (status & 0xE0) == 0xC0 ? 1 : 2;
                }
            }
            longest = Math.max(longest, ticks);
            k = end;
        }
        if (tempo > 0) {
            this.tempo = (int) (60000000000L / tempo);
        }
        return longest * (tempo < 0 ? 500000 : tempo) / division;
    }

    private static int varLength(byte[] d, int[] at) {
        int v = 0, b;
        do {
            b = d[at[0]++];
            v = (v << 7) | (b & 127);
        } while (b < 0);
        return v;
    }

    /** MPEG-1 video: the sequence header gives size and frame rate; frames are picture start codes. */
    private void mpeg(byte[] d) {
        for (int k = 0; k + 3 < d.length; k++) {
            if (d[k] != 0 || d[k + 1] != 0 || d[k + 2] != 1) {
                continue;
            }
            if ((d[k + 3] & 255) == 0xB3 && rateNum == 0) {
                width = ((d[k + 4] & 255) << 4) | ((d[k + 5] & 255) >> 4);
                height = ((d[k + 5] & 15) << 8) | (d[k + 6] & 255);
                int code = d[k + 7] & 15;
                if (code < 1 || code >= RATES.length) {
                    return;
                }
                rateNum = RATES[code][0];
                rateDen = RATES[code][1];
            } else if (d[k + 3] == 0 && rateNum > 0) {
                frames++;
            }
        }
        if (rateNum > 0 && frames > 0 && width > 0 && height > 0) {
            duration = frameTime(frames);
        }
    }

    /** The media time at which a frame starts. */
    long frameTime(int frame) {
        return frame * 1000000L * rateDen / rateNum;
    }

    /** The frame shown at a media time. */
    int frameAt(long time) {
        return (int) Math.min(frames - 1, time * rateNum / (1000000L * rateDen));
    }

    /** What the microphone recorded in the given time: 8 kHz, 8-bit mono PCM in a WAV file. */
    static byte[] recordedWav(long micros) {
        int n = (int) (micros * 8000 / 1000000);
        byte[] w = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(), 0, w, 0, 4);
        putLe(w, 4, 36 + n);
        System.arraycopy("WAVEfmt ".getBytes(), 0, w, 8, 8);
        putLe(w, 16, 16);
        putLe(w, 20, 1 | (1 << 16)); // PCM, one channel
        putLe(w, 24, 8000);
        putLe(w, 28, 8000);
        putLe(w, 32, 1 | (8 << 16)); // block align 1, 8 bits
        System.arraycopy("data".getBytes(), 0, w, 36, 4);
        putLe(w, 40, n);
        for (int k = 0; k < n; k++) {
            w[44 + k] = (byte) ((k / 9) % 2 == 0 ? 0xA0 : 0x60);
        }
        return w;
    }

    /** A test-pattern frame: the frame number on a background whose colour steps with it. */
    static BufferedImage frame(int w, int h, int number) {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((number % 12) / 12f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawString(Integer.toString(number), 4, Math.min(h - 2, 14));
        g.dispose();
        return img;
    }

    /** Encodes an image as "png", "bmp" or "jpeg" (also "encoding=png&..."); null for another type. */
    static byte[] encode(BufferedImage img, String type) throws IOException {
        String t = type.startsWith("encoding=") ? type.substring(9) : type;
        t = t.indexOf('&') < 0 ? t : t.substring(0, t.indexOf('&'));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!(t.equals("png") || t.equals("bmp") || t.equals("jpeg")) || !ImageIO.write(img, t, out)) {
            return null;
        }
        return out.toByteArray();
    }

    private static boolean ascii(byte[] d, int at, String s) {
        if (at < 0 || at + s.length() > d.length) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (d[at + k] != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int le(byte[] d, int at, int n) {
        int v = 0;
        for (int k = n - 1; k >= 0; k--) {
            v = (v << 8) | (d[at + k] & 255);
        }
        return v;
    }

    private static int be(byte[] d, int at, int n) {
        int v = 0;
        for (int k = 0; k < n; k++) {
            v = (v << 8) | (d[at + k] & 255);
        }
        return v;
    }

    private static void putLe(byte[] d, int at, int v) {
        for (int k = 0; k < 4; k++) {
            d[at + k] = (byte) (v >>> (8 * k));
        }
    }
}
