/*
 * Static helpers for the RPC layer read tuning values from JVM system properties: compression,
 * timeouts, connection limits, payload size caps and queue limits. They also derive host
 * identifiers from the local IPv4 address and copy the event subscriber table. Several getters
 * cache their value in a static field on the first call, using -1 or a boolean flag to mean "not
 * yet read", so later changes to the property are not seen. The static initializer runs before any
 * method and sets the low-bandwidth compression flag and size.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基本rpc通信的工具类，包含一些参数和计算
 */
public class RpcUtil {
	private static Log log = LogFactory.getLog(RpcUtil.class);

	public static final int DEFAULT_COMPRESS_LIMIT = 1024;
	static boolean enableCompress = false;
	public static int compressSize = DEFAULT_COMPRESS_LIMIT;
	private static final String MRB_READ_TIMEOUT = "imap.rpc.mrb.readtimeout";
	private static final long DEFAUT_MRB_READ_TIMEOUT = 300000L;
	private static final String EM_READ_TIMEOUT = "imap.rpc.em.readtimeout";
	private static final long DEFAUT_EM_READ_TIMEOUT = 300000L;
	private static final String ENABLE_ASSIST_POOL = "imap.assist.pool.enable";

	static {
		String enableCommpressString = System.getProperty("low.bandwidth.env");
		if (enableCommpressString != null) {
			// Any value other than "false", in any case, turns compression on, so "no" or an empty
			// value also enables it. If the property is absent, compression stays off.
			enableCompress = !enableCommpressString.toLowerCase().equals("false");
		}

		String compressSizeString = System.getProperty("rpc.compress.size");
		if (compressSizeString != null) {
			try {
				// A non-numeric value falls back to 1024.
				compressSize = Integer.valueOf(compressSizeString);
			}
			catch (Exception e) {
				compressSize = DEFAULT_COMPRESS_LIMIT;
			}
		}
	}

	protected static int tcpClientsCount = 0;

	/**
	 * 默认90s超时
	 */
	private static final int RPCTimeoutDefault = 90000;

	/**
	 * -1 means the property has not been read yet; getRPCTimeout fills this in once and keeps it.
	 */
	private static int RPCTimeout = -1;
	private static int ACCEPT_TIMEOUT = -1;
	private static final int DEFAULT_MAX_CONNECTION = 10;
	/**
	 * This value is used when no usable -Xmx argument is found, and it maps to 10 clients.
	 */
	private static final int MEMORY_STEP = 512;// 无法获取-Xmx时使用的默认最大内存(MB)

	private static int NOTIFYBREAK_TIMEOUT = -1;

	/**
	 * Copies one level deep, with a new map and a new HashSet per event type. Callers can change
	 * the result without touching the handler's table, though the strings themselves are shared.
	 */
	public static Map<EventClassType, Set<String>> getSubscribers() {
		Map<EventClassType, Set<String>> clone = new ConcurrentHashMap<EventClassType, Set<String>>();
		Map<EventClassType, Set<String>> subscribers = RpcEMHandler.instance.GetSubscribers();
		for (Map.Entry<EventClassType, Set<String>> entry : subscribers.entrySet()) {
			Set<String> subs = new HashSet<String>();
			for (String sub : entry.getValue()) {
				subs.add(sub);
			}
			clone.put(entry.getKey(), subs);
		}
		return clone;
	}

	/**
	 * 获取当前IP，并转换为Long整形
	 * 
	 * @return long
	 */
	public static long convertIp2Num(int index) {
		String localhost;
		try {
			localhost = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			localhost = "127.0.0.1";
		}
		// Expects a dotted four-part IPv4 address; any other form makes the indexing or parseLong
		// throw.
		String[] strIp = localhost.split("\\.");
		Long[] ip = new Long[4];
		ip[0] = Long.parseLong(strIp[0]);
		ip[1] = Long.parseLong(strIp[1]);
		ip[2] = Long.parseLong(strIp[2]);
		ip[3] = Long.parseLong(strIp[3]);
		if (index == 3) {// index为3时用后3个字节，否则用所有的4个字节
			return (ip[1] << 16) + (ip[2] << 8) + ip[3];
		}
		else {
			return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
		}
	}

	/**
	 * 将当前IP地址转换为Hex值
	 * 
	 * @return String
	 */
	public static String convertIp2Hex() {
		String localhost;
		try {
			localhost = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			localhost = "127.0.0.1";
		}
		String[] strIp = localhost.split("\\.");
		StringBuffer ip = new StringBuffer();
		for (int i = 0; i < strIp.length; i++) {
			String seg = Integer.toHexString(Integer.parseInt(strIp[i]));
			if (seg.length() < 2)
				seg = "0" + seg;
			ip.append(seg);
		}
		return ip.toString().toUpperCase();
	}

	/**
	 * 获得当前系统时间
	 * 
	 * @return String
	 */
	public static String getSystemTime() {
		DateFormat df = new SimpleDateFormat("MMddHHmmssSSS");
		Date now = new Date();
		String nowTime = df.format(now.getTime());
		// The month-to-millisecond digits are read as one decimal number and written out in
		// binary, so a leading zero in the month is lost and the result changes every millisecond.
		long tl = Long.parseLong(nowTime);
		return Long.toBinaryString(tl);
	}

	/**
	 * 获取Socket client connection超时设置
	 * 
	 * @return int
	 */
	public static int getRPCTimeout() {
		if (RPCTimeout == -1) {
			RPCTimeout = RPCTimeoutDefault;
			try {
				String rpcTimeoutValue = System.getProperty("rpc.timeout");
				// A missing property makes Integer.valueOf(null) throw NumberFormatException. The
				// empty catch then keeps the 90000 ms default, and that value is cached.
				RPCTimeout = Integer.valueOf(rpcTimeoutValue);
			}
			catch (Exception e) {
			}
		}
		return RPCTimeout;
	}

	/**
	 * 获取Socket accept超时设置
	 * 
	 * @return int
	 */
	public static int getAcceptTimeout() {
		if (ACCEPT_TIMEOUT == -1) {
			ACCEPT_TIMEOUT = 20 * 1000;// 默认为20S
			try {
				String rpcTimeoutValue = System.getProperty("rpc.accept.timeout");
				// The same read-once pattern applies, falling back to 20000 ms when the property
				// is absent or not numeric.
				ACCEPT_TIMEOUT = Integer.valueOf(rpcTimeoutValue);
			}
			catch (Exception e) {

			}
		}
		return ACCEPT_TIMEOUT;
	}

	public static int getNotifyBreakTimeout() {
		if (NOTIFYBREAK_TIMEOUT == -1) {
			NOTIFYBREAK_TIMEOUT = 10 * 60 * 1000;// 默认为10分钟
			try {
				String rpcTimeoutValue = System.getProperty("rpc.notifybreak.timeout");
				// The same read-once pattern applies, falling back to 600000 ms.
				NOTIFYBREAK_TIMEOUT = Integer.valueOf(rpcTimeoutValue);
			}
			catch (Exception e) {

			}
		}
		return NOTIFYBREAK_TIMEOUT;
	}

	/**
	 * The limits are in MB, for example 512 gives 10, 1024 gives 60, 1536 gives 80, and 2048 or
	 * more gives 100.
	 */
	private static int getMaxClientCountByMaxMemory(int maxMemory) {
		// 单位：MB

		if (maxMemory < 640) {
			return 10;
		}
		if (640 <= maxMemory && maxMemory < 1024) {
			return 25;
		}
		if (1024 <= maxMemory && maxMemory < 1300) {
			return 60;
		}
		if (1300 <= maxMemory && maxMemory < 2048) {
			return 80;
		}
		return 100;
	}

	/**
	 * 获取最大client链接，该值随内存设置增大而增大
	 * 
	 * @return COUNT
	 */
	public static int getMaxClientCount() {
		try {
			String maxClientCount = System.getProperty("imap.rpc.maxClientCount");
			if (maxClientCount != null) {
				// An explicit property takes priority over the memory-based value. A non-numeric
				// value reaches the catch and returns 10.
				return Integer.valueOf(maxClientCount);
			}
			int maxMemory = getMaxMemory();
			int clientN = getMaxClientCountByMaxMemory(maxMemory);
			log.warn("maxMemory:" + maxMemory + ",clientN=" + clientN);
			return clientN;
		}
		catch (Exception e) {
			return DEFAULT_MAX_CONNECTION;
		}
	}

	/**
	 * 获取运行此程序的JVM控制的最大内存
	 * 
	 * @return int 单位：MB
	 */
	private static int getMaxMemory() {
		try {
			// 每个JVM虚拟机运行时都会获取JVM相关的信息，这些都记录在RuntimeMXBean
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			// 获取JVM启动时加的参数
			List<String> arguments = runtimeMXBean.getInputArguments();
			for (String arg : arguments) { // 查看运行此方法的Java环境最大内存值.
				// Only -Xmx values ending in lowercase "m" are parsed, so "-Xmx1536m" gives 1536.
				// "-Xmx2g" and "-Xmx2048M" are skipped and lead to the 512 MB fallback.
				if (arg.startsWith("-Xmx") && arg.endsWith("m")) {

					return Integer.valueOf(arg.substring(4, arg.length() - 1));
				}
			}
		}
		catch (Exception e) {
			log.error("", e);
		}
		return MEMORY_STEP;
	}

	public static Set<String> getLocalIPAddressSet() {
		Enumeration<NetworkInterface> netInterfaces = null;
		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
		}
		catch (Exception e) {
			return new HashSet<String>(0);
		}
		Set<String> hosts = new HashSet<String>();
		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = netInterfaces.nextElement();
			Enumeration<InetAddress> cardipaddress = ni.getInetAddresses();
			while (cardipaddress.hasMoreElements()) {
				InetAddress inetAddress = cardipaddress.nextElement();
				// Keeps only site-local (private-range) addresses, so loopback and public
				// addresses are not included.
				if (inetAddress.isSiteLocalAddress()) {
					hosts.add(inetAddress.getHostAddress());
				}
			}
		}
		return hosts;
	}

	public static String[] getAvailableIP() {
		String ips = System.getProperty("imap.rpc.availableIP");
		String[] availableIP = new String[0];
		if (ips != null) {
			// The property is a semicolon-separated list; when it is absent, the result is an
			// empty array.
			availableIP = ips.split(";");
		}
		return availableIP;
	}

	/**
	 * The threshold is in bytes. The 2 KB default applies only when CompressThreshold is absent,
	 * and in that case needCompress stays false.
	 */
	private static int compressThreshold = 2 * 1024;
	private static boolean needCompress = false;
	private static boolean isInitCompressThreshold = false;

	public static void initCompressThreshold() {
		if (!isInitCompressThreshold) {
			// The flag is set before parsing, so a bad value is logged once and never retried, and
			// the defaults stay in place.
			isInitCompressThreshold = true;
			String value = System.getProperty("CompressThreshold");
			try {
				if (value != null) {
					// The property is given in KB, so "4" becomes 4096 bytes and compression is
					// switched on.
					compressThreshold = Integer.valueOf(value) * 1024;
					needCompress = true;
				}
			}
			catch (Exception e) {
				log.error(e.toString(), e);
			}
		}
	}

	public static boolean isNeedCompress() {
		initCompressThreshold();
		return needCompress;
	}

	public static int getCompressThreshold() {
		initCompressThreshold();
		return compressThreshold;
	}

	public static long getMRBReadTimeOut() {
		return Long.getLong(MRB_READ_TIMEOUT, DEFAUT_MRB_READ_TIMEOUT);
	}

	public static long getEMReadTimeOut() {
		return Long.getLong(EM_READ_TIMEOUT, DEFAUT_EM_READ_TIMEOUT);
	}

	public static boolean enableAssistPool() {
		String enableAssistPool = System.getProperty(ENABLE_ASSIST_POOL);
		if (enableAssistPool != null) {
			// Boolean.getBoolean reads the same property again and returns true only for "true" in
			// any case. When the property is absent, the assist pool is enabled.
			return Boolean.getBoolean(ENABLE_ASSIST_POOL);
		}
		else {
			return true;
		}
	}

	private static final String MEMORY_OLD_USED_PERCENT = "memory.old.used.percent";
	private static final int CACHE_MEMORY_PERCENT = 20;

	/**
	 * 根据memory.old.used.percent检查队列长度是否超过允许的缓存大小，
	 * 剩余内存不足20%时使用lowMemorySize，否则使用highMemorySize
	 * 
	 * @return true is Ok
	 */
	public static boolean checkQueue(Collection queue, int highMemorySize, int lowMemorySize) {
		// Locks on the queue itself, so the size is read under the same monitor as any other code
		// that synchronizes on this collection.
		synchronized (queue) {
			// When the property is unset, the queue is always reported OK, whatever its size.
			Long memoryUsedPercent = Long.getLong(MEMORY_OLD_USED_PERCENT);
			if (memoryUsedPercent == null) {
				return true;
			}
			// With 85% used, 15% is free, which is below 20, so lowMemorySize applies. With
			// exactly 80% used, highMemorySize applies.
			boolean isMemoryNotEnough = (memoryUsedPercent != null && (100 - memoryUsedPercent) < CACHE_MEMORY_PERCENT);
			int maxCacheSize = isMemoryNotEnough ? lowMemorySize : highMemorySize;
			int currentSize = queue.size();
			// A queue whose size equals the limit still passes; only a strictly larger size fails.
			if (maxCacheSize < currentSize) {
				log.error(String.format(
					"checkQueue: ABNORMAL!!!, memoryUsedPercent=%s, cacheSize=%s currentSize=%s ",
					memoryUsedPercent, maxCacheSize, currentSize));
				return false;
			}
			return true;
		}
	}

	/**
	 * These caps are read once when the class loads and are in bytes. Integer.getInteger uses the
	 * default when the property is absent or not an integer.
	 */
	public final static int MAX_CONTENT_LEN = Integer.getInteger("imap.rpc.maxContentLen",
		100 * 1024 * 1024);// 默认100M
	public final static int MAX_RECORD_SIZE = Integer.getInteger(
		"imap.rpc.maxRecordSize", 20 * 1024 * 1024);// 默认20M

	public final static int MAX_TOKEN_SIZE = Integer.getInteger(
		"imap.rpc.maxTokenSize", 20 * 1024 * 1024);// 默认20M

	public final static int MAX_ATTACH_SIZE = Integer.getInteger(
		"imap.rpc.maxAttachSize", 50 * 1024 * 1024);// 默认50M
}
