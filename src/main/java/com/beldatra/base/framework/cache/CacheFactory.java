package com.beldatra.base.framework.cache;

/**
 * Abstract so it is never instantiated directly; all members are static creation methods.
 */
public abstract class CacheFactory {
	/**
	 * 创建缓存
	 * 
	 * @param loader：加载数据
	 * @return
	 */
	public static <K, V> Cache<K, V> createStaticCache(CacheDataLoader<K, V> loader) {
		return new StaticCache<K, V>(loader);
	}

	/**
	 * 创建缓存
	 * 
	 * @param loader：加载数据
	 * @return
	 */
	public static <K, V> Cache<K, V> createWeakCache(CacheDataLoader<K, V> loader) {
		return new WeakCache<K, V>(loader);
	}

	/**
	 * 创建缓存
	 * 
	 * @param loader：加载数据
	 * @return
	 */
	public static <K, V> Cache<K, V> createSoftCache(CacheDataLoader<K, V> loader) {
		return new SoftCache<K, V>(loader);
	}

	/**
	 * 创建缓存
	 * 
	 * @param loader：加载数据
	 * @return
	 */
	public static <K, V> Cache<K, V> createLruCache(CacheDataLoader<K, V> loader, final int maxSize) {
		// maxSize is passed through unchanged, with no range check here.
		return new LruCache<K, V>(loader, maxSize);
	}

	/**
	 * 创建缓存
	 * 
	 * @param loader：加载数据
	 * @return
	 */
	public static <K, V> Cache<K, V> createFifoCache(CacheDataLoader<K, V> loader, int maxSize) {
		return new FifoCache<K, V>(loader, maxSize);
	}

	/**
	 * 创建缓存，使用持久化数据和加载数据
	 * 
	 * @param store：持久化数据
	 * @param loader：加载数据
	 * @return
	 */
	public static <K, V> Cache<K, V> createStoreCache(final CacheDataStore<K, V> store,
			final CacheDataLoader<K, V> loader) {
		return new StoreCache<K, V>(store, loader);
	}

	/**
	 * 创建二级缓存，同时使用内存缓存和持久化数据
	 * 
	 * @param store
	 *            ：持久化数据
	 * @param loader
	 *            ：加载数据
	 * @param size
	 *            ：内存缓存大小
	 * @return
	 */
	public static <K, V> Cache<K, V> createTwoLevelCache(final CacheDataStore<K, V> store,
			CacheDataLoader<K, V> loader, int size) {
		// The store and loader are passed as given; neither is checked for null here.
		return new TwoLevelCache<K, V>(store, loader, size);
	}
}
