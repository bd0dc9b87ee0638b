/*
 * Walks an object array in index order as a legacy Enumeration, keeping position as its only
 * state. nextElement throws NoSuchElementException past the end. The array is held by reference,
 * so later writes to it show through.
 */
package com.d.tokenizer;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ArrayEnumeration implements Enumeration {
    private Object[] array;
    private int position = 0;
    public ArrayEnumeration(Object[] array) {
        this.array = array;
    }
    public boolean hasMoreElements() {
        return position < array.length;
    }
    public Object nextElement() throws NoSuchElementException {
        if (position >= array.length)
            throw new NoSuchElementException("Array index: "+position);
        return array[position++];
    }
}
