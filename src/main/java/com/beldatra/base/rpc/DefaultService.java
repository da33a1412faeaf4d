/*
 * Callback contract: one method that handles an RpcContext and may throw.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.RpcContext;

public interface DefaultService {
	public void defautHandler(RpcContext rpc) throws Exception;
}
