/*
 * Orders FilterStruct entries by upper-cased filter name, with the operands swapped so names sort
 * descending.
 */
package com.other;

public class FilterNameComparer implements Comparer, Cloneable {
    
    public int compare(Object o1, Object o2) {
        FilterStruct fs1 = (FilterStruct)o1;
        FilterStruct fs2 = (FilterStruct)o2;
        String s1 = fs2.mFilterName.toUpperCase();
        return s1.compareTo(fs1.mFilterName.toUpperCase());
    }
}
