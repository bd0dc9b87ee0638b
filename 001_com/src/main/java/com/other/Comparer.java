package com.other;

/**
 * Compares two objects for SortedEnumeration.
 */
public interface Comparer
{
	/**
	 * @return a negative value if b is placed before a; otherwise a is placed first
	 */
	public int compare(Object a, Object b);
}
