/*
 * Declares the callback through which a Player posts events, and the fixed event name strings
 * passed as its second argument. A listener compares the received name with these constants to
 * pick its case, then reads eventData the way that event needs.
 */
package javax.microedition.media;

/**
 * Receives the asynchronous events that a Player posts. The event names below are the ones
 * delivered as the second argument of playerUpdate.
 */
public interface PlayerListener {

    /**
     * All sixteen names are distinct plain strings, so a listener can tell them apart with equals.
     */
    String STARTED = "started";

    String STOPPED = "stopped";

    String STOPPED_AT_TIME = "stoppedAtTime";

    String END_OF_MEDIA = "endOfMedia";

    String DURATION_UPDATED = "durationUpdated";

    String DEVICE_UNAVAILABLE = "deviceUnavailable";

    String DEVICE_AVAILABLE = "deviceAvailable";

    String VOLUME_CHANGED = "volumeChanged";

    String SIZE_CHANGED = "sizeChanged";

    String ERROR = "error";

    String CLOSED = "closed";

    String RECORD_STARTED = "recordStarted";

    String RECORD_STOPPED = "recordStopped";

    String RECORD_ERROR = "recordError";

    String BUFFERING_STARTED = "bufferingStarted";

    String BUFFERING_STOPPED = "bufferingStopped";

    /**
     * Called when an event is posted for the player.
     *
     * @param player the player that posted the event
     * @param event the event name
     * @param eventData the data of the event; its type depends on the event
     */
    void playerUpdate(Player player, String event, Object eventData);
}
