/*
 * Declares recording of what a player presents. The destination is set by setRecordStream or
 * setRecordLocation, recording is switched by startRecord and stopRecord, and commit and reset
 * deal with the recorded data.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Records what a player is presenting, into a stream or to a locator.
 */
public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void setRecordLocation(String locator) throws IOException, MediaException;

    String getContentType();

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    int setRecordSizeLimit(int size) throws MediaException;

    void reset() throws IOException;
}
