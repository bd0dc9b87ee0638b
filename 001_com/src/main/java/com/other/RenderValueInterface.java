/*
 * Declares four rendering callbacks that each take the current Request and return a String,
 * leaving the output format to implementations.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public interface RenderValueInterface {
    /**
     * Renders one field of a BugStruct, chosen by field id, with per-column display options passed
     * as arguments: width, values to resolve, select labels, date format, alignments, bold,
     * italic, class, wrap and escaping.
     */
    public String renderBugField(int fieldId, Request req, BugStruct bug,
                                 int columnWidth, Vector columnFieldsToResolve,
                                 Vector columnValsToResolve,
                                 Hashtable columnRelaxOptions,
                                 Hashtable columnSelectOptionLabels,
                                 SimpleDateFormat simpleDateFormat,  int cellAlign,
                                 boolean columnBold,
                                 boolean columnItalic,
                                 String columnClass,
                                 boolean columnWrap,
                                 boolean columnEscape,
                                 int valueAlign);
    public String renderSetField(Request req, Vector bug, Hashtable buserrors, String fieldName, SetDefinition setDef, boolean columnEscape, int valueAlign);
    public String renderRow(Request req, Hashtable qMap, Vector queryParms, Hashtable fieldsList, int count);
    public String renderConditional(Request req, Hashtable qMap, Vector queryParms, Hashtable fieldsList, int idx);
}
