/*
 * Read-only view of a named parameter and its string value.
 */
package com.beldatra.external.dsf.base.rpc;

public interface RpcParameter {
	String getName();
	
	String getValue();
}
