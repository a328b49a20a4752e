/*
 * Wraps a bridge channel in typed mirror streams and lets one caller at a time hold it, by calling
 * reserve before a request and release after its reply.
 */
package com.nokia.phone.sdk.concept.gateway.mirror;

import com.nokia.phone.sdk.concept.util.io.bridge.Bridge;

public class MirrorConnection extends Bridge {

	private boolean isReserved = false;
	private MirrorInputStream mirrorInput;
	private MirrorOutputStream mirrorOutput;

	
	public MirrorConnection(int ptr, int size) {
		super(ptr,size);
		mirrorInput = new MirrorInputStream(getInputStream());
		mirrorOutput = new MirrorOutputStream(getOutputStream());
	}


	public MirrorInputStream getMirrorInput() {
		return mirrorInput;
	}


	public MirrorOutputStream getMirrorOutput() {
		return mirrorOutput;
	}


	/**
	 * Blocks while another holder exists; each reserve needs a matching release, or later callers
	 * stay blocked.
	 */
	public synchronized void reserve() {
		while(isReserved) {
			try {
				wait();
			}catch(Exception exp) { /*ign*/ }
		}
		isReserved = true;
	}

	public synchronized void release() {
		isReserved = false;
		notify();
	}


}
