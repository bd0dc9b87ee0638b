package com.other;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action
{
	public static String bugHistoryTable(Request request, BugStruct bug, Vector desiredHeader, Hashtable passedHidden, WorkflowStruct passedWorkflow, UserProfile profile)
	{
		StringBuffer buffer = new StringBuffer("");
		StringBuffer notifyList = new StringBuffer("");
		ConfigInfo info = ContextManager.getConfigInfo(request);
		BugManager manager = ContextManager.getBugManager(request);

		boolean sortNewest = false;
		String historyType = ContextManager.getGlobalProperties(request).getProperty("defaultNotifyHistoryType");
		if (historyType == null) {
			historyType = "Traceback";
		}

		if(profile != null)
		{
			sortNewest = profile.mDetailReversed;
			historyType = profile.mHistoryType;
		}

		// Global property to allow history edit if not READONLY.
		Properties globProp = ContextManager.getGlobalProperties(request);
		boolean allowHistoryEdit = (globProp.get("allowEditingOfHistoricalEntries") != null) &&
			(request.getAttribute("READONLY").length() == 0);

		//allow forms to override proper settings
		String tempAttribute = request.getAttribute("historyDetails");

		if(tempAttribute != null && tempAttribute.length()>0)
		{
			historyType = tempAttribute;
			if(profile != null) profile.mHistoryType = historyType;

		}

		tempAttribute = request.getAttribute("DetailReversed");
		if(tempAttribute != null  && tempAttribute.length()>0)
		{
			if(tempAttribute.compareTo("true")==0) sortNewest = true;
			else sortNewest = false;
		}

		if(ServerConstants.PASSIT) sortNewest = true;

		//to decide if we should include this section
		Hashtable controller = info.getHashtable(ConfigInfo.FIELDCONTROL);

		String showSection = "";


		if(controller != null)
		{
			Vector groups = new Vector();

			//did we get a profile??

			if(profile != null)
			{
				groups = profile.getGroups();

				//get the group objects
				BugManager tempManager = ContextManager.getBugManager(request);
				groups = tempManager.getGroups(groups);

				if(ServerConstants.PASSIT) groups = NewBug.passitGroupFix(request, groups);

				String state = AdminWorkflowControl.hiddenStatusValue;

				Enumeration eGroups = groups.elements();
				while(eGroups.hasMoreElements())
				{
					Group group = (Group) eGroups.nextElement();

					String field_group = group.mGroupId + "-HISTORY";

					String perm = (String) controller.get(field_group);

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

		if(passedWorkflow != null)
		{
			if(passedWorkflow.wfControl != null)
			{
				// there is no weighting for multiple groups - just take the last value

				showSection = (String) passedWorkflow.wfControl.get("section-HISTORY");
			}
		}

		if(AdminWorkflowControl.hiddenStatusValue.equals(showSection))
		{
			return "";
		}

		String displayStyle = "block";

		String minusPlus = "<SUB REVISIONPREFIX>com/other/minus_black.gif";

		if(AdminWorkflowControl.closedStatusValue.equals(showSection))
		{
			displayStyle = "none";
			minusPlus = "<SUB REVISIONPREFIX>com/other/plus_black.gif";
		}

		String mark = "";
		String tempDisplayStyle = request.getAttribute("HideLinks");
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

		if(tempDisplayStyle == null || tempDisplayStyle.length() == 0 || tempDisplayStyle.compareTo("true") != 0)
		{
			buffer.append("<SUB HIDDENVAR>");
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

		buffer.append("<DIV id=HISTORY_INNER style=\"display: " + displayStyle + ";\">\n");
		Hashtable last_Custom   = new Hashtable();
		Hashtable lastFields 	= new Hashtable();

		int pos = buffer.length();
		int notePos = notifyList.length();

		StringBuffer newBuffer  = new StringBuffer();
		StringBuffer newNotify  = new StringBuffer();
		StringBuffer newCompare = new StringBuffer();
		StringBuffer tempCompare = new StringBuffer();


		Integer fieldInt = null;


		//optionally skip the first history entry

		boolean hasNoteHist = (ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null);

		for(int f =0; f < bug.mBugHistory.size(); f++)
		{
			if(f == 0 && hasNoteHist) continue;
			newBuffer  = new StringBuffer();

			newNotify  = new StringBuffer();
			newCompare = new StringBuffer();
			tempCompare = new StringBuffer();
			BugEntry entry = (BugEntry) bug.mBugHistory.elementAt(f);

			String colorClass = "history1";
			if(f % 2 == 0)
			{
				colorClass = "history2";
			}

			newBuffer.append("<table class=" + colorClass + " border=0 cellpadding=0 cellspacing=4>\n");

			if(!historyType.startsWith("quick") && !historyType.startsWith("normal"))
			{
				newBuffer.append("<tr>");

				newBuffer.append("<A id=\"HISTORY_" + f + "\"></A>");
				newNotify.append("----[" + (f + 1) + "]\n");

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

				newCompare.append(newBuffer.toString() + "<tr class=history2><td class=in colspan=8><table class=view>\n");
				tempCompare.append(newNotify.toString());
			}

			/************************************************************************************************/
			/*START OF DEFAULT TABLE BASED HISTORY ENTRIES***************************************************/
			/************************************************************************************************/


			StringBuffer tempBuff = new StringBuffer();
			StringBuffer historyBuffer = new StringBuffer();

			if(historyType.equals("default"))
			{
				newBuffer.append("<A id=\"HISTORY_" + f + "\"></A>");

				int count=0;

				try
				{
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

						if(fieldInt.intValue()  < 100) // this is an internal field
						{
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
								String describe = NewBug.separateTextForNotifications(request, fixDescription(escapeHTML(entry.mDescription, request, false, true)));
								String fieldInternalId = "TF_DEFAULT22_H" + f;
								tempBuff.append("<td class=label><SUB " + fieldInternalId + ">" +
												"<SUB sDescription>" + ":" +
											  "</td>" +
											  "<td class=in colspan=3>" +
											  "<DIV class=in>" + describe);
								historyBuffer.append("<SUB sDescription>: " + entry.mDescription   + "\n");
								if(htmlTest(entry.mDescription))
								{
									String customString = "&dBugId=" + bug.mId + "&dBugEntry=" + entry.mWhen.getTime();
									addTextFormatLinks(request, 22, fieldInternalId, customString);
								}

								tempBuff.append("&nbsp;</DIV></td>\n");
								if(count>0)
								{
									tempBuff.append("</tr>");
								}
								count = 0;

							}
						}
						else if(fieldInt.intValue() > 99)
						{
							fieldInt_int = fieldInt.intValue() - 100;
							UserField field = manager.getField(fieldInt_int);

							if(field != null)
							{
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

									last_Custom.put(fieldInt, entryField.toString());

									if(entryField != null && (desiredHeader == null || desiredHeader.contains(new Integer(field.mId+100))))
									{
										int coldSpan = 1;

										if(field.mFullLine)
										{
											if(count > 0){ tempBuff.append("</tr>");}
											count=0;
											coldSpan = 3;
										}
										else{count++;}


										String translationString = UserField.getNameTranslation(request, field);
										if(field.mCumulative) translationString = translationString+ "<SUB sCumEntry>";

										String fieldInternalId = "TF_CUSTOM" + field.mId + "_H" + f;

										//first add the field name
										tempBuff.append("<td class=label><SUB " + fieldInternalId + ">" + translationString + ":" + "</td>"
														+ "<td class=in colspan=" + coldSpan + "><DIV class=in>");

										//now add the field value


										String userString = convertUserField(request, profile, field, entryField);


										historyBuffer.append(translationString + ": " + userString + "\n");

										String colData = userString;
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
					ExceptionHandler.handleException(any);
				}


			}

			/************************************************************************************************/
			/*END OF DEFAULT TABLE BASED HISTORY ENTRIES*****************************************************/
			/************************************************************************************************/
			else if(historyType.equals("normal"))
			{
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


									if(fField.mFullLine)
									{
										if(inc > 0){ newBuffer.append("</tr>");}
										inc=0;
										coldSpan = 3;
									}
									else{inc++;}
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
				String who   = new String(entry.mWho);
				int cutPoint = who.indexOf("@");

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
			StringBuffer stringEntries = new StringBuffer();
			String substTag ="";


			try
			{
				Class entryClass = Class.forName("com.other.BugEntry");

				Hashtable fieldOrder = (Hashtable)(info.getHashtable(ConfigInfo.FIELDORDER));

				fieldOrder.put(""+MainMenu.NOTES, ""); // make sure it is part of the keys

				int inc = 0;

				Enumeration fields = fieldOrder.keys();
				while(fields.hasMoreElements())
				{
					String  tempOrder = (String)fields.nextElement();
					fieldInt = null;

					try
					{
						fieldInt = new Integer(tempOrder);

						if( (fieldInt.equals(MainMenu.NOTES) == false)  && inc !=0) continue;
					}
					catch(Exception e)
					{
						if(tempOrder.indexOf("SECTION") == 0)
						{
							inc = 0;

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



					if(MainMenu.ENTEREDDATE.equals(fieldInt) || MainMenu.ENTEREDBY.equals(fieldInt))
					{
						continue;
					}

					if(fieldInt.intValue() < 100)
					{
						if(MainMenu.mFieldNameTable.get(fieldInt) != null)
						{
							boolean preserve = false;
							if(fieldInt.intValue() == 22 || fieldInt.intValue() == 20 || fieldInt.intValue() == 21)
							{
								preserve  = true;
							}

							Field localField = entryClass.getField((String)MainMenu.mFieldNameTable.get(fieldInt));
							Object historyobj = localField.get(entry);

							if(historyobj != null)
							{
								// the notification list needs to be resolved
								if(fieldInt.equals(MainMenu.NOTIFYLIST))
									historyobj = BugStruct.notifyListWithTags(bug.mContextId, historyobj.toString(), ", ");

							}

							Class fieldType = localField.getType();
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
										val = Project.getUniqueProjectId(((Long)historyobj).longValue(), manager.mContextId);
									}
									else
									{
										val = historyobj.toString();
									}
								}

								String checkVal = (String) lastFields.get(fieldInt);

								if( (checkVal == null && val.length() >0)
									|| ( checkVal != null && !checkVal.equals(val+""))
									)
								{
									String colData = "";


									String fieldInternalId = "TF_DEFAULT"+fieldInt.intValue()+ "_H"+f;
									String customString = null;

									if(!MainMenu.DESCRIPTION.equals(fieldInt) && !MainMenu.ATTACHMENTS.equals(fieldInt) && !MainMenu.NOTES.equals(fieldInt))
									{
										customString = "&dBugEntry="+entry.mWhen.getTime()+"&dFieldId="+ fieldInt.intValue();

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

										if(val.length() == 0) colData += "\"\""; // no text at all
										else
										{
											colData +="<font color=black>";
											colData +=fixDescription(escapeHTML(val, request, false, preserve));
											colData += "</font>";
										}


										if(htmlTest(val.toString())) addTextFormatLinks(request, fieldInt, fieldInternalId, customString + "&dBugId=" + bug.mId + "&dBugEntry=" + entry.mWhen.getTime());
									}
									else
									{
										if(val.length() == 0){ continue;}

										colData ="<font color=black>";
										colData += escapeHTML(val, request, false, preserve);
										colData += "</font>";

										if(htmlTest(val.toString())) addTextFormatLinks(request, 22,fieldInternalId, "&dBugId="+bug.mId+"&dBugEntry="+entry.mWhen.getTime());
									}


									colData = fixDescription(colData);

									String notifyVal = NewBug.separateTextForNotifications(request, colData);

									String title = (String)MainMenu.mTitleTable.get(fieldInt);
									if(MainMenu.ENTEREDDATE.equals(fieldInt))	title = (String)MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED);

									tableEntries.append("<tr><td class=label><SUB "+fieldInternalId+">" + title + ":" + "</td>" +
														"<td class=remainder valign=top>");

									tableEntries.append(notifyVal+"</td></tr>\r\n");

									stringEntries.append(title + ": " + val  + "\n");

									//clear description and notes and attachments

									if(MainMenu.DESCRIPTION.equals(fieldInt) || MainMenu.ATTACHMENTS.equals(fieldInt) || MainMenu.NOTES.equals(fieldInt)){ val = "";}
								}

								lastFields.put(fieldInt, val);
							}
						}

					}
					else
					{
						if(entry.mUserFields != null)
						{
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

									String val = convertUserField(request, profile, field, entryField);



									if(field.mType == 8)
									{
										if(entryField.toString().equals("on")){ substTag="<SUB sCheckboxChecked>";}
										else
										{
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

									lastFields.put(new Integer(field.mId+100), val);
								}
							}
						}
					}




				}

				fieldOrder.remove(""+MainMenu.NOTES);
			}
			catch(Exception any)
			{
				ExceptionHandler.handleException(any);
			}


			if(historyType.indexOf("raceback") >= 0 )
			{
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
				if(historyType.equals("quick"))
				{
					newCompare.append(newBuffer.toString());
					tempCompare.append(newNotify.toString());
				}
				else if(historyType.equals("quickTraceback"))
				{
					tableEntries = newBuffer;
					stringEntries = newNotify;
				}
				newCompare.append(tableEntries.toString());
				tempCompare.append(stringEntries.toString());
			}



			if(allowHistoryEdit && !historyType.equals("quick"))
			{
				newBuffer.append("<tr><td width=100% colspan=4 align=right>" +
							  "<a href=\"<SUB URLADD>&page=com.other.EditHistoryEntry&id=" + bug.mId + "&entry=" + f + "\"><SUB sEdit></a>" +
							  "</td></tr>"
								 );
			}

			newBuffer.append("</table>\n");

			request.mCurrent.put("LatestHistoryEntry",
								 "\n"
												  + newCompare.toString()
															   + "</table></td></tr></table>");

			request.mCurrent.put("LatestHistoryEntryTextOnly",
								 "\n" + tempCompare.toString());

			//reverse order or normal order

			if(sortNewest)
			{
				buffer.insert(pos, newBuffer.toString());
				notifyList.insert(notePos, newNotify + "\n");
			}
			else
			{
				buffer.append(newBuffer.toString());
				notifyList.append(newNotify + "\n");
			}


		}

		buffer.append("</DIV>\n");
		buffer.append("</DIV>\n");

		request.mCurrent.put("bugHistoryTextOnly", notifyList.toString());

		return buffer.toString();
	}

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
}
