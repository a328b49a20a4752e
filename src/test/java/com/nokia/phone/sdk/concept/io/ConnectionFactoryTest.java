/*
 * Opens connections through javax.microedition.io.Connector after ConnectionFactory.register has
 * been called once for the class. A file URI returns a stream over the file's bytes, while an sms
 * URL fails with ConnectionNotFoundException.
 */
package com.nokia.phone.sdk.concept.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.Test;

/** What javax.microedition.io.Connector opens through ConnectionFactory. */
public class ConnectionFactoryTest {

    /**
     * Registration happens once before any test, because Connector can open nothing through
     * ConnectionFactory until it has been done.
     */
    @BeforeClass
    public static void register() {
        ConnectionFactory.register();
    }

    @Test
    public void fileUrlReadsTheFileAndOtherSchemesAreNotFound() throws Exception {
        File f = File.createTempFile("suite", ".jad");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        out.write("MIDlet-Name: S".getBytes("UTF-8"));
        out.close();
        // The temporary file's URI supplies a file: URL, and its first byte is the 'M' of
        // "MIDlet-Name".
        DataInputStream in = Connector.openDataInputStream(f.toURI().toString());
        assertEquals('M', in.read());
        in.close();
        try {
            // No connection is registered for the sms scheme, so open must throw instead of
            // returning.
            Connector.open("sms://+123");
            fail("sms opened");
        } catch (ConnectionNotFoundException expected) {
        }
    }
}
