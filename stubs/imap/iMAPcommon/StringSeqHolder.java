/*
 * Stand-in for the IDL-generated holder of imap::iMAPcommon::StringSeq = sequence<string> (outside
 * code that can't be had here).
 */
package imap.iMAPcommon;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Unlike the IDL-generated holder, this stub has no constructor taking an initial value.
 */
public final class StringSeqHolder implements Streamable {
	public String[] value;

	public StringSeqHolder() {
	}

	public void _read(InputStream in) {
		value = new String[in.read_ulong()];
		for (int i = 0; i < value.length; i++) {
			value[i] = in.read_string();
		}
	}

	public void _write(OutputStream out) {
		out.write_ulong(value.length);
		for (int i = 0; i < value.length; i++) {
			out.write_string(value[i]);
		}
	}

	public TypeCode _type() {
		ORB orb = ORB.init();
		return orb.create_alias_tc("IDL:imap/iMAPcommon/StringSeq:1.0", "StringSeq",
				orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_string)));
	}
}
