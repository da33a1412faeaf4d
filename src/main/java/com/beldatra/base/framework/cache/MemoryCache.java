/*
 * Memory-backed cache that fills misses from a loader. It stores each value through wrap and reads
 * it back through unwrap, so a subclass chooses the map (bounded or plain) and the kind of
 * reference. Every public method is synchronized on the instance, and loading happens inside that
 * lock, so other callers wait while the loader runs. A stored value that unwraps to null counts as
 * a miss and is loaded again.
 */
package com.beldatra.base.framework.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存缓存：缺失的键通过加载数据取得；子类决定存放的映射和值的引用方式
 * 
 * @param <K>：键
 * @param <V>：值
 */
abstract class MemoryCache<K, V> implements Cache<K, V> {
	private final CacheDataLoader<K, V> loader;
	/**
	 * Holds the wrapped objects produced by wrap, not bare values; only unwrap may read them.
	 */
	private final Map<K, Object> map;

	protected MemoryCache(CacheDataLoader<K, V> loader, Map<K, Object> map) {
		this.loader = loader;
		this.map = map;
	}

	/**
	 * 超过maxSize时删除最早的条目；accessOrder为true时按访问顺序（LRU），否则按插入顺序（FIFO）
	 */
	protected static <K> Map<K, Object> boundedMap(final int maxSize, boolean accessOrder) {
		// The third argument picks access order, and removeEldestEntry runs after each put.
		// Example with maxSize 2: put a, put b, get a, put c. In FIFO mode a is dropped, because
		// it was inserted first. In LRU mode b is dropped, because the get moved a behind b.
		return new LinkedHashMap<K, Object>(16, 0.75f, accessOrder) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Object> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * 存放前包装值，默认强引用
	 */
	protected Object wrap(V value) {
		return value;
	}

	/**
	 * 取出包装的值，已回收时返回null
	 */
	@SuppressWarnings("unchecked")
	protected V unwrap(Object stored) {
		return (V) stored;
	}

	// 以下两个方法只操作内存映射，子类覆盖的公共方法不会被内部调用
	private V lookup(K key) {
		Object stored = map.get(key);
		// The null check keeps unwrap from seeing an absent key; unwrap can still return null when
		// a reference has been cleared.
		return null == stored ? null : unwrap(stored);
	}

	private V take(K key) {
		Object stored = map.remove(key);
		return null == stored ? null : unwrap(stored);
	}

	/**
	 * A null from the loader is not stored, so the next get for that key calls the loader again.
	 */
	public synchronized V get(K key) {
		V value = lookup(key);
		if (null == value) {
			value = loader.load(key);
			if (null != value) {
				map.put(key, wrap(value));
			}
		}
		return value;
	}

	/**
	 * Hits are copied directly, and all misses go to the loader in a single loadAll. Whatever the
	 * loader puts into loaded is cached and copied to values; keys it leaves out stay absent from
	 * values.
	 */
	public synchronized void getAll(Collection<K> keys, Map<K, V> values) {
		List<K> missing = new ArrayList<K>();
		for (K key : keys) {
			V value = lookup(key);
			if (null == value) {
				missing.add(key);
			} else {
				values.put(key, value);
			}
		}
		if (!missing.isEmpty()) {
			Map<K, V> loaded = new HashMap<K, V>();
			loader.loadAll(missing, loaded);
			for (Map.Entry<K, V> entry : loaded.entrySet()) {
				map.put(entry.getKey(), wrap(entry.getValue()));
			}
			values.putAll(loaded);
		}
	}

	public synchronized void put(K key, V value) {
		map.put(key, wrap(value));
	}

	public synchronized void putAll(Map<K, V> values) {
		for (Map.Entry<K, V> entry : values.entrySet()) {
			map.put(entry.getKey(), wrap(entry.getValue()));
		}
	}

	public synchronized V remove(K key) {
		return take(key);
	}

	/**
	 * Absent or collected entries are skipped, so the result can be shorter than keys and does not
	 * show which keys had values.
	 */
	public synchronized Collection<V> removeAll(Collection<K> keys) {
		List<V> removed = new ArrayList<V>();
		for (K key : keys) {
			V value = take(key);
			if (null != value) {
				removed.add(value);
			}
		}
		return removed;
	}

	public synchronized void clear() {
		map.clear();
	}
}
