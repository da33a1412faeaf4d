/*
 * Checks that Activator.handleIp moves four RPC address properties to the masterIp read from the
 * setting file named by settingcfgpath, and moves the em address to the trust_port. It also checks
 * that the addresses stay as they were when there is no file or the file has no masterIp. Each
 * test builds fresh properties with instance and calls handleIp on them directly.
 */
package com.beldatra.base.framework;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class HandleIpTest {

	/**
	 * Removes both system properties after each test, so neither carries from one test into the
	 * next.
	 */
	@After
	public void clear() {
		System.clearProperty("settingcfgpath");
		System.clearProperty("imapcfgpath");
	}

	/**
	 * A null path leaves settingcfgpath unset, which covers the no-setting-file case; every
	 * address uses host oldmaster, so any rewrite shows up.
	 */
	private Properties instance(String settingcfgpath) {
		Properties props = new Properties();
		if (settingcfgpath != null) {
			props.setProperty("settingcfgpath", settingcfgpath);
		}
		props.setProperty("imap.rpc.em", "em://oldmaster:31032");
		props.setProperty("imap.url.mrb", "mdp://oldmaster:31030;mdps://oldmaster:31080");
		props.setProperty("imap.rpc.orb.ns", "corbaloc:iiop:oldmaster:900/NameService");
		props.setProperty("imap.url.orb", "iiop://oldmaster:901;corbaloc:iiop:oldmaster:900/NameService");
		return props;
	}

	@Test
	public void masterIpOfSettingFileRewritesAddressesAndPorts() throws Exception {
		File setting = File.createTempFile("setting", ".properties");
		Files.write(setting.toPath(), "masterIp=127.0.0.2\ntrust_port=31196\n".getBytes());
		Properties props = instance(setting.getPath());
		new Activator().handleIp(props);
		// Only em takes trust_port, so 31032 becomes 31196; the mdp, mdps and corba ports (31030,
		// 31080, 900, 901) keep their values and change host only.
		assertEquals("em://127.0.0.2:31196", props.getProperty("imap.rpc.em"));
		assertEquals("mdp://127.0.0.2:31030;mdps://127.0.0.2:31080", props.getProperty("imap.url.mrb"));
		assertEquals("corbaloc:iiop:127.0.0.2:900/NameService", props.getProperty("imap.rpc.orb.ns"));
		assertEquals("iiop://127.0.0.2:901;corbaloc:iiop:127.0.0.2:900/NameService", props.getProperty("imap.url.orb"));
	}

	@Test
	public void addressesStayWithoutSettingFileOrMasterIp() throws Exception {
		Properties props = instance(null);
		new Activator().handleIp(props);
		assertEquals("em://oldmaster:31032", props.getProperty("imap.rpc.em"));

		// An empty temporary file exists but has no masterIp, so handleIp must leave the addresses
		// alone.
		File setting = File.createTempFile("setting", ".properties");
		props = instance(setting.getPath());
		new Activator().handleIp(props);
		assertEquals("mdp://oldmaster:31030;mdps://oldmaster:31080", props.getProperty("imap.url.mrb"));
	}
}
