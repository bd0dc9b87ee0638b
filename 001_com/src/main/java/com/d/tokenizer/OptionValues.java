/*
 * Gathers the string arguments given to one Option. The list is created on the first addValue, and
 * adding stops at the option's maximum argument count. hasRoom compares against the minimum, while
 * isFull compares against the maximum.
 */
package com.d.tokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionValues {
    private Option option;
    private ArrayList values;

    OptionValues(Option option) {
        this.option = option;
    }

    public Option getOption() {
        return option;
    }

    void addValue(String value) {
        if (isFull()) {
            throw new IllegalStateException("Too many arguments to option");
        }
        if (values == null) {
            // Caps the starting capacity at 16: a maximum of 3 allocates 3 slots, and a maximum of
            // 100 allocates 16.
            values = new ArrayList(Math.min(option.getMaxArgs(), 16));
        }
        values.add(value);
    }

    boolean isFull() {
        return getValueCount() >= option.getMaxArgs();
    }

    boolean hasRoom() {
        // True while fewer than the minimum number of arguments have been given.
        return getValueCount() < option.getMinArgs();
    }

    public int getValueCount() {
        return values == null ? 0 : values.size();
    }

    public List getValues() {
        // Gives null, not an empty list, when no value was added; otherwise a read-only view of
        // the stored values.
        return getValueCount() == 0 ? null : Collections.unmodifiableList(values);
    }

    public String getFirstValue() {
        return getValueCount() == 0 ? null : (String)values.get(0);
    }
}
