/*
 * Stand-in for OpenORB's org.openorb.io.MarshalBuffer (OpenORB is not served): the sink of an
 * org.openorb.iiop.CDROutputStream; lastFragment returns everything written so far. Only what
 * com.beldatra CDR calls.
 */
package org.openorb.io;

import org.omg.CORBA.portable.OutputStream;

public class MarshalBuffer {
	private org.jacorb.orb.CDROutputStream source;

	/**
	 * OpenORB's listener and cookie; CDR passes null for both and they are not used.
	 */
	public MarshalBuffer(Object listener, Object cookie) {
	}

	/**
	 * Called by the CDR output stream that writes into this buffer.
	 */
	public void attach(OutputStream out) {
		this.source = (org.jacorb.orb.CDROutputStream) out;
	}

	public StorageBuffer lastFragment() {
		byte[] bytes = source.getBufferCopy();
		return new StorageBuffer(bytes, 0, bytes.length);
	}
}
