/*
 * Holds one parent-child link with an active flag, a group-based flag and a set of named flags,
 * and converts it to and from a line-based text form. decodeHsInfo reads the layout that
 * encodeHsInfo writes.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class HierarchyStruct {
    public int mChildId;
    public int mParentId;
    public boolean mActive;
    public boolean mGroupBased;
    public Hashtable mFlags;
    public int mContextId;

    public HierarchyStruct() {
        this(0, 0);
    }

    public HierarchyStruct(int childId, int parentId) {
        this.mGroupBased = false;
        this.mContextId = -1;
        this.mChildId = childId;
        this.mParentId = parentId;
        this.mActive = true;
        this.mFlags = new Hashtable();
    }

    /**
     * Reads to the end of the stream and skips blank lines. mActive is cleared first because the
     * text marks it only by the presence of an 'mActive' line, and mFlags is rebuilt. After the
     * 'mFlags' line, every later non-blank line becomes a flag key, so that line must come last.
     */
    public void decodeHsInfo(final BufferedReader reader) throws IOException {
        this.mFlags = new Hashtable();
        this.mActive = false;
        boolean inFlags = false;
        while (true) {
            final String temp = reader.readLine();
            if (temp == null) {
                break;
            }
            if (temp.trim().length() == 0) {
                continue;
            }
            if (inFlags) {
                this.mFlags.put(temp, "1");
            }
            else if (temp.indexOf("mChildId") == 0) {
                // Skips 'mChildId: ' (10 characters), so 'mChildId: 5' gives 5. A value that is
                // not a number throws NumberFormatException.
                this.mChildId = Integer.parseInt(temp.substring(10));
            }
            else if (temp.indexOf("mParentId") == 0) {
                // Skips the 11 characters of 'mParentId: '.
                this.mParentId = Integer.parseInt(temp.substring(11));
            }
            else if (temp.indexOf("mActive") == 0) {
                this.mActive = true;
            }
            else if (temp.indexOf("mGroupBased") == 0) {
                this.mGroupBased = true;
            }
            else {
                if (temp.indexOf("mFlags") != 0) {
                    continue;
                }
                inFlags = true;
            }
        }
    }
    
    /**
     * Flags are written as their keys only, in Hashtable order. Their values are not kept, and
     * decoding stores each one as '1'.
     */
    public String encodeHsInfo() throws IOException {
        final StringBuffer tempStringBuf = new StringBuffer();
        tempStringBuf.append("mChildId: " + this.mChildId + "\r\n");
        tempStringBuf.append("mParentId: " + this.mParentId + "\r\n");
        if (this.mActive) {
            tempStringBuf.append("mActive: \r\n");
        }
        if (this.mGroupBased) {
            tempStringBuf.append("mGroupBased: true\r\n");
        }
        tempStringBuf.append("mFlags:\r\n");
        for (final Enumeration e = this.mFlags.keys(); e.hasMoreElements(); ) {
            tempStringBuf.append(e.nextElement() + "\r\n");
        }
        return tempStringBuf.toString();
    }
    
    public String toString() {
        return "HS " + this.mParentId + " - " + this.mChildId;
    }
}
