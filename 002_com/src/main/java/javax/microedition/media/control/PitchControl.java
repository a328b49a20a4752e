/*
 * Declares reading and setting the playback pitch, with its supported minimum and maximum, all in
 * milli-semitones.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Raises or lowers the playback pitch without changing the speed, in milli-semitones.
 */
public interface PitchControl extends Control {

    int setPitch(int millisemitones);

    int getPitch();

    int getMaxPitch();

    int getMinPitch();
}
