/*
 * Abstract base for protocol-specific media sources. Only the locator is stored here, as given.
 * Subclasses supply the content type, connect, disconnect, start and stop, and the streams that
 * data is read from.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

/**
 * Hides the protocol that media data comes through. A DataSource is made from a locator,
 * connected, and then read through its streams.
 */
public abstract class DataSource implements Controllable {

    private String sourceLocator;

    public DataSource(String locator) {
        sourceLocator = locator;
    }

    public String getLocator() {
        return sourceLocator;
    }

    public abstract String getContentType();

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public abstract void start() throws IOException;

    public abstract void stop() throws IOException;

    public abstract SourceStream[] getStreams();
}
