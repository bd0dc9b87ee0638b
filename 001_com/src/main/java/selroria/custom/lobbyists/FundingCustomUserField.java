/*
 * Stores a repeating group of rows where each row holds a government institution chosen from a
 * fixed list, a currency amount, and a Yes/No choice. Rows arrive as a Vector of Hashtables from
 * getGeneralDataRowSets, each keyed by the column number as a string ("1", "2", "3"). Some methods
 * turn those rows into HTML for editing, read-only display, list columns and quick views, while
 * customBugPass tests them against a saved filter. Every per-column decision is driven by the
 * TYPES table: dropdown, number, date or text. Dropdown cells read the static LIST_FIELDS lookups,
 * which stay null until setupTitles fills them along with mTitles and mFilterName.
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

/**
 * Column numbers 1 to 3 serve as the Integer keys of mTitles and mFilterName, and, turned into
 * strings, as the keys of each row Hashtable.
 */
public class FundingCustomUserField extends CustomUserField {
    /**
     * These are Integer objects used as Hashtable keys, and Integer compares by value, so lookups
     * with new Integer(i) find the same entries.
     */
    public static Integer INSTITUTION = 1;
    public static Integer FUNDING = 2;
    public static Integer EXPECTED = 3;

    /**
     * Fixes the number of rows: customFormatting always emits exactly this many table rows, hiding
     * the unused ones, and the constructor copies it into rowMax.
     */
    public static int MAX_ITEMS = 30;
    /**
     * Formats amounts with a dollar sign, grouping and two decimals, for example 1234.5 becomes
     * "$1,234.50" and -3 becomes "-$3.00".
     */
    public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");

    //field type per column; index 0 is unused
    public static int TYPES[] = new int[] {
        -1,
        2,   //dropdown
        4,   //currency
        2    //dropdown
    };

    /**
     * Each option becomes both the stored value and the shown label of the institution dropdown,
     * through buildDropdown.
     */
    public static String INSTITUTION_OPTIONS[] = new String[] {
        "Aboriginal Affairs and Northern Development Canada (AANDC)",
        "Environment Canada (EC)",
        "Finance Canada (FIN)",
        "Health Canada (HC)",
        "House of Commons",
        "Human Resources and Skills Development Canada (HRSDC)",
        "Industry Canada (IC)",
        "Justice Canada (JC)",
        "Office of the Information and Privacy Commissioner (OIPC)",
        "Prime Minister's Office (PMO)",
        "Privy Council Office (PCO)",
        "Revenue Canada (RC)",
        "Senate of Canada",
        "Solicitor General Canada (SGC)",
        "Transport Canada (TC)"
    };

    public static String EXPECTED_OPTIONS[] = new String[] {
        "Yes",
        "No"
    };

    /**
     * Sized to TYPES.length so it can be indexed directly by column number; slot 0 and the FUNDING
     * slot stay null, and checkForData treats a null slot as a column that is not a dropdown.
     */
    public static DropdownHashtable LIST_FIELDS[] = new DropdownHashtable[TYPES.length];

    /**
     * Maps each option string to itself, so the value saved in a row equals the text the user saw;
     * a repeated option would collapse into one entry because it reuses the same key.
     */
    private static DropdownHashtable buildDropdown(String options[]) {
        DropdownHashtable item = new DropdownHashtable();
        for (int i = 0; i < options.length; i++) {
            item.put(options[i], options[i]);
        }
        item.setSortOrder(DropdownHashtable.LOAD);
        return item;
    }
    /**
     * A lazy cache filled by innerTitles; being static, it is shared by every instance once built.
     */
    public static Hashtable mInnerTitles = null;

    /**
     * Titles and filter names use identical text, so the keys that customBugPass and getFilterRow
     * look up in the filter Hashtable are the visible column titles. LIST_FIELDS is static, so
     * each call replaces the dropdowns seen by every instance.
     */
    public void setupTitles() {
        mTitles.put(INSTITUTION, "Government Institution");
        mTitles.put(FUNDING, "Funding Received in Last Financial Year");
        mTitles.put(EXPECTED, "Funding Expected in Current Financial Year");

        mFilterName.put (INSTITUTION, "Government Institution");
        mFilterName.put (FUNDING, "Funding Received in Last Financial Year");
        mFilterName.put (EXPECTED, "Funding Expected in Current Financial Year");

        LIST_FIELDS[INSTITUTION.intValue()] = buildDropdown(INSTITUTION_OPTIONS);
        LIST_FIELDS[EXPECTED.intValue()] = buildDropdown(EXPECTED_OPTIONS);
    }

    UserField userField;
    /**
     * The "funding" word passed here matches the literal "fundingRow" ids and the
     * addCustomRow('funding') and clearCustomRow('funding', ...) calls written by
     * customFormatting.
     */
    public FundingCustomUserField(UserField uf) {
        super(uf, "funding");
        userField = uf;
        rowMax = MAX_ITEMS;
    }

    /**
     * Delegates to the four-argument overload, using this instance's own mTitles as the header
     * titles.
     */
    public String customQuickFormat (Request request, Object data, UserProfile up) {
        return customQuickFormat (mTitles, request, data, up);
    }

    /**
     * Type code 5 marks a date column, whose cells are stored as epoch-millisecond strings (see
     * cellAdjustments and getActionValue).
     */
    public boolean isDate(int i) {
        return (TYPES[i] == 5);
    }

    /**
     * Type code 4 marks a numeric column; customColumnValue formats such cells with
     * CURRENCY_FORMAT.
     */
    public boolean isNumber(int i) {
        return (TYPES[i] == 4);
    }

    /**
     * inner must be a column number from 0 to 3: 0 yields the unused -1 entry, and anything past 3
     * throws ArrayIndexOutOfBoundsException.
     */
    public int getType(Integer inner) {
        return TYPES[inner.intValue()];
    }

    /**
     * For a non-empty date cell, re-reads the submitted form parameter named customPrefix + "Row"
     * + row + "Cell" + inner through SubmitBug.getDate and replaces val with the millisecond
     * string. When parsing returns null the typed text is kept. Every other column is returned
     * unchanged.
     */
    public String cellAdjustments (Request request, int inner, String val, int row) throws Exception {
        if (isDate(inner) && val.length() > 0) {
            UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
            Date parsedDate = SubmitBug.getDate(request, customPrefix + "Row" + row + "Cell" + inner, "" + mTitles.get(new Integer(inner)), up, "");
            if (parsedDate != null) {
                 val = parsedDate.getTime() + "";
            }
        }
        return val;
    }

        /**
         * Counts only non-dropdown columns with non-empty text as data. After setupTitles,
         * checkForData(2, "500") is true while checkForData(1, "Yes") is false because slot 1
         * holds a dropdown.
         */
        public boolean checkForData (int fieldId, String val) {
            if (LIST_FIELDS[fieldId] == null && val.length() > 0) {
                return true;
            }
			return false;
	}

    /**
     * Collects the active columns (those with a value stored under their filter name), then walks
     * the rows. Each row removes the columns it satisfies from the pending list, and the bug
     * passes when every active column was matched by at least one row, not necessarily the same
     * row. For example, with filters on INSTITUTION and FUNDING, row 1 matching only the
     * institution and row 2 matching only the amount still gives true.
     */
    public boolean customBugPass(Request request, Object data, FilterStruct fs, BugStruct fBug) {
        // The filter keeps this field's criteria in one Hashtable under the key userField.mId +
        // "_CustomUF".
        Hashtable h = (Hashtable)fs.mUserFields.get(userField.mId + "_CustomUF");

        Vector dataVector = getGeneralDataRowSets(data);
        Vector innerValuesFilter = new Vector();
        // A column becomes active only when its exact filter name has a non-null entry; "_Op" or
        // "_2" entries alone do not activate it.
        for (int i = 1; i < TYPES.length; i++) {
            if (h.get(mFilterName.get(new Integer(i))) != null) {
                innerValuesFilter.add("" + i);
            }
        }

        Vector optionalPasses = new Vector();
            // The time zone comes from the user's short date format when one exists, otherwise
            // from ModifyBug.getTimeZone(null); it is computed once and used only by date
            // comparisons.
            DateFormat shortDateFormat1 = ModifyBug.getShortDateFormat(fs.mUserProfile);
            TimeZone thisTimeZone1 = null;
            if (shortDateFormat1 != null) {
                thisTimeZone1 = shortDateFormat1.getTimeZone();
            } else {
                thisTimeZone1 = ModifyBug.getTimeZone(null);
            }
        for (int i = 0; i < dataVector.size(); i++) {
            Hashtable data1 = (Hashtable)dataVector.elementAt(i);
            // Columns satisfied by the previous row are dropped here, so each column is tested
            // only until its first matching row.
            if (!optionalPasses.isEmpty()) {
                innerValuesFilter.removeAll(optionalPasses);
                optionalPasses.clear();
            }
            for (int m = 0; m < innerValuesFilter.size(); m++) {
                // The entries are string column numbers, for example "2", turned back into an int
                // to index TYPES and the row Hashtable.
                int m2 = Integer.parseInt((String)innerValuesFilter.elementAt(m));
                String filterName = (String)mFilterName.get(new Integer(m2));
                //from/to filters store the value under the name, the second value under name_2 and the operators under _Op, _2Op and _AndOr
                String cvalue = null;
                // An "_Op" entry selects the range comparison for date and numeric columns;
                // without one the column falls through to substring or exact-choice matching.
                if (h.get(filterName + "_Op") != null) {
                    cvalue = (String)h.get(filterName);
                    String cvalue2 = (String)h.get(filterName + "_2");
                    // With an empty first bound the column is not tested for this row and stays
                    // pending.
                    if (cvalue == null || cvalue.length() == 0) {
                        continue;
                    }
                    if (cvalue2 == null) {
                        cvalue2 = "";
                    }
                    // If "_2Op" or "_AndOr" is missing or not a number, the exception leaves that
                    // value at -1 while m1 keeps its parsed value, so the comparison still runs;
                    // only a failure on "_Op" itself skips the column for this row.
                    int m1 = -1, m2o1 = -1, m2o2 = -1;
                    try {
                        m1 = Integer.parseInt((String)h.get(filterName + "_Op"));
                        m2o1 = Integer.parseInt((String)h.get(filterName + "_2Op"));
                        m2o2 = Integer.parseInt((String)h.get(filterName + "_AndOr"));
                    } catch (Exception y) {
                        if (m1 == -1) {
                            continue; //no value set
                        }
                    }

                    if (TYPES[m2] == 5) {
                        //date
                        RelativeDate rd1 = null, rd2 = null;
                        Date d1 = null;
                        try {
                            // The row's cell is read as epoch milliseconds; a missing or
                            // non-numeric cell leaves d1 null.
                            d1 = new Date(new Long(data1.get(m2 + "").toString()).longValue());
                        } catch (Exception x) {
                        }

                        // Each bound is tried first as a stored time and then as relative-date
                        // text. If rd1 cannot be built the column is skipped for this row; a
                        // failing second bound leaves rd2 null.
                        try {
                            try {
                                rd1 = new RelativeDate(Long.parseLong(cvalue)); //if this wasn't converted from string, it's saved as a time
                            } catch (Exception x) {
                                rd1 = new RelativeDate(cvalue);
                            }
                            try {
                                rd2 = new RelativeDate(Long.parseLong(cvalue2));
                            } catch (Exception x) {
                                rd2 = new RelativeDate(cvalue2);
                            }
                        } catch (Exception ex) {
                            if (rd1 == null) {
                                continue;
                            }
                        }

                        // A usable first bound tested against a row with no readable date rejects
                        // the whole bug at once, not just this row.
                        if (rd1 != null && d1 == null) {
                            return false;
                        }
                        FilterStruct.checkDate(rd1, rd2, m1, m2o1, m2o2, d1, thisTimeZone1);
                        if (FilterStruct.checkDate(rd1, rd2, m1, m2o1, m2o2, d1, thisTimeZone1)) {
                            optionalPasses.addElement(m2 + "");
                        }
                    } else if (TYPES[m2] == 4 || TYPES[m2] == 12) {
                        //numeric
                        Double d1 = null, d2 = null;
                        // A missing or non-numeric cell makes the parse throw, and the column is
                        // skipped for this row.
                        double d3 = -1;
                        try {
                            d3 = new Double(data1.get(m2 + "").toString()).doubleValue();
                        } catch (Exception x) {
                            continue;
                        }

                        // An empty or non-numeric second bound makes new Double throw after d1 is
                        // set, so the comparison runs with d2 null. For example, cvalue "1000" and
                        // cvalue2 "" give d1 = 1000.0 and d2 = null.
                        try {
                            d1 = new Double(cvalue);
                            d2 = new Double(cvalue2);
                        } catch (Exception ex) {
                            if (d1 == null) {
                                continue;
                            }
                        }
                        // FilterStruct.complexFieldDoublePass applies the operators m1, m2o1 and
                        // m2o2 to the cell value d3 and the bounds.
                        if (FilterStruct.complexFieldDoublePass(d3, d1, m1, d2, m2o1, m2o2)) {
                            optionalPasses.addElement(m2 + "");
                        }
                    }
                } else if (TYPES[m2] == 1 || TYPES[m2] == 3) {
                    //text
                    String ogFilterTerm = "" + h.get(filterName);

                    // Matching ignores case and looks for a substring, so a filter of "abc"
                    // matches a cell "xABCy"; a missing cell never matches.
                    String textVal = (String)data1.get((m2 + ""));
                    if (textVal != null && textVal.toUpperCase().indexOf(ogFilterTerm.toUpperCase()) >= 0) {
                        optionalPasses.addElement((m2 + ""));
                    }
                } else {
                    //dropdown
                    Vector filterComparables = null;
                    // A multi-select filter keeps its choices as a Vector under "INTERNALV:" plus
                    // the filter name; otherwise the single stored value is wrapped in a
                    // one-element Vector so both cases share the loop below.
                    if (h.containsKey("INTERNALV:" + filterName)) {
                        filterComparables = (Vector)h.get("INTERNALV:" + filterName);
                    } else {
                        filterComparables = new Vector();
                        filterComparables.addElement(h.get(filterName + ""));
                    }
                    boolean innerReallyPasses = false;
                    String filterValue = (String)data1.get(m2 + "");
                    for (int f = 0; f < filterComparables.size(); f++) {
                        String tw = (String)filterComparables.elementAt(f);

                        // For type 6 columns the placeholder CURRENT_USER is swapped for the login
                        // of the request that is building the filter, or else of the current
                        // request.
                        if (TYPES[m2] == 6 && tw.equals("CURRENT_USER")) {
                            if (FilterStruct.reqGettingFilter != null) {
                                tw = FilterStruct.reqGettingFilter.getAttribute("login");
                            } else if (request != null) {
                                tw = request.getAttribute("login");
                            }
                        }

                        // A row missing this cell gives a null filterValue, which matches no
                        // choice.
                        if (filterValue != null && filterValue.equals(tw)) {
                            // One equal choice is enough, so with choices {"Yes", "No"} a cell
                            // holding "No" satisfies the column.
                            innerReallyPasses = true;
                            break;
                        }
                    }
                    if (innerReallyPasses) {
                        optionalPasses.addElement((m2 + ""));
                    }
                }
            }
        }

        // The loop removes matches only at the start of the next row, so this step applies the
        // matches found in the last row.
        if (!optionalPasses.isEmpty()) {
            innerValuesFilter.removeAll(optionalPasses);
            optionalPasses.clear();
        }


        //if there is anything left in the filter, then at least one excluder has returned false and there is a failure
        if (innerValuesFilter.isEmpty()) {
            // With no active columns this is true even when there are no rows; with active columns
            // and no rows nothing gets removed and the result is false.
            return true;
        }
        return false;
   }

	public String customColumnHeading(UserProfile up, int inner) {
		return (String)mTitles.get(new Integer(inner));
	}

	/**
	 * Builds one line per row joined by "<br>". Numeric cells go through CURRENCY_FORMAT, so rows
	 * "1500" and "" give "$1,500.00<br>$0.00<br>". Other cells are HTML-escaped.
	 */
	public String customColumnValue(Request request, Object data, int fieldId, BugStruct bug) {
		StringBuffer sb = new StringBuffer();
		Vector data11 = getGeneralDataRowSets(data);

		Integer inner = new Integer(fieldId);
		for (int i = 1; i <= data11.size(); i++) {
			Hashtable data12 = (Hashtable)data11.elementAt(i - 1);
			String lab = "" + i;
			// Missing cells come back as "", so a missing numeric cell fails to parse and shows as
			// $0.00.
			Object val = getActionValue(data12, inner);
			if (isDate(fieldId)) {
				UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
				val = ModifyBug.fixDate((Date)val, up);
			} if (isNumber(fieldId)) {
				double parsedVal = 0.0;
				try {
					parsedVal = Double.parseDouble(((String)val));
				} catch (Exception er) { }
				val = CURRENCY_FORMAT.format(parsedVal);
			}
			lab = "[" + lab + "] ";
			// Formatted dates and currency strings are appended as they are; everything else is
			// escaped before it goes into the HTML.
			sb.append((isDate(fieldId) || isNumber(fieldId) ? val : escapeHtml(String.valueOf(val))) + "<br>");
		}
		return sb.toString();
	}


   /**
    * Turns a title such as "Government Institution" into "Government_Institution".
    */
   public String convertSpaces(String str) {
		return RegexUtil.replaceAll(str, " ", "_");
    }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null, so A & "B"
     * becomes A &amp; &quot;B&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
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

    /**
     * Builds one filter table row for a column. Field names share the root "m" + "CustomUF" +
     * field id + "_" + filter name, so for field 7 the EXPECTED column uses "mCustomUF7_Funding
     * Expected in Current Financial Year". Saved operator choices are marked by putting "selected"
     * into request.mCurrent under the root plus the operator suffix plus the saved value.
     */
    public void getFilterRow(Request request, StringBuffer buffer, Integer inner, Object value) {
        buffer.append("\n<tr id=\"customRow" + userField.mId + "." + inner + "\">");
        int type = getType(inner);
        String title = (String)mFilterName.get(inner);
        Hashtable text = null;
        try {
            // A value that is not a Hashtable makes the cast throw; text stays null and every
            // control falls back to its defaults.
            text = (Hashtable)value;
        } catch (Exception x) { }
        String myImgHtml = "";
        String extraHtml = "";
        String fieldNameRoot = "m" + "CustomUF" + userField.mId + "_" + mFilterName.get(inner);
        // When no operator is saved, operator 3 is marked as selected for both "_Op" and "_2Op";
        // "_AndOr" gets no default.
        if (text != null && text.get(title + "_Op") != null) {
            request.mCurrent.put(fieldNameRoot + "_Op" + text.get(title + "_Op"), "selected");
        } else {
            request.mCurrent.put(fieldNameRoot + "_Op" + 3, "selected");
        }
        if (text != null && text.get(title + "_2Op") != null) {
            request.mCurrent.put(fieldNameRoot + "_2Op" + text.get(title + "_2Op"), "selected");
        } else {
            request.mCurrent.put(fieldNameRoot + "_2Op" + 3, "selected");
        }
        if (text != null && text.get(title + "_AndOr") != null) {
            request.mCurrent.put(fieldNameRoot + "_AndOr" + text.get(title + "_AndOr"), "selected");
        }
        if (type == 1 || type == 3) {
             //text
             String v = "";
             if (text != null) {
                 if (text.get(title) != null) {
                 v = (String)text.get(title);
                 }
             }
             myImgHtml += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
             extraHtml = "<td class=input valign=top><input name=\"" + fieldNameRoot + "\" value=\"" + escapeHtml(v) + "\"></td>";
        } else if (type == 5) {
             //date
             UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");

             // Saved date bounds may be epoch milliseconds or relative-date text. A relative bound
             // is shown as its formula and a fixed bound is formatted with the user's input date
             // format; the second bound is written only if one was built.
             if (text != null && text.get(title) != null) {
                 if (up == null) {
                     // When the request has no profile, a profile for this context stands in so a
                     // date format can still be chosen.
                     up = new UserProfile(mContextId);
                 }
                 RelativeDate rd = null, rd2 = null;
                 try {
                     try {
                         rd = new RelativeDate(Long.parseLong(text.get(title).toString())); //if this wasn't converted from string, it's saved as a time, not a relative time
                     } catch (Exception x) {
                         rd = new RelativeDate((String)text.get(title).toString());
                     }
                     try {
                         rd2 = new RelativeDate(Long.parseLong(text.get(title + "_2").toString())); //if this wasn't converted from string, it's saved as a time, not a relative time
                     } catch (Exception x) {
                         rd2 =  new RelativeDate((String)text.get(title + "_2").toString());
                     }
                 } catch (Exception x) {
                 }
                 DateFormat shortDateFormat = ModifyBug.getDateFormatInput(up);
                 String val1s = "", val2s = "";
                 if (rd.relFormula != null) {
                     val1s = rd.relFormula;
                 } else {
                     val1s = shortDateFormat.format(rd.getDate());
                 }
                 request.mCurrent.put(fieldNameRoot, val1s);
                 if (rd2 != null) {
                     if (rd2.relFormula != null) {
                         val2s = rd2.relFormula;
                     } else {
                         val2s = shortDateFormat.format(rd2.getDate());
                     }
                     request.mCurrent.put(fieldNameRoot + "_2", val2s);
                 }

             }

             myImgHtml += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" " +
                 "alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 " +
                 "onclick=\"javascript:cal_show(event,'entry_form." + fieldNameRoot + "','<SUB calendarDateFormat>');\">";

             // This hidden flag is posted with the form so the submitted date bounds are read as
             // relative dates.
             String extraHtml1 = "<input type=hidden name=\"" + fieldNameRoot + "_RelativeDate\" value=\"true\">";
             Object[] extraHtmlParts = new Object[] { "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" " +
                                                        "alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 " +
                                                        "onclick=\"javascript:cal_show(event,'entry_form." + fieldNameRoot + "_2','<SUB calendarDateFormat>');\">"

             };

            // UserField.getFilterOps writes the operator selects and the two bound inputs, adding
            // checkDate on blur to both inputs and a calendar button to the second bound.
            extraHtml += UserField.getFilterOps(fieldNameRoot, " onblur=\"javascript:checkDate(event,this);\"",
                                                                 " onblur=\"javascript:checkDate(event,this);\"",
                                                                 (String)extraHtmlParts[0], extraHtml1);
        extraHtml += "</SELECT>";
        } else if (type == 4) {
            //numerical
             if (text != null && text.get(title) != null) {
                 // Saved numeric bounds are put into request.mCurrent under the root and root +
                 // "_2", so getFilterOps can show them.
                 request.mCurrent.put(fieldNameRoot, text.get(title));
            }
            if (text != null && text.get(title + "_2") != null) {
                 request.mCurrent.put(fieldNameRoot + "_2", text.get(title + "_2"));
            }
             extraHtml += UserField.getFilterOps(fieldNameRoot, "", "", "", "") + "</tr>";
        } else if (type == 2) {
            //dropdown
            myImgHtml += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" " +
                                                       "alt=\"<SUB sMultipleSelectNotes>\" border=0>";
            // The multi-select list shows four lines and preselects the saved choices; with no
            // saved filter, comparables stays null.
            DropdownHashtable list = (DropdownHashtable)LIST_FIELDS[inner.intValue()];
            String opt = "";
            Vector comparables = null;
            if (text != null) {
                 if (text.containsKey("INTERNALV:" + title)) {
                     comparables = (Vector)text.get("INTERNALV:" + title);
                 } else {
                     comparables = new Vector();
                     Object val = text.get(title + "");
                     comparables.addElement(val);
                 }
            }
            extraHtml += "<td class=input valign=top><SELECT class=formInput NAME=\"" + fieldNameRoot + "\" MULTIPLE SIZE=4>" +
                list.getDropdown("", comparables, null) + "</SELECT></td>";
        } else if (type == 8) {
            //checkbox
            String blankSelected="", onSelected="", offSelected="";
            String value1 = "";
            if (value1 != null && !value1.equals("")) {
                if (value1.equals("on")) {
                    onSelected = "SELECTED";
                } else {
                    offSelected = "SELECTED";
                }
            } else {
                blankSelected = "SELECTED";
            }
            extraHtml = "<TD><select name=\"" + fieldNameRoot + "\">"
                        + "<option value=\"\" " + blankSelected + "></option>"
                        + "<option value=on " + onSelected + ">" + "<SUB sCheckboxChecked>"
                        + "<option value=off " + offSelected + ">" + "<SUB sCheckboxUnchecked>"
                        + "</select></TD></TR>";
        }
         // The icon cell sits in a small right-aligned table in front of the column title.
         String leftIconsCell = "<td id=field" + mId + "Icons>" + myImgHtml + "</td>";
         String leftCells = "<table align=right cellpadding=0 cellspacing=0><tr>" + leftIconsCell + "</tr></table>";
         // The leading select is named "mSp-field" plus the field id plus 100, so field 7 gives
         // "mSp-field107"; it offers blank, non-blank, changed and unchanged tests.
         buffer.append(
         "<td valign=top width=\"10%\"><select name=mSp-field" + (userField.mId + 100) + "><option value=\"\"><option value=\"Null\" >Blank Value<option value=\"NotNull\" >Non Blank Value<option value=\"FieldChanged\" >Field Changed<option value=\"FieldUnchanged\" >Field Unchanged</select></td>" +
         "<TD class=label>" + leftCells + mTitles.get(inner) + ":</TD>" +
        extraHtml);

         buffer.append("</tr>");
    }
        /**
         * Writes one filter row for each of the three columns, in column order, into buff only.
         */
        public void customForFilter (Request request, boolean printing, boolean htgData, Object data, int inner, String previous,
                                  UserProfile up, String direction, WorkflowStruct workflow, StringBuffer buff, StringBuffer buff2) {
        getFilterRow(request, buff, FundingCustomUserField.INSTITUTION, data);
        getFilterRow(request, buff, FundingCustomUserField.FUNDING, data);
        getFilterRow(request, buff, FundingCustomUserField.EXPECTED, data);
        }
        public void customSetupFilterValues (Request request, Hashtable filters) {
            for (int i1 = 1; i1 < TYPES.length; i1++) {
                if (filters.get(i1 + "") != null) {
                }
            }
        }

        public void customSetupFilterOps (Request request, Hashtable filters) {
            return;
        }


	/**
	 * The filter label is the column title from mTitles.
	 */
	public String getFilterLabel(Request request, Integer inner) {
		return ((String)mTitles.get(inner));
	}

    /**
     * Returns the edit cell for one row and column. By default it is a text input named and
     * identified as customPrefix + "Row" + row + "Cell" + inner with an escaped value. A null val
     * counts as empty, and a date cell's millisecond string is shown through
     * ModifyBug.fixDateInput with "&nbsp;" appended.
     */
    public String getCustomRow (Request request, BugStruct bug, Integer inner, int row, String val, boolean userTagsFirst, boolean keepTextareaLineBreaks) {
        StringBuffer buff = new StringBuffer();
        int type = getType(inner);
        if (val == null) {
            val = "";
        }
        if (isDate(inner) && val.length() > 0) {
            UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");

                Date d = null;
                d = new Date(new Long(val.toString()).longValue());
            val = ModifyBug.fixDateInput(d, up) + "&nbsp;";
        }

        String html = "<INPUT class=fullLine value=\"" + (isDate(inner) ? val : escapeHtml(val)) + "\"" +
        "NAME=\"" + (customPrefix + "Row" + row + "Cell" + inner) + "\"" +
        " ID=\"" + (customPrefix + "Row" + row + "Cell" + inner) + "\"" +
        ">";
        // Dropdown (2) and user-tag (6) columns replace the text input with a SELECT that has the
        // same name and id.
        if (type == 2 || type == 6) {
            //dropdown or user tags
            DropdownHashtable dropdown = null;

            if (type == 6) {
                // User-tag columns take their choices from the context configuration; dropdown
                // columns use this class's LIST_FIELDS entry for the column.
                dropdown = ContextManager.getConfigInfo(request).mUserTagsDropdownHashtable;
            } else {
                dropdown = ((DropdownHashtable)LIST_FIELDS[inner.intValue()]);
            }

            Vector v = ((Vector)request.mLongTerm.get("group"));
            v = ContextManager.getBugManager(request).getGroups(v);
            Vector groupMembers = null;
            boolean chooseFirstNonGroupMember = false;
            // This tests the field-wide mType rather than the column type; unless it is 6,
            // groupMembers stays null and chooseFirstNonGroupMember stays false when passed to
            // getDropdown.
            if (mType == 6) {
                groupMembers = Group.getUserSetForGroups(v, request);
                chooseFirstNonGroupMember = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
            }

            // The current cell value is passed as the selected entry of the generated options.
            html = "<SELECT class=formInput NAME=\"" + (customPrefix + "Row" + row + "Cell" + inner) + "\""
            + " ID=\"" + (customPrefix + "Row" + row + "Cell" + inner) + "\""
            + ">" + dropdown.getDropdown(
            val, null, groupMembers, true, chooseFirstNonGroupMember);
            html = html + "</SELECT>";
        }
        buff.append("<TD valign=top class=input>" + html + "</TD>");
        return buff.toString();
    }
        
    /**
     * Returns a label cell plus a read-only DIV cell. Type 3 spans three columns, a checkbox cell
     * holding "on" shows the checked label and any other value the unchecked one, and dates are
     * formatted from milliseconds. Everything else is HTML-escaped.
     */
    public String getCustomRowReadonly (Request request, BugStruct bug, Integer inner, int row, String val, boolean keepLineBreaks) {
        StringBuffer buff = new StringBuffer();
        int type = getType(inner);
        int columns = 1;
        if (type == 3) {
            columns = 3;
        }
        Object orig = val;
        if (val == null) {
            val = "";
        }
        if (isDate(inner) && val.length() > 0) {
            UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
            val = ModifyBug.fixDate(new Date(new Long(val.toString()).longValue()), up);
        }
        if (type == 8) {
            //checkbox
            String checkedStatus = "<SUB sCheckboxUnchecked>";
            if ("on".equals(val)) {
                checkedStatus = "<SUB sCheckboxChecked>";
            }
            val = checkedStatus;
        }
        String cls = NewBug.getFieldCSSClass(columns, "in");
        String html = "";
        String html1 = "<DIV name="
        + (customPrefix + "Row" + row + "Cell" + inner)
        + ""
        + " id=" + (customPrefix + "Row" + row + "Cell" + inner)
        + " class=in>" + (isDate(inner) || type == 8 ? val : escapeHtml(val)) + "&nbsp;</DIV>";
        html = html1;

        buff.append("");
        buff.append("<TD class=label>" + mTitles.get(inner) + ":</TD><TD valign=top class=" + cls + " colspan=" + columns + ">" + html + "</TD>");
        return buff.toString();
    }


    /**
     * The table is wrapped in FORCE_HTML markers, and a header row appears only when titles is not
     * null and at least one row exists. Header cells come from titles, but each data row loops
     * over mTitles.size() columns; missing cells show as empty cells.
     */
    public String customQuickFormat (Hashtable titles, Request request, Object dataObj, UserProfile up) {
        StringBuffer sb = new StringBuffer();
        Vector dataVector = getGeneralDataRowSets(dataObj);
        sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
        if (titles != null && dataVector.size() > 0) {
            sb.append("<tr>");
            for (int i = 1; i <= titles.size(); i++) {
                sb.append("<th>" + titles.get(new Integer(i)) + "</th>");
            }
            sb.append("</tr>");
        }
        for (int i1 = 1; i1 <= dataVector.size(); i1++) {
            Hashtable data = (Hashtable)dataVector.elementAt(i1 - 1);
            sb.append("<tr>");
            for (int i = 1; i <= mTitles.size(); i++) {
                String val = (data.get(i + "") == null ? "" : (String)data.get(i + ""));
                if (isDate(i) && val.length() > 0) {
                    Date d = new Date(new Long(val.toString()).longValue());
                    val = ModifyBug.fixDateInput(d, up) + "&nbsp;";
                }
                sb.append("<td>" + (isDate(i) ? val : escapeHtml(val)) + "</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table></FORCE_HTML>");
        return sb.toString();
    }

        /**
         * A missing cell gives "". A date column gives a Date built from the millisecond string,
         * or null if that string is not a number. Any other column gives the raw string.
         */
        public Object getActionValue(Hashtable rowValues, Integer innerId) {
            String val = (String)rowValues.get(innerId + "");
            if (val == null) {
                return "";
            }
            if (isDate(innerId)) {
                            try {
                return new Date(new Long(val.toString()).longValue());
            } catch (Exception ex) {
                return null;
            }
            } else {
                return val;
            }
        }

    /**
     * Null-safe lookup: a null row or a missing key gives ""; callers pass string keys such as
     * INSTITUTION + "", which is "1".
     */
    public String getValOrBlank(Hashtable rowValues, Object innerId) {
        if (rowValues == null) {
            return "";
        }
        Object oval = rowValues.get(innerId);
        if (oval == null) {
            return "";
        }
        return (String)oval;
    }

	/**
	 * Builds the full row table and appends it to regular. htgData switches it to a read-only
	 * display. The table always has MAX_ITEMS rows: visible ones carry data, and hidden ones are
	 * revealed by the addCustomRow script. In edit mode row 1 is always visible, so allBlank can
	 * only stay true in read-only mode with no data, and then nothing is appended.
	 */
	public void customFormatting (Request request, BugStruct bug, boolean printing, boolean htgData, boolean userTagsFirst, boolean serverCall,
	Object data, int inner, String previous, UserProfile up, String direction, WorkflowStruct workflow, StringBuffer regular, StringBuffer bold) {
		StringBuffer extended = new StringBuffer();
		extended.append("<TD colspan=4><P>\n");
		extended.append("<style type=\"text/css\">\ntable.funding th { text-decoration: underline; text-align: left; white-space: nowrap;}\ntable.funding td {text-align: left;}\n</style>");
		extended.append("<table class=funding border=0 cellspacing=0 cellpadding=5 style=\"border: 1px solid black; width: 100%;\">\n");
		
		extended.append("<tr><th width=50></th><th width=40%>" + mTitles.get(INSTITUTION) + "</th><th>" + mTitles.get(FUNDING) + "</th><th>" + mTitles.get(EXPECTED) + "</th><th>");
        extended.append("</tr>");
		
					   Vector dataVector = getGeneralDataRowSets (data);
         int tmp0 = 1, tmp1 = 1;
   boolean exportToWord = request.mCurrent.get("exportBugDetailsToWord") != null;
   //read-only display instead of editable rows
   boolean forMerge = htgData;
        // The hidden field input carries the real row count. fundingRowCount is at least 1 to
        // match the always-visible first edit row, and fundingRowMax tells the script the row
        // limit.
        extended.append("<input type=hidden name=field" + userField.mId + " value=" + dataVector.size() + ">");
		extended.append("<input type=hidden id=fundingRowCount value=" + (dataVector.size() == 0 ? 1 : dataVector.size()) + ">");
		extended.append("<input type=hidden id=fundingRowMax value=" + MAX_ITEMS + ">");
		boolean allBlank = true;
        for (int i = 1; i <= MAX_ITEMS; i++) {
            Hashtable dataParts1 = null;
            try {
                // Indexes past the last stored row throw and are caught, so padding rows get an
                // empty Hashtable.
                dataParts1 = (Hashtable)dataVector.elementAt(i - 1);
            } catch (Exception x) { }

            Hashtable data1 = (dataParts1 == null ) ? new Hashtable() : dataParts1;
			
			// A row is shown when it has data, or when it is row 1 in edit mode.
			if ((i <= 1 && !forMerge) || data1.size() > 0) {
			  allBlank = false;
              String clazz = "";
              if (forMerge) {
                 // Read-only rows alternate classes: i = 1 gives (2 % 2) + 1 = menurow1, and i = 2
                 // gives menurow2.
                 clazz = " class=menurow" + ((i + 1) % 2 + 1);
              }
                extended.append("<tr" + clazz + " id=" + customPrefix + "Row" + i + ">");
            } else {
                // Hidden rows use the literal id "fundingRow" + i, while visible rows use
                // customPrefix + "Row" + i.
                extended.append("<tr id=fundingRow" + i + " style=\"display: none;\">");
            }
			
			if (forMerge) {
					extended.append("<td>&nbsp;</td>");
                   extended.append("<td><DIV name=fundingRow" + i + "Cell" + INSTITUTION + ">" + escapeHtml(getValOrBlank(data1, INSTITUTION + "")) + "</DIV></td>\n");
				double val2 = 0.00;
				   try {
					   // SubmitBug.stringToDouble parses the stored amount; a missing or
					   // unparseable value leaves 0.00, so it shows as $0.00.
					   val2 = SubmitBug.stringToDouble(request, (((String)data1.get(FUNDING + ""))), "");
				   } catch (Exception er) { }
                   extended.append("<td><DIV name=fundingRow" + i + "Cell" + FUNDING + ">" + CURRENCY_FORMAT.format(val2) + "</DIV></td>\n");
                   extended.append("<td><DIV name=fundingRow" + i + "Cell" + EXPECTED + ">" +  escapeHtml(getValOrBlank(data1, EXPECTED + "")) + "</DIV></td>\n");

			} else {
				   // The clear button passes the column count (mTitles.size(), 3 here) and the row
				   // number to clearCustomRow.
				   extended.append("<td><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('funding'," + mTitles.size() + "," + i + ");\"></td>\n");
                   extended.append(getCustomRow (request, bug, INSTITUTION, i, (String)data1.get(INSTITUTION + ""), userTagsFirst, false));
                   extended.append(getCustomRow (request, bug, FUNDING, i, (String)data1.get(FUNDING + ""), userTagsFirst, false));
                   extended.append(getCustomRow (request, bug, EXPECTED, i, (String)data1.get(EXPECTED + ""), userTagsFirst, false));


			}
			extended.append("</tr>");
        }
		
        // The separator, the Add button and the totals row appear only in edit mode.
        if (!forMerge) {		
                       String buttons = "";

          if (!forMerge) {
                                buttons = "<img style=\"cursor: pointer;\" id=fundingAddImage src=\"<SUB REVISIONPREFIX>com/other/add.gif\" " + "onclick=\"javascript:addCustomRow('funding');\">" + " Add";
                        }

                       extended.append("<tr><td colspan=9><HR width=100%></td></tr>");
                       extended.append("<tr id=fundingTotals><td>"+buttons+"</td><td colspan=2>&nbsp;&nbsp;</td></tr>");
        }
		

		extended.append("</TABLE>\n");
		extended.append("</TD>\n");
        if (!allBlank) {
        regular.append(extended.toString());
        }
	}

	/**
	 * Built once from mTitles with underscores in place of spaces and then cached in the static
	 * field. If it is called before setupTitles fills mTitles, the empty map is cached and
	 * returned from then on.
	 */
	public Hashtable innerTitles() {
		if (mInnerTitles != null) {
			return mInnerTitles;
		}
		mInnerTitles = new Hashtable();
		for (int i = 1; i <= mTitles.size(); i++) {
			Integer inner = new Integer(i);
			mInnerTitles.put(inner, convertSpaces("" + mTitles.get(inner)));
		}
		return mInnerTitles;
	}

	public boolean showSeparateFieldsForColumnPrefs() {
		return true;
	}
}
