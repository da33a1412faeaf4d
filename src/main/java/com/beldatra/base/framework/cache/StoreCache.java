/*
 * Cache with no memory of its own: every call goes to the CacheDataStore. Values the store lacks
 * come from the loader and are saved back before they are returned. All methods are synchronized
 * on the instance, and any exception from the store or the loader is rethrown as
 * IllegalStateException with the cause kept.
 */
package com.beldatra.base.framework.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 持久化缓存：读写都经过持久化数据，持久化数据中没有的值通过加载数据取得并保存
 * 
 * @param <K>：键
 * @param <V>：值
 */
public class StoreCache<K, V> implements Cache<K, V> {
	private final CacheDataStore<K, V> store;
	private final CacheDataLoader<K, V> loader;

	/**
	 * init runs once here, before any other store call is possible; if init fails, construction
	 * fails.
	 */
	public StoreCache(CacheDataStore<K, V> store, CacheDataLoader<K, V> loader) {
		this.store = store;
		this.loader = loader;
		try {
			store.init();
		} catch (Exception e) {
			throw new IllegalStateException("cache store init failed", e);
		}
	}

	/**
	 * A null from the loader is returned without being saved, so the loader is asked again on the
	 * next get.
	 */
	public synchronized V get(K key) {
		try {
			V value = store.load(key);
			if (null == value) {
				value = loader.load(key);
				if (null != value) {
					store.save(key, value);
				}
			}
			return value;
		} catch (Exception e) {
			throw new IllegalStateException("cache store get failed", e);
		}
	}

	/**
	 * Keys the store returns null for are loaded together and saved with saveAll. Example: for
	 * keys a, b and c, suppose the store has a and the loader supplies b. Then b is saved, values
	 * receives a and b, and c is absent.
	 */
	public synchronized void getAll(Collection<K> keys, Map<K, V> values) {
		try {
			Map<K, V> stored = new HashMap<K, V>();
			store.loadAll(keys, stored);
			List<K> missing = new ArrayList<K>();
			for (K key : keys) {
				if (null == stored.get(key)) {
					missing.add(key);
				}
			}
			if (!missing.isEmpty()) {
				Map<K, V> loaded = new HashMap<K, V>();
				loader.loadAll(missing, loaded);
				store.saveAll(loaded);
				stored.putAll(loaded);
			}
			values.putAll(stored);
		} catch (Exception e) {
			throw new IllegalStateException("cache store getAll failed", e);
		}
	}

	public synchronized void put(K key, V value) {
		try {
			store.save(key, value);
		} catch (Exception e) {
			throw new IllegalStateException("cache store put failed", e);
		}
	}

	public synchronized void putAll(Map<K, V> map) {
		try {
			store.saveAll(map);
		} catch (Exception e) {
			throw new IllegalStateException("cache store putAll failed", e);
		}
	}

	/**
	 * Returns whatever the store reports as removed.
	 */
	public synchronized V remove(K key) {
		try {
			return store.remove(key);
		} catch (Exception e) {
			throw new IllegalStateException("cache store remove failed", e);
		}
	}

	public synchronized Collection<V> removeAll(Collection<K> keys) {
		try {
			return store.removeAll(keys);
		} catch (Exception e) {
			throw new IllegalStateException("cache store removeAll failed", e);
		}
	}

	public synchronized void clear() {
		try {
			store.clear();
		} catch (Exception e) {
			throw new IllegalStateException("cache store clear failed", e);
		}
	}
}
