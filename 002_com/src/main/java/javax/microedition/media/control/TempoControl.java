/*
 * Adds reading and setting of the tempo to rate control.
 */
package javax.microedition.media.control;

/**
 * Controls the tempo of a song, in milli-beats per minute.
 */
public interface TempoControl extends RateControl {

    int setTempo(int millitempo);

    int getTempo();
}
