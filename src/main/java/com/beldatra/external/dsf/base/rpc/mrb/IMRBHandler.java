/*
 * Callback that serves an incoming call for mid through its MRBContext.
 */
package com.beldatra.external.dsf.base.rpc.mrb;

public interface IMRBHandler {
	public void handleMRB(int mid, MRBContext context) throws Exception;
}
