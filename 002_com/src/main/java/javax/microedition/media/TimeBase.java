package javax.microedition.media;

/**
 * A constantly ticking source of time, used to synchronize players.
 */
public interface TimeBase {

    /**
     * Returns the current time of this time base in microseconds.
     */
    long getTime();
}
