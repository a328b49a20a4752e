/*
 * Declares reading and setting the playback rate and its supported range, all in milli-percent.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Controls the playback rate, in milli-percent (100000 is normal speed).
 */
public interface RateControl extends Control {

    int setRate(int millirate);

    int getRate();

    int getMaxRate();

    int getMinRate();
}
