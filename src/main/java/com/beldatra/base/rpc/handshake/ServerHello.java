/*
 * Serializable data holder with no logic beyond getters and setters, carrying a version string, a
 * start time, optional upgrade endpoint details and an opaque byte attachment, so its wire form
 * depends on Java serialization and the fixed serialVersionUID values.
 */
package com.beldatra.base.rpc.handshake;

import com.beldatra.base.rpc.nio.NioTool;

import java.io.Serializable;

public class ServerHello implements Serializable {
	private static final long serialVersionUID = -4841930112051997066L;

	private String version = "xRPC-1.1";
	/**
	 * Field initializers run before either constructor body, so the no-arg constructor keeps the
	 * start time from NioTool while the two-arg constructor overwrites both the version and this
	 * value.
	 */
	private long startTime = NioTool.getStartTime();
	private RpcUpgradeInfo upgradeInfo;
	/**
	 * The setter stores the caller's array reference as given, so later changes to that array show
	 * through getAttach.
	 */
	private byte[] attach;

	public ServerHello() {
	}

	public ServerHello(String version, long startTime) {
		this.version = version;
		this.startTime = startTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public byte[] getAttach() {
		return attach;
	}

	public void setAttach(byte[] attach) {
		this.attach = attach;
	}

	public RpcUpgradeInfo getUpgradeInfo() {
		return upgradeInfo;
	}

	public void setUpgradeInfo(RpcUpgradeInfo upgradeInfo) {
		this.upgradeInfo = upgradeInfo;
	}

	/**
	 * The three-argument constructor leaves natIPs null until setNatIPs is called, and all ports
	 * are kept as strings rather than parsed numbers.
	 */
	public static class RpcUpgradeInfo implements Serializable {
		private static final long serialVersionUID = -8051153148423679900L;
		private String cauIP;
		private String cauCommonPort;
		private String cauSSLPort;
		private String[] natIPs;

		public RpcUpgradeInfo() {
		}

		public RpcUpgradeInfo(String cauIP, String cauCommonPort, String cauSSLPort) {
			this.cauIP = cauIP;
			this.cauCommonPort = cauCommonPort;
			this.cauSSLPort = cauSSLPort;
		}

		public String getCauIP() {
			return cauIP;
		}

		public void setCauIP(String cauIP) {
			this.cauIP = cauIP;
		}

		public String getCauCommonPort() {
			return cauCommonPort;
		}

		public void setCauCommonPort(String cauCommonPort) {
			this.cauCommonPort = cauCommonPort;
		}

		public String getCauSSLPort() {
			return cauSSLPort;
		}

		public void setCauSSLPort(String cauSSLPort) {
			this.cauSSLPort = cauSSLPort;
		}

		public String[] getNatIPs() {
			return natIPs;
		}

		public void setNatIPs(String[] natIPs) {
			this.natIPs = natIPs;
		}
	}
}
