/*
 * Watches one JVM memory pool, picked by a case-insensitive substring of its name, for running
 * short of free space. Each checkError call compares the pool's free bytes with the configured
 * minimum and counts consecutive shortfalls. It requests a garbage collection on each shortfall
 * and returns true once two checks in a row fall short.
 */
package com.beldatra.base.framework.watchdog;

import java.lang.management.MemoryPoolMXBean;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class MXBeanCheck {

	private static Log log = LogFactory.getLog(MXBeanCheck.class);

	private String name = null;
	private long memoryMinSize = 0;
	
	private int leakTimes = 0;
	
	private int needExitTimes = 2;
	
	private long usedPercent = 0;  //from 0 to 100

	/**
	 * The default reads the running JVM's pools; setHelper lets another list be supplied, and
	 * getHelper restores the default if the helper is set to null.
	 */
	private IMXBeanCheckHelper helper = new MXBeanCheckHelper();

	private MemoryPoolMXBean memoryPoolMXBean;

	public MXBeanCheck(String name, long minSize) {
		this.name = name;
		memoryMinSize = minSize;
	}

	void setHelper(IMXBeanCheckHelper helper) {
		this.helper = helper;
	}

	private IMXBeanCheckHelper getHelper() {
		if (helper == null) {
			helper = new MXBeanCheckHelper();
		}

		return helper;
	}

	public String getName() {
		return name;
	}
	
	
	// Finds the first memory pool whose name contains the configured name; the result is cached.
	private MemoryPoolMXBean getMemoryPoolMXBean() {
		// When nothing matched, the field stays null, so the search runs again on every call.
		if (memoryPoolMXBean == null) {
			List<MemoryPoolMXBean> list = getHelper().getMXBeanList();
			Iterator<MemoryPoolMXBean> iterator = list.iterator();
			while (iterator.hasNext()) {
				MemoryPoolMXBean memoryPoolMXBeanTemp = iterator.next();
				try {
					String beanName = memoryPoolMXBeanTemp.getName()
							.toLowerCase();
					if (beanName.indexOf(name.toLowerCase()) >= 0) {
						memoryPoolMXBean = memoryPoolMXBeanTemp;
						break;
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}			
		}
		return memoryPoolMXBean;
	}

	public boolean checkError() {
		MemoryPoolMXBean memoryPoolMXBean = getMemoryPoolMXBean();
		if (memoryPoolMXBean == null) return false; // a pool this JVM lacks (e.g. "perm" on Java 8+) is skipped

		long memoryMax = memoryPoolMXBean.getUsage().getMax();
		if (memoryMax < 0) return false; // no maximum (-1, e.g. metaspace), so nothing to run short of
		long memoryUsed = memoryPoolMXBean.getUsage().getUsed();

		long memoryLeave = memoryMax - memoryUsed;
		
		// Integer division truncates: 750 used of 1000 max gives 75.
		usedPercent = memoryUsed*100/memoryMax;

		if (log.isInfoEnabled()) {
			log.info(String.format(
					"DS memory(%s) memoryLeave %s memoryMax %s usedPercent %s",
					name, memoryLeave, memoryMax,usedPercent));
		}

		// memoryMinSize is in bytes, like the MemoryUsage figures it is compared with.
		boolean isMemoryEnough = (memoryLeave >= memoryMinSize);

		if (!isMemoryEnough) {
			leakTimes ++;
			log.error(String
					.format("DS memory(%s) is not enough, current size has less than %s, times = %s",
							name, memoryLeave, leakTimes));
			System.gc();
		} else {
			// A single check with enough space resets the count, so only consecutive shortfalls
			// reach needExitTimes.
			if (leakTimes != 0) {
				leakTimes = 0;
				log.error(String.format("DS memory(%s) restore enough.", name));
			}
		}
		
		return (leakTimes >= needExitTimes);
	}
	public long getUsedPercent()
	{
	    return usedPercent;
	}
}
