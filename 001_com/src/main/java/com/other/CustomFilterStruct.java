/*
 * Wraps an existing FilterStruct with a type code under the same context id; bugPass rejects every
 * bug, and toString names the wrapped filter's id and name.
 */
package com.other;

import java.text.SimpleDateFormat;

public class CustomFilterStruct extends FilterStruct {
    public FilterStruct mFilter;
    public int mType = -1;

    public CustomFilterStruct(FilterStruct f, int type) {
        super(f.mContextId);
        mFilter = f;
        mType = type;
    }

    public boolean bugPass(BugStruct bug,
                           Request request,
                           SimpleDateFormat sdfcmp) {
        return false;
    }

    public String toString() {
        return "CustomFilterStruct "+mFilter.mFilterId+": "+mFilter.mFilterName;
    }
}
