package com.beldatra.base.sysconfigure;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.external.dsf.base.framework.IConfigTool;

import java.util.Properties;

/**
 * Reads the setting file that the system property settingcfgpath names (a properties file), anew
 * on each lookup: masterIp, and per service or database &lt;name&gt;.ip, &lt;name&gt;.port,
 * &lt;name&gt;.user, &lt;name&gt;.password. A database lookup whose key is missing throws, so
 * callers fall back to their own configuration.
 */
public class ConfigTool implements IConfigTool {

	private static final ConfigTool instance = new ConfigTool();

	public static ConfigTool getConfigTool() {
		return instance;
	}

	private Properties load() {
		return FileUtil.loadProperties(System.getProperty("settingcfgpath"));
	}

	private String lookup(String name, String key) {
		String value = load().getProperty(name + "." + key);
		if (value == null) {
			throw new IllegalArgumentException(name + "." + key + " not in setting file "
					+ System.getProperty("settingcfgpath"));
		}
		return value;
	}

	public String getMasterIp() {
		return load().getProperty("masterIp");
	}

	public String getDBServerIPByServiceName(String dbServiceMacroName) {
		return lookup(dbServiceMacroName, "ip");
	}

	public String getDBServerPortByServiceName(String dbServiceMacroName) {
		return lookup(dbServiceMacroName, "port");
	}

	public String getDBUserByDBName(String sDBName) {
		return lookup(sDBName, "user");
	}

	public String getDBPasswordByDBName(String sDBName) {
		return lookup(sDBName, "password");
	}
}
