/*
 * Answers an anonymous AJAX request for a dropdown field's options by returning JavaScript that
 * appends option elements to the page's select of that name. process builds the script only when
 * getFieldListOptions is present, stores it (or an empty string) under AJAX_UTIL_RESPONSE and
 * routes rendering to the com.other.AjaxUtil page. buildFieldOptionsScript resolves the name
 * either as "field" plus a user field number or as a built-in field name, and returns an empty
 * script when no dropdown list is found.
 */
package com.other;

import java.util.Enumeration;

public class AnonAjaxUtil implements Action, SecurityOverride {

    public void process(Request request) {
        String response = new String();

        if (request.mCurrent.get("getFieldListOptions") != null) {
            response = buildFieldOptionsScript(request);
        }

        request.mCurrent.put("AJAX_UTIL_RESPONSE", response);
        request.mCurrent.put("page", "com.other.AjaxUtil");
    }

    public String buildFieldOptionsScript(Request request) {
        String result = "";
        try {
            BugManager manager = ContextManager.getBugManager(request);
            UserField ufield = null;
            DropdownHashtable fieldList = null;
            //Find if name has a field[number] format first
            String fieldString = (String) request.getAttribute("getFieldListOptions");
            String fieldName = "";
            fieldHashLookup:
            {
                try {
                    // "field12" yields user field 12; a name without that numeric suffix throws
                    // here and falls through to the built-in lookup.
                    int fieldNum = Integer.parseInt(fieldString.substring("field".length()));
                    ufield = manager.getField(fieldNum);
                    if (ufield != null) {
                        fieldName = "";
                        // Only user field type 2 supplies a DropdownHashtable; other types leave
                        // fieldList null, which gives an empty response.
                        if (ufield.mType == 2) {
                            ConfigInfo info = ContextManager.getConfigInfo(request);
                            fieldList = (DropdownHashtable) ufield.mList;
                        }
                    }
                } catch (Exception ex) {
                    //field[number] format not used
                    //Lets try and do all built in dropdowns  
                    if (MainMenu.mFieldNameTable.contains(fieldString)) {
                        // Looks for the key whose mFieldNameLookup value equals the requested
                        // name, then loads that field's config table through mFieldLookup.
                        fieldName = null;
                        for (Enumeration enumeration = ConfigInfo.mFieldNameLookup.keys(); enumeration.hasMoreElements();) {
                            Object key = enumeration.nextElement();
                            if (ConfigInfo.mFieldNameLookup.get(key).equals(fieldString)) {
                                try {
                                    Object fldType = ConfigInfo.mFieldLookup.get(key);
                                    ConfigInfo info = ContextManager.getConfigInfo(request);
                                    fieldList = (DropdownHashtable) info.getHashtable((String) fldType);
                                    // Leaves the whole lookup block once a list is loaded.
                                    break fieldHashLookup;
                                } catch (Exception ex2) {
                                    //possible that the field Hashtable was not defined.
                                }
                                // If loading failed, the first matching key still ends the search,
                                // leaving fieldList null.
                                break;
                            }
                        }
                    }
                }
            }
            if (fieldList == null) {
                return result;
            }

            // The element name and every option value and text go through
            // ModifyBug.escapeForJavascript, because each is embedded in a single-quoted
            // JavaScript literal.
            result = "var elSel = document.getElementsByName('" + ModifyBug.escapeForJavascript(fieldString) + "')[0];";

            for (Enumeration en = fieldList.getList(null); en.hasMoreElements();) {
                String str = (String) en.nextElement();
                result += "var elOptNew = document.createElement('option');";
                result += "elOptNew.value = '" + ModifyBug.escapeForJavascript(str) + "';";
                result += "elOptNew.text = '" + ModifyBug.escapeForJavascript((String) fieldList.get(str)) + "';";
                // Tries the two-argument select add first and falls back to the one-argument form
                // if the browser rejects it.
                result += "try {";
                result += "  elSel.add(elOptNew, null);";
                result += "} catch (ex) {";
                result += "  elSel.add(elOptNew);";
                result += "}";
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            // Any failure is logged and replaced by an alert script, so the client still receives
            // executable script text.
            result = "alert(\"Problem retrieving list options from FIT!  Check Exception Log.\");";
        }

        return result;
    }
}
