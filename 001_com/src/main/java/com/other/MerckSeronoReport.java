/*
 * Builds a phase-progress report over the request's current item set, and also answers an AJAX
 * check for open items that match a given item. process dispatches on request values: a non-empty
 * checkPunch runs only the check, display=export produces CSV, and any other display produces HTML
 * that may be wrapped as a Word or Excel download. For the report, buildSummaryTable and
 * buildHandoverReport each clone the set definition, fetch the item list and tally it into a
 * Hashtable. They then pass the tallies to renderPhaseTable or renderHandoverTable, or to
 * MerckSeronoChart when doChart is set, and the export flag switches the renderers between HTML
 * cells and quoted CSV cells. updateBugFields is separate: it copies three source fields of a
 * reloaded item into groups of target fields and stores the item.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * As an Action, process is the entry point, and its results are not returned but written into
 * request.mCurrent under page, AJAXRESPONSE, RAW or TABLE.
 */
public class MerckSeronoReport implements Action {

    public static int PRIORITY_FIELD_ID_21 = 21;
    public static int FIELD_ID_99 = 99;
    public static int FIELD_ID_22 = 22;
    public static int FIELD_ID_109 = 109;
    public static int FIELD_ID_110 = 110;
    public static int FIELD_ID_111 = 111;
    public static int FIELD_ID_112 = 112;
    public static int FIELD_ID_113 = 113;
    public static int FIELD_ID_114 = 114;
    /**
     * User field holding the handover priority group, which is compared with REPORT_TYPES; passing
     * this id to buildSummaryTable makes REPORT_TYPES the row labels.
     */
    public static int HANDOVER_FIELD_ID = 106;
    /**
     * User field holding the project area, which is compared with PROJECT_AREAS after trimming.
     */
    public static int PROJECT_AREA_FIELD_ID = 105;

    /**
     * Key in each per-area count table of buildHandoverReport for the number of accepted items in
     * that area; it differs from every REPORT_TYPES value and from each value's -total key.
     */
    public static final String TOTAL_KEY="###TOTAL###";
    /**
     * Status names in workflow order: an item whose status equals PHASES[y] has completed phases 0
     * through y-1. Only index 6 (Phase F) can be promoted to fully completed by the four closing
     * fields.
     */
    public static String[] PHASES = {"Phase 0", "Phase A", "Phase B", "Phase C", "Phase D", "Phase E", "Phase F"};
    /**
     * Handover group values. They are the row labels of the handover summary and the column groups
     * of the handover report, and buildHandoverReport matches them exactly, without trimming.
     */
    public static String[] REPORT_TYPES = {"1", "2", "3", "4", "1Q", "1-MHold", "1-GMP"};

    /**
     * Project area values, used as the row labels of both the project area summary and the
     * handover report.
     */
    public static String[] PROJECT_AREAS = {"USP", "DSP", "TecFac", "NEW BUILD"};

    public void process(Request request) {
        StringBuffer html = new StringBuffer();

        // A non-empty checkPunch value is taken as an item id and turns the request into an AJAX
        // check; the rest of process does not run in that case.
        String isPunchDateActive = request.getAttribute("checkPunch");
        if (isPunchDateActive.length()>0) {
            // The page is switched before any lookup, so AJAXRESPONSE is rendered by DashboardAjax
            // even when the check fails.
            request.mCurrent.put("page", "com.other.DashboardAjax");
            String ajaxResponse = "OK";
            try {
                int bugId = Integer.parseInt(isPunchDateActive);
                // The item is read from context 0, and its fields 100, 101, 102, 103 and 180 plus
                // its status become the criteria searched for among the items of context 1.
                BugStruct o = ContextManager.getBugManager(0).getBug(bugId);
                BugManager bugManager = ContextManager.getBugManager(1);
                FilterStruct flt = new FilterStruct(1);
                Vector<Object> values = new Vector<Object>();
                UserField useField1 = bugManager.getField(22.0);
                values.addElement(o.getUserField(100));
                // Each field gets a clone because the same values vector is cleared and refilled
                // for the next field.
                flt.setUserField(useField1, (Vector<Object>) values.clone());
                UserField useField2 = bugManager.getField(23.0);
                values.clear();
                values.addElement(o.getUserField(101));
                flt.setUserField(useField2, (Vector<Object>) values.clone());
                UserField useField3 = bugManager.getField(24.0);
                values.clear();
                values.addElement(o.getUserField(102));
                flt.setUserField(useField3, (Vector<Object>) values.clone());
                UserField useField4 = bugManager.getField(1.0);
                values.clear();
                values.addElement(o.getUserField(103));
                flt.setUserField(useField4, (Vector<Object>) values.clone());
                UserField useField5 = bugManager.getField(27.0);
                values.clear();
                values.addElement(o.getUserField(180));
                flt.setUserField(useField5, (Vector<Object>) values.clone());
                UserField useField6 = bugManager.getField(8.0);
                values.clear();
                values.addElement(o.mCurrentStatus);
                flt.setUserField(useField6, (Vector<Object>) values.clone());
                // Closed items of context 1 are excluded, so the answer becomes NODICE only when
                // at least one open item matches all six criteria; otherwise it stays OK.
                flt.mHideClosed = true;
                Hashtable results = flt.filterBugs(bugManager.getBugList().elements(), null, null);
                if(results.size()>0){
                  ajaxResponse = "NODICE";
                }
            } catch (Exception e) {
                // A non-numeric id throws NumberFormatException here, and that or any other
                // failure during the lookup is logged and answered with ERROR.
                ExceptionHandler.handleException(e);
                ajaxResponse="ERROR";
            }
            request.mCurrent.put("AJAXRESPONSE", ajaxResponse);
            return;
        }

        // Export is checked before any HTML is built. The CSV body is the csvHeader prefix
        // followed by the project area summary, the handover summary and the handover report,
        // separated by blank lines, all returned as RAW.
        if ("export".equals(request.mCurrent.get("display"))) {
            html.append(csvHeader());
            html.append(buildSummaryTable(request, PROJECT_AREA_FIELD_ID, true, false));
            html.append("\n\n" + buildSummaryTable(request, HANDOVER_FIELD_ID, true, false));
            html.append("\n\n" + buildHandoverReport(request, PROJECT_AREA_FIELD_ID, HANDOVER_FIELD_ID, true, false));
            request.mCurrent.put("RAW", html.toString());
            return;
        }


        // The three HTML sections are rows of this one outer table. Each section is followed by
        // links to MerckSeronoChart, where report 0, 1 and 2 name the section and type names the
        // chart shown in the link text.
        html.append("<table border=1 style=\"border-style: none;\" width=100%>");
        html.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");

        html.append("" + buildSummaryTable(request, PROJECT_AREA_FIELD_ID, false, false));
        html.append("<tr height=40><td colspan=10 style=\"border-style: none;\">"
                +     "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=0&type=1\">View Current % Chart</a> &nbsp;&nbsp;&nbsp; "
                +     "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=0&type=2\">View Current Nb. Chart</a></td></tr>");

        html.append("" + buildSummaryTable(request, HANDOVER_FIELD_ID, false, false));
        html.append("<tr height=40><td colspan=10 style=\"border-style: none;\">"
                +     "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=1&type=1\">View Current % Chart</a> &nbsp;&nbsp;&nbsp; "
                +     "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=1&type=2\">View Current Nb. Chart</a></td></tr>");

        html.append("" + buildHandoverReport(request, PROJECT_AREA_FIELD_ID, HANDOVER_FIELD_ID, false, false));

        html.append("<tr height=40><td colspan=10 style=\"border-style: none;\">"
                +     "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=2&type=3\">View Total Nb. Chart</a> &nbsp;&nbsp;&nbsp; "
                +     "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=2&type=2\">View Current Nb. Chart</a></td></tr></table>");


        // The display value chooses the output: excel, word and noheader prepend the CSS loaded
        // for the configured styleName, word and excel return early as RAW downloads, and every
        // other value falls through to TABLE.
        String toPrint = (String) request.mCurrent.get("display");
        String styleName = (String) ContextManager.getGlobalProperties(request).get("styleName");
        String style = new String();

        if (toPrint != null && (toPrint.compareTo("excel") == 0 || toPrint.compareTo("word") == 0
            || toPrint.compareTo("noheader") == 0)) {
            style = Report.loadCssStyle(request, styleName);
        }

        if (toPrint != null && toPrint.compareTo("word") == 0) {
            String entire_html = style.toString() + html.toString();
            // A complete HTTP response is assembled by hand: the HTTP_OK text, a content type, an
            // attachment header and a Content-Length taken from the body string's length. A blank
            // line then separates the headers from the CSS and HTML body.
            String word = HttpHandler.HTTP_OK
                + "Content-Type: application/msword\r\n"
                + "Content-Disposition: attachment; filename=report.doc\r\nContent-Length: "
                + entire_html.length() + "\r\n\r\n" + entire_html.toString();
            request.mCurrent.put("RAW", word.toString());
            return;
        }

        if (toPrint != null && toPrint.compareTo("excel") == 0) {
            String entire_html = style.toString() + html.toString();
            String excel = HttpHandler.HTTP_OK
                + "Content-Type: application/vnd.ms-excel\r\n" + "Content-Disposition: attachment; filename=report.xls\r\nContent-Length: "
                + entire_html.length() + "\r\n\r\n" + entire_html.toString();
            request.mCurrent.put("RAW", excel.toString());
            return;
        }

        // noheader keeps the TABLE result but renders it through the MerckReportOnly page.
        if ("noheader".equals(request.mCurrent.get("display"))) {
            request.mCurrent.put("page", "com.other.MerckReportOnly");
        }
        request.mCurrent.put("TABLE", html.toString());

    }

    /**
     * Counts are stored as Integer objects: a missing key starts at 1, and an existing value is
     * replaced by value + 1. Example: two calls for key "1" on an empty table leave 2.
     */
    public static void incrementCount(Hashtable table, String key) {
        if (table.get(key) == null) {
            table.put(key, new Integer(1));
            return;
        }

        Integer value = (Integer) (table.get(key));
        table.put(key, new Integer(value.intValue() + 1));
    }

    /**
     * Returns 0 both for a null table and for a missing key, so renderHandoverTable can read an
     * area that had no items without its own null check.
     */
    public static int getCount(Hashtable table, String key) {
        if (table == null || table.get(key) == null) return 0;
        return (Integer) table.get(key);
    }

    /**
     * The match is exact and case-sensitive; a null element never matches, because equals(null) is
     * false, and an empty array returns false.
     */
    public static boolean containsString(String[] types, String element) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(element)) return true;
        }
        return false;
    }

    /**
     * Counts how many items of the current set fall under each row label and how many of them
     * completed each phase. It then renders the table, or returns MerckSeronoChart's chart loader
     * when doChart is set, and returns an empty string if anything throws.
     */
    public static Object buildSummaryTable(Request request, int fieldId, boolean export, boolean doChart) {

        BugManager bugs = ContextManager.getBugManager(request);
        ContextManager.getConfigInfo(request);
        SetDefinition setDef = MainMenu.getSetDefinition(request);

        try {
            // Work on a copy of the set definition
            SetDefinition tempSetDef = (SetDefinition) setDef.clone();
            // A copy without a filter gets a fresh FilterStruct for the manager's context before
            // it is passed to getBugList.
            if (tempSetDef.mFilterStruct == null) tempSetDef.mFilterStruct = new FilterStruct(bugs.mContextId, false);

            // The sort key fieldId + 100 changes only the list order; the tallies below are sums
            // and do not depend on it.
            tempSetDef.mBugComparer.addSortKey(fieldId + 100);

            Hashtable counts = new Hashtable();
            String[] types = REPORT_TYPES;
            // Any field id other than HANDOVER_FIELD_ID, including PROJECT_AREA_FIELD_ID, is
            // counted against PROJECT_AREAS.
            if (fieldId != HANDOVER_FIELD_ID) types = PROJECT_AREAS; // draw row per project areas
            Vector list = bugs.getBugList(tempSetDef, request);

            for (int x = 0; x < list.size(); x++) {
                BugStruct tempStruct = (BugStruct) list.elementAt(x);

                // The counts table will be initialized with the type (Handover
                // Priority Group or Project Area) and an integer array of the
                // following form:
                // [0] = Total Priority Group (or project area)
                // [1] = Completed Phase 0
                // [2] = Completed Phase A
                // [3] = Completed Phase B
                // [4] = Completed Phase C
                // [5] = Completed Phase D
                // [6] = Completed Phase E
                // [7] = Completed Phase F

                String label =  (String) tempStruct.getUserField(fieldId);
                // A null label becomes empty and any other label is trimmed; since no listed type
                // is empty, items without a value are dropped by containsString.
                if(label==null){
                   label = "";
                }else{
                   label = label.trim();
                }
                if (containsString(types, label)) {

                   // Arrays are created only for labels that occur, so a label without items has
                   // no entry, and renderPhaseTable substitutes zeros for it.
                   if (counts.get(label) == null) {
                      counts.put(label, new int[8]);
                   }

                   int[] countsArray = (int[]) counts.get(label);
                   countsArray[0] += 1;

                   String currentStatus = tempStruct.mCurrentStatus;
                   // phase ends as the number of completed phases: 7 when the status matches no
                   // PHASES entry, y for PHASES[y] with y from 1 to 6, and -1 for Phase 0.
                   // Example: status Phase C gives 3.
                   int phase = 7;
                   for (int y = 0; y < PHASES.length; y++) {
                      if (!PHASES[y].equals(currentStatus)) continue;
                      if (y == 0) phase =-1;
                      else phase = y;
                      break;
                   }

                   // Phase F items with all four closing fields set count as completed
                   if (tempStruct.mCurrentStatus.equals(PHASES[6])) {
                      // Fields 182, 184, 94 and 95 must all be non-null; if any one is missing, a
                      // Phase F item stays at 6, which means completed through Phase E.
                      Object closingDate = tempStruct.getUserField(182);
                      Object poRefId = tempStruct.getUserField(184);
                      Object closedDate =tempStruct.getUserField(94);
                      Object archivingDate =tempStruct.getUserField(95);
                      if (closingDate != null && poRefId != null && closedDate != null && archivingDate != null)
                         phase = 7;
                  }

                  // Counts are cumulative: an item adds one to every index from phase down to 1,
                  // so countsArray[k] never exceeds countsArray[0]. Example: phase 3 adds to
                  // indexes 3, 2 and 1, meaning Phases B, A and 0 completed, while -1 adds only to
                  // the total.
                  if (phase >= 0) {
                     for (; phase > 0; phase--)
                        countsArray[phase]++;
                  }
                  counts.put(label, countsArray);
                }
            }

            // Chart mode passes the raw counts, the row labels and PHASES to MerckSeronoChart
            // instead of rendering them.
            if (doChart)
                return MerckSeronoChart.buildChartLoader(request, counts, types, types.length,MerckSeronoReport.PHASES);
            return renderPhaseTable(request, fieldId, export, types, counts);

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        return "";
    }

    /**
     * Renders buildSummaryTable's counts with 16 columns per row: the label, the row total, then a
     * percent and a count for each of the seven phases. export selects quoted cells joined by
     * commas and newlines instead of HTML cells.
     */
    public static String renderPhaseTable(Request request, int fieldId, boolean export, String[] types, Hashtable counts) {
        try {
            StringBuffer table = new StringBuffer();
            if (!export) {
                table.append("<tr>");
                table.append("<td colspan=2  width=15%><b>Phase</b></td>");
                table.append("<td colspan=2 align=center><b>0</b></td>");
                table.append("<td colspan=2 align=center><b>A</b></td>");
                table.append("<td colspan=2 align=center><b>B</b></td>");
                table.append("<td colspan=2 align=center><b>C</b></td>");
                table.append("<td colspan=2 align=center><b>D</b></td>");
                table.append("<td colspan=2 align=center><b>E</b></td>");
                table.append("<td colspan=2 align=center><b>F</b></td></tr>");

            } else {
                table.append("Phase,,0,,A,,B,,C,,D,,E,,F");
            }


            // The label heading of the second header row follows fieldId, so it reads Handover
            // Priority Group or Project Area to match the row labels.
            if (fieldId == HANDOVER_FIELD_ID) {
                if (!export) {
                    table.append("<tr><td align=center><b>Handover<BR>Priority Group</b></td>");
                } else {
                    table.append("\nHandover Priority Group");
                }
            } else {
                if (!export) {
                    table.append("<tr><td align=center><b>Project Area</b></td>");
                } else {
                    table.append("\nProject Area");
                }
            }

            if (!export) {
                table.append("<td align=center><b>Number of<br>Systems /<br>Subsystems</b></td>");
            } else {
                table.append("," + quoteCell(request, "Number of Systems / Sub Systems"));
            }
            for (int x = 0; x < PHASES.length; x++) {
                if (!export) {
                    table.append("<td align=center><b>Current<br>%</b></td>");
                    table.append("<td align=center><b>Current<br>Nb.</b></td>");
                } else {
                    table.append("," + quoteCell(request, "Current %"));
                    table.append("," + quoteCell(request, "Current Nb."));
                }
            }
            if (!export) {
                table.append("</tr>");
            }
            int[] totalCounts = new int[8];
            // Rows follow the order of types, not of counts, so every listed type appears even if
            // it has no items.
            for (int x = 0; x < types.length; x++) {
                String type = types[x];
                int[] row = (int[]) counts.get(type);
                if (row == null) row = new int[8];
                if (type.toString().length() == 0) {
                    type = "&nbsp;";
                }
                if (!export) {
                    table.append("<tr><td>" + type + "</td>");
                } else {
                    table.append("\n" + quoteCell(request, "" + type));
                }
                double totalNumber = row[0];

                // Index 0 is printed as the plain total, and each later index prints a percent of
                // row[0] and then its count. A percent is computed only for a nonzero count, which
                // implies row[0] is nonzero, so it never divides by zero. Example: 2 of 3 gives
                // round(66.67) = 67.
                for (int y = 0; y < row.length; y++) {
                    if (y > 0) {
                        double percent = row[y];
                        String value = "0";
                        if (percent != 0)
                            value = "" + (int) Math.round((percent / totalNumber) * 100);
                        if (!export) {
                            table.append("<td align=right>" + value + "</td>");
                        } else {
                            table.append("," + quoteCell(request, "" + value));
                        }
                    }
                    if (!export) {
                        table.append("<td align=right>" + row[y] + "</td>");
                    } else {
                        table.append("," + quoteCell(request, "" + row[y]));
                    }
                    // Column sums for the TOTAL row accumulate while the data rows are printed.
                    totalCounts[y] += row[y];
                }
            }
            if (!export) {
                table.append("<tr><td><b>TOTAL</b></td>");
            } else {
                table.append("\n" + quoteCell(request, "TOTAL"));
            }
            // The TOTAL row truncates instead of rounding, so 2 of 3 shows 66 here where a data
            // row shows 67.
            double total = (double) totalCounts[0];

            for (int z = 0; z < totalCounts.length; z++) {
                if (z > 0) {

                    double percent = totalCounts[z];
                    String value = "0";
                    if (percent != 0){
                        value = "" + (int) ((percent / total) * 100);
                    }
                    if (!export) {
                        table.append("<td align=right><b>" + value + "</b></td>");
                    } else {
                        table.append("," + quoteCell(request, "" + value));
                    }
                }
                if (!export) {
                    table.append("<td align=right><b>" + totalCounts[z] + "</b></td>");
                } else {
                    table.append("," + quoteCell(request, "" + totalCounts[z]));
                }
            }
            if (!export) {
                table.append("</tr>");
            } else {
                table.append("\n");
            }
            return table.toString();
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        return "";
    }

    /**
     * Counts, for each project area and each handover group, how many items exist and how many are
     * completed, then renders or charts the result. process passes PROJECT_AREA_FIELD_ID as
     * handoverType and HANDOVER_FIELD_ID as fieldId, so handoverType is the field compared with
     * PROJECT_AREAS.
     */
    public static Object buildHandoverReport(Request request, int handoverType, int fieldId, boolean export, boolean doChart) {

        BugManager bugs = ContextManager.getBugManager(request);
        ContextManager.getConfigInfo(request);
        SetDefinition setDef = MainMenu.getSetDefinition(request);

        try {
            // Work on a copy of the set definition
            SetDefinition tempSetDef = (SetDefinition) setDef.clone();
            if (tempSetDef.mFilterStruct == null) tempSetDef.mFilterStruct = new FilterStruct(bugs.mContextId, false);

            tempSetDef.mBugComparer.addSortKey(handoverType + 100);

            Hashtable counts = new Hashtable();
            // handoverTypes holds PROJECT_AREAS and projectAreaTypes holds REPORT_TYPES; the first
            // supplies the rows and the second the column groups.
            String[] handoverTypes = PROJECT_AREAS;
            String[] projectAreaTypes = REPORT_TYPES;

            Vector list = bugs.getBugList(tempSetDef, request);
            for (int x = 0; x < list.size(); x++) {
                BugStruct tempStruct = (BugStruct) list.elementAt(x);
                String projectArea = (String) tempStruct.getUserField(handoverType);
                String handoverGroup = (String) tempStruct.getUserField(fieldId);

                // Only the project area is null-guarded and trimmed. The group value is compared
                // as read, so an item whose group is null or padded with spaces is skipped.
                if(projectArea==null){
                  projectArea = "";
                }else{
                  projectArea = projectArea.trim();
                }
                if (!containsString(handoverTypes, projectArea)) continue;
                if (!containsString(projectAreaTypes, handoverGroup)) continue;

                // Each project area maps to its own Hashtable of Integer counts, keyed by
                // TOTAL_KEY, by group + "-total" and by the bare group.
                if (counts.get(projectArea) == null) {
                    counts.put(projectArea, new Hashtable());
                }

                String countKey = handoverGroup;
                Hashtable countsMap = (Hashtable) counts.get(projectArea);
                // Every accepted item adds one to its area's total and to its group's -total key,
                // whether or not it is completed.
                MerckSeronoReport.incrementCount(countsMap, TOTAL_KEY);
                MerckSeronoReport.incrementCount(countsMap, countKey + "-total");
                Object closingDate = tempStruct.getUserField(182);
                Object poRefId = tempStruct.getUserField(184);
                Object closedDate =tempStruct.getUserField(94);
                Object archivingDate =tempStruct.getUserField(95);
                // An item with all four closing fields is incremented once under countKey,
                // even when it also has status "Closed".
                if (closingDate != null && poRefId != null && closedDate != null && archivingDate != null)
                    MerckSeronoReport.incrementCount(countsMap, countKey);
                counts.put(projectArea, countsMap);
                // The Closed branch runs only when the closing fields are incomplete, so the two
                // increments of countKey exclude each other and an item counts as completed at
                // most once. Example: a Closed item in USP, group 1, missing field 95 gives TOTAL
                // 1, 1-total 1 and 1 = 1 for USP.
                if (tempStruct.mCurrentStatus.equals("Closed")
                        && !(closingDate != null && poRefId != null && closedDate != null && archivingDate != null)) {
                    MerckSeronoReport.incrementCount(countsMap, countKey);
                    counts.put(projectArea, countsMap);
                }
            }
            // Chart mode passes the per-area tables, the area labels and REPORT_TYPES to
            // MerckSeronoChart.
            if (doChart)
                return MerckSeronoChart.buildChartLoader(request, counts, handoverTypes, handoverTypes.length, REPORT_TYPES);

            return renderHandoverTable(request, handoverType, fieldId, export, handoverTypes, counts, projectAreaTypes);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        return "";
    }

    /**
     * Writes one row per entry of handoverTypes: the area total, then a Total Nb. and a Current
     * Nb. pair for each group in projectAreaTypes, and finally a TOTAL row. Areas absent from
     * counts read as zeros through getCount.
     */
    public static String renderHandoverTable(Request request, int handoverType, int fieldId, boolean export, String[] handoverTypes, Hashtable counts, String[] projectAreaTypes) {

        MainMenu.getSetDefinition(request);

        try {
            StringBuffer table = new StringBuffer();
            // Each group heading spans two columns, matching the Total/Current pair written under
            // it in every later row.
            if (!export) {
                table.append("<tr><td colspan=2 width=15%><b>Handover Priority Group</b></td>");
            } else {
                table.append(quoteCell(request, "Handover Priority Group") + ",,");
            }
            for (int z = 0; z < projectAreaTypes.length; z++) {
                if (!export) {
                    table.append("<td colspan=2 align=center><b>" + projectAreaTypes[z] + "</b></td>");
                } else {
                    table.append(quoteCell(request, projectAreaTypes[z]) + ",,");
                }
            }
            if (!export) {
                table.append("</tr>");
            } else {
                table.append("\n");
            }

            if (handoverType == HANDOVER_FIELD_ID) {
                if (!export) {
                    table.append("<tr><td align=center><b>Handover<BR>Priority Group</b></td>");
                } else {
                    table.append(quoteCell(request, "Handover Priority Group") + ",");
                }
            } else {
                if (!export) {
                    table.append("<tr><td align=center><b>Project Area</b></td>");
                } else {
                    table.append(quoteCell(request, "Project Area") + ",");
                }
            }
            if (!export) {
                table.append("<td align=center><b>Number of<br>Systems /<br>Subsystems</b></td>");
            } else {
                table.append(quoteCell(request, "Number of Systems / Sub Systems"));
            }
            for (int x = 0; x < projectAreaTypes.length; x++) {
                if (!export) {
                    table.append("<td align=center><b>Total<br>Nb.</b></td>");
                    table.append("<td align=center><b>Current<br>Nb.</b></td>");
                } else {
                    table.append("," + quoteCell(request, "Total Nb."));
                    table.append("," + quoteCell(request, "Current Nb."));
                }
            }
            if (!export) {
                table.append("</tr>");
            }

            // Index 0 sums the area totals, and index x + 1 sums projectAreaTypes[x]: totalNbs
            // takes the -total counts and totalCounts the completed counts.
            int[] totalCounts = new int[projectAreaTypes.length + 1];
            int[] totalNbs = new int[projectAreaTypes.length + 1];
            for (int y = 0; y < handoverTypes.length; y++) {
                String type = handoverTypes[y];
                Hashtable row = (Hashtable) counts.get(type);
                if (type.toString().length() == 0) {
                    type = "&nbsp;";
                }
                if (!export) {
                	table.append("<tr><td>" + type + "</td>");
                } else {
                    table.append("\n" + quoteCell(request, "" + type));
                }
                // Reads the area's TOTAL_KEY count, which is 0 when the area had no matching
                // items.
                int totalNubmer = getCount(row, TOTAL_KEY);
                double totalNumber = (double) totalNubmer;

                if (!export) {
                    table.append("<td align=right>" + totalNubmer + "</td>");
                } else {
                    table.append("," + quoteCell(request, "" + totalNubmer));
                }
                totalCounts[0] += totalNubmer;

                for (int x = 0; x < projectAreaTypes.length; x++) {
                    int value = getCount(row, projectAreaTypes[x]);
                	int totalNb = getCount(row, projectAreaTypes[x] + "-total");

                    if (!export) {
                        table.append("<td align=right>" + totalNb + "</td>");
                        table.append("<td align=right>" + value + "</td>");
                    } else {
                        table.append("," + quoteCell(request, "" + totalNb));
                        table.append("," + quoteCell(request, "" + value));
                    }
                    totalCounts[x + 1] += value;
                    totalNbs[x + 1] += totalNb;
                }

            }
            if (!export) {
                table.append("<tr><td><b>TOTAL</b></td>");
            } else {
                table.append("\n" + quoteCell(request, "TOTAL"));
            }
            double total = (double) totalCounts[0];

            // The TOTAL row prints the overall total, then for each group the summed -total count
            // followed by the summed completed count, in the same order as the data rows.
            for (int z = 0; z < totalCounts.length; z++) {
                if (z > 0) {
                    double percent = totalCounts[z];
                    String value = "0";
                    if (percent != 0)
                        value = "" + (int) ((percent / total) * 100);


                    if (!export) {
                        table.append("<td align=right><b>" + totalNbs[z] + "</b></td>");
                    } else {
                        table.append("," + quoteCell(request, "" + totalNbs[z]));
                    }
                }
                if (!export) {
                    table.append("<td align=right><b>" + totalCounts[z] + "</b></td>");
                } else {
                    table.append("," + quoteCell(request, "" + totalCounts[z]));
                }
            }
            if (!export) {
                table.append("</tr>");
            } else {
                table.append("\n");
            }
            return table.toString();
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        return "";
    }

    /**
     * Response prefix for the CSV export: the HTTP_OK text, a text/x-csv content type and a
     * file.csv disposition, ended by the blank line that separates the headers from the body that
     * process appends; no Content-Length is sent.
     */
    public static String csvHeader()
    {
        return HttpHandler.HTTP_OK
            + "Content-Type: text/x-csv\r\n"
            + "Content-Disposition: filename=file.csv\r\n\r\n";
    }

    /**
     * Wraps the value, escaped by Export.escapeCsvField, in double quotes. The replaceLineFeed
     * flag passed to the escape is true only when the request's convertForExcel value is exactly
     * "on".
     */
    public static String quoteCell(Request request, String value)
    {
        boolean replaceLineFeed = false;
        Object convertForExcel = request.mCurrent.get("convertForExcel");
        if ("on".equals(convertForExcel)){
         replaceLineFeed = true;
        }
        return "\"" + Export.escapeCsvField(request,value,replaceLineFeed) + "\"";
    }

    /**
     * Reloads the item by o's id from o's context and works on that loaded copy b; o supplies only
     * those two values. Field 172 is copied to 206–210 and 181, field 98 to 211–215 and 183, and
     * field 2 to 235, 226–229 and 7.
     */
    public static void updateBugFields(BugStruct o) {

       BugManager bugMan = ContextManager.getBugManager(o.mContextId);
       BugStruct b = null;
       try {
          b = bugMan.loadBug(o.mId);
       } catch (Exception e) {
          // If loading fails, nothing is copied or stored.
          ExceptionHandler.handleException(e);
          return;
       }
       boolean mod = false;

       Object groupId = b.getUserField(2);
       Object assignedVAL = b.getUserField(98);

       Object closingDate = b.getUserField(172);

       // The three source values are read once, before any write, so the order of the copies does
       // not change what each target receives.
       mod |= setFieldIfChanged(b, closingDate, 206);
       mod |= setFieldIfChanged(b, closingDate, 207);
       mod |= setFieldIfChanged(b, closingDate, 208);
       mod |= setFieldIfChanged(b, closingDate, 209);
       mod |= setFieldIfChanged(b, closingDate, 210);

       mod |= setFieldIfChanged(b, closingDate, 181);

       mod |= setFieldIfChanged(b, assignedVAL, 211);
       mod |= setFieldIfChanged(b, assignedVAL, 212);
       mod |= setFieldIfChanged(b, assignedVAL, 213);
       mod |= setFieldIfChanged(b, assignedVAL, 214);
       mod |= setFieldIfChanged(b, assignedVAL, 215);

       mod |= setFieldIfChanged(b, assignedVAL, 183);


       mod |= setFieldIfChanged(b, groupId, 235);
       mod |= setFieldIfChanged(b, groupId, 226);
       mod |= setFieldIfChanged(b, groupId, 227);
       mod |= setFieldIfChanged(b, groupId, 228);
       mod |= setFieldIfChanged(b, groupId, 229);

       mod |= setFieldIfChanged(b, groupId, 7);


       // Every path that reaches here stores the copy and then passes it to addBug, whether or not
       // any field changed; a failure is logged and not rethrown.
       try {
          bugMan.storeBug(b);
          bugMan.addBug(b);
       } catch (Exception e) {
          ExceptionHandler.handleException(e);
       }
    }

    /**
     * Writes src into field fId only when src is non-null and differs by equals from the current
     * value, and returns whether it wrote. A null source leaves the target as it is, so clearing a
     * source field never clears its copies, while a null target with a non-null source is
     * overwritten.
     */
    public static boolean setFieldIfChanged(BugStruct b, Object src, int fId) {
       if (src == null)
          return false;
       Object dest = b.getUserField(fId);
       if (!src.equals(dest)) {
          b.setUserField(new Integer(fId), src);
          return true;
       }
       return false;
    }

}
