/*
 * Exercises the caches built by CacheFactory with a loader that counts its calls and a store
 * backed by an in-memory HashMap. checkLoadOnce drives the static, weak and soft caches through
 * get, getAll and remove. Separate tests trace eviction in LRU and FIFO caches of size two, and
 * write-through in the store and two-level caches.
 */
package com.beldatra.base.framework.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CacheTest {
	/**
	 * Number of loader calls; JUnit makes a new test instance per method, so each test starts at
	 * zero.
	 */
	private int loads;

	private CacheDataLoader<String, String> loader = new CacheDataLoader<String, String>() {
		public String load(String key) {
			loads++;
			// new String gives each load a distinct object, so assertSame can tell a cached value
			// from a reloaded one.
			return new String("v" + key);
		}

		public void loadAll(Collection<String> keys, Map<String, String> values) {
			for (String key : keys) {
				values.put(key, load(key));
			}
		}
	};

	/**
	 * Backing map of store; tests read it directly to see what the cache wrote through.
	 */
	private Map<String, String> data = new HashMap<String, String>();

	private CacheDataStore<String, String> store = new CacheDataStore<String, String>() {
		public void init() {
		}

		public String load(String key) {
			return data.get(key);
		}

		public void loadAll(Collection<String> keys, Map<String, String> values) {
			for (String key : keys) {
				if (data.containsKey(key)) {
					values.put(key, data.get(key));
				}
			}
		}

		public void save(String key, String value) {
			data.put(key, value);
		}

		public void saveAll(Map<String, String> map) {
			data.putAll(map);
		}

		public String remove(String key) {
			return data.remove(key);
		}

		public Collection<String> removeAll(Collection<String> keys) {
			Collection<String> removed = new ArrayList<String>();
			for (String key : keys) {
				removed.add(data.remove(key));
			}
			return removed;
		}

		public void clear() {
			data.clear();
		}
	};

	/**
	 * Holding first keeps the value strongly reachable, so the weak and soft caches cannot drop it
	 * between the two gets; getAll then loads only the missing b (2 loads), and after remove a
	 * loads again (3).
	 */
	private void checkLoadOnce(Cache<String, String> cache) {
		String first = cache.get("a");
		assertSame(first, cache.get("a"));
		assertEquals(1, loads);
		Map<String, String> values = new HashMap<String, String>();
		cache.getAll(Arrays.asList("a", "b"), values);
		assertEquals("vb", values.get("b"));
		assertEquals(2, loads);
		assertEquals(first, cache.remove("a"));
		cache.get("a");
		assertEquals(3, loads);
	}

	@Test
	public void staticCache() {
		checkLoadOnce(CacheFactory.createStaticCache(loader));
	}

	@Test
	public void weakCache() {
		checkLoadOnce(CacheFactory.createWeakCache(loader));
	}

	@Test
	public void softCache() {
		checkLoadOnce(CacheFactory.createSoftCache(loader));
	}

	@Test
	public void lruEvictsLeastRecentlyUsed() {
		Cache<String, String> cache = CacheFactory.createLruCache(loader, 2);
		cache.get("1");
		cache.get("2");
		cache.get("1");
		cache.get("3");
		cache.get("1");
		assertEquals(3, loads);
		cache.get("2");
		assertEquals(4, loads);
	}

	@Test
	public void fifoEvictsOldest() {
		Cache<String, String> cache = CacheFactory.createFifoCache(loader, 2);
		cache.get("1");
		cache.get("2");
		cache.get("1");
		cache.get("3");
		cache.get("2");
		assertEquals(3, loads);
		cache.get("1");
		assertEquals(4, loads);
	}

	@Test
	public void storeCacheWritesThrough() {
		Cache<String, String> cache = CacheFactory.createStoreCache(store, loader);
		// A miss goes through the loader and is saved to the store, so data holds va and the
		// second get does not load.
		assertEquals("va", cache.get("a"));
		assertEquals("va", data.get("a"));
		cache.get("a");
		assertEquals(1, loads);
		cache.put("b", "x");
		assertEquals("x", cache.get("b"));
		assertEquals("x", cache.remove("b"));
		assertNull(data.get("b"));
		cache.clear();
		assertEquals(0, data.size());
	}

	@Test
	public void twoLevelCacheReadsBackFromStore() {
		// With capacity 1, getting b pushes a out of memory, so the next get of a reads the store
		// and sees the value changed there; loads stays at 1, from b alone.
		Cache<String, String> cache = CacheFactory.createTwoLevelCache(store, loader, 1);
		cache.put("a", "x");
		assertEquals("x", data.get("a"));
		cache.get("b");
		data.put("a", "y");
		assertEquals("y", cache.get("a"));
		assertEquals(1, loads);
		cache.remove("a");
		assertNull(data.get("a"));
	}

	@Test
	public void stringWeakCacheSharesInstances() {
		// One cache per name, and get hands back the first equal instance it saw; a blank string
		// comes back as the empty string.
		StringWeakCache cache = StringWeakCache.newInstance("test");
		assertSame(cache, StringWeakCache.newInstance("test"));
		String first = new String("abc");
		assertSame(first, cache.get(first));
		assertSame(first, cache.get(new String("abc")));
		assertEquals("", cache.get(" "));
	}
}
