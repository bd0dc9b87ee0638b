package com.other;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Lists the available time zones with the current time in each.
 */
public class TimeZones implements Action {

    public void process(Request aRequest) {
		// Spit out a list of TimeZones.
		StringBuffer sb = new StringBuffer();
		String[] zones = TimeZone.getAvailableIDs();
			
		DateFormat zoneFormat = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
			
		sb.append("<TABLE>\n");
			
		for (int i = 0; i < zones.length; i++) {
			// One formatter is reused and its zone is reset each time. Every row shows the same
			// instant, HttpHandler.currentDate, in a different zone.
			zoneFormat.setTimeZone(TimeZone.getTimeZone(zones[i]));
			sb.append("<TR><TD><B>" + zones[i]  + "</B></TD><TD> - " + zoneFormat.format(HttpHandler.currentDate) + "</TD></TR>\n");
		}
	
		sb.append("</TABLE>\n");

		aRequest.mCurrent.put("zones", sb.toString());
    }
}
