package com.peltanor.rchart.cache;

import com.peltanor.rchart.Chart;

public class CacheEntry {

	Chart chart;
	
	String key="";
	
	long timestamp=System.currentTimeMillis();

	public CacheEntry(Chart chart) {
		super();
		this.chart = chart;
		
		refreshTimestamp();
	}

	private synchronized void refreshTimestamp() {
		timestamp=System.currentTimeMillis();
		key=""+this.timestamp;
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
