/*
 * Prepares the report editor page. It publishes the user's saved reports and the system reports
 * they may use as select menus, then fills request.mCurrent with the settings of either an
 * existing report (when edit or sys_edit is submitted) or a new ReportStruct. Helper methods build
 * the total-field options, sort-order selects and sort-by-group checkboxes, clear old column
 * layout parameters and select the active filter through AdminEvent. The menus go into mLongTerm
 * and per-page values into mCurrent. A missing user profile or group list, or a report the user
 * cannot reach, sends the request to the error page.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SelectReport implements Action
{

	public void process( Request request )
	{
		MainMenu.setCurrentTab(request, "CURRENT_REPORT");
		BugManager bm = ContextManager.getBugManager(request);

		// Opens on the quickReport tab unless the caller already chose a tab.
		if( request.mCurrent.get("initialTab") == null ) {
			request.mCurrent.put("initialTab", "quickReport");
		}

		// get the default strings

		ConfigInfo configInfo = null;
		// The language falls back to "lang" when the attribute is absent or empty, and the config
		// falls back to context 0 when the request's context yields none.
		String language = "lang";
		if( request != null ) {
			language = request.getAttribute("Language");
			configInfo = ContextManager.getConfigInfo(request);
		}

		if( configInfo == null ) {
			configInfo = ContextManager.getConfigInfo(0);
		}

		if( language == null || language.length() == 0 ) {
			language = "lang";
		}

		// The default title, header and footer strings are escaped for JavaScript and wrapped in
		// FBTNOSUB tags before being stored.
		Hashtable strings = AdminLanguage.getStringsTable(configInfo, language);
		//   make string safe for javascript
		request.mCurrent.put("sRepTitleDefaultSubbed","<FBTNOSUB>" + ModifyBug.escapeForJavascript((String)strings.get("sRepTitleDefault")) + "</FBTNOSUB>");
		request.mCurrent.put("sRepHeaderDefaultSubbed","<FBTNOSUB>" + ModifyBug.escapeForJavascript((String)strings.get("sRepHeaderDefault")) + "</FBTNOSUB>");
		request.mCurrent.put("sRepFooterDefaultSubbed","<FBTNOSUB>" + ModifyBug.escapeForJavascript((String)strings.get("sRepFooterDefault")) + "</FBTNOSUB>");

		request.mCurrent.put("fromPage", "com.other.SelectReport");

		UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");

		// Both the profile and the group list are required, because the group list is read later
		// for field control and for the visibility dropdowns.
		if( ( up == null ) || ( request.mLongTerm.get("group") == null ) ) {
			request.mCurrent.put("errorMessage", "Missing user profile");
	        request.mCurrent.put("page", "com.other.error");
			return;
		}

		// user menu
		Vector repMenu = bm.getReportsForUser(up.mLoginId);
		StringBuffer userReportMenu;
		// The user's reports are sorted by ReportComparator and offered with run, edit and delete
		// buttons. With no reports, the menu is just the sEmpty string.
		if( repMenu != null && repMenu.size() > 0 ) {
			userReportMenu = new StringBuffer("&nbsp;&nbsp;<select name=\"rs\">");
			for( Enumeration e = new SortedEnumeration( repMenu.elements(), new ReportComparator() ); e.hasMoreElements(); ) {
				ReportStruct rs = (ReportStruct)e.nextElement();
				userReportMenu.append("<option value=\""+rs.mReportId+"\">"+rs.mReportName);
			}
			userReportMenu.append("</select>");
			userReportMenu.append("&nbsp;&nbsp;");
			userReportMenu.append("<input type=\"submit\" name=\"run\" value=\"<SUB sReportRun>\">");
			userReportMenu.append("&nbsp;&nbsp;");
			userReportMenu.append("<input type=\"submit\" name=\"edit\" value=\"<SUB sEdit>\">");
			userReportMenu.append("&nbsp;");
			userReportMenu.append("<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">");

			request.mLongTerm.put("userReportMenu", userReportMenu.toString() );
		} else {
			request.mLongTerm.put("userReportMenu", "<SUB sEmpty>" );
		}

		// system menu
		Vector sysMenu = bm.getSystemReports();
		StringBuffer systemReportMenu;
		// System reports are listed only when userHasAccess allows them, and each one is prefixed
		// with "* ". A non-empty list with no accessible entries still renders an empty select.
		// Only admins get the delete button.
		if( sysMenu != null && sysMenu.size() > 0 ) {
			systemReportMenu = new StringBuffer("&nbsp;&nbsp;<select name=\"sys_rs\">");
			for( Enumeration e = new SortedEnumeration(sysMenu.elements(), new ReportComparator()); e.hasMoreElements(); ) {
				ReportStruct rs = (ReportStruct)e.nextElement();
				if( rs.userHasAccess(request, false) ) {
					systemReportMenu.append("<option value=\""+rs.mReportId+"\">* "+rs.mReportName);
				}
			}
			systemReportMenu.append("</select>");
			systemReportMenu.append("&nbsp;&nbsp;");
			systemReportMenu.append("<input type=\"submit\" name=\"sys_run\" value=\"<SUB sReportRun>\">");
			systemReportMenu.append("&nbsp;&nbsp;");
			systemReportMenu.append("<input type=\"submit\" name=\"sys_edit\" value=\"<SUB sEdit>\">");

			if( request.mLongTerm.get("ADMIN") != null ) {
                systemReportMenu.append("&nbsp;");
                systemReportMenu.append("<input type=\"submit\" name=\"sys_delete\" value=\"<SUB sDelete>\">");
			}

			request.mLongTerm.put("systemReportMenu", systemReportMenu.toString() );
		} else {
			request.mLongTerm.put("systemReportMenu", "<SUB sEmpty>" );
		}

		// For non-admins, the template's admin-only section is wrapped in HTML comment markers.
		if( request.mLongTerm.get("ADMIN") == null ) {
			request.mCurrent.put("adminCommentStart", "<!--");
			request.mCurrent.put("adminCommentEnd", "-->");

		}

		// edit an existing report or create a new one
		ReportStruct rs;
		// These are the defaults for a new report: the first heading uses field 5, and the other
		// headings and sort fields are 0.
		int h1=5, h2=0, h3=0, s1=0, s2=0;
		Vector<String> sortOrder = new Vector<String>();
		Vector sortByGroup = new Vector();
		String name = "";
		int topHeading = 0;
		int leftHeading = 0;
		Vector topSummaryValue = new Vector();
		Vector leftSummaryValue = new Vector();
		if( ( request.mCurrent.get("edit") != null ) || ( request.mCurrent.get("sys_edit") != null ) ) {

			// Layout keys are cleared first so ml-/mw- values left from an earlier request cannot
			// override the loaded report's column layout.
			clearLayoutParams(request);

			rs = bm.getReport(Long.parseLong((String)request.mCurrent.get("rs")));

			// The id must match a report in one of the menus built above; any other id, including
			// an unknown one, gets the no-permission error.
			if( rs == null || !reportAvailableToUser(request, rs, repMenu, sysMenu) ) {
				request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				request.mCurrent.put("page", "com.other.error");
				return;
			}

			request.mCurrent.put("currentlyEditing",
									"<SUB sCurrentlyEditing>" + rs.mReportName );

			h1 = rs.mHeading1;
			h2 = rs.mHeading2;
			h3 = rs.mHeading3;
			s1 = rs.mSortBy1;
			s2 = rs.mSortBy2;
			topHeading = rs.mSummaryTopField;
			leftHeading= rs.mSummaryLeftField;
			topSummaryValue = rs.mSummaryTopValues;
			leftSummaryValue = rs.mSummaryLeftValues;
			name = rs.mReportName;
			sortOrder = rs.mSortOrder;
			sortByGroup = rs.mSortByGroup;
			// Save up.mRepMenu to restore after building the column table
			Vector saveRepMenu = (Vector) up.mRepMenu.clone();
			Hashtable saveRepAttributes = (Hashtable) up.mRepAttributes.clone();
			// The column table is built from the report's columns by swapping them into the
			// profile for a moment. The saved clones are then put back so the user's own column
			// choices stay unchanged.
			up.mRepMenu = rs.mSelectColumns;
			up.mRepAttributes = rs.mAttributes;
			request.mLongTerm.put("userProfile", up);
			request.mCurrent.put("key", request.mLongTerm.get("login"));
			EditColumn.buildColumnTable( request, false, true );

			up.mRepMenu = saveRepMenu;
			up.mRepAttributes = saveRepAttributes;

			// A saved filter with id -1 selects "-2", and any other saved id selects that id and
			// records the filter name. A report with no filter selects "-3" if it always uses the
			// current filter and "-1" otherwise.
			if( rs.mFilter != null ) {

				if( rs.mFilter.mFilterId == -1 ) {
					applyFilterById(request, "-2");
				} else {
					if( rs.mFilter.mFilterName != null ) {
						request.mCurrent.put("FilterNeededForSystemReport", rs.mFilter.mFilterName );
					}

					applyFilterById(request, (""+rs.mFilter.mFilterId));
				}
				MainMenu.getSetDefinition(request).mFilterStruct = rs.mFilter;
			} else if( rs.mAlwaysUseCurrentFilter ) {
				applyFilterById(request,"-3");
			} else {
				applyFilterById(request,"-1");
			}
            request.mLongTerm.put("userProfile", up);
		} else {
			// do create
			rs = new ReportStruct(bm.mContextId);

			rs.mTotalFields = new Vector();
			applyFilterById( request, "-3" );

			request.mCurrent.put("key", request.mLongTerm.get("login"));
			EditColumn.buildColumnTable( request, false, true );
		}

		// Keys such as "reportStyle2Selected" mark the report's style option, and pageBreaks uses
		// the same pattern.
		request.mCurrent.put("reportStyle"+rs.mStyle+"Selected", "SELECTED");
		request.mCurrent.put("reportTitle", "<FBTNOSUB>" + AdminLanguageEditString.escapeQuotes(rs.mReportTitle) + "</FBTNOSUB>");
		request.mCurrent.put("reportHeader", "<FBTNOSUB>" + AdminLanguageEditString.escapeQuotes(rs.mReportHeader) + "</FBTNOSUB>");
		request.mCurrent.put("reportFooter", "<FBTNOSUB>" + AdminLanguageEditString.escapeQuotes(rs.mReportFooter)+ "</FBTNOSUB>");
		request.mCurrent.put("pageBreaks"+(rs.mPageBreaks)+"Selected", "SELECTED");

		if( rs.mPrintFormat ) {
			request.mCurrent.put("printFormatChecked", "CHECKED");
		} else {
			request.mCurrent.put("printFormatChecked", "");
		}

		if( rs.mDisableColorCodes ) {
			request.mCurrent.put("disableColorCodesChecked", "CHECKED");
		} else {
			request.mCurrent.put("disableColorCodesChecked", "");
		}

		if( rs.mTotalsOnBottom ) {
			request.mCurrent.put("totalsOnBottomChecked", "CHECKED");
		} else {
			request.mCurrent.put("totalsOnBottomChecked", " ");
		}

		if( rs.mTotalsByHeader ) {
			request.mCurrent.put("totalsByHeaderChecked", "CHECKED");
		} else {
			request.mCurrent.put("totalsByHeaderChecked", " ");
		}

		if( rs.mShowChildren ) {
			request.mCurrent.put("showChildrenCHECKED", " CHECKED");
		} else {
			request.mCurrent.put("showChildrenCHECKED", " ");
		}

		if( rs.mShowSpacer ) {
			request.mCurrent.put("showSpacerCHECKED", " CHECKED");
		} else {
			request.mCurrent.put("showSpacerCHECKED", " ");
		}

		String fieldOptions = buildFieldOptions(request, rs.mTotalFields);

		request.mCurrent.put("totalFields", fieldOptions);
		// Each heading and sort select marks the report's current field id, or the defaults above
		// for a new report.
		request.mCurrent.put("H1fieldsForSelect", AdminChart.fieldOptions(request,h1,true));
		request.mCurrent.put("H2fieldsForSelect", AdminChart.fieldOptions(request,h2,true));
		request.mCurrent.put("H3fieldsForSelect", AdminChart.fieldOptions(request,h3,true));
		request.mCurrent.put("S1fieldsForSelect", AdminChart.fieldOptions(request,s1,true));
		request.mCurrent.put("S2fieldsForSelect", AdminChart.fieldOptions(request,s2,true));

		populateSortOrder(request, sortOrder);
		populateSortByGroup(request, sortByGroup);
		// The sort-by-totals select appears only when the global property enableSortByTotals is
		// set, and it passes "4" as the field filter.
		if (ContextManager.getGlobalProperties(0).get("enableSortByTotals") != null) {
			Vector v = new Vector();
			v.addElement(""+rs.mSortByHeaderTotals);
			Vector fieldFilter = new Vector();
			fieldFilter.addElement("4");
			String s = AdminChart.buildFieldOptions(request,v,true,null,false,false,fieldFilter);
			s = "<p>Sort By Total: <select name=\"sortByHeaderTotals\">"+s+"</select>";
			request.mCurrent.put("sortByTotalsFieldsForSelect", s);
		}

		// The summary heading selects pass "2" and "6" as the field filter. A heading of 0 means
		// none is chosen, and its value list is replaced by sNoheadingSelected.
		Vector v = new Vector();
		v.addElement("2");
		v.addElement("6");
		Vector x = new Vector();
		x.addElement(""+topHeading);
		request.mCurrent.put("topHeadingSelect", AdminChart.buildFieldOptions(request,x,true,null,false,false,v));
		x = new Vector();
		x.addElement(""+leftHeading);
		request.mCurrent.put("leftHeadingSelect", AdminChart.buildFieldOptions(request,x,true,null,false,false,v));

		if( topHeading == 0 ) {
			request.mCurrent.put("topSummaryValues", "<SUB sNoheadingSelected>");
		} else {
			request.mCurrent.put("topSummaryValues", SelectReportAjax.buildSelectHtml(request, "topSummaryValues", new Integer(topHeading), topSummaryValue));
		}
		if( leftHeading == 0 ) {
			request.mCurrent.put("leftSummaryValues", "<SUB sNoheadingSelected>");
		} else {
			request.mCurrent.put("leftSummaryValues", SelectReportAjax.buildSelectHtml(request, "leftSummaryValues", new Integer(leftHeading), leftSummaryValue));
		}

		// Exactly one visibility radio key is set: hidden, selected users, or all users as the
		// fallback.
		if( rs.mSystemReportType == ReportStruct.HIDDEN ) {
			request.mCurrent.put("hideSystemReportChecked", "checked");
		} else if( rs.mSystemReportType == ReportStruct.SELECTEDUSERS ) {
			request.mCurrent.put("selectedUsersChecked","checked");
		} else {
			request.mCurrent.put("allUsersChecked","checked");
		}

		// The users and groups reachable through the current user's groups fill the dropdowns that
		// pick who can see a system report.
		Vector theGroups = (Vector) request.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(request).getGroups(theGroups);
		Group.getProjectSetForGroups(groups);
		Vector users = Group.getUserSetForGroups(groups,request);
		Vector group = Group.getGroupSetForGroups(groups);
        request.mCurrent.put("systemReportUserDropdown",
                configInfo.getDropdown(request, "users", "", rs.mSystemReportVisibleToUsers, users, true));
        request.mCurrent.put("systemReportGroupDropdown",
                configInfo.getDropdown(request, "group", "gdhOverride", rs.mSystemReportVisibleToGroups, group, true));

		request.mCurrent.put("key", name);


		// Starts with built-in field ids 3, 8 and 19 and adds id+100 for each user field of type
		// 6. For example, a type-6 field with id 7 gives "3,8,19,107".
		String userListFields = "3,8,19";
		Enumeration e = ContextManager.getBugManager(request).getFieldTable().elements();
		while (e.hasMoreElements()) {
			UserField uf = (UserField)e.nextElement();
			if (uf != null && uf.mType == 6) {
				userListFields += "," + (uf.mId+100);
			}
		}
		request.mCurrent.put("userListFields", userListFields);

	}

	/**
	 * Ids are compared as strings. A user report matches by id alone, while a system report also
	 * needs userHasAccess to pass. Null lists and null entries are skipped.
	 */
	private static boolean reportAvailableToUser(Request request, ReportStruct rs, Vector userReports, Vector systemReports) {
		String id = "" + rs.mReportId;
		if( userReports != null ) {
			for( Enumeration e = userReports.elements(); e.hasMoreElements(); ) {
				ReportStruct r = (ReportStruct)e.nextElement();
				if( r != null && id.equals("" + r.mReportId) ) {
					return true;
				}
			}
		}
		if( systemReports != null ) {
			for( Enumeration e = systemReports.elements(); e.hasMoreElements(); ) {
				ReportStruct r = (ReportStruct)e.nextElement();
				if( r != null && id.equals("" + r.mReportId) && r.userHasAccess(request, false) ) {
					return true;
				}
			}
		}
		return false;
	}

	public static void clearLayoutParams(Request request) {
		// Clear all the layout params (mw-N, ml-N) from request.mCurrent, so we don't have any unwanted layout params.
		for (int i = 1; i <= 29; i ++) {

			request.mCurrent.remove("ml-" + i);
			request.mCurrent.remove("mw-" + i);

		}
		// User-field layout keys use the field id plus 100, so field 4 clears ml-104 and mw-104.
		int contextId = ContextManager.getContextId(request);
		Vector v = UserField.getActiveUserFields(contextId);
		UserField uf;
		for (int i=0; i < v.size(); i++) {
			uf = (UserField)v.elementAt(i);
			request.mCurrent.remove("ml-" + (uf.mId + 100));
			request.mCurrent.remove("mw-" + (uf.mId + 100));
		}
	}

	/**
	 * Built-in fields 1 to 29 pass only if they appear in mFieldTable and their id is 1, 15, 16 or
	 * 28. When disablepm is set, 15 and 16 are also excluded because they fall within 13 to 18.
	 * Type-4 user fields from the config field set follow, with value id+100. Fields that field
	 * control hides are left out, and ids found in v as strings are marked selected.
	 */
	public static String buildFieldOptions(Request request, Vector v)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(request);
		BugManager bm = ContextManager.getBugManager(request);

		Vector theGroups = (Vector) request.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(request).getGroups(theGroups);
        Properties gp = ContextManager.getGlobalProperties(request);

		Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		Hashtable fieldSet = ci.getHashtable(ConfigInfo.FIELDS);
        Hashtable ft = bm.getFieldTable();

        StringBuffer result = new StringBuffer("");
        String option;

		String fieldName;
        for( int i=1; i <= 29; i++ ) {
            fieldName = (String) MainMenu.mTitleTable.get(new Integer(i));
			if (MainMenu.mFieldTable.get(new Integer(i)) != null) {
    			if (i >= 13 && i <= 18 && gp.getProperty("disablepm") != null) {
    				continue;
				}
				else if (!(i == 1 || i == 16 || i == 15 || i == 28)) {
					continue;
				}
			}
			else {
				continue;
			}
            String controlVal = NewBug.controlVal( request, i, groups, fieldControl, null, false );
        	// Fields whose control value equals AdminFieldControl.STATE_HIDDEN are left out of the list.
        	if( ! AdminFieldControl.STATE_HIDDEN.equals( controlVal ) ) {
            	if ( v != null && v.contains(""+i) ) {
                	option = new StringBuffer().append("<option value=\"").append(i).append("\"").append(" selected").append(">").append(fieldName).toString();
            	} else {
                	option = new StringBuffer().append("<option value=\"").append(i).append("\"").append(">").append(fieldName).toString();
            	}
            	result.append(option);
        	}
        }

		// Iterates the config field set's values as keys into the bug manager's field table,
		// skipping names that have no UserField.
		for( Enumeration e = fieldSet.elements(); e.hasMoreElements(); ) {
			UserField uf = (UserField) ( ft.get((String) e.nextElement()) );
			if( uf != null && uf.mType == 4 ) {
				String controlVal = NewBug.controlVal( request, (uf.mId+100), groups, fieldControl, null, false );
				if( ! AdminFieldControl.STATE_HIDDEN.equals( controlVal ) ) {
					String selected = "";
					String ofiName = ""+(uf.mId+100);
					if ( v != null && v.contains(ofiName) ) {
						selected = "selected";
					}
					result.append(new StringBuffer().append("<option value=\"").append(uf.mId+100).append("\" ").append(selected).append(">").append(uf.mName));
				}
			}
		}

        return(result.toString());
    }

	/**
	 * Always writes five selects. A missing entry, a non-"1" entry or a null vector is caught and
	 * shows ascending. For example, ["1","0"] makes select 1 descending and selects 2 to 5
	 * ascending.
	 */
	public static void populateSortOrder( Request request, Vector sortOrder ) {
		for( int i = 0; i < 5; i++ ) {
			boolean b = false;
			try {
				b = ((String) sortOrder.elementAt(i)).equals("1");
			} catch( Exception e ) {
			}
			request.mCurrent.put("sortOrderSelect"+(i+1),sortOrderOptions(b));
		}
	}

	/**
	 * Only entries equal to "on" set keys, and other positions are left unset. The loop reads at
	 * most five entries and requires a non-null vector.
	 */
	public static void populateSortByGroup( Request request, Vector sortByGroup ) {
		for( int i = 0; i < 5 && sortByGroup.size() > i; i++ ) {
			if ("on".equals(sortByGroup.elementAt(i))) {
				request.mCurrent.put("sortByGroup" + (i+1) + "Checked","checked");
				request.mCurrent.put("sortByGroup" + (i+1),"on");
			}
		}
	}

	public static String sortOrderOptions( boolean b ) {
		if( b ) {
			return "<option value=\"0\"><SUB sAscending><option value=\"1\" selected><SUB sDescending>";
		} else {
			return "<option value=\"0\" selected><SUB sAscending><option value=\"1\"><SUB sDescending>";
		}
	}

	/**
	 * Passes the id string straight to AdminEvent with both flags true, so it accepts the special
	 * values -1, -2 and -3 used above.
	 */
	static public void applyFilterById( Request request, String filterIdString )
	{
		AdminEvent.addFilterSelectWithMode(request,filterIdString,true,true);
	}
}
