/*
 * Declares what Component and Panel draw through: frame indices looked up by image id, a
 * ready-made region used for STATE_3, images by id, and a painting call taking highlight and
 * active flags.
 */
package com.nokia.phone.sdk.prototype.border;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.ui.frame.FrameRegion;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;

public abstract interface Renderer extends SpriteIds
{
  public abstract int getFrameIndex(int imageId);

  public abstract FrameRegion getRegion();

  public abstract GDIImage getImage(int id);

  public abstract void paint(GDIGraphics graphics, Rect2 bounds, boolean highlighted, boolean active);
}
