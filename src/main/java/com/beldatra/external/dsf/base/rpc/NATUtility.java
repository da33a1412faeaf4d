/*
 * Maps an IP address to another address of the same host, using host map lines such as "host=ip1,
 * ip2" fetched once from a pluggable helper. A lazily created singleton holds the map lines, the
 * usage key and a per-address cache, and clearNatConfiguration drops it so all three are fetched
 * again. Each lookup first finds the line that lists the address, then picks either the value of
 * the line's usage key or the address whose byte-wise XOR with masterIp sorts lowest. The helper
 * is static, so it stays in place after a reset.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.INATUtillityHelper;
import com.beldatra.base.rpc.NATUtilityHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NATUtility {
	private static Log log = LogFactory.getLog(NATUtility.class);
	private static NATUtility instance;

	/**
	 * The instance is created lazily and with no locking; clearNatConfiguration sets it to null so
	 * that the next call builds a new one.
	 */
	private static NATUtility getInstance() {
		if (instance == null) {
			instance = new NATUtility();
		}
		return instance;
	}

	/**
	 * Get all the valid ip addresses, If the host have one ip address, the
	 * return array should contain 1 element, else include more than 1 element.
	 * If no matching line is found, return an empty array.
	 * 
	 * @param ipAddress
	 * @return array of the valid ip addresses.
	 */
	public static String[] getNATIps(String ipAddress) {
		return getInstance().getNATIpsImpl(ipAddress);
	}

	/**
	 * Get the valid ip address, If any error, return null.
	 * 
	 * @param ipAddress
	 * @return valid ip address string.
	 */
	public static String getValidIp(String ipAddress) {
		return getInstance().getValidIpImpl(ipAddress, null);
	}

	/**
	 * 
	 * @param ipAddress
	 * @param ipMapLines List<String>. Each line is as "host=ip1, ip2, ip3"
	 * @return String
	 */
	public static String getValidIp(String ipAddress, List<String> ipMapLines) {
		if (ipMapLines == null){
			log.error("getValidIP ipMapLines is null, return null");
			return null;
		}
		
		// A usage-key match is tried first, and only a null or empty result falls back to XOR
		// selection over the same lines.
		String validIp = getInstance().getValidIpUsageCfgImpl(ipAddress, null, ipMapLines);
		if (!("").equals(validIp) && null != validIp) {
			return validIp;
		}
		return getInstance().getValidIpImpl(ipAddress, ipMapLines);

	}

	public static String getValidIpUsageCfg(String ipAddress, URI dsURI) {
		return getInstance().getValidIpUsageCfgImpl(ipAddress, dsURI, null);
	}

	/**
	 * Get the valid ip address, If any error, return null.
	 * 
	 * @param ipAddress
	 * @return valid ip address string.
	 */
	public static String getValidIpByKey(String ipAddress, String usage) {
		return getInstance().getValidIpByKeyImpl(ipAddress, usage);
	}

	public static void clearNatConfiguration() {
		log.warn("clearNatConfiguration start");
		instance = null;
		log.warn("clearNatConfiguration end");
	}
	
	private String usage = null;
	/**
	 * Keyed by the input address only, so the first XOR result found for an address is returned on
	 * later calls until a reset.
	 */
	private Map<String, String> cache = new ConcurrentHashMap<String, String>();
	/**
	 * Reference address for XOR selection; it is static, so it is shared by all callers and kept
	 * across clearNatConfiguration.
	 */
	public static String masterIp = "";
	private List<String> ipMapLines = null;
	private static INATUtillityHelper helper = new NATUtilityHelper();

	/**
	 * Package-private hook for replacing the source of map lines, usage and address bytes.
	 */
	static void setHelper(INATUtillityHelper helper) {
		NATUtility.helper = helper;
	}

	static INATUtillityHelper getHelper() {
		if (helper == null) {
			helper = new NATUtilityHelper();
		}
		return helper;
	}

	private String[] getNATIpsImpl(String ipAddress) {
		log.warn("getNATIps start: ipAddress=" + ipAddress);
		List<String> ipMapLines = getIPMapLines();
		String line = getHostLineByIPAddress(ipMapLines, ipAddress);
		if (line == null) {
			log.error(String.format("getNATIpsImpl not find the line, will return []", ipAddress));
			return new String[0];
		}
		List<String> ipAddressList = getHostAllIPAddressFromLine(line);
		String[] ipAddressArray = convertList2Array(ipAddressList);
		log.warn("getNATIps end: ipAddressArray=" + Arrays.toString(ipAddressArray));
		return ipAddressArray;
	}

	private String getValidIpImpl(String ipAddress, List<String> ipMapLines) {
		log.warn("getValidIp start: ipAddress=" + ipAddress);
		String validIPAddress = null;

		if (cache.containsKey(ipAddress)) {
			validIPAddress = cache.get(ipAddress);
		} else {
			if (ipMapLines == null) {
				ipMapLines = getIPMapLines();
			}
			String line = getHostLineByIPAddress(ipMapLines, ipAddress);
			if (line != null) {
				List<String> ipAddressList = getHostAllIPAddressFromLine(line);
				// From all addresses on the host's line, picks the one that shares the most
				// leading bits with masterIp.
				validIPAddress = xorIPAddress(ipAddressList, masterIp);
				cache.put(ipAddress, validIPAddress);
			}
		}

		log.warn("getValidIp end: validIPAddress=" + validIPAddress);
		return validIPAddress;
	}

	private String getValidIpUsageCfgImpl(String ipAddress, URI dsURI, List<String> ipMapLines) {
		log.warn(String.format("getValidIpUsageCfg start: ipAddress=%s, dsURI=%s", ipAddress, dsURI));
		if (ipMapLines == null) {
			ipMapLines = getIPMapLines(dsURI);
		}
		String line = getHostLineByIPAddress(ipMapLines, ipAddress);

		if (line == null) {
			log.error("getValidIpUsageCfgImpl line=null");
			return null;
		}
		Properties properties = convertHostLine2Properties(line);

		// The usage key is fetched from the helper once per instance and then reused.
		String usage = getUsage();
		String validIPAddress = properties.getProperty(usage);
		log.warn("getValidIpUsageCfg end: validIPAddress=" + validIPAddress);
		return validIPAddress;
	}

	private String getValidIpByKeyImpl(String ipAddress, String usage) {
		log.warn(String.format("getValidIpUsageCfg start: ipAddress=%s, usage=%s", ipAddress, usage));
		List<String> ipMapLines = getIPMapLines();
		String line = getHostLineByIPAddress(ipMapLines, ipAddress);
		if (line == null) {
			log.error("getValidIpByKeyImpl line=null");
			return null;
		}
		Properties properties = convertHostLine2Properties(line);
		String validIP = properties.getProperty(usage);
		log.warn("getValidIpByKey end: validIP=" + validIP);
		return validIP;
	}

	private String[] convertList2Array(List<String> list) {
		String[] array = new String[0];
		if (list != null) {
			array = new String[list.size()];
			array = list.toArray(array);
		}
		return array;
	}

	private List<String> getHostAllIPAddressFromLine(String line) {
		// line format: host=ip1,ip2,ip3
		String parts[] = line.split(",");
		List<String> ipList = new Vector<String>();
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].contains("=")) {
					String ipAddress = parts[i].substring(parts[i].indexOf("=") + 1).trim();
					ipList.add(ipAddress);
				} else {
					String ipAddress = parts[i].trim();
					ipList.add(ipAddress);
				}
			}
		}
		return ipList;
	}

	static String xorIPAddress(List<String> ipAddressList, String loginIPAddress) {

		List<String> result = new ArrayList<String>();
		Map<String, String> xorMap = new ConcurrentHashMap<String, String>();
		try {

			// If the list is empty, or the first conversion throws and is logged, result stays
			// empty and get(0) throws IndexOutOfBoundsException.
			byte[] masterIpBytes = getHelper().convertHost2ByteArray(loginIPAddress);
			for (String aSlaveIp : ipAddressList) {
				byte[] slaveIpBytes = getHelper().convertHost2ByteArray(aSlaveIp);
				String xorString = xor(masterIpBytes, slaveIpBytes);
				result.add(xorString);

				// Addresses with equal XOR strings share a key, and the last such address wins.
				xorMap.put(xorString, aSlaveIp);
			}
		} catch (Exception e) {
			log.error("", e);
		}
		// The strings are zero-padded to three digits per byte, so the string sort matches a
		// numeric byte-by-byte comparison.
		Collections.sort(result);

		return xorMap.get(result.get(0));
	}

	private static String xor(byte[] masterIpBytes, byte[] host2Bytes) {
		String xorString = "";
		for (int i = 0; i < masterIpBytes.length; i++) {
			int result = (byte) (masterIpBytes[i] ^ host2Bytes[i]) & 0xFF;
			if (result < 10) { // 个位数
				xorString = xorString + ".00" + result;
			} else if (result < 100) {
				xorString = xorString + ".0" + result;
			} else {
				xorString = xorString + "." + result;
			}
		}
		// Drops the leading dot added before the first byte.
		xorString = xorString.substring(1);
		return xorString;
	}

	private String getHostLineByIPAddress(List<String> ipMapLines, String ipAddress) {
		String line = null;
		// The first line that lists the address among its values wins, so an address on several
		// lines resolves to the earliest one.
		for (String singleIPRow : ipMapLines) {
			List<String> ipList = getHostAllIPAddressFromLine(singleIPRow);
			if (ipList.contains(ipAddress)) {
				line = singleIPRow;
				break;
			}
		}
		if (line == null) {
			log.error(String.format("getHostLineByIPAddress cannot match the ipAddress, ipMapLines=%s, ipAddress=%s",
					ipMapLines, ipAddress));
		}
		return line;
	}

	private Properties convertHostLine2Properties(String line) {
		Properties properties = new Properties();
		// Only parts that contain "=" become entries; for example, "host=ip1, ip2" gives
		// {host=ip1}, and the bare ip2 is ignored.
		String items[] = line.split(",");
		if (null != items) {
			for (String item : items) {
				int index = item.indexOf("=");
				if (index >= 0) {
					String key = item.substring(0, index).trim();
					String value = item.substring(index + 1).trim();
					properties.setProperty(key, value);
				}
			}
		}
		return properties;
	}

	private String getUsage() {
		if (usage == null) {
			usage = getHelper().getUsage();
		}
		log.warn("getUsage:" + usage);
		return usage;
	}

	private List<String> getIPMapLines() {
		return getIPMapLines(null);
	}

	private List<String> getIPMapLines(URI dsURI) {
		// The lines are fetched only once per instance, so a dsURI passed after the first fetch
		// has no effect until clearNatConfiguration.
		if (ipMapLines == null) {
			ipMapLines = getHelper().getIPMapLines(dsURI);
		}

		return ipMapLines;
	}

}
