/*
 * Builds the state behind the chart page. process marks the charts tab and shows the current set's
 * filter. It then fills long-term entries with name-sorted select menus of the user's charts and
 * the system charts. If an edit button was sent, storeChartSettings copies the chosen chart's
 * settings into long-term keys and the chart's filter is selected. Otherwise prepareChartForm
 * renders the form from whatever long-term keys exist, falling back to defaults. The static
 * helpers build option lists for fields, chart types, months, days and legend position, writing to
 * request.mCurrent and reading request.mLongTerm.
 */
package com.other;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AdminChart extends AbstractRequestAction implements Action
{
    /**
     * Defaults used by prepareChartForm when choice1, choice2 or choice3 is absent: field id 3 for
     * the first field select, 0 for the second (which has a None option), and index 1 into
     * Chart.chartTypes2D.
     */
    static String defaultFieldChoice = "3";
    static String defaultSecondFieldChoice = "0";
    static String defaultChartTypeChoice = "1";

    public void process(Request request)
    {
        MainMenu.setCurrentTab(request, "CURRENT_CHARTS");

        UserProfile profile = (UserProfile) request.mLongTerm.get("userProfile");
        SetDefinition mSet = MainMenu.getSetDefinition(request);
        BugManager manager = ContextManager.getBugManager(request);

        // The filter HTML is set before the profile check, so it is present even when the error
        // page is chosen.
        if (mSet != null) {
            FilterStruct mFilter = mSet.mFilterStruct;
            if (mFilter != null)
                request.mCurrent.put("M_FILTERDEF",
                        mFilter.toHtmlString("com.other.AdminChart", request));
        }

        // Both the profile and the group list are required; the group list is later passed to
        // BugManager.getGroups when field options are built.
        if (profile == null || request.mLongTerm.get("group") == null) {
            request.mCurrent.put("errorMessage", "Missing user profile");
            request.mCurrent.put("page", "com.other.error");
        }
        else {
            request.mCurrent.put("fromPage", "com.other.AdminChart");

            // chart list
            Vector charts = manager.getChartsForUser(profile.mLoginId);

            // A null or empty list shows the sEmpty substitution token instead of a select with no
            // options.
            if (charts == null || charts.size() <= 0)
                request.mLongTerm.put("userChartMenu", "<SUB sEmpty>");
            else {
                StringBuffer chartMenu = new StringBuffer("&nbsp;&nbsp;<select name=\"cs\">");
                ChartStruct chart;
                // Charts are ordered by ChartNameComparer; each option's value is the numeric
                // chart id that the edit branch below parses back from the cs parameter.
                Enumeration sortedCharts = new SortedEnumeration(charts.elements(),
                        new ChartNameComparer());
                while (sortedCharts.hasMoreElements()) {
                    chart = (ChartStruct) sortedCharts.nextElement();
                    // The name is escaped so characters such as < or " in a chart name cannot
                    // break the generated select markup.
                    chartMenu.append("<option value=\"" + chart.mChartId + "\">" + escapeHtml(chart.mChartName));
                }

                chartMenu.append("</select>");
                chartMenu.append("&nbsp;&nbsp;");
                // The submit buttons' names run, edit and delete are what a later request carries;
                // process itself only reacts to edit here.
                chartMenu.append("<input type=\"submit\" name=\"run\" value=\"<SUB sChartRun>\">");
                chartMenu.append("&nbsp;&nbsp;");
                chartMenu.append("<input type=\"submit\" name=\"edit\" value=\"<SUB sEdit>\">");
                chartMenu.append("&nbsp;");
                chartMenu.append("<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">");
                request.mLongTerm.put("userChartMenu", chartMenu.toString());
            }

            // system chart selector
            charts = manager.getSystemCharts();

            if (charts == null || charts.size() <= 0)
                request.mLongTerm.put("systemChartMenu", "<SUB sEmpty>");
            else {
                StringBuffer chartMenu = new StringBuffer("&nbsp;&nbsp;<select name=\"sys_cs\">");
                ChartStruct chart;
                Enumeration sortedCharts = new SortedEnumeration(charts.elements(),
                        new ChartNameComparer());

                while (sortedCharts.hasMoreElements()) {
                    chart = (ChartStruct) sortedCharts.nextElement();
                    // System charts get a "* " prefix on their label, which keeps them apart from
                    // user charts when both menus are shown.
                    chartMenu.append("<option value=\"" + chart.mChartId + "\">* " + escapeHtml(chart.mChartName));
                }

                chartMenu.append("</select>");
                chartMenu.append("&nbsp;&nbsp;");
                chartMenu.append("<input type=\"submit\" name=\"sys_run\" value=\"<SUB sChartRun>\">");

                // Run is offered to every user; edit and delete buttons for system charts are
                // added only when the ADMIN entry is present.
                if (request.mLongTerm.get("ADMIN") != null) {
                    chartMenu.append("&nbsp;&nbsp;");
                    chartMenu.append("<input type=\"submit\" name=\"sys_edit\" value=\"<SUB sEdit>\">");
                    chartMenu.append("&nbsp;");
                    chartMenu.append("<input type=\"submit\" name=\"sys_delete\" value=\"<SUB sDelete>\">");
                }
                request.mLongTerm.put("systemChartMenu", chartMenu.toString());
            }

            ChartStruct chart = null;

            // The chart id is read from the cs parameter in both edit cases; a missing or
            // non-numeric value makes Long.parseLong throw NumberFormatException.
            if (request.mCurrent.get("edit") != null || request.mCurrent.get("sys_edit") != null) {
                //look up chart
                chart = manager.getChart(Long.parseLong((String) request.mCurrent
                        .get("cs")));
                // storeChartSettings ends in prepareChartForm, which already applies a filter
                // selection; the applyFilter calls below run after it, so the chart's own filter
                // choice is the one applied last.
                storeChartSettings(request, chart, profile);
                if (chart.mFilter != null) {
                    // A saved filter whose id is -1 is selected as "-2"; any other saved filter is
                    // selected by its own id converted to text.
                    if (chart.mFilter.mFilterId == -1L)
                        AdminChart.applyFilter(request,
                                "-2");
                    else
                        AdminChart.applyFilter(request,
                                new StringBuffer().append("").append(chart.mFilter.mFilterId)
                                        .toString());

                    // The chart's filter replaces the current set's filter struct, and M_FILTERDEF
                    // is rebuilt so it no longer shows the set's earlier filter.
                    mSet.mFilterStruct = chart.mFilter;
                    request.mCurrent.put("M_FILTERDEF", chart.mFilter
                            .toHtmlString(request));
                }
                else {
                    // Without a saved filter the selection is "-3" when the chart always uses the
                    // current filter, else "-1".
                    if (chart.mAlwaysUseCurrentFilter)
                        AdminChart.applyFilter(request,
                                "-3");
                    else
                        AdminChart.applyFilter(request,
                                "-1");

                }
            }
            else {
                // Without an edit request the form is built from the long-term values already
                // present, or from defaults.
                prepareChartForm(request, profile);
            }

        }
    }

    /**
     * Copies a chart's settings into the long-term keys that prepareChartForm reads, then renders
     * the form. Numbers are turned into text through StringBuffer.append, e.g. width 800 becomes
     * "800", and booleans become "1" or "0".
     */
    public static void storeChartSettings(Request request, ChartStruct chart, UserProfile profile)
    {
        request.mLongTerm.put("choice1", new StringBuffer().append("").append(chart.mField1)
                .toString());
        request.mLongTerm.put("choice2", new StringBuffer().append("").append(chart.mField2)
                .toString());
        request.mLongTerm.put("choice3", new StringBuffer().append("").append(chart.mChartType)
                .toString());

        if (chart.m3D)
            request.mLongTerm.put("c3D", "1");
        else
            request.mLongTerm.put("c3D", "0");

        // prepareChartForm casts the month and day entries to Integer, so these chart fields must
        // hold Integer objects; the year entries are passed on unchanged.
        request.mLongTerm.put("SD1month", chart.mSDmonth);
        request.mLongTerm.put("SD1day", chart.mSDday);
        request.mLongTerm.put("SD1year", chart.mSDyear);

        request.mLongTerm.put("ED1month", chart.mEDmonth);
        request.mLongTerm.put("ED1day", chart.mEDday);
        request.mLongTerm.put("ED1year", chart.mEDyear);

        // prepareChartForm casts Period and firstDay to String when reading them back.
        request.mLongTerm.put("Period", chart.mPeriod);
        request.mLongTerm.put("firstDay", chart.mFirstDay);

        request.mLongTerm.put("lMargin", new StringBuffer().append("").append(chart.mLMargin)
                .toString());
        request.mLongTerm.put("rMargin", new StringBuffer().append("").append(chart.mRMargin)
                .toString());
        request.mLongTerm.put("tMargin", new StringBuffer().append("").append(chart.mTMargin)
                .toString());
        request.mLongTerm.put("bMargin", new StringBuffer().append("").append(chart.mBMargin)
                .toString());

        request.mLongTerm.put("cWidth", new StringBuffer().append("").append(chart.mWidth)
                .toString());
        request.mLongTerm.put("cHeight", new StringBuffer().append("").append(chart.mHeight)
                .toString());

        request.mLongTerm.put("legend", new StringBuffer().append("").append(chart.mLegend)
                .toString());

        if (chart.mShowValues)
            request.mLongTerm.put("showValues", "1");
        else
            request.mLongTerm.put("showValues", "0");

        request.mCurrent.put("key", chart.mChartName);

        // Rendering is done here so an edited chart's values show up as preselected options.
        prepareChartForm(request, profile);
    }

    public static void prepareChartForm(Request request, UserProfile profile)
    {

        // Non-admin users get HTML comment markers around the admin-only part of the page, which
        // hides it in the output.
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("sAdminCommentStart", "<!--");
            request.mCurrent.put("sAdminCommentEnd", "-->");
        }

        //set up state
        Vector dontIncludeFields = new Vector();
        // The ID field is left out of both field selects; buildFieldOptions tests membership with
        // an Integer, so the exclusion works only while MainMenu.ID is an equal Integer.
        dontIncludeFields.addElement(MainMenu.ID);

        String choice = (String) request.mLongTerm.get("choice1");
        if (choice == null)
            choice = AdminChart.defaultFieldChoice;

        // The first select has no None option; the second has one with value 0. With the default
        // choice "0", no field option is marked selected because field ids start at 1, so the
        // browser shows None first.
        request.mCurrent.put("fieldsForSelect", AdminChart.fieldOptionsFromString(request,
                choice, false, dontIncludeFields));

        choice = (String) request.mLongTerm.get("choice2");
        if (choice == null)
            choice = AdminChart.defaultSecondFieldChoice;

        request.mCurrent.put("fieldsForSelect2", AdminChart.fieldOptionsFromString(request,
                choice, true, dontIncludeFields));

        choice = (String) request.mLongTerm.get("choice3");
        if (choice == null)
            choice = AdminChart.defaultChartTypeChoice;

        StringBuffer result = new StringBuffer("");
        // The choice is compared as decimal text with each index, e.g. choice "1" marks option 1
        // selected; a choice matching no index leaves every option unselected.
        for (int i = 0; i < Chart.chartTypes2D.length; i++) {
            if ((new StringBuffer().append("").append(i).toString()).equals(choice))
                result.append("<option value=\"" + i + "\" selected>" + Chart.chartTypes2D[i]);
            else
                result.append("<option value=\"" + i + "\">" + Chart.chartTypes2D[i]);
        }

        request.mCurrent.put("ChartSelect", result.toString());

        choice = (String) request.mLongTerm.get("c3D");
        
        // A missing c3D defaults to checked; only an explicit value other than "1" unchecks it.
        if (choice != null) {
            if (choice.equals("1"))
                request.mCurrent.put("3Dchecked", "checked");
            else
                request.mCurrent.put("3Dchecked", "");
        }
        else
            // if not set, make default
            request.mCurrent.put("3Dchecked", "checked");

        // Date.getYear returns the year minus 1900, so 1900 is added for the default start and end
        // years.
        Date today = new Date(); // for time default

        // The stored Integer month is turned into text and matched against option values 0 to 11;
        // the default "0" selects the first month.
        if (request.mLongTerm.get("SD1month") != null) {
            Integer month = (Integer) request.mLongTerm.get("SD1month");
            request.mCurrent.put("startMonthSelect", AdminChart.monthOptions(new StringBuffer()
                    .append("").append(month).toString()));
        }
        else
            request.mCurrent.put("startMonthSelect", AdminChart.monthOptions("0"));

        // Day options run from 1 to 31, so the default "0" matches none and no day is preselected.
        if (request.mLongTerm.get("SD1day") != null) {
            Integer day = (Integer) request.mLongTerm.get("SD1day");
            request.mCurrent.put("startDaySelect", AdminChart.dayOptions(new StringBuffer().append(
                    "").append(day).toString()));
        }
        else
            request.mCurrent.put("startDaySelect", AdminChart.dayOptions("0"));

        if (request.mLongTerm.get("SD1year") != null)
            request.mCurrent.put("startYear", request.mLongTerm.get("SD1year"));
        else
            // make new year default
            request.mCurrent.put("startYear", new StringBuffer("").append(
                    (today.getYear() + 1900)).toString());

        if (request.mLongTerm.get("ED1month") != null) {
            Integer month = (Integer) request.mLongTerm.get("ED1month");
            request.mCurrent.put("endMonthSelect", AdminChart.monthOptions(new StringBuffer()
                    .append("").append(month).toString()));
        }
        else
            // default date
            request.mCurrent.put("endMonthSelect", AdminChart.monthOptions("0"));

        if (request.mLongTerm.get("ED1day") != null) {
            Integer day = (Integer) request.mLongTerm.get("ED1day");
            request.mCurrent.put("endDaySelect", AdminChart.dayOptions(new StringBuffer().append("")
                    .append(day).toString()));
        }
        else
            // default date
            request.mCurrent.put("endDaySelect", AdminChart.dayOptions("0"));

        if (request.mLongTerm.get("ED1year") != null)
            request.mCurrent.put("endYear", request.mLongTerm.get("ED1year"));
        else
            // set new year default
            request.mCurrent.put("endYear", new StringBuffer("").append((today.getYear() + 1900))
                    .toString());

        choice = (String) request.mLongTerm.get("Period");

        // Any stored Period other than "day" or "month" selects week; when nothing is stored,
        // month is the default.
        if (choice != null) {
            if (choice.equals("day"))
                request.mCurrent.put("daySelected", "checked");
            else if (choice.equals("month"))
                request.mCurrent.put("monthSelected", "checked");
            else
                request.mCurrent.put("weekSelected", "checked");
        }
        else
            // default = Month
            request.mCurrent.put("monthSelected", "checked");

        choice = (String) request.mLongTerm.get("firstDay");

        if (choice != null) {
            // Any firstDay other than "Sunday" selects Monday. The opposite key is removed from
            // the long-term map, not from mCurrent where the selection is written.
            if (choice.equals("Sunday")) {
                request.mCurrent.put("sunSelected", "selected");
                request.mLongTerm.remove("monSelected");
            }
            else {
                request.mCurrent.put("monSelected", "selected");
                request.mLongTerm.remove("sunSelected");
            }
        }
        else {
            // default is Sunday
            request.mCurrent.put("sunSelected", "selected");
            request.mLongTerm.remove("monSelected");
        }

        // Margins default to "0.15" each and the chart size to 800 by 500; all are kept as text
        // and inserted into the page unchanged.
        choice = (String) request.mLongTerm.get("lMargin");
        if (choice == null)
            choice = "0.15";
        request.mCurrent.put("lMarginValue", choice);

        choice = (String) request.mLongTerm.get("rMargin");
        if (choice == null)
            choice = "0.15";
        request.mCurrent.put("rMarginValue", choice);

        choice = (String) request.mLongTerm.get("tMargin");
        if (choice == null)
            choice = "0.15";
        request.mCurrent.put("tMarginValue", choice);

        choice = (String) request.mLongTerm.get("bMargin");
        if (choice == null)
            choice = "0.15";
        request.mCurrent.put("bMarginValue", choice);

        choice = (String) request.mLongTerm.get("cWidth");
        if (choice == null)
            choice = "800";
        request.mCurrent.put("cWidthValue", choice);

        choice = (String) request.mLongTerm.get("cHeight");
        if (choice == null)
            choice = "500";
        request.mCurrent.put("cHeightValue", choice);

        choice = (String) request.mLongTerm.get("legend");
        if (choice == null)
            choice = "0";

        AdminChart.legendOptions(choice);
        request.mCurrent.put("legendSelect", AdminChart.legendOptions(choice));

        choice = (String) request.mLongTerm.get("showValues");
        
        if (choice != null) {
            if (choice.equals("1"))
                request.mCurrent.put("showValuesChecked", "checked");
            else
                request.mCurrent.put("showValuesChecked", "");
        }
        else
            // if not set, default is show
            request.mCurrent.put("showValuesChecked", "checked");

        // set up filter stuff
        if (request.mLongTerm.get("chartFilterId") != null) {
            // chartFilterId must be a Long; when it is absent the filter selection defaults to
            // "-3".
            Long filterId = (Long) request.mLongTerm.get("chartFilterId");
            applyFilter(request, new StringBuffer().append("").append(filterId.longValue())
                    .toString());
        }
        else
            applyFilter(request, "-3"); // default
    }

    /**
     * Builds three options, values 0 to 2 for Right, Top and Bottom; e.g. selected "2" marks
     * Bottom, and an unknown value marks none.
     */
    public static String legendOptions(String selected)
    {
        String result = "";

        result += "<option value=\"0\"" + AdminChart.selectedOption("0", selected) + ">Right";
        result += "<option value=\"1\"" + AdminChart.selectedOption("1", selected) + ">Top";
        result += "<option value=\"2\"" + AdminChart.selectedOption("2", selected) + ">Bottom";

        return result;
    }

    public static String selectedOption(String value, String keep)
    {
        // A null keep never matches, so no option is marked.
        if (keep != null && value.equals(keep))
            return " selected";
        else
            return "";
    }

    public static String fieldSelectOptions(Request request, String choice,
            boolean showNone)
    {
        return fieldOptionsFromString(request, choice, showNone, null);
    }

    public static String fieldOptionsFromString(Request request, String choice,
            boolean showNone, Vector dontIncludeFields)
    {
        // A null or non-numeric choice leaves id at -1, which matches no built-in field id since
        // those run from 1 to 29.
        int id = -1;
        try {
            id = Integer.parseInt(choice);
        }
        catch (Exception e) {}

        return fieldOptionsForId(request, id, showNone, dontIncludeFields);
    }

    public static String fieldOptions(Request request, int id, boolean showNone)
    {
        return fieldOptionsForId(request, id, showNone, null);
    }
    
    /**
     * Wraps the id as a one-element Vector of its decimal text, because buildFieldOptions matches
     * selections as strings such as "3" or "H3".
     */
    public static String fieldOptionsForId(Request request, int id, boolean showNone, Vector dontIncludeFields)
    {
        Vector vId = new Vector();
        String sId = new StringBuffer().append("").append(id).toString();
        vId.addElement(sId);
        return fieldOptionsForList(request, vId, showNone,
                dontIncludeFields, false);
    }
    
    public static String fieldOptionsForList(Request request, Vector vId,
            boolean showNone, Vector dontIncludeFields, boolean includeHistory)
    {
        return fieldOptionsForListWithTitles(request, vId, showNone,
                dontIncludeFields, includeHistory, false);
    }
    
    /*
     * dontIncludeFields holds the field ids that should not be listed.
     * When it is null nothing is excluded.
     */
    public static String fieldOptionsForListWithTitles(Request request, Vector vId,
            boolean showNone, Vector dontIncludeFields, boolean includeHistory, boolean includeTitle)
    {
        // A null allowedTypes makes isFieldAllowed accept every field.
        return buildFieldOptions(request, vId, showNone, dontIncludeFields, includeHistory, includeTitle, null);
    }
    
    /**
     * Returns option tags for every field visible to the user's groups, sorted case-insensitively
     * by translated label. Selections in vId are matched as text: "3" selects field 3, "H3"
     * selects its historical entry.
     */
    public static String buildFieldOptions(Request request, Vector vId,
            boolean showNone, Vector dontIncludeFields, boolean includeHistory, boolean includeTitle, Vector allowedTypes)
    {
        ConfigInfo config = ContextManager.getConfigInfo(request);
        // The field control table, together with the user's groups, decides below which fields are
        // hidden.
        Hashtable fieldControl = config.getHashtable(ConfigInfo.FIELDCONTROL);

        Vector v = (Vector) request.mLongTerm.get("group");
        BugManager manager = ContextManager.getBugManager(request);
        Vector groups = manager.getGroups(v);
        Properties p = ContextManager.getGlobalProperties(request); // for disable
        String controlVal = "", s = "", t;
        Integer iValue;

        if (vId == null)
            vId = new Vector(); // make empty Vector in place of null

        Hashtable table, h;
        String o, key;
        StringBuffer result = new StringBuffer("");

        // The None or sort-prompt option is appended before the sorted entries, so it always comes
        // first.
        if (showNone)
            result.append("<option value=\"0\">None");
        else if (includeHistory)
            result.append("<option value=\"0\"><SUB sFieldSortSelect>");

        // The chosen table decides which field ids exist; labels are always taken from
        // mTitleTable.
        if (includeHistory || includeTitle)
            table = MainMenu.mTitleTable;
        else
            table = MainMenu.mFieldTable;

        // Maps translated label to opening option tag. Labels are keys, so two fields with the
        // same translated label keep only the one stored last.
        h = new Hashtable();

        //sub title start
        String l = (String) request.getAttribute("Language");
        // Without a Language attribute the "lang" strings table is used for translation.
        if (l == null || l.length() == 0)
            l = "lang";
        Hashtable subHtable = AdminLanguage.getStringsTable(config, l);

        // Only built-in field ids 1 to 29 are scanned; user-defined fields are merged in after the
        // loop.
        for (int i = 1; i <= 29; i++)
        {
            iValue = new Integer(i);
            if (table.get(iValue) == null)
                continue;
            
            //check allowed field types
            if (!isFieldAllowed(allowedTypes, i))
                continue;

            if ((i == 12 || i == 11) && p.getProperty("disableVer") != null)
                continue; // don't list version if disable
            if (i == 10 && p.getProperty("disableArea") != null)
                continue; // don't list area if disable
            if (i >= 13 && i <= 18 && p.getProperty("disablepm") != null)
                continue; // don't list these fields if disablepm is set
            if(i == 27 && p.getProperty("showRejectedCount") == null)
                continue;// don't list reject count unless it is enabled
            
            if(dontIncludeFields != null)
            {
                if(dontIncludeFields.contains(iValue))
                    continue;
            }

            // The control value for this field is worked out from the user's groups and the field
            // control table.
            controlVal = NewBug.controlVal(request, i, groups,
                    fieldControl, null, false);

            // Fields whose control value equals AdminFieldControl.STATE_HIDDEN are left out for the user's
            // groups.
            if (!AdminFieldControl.STATE_HIDDEN.equals(controlVal)) {
                String title = (String) MainMenu.mTitleTable.get(iValue);
                s = "";

                // vId holds strings, so the id is compared as its decimal text.
                if (vId.contains(new StringBuffer().append("").append(i).toString())) {
                    o = new String("<option value=\"") + i + "\" selected" + ">";
                }
                else {
                    o = new String("<option value=\"") + i + "\">";
                }
                
                //map the translated title to its option
                h.put(HttpHandler.tightSubst(title, "<SUB ", subHtable, request, false), o);
                
                // Historical entries use value "H" plus the id and the label suffix [Historical];
                // s is reset to empty for each field so a selection does not carry over.
                if (includeHistory) {
                    if (MainMenu.mHistoryFieldList.get(iValue) != null) {
                        if (vId != null && vId.contains(new StringBuffer().append("H").append(iValue).toString())) {
                            s = "selected";
                        }
                        t = new String("<option value=\"H") + i + "\" " + s + ">";
                        h.put(HttpHandler.tightSubst((String) MainMenu.mTitleTable.get(iValue), "<SUB ", subHtable, request, false) + "[Historical]", t);
                    }
                }

            }
        }

        // User-defined field options go into the same map and can replace a built-in entry with
        // the same label.
        h.putAll(UserField.getColumnsForSelectList(request, vId, dontIncludeFields, includeHistory, allowedTypes));

        Enumeration sortedEnum = new SortedEnumeration(h.keys(), new CaseInsensitiveComparer());

        while (sortedEnum.hasMoreElements()) {
            key = (String) sortedEnum.nextElement();
            // Each entry is written as tag then label; the option elements are not closed.
            result.append(h.get(key) + key);
        }

        return result.toString();
    }
    
    /**
     * With no type list every field is allowed. Otherwise the first matching rule decides: "1001"
     * rejects ids below 100 before any other type is checked. "5", "4" and "2" admit ids listed in
     * the default date, number and list field tables. "1000" admits ids of 100 and up. Ids
     * matching no rule are rejected; e.g. types {"1001","5"} with id 3 give false.
     */
    public static boolean isFieldAllowed(Vector vAllowedTypes, int id)
    {
        boolean allowed = false;
        if(vAllowedTypes == null || vAllowedTypes.isEmpty())
        {
            allowed = true;
        }
        else
        {
            //check specific field types
            if(vAllowedTypes.contains("1001") && id < 100)
            {
                allowed = false;
            }
            else if(vAllowedTypes.contains("5") 
                    && ConfigInfo.mDefaultDateFields.get(new StringBuffer().append("").append(id).toString()) != null)
            {
                allowed = true;
            }
            else if(vAllowedTypes.contains("4")
                    && ConfigInfo.mDefaultNumberFields.get(new StringBuffer().append("").append(id).toString()) != null)
            {
                allowed = true;
            }
            else if(vAllowedTypes.contains("2")
                    && ConfigInfo.mDefaultListFields.get(new StringBuffer().append("").append(id).toString()) != null)
            {
                allowed = true;
            }
            else if(vAllowedTypes.contains("1000")
                    && id >= 100)
            {
                allowed = true;
            }
        }
        
        return allowed;
    }

    public static String monthOptions(String choice)
    {
        int i;
        String result = "";

        // Option values run 0 to 11 with labels from Chart.monthNames; choice is matched as text.
        for (i = 0; i < 12; i++) {
            if ((new StringBuffer().append("").append(i).toString()).equals(choice))
                result += "<option value=\"" + i + "\" selected>" + Chart.monthNames[i];
            else
                result += "<option value=\"" + i + "\">" + Chart.monthNames[i];
        }

        return result;
    }

    public static String dayOptions(String choice)
    {
        int i;
        String result = "";

        // Option values run 1 to 31, so a choice of "0" preselects no day.
        for (i = 1; i < 32; i++) {
            if ((new StringBuffer().append("").append(i).toString()).equals(choice))
                result += "<option value=\"" + i + "\" selected>" + i;
            else
                result += "<option value=\"" + i + "\">" + i;
        }

        return result;
    }

    public static void applyFilter(Request request, String defaultId)
    {
        // Both mode flags are passed as true for every chart filter selection.
        AdminEvent.addFilterSelectWithMode(request, defaultId, true, true);
    }

    private static String escapeHtml(String text)
    {
        // A null name yields an empty string. Five characters are replaced, e.g. Tom's <A&B>
        // becomes Tom&#39;s &lt;A&amp;B&gt;.
        if (text == null)
            return "";
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
