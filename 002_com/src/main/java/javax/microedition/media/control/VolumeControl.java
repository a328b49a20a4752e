/*
 * Declares a mute switch and a linear 0 to 100 volume level, which setLevel clamps and reports
 * back.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Controls the output volume of a player, on a linear scale from 0 to 100.
 */
public interface VolumeControl extends Control {

    void setMute(boolean mute);

    boolean isMuted();

    /**
     * Sets the level (clamped to 0..100) and returns the level actually set.
     */
    int setLevel(int level);

    int getLevel();
}
