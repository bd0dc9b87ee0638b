package com.other;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class allows you to sort a Enumeration by passing the enumeration to the
 * constructor. Once you have a
 * SortedEnumeration object you can use all the Enumeration methods (hasMoreElements and
 * nextElement) and use the getAsVector() method to retrieve the sorted
 * enumeration as a Vector. When you call getAsVector() the SortedEnumeration
 * method returns a NEW Vector object so that you can walk through the list and
 * use index in your for loops instead of walking through the list of elements. (
 * See getAsVector() for additional information ) 
 * This class handles numbers, strings and Dates without any extra
 * sorting manipulation. But there is a constructor that allows you
 * to pass in any object you want to be sorted and a Comparer object. ( See
 * Comparer() for additional information ) This sorting algorithm is a merge sort.
 * Stability is guaranteed. 
 */
public class SortedEnumeration implements java.util.Enumeration {
	/**
	 * If any Dates, String or Numbers are sort and you simply want to sort them
	 * in reverse (ie. Zoo Salesman Carl Bill Alice Instead of Alice Bill Carl
	 * Zoo Salesman) just pass in a boolean to all constructors called reverse.
	 * True will turn on reverse sorting
	 */
	private boolean reverse = false;

	/**
	 * When set, this replaces the built-in Date, String and Number rules entirely, and reverse is
	 * ignored.
	 */
	private Comparer comparer = null;

	private Object[] elements = null;

	private int position = 0;

	/**
	 * Sort the entries in the Enumeration e.
	 * 
	 * @param e
	 *            An Enumeration of Dates, Strings, or Numbers
	 */
	public SortedEnumeration(Enumeration e) {
		this(e, null, false);
	}

	/**
	 * Sort the entries in the Enumeration e.
	 * 
	 * @param e
	 *            An Enumeration of Dates, Strings, or Numbers
	 * @param reverse
	 *            True if we want to sort in reverse.
	 */
	public SortedEnumeration(Enumeration e, boolean reverse) {
		this(e, null, reverse);
	}

	/**
	 * Sort the entries in the Enumeration e.
	 * 
	 * @param e
	 *            A Enumeration of objects you want sorted
	 * @param c
	 *            A class derived from Comparer that can compare the objects in
	 *            Enumeration e.
	 */
	public SortedEnumeration(Enumeration e, Comparer c) {
		this(e, c, false);
	}

	/**
	 * Sort the entries in the Enumeration e.
	 * 
	 * @param e
	 *            A Enumeration of objects you want sorted
	 * @param c
	 *            A class derived from Comparer that can compare the objects in
	 *            Enumeration e.
	 * @param reverse
	 *            True if we want to sort in reverse.
	 */
	public SortedEnumeration(Enumeration e, Comparer c, boolean reverse) {
		// The source enumeration is drained here and is exhausted afterwards. Sorting happens
		// once, so later changes to the source are not seen.
		this.reverse = reverse;
		this.comparer = c;
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		
		elements = new Object[v.size()];
		v.copyInto(elements);
		
		this.sort(elements);
	}

	/**
	 * mergeSort - sorts the range lowerBounds..upperBounds of the array
	 * using the merge sort algorithm.
	 */
    void mergeSort(Object[] a, int lowerBounds, int upperBounds) {
		// A one-element range is already sorted. This is the only base case, so callers must never
		// pass lowerBounds > upperBounds.
		if (lowerBounds == upperBounds)
			return;

		int count = upperBounds - lowerBounds + 1;
		// Example: bounds 4..7 give count 4 and mid 5, so the left half is temp[0..1] and the
		// right half is temp[2..3].
		int mid = (lowerBounds + upperBounds) / 2;

		mergeSort(a, lowerBounds, mid);
		mergeSort(a, mid + 1, upperBounds);

		Object[] temp = new Object[count];
		
		// Both halves are copied out first, because the merge writes back into the same slice of
		// a.
		for (int i = 0; i < count; i++)
			temp[i] = a[i + lowerBounds];

		int i1 = 0;
		// i1 and i2 index temp, relative to lowerBounds. i2 starts at the first element of the
		// right half.
		int i2 = mid - lowerBounds + 1;

		for (int i = 0; i < count; i++) {
			// Once the right half is used up, the rest comes from the left half. Once the left
			// half is used up, the rest comes from the right half.
			if (i2 <= upperBounds - lowerBounds) {
				if (i1 <= mid - lowerBounds) {
					// The right element is taken only when strictly preferred. Ties take the left
					// one, which keeps equal elements in input order.
					if (compareElements(temp[i1], temp[i2]) < 0) {
						a[i + lowerBounds] = temp[i2++];
					} else {
						a[i + lowerBounds] = temp[i1++];
					}
				}
				else {
					a[i + lowerBounds] = temp[i2++];
				}
			}
			else {
				a[i + lowerBounds] = temp[i1++];
			}
		}
	}

    void sort(Object[] theElements) {
		// Without this guard, mergeSort(0, -1) would recurse into ranges whose lower bound exceeds
		// the upper bound and never stop.
		if (theElements.length == 0)
			return;

		mergeSort(theElements, 0, theElements.length - 1);
	}

	/**
	 * compareElements - compareElements is a helper method that compares object
	 * a with object b.
	 * 
	 * @param a
	 *            Any object that this enumeration & class can handle such as
	 *            Date, Number, or String
	 * @param b
	 *            Any object that this enumeration & class can handle such as
	 *            Date, Number, or String
	 * 
	 * @return a negative value if b is placed before a; otherwise a is placed first
	 */
	private int compareElements(Object a, Object b) {
		// Sign convention: negative means b goes before a. Zero keeps the input order.
		if (comparer != null)
			return comparer.compare(a,b);

		if (a instanceof Date) {
			int result = 0;
			
			// The Date branch and the String branch both assume b has the same type as a. A
			// different type throws ClassCastException.
			if (((Date) a).before((Date) b))
				result = 1;

			else if (((Date) a).after((Date) b))
				result = -1;

			if (reverse)
				result = -1 * result;

			return result;
		}
		else if (a instanceof String) {
			if (reverse) {
				return a.toString().compareTo(b.toString());
			} else {
				return b.toString().compareTo(a.toString());
			}
		}
		else if (a instanceof Number) {
			double da = ((Number) a).doubleValue();
			double db = ((Number) b).doubleValue();

			int result = 0;
			if (da < db)
				result = -1;
			else if (da == db)
				result = 0;
			else
				result = 1;

			if (reverse)
				result = -1 * result;

			return result;
		}

		// for all other cases the elements are the same as far as we
		// are concerned.
		return 0;
	}

	/**
	 * hasMoreElements from the Enumeration interface. If you call
	 * getAsVector(), getAsVector will discard your current position in the
	 * vector. For example, let's say you have a SortedEnumeration called se and
	 * you walk halfway through the sorted enumeration now if you call
	 * getAsVector the SortedEnumeration will create a new vector whose pointer
	 * starts at 0 and you're still stuck at the middle of the old vector.
	 */
	public boolean hasMoreElements() {
		// An empty source gives false on the first call.
		if (position < elements.length)
			return true;
		else
			return false;
	}

	/**
	 * getAsVector -
	 * 
	 * @return A Vector containing the contents of the Enumeration passed in the
	 *         constructor. This Vector is a copy of the enumeration that has
	 *         been sorted.
	 */
	public Vector getAsVector() {
		// A new Vector is built on each call, and it does not move position.
		Vector v = new Vector();

		for (int i = 0; i < elements.length; i++) {
			v.addElement(elements[i]);
		}

		return v;
	}

	/**
	 * nextElement from Enumeration interface
	 */
	public Object nextElement() {
		// Callers must check hasMoreElements first, because past the end the array access throws.
		return elements[position++];
	}
}
