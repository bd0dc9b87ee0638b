/*
 * Serves the admin page for custom fields. A request whose long-term map has an admin entry can
 * add or update a field, load one into the form for editing, or delete one. The list of existing
 * fields and the form defaults are then written into the request's current map. Editing takes two
 * requests: "edit" parks the UserField under "editing" in the long-term map, and the next "add"
 * reads it back, rebuilds its attributes from form values and hands it to saveField. saveField
 * keeps the field storage, the config FIELDS table, the BugManager field table and the field order
 * in step; order entries are keyed by field id plus 100.
 */
package com.other;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Request action for the custom-field admin screen; the only state carried between requests is in
 * the request's long-term map.
 */
public class AdminField extends AbstractRequestAction implements Action {

	/**
	 * Stores the field, registers it under its (possibly new) name and updates the field order.
	 */
	public static void saveField(BugManager bugManager, UserField field, String oldName, String key) throws SelroriaDataAccessException, IOException {
		// The config is looked up by the manager's context id, so the FIELDS table belongs to the
		// same context as the field being saved.
		ConfigInfo config = ContextManager.getConfigInfo(bugManager.mContextId);

		Hashtable fields = config.getHashtable(ConfigInfo.FIELDS);
		// The field is persisted before the in-memory tables change. An empty oldName marks a new
		// field; otherwise oldName is the name it was loaded under for editing.
		bugManager.mFldStorageHelper.storeFld(field);
		if (!oldName.equals("")) {
			if (!oldName.equals(field.mName)) {
				fields.remove(oldName);
				// On a rename, both id arguments are the same because the field keeps its id; only
				// the name on its order entry changes. For id 5, int addition happens before the
				// concatenation, so the key is "105".
				AdminFieldOrder.replaceCustomEntry(
					field.mId + 100 + "",
					field.mId + 100 + "",
					field.mName, bugManager.mContextId);
			}

			// The old-name entry is dropped even when the name is unchanged, so addField below
			// re-registers the field without leaving a stale entry.
			bugManager.getFieldTable().remove(oldName);

		}
		bugManager.addField(field);

		// FIELDS maps each name to itself and is only extended when the name is new or has
		// changed.
		if (oldName.equals("") || !oldName.equals(field.mName)) {
			fields.put(field.mName, field.mName);
		}
		config.updateHashtable(ConfigInfo.FIELDS, fields);

		// process sets field.mName to key before calling, so this lookup finds the field just
		// added. For id 7 the order key is "107".
		UserField dumpField = bugManager.getField(key);
		AdminFieldOrder.addCustomEntry(dumpField.mId + 100 + "", key, bugManager.mContextId);
	}

	/**
	 * @param request
	 */
	public void process(Request request) {

		// Non-admins get the error page, and no field action or list rendering happens.
		if (request.mLongTerm.get("ADMIN") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.buildBreadcrumbs(request);

		//Pull up the Fields Hashtable
		ConfigInfo config = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);

		String fieldsKey = ConfigInfo.FIELDS;
		Hashtable fields = config.getHashtable(fieldsKey);

		String action = request.getAttribute("action");

		processListAction(request, fields, fieldsKey);

		// These are defaults for a blank form. The edit branch removes TYPE1SELECTED and
		// noHistorySelected and puts in the field's own values.
		request.mCurrent.put("TYPE1SELECTED", "CHECKED");
		request.mCurrent.put("mDecimalPlaces", "1");

		request.mCurrent.put("noHistorySelected", "CHECKED");

		//create a UserField object using what's in the form inputs
		try {
			// An add needs both action=add and an "add" entry in the current map.
			if ("add".equals(action) && request.mCurrent.get("add") != null) {
				String key = sanitizeName(request.getAttribute("key"));

				Hashtable fieldHash = config.getHashtable(ConfigInfo.FIELDS);
				UserField field = new UserField(bugManager.mContextId);

				//If a name and key are given, then we are editing, the
				//field should be pre-loaded in the UserField
				String oldName = "";
				// A field parked by an earlier edit request is updated in place instead of the
				// fresh UserField.
				if (request.mLongTerm.get("editing") != null) {
					field = (UserField) request.mLongTerm.get("editing");
					oldName = field.mName;
				}

				//New name for current field, already exists
				if (!oldName.equals(key) && fieldHash.get(key) != null) {
					// The chosen name already belongs to another entry in FIELDS. Nothing is
					// saved, and because the action is not edit, the editing state is dropped
					// further down.
					request.mCurrent.put("errorMessage", "<SUB sCustomFieldExists>");
				} else {
					if (request.mLongTerm.get("editing") != null) {
						field = (UserField) request.mLongTerm.get("editing");
						oldName = field.mName;

						//New key will replace old key in the order
						if (!oldName.equals(key) && bugManager.getField(key) != null) {
							// The new key belongs to an existing BugManager field. This field's
							// own order entry is removed, and the other field's entry is replaced
							// by one for this field's id under key, so this field takes that
							// position.
							AdminFieldOrder.removeEntry(field.mId + 100 + "", config.mContextId);
							UserField dumpField = bugManager.getField(key);
							AdminFieldOrder.replaceCustomEntry(dumpField.mId + 100 + "", field.mId + 100 + "", key, config.mContextId);
						}

					} else {
						//Reuse the existing field for the current key, if any
						if (bugManager.getField(key) != null) {
							// For a new field, an existing BugManager field under key is reused.
							// It keeps its id and any attributes not reset below.
							field = bugManager.getField(key);
						}

					}
					// saveField relies on the name equalling key when it looks the field up again.
					field.mName = key;
					// The numeric type picks the extra handling below. 2 parses a dropdown list, 3
					// alone keeps comment-field history, and 4 allows cumulative and currency. 6
					// uses the user tags list, 9 and 10 read parent and child track inputs, 13
					// reads local parent and remote field ids, and 11 reads custom class settings.
					field.mType = Integer.parseInt(request.getAttribute("type"));

					//Reset the history flags before applying the selected history type
					field.mHistory = false;
					field.mHistoryOnly = false;
					field.mCommentField = false;

					// A missing value or keepHistory gives history only. commentField adds the
					// comment flag, and historyOnly adds the history-only flag. Any other value
					// leaves all three flags false.
					String historyType = (String) request.mCurrent.get("historyType");
					if (historyType == null || historyType.equals("keepHistory")) {
						field.mHistory = true;
					} else if (historyType.equals("commentField")) {
						field.mHistory = true;
						field.mCommentField = true;
					} else if (historyType.equals("historyOnly")) {
						field.mHistoryOnly = true;
						field.mHistory = true;
					}

					field.mRightAlign = false;
					field.mCentreAlign = false;
					// If both boxes are checked, right alignment wins and centre stays false.
					if (request.getAttribute("rightAlign").equals("on")) {
						field.mRightAlign = true;
					} else if (request.getAttribute("centreAlign").equals("on")) {
						field.mCentreAlign = true;
					}
					field.mCommentFieldHistory = request.getAttribute("commentFieldHistory").equals("on");

					if (field.mType != 3) {//Only allow commment field histories for comment fields
						field.mCommentFieldHistory = false;
					}

					field.mCumulative = false;
					field.mCurrency = false;
					// Cumulative overrides the chosen history type and forces plain keep-history
					// mode.
					if (field.mType == 4 && request.getAttribute("cumulative").equals("on")) {
						field.mCumulative = true;
						field.mHistory = true;
						field.mHistoryOnly = false;
						field.mCommentField = false;
					}
					if (field.mType == 4 && request.getAttribute("currency").equals("on")) {
						field.mCurrency = true;
					}
					//Full line?
					if (request.getAttribute("fullLine").equals("on")) {
						field.mFullLine = true;
					} else {
						field.mFullLine = false;
					}
					//Blank entry?
					if (request.getAttribute("addBlank").equals("on")) {
						field.mAddBlank = true;
					} else {
						field.mAddBlank = false;
					}

					//Hint?
					if (request.getAttribute("addHint").equals("on")) {
						field.mAddHint = true;
					} else {
						field.mAddHint = false;
					}
					//What hintField?
					String hintField = request.getAttribute("hintField");
					if (hintField != null && hintField.length() > 0) {
						// An empty or missing hint is stored as null, so the edit view leaves the
						// hint input unfilled.
						field.mHint = AdminLanguageChangeString.encodeNewlines(hintField);
					} else {
						field.mHint = null;
					}

					//unique value?
					if (request.getAttribute("uniqueValue").equals("on")) {
						field.mUniqueValue = true;
					} else {
						field.mUniqueValue = false;
					}
					try {
						// A missing or non-numeric value is ignored. An edited field keeps its
						// previous decimal places, and a new field keeps the UserField default.
						field.mDecimalPlaces = Integer.parseInt(request.getAttribute("decimalplaces"));
					} catch (Exception e) {
					}

					//Default As RTF?
					if (request.getAttribute("defaultAsRtf").equals("on")) {
						field.mDefaultAsRtf = true;
					} else {
						field.mDefaultAsRtf = false;
					}

					//If there is a value in 'translated', use translation list instead of entered list
					if (request.mCurrent.get("translated") != null) {
						// When translated is set, the edit view makes the list read-only and
						// points to the translation page.
						field.mTranslated = true;
					} else {
						field.mTranslated = false;
					}

					//Parse in the list if its a dropdown field
					String list = (String) request.mCurrent.get("list");
					// The list is only rebuilt for type 2 when a list was posted; otherwise mList
					// keeps its current value.
					if (field.mType == 2 && list != null) {
						DropdownHashtable dropdown = new DropdownHashtable();

						//Keep Dropdown Hash in order of key? otherwise order by load
						if (request.mCurrent.get("alphabetical") != null) {
							field.mAlphabetical = true;
							dropdown.setSortOrder(DropdownHashtable.KEY);
						} else {
							field.mAlphabetical = false;
							dropdown.setSortOrder(DropdownHashtable.LOAD);
						}

						//Allow multiple selections?
						if (request.mCurrent.get("multiselect") != null) {
							field.mMultiSelect = true;
						} else {
							field.mMultiSelect = false;
						}

						// Each CR or LF acts as a separator, so "a\r\nb\r\n" yields a and b and
						// blank lines are skipped. Each item is both key and value, so duplicates
						// collapse into one entry.
						StringTokenizer items = new StringTokenizer(list, "\r\n");

						while (items.hasMoreElements()) {
							String newItem = (String) items.nextElement();
							dropdown.put(newItem, newItem);
						}
						field.mList = dropdown;
					}

					//Parse in the list if its a UserProfile field
					if (field.mType == 6) {
						// The list comes from the user tags dropdown of the config for the field's
						// own context.
						field.mList = ContextManager.getConfigInfo(field.mContextId).mUserTagsDropdownHashtable;

						//Allow multiple selections?
						if (request.mCurrent.get("multiselect") != null) {
							field.mMultiSelect = true;
						} else {
							field.mMultiSelect = false;
						}

						if (request.getAttribute("notifySelectedUser").equals("on")) {
							field.mNotifySelectedUser = true;
						} else {
							field.mNotifySelectedUser = false;
						}
					}
					if (field.mType == 9) {
						String tempStr;
						// The parent track id is parsed as an int; a non-numeric value throws and
						// is handled by the outer catch.
						field.mOtherTrack = Integer.parseInt(request.getAttribute("parentTrack"));
						tempStr = request.getAttribute("parentFieldDisplay").trim();
						if (tempStr == null || tempStr.trim().length() == 0) {
							// A blank display list falls back to "1 2 3 4 5 6" before conversion
							// to a vector.
							tempStr = "1 2 3 4 5 6";
						}
						field.mOtherTrackFields = Util.string2Vector(tempStr);

						// Format and attributes are reset to null first, so clearing the inputs
						// clears the stored values.
						field.mOtherTrackFormat = null;
						tempStr = request.getAttribute("parentFieldFormat");
						if (tempStr != null && tempStr.trim().length() > 0) {
							field.mOtherTrackFormat = tempStr;
						}

						field.mOtherTrackAttributes = null;
						tempStr = request.getAttribute("parentFieldAttributes");
						if (tempStr != null && tempStr.trim().length() > 0) {
							field.mOtherTrackAttributes = Util.string2hash(tempStr);
						}
					}

					if (field.mType == 13) {
						String tempStr;
						field.mOtherTrack = Integer.parseInt(request.getAttribute("localParentId"));
						tempStr = request.getAttribute("remoteFieldId").trim();
						if (tempStr == null || tempStr.trim().length() == 0) {
							// A blank remote field id falls back to "1".
							tempStr = "1";
						}
						field.mOtherTrackFields = Util.string2Vector(tempStr);
					}

					if (field.mType == 10) {
						String tempStr;
						// Same handling as type 9, but using the child track inputs.
						field.mOtherTrack = Integer.parseInt(request.getAttribute("childTrack"));
						tempStr = request.getAttribute("childFieldDisplay").trim();
						if (tempStr == null || tempStr.trim().length() == 0) {
							tempStr = "1 2 3 4 5 6";
						}
						field.mOtherTrackFields = Util.string2Vector(tempStr);

						field.mOtherTrackFormat = null;
						tempStr = request.getAttribute("childFieldFormat");
						if (tempStr != null && tempStr.trim().length() > 0) {
							field.mOtherTrackFormat = tempStr;
						}

						field.mOtherTrackAttributes = null;
						tempStr = request.getAttribute("childFieldAttributes");
						if (tempStr != null && tempStr.trim().length() > 0) {
							field.mOtherTrackAttributes = Util.string2hash(tempStr);
						}

					}
					if (field.mType == 11) {
						//handle mCurrency
						if (request.getAttribute("currency").equals("on")) {
							field.mCurrency = true;
						}
						//handle customClass
						String tempStr = request.getAttribute("customClass");
						// The custom class and formula are stored exactly as posted, including
						// null.
						field.mCustomClass = tempStr;

						field.mCustomClassFormula = request.getAttribute("customClassFormula");
					}

					//Save the new field/attributes to the Fields hashtable
					AdminField.saveField(bugManager, field, oldName, key);
				}
			} else if ("edit".equals(action)) {

				//2. VIEW -> User clicks on 'Edit' from the Field listings
				UserField field = bugManager.getField((String) request.mCurrent.get("key"));
				// For an unknown key the form keeps its defaults. Because the action is edit, any
				// earlier editing state is left in place.
				if (field != null) {
					request.mCurrent.put("EditMessage", "<B><SUB sFieldEditing>: " + field.mName + "</B>");

					//copy into UserField object for later use
					request.mLongTerm.put("editing", field);

					//Roll out the 'selected' attributes
					request.mCurrent.remove("TYPE1SELECTED");
					request.mCurrent.remove("noHistorySelected");
					int l = field.mType;
					// This replaces the default radio selection; type 9, for example, sets
					// TYPE9SELECTED.
					request.mCurrent.put("TYPE" + l + "SELECTED", "CHECKED");

					request.mCurrent.put("origKey", field.mName);

					request.mCurrent.put("mDecimalPlaces", field.mDecimalPlaces + "");
					if (field.mDefaultAsRtf) {
						request.mCurrent.put("defaultAsRtfChecked", "CHECKED");
					}
					if (field.mFullLine) {
						request.mCurrent.put("fullLineChecked", "CHECKED");
					}
					if (field.mAddBlank) {
						request.mCurrent.put("addBlankChecked", "CHECKED");
					}

					if (field.mAddHint) {
						request.mCurrent.put("addHintChecked", "CHECKED");
					}
					if (field.mHint != null) {
						// Quotes are escaped so the stored hint can sit inside the form input.
						request.mCurrent.put("hint", AdminLanguageEditString.escapeQuotes(field.mHint));
					}

					if (field.mUniqueValue) {
						request.mCurrent.put("uniqueValueChecked", "CHECKED");
					}

					if (field.mCumulative) {
						request.mCurrent.put("CUMULATIVE_CHECKED", "CHECKED");
					}
					if (field.mRightAlign) {
						request.mCurrent.put("RIGHTALIGN_CHECKED", "CHECKED");
					}
					if (field.mCommentFieldHistory) {
						request.mCurrent.put("commentFieldHistoryChecked", "CHECKED");
					}
					if (field.mCurrency) {
						request.mCurrent.put("CURRENCY_CHECKED", "CHECKED");
					}
					// Only one history radio is checked. The precedence mirrors the flag
					// combinations the add branch sets: comment field, then history only, then
					// keep history, then none.
					if (field.mCommentField) {
						request.mCurrent.put("commentFieldSelected", "CHECKED");
					} else if (field.mHistoryOnly) {
						request.mCurrent.put("historyOnlySelected", "CHECKED");
					} else if (field.mHistory) {
						request.mCurrent.put("keepHistorySelected", "CHECKED");
					} else {
						request.mCurrent.put("noHistorySelected", "CHECKED");
					}

					//Roll out the <textarea> from the DropHash of a DropDown Field
					if ((field.mType == 2)
						&& field.mList != null
						&& field.mList.size() > 0) {
						StringBuffer list = new StringBuffer("");

						// The list is written one key per line ending in a newline, the same form
						// the add branch splits back into items.
						Enumeration gateway = field.mList.keys();
						while (gateway.hasMoreElements()) {
							list.append((String) gateway.nextElement() + "\n");
						}
						request.mCurrent.put("mList", list.toString());
					}

					if (field.mNotifySelectedUser)
						request.mCurrent.put("notifySelectedUserChecked", "CHECKED");

					if (field.mAlphabetical)
						request.mCurrent.put("alphabeticalChecked", "CHECKED");

					//if field is translated, make list readonly
					if (field.mTranslated) {
						request.mCurrent.put("translatedChecked", "CHECKED");
						request.mCurrent.put("mListReadonly", "READONLY");
						request.mCurrent.put("mListReadonlyInst", "<font color=red>READONLY - USE TRANSLATION LINK</font>");
					}

					if (field.mMultiSelect)
						request.mCurrent.put("multiselectChecked", "CHECKED");

					// A value of -1 or lower means no linked track is shown. The id goes to the
					// form input named for the field's type.
					if (field.mOtherTrack > -1) {
						if (field.mType == 10) {
							request.mCurrent.put("childTrack", field.mOtherTrack + "");
						} else if (field.mType == 9) {
							request.mCurrent.put("parentTrack", field.mOtherTrack + "");
						}
						//type 13 remote link
						else if (field.mType == 13) {
							request.mCurrent.put("localParentId", field.mOtherTrack + "");
						}
					}
					if (field.mOtherTrackFields != null) {
						// A null format is shown as an empty input rather than the text null.
						String fieldFormat = field.mOtherTrackFormat == null ? "" : field.mOtherTrackFormat;
						if (field.mType == 10) {
							request.mCurrent.put("childFieldDisplay", Util.vector2String(field.mOtherTrackFields));
							request.mCurrent.put("childFieldFormat", fieldFormat);
						} else if (field.mType == 9) {
							request.mCurrent.put("parentFieldDisplay", Util.vector2String(field.mOtherTrackFields));
							request.mCurrent.put("parentFieldFormat", fieldFormat);
							//type 13 remote link
						} else if (field.mType == 13) {
							request.mCurrent.put("remoteFieldId", Util.vector2String(field.mOtherTrackFields));
						}
					}
					if (field.mOtherTrackAttributes != null) {
						if (field.mType == 10) {
							request.mCurrent.put("childFieldAttributes", Util.hash2String(field.mOtherTrackAttributes));
						} else if (field.mType == 9) {
							request.mCurrent.put("parentFieldAttributes", Util.hash2String(field.mOtherTrackAttributes));
						}
					}
					if (field.mCustomClass != null) {
						request.mCurrent.put("customClass", field.mCustomClass);
					}
					if (field.mCustomClassFormula != null) {
						request.mCurrent.put("customClassFormula", AdminLanguageEditString.escapeQuotes(field.mCustomClassFormula));
					}
				}

			} else if ("delete".equals(action)) {
				//3. VIEW -> User clicks on 'Delete' from the Field listings

				//remove field from:
				//profile settings
				//field order

				// REMOVE the field from profile settings.
				UserProfile userProfile = (UserProfile) request.mLongTerm.get("userProfile");
				// The updated profile is stored back so later requests in the session see the
				// field removed.
				userProfile = bugManager.removeFieldFromProfiles(request.getAttribute("key"), userProfile);
				request.mLongTerm.put("userProfile", userProfile);

				UserField dumpField = bugManager.getField(request.getAttribute("key"));
				// The order entry is removed using the same id-plus-100 key that saveField
				// created.
				AdminFieldOrder.removeEntry(dumpField.mId + 100 + "", bugManager.mContextId);

			}

			// After any action other than edit, the list textarea is reset to two placeholder
			// lines and editing state is dropped. This covers no action, add, a rejected add and
			// delete, so the next add creates a new field.
			if (!"edit".equals(action)) {
				//Reset the Textarea holding the Field list and stop editing
				StringBuffer list = new StringBuffer("");
				list.append("[-a-]\n");
				list.append("[-b-]\n");
				request.mCurrent.put("mList", list.toString());

				request.mLongTerm.remove("editing");
			}

		} catch (Exception e) {
			// Any failure during an action, such as a non-numeric type, is handed to the exception
			// handler, and the page still renders below.
			ExceptionHandler.handleException(e);
		}

		// One description line is built per key in list order and passed to renderListHtml
		// alongside the edit links.
		Vector fieldsV = buildFieldList(request, fields, bugManager.mContextId);

		DropdownHashtable dhash = (DropdownHashtable) fields;

		String existing =
			renderListHtml(
				fields,
				fieldsKey,
				"com.other.AdminField&action=edit",
				"<SUB sEditField>",
				false,
				fieldsV);
		request.mCurrent.put("existing", existing);

		// The current sort order checks its matching radio, for example sort1checked.
		String menu = dhash.getDropdown("");
		request.mCurrent.put("menu", menu);
		int swapVariable = dhash.getSortOrder();
		request.mCurrent.put("sort" + swapVariable + "checked", "checked");

		// Optional form rows appear only when the global properties of context 0 contain the
		// matching flag.
		if (ContextManager.getGlobalProperties(0).get("enableUniqueValueFields") != null) {
			request.mCurrent.put(
				"uniqueValueRow",
				"\n"
					+ "<tr>\n"
					+ "<td colspan=2><input type=\"checkbox\" name=\"uniqueValue\" <SUB uniqueValueChecked>> Unique Value </td>\n"
					+ "</tr>");
		}

		if (ContextManager.getGlobalProperties(0).get("enableMultiSelectFields") != null) {
			request.mCurrent.put(
				"multiSelectRow",
				"\n"
					+ "<tr>\n"
					+ "    <td valign=top>&nbsp;</td>\n"
					+ "    <td align=left><input type=\"checkbox\" name=\"multiselect\" <SUB multiselectChecked>>Multi-Select</td>\n"
					+ "</tr>");
		}

		if (ContextManager.getGlobalProperties(0).get("enablePriorityLadderFields") != null) {
			request.mCurrent.put(
				"priorityLadderRow",
				"<input type=\"radio\" name=\"type\" value=\"12\" <SUB TYPE12SELECTED>>Priority Ladder<BR>");
		}

		// The note about field ids is shown only when at least one field exists.
		if (!fields.isEmpty())
			request.mCurrent.put("customIdNote", "<SUB sCustomFieldIdNote>");
	}

	/**
	 * Builds one HTML description line per FIELDS key, in the dropdown's list order, for the field
	 * listing.
	 */
	public static Vector buildFieldList(Request request, Hashtable fields, int contextId) {
		BugManager bm = ContextManager.getBugManager(contextId);

		Vector fieldsV = new Vector();
		Enumeration fieldKeysForListOrderedByOrder = ((DropdownHashtable) fields).getKeysForList(null);
		while (fieldKeysForListOrderedByOrder.hasMoreElements()) {
			String key = (String) fieldKeysForListOrderedByOrder.nextElement();
			UserField userField = bm.getField(key);
			if (userField != null) {
				String additionalField = "";
				// A translated field gets a link to its translation page with the URL-encoded key.
				// When a profile and translations exist, the name translation for the user's
				// language is added, and a missing one shows as empty brackets.
				if (userField.mTranslated) {
					additionalField = additionalField
						+ "</td><td>&nbsp;&nbsp;"
						+ "<a href=\"<SUB URLADD>"
						+ "&page=com.other.AdminFieldListTranslations&key="
						+ URLEncoder.encode(key)
						+ "\">"
						+ "<SUB sFieldTypeListTranslate></a>";

					UserProfile userProfile = (UserProfile) request.mLongTerm.get("userProfile");
					if (userProfile != null && userField.mTranslations != null) {
						Hashtable nameTranslations = (Hashtable) userField.mTranslations.get("NameTranslations");
						if (nameTranslations != null) {
							String translation = (String) nameTranslations.get(userProfile.mLanguage);
							if (translation == null)
								translation = "";
							additionalField = additionalField + "&nbsp;&nbsp;[" + translation + "]";
						}
					}

				}
				// For id 3 the line starts "[<SUB sCustomFieldId>: 3, Type: ", followed by the
				// type name looked up by type number.
				fieldsV.addElement("[<SUB sCustomFieldId>: " + userField.mId + ", Type: " + UserField.TYPES[userField.mType] + "]" + additionalField);
			} else {
				// A name in FIELDS with no matching BugManager field is still listed, with its id
				// shown as unknown.
				fieldsV.addElement("[<SUB sCustomFieldId>: Unknown, " + key + " field does not exist?]");
			}
		}
		return fieldsV;
	}
}
