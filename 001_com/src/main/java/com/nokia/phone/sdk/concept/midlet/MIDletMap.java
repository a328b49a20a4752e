/*
 * Routes MIDlet state lookups to one registered map; the first non-null map given to setMapImpl
 * stays, and later ones are ignored.
 */
package com.nokia.phone.sdk.concept.midlet;

import javax.microedition.midlet.MIDlet;

public abstract class MIDletMap {
    private static MIDletMap mapImpl;

    public static void setMapImpl(MIDletMap map) {
        if (mapImpl != null) {
            return;
        }

        mapImpl = map;
    }
    
    /**
     * Needs setMapImpl to have run first; otherwise mapImpl is null and this throws
     * NullPointerException.
     */
    public static MIDletState getState(MIDlet m) {
        return mapImpl.getStateImpl(m);
    }
    
    protected abstract MIDletState getStateImpl(MIDlet m);
}
