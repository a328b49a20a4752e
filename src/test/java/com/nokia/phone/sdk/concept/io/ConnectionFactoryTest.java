package com.nokia.phone.sdk.concept.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.phone.sdk.concept.gateway.MirrorSocketClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** What javax.microedition.io.Connector opens through ConnectionFactory. */
public class ConnectionFactoryTest {

    @BeforeClass
    public static void register() {
        ConnectionFactory.register();
    }

    /** MirrorSocketClient sends over mirror://localhost:<mirrorPort> and reads the sized reply. */
    @Test
    public void mirrorSocketClientGetsItsReply() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] got = new byte[3];
                    in.readFully(got);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(got.length + 1);
                    out.write(got);
                    out.write(9);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        System.setProperty("mirrorPort", String.valueOf(server.getLocalPort()));
        byte[] reply = MirrorSocketClient.getInstance().sendInvocation(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3, 9}, reply);
        server.close();
    }

    @Test
    public void httpGivesStatusTypeLengthAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                boolean found = x.getRequestURI().getPath().equals("/a.jad");
                byte[] body = "MIDlet-1: A".getBytes("UTF-8");
                x.getResponseHeaders().add("Content-Type", "text/vnd.sun.j2me.app-descriptor");
                x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    x.getResponseBody().write(body);
                }
                x.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpConnection c = (HttpConnection) Connector.open(base + "/a.jad");
            assertEquals(200, c.getResponseCode());
            assertEquals("text/vnd.sun.j2me.app-descriptor", c.getType());
            assertEquals(11, c.getLength());
            InputStream in = c.openInputStream();
            assertEquals('M', in.read());
            c.close();
            HttpConnection missing = (HttpConnection) Connector.open(base + "/b.jad");
            assertTrue(missing.getResponseCode() >= HttpConnection.HTTP_BAD_REQUEST);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileUrlReadsTheFileAndOtherSchemesAreNotFound() throws Exception {
        File f = File.createTempFile("suite", ".jad");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        out.write("MIDlet-Name: S".getBytes("UTF-8"));
        out.close();
        DataInputStream in = Connector.openDataInputStream(f.toURI().toString());
        assertEquals('M', in.read());
        in.close();
        try {
            Connector.open("sms://+123");
            fail("sms opened");
        } catch (ConnectionNotFoundException expected) {
        }
    }
}
