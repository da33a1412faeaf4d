/*
 * Stand-in for the IDL-generated helper of imap::iMAPcommon::OutParamSeq (outside code that can't
 * be had here): read, write and type as the IDL mapping makes them.
 */
package imap.iMAPcommon;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Unlike an IDL-generated helper, this stub has only type, read and write, with no insert, extract
 * or id methods.
 */
public abstract class OutParamSeqHelper {
	private static TypeCode typeCode;

	public static synchronized TypeCode type() {
		if (typeCode == null) {
			ORB orb = ORB.init();
			StructMember[] members = new StructMember[] {
					new StructMember("result", orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_octet)), null),
					new StructMember("paramSeq", InParamSeqHelper.type(), null) };
			typeCode = orb.create_struct_tc("IDL:imap/iMAPcommon/OutParamSeq:1.0", "OutParamSeq", members);
		}
		return typeCode;
	}

	public static OutParamSeq read(InputStream in) {
		OutParamSeq value = new OutParamSeq();
		value.result = new byte[in.read_ulong()];
		in.read_octet_array(value.result, 0, value.result.length);
		value.paramSeq = InParamSeqHelper.read(in);
		return value;
	}

	public static void write(OutputStream out, OutParamSeq value) {
		out.write_ulong(value.result.length);
		out.write_octet_array(value.result, 0, value.result.length);
		InParamSeqHelper.write(out, value.paramSeq);
	}
}
