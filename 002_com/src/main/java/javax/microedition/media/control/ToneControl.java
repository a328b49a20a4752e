/*
 * Declares how a tone sequence, a byte array built from the codes below, is handed to a tone
 * player. All control codes and SILENCE are distinct negative bytes, while the note C4 is 60.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Lets a tone player play a tone sequence. The constants are the codes of the tone sequence
 * format that setSequence takes.
 */
public interface ToneControl extends Control {

    byte VERSION = -2;

    byte TEMPO = -3;

    byte RESOLUTION = -4;

    byte BLOCK_START = -5;

    byte BLOCK_END = -6;

    byte PLAY_BLOCK = -7;

    byte SET_VOLUME = -8;

    byte REPEAT = -9;

    /** Middle C. */
    byte C4 = 60;

    byte SILENCE = -1;

    /**
     * Sets the tone sequence to play.
     *
     * @throws IllegalArgumentException if the sequence is null or malformed
     * @throws IllegalStateException if the player is prefetched or started
     */
    void setSequence(byte[] sequence);
}
