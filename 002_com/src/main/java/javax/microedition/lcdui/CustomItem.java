/*
 * Base class for application-drawn form items: the abstract size and paint methods plus the empty
 * event hooks are what subclasses override, and the package-private call* methods are how the form
 * reaches them. Each wrapper takes Display.calloutLock around the subclass call and passes any
 * Throwable to Display.handleThrowable, so subclass failures do not propagate to the caller. Item
 * coordinates include the label strip at the top, while subclasses see content coordinates, so the
 * wrappers and repaint subtract or add labelHeight when crossing between the two.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;

public abstract class CustomItem extends Item {
    /**
     * Interaction-mode flags, one per bit from 1<<0 to 1<<7, so they combine with | and test with
     * &; NONE is the empty set.
     */
    protected static final int TRAVERSE_HORIZONTAL = 1 << 0;

    protected static final int TRAVERSE_VERTICAL = 1 << 1;

    protected static final int KEY_PRESS = 1 << 2;

    protected static final int KEY_RELEASE = 1 << 3;

    protected static final int KEY_REPEAT = 1 << 4;

    protected static final int POINTER_PRESS = 1 << 5;

    protected static final int POINTER_RELEASE = 1 << 6;

    protected static final int POINTER_DRAG = 1 << 7;

    protected static final int NONE = 0;

    protected CustomItem(String label) {
        super(label);
    }

    /**
     * A -1 result from Display.getGameAction is never returned; it becomes
     * IllegalArgumentException.
     */
    public int getGameAction(int keyCode) {
        int n = Display.getGameAction(keyCode);

        if (n == -1) {
            throw new IllegalArgumentException();
        }

        return n;
    }

    /**
     * 0xFF sets all eight bits 1<<0 through 1<<7, so every traversal, key and pointer mode is
     * reported as supported.
     */
    protected final int getInteractionModes() {
        return 0xFF;
    }

    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    protected abstract int getPrefContentWidth(int contentHeight);

    protected abstract int getPrefContentHeight(int contentWidth);

    protected void sizeChanged(int width, int height) {
    }

    protected final void invalidate() {
        super.invalidate();
    }

    protected abstract void paint(Graphics g, int w, int h);

    /**
     * Repaints from y = labelHeight down, using the item's bounds width and height less the label,
     * or the display size when bounds is still null.
     */
    protected final void repaint() {
        try{
            if(bounds == null){
                super.repaint(0, labelHeight, Device.getDisplayWidth(), Device.getDisplayHeight() - labelHeight);
            }else{
                super.repaint(0, labelHeight, bounds[2], bounds[3] - labelHeight);
            }
        }catch (Exception e) {Display.handleThrowable(e); }
    }

    /**
     * Takes content coordinates and clips them to the item: with bounds 100x60 and labelHeight 20,
     * repaint(10, -5, 200, 30) clamps y to 0, shifts it to 20, cuts w to 90 and calls
     * super.repaint(11, 21, 90, 30).
     */
    protected final void repaint(int x, int y, int w, int h) {
        try{
            int tmpWidth, tmpHeight;
            if(bounds != null){
                tmpWidth = bounds[2];
                tmpHeight = bounds[3];
            }else{
                tmpWidth = Device.getDisplayWidth();
                tmpHeight = Device.getDisplayHeight();
            }

            if(x > tmpWidth){
                return;
            }

            if(x < 0){
                x = 0;
            }
            if(y < 0){
                y = 0;
            }
            // Negative y is clamped before the label offset is added, so a request above the
            // content starts right under the label.
            y += labelHeight;

            if(y > tmpHeight){
                return;
            }

            if(x + w > tmpWidth){
                w = tmpWidth - x;
            }
            if(y + h > tmpHeight){
                h = tmpHeight - y;
            }

            super.repaint(x + 1, y + 1, w, h);
        }catch (Exception e) {Display.handleThrowable(e); }
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    /**
     * LEFT|TOP is kept as the result when getLayout throws.
     */
    int callGetLayout() {
        int l = Item.LAYOUT_LEFT | Item.LAYOUT_TOP;
        try{
            synchronized (Display.calloutLock) {
                l = getLayout();
            }
        }catch (Throwable thr) {Display.handleThrowable(thr); }
        return l;
    }

    /**
     * On any Throwable this and the other size queries return -1, which callers receive instead of
     * a size.
     */
    int callPreferredWidth(int h) {
        try{
            synchronized (Display.calloutLock) {
                return getPrefContentWidth(h);
            }
        }catch (Throwable thr) {Display.handleThrowable(thr); }
        return -1;
    }

    int callPreferredHeight(int w) {
        try{
            synchronized (Display.calloutLock) {
                return getPrefContentHeight(w);
            }
        }catch (Throwable thr) {Display.handleThrowable(thr); }
        return -1;
    }

    int callMinimumWidth() {
        try{
            synchronized (Display.calloutLock) {
                return getMinContentWidth();
            }
        }catch (Throwable thr) {Display.handleThrowable(thr); }
        return -1;
    }

    int callMinimumHeight() {
        try{
            synchronized (Display.calloutLock) {
                return getMinContentHeight();
            }
        }catch (Throwable thr) {Display.handleThrowable(thr); }
        return -1;
    }

    /**
     * The label is taken off the height so the subclass gets only content height, e.g. h 80 with a
     * 20-pixel label gives 60.
     */
    void callSizeChanged(int w, int h) {
        try{
            synchronized (Display.calloutLock) {
                sizeChanged(w, h - labelHeight);
            }
        }catch (Throwable thr) {Display.handleThrowable(thr); }
    }

    void callPaint(Graphics g, int w, int h) {
        try{
            synchronized (Display.calloutLock) {
                paint(g, w, h);
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    /**
     * The superclass hook runs first; the visible rectangle height and viewport height are then
     * reduced by the label before traverse, and afterwards the rectangle's y is moved down by
     * labelHeight. With labelHeight 20 and visRect {0,10,100,50}, traverse sees height 30, and
     * whatever y it leaves gets 20 added. Returns false if traverse throws.
     */
    boolean callTraverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        super.callTraverse(dir, viewportWidth, viewportHeight, visRect_inout);
        try{
            synchronized (Display.calloutLock) {
                boolean t;
                visRect_inout[3] -= labelHeight;
                t = traverse(dir, viewportWidth, viewportHeight - labelHeight, visRect_inout);
                visRect_inout[1] += labelHeight;
                return t;
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
        return false;
    }

    void callTraverseOut() {
        super.callTraverseOut();
        try{
            synchronized (Display.calloutLock) {
                traverseOut();
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    /**
     * The listener and default command are read under LCDUILock, then used after releasing it, so
     * commandAction and keyPressed run holding only calloutLock; when both are set, the select key
     * goes to commandAction only, never to keyPressed.
     */
    void callKeyPressed(int keyCode) {
        ItemCommandListener cl = null;
        Command defaultCmd = null;
        synchronized (Display.LCDUILock) {
            cl = commandListener;
            defaultCmd = defaultCommand;
        }
        try{
            synchronized (Display.calloutLock) {
                // -5 is the select key: it fires the default command
                if(cl != null && defaultCmd != null && keyCode == Device.KEYCODE_SELECT){
                    cl.commandAction(defaultCmd, this);
                }else{
                    keyPressed(keyCode);
                }
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    void callKeyReleased(int keyCode) {
        try{
            synchronized (Display.calloutLock) {
                keyReleased(keyCode);
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    void callKeyRepeated(int keyCode) {
        try{
            synchronized (Display.calloutLock) {
                keyRepeated(keyCode);
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    /**
     * y is shifted up by labelHeight so subclasses get content coordinates, e.g. y 35 with a
     * 20-pixel label arrives as 15; the released and dragged wrappers do the same.
     */
    void callPointerPressed(int x, int y) {
        try{
            synchronized (Display.calloutLock) {
                pointerPressed(x, y - labelHeight);
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    void callPointerReleased(int x, int y) {
        try{
            synchronized (Display.calloutLock) {
                pointerReleased(x, y - labelHeight);
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    void callPointerDragged(int x, int y) {
        try{
            synchronized (Display.calloutLock) {
                pointerDragged(x, y - labelHeight);
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    /**
     * Superclass bookkeeping runs before the subclass showNotify, and callHideNotify keeps that
     * order too.
     */
    void callShowNotify() {
        super.callShowNotify();
        try{
            synchronized (Display.calloutLock) {
                showNotify();
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }

    void callHideNotify() {
        super.callHideNotify();
        try{
            synchronized (Display.calloutLock) {
                hideNotify();
            }
        }catch(Throwable thr) {Display.handleThrowable(thr); }
    }
}
