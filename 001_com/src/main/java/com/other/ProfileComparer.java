/*
 * Orders UserProfile records by mLastRequestDate, smallest first when the direction is
 * SORT_ASCENDING, with reverse negating the result. compare passes the stored direction and
 * reverse flag to compareProfiles, which compares the two numeric request dates.
 */
package com.other;

public class ProfileComparer implements Comparer, Cloneable {
	

	/**
	 * Direction values; the no-argument constructor uses SORT_ASCENDING.
	 */
	public static int SORT_DESCENDING = -1;
	public static int SORT_ASCENDING = 1;	
	private int sortDirection;
	private boolean reverse = false;


	public ProfileComparer() {
		sortDirection = SORT_ASCENDING;
	}


	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public ProfileComparer(int direction) {
		sortDirection = direction;
	}
	
	public void setSortDirection(int direction) {
		sortDirection = direction;
	}
	
	public int getSortDirection() {
		return sortDirection;
	}
	
	/**
	 * A tie returns 0 whichever way reverse is set, since negating 0 leaves 0.
	 */
	private int compareProfiles(Object src, Object dest, int direction, boolean rev) {
		int val = 0;
		UserProfile p1 = (UserProfile) src;
		UserProfile p2 = (UserProfile) dest;
		if (direction == SORT_ASCENDING) {			
			if (p1.mLastRequestDate < p2.mLastRequestDate) {
				val = -1;
			} else if (p1.mLastRequestDate == p2.mLastRequestDate) {
				val = 0;			
			} else {
				val = 1;
			}
		} 
		if (rev) {
			return -1 * val;
		} 
		return val;
	}
	

	public int compare(Object obj1, Object obj2) {
		return compareProfiles(obj1, obj2, sortDirection, reverse);		
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("sort: " + sortDirection + "\n");
		if (reverse) {
			sb.append("reverse\n");
		}
		return sb.toString();
	}





}
