package com.nokia.phone.sdk.concept.ui;

import javax.microedition.lcdui.Displayable;

/**
 * This class is a dummy implementation just to satisfy MIDP <br/>
 * This class has minimal functionality and does not support Game Maps, in this case Displayable
 * has been stored in static (MIDP treats Displayable as singleton, though in SDK this is not the case)
 * This approach has limitation in a way that only one Displayable can be associated to
 * DeviceDisplay at anytime, in which case all GameMap.get will return DeviceDisplay/Displayable stored here
 */

public class GameMap {

  /**
   * Holds a single pair; each register replaces the previous one.
   */
  private static Displayable displayable;
  private static DisplayAccess displayAccess;
  private static final Object lock = new Object();
  
  public static void register(Displayable c, DisplayAccess d) {
    // Both fields change under one lock so get never pairs a new Displayable with the old
    // DisplayAccess.
    synchronized(lock) { 
      displayable = c;
      displayAccess = d;
    }
  }
  
  public static DisplayAccess get(Displayable c) {
    synchronized(lock) { 
      // Matched by identity, so any other Displayable gets null.
      if(c == displayable) {
        return displayAccess;  
      } else {
        return null;
      }
    }
  }
}
