/*
 * Holds CDR-encoded arguments, decoded from received bytes or encoded from Streamable values, and
 * decodes single entries into holders on demand.
 */
package com.beldatra.external.dsf.base.rpc.cdr;

import com.beldatra.base.rpc.cdr.CDR;

import imap.iMAPcommon.InParamSeqHolder;

import java.util.Arrays;

import org.omg.CORBA.portable.Streamable;

public class CdrArguments {

	private boolean bigEndian;

	private InParamSeqHolder arguments;

	/**
	 * Null data leaves arguments unset: the count is 0, encode returns null and get does nothing.
	 */
	public CdrArguments(byte[] data) {
		if (data != null) {
			this.arguments = new InParamSeqHolder();
			this.bigEndian = CDR.decode(data, arguments);
		}
	}

	/**
	 * Null arguments are skipped and the array trimmed, so (a, null, b) gives a count of 2 with b
	 * at index 1.
	 */
	public CdrArguments(Streamable... args) {
		byte[][] buf = new byte[args.length][];
		int i = 0;
		for (Streamable arg : args) {
			if (arg != null) {
				buf[i++] = CDR.encodeWithoutByteOrder(arg);
			}
		}
		this.arguments = new InParamSeqHolder(Arrays.copyOf(buf, i));
		this.bigEndian = true;
	}

	public byte[] encode() {
		if (arguments != null) {
			return CDR.encode(arguments);
		}
		return null;
	}

	public int getCount() {
		if (arguments != null) {
			return arguments.value.length;
		}
		return 0;
	}

	public void get(int index, Streamable holder) {
		if (arguments != null) {
			CDR.decode(arguments.value[index], holder, this.bigEndian);
		}
	}

}
