/*
 * Static pass-throughs exposing the framework's configuration directory, bundle directory and
 * locale, so callers need not depend on Framework directly.
 */
package com.beldatra.external.dsf.base.framework;

import com.beldatra.base.framework.Framework;

import java.io.File;
import java.util.Locale;

/**
 * framework中部分对外接口的封装。
 *
 */
public class FrameworkExport {

	/**
	 * 获得框架系统配置文件所在的文件夹。
	 * @return 配置文件所在的文件夹
	 */
	public static File getConfigDir(){
		return Framework.getConfigDir();
	}
	
	public static File getBundleDir(){
		return Framework.getBundleDir();
	}
	
	public static Locale getLocale(){
		return Framework.getLocale();
	}
}
