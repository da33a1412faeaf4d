/*
 * Callback that MSG.registerMSGListener attaches to a command code; it receives the whole
 * MDPSocketPDU.
 */
package com.beldatra.base.rpc.msg;

import com.beldatra.base.rpc.mdp.MDPSocketPDU;

public interface IMSGListener {

	public void handleMSG(MDPSocketPDU message) throws Exception;
}
