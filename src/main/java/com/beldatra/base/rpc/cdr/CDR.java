/*
 * Turns CORBA Streamable values into CDR byte arrays and back, and renders Any values as readable
 * text. A static block sets up one OpenORB ORB and a DynAny factory when the class loads. Every
 * stream, Any and DynAny in this class goes through that shared state. encode writes a leading
 * byte-order octet that the two-argument decode reads back, while encodeWithoutByteOrder pairs
 * with the three-argument decode, where the caller supplies the order. anyToString hands off to
 * printAny, which dispatches on the TypeCode kind to one printer per kind and recurses into nested
 * values.
 */
package com.beldatra.base.rpc.cdr;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynArray;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.NameValuePair;
import org.omg.GIOP.Version;
import org.openorb.CORBA.dynany.DynAnyFactoryImpl;
import org.openorb.iiop.CDRInputStream;
import org.openorb.iiop.CDROutputStream;
import org.openorb.io.MarshalBuffer;
import org.openorb.io.StorageBuffer;

/**
 * CDR的编码和解码方法
 * 
 */
public class CDR {
	private static Log log = LogFactory.getLog(CDR.class);
	/**
	 * GIOP 1.2 is passed to every input and output stream built here, so bytes are written and
	 * read under the same version rules.
	 */
	private static Version version = new Version((byte) 1, (byte) 2);
	private static ORB orb;
	/**
	 * Only the printers for structs, unions, enums, sequences, arrays and exceptions use this
	 * factory, because they need DynAny views to reach member values.
	 */
	private static DynAnyFactory factory;

	static {

		// The system properties are set before ORB.init() so that init picks the OpenORB classes.
		// If setup throws, the error is logged and the JVM exits with -1, so the class is never
		// used with a null orb or factory.
		try {
			/* initialize orb */
			System.setProperty("org.omg.CORBA.ORBClass",
					"org.openorb.CORBA.ORB");
			System.setProperty("org.omg.CORBA.ORBSingletonClass",
					"org.openorb.CORBA.ORBSingleton");
			CDR.orb = org.omg.CORBA.ORB.init();
			CDR.factory = new DynAnyFactoryImpl(CDR.orb);
		} catch (final Exception e) {
			CDR.log.error("", e);
			System.exit(-1);
		}
	}

	/**
	 * A null argument is ignored, so the factory created at class load stays in place.
	 */
	static void setDynAnyFactory(final DynAnyFactory mock) {
		if (mock != null) {
			CDR.factory = mock;
		}
	}

	public static ORB orb() {
		return CDR.orb;
	}

	/**
	 * 创建一个Any实例
	 * 
	 * @return
	 */
	public static Any createAny() {
		return CDR.orb.create_any();
	}

	/**
	 * 编码Streamable，转成字节数组(通用方法)
	 * 
	 * @param anyHolder
	 * @return
	 */
	public static byte[] encode(final Streamable anyHolder) {
		final MarshalBuffer mb = new MarshalBuffer(null, null);
		final CDROutputStream cdros = new CDROutputStream(CDR.orb,
				CDR.version, mb);
		// The first octet is the CDR byte-order flag. Writing 0 marks the data as big-endian, and
		// the two-argument decode reads this flag back first.
		cdros.write_octet((byte) 0);
		anyHolder._write(cdros);
		return mb.lastFragment().linearize();
	}

	/**
	 * 不带字节序编码Streamable
	 * 
	 * @param anyHolder
	 * @return
	 */
	public static byte[] encodeWithoutByteOrder(final Streamable anyHolder) {
		final MarshalBuffer mb = new MarshalBuffer(null, null);
		final CDROutputStream cdros = new CDROutputStream(CDR.orb,
				CDR.version, mb);
		// No flag octet is written here. The bytes must therefore be read with the three-argument
		// decode, using a byte order that both sides know in advance.
		anyHolder._write(cdros);
		return mb.lastFragment().linearize();
	}

	/**
	 * 解码
	 * 
	 * @param bytes
	 * @param anyHolder
	 * @return 字节序
	 */
	public static boolean decode(final byte[] bytes, final Streamable anyHolder) {
		final StorageBuffer sb = new StorageBuffer(bytes, 0, bytes.length);
		final CDRInputStream cdris = new CDRInputStream(CDR.orb, true,
				CDR.version, sb);
		// Example: bytes that start with 0 give endian 0, so ret is true and the rest is read
		// big-endian. A first byte of 1, or any other nonzero value, gives false and a
		// little-endian read. The order must be set before _read so the holder's fields are read
		// correctly, and the result tells the caller which order was used.
		final byte endian = cdris.read_octet();
		final boolean ret = endian == 0;
		cdris.bigEndian(ret);
		anyHolder._read(cdris);
		return ret;
	}

	/**
	 * 根据字节序解码
	 * 
	 * @param bytes
	 * @param anyHolder
	 * @param isBigEndian
	 */
	public static void decode(final byte[] bytes, final Streamable anyHolder,
			final boolean isBigEndian) {
		final StorageBuffer sb = new StorageBuffer(bytes, 0, bytes.length);
		final CDRInputStream cdris = new CDRInputStream(CDR.orb, true,
				CDR.version, sb);
		// Reading starts at the first byte, so the input must not begin with a flag octet, as is
		// the case for output from encodeWithoutByteOrder.
		cdris.bigEndian(isBigEndian);
		anyHolder._read(cdris);
	}

	/**
	 * 将Any类型数据转成字符串
	 * 
	 * @param any
	 * @param includeMisc
	 * @return
	 */
	public static String anyToString(final Any any, final boolean includeMisc) {
		// When includeMisc is true, the text also carries type ids and member names; when it is
		// false, mostly bare values are printed.
		return printAny(any, includeMisc);
	}

	/**
	 * The scalar printers share this pattern. With includeMisc, the repository id of the Any's
	 * type plus ": " is put first, falling back to a fixed label such as "Short: " if id() throws.
	 * The value is then read from a fresh input stream over the Any. For example, a short 7
	 * printed with includeMisc false yields "7".
	 */
	private static String printShort(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Throwable e) {
				myid = "Short: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_short();
	}

	private static String printAny(final Any a, final boolean includeMisc) {
		// If any step throws, ret stays "": it is assigned only after a printer returns, so a
		// value that fails prints as empty text after the error is logged.
		String ret = "";
		try {
			TypeCode tc = a.type();
			// Aliases are followed down to the underlying type, so a typedef of long is printed as
			// a long. The printers still take their id from a.type(), which is the alias itself.
			while (tc.kind() == TCKind.tk_alias) {
				tc = tc.content_type();
			}

			switch (tc.kind().value()) {
			case TCKind._tk_null:
				ret = "null";
				break;
			case TCKind._tk_void:
				ret = "void";
				break;
			case TCKind._tk_short:
				// Each printer receives ret, which is still "" at this point, and puts it in front
				// of its own text.
				ret = printShort(a, ret, includeMisc);
				break;
			case TCKind._tk_long:
				ret = printLong(a, ret, includeMisc);
				break;
			case TCKind._tk_ushort:
				ret = printUShort(a, ret, includeMisc);
				break;
			case TCKind._tk_ulong:
				ret = printULong(a, ret, includeMisc);
				break;
			case TCKind._tk_float:
				ret = printFloat(a, ret, includeMisc);
				break;
			case TCKind._tk_double:
				ret = printDouble(a, ret, includeMisc);
				break;
			case TCKind._tk_boolean:
				ret = printBoolean(a, ret, includeMisc);
				break;
			case TCKind._tk_char:
				ret = printChar(a, ret, includeMisc);
				break;
			case TCKind._tk_octet:
				ret = printOctet(a, ret, includeMisc);
				break;
			case TCKind._tk_any:
				// A nested Any is unpacked and printed by recursion with the same includeMisc
				// setting.
				ret = printAny(a.extract_any(), includeMisc);
				break;
			case TCKind._tk_TypeCode:
				ret = printTypeCode(a, ret, includeMisc);
				break;
			case TCKind._tk_Principal:
				ret = printPrincipal(a, ret, includeMisc);
				break;
			case TCKind._tk_objref:
				ret = printObjref(a, ret, includeMisc);
				break;
			case TCKind._tk_struct:
				ret = printStruct(a, ret, includeMisc);
				break;
			case TCKind._tk_union:
				ret = printUnion(a, ret, includeMisc);
				break;
			case TCKind._tk_enum:
				ret = printEnum(a, ret, includeMisc);
				break;
			case TCKind._tk_string:
				ret = printString(a, ret, includeMisc);
				break;
			case TCKind._tk_sequence:
				ret = printSequence(a, ret, includeMisc);
				break;
			case TCKind._tk_array:
				ret = printArray(a, ret, includeMisc);
				break;
			case TCKind._tk_alias:
				ret = "alias";
				break;
			case TCKind._tk_except:
				ret = printException(a, ret, includeMisc);
				break;
			case TCKind._tk_longlong:
				ret = printLonglong(a, ret, includeMisc);
				break;
			case TCKind._tk_ulonglong:
				ret = printUlonglong(a, ret, includeMisc);
				break;
			case TCKind._tk_longdouble:
				ret = printLongdouble(a, ret, includeMisc);
				break;
			case TCKind._tk_wchar:
				ret = printWchar(a, ret, includeMisc);
				break;
			case TCKind._tk_wstring:
				ret = printWstring(a, ret, includeMisc);
				break;
			case TCKind._tk_fixed:
				ret = printFixed(a, ret, includeMisc);
				break;
			case TCKind._tk_value:
				ret = printValue(a, ret, includeMisc);
				break;
			case TCKind._tk_value_box:
				ret = "value_box";
				break;
			case TCKind._tk_native:
				ret = "native";
				break;
			case TCKind._tk_abstract_interface:
				ret = "abstract_interface";
				break;
			default:
				// The default branch reports the numeric kind of a.type() as it was before alias
				// unwrapping.
				ret = "<null,kind=" + a.type().kind().value() + '>';
			}

		} catch (final Exception ex) {
			CDR.log.error("Exception ", ex);
		}
		return ret;
	}

	private static String printUShort(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "UShort: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_ushort();
	}

	private static String printLong(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Throwable e) {
				myid = "Long: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_long();
	}

	private static String printULong(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "ULong: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_ulong();
	}

	private static String printDouble(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Double: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_double();
	}

	private static String printFloat(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Float: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_float();
	}

	private static String printBoolean(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Boolean: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_boolean();
	}

	private static String printChar(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Char: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_char();
	}

	private static String printOctet(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Octet: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_octet();
	}

	private static String printTypeCode(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "TypeCode: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_TypeCode();
	}

	private static String printUnion(final Any a, final String ret,
			final boolean includeMisc) throws Exception {
		// For a union, the type id is written whether or not includeMisc is set; only the active
		// member's name depends on the flag. Output has the form "<id> ( <name> : <value> ) ",
		// where the value is printed recursively.
		final StringBuffer strBuffer = new StringBuffer();
		String myid;
		try {
			myid = a.type().id();
		} catch (final Exception e) {
			myid = "Union";
		}
		strBuffer.append(ret + myid + " ( ");
		// The cast relies on the factory returning a DynUnion for a union Any; its member() is the
		// branch chosen by the current discriminator.
		final DynUnion dynunion = (DynUnion) CDR.factory.create_dyn_any(a);
		if (includeMisc) {
			strBuffer.append(dynunion.member_name() + " : ");
		}
		strBuffer.append(printAny(dynunion.member().to_any(), includeMisc));
		strBuffer.append(" ) ");
		return strBuffer.toString();
	}

	private static String printObjref(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Objref: ";
			}
		} else {
			myid = "";
		}

		// A nil reference reads as null and prints "null". Any other reference is printed in the
		// ORB's stringified form.
		final org.omg.CORBA.Object o = a.create_input_stream().read_Object();
		if (o != null) {
			return ret + myid + CDR.orb.object_to_string(o);
		}
		return ret + myid + "null";
	}

	private static String printPrincipal(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Principal: ";
			}
		} else {
			myid = "";
		}
		// The Principal's contents are never read; only a fixed note follows the label.
		return ret + myid + "Deprecated by CORBA 2.2.";
	}

	private static String printString(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "String: ";
			}
		} else {
			myid = "";
		}
		// The string value is wrapped in double quotes, which the wide-string printer does not
		// add.
		return ret + myid + "\"" + a.create_input_stream().read_string() + "\"";
	}

	private static String printStruct(final Any a, final String ret,
			final boolean includeMisc) throws Exception {
		final StringBuffer strBuffer = new StringBuffer();
		// The DynStruct yields the members as name/value pairs in declaration order. Each value is
		// printed by recursion, and nested text is not indented further.
		final DynStruct dynstruct = (DynStruct) CDR.factory.create_dyn_any(a);
		final NameValuePair nvp[] = dynstruct.get_members();
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id();
			} catch (final Exception e) {
				myid = "Struct";
			}
		} else {
			myid = "";
		}
		// Example: a struct with members a=1 and b=2, printed with includeMisc false, gives
		// "{\n\t1 , \n\t2\n}". With includeMisc true, the id comes before the brace and each line
		// also starts with "a : " or "b : ".
		strBuffer.append(ret + myid + "{\n");
		for (int i = 0; i < nvp.length; i++) {
			strBuffer.append("\t");
			if (includeMisc) {
				strBuffer.append(nvp[i].id + " : ");
			}
			strBuffer.append(printAny(nvp[i].value, includeMisc));
			if (i < nvp.length - 1) {
				strBuffer.append(" , \n");
			}
		}
		strBuffer.append("\n}");
		return strBuffer.toString();
	}

	private static String printEnum(final Any a, final String ret,
			final boolean includeMisc) throws Exception {
		final DynEnum dynEnum = (DynEnum) CDR.factory.create_dyn_any(a);
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Enum: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + dynEnum.get_as_string();
	}

	private static String printException(final Any a, final String ret,
			final boolean includeMisc) throws Exception {
		final StringBuffer strBuffer = new StringBuffer();
		// Exceptions are read through the same DynStruct view as structs and printed in the same
		// layout, with "IdlExcept" as the fallback label.
		final DynStruct dynstruct = (DynStruct) CDR.factory.create_dyn_any(a);
		final NameValuePair nvp[] = dynstruct.get_members();
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id();
			} catch (final Exception e) {
				myid = "IdlExcept";
			}
		} else {
			myid = "";
		}
		strBuffer.append(ret + myid + "{\n");
		for (int i = 0; i < nvp.length; i++) {
			strBuffer.append("\t");
			if (includeMisc) {
				strBuffer.append(nvp[i].id + " : ");
			}
			strBuffer.append(printAny(nvp[i].value, includeMisc));
			if (i < nvp.length - 1) {
				strBuffer.append(" , \n");
			}
		}
		strBuffer.append("\n}");
		return strBuffer.toString();
	}

	private static String printSequence(final Any a, final String ret,
			final boolean includeMisc) throws Exception {
		final StringBuffer str = new StringBuffer();
		final DynSequence dynseq = (DynSequence) CDR.factory.create_dyn_any(a);
		final Any[] contents = dynseq.get_elements();
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Sequence: ";
			}
		} else {
			myid = "";
		}
		// The header reports the element count. An empty sequence prints "Sequence of length: 0 (
		// \n \n) ", and elements are separated by " ; \n".
		str.append(ret + myid + "Sequence of length: " + contents.length
				+ " ( \n");
		for (int i = 0; i < contents.length; i++) {
			str.append("\t");
			str.append(printAny(contents[i], includeMisc));
			if (i < contents.length - 1) {
				str.append(" ; \n");
			}
		}
		str.append(" \n) ");
		return str.toString();
	}

	private static String printArray(final Any a, final String ret,
			final boolean includeMisc) throws Exception {
		final StringBuffer str = new StringBuffer();
		final DynArray dynarray = (DynArray) CDR.factory.create_dyn_any(a);
		final Any arrayContents[] = dynarray.get_elements();
		String myid;
		// As with unions, the array's type id is written whatever includeMisc is. The elements
		// come from the DynArray in index order and use the same separators as a sequence.
		try {
			myid = a.type().id();
		} catch (final Exception e) {
			myid = "Array";
		}
		str.append(ret + myid + " ( \n");
		for (int i = 0; i < arrayContents.length; i++) {
			str.append("\t");
			str.append(printAny(arrayContents[i], includeMisc));
			if (i < arrayContents.length - 1) {
				str.append(" ; \n");
			}
		}
		str.append(" \n) ");
		return str.toString();
	}

	private static String printLonglong(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "LongLong: ";
			}
		} else {
			myid = "";
		}
		// long long values are read as a Java long, so the full 64-bit signed range prints without
		// loss.
		return ret + myid + a.create_input_stream().read_longlong();
	}

	private static String printUlonglong(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "ULongLong: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_ulonglong();
	}

	private static String printLongdouble(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "LongDouble: ";
			}
		} else {
			myid = "";
		}
		return ret + myid + a.create_input_stream().read_double();
	}

	private static String printWchar(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "WChar: ";
			}
		} else {
			myid = "";
		}
		// A wide char is read as one Java char and added to the text with no quotes.
		return ret + myid + a.create_input_stream().read_wchar();
	}

	private static String printWstring(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "WString: ";
			}
		} else {
			myid = "";
		}
		// The wide string is added to the text as read, without the quotes that printString adds.
		return ret + myid + a.create_input_stream().read_wstring();
	}

	private static String printFixed(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Fixed: ";
			}
		} else {
			myid = "";
		}
		// read_fixed returns the fixed-point value, which string concatenation renders through its
		// toString.
		return ret + myid + a.create_input_stream().read_fixed();
	}

	private static String printValue(final Any a, final String ret,
			final boolean includeMisc) {
		String myid;
		if (includeMisc) {
			try {
				myid = a.type().id() + ": ";
			} catch (final Exception e) {
				myid = "Value: ";
			}
		} else {
			myid = "";
		}
		// The value is not read from a stream here. It is extracted as an object and rendered
		// through string concatenation, that is, through its toString.
		return ret + myid + a.extract_Value();
	}

}
