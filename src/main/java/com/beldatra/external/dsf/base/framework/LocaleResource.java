/*
 * Loads one properties file into a ResourceBundle and answers key lookups from it. One constructor
 * builds the path from the bundle directory, the bundle's symbolic name and the default locale;
 * the other takes a path directly. Both go through initPropertyResourceBundle, which skips a UTF-8
 * byte-order mark when the platform encoding is UTF-8. Lookups log and return null for a null key,
 * a missing bundle or a missing key.
 */
package com.beldatra.external.dsf.base.framework;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.base.framework.Framework;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;

public class LocaleResource
{
	private static Log log = LogFactory.getLog(LocaleResource.class);

	private static final String suffix = ".properties";

	private ResourceBundle rb = null;
    private static final int UTF8_MAGIC_1 = 0xef;
    private static final int UTF8_MAGIC_2 = 0xbb;
    private static final int UTF8_MAGIC_3 = 0xbf;

    /**
     * Read once per instance from the platform default; it only decides whether the BOM check
     * runs, while the reader below decodes with the default charset.
     */
    public String encoding = System.getProperty("file.encoding");

	/**
	 * 构造函数,读取bundle下当前locale对应的资源文件
	 */
	public LocaleResource(BundleContext context, String fileName) throws Exception
	{
		String locale = Locale.getDefault().toString();
		String budleName = context.getBundle().getSymbolicName();
		String root = Framework.getBundleDir() + File.separator + budleName;

		if(locale != null)
		{
			// Example: locale zh_CN and fileName "msg" give
			// <bundleDir>/<bundleName>/res/zh_CN/msg.properties.
			String resPath = root + "/res/" + locale + '/' + fileName + suffix;
			initPropertyResourceBundle(resPath);
		}
		else
		{
			log.warn("Don't set the locale,so the resources file don't foud !");
		}

	}

	/**
	 * 构造函数,读取指定路径的资源文件
     * @param absolutePath 绝对路径
	 * @throws Exception
	 */
	public LocaleResource(String absolutePath) throws Exception {
		initPropertyResourceBundle(absolutePath);
	}

	void initPropertyResourceBundle(String resPath) throws Exception {
		if (!FileUtil.checkReadFile(resPath)) {
			throw new Exception("check resPath failed.");
		}

		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(resPath));
			//utf-8编码下跳过文件开头的BOM
			if (encoding.equalsIgnoreCase("utf-8")) {
				// Marks the start of the stream so the three probe bytes can be pushed back with
				// reset when they are not a BOM.
				in.mark(0);
				int b1 = in.read();
				int b2 = in.read();
				int b3 = in.read();
				boolean noBOM = b1 != UTF8_MAGIC_1 || b2 != UTF8_MAGIC_2 || b3 != UTF8_MAGIC_3;
				if(noBOM)
					in.reset();
		    }
			rb = new PropertyResourceBundle(new InputStreamReader(in));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * 读取字符资源文件key对象
	 * @param keyName key名字value
	 * @return keyName在对应的properites文件的具体value
	 */
	public String getResourceValue(String keyName)
	{
		String value = null;
		if (keyName == null)
		{
			log.warn("keyName is null");
			return null;
		}

		try
		{
			if (rb != null)
			{
				// getString throws MissingResourceException for an absent key; the catch below
				// turns that into a logged warning and a null result.
				value = rb.getString(keyName);
			}
			else
			{
				log.warn("Don't found the resources.");
			}
		}
		catch (Exception e)
		{
			log.warn("",e);
		}
		return value;
	}
}
