/*
 * LRU memory level of size entries over a StoreCache. Memory misses load through the StoreCache,
 * which reads the store and then the loader. Writes go to the store first and then to memory, so a
 * failing store save leaves memory unchanged. Removes and clear act on memory first.
 */
package com.beldatra.base.framework.cache;

import java.util.Collection;
import java.util.Map;

/**
 * 二级缓存：内存中按LRU保留size个条目，其下是持久化缓存；写入和删除同时作用于两级
 * 
 * @param <K>：键
 * @param <V>：值
 */
public class TwoLevelCache<K, V> extends LruCache<K, V> {
	private final StoreCache<K, V> second;

	public TwoLevelCache(CacheDataStore<K, V> store, CacheDataLoader<K, V> loader, int size) {
		this(new StoreCache<K, V>(store, loader), size);
	}

	/**
	 * A separate constructor takes the StoreCache as a parameter because the loader passed to
	 * super must capture it, and no field can be read before super returns.
	 */
	private TwoLevelCache(final StoreCache<K, V> second, int size) {
		// 内存未命中时从持久化缓存读取
		super(new CacheDataLoader<K, V>() {
			public V load(K key) {
				return second.get(key);
			}

			public void loadAll(Collection<K> keys, Map<K, V> values) {
				second.getAll(keys, values);
			}
		}, size);
		this.second = second;
	}

	@Override
	public synchronized void put(K key, V value) {
		second.put(key, value);
		super.put(key, value);
	}

	@Override
	public synchronized void putAll(Map<K, V> map) {
		second.putAll(map);
		super.putAll(map);
	}

	/**
	 * The memory level's result is dropped; the caller gets the store's removed value.
	 */
	@Override
	public synchronized V remove(K key) {
		super.remove(key);
		return second.remove(key);
	}

	@Override
	public synchronized Collection<V> removeAll(Collection<K> keys) {
		super.removeAll(keys);
		return second.removeAll(keys);
	}

	@Override
	public synchronized void clear() {
		super.clear();
		second.clear();
	}
}
