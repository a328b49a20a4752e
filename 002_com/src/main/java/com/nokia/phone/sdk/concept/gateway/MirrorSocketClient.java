package com.nokia.phone.sdk.concept.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Singleton client that sends invocations to the mirror server over one lazily opened connection;
 * each exchange is a length-prefixed request and a length-prefixed reply.
 */
public class MirrorSocketClient {

	private static MirrorSocketClient INSTANCE;

	private int port = 1531;

	private StreamConnection uiSocket;

	private DataOutputStream out;

	private DataInputStream in;

	private Object sendMutex = new Object();

	private boolean reserved = false;

	private byte[] responseRAMBuffer = new byte[256];

	private ByteArrayOutputStream responseRAMStream = new ByteArrayOutputStream();

	// nur Singleton instanzieren
	private MirrorSocketClient() {
	}

	/**
	 * Blocks until no other caller holds the reservation, so only one request and reply run at a
	 * time; every reserve must be paired with release.
	 */
	public void reserve() {
		synchronized (sendMutex) {
			while (reserved) {
				try {
					sendMutex.wait();
				} catch (Exception exp) {
				}
			}
			reserved = true;
		}
	}

	public void release() {
		synchronized (sendMutex) {
			reserved = false;
			// notify wakes one waiter; the others wait for the next release.
			sendMutex.notify();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MirrorSocketClient getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MirrorSocketClient();
		}
		return INSTANCE;
	}

	/**
	 * Sendet das Byte-Array an den Mirror-Server und wartet auf dessen Antwort.
	 * 
	 * @return Antwort des Servers, leeres Array falls sie nicht lesbar ist,
	 *         null bei Verbindungs- oder Schreibfehler.
	 */
	public synchronized byte[] sendInvocation(byte[] invocation) {
		byte[] resp = null;
		reserve();
		try {
			if (ensureConnection()) {
				if (writeRequest(invocation)) {
					resp = readResponse();
				}
			}
		} catch (Throwable exp) {
			System.out.println("MSOCK EXCEPTION OCCURRED:" + exp);
		}
		// Every Throwable is caught above, so the reservation is always released here.
		release();
		return resp;
	}

	public synchronized byte[] sendInvocation(RequestPacket rq) {
		byte[] resp = null;
		reserve();
		try {
			if (ensureConnection()) {
				if (rq.writeTo(out)) { // schreibe die Request gleich
										// in
										// output stream -> spart mem
					resp = readResponse();
				}
			}
		} catch (Throwable exp) {
		}
		release();
		return resp;
	}

	public synchronized void sendInvocation(RequestPacket rq,
			Object resultsInto) {
		byte[] resp = null;
		reserve();
		try {
			if (ensureConnection()) {
				if (rq.writeTo(out)) { // schreibe die Request gleich
										// in
										// output stream -> spart mem
					if (resultsInto instanceof byte[]) {
						readResponse((byte[]) resultsInto);
					} else if (resultsInto instanceof short[]) {
						readResponse((short[]) resultsInto);
					} else if (resultsInto instanceof int[]) {
						readResponse((int[]) resultsInto);
					}
				}
			}
		} catch (Throwable exp) {
		}
		release();
	}

	private synchronized boolean writeRequest(byte[] invocation) {
		boolean result = false;
		try {
			out.write(invocation, 0, invocation.length);
			out.flush();
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	private synchronized byte[] readResponse() {
		ByteArrayOutputStream respOut = responseRAMStream;
		respOut.reset();
		byte[] respBuffer = responseRAMBuffer;
		byte[] response = null;
		try {
			// The reply starts with a 4-byte big-endian length; the body is copied in chunks of at
			// most 256 bytes, the size of responseRAMBuffer.
			int size = in.readInt();
			if (size < 0) {
				throw new IOException("Invalid response size: " + size);
			}
			int total = 0;
			while (total < size) {
				int max = size - total;
				if (max > respBuffer.length) {
					max = respBuffer.length;
				}
				// read may return fewer bytes than asked, so the loop runs until size bytes
				// arrived; -1 means the stream ended early.
				int readed = in.read(respBuffer, 0, max);
				if (readed < 0) {
					throw new EOFException();
				}
				respOut.write(respBuffer, 0, readed);
				total += readed;
			}
			response = respOut.toByteArray();
			respOut.reset();
		} catch (Exception ex) {
			System.out.println("MirrorClient.readResponse(): Failure");
			System.out.println("--- Could not read response. Reason:" + ex);
			ex.printStackTrace();
			response = new byte[0]; // so we don't return null
		}
		return response;
	}

	// kommende Daten direkt in target speichern
	private void readResponse(byte[] target) {
		byte[] respBuffer = responseRAMBuffer;
		int total = 0;
		try {
			int packsize = in.readInt();
			// packsize counts the bytes after it; an empty target drains them one by one.
			if (target.length == 0) { // bei leerem Ziel das Paket nur
				// ueberlesen
				for (int i = 0; i < packsize; i++) {
					in.read();
				}
				return;
			}
			// The body starts with the element count, which for bytes is also the byte count.
			int arrsize = in.readInt();
			in.readFully(target, 0, arrsize);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	// kommende Daten direkt in target speichern
	private void readResponse(short[] target) {
		byte[] respBuffer = responseRAMBuffer;
		ShortArrayOutputStream shout = new ShortArrayOutputStream(target, 0);
		int total = 0, offs = 0;
		try {
			int packsize = in.readInt();
			if (target.length == 0) { // bei leerem Ziel das Paket nur
				// ueberlesen
				for (int i = 0; i < packsize; i++)
					in.read();
				return;
			}
			int size2 = in.readInt(); // lese Elementanzahl
			// Each short takes two bytes, e.g. 10 elements mean 20 bytes to read.
			int size = size2 * 2;
			int readed, max;
			while (total < size) {
				max = size - total;
				max = (max > 256) ? 256 : max;
				readed = in.read(respBuffer, 0, max); // lese bis array voll
				shout.write(respBuffer, 0, readed);
				total += readed;
			}
			shout.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	// kommende Daten direkt in target speichern
	private void readResponse(int[] target) {
		byte[] respBuffer = responseRAMBuffer;
		IntArrayOutputStream iout = new IntArrayOutputStream(target, 0);
		int total = 0, offs = 0;
		try {
			int packsize = in.readInt();
			if (target.length == 0) { // bei leerem Ziel das Paket nur
				// ueberlesen
				for (int i = 0; i < packsize; i++)
					in.read();
				return;
			}
			int size2 = in.readInt(); // lese Elementanzahl
			// Four bytes per int, e.g. 10 elements mean 40 bytes.
			int size = size2 * 4;
			int readed, max;
			while (total < size) {
				max = size - total;
				max = (max > 256) ? 256 : max;
				readed = in.read(respBuffer, 0, max); // lese bis array voll
				iout.write(respBuffer, 0, readed);
				total += readed;
			}
			iout.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	// PRIV: methode um sicherzustellen, dass InStream und Sockets existieren.
	private synchronized boolean ensureConnection() {
		boolean success = false;
		try {
			if (uiSocket == null) { // Verbindung offen?
				cleanUp();
				uiSocket = (StreamConnection) Connector.open("mirror://localhost:"
						+ System.getProperty("mirrorPort"));
				// Output is buffered in 2048-byte blocks, so each request must be flushed to reach
				// the server.
				BufferedOutputStream bufout = new BufferedOutputStream(uiSocket
						.openDataOutputStream(), 2048);
				out = new DataOutputStream(bufout);
				in = uiSocket.openDataInputStream();
			}
			success = true;
		} catch (ConnectionNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return success;
	}

	// PRIV: Schliesst Sockets etc. im Object und ermöglicht nen sauberen
	// Neuaufbau.
	private void cleanUp() {
		// alles, um nen sauberen Schnitt zu machen
		try {
			in.close();
		} catch (Exception exp) {
		}
		try {
			out.close();
		} catch (Exception exp) {
		}
		try {
			uiSocket.close();
		} catch (Exception exp) {
		}
		in = null;
		out = null;
		uiSocket = null;
	}

}
