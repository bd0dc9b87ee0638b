package com.c.a.text;

final class MatchResult implements MatchInfo {

    int baseOffset;
    String text;
    int[] starts;
    int[] ends;

    MatchResult(int size) {
        starts = new int[size];
        ends = new int[size];
    }

    public int getTextLength() {
        return text.length();
    }

    public int size() {
        return starts.length;
    }

    public String getGroup(int group) {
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

    public int getStart(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return start;
        }
        return -1;
    }

    public int getEnd(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return end;
        }
        return -1;
    }

    public int getAbsoluteStart(int group) {
        if (group < starts.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return baseOffset + start;
        }
        return -1;
    }

    public int getAbsoluteEnd(int group) {
        if (group < ends.length) {
            int start = starts[group];
            int end = ends[group];
            if (start >= 0 && end >= 0) return baseOffset + end;
        }
        return -1;
    }

    public String toString() {
        return getGroup(0);
    }
}
