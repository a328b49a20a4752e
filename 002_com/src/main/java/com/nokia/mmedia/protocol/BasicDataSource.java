/*
 * Keeps a data source's locator and content type in fields of its own and answers every control
 * query with none; a static helper splits the protocol off a locator string. Concrete sources
 * extend it and use the protected connected flag.
 */
package com.nokia.mmedia.protocol;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.DataSource;

/**
 * Base of the runtime's data sources. Manager makes one by reflection from the protocol's
 * configured class name, so the locator is set after construction (setLocator) rather than
 * through the constructor. A data source of this runtime has no controls.
 */
public abstract class BasicDataSource extends DataSource {

    protected boolean connected;
    protected String locator;
    protected String contentType;

    public BasicDataSource() {
        // DataSource is given no locator, so getLocator answers from the field that setLocator
        // fills, and it returns null until then.
        super(null);
    }

    /**
     * The locator may be null (a source fed from a stream).
     */
    public void setLocator(String loc) {
        locator = loc;
    }

    public String getLocator() {
        return locator;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the protocol of a locator: the part before the first ':', e.g. "http" for
     * "http://host/a.wav". A locator without ':' (or null) has no protocol and gives null.
     */
    public static String getProtocol(String loc) {
        if (loc == null) {
            return null;
        }
        int index = loc.indexOf(':');
        // A leading colon, as in ":x", gives index 0 and so no protocol, the same as a locator
        // with no colon at all (index -1).
        if (index <= 0) {
            return null;
        }
        return loc.substring(0, index);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String controlType) {
        // A null type is refused; any other type gets null because there are no controls to match.
        if (controlType == null) {
            throw new IllegalArgumentException("controlType is null");
        }
        return null;
    }
}
