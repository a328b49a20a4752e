/*
 * Exposes a native channel, known by an int handle and a buffer size, as a pair of lazily created
 * Java streams. Reads pull chunks from read0 into a buffer of bridgeSize bytes and hand them out
 * from there. Writes collect bytes in a buffer of the same size and push them through write0 on
 * flush or when the next chunk would not fit. destroy sets handle and size to -1, and streams
 * created before that pass -1 to the native calls.
 */
package com.nokia.phone.sdk.concept.util.io.bridge;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Bridge {
    /**
     * Handle passed as the first argument to every read0 and write0 call.
     */
    private int bridgePtr;
    /**
     * Sets the length of both stream buffers, so it is the most read0 can deliver per call.
     */
    private int bridgeSize;
    private InputStream bridgeInputStream;
    private OutputStream bridgeOutputStream;

    public Bridge(int ptr, int size) {
        this.bridgePtr = ptr;
        this.bridgeSize = size;
    }

    public void destroy() {
        this.bridgePtr = -1;
        this.bridgeSize = -1;
    }

    /**
     * Returns one shared instance, so bytes buffered by one caller stay visible to the next.
     */
    public InputStream getInputStream() {
        if (this.bridgeInputStream == null) {
            this.bridgeInputStream = new PrivateInput();
        }

        return this.bridgeInputStream;
    }

    public OutputStream getOutputStream() {
        if (this.bridgeOutputStream == null) {
            this.bridgeOutputStream = new PrivateOutput();
        }

        return this.bridgeOutputStream;
    }

    /**
     * Keeps only the low 8 bits of each char and appends a 0 terminator, so "AB" becomes the three
     * bytes 0x41, 0x42, 0.
     */
    private byte[] stringToASCIIBytes(String s) {
        char[] ch = s.toCharArray();
        byte[] bty = new byte[ch.length + 1];

        for(int i = 0; i < ch.length; ++i) {
            bty[i] = (byte)(ch[i] & 255);
        }

        bty[bty.length - 1] = 0;
        return bty;
    }

    native int read0(int ptr, byte[] buffer, int length);

    native int write0(int ptr, byte[] buffer, int length);

    private class PrivateInput extends InputStream {
        private byte[] buff;
        private int buffIndex;
        private int dataSize;

        PrivateInput() {
            this.buff = new byte[bridgeSize];
            this.buffIndex = 0;
            this.dataSize = 0;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if (off >= 0 && off <= b.length && len >= 0 && off + len <= b.length && off + len >= 0) {
                if (len == 0) {
                    return 0;
                } else {
                    do {
                        if (this.buffIndex < this.dataSize) {
                            int dlen;
                            dlen = this.dataSize - this.buffIndex;
                            // Copies no more than is buffered, e.g. 10 buffered bytes and len 4
                            // copy 4 and leave 6 for the next read.
                            dlen = len < dlen ? len : dlen;
                            System.arraycopy(this.buff, this.buffIndex, b, off, dlen);
                            this.buffIndex += dlen;
                            return dlen;
                        }

                        // If read0 returns 0, the loop calls it again. A negative result throws
                        // EOFException from fill instead of ending the loop.
                        this.fill();
                    } while(this.dataSize >= 0);

                    return -1;
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public int read() throws IOException {
            do {
                if (this.buffIndex < this.dataSize) {
                    return this.buff[this.buffIndex++] & 255;
                }

                this.fill();
            } while(this.dataSize >= 0);

            return -1;
        }

        private void fill() throws IOException {
            this.dataSize = read0(bridgePtr, this.buff, this.buff.length);
            this.buffIndex = 0;
            if (this.dataSize < 0) {
                throw new EOFException("BridgeClosed");
            }
        }
    }

    private class PrivateOutput extends OutputStream {
        private byte[] buff;
        private int buffIndex;
        private int blen;

        PrivateOutput() {
            this.buff = new byte[bridgeSize];
            this.buffIndex = 0;
            this.blen = this.buff.length;
        }

        public void write(byte[] bt) throws IOException {
            this.write(bt, 0, bt.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            int toWrite;
            // Splits the input into chunks of at most one buffer length. With a size of 8,
            // buffIndex 6 and len 5, the chunk of 5 does not fit, so the buffer is flushed and the
            // chunk lands at index 0.
            for(int written = 0; written < len; written += toWrite) {
                toWrite = len - written;
                toWrite = toWrite > this.blen ? this.blen : toWrite;

                if (this.buffIndex + toWrite > bridgeSize) {
                    this.flush();
                }

                System.arraycopy(b, off + written, this.buff, this.buffIndex, toWrite);
                this.buffIndex += toWrite;
            }
        }

        public void write(int b) throws IOException {
            // Flushes only when the buffer is completely full, so single bytes fill it exactly.
            if (this.buffIndex == this.blen) {
                this.flush();
            }

            this.buff[this.buffIndex++] = (byte)(b & 255);
        }

        public void flush() throws IOException {
            // Skips the native call when nothing is buffered. On a negative result buffIndex is
            // kept, so the unsent bytes stay in the buffer.
            if (this.buffIndex != 0) {
                int written = write0(bridgePtr, this.buff, this.buffIndex);
                if (written < 0) {
                    throw new IOException("BridgeClosed");
                } else {
                    this.buffIndex = 0;
                }
            }
        }
    }
}
