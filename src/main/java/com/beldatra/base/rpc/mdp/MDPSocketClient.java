/*
 * Client side of MDP calls built on SocketClient. Blocking sendRequest turns a base URL plus
 * either a service name or a pid and mid into a path URL, connects through getConnectionMDP, and
 * registers an MDPPendingRequest in the protocol's pending map. It then writes the PDU, optionally
 * compressed, and waits on the pending entry. sendAsyncRequest returns a command handle at once
 * and runs the same steps on a new AsyncSender thread, reporting through the handler. Connections
 * are requested for the host and port with the protocol's prefix path, not the per-call path.
 */
package com.beldatra.base.rpc.mdp;

import com.beldatra.base.rpc.Compress;
import com.beldatra.base.rpc.RpcUtil;
import com.beldatra.base.rpc.nio.SocketClient;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.mdp.ErrorCode;
import com.beldatra.external.dsf.base.rpc.mdp.IAsyncHandler;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;
import com.beldatra.external.dsf.base.rpc.mdp.MessageHeader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import javax.net.ssl.SSLContext;

/*
 * MDP Socket客户端
 */
public class MDPSocketClient extends SocketClient {
	// 长连接中断重连次数，默认一直重连
	private static int reconnectCount = Integer.MAX_VALUE;
	/**
	 * These base flag bits are copied into every request header, and compression ORs COMPRESSFLAG
	 * on top of them.
	 */
	private byte commFlag = 0;

	MDPSocketClient() {
	}

	/**
	 * 设置压缩
	 * 
	 * @param commFlag
	 *            通信方式
	 */
	public void setCommFlag(byte commFlag) {
		this.commFlag = commFlag;
	}

	/**
	 * @param count
	 *            长连接中断重连次数
	 */
	public static void setReconnectCount(int count) {
		// This is static, so it affects every client's later connection attempts.
		reconnectCount = count;
	}

	MDPSocketPDU sendRequest(URI uri, byte[] message, SSLContext sslContext,
			int timeout) throws Exception {
		SocketConnection conn = getConnectionMDP(uri, sslContext, timeout);
		SocketProtocolMDP socketProtocol = (SocketProtocolMDP) conn.getConnector().getProtocol();
		// Narrowing to char makes handles wrap at 65536, so 65537 becomes 1.
		char cmdHandle = (char) newMID();
		// The pending entry is registered before the write so a fast reply finds it; finally
		// removes it on success, timeout or failure.
		MDPPendingRequest pending = new MDPPendingRequest(cmdHandle,
				socketProtocol.getRequsetPendings());
		try {
			MessageHeader header = new MessageHeader();
			header.msgType = MessageType.REQUESTNOTBROADCAST;
			header.senderCmdHandle = cmdHandle;

			// Compression applies only when it is enabled and the length is strictly above the
			// threshold; with a threshold of 1024, a 1024-byte message is sent raw and a 1025-byte
			// one is compressed.
			boolean compressFlag = RpcUtil.isNeedCompress()
					&& message.length > RpcUtil.getCompressThreshold();
			if (compressFlag) {
				// 0x08: 压缩标志位
				header.commFlag = (byte) (commFlag | MessageHeader.COMPRESSFLAG);
				message = Compress.compress(message);
			} else {
				header.commFlag = commFlag;
			}

			MDPSocketPDU pdu = new MDPSocketPDU(uri.getPath(), header, message);
			conn.writePDU(pdu);
			return pending.getResponse(timeout);
		} finally {
			pending.close();
		}
	}

	MDPSocketPDU sendRequest(String url, int pid, int mid, int cmdCode,
			byte[] message, SSLContext sslContext, int timeout)
			throws Exception {
		// Only the prefix is checked, so both mdp and mdps URLs pass.
		if (!isSupport(url))
			throw new IllegalArgumentException("Unspported protocol: " + url);

		URI uri = new URI(getUrl(url, pid, mid, cmdCode));
		return sendRequest(uri, message, sslContext, timeout);
	}

	MDPSocketPDU sendRequest(String url, String service, int cmdCode,
			byte[] message, SSLContext sslContext, int timeout)
			throws Exception {
		if (!isSupport(url)) {
			throw new IllegalArgumentException("Unspported protocol: " + url);
		}
		URI uri = new URI(getUrl(url, service, cmdCode));
		return sendRequest(uri, message, sslContext, timeout);
	}

	char sendAsyncRequest(IAsyncHandler handler, String url, int pid,
			int mid, int cmdCode, byte[] message, SSLContext sslContext,
			int timeout) {
		// The handle is returned before the request is sent; the result reaches the handler on a
		// separate thread created for each call.
		char cmdHandle = (char) newMID();
		String reqURL = getUrl(url, pid, mid, cmdCode);
		AsyncSender sender = new AsyncSender(handler, reqURL, cmdCode,
				message, cmdHandle, sslContext, timeout);
		sender.start();

		return cmdHandle;
	}

	char sendAsyncRequest(IAsyncHandler handler, String url, String service,
			int cmdCode, byte[] message, SSLContext sslContext, int timeout) {
		char cmdHandle = (char) newMID();
		String reqURL = getUrl(url, service, cmdCode);

		AsyncSender sender = new AsyncSender(handler, reqURL, cmdCode,
				message, cmdHandle, sslContext, timeout);
		sender.start();

		return cmdHandle;
	}

	SocketConnection getConnectionMDP(URI uri, SSLContext sslContext,
			int timeout) throws Exception {
		SocketConnection conn = null;
		SocketProtocolMDP protocol = new SocketProtocolMDP(true);
		// Keeps the scheme, host and port but replaces the path with the protocol prefix and drops
		// user info, query and fragment. Every call to one host and port therefore passes the same
		// URI to getConnection.
		URI tempUri = new URI(uri.getScheme(), null, uri.getHost(),
				uri.getPort(), protocol.getPrefixPath(), null, null);
		try {
			// TLS is chosen by whether an SSLContext was given, not by the URI scheme; the
			// protocol built above only supplies the prefix path.
			if (sslContext != null) {
				conn = getConnection(sslContext, new SocketProtocolMDP(true),
						tempUri, timeout, reconnectCount);
			} else {
				conn = getConnection(sslContext, new SocketProtocolMDP(false),
						tempUri, timeout, reconnectCount);
			}
		} catch (SocketTimeoutException e) {
			// A socket timeout is reported as the MDP timeout error, while other IOExceptions
			// propagate unchanged.
			throw MDPError.getError(ErrorCode.IMAP_TIMEOUT);
		} catch (IOException e) {
			throw e;
		}
		return conn;
	}

	SocketConnection getConnectionServerMDP(URI uri, SSLContext sslContext,
			int timeout) throws Exception {
		SocketConnection conn = null;
		// Unlike the client variant, the protocol receives the request URI, so the service path is
		// known to the registered server connection.
		SocketProtocolMDP protocol = new SocketProtocolMDP(uri, true);
		URI tempUri = new URI(uri.getScheme(), null, uri.getHost(),
				uri.getPort(), protocol.getPrefixPath(), null, null);
		try {
			if (sslContext != null) {
				conn = getConnection(sslContext, new SocketProtocolMDP(tempUri,
						true), tempUri, timeout, reconnectCount);
			} else {
				conn = getConnection(sslContext, new SocketProtocolMDP(tempUri,
						false), tempUri, timeout, reconnectCount);
			}
		} catch (SocketTimeoutException e) {
			throw MDPError.getError(ErrorCode.IMAP_TIMEOUT);
		} catch (IOException e) {
			throw e;
		}
		return conn;
	}

	boolean isSupport(String url) {
		return url.startsWith("mdp");
	}

	String getUrl(String url, String service, int cmdCode) {
		return url + '/' + service + '/' + cmdCode;
	}

	String getUrl(String url, int pid, int mid, int cmdCode) {
		return url + '/' + pid + '/' + mid + '/' + cmdCode;
	}

	class AsyncSender extends Thread {
		IAsyncHandler handler;
		String url;
		int cmdCode;
		byte[] message;
		char cmdHandle;
		SSLContext sslContext;
		int timeout;

		AsyncSender(IAsyncHandler handler, String url, int cmdCode,
				byte[] message, char cmdHandle, SSLContext sslContext,
				int timeout) {
			this.handler = handler;
			this.url = url;
			this.cmdCode = cmdCode;
			this.message = message;
			this.cmdHandle = cmdHandle;
			this.sslContext = sslContext;
			this.timeout = timeout;
		}

		public void run() {
			MDPPendingRequest pending = null;
			try {
				if (!url.startsWith("mdp"))
					throw new MDPError("Unspported protocol: " + url);
				URI uri = new URI(url);

				SocketConnection conn = getConnectionMDP(uri, sslContext,
						timeout);
				SocketProtocolMDP socketProtocol = (SocketProtocolMDP) conn.getConnector()
						.getProtocol();

				// The pending entry is created only after connecting, so a connection failure
				// leaves it null and finally skips close.
				pending = new MDPPendingRequest(cmdHandle, socketProtocol
						.getRequsetPendings());
				MessageHeader header = new MessageHeader();
				header.msgType = MessageType.REQUESTNOTBROADCAST;

				boolean compressFlag = RpcUtil.isNeedCompress()
						&& message.length > RpcUtil.getCompressThreshold();
				if (compressFlag) {
					// 0x08: 压缩标志位
					header.commFlag = (byte) (commFlag | MessageHeader.COMPRESSFLAG);
					message = Compress.compress(message);
				} else {
					header.commFlag = commFlag;
				}

				header.senderCmdHandle = cmdHandle;
				MDPSocketPDU pdu = new MDPSocketPDU(uri.getPath(), header,
						message);
				conn.writePDU(pdu);
				MDPSocketPDU rsp = pending.getResponse(timeout);
				handler.handleResponse(header, rsp.getMessage());
			} catch (MDPError e) {
				// Every failure goes to handleError with the command code and handle, which
				// matches the handle sendAsyncRequest returned.
				handler.handleError(e, cmdCode, cmdHandle);
			} catch (Exception ex) {
				handler.handleError(new MDPError(ex), cmdCode, cmdHandle);
			} finally {
				if (pending != null) {
					pending.close();
				}
			}
		}
	}
}
