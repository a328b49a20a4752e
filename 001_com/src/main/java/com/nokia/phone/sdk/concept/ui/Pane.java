/*
 * Abstract source of layout bounds for visual objects: subclasses return {x, y, width, height}
 * from getBounds, or null when they have none for the object, and each getter picks one element of
 * that array.
 */
package com.nokia.phone.sdk.concept.ui;

public abstract class Pane {

  public abstract int[] getBounds(Object visualObject);

  public int getX(Object visualObject) {
    int[] bounds = getBounds(visualObject);
    // A null array gives -1, the value PaneManager checks before moving on to the next pane.
    return (bounds != null ? bounds[0] : -1);
  }

  public int getY(Object visualObject) {
    int[] bounds = getBounds(visualObject);
    return (bounds != null ? bounds[1] : -1);
  }

  public int getWidth(Object visualObject) {
    int[] bounds = getBounds(visualObject);
    return (bounds != null ? bounds[2] : -1);
  }

  public int getHeight(Object visualObject) {
    int[] bounds = getBounds(visualObject);
    return (bounds != null ? bounds[3] : -1);
  }

  public abstract boolean hasHandlerForObject(Object visualObject);

  public abstract boolean allowsStatusUpdate(Object visualObject);

  public abstract boolean allowsCommandUpdate(Object visualObject);
}
