package com.beldatra.base.framework.watchdog;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class Util {

	/**
	 * The whole dump of one thread: name, id, state, the lock it waits on and its owner, every
	 * frame with the monitors locked there, and the synchronizers it holds.
	 */
	public static String toString(ThreadInfo info) {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId())
				.append(' ').append(info.getThreadState());
		if (info.getLockName() != null) {
			sb.append(" on ").append(info.getLockName());
		}
		if (info.getLockOwnerName() != null) {
			sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=")
					.append(info.getLockOwnerId());
		}
		if (info.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (info.isInNative()) {
			sb.append(" (in native)");
		}
		sb.append('\n');
		StackTraceElement[] trace = info.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			sb.append("\tat ").append(trace[i]).append('\n');
			for (MonitorInfo mi : info.getLockedMonitors()) {
				if (mi.getLockedStackDepth() == i) {
					sb.append("\t-  locked ").append(mi).append('\n');
				}
			}
		}
		LockInfo[] locks = info.getLockedSynchronizers();
		if (locks.length > 0) {
			sb.append("\n\tLocked synchronizers: count = ").append(locks.length).append('\n');
			for (LockInfo li : locks) {
				sb.append("\t- ").append(li).append('\n');
			}
		}
		return sb.toString();
	}
}
