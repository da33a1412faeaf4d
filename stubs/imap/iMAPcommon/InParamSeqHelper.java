/*
 * Stand-in for the IDL-generated types of the outside imap::iMAPcommon module, which can't be had
 * here. InParamSeq = sequence<sequence<octet>>; read, write and type as the IDL mapping makes them.
 */
package imap.iMAPcommon;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class InParamSeqHelper {
	private static TypeCode typeCode;

	public static synchronized TypeCode type() {
		if (typeCode == null) {
			ORB orb = ORB.init();
			TypeCode octetSeq = orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_octet));
			typeCode = orb.create_alias_tc("IDL:imap/iMAPcommon/InParamSeq:1.0", "InParamSeq",
					orb.create_sequence_tc(0, octetSeq));
		}
		return typeCode;
	}

	public static byte[][] read(InputStream in) {
		byte[][] value = new byte[in.read_ulong()][];
		for (int i = 0; i < value.length; i++) {
			value[i] = new byte[in.read_ulong()];
			in.read_octet_array(value[i], 0, value[i].length);
		}
		return value;
	}

	public static void write(OutputStream out, byte[][] value) {
		out.write_ulong(value.length);
		for (int i = 0; i < value.length; i++) {
			out.write_ulong(value[i].length);
			out.write_octet_array(value[i], 0, value[i].length);
		}
	}
}
