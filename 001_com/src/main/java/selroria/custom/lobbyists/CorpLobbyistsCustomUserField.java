/*
 * Renders, filters and formats a repeatable table field of up to 30 rows with five columns: two
 * free-text columns and three Yes/No dropdown columns. Each stored row is a Hashtable keyed by the
 * column number as a string ("1" to "5"). customFormatting lays out the table, using getCustomRow
 * for editable cells or escaped DIVs when read-only. cellAdjustments reads submitted cells back by
 * the same Row/Cell names. customForFilter writes one filter row per column through getFilterRow,
 * and customBugPass matches stored rows against the saved criteria. setupTitles fills the titles,
 * filter names and the static LIST_FIELDS dropdowns, and must run before any dropdown column is
 * drawn or filtered.
 */
package selroria.custom.lobbyists;

import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.FilterStruct;
import com.other.Group;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.RegexUtil;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class CorpLobbyistsCustomUserField extends CustomUserField {
    
    // Declare the types of fields inside this custom table, and the maximum number
    // of rows to let the user enter for each block of information

     public static Integer LOBBYIST = new Integer(1);
     /**
      * Column numbers 1 to 5 serve three ways: as Integer keys in mTitles and mFilterName, as
      * indexes into TYPES and LIST_FIELDS, and, as strings, as keys in each stored row Hashtable.
      */
     public static Integer POSITION = new Integer(2);
     
     public static Integer OFFICEHELD = new Integer(3);
     public static Integer OFFICEHOLDER = new Integer(4);
     public static Integer TIMESPENTLOBBYING = new Integer(5);

     /**
      * Caps the row count: the constructor copies it into rowMax, customFormatting always emits
      * this many table rows, and the page gets it as the RowMax hidden input.
      */
     public static int MAX_ITEMS = 30;

     /**
      * Used by customColumnValue for number columns, so a stored "1234.5" shows as "$1,234.50" and
      * an unparsable value shows as "$0.00".
      */
     public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");

    // Expected data type for each column (index 0 is unused)
    public static int[] TYPES = {
        -1, 1, 1, 2, 2, 2
    };

    /**
     * Values become both the key and the shown text of each Yes/No dropdown, so a stored cell
     * holds "No" or "Yes" as typed here.
     */
    public static String[] EXPECTED_OPTIONS = {
        "No", "Yes"
    };

    // Provide the options for any dropdown fields in the above data structure
    public static DropdownHashtable[] LIST_FIELDS = new DropdownHashtable[TYPES.length];

    /**
     * Static cache shared by every instance. innerTitles builds it from mTitles on the first call
     * and returns the same table after that.
     */
    public static Hashtable mInnerTitles = null;
    
   /**
    * Fills the inherited title and filter-name tables for columns 1 to 5 and builds the three
    * dropdowns. LIST_FIELDS is static, so each call replaces the dropdowns that every instance
    * shares. Entries 0 to 2 stay null, and checkForData relies on that to tell free-text columns
    * from dropdown columns.
    */
   public void setupTitles()
   {
        mTitles.put(LOBBYIST, "Lobbyist");
        mTitles.put(POSITION, "Position");

        mTitles.put(OFFICEHELD, "Public Offices Held");
        mTitles.put(OFFICEHOLDER, "Public Office Holder");
        mTitles.put(TIMESPENTLOBBYING, "Lobbying Time > 20%");
    
        // Allow specific names for the filter
        mFilterName.put(LOBBYIST, "Lobbyist");       
        mFilterName.put(POSITION, "Position");
        
        mFilterName.put(OFFICEHELD, "Public Offices Held");
        mFilterName.put(OFFICEHOLDER, "Public Office Holder");
        mFilterName.put(TIMESPENTLOBBYING, "Lobbying Time > 20%");
    
        // Build the dropdown options for each field
        LIST_FIELDS[OFFICEHELD.intValue()] = buildDropdown(EXPECTED_OPTIONS);
        LIST_FIELDS[OFFICEHOLDER.intValue()] = buildDropdown(EXPECTED_OPTIONS);
        LIST_FIELDS[TIMESPENTLOBBYING.intValue()] = buildDropdown(EXPECTED_OPTIONS);
    
   }

   /**
    * Replaces the five HTML-special characters with entities, so "A&B <x>" becomes "A&amp;B
    * &lt;x&gt;". A null input gives "", which lets callers pass a missing cell straight in.
    */
   private static String escapeHtml(String s)
   {
        if (s == null)
        {
            return "";
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
   }

   /**
    * Makes one dropdown whose keys and values are the same strings, in array order, and sets its
    * sort order to DropdownHashtable.LOAD.
    */
   private static DropdownHashtable buildDropdown(String[] opt)
   {
        DropdownHashtable hash = new DropdownHashtable();
        for (int i = 0; i < opt.length; i++)
        {
            hash.put(opt[i], opt[i]);
        }
        hash.setSortOrder(DropdownHashtable.LOAD);
        return hash;
   }
    
    /**
     * Kept so its mId can build the filter keys, hidden inputs and row ids used across the class.
     */
    UserField userField;
    public CorpLobbyistsCustomUserField(UserField userField)
    {
        // "corpLobbyist" is passed to the base class together with the user field. The totals row
        // in customFormatting uses the same literal in its id.
        super(userField, "corpLobbyist");
        this.userField = userField;
        rowMax = MAX_ITEMS;
    }
    
    /**
     * Uses mTitles as the heading table, so the headings line up with the cells, which the other
     * overload writes for columns 1 to mTitles.size().
     */
    public String customQuickFormat(Request req, Object fieldValue, UserProfile userProfile)
    {
        return customQuickFormat(mTitles, req, fieldValue, userProfile);
    }

    /**
     * Looks the column up in TYPES, where code 5 marks a date. Any column outside 0 to
     * TYPES.length - 1 throws ArrayIndexOutOfBoundsException instead of returning false.
     */
    public boolean isDate(int type)
    {
        if (TYPES[type] == 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Same lookup as isDate, but code 4 marks a number column, which customColumnValue shows as
     * currency.
     */
    public boolean isNumber(int type)
    {
        if (TYPES[type] == 4)
        {
            return true;
        }
        return false;
    }

   /**
    * Unboxes the column number and indexes TYPES. getFilterRow, getCustomRow and
    * getCustomRowReadonly branch on the code it returns.
    */
   public int getType(Integer type)
   {
        return TYPES[type.intValue()];
   }
    

   // Converts an entered date cell into its time in milliseconds
   public String cellAdjustments(Request req, int cell, String value, int rowNum) throws Exception
   {
        // Only non-empty date cells are changed. The field name is rebuilt as getCustomRow wrote
        // it, for example customPrefix + "Row2Cell3" for row 2 and column 3. If SubmitBug.getDate
        // gives null, the typed text is kept unchanged.
        if (isDate(cell) && value.length() > 0)
        {
            UserProfile userProfile = (UserProfile)req.mLongTerm.get("userProfile");
            Date dt = SubmitBug.getDate(req, customPrefix + "Row" + rowNum + "Cell" + cell, "" + mTitles.get(new Integer(cell)), userProfile, "");
            if (dt != null)
            {
                value = "" + dt.getTime();
            }
        }
        return value;
   }

    // Only non-dropdown cells that hold a value count as data
   public boolean checkForData(int col, String ignorePrefix)
   {
        // LIST_FIELDS is null for columns 0 to 2 only. So column 1 with a non-empty ignorePrefix
        // gives true, while column 3, or any column with an empty ignorePrefix, gives false.
        if (LIST_FIELDS[col] == null)
        {
            if (ignorePrefix.length() > 0)
            {
                return true;
            }
        }
        return false;
   }   

   /**
    * Returns true when each column that has criteria is matched by at least one row, though not
    * always the same row. Example: criteria Lobbyist="smi" and Public Office Holder=["Yes"] give
    * notDone ["1","4"]. Row {"1":"Smith","4":"No"} satisfies "1". Row {"4":"Yes"} then satisfies
    * "4", notDone empties, and the result is true. The criteria table is read under userField.mId
    * + "_CustomUF".
    */
   public boolean customBugPass(Request req, Object fieldValue, FilterStruct filterData, BugStruct bug)
   {
        Hashtable myUserFieldTable = (Hashtable)filterData.mUserFields.get(userField.mId + "_CustomUF");
        Vector rows = CustomUserField.getGeneralDataRowSets(fieldValue);
        // Columns that have filter criteria set
        Vector notDone = new Vector();
        // Column 0 is skipped because TYPES reserves it. A column joins notDone only when its
        // filter name has a saved value.
        for (int i = 1; i < TYPES.length; i++)
        {
            if (myUserFieldTable.get(mFilterName.get(new Integer(i))) != null)
            {
                notDone.add("" + i);
            }
        }
        Vector done = new Vector();
        int comp;
        // The time zone comes from the user's short date format, or from
        // ModifyBug.getTimeZone(null) when there is none. It is passed to every date comparison.
        DateFormat dateFormatInput = ModifyBug.getShortDateFormat(filterData.mUserProfile);
        TimeZone timeZone = null;
        if (dateFormatInput != null)
        {
            timeZone = dateFormatInput.getTimeZone();
        }
        else
        {
            timeZone = ModifyBug.getTimeZone(null);
        }
        for (int ri = 0; ri < rows.size(); ri++)
        {
            Hashtable row = (Hashtable)rows.elementAt(ri);
            // Columns matched by the previous row are dropped before this row is checked, so each
            // column needs only one matching row.
            if (!done.isEmpty())
            {
                notDone.removeAll(done);
                done.clear();
            }
            for (int dd = 0; dd < notDone.size(); dd++)
            {
                comp = Integer.parseInt((String)notDone.elementAt(dd));
                String fieldTitle = (String)mFilterName.get(new Integer(comp));
                // A saved operator (title + "_Op") routes the column to the range comparison for
                // dates and numbers. Without one, text columns use substring matching and other
                // columns use exact list matching.
                if (myUserFieldTable.get(fieldTitle + "_Op") != null)
                {
                    String v1 = (String)myUserFieldTable.get(fieldTitle);
                    String v2 = (String)myUserFieldTable.get(fieldTitle + "_2");
                    if (v1 != null && v1.length() != 0)
                    {
                        if (v2 == null)
                        {
                            v2 = "";
                        }
                        int op1 = -1;
                        int op2 = -1;
                        int type = -1;
                        try
                        {
                            // A missing _2Op or _AndOr after a valid _Op leaves op2 or type at -1
                            // and still compares. A bad first operator skips this column for this
                            // row only.
                            op1 = Integer.parseInt((String)myUserFieldTable.get(fieldTitle + "_Op"));
                            op2 = Integer.parseInt((String)myUserFieldTable.get(fieldTitle + "_2Op"));
                            type = Integer.parseInt((String)myUserFieldTable.get(fieldTitle + "_AndOr"));
                        }
                        catch (Exception e)
                        {
                            if (op1 == -1)
                            {
                                continue;
                            }
                        }
                        if (TYPES[comp] == 5)
                        {
                            RelativeDate myDate1 = null;
                            RelativeDate myDate2 = null;
                            Date checkDate = null;
                            try
                            {
                                // The cell is read as epoch milliseconds, as cellAdjustments
                                // stored it. If that fails, checkDate stays null.
                                checkDate = new Date((new Long(row.get("" + comp).toString())).longValue());
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                try
                                {
                                    // Each bound is tried first as milliseconds and then as text,
                                    // such as a relative formula. If the first bound still fails,
                                    // the column is skipped for this row.
                                    myDate1 = new RelativeDate(Long.parseLong(v1));
                                }
                                catch (Exception e)
                                {
                                    myDate1 = new RelativeDate(v1);
                                }
                                try
                                {
                                    myDate2 = new RelativeDate(Long.parseLong(v2));
                                }
                                catch (Exception e)
                                {
                                    myDate2 = new RelativeDate(v2);
                                }
                            }
                            catch (Exception e)
                            {
                                if (myDate1 == null)
                                {
                                    continue;
                                }
                            }
                            // A row whose date cell cannot be read fails the whole filter at once,
                            // without any other row being checked.
                            if (myDate1 != null && checkDate == null)
                            {
                                return false;
                            }
                            FilterStruct.checkDate(myDate1, myDate2, op1, op2, type, checkDate, timeZone);
                            if (FilterStruct.checkDate(myDate1, myDate2, op1, op2, type, checkDate, timeZone))
                            {
                                done.addElement("" + comp);
                            }
                        }
                        else if (TYPES[comp] == 4 || TYPES[comp] == 12)
                        {
                            double check = -1;
                            Double d1 = null;
                            Double d2 = null;
                            try
                            {
                                // A row whose cell is not numeric cannot satisfy this column. A
                                // missing or bad second bound is passed on as null once the first
                                // bound has parsed.
                                check = (new Double(row.get("" + comp).toString())).doubleValue();
                            }
                            catch (Exception e)
                            {
                                continue;
                            }
                            try
                            {
                                d1 = new Double(v1);
                                d2 = new Double(v2);
                            }
                            catch (Exception e)
                            {
                                if (d1 == null)
                                {
                                    continue;
                                }
                            }
                            if (FilterStruct.complexFieldDoublePass(check, d1, op1, d2, op2, type))
                            {
                                done.addElement("" + comp);
                            }
                        }
                    }
                }
                else
                {
                    String testMeV = "";
                    Vector testVec = null;
                    // Codes 1 and 3 are text. The filter value is turned into a string, so a
                    // missing value becomes "null" before the upper-cased contains test.
                    if (TYPES[comp] == 1 || TYPES[comp] == 3)
                    {
                        // Case-insensitive substring match for text columns
                        testMeV = "" + myUserFieldTable.get(fieldTitle);
                        String compareV = (String)row.get("" + comp);
                        if (compareV == null || (compareV.toUpperCase().indexOf(testMeV.toUpperCase())) < 0)
                        {
                            continue;
                        }
                        else
                        {
                            done.addElement("" + comp);
                        }
                    }
                    else
                    {
                        // Going for a list
                        if (myUserFieldTable.containsKey("INTERNALV:" + fieldTitle))
                        {
                            testVec = (Vector)myUserFieldTable.get("INTERNALV:" + fieldTitle);
                        }
                        else
                        {
                            testVec = new Vector();
                            testVec.addElement(myUserFieldTable.get("" + fieldTitle));
                        }
                        boolean found = false;
                        String check9 = (String)row.get("" + comp);
                        for (int tt = 0; tt < testVec.size(); tt++)
                        {
                            String test9 = (String)testVec.elementAt(tt);
                            // For code 6 the placeholder CURRENT_USER means the login of the
                            // request that is building the filter, or else of the current request.
                            if (TYPES[comp] == 6 && test9.equals("CURRENT_USER"))
                            {
                                if (FilterStruct.reqGettingFilter != null)
                                {
                                    test9 = FilterStruct.reqGettingFilter.getAttribute("login");
                                }
                                else if (req != null)
                                {
                                    test9 = req.getAttribute("login");
                                }
                            }
                            if (check9 != null && check9.equals(test9))
                            {
                                // Found!
                                found = true;
                                break;
                            }
                        }
                        if (found)
                        {
                            done.addElement("" + comp);
                        }
                        continue;
                    }
                }
            }
        }
        // Columns matched by the last row are only removed here, after the loop, so this repeat of
        // the in-loop cleanup is needed for the final result.
        if (!done.isEmpty())
        {
            notDone.removeAll(done);
            done.clear();
        }
        if (notDone.isEmpty())
        {
            return true;
        }
        return false;
   }
   
   /**
    * Returns the display title for the column number, or null for a number with no title.
    */
   public String customColumnHeading(UserProfile userProfile, int heading)
   {
        return ((String)mTitles.get(new Integer(heading)));
   }
   
   /**
    * Writes every row's value for one column, each followed by "<br>", in row order. Dates are
    * formatted for the user from the Date that getActionValue returns. Numbers are formatted as
    * currency. Other strings are escaped. A missing cell gives an empty line.
    */
   public String customColumnValue(Request r, Object fieldValue, int fieldNumber, BugStruct bug)
   {
        Vector allSets = CustomUserField.getGeneralDataRowSets(fieldValue);
        StringBuffer actionOut = new StringBuffer();
        Integer n = new Integer(fieldNumber);
        for (int i = 1; i <= allSets.size(); i++)
        {
            Hashtable row = (Hashtable)allSets.elementAt(i - 1);
            String iNum = i + "";
            Object value = (Object)getActionValue(row, n);
            if (isDate(fieldNumber))
            {
                UserProfile userProfile = (UserProfile)r.mLongTerm.get("userProfile");
                value = ModifyBug.fixDate((Date)value, userProfile);
            }
            if (isNumber(fieldNumber))
            {
                double dVal = 0D;
                try
                {
                    dVal = (Double.valueOf((String)value)).doubleValue();
                }
                catch (Exception e)
                {
                }
                value = (String)CURRENCY_FORMAT.format(dVal);
            }
            if (!isDate(fieldNumber) && !isNumber(fieldNumber) && value instanceof String)
            {
                value = escapeHtml((String)value);
            }
            String pre = "[" + iNum + "] ";
            actionOut.append(value + "<br>");
        }
        return actionOut.toString();
   }

   /**
    * Turns each space into an underscore, so "Public Offices Held" becomes "Public_Offices_Held".
    */
   public String convertSpaces(String orig)
   {
    return RegexUtil.replaceAll(orig, " ", "_");
   }

   /**
    * Appends one filter table row for column n. Saved criteria come from fieldValue when it is a
    * Hashtable and are written back into r.mCurrent under names built from "mCustomUF" + mId + "_"
    * + filter name. For example, mId 7 and POSITION give "mCustomUF7_Position". A value of another
    * type is treated as having no saved criteria.
    */
   public void getFilterRow(Request r, StringBuffer value, Integer n, Object fieldValue)
   {
        String tStr = "";
        value.append("\n<tr");
        value.append(" id=\"customRow" + userField.mId + "." + n + "\">");

        int type = getType(n);
        String fieldName = (String)mFilterName.get(n);
        Hashtable myUserFieldTable = null;
        try
        {
            myUserFieldTable = (Hashtable)fieldValue;
        }
        catch (Exception e)
        {
        }

        String endImage = "";

        String addValue = "";

        String myFieldVar = "mCustomUF" + userField.mId + "_" + (String)mFilterName.get(n);

        if (myUserFieldTable != null && myUserFieldTable.get(fieldName + "_Op") != null)
        {
            // Marks the saved operator as selected by storing "selected" under name + "_Op" +
            // operator. When nothing is saved, operator 3 is marked, and the same holds for _2Op.
            // _AndOr has no default.
            r.mCurrent.put(myFieldVar + "_Op" + myUserFieldTable.get(fieldName + "_Op"), "selected");
        }
        else
        {
            r.mCurrent.put(myFieldVar + "_Op" + 3, "selected");
        }
        if (myUserFieldTable != null && myUserFieldTable.get(fieldName + "_2Op") != null)
        {
            r.mCurrent.put(myFieldVar + "_2Op" + myUserFieldTable.get(fieldName + "_2Op"), "selected");
        }
        else
        {
            r.mCurrent.put(myFieldVar + "_2Op" + 3, "selected");
        }
        if (myUserFieldTable != null && myUserFieldTable.get(fieldName + "_AndOr") != null)
        {
            r.mCurrent.put(myFieldVar + "_AndOr" + myUserFieldTable.get(fieldName + "_AndOr"), "selected");
        }
        // Text columns get a single input prefilled with the escaped saved text, plus an
        // information icon.
        if (type == 1 || type == 3)
        {
            String textOut = "";
            if (myUserFieldTable != null && myUserFieldTable.get(fieldName) != null)
            {
                textOut = (String)myUserFieldTable.get(fieldName);
            }
            endImage += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + "<SUB sFullTextSearch>" + "\" alt=\"" + "<SUB sFullTextSearch>" + "\" border=0>";
            addValue = "<td class=input valign=top><input name=\"" + myFieldVar + "\" value=\"" + escapeHtml(textOut) + "\"></td>";
        }
        else if (type == 5)
        {
            UserProfile userProfile = (UserProfile)r.mLongTerm.get("userProfile");
            // A saved date bound is shown as its relative formula when it has one, or else
            // formatted with the user's input date format. A default UserProfile for mContextId
            // stands in when the request has none.
            if (myUserFieldTable != null && myUserFieldTable.get(fieldName) != null)
            {
                if (userProfile == null)
                {
                    userProfile = new UserProfile(mContextId);
                }
                RelativeDate myDate1 = null;
                RelativeDate myDate2 = null;
                try
                {
                    try
                    {
                        myDate1 = new RelativeDate(Long.parseLong(myUserFieldTable.get(fieldName).toString()));
                    }
                    catch (Exception e)
                    {
                        myDate1 = new RelativeDate(myUserFieldTable.get(fieldName).toString());
                    }
                    try
                    {
                        myDate2 = new RelativeDate(Long.parseLong(myUserFieldTable.get(fieldName + "_2").toString()));
                    }
                    catch (Exception e)
                    {
                        myDate2 = new RelativeDate(myUserFieldTable.get(fieldName + "_2").toString());
                    }
                }
                catch (Exception ex)
                {
                }
                DateFormat dateFormatInput = ModifyBug.getDateFormatInput(userProfile);
                tStr = "";
                String startVal = "";
                if (myDate1.relFormula != null)
                {
                    startVal = myDate1.relFormula;
                }
                else
                {
                    startVal = dateFormatInput.format(myDate1.getDate());
                }
                r.mCurrent.put(myFieldVar, startVal);
                if (myDate2 != null)
                {
                    String endVal = "";
                    if (myDate2.relFormula != null)
                    {
                        endVal = myDate2.relFormula;
                    }
                    else
                    {
                        endVal = dateFormatInput.format(myDate2.getDate());
                    }
                    r.mCurrent.put(myFieldVar + "_2", endVal);
                }
            }
            endImage += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" alt=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + myFieldVar + "','<SUB calendarDateFormat>');\">";

            String textOut = "";
            String dateImage = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" alt=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + myFieldVar + "_2','<SUB calendarDateFormat>');\">";
            String addTags = "<input type=hidden name=\"" + myFieldVar + "_RelativeDate\" value=\"true\">";
            addValue = UserField.getFilterOps(myFieldVar, " onblur=\"javascript:checkDate(event,this);\"", " onblur=\"javascript:checkDate(event,this);\"", dateImage, addTags) + "</SELECT>";
        }
        else if (type == 4)
        {
            // Saved number bounds go into r.mCurrent under the field name and name + "_2", and the
            // operator block comes from UserField.getFilterOps.
            if (myUserFieldTable != null && myUserFieldTable.get(fieldName) != null)
            {
                r.mCurrent.put(myFieldVar, myUserFieldTable.get(fieldName));
            }
            if (myUserFieldTable != null && myUserFieldTable.get(fieldName + "_2") != null)
            {
                r.mCurrent.put(myFieldVar + "_2", myUserFieldTable.get(fieldName + "_2"));
            }
            String end = "";

            addValue = UserField.getFilterOps(myFieldVar, "", "", "", "") + "</tr>";
        }
        else if (type == 2)
        {
            endImage += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + "<SUB sMultipleSelectNotes>" + "\" alt=\"" + "<SUB sMultipleSelectNotes>" + "\" border=0>";
            // Dropdown columns use the shared LIST_FIELDS entry, so setupTitles must have run
            // first. The saved selection is read the same way customBugPass reads it: the
            // INTERNALV Vector, or the single value wrapped.
            DropdownHashtable listField = LIST_FIELDS[n.intValue()];
            String origValue = "";
            Vector selectedVars = null;
            if (myUserFieldTable != null)
            {
                if (myUserFieldTable.containsKey("INTERNALV:" + fieldName))
                {
                    selectedVars = (Vector)myUserFieldTable.get("INTERNALV:" + fieldName);
                }
                else
                {
                    selectedVars = new Vector();
                    selectedVars.addElement(myUserFieldTable.get("" + fieldName));
                }
            }
            addValue = "<td class=input valign=top><SELECT class=formInput NAME=\"" + myFieldVar + "\" MULTIPLE SIZE=4>";
            addValue += listField.getDropdown(origValue, selectedVars, null) + "</SELECT></td>";
        }
        else if (type == 8)
        {
            String origValue = "";
            String s1 = "";
            String s2 = "";
            String s3 = "";
            if (origValue != null && !(origValue.equals("")))
            {
                if (origValue.equals("on"))
                {
                    s2 = "SELECTED";
                }
                else
                {
                    s3 = "SELECTED";
                }
            }
            else
            {
                s1 = "SELECTED";
            }
            addValue = "<TD><select name=\"" + myFieldVar + "\">" + "<option value=\"\" " + s1 + "></option>" + "<option value=on " + s2 + "><SUB sCheckboxChecked>" + "<option value=off " + s3 + "><SUB sCheckboxUnchecked>" + "</select></TD></TR>";
        }
        // The icons cell sits in a small right-aligned table inside the label cell, before the
        // column title.
        String imgTd = "<td id=field" + mId + "Icons>" + endImage + "</td>";
        String checkDiv = "<table align=right cellpadding=0 cellspacing=0><tr>" + imgTd + "</tr></table>";
        
        // The select name is built from this field's id as the filter reads it back, so every row
        // produced here uses the same name.
        String preMainText = "<td valign=top width=\"10%\"><select name=mSp-field" + (userField.mId + 100) + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td>";
        value.append("" + preMainText + "<TD class=label>" + checkDiv + mTitles.get(n) + ":</TD>" + addValue);

        value.append("</tr>");
   }   
   
   /**
    * Emits filter rows for columns 1 to 5 in order. All five share the fieldValue table of saved
    * criteria.
    */
   public void customForFilter(Request r, boolean initial, boolean readOnly, Object fieldValue, int fieldNumber, String customInput, UserProfile userProfile, String afterSurveyHTML, WorkflowStruct preAction, StringBuffer value, StringBuffer othersNotDisplayed)
   {
        getFilterRow(r, value, LOBBYIST, fieldValue);
        getFilterRow(r, value, POSITION, fieldValue);


        getFilterRow(r, value, OFFICEHELD, fieldValue);
        getFilterRow(r, value, OFFICEHOLDER, fieldValue);
        getFilterRow(r, value, TIMESPENTLOBBYING, fieldValue);

        return;
   }   

   public void customSetupFilterValues(Request r, Hashtable b)
   {
        for (int i = 1; i < TYPES.length; i++)
        {
            if (b.get("" + i) != null)
            {
            }
        }
   }   
   
   public void customSetupFilterOps(Request r, Hashtable b)
   {
   }   
   
   /**
    * Uses the same title as the table headings, not the mFilterName entry that the criteria keys
    * are built from.
    */
   public String getFilterLabel(Request r, Integer n)
   {
        return ((String)mTitles.get(n));
   }

   
   /**
    * Builds one editable cell. Its name is customPrefix + "Row" + aNum + "Cell" + index, for
    * example "Row3Cell2" after the prefix, which is the name cellAdjustments reads back. A null
    * value becomes "". A date value, stored as milliseconds, is shown as formatted input text.
    */
   public String getCustomRow(Request r, BugStruct bug, Integer index,
                               int aNum, String origValue, boolean showSelect, boolean fromModify)
   {
        StringBuffer rStr = new StringBuffer();
        int type = getType(index);
        String addValue = "";
        String textImage = "";
        if(origValue == null) { origValue = ""; }
        if (type == 5 && origValue.length() > 0)
        {
            UserProfile userProfile = (UserProfile)r.mLongTerm.get("userProfile");
            Date dt = new Date((new Long(origValue.toString())).longValue());
            origValue = ModifyBug.fixDateInput(dt, userProfile) + "&nbsp;";
        }            

        String myFieldVar = customPrefix + "Row" + aNum + "Cell" + index;
        // Date values are already formatted and end in an &nbsp; entity, so they skip escaping;
        // all other values are escaped before going into the value attribute.
        String input = "<INPUT class=fullLine value=\"" + (origValue == null ? "" : (type == 5 ? origValue : escapeHtml(origValue))) + "\"" + "NAME=\"" + myFieldVar + "\" ID=\"" + myFieldVar + "\">";
        // For dropdown types the text input is replaced by a SELECT. Code 2 uses the column's
        // LIST_FIELDS entry, and code 6 uses the configured user-tags dropdown. The stored value
        // is passed to getDropdown as the current value.
        if (type == 2 || type == 6)
        {
            DropdownHashtable dh;
            if(type == 6) { dh = ContextManager.getConfigInfo(r).mUserTagsDropdownHashtable; }
            else { dh = LIST_FIELDS[index.intValue()]; }
            Vector groupNames = (Vector)r.mLongTerm.get("group");
            Vector groupObjects = ContextManager.getBugManager(r).getGroups(groupNames);
            Vector userSet = null;
            boolean userTagsFirst = false;
            if(mType == 6) {
                userSet = Group.getUserSetForGroups(groupObjects, r);
                userTagsFirst = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
            }
            String selectStr = "<SELECT class=formInput NAME=\"" + myFieldVar + "\" ID=\"" + myFieldVar + "\">";
            String listBit = dh.getDropdown(origValue, null, userSet, true, userTagsFirst);
            addValue = selectStr + listBit;
            addValue += "</SELECT>";
            input = addValue;
        }
        rStr.append("" + "<TD valign=top class=input>" + input + "</TD>");
        return rStr.toString();
   }

   /**
    * Builds a read-only label and value pair. Code 3 spans three columns instead of one. Dates are
    * formatted from milliseconds. Code 8 shows the checked text only for "on" and the unchecked
    * text otherwise. Every other value is escaped.
    */
   public String getCustomRowReadonly(Request r, BugStruct bug, Integer index,
                               int aNum, String origValue, boolean showSelect)
   {
        StringBuffer rStr = new StringBuffer();
        int type = getType(index);
        int colsize = 1;
        if (type == 3)
        {
            colsize = 3;
        }
        String addValue = "";
        String textImage = "";
        String display = origValue;
        if(origValue == null) { origValue = ""; }
        if (type == 5 && origValue.length() > 0)
        {
            UserProfile userProfile = (UserProfile)r.mLongTerm.get("userProfile");
            Date dt = new Date((new Long(origValue.toString())).longValue());
            origValue = ModifyBug.fixDate(dt, userProfile);
        }            
        
        if (type == 8)
        {
            String dispText = "<SUB sCheckboxUnchecked>";
            if ("on".equals(origValue))
            {
                dispText = "<SUB sCheckboxChecked>";
            }
            origValue = dispText;
        }   
        else if (type != 5)
        {
            origValue = escapeHtml(origValue);
        }

        String myFieldVar = customPrefix + "Row" + aNum + "Cell" + index;

        String cssClass = NewBug.getFieldCSSClass(colsize, "in");
        rStr.append("");

        // A trailing &nbsp; is appended to every value, so an empty value still yields a DIV with
        // content.
        rStr.append("<TD class=label>" + mTitles.get(index) + ":</TD>" + "<TD valign=top class=" + cssClass + " colspan=" + colsize + ">" + "<DIV name=" + myFieldVar + " id=" + myFieldVar + " class=in>" + origValue + "&nbsp;</DIV></TD>");
        return rStr.toString();
   }
   
   /**
    * Builds a bordered HTML table wrapped in FORCE_HTML. The heading row appears only when names
    * is not null and at least one row exists, and headings are looked up by Integer keys 1 to
    * names.size(). Cells run from 1 to mTitles.size(), with "" for missing cells. Dates are
    * formatted and all other cells are escaped.
    */
   public String customQuickFormat(Hashtable names, Request req, Object fieldValue, UserProfile userProfile)
   {
        StringBuffer hOut = new StringBuffer();
        Vector allSets = CustomUserField.getGeneralDataRowSets(fieldValue);
        // Create & display the existing table
        hOut.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
        // First row - the headings
        if (names != null && allSets.size() > 0)
        {
            hOut.append("<tr>");
            for (int k = 1; k <= names.size(); k++)
            {
                hOut.append("<th>" + names.get(new Integer(k)) + "</th>");
            }
            hOut.append("</tr>");
        }
        for (int r = 1; r <= allSets.size(); r++)
        {
            boolean isOutputting = false;
            Hashtable row = (Hashtable)allSets.elementAt(r - 1);
            hOut.append("<tr>");
            for (int c = 1; c <= mTitles.size(); c++)
            {
                String val = "";
                val = row.get("" + c) == null ? "" : (String)row.get("" + c);
                if (isDate(c))
                {
                    if (val.length() > 0)
                    {
                        Date dt = new Date((new Long(val.toString())).longValue());
                        val = ModifyBug.fixDateInput(dt, userProfile) + "&nbsp;";
                    }
                }
                else
                {
                    val = escapeHtml(val);
                }
                hOut.append("<td>" + val + "</td>");
            }
            hOut.append("</tr>");
        }
        hOut.append("</table></FORCE_HTML>");
        return hOut.toString();
   }
   
   // Converts a stored cell value into its action value; date cells become Date objects
   public Object getActionValue(Hashtable row, Integer index)
   {
        // Stored rows use string keys, so index 2 is looked up as "2".
        String rowVal = (String)row.get("" + index);
        // A missing cell gives "", not null. Only a date cell that fails to parse gives null.
        if (rowVal == null)
        {
            return "";
        }
        if (isDate((int)index.intValue()))
        {
            try
            {
                return (Object)(new Date((new Long(rowVal.toString())).longValue()));
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return (Object)rowVal;
   }
   
   /**
    * Gives "" for a null table, a missing key or a null value. Callers pass keys such as LOBBYIST
    * + "", which is "1", to match the string keys of stored rows.
    */
   public String getValOrBlank(Hashtable x, Object titleNumber)
   {
        if (x == null)
        {
            return "";
        }
        Object retVal = x.get(titleNumber);
        if (retVal == null)
        {
            return "";
        }
        return (String)retVal;
   }
   
   /**
    * Builds the field's table into loadVars. All MAX_ITEMS rows are written, and the rows not
    * shown get display:none. In edit mode each row has a delete icon and five getCustomRow cells,
    * and an Add row follows the table. In read-only mode the cells are escaped DIVs. Nothing is
    * appended when no row is shown, for example a read-only field with no stored rows.
    */
   public void customFormatting(Request r, BugStruct orig, boolean initial, boolean readOnly, boolean showTeamSelect, boolean printer, Object fieldValue, int fieldNumber, String customInput, UserProfile userProfile, String afterSurveyHTML, WorkflowStruct preAction, StringBuffer loadVars, StringBuffer window)
   {
        StringBuffer tableOut = new StringBuffer();

        // Start the table definition
        tableOut.append("<TD colspan=4><P>\n");
        
        String tableStyle = "<style type=\"text/css\">\n";
        tableStyle += "table." + customPrefix + " th { text-decoration: underline; text-align: left; white-space: nowrap;}\n";
        tableStyle += "table." + customPrefix + " td {text-align: left;}\n";
        tableStyle += "</style>";
        tableOut.append(tableStyle);
        String userFieldRelations = "<table class=" + customPrefix + " border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n";
        tableOut.append(userFieldRelations);
        // Output the Row Headers
        tableOut.append("<tr><th width=50></th><th width=40%>" + mTitles.get(LOBBYIST) + "</th><th>" +
            mTitles.get(POSITION) + "</th><th>" +
            mTitles.get(OFFICEHELD) + "</th><th>" +
            mTitles.get(OFFICEHOLDER) + "</th><th>" +
            mTitles.get(TIMESPENTLOBBYING) + "</th><th>"

        + "</tr>");

        Vector rowSets = CustomUserField.getGeneralDataRowSets(fieldValue);
        // Useful values
        int rows = 1;
        int cols = 1;
        boolean exporting = false;
        if (r.mCurrent.get("exportBugDetailsToWord") != null)
        {
            exporting = true;
        }

        // field + mId carries the true stored row count. RowCount is at least 1 because an empty
        // editable table still shows its first row.
        tableOut.append("<input type=hidden name=field" + userField.mId + " value=" + rowSets.size() + ">");
        tableOut.append("<input type=hidden id=" + customPrefix + "RowCount value=" + (rowSets.size() == 0 ? 1 : rowSets.size()) + ">");
        tableOut.append("<input type=hidden id=" + customPrefix + "RowMax value=" + MAX_ITEMS + ">");
        // Stays true while every row is hidden; the table is only output otherwise
        boolean allHidden = true;
        for (int rowNum = 1; rowNum <= MAX_ITEMS; rowNum++)
        {
            Hashtable row = null;
            // An index past the stored rows throws inside the try and is caught, leaving row null.
            // The row then becomes an empty Hashtable, so later lookups give null instead of
            // failing.
            if (rowSets != null && !rowSets.isEmpty())
            {
                try
                {
                    row = (Hashtable)rowSets.elementAt(rowNum - 1);
                }
                catch (Exception e)
                {
                }
            }
            if (row == null)
            {
                row = new Hashtable();
            }
            // A row is shown when it holds data, and row 1 is also shown in edit mode even when
            // empty, so there is always a row to type into.
            if ((rowNum <= 1 && (!readOnly)) || (!row.isEmpty()))
            {
                allHidden = false;
                String tClass = "";
                if (readOnly)
                {
                    // Read-only rows alternate classes: row 1 gives ((2 % 2) + 1) = 1, so
                    // "menurow1", and row 2 gives "menurow2".
                    tClass = " class=menurow" + (((rowNum + 1) % 2) + 1);
                }
                tableOut.append("<tr" + tClass + " id=" + customPrefix + "Row" + rowNum + ">");
            }
            else
            {
                tableOut.append("<tr id=" + customPrefix + "Row" + rowNum + " style=\"display: none;\">");
            }
            if (!readOnly)
            {
                // Delete image
                tableOut.append("<td><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('" + customPrefix + "'," + mTitles.size() + "," + rowNum + ");\"></td>\n");
                tableOut.append(getCustomRow(r, orig, LOBBYIST, rowNum, (String)row.get("" + LOBBYIST), showTeamSelect, false));
                tableOut.append(getCustomRow(r, orig, POSITION, rowNum, (String)row.get("" + POSITION), showTeamSelect, false));
                tableOut.append(getCustomRow(r, orig, OFFICEHELD, rowNum, (String)row.get("" + OFFICEHELD), showTeamSelect, false));
                tableOut.append(getCustomRow(r, orig, OFFICEHOLDER, rowNum, (String)row.get("" + OFFICEHOLDER), showTeamSelect, false));
                tableOut.append(getCustomRow(r, orig, TIMESPENTLOBBYING, rowNum, (String)row.get("" + TIMESPENTLOBBYING), showTeamSelect, false));
            }
            else
            {
                // Readonly output
                tableOut.append("<td>&nbsp;</td>");
                // Read-only cells keep the same Row/Cell names as the editable inputs, with the
                // values escaped.
                tableOut.append("<td><DIV name=" + customPrefix + "Row" + rowNum + "Cell" + LOBBYIST + ">" +
                    escapeHtml(getValOrBlank(row, LOBBYIST + "")) + "</DIV></td>\n");

                tableOut.append("<td><DIV name=" + customPrefix + "Row" + rowNum + "Cell" + POSITION + ">" +
                    escapeHtml(getValOrBlank(row, POSITION + "")) + "</DIV></td>\n");


                tableOut.append("<td><DIV name=" + customPrefix + "Row" + rowNum + "Cell" + OFFICEHELD + ">" +
                    escapeHtml(getValOrBlank(row, OFFICEHELD + "")) + "</DIV></td>\n");

                tableOut.append("<td><DIV name=" + customPrefix + "Row" + rowNum + "Cell" + OFFICEHOLDER + ">" +
                    escapeHtml(getValOrBlank(row, OFFICEHOLDER + "")) + "</DIV></td>\n");


                tableOut.append("<td><DIV name=" + customPrefix + "Row" + rowNum + "Cell" + TIMESPENTLOBBYING + ">" +
                    escapeHtml(getValOrBlank(row, TIMESPENTLOBBYING + "")) + "</DIV></td>\n");
            }
            tableOut.append("</tr>");
        }
        if (!readOnly)
        {
            // Add button
            String addDiv = "";
            if (!readOnly)
            {
                addDiv = "<img style=\"cursor: pointer;\" id=" + customPrefix + "AddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"javascript:addCustomRow('" + customPrefix + "');\"> " + "Add";
            }
            tableOut.append("<tr><td colspan=9><HR width=100%></td></tr>");
            tableOut.append("<tr id=corpLobbyistTotals><td>" + addDiv + "</td><td colspan=2>" + "&nbsp;&nbsp;" +
            "</td></tr>");
        }
        // End the table
        tableOut.append("</TABLE>\n");
        tableOut.append("</TD>\n");
        if (!allHidden)
        {
            loadVars.append(tableOut.toString());
        }
   }


   /**
    * Maps each column number to its title with spaces replaced by underscores. For example,
    * "Lobbying Time > 20%" becomes "Lobbying_Time_>_20%". The result is cached in the static
    * mInnerTitles, so later changes to mTitles are not seen by any instance.
    */
   public Hashtable innerTitles()
   {
        if (mInnerTitles != null)
        {
            return mInnerTitles;
        }
        mInnerTitles = new Hashtable();
        String plaintext = "";
        for (int q = 1; q <= mTitles.size(); q++)
        {
            Integer convertIn = new Integer(q);
            plaintext = "" + mTitles.get(convertIn);
            mInnerTitles.put(convertIn, convertSpaces(plaintext));
        }
        return mInnerTitles;
   }


   /**
    * Returns true for every instance, whatever the field's data.
    */
   public boolean showSeparateFieldsForColumnPrefs()
   {
        return true;
   }



}
