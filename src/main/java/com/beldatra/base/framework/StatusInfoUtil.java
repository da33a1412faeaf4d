/*
 * Answers status queries through static methods. Thread count, heap use and JVM uptime come from
 * the platform MXBeans. Bundle names, bundle state, whether load balancing exists, and start
 * duration are read from the Activator registered through setFrameworkActivator. Until that
 * registration, the Activator-based methods return empty, zero or false values. The class also
 * holds the flag that StopDsThread sets when shutdown begins.
 */
package com.beldatra.base.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusInfoUtil {
	private static Log log = LogFactory.getLog(StatusInfoUtil.class);
	private static Activator frameworkActivator;
	private static boolean isStopping= false;

    public final static String IN_STARTING_PROCESS = "in starting process";
	
	public static int getThreadCount() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		return threadMXBean.getThreadCount();
	}
	
	public static long getHeapMemoryUsageUsed() {
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		return memoryMXBean.getHeapMemoryUsage().getUsed();
	}
	
	static void setFrameworkActivator(Activator activator) {
		frameworkActivator = activator;		
	}
	
	public static List<String> getBundleNames() {
		List<String> bundleNames = new ArrayList<String>();
		if (null != frameworkActivator){
			bundleNames.add("com.beldatra.base.framework");
			// The framework bundle's own name comes first, followed by the name of each bundle the
			// Activator holds.
			for (BundleHolder holder : frameworkActivator.bundleList) {
				bundleNames.add(holder.bundleName);
			}
		}
		return bundleNames;
	}
	
	public static String getDSInstance() {
		return System.getProperty("imap.config");
	}
	
	public static long getStartTime() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		long startTime = runtimeMXBean.getStartTime();
		if (null != frameworkActivator) {
			// An upTime of zero is reported as 0. Otherwise the result is upTime minus the JVM
			// start time from RuntimeMXBean.
			if (frameworkActivator.upTime == 0 ){
				return 0L;
			} else {
				return frameworkActivator.upTime - startTime;
			}				
		}
		return 0L;
	}
	
	public static long getRunTime() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		return runtimeMXBean.getUptime();
	}
	
	public static int getBundlesState() {
		if (null != frameworkActivator) {
			return frameworkActivator.bundlesState;
		}
		return 0;
	}
	
	public static boolean existsLoadBalance(){
		if(null!=frameworkActivator){
			return frameworkActivator.existsBalance;
		}
		return false;
	}

	public static boolean isFrameworkStopping() {
		return isStopping;
	}
	
	public static void setFrameworkStopping() {
		log.warn("Set the framework stopping status to true");
		// A one-way flag: nothing here resets it to false.
		isStopping= true;
	}
	
	public static void reload() {
		try {
			// Errors from the reload are logged, not passed back to the caller.
			Activator.getInstance().reload();
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
