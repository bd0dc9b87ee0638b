/*
 * Holds one color-coding rule set for a single field and converts it to and from a line-based text
 * format. decodeColorCodeInfo reads the Id, Field, Type and Filename lines, then turns each CODE
 * block into one Hashtable in mCodes, with keys that depend on mType. toString, which
 * encodeColorCodeInfo returns, writes the same layout back, so reading and writing must be changed
 * together. getType resolves the field's own type: field ids up to 29 use the static mFieldTypes
 * table, and other ids use the context's user-defined fields, which needs mContextId to be set
 * first.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ColorCodeStruct implements Cloneable {
    /**
     * Stays -1 until an Id line is decoded; toString writes it both as the Id and inside the
     * generated file name.
     */
    public long mColorCodeId = -1;
    public Integer mField;
    /**
     * Chooses which keys each code entry in mCodes has; it must be set before any CODE block is
     * decoded or written, because both paths unbox it.
     */
    public Integer mType = null;
    public String mFilename;
    /**
     * Each element is a Hashtable for one CODE block; the constructor and each decode start it as
     * an empty Vector.
     */
    public Vector mCodes = null;
    /**
     * Only read by getType for custom field ids; decodeColorCodeInfo does not set it.
     */
    public int mContextId = -1;
    public boolean mTypeChanged = false;

    // Field type of each built-in field, keyed by field id
    public static Hashtable mFieldTypes = new Hashtable();

    static {
        // Fills the table once at class load; any exception goes to ExceptionHandler and leaves
        // the table with only the entries put before it.
        try {
            mFieldTypes.put(MainMenu.ID, new Integer(4));
            mFieldTypes.put(MainMenu.SUBJECT, new Integer(3));
            mFieldTypes.put(MainMenu.ASSIGNEDTO, new Integer(
                    6));
            mFieldTypes.put(MainMenu.DATELASTMODIFIED, new Integer(
                    5));
            mFieldTypes.put(MainMenu.STATUS, new Integer(2));
            mFieldTypes.put(MainMenu.PRIORITY, new Integer(4));
            mFieldTypes.put(MainMenu.ENTEREDDATE, new Integer(5));
            mFieldTypes.put(MainMenu.ENTEREDBY, new Integer(6));

            mFieldTypes.put(MainMenu.PROJECT, new Integer(2));
            mFieldTypes.put(MainMenu.AREA, new Integer(2));
            mFieldTypes.put(MainMenu.VERSION, new Integer(3));
            mFieldTypes.put(MainMenu.ENVIRONMENT, new Integer(2));

            mFieldTypes.put(MainMenu.REQUESTEDDUEDATE, new Integer(
                    5));
            mFieldTypes.put(MainMenu.ACTUALCOMPLETIONDATE, new Integer(
                    5));
            mFieldTypes.put(MainMenu.ESTIMATEDHOURS, new Integer(4));
            mFieldTypes.put(MainMenu.ACTUALHOURS, new Integer(4));
            mFieldTypes.put(MainMenu.PERCENTCOMPLETE, new Integer(4));
            mFieldTypes.put(MainMenu.PARENT, new Integer(4));

            mFieldTypes.put(MainMenu.LASTMODIFIEDBY, new Integer(
                    6));
            mFieldTypes.put(MainMenu.FIRSTDESCRIPTION, new Integer(
                    3));
            mFieldTypes
                    .put(MainMenu.LASTDESCRIPTION, new Integer(3));
            mFieldTypes
                    .put(MainMenu.ATTACHMENTS, new Integer(3));
            mFieldTypes.put(MainMenu.ELAPSEDTIME, new Integer(4));
            mFieldTypes.put(MainMenu.NOTIFYLIST, new Integer(3));
            mFieldTypes.put(MainMenu.REJECTEDCOUNT, new Integer(4));
            mFieldTypes.put(MainMenu.RANK, new Integer(4));
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    public ColorCodeStruct() {
        mCodes = new Vector();
    }

    public void decodeColorCodeInfo(BufferedReader theReader)
            throws IOException {

        // Replaces any earlier codes, so decoding twice does not append to the old list.
        mCodes = new Vector();

        for (String line; (line = theReader.readLine()) != null;) {
            if (line.trim().length() != 0) {
                // Header lines are matched by a prefix at column 0, and the value is the rest of
                // the line, e.g. "Field: 12" sets mField to 12; other non-blank lines outside CODE
                // blocks are skipped.
                if (line.indexOf("Id: ") == 0)
                    mColorCodeId = new Long(line.substring(4)).longValue();
                else if (line.indexOf("Field: ") == 0)
                    mField = new Integer(line.substring(7));
                else if (line.indexOf("Type: ") == 0)
                    mType = new Integer(line.substring(6));
                else if (line.indexOf("Filename: ") == 0)
                    mFilename = line.substring(10);
                else if (line.indexOf("CODE: [") == 0) {
                    // One pass reads a whole code entry and leaves theStr at the "] ENDCODE" line,
                    // so this loop ends after a single entry and control returns to the header
                    // loop; end of input also ends it.
                    for (String theStr = theReader.readLine(); theStr != null
                            && !theStr.equals("] ENDCODE");) {
                        Hashtable ht = new Hashtable();
                        // The layout of the value lines depends on mType; a null mType here throws
                        // NullPointerException, so the Type line must come before the first CODE
                        // block.
                        if (mType.intValue() == 1 ||
                                mType.intValue() == 8 ||
                                mType.intValue() == 3) {
                            ht.put("value", theStr);
                            theStr = theReader.readLine();
                        } else if (mType.intValue() == 4 ||
                                mType.intValue() == 5) {
                            // Range-style entries take two value lines, followed by op1, op2 and
                            // andOr lines in that order.
                            ht.put("value1", theStr);
                            theStr = theReader.readLine();
                            ht.put("value2", theStr);
                            if (mType.intValue() == 5) {
                                try {
                                    // For type 5, each value is first parsed as a long, then
                                    // passed as text to the RelativeDate string constructor; if
                                    // both fail, the value becomes an empty string.
                                    ht.put("value1", new RelativeDate(Long
                                            .parseLong((String) ht
                                                    .get("value1"))));
                                } catch (Exception e) {
                                    try {
                                        ht.put("value1", new RelativeDate((String) ht
                                                .get("value1")));
                                    } catch (Exception ex) {
                                        ht.put("value1", "");
                                    }
                                }
                                try {
                                    ht.put("value2", new RelativeDate(Long
                                            .parseLong((String) ht
                                                    .get("value2"))));
                                } catch (Exception e) {
                                    try {
                                        ht.put("value2", new RelativeDate((String) ht
                                                .get("value2")));
                                    } catch (Exception ex) {
                                        ht.put("value2", "");
                                    }
                                }
                            }

                            theStr = theReader.readLine();
                            ht.put("op1", theStr);
                            theStr = theReader.readLine();
                            ht.put("op2", theStr);
                            theStr = theReader.readLine();
                            ht.put("andOr", theStr);
                            theStr = theReader.readLine();
                        } else if (mType.intValue() == 2 ||
                                mType.intValue() == 6) {
                            Vector theVals = new Vector();
                            Vector theGroupVals = new Vector();

                            // Lists are read as runs of prefixed lines: all VALUE: lines, then all
                            // GROUPVALUE: lines; a VALUE: line that follows a GROUPVALUE: line is
                            // not collected.
                            while (theStr.indexOf("VALUE:") == 0) {
                                theVals.addElement(theStr.substring(6));
                                theStr = theReader.readLine();
                            }
                            while (theStr.indexOf("GROUPVALUE:") == 0) {
                                theGroupVals.addElement(theStr.substring(11));
                                theStr = theReader.readLine();
                            }
                            ht.put("value", theVals);
                            ht.put("groupValue", theGroupVals);
                        }
                        Vector vHighlights = new Vector();
                        // Every type then has zero or more FIELD: lines, after which the next
                        // three lines are taken by position as color, css and wholeRow, with no
                        // prefix checks.
                        while (theStr.indexOf("FIELD:") == 0) {
                            vHighlights.addElement(theStr.substring(6));
                            theStr = theReader.readLine();
                        }
                        ht.put("highlightFields", vHighlights);
                        ht.put("color", theStr);
                        ht.put("css", theReader.readLine());
                        ht.put("wholeRow", theReader.readLine());
                        // Priority defaults to 0 for entries written without a PRIORITY: line.
                        Integer priority = new Integer(0);
                        ht.put("priority", priority);
                        theStr = theReader.readLine();
                        // Reads up to the "] ENDCODE" terminator, which the enclosing loop then
                        // sees; e.g. "PRIORITY:3" stores Integer 3.
                        while (theStr != null && !theStr.equals("] ENDCODE")) {
                            if (theStr.indexOf("PRIORITY:") == 0) {
                                priority = new Integer(theStr.substring(9));
                                ht.put("priority", priority);
                                theStr = theReader.readLine();
                            }
                        }
                        mCodes.addElement(ht);
                    }
                }
            }
        }
        // The reader is closed here, so callers must not read from it afterwards.
        theReader.close();
    }

    /**
     * The encoded form is exactly the toString output.
     */
    public String encodeColorCodeInfo() throws IOException {
        return toString();
    }

    public String toString() {
        StringBuffer sbBuff = new StringBuffer();

        sbBuff.append("Id: " + mColorCodeId + "\n");
        sbBuff.append("Field: " + mField + "\n");
        sbBuff.append("Type: " + mType + "\n");
        // The file name is rebuilt from the id rather than taken from mFilename, e.g. id 7 gives
        // "Filename: cc7.ccs"; there is no trailing newline because each CODE block starts with
        // one.
        sbBuff.append("Filename: cc" + mColorCodeId + ".ccs");
        if (mCodes != null) {
            for (int i = 0; i < mCodes.size(); i++) {
                sbBuff.append("\nCODE: [");
                Hashtable ht = (Hashtable) mCodes.elementAt(i);
                // Each entry is written in the order decodeColorCodeInfo reads it; types other
                // than those listed write no value lines, matching the decoder.
                if (mType.intValue() == 1 ||
                        mType.intValue() == 8 ||
                        mType.intValue() == 3) {
                    sbBuff.append("\n" + ht.get("value"));
                } else if (mType.intValue() == 4 ||
                        mType.intValue() == 5) {

                    if (mType.intValue() == 4) {
                        sbBuff.append("\n" + ht.get("value1"));
                        sbBuff.append("\n" + ht.get("value2"));
                    } else if (mType.intValue() == 5) {
                        // Type 5 values are written through RelativeDate.encodeVal; a value that
                        // is not a RelativeDate, such as the empty string left by a failed decode,
                        // is written as an empty line.
                        try {
                            sbBuff.append("\n" + ((RelativeDate) ht.get("value1")).encodeVal());
                        } catch (Exception e) {
                            sbBuff.append("\n");
                        }
                        try {
                            sbBuff.append("\n" + ((RelativeDate) ht.get("value2")).encodeVal());
                        } catch (Exception e) {
                            sbBuff.append("\n");
                        }
                    }
                    sbBuff.append("\n" + ht.get("op1"));
                    sbBuff.append("\n" + ht.get("op2"));
                    sbBuff.append("\n" + ht.get("andOr"));
                } else if (mType.intValue() == 2 ||
                        mType.intValue() == 6) {
                    Vector v = (Vector) ht.get("value");
                    Vector vGroup = (Vector) ht.get("groupValue");
                    Enumeration enum1;
                    // Missing lists are skipped, so an entry built without them still encodes.
                    if (v != null) {
                        for (enum1 = v.elements(); enum1.hasMoreElements(); )
                            sbBuff.append("\nVALUE:" + enum1.nextElement());
                    }
                    if (vGroup != null) {
                        for (enum1 = vGroup.elements(); enum1.hasMoreElements(); )
                            sbBuff.append("\nGROUPVALUE:" + enum1.nextElement());
                    }
                }
                Vector vhl = (Vector) ht.get("highlightFields");
                if (vhl != null) {
                    Enumeration enum1;
                    for (enum1 = vhl.elements(); enum1.hasMoreElements(); ) {
                        sbBuff.append("\nFIELD:" + enum1.nextElement());
                    }
                }

                sbBuff.append("\n" + ht.get("color"));
                sbBuff.append("\n" + ht.get("css"));
                sbBuff.append("\n" + ht.get("wholeRow"));
                // Priority is always written with its prefix, so decoding restores it instead of
                // falling back to 0.
                sbBuff.append("\nPRIORITY:" + ht.get("priority"));
                sbBuff.append("\n] ENDCODE");
            }
        }
        return sbBuff.toString();
    }

    /**
     * Looks up the user field at index fieldType - 100 in the context's bug manager and returns
     * its mType; e.g. field id 103 reads user field 3.
     */
    public static Integer getCustomFieldType(int fieldType, int contextId) {
        // custom field ids start at 100
        UserField uf = ContextManager.getBugManager(contextId).getField(fieldType - 100);
        return new Integer(uf.mType);
    }

    public int getType() {
        int theFieldType;
        // Field ids up to 29 are built in and use mFieldTypes, looked up by an Integer key built
        // from mField; an id with no entry yields null, and the intValue call then throws
        // NullPointerException.
        if (mField.intValue() <= 29) {
            theFieldType = ((Integer) ColorCodeStruct.mFieldTypes.get(new Integer(mField + ""))).intValue();
        } else {
            theFieldType = getCustomFieldType(mField.intValue(), mContextId).intValue();

        }
        return theFieldType;
    }

}
