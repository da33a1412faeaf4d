/*
 * Default pool source: returns the memory pool beans the running JVM reports through
 * ManagementFactory.
 */
package com.beldatra.base.framework.watchdog;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

public class MXBeanCheckHelper implements IMXBeanCheckHelper {

	@Override
	public List<MemoryPoolMXBean> getMXBeanList() {
		return ManagementFactory.getMemoryPoolMXBeans();
	}

}
