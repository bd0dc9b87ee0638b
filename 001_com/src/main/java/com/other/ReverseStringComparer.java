/*
 * Sorts strings in descending order, so "b" comes before "a".
 */
package com.other;

public class ReverseStringComparer implements Comparer
{
	public int compare( Object a, Object b )
	{
		String s1 = (String)a;
		String s2 = (String)b;

		return s2.compareTo(s1);
	}
}
