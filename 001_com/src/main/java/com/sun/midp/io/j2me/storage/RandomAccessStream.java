/*
 * Wraps at most one open RandomAccessFile. connect opens it after closing any file already open,
 * openDataInputStream reads from it, and disconnect closes it.
 */
package com.sun.midp.io.j2me.storage;

import com.sun.midp.security.SecurityToken;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.microedition.io.Connector;

/**
 * A file of the runtime's private storage, opened by its full name. Only holders of the internal
 * permission may use it.
 */
public class RandomAccessStream {

    private RandomAccessFile file;

    public RandomAccessStream(SecurityToken token) {
        // The check runs in the constructor, so no instance exists unless the token passes it.
        token.checkIfPermissionAllowed(0);
    }

    /**
     * @param name the file's full name (see File.getStorageRoot)
     * @param mode Connector.READ opens it read-only; other modes open it for reading and writing
     *        and create it if missing
     * @exception IOException if the file cannot be opened, for example a missing file to read
     */
    public void connect(String name, int mode) throws IOException {
        disconnect();
        file = new RandomAccessFile(name, (mode == Connector.READ) ? "r" : "rw");
    }

    /**
     * @return a stream reading the file from its current position
     */
    public DataInputStream openDataInputStream() throws IOException {
        if (file == null) {
            throw new IOException("not connected");
        }
        // The stream reads through the same file descriptor, so reading moves the file's position
        // too.
        return new DataInputStream(new FileInputStream(file.getFD()));
    }

    public void disconnect() throws IOException {
        if (file != null) {
            RandomAccessFile f = file;
            // The field is cleared before close, so the stream counts as disconnected even when
            // close throws.
            file = null;
            f.close();
        }
    }
}
