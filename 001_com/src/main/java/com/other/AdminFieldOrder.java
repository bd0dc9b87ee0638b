package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Handles field order customization.
 */
public class AdminFieldOrder extends AbstractRequestAction implements Action {

	/**
	 * Static, so every caller shares one table. buildFieldLayout replaces it at the start of each
	 * layout, addField and addCustomField fill it, and buildFieldLayout turns it into the
	 * rtfDefaultFields script at the end.
	 */
	@SuppressWarnings("rawtypes")
	public static Hashtable	defaultRtfFields;

	/**
	 * Handles request to support field order customization.
	 */
	@SuppressWarnings("rawtypes")
	public void process(Request request) {
		// Only sessions with ADMIN in mLongTerm may change the order; others get the no-permission
		// error page.
		if (request.mLongTerm.get("ADMIN") != null) {

			AdminMenu.buildBreadcrumbs(request);

			// get attributes - if any
			String action 		= request.getAttribute("action");
			ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			Hashtable hashtable = configInfo.getHashtable(ConfigInfo.FIELDORDER);
			BugManager bugManager	= ContextManager.getBugManager(request);
			
			// This is the same object as hashtable, so puts through either reference are seen by
			// both.
			DropdownHashtable fieldOrderHashtable = (DropdownHashtable)hashtable;
			
			String category = ConfigInfo.FIELDORDER;

			// hideHidden is true while the long-term flag is absent. Then hidden fields are listed
			// with " [Hidden]" and the legend is shown; when false, buildFieldOrderRows leaves
			// them out.
			boolean hideHidden = request.mLongTerm.get("fieldOrderHideHidden") == null;
			// Each add request carrying showHidden flips the flag, and mLongTerm keeps it across
			// requests.
			if (("add".equals(action)) && (request.mCurrent.get("showHidden") != null)) {
				if (hideHidden) {
					request.mLongTerm.put("fieldOrderHideHidden", "1"); 
					hideHidden = false;
				}
				else {
					request.mLongTerm.remove("fieldOrderHideHidden"); 
					hideHidden = true;
				}
			}
			
			String showHiddenButtonText = "<SUB sFieldOrderHideHidden>";
			if (hideHidden) {
				request.mCurrent.put("fieldOrderLegend1", "<tr><td bgcolor=#9090C0 style=\"border:solid 1px black\"><b>Hidden Default Field</b></td></tr>");
				request.mCurrent.put("fieldOrderLegend2", "<tr><td bgcolor=#70A070 style=\"border:solid 1px black\"><b>Hidden Custom Field</b></td></tr>");
			}
			else {
				showHiddenButtonText = "<SUB sFieldOrderShowHidden>";
				request.mCurrent.put("fieldOrderLegend1", "");
				request.mCurrent.put("fieldOrderLegend2", "");
			}
			request.mCurrent.put("showHiddenButton", showHiddenButtonText);
			
			// do the move if we are supposed to
			if ("movetop".equals(action)) {
				moveSectionUp(request, hashtable, category);
				// Section moves put the counter keys back at the top; single field moves and
				// reorder leave them where they are.
				moveSpecialKeysTop(fieldOrderHashtable);
			}
			else if ("movebottom".equals(action)) {
				moveSectionDown(request, hashtable, category);
				moveSpecialKeysTop(fieldOrderHashtable);
			}
			else if ("moveup".equals(action)) {
				moveFieldUp(request, hashtable, category, hideHidden);
			}
			else if ("movedown".equals(action)) {
				moveFieldDown(request, hashtable, category, hideHidden);
			} else if ("reorder".equals(action)) {
				// THELIST[] matches the tbody id written by buildFieldOrderRows.
				fieldOrderHashtable.reorder(request.getAttributes("THELIST[]"));
				try {
					 ContextManager.getConfigInfo(request).updateHashtable(category, fieldOrderHashtable);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
				request.mCurrent.put("page", "com.other.error");
			} else if (action.equals("delete")) {
				if (request.mCurrent.get("confirmed-delete") == null) {
					String row = request.getAttribute("key");
					String name = "<SUB sBlankField>";
					// Blank rows store markup or #WHOLEROW, so they get the generic blank label. A
					// missing key yields the text "null".
					if (row.indexOf("BLANK") != 0) {						
						name = fieldOrderHashtable.get(row) + "";
					}
					// The name is taken only before confirmed-delete is set and is kept in
					// mLongTerm for the confirmation page.
					request.mLongTerm.put("CD-fieldname", name);
				}
				processListAction(request, hashtable, category);
				moveSpecialKeysTop(fieldOrderHashtable);
			} else {
				processListAction(request, hashtable, category);
				moveSpecialKeysTop(fieldOrderHashtable);
			}

			try {
				if (("add".equals(action)) && (request.mCurrent.get("add") != null)) {
					String name = (String)request.mCurrent.get("title");
					String tabName = request.getAttribute("tabTitle");
					// A blank section title adds no section, but a tab may still be added.
					if ((name != null) && !name.trim().equals("")) {
						// add a section to the hashtable 
						try {
							// Without a counter, it is seeded from the highest existing SECTIONn
							// key.
							if (fieldOrderHashtable.get("NUMSECTIONS") == null) {
								setNextIndex(fieldOrderHashtable, "NUMSECTIONS", "SECTION");
							}

							// The counter is read back through hashtable, the same object, so a
							// freshly seeded counter is seen. With SECTION1 to SECTION4 present
							// the counter is 4 and the new key is SECTION5.
							int sectionNum = Integer.parseInt((String)hashtable.get("NUMSECTIONS"));
							fieldOrderHashtable.put("SECTION" + (++sectionNum), name);
							fieldOrderHashtable.put("NUMSECTIONS", "" + sectionNum);
							
							configInfo.updateHashtable(ConfigInfo.FIELDORDER, fieldOrderHashtable);
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
					
					// A missing tabTitle attribute throws here. The outer catch handles it after
					// any section added above has already been saved.
					if (tabName.trim().length() > 0) {
						// add a tab to the hashtable
						try {
							if (fieldOrderHashtable.get("NUMTABS") == null) {
								setNextIndex(fieldOrderHashtable, "NUMTABS", "TAB");
							}
							int sectionNum = Integer.parseInt((String)hashtable.get("NUMTABS"));
							fieldOrderHashtable.put("TAB" + (++sectionNum), tabName);
							fieldOrderHashtable.put("NUMTABS", "" + sectionNum);
							configInfo.updateHashtable(ConfigInfo.FIELDORDER, fieldOrderHashtable);
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}						
					}
				}
				else if (("add".equals(action)) && (request.mCurrent.get("blank") != null)){
					try {
						if (fieldOrderHashtable.get("NUMBLANKS") == null) {
							 setNextIndex(fieldOrderHashtable, "NUMBLANKS", "BLANK");
						}
						
						int sectionNum = Integer.parseInt((String)hashtable.get("NUMBLANKS"));
						// An empty value is a plain blank; #WHOLEROW makes it span the whole row
						// in this list and in the page layout.
						String value = "";
						if (request.mCurrent.get("wholeRow") != null) {
							value = "#WHOLEROW";
						}
						fieldOrderHashtable.put("BLANK" + (++sectionNum), value);
						fieldOrderHashtable.put("NUMBLANKS", "" + sectionNum);
						
						configInfo.updateHashtable(ConfigInfo.FIELDORDER, fieldOrderHashtable);
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}
				else if (("add".equals(action)) && (request.mCurrent.get("restore") != null)){
					// put back any missing default sections
					if (hashtable.get("SECTION1") == null) {	
						hashtable.put("SECTION1", "<SUB sInfoTitle>");
					}
					if (hashtable.get("SECTION2") == null) {	
						hashtable.put("SECTION2", "<SUB sDetailsTitle>");
					}
					if (hashtable.get("SECTION3") == null) {	
						hashtable.put("SECTION3", "<SUB sAttachments>");
					}
					if (hashtable.get("SECTION4") == null) {	
						hashtable.put("SECTION4", "<SUB sProjMgmtTitle>");
					}

					try {
						configInfo.updateHashtable(ConfigInfo.FIELDORDER, hashtable);
					}
					catch(Exception e){
						ExceptionHandler.handleException(e);
					}
				}
				else if(request.mCurrent.get("reset") != null) {
					// Unless confirmation is disabled, the first reset request stores the CD-
					// values and runs the confirmation page, which forwards back here. The reset
					// runs only on the confirmed request.
					if(ContextManager.getGlobalProperties(request).getProperty("disableConfirmDelete") == null && request.mCurrent.get("confirmed-delete") == null) {
						request.mLongTerm.put("CD-fieldname", "<SUB sAdminFieldOrder>");
						request.mLongTerm.put("CD-message", "<SUB sConfirmDeleteReset>");
						request.mLongTerm.put("CD-reset", "1");
						request.mLongTerm.put("CD-forwardpage", "com.other.AdminFieldOrder");
						request.mCurrent.put("page", "com.other.ConfirmDelete");
						HttpHandler.getInstance().processChain(request);
					}
					else {
						bugManager.addFieldOrderDefault(true);
						// reload admin field order page
						hashtable = configInfo.getHashtable(ConfigInfo.FIELDORDER);		// this will now load default fields
						fieldOrderHashtable = (DropdownHashtable)hashtable;
					}
				}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}

			// back to the page
			String existing = buildFieldOrderRows(request, hashtable, category, hideHidden);
			request.mCurrent.put("existing", existing);

		} else {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
		}
	}
	
	private void moveSpecialKeysTop(DropdownHashtable fieldOrderHashtable) {
		// keep the counter keys at the top of the field order
		fieldOrderHashtable.movetop("NUMBLANKS");
		fieldOrderHashtable.movetop("NUMSECTIONS");
		fieldOrderHashtable.movetop("NUMTABS");
	}

	/**
	 * Build the table html showing the fields (current state)
	 * @param request
	 * @param hashtable
	 * @param category
	 * @param hideHidden
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public String buildFieldOrderRows(Request request, Hashtable hashtable, String category, boolean hideHidden) {
		Hashtable title = MainMenu.mTitleTable;
		
		Vector currentGroups = (Vector)request.mLongTerm.get("group");
		BugManager bugManager = ContextManager.getBugManager(request);

		Vector groups = bugManager.getGroups(currentGroups);

		ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
		Properties properties = ContextManager.getGlobalProperties(request);
			
		StringBuffer sb = new StringBuffer();
		sb.append("<table cellspacing=0 cellpadding=1><tbody id='THELIST'>");
		
		
		Enumeration enumeration = hashtable.keys();

		// Row ids are "image_" plus the key, inside the tbody named THELIST.
		String liMarkupTag = "\n<tr id=\"image_";
		String liMarkupTagEnd = "\">";
		
		// only show section ids if the property is set... just for debugging
		boolean showSectionIds = ContextManager.getGlobalProperties(0).get("showSectionIds") != null;
		
		while (enumeration.hasMoreElements()){
			String key = (String)enumeration.nextElement();
			String value = (String)hashtable.get(key);
			
			String check = key.toString();
			// Counter and sort keys are bookkeeping, not rows. The checks below use contains
			// rather than starts-with and run in order, so a key containing SECTION is a section
			// even if it also contains TAB.
			if ("SORTORDER".equals(check)) {
				continue;
			}
			else if ("NUMSECTIONS".equals(check)) {
				continue;
			} else if ("NUMBLANKS".equals(check)) {
				continue;
			} else if ("NUMTABS".equals(check)) {
				continue;
			} else if (key.indexOf("SECTION") >= 0) {
				// hide the 'Requested Due Date' section if properties indicate
				if ("SECTION4".equals(key) && isFieldHidden(properties, MainMenu.REQUESTEDDUEDATE)) {
					continue;
				}

				StringBuffer sectionRename = new StringBuffer();
				sectionRename.append("<A HREF=\"<SUB URLADD>&page=com.other.FieldOrderEditSection&key=");
				sectionRename.append(UrlEncoder.encode(key));
				sectionRename.append("\"><SUB sFieldOrderRename></a>");

				String idAppend = "";
				
				if (showSectionIds) {
					// With showSectionIds, SECTION12 shows " - ID: 12".
					idAppend = " - ID: " + key.substring("SECTION".length());
				}

				sb.append(liMarkupTag + key + liMarkupTagEnd + "<td bgcolor=gray style=\"border:solid 1px black; color: white\">" +
						"<table cellpadding=0 cellspacing=0 width=100% ><tr><td style=\"color: white;\">" +
						"<span class=\"handle\"><b>" + 
						value + idAppend +
						" </b></span></td><td align=right style='padding-left: 10px'>" +
						sectionRename.toString() +
						"</td></tr></table></td><td>&nbsp;");
			}
			else if (key.indexOf("CUSTOM") >= 0) {
				sb.append(liMarkupTag + key + liMarkupTagEnd + "<td bgcolor=#BB6060 style=\"border:solid 1px black; color: white\"><span class=\"handle\"><b>" + 
						value + 
						" </b></span></td><td>&nbsp;");
			}
			else if (key.indexOf("BLANK") >= 0) {
				String wholerow = "";
				if(value.indexOf("#WHOLEROW") == 0){
					wholerow = " (WR)";
				}
				sb.append(liMarkupTag + key + liMarkupTagEnd + "<td bgcolor=#E0E0F0 style=\"border:solid 1px black\"><table cellpadding=0 cellspacing=0 width=100%><tr><td><SPAN class=\"handle\"><b>" + 
						"<SUB sBlankField>" + wholerow +
						"</b></SPAN></td><td align=right><A HREF=\"<SUB URLADD>&page=com.other.FieldOrderEditHtml&key=" + 
						UrlEncoder.encode(key) + 
						"\"><SUB sFieldOrderEditHtml></a></td></tr></table></td><td>&nbsp;");				
			}
			else if (key.indexOf("TAB") >= 0) {
				String idAppend 	= "";
				
				if (showSectionIds) {
					idAppend = " - ID: " + key.substring("TAB".length());
				}

				sb.append(liMarkupTag + key + liMarkupTagEnd + "<td bgcolor=#60BB60 style=\"border:solid 1px black; color: white\">" +
						"<table cellpadding=0 cellspacing=0 width=100% ><tr><td style=\"color: white;\">" +
						"<span class=\"handle\"><b>" + 
						value + idAppend +
						" </b></span></td><td align=right style='padding-left: 10px'>" +
						"<A HREF=\"<SUB URLADD>&page=com.other.FieldOrderEditTab&key=" + UrlEncoder.encode(key) + "\"><SUB sFieldOrderRename></a>" +
						"</td></tr></table></td><td>&nbsp;");				
			}
			else {
				String bgColor = "#C0C0F0";
				String hiddenText = "";
				if (!key.equals("CB")) {
					try {
						// A non-numeric key other than CB throws here; its row is still listed
						// with its stored value and default color.
						Integer entity = new Integer(key);
						
						String checkControl = NewBug.controlVal(request, entity.intValue(), groups, fieldControl, null,false);

						// hide fields that are disabled by properties
						if (isFieldHidden(properties, entity)) {
							// Fields turned off by properties get no row at all, not even move
							// links.
							continue;
						}

						// Ids above 100 are custom fields numbered id-100, so 105 shows field 5's
						// name. A missing field keeps the stored value.
						if (entity.intValue() > 100) {
							bgColor = "#A0D0A0";
							UserField field = bugManager.getField(entity.intValue() - 100);
							try {
								value = field.mName;
							} catch (Exception ex) {
								ExceptionHandler.handleException(ex);
							}
						} else {
							value = (String) title.get(entity);
						}
						
						// hidden fields are skipped unless they are to be shown
						if ((checkControl != null) && checkControl.equals(AdminFieldControl.STATE_HIDDEN)) {
							if (!hideHidden)
								continue;
							// These colors match the legend set in process: #9090C0 for default
							// fields, #70A070 for custom fields.
							hiddenText = " [Hidden]";
							if (entity.intValue() > 100) {
								bgColor = "#70A070";
							} else {
								bgColor = "#9090C0";
							}
						}
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}

				sb.append(liMarkupTag + key + liMarkupTagEnd + "<td bgcolor=" + bgColor + " style=\"border:solid 1px black\"><span class=\"handle\"><b>" + 
						value + 
						hiddenText + 
						" </b></span></td><td>&nbsp;");
			}
			
			// Each row has an anchor jump<key>, and the move links return to it so the page
			// scrolls back to the moved row.
			sb.append("<A NAME=\"jump" + check + "\"><A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + category + "&action=moveup&key=" + UrlEncoder.encode(key) + "#jump" + check + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>" +
					  " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + category + "&action=movedown&key=" + UrlEncoder.encode(key) + "#jump" + check + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\"></a>" +
					  " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + category + "&action=movetop&key=" + UrlEncoder.encode(key) + "#jump" + check + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\"></a>" +
					  " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + category + "&action=movebottom&key=" + UrlEncoder.encode(key) + "#jump" + check + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\"></a></a>");
			
			// Only sections, blanks and tabs can be deleted here.
			if(key.indexOf("SECTION") >= 0 || key.indexOf("BLANK") >= 0 || key.indexOf("TAB") >= 0) {
				sb.append(" [ <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + category + "&action=delete&key=" + UrlEncoder.encode(key) + "\"><SUB sDelete></a> ]");
			}
			sb.append("</td></tr>");					
		}
		sb.append("</tbody></table>");

		return sb.toString();
	}
	
	/**
	 * Call to cleanup section after section ends.
	 * @param request	Request object.
	 * @param settings	Settings.
	 */
	private static void closeSection(Request request, MailSettings settings) {
		// caseSensitive is set true by openSection and cleared by every field that adds content,
		// so here it means the section just ended holds nothing but blanks. Such a section either
		// gets an empty-message row or is erased.
		if (settings.caseSensitive) {
			String pageName = request.getAttribute("page");			
			boolean isAdding = "com.other.NewBug".equals(pageName) || "com.other.ModifyBug".equals(pageName); 
			// The empty message appears only for sections opened by openSection, only when
			// showEmptySections is "on", and never on NewBug or ModifyBug. Otherwise the empty
			// section is removed.
			if (settings.stripSignature && "on".equals(settings.properties.get("showEmptySections")) && !isAdding) {
				// Show an 'empty' message for sections that are empty
				settings.bodyBuffer.append("<tr><td class=label><SUB sEmpty></td></tr>");
			} else {
				// Get rid of section since all fields turned out to be skipped.
				// Clear the output.
				String startLabel = (String)request.mCurrent.get("LASTSECTION");
	
				// startLabel is the mCurrent key of the section header stored by openSection.
				// Setting it to "" blanks the header that the <SUB> tag in bodyBuffer resolves to.
				// Clearing replyRequested skips the closing tags below, so an erased section
				// leaves no stray tags.
				if (startLabel != null) {
					// Change startLabel back to empty string.
					request.mCurrent.put(startLabel,"");
					// We're now closing the section.
					settings.replyRequested = false;
	
					// Also clear out the blanks that were in this section
					Vector v = (Vector)request.mCurrent.get("LASTSECTIONEMPTYBLANKS");
					// openSection always stores LASTSECTIONEMPTYBLANKS together with LASTSECTION,
					// so the vector is present whenever startLabel is.
					for(int i=0;i<v.size();i++) {
						request.mCurrent.put((String)v.elementAt(i), "");
					}
	
					settings.sendNotifications = false;
				}
			}
		}
		// replyRequested means a table is open, and sendNotifications means its last row holds
		// only one label/input pair. stripSignature marks a table opened by openSection, which
		// wraps it in an extra outer DIV. A bare table opened by addField or addCustomField needs
		// only one closing DIV.
		if (settings.replyRequested ) {
			// Fill a half-open row and close the section table
			if (settings.sendNotifications) {
				 settings.bodyBuffer.append("\n<td class=label>&nbsp;</td><td class=in>&nbsp;</td></tr>");
			}
			settings.bodyBuffer.append("\n</table>\n</DIV>\n");
			if (settings.stripSignature)
				 settings.bodyBuffer.append("</DIV>\n");

		}
		settings.stripSignature = false;
		settings.replyRequested = false;

	}
	
	private static void openTab(Request request, MailSettings settings, String field, String name) {
		// Closes any open section and drops LASTSECTION, so a later closeSection cannot erase the
		// previous section's header.
		closeSection(request, settings);
		request.mCurrent.remove("LASTSECTION");
		
		// FIT_TABEND ends the tab strip: it closes the current tab's content DIV and adds spacing,
		// and registers no new tab.
		if (name.equals("FIT_TABEND")) {
			if (settings.count > 0) {
				settings.bodyBuffer.append("</DIV><DIV style=\"padding-top: 15px;\"></DIV>");	// close div of prev tab, and open spacing div
				
				settings.replyRequested 	= false;
				settings.sendNotifications 	= false;
				settings.stripSignature 	= false;
			}
			return;
		}
		
		// translate name
		UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");

		// The tab key is looked up as a language string unless the profile language is "lang"; an
		// empty or null result keeps the configured name.
		if (up != null && !"lang".equals(up.mLanguage)) {
			// Translate tab name
			String lang = ContextManager.getInstance().getContext(request).getLanguageString(field, request);
			if (lang != null && (lang.length() > 0)) {
				name = lang;
			}
		}		
		
		if (settings.count == 0) {
			// first tab starts the tab header markup and is selected
			request.mCurrent.put("TABS", "<DIV id=subTabHeader class=subTabs><CENTER>" +
					"<table cellpadding=0 cellspacing=0 class=subTabs>" + 
					"<tr>" + 
					"<td width=5 class=subTabSpacer>&nbsp;</td>" +
					"<td class=subTabSelected id=" + field + "_SUBTAB " +
					"onclick=\"selectSubTab('" + field + "');\">" +
					"<h2 style='margin: 0px; color: inherit !important;'>" + name + "</h2>" +
					"</td>" +
					"<td width=5 class=subTabSpacer>&nbsp;</td>");
			
			request.mCurrent.put("firstTab", field);
			// Only a placeholder goes into the body at the first tab's position. TABS grows with
			// each tab and is finished in buildFieldLayout after the last one.
			settings.bodyBuffer.append("<SUB TABS>");
		}
		else {
			String markup = (String)request.mCurrent.get("TABS");
			markup +=
				"<td class=subTabUnselected id=" + field + "_SUBTAB " +
					"onclick=\"selectSubTab('" + field + "');\">" +
					"<h2 style='margin: 0px; color: inherit !important;'>" + name + "</h2>" +
				"</td>" +
				"<td width=5 class=subTabSpacer>&nbsp;</td>";
		
			request.mCurrent.put("TABS", markup);
		}
		
		// close DIV for previous Tab inner contents
		if (settings.count > 0) {
			settings.bodyBuffer.append("</DIV>");
		}
		
		// if default is blank, select first tab, else select tab with field
		String style = "none";
		String settingDefault = (String)request.mCurrent.get("setDefaultTab");
		if (settingDefault != null && settingDefault.length() > 0) {
			if (field.equals(settingDefault)) {
				style = "block";
			}
		}
		else {
			// if no setDefaultTab, use the first found tab...
			String firstTab = (String)request.mCurrent.get("firstTab");
			if(firstTab != null && firstTab.length() > 0) {
				if (field.equals(firstTab)) { 
					style = "block";
				}
			}
		}
		
		// open DIV for Tab inner contents
		request.mCurrent.put(settings.idPrefix + field, "<DIV id=\"" + field + "\" class=subTabs style=\"display:" + style + "\">" + "");
		settings.bodyBuffer.append("\n<SUB " + settings.idPrefix + field + ">");

		settings.subjectBuffer.append("\n---- " + name + "\n");
		
		settings.count++;

		// Fields after a tab start a new bare table inside it rather than joining the previous
		// section's table.
		settings.replyRequested = false;
		settings.sendNotifications = false;
		settings.stripSignature = false;
	}

	/**
	 * Writes the section header.
	 * @param request			Request object.
	 * @param settings			Settings.
	 * @param field				Field.	
	 * @param name				Name.
	 */
	@SuppressWarnings("rawtypes")
	public static void openSection(Request request, MailSettings settings, String field, String name) {
		// This matches the check in buildFieldOrderRows: with the requested due date disabled,
		// SECTION4 is neither listed nor rendered. Returning here skips closeSection and leaves
		// the flags as they were.
		if (field.equals("SECTION4") && isFieldHidden(settings.properties, MainMenu.REQUESTEDDUEDATE)) {
			return;
		}
		
		String state = "";
		UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");

		// Without a field control table the state stays empty, which is neither hidden nor closed,
		// so the section opens expanded.
		Hashtable fieldControls = settings.configInfo.getHashtable(ConfigInfo.FIELDCONTROL);

		// User field controls
		if (fieldControls != null) {

			Vector pureGroups = new Vector();
			if (up != null) {
				pureGroups = up.getGroups();

				// need to do passit group fix
				Vector attachments = ContextManager.getBugManager(request).getGroups(pureGroups);
				if (ServerConstants.PASSIT) {
					attachments = NewBug.passitGroupFix(request, attachments);
				}

				// The state is folded over all the user's groups, starting from hidden. A group
				// whose control is neither hidden nor closed, including one with no entry, makes
				// it open, and closed wins only over hidden. Hidden plus closed gives closed;
				// adding a group with no entry gives open; no groups gives hidden.
				String viewable = AdminWorkflowControl.hiddenStatusValue;
				Enumeration enumeration = attachments.elements();
				while (enumeration.hasMoreElements()){
					Group group = (Group)enumeration.nextElement();
					// Control keys are groupId-sectionKey, for example 3-SECTION2.
					String lookup = group.mGroupId + "-" + field;

					String fieldControl = (String)fieldControls.get(lookup);
					if (!AdminWorkflowControl.hiddenStatusValue.equals(fieldControl)) {
						// field is visible in some fashion
						if(AdminWorkflowControl.closedStatusValue.equals(fieldControl)){
							if(viewable.equals(AdminWorkflowControl.hiddenStatusValue)){
								viewable = AdminWorkflowControl.closedStatusValue;
							}
						}
						else {
							// something is visible and open
							viewable = AdminWorkflowControl.openStatusValue;
						}
					}
				}

				state = viewable;
			}
		}
		// anonymous request
		if (up == null) {
			state = AdminWorkflowControl.openStatusValue;
		}

		// Check workflow controller, to decide whether the section should be skipped or not.
		if (settings.workflow != null && settings.workflow.wfControl != null) {
			// A section-<key> workflow entry overrides the group result, including for requests
			// without a profile.
			String controllerState = (String)settings.workflow.wfControl.get("section-" + field);
			if (controllerState != null) {
				state = controllerState;
			}
		}

		if (AdminWorkflowControl.hiddenStatusValue.equals(state)){
			// addField and addCustomField skip everything until the next openSection clears this.
			// openTab does not reset it, so fields after a tab that follows a hidden section are
			// skipped as well.
			settings.fieldsChanged = true;
			return;
		}

		// Open section
		settings.fieldsChanged = false;

		String inner = "block";
		String icon = "<SUB REVISIONPREFIX>com/other/minus_black.gif";
		if (AdminWorkflowControl.closedStatusValue.equals(state)){
			inner = "none";
			icon = "<SUB REVISIONPREFIX>com/other/plus_black.gif";
		}
		
		String img = "";
		String hideLinks = request.getAttribute("HideLinks");
		// With HideLinks=true there is no toggle icon to expand with, so a closed section is
		// forced open.
		if (hideLinks != null && hideLinks.length() != 0 && hideLinks.compareTo("true") == 0) {
			inner = "block";
		} else {
			// image markup
			img = "<TD width=20><IMG name=" + field + "_IMG " +
				"src=\"" + icon + "\" " +
				"onclick=\"toggleInnerSection('" + field + "');\">" +
				"</TD>";
		}
		
		String markup = name;
		if (up != null && !"lang".equals(up.mLanguage)) {
			// Translate section name
			String lang = ContextManager.getInstance().getContext(request).getLanguageString(field, request);
			if (lang != null && (lang.length() > 0)) {
				markup = lang;
			}
		}

		// Only a <SUB> placeholder goes into bodyBuffer and the header lives in mCurrent, so
		// closeSection can erase it by replacing this value. The outer DIV, the _INNER DIV and the
		// table opened here are closed by closeSection.
		request.mCurrent.put(settings.idPrefix + field, "<DIV id=" + field + " style=\"display: block;\">\n" +
				"<TABLE class=" + settings.subjectField + " cellpadding=2 cellspacing=0><TR>" +
				img +
				"<TD align=left><h2 style='margin: 2px; color: inherit !important;'>" + markup + "</h2></TD></TR></TABLE>\n" +
				"<DIV id=" + field + "_INNER style=\"display: " + inner + ";\">\n" +
				"<table class=info border=0 cellpadding=0 cellspacing=4>");
		
		// closeSection must run before LASTSECTION points at this section, because it may erase
		// whatever section LASTSECTION names, and here that is still the previous one. The new
		// header was stored under its own key, so it is not touched.
		closeSection(request, settings);

		settings.bodyBuffer.append("\n<SUB " + settings.idPrefix + field + ">");
		settings.subjectBuffer.append("\n---- " + markup + "\n");

		// New section state: a table is open, it needs the extra DIV, no half row is pending, and
		// the section counts as empty until a field adds content.
		settings.replyRequested = true;
		settings.stripSignature = true;
		settings.sendNotifications = false;
		request.mCurrent.put("LASTSECTION", settings.idPrefix + field);
		request.mCurrent.put("LASTSECTIONEMPTYBLANKS",new Vector());
		settings.caseSensitive = true;
	}

	/**
	 * Adds a row to table containing a html fields.
	 * @param request		Request object.
	 * @param settings		Settings.
	 * @param type			Type of field. (see BugManager)
	 * @param field			Name of field.
	 * @param value			Value of field.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void addField(Request request, MailSettings settings, Integer type, String field, String value) {
		if (settings.fieldsChanged)
			return;
		if (settings.defaultValue.equals("NEWBUG")) {
			// If in newbug mode, check lists of stuff to skip
			if (ConfigInfo.mNewBugHiddenFields.get(field) != null) {
				return;
			}

			// Skip blanks that come before any section or tab.
			if (!settings.replyRequested && settings.count == 0 && field.indexOf("BLANK") == 0) {
				return;
			}
			
			if(type != null && (type.equals(MainMenu.LASTDESCRIPTION) || type.equals(MainMenu.FIRSTDESCRIPTION))){
				return;
			}
		}

		if (type!= null) {
		   // check control based on type
		   String fieldControl = NewBug.controlVal(request, type.intValue(), settings.attachments, settings.fieldMap, settings.workflow,false);
		   if (type != null) {
				if ((fieldControl != null) && fieldControl.equals(AdminFieldControl.STATE_HIDDEN))
					return;

				// hide fields that are disabled by properties
				if (isFieldHidden(settings.properties, type)) {
					return;
				}

				// register the Description field as a default rtf field if properties indicate
				if((type.equals(MainMenu.DESCRIPTION)) && (settings.properties.get("defaultDescAsRtf") != null)) {
					defaultRtfFields.put("22", "mDescription");
				}
				
				// Don't add Description field when viewing a bug and the history is not enabled.
				if (type.equals(MainMenu.DESCRIPTION) && settings.defaultValue.equals("VIEWBUG") && 
						settings.properties.getProperty("commentFieldHistory") == null) {
					return;
				}
				
				// skip the 'Attachments' field if its markup is not available
				if (type.equals(MainMenu.ATTACHMENTS)) {
					String penetrate = (String)request.mCurrent.get("builtin23");
					if (penetrate == null) {
						return;
					}
				}
			}
		}
		
		// skip the child bugs field if there are no child bugs
		if(field.indexOf("CB") == 0) {
			String childMarkup = HttpHandler.subst("<SUB CHILDTABLE>", request, settings.configInfo.getHashtable(ConfigInfo.STRINGS));
			if(childMarkup.trim().equals("")) {
				return;
			}
		}
		 
		// Begin table row if necessary.
		if (!settings.replyRequested) {
			// Open table
			settings.bodyBuffer.append("\n<DIV id=" + field + "_INNER style=\"display: block;\">\n<table class=info border=0 cellpadding=0 cellspacing=4 style=\"border: 1px solid black\">");
			settings.replyRequested = true;
		}

		// Determine if this is a line item. Child bug and blank fields that have #WHOLEROW set are full lines.
		boolean fullLine = false;
		if (ConfigInfo.mLargeFields.get(field) != null) {
			fullLine = true;
		}
		
		if ((type != null) && type.equals(MainMenu.PROJECT) && (NewBug.projectColSpan > 1)){
			fullLine = true;
		}		

		// AREA field may be extended to a full line
		Hashtable props = ContextManager.getGlobalProperties(0);
		if ((type != null) && MainMenu.AREA.equals(type) && (props.get("extendAreaField") != null)) {
			fullLine = true;
		}
		
		if (field.indexOf("BLANK") == 0) {
			if (value.indexOf("#WHOLEROW") == 0) {
				fullLine = true;
			}
		}

		// Start row if not full line.
		if ((settings.sendNotifications && fullLine) || (!settings.sendNotifications)) {
			if (settings.sendNotifications && fullLine) {
				if (settings.forceCreate) {
					settings.bodyBuffer.append("</tr>");				
				} else {
					settings.bodyBuffer.append("<td class=\"label\">&nbsp;</td><td class=in>&nbsp;</td></tr>");
				}
			}
			if (type != null && (type.equals(MainMenu.NOTIFYLIST) || type.equals(MainMenu.ATTACHMENTS) || type.equals(MainMenu.LASTDESCRIPTION))) {
				// Bottom type virtual fields are always full lines.
				// No row required.
			} else {
				settings.bodyBuffer.append("\n<tr>");
			}
		}

		// Add field(s) to table.
		if (field.indexOf("CB") == 0) {
			settings.bodyBuffer.append("\n<SUB CHILDTABLE>");			
			// Child bugs are always full lines
			fullLine = true;
			// The section now has content, so it must not be removed.
			settings.caseSensitive = false;
		} else if (field.indexOf("BLANK") == 0) {
			// Blank has value for pseudo html
			if (value.indexOf("#HTML:") == -1) {
				// Plain blanks go through a placeholder recorded in LASTSECTIONEMPTYBLANKS and
				// leave caseSensitive alone. A section holding only blanks still counts as empty,
				// and closeSection blanks these placeholders along with it. With forceCreate
				// nothing is written for them.
				if (!settings.forceCreate) {
					String blankMarkup = "\n<td class=label>&nbsp;</td><td class=in>&nbsp;</td>";

					if (fullLine)
						blankMarkup += "<td class=label>&nbsp;</td><td class=in>&nbsp;</td>";
					request.mCurrent.put(settings.idPrefix + field,blankMarkup);

					Vector v = (Vector)request.mCurrent.get("LASTSECTIONEMPTYBLANKS");
					if (v != null)
						v.addElement(settings.idPrefix + field);
					settings.bodyBuffer.append("<SUB " + settings.idPrefix + field + ">");
				}
			}
			else {
				// colspan 2 fills one label/input pair; 4 fills the whole row.
				String sColSpan = "2";
				if(fullLine){
					sColSpan = "4";
				}

				String htmlValue = "&nbsp;";
				
				try {
					// 6 is the length of "#HTML:"; everything after the marker is the markup.
					htmlValue = value.substring(value.indexOf("#HTML:")+6);
					// Replace encoded NL with actual NL
					htmlValue = RegexUtil.replaceAll(htmlValue, "<SUB NL>", "\r\n");
					htmlValue = RegexUtil.replaceAll(htmlValue, "<SUB NL>", "\n");
					htmlValue = RegexUtil.replaceAll(htmlValue, "<SUB NL>", "\r");
					htmlValue = RegexUtil.replaceAll(htmlValue, "<SUB COMMA>",",");
					// If we have something then we can't remove this.
					if(htmlValue.trim().length() != 0) {
						settings.caseSensitive = false;
					}
				} catch (Exception e) {
					// keep the value found so far
				}
				settings.bodyBuffer.append("\n<td class=\"in\" colspan=" + sColSpan + ">" + htmlValue + "</td>");
			}
		} else {
			// Add builtin field to output.
			String builtin = "\n  <SUB builtin" + type + ">";

			if (type.equals(MainMenu.LASTDESCRIPTION)) {
				// Last description does not need the title so use special literal.
				builtin = "\n<SUB VIEWBUGLASTDESCFIELD>";
			}
			settings.bodyBuffer.append(builtin);
			// Add subject to field
			settings.subjectBuffer.append("<SUB textOnlyBuiltin" + type + ">");
			// The section now has content, so it must not be removed.
			settings.caseSensitive = false;
		}
		
		// Rows hold two fields. For A, B, C (full line), D: A opens a row and leaves it open, B
		// fills and ends it, C opens and ends its own row, and D opens one that closeSection later
		// pads. With forceCreate every row ends after one field.
		if (settings.sendNotifications || fullLine || settings.forceCreate) {
			if (type == null || (!type.equals(MainMenu.NOTIFYLIST) && !type.equals(MainMenu.ATTACHMENTS) && !type.equals(MainMenu.LASTDESCRIPTION)))
				// Terminate the row
				settings.bodyBuffer.append("\n</tr>");
			settings.sendNotifications = false;
		} else {
			// Leave the row open for the next field.
			settings.sendNotifications = true;
		}
	}

	/**
	 * Adds a row to table containing a custom fields. If this field is full line
	 * then a separate row will be used else shared row will be used.
 	 * @param request		Request object.
	 * @param settings		Settings.
	 * @param type			Field id.
	 * @param internalName	Internal name.
	 * @param name			Name of field.
	 */
	@SuppressWarnings("unchecked")
	private static void addCustomField(Request request, MailSettings settings, Integer type, String internalName, String name) {
		if (settings.fieldsChanged)
			return;

		UserField field = null;
		try {
			// Custom ids are offset by 100, so key 105 reads field 5. A missing or hidden field,
			// or any exception here, drops the field.
			field = settings.bugManager.getField(type.intValue() - 100);
			// check control based on type
			String fieldControl = NewBug.controlVal(request, type.intValue(), settings.attachments, settings.fieldMap, settings.workflow,false);
			if (type == null || field == null || ((fieldControl != null) && fieldControl.equals(AdminFieldControl.STATE_HIDDEN))) {
				return;
			}

			// Don't add Comment field when viewing a bug and the history is not enabled.
			if (field.mCommentField && (settings.defaultValue.equals("VIEWBUG")) && !field.mCommentFieldHistory) {
				return;
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return;
		}

		if(field.mDefaultAsRtf) {
			defaultRtfFields.put("" + field.mId, "field" + field.mId);
		}
		
		// Begin table row if necessary.
		if (!settings.replyRequested) {
			// Open table
			settings.bodyBuffer.append("\n<DIV id=" + internalName  + "_INNER style=\"display: block;\">\n<table class=info border=0 cellpadding=0 cellspacing=4 style=\"border: 1px solid black\">");
			settings.replyRequested = true;
		}

		// Determine if this is a line item
		boolean fullLine = field.mFullLine;
		
		// Start row if not full line.
		if ((settings.sendNotifications && fullLine) || (!settings.sendNotifications)) {
			if (settings.sendNotifications && fullLine) {			
				// Terminate the row for the last field
				settings.bodyBuffer.append("<td class=label>&nbsp;</td><td class=in>&nbsp;</td></tr>");
			}
			settings.bodyBuffer.append("\n<tr>");
		}

		// Add custom field to output.
		String builtin = "\n  <SUB custom" + field.mId + ">";
		settings.bodyBuffer.append(builtin);
		
		// Add subject to field
		settings.subjectBuffer.append("<SUB textOnlyCustom" + field.mId + ">");
		
		// The section now has content, so it must not be removed.
		settings.caseSensitive = false;
		
		if (settings.sendNotifications || fullLine || settings.forceCreate) {
			// Terminate the row
			settings.bodyBuffer.append("\n</tr>");
			settings.sendNotifications = false;
		} else {
			// Leave the row open for the next field.
			settings.sendNotifications = true;
		}		
	}

	/**
	 * Builds the field markup of a bug page in the configured field order.
	 * @param request		Request object.
	 * @param bug			Bug.
	 * @param pageType		Page type, e.g. NEWBUG or VIEWBUG.
	 * @param workflow		Workflow.
	 * @return				The field markup.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String buildFieldLayout(Request request, BugStruct bug, String pageType, WorkflowStruct workflow) {
		MailSettings settings = new MailSettings();
		settings.defaultValue = pageType;
		settings.configInfo = ContextManager.getConfigInfo(request);
		settings.attachments = ContextManager.getBugManager(request).getGroups((Vector)request.mLongTerm.get("group"));
		settings.workflow = workflow;
		settings.bugManager = ContextManager.getBugManager(request);
		settings.fieldMap = settings.configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
		// ALT_FIELD_CONTROL, ALT_PROPS and ALT_HEADER_CLASS in mCurrent replace the configured
		// values for this call only.
		if (request.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL) != null) {
			settings.fieldMap = (Hashtable)request.mCurrent.get(ConfigInfo.ALT_FIELD_CONTROL);
		}
		settings.properties = ContextManager.getGlobalProperties(request);
		if (request.mLongTerm.get("MOBILE") != null) {
			settings.forceCreate = true;
		}
		if (request.mCurrent.get(ConfigInfo.ALT_PROPS) != null) {
			settings.properties = (Properties)request.mCurrent.get(ConfigInfo.ALT_PROPS);
		}
		if (request.mCurrent.get(ConfigInfo.ALT_HEADER_CLASS) != null) {
			settings.subjectField = (String)request.mCurrent.get(ConfigInfo.ALT_HEADER_CLASS);
		}
		Hashtable hashtable = settings.configInfo.getHashtable(ConfigInfo.FIELDORDER);
		Vector anonFields = (Vector)request.mCurrent.get("ANONFIELDS");
		request.mCurrent.put("firstTab", "nothing");
		// Reset here so RTF defaults from an earlier layout do not leak into this page's script.
		defaultRtfFields = new Hashtable();
		Enumeration enumeration = hashtable.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			String value = (String)hashtable.get(key);
			Integer type = null;
			try {
				// Only numeric keys are fields, and the anonymous list restricts only them;
				// section, tab, blank and CB keys always pass.
				type = new Integer(key);
				// only fields allowed for anonymous access, if limited
				if (anonFields != null && !anonFields.contains(type)) {
					continue;
				}
			} catch (Exception e) {
				// not a numeric field key
			}
			// Here prefixes are matched at the start of the key.
			if (key.indexOf("SECTION") == 0) {
				openSection(request, settings, key, value);
				continue;
			}
			if (key.indexOf("TAB") == 0) {
				openTab(request, settings, key, value);
				continue;
			}
			// This reads as (numeric and at most 100) or CB or BLANK. Ids up to 100 are built-in
			// fields and ids above 100 are custom fields. Other non-numeric keys, such as the
			// counters and SORTORDER, produce nothing.
			if (type != null && type.intValue() <= 100 || key.indexOf("CB") == 0 || key.indexOf("BLANK") == 0) {
				addField(request, settings, type, key, value);
				continue;
			}
			if (type != null && type.intValue() > 100) {
				addCustomField(request, settings, type, key, value);
			}
		}
		// Closes the last section, or the bare table after the last tab.
		closeSection(request, settings);
		// The last tab's content DIV is still open, and the tab header gets a filler cell and its
		// closing tags.
		if (settings.count > 0) {
			// close the last tab and the tab header
			settings.bodyBuffer.append("</DIV>");
			String markup = (String)request.mCurrent.get("TABS");
			request.mCurrent.put("TABS", markup + "<td width=100% class=subTabSpacer>&nbsp; </td></tr></table></CENTER></DIV>");
		}
		// View pages get no script. Otherwise the list follows Hashtable order, for example var
		// rtfDefaultFields=["mDescription","field5"]; it is empty when all RTF is disabled.
		if (!"VIEWBUG".equals(pageType)) {
			String rtfFields = "";
			if (!BugTrack.disableAllRtf(ContextManager.getGlobalProperties(0))) {
				Enumeration rtfEnumeration = defaultRtfFields.elements();
				while (rtfEnumeration.hasMoreElements()) {
					if (rtfFields.length() > 0) {
						rtfFields = rtfFields + ",";
					}
					rtfFields = rtfFields + "\"" + rtfEnumeration.nextElement() + "\"";
				}
			}
			request.mCurrent.put("rtfDefaultFields", "<script type=\"text/javascript\">var rtfDefaultFields=[" + rtfFields + "];</script>");
		}
		request.mCurrent.put("TEXTONLYFIELDORDER", settings.subjectBuffer.toString());
		return settings.bodyBuffer.toString();
	}

	/**
	 * Check whether indicated field is hidden or not.
	 * @param properties	Global properties.
	 * @param field			Field.
	 * @return				Returns true if field is hidden, else false.
	 */
	public static boolean isFieldHidden(Properties properties, Integer field) {
		// Version?
		if (field.equals(MainMenu.VERSION) || field.equals(MainMenu.ENVIRONMENT)) {
			// A property disables a field by its mere presence; its value is never read.
			return properties.get("disableVer") != null;
		}
		
		// Area?
		if (field.equals(MainMenu.AREA)) {
			return properties.get("disableArea") != null;
		}

		// Project Mgmt?
		if (field.equals(MainMenu.REQUESTEDDUEDATE) || field.equals(MainMenu.ACTUALCOMPLETIONDATE) ||
				field.equals(MainMenu.ESTIMATEDHOURS) || field.equals(MainMenu.ACTUALHOURS) ||
				field.equals(MainMenu.PERCENTCOMPLETE) || field.equals(MainMenu.PARENT)) {
			return properties.get("disablepm") != null;
		}

		// These two work the other way round: they are hidden unless the enable property is set.
		if (field.equals(MainMenu.FIRSTDESCRIPTION)) {
			return properties.get("enableFirstDesc") == null;
		}

		if (field.equals(MainMenu.LASTDESCRIPTION)) {
			return properties.get("enableLastDesc") == null;
		}
		
		return false;
	}
	
	/**
	 * Moves the section up and saves hashtable in config.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void moveSectionUp(Request request, Hashtable hashtable, String category){
		// If the move throws, the table is not saved.
		try {
			((DropdownHashtable)hashtable).moveupSection(
					request.getAttribute("key")
					);

			ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			configInfo.updateHashtable(category, hashtable);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Moves the section down and saves hashtable in config.
	 */
	@SuppressWarnings("rawtypes")
	public static void moveSectionDown(Request request, Hashtable hashtable, String category){
		try {
			((DropdownHashtable)hashtable).movedownSection(
					request.getAttribute("key")
					);

			ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			configInfo.updateHashtable(category, hashtable);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Moves the field up, repeating while the field order asks for it, and saves hashtable in config.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void moveFieldUp(Request request, Hashtable hashtable, String category, boolean hideHidden){
		try {
			Vector currentGroups = (Vector)request.mLongTerm.get("group");		
			BugManager bugManager = ContextManager.getBugManager(request);

			Vector groups = bugManager.getGroups(currentGroups);
			ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			Hashtable fieldControlHashtable = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
			DropdownHashtable fieldOrderHashtable = (DropdownHashtable)hashtable;
			String key = request.getAttribute("key");
			while (fieldOrderHashtable.moveupNoHidden(groups, fieldControlHashtable, key, hideHidden, request)) {
			}
			ConfigInfo configInfo1 = ContextManager.getConfigInfo(request);
			configInfo1.updateHashtable(category, hashtable);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	
	/**
	 * Moves the field down, repeating while the field order asks for it, and saves hashtable in config.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void moveFieldDown(Request request, Hashtable hashtable, String category, boolean hideHidden){
		try {
			Vector currentGroups = (Vector)request.mLongTerm.get("group");		
			BugManager bugManager = ContextManager.getBugManager(request);

			Vector groups = bugManager.getGroups(currentGroups);
			
			ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			Hashtable fieldControlHashtable = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
			DropdownHashtable fieldOrderHashtable = (DropdownHashtable)hashtable;
			String key = request.getAttribute("key");
			while (fieldOrderHashtable.movedownNoHidden(groups, fieldControlHashtable, key, hideHidden, request)) {
			}
			ConfigInfo configInfo1 = ContextManager.getConfigInfo(request);
			configInfo1.updateHashtable(category, hashtable);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/***
	 * adds a custom entry into the field order table with the category arg
	 * @param category
	 * @param name
	 * @param configType
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addCustomEntry(String category, String name, int configType){
		try {
			ConfigInfo configInfo = ContextManager.getConfigInfo(configType);
			Hashtable dropdowns = configInfo.getHashtable(ConfigInfo.FIELDORDER);

			DropdownHashtable fieldOrderHashtable = (DropdownHashtable)dropdowns;
			fieldOrderHashtable.putCustom("" + category, name);
			
			configInfo.updateHashtable(ConfigInfo.FIELDORDER, fieldOrderHashtable);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * removes an entry from the fieldorder list
	 * @param category
	 * @param configType
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void removeEntry(String category, int configType){
		try {
			ConfigInfo configInfo = ContextManager.getConfigInfo(configType);
			Hashtable dropdowns = configInfo.getHashtable(ConfigInfo.FIELDORDER);

			dropdowns.remove("" + category);
			
			configInfo.updateHashtable(ConfigInfo.FIELDORDER, dropdowns);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * Replace a custom entry
	 * @param original
	 * @param update
	 * @param category
	 * @param configType
	 */
	 @SuppressWarnings({ "rawtypes", "unchecked" })
	public static void replaceCustomEntry(String original, String update, String category, int configType){
		try {
			ConfigInfo configInfo = ContextManager.getConfigInfo(configType);
			DropdownHashtable dropdowns = (DropdownHashtable)configInfo.getHashtable(ConfigInfo.FIELDORDER);

			dropdowns.replaceCustom(original, update, category);

			configInfo.updateHashtable(ConfigInfo.FIELDORDER, dropdowns);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	 
	 /***
	  * stores the largest number found after the prefix in the keys
	  * @param hashtable
	  * @param fieldOrderSectionName
	  * @param appendString
	  */
	 @SuppressWarnings({ "rawtypes", "unchecked" })
	 public static void setNextIndex(DropdownHashtable hashtable, String fieldOrderSectionName, String appendString) {
		 
         // Keys are not checked for the prefix. Any key whose text after the first
         // appendString.length() characters parses as an integer counts; the rest throw and are
         // skipped. With SECTION1 and SECTION3 the stored value is "3". With no match it is "0",
         // so the first added key becomes SECTION1.
         int largest = 0;
         Enumeration numfinder = hashtable.keys();
         while (numfinder.hasMoreElements()) {
             try {
                 Object str = numfinder.nextElement();
                 String num = str.toString().substring(appendString.length());
                 Integer i = new Integer(num);
                 if (i.intValue() > largest) {
                     largest = i;
                 }
             } catch (Exception e) {
             }
         }

         hashtable.put(fieldOrderSectionName, "" + largest);
	 }
}
