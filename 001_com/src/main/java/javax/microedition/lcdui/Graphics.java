/*
 * Keeps the MIDP drawing state in this object and does the drawing through a GDIGraphics. Every
 * drawing call first runs apply to copy colour, stroke, font and clip onto impl, then passes
 * coordinates offset by transX and transY. Translation and clip are stored absolute, so the layout
 * origin is added once in reset and subtracted again in getTranslateX/Y and getClipX/Y. The clip
 * is always intersected with the layout area (applyClip) or the current clip (clipRect) in long
 * arithmetic, then read back from impl after it clamps. setLayout must be called whenever the pane
 * layout changes, since it resets translation and clip.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

/**
 * The MIDP drawing context. It holds the MIDP state (translation, clip, colour, font, stroke) and
 * forwards every drawing call to its GDIGraphics, which sends it to the phone. Coordinates reach
 * the GDIGraphics absolute in the target surface: the pane-layout origin (setLayout) and the
 * translation are added here, and the clip is kept intersected with the layout area and clamped
 * to the surface.
 * <p>
 * State read by the native com.nokia.phone.sdk.concept.ui.gdi.LCDUIUtil._getLCDUIGraphicsData:
 * d[0], d[1] = the int fields <code>transX</code>, <code>transY</code> (absolute origin, the
 * translation including the layout offset; also given by getX() and getY()); d[8] = the target
 * surface id, <code>impl.getID()</code> (field <code>impl</code>, a GDIGraphics, also getImpl());
 * d[9..12] = the int fields <code>clipX</code>, <code>clipY</code>, <code>clipW</code>,
 * <code>clipH</code> (absolute, clamped clip; the same values are set on impl and given by
 * <code>impl.getClip()</code> until code drawing through getImpl() changes that). Keep these
 * names and types.
 */
public class Graphics {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    public static final int SOLID = 0;
    public static final int DOTTED = 1;

    /** Plain RGB values for setColor. */
    public static final int BLACK = 0x000000;
    public static final int WHITE = 0xFFFFFF;

    /** The surface drawn on; its id is the target of every request. */
    GDIGraphics impl;

    /** The image this graphics draws into; null for the screen. Set by ImageGraphics. */
    Image destination;

    /** The pane layout: origin and size of the drawable area in the surface. */
    int layoutX, layoutY, layoutW, layoutH;

    /** Absolute origin in the surface: layout origin plus translation. */
    int transX, transY;

    /** Absolute clip in the surface, inside the layout area and the surface; 0,0,0,0 if empty. */
    int clipX, clipY, clipW, clipH;

    /** Current colour as 0x00RRGGBB; sent with alpha 0xFF. */
    private int color;

    /**
     * Kept here as well as on impl because apply sends it again before every draw and
     * getStrokeStyle reads this copy.
     */
    private int strokeStyle = SOLID;

    /**
     * Never null, because setFont maps null to the default; apply dereferences it on every draw.
     */
    private Font font = Font.getDefaultFont();

    /**
     * Creates a graphics on the given surface; the layout is the whole surface until setLayout.
     */
    Graphics(GDIGraphics impl) {
        this.impl = impl;
        impl.setWrapper(this);
        // The layout origin stays 0,0 from the field defaults, so until setLayout the layout is
        // the whole surface.
        layoutW = impl.getWidth();
        layoutH = impl.getHeight();
        // reset needs the layout fields already set, since it derives translation and clip from
        // them.
        reset();
    }

    /**
     * Returns a new graphics that draws into the given (mutable) image.
     */
    static Graphics getGraphics(Image img) {
        return new ImageGraphics(img);
    }

    /**
     * The GDIGraphics behind this object. Code drawing on it directly adds getX() and getY()
     * itself; the clip set here is already on it.
     */
    GDIGraphics getImpl() {
        return impl;
    }

    /**
     * Sets the pane layout {x, y, width, height}; translation goes back to the layout origin and the
     * clip to the whole layout area.
     */
    void setLayout(int[] bounds) {
        // bounds needs at least four entries, in the order x, y, width, height.
        layoutX = bounds[0];
        layoutY = bounds[1];
        layoutW = bounds[2];
        layoutH = bounds[3];
        reset();
    }

    /**
     * Removes the translation and sets the clip to the whole layout area.
     */
    void reset() {
        // Translation is absolute, so removing it sets it to the layout origin, not to 0.
        transX = layoutX;
        transY = layoutY;
        applyClip(layoutX, layoutY, layoutW, layoutH);
    }

    /**
     * Removes the translation and sets the clip to the rectangle with the given corners, relative to
     * the layout origin.
     */
    void reset(int x1, int y1, int x2, int y2) {
        transX = layoutX;
        transY = layoutY;
        // The corners become a width of x2 - x1 and a height of y2 - y1. For example, reset(10,
        // 20, 50, 40) with layout origin 0,30 clips to x 10, y 50, 40 wide by 20 high, then cuts
        // that to the layout area.
        applyClip(layoutX + x1, layoutY + y1, x2 - x1, y2 - y1);
    }

    /**
     * Fills the whole layout area with the background colour; the state of this object is kept.
     */
    void clear() {
        // Colour and clip are set directly on impl, bypassing this object's fields, so apply
        // afterwards restores the MIDP colour and clip.
        impl.setColor(0xFF000000 | Device.BG_COLOR);
        impl.setClip(layoutX, layoutY, layoutW, layoutH);
        impl.fillRect(layoutX, layoutY, layoutW, layoutH);
        apply();
    }

    /** Absolute x of the origin in the surface (translation plus layout origin). */
    int getX() {
        return transX;
    }

    /** Absolute y of the origin in the surface (translation plus layout origin). */
    int getY() {
        return transY;
    }

    /** Height of the layout area. */
    int getHeight() {
        return layoutH;
    }

    public void translate(int x, int y) {
        // Translations add up; getTranslateX and getTranslateY subtract the layout origin so
        // callers never see it.
        transX += x;
        transY += y;
    }

    public int getTranslateX() {
        return transX - layoutX;
    }

    public int getTranslateY() {
        return transY - layoutY;
    }

    public int getColor() {
        return color;
    }

    public int getRedComponent() {
        return (color >> 16) & 0xFF;
    }

    public int getGreenComponent() {
        return (color >> 8) & 0xFF;
    }

    public int getBlueComponent() {
        return color & 0xFF;
    }

    /**
     * The grey level of the current colour: the level itself for a grey, otherwise its luminance.
     */
    public int getGrayScale() {
        int r = getRedComponent();
        int g = getGreenComponent();
        int b = getBlueComponent();
        if (r == g && g == b) {
            return r;
        }
        // Uses integer luminance weights in thousandths; for example, pure red 255,0,0 gives 255 *
        // 299 / 1000 = 76.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    public void setColor(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new IllegalArgumentException();
        }
        // The components are packed as 0x00RRGGBB; for example, 255, 128, 0 gives 0xFF8000.
        setColor((red << 16) | (green << 8) | blue);
    }

    /**
     * Sets the colour from 0x00RRGGBB; the alpha byte given is ignored and sent as 0xFF.
     */
    public void setColor(int RGB) {
        // The alpha byte is masked off, so setColor(0x12345678) stores 0x345678 and getColor
        // returns that value.
        color = RGB & 0x00FFFFFF;
        impl.setColor(0xFF000000 | color);
    }

    public void setGrayScale(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException();
        }
        setColor(value, value, value);
    }

    public Font getFont() {
        return font;
    }

    /**
     * Sets the font; null selects the default font.
     */
    public void setFont(Font font) {
        this.font = (font == null) ? Font.getDefaultFont() : font;
        // impl is updated at once, and apply sends the font again before each draw.
        impl.setFont(this.font.getImpl());
    }

    public void setStrokeStyle(int style) {
        if (style != SOLID && style != DOTTED) {
            throw new IllegalArgumentException();
        }
        strokeStyle = style;
        impl.setStrokeStyle(style);
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public int getDisplayColor(int color) {
        // Alpha is removed both before and after the lookup, so the result is always 0x00RRGGBB.
        return impl.getDisplayColor(color & 0x00FFFFFF) & 0x00FFFFFF;
    }

    public int getClipX() {
        // The clip is stored absolute, and subtracting the absolute origin gives it in translated
        // coordinates; for example, clipX 10 with transX 30 returns -20.
        return clipX - transX;
    }

    public int getClipY() {
        return clipY - transY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    /**
     * Intersects the clip with the given rectangle.
     */
    public void clipRect(int x, int y, int width, int height) {
        // The sums are done in long so that a large x plus translation and width cannot wrap
        // around int and distort the intersection.
        long x1 = Math.max((long) x + transX, clipX);
        long y1 = Math.max((long) y + transY, clipY);
        long x2 = Math.min((long) x + transX + width, (long) clipX + clipW);
        long y2 = Math.min((long) y + transY + height, (long) clipY + clipH);
        // An empty intersection becomes the 0,0,0,0 clip, and any later clipRect then stays empty.
        setImplClip(x1, y1, x2, y2);
    }

    public void setClip(int x, int y, int width, int height) {
        // Unlike clipRect, this replaces the current clip, but the result is still cut to the
        // layout area; a rectangle wholly outside it gives an empty clip.
        applyClip(x + transX, y + transY, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // apply comes first in every drawing method, so state changed directly on impl does not
        // leak into MIDP drawing.
        apply();
        impl.drawLine(x1 + transX, y1 + transY, x2 + transX, y2 + transY);
    }

    public void fillRect(int x, int y, int width, int height) {
        apply();
        impl.fillRect(x + transX, y + transY, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        apply();
        impl.drawRect(x + transX, y + transY, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        apply();
        impl.drawRoundRect(x + transX, y + transY, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        apply();
        impl.fillRoundRect(x + transX, y + transY, width, height, arcWidth, arcHeight);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        apply();
        impl.fillArc(x + transX, y + transY, width, height, startAngle, arcAngle);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        apply();
        impl.drawArc((short) (x + transX), (short) (y + transY), (short) width, (short) height,
                     (short) startAngle, (short) arcAngle);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        apply();
        impl.fillTriangle(x1 + transX, y1 + transY, x2 + transX, y2 + transY,
                          x3 + transX, y3 + transY);
    }

    public void drawString(String str, int x, int y, int anchor) {
        if (str == null) {
            throw new NullPointerException();
        }
        // Anchor 0 becomes TOP | LEFT before it reaches impl.
        anchor = checkTextAnchor(anchor);
        apply();
        impl.drawString(str, x + transX, y + transY, anchor);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        if (str == null) {
            throw new NullPointerException();
        }
        // The test is written as offset > length - len so offset + len cannot overflow; for
        // example, "hello" with offset 3 and len 3 fails because 3 > 5 - 3.
        if (offset < 0 || len < 0 || offset > str.length() - len) {
            throw new StringIndexOutOfBoundsException();
        }
        anchor = checkTextAnchor(anchor);
        apply();
        impl.drawSubstring(str, offset, len, x + transX, y + transY, anchor);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        anchor = checkTextAnchor(anchor);
        apply();
        impl.drawChar(character, x + transX, y + transY, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        anchor = checkTextAnchor(anchor);
        apply();
        impl.drawChars(data, offset, length, x + transX, y + transY, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null) {
            throw new NullPointerException();
        }
        // Image anchors allow VCENTER but not BASELINE, the reverse of text anchors.
        anchor = checkImageAnchor(anchor);
        apply();
        impl.drawImage(img.getImpl(), x + transX, y + transY, anchor);
    }

    /**
     * Draws a region of an image, transformed by one of the Sprite transforms; the anchor applies
     * to the transformed region.
     */
    public void drawRegion(Image src, int x_src, int y_src, int width, int height,
                           int transform, int x_dest, int y_dest, int anchor) {
        if (src == null) {
            throw new NullPointerException();
        }
        // The values 0 to 7 are the Sprite TRANS_ constants.
        if (transform < 0 || transform > 7) {
            throw new IllegalArgumentException();
        }
        anchor = checkImageAnchor(anchor);
        // The region must lie wholly inside the source image; comparing against image size minus
        // region size avoids overflow.
        if (x_src < 0 || y_src < 0 || width < 0 || height < 0
            || x_src > src.getWidth() - width || y_src > src.getHeight() - height) {
            throw new IllegalArgumentException();
        }
        apply();
        impl.drawRegion(src.getImpl(), x_src, y_src, width, height, transform,
                        x_dest + transX, y_dest + transY, anchor);
    }

    /**
     * Copies an area of the destination to another place in it. Not allowed on the screen.
     */
    public void copyArea(int x_src, int y_src, int width, int height,
                         int x_dest, int y_dest, int anchor) {
        // Copying is refused only when there is no image destination and Display reports this
        // object as its screen graphics.
        if (destination == null && Display.isGraphicsDisplay(this)) {
            throw new IllegalStateException();
        }
        anchor = checkImageAnchor(anchor);
        // The source is checked in absolute long coordinates against the layout area, not the
        // clip, so a source partly outside the clip is still accepted.
        long ax = (long) x_src + transX;
        long ay = (long) y_src + transY;
        if (width < 0 || height < 0 || ax < layoutX || ay < layoutY
            || ax + width > (long) layoutX + layoutW || ay + height > (long) layoutY + layoutH) {
            throw new IllegalArgumentException();
        }
        apply();
        // After the check, ax and ay lie inside the layout area, so the int casts keep their
        // values.
        impl.copyArea((int) ax, (int) ay, width, height, x_dest + transX, y_dest + transY, anchor);
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                        int width, int height, boolean processAlpha) {
        if (rgbData == null) {
            throw new NullPointerException();
        }
        if (width <= 0 || height <= 0) {
            // Non-positive sizes draw nothing and skip the bounds check, but a null array still
            // throws first.
            return;
        }
        // Same bounds as Image.getRGB: the first and the last row must lie inside the array.
        long last = (long) offset + (long) (height - 1) * scanlength;
        // For example, offset 0, scanlength 10, height 3 and width 10 need at least 30 entries,
        // since last is 20 and 20 + 10 = 30; a negative scanlength passes as long as the last row
        // stays in range.
        if (offset < 0 || last < 0 || last + width > rgbData.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        apply();
        impl.drawRGB(rgbData, offset, scanlength, x + transX, y + transY, width, height, processAlpha);
    }

    /**
     * Text anchors: 0 (taken as TOP | LEFT) or one of LEFT, HCENTER, RIGHT with one of TOP,
     * BASELINE, BOTTOM.
     */
    static int checkTextAnchor(int anchor) {
        if (anchor == 0) {
            return TOP | LEFT;
        }
        // Each group must have exactly one bit set, and no bit outside the groups is allowed. For
        // example, LEFT | TOP (20) passes, LEFT | RIGHT | TOP fails the first test, and adding
        // VCENTER fails the last.
        if (!isOneOf(anchor & (LEFT | HCENTER | RIGHT))
            || !isOneOf(anchor & (TOP | BASELINE | BOTTOM))
            || (anchor & ~(LEFT | HCENTER | RIGHT | TOP | BASELINE | BOTTOM)) != 0) {
            throw new IllegalArgumentException();
        }
        return anchor;
    }

    /**
     * Image anchors: 0 (taken as TOP | LEFT) or one of LEFT, HCENTER, RIGHT with one of TOP,
     * VCENTER, BOTTOM.
     */
    static int checkImageAnchor(int anchor) {
        if (anchor == 0) {
            return TOP | LEFT;
        }
        if (!isOneOf(anchor & (LEFT | HCENTER | RIGHT))
            || !isOneOf(anchor & (TOP | VCENTER | BOTTOM))
            || (anchor & ~(LEFT | HCENTER | RIGHT | TOP | VCENTER | BOTTOM)) != 0) {
            throw new IllegalArgumentException();
        }
        return anchor;
    }

    /** True when exactly one bit is set. */
    private static boolean isOneOf(int bits) {
        // bits & (bits - 1) clears the lowest set bit, so the result is zero only for a single
        // bit; for example, 12 & 11 = 8, which is not zero.
        return bits != 0 && (bits & (bits - 1)) == 0;
    }

    /**
     * Sets the clip to the absolute rectangle, cut to the layout area.
     */
    private void applyClip(int x, int y, int width, int height) {
        // For example, with layout 0,30,240,290 the rectangle -5,0,20,50 gives corners 0,30 to
        // 15,50; long arithmetic keeps x + width from overflowing.
        long x1 = Math.max((long) x, layoutX);
        long y1 = Math.max((long) y, layoutY);
        long x2 = Math.min((long) x + width, (long) layoutX + layoutW);
        long y2 = Math.min((long) y + height, (long) layoutY + layoutH);
        setImplClip(x1, y1, x2, y2);
    }

    /**
     * Gives the corners to the GDIGraphics, which clamps them to the surface, and keeps what it
     * made of them.
     */
    private void setImplClip(long x1, long y1, long x2, long y2) {
        // A zero or negative extent is stored as the empty clip 0,0,0,0, never as a rectangle of
        // negative size.
        if (x2 <= x1 || y2 <= y1) {
            impl.setClip(0, 0, 0, 0);
        } else {
            impl.setClip((int) x1, (int) y1, (int) (x2 - x1), (int) (y2 - y1));
        }
        // Reading the clip back picks up impl's clamping to the surface, so the fields match what
        // impl draws with.
        clipX = impl.getClipX();
        clipY = impl.getClipY();
        clipW = impl.getClipWidth();
        clipH = impl.getClipHeight();
    }

    /**
     * Puts this object's colour, stroke, font and clip back on the GDIGraphics before a drawing
     * call, since code drawing through getImpl() may have changed them there.
     */
    private void apply() {
        impl.setColor(0xFF000000 | color);
        impl.setStrokeStyle(strokeStyle);
        impl.setFont(font.getImpl());
        // The stored absolute clip is sent as it is, so apply never recomputes the intersection.
        impl.setClip(clipX, clipY, clipW, clipH);
    }
}
