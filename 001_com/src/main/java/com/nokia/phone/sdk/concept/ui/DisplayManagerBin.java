/*
 * Keeps a single DisplayManager in a static field shared by every caller; each
 * SetDisplayManagerImpl call replaces it, and getDisplayManager returns the last one stored.
 */
package com.nokia.phone.sdk.concept.ui;

/**
 * Holds the one DisplayManager, which lcdui.Display sets while its class is initialised. Until
 * then getDisplayManager returns null.
 */
public class DisplayManagerBin {

    private static DisplayManager displayManager;

    public static void SetDisplayManagerImpl(DisplayManager manager) {
        displayManager = manager;
    }

    public static DisplayManager getDisplayManager() {
        return displayManager;
    }
}
