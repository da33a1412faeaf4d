/*
 * In-memory cache whose bounded map drops the earliest inserted entry once maxSize is exceeded.
 */
package com.beldatra.base.framework.cache;

/**
 * 超过maxSize时删除最早放入的条目
 */
public class FifoCache<K, V> extends MemoryCache<K, V> {
	public FifoCache(CacheDataLoader<K, V> loader, int maxSize) {
		super(loader, MemoryCache.<K> boundedMap(maxSize, false));
	}
}
