/*
 * Adapts an RpcMessage into a Commons HttpClient request body, serialised by BinHelper under the
 * application/imaprpc content type.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcMessage;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcMessageRequestEntity implements RequestEntity {
    private static Log log = LogFactory.getLog(RpcMessageRequestEntity.class);

    private RpcMessage message;

    public RpcMessageRequestEntity(RpcMessage message) {
        this.message = message;
    }

    public long getContentLength() {
        // A negative length tells HttpClient that the size is unknown in advance, so no fixed
        // Content-Length is sent.
        return -1;
    }

    public String getContentType() {
        return "application/imaprpc";
    }

    public boolean isRepeatable() {
        // The body is written again from the same message object each time, so HttpClient may
        // resend it on a retry.
        return true;
    }

    public void writeRequest(OutputStream out) throws IOException {
        try {
            BinHelper.writeMessage(out, message);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            log.error("Exception ", e);
        }
    }
}
