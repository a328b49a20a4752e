/*
 * Declares the media player interface. It holds the state constants, the lifecycle calls from
 * realize through close, time base and media time access, the loop count and listener
 * registration. Most calls that change the state or the timing declare MediaException; deallocate,
 * close and the getters do not.
 */
package javax.microedition.media;

/**
 * Controls the rendering of time based media. A player moves through the states UNREALIZED,
 * REALIZED, PREFETCHED and STARTED, and ends in CLOSED.
 */
public interface Player extends Controllable {

    /**
     * The live states rise in steps of 100 in lifecycle order, while CLOSED is 0, below all of
     * them.
     */
    int UNREALIZED = 100;

    int REALIZED = 200;

    int PREFETCHED = 300;

    int STARTED = 400;

    int CLOSED = 0;

    /**
     * Returned when a time or duration is not known.
     */
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    void setTimeBase(TimeBase master) throws MediaException;

    TimeBase getTimeBase();

    /**
     * Sets the media time in microseconds and returns the time actually set.
     */
    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener playerListener);

    void removePlayerListener(PlayerListener playerListener);
}
