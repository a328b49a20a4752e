package com.nokia.phone.sdk.concept.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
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
 */
public class ConnectionFactory extends ConnectorAdapter {

    public static void register() {
        ImplFactory.registerGCF(ImplFactory.DEFAULT, new ConnectionFactory());
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        int colon = name.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("No protocol in " + name);
        }
        String scheme = name.substring(0, colon);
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
            final Socket socket = new Socket(address.substring(2, portAt), port);
            return new Streams(socket.getInputStream(), socket.getOutputStream()) {
                public void close() throws IOException {
                    socket.close();
                }
            };
        }
        if (scheme.equals("http")) {
            return new Http((HttpURLConnection) new URL(name).openConnection());
        }
        if (scheme.equals("file")) {
            java.io.File file;
            try {
                file = new java.io.File(new URI(name));
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad file URL: " + name);
            }
            return new Streams(new FileInputStream(file), null);
        }
        throw new ConnectionNotFoundException("Protocol not supported: " + scheme);
    }

    /** A stream connection over a given input and output; a null one was not opened. */
    private static class Streams implements StreamConnection {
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

        Http(HttpURLConnection conn) {
            this.conn = conn;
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
            return conn.getContentLengthLong();
        }

        public InputStream openInputStream() throws IOException {
            return conn.getInputStream();
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            conn.setDoOutput(true);
            return conn.getOutputStream();
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
            conn.disconnect();
        }
    }
}
