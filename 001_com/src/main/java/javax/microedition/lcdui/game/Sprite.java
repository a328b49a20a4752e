/*
 * Supplies only the eight transform codes as int constants, and the private constructor keeps the
 * class from being instantiated.
 */
package javax.microedition.lcdui.game;

/**
 * The Sprite transforms, as Image.createImage and Graphics.drawRegion take them. The Layer and
 * frame side of Sprite has no caller in this build and is not provided, so no Sprite is made.
 */
public class Sprite {

    /**
     * The values are not in rotation order (TRANS_ROT90 is 5, TRANS_MIRROR is 2), so use the names
     * rather than arithmetic on the numbers.
     */
    public static final int TRANS_NONE = 0;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT90 = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;

    private Sprite() {
    }
}
