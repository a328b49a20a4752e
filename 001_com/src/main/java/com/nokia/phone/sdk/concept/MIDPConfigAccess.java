/*
 * Keeps one shared table of string system properties that is created on first use. Callers store
 * values with setSystemProperty and read them back with getSystemProperty.
 */
package com.nokia.phone.sdk.concept;

import java.util.Hashtable;

public class MIDPConfigAccess {
    private Hashtable hashSystemProperties;

    private static MIDPConfigAccess instance;

    private MIDPConfigAccess() {
    }

    /**
     * The object is created on the first call, and later calls return the same one, so every
     * caller shares one property table.
     */
    public static MIDPConfigAccess getInstance() {
        if (instance == null)
            instance = new MIDPConfigAccess();
        return instance;
    }

    public String getSystemProperty(String key) {
        if (hashSystemProperties == null)
            hashSystemProperties = new Hashtable();
            
        if (hashSystemProperties.containsKey(key))
            return (String)hashSystemProperties.get(key);
        else
            return null;
    }

    public void setSystemProperty(String key, String value) {
        // Keys that are null, empty or only whitespace, such as "  ", are skipped silently and
        // never stored.
        if ((key == null) || (key.trim().equals("")))
            return;
            
        if (hashSystemProperties == null)
            hashSystemProperties = new Hashtable();

        hashSystemProperties.put(key, value);
    }
}
