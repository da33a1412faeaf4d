package com.beldatra.base.rpc.mdp;

import com.beldatra.external.dsf.base.rpc.mdp.IAsyncHandler;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

/**
 * MDP协议调用
 */
public class MDP {
	/**
	 * Static, so every MDP instance shares one client; url is what tells their connections apart.
	 */
	private static MDPSocketClient socketClient = null;
	private static MDP instance;
	private int timeout;
	/**
	 * 180000 matches the documented 180 seconds, so timeouts here are in milliseconds.
	 */
	private static int DEFAULT_TIMEOUT = 180000;
	private String url;
	private SSLContext sslContext;

	MDP(String url) {
		this.url = url;
		timeout = DEFAULT_TIMEOUT;
	}

	MDP(String url, SSLContext sslContext) {
		this.url = url;
		timeout = DEFAULT_TIMEOUT;
		this.sslContext = sslContext;
	}

	/**
	 * 创建基于非加密通道的MDP调用
	 * 
	 * @param url
	 *            MDP服务的路径（机器名/IP地址、端口、路径）
	 *            <ul>
	 *            <li>格式：mdp://<服务器IP或名字>[:<端口号>]</li>
	 *            </ul>
	 * @return 创建的MDP实例对象
	 */
	public static MDP createInstance(String url) throws Exception {
		// Parsed only so a malformed url fails now with URISyntaxException. The scheme is not
		// checked here; invoke rejects urls that do not start with "mdp".
		new URI(url);
		return new MDP(url);
	}

	/**
	 * 创建基于加密通道的MDP调用
	 * 
	 * @param url
	 *            MDP服务的路径（机器名/IP地址、端口、路径）
	 *            <ul>
	 *            <li>格式：mdps://<服务器IP或名字>[:<端口号>]</li>
	 *            </ul>
	 * @param sslContext
	 *            javax.net.ssl.SSLContext
	 * @return 创建的MDP实例对象
	 */
	public static MDP createInstance(String url, SSLContext sslContext)
			throws Exception {
		URI uri = new URI(url);
		// The scheme is checked before the context, so a wrong scheme is reported even when
		// sslContext is also null.
		if (!"mdps".equals(uri.getScheme())) {
			throw new URISyntaxException(uri.toString(),
					"url for SSL must be 'mdps'.");
		}
		if (sslContext == null) {
			throw new NullPointerException("SSLContext null");
		}

		return new MDP(url, sslContext);
	}

	/**
	 * 设置MDP实例的默认连接信息.
	 * 
	 * @param mdp
	 *            MDP对象实例.
	 */
	public static void setDefault(MDP mdp) {
		instance = mdp;
	}

	/**
	 * 获取当前MDP默认实例.
	 * 
	 * @return MDP当前的实例对象.
	 */
	public static MDP getDefault() {
		return instance;
	}

	/**
	 * 尝试连接服务.
	 * 
	 * @param timeout
	 *            超时时间
	 * @throws Exception
	 */
	public void tryConnect(int timeout) throws Exception {
		getSocketClient().getConnectionMDP(new URI(url), sslContext, timeout);
	}

	/**
	 * 注册服务
	 * @param timeout	超时时间
	 * @throws Exception
	 */
	public void registerService(String path, int timeout) throws Exception {
		URI uri = new URI(url + path);
		getSocketClient().getConnectionServerMDP(uri, sslContext, timeout);
	}

	/**
	 * 注销服务
	 * @throws Exception
	 */
	public void unRegisterService(String path) throws Exception {
		// The key must be the same url + path string used in registerService.
		String urlPath = url + path;
		getSocketClient().close(urlPath);
	}

	/**
	 * 设置超时时间
	 * <ul>
	 * <li>默认为180秒</li>
	 * </ul>
	 * 
	 * @param timeout
	 *            超时时间
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 获取超时时间
	 * 
	 * @return 设置后的超时时间
	 */
	public int getTimeout() {
		return timeout;
	}

	public String getURL() {
		return url;
	}

	/**
	 * 阻塞的，MDP方式呼叫服务.
	 * 
	 * @param service
	 *            服务名.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @return 返回结果消息体.
	 * @throws MDPError
	 *             MDP异常.
	 */
	public byte[] invoke(String service, int cmdCode, byte[] data)
			throws MDPError {
		MDPSocketPDU pdu;
		try {
			// MDPError passes through unchanged; any other exception is wrapped, so callers only
			// ever see MDPError.
			pdu = getSocketClient().sendRequest(url, service, cmdCode, data,
					sslContext, timeout);
		} catch (MDPError e) {
			throw e;
		} catch (Exception ex) {
			throw new MDPError(ex);
		}
		return pdu.getMessage();
	}

	/**
	 * 阻塞的，MDP方式呼叫服务.
	 * 
	 * @param service
	 *            服务名.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @param timeout
	 *            超时时间.
	 * @return 返回结果消息体.
	 * @throws MDPError
	 *             MDP异常.
	 */
	public byte[] invoke(String service, int cmdCode, byte[] data, int timeout)
			throws MDPError {
		MDPSocketPDU pdu;
		try {
			pdu = getSocketClient().sendRequest(url, service, cmdCode, data,
					sslContext, timeout);

		} catch (MDPError e) {
			throw e;
		} catch (Exception ex) {
			throw new MDPError(ex);
		}
		return pdu.getMessage();
	}

	/**
	 * 非阻塞的，MDP方式呼叫服务.
	 * 
	 * @param handler
	 *            异步回调句柄.
	 * @param service
	 *            服务名.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @return 当前操作的命令句柄.
	 */
	public char asyncInvoke(IAsyncHandler handler, String service, int cmdCode,
			byte[] data) {
		// Returns at once. The reply or error reaches handler on another thread, tagged with this
		// handle.
		return getSocketClient()
				.sendAsyncRequest(handler, url, service, cmdCode, data,
						sslContext, timeout);
	}

	/**
	 * 非阻塞的，MDP方式呼叫服务.
	 * 
	 * @param handler
	 *            异步回调句柄.
	 * @param service
	 *            服务名.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @param timeout
	 *            超时时间.
	 * @return 当前操作的命令句柄.
	 */
	public char asyncInvoke(IAsyncHandler handler, String service, int cmdCode,
			byte[] data, int timeout) {
		return getSocketClient().sendAsyncRequest(handler, url,
				service, cmdCode, data, sslContext, timeout);
	}

	/**
	 * 非阻塞的，MDP方式呼叫服务.
	 * 
	 * @param handler
	 *            异步回调句柄.
	 * @param pid
	 *            进程号.
	 * @param mid
	 *            进程实例号.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @return 当前操作的命令句柄.
	 */
	public char asyncInvoke(IAsyncHandler handler, int pid, int mid,
			int cmdCode, byte[] data) {
		return getSocketClient().sendAsyncRequest(handler, url, pid,
				mid, cmdCode, data, sslContext, timeout);
	}

	/**
	 * 非阻塞的，MDP方式呼叫服务.
	 * 
	 * @param handler
	 *            异步回调句柄.
	 * @param pid
	 *            进程号.
	 * @param mid
	 *            进程实例号.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @param timeout
	 *            超时时间.
	 * @return 当前操作的命令句柄.
	 */
	public char asyncInvoke(IAsyncHandler handler, int pid, int mid,
			int cmdCode, byte[] data, int timeout) {
		return getSocketClient().sendAsyncRequest(handler, url, pid,
				mid, cmdCode, data, sslContext, timeout);
	}

	/**
	 * 阻塞的，MDP方式呼叫服务.
	 * 
	 * @param pid
	 *            进程号.
	 * @param mid
	 *            进程实例号.
	 * @param cmdCode
	 *            命令码.
	 * @param data
	 *            参数.
	 * @return 返回结果消息体.
	 * @throws MDPError
	 *             MDP异常.
	 */
	public byte[] invoke(int pid, int mid, int cmdCode, byte[] data)
			throws MDPError {
		MDPSocketPDU pdu;

		try {
			pdu = getSocketClient().sendRequest(url, pid, mid, cmdCode, data,
					sslContext, timeout);
		} catch (MDPError e) {
			throw e;
		} catch (Exception e) {
			throw new MDPError(e);
		}
		return pdu.getMessage();
	}

	/**
	 * Created lazily under the class lock, and shared by all instances.
	 */
	public static synchronized MDPSocketClient getSocketClient() {
		if (socketClient == null) {
			socketClient = new MDPSocketClient();
		}
		return socketClient;
	}

	/**
	 * 关闭此MDP连接
	 */
	public void close() {
		// Reads the field directly, so if no client was ever created this does nothing instead of
		// creating one.
		if (socketClient != null)
			socketClient.close(url);
	}

	/**
	 * 设置用于获取MDP连接的MDPSocketClient实例对象.
	 * 
	 * @param socketClient
	 *            MDPSocketClient对象.
	 */
	static void setSocketClient(MDPSocketClient socketClient) {
		// Replaces the client for every MDP instance, not just this one.
		MDP.socketClient = socketClient;
	}
}
