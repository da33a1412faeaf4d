/*
 * Routes selected RPC calls to two assist thread pools, alarm and login, by request path. Paths
 * are registered per pool name, either directly or from a service class through the helper.
 * dispatch hands a task to the matching assist pool only when the helper's
 * isAllTaskPoolThreadRunning check is true. In every other case it returns false, leaving the task
 * to the caller.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.ISocketPDU;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcAssistPoolManager {

	private static Log log = LogFactory.getLog(RpcAssistPoolManager.class);

	private static RpcAssistPoolManager instance = new RpcAssistPoolManager();

	/**
	 * A path may appear in both this list and the alarm list.
	 */
	private List<String> loginPathList = new Vector<String>();

	private List<String> alarmPathList = new Vector<String>();

	public static final String POOL_NAME_ALARM = "alarm_pool";

	public static final String POOL_NAME_LOGIN = "login_pool";

	private IRpcAssistPoolManagerHelper helper = new RpcAssistPoolManagerHelper();

	public static RpcAssistPoolManager getInstance() {
		return instance;
	}

	private RpcAssistPoolManager() {
	}

	void setHelper(IRpcAssistPoolManagerHelper helper) {
		this.helper = helper;
	}

	/**
	 * Resets both path lists and the helper to fresh defaults.
	 */
	void clear() {
		loginPathList = new Vector<String>();
		alarmPathList = new Vector<String>();
		helper = new RpcAssistPoolManagerHelper();
	}

	private IRpcAssistPoolManagerHelper getHelper() {
		return helper;
	}

	/**
	 * 注册辅助线程池的rpc路径
	 */
	public void register(String poolName, String... rpcPaths) {
		log.error(String.format("RpcAssistPoolManager register poolName=%s rpcPath=%s", poolName, Arrays.toString(rpcPaths)));

		// Pool names other than the two constants are ignored after logging, and null paths are
		// skipped. Registering the same path twice stores it twice.
		if (poolName == null || rpcPaths == null) {
			return;
		}
		if (POOL_NAME_ALARM.equals(poolName)) {
			for (String path : rpcPaths) {
				if (path != null) {
					alarmPathList.add(path);
				}
			}
		}

		if (POOL_NAME_LOGIN.equals(poolName)) {
			for (String path : rpcPaths) {
				if (path != null) {
					loginPathList.add(path);
				}
			}
		}
		
	}

	/**
	 * 注册辅助线程池的rpc路径
	 */
	public void register(String poolName, List<String> pathList) {
		log.warn(String.format("RpcAssistPoolManager register poolName=%s pathList=%s", poolName, pathList));

		if (poolName == null || pathList == null) {
			return;
		}

		String[] lines = list2StringArray(pathList);
		register(poolName, lines);
	}

	private static String[] list2StringArray(List<String> list) {
		String[] lines = new String[list.size()];
		lines = list.toArray(lines);
		return lines;
	}

	public void registerByService(String poolName, Class<?> service) {
		if (poolName == null || service == null) {
			log.error(String.format("RpcAssistPoolManager register poolName=%s service=%s", poolName, service));
			return;
		}
		// The helper's path list for the service. If it is null, the list overload returns without
		// registering anything.
		List<String> pathArray = getHelper().getServicePath(service);

		log.warn(String.format("RpcAssistPoolManager poolName=%s, service=%s, pathArray=%s", poolName, service, pathArray));

		register(poolName, pathArray);
	}

	public boolean dispatch(ISocketPDU pdu, Runnable runnable) {

		// The login check comes first, so a path registered for both pools goes to login. If the
		// chosen assist pool refuses the task, false is returned without trying the other pool.
		if (getHelper().isAllTaskPoolThreadRunning()) {
			if (pdu instanceof RpcSocketPDU) {
				RpcSocketPDU rpcSocketPDU = (RpcSocketPDU) pdu;
				if (isLoginPDU(rpcSocketPDU)) {
					if (getHelper().dispatchLogin(runnable)) {
						return true;
					}
				}
				else if (isAlarmPDU(rpcSocketPDU)) {
					if (getHelper().dispatchAlarm(runnable)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	

	private boolean isLoginPDU(RpcSocketPDU rpcSocketPDU) {
		String path = rpcSocketPDU.getPath();
		return loginPathList.contains(path);
	}

	private boolean isAlarmPDU(RpcSocketPDU rpcSocketPDU) {
		String path = rpcSocketPDU.getPath();
		return alarmPathList.contains(path);
	}
	
}
