/*
 * Declares reading media bytes from a DataSource stream, along with its content type, length,
 * preferred transfer size and position. getSeekType returns one of the three constants, which
 * tells whether seek may go anywhere, only back to the start, or nowhere.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

/**
 * A stream of media data read from a DataSource.
 */
public interface SourceStream extends Controllable {

    /** The stream cannot be repositioned. */
    int NOT_SEEKABLE = 0;

    /** The stream can only be moved back to its start. */
    int SEEKABLE_TO_START = 1;

    /** The stream can be moved to any position. */
    int RANDOM_ACCESS = 2;

    ContentDescriptor getContentDescriptor();

    /**
     * Returns the length of the content in bytes, or -1 if it is not known.
     */
    long getContentLength();

    int read(byte[] b, int off, int len) throws IOException;

    int getTransferSize();

    long seek(long where) throws IOException;

    long tell();

    int getSeekType();
}
