package com.beldatra.base.framework.cache;

import java.util.Collection;
import java.util.Map;

/**
 * 数据加载
 * 
 * @param <K>：键
 * @param <V>：值
 */
public interface CacheDataLoader<K, V> {
	/**
	 * 加载数据
	 * 
	 * @param key：键
	 * @return 值
	 */
	V load(K key);

	/**
	 * 加载数据
	 * 
	 * @param keys：键
	 * @param values：值
	 */
	void loadAll(Collection<K> keys, Map<K, V> values);
}
