/*
 * Writes a push list into a temporary storage root and points midp.storage.root at it.
 * VirtualPortFactory then accepts a bind to a port that is not listed and throws IOException for
 * listed ports. The security token has to be installed before checkPortBinding is called, and the
 * property is put back to its old value afterwards.
 */
package com.nokia.phone.sdk.concept.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.midp.security.SecurityToken;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** The push list read from the storage root through File and RandomAccessStream. */
public class VirtualPortFactoryTest {

    @Test
    public void portInThePushListIsTakenOthersAreFree() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        // Each entry is written with writeUTF (a two-byte length and then modified UTF-8) and
        // reads as connection URL, MIDlet class and filter.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(root, "pushlist.txt")));
        out.writeUTF("socket://:5000,Chat,*");
        out.writeUTF("btgoep://:28;name=MyUpdateAgent,inbound.client.RecordStore,*");
        out.close();
        // setProperty returns the previous value, which finally restores, or clears when there was
        // none.
        String before = System.setProperty("midp.storage.root", root.getPath());
        VirtualPortFactory.initSecurityToken(new SecurityToken(SecurityToken.ALLOWED, SecurityToken.ALLOWED));
        try {
            // Port 5001 appears in no entry, so the call returns normally.
            VirtualPortFactory.checkPortBinding("socket", 5001);
            try {
                // The btgoep entry carries ";name=..." after channel 28, yet channel 28 still
                // counts as taken.
                VirtualPortFactory.checkPortBinding("btgoep", 28);
                fail("channel 28 is in the push list");
            } catch (IOException expected) {
            }
            try {
                VirtualPortFactory.checkPortBinding("socket", 5000);
                fail("port 5000 is in the push list");
            } catch (IOException expected) {
                // The refusal message names the port that is in use.
                assertTrue(expected.getMessage().contains("5000"));
            }
        } finally {
            if (before == null) {
                System.clearProperty("midp.storage.root");
            } else {
                System.setProperty("midp.storage.root", before);
            }
        }
    }
}
