/*
 * Builds the issue edit page and HTML fragments that other pages reuse. process loads the record
 * named by the bugId attribute and runs hookups, then setupBugDetailTable fills request.mCurrent
 * with values the template pulls in through <SUB name> tags: workflow-limited dropdowns, builtin
 * and custom field rows, the attachment table and upload rows, and the history table.
 * bugHistoryTable renders each history entry in the chosen layout and stores a plain-text copy for
 * notifications. The attachment methods pass shared StringBuffers down a recursive folder walk.
 * Escaping, link insertion and time-zone-aware date formats are used throughout.
 */
package com.other;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The Action entry point is process; every other method is static, so other pages call these
 * builders directly without an instance.
 */
public class ModifyBug implements Action {
    /**
     * Attribute fragment that gives a table cell a light gray background; it carries its own
     * leading and trailing spaces so it can be pasted straight into a tag.
     */
    static String grayBgColorAttr = " bgcolor=\"#D0D0D0\" ";
    /**
     * Upper count of attachment upload prompts; getAttachmentPrompts and getAttachmentInputs use
     * the same value 15 as a literal.
     */
    public static final int MAX_PROMPTS = 15;

    /**
     * 修饰描述文本
     * <p>
     * 含有 FIT_TINY 标记的内容原样返回，否则将回车转换为 &lt;br&gt;
     */
    public static String fixDescription(String s) {
        // The marker test comes before the null check in the two-argument overload, so this
        // overload needs a non-null s. Marked rich-text content is returned untouched, so its
        // carriage returns never become <br> tags.
        if (s.indexOf("<!-- FIT_TINY") >= 0) {
            return s;
        }
        return fixDescription(s, "<br>");
    }

    /**
     * Each '\r' becomes tag and each '\n' is dropped, so "a\r\nb" and "a\rb" both give "a<br>b",
     * while "a\nb" gives "ab" with no break at all. Callers that want visible breaks depend on the
     * text carrying carriage returns.
     */
    public static String fixDescription(String s, String tag) {

        // A null input yields an empty string rather than an exception.
        if (s == null)
            return "";

        StringBuffer result = new StringBuffer("");

        // convert carriage returns to the given tag, drop newlines
        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);
            if (c == '\r') {
                result.append(tag);
            } else if (c == '\n') {

            } else {
                result.append(c);
            }

        } //for

        return result.toString();
    }

    /**
     * Escapes text for a quoted JavaScript string literal: the backslash and both quote kinds get
     * a backslash, '\n' becomes the two characters \n and '\r' becomes a space. For example "it's"
     * followed by CR LF and "x" becomes it\'s, a space, \n and x, so the text cannot close the
     * literal early.
     */
    public static String escapeForJavascript(String s) {

        if (s == null)
            return "";

        StringBuffer result = new StringBuffer("");

        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);
            if (c == '\r') {
                result.append(" ");
            } else if (c == '\n') {
                result.append("\\n");
            } else if (c == '\'') {
                result.append("\\'");
            } else if (c == '\"') {
                result.append("\\\"");
            } else if (c == '\\') {
                // The backslash itself must be doubled; otherwise a trailing backslash in the text
                // would escape the closing quote of the literal.
                result.append("\\\\");

            } else {
                result.append(c); // everything else is copied unchanged
            }

        } //for

        return result.toString();
    }

    /**
     * 转换用户自定义字段类型
     */
    public static String convertUserField(Request req, UserProfile currUser, UserField uf, Object val) {
        // Returns display text for one stored custom-field value, chosen by the field's mType
        // code; unknown codes fall back to toString. Most branches call val.toString(), so a null
        // val throws NullPointerException there. bugHistoryTable calls this for every custom field
        // it shows.
        String sReturn = "";

        // Type 3 is returned as stored; the history table escapes it and converts its line breaks
        // afterwards.
        if (uf.mType == 3) {
            sReturn = val.toString(); //was already converted
        }
        // time value stored as milliseconds
        else if (uf.mType == 5) {
            try {
                // The value is a millisecond count held as text; for example "0" becomes the epoch
                // in the user's history date format and time zone. A non-numeric value leaves val
                // as it was, and it is shown raw.
                val = fixHistoryDate(new Date(new Long(val.toString()).longValue()), currUser);
            } catch (Exception eTime) {
                //ignore conversion error
            }
            sReturn = val.toString();
        }
        // number value
        else if (uf.mType == 4)
        {
            fixDecimalPlaces(val.toString(), uf.mDecimalPlaces);

            // With mDecimalPlaces 2, "3.14159" becomes "3.14" and "2.005" becomes "2.01", because
            // BigDecimal rounds half up on the exact decimal. Currency fields use
            // UserField.formatCurrencyValue instead.
            if (uf.mCurrency)
                sReturn = UserField.formatCurrencyValue(req, val);
            else
                sReturn = fixDecimalPlaces(val.toString(), uf.mDecimalPlaces);
        }
        // user tag
        else if (uf.mType == 6) {
            // Type 6 resolves the stored value to a user tag within the request's context.
            sReturn = UserProfile.getTagString(val.toString(), ContextManager.getContextId(req));
        }
        else if (uf.mType == 11) {
            sReturn = uf.customHistoryFormat(req, val, currUser);
        }
        // associated track: one or more space separated bug ids
        else if (uf.mType == 9 || uf.mType == 10) {
            // Types 9 and 10 hold one or more record ids from the track named by mOtherTrack,
            // separated by single spaces.
            long id = -1;
            try {
                // "12 34" splits into "12" and "34"; "12  34" gives an empty middle part, which
                // the loop skips.
                String[] bugs = {val.toString()}; //single bug id
                if (val.toString().indexOf(' ') != -1) {
                    bugs = val.toString().split(" "); //several bug ids
                }

                boolean linkitem = false;
                String text = "";
                for (int i = 0; i < bugs.length; i++) {
                    // skip empty parts so they do not cause a NumberFormatException
                    if (bugs[i].length() == 0) {
                        continue;
                    }
                    if (linkitem) {
                        // A space after the first character of mOtherTrackFormat puts each linked
                        // item on its own line with <br>; otherwise items are joined with ", ".
                        // The separator is written only before the second and later items.
                        if (uf.mOtherTrackFormat != null && uf.mOtherTrackFormat.indexOf(" ") > 0) {
                            text += "<br>";
                        } else {
                            text += ", ";
                        }
                    }
                    // A part that is not a number throws here and lands in the outer catch, which
                    // drops the text built so far and shows the raw value instead.
                    id = Long.parseLong(bugs[i]);

                    BugStruct bug = null;
                    try {
                        // A lookup failure leaves bug null, so only the numeric id is printed for
                        // that item.
                        bug = ContextManager.getBugManager(uf.mOtherTrack).getBug(id);
                    } catch (Exception eget) {
                        //ignore error for no data
                    }
                    if (bug != null) {
                        // bugHistoryTable appends the text built here for types 9 and 10 without
                        // passing it through escapeHTML.
                        text += uf.getParentTrackColumnValue(req, bug, currUser, true /*noConversion*/);
                    } else {
                        text += id;
                    }
                    linkitem = true;
                }
                sReturn = text;
            } catch (Exception t) {
                sReturn = val.toString();
            }
        }
        //
        else {
            sReturn = val.toString();
        }
        return sReturn;
    }

    /**
     * 添加文本格式的超链接
     * <p>
     * 添加两个超链接：富文本(H.gif)和纯文本(T.gif)
     * 字段名含有 _H 时，再添加一个透明图片(trans16.gif)
     */
    public static void addTextFormatLinks(Request r, int id, String fieldName, String query) {
        // Builds two 12x12 icon links that open the HtmlDescription page with the value rendered
        // as HTML (dHTML=true) or as plain text (dHTML=false), then stores the markup in
        // request.mCurrent under fieldName. bugHistoryTable writes "<SUB fieldName>" at the start
        // of the matching label cell, so the icons appear there. query carries the record, entry
        // and field ids.
        String address_ = "<SUB REVISIONPREFIX>com/other/";
        String sHideLinks = r.getAttribute("HideLinks");
        String sOnclick = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true" + query + "', 'Description', 'height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
        String sOnPlainText = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false" + query + "', 'Description', 'height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";


        // HideLinks "true" marks a static rendering: images are referenced as cid: parts of an
        // email and the popup onclick handlers are dropped, leaving plain target=_blank links.
        if (sHideLinks != null && sHideLinks.length() != 0) {
            if (sHideLinks.compareTo("true") == 0) {
                address_ = "cid:";
                sOnclick = "";
                sOnPlainText = "";
            }
        }

        String description = "";
        // The href opens the page in a new window; where script runs, the onclick opens a 580x300
        // popup instead and returns false so the href is not followed.
        description += "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true" + query +
                "\"><img width=12 height=12 src=\"" + address_ + "H.gif\" title=\"<SUB sViewHTML>\" alt=\"<SUB sViewHTML>\" border=0" +
                sOnclick + "></A>";
        description += "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false" + query +
                "\"><img width=12 height=12 src=\"" + address_ + "T.gif\" title=\"<SUB sViewPlain>\" alt=\"<SUB sViewPlain>\" border=0" +
                sOnPlainText + "></A>";

        // History ids are built as "TF_DEFAULT<n>_H<entry>" or "TF_CUSTOM<n>_H<entry>", so history
        // fields get an extra spacer image. The index must be above 0, so a name that starts with
        // "_H" does not count.
        if (fieldName.indexOf("_H") > 0) {
            description += "<img width=12 height=12 src=\"" + address_ + "trans16.gif\" border=0 alt=\"Transparent Image\">";
        }
        // The id argument only names the surrounding cell; id 22 gives "field22Icons".
        description = "<td id=field" + id + "Icons style='padding:0px;'>" + description + "</td>";
        description = "<table align=right style=\"display: inline;\" cellpadding=0 cellspacing=0><tr>" + description + "</tr></table>";
        r.mCurrent.put(fieldName, description);
    }

	/**
	 * Renders the issue's history as HTML and returns it, also storing a plain-text copy under
	 * bugHistoryTextOnly and the last entry under LatestHistoryEntry and
	 * LatestHistoryEntryTextOnly. historyType selects the layout: "default" walks the configured
	 * field order, "normal" shows fixed rows plus custom fields, "quick" and "quickTraceback" show
	 * one summary line, and any type containing "raceback" appends the changed-field trace. A
	 * non-null desiredHeader limits the fields shown; passedHidden and passedWorkflow feed
	 * isNotHidden.
	 */
	public static String bugHistoryTable(Request request, BugStruct bug, Vector desiredHeader, Hashtable passedHidden, WorkflowStruct passedWorkflow, UserProfile profile)
	{
		// buffer holds the HTML and notifyList the matching plain text; both are built in step, so
		// each entry sits in the same place in both.
		StringBuffer buffer = new StringBuffer("");
		StringBuffer notifyList = new StringBuffer("");
		ConfigInfo info = ContextManager.getConfigInfo(request);
		BugManager manager = ContextManager.getBugManager(request);

		boolean sortNewest = false;
		// The global default history type falls back to "Traceback" when unset; a profile replaces
		// it below.
		String historyType = ContextManager.getGlobalProperties(request).getProperty("defaultNotifyHistoryType");
		if (historyType == null) {
			historyType = "Traceback";
		}

		// A profile replaces both the sort order and the history type with its own settings.
		if(profile != null)
		{
			sortNewest = profile.mDetailReversed;
			historyType = profile.mHistoryType;
		}

		// Global property to allow history edit if not READONLY.
		Properties globProp = ContextManager.getGlobalProperties(request);
		// Edit links for history entries appear only when the global flag exists and the READONLY
		// attribute is empty.
		boolean allowHistoryEdit = (globProp.get("allowEditingOfHistoricalEntries") != null) &&
			(request.getAttribute("READONLY").length() == 0);

		//allow forms to override proper settings
		String tempAttribute = request.getAttribute("historyDetails");

		// A history type chosen in the form wins and is written back into the profile object, so
		// later pages built from the same profile keep the choice.
		if(tempAttribute != null && tempAttribute.length()>0)
		{
			historyType = tempAttribute;
			if(profile != null) profile.mHistoryType = historyType;

		}

		// "true" sorts newest first and any other non-empty value oldest first; an empty or
		// missing attribute keeps the profile setting.
		tempAttribute = request.getAttribute("DetailReversed");
		if(tempAttribute != null  && tempAttribute.length()>0)
		{
			if(tempAttribute.compareTo("true")==0) sortNewest = true;
			else sortNewest = false;
		}

		// PASSIT mode forces newest first whatever the profile or the form asked for.
		if(ServerConstants.PASSIT) sortNewest = true;

		//to decide if we should include this section
		Hashtable controller = info.getHashtable(ConfigInfo.FIELDCONTROL);

		String showSection = "";


		// Merges the per-group "<groupId>-HISTORY" permissions and keeps the most visible one. The
		// state starts hidden, a closed permission raises hidden to closed, and any other value,
		// including no entry at all, makes it open. Groups giving hidden and closed yield closed;
		// adding a group with no entry yields open. With no profile, showSection stays empty and
		// the section is shown open.
		if(controller != null)
		{
			Vector groups = new Vector();

			//did we get a profile??

			if(profile != null)
			{
				groups = profile.getGroups();

				//get the group objects
				BugManager tempManager = ContextManager.getBugManager(request);
				// getGroups turns the profile's group names into Group objects before their ids
				// are read.
				groups = tempManager.getGroups(groups);

				if(ServerConstants.PASSIT) groups = NewBug.passitGroupFix(request, groups);

				String state = AdminWorkflowControl.hiddenStatusValue;

				Enumeration eGroups = groups.elements();
				while(eGroups.hasMoreElements())
				{
					Group group = (Group) eGroups.nextElement();

					String field_group = group.mGroupId + "-HISTORY";

					String perm = (String) controller.get(field_group);

					// A hidden permission leaves the state unchanged, so one hidden group cannot
					// hide what another group opens.
					if(AdminWorkflowControl.hiddenStatusValue.equals(perm)) continue;
					else if(AdminWorkflowControl.closedStatusValue.equals(perm))
					{
						if(state.equals(AdminWorkflowControl.hiddenStatusValue)) state = AdminWorkflowControl.closedStatusValue;
					}
					else state = AdminWorkflowControl.openStatusValue;

				}
				showSection = state;
			}
		}

		// A workflow's section control replaces the group result outright; a workflow with no
		// "section-HISTORY" entry sets null, which shows the section open.
		if(passedWorkflow != null)
		{
			if(passedWorkflow.wfControl != null)
			{
				// there is no weighting for multiple groups - just take the last value

				showSection = (String) passedWorkflow.wfControl.get("section-HISTORY");
			}
		}

		// A hidden section returns an empty string before anything is stored, so
		// bugHistoryTextOnly and the LatestHistoryEntry keys keep whatever values they had.
		if(AdminWorkflowControl.hiddenStatusValue.equals(showSection))
		{
			return "";
		}

		String displayStyle = "block";

		String minusPlus = "<SUB REVISIONPREFIX>com/other/minus_black.gif";

		// Closed means the inner div starts collapsed with a plus icon; the toggle image swaps it.
		if(AdminWorkflowControl.closedStatusValue.equals(showSection))
		{
			displayStyle = "none";
			minusPlus = "<SUB REVISIONPREFIX>com/other/plus_black.gif";
		}

		String mark = "";
		String tempDisplayStyle = request.getAttribute("HideLinks");
		// In a static rendering the inner div is forced open and no toggle icon is drawn, so the
		// content is visible without the toggle script.
		if(tempDisplayStyle != null && tempDisplayStyle.length() != 0 && tempDisplayStyle.compareTo("true") == 0)
		{
			displayStyle = "block";
		}
		else
		{
			mark = "<td width=20><IMG name=HISTORY_IMG src=\"" + minusPlus + "\" onclick=\"toggleInnerSection('HISTORY');\"></td>";
		}

		buffer.append("<DIV id=HISTORY style=\"display: block;\">\n");
		buffer.append("<A id=\"HISTORY_TOP\"></A>\n<P></P>");
		buffer.append("<TABLE class=title cellpadding=0 cellspacing=4>\n");
		buffer.append("<tr><FORM ACTION=\"<SUB URL>#HISTORY_TOP\" NAME=history_form METHOD=POST ENCTYPE=\"multipart/form-data\">");

		buffer.append(mark+"<td align=left>");

		// The heading names the sort direction; the text list gets the same heading so the
		// notification reads the same way.
		if(sortNewest)
		{
			buffer.append("<SUB sHistoryNewest>");
			notifyList.append("---- <SUB sHistoryNewest>\n");
		}
		else
		{
			buffer.append("<SUB sHistoryOldest>");
			notifyList.append("---- <SUB sHistoryOldest>\n");
		}

		buffer.append("</td><td class=input align=right>");

		String page =  request.getAttribute("page");
		boolean drawBox = false;

		// The selector form is drawn only for interactive pages; drawBox records this, so quick
		// mode later uses an arrow image instead of text.
		if(tempDisplayStyle == null || tempDisplayStyle.length() == 0 || tempDisplayStyle.compareTo("true") != 0)
		{
			buffer.append("<SUB HIDDENVAR>");
			// The page attribute comes from the request and is echoed into an attribute value, so
			// it is entity-encoded first.
			buffer.append("<input type=hidden name=page value=\"" + encodeAttributeValue(page) + "\">");
			buffer.append("<input type=hidden name=bugId value=\"" + bug.mId + "\">");
			buffer.append("<select class=formInput name=\"historyDetails\" onchange=\"changeHistory();\">");
			buffer.append(EditColumn.buildHistoryOptions(profile, request));
			buffer.append("</select></td>");
			buffer.append("<td width=10>" +
						  "<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/left_black.gif\" border=0 name=\"changeHistory\" " +
						  "alt=\"<SUB sChangeHistory>\">");

			drawBox = true;
		}

		buffer.append("</td></FORM></tr></TABLE>\n\n");

		// Everything after this point sits inside HISTORY_INNER, whose display style was chosen
		// above.
		buffer.append("<DIV id=HISTORY_INNER style=\"display: " + displayStyle + ";\">\n");
		// last_Custom carries each custom field's last value forward for the default layout;
		// lastFields holds the previous value of each field for the traceback comparison. Both
		// live across every entry of the loop.
		Hashtable last_Custom   = new Hashtable();
		Hashtable lastFields 	= new Hashtable();

		// These offsets mark where entries start, so newest-first mode can insert each entry
		// there, ahead of earlier ones; entries 0, 1 and 2 then come out as 2, 1, 0.
		int pos = buffer.length();
		int notePos = notifyList.length();

		StringBuffer newBuffer  = new StringBuffer();
		StringBuffer newNotify  = new StringBuffer();
		StringBuffer newCompare = new StringBuffer();
		StringBuffer tempCompare = new StringBuffer();


		Integer fieldInt = null;


		//optionally skip the first history entry

		boolean hasNoteHist = (ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null);

		// Entries are processed oldest first whatever the display order, because the traceback
		// compares each entry with the values seen before it.
		for(int f =0; f < bug.mBugHistory.size(); f++)
		{
			// With the global flag set the first entry is skipped, but f still counts from 0, so
			// the first label shown is [2].
			if(f == 0 && hasNoteHist) continue;
			newBuffer  = new StringBuffer();

			newNotify  = new StringBuffer();
			newCompare = new StringBuffer();
			tempCompare = new StringBuffer();
			BugEntry entry = (BugEntry) bug.mBugHistory.elementAt(f);

			String colorClass = "history1";
			// Even indices get history2 and odd ones history1, alternating the shading.
			if(f % 2 == 0)
			{
				colorClass = "history2";
			}

			newBuffer.append("<table class=" + colorClass + " border=0 cellpadding=0 cellspacing=4>\n");

			// The default and traceback layouts open each entry with a row for modified date and
			// author; quick and normal build their own rows.
			if(!historyType.startsWith("quick") && !historyType.startsWith("normal"))
			{
				newBuffer.append("<tr>");

				newBuffer.append("<A id=\"HISTORY_" + f + "\"></A>");
				newNotify.append("----[" + (f + 1) + "]\n");

				// A field is shown only when isNotHidden allows it and, if a header list was
				// passed, that list contains it; the same two tests guard the fields below.
				if(isNotHidden(request, MainMenu.ENTEREDDATE, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ENTEREDDATE)))
				{
					newBuffer.append("<td class=label><input style=\"display: none;\" type=checkbox " +
									 "id=historyCheck" + f + " name=historyCheck" + f + " " +
									 "onclick=\"toggleHistoryCheckbox(" + f + ")\">" +
									 "<span class=\"historyIdNum\">[" + (f + 1) + "]</span>&nbsp;" +
									 "<SUB sDateModified>" +
									 ":" +
									 "</td>" +
									 "<td class=in><DIV class=in>" + fixHistoryDate(entry.mWhen, profile) + "</DIV></td>");
					newNotify.append("<SUB sDateModified>: " +  fixHistoryDate(entry.mWhen, profile) + "\n");
				}
				if(isNotHidden(request, MainMenu.ENTEREDBY, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ENTEREDBY)))
				{
					newBuffer.append("<td class=label>" +
									 "<SUB sModifiedBy>" +
									 ":" +
									 "</td>" +
									 "<td class=in><DIV class=in>" + UserProfile.getTagString(entry.mWho, manager.mContextId) + "</DIV></td>");
					newNotify.append("<SUB sModifiedBy>: " +  UserProfile.getTagString(entry.mWho, manager.mContextId)   + "\n");
				}
				newBuffer.append("</tr>\n");

				// newCompare starts from this header row and opens a nested table whose closing
				// tags are added when LatestHistoryEntry is stored.
				newCompare.append(newBuffer.toString() + "<tr class=history2><td class=in colspan=8><table class=view>\n");
				tempCompare.append(newNotify.toString());
			}

			/************************************************************************************************/
			/*START OF DEFAULT TABLE BASED HISTORY ENTRIES***************************************************/
			/************************************************************************************************/


			StringBuffer tempBuff = new StringBuffer();
			// tempBuff and historyBuffer collect one field's HTML and text before they are moved
			// into the entry buffers.
			StringBuffer historyBuffer = new StringBuffer();

			// The default layout walks the configured field order and lays fields out two per row,
			// with full-line fields taking a row of their own.
			if(historyType.equals("default"))
			{
				newBuffer.append("<A id=\"HISTORY_" + f + "\"></A>");

				int count=0;

				try
				{
					// FIELDORDER is a Hashtable, so its keys come back in hash order, not in
					// insertion or sorted order.
					Hashtable fieldOrder = (Hashtable)(info.getHashtable(ConfigInfo.FIELDORDER));

					int fieldInt_int = 0;
					tempBuff = new StringBuffer();
					historyBuffer = new StringBuffer();

					Enumeration historyFields = fieldOrder.keys();
					while(historyFields.hasMoreElements())
					{
						Object entryObj = historyFields.nextElement();
						fieldInt =null;

						//don't really care if the following generates an exception
						//cheaper than testing what the string is first
						try{ fieldInt = new Integer( (String) entryObj);}
						catch (Exception e){continue;}

						// Ids below 100 are builtin fields; ids of 100 and above are custom
						// fields, whose id is the key minus 100.
						if(fieldInt.intValue()  < 100) // this is an internal field
						{
							// Assigned-to is shown as the user's tag string, not the stored login.
							if(fieldInt.equals(MainMenu.ASSIGNEDTO) && isNotHidden(request, MainMenu.ASSIGNEDTO, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ASSIGNEDTO)))
							{
								tempBuff.append("<td class=label>" +
											  "<SUB sColumnAssignedTo>" +
											  ":" +
											  "</td>" +
											  "<td class=in><DIV class=in>" + UserProfile.getTagString(entry.mAssignedTo, manager.mContextId) + "</DIV></td>");
								historyBuffer.append("<SUB sColumnAssignedTo>: " + UserProfile.getTagString(entry.mAssignedTo, manager.mContextId) +"\n");
								count++;

							}

							if(fieldInt.equals(MainMenu.STATUS) && isNotHidden(request, MainMenu.STATUS, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.STATUS)))
							{
								tempBuff.append("<td class=label>" +
											  "<SUB sColumnStatus>" +
											  ":" +
											  "</td>" +
											  "<td class=in><DIV class=in>" + entry.mStatus + "</DIV></td>");
								historyBuffer.append("<SUB sColumnStatus>: " + AdminDefaultTranslations.translateForRequest(request, ConfigInfo.STATUS, entry.mStatus) + "\n");
								count++;

							}

							if(fieldInt.equals(MainMenu.DESCRIPTION) && isNotHidden(request, MainMenu.DESCRIPTION, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.FIRSTDESCRIPTION)))
							{
								// The description is escaped first with tiny HTML allowed, then
								// its carriage returns become <br>, then it is split for
								// notifications; the text copy keeps the raw description.
								String describe = NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(entry.mDescription, request, false, true)));
								String fieldInternalId = "TF_DEFAULT22_H" + f;
								tempBuff.append("<td class=label><SUB " + fieldInternalId + ">" +
												"<SUB sDescription>" + ":" +
											  "</td>" +
											  "<td class=in colspan=3>" +
											  "<DIV class=in>" + describe);
								historyBuffer.append("<SUB sDescription>: " + entry.mDescription   + "\n");
								// Markup-looking descriptions get the HTML and plain icon pair
								// under the key written in the label, TF_DEFAULT22_H<entry>.
								if(htmlTest(entry.mDescription))
								{
									String customString = "&dBugId=" + bug.mId + "&dBugEntry=" + entry.mWhen.getTime();
									addTextFormatLinks(request, 22, fieldInternalId, customString);
								}

								tempBuff.append("&nbsp;</DIV></td>\n");
								// A description spans three columns, so it closes any half-filled
								// row and resets the cell count.
								if(count>0)
								{
									tempBuff.append("</tr>");
								}
								count = 0;

							}
						}
						else if(fieldInt.intValue() > 99)
						{
							// For example key "105" maps to custom field 5.
							fieldInt_int = fieldInt.intValue() - 100;
							UserField field = manager.getField(fieldInt_int);

							if(field != null)
							{
								// Only custom fields flagged for history and not hidden are
								// considered.
								if(field.mHistory && isNotHidden(request, new Integer(field.mId+100), passedHidden, passedWorkflow))
								{
									Object entryField = null;

									if(entry.mUserFields != null)
									{
										entryField = entry.mUserFields.get(new Integer(fieldInt_int));
									}

									//should we perform last value lookup
									if(entryField == null)
									{
										// A missing value shows empty for cumulative fields; any
										// other field repeats the last value seen in an earlier
										// entry. A field set to "A" in entry 0 and absent in entry
										// 1 therefore shows "A" again in entry 1.
										if(field.mCumulative)
										{
											entryField = "";
										}
										else
										{
											entryField = last_Custom.get(fieldInt);
											if(entryField==null)
											{
												entryField = "";
											}
										}
									}

									// The value is stored as text so the next entry can repeat it.
									last_Custom.put(fieldInt, entryField.toString());

									// Only the header list can still skip the field here, since
									// entryField was given a default above.
									if(entryField != null && (desiredHeader == null || desiredHeader.contains(new Integer(field.mId+100))))
									{
										int coldSpan = 1;

										// Full-line fields close a half-filled row and span three
										// columns; other fields count toward the two-per-row
										// limit.
										if(field.mFullLine)
										{
											if(count > 0){ tempBuff.append("</tr>");}
											count=0;
											coldSpan = 3;
										}
										else{count++;}


										String translationString = UserField.getNameTranslation(request, field);
										// Cumulative fields get a marker appended to their label.
										if(field.mCumulative) translationString = translationString+ "<SUB sCumEntry>";

										String fieldInternalId = "TF_CUSTOM" + field.mId + "_H" + f;

										//first add the field name
										tempBuff.append("<td class=label><SUB " + fieldInternalId + ">" + translationString + ":" + "</td>"
														+ "<td class=in colspan=" + coldSpan + "><DIV class=in>");

										//now add the field value


										String userString = convertUserField(request, profile, field, entryField);


										historyBuffer.append(translationString + ": " + userString + "\n");

										String colData = userString;
										// Type 3 text is escaped and its breaks converted for
										// HTML, while the text copy above keeps the unescaped
										// value. Other types are shown as convertUserField
										// returned them.
										if(field.mType == 3)
										{
											colData = NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(userString, request, false, true)));

											//setup the history field
											String customString = "&dBugId=" + bug.mId + "&dBugEntry=" + entry.mWhen.getTime() + "&dFieldId=" + (100 + field.mId);
											if(customString != null && htmlTest(userString))
											{
												addTextFormatLinks(request, field.mId, fieldInternalId, customString);
											}
										}

										tempBuff.append(colData);

										tempBuff.append("&nbsp;</DIV></td>");
									}
								}
							}

						}



						// count holds the cells in the open row. A row is opened while count is
						// below 2 and closed unless exactly one half-width cell is pending and
						// more keys follow. For half-width fields A then B: A (count 1) opens a
						// row and leaves it open, B (count 2) joins it and closes it, resetting
						// count to 0.
						if(tempBuff.length() >0)
						{
							if(count < 2 )
							{
								newBuffer.append("<tr class="+colorClass+">");
							}

							newBuffer.append(tempBuff.toString());
							newNotify.append(historyBuffer.toString());

							//close the current row
							if(count != 1 || !historyFields.hasMoreElements())
							{
								// Closing resets count, so the next field opens a fresh row.
								newBuffer.append("</tr>");
								count = 0;
							}
							tempBuff = new StringBuffer();
							historyBuffer = new StringBuffer();
						}
					}


				}
				catch(Exception any)
				{
					// An error here is logged and the entry keeps whatever was built so far.
					ExceptionHandler.handleException(any);
				}


			}

			/************************************************************************************************/
			/*END OF DEFAULT TABLE BASED HISTORY ENTRIES*****************************************************/
			/************************************************************************************************/
			else if(historyType.equals("normal"))
			{
				// The normal layout shows assigned-to and author on one row, status and date on
				// the next, then custom fields, then the description.
				newBuffer.append("<tr class="+colorClass+">");

				//add a label for this entry
				newBuffer.append("<A id=\"HISTORY_" + f + "\"></A>");

				//check to see if we should show the assigned to
				if(isNotHidden(request, MainMenu.ASSIGNEDTO, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ASSIGNEDTO)))
				{
					newBuffer.append("<td class=label>" +
								  "<SUB sColumnAssignedTo>" +
								  ":" +
								  "</td>" +
								  "<td class=in><DIV class=in>" + UserProfile.getTagString(entry.mAssignedTo, manager.mContextId) + "</DIV></td>");
					newNotify.append("<SUB sColumnAssignedTo>: " + entry.mAssignedTo + "\n");
				}

				if(isNotHidden(request, MainMenu.ENTEREDBY, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ENTEREDBY)))
				{
					newBuffer.append("<td class=label>" +
								  "<SUB sModifiedBy>" +
								  ":" +
								  "</td>" +
								  "<td class=in><DIV class=in>" + UserProfile.getTagString(entry.mWho, manager.mContextId) + "</DIV></td>");
					newNotify.append("<SUB sModifiedBy>: " + UserProfile.getTagString(entry.mWho, manager.mContextId) + "\n");
				}
				//add a row to the table
				newBuffer.append("</tr><tr class="+colorClass+">");

				//check to see if we should show the status
				if(isNotHidden(request, MainMenu.STATUS, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.STATUS)))
				{
					newBuffer.append("<td class=label>"
								  + "<SUB sColumnStatus>"
								  + ":"
								  + "</td>"
								  + "<td class=in><DIV class=in>" + entry.mStatus + "</DIV></td>");
					newNotify.append("<SUB sColumnStatus>: " + AdminDefaultTranslations.translateForRequest(request, ConfigInfo.STATUS, entry.mStatus) + "\n");

				}

				//check to see if we should show the date modified
				if(isNotHidden(request, MainMenu.ENTEREDDATE, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ENTEREDDATE)))
				{
					newBuffer.append("<td class=label>"
								  + "<SUB sDateModified>"
								  + ":"
								  + "</td>"
								  + "<td class=in><DIV class=in>" + fixHistoryDate(entry.mWhen, profile) + "</DIV></td>");
					newNotify.append("<SUB sDateModified>: " +  fixHistoryDate(entry.mWhen, profile) + "\n");

				}

				//add a row to the table
				newBuffer.append("</tr>");

				// FIELDS supplies the field tags to visit, and the manager's field table maps each
				// tag to its UserField.
				Hashtable fieldTable  = (Hashtable)(info.getHashtable(ConfigInfo.FIELDS));

				Hashtable localTable = manager.getFieldTable();

				if(localTable != null && fieldTable != null)
				{
					int inc=0;
					Enumeration fields = fieldTable.keys();
					while(fields.hasMoreElements())
					{
						int coldSpan = 1;

						String  fieldTag = (String) fields.nextElement();
						UserField fField = (UserField)localTable.get(fieldTag);
						if(fField != null)
						{
							if(fField.mHistory && isNotHidden(request, new Integer(fField.mId+100), passedHidden, passedWorkflow))
							{

								// For a missing value, a non-cumulative field falls back to the
								// record's current value, not to an earlier entry.
								Object entryField = entry.getUserField(bug, fField.mId);

								if(entryField == null  && fField.mHistory)
								{
									if(fField.mCumulative)
									{
										entryField = "";
									}
									else
									{
										entryField = bug.getUserField(fField.mId);
									}
								}


								if(entryField != null && (desiredHeader == null || desiredHeader.contains(new Integer(fField.mId+100))))
								{


									// Same row rule as the default layout: full-line fields close
									// a half-filled row and span three columns.
									if(fField.mFullLine)
									{
										if(inc > 0){ newBuffer.append("</tr>");}
										inc=0;
										coldSpan = 3;
									}
									else{inc++;}
									// A row is opened for the first half-width field (inc 1) and
									// for full-line fields (inc 0); a second half-width field
									// joins the row already open.
									if(inc< 2 ) { newBuffer.append("<tr class="+colorClass+">");}

									//now add the field name

									String translationString = UserField.getNameTranslation(request, fField);
									if(fField.mCumulative) translationString = translationString+ "<SUB sCumEntry>";

									newBuffer.append("<td class=label>" + translationString + ":"  + "</td>"
													 + "<td class=in colspan=" +coldSpan+"><DIV class=in>");

									String colData = convertUserField(request, profile, fField, entryField);

									newNotify.append(translationString + ": " + colData + "\n");

									if(fField.mType == 3)
									{
										colData= NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(colData, request, false, true)));
									}

									newBuffer.append(colData + "&nbsp;</DIV></td>");
									// After the first half-width field the row stays open for the
									// next field if more tags follow; otherwise the row is closed
									// and inc reset.
									if(inc == 1  && fields.hasMoreElements()){ continue; } // on a long text field
									newBuffer.append("</tr>");
									inc=0;
								}
							}
						}
					}
				}

				/****************************************************************/
				if(isNotHidden(request, MainMenu.DESCRIPTION, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.FIRSTDESCRIPTION)))
				{
					// The description gets its own full-width row with a fullLine div.
					newBuffer.append("<tr class="+colorClass+">");


					//first add the field name
					String describe = NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(entry.mDescription, request, false, true)));

					String fieldInternalId = "TF_DEFAULT22_H" + f;

					newBuffer.append("<td class=label><SUB " + fieldInternalId + ">" +
								  "<SUB sDescription>" +
								  ":" +
								  "</td>" +
								  "<td class=in colspan=3>" +
								  "<DIV class=fullLine>" + "&nbsp;" +
								  describe);
					newNotify.append("<SUB sDescription>: " + entry.mDescription   + "\n");

					if(htmlTest(entry.mDescription))
					{
						String customString = "&dBugId=" + bug.mId + "&dBugEntry=" + entry.mWhen.getTime();
						addTextFormatLinks(request, 22, fieldInternalId, customString);

					}


					newBuffer.append("</DIV></td></tr>\n");

				}
			}
			else if(historyType.equals("quick") || historyType.equals("quickTraceback"))
			{
				// Quick mode shortens names for the narrow columns: "someone@host" becomes
				// "someone@..", and any result over 15 characters is cut to 13 plus "..", so
				// "averyverylongname" becomes "averyverylong..".
				String who   = new String(entry.mWho);
				int cutPoint = who.indexOf("@");

				// The '@' must come after the first character; a name starting with '@' is left
				// whole.
				if(cutPoint > 0){ who = who.substring(0, cutPoint) + "@..";}

				if(who.length() > 15){ who = who.substring(0, 13) + "..";}

				String who2   = new String(entry.mAssignedTo);
				cutPoint = who2.indexOf("@");

				if(cutPoint > 0){ who2 = who2.substring(0, cutPoint) + "@..";}

				if(who2.length() > 15){ who2 = who2.substring(0, 13) + "..";}

				newBuffer.append("<tr>");
				newBuffer.append("<A id=\"HISTORY_" + f + "\"></A>");
				newBuffer.append("<td class=label><span class=\"historyIdNum\">[" + (f + 1) + "]</span>&nbsp;&nbsp;</td>");
				newNotify.append("[" + (f + 1) + "]    ");

				newBuffer.append("<td class=remainder colspan=4><TABLE width=100%><tr>");

				if(isNotHidden(request, MainMenu.ENTEREDBY, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ENTEREDBY)))
				{
					newBuffer.append("<td valign=top width=15%>" + "<B>" + who + "</td>");
					newNotify.append(who);
				}

				// The arrow is plain text in static renderings and an image when the selector form
				// was drawn.
				String arrowGraphic = "<SUB sTraceAssignedTo>";
				if (drawBox) {
					arrowGraphic = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceAssignedTo>\">";
				}

				newBuffer.append("<td class=label style='width: 5%;'><nobr> " + arrowGraphic + " </nobr></td>");
				newNotify.append("  ->  ");


				if(isNotHidden(request, MainMenu.ASSIGNEDTO, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ASSIGNEDTO)))
				{
					newBuffer.append("<td valign=top width=15%>" + "<B>" + who2 + "</td>");
					newNotify.append(who2);
				}

				if(isNotHidden(request, MainMenu.STATUS, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.STATUS)))
				{
					who2 = AdminDefaultTranslations.translateForRequest(request, ConfigInfo.STATUS, entry.mStatus);
					newBuffer.append("<td valign=top width=15%>" + "<B>" + who2 + "</td>");
					newNotify.append("    " + who2);
				}

				if(isNotHidden(request, MainMenu.ENTEREDDATE, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(MainMenu.ENTEREDDATE)))
				{
					newBuffer.append("<td colspan=3 valign=top NOWRAP>" + "<B>"  + fixHistoryDate(entry.mWhen, profile) + "</td>");
					newNotify.append("    " + fixHistoryDate(entry.mWhen, profile));
				}

				// In quick mode the edit link sits in the summary line; other types add it as a
				// separate row further down.
				if(allowHistoryEdit && historyType.equals("quick"))
					newBuffer.append("<td valign=top align=right NOWRAP>" +
									 "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id=" + bug.mId + "&entry=" + f + "\"><SUB sEdit></a>" +
									 "</td>");

				newBuffer.append("</tr></TABLE>");
				newBuffer.append("</tr>\n");
			}


			/************************************************************************************************/
			/*START OF TRACEBACK ENTRIES/
			/************************************************************************************************/
			StringBuffer tableEntries = new StringBuffer();
			// tableEntries and stringEntries collect the changed-field rows; they are built for
			// every history type but output only for traceback types.
			StringBuffer stringEntries = new StringBuffer();
			String substTag ="";


			try
			{
				// Builtin field values are read from BugEntry by reflection: mFieldNameTable maps
				// each field id to the name of a public BugEntry field.
				Class entryClass = Class.forName("com.other.BugEntry");

				Hashtable fieldOrder = (Hashtable)(info.getHashtable(ConfigInfo.FIELDORDER));

				// Notes have no field-order slot, so their key is added to the config's own
				// FIELDORDER table for this walk and removed again at the end of the try block.
				fieldOrder.put(""+MainMenu.NOTES, ""); // make sure it is part of the keys

				// inc becomes 1 after a SECTION key whose openSection call set fieldsChanged, and
				// stays 1 until the next SECTION key resets it.
				int inc = 0;

				Enumeration fields = fieldOrder.keys();
				while(fields.hasMoreElements())
				{
					String  tempOrder = (String)fields.nextElement();
					fieldInt = null;

					try
					{
						fieldInt = new Integer(tempOrder);

						// While inc is 1, every numeric field other than NOTES is skipped.
						if( (fieldInt.equals(MainMenu.NOTES) == false)  && inc !=0) continue;
					}
					catch(Exception e)
					{
						// Non-numeric keys that start with "SECTION" are section markers; any
						// other non-numeric key is skipped.
						if(tempOrder.indexOf("SECTION") == 0)
						{
							inc = 0;

							// The settings object hands the workflow, config, field map, record,
							// manager and properties to openSection, which reports back through
							// fieldsChanged.
							MailSettings settings = new MailSettings();

							settings.workflow = passedWorkflow;
							settings.configInfo = info;
							settings.fieldMap = passedHidden;
							settings.bug = bug;
							settings.bugManager = manager;
							settings.fieldsChanged = false;
							settings.properties = globProp;

							AdminFieldOrder.openSection(request, settings, tempOrder, "none");

							if(settings.fieldsChanged)
							{
								inc = 1;
							}
						}

						continue;
					}



					// Date and author already appear in the entry's header row.
					if(MainMenu.ENTEREDDATE.equals(fieldInt) || MainMenu.ENTEREDBY.equals(fieldInt))
					{
						continue;
					}

					if(fieldInt.intValue() < 100)
					{
						if(MainMenu.mFieldNameTable.get(fieldInt) != null)
						{
							boolean preserve = false;
							// Fields 20, 21 and 22 set preserve, which is passed to escapeHTML as
							// allowTinyhtml.
							if(fieldInt.intValue() == 22 || fieldInt.intValue() == 20 || fieldInt.intValue() == 21)
							{
								preserve  = true;
							}

							// getField throws when the name is not a public BugEntry field; the
							// outer catch logs it, and the walk for this entry stops.
							Field localField = entryClass.getField((String)MainMenu.mFieldNameTable.get(fieldInt));
							Object historyobj = localField.get(entry);

							// The notify list is resolved to user tags joined by ", " before it is
							// compared or shown.
							if(historyobj != null)
							{
								// the notification list needs to be resolved
								if(fieldInt.equals(MainMenu.NOTIFYLIST))
									historyobj = BugStruct.notifyListWithTags(bug.mContextId, historyobj.toString(), ", ");

							}

							Class fieldType = localField.getType();
							// Date fields are considered even when null, so a date cleared since
							// the last entry still produces a row with an empty value.
							boolean isDateType = fieldType.equals(Class.forName("java.util.Date"));

							if(historyobj == null && f == 0 && MainMenu.mFieldTable.get(fieldInt) != null) Class.forName("com.other.BugStruct").getField((String)MainMenu.mFieldNameTable.get(fieldInt));

							if((historyobj != null  || isDateType ) && isNotHidden(request, fieldInt, passedHidden, passedWorkflow) && (desiredHeader == null || desiredHeader.contains(fieldInt)))
							{
								String val ="";
								if(isDateType)
								{
									if(historyobj == null) val  = "";
									else val = fixHistoryDate((Date) historyobj, profile);
								}
								else
								{
									// Priorities are stored as numbers and shown as their
									// translated text; a value that cannot be parsed is shown raw.
									if(MainMenu.PRIORITY.equals(fieldInt))
									{
										try
										{
											val = priorityText(request, new Integer(historyobj.toString()));
										}
										catch(Exception p){ val = historyobj.toString();}
									}
									else if(MainMenu.PARENT.equals(fieldInt))
									{
										// The parent is stored as a Long id and shown in its
										// project's unique id form.
										val = Project.getUniqueProjectId(((Long)historyobj).longValue(), manager.mContextId);
									}
									else
									{
										val = historyobj.toString();
									}
								}

								// A row is written only when the value differs from the one seen
								// in an earlier entry, or when it first appears non-empty. Status
								// "Open" in entry 0 is shown, "Open" again in entry 1 is skipped,
								// and "Closed" in entry 2 is shown, as Open then Closed in
								// detailedTraceback.
								String checkVal = (String) lastFields.get(fieldInt);

								if( (checkVal == null && val.length() >0)
									|| ( checkVal != null && !checkVal.equals(val+""))
									)
								{
									String colData = "";


									String fieldInternalId = "TF_DEFAULT"+fieldInt.intValue()+ "_H"+f;
									String customString = null;

									// Description, attachments and notes belong to the entry
									// rather than to the record's state, so they take the other
									// branch: shown whenever non-empty, without the old value.
									if(!MainMenu.DESCRIPTION.equals(fieldInt) && !MainMenu.ATTACHMENTS.equals(fieldInt) && !MainMenu.NOTES.equals(fieldInt))
									{
										customString = "&dBugEntry="+entry.mWhen.getTime()+"&dFieldId="+ fieldInt.intValue();

										// detailedTraceback prints the previous value in gray, the
										// changed-to label, then the new value; other traceback
										// types print only the new value.
										if(historyType.equals("detailedTraceback"))
										{
											colData	= "<font color=gray>";
											if(checkVal == null || checkVal.length() == 0) colData += "\"\"";
											else colData += fixDescription(escapeHTML(checkVal, request, false, preserve));

											colData += "</font>";

											substTag = "<SUB sTraceChangedTo>";

											if (substTag.length() == 0) {
												substTag = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceChangedTo>\">";
											}
											colData = colData + "&nbsp;&nbsp;" + substTag + "&nbsp;&nbsp;";
										}

										// An empty new value prints as "" so a cleared field is
										// still visible.
										if(val.length() == 0) colData += "\"\""; // no text at all
										else
										{
											colData +="<font color=black>";
											colData +=fixDescription(escapeHTML(val, request, false, preserve));
											colData += "</font>";
										}


										// For markup-looking values the icon links carry the entry
										// time, field id and record id.
										if(htmlTest(val.toString())) addTextFormatLinks(request, fieldInt, fieldInternalId, customString + "&dBugId=" + bug.mId + "&dBugEntry=" + entry.mWhen.getTime());
									}
									else
									{
										// An empty description, note or attachment entry adds no
										// row and also skips the lastFields update below.
										if(val.length() == 0){ continue;}

										colData ="<font color=black>";
										colData += escapeHTML(val, request, false, preserve);
										colData += "</font>";

										if(htmlTest(val.toString())) addTextFormatLinks(request, 22,fieldInternalId, "&dBugId="+bug.mId+"&dBugEntry="+entry.mWhen.getTime());
									}


									// fixDescription runs on the assembled cell so remaining
									// carriage returns in the escaped values become <br>.
									colData = fixDescription(colData);

									String notifyVal = NewBug.separateTextForNotifications(request, colData);

									String title = (String)MainMenu.mTitleTable.get(fieldInt);
									if(MainMenu.ENTEREDDATE.equals(fieldInt))	title = (String)MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED);

									tableEntries.append("<tr><td class=label><SUB "+fieldInternalId+">" + title + ":" + "</td>" +
														"<td class=remainder valign=top>");

									tableEntries.append(notifyVal+"</td></tr>\r\n");

									// The text copy uses the raw value, not the escaped cell.
									stringEntries.append(title + ": " + val  + "\n");

									//clear description and notes and attachments

									if(MainMenu.DESCRIPTION.equals(fieldInt) || MainMenu.ATTACHMENTS.equals(fieldInt) || MainMenu.NOTES.equals(fieldInt)){ val = "";}
								}

								// After a description, note or attachment row the stored value is
								// "", so the same text in the next entry is shown again rather
								// than treated as unchanged.
								lastFields.put(fieldInt, val);
							}
						}

					}
					else
					{
						// Custom fields in the trace read only the entry's own map with no
						// carry-forward, so a value absent from an entry adds no row and leaves
						// lastFields as it was.
						if(entry.mUserFields != null)
						{
							// The entry map is keyed by the custom field id, the field-order key
							// minus 100.
							Object entryField = entry.mUserFields.get(new Integer(fieldInt.intValue()-100));

							UserField field = manager.getField(fieldInt.intValue()-100);
							if(field != null)
							{

								if(entryField != null && isNotHidden(request, new Integer(field.mId+100), passedHidden, passedWorkflow))
								{
									boolean preserve = false;
									if(field.mType == 3)
									{
										preserve = true;
									}

									String checkVal = null;
									checkVal = (String) lastFields.get(new Integer(field.mId+100));

									// The comparison uses the converted display text, so two raw
									// values that convert to the same text count as unchanged.
									String val = convertUserField(request, profile, field, entryField);



									// Checkbox fields (type 8) show a translated checked or
									// unchecked label instead of the raw value "on".
									if(field.mType == 8)
									{
										if(entryField.toString().equals("on")){ substTag="<SUB sCheckboxChecked>";}
										else
										{
											// An unchecked box in the first entry gets an empty
											// label and an empty previous value, so with an empty
											// substitution result it adds no row.
											if(f == 0)
											{
												substTag = "";
												checkVal = "";
											}
											else{ substTag="<SUB sCheckboxUnchecked>";}
										}

										val = HttpHandler.subst(  substTag, request, null);
									}

									String colData = "";

									substTag = "";

									String fieldInternalId = "TF_CUSTOM"+field.mId+"_H"+f;

									String customString = "&dBugId="+bug.mId+"&dBugEntry="+entry.mWhen.getTime()+"&dFieldId="+ (100+field.mId);

									// Comment and cumulative fields, like descriptions, are shown
									// whenever non-empty and never compared. Other fields follow
									// the builtin change rule, except that type 12 is written for
									// every entry in which it has a value.
									if(field.mCommentField || field.mCumulative){
										if(val.length() == 0) continue;

										colData ="<font color=black>";
										colData +=escapeHTML(val, request, false, preserve);
										colData += "</font>";

										tableEntries.append("<tr><td class=label><SUB "+fieldInternalId+">" + UserField.getNameTranslation(request, field) + ": " + "</td>" +
														"<td class=remainder valign=top>");

										colData = fixDescription(colData);

										//now do something to fix url fields
										if(field.mType != 11 &&  htmlTest(val.toString())) addTextFormatLinks(request, field.mId, fieldInternalId, customString);


										String notifyVal = NewBug.separateTextForNotifications(request, colData);

										tableEntries.append(notifyVal+"</td></tr>\r\n");
										stringEntries.append(UserField.getNameTranslation(request, field)  + ": " + val  +"\n");
									}
									else if (checkVal == null && val.length() >0 || (!(checkVal == null) && !checkVal.equals(val+"")) || field.mType == 12)
									{

										// Type 12 never gets the old-value prefix, even in
										// detailedTraceback.
										if(historyType.equals("detailedTraceback") && field.mType != 12)
										{
											colData	= "<font color=gray>";
											if((checkVal == null) || (checkVal.length() == 0)) colData += "\"\"";
											else colData += escapeHTML(checkVal,  request, false, preserve);

											colData += "</font>";


											substTag = "<SUB sTraceChangedTo>";
											if (substTag.length() == 0) {
												substTag = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceChangedTo>\">";
											}
											colData = colData + "&nbsp;&nbsp;" + substTag + "&nbsp;&nbsp;";
										}

										if(val.length() == 0) colData += "\"\""; // no text at all
										else
										{
											colData +="<font color=black>";
											// Types 9 and 10 come from convertUserField already
											// holding the linked record text, so they are appended
											// without escapeHTML.
											if(field.mType == 9 || field.mType == 10)
												colData += val;
											else
												colData +=escapeHTML(val, request, false, preserve);

											colData += "</font>";
										}

										tableEntries.append("<tr><td class=label><SUB "+fieldInternalId+">" + UserField.getNameTranslation(request, field) + ":" + "</td>" +
														"<td class=remainder valign=top>");
										colData = fixDescription(colData);

										//now do something to fix url fields
										if(field.mType != 11 &&  htmlTest(val.toString())) addTextFormatLinks(request, field.mId, fieldInternalId, customString);

										String notifyVal = NewBug.separateTextForNotifications(request, colData);

										tableEntries.append(notifyVal+"</td></tr>\r\n");
										stringEntries.append(UserField.getNameTranslation(request, field) + ": " + val  +"\n");
									}

									// The converted text becomes the previous value that the next
									// entry is compared with.
									lastFields.put(new Integer(field.mId+100), val);
								}
							}
						}
					}




				}

				// Removes the temporary NOTES key added before the walk.
				fieldOrder.remove(""+MainMenu.NOTES);
			}
			catch(Exception any)
			{
				ExceptionHandler.handleException(any);
			}


			// "raceback" matches Traceback, quickTraceback and detailedTraceback alike, whatever
			// the case of the letter before it.
			if(historyType.indexOf("raceback") >= 0 )
			{
				// quickTraceback separates the summary line from its changed-field lines in the
				// text copy.
				if(historyType.equals("quickTraceback") && stringEntries.toString().length() > 0) newNotify.append("\n");

				newBuffer.append("<tr class="+colorClass+">"
								 + "<td class=in colspan=4>"
								 + "<table " +
								 "class=view" +
								 ">" + tableEntries.toString() + "</table>"
								 + "</td></tr>\n");
				newNotify.append(stringEntries.toString());
			}

			/****************************************************************/
			/*END OF TRACEBACK ENTRIES/
			/****************************************************************/

			if(f == bug.mBugHistory.size() -1)
			{
				// On the last entry the compare buffers get the content for LatestHistoryEntry:
				// the whole entry in quick and quickTraceback, and the header row plus the
				// changed-field rows otherwise.
				if(historyType.equals("quick"))
				{
					newCompare.append(newBuffer.toString());
					tempCompare.append(newNotify.toString());
				}
				else if(historyType.equals("quickTraceback"))
				{
					// The variables are repointed, not copied, so the full entry HTML and text are
					// what get appended below.
					tableEntries = newBuffer;
					stringEntries = newNotify;
				}
				newCompare.append(tableEntries.toString());
				tempCompare.append(stringEntries.toString());
			}



			// Every type but quick gets the edit link as its own row; the link names the entry by
			// its index f.
			if(allowHistoryEdit && !historyType.equals("quick"))
			{
				newBuffer.append("<tr><td width=100% colspan=4 align=right>" +
							  "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id=" + bug.mId + "&entry=" + f + "\"><SUB sEdit></a>" +
							  "</td></tr>"
								 );
			}

			newBuffer.append("</table>\n");

			// These keys are overwritten on every pass, so the final value is the one built for
			// the last entry; if the only entry is the skipped first one they are never set.
			request.mCurrent.put("LatestHistoryEntry",
								 "\n"
												  + newCompare.toString()
															   + "</table></td></tr></table>");

			request.mCurrent.put("LatestHistoryEntryTextOnly",
								 "\n" + tempCompare.toString());

			//reverse order or normal order

			if(sortNewest)
			{
				// Newest first: inserting at the fixed start offset puts each later entry above
				// the earlier ones.
				buffer.insert(pos, newBuffer.toString());
				notifyList.insert(notePos, newNotify + "\n");
			}
			else
			{
				buffer.append(newBuffer.toString());
				notifyList.append(newNotify + "\n");
			}


		}

		// Closes HISTORY_INNER and then HISTORY.
		buffer.append("</DIV>\n");
		buffer.append("</DIV>\n");

		// The text copy is stored for notifications whatever the sort order or layout.
		request.mCurrent.put("bugHistoryTextOnly", notifyList.toString());

		return buffer.toString();
	}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute; a"b becomes
	 * a&quot;b. A null value returns null, which string concatenation at the caller prints as
	 * "null".
	 */
	private static String encodeAttributeValue(String value)
	{
		if(value == null) return null;
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

    /** includes all attachments of the bug in a string
        @param bugId /// primary key of bug to be displayed
        @param contextId /// context
    */
    public static String getAttachText(String bugId, int contextId) {
        // Plain names, without links.
        return getAttachText(bugId, contextId, false);
    }

    /** includes all attachments of the bug in a string
        @param bugId /// primary key of bug to be displayed
        @param contextId /// context
        @param editable pass true to wrap each attachment name in a link to the attachment
    */
    public static String getAttachText(String bugId, int contextId, boolean editable) {
        // Lists each named attachment, sorted by attachment number, as its short escaped name
        // followed by <br>; unnamed attachments are skipped. An empty or null list gives "".
        StringBuffer result = new StringBuffer();
        BugManager am = ContextManager.getBugManager(contextId);

        // bugId must be numeric; parseLong throws NumberFormatException otherwise.
        Vector attachments=am.getAttachments(Long.parseLong(bugId));
        if(attachments!=null&&attachments.size()>0) {
            Enumeration e=new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(am));
            while(e.hasMoreElements()) {
                AttachmentDescriptor ad=(AttachmentDescriptor)e.nextElement();
                if(ad.mOriginalFilename.length()==0) { continue; }
                String fn = getAttachShortName(ad.mOriginalFilename);
                String b1="", b2="";
                if(editable) {
                    // The link uses the stored attachment filename, while the visible text is the
                    // shortened original name.
                    b1="<A HREF=\"<SUB SHORTURL>?page=com.other.ViewAttachment&CONTEXT="+contextId+"&attachment="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>\" target=\"_blank\">";
                    b2="</A>\r\n";
                }
                result.append(b1+escapeHtml(fn)+b2+"<br>\r\n");
            }
        }
        return result.toString();
    }

    /** removes the path info of the filename and strips its spaces
     */
    public static String getAttachShortName(String fullPathname) {
        // Keeps only the part after the last '/', or after the last '\' when there is no '/':
        // "C:\docs\my file.txt" gives "my file.txt" before the space step, and "dir/sub\x" gives
        // "sub\x". A name ending in a separator yields "".
        int pos = fullPathname.lastIndexOf("/");
        if(pos==-1) { pos = fullPathname.lastIndexOf("\\"); }
        if(pos!=-1 && fullPathname.length()>pos) {
            fullPathname = fullPathname.substring(pos + 1);
        }
        // RegexUtil.replaceAll gets a single space as the pattern and an empty replacement.
        return RegexUtil.replaceAll(fullPathname, " ", "");
    }

    private static String escapeHtml(String text) {
        // Null passes through; only the five characters below are replaced, for example "a<b"
        // gives "a&lt;b".
        if (text == null) { return null; }
        StringBuffer out = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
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

    /** creates the html that displays the attachments of the bug
        @param contextId /// context
        @param editable pass true to be able to edit the attachments of a bug
    */
    public static String getAttachTable(Request request, String bugId, int contextId, boolean editable, UserProfile up) {
        // Defaults anonymous to false.
        return getAttachTable(request, bugId,contextId, editable, false, up);
    }

    /** creates the html that displays the attachments of the bug
        @param contextId /// context
        @param editable pass true to be able to edit the attachments of a bug
        @param anonymous pass true if the attachment table is displayed in an anonymous context
    */
    public static String getAttachTable(Request request, String bugId, int contextId, boolean editable, boolean anonymous, UserProfile up) {
        // Resolves the context id to its BugManager, which is passed as the AttachmentManager.
        return getAttachTable(request, bugId,ContextManager.getBugManager(contextId),editable, anonymous, up);
    }

    /** creates the html that displays the attachments of the bug
        @param editable pass true to be able to edit the attachments of a bug
        @param anonymous pass true if the attachment table is displayed in an anonymous context
    */
    public static String getAttachTable(Request request, String bugId, AttachmentManager am, boolean editable, boolean anonymous, UserProfile up) {
        // Builds the folder-based attachment view. Besides SB, getFolderTable fills infoTR with
        // one info row per file, infoTRImg with the hidden per-attachment tables and infoScript
        // with client calls; textAttachmentList gets an indented text tree stored as
        // TEXTONLYATTACHMENTLIST.
        long s = System.currentTimeMillis();
        // timing figures; collected but not part of the returned html
        StringBuffer sb=new StringBuffer();
        double dStart=-1;
        NumberFormat formatter = new DecimalFormat("0.00");
        // The global oldAttachmentModel flag switches to the flat list of getAttachTableOld.
        if(ContextManager.getGlobalProperties(0).getProperty("oldAttachmentModel")!=null) {
            return getAttachTableOld(request, bugId, am, editable, anonymous, up);
        }
        Properties gp = ContextManager.getGlobalProperties(request);
        boolean hideComment = false;
        // A flag counts as set when present and neither "" nor "0"; the same test recurs in the
        // attachment methods below.
        if(gp.getProperty("attachmentHideComment")!=null && !"".equals(gp.getProperty("attachmentHideComment")) && !"0".equals(gp.getProperty("attachmentHideComment"))) {
            hideComment = true;
        }
        boolean hideVersion = false;
        if(gp.getProperty("attachmentHideVersion")!=null && !"".equals(gp.getProperty("attachmentHideVersion")) && !"0".equals(gp.getProperty("attachmentHideVersion"))) {
            hideVersion = true;
        }
        StringBuffer SB = new StringBuffer();
        StringBuffer textAttachmentList = new StringBuffer();
        Vector attachments=am.getAttachments(Long.parseLong(bugId));
        // A null list is replaced by an empty one so the sort and the size checks below work.
        if (attachments == null){
            attachments = new Vector();
        }
        // With no attachments the table is still built when editable or in PASSIT mode, showing an
        // empty folder tree; otherwise SB stays empty and an empty text list is stored.
        if((attachments!=null&&attachments.size()>0) || editable || ServerConstants.PASSIT) {
            SortedEnumeration sortEnum = new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(am));
            // The sorted vector is used for numbering and passed down to the folder walk.
            Vector attachmentVector = sortEnum.getAsVector();

            // maps each attachment to its 1-based position
            Hashtable numberCache = new Hashtable();
            int labelIndex = 1;
            long aEnd = System.currentTimeMillis();
            sb.append("A: "+formatter.format((aEnd-s)/1000.0));
            // numberCache gives each attachment its 1-based position in sorted order; these
            // numbers become the attachFile, showAttachFile and rowAttach element ids and the
            // lists passed to selectFolder. Three attachments get 1, 2 and 3.
            for(int i=1; i<=attachmentVector.size(); i++){
                numberCache.put(attachmentVector.get(i-1),new Long(i));
            }

            // Dates in this view use the user's short date format without time.
            SimpleDateFormat fmt=getShortDateFormat(up);

            String hideLinks = request.getAttribute("HideLinks");
            boolean hl = false;
            if (hideLinks != null && hideLinks.length()!=0 && hideLinks.compareTo("true")==0) {
                hl = true;
            }

            SB.append("<div id=updatedAttach style=\"color:red;display:none;width:100%;text-align:center;\"><SUB sAttachmentUpdated></div>");
            SB.append("<div id=AttachmentManager>\r\n<table class=\"attachmentHolder\" frame=\"hsides\" rules=\"groups\">\r\n");
            SB.append("<colgroup align=\"left\" width=\"33%\"><colgroup align=\"left\">\r\n");
            SB.append("<tr><td><table class=\"attachment\" cellpadding=0 cellspacing=0>\r\n");
            SB.append("<thead><tr><th style=\"border-right:none\"><a name=\"AttachmentManager\"></a>");

            // Interactive mode shows the folder tree on the left and a separate info table on the
            // right, driven by script. HideLinks, clone setup and the VAB_INDEX page instead
            // render a static table in which each file row carries its own columns.
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null && request.mCurrent.get("VAB_INDEX") == null) {
                SB.append("<img id=showAttachImg src=\"<SUB REVISIONPREFIX>com/other/text.gif\" style=\"float:right;\" onclick=\"showAttachInFolder();\" title=\"Click to show attachment files in the folder list below\"><img id=hideAttachImg src=\"<SUB REVISIONPREFIX>com/other/folder.gif\" style=\"float:right;display:none;\" onclick=\"hideAttachInFolder();\" title=\"Click to hide attachment files in the folder list below\">");
            }
            SB.append("Folders</th>");
            // Static mode puts the column headers in the folder table itself; the clone page adds
            // a clone column.
            if (hl || request.mCurrent.get("cloneBugSetup") != null || request.mCurrent.get("VAB_INDEX") != null) { 
                SB.append("<th style=\"border-left:1px solid black;\">");
                if(request.mCurrent.get("cloneBugSetup") != null){
                    SB.append("<SUB sClone></th><th>");
                }                
                String VERSTR = (hideVersion==true) ? "" : "<th><SUB sAttachmentVersion></th>";  
                SB.append("<SUB sAttachmentComment></th><th><SUB sAttachmentSize></th>"+VERSTR+"<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th>");
            }
            SB.append("</tr></thead>\r\n"); 
            SB.append("<tbody>");
            if (hl || request.mCurrent.get("cloneBugSetup") != null || request.mCurrent.get("VAB_INDEX") != null) { 
            } else {
                // Interactive mode gets one hidden popup menu of folder actions, opened from the
                // Edit label's mouseover handler in each folder row.
                SB.append("<tr><td style=\"padding:0pt;white-space:nowrap;\">\r\n");
                SB.append("<div id=attachFolderEditMenu style=\"display:none;position:absolute;background:white;\">"); 
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=editFolderCreate onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"createSubFolder();\"><td>Create Sub Folder</td></tr></table></div>");
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;\"><tr id=editFolderRename onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"renameFolder();\"><td>Rename Folder</td></tr></table></div>");
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;border-bottom:none;\"><tr id=EditFolderDelete onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"deleteFolder();\"><td>Delete Folder</td></tr></table></div>");
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=EditFolderGlobal onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"globalFolder();\"><td>Global</td></tr></table></div>");
                SB.append("</div>");
            }

            StringBuffer infoTR = new StringBuffer();
            StringBuffer infoTRImg = new StringBuffer();
            StringBuffer infoScript = new StringBuffer();
            // The script creates an AttachmentManager client object; the folder and attachment
            // calls added later refer to it as am.
            infoScript.append("<script language=JavaScript>var am=new AttachmentManager();var attachment;");
            if(editable) {
                infoScript.append("am.setAttachmentsEditable(true);");
                String s1b = "true";
                // Folder editing is limited to administrators when attachmentFolderEditAdminOnly
                // is set to anything but "" or "0".
                if (gp.getProperty("attachmentFolderEditAdminOnly")!=null) {
                    String _createfolder = gp.getProperty("attachmentFolderEditAdminOnly");
                    if (_createfolder.length()>0 && !"0".equals(_createfolder)) {
                       if (request.mLongTerm.get("ADMIN") == null) {
                           s1b = "false";
                       }
                    }
                }
                infoScript.append("am.setFoldersEditable("+s1b+");");
                if (request.mLongTerm.get("ADMIN") != null) {
                    // emitted before am.refreshHtml is appended
                    infoScript.append("am.setGlobalEditable(true);");
                }
            }

            if (hideComment) { 
                infoScript.append("am.setHideComments(true);");
            }
            if (hideVersion) {
                infoScript.append("am.setHideVersion(true);");
            }

            double tb = (System.currentTimeMillis()-aEnd)/1000.0;
            sb.append(", B: "+formatter.format(tb));
            long cStart = System.currentTimeMillis();
            // getFolderTable returns the number of folders drawn, stored below in numFolder.
            int i = getFolderTable(Long.parseLong(bugId), request, attachmentVector, numberCache, am, fmt, editable, anonymous, SB, textAttachmentList, infoTR, infoTRImg, infoScript, hl);

            // refreshHtml is appended after all addFolder, addAttachment and addVersion calls, so
            // the client has the full set when it redraws.
            infoScript.append("am.refreshHtml();</script>");

            double tc = (System.currentTimeMillis()-cStart)/1000.0;
            sb.append(", C: "+formatter.format(tc));
            dStart = System.currentTimeMillis();

            // Closes the row opened in the tbody above for the folder tree.
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null  && request.mCurrent.get("VAB_INDEX") == null) {
                SB.append("</td></tr>"); // end of folder table row created in getFolderTable
            }
            SB.append("</tbody></table></td>\r\n");
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null  && request.mCurrent.get("VAB_INDEX") == null) {
                SB.append("<td><table class=\"attachment\" id=\"attachmentInfoTable\" cellspacing=0 cellpadding=0>");
                SB.append("<thead><tr><th>Name</th><th><SUB sAttachmentSize></th>");
                if (hideVersion==false) {SB.append("<th><SUB sAttachmentVersion></th>"); } 
                SB.append("<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th></tr></thead>\r\n");
                SB.append("<tbody>\r\n");
                // Five columns, or four when versions are hidden, so the empty-folder message
                // spans the whole table.
                int span = 5;
                if (hideVersion==true) {span = span-1; } 
                SB.append("<tr id=\"attachFolderEmpty\" style=\"display:none\"><td colspan="+span+"><SUB sAttachmentFolderEmpty></td></tr>\r\n");
                SB.append(infoTR);
                SB.append("</tbody></table>\r\n");
                SB.append(infoTRImg);
                SB.append("</td>");
            }
            SB.append("</tr>"); //end of row containing folder and non-folder tables
            SB.append("</table>\r\n");
            // onclick of first folder, must go after html
            infoScript.append("<script language=\"JavaScript\">if (document.createElement) {  // unit test cases fail calling onclick without this \n  document.getElementById('attachFolder1').onclick();\n}\n</script>\r\n");
            
            // numAttach and numFolder record how many numbered attachment and folder inputs the
            // page holds.
            SB.append("<input name=numAttach type=hidden value="+attachmentVector.size()+">");
            SB.append("<input name=numFolder type=hidden value="+i+">");
            SB.append("</div>\r\n");

            // PASSIT read-only views get an Add link to this page, anchored at the attachment
            // section.
            if(editable==false && ServerConstants.PASSIT==true) {
                    SB.append("<br><a href=\"<SUB URLADD>&page=com.other.ModifyBug&bugId="+bugId+"#AttachmentManager\">Add</a>\r\n");
            }
            // The script goes out only in interactive mode; the static renderings have no client
            // objects.
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null  && request.mCurrent.get("VAB_INDEX") == null) { 
                SB.append(infoScript);
            }
        }
        double td = (System.currentTimeMillis()-dStart)/1000.0;
        sb.append(", D: "+formatter.format(td));
        // Stored whether or not a table was built.
        request.mCurrent.put("TEXTONLYATTACHMENTLIST",textAttachmentList.toString());

        return SB.toString();
    }//_getAttachTable

    /**
     * Flat list used when oldAttachmentModel is set: each attachment gets a date cell, view and
     * save links, size and uploader, an edit or clone cell when editable, and an optional comment
     * row. Each new row is put in front of the earlier ones, so the output runs from the
     * highest-numbered attachment to the lowest.
     */
    public static String getAttachTableOld(Request request, String bugId, AttachmentManager am, boolean editable, boolean anonymous, UserProfile up) {
        StringBuffer sb=new StringBuffer();
        StringBuffer sb1=new StringBuffer();
        Vector attachments = am.getAttachments(Long.parseLong(bugId));
        int attachIndex = 1;
        if((attachments!=null&&attachments.size()>0)) {
            DateFormat fmt=getShortDateTimeFormat(up);
            Enumeration e=new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(am));
            while(e.hasMoreElements()) {
                StringBuffer tr = new StringBuffer();
                StringBuffer tsb1=new StringBuffer();
                AttachmentDescriptor ad=(AttachmentDescriptor)e.nextElement();
                // attachIndex advances for unnamed attachments too, so clone input numbers match
                // sorted positions.
                if(ad.mOriginalFilename.length()==0) { attachIndex++; continue; }
                String fn = getAttachShortName(ad.mOriginalFilename);
                tsb1.append(fn);
                String fnHtml = escapeHtml(fn);
                tr.append("<tr>");
                tr.append("<td nowrap valign=top>");
                if(ad.mAttachmentDate!=null) {
                    tr.append(" "+fmt.format(ad.mAttachmentDate)+" ");
                }
                // Anonymous pages use the anonymous viewer instead of the manager's page.
                String viewAttachmentPage = am.getViewAttachmentPage();
                if (anonymous) {
                    viewAttachmentPage = "com.other.AnonViewAttach";
                }
                tr.append("</td>");
                tr.append("\r\n<td nowrap valign=top>");
                tr.append("\r\n<A HREF=\"<SUB SHORTURL>?page="+viewAttachmentPage+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename
                                   +"<SUB SESSION><SUB RANDOM>\" target=\"_blank\">"+fnHtml+"</A> ");
                tr.append("\r\n<A HREF=\"<SUB SHORTURL>?page="+viewAttachmentPage+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename
                                   +"<SUB SESSION><SUB RANDOM>&BINARY=1\" target=\"_blank\">[Save]</a>");
                // Size in whole kilobytes by integer division: 2048 bytes gives "(2KB) " and 500
                // gives "(0KB) "; a negative size keeps "(?KB)".
                String s1 = "(?KB)"; // default if the filesize can't be retrieved
                long fsize=ad.getFileSize();
                if (fsize >=0) {
                    s1 = "("+(fsize/1024)+"KB) ";
                }
                tr.append(s1);
                if (ad.mCreatedBy != null) {
                    tr.append(" ["+escapeHtml(ad.mCreatedBy)+"] ");
                }
                tr.append("</td>");               
                if(editable) {
                    String editAttachmentPage = am.getEditAttachmentPage();
                    // Outside clone setup the edit link opens a centered 640x200 popup; during
                    // clone setup a checkbox named cloneAttachment<n> selects the attachment
                    // instead.
                    if(request.mCurrent.get("cloneBugSetup") == null) {
                        String editURL = "<SUB SHORTURL>?page="+editAttachmentPage
                        +"&CONTEXT="+am.getContextId()+"&attId="+ad.mAttachmentFilename+"<SUB SESSION>";
                        tr.append("\r\n<td align=right>[<A target=\"_blank\" HREF=\""+editURL+"\" "+
                           "onclick=\"window.open('"+editURL+"','_blank','scrollbars=no,width=640,height=200,left='+((screen.width-640)/2)+',top='+((screen.height-200)/2));return false;\""
                        +"><SUB sEdit></A>]</td>");
                   } else {
                        tr.append("<td align=left><input type=checkbox name=cloneAttachment"+attachIndex+" value=\""+ad.mAttachmentFilename+"\"><B><SUB sClone>:</B> "+fnHtml+"</td>");
                    }
                }            
                tr.append("</tr>");

                // The comment row is added only for a non-empty comment; during clone setup an
                // attachment without one still gets an empty comment input.
                if(ad.mComment!=null && ad.mComment.length()>0) {
                    tr.append("<tr>");
                    tr.append("<td></td>");

                    if((ad.mComment!=null)) {
                        tr.append("\r\n<td>"+escapeHtml(ad.mComment)+"</td>");
                        tsb1.append("-"+ad.mComment);
                    } else {
                        tr.append("\r\n<td></td>");
                    }                
                    if(editable){
                        if(request.mCurrent.get("cloneBugSetup") != null){
                            tr.append("\r\n<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attachIndex+" value=\""+escapeHtml(ad.mComment)+"\"></td>");                            
                        }else{
                             tr.append("<td></td>");   
                        }
                    }   
                    tr.append("</tr>");
                } else {
                    if(request.mCurrent.get("cloneBugSetup") != null) {
                        tr.append("<td></td>");
                        tr.append("<td></td>");  
                        tr.append("<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attachIndex+"></td>");                            
                    }
                }
                    
                tsb1.append("\n");
                // each new entry goes in front of the earlier ones
                sb=tr.append(sb.toString());
                sb1=tsb1.append(sb1.toString());
                attachIndex++;
            }
            // The table wrapper is added once all rows are in place.
            sb.insert(0, "<table class=view>");
            sb.append("</table>");
        }
        // The text list holds one line per attachment: the name, then "-comment" when there is
        // one.
        request.mCurrent.put("TEXTONLYATTACHMENTLIST",sb1.toString());
        return sb.toString();
    }//getAttachTableOld

    /** builds the folder tree of the bug's attachments through getFolderTableHtml and returns its result
    */
    public static int getFolderTable(long bugId, Request request, Vector attachments, Hashtable attachNumbers, AttachmentManager attachmentManager, SimpleDateFormat fmt, boolean editable, boolean anonymous, StringBuffer SB, StringBuffer textAttachmentList, StringBuffer infoTR, StringBuffer infoTRImg, StringBuffer infoScript, boolean hl) {
        // Returns the number of folders drawn, or 0 when the root cannot be loaded; any exception
        // from the root lookup is swallowed.
        int i = 0;
        AttachmentFolder root;
        try {
            root = attachmentManager.getAttachmentFolderRoot(bugId, attachments);
        } catch (Exception e1) {
            root = null;
        }
        if (root != null) {
            int rc=getFolderTableHtml(request, attachments, attachNumbers, attachmentManager, fmt, editable, anonymous, SB, textAttachmentList, infoTR, infoTRImg, infoScript, root, root, i, 0, hl);
            i+=rc;
        }
        return(i);
    }
    /**
     * Draws one folder, recurses into its children in sorted order, then lists its own files
     * through getAttachTableHtml. AI_Count is the folder counter: each folder takes the next
     * number on entry and the method returns the last number used. A root holding A (with child
     * A1) and B numbers them root 1, A 2, A1 3, B 4 and returns 4; the page script clicks
     * attachFolder1, the root.
     */
    public static int getFolderTableHtml( Request AI_Request, Vector AD_FileVector,
                                   Hashtable ALh_Attach, AttachmentManager AX_Attach,
                                   SimpleDateFormat AS_Formatter, boolean AZ_Modify,
                                   boolean AZ_Anon, StringBuffer AS_div,
                                   StringBuffer AS_Txt, StringBuffer AS_Table,
                                   StringBuffer AS_Hidden, StringBuffer AS_Script,
                                   AttachmentFolder ALA_RootFolder, AttachmentFolder AL_Folder,
                                   int AI_Count, int AI_Lvl, boolean AZ_Email )
    {
        // Sort the list of child objects.
        SortedEnumeration AL_Children = new SortedEnumeration( AL_Folder.getFolderList().elements(), new FolderSortComparator( AX_Attach ) );
        // Children are sorted with FolderSortComparator before numbering, so numbers follow
        // display order.
        Vector AL_ChildVector = AL_Children.getAsVector();
        
        //  Indentation for the current level.
        StringBuffer AS_Levels_div = new StringBuffer();
        StringBuffer AS_Levels_Txt = new StringBuffer();
        
        // Update the script.
        AS_Script.append( "am.addFolder(new Folder("+ AL_Folder.mFolderId +",\""+ escapeJs( AL_Folder.mFolderName ) +"\","+ AL_Folder.mParentFolderId + ( AL_Folder.mGlobal ? ",true" : ",false" ) +"));\r\n" );
        
        // Add the tree spacers.
        for ( int i=0; i<AI_Lvl; i++ )
        {
            AS_Levels_div.append( "<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> " );
            AS_Levels_Txt.append( "       " );
        }
        
        // Incremented before use, so the first folder is 1.
        AI_Count++;
        
        // Interactive mode records the real folder id in folderId<n>; static modes wrap the folder
        // in its own table row instead.
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
        {
            AS_div.append( "<input name=folderId"+ AI_Count +" type=hidden value=\""+ AL_Folder.mFolderId +"\">\r\n" );
        }
        else
        {
            AS_div.append( "<tr><td style=\"vertical-align:top;white-space:nowrap;\">" );
        }
        
        // Build a list of the files in this folder for the click operation.
        Vector AL_FileList = AL_Folder.getAttachmentList();
                   
        //  Add this tree.
        AS_div.append( "<div id=\"attachFolder"+ AI_Count +"\" " );
        
        // The click handler receives this folder's attachment numbers, as in selectFolder(2,[3,5])
        // for a folder holding attachments 3 and 5; clone setup gets no handler.
        if( AI_Request.mCurrent.get("cloneBugSetup") == null )
            AS_div.append( "onClick=\"selectFolder("+ AI_Count +",[" );
        
        if( AI_Request.mCurrent.get("cloneBugSetup") == null )
        {
            for ( int i=0; i<AL_FileList.size(); i++ )
            {
                // Numbers come from the map built in getAttachTable; a file missing from it prints
                // "null".
                AS_div.append( (Long)ALh_Attach.get( (AttachmentDescriptor)AL_FileList.get(i) ) );
                
                if ( i < AL_FileList.size() - 1 )
                {
                    AS_div.append( "," );
                }
            }
            AS_div.append( "]);\" " );
        }
        
        AS_div.append( "style=\"padding:0px 8px 0px 8px;cursor:pointer;position:relative;\">" );
        
        AS_div.append( AS_Levels_div );
        AS_Txt.append( AS_Levels_Txt );
        
        //  In the interactive view, show the toggle icon.
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
        {
            String AS_Class = "";
            
            // If there are no descendent items, hide the toggle icon.
            if ( AL_ChildVector.size() == 0 && AL_FileList.size() == 0 )
            {
                AS_Class = " style=\"visibility:hidden\"";
            }
            AS_div.append( "<img name=toggleFolder"+ AI_Count +"_IMG" +" src=\"<SUB REVISIONPREFIX>com/other/" );
            
            // Only the top level starts expanded with a minus icon; deeper levels start collapsed.
            if ( AI_Lvl == 0 )
            {
                AS_div.append( "minus_black.gif" );
            }
            else
            {
                AS_div.append( "plus_black.gif" );
            }
            AS_div.append( "\" onClick=\"toggleInnerSection('"+ "toggleFolder"+ AI_Count +"');\"" + AS_Class + "> " );
        }
        
        //  Add the folder icon.
        AS_div.append( "<img src=\"" );
        // Email views reference the icon as an inline cid: part unless anonymous.
        if( AZ_Email && !AZ_Anon )
            AS_div.append( "cid:folder.gif" );
        else
            AS_div.append( "<SUB REVISIONPREFIX>com/other/folder.gif" );
        AS_div.append( "\"> "+ escapeHtml( AL_Folder.mFolderName ) );
        
        // The text tree marks folders with [FLDR], indented seven spaces per level.
        AS_Txt.append( "[FLDR] "+ AL_Folder.mFolderName +"\n" );
        
        //  Add the additional controls if modify is enabled.
        if ( AZ_Modify && AI_Request.mCurrent.get("cloneBugSetup") == null )
        {
            AS_div.append( "<div style=\"display:inline;text-align:right;position:absolute;top:0pt;right:0pt;\" onmouseover=\"showEditFolderMenu("+ AI_Count +");\" onmouseout=\"hideEditFolder("+ AI_Count +");\">" );
            
            //  Add the edit label.
            AS_div.append( "Edit</div>\r\n" );
        }
        AS_div.append( "</div>" );
    
        // Interactive mode nests the children inside a collapsible inner div; static modes end the
        // table row here and let children follow as rows.
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
        {
            //  Open the inner div holding the folder's contents.
            AS_div.append( "<div id=toggleFolder"+ AI_Count +"_INNER style=\"display:" );
            if ( AI_Lvl == 0 )
            {
                AS_div.append( "block" );
            }
            else
            {
                AS_div.append( "none" );
            }
            AS_div.append( "\">" );
        }
        else
            AS_div.append( "</td><td colspan=5></td></tr>\r\n" );

        // Each folder gets empty editedFolder<n> and deletedFolder<n> inputs that the page script
        // can fill.
        AS_Hidden.append( "<input name=editedFolder"+ AI_Count +" type=hidden value=\"\">" );
        AS_Hidden.append( "<input name=deletedFolder"+ AI_Count +" type=hidden value=\"\">" );

        // Update each of the inner objects.
        for( int i=0; i<AL_ChildVector.size(); i++ )
        {
            // The returned counter is carried forward so numbering continues across siblings and
            // their subtrees.
            AI_Count = getFolderTableHtml( AI_Request, AD_FileVector, ALh_Attach, AX_Attach, AS_Formatter, AZ_Modify, AZ_Anon, AS_div, AS_Txt,
                                    AS_Table, AS_Hidden, AS_Script, ALA_RootFolder, (AttachmentFolder)AL_ChildVector.get(i), AI_Count, AI_Lvl+1, AZ_Email );
        }

        // Output the files in the current folder.
        getAttachTableHtml( AI_Request, AL_Folder.getAttachmentList(), ALh_Attach, AX_Attach, AS_Formatter, AZ_Modify, AZ_Anon, AS_div, AS_Txt,
                                    AS_Table, AS_Hidden, AS_Script, ALA_RootFolder, AL_Folder, AI_Lvl+1, AZ_Email );
        
        // Closes the inner div opened above.
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
            AS_div.append( "</div>\r\n");
        
        // The last folder number used, counting this folder and everything below it.
        return AI_Count;
    }
    
    // Method to get the folder move menu.
    public static String getFolderMoveHtml( AttachmentFolder AL_RootFolder, AttachmentFolder AL_Selected, String AS_Field, int AI_Lvl, boolean AZ_Real )
    {
        // Builds a folder select for moving, options indented two &nbsp; per level. With AZ_Real
        // false the selected folder and its whole subtree are left out and its parent is
        // preselected; with AZ_Real true every folder is listed and the selected one preselected.
        StringBuffer AS_Table = new StringBuffer();
        String AS_Separator = "";
        
        //  If this is the root, add a drop down container.
        if ( AI_Lvl == 0 && AS_Field != "" )
        {
            // Only the top-level call, which passes the field name, opens and closes the select;
            // recursive calls pass the literal "", and the test compares by reference.
            AS_Table.append( "<select class=formInput name=\""+ AS_Field +"\">" );
        }
        
        // Add spaces for the current level.
        for ( int i=0; i<AI_Lvl; i++ )
        {
            AS_Separator = AS_Separator.concat( "&nbsp;&nbsp;" );
        }
        
        // Add the current item.
        if ( AL_RootFolder != AL_Selected || AZ_Real )
        {
            AS_Table.append( "<option value=\""+ AL_RootFolder.mFolderId +"\"" );
            
            // Preselected: the parent of the selected folder when moving it, a folder with id 0 or
            // less when the selected folder's parent id is 0 or less, or the selected folder
            // itself in AZ_Real mode.
            if ( ( !AZ_Real && AL_Selected.mParentFolderId > 0 && AL_Selected.mParentFolderId == AL_RootFolder.mFolderId )
                    || ( AL_Selected.mParentFolderId <= 0 && AL_RootFolder.mFolderId <= 0 )
                    || ( AZ_Real && AL_Selected == AL_RootFolder ) )
            {
                AS_Table.append( " selected" );
            }
            
            AS_Table.append( ">"+ AS_Separator + AL_RootFolder.mFolderName );
        
            // Add each of the inner items.
            // Sort the list of child objects.
            SortedEnumeration AL_Children = new SortedEnumeration( AL_RootFolder.getFolderList().elements(), new FolderSortComparator( null ) );
            // Children are sorted with a manager-less comparator, and each adds its own options
            // recursively.
            Vector AL_ChildVector = AL_Children.getAsVector();
            for ( int i=0; i<AL_ChildVector.size(); i++ )
            {
                AS_Table.append( getFolderMoveHtml( (AttachmentFolder)AL_ChildVector.get(i), AL_Selected, "", AI_Lvl+1, AZ_Real ) );
            }
        }
        
        //  If this is the root, close the drop down container.
        if ( AI_Lvl == 0 && AS_Field != "" )
        {
            AS_Table.append( "</select>" );
        }

        //  Return the result.
        return AS_Table.toString();
    }
    
    public static int getAttachTableHtml( Request AI_Request, Vector AD_FileVector,
                                   Hashtable ALh_Attach, AttachmentManager AX_Attach,
                                   SimpleDateFormat AS_Formatter, boolean AZ_Modify,
                                   boolean AZ_Anon, StringBuffer AS_div,
                                   StringBuffer AS_Txt, StringBuffer AS_Table,
                                   StringBuffer AS_Hidden, StringBuffer AS_Script,
                                   AttachmentFolder ALA_RootFolder, AttachmentFolder ALA_Folder,
                                   int AI_Lvl, boolean AZ_Email )
    {
        // Returns 1 in every case; the real output goes into the buffers passed in.
        int AI_ReturnValue = 1;

        // Sort the list of attachments.
        SortedEnumeration AL_Attach = new SortedEnumeration( AD_FileVector.elements(), new AttachmentNumberComparer( AX_Attach ) );
        // The files are re-sorted by attachment number here whatever order they arrive in.
        AD_FileVector = AL_Attach.getAsVector();
        
        StringBuffer AS_Levels_div = new StringBuffer();
        StringBuffer AS_Levels_Txt = new StringBuffer();
        
        // Add the tree spacers.
        for ( int i=0; i<AI_Lvl; i++ )
        {
            AS_Levels_div.append( "<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> " );
            AS_Levels_Txt.append( "       " );
        }
        
        // A folder without files only gets its spacers computed; nothing is written.
        if ( AD_FileVector.size() > 0 )
        {
            // A value of 1 means the column is hidden.
            int AI_ShowComment = 0;
            int AI_ShowVersion = 0;
            
            Properties AL_Properties = ContextManager.getGlobalProperties( AI_Request );
            
            // AI_ShowComment and AI_ShowVersion are 1 when the matching hide flag is set and 0
            // when the column is shown.
            if( AL_Properties.getProperty( "attachmentHideComment" ) != null && !"".equals( AL_Properties.getProperty( "attachmentHideComment" ) ) && !"0".equals( AL_Properties.getProperty( "attachmentHideComment" ) ) )
            {
                AI_ShowComment = 1;
            }
            if( AL_Properties.getProperty( "attachmentHideVersion" ) != null && !"".equals( AL_Properties.getProperty( "attachmentHideVersion" ) ) && !"0".equals( AL_Properties.getProperty( "attachmentHideVersion" ) ) )
            {
                AI_ShowVersion = 1;
            }
            
            //  Add this level's attachments.
            for ( int j=AD_FileVector.size()-1; j>=0; j-- )
            {
                // Walked from the end, so the highest attachment number is written first.
                AttachmentDescriptor AD_File = (AttachmentDescriptor) AD_FileVector.get( j );
                
                //  If this file has a name...
                if ( AD_File.mOriginalFilename.length() != 0 )
                {
                    // The number ties this file's tree row, info row and hidden detail table
                    // together.
                    Long AI_File = (Long)ALh_Attach.get( AD_File );
                    
                    // Static renderings start each file as its own table row.
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_div.append( "<tr><td style=\"vertical-align:top;white-space:nowrap;\">" );
                    
                    // The comment is copied with new String, which needs a non-null mComment;
                    // double quotes are then removed before HTML escaping, for use in the alt and
                    // title attributes.
                    String AS_Comment = new String( AD_File.mComment );
                    AS_Comment = escapeHtml( AS_Comment.replaceAll( "\"", "" ) );
                    
                    //  Add the new file div.
                    AS_div.append( "<div id=\"attachFile"+ AI_File + "\" " );
                    
                    if( AI_Request.mCurrent.get("cloneBugSetup") == null )
                        AS_div.append( "onClick=\"selectFile("+ AI_File +");\" " );
                    
                    AS_div.append( "style=\"padding:0px 8px 0px 8px;cursor:pointer;" );
                    
                    // In interactive mode file rows start hidden; the folder's selectFolder
                    // handler receives their numbers.
                    if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
                        AS_div.append( "display:none;" );
                    
                    AS_div.append( "\">" );
                    
                    AS_div.append( AS_Levels_div );
                    
                    String AS_Image;
                    
                    if( AZ_Email && !AZ_Anon )
                        AS_Image = "cid:text.gif";
                    else
                        AS_Image = "<SUB REVISIONPREFIX>com/other/text.gif";
                    
                    // The anonymous viewer replaces the manager's view page for the tree link; the
                    // info-table link below keeps the manager's page.
                    String AS_Page = AX_Attach.getViewAttachmentPage();
                    if ( AZ_Anon )
                        AS_Page = "com.other.AnonViewAttach";
                    
                    // Interactive rows show an invisible icon for alignment; static rows link the
                    // file directly.
                    if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
                        //  Add a hidden placeholder icon.
                        AS_div.append( "<img src=\""+ AS_Image + "\" style=\"visibility:hidden\"> " );
                    else
                        //  Add the new file attachment link.
                        AS_div.append( "<a href=\"<SUB SHORTURL>?page=" + AS_Page + "&CONTEXT=" + AX_Attach.getContextId() + "&attachment=" + AD_File.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" style=\"{color:black;font-weight:normal;text-decoration:none}\">" );
                    
                    //  Add the new file icon/name.
                    AS_div.append( "<img src=\""+ AS_Image + "\" alt=\"" + AS_Comment + "\" title=\"" + AS_Comment + "\" border=0> " + escapeHtml( AD_File.mOriginalFilename ) );
                    
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_div.append( "</a>" );
                    
                    AS_div.append( "</div>" );
                    
                    AS_Txt.append( AS_Levels_Txt + "[FILE] "+ AD_File.mOriginalFilename );
                    if( AI_ShowComment == 0 && AD_File.mComment != null && AD_File.mComment.length() > 0 )
                        AS_Txt.append( " : "+ AD_File.mComment );
                    if( AI_ShowVersion == 0 && AD_File.mVersion != null && AD_File.mVersion.length() > 0 )
                        AS_Txt.append( " ("+ AD_File.mVersion +")" );
                    
                    AS_Txt.append( "\n" );
                    
                    // The info row id showAttachFile<n> matches the file number, and clicking it
                    // calls selectAttach with that number.
                    AS_Table.append( "<tr id=showAttachFile"+ AI_File + " style=\"" );
                    if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
                        AS_Table.append( "display:none;" );
                    AS_Table.append( "cursor:pointer;\" onClick=\"selectAttach("+ AI_File +");\">" );
                    
                    //  Add the new file attachment link.
                    AS_Table.append( "<td valign=top>" );
                    // Static renderings link the name in the info row too.
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_Table.append( "<a href=\"<SUB SHORTURL>?page=" + AX_Attach.getViewAttachmentPage() + "&CONTEXT=" + AX_Attach.getContextId() + "&attachment=" + AD_File.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" style=\"{color:black;font-weight:normal;text-decoration:none}\">" );
                    
                    if( AI_ShowComment == 0 )
                        AS_Table.append( "<img src=\"com/other/comment.gif\" alt=\"" + AS_Comment + "\" title=\"" + AS_Comment + "\" border=0 onclick=\"showComment(event,"+ AI_File +");\"> " );
                    
                    //  Add the new file icon/name.
                    AS_Table.append( "<img src=\""+ AS_Image + "\" alt=\"" + AS_Comment + "\" title=\"" + AS_Comment + "\" border=0>" + escapeHtml( AD_File.mOriginalFilename ) );
                    
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_Table.append( "</a>\r\n" );
                    
                    //  Add the new file size.
                    AS_Table.append( "</td><td>" );
                    String AS_Size = "?KB";
                    long AL_Size = AD_File.getFileSize();
                    // Sizes of 0 or below show "?KB", sizes under 1024 show bytes, larger ones
                    // whole KB by integer division: 500 gives "500B" and 1500 gives "1KB".
                    if ( AL_Size > 0 )
                    {
                        if ( AL_Size < 1024 )
                        {
                            AS_Size = ""+ AL_Size + "B";
                        }
                        else
                        {
                            AS_Size = ""+ ( AL_Size / 1024 ) + "KB";
                        }
                    }
                    AS_Table.append( AS_Size + "</td>" );

                    // Add the new file version.
                    if( AI_ShowVersion == 0 )
                        AS_Table.append( "<td>"+ AD_File.mVersion +"</td>" );
                    
                    //  Add the user who added it.
                    AS_Table.append( "<td>"+ AD_File.mCreatedBy +"</td>" );
                    
                    //  Add the date it was added.
                    AS_Table.append( "<td>" );
                    String AS_Date = "Unknown";
                    if ( AD_File.mAttachmentDate != null )
                    {
                        AS_Date = AS_Formatter.format( AD_File.mAttachmentDate );
                    }
                    AS_Table.append( AS_Date + "</td>" );
                    
                    AS_Table.append( "</tr>\r\n" );
                        
                    //  In the email or clone view, add the detail cells.
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                    {
                        // Static renderings finish the tree row with detail cells, plus clone
                        // inputs during clone setup.
                        AS_div.append( "</td>" );

                        if( AI_Request.mCurrent.get("cloneBugSetup") != null )
                        {
                            AS_div.append( "<td style=\"vertical-align:bottom;\"><input name=cloneAttachment"+ AI_File +" type=checkbox value=\""+ AD_File.mAttachmentFilename +"\"></td>" );
                            if( AI_ShowComment == 0 )
                                AS_div.append( "<td style=\"vertical-align:bottom;\"><input name=cloneAttComment"+ AI_File +" type=textfield value=\""+ AS_Comment +"\"></td>" );
                        }
                        else
                        {
                            if( AI_ShowComment == 0 )
                                AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AS_Comment + "</td>" );
                        }
                        AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AS_Size + "</td>" );
                        
                        // Add the new file version.
                        if( AI_ShowVersion == 0 )
                            AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AD_File.mVersion +"</td>" );

                        //  Add the user who added it.
                        AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AD_File.mCreatedBy +"</td>" );

                        //  Add the date it was added.
                        AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AS_Date + "</td></tr>\r\n" );
                    }
                }
            }
            
            // Positional mapping: AZ_Anon becomes clickToSwapAttachments, AS_Hidden receives the
            // per-attachment tables, AS_Script the client calls, and the root and current folder
            // become folder and moveFolder.
            getAttachShowTable( AI_Request, AD_FileVector, ALh_Attach, AX_Attach, AS_Formatter, AZ_Modify, AZ_Anon, AS_Hidden, AS_Script, AS_Txt, ALA_RootFolder, ALA_Folder );
        }

        return AI_ReturnValue;
    }
    // --------------------------------------------------------------------------
    /**
     * get attachments table html
     */
    public static void getAttachShowTable(Request req, Vector<AttachmentDescriptor> attachments, Hashtable<AttachmentDescriptor, Long> attachStringIds,
                                          AttachmentManager attachmentMgr, SimpleDateFormat dateFormat, boolean writeAccess, boolean clickToSwapAttachments,
                                          StringBuffer result, StringBuffer javascript, StringBuffer lazyJavascript, AttachmentFolder folder,
                                          AttachmentFolder moveFolder) {
        // Builds, for each named attachment, a hidden table rowAttach<n> holding the link and
        // size, the attribute and edit panels, action links and a collapsible version list, and
        // adds a matching Attachment object to the client script.
        Properties globalProperties = ContextManager.getGlobalProperties(req);
        String hideComment = globalProperties.getProperty("attachmentHideComment");
        String hideVersion = globalProperties.getProperty("attachmentHideVersion");

        //Determine if comment and Version must display
        boolean hideComments = false;
        boolean hideVersions = false;

        if ((hideComment != null && !"".equals(hideComment) && !"0".equals(hideComment)))
            hideComments = true;

        if ((hideVersion != null && !"".equals(hideVersion) && !"0".equals(hideVersion)))
            hideVersions = true;

        // Reverse order matches the tree: highest number first.
        for (int i = attachments.size() - 1; i >= 0; --i) {
            StringBuffer resultTemp = new StringBuffer();
            AttachmentDescriptor ad = attachments.get(i);
            Long attachId = attachStringIds.get(ad);

            if (ad.mOriginalFilename.length() == 0)
                continue;

            String shortenedFilename = getAttachShortName(ad.mOriginalFilename);
            String page = attachmentMgr.getViewAttachmentPage();

            if (clickToSwapAttachments)
                page = "com.other.AnonViewAttach";

            long start = System.currentTimeMillis();
            // An empty version table means no expand icon and no version rows.
            Hashtable<AttachmentDescriptor, Long> versions = (Hashtable<AttachmentDescriptor, Long>) attachmentMgr.getAttachmentVersionList(ad);
            double versionsTimer = ((double) (System.currentTimeMillis() - start)) / 1000.0;
            start = System.currentTimeMillis();
            // Starts hidden; its id rowAttach<n> uses the same number as the tree and info rows.
            resultTemp.append("<table class=attachment id=rowAttach" + attachId + " style=\"display:none\"><tr>");

            // Cell holding the expand/collapse link and the attachment link.
            resultTemp.append("<td style=\"vertical-align:top;white-space:nowrap;\">");

            // Show expand/collapse link if we have versions.
            if (versions.size() > 0)
                resultTemp.append("<img name=versionAttach" + attachId + "_IMG" + " src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onClick=\"toggleInnerSection('versionAttach" + attachId + "');\">");

            resultTemp.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" +
                    attachmentMgr.getContextId() + "&attachment=" + ad.mAttachmentFilename +
                    "<SUB SESSION><SUB RANDOM>\" " + "target=\"_blank\">" + escapeHtml(shortenedFilename) + "</A> ");

            String sizeString = "?KB";

            long length = ad.getFileSize();

            // Unlike getAttachTableHtml, a zero size shows "0B" here; only negative sizes give
            // "?KB".
            if (length >= 1024) {
                sizeString = (length / 1024) + "KB";
            } else if (length >= 0) {
                sizeString = length + "B";
            }

            resultTemp.append("(" + sizeString + ") </td>");

            resultTemp.append("\r\n<td style=\"text-align:left;\">");
            // The attribute panel and its hidden edit form share the attachment number.
            resultTemp.append(getAttachEditTable(req, ad, dateFormat, writeAccess, attachId, folder, moveFolder));
            resultTemp.append("</td>");

            // The same URL feeds the download link and the client Attachment object.
            StringBuffer url = new StringBuffer();
            url.append("<SUB SHORTURL>?page=" + page + "&CONTEXT=" + attachmentMgr.getContextId() +
                    "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION>" + "<SUB RANDOM>");

            resultTemp.append("\r\n<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");

            // Show "download attachment" link -- allow anyone to download any attachment.
            resultTemp.append("<div id=downloadAttachLink" + attachId + " style=\"display:inline\">");
            resultTemp.append("\r\n[<A HREF=\"" + url + "&BINARY=1\"" +
                    " target=\"_blank\"><SUB sAttachmentDownloadLink></a>]");
            resultTemp.append("</div>");

            // See if this file can be edited (swapped, deleted, etc).
            if (writeAccess && (req.mCurrent.get("cloneBugSetup") == null)) {

                // Show "edit -- swap" link.
                resultTemp.append("<div id=editAttachLink" + attachId + " style=\"display:inline\">");
                // The edit, delete and restore links call client functions by attachment number;
                // delete and restore start hidden.
                resultTemp.append("\r\n[<a href=\"javascript:editAttach(" + attachId + ");\"><SUB sEdit></a>]");
                resultTemp.append("</div>");

                // Show "mark attachment for delete" link.
                resultTemp.append("<div id=deleteAttachLink" + attachId + " style=\"display:none\">");
                resultTemp.append("\r\n[<a href=\"javascript:deleteAttach(" + attachId + ");\"><SUB sAttachmentDeleteLink></a>]");
                resultTemp.append("</div>");

                // Show "dont mark attachment for delete" link.
                resultTemp.append("<div id=restoreAttachLink" + attachId + " style=\"display:none\">");
                resultTemp.append("\r\n[<a href=\"javascript:restoreAttach(" + attachId + ");\"><SUB sAttachmentRestoreLink></a>]");
                resultTemp.append("</div>");
            }

            resultTemp.append("</tr>\r\n");
            String commentLt = "";

            //Check if comment Field exists
            if (!hideComments) {
                // Hidden comments are sent to the client as ""; a shown comment loses its double
                // quotes and is JavaScript-escaped below.
                commentLt = new String(ad.mComment);
                commentLt = commentLt.replaceAll("\"", "");
            }

            // Build an Attachment instance for the client-side script.
            javascript.append("attachment=new Attachment(" + ad.mAttachmentId + "," + ad.mFolderId + ",\"" + escapeJs(ad.mOriginalFilename) +
                    "\"" + ",\"" + sizeString + "\"" + ",\"" + url + "\"" + ",\"" + escapeJs(commentLt) + "\"" + ",\"" + escapeJs(ad.mVersion) + "\"" +
                    ",\"" + escapeJs(ad.mCreatedBy) + "\"" + ",\"" + dateFormat.format(ad.mAttachmentDate) + "\");\r\n");
            // The attachment is registered right after it is created, and the version lines added
            // next call attachment.addVersion on that same script variable, so this order must be
            // kept.
            javascript.append("am.addAttachment(attachment);\r\n");
            resultTemp.append(getAttachmentVersionTable(req, ad, attachmentMgr, dateFormat, writeAccess, attachId, versions, javascript));
            resultTemp.append("</table>\r\n");
            // Each attachment's table is built in its own buffer and then appended to result.
            result.append(resultTemp);
        }
    }

    // --------------------------------------------------------------------------
    /**
     * get attach main information html
     */
    public static String getAttachEditTable(Request req, AttachmentDescriptor att, SimpleDateFormat format,
                                            boolean bWriteAccess, Long attachStringId, AttachmentFolder folder, AttachmentFolder moveFolder) {
        // Returns two panels sharing the attachment number: a visible attribute table and a hidden
        // edit form with comment, version, replacement file and target folder, followed by hidden
        // inputs for edited, deleted, swapped and deleted-version state.
        StringBuffer buf = new StringBuffer();
        //Check if the comment and version have to be showed.
        Properties globalProperties = ContextManager.getGlobalProperties(req);
        String hideComment = globalProperties.getProperty("attachmentHideComment");
        String hideVersion = globalProperties.getProperty("attachmentHideVersion");
        boolean hideComments = false;

        //Check if the version is hidden
        boolean hideVersions = false;

        if ((hideComment != null && !"".equals(hideComment) && !"0".equals(hideComment)))
            hideComments = true;

        if ((hideVersion != null && !"".equals(hideVersion) && !"0".equals(hideVersion)))
            hideVersions = true;

        // The visible panel is showAttachTable<n>; the hidden edit panel below is
        // editAttachTable<n>.
        buf.append("<div id=showAttachTable" + attachStringId + " style=\"display:block\">\r\n");
        buf.append("<table>\r\n");


        String sizeString = "?";
        // The size is printed here as a raw byte count.
        String attachSize = "" + att.getFileSize();
        buf.append("<tr>\r\n");
        buf.append("<td><SUB sAttachmentSize>:</td><td>" + attachSize + "</td>\r\n");
        buf.append("</tr>\r\n");

        //If Hide Versions is false display the Version of the attachment
        if (!hideVersions) {
            buf.append("<tr>\r\n");
            buf.append("<td><SUB sAttachmentVersion>:</td><td>" + escapeHtml(att.mVersion) + "</td>\r\n");
            buf.append("</tr>\r\n");
        }
        buf.append("<tr>\r\n");
        if (att.mCreatedBy != null) {
            buf.append("<td valign=\"top\" nowrap><SUB sAttachmentUploadedBy>:</td><td>" + escapeHtml(att.mCreatedBy));
            if (att.mAttachmentDate != null) {
                buf.append(" (" + format.format(att.mAttachmentDate) + ")");
            }
            buf.append("</td>\r\n");
        }
        buf.append("</td></tr>\r\n");
        buf.append("<tr>\r\n");
        buf.append("<td><SUB sAttachmentUploadedBy>:</td><td>" + escapeHtml(att.mCreatedBy) + "</td>\r\n");
        buf.append("</tr>\r\n");

        if (!hideComments) {
            buf.append("<tr><td><SUB sAttachmentComment>:</td><td>\r\n");

            if ((att.mComment != null) && (att.mComment.length() > 0)) {
                buf.append(escapeHtml(att.mComment));

                // Add a new form entry to edit the attachment if we're writable and cloning a bug.
                if (bWriteAccess && (req.mCurrent.get("cloneBugSetup") != null)) {
                    // During clone setup with write access the comment can be edited in a
                    // cloneAttComment<n> input.
                    buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment" + attachStringId + " " + "value=\"" + escapeHtml(att.mComment) + "\">");
                }

                // Add a new form entry for editing if none exists and we're cloning a bug.
            } else if (req.mCurrent.get("cloneBugSetup") != null)
                buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment" + attachStringId + ">");

            buf.append("</td></tr>\r\n");
        }

        buf.append("</table>\r\n");
        buf.append("</div>\r\n");

        // Hidden edit table, shown in place of the attachment attribute table
        buf.append("<div id=editAttachTable" + attachStringId + " style=\"display:none\">\r\n");
        // The edit form carries the stored attachment filename in attId<n>.
        buf.append("<input name=\"attId" + attachStringId + "\" type=hidden value=\"" + att.mAttachmentFilename + "\">");
        buf.append("<table>\r\n");

        if (!hideComments) {
            buf.append("<tr><td><SUB sAttachmentComment>:</td>");
            buf.append("<td><input name=editAttachComment" + attachStringId + " size=40 type=text " +
                    "value=\"" + escapeHtml(att.mComment) + "\"></td></tr>\r\n");
        }

        if (!hideVersions) {
            buf.append("<tr><td><SUB sAttachmentVersion>:</td>" + "<td><input name=editAttachVersion" + attachStringId + " size=10 type=text " + "value=\"" + escapeHtml(att.mVersion) + "\"></td></tr>\r\n");
        }

        buf.append("<tr><td><SUB sAttachmentUpdate>:</td>");
        buf.append("<td><input name=updateAttach" + attachStringId + " type=file></td></tr>\r\n");


        // The move select lists every folder (AZ_Real true) with the current folder preselected.
        buf.append("<tr><td><SUB sAttachmentMove>:</td><td>" + ModifyBug.getFolderMoveHtml(folder, moveFolder, "moveAttach" + attachStringId, 0, true) + "</td></tr>\r\n");

        buf.append("</table>\r\n");
        buf.append("</div>\r\n");

        // Hidden form entries to store changes to this attachment when the form is posted.
        buf.append("<input name=editedAttach" + attachStringId + " type=hidden value=\"\">");
        buf.append("<input name=deletedAttach" + attachStringId + " type=hidden value=\"\">");
        buf.append("<input name=swappedAttach" + attachStringId + " type=hidden value=\"\">");
        buf.append("<input name=deletedVersion" + attachStringId + " type=hidden value=\"\">");

        return buf.toString();
    }

    // --------------------------------------------------------------------------
    /**
     * get the version div html
     */
    public static String getAttachmentVersionTable(Request req, AttachmentDescriptor parentAtt,
                                                   AttachmentManager attachmentMgr, SimpleDateFormat format,
                                                   boolean bWriteAccess, Long attachStringId,
                                                   Hashtable<AttachmentDescriptor, Long> attachments,
                                                   StringBuffer lazyJavascript) {
        //Check if the comment and version have to be showed.
        StringBuffer buf = new StringBuffer();
        // Returns hidden rows listing each version of parentAtt (version, uploader and date, plus
        // swap, delete and restore links with write access) and appends AttachmentVersion objects
        // to lazyJavascript. An empty version table gives "".
        Properties globalProperties = ContextManager.getGlobalProperties(req);
        String hideComment = globalProperties.getProperty("attachmentHideComment");
        String hideVersion = globalProperties.getProperty("attachmentHideVersion");

        //Check if the comments are hidden
        boolean hideComments = false;

        //Check if the version is hidden
        boolean hideVersions = false;

        if ((hideComment != null && !"".equals(hideComment) && !"0".equals(hideComment)))
            hideComments = true;

        if ((hideVersion != null && !"".equals(hideVersion) && !"0".equals(hideVersion)))
            hideVersions = true;

        // Show invisible table contents until user clicks "Expand" image.
        if (attachments.size() > 0) {
            // count is the 1-based position in sorted order and also advances for unnamed
            // versions, so ids like versionList<n>_<count> follow the sorted position.
            int count = 1;
            buf.append("<tr><td></td><td colspan=2>" + "<div id=versionAttach" + attachStringId + "_INNER style=\"display:none\">" + "<table cellpadding=0 cellspacing=0 width=\"100%\">");

            // Sorted by attachment number, like the main list.
            Enumeration attachmentEnum = new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(attachmentMgr));

            while (attachmentEnum.hasMoreElements()) {
                StringBuffer bufTemp = new StringBuffer();
                AttachmentDescriptor att = (AttachmentDescriptor) attachmentEnum.nextElement();

                if (att.mOriginalFilename.length() == 0) {
                    count++;
                    continue;
                }

                bufTemp.append("<tr><td colspan=2><hr size=1></td></tr>\r\n");
                bufTemp.append("<tr><td><div id=versionList" + attachStringId + "_" + count + " style=\"display:block\">");
                bufTemp.append("<table cellpadding=0 cellspacing=0 width=\"100%\">");
                //If Hide Version is not true then display the version

                if (!hideVersions) {
                    bufTemp.append("<tr>\r\n");
                    bufTemp.append("<td><SUB sAttachmentVersion>:</td><td>" + escapeHtml(att.mVersion) + "</td>\r\n");
                    bufTemp.append("</tr>\r\n");
                }
                bufTemp.append("<tr>\r\n");
                if (att.mCreatedBy != null) {
                    bufTemp.append("<td style=\"vertical-align:top;white-space:nowrap;\"><SUB sAttachmentUploadedBy>:</td><td>" + escapeHtml(att.mCreatedBy));
                    if (att.mAttachmentDate != null) {
                        bufTemp.append(" (" + format.format(att.mAttachmentDate) + ")");
                    }
                    bufTemp.append("</td>\r\n");
                }
                bufTemp.append("</tr></table></div></td>\r\n");

                bufTemp.append("<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");
                // Show "swap in as main attachment" link.
                if (bWriteAccess) {
                    bufTemp.append("<div id=swapVersionLink" + attachStringId + "_" + count + " style=\"display:inline\">");
                    // The swap, delete and restore calls name the version by its stored filename
                    // as well as its position.
                    bufTemp.append("[<a href=\"javascript:swapVersion(" + attachStringId + "," + count + ",'" + att.mAttachmentFilename + "');\">");
                    bufTemp.append("<SUB sAttachmentSwapLink>]</a>");
                    bufTemp.append("</div>\r\n");

                    // Show "delete attachment version" link.
                    bufTemp.append("<div id=deleteVersionLink" + attachStringId + "_" + count + " style=\"display:inline\">");
                    bufTemp.append("[<a href=\"javascript:deleteVersion(" + attachStringId + "," + count + ",'" + att.mAttachmentFilename + "');\">");
                    bufTemp.append("<SUB sAttachmentDeleteLink>]</a>");
                    bufTemp.append("</div>\r\n");

                    // Show "dont delete attachment version" link
                    bufTemp.append("<div id=restoreVersionLink" + attachStringId + "_" + count + " style=\"display:none\">");
                    bufTemp.append("[<a href=\"javascript:restoreVersion(" + attachStringId + "," + count + ",'" + att.mAttachmentFilename + "');\">");
                    bufTemp.append("<SUB sAttachmentRestoreLink>]</a>");
                    bufTemp.append("</div>\r\n");
                }

                bufTemp.append("</td>\r\n");
                bufTemp.append("</tr>\r\n");
                buf.append(bufTemp);

                // Build a byte string representation of the attachment size.
                String sizeString = "?KB";

                long length = att.getFileSize();

                if (length >= 1024) {
                    sizeString = (length / 1024) + "KB";
                } else if (length >= 0) {
                    sizeString = length + "B";
                }

                // Build the full URL to view this attachment version.
                String page = attachmentMgr.getViewAttachmentPage();
                StringBuffer url = new StringBuffer();
                // Version URLs name the parent attachment and the version file together.
                url.append("<SUB SHORTURL>?page=" + page + "&CONTEXT=" + attachmentMgr.getContextId() +
                        "&attachment=" + parentAtt.mAttachmentFilename + "&version=" + att.mAttachmentFilename +
                        "<SUB SESSION>" + "<SUB RANDOM>");
                String commentLt = "";

                //Check if comment Field exists
                if (!hideComments) {
                    commentLt = new String(att.mComment);
                    commentLt = commentLt.replaceAll("\"", "");
                }

                // Build an AttachmentVersion instance for this attachment.
                lazyJavascript.append("attachment.addVersion(new AttachmentVersion(" + att.mVersionId + "," + att.mAttachmentId + ",\"" + sizeString + "\"" + ",\"" + url + "\"" + ",\"" + escapeJs(commentLt) + "\"" +
                        ",\"" + escapeJs(att.mVersion) + "\"" + ",\"" + escapeJs(att.mCreatedBy) + "\"" + ",\"" + format.format(att.mAttachmentDate) + "\"));\r\n");
                count++;
            }

            // Closes the version table and the hidden inner div toggled by the expand icon.
            buf.append("</table></td></div></td></tr>\r\n");
        }
        return buf.toString();
    }

    // ----------------------------------------------------------------------
    /*------------------------------------------------------------------------
     * Returns an empty string if the field's control value is "2",
     * otherwise the given value is returned.
     * Parameters:
     * fieldId      - input parameter - field id
     * val          - input parameter - bug value
     * return       - value to show
     *------------------------------------------------------------------------*/
    public static String getCurrentVal(Request request, Vector controlValVector, Integer fieldId, String val, Hashtable workflow_hashtable, WorkflowStruct wf) {
        // A value of "2" from NewBug.controlVal blanks the current value; populateDropdowns passes
        // the result as each dropdown's selected value.
        if ("2".equals(NewBug.controlVal(request, fieldId, controlValVector, workflow_hashtable, wf, true)))
            return "";
        else
            return val;
    }

    public static String fixQuotes(String s) {
        // Only double quotes are replaced, for values placed inside a double-quoted attribute; s
        // must not be null.
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < s.length(); i++) {
            char myc = s.charAt(i);

            if (myc == '"')
                sb.append("&quot;");
            else
                sb.append(myc);
        }
        return sb.toString();
    }

    private static String escapeHtml(Object value) {
        // String.valueOf turns null into "null". Calls with a String argument resolve to the
        // String overload above, which returns null for null instead.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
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

    private static String escapeJs(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String fixDecimalPlaces(String priceStr, int decimalPlaces) {
        // An empty or null input gives ""; text that is not a decimal number throws
        // NumberFormatException. ("1.5", 0) gives "2" and ("-1.5", 0) gives "-2", since half-up
        // rounds away from zero; toPlainString avoids exponent notation.
        String priceStrNew = "";
        if (priceStr != null && priceStr.length() > 0)
            priceStrNew = (new BigDecimal(priceStr)).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).toPlainString();
        return priceStrNew;
    }


    /**
     * SetTimeZone set's the timezone on the SimpleDateFormat class.
     *
     * @param df SimpleDateFormat variable to set timezone on
     * @param p  UserProfile for account we are dealing with
     * @return void
     */
    public static void setTimeZone(SimpleDateFormat df, UserProfile p) {
        // The zone comes from getTimeZone, so the format follows the user's adjustment or the
        // server setting.
        df.setTimeZone(getTimeZone(p));
    }

    public static TimeZone getSystemTimeZone(int siteId) {
        // serverTimeZone of the given context, or the JVM default when unset or empty.
        String tzServer = (String) ContextManager.getGlobalProperties(siteId).get("serverTimeZone");
        if (tzServer != null && tzServer.length() > 0)
            return TimeZone.getTimeZone(tzServer);
        else
            return TimeZone.getDefault();
    }

    public static TimeZone getTimeZone(UserProfile p) {
        // Precedence: the profile's mTimeZoneAdjustment, then serverTimeZone of the profile's
        // context (context 0 with no profile), then the JVM default. TimeZone.getTimeZone returns
        // GMT for an ID it does not recognise.
        int siteId = 0;
        if (p != null)
            siteId = p.mContextId;
        String tzServer = (String) ContextManager.getGlobalProperties(siteId).get("serverTimeZone");
        if (p != null && p.mTimeZoneAdjustment != null && p.mTimeZoneAdjustment.length() > 0)
            tzServer = p.mTimeZoneAdjustment;

        if (tzServer != null && tzServer.length() > 0)
            return TimeZone.getTimeZone(tzServer);
        else
            return TimeZone.getDefault();
    }

    public static SimpleDateFormat getShortDateTimeFormat(UserProfile p) {
        // Reads the pattern from the context-0 string table; the test format call surfaces a bad
        // pattern here, and any failure falls back to "MMM dd yyyy" without the user's time zone.
        SimpleDateFormat sdf = null;
        ConfigInfo cfgInfo = ContextManager.getConfigInfo(0);
        try {
            Hashtable strings = cfgInfo.getHashtable(ConfigInfo.STRINGS);
            sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sShortDateTimeFormat>", null, strings, p));
            setTimeZone(sdf, p);
            sdf.format(new Date());
        } catch (Exception me) {
            ExceptionHandler.handleException(me);
            sdf = Util.getSimpleDateFormat("MMM dd yyyy");
        }
        return sdf;
    }

    public static SimpleDateFormat getShortDateFormat( UserProfile user)
    {
        // Same fallback as getShortDateTimeFormat but from the short date string; getAttachTable
        // uses it for attachment dates.
        SimpleDateFormat sdf = null;
        try {
            // Use the configured short date format, or fall back to a fixed format on error
            sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sShortDateFormat>", 
                                                                 null,
                                                                 ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                                                                 user));
            setTimeZone(sdf, user);
            sdf.format(new Date());
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            sdf = Util.getSimpleDateFormat("MMM dd yyyy");
        }
        return sdf;
    }
    
    public static String fixDate( Date d, UserProfile user )
    {
        // Null dates give ""; unlike the getters above there is no fallback, so a bad pattern
        // throws to the caller.
        if( d == null )
            return "";
        // use the configured short date format
        SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sShortDateFormat>", 
                null,
                ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                user));
        setTimeZone(sdf, user);
        return sdf.format( d );
    }
    
    public static SimpleDateFormat getDateFormatInput( UserProfile user )
    {
        return getDateFormatInput(user, false);
    }
    
    public static SimpleDateFormat getDateFormatInput( UserProfile user, boolean putTime )
    {
        // The time variant uses sDateFormatTimeInput; a blank string is turned into an exception
        // so it reaches the fallback.
        SimpleDateFormat sdf = null;
        String key = "sDateFormatInput";
        if (putTime)
            key = "sDateFormatTimeInput";
        try {
            Hashtable ht = ContextManager.getConfigInfo( 0 ).getHashtable( ConfigInfo.STRINGS );
            String dateFormat = HttpHandler.subst("<SUB " + key + ">", null, ht, user);
            if (dateFormat.trim().length()==0)  // the key may be missing from the configured strings
                throw new Exception(key + " string is blank!"); // jump to fallback routine if the key is blank
            sdf = Util.getSimpleDateFormat(dateFormat);
            setTimeZone(sdf, user);
            sdf.format(new Date());
        } catch (Exception e) {
            // The time variant retries as the date-only variant, which in turn falls back to
            // "yyyy/MM/dd"; only the date-only failure is logged.
            if( putTime ) { // call getDateFormatInput, if attempt to 'get' the date && time, fail
                return getDateFormatInput(user); // fall-back to just returning date, w/o time
            } else {
                ExceptionHandler.handleException(e);
                sdf = Util.getSimpleDateFormat("yyyy/MM/dd");
            }
        }
        return sdf;
    }
    
    public static String fixDateInput( Date d, UserProfile user )
    {
        if( d == null )
            return "";
        // setTimeZone is applied again because the "yyyy/MM/dd" fallback from getDateFormatInput
        // has no zone set.
        SimpleDateFormat sdf = getDateFormatInput(user, true); // use date && time when prepping date object to be displayed in input field
        setTimeZone(sdf, user);
        return sdf.format( d );
    }
    
    public static String fixHistoryDate( Date d, UserProfile user )
    {
        // Formats history timestamps with sHistoryDateFormat in the user's zone; a null date gives
        // "".
        if( d == null )
            return "";
        SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sHistoryDateFormat>", 
                                                                           null,
                                                                           ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                                                                           user));
        setTimeZone(sdf, user);
        return sdf.format( d );
    }

    public static String priorityText(Request req, int priority) {
        // A missing translation gives ""; errors are logged and also give "".
        String text = "";
        try {
            text = AdminDefaultTranslations.translateForRequest(
                req, ConfigInfo.PRIORITY, Integer.toString(priority));
            if (text == null) {
                text = "";
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        return text;
    }
    
    public static void tweakBug( Request req, String baseKey, BugStruct bug )
    {
        // Runs after populateObject has copied the record into "bs." keys: numeric fields equal to
        // 0 are replaced by "" so inputs show empty instead of 0, the subject has its quotes
        // encoded, and the two dates are formatted for the user. A record with mParent 0 shows an
        // empty parent field.
        UserProfile user = (UserProfile)req.mLongTerm.get( "userProfile" );
        if( bug.mEstimatedHours == 0 )
            req.mCurrent.put( baseKey + "mEstimatedHours", "" );
        if( bug.mActualHours == 0 )
            req.mCurrent.put( baseKey + "mActualHours", "" );
        if( bug.mPercentComplete == 0 )
            req.mCurrent.put( baseKey + "mPercentComplete", "" );
        if( bug.mParent == 0 )
            req.mCurrent.put( baseKey + "mParent", "" );
        // The subject is later placed in value="<SUB bs.mSubject>", so its double quotes must
        // become &quot;.
        req.mCurrent.put( baseKey + "mSubject", fixQuotes( bug.mSubject ) );
        try {
            req.mCurrent.put( baseKey + "mActualCompletionDate", fixDate( bug.mActualCompletionDate, user ) );
            req.mCurrent.put( baseKey + "mRequestedDueDate", fixDate( bug.mRequestedDueDate, user ) );
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        // Priority text
        req.mCurrent.put("bs.mPriorityText", priorityText(req, bug.mPriority));
    }
    
    public static Vector getFlowSet( String key, WorkflowStruct wfs, Vector startSet )
    {
        // Without a request, workflow groups are not expanded to their users.
        return getFlowSet(null, key, wfs, startSet);
    }
    
    public static Vector getFlowSet( Request req, String key, WorkflowStruct wfs, Vector startSet )
    {
        // Returns the values a workflow allows for a field, limited to startSet. Keys starting
        // with 'm' read the same-named public field of wfFlow by reflection; other keys are custom
        // field ids looked up in its mUserFields, with "<key>Group" entries expanded to users.
        // With startSet {a,b,c} and flow {b,d} the result is {b}; with no flow entries the result
        // is startSet itself, not a copy.
        Vector flowSet = null;
        if( wfs != null && wfs.wfFlow != null )
        {
            try {
                Class flowClass = wfs.wfFlow.getClass();
                // the priority flow is held in mPriorityFlow
                if( key.equals( "mPriority" ) )
                    key = "mPriorityFlow";
                // Any key not starting with 'm' must parse as a custom field id, or new Integer
                // throws and the error is logged.
                if( key.charAt( 0 ) == 'm' ) {
                    Field f = flowClass.getField( key );
                    Object test = f.get( wfs.wfFlow );
                    // Integer-valued flow fields are skipped; any other non-Vector value is
                    // reported through addMessage and ignored.
                    if (test!=null && 
                       (!test.getClass().equals(Class.forName("java.lang.Integer"))))
                    {
                        if( test.getClass().equals( Class.forName("java.util.Vector") ) ) {
                            flowSet = (Vector)f.get( wfs.wfFlow );
                            // The workflow's vector is cloned so the filtering below does not
                            // change the configuration.
                            flowSet = (Vector)flowSet.clone();
                        } else {
                            ExceptionHandler.addMessage( "**** getFlowSet not working for : " + key );
                        }
                    }

                    // Get group assignment for user list.
                    if ((req != null) && key.equals("mAssignedTo")
                        && (wfs.wfFlow.mAssignedToGroup != null))
                    {
                        // Users of every group in mAssignedToGroup are merged in without
                        // duplicates.
                        if (flowSet == null)
                            flowSet = new Vector();
                        for (Enumeration e =
                                 wfs.wfFlow.mAssignedToGroup.elements();
                             e.hasMoreElements(); )
                        {
                            Vector gusers =
                                ContextManager.getBugManager(req).getGroup((String)e.nextElement()).getUsers();
                            for (int i = 0; gusers != null && i < gusers.size(); i++) {
                                if (!flowSet.contains(gusers.elementAt(i))) {
                                    flowSet.addElement(gusers.elementAt(i));
                                }
                            }
                        }
                    }
                } else {
                    // Custom fields look up the field id as an Integer key; only Vector values are
                    // used.
                    if( wfs.wfFlow.mUserFields != null )
                    {
                        Object o = wfs.wfFlow.mUserFields.get( new Integer(key) );
                        if( o != null && o.getClass().equals( Class.forName("java.util.Vector") ) )
                            flowSet = (Vector)(((Vector)o).clone());
                        // Custom fields list allowed groups under the key plus "Group", so field 7
                        // uses "7Group".
                        o = wfs.wfFlow.mUserFields.get(key + "Group");
                        if (o != null &&
                            o.getClass().equals( Class.forName("java.util.Vector") ))
                        {
                            if (flowSet == null)
                                flowSet = new Vector();
                            for (Enumeration e = ((Vector)o).elements();
                                 e.hasMoreElements(); )
                            {
                                Vector gusers =
                                    ContextManager.getBugManager(req).getGroup((String)e.nextElement()).
                                    getUsers();
                                for (int i = 0; gusers != null && i < gusers.size(); i++) {
                                    if (!flowSet.contains(gusers.elementAt(i))) {
                                        flowSet.addElement(gusers.elementAt(i));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
        // An empty or missing workflow set falls back to startSet.
        if( flowSet == null || flowSet.size() == 0 )
            flowSet = startSet;
        // Items not in startSet are removed; a null startSet leaves the workflow set unfiltered.
        if( flowSet != null && startSet != null )
        {
            Object o = null;
            // enumerate a copy so removals do not skip elements
            for( Enumeration e = ((Vector)flowSet.clone()).elements(); e.hasMoreElements(); )
            {
                o = e.nextElement();
                if (!startSet.contains(o)) { flowSet.removeElement(o); }
            }
        }
        return flowSet;
    }
    
    public static void populateDropdowns( Request req, Vector groups, BugStruct bug, Hashtable vals, WorkflowStruct wfs )
    {
        // Puts one dropdown per builtin field into request.mCurrent; the builtinDropdown calls in
        // setupBugDetailTable read them by these key names, so this must run first.
        ConfigInfo config = ContextManager.getConfigInfo(req);
        req.mCurrent.put( "areaDropdown", config.getDropdown(req,ConfigInfo.AREA, getCurrentVal( req, groups, MainMenu.AREA, bug.mArea, vals, wfs ), null, getFlowSet("mArea", wfs, null), true ) );
        // Assigned-to is limited to users of the current groups, and it is the only call given the
        // request, so workflow groups expand to users.
        req.mCurrent.put( "userDropdown", config.getDropdown(req, ConfigInfo.USERS, getCurrentVal( req, groups, MainMenu.ASSIGNEDTO, bug.mCurrentAssignedTo, vals, wfs ), null, getFlowSet(req, "mAssignedTo", wfs, Group.getUserSetForGroups(groups, req)), true ) );
        req.mCurrent.put( "envDropdown", config.getDropdown(req,ConfigInfo.ENV, getCurrentVal( req, groups, MainMenu.ENVIRONMENT, bug.mEnvironment, vals, wfs ), null, getFlowSet( "mEnvironment", wfs, null ), true) );
        req.mCurrent.put( "priDropdown", config.getDropdown(req,ConfigInfo.PRIORITY, getCurrentVal( req, groups, MainMenu.PRIORITY, Integer.toString(bug.mPriority), vals, wfs ), null, getFlowSet( "mPriority", wfs, null ), true ) );
        req.mCurrent.put( "projectDropdown", config.getDropdown(req,ConfigInfo.PROJECT, getCurrentVal( req, groups, MainMenu.PROJECT, bug.mProject, vals, wfs ), null, getFlowSet( "mProject", wfs, Group.getProjectSetForGroups(groups) ), true ));
        // Status choices start from getStatusSet, which may drop restricted statuses.
        req.mCurrent.put( "statusDropdown", config.getDropdown(req, ConfigInfo.STATUS, getCurrentVal( req, groups, MainMenu.STATUS, bug.mCurrentStatus, vals, wfs ), null, getFlowSet( "mStatus", wfs, getStatusSet( req, bug )), true ));
        req.mCurrent.put( "jsInitVar", FieldHierarchyTable.buildAllHierarchyScripts(req, groups, bug, wfs));
    }
    
    public static Vector getStatusSet( Request req, BugStruct bug )
    {
        // Returns every configured status key, except that with restrictStatus set a non-admin
        // editing a record entered by someone else loses the statuses named in
        // sRestrictStatusValue. The record's current status is kept even when restricted.
        ConfigInfo config = ContextManager.getConfigInfo(req);
        Hashtable strings = config.getHashtable(ConfigInfo.STRINGS);
        Hashtable allStatuses = config.getHashtable(ConfigInfo.STATUS);
        
        String restrictStatus = null;
        
        if( ContextManager.getGlobalProperties(req).getProperty("restrictStatus") != null )
        {
            if( req.mLongTerm.get("ADMIN") == null )
            {
                String login = (String)req.mLongTerm.get("login");
                if( bug.mEnteredBy != null && !bug.mEnteredBy.equals(login))
                {
                    restrictStatus = HttpHandler.subst( "<SUB sRestrictStatusValue>", req, strings);
                }
            }
        }
        Vector statusSet = new Vector();
        Enumeration enumer = allStatuses.keys();
        while (enumer.hasMoreElements())
        {
            String key = (String) enumer.nextElement();
            // Matching is by substring: restrict text "Closed,Verified" drops "Closed" and
            // "Verified", and also any key contained in that text, such as "Close".
            if( bug.mCurrentStatus.equals(key) || (restrictStatus == null) || (restrictStatus.indexOf(key) < 0) )
                statusSet.addElement(key);
        }
        return statusSet;
    }
    
    public static int getAttachmentPrompts(Request req, Properties globalProperties)
    {
        // Defaults to one prompt; a value that is not a number is logged and the default kept.
        int prompts = 1;
        if( globalProperties.getProperty("attachmentPrompts") != null )
        {
            try {
                prompts = Integer.parseInt(globalProperties.getProperty("attachmentPrompts"));
            } catch( Exception e ) {
                ExceptionHandler.handleException( e );
            }
        }
        
        // expose the prompt count and maximum to the page
        req.mCurrent.put( "promptCount", "" + prompts );
        // promptMax matches the 15 rows getAttachmentInputs draws when prompts is 15 or fewer.
        req.mCurrent.put( "promptMax",    "15" );

        return prompts;
    }
    
    // File upload inputs for the mobile layout
   public static String getAttachmentInputsMobile(int prompts)
   {
      // One file input and one comment input per prompt, numbered from 1.
      StringBuffer sb = new StringBuffer();

      for(int i = 1; i <= prompts; i++)
      {
         sb.append("<tr><td colspan=\"2\"><input class=formInput type=\"file\" name=\"upload" + i + "\" value=\"<SUB uploadValue" + i + ">\"> </td></tr>");
         sb.append("<tr><td width=\"10%\" style=\"border-bottom: solid\"><input class=\"formInput\" name=\"comment" + i + "\" /></td><td align=\"left\" style=\"border-bottom: solid\"><b><SUB sAttachmentComment></b></td></tr>");
      }

      return sb.toString();
   }

   public static String getAttachmentInputs( AttachmentManager am, long area, int prompts )
   {
      // -1 means no prefix on the input names.
      return getAttachmentInputs( am, area, prompts, -1);
   }

    public static String getAttachmentInputs( AttachmentManager am, long area, int prompts, int prompt_no )
    {
       // Draws max(15, prompts) prompt groups; rows beyond prompts start hidden. With prompt_no 3
       // the names become upload3_1, comment3_1 and so on, and the add icon passes 3 to addPrompt.
       StringBuffer sb = new StringBuffer();
       int maxPrompt = 15;
       if( prompts > maxPrompt ) maxPrompt = prompts;
       
       String extraVar = "";
       String rowId = "";
       if( prompt_no > -1 )
       {
          extraVar = prompt_no + "_";
          rowId = "" + prompt_no;
       }
       
       for( int i = 1; i <= maxPrompt; i++ )
       {
          String shouldHide = "";
          if( i > prompts )
             shouldHide = " style=\"display: none;\"" ;
          
          String hideImg = "";
          // The add icon is hidden on rows before the last initially shown row and on every row
          // when prompts exceeds 15. With prompts 2, row 1 hides it, row 2 shows it, and rows 3 to
          // 15 are hidden rows.
          if( (i < prompts) || (prompts > 15) )
             hideImg = " style=\"visibility: hidden;\"" ;
          
          AttachmentFolder folders = null;
          boolean hideComment = false;
          boolean hideVersion = false;
          try
          {
             // The folder root for the record id (area) and the hide flags are looked up for each
             // row; a failure leaves folders null and both flags false.
             folders = am.getAttachmentFolderRoot( area, new Vector() );
             
             Properties globalProperties = ContextManager.getGlobalProperties(am.getContextId());
             hideComment = globalProperties.getProperty("attachmentHideComment") != null &&
                "".equals(globalProperties.getProperty("attachmentHideComment")) == false &&
                "0".equals(globalProperties.getProperty("attachmentHideComment")) == false;
             hideVersion = globalProperties.getProperty("attachmentHideVersion") != null &&
                "".equals(globalProperties.getProperty("attachmentHideVersion")) == false &&
                "0".equals(globalProperties.getProperty("attachmentHideVersion")) == false;
          }
          catch( Exception e ) {
             folders = null;
          }
          
          if( i > 1 )
             sb.append("<tr id=attachSep"+extraVar+i+shouldHide+"><td colspan=4><HR></td></tr>");
          
          boolean oldAttach = false;
          if (ContextManager.getGlobalProperties(0).getProperty("oldAttachmentModel") != null) {
             oldAttach = true;
          }
          
          String folderRow = "<td class=label></td><td class=input></td>";
          // The old model shows empty folder cells; otherwise each prompt gets an uploadfolder
          // select with the root preselected.
          if( oldAttach == false )
              folderRow = "      <td class=label style=\"font-weight:bold;text-align:right;\"> <SUB sAttachmentFolder>: </td>" +
                          "      <td class=input> " + 
                          getFolderMoveHtml( folders, folders, "uploadfolder" + extraVar + i, 0, true ) +
                          " </td>";
          
          // When comments are hidden the version input spans three columns to fill the row;
          // likewise the comment input spans three when versions are hidden.
          int span = 1;
          if (hideComment) {
             span++;
             span++;
          }

          String verRow = "";
          if (! hideVersion) {
             verRow = "<td class=label></td><td class=input colspan=" + span + "></td>";
             if( oldAttach == false )
                verRow = "      <td class=label style=\"font-weight:bold;text-align:right;\"> <SUB sAttachmentVersion>: </td>" +
                         "      <td class=input style=\"padding-right: 6px;\" colspan=" + span + "> "+
                            "<input class=formInput name=\"attachversion" + extraVar + i + "\"> </td>";
          }
          
          String mainDiv = 
             "<tr id=prompt"+extraVar+i+shouldHide+">" +
             "      <td class=label> <table align=right cellpadding=0 cellspacing=0><tr><td><img "+hideImg+" id=\"uploadImage"+extraVar+i+"\" src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"addPrompt("+rowId+");\"></td></tr></table> <SUB sAddAttachment>: </td>" +
             "      <td class=input> <input class=formInput type=\"file\" name=\"upload"+extraVar+i+"\" value=\"<SUB uploadValue"+extraVar+i+">\"> </td>" +
             folderRow +
             "</tr>";
          sb.append(mainDiv);
          
          sb.append("<tr id=attachAdvanced"+extraVar+i+shouldHide+">");
          
          span = 1;
          if (hideVersion) { span++; span++; }

          if (! hideComment) {
             String advancedDiv = "";
             advancedDiv +=
                "      <td class=label style=\"font-weight:bold;text-align:right;\"> <SUB sAttachmentComment>: </td>" +
                "      <td class=input style=\"padding-right: 6px;\" colspan=" + span + "> "+
                   "<input class=formInput name=\"comment" + extraVar + i + "\"> </td>";
             sb.append(advancedDiv);
          }
          
          sb.append(verRow + "</tr>");
       }
       
       return sb.toString();
    }

    // Treats the supplied text as HTML markup when it contains both the '<' and '>' delimiters.
    public static boolean htmlTest(String dataToTest) {        
        // True when the text contains both '<' and '>' anywhere, in any order, so "a > b < c"
        // counts too; a null argument throws.
        boolean dataToTestContainsHtmlMarkup = false; // starting position
        
        // if supplied string contains any data...look at further analysis
        if (dataToTest.length() > 0) {
            // indexOf is used only for presence; the positions are not compared.
            if (dataToTest.indexOf("<") >= 0 && dataToTest.indexOf(">") >= 0) {                            
                dataToTestContainsHtmlMarkup = true;
            }                    
        }
        
        return dataToTestContainsHtmlMarkup;
    }
    

	/**********************************************************************************************************************/
	public static void setupBugDetailTable(BugStruct bs, Request request)
	{
		// Fills request.mCurrent for the edit form. READONLY "1", a locked record or a record
		// outside the security filter ends with an error or view page; otherwise it sets the "bs."
		// values, dropdowns, builtin rows, descriptions, notify list, child table, attachments,
		// history and field layout, then clears the record's entries.
		WorkflowStruct wf = null;
		// bugIds stays null and is passed to bugHistoryTable as desiredHeader, so the history
		// shows every field isNotHidden allows.
		Vector bugIds = null;
		
		final ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		// The MOBILE flag switches the attachment inputs to the mobile layout.
		boolean mobile = (request.mLongTerm.get("MOBILE") != null);

		String readOnly = request.getAttribute("READONLY");
		// Only "1" blocks editing here; other READONLY values continue.
		if (readOnly != null && readOnly.equals("1"))
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
		request.mCurrent.put("calendarDateFormat", getDateFormatInput(up).toPattern());

		String currentEditInfo = AjaxWhoWhatUpdate.getInstance(bs.mContextId).getEditorNote(request, bs.mId);
		Properties globalProps = ContextManager.getGlobalProperties(request);
		request.mCurrent.put("currentEditInfo", currentEditInfo);
		
		// A non-empty editor note with editLock set switches the page to ViewBug and shows the
		// note as a locked message.
		if (currentEditInfo.length() > 0 && globalProps.get("editLock") != null)
 		{
			request.mCurrent.put("page", "com.other.ViewBug");
			request.mCurrent.put("errorMessage", "<p><center><b><span style='color: red'>This <SUB sBug> is locked!</span>  " + currentEditInfo + "</b></center></p>"); 
			// processChain is called for the switched page before returning, and the rest of the
			// setup is skipped.
			HttpHandler.getInstance().processChain(request);
			return;
		}
		
		Vector currentSelectedGroups = bugManager.getGroups((Vector)request.mLongTerm.get("group"));

		// The last-modified time in milliseconds goes into the form as staleDataCheck.
		request.mCurrent.put("staleDataCheck", "" + bs.mDateLastModified.getTime());
		String submitId = "" + System.currentTimeMillis();
		// A fresh millisecond stamp per page build goes out as singleSubmitCheck.
		request.mCurrent.put("singleSubmitCheck", submitId);

		Vector securityFilter = (Vector)request.mLongTerm.get("SECFILTER");
		if (securityFilter != null)
		{
			// A record that neither bypasses security nor passes the user's filters gets the
			// no-permission error.
			if (!FilterStruct.checkSecurityBypass(request, bs) && !FilterStruct.bugPassesFilters(securityFilter, bs, request, true))
			{
				request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				request.mCurrent.put("page", "com.other.error");
				return;
			}
		}


		// Users allowed to create issues get a clone link, or the clone options box on the clone
		// setup page; NO_CLONE suppresses both.
		if ((request.mCurrent.get(ConfigInfo.NO_CLONE) == null) &&  Group.groupsCanCreateNewIssues(request, (Vector)request.mLongTerm.get("group")))
			if (request.mCurrent.get("cloneBugSetup") == null)
				request.mCurrent.put("cloneBugInfo", 
									 "<A id=createCloneLink HREF=\"<SUB URLADD>&page=com.other.CloneBug&bugId=<SUB bs.mId>\"><SUB sCreateClone></A>");
			else
			{
				request.mCurrent.put("cloneBugInfo", 
									 "<u><b><SUB sCloneBug></b></u></td><td><TABLE border=1 cellspacing=0 cellpadding=10 align=right><tr><td>\n" +
									 "<input type=\"hidden\" name=cloneBugFlag value=\"true\">\n" + 
									 "<input type=\"checkbox\" CHECKED name=clearOriginalHistory><SUB sClearOriginalHistory><br>\n" + 
									 "<input type=\"checkbox\" name=recordCloningHistory><SUB sRecordCloningHistory>\n" +
									 "</td></tr></TABLE>\n");
			}
	
		// NO_WORKFLOW leaves wf null, so no workflow limits apply below.
		if (request.mCurrent.get(ConfigInfo.NO_WORKFLOW) == null)
			wf = WorkflowStruct.matchWf(request, bs, null);

		Hashtable fc = null;
		// ALT_FIELD_CONTROL replaces the configured field control table for this page.
		if (request.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL) == null)
			fc = (Hashtable) configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
		else
			fc = (Hashtable)request.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL);

		// Copy the bug's fields into the page values under the "bs." prefix
		HttpHandler.populateObject(request.mCurrent, "bs.", bs, up);

		// tweakBug runs after populateObject so its blanks and formatted values overwrite the
		// copied ones.
		tweakBug(request, "bs.", bs);

		// Non-parent records, or all records with regularFieldsForPM "1", get the dates in input
		// format, overwriting the short format tweakBug wrote.
		if (!bugManager.isParent(bs.mId) || "1".equals(globalProps.getProperty("regularFieldsForPM")))
		{
			try
			{
				request.mCurrent.put("bs.mActualCompletionDate", fixDateInput(bs.mActualCompletionDate, up));
				request.mCurrent.put("bs.mRequestedDueDate", fixDateInput(bs.mRequestedDueDate, up));
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}	
		}
	
	
		// Must run before the builtinDropdown calls below, which read the dropdowns by key.
		populateDropdowns(request, currentSelectedGroups, bs, fc, wf);
		
		
		// These builtin fields are set up read-only on this page.
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ID, "sColumnBugId", "bs.mUniqueProjectId", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ELAPSEDTIME, "sColumnElapsedTime", "bs.mElapsedTime", "", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.RANK, "sColumnRank", "bs.mRankCache", "", 1, fc, wf);
		
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ENTEREDBY, "sColumnEnteredBy", "bs.mEnteredBy", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ENTEREDDATE, "sColumnDateEntered", "bs.mDateEntered", fc, wf);

		NewBug.builtinFieldReadOnly(bs, request, MainMenu.LASTMODIFIEDBY, "sColumnLastModifiedBy", "bs.mLastModifiedBy", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.DATELASTMODIFIED, "sColumnDateLastModified", "bs.mDateLastModified", fc, wf);
		// Parent records show schedule and effort fields read-only unless regularFieldsForPM is
		// "1"; other records get editable inputs.
		if (bugManager.isParent(bs.mId) && !"1".equals(globalProps.getProperty("regularFieldsForPM")))
		{
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "bs.mRequestedDueDate", fc, wf);
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "bs.mEstimatedHours", fc, wf);
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "bs.mActualCompletionDate", fc, wf);
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.ACTUALHOURS, "sColumnActualHours", "bs.mActualHours", fc, wf);
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", fc, wf);
			
			
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "bs.mPercentComplete", fc, wf);
		}
		else
		{
			NewBug.builtinTextField(bs, false, request, MainMenu.REQUESTEDDUEDATE, "sColumnRequestedDueDate", "mRequestedDueDate", "bs.mRequestedDueDate", 1, 20, true, fc, wf);
			NewBug.builtinTextField(bs, false, request, MainMenu.ESTIMATEDHOURS, "sColumnEstimatedHours", "mEstimatedHours", "bs.mEstimatedHours", 1, 20, false, fc, wf);
			NewBug.builtinTextField(bs, false, request, MainMenu.ACTUALCOMPLETIONDATE, "sColumnActualCompletionDate", "mActualCompletionDate", "bs.mActualCompletionDate", 1, 20, true, fc, wf);
			NewBug.builtinTextField(bs, false, request, MainMenu.ACTUALHOURS, "sColumnActualHours", "mActualHours", "bs.mActualHours", 1, 20, false, fc, wf);
			NewBug.builtinTextField(bs, false, request, MainMenu.PERCENTCOMPLETE, "sColumnPercentComplete", "mPercentComplete", "bs.mPercentComplete", 1, 20, false, fc, wf);
			
			NewBug.builtinTextField(bs, false, request, MainMenu.PARENT, "sColumnParent", "mParent", "bs.mParent", 1, 20, false, fc, wf);  
		}
		
		NewBug.builtinTextField(bs, false, request, MainMenu.PARENT, "sColumnParent", "mParent", "bs.mParent", 1, 20, false, fc, wf);
	
		// SUBJECT
		String state = NewBug.controlVal(request, MainMenu.SUBJECT, currentSelectedGroups, fc, wf, false);
		// The false call returns the field's state and the true call its compulsory value; any
		// value other than "0" marks the label required.
		String compulsory = NewBug.controlVal(request, MainMenu.SUBJECT, currentSelectedGroups, fc, wf, true);
		boolean required = compulsory != null && !compulsory.equals("0");
		// No state means an editable input; read-only and accessible states show the value; any
		// other state leaves the slot unset.
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state))
		{
			request.mCurrent.put("builtin" + MainMenu.SUBJECT, NewBug.getLabel(request, "mSubject", "sColumnSubject", false, required, false, null) +
					"<td class=remainder style=\"padding-right: 6px;\" colspan=3><input class=fullLine name=\"mSubject\" value=\"<SUB bs.mSubject>\" size=80></td>"); 
		}
		else if (AdminFieldControl.STATE_READ_ONLY.equals(state) || AdminFieldControl.STATE_ACCESSIBLE.equals(state))
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.SUBJECT, "sColumnSubject", "bs.mSubject", "", 3, fc, wf);


		// VERSION
		state = NewBug.controlVal(request, MainMenu.VERSION, currentSelectedGroups, fc, wf, false);
		compulsory = NewBug.controlVal(request, MainMenu.VERSION, currentSelectedGroups, fc, wf, true);
		required = compulsory != null && !compulsory.equals("0");
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state))
		{
			request.mCurrent.put("builtin" + MainMenu.VERSION, NewBug.getLabel(request, "mVersion", "sColumnVersion", false, required, false, null) +
					"<td class=input style=\"padding-right: 6px;\"><input class=formInput name=\"mVersion\" value=\"<SUB bs.mVersion>\" size=20></td>"); 
		}
		else if (AdminFieldControl.STATE_READ_ONLY.equals(state) || AdminFieldControl.STATE_ACCESSIBLE.equals(state))
			NewBug.builtinFieldReadOnly(bs, request, MainMenu.VERSION, "sColumnVersion", "bs.mVersion", fc, wf);


		// The rejected count is added to the page when showRejectedCount is set.
		if (globalProps.getProperty("showRejectedCount") != null)
		{
			String show =  " (<SUB sColumnRejectedCount>=" + bs.mRejectedCount + ")";
			request.mCurrent.put("rejectedCount", show);  
		}
	
		// Each dropdown row reads the markup stored by populateDropdowns under the key named here.
		NewBug.builtinDropdown(bs, false, request, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "mAssignedTo", "userDropdown", "bs.mCurrentAssignedTo", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.STATUS, "sColumnStatus", "mStatus", "statusDropdown", "bs.mCurrentStatus", fc, wf);

		NewBug.builtinDropdown(bs, false, request, MainMenu.PROJECT, "sColumnProject", "mProject", "projectDropdown", "bs.mProject", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.ENVIRONMENT, "sColumnEnvironment", "mEnvironment", "envDropdown", "bs.mEnvironment", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.AREA, "sColumnArea", "mArea", "areaDropdown", "bs.mArea", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.PRIORITY, "sColumnPriority", "mPriority", "priDropdown", "bs.mPriority", fc, wf);
	
		// Custom field rows come from UserField.getCustomRows with the workflow applied.
		request.mCurrent.put("customFields", UserField.getCustomRows(false, request, bs, false, false, false, false, up, false, wf));
		
		String tempBugFlatHistory = "";
		// The first and last descriptions are escaped with tiny HTML allowed and converted for
		// display, and only when there is history; otherwise they stay "".
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
			tempBugFlatHistory = NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(bs.firstDescription(up), request, false, true)));
		request.mCurrent.put("bs.FirstDescription", tempBugFlatHistory);
	
		String lastDescription = "";
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
			lastDescription = NewBug.separateTextForNotifications(request,fixDescription(escapeHTML(bs.lastDescription(up), request, false, true)));
	
		// Blank the last description field unless the bug's status is one of the closed ones
		if (globalProps.getProperty("enableLastDescOnlyIfClosed") != null)
		{
			// sClosedComparison lists closed statuses as text; a status not found in it blanks the
			// last-description field by putting a single space under VIEWBUGLASTDESCFIELD.
			String closedDates = HttpHandler.subst("<SUB sClosedComparison>", request, (Hashtable)configInfo.getHashtable(ConfigInfo.STRINGS));
			if (closedDates == null || closedDates.indexOf(bs.mCurrentStatus) < 0)
				request.mCurrent.put("VIEWBUGLASTDESCFIELD", " ");
		}

		request.mCurrent.put("bs.LastDescription", lastDescription);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.FIRSTDESCRIPTION, "sFirstDescription", "bs.FirstDescription", "", 3, fc, wf);	
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.LASTDESCRIPTION, "sLastDescription", "bs.LastDescription", "", 3, fc, wf);	

		state = NewBug.controlVal(request, MainMenu.DESCRIPTION, currentSelectedGroups, fc, wf, false);
		compulsory = NewBug.controlVal(request, MainMenu.DESCRIPTION, currentSelectedGroups, fc, wf, true);
		required = compulsory != null && !compulsory.equals("0");
		// With no control state the description is an editable text area, prefilled from
		// prepopulateDescription.
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state))
		{
			request.mCurrent.put("builtin" + MainMenu.DESCRIPTION, NewBug.getLabel(request, "mDescription", "sDescription", false, required, false, null) +
					 NewBug.getTextArea(request, "mDescription", request.getAttribute("prepopulateDescription")));
		}
		

		ViewBug.addDiscussionHistory(request, bs, up, wf, true);

		state = NewBug.controlVal(request, MainMenu.NOTIFYLIST, currentSelectedGroups, fc, wf, false);
		// The notify list is shown one tag per line; an editable state uses it in a text box,
		// otherwise the row comes from ViewBug.
		String notifyTaggedList = BugStruct.notifyListWithTags(bs.mContextId, bs.mNotifyList, "\n");
		request.mCurrent.put("notifyUserList", notifyTaggedList); 
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state))
			request.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(request, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", ""));
		else
			 ViewBug.addNotifyListRow(request, currentSelectedGroups, fc, wf);


		String suppressCheckString = ""; 
		// Any value of defaultSuppression pre-checks the suppress-notification boxes.
		if (globalProps.get("defaultSuppression") != null)
			suppressCheckString = "CHECKED";
		request.mCurrent.put("suppressChecked", suppressCheckString);


		Hashtable attr = MainMenu.getAttr(request);
		Vector displayColumns = ViewBug.getDisplayColumns(configInfo, request, MainMenu.getColumns(configInfo, request), attr);
		boolean disableColors = false;
		if (up != null && up.mDisableColorCodes)
			disableColors = true;
		// GENERATECHILDTABLE_1 is set only for the buildChildTable call and removed right after.
		request.mCurrent.put("GENERATECHILDTABLE_1", "1");
		request.mCurrent.put("CHILDTABLE", ViewBug.buildChildTable(1, request, displayColumns, attr, bs, up, false, true, false, true, disableColors));
		request.mCurrent.remove("GENERATECHILDTABLE_1");

		// ATTACH
		state = NewBug.controlVal(request, MainMenu.ATTACHMENTS, currentSelectedGroups, fc, wf, false);
	
		// Called whatever the attachment state, so promptCount and promptMax are set either way.
		int maxAttachments = getAttachmentPrompts(request, globalProps); 
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state)) 
		{
			String attachConstants = "";

			// The attachment table is built editable for this page.
			String attachTable = getAttachTable(request, "" + bs.mId, bugManager.mContextId, true, up);
			if (mobile)
			{
				if (attachTable.length() > 0)
					attachConstants += "<tr><td colspan=4>" + attachTable + "</td></tr>";
				attachConstants += getAttachmentInputsMobile(maxAttachments);
			}
			else
			{
				if (attachTable.length() > 0)
					attachConstants += "<tr><td colspan=4>" + attachTable + " </td></tr>";
				// Upload rows use the record id for their folder select.
				attachConstants += getAttachmentInputs(bugManager, bs.mId, maxAttachments);
			}	
			request.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, attachConstants);
		}
		else
			ViewBug.addAttachmentsRow(request, currentSelectedGroups, fc,  "" + bs.mId, up, wf);
		
	
		// HISTORY
		request.mCurrent.put("bugHistory", bugHistoryTable(request, bs, bugIds, fc, wf, up));

		// FOR_PAGE can name another layout; by default the MODIFYBUG field order is used.
		String forPageThis = "MODIFYBUG";  
		if (request.mCurrent.get("FOR_PAGE") != null)
			forPageThis = (String)request.mCurrent.get("FOR_PAGE");  
		request.mCurrent.put("FIELDORDER", AdminFieldOrder.buildFieldLayout(request, bs, forPageThis, wf));  

		// Clears the record's loaded entries after the history table and layout are built;
		// anything that needs them must run before this line.
		bs.clearBugEntries();  
		return;
	}

	/**********************************************************************************************************************/
	public void process(Request request)
	{
		// Clears the current tab, refuses READONLY "1", then loads the record and builds the page;
		// failures set page to com.other.error with a message chosen by exception type.
		MainMenu.setCurrentTab(request, "");
		
		String readOnly = request.getAttribute("READONLY");
		if (readOnly != null && readOnly.equals("1"))
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "No Permission");
			return;
		}

		String bugIdString = null;
		
		BugManager bugManager = ContextManager.getBugManager(request);
		try
		{
			// CACHE is set before anything can fail.
			request.mCurrent.put("CACHE", "1");

			bugIdString = request.getAttribute("bugId");
			// A missing or non-numeric bugId throws NumberFormatException, caught below as
			// "Invalid id".
			BugStruct bs = bugManager.getBug(Long.parseLong(bugIdString));
			request.mCurrent.put("numHistoryEntries", "" + bs.mBugHistory.size());
			
			// Hookups run before setup, so changes they make to the record are what
			// setupBugDetailTable sees.
			HookupManager.getInstance().callHookup("com.other.ModifyBug.changeBs", request, bs);
			HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride", request, request);
	
			request.mCurrent.put("suppressionCheckbox", "<input id=\"suppress\" name=\"suppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");
			request.mCurrent.put("suppressionBottomCheckbox", "<input id=\"bottomSuppress\" name=\"bottomSuppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");
			request.mCurrent.put("topSubmitButton", "<input type=\"submit\" id=\"topSave\" name=\"topSave\" onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSave>\">");
			request.mCurrent.put("bottomSubmitButton", "<input style=\"margin: 5\" id=\"bottomSave\" name=\"bottomSave\" type=submit onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSave>\">");
			// The record object itself is stored under "bs" for the template.
			request.mCurrent.put("bs", bs);

			setupBugDetailTable(bs, request);
			addArchiveButton(request, bs);
		
			AjaxWhoWhatUpdate.getInstance(bugManager.mContextId).addToRequest(request, "Edit");

			String optTitle = ContextManager.getInstance().getContext(request).getLanguageStringConverted("sTitleOnIssue", request);
			if (optTitle != null && optTitle.length() > 0)
				request.mCurrent.put("sTitle", optTitle);


			NewBug.setUnselectAllSubtabs(request); 
		}
		catch (SelroriaDataAccessException ade)
		{
			// A data access failure shows the manager's own error text.
			ExceptionHandler.handleException(ade);
			request.mCurrent.put("errorMessage", bugManager.getDataAccessError());
			request.mCurrent.put("page", "com.other.error");
		}
		catch (FileNotFoundException fnf)
		{
			// A missing record shows the not-found message with the requested id.
			ExceptionHandler.handleException(fnf);
			request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugIdString);
			request.mCurrent.put("page", "com.other.error");
		}
		catch (NumberFormatException nfe)
		{
			// No logging for a bad id; only the message is set.
			request.mCurrent.put("errorMessage", "Invalid id");
			request.mCurrent.put("page", "com.other.error");
		}
		catch (Exception e)
		{
			// Any other failure is reported as not found and logged.
			request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugIdString);
			request.mCurrent.put("page", "com.other.error");
			ExceptionHandler.handleException(e);
		}
		
		return;
	}
    /**
     * Escape string for HTML output.
     */
    public static String escapeHTML(String htmlStrB, Request request, boolean suppressUrl) throws RuntimeException {
        // Defaults allowTinyhtml to false.
        return escapeHTML(htmlStrB, request, suppressUrl, false);
    }

    public static String escapeHTML(String htmlStrB, Request request, boolean suppressUrl, boolean allowTinyhtml) throws RuntimeException {
        // request is required here because the context id is read from it.
        if (request == null) {
            throw new RuntimeException("Request can't be null!!!");
        }
        return escapeHTML(htmlStrB, request, ContextManager.getContextId(request), suppressUrl, allowTinyhtml);
    }

    public static String escapeHTML(String htmlStrB, Request request, int conId, boolean suppressUrl) {
        return escapeHTML(htmlStrB, request, conId, suppressUrl, false);
    }

    public static String escapeHTML(String htmlStrB, Request request, int conId, boolean suppressUrl, boolean allowTinyhtml) {
        // Escapes text for HTML and then adds links. Text marked with "<!-- FIT_TINY -->" is
        // passed through as markup inside a table instead, when allowTinyhtml is set, rich text is
        // not disabled globally, htmlDefaultsToText is unset and the page is not HtmlDescription.
        // Otherwise '&', '"', '>' and '<' are escaped outside <FORCE_HTML> sections. Null gives
        // "".
        if (htmlStrB == null) {
            return "";
        }
        Properties contextProps = ContextManager.getGlobalProperties(conId);
        Properties allProps = ContextManager.getGlobalProperties(0);
        if (allowTinyhtml && !BugTrack.disableAllRtf(allProps) && allProps.get("htmlDefaultsToText") == null && htmlStrB.indexOf("<!-- FIT_TINY -->") >= 0 && (request == null || !"com.other.HtmlDescription".equals(request.mCurrent.get("page")))) {
            String newBug = htmlStrB.toString();
            if (contextProps.getProperty("disableUrlLinks") == null && !suppressUrl) {
                newBug = addLinks(newBug, request);
            }
            // The tiny-HTML path does no escaping; it only adds links when allowed.
            return new StringBuffer().append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td class=fitTinyText>").append(newBug).append("</td></tr></table>").toString();
        }
        StringBuffer newBug = new StringBuffer("");
        // depth of nested <FORCE_HTML> sections, whose content is passed through unescaped
        int forceHtml = 0;
        for (int i = 0; i < htmlStrB.length(); i++) {
            char c = htmlStrB.charAt(i);
            // An '&' stays as is before "&amp;", "&nbsp" or "&#" plus a digit; any other '&' is
            // escaped, so in "a &lt; b" the entity becomes "&amp;lt;". The look-ahead needs more
            // than five characters left, so in "x&amp;" the entity is escaped to "x&amp;amp;".
            if (c == '&' && forceHtml == 0) {
                if (htmlStrB.length() > i + 5) {
                    String amp = "";
                    try {
                        amp = htmlStrB.substring(i, i + 5);
                    } catch (Exception intex) {
                    }
                    if (amp.equals("&amp;") || amp.equals("&nbsp")) {
                        newBug.append(c);
                    } else {
                        char aChar = htmlStrB.charAt(i + 1);
                        // Numeric references such as "&#39;" are kept.
                        if ((aChar == '#') && (htmlStrB.charAt(i + 2) >= '0') && (htmlStrB.charAt(i + 2) <= '9')) {
                            newBug.append(c);
                        } else {
                            newBug.append("&amp;");
                        }
                    }
                } else {
                    newBug.append("&amp;");
                }
            } else if (c == '"' && forceHtml == 0) {
                newBug.append("&quot;");
            } else if (c == '>' && forceHtml == 0) {
                newBug.append("&gt;");
            } else if (c == '<') {
                if (htmlStrB.indexOf("<FORCE_HTML>", i) == i) {
                    forceHtml++;
                    // i moves 11 here and 1 more in the loop header, skipping the 12 characters of
                    // the tag; the closing tag likewise skips its 13.
                    i += 11;
                    newBug.append("<FORCE_HTML>");
                } else if (forceHtml > 0 && htmlStrB.indexOf("</FORCE_HTML>", i) == i) {
                    forceHtml--;
                    i += 12;
                    newBug.append("</FORCE_HTML>");
                } else if (forceHtml == 0) {
                    // Inside a FORCE_HTML section '<', '>', '"' and '&' pass through untouched;
                    // single quotes are never escaped here.
                    newBug.append("&lt;");
                } else {
                    newBug.append(c);
                }
            } else {
                newBug.append(c);
            }
        }
        String appendLine = newBug.toString();
        // Links are added after escaping; issue links come back wrapped in FORCE_HTML tags.
        if (contextProps.getProperty("disableUrlLinks") == null && !suppressUrl) {
            appendLine = addLinks(appendLine, request);
        }
        return appendLine;
    }

    public static String addWebLinks(String sb) {
        String lowerCase = sb.toLowerCase();
        String protocol = "";
        String line = "";
        String endOfString = "";
        while (true) {
            int pos = -1;
            int loc;
            loc = lowerCase.indexOf("http://");
            // pos starts at -1, so each test takes the candidate when nothing has been found yet
            // or when it is earlier; the result is the smallest match index, or -1.
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "http://";
            }
            loc = lowerCase.indexOf("https://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "https://";
            }
            loc = lowerCase.indexOf("notes://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "notes://";
            }
            loc = lowerCase.indexOf("www.");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "www.";
            }
            loc = lowerCase.indexOf("file://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "file://";
            }
            loc = lowerCase.indexOf("ftp://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "ftp://";
            }
            if (pos == -1) {
                endOfString = sb;
                break;
            }
            // A match between an "<a" that is not at index 0 and the following "/a>" is inside an
            // existing anchor, so everything up to that "/a>" is copied unchanged.
            int open = lowerCase.indexOf("<a");
            int close = lowerCase.indexOf("/a>", pos);
            if ((open > 0) && (open < pos) && (pos < close)) {
                line = new StringBuffer().append(line).append(sb.substring(0, close + 2)).toString();
                sb = sb.substring(close + 2);
                lowerCase = sb.toLowerCase();
                continue;
            }
            // A match right after "src=" is an image source; text up to the next "/>" is copied
            // unchanged, or to just past the protocol when there is none.
            if ((pos > 4) &&
                    (lowerCase.substring(pos - 5, pos).indexOf("src=") >= 0)) {
                int endPos = sb.indexOf("/>");
                if (endPos <= 0) {
                    endPos = pos + protocol.length();
                }
                line = new StringBuffer().append(line).append(sb.substring(0, endPos + 2)).toString();
                sb = sb.substring(endPos + 2);
                lowerCase = sb.toLowerCase();
                continue;
            }
            // parseLinkAddress reads the address from just after the protocol and returns it with
            // the index where it ends.
            Hashtable result = parseLinkAddress(sb, pos + protocol.length());
            if ("www.".equals(protocol)) {
                protocol = "http://www.";
            }
            String address = (String) result.get("address");
            int count = ((Integer) result.get("end")).intValue();
            // A sentence-ending dot stays outside the link, because parseLinkAddress stops at a
            // dot followed by a character that cannot be part of an address.
            line = new StringBuffer().append(line).append(sb.substring(0, pos)).append("<a href=\"").append(protocol).append(address).append("\" target=\"_blank\">").append(sb.substring(pos, count)).append("</a>").toString();
            endOfString = "";
            try {
                endOfString = sb.substring(count);
                sb = endOfString;
                lowerCase = sb.toLowerCase();
            } catch (Exception rex) {
                ExceptionHandler.handleException(rex);
                break;
            }
            // The loop ends when nothing is left after the last link.
            if (endOfString.length() < 1) {
                break;
            }
        }
        return new StringBuffer().append(line).append(endOfString).toString();
    }

    public static String addLinks(String abug, Request request) {
        // Delegates to tightAddLinks.
        return tightAddLinks(abug, request);
    }

    public static String tightAddLinks(String abug, Request request) {
        int hiddenEnd = 0;
        int hiddenStart;
        // Text between <FBTNOSUB> and </FBTNOSUB> is kept without links and with the markers
        // removed; the parts before and after are linked recursively. Without a closing marker,
        // everything after the opening one is left unlinked.
        if ((hiddenStart = abug.indexOf("<FBTNOSUB>")) >= 0) {
            // text between <FBTNOSUB> and </FBTNOSUB> is kept without links
            String beforeHidden = abug.substring(0, hiddenStart);
            String dirtyLine = abug.substring(hiddenStart + 10);
            String afterHidden = "";
            if ((hiddenEnd = dirtyLine.indexOf("</FBTNOSUB>")) == 0) {
                afterHidden = dirtyLine.substring(11);
                dirtyLine = "";
            } else if (hiddenEnd > 0) {
                afterHidden = dirtyLine.substring(hiddenEnd + 11);
                dirtyLine = dirtyLine.substring(0, hiddenEnd);
            }
            return new StringBuffer().append(tightAddLinks(beforeHidden, request)).append(dirtyLine).append(tightAddLinks(afterHidden, request)).toString();
        }
        // Web addresses are linked first; issue references follow for each context the user can
        // reach, and are skipped when there is no request.
        String line = addWebLinks(abug);
        if (request == null) {
            return line;
        }
        Hashtable disabledMap = new Hashtable();
        // Statuses listed in sStrikeoutComparison get their links struck through.
        String comparison = HttpHandler.subst("<SUB sStrikeoutComparison>", null, ConfigInfo.getInstance(ContextManager.getContextId(request)).getHashtable(ConfigInfo.STRINGS));
        StringTokenizer t = new StringTokenizer(comparison, ",");
        while (t.hasMoreTokens()) {
            disabledMap.put(t.nextToken(), "1");
        }
        Vector allowedContexts = ContextManager.getAccessibleContextList(request);
        // Notification rendering with no accessible contexts uses the contexts of the notified
        // user.
        if (allowedContexts.isEmpty() && (request.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION) != null)) {
            allowedContexts = ContextManager.getInstance().getContextsForUser((String) request.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION));
        }
        int conId;
        for (int j = 0; j < allowedContexts.size(); j++) {
            conId = ((Integer) allowedContexts.elementAt(j)).intValue();
            String conStr = ContextManager.getInstance().getContext(conId).getBugString();
            // The context's bug string, lower-cased and followed by a space, is the marker; with a
            // bug string "Bug", both "bug 42" and "BUG 42" match.
            String conPart = new StringBuffer().append(conStr.toLowerCase()).append(" ").toString();
            String lowerCase = line.toLowerCase();
            int loc = lowerCase.indexOf(conPart);
            // An empty bug string is ignored, since its marker would be a lone space.
            if (conPart.trim().length() > 0 && loc >= 0) {
                String sb = "";
                String endOfString = "";
                while (loc != -1) {
                    char pre = ' ';
                    int end;
                    if (loc > 0) {
                        pre = line.charAt(loc - 1);
                    }
                    // The marker must start the text or follow a terminator, so with "Bug" the
                    // text "debug 42" is not linked.
                    if (isBugLinkTerminator(pre)) {
                        end = loc + conPart.length();
                        char c = ' ';
                        String bNum = "";
                        try {
                            c = line.charAt(end);
                        } catch (Exception iex) {
                            // A marker at the very end of the text has no number after it; the
                            // text is copied and the search moves on.
                            sb = new StringBuffer().append(sb).append(line.substring(0, end - 1)).toString();
                            line = line.substring(end - 1);
                            loc = line.indexOf(conPart);
                            continue;
                        }
                        // Characters up to the next terminator form the id. A run of dots followed
                        // by a terminator or the end finishes the id without them, so "Bug 42."
                        // links "42"; dots followed by other characters stay in the id, so "Bug
                        // 4.2" reads "4.2".
                        while (!isBugLinkTerminator(c)) {
                            boolean appended = false;
                            if (c == '.') {
                                String app = ".";
                                int i = end;
                                boolean last = false;
                                if (line.length() <= i + 1) {
                                    last = true;
                                }
                                while (line.length() > i + 1) {
                                    c = line.charAt(i + 1);
                                    if (c == '.') {
                                        app = new StringBuffer().append(app).append(c).toString();
                                        i++;
                                    } else {
                                        last = isBugLinkTerminator(c);
                                        break;
                                    }
                                }
                                if (last) {
                                    break;
                                }
                                end = i;
                                appended = true;
                                bNum = new StringBuffer().append(bNum).append(app).toString();
                            }
                            if (!appended) {
                                bNum = new StringBuffer().append(bNum).append(c).toString();
                            }
                            end++;
                            try {
                                c = line.charAt(end);
                            } catch (Exception iex) {
                                break;
                            }
                        }
                        boolean valid = false;
                        try {
                            // A non-numeric id is first resolved as a project-prefixed unique id.
                            Long.parseLong(bNum);
                        } catch (Exception pex) {
                            bNum = getIdByUniqueId(bNum, conId);
                        }
                        BugStruct bug = null;
                        try {
                            String testCase100;
                            BugManager bugManager = ContextManager.getBugManager(conId);
                            // The id must name a record in this context's list; a lookup that
                            // still fails leaves the text unlinked.
                            bug = (BugStruct) bugManager.getBugList().get(new Long(bNum));
                            if (bug != null) {
                                valid = true;
                            } else {
                                testCase100 = bNum;
                                // A numeric id not in the list may still be in unique-id form, so
                                // it is resolved once more.
                                bNum = getIdByUniqueId(bNum, conId);
                                if (!bNum.equals(testCase100)) {
                                    bug = (BugStruct) bugManager.getBugList().get(new Long(bNum));
                                    if (bug != null) {
                                        valid = true;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                        if (valid) {
                            String prestrike = "";
                            String poststrike = "";
                            if (disabledMap.get(bug.mCurrentStatus) != null) {
                                prestrike = "<s>";
                                poststrike = "</s>";
                            }
                            String add = new StringBuffer().append("<SUB URLADD>&page=com.other.ViewBug&CONTEXT=").append(conId).append("&bugId=").append(bNum).toString();
                            // The link goes to ViewBug in the matched context; FORCE_HTML marks it
                            // as markup that escapeHTML passes through.
                            sb = new StringBuffer().append(sb).append(line.substring(0, loc)).append("<FORCE_HTML><a href=\"").append(add).append("\">").append(prestrike).append(line.substring(loc, end)).append(poststrike).append("</a></FORCE_HTML>").toString();
                        } else {
                            // Invalid ids are copied as plain text and the search continues after
                            // them.
                            sb = new StringBuffer().append(sb).append(line.substring(0, end)).toString();
                        }
                        try {
                            endOfString = line.substring(end);
                        } catch (Exception ex) {
                            endOfString = "";
                        }
                        if (endOfString.length() < 1) {
                            break;
                        }
                        line = endOfString;
                        lowerCase = line.toLowerCase();
                        loc = lowerCase.indexOf(conPart);
                        continue;
                    }
                    // A marker not preceded by a terminator is skipped and the next one searched
                    // for.
                    loc = lowerCase.indexOf(conPart, loc + conPart.length());
                    if (loc < 0) {
                        endOfString = line.toString();
                    }
                }
                // Joins the linked part with the rest of the text before the next context is
                // searched.
                line = new StringBuffer().append(sb).append(endOfString).toString();
            }
        }
        return line;
    }

    public static String getBugLink(String bNum, int conId, Hashtable disabledMap) {
        // Returns the id wrapped in a ViewBug link when it resolves to a record in conId, struck
        // through for statuses in disabledMap; otherwise returns bNum unchanged. The visible text
        // keeps the id as written.
        String bugId = bNum;
        boolean valid = false;
        try {
            Long.parseLong(bugId);
        } catch (Exception pex) {
            bugId = getIdByUniqueId(bugId, conId);
        }
        BugStruct bug = null;
        try {
            BugManager bugManager = ContextManager.getBugManager(conId);
            bug = (BugStruct) bugManager.getBugList().get(new Long(bugId));
            if (bug != null) {
                valid = true;
            }
        } catch (Exception ex) {
        }
        if (valid) {
            String prestrike = "";
            String poststrike = "";
            if (disabledMap.get(bug.mCurrentStatus) != null) {
                prestrike = "<s>";
                poststrike = "</s>";
            }
            String add = new StringBuffer().append("<SUB URLADD>&page=com.other.ViewBug&CONTEXT=").append(conId).append("&bugId=").append(bugId).toString();
            return new StringBuffer().append("<FORCE_HTML><a href=\"").append(add).append("\">").append(prestrike).append(bNum).append(poststrike).append("</a></FORCE_HTML>").toString();
        }
        return bNum;
    }

    public static String processIdList(String ids, Request request) {
        // Links each comma-separated id in the request's context and joins the results with ","
        // without spaces; for "12, 7" each resolvable id becomes a link.
        StringBuffer idList = new StringBuffer();
        StringTokenizer st = null;
        Hashtable disabledMap = new Hashtable();
        String comparison = HttpHandler.subst("<SUB sStrikeoutComparison>", null, ConfigInfo.getInstance(ContextManager.getContextId(request)).getHashtable(ConfigInfo.STRINGS));
        StringTokenizer t = new StringTokenizer(comparison, ",");
        while (t.hasMoreTokens()) {
            disabledMap.put(t.nextToken(), "1");
        }
        st = new StringTokenizer(ids, ",");
        while (st.hasMoreElements()) {
            if (idList.toString().length() != 0) {
                idList.append(",");
            }
            idList.append(getBugLink(st.nextToken().trim(), ContextManager.getContextId(request), disabledMap));
        }
        return idList.toString();
    }

    private static boolean isUrlChar(char c) {
        // Same test with no context, so '&' does not count as a URL character.
        return isUrlCharInContext(c, null);
    }

    private static boolean isUrlCharInContext(char c, String context) {
        // With context, '&' counts unless it starts "&quot;" or "&gt;", the forms escapeHTML gives
        // '"' and '>', so an escaped quote or bracket ends the address.
        if ((c == '&') && (context != null)) {
            if ((context.indexOf("&quot;") != 0) && (context.indexOf("&gt;") != 0)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Letters, digits and - _ \ % / = ~ # : ' + @ continue an address; '.', '?', ';' and
            // ',' get look-ahead handling in parseLinkAddress.
            return ((Character.isLetterOrDigit(c)) || (c == '-') || (c == '_')
                    || (c == '\\') || (c == '%') || (c == '/')
                    || (c == '=') || (c == '~') || (c == '#')
                    || (c == ':') || (c == '\'') || (c == '+')
                    || (c == '@'));
        }
    }

    public static String getIdByUniqueId(String bugNum, int conId) {
        // Turns a project-formatted id into the internal numeric id. Any project suffix found is
        // stripped and stays stripped for later projects. For a matching prefix the rest must be
        // numeric: with mUniqueId the project id times UNIQUE_ID_MODULUS is added and that id
        // tried first, then the plain number if its own unique id string equals bugNum. With no
        // match the possibly stripped input is returned.
        BugManager bugManager = ContextManager.getBugManager(conId);
        Enumeration projectEnum = bugManager.getProjectList().elements();
        while (projectEnum.hasMoreElements()) {
            Project currentProj = (Project) projectEnum.nextElement();
            if (currentProj.mSuffix != null) {
                if (bugNum.endsWith(currentProj.mSuffix)) {
                    bugNum = bugNum.substring(0, bugNum.length() - currentProj.mSuffix.length());
                }
            }
            if (currentProj.mPrefix != null) {
                if (bugNum.indexOf(currentProj.mPrefix) == 0) {
                    String num = "";
                    try {
                        num = bugNum.substring(currentProj.mPrefix.length());
                    } catch (Exception ex) {
                    }
                    if (num.length() > 0) {
                        try {
                            long bnum = Long.parseLong(num);
                            if (currentProj.mUniqueId) {
                                bnum += (currentProj.mId * Project.UNIQUE_ID_MODULUS);
                            }
                            if (bugManager.getBugList().get(new Long(bnum)) != null) {
                                return new StringBuffer().append("").append(bnum).toString();
                            }
                            bnum -= (currentProj.mId * Project.UNIQUE_ID_MODULUS);
                            BugStruct bug = (BugStruct) bugManager.getBugList().get(new Long(bnum));
                            if (bug != null) {
                                if (Project.getUniqueProjectId(bug).equals(bugNum)) {
                                    return new StringBuffer().append("").append(bnum).toString();
                                }
                            }
                        } catch (Exception pex) {
                        }
                    }
                }
            }
        }
        return bugNum;
    }

    public static boolean isBugLinkTerminator(char c) {
        // Characters that end an issue id and that may precede the marker.
        return ((c == ' ') || (c == ',') || (c == '\n') || (c == '\r') || (c == '(') || (c == ')') || (c == '!') || (c == '?') || (c == '[') || (c == ']') || (c == '{') || (c == '}') || (c == '"') || (c == ':') || (c == ';') || (c == '+') || (c == '<') || (c == '>'));
    }

    private static Hashtable parseLinkAddress(String sb, int start) {
        // Reads an address starting at start and returns it under "address", with the index just
        // past it under "end". '?', ';' and ',' are kept only when the next character is a URL
        // character, so "a,b" continues but "a, b" stops at the comma.
        char c = ' ';
        String address = "";
        int pos = start;
        while (true) {
            try {
                c = sb.charAt(pos);
            } catch (Exception ex) {
                break;
            }
            // The context is up to six characters from the current one, enough to recognise
            // "&quot;".
            if (isUrlCharInContext(c, sb.substring(pos, pos + 6 > sb.length() ? sb.length() : pos + 6))) {
                address = new StringBuffer().append(address).append(c).toString();
            } else if (c == '?') {
                char next;
                try {
                    next = sb.charAt(pos + 1);
                } catch (Exception cex) {
                    break;
                }
                if (isUrlChar(next)) {
                    address = new StringBuffer().append(address).append(c).toString();
                } else {
                    break;
                }
            } else if (c == '.') {
                // A run of dots is kept only when followed by a URL character; pos jumps to the
                // last dot and the whole run is added.
                String app = ".";
                boolean last = false;
                int i = pos;
                while (sb.length() > i + 1) {
                    c = sb.charAt(i + 1);
                    if (c == '.') {
                        app = new StringBuffer().append(app).append(c).toString();
                        i++;
                    } else {
                        last = !isUrlChar(c);
                        break;
                    }
                }
                if (last) {
                    break;
                }
                pos = i;
                address = new StringBuffer().append(address).append(app).toString();
            } else if (c == ';') {
                char next;
                try {
                    next = sb.charAt(pos + 1);
                } catch (Exception cex) {
                    break;
                }
                if (isUrlChar(next)) {
                    address = new StringBuffer().append(address).append(c).toString();
                } else {
                    break;
                }
            } else if (c == ',') {
                char next;
                try {
                    next = sb.charAt(pos + 1);
                } catch (Exception cex) {
                    break;
                }
                if (isUrlChar(next)) {
                    address = new StringBuffer().append(address).append(c).toString();
                } else {
                    break;
                }
            } else {
                break;
            }
            pos++;
        }
        // A Hashtable carries both results back to addWebLinks.
        Hashtable result = new Hashtable();
        result.put("address", address);
        result.put("end", new Integer(pos));
        return result;
    }

    public static boolean anonCheck(Request in, Integer num) {
        // Without ANONFIELDS every field is shown; with it, only the listed ids are.
        Vector anonieVec = (Vector) in.mCurrent.get("ANONFIELDS");
        boolean show = true;
        if (anonieVec != null) {
            if (!anonieVec.contains(num)) {
                show = false;
            }
        }
        return show;
    }

    public static boolean isNotHidden(Request in, Integer num, Hashtable workflows, WorkflowStruct bug) {
        // Users without groups are checked against the anonymous field list only. Otherwise a
        // hidden control state, or a global flag disabling a feature, hides the field: disablepm
        // hides ids 13 to 18, disableVer environment and version, disableArea the area. The
        // anonymous list is checked last.
        Vector groupNames = null;
        groupNames = (Vector) in.mLongTerm.get("group");
        BugManager bugManager = ContextManager.getBugManager(in);
        Vector groups = bugManager.getGroups(groupNames);
        if (groupNames == null) {
            return anonCheck(in, num);
        }
        String control = NewBug.controlVal(in, num, groups, workflows, bug, false);
        if (AdminFieldControl.STATE_HIDDEN.equals(control)) {
            return false;
        }
        Hashtable p = ContextManager.getGlobalProperties(bugManager.mContextId);
        if (p.get("disablepm") != null) {
            if ((13 <= num.intValue()) && (18 >= num.intValue())) {
                return false;
            }
        }
        if (p.get("disableVer") != null) {
            if ((MainMenu.ENVIRONMENT.equals(num) || MainMenu.VERSION.equals(num))) {
                return false;
            }
        }
        if (p.get("disableArea") != null) {
            if ((MainMenu.AREA.equals(num))) {
                return false;
            }
        }
        return anonCheck(in, num);
    }

    public static boolean addArchiveButton(Request in, BugStruct theBug) {
        Hashtable p = ContextManager.getGlobalProperties(in);
        boolean ok = false;
        String role = (String) in.mLongTerm.get("login");
        // Administrators get the archive buttons; others only when allowCreatorToArchive is set
        // and they entered the record.
        if (in.mLongTerm.get("ADMIN") != null) {
            ok = true;
        } else {
            if ((p.get("allowCreatorToArchive") != null) && (theBug.mEnteredBy.equals(role))) {
                ok = true;
            }
        }
        if (ok) {
            // Top and bottom buttons share the archive name and the archiveWarning confirmation.
            in.mCurrent.put("archiveButton", "<input type=\"submit\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
            in.mCurrent.put("bottomArchiveButton", "<input type=\"submit\" style=\"margin: 5\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
            return true;
        }
        return false;
    }
}
