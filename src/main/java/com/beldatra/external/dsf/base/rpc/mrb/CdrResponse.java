/*
 * Holds the reply of a remote call as a CDR result plus a sequence of output parameter arrays,
 * either decoded from received bytes or built from holders for sending. The getters decode each
 * stored array into a caller's holder using the byte order kept at construction. With null input
 * bytes the holder stays null, so reads do nothing, counts are zero and encode returns null.
 */
package com.beldatra.external.dsf.base.rpc.mrb;

import com.beldatra.base.rpc.cdr.CDR;

import imap.iMAPcommon.OutParamSeq;
import imap.iMAPcommon.OutParamSeqHolder;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.portable.Streamable;

public class CdrResponse {
	private OutParamSeqHolder dataHolder;
	private boolean bigEndian;

	public CdrResponse(byte[] data) {
		if (data != null) {
			dataHolder = new OutParamSeqHolder();
			// The byte order reported by decode is kept so that later decodes of the inner arrays
			// read them the same way.
			bigEndian = CDR.decode(data, dataHolder);
		}
	}
	public CdrResponse(Streamable result, Streamable... outArgs) {
		dataHolder = new OutParamSeqHolder(new OutParamSeq());
		dataHolder.value.result = CDR.encodeWithoutByteOrder(result);
		byte[][] paras = new byte[outArgs.length][];
		int i = 0;
		for (Streamable arg : outArgs) {
			paras[i++] = CDR.encodeWithoutByteOrder(arg);
		}
		dataHolder.value.paramSeq = paras;
		bigEndian = true;
	}
	
	public void   getResult(Streamable holder) throws Exception {
		if (dataHolder != null) {
			CDR.decode(dataHolder.value.result, holder, bigEndian);
		}
	}

	public void   getOutput(int index, Streamable holder) throws Exception {
		if (dataHolder != null) {
			CDR.decode(dataHolder.value.paramSeq[index], holder, bigEndian);
		}
	}

	public int getOutputCount() {
		if (dataHolder != null) {
			return dataHolder.value.paramSeq.length;
		}
		return 0;
	}

	public byte[] encode() {
		if (dataHolder != null) {
			return CDR.encode(dataHolder);
		}
		return null;
	}
	
	/**
	 * Reads the result array as an int; with no data the untouched IntHolder gives 0.
	 */
	public int getErrorCode() {
	    IntHolder errorCode = new IntHolder();
	    if (dataHolder != null) {
	    	CDR.decode(dataHolder.value.result, errorCode, bigEndian);
	    }
	    return errorCode.value;
	}
	
	public OutParamSeqHolder getData() {
		return dataHolder;
	}
}
