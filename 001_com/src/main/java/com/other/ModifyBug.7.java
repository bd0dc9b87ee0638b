package com.other;

import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action
{

	/**********************************************************************************************************************/
	public static void setupBugDetailTable(BugStruct bs, Request request)
	{
		WorkflowStruct wf = null;
		Vector bugIds = null;
		
		final ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		boolean mobile = (request.mLongTerm.get("MOBILE") != null);

		String readOnly = request.getAttribute("READONLY");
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
		
		if (currentEditInfo.length() > 0 && globalProps.get("editLock") != null)
 		{
			request.mCurrent.put("page", "com.other.ViewBug");
			request.mCurrent.put("errorMessage", "<p><center><b><span style='color: red'>This <SUB sBug> is locked!</span>  " + currentEditInfo + "</b></center></p>"); 
			HttpHandler.getInstance().processChain(request);
			return;
		}
		
		Vector currentSelectedGroups = bugManager.getGroups((Vector)request.mLongTerm.get("group"));

		request.mCurrent.put("staleDataCheck", "" + bs.mDateLastModified.getTime());
		String submitId = "" + System.currentTimeMillis();
		request.mCurrent.put("singleSubmitCheck", submitId);

		Vector securityFilter = (Vector)request.mLongTerm.get("SECFILTER");
		if (securityFilter != null)
		{
			if (!FilterStruct.checkSecurityBypass(request, bs) && !FilterStruct.bugPassesFilters(securityFilter, bs, request, true))
			{
				request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				request.mCurrent.put("page", "com.other.error");
				return;
			}
		}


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
	
		if (request.mCurrent.get(ConfigInfo.NO_WORKFLOW) == null)
			wf = WorkflowStruct.matchWf(request, bs, null);

		Hashtable fc = null;
		if (request.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL) == null)
			fc = (Hashtable) configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
		else
			fc = (Hashtable)request.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL);

		// Copy the bug's fields into the page values under the "bs." prefix
		HttpHandler.populateObject(request.mCurrent, "bs.", bs, up);

		tweakBug(request, "bs.", bs);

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
	
	
		populateDropdowns(request, currentSelectedGroups, bs, fc, wf);
		
		
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ID, "sColumnBugId", "bs.mUniqueProjectId", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ELAPSEDTIME, "sColumnElapsedTime", "bs.mElapsedTime", "", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.RANK, "sColumnRank", "bs.mRankCache", "", 1, fc, wf);
		
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ENTEREDBY, "sColumnEnteredBy", "bs.mEnteredBy", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.ENTEREDDATE, "sColumnDateEntered", "bs.mDateEntered", fc, wf);

		NewBug.builtinFieldReadOnly(bs, request, MainMenu.LASTMODIFIEDBY, "sColumnLastModifiedBy", "bs.mLastModifiedBy", fc, wf);
		NewBug.builtinFieldReadOnly(bs, request, MainMenu.DATELASTMODIFIED, "sColumnDateLastModified", "bs.mDateLastModified", fc, wf);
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
		String compulsory = NewBug.controlVal(request, MainMenu.SUBJECT, currentSelectedGroups, fc, wf, true);
		boolean required = compulsory != null && !compulsory.equals("0");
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


		if (globalProps.getProperty("showRejectedCount") != null)
		{
			String show =  " (<SUB sColumnRejectedCount>=" + bs.mRejectedCount + ")";
			request.mCurrent.put("rejectedCount", show);  
		}
	
		NewBug.builtinDropdown(bs, false, request, MainMenu.ASSIGNEDTO, "sColumnAssignedTo", "mAssignedTo", "userDropdown", "bs.mCurrentAssignedTo", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.STATUS, "sColumnStatus", "mStatus", "statusDropdown", "bs.mCurrentStatus", fc, wf);

		NewBug.builtinDropdown(bs, false, request, MainMenu.PROJECT, "sColumnProject", "mProject", "projectDropdown", "bs.mProject", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.ENVIRONMENT, "sColumnEnvironment", "mEnvironment", "envDropdown", "bs.mEnvironment", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.AREA, "sColumnArea", "mArea", "areaDropdown", "bs.mArea", fc, wf);
		NewBug.builtinDropdown(bs, false, request, MainMenu.PRIORITY, "sColumnPriority", "mPriority", "priDropdown", "bs.mPriority", fc, wf);
	
		request.mCurrent.put("customFields", UserField.getCustomRows(false, request, bs, false, false, false, false, up, false, wf));
		
		String tempBugFlatHistory = "";
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
			tempBugFlatHistory = NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(bs.firstDescription(up), request, false, true)));
		request.mCurrent.put("bs.FirstDescription", tempBugFlatHistory);
	
		String lastDescription = "";
		if (bs.mBugHistory != null && bs.mBugHistory.size() > 0)
			lastDescription = NewBug.separateTextForNotifications(request,fixDescription(escapeHTML(bs.lastDescription(up), request, false, true)));
	
		// Blank the last description field unless the bug's status is one of the closed ones
		if (globalProps.getProperty("enableLastDescOnlyIfClosed") != null)
		{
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
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state))
		{
			request.mCurrent.put("builtin" + MainMenu.DESCRIPTION, NewBug.getLabel(request, "mDescription", "sDescription", false, required, false, null) +
					 NewBug.getTextArea(request, "mDescription", "<SUB prepopulateDescription>"));
		}
		

		ViewBug.addDiscussionHistory(request, bs, up, wf, true);

		state = NewBug.controlVal(request, MainMenu.NOTIFYLIST, currentSelectedGroups, fc, wf, false);
		String notifyTaggedList = BugStruct.notifyListWithTags(bs.mContextId, bs.mNotifyList, "\n");
		request.mCurrent.put("notifyUserList", notifyTaggedList); 
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state))
			request.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(request, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", ""));
		else
			 ViewBug.addNotifyListRow(request, currentSelectedGroups, fc, wf);


		String suppressCheckString = ""; 
		if (globalProps.get("defaultSuppression") != null)
			suppressCheckString = "CHECKED";
		request.mCurrent.put("suppressChecked", suppressCheckString);


		Hashtable attr = MainMenu.getAttr(request);
		Vector displayColumns = ViewBug.getDisplayColumns(configInfo, request, MainMenu.getColumns(configInfo, request), attr);
		boolean disableColors = false;
		if (up != null && up.mDisableColorCodes)
			disableColors = true;
		request.mCurrent.put("GENERATECHILDTABLE_1", "1");
		request.mCurrent.put("CHILDTABLE", ViewBug.buildChildTable(1, request, displayColumns, attr, bs, up, false, true, false, true, disableColors));
		request.mCurrent.remove("GENERATECHILDTABLE_1");

		// ATTACH
		state = NewBug.controlVal(request, MainMenu.ATTACHMENTS, currentSelectedGroups, fc, wf, false);
	
		int maxAttachments = getAttachmentPrompts(request, globalProps); 
		if (state == null || AdminFieldControl.STATE_NONE_VALUE.equals(state)) 
		{
			String attachConstants = "";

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
				attachConstants += getAttachmentInputs(bugManager, bs.mId, maxAttachments);
			}	
			request.mCurrent.put("builtin" + MainMenu.ATTACHMENTS, attachConstants);
		}
		else
			ViewBug.addAttachmentsRow(request, currentSelectedGroups, fc,  "" + bs.mId, up, wf);
		
	
		// HISTORY
		request.mCurrent.put("bugHistory", bugHistoryTable(request, bs, bugIds, fc, wf, up));

		String forPageThis = "MODIFYBUG";  
		if (request.mCurrent.get("FOR_PAGE") != null)
			forPageThis = (String)request.mCurrent.get("FOR_PAGE");  
		request.mCurrent.put("FIELDORDER", AdminFieldOrder.renderFieldOrder(request, bs, forPageThis, wf));  

		bs.clearBugEntries();  
		return;
	}

	/**********************************************************************************************************************/
	public void process(Request request)
	{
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
			request.mCurrent.put("CACHE", "1");

			bugIdString = request.getAttribute("bugId");
			BugStruct bs = bugManager.getBug(Long.parseLong(bugIdString));
			request.mCurrent.put("numHistoryEntries", "" + bs.mBugHistory.size());
			
			HookupManager.getInstance().callHookup("com.other.ModifyBug.changeBs", request, bs);
			HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride", request, request);
	
			request.mCurrent.put("suppressionCheckbox", "<input id=\"suppress\" name=\"suppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");
			request.mCurrent.put("suppressionBottomCheckbox", "<input id=\"bottomSuppress\" name=\"bottomSuppress\" type=\"checkbox\" onclick=\"synchronizeSuppress(this)\"<SUB suppressChecked>><SUB sSuppressNotification>&nbsp;&nbsp;&nbsp;&nbsp;");
			request.mCurrent.put("topSubmitButton", "<input type=\"submit\" id=\"topSave\" name=\"topSave\" onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSave>\">");
			request.mCurrent.put("bottomSubmitButton", "<input style=\"margin: 5\" id=\"bottomSave\" name=\"bottomSave\" type=submit onclick=\"javascript:return controlSubmits(this);\" value=\"<SUB sSave>\">");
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
			ExceptionHandler.handleException(ade);
			request.mCurrent.put("errorMessage", bugManager.getDataAccessError());
			request.mCurrent.put("page", "com.other.error");
		}
		catch (FileNotFoundException fnf)
		{
			ExceptionHandler.handleException(fnf);
			request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugIdString);
			request.mCurrent.put("page", "com.other.error");
		}
		catch (NumberFormatException nfe)
		{
			request.mCurrent.put("errorMessage", "Invalid id");
			request.mCurrent.put("page", "com.other.error");
		}
		catch (Exception e)
		{
			request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: " + bugIdString);
			request.mCurrent.put("page", "com.other.error");
			ExceptionHandler.handleException(e);
		}
		
		return;
	}
}
