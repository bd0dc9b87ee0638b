package com.other;

// Orders user fields by name, ignoring case (same order as ChartNameComparer).
public class UserFieldComparer implements Comparer
{

	public int compare(Object obj1, Object obj2)
	{
		UserField field1 = (UserField)obj1;
		UserField field2 = (UserField)obj2;
		// Arguments are swapped, as in the other name comparers.
		return field2.mName.toUpperCase().compareTo(field1.mName.toUpperCase());
	}
}
