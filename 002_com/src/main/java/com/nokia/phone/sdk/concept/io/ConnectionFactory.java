/*
 * Parses the scheme of each name Connector passes in and builds a connection for it: a TCP socket
 * wrapped in a stream connection, a java.net HttpURLConnection behind the HttpConnection
 * interface, or a read-only file stream. Network connections capture the current RestrictFactory
 * when they open, and their streams are wrapped in QuotaInput and QuotaOutput only when one is
 * set. Those wrappers ask the restriction before every read or write how many bytes may pass. They
 * also report how many passed last time. restrictBy must come before open for a connection to be
 * limited, because a connection keeps the restrictions it got at open.
 */
package com.nokia.phone.sdk.concept.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Opens what javax.microedition.io.Connector is asked for: <code>socket://host:port</code> and
 * <code>mirror://host:port</code> (a TCP stream), <code>http://</code> URLs (an HttpConnection)
 * and <code>file:</code> URLs (reading a local file). register() makes it Connector's
 * delegate; other schemes fail with ConnectionNotFoundException.
 *
 * Once restrictBy() gave it the phone's network restrictions, each socket:// and http://
 * connection reloads them as it opens, and while they are on, the streams of those connections
 * read and write in the quotas of RestrictFactory's read and write NetworkRestrict (one budget
 * for all connections). mirror:// is the runtime's own link to the phone and is not restricted.
 */
public class ConnectionFactory extends ConnectorAdapter {

    /** The phone's network restrictions, or null if nothing restricts the connections. */
    private static RestrictFactory restrictions;

    /**
     * Installs a new factory as the default GCF implementation, so later Connector.open calls end
     * up in open below.
     */
    public static void register() {
        ImplFactory.registerGCF(ImplFactory.DEFAULT, new ConnectionFactory());
    }

    /**
     * Makes the socket and http connections opened from now on follow the restrictions.
     */
    public static void restrictBy(RestrictFactory r) {
        // Connections that are already open keep the RestrictFactory they captured; only later
        // opens see this one, and passing null turns limiting off for them.
        restrictions = r;
    }

    /** Reloads the restrictions for a network connection that opens. */
    private static RestrictFactory reloadRestrictions() {
        // Reads the static field once, so a concurrent restrictBy cannot swap the object between
        // the null test and the reload.
        RestrictFactory r = restrictions;
        if (r != null) {
            r.loadRestrictions();
        }
        return r;
    }

    /**
     * The mode and timeouts arguments are not consulted: socket and http connections can both read
     * and write, and file connections can only read.
     */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        int colon = name.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("No protocol in " + name);
        }
        String scheme = name.substring(0, colon);
        // Both schemes share the parsing below and differ only in whether restrictions apply.
        if (scheme.equals("socket") || scheme.equals("mirror")) {
            String address = name.substring(colon + 1);
            if (!address.startsWith("//") || address.lastIndexOf(':') < 2) {
                throw new IllegalArgumentException("Not //host:port: " + name);
            }
            int portAt = address.lastIndexOf(':');
            int port;
            try {
                port = Integer.parseInt(address.substring(portAt + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad port in " + name);
            }
            // The socket connects here, so an unreachable host fails with an IOException from open
            // itself, not later on a stream.
            final Socket socket = new Socket(address.substring(2, portAt), port);
            RestrictFactory r = scheme.equals("socket") ? reloadRestrictions() : null;
            return new Streams(QuotaInput.of(socket.getInputStream(), r),
                               QuotaOutput.of(socket.getOutputStream(), r)) {
                // Closing the socket also closes both of its streams (java.net behaviour), so the
                // inherited close, which closes the streams one by one, is replaced.
                public void close() throws IOException {
                    socket.close();
                }
            };
        }
        if (scheme.equals("http")) {
            // Only creating the URLConnection happens here; java.net connects lazily, on the first
            // call that needs the response or the request body.
            HttpURLConnection http = (HttpURLConnection) new URL(name).openConnection();
            return new Http(http, reloadRestrictions());
        }
        if (scheme.equals("file")) {
            java.io.File file;
            try {
                // File(URI) accepts only absolute, hierarchical file: URIs; both its
                // IllegalArgumentException and URISyntaxException from the URI constructor end up
                // as one IllegalArgumentException.
                file = new java.io.File(new URI(name));
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad file URL: " + name);
            }
            // A null output makes openOutputStream throw an IOException, so a file connection can
            // only be read.
            return new Streams(new FileInputStream(file), null);
        }
        // Any scheme other than the four above, e.g. "https", reaches this line.
        throw new ConnectionNotFoundException("Protocol not supported: " + scheme);
    }

    /** A stream connection over a given input and output; a null one was not opened. */
    private static class Streams implements StreamConnection {
        /**
         * The same stream object is handed out on every open call, so a DataInputStream and a raw
         * stream from one connection share position and buffer state.
         */
        private final InputStream in;
        private final OutputStream out;

        Streams(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public InputStream openInputStream() throws IOException {
            if (in == null) {
                throw new IOException("not opened for reading");
            }
            return in;
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            if (out == null) {
                throw new IOException("not opened for writing");
            }
            return out;
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        /**
         * Closes whichever streams exist; for socket connections this method is overridden to
         * close the socket instead.
         */
        public void close() throws IOException {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /** An HttpConnection over java.net's. */
    private static class Http implements HttpConnection {
        private final HttpURLConnection conn;
        private final RestrictFactory restrictions;

        Http(HttpURLConnection conn, RestrictFactory restrictions) {
            this.conn = conn;
            this.restrictions = restrictions;
        }

        public int getResponseCode() throws IOException {
            return conn.getResponseCode();
        }

        public String getType() {
            return conn.getContentType();
        }

        public String getEncoding() {
            return conn.getContentEncoding();
        }

        public long getLength() {
            // java.net returns -1 when the response has no known length, and the caller sees the
            // same value.
            return conn.getContentLengthLong();
        }

        public InputStream openInputStream() throws IOException {
            return QuotaInput.of(conn.getInputStream(), restrictions);
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            // java.net refuses an output stream unless doOutput is set, and setting it after the
            // connection is made throws IllegalStateException, so this must be called before
            // getResponseCode or openInputStream.
            conn.setDoOutput(true);
            return QuotaOutput.of(conn.getOutputStream(), restrictions);
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
            conn.disconnect();
        }
    }

    /**
     * Reads in the quotas of the read restriction while the restrictions are on. The bytes a
     * read got are told to the restriction with the next quota asked for.
     */
    private static class QuotaInput extends FilterInputStream {
        private final RestrictFactory restrictions;
        /**
         * Bytes the previous limited read returned, passed to the restriction with the next quota
         * request and then reset to zero.
         */
        private int handledLast;

        static InputStream of(InputStream in, RestrictFactory r) {
            return (r == null) ? in : new QuotaInput(in, r);
        }

        private QuotaInput(InputStream in, RestrictFactory restrictions) {
            super(in);
            this.restrictions = restrictions;
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            // A read that gets zero bytes is also reported as end of stream here.
            return (n <= 0) ? -1 : (b[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // The restricted flag is checked on every read, so a stream opened while limits were
            // on reads freely once isRestricted turns false.
            NetworkRestrict restrict = restrictions.isRestricted()
                ? restrictions.getReadRestriction() : null;
            if (restrict == null || len <= 0) {
                return in.read(b, off, len);
            }
            // Asks for up to len bytes with 0 already handled, reporting the previous read's
            // count; the read below then asks the wrapped stream for only the quota returned.
            int quota = restrict.getQuota(len, 0, handledLast);
            // Cleared before reading, so a read that throws or hits end of stream reports 0 to the
            // next quota request instead of a stale count.
            handledLast = 0;
            int n = in.read(b, off, quota);
            if (n > 0) {
                handledLast = n;
            }
            return n;
        }

        public long skip(long n) throws IOException {
            // Skips by reading and discarding at most 512 bytes through the quota-aware read, so
            // skipped bytes use up the read budget too. A request for 2000 bytes skips at most
            // 512, and end of stream counts as 0 skipped.
            byte[] b = new byte[(int) Math.min(n, 512)];
            int got = read(b, 0, b.length);
            return (got < 0) ? 0 : got;
        }
    }

    /**
     * Writes in the quotas of the write restriction while the restrictions are on: a write
     * waits until the restriction gives the quota for each of its parts.
     */
    private static class QuotaOutput extends FilterOutputStream {
        private final RestrictFactory restrictions;
        private int handledLast;

        static OutputStream of(OutputStream out, RestrictFactory r) {
            return (r == null) ? out : new QuotaOutput(out, r);
        }

        private QuotaOutput(OutputStream out, RestrictFactory restrictions) {
            super(out);
            this.restrictions = restrictions;
        }

        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            NetworkRestrict restrict = restrictions.isRestricted()
                ? restrictions.getWriteRestriction() : null;
            if (restrict == null) {
                out.write(b, off, len);
                return;
            }
            // Writes the buffer part by part: each quota is written at off + handled, and handled
            // grows until all len bytes are out. For len 1000 with quotas of 400, 400 and 200, the
            // parts start at 0, 400 and 800.
            for (int handled = 0; handled < len;) {
                int quota = restrict.getQuota(len, handled, handledLast);
                // Reset before writing so that if the write throws, the next quota request reports
                // 0 rather than the previous part's size.
                handledLast = 0;
                out.write(b, off + handled, quota);
                handled += quota;
                handledLast = quota;
            }
        }
    }
}
