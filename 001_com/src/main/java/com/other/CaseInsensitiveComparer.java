package com.other;

/**
 * Compares Strings without regards to upper/lower case.
 */
public class CaseInsensitiveComparer implements Comparer, Cloneable
{

    /**
     * Compares upper-cased copies in the order s2 to s1, so sorting with this is descending.
     */
    public int compare(Object o1, Object o2)
    {
        String s1 = (String)o1;
        String s2 = (String)o2;
        s1 = s1.toUpperCase();
        s2 = s2.toUpperCase();
        return s2.compareTo(s1);
    }
}
