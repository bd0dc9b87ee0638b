/*
 * Stores and renders a repeating set of rows, each holding three inner fields: a vendor picked
 * from a list, a free-text registration number and an expiry date. Rows come from
 * getGeneralDataRowSets as Hashtables keyed by the inner field number as a string ("1", "2", "3"),
 * and dates are kept as millisecond strings: cellAdjustments converts submitted dates to that
 * form, and the display methods convert them back. customFormatting draws the edit or read-only
 * form through getCustomRow and getCustomRowReadonly, customForFilter draws the filter form
 * through getFilterRow, and customBugPass applies a saved filter to a bug's rows. The static
 * fields LIST_FIELDS, mVendorListLastUpdated and mInnerTitles are shared by every instance. The
 * vendor list starts from VENDOR_OPTIONS in setupTitles and is replaced from the vendors file
 * whenever getDropdownHashtableForListField finds that the file has changed.
 */
package selroria.custom.letn;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Fields used here but not declared, such as mTitles, mFilterName, customPrefix, rowMax, mId,
 * mName, mType and mContextId, are inherited from CustomUserField.
 */
public class LetnVendorUserField extends CustomUserField {

    /**
     * The wrapped field definition; its mId builds the filter key, the filter row ids and the
     * hidden field name.
     */
    UserField userField;

    /**
     * Inner field numbers 1 to 3 index TYPES and LIST_FIELDS, key mTitles and mFilterName, and as
     * strings key each stored row.
     */
    public static Integer VENDOR =             new Integer(1);
    public static Integer REGISTRATION =       new Integer(2);
    public static Integer EXPIRY =             new Integer(3);

    /**
     * Copied into rowMax by the constructor and written to the page as the RowMax hidden input.
     */
    public static int MAX_ACTIONS = 4;

    // Field type of each inner field: 2 = list, 1 = text, 5 = date
    public static int TYPES[] = {-1,
                                 2,
                                 1,
                                 5};

    /**
     * The only vendor choice until the vendors file has been read.
     */
    public static String[] VENDOR_OPTIONS = {
        "Not set"};

    /**
     * Indexed by inner field number and sized like TYPES. Only the VENDOR slot is ever filled, so
     * every other slot stays null, and checkForData treats a null slot as a non-list field.
     */
    public static DropdownHashtable [] LIST_FIELDS = new DropdownHashtable[TYPES.length];

    /**
     * Cache for innerTitles; it is static, so the titles from the first call serve every instance
     * afterwards.
     */
    public static Hashtable mInnerTitles = null;

    /**
     * Starts at -1 so that any existing vendors file, whose lastModified is at least 0, is newer
     * and gets loaded on the first lookup.
     */
    public static long mVendorListLastUpdated = -1;

    /**
     * Resolved through BugManager.getUploadFile each time the vendor dropdown is requested.
     */
    public final static String VENDORSFILE = "vendors.cfg";

    /*

    Sets up the titles and filter names of the inner fields
    and the initial vendor dropdown.

    */
    public void setupTitles () {

        // Keys must run from 1 without gaps, because customQuickFormat and innerTitles walk them
        // from 1 to mTitles.size().
        mTitles.put(VENDOR, "Vendor");
        mTitles.put(REGISTRATION, "Registration Number");
        mTitles.put(EXPIRY, "Expiry Date");

        // These names are the keys of the saved filter criteria and form part of the filter input
        // names, so they contain no spaces.
        mFilterName.put(VENDOR, "Vendor");
        mFilterName.put(REGISTRATION, "RegistrationNumber");
        mFilterName.put(EXPIRY, "ExpiryDate");

        // The null check keeps a vendor list that was already loaded from the file from being
        // replaced by the single default option.
        if (LIST_FIELDS[VENDOR] == null) LIST_FIELDS[VENDOR] = buildDropdown(VENDOR_OPTIONS);

    }

    /**
     * Each option is both key and shown text, and the dropdown is sorted by key.
     */
    private static DropdownHashtable buildDropdown (String[] options) {

        DropdownHashtable hashTable = new DropdownHashtable();

        for (int i = 0; i < options.length; i++) {
            hashTable.put(options[i], options[i]);
        }

        hashTable.setSortOrder(DropdownHashtable.KEY);

        return hashTable;

    }

    public LetnVendorUserField (UserField userField) {
        super(userField, "letnVendor");
        this.userField = userField;

        // Limits rows through the inherited rowMax; the same value is also sent to the page.
        rowMax = MAX_ACTIONS;
    }

    public String customQuickFormat (Request req, Object baseObj, UserProfile up) {

        // Uses the inner field titles as the column headings.
        return customQuickFormat(mTitles, req, baseObj, up);

    }

    /*

    Receives an inner field number (not the internal field ID).

    */

    public boolean isDate (int index) {
        // The index must be between 0 and 3 or the array lookup throws; index 0 maps to -1 and
        // gives false.
        return TYPES[index] == 5;
    }

    /*

    Receives an inner field number (not the internal field ID).

    */
    public int getType (Integer fieldNumber) {

        // The Integer is unboxed, so a null field number throws, and numbers outside 0 to 3
        // overrun TYPES.
        return TYPES[fieldNumber.intValue()];

    }

    /*

    Converts a submitted date cell into its time in milliseconds.

    */

    public String cellAdjustments (Request req, int i, String fieldValue, int rowIndex) throws Exception {

        // Only non-empty date cells are converted. The date is parsed from the request parameter
        // named customPrefix + "Row" + rowIndex + "Cell" + i, for example prefix + "Row2Cell3" for
        // the expiry of row 2, which is the same name getCustomRow gives that input. If parsing
        // yields null, the submitted text is kept as it is.
        if (isDate(i) && fieldValue.length() > 0) {
            UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
            Date d = SubmitBug.getDate(req,customPrefix + "Row"+rowIndex+"Cell" + i, "" + mTitles.get(new Integer(i)), up, "");
            if (d != null) fieldValue = "" + d.getTime();
        }

        return fieldValue;

    }

    /*

    @param i field number to test
    @param fieldValue the submitted value
    @returns true if a non-list field has a value.
    */

    public boolean checkForData (int i, String fieldValue) {
        // List fields never count as data, whatever is selected, so only a non-empty registration
        // or expiry value returns true.
        if(LIST_FIELDS[i] == null && fieldValue.length() > 0) return true;
        else return false;

    }

    /*

    Determines if the bug passes the filter for this custom field.

    */

    public boolean customBugPass (Request req, Object baseObj, FilterStruct filter, BugStruct b) {

        // The filter must hold an entry under userField.mId + "_CustomUF"; item is used without a
        // null check below.
        Hashtable item = (Hashtable)filter.mUserFields.get(userField.mId + "_CustomUF");

        // A bug passes when every field that has a criterion is matched by at least one row, not
        // necessarily the same row. With a vendor X and registration "12" filter, a row 1 holding
        // vendor X matches the vendor, and a row 2 holding registration "123" matches the
        // registration, so the bug passes.
        Vector rowSets = CustomUserField.getGeneralDataRowSets(baseObj);

        // Find out which fields are affected
        Vector affectedFields = new Vector();

        // Collects the inner field numbers, as strings, that have any value under their filter
        // name.
        for (int i = 1; i < TYPES.length; i++) {
            if (item.get(mFilterName.get(new Integer(i))) != null) {
                affectedFields.add(i + "");
            }
        }

        Vector matchedFields = new Vector();

        // Date comparisons use the time zone of the filter owner's short date format, falling back
        // to the time zone ModifyBug returns for null.
        DateFormat df = ModifyBug.getShortDateFormat(filter.mUserProfile);

        TimeZone tz = (df != null ? df.getTimeZone() : ModifyBug.getTimeZone(null));

        for (int i = 0; i < rowSets.size(); i++) {

            Hashtable row = (Hashtable)rowSets.elementAt(i);

            // Fields matched by the previous row are dropped here, so each later row only tests
            // the fields that are still unmatched.
            if (!matchedFields.isEmpty()) {
                affectedFields.removeAll(matchedFields);
                matchedFields.clear();
            }

            for (int j = 0; j < affectedFields.size(); j++) {

                int k = Integer.parseInt((String)affectedFields.elementAt(j));

                String fieldName = (String)mFilterName.get(new Integer(k));

                // A stored operator selects comparison matching for date and numeric fields;
                // without one, text and list matching is used.
                if (item.get(fieldName + "_Op") != null) {

                    String value = (String)item.get(fieldName);
                    String value2 = (String)item.get(fieldName + "_2");

                    // An operator without a first value leaves the field unmatched, so the bug
                    // fails this filter.
                    if (value == null || value.length() == 0) continue;
                    if (value2 == null) value2 = "";
                    int op = -1, op2 = -1, amp = -1;

                    // Parsing runs in the order op, op2, amp. A missing second operator throws
                    // before amp is read, leaving op2 and amp at -1 while op keeps its value.
                    try {
                        op = Integer.parseInt((String)item.get(fieldName + "_Op"));
                        op2 = Integer.parseInt((String)item.get(fieldName + "_2Op"));
                        amp = Integer.parseInt((String)item.get(fieldName + "_AndOr"));
                    } catch(Exception ce) {
                        // A missing second operator is fine,
                        // a missing first one skips the field.
                        if (op == -1) continue;
                    }

                    // Row values are stored milliseconds; filter values may be milliseconds or
                    // relative date text, and each is tried as a number first.
                    if (TYPES[k] == 5) {

                        Date d = null;
                        RelativeDate date1 = null, date2 = null;

                        try {
                            // When the row has no date or a non-numeric one, d stays null and the
                            // row is skipped for this field below.
                            d = new Date(new Long(row.get(k + "").toString()).longValue());
                        } catch(Exception e) {}
                        try {
                            try {
                                date1 = new RelativeDate(Long.parseLong(value));
                            } catch(Exception e) {
                                date1 = new RelativeDate(value);
                            }
                            try {
                                date2 = new RelativeDate(Long.parseLong(value2));
                            } catch(Exception e) {
                                date2 = new RelativeDate(value2);
                            }
                        } catch(Exception ce) {
                            // A second date that fails to parse is tolerated; only a failed first
                            // date skips the field.
                            if (date1 == null) continue;
                        }
                        // special cases
                        if (date1 != null && d == null) continue;
                        if (FilterStruct.checkDate(date1, date2, op, op2, amp, d, tz)) {
                            matchedFields.addElement(k + "");
                        }
                    } else if (TYPES[k] == 4 || TYPES[k] == 12) {

                        Double num = null, num2 = null;

                        double test = -1;

                        try {
                            // A row whose value does not parse as a number is skipped for this
                            // field.
                            test = new Double(row.get(k + "").toString()).doubleValue();
                        } catch(Exception e) {
                            continue;
                        }
                        try {
                            num = new Double(value);
                            num2 = new Double(value2);
                        } catch(Exception ce) {
                            // As with dates, only a missing first number skips the field; num2 may
                            // stay null.
                            if (num == null) continue;
                        }

                        if (FilterStruct.complexFieldDoublePass(test, num, op, num2, op2, amp)) {
                            matchedFields.addElement(k + "");
                        }

                    }
                } else {

                    // Text matching is a case-insensitive substring test, so a filter value of
                    // "ab" matches a stored "XABC".
                    if (TYPES[k] == 1 ||
                         TYPES[k] == 3) {

                        String value = value = item.get(fieldName) + "";
                        String test = (String)row.get(k + "");

                        // Case-insensitive substring match
                        if (test != null && test.toUpperCase().indexOf(value.toUpperCase()) >= 0) {
                            matchedFields.addElement(k + "");
                        }

                    } else {

                        Vector values = null;

                        /*
                        The item has multiple possible values
                        and is matched if any one of them matches.
                        */
                        if (item.containsKey("INTERNALV:" + fieldName)) {
                            values = (Vector)item.get("INTERNALV:" + fieldName);
                        } else { // Single field
                            values = new Vector();
                            values.addElement(item.get(fieldName + ""));
                        }

                        boolean good = false;
                        String test = (String)row.get(k + "");

                        for (int p = 0; p < values.size(); p++) {

                            String value = (String)values.elementAt(p);

                            // For type 6, CURRENT_USER is replaced by a login, taken first from
                            // FilterStruct.reqGettingFilter and otherwise from the current
                            // request.
                            if (TYPES[k] == 6 && value.equals("CURRENT_USER")) {

                                if (FilterStruct.reqGettingFilter != null) {
                                    value = FilterStruct.reqGettingFilter.getAttribute("login");
                                } else if (req != null) {
                                    value = req.getAttribute("login");
                                }
                            }

                            // A row with no value for this field gives a null test, which
                            // matches no choice.
                            if (test != null && test.equals(value)) {
                                good = true;
                                break;
                            }
                        }

                        if (good) {
                            matchedFields.addElement(k + "");
                        }
                    }
                }
            }
        }

        // The last row's matches are removed here, because the loop only removes them at the start
        // of the next row.
        if (!matchedFields.isEmpty()) {
            affectedFields.removeAll(matchedFields);
            matchedFields.clear();
        }

        // The bug passes only when no field with a criterion is left unmatched; with no rows, this
        // holds only when the filter set no criteria.
        if (affectedFields.isEmpty()) {
            return true;
        }

        return false;

    }

    /*

    Return the title of the custom column

    @param tag is the inner field number of the column
    */

    public String customColumnHeading (UserProfile userProfile, int tag) {

        // The tag is an inner field number, so tags 1 to 3 return the three titles.
        return (String)mTitles.get(new Integer(tag));

    }

    /*

    Return the formatted text of the column contents,
    one numbered line per row.
   */

    public String customColumnValue (Request req, Object baseObj, int tag, BugStruct b) {

        // Produces one line per row, numbered from 1, for example "[1] value<br>[2] value<br>";
        // date values are formatted for the requesting user.
        Vector rowSets = CustomUserField.getGeneralDataRowSets(baseObj);

        StringBuffer out = new StringBuffer();

        Integer num = new Integer(tag);

        for (int i = 1; i <= rowSets.size(); i++) {

            Hashtable row = (Hashtable)rowSets.elementAt(i - 1);

            // getActionValue returns "" when the row has no value, and that empty string skips the
            // date formatting.
            Object value = getActionValue(row, num);

            if (isDate(tag) && !"".equals(value)) {
                UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
                value = ModifyBug.fixDate((Date)value, up);
            }

            String prefix = "[" + i + "] ";

            // Values are escaped before they go into the HTML.
            out.append(prefix + escapeHtml(String.valueOf(value)) + "<br>");

        }

        return out.toString();

    }

    public String convertSpaces (String s) {

        // Replaces every space with an underscore, so "Expiry Date" becomes "Expiry_Date".
        return RegexUtil.replaceAll(s, " ", "_");

    }

    /**
     * Returns "" for null and escapes the five HTML special characters, so A&B becomes A&amp;B and
     * a quote becomes &quot;.
     */
    private static String escapeHtml (String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /*

    Appends the filter row of one inner field.
    */

    public void getFilterRow (Request req, StringBuffer out, Integer innerFieldNum, Object baseObj) {

        // The row id combines the field id with the inner field number, for example customRow7.3
        // for the expiry row of field 7.
        out.append("\n<tr id=\"customRow" + userField.mId + "." + innerFieldNum + "\">");

        int type =  getType(innerFieldNum);

        String fieldName = (String)mFilterName.get(innerFieldNum);

        // baseObj holds the saved filter criteria when present; h stays null otherwise and every
        // control shows its default.
        Hashtable h = null;

        try {
            h = (Hashtable)baseObj;
        } catch(Exception e) {}

        String frontRowText = "";
        String fields = "";

        // Base name of every input in this row, for example "mCustomUF7_ExpiryDate" for field 7;
        // suffixes _Op, _2Op, _AndOr and _2 name the related controls.
        String mSp = "mCustomUF" + userField.mId + "_" + mFilterName.get(innerFieldNum);

        // Marks the saved operator option as selected through a req.mCurrent key that ends in the
        // operator value; operator 3 is preselected when none was saved.
        if (h != null && h.get(fieldName + "_Op") != null) {
            req.mCurrent.put(mSp + "_Op" + h.get(fieldName + "_Op"),"selected");
        } else {
            req.mCurrent.put(mSp + "_Op" + 3,"selected");
        }

        if (h != null && h.get(fieldName + "_2Op") != null) {
            req.mCurrent.put(mSp + "_2Op" + h.get(fieldName + "_2Op"),"selected");
        } else {
            req.mCurrent.put(mSp + "_2Op" + 3,"selected");
        }

        // Unlike the two operators, the and/or choice gets no default selection.
        if (h != null && h.get(fieldName + "_AndOr") != null) {
            req.mCurrent.put(mSp + "_AndOr" + h.get(fieldName + "_AndOr"),"selected");
        }

        // Types 1 and 3 get a plain text input prefilled with the escaped saved value.
        if (type == 1 || type == 3) {

            String tempValue = "";
            if (h != null && h.get(fieldName + "") != null) {
                tempValue = (String)h.get(fieldName + "");
            }

            frontRowText = frontRowText +
                        "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\"" +
                        " title=\"" + "<SUB sFullTextSearch>" + "\" alt=\"" + "<SUB sFullTextSearch>" + "\" border=0" + ">";

            fields = "<td class=input valign=top><input name=\"" + mSp + "\" value=\"" + escapeHtml(tempValue) + "\"" + "></td>";

        } else if (type == 2) {

            frontRowText = frontRowText +
                        "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + "<SUB sMultipleSelectNotes>" + "\" alt=\"" + "<SUB sMultipleSelectNotes>" + "\" border=0" + ">";

            // The choices come from the vendor list, so the filter reflects the current vendors
            // file.
            DropdownHashtable listFields = getDropdownHashtableForListField(innerFieldNum);

            String tempValue = "";

            Vector selectedValues = null;

            // Saved selections come from the "INTERNALV:" Vector for a multiple choice or from the
            // single value; with no saved filter, selectedValues stays null.
            if (h != null) {
                if (h.containsKey("INTERNALV:" + fieldName)) {
                    selectedValues = (Vector)h.get("INTERNALV:" + fieldName);
                } else {
                    selectedValues = new Vector();
                    selectedValues.addElement(h.get(fieldName + ""));
                }
            }

            fields = "<td class=input valign=top><SELECT class=formInput NAME=\"" + mSp + "\" MULTIPLE SIZE=4>";

            fields = fields + listFields.getDropdown("", selectedValues, null) + "</SELECT></td>";

        } else if (type == 5) {

            // Saved dates may be milliseconds or relative date text. Relative text is shown as it
            // is, and anything else is formatted with the user's input date format, then stored in
            // req.mCurrent under mSp and mSp + "_2" so the inputs are prefilled. A user profile is
            // created for the context when the session has none.
            UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
            if (h != null && h.get(fieldName + "") != null) {
                if (up == null) {
                    up = new UserProfile(mContextId);
                }
                RelativeDate initDate = null;
                RelativeDate initDateTwo = null;
                // The nested tries let a failed second date leave the first one in place.
                try {
                    try {
                        initDate = new RelativeDate(Long.parseLong(h.get(fieldName + "").toString()));
                    } catch(Exception e) {
                        initDate = new RelativeDate(h.get(fieldName + "").toString());
                    }
                    try {
                        initDateTwo = new RelativeDate(Long.parseLong(h.get(fieldName + "_2").toString()));
                    } catch(Exception e) {
                        initDateTwo = new RelativeDate(h.get(fieldName + "_2").toString());
                    }
                } catch(Exception e) {
                }

                DateFormat myFormat = ModifyBug.getDateFormatInput(up);

                String text = "";

                if (initDate != null && initDate.relFormula != null) {
                    text = initDate.relFormula;
                } else if (initDate != null) {
                    text = myFormat.format(initDate.getDate());
                }

                req.mCurrent.put(mSp,text);

                if (initDateTwo != null) {
                    if (initDateTwo.relFormula != null) {
                        text = initDateTwo.relFormula;
                    } else {
                        text = myFormat.format(initDateTwo.getDate());
                    }

                    req.mCurrent.put(mSp + "_2",text);
                }
            }
            frontRowText =  frontRowText +
                            "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\""
                            + " title=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" alt=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" border=0"
                            + " onclick=\"javascript:cal_show(event,'entry_form."
                            + mSp + "','<SUB calendarDateFormat>');\""
                            + ">";

            // Add "relative date" flag
            String relativeDateFlag = "<input type=hidden name=\""
                                    + mSp
                                    + "_RelativeDate\" value=\"true\">";
            // The second calendar icon targets the input named mSp + "_2".
            String secondFieldIcon = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\""
                            + " title=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" alt=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" border=0"
                            + " onclick=\"javascript:cal_show(event,'entry_form."
                            + mSp + "_2','<SUB calendarDateFormat>');\""
                            + ">";

            // getFilterOps builds the operator and value controls from mSp, with both date inputs
            // checked on blur.
            fields = UserField.getFilterOps(mSp,    " onblur=\"javascript:checkDate(event,this);\"",
                                                    " onblur=\"javascript:checkDate(event,this);\"",
                                                    secondFieldIcon,
                                                    relativeDateFlag)
                    + "</SELECT>";

        } else if (type == 4) {

            // Type 4 only prefills the two values; its controls come from getFilterOps without
            // extras.
            if (h != null && h.get(fieldName + "") != null) {
                Object tempValue = h.get(fieldName + "");
                req.mCurrent.put(mSp,tempValue);
            }

            if (h != null && h.get(fieldName + "_2") != null) {
                Object tempValue = h.get(fieldName + "_2");
                req.mCurrent.put(mSp + "_2",tempValue);
            }

            fields = UserField.getFilterOps(mSp, "", "", "", "")
                   + "</tr>";

        } else if (type == 8) {

            String valueToShowInResults = "";

            String isBlank = "";
            String isSet = "";
            String isNotSet = "";

            if (valueToShowInResults != null && !valueToShowInResults.equals("")) {
                if (valueToShowInResults.equals("on")) {
                    isSet = "SELECTED";
                } else {
                    isNotSet = "SELECTED";
                }
            } else {
                isBlank="SELECTED";
            }

            fields = "<TD><select name=\"" + mSp + "\">"
                + "<option value=\"\" " + isBlank + "></option>"
                + "<option value=on " + isSet + ">"
                + "<SUB sCheckboxChecked>"
                + "<option value=off " + isNotSet + ">"
                + "<SUB sCheckboxUnchecked>"
                + "</select></TD></TR>";
        }

        // The icons are wrapped in a small right-aligned table placed in front of the label.
        frontRowText = "<td id=field" + mId + "Icons>" + frontRowText + "</td>";
        frontRowText = "<table align=right cellpadding=0 cellspacing=0><tr>" + frontRowText + "</tr></table>";

        // The leading select offers blank, non-blank, changed and unchanged tests; its name is
        // built from the field id plus 100.
        out.append("<td valign=top width=\"10%\"><select name=mSp-field" + (userField.mId + 100) + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td><TD class=label>" + frontRowText + mTitles.get(innerFieldNum) + ":</TD>" + fields);
        out.append("</tr>");

    }

    /*

    Renders the filter rows of all inner fields.

    */

    public void customForFilter (Request req,
                                 boolean advancedFilter,
                                 boolean renderReport,
                                 Object baseObj,
                                 int tag,
                                 String fieldValue,
                                 UserProfile up,
                                 String style,
                                 WorkflowStruct ws,
                                 StringBuffer out,
                                 StringBuffer heldOut) {

        // The filter shows one row per inner field, in the order vendor, registration, expiry.
        getFilterRow(req, out,VENDOR, baseObj);
        getFilterRow(req, out, REGISTRATION, baseObj);
        getFilterRow(req, out, EXPIRY, baseObj);

    }

    /*

    The submitted filter values need no conversion.

    */

    public void customSetupFilterValues (Request req, Hashtable filter) {

        for (int i = 1; i < TYPES.length; i++) {

            if (filter.get(i + "") != null) {

            }

        }

    }

    public void customSetupFilterOps (Request req, Hashtable filter) {

    }

    /*

    Return the label of the inner field for the filter text.

    */

    public String getFilterLabel (Request req, Integer innerField) {

        // Uses the same titles as the column headings.
        return (String)mTitles.get(innerField);

    }

    /*

    Returns the vendor dropdown, reloaded from the
    vendors file whenever that file has changed.

    */

    public DropdownHashtable getDropdownHashtableForListField(Integer innerField) {
        // The vendors file is used whatever innerField is passed. When the file is missing or
        // unchanged, the cached LIST_FIELDS entry is returned, which is the default list from
        // setupTitles or null if that has not run.
        File infile = BugManager.getUploadFile(VENDORSFILE);

        if (infile.exists() && infile.lastModified() > mVendorListLastUpdated) {
            try {
                // The timestamp is recorded before reading, so a failed read is not retried until
                // the file changes again, and the earlier list is kept.
                mVendorListLastUpdated = infile.lastModified();

                DataInputStream is = new DataInputStream(new FileInputStream(infile));
                String inLine;
                DropdownHashtable dh = new DropdownHashtable();
                // Each line becomes one entry with the same key and text; a repeated line
                // collapses into one entry.
                while ((inLine = is.readLine()) != null) {
                    dh.put(inLine,inLine);
                }
                is.close();
                dh.setSortOrder(DropdownHashtable.KEY);

                LIST_FIELDS[innerField.intValue()] = dh;
            } catch(Exception e) {
                ExceptionHandler.handleException(e);
            }
        }

        return LIST_FIELDS[innerField.intValue()];

    }

    /**
     * Builds one editable label and input cell pair, named customPrefix + "Row" + rowNumber +
     * "Cell" + innerFieldNum so that cellAdjustments reads the same parameter back.
     */
    public String getCustomRow (Request req, BugStruct b, Integer innerFieldNum, int rowNumber, String value, boolean spr, boolean mInline) {

        StringBuffer out = new StringBuffer();

        int type =  getType(innerFieldNum);
        int colspan = 1;

        // Extended text (type 3) spans three columns.
        if (type == 3) {
            colspan = 3;
        }
        String tempValue = value;
        if (value == null) value = "";

        String fieldText = escapeHtml(value);

        if (type == 5 && value.length() > 0) {
            UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
            // A stored date must be a millisecond string; it is shown in the user's input format
            // so that resubmitting it parses again.
            Date d = new Date(new Long(value.toString()).longValue());
            String dateText = ModifyBug.fixDateInput(d, up);
            value = dateText + "&nbsp;";
            fieldText = escapeHtml(dateText) + "&nbsp;";
        }

        String mCustomFieldNum = customPrefix + "Row" + rowNumber + "Cell" + innerFieldNum;

        // A plain text input is the default, replaced below for types 3, 8, 2 and 6.
        String fields = "<INPUT class=formInput value=\""
                        + fieldText
                        + "\"NAME=\"" + mCustomFieldNum + "\" ID=\"" + mCustomFieldNum + "\">";

        String icons = "<table align=right id=" + mCustomFieldNum + "Icons"
            + " cellpadding=0 cellspacing=0><tr><td" + ">";

        // Produce the larger text area if this is extended
        if (type == 3) {

            icons = icons +
               "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\""
            + " title=\"" + "<SUB sExpCol>" + "\" alt=\"" + "<SUB sExpCol>" + "\" border=0"
            + " onLoad=\"initTA('" + mCustomFieldNum + "');\" "
            + "onclick=\"expColTA(event,'" + mCustomFieldNum + "');\""
            + ">";

            fields = "<TEXTAREA class=fullLine rows=5"
            + " onkeyup=\"resizeTA(event,this);\""
            + " onfocus=\"resizeTA(event,this);\""
            + " cols=\"<SUB TextAreaCols>\" NAME=\"" + mCustomFieldNum + "\" "
            + "ID=\"" + mCustomFieldNum + "\">"
        + fieldText
        + "</textarea>";
        }

        if (type == 8) {

            String checked = "";

            // Only the stored value "on" checks the box.
            if ("on".equals(value)) {

                checked = "checked";

            }

            fields = "<input type=checkbox " + " NAME=\"" + mCustomFieldNum + "\" " + "ID=\"" + mCustomFieldNum + "\" " + checked + ">";

        }

        if (type == 5) {

            icons = icons +

               "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\""
            + " title=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" alt=\"" + "<SUB sDateFormat><SUB sShowCalendar>" + "\" border=0"
            + " onclick=\"javascript:cal_show(event,'entry_form."
            + mCustomFieldNum + "','<SUB calendarDateFormat>');\""
            + ">";
        }

        icons = icons + "</td></tr></table>";

        // List (2) and user list (6) fields get a dropdown
        if (type == 2 || type == 6) {

            DropdownHashtable dh;

            if (type == 2) {
                dh = getDropdownHashtableForListField(innerFieldNum);
            } else {
                dh = ContextManager.getConfigInfo(req).mUserTagsDropdownHashtable;
            }

            Vector groupId = (Vector)req.mLongTerm.get("group");

            Vector groups = ContextManager.getBugManager(req).getGroups(groupId);

            boolean getMainTags = false;

            Vector notShowUsers = null;

            // The hidden users and the main-tags option are only set when mType is 6; otherwise
            // null and false are passed on.
            if (mType == 6) {
                notShowUsers = Group.getUserSetForGroups(groups,req);
                getMainTags = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
            }

            fields = "<SELECT class=formInput NAME=\"" + mCustomFieldNum + "\" ID=\"" + mCustomFieldNum + "\">";

            // The stored value is passed so it can be shown as the current choice.
            fields = fields + dh.getDropdown(value, null, notShowUsers, true, getMainTags);

            fields = fields + "</SELECT>";
        }

        out.append("<TD class=label>" + icons + mTitles.get(innerFieldNum) + ":</TD><TD valign=top class=input colspan=" + colspan + ">" + fields + "</TD>");

        return out.toString();

    }

    /**
     * The read-only counterpart of getCustomRow: dates use the display format, checkboxes become
     * checked or unchecked text, and every other value is escaped.
     */
    public String getCustomRowReadonly (Request req, BugStruct b, Integer innerFieldNum, int rowNumber, String value, boolean mInline) {

        StringBuffer out = new StringBuffer();

        int type =  getType(innerFieldNum);

        int colspan = 1;
        if (type == 3) {
            colspan = 3;
        }

        String tempValue = value;
        if (value == null) value = "";

        if (type == 5 && value.length() > 0) {

            UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
            Date d = new Date(new Long(value.toString()).longValue());
            value = ModifyBug.fixDate(d, up);

        }

        if (type == 8) {
            String checked = "<SUB sCheckboxUnchecked>";
            if ("on".equals(value)) {
                checked = "<SUB sCheckboxChecked>";
            }
            value = checked;
        } else {
            value = escapeHtml(value);
        }

        String mFieldPrefix = customPrefix + "Row" + rowNumber + "Cell" + innerFieldNum;
        String className = NewBug.getFieldCSSClass(colspan, "in");

        out.append("");

        // The trailing &nbsp; keeps an empty value from collapsing the div; the div id uses the
        // same naming as the editable input.
        out.append("<TD class=label>" + mTitles.get(innerFieldNum) + ":</TD><TD valign=top class=" + className + " colspan=" + colspan + ">" + "<DIV name=" + mFieldPrefix + " id=" + mFieldPrefix + " class=in>" + value + "&nbsp;</DIV></TD>");

        return out.toString();

    }

    /*

    Renders the rows as a table with one column per title.

    @return a Force HTML-wrapped table of useful data.
    */

    public String customQuickFormat (Hashtable colsToDisplay, Request req, Object baseObj, UserProfile up) {

        // Writes a bordered table inside FORCE_HTML, with headings from colsToDisplay and one row
        // per stored row set.
        StringBuffer out = new StringBuffer();

        Vector rowSets = CustomUserField.getGeneralDataRowSets(baseObj);

        out.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");

        // Only render the header row if there is data to be
        // put into the table.
        if (colsToDisplay != null && rowSets.size() > 0) {
            out.append("<tr>");
            for (int i = 1; i <= colsToDisplay.size(); i++) out.append("<th>" + colsToDisplay.get(new Integer(i)) + "</th>");
            out.append("</tr>");
        }

        for (int i = 1; i <= rowSets.size(); i++) {

            Hashtable rowSet = (Hashtable)rowSets.elementAt(i - 1);

            out.append("<tr>");

            for (int j = 1; j <= mTitles.size(); j++) {
                // A missing cell becomes an empty table cell.
                String value = rowSet.get(j + "") == null ? "" : (String)rowSet.get(j + "");

                // Dates are converted from milliseconds with the given profile, not the one stored
                // in the request.
                if (isDate(j) && value.length() > 0) {
                    Date d = new Date(new Long(value.toString()).longValue());
                    value = escapeHtml(ModifyBug.fixDateInput(d, up)) + "&nbsp;";
                } else {
                    value = escapeHtml(value);
                }

                out.append("<td>" + value + "</td>");
            }
            out.append("</tr>");
        }

        out.append("</table></FORCE_HTML>");

        return out.toString();

    }

    /*

    Returns the stored value of an inner field,
    as a Date for date fields.

    */

    public Object getActionValue(Hashtable rowSet, Integer innerFieldNum) {
        // Returns "" when the field is missing, a Date for date fields, and null when a stored
        // date does not parse.
        String value = (String)rowSet.get(innerFieldNum + "");
        if (value == null) return "";

        if (isDate(innerFieldNum)) {

            try {
                return (new Date(new Long(value.toString()).longValue()));
            } catch (Exception e) {
                return null;
            }

        } else {

            return value;
        }

    }

    /*

    Renders the vendor rows, plus hidden spare rows
    that can be added in the page.

    */

    public void customFormatting (Request req,
                                 BugStruct b,
                                 boolean mInline,
                                 boolean readOnly,
                                 boolean editTemplate,
                                 boolean mNearEdit,
                                 Object baseObj,
                                 int tag,
                                 String value,
                                 UserProfile up,
                                 String style,
                                 WorkflowStruct ws,
                                 StringBuffer out,
                                 StringBuffer heldOut) {

        // With no rows in read-only mode nothing is written. Otherwise every stored row is shown,
        // followed by up to 15 hidden spare rows that the page can reveal; row 1 is always visible
        // so an empty form shows one blank row. With two stored rows, rows 1 and 2 are visible,
        // rows 3 to 17 are hidden and RowCount is 2.
        Vector rowSets = CustomUserField.getGeneralDataRowSets(baseObj);

        if (rowSets.isEmpty() && readOnly) return;

        out.append("<TD colspan=4>\n");

        int lastVisibleRow = 1;
        int lastRealRow = 1;
        // When exporting to Word, the loop stops at the first spare row, so only real rows are
        // written.
        boolean expandFull = (req.mCurrent.get("exportBugDetailsToWord") != null);

        rowLoop:
        for (int i = 1; i <= rowSets.size() + 15; i++) {

            Hashtable rowSet = null;

            if (rowSets != null && !rowSets.isEmpty()) {
                try {
                    // Indexes past the stored rows throw and are caught, leaving rowSet null for a
                    // spare row.
                    rowSet = (Hashtable)rowSets.elementAt(i - 1);
                } catch (Exception e) {
                }
            }

            if (rowSet == null) rowSet = new Hashtable();

            boolean rowHidden = false;
            boolean collapseRow = false;

            // A row is a spare when it lies past the stored rows; row 1 never is, even when there
            // are none.
            if (i > 1 && i > rowSets.size()) {

                if (expandFull) break rowLoop;

                out.append("<div id=" + customPrefix + "__" + b.mUniqueProjectId + "Row" + i + " style=\"display: none;\">");
                rowHidden = true;

            } else {
                out.append("<div id=" + customPrefix + "__" + b.mUniqueProjectId + "Row" + i + ">");
                lastRealRow = i;
            }

            String clearLink;
            clearLink = "";

            if (!readOnly) {

                // The clear icon is offered only in editable mode and only when the session marks
                // the user as ADMIN.
                if (req.mLongTerm.get("ADMIN") != null) {

            clearLink = "<td align=right><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:bill139ClearCustomRow('" + customPrefix + "__" + b.mUniqueProjectId + "'," + mTitles.size() + "," + i + "," + mName + ");\"></td>";

                }

            }

            String outerImgId = "minus";
            if (collapseRow) {
                outerImgId = "plus";
            }

            String displayMe = "";
            if (collapseRow) {
                displayMe = "display: none; ";
            }

            String iStr = i + "";

            out.append("<div style=\"margin: 10px 0px 0px;\"><table style=\"background-color: #606060; border: 1px solid black; width: 100%\"><tr><td align=left style=\"color: #ffffff;\">");

            if (!expandFull) {

            out.append("<IMG id=" + customPrefix + "__" + b.mUniqueProjectId + "Row" + i + "_toggle src=\"<SUB REVISIONPREFIX>com/other/" + outerImgId + "_black.gif\" onclick=\"toggleBill139InnerSection('" + "" + customPrefix + "__" + b.mUniqueProjectId + "Row" + i + "');\">");

            }

            // Each row is headed "Vendor" plus its number from 1.
            out.append(" <b>" + "Vendor " + iStr + "</b></td>" + clearLink + "</tr></table></div>");

            out.append("<table id=" + customPrefix + "__" + b.mUniqueProjectId + "Row" + i + "_INNER border=0 width=100% style=\"" + displayMe + "border-bottom: 1px solid black; border-right: 1px solid black; border-left: 1px solid black; width: 100%;\">\n"
                        + "<tr>\n");

            // Each row puts vendor and registration in the first table row and expiry in the
            // second, using the read-only or editable cells.
            if (readOnly) {

                out.append( getCustomRowReadonly(req, b, VENDOR, i, (String)rowSet.get(VENDOR + ""), rowHidden)
            + getCustomRowReadonly(req, b, REGISTRATION, i, (String)rowSet.get(REGISTRATION + ""), rowHidden)
            + "\n</tr><tr>\n"
            + getCustomRowReadonly(req, b, EXPIRY, i, (String)rowSet.get(EXPIRY + ""), rowHidden)

            + "\n</tr><tr>\n"

            + "\n</tr></table></div>" );

            } else {

                out.append( getCustomRow(req, b, VENDOR, i, (String)rowSet.get(VENDOR + ""), editTemplate, rowHidden)
            + getCustomRow(req, b, REGISTRATION, i, (String)rowSet.get(REGISTRATION + ""), editTemplate, rowHidden)
            + "\n</tr><tr>\n"
            + getCustomRow(req, b, EXPIRY, i, (String)rowSet.get(EXPIRY + ""), editTemplate, rowHidden)

            + "\n</tr><tr>\n"

            + "\n</tr></table></div>" );

            }

        }

        // The row count is the last row that holds data

        out.append("<input type=hidden name=field" + userField.mId + " value=3>");
        // RowCount is the last visible row, at least 1, and RowMax repeats MAX_ACTIONS; both ids
        // share the customPrefix__projectId prefix of the row divs.
        out.append("<input type=hidden id=" + customPrefix + "__" + b.mUniqueProjectId + "RowCount value=" + lastRealRow + ">");
        out.append("<input type=hidden id=" + customPrefix + "__" + b.mUniqueProjectId + "RowMax value=" + MAX_ACTIONS + ">");

        String addImg = "";
        // The add link appears only in editable mode.
        if (!readOnly) addImg = "<img id=" + customPrefix + "__" + b.mUniqueProjectId + "AddImage src=\"<SUB REVISIONPREFIX>com/other/plus.gif\" onclick=\"javascript:bill139AddCustomRow('" + customPrefix + "__" + b.mUniqueProjectId + "');\"><nobr> " + ("Add Vendor");
        out.append(addImg
        + "\n</TD>\n</TR>");

    }

    public Hashtable innerTitles () {

        // The first computed map is reused by every later call and instance, so titles must be set
        // up before the first call.
        if (mInnerTitles != null) return mInnerTitles;

        mInnerTitles = new Hashtable();

        for (int i = 1; i <= mTitles.size(); i++) {
            Integer num = new Integer(i);
            // The keys are the inner field numbers and the values are the titles with underscores,
            // for example 3 maps to "Expiry_Date".
            mInnerTitles.put(num, convertSpaces(mTitles.get(num) + ""));
        }

        return mInnerTitles;

    }

    public boolean showSeparateFieldsForColumnPrefs () {
        // Always true, so each inner field gets its own entry in the column preferences.
        return true;
    }
}
