/*
 * Adapts an IMRBHandler to the IMDPHandle interface: each raw MDP request is wrapped in an
 * MRBContext and passed to the handler, and the context's output bytes become the reply.
 */
package com.beldatra.base.rpc.mrb;

import com.beldatra.base.rpc.mdp.IMDPHandle;
import com.beldatra.external.dsf.base.rpc.mrb.IMRBHandler;
import com.beldatra.external.dsf.base.rpc.mrb.MRBContext;

class MRBHandle implements IMDPHandle {
	
	private IMRBHandler handle;
	
	MRBHandle(IMRBHandler handle){
		this.handle = handle;
	}

	@Override
	public byte[] handleMDP(int cmdCode, byte[] data) throws Exception {
		MRBContext mrbctx = new MRBContext(data);
		handle.handleMRB(cmdCode, mrbctx);
		return mrbctx.getOutData();
	}

}
