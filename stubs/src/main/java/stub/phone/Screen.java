/*
 * STAND-IN for the phone host, which can't be had here. It is not part of the runtime.
 *
 * The stand-in phone's screen: surfaces (the screen back buffer is id 0, images and the window
 * overlay have ids from 1 up, below 32768), every drawing request drawn with Java2D into ARGB
 * surfaces, fonts measured with real AWT fonts, and the chrome the phone draws itself (title with
 * the domain's mark and the MIDlet icon, ticker, soft-key labels, options menu, scroll bar) kept as
 * state and drawn plainly over a copy of the back buffer when the screen is saved as a PNG.
 */
package stub.phone;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class Screen {
    static final String GRAPHICS = ".lcdui.Graphics.";
    static final String[] OPS = {"copyArea", "drawArc", "drawChars", "drawImage", "drawLine", "drawRect",
        "drawRegion", "drawRGB", "drawRoundRect", "drawTiledLayer", "fillArc", "fillRect", "fillRoundRect",
        "fillTriangle", "refresh"};
    private static final String REMOTE_WINDOW = "com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow.";
    /** The zones the phone draws itself, as the pane layout {0, 14, 124, 96} leaves them. */
    static final int STATUS_H = 14, SOFTKEY_Y = 110, TICKER_H = 16;
    private static final int CHROME_BG = 0xFFDDDDDD, CHROME_FG = 0xFF000000, CHROME_LINE = 0xFF808080;

    final int width, height;
    private final File dir;
    private final Map<Integer, BufferedImage> surfaces = new HashMap<Integer, BufferedImage>();
    private int nextImageId = 1;
    private final Map<Integer, Font> fonts = new HashMap<Integer, Font>();
    private final Map<String, Integer> fontIds = new HashMap<String, Integer>();
    private final Map<Font, FontMetrics> metrics = new HashMap<Font, FontMetrics>();
    private final Font chromeFont;

    // chrome state
    private String title = "", parentTitle = "", ticker, securityDomain = "", spaceText = "";
    private boolean showParentTitle;
    private int indexNumber, inputMode, midletIcon = -1;
    private List<Command> commands = new ArrayList<Command>();
    private List<Command> pending = new ArrayList<Command>();
    private final Command[] forced = new Command[3]; // set{Left,Middle,Right}Command
    private boolean menuOpen;
    private int[] scrollBounds = {124, STATUS_H, 4, SOFTKEY_Y - STATUS_H};
    private int[] scroll; // usableHeight, height, position, elements; null when cleared
    private int windowId;
    private boolean windowVisible;

    // frames
    private boolean fullScreen, drewThisFrame, frameFull;
    private int frames, saved;
    private int[] lastSaved;
    private boolean chromeDirty;

    static final class Command {
        String label, longLabel;
        int type, priority, id;
        boolean item, forcedRight, forcedMiddle;
    }

    Screen(int width, int height, File dir) {
        this.width = width;
        this.height = height;
        this.dir = dir;
        BufferedImage back = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        fill(back, 0xFFFFFFFF);
        surfaces.put(0, back);
        chromeFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    }

    /** Handles the drawing, font, image, window and chrome requests; false for any other name. */
    synchronized boolean handle(Request r) throws IOException {
        String n = r.name;
        if (n.startsWith(GRAPHICS)) {
            return graphics(r, n.substring(GRAPHICS.length()));
        } else if (n.startsWith(".lcdui.Font.")) {
            return font(r, n.substring(12));
        } else if (n.startsWith(".lcdui.ImageCache.")) {
            return image(r, n.substring(18));
        } else if (n.startsWith(REMOTE_WINDOW)) {
            return window(r, n.substring(REMOTE_WINDOW.length()));
        }
        return chrome(r, n);
    }

    // ---------------------------------------------------------------------------------- drawing

    private boolean graphics(Request r, String op) throws IOException {
        if (op.equals("refresh")) {
            int x1 = r.s(), y1 = r.s(), x2 = r.s(), y2 = r.s();
            frames++;
            if (drewThisFrame) {
                fullScreen = frameFull;
            }
            drewThisFrame = frameFull = false;
            String file = saveIfChanged();
            r.note(file == null ? "(unchanged)" : "-> " + file);
            return true;
        }
        int idx = Arrays.asList(OPS).indexOf(op);
        if (idx < 0) {
            return false;
        }
        int id = r.i();
        int color = 0, srcId = 0, fontId = 0, fontStyle = 0;
        if (op.equals("drawImage") || op.equals("drawRegion")) {
            srcId = r.i();
        } else if (op.equals("drawChars")) {
            fontId = r.i();
            fontStyle = r.i();
            color = r.hex();
        } else if (!op.equals("copyArea") && !op.equals("drawRGB") && !op.equals("drawTiledLayer")) {
            color = r.hex();
        }
        short[] clip = r.shorts();
        int stroke = op.equals("drawArc") || op.equals("drawLine") || op.equals("drawRect")
            || op.equals("drawRoundRect") ? r.i() : 0;
        BufferedImage target = surfaces.get(id);
        Graphics2D g = target == null ? scratch() : graphics(target, clip);
        if (target == null) {
            r.note("(no surface " + id + ")");
        } else if (id == 0 && clip.length == 4 && clip[2] > 0 && clip[3] > 0) {
            drewThisFrame = true;
            frameFull |= clip[1] < STATUS_H || clip[1] + clip[3] > SOFTKEY_Y;
        }
        g.setColor(color(color));
        if (stroke == 1) {
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {1f, 1f}, 0f));
        }
        try {
            draw(r, op, g, target, srcId, fontId, fontStyle);
        } finally {
            g.dispose();
        }
        return true;
    }

    private void draw(Request r, String op, Graphics2D g, BufferedImage target, int srcId, int fontId, int fontStyle)
            throws IOException {
        if (op.equals("drawLine")) {
            g.drawLine(r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("drawRect")) {
            g.drawRect(r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("fillRect")) {
            g.fillRect(r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("drawRoundRect")) {
            g.drawRoundRect(r.s(), r.s(), r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("fillRoundRect")) {
            g.fillRoundRect(r.s(), r.s(), r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("drawArc")) {
            g.drawArc(r.s(), r.s(), r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("fillArc")) {
            g.fillArc(r.s(), r.s(), r.s(), r.s(), r.s(), r.s());
        } else if (op.equals("fillTriangle")) {
            int x1 = r.s(), y1 = r.s(), x2 = r.s(), y2 = r.s(), x3 = r.s(), y3 = r.s();
            g.fillPolygon(new Polygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3));
        } else if (op.equals("drawChars")) {
            char[] text = r.chars();
            int offset = r.s(), length = r.s(), x = r.s(), y = r.s(), anchor = r.i();
            String s = offset >= 0 && length >= 0 && offset + length <= text.length
                ? new String(text, offset, length) : "";
            r.note(Request.quote(s));
            drawText(g, font(fontId), fontStyle, s, x, y, anchor);
        } else if (op.equals("drawImage")) {
            int x = r.s(), y = r.s(), anchor = r.i();
            drawAnchored(g, surfaces.get(srcId), x, y, anchor);
        } else if (op.equals("drawRegion")) {
            int xs = r.s(), ys = r.s(), w = r.s(), h = r.s(), t = r.i(), xd = r.s(), yd = r.s(), anchor = r.i();
            BufferedImage src = surfaces.get(srcId);
            if (src != null && inside(src, xs, ys, w, h) && t >= 0 && t < 8) {
                drawAnchored(g, region(src, xs, ys, w, h, t), xd, yd, anchor);
            }
        } else if (op.equals("copyArea")) {
            int xs = r.s(), ys = r.s(), w = r.s(), h = r.s(), xd = r.s(), yd = r.s(), anchor = r.i();
            if (target != null && inside(target, xs, ys, w, h)) {
                g.setComposite(AlphaComposite.Src);
                drawAnchored(g, region(target, xs, ys, w, h, 0), xd, yd, anchor);
            }
        } else if (op.equals("drawRGB")) {
            int[] rgb = r.ints();
            int offset = r.s(), scan = r.s(), x = r.s(), y = r.s(), w = r.s(), h = r.s();
            boolean alpha = r.z();
            if (w > 0 && h > 0) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int k = offset + row * scan + col;
                        int p = k >= 0 && k < rgb.length ? rgb[k] : 0;
                        img.setRGB(col, row, alpha ? p : p | 0xFF000000);
                    }
                }
                g.drawImage(img, x, y, null);
            }
        } else if (op.equals("drawTiledLayer")) {
            drawTiledLayer(r, g);
        }
    }

    /**
     * The cell layout is this stand-in's: for k below len, cellIndices[k] is drawn in map column
     * cellMapX[k] and row cellMapY[k], each cell cellW x cellH, from the layer's corner (xOff, yOff).
     * Tiles are numbered from 1 across the tileset row by row; 0 is empty; a negative index -n is
     * animated and draws the static tile animToStatic[n - 1].
     */
    private void drawTiledLayer(Request r, Graphics2D g) throws IOException {
        BufferedImage tiles = surfaces.get(r.i());
        int xOff = r.i(), yOff = r.i();
        r.i(); // map width (columns)
        r.i(); // map height (rows)
        int[] cells = r.ints(), cellX = r.ints(), cellY = r.ints();
        int len = r.i();
        int[] anim = r.ints();
        int animLen = r.i(), cw = r.i(), ch = r.i();
        if (tiles == null || cw <= 0 || ch <= 0) {
            return;
        }
        int perRow = tiles.getWidth() / cw;
        for (int k = 0; k < len && k < cells.length && k < cellX.length && k < cellY.length; k++) {
            int t = cells[k];
            if (t < 0) {
                t = -t - 1 < animLen && -t - 1 < anim.length ? anim[-t - 1] : 0;
            }
            if (t <= 0 || perRow == 0) {
                continue;
            }
            int sx = (t - 1) % perRow * cw, sy = (t - 1) / perRow * ch;
            if (inside(tiles, sx, sy, cw, ch)) {
                g.drawImage(tiles.getSubimage(sx, sy, cw, ch), xOff + cellX[k] * cw, yOff + cellY[k] * ch, null);
            }
        }
    }

    private static void drawText(Graphics2D g, Font f, int style, String s, int x, int y, int anchor) {
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        int base;
        if ((anchor & 64) != 0) {
            base = y;
        } else if ((anchor & 32) != 0) {
            base = y - fm.getDescent();
        } else if ((anchor & 2) != 0) {
            base = y + fm.getAscent() - (fm.getAscent() + fm.getDescent()) / 2;
        } else {
            base = y + fm.getAscent();
        }
        g.drawString(s, x, base);
        if ((style & 4) != 0) {
            g.drawLine(x, base + 1, x + w - 1, base + 1);
        }
    }

    private static void drawAnchored(Graphics2D g, BufferedImage img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if ((anchor & 1) != 0) {
            x -= img.getWidth() / 2;
        } else if ((anchor & 8) != 0) {
            x -= img.getWidth();
        }
        if ((anchor & 2) != 0) {
            y -= img.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= img.getHeight();
        }
        g.drawImage(img, x, y, null);
    }

    /** A copy of the region, turned by a MIDP transform (Sprite.TRANS_*: 0 none ... 7 mirror rot90). */
    static BufferedImage region(BufferedImage src, int x, int y, int w, int h, int t) {
        boolean swap = t >= 4;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_ARGB);
        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                int dx, dy;
                switch (t) {
                    case 1: dx = sx; dy = h - 1 - sy; break;              // MIRROR_ROT180
                    case 2: dx = w - 1 - sx; dy = sy; break;              // MIRROR
                    case 3: dx = w - 1 - sx; dy = h - 1 - sy; break;      // ROT180
                    case 4: dx = sy; dy = sx; break;                      // MIRROR_ROT270
                    case 5: dx = h - 1 - sy; dy = sx; break;              // ROT90
                    case 6: dx = sy; dy = w - 1 - sx; break;              // ROT270
                    case 7: dx = h - 1 - sy; dy = w - 1 - sx; break;      // MIRROR_ROT90
                    default: dx = sx; dy = sy;
                }
                out.setRGB(dx, dy, src.getRGB(x + sx, y + sy));
            }
        }
        return out;
    }

    private static boolean inside(BufferedImage img, int x, int y, int w, int h) {
        return x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= img.getWidth() && y + h <= img.getHeight();
    }

    /** Alpha 0 is taken as opaque: colours sent without alpha (plain RGB) are meant to show. */
    private static Color color(int argb) {
        return new Color((argb >>> 24) == 0 ? argb | 0xFF000000 : argb, true);
    }

    private static Graphics2D graphics(BufferedImage img, short[] clip) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        if (clip != null) {
            g.setClip(clip.length == 4 ? new java.awt.Rectangle(clip[0], clip[1], clip[2], clip[3])
                : new java.awt.Rectangle());
        }
        return g;
    }

    private Graphics2D scratch() {
        return graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new short[] {0, 0, 0, 0});
    }

    private static void fill(BufferedImage img, int argb) {
        Graphics2D g = img.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
    }

    // ---------------------------------------------------------------------------------- fonts

    private boolean font(Request r, String m) throws IOException {
        if (m.equals("createFont1")) {
            int face = r.i(), style = r.i(), size = r.i();
            int px = size == 8 ? 9 : size == 16 ? 13 : 11;
            int awtStyle = ((style & 1) != 0 ? Font.BOLD : 0) | ((style & 2) != 0 ? Font.ITALIC : 0);
            replyFont(r, new Font(face == 32 ? Font.MONOSPACED : Font.SANS_SERIF, awtStyle, px));
        } else if (m.equals("createFont2")) {
            String name = r.utf();
            Font f = new Font(name, Font.PLAIN, 11);
            if (!f.getFamily().equalsIgnoreCase(name)) {
                r.fail("java.lang.NullPointerException", "Font not found");
            } else {
                replyFont(r, f);
            }
        } else if (m.equals("charsWidth")) {
            int id = r.i();
            char[] text = r.chars();
            int offset = r.i(), len = r.i();
            if (offset < 0 || len < 0 || offset + len > text.length) {
                r.fail("java.lang.ArrayIndexOutOfBoundsException", offset + "+" + len);
            } else {
                r.note(Request.quote(new String(text, offset, len)));
                int w = metrics(font(id)).charsWidth(text, offset, len);
                r.note("-> " + w);
                r.ok().writeInt(w);
            }
        } else {
            return false;
        }
        return true;
    }

    private void replyFont(Request r, Font f) throws IOException {
        String key = f.getName() + "/" + f.getStyle() + "/" + f.getSize();
        Integer id = fontIds.get(key);
        if (id == null) {
            id = fontIds.size() + 1;
            fontIds.put(key, id);
            fonts.put(id, f);
        }
        FontMetrics fm = metrics(f);
        int[] reply = {id, fm.getAscent(), fm.getAscent() + fm.getDescent()};
        r.note("-> " + Arrays.toString(reply));
        writeInts(r.ok(), reply);
    }

    private Font font(int id) {
        Font f = fonts.get(id);
        return f != null ? f : chromeFont;
    }

    private FontMetrics metrics(Font f) {
        FontMetrics fm = metrics.get(f);
        if (fm == null) {
            Graphics2D g = scratch();
            g.setFont(f);
            fm = g.getFontMetrics();
            g.dispose();
            metrics.put(f, fm);
        }
        return fm;
    }

    // ---------------------------------------------------------------------------------- images

    private boolean image(Request r, String m) throws IOException {
        if (m.equals("createMutableImage1") || m.equals("createMutableImage2")) {
            int w = r.i(), h = r.i();
            r.hex(); // the fill colour (mutable_argb) or the pixel size: a new mutable image is white
            if (w <= 0 || h <= 0) {
                r.failArgument("size " + w + "x" + h);
            } else {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                fill(img, 0xFFFFFFFF);
                writeInts(r.ok(), new int[] {add(r, img)});
            }
        } else if (m.equals("createImmutableImage")) {
            byte[] data = r.bytes();
            BufferedImage img = null;
            try {
                img = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                // not an image this phone can decode
            } catch (RuntimeException e) {
                // likewise
            }
            if (img == null) {
                r.failArgument("Image format is not supported");
            } else {
                replyImage(r, argb(img));
            }
        } else if (m.equals("createImmutableFromRGB")) {
            int[] rgb = r.ints();
            int w = r.i(), h = r.i();
            boolean alpha = r.z();
            if (w <= 0 || h <= 0 || rgb.length < w * h) {
                r.failArgument("size " + w + "x" + h);
            } else {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                for (int k = 0; k < w * h; k++) {
                    img.setRGB(k % w, k / w, alpha ? rgb[k] : rgb[k] | 0xFF000000);
                }
                writeInts(r.ok(), new int[] {add(r, img)});
            }
        } else if (m.equals("createImmutableFromRegion")) {
            BufferedImage src = surfaces.get(r.i());
            int x = r.i(), y = r.i(), w = r.i(), h = r.i(), t = r.i();
            if (src == null || !inside(src, x, y, w, h) || t < 0 || t > 7) {
                r.failArgument("region outside the image");
            } else {
                replyImage(r, region(src, x, y, w, h, t));
            }
        } else if (m.equals("createImmutableCopy")) {
            BufferedImage src = surfaces.get(r.i());
            BufferedImage img = src == null ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
                : region(src, 0, 0, src.getWidth(), src.getHeight(), 0);
            writeInts(r.ok(), new int[] {add(r, img)});
        } else if (m.equals("createIcon") || m.equals("createMaskedIcon")) {
            String path = r.utf();
            if (m.equals("createMaskedIcon")) {
                r.i();
            }
            replyImage(r, icon(path));
        } else if (m.equals("resetColor")) {
            BufferedImage img = surfaces.get(r.i());
            int argb = r.hex(), x = r.i(), y = r.i(), w = r.i(), h = r.i();
            if (img != null) {
                Graphics2D g = graphics(img, null);
                g.setComposite(AlphaComposite.Src);
                g.setColor(new Color(argb, true));
                g.fillRect(x, y, w, h);
                g.dispose();
            }
        } else if (m.equals("getRGB")) {
            BufferedImage img = surfaces.get(r.i());
            r.i(); // scan length: Java places the rows itself
            int x = r.i(), y = r.i(), w = r.i(), h = r.i();
            int[] px = new int[Math.max(0, w) * Math.max(0, h)];
            for (int k = 0; img != null && k < px.length; k++) {
                int cx = x + k % w, cy = y + k / w;
                if (cx >= 0 && cy >= 0 && cx < img.getWidth() && cy < img.getHeight()) {
                    px[k] = img.getRGB(cx, cy);
                }
            }
            writeInts(r.ok(), px);
        } else {
            return false;
        }
        return true;
    }

    private void replyImage(Request r, BufferedImage img) throws IOException {
        writeInts(r.ok(), new int[] {add(r, img), img.getWidth(), img.getHeight()});
    }

    private int add(Request r, BufferedImage img) {
        int id = nextImageId++;
        surfaces.put(id, img);
        r.note("-> id " + id + " " + img.getWidth() + "x" + img.getHeight());
        return id;
    }

    private static BufferedImage argb(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    /** The phone's own icons: 12x12 check boxes and radio buttons, and a plain mark for the rest. */
    private static BufferedImage icon(String path) {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img, null);
        g.setColor(Color.BLACK);
        boolean on = path.indexOf("_on") >= 0;
        if (path.indexOf("radio") >= 0) {
            g.drawOval(1, 1, 9, 9);
            if (on) {
                g.fillOval(4, 4, 4, 4);
            }
        } else if (path.indexOf("checkbox") >= 0) {
            g.drawRect(1, 1, 9, 9);
            if (on) {
                g.drawLine(3, 6, 5, 8);
                g.drawLine(5, 8, 9, 3);
            }
        } else {
            g.fillOval(3, 3, 6, 6);
        }
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------------------------- window

    private boolean window(Request r, String m) throws IOException {
        if (m.equals("rmi_getWindowBufferBounds")) {
            writeInts(r.ok(), new int[] {width, height});
        } else if (m.equals("rmi_getWindowBufferID")) {
            if (windowId == 0) {
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                windowId = add(r, img);
            }
            r.ok().writeInt(windowId);
        } else if (m.equals("rmi_setVisible")) {
            windowVisible = r.z();
            chromeDirty = true;
        } else if (m.equals("rmi_markDirty")) {
            r.i();
            r.i();
            r.i();
            r.i();
        } else if (m.equals("rmi_refreshData")) {
            return true;
        } else if (m.equals("rmi_reserveGDILock") || m.equals("rmi_releaseGDILock")) {
            if (!r.async) {
                r.ok();
            }
        } else {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------- chrome

    private boolean chrome(Request r, String n) throws IOException {
        if (n.equals(".lcdui.CommandSetMirror.addCommand")) {
            Command c = new Command();
            c.label = r.utf();
            c.longLabel = r.utf();
            c.type = r.i();
            c.priority = r.i();
            c.id = r.i();
            c.item = r.z();
            c.forcedRight = r.z();
            c.forcedMiddle = r.z();
            pending.add(c);
        } else if (n.equals(".lcdui.CommandSetMirror.closeCommandSet")) {
            commands = pending;
            pending = new ArrayList<Command>();
            Arrays.fill(forced, null);
            chromeDirty = true;
        } else if (n.startsWith(".lcdui.CommandSetMirror.set") && n.endsWith("Command")) {
            String which = n.substring(27, n.length() - 7);
            int k = which.equals("Left") ? 0 : which.equals("Middle") ? 1 : which.equals("Right") ? 2 : -1;
            if (k < 0) {
                return false;
            }
            Command c = new Command();
            c.label = r.utf();
            c.id = r.i();
            forced[k] = c.id == -100 ? null : c;
            chromeDirty = true;
        } else if (n.equals(".lcdui.CommandSetMirror.paintMenu")) {
            menuOpen = true;
            chromeDirty = true;
        } else if (n.equals(".lcdui.CommandSetMirror.dismissMenu")) {
            menuOpen = false;
            chromeDirty = true;
        } else if (n.equals(".lcdui.CommandSetMirror.repaintSoftKeys")) {
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.paintTitle")) {
            title = r.utf();
            showParentTitle = false;
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.setParentTitle")) {
            parentTitle = r.utf();
        } else if (n.equals(".lcdui.StatusZoneMirror.paintParentTitle")) {
            showParentTitle = true;
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.paintIndexNumber")) {
            indexNumber = r.i();
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.setSecurityDomain")) {
            securityDomain = r.utf();
        } else if (n.equals(".lcdui.StatusZoneMirror.setMIDletIcon")) {
            midletIcon = r.i();
        } else if (n.equals(".lcdui.StatusZoneMirror.paintSpaceIndicatorText")) {
            spaceText = r.utf();
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.paintInputMode")) {
            inputMode = r.i();
        } else if (n.equals(".lcdui.StatusZoneMirror.immediateRefresh")) {
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.setTicker") || n.equals(".lcdui.TickerMirror.setTicker")) {
            ticker = r.utf();
            chromeDirty = true;
        } else if (n.equals(".lcdui.StatusZoneMirror.removeTicker") || n.equals(".lcdui.TickerMirror.removeTicker")) {
            ticker = null;
            chromeDirty = true;
        } else if (n.equals(".lcdui.ScrollbarMirror.setScrollBounds")) {
            scrollBounds = new int[] {r.i(), r.i(), r.i(), r.i()};
        } else if (n.equals(".lcdui.ScrollbarMirror.paint")) {
            r.z(); // numbers shown
            boolean dynamic = r.z();
            scroll = new int[] {r.i(), r.i(), r.i(), r.i()};
            if (dynamic && scroll[1] <= scroll[0]) {
                scroll = null; // a dynamic bar shows only when there is something to scroll; else its strip is cleared
                fill(surfaces.get(0).getSubimage(124, STATUS_H, width - 124, SOFTKEY_Y - STATUS_H), 0xFFFFFFFF);
            }
            chromeDirty = true;
        } else if (n.equals(".lcdui.ScrollbarMirror.clear")) {
            scroll = null;
            chromeDirty = true;
        } else {
            return false;
        }
        return true;
    }

    /** Soft keys as this phone lays them out: [left, middle, right]; a left key with id -1 opens the menu. */
    private synchronized Command[] softKeys() {
        List<Command> sorted = sortedCommands();
        Command right = forced[2], middle = forced[1], left = forced[0];
        for (int k = 0; right == null && k < sorted.size(); k++) {
            Command c = sorted.get(k);
            if (c.forcedRight || c.type == 2 || c.type == 3 || c.type == 6 || c.type == 7) {
                right = c;
            }
        }
        for (int k = 0; middle == null && k < sorted.size(); k++) {
            if (sorted.get(k).forcedMiddle && sorted.get(k) != right) {
                middle = sorted.get(k);
            }
        }
        List<Command> rest = menuCommands(right, middle);
        if (left == null && rest.size() == 1) {
            left = rest.get(0);
        } else if (left == null && rest.size() > 1) {
            left = new Command();
            left.label = "Options";
            left.id = -1;
        }
        return new Command[] {left, middle, right};
    }

    private List<Command> sortedCommands() {
        List<Command> sorted = new ArrayList<Command>();
        for (Command c : commands) {
            int at = sorted.size();
            while (at > 0 && sorted.get(at - 1).priority > c.priority) {
                at--;
            }
            sorted.add(at, c);
        }
        return sorted;
    }

    private List<Command> menuCommands(Command right, Command middle) {
        List<Command> rest = new ArrayList<Command>(sortedCommands());
        rest.remove(right);
        rest.remove(middle);
        return rest;
    }

    /**
     * The command event code for a label: a command of the current set by label or long label, or a
     * soft key's label ("Options" opens the menu). Null if nothing has that label.
     */
    synchronized Integer commandCode(String label) {
        for (int pass = 0; pass < 2; pass++) {
            for (Command c : softKeys()) {
                if (c != null && (pass == 0 ? c.label.equals(label) : c.label.equalsIgnoreCase(label))) {
                    return c.id;
                }
            }
            for (Command c : commands) {
                if (pass == 0 ? label.equals(c.label) || label.equals(c.longLabel)
                        : label.equalsIgnoreCase(c.label) || label.equalsIgnoreCase(c.longLabel)) {
                    return c.id;
                }
            }
        }
        return null;
    }

    /** The phone closes its menu itself once a command is chosen. */
    synchronized void commandChosen(int code) {
        if (code != -1 && menuOpen) {
            menuOpen = false;
            chromeDirty = true;
        }
    }

    synchronized String describeCommands() {
        StringBuilder b = new StringBuilder();
        for (Command c : commands) {
            b.append(b.length() == 0 ? "" : ", ").append(Request.quote(c.label)).append('=').append(c.id);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------------------- saving

    /** The back buffer with the window overlay and the phone's chrome drawn over it. */
    synchronized BufferedImage compose() {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        fill(out, 0xFFFFFFFF);
        Graphics2D g = graphics(out, null);
        g.drawImage(surfaces.get(0), 0, 0, null);
        if (windowVisible && surfaces.get(windowId) != null) {
            g.drawImage(surfaces.get(windowId), 0, 0, null);
        }
        g.setFont(chromeFont);
        if (!fullScreen) {
            drawChrome(g);
        }
        if (menuOpen) {
            drawMenu(g);
        }
        g.dispose();
        return out;
    }

    private void drawChrome(Graphics2D g) {
        FontMetrics fm = g.getFontMetrics();
        int base = (STATUS_H + fm.getAscent() - fm.getDescent()) / 2;
        zone(g, 0, 0, width, STATUS_H, STATUS_H - 1);
        String t = showParentTitle ? parentTitle : title;
        String right = indexNumber > 0 ? Integer.toString(indexNumber) : spaceText;
        g.setColor(new Color(CHROME_FG, true));
        g.drawString(right, width - 2 - fm.stringWidth(right), base);
        g.setClip(0, 0, width - 4 - fm.stringWidth(right), STATUS_H);
        // the domain's mark (its first letter, white on black), then the MIDlet icon, then the title
        String mark = securityDomain.isEmpty() ? "" : securityDomain.substring(0, 1).toUpperCase();
        int left = mark.isEmpty() ? 2 : fm.stringWidth(mark) + 5;
        g.fillRect(1, 2, left - 3, STATUS_H - 4);
        BufferedImage icon = midletIcon > 0 ? surfaces.get(midletIcon) : null;
        if (icon != null) {
            g.drawImage(icon, left, 1, STATUS_H - 2, STATUS_H - 2, null);
            left += STATUS_H;
        }
        g.drawString(t, left, base);
        g.setColor(Color.WHITE);
        g.drawString(mark, 2, base);
        g.setClip(null);
        if (ticker != null) {
            g.setColor(new Color(CHROME_FG, true));
            g.fillRect(0, STATUS_H, width, TICKER_H);
            g.setColor(Color.WHITE);
            g.drawString(ticker, 2, STATUS_H + (TICKER_H + fm.getAscent() - fm.getDescent()) / 2);
        }
        if (scroll != null) {
            int x = scrollBounds[0], y = scrollBounds[1], w = scrollBounds[2], h = scrollBounds[3];
            int usable = scroll[0], total = scroll[1], pos = scroll[2];
            g.setColor(new Color(CHROME_BG, true));
            g.fillRect(x, y, w, Math.max(h, SOFTKEY_Y - y)); // the strip below a shorter bar too
            int thumb = total > 0 ? Math.max(2, Math.min(h, h * usable / total)) : h;
            int top = total > usable ? y + (h - thumb) * Math.max(0, Math.min(pos, total - usable)) / (total - usable) : y;
            g.setColor(new Color(CHROME_LINE, true));
            g.fillRect(x, top, w, thumb);
        }
        Command[] keys = softKeys();
        int sh = height - SOFTKEY_Y;
        zone(g, 0, SOFTKEY_Y, width, sh, SOFTKEY_Y);
        base = SOFTKEY_Y + (sh + fm.getAscent() - fm.getDescent()) / 2;
        g.setColor(new Color(CHROME_FG, true));
        if (keys[0] != null) {
            g.setClip(0, SOFTKEY_Y, width / 2, sh);
            g.drawString(keys[0].label, 2, base);
        }
        if (keys[2] != null) {
            g.setClip(width / 2, SOFTKEY_Y, width / 2, sh);
            g.drawString(keys[2].label, width - 2 - fm.stringWidth(keys[2].label), base);
        }
        if (keys[1] != null) {
            g.setClip(width / 4, SOFTKEY_Y, width / 2, sh);
            g.drawString(keys[1].label, (width - fm.stringWidth(keys[1].label)) / 2, base);
        }
        g.setClip(null);
    }

    private void zone(Graphics2D g, int x, int y, int w, int h, int lineY) {
        g.setColor(new Color(CHROME_BG, true));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(CHROME_LINE, true));
        g.drawLine(x, lineY, x + w - 1, lineY);
    }

    private void drawMenu(Graphics2D g) {
        Command[] keys = softKeys();
        List<Command> items = menuCommands(keys[2], keys[1]);
        if (items.isEmpty()) {
            items = sortedCommands();
        }
        FontMetrics fm = g.getFontMetrics();
        int row = fm.getHeight() + 2;
        int h = Math.min(items.size() * row + 2, SOFTKEY_Y - STATUS_H);
        int top = SOFTKEY_Y - h;
        g.setColor(Color.WHITE);
        g.fillRect(2, top, width - 4, h);
        g.setColor(Color.BLACK);
        g.drawRect(2, top, width - 5, h - 1);
        for (int k = 0; k < items.size() && top + 1 + (k + 1) * row <= SOFTKEY_Y; k++) {
            g.drawString(items.get(k).label, 6, top + 1 + k * row + 1 + fm.getAscent());
        }
    }

    /** Saves the composed screen as screen-NNN.png unless it equals the last one saved. */
    synchronized String saveIfChanged() throws IOException {
        chromeDirty = false;
        BufferedImage img = compose();
        int[] px = img.getRGB(0, 0, width, height, null, 0, width);
        if (Arrays.equals(px, lastSaved) || dir == null) {
            return null;
        }
        lastSaved = px;
        String name = String.format("screen-%03d.png", ++saved);
        ImageIO.write(img, "png", new File(dir, name));
        return name;
    }

    synchronized void save(String name) throws IOException {
        if (dir != null) {
            ImageIO.write(compose(), "png", new File(dir, name.endsWith(".png") ? name : name + ".png"));
        }
    }

    synchronized boolean chromeDirty() {
        return chromeDirty;
    }

    synchronized int frames() {
        return frames;
    }

    /**
     * The surface a video player's frames go to (the runtime knows it as image 200000 + player id),
     * made or made again at the display size.
     */
    synchronized void videoFrame(int id, int w, int h) {
        BufferedImage old = surfaces.get(id);
        if (old == null || old.getWidth() != w || old.getHeight() != h) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            fill(img, 0xFF000000);
            surfaces.put(id, img);
        }
    }

    static void writeInts(DataOutputStream out, int[] v) throws IOException {
        out.writeInt(v.length);
        for (int x : v) {
            out.writeInt(x);
        }
    }
}
