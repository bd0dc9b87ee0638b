/*
 * Renders the main bug list page as HTML that still holds `<SUB ...>` placeholders for later
 * substitution. process obtains the request's SetDefinition, fetches the filtered bug list and
 * passes it to generateBugTable. That method pages the list, writes the header with
 * generateBugHeader and one row per bug with generateBugRow, and tallies totals through
 * updateSummaryTables. Column keys below 100 are built-in fields, keys above 100 are the user
 * field numbered key minus 100, and negative keys are drawn by a RenderValueInterface stored on
 * the request. State flows through request.mCurrent and request.mLongTerm, and the static
 * rowCheckCount carries a count from the last rendered row to the footer.
 */
package com.other;

import selroria.custom.olrt.RiskCustomUserField;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>page=com.other.MainMenu</p>
 */
public class MainMenu implements Action {
	/**
	 * Passed by process as the viewBugPage of generateBugTable, so page-bar offset links and
	 * header sort links come back to this page. Row view links use the formUrl argument instead.
	 */
	protected static String pageClassName = "com.other.MainMenu";
	
	/**
	 * Equals the highest built-in column key, NOTES. The keys run from 1 to 29, and ZERO lies
	 * outside that range.
	 */
	public static final int NUM_FIELDS = 29;

	/**
	 * Built-in column keys. They serve both as Hashtable keys in the static tables and, through
	 * equals, as the values generateBugRow compares against keys parsed from the display columns.
	 * Each stays below 100, the boundary above which a key names a user field. ZERO also serves as
	 * the count fallback in generateSummaryTable.
	 */
	public static Integer ZERO = new Integer	(0);
	public static Integer ID = new Integer		(1);
	public static Integer SUBJECT = new Integer	(2);
	public static Integer ASSIGNEDTO = new Integer	(3);
	public static Integer DATELASTMODIFIED = new Integer		(4);
	public static Integer STATUS = new Integer		(5);
	public static Integer PRIORITY = new Integer	(6);
	public static Integer ENTEREDDATE = new Integer	(7);
	public static Integer ENTEREDBY = new Integer	(8);
	public static Integer PROJECT = new Integer	(9);
	public static Integer AREA = new Integer	(10);
	public static Integer VERSION = new Integer (11);
	public static Integer ENVIRONMENT = new Integer (12);
	public static Integer REQUESTEDDUEDATE = new Integer (13);
	public static Integer ACTUALCOMPLETIONDATE = new Integer	(14);
	public static Integer ESTIMATEDHOURS = new Integer (15);
	public static Integer ACTUALHOURS = new Integer (16);
	public static Integer PERCENTCOMPLETE = new Integer (17);
	public static Integer PARENT = new Integer (18);
	public static Integer LASTMODIFIEDBY = new Integer (19);
	public static Integer FIRSTDESCRIPTION = new Integer(20);
	public static Integer LASTDESCRIPTION = new Integer(21);
	public static Integer DESCRIPTION = new Integer(22);
	public static Integer ATTACHMENTS = new Integer(23);
	public static Integer ELAPSEDTIME = new Integer(24);
	public static Integer NOTIFYLIST = new Integer(25);
	public static Integer SEARCHSTRING = new Integer(26);
	public static Integer REJECTEDCOUNT = new Integer(27);	
	public static Integer RANK = new Integer(28);
	public static Integer NOTES = new Integer(29);

	// int version
	public static final int IDi = 1;
	/**
	 * Same numbers as the Integer keys above, one per column; both sets must be changed together
	 * so that int and Integer comparisons agree.
	 */
	public static final int SUBJECTi = 2;
	public static final int ASSIGNEDTOi = 3;
	public static final int DATELASTMODIFIEDi = 4;
	public static final int STATUSi = 5;
	public static final int PRIORITYi = 6;
	public static final int ENTEREDDATEi = 7;
	public static final int ENTEREDBYi = 8;
	public static final int PROJECTi = 9;
	public static final int AREAi = 10;
	public static final int VERSIONi = 11;
	public static final int ENVIRONMENTi = 12;
	public static final int REQUESTEDDUEDATEi = 13;
	public static final int ACTUALCOMPLETIONDATEi = 14;
	public static final int ESTIMATEDHOURSi = 15;
	public static final int ACTUALHOURSi = 16;
	public static final int PERCENTCOMPLETEi = 17;
	public static final int PARENTi = 18;
	public static final int LASTMODIFIEDBYi = 19;
	public static final int FIRSTDESCRIPTIONi = 20;
	public static final int LASTDESCRIPTIONi = 21;
	public static final int DESCRIPTIONi = 22;
	public static final int ATTACHMENTSi = 23;
	public static final int ELAPSEDTIMEi = 24;
	public static final int NOTIFYLISTi = 25;
	public static final int SEARCHSTRINGi = 26;
	public static final int REJECTEDCOUNTi = 27;
	public static final int RANKi = 28;
	public static final int NOTESi = 29;

	/**
	 * Header label for each built-in key, held as a substitution tag. generateBugHeader and
	 * buildFullRow look labels up here for any key below 100.
	 */
	public static Hashtable mTitleTable = new Hashtable();
        /**
         * Public BugStruct field behind each built-in key, filled by reflection below. Several
         * keys read the current-state fields: ASSIGNEDTO reads mCurrentAssignedTo, STATUS reads
         * mCurrentStatus and RANK reads mRankCache.
         */
        public static Hashtable mFieldTable = new Hashtable();
        /**
         * Filter parameter name for each built-in key. generateSummaryTable turns an entry into
         * "&name=" for its FilterBugs links and replaces the names of ENTEREDBY and PRIORITY with
         * fixed forms.
         */
        public static Hashtable mFieldNameTable = new Hashtable();
        /**
         * Public BugEntry field behind each key that history entries carry. generateBugRow reads
         * it with Field.get on every entry when a built-in column is shown with history.
         */
        public static Hashtable mHistoryFieldList = new Hashtable();

        static {
            // Every built-in key from ID to NOTES gets a title here, so header lookups for keys 1
            // to 29 always find a label.
            mTitleTable.put(ID,"<SUB sColumnBugId>");
            mTitleTable.put(SUBJECT,"<SUB sColumnSubject>");
            mTitleTable.put(ASSIGNEDTO,"<SUB sColumnAssignedTo>");
            mTitleTable.put(DATELASTMODIFIED,"<SUB sColumnDateLastModified>");
            mTitleTable.put(STATUS,"<SUB sColumnStatus>");
            mTitleTable.put(PRIORITY,"<SUB sColumnPriority>");
            mTitleTable.put(ENTEREDDATE,"<SUB sColumnDateEntered>");
            mTitleTable.put(ENTEREDBY,"<SUB sColumnEnteredBy>");
            mTitleTable.put(PROJECT,"<SUB sColumnProject>");
            mTitleTable.put(AREA,"<SUB sColumnArea>");
            mTitleTable.put(VERSION, "<SUB sColumnVersion>");
            mTitleTable.put(ENVIRONMENT, "<SUB sColumnEnvironment>");
            mTitleTable.put(REQUESTEDDUEDATE,"<SUB sColumnRequestedDueDate>");
            mTitleTable.put(ACTUALCOMPLETIONDATE,"<SUB sColumnActualCompletionDate>");
            mTitleTable.put(ESTIMATEDHOURS,"<SUB sColumnEstimatedHours>");
            mTitleTable.put(ACTUALHOURS,"<SUB sColumnActualHours>");
            mTitleTable.put(PERCENTCOMPLETE,"<SUB sColumnPercentComplete>");
            mTitleTable.put(PARENT, "<SUB sColumnParent>");
            mTitleTable.put(LASTMODIFIEDBY, "<SUB sColumnLastModifiedBy>");
            mTitleTable.put(FIRSTDESCRIPTION, "<SUB sFirstDescription>");
            mTitleTable.put(LASTDESCRIPTION, "<SUB sLastDescription>");
            mTitleTable.put(DESCRIPTION, "<SUB sDescription>");
            mTitleTable.put(ATTACHMENTS, "<SUB sAttachments>");
            mTitleTable.put(ELAPSEDTIME, "<SUB sColumnElapsedTime>");
            mTitleTable.put(NOTIFYLIST, "<SUB sColumnNotifyList>");
            mTitleTable.put(SEARCHSTRING, "<SUB sSearchString>");
            mTitleTable.put(REJECTEDCOUNT, "<SUB sColumnRejectedCount>");
            mTitleTable.put(RANK, "<SUB sColumnRank>");
            mTitleTable.put(NOTES, "<SUB sColumnNotes>");

            // Only keys listed here produce a named parameter in generateSummaryTable. The names
            // are those of the filter form rather than of BugStruct.
            mFieldNameTable.put(SUBJECT, "mSubject");
            mFieldNameTable.put(ASSIGNEDTO, "mAssignedTo");
            mFieldNameTable.put(STATUS, "mStatus");
            mFieldNameTable.put(PRIORITY, "mPriority");
            mFieldNameTable.put(PROJECT, "mProject");
            mFieldNameTable.put(AREA, "mArea");
            mFieldNameTable.put(VERSION, "mVersion");
            mFieldNameTable.put(ENVIRONMENT, "mEnvironment");
            mFieldNameTable.put(REQUESTEDDUEDATE, "mRequestedDueDate");
            mFieldNameTable.put(ACTUALCOMPLETIONDATE, "mActualCompletionDate");
            mFieldNameTable.put(ESTIMATEDHOURS, "mEstimatedHours");
            mFieldNameTable.put(ACTUALHOURS, "mActualHours");
            mFieldNameTable.put(PERCENTCOMPLETE, "mPercentComplete");
            mFieldNameTable.put(PARENT, "mParent");
            mFieldNameTable.put(DESCRIPTION, "mDescription");
            mFieldNameTable.put(NOTIFYLIST, "mNotifyList");
            mFieldNameTable.put(ATTACHMENTS, "mAttachments");
            mFieldNameTable.put(NOTES, "mNotes");
            // Entered date and entered by use the history entry's names, mWhen and mWho, not the
            // BugStruct names mapped below.
            mFieldNameTable.put(ENTEREDDATE, "mWhen");
            mFieldNameTable.put(ENTEREDBY, "mWho");

            // getField finds public fields only. A missing name throws at that line, and the
            // remaining puts are skipped, so later keys stay unmapped. The error is passed to
            // ExceptionHandler and class loading carries on.
            try {
                Class c = Class.forName("com.other.BugStruct");
                mFieldTable.put(ID, c.getField("mId"));
                mFieldTable.put(SUBJECT, c.getField("mSubject"));
                mFieldTable.put(ASSIGNEDTO, c.getField("mCurrentAssignedTo"));
                mFieldTable.put(DATELASTMODIFIED,  c.getField("mDateLastModified"));
                mFieldTable.put(STATUS, c.getField("mCurrentStatus"));
                mFieldTable.put(PRIORITY, c.getField("mPriority"));
                mFieldTable.put(ENTEREDDATE, c.getField("mDateEntered"));
                mFieldTable.put(ENTEREDBY, c.getField("mEnteredBy"));
                mFieldTable.put(PROJECT, c.getField("mProject"));
                mFieldTable.put(AREA, c.getField("mArea"));
                mFieldTable.put(VERSION, c.getField("mVersion"));
                mFieldTable.put(ENVIRONMENT, c.getField("mEnvironment"));
                mFieldTable.put(REQUESTEDDUEDATE, c.getField("mRequestedDueDate"));
                mFieldTable.put(ACTUALCOMPLETIONDATE, c.getField("mActualCompletionDate"));
                mFieldTable.put(ESTIMATEDHOURS, c.getField("mEstimatedHours"));
                mFieldTable.put(ACTUALHOURS, c.getField("mActualHours"));
                mFieldTable.put(PERCENTCOMPLETE, c.getField("mPercentComplete"));
                mFieldTable.put(PARENT, c.getField("mParent"));
                mFieldTable.put(LASTMODIFIEDBY, c.getField("mLastModifiedBy"));
                mFieldTable.put(ELAPSEDTIME, c.getField("mElapsedTime"));
                mFieldTable.put(NOTIFYLIST, c.getField("mNotifyList"));
                mFieldTable.put(REJECTEDCOUNT, c.getField("mRejectedCount"));
                mFieldTable.put(RANK, c.getField("mRankCache"));


            } 
            catch(Exception e) {
                ExceptionHandler.handleException(e);
            }

            // Kept in its own try, so a failure while filling mFieldTable does not stop the
            // history field table from being built.
            try {
                Class c = Class.forName("com.other.BugEntry");
                mHistoryFieldList.put(ASSIGNEDTO, c.getField("mAssignedTo"));
                mHistoryFieldList.put(ENTEREDBY, c.getField("mWho"));
                mHistoryFieldList.put(STATUS, c.getField("mStatus"));
                mHistoryFieldList.put(ENTEREDDATE, c.getField("mWhen"));
                mHistoryFieldList.put(DESCRIPTION, c.getField("mDescription"));
                mHistoryFieldList.put(SUBJECT, c.getField("mSubject"));
                mHistoryFieldList.put(PRIORITY, c.getField("mPriority"));
                mHistoryFieldList.put(PROJECT, c.getField("mProject"));
                mHistoryFieldList.put(AREA, c.getField("mArea"));
                mHistoryFieldList.put(ENVIRONMENT, c.getField("mEnvironment"));
                mHistoryFieldList.put(VERSION, c.getField("mVersion"));
                mHistoryFieldList.put(NOTIFYLIST, c.getField("mNotifyList"));
                mHistoryFieldList.put(PARENT, c.getField("mParent"));
                mHistoryFieldList.put(REQUESTEDDUEDATE, c.getField("mRequestedDueDate"));
                mHistoryFieldList.put(ACTUALCOMPLETIONDATE, c.getField("mActualCompletionDate"));
                mHistoryFieldList.put(ESTIMATEDHOURS, c.getField("mEstimatedHours"));
                mHistoryFieldList.put(ACTUALHOURS, c.getField("mActualHours"));
                mHistoryFieldList.put(PERCENTCOMPLETE, c.getField("mPercentComplete"));
                mHistoryFieldList.put(ATTACHMENTS, c.getField("mAttachments"));
                mHistoryFieldList.put(NOTES, c.getField("mNotes"));
            }
            catch(Exception e) {
                ExceptionHandler.handleException(e);
            }
        }

	/**
	 * An attribute fragment with its leading space, ready to be appended inside an opening tag.
	 */
	static String headerBgColor = " BGCOLOR=\"E0E0E0\"";
	
	/**
	 * Reset to zero at the start of every generateBugRow call and raised for each column marked
	 * RowCheck. generateBugTable reads it after its row loop for the footer colspan, so it holds
	 * the count from the last row rendered. Because it is static, one value is shared by all
	 * callers.
	 */
	static int rowCheckCount = 0;
        
        /**
         * Clears all nine tab markers from mLongTerm and then sets the chosen one to the id
         * attribute, so at most one tab carries currentTab. An empty name leaves every tab
         * unmarked; a null name fails at length().
         */
        public static void setCurrentTab(Request request, String currentTab) {
            String tabs[] = new String[] { "CURRENT_FILTER", "CURRENT_REPORT", "CURRENT_CHARTS", "CURRENT_MAINMENU",
            "CURRENT_NEWBUG", "CURRENT_BULKUPDATE", "CURRENT_ADMINMENU", "CURRENT_EDITPROFILE",
            "CURRENT_DASHBOARD" };
            
            for(int i=0;i<tabs.length;i++) {
                request.mLongTerm.remove(tabs[i]);
            }
            
            if(currentTab.length() > 0) {
                request.mLongTerm.put(currentTab, " id=\"currentTab\" ");
            }
        }

	/**
	 * Escapes only double quotes, so a value can sit inside a double-quoted HTML attribute while
	 * other markup passes through. For example, say "hi" becomes say &quot;hi&quot;, and null
	 * yields an empty string.
	 */
	public static String fixQuotes(String t) {
		if (t == null) return("");
		
		StringBuffer result = new StringBuffer("");
		for (int ii = 0; ii < t.length(); ii++) {
			char c = t.charAt(ii);
			if (c == '"') result.append("&quot;");
			else result.append(c);
		}
		return(result.toString());
	}

    /**
     * True only when the READONLY attribute is exactly "1"; an absent attribute or any other value
     * leaves the list editable.
     */
    public static boolean isReadOnly(Request request)
    {
        boolean bReadOnly = false;
        
        String readOnly = request.getAttribute("READONLY");
        if (readOnly!= null && readOnly.equals("1"))
            bReadOnly = true;
            
        return bReadOnly;
    }

	/**
	 * Builds one th header cell. The style starts left-aligned with padding and the given width,
	 * and user-field columns (sortBy above 100) may swap that for right or centre alignment. When
	 * nextPage is given, the title becomes a link to SortBugs carrying sortType and nextPage.
	 * imageName follows the link, and additionalTh goes inside the th tag.
	 */
	public static String getTitle(
		Request request, String title, int sortBy, int width, boolean showText, String imageName,
		String additionalTh, String nextPage, SetDefinition setDefinition) {
		
        BugManager bugManager = ContextManager.getBugManager(request);            	    
        
        BugComparer bugComparer = null;
        if (setDefinition != null) bugComparer = setDefinition.mBugComparer;
		
		String align = "";
		
		// Only a positive width adds a CSS width. For example, width 80 gives " width: 80px;", so
		// the style reads text-align left, padding 4, width 80px.
		if (width > 0) align = " width: "+width + "px;";
		
		String style = " style=\"text-align: left; padding: 4;"+align+"\" ";
		// A user field's alignment replaces the whole style string, so the width set above is
		// dropped for right- or centre-aligned user fields. A key that names no user field keeps
		// the default style.
		if(sortBy > 100) {
		    UserField userField = bugManager.getField(sortBy - 100);
		    if(userField != null) {
			 if(userField.mRightAlign) {
			     style = " style=\"text-align: right\" ";
			 }
			 else if(userField.mCentreAlign) {
			     style = " style=\"text-align: center\" ";
			 }
		    }
		} 
	    
		
		StringBuffer result = new StringBuffer(
			"<th"+style+additionalTh+">"
		);

                // The sort link and its closing tag further down share the same nextPage test, so
                // the anchor is always balanced.
                if(nextPage != null) {
                    result.append(
                        "<A text=\"<SUB sFilterSortBy> "+title+"\" "+
                        "HREF=\"<SUB URLADD>&page=com.other.SortBugs&sortType="+Integer.toString(sortBy)+"&nextPage="+nextPage+"\">"
                    );
                }

                // Whether or not this column is the comparer's primary sort, the title is appended
                // unchanged.
                if (bugComparer != null && sortBy == bugComparer.getPrimarySort() ) {
				result.append(title);
			}
			else {
				result.append(title);
			}

                if(nextPage != null) result.append("</a>");
                
                result.append(imageName);

		result.append("</th>\n");

		return(result.toString());
	}
        
        /**
         * Renders one column as a full-width row under the bug row, for columns marked RowCheck.
         * It writes a blank cell, a label cell (prefixed "[H]" when showText, the history mode)
         * and a value cell spanning the rest. Example: totalColumns 8 gives the value a colspan of
         * 6, so 1 + 1 + 6 cells match the main row width.
         */
        public static String buildFullRow(boolean showText, Request request, int totalColumns, String rowInfo, Integer id, Hashtable heightTable,
        Vector displayColumns, Vector columns, String rowStyleSub, String rowStyleClose, String additionalTh) {
            StringBuffer sb = new StringBuffer();
            String name = "";
            if(showText) name = "[H]";
            // Built-in keys take their label from mTitleTable. Keys of 100 and more name a user
            // field at key minus 100, and an unknown field leaves the label as just the "[H]"
            // prefix or empty.
            if(id.intValue() < 100) {
                name+=(String)(MainMenu.mTitleTable.get(id));
            }
            else {
	        BugManager bugManager = ContextManager.getBugManager(request);            	    
        	UserField userField = bugManager.getField(id.intValue() - 100);
        	if(userField != null) {
        	    name+=userField.mName;
        	}
            }
            // The two label cells take two columns; widths of 2 or less are not reduced.
            if(totalColumns > 2) {
                totalColumns-=2;
            }
            
            sb.append(rowStyleSub.toString());
            Properties globalProps = ContextManager.getGlobalProperties(request);
            // The colour-code class for this key comes from the bug's heightTable, so the full row
            // is styled like the cell it stands for.
            String rowHeight = AdminColorCode.getColorCodeClass(request, id, heightTable);
            String extra = "";
            // With disableWholeRowLabels set, no label cells are written and the two columns are
            // added back, so in the 8-column example the value cell spans all 8.
            if(globalProps.getProperty("disableWholeRowLabels") == null) {
                sb.append(
                    "<td "+rowHeight+">&nbsp;</td>"+
                    "<td colspan=1 "+rowHeight+"><u>"+name+"</u></td>"
                );
            }
            else {
                // recover the colspans from the ignored headers...
                totalColumns+=2;
            }
            sb.append(
                "<td colspan="+totalColumns+" "+rowHeight+additionalTh+">"+extra+rowInfo+"</td>"
            );
            sb.append(rowStyleClose.toString());

            return sb.toString();
        }

    	/**
    	 * Truncates to max characters and appends "..", so "abcdefgh" with max 5 gives "abcde..".
    	 * A max of zero or less, or a null or short string, returns s as it is. A truncated result
    	 * is therefore two characters longer than max.
    	 */
    	public static String checkLength(String s, int max) {
            if(max > 0) {
                if ( (s != null) && (s.length() > max) ) {
                    s = s.substring(0,max);
                    s+="..";
                    
                    // handle force html tag
                    int tagIndex = s.lastIndexOf("<FORCE_HTML>");
                    int tagIndex2 = s.lastIndexOf("</FORCE_HTML>");
                    // If the last opening FORCE_HTML tag survives the cut with no closing tag
                    // after it, the text is cut again just before that tag. Example:
                    // "ab<FORCE_HTML>xyz</FORCE_HTML>" with max 16 first gives
                    // "ab<FORCE_HTML>xy..", then "ab..".
                    if(tagIndex>=0 && tagIndex < max && tagIndex > tagIndex2) {
                        s = s.substring(0,tagIndex);
                        s+="..";
                    }
                    
                }
            }
            
            return s;
    	}    
    	
    	/**
    	 * Formats the date with sdf and applies checkLength; a null date gives an empty string.
    	 * When showText is true (callers pass the column's Icon flag), the cell shows a calendar
    	 * image with the indented date as its tooltip; otherwise it shows the indented text. The
    	 * return value leaves out the indent and becomes oneCell in generateBugRow, where an empty
    	 * result stops a RowCheck column from producing a full row.
    	 */
    	private static String appendDateColumn(
    	    Request request,
    	    StringBuffer sb, 
    	    Date cellValue,
            SimpleDateFormat sdf,
            Integer key,
            Hashtable styleHash,
            boolean showText,
            String additionalTD,
            int maxLength,
            String indent
        ) {
            String formattedDate = "";
            if(cellValue != null) {
                formattedDate = sdf.format(cellValue);
		formattedDate = MainMenu.checkLength(formattedDate, maxLength);            
            }
            if(showText) {
                sb.append("<td "+AdminColorCode.getColorCodeClass(request, key, styleHash)+additionalTD+">"+
                "<IMG TITLE=\""+MainMenu.fixQuotes(indent+formattedDate)+"\" "+
                "SRC=\"<SUB REVISIONPREFIX>com/other/calendar.gif\">"+
                "</td>"
                );
            }
            else {
                sb.append("<td "+AdminColorCode.getColorCodeClass(request, key, styleHash)+additionalTD+">"+
                indent+formattedDate+"</td>");
            }
            
            return formattedDate;
    	}
        
        /**
         * Same as the full form with linkColumn 0, so when no ID column is shown, the first
         * displayed column carries the view link.
         */
        public static String generateBugRow(
            int requestOffset,
            Request request,
            BugStruct bug,
            int totalColumns,
            Vector displayColumns,
            Vector columns,
            Hashtable trans,
            Hashtable translations,
            SimpleDateFormat sdf,
            int rowCount,
            boolean bulkOn,
            boolean readOnly,
            boolean changeReadOnly,
            String viewBugPage,
            boolean inViewBug,
            boolean ignoreColorCodes
        ) {
            return generateBugRow(
                requestOffset,
                request,
                bug,
                totalColumns,
                displayColumns,
                columns,
                trans,
                translations,
                sdf,
                rowCount,
                bulkOn,
                readOnly,
                changeReadOnly,
                viewBugPage,
                inViewBug,
                ignoreColorCodes,
                0
            );
        }
	
		
		/**
		 * Renders one bug as a main tr with one td per display column, then a full-width row for
		 * each RowCheck column, then an optional child table and spacer row. Per-column options
		 * come from trans keys built from the column string: RowCheck, HistCheck, SepCheck,
		 * WrapCheck, ChildCheck, Icon-, mw- and ml-. Each column runs through a chain on its key.
		 * The cell goes to rowBuf, or for RowCheck columns to fullRowBuf through buildFullRow.
		 * generateBugHeader should run first on the same request, since it may set the
		 * FocusOnSubject value read here.
		 */
		public static String generateBugRow(
			int requestOffset,
			Request request,
			BugStruct bug,
			int totalColumns,
			Vector displayColumns,
			Vector columns,
			Hashtable trans,
			Hashtable translations,
			SimpleDateFormat sdf,
			int rowCount,
			boolean bulkOn,
			boolean readOnly,
			boolean changeReadOnly,
			String viewBugPage,
			boolean inViewBug,
			boolean ignoreColorCodes,
			int linkColumn
		) {
			// Global properties, the bug manager and the config are looked up once per row, from
			// the request's context.
			Properties info = ContextManager.getGlobalProperties(request);
                        BugManager bugManager = ContextManager.getBugManager(request);
                        ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			StringBuffer result = new StringBuffer("");
			String rowSub = new String("</tr>\n");
                        // Mobile mode, set by the MOBILE long-term entry, caps the row at four
                        // columns, shortens cell text and leaves out edit links.
                        boolean mobile = false;
                        if(request.mLongTerm.get("MOBILE") != null) {
                            mobile = true;
                        }
                        // A DASHBOARD entry in trans marks a dashboard list. The subject cell then
                        // gets colspan 2, as its header does, and edit links and presence icons
                        // are left out.
                        boolean resource = false;
                        if(trans.get("DASHBOARD") != null) {
                            resource = true;
                        }
                        
                        String quickViewExtra = " ";
        		// Row click handling is added only on list pages, never in view bug, unarchive or
        		// e-mail rendering. No quickView property means IFRAME. IFRAME and OPEN each pass
        		// that mode to doNav with the context and bug id; any other value adds no onclick
        		// but still adds the rollOn handler.
        		if(!inViewBug && request.mCurrent.get("UNARCHIVE") == null && 
		        request.mCurrent.get("EmailPage") == null) {    
                            String quickView = info.getProperty("quickView");
                            if(quickView == null || "IFRAME".equals(quickView)) {
                                quickViewExtra = " onclick=\"doNav(event, '"+bug.mContextId+"','"+bug.mId+"','IFRAME');\"";
                            }
                            else if("OPEN".equals(quickView)) {
                                quickViewExtra = " onclick=\"doNav(event, '"+bug.mContextId+"','"+bug.mId+"','OPEN');\"";
                            }
                            quickViewExtra+=" onMouseOver=\"rollOn(event, this.id);\" ";
                        }
                        
			// Alternates stripes by row count: 0 gives menurow1, 1 gives menurow2, and 2 gives
			// menurow1 again.
			String rowClass = "menurow"+(((rowCount % 2)+1));
                        // Base id for the row; context 3 and bug 42 give "C3b42". Full rows append
                        // "-RC" plus a running count, and the spacer appends "-SPACER".
                        String idBase = "C"+bugManager.mContextId+"b"+bug.mId;
			String dullClass = "";
			// When the request marks this requestOffset as a child table, rows may be dimmed and
			// get a depth class cycling through three values. requestOffset 1 gives menurowchild2,
			// and 3 gives menurowchild1. Ids then come from PARENTID plus "-CHILD" and the 1-based
			// row number.
			if(request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) != null) {
			    if(request.mCurrent.get("CHILD_DULLED") != null) {
			        dullClass+=" dulled";
                            }
			    
			    
			    if(info.getProperty("disableChildHighlight") == null) {
				rowClass = "menurowchild"+((requestOffset%3)+1)+" "+rowClass;
			    }
			    
                            idBase = request.getAttribute("PARENTID")+"-CHILD"+(rowCount+1);
			}
			String outerStyle = "class=\""+rowClass+dullClass+"\"";

                        // Filled once per bug by applyColorCodes and then read for every cell, so
                        // all cells of this bug's rows share its colour-code classes.
                        Hashtable heightHash = new Hashtable();
                        AdminColorCode.applyColorCodes(request, bug, heightHash, ignoreColorCodes);                        

			int rowFieldCount = 0;

			StringBuffer cellBuf = new StringBuffer();
			StringBuffer rowBuf = new StringBuffer();
			StringBuffer fullRowBuf = new StringBuffer();
                        
                        UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");

                        Vector filterDefsSecurity = null;
                        
			// For members of a read-only group, the security filters are fetched here; a bug
			// failing them gets no edit link in its ID cell.
			if (changeReadOnly) {
                            SetDefinition setDefinition = getSetDefinition(request);
                            filterDefsSecurity = setDefinition.mSecFilterVector;
			}

			// The count restarts for each row. The RowCheck columns of this row decide the padding
			// cell below and the footer width that generateBugTable writes after the last row.
			rowCheckCount = 0;
                        
                        // The mobile cap applies to both the pre-scan and the main loop, matching
                        // generateBugHeader's own cap of four.
                        int listCount = displayColumns.size();
                        if(mobile && listCount > 4) {
                            listCount = 4;
                        }
                        boolean displayIdColumn = false;
                        
                        // Looks for the ID column among the columns that will be shown; without
                        // it, the column at linkColumn gets the view link instead.
                        for(int topLoop = 0;topLoop < listCount;topLoop++) {
                            String cn1 = (String) displayColumns.elementAt(topLoop);
                            // Column strings are parsed as Double and truncated, because some
                            // user-field columns carry a suffix after a dot. For example, "105.2"
                            // gives key 105, and the 2 is read later as a child index.
                            Double display1 = new Double(cn1);
                            Integer columnKey1 = new Integer(display1.intValue());
                            if(columnKey1.equals(MainMenu.ID)) {
                                displayIdColumn = true;                                    
                            }
                        }
                        
			for (int loop = 0; loop<listCount;loop++) {
                            try { 
				boolean otherField = true;
				boolean showFullColumn = false;
				boolean wrap = false;
				int rowsToAdd = 0;
                                int selfChild = 0;
				String oneCell = "";
				String additionalTD = "";
				cellBuf = new StringBuffer("");

                                String column = (String) displayColumns.elementAt(loop);
                                Double d = new Double(column);
                                Integer columnKey = new Integer(d.intValue());
                                boolean isIcon = false;
                                int maxWidth = -1;
		                int maxLength = -1;
                                
				// Reads this column's options from trans, where the presence of a key is what
				// counts. Example: with "RowCheck7" present and "mw-7" set to "120", column 7
				// becomes a full row of width 120. A bad number is logged, and options checked
				// after it keep their defaults.
				if (trans != null) {
					try {
                                            if(trans.get("HistCheck"+column) != null) showFullColumn = true;
                                            if(trans.get("RowCheck"+column) != null) {
                                                rowCheckCount++;
                                                otherField = false;
                                            }
                                            if(trans.get("SepCheck"+column) != null) {
                                                rowsToAdd = 1;
                                            }
                                            if(trans.get("WrapCheck"+column) != null) {
						wrap = true;
                                            }
                                            if(trans.get("Icon"+"-"+column) != null) {
						isIcon = true;
                                                // default icon width
		                                maxWidth = 30;
                                            }
                                            if(trans.get("ChildCheck"+column) != null) {
                                                selfChild = 1;
                                            } 
                                            // An explicit width replaces the icon default of 30.
                                            if(trans.get("mw"+"-"+column) != null) {
                                                maxWidth = Integer.parseInt((String)trans.get("mw"+"-"+column));
                                            }
                                            if(trans.get("ml"+"-"+column) != null) {
		                                maxLength = Integer.parseInt((String)trans.get("ml"+"-"+column));
                                            }
					}
					catch(Exception e) {
                                            ExceptionHandler.handleException(e);
                                        }
				}

				// On mobile, a missing length limit or one above 6 becomes 6. The subject gets 12
				// when the user agent contains "71" or "81" and 18 otherwise, plus 6 when fewer
				// than four columns are shown. For example, another agent with three columns gives
				// 24.
				if(mobile && (maxLength == -1 || maxLength > 6)) {
				    maxLength = 6;
				    if(columnKey.equals(MainMenu.SUBJECT)) {
					String userAgent = (String)request.mCurrent.get("UserAgent");
					if(userAgent != null && (userAgent.indexOf("71") >= 0 ||
					userAgent.indexOf("81") >= 0)) {
					    maxLength = 12;
					}
					else {
					    maxLength = 18;
					}
					if(listCount < 4) maxLength+=6;
				    }
				}
                                
                                String target = "";
                                // View links for the anonymous view page open in a new window.
                                if(viewBugPage.equals("com.other.AnonViewBug")) {
                                    target = " target=\"_blank\"";
                                }
                                                                
                                String additionalNowrap = "";
                                String printedFields = "";                                
                                
                                // Matches the colspan that generateBugHeader gives the subject
                                // header on dashboards.
                                if(resource && columnKey.equals(MainMenu.SUBJECT)) {
                                    additionalTD+=" colspan=2";
                                }                                

                                // In view bug, every column except the subject gets 10% width when
                                // the subject is shown and no width is set, leaving the remaining
                                // space to the subject.
                                if(
                                    inViewBug && maxWidth < 0 &&
                                    !columnKey.equals(MainMenu.SUBJECT) &&
                                    displayColumns.contains(""+MainMenu.SUBJECT)) {
                                        additionalTD+= " width=10%";
                                }
                                
				// additionalNowrap carries NOWRAP, and later the subject tooltip, to buildFullRow,
				// which receives it in place of additionalTD.
				if (!wrap) {
					additionalTD+=" NOWRAP";
                                        additionalNowrap+=" NOWRAP";
                                }

                                if(maxWidth > 0) {
                                    additionalTD+=" width="+maxWidth;
                                }

				// Child rows indent their first cell by two &nbsp; per depth level; requestOffset
				// 2 gives four.
				String extra = "";
			        if(request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) != null) {
				    if(loop == 0) {
					for(int j=1;j<=requestOffset;j++) { 
					    extra+="&nbsp;&nbsp;"; 
					}
				    }
				}

				// Type 11 user fields are never shown with history; their flag is cleared so they
				// render as a normal cell.
				if(showFullColumn && columnKey.intValue() > 100 && bugManager.getField(columnKey.intValue() - 100).mType == 11) {
				    showFullColumn = false;
				}
				
				// History mode loads the full bug and writes one line per history entry, numbered
				// "[1]", "[2]" and so on, joined by "<br>". With SepCheck, each number is followed
				// by the entry's date and author from getDescSep. The reloaded bug replaces the
				// local reference for the remaining columns of this row.
				if(showFullColumn) {
                                    bug = QuickSearch.getFullBug(bug);
                                    Object prevVal = null;
                                    for(int i=0;i<bug.mBugHistory.size();i++) {
                                        BugEntry bugEntry = (BugEntry) bug.mBugHistory.elementAt(i);
                                        String value = "";
                                        // Built-in keys read the entry field by reflection. The
                                        // three date keys are reformatted with the user's profile
                                        // before being turned into text.
                                        if(columnKey.intValue() < 100) {
                                            Field field = (Field)mHistoryFieldList.get(columnKey);
                                            Object obj = field.get(bugEntry);
                                            if(columnKey.equals(MainMenu.ENTEREDDATE)) {
                                                obj = ModifyBug.fixHistoryDate(bugEntry.mWhen, userProfile);
                                            } 
                                            if(columnKey.equals(MainMenu.REQUESTEDDUEDATE)) {
                                                obj = ModifyBug.fixHistoryDate(bugEntry.mRequestedDueDate, userProfile);
                                            } 
                                            if(columnKey.equals(MainMenu.ACTUALCOMPLETIONDATE)) {
                                                obj = ModifyBug.fixHistoryDate(bugEntry.mActualCompletionDate, userProfile);
                                            }
                                            
                                            // A null value still produces its "[n]" number, so
                                            // every entry gets a line.
                                            if(obj != null) {
                                                value = obj.toString();
                                                value = MainMenu.checkLength(value, maxLength);
                                                value = ModifyBug.escapeHTML(value, request, false);
                                            }
                                            // Every entry appends at least its number, so from the
                                            // second entry on a break is always added, as in
                                            // "[1]Open<br>\n[2]Closed".
                                            if(i>0 && printedFields.length() > 0) printedFields+="<br>\n";
                                            String desc = "["+(i+1)+"]";
                                            if(rowsToAdd == 1) {
                                                desc+=MainMenu.getDescSep(sdf, bugEntry);
                                            }
                                            printedFields+= 
                                                ModifyBug.fixDescription(desc+value);
                                        }
                                        else {
                                            // When an entry leaves a non-cumulative, non-comment
                                            // user field unset, the field inherits the last value
                                            // seen, so each line shows the value in force at that
                                            // entry. Example: entries with "A", nothing, then "B"
                                            // print [1]A, [2]A, [3]B.
                                            Object obj = bugEntry.getUserField(bug, columnKey.intValue() - 100);
                                            UserField userField = bugManager.getField(columnKey.intValue() - 100);
                                            
                                            if(obj == null && !userField.mCumulative && !userField.mCommentField) {
                                                obj = prevVal;
                                            }
                                            
                                            if(obj != null) {
                                                // Type 3 uses the anonMaxDesc limit when one is
                                                // stored. Type 5 turns epoch milliseconds into a
                                                // date, and a parse failure keeps the raw value.
                                                // Type 4 formats as currency or to the field's
                                                // decimal places.
                                                if(userField.mType == 3) {
                                                    if(request.mLongTerm.get("anonMaxDesc") != null) {
                                                        maxLength = (Integer)request.mLongTerm.get("anonMaxDesc");
                                                    }
                                                }
                                                else if(userField.mType == 5) {
                                                    try {
                                                        obj = ModifyBug.fixHistoryDate(new Date(Long.parseLong(obj.toString())), userProfile);
                                                    }
                                                    catch(Exception e) {
                                                    }
                                                }
                                                else if(userField.mType == 4) {
                                                    if(userField.mCurrency) {
                                                        obj = UserField.formatCurrencyValue(request, obj);
                                                    }
                                                    else {
                                                        obj = ModifyBug.fixDecimalPlaces(obj+"", userField.mDecimalPlaces);
                                                    }
                                                }
                                                value = obj.toString();
                                                value=checkLength(value, maxLength);
                                                value = ModifyBug.escapeHTML(value, request, false);
                                                prevVal = obj;
                                            }
                                            // Track types replace the escaped text: types 9 and 10
                                            // show a parent/child track table, and type 13 shows
                                            // the parent track value.
                                            if(userField.mType == 9 || userField.mType == 10) {
                                                value = userField.getParentChildTrackTable(request, obj, false, bugManager.mContextId, true);
                                            }	
                                            else if(userField.mType == 13) {
                                                value = userField.getParentTrackFieldValue(request, bug);
                                            }							
                                            if(i>0 && printedFields.length() > 0) printedFields+="<br>\n";
                                            String desc = "["+(i+1)+"]";
                                            if(rowsToAdd == 1) {
                                                desc+=MainMenu.getDescSep(sdf, bugEntry);
                                            }
                                            printedFields+= 
                                                ModifyBug.fixDescription(desc+value);                                            
                                        }	
                                    }
                                    // RowCheck columns in history mode become full rows labelled
                                    // with "[H]", since showFullColumn is true here.
                                    if(otherField) {
                                        rowBuf.append("<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">");
                                            rowBuf.append(extra+printedFields);                                        
                                        rowBuf.append("</td>");
                                    }
                                    else { 
                                        rowFieldCount++;
                                        fullRowBuf.append(MainMenu.buildFullRow(
                                            showFullColumn, request, totalColumns,
                                            extra+printedFields, columnKey, heightHash, displayColumns, columns, 
                                            "<tr FITROWFIELD" + quickViewExtra + outerStyle + " id=\""+idBase+"-RC"+rowFieldCount+"\">", 
                                            rowSub, additionalNowrap
                                        ));
                                    }
                                }
                                else {
                                    // Writes an empty cell in two cases. One is a child-table row
                                    // reaching a column without ChildCheck while columns is not
                                    // empty. The other is a top-level row reaching a display-only
                                    // column missing from the user's columns. The default
                                    // attributes from getAttr give ChildCheck to columns 1 to 6.
                                    if(
                                        ((columns.size() > 0) && request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) != null && selfChild == 0) ||
                                        (request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) == null && !columns.contains(column))
                                    )
                                    {
                                        cellBuf.append("<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+" NOWRAP>"+
                                            "&nbsp;</td>"
                                        );
                                    }
                                    else if(columnKey.equals(MainMenu.ID)) {
                                        // The ID cell shows the project-unique id. In unarchive
                                        // mode it is only a selection checkbox named "bug" plus
                                        // the id, with no links.
                                        String link = "<span class=mainMenuIdNum>"+
                                        Project.getUniqueProjectId(bug)+
                                        "</span>";
                                        oneCell = link;
                                        if(request.mCurrent.get("UNARCHIVE") != null) {
                                            cellBuf.append("<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+" NOWRAP>");
                                            cellBuf.append("<INPUT NAME=\"bug"+bug.mId+"\" type=checkbox> ");
                                            cellBuf.append(extra+oneCell+"</td>");
                                        }
                                        else {
                                            String checked = "";
                                            String cloneChild = "";
                                            // The clone checkbox is built when cloneBugSetup is
                                            // present, but it is written only in the branch
                                            // without the edit link. cloneChildDefaultOn makes it
                                            // start checked.
                                            if(info.getProperty("cloneChildDefaultOn") != null) checked = "CHECKED";
                                            if(request.mCurrent.get("cloneBugSetup") != null) {
						cloneChild = "<input type=checkbox name=cloneChild"+
                                                bug.mId+" "+checked+"><strong>Clone</strong>:";
                                            }
                                            boolean readOnlyMenu = false;
                                            // noMainMenuEdit removes both the edit link and the
                                            // cell id, which otherwise reads, for bug 42, "
                                            // id=idCol42".
                                            if(info.getProperty("noMainMenuEdit") != null) readOnlyMenu = true;
                                            String idCol = " id=idCol"  ;
                                            if(readOnlyMenu) idCol = ""; 
                                            cellBuf.append("<td "+idCol+bug.mId+" "+
                                            AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">");
                                            boolean alwaysEdit = false;
                                            // alwaysEdit turns the id itself into the edit link
                                            // and drops the separate view link unless the list is
                                            // read-only.
                                            if(info.getProperty("alwaysEdit") != null) alwaysEdit = true;
                                            boolean filterViolation = false;
                                            if(changeReadOnly && !FilterStruct.bugPassesFilters(filterDefsSecurity, bug, request, true)) {
                                                filterViolation = true;
                                            }
                                            // The edit link needs a writable list, a non-mobile
                                            // and non-dashboard view, and no security filter
                                            // violation.
                                            if(!readOnly && !mobile && !resource && !filterViolation) {
                                                // In bulk mode, only bugs that pass the current
                                                // filter get a checkbox; the others get five spaces
                                                // so that ids stay aligned.
                                                if(bulkOn) {
                                                    SetDefinition def = getSetDefinition(request);
                                                    if(def.mFilterStruct.bugPass(bug, request, sdf)) {
                                                        cellBuf.append("<INPUT NAME=\"bug"+bug.mId+"\" type=checkbox>");
                                                    }
                                                    else {
                                                        // the bug violates the current filter
                                                        cellBuf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");									   
                                                    }
                                                }
                                                cellBuf.append(extra);
                                                // The edit anchor is closed inside this text,
                                                // followed by " | " and the view link written below.
                                                String value = "<SUB sEdit></a> | ";
                                                if(alwaysEdit) {
                                                    value = "<SUB sEditOnly> "+oneCell+"</a>";
                                                }
                                                if(!readOnlyMenu) cellBuf.append(
                                                    " <A id=\"Edit-"+bug.mId+"\" "+
                                                    "<SUB sOptionEditLinkExtraParams> "+
                                                    "HREF=\"<SUB URLADD>&page="+
                                                    "com.other.ModifyBug&bugId="+
                                                    bug.mId+"\">"+
                                                    value
                                                );
                                            }
                                            else {
						cellBuf.append(extra+cloneChild);
                                            }
                                            // The view link appears in every case except
                                            // alwaysEdit on a writable list, where the edit link
                                            // already shows the id.
                                            if(!alwaysEdit || readOnly) {
						cellBuf.append("<A id=\"View-"+bug.mId+"\" "+
                                                "<SUB sOptionViewLinkExtraParams> "+
                                                "HREF=\"<SUB URLADD>&page="+viewBugPage+"&bugId="+
                                                bug.mId+"\""+target+"> "+
                                                oneCell+"</a>");
                                            }
                                            
                                            // Presence icons show who is editing or viewing this
                                            // bug, and editors take precedence over viewers. When
                                            // there is neither, a transparent image keeps an
                                            // element with the same id in the cell.
                                            if(!resource) {
                                                AjaxWhoWhatUpdate reg = AjaxWhoWhatUpdate.getInstance(bugManager.mContextId);
                                                
                                                if (!inViewBug && reg.isEnabled() && 
                                                    (request == null || 
                                                     (request.mCurrent.get("FromEvent") == null && request.mCurrent.get("EmailPage") == null))) {

                                                    String bugEdit = reg.getEditorList(bug.mId);
                                                    String bugView = reg.getViewerList(bug.mId);                                                    

						    if (bugEdit.length() > 0) {
                                                            cellBuf.append("&nbsp;<IMG "+
                                                            "SRC=\"<SUB REVISIONPREFIX>com/other/edit1.gif\" "+
                                                            "id=\"userC"+bugManager.mContextId+bug.mId+"\" "+
							    "title=\""+MainMenu.fixQuotes(ModifyBug.escapeHTML(bugEdit, request, false))+"\" "+
                                                            "alt=\""+MainMenu.fixQuotes(ModifyBug.escapeHTML(bugEdit, request, false))+"\">");
                                                    } else if (bugView.length() > 0) {
							cellBuf.append("&nbsp;<IMG "+
                                                        "SRC=\"<SUB REVISIONPREFIX>com/other/view1.gif\" "+
                                                        "id=\"userC"+bugManager.mContextId+bug.mId+"\" "+
							"title=\""+MainMenu.fixQuotes(ModifyBug.escapeHTML(bugView, request, false))+"\" "+
                                                        "alt=\""+MainMenu.fixQuotes(ModifyBug.escapeHTML(bugEdit, request, false))+"\">");
					    		    } else {                                                            
							cellBuf.append("&nbsp;<IMG "+
                                                        "SRC=\"<SUB REVISIONPREFIX>com/other/trans16.gif\" "+
                                                        "id=\"userC"+bugManager.mContextId+bug.mId+"\" "+
                                                        "alt=\"Transparent Image\">");
                                                    }
                                                }
                                            }

                                            cellBuf.append(
                                                "</td>"
                                            );
                                        }
                                    }
                                    else if(columnKey.equals(MainMenu.SUBJECT)) {
                                        // An empty subject becomes &nbsp; so the cell keeps its
                                        // height.
                                        String subject = new String(bug.mSubject);
                                        String text = subject;
                                        if(text.length() == 0) text+="&nbsp;";
                                        
                                        // The first row's subject cell takes FocusOnSubject, the
                                        // width that generateBugHeader stores when fixed widths
                                        // are small.
                                        if(rowCount == 0) {
					    additionalTD+=
					    request.getAttribute("FocusOnSubject");
					}
                                        // When a length limit is set, or on dashboards, the full
                                        // subject goes into a quote-escaped tooltip, so truncated
                                        // text can still be read.
                                        if(maxLength > 0 || resource) {
                                            additionalNowrap+=" TITLE=\""+
                                            MainMenu.fixQuotes(subject)+"\"";
                                            
                                            additionalTD+=" TITLE=\""+
                                            MainMenu.fixQuotes(subject)+"\"";
                                        }
                                        // Indentation and truncation are applied before escaping,
                                        // so the limit counts raw characters.
                                        oneCell = ModifyBug.escapeHTML(extra+checkLength(text, maxLength), request, false);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }  				
                                    else if(columnKey.equals(MainMenu.ASSIGNEDTO)) {
                                        // User ids are shown through their tag strings for this
                                        // context; entered-by and last-modified-by cells do the
                                        // same.
                                        String previous = UserProfile.getTagString(bug.mCurrentAssignedTo, bugManager.mContextId);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.ENTEREDDATE)) {
                                        oneCell = appendDateColumn(request, cellBuf, bug.mDateEntered, sdf, columnKey,
                                        heightHash, isIcon, additionalTD, maxLength, extra);
                                    }
                                    
                                    else if(columnKey.equals(MainMenu.ENTEREDBY)) {
                                        String previous = UserProfile.getTagString(bug.mEnteredBy, bugManager.mContextId);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.PROJECT)) {
                                        // Project, area, environment, status and priority codes go
                                        // through the request's translations before truncation.
                                        String previous = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.PROJECT, bug.mProject);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.AREA)) {
                                        String previous = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.AREA, bug.mArea);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.VERSION)) {
                                        // Version is free text, so it is escaped rather than
                                        // translated.
                                        String previous = ModifyBug.escapeHTML(bug.mVersion, request, false);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.ENVIRONMENT)) {
                                        String previous = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.ENV, bug.mEnvironment);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }		    
                                    else if(columnKey.equals(MainMenu.DATELASTMODIFIED)) {
                                        oneCell = appendDateColumn(request, cellBuf, bug.mDateLastModified, sdf, columnKey,
                                        heightHash, isIcon, additionalTD, maxLength, extra);
                                    }
                                    else if(columnKey.equals(MainMenu.STATUS)) {
                                        String previous = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.STATUS, bug.mCurrentStatus);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.PRIORITY)) {
					// Mobile rows show the raw priority number, neither translated nor truncated.
					if(mobile) {
					    oneCell = extra+bug.mPriority;
					}
					else {
					    String previous = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.PRIORITY,
                                            ""+bug.mPriority);
                                            oneCell = extra+checkLength(previous, maxLength);
                                        }
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }			
                                    else if(columnKey.equals(MainMenu.FIRSTDESCRIPTION)) {
                                        // Loads the full bug for its first description, and any
                                        // failure leaves the cell empty. clearBugEntries then
                                        // empties the history loaded here, and later columns of
                                        // the same row work on that reloaded bug.
                                        String previous = "";
                                        try {
                                            bug = QuickSearch.getFullBug(bug);
                                            previous = bug.firstDescription(userProfile);
                                            oneCell = ModifyBug.fixDescription(
                                                ModifyBug.escapeHTML(extra+checkLength(previous, maxLength), request, false, true));
                                        }
                                        catch(Exception e) { 
                                        }

					cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
					);
					bug.clearBugEntries();
                                    }			
                                    else if(columnKey.equals(MainMenu.LASTDESCRIPTION)) {
                                        String previous = "";
                                    
                                        try {
                                            bug = QuickSearch.getFullBug(bug);
        				    previous = bug.lastDescription(userProfile);
                                            oneCell = ModifyBug.fixDescription(
                                                ModifyBug.escapeHTML(extra+checkLength(previous, maxLength), request, false, true));
                                        }
                                        catch(Exception e) {
                                        }

				        // With enableLastDescOnlyIfClosed set, the description becomes " --- "
				        // unless the current status appears as a substring of the closed
				        // comparison text. For example, status "Resolved" within "Closed,Resolved"
				        // keeps the description.
				        if(info.getProperty("enableLastDescOnlyIfClosed") != null) {
				            String pattern = HttpHandler.subst("<SUB sClosedComparison>", request, configInfo.getHashtable(ConfigInfo.STRINGS));
                                            if(pattern == null || pattern.indexOf(bug.mCurrentStatus) < 0) {
						oneCell = " --- ";
					    }
					}

					cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
					);
					bug.clearBugEntries();
                                    }			
                                    else if(columnKey.equals(MainMenu.DESCRIPTION)) {
                                        // Joins the non-blank descriptions of all history entries
                                        // with CRLF. They run oldest first, or newest first when
                                        // the profile sets mDetailReversed. With SepCheck, each is
                                        // headed by "----" and its date and author.
                                        String value = "";

                                        try {
                                            bug = QuickSearch.getFullBug(bug);
                                            int newestDescription = 0;
                                            int oldestDescription = bug.mBugHistory.size();
                                            int incAlgFdes = 1;
                                            if(userProfile != null && userProfile.mDetailReversed) {
                                                newestDescription = bug.mBugHistory.size() - 1;
                                                oldestDescription = -1;                            
                                                incAlgFdes = -1;                                        
                                            }
                                            // Forward runs from 0 up to size minus 1; reversed
                                            // runs from size minus 1 down to 0, stopping at -1.
                                            // For three entries, reversed order gives 2, 1, 0.
                                            for(int i=newestDescription;i!=oldestDescription;i+=incAlgFdes) {
                                                BugEntry bugEntry = (BugEntry) bug.mBugHistory.elementAt(i);
                                                if(bugEntry.mDescription.trim().length() > 0) {
                                                    // A break goes only between texts: none before the
                                                    // first visited entry, and none while nothing has
                                                    // been added yet.
                                                    if(value.length() > 0 && i!=newestDescription) value+="\r\n";
                                                    if(rowsToAdd== 1) {
                                                        value+="----"+MainMenu.getDescSep(sdf, bugEntry);
                                                    }
                                                    value+=bugEntry.mDescription;
                                                }
                                            }
                                            oneCell = ModifyBug.fixDescription(
                                                ModifyBug.escapeHTML(extra+checkLength(value, maxLength), request, false, true));
                                        }
                                        catch(Exception e) { 

                                        }
					cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
					);
					bug.clearBugEntries();
                                    }			
				    else if(columnKey.equals(MainMenu.ATTACHMENTS)) {
                                        String value;
                                        // Unarchived bugs show "n/a" instead of their attachments.
                                        if(request.mCurrent.get("UNARCHIVE") != null) {
                                            value = "n/a";
                                        }
                                        else {
                                            value = ModifyBug.getAttachText("" + bug.mId, bugManager.mContextId, true);
                                        }
                                        oneCell = extra+checkLength(value, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );                                
                                    }
                                    else if(columnKey.equals(MainMenu.ELAPSEDTIME)) {
                                        // Elapsed time is taken as ready-made text from BugManager
                                        // and then truncated like other cells.
                                        String value = BugManager.getElapsedTimeString(bug);
                                        String previous = "" + value;
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );                                
                                    }
                                    else if(columnKey.equals(MainMenu.NOTIFYLIST)) {
                                        // Notify list members become tag strings joined by ", ".
                                        String value = BugStruct.notifyListWithTags(bug.mContextId, bug.mNotifyList, ", ");
                                        oneCell = extra+checkLength(value, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );                                
                                    }
                                    else if(columnKey.equals(MainMenu.RANK)) {
                                        // Rank is a double, so its text always has a decimal part,
                                        // as in "3.0".
                                        double rank = bug.getRank();
                                        String previous = ""+rank;
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );                                
                                    }
                                    else if(columnKey.equals(MainMenu.REJECTEDCOUNT)) {
                                        // The rejected count prints as a plain number before
                                        // truncation.
                                        String previous = ""+bug.mRejectedCount;
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );                                
                                    }
                                    else if(columnKey.equals(MainMenu.REQUESTEDDUEDATE)) {
                                        oneCell = appendDateColumn(request, cellBuf, bug.mRequestedDueDate, sdf, columnKey,
                                        heightHash, isIcon, additionalTD, maxLength, extra);
                                    }
                                    
                                    else if(columnKey.equals(MainMenu.ACTUALCOMPLETIONDATE)) {
                                        oneCell = appendDateColumn(request, cellBuf, bug.mActualCompletionDate, sdf, columnKey,
                                        heightHash, isIcon, additionalTD, maxLength, extra);
                                    }
                                    
                                    else if(columnKey.equals(MainMenu.ESTIMATEDHOURS)) {
                                        // Hours and percent complete print as their numeric text,
                                        // then go through the same truncation.
                                        String previous = "" + bug.mEstimatedHours;
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }
                                    else if(columnKey.equals(MainMenu.ACTUALHOURS)) {
                                        String previous = "" + bug.mActualHours;
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }
                                    else if(columnKey.equals(MainMenu.PERCENTCOMPLETE)) {
                                        String previous = "" + bug.mPercentComplete;
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }
                                    else if(columnKey.equals(MainMenu.PARENT)) {
                                        // A positive parent shows the parent's project-unique id
                                        // linked to ViewBug; zero or less shows nothing. If the id
                                        // lookup fails, the raw number is shown without a link.
                                        // The link opens before the indentation.
                                        String previous = "" + bug.mParent;
                                        String addedPre = "";
                                        String addedPost = "";
                                        try {
                                            if(bug.mParent > 0) {
                                                previous = Project.getUniqueProjectId(bug.mParent, bug.mContextId);
                                                addedPre = 
                                                "<A id=\"ViewParent-"+bug.mParent+"\" "+
                                                "HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId="+
                                                bug.mParent+"\">";
                                                addedPost = "</A>";
                                            }
                                            else previous = "";
                                        } catch(Exception e2) {                        
                                        }
                                        oneCell = addedPre+extra+checkLength(previous, maxLength)+addedPost;
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }
                                    else if(columnKey.equals(MainMenu.LASTMODIFIEDBY)) {
                                        String previous = UserProfile.getTagString(bug.mLastModifiedBy, bugManager.mContextId);
                                        oneCell = extra+checkLength(previous, maxLength);
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }
                                    else if(columnKey.intValue() < 0) {
                                        // Negative keys are drawn by the RenderValueInterface
                                        // stored on the request, which gets the full row context
                                        // and the column position. Without one, the cell holds
                                        // &nbsp;.
                                        RenderValueInterface rvi = (RenderValueInterface)request.getAttributeOrDefaultAsObject(
                                            "RenderValueInterface",
                                            null
                                        );
                                        if(rvi == null) {
                                            oneCell = "&nbsp;";
                                        }
                                        else {
                                            oneCell = rvi.renderBugField(
                                                requestOffset,
                                                request,
                                                bug,
                                                totalColumns,
                                                displayColumns,
                                                columns,
                                                trans,
                                                translations,
                                                sdf,
                                                rowCount,
                                                bulkOn,
                                                readOnly,
                                                viewBugPage,
                                                inViewBug,
                                                ignoreColorCodes,
                                                loop
                                            );
                                            // list values one per line on the filter page
                                            if(columnKey.intValue() < -1 && "com.other.FilterBugs".equals((String)request.mCurrent.get("page"))) {
                                                // Only keys below -1 get this split; key -1 keeps
                                                // its comma-separated text.
                                                oneCell = Util.replaceString(oneCell, ", ", "\n<br>");
                                            }
                                        }
                                        cellBuf.append(
                                            "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                            oneCell+
                                            "</td>"
                                        );
                                    }
                                    else {
                                        // An unknown user field writes no cell for this column,
                                        // just as generateBugHeader writes no header cell for it.
                                        UserField userField = bugManager.getField(columnKey.intValue() - 100);
                                        if(userField != null) {
                                            // Type 11 values are read from the full bug, which is
                                            // loaded first.
                                            if(userField.mType == 11) {
                                                bug = QuickSearch.getFullBug(bug);
                                            }
                                            
                                            Object value = bug.getUserField(request, userField);
                                            if(userField.mType == 11) {
                                                try {
                                                    // The part after the dot is the child index, so
                                                    // "105.2" gives 2. A column with no dot uses the
                                                    // whole string, so "105" gives 105.
                                                    String idStr = column.substring(column.indexOf(".") + 1);
                                                    int childIndex = Integer.parseInt(idStr);
                                                    oneCell = 
                                                        userField.customColumnValue(request, value, childIndex, bug);
                                                }
                                                catch(Exception e) {
                                                    ExceptionHandler.handleException(e);
                                                }
                                            }
                                            else if(value == null) { 
                                            
				            	// A missing value leaves the cell empty, except for type 13, which
				            	// is looked up from the parent track.
				            	if(userField.mType == 13) {
							    oneCell = userField.getParentTrackFieldValue(request, bug);
				    			}
					    }
					    else {
                                                // Formats the value by field type. Type 3 passes
                                                // true as escapeHTML's last argument, and type 5
                                                // turns epoch milliseconds into a date. Type 4
                                                // formats currency or decimals, type 2 joins
                                                // multiple values with commas and translates them,
                                                // and type 6 turns user ids into tags. Type 7
                                                // processes an id list, type 8 maps "on" to the
                                                // checked tag and anything else to unchecked, and
                                                // type 12 reads the priority ladder.
                                                String previous = "" + value;
                                                boolean skipDecodingDescription = false;
                                                if(userField.mType == 3) {
                                                    previous = value.toString();
                                                    skipDecodingDescription = true;
                                                }
                                                else if(userField.mType == 5) {
                                                    try {
                                                        value = ModifyBug.fixDate(new Date(Long.parseLong(value.toString())), userProfile);
                                                    }
                                                    catch(Exception e) {
                                                    }
                                                    previous = value.toString();
                                                }
                                                else if(userField.mType == 4) {
                                                    if(userField.mCurrency) {
                                                        value = UserField.formatCurrencyValue(request, value);                                                        
                                                    }
                                                    else {
                                                        value = ModifyBug.fixDecimalPlaces(value.toString(), userField.mDecimalPlaces);
                                                    }
                                                    previous = value.toString();
                                                }
                                                else if(userField.mType == 2) {
                                                    String filtered = value.toString();						    
                                                    if(value instanceof Vector) filtered = Util.vector2String((Vector)value, ",");
                                                    previous = UserField.getValueTranslation(request, userField, filtered);
                                                }
                                                else if(userField.mType == 6) {
                                                    // A Vector of user ids becomes their tags joined by
                                                    // a comma without a space.
                                                    if(value instanceof Vector) {
                                                        previous = "";
                                                        Vector v = (Vector) value;
                                                        for(int j=0;j<v.size();j++) {
                                                            if(previous.length() > 0) {
                                                                previous+=",";
                                                            }
                                                            previous+=UserProfile.getTagString(v.elementAt(j).toString(), bugManager.mContextId);
                                                        }
                                                    }
                                                    else {
                                                        previous = UserProfile.getTagString(value.toString(), bugManager.mContextId);
                                                    }
                                                }
                                                else if(userField.mType == 7) {
                                                    previous = ModifyBug.processIdList(value.toString(), request);
                                                }
                                                else if(userField.mType == 8) {
						    String checkBoxStr;
                                                    if (value.toString().equals("on")) checkBoxStr = "<SUB sCheckboxChecked>";
                                                    else checkBoxStr = "<SUB sCheckboxUnchecked>";
                                                    previous = HttpHandler.subst(checkBoxStr,request,null);
                                                }
                                                else if(userField.mType == 12) {
                                                    previous = "";
                                                    
                                                    // Priority ladders are computed once per bug and
                                                    // kept on it, keyed by the field id as text.
                                                    if(bug.mPriorityLadders == null) {
                                                        UserField.getPriorityLaddersForBug(bug);
                                                    }
                                                    
                                                    String priorityString = (String) bug.mPriorityLadders.get(""+userField.mId);
                                                    
                                                    if(priorityString != null) {
                                                        previous = priorityString;
                                                    }
                                                }
                                                
                                                oneCell = ModifyBug.fixDescription(
                                                    ModifyBug.escapeHTML(extra+checkLength(previous, maxLength), request, false, skipDecodingDescription));
                                                // Track types replace the formatted text. Type 9
                                                // shows a parent column value, or the full table
                                                // when expandTrackDepth or expandParentDepth is set.
                                                // Type 10 does the same for children with
                                                // expandChildDepth, and type 13 shows the parent
                                                // track value.
                                                if(userField.mType == 9) {
                                                    if(request.mCurrent.get("expandTrackDepth") == null && request.mCurrent.get("expandParentDepth") == null) {
                                                        oneCell = 
                                                            userField.getParentTrackColumnValue(
                                                                request, 
                                                                bug, 
                                                                (UserProfile) request.mLongTerm.get("userProfile")
                                                            );
                                                    }
                                                    else {
                                                        oneCell = 
                                                            userField.getParentChildTrackTable(request, value, false, bugManager.mContextId, true);
                                                    }
                                                }
                                                if(userField.mType == 13) {
							    oneCell = userField.getParentTrackFieldValue(request, bug);
				    			}
                                                if(userField.mType == 10) {
                                                    if(request.mCurrent.get("expandTrackDepth") == null && request.mCurrent.get("expandChildDepth") == null) { 
                                                        oneCell = 
                                                            userField.getChildTrackColumnValue(
                                                                request, 
                                                                bug, 
                                                                (UserProfile) request.mLongTerm.get("userProfile"),
                                                                false
                                                            );
                                                    }
                                                    else {
                                                        oneCell = userField.getParentChildTrackTable(request, value, false, bugManager.mContextId, true);
                                                    }
                                                }
                                            } // end else  - if(value == null)
                                            
                                            // special case for one module-specific field
                                            if(ServerConstants.PASSIT && bug.mContextId == 27 &&
                                            userField.mId == 58 &&
                                            HttpHandler.subst("<SUB sSale>", request,null).equals(bug.getUserField(20))
                                            ) {
						oneCell = "N/A";
                                            }
					    
					    // The alignment goes into additionalTD for this cell; header and total
					    // rows apply the same alignment, so the columns line up.
					    if(userField.mRightAlign) {
                                                additionalTD+=" style=\"text-align: right\" ";
                                            }
					    else if(userField.mCentreAlign) {
                                                additionalTD+=" style=\"text-align: center\" ";
                                            }
                                            
                                            cellBuf.append(
                                                "<td "+AdminColorCode.getColorCodeClass(request, columnKey, heightHash)+additionalTD+">"+
                                                oneCell+
                                                "</td>"
                                            );
                                        } // end if(userField != null)
                                    }
                                    
                                    // without an id column, the chosen column links to the bug
                                    if(!displayIdColumn && loop == linkColumn) {
                                        // Inserts the view link just after the last opening td's
                                        // '>' and any leading &nbsp; run, so child indentation
                                        // stays outside the link, and closes it before "</td".
                                        // Example: "<td x>&nbsp;&nbsp;Foo</td>" wraps only "Foo".
                                        // The link names the bug's own context through CONTEXT.
                                        int insertIndexTD = cellBuf.lastIndexOf("<td ");
                                        if(insertIndexTD >= 0) {
                                            int insertIndexTD2 = cellBuf.indexOf(">", insertIndexTD);
                                            // Each &nbsp; is 6 characters long; the loop advances
                                            // while the text right after the current position
                                            // starts with one.
                                            while(cellBuf.indexOf("&nbsp;", insertIndexTD2+1) == insertIndexTD2+1) {
                                                insertIndexTD2+=6;
                                            }
                                            
                                            if(insertIndexTD2 >= 0) {
                                                cellBuf.insert(insertIndexTD2+1,
                                                    "<A style=\"font-weight: normal\" "+
                                                    "id=\"View-"+bug.mId+"\" "+
                                                    "<SUB sOptionViewLinkExtraParams> "+
                                                    "HREF=\"<SUB URLADDWITHOUTCONTEXT>&CONTEXT="+bug.mContextId+"&page="+viewBugPage+"&bugId="+
                                                    bug.mId+"\""+target+">"
                                                );
                                                int endTD = cellBuf.indexOf("</td",insertIndexTD2);
                                                if(endTD > 0) {
                                                    cellBuf.insert(endTD,"</A>");
                                                }
                                            }                                            
                                        }
                                    }
                                    
                                    // Regular columns append the whole built cell. RowCheck
                                    // columns pass only oneCell to buildFullRow, and an empty
                                    // oneCell produces no full row.
                                    if(otherField)
                                    {
                                            rowBuf.append(cellBuf.toString());
                                    }
                                    else {
					if(oneCell.length() > 0) {
                                            rowFieldCount++;	
                                            fullRowBuf.append(MainMenu.buildFullRow(
                                                showFullColumn, request, totalColumns,
                                                oneCell, columnKey, heightHash, displayColumns, columns, 
                                                "<tr FITROWFIELD" + quickViewExtra + outerStyle + " id=\"" +idBase+"-RC"+rowFieldCount +"\">", 
                                                rowSub, additionalNowrap
                                            ));
                                        }
                                    }
				}
                            }
			    catch(Exception e) {
				// A failure in one column is logged, and the loop moves on to the next column.
				cellBuf.append("<td>&nbsp;</td>");
                                ExceptionHandler.handleException(e);
                            }
			} // end for		

                        // pad the row when most columns are shown as full rows
                        if(
                            rowCheckCount > 0 &&
                            (displayColumns.size() - rowCheckCount) <= 2) {
                                // Mirrors the padding cell that generateBugHeader writes, keeping
                                // header and row widths equal. Example: five columns with three of
                                // them as full rows leave two, so one empty cell is added,
                                // coloured by key 0.
                                rowBuf.append("<td "+AdminColorCode.getColorCodeClass(request, new Integer(0), heightHash)+"></td>");
                        }


			// FITISSUE marks a top-level row and FITCHILD a row inside a child table.
			String tag = "FITISSUE";
                        if(request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) != null) {
                            tag = "FITCHILD";
                        }
			result.append("<tr "+tag+quickViewExtra+outerStyle+
                        " id=\""+idBase+"\">");

			result.append(rowBuf.toString());		
			// A pickerDeleteOption string is appended as raw HTML inside the row.
			if(request.mCurrent.get("pickerDeleteOption") != null) {
			    result.append(request.mCurrent.get("pickerDeleteOption"));
			}
                        result.append("</tr>\n");

			// Full rows follow the closed main row, in column order.
			result.append(fullRowBuf.toString());
                        
                        // Child tables are shown when the showChildren attribute is "on" in view
                        // bug, or when the profile's mShowChildren is true elsewhere. They are
                        // built one level deeper. PARENTID is restored afterwards when it had a
                        // value, so this level keeps its own parent id.
                        if(
                        inViewBug && request != null && "on".equals(request.getAttribute("showChildren"))
                            ||
                            !inViewBug && userProfile != null && userProfile.mShowChildren != null && userProfile.mShowChildren
                        ) 
                        {
			    String prevId = (String)request.mCurrent.get("PARENTID");
                            result.append(ViewBug.buildChildTable(requestOffset+1, request, displayColumns, trans,
                            bug, userProfile, bulkOn, false, inViewBug, readOnly, ignoreColorCodes));
			    if(prevId != null) request.mCurrent.put("PARENTID", prevId);                            
                        }
                        
                        // Spacer rows follow only top-level rows and span totalColumns. They are
                        // chosen by the showSpacer attribute in view bug or by the profile
                        // elsewhere.
                        if(request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) == null &&
                         (
                                inViewBug && request != null && "on".equals(request.getAttribute("showSpacer"))
                                    ||
                                    !inViewBug && userProfile != null && userProfile.mShowSpacer != null && userProfile.mShowSpacer
                            )
                        ) {
                            result.append("<tr FITSPACER"+quickViewExtra+outerStyle+
                            " id=\""+idBase+"-SPACER\">"+
                                "<td colspan="+totalColumns+">&nbsp;</td></tr>\n"
                            );
                        }

		return(result.toString());
	}

	/**
	 * Writes a total cell for each column not marked RowCheck. ID totals print as integers,
	 * user-field totals as currency or to their decimal places, and other built-in totals as the
	 * raw Double, as in "12.5". Negative keys without a total are drawn by the
	 * RenderValueInterface's renderRow, and other columns without a total get an empty cell.
	 */
	public static String generateTotalRow(Request request, Hashtable trans, Vector columns, Hashtable bugTotal) {
		StringBuffer result = new StringBuffer("");

		result.append("<tr class=totalheader id=\"totalHeader\""+">\n");
		
		// Iterates the given columns, which may differ from the display columns used for rows.
		for (int k = 0; k<columns.size(); k++) {
                    String column = (String) columns.elementAt(k);
			
                    if(trans == null || trans.get("RowCheck"+column) == null)
		    {
			// Columns here must be plain integer strings, because new Integer does not accept a
			// dotted suffix.
			Integer columnKey = new Integer(column);
			Double total = (Double)bugTotal.get(columnKey);

			UserField userField = null;
			// Only keys above 100 resolve a user field, so key 100 is formatted as built-in.
			if(columnKey.intValue() > 100) {
                            BugManager bugManager = ContextManager.getBugManager(request);            	    
        		    userField = bugManager.getField(new Integer(column).intValue() - 100);
			}

			result.append("<td");

			// Same alignment rules as the row cells, so totals line up with their column.
			if(userField != null && userField.mRightAlign) {
                            result.append(" style=\"text-align: right\" ");
                        }
			else if(userField != null && userField.mCentreAlign) {
                            result.append(" style=\"text-align: center\" ");
                        }
                        result.append(">");

			// A stored total takes priority; the interface is asked only when no total exists for
			// a negative key.
			if (total != null) {
				if (column.equals(MainMenu.ID.toString())) {
					result.append(total.intValue());
				}
				else if(columnKey.intValue() > 100) {
                                    if(userField.mCurrency) {
                                        result.append(UserField.formatCurrencyValue(request, total));
                                    }
                                    else {
                                        result.append(ModifyBug.fixDecimalPlaces(total.toString(), userField.mDecimalPlaces));
                                    }
                                }
                                else {
                                    result.append(total);
                                }
			}
			else if(columnKey.intValue() < 0) {
                            // Drawing here uses the whole totals table and the column position k.
                            RenderValueInterface rvi = (RenderValueInterface)request.getAttributeOrDefaultAsObject(
                                "RenderValueInterface",
                                null
                            );
                            String oneCell = rvi.renderRow(
                                    request,
                                    trans,
                                    columns,
                                    bugTotal,
                                    k
                            );
                            result.append(oneCell);
                        }
			
                        result.append("</td>");

		    }
		}
			
		result.append("</tr>\n");
		return(result.toString());
	}
      	/**
      	 * Works like generateTotalRow but for one group of results, using renderConditional for
      	 * negative keys. A group of at most one result gets only a blank row spanning colspan.
      	 * Otherwise a blank separator row whose class uses row % 2 follows the totals row. Row 3
      	 * gives menurow2 then menurow1, and row 2 gives menurow1 then menurow0.
      	 */
      	public static String generateSubTotalRow(Request request, Hashtable trans, Vector columns, Hashtable bugTotal, int colspan, int row, int results) {
		StringBuffer result = new StringBuffer("");

		result.append("<tr class=menurow"+(((row % 2)+1))+">\n");
		
		if(results <= 1) {
                    result.append("<td colspan="+colspan+">&nbsp;</td></tr>\n");
                    return result.toString();
                }
		
		for (int k = 0; k<columns.size(); k++) {
                    String column = (String) columns.elementAt(k);
			
                    if(trans == null || trans.get("RowCheck"+column) == null)
		    {
			Integer columnKey = new Integer(column);
			Double total = (Double)bugTotal.get(columnKey);

			UserField userField = null;
			if(columnKey.intValue() > 100) {
                            BugManager bugManager = ContextManager.getBugManager(request);            	    
        		    userField = bugManager.getField(new Integer(column).intValue() - 100);
			}

			result.append("<td");

			if(userField != null && userField.mRightAlign) {
                            result.append(" style=\"text-align: right\" ");
                        }
			else if(userField != null && userField.mCentreAlign) {
                            result.append(" style=\"text-align: center\" ");
                        }
                        result.append(">");

			if (total != null) {
				if (column.equals(MainMenu.ID.toString())) {
					result.append(total.intValue());
				}
				else if(columnKey.intValue() > 100) {
                                    if(userField.mCurrency) {
                                        result.append(UserField.formatCurrencyValue(request, total));
                                    }
                                    else {
                                        result.append(ModifyBug.fixDecimalPlaces(total.toString(), userField.mDecimalPlaces));
                                    }
                                }
                                else {
                                    result.append(total);
                                }
			}
			else if(columnKey.intValue() < 0) {
                            RenderValueInterface rvi = (RenderValueInterface)request.getAttributeOrDefaultAsObject(
                                "RenderValueInterface",
                                null
                            );
                            String oneCell = rvi.renderConditional(
                                    request,
                                    trans,
                                    columns,
                                    bugTotal,
                                    k
                            );
                            result.append(oneCell);
                        }
			result.append("</td>");

		    }
		}
			
		result.append("</tr>\n");
		result.append(
                    "<tr class=menurow"+(((row % 2))) +"><td colspan="+colspan+">&nbsp;</td></tr>\n"
                );

		return(result.toString());
	}

    	/**
    	 * Builds the header row with the same column rules as generateBugRow, so the cells line
    	 * up. These are the mobile cap of four, skipped RowCheck columns, colspan 2 for the
    	 * dashboard subject, and a padding cell when two or fewer columns remain. Labels come from
    	 * mTitleTable, user field names or a RenderValueInterface, truncated by ml- or mobile
    	 * limits. It may set FocusOnSubject, which generateBugRow reads for the first row.
    	 */
    	public static String generateBugHeader(Request request, Vector columns, Hashtable trans, String key, SetDefinition setDefinition, boolean bulkMode) {
    		StringBuffer result = new StringBuffer("");
    
    		// The header row has the fixed id menuHeader, one per table.
    		result.append("<tr class=menuheader id=\"menuHeader\""+">\n");
    		int itemsDeleted = 0;
                boolean mobile = false;
                if(request.mLongTerm.get("MOBILE") != null) {
                    mobile = true;
                }
                int listCount = columns.size();
                if(mobile && listCount > 4) {
                    listCount = 4;
                }
                boolean resource = false;
                if(trans.get("DASHBOARD") != null) {
                    resource = true;
                }                
                int definedWidth =0;
    		// Walks the display columns up to the mobile cap, building one th per kept column
    		// through getTitle.
    		for(int loop=0; loop<listCount; loop++) {
		    String column = (String) columns.elementAt(loop);
		    Double d = new Double(column);
		    int i = d.intValue();
		    String text = "";
                    int width = -1;
                    int maxLength = -1;
                    boolean isIcon = false;
                    String colspan = "";
                    if(resource && i == MainMenu.SUBJECT.intValue()) {
                        colspan+=" colspan=2";
                    }
		    
		    if(trans != null) {
			try {
			    // "[H]" marks a column shown with history, as buildFullRow does for full rows.
			    if(trans.get("HistCheck"+column) != null) {
			    	text = "[H]";
                            }
			    // Skipped columns are counted, so the padding below matches generateBugRow's
			    // rowCheckCount.
			    if(trans.get("RowCheck"+column) != null) {
                                itemsDeleted++;
				continue;
			    }
                            if(trans.get("Icon"+"-"+column) != null) {
				isIcon = true;
                                // default icon width
		                width = 30;
                            }
                            // Explicit widths are summed to decide whether the subject gets its
                            // 40% width.
                            if(trans.get("mw"+"-"+column) != null) {
                                width = Integer.parseInt((String)trans.get("mw"+"-"+column));
                                definedWidth+=width;
                            }
                            if(trans.get("ml"+"-"+column) != null) {
                                maxLength = Integer.parseInt((String)trans.get("ml"+"-"+column));
                            }
                            
			}
			catch(Exception e) {
                            ExceptionHandler.handleException(e);
                        }
	    	    }
		    Object obj = null;
		    // Keys below -100 are negated after the label is drawn. For example, -105 becomes 105,
		    // so getTitle treats it as user field 5 for alignment and the sort link; keys from
		    // -100 to -1 stay negative.
		    if(i < 0) {
                        RenderValueInterface rvi = (RenderValueInterface)request.getAttributeOrDefaultAsObject(
                            "RenderValueInterface",
                            null
                        );
                        if(rvi != null) {
                            text += rvi.renderSetField(
                                request,
                                columns,
                                trans,
                                key,
                                setDefinition,
                                bulkMode,
                                loop
                            );
                        }
                        if(i < -100) {
                            i = i*-1;
                        }
		    }
                    else if(i < 100) {
		    	// Keys from 0 to 99 take their label from the title table.
		    	text+=(String)(MainMenu.mTitleTable.get(new Integer(i)));
		    }
		    else {
                	BugManager bugManager = ContextManager.getBugManager(request);            	    
		        UserField userField = bugManager.getField(i - 100);
	        	if(userField != null) {
                            // Type 11 headings come from the field, using the child index after
                            // the dot; "105.2" asks for heading 2.
                            if(userField.mType == 11) {
                                try {
                                    String idStr = column.substring(column.indexOf(".") + 1);
                                    int index = Integer.parseInt(idStr);
                                    UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");

                                    text += userField.customColumnHeading(userProfile, index);
                                }
                                catch(Exception e) {
                                    ExceptionHandler.handleException(e);
                                }
                            }
                            else {
	            		text+=UserField.getNameTranslation(request, userField);
                                // Cumulative fields get the cumulative-total tag after their name.
                                if(userField.mCumulative) {
                                    text+="<SUB sCumTotal>";
                                }
                            }
                        }
                        else {
                            // Unknown user fields get no header cell, just as generateBugRow
                            // writes no cell for them.
                            continue;
                        }
                    }

		    // Mobile overrides any length limit: 4 characters, or 8 for the subject.
		    if(mobile) {
                        maxLength = 4;
                        if(i == MainMenu.SUBJECT.intValue()) maxLength = maxLength*2;
                    }
		    // When the label holds a tag, substitution runs before truncation, so the limit counts
		    // the words actually shown. Otherwise "<SUB sColumnStatus>" with a limit of 5 would
		    // become "<SUB ..".
		    if(maxLength > -1) {
		        if(text.indexOf("<") > -1) {
			    text = HttpHandler.subst(text,request,null);
		        }
		        if(text.length() > maxLength) {
			    text = text.substring(0,maxLength);
			    text+="..";
		        }
		    }
		    // Icon columns get a blank header and the 30-pixel default width unless mw- sets one.
		    if(isIcon) {
                        text = "&nbsp;";
                    }
                    
		    // key becomes the sort link's nextPage, so sorting returns to the page that built the
		    // table; isIcon is passed as showText.
		    result.append(
		    	getTitle(request, text, i, width, isIcon, "", colspan, key, setDefinition)
		    );
    		}
		// With under 250 pixels of fixed widths and no width for the subject (attribute "mw-2"),
		// the first row's subject cell gets 40% width. Because this goes into request.mCurrent,
		// the header must be generated before the rows.
		if(definedWidth < 250) {
                   if(trans.get("mw"+"-"+MainMenu.SUBJECT) == null) {
                       request.mCurrent.put("FocusOnSubject", " width=\"40%\"");
                   }
                }
		// One empty cell pads the header when two or fewer columns remain after full-row columns
		// are removed, matching the row padding.
		if(itemsDeleted > 0 && (columns.size() - itemsDeleted) <= 2) {
                    result.append("<td></td>");
                }
    		result.append("</tr>\n");
    
    		return(result.toString());
    	}
        
        /**
         * Chooses the column list. It starts from the profile's mMenu, which a
         * whitespace-separated MenuOverride parameter replaces. Failing both, it uses the
         * long-term "Menu" entry, else columns 1 to 6, which are then stored as "Menu". Columns
         * hidden from the user's groups are removed by checkColumnPermissions from the vector that
         * getVectorCopy returns.
         */
        public static Vector getColumns(ConfigInfo configInfo, Request request) {
                UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");
                Vector group = (Vector) request.mLongTerm.get("group");                                                
                BugManager bugManager = ContextManager.getBugManager(request);                                
                group = bugManager.getGroups(group);
                
                Hashtable codes = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);

		Vector tempVect = null;
		// No profile leaves tempVect null, so the override or the stored defaults decide.
		if (userProfile != null) tempVect = userProfile.mMenu;
		if (request.mCurrent.get("MenuOverride") != null) {
			tempVect = new Vector();
			StringTokenizer st = new StringTokenizer(
				(String) request.mCurrent.get("MenuOverride")
			);
			while (st.hasMoreElements()) {
				tempVect.addElement(st.nextToken());
			}
		}

		if (tempVect == null) {
			tempVect = (Vector) request.mLongTerm.get("Menu");
			
		}
		
		if (tempVect == null) { // Sets default menu.
			tempVect = new Vector();
			for(int i = 1;i <= 6;i++) {
				tempVect.addElement(i + "");
			}
			// Storing the default makes later requests without a profile see the same six columns.
			request.mLongTerm.put("Menu", tempVect);
		}

        Vector result = FilterStruct.getVectorCopy(tempVect);
        
        result = checkColumnPermissions(request, result, group, codes);		

    	return result;
    }

    /**
     * Chooses the column attribute table. It starts from the profile's mAttributes, which an
     * AttrOverride parameter replaces. Failing both, it uses the long-term "attributes" entry,
     * else a default that marks columns 1 to 6 with ChildCheck and is stored for later requests.
     */
    public static Hashtable getAttr(Request request) 
    {
            Hashtable trans = null;
            UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");
            if(userProfile != null) {
                trans = userProfile.mAttributes;
            }

            if(request.mCurrent.get("AttrOverride") != null) {
                trans = new Hashtable();
                StringTokenizer st = new StringTokenizer(
                        (String) request.mCurrent.get("AttrOverride")
                );
                while(st.hasMoreElements()) {
                    String tok = st.nextToken();
                    // Each override token is a key, and its value is the text after "Check" or the
                    // token itself. For example, "RowCheck7" maps to "7", "HistCheck5" to "5", and
                    // "mw-7" to "mw-7".
                    int comma = tok.indexOf("Check");
                    trans.put(tok, comma >= 0 ? tok.substring(comma + "Check".length()) : tok);
                }		
            }

            if(trans == null) {
                trans = (Hashtable)request.mLongTerm.get("attributes");
            }

            // The default marks no column as RowCheck or history, so every column renders as a
            // normal cell and child tables show columns 1 to 6.
            if(trans == null) {
                trans = new Hashtable();
                for(int i = 1;i <= 6;i++) {
                        trans.put("ChildCheck"+i, ""+i);
                }
                request.mLongTerm.put("attributes", trans);
            }		
            
        return trans;
    }    
    
    /**
     * Uses ViewBug as formUrl and publishes the filter display.
     */
    public static String generateBugTable(int depth, Vector buglist, String viewBugPage, Request request)
    {
	return generateBugTable(depth, buglist, viewBugPage, request, "com.other.ViewBug", true);
    }
    
    public static String generateBugTable(int depth, Vector buglist, String viewBugPage, Request request, String formUrl, boolean handleFilter) 
    {
	// Shows the summary table and honours colour codes unless the profile disables either.
	return generateBugTable(depth, buglist, viewBugPage, request, formUrl, handleFilter, true, false);
    }
    
    /**
     * The default summary uses statuses as columns and assignees as rows, with status as field 5
     * and assignee as field 3 in the filter links.
     */
    public static String generateSummaryTable(Request request, ConfigInfo configInfo, Hashtable statusStatsHash, Hashtable assigneeStatusHash)
    {
        return generateSummaryTable(request, "<SUB sColumnAssignedTo>", configInfo, 5, 3, statusStatsHash, assigneeStatusHash, null, null);
    }
    
    /**
     * Returns only the padding, not the number: one &nbsp; per missing digit up to paddTo. padd(7,
     * 4) gives three, padd(12345, 4) gives none, and padd(-5, 4) gives two because the sign counts
     * as a character.
     */
    public static String padd(int i, int paddTo) {
        String result = "";
        String iStr = ""+i;
        
        while(paddTo > iStr.length()) {
            result+="&nbsp;";
            paddTo--;
        }
        
        return result;
    }
    
    /**
     * Writes a cross table of counts, with one column per key of statusStatsHash (or colOrder) and
     * one row per key of assigneeStatusHash (or rowOrder). Each row gets a total, and a total row
     * closes the table. Each nonzero count links to FilterBugs with the column value in the
     * rowField parameter and the row key in the colField parameter, so rowField describes the
     * header values and colField the row keys. The grand total has no link.
     */
    public static String generateSummaryTable(Request request, String title, ConfigInfo configInfo, int rowField, int colField, Hashtable statusStatsHash, Hashtable assigneeStatusHash, Vector colOrder, Vector rowOrder)
    {
        StringBuffer result = new StringBuffer();
        result.append("<table id=summaryReportTable class=summary border=0 cellspacing=0 align=center>\n");
        result.append("<caption><div class=caption><SUB sSummary>:</div></caption>");
        
        result.append("<tr class=summaryheader><th scope=\"col\">"+title+"</th>");
        
        // User-field parameters use the field number, so rowField 105 gives "&field5=". Built-in
        // keys use their mFieldNameTable name, with fixed forms for entered-by and priority.
        String rowFieldStr = "&field"+(rowField-100);
        rowFieldStr+="=";
        if(rowField < 100) {
            rowFieldStr = mFieldNameTable.get(new Integer(rowField))+"";
            rowFieldStr = "&"+rowFieldStr+"=";

            if(rowField == MainMenu.ENTEREDBY.intValue()) {
                rowFieldStr = "&mEnteredBy=";
            }
            else if(rowField == MainMenu.PRIORITY.intValue()) {
                rowFieldStr = "&mPriorityOp=3&mPriority=";
            }
        }

        String colFieldStr = "&field"+(colField-100);
        colFieldStr+="=";
        if(colField < 100) {
            colFieldStr = mFieldNameTable.get(new Integer(colField))+"";
            colFieldStr = "&"+colFieldStr+"=";

            if(colField == MainMenu.ENTEREDBY.intValue()) {
                colFieldStr = "&mEnteredBy=";
            }
            else if(colField == MainMenu.PRIORITY.intValue()) {
                colFieldStr = "&mPriorityOp=3&mPriority=";
            }
        }
        
        
        Enumeration headerEnum = null;
        
        // Without an explicit order, the header keys come from statusStatsHash. Either source is
        // wrapped in SortedEnumeration, and the same choice is repeated for every row and for the
        // total row, so the columns stay aligned.
        if(colOrder == null || colOrder.size() == 0) {
            headerEnum = statusStatsHash.keys();
            headerEnum = new SortedEnumeration(headerEnum);
        }
        else {
            headerEnum = new SortedEnumeration(colOrder.elements());
        }
        
        String additional = " style=\"text-align: left;\"";
        
        while(headerEnum.hasMoreElements()) {
            String k2 = (String) headerEnum.nextElement();
            
            // Only the first header after the title is left-aligned, since additional is cleared
            // after it.
            result.append("<th scope=\"col\""+additional+">"+UserProfile.getTagString(k2,configInfo.mContextId)+"</th>");
            additional = "";
        }
        result.append("<th scope=\"col\"><SUB sTotal></th></tr>\n");
        
        int z = 0;
        Enumeration e = null;
        
        if(rowOrder == null || rowOrder.size() == 0) {
            e = assigneeStatusHash.keys();
            e = new SortedEnumeration(e);
        }
        else {
            e = new SortedEnumeration(rowOrder.elements());
        }
        
        while(e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Hashtable colHash = (Hashtable) assigneeStatusHash.get(key);
            
            if(z % 2 == 0) result.append("<tr class=summaryrow1>");
            else result.append("<tr class=summaryrow2>");
            result.append("<th scope=\"row\""+" style=\"text-align: left;\""+">"+UserProfile.getTagString(key, configInfo.mContextId)+"</th>");
            
            // append stuff to each row
            int row = 0;
            
            Enumeration e2 = null;
            
            if(colOrder == null || colOrder.size() == 0) {
                e2 = statusStatsHash.keys();
                e2 = new SortedEnumeration(e2);
            }
            else {
                e2 = new SortedEnumeration(colOrder.elements());
            }
            
            while(e2.hasMoreElements()) {
                String k2 = (String) e2.nextElement();
                
                // A row with no entry for this column, or with no row table at all, counts as
                // zero, and zero cells get no link.
                Integer count = ZERO;
                if(colHash != null) {
                    count = (Integer) colHash.get(k2);
                    if(count == null) {
                        count = ZERO;
                    }
                }
                
                String countStr1 = "", countStr2 = "";
                
                if(count.intValue() 
                != 0) {
                    String x1 = rowFieldStr;
                    // An empty key stands for an empty field value and is filtered with
                    // "&mSp-...=Null". For example, rowField 105 gives "&mSp-field105=Null", using
                    // the raw key rather than key minus 100.
                    if(k2.length() == 0) {
                        x1 = "&mSp-"+(rowField > 100 ? "field" : "") +
                        rowField+"=Null";
                    }
                    
                    String x2 = colFieldStr;
                    if(key.length() == 0) {
                        x2 = "&mSp-"+(colField > 100 ? "field" : "") +
                        colField+"=Null";
                    }
                    
                    // Priority values are shown as text but filtered by their integer form.
                    String k3 = k2;
                    if(rowField == MainMenu.PRIORITY.intValue()) {
                        k3 = configInfo.getPriorityIntFromText(k2);
                    }
                    if(colField == MainMenu.PRIORITY.intValue()) {
                        key = configInfo.getPriorityIntFromText(key);
                    }
                        
                    countStr1 = "<a href=\"<SUB URLADD>?page=com.other.FilterBugs&useCurrent=1" + 
                    x1 + UrlEncoder.encode(k3) + x2 + UrlEncoder.encode(key)+"\">";
                    countStr2 = "</a>";
                }
                
                result.append("<td>"+padd(count.intValue(),4)+countStr1+count+countStr2+"</td>");
                // row accumulates this row's counts for its total cell.
                row+=count.intValue();
            }

            String totalStr1 = "";
            String totalStr2 = "";
            
            // The row total links with the row key filter only.
            if(row != 0) {
                String x2 = colFieldStr;
                if(key.length() == 0) {
                    x2 = "&mSp-"+(colField > 100 ? "field" : "") + colField+"=Null";
                }
                if(colField == MainMenu.PRIORITY.intValue()) {
                    key = configInfo.getPriorityIntFromText(key);
                }

                totalStr1 = "<a href=\"<SUB URLADD>?page=com.other.FilterBugs&useCurrent=1" + x2 + UrlEncoder.encode(key)+ "\">";
                totalStr2 = "</a>";
            }
            
            result.append("<td><strong>"+padd(row,4) + totalStr1 + row+totalStr2+"</strong></td></tr>\n");
            z++;
        }
        
        // The total row continues the stripe pattern after the last data row.
        if(z % 2 == 0) result.append("<tr class=summaryrow1>");
        else result.append("<tr class=summaryrow2>");
        result.append("<th scope=\"row\" style=\"text-align: left;\"><SUB sTotal>:</th>");
        
        Enumeration e2 = null;
        int col = 0;
        
        if(colOrder == null || colOrder.size() == 0) {
            e2 = statusStatsHash.keys();
            e2 = new SortedEnumeration(e2);
        }
        else {
            e2 = new SortedEnumeration(colOrder.elements());
        }
        
        while(e2.hasMoreElements()) {
            String k2 = (String) e2.nextElement();
            // Column totals come straight from statusStatsHash, so they count every tallied bug,
            // not only those in listed rows.
            Integer count = (Integer) statusStatsHash.get(k2);

            if(count == null) count =new Integer(0);

            String countStr1 = "", countStr2 = "";
            if(count.intValue() != 0) {
                String x = rowFieldStr;
                if(k2.length() == 0) {
                    x = "&mSp-"+(rowField > 100 ? "field" : "") + rowField+"=Null";
                }
                String k3 = k2;
                if(rowField == MainMenu.PRIORITY.intValue()) {
                    k3 = configInfo.getPriorityIntFromText(k2);
                }

                countStr1 = "<a href=\"<SUB URLADD>?page=com.other.FilterBugs&useCurrent=1" + x + UrlEncoder.encode(k3) + "\">";
                countStr2 = "</a>";
            }

            result.append("<td><strong>"+padd(count.intValue(),4) + countStr1 + count+countStr2+"</strong></td>");
            col+=count.intValue();
        }

        // The grand total sums the column totals and has no link.
        result.append("<td><strong>"+padd(col,4)+ col+"</strong></td></tr>\n");
        result.append("</table>");
        
        return result.toString();
    }
    
    /**
     * Adds one bug to three running tallies: a count per status, a count per assignee and status,
     * and per-assignee sums of estimated hours, actual hours and percent complete. Only positive
     * values are added, and percentCount counts the bugs that supplied a percent, so the time
     * summary can average it. Example: two bugs of one assignee at 50% and 0% give percent 50 and
     * percentCount 1.
     */
    public static void updateSummaryTables(BugStruct bug, Hashtable statusStatsHash, Hashtable assigneeStatusHash, Hashtable timeStatsHash)
    {
        // update status stats
        Integer count = (Integer) statusStatsHash.get(bug.mCurrentStatus);
        // The first bug with a status starts its count at 1; later bugs replace the Integer with
        // one raised by one.
        if(count == null) {
            statusStatsHash.put(bug.mCurrentStatus, new Integer(1));
        }
        else {
            statusStatsHash.put(bug.mCurrentStatus, new Integer(count.intValue()+1));
        }

        // update assignee status stats
        if(assigneeStatusHash.get(bug.mCurrentAssignedTo) != null) {
            // The inner table maps status to count for this assignee, feeding one row of the
            // summary table.
            Hashtable statusHash = (Hashtable) assigneeStatusHash.get(bug.mCurrentAssignedTo);
            Integer stat = (Integer) statusHash.get(bug.mCurrentStatus);
            if(stat == null) {
                statusHash.put(bug.mCurrentStatus,new Integer(1));
            }
            else {
                statusHash.put(bug.mCurrentStatus, new Integer(stat.intValue()+1));
            }
        }
        else {
            Hashtable statusHash = new Hashtable();
            statusHash.put(bug.mCurrentStatus, new Integer(1));
            assigneeStatusHash.put(bug.mCurrentAssignedTo, statusHash);
        }
        
        // update assignee time stats
        if(timeStatsHash.get(bug.mCurrentAssignedTo) == null) {
            // The time table for an assignee is created on first sight, so every assignee gets a
            // time-summary row, even one without hours.
            Hashtable timeHash = new Hashtable();
            timeStatsHash.put(bug.mCurrentAssignedTo, timeHash);
        }
        
        Hashtable timeHash = (Hashtable) timeStatsHash.get(bug.mCurrentAssignedTo);
        // Zero or negative hours are left out, so a missing estimate adds nothing.
        if(bug.mEstimatedHours > 0) {
            Double stat = (Double) timeHash.get("estimated");
            if(stat != null) {
                timeHash.put("estimated", new Double(bug.mEstimatedHours + stat.doubleValue()));
            }
            else {
                timeHash.put("estimated", new Double(bug.mEstimatedHours));
            }
        }
        if(bug.mActualHours > 0) {
            Double stat = (Double) timeHash.get("actual");
            if(stat != null) {
                timeHash.put("actual", new Double(bug.mActualHours + stat.doubleValue()));
            }
            else {
                timeHash.put("actual", new Double(bug.mActualHours));
            }
        }
        // Percent sums and counts move together, so that percent divided by percentCount is an
        // average over bugs with a percent.
        if(bug.mPercentComplete > 0) {
            Double stat = (Double) timeHash.get("percent");
            if(stat != null) {
                timeHash.put("percent", new Double(bug.mPercentComplete + stat.doubleValue()));
            }
            else {
                timeHash.put("percent", new Double(bug.mPercentComplete));
            }
            Integer stat2 = (Integer) timeHash.get("percentCount");
            if(stat2 != null) {
                timeHash.put("percentCount",new Integer(stat2.intValue()+1));
            }
            else {
                timeHash.put("percentCount", new Integer(1));
            }
        }
    }
    
    /**
     * Builds the full main menu table and fills the request entries the page template reads. These
     * hold the filter description in M_FILTERDEF, the page bar in MENUGROUPS, the options in
     * MENUOPTIONS and the summary in MAINMENUSUMMARY. Profile settings decide page size, summaries
     * and colour codes. Then the header, the rows for the current page and a footer are written.
     * Every passing bug on every page is tallied for the status and time summaries that follow the
     * table.
     */
    public static String generateBugTable(
        int requestOffset,
        Vector buglist,
        String viewBugPage,
        Request request,
        String formUrl,
        boolean handleFilter,
        boolean showSummaryTable,
        boolean ignoreColorCodes
    ) {
                ConfigInfo configInfo = ContextManager.getConfigInfo(request);
                Hashtable translations = configInfo.getHashtable(ConfigInfo.PRIORITY);
                int fontSize = 100;
           
       		// Read through getSetDefinition, which creates and stores one when none exists.
       		SetDefinition setDefinition = getSetDefinition(request);
                
                int bugsPerPage = 100;
                UserProfile userProfile = null;
                Vector group = (Vector) request.mLongTerm.get("group");
        	BugManager bugManager = ContextManager.getBugManager(request);                
                group = bugManager.getGroups(group);
                Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);                
                
		boolean showTimeSummary = false;
                // Profile settings are read inside one try, so a missing profile fails at the
                // first access and keeps the defaults. These are 100% font, 100 bugs per page, the
                // summary setting passed in, and no time summary.
                try {
                    userProfile = (UserProfile)request.mLongTerm.get("userProfile");
                    fontSize = userProfile.mSize;
                    if(userProfile.mDisableSummary) {
                        showSummaryTable = false;
                    }
                    
                    if(showSummaryTable) {
                        String assignFlag = "";
                        if(group != null) {
                            // The summary table is hidden when the assignee field is hidden for
                            // the user's groups.
                            assignFlag = NewBug.controlVal(request, ASSIGNEDTO, group, fieldControl, null, false);
                        }
                        showSummaryTable = !AdminFieldControl.STATE_HIDDEN.equals(assignFlag);
                    }
                    
                    if(!userProfile.mDisableTimeSummary) {
                        showTimeSummary = true;
                    } 
                    if(userProfile.mMainMenuGroupSize > 0) {
                        bugsPerPage = userProfile.mMainMenuGroupSize;
                    }
                    if(userProfile.mDisableMainMenuGrouping) {
                        // Disabling grouping sets one million bugs per page, which in practice
                        // puts the list on one page.
                        bugsPerPage = 1000000;
                    }
		    if(userProfile.mDisableColorCodes) {
		        ignoreColorCodes = true;
                    }
                }
                catch(Exception e) {
                }

		Properties info2 = ContextManager.getGlobalProperties(0);
		// The same single page applies when the global ActiveModules property is "passit"; that
		// setting also leaves out the page bar further down.
		if("passit".equals(info2.getProperty("ActiveModules"))) {
		    bugsPerPage = 1000000;
		}

		AjaxWhoWhatUpdate wwuRegistry = AjaxWhoWhatUpdate.getInstance(configInfo.mContextId);
        	// Rendering the list removes this user from the presence registry of the context.
        	if (wwuRegistry.isEnabled()) {
            	    wwuRegistry.removeUser(userProfile);
        	}
        	

		// One date format from the profile serves every date cell in the table.
		SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(userProfile);
                
                boolean bulkOn = false;
                
                // BULK adds selection checkboxes to the ID cells of bugs that pass the filter.
                if(request.mCurrent.get("BULK") != null) {
                    bulkOn = true;
                }
                
                boolean unarchive = false;
                // Unarchive mode turns off bulk and both summaries and keeps its own offset under
                // U-OFFSET.
                if(request.mCurrent.get("UNARCHIVE") != null) {
                    unarchive = true;
                    bulkOn = false;
                    showSummaryTable = false;
                    showTimeSummary = false;
                }

                boolean filterReportIsOn = false;
                
                // A LINK parameter marks a filter report, which shows only bugs named in the
                // request.
                if(request.mCurrent.get("LINK") != null) filterReportIsOn = true;

		int showBugCount = 0;
		int offset = 0;

		int len = buglist.size();
		String offsetStr = (String) request.mLongTerm.get("OFFSET");
		
		if(unarchive) {
		    offsetStr = (String) request.mLongTerm.get("U-OFFSET");
		}
		if(userProfile != null && userProfile.mDisableMainMenuGrouping) {
		    offset = 0;
		}

		// A missing or bad offset stays 0, and the clamps follow. With 250 bugs and 100 per page,
		// offset 300 becomes 150 and rows 151 to 250 show. An empty list gives -100, then 0, and
		// maxCount 0.
		try { offset = Integer.parseInt(offsetStr); } 
		catch (Exception ee) {}
		if(offset >= len) offset = len-bugsPerPage;
		if(offset < 0) offset = 0;
		
		int maxCount = Math.min(offset+bugsPerPage,len);
		
		// The filter description matches the mode: bulk and unarchive pass their target pages, and
		// a filter report replaces it with the filter-ignored text.
		String filterStr = "<table cellspacing=0 cellpadding=0><tr><td>";
                
                if(bulkOn) {
                    filterStr+=setDefinition.mFilterStruct.toHtmlString("com.other.BulkModifyBug", request);
                }
                else if(unarchive) {
                    filterStr+=setDefinition.mFilterStruct.toHtmlString("com.other.Unarchive", request);
                }
                else {
                    filterStr+=setDefinition.mFilterStruct.toHtmlString(request);
                }
                
	        if(filterReportIsOn) {
                    filterStr = "<SUB sFilterIgnored>";
                }
		filterStr+="</td></tr></table>";
	        
		// The view-all option is offered unless disableViewAll is set.
		if(ContextManager.getGlobalProperties(request).get("disableViewAll") == null)
		request.mCurrent.put("M_ALLBUGS", "<option value=\"3\">"+
		"<SUB sViewAllBugs>");
                String otherStr = "";
                
                // handleFilter publishes the functions dropdown and the filter description;
                // callers passing false leave both entries as they were.
                if(handleFilter) {
                    otherStr += "<SUB sOptionMainMenuFunctionsDropdown>";
                    
                    request.mCurrent.put("M_CUST", otherStr);
                    request.mLongTerm.put("M_FILTERDEF", filterStr);
                }                    

                String pageBar = "<table cellspacing=0 cellpadding=0>";

                pageBar+="<tr><td>";

		// Page bar example: 250 bugs, 100 per page and offset 100 give a link " 1-", the bold
		// "101-200 of 250" and a link " 201-". Each link label is the page start plus one,
		// followed by a dash.
		if(buglist.size() == 0) {
		    pageBar+="<strong><SUB sNoBugsDisplayed></strong>";
		}
		else {
		    if(offset > 0) {
			for(int i=0;i<offset;i+=bugsPerPage) {
			    pageBar+=
			    " <A HREF=\"<SUB URLADD>&page="+viewBugPage+"&offset="+(i)+"\">"+
			    (i+1)+
			    "-</a>";
			}
		    }
	            pageBar+=
	            " <strong>"+(offset+1)+
	            "-"+(maxCount)+
	            " of "+buglist.size()+"</strong> ";

		    if(maxCount < len) {
			for(int i=offset+bugsPerPage;i<len;i+=bugsPerPage) {
			    pageBar+=
			    " <A HREF=\"<SUB URLADD>&page="+viewBugPage+"&offset="+(i)+"\">"+
			    (i+1)+
			    "-</a>";
			}
		    }
		}

                pageBar+="</td></tr></table>\n";
	        
	        if(!"passit".equals(info2.getProperty("ActiveModules"))) {
		request.mCurrent.put("MENUGROUPS",
		"<TD width=60%>"+
	            pageBar+"</TD>"
		);
		}
	        request.mCurrent.put("MENUOPTIONS",
	        "<TD align=right> "+
	        "<SUB M_CUST>"+
		"</TD>");
    		// The profile font size applies to all table cells as a percentage.
    		StringBuffer result = new StringBuffer("<STYLE TYPE=\"text/css\">"+
    		"TD {font-size:"+fontSize+"%;}</STYLE>\n");
    
    		result.append("<A NAME=\"top\"></A>\n");
    		result.append("<center>\n");
    		result.append("<table class=menu id=mainMenuTable border=0 cellspacing=0>\n");
    
    		// numFields, the count of visible columns, is passed to each row as totalColumns for
    		// the full-row and spacer colspans.
    		Vector columns = getColumns(configInfo, request);		
    		Hashtable trans = getAttr(request);
    
    		Vector displayColumns = ViewBug.getDisplayColumns(configInfo, request, columns, trans);
	    	int numFields = ViewBug.countVisibleRows(displayColumns, trans);
    
    		// The header runs before any row because it may set FocusOnSubject for the first row.
    		result.append(generateBugHeader(request, displayColumns, trans, viewBugPage, setDefinition, false));
                
                // Filled across the whole list by updateSummaryTables and read after the row loop.
                Hashtable assigneeStatusHash = new Hashtable();
                Hashtable statusStatsHash = new Hashtable();
                Hashtable timeStatsHash = new Hashtable();
                    
    		// A read-only request keeps the view link in every ID cell and drops the edit link.
    		boolean readOnly = false;
    		if(isReadOnly(request)) {
                    readOnly = true;
    		}
                // Membership in a read-only group makes each row check its bug against the
                // security filters before offering an edit link.
                boolean changeReadOnly = Group.memberOfReadonlyGroup(group);

		// Colour-code styles are put on the request before any row asks for a class.
		if (request != null) {
			AdminColorCode.putColorCodeStyles(request);
		}

		AjaxMainMenuUpdate.getInstance(configInfo.mContextId).refreshUpdates();
                
                // Lookup by id for the parent check, built on first need and then reused.
                Hashtable buglist2Hash = null;
    		for (int k=0;k<buglist.size();k++) {
                    BugStruct bug = (BugStruct) buglist.elementAt(k);
                    boolean passFilterReportLinks = true;                    
                    
                    // When the profile shows children, a top-level list skips bugs whose parent is
                    // also in the list, since they appear in the parent's child table. Skipped
                    // bugs are neither counted in showBugCount nor tallied in the summaries.
                    if(userProfile != null && userProfile.mShowChildren != null && userProfile.mShowChildren        
                    ) {
			// children whose parent is in this list are shown under the parent
			if(request.mCurrent.get("GENERATECHILDTABLE_"+requestOffset) == null) {
			    if(bug.mParent > 0) {
				if(buglist2Hash == null) {
			            buglist2Hash = new Hashtable();
		    		    for (int j=0;j<buglist.size();j++) {
		    			BugStruct bug2 = (BugStruct) buglist.elementAt(j);
					buglist2Hash.put(bug2.mId+"", bug2);
		    		    }
				}
				if(buglist2Hash.get(bug.mParent+"") != null) {
			    	    continue;
				}
			    }
                        }
                    }

		    // A filter report keeps only bugs whose "bug" plus id parameter is present in the
		    // request.
		    if(filterReportIsOn) {
                        passFilterReportLinks = false;
                        if(request.mCurrent.get("bug"+bug.mId) != null) {
                            passFilterReportLinks = true;
                        }
                    }
                    

    		    // k is the list position, so paging counts skipped bugs too. showBugCount, the
    		    // stripe counter, counts every bug not skipped, including those on other pages.
    		    if(k>=offset && k <maxCount && passFilterReportLinks) {
		        result.append(generateBugRow(
                            requestOffset,
                            request,
                            bug,
                            numFields,
                            displayColumns,
                            columns,
                            trans,
                            translations,
                            sdf,
                            showBugCount,
                            bulkOn,
                            readOnly,
                            changeReadOnly,
                            formUrl,
                            false,
                            ignoreColorCodes
                        ));
                        
                    }

                    if(passFilterReportLinks) {
                        // Summaries cover all passing bugs of the list, not just the current page.
                        MainMenu.updateSummaryTables(bug, statusStatsHash, assigneeStatusHash, timeStatsHash);
                    }
                    
                    showBugCount++;
		}

		// The footer width subtracts the full-row columns of the last rendered row, taken from the
		// static rowCheckCount.
		result.append(
                    "<tr class=menuheader id=menuFooter><td colspan="+(displayColumns.size() - rowCheckCount)+"></td></tr>"
                );
    		result.append("</table></center>\n");
		Hashtable globalInfo = ContextManager.getGlobalProperties(request);
		// displayRiskSummary adds the risk matrix for the whole list; otherwise the
		// ADDRISKSUMMARYTODASHBOARD marker is set.
		if(globalInfo.get("displayRiskSummary") != null) {
                    result.append("<br><br>");
                    result.append("<center><strong><SUB sRiskSummary>:</strong><p>\n");
                    result.append(RiskCustomUserField.riskMatrixHtml(request, buglist));
                    result.append("</center><p>\n");
		}
                else {
                    request.mCurrent.put("ADDRISKSUMMARYTODASHBOARD", " ");
                }


                // The summary HTML is always built and stored, and the tallies go into mLongTerm
                // for the chart page. The page includes the summary, through the MAINMENUSUMMARY
                // placeholder, only when showSummaryTable holds.
                StringBuffer summaryBuf = new StringBuffer();
                summaryBuf.append("<p>");
        
                summaryBuf.append("<table xstyle=\"bgcolor=#eeeeee; border: 1px solid black;\" xborder=1 align=center>");
                summaryBuf.append("<tr><td colspan=2 align=center style=\"padding: 5px 20px;\">");
                summaryBuf.append(generateSummaryTable(request, configInfo, statusStatsHash, assigneeStatusHash));
                request.mLongTerm.put("summaryChartHeadings", statusStatsHash);
                request.mLongTerm.put("summaryChartAssign", assigneeStatusHash);

                // With the jfree property set, a chart type selector and two chart images are
                // added around the summary table.
                if(globalInfo.get("jfree") != null) {
                    summaryBuf.append("<tr><strong><td align=center></td>");
                    summaryBuf.append(
                    "<td align=center><select id=summaryChartSelect onchange=\"changeSummaryChart(this);\"><option value=pie>Assigned To Pie</option><option value=stacked>Assigned To Stacked</option></select></td>"
                    );
                    summaryBuf.append("</td></tr>");
                }

                if(globalInfo.get("jfree") != null) {
                    summaryBuf.append("<tr><td>");
                    summaryBuf.append(
                    "<table align=right style=\"border: 1px solid black;\"><tr><td xheight=250 xwidth=250><IMG SRC=\"<SUB URLADD>&page=com.other.JFreeSummaryChart\" ALT=\"Chart Image\"></td></tr></table>"
                    );
                }

                if(globalInfo.get("jfree") != null) {
                    summaryBuf.append("</td><td style=\"padding: 5px 20px; xborder: 1px solid black;\">");        
        
                    summaryBuf.append("<IMG id=summaryChartImage hspace=10 vspace=10 xborder=1 SRC=\"<SUB URLADD>&page=com.other.JFreeSummaryChart&chartType=pie\">");
                }

                summaryBuf.append("</td></tr></table>");
                if(globalInfo.get("jfree") != null) {
                    
                }
                
                // Stored in request.mCurrent, so it lives only for this request.
                request.mCurrent.put("MAINMENUSUMMARY", summaryBuf.toString());
                if(showSummaryTable) result.append("<SUB MAINMENUSUMMARY>");
		
		// Each time-summary column is hidden when its field is hidden for the user's groups; a
		// failure is logged and leaves the column shown.
		boolean showEstimated = true, showHours = true, showPercent = true;
		try {
                    String assignFlag = "";
                    
                    if(group != null) {
                        assignFlag = NewBug.controlVal(request, ESTIMATEDHOURS, group, fieldControl, null, false);
                        showEstimated = !AdminFieldControl.STATE_HIDDEN.equals(assignFlag);
                        assignFlag = NewBug.controlVal(request, ACTUALHOURS, group, fieldControl, null, false);
                        showHours = !AdminFieldControl.STATE_HIDDEN.equals(assignFlag);
		        assignFlag = NewBug.controlVal(request, PERCENTCOMPLETE, group, fieldControl, null, false);
                        showPercent = !AdminFieldControl.STATE_HIDDEN.equals(assignFlag);
                    }
		}
		catch(Exception e) { ExceptionHandler.handleException(e); }

		// The time table appears only when at least one of its columns can be shown.
		showTimeSummary = showTimeSummary && (showEstimated || showHours || showPercent);
		
		if (showTimeSummary) {
    		    result.append("<p><center>");
    		    result.append("<table class=summary border=0 cellspacing=0>\n");
    		    result.append("<caption><div class=caption><SUB sTimeSummary>:</div></caption>\n");
    		    result.append("<tr class=summaryheader><th scope=\"col\"><SUB sColumnAssignedTo></th>");
		    if(showEstimated) {
    			result.append("<th scope=\"col\"><SUB sColumnEstimatedHours></th>");
		    }
                    if(showHours) {
                        result.append("<th scope=\"col\"><SUB sColumnActualHours></th>");
                    }
                    if(showPercent) {    
                        result.append("<th scope=\"col\"><SUB sColumnPercentComplete></th>");
		    }
                    result.append("</tr>\n");
    		    // Running column totals for the total row, plus the number of assignees that had a
    		    // percent.
    		    int x = 0;
    		    double col1Val1 = 0;
    		    double col1Val2 = 0;
		    double col1Val3 = 0;
		    int col1Count3 = 0;
		    
		    // Rows follow the hashtable's own order, one per assignee that had any bug.
		    Enumeration e = timeStatsHash.keys();
		    while(e.hasMoreElements()) {
                        String userId = (String)e.nextElement();
                        
                        Hashtable timeHash = (Hashtable) timeStatsHash.get(userId);
                        
			if(x % 2 == 0) result.append("<tr class=summaryrow1>");
                        else result.append("<tr class=summaryrow2>");


                        result.append("<th scope=\"row\" align=left>"+
                            UserProfile.getTagString(userId,configInfo.mContextId)+
                        "</th>");


                        Double estTime = (Double) timeHash.get("estimated");
                        if(showEstimated) {
                            if(estTime != null) {
                                result.append("<td align=center>"+estTime+"</td>");
                                col1Val1+=estTime.doubleValue();
                            }
                            else {
                                result.append("<td align=center>0</td>");
                            }
                        }

                        if(showHours) {
                            estTime = (Double) timeHash.get("actual");
                            if(estTime != null) {
                                result.append("<td align=center>"+estTime+"</td>");
                                col1Val2+=estTime.doubleValue();
                            }
                            else {
                                result.append("<td align=center>0</td>");
                            }
                        }
		
			if(showPercent) {
			    estTime = (Double) timeHash.get("percent");
			    Integer count = (Integer) timeHash.get("percentCount");
			    if (estTime != null && count != null) {
				// Average percent per assignee: sums of 50 and 70 over 2 bugs print "60.0". An
				// assignee without a percent shows 0.
				NumberFormat n = new DecimalFormat("0.0");
				
				estTime = new Double(estTime.doubleValue() / count.intValue());
				result.append("<td align=center>"+n.format(estTime.doubleValue())+"</td>");
				// The total's percent is the average of these per-assignee averages, not of bugs,
				// so assignees at 60.0 and 30.0 give 45.0.
				col1Val3+=estTime.doubleValue();
				col1Count3++;
			    }
			    else {
				result.append("<td align=center>0</td>");
			    }
			}
			
                        result.append("</tr>\n");
                        x++;
                    }
                    
                    // The total row continues the stripe pattern after the last assignee row.
                    if(x % 2 == 0) result.append("<tr class=summaryrow1>");
                    else result.append("<tr class=summaryrow2>");
                    
                    result.append("<th scope=\"row\"><SUB sTotal>:</th>");
		    if(showEstimated) {
                        result.append("<td align=center><strong>"+col1Val1+"</strong></td>");
                    }
                    if(showHours) {
                        result.append("<td align=center><strong>"+col1Val2+"</strong></td>");
                    }
                    if(showPercent) {
			// col1Count3 is positive whenever col1Val3 is, so the division runs only with a
			// nonzero count.
			if(col1Val3 > 0) {
			    NumberFormat n = new DecimalFormat("0.0");
			    result.append("<td align=center><strong>"+n.format((col1Val3 / col1Count3))+"</strong></td>");
			}
			else {
			    result.append("<td align=center><strong>0</strong></td>");
			}
		    }
                    result.append("</tr>\n");
                    
    		    result.append("</table></center><br>\n");   		
		}
		
            	// The update script and colour-code combos are added after the tables are built.
            	AjaxMainMenuUpdate.getInstance(configInfo.mContextId).addMainMenuScript(request, configInfo.mContextId);

                if (request != null) {
                    AdminColorCode.putColorCodeCombos(request);
                }
    
    		return result.toString();
	
    	}
    	
    	/**
    	 * Creates a fresh sort order and an empty filter for the request's context, attaches the
    	 * security filters stored under SECFILTER, and stores the result under SetDefinition for
    	 * later calls.
    	 */
    	public static SetDefinition initSetDefinition(Request request) {
    	    SetDefinition setDefinition = new SetDefinition();
            setDefinition.mBugComparer = new BugComparer(ContextManager.getContextId(request));
            setDefinition.mFilterStruct = new FilterStruct(ContextManager.getContextId(request));
	    // Without a SECFILTER entry, the security vector keeps whatever SetDefinition starts with.
	    if(request.mLongTerm.get("SECFILTER") != null) {
		setDefinition.mSecFilterVector = (Vector) request.mLongTerm.get("SECFILTER");
	    }
            request.mLongTerm.put("SetDefinition", setDefinition);
            return setDefinition;
        }
        
        /**
         * Returns the stored SetDefinition, creating and storing one on first use, so callers
         * always receive an object.
         */
        public static SetDefinition getSetDefinition(Request request) {
	    SetDefinition setDefinition = (SetDefinition) 
	    request.mLongTerm.get("SetDefinition");
		
	    if (setDefinition != null) {
		return setDefinition;
	    }
	    // A freshly created definition has an empty filter, so a first visit lists every bug the
	    // manager returns for it.
	    setDefinition = initSetDefinition(request);
            return setDefinition;
        }

	/**
	 * Returns the bug ids as Long values in list order; a null list gives an empty vector.
	 */
	public static Vector buglistAsVectorOfLongs(Vector buglist) {
		Vector result = new Vector();
		if (buglist == null) return(result);
		
		for (int ii=0; ii < buglist.size(); ii++) {
			BugStruct bug = (BugStruct) buglist.elementAt(ii);
			result.addElement(new Long(bug.mId));
		}
		
		return(result);
	}
	
    // Generates the main menu page.
    public void process(Request request) {
        // Builds the main menu page. It marks the tab, prepares the SetDefinition and applies the
        // clear, toggle, offset and forward actions. It then renders the bug table into BUGTABLE
        // and the filter dropdown into mLongTerm. For a filter report (LINK), the user's filter is
        // swapped for an empty one while the list is built and put back afterwards.
        setCurrentTab(request, "CURRENT_MAINMENU");
        boolean filterReportIsOn = false;
        FilterStruct filterReportStruct = null;

        if(request.mCurrent.get("LINK") != null) filterReportIsOn = true;
        
        SetDefinition setDefinition = getSetDefinition(request);
        
        if (setDefinition == null) {
            setDefinition = initSetDefinition(request);
        }
        else {
            // The swapped SetDefinition is stored, so generateBugTable, which reads it again from
            // the request, sees the empty filter.
            if(filterReportIsOn) {
                // hide current filters...
                filterReportStruct = setDefinition.mFilterStruct;
                setDefinition.mFilterStruct = new FilterStruct(ContextManager.getContextId(request));
                request.mLongTerm.put("SetDefinition", setDefinition);
            }
        }
	
		BugManager bugManager = ContextManager.getBugManager(request);
		// Without a data connection, BUGTABLE holds the access error and nothing else is built.
		if (!bugManager.mBugStorageHelper.checkDataConnection()) {
			request.mCurrent.put("BUGTABLE", bugManager.getDataAccessError());
			return;
		}

		UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");
				
		// Clear the filter.
		if ("clearFilter".equals(request.mCurrent.get("action")))
		    if(HookupManager.getInstance().callHookup(
		        "com.other.MainMenu.clearFilter",
		        request,
		        setDefinition
		    ) == null) {						
		        // A hookup returning null means no hookup handled clearFilter, so the filter is
		        // reset here.
		        setDefinition.mFilterStruct = new FilterStruct(bugManager.mContextId);
		    }
			
		String offset = (String)request.mCurrent.get("offset");
		// The offset is kept in mLongTerm, so later requests without one stay on the same page.
		if (offset != null) request.mLongTerm.put("OFFSET", offset);

		// Asks the current filter to toggle its closed-bug setting before the list is fetched.
		if (request.mCurrent.get("toggleClosed") != null) {
			if(setDefinition.mFilterStruct.toggleClosed()) {
			}
		}

        String forwardPage = (String)request.mCurrent.get("forwardPage");
		// forwardPage hands the request to another page through processChain, together with the
		// current filter description, and returns before any table is built.
		if (forwardPage != null && forwardPage.length() > 0) {
            request.mCurrent.put("page", forwardPage);
			request.mLongTerm.put("SetDefinition", setDefinition);
			request.mCurrent.put("filterMessage", setDefinition.mFilterStruct.toHtmlString(request));
                        request.mLongTerm.remove("chartFilterId");
        		HttpHandler hh = HttpHandler.getInstance();
			hh.processChain(request);
			return;
		}
		if (setDefinition.mFilterStruct.mSearchString != null) {
		}
	    
		// The bug list comes from the current SetDefinition, which generateBugTable also reads.
		Vector buglist = ContextManager.getBugManager(request).getBugList(setDefinition, request);

		request.mCurrent.put("filterMessage", setDefinition.mFilterStruct.toHtmlString(request));
		
		request.mCurrent.put("BUGTABLE", generateBugTable(0, buglist, pageClassName, request));
                
                // Puts the user's own filter back after the filter report.
                if(filterReportIsOn) {
                    setDefinition.mFilterStruct = filterReportStruct;
                    request.mLongTerm.put("SetDefinition", setDefinition);
                }

		// The filter dropdown is rebuilt on every main menu visit.
		getFilterMenu(request);
	}
    
    /**
     * Removes, in place, every column whose field is hidden for the given groups and returns the
     * same vector. A leading "H" is ignored for the check. Columns that are not plain integers,
     * such as "105.2", throw and are kept. Example: "1", "H5" and "7" with field 5 hidden leave
     * "1" and "7".
     */
    public static Vector checkColumnPermissions(
        Request request,    
        Vector columns,
        Vector group,
        Hashtable fieldCodeHash
    ) {
                for(int i=0;i<columns.size();i++) {
                    String column = (String) columns.elementAt(i);		    
                    if(column.indexOf("H") == 0) {
                        column = column.substring(1);
                    }
                    
                    try { 
                        String assignFlag = NewBug.controlVal(request, new Integer(column), group, fieldCodeHash, null, false);
                        
                        if(AdminFieldControl.STATE_HIDDEN.equals(assignFlag)) {
                            columns.removeElementAt(i);
                            // Stepping back keeps the next column from being skipped after the
                            // removal shifts it down.
                            i--;
                        }
                    }
                    catch(Exception e) {
                    }
                }
                
                return columns;
    }

    /**
     * Builds the filter dropdown into mLongTerm "filterMenu". The user's own filters come first,
     * sorted by name, then the system filters the user may access, marked with "* ". CURRENT_USER
     * in a name becomes the login tag, and CURRENT_GROUP becomes the group list text, or the
     * master group when none is stored.
     */
    public static void getFilterMenu(Request request)
    {
    	UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");
        BugManager bugManager = ContextManager.getBugManager(request);

		String loginId = "";
		if (userProfile != null) loginId = userProfile.mLoginId;

		// A missing profile looks filters up under an empty login id.
		Vector filters = bugManager.getFiltersForUser(loginId);

    		StringBuffer filterMenu = new StringBuffer();

                String skinNo = (String)ContextManager.getGlobalProperties(request).get("skinNo");        
	        
                // No skinNo, or skin 6 or 7, gets the styled select with the sFilter prompt; other
                // skins start with a blank option.
                if(skinNo == null || skinNo.equals("6") || skinNo.equals("7")) {
		filterMenu.append("<select class=fitMenuText id=\"fs\" name=\"fs\" onchange=\"changeFilter();\">");
    		filterMenu.append("<option value=\"nothing\">"+
    		"<SUB sFilter> :");
                }
                else { 
                    filterMenu.append("<select id=\"fs\" name=\"fs\" onchange=\"changeFilter();\">");
                    filterMenu.append("<option value=\"nothing\">&nbsp;");
                }  		
    		// Names are escaped before the tokens are replaced, so the inserted login tag stays
    		// markup.
    		Enumeration fen = new SortedEnumeration(filters.elements(), new FilterNameComparer());
    		while (fen.hasMoreElements()) {
    			FilterStruct f = (FilterStruct) fen.nextElement();
    			String filtname = ModifyBug.escapeHTML(new String(f.mFilterName), request, false);
                        int i = -1;
                        
                        // Each pass replaces the first remaining token, until none is found.
                        while((i=filtname.indexOf("CURRENT_USER")) > 0) {
                            filtname =
                            filtname.substring(0, i) +
                            "<SUB login>"+
                            filtname.substring(i+"CURRENT_USER".length());
                        }
                        
                        while((i=filtname.indexOf("CURRENT_GROUP")) > 0) {
                            String str = "";
                            Vector cgroup = (Vector)request.mLongTerm.get("group"); 
                            if(cgroup == null) {
                                str = Group.MASTERGROUP;
                            }
                            else {
                                str = cgroup.toString();
                            }
                            filtname =
                            filtname.substring(0, i) +
                            str+
                            filtname.substring(i+"CURRENT_GROUP".length());
                        }
                        
    			// The option value is the filter id, which the changeFilter script receives.
    			filterMenu.append("<option value=\""+f.mFilterId+"\">"+filtname);
    		}
		
		// System filters follow the user's filters, sorted by name on their own.
		Vector systemFilters = bugManager.getSystemFilters();
		
		Enumeration fen2 = 
		  new SortedEnumeration(systemFilters.elements(), new FilterNameComparer());
		while (fen2.hasMoreElements()) {
		    FilterStruct f = (FilterStruct) fen2.nextElement();
		    
		    // make sure user has access to filter
		    if(!f.userHasAccess(request, true)) {
                        // Filters the user may not use are left out of the list entirely.
                        continue;
                    }
		    
                    String filtname = ModifyBug.escapeHTML(new String(f.mFilterName), request, false);
                    int i = -1;
                    
                    while((i=filtname.indexOf("CURRENT_USER")) >= 0) {
                        filtname =
                        filtname.substring(0, i) +
                        "<SUB login>"+
                        filtname.substring(i+"CURRENT_USER".length());
                    }

                    Vector cgroup = null;
                    while((i=filtname.indexOf("CURRENT_GROUP")) >= 0) {
                        cgroup = (Vector)request.mLongTerm.get("group");                                 
                        filtname =
                        filtname.substring(0, i) +
                        (cgroup == null ? Group.MASTERGROUP : cgroup.toString())+
                        filtname.substring(i+"CURRENT_GROUP".length());
                    }
            		    filterMenu.append("<option value=\""+f.mFilterId+"\">"+
            		      "* "+filtname);
		    
		}
    		
		// The menu is stored in mLongTerm, so it persists across requests until rebuilt.
		filterMenu.append("</select>");
                
    		request.mLongTerm.put("filterMenu", filterMenu.toString());
    }
	
	/**
	 * Uses CRLF as the line end.
	 */
	public static String getDescSep(SimpleDateFormat sdf, BugEntry bugEntry) {
		return(getDescSep(sdf, bugEntry, "\r\n"));
	}
    /**
     * Builds the text that follows an entry number: a space, the entry date in sdf format (empty
     * when mWhen is null), a space, the author, a colon and then linefeed. Without a date it reads
     * two spaces, the author, ":" and the line end.
     */
    public static String getDescSep(SimpleDateFormat sdf, BugEntry bugEntry, String linefeed) {	
		String dateStr = "";
		if(bugEntry.mWhen != null) dateStr = sdf.format(bugEntry.mWhen);
		return 
			" "+
			dateStr+
			" "+
			bugEntry.mWho+
			":"+
			linefeed;		
	}
	
    
}
