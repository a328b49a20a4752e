/*
 * Window is a rectangle with flags for visibility, modality and background fade, plus a parent
 * link. It draws nothing itself and instead reports changes to the singleton WindowManager. Bounds
 * changes and repaints become dirty regions, a fade change on the focused window forces an
 * invalidate, a visibility toggle becomes a notification, and grabFocus moves the window in the
 * z-order. Key and pointer events arrive as a type code and are routed to per-kind handlers that
 * return false here, so subclasses override them to consume input.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;

public class Window extends Rect {
    public boolean visible;
    public boolean bgFade;
    public boolean modal;
    public Window parent;

    /**
     * Scratch rectangle reused by every setBounds call, so no new Rect is made for each move.
     */
    private Rect bndTmp = new Rect();

    /**
     * Only this constructor sets bgFade to true; the parent constructor leaves it false by Java
     * default. Both leave visible false.
     */
    public Window() {
        bgFade = true;
        modal = false;
    }

    public Window(Window parent) {
        this.parent = parent;
    }
    
    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean state) {
        this.modal = state;
    }
    
    public boolean isBackgroundFaded() {
        return bgFade;
    }

    public void setBackgroundFaded(boolean state) {
        bgFade = state;
        
        // Only the focused window triggers an invalidate; changing the fade flag of any other
        // window requests no redraw.
        if (WindowManager.getInstance().getFocusedWindow() == this) {
            WindowManager.getInstance().invalidate();
        }
    }

    public void setParent(Window p) {
        this.parent = p;
    }

    public Window getParent() {
        return parent;
    }
    
    public void setBounds(int newX, int newY, int newWidth, int newHeight) {
        // The old bounds are captured before overwriting, so after the union the dirty region
        // covers both the area being left and the area being entered.
        bndTmp.set(x, y, width, height);
        
        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;

        bndTmp.doUnion(this);
        
        WindowManager.getInstance().addDirtyRegion(bndTmp, true);
    }
    
    public void grabFocus() {
        // Move this window to the top of the z-order.
        WindowManager.getInstance().setWindowZOrder(this, 0);
    }

    public boolean isPaintTargetOwned(Object target) {
        return false;
    }

    public void paint(GDIGraphics g) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean state) {
        // The manager is told only on a real change, so calling setVisible(true) twice sends one
        // notification.
        boolean visibilityChanged = visible != state;

        visible = state;

        if (visibilityChanged) {
            WindowManager.getInstance().notifyVisibilityChange(this);
        }
    }

    /**
     * Called by the window manager when the window will recive focus.
     */
    public void windowForegroundNotify() {
    }
    
    /**
     * Called by the window manager when the window will loose the focus.
     */
    public void windowBackgroundNotify() {
    }
    
    /**
     * Repaints the full window.
     */
    public void repaint(Object target) {
        WindowManager.getInstance().addDirtyRegion(this, false);
    }

    /**
     * Repaints the specified region of this window.
     */
    public void repaint(int tx, int ty, int tw, int th, Object target) {
        // The given coordinates are passed unchanged and are not offset by this window's x and y.
        WindowManager.getInstance().addDirtyRegion(new Rect(tx, ty, tw, th), false);
    }

    public boolean handleCommandEvent(int commandIndex) {
        return false;
    }

    /**
     * Type codes outside 1 to 4 are ignored, and the handlers' boolean results are discarded here,
     * unlike in handlePointerEvent.
     */
    public void handleKeyEvent(int keyCode, int type) {
        switch (type) {
            case 1: { // pressed
                handleKeyPress(keyCode);
                break;
            }

            case 2: { // released
                handleKeyRelease(keyCode);
                break;
            }

            case 3: { // repeated
                handleKeyRepeated(keyCode);
                break;
            }
            
            case 4: { // typed
                handleKeyTyped((char)keyCode);
                break;
            }
        }
    }
    
    public boolean handleKeyPress(int keyCode) {
        return false;
    }

    public boolean handleKeyRelease(int keyCode) {
        return false;
    }

    public boolean handleKeyRepeated(int keyCode) {
        return false;
    }

    public boolean handleKeyTyped(char keyCode) {
        return false;
    }

    public boolean handlePointerPress(int x, int y) {
        return false;
    }

    public boolean handlePointerReleased(int x, int y) {
        return false;
    }

    public boolean handlePointerDragged(int x, int y) {
        return false;
    }
    
    /**
     * Returns the handler's result so callers can tell whether the event was consumed; any other
     * type code yields false.
     */
    public boolean handlePointerEvent(int type, int x, int y) {
        switch (type) {
            case 1: { // pressed
                return handlePointerPress(x, y);
            }

            case 2: { // released
                return handlePointerReleased(x, y);
            }

            case 3: { // dragged
                return handlePointerDragged(x, y);
            }
        }

        return false;
    }

    public boolean handleIME(String text) {
        return false;
    }
}
