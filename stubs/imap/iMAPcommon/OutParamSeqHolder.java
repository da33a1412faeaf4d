/*
 * Stand-in for the IDL-generated holder of imap::iMAPcommon::OutParamSeq (outside code that can't
 * be had here).
 */
package imap.iMAPcommon;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class OutParamSeqHolder implements Streamable {
	public OutParamSeq value;

	public OutParamSeqHolder() {
	}

	public OutParamSeqHolder(OutParamSeq value) {
		this.value = value;
	}

	public void _read(InputStream in) {
		value = OutParamSeqHelper.read(in);
	}

	public void _write(OutputStream out) {
		OutParamSeqHelper.write(out, value);
	}

	public TypeCode _type() {
		return OutParamSeqHelper.type();
	}
}
