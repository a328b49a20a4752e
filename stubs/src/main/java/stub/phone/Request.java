/*
 * STAND-IN for the phone host, which can't be had here. It is not part of the runtime.
 *
 * One request read off a bridge channel: its name, and readers for its fields that also write the
 * fields into the request log line. The protocol has no framing, so every field must be read.
 */
package stub.phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Request {
    final String name;
    final boolean async;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final StringBuilder line = new StringBuilder();
    private boolean replied;

    Request(String name, boolean async, DataInputStream in, DataOutputStream out) {
        this.name = name;
        this.async = async;
        this.in = in;
        this.out = out;
        line.append(name);
    }

    int i() throws IOException {
        return (int) note(in.readInt());
    }

    /** An int logged in hex (colours). */
    int hex() throws IOException {
        int v = in.readInt();
        note(String.format("0x%08x", v));
        return v;
    }

    short s() throws IOException {
        return (short) note(in.readShort());
    }

    boolean z() throws IOException {
        boolean v = in.readBoolean();
        note(String.valueOf(v));
        return v;
    }

    long j() throws IOException {
        return note(in.readLong());
    }

    String utf() throws IOException {
        String v = in.readUTF();
        note(quote(v));
        return v;
    }

    byte[] bytes() throws IOException {
        byte[] v = new byte[count()];
        in.readFully(v);
        note("bytes[" + v.length + "]");
        return v;
    }

    int[] ints() throws IOException {
        int[] v = new int[count()];
        StringBuilder b = new StringBuilder("[");
        for (int k = 0; k < v.length; k++) {
            v[k] = in.readInt();
            if (k < 8) {
                b.append(k == 0 ? "" : ",").append(v[k]);
            }
        }
        note(v.length > 8 ? "int[" + v.length + "]" : b.append(']').toString());
        return v;
    }

    short[] shorts() throws IOException {
        short[] v = new short[count()];
        StringBuilder b = new StringBuilder("[");
        for (int k = 0; k < v.length; k++) {
            v[k] = in.readShort();
            b.append(k == 0 ? "" : ",").append(v[k]);
        }
        note(b.append(']').toString());
        return v;
    }

    /** Read without a note: the caller notes the part of the text that is used. */
    char[] chars() throws IOException {
        char[] v = new char[count()];
        for (int k = 0; k < v.length; k++) {
            v[k] = in.readChar();
        }
        return v;
    }

    private int count() throws IOException {
        int n = in.readInt();
        if (n < 0 || n > (64 << 20)) {
            throw new IOException(name + ": bad array length " + n);
        }
        return n;
    }

    long note(long v) {
        note(Long.toString(v));
        return v;
    }

    void note(String s) {
        line.append(' ').append(s);
    }

    /** Starts a successful reply (only for requests that are not async). */
    DataOutputStream ok() throws IOException {
        if (async) {
            throw new IOException(name + " is async and gets no reply");
        }
        replied = true;
        out.writeBoolean(false);
        return out;
    }

    void fail(String errorClass, String message) throws IOException {
        if (async) {
            return;
        }
        replied = true;
        note("-> " + errorClass + ": " + message);
        out.writeBoolean(true);
        out.writeUTF(errorClass);
        out.writeUTF(message == null ? "" : message);
    }

    void failArgument(String message) throws IOException {
        fail("java.lang.IllegalArgumentException", message);
    }

    boolean replied() {
        return replied;
    }

    String logLine() {
        return line.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c < ' ') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
