package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.RpcServer;

import javax.servlet.Filter;
import javax.servlet.Servlet;

/**
 * 用于发布一个RPC服务
 */
public class RpcServerExport {

	/**
	 * The private constructor keeps this the only instance returned by getInstance().
	 */
	private static final RpcServerExport DEFAULT_INSTANCE = new RpcServerExport();
	private static RpcServerExport instance = DEFAULT_INSTANCE;

	public static RpcServerExport getInstance() {
		return instance;
	}

	private RpcServerExport() {

	}

	/**
	 * 发布一个Web应用
	 * @param locationName RPC上下文, 用于URL标识, 如"basic"
	 * @param moduleName RPC模块路径, 可以是目录或者WAR包文件, 如"C:\class64_base\."或者"C:\class64_base\bass.war"
	 */

	public void addWebApp(String locationName, String moduleName) {
		// Delegates to the shared RpcServer.
		RpcServer.getInstance().addWebApp(locationName, moduleName);
	}
	
	/**
	 * 删除一个Web应用
	 * @param locationName RPC上下文, 用于URL标识
	 */
	public void removeContext(String locationName) {
		RpcServer.getInstance().removeContext(locationName);
	}

	/**
	 * 增加一个Servlet Filter实例
	 * @param location Servlet上下文路径, 如"studio"
	 * @param pathSpec 请求路径匹配Spec, 与Servlet规范的filter pathspec相同. 如"*.do"
	 * @param filter Filter实例
	 */
	public static void addFilter(String location, String pathSpec, Filter filter) {
		// Unlike the other methods this one is static, because it calls RpcServer's static
		// addFilter directly.
		RpcServer.addFilter(location, pathSpec, filter);
	}

	/**
	 * 增加一个Servlet实例
	 * @param location Servlet上下文路径, 如"studio"
	 * @param pathSpec 请求路径匹配Spec, 与Servlet规范的servlet pathspec相同. 如"*.do"
	 * @param servlet Servlet实例
	 */
	public void addServlet(String location, String pathSpec, Servlet servlet) {
		RpcServer.getInstance().addServlet(location, pathSpec, servlet);
	}
}
