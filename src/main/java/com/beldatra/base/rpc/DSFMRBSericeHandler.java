/*
 * Answers MRB commands by code. Code 9 returns a zero result and starts a StopDsThread. Code 21
 * returns a zero result plus one empty string out parameter. Any other code is only logged.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.StopDsThread;
import com.beldatra.external.dsf.base.rpc.mrb.IMRBHandler;
import com.beldatra.external.dsf.base.rpc.mrb.MRBContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class DSFMRBSericeHandler implements IMRBHandler {
	

	private static Log log = LogFactory.getLog(DSFMRBSericeHandler.class);
	
	@Override
	public void handleMRB(int cmdCode, MRBContext mrbctx) throws Exception {
		log.warn("handleMRB cmdCode: " + cmdCode);
		
		switch(cmdCode) {
			case 9:
				stopService(mrbctx);
				break;				
			case 21:
				queryServiceStatus(mrbctx);
				break;
			default:
				break;
		}
	}
	
	private void queryServiceStatus(MRBContext mrbctx) {
		IntHolder resultHolder = new IntHolder(0);
		mrbctx.returnResultParameter(resultHolder);
		StringHolder parameterHolder = new StringHolder("");
		// The out parameter count is set to 1 before slot 0 is filled.
		mrbctx.setOutParameterLength(1);
		mrbctx.returnOutParameter(0, parameterHolder);
	}
	
	private void stopService(MRBContext mrbctx) {
		IntHolder resultHolder = new IntHolder(0);
		mrbctx.returnResultParameter(resultHolder);
		
		
		// The zero result is returned above before the thread is started, so the reply is already
		// set when the StopDsThread begins.
		StopDsThread stopds = new StopDsThread("Stop_DS_by_sysd");
		stopds.start();

	}

}
