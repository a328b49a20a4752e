/*
 * Declares setting and reading the media time at which the player stops; RESET clears it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stops a player at a preset media time.
 */
public interface StopTimeControl extends Control {

    /** Stop time value that removes a preset stop time. */
    long RESET = Long.MAX_VALUE;

    void setStopTime(long stopTime);

    long getStopTime();
}
