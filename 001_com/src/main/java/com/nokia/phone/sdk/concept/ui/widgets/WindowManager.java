/*
 * Composes all top-level windows into one shared image buffer owned by a remote window peer, and
 * routes input events to those windows. The singleton, built on the first getInstance call, asks
 * the remote side for the buffer size and id over a pooled mirror connection and wraps that buffer
 * as a GDIImage. Registering, unregistering, reordering and visibility changes update the wnds
 * vector, where index 0 is the topmost window, and send foreground or background notifications
 * when the topmost visible window changes. Changed areas are merged into one dirty rectangle under
 * drawLock and reported to the remote side; handlePaint or run later takes and clears that
 * rectangle and repaints the windows bottom-up into the buffer.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;

import java.util.Vector;

/**
 * The <code>WindowManager</code> maintains a list of top-level GUI element windows.
 * The manager merges multiple top-level windows into a single remote image (buffer).<br>
 * The WindowManager renders dirty regions of the top-level windows to the buffer and delegates
 * events to the topmost window in the global z-order. The topmost window may declare that it
 * is modal, in which case it receives all pointer presses.<br>
 * A single instance of WindowManager is available.
 */
public class WindowManager implements Runnable {

   /**
    * Each header is built once from the remote class and method name and is written first by the
    * matching rmi_ method; of these calls, only reserve, release and the two buffer queries read a
    * response back.
    */
   private static final byte[] HDR_SET_VISIBLE = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_setVisible", true);
   private static final byte[] HDR_RESERVE = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_reserveGDILock", false);
   private static final byte[] HDR_RELEASE = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_releaseGDILock", false);
   private static final byte[] HDR_MARKDIRTY = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_markDirty", true);
   private static final byte[] HDR_GETBUFFERID = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_getWindowBufferID", false);
   private static final byte[] HDR_GETBUFFERBNDS = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_getWindowBufferBounds", false);
   private static final byte[] HDR_REFRESHDATA = MirrorOutputStream.mirrorTargetToBytes("com.nokia.phone.sdk.concept.deviceview.gdi.RemoteWindow", "rmi_refreshData", true);

   /**
    * ARGB bg color
    */
   private static final int SHADE_BG_ARGB = 0xa0ffffff;

   /**
    * Used as the erase color when the manager is constructed; unlike the shade value, its top
    * (alpha) byte is zero.
    */
   private static final int PLAIN_BG_ARGB = 0xffffff;


   /**
    * Created lazily by the synchronized getInstance, so concurrent first calls still build only
    * one manager.
    */
   private static WindowManager INSTANCE;

   /**
    * Guards dirtyRegion, isDirty and forcePlainErase, and is also the monitor that run waits on
    * between repaints.
    */
   private Object drawLock;
   private int eraseColor;


   /**
    * Set by handleBackgroundNotify so that painting uses the plain erase even when the topmost
    * window asks for a faded background.
    */
   private boolean forcePlainErase;
   /**
    * Order is the z-order: getExlusiveFocusedWindow scans from index 0 upward and painting runs
    * from the last index down to 0. Structural changes synchronize on this vector itself.
    */
   private Vector wnds; // all top-level windows
   private GDIImage windowImage; // window image buffer
   private GDIGraphics windowGraphics; // window image g'fx
   private GDIGraphics screenGraphics; // actual screen gfx
   /**
    * Result of hasVisibleWindows from the previous notifyVisibilityChange, used to detect the
    * switch between having no visible windows and having some.
    */
   private boolean lastWindowSystemState; // Used to keep the window system state

   private int width;
   private int height;

   private boolean running;
   private Thread runThread;

   /**
    * Window most recently told it is in the foreground; comparing it with getFocusedWindow decides
    * when notifications must be sent.
    */
   private Window topw;

   // windowing system is not dirty
   private Rect dirtyRegion = new Rect();
   /**
    * When false, the contents of dirtyRegion are stale and the next addDirtyRegion replaces them
    * instead of merging.
    */
   private boolean isDirty;
   /**
    * Window that took the last pointer press; releases and moves go to it wherever the pointer is,
    * until a release clears it.
    */
   private Window lastPointedWindow;
   private int lastPointerX;
   private int lastPointerY;

   public synchronized static WindowManager getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new WindowManager();
         INSTANCE.start();
      }
      return INSTANCE;
   }

   public void start() {
   }

   public void stop() {
   }

   /**
    * Order matters: the bounds must be known before the image is sized, and the buffer id before
    * the GDIImage wraps it. If a remote query fails, the size stays 0 by 0 and the id stays 0. The
    * window list is created last, so nothing in this constructor may touch wnds.
    */
   private WindowManager() {
      drawLock = new Object();

      int[] sz = rmi_getWindowBufferBounds();
      this.width = sz[0];
      this.height = sz[1];

      eraseColor = PLAIN_BG_ARGB;
      rmi_refreshData(); // forces the remote images to update them self

      int bufid = rmi_getWindowBufferID();
      windowImage = new GDIImage(bufid, width, height); // handle to the image buffer
      // eraseArea writes through windowImage, so it can only run after the line above.
      eraseArea(0, 0, width, height, PLAIN_BG_ARGB); // draw background area
      windowGraphics = windowImage.getGraphics();
      screenGraphics = new GDIGraphics((short) width, (short) height );

      wnds = new Vector(5);
   }

   /**
    * Force the entire screen to be invalidated
    */
   public void invalidate() {
      // Covers the whole buffer, merging with any area already pending.
      addDirtyRegion(new Rect(0, 0, width, height), true);
   }

   /**
    * Notification of a window visibility change
    */
   public void notifyVisibilityChange(Window w) {
      // dispatch windowForegroundNotify() and windowBackgroundNotify()
      Window foc = getFocusedWindow();

      // Only a change of the topmost visible window triggers notifications; the old one is sent to
      // the background before the new one is sent to the foreground.
      if (foc != topw) {

         if (topw != null) {
            topw.windowBackgroundNotify();
         }
         if (foc != null) {
            foc.windowForegroundNotify();
         }

         topw = foc;
      }

      boolean visibility = hasVisibleWindows();

      // When the whole system switches between having and not having visible windows, the full
      // buffer is marked dirty and the remote window's visibility is toggled; otherwise only w's
      // own area is repainted, with w itself passed as the rectangle.
      if (visibility != lastWindowSystemState) {
         synchronized (drawLock) {
            dirtyRegion.set(0, 0, width, height);
            isDirty = true;
            rmi_markDirty(0, 0, width, height);
            rmi_setVisible(visibility);
         }
      }
      else {
         addDirtyRegion(w, true);
      }

      // Recorded on both branches so the next call compares against the current state.
      lastWindowSystemState = visibility;
   }

   /**
    * The remote side is always told the whole accumulated region, not just r. If nothing was
    * pending, r replaces the old rectangle; otherwise the two are merged through doUnion.
    */
   public void addDirtyRegion(Rect r, boolean invalidate) {
      boolean wasDirty = false;
      synchronized (drawLock) {
         wasDirty = isDirty;
         if (wasDirty) {
            dirtyRegion.doUnion(r);
         }
         else {
            dirtyRegion.set(r.x, r.y, r.width, r.height);
         }
         isDirty = true;

         rmi_markDirty(dirtyRegion.x, dirtyRegion.y, dirtyRegion.width, dirtyRegion.height);
      }
   }

   /**
    * The index is clamped before the lock. Example with 3 windows and newIndex 7: it becomes 3,
    * and after removal the size is 2, so min puts the window at index 2, the bottom. With newIndex
    * -2 it becomes 0, the top.
    */
   public void setWindowZOrder(Window wnd, int newIndex) {
      newIndex = newIndex > wnds.size() ? wnds.size() : newIndex;
      newIndex = newIndex < 0 ? 0 : newIndex;

      synchronized (wnds) {
         if (!wnds.contains(wnd)) {
            return;
         }
         int oid = wnds.indexOf(wnd);
         wnds.removeElementAt(oid);
         wnds.insertElementAt(wnd, Math.min(newIndex, wnds.size()));
      }

      Window foc = getFocusedWindow();

      if (topw != foc) {
         if (topw != null) {
            topw.windowBackgroundNotify();
         }
         foc.windowForegroundNotify();
         topw = foc;
      }
   }

   /**
    * New windows go to index 0, the top of the z-order, and a duplicate registration leaves the
    * list unchanged.
    */
   public void registerWindow(Window wnd) {
      synchronized (wnds) {
         if (!wnds.contains(wnd)) {
            wnds.insertElementAt(wnd, 0);
         }
      }
      // A visible new window takes the foreground at once and the whole screen is repainted; an
      // invisible one causes neither a notification nor a repaint.
      if (wnd.isVisible()) {
         // special case if the window will be the active focused window
         if (topw != null) {
            topw.windowBackgroundNotify();
         }
         topw = wnd;
         wnd.windowForegroundNotify();
         invalidate();
      }
   }

   /**
    * An unknown window is ignored. Otherwise the removed window gets a background notice only if
    * it was the foreground one, and the new topmost visible window, if any, is put in the
    * foreground.
    */
   public void unregisterWindow(Window wnd) {
      synchronized (wnds) {
         if (!wnds.contains(wnd)) {
            return;
         }
         wnds.removeElement(wnd);
      }
      if (topw == wnd) {
         wnd.windowBackgroundNotify();
      }
      topw = getFocusedWindow();
      if (topw != null) {
         topw.windowForegroundNotify();
      }
      if (wnd.isVisible()) {
         invalidate();
      }
   }

   /**
    * True exactly when at least one registered window is visible.
    */
   public boolean hasVisibleWindows() {
      return getFocusedWindow() != null;
   }

   /**
    * Both notify handlers change the erase mode under drawLock and repaint everything, so the next
    * paint uses the new mode.
    */
   public void handleForegroundNotify() {
      synchronized (drawLock) {
         forcePlainErase = false;
         invalidate();
      }
   }

   public void handleBackgroundNotify() {
      synchronized (drawLock) {
         forcePlainErase = true;
         invalidate();
      }
   }

   public boolean handleCommandEvent(int commandIndex) {
      // Let the topwindow handle this
      Window w = getFocusedWindow();
      if (w == null) {
         return false;
      }
      return w.handleCommandEvent(commandIndex);
   }

   /**
    * Unlike command events, this reports the key as consumed whenever a visible window exists,
    * whatever that window does with it.
    */
   public boolean handleKeyEvent(int keyCode, int type) {
      Window w = getFocusedWindow();
      if (w == null) {
         return false;
      }
      w.handleKeyEvent(keyCode, type);
      return true;
   }

   /**
    * A press picks the receiving window; releases and moves only go to the window remembered from
    * that press and return false when there is none.
    */
   public boolean handlePointerEvent(int type, int x, int y) {
      // type 1 = pressed, 2 = released, 3 = moved
      if (type == 1) {

         // -- Grab the topwindow and delegate all event to the window.
         Window topmost = getFocusedWindow();

         // A modal topmost window gets every press, even one outside its bounds, and the press
         // always counts as consumed.
         if ((topmost != null) && topmost.isModal()) {
            try {
               topmost.handlePointerEvent(type, x, y);
            }
            catch (Exception exp) {
               // exceptions from the modal window are ignored
            }
            lastPointedWindow = topmost;
            lastPointerX = x;
            lastPointerY = y;
            return true;
         }
         else {
            // -- We are allowed to see where the pointer event ends up
            Vector tmp = wnds; // iterated without holding the wnds lock
            // Scanning from index 0 finds the topmost window under the pointer. That window is
            // raised to the top and the full screen is invalidated, and the result is true if it
            // handled the press or is modal.
            for (int i = 0; i < tmp.size(); i++) {
               Window w = (Window) tmp.elementAt(i);

               if (w.contains(x, y)) {
                  boolean value = w.handlePointerEvent(type, x, y);
                  lastPointerX = x;
                  lastPointerY = y;
                  lastPointedWindow = w;
                  setWindowZOrder(w, 0);
                  invalidate();
                  return (value |= w.isModal());
               }
            }
            return false;
         }
      }
      else if (type == 2) {
         // A release ends the press: tracking is cleared, so a second release without a new press
         // returns false.
         if (lastPointedWindow != null) {
            boolean value = lastPointedWindow.handlePointerEvent(type, x, y);
            value |= lastPointedWindow.isModal();
            lastPointedWindow = null;
            lastPointerX = -1;
            lastPointerY = -1;
            return value;
         }
      }
      else if (type == 3) {
         // Moves keep the tracked window, so dragging outside it still reaches the window that was
         // pressed.
         if (lastPointedWindow != null) {
            boolean value = lastPointedWindow.handlePointerEvent(type, x, y);
            value |= lastPointedWindow.isModal();
            return value;
         }
      }
      return false;
   }

   public void handlePaint() {
      // Draw the dirty window on the screen
      int dx = 0, dy = 0, dw = 0, dh = 0;
      // The region is copied and cleared under the lock, and painting happens outside it; areas
      // added while painting stay pending for the next call.
      synchronized (drawLock) {
         if (!isDirty) {
            return;
         }

         dx = dirtyRegion.x;
         dy = dirtyRegion.y;
         dw = dirtyRegion.width;
         dh = dirtyRegion.height;

         isDirty = false;
         dirtyRegion.set(0, 0, 0, 0);
      }

      invalidateDirtyRegions(dx, dy, dw, dh);
   }

   // --------------------------------------------------------------------
   // Helper functions
   // --------------------------------------------------------------------

   /**
    * query the topmost window
    */
   public Window getFocusedWindow() {
      return getExlusiveFocusedWindow(null);
   }

   /**
    * Returns the first visible window from index 0 that is not notThis, or null when there is
    * none.
    */
   public Window getExlusiveFocusedWindow(Window notThis) {
      synchronized (wnds) {
         for (int i = 0; i < wnds.size(); i++) {
            Window w = (Window) wnds.elementAt(i);
            if (w.isVisible() && w != notThis) {
               return w;
            }
         }
         return null;
      }
   }

   /**
    * Greedy implementation of repaint.
    */
   private void invalidateDirtyRegions(int x, int y, int w, int h) {
      // Erases the region, then paints each visible window that overlaps it, from the bottom of
      // the z-order up, each one clipped to the overlap. Any Throwable ends the pass quietly, so
      // windows after a failing one are not painted this time.
      try {
         Window topWnd = getFocusedWindow();
         boolean useFade = false;

         // Lock is taken when fetching the topwindow

         if (topWnd != null) {
            // Fading needs a topmost window that asks for it and an erase mode that is not forced
            // plain.
            useFade = topWnd.isBackgroundFaded() && !forcePlainErase;
         }

         int ergb = useFade ? SHADE_BG_ARGB : PLAIN_BG_ARGB;

         // Erase the background
         ergb = 0x00;
         eraseArea(x, y, w, h, ergb);

         // Reads the vector without the wnds lock.
         for (int i = wnds.size() - 1; i >= 0; i--) {
            Window wd = (Window) wnds.elementAt(i);

            if (wd.isVisible() &&
                wd.intersects(x, y, w, h)) {

               // The clip is limited to the part of the window inside the dirty area, so a window
               // paints nothing outside it.
               setIntersectClip(wd.x, wd.y, wd.width, wd.height, x, y, w, h, windowGraphics);
               wd.paint(windowGraphics);

               // useFade is only true when topWnd is non-null, so the checks below cannot reach a
               // null topWnd.
               if (wd != topWnd && useFade) {
                  if (wd != topWnd.getParent()) {
                     // the parent of the topmost window is not faded out
                     windowGraphics.setClip(wd.x, wd.y, wd.width, wd.height);
                     windowGraphics.setColor(SHADE_BG_ARGB);
                     windowGraphics.fillRect(wd.x, wd.y, wd.width, wd.height);
                  }
               }
            }
         }
      }
      catch (Throwable thr) {
         // painting errors are ignored
      }
   }

   /**
    * Clip to the overlap of two rectangles. Example: window (10,10,50,50) and region (40,0,100,30)
    * give x1=40, x2=min(60,140)=60, y1=10, y2=min(60,30)=30, so the clip is (40,10,20,20).
    * Rectangles that do not overlap give a zero or negative size.
    */
   private void setIntersectClip(int clipx, int clipy, int clipw, int cliph, int mx, int my, int mw, int mh, GDIGraphics target) {
      int x1 = Math.max(clipx, mx);
      int x2 = Math.min(clipx + clipw, mx + mw);
      int y1 = Math.max(clipy, my);
      int y2 = Math.min(clipy + cliph, my + mh);

      target.setClip(x1, y1, (x2 - x1), (y2 - y1));
   }

   /**
    * Resets the pixels directly in the image buffer, without going through windowGraphics or its
    * clip.
    */
   private void eraseArea(int x, int y, int w, int h, int argbcolor) {
      windowImage.resetColor(argbcolor, x, y, w, h);
   }

   /**
    * Threaded forwarding of dirty regions (on a dedicated thread).
    */
   public void run() {
      // Each wait lasts at most 500 ms before isDirty and running are checked again, so clearing
      // running is noticed without a notify. An exception ends the loop.
      try {
         while (running) {

            int dx = 0, dy = 0, dw = 0, dh = 0;

            synchronized (drawLock) {

               // Interrupts and other wait errors are ignored, and the loop simply checks again.
               while (!isDirty && running) {
                  try {
                     drawLock.wait(500);
                  }
                  catch (Exception iex) {
                  }

               }
               if (!running) {
                  continue;
               }

               // The same copy-and-clear under the lock as handlePaint, with painting done after
               // the lock is released.
               dx = dirtyRegion.x;
               dy = dirtyRegion.y;
               dw = dirtyRegion.width;
               dh = dirtyRegion.height;

               isDirty = false;
               dirtyRegion.set(0, 0, 0, 0);
            }
            invalidateDirtyRegions(dx, dy, dw, dh);
         }
      }
      catch (Exception iex) {
      }

   }

   // --- REMOTE COMMANDS TO RemoteWindow ---------------------------

   private void rmi_setVisible(boolean state) {
      // Every remote call uses pooled connection 1, reserves it before writing and releases it in
      // finally, so the connection is returned even when the write throws. One-way calls write a
      // header and arguments, then flush without reading a reply.
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      try {
         conn.reserve();
         MirrorOutputStream out = conn.getMirrorOutput();
         out.write(HDR_SET_VISIBLE);
         out.writeBoolean(state);
         out.flush();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      finally {
         conn.release();
      }
   }

   /**
    * A request-response call: the response header must be read before the connection is released,
    * and a remote error is only printed.
    */
   private void rmi_reserve() {
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      try {
         conn.reserve();
         MirrorOutputStream out = conn.getMirrorOutput();
         MirrorInputStream min = conn.getMirrorInput();
         out.write(HDR_RESERVE);
         out.flush();
         min.readResponseHeader();

         if (min.isError()) {
            System.out.println("WindowManager : <info> Error during remote GDI reserve");
            System.out.println("-- Reason : " + min.getErrorClassName());
            System.out.println("-- Message: " + min.getErrorMsg());
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      finally {
         conn.release();
      }
   }

   /**
    * Same request-response pattern as rmi_reserve, with the release header.
    */
   private void rmi_release() {
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      try {
         conn.reserve();
         MirrorOutputStream out = conn.getMirrorOutput();
         MirrorInputStream min = conn.getMirrorInput();
         out.write(HDR_RELEASE);
         out.flush();
         min.readResponseHeader();

         if (min.isError()) {
            System.out.println("WindowManager : <info> Error during remote GDI release");
            System.out.println("-- Reason : " + min.getErrorClassName());
            System.out.println("-- Message: " + min.getErrorMsg());
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      finally {
         conn.release();
      }
   }

   private void rmi_markDirty(int x, int y, int w, int h) {
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      try {
         conn.reserve();
         MirrorOutputStream out = conn.getMirrorOutput();
         out.write(HDR_MARKDIRTY);
         // The argument order x, y, w, h is the order the remote side reads them in.
         out.writeInt(x);
         out.writeInt(y);
         out.writeInt(w);
         out.writeInt(h);
         out.flush();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      finally {
         conn.release();
      }
   }

   private void rmi_refreshData() {
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      try {
         conn.reserve();
         MirrorOutputStream out = conn.getMirrorOutput();
         out.write(HDR_REFRESHDATA);
         out.flush();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      finally {
         conn.release();
      }
   }

   /**
    * RMI to get the buffer address
    */
   private int rmi_getWindowBufferID() {
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      int wbid = 0;
      try {
         conn.reserve();

         MirrorOutputStream out = conn.getMirrorOutput();
         MirrorInputStream min = conn.getMirrorInput();
         out.write(HDR_GETBUFFERID);
         out.flush();
         min.readResponseHeader();

         if (min.isError()) {
            System.out.println("WindowManager : <info> Error while fetching buffer address");
            System.out.println("-- Reason : " + min.getErrorClassName());
            System.out.println("-- Message: " + min.getErrorMsg());
         }
         else {
            wbid = min.readInt();
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return wbid;
      }
      finally {
         conn.release();
      }
      return wbid;
   }

   private int[] rmi_getWindowBufferBounds() {
      MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
      // Starts as {0,0}, so a failed query gives a zero-sized buffer; the constructor reads only
      // the first two entries of a successful reply.
      int[] bds = new int[2];
      try {
         conn.reserve();

         MirrorOutputStream out = conn.getMirrorOutput();
         MirrorInputStream min = conn.getMirrorInput();
         out.write(HDR_GETBUFFERBNDS);
         out.flush();
         min.readResponseHeader();

         if (min.isError()) {
            System.out.println("WindowManager : <info> Error while fetching buffer address");
            System.out.println("-- Reason : " + min.getErrorClassName());
            System.out.println("-- Message: " + min.getErrorMsg());
         }
         else {
            bds = min.readIntArray();
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return bds;
      }
      finally {
         conn.release();
      }
      return bds;
   }
}
