package com.beldatra.external.dsf.base.rpc.mdp;

/**
 * Callback for asynchronous replies. Unlike handleResponse, handleError declares no checked
 * exception.
 */
public interface IAsyncHandler {
	/**
	 * 消息处理方法
	 * 
	 * @param msgHead
	 *            消息头
	 * @param msgBody
	 *            消息体
	 */
	void handleResponse(MessageHeader msgHead, byte[] msgBody) throws Exception;

	/**
	 * 错误处理
	 * 
	 * @param mdpError
	 *            错误
	 * @param errCode
	 *            错误码
	 * @param msgType
	 *            消息类型
	 */
	void handleError(MDPError mdpError, int errCode, char msgType);
}
