package com.beldatra.base.framework.cache;

import java.util.Collection;
import java.util.Map;

/**
 * 缓存
 * 
 * @param <K>：键
 * @param <V>：值
 */
public interface Cache<K, V> {
	/**
	 * 取得值
	 * 
	 * @param key：键
	 * @return
	 */
	V get(K key);

	/**
	 * 批量取得值
	 * 
	 * @param keys：键
	 * @param values：值
	 * @return
	 */
	void getAll(Collection<K> keys, Map<K, V> values);

	/**
	 * 设置值
	 * 
	 * @param key：键
	 * @param value：值
	 * @return
	 */
	void put(K key, V value);

	/**
	 * 设置值
	 * 
	 * @param map：键值对
	 * @return
	 */
	void putAll(Map<K, V> map);

	/**
	 * 删除对应键值
	 * 
	 * @param key：键
	 * @return
	 */
	V remove(K key);

	/**
	 * 删除对应键值
	 * 
	 * @param keys：键
	 * @return
	 */
	Collection<V> removeAll(Collection<K> keys);

	/**
	 * 清除所有缓存
	 * 
	 */
	void clear();
}
