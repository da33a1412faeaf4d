/*
 * RPC service "naming.natService" that fetches an IP address array from "SystemService" through
 * MRB and returns it as the "content" parameter. Each successful fetch is kept as a backup, which
 * is returned when a later fetch fails. Only when no fetch has yet succeeded does the call return
 * null content together with an internal error. start and stop log registration failures instead
 * of throwing them.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcNaming;
import com.beldatra.external.dsf.base.rpc.mrb.CdrResponse;
import com.beldatra.external.dsf.base.rpc.mrb.MRB;

import imap.iMAPcommon.StringSeqHolder;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * sdn内网rpc调用实现工具服务
 */
@Rpc(export = true, name = "naming.natService")
public class NATUtilService {

	private static Log log = LogFactory.getLog(NATUtilService.class);

	private static final int CMD_SYSMGR_GETIPARRAY = 98027;

	private static final int ERROR_CODE_SUCCESS = 0;

	private static final String SERVICENAME = "SystemService";

	/**
	 * Last array fetched successfully. It is written only in getIPAddressArray and stays null
	 * until the first success.
	 */
	private String[] backupIPAddressArray; // 备份的sdnr的IP

	public void start() {
		try {
			RpcNaming.instance().register(this);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	public void stop() {
		try {
			RpcNaming.instance().unregister(this);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Rpc(export = true)
	public void getIPAddressArray(RpcContext ctx) throws Exception {
		try {
			String[] ipAddressArray = getIPAddressArrayEx();
			// getIPAddressArrayEx either returns a non-null array or throws, so on the normal path
			// this check always passes.
			if (ipAddressArray != null) {
				backupIPAddressArray = ipAddressArray;
			}

			ctx.returnParameter("content", ipAddressArray);
		}
		catch (Exception e) {
			log.warn("", e);
			if (backupIPAddressArray != null) {
				log.warn(String.format("getIPAddressArray failed, using backupIPAddressArray(%s).", Arrays.toString(backupIPAddressArray)));
				ctx.returnParameter("content", backupIPAddressArray);
			}
			else {
				log.warn("getIPAddressArray failed, using backupIPAddressArray is also null.");
				ctx.returnParameter("content", null);
				int errcode = IEC.DSF.FAILED_GET_IP_MAP;// 从sdnr服务获取备份ip失败
				ctx.returnInternalError(errcode, IEC.getErrorDesc(errcode));
			}

		}
	}

	/**
	 * Succeeds only when the response error code is 0 and output slot 0 holds a non-null string
	 * array. Any other result, such as code 0 with a null array, ends in the exception below so
	 * the caller can fall back.
	 */
	private String[] getIPAddressArrayEx() throws Exception {
		String[] ipAddressArray = null;
		// 调用高可用提供的接口获取IP数组
		CdrResponse rsp = MRB.getDefault().invoke(SERVICENAME, CMD_SYSMGR_GETIPARRAY);
		StringSeqHolder stringArrayHolder = new StringSeqHolder();
		rsp.getOutput(0, stringArrayHolder);
		int errorCode = rsp.getErrorCode();
		if (errorCode == ERROR_CODE_SUCCESS && stringArrayHolder.value != null) {
			ipAddressArray = stringArrayHolder.value;
			log.warn(String.format("getIPAddressArray ipAddressArray=%s.", Arrays.toString(ipAddressArray)));
			return ipAddressArray;
		}
		else {
			log.warn(String.format("getIPAddressArrayEx failed errorCode=%s", errorCode));
		}

		throw new Exception(String.format("getIPAddressArrayEx failed errorCode=%s and stringArrayHolder.value=%s", errorCode,
				Arrays.toString(stringArrayHolder.value)));
	}

}
