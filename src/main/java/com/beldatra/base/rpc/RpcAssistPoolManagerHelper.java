/*
 * Default helper backed by the ThreadPoolManager singleton. The running check is true when the
 * task thread pool's queue size is above zero. The two dispatch methods pass the task to the alarm
 * or login assist pool and return its result. Service paths come from RpcRegister.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.nio.ThreadPoolManager;

import java.util.List;

public class RpcAssistPoolManagerHelper implements IRpcAssistPoolManagerHelper {

	@Override
	public boolean isAllTaskPoolThreadRunning() {

		return ThreadPoolManager.getInstance().getTaskThreadPool().getQueueSize() > 0;
	}

	@Override
	public boolean dispatchAlarm(Runnable runnable) {

		return ThreadPoolManager.getInstance().getAssistPoolAlarm().dispatch(runnable);

	}

	@Override
	public boolean dispatchLogin(Runnable runnable) {

		return ThreadPoolManager.getInstance().getAssistPoolLogin().dispatch(runnable);

	}

	@Override
	public List<String> getServicePath(Class<?> service) {

		return RpcRegister.getPathListByService(service);
	}

}
