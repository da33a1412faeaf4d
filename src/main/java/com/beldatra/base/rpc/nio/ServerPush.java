/*
 * Sends PDUs from the server without a request: to one connection, to every connection of one
 * client, or to every client. Write errors on a connection are swallowed, so one failed connection
 * does not stop the others. Pushing to a client first checks that its client ID is registered and
 * throws ClientNotFound if not. broadcast ignores that exception, so it skips clients that are not
 * registered.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.rpc.RpcSessionClientIDPairs;
import com.beldatra.external.dsf.base.rpc.RpcServerPush;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务端主动推送数据
 * 
 */
public class ServerPush {

	private static Log log = LogFactory.getLog(ServerPush.class);

	/**
	 * 推送到指定的客户端连接
	 * 
	 * @param conn
	 * @param pdu
	 */
	public static void push(SocketConnection conn, ISocketPDU pdu) {
		try {
			conn.writePDU(pdu);
		} catch (Exception e) {
		}
	}

	/**
	 * 推送到指定的客户端
	 * 
	 * @param client
	 * @param pdu
	 * @throws RpcServerPush.ClientNotFound
	 */
	public static void push(Client client, ISocketPDU pdu)
			throws RpcServerPush.ClientNotFound {
		// The check happens once, before any connection is written.
		if (!RpcSessionClientIDPairs.hasClientID(client.getClientID())) {
			RpcServerPush.ClientNotFound notFound = new RpcServerPush.ClientNotFound(
					"can't found matching clientID:" + client.getClientID());
			log.warn(notFound);
			throw notFound;
		}
		for (SocketConnection conn : client.getConnections()) {
			push(conn, pdu);
		}

	}

	/**
	 * 将数据推送到所有连接的客户端
	 * @param pdu
	 */
	public static void broadcast(ISocketPDU pdu) {
		Client[] clients = Clients.getClients();
		// A missing client is skipped so the broadcast continues with the rest.
		for (Client client : clients) {
			try {
				push(client, pdu);
			} catch (Exception e) {
			}
		}
	}
}
