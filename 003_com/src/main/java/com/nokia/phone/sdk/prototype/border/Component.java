/*
 * Describes a bordered element by a numeric state and turns that state into a FrameRegion through
 * the shared Renderer from RendererFactory. Both constructors fetch the renderer, setState changes
 * which frame indices getFrameRegion asks for, and the bounds and paint methods give the defaults
 * that Panel calls while painting.
 */
package com.nokia.phone.sdk.prototype.border;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.ui.frame.FrameRegion;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.ui.geom.Vector2;

public class Component
{
  public static final int STATE_0 = 0;
  public static final int STATE_1 = 1;
  public static final int STATE_2 = 2;
  public static final int STATE_3 = 3;
  /**
   * Any int is accepted here and by setState; getFrameRegion gives an all-zero region for values
   * outside STATE_1 to STATE_3.
   */
  private int state = STATE_0;

  private Renderer renderer = null;

  public Component()
  {
    this.renderer = RendererFactory.getInstance();
  }

  public Component(int state)
  {
    this.state = state;
    this.renderer = RendererFactory.getInstance();
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState() {
    return this.state;
  }

  public Vector2 getPosition() {
    return null;
  }

  public Rect2 getPreferredBounds(Rect2 bounds) {
    // Returns a separate copy, so the caller may change the result without touching the rect
    // passed in.
    return new Rect2(bounds);
  }

  public Rect2 getClipBounds(Rect2 bounds) {
    return null;
  }

  public void paint(GDIGraphics graphics, Rect2 bounds)
  {
  }

  public void paintHighlighted(GDIGraphics graphics, Rect2 bounds, boolean highlighted)
  {
  }

  public void paintOverlay(GDIGraphics graphics, Rect2 bounds) {
  }

  public FrameRegion getFrameRegion() {
    switch (this.state)
    {
    case STATE_1:
    {
      FrameRegion region = new FrameRegion();
      // The ids 4 to 7 equal ImageIds.IMAGE_4 to IMAGE_7 and fill left, width, top and height in
      // that order.
      region.left = this.renderer.getFrameIndex(4);
      region.width = this.renderer.getFrameIndex(5);
      region.top = this.renderer.getFrameIndex(6);
      region.height = this.renderer.getFrameIndex(7);
      return region;
    }
    case STATE_2:
    {
      FrameRegion region = new FrameRegion();
      region.left = this.renderer.getFrameIndex(362);
      region.width = this.renderer.getFrameIndex(363);
      region.top = this.renderer.getFrameIndex(364);
      region.height = this.renderer.getFrameIndex(365);
      return region;
    }
    case STATE_3:
      return this.renderer.getRegion();
    // STATE_0 and every unlisted state fall out of the switch to the zero region below.
    case STATE_0:
    }
    FrameRegion region = new FrameRegion();
    region.left = 0;
    region.width = 0;
    region.top = 0;
    region.height = 0;
    return region;
  }
}
