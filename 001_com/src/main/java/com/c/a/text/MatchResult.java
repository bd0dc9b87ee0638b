/*
 * Holds the spans of one regex match over a string, behind the ORO MatchResult interface. The
 * parallel arrays starts and ends give each group's span within text, and a negative entry in
 * either marks a group that took no part in the match, for which every accessor returns null or
 * -1. baseOffset is added only by beginOffset and endOffset, which report positions in the
 * coordinates of a larger input. The package-private fields must be filled by the caller before
 * use; length() throws if text is still null.
 */
package com.c.a.text;

final class MatchResult implements org.apache.oro.text.regex.MatchResult {

    int baseOffset;
    String text;
    int[] starts;
    int[] ends;

    MatchResult(int size) {
        starts = new int[size];
        ends = new int[size];
    }

    public int length() {
        return text.length();
    }

    public int groups() {
        return starts.length;
    }

    /**
     * Indices at or past the group count give null, while a negative index throws
     * ArrayIndexOutOfBoundsException. For example, on "abcdef" with starts[1]=2 and ends[1]=5 the
     * result is "cde". A span starting past the text gives "" if start <= end, otherwise null.
     */
    public String group(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            int strlen = text.length();
            if (start >= 0 && end >= 0) {
                // Normal case, group lies within the text
                if (start < strlen && end <= strlen) {
                    return text.substring(start, end);
                }
                // Group lies past the text: fall back to an empty string
                if(start <= end) {
                    return new String("");
                }
            }
        }
        return null;
    }

    public int begin(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return start;
        }
        return -1;
    }

    public int end(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return end;
        }
        return -1;
    }

    /**
     * Example: with baseOffset 10 and starts[g]=2 the result is 12, while begin(g) returns 2.
     */
    public int beginOffset(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return baseOffset + start;
        }
        return -1;
    }

    public int endOffset(int group) {
        if (group < ends.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return baseOffset + end;
        }
        return -1;
    }

    /**
     * Returns the whole match text, or null when group 0 is unset.
     */
    public String toString() {
        return group(0);
    }
}
