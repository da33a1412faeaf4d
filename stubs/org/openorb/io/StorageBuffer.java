/*
 * Stand-in for OpenORB's org.openorb.io.StorageBuffer (OpenORB is not served): a byte range that
 * the CDR streams read from and that MarshalBuffer hands back; only what com.beldatra CDR calls.
 */
package org.openorb.io;

public class StorageBuffer {
	private final byte[] buf;
	private final int offset;
	private final int length;

	public StorageBuffer(byte[] buf, int offset, int length) {
		this.buf = buf;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * The bytes of the range as one new array.
	 */
	public byte[] linearize() {
		byte[] ret = new byte[length];
		System.arraycopy(buf, offset, ret, 0, length);
		return ret;
	}
}
