/*
 * Sends status-zone drawing requests to a mirror object over a pooled connection. Every public
 * method except setSecurityDomain does the same thing. It takes the connection returned by
 * getConnection(1) and reserves it. It then writes a header from mirrorTargetToBytes (the mirror
 * class path plus a method name), followed by any payload, and flushes. Failures are printed and
 * dropped, so callers never see them. The connection is released in a finally block. The security
 * domain is the only shared state: setSecurityDomain stores it, and updateSecurityDomainIcon sends
 * it.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.ImageBank;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;

public class StatusZone {

	/**
	 * Class path that every request header targets; mirrorTargetToBytes pairs it with the method
	 * name to invoke.
	 */
	private static String STATUSZONE_PATH = "com.nokia.phone.sdk.concept.mirrors.lcdui.StatusZoneMirror";

	/**
	 * SymbolTable makes these two calls on every repaint, so their headers are built once at class
	 * load and reused; the other methods rebuild their header on each call.
	 */
	private static byte[] HDR_PAINT_SPACE_IND = MirrorOutputStream.mirrorTargetToBytes(
			STATUSZONE_PATH, "paintSpaceIndicatorText", true);
	private static byte[] HDR_PAINT_INPUT_MODE = MirrorOutputStream.mirrorTargetToBytes(
			STATUSZONE_PATH, "paintInputMode", true);

	/**
	 * Held locally until updateSecurityDomainIcon sends it; until setSecurityDomain runs, the
	 * initial value is what gets sent.
	 */
	private static String securityDomain = "";

	/**
	 * Only stores the value and sends nothing, so it must be called before
	 * updateSecurityDomainIcon for the new domain to reach the mirror.
	 */
	public static void setSecurityDomain(String domain) {
		securityDomain = domain;
	}

	/**
	 * paints the default title
	 */
	public static void paintTitle(String title) {
		// Null becomes an empty string, so writeUTF always receives a string.
		title = (title != null) ? title : "";
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		// The header and payload are written between reserve and release, and release sits in
		// finally, so the connection is returned even if a write throws.
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "paintTitle", true);
			out.write(reqHdr);
			out.writeUTF(title);
			out.flush();
		}
		catch (Exception ex) {
			// The failure is only printed, so the caller cannot tell that the paint request never
			// reached the mirror.
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	/**
	 * paints the window index number
	 */
	public static void paintIndexNumber(int num) {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "paintIndexNumber", true);
			out.write(reqHdr);
			out.writeInt(num);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	/**
	 * update the security domain information
	 */
	public static void updateSecurityDomainIcon() {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "setSecurityDomain", true);
			out.write(reqHdr);
			// Sends whatever setSecurityDomain last stored.
			out.writeUTF(securityDomain);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	public static void updateMIDletIcon() {
		// Tries image 1, then image 2 from ImageBank, and finally a new GDIImage(-1), so an ID is
		// available to send even when the bank has neither.
		GDIImage icon = ImageBank.getImage(1);
		if (icon == null) {
			icon = ImageBank.getImage(2);
		}
		if (icon == null) {
			icon = new GDIImage(-1);
		}
		if (icon != null) {
			MirrorConnection conn = MEMirrorConnectionPool.getInstance()
					.getConnection(1);
			conn.reserve();
			try {
				MirrorOutputStream out = conn.getMirrorOutput();
				byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
						STATUSZONE_PATH, "setMIDletIcon", true);
				out.write(reqHdr);
				// Only the image ID is written, not any pixel data.
				out.writeInt(icon.getID());
				out.flush();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				conn.release();
			}
		}
	}

	/**
	 * request a redraw of the statuszone
	 */
	public static void immediateRefresh() {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "immediateRefresh", true);
			out.write(reqHdr);
			// Header only; this request carries no payload.
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}

	}

	public static void paintParentTitle() {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "paintParentTitle", true);
			out.write(reqHdr);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	/**
	 * Sends the parent title text, whereas paintParentTitle sends only its header with no text.
	 */
	public static void setParentTitle(String title) {
		title = (title != null) ? title : "";
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "setParentTitle", true);
			out.write(reqHdr);
			out.writeUTF(title);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	/**
	 * sets the ticker to draw the string
	 */
	public static void setTicker(String text) {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "setTicker", true);
			out.write(reqHdr);
			// Unlike paintTitle and setParentTitle, the text is written exactly as given, with no
			// null substitution.
			out.writeUTF(text);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	/**
	 * sets the ticker to none
	 */
	public static void removeTicker() {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(
					STATUSZONE_PATH, "removeTicker", true);
			out.write(reqHdr);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	public static void paintSpaceIndicatorText(String txt) {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			// Null is replaced here, inside the try, after the connection has already been
			// reserved.
			txt = (txt == null) ? "" : txt;
			MirrorOutputStream out = conn.getMirrorOutput();
			out.write(HDR_PAINT_SPACE_IND);
			out.writeUTF(txt);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

	public static void paintInputMode(int mode) {
		MirrorConnection conn = MEMirrorConnectionPool.getInstance()
				.getConnection(1);
		conn.reserve();
		try {
			MirrorOutputStream out = conn.getMirrorOutput();
			out.write(HDR_PAINT_INPUT_MODE);
			// The mode is written as a raw int, unchanged.
			out.writeInt(mode);
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			conn.release();
		}
	}

}
