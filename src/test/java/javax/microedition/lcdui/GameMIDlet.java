/*
 * Runs one GameCanvas whose keys poll key states, draw into its off-screen buffer, flush that
 * buffer, and open a plain Canvas. The drawing also covers a tiled layer and a second Game that is
 * never shown, and its key states are printed. The plain Canvas prints the game's key states while
 * the game is not current. Results go out through PaintMIDlet.report.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Test MIDlet (CanvasJobsTest): a GameCanvas. Key 0 prints getKeyStates twice, key # draws into
 * the off-screen buffer (a red square and a tiled layer through GDIGraphics.drawTiledLayer), key *
 * flushes the buffer to the screen, key 9 shows a Canvas on which a key prints the game's getKeyStates.
 */
public class GameMIDlet extends MIDlet {

    /**
     * Static so the static nested Game can reach the display when it opens the second canvas.
     */
    private static Display display;

    protected void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(new Game());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static class Game extends GameCanvas {
        Game() {
            // With false, key events still reach keyPressed as well as getKeyStates.
            super(false);
        }

        protected void keyPressed(int keyCode) {
            if (keyCode == '0') {
                // Polled twice in a row so the line shows what the first read left for the second.
                PaintMIDlet.report("keyStates", Integer.toHexString(getKeyStates()) + ","
                    + Integer.toHexString(getKeyStates()));
            } else if (keyCode == '#') {
                // Draws only into the off-screen buffer; nothing appears on screen until key *
                // flushes it.
                Graphics g = getGraphics();
                g.setColor(0xFF0000);
                g.fillRect(0, 0, 10, 10);
                // tiles 4x4: 1 red, 2 blue; map 3x2 with an empty cell and an animated one (-1 -> 2)
                Image tiles = Image.createRGBImage(tileset(), 8, 4, false);
                // Translate and clip are set on the Graphics before drawTiledLayer, which must
                // honour both.
                g.translate(20, 30);
                g.clipRect(0, 0, 10, 8);
                GDIGraphics.drawTiledLayer(g, tiles, 0, 0, 3, 2, new int[] {1, 2, 0, -1, 1, 2},
                    new int[] {0, 1, 2, 0, 1, 2}, new int[] {0, 0, 0, 1, 1, 1}, 6, new int[] {2}, 1, 4, 4);
                // A Game that is never made current draws and flushes; its key states are then
                // printed.
                Game hidden = new Game();
                hidden.getGraphics().fillRect(0, 0, 128, 128);
                hidden.flushGraphics();
                PaintMIDlet.report("hiddenKeyStates", String.valueOf(hidden.getKeyStates()));
            } else if (keyCode == '*') {
                flushGraphics();
            } else if (keyCode == '9') {
                display.setCurrent(new Canvas() {
                    protected void paint(Graphics g) {
                    }

                    protected void keyPressed(int keyCode) {
                        // Reads the hidden game's key states through Game.this while this canvas
                        // is current.
                        PaintMIDlet.report("otherCurrentKeyStates", Integer.toHexString(Game.this.getKeyStates()));
                    }
                });
            }
        }

        private static int[] tileset() {
            int[] px = new int[32];
            for (int k = 0; k < 32; k++) {
                // k % 8 is the column in an 8-wide row: columns 0..3 are red and 4..7 blue.
                px[k] = k % 8 < 4 ? 0xFF0000 : 0x0000FF;
            }
            return px;
        }
    }
}
