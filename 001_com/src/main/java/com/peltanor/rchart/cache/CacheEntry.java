/*
 * Wraps a chart with its creation timestamp and a string key that is unique within the JVM.
 */
package com.peltanor.rchart.cache;

import com.peltanor.rchart.Chart;

public class CacheEntry {

	Chart chart;
	
	String key="";
	
	long timestamp=System.currentTimeMillis();
	
	private static long lastKey=0;

	public CacheEntry(Chart chart) {
		super();
		this.chart = chart;
		
		refreshTimestamp();
	}

	private synchronized void refreshTimestamp() {
		timestamp=System.currentTimeMillis();
		synchronized (CacheEntry.class) {
			// The class lock keeps keys strictly increasing, so two entries made at millisecond
			// 1000 get the keys "1000" and "1001".
			lastKey=Math.max(lastKey+1, this.timestamp);
			key=""+lastKey;
		}
	}
	
	public Chart getChart() {
		return chart;
	}
	
	public String getKey() {
		return key;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	
}
