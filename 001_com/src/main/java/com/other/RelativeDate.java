/*
 * Represents a point in time either as a formula of signed offsets, such as "-2 weeks +1d", or as
 * a fixed Date. The String constructor runs calculateDeltas to turn the tokens into the delta
 * fields. If that throws, it parses the text as an absolute date instead. getDate applies the
 * deltas to the current time, or to absoluteDate when one is set, on every call. With no base
 * date, a relative value therefore moves with the clock; getTime, equals, before and after all go
 * through getDate.
 */
package com.other;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * RelativeDate holds either a date expressed as a relative formula
 * (offsets from the current or a base date) or an absolute date.
 */
public class RelativeDate implements Cloneable {
	/**
	 * When non-null, this marks the value as relative; getDate, encodeVal, toString and
	 * fixDateInput all branch on it.
	 */
	public String relFormula = null;
	public Date absoluteDate = null;
	
	public static final String MONTHSTART = "MONTHSTART";
	public static final String MONTHEND = "MONTHEND";
	
	/**
	 * Offsets accumulated by calculateDeltas across tokens; getDate uses them only while
	 * relFormula is non-null.
	 */
	public int deltaSeconds = 0;
	public int deltaMinutes = 0;
	public int deltaHours = 0;
	public int deltaDays = 0;
	public int deltaWeeks = 0;
	public int deltaMonths = 0;
	public int deltaYears = 0;
	
	public static long HOUR_MILLIS = 60 * 60 * 1000;
	public static long MINUTE_MILLIS = 60 * 1000;
	public static long SECOND_MILLIS = 1000;
	
	public RelativeDate() {
	}
	
	/**
	 * RelativeDate attempts to parse "deltaFormula" as a relative date.
	 * If it fails it assumes it is just an absolute date.
	 */
	public RelativeDate(String deltaFormula) {
		relFormula = new String(deltaFormula);
		try {
			// Deltas parsed before a failing token stay set, but clearing relFormula below makes
			// getDate ignore them.
			calculateDeltas(deltaFormula);
		}
		catch (Exception ex) {
			relFormula = null;
			// Falls back to the legacy Date(String) parser; if that rejects the text too, its
			// IllegalArgumentException leaves the constructor.
			absoluteDate = new Date(deltaFormula);
		}
	}
	
	public RelativeDate(long millis) {
		absoluteDate = new Date(millis);
	}
	
	public RelativeDate(Date absDate) {
		absoluteDate = absDate;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the same absoluteDate instance.
	 */
	public Object clone () throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String fixDateInput(UserProfile user) {
		if (relFormula != null) {
			return relFormula;
		}
		return ModifyBug.fixDateInput(absoluteDate, user);
	}
	
	public String encodeVal() {
		if (relFormula != null) {
			return relFormula;
		}
		// Absolute values encode as epoch milliseconds, e.g. "1000" for one second after the
		// epoch.
		return(""+absoluteDate.getTime());
	}
	
	public Date getDate() {
		if (relFormula == null) {
			return(absoluteDate);
		}
		else {
			Calendar calFrom = Calendar.getInstance();
			// An absoluteDate alongside a formula serves as the base instead of now.
			if(absoluteDate != null){
				calFrom.setTime(absoluteDate);
			}
			// Larger units go first: with a base of 31 January, +1 month clamps to the end of
			// February before any day offset is added.
			if (deltaYears != 0) {
				calFrom.add(Calendar.YEAR,deltaYears);
			}
			if (deltaMonths != 0) {
				calFrom.add(Calendar.MONTH,deltaMonths);
			}
			if (deltaWeeks != 0) {
				calFrom.add(Calendar.WEEK_OF_YEAR,deltaWeeks);
			}
			if (deltaDays != 0) {
				calFrom.add(Calendar.DAY_OF_YEAR,deltaDays);
			}
			if (deltaHours != 0) {
				calFrom.add(Calendar.HOUR,deltaHours);
			}
			if (deltaMinutes != 0) {
				calFrom.add(Calendar.MINUTE,deltaMinutes);
			}
			if (deltaSeconds != 0) {
				calFrom.add(Calendar.SECOND,deltaSeconds);
			}
			return(calFrom.getTime());
		}
	}
	
	public long getTime() {
		return(getDate().getTime());
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections comparing RelativeDate objects
	 * won't use it; a null chkDate throws NullPointerException.
	 */
	public boolean equals(Date chkDate) {
		if (getTime() == chkDate.getTime()) {
			return(true);
		}
		return(false);
	}

	public boolean before(Date chkDate) {
		if (getTime() < chkDate.getTime()) {
			return(true);
		}
		return(false);
	}
	
	public boolean after(Date chkDate) {
		if (getTime() > chkDate.getTime()) {
			return(true);
		}
		return(false);
	}
	
	public void calculateDeltas(String deltaFormula) throws Exception {
		String token = "";
		String tokenType = "";
		// Blank input is rejected before tokenizing, with an empty token and type in the message.
		if (deltaFormula == null || deltaFormula.trim().length() == 0) {
			throw(new Exception("Invalid Relative Date: "+token+" "+tokenType));
		}
		try {
			StringTokenizer st = new StringTokenizer(deltaFormula);
			while (st.hasMoreTokens()) {
				// Tokens split on whitespace and are upper-cased, so "2 Days" and "2days" both
				// parse.
				token = st.nextToken().toUpperCase();
				tokenType = null;
				
				// TODAY and NOW add no offset.
				if (token.equals("TODAY") || token.equals("NOW")) {
					continue;
				}
				else if (token.equals("YESTERDAY")) {
					deltaDays = deltaDays - 1;
				}
                else if (token.equals(MONTHSTART)) {
                    Calendar cal = Calendar.getInstance();
                    if(absoluteDate == null){
                        cal.setTime(new Date());
                    }
                    else{
                        cal.setTime(absoluteDate);
                    }
                    // Example: on the 17th, delta is -(17-1) = -16, landing on the 1st.
                    int curDay = cal.get(Calendar.DAY_OF_MONTH);
                    //Day of month starts at 1, so day 1 needs no offset
                    int delta = -(curDay-1);
                    deltaDays+=delta;
                }
                else if (token.equals(MONTHEND)) {
                    Calendar cal = Calendar.getInstance();
                    if(absoluteDate == null){
                        cal.setTime(new Date());
                    }
                    else{
                        cal.setTime(absoluteDate);
                    }
                    // In a 30-day month on the 17th, delta is 30-17 = 13, landing on the 30th.
                    int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int curDay = cal.get(Calendar.DAY_OF_MONTH);
                    int delta = lastDay-curDay;
                    deltaDays+=delta;
                }
				else {
					int dlt = 1;
					// A leading sign sets the multiplier; with no sign the amount counts as
					// positive.
					if (token.charAt(0) == '+' || token.charAt(0) == '-') {
						if (token.charAt(0) == '-') {
							dlt = -1;
						}
						token = token.substring(1);
					}
					// Splits at the first character above '9', so "3DAYS" gives amount "3" and
					// type "DAYS"; the shortened token ends the loop after that split.
					for (int t = 0; t < token.length(); t++) {
						if (token.charAt(t) > '9') {
							tokenType = token.substring(t);
							token = token.substring(0,t);
						}
					}
					// With no letters attached, the unit is the next token, as in "2 WEEKS"; a
					// missing one throws NoSuchElementException, caught below.
					if (tokenType == null) {
						tokenType = st.nextToken().toUpperCase();
					}
					// Strips a plural S, so "HOURS" becomes "HOUR" and "MINS" becomes "MIN", while
					// a lone "S" stays seconds.
					if (tokenType.length() > 1 && tokenType.endsWith("S")) {
						tokenType = tokenType.substring(0,tokenType.length()-1);
					}
					
					// M means months; minutes need MIN or MINUTE.
					if (tokenType.equals("Y") || tokenType.equals("YEAR")) {
						int yrInt = Integer.parseInt(token);
						deltaYears = deltaYears + ((yrInt*dlt));
					}
					else if (tokenType.equals("M") || tokenType.equals("MONTH")) {
						int moInt = Integer.parseInt(token);
						deltaMonths = deltaMonths + ((moInt*dlt));
					}
					else if (tokenType.equals("W") || tokenType.equals("WEEK")) {
						int wkInt = Integer.parseInt(token);
						deltaWeeks = deltaWeeks + ((wkInt*dlt));
					}
					else if (tokenType.equals("D") || tokenType.equals("DAY")) {
						int dyInt = Integer.parseInt(token);
						deltaDays = deltaDays + ((dyInt*dlt));
					}
					else if (tokenType.equals("H") || tokenType.equals("HOUR")) {
						int hrInt = Integer.parseInt(token);
						deltaHours = deltaHours + ((hrInt*dlt));
					}
					else if (tokenType.equals("MIN") || tokenType.equals("MINUTE")) {
						int minInt = Integer.parseInt(token);
						deltaMinutes = deltaMinutes + ((minInt*dlt));
					}
					else if (tokenType.equals("S") || tokenType.equals("SECOND")) {
						int secInt = Integer.parseInt(token);
						deltaSeconds = deltaSeconds + ((secInt*dlt));
					}
					else {
						throw(new Exception("Invalid Relative Date: "+token+" "+tokenType));
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure, including NumberFormatException from a non-numeric amount, is rethrown
			// with the offending token and unit.
			throw(new Exception("Invalid Relative Date: "+token+" "+tokenType));
		}
	}
	
	/**
	 * This method returns the number of milliseconds represented by the
	 * time value (hours, minutes, seconds) of a relative date.
	 */
	public long sameDayOffset() {
		long offset = 0;
		// Example: 2 hours and -30 minutes give 7,200,000 - 1,800,000 = 5,400,000 ms; days and
		// larger units are not included.
		if (deltaHours != 0) 		offset += ((long)deltaHours)*HOUR_MILLIS;
		if (deltaMinutes != 0) 		offset += ((long)deltaMinutes)*MINUTE_MILLIS;
		if (deltaSeconds != 0) 		offset += ((long)deltaSeconds)*SECOND_MILLIS;
		return(offset);
	}
	
	public String toRelativeString() {
		StringBuffer sb = new StringBuffer();
		// Debug form: the formula, then the deltas in the order years, months, weeks, days, hours,
		// minutes, seconds, then absoluteDate.
		sb.append("[");
		sb.append(relFormula);
		sb.append(", (");
		sb.append(deltaYears);
		sb.append(",");
		sb.append(deltaMonths);
		sb.append(",");
		sb.append(deltaWeeks);
		sb.append(",");
		sb.append(deltaDays);
		sb.append(",");
		sb.append(deltaHours);
		sb.append(",");
		sb.append(deltaMinutes);
		sb.append(",");
		sb.append(deltaSeconds);
		sb.append("),");
		sb.append(absoluteDate);
		sb.append("]");
		return(sb.toString());
	}
	
	public String toString() {
		if (relFormula != null) {
			return(relFormula);
		}
		else {
			return(absoluteDate.toString());
		}
	}
}
