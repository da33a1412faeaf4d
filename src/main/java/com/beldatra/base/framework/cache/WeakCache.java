/*
 * Cache that holds values through weak references in an unbounded map; a value the collector
 * clears reads as a miss and is loaded again, while its key stays mapped.
 */
package com.beldatra.base.framework.cache;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 弱引用缓存，值被回收后再次读取时重新加载
 */
public class WeakCache<K, V> extends MemoryCache<K, V> {
	public WeakCache(CacheDataLoader<K, V> loader) {
		super(loader, new HashMap<K, Object>());
	}

	@Override
	protected Object wrap(V value) {
		return new WeakReference<V>(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected V unwrap(Object stored) {
		return ((WeakReference<V>) stored).get();
	}
}
