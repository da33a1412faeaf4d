/*
 * Supplies the memory pool beans MXBeanCheck searches; setHelper can swap the source.
 */
package com.beldatra.base.framework.watchdog;

import java.lang.management.MemoryPoolMXBean;
import java.util.List;

public interface IMXBeanCheckHelper {

	public List<MemoryPoolMXBean> getMXBeanList();
}
