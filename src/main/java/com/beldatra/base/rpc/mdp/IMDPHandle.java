/*
 * Callback contract mapping a command code and request bytes to reply bytes.
 */
package com.beldatra.base.rpc.mdp;

/*
 * MDP相关接口
 */
public interface IMDPHandle {
	public byte[] handleMDP(int cmdCode, byte[] message) throws Exception;
}
