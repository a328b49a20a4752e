/*
 * Gives a game a buffer to draw in and lets it read keys by polling. Drawing goes into the buffer
 * through getGraphics. flushGraphics hands the buffer to the DisplayAccess that GameMap maps this
 * canvas to, and paint copies the buffer whenever the canvas is repainted in the normal way. Both
 * key polling and flushing depend on that GameMap entry.
 */
package javax.microedition.lcdui.game;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.DisplayAccess;
import com.nokia.phone.sdk.concept.ui.GameMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas with an off-screen buffer and polled key states. Display registers the current
 * GameCanvas with its DisplayAccess in GameMap; the key states and the flush go through it, and a
 * GameCanvas that is not shown reads no keys and flushes nothing.
 */
public abstract class GameCanvas extends Canvas {

    /** Key-state bits: 1 shifted left by the game action, as Display builds its key mask. */
    public static final int UP_PRESSED = 1 << Canvas.UP;
    public static final int DOWN_PRESSED = 1 << Canvas.DOWN;
    public static final int LEFT_PRESSED = 1 << Canvas.LEFT;
    public static final int RIGHT_PRESSED = 1 << Canvas.RIGHT;
    public static final int FIRE_PRESSED = 1 << Canvas.FIRE;
    public static final int GAME_A_PRESSED = 1 << Canvas.GAME_A;
    public static final int GAME_B_PRESSED = 1 << Canvas.GAME_B;
    public static final int GAME_C_PRESSED = 1 << Canvas.GAME_C;
    public static final int GAME_D_PRESSED = 1 << Canvas.GAME_D;

    /** The off-screen buffer, the size of the display, white at the start. */
    private Image offscreen;

    /**
     * Creates the canvas and its buffer. Key events for game keys are delivered whatever
     * suppressKeyEvents says; MIDP leaves their suppression to the implementation.
     */
    protected GameCanvas(boolean suppressKeyEvents) {
        super();
        // The buffer is sized to the whole display rather than to getWidth and getHeight.
        // flushGraphics() therefore sends only the canvas part of it.
        offscreen = Image.createImage(Device.getDisplayWidth(), Device.getDisplayHeight());
    }

    /**
     * A new Graphics that draws into the off-screen buffer; flushGraphics shows what it drew.
     */
    protected Graphics getGraphics() {
        // As MIDP defines it, each call returns a new Graphics, so the clip, colour and
        // translation set on one do not carry over to the next.
        return offscreen.getGraphics();
    }

    /**
     * The game keys pressed now or since the last call, as *_PRESSED bits; 0 when this canvas is
     * not shown.
     */
    public int getKeyStates() {
        DisplayAccess access = GameMap.get(this);
        // Both a missing GameMap entry and a canvas that is not shown give 0.
        if (access == null || !isShown()) {
            return 0;
        }
        return access.getKeyMask();
    }

    /**
     * Paints the off-screen buffer.
     */
    public void paint(Graphics g) {
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Puts the given area of the buffer on the screen, if this canvas is shown.
     */
    public void flushGraphics(int x, int y, int width, int height) {
        // A zero or negative width or height returns before the lookup; x and y are passed on
        // without checks.
        if (width < 1 || height < 1) {
            return;
        }
        DisplayAccess access = GameMap.get(this);
        if (access != null) {
            // Without a GameMap entry the flush is dropped silently.
            access.flush(this, offscreen, x, y, width, height);
        }
    }

    /**
     * Puts the whole canvas area of the buffer on the screen, if this canvas is shown.
     */
    public void flushGraphics() {
        flushGraphics(0, 0, getWidth(), getHeight());
    }
}
