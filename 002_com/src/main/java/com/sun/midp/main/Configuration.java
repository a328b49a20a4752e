/*
 * Each lookup goes straight to System.getProperty, so values can be supplied as -D options when
 * the JVM starts.
 */
package com.sun.midp.main;

/**
 * The runtime's configuration properties, read from the system properties.
 */
public class Configuration {

    /**
     * @return the property's value, or null if it is not set
     */
    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
