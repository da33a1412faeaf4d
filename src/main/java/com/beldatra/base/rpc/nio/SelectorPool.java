/*
 * Keeps a shared pool of NIO selectors so they can be reused instead of opened for each use. get
 * takes a pooled selector or opens a new one, and put returns a selector to the pool or closes it
 * when the pool is full. The static counter spare tracks how many selectors are pooled: get lowers
 * it on reuse and put raises it on return.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SelectorPool {

	private static Log log = LogFactory.getLog(SelectorPool.class);

	protected static final int maxSelectors = 150;
	protected static AtomicInteger spare = new AtomicInteger(0);
	protected static ConcurrentLinkedQueue<Selector> selectors = new ConcurrentLinkedQueue<Selector>();

	public static final Selector get() throws IOException {

		// Only logs at the limit; get still hands out a selector.
		if (selectors.size() >= maxSelectors) {
			log.error("Spare value is " + spare + ", current selectors is "
					+ selectors.size());
		}

		Selector selector = null;
		try {
			if (selectors.size() > 0) {
				selector = selectors.poll();
			}
			// Null when the queue was empty, or when another thread polled the last entry between
			// the size check and this poll.
			if (selector == null) {
				selector = Selector.open();
			} else {
				spare.decrementAndGet();
			}
		} catch (NoSuchElementException x) {
			// No pooled selector available, open a new one.
			selector = Selector.open();
			return selector;
		} finally {
			if (selector == null) {
				log.error("Open a select failed.");
			}
		}
		return selector;
	}

	public static final void put(Selector selector) throws IOException {

		// For example, with spare at 150 the selector is closed instead of pooled.
		if (spare.get() < maxSelectors) {
			spare.incrementAndGet();
			selectors.offer(selector);
		} else {
			log.error("Spare is" + spare + ", current selectors "
					+ selectors.size() + " has meet the max limit "
					+ maxSelectors);
			selector.close();
		}
	}
}
