/*
 * Checks the phone's Canvas, Graphics, Image, Font and GameCanvas work by running three MIDlets
 * through PhoneRun with scripted keys, pointer events and screen saves. Each MIDlet runs only
 * once, on first use, and every test that needs it shares that Run. A test reads three things:
 * "midlet key=value" output lines, PNG screens saved by name, and the phone request log. Pixel
 * checks go through at(), which shifts canvas y down by the 14-row status zone. Only the
 * full-screen checks read raw screen rows.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.Test;

import stub.phone.PhoneRun;

/**
 * Canvas, Graphics, images, fonts and GameCanvas, each run through MIDPMain on the
 * stand-in phone (PaintMIDlet, InputMIDlet, GameMIDlet). Pixels are read from the saved screens at
 * canvas coordinates: the canvas pane starts at screen row 14 unless full-screen.
 */
public class CanvasJobsTest {

    /**
     * Colours are 24-bit RGB with no alpha, because at() masks alpha off before comparing.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF, BLACK = 0;
    /** The rgb.png test image, [row][column]. */
    private static final int[][] RGB = {{RED, GREEN, BLUE}, {0xFFFF00, 0xFF00FF, 0x00FFFF}};

    /**
     * Each script holds a whole MIDlet run, so caching one Run per MIDlet makes later tests reuse
     * it instead of launching again.
     */
    private static Run paint, input, game;

    private static synchronized Run paint() throws Exception {
        if (paint == null) {
            // "save first" captures the first paint; key 1 then asks for a region repaint, and
            // "save region" captures the result.
            paint = new Run(PaintMIDlet.class, "wait refresh", "idle", "save first", "key 1", "idle", "save region");
        }
        return paint;
    }

    private static synchronized Run input() throws Exception {
        if (input == null) {
            // The # key is pressed twice, switching full-screen on and off again. * opens the
            // second canvas, and 1 is a key on that canvas, which returns to the main one.
            input = new Run(InputMIDlet.class, "wait refresh", "idle", "save normal", "press UP", "repeat UP",
                "release UP", "key 5", "pointer press 10 20", "pointer drag 12 22", "pointer release 14 24",
                "key #", "idle", "save full", "key #", "idle", "key *", "idle", "save other", "key 1", "idle",
                "save back");
        }
        return input;
    }

    private static synchronized Run game() throws Exception {
        if (game == null) {
            // Key 0 prints the key states while UP is held and again after it is released. # draws
            // off-screen, the "before" save shows nothing flushed yet, * flushes, 9 opens the
            // other canvas and 5 prints from it.
            game = new Run(GameMIDlet.class, "wait refresh", "idle", "press UP", "key FIRE", "key 0", "release UP",
                "key 0", "key #", "idle", "save before", "key *", "idle", "save after", "key 9", "idle", "key 5");
        }
        return game;
    }

    /** A MIDlet run on the stand-in phone: its "midlet key=value" lines, saved screens and requests. */
    private static final class Run {
        /**
         * Holds the finished run: its output text, its screen directory and its request log.
         */
        private final PhoneRun run;
        private final List<String> lines = new ArrayList<String>();

        Run(Class<?> midlet, String... script) throws Exception {
            // Each script step goes on its own line, with "kill" appended last so the MIDlet run
            // ends.
            StringBuffer steps = new StringBuffer();
            for (String s : script) {
                steps.append(s).append('\n');
            }
            run = PhoneRun.run(midlet.getName(), steps.append("kill\n").toString(), 30000);
            for (String l : run.output.split("\n")) {
                if (l.startsWith("midlet ")) {
                    // Strips the 7-character "midlet " prefix, so lines are kept as "key=value".
                    lines.add(l.substring(7));
                }
            }
        }

        List<String> lines() {
            return lines;
        }

        /**
         * Returns the value of the first line with this key, so a key printed several times yields
         * its earliest value. Returns null when the key never appears.
         */
        String value(String key) {
            for (String l : lines) {
                if (l.startsWith(key + "=")) {
                    return l.substring(key.length() + 1);
                }
            }
            return null;
        }

        BufferedImage screen(String name) throws Exception {
            // A save step named "first" is read from first.png in the run's directory.
            return ImageIO.read(new File(run.dir, name + ".png"));
        }

        String log() {
            // Requests are joined with newlines so a test can search them with contains or a
            // regex.
            return String.join("\n", run.requests);
        }
    }

    /** RGB of the pixel at canvas x, y (the pane below the 14-row status zone). */
    private static int at(BufferedImage img, int x, int y) {
        // Masks off alpha and adds 14 to y: canvas 4,4 is read at screen 4,18.
        return img.getRGB(x, y + 14) & 0xFFFFFF;
    }

    @Test
    public void canvasPaintsEachGraphicsCallAndARepaintedRegion() throws Exception {
        Run run = paint();
        BufferedImage s = run.screen("first");
        pixels(s, 4, 4, RED, 8, 4, WHITE,                      // fillRect
            10, 3, BLUE, 17, 3, BLUE, 13, 3, WHITE,            // drawRect
            48, 0, BLACK, 42, 0, WHITE, 48, 6, WHITE,          // drawRoundRect
            62, 6, 0xFF00FF, 56, 0, WHITE,                     // fillRoundRect
            76, 2, 0xFF8000, 76, 9, WHITE,                     // fillArc, upper half
            90, 0, BLACK, 90, 6, WHITE, 84, 0, WHITE,          // drawArc, whole circle
            100, 2, 0x00FFFF, 108, 10, WHITE,                  // fillTriangle
            118, 4, 0x808080);                                 // setGrayScale(128)
        // Counts green pixels over x 20..39 on row 2; a solid line would give 20, none would give
        // 0.
        int dots = 0;
        for (int x = 20; x < 40; x++) {
            dots += at(s, x, 2) == GREEN ? 1 : 0;
        }
        // The 6..14 bounds accept any dot pattern that leaves about half the pixels set.
        assertTrue("dotted line " + dots, dots >= 6 && dots <= 14);
        assertEquals("808080", run.value("gray"));

        // key 1: repaint(40, 60, 20, 10) and serviceRepaints; paint fills everything black
        assertEquals("40,60,20,10", run.value("regionClip"));
        assertEquals("1", run.value("servicedPaints"));
        BufferedImage r = run.screen("region");
        // The first screen is white at 50,64, so the black found there in the region screen comes
        // from the key 1 repaint.
        pixels(s, 50, 64, WHITE);
        // Black fills exactly x 40..59 and y 60..69 of the 40,60,20,10 region; every pixel one
        // step outside it stays white.
        pixels(r, 40, 60, BLACK, 59, 69, BLACK, 39, 64, WHITE, 60, 64, WHITE, 50, 59, WHITE, 50, 70, WHITE);
    }

    @Test
    public void imagesFromBytesResourceMutableCopyAndRGB() throws Exception {
        Run run = paint();
        BufferedImage s = run.screen("first");
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                // Images are 3x2, so BOTTOM | RIGHT at 10,50 puts the top-left corner at 7,48.
                assertEquals(RGB[y][x], at(s, 2 + x, 46 + y));   // resource, TOP | LEFT at 2,46
                assertEquals(RGB[y][x], at(s, 7 + x, 48 + y));   // bytes, BOTTOM | RIGHT at 10,50
            }
        }
        // mutable 10x10: blue, red square at 2,2, copyArea of it to 6..8, then green at 0,0;
        // the immutable copy was taken before the copyArea and the green; a region copy of the
        // whole mutable image is immutable too
        pixels(s, 60, 46, GREEN, 62, 48, RED, 67, 53, RED, 69, 55, BLUE, 72, 46, BLUE, 74, 48, RED, 79, 53, BLUE);
        assertEquals("0 ff0000ff ffff0000 0 ff0000ff ffff0000/ffffff00 ffff00ff ff00ffff,true,false,false",
            run.value("getRGB"));
        // drawRGB of {clear red, half green, blue}: with alpha over white, then without
        pixels(s, 84, 46, WHITE, 86, 46, BLUE, 84, 48, RED, 85, 48, GREEN);
        // Half-alpha green over white leaves green at 0xFF while red drops to about 0x80. Only the
        // red byte (half >> 16) and the green byte are checked, so blending rounding does not
        // matter.
        int half = at(s, 85, 46);
        assertTrue(Integer.toHexString(half), (half >> 16) > 0x70 && (half >> 16) < 0x90 && (half & 0xFF00) == 0xFF00);
        assertEquals("12x12", run.value("icon"));
        assertTrue(run.log().contains("createMaskedIcon \"lib/checkbox_on.png\" 1 -> id"));
        assertEquals("NullPointerException", run.value("nullImage"));
    }

    @Test
    public void fontsAreMeasuredByThePhone() throws Exception {
        Run run = paint();
        String log = run.log();
        String[] monospaceWide = null;
        // Fonts 0..2 are checked the same way; font 1 is the monospace one, kept for the width
        // check after the loop.
        for (int k = 0; k < 3; k++) {
            // face,style,size:height,baseline,width W,width i,"Wii" as string, chars, substring
            String[] v = run.value("font" + k).split("[,:]");
            // The request log shows face, style and size, then "-> [id, baseline, height]"; group
            // 1 captures the font id the phone assigned.
            Matcher font = Pattern.compile("createFont1 " + v[0] + " " + v[1] + " " + v[2]
                + " -> \\[(\\d+), " + v[4] + ", " + v[3] + "\\]").matcher(log);
            assertTrue(run.value("font" + k), font.find());
            // The "Wii" width comes from the phone's charsWidth answer for that font id. Fields 8
            // and 9 must match it, so charsWidth and substringWidth agree with stringWidth.
            assertTrue(log.contains("charsWidth " + font.group(1) + " 0 3 \"Wii\" -> " + v[7]));
            assertEquals(v[7], v[8]);
            assertEquals(v[7], v[9]);
            if (k == 1) {
                monospaceWide = v;
            }
        }
        // In the monospace font, W (field 5) and i (field 6) measure the same.
        assertEquals(monospaceWide[5], monospaceWide[6]);
        assertEquals("true", run.value("fontCached"));
        assertEquals("IllegalArgumentException", run.value("fontBadSize"));
    }

    @Test
    public void keysPointerNotifyAndFullScreenReachTheCanvas() throws Exception {
        Run run = input();
        // containsAll ignores order, since these key and pointer events each appear exactly once.
        assertTrue(run.lines().containsAll(java.util.Arrays.asList("pressed=-1,1,Up", "repeated=-1",
            "released=-1", "pressed=53,8,5", "released=53", "pointerPressed=10,20", "pointerDragged=12,22",
            "pointerReleased=14,24")));
        // Show, then paint of the 96-row pane; # gives 128 rows and # again gives 96; * hides the
        // canvas, and returning shows and paints it again.
        assertInOrder(run.lines(), "show=", "paint=0,96,96", "pressed=35,0,#", "size=128x128", "paint=0,128,128",
            "size=128x96", "paint=0,96,96", "pressed=42,0,*", "hide=", "show=", "paint=0,96,96");
        assertEquals("IllegalArgumentException", run.value("keyZero"));
        BufferedImage normal = run.screen("normal"), full = run.screen("full");
        // Reads the raw screen at row 5, inside the status zone, which must not be green in normal
        // mode; the pane's row 0 (screen row 14) is.
        assertTrue(normal.getRGB(64, 5) != (0xFF000000 | GREEN));
        pixels(normal, 64, 0, GREEN);
        // In full-screen mode the green covers screen rows 0 through 127.
        assertEquals(GREEN, full.getRGB(64, 0) & 0xFFFFFF);
        assertEquals(GREEN, full.getRGB(64, 127) & 0xFFFFFF);
        pixels(run.screen("other"), 64, 40, BLUE);
        pixels(run.screen("back"), 64, 40, GREEN);
    }

    @Test
    public void canvasShowsItsTitleOutsideFullScreen() throws Exception {
        Run run = input();
        // shown, setTitle while shown, full-screen left, the other canvas (no title), back
        List<String> titles = new ArrayList<String>();
        for (String r : run.run.requests(".lcdui.StatusZoneMirror.paintTitle")) {
            // Keeps the text from the first quote on, so each entry is the quoted title.
            titles.add(r.substring(r.indexOf('"')));
        }
        assertEquals("[\"Keys\", \"Five\", \"Five\", \"\", \"Five\"]", titles.toString());
        // The titled screens show dark ink where the title goes, and the untitled canvas shows
        // none.
        assertTrue(titleInk(run.screen("normal")) > 0 && titleInk(run.screen("back")) > 0);
        assertEquals(0, titleInk(run.screen("other")));
    }

    /** Dark pixels in the left part of the status zone, after the domain's mark, where the phone writes the title. */
    private static int titleInk(BufferedImage img) {
        int ink = 0;
        for (int y = 1; y < 13; y++) {
            for (int x = 16; x < 60; x++) {
                // Masking with 0x808080 leaves 0 only when every channel is below 0x80, which
                // counts the pixel as dark.
                ink += (img.getRGB(x, y) & 0x808080) == 0 ? 1 : 0;
            }
        }
        return ink;
    }

    @Test
    public void callSeriallyRunsAfterPaintOnTheEventThreadAndAsksThePhone() throws Exception {
        Run run = input();
        // Order shows the serial run starts after paint returns, on the dispatch thread, with both
        // phone calls accepted.
        assertInOrder(run.lines(), "paintDone=", "serially=true", "vibrate=true,true");
        assertEquals("IllegalArgumentException", run.value("vibrateNegative"));
        assertTrue(run.log().contains(".lcdui.Device.doVibrate 200"));
        assertTrue(run.log().contains(".lcdui.Device.flashBacklight 300"));
    }

    @Test
    public void gameCanvasKeyStatesAndFlushGraphics() throws Exception {
        Run run = game();
        // UP held, FIRE pressed and released, then polled twice; UP released, polled twice
        assertInOrder(run.lines(), "keyStates=102,2", "keyStates=0,0");
        // A GameCanvas that was never made current reports no key states, even though it drew and
        // flushed.
        assertEquals("0", run.value("hiddenKeyStates"));
        assertEquals("0", run.value("otherCurrentKeyStates"));
        pixels(run.screen("before"), 2, 2, WHITE);
        // The red square reaches the screen only after the * flush; 64,60 shows the flush added
        // nothing else.
        pixels(run.screen("after"), 2, 2, RED, 64, 60, WHITE);
    }

    @Test
    public void drawTiledLayerReadsOriginClipTargetAndTileset() throws Exception {
        Run run = game();
        // Finds the ids of the 128x128 off-screen buffer and the 8x4 tileset, which the
        // drawTiledLayer request must name.
        Matcher buffer = Pattern.compile("createMutableImage1 128 128 \\S+ -> id (\\d+)").matcher(run.log());
        Matcher tiles = Pattern.compile("createImmutableFromRGB int\\[32\\] 8 4 false -> id (\\d+)").matcher(run.log());
        assertTrue(buffer.find() && tiles.find());
        assertTrue(run.log().contains("drawTiledLayer " + buffer.group(1) + " [20,30,10,8] " + tiles.group(1)
            + " 20 30 3 2"));
        // cells 1 2 0 / -1 1 2 of 4x4 tiles at 20,30 (translate), clip 10x8; -1 is animated as tile 2
        pixels(run.screen("after"), 21, 31, RED, 25, 31, BLUE, 29, 31, WHITE,
            21, 35, BLUE, 25, 35, RED, 29, 35, BLUE, 31, 35, WHITE);
    }

    // ------------------------------------------------------------------------------ rules

    @Test
    public void textAndImageAnchorsPlaceTheBox() throws Exception {
        Run run = paint();
        BufferedImage s = run.screen("first");
        for (String name : new String[] {"string", "substring", "chars", "char"}) {
            // x,y,anchor,width,height,baseline
            String[] f = run.value(name).split(",");
            int x = Integer.parseInt(f[0]), y = Integer.parseInt(f[1]), anchor = Integer.parseInt(f[2]);
            int w = Integer.parseInt(f[3]), h = Integer.parseInt(f[4]), base = Integer.parseInt(f[5]);
            // Left edge from the anchor: with HCENTER, x 64 and width 20, left is 54; with RIGHT
            // it is 44; otherwise 64.
            int left = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
            // Top edge: BASELINE subtracts the baseline offset, BOTTOM the height, TOP nothing.
            int top = y - ((anchor & Graphics.BASELINE) != 0 ? base : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
            int inside = 0;
            // Scans a 3-pixel margin around the box, with x clamped to the 128-wide pane, so stray
            // ink next to the box fails the test.
            for (int py = top - 3; py < top + h + 3; py++) {
                for (int px = Math.max(0, left - 3); px < Math.min(128, left + w + 3); px++) {
                    boolean dark = (at(s, px, py) & 0x808080) == 0;
                    boolean in = px >= left && px < left + w && py >= top && py < top + h;
                    assertTrue(name + " ink outside its box at " + px + "," + py, in || !dark);
                    inside += dark ? 1 : 0;
                }
            }
            // There must also be some ink inside the box, so an empty draw cannot pass.
            assertTrue(name, inside > 0);
        }
        assertEquals("IllegalArgumentException", run.value("vcenterText"));
    }

    @Test
    public void drawRegionAppliesEachTransformAndAnchorsTheTurnedSize() throws Exception {
        Run run = paint();
        BufferedImage s = run.screen("first");
        for (int t = 0; t < 8; t++) {
            // drawRegion(rgb.png, 0, 0, 3, 2, t, 17 + 5t, 52, BOTTOM | RIGHT)
            boolean turned = t >= 4;
            // BOTTOM | RIGHT at 17 + 5t, 52 subtracts the drawn size: 3x2 gives left 14, top 50
            // for t 0; turned 2x3 gives left 40, top 49 for t 5.
            int left = 17 + 5 * t - (turned ? 2 : 3), top = 52 - (turned ? 3 : 2);
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 3; x++) {
                    int[] d = transform(t, x, y);
                    assertEquals("transform " + t, RGB[y][x], at(s, left + d[0], top + d[1]));
                }
            }
        }
        assertEquals("2x3,false,true", run.value("turned"));
    }

    /** Where source pixel x, y of a 3x2 region lands under a MIDP transform. */
    private static int[] transform(int t, int x, int y) {
        // Returns the offset within the drawn box. For ROT90 (t 5) source 0,0 lands at 1,0 and
        // source 2,1 at 0,2, inside the 2x3 box.
        switch (t) {
            case 1: return new int[] {x, 1 - y};      // MIRROR_ROT180
            case 2: return new int[] {2 - x, y};      // MIRROR
            case 3: return new int[] {2 - x, 1 - y};  // ROT180
            case 4: return new int[] {y, x};          // MIRROR_ROT270
            case 5: return new int[] {1 - y, x};      // ROT90
            case 6: return new int[] {y, 2 - x};      // ROT270
            case 7: return new int[] {1 - y, 2 - x};  // MIRROR_ROT90
            default: return new int[] {x, y};
        }
    }

    @Test
    public void clipFollowsTranslateAndStaysInsideThePane() throws Exception {
        Run run = paint();
        BufferedImage s = run.screen("first");
        // translate(4, 62), clipRect(0, 0, 10, 10), fillRect(-5, -5, 30, 30) in red
        assertEquals("0,0,10,10,4,62", run.value("clipRect"));
        // The red fill is cut to the 10x10 clip at 4,62, so it covers 4..13 by 62..71 and stops
        // one pixel short of each white check.
        pixels(s, 4, 62, RED, 13, 71, RED, 3, 66, WHITE, 14, 66, WHITE, 8, 61, WHITE, 8, 72, WHITE);
        // setClip(-10, 0, 20, 5) with the translation: cut at the pane's left edge
        assertEquals("-4,0,14,5", run.value("setClipCut"));
        assertTrue(run.value("clipApart").endsWith(",0,0"));
        // setClip(20, 90, 10, 20) is cut at the pane's bottom (96); then a blue fill of everything
        assertEquals("20,90,10,6", run.value("clipBottom"));
        pixels(s, 20, 90, BLUE, 29, 95, BLUE, 19, 92, WHITE, 25, 89, WHITE);
        assertEquals("IllegalStateException", run.value("screenCopyArea"));
    }

    /** Asserts x, y, rgb triples at canvas coordinates. */
    private static void pixels(BufferedImage img, int... xyc) {
        for (int k = 0; k < xyc.length; k += 3) {
            // Each triple is checked in order, and the message gives the coordinates of the first
            // pixel that differs.
            assertEquals(xyc[k] + "," + xyc[k + 1], xyc[k + 2], at(img, xyc[k], xyc[k + 1]));
        }
    }

    private static void assertInOrder(List<String> lines, String... expected) {
        // at is shared across expected entries, so each one is searched only after the previous
        // match. A line wanted twice, such as "show=", must appear twice.
        int at = 0;
        for (String e : expected) {
            while (at < lines.size() && !lines.get(at).equals(e)) {
                at++;
            }
            // at++ steps past the matched line so the next expected entry cannot match it again.
            assertTrue("missing in order: " + e + " in " + lines, at++ < lines.size());
        }
    }
}
