/*
 * Cache that holds values through soft references in an unbounded map; a value the collector
 * clears reads as a miss and is loaded again, while its key stays mapped.
 */
package com.beldatra.base.framework.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 软引用缓存，内存不足时值被回收，再次读取时重新加载
 */
public class SoftCache<K, V> extends MemoryCache<K, V> {
	public SoftCache(CacheDataLoader<K, V> loader) {
		super(loader, new HashMap<K, Object>());
	}

	@Override
	protected Object wrap(V value) {
		return new SoftReference<V>(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected V unwrap(Object stored) {
		return ((SoftReference<V>) stored).get();
	}
}
