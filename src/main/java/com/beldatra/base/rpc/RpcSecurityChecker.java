/*
 * Declares one hook that inspects an RPC call context and rejects the call by throwing
 * RpcErrorSecurity.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcErrorSecurity;

public interface RpcSecurityChecker {
	
	public void checkSecurity(RpcContext context) throws RpcErrorSecurity;

}
