package com.nokia.phone.sdk.concept.ui;

import com.nokia.phone.sdk.concept.ui.widgets.CorePanes;

import java.util.Vector;

/**
 * Singleton that asks its panes, most recently added first, for the bounds and permissions of a
 * visual object.
 */
public class PaneManager {

  private int[] bounds = { 0, 0, 0, 0 };

  private int[] defaultbounds = { 0, 0, 0, 0 };

  private Vector panes;

  /**
   * Created lazily by getPaneManager.
   */
  private static PaneManager instance;

  private static CorePanes corePanes;

  /**
   * Constructor
   */
  private PaneManager() {
    panes = new Vector();
    // CorePanes is added first, so every later addPane takes precedence over it.
    corePanes = new CorePanes();
    addPane(corePanes);
    // After this, bounds and defaultbounds are the same array until changeLayout assigns a new
    // one.
    setDefaultLayout(corePanes.getDefaultBounds());
  }

  /**
   * Get The singleton instance of the Pane Manager class.
   * 
   * @return The shared instance of the PaneManager class.
   */
  public static PaneManager getPaneManager() {
    if (instance == null) {
      instance = new PaneManager();
    }
    return instance;
  }

  /**
   * Sets the default layout to the bounds specified
   * 
   * @param bounds
   *          Array of int containing [0] - x; [1] - y; [2] - width; [3] -
   *          height
   */
  private void setDefaultLayout(int[] bounds) {
    // Stores the array itself, not a copy, so writes through it change both the current and the
    // default bounds.
    defaultbounds = bounds;
    this.bounds = defaultbounds;
  }

  /**
   * Adds panes to the Pane Manager's collection.
   * 
   * @param p
   *          The Pane object to be added.
   */
  public void addPane(Pane p) {
    // Inserting at 0 makes the newest pane the first one asked.
    panes.insertElementAt(p, 0);
  }

  /**
   * Changes the bounds of the layout to those reported for the specified
   * object by the panes, stopping at the first pane that reports bounds.
   * 
   * @param visualObject
   *          The Visual Object requesting the layout change
   */
  public void changeLayout(Object visualObject) {
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      // The loop stops at the first pane that returns non-null bounds.
      bounds = pane.getBounds(visualObject);

      if (bounds != null) {
        break;
      }
    }
  }

  /**
   * Gets the required bounds for the specified object.
   * 
   * @param visualObject
   *          The Visual Object requesting the layout information.
   * @return An array of int containing [0] - x; [1] - y; [2] - width; [3] -
   *         height
   */
  public int[] getBounds(Object visualObject) {

    // Unlike changeLayout, this leaves the current bounds untouched and falls back to them when no
    // pane answers.
    int[] tmp = null;
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      tmp = pane.getBounds(visualObject);

      if (tmp != null) {
        return tmp;
      }
    }
    return bounds;
  }

  /**
   * Get the current bounds values
   * 
   * @return The current bounds - Array of int containing [0] - x; [1] - y; [2] -
   *         width; [3] - height
   */
  public int[] getCurrentBounds() {
    return bounds;
  }

  /**
   * Get the current x co-ordinate value
   * 
   * @return The current x value
   */
  public int getCurrentX() {
    return bounds[0];
  }

  /**
   * Get the current y co-ordinate value
   * 
   * @return The current y value
   */
  public int getCurrentY() {
    return bounds[1];
  }

  /**
   * Get the current width value
   * 
   * @return The current width value
   */
  public int getCurrentWidth() {
    return bounds[2];
  }

  /**
   * Get the current height value
   * 
   * @return The current height value
   */
  public int getCurrentHeight() {
    return bounds[3];
  }

  /**
   * Get the default width value
   * 
   * @return The default width value
   */
  public int getDefaultWidth() {
    return defaultbounds[2];
  }

  /**
   * Get the default height value
   * 
   * @return The default height value
   */
  public int getDefaultHeight() {
    return defaultbounds[3];
  }

  /**
   * Get the required x co-ordinate value for the specified object.
   * 
   * @param visualObject
   *          The Visual Object requesting a change.
   * @return The required x co-ordinate value.
   */
  public int getX(Object visualObject) {

    // -1 means no bound was found. A pane's -1 passes the question on to the next pane, and -1 is
    // returned if none answers.
    int x = -1;
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      x = pane.getX(visualObject);

      if (x != -1) {
        break;
      }
    }
    return x;
  }

  /**
   * Get the required y co-ordinate value for the specified object.
   * 
   * @param visualObject
   *          The Visual Object requesting a change.
   * @return The required y co-ordinate value.
   */
  public int getY(Object visualObject) {
    int y = -1;
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      y = pane.getY(visualObject);
      if (y != -1) {
        break;
      }
    }
    return y;
  }

  /**
   * Get the required width value for the specified object.
   * 
   * @param visualObject
   *          The Visual Object requesting a change.
   * @return The required width value.
   */
  public int getWidth(Object visualObject) {

    int width = -1;
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      width = pane.getWidth(visualObject);

      if (width != -1) {
        break;
      }
    }
    return width;
  }

  /**
   * Get the required height value for the specified object.
   * 
   * @param visualObject
   *          The Visual Object requesting a change.
   * @return The required height value of the object.
   */
  public int getHeight(Object visualObject) {

    int height = -1;
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      height = pane.getHeight(visualObject);

      if (height != -1) {
        break;
      }
    }
    return height;
  }

  /**
   * Check if the specified object is allowed to update the status pane.
   * 
   * @param visualObject
   *          The Visual Object requesting status pane updation.
   * 
   * @return true if the object is allowed to update the status pane, false
   *         otherwise.
   */
  public boolean allowsStatusUpdate(Object visualObject) {

    // Only the first pane that handles the object decides, even if a later one would allow the
    // update; with no handler the answer is false.
    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      if (pane.hasHandlerForObject(visualObject)) {
        return pane.allowsStatusUpdate(visualObject);
      }
    }
    return false;
  }

  /**
   * Check if the specified object is allowed to update the Command pane.
   * 
   * @param visualObject
   *          The Visual Object requesting Command pane updation.
   * 
   * @return true if the object is allowed to update the Command pane, false
   *         otherwise.
   */
  public boolean allowsCommandUpdate(Object visualObject) {

    for (int i = 0; i < panes.size(); i++) {
      Pane pane = (Pane) panes.elementAt(i);
      if (pane.hasHandlerForObject(visualObject)) {
        return pane.allowsCommandUpdate(visualObject);
      }
    }
    return false;
  }

  /**
   * Check if there is a handler for the object passed
   * 
   * @param visualObject
   *          The object to be checked for the presence of handler.
   * 
   * @return always true.
   */
  public boolean hasHandlerForObject(Object visualObject) {
    // Always true; no pane is consulted.
    return true;
  }
}
