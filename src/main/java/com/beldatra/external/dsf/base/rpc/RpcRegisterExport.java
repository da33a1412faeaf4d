/*
 * Static pass-throughs that add or remove RPC service classes in the shared RpcRegister. Any
 * exception from the register reaches the caller unchanged.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.RpcRegister;

/**
 * 通过这个类发布RPC服务类
 */
public class RpcRegisterExport {
	private static final RpcRegisterExport DEFAULT_INSTANCE = new RpcRegisterExport();
	private static RpcRegisterExport instance = DEFAULT_INSTANCE;

	/**
	 * Always returns the instance created when the class loads; nothing here reassigns it.
	 */
	public static RpcRegisterExport instance() {
		return instance;
	}

	private RpcRegisterExport() {

	}


	/**
	 * 注册一个新的RPC服务类
	 * @param clazz RPC服务类型
	 */
	public static void add(Class clazz) throws Exception {
		RpcRegister.instance().addRpc(clazz);
	}

	/**
	 * 删除一个已经注册的RPC服务类
	 * @param clazz RPC服务类型
	 */
	public static void remove(Class clazz) throws Exception {
		RpcRegister.instance().removeRpc(clazz);
	}
}
