/*
 * Declares a persistent key-value store whose operations mirror the cache's but may throw any
 * Exception, with init as a separate setup step.
 */
package com.beldatra.base.framework.cache;

import java.util.Collection;
import java.util.Map;

/**
 * 持久化数据
 * 
 * @param <K>：键
 * @param <V>：值
 */
public interface CacheDataStore<K, V> {
	/**
	 * 初始化
	 * 
	 * @throws Exception
	 */
	void init() throws Exception;

	V load(K key) throws Exception;

	/**
	 * Found entries go into the caller's map instead of being returned.
	 */
	void loadAll(Collection<K> keys, Map<K, V> values) throws Exception;

	void save(K key, V value) throws Exception;

	void saveAll(Map<K, V> map) throws Exception;

	V remove(K key) throws Exception;

	Collection<V> removeAll(Collection<K> keys) throws Exception;

	void clear() throws Exception;
}
