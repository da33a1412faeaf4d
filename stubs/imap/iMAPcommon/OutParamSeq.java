/*
 * Stand-in for the IDL-generated struct imap::iMAPcommon::OutParamSeq (outside code that can't be
 * had here): struct OutParamSeq { sequence<octet> result; InParamSeq paramSeq; }.
 */
package imap.iMAPcommon;

public final class OutParamSeq implements org.omg.CORBA.portable.IDLEntity {
	private static final long serialVersionUID = 1L;

	public byte[] result;
	public byte[][] paramSeq;

	public OutParamSeq() {
	}
}
