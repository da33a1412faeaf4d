/*
 * Stand-in for the IDL-generated holder of imap::iMAPcommon::InParamSeq (outside code that can't be
 * had here).
 */
package imap.iMAPcommon;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class InParamSeqHolder implements Streamable {
	public byte[][] value;

	public InParamSeqHolder() {
	}

	public InParamSeqHolder(byte[][] value) {
		this.value = value;
	}

	public void _read(InputStream in) {
		value = InParamSeqHelper.read(in);
	}

	public void _write(OutputStream out) {
		InParamSeqHelper.write(out, value);
	}

	public TypeCode _type() {
		return InParamSeqHelper.type();
	}
}
