/*
 * Connects a player's video control to its lcdui target. notifyTargetChange attaches it: it moves
 * the InterceptorManager registration to the new target and sizes the frame from the control. The
 * UIInterceptor calls (visibility, full screen, width, position) change the control or a flag and
 * then request a repaint of the target. Player events arrive through playerUpdate. Sizes always
 * come from the control's display size, which updateSize copies into the frame image.
 */
package javax.microedition.lcdui;

import com.nokia.mmedia.control.SVideoControl;
import com.nokia.mmedia.control.SVideoMgmtProxy;
import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.InterceptorManager;
import com.nokia.phone.sdk.concept.ui.UIInterceptor;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Places a player's video frame image on its lcdui target: the Canvas of USE_DIRECT_VIDEO or the
 * VideoFrameItem of USE_GUI_PRIMITIVE. It registers itself with the InterceptorManager for the
 * target, so Display lets it paint a Canvas target (the Canvas first, then the frame at the
 * control's display location) and Forms tell it when the item shows or hides. The frame image
 * is sized to the control's display size, and resized when the player reports sizeChanged.
 * The phone draws the frames into the image itself, so the management proxy is not kept.
 */
final class LCDUIVideoInterceptor implements UIInterceptor, PlayerListener {

    private VideoFrameImage frame;
    private SVideoControl vc;

    /** With isS90 (set by MMCImp) the full screen of the video item is the whole display. */
    private boolean isS90;

    private Object target;
    private boolean visible;

    LCDUIVideoInterceptor(VideoFrameImage frame, SVideoControl vc, SVideoMgmtProxy proxy) {
        this.frame = frame;
        this.vc = vc;
    }

    void setS90(boolean isS90) {
        this.isS90 = isS90;
    }

    /**
     * Moves the interceptor to a new target and sizes the frame for it.
     */
    public void notifyTargetChange(Object newTarget) {
        InterceptorManager im = InterceptorManager.getInstance();
        // The old target is unregistered first, so this interceptor stays registered for at most
        // one target. A null newTarget only detaches it, and the frame is still resized from the
        // control.
        if (target != null) {
            im.unregisterInterceptor(target);
        }
        target = newTarget;
        if (target != null) {
            im.registerInterceptor(target, this);
        }
        updateSize();
    }

    /**
     * Paints a Canvas target, then the video frame over it, inside the control's display area,
     * while the video is visible.
     */
    public void paint(Graphics g) {
        // A displayable target paints itself, with no paint target, before the frame goes on top.
        // An Item target gets no painting from this method.
        if (target instanceof Displayable) {
            ((Displayable) target).callPaint(g, null);
        }
        if (visible && target instanceof Canvas) {
            // The clip narrows to the control's display rectangle, so a frame larger than that
            // area is cut at its edge. The narrowed clip stays on g after this method returns.
            g.clipRect(vc.getDisplayX(), vc.getDisplayY(), vc.getDisplayWidth(), vc.getDisplayHeight());
            g.drawImage(frame, vc.getDisplayX(), vc.getDisplayY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setVisible(boolean v) {
        visible = v;
        repaint();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFullScreen(boolean v) {
        try {
            vc.setDisplayFullScreen(v);
        } catch (MediaException e) {
            return;
        }
        updateSize();
        repaint();
    }

    /**
     * Returns x, y, width and height of the area full-screen video covers: the whole Canvas of
     * direct video; for the video item, the display with isS90 and the current layout area without.
     */
    public int[] getFullScreenCoords() {
        if (target instanceof Canvas) {
            return new int[] { 0, 0, ((Canvas) target).getWidth(), ((Canvas) target).getHeight() };
        }
        if (isS90) {
            return new int[] { 0, 0, Device.getDisplayWidth(), Device.getDisplayHeight() };
        }
        return new int[] { 0, 0, Device.getCurrLayoutWidth(), Device.getCurrLayoutHeight() };
    }

    public void repaint() {
        if (target instanceof Canvas) {
            ((Canvas) target).repaint();
        } else if (target instanceof Item) {
            ((Item) target).repaint();
        }
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    /**
     * Sets the width the video is shown at, keeping its aspect ratio, and returns the width now
     * shown.
     */
    public int setWidth(int w) {
        int fw = frame.getWidth();
        int fh = frame.getHeight();
        // The height keeps the frame's ratio: a 176x144 frame asked for width 88 gets 144*88/176 =
        // 72. Integer division rounds down, and a zero-width frame keeps its height.
        int h = (fw > 0) ? (fh * w) / fw : fh;
        try {
            vc.setDisplaySize(w, h);
        } catch (MediaException e) {
            // On refusal, the unchanged frame width is returned, so the caller sees the width
            // still shown.
            return getWidth();
        }
        updateSize();
        // After updateSize, the frame has the control's display width, which may differ from the
        // requested w.
        return getWidth();
    }

    public void setUIPosition(int x, int y) {
        vc.setDisplayLocation(x, y);
        repaint();
    }

    /**
     * Follows the player: a new video size resizes the frame, a change of playback shows the
     * current frame, and closing the player detaches the interceptor from its target.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // SIZE_CHANGED and the other event names are PlayerListener constants. They are reached
        // unqualified because this class implements that interface.
        if (SIZE_CHANGED.equals(event)) {
            updateSize();
            repaint();
        } else if (STARTED.equals(event) || STOPPED.equals(event) || END_OF_MEDIA.equals(event)
                   || STOPPED_AT_TIME.equals(event)) {
            repaint();
        } else if (CLOSED.equals(event)) {
            // A closed player hides the video and unregisters the target; the target field keeps
            // its value.
            visible = false;
            repaint();
            if (target != null) {
                InterceptorManager.getInstance().unregisterInterceptor(target);
            }
        }
    }

    /**
     * Sizes the frame image to the control's display size; an item target is laid out again.
     */
    private void updateSize() {
        // An Item target is invalidated so its screen lays it out at the new size. A Canvas target
        // gets only the repaints the callers request.
        frame.setSize(vc.getDisplayWidth(), vc.getDisplayHeight());
        if (target instanceof Item) {
            ((Item) target).invalidate();
        }
    }
}
