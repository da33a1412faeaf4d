/*
 * Stand-in for the outside net.commustru.fstru encoder, which can't be had here: it collects what
 * a structure writes into it (DataOutput, big-endian) and hands the bytes back. Only the members
 * msg.MSG calls, plus the inherited write methods a structure uses.
 */
package net.commustru.fstru;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FStruEncoder extends DataOutputStream {

	public FStruEncoder() {
		super(new ByteArrayOutputStream());
	}

	/**
	 * Ends the encoding; everything written is then in toByteArray.
	 */
	public void finish() throws IOException {
		flush();
	}

	public byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
