/*
 * Declares access to a player's MIDI device. It covers bank, program, program name and key name
 * queries, setting a channel's program and volume, and sending short or long MIDI messages. The
 * bank and program queries and getKeyName declare MediaException; getChannelVolume, the setters
 * and the message senders do not.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Gives access to the MIDI rendering and transmitting device of a player.
 */
public interface MIDIControl extends Control {

    /** Command of the NOTE ON message. */
    int NOTE_ON = 0x90;

    /** Command of the CONTROL CHANGE message. */
    int CONTROL_CHANGE = 0xB0;

    boolean isBankQuerySupported();

    int[] getProgram(int channel) throws MediaException;

    int getChannelVolume(int channel);

    void setProgram(int channel, int bank, int program);

    void setChannelVolume(int channel, int volume);

    int[] getBankList(boolean custom) throws MediaException;

    int[] getProgramList(int bank) throws MediaException;

    String getProgramName(int bank, int program) throws MediaException;

    String getKeyName(int bank, int program, int key) throws MediaException;

    void shortMidiEvent(int type, int data1, int data2);

    int longMidiEvent(byte[] data, int offset, int length);
}
