/*
 * Keeps chart entries in a synchronized list, finds or removes them by key, and purges old ones
 * each time an entry is added.
 */
package com.peltanor.rchart.cache;

import java.util.Vector;

public class ChartCache {

	long timeoutMillis = 60 * 1000;
	long lastPurge = System.currentTimeMillis();
	Vector entries;

	public ChartCache() {
		super();
		entries = new Vector();
	}

	public synchronized void add(CacheEntry entry) {
		entries.add(entry);
		this.evict(this.timeoutMillis);
	}

	public synchronized void remove(String key) {

		for (int i = entries.size() - 1; i >= 0; i--) {

			CacheEntry entry = (CacheEntry) entries.elementAt(i);

			if (entry.getKey().equalsIgnoreCase(key)) {
				entries.remove(i);
				break;
			}

		}
	}

	public synchronized CacheEntry find(String key) {

		// Scans from the end, so the most recently added match wins; keys compare
		// case-insensitively.
		for (int i = entries.size() - 1; i >= 0; i--) {

			CacheEntry entry = (CacheEntry) entries.elementAt(i);

			if (entry.getKey().equalsIgnoreCase(key)) return entry;

		}

		return null;

	}

	/**
	 * Purges older entries in the cache
	 */

	public synchronized void evict(long timeoutMillis) {

		long actualtime = System.currentTimeMillis();

		// A purge runs at most once per timeout interval, 60 seconds, whatever argument is passed;
		// with lastPurge 0 and the time now 30000, it returns at once.
		if (this.lastPurge + this.timeoutMillis > actualtime) return;

		this.lastPurge = System.currentTimeMillis();

		// Walking backwards keeps each removal from shifting entries that have not been visited
		// yet.
		for (int i = entries.size() - 1; i >= 0; i--) {

			CacheEntry entry = (CacheEntry) entries.elementAt(i);

			if (entry.getTimestamp() + timeoutMillis < actualtime) {
				entries.remove(i);
			}

		}
	}

}
