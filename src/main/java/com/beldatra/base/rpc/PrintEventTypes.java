/*
 * Singleton timer task that records, per event type, how many milliseconds after the current
 * window start each record call happened. Every 30 seconds it logs all recorded offsets and starts
 * a new window. The instance schedules itself on a "PrintEvents" timer when the class is
 * initialised, with the first run immediately. record and the swap in run share the instance lock,
 * so each event lands in exactly one window.
 */
package com.beldatra.base.rpc;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintEventTypes extends TimerTask {

	private static final long LOG_PRINT_PERIOD = 30 * 1000L;

	/**
	 * Window start in epoch milliseconds. Offsets are relative to it, so an event 1500 ms after
	 * the window began is stored as 1500.
	 */
	public Long starttime = System.currentTimeMillis();
	private static Log log = LogFactory.getLog(PrintEventTypes.class);
	private Map<String, List<Long>> eventTypeCache = new ConcurrentHashMap<String, List<Long>>();
	private static PrintEventTypes instance = new PrintEventTypes();

	private PrintEventTypes() {
		Timer timer = new Timer("PrintEvents");
		timer.schedule(this, 0, LOG_PRINT_PERIOD);
	}

	public static PrintEventTypes getInstance() {
		return instance;
	}

	/**
	 * Hands back the current map and installs an empty one, so later record calls never write to
	 * the returned map.
	 */
	public synchronized Map<String, List<Long>> getEventTypeCache() {
		Map<String, List<Long>> recorded = eventTypeCache;
		eventTypeCache = new ConcurrentHashMap<String, List<Long>>();
		return recorded;
	}

	public synchronized void record(String eventType) {
		if (eventType == null)
			return;
		if (eventTypeCache.containsKey(eventType)) {
			eventTypeCache.get(eventType).add(System.currentTimeMillis() - starttime);
		}
		else {
			// Offsets for one type are kept in call order.
			List<Long> intervalList = Collections.synchronizedList(new LinkedList<Long>());
			intervalList.add(System.currentTimeMillis() - starttime);
			eventTypeCache.put(eventType, intervalList);
		}
	}

	@Override
	public void run() {
		try {
			long starttimeTmp;
			Map<String, List<Long>> eventTypeCache;
			// The start time and the map change under record's lock, so no event falls between.
			synchronized (this) {
				starttimeTmp = starttime;
				starttime = System.currentTimeMillis();
				eventTypeCache = getEventTypeCache();
			}
			StringBuilder sb = new StringBuilder();
			sb.append("starttime:" + starttimeTmp);
			Iterator<String> typeIterator = eventTypeCache.keySet().iterator();
			while (typeIterator.hasNext()) {
				String eventType = typeIterator.next();
				sb.append("\n" + eventType + ": ");
				List<Long> timeList = eventTypeCache.get(eventType);
				Iterator<Long> timeIterator = timeList.iterator();
				while (timeIterator.hasNext()) {
					Long interval = timeIterator.next();
					sb.append(interval + ", ");
				}
				// After logging, each list and then the map are cleared to release the window's
				// data. record already writes to the new map installed by the swap.
				timeList.clear();
				timeList = null;
			}
			log.warn(sb.toString());
			eventTypeCache.clear();
			eventTypeCache = null;
		}
		catch (Exception e) {
			log.warn("PrintEventTypes have problem.", e);
		}
	}
}
