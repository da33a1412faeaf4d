/*
 * Properties whose keys may be written as ${name} and whose values may embed ${name} references,
 * which getProperty expands recursively by looking up each referenced key.
 */
package com.beldatra.external.dsf.base.framework.dao;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * 包含扩展字符解析的Properties类
 *
 */
public class ExtendProperties extends Properties {

	public String getProperty(String key) {
		key = getKey(key);
		String value = super.getProperty(key);
		// A missing key gives a null value, for which getExtend returns an empty list, so null is
		// returned unchanged.
		List<String> extendList = getExtend(value);
		
		for(String ext : extendList) {
			int index = value.indexOf(ext);
			String strStart = value.substring(0, index);
			String strEnd = value.substring(index + ext.length());
			
			// Each reference is replaced at its first occurrence by its own expanded value.
			// Example: with a=x and b=${a}/y, getProperty("b") finds "${a}", looks up a and
			// returns "x/y".
			value = strStart + getProperty(ext) + strEnd;
		}
		return value;
	}
	
	public Object setProperty(String key,String value) {
		if(value == null)
			return null;
		key = getKey(key);
		return super.setProperty(key, value);
	}
	
	private static String getKey(String key) {
		if(key == null)
			return null;
		// Example: "${db.url}" becomes "db.url"; any other key passes through unchanged.
		if(key.startsWith("${") && key.endsWith("}"))
			return key.substring(2, key.length() - 1);
		return key;
	}
	
	private static List<String> getExtend(String value) {
		List<String> extendList = new Vector<String>();
		if(value == null)
			return extendList;
		
		int startIndex = -1;
		int endIndex = -1;
		for(int i = 0; i < value.length(); i++) {
			startIndex = value.indexOf("${", endIndex);
			// Each search starts where the previous match ended; a missing "${" or an unclosed one
			// ends the scan.
			endIndex = value.indexOf("}", startIndex) + 1;
			
			if(startIndex < 0 || endIndex <= 0)
				return extendList;
			
			String ext = value.substring(startIndex, endIndex);
			extendList.add(ext);
		}
		return extendList;
	}
}
