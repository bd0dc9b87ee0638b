package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Admin page for setting the per-group access controls of the builtin and
 * custom fields. The page builds its HTML table by hand.
 */
public class AdminFieldControl implements Action
{
    /* constants used by this page */
    public static String STATE_NONE_VALUE = "0";
    /**
     * These values also appear as literal option values in renderPermissionSelect; change both
     * together.
     */
    public static String STATE_READ_ONLY = "1";
    public static String STATE_HIDDEN = "2";
    public static String STATE_ACCESSIBLE = "3";

    public static String PERM_NONE = "0";
    public static String PERM_READ_ONLY = "1";
    public static String PERM_HIDDEN = "2";

    /**
     * Values of the mandatory select (renderPermissionSelect: "1" Y, "2" A); "0" is not mandatory.
     */
    public static String OPTIONAL = "0";
    public static String MANDATORY_ONLY = "2";

    /**
     * These match the status select's option values. Hidden is compared there with STATE_HIDDEN,
     * which has the same value "2".
     */
    public static String STATUS_OPEN = "0";
    public static String STATUS_CLOSED = "1";
    public static String STATUS_HIDDEN = "2";

    // how many groups can we deal with before we simply hide all of them and
    // force
    // the user to re-select the ones they want to work on
    public static int MAX_GROUPS_BEFORE_AUTO_HIDE = 8;


    /**
     * Used to determine whether a certain field is reserved. Reserved fields
     * only offer the read-only and hidden states.
     */
    public boolean isReservedField(int fieldId)
    {
        // custom fields (>= 100) will never be reserved fields
        if (fieldId >= 100)
            return false;

        // The equals checks and the name lookup only match when those constants and table keys are
        // Integer objects.
        Integer field = new Integer(fieldId);

        // entered date and entered by are always reserved
        if (field.equals(MainMenu.ENTEREDDATE) || field.equals(MainMenu.ENTEREDBY))
            return true;

        // otherwise reserved if the field has no name entry
        return (MainMenu.mFieldNameTable.get(field) == null);
    }


    public void process(Request request)
    {
        
        //Check and see if the user has "admin" tag for their login. If they DO NOT have this tag, go to error page and say so.
        if (request.mLongTerm.get("ADMIN") == null){
            // Non-admins are sent to the error page before anything is read or saved.
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        
        
        // build breadcrumbs
        AdminMenu.buildBreadcrumbs(request);

        // get the manager
        BugManager bm = ContextManager.getBugManager(request);

        // get the config info
        ConfigInfo configInfo = ContextManager.getConfigInfo(request);

        // get the groups
        Hashtable groups = configInfo.getHashtable(ConfigInfo.GROUPS);
        Vector groupNames = new Vector();
        Vector groupIds = new Vector();
        Vector visibleGroupIds = new Vector();
        Hashtable groupNameToId = new Hashtable();
        for (Enumeration groupTable = groups.keys(); groupTable.hasMoreElements();)
        {
            String groupName = (String) groupTable.nextElement();
            Group g = bm.getGroup(groupName);
            if (g != null)
            {
                // groupNames and groupIds are filled together and read by the same index. Groups
                // unknown to the manager are left out of both, and the order follows Hashtable key
                // order.
                groupNames.addElement(groupName);
                groupIds.addElement("" + g.mGroupId);
                groupNameToId.put(groupName, "" + g.mGroupId);
                // default
                if (g.mGroupId > 0)
                    visibleGroupIds.addElement("" + g.mGroupId);
            }
        }

        // get the fields
        Vector visibleFieldIds = new Vector();
        // A missing table is replaced by an empty one so that saving can still create entries.
        Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
        if (fieldControl == null)
            fieldControl = new Hashtable();
        Hashtable configInfoHash = configInfo.getHashtable(ConfigInfo.FIELDORDER);

        // collect the section headers
        Hashtable fieldOrder = new Hashtable();
        for (Enumeration orderedElements = configInfoHash.keys(); orderedElements.hasMoreElements();)
        {
            String key = (String) orderedElements.nextElement();
            String value = (String) configInfoHash.get(key);

            if (key.startsWith("SECTION"))
                fieldOrder.put(key, value);
        }


        if (request.mCurrent.get("save") != null)
        {
            try
            {
                for (int i = 0; i < groupNames.size(); i++)
                {
                    // sections
                    for (Enumeration ids = new SortedEnumeration(fieldOrder.keys()); ids
                            .hasMoreElements();)
                    {
                        String id = (String) ids.nextElement();
                        String key = groupIds.elementAt(i) + "-" + id;
                        String val = (String) request.mCurrent.get(key);
                        // "-1" is the blank option of the status select and clears the key. An
                        // absent or empty value leaves the stored one as it is.
                        if (val != null && val.length() > 0 && !val.equals("-1"))
                        {
                            fieldControl.put(key, val);
                        }
                        // remove this key
                        else if (val != null && val.length() > 0)
                        {
                            fieldControl.remove(key);
                        }
                    }

                    // history
                    String key = groupIds.elementAt(i) + "-" + "HISTORY";
                    String val = (String) request.mCurrent.get(key);

                    // Unlike the sections, any non-empty value is stored here, and a missing
                    // parameter also removes the key.
                    if (val != null && val.length() > 0)
                        fieldControl.put(key, val);
                    // remove this key
                    else
                        fieldControl.remove(key);


                    // builtin fields
                    for (int j = 2; j <= 29; j++)
                    {
                        key = "" + groupIds.elementAt(i) + "-" + j;
                        val = (String) request.mCurrent.get(key);

                        if (val != null
                                && (val.equals(STATE_READ_ONLY) || val.equals(STATE_HIDDEN) || val
                                        .equals(STATE_ACCESSIBLE)))
                        {
                            // set it, unless it is a reserved field
                            if (isReservedField(j))
                            {
                                if (val.equals(STATE_HIDDEN))
                                    fieldControl.put(key, val);
                                else
                                    fieldControl.remove(key);
                            }
                            else
                                fieldControl.put(key, val);
                        }
                        // remove this key
                        else if (val != null)
                            fieldControl.remove(key);

                        // mandatory
                        String mandatoryKey = key + "Mand";
                        val = (String) request.mCurrent.get(mandatoryKey);

                        if (val != null && val.length() > 0)
                            fieldControl.put(mandatoryKey, val);
                        // remove this key
                        else if (val != null)
                            fieldControl.remove(mandatoryKey);
                    }

                    // custom fields
                    int maxField = 100;
                    for (Enumeration e = bm.getIntFldList().keys(); e.hasMoreElements();)
                    {
                        // The int field list is keyed by Double. The id is truncated and offset by
                        // 100 to match the custom keys drawn below. Keys 1.0 and 5.0 give maxField
                        // 105, so ids 100 to 105 are read.
                        int f = (int) ((Double) e.nextElement()).doubleValue();
                        f += 100;
                        if (f > maxField)
                            maxField = f;
                    }

                    for (int j = 100; j <= maxField; j++)
                    {
                        key = "" + groupIds.elementAt(i) + "-" + j;
                        val = (String) request.mCurrent.get(key);

                        if (val != null
                                && (val.equals(STATE_READ_ONLY) || val.equals(STATE_HIDDEN) || val
                                        .equals(STATE_ACCESSIBLE)))
                            fieldControl.put(key, val);
                        // remove this key
                        else if (val != null)
                            fieldControl.remove(key);

                        // mandatory
                        String mandatoryKey = key + "Mand";
                        val = (String) request.mCurrent.get(mandatoryKey);

                        if (val != null && val.length() > 0)
                            fieldControl.put(mandatoryKey, val);
                        // remove this key
                        else if (val != null)
                            fieldControl.remove(mandatoryKey);
                    }
                }

                // store field control data
                configInfo.updateHashtable(ConfigInfo.FIELDCONTROL, fieldControl);
            }
            catch (Exception e)
            {
                // An exception anywhere in the save loop skips updateHashtable.
                ExceptionHandler.handleException(e);
            }


        }    
        else if (request.mCurrent.get("copySettings") != null)
        {
            String valFrom = (String) request.mCurrent.get("groupFrom");
            String[] valTo = request.getAttributes("groupTo");
            copyFieldSettings(request, valFrom, valTo);
        }

        // figure out which groups/fields should be shown and which should not
        if (request.mCurrent.get("showGroup") != null)
        {
            // An explicit selection replaces the defaults entirely, including "-1".
            visibleGroupIds = FilterStruct.getCriteriaVector(request, "showGroup");
        }
        else
        {
            // With more than MAX_GROUPS_BEFORE_AUTO_HIDE groups the defaults are dropped and only
            // "-1" remains, so other groups' columns stay hidden until picked. Otherwise "-1" is
            // added to the ids above zero collected earlier.
            if (groupNames.size() > MAX_GROUPS_BEFORE_AUTO_HIDE)
            {
                // hide everyone by default
                visibleGroupIds = new Vector();
                visibleGroupIds.addElement("-1");
            }
            else
            {
                visibleGroupIds.addElement("-1");
            }
        }

        // dropdown options for the group field
        StringBuffer groupOptions = new StringBuffer();
        for (Enumeration e = new SortedEnumeration(groupNames.elements()); e.hasMoreElements();)
        {
            String groupName = (String) e.nextElement();
            String groupId = (String) groupNameToId.get(groupName);
            // if the group is visible, mark it as selected
            if (visibleGroupIds.contains(groupId))
                groupOptions.append("<OPTION selected value=\"" + groupId + "\">" + groupName
                        + "\n");
            else
                // otherwise display it as an unselected option
                groupOptions.append("<OPTION value=\"" + groupId + "\">" + groupName + "\n");
        }
        request.mCurrent.put("showGroupOptions", groupOptions.toString());

        // what fields are we showing?
        if (request.mCurrent.get("showGroup") != null)
        {
            // we have an explicitly set field list in this case
            visibleFieldIds = FilterStruct.getCriteriaVector(request, "showField");
        }
        else
        {
            // fill in the general constants list
            for (int i = 2; i <= 29; i++)
                visibleFieldIds.addElement("" + i);

            // custom fields
            Hashtable fields = configInfo.getHashtable(ConfigInfo.FIELDS);
            Hashtable fieldTable = bm.getFieldTable();
            for (Enumeration field = fields.keys(); field.hasMoreElements();)
            {
                String fldname = (String) field.nextElement();
                UserField fld = (UserField) fieldTable.get(fldname);
                if (fld != null)
                {
                    visibleFieldIds.addElement("" + (fld.mId + 100));
                }
            }
        }
        populateShowFieldDropdown(request, visibleFieldIds);

        // start building the HTML block to put up on the page
        StringBuffer HTML = new StringBuffer("<table border=1 cellpadding=2 cellspacing=0>");

        // now the headers with the group names
        HTML.append("<tr><td></td>");
        for (int j = 0; j < groupNames.size(); j++)
        {
            // a one of the groups is marked visible, display it
            if (visibleGroupIds.contains("" + groupIds.elementAt(j)))
            {
                HTML.append("<td class=fieldControl bgcolor=lightgrey>");
                HTML.append(groupNames.elementAt(j));
                HTML.append("</td>");
            }
        }
        HTML.append("</tr>");

        // determine which of the builtin fields should be hidden
        Properties gprops = ContextManager.getGlobalProperties(request);
        Vector skipFields = new Vector();
        if (gprops.get("disableVer") != null)
        {
            skipFields.addElement(MainMenu.VERSION);
            skipFields.addElement(MainMenu.ENVIRONMENT);
        }

        if (gprops.get("disableArea") != null)
        {
            skipFields.addElement(MainMenu.AREA);
        }

        // remove these fields for non project manager installations
        if (gprops.get("disablepm") != null)
        {
            skipFields.addElement(MainMenu.REQUESTEDDUEDATE);
            skipFields.addElement(MainMenu.ACTUALCOMPLETIONDATE);
            skipFields.addElement(MainMenu.ESTIMATEDHOURS);
            skipFields.addElement(MainMenu.ACTUALHOURS);
            skipFields.addElement(MainMenu.PERCENTCOMPLETE);
            skipFields.addElement(MainMenu.PARENT);
        }

        // now the body of the page
        String key = "";
        String keyMand = "";
        String val = "";
        String valMand = "";
        String valHistory = "";
        String valStatus = "";
        Properties gprops2 = ContextManager.getGlobalProperties(request);
        // Rows come out in Hashtable key order, which Hashtable does not define. The SORTORDER
        // entry is skipped, not applied.
        for (Enumeration orderedElements = configInfoHash.keys(); orderedElements.hasMoreElements();)
        {
            String key1 = (String) orderedElements.nextElement();
            String value = (String) configInfoHash.get(key1);
            String sKey = key1.toString();

            // skip some special auxiliary values
            if ("SORTORDER".equals(sKey) || "NUMSECTIONS".equals(sKey) || "NUMTABS".equals(sKey)
                    || "NUMBLANKS".equals(sKey))
                continue;

            // did we find a section header?
            if (key1.indexOf("SECTION") >= 0)
            {
                // The SECTION4 header is dropped when the requested due date is hidden. No inputs
                // are written for it, so its stored settings are kept on save.
                if (key1.equals("SECTION4")
                        && AdminFieldOrder.isFieldHidden(gprops2, MainMenu.REQUESTEDDUEDATE))
                {
                }
                else
                {
                    HTML.append("<tr class=menuheader><td bgcolor=gray style=\"border:solid 1px black; color: white\">"
                            + value + "</td>");
                    for (int j = 0; j < groupIds.size(); j++)
                    {
                        String groupId = (String) groupIds.elementAt(j);
                        key = groupId + "-" + key1;
                        String valEnabled = "";

                        // if this group should not be shown, simply use an
                        // empty form field
                        if (!visibleGroupIds.contains(groupId))
                            HTML.append(buildHiddenHistoryInputs(key1, null, null, null, null, key,
                                    valEnabled));
                        else
                        {
                            if (fieldControl.containsKey(key))
                                valEnabled = (String) fieldControl.get(key);

                            HTML.append(renderFieldControlCell(key1, null, null, null, null, key,
                                    valEnabled));
                        }
                    }
                    HTML.append("</tr>\n");
                }
            }
            // skip various fields
            else if (key1.indexOf("CUSTOM") >= 0 || key1.indexOf("BLANK") >= 0
                    || key1.indexOf("TAB") >= 0 || key1.equals("CB"))
            {
            }
            // handle our different types of fields
            else
            {
                try
                {
                    // Keys that got past the filters above must be numeric. Otherwise the
                    // constructor throws, the exception is handled below, and that row is skipped.
                    Integer fldId = new Integer(key1);

                    if (!AdminFieldOrder.isFieldHidden(gprops2, fldId)
                            && visibleFieldIds.indexOf("" + fldId) != -1)
                    {
                        //- handle custom column
                        // if fldId > 100, handle custom columns
                        if (fldId.intValue() > 100)
                        {
                            fldId = new Integer(fldId.intValue() - 100);
                            UserField uf = bm.getField(fldId.intValue());

                            // draw row
                            if (uf != null)
                            {
                                HTML.append("<tr><td class=fieldControl>" + uf.mName + "</td>");

                                // if it is a reserved field, disable the ability
                                // to set the
                                // state
                                boolean bReservedField = isReservedField(uf.mId + 100);

                                // user columns
                                for (int j = 0; j < groupIds.size(); j++)
                                {
                                    String groupId = (String) groupIds.elementAt(j);
                                    key = groupId + "-" + (uf.mId + 100);

                                    String valEnabled = "";
                                    if (fieldControl.containsKey(key))
                                        valEnabled = (String) fieldControl.get(key);

                                    keyMand = key + "Mand";
                                    valMand = "";
                                    if (fieldControl.containsKey(keyMand))
                                        valMand = (String) fieldControl.get(keyMand);

                                    if (!visibleGroupIds.contains(groupId))
                                        HTML.append(buildHiddenInputs(key, valEnabled, keyMand,
                                                valMand, null, null, uf.mType, bReservedField));
                                    else
                                        HTML.append(renderPermissionSelect(key, valEnabled,
                                                keyMand, valMand, null, null, uf.mType,
                                                bReservedField));
                                }

                                // break row
                                HTML.append("</tr>\n");
                            }
                        }
                        //- OR handle other columns
                        else
                        {
                            // skip the hidden builtin fields, NOTES and SEARCHSTRING
                            if (!skipFields.contains(fldId) && !fldId.equals(MainMenu.NOTES)
                                    && !fldId.equals(MainMenu.SEARCHSTRING))
                            {
                                // draw row
                                HTML.append("<tr><td class=fieldControl>"
                                        + MainMenu.mTitleTable.get(fldId) + "</td>");

                                // built in columns, skip ID because it is never
                                // open
                                for (int j = 0; j < groupIds.size(); j++)
                                {
                                    String groupId = (String) groupIds.elementAt(j);
                                    key = groupId + "-" + key1;

                                    String valEnabled = "";
                                    keyMand = key + "Mand";
                                    valMand = "";
                                    if (fieldControl.containsKey(key))
                                        valEnabled = (String) fieldControl.get(key);
                                    if (fieldControl.containsKey(keyMand))
                                        valMand = (String) fieldControl.get(keyMand);

                                    if (!visibleGroupIds.contains(groupId))
                                        HTML.append(buildHiddenFieldInputs(fldId.intValue(), key,
                                                valEnabled, keyMand, valMand, null, null));
                                    else
                                    {
                                        // skip ID because it is never open
                                        if (fldId.equals(MainMenu.ID))
                                            HTML.append("<td class=fieldControl>&nbsp;</td>");
                                        else
                                            HTML.append(renderFieldControlById(fldId.intValue(),
                                                    key, valEnabled, keyMand, valMand, null, null));
                                    }
                                }

                                // break row
                                HTML.append("</tr>\n");
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        }

        HTML.append("<tr><td>&nbsp;<!-- spacer --></td></tr>\n");

        // create a visible and editable history row
        HTML.append("<tr><td bgcolor=gray style=\"border:solid 1px black; color: white\"><SUB sHistory></td>");
        for (int j = 0; j < groupNames.size(); j++)
        {
            String groupId = (String) groupIds.elementAt(j);
            key = groupId + "-" + "HISTORY";
            String valEnabled = "";
            String valHide = "";

            if (fieldControl.containsKey(key) || fieldControl.containsKey(key))
            {
                valEnabled = (String) fieldControl.get(key);
                if (fieldControl.containsKey(key))
                    valHide = (String) fieldControl.get(key);
            }

            // if this group should not be shown, simply use an empty form field
            if (!visibleGroupIds.contains(groupId))
                HTML.append(buildHiddenHistoryInputs("HISTORY", null, null, null, null, key,
                    valEnabled));
            else
                HTML.append(renderFieldControlCell("HISTORY", null, null, null, null, key,
                        valEnabled));
        }
        HTML.append("</tr>\n");

        // terminate the table
        HTML.append("</table>");

        // set the page content
        request.mCurrent.put("permTable", HTML.toString());

        // set groups on this page
        request.mCurrent.put("groupList", ConfigInfo.getInstance(
                ContextManager.getContextId(request)).getDropdown(request, ConfigInfo.GROUPS, ""));
    }


    /**
     * Hidden inputs for a builtin field of a group that is not shown.
     */
    private String buildHiddenFieldInputs(int builtInId, String nameRO, String valRO, 
                                            String nameAc, String valAc, 
                                            String nameH, String valH)
    {
        // Type -1 never equals 8, so the mandatory input is written unless the field is reserved.
        return buildHiddenInputs(nameRO, valRO, nameAc, valAc, nameH, valH, -1,
                isReservedField(builtInId));
    }


    /**
     * Hidden inputs for a section or history row of a group that is not shown.
     * The first argument is not used.
     */
    private String buildHiddenHistoryInputs(String nameRO, String valRO, String nameAc, 
            String valAc, String nameH, String nameReadOnly, String valH)
    {
        // The arguments shift one place left: the first is dropped, and the sixth and seventh
        // become the status select's name and value. Called as (key1, null, null, null, null, key,
        // value), this writes one hidden input named key. readOnly is true, so no mandatory input
        // follows.
        return buildHiddenInputs(valRO, nameAc, valAc, nameH, nameReadOnly, valH, -1, true);
    }
    

    /**
     * Builds the hidden form inputs that keep the values of a group that is not shown.
     */
    private String buildHiddenInputs(String nameRO, String valRO, String nameAc, String valAc, 
            String nameH, String valH, int type, boolean readOnly)
    {
        StringBuffer buf = new StringBuffer("");
        if (nameRO != null)
        {
            buf.append("<input type=hidden name=\"" + nameRO + "\"");
            if (valRO != null)
                buf.append(" value=\"" + valRO + "\"");
            buf.append(">\n");
        }

        // The mandatory input is dropped for reserved fields, matching the visible cell, which
        // draws no mandatory select for them.
        if (nameAc != null && !readOnly)
        {
            buf.append("<input type=hidden name=\"" + nameAc + "\"");
            if (valAc != null)
                buf.append(" value=\"" + valAc + "\"");
            buf.append(">\n");
        }

        if (nameH != null)
        {
            buf.append("<input type=hidden name=\"" + nameH + "\"");
            if (valH != null)
                buf.append(" value=\"" + valH + "\"");
            buf.append(">\n");
        }

        return buf.toString();
    }
    

    /**
     * Control cell for a builtin field; reserved fields get the read-only form.
     */
    private String renderFieldControlById(int builtInId, String nameRO, String valRO, String nameAc, 
            String valAc, String nameH, String valH)
    {
        return renderPermissionSelect(nameRO, valRO, nameAc, valAc, nameH, valH, -1,
                isReservedField(builtInId));
    }
    

    /**
     * Control cell for a section or history row. The first argument is not used.
     */
    private String renderFieldControlCell(String nameRO, String valRO, String nameAc,
            String valAc, String nameH, String nameReadOnly, String valH)
    {
        // Same one-place shift as buildHiddenHistoryInputs. Called as (key1, null, null, null,
        // null, key, value), this draws only the Open/Closed/Hidden select, named key, with value
        // preselected. readOnly is true, so there is no mandatory select.
        return renderPermissionSelect(valRO, nameAc, valAc, nameH, nameReadOnly, valH, -1, true);
    }


    /**
     * build the HTML code for rendering the top row of "permissions" select options
     */
    private String renderPermissionSelect(String nameRO, String valRO, String nameAc, String valAc, 
            String nameH, String valH, int type, boolean readOnly)
    {
        StringBuffer b = new StringBuffer("");

        b.append("<td class=fieldControl align=right><nobr>");
        if (nameRO != null)
        {
            // radio
            b.append("<select name=\"" + nameRO + "\">");
            // Without the blank "0" option the browser preselects RO when no value is stored.
            if (!readOnly)
                b.append("<option value=\"0\">");
            b.append("<option value=\"1\"");
            if (valRO != null && valRO.equals(STATE_READ_ONLY))
                b.append(" SELECTED ");
            b.append(">RO");
            if (!readOnly)
            {
                b.append("<option value=\"3\"");
                if (valRO != null && valRO.equals(STATE_ACCESSIBLE))
                    b.append(" SELECTED ");
                b.append(">AC");
            }
            b.append("<option value=\"2\"");
            if (valRO != null && valRO.equals(STATE_HIDDEN))
                b.append(" SELECTED ");
            b.append(">H</select>");
        }

        // mandatory, not offered for field type 8
        if ((nameAc != null) && (!readOnly) && (type != 8))
        {
            b.append("<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" border=0 valign=absmiddle>");
            b.append("<select name=\"" + nameAc + "\">");
            b.append("<option value=\"\">");
            b.append("<option value=\"1\"");
            if ("1".equals(valAc))
                b.append(" SELECTED ");
            b.append(">Y");
            b.append("<option value=\"2\"");
            if ("2".equals(valAc))
                b.append(" SELECTED ");
            b.append(">A");
            b.append("</select>\n");
        }

        // dropdown box
        if (nameH != null)
        {
            // visible
            b.append("<select name=\"" + nameH + "\">");
            b.append("<option value=\"-1\">");
            b.append("<option value=\"0\"");
            if (valH != null && STATUS_OPEN.equals(valH))
                b.append(" SELECTED ");
            b.append(">Open");

            b.append("<option value=\"1\"");
            if (valH != null && STATUS_CLOSED.equals(valH))
                b.append(" SELECTED ");
            b.append(">Closed");

            b.append("<option value=\"2\"");
            if (valH != null && STATE_HIDDEN.equals(valH))
                b.append(" SELECTED ");
            b.append(">Hidden");
        }
        b.append("</nobr></td>");

        return b.toString();
    }    
    

    /**
     * Generate the HTML code for the dropdown
     * that selects the fields to show
     * @param request
     * @param visibleFieldIds
     */
    public static void populateShowFieldDropdown(Request request, Vector visibleFieldIds)
    {
        //- don't display these fields
        Vector vTemp = new Vector();
        // These match the rows never drawn as editable: NOTES and SEARCHSTRING are skipped, and ID
        // has no control.
        vTemp.addElement(MainMenu.ID);
        vTemp.addElement(MainMenu.SEARCHSTRING);
        vTemp.addElement(MainMenu.NOTES);

        //- use a temporary request to help construct the HTML code
        Request requestTemp = new Request();
        requestTemp.mCurrent.put("CONTEXT", request.getAttribute("CONTEXT"));
        Vector vTemp2 = new Vector();
        // The temporary request carries only the context, user profile and current page, with
        // NOGROUP as its only group.
        vTemp2.addElement(Group.NOGROUP);
        requestTemp.mLongTerm.put("group", vTemp2);
        requestTemp.mLongTerm.put("userProfile", request.mLongTerm.get("userProfile"));
        requestTemp.mCurrent.put("pageForPassitGroupFix", request.mCurrent.get("page"));

        //- build up option list based on data
        String sOptions = AdminChart.fieldOptionsForListWithTitles(requestTemp, visibleFieldIds, 
                false, vTemp, false, true);

        //- drop it into the dropdown box
        String sHTML = "<select name=\"showField\" MULTIPLE SIZE=4>" + sOptions + "</select>";

        request.mCurrent.put("showFieldDropdown", sHTML);
    }


    /**
     * Copies the field control settings of one group
     * to a set of other groups.
     * 
     * @param request
     * @param valFrom
     * @param valTo
     */
    public static void copyFieldSettings(Request request, String valFrom, String[] valTo)
    {
        BugManager bm = ContextManager.getBugManager(request);
        ConfigInfo ci = ContextManager.getConfigInfo(request);

        Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);

        // validation
        if (fieldControl == null)
            return;
        // A null or empty target list returns without writing anything.
        if (valTo == null || (valTo != null && valTo.length == 0))
            return;

        // find the group
        Group group = bm.getGroup(valFrom);
        if (group == null)
            return;

        Vector vKeys = new Vector();
        Vector vGroupIds = new Vector();
        Hashtable keys = new Hashtable();

        for (int j = 0; j < valTo.length; j++)
        {
            Group target = bm.getGroup(valTo[j]);
            if (target != null)
            {
                vGroupIds.addElement("" + target.mGroupId);

                // remove all current data that is specific to this group
                for (Enumeration e = fieldControl.keys(); e.hasMoreElements();)
                {
                    String test = (String) e.nextElement();

                    // does this key start with our group id?
                    // right after the group id comes the '-' character.
                    if (test.indexOf("" + target.mGroupId + "-") == 0)
                    {
                        vKeys.addElement(test);
                    }
                    // if it is not specific to this group, but it is specific to the group we are copying
                    // from, remember it for later
                    else if (test.indexOf("" + group.mGroupId + "-") == 0)
                        keys.put(test, fieldControl.get(test));
                }
            }
        }

        // actually remove all our keys
        for (int j = 0; j < vKeys.size(); j++)
            fieldControl.remove(vKeys.elementAt(j));

        // now place the keys onto each group
        for (Enumeration e = keys.keys(); e.hasMoreElements();)
        {
            String test = (String) e.nextElement();
            Object permissions = keys.get(test);

            // we want to turn the form (123-PRIORITY, XXXXX) into (%d-PRIORITY, XXXXX)
            test = test.substring(test.indexOf('-', 1) + 1);

            // sub it into each group
            for (int j = 0; j < vGroupIds.size(); j++)
            {
                String groupId = "" + vGroupIds.elementAt(j);
                fieldControl.put(groupId + "-" + test, permissions);
            }
        }

        // store field control data
        try
        {
            ci.updateHashtable(ConfigInfo.FIELDCONTROL, fieldControl);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

}
