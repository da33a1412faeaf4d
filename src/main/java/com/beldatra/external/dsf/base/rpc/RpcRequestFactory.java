package com.beldatra.external.dsf.base.rpc;

import javax.net.ssl.SSLContext;

/**
 * 这是一个用于创建RpcRequest对象的工厂
 */
public interface RpcRequestFactory {
	/**
	 * 创建一个RpcRequest对象
	 * @return RpcRequest对象
	 */
	public RpcRequest create(String url);

	/**
	 * 创建一个RpcRequest对象
	 * @param sslContext tcps协议下，作ssl上下文信息
	 * @return RpcRequest对象
	 */
	public RpcRequest create(String url, SSLContext sslContext);
}
