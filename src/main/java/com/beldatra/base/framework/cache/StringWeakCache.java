/*
 * Keeps named, shared registries that map each non-blank string to a weakly held copy, so equal
 * strings can be swapped for one stored instance. newInstance returns the same object for a
 * repeated name until removeInstance drops it, and get looks up or adds entries while locked on
 * the instance's own map.
 */
package com.beldatra.base.framework.cache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class StringWeakCache {
	// 同名的实例共用一个缓存
	private static Map<String, StringWeakCache> caches = new HashMap<String, StringWeakCache>();

	public static synchronized StringWeakCache newInstance(String name) {
		if (caches.containsKey(name)) {
			return caches.get(name);
		} else {
			StringWeakCache instance = new StringWeakCache(name);
			caches.put(name, instance);
			return instance;
		}
	}

	public static synchronized void removeInstance(String name) {
		caches.remove(name);
	}

	private Map<String, WeakReference<String>> stringBuf;
	private String name;

	private StringWeakCache(String name) {
		this.name = name;
		stringBuf = new WeakHashMap<String, WeakReference<String>>();
	}

	@Override
	public String toString() {
		return this.name;
	}

	public String get(String text) {
		if (null == text || text.trim().isEmpty()) {
			return "";
		}
		WeakReference<String> result = null;
		synchronized (this.stringBuf) {
			result = this.stringBuf.get(text);
			if (null == result) {
				result = new WeakReference<String>(text);
				this.stringBuf.put(text, result);
			}
		}
		// When an equal string is already stored, that earlier instance is returned instead of the
		// argument.
		return result.get();
	}
}
