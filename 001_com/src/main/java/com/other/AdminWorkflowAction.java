package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminWorkflowAction implements Action {
    // Replaces occurrences of text in where with replace (a match at the very start stops the search).
    public static String replaceText (String where, String text, String replace) {
        // The working copy is rebuilt around each match and then searched again from the
        // beginning; for example, replaceText("a<SUB NL>b", "<SUB NL>", "\r\n") finds the marker
        // at index 1 and returns "a\r\nb".
        String result = new String(where);
        int index = result.indexOf(text);
        while (index > 0) {
            String saveEnd = "";
            // When the match runs to the very end of the string, saveEnd stays empty and only the
            // prefix plus the replacement are kept.
            if (result.length() > index + text.length()) {
                saveEnd = result.substring(index+text.length());
            }
            result = new StringBuffer().append(result.substring(0, index)).append(replace).append(saveEnd).toString();
            // Each pass rescans the whole rebuilt string rather than resuming after the inserted
            // replacement, so every remaining occurrence past the first character is handled one
            // at a time.
            index = result.indexOf(text);
        }
        return result;
    }

    /**
     * Escapes the five HTML-special characters so stored text can sit inside a quoted input value
     * or a textarea body without ending it early; null is passed back unchanged. For example, a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String htmlEncode(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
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

    /**
     * Copies the submitted admin form into wf in place, stores it with storeWf, then sends the
     * request back through the handler chain as an edit of the same workflow. process keeps using
     * this same wf object after the call to fill in the page.
     */
    public void saveWorkflow(Request inputRequest, WorkflowStruct wf) {
        String wfName = new String();

        wfName = new String();
        BugManager bm = ContextManager.getBugManager(inputRequest);
        Hashtable fields = ContextManager.getConfigInfo(inputRequest).getHashtable(ConfigInfo.FIELDS);
        Hashtable fieldTitle = bm.getFieldTable();

        String temp;

        // A checked checkbox posts "on"; when it is unchecked the attribute is absent, so the flag
        // is reset to false.
        temp = inputRequest.getAttribute("mAsSeparateEntry");
        if ((temp != null) && (temp.equals("on"))) {
            wf.wfAutoChangeAsSeparateEntry = true;
        }
        else {
            wf.wfAutoChangeAsSeparateEntry = false;
        }

        // Only the exact value "on" turns the override flag on.
        temp = inputRequest.getAttribute("mOverridePriorOgnl");
        wf.wfAutoChangeOverridePriorOgnl = (temp.equals("on"));

        // The posted notify list is parsed against the workflow's own context id, not the
        // request's context.
        wf.wfNotify = BugStruct.extractNotifyElements(inputRequest, wf.mContextId,
          inputRequest.getAttribute("mNotifyList"), "");

        // Both triggers are overwritten only by a non-empty value, so submitting an empty field
        // keeps the trigger that was stored before.
        temp = inputRequest.getAttribute("mSystemTrigger");
        if (temp != null && temp.length() > 0) {
            wf.wfSystemTrigger = temp;
        }

        temp = inputRequest.getAttribute("mCustomTrigger");
        if (temp != null && temp.length() > 0) {
            wf.wfCustomTrigger = temp;
        }

        int i;
        String saveKey = "";
        String saveData = "";
        // Built-in field numbers 0 through 29 are read as form keys default-N and auto-N. A
        // non-empty value is stored and an empty one removes the key, so clearing a field drops it
        // from the map. Both maps are created only when the first value arrives and can stay null.
        for (i=0; i<=29; i++) {
            String key = "default-" + i;
            String value = (String)inputRequest.mCurrent.get(key);
            if ((value != null) && (value.toString().length() > 0)) {
                if (wf.wfDefaults == null) {
                    wf.wfDefaults = new Hashtable();
                }
                wf.wfDefaults.put(key, value);
            }
            else {
                if (wf.wfDefaults != null) {
                    wf.wfDefaults.remove(key);
                }
            }
            key = "auto-"+i;
            // Auto-change text goes through fixDescription with the <SUB NL> marker;
            // buildFieldTable and process turn that marker back into CRLF before showing the text.
            // Default values skip this step.
            value = ModifyBug.fixDescription((String)inputRequest.mCurrent.get(key), "<SUB NL>");    // escape sequence from text areas
            if ((value != null) && (value.length() > 0)) {
                if (wf.wfAutoChange == null) {
                    wf.wfAutoChange = new Hashtable();
                }
                wf.wfAutoChange.put(key, value);
            }
            else {
                if (wf.wfAutoChange != null) {
                    wf.wfAutoChange.remove(key);
                }
            }
        } // for

        // User-defined fields use their mId plus 100 as the number; for example, mId 5 gives
        // default-105 and auto-105, which keeps them apart from the built-in numbers 0 to 29.
        // Field names with no entry in the field table are skipped.
        Enumeration e = fields.keys();
        while (e.hasMoreElements()) {
            UserField cf = (UserField)fieldTitle.get((String)e.nextElement());
            if (cf == null) {
                continue;
            }
            String key = "default-" + (cf.mId+100);
            String value = (String)inputRequest.mCurrent.get(key);
            if ((value != null) && (value.length() > 0)) {
                if (wf.wfDefaults == null) {
                    wf.wfDefaults = new Hashtable();
                }
                wf.wfDefaults.put(key, value);
            }
            else {
                if (wf.wfDefaults != null) {
                    wf.wfDefaults.remove(key);
                }
            }
            key = "auto-"+(cf.mId+100);
            value = ModifyBug.fixDescription((String)inputRequest.mCurrent.get(key), "<SUB NL>");    // escape sequence from text areas
            if ((value != null) && (value.length() > 0)) {
                if (wf.wfAutoChange == null) {
                    wf.wfAutoChange = new Hashtable();
                }
                wf.wfAutoChange.put(key, value);
            }
            else {
                if (wf.wfAutoChange != null) {
                    wf.wfAutoChange.remove(key);
                }
            }
        }

        // Action type and target workflow are stored exactly as posted and become null when the
        // form omits them.
        wf.wfActionNewItemWorkflow = (String)inputRequest.mCurrent.get("newItemWorkflow");
        wf.wfActionType = (String)inputRequest.mCurrent.get("mActionType");
        try {
            // If the limit is missing or not a number, the exception is logged and the limit falls
            // back to 1.
            wf.wfActionNewItemLimit = inputRequest.getAttributeAsInteger("mActionNewItemLimit");
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            wf.wfActionNewItemLimit = 1;
        }

        // The OGNL target field and formula are kept as a pair: both are stored when a target key
        // is chosen, and both are removed when the key is empty, whatever the formula holds.
        String key = (String)inputRequest.mCurrent.get("autoAnyKey");
        String value = (String)inputRequest.mCurrent.get("autoAnyValue");
        value = ModifyBug.fixDescription(value, "<SUB NL>");    // escape sequence from text areas
        if ((key != null) && (key.length() > 0)) {
            if (wf.wfAutoChange == null) {
                wf.wfAutoChange = new Hashtable();
            }
            wf.wfAutoChange.put("autoAnyKey", key);
            wf.wfAutoChange.put("autoAnyValue", value);
        }
        else {
            if (wf.wfAutoChange != null) {
                wf.wfAutoChange.remove("autoAnyKey");
                wf.wfAutoChange.remove("autoAnyValue");
            }
        }

        // A missing or unparsable lookup field number is silently ignored and leaves the
        // previously stored number in place.
        try {
            wf.wfFieldLookupInputField = Integer.parseInt(inputRequest.getAttribute("wfFieldLookupInputField"));
        } catch (Exception ex) {}

        try {
            wf.wfFieldLookupOutputField = Integer.parseInt(inputRequest.getAttribute("wfFieldLookupOutputField"));
        } catch (Exception ex) {}

        try {
            wf.wfFieldLookupFilename = (String)inputRequest.mCurrent.get("wfFieldLookupFilename");
        } catch (Exception ex) {}

        // Option lists for the lookup section are rebuilt from the numbers just saved and put into
        // the page values.
        inputRequest.mCurrent.put("lookupInputOptions",
          AdminChart.fieldOptionsFromString(inputRequest, ""+wf.wfFieldLookupInputField, true,
            null));
        inputRequest.mCurrent.put("lookupOutputOptions",
          AdminChart.fieldOptionsFromString(inputRequest, ""+wf.wfFieldLookupOutputField, true,
            null));
        if (wf.wfFieldLookupFilename != null) {
            inputRequest.mCurrent.put("lookupFilename", wf.wfFieldLookupFilename);
        }


        // A storage failure is only logged; the request still continues to the edit page.
        try {
            bm.storeWf(wf);
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        // Sets up an edit of this workflow by name and hands the request back to the handler
        // chain, so the page is produced again from the saved values.
        inputRequest.mCurrent.put("page", "com.other.AdminWorkflow");
        inputRequest.mCurrent.put("key", wf.wfName);
        inputRequest.mCurrent.put("action", "edit");
        HttpHandler.getInstance().processChain(inputRequest);
    }

    /**
     * Returns the HTML for an auto-change grid. It has one row per visible built-in field numbered
     * 1 to 29, then one row per user-defined field, and each control is named auto-N and
     * preselected from wf.wfAutoChange. hiddenFields is filled in place so the caller can hide the
     * same fields elsewhere. The returned markup ends with a newly opened table that the caller is
     * expected to continue and close.
     */
    public String buildFieldTable(Request inputRequest, WorkflowStruct wf, Vector hiddenFields){
        BugManager bm = ContextManager.getBugManager(inputRequest);
        ConfigInfo configInfo = ContextManager.getConfigInfo(inputRequest);
        Hashtable fields = configInfo.getHashtable(ConfigInfo.FIELDS);
        Hashtable fieldTitle = bm.getFieldTable();

        String key = "";
        String hKey = "";
        String value = "";
        String text = "";
        StringBuffer buffer = new StringBuffer("<table width=50% border=1 cellpadding=2 cellspacing=0>");

        buffer.append("<tr><td><B>Field</B></td>");
        buffer.append("<td><B>New Value</B></td>");
        buffer.append("</tr>");

        Hashtable globalProperties = ContextManager.getGlobalProperties(inputRequest);

        // With a null argument a private vector is used, so the hidden-field additions are not
        // visible to the caller.
        if (hiddenFields == null) {
            hiddenFields = new Vector();
        }

        // Only the presence of each global property matters; any value hides the related group of
        // fields.
        if (globalProperties.get("disableVer") != null) {
            hiddenFields.addElement(MainMenu.VERSION);
            hiddenFields.addElement(MainMenu.ENVIRONMENT);
        }
        if (globalProperties.get("disableArea") != null) {
            hiddenFields.addElement(MainMenu.AREA);
        }
        if (globalProperties.get("disablepm") != null) {
            hiddenFields.addElement(MainMenu.REQUESTEDDUEDATE);
            hiddenFields.addElement(MainMenu.ACTUALCOMPLETIONDATE);
            hiddenFields.addElement(MainMenu.ESTIMATEDHOURS);
            hiddenFields.addElement(MainMenu.ACTUALHOURS);
            hiddenFields.addElement(MainMenu.PERCENTCOMPLETE);
            hiddenFields.addElement(MainMenu.PARENT);
        }
        // Disabling things that should never have changes
        hiddenFields.addElement(MainMenu.ID);
        hiddenFields.addElement(MainMenu.DATELASTMODIFIED);
        hiddenFields.addElement(MainMenu.LASTMODIFIEDBY);
        hiddenFields.addElement(MainMenu.ENTEREDDATE);
        hiddenFields.addElement(MainMenu.ENTEREDBY);
        hiddenFields.addElement(MainMenu.FIRSTDESCRIPTION);
        hiddenFields.addElement(MainMenu.LASTDESCRIPTION);
        hiddenFields.addElement(MainMenu.ATTACHMENTS);
        hiddenFields.addElement(MainMenu.ELAPSEDTIME);
        hiddenFields.addElement(MainMenu.SEARCHSTRING);
        hiddenFields.addElement(MainMenu.REJECTEDCOUNT);
        hiddenFields.addElement(MainMenu.RANK);
        hiddenFields.addElement(MainMenu.NOTES);

        int i;
        // The rendering loop starts at 1, while saveWorkflow reads keys from 0.
        for (i=1; i<=29; i++) {
            Integer fieldNumber = new Integer(i);
            // Vector.contains compares with equals, so hidden entries match an Integer built from
            // the loop counter.
            if (!hiddenFields.contains(fieldNumber)) {
                buffer.append("<tr><td class=fieldControl>"+MainMenu.mTitleTable.get(fieldNumber)+"</td>");
                key = "default-"+i;
                String ignored = "";
                String autoText = "";
                if (fieldNumber.equals(MainMenu.ID)) {
                    // Hidden field
                    buffer.append("<td>&nbsp;</td>");
                }
                else {
                    if ((wf != null) && (wf.wfDefaults != null) && (wf.wfDefaults.containsKey(key))) {
                        ignored = (String)wf.wfDefaults.get(key);
                    }
                    if ((wf != null) && (wf.wfAutoChange != null) && (wf.wfAutoChange.containsKey("auto-"+i))) {
                        autoText = (String)wf.wfAutoChange.get("auto-"+i);
                    }
                    // Each select starts with an empty option meaning no change; getDropdown
                    // receives autoText so the stored choice is preselected.
                    if (fieldNumber.equals(MainMenu.ASSIGNEDTO)) {
                        String sSelected = "";
                        // The special value CURRENT_USER gets its own option and is marked
                        // selected when it is the stored value.
                        if ("CURRENT_USER".equals(autoText)) {
                            sSelected="selected";
                        }
                        buffer.append("<td><select class=formInput name=auto-"+i+">"
                                     +"<option value=\"\">"+configInfo.getDropdown(inputRequest, "users", autoText)
                                 +"<option "+sSelected+" value=\"CURRENT_USER\"><SUB sCurrentUser>"
                              +"</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.STATUS)) {
                        buffer.append("<td><select class=formInput name=auto-"+i+">"
                                 +"<option value=\"\">"+configInfo.getDropdown(inputRequest, "status", autoText)
                          +"</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.PRIORITY)) {
                        buffer.append("<td><select class=formInput name=auto-"+i+">"
                                 +"<option value=\"\">"+configInfo.getDropdown(inputRequest, "pri", autoText)
                          +"</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.ENTEREDBY)) {
                        buffer.append("<td><select class=formInput name=auto-"+i+">"
                                     +"<option value=\"\">"+configInfo.getDropdown(inputRequest, "users", autoText)
                              +"</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.PROJECT)) {
                        buffer.append("<td><select class=formInput name=auto-"+i+">"+
                                       "<option value=\"\">"+configInfo.getDropdown(inputRequest, "project", autoText)+
                                       "</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.AREA)) {
                        buffer.append("<td><select class=formInput name=auto-"+i+">"+
                                       "<option value=\"\">"+configInfo.getDropdown(inputRequest, "area", autoText)+
                                       "</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.ENVIRONMENT)) {
                        buffer.append("<td><select class=formInput name=auto-"+i+">"+
                                       "<option value=\"\">"+configInfo.getDropdown(inputRequest, "env", autoText)+
                                       "</select></td>");
                    }
                    else if (fieldNumber.equals(MainMenu.DESCRIPTION)) {
                        // The description is stored with <SUB NL> markers, which are turned back
                        // into CRLF so the textarea shows real line breaks. The text is then
                        // HTML-encoded and wrapped in FBTNOSUB tags.
                        autoText = replaceText(autoText, "<SUB NL>", "\r\n");
                        if (autoText != null && autoText.length()>0) {
                            autoText = "<FBTNOSUB>"+htmlEncode(autoText)+"</FBTNOSUB>";
                        }
                        buffer.append("<td><textarea class=fullLineNotWorking rows=5 cols=\"80\" wrap=\"soft\" name=auto-"+i+">"+autoText+"</textarea></td>");
                    }
                    else {
                        // The value is encoded because it sits inside a double-quoted attribute;
                        // for example, x"y is written as x&quot;y.
                        if (autoText != null && autoText.length()>0) {
                            autoText = "<FBTNOSUB>"+htmlEncode(autoText)+"</FBTNOSUB>";
                        }
                        buffer.append("<td><input class=formInput name=auto-"+i+" value=\""+autoText+"\"></td>");
                    }
                }
                buffer.append("</tr>\n");
            }
        }

        // Don't forget to add the user defined fields.
        Enumeration e = fields.keys();
        // User-defined fields follow the Hashtable's key enumeration order, so their row order is
        // not fixed between runs.
        while (e.hasMoreElements()) {
            String k = (String)e.nextElement();
            UserField field = (UserField)fieldTitle.get(k);
            if (field == null) {
                buffer.append("</tr>\n");
                continue;
            }
            // Uses the same mId+100 numbering as saveWorkflow, so the posted names map back to the
            // same keys when the form is saved.
            key = "default-"+(field.mId+100);
            String autoKey = "auto-"+(field.mId+100);
            String ignored = "";
            String autoText = "";
            if ((wf != null) && (wf.wfDefaults != null) && (wf.wfDefaults.containsKey(key))) {
                ignored = (String)wf.wfDefaults.get(key);
            }
            if ((wf != null) && (wf.wfAutoChange != null) && (wf.wfAutoChange.containsKey(autoKey))) {
                autoText = (String)wf.wfAutoChange.get(autoKey);
            }
            buffer.append("<tr><td class=fieldControl>"+k+"</td>");

            // Add different handling for restricted fields.
            if ((field.mType == 2) || (field.mType == 6)) {
                DropdownHashtable list = (DropdownHashtable)field.mList;
                buffer.append("<td><SELECT class=formInput NAME="+autoKey+">");
                buffer.append("<OPTION>");
                try {
                    buffer.append(list.getDropdown(autoText, null, null));
                } catch (Exception ex) {ex.printStackTrace();}
                String sSelected = "";
                if (field.mType == 6) {
                    if ("CURRENT_USER".equals(autoText)) {
                        sSelected="selected";
                    }
                    buffer.append("<option "+sSelected+" value=\"CURRENT_USER\"><SUB sCurrentUser>");
                }
                buffer.append("</SELECT></td>");
            }
            else if (field.mType == 8) {
                // Type 8 is a yes/no choice that stores "off" or "on"; the empty option leaves the
                // field unchanged, and autoText is never null here because it starts as an empty
                // string.
                String offSelected = "";
                String onSelected = "";
                if (autoText.equals("off")) {
                    offSelected = "SELECTED";
                }
                if (autoText.equals("on")) {
                    onSelected = "SELECTED";
                }
                buffer.append("<td><SELECT class=formInput NAME="+autoKey+">");
                buffer.append("<OPTION value=\"\">");
                buffer.append("<OPTION value=\"off\" "+offSelected+">No");
                buffer.append("<OPTION value=\"on\" "+onSelected+">Yes");
                buffer.append("</SELECT></td>");
            } else if (field.mType == 3) {
                // Type 3 gets a multi-line textarea with the same marker restoring and encoding as
                // the built-in description.
                autoText = replaceText(autoText, "<SUB NL>", "\r\n");
                if (autoText != null && autoText.length()>0) {
                    autoText = "<FBTNOSUB>"+htmlEncode(autoText)+"</FBTNOSUB>";
                }
                buffer.append("<td><textarea class=fullLineNotWorking rows=5 cols=\"80\" wrap=\"soft\" name="+autoKey+">"+autoText+"</textarea></td>");
            } else {
                if (autoText != null && autoText.length()>0) {
                    autoText = "<FBTNOSUB>"+htmlEncode(autoText)+"</FBTNOSUB>";
                }
                buffer.append("<td><input class=formInput name="+autoKey+" value=\""+autoText+"\"></td>");
            }
            buffer.append("</tr>\n");
        }
        // Closes the field grid and opens a new table that process fills with the OGNL rows and
        // closes.
        buffer.append("</table>");
        buffer.append("<HR>");
        buffer.append("<table>");
        return(buffer.toString());
    }

    /**
     * Request entry point. It rejects users without ADMIN in the long-term values and reports a
     * workflow name that is not found. If either save button was posted, it saves first and then
     * fills the page values from the updated workflow.
     */
    public void process(Request inputRequest) {
        if (inputRequest.mLongTerm.get("ADMIN") == null) {
            inputRequest.mCurrent.put("page", "com.other.error");
            inputRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.buildBreadcrumbs(inputRequest);
        BugManager bugManager = ContextManager.getBugManager(inputRequest);
        Hashtable fields = ContextManager.getConfigInfo(inputRequest).getHashtable(ConfigInfo.FIELDS); // stores field names
        Hashtable fieldTitle = bugManager.getFieldTable();	// corresponds with key fields values

        // The workflow is looked up by the posted name; when nothing is found, an error page is
        // set and no other page value is filled.
        String wfName = inputRequest.getAttribute("wfName");
        WorkflowStruct wf = bugManager.getWorkflow(wfName);
        if (wf == null) {
            inputRequest.mCurrent.put("page", "com.other.error");
            inputRequest.mCurrent.put("errorMessage", "No such workflow : "+wfName);
        }
        else {
            // Either the top or the bottom save button triggers a save; only their presence is
            // checked, not their values.
            Object saveWorkflow = inputRequest.mCurrent.get("topSaveAction");
            if (saveWorkflow==null) {
                saveWorkflow = inputRequest.mCurrent.get("bottomSaveAction");
            }
            if (saveWorkflow != null) {
                saveWorkflow(inputRequest, wf);
            }
            // Mark the radio button of the stored action type
            if ((wf.wfActionType == null) || (wf.wfActionType.length() == 0) || wf.wfActionType.equals("normal")) {
                inputRequest.mCurrent.put("normalActionChecked", "CHECKED");
            }
            else if (wf.wfActionType.equals("newItem")) {
                inputRequest.mCurrent.put("newItemChecked", "CHECKED");
            }
            else if (wf.wfActionType.equals("createMe")) {
                inputRequest.mCurrent.put("createMeChecked", "CHECKED");
            }
            inputRequest.mCurrent.put("mActionNewItemLimit", ""+wf.wfActionNewItemLimit);
            ContextManager.getContextId(inputRequest);
            StringBuffer buffer = new StringBuffer();
            Hashtable contexttable = (Hashtable)inputRequest.mLongTerm.get("longTermTable");
            // Walks context numbers from 0 up to the next unused one, skipping contexts with no
            // long-term table. Each option value has the form context:workflowName, for example
            // "2:Escalate", and it is marked SELECTED when it equals the stored target workflow.
            for (int i=0; i<ContextManager.getInstance().getNextContextNumber(); i++) {
                Hashtable table = (Hashtable)contexttable.get(new Integer(i));
                if (table == null) {
                    continue;
                }
                ConfigInfo configInfo = ContextManager.getConfigInfo(i);
                Hashtable workflows = configInfo.getHashtable(ConfigInfo.WORKFLOW);
                Enumeration e = workflows.keys();
                while (e.hasMoreElements()) {
                    String name2 = e.nextElement().toString();
                    String key2 = i+":"+name2;
                    buffer.append("<option value=\""+key2+"\"");
                    if (key2.equals(wf.wfActionNewItemWorkflow)) {
                        buffer.append(" SELECTED ");
                    }
                    buffer.append(">"+key2);
                }
            }
            inputRequest.mCurrent.put("otherWfList", buffer.toString());

            // Fill in values from stored wf.
            if (wf.wfAutoChangeAsSeparateEntry) {
                inputRequest.mCurrent.put("asSeparateEntryCHECKED", "CHECKED");
            }
            if (wf.wfAutoChangeOverridePriorOgnl) {
                inputRequest.mCurrent.put("overridePriorOgnlCHECKED", "CHECKED");
            }
            if (wf.wfNotify != null) {
                // The notify list is HTML-escaped before tags are added, with entries joined by
                // newlines.
                inputRequest.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(wf.mContextId, AdminLanguage.escapeHtml2(wf.wfNotify), "\n"));
            }
            // The "<SUB notifyUserList>" placeholder passed here refers to the page value set just
            // above, when one was set.
            inputRequest.mCurrent.put("builtin"+MainMenu.NOTIFYLIST, NewBug.getNotifyList(inputRequest, "<SUB notifyUserList>",
              "<SUB sColumnNotifyList>:", "", false));
            if (wf.wfSystemTrigger != null) {
                inputRequest.mCurrent.put("systemTrigger", wf.wfSystemTrigger);
            }
            if (wf.wfCustomTrigger != null) {
                inputRequest.mCurrent.put("customTrigger", wf.wfCustomTrigger);
            }
            Vector hiddenFields = new Vector();
            // The same hiddenFields vector that buildFieldTable fills is passed on below, so the
            // OGNL field list hides the same fields as the grid.
            StringBuffer permBuffer = new StringBuffer(buildFieldTable(inputRequest, wf, hiddenFields));

            String storedOgnl = "";
            String autoAnyKey = "";
            // The stored formula is only read back when a value exists; its <SUB NL> markers
            // become CRLF, and it is encoded for the textarea like the other free-text fields.
            if ((wf != null) && (wf.wfAutoChange != null) && (wf.wfAutoChange.get("autoAnyValue") != null)) {
                autoAnyKey = (String)wf.wfAutoChange.get("autoAnyKey");
                storedOgnl = (String)wf.wfAutoChange.get("autoAnyValue");
                storedOgnl = replaceText(storedOgnl, "<SUB NL>", "\r\n");
                if (storedOgnl != null && storedOgnl.length()>0) {
                    storedOgnl = "<FBTNOSUB>"+htmlEncode(storedOgnl)+"</FBTNOSUB>";
                }

            }
            // keyVector carries the stored target key so that the field list can preselect it.
            Vector keyVector = new Vector();
            keyVector.addElement(autoAnyKey);
            String fieldList = "<select name=autoAnyKey><option value=\"\">"
              +AdminChart.fieldOptionsForListWithTitles(inputRequest, keyVector, false, hiddenFields, false, true)
              +"</select>";
            permBuffer.append("<tr><td></td></tr>\n");
            permBuffer.append("<tr><td style=\"padding: 0px 0px 20px 0px;\"><B>OGNL Formula</B></td></tr>\n");

            permBuffer.append("<tr><td class=label style=\"padding: 0px 0px 0px 20px; vertical-align: top;\">Field to change: </td><td colspan=2>"+fieldList+"</td>\n");
            permBuffer.append("<tr><td class=label style=\"padding: 0px 0px 0px 20px; vertical-align: top;\">Formula: </td><td colspan=2><textarea class=fullLineNotWorking rows=5 cols=\"80\" wrap=\"soft\" name=autoAnyValue>"+storedOgnl+"</textarea></td>");
            permBuffer.append("</tr>\n");
            permBuffer.append("<tr><td>&nbsp;</td><td colspan=2 bgcolor=lightgrey><SUB sBug> ID: <input name=ognlTestBug> <input onclick=\"javascript: ognlTest();\" type=button value=\"Test Formula\"><DIV style=\"padding: 10 0 0 0;\" border=1 id=ognlTestResult></DIV></tr><tr><td></td></tr>");
            // The checkbox name matches the attribute saveWorkflow reads, and its checked state
            // comes from the page value set earlier in this method.
            permBuffer.append("<tr><td>&nbsp;</td><td><input type=checkbox name=mOverridePriorOgnl <SUB overridePriorOgnlCHECKED>></td><td>Override any OGNL formulas from prior rules (otherwise each formula will be executed in sequence)</td></tr>");

            // Closes the table that buildFieldTable left open.
            permBuffer.append("</table>");
            inputRequest.mCurrent.put("permTable", permBuffer.toString());

            // Lookup Table Fields
            inputRequest.mCurrent.put("lookupInputOptions",
              AdminChart.fieldOptionsFromString(inputRequest, ""+wf.wfFieldLookupInputField, false,
                null));
            // The stored lookup output field number is turned into an option list the same way as
            // the input field above it.
            inputRequest.mCurrent.put("lookupOutputOptions",
              AdminChart.fieldOptionsFromString(inputRequest, ""+wf.wfFieldLookupOutputField, false,
                null));
            if (wf.wfFieldLookupFilename != null) {
                inputRequest.mCurrent.put("lookupFilename", wf.wfFieldLookupFilename);
            }
            // A warning is set only when a non-blank filename is configured but getLookupFromCSV
            // returns false.
            if (wf.wfFieldLookupFilename != null && wf.wfFieldLookupFilename.trim().length()>0 && !wf.getLookupFromCSV()) {
                inputRequest.mCurrent.put("lookupFilenameWarning", "File \""+wf.wfFieldLookupFilename+"\" does not exist!");
            }
            // The setting is read from context 0's global properties. When it is absent, the two
            // markers wrap the CSV lookup section in an HTML comment, which hides it on the page.
            if (ContextManager.getGlobalProperties(0).get("enableWfCsvLookup") == null) {
                inputRequest.mCurrent.put("csvLookupCommentStart", "<!--");
                inputRequest.mCurrent.put("csvLookupCommentEnd", "-->");
            }
        }
    }
}
