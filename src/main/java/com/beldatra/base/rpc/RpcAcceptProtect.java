/*
 * Singleton filter that decides whether to accept a connection from an IP address.
 * readInvalidIPAddressList loads a refuse list through the helper, and enableAccept rejects any
 * address exactly equal to a list entry. Until the first load the list is empty, so every address
 * is accepted.
 */
package com.beldatra.base.rpc;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 保护socket连接接受新连接线程池，拒绝配置的无效ip地址的连接。
 */
public class RpcAcceptProtect {

	private static Log log = LogFactory.getLog(RpcAcceptProtect.class);

	private static RpcAcceptProtect instance = new RpcAcceptProtect();

	private List<String> refuseIPAddressList = new Vector<String>();

	private IRpcAcceptProtectHelper helper = new RpcAcceptProtectHelper();

	private RpcAcceptProtect() {
	}

	/**
	 * Recreates the default helper if setHelper was given null.
	 */
	private synchronized IRpcAcceptProtectHelper getHelper() {
		if (helper == null) {
			helper = new RpcAcceptProtectHelper();
		}

		return helper;
	}

	public void setHelper(IRpcAcceptProtectHelper helper) {
		this.helper = helper;
	}

	public static RpcAcceptProtect getInstance() {
		return instance;
	}

	public boolean enableAccept(String ipAddress) {
		// A null list, which setRefuseIPAddressList allows, accepts every address. Matching is
		// exact string equality, so entries must be written the same way as the incoming address.
		if (refuseIPAddressList != null) {
			boolean enableAccept = !refuseIPAddressList.contains(ipAddress);
			if (!enableAccept) {
				if (log.isInfoEnabled()) {
					log.info("enableAccept refuse " + ipAddress);
				}
			}

			return enableAccept;
		}

		return true;
	}

	public void setRefuseIPAddressList(List<String> refuseIPAddressList) {
		this.refuseIPAddressList = refuseIPAddressList;
	}

	public void readInvalidIPAddressList() {
		List<String> lines = getHelper().getInvalidIPAddressList();
		if (lines != null && lines.size() != 0) {
			log.error("readInvalidIPAddressList: lines=" + Arrays.toString(lines.toArray()));
		}

		// The list is replaced even when empty, so entries removed from the source stop being
		// refused on the next read.
		setRefuseIPAddressList(lines);
	}

}
