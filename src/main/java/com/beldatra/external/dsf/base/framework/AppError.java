/*
 * Carries a named application error plus an optional map of detail entries keyed by id, each
 * holding one message string. The detail map is created on the first addDetail call, so every
 * reader checks for null and falls back to an empty collection, null, false or zero. String arrays
 * are stored as one message joined with a carriage return and split back on read. The internal
 * error code and description live in two reserved detail entries, with defaults when they are
 * absent.
 */
package com.beldatra.external.dsf.base.framework;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用自描述error
 */
public class AppError extends Exception {
	
	/**
	 * Joins array elements in array2string and splits them in string2array; an element that itself
	 * contains a carriage return reads back as several elements.
	 */
	private static final String STRING_SEPARATOR = "\r";
	private static final String ERROR_CODE = "com.beldatra.base.framework.apperror.errorcode";
	private static final String ERROR_DESC = "com.beldatra.base.framework.apperror.errordesc";
	public static final int APP_ERROR_UNKNOW = 9999;
	public static final String APP_ERROR_UNKNOW_DES = "AppError unknow error";
	private String name;
	/**
	 * Keyed by id, so adding the same id twice replaces the earlier entry.
	 */
	private Map<String,Info> detail;

	/**
	 * 用于构造error中的detail属性项
	 */
	public static class Info {
		public String id;
		public String message;
		public Info(String id,String message)
		{
			this.id = id;
			this.message = message;
		}
	}
	
	public AppError(String name)
	{
		this.name = name;
	}

	public AppError(String name,List<Info> detail)
	{
		this.name = name;
		if(detail!=null){
			for(Info info: detail){
				addDetail(info.id, info.message);
			}
		}
	}
	/**
	 * 检查该异常是否所需异常
	 * @param name 异常名称
	 * @return true: 是 false:否
	 */
	public boolean is(String name)
	{
		// Compares against the stored name, so an error built with a null name throws
		// NullPointerException here.
		return this.name.equals(name);
	}

	/**
	 * 获取异常名称
	 * 本英文名称为说明提供基础
	 * @return 异常名称
	 */
	public String getName(){
		return name;
	}
	
	public Collection<Info> getDetail(){
		if(detail != null) 
			return detail.values();
		else
			return Collections.emptyList();
	}
	
	public void addDetail(String id,String message){
		if(detail==null)
			detail = new ConcurrentHashMap<String, Info>();
		detail.put(id, new Info(id,message));
	}
	
	public void addDetail(String id,String[] array){
		if(detail==null)
			detail = new ConcurrentHashMap<String, Info>();
		detail.put(id, new Info(id,array2string(array)));
	}
	
	public String getDetail(String id){
		if(detail != null){
			Info val = detail.get(id);
			if(val != null)
				return val.message;
		}
		return null;
	}
	
	public String[] getDetailAsArray(String id){
		if(detail != null){
			Info val = detail.get(id);
			if(val != null)
				return string2array(val.message);
		}
		return null;
	}
	
	public boolean hasDetail(){
		return detail != null;
	}
	
	public boolean hasDetail(String id){
		if(detail != null)
			return detail.containsKey(id);
		return false;
	}
	
	public int getDetailCount(){
		if(detail != null)
			return detail.size();
		else return 0;
	}
	
	private static String array2string(String[] array){
		if(array == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<array.length;i++){
			// Example: {"a","b"} becomes "a\rb"; an empty or null array gives "".
			if(i>0) sb.append(STRING_SEPARATOR);
			sb.append(array[i]);
		}
		return sb.toString();
	}
	
	private static String[] string2array(String str){
		// An empty message reads back as an empty array; otherwise the split limit of -1 keeps
		// trailing empty elements, so "a\r" reads back as {"a",""}.
		if(str==null || str.length()==0)
			return new String[0];
		else 
			return str.split(STRING_SEPARATOR, -1);
	}
	
	
	
	public int getInternalErrorCode() {
		String err = getDetail(ERROR_CODE);
		if(err == null)
			return APP_ERROR_UNKNOW;
		// A stored code that is not a decimal integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(err);
	}

	public void setInternalErrorCode(int internalErrorCode) {
		addDetail(ERROR_CODE, ""+internalErrorCode);
	}

	public String getInternalErrorDesc() {
		String err = getDetail(ERROR_DESC);
		if(err != null)
			return err;
		return APP_ERROR_UNKNOW_DES;
	}

	public void setInternalErrorDesc(String internalErrorDesc) {
		// The concatenation turns a null description into the string "null", so the default
		// description is no longer returned afterwards.
		addDetail(ERROR_DESC, "" + internalErrorDesc);
	}
}
