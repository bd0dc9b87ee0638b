/*
 * Prepares the filter page for one request by writing HTML fragments and flags into the request's
 * mCurrent and mLongTerm tables, which the page template then expands through <SUB name>
 * placeholders. process first records the menu style the user picked and handles a delete request.
 * It then rebuilds the menus of the user's own filters and of the visible system filters, and
 * fills the form from the chosen filter, from the current set definition, or with defaults for a
 * new filter. setFilterDropdowns runs after that fill step because it reads back fs.* attributes
 * such as fs.mStatus1 that populateFilterForm writes. Each row builder stores its row under
 * "builtin<id>", process lists the placeholders of the visible rows in "filterFieldList", and
 * builder mode also gets a JavaScript definition of categories and fields.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Page action that prepares the filter page. The static helpers are public, so other pages can
 * build the same filter rows, operator selects and default selections into their own request.
 */
public class Filter implements Action {
    /**
     * Entry point for the page. The order is menu style, user check, delete, menu lists, form
     * fill, dropdowns and rows, field list, and then the builder script. Any early return leaves
     * an error page in mCurrent.
     */
    public void process(Request aRequest) {
        // Marks the filter tab as the active one in the main menu before any other output is
        // built.
        MainMenu.setCurrentTab((Request) aRequest, "CURRENT_FILTER");
        // A menu-style choice sent with this request is copied into the long-term session and the
        // other choice is removed, so at most one of the two keys stays stored. If a request
        // carries both, the block at 17 runs second, so newFilterMenu is kept.
        if (((Request) aRequest).mCurrent.get("oldFilterMenu") != null) {
            ((Request) aRequest).mLongTerm.put("oldFilterMenu", ((Request) aRequest).mCurrent.get("oldFilterMenu"));
            ((Request) aRequest).mLongTerm.remove("newFilterMenu");
        }
        // This block mirrors the one above and always runs after it, so newFilterMenu wins when
        // both keys arrive in the same request.
        if (((Request) aRequest).mCurrent.get("newFilterMenu") != null) {
            ((Request) aRequest).mLongTerm.put("newFilterMenu", ((Request) aRequest).mCurrent.get("newFilterMenu"));
            ((Request) aRequest).mLongTerm.remove("oldFilterMenu");
        }
        // Reads the global properties of context 0, which may hold a site-wide oldFilterMenu
        // default.
        Hashtable aProperties = ContextManager.getGlobalProperties(0);
        // The builder layout is chosen unless the old menu is asked for, either globally or in the
        // session. A session newFilterMenu overrides a global oldFilterMenu. Example: global
        // oldFilterMenu set and session newFilterMenu set gives the builder. Global oldFilterMenu
        // set with no session keys gives the classic instructions.
        if ((aProperties.get("oldFilterMenu") == null && ((Request) aRequest).mLongTerm.get("oldFilterMenu") == null) || (((Request) aRequest).mLongTerm.get("newFilterMenu") != null)) {
            // This grey info box is only placed into classicDisplaySettings in builder mode. In
            // classic mode that key stays unset for this request.
            String aInfoBox = "<P><div id=\"filterInfo\" style=\"background-color:lightgrey; height:90px; width:100%\"><div style=\"height:8px; width:100%\"></div>";
            ((Request) aRequest).mCurrent.put("classicDisplaySettings", aInfoBox);
            ((Request) aRequest).mCurrent.put("filterInstructions", "<SUB sFilterBuildInst>");
        } else {
            ((Request) aRequest).mCurrent.put("filterInstructions", "<SUB sFilterClassicInst>");
        }
        // Sets a default only when the caller has not already put FilterRedirectVariables into
        // mCurrent, so a page that reuses this action keeps its own redirect.
        if (((Request) aRequest).mCurrent.get("FilterRedirectVariables") == null)
            ((Request) aRequest).mCurrent.put("FilterRedirectVariables", "&page=com.other.Filter&setDefaultTab=defineFilter");
        // The profile and the group list come from the long-term session. Both are needed later,
        // for the filter lookup and for the field-control checks.
        UserProfile aUser = (UserProfile) ((Request) aRequest).mLongTerm.get("userProfile");

        Object aUserGroup = ((Request) aRequest).mLongTerm.get("group");

        // Without a profile or a group the page is switched to the error page and nothing below
        // runs. No filter is deleted and no menu is rebuilt.
        if ((aUser == null) || (aUserGroup == null)) {
            ((Request) aRequest).mCurrent.put("errorMessage", "Missing user profile");
            ((Request) aRequest).mCurrent.put("page", "com.other.error");
            return;
        }

        ((Request) aRequest).mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(aUser).toPattern());

        ((Request) aRequest).mCurrent.put("CACHE", "1");

        // Fetches the bug manager for this request's context. It is used for deletion, for the
        // filter lists and for the context id of a new filter.
        BugManager aBugManager = ContextManager.getBugManager((Request) aRequest);

        // the delete buttons of the two filter menus
        if ((aRequest.mCurrent.get("delete") != null) || (aRequest.mCurrent.get("sys_delete") != null)) {
            // "delete" takes the id from the user's select "fs", "sys_delete" from the system select "sys_fs"
            String aFilterId = aRequest.getAttribute((aRequest.mCurrent.get("delete") != null) ? "fs" : "sys_fs");
            // Any failure in the delete step is caught, including a missing or non-numeric id that
            // makes Long.parseLong throw. The page then keeps rendering.
            try {
                // Loads the target filter by id so that it can be matched against the lists the
                // user is allowed to delete from.
                FilterStruct aTarget = aBugManager.getFilter(Long.parseLong(aFilterId));
                // Deletion needs a non-read-only session. With "delete", the filter id must be in
                // the user's own list. With "sys_delete", ADMIN must be set and the id must be in
                // the system list. A null request makes containsFilter skip the visibility check.
                // If getFilter returned null, containsFilter returns false and nothing is deleted.
                boolean aAllowed = !MainMenu.isReadOnly(aRequest) && ((aRequest.mCurrent.get("delete") != null) ? containsFilter(aBugManager.getFiltersForUser(aUser.mLoginId), aTarget, null)
                        : ((aRequest.mLongTerm.get("ADMIN") != null) && containsFilter(aBugManager.getSystemFilters(), aTarget, null)));
                // The id is parsed a second time here, and it is the same id that passed the
                // membership check above.
                if (aAllowed) aBugManager.deleteFilter(Long.parseLong(aFilterId));
            } catch (Exception e) {
                // Errors are handed to the shared handler instead of being thrown, so a failed
                // delete still shows the filter page with its menus.
                ExceptionHandler.handleException(e);
            }
        }

        // build list of existing filters
        Vector aUserFilters = aBugManager.getFiltersForUser(aUser.mLoginId);

        // A null or empty list gives the <SUB sEmpty> placeholder instead of a select. The menu is
        // kept in mLongTerm, so it stays in the session until the next visit rebuilds it.
        if ((aUserFilters != null) && (aUserFilters.size() > 0)) {
            // The select is named "fs". The delete and edit steps read the chosen id back from
            // this name.
            StringBuffer aOptionMenu = new StringBuffer("&nbsp;&nbsp;<select name=\"fs\">");
            // Filters are enumerated in the order that FilterNameComparer gives through
            // SortedEnumeration, not in the order of the vector.
            for (Enumeration aEnum = new SortedEnumeration(aUserFilters.elements(), new FilterNameComparer()); aEnum.hasMoreElements();) {
                FilterStruct aFilterStruct = (FilterStruct) aEnum.nextElement();
                // Each option's value is the filter id, which the edit and delete steps turn back
                // into a long with Long.parseLong.
                aOptionMenu.append("<option value=\"" + aFilterStruct.mFilterId + "\">" + aFilterStruct.mFilterName);
            }
            aOptionMenu.append("</select>");
            aOptionMenu.append("&nbsp;&nbsp;");
            // The names of these buttons, "edit" and "delete", are the mCurrent keys that process
            // checks to pick the edit and delete paths.
            aOptionMenu.append("<input type=\"submit\" name=\"edit\" value=\"<SUB sEdit>\">");
            aOptionMenu.append("&nbsp;");
            aOptionMenu.append("<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">");
            ((Request) aRequest).mLongTerm.put("userFilterMenu", aOptionMenu.toString());
        } else ((Request) aRequest).mLongTerm.put("userFilterMenu", "<SUB sEmpty>");

        // build list of system filters
        Vector aSystemFilters = aBugManager.getSystemFilters();

        if ((aSystemFilters != null) && (aSystemFilters.size() > 0)) {
            // The system menu uses the select name "sys_fs", which "sys_edit" and "sys_delete"
            // read.
            StringBuffer aOptionMenu = new StringBuffer("&nbsp;&nbsp;<select name=\"sys_fs\">");
            for (Enumeration aEnum = new SortedEnumeration(aSystemFilters.elements(), new FilterNameComparer()); aEnum.hasMoreElements();) {
                FilterStruct aFilterStruct = (FilterStruct) aEnum.nextElement();

                // System filters that the user has no access to are left out. A non-empty list can
                // therefore still give a select with no options.
                if (!aFilterStruct.userHasAccess((Request) aRequest, false)) continue;

                // The "* " prefix in front of the name marks an option as a system filter in the
                // menu.
                aOptionMenu.append("<option value=\"" + aFilterStruct.mFilterId + "\">* " + aFilterStruct.mFilterName);
            }
            aOptionMenu.append("</select>");
            aOptionMenu.append("&nbsp;&nbsp;");
            aOptionMenu.append("<input type=\"submit\" name=\"sys_edit\" value=\"<SUB sEdit>\">");
            // Only sessions with ADMIN get the system delete button. This matches the ADMIN check
            // in the delete step.
            if (((Request) aRequest).mLongTerm.get("ADMIN") != null) {
                aOptionMenu.append("&nbsp;");
                aOptionMenu.append("<input type=\"submit\" name=\"sys_delete\" value=\"<SUB sDelete>\">");
            }
            ((Request) aRequest).mLongTerm.put("systemFilterMenu", aOptionMenu.toString());
        } else ((Request) aRequest).mLongTerm.put("systemFilterMenu", "<SUB sEmpty>");

        // In read-only mode the template regions around these placeholders become HTML comments,
        // which hides them in the page.
        if (MainMenu.isReadOnly((Request) aRequest)) {
            ((Request) aRequest).mCurrent.put("readonlyBlockStart", "<!--");
            ((Request) aRequest).mCurrent.put("readonlyBlockEnd", "-->");
        }

        // Stays null for a brand-new filter. setFilterDropdowns then fills its default branch,
        // including the "all users" check.
        FilterStruct aFilterStruct = null;

        // Editing loads a stored filter, while editCurrent takes the filter of the current set
        // definition. With neither key the form is reset to defaults.
        if ((((Request) aRequest).mCurrent.get("edit") != null) || (((Request) aRequest).mCurrent.get("sys_edit") != null)) {
            // The filter id comes from the select of the pressed button: "fs" for "edit", "sys_fs"
            // for "sys_edit". A missing or non-numeric value makes parseLong throw NumberFormatException.
            aFilterStruct = aBugManager.getFilter(Long.parseLong((String) ((Request) aRequest).mCurrent.get((((Request) aRequest).mCurrent.get("edit") != null) ? "fs" : "sys_fs")));
            // The filter must be in the user's own list (no visibility check) or be a system
            // filter the user can access. A null result from getFilter fails both checks and leads
            // to the error page.
            if (!containsFilter(aUserFilters, aFilterStruct, null) && !containsFilter(aSystemFilters, aFilterStruct, (Request) aRequest)) {
                ((Request) aRequest).mCurrent.put("errorMessage", "Invalid filter");
                ((Request) aRequest).mCurrent.put("page", "com.other.error");
                return;
            }
            ((Request) aRequest).mCurrent.put("currentlyEditing", "<SUB sCurrentlyEditing>" + aFilterStruct.mFilterName);
            // Fills the form fields from the stored filter. This must happen before
            // setFilterDropdowns, which reads the fs.* values written here.
            populateFilterForm((Request) aRequest, aFilterStruct, aUser);
        } else {
            // The set definition's filter struct is shown as the form's starting point. No list
            // membership is checked on this path.
            if (((Request) aRequest).mCurrent.get("editCurrent") != null) {
                // Takes mFilterStruct from the current set definition that MainMenu returns for
                // this request.
                aFilterStruct = MainMenu.getSetDefinition((Request) aRequest).mFilterStruct;
                populateFilterForm((Request) aRequest, aFilterStruct, aUser);
            } else // clear form for new question
                initNewFilter((Request) aRequest, aBugManager.mContextId);

        }

        // Runs after the form fill so that the dropdowns can pick up the selected values. The last
        // argument is false, which passes createdByOnly=false on to the custom field rows.
        setFilterDropdowns((Request) aRequest, aFilterStruct, aUser, false);

        // The request's global properties decide below whether a built-in field is hidden by the
        // field-order settings.
        Properties globalProps = ContextManager.getGlobalProperties((Request) aRequest);

        // Collects one template placeholder per visible field, one per line. Its text becomes
        // filterFieldList.
        StringBuffer fieldList = new StringBuffer();
        // The field-order table maps key strings to values. Numeric keys are field ids, and other
        // keys, such as section and tab markers, are skipped below.
        Hashtable aFieldOrder = ContextManager.getConfigInfo((Request) aRequest).getHashtable(ConfigInfo.FIELDORDER);

        // The session's group vector is run through getGroups before the field-control lookups,
        // which use the resolved groups.
        Vector aGroups = (Vector) ((Request) aRequest).mLongTerm.get("group");
        aGroups = ContextManager.getBugManager((Request) aRequest).getGroups(aGroups);
        // The field-control table holds the per-group visibility states that NewBug.controlVal
        // checks.
        Hashtable adminTable = ContextManager.getConfigInfo((Request) aRequest).getHashtable(ConfigInfo.FIELDCONTROL);

        // Hashtable key enumeration has no fixed order, so the placeholders follow that
        // enumeration and not the numeric order of the keys.
        for (Enumeration aEnum = aFieldOrder.keys(); aEnum.hasMoreElements();) {
            String keyString = (String) aEnum.nextElement();
            // The key stays at -1 when parsing fails, so non-numeric keys drop out at the check
            // below.
            int key = -1;
            try {
                key = Integer.parseInt(keyString);
            } catch (Exception e) {
                // ignore
            }
            // Skips non-numeric keys and any negative id.
            if (key < 0) continue;


            // A field whose control state is STATE_HIDDEN for the user's groups gets no
            // placeholder at all.
            String controlVal = NewBug.controlVal((Request) aRequest, key, aGroups, adminTable, null, false);
            if ((controlVal != null) && (controlVal.equals(AdminFieldControl.STATE_HIDDEN))) continue;

            // Ids above 100 are user fields and map to "custom<id-100>". Example: key 105 gives
            // <SUB custom5>. These keys skip the global hidden check below.
            if (key > 100) {
                fieldList.append("\n  " + "<SUB custom" + (key - 100) + ">");
                continue;
            }

            // In getFieldName, id 25 maps to mNotifyListSearch. The text row for that name is
            // stored under "builtin<id>Search", so this placeholder takes the Search suffix.
            if (key == 25) {
                fieldList.append("\n  " + "<SUB builtin" + key + "Search>");
                continue;
            }
            // Built-in fields can also be hidden through the global field-order properties,
            // separately from the field-control states.
            if (AdminFieldOrder.isFieldHidden(globalProps, new Integer(key))) continue;

            // Placeholder for a built-in row, for example <SUB builtin5> for id 5. It expands to
            // the row that one of the add*Row builders stored under that key.
            fieldList.append("\n  " + "<SUB builtin" + key + ">");
        }

        ((Request) aRequest).mCurrent.put("filterFieldList", fieldList.toString());

        // This is the same builder-mode test as at the start of process, so the JavaScript
        // definition is only produced for the builder layout.
        if (((aProperties.get("oldFilterMenu") == null) && (((Request) aRequest).mLongTerm.get("oldFilterMenu") == null)) || (((Request) aRequest).mLongTerm.get("newFilterMenu") != null)) {
            // Puts the script into mCurrent under "filterDef" for the template.
            writeFilterDefinition((Request) aRequest);


        }
    }


    // true if the filter is in the given list (and, when a request is given, visible to its user)
    private static boolean containsFilter(Vector aFilters, FilterStruct aFilterStruct, Request aRequest) {
        // A null list or filter never matches. This also covers getFilter returning null for an
        // unknown id.
        if ((aFilters == null) || (aFilterStruct == null)) return false;
        // This is a linear scan. The first entry whose id matches decides the result.
        for (Enumeration aEnum = aFilters.elements(); aEnum.hasMoreElements();) {
            FilterStruct aListed = (FilterStruct) aEnum.nextElement();
            // Compares the string forms of the two ids. Example: 42 matches 42, and any different
            // id is skipped.
            if (!String.valueOf(aListed.mFilterId).equals(String.valueOf(aFilterStruct.mFilterId))) continue;
            // With no request, any id match counts. With a request, the listed entry's own access
            // check decides.
            return (aRequest == null) || aListed.userHasAccess(aRequest, false);
        }
        // Returned when no entry in the list has the filter's id.
        return false;
    }


    /**
     * Returns the filter member name for a built-in field id, or null. Null comes back when the
     * key is null, when the field is hidden by the global field order or by field control, or when
     * no reflected Field is known for the id. writeFilterDefinition skips fields for which this
     * gives null.
     */
    protected String getFieldName(Request aRequest, Integer key) {
        // Stays null for hidden fields and for ids that have neither an explicit case nor an entry
        // in mFieldTable.
        String fieldName = null;

        // Uses the same global properties as process for the field-order hidden check.
        Properties globalProps = ContextManager.getGlobalProperties(aRequest);

        // Two hiding rules are checked in turn: first the global field order, then the group-based
        // field control below.
        if ((key != null) && !AdminFieldOrder.isFieldHidden(globalProps, key)) { // check if the field is hidden using the admin features

            // get the permission using the admin field control and don't display if it's set to F
            Vector groups = (Vector) aRequest.mLongTerm.get("group");
            // As in process, the session groups are resolved through getGroups before controlVal
            // is called.
            groups = ContextManager.getBugManager(aRequest).getGroups(groups);
            Hashtable adminTable = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDCONTROL);
            // The field-control state is computed for the user's groups, the same way as in
            // process and the row builders.
            String controlVal = NewBug.controlVal(aRequest, key.intValue(), groups, adminTable, null, false);
            if ((controlVal == null) || !controlVal.equals(AdminFieldControl.STATE_HIDDEN)) { // field is not hidden so get its java variable name

                // These ids have explicit member names. All other ids fall back to the reflected
                // Field in MainMenu.mFieldTable.
                switch (key.intValue()) {
                case 1:
                    fieldName = "mBugId";
                    break;

                case 3:
                    fieldName = "mAssignedTo";
                    break;

                case 5:
                    fieldName = "mStatus";
                    break;

                case 22:
                    fieldName = "mBody";
                    break;

                case 23:
                    fieldName = "mAttachments";
                    break;

                case 25:
                    // Uses the search member for the notify list instead of the list itself. This
                    // is the same input name that addTextFieldRow gives this row.
                    fieldName = "mNotifyListSearch";
                    break;

                case 28:
                    fieldName = "mRank";
                    break;

                default: // get java variable name from built-in field
                    // mFieldTable maps an Integer id to a reflected Field, and the Field's name
                    // becomes the member name.
                    Field aField = (Field) MainMenu.mFieldTable.get(key);
                    if (aField != null) fieldName = aField.getName();
                    break;
                }

            }
        }
        return fieldName;
    }


    /**
     * Writes the JavaScript filter definition (categories and their fields) used by the filter builder.
     */
    protected void writeFilterDefinition(Request aRequest) {

        // Collects the whole script text, which ends up in mCurrent under "filterDef".
        StringBuffer def = new StringBuffer();
        def.append("<script language=JavaScript>\r\n<!--\r\n");
        // Each later line calls a method on this single filterDef object.
        def.append("var filterDef=new FilterDefinition();\r\n");

        // Reads the same field-order table as process. Here the SECTION and TAB entries also
        // supply the category names.
        Hashtable aFieldOrder = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDORDER);

        // The bug manager is used to look up user fields for keys above 100.
        BugManager aBugManager = ContextManager.getBugManager(aRequest);

        // Holds the last category seen during the enumeration. Fields met before any SECTION or
        // TAB key are skipped because the category is still empty.
        String category = "";

        // Each field goes under whichever SECTION or TAB key the Hashtable enumeration returned
        // most recently before it.
        for (Enumeration aEnum = aFieldOrder.keys(); aEnum.hasMoreElements();) {
            String keyString = (String) aEnum.nextElement();
            // For a SECTION or TAB key, this value is the category's display name.
            String value = (String) aFieldOrder.get(keyString);

            // Keys starting with SECTION or TAB open a new category. All other keys are treated as
            // field ids.
            if (!keyString.startsWith("SECTION") && !keyString.startsWith("TAB")) {
                // A field is only added once a category exists.
                if (category.length() > 0) {
                    try {
                        // Non-numeric field keys throw here and are ignored by the empty catch
                        // around this block.
                        int key = Integer.parseInt(keyString);
                        // Built-in ids from 1 to 100 need both a title and a member name.
                        if ((key > 0) && (key <= 100)) {
                            Integer keyInteger = new Integer(key);
                            // The title comes from MainMenu.mTitleTable for this id.
                            String title = (String) MainMenu.mTitleTable.get(keyInteger);
                            String fieldName = getFieldName(aRequest, keyInteger);

                            // A field hidden for this user, or one without a title, gets no
                            // subcategory.
                            if ((fieldName != null) && (fieldName.length() > 0) && (title != null) && (title.length() > 0)) {

                                // The title may hold <SUB> placeholders. They are expanded first
                                // and the quotes escaped, so the text fits inside the
                                // double-quoted JavaScript string.
                                title = RegexUtil.escapeQuotes(HttpHandler.subst(title, aRequest, null));
                                // Example: category "Main", title "Status" and key 5 produce
                                // filterDef.addSubCategory("Main","Status",5,"mStatus");
                                def.append("filterDef.addSubCategory(\"" + category + "\",\"" + title + "\"," + key + ",\"" + fieldName + "\");\r\n");
                            }
                        } else if (key > 100) {
                            // A failure on one user field is reported and the loop goes on with
                            // the next key.
                            try {

                                // User field ids are the keys minus 100. Example: key 105 gives
                                // field 5.
                                UserField aUserField = aBugManager.getField(key - 100);
                                value = RegexUtil.escapeQuotes(value);
                                // Type 11 user fields have a CustomUserField and get one entry per
                                // filter name, numbered from 1. Example: key 105 with two names
                                // gives '105.1' and '105.2', with member names mCustomUF5_
                                // followed by each name. The key is written as a quoted string
                                // here.
                                if ((aUserField != null) && (aUserField.mType == 11)) {
                                    // The CustomUserField supplies both the filter labels and the
                                    // mFilterName table, which is keyed by Integer 1 to size.
                                    CustomUserField cur = aUserField.getCustomUserField();
                                    for (int i = 1; i <= cur.mFilterName.size(); i++) {
                                        def.append("filterDef.addSubCategory(\"" + category + "\",\"" + cur.getFilterLabel(aRequest, new Integer(i)) + "\",'" + key +
                                                "." + i + "',\"mCustomUF" + (key - 100) + "_" + cur.mFilterName.get(new Integer(i)) + "\");\r\n");
                                    }
                                } else def.append("filterDef.addSubCategory(\"" + category + "\",\"" + UserField.getNameTranslation(aRequest, aUserField) + "\"," + key + ");\r\n");

                            } catch (Exception e) {
                                // The exception goes to the shared handler, so one bad user field
                                // does not stop the rest of the definition.
                                ExceptionHandler.handleException(e);
                            }
                        }
                    } catch (NumberFormatException anException) {}
                }
            } else {
                // The category name is quote-escaped once. It is reused in every addSubCategory
                // call that follows until the next SECTION or TAB key.
                category = RegexUtil.escapeQuotes(value);
                // Declares the category in the script before any of its subcategories.
                def.append("filterDef.addCategory(\"" + category + "\");\r\n");
            }
        }
        // Closes the HTML comment and the script block opened at the start.
        def.append("--></script>\r\n");

        // Stored in mCurrent only, so the script is rebuilt on every builder-mode request.
        aRequest.mCurrent.put("filterDef", def.toString());
    }


    /**
     * Sets the default selections of the form for a new filter.
     */
    public static void initNewFilter(Request aRequest, int contextId) {
        // A new filter preselects operator 3 ("=" in getOperatorSelect) for the first and second
        // operand of each numeric and date field. Example: the key mPriorityOp3 fills the <SUB
        // mPriorityOp3> placeholder of the mPriorityOp select.
        aRequest.mCurrent.put("mPriorityOp3", "selected");
        aRequest.mCurrent.put("mPriority2Op3", "selected");
        aRequest.mCurrent.put("mDateEnteredOp3", "selected");
        aRequest.mCurrent.put("mDateEntered2Op3", "selected");
        aRequest.mCurrent.put("mRequestedDueDateOp3", "selected");
        aRequest.mCurrent.put("mActualCompletionDateOp3", "selected");
        aRequest.mCurrent.put("mDateLastModifiedOp3", "selected");
        aRequest.mCurrent.put("mDateLastModified2Op3", "selected");

        // The elapsed-time operators get the same "=" default as the other fields.
        aRequest.mCurrent.put("mElapsedTimeOp3", "selected");
        aRequest.mCurrent.put("mElapsedTime2Op3", "selected");


        aRequest.mCurrent.put("mRejectedCountOp3", "selected");
        aRequest.mCurrent.put("mRejectedCount2Op3", "selected");

        aRequest.mCurrent.put("mRequestedDueDate2Op3", "selected");

        aRequest.mCurrent.put("mActualCompletionDate2Op3", "selected");

        aRequest.mCurrent.put("mBugIdOp3", "selected");
        aRequest.mCurrent.put("mBugId2Op3", "selected");

        aRequest.mCurrent.put("mParentOp3", "selected");
        aRequest.mCurrent.put("mParent2Op3", "selected");

        aRequest.mCurrent.put("mEstimatedHoursOp3", "selected");
        aRequest.mCurrent.put("mEstimatedHours2Op3", "selected");

        aRequest.mCurrent.put("mActualHoursOp3", "selected");
        aRequest.mCurrent.put("mActualHours2Op3", "selected");

        aRequest.mCurrent.put("mPercentCompleteOp3", "selected");
        aRequest.mCurrent.put("mPercentComplete2Op3", "selected");


        aRequest.mCurrent.put("mRankOp3", "selected");
        aRequest.mCurrent.put("mRank2Op3", "selected");


        // A null sort order makes populateSortOrder fall back to its defaults.
        SelectReport.populateSortOrder(aRequest, null);
        // With null fields, each of the five sort selects is built with an empty current field.
        setSortDropdowns(aRequest, null);
        // A fresh FilterStruct for the context supplies the default operator and and/or selections
        // for the user fields.
        setUserFieldSelections(aRequest, new FilterStruct(contextId));
    }


    /**
     * populateFilterForm fills in the input form with existing filter data for editing
     */
    public static void populateFilterForm(Request aRequest, FilterStruct aFilterStruct, UserProfile aUser) {
        try {
            // Passes mCurrent, the "fs." prefix, the filter and the user to
            // HttpHandler.populateObject. The later lines set fs.* keys directly wherever the form
            // needs another display form, such as blanks or formatted dates.
            HttpHandler.populateObject(((Request) aRequest).mCurrent, "fs.", aFilterStruct, aUser);

            // set output attributes for special fields

            if (aFilterStruct.mSystemFilterType == FilterStruct.HIDDEN) ((Request) aRequest).mCurrent.put("hideSystemFilterChecked", "checked");
            else if (aFilterStruct.mSystemFilterType == FilterStruct.SELECTEDUSERS) ((Request) aRequest).mCurrent.put("selectedUsersChecked", "checked");
            else if (aFilterStruct.mSystemFilter) ((Request) aRequest).mCurrent.put("allUsersChecked", "checked");

            // With the email flag set, only the filter owner is shown as the notify list.
            // Otherwise a copy of mNotifyList is used. If the chosen source is null, the list
            // stays empty.
            String notifyUserList = "";
            if (aFilterStruct.mEmailFlag) {
                if (aFilterStruct.mFilterOwner != null) notifyUserList = aFilterStruct.mFilterOwner;
            } else if (aFilterStruct.mNotifyList != null) notifyUserList = new String(aFilterStruct.mNotifyList);
            ((Request) aRequest).mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(aFilterStruct.mContextId, notifyUserList, "\n"));

            ((Request) aRequest).mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(aRequest, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", ""));

            // The bug manager's field table is used to clear the old user field values and to
            // resolve custom fields.
            BugManager aBugManager = ContextManager.getBugManager(aRequest);
            // set output attributes for user fields
            if ((aFilterStruct != null) && (aFilterStruct.mUserFields != null)) {
                Hashtable aFields = aBugManager.getFieldTable();
                // Clears field<id> and field<id>_2 for every user field first, so values already
                // in mCurrent do not stay for fields this filter leaves unset.
                for (Enumeration aEnum = aFields.elements(); aEnum.hasMoreElements();) {
                    UserField aField = (UserField) aEnum.nextElement();
                    ((Request) aRequest).mCurrent.remove("field" + aField.mId);
                    ((Request) aRequest).mCurrent.remove("field" + aField.mId + "_2");
                }


                // mUserFields mixes several kinds of keys: Integer ids that map to value vectors,
                // string keys such as "<id>_Op" and "<id>_RelativeDate", and keys ending in
                // CustomUF.
                for (Enumeration aEnum = aFilterStruct.mUserFields.keys(); aEnum.hasMoreElements();) {
                    Object obj = aEnum.nextElement();
                    // Custom user fields fill their own form values.
                    if ((obj.toString().endsWith("CustomUF"))) {
                        Hashtable vals = (Hashtable) aFilterStruct.mUserFields.get(obj);
                        // Drops the last 9 characters, which is "CustomUF" plus the separator
                        // before it. Example: "7_CustomUF" has 10 characters, so substring(0,1)
                        // gives field id 7.
                        int fieldId = Integer.parseInt(obj.toString().substring(0, obj.toString().length() - 9));
                        UserField aUserField = aBugManager.getField(fieldId);
                        // The CustomUserField of that field sets up its own filter values for the
                        // form.
                        aUserField.getCustomUserField().customSetupFilterValues(aRequest, aFilterStruct, aUser);
                        continue;
                    }

                    Integer intKey = null;

                    // String keys such as "7_Op" fail the cast and are skipped. Only Integer keys
                    // carry value vectors.
                    try {
                        intKey = (Integer) obj;
                    } catch (Exception e) {
                        continue;
                    }

                    // A value vector is only shown when its field also has a stored operator under
                    // "<id>_Op".
                    if (aFilterStruct.mUserFields.get(intKey.intValue() + "_Op") == null) continue;

                    Vector vals = (Vector) aFilterStruct.mUserFields.get(intKey);

                    // Relative-date fields are stored either as a number or as text. The number
                    // form is tried first and the text form is the fallback. In both cases the
                    // date is formatted for the user's input pattern.
                    if (aFilterStruct.mUserFields.get(intKey.intValue() + "_RelativeDate") != null) {
                        RelativeDate rd = null;
                        String nextStr = (String) vals.elementAt(0);
                        try {
                            rd = new RelativeDate(Long.parseLong(nextStr));
                        } catch (Exception e) {
                            rd = new RelativeDate(nextStr);
                        }
                        ((Request) aRequest).mCurrent.put("field" + intKey.intValue(), rd.fixDateInput(aUser));
                    } else {
                        ((Request) aRequest).mCurrent.put("field" + intKey.intValue(), vals.elementAt(0));
                    }

                    // Index 1 holds the second operand, which goes to field<id>_2. A vector with
                    // one element leaves that input blank, as cleared above.
                    if (vals.size() > 1) {
                        if (aFilterStruct.mUserFields.get(intKey.intValue() + "_RelativeDate") != null) {
                            RelativeDate rd = null;
                            String nextStr = (String) vals.elementAt(1);
                            try {
                                rd = new RelativeDate(Long.parseLong(nextStr));
                            } catch (Exception e) {
                                rd = new RelativeDate(nextStr);
                            }
                            ((Request) aRequest).mCurrent.put("field" + intKey.intValue() + "_2", rd.fixDateInput(aUser));
                        } else {
                            ((Request) aRequest).mCurrent.put("field" + intKey.intValue() + "_2", vals.elementAt(1));
                        }
                    }
                }
            }
            // A zero or negative id is shown as an empty box rather than a number.
            if (aFilterStruct.mBugId <= 0) ((Request) aRequest).mCurrent.put("fs.mBugId", "");
            if (aFilterStruct.mBugId2 <= 0) ((Request) aRequest).mCurrent.put("fs.mBugId2", "");

            // Elapsed time and rejected count follow the same rule: a value of zero or below is
            // shown blank.
            if (aFilterStruct.mElapsedTime <= 0) ((Request) aRequest).mCurrent.put("fs.mElapsedTime", "");
            if (aFilterStruct.mElapsedTime2 <= 0) ((Request) aRequest).mCurrent.put("fs.mElapsedTime2", "");
            if (aFilterStruct.mRejectedCount <= 0) ((Request) aRequest).mCurrent.put("fs.mRejectedCount", "");
            if (aFilterStruct.mRejectedCount2 <= 0) ((Request) aRequest).mCurrent.put("fs.mRejectedCount2", "");
            if (aFilterStruct.mEmailFlag) ((Request) aRequest).mCurrent.put("emailFlagChecked", "CHECKED");

            // The negated test !(x > 0.0) also blanks NaN, besides zero and negative hours.
            if (!(aFilterStruct.mActualHours > 0.0)) ((Request) aRequest).mCurrent.put("fs.mActualHours", "");
            if (!(aFilterStruct.mActualHours2 > 0.0)) ((Request) aRequest).mCurrent.put("fs.mActualHours2", "");
            if (!(aFilterStruct.mEstimatedHours > 0.0)) ((Request) aRequest).mCurrent.put("fs.mEstimatedHours", "");
            if (!(aFilterStruct.mEstimatedHours2 > 0.0)) ((Request) aRequest).mCurrent.put("fs.mEstimatedHours2", "");

            if (!(aFilterStruct.mPercentComplete > 0.0)) ((Request) aRequest).mCurrent.put("fs.mPercentComplete", "");
            if (!(aFilterStruct.mPercentComplete2 > 0.0)) ((Request) aRequest).mCurrent.put("fs.mPercentComplete2", "");

            // Parent ids of zero or below are also shown blank.
            if (aFilterStruct.mParent <= 0) ((Request) aRequest).mCurrent.put("fs.mParent", "");
            if (aFilterStruct.mParent2 <= 0) ((Request) aRequest).mCurrent.put("fs.mParent2", "");


            // Each stored id becomes the key of a special-value placeholder. Ids below 100 are
            // used as they are and others get the "field" prefix. Example: "5" gives
            // spNull-5Selected and "105" gives spNull-field105Selected. Non-numeric entries are
            // dropped by the empty catch.
            if ((aFilterStruct != null) && (aFilterStruct.mSpNull != null)) {
                for (Enumeration aEnum = aFilterStruct.mSpNull.elements(); aEnum.hasMoreElements();) {
                    String spNull = "";
                    try {
                        Integer spNullObj = new Integer((String) aEnum.nextElement());
                        if (spNullObj.intValue() < 100) spNull = "" + spNullObj;
                        else spNull = "field" + spNullObj.intValue();
                        ((Request) aRequest).mCurrent.put("spNull-" + spNull + "Selected", "selected");
                    } catch (Exception anException) {}
                }
            }


            // Same key scheme as the blank-value list, for the non-blank option.
            if ((aFilterStruct != null) && (aFilterStruct.mSpNotNull != null)) {
                for (Enumeration aEnum = aFilterStruct.mSpNotNull.elements(); aEnum.hasMoreElements();) {
                    String spNotNull = "";
                    try {
                        Integer spNotNullObj = new Integer((String) aEnum.nextElement());
                        if (spNotNullObj.intValue() < 100) spNotNull = "" + spNotNullObj;
                        else spNotNull = "field" + spNotNullObj.intValue();
                        ((Request) aRequest).mCurrent.put("spNotNull-" + spNotNull + "Selected", "selected");
                    } catch (Exception anException) {}
                }
            }

            // Same key scheme as the blank-value list, for the changed option.
            if ((aFilterStruct != null) && (aFilterStruct.mSpFieldChanged != null)) {
                for (Enumeration aEnum = aFilterStruct.mSpFieldChanged.elements(); aEnum.hasMoreElements();) {
                    String spFieldChanged = "";
                    try {
                        Integer spFieldChangedObj = new Integer((String) aEnum.nextElement());
                        if (spFieldChangedObj.intValue() < 100) spFieldChanged = "" + spFieldChangedObj;
                        else spFieldChanged = "field" + spFieldChangedObj.intValue();
                        ((Request) aRequest).mCurrent.put("spFieldChanged-" + spFieldChanged + "Selected", "selected");
                    } catch (Exception anException) {}
                }
            }

            // Same key scheme as the blank-value list, for the unchanged option.
            if ((aFilterStruct != null) && (aFilterStruct.mSpFieldUnchanged != null)) {
                for (Enumeration aEnum = aFilterStruct.mSpFieldUnchanged.elements(); aEnum.hasMoreElements();) {
                    String spFieldUnchanged = "";
                    try {
                        Integer spFieldUnchangedObj = new Integer((String) aEnum.nextElement());
                        if (spFieldUnchangedObj.intValue() < 100) spFieldUnchanged = "" + spFieldUnchangedObj;
                        else spFieldUnchanged = "field" + spFieldUnchangedObj.intValue();
                        ((Request) aRequest).mCurrent.put("spFieldUnchanged-" + spFieldUnchanged + "Selected", "selected");
                    } catch (Exception anException) {}
                }
            }

            // Selects the has-children option, which getSpecialValueSelect only offers on the
            // parent row.
            if ((aFilterStruct != null) && (aFilterStruct.mSpHasChildren)) ((Request) aRequest).mCurrent.put("spHasChildrenSelected", "selected");


            // operator selections for built-in fields
            selectOperator(aRequest, "mPriorityOp", aFilterStruct.mPriorityOp);
            // Each stored operator selects one option of its select. Example: mDateEnteredOp 4
            // puts "selected" under mDateEnteredOp4, which is the ">=" option. A value of -1 falls
            // back to option 3.
            selectOperator(aRequest, "mDateEnteredOp", aFilterStruct.mDateEnteredOp);

            selectOperator(aRequest, "mDateLastModifiedOp", aFilterStruct.mDateLastModifiedOp);
            selectOperator(aRequest, "mElapsedTimeOp", aFilterStruct.mElapsedTimeOp);
            selectOperator(aRequest, "mRejectedCountOp", aFilterStruct.mRejectedCountOp);

            selectOperator(aRequest, "mBugIdOp", aFilterStruct.mBugIdOp);

            selectOperator(aRequest, "mParentOp", aFilterStruct.mParentOp);
            selectOperator(aRequest, "mEstimatedHoursOp", aFilterStruct.mEstimatedHoursOp);
            selectOperator(aRequest, "mActualHoursOp", aFilterStruct.mActualHoursOp);
            selectOperator(aRequest, "mPercentCompleteOp", aFilterStruct.mPercentCompleteOp);

            selectOperator(aRequest, "mActualCompletionDateOp", aFilterStruct.mActualCompletionDateOp);

            selectOperator(aRequest, "mRequestedDueDateOp", aFilterStruct.mRequestedDueDateOp);
            selectOperator(aRequest, "mRankOp", aFilterStruct.mRankOp);

            // operator selections for 2 operands with and/or
            selectOperator(aRequest, "mPriority2Op", aFilterStruct.mPriority2Op);
            // The second-operand operators follow the same "<name>2Op<n>" key scheme.
            selectOperator(aRequest, "mDateEntered2Op", aFilterStruct.mDateEntered2Op);
            selectOperator(aRequest, "mDateLastModified2Op", aFilterStruct.mDateLastModified2Op);
            selectOperator(aRequest, "mElapsedTime2Op", aFilterStruct.mElapsedTime2Op);
            selectOperator(aRequest, "mRejectedCount2Op", aFilterStruct.mRejectedCount2Op);
            selectOperator(aRequest, "mBugId2Op", aFilterStruct.mBugId2Op);
            selectOperator(aRequest, "mParent2Op", aFilterStruct.mParent2Op);
            selectOperator(aRequest, "mEstimatedHours2Op", aFilterStruct.mEstimatedHours2Op);
            selectOperator(aRequest, "mActualHours2Op", aFilterStruct.mActualHours2Op);
            selectOperator(aRequest, "mPercentComplete2Op", aFilterStruct.mPercentComplete2Op);
            selectOperator(aRequest, "mActualCompletionDate2Op", aFilterStruct.mActualCompletionDate2Op);
            selectOperator(aRequest, "mRequestedDueDate2Op", aFilterStruct.mRequestedDueDate2Op);

            selectOperator(aRequest, "mRank2Op", aFilterStruct.mRank2Op);


            // The and/or selects reuse selectOperator. Their keys are "<name>AndOr<n>", and
            // getAndOrSelect has options 1 (AND) and 2 (OR).
            selectOperator(aRequest, "mPriorityAndOr", aFilterStruct.mPriorityAndOr);
            selectOperator(aRequest, "mDateEnteredAndOr", aFilterStruct.mDateEnteredAndOr);
            selectOperator(aRequest, "mDateLastModifiedAndOr", aFilterStruct.mDateLastModifiedAndOr);
            selectOperator(aRequest, "mElapsedTimeAndOr", aFilterStruct.mElapsedTimeAndOr);
            selectOperator(aRequest, "mRejectedCountAndOr", aFilterStruct.mRejectedCountAndOr);

            selectOperator(aRequest, "mBugIdAndOr", aFilterStruct.mBugIdAndOr);

            selectOperator(aRequest, "mParentAndOr", aFilterStruct.mParentAndOr);
            selectOperator(aRequest, "mEstimatedHoursAndOr", aFilterStruct.mEstimatedHoursAndOr);
            selectOperator(aRequest, "mActualHoursAndOr", aFilterStruct.mActualHoursAndOr);
            selectOperator(aRequest, "mPercentCompleteAndOr", aFilterStruct.mPercentCompleteAndOr);

            selectOperator(aRequest, "mActualCompletionDateAndOr", aFilterStruct.mActualCompletionDateAndOr);

            selectOperator(aRequest, "mRequestedDueDateAndOr", aFilterStruct.mRequestedDueDateAndOr);
            selectOperator(aRequest, "mRankAndOr", aFilterStruct.mRankAndOr);

            // Picks the time unit of each elapsed-time operand. A value of -1 falls back to option
            // 1, Day(s).
            selectIntOption(aRequest, "mElapsedTimeType", aFilterStruct.mElapsedTimeType);
            selectIntOption(aRequest, "mElapsedTime2Type", aFilterStruct.mElapsedTime2Type);

            // The operator and and/or selections of the user fields come from the filter's
            // mUserFields.
            setUserFieldSelections(aRequest, aFilterStruct);


            // Dates are written in the user's input format, replacing whatever the populate step
            // put under these keys. Null dates leave those keys as they are.
            if (aFilterStruct.mRequestedDueDate != null) ((Request) aRequest).mCurrent.put("fs.mRequestedDueDate", aFilterStruct.mRequestedDueDate.fixDateInput(aUser));
            if (aFilterStruct.mRequestedDueDate2 != null) ((Request) aRequest).mCurrent.put("fs.mRequestedDueDate2", aFilterStruct.mRequestedDueDate2.fixDateInput(aUser));

            if (aFilterStruct.mActualCompletionDate != null) ((Request) aRequest).mCurrent.put("fs.mActualCompletionDate", aFilterStruct.mActualCompletionDate.fixDateInput(aUser));
            if (aFilterStruct.mActualCompletionDate2 != null) ((Request) aRequest).mCurrent.put("fs.mActualCompletionDate2", aFilterStruct.mActualCompletionDate2.fixDateInput(aUser));

            if (aFilterStruct.mDateEntered != null) ((Request) aRequest).mCurrent.put("fs.mDateEntered", aFilterStruct.mDateEntered.fixDateInput(aUser));
            if (aFilterStruct.mDateEntered2 != null) ((Request) aRequest).mCurrent.put("fs.mDateEntered2", aFilterStruct.mDateEntered2.fixDateInput(aUser));

            if (aFilterStruct.mDateLastModified != null) ((Request) aRequest).mCurrent.put("fs.mDateLastModified", aFilterStruct.mDateLastModified.fixDateInput(aUser));
            if (aFilterStruct.mDateLastModified2 != null) ((Request) aRequest).mCurrent.put("fs.mDateLastModified2", aFilterStruct.mDateLastModified2.fixDateInput(aUser));

            // Each multi-value list is spread over numbered keys starting at 1, for example
            // fs.mStatus1 and fs.mStatus2. setFilterDropdowns reads these back to mark the
            // selected options.
            if ((aFilterStruct.mStatus != null) && (aFilterStruct.mStatus.size() > 0)) {
                for (int i = 0; i < aFilterStruct.mStatus.size(); i++) ((Request) aRequest).mCurrent.put("fs.mStatus" + (i + 1), aFilterStruct.mStatus.elementAt(i));
            }
            if ((aFilterStruct.mEnvironment != null) && (aFilterStruct.mEnvironment.size() > 0)) {
                for (int i = 0; i < aFilterStruct.mEnvironment.size(); i++) ((Request) aRequest).mCurrent.put("fs.mEnvironment" + (i + 1), aFilterStruct.mEnvironment.elementAt(i));
            }
            if ((aFilterStruct.mArea != null) && (aFilterStruct.mArea.size() > 0)) {
                for (int i = 0; i < aFilterStruct.mArea.size(); i++) ((Request) aRequest).mCurrent.put("fs.mArea" + (i + 1), aFilterStruct.mArea.elementAt(i));
            }

            // setSearchFieldList reads this vector to preselect the search fields.
            if ((aFilterStruct.mSearchField != null) && (!aFilterStruct.mSearchField.isEmpty())) ((Request) aRequest).mCurrent.put("selectedSearchFields", aFilterStruct.mSearchField);

            if (aFilterStruct.mSearchCaseSensitive) ((Request) aRequest).mCurrent.put("caseSensitiveChecked", "CHECKED");

            // Exactly one of the two and/or options of the text search gets SELECTED.
            if (aFilterStruct.mSearchOr) ((Request) aRequest).mCurrent.put("searchOr1Selected", "SELECTED");
            else ((Request) aRequest).mCurrent.put("searchOr0Selected", "SELECTED");

            if (aFilterStruct.mUseSorting) ((Request) aRequest).mCurrent.put("useSortingChecked", "CHECKED");


            // Restores the saved sort order and the five sort field selects of the filter.
            SelectReport.populateSortOrder(aRequest, aFilterStruct.mSortOrder);
            setSortDropdowns(aRequest, aFilterStruct.mSortFields);

        } catch (Exception anException) {
            // Any failure is reported and the method returns. Keys written before the failure stay
            // in mCurrent, so the form is partly filled.
            ExceptionHandler.handleException(anException);
        }
    }

    /**
     * Builds the five sort field selects, sort1FieldsForSelect to sort5FieldsForSelect. Each one
     * preselects the matching entry of aSortFields.
     */
    public static void setSortDropdowns(Request aRequest, Vector aSortFields) {
        String currentField = "";
        for (int i = 0; i < 5; i++) {
            currentField = "";
            // A null vector or one shorter than five throws in elementAt. That is caught and
            // leaves an empty selection. Example: two sort fields leave sort3 to sort5 unselected.
            try {
                currentField = (String) aSortFields.elementAt(i);
            } catch (Exception e) {}

            aRequest.mCurrent.put("sort" + (i + 1) + "FieldsForSelect", AdminChart.fieldSelectOptions(aRequest, currentField, true));
        }
    }

    // creates the dropdowns and field rows of the filter form
    public static void setFilterDropdowns(Request aRequest, FilterStruct aFilterStruct, UserProfile aUser, boolean createdByOnly) {
        // The dropdown builders read their selected values from fs.* attributes, so
        // populateFilterForm or initNewFilter should run first.
        ConfigInfo aConfigInfo = ContextManager.getConfigInfo(aRequest);
        Vector userGroups = (Vector) aRequest.mLongTerm.get("group");
        BugManager aBugManager = ContextManager.getBugManager(aRequest);
        // The session groups are resolved once and reused for the option sets and the field value
        // lists below.
        userGroups = aBugManager.getGroups(userGroups);

        aRequest.mCurrent.put("areaDropdown", aConfigInfo.getDropdown(aRequest, "area", aRequest.getAttribute("fs.mArea")));
        // The option sets are limited to the projects, users and groups that are tied to the
        // user's groups.
        Vector aProjectSet = Group.getProjectSetForGroups(userGroups);
        Vector aUserSet = Group.getUserSetForGroups(userGroups, aRequest);
        Vector aGroupSet = Group.getGroupSetForGroups(userGroups);
        String page = aRequest.getAttribute("page");
        // A workflow filter shown on an AdminWorkflow page gets null sets instead of the
        // group-limited ones.
        if ((aFilterStruct instanceof WorkflowFilterStruct) && (page.startsWith("com.other.AdminWorkflow"))) {
            aProjectSet = null;
            aUserSet = null;
            aGroupSet = null;
        }

        // With a filter, each dropdown preselects the filter's stored values. Without one, nothing
        // is preselected and the "all users" visibility option is checked.
        if (aFilterStruct != null) {
            aRequest.mCurrent.put("projectDropdown", aConfigInfo.getDropdown(aRequest, "project", "", aFilterStruct.mProject, aProjectSet, true));
            aRequest.mCurrent.put("userDropdownAssignedTo", aConfigInfo.getDropdown(aRequest, "users", "", aFilterStruct.mAssignedTo, aUserSet, true));
            aRequest.mCurrent.put("groupDropdownAssignedTo", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", aFilterStruct.mAssignedToGroup, aGroupSet, true));

            aRequest.mCurrent.put("userDropdownLastModifiedBy", aConfigInfo.getDropdown(aRequest, "users", "", aFilterStruct.mLastModifiedBy, aUserSet, true));
            aRequest.mCurrent.put("groupDropdownLastModifiedBy", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", aFilterStruct.mLastModifiedByGroup, aGroupSet, true));

            aRequest.mCurrent.put("userDropdownEnteredBy", aConfigInfo.getDropdown(aRequest, "users", "", aFilterStruct.mEnteredBy, aUserSet, true));
            aRequest.mCurrent.put("groupDropdownEnteredBy", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", aFilterStruct.mEnteredByGroup, aGroupSet, true));


            aRequest.mCurrent.put("systemFilterUserDropdown", aConfigInfo.getDropdown(aRequest, "users", "", aFilterStruct.mSystemFilterVisibleToUsers, aUserSet, true));
            aRequest.mCurrent.put("systemFilterGroupDropdown", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", aFilterStruct.mSystemFilterVisibleToGroups, aGroupSet, true));
        } else {
            aRequest.mCurrent.put("projectDropdown", aConfigInfo.getDropdown(aRequest, "project", "", null, aProjectSet, true));
            aRequest.mCurrent.put("userDropdownAssignedTo", aConfigInfo.getDropdown(aRequest, "users", "", null, aUserSet, true));
            aRequest.mCurrent.put("groupDropdownAssignedTo", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", null, aGroupSet, true));

            aRequest.mCurrent.put("userDropdownLastModifiedBy", aConfigInfo.getDropdown(aRequest, "users", "", null, aUserSet, true));
            aRequest.mCurrent.put("groupDropdownLastModifiedBy", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", null, aGroupSet, true));

            aRequest.mCurrent.put("userDropdownEnteredBy", aConfigInfo.getDropdown(aRequest, "users", "", null, aUserSet, true));
            aRequest.mCurrent.put("groupDropdownEnteredBy", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", null, aGroupSet, true));


            aRequest.mCurrent.put("systemFilterUserDropdown", aConfigInfo.getDropdown(aRequest, "users", "", null, aUserSet, true));
            aRequest.mCurrent.put("systemFilterGroupDropdown", aConfigInfo.getDropdown(aRequest, "group", "gdhOverride", null, aGroupSet, true));
            aRequest.mCurrent.put("allUsersChecked", "checked");
        }
        // Priority values available to the user's groups. Both priority selects use this same
        // list.
        Vector aPriorities = AdminFieldHierarchy.getFieldValues(aRequest, MainMenu.PRIORITY, userGroups, null);
        Vector selPriorities = new Vector();

        String pri = aRequest.getAttribute("fs.mPriority");
        String pri2 = aRequest.getAttribute("fs.mPriority2");
        // A stored priority of "-1" means that no value is selected.
        aRequest.mCurrent.put("priDropdown", aConfigInfo.getDropdown(aRequest, "pri", pri.equals("-1") ? null : pri, null, aPriorities, true));
        aRequest.mCurrent.put("priDropdown2", aConfigInfo.getDropdown(aRequest, "pri", pri2.equals("-1") ? null : pri2, null, aPriorities, true));

        Vector aStatuses = AdminFieldHierarchy.getFieldValues(aRequest, MainMenu.STATUS,
                userGroups, null);
        Vector selStats = new Vector();
        // Reads fs.mStatus1 to fs.mStatusN, as written by populateFilterForm. The count comes from
        // the filter, so no values are read when there is no filter.
        for (int i = 1; ((aFilterStruct != null) && (aFilterStruct.mStatus != null) && (i <= aFilterStruct.mStatus.size())); i++) selStats.addElement(aRequest.getAttribute("fs.mStatus" + i));
        aRequest.mCurrent.put("statusDropdown", aConfigInfo.getDropdown(aRequest, "status", null, selStats, aStatuses, true));


        Vector aEnvironments = AdminFieldHierarchy.getFieldValues(aRequest,
                MainMenu.ENVIRONMENT, userGroups, null);
        Vector selEnvs = new Vector();
        // Environment selections are read back the same way, from fs.mEnvironment1 onward.
        for (int i = 1; ((aFilterStruct != null) && (aFilterStruct.mEnvironment != null) && (i <= aFilterStruct.mEnvironment.size())); i++) selEnvs.addElement(aRequest.getAttribute("fs.mEnvironment" + i));
        aRequest.mCurrent.put("envDropdown", aConfigInfo.getDropdown(aRequest, "env", null, selEnvs, aEnvironments, true));
        Vector aAreas = AdminFieldHierarchy.getFieldValues(aRequest,
                MainMenu.AREA, userGroups, null);
        Vector selAreas = new Vector();
        // Area selections are read back from fs.mArea<n>. This call replaces the areaDropdown that
        // was set at the start of the method.
        for (int i = 1; ((aFilterStruct != null) && (aFilterStruct.mArea != null) && (i <= aFilterStruct.mArea.size())); i++) selAreas.addElement(aRequest.getAttribute("fs.mArea" + i));
        aRequest.mCurrent.put("areaDropdown", aConfigInfo.getDropdown(aRequest, "area", null, selAreas, aAreas, true));

        // Only builds the notify list row when populateFilterForm has not already set one.
        if (aRequest.mCurrent.get("builtin" + MainMenu.NOTIFYLIST) == null) aRequest.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(aRequest, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", ""));

        // each type of form element has its own row builder

        addTextFieldRow(aRequest, MainMenu.SEARCHSTRING, "mSearchString", "<SUB sSearchAllFields>");
        // Stores the search field select under "searchField", which the search-string row refers
        // to through <SUB searchField>.
        setSearchFieldList(aRequest);
        addTextFieldRow(aRequest, MainMenu.SUBJECT, "mSubject", "<SUB sFullTextSearch>");
        addTextFieldRow(aRequest, MainMenu.DESCRIPTION, "mBody", "<SUB sFullTextSearch>");
        addTextFieldRow(aRequest, MainMenu.VERSION, "mVersion", "<SUB sFullTextSearch>");
        // Users and groups get two selects side by side. The CURRENT_USER and CURRENT_GROUP
        // options sit between adminCommentStart and adminCommentEnd, which become HTML comment
        // marks for users without ADMIN.
        addDualSelectRow(aRequest, MainMenu.ASSIGNEDTO, "mAssignedTo", "mAssignedToGroup", "userDropdownAssignedTo",
                "groupDropdownAssignedTo", "MULTIPLE SIZE=4 class=formInput",
                "<SUB adminCommentStart><option <SUB cuAssignedToSELECTED> value=\"CURRENT_USER\"><SUB sCurrentUser><SUB adminCommentEnd>",
                "<SUB adminCommentStart><option <SUB cuAssignedToGroupSELECTED> value=\"CURRENT_GROUP\"><SUB sCurrentGroup><SUB adminCommentEnd>",
                "<SUB sMultipleSelectNotes>");
        addDualSelectRow(aRequest, MainMenu.LASTMODIFIEDBY, "mLastModifiedBy", "mLastModifiedByGroup", "userDropdownLastModifiedBy", "groupDropdownLastModifiedBy",
                "MULTIPLE SIZE=4 class=formInput", "<SUB adminCommentStart><option <SUB cuLastModifiedBySELECTED> value=\"CURRENT_USER\"><SUB sCurrentUser><SUB adminCommentEnd>",
                "<SUB adminCommentStart><option <SUB cuLastModifiedByGroupSELECTED> value=\"CURRENT_GROUP\"><SUB sCurrentGroup><SUB adminCommentEnd>", "<SUB sMultipleSelectNotes>");
        addDualSelectRow(aRequest, MainMenu.ENTEREDBY, "mEnteredBy", "mEnteredByGroup", "userDropdownEnteredBy", "groupDropdownEnteredBy",
                "MULTIPLE SIZE=4 class=formInput",
                "<SUB adminCommentStart><option <SUB cuEnteredBySELECTED> value=\"CURRENT_USER\"><SUB sCurrentUser><SUB adminCommentEnd>",
                "<SUB adminCommentStart><option <SUB cuEnteredByGroupSELECTED> value=\"CURRENT_GROUP\"><SUB sCurrentGroup><SUB adminCommentEnd>", "<SUB sMultipleSelectNotes>");
        // Multi-select rows take their options from the dropdown placeholders set above, for
        // example <SUB projectDropdown>.
        addSelectRow(aRequest, MainMenu.PROJECT, "mProject", "projectDropdown", "MULTIPLE SIZE=4 class=formInput", "", "<SUB sMultipleSelectNotes>");
        addSelectRow(aRequest, MainMenu.STATUS, "mStatus", "statusDropdown", "MULTIPLE SIZE=4 class=formInput", "", "<SUB sMultipleSelectNotes>");
        addSelectRow(aRequest, MainMenu.ENVIRONMENT, "mEnvironment", "envDropdown", "MULTIPLE SIZE=4 class=formInput", "", "<SUB sMultipleSelectNotes>");

        addSelectRow(aRequest, MainMenu.AREA, "mArea", "areaDropdown", "MULTIPLE SIZE=4 class=formInput", "", "<SUB sMultipleSelectNotes>");

        addDateRow(aRequest, MainMenu.ID, "mBugId", false);  // put in a date field so we can do >=, <=, etc

        // Priority uses two dropdowns, each with its own operator, joined by and/or.
        addOperatorRow(aRequest, MainMenu.PRIORITY, "mPriority", "priDropdown", "priDropdown2");

        // Date fields get the calendar icon and the onblur date check.
        addDateFieldRow(aRequest, MainMenu.ENTEREDDATE, "mDateEntered");
        addDateFieldRow(aRequest, MainMenu.DATELASTMODIFIED, "mDateLastModified");
        // Numeric fields reuse the date row layout without the calendar icon.
        addDateRow(aRequest, MainMenu.ELAPSEDTIME, "mElapsedTime", false);

        addDateRow(aRequest, MainMenu.RANK, "mRank", false);
        addTextFieldRow(aRequest, MainMenu.NOTIFYLIST, "mNotifyListSearch", "<SUB sFullTextSearch>");
        addTextFieldRow(aRequest, MainMenu.ATTACHMENTS, "mAttachments", "<SUB sFullTextSearch>");
        addDateRow(aRequest, MainMenu.REJECTEDCOUNT, "mRejectedCount", false);

        addDateFieldRow(aRequest, MainMenu.REQUESTEDDUEDATE, "mRequestedDueDate");
        addDateFieldRow(aRequest, MainMenu.ACTUALCOMPLETIONDATE, "mActualCompletionDate");

        addDateRow(aRequest, MainMenu.PERCENTCOMPLETE, "mPercentComplete", false);
        addDateRow(aRequest, MainMenu.ACTUALHOURS, "mActualHours", false);
        addDateRow(aRequest, MainMenu.ESTIMATEDHOURS, "mEstimatedHours", false);
        addDateRow(aRequest, MainMenu.PARENT, "mParent", false);

        // A throwaway BugStruct carries the filter's mUserFields, so getCustomRows can prefill the
        // custom field inputs from the filter.
        if (aFilterStruct != null) {
            BugStruct fakeStruct = new BugStruct(aConfigInfo.mContextId);
            fakeStruct.mUserFields = aFilterStruct.mUserFields;
            aRequest.mCurrent.put("customFields", UserField.getCustomRows(false, aRequest, fakeStruct, false, true, false, false, aUser, createdByOnly, null));
        } else aRequest.mCurrent.put("customFields", UserField.getCustomRows(false, aRequest, null, false, true, false, false, aUser, createdByOnly, null));

        // Users without ADMIN get comment marks around the current-user and current-group options.
        // For ADMIN, each of those options is marked SELECTED when the filter's list contains it.
        if (aRequest.mLongTerm.get("ADMIN") == null) {
            aRequest.mCurrent.put("adminCommentStart", "<!--");
            aRequest.mCurrent.put("adminCommentEnd", "-->");
        } else {
            if ((aFilterStruct != null) && (aFilterStruct.mAssignedTo != null) && aFilterStruct.mAssignedTo.contains("CURRENT_USER")) aRequest.mCurrent.put("cuAssignedToSELECTED", "SELECTED");
            if ((aFilterStruct != null) && (aFilterStruct.mAssignedToGroup != null) && aFilterStruct.mAssignedToGroup.contains("CURRENT_GROUP")) aRequest.mCurrent.put("cuAssignedToGroupSELECTED", "SELECTED");
            if ((aFilterStruct != null) && (aFilterStruct.mLastModifiedBy != null) && aFilterStruct.mLastModifiedBy.contains("CURRENT_USER")) aRequest.mCurrent.put("cuLastModifiedBySELECTED", "SELECTED");
            if ((aFilterStruct != null) && (aFilterStruct.mLastModifiedByGroup != null) && aFilterStruct.mLastModifiedByGroup.contains("CURRENT_GROUP")) aRequest.mCurrent.put("cuLastModifiedByGroupSELECTED", "SELECTED");
            if ((aFilterStruct != null) && (aFilterStruct.mEnteredBy != null) && aFilterStruct.mEnteredBy.contains("CURRENT_USER")) aRequest.mCurrent.put("cuEnteredBySELECTED", "SELECTED");
            if ((aFilterStruct != null) && (aFilterStruct.mEnteredByGroup != null) && aFilterStruct.mEnteredByGroup.contains("CURRENT_GROUP")) aRequest.mCurrent.put("cuEnteredByGroupSELECTED", "SELECTED");
        }
    }


    /**
     * Shortcut for a text row with no note.
     */
    public static void addFieldRow(Request aRequest, Integer fieldNameId, String fieldName) {
        addTextFieldRow(aRequest, fieldNameId, fieldName, "");
    }

    // adds a text field row
    public static void addTextFieldRow(Request aRequest,
            Integer fieldNameId, String fieldName, String note) {
        // Each row builder looks up the field-control state itself, so a hidden field stores no
        // "builtin<id>" key at all.
        Hashtable adminTable = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDCONTROL);
        Vector groups = (Vector) aRequest.mLongTerm.get("group");
        groups = ContextManager.getBugManager(aRequest).getGroups(groups);

        String searchField = "";
        String caseSensitive = "";
        String searchOr = "";
        // Every row starts with the special-value select that is keyed by the field id.
        String spSelect = getSpecialValueSelect(fieldNameId + "");

        // The all-fields search row drops the special-value column. It adds the search field list,
        // a case-sensitive checkbox and an and/or select.
        if (fieldNameId.equals(MainMenu.SEARCHSTRING)) {
            spSelect = "";
            searchField = "<SUB searchField>";
            caseSensitive = "<table><tr><td><SUB sCaseSensitive>: </td><td><input type=checkbox name=mSearchCaseSensitive <SUB caseSensitiveChecked>></td></tr>";
            searchOr = "<tr><td><SUB sAndOr>: </td><td><select name=mSearchOr><option value=0 <SUB searchOr0Selected>>And <option value=1 <SUB searchOr1Selected>> Or</select></td></tr></table>";
        }

        // Looks up this field's control state for the user's groups.
        String controlVal = NewBug.controlVal(aRequest, fieldNameId, groups, adminTable, null, false);
        if (!AdminFieldControl.STATE_HIDDEN.equals(controlVal)) {
            String fieldRow = "<tr>" + spSelect + "<td class=label>";

            String widthStart = "<table align=right cellpadding=0 cellspacing=0><tr><td></td></tr></table>";
            // A non-empty note only adds an empty right-aligned table in front of the label. The
            // note text itself is not put into this row.
            if (note.length() > 0) {
                fieldRow = fieldRow + widthStart;
            }
            // The input value is the <SUB fs.name> placeholder, so the fs.* value written by
            // populateFilterForm shows up in the box.
            fieldRow += MainMenu.mTitleTable.get(fieldNameId) + ": &nbsp;&nbsp;&nbsp;&nbsp;</td>" + "<td class=input valign=top><input name=\"" + fieldName + "\" value=\"<SUB fs." + fieldName + ">\">" + caseSensitive + searchOr + "</td>" + searchField +
                    "</tr>";
            // The notify-list search row is stored under "builtin<id>Search". That is the key that
            // process lists for field 25.
            if (fieldName.equals("mNotifyListSearch")) aRequest.mCurrent.put("builtin" + fieldNameId + "Search", fieldRow);
            else aRequest.mCurrent.put("builtin" + fieldNameId, fieldRow);
        }
    }


    // adds a select row
    public static void addSelectFieldRow(Request aRequest, Integer fieldNameId, String fieldName, String defaultDropdown) {
        // Plain single select with no extra attributes, options or note.
        addSelectRow(aRequest, fieldNameId, fieldName, defaultDropdown, "", "", "");
    }

    /**
     * Builds a labelled select row whose options come from the <SUB defaultDropdown> placeholder,
     * followed by otherOptions. The row is stored under "builtin<id>" unless the field is hidden.
     */
    public static void addSelectRow(Request aRequest, Integer fieldNameId, String fieldName, String defaultDropdown, String selectOptions, String otherOptions, String note) {
        Hashtable aAdminTable = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDCONTROL);
        Vector userGroups = (Vector) aRequest.mLongTerm.get("group");
        BugManager aBugManager = ContextManager.getBugManager(aRequest);
        userGroups = aBugManager.getGroups(userGroups);
        // The row is skipped when the field is hidden for the user's groups.
        String checkFC = NewBug.controlVal(aRequest, fieldNameId, userGroups, aAdminTable, null, false);
        if (!AdminFieldControl.STATE_HIDDEN.equals(checkFC)) {

            String fieldRow = "<tr>" + getSpecialValueSelect(fieldNameId + "") + "<td class=label>";

            // The note becomes the tooltip and alt text of an info icon placed next to the label.
            if (note.length() > 0) {
                String hint = "<table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + note + "\" alt=\"" + note + "\" border=0></td></tr></table>";
                fieldRow = fieldRow + hint;
            }

            // Project spans NewBug.projectColSpan columns. Area spans 3 columns when the global
            // property extendAreaField is set. All other selects span one column.
            int span = 1;
            if (fieldName.equals("mProject")) {
                span = NewBug.projectColSpan;
            }
            Hashtable aProperties = ContextManager.getGlobalProperties(0);
            if (fieldName.equals("mArea") && (aProperties.get("extendAreaField") != null)) span = 3;
            // The select's name is the field name, so the submitted values come back under that
            // name.
            fieldRow += MainMenu.mTitleTable.get(fieldNameId) + ": </td>" + "<td class=input colspan=" + span + "><select name=\"" + fieldName + "\" " + selectOptions + "><SUB " + defaultDropdown + ">" + otherOptions + "</select></td>" + "</tr>";
            aRequest.mCurrent.put("builtin" + fieldNameId, fieldRow);
        }
    }



    /**
     * Same structure as addSelectRow, but with two selects in separate cells. Each select has its
     * own options placeholder and extra options and both share the select attributes. This is used
     * for a user select next to a group select.
     */
    public static void addDualSelectRow(Request aRequest, Integer fieldNameId, String fieldName, String secondFieldName, String defaultDropdownFirst, String defaultDropdownSecond, String selectOptions, String otherOptionsFirst, String otherOptionsSecond,
            String note) {
        Hashtable aAdminTable = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDCONTROL);
        Vector userGroups = (Vector) aRequest.mLongTerm.get("group");
        BugManager aBugManager = ContextManager.getBugManager(aRequest);
        userGroups = aBugManager.getGroups(userGroups);
        // The check uses the first field's id only, so both selects show or hide together.
        String checkFC = NewBug.controlVal(aRequest, fieldNameId, userGroups, aAdminTable, null, false);
        if (!AdminFieldControl.STATE_HIDDEN.equals(checkFC)) {

            String fieldRow = "<tr>" + getSpecialValueSelect(fieldNameId + "") + "<td class=label>";

            if (note.length() > 0) {
                String hint = "<table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"" + note + "\" alt=\"" + note + "\" border=0></td></tr></table>";
                fieldRow = fieldRow + hint;
            }

            // The second select is named by secondFieldName, for example mAssignedToGroup next to
            // mAssignedTo.
            fieldRow += MainMenu.mTitleTable.get(fieldNameId) + ": </td>" + "<td class=input><select name=\"" + fieldName + "\" " + selectOptions + "><SUB " + defaultDropdownFirst + ">" + otherOptionsFirst + "</select></td>" + "<td class=input><select name=\"" + secondFieldName + "\" " + selectOptions + "><SUB " + defaultDropdownSecond + ">" +
                    otherOptionsSecond + "</select></td>" + "</tr>";
            aRequest.mCurrent.put("builtin" + fieldNameId, fieldRow);
        }
    }


    /**
     * Builds the multi-select of fields for the all-fields search. It preselects the vector that
     * populateFilterForm put under selectedSearchFields.
     */
    public static void setSearchFieldList(Request aRequest) {
        Vector temp = (Vector) aRequest.mCurrent.get("selectedSearchFields");
        // Without stored search fields, an empty vector gives the list with nothing selected.
        if (temp == null) temp = new Vector();

        // The options are built by AdminChart.fieldOptionsForList with the given selection.
        String output = AdminChart.fieldOptionsForList(aRequest, temp, false, null, true);
        String searchField = "<td><select name=\"mSearchField\" MULTIPLE SIZE=10>" + output + "</select></td>";
        aRequest.mCurrent.put("searchField", searchField);
    }


    // adds a row with two operator-controlled dropdowns joined by and/or
    public static void addOperatorRow(Request aRequest,
            Integer fieldNameId, String fieldName, String defaultDropdown, String fieldName2) {
        // The row is skipped when the field-control state is hidden.
        Hashtable aAdminTable = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDCONTROL);
        Vector userGroups = (Vector) aRequest.mLongTerm.get("group");
        BugManager aBugManager = ContextManager.getBugManager(aRequest);
        userGroups = aBugManager.getGroups(userGroups);
        String checkAC = NewBug.controlVal(aRequest, fieldNameId, userGroups, aAdminTable, null, false);
        if (!AdminFieldControl.STATE_HIDDEN.equals(checkAC)) {

            // The names are derived from fieldName. Example with mPriority: mPriorityOp,
            // mPriority, mPriorityAndOr, mPriority2Op and mPriority2. The last parameter names the
            // options placeholder of the second select, for example priDropdown2.
            aRequest.mCurrent.put("builtin" + fieldNameId, "<tr>" + getSpecialValueSelect(fieldNameId + "") + "<td class=label>" +
                    MainMenu.mTitleTable.get(fieldNameId) + ": </td>" + "<td class=input>" + getOperatorSelect(fieldName + "Op") + "<select name=\"" + fieldName + "\"><option value=\"\"><SUB " +
                    defaultDropdown + "></select>" + "</td><td bgcolor=lightgrey class=input>" + "<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>" + getAndOrSelect(fieldName + "AndOr") + "</td>" + "</td><td class=input>" + getOperatorSelect(fieldName + "2Op") + "<select name=\"" +
                    fieldName + "2\"><option value=\"\"><SUB " +
                    fieldName2 + "></select>" + "</td></tr></table>" + "</td></tr>");
        }
    }



    /**
     * Date row with the calendar icon and the date check on blur.
     */
    public static void addDateFieldRow(Request aRequest, Integer fieldNameId, String fieldName) {
        addDateRow(aRequest, fieldNameId, fieldName, true);
    }


    // adds a row with two operator-controlled inputs joined by and/or
    public static void addDateRow(Request aRequest,
            Integer fieldNameId, String fieldName, boolean addCal) {

        // Field control is checked just before the row is built, further down.
        Hashtable adminTable = ContextManager.getConfigInfo(aRequest).getHashtable(ConfigInfo.FIELDCONTROL);
        Vector groups = (Vector) aRequest.mLongTerm.get("group");
        BugManager aBugManager = ContextManager.getBugManager(aRequest);
        groups = aBugManager.getGroups(groups);

        // only include the calendar image if indicated
        String calHint = "";
        // The second calendar icon targets the "<name>2" input.
        String calHint2 = "";
        // The onblur date check is only added when the calendar is shown.
        String selectLogic = "";
        // The icons call cal_show on entry_form.<name> and entry_form.<name>2, using the date
        // format set by process. Any page that uses these rows needs its form named entry_form.
        if (addCal) {
            calHint = "<table align=right cellpadding=0 cellspacing=0><tr><td><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 " +
                    "onclick=\"javascript:cal_show(event,'entry_form." + fieldName + "','<SUB calendarDateFormat>');\"></td></tr></table>";

            calHint2 = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 " +
                    "onclick=\"javascript:cal_show(event,'entry_form." + fieldName + "2','<SUB calendarDateFormat>');\">";
            selectLogic = " onblur=\"javascript:checkDate(event,this);\" ";
        }

        String elapsedTimeType = "";
        String elapsedTime2Type = "";
        // Only the elapsed-time row gets the unit selects <name>Type and <name>2Type, which
        // selectIntOption preselects.
        if (fieldNameId == MainMenu.ELAPSEDTIME) {
            elapsedTimeType = getTimeUnitSelect(fieldName + "Type");
            elapsedTime2Type = getTimeUnitSelect(fieldName + "2Type");
        }

        // A hidden field leaves no "builtin<id>" entry in mCurrent.
        String controlVal = NewBug.controlVal(aRequest, fieldNameId, groups, adminTable, null, false);
        if (!AdminFieldControl.STATE_HIDDEN.equals(controlVal)) {

            // Same layout as addOperatorRow, but with text inputs. Their values are the <SUB
            // fs.<name>> and <SUB fs.<name>2> placeholders.
            aRequest.mCurrent.put("builtin" + fieldNameId, "<tr>" + getSpecialValueSelect(fieldNameId + "") + "<td class=label>" +
                    calHint + MainMenu.mTitleTable.get(fieldNameId) + ": </td>" + "<td class=input>" + getOperatorSelect(fieldName + "Op") + "<input name=\"" + fieldName + "\" " + selectLogic + " value=\"<SUB fs." + fieldName + ">\">" + elapsedTimeType + "</td>" +
                    "<td bgcolor=lightgrey class=input>" + "<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>" + getAndOrSelect(fieldName + "AndOr") + "</td>" + "<td></td><td class=input>" + calHint2 + getOperatorSelect(fieldName + "2Op") + "<input name=\"" + fieldName + "2\" " + selectLogic + " value=\"<SUB fs." +
                    fieldName + "2>\">" + elapsedTime2Type + "</td></tr></table>" + "</td></tr>");
        }
    }


    // returns the first column of filter rows: a select of special values (blank, non-blank, changed, ...)
    public static String getSpecialValueSelect(String id) {
        // Options are blank, "Null" and "NotNull". Each option's selected flag is the placeholder
        // spNull-<id>Selected or spNotNull-<id>Selected. Example: id "5" uses spNull-5Selected,
        // which populateFilterForm sets.
        String selRows = "<td valign=top width=\"10%\">" + "<select name=mSp-" + id + ">" + "<option value=\"\">" + "<option value=\"Null\" <SUB spNull-" + id + "Selected>>" + "<SUB sBlankValue>" + "<option value=\"NotNull\" <SUB spNotNull-" + id + "Selected>>" + "<SUB sNonBlankValue>";

        // The id, date last modified, elapsed time, rejected count, last modified by and rank rows
        // do not offer the changed and unchanged options.
        if (!id.equals("" + MainMenu.ID) && !id.equals("" + MainMenu.DATELASTMODIFIED) && !id.equals("" + MainMenu.ELAPSEDTIME) && !id.equals("" + MainMenu.REJECTEDCOUNT) && !id.equals("" + MainMenu.LASTMODIFIEDBY) && !id.equals("" + MainMenu.RANK))
        {
            selRows += ("<option value=\"FieldChanged\" <SUB spFieldChanged-" + id + "Selected>>" +
                    "<SUB sFieldChanged>" +
                    "<option value=\"FieldUnchanged\" <SUB spFieldUnchanged-" + id + "Selected>>" +
                    "<SUB sFieldUnchanged>");
        }
        // Only the parent row offers the has-children option.
        if (id.equals("" + MainMenu.PARENT)) selRows += "<option value=\"HasChildren\" <SUB spHasChildrenSelected>>" +
                "<SUB sHasChildren>";
        selRows += ("</select>" + "</td>");
        return selRows;
    }


    // returns a select of comparison operators (<, <=, =, >=, >, !=)
    public static String getOperatorSelect(String fieldName) {
        // The option values are 1 to 6. Each option is marked through the placeholder
        // <fieldName><n>. Example: selectOperator with mRankOp and 4 sets mRankOp4, which selects
        // the "&gt=" option.
        String opString = "<select name=\"" + fieldName + "\">" +
                "<option value=\"1\" <SUB " + fieldName + "1>>&lt\n" +
                "<option value=\"2\" <SUB " + fieldName + "2>>&lt=\n" +
                "<option value=\"3\" <SUB " + fieldName + "3>>=\n" +
                "<option value=\"4\" <SUB " + fieldName + "4>>&gt=\n" +
                "<option value=\"5\" <SUB " + fieldName + "5>>&gt\n" +
                "<option value=\"6\" <SUB " + fieldName + "6>>!=\n" +
                "</select>\n";

        return opString;
    }

    // returns subselect of andor types (&&, ||)
    public static String getAndOrSelect(String fieldName) {
        // Value 1 means AND and value 2 means OR. They are marked through <fieldName>1 and
        // <fieldName>2.
        String opString = "<select name=\"" + fieldName + "\">"

                +
                "<option value=\"1\" <SUB " + fieldName + "1>>AND" +
                "<option value=\"2\" <SUB " + fieldName + "2>>OR" +
                "</select>\n";

        return opString;
    }


    // returns a select of time units for elapsed time
    public static String getTimeUnitSelect(String fieldName) {
        // Unit values are 1 for days, 2 for hours, 3 for minutes and 4 for seconds. They are
        // marked through <fieldName>1 to <fieldName>4.
        String opString = "<select name=\"" + fieldName + "\">"

                +
                "<option value=\"1\" <SUB " + fieldName + "1>>Day(s)" +
                "<option value=\"2\" <SUB " + fieldName + "2>>Hour(s)" +
                "<option value=\"3\" <SUB " + fieldName + "3>>Minute(s)" +
                "<option value=\"4\" <SUB " + fieldName + "4>>Second(s)" +
                "</select>\n";

        return opString;
    }


    // selectOperator is used to select an operator option

    public static void selectOperator(Request aRequest, String fieldName, int fieldOp) {

        // Keeps the default of "=" (option 3) for an unset operator.
        selectOperatorOption(aRequest, fieldName, fieldOp, false);
    }

    /**
     * An operator of -1 means unset. It selects option 1 when showViz is true and option 3
     * otherwise. Adding the int to the name builds the placeholder key, for example "mRankOp" + 3
     * gives "mRankOp3".
     */
    public static void selectOperatorOption(Request aRequest, String fieldName, int fieldOp, boolean showViz) {
        if (fieldOp == -1) {
            if (showViz) aRequest.mCurrent.put(fieldName + 1, "selected");
            else aRequest.mCurrent.put(fieldName + 3, "selected");
        } else {
            aRequest.mCurrent.put(fieldName + fieldOp, "selected");
        }

    }

    /**
     * An unset value of -1 selects option 1. Any other value selects its own option.
     */
    public static void selectIntOption(Request aRequest, String fieldName, int fieldOp) {
        if (fieldOp == -1) {
            aRequest.mCurrent.put(fieldName + 1, "selected");
        } else {
            aRequest.mCurrent.put(fieldName + fieldOp, "selected");
        }
    }

    // selects the operator and and/or options of the user fields
    public static void setUserFieldSelections(Request aRequest, FilterStruct aFilterStruct) {
        // aFilterStruct must not be null. A null mUserFields means that no user field has stored
        // selections, so the defaults apply.
        ConfigInfo aConfigInfo = ContextManager.getConfigInfo(aRequest);
        BugManager aBugManager = ContextManager.getBugManager(aRequest);

        Hashtable customFields = aConfigInfo.getHashtable(ConfigInfo.FIELDS);
        Hashtable aFieldTable = aBugManager.getFieldTable();

        // Without either table nothing is selected, and the form shows its own default options.
        if ((customFields == null) || (aFieldTable == null)) return;

        // Iterates over the field keys of the FIELDS config table and looks each one up in the bug
        // manager's field table.
        for (Enumeration aEnum = customFields.keys(); aEnum.hasMoreElements();) {
            String fieldName = (String) aEnum.nextElement();
            UserField aUserField = (UserField) aFieldTable.get(fieldName);

            // Only user fields of types 4, 5, 11 and 12 have operator selects. Fields of all other
            // types, and keys with no entry in the field table, are skipped.
            if ((aUserField == null)
                    || ((aUserField.mType != 4) && (aUserField.mType != 5) && (aUserField.mType != 12) && (aUserField.mType != 11))) continue;

            // The placeholder keys start with "field<id>". Example: field 7 uses field7_Op<n>,
            // field7_2Op<n> and field7_AndOr<n>.
            String param = "field" + (aUserField.mId);

            // With no stored user field values, type 11 fields let their CustomUserField set its
            // own selections. Every other field gets "=" for both operators and AND for the and/or
            // select.
            if (aFilterStruct.mUserFields == null) {
                if ((aUserField != null) && (aUserField.mType == 11)) {
                    aUserField.getCustomUserField().customSetUserFieldOps(aRequest, aFilterStruct);
                    continue;
                } else {
                    aRequest.mCurrent.put(param + "_Op" + 3, "selected");
                    aRequest.mCurrent.put(param + "_2Op" + 3, "selected");

                    aRequest.mCurrent.put(param + "_AndOr" + 1, "selected");
                    continue;
                }
            } else if (aFilterStruct.mUserFields.get(aUserField.mId + "_Op") == null) {
                // A missing "<id>_Op" entry falls back to "=". When mUserFields is present, type
                // 11 fields go through this same key scheme instead of their CustomUserField.
                aRequest.mCurrent.put(param + "_Op" + 3, "selected");
            } else {
                // The stored operator is an Integer. Example: "7_Op" set to 5 marks field7_Op5,
                // which is the "&gt" option.
                Integer num = (Integer) aFilterStruct.mUserFields.get(aUserField.mId + "_Op");
                aRequest.mCurrent.put(param + "_Op" + num.intValue(), "selected");
            }
            // The second operator is stored under "<id>_2Op" and defaults to "=" as well.
            if (aFilterStruct.mUserFields.get(aUserField.mId + "_2Op") == null) {
                aRequest.mCurrent.put(param + "_2Op" + 3, "selected");
            } else {
                Integer num = (Integer) aFilterStruct.mUserFields.get(aUserField.mId + "_2Op");
                aRequest.mCurrent.put(param + "_2Op" + num.intValue(), "selected");

            }

            // The and/or choice is stored under "<id>_AndOr" and defaults to 1, which is AND.
            if (aFilterStruct.mUserFields.get(aUserField.mId + "_AndOr") == null) {
                aRequest.mCurrent.put(param + "_AndOr" + 1, "selected");
            } else {
                Integer num = (Integer) aFilterStruct.mUserFields.get(aUserField.mId + "_AndOr");
                aRequest.mCurrent.put(param + "_AndOr" + num.intValue(), "selected");
            }
        }
    }
}
