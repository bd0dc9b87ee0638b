package com.other;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
*  A UserField whose value is a small table stored as text.  Each cell is stored as "ordinal:value"
*  followed by |TD|, and each row is terminated by |TR|.  Subclasses override the custom* hooks
*  to define titles, cell formatting, filtering and rendering.
*/
public class CustomUserField extends UserField { 

	//Standard Translations for Filter Strings
	public static String TR = "|TR|";
	public static String TD = "|TD|";

	/**
	 * customPopulateText reads form rows 1 to rowMax inclusive.
	 */
	public int rowMax = 12;		//Max number of rows (not zero indexed)

	public int numCells;		//Number of cells, set from the number of titles
	public Hashtable mTitles = new Hashtable();
	public Hashtable mFilterName = new Hashtable();
	protected UserField userField;
	public String customPrefix;

	public CustomUserField(UserField uf, String p){
		super(uf.mContextId);
		userField = uf;
		customPrefix = p;
		setupTitles();
		// numCells is fixed here from the title count, and the loops use ordinals 1..numCells, so
		// titles need keys 1 to n without gaps. setupTitles runs inside this constructor, before
		// any subclass field initializers.
		numCells = mTitles.size();
	}

	public void setRowMax(int rowMax){
		this.rowMax = rowMax;
	}
	
	//Change this function to change number of fields (blank cells allowed)
	public void setupTitles(){
		mTitles.put(new Integer(1), "No Titles Defined");
		mFilterName.put(new Integer(1), "No Fields Defined");
	}

	public String[] split(String input, String ch){
		Vector tmpV = RegexUtil.split(input, ch);
		String[] ans = new String[tmpV.size()];
		for(int i=0; i<tmpV.size(); i++) ans[i] = tmpV.elementAt(i).toString();
		return ans;
	}

		/**
		 * This method takes in some value and turns it in to a list of general data tables,
		 * NOT just Requirements Tables
		 * @param v An Object whose string form holds the stored rows
		 * @return Vector A Vector of Hashtables (General Data Tables)
		 */
		public static Vector getGeneralDataRowSets(Object v){
			Vector dataRowSets = new Vector();
			if(v==null) return dataRowSets;

			// String.split drops trailing empty pieces, so the final |TR| and |TD| markers leave
			// no empty row or cell. For example, "1:a|TD|2:b|TD||TR|" gives one row with the cells
			// "1:a" and "2:b".
			String[] dRows = v.toString().split("\\|TR\\|");
			for (int i=0; i<dRows.length; i++){
				Hashtable tmpH = new Hashtable();
				String[] tRow = dRows[i].toString().split("\\|TD\\|");
				for(int j=0; j<tRow.length; j++){
					int colon = tRow[j].indexOf(":");
					// Only the first colon splits, so values may hold colons: "3:10:30" maps key
					// "3" to "10:30". A cell with no colon, or with a leading colon, is skipped.
					// Keys stay strings.
					if(colon > 0)
						tmpH.put(tRow[j].substring(0, colon), tRow[j].substring(colon+1));
				}
				// Rows yielding no ordinal:value cell are left out of the result.
				if(tmpH.size() > 0)
					dataRowSets.addElement(tmpH);
			}
			return dataRowSets;
		}


	/**
	* Checks to see if cell has data for a given row.<p>
	* If the value has data, it should return true, otherwise false.
	*<p>
	* @param j        ordinal of the cell
	* @param cellData  The cell value after pre-processing
	*<p>
	* @return boolean  If cellData constitutes a pass, method should return true, if fail, false
	*/
	public boolean checkForData(int j, String cellData){
		if(cellData.length()>0) return true;
		return false;
	}

	/**
	* This value can be enhanced to do data specific-type formatting.<p>
	* Examples: Turn an integer into a table column name.<p>
	* Note that this is independent of row position (which is returned for default behavior)
	*<p>
	* @param r   Request.  May be null for bulk updating cellValue
	* @param c   ordinal of the cell, its position in the TD
	* @param cellData   String value stored at this cell location
	* @param row   ordinal of the row, its position in the TR (for unique/dynamic single value converters)
	*<p>
	* @return s  The formatted old cell value
	* @throws Exception if in defined function, declare extra exceptions
	*/
	public String cellAdjustments(Request r, int c, String cellData, int row) throws Exception {
		return cellData;
	}


	/**
	* This value can be enhanced to do data specific-type formatting.<p>
	* Examples: Turn an integer into a table column name.<p>
	* Note that this is independent of row position (which is returned for default behavior)
	*<p>
	* @param c   ordinal of the cell, its position in the TD
	* @param cellData   String value stored at this cell location
	*<p>
	* @return s  The formatted old cell value
	* @throws Exception if in defined function, declare extra exceptions
	*/
	public String cellAdjustments(int c, String cellData) throws Exception {
		// Passes no request and row -1, for callers outside a form submission.
		return cellAdjustments(null, c, cellData, -1);
	}


	//This function will take the form input cells (<prefix>Row<n>Cell<m>)
	//and turn them into a data string for storage
	public String customPopulateText(Request r, BugStruct bs, BugEntry thisBugE) throws Exception{
			StringBuffer sb = new StringBuffer();

			int failCount;
			String cellData;
			for (int tableRow=1; tableRow<=rowMax; tableRow++){
				StringBuffer sb2 = new StringBuffer();
				failCount = 0;

				for(int j=1; j<=numCells; j++){
					cellData = "";
					// Form fields are named from the prefix, row and cell. For example, prefix
					// "req", row 2, cell 3 reads "reqRow2Cell3".
					cellData = r.getAttribute(customPrefix + "Row" + tableRow + "Cell" + j);
					// Empty cells are left out, so stored ordinals can have gaps. A value holding
					// |TD| or |TR| is dropped whole, since reading it back would split it into
					// false cells or rows.
					if((cellData.length() > 0) && (!cellData.contains(this.TD)) && (!cellData.contains(this.TR))){

						//IMPORT CELL ADJUSTMENTS
						cellData = cellAdjustments(r, j, cellData, tableRow);

						//Data is acceptable, affected by edits in cellAdjustments function
						sb2.append(j + ":" + cellData + TD);

						//Checks the value of the celldata, and determines if it is "pass"able or not
						if(checkForData(j, cellData)) failCount = 1;
					}
				}
				// failCount works as a flag that is set to 1 once any adjusted cell passes
				// checkForData. A row with no passing cell is not stored, so later rows move up
				// and stored row positions can differ from form row numbers.
				if(failCount == 1){
					//ADD THE ROW IF ANY CELL HAS DATA
					sb.append(sb2.toString() + TR);
				}

			}//ends request parsing
		return sb.toString();
	}//end populate text override


	//Quick Format is used for summary displays and for performance reasons
	public String customQuickFormat(Request r, Object v, UserProfile up){ return customQuickFormat(null, r, v, up); }
	public String customQuickFormat(Hashtable alternateTitles, Request r, Object v, UserProfile up){
		StringBuffer sb = new StringBuffer();
		Vector dataRows = getGeneralDataRowSets(v);

		sb.append("<FORCE_HTML><table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");
		// The header row appears only when titles are passed and there is at least one row.
		// alternateTitles is read by Integer keys 1..size.
		if (alternateTitles!= null && dataRows.size() > 0){
			sb.append("<tr>");
			for(int i=1; i <= alternateTitles.size(); i++)
				sb.append("<th>" + alternateTitles.get(new Integer(i)) + "</th>");
			sb.append("</tr>");
		}

		for (int i=1; i <= dataRows.size(); i++){
			Hashtable iHash = (Hashtable)dataRows.elementAt(i-1);
			sb.append("<tr>");

			//One column per defined cell is rendered
			for(int j=1; j <= numCells; j++){
				// Parsed keys are strings, so the lookup uses j+"" rather than an Integer. A
				// missing ordinal renders as an empty cell, which keeps the columns aligned with
				// the titles.
				String cell = iHash.get(j + "") == null ? "" : escapeCell((String)iHash.get(j + ""));
				sb.append("<td>" + cell + "</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table></FORCE_HTML>");
		return sb.toString();
	}

	/**
	 * Replaces the five HTML special characters so stored text shows as text inside the FORCE_HTML
	 * table.
	 */
	private static String escapeCell(String s){
		StringBuffer b = new StringBuffer();
		for(int k=0; k<s.length(); k++){
			char c = s.charAt(k);
			if(c == '&') b.append("&amp;");
			else if(c == '<') b.append("&lt;");
			else if(c == '>') b.append("&gt;");
			else if(c == '"') b.append("&quot;");
			else if(c == '\'') b.append("&#39;");
			else b.append(c);
		}
		return b.toString();
	}

	/**
	*  Checks to see if number passes the filter values stored for s (single value or range)
	*/
	public boolean checkComplexNum(Hashtable h, String s, Double d){
		String v1 = (String)h.get(s);
		String v2 = (String)h.get(s+"_2");
		// No first value means no filter is set, so every number passes.
		if(v1 == null || v1.length()==0) return true;
		if(v2 == null) v2 ="";

		Double num1 = null;
		Double num2 = null;
		try{
			num1 = new Double(v1);
			// An empty second value makes this throw after num1 is set, so the test goes on with
			// num2 null. A first value that is not a number makes the filter pass.
			num2 = new Double(v2);
		}
		catch (Exception e){
			if (num1 == null) return true;
		}

		int op = -1;
		int op2 = -1;
		int op3 = -1;

		try{
			// An operator that is missing or not numeric stays -1, as do those parsed after it.
			op = Integer.parseInt((String)(h.get(s+"_Op")));
			op2 = Integer.parseInt((String)(h.get(s+"_2Op")));
			op3 = Integer.parseInt((String)(h.get(s+"_AndOr")));
		}catch(Exception e){}

		if(!FilterStruct.complexFieldDoublePass(d.doubleValue(), num1, op, num2, op2, op3)) 
			return false;

		return true;
	}

	/**
	* Used to perform Date comparisons in customBugPass
	* NOTE: This is NOT a filter test for retrieving like or compare all values, it IS a bug pass specific func
	*
	* Need 1 arg to help resolve the Date
	*/
	public boolean checkComplexDate(Request  r, Hashtable h, String s, java.util.Date dd){
		String v1 = (String)h.get(s);
		String v2 = (String)h.get(s+"_2");
		if(v1 == null || v1.length()==0) return true;
		if(v2 == null) v2 ="";

		int op = -1;
		int op2 = -1;
		int op3 = -1;

		try{
			op = Integer.parseInt((String)(h.get(s+"_Op")));
			op2 = Integer.parseInt((String)(h.get(s+"_2Op")));
			op3 = Integer.parseInt((String)(h.get(s+"_AndOr")));
		}catch(Exception e){}

		RelativeDate rd1 = null;
		RelativeDate rd2 = null;
		java.util.Date d1 = null;

		try{ d1 = dd;}catch(Exception e){};

		try{
			// Each bound is read first as a long number, then as relative-date text. Only a failed
			// first bound makes the test pass; a failed second bound leaves rd2 null.
			try{ rd1 = new RelativeDate(Long.parseLong(v1));
			}catch(Exception e){ rd1= new RelativeDate(v1);}
			try{ rd2 = new RelativeDate(Long.parseLong(v2));
			}catch(Exception e){ rd2= new RelativeDate(v2);}
		}catch(Exception e){ if(rd1 == null) return true; }

		// A date filter is set but the entry has no date, so the entry fails.
		if(rd1 != null && d1 == null) return false;

		// Dates are compared in the time zone of the user's short date-time format, falling back
		// to ModifyBug.getTimeZone(null).
		DateFormat df = ModifyBug.getShortDateTimeFormat((UserProfile)r.mLongTerm.get("userProfile"));
		TimeZone tz = null;
		if(df!=null) tz = df.getTimeZone();
		else tz = ModifyBug.getTimeZone(null);

		if(!FilterStruct.checkDate(rd1, rd2, op, op2, op3, d1, tz)) 
			return false;

		return true;
	}

	/**
	 * Checks custom field values against a filter.  Default behavior is to always pass.
	 */
	public boolean customBugPass(Request r, Object v, FilterStruct fs, BugStruct b){
		return true;
	}

	/**
	* Heading used for this field's column
	*<p>
	* @param up
	* @param i
	* @return String
	*/
	public String customColumnHeading(UserProfile up, int i){
		 return mName;
	}


	/**
	* Value shown in this field's column; default is null
	*<p>
	* @param r
	* @param v
	* @param i
	* @param b
	* @return String
	*/
	public String customColumnValue(Request r, Object v, int i, BugStruct b){
		return null;
	}


	/**
	* Default Custom code insert in place of filtering options
	*/
	public void customForFilter(Request r, boolean isREQ, boolean isCOMPARE, Object v, int i, String s, UserProfile up, String ops, WorkflowStruct thisWF, StringBuffer filterSB, StringBuffer sortSB){
		filterSB.append("<td>Field " + userField.mId +": No Custom Class Defined</td>");
	}

	/**
	* Default Custom code insert for setting up filter values
	*/
	public void customSetupFilterValues(Request req, FilterStruct fs, UserProfile up) {}

	/**
	* Default Custom code insert in place of Allowed Ops for Customized Tables
	*<p>
	* @param req
	* @param fs
	*/
	public void customSetUserFieldOps(Request req, FilterStruct fs) {}

	/**
	* Default Custom code insert for BugEntry sort
	* @param u1
	* @param u2
	* @param d    The double that will be used to sort (if defined);
	* @return int comparison result, 0 by default
	*/
	public int customCompare(BugStruct u1, BugStruct u2, double d){
		return 0;
	}


	/**
	* Default Custom code insert for table cell formatting
	*/
	public void customFormatting(Request req, BugStruct b, boolean cc, boolean na, boolean isWR, boolean bgO, Object samp, int i, String s, UserProfile up, String ops, WorkflowStruct field, StringBuffer colorText, StringBuffer gctSB){
		colorText.append("<td>Field " + userField.mId +": No Custom Class Defined</td>");
	}

	/**
	* This method is called when building a field list to search (and and/or), usually for Advanced Search
	*/
	public boolean toStringUserField(StringBuffer sb, UserProfile up, Object o, Integer field, boolean first){
		int op = -1;
		int op2 = -1;
		int andOr = -1;
		String options = "";
		String options2 = "";

		Hashtable h = (Hashtable)o;

		if (field!=null){
			//Advanced and/or search string builder
			String filterName = "";
			filterName = (String)mFilterName.get(field);

			// These parse in order and stop at the first failure, so options2 is kept only when
			// all three operators parse. Otherwise only the first condition is printed.
			try{
				options = (String)h.get(filterName);
				op = Integer.parseInt((String)h.get(filterName+"_Op"));
				op2 = Integer.parseInt((String)h.get(filterName+"_2Op"));
				andOr = Integer.parseInt((String)h.get(filterName+"_AndOr"));
				options2 = (String)h.get(filterName + "_2");
			}catch(Exception e){};

			if (options==null || options.length()==0) return first;

			if (options.length() > 0){
					// first is true when an earlier entry has been written, so this entry gets a
					// separator. The returned flag tells the next call.
					if (first) sb.append(", ");
					first = true;

					if (h.get(filterName + "_RelativeDate") != null){
						if (up == null) up = new UserProfile(mContextId);  //Fallback profile

						RelativeDate rd1 = null;
						RelativeDate rd2 = null;
						try{
							try{ rd1 = new RelativeDate(Long.parseLong(options));
							}catch(Exception e){ rd1= new RelativeDate(options);}
							try{ rd2 = new RelativeDate(Long.parseLong(options2));
							}catch(Exception e){ rd2= new RelativeDate(options2);}
						}catch(Exception e){}

						DateFormat df;
						if(rd1==null) return first;
						// A nonzero same-day offset keeps the time of day in the printed value;
						// otherwise only the date is shown.
						if (rd1.sameDayOffset() != 0) df = ModifyBug.getShortDateTimeFormat(up);
						else df = ModifyBug.getShortDateFormat(up);

						options = df.format(rd1.getDate());
						if (rd2 != null)
							options2 = df.format(rd2.getDate());
					}

					//CHECK THE INTERNAL VALUES NEEDED FOR THIS
					Vector allVals = (Vector)h.get("INTERNALV:" + filterName);

					if (allVals!=null)
						options = allVals.toString();

					sb.append(customColumnHeading(up, field.intValue()) + " " + FilterStruct.opstring(op) + " " + options);
					if (options2.length() > 0)
						sb.append(" " + FilterStruct.andOrString(andOr) + " " + FilterStruct.opstring(op2) + " " + options2);
			}
		}

		return first;
	}

	/**
	* This is the list of filter names used in toStringUserField logic.
	*/
	public Hashtable innerFilterNames(){
		// Returns the live table, so changes made by the caller affect this field's filter names.
		return mFilterName;
	}

	/**
	* Label of the underlying field used for filters.
	*/
	public String getFilterLabel(Request r, Integer field){
		return getNameTranslation(r, userField);
	}

	/**
	* Describes the underlying field by id and name.
	*/
	public String toString(){
		return "CustomUserField " + userField.mId + ": " + userField.mName;
	}


	/**
	* Allow Separate Field Grouping on this Field
	* <p>:DEFAULT: false, all fields shown as one.
	* Override to return true to show separate fields.
	*<p>
	* @return BOOL:  show all one if false
	*/
	public boolean showSeparateFieldsForColumnPrefs() {
		return false;
	}

	/**
	* Named function hook; default returns null.
	*/
	public Object function(String fName, Object args) { return null; }
}
