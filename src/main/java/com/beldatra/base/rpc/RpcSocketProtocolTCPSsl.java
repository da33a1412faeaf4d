/*
 * Reuses the TCP RPC protocol unchanged except that getSchema reports tcps.
 */
package com.beldatra.base.rpc;

public class RpcSocketProtocolTCPSsl extends RpcSocketProtocolTCP {
    public static final String TCPS = "tcps";

    @Override
    public String getSchema() {
        return TCPS;
    }
}
