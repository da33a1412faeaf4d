/*
 * Dispatches login and alarm Runnables, reports whether all pool threads run, and lists a class's
 * service paths.
 */
package com.beldatra.base.rpc;

import java.util.List;

public interface IRpcAssistPoolManagerHelper {

	boolean isAllTaskPoolThreadRunning();

	boolean dispatchLogin(Runnable task);

	boolean dispatchAlarm(Runnable task);

	List<String> getServicePath(Class<?> aClass);

}
