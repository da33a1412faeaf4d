/*
 * Value object passed between EMSocketClient and SocketProtocolEM: outgoing events and subscribe
 * requests, decoded incoming events, and locally built replies that either carry an error message
 * or, when empty, signal success to an EMPendingRequest.
 */
package com.beldatra.base.rpc.em;

import com.beldatra.base.rpc.nio.ISocketPDU;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;

public class EMSocketPDU implements ISocketPDU {
    /**
     * Type codes are distinct bits; writePDU sends EVENT as a plain event and REQUEST as a
     * subscribe or unsubscribe, and writes nothing for other types.
     */
    public static final byte REQUEST = 0x01;
    public static final byte RESPONSE = 0x02;
    public static final byte EVENT = 0x04;

    private CdrEvent event;
    private int mid;
    private byte type;
    private String path;
    private EMPendingRequest pending;
    private String errorMessage;

    EMSocketPDU(byte type, String path, CdrEvent event) {
        this.type = type;
        this.path = path;
        this.event = event;
    }

    /**
     * Leaves type 0 and all fields null; used for success replies, error replies and the restart
     * notice.
     */
    EMSocketPDU(){       
    }

    final void setMessageId(int mid) {
        this.mid = mid;
    }

    final int getMessageId() {
        return mid;
    }

    final byte getType() {
        return type;
    }

    final void setPath(String path) {
        this.path = path;
    }

    final String getPath() {
        return path;
    }

    public byte supportConcurrent() {
        return EVENT;
    }

    final void setEvent(CdrEvent event) {
        this.event = event;
    }

    final CdrEvent getEvent() {
        return event;
    }

    final static EMSocketPDU getErrorObj(String errorMessage) {
        EMSocketPDU pdu = new EMSocketPDU();
        pdu.errorMessage = errorMessage;
        return pdu;
    }

    final String getErrorMessage() {
        return errorMessage;
    }

    void addPendingRequest( EMPendingRequest pending) {
        this.pending = pending;
    }

    EMPendingRequest getPendingRequest() {
        return pending;
    }

    public int getId() {
        return -1;
    }
}
