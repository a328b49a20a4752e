/*
 * A Widget whose painting goes through a root Component: paintContents first lets the component
 * paint itself with the clip and the highlight flag, then, only when the widget has a background,
 * fills the component's preferred bounds of the widget bounds with one fixed colour.
 */
package com.nokia.phone.sdk.prototype.border;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.prototype.ui.geom.Rect2;
import com.nokia.phone.sdk.prototype.widget.Widget;

public class Panel extends Widget
{
  protected Component rootComponent = new Component();
  protected Renderer renderer;

  public Panel()
  {
    this.renderer = RendererFactory.getInstance();
  }

  public Panel(Component rootComponent)
  {
    this.rootComponent = rootComponent;
    this.renderer = RendererFactory.getInstance();
  }

  public void resetComponent(int state)
  {
    // Discards the current root, including one given to the constructor, for a plain Component in
    // the given state.
    this.rootComponent = new Component(state);
  }

  public Component getRootComponent()
  {
    return this.rootComponent;
  }

  protected void paintContents(GDIGraphics graphics, Rect2 clip)
  {
    Rect2 bounds = getBounds();

    this.rootComponent.paintHighlighted(graphics, clip, isHighlighted());

    if (!hasBackground())
    {
      return;
    }

    Rect2 area = this.rootComponent.getPreferredBounds(bounds);
    graphics.setColor(-1);
    graphics.fillRect(area.topLeft.x, area.topLeft.y, area.bottomRight.x - area.topLeft.x, area.bottomRight.y - area.topLeft.y);
  }
}
