/*
 * Unbounded in-memory cache with strong references; entries stay until they are removed or
 * cleared.
 */
package com.beldatra.base.framework.cache;

import java.util.HashMap;

/**
 * 强引用缓存，条目一直保留直到删除
 */
public class StaticCache<K, V> extends MemoryCache<K, V> {
	public StaticCache(CacheDataLoader<K, V> loader) {
		super(loader, new HashMap<K, Object>());
	}
}
