/*
 * Logs uncaught thread exceptions. For an OutOfMemoryError, it also records a failed check and
 * starts a shutdown with a 2000 ms wait, so the process is forced out about four seconds later.
 */
package com.beldatra.base.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler {
	private static Log log = LogFactory
			.getLog(UncaughtExceptionHandlerImpl.class);
	private static final String ExitForOOM = "ExitForOOM";

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Exiting on OOM is on when ExitForOOM is unset or equals true, ignoring case; any other
		// value turns it off.
		if (e instanceof OutOfMemoryError
				&& (System.getProperty(ExitForOOM) == null || Boolean.getBoolean(ExitForOOM))) {
			//checking ds out of memory
			FrameInformationManager.getInstance().record(
					"Ds out of memory",
					"Checking ds out of memory is found", false);
			StopDsThread stop = new StopDsThread("Stop_ds_by_OutOfMemory", 2000);
			stop.start();
			log.error(t.getName(), e);
		} else {
			log.error(t.getName(), e);
		}
	}
	
	static String createPID() {
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();  
        String jvm = bean.getName();   
        String pid = null;
        try {
        	// Takes the text before '@' in the runtime name. If there is no '@', substring throws
        	// and null is returned.
        	pid = jvm.substring(0, jvm.indexOf("@"));
        } catch (Exception e) {
        	log.warn("", e);
        }
        return pid;
	}
}
