/*
 * Carries one incoming call on the serving side. The request bytes are decoded into a sequence of
 * CDR-encoded input arguments that a handler reads with get. The handler's result and output
 * holders are collected, and getOutData encodes them into the reply. Outputs are stored by index
 * in a concurrent map, and only indexes below the length set through setOutParameterLength reach
 * the reply, so that length must be set before getOutData.
 */
package com.beldatra.external.dsf.base.rpc.mrb;

import com.beldatra.base.rpc.cdr.CDR;

import imap.iMAPcommon.InParamSeqHolder;
import imap.iMAPcommon.OutParamSeq;
import imap.iMAPcommon.OutParamSeqHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.portable.Streamable;

public class MRBContext {
    private InParamSeqHolder inArguments  = new InParamSeqHolder();
    private OutParamSeqHolder outArguments = new OutParamSeqHolder(new OutParamSeq());
    private Map<Integer, byte[]> outParaMap = new ConcurrentHashMap<Integer, byte[]>();
    private int outLength = 0;
    private boolean bigEndian;

    public MRBContext(byte[] data) {
        if (data != null && data.length != 0) {
            inArguments = new InParamSeqHolder();
            // The byte order found in the request is kept so that get decodes every argument the
            // same way.
            bigEndian = CDR.decode(data, inArguments);
        }
    }
    
    public void returnOutParameter(int index, Streamable holder){
        if(holder == null)
            return;
        outParaMap.put(Integer.valueOf(index), CDR.encodeWithoutByteOrder(holder));
    }
    public void returnResultParameter(Streamable resultHolder){
        outArguments.value.result = CDR.encodeWithoutByteOrder(resultHolder);
    }
    public void setOutParameterLength(int length){
        this.outLength = length;
    }
    /**
     * Example: with a length of 3 and outputs returned at 0 and 2, the reply holds [out0, empty,
     * out2]. Any index of 3 or more is dropped, and an unset result becomes an empty array so the
     * reply still encodes.
     */
    public byte[] getOutData(){
        byte[][] paras = new byte[outLength][];
        byte[] outPara = null;
        for(int j = 0; j < this.outLength; j++){
            outPara = outParaMap.get(Integer.valueOf(j));
            if(outPara != null)
                paras[j] = outPara;
            else
                paras[j] = new byte[0];
        }

        outArguments.value.paramSeq = paras;
        if (outArguments.value.paramSeq != null) {
            if (outArguments.value.result == null) {
                outArguments.value.result = new byte[0];
            }
            return CDR.encode(outArguments);
        }
        return null;
    }
    public int getInCount() {
        if (inArguments.value != null) {
            return inArguments.value.length;
        }
        return 0;
    }

    public int getOutCount() {
        if (outArguments.value.paramSeq != null) {
            return outArguments.value.paramSeq.length;
        }
        return 0;
    }

    public void get(int index, Streamable holder) {
        if (inArguments != null) {
            CDR.decode(inArguments.value[index], holder, bigEndian);
        }
    }
}
