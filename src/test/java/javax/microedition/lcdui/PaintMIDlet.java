/*
 * On start, prints the measures of three fonts, then shows a Scene canvas. Each normal paint runs
 * primitives, text, images and clipAndTranslate in that order on one Graphics. clipAndTranslate
 * comes last because it translates the Graphics, narrows the clip and finally replaces it. An
 * exception in any of these steps skips the remaining steps and is reported as paintError instead
 * of escaping paint. After key 1, the region flag stays set, and every later paint only reports
 * its clip and fills it.
 */
package javax.microedition.lcdui;

import java.io.InputStream;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Test MIDlet (CanvasJobsTest): a Canvas that paints one of each Graphics call, images, text and
 * the clip and translate cases at fixed places, and prints what it measured as "midlet key=value"
 * lines. Key 1 asks for a repaint of a region and services it at once.
 */
public class PaintMIDlet extends MIDlet {

    static void report(String key, Object value) {
        System.out.println("midlet " + key + "=" + value);
    }

    protected void startApp() {
        fonts();
        Display.getDisplay(this).setCurrent(new Scene());
    }

    /** Measures of three fonts, as "face,style,size:height,baseline,W,i,Wii,chars,substring". */
    private static void fonts() {
        // Each row is a face, a style and a size. They are reported as font0 to font2 in the same
        // order.
        int[][] specs = {{Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM},
            {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL},
            {Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE}};
        for (int k = 0; k < specs.length; k++) {
            Font f = Font.getFont(specs[k][0], specs[k][1], specs[k][2]);
            report("font" + k, f.getFace() + "," + f.getStyle() + "," + f.getSize() + ":" + f.getHeight() + ","
                + f.getBaselinePosition() + "," + f.charWidth('W') + "," + f.charWidth('i') + ","
                + f.stringWidth("Wii") + "," + f.charsWidth(new char[] {'W', 'i', 'i'}, 0, 3) + ","
                + f.substringWidth("xWiix", 1, 3));
        }
        // FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM are all 0, so this is true only if both calls
        // return the very same Font instance.
        report("fontCached", Font.getFont(0, 0, 0) == Font.getFont(Font.FONT_STATIC_TEXT));
        try {
            // 12 is not a size constant, so IllegalArgumentException is expected. If the call is
            // accepted, nothing is reported.
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 12);
        } catch (IllegalArgumentException e) {
            report("fontBadSize", "IllegalArgumentException");
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static class Scene extends Canvas {
        /**
         * Counts calls to paint, so the difference taken around serviceRepaints is the number of
         * paints it ran.
         */
        private int paints;
        /**
         * Never cleared once set, so every paint after key 1 takes the short path.
         */
        private boolean region;

        protected void keyPressed(int keyCode) {
            if (keyCode == '1') {
                region = true;
                // Asks for a repaint of the 20 by 10 rectangle at 40,60. The paint that follows
                // reports regionClip as its clip.
                repaint(40, 60, 20, 10);
                int before = paints;
                // serviceRepaints returns only after the pending repaint has been painted, so one
                // serviced paint makes servicedPaints 1.
                serviceRepaints();
                report("servicedPaints", paints - before);
            }
        }

        protected void paint(Graphics g) {
            paints++;
            if (region) {
                report("regionClip", clip(g));
                // Asks to fill the whole canvas, but only the clip reported just above is painted.
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            try {
                primitives(g);
                text(g);
                images(g);
                clipAndTranslate(g);
            } catch (Exception e) {
                report("paintError", e);
            }
        }

        private void primitives(Graphics g) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 8, 8);
            g.setColor(0, 0, 255);
            g.drawRect(10, 0, 7, 7);
            g.setColor(0x00FF00);
            // Only this one line is dotted; the style goes back to SOLID before the shapes that
            // follow.
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(20, 2, 39, 2);
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0);
            g.drawRoundRect(42, 0, 12, 12, 6, 6);
            g.setColor(0xFF00FF);
            g.fillRoundRect(56, 0, 12, 12, 8, 8);
            g.setColor(0xFF8000);
            g.fillArc(70, 0, 12, 12, 0, 180);
            g.setColor(0);
            g.drawArc(84, 0, 12, 12, 0, 360);
            g.setColor(0x00FFFF);
            g.fillTriangle(98, 0, 110, 0, 98, 12);
            // A gray level of 128 sets red, green and blue each to 0x80, so getColor is reported
            // as "808080".
            g.setGrayScale(128);
            g.fillRect(114, 0, 8, 8);
            report("gray", Integer.toHexString(g.getColor()));
        }

        /** Each text call's anchor point, the anchor and the font's measures, for the box check. */
        private void text(Graphics g) {
            g.setColor(0);
            Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            Font small = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(big);
            g.drawString("Hi", 2, 16, Graphics.TOP | Graphics.LEFT);
            textBox("string", big, "Hi", 2, 16, Graphics.TOP | Graphics.LEFT);
            // Offset 1 and length 2 of "xHiy" give "Hi", which is why textBox measures "Hi".
            g.drawSubstring("xHiy", 1, 2, 60, 32, Graphics.BASELINE | Graphics.HCENTER);
            textBox("substring", big, "Hi", 60, 32, Graphics.BASELINE | Graphics.HCENTER);
            g.setFont(small);
            // Offset 1 and length 2 draw 'H' and 'i'.
            g.drawChars(new char[] {'a', 'H', 'i', 'b'}, 1, 2, 100, 16, Graphics.TOP | Graphics.RIGHT);
            textBox("chars", small, "Hi", 100, 16, Graphics.TOP | Graphics.RIGHT);
            // A null font selects the default font, so getFont then returns the font whose
            // measures the char line reports.
            g.setFont(null);
            g.drawChar('W', 126, 43, Graphics.BOTTOM | Graphics.RIGHT);
            textBox("char", g.getFont(), "W", 126, 43, Graphics.BOTTOM | Graphics.RIGHT);
            try {
                // VCENTER is not a valid anchor for text, so IllegalArgumentException is expected.
                // "drawn" is reported only if the call is accepted.
                g.drawString("x", 0, 0, Graphics.VCENTER | Graphics.LEFT);
                report("vcenterText", "drawn");
            } catch (IllegalArgumentException e) {
                report("vcenterText", "IllegalArgumentException");
            }
        }

        /**
         * Reports the draw call's inputs together with the font's string width, height and
         * baseline, so that the test can work out the box the text covers.
         */
        private static void textBox(String name, Font f, String s, int x, int y, int anchor) {
            report(name, x + "," + y + "," + anchor + "," + f.stringWidth(s) + "," + f.getHeight() + ","
                + f.getBaselinePosition());
        }

        private void images(Graphics g) throws Exception {
            Image res = Image.createImage("/canvas/rgb.png");
            g.drawImage(res, 2, 46, Graphics.TOP | Graphics.LEFT);

            InputStream in = getClass().getResourceAsStream("/canvas/rgb.png");
            // The PNG bytes are stored from index 5 onward, which tests that createImage honours
            // its offset. n starts at 5 and ends at 5 plus the number of bytes read. Reading stops
            // at the end of the stream, or when the buffer is full and read returns 0.
            byte[] bytes = new byte[200];
            int n = 5;
            for (int k; (k = in.read(bytes, n, bytes.length - n)) > 0; ) {
                n += k;
            }
            in.close();
            Image fromBytes = Image.createImage(bytes, 5, n - 5);
            g.drawImage(fromBytes, 10, 50, Graphics.BOTTOM | Graphics.RIGHT);

            // t runs through the eight transforms 0 to 7. Each 3 by 2 region is anchored
            // bottom-right at x 17, 22, and so on up to 52, all at y 52.
            for (int t = 0; t < 8; t++) {
                g.drawRegion(res, 0, 0, 3, 2, t, 17 + 5 * t, 52, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // A 90-degree rotation swaps width and height, so the 3 by 2 region comes out 2 by 3.
            // The report also shows whether an untransformed region of res is res itself.
            Image turned = Image.createImage(res, 0, 0, 3, 2, Sprite.TRANS_ROT90);
            report("turned", turned.getWidth() + "x" + turned.getHeight() + "," + turned.isMutable()
                + "," + (Image.createImage(res, 0, 0, 3, 2, Sprite.TRANS_NONE) == res));

            Image m = Image.createImage(10, 10);
            Graphics mg = m.getGraphics();
            mg.setColor(0x0000FF);
            mg.fillRect(0, 0, 10, 10);
            mg.setColor(0xFF0000);
            mg.fillRect(2, 2, 3, 3);
            // copy and region are made before m is changed below, so drawing m beside copy shows
            // whether later drawing on m reaches them.
            Image copy = Image.createImage(m);
            Image region = Image.createImage(m, 0, 0, 10, 10, Sprite.TRANS_NONE);
            // With a BOTTOM|RIGHT anchor at 9,9, the 3 by 3 red square is copied to x and y 6 to
            // 8.
            mg.copyArea(2, 2, 3, 3, 9, 9, Graphics.BOTTOM | Graphics.RIGHT);
            mg.setColor(0x00FF00);
            mg.fillRect(0, 0, 2, 2);
            g.drawImage(m, 60, 46, 0);
            g.drawImage(copy, 72, 46, 0);
            int[] px = new int[6];
            // Offset 1 and scan length 3 place row y=2 in px[1] and px[2], and row y=3 in px[4]
            // and px[5]. px[0] and px[3] stay 0.
            m.getRGB(px, 1, 3, 1, 2, 2, 2);
            int[] row = new int[3];
            // Reads the 3 pixels of the first row of the image decoded from bytes.
            fromBytes.getRGB(row, 0, 3, 0, 1, 3, 1);
            report("getRGB", hex(px) + "/" + hex(row) + "," + m.isMutable() + "," + copy.isMutable()
                + "," + region.isMutable());

            // With processAlpha true, the three alphas 00, 80 and FF are applied. The second call
            // starts at offset 3, skipping the zeros, and draws the same pixels with alpha
            // ignored.
            g.drawRGB(new int[] {0x00FF0000, 0x8000FF00, 0xFF0000FF}, 0, 3, 84, 46, 3, 1, true);
            g.drawRGB(new int[] {0, 0, 0, 0x00FF0000, 0x8000FF00, 0xFF0000FF}, 3, 3, 84, 48, 3, 1, false);

            Image icon = Image.createIcon("lib/checkbox_on.png", 1);
            g.drawImage(icon, 90, 46, 0);
            report("icon", icon.getWidth() + "x" + icon.getHeight());
            try {
                // A null image is expected to throw NullPointerException. If it doesn't, nothing
                // is reported.
                g.drawImage(null, 0, 0, 0);
            } catch (NullPointerException e) {
                report("nullImage", "NullPointerException");
            }
        }

        private void clipAndTranslate(Graphics g) {
            // After translate, clipRect works in translated coordinates, so the clip becomes the
            // 10 by 10 square whose screen corner is 4,62.
            g.translate(4, 62);
            g.clipRect(0, 0, 10, 10);
            report("clipRect", clip(g) + "," + g.getTranslateX() + "," + g.getTranslateY());
            g.setColor(0xFF0000);
            // The fill is larger than the clip on every side, so only the clipped square turns
            // red.
            g.fillRect(-5, -5, 30, 30);
            // setClip replaces the clip instead of intersecting it. Its left edge, -10+4, falls at
            // -6 on screen, and the report shows how that overhang is handled.
            g.setClip(-10, 0, 20, 5);
            report("setClipCut", clip(g));
            g.translate(-4, -62);
            // Back in screen coordinates, this rectangle does not overlap the current clip, so the
            // report shows what an empty intersection gives.
            g.clipRect(60, 60, 5, 5);
            report("clipApart", clip(g));
            // A fresh clip 10 wide and 20 tall, reaching down to y 110. The blue fill below covers
            // only this clip.
            g.setClip(20, 90, 10, 20);
            report("clipBottom", clip(g));
            g.setColor(0x0000FF);
            g.fillRect(0, 0, 128, 128);
            try {
                // copyArea on a Graphics that draws on the display throws IllegalStateException.
                // It is allowed only on an image's Graphics.
                g.copyArea(0, 0, 4, 4, 10, 10, 0);
            } catch (IllegalStateException e) {
                report("screenCopyArea", "IllegalStateException");
            }
        }

        private static String clip(Graphics g) {
            return g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight();
        }

        private static String hex(int[] v) {
            StringBuffer b = new StringBuffer();
            for (int k = 0; k < v.length; k++) {
                // Values are joined by single spaces, in hex without leading zeros, so a zero
                // pixel prints as "0".
                b.append(k == 0 ? "" : " ").append(Integer.toHexString(v[k]));
            }
            return b.toString();
        }
    }
}
