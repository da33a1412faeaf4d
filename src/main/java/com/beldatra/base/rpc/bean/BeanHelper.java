/*
 * Reads and writes named properties on either a Map or a JavaBean-style object through one set of
 * static calls. A Map is handled directly by key. Any other object goes through a BeanInfo built
 * by reflection for its class and kept in a shared cache, so later calls for the same class reuse
 * that analysis. Property names come back as strings, with Map keys converted through toString.
 */
package com.beldatra.base.rpc.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bean帮助类
 * 
 */
public class BeanHelper {

	// 缓存Bean的信息
	private static final Map<Class<?>, BeanInfo> beanInfoCache = new ConcurrentHashMap<Class<?>, BeanInfo>();

	/**
	 * The first request for a class builds its BeanInfo and stores it; later calls for that class
	 * read the stored one.
	 */
	private static BeanInfo getBeanInfo(final Class<?> cls) {
		BeanInfo info = beanInfoCache.get(cls);
		if (info == null) {
			info = new BeanInfo(cls);
			beanInfoCache.put(cls, info);
		}
		return info;
	}

	public static final Object getProperty(final Object bean,
			final String name) {
		if (bean instanceof Map) {
			return ((Map) bean).get(name);
		}
		// An unknown name yields null here, because BeanInfo returns null when it has no entry for
		// the name.
		return getBeanInfo(bean.getClass()).getProperty(bean, name);
	}

	public static final void setProperty(final Object bean, final String name,
			final Object value) {
		if (bean instanceof Map) {
			((Map) bean).put(name, value);
		} else {
			// A name with no matching property, or one with no setter, is ignored without an
			// error.
			getBeanInfo(bean.getClass()).setProperty(bean, name, value);
		}
	}

	public static final Class<?> getPropertyType(final Object bean,
			final String name) {
		if (bean instanceof Map) {
			// Map values carry no declared type, so every key reports Object.
			return Object.class;
		}
		return getBeanInfo(bean.getClass()).getPropertyType(name);
	}

	public static final Class<?> getElementType(final Object bean,
			final String name) {
		// Unlike the other accessors, a Map gets no special branch here and is analysed by its
		// class like any bean.
		return getBeanInfo(bean.getClass()).getElementType(name);
	}

	public static final List<String> getReadablePropertyNames(final Object bean) {
		if (bean instanceof Map) {
			return getMapKeys((Map) bean);
		}
		return getBeanInfo(bean.getClass()).getReadablePropertyNames();
	}

	public static final List<String> getWritablePropertyNames(final Object bean) {
		if (bean instanceof Map) {
			return getMapKeys((Map) bean);
		}
		return getBeanInfo(bean.getClass()).getWritablePropertyNames();
	}

	/**
	 * 创建Bean对象（包括Map映射）
	 * 
	 * @param <T>
	 * @param beanClass
	 * @return
	 */
	public static final <T> T createBean(final Class<T> beanClass) {
		try {
			// Needs an accessible no-argument constructor; any reflective failure is rethrown
			// wrapped in a RuntimeException.
			return beanClass.newInstance();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取Map映射的Key集合
	 * 
	 * @param map
	 * @return
	 */
	private static List<String> getMapKeys(final Map map) {
		final Set keySet = map.keySet();
		final List<String> result = new ArrayList<String>(keySet.size());
		for (final Object key : keySet) {
			result.add(key.toString());
		}
		return result;
	}

}
