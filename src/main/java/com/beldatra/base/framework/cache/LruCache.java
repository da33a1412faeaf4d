/*
 * Bounded in-memory cache: each read or write refreshes an entry, and beyond maxSize the least
 * recently used entry is dropped.
 */
package com.beldatra.base.framework.cache;

/**
 * 超过maxSize时删除最久未使用的条目
 */
public class LruCache<K, V> extends MemoryCache<K, V> {
	public LruCache(CacheDataLoader<K, V> loader, int maxSize) {
		super(loader, MemoryCache.<K> boundedMap(maxSize, true));
	}
}
