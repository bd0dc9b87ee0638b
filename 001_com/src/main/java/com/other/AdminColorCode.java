/*
 * Runs the administration page where color-coding rules are defined per bug field, and supplies
 * the rule matching and CSS generation used when bug lists are drawn. process() first checks admin
 * rights, then branches on request values: a move action reorders rules, "add" parses one
 * submitted row into a rule Hashtable and appends or replaces it, delete/reset goes through a
 * confirm step, and edit/editExisting selects a field; it then renders either one row's edit form
 * or the existing rules plus a blank input row. Rules live in ColorCodeStruct.mCodes as a Vector
 * of Hashtables keyed "value", "value1", "op1", "color", "css", "priority" and similar.
 * putColorCodeStyles builds per-context CSS and a priority-grouped rule table in the static
 * styleCache, which applyColorCodes reads, so styles must be built before rules are applied.
 * process() drops those caches so they are rebuilt from the edited rules.
 */
package com.other;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Request action for the color-code admin page; besides process() it exposes static helpers that
 * other pages call to emit rule CSS and tag bug cells with matching style classes.
 */
public class AdminColorCode extends AbstractRequestAction implements Action {
    /**
     * Prefix of the keys written into a bug's class table: "COLORCODE" plus a field id maps to a
     * Vector of style class names for that cell.
     */
    public static final String COLOR_CODE_KEY = "COLORCODE";
    public static final int NEW_ROWS = 1;
    public static final int DEFAULT_PRIORITY = 50;

    /**
     * Shared by every request; per context it holds "stylelist_<ctx>" (the CSS text) and
     * "ccsByPriority_<ctx>" (a Hashtable from Integer priority to a Vector of tagged rule
     * entries).
     */
    static Hashtable styleCache = new Hashtable();
    /**
     * Keyed by context id as a string; each value maps a combined class name to its CSS and also
     * keeps the concatenated combo rules under the key "css".
     */
    static Hashtable comboCssCache = new Hashtable();

    /**
     * Order matters: the mutating branches (move, add, delete/reset, edit) run first, then
     * "editcode" may render a single-row form and return early; otherwise the page lists rules for
     * the current field and ends by clearing both style caches.
     */
    public void process(Request pRequest) {
        // Only sessions holding ADMIN in the long-term map may continue; everyone else gets the
        // error page and nothing is changed.
        if (pRequest.mLongTerm.get("ADMIN") == null) {
            pRequest.mCurrent.put("page", "com.other.error");
            pRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        AdminMenu.buildBreadcrumbs(pRequest);

        String login = pRequest.getAttribute("login");
        BugManager manager = ContextManager.getBugManager(pRequest);
        UserProfile prof = manager.getUserProfile(login);

        // The date pattern is exposed so the calendar popup in date editors (the <SUB
        // calendarDateFormat> in getInputEditorHtml) uses the user's own input format.
        pRequest.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(prof).toPattern());

        ColorCodeStruct tColorCode = null;
        String action = pRequest.getAttribute("action");
        String moveaction = pRequest.getAttribute("moveaction");
        Integer fieldkey = null;
        Integer fieldType = null;
        int changedFieldType = 0;
        // Slot 0 receives errors for the new-row form and slot 1 for a row being edited; the row
        // loop writes slot 0 because i is 0 there, and the editing branches force i to 1 before
        // writing.
        String[] error = new String[ 2 ]; // two errors, one for existing and one for new

        try {
            // Any moveaction longer than one character enters here; only the four named values
            // change the order, and an unrecognised one still stores the list unchanged.
            if (moveaction != null && moveaction.length() > 1) {
                fieldkey = getCurrentColorCodeId( pRequest );

                tColorCode = manager.getColorCode( fieldkey );

                if (tColorCode == null) {
                    throw new Exception("Error: Color Code not found.");
                }

                // Field ids up to 29 are built-in and typed through the static mFieldTypes map;
                // larger ids are custom fields whose type is looked up per context.
                if (tColorCode.mField.intValue() <= 29) {
                    fieldType = (Integer) ColorCodeStruct.mFieldTypes.get(new Integer(tColorCode.mField + ""));
                } else {
                    fieldType = ColorCodeStruct.getCustomFieldType(tColorCode.mField.intValue(), manager.mContextId);
                }

                // move action
                int index = Integer.parseInt(pRequest.getAttribute("key"));

                // Example: mCodes [A,B,C] with key 2 gives [C,A,B]; key 0 is left as is because
                // the rule is already first.
                if ("movetop".equals(moveaction)) {
                    if (index > 0) {
                        Object temp = tColorCode.mCodes.elementAt(index);
                        tColorCode.mCodes.removeElementAt(index);
                        tColorCode.mCodes.insertElementAt(temp, 0);
                    }
                } else if ("movebottom".equals(moveaction)) {
                    // Example: [A,B,C] with key 0 becomes [B,C,A]; the last index is skipped since
                    // it is already at the bottom.
                    if (index < tColorCode.mCodes.size() - 1) {
                        Object temp = tColorCode.mCodes.elementAt(index);
                        tColorCode.mCodes.removeElementAt(index);
                        tColorCode.mCodes.addElement(temp);
                    }
                } else if ("moveup".equals(moveaction)) {
                    // Swaps with the previous row: [A,B,C] with key 1 becomes [B,A,C].
                    if (index > 0) {
                        Object temp = tColorCode.mCodes.elementAt(index);
                        tColorCode.mCodes.setElementAt(tColorCode.mCodes.elementAt(index - 1), index);
                        tColorCode.mCodes.setElementAt(temp, index - 1);
                    }
                } else if ("movedown".equals(moveaction)) {
                    // Swaps with the next row: [A,B,C] with key 1 becomes [A,C,B]; the last row
                    // cannot move down.
                    if (index < tColorCode.mCodes.size() - 1) {
                        Object temp = tColorCode.mCodes.elementAt(index);
                        tColorCode.mCodes.setElementAt(tColorCode.mCodes.elementAt(index + 1), index);
                        tColorCode.mCodes.setElementAt(temp, index + 1);
                    }
                }

                // Every branch that changes a struct calls storeColorCode and then addColorCode
                // with it, in that order.
                manager.storeColorCode( tColorCode );
                manager.addColorCode( tColorCode );
            } else if ( pRequest.mCurrent.get("add") != null) {
                fieldkey = getCurrentColorCodeId( pRequest );

                tColorCode = manager.getColorCode(fieldkey);

                if (tColorCode == null) {
                    // The first rule for a field starts from an empty struct; its field and type
                    // are filled in just below.
                    tColorCode = new ColorCodeStruct();
                }

                tColorCode.mField = fieldkey;

                if (tColorCode.mField.intValue() <= 29) {
                    fieldType = (Integer) ColorCodeStruct.mFieldTypes.get(new Integer(tColorCode.mField + ""));
                } else {
                    fieldType = ColorCodeStruct.getCustomFieldType(tColorCode.mField.intValue(), manager.mContextId);
                }

                // Stored rules are dropped when the field's type no longer matches, except between
                // string (1) and textarea (3), which both keep a single "value" string. Example:
                // rules saved as list (2) on a field now typed number (4) are cleared; 1 to 3
                // keeps them.
                if (tColorCode.mType != null && !tColorCode.mType.equals(fieldType) && ( tColorCode.mType.intValue() != 1 || fieldType.intValue() != 3 ) && ( tColorCode.mType.intValue() != 3 || fieldType.intValue() != 1 ) ) {
                    // we need to clear out the existing list
                    tColorCode.mCodes = new Vector();
                }

                tColorCode.mType = fieldType;

                String editKey = pRequest.getAttribute("editingKey"); // will be non-null if we're editing
                // editingKey is the hidden input written by the edit form, so its presence means
                // an existing row is being replaced.
                int editingExisting = (editKey != null && !editKey.equals("")) ? 1 : 0;

                boolean foundKey = false;
                // The body runs at most once. For a new row i stays 0; when editing, i becomes the
                // edited row index so "value"+i reads that row's inputs, and foundKey ends the
                // loop. Every continue therefore abandons the row without storing it.
                for (int i = 0; i < 1 && !foundKey; i++) {
                    if (editingExisting != 0) {
                        i = Integer.parseInt( editKey );
                        foundKey = true;
                    }

                    Hashtable value = new Hashtable();

                    // String, checkbox and textarea rules keep one "value" string; a missing or
                    // empty input rejects the row.
                    if (tColorCode.mType.intValue() == 1 || tColorCode.mType.intValue() == 8 || tColorCode.mType.intValue() == 3) { // String or checkbox or textarea
                        if (pRequest.mCurrent.get("value"+i) == null || pRequest.getAttribute("value"+i).length() == 0) {
                            if (editingExisting != 0) {
                                i = 1;
                            }
                            // i is reused as the error slot: for edits it is set to 1 first, for
                            // new rows it is still 0.
                            error[i] = "<SUB sColorCodeErrorBlank>";
                            continue;
                        }

                        value.put("value", pRequest.mCurrent.get("value"+i));
                    } else if ( tColorCode.mType.intValue() == 4 || tColorCode.mType.intValue() == 5 ) {
                        if (pRequest.mCurrent.get("value" + i) == null || pRequest.getAttribute("value" + i).length() == 0) {
                            if (editingExisting != 0) {
                                i = 1;
                            }
                            error[i] = "<SUB sColorCodeErrorBlank>";
                            continue;
                        }

                        Object entry1 = null;
                        Object entry2 = null;

                        // For the ID and PARENT fields the typed text may be either form of id; a
                        // parsed value of -1 leaves the bound unset, and a parse exception rejects
                        // the row.
                        if ( tColorCode.mField.equals( MainMenu.ID ) || tColorCode.mField.equals( MainMenu.PARENT ) ) {
                            // read in entry as either a unique id or a regular id.  either way, we store it as the regular id
                            try {
                                Long tID = new Long( SubmitBug.getLongOrUniqueId( pRequest, "value" + i, "" ) );
                                
                                if ( !( tID+"" ).equals( "-1" ) ) {
                                    value.put("value1", (Object)tID);
                                }
                            } catch (Exception ex) {
                                if (editingExisting != 0) {
                                    i = 1;
                                }
                                error[i] = "<SUB sColorCodeErrorID>";
                                continue;
                            }
                            
                            // The second bound is optional; leaving it empty stores "" so later
                            // code treats the rule as a single condition.
                            if (!pRequest.getAttribute("value" + i + "_2").equals("")) {
                                try {
                                    Long tID = new Long( SubmitBug.getLongOrUniqueId( pRequest, "value" + i + "_2", "" ) );
                                    
                                    if ( !( tID+"" ).equals( "-1" ) ) {
                                        value.put("value2", (Object)tID);
                                    }
                                } catch (Exception ex) {
                                    if (editingExisting != 0) {
                                        i = 1;
                                    }
                                    error[i] = "<SUB sColorCodeErrorID>";
                                    continue;
                                }
                            } else {
                                value.put("value2", "");
                            }
                        } else if (tColorCode.mType.intValue() == 4) { // checked for number
                            Object v = pRequest.mCurrent.get("value" + i);
                            try {
                                Double d = new Double((String) v);
                            } catch (Exception ex) {
                                if (editingExisting != 0) {
                                    i = 1;
                                }
                                error[i] = "<SUB sColorCodeErrorNumber>";
                                continue;
                            }

                            entry1 = "" + v;
                            value.put("value1", entry1);
                            v = null;

                            if (pRequest.mCurrent.get("value" + i + "_2") != null && pRequest.getAttribute("value" + i + "_2").length() > 0) {
                                v = pRequest.mCurrent.get("value" + i + "_2");

                                try {
                                    v = new Double(pRequest.getAttribute("value" + i + "_2"));
                                    v = "" + v;
                                } catch (Exception ex) {
                                    if (editingExisting != 0) {
                                        i = 1;
                                    }
                                    error[i] = "<SUB sColorCodeErrorNumber>";
                                    continue;
                                }
                            } else {
                                v = "";
                            }

                            entry2 = "" + v;
                            value.put("value2", (String) entry2);
                        } else { // checked for date
                            RelativeDate date = null;

                            try {
                                date = SubmitBug.getRelativeDate(pRequest, "value" + i, prof);
                            } catch (Exception ex) {
                                if (editingExisting != 0) {
                                    i = 1;
                                }
                                error[i] = "<SUB sColorCodeErrorDate>";
                                continue;
                            }

                            value.put("value1", date);

                            if (pRequest.mCurrent.get("value" + i + "_2") != null && pRequest.getAttribute("value" + i + "_2").length() >= 0) {
                                try {
                                    entry2 = SubmitBug.getRelativeDate(pRequest, "value" + i + "_2", prof);
                                } catch (Exception ex) {
                                    if (editingExisting != 0) {
                                        i = 1;
                                    }
                                    error[i] = "<SUB sColorCodeErrorDate>";
                                    continue;
                                }
                            }

                            // A missing second date is stored as "" so that getDateRowHtml and
                            // testColorCodeRule see an absent bound instead of a null.
                            if (entry2 == null) {
                                entry2 = "";
                            }

                            value.put("value2", entry2);
                        }

                        // Operator and and/or choices are kept as the posted strings;
                        // testColorCodeRule and getDateRowHtml later parse them with
                        // Integer.parseInt.
                        value.put("op1", pRequest.getAttribute("value" + i + "Op"));
                        value.put("op2", pRequest.getAttribute("value" + i + "_2Op"));
                        value.put("andOr", pRequest.getAttribute("value" + i + "AndOr"));
                    } else if ( tColorCode.mType.intValue() == 2 || tColorCode.mType.intValue() == 6) { // list or user
                        Vector dropdown = FilterStruct.getCriteriaVector( pRequest, "value" + i );
                        Vector groupdropdown = FilterStruct.getCriteriaVector( pRequest, "groupValue" + i );

                        if (dropdown.isEmpty()) {
                            if (tColorCode.mType.intValue() == 2) {
                                if (editingExisting != 0) {
                                    i = 1;
                                }
                                error[i] = "<SUB sColorCodeErrorBlank>";
                                continue;
                            }

                            if (groupdropdown.isEmpty()) {
                                if (editingExisting != 0) {
                                    i = 1;
                                }
                                error[i] = "<SUB sColorCodeErrorBlank>";
                                continue;
                            }
                        }

                        value.put("value", dropdown);
                        value.put("groupValue", groupdropdown);
                    }

                    // These settings apply to every type: the background color, "1" or "0" for
                    // whole-row highlighting, the fields to highlight and extra CSS text.
                    String color = pRequest.getAttribute("color" + i);
                    String wholeRow = "0";
                    if (pRequest.mCurrent.get("wholeRow" + i) != null) {
                        wholeRow = "1";
                    }
                    value.put("highlightFields", FilterStruct.getCriteriaVector(pRequest, "highlightFields" + i));
                    value.put("color", color);
                    value.put("wholeRow", wholeRow);
                    value.put("css", pRequest.getAttribute("css" + i));

                    // Priority is parsed as a double, truncated and clamped to 0..1000: "12.9"
                    // gives 12, "-5" gives 0, "2000" gives 1000, and non-numeric text rejects the
                    // row.
                    try {
                        Double priority = new Double(pRequest.getAttribute("priority" + i));
                        Integer p = new Integer( (int)priority.doubleValue() );
                        if (p.intValue() < 0) {
                            p = new Integer(0);
                        }
                        if (p.intValue() > 1000) {
                            p = new Integer(1000);
                        }
                        value.put("priority", p);
                    } catch (Exception ex) {
                        if (editingExisting != 0) {
                            i = 1;
                        }
                        error[i] = "<SUB sColorCodeErrorNumber>";
                        continue;
                    }

                    // An edit replaces the row in place at the posted index; a new rule is
                    // appended, so it lands at the bottom of the list.
                    if (editingExisting != 0) {
                        tColorCode.mCodes.setElementAt(value, i);
                    } else {
                        tColorCode.mCodes.addElement(value);
                    }
                }

                // On failure the field stays selected, and an edit is sent back to the single-row
                // form for the same key through the "editcode" block below.
                if (!isNoErrors( error )) {
                    pRequest.mCurrent.put( "currentColorCode", "" + fieldkey);
                    if ( editingExisting != 0 ) {
                        action = "editcode";
                        pRequest.mCurrent.put( "key", editKey );
                    }
                }

                // The struct is stored even when the row was rejected, so a type change and any
                // list cleared above are saved either way.
                tColorCode.mType = fieldType;

                // put current color code in database
                manager.storeColorCode( tColorCode );
                manager.addColorCode( tColorCode );
            } else if ("delete".equals(action) || pRequest.mCurrent.get("reset") != null) {
                // Confirmation is on unless the global property disableConfirmDelete is set.
                boolean confirmDelete = ContextManager.getGlobalProperties(pRequest).getProperty( "disableConfirmDelete" ) == null;

                // see if we need to confirm this action or let it through to completion
                if ((confirmDelete && pRequest.mCurrent.get("confirmed-delete") == null)) {
                    // nope, need to confirm
                    if ("delete".equals(action)) {
                        fieldkey = getCurrentColorCodeId(pRequest);
                        String key = pRequest.getAttribute("key");
                        
                        pRequest.mLongTerm.put("CD-colorcode", fieldkey);
                        pRequest.mLongTerm.put("CD-key", key);
                        pRequest.mLongTerm.put("CD-fieldname", "<SUB sColorCode>");
                    } else { // reset
                        pRequest.mLongTerm.put("CD-fieldname", "<SUB sColorCoding>");
                        pRequest.mLongTerm.put("CD-message", "<SUB sConfirmDeleteReset>");
                        pRequest.mLongTerm.put("CD-reset", "1");
                    }
                    
                    pRequest.mLongTerm.put("CD-forwardpage", "com.other.AdminColorCode");
                        
                    pRequest.mCurrent.put("page", "com.other.ConfirmDelete");
                    HttpHandler.getInstance().processChain( pRequest );
                } else {
                    if ("delete".equals(action)) {
                        if (confirmDelete) {
                            // After confirmation the field comes from the CD-colorcode value saved
                            // on the first pass, while the row key is still read from the request.
                            fieldkey = (Integer)pRequest.mLongTerm.get("CD-colorcode");
                        } else {
                             fieldkey = getCurrentColorCodeId( pRequest );
                        }

                        tColorCode = manager.getColorCode( fieldkey );
                        
                        String key = pRequest.getAttribute("key");

                        // "ALL" is the key used by the Delete All link; any other key is a row
                        // index into mCodes.
                        if (key.equals("ALL")) {
                            tColorCode.mCodes = new Vector();
                        } else {
                            tColorCode.mCodes.removeElementAt(Integer.parseInt(key));
                        }

                        manager.storeColorCode(tColorCode);
                        manager.addColorCode(tColorCode);

                        // fieldType is set here so the listing after this block can draw the
                        // remaining rows.
                        fieldType = tColorCode.mType;
                    } else { // reset
                        // remove color codes from configuration
                        manager.resetColorCodes();
                    }
                }
            } else if ( pRequest.mCurrent.get( "edit" ) != null || pRequest.mCurrent.get( "editExisting" ) != null ) {
                // "edit" takes the field from the main field selector, "editExisting" from the
                // editedField selector built by putEditedFieldSelector.
                fieldkey = null;
                String fieldKey = "field";
                if ( pRequest.mCurrent.get( "editExisting" ) != null ) {
                    fieldKey = "editedField";
                }

                // get current selected field
                
                try {
                    fieldkey = new Integer( pRequest.getAttribute( fieldKey ) );
                } catch (Exception ex) {
                    ExceptionHandler.handleException(new Exception("ERROR: No field selected"));
                }
                
                tColorCode = manager.getColorCode(fieldkey);
                
                if (tColorCode == null) {
                    tColorCode = new ColorCodeStruct();
                    tColorCode.mField = fieldkey;
                }
                
                fieldkey = tColorCode.mField;
                
                if (tColorCode.mField.longValue() <= 29L) {
                    fieldType = (Integer) ColorCodeStruct.mFieldTypes.get(new Integer(tColorCode.mField + ""));
                } else {
                    fieldType = ColorCodeStruct.getCustomFieldType((int)tColorCode.mField.longValue(), manager.mContextId);
                }
                
                // Same type test as in the add branch, but here the rules are only flagged: the
                // warning is shown and changedFieldType hides the stale rows from the listing
                // below.
                if ( tColorCode.mType != null && !tColorCode.mType.equals(fieldType) && ( tColorCode.mType.intValue() != 1 || fieldType.intValue() != 3 ) && ( tColorCode.mType.intValue() != 3 || fieldType.intValue() != 1 ) ) {
                    // the field type changed since the codes were saved, so warn about it
                    pRequest.mCurrent.put( "typeWarning", "<SUB sColorCodeTypeWarning><br><br>" );
                    pRequest.mCurrent.put( "previousColorCodeType", getTypeName(tColorCode.mType)  );
                    changedFieldType = 1;
                }
            }
            
            // Reached from a row's Edit link or after a failed edit save; this renders the form
            // for one row and returns, so the cache clearing at the end of process() does not run
            // on this path.
            if ("editcode".equals(action)) {
                fieldkey = getCurrentColorCodeId( pRequest );
                
                tColorCode = manager.getColorCode( fieldkey );
                int key = Integer.parseInt( pRequest.getAttribute( "key" ) );
                Hashtable entry = (Hashtable)tColorCode.mCodes.elementAt( key );

                if (tColorCode.mField.longValue() <= 29L) {
                    fieldType = (Integer) ColorCodeStruct.mFieldTypes.get(new Integer(tColorCode.mField + ""));
                } else {
                    fieldType = ColorCodeStruct.getCustomFieldType((int)tColorCode.mField.longValue(), manager.mContextId);
                }
                
                // After a failed save the form is refilled from the posted values, read with
                // editIndex true so the message comes from error slot 1.
                if (!isNoErrors(error)) { // read the row we're editing
                    entry = this.readCodeRowAt(key, tColorCode, error, pRequest, true) ;
                }
                
                String tHTML = "\n<b><SUB sEditColorCode>" + getFieldLabel( tColorCode.mField, manager.mContextId ) + ":</b><br><br>";
                
                tHTML += "<table cellspacing=2 style='border:1px solid black'>";
                
                switch (fieldType.intValue()) {
                // String falls through to textarea because both keep a single "value" string and
                // share one editor.
                case 1: // string
                    
                case 3: // textarea
                    tHTML += getStringEditorHtml(key, entry);
                    
                    break;
                case 2: // list
                    tHTML += getSelectEditorHtml( key, false, new Integer( tColorCode.mField + "" ), entry, manager.mContextId );
                    break;
                case 4: // number
                    tHTML += getInputEditorHtml( key, false, tColorCode.mField, entry, pRequest );
                    break;
                case 5: // date
                    // Date editors never read the field argument, so null is passed.
                    tHTML += getInputEditorHtml( key, true, null, entry, pRequest );
                    break;
                case 6: // user list
                    tHTML += getSelectEditorHtml( key, true, null, entry, manager.mContextId );
                    break;
                case 8: // boolean
                    tHTML += getBooleanEditorHtml( key, entry );
                    break;
                }
                
                tHTML += getEditorFooterHtml( pRequest, fieldkey, key, entry );
                
                tHTML += "\n<tr><td colspan=5 align=right width=100%><input type=submit name=add value=\"<SUB sSave>\"></td></tr>\n" +
                    "</table><br>" +
                    "<SUB sColorCodeColors><br>\n" +
                    "<input type=\"hidden\" name=\"currentField\" value=\"" + tColorCode.mField + "\">" +
                    "\n<input type=\"hidden\" name=\"editingKey\" value=\"" + key + "\">";
                
                pRequest.mCurrent.put( "colorCodeSettings", tHTML );
                pRequest.mLongTerm.put( "currentColorCode", tColorCode.mField );
                
                putFieldsForSelect(fieldkey, pRequest);
                putEditedFieldSelector(fieldkey, pRequest);
                return;
            }
        } catch (Exception e) {
            // Any failure above is reported and the page is still rendered from whatever state was
            // reached.
            ExceptionHandler.handleException(e);
        }
        
        String tHTML = "";

        if ( !isNoErrors( error ) ) {
            tHTML += "\n<SUB sColorCodeReviewErrors><br><br>";
        }
        
        if (tColorCode != null) {
            // populate any previously-filled-in fields
            if (!tColorCode.mCodes.isEmpty() && changedFieldType == 0) {
                // populate any existing rows with existing options
                tHTML += "\n<b><SUB sExistingColorCodes>" + getFieldLabel( tColorCode.mField, manager.mContextId ) + ":</b><br><br>";
                tHTML += "\n<table cellspacing=0 cellpadding=3>";
                
                for (int i = 0; i < tColorCode.mCodes.size(); i++) {
                    Hashtable entry = (Hashtable) tColorCode.mCodes.elementAt(i);
                    
                    String wholeRow = "No";
                    
                    if (((String) entry.get("wholeRow")).equals("0")) {
                        wholeRow = "No";
                    } else {
                        wholeRow = "Yes";
                    }
                    
                    switch (fieldType.intValue()) {
                    case 1: // string
                        
                    case 3: // textarea
                        tHTML += getValueRowHtml(i, tColorCode.mField, entry, false, manager.mContextId);
                        
                        break;
                    case 2: // list
                        tHTML += getListRowHtml(i, tColorCode.mField, entry, false, manager.mContextId);
                        break;
                    case 4: // number
                        // Number rows share the date row renderer with dateType false, which
                        // prints value1 and value2 as stored.
                        tHTML += getDateRowHtml(i, tColorCode.mField, entry, false, prof, manager.mContextId);
                        break;
                    case 5: // date
                        tHTML += getDateRowHtml(i, tColorCode.mField, entry, true, prof, manager.mContextId);
                        break;
                    case 6: // user list
                        tHTML += getListRowHtml(i, tColorCode.mField, entry, true, manager.mContextId);
                        break;
                    case 8: // boolean
                        tHTML += getCheckboxRowHtml(i, tColorCode.mField, entry, false, manager.mContextId);
                        break;
                    }
                }

                tHTML += "\n</table>" +
                    "[ <a href=\"<SUB URLADD>&page=com.other.AdminColorCode&action=delete&key=ALL\">" +
                    "<SUB sColorCodeDeleteAll>" +
                    "</a> ]" +
                    "<br><br>";
            }


            tHTML += "\n<SUB typeWarning>";
            
            tHTML += "\n<b><SUB sInputColorCodes>" + getFieldLabel( tColorCode.mField, manager.mContextId ) + ":</b><br><br>" +
                "<SUB sColorCodeColors><br>" +
                "<table cellspacing=2 style='border:1px solid black'>";

            // A single blank input row with index 0 is drawn; after a failed add, readCodeRow
            // refills it from the posted values and error slot 0.
            for (int i = 0; i < 1; i++) {
                Hashtable temp = null;

                if (!isNoErrors(error)) {
                    temp = readCodeRow(i, tColorCode, error, pRequest);
                }
                
                switch (fieldType.intValue()) {
                case 1: // string
                case 3: // textarea
                    tHTML += getStringEditorHtml(i, temp);
                    break;
                case 2: // list
                    tHTML += getSelectEditorHtml( i, false, tColorCode.mField, temp, manager.mContextId );
                    break;
                case 4: // number
                    tHTML += getInputEditorHtml( i, false, tColorCode.mField, temp, pRequest );
                    break;
                case 5: // date
                    tHTML += getInputEditorHtml( i, true, tColorCode.mField, temp, pRequest );
                    break;
                case 6: // user list
                    tHTML += getSelectEditorHtml( i, true, tColorCode.mField, temp, manager.mContextId );
                    break;
                case 8: // boolean
                    tHTML += getBooleanEditorHtml( i, temp );
                    break;
                }
                
                Filter.selectOperator(pRequest, "value" + i + "Op", -1);
                Filter.selectOperator(pRequest, "value" + i + "_2Op", -1);
                Filter.selectOperatorOption(pRequest, "value" + i + "AndOr", -1, true);
                
                tHTML += getEditorFooterHtml(pRequest, fieldkey, i, temp);
            }
            
            tHTML += "\n<tr><td colspan=5 align=right width=100%><input type=submit name=add value=\"<SUB sAddColorCode>\"></td></tr>" +
                "\n</table>" +
                "\n<input type=\"hidden\" name=\"currentField\" value=\"" + tColorCode.mField + "\">";
            
            pRequest.mCurrent.put("colorCodeSettings", tHTML);
            pRequest.mLongTerm.put("currentColorCode", tColorCode.mField);
        }  else {
            pRequest.mCurrent.put("colorCodeSettings", "\nChoose a Field to edit color code settings.");
        }
        
        putFieldsForSelect(fieldkey, pRequest);
        putEditedFieldSelector(fieldkey, pRequest);
        
        // Removing both caches makes the next putColorCodeStyles and getCombinedClass rebuild from
        // the current rules; the priority table is replaced when the style list is rebuilt.
        styleCache.remove("stylelist_" + manager.mContextId);
        comboCssCache.remove(manager.mContextId + "");
    }

    // Puts the field options for the field selector, leaving out description, search string and notes
    public static void putFieldsForSelect(Integer pField, Request pRequest) {
        // Description, search string and notes are left out, so rules cannot be defined on those
        // fields.
        Vector exclude = new Vector();
        
        exclude.addElement( MainMenu.DESCRIPTION );
        exclude.addElement( MainMenu.SEARCHSTRING );
        exclude.addElement( MainMenu.NOTES );
        
        if (pField != null) {
            // -1 is passed when no field is chosen yet.
            pRequest.mCurrent.put("fieldsForSelect", AdminChart.fieldOptionsForId(pRequest, pField.intValue(), false, exclude));
        } else {
            pRequest.mCurrent.put("fieldsForSelect", AdminChart.fieldOptionsForId(pRequest, -1, false, exclude));
        }
    }

    // Generates the selector of fields that already have color codes; all other fields are passed as the exclusion list
    public static void putEditedFieldSelector( Integer pCurrentField, Request pRequest ) {
        // Builds the selector of fields that already have rules by starting from every field id
        // and removing those with non-empty rules; the remaining ids are passed as the exclusion
        // list.
        BugManager manager = ContextManager.getBugManager(pRequest);
        Hashtable entries = manager.getColorCodeList();
        
        // Nothing is put into the request when there are no rules at all, so the page gets no
        // editedFieldSelector value.
        if ( entries == null || entries.isEmpty() ) {
            return;
        }
        
        Vector fields = new Vector();
        
        for ( int i = 1; i <= 29; i++ ) {
            fields.addElement( new Integer( i ) );
        }
        
        // add custom fields to the end of the list
        Enumeration users = manager.getFldList().elements();
        
        while ( users.hasMoreElements() ) {
            UserField field = (UserField)users.nextElement();
            
            // Custom fields are addressed as 100 plus their own id, the same numbering used by
            // buildFieldDropdown and testColorCodeRule.
            fields.addElement( new Integer( 100 + field.mId ) );
        }
        
        boolean noFieldsFound = true;
        
        users = entries.elements(); 
        
        while ( users.hasMoreElements() ) {
            ColorCodeStruct entry = (ColorCodeStruct)users.nextElement();
            
            if ( entry.mCodes.isEmpty() ) {
                continue;
            }
            
            // removeElement matches by equals, so an Integer mField removes the equal Integer
            // added above.
            fields.removeElement( entry.mField );
            noFieldsFound = false;
        }
        
        if ( noFieldsFound ) {
            return;
        }
        
        String tHTML = "<tr><td NOWRAP><b><SUB sColorCodeEditedFields>:</b></td><td width=10> </td><td><SELECT style='width:100%;' NAME=editedField>";
        
        if ( pCurrentField != null ) {
            tHTML += AdminChart.fieldOptionsForId( pRequest, pCurrentField.intValue(), false, fields );
        } else {
            tHTML += AdminChart.fieldOptionsForId( pRequest, -1, false, fields );
        }
        
        tHTML += "</SELECT></td><td><input type=submit name=editExisting value=Edit></td></tr>";
        
        pRequest.mCurrent.put( "editedFieldSelector", tHTML );
    }

    /**
     * Returns the label shown in the type-change warning; string and textarea share a label, and
     * any other code, such as 8, gives "Unknown Type".
     */
    public static String getTypeName(Integer fieldType) {
        switch (fieldType.intValue()) {
        case 1: // string
        case 3: // textarea
            return "String/Textarea";
        case 2: // list
            return "List";
        case 4: // number
            return "Number";
        case 5: // date
            return "Date";
        case 6: // user list
            return "User List";
        default:
            break;
        }

        return "Unknown Type";
    }

    /**
     * Returns null when currentColorCode is missing or not a number, instead of throwing.
     */
    public static Integer getCurrentColorCodeId(Request pRequest) {
        Integer fieldKey = null;

        try {
            fieldKey = new Integer( pRequest.getAttribute( "currentColorCode" ) ); 
        } catch (Exception e) {
            // ignore
        }

        return fieldKey;
    }

    // move, delete and edit links for an existing color code row
    public static String getRowActionLinks(int index) {
        // Move links reload the current page with moveaction and the row index; delete and edit
        // links go to this action with action=delete or action=editcode.
        String tHTML = "<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=moveup&key=" + index + "\">" +
                "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>" +
                "<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=movedown&key=" + index + "\">" +
                "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveUp>\"></a>" +
                "<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=movetop&key=" + index + "\">" +
                "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveUp>\"></a>" +
                "<A HREF=\"<SUB URLADD>&page=<SUB page>&moveaction=movebottom&key=" + index + "\">" +
                "<IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveUp>\"></a>" +
                " [ <a href=\"<SUB URLADD>&page=com.other.AdminColorCode&action=delete&key=" + index + "\"><SUB sDelete></a> ]" +
                " [ <a href=\"<SUB URLADD>&page=com.other.AdminColorCode&action=editcode&key=" + index + "\"><SUB sEdit></a> ]";
        
        return tHTML;
    }

    /**
     * Builds a preview cell for a rule. A color made only of hex digits gets a "#": "ff0000"
     * becomes "#ff0000", "bad" becomes "#bad", "red" stays "red".
     */
    public static String getExampleHtml(int index, Integer field, Hashtable entry) {
        String addlCss = getValueString( entry, "css" );
        String style = "border:1px solid black;";
        String css = "";
        String color = (String)entry.get( "color" );
        String c = color.matches("\\p{XDigit}+") ? "#" : "";
        String bg = "background-color:" + c + color + ";";
        
        // Extra CSS that mentions border or background-color replaces the default border or
        // background, so the preview matches what the user wrote.
        if ( addlCss != null && addlCss.length() > 0 ) {
            if ( addlCss.indexOf( "border" ) >= 0 ) {
                style = "";
            }

            if ( addlCss.indexOf( "background-color" ) >= 0 ) {
                bg = "";
            }

            css = "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"CSS= " + escapeHtml( addlCss ) + "\" alt=\"CSS: " + escapeHtml( addlCss ) + "\" border=0>";
        }

        String tHTML = "<table cellpadding=2>" +
        "<tr><td><b><SUB sColorCodeExample>:</b>&nbsp;</td>" +
        "<td style='" + escapeHtml( bg + style + addlCss ) + "'>Value</td>" +
        "<td><NOBR>" + css + " (CSS id = CCSTYLE" + field + "_" + index + ")</NOBR></td>" +
        "</tr></table>";
        
        return tHTML;
    }

    /**
     * Draws the first listing row for string and textarea rules, followed by the shared detail
     * rows from getColorCodeRowHtml.
     */
    public static String getValueRowHtml(int index, Integer field, Hashtable entry, boolean dateType, int contextId) {
        String tHTML = "";
        
        tHTML += "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black'><b><SUB sColorCodeValue>: </b></td><td align=right style='background:lightgrey;border-top:1px solid black'><NOBR>" + escapeHtml(entry.get("value")) + "</NOBR></td>" +
            "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>" +
            "<td style='background:lightgrey;border-top:1px solid black;'><b><SUB sColorCodeBackground>:</b></td>" +
            "<td align=right style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;" + escapeHtml(entry.get("color")) + "</td>" +
            "<td>" + getRowActionLinks(index) + "</td>" +
            "</tr>" +
            getColorCodeRowHtml(field, index, entry, contextId) +
            "<tr height=5></tr>";

        return tHTML;
    }

    public static String getCheckboxRowHtml(int index, Integer field, Hashtable entry, boolean dateType, int contextId) {
        String tHTML = "";

        String value = "<SUB sCheckboxUnchecked>";

        // Only the stored string "on" is shown as checked; anything else, including a missing
        // value, is shown as unchecked.
        if ( "on".equals( "" + entry.get("value") ) ) {
            value = "<SUB sCheckboxChecked>";
        }

        tHTML += "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black'><b><SUB sColorCodeValue>: </b></td><td align=right style='background:lightgrey;border-top:1px solid black'><NOBR>" + value + "</NOBR></td>" +
            "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>" +
            "<td style='background:lightgrey;border-top:1px solid black;'><b><SUB sColorCodeBackground>:</b></td>" +
            "<td align=right style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;" + escapeHtml(entry.get("color")) + "</td>" +
            "<td>" + getRowActionLinks(index) + "</td>" +
            "</tr>" +
            getColorCodeRowHtml(field, index, entry, contextId) +
            "<tr height=5></tr>";
        
        return tHTML;
    }

    public static String getListRowHtml(int index, Integer field, Hashtable entry, boolean userlist, int contextId) {
        String tHTML = "";
        // The Vectors are turned into text through their toString, so an empty selection reads
        // "[]", which is how the empty user and group lists are detected below.
        String value = escapeHtml( entry.get( "value" ) );
        String groupvalue = escapeHtml( entry.get( "groupValue" ) );

        boolean gotGroup = !groupvalue.equals("[]") ;

        value = "" + value;
        String first = value;
        String second = "";
        String br = "";

        // For user lists the users are prefixed "Users:" and a line break separates them from the
        // groups; an empty user list shows only groups. Plain lists show the raw values.
        if (userlist && !value.equals("[]") ) {
            first = "Users: " + value + "";
            br = "<br>";
        } else if ( userlist ) {
            first = "";
        }

        if (gotGroup) {
            // add group if they've specified one or all
            second = br + "Group: " + groupvalue + "";
        }
        
        tHTML += "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black' valign=top><b><SUB sColorCodeValue>: </b></td><td valign=top style='background:lightgrey;border-top:1px solid black'>" + first + second + "</td>" +
            "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>" +
            "<td style='background:lightgrey;border-top:1px solid black;' valign=top><b><SUB sColorCodeBackground>:</b></td>" +
            "<td align=right valign=top style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;" + escapeHtml(entry.get("color")) + "</td>" +
            "<td>" + getRowActionLinks(index) + "</td>" +
            "</tr>" + getColorCodeRowHtml(field, index, entry, contextId) +
            "\n</tr><tr height=5></tr>";
        
        return tHTML;       
    }

    /**
     * Draws number and date rows. Date bounds are RelativeDates shown by relFormula or formatted
     * date; a value2 of "" makes the cast fail, so second becomes null, but secondPart is built
     * only for non-empty value2 anyway.
     */
    public static String getDateRowHtml(int index, Integer field, Hashtable entry, boolean dateType, UserProfile profile, int contextId) {
        String secondPart = "";

        String first = getValueString(entry, "value1");
        String second = getValueString(entry, "value2");

        if (dateType) {
            DateFormat df = ModifyBug.getShortDateFormat(profile);

            RelativeDate date = (RelativeDate) entry.get("value1");

            if (date.relFormula != null) {
                first = date.relFormula;
            } else {
                first = df.format(date.getDate());
            }

            try {
                date = (RelativeDate) entry.get("value2");

                if (date.relFormula != null) {
                    second = date.relFormula;
                } else {
                    second = df.format(date.getDate());
                }
            } catch (Exception ex) {
                second = null;
            }
        } else if ( field.equals( MainMenu.ID ) || field.equals( MainMenu.PARENT ) ) {
            // ID and PARENT bounds are shown as unique project ids; if conversion fails the stored
            // number is shown as is.
            try {
                first = Project.getUniqueProjectId(new Long(first).longValue(), contextId);
            } catch (Exception ex) {
            }

            try {
                second = Project.getUniqueProjectId(new Long(second).longValue(), contextId);
            } catch (Exception ex) {
            }
        }

        // The second condition is printed only when value2 is set, as the and/or word, the second
        // operator and the bound.
        if (entry.get("value2") != null && !entry.get("value2").equals("")) {
            secondPart = " " + FilterStruct.andOrString( Integer.parseInt( "" + entry.get("andOr") ) ) + " " +
                FilterStruct.opstring(new Integer((String) entry.get("op2")).intValue()) +
                " " + escapeHtml(second);
        }
        
        String tHTML = "\n<tr><td style='background:lightgrey;border-top:1px solid black;border-left:1px solid black'><b>Value </b></td><td align=right style='background:lightgrey;border-top:1px solid black'><NOBR>" +
            FilterStruct.opstring(new Integer((String) entry.get("op1")).intValue()) +
            " " + escapeHtml(first) + secondPart + "</NOBR></td>" +
            "<td width=10 style='border-top:1px solid black;background:lightgrey'>&nbsp;</td>" +
            "<td style='background:lightgrey;border-top:1px solid black;'><b><SUB sColorCodeBackground>:</b></td>" +
            "<td align=right style='background:lightgrey;border-top:1px solid black;border-right:1px solid black'>&nbsp;" + escapeHtml(entry.get("color")) + "</td>" + 
            "<td>" + getRowActionLinks(index) + "</td>" +
            "</tr>" +
            getColorCodeRowHtml(field, index, entry, contextId) +
            "<tr height=5></tr>";
        
        return tHTML;       
    }

    /**
     * For user lists, draws a users select and a groups select side by side, each with a
     * CURRENT_USER or CURRENT_GROUP option; for plain lists, one select of the field's values
     * spanning two rows through rowspan=2.
     */
    public static String getSelectEditorHtml(int index, boolean userlist, Integer field, Hashtable entry, int contextId) {
        String selectTag = "<select class='formInput' SIZE=4 MULTIPLE name=", slc = "</select>";
        String tHTML = "", tSelect = "", tSelect2 = "";
        String gotMulti = "<tr height=30><td></td>";
        String multi_extra = " rowspan=2";
        
        ConfigInfo config = ConfigInfo.getInstance( contextId );

        tSelect = selectTag + "value" + index + ">";
        
        // A null entry stands for a new row, so an empty Hashtable lets the lookups below return
        // null and nothing is preselected.
        if (entry == null) {
            entry = new Hashtable();
        }

        Vector value = (Vector) entry.get("value");
        Vector groupvalue = (Vector) entry.get("groupValue");

        if (userlist) {
            String selected = "", selectedGroup = "";

            if (value != null && value.contains("CURRENT_USER")) {
                selected = "selected ";
            }

            if (groupvalue != null && groupvalue.contains("CURRENT_GROUP")) {
                selectedGroup = "selected ";
            }

            tSelect = tSelect + config.getDropdown(null, "users", "", value, null, true);
            tSelect += "<option " + selected + "value=\"CURRENT_USER\"><SUB sCurrentUser>";
            tSelect += slc;

            tSelect2 = "<td>" + selectTag + "groupValue" + index + ">";
            tSelect2 += config.getDropdown(null, "group", "gdhOverride", groupvalue, null, true);
            tSelect2 += "<option " + selectedGroup + "value=\"CURRENT_GROUP\"><SUB sCurrentGroup>";
            tSelect2 += slc;
            tSelect2 += "</td>";
            multi_extra = "";
        } else {
            tSelect = tSelect + getFieldDropdownHtmlForVector(field, value, contextId);
            tSelect += slc;
        }

        tHTML = "\n<tr><td valign=top><b><SUB sColorCodeValue>: </b></td><td" + multi_extra + ">" +
            tSelect +
            "</td><td width=40></td>" +
            "\n<td valign=top><NOBR><b><SUB sColorCodeBackground>:</b></NOBR></td><td valign=top><input name=color" + index + " size=10 value='" +
            escapeHtml( getValueString( entry, "color" ) ) + "'></td></tr>" +
            "\n" + gotMulti +
            tSelect2 +
            "<td></td>" +
            "\n<td valign=top><NOBR><b><SUB sColorCodeHighlight>:</b></NOBR></td>" +
            "\n<td align=right valign=top><input type=checkbox name=wholeRow" + index + " " + getCheckedAttribute(entry) + "></td></tr>";
        
        return tHTML;
    }

    // gets the dropdown options for the values of the given field
    public static String getFieldDropdownHtml( Integer field, int contextId ) {
        return buildFieldDropdown( field, ContextManager.getConfigInfo( contextId ), null );
    }

    // gets the dropdown options for the values of the given field with these values selected
    public static String getFieldDropdownHtmlForVector( Integer field, Vector values, int contextId ) {
        return buildFieldDropdown( field, ContextManager.getConfigInfo( contextId ), values );
    }

    // builds the dropdown options for the values of the given field, selecting these values if not null
    public static String buildFieldDropdown( Integer field, ConfigInfo config, Vector values ) {
        String type = "";

        // Custom ids are above 100; the UserField id is the field id minus 100, and its own list
        // builds the options.
        if ( field.intValue() > 100 ) {
            // we're looking at a custom field, get the values and return them
            BugManager manager = ContextManager.getBugManager( config.mContextId );

            UserField f = manager.getField( field.intValue() - 100 );

            return ((DropdownHashtable)f.mList).getDropdown( "", values, null );
        }

        // Built-in fields map to ConfigInfo list types; any other built-in field keeps type "" for
        // the ConfigInfo call.
        if ( field.equals( MainMenu.STATUS ) ) {
            type = ConfigInfo.STATUS;
        } else if ( field.equals( MainMenu.PROJECT ) ) {
            type = ConfigInfo.PROJECT;
        } else if ( field.equals( MainMenu.AREA ) ) {
            type = ConfigInfo.AREA;
        } else if ( field.equals( MainMenu.ENVIRONMENT ) ) {
            type = ConfigInfo.ENV;
        } else if ( field.equals( MainMenu.PRIORITY ) ) {
            type = ConfigInfo.PRIORITY;
        }

        return config.getDropdown( null, type, "", values, null, true );
    }

    public static String getStringEditorHtml(int index, Hashtable entry) {
        String tHTML = "", tSelect = "";

        String value = getValueString( entry, "value" );

        tHTML += "\n<tr><td><b>Value:</b></td><td><input name=value" + index + " size=20 value=\"" + escapeHtml( value ) + "\"></td><td width=40></td>" +
            "<td><NOBR><b><SUB sColorCodeBackground>:</b></NOBR></td><td><input name=color" + index + " size=10 value='" +
            escapeHtml( getValueString( entry, "color" ) ) + "'></td></tr>" +
            "\n<tr><td colspan=3></td><td><NOBR><b><SUB sColorCodeHighlight>:</b></NOBR></td><td align=right><input type=checkbox name=wholeRow" +
            index + " " + getCheckedAttribute(entry) + "></td></tr>";
        
        return tHTML;
    }

    public static String getBooleanEditorHtml(int index, Hashtable entry) {
        String tHTML = "", tSelect = "";

        String value = getValueString( entry, "value" );
        String t = ""; 

        // Only a stored "on" preselects the checked option; new rows show the unchecked option
        // first.
        if ( "on".equals( value ) ) {
            t = " SELECTED";
        }
        // build select
        tSelect = "<select name=value" + index + ">" +
            "<option value=off><SUB sCheckboxUnchecked>" +
            "<option value=on" + t + "><SUB sCheckboxChecked>" +
            "</select>";
        
        tHTML += "\n<tr><td><b>Value:</b></td><td>" + tSelect + "</td><td width=40></td>" +
            "<td><NOBR><b><SUB sColorCodeBackground>:</b></NOBR></td><td><input name=color" + index + " size=10 value='" +
            escapeHtml( getValueString( entry, "color" ) ) + "'></td></tr>" +
            "\n<tr><td colspan=3></td><td><NOBR><b><SUB sColorCodeHighlight>:</b></NOBR></td><td align=right><input type=checkbox name=wholeRow" +
            index + " " + getCheckedAttribute(entry) + "></td></tr>";
        
        return tHTML;
    }

    /**
     * userlist true is what process passes for date fields: the inputs get date checking and
     * calendar popups. Otherwise PRIORITY gets dropdowns and other fields plain text inputs.
     */
    public static String getInputEditorHtml(int index, boolean userlist, Integer field, Hashtable entry, Request pRequest) {
        String tHTML = "", tSelect = "", tSelect2 = "";
        String input1 = "<input name=\"value" + index + "\" value='";
        String input2 = "<input name=\"value" + index + "_2\" value='";
        String imgSrc = "";
        String imgSrc2 = "";
        
        String first = getValueString(entry, "value1");
        String second = getValueString(entry, "value2");
        BugManager manager = ContextManager.getBugManager(pRequest);
        
        // Operator dropdowns are preselected by placing keys such as "value0Op3" = "selected" into
        // mCurrent; new rows default to operator 3 and and/or choice 1.
        if (entry != null) {
            pRequest.mCurrent.put("value" + index + "Op" + getValueString(entry, "op1"), "selected");
            pRequest.mCurrent.put("value" + index + "_2Op" + getValueString(entry, "op2"), "selected");
            pRequest.mCurrent.put("value" + index + "AndOr" + getValueString(entry, "andOr"), "selected");
        } else {
            entry = new Hashtable();
            pRequest.mCurrent.put("value" + index + "Op" + 3, "selected");
            pRequest.mCurrent.put("value" + index + "_2Op" + 3, "selected");
            pRequest.mCurrent.put("value" + index + "AndOr" + 1, "selected");
        }
        
        if (userlist) {
            if (!entry.isEmpty()) {
                UserProfile prof = manager.getUserProfile(pRequest.getAttribute("login"));
                Object[] dates = null;
                
                try {
                    // Stored RelativeDates are re-shown in the user's input format; after a failed
                    // save the value is a raw posted string, the cast fails, and the typed text
                    // stays.
                    first = ((RelativeDate) entry.get("value1")).fixDateInput(prof);
                } catch (Exception ex) {
                }
                
                if (!second.equals("")) {
                    try {
                        second = ((RelativeDate) entry.get("value2")).fixDateInput(prof);
                    } catch (Exception ex) {
                    }
                }
            }
            
            input1 += escapeHtml(first) + "' onblur=\"javascript:checkDate(event,this);\">";
            input2 += escapeHtml(second) + "' onblur=\"javascript:checkDate(event,this);\">";
            
            imgSrc = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>" +
            	"\" alt=\"<SUB sDateFormat><SUB sShowCalendar>" +
                "\" border=0 onclick=\"javascript:cal_show(event,'entry_form.value" +
                index + "','<SUB calendarDateFormat>');\"> ";
                    
            imgSrc2 = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>" +
        		"\" alt=\"<SUB sDateFormat><SUB sShowCalendar>" +
                "\" border=0 onclick=\"javascript:cal_show(event,'entry_form.value" +
                index + "_2','<SUB calendarDateFormat>');\"> ";
        } else if ( field.equals( MainMenu.PRIORITY ) ) {
            // priority field will have only ids, so a dropdown will have them and these results will map to that
            Vector uids = new Vector();
            Vector uids2 = new Vector();

            uids.addElement( entry.get( "value1" ) );

            if ( !getValueString( entry, "value2" ).equals( "" ) ) {
                uids2.addElement( entry.get( "value2" ) );
            }
            input1 = "<select name=\"value" + index + "\"><option value=\"\">" +
                getFieldDropdownHtmlForVector( MainMenu.PRIORITY, uids, manager.mContextId ) + "</select>";
            input2 = "<select name=\"value" + index + "_2\"><option value=\"\">" +
                getFieldDropdownHtmlForVector( MainMenu.PRIORITY, uids2, manager.mContextId ) + "</select>";
        } else {
            if ( field.equals( MainMenu.ID ) || field.equals( MainMenu.PARENT ) ) {
                try {
                    first = Project.getUniqueProjectId(new Long(first).longValue(), manager.mContextId);
                } catch (Exception ex) {
                }
            
                try {
                    second = Project.getUniqueProjectId(new Long(second).longValue(), manager.mContextId);
                } catch (Exception ex) {
                }
            }
            input1 += escapeHtml(first) + "'>";
            input2 += escapeHtml(second) + "'>";                        
        }
        
        tHTML += "" + "\n<tr><td><b>Value:</b> </td><td align=right valign=middle><NOBR>" + imgSrc +
            Filter.getOperatorSelect("value" + index + "Op") +
            input1 +
            "</NOBR></td><td width=40></td>" +
            "<td><b><SUB sColorCodeBackground>:</b> </td><td align=right><input name=color" + index + " size=10 value='" +
            escapeHtml( getValueString( entry, "color" ) ) + "'></td></tr>" + 
            "<tr><td></td><td align=right>" +
            "<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>" +
            Filter.getAndOrSelect("value" + index + "AndOr") +
            "</td><td width=10></td>" +
            "<td valign=middle><NOBR>"+  imgSrc2 +
            Filter.getOperatorSelect("value" + index + "_2Op") +
            input2 +
            "</NOBR></td></tr></table>" +
            "</td><td></td>" + 
            "<td><b>Highlight whole row on Main Menu: </b></td><td align=right><input type=checkbox name=wholeRow" + index + " " + 
            getCheckedAttribute(entry) + "></td></tr>";
        
        return tHTML;
    }

    /**
     * Draws the second and third listing rows of a rule: highlighted field names, priority, the
     * preview cell and the whole-row flag.
     */
    public static String getColorCodeRowHtml(Integer field, int index, Hashtable entry, int contextId) {
        String tHTML = "";
        String priority = getValueString(entry, "priority");

        String tFields = getHighlightFieldNames( entry, contextId );
        
        tHTML += "\n<tr><td style='background:lightgrey;border-left:1px solid black'><NOBR><b><SUB sColorCodeFields>:</b></NOBR></td><td style='background:lightgrey'>" + tFields + "</td><td style='background:lightgrey'></td>" +
            "<td style='background:lightgrey'><b><SUB sColorCodePriority>: </b></td>" +
            "<td align=right style='background:lightgrey;border-right:1px solid black'>" + priority + "</td>" +
            "<td>" + getExampleHtml( index, field, entry ) + "</td>" +
            "</tr>" +
            "\n<tr style='background:lightgrey'><td colspan=4 style='border-left:1px solid black;border-bottom:1px solid black'>" +
            "<b><SUB sColorCodeHighlight>:</b></td>" +
            "<td align=right style='border-right:1px solid black;border-bottom:1px solid black'>" + 
            toYesNo( "" + entry.get( "wholeRow" ) ) + "</td>" +
            "</tr>";
        
        return tHTML;
    }
    
    /**
     * Joins the highlight field names into "[a, b]", or "[<SUB sRepNone>]" when none are set.
     * Elements may be Strings or Integers, so each goes through new Integer; ids up to 29 use the
     * title table and others the custom field named by id minus 100.
     */
    public static String getHighlightFieldNames( Hashtable entry, int contextId ) {
        String tFields = "[<SUB sRepNone>";
        Vector vFields = (Vector)entry.get( "highlightFields" );
        
        if ( vFields != null && !vFields.isEmpty() ) {
            tFields = "[";

            Enumeration users = vFields.elements();
            
            while ( true ) {
                Integer field = new Integer(users.nextElement() + "");
                
                if (field.intValue() <= 29) {
                    tFields = "" + tFields + MainMenu.mTitleTable.get(field);
                } else {
                    tFields = "" + tFields + ContextManager.getBugManager( contextId ).getField( field.intValue() - 100 ).mName;
                }
                
                // The exit check comes after appending a name so the separator is added only
                // between names, never after the last.
                if ( !users.hasMoreElements() ) {
                    break;
                }
                
                tFields = "" + tFields + ", ";
            }
        }
        
        tFields = "" + tFields + "]";
        
        return tFields;
    }

    /**
     * Draws the highlight-fields, priority and CSS inputs plus any passback error in red. A new
     * row (null entry) defaults to highlighting its own field with priority 50.
     */
    public static String getEditorFooterHtml(Request pRequest, Integer field, int index, Hashtable entry) {
        String tHTML = "", errorMessage = getValueString(entry, "errorMessage");

        if (!errorMessage.equals("")) {
            errorMessage = "<tr><td colspan=5 style='color:red'>" + errorMessage + "</td></tr>";
        }

        String css = getValueString( entry, "css" );
        
        Vector exclude = new Vector();
        exclude.addElement( MainMenu.DESCRIPTION );
        exclude.addElement( MainMenu.SEARCHSTRING );
        exclude.addElement( MainMenu.NOTES );
        
        Vector fields = null;
        String priority = getValueString( entry, "priority" );
        
        if ( entry != null ) {
            fields = (Vector)entry.get("highlightFields");
        }
        
        if ( fields == null ) {
            fields = new Vector();
        }

        if (entry == null) {
            fields.addElement(field + "");
            priority = "50";
        }

        tHTML += "<tr><td valign=top><NOBR><b><SUB sColorCodeFields>:</b></NOBR></td><td><select multiple size=4 name=\"highlightFields" + index + "\">" +
            AdminChart.fieldOptionsForList( pRequest, fields, false, exclude, false ) + "</select></td>" +
            "<td></td><td valign=top><NOBR><b><SUB sColorCodePriority>:</b></NOBR></td><td valign=top align=right><input size=10 name=\"priority" + index + "\" value=\"" + escapeHtml( priority ) + "\"></td></tr>";
        tHTML += "<tr><td><NOBR><b><SUB sEditCSS>:</b></NOBR></td><td colspan=4><input class=fullLine name=css" + index + " value='" + escapeHtml( css ) + "'></td></tr>" + errorMessage + 
        		 "<tr height=15></tr>";
        
        return tHTML;
    }

    public static String toYesNo( String pString ) {
        if ( pString.equals( "1" ) ) {
            return "Yes";
        }
        
        return "No";
    }
    
    /**
     * Reads the style names that addHighlightClasses stored for one field of a record. More than
     * one name uses the combined class; a single name gives "class='NAME '" with a trailing space,
     * and none gives "".
     */
    public static String getColorCodeClass( Request pRequest, Integer pField, Hashtable pRecord ) {
        String css = "";
        
        if ( pRequest != null ) {
            Vector vHighlight = (Vector)pRecord.get( COLOR_CODE_KEY + pField );

            String attr = "";
            
            if ( vHighlight != null && vHighlight.size() > 1 ) {
                return getCombinedClass( pRequest, vHighlight );
            }
            
            // This loop sees at most one element, since longer lists returned above.
            for ( int i = 0; vHighlight != null && i < vHighlight.size(); i++ ) {
                attr = vHighlight.elementAt( i ) + " " + attr;
            }
            
            if ( attr.length() > 0 ) {
                css = "class='" + attr + "'";
            }
        }
        
        return css;
    }
    
    // puts color code styles into request for use with CSS sub
    public static void putColorCodeStyles( Request pRequest ) {
        // get all the color codes, and cache them
        BugManager manager = ContextManager.getBugManager( pRequest );

        // Built once per context and reused until process() removes the cached style list.
        String styles = (String)styleCache.get( "stylelist_" + manager.mContextId );
        
        if ( styles == null ) {
            Hashtable colorCodes = manager.getColorCodeList();
            Hashtable sorted = new Hashtable();

            Enumeration entries = colorCodes.elements();

            while ( entries.hasMoreElements() ) {
                ColorCodeStruct code = (ColorCodeStruct)entries.nextElement();

                for ( int i = 0; i < code.mCodes.size(); i++ ) {
                    Hashtable entry = (Hashtable)code.mCodes.elementAt( i );
                    
                    // Rules from every field are grouped by their Integer priority; each entry is
                    // tagged in place with its index, type and field, which applyColorCodes,
                    // testColorCodeRule and addHighlightClasses read later.
                    Integer priority = (Integer)entry.get( "priority" );

                    Vector vOrdered = (Vector)sorted.get( priority );

                    if ( vOrdered == null ) {
                        vOrdered = new Vector();
                    }

                    // tag the entry with its index, type and field
                    entry.put("ccs_index", "" + i);
                    entry.put("mType", code.mType);
                    entry.put("mField", code.mField);
                    
                    vOrdered.addElement( entry );

                    sorted.put( priority, vOrdered );
                }
            }
            
            styles = "";
            
            SortedEnumeration sortedEntries = new SortedEnumeration( sorted.keys(), true ); 

            //to ensure we get the styles in priority order
            while ( sortedEntries.hasMoreElements() ) {
                Integer priority = (Integer)sortedEntries.nextElement();
            
                Vector vEntries = (Vector)sorted.get( priority );
                
                Enumeration e = vEntries.elements();
                
                while ( e.hasMoreElements() ) {
                    Hashtable entry = (Hashtable)e.nextElement();

                    if (!entry.isEmpty()) {
                        // Example: context 2, field 5, row 0, priority 50 gives class
                        // CCSTYLE2_5_0_P50, the same name that addHighlightClasses builds when a
                        // rule matches.
                        String name = "CCSTYLE" + manager.mContextId + "_" + entry.get("mField") + "_" + entry.get("ccs_index") + "_P" + priority;
                        
                        String color = ( String )entry.get( "color" );
                        
                        // An empty color adds no background, and extra CSS with its own
                        // background-color: suppresses the color setting.
                        if ( color.length() > 0 ) {
                            String c = color.matches("\\p{XDigit}+") ? "#" : "";
                            color = "background-color: " + c + color + ";";
                        }

                        if ( getValueString( entry, "css" ).indexOf( "background-color:" ) >= 0 ) {
                            color = "";
                        }
                        
                        // Each rule covers the bare class and table cells, including cells inside
                        // menurow1 and menurow2 rows.
                        String css = "." + name + ", TD." + name + ", TR.menurow1 TD." + name + ", TR.menurow2 TD." + name + " { " + escapeStyle(color + entry.get("css")) + " }";

                        styles += "\n  " + css;
                    }
                }
            }
            styleCache.put("ccsByPriority_" + manager.mContextId, sorted);
            styleCache.put( "stylelist_" + manager.mContextId, styles );
        }
        
        // The block keeps a <SUB COLORCODE_COMBOS> placeholder, which putColorCodeCombos fills
        // with the combined-class rules.
        pRequest.mLongTerm.put( "COLORCODE_CSS", "\n<style type=\"text/css\">" + styles + "\n<SUB COLORCODE_COMBOS></style>" );
    }
    
    // applies styles to the bugs
    public static void applyColorCodes( Request pRequest, BugStruct pBug, Hashtable pClasses, boolean pInactive ) {
        // Tests every cached rule against one bug and adds matching style names to pClasses;
        // inactive bugs are skipped, and nothing happens until putColorCodeStyles has built the
        // priority table for the bug's context.
        if (pInactive) {
            return;
        }

        Hashtable sorted = (Hashtable)styleCache.get("ccsByPriority_" + pBug.mContextId);

        if (sorted == null) {
            return;
        }

        SortedEnumeration sortedEntries = new SortedEnumeration(sorted.keys());
        
        while (sortedEntries.hasMoreElements()) {
            Integer priority = (Integer)sortedEntries.nextElement();

            Vector vEntries = (Vector)sorted.get(priority);
            
            Enumeration e = vEntries.elements();
            
            while (e.hasMoreElements()) {
                Hashtable entry = (Hashtable)e.nextElement();
        
                if (!entry.isEmpty()) {
                    // Each rule is compared with the bug's value for the rule's own field, read
                    // through getColumnValue.
                    testColorCodeRule(pRequest, entry , pBug.getColumnValue( pRequest, (Integer)entry.get("mField")), pClasses, priority);
                }
            }
        }
    }

    /**
     * Compares one rule against a bug value according to the rule type, calling
     * addHighlightClasses on a match. The ID/PARENT test comes before the number test, so those
     * fields always use long comparison.
     */
    public static void testColorCodeRule(Request pRequest, Hashtable colorCode, Object check, Hashtable pClasses, Integer priority) {
        BugManager manager = ContextManager.getBugManager(pRequest);
        int type = ((Integer)colorCode.get("mType")).intValue();
        Integer field = (Integer)colorCode.get("mField");

        // prep custom field value
        if ( field.intValue() > 100 ) {
            UserField tField = manager.getField( field.intValue() - 100 );

            // A custom-field rule is ignored when the field is gone or its type no longer matches
            // the rule's type. Custom dates arrive as millisecond strings and numbers as text, so
            // both are converted first; an unparsable number becomes "0".
            if ( tField == null || tField.mType != type ) {
                return;
            }

            if ( type == 5 ) { // date
                try {
                    check = new Date(Long.parseLong(check + ""));
                } catch (Exception ex) {
                    check = null;
                }
            } else if ( type == 4 ) { // number
                try {
                    check = new Double(check + "");
                } catch (Exception ex) {
                    check = "0";
                }
            }
        }
        
        // Case-insensitive substring match: a rule "bug" matches "Big BUG here".
        if ( type == 1 || type == 3) { // String or text area
            Object v = colorCode.get("value");
            
            if ((check + "").toLowerCase().indexOf((v + "").toLowerCase()) > -1) {
                addHighlightClasses(pRequest, colorCode, pClasses, priority);
            }
        } else if ( field.equals( MainMenu.ID ) || field.equals( MainMenu.PARENT ) ) {
            // the checked value may be a unique id, so it is translated into the database id before comparing
            Long val1 = new Long(colorCode.get("value1") + "");
            Long val2 = new Long(-1);
            
            try {
                val2 = new Long(colorCode.get("value2") + "");
            } catch (Exception ex) {
            }

            Long check2 = null;

            try {
                check2 = new Long(check+"");
            } catch (Exception ex) {
                    // check to see if we can get a valid translation
                String ch2 = ModifyBug.getIdByUniqueId(""+check, manager.mContextId);
                    
                if (!ch2.equals(""+check)) {
                    check2 = new Long(ch2);
                }
            }
            
            if (FilterStruct.complexFieldLongPass(check2 , val1, Integer.parseInt(colorCode.get("op1") + ""), val2, Integer.parseInt(colorCode.get("op2") + ""), Integer.parseInt(colorCode.get("andOr") + ""))) {
                addHighlightClasses(pRequest, colorCode, pClasses, priority);
            }
        } else if ( type == 4) { // number
            // A second bound of "" fails to parse and stays null, leaving only the first
            // condition.
            Double val1 = new Double(colorCode.get("value1") + "");
            Double val2 = null;

            try {
                val2 = new Double(colorCode.get("value2") + "");
            } catch (Exception ex) {
            }

            if (FilterStruct.complexFieldDoublePass(new Double( ( check + "" ) ).doubleValue(), val1, Integer.parseInt(colorCode.get("op1") + ""), val2, Integer.parseInt(colorCode.get("op2") + ""), Integer.parseInt(colorCode.get("andOr") + ""))) {
                addHighlightClasses(pRequest, colorCode, pClasses, priority);
            }
        } else if ( type == 5 ) { // date
            RelativeDate val1 = (RelativeDate) colorCode.get("value1");
            RelativeDate val2 = null;

            try {
                val2 = (RelativeDate) colorCode.get("value2");
            } catch (Exception ee) {
            }
            
            // Dates are compared in the time zone of the session's user profile.
            TimeZone tz = ModifyBug.getTimeZone((UserProfile)pRequest.mLongTerm.get("userProfile") ); 

            if (FilterStruct.checkDate(val1, val2, Integer.parseInt(colorCode.get("op1") + ""), Integer.parseInt(colorCode.get("op2") + ""), Integer.parseInt(colorCode.get("andOr") + ""), (Date) check, tz)) {
                addHighlightClasses(pRequest, colorCode, pClasses, priority);
            }
        } else if ( type == 8 ) { // boolean
            String val = (String)colorCode.get( "value" );

            // A checkbox rule matches the exact stored string, and an unset value (null) counts as
            // "off".
            if ( val.equals( check ) || ( check == null && val.equals( "off" ) ) ) {
                addHighlightClasses( pRequest, colorCode, pClasses, priority );
            }
        } else if ( type == 2 || type == 6 ) { // list or user list
            Vector v = (Vector)colorCode.get( "value" );
            Vector v2 = (Vector)colorCode.get( "groupValue" );

            // A user matches when listed by login, or when CURRENT_USER is listed and the value
            // equals the requesting login.
            if ( v != null && !v.isEmpty() ) { // user list
                if ( v.contains( "" + check ) ) {
                    addHighlightClasses(pRequest, colorCode, pClasses, priority);
                } else if ( v.contains( "CURRENT_USER" ) ) {
                    String login = pRequest.getAttribute( "login" );

                    if ( login.equals( "" + check ) ) {
                        addHighlightClasses(pRequest, colorCode, pClasses, priority);
                    }
                }
            }

            // Group rules look up the value as a login and match when that user is in a listed
            // group or, for CURRENT_GROUP, shares any group with the viewer. Repeated matches are
            // harmless because addHighlightClasses skips duplicate names.
            if ( v2 != null && !v2.isEmpty() ) { // group list
                // get the profile for this user and check for this group as a member
                UserProfile profile = manager.getUserProfile( "" + check );
                
                if ( profile != null ) {
                    Vector profGroups = profile.getGroups();
                    
                    Enumeration e = v2.elements();
                    
                    while (e.hasMoreElements()) {
                        String group = (String)( e.nextElement() );
                        
                        if (profGroups.contains(group)) {
                            addHighlightClasses(pRequest, colorCode, pClasses, priority);
                        } else if (group.equals("CURRENT_GROUP")) {
                            Vector tCurrentUserGroups = (Vector) pRequest.mLongTerm.get("group");
                            
                            if (tCurrentUserGroups != null) {
                                Enumeration cu = tCurrentUserGroups.elements();
                                
                                while (cu.hasMoreElements()) {
                                    String cug = (String)(cu.nextElement());
                                    
                                    if (profGroups.contains(cug)) {
                                        addHighlightClasses(pRequest, colorCode, pClasses, priority);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the rule's style class against each field it highlights; whole-row rules use every
     * field key instead of the chosen ones.
     */
    public static void addHighlightClasses( Request pRequest, Hashtable pEntry, Hashtable pClasses, Integer priority ) {
        int id = ContextManager.getContextId( pRequest );

        String name = "CCSTYLE" + id + "_" + pEntry.get("mField") + "_" + pEntry.get("ccs_index") + "_P" + priority;
        
        Vector vHighlight = (Vector)pEntry.get( "highlightFields" );
        
        if ( vHighlight == null ) {
            vHighlight = new Vector();
        }
        
        if ((pEntry.get("wholeRow") + "").equals("1")) {
            vHighlight = getAllHighlightFieldKeys(ContextManager.getContextId(pRequest));
        }

        Enumeration e = vHighlight.elements();
        
        while ( e.hasMoreElements() ) {
            String field = "" + e.nextElement();

            // Keys are built from the field's string form, so Integer and String field ids both
            // end up under the same "COLORCODE<id>" key.
            String key = COLOR_CODE_KEY + field;
            
            Vector value = (Vector)pClasses.get( key );
            
            if ( value == null ) {
                value = new Vector();
            }
            
            if ( !value.contains( name ) ) {
                value.addElement( name );
                
                pClasses.put( key, value );
            }
        }
    }
    
    /**
     * Joins several style names into one class: [CCSTYLE2_5_0_P50, CCSTYLE2_7_1_P10] gives
     * CCSTYLE2_5_0_P50_CCSTYLE2_7_1_P10. Its CSS is built once per context and name, and its rule
     * is appended to the context's "css" text.
     */
    public static String getCombinedClass( Request pRequest, Vector classes ) {
        String name = "" + classes.elementAt(0);

        for ( int i = 1; classes != null && i < classes.size(); i++ ) {
            name += "_" + classes.elementAt( i );
        }

        BugManager manager = ContextManager.getBugManager( pRequest );
        
        Hashtable cssFlag = (Hashtable)comboCssCache.get( manager.mContextId + "" );
        
        if ( cssFlag == null ) {
            cssFlag = new Hashtable();
        }
        
        if ( cssFlag.get( name ) == null ) {
            String css = "";

            for ( int i = 0; classes != null && i < classes.size(); i++ ) {
                // get color code css and look for it
                String temp = (String) classes.elementAt( i );
                // Each name splits on "_": "CCSTYLE2_5_0_P50" yields prefix, field 5, row 0; the
                // current rule is then read from the stored struct for that field.
                StringTokenizer tk = new StringTokenizer( temp, "_");
        
                // skip the style name prefix
                tk.nextToken();
        
                Integer field = new Integer( tk.nextToken() );

                int index = Integer.parseInt(tk.nextToken());

                Hashtable entry = (Hashtable)( manager.getColorCode( field ).mCodes.elementAt( index ) );
                
                String color = (String)entry.get( "color" );
    
                if ( color.length() > 0 ) {
                    String c = color.matches("\\p{XDigit}+") ? "#" : "";
                    color = "background-color: " + c + color + ";";
                }

                if ( getValueString( entry, "css" ).indexOf( "background-color:" ) >= 0 ) {
                    color = "";
                }

                // prepend this css to what we have, so that css declared for earlier values overwrites
                // css from above in a particular combo
                css = escapeStyle( color + entry.get( "css" ) ) + css;
            }
            
            cssFlag.put( name, css );
            
            String oldCss = (String)cssFlag.get( "css" );
            
            if ( oldCss == null ) {
                oldCss = "";
            }
            
            cssFlag.put( "css", oldCss + buildComboRule( name, css ) );

            comboCssCache.put( manager.mContextId + "", cssFlag );
        }
        
        return "class='" + name + "'";
    }
    
    public static String buildComboRule( String name, String css ) {
        String rule = "\n  ." + name + ", TD." + name + ", TR.menurow1 TD." + name + ", TR.menurow2 TD." + name + " { " + css + " }";
        
        return rule;
    }
    
    /**
     * Fills the <SUB COLORCODE_COMBOS> placeholder; when no combined class has been built for this
     * context, nothing is set.
     */
    public static void putColorCodeCombos( Request pRequest ) {
        int id = ContextManager.getContextId( pRequest );
        
        Hashtable flag = (Hashtable)comboCssCache.get( id + "" );
        
        if ( flag != null ) {
            pRequest.mCurrent.put( "COLORCODE_COMBOS", flag.get( "css" ) );
        }
    }

    /**
     * Wraps only the combined-class rules in a style element, or returns "" when none exist for
     * this context.
     */
    public static String getColorCodeStyleBlock(Request pRequest) {
        int id = ContextManager.getContextId(pRequest);
        
        Hashtable flag = (Hashtable)comboCssCache.get(id + "");
        
        if (flag != null) {
            return "\n<style type=\"text/css\">" + (String) flag.get("css") + "\n<SUB COLORCODE_COMBOS></style>";
        } else {
            return "";
        }
    }

    // returns a vector of Strings and Integers as their values, which correspond to field values in the system
    public static Vector getAllHighlightFieldKeys( int contextId ) {
        Vector v = new Vector();
        
        for ( int i = 0; i < 29; i++ ) {
            v.addElement( new Integer( i ) );
        }
        
        BugManager manager = ContextManager.getBugManager( contextId );
        
        Enumeration users = manager.getFieldTable().elements();
        
        while ( users.hasMoreElements() ) {
            UserField field = (UserField)users.nextElement();
            v.addElement( "" + ( field.mId + 100 ) );
        }
        
        return v;
    }

    // returns true if there are no error messages in the array
    private static boolean isNoErrors( String[] pError ) {
        for (int i = 0; i < pError.length; i++) {
            if (pError[ i ] != null) {
                return false;
            }
        }

        return true;
    }
    
    // returns hashtable with values from passback vars
    private static Hashtable readCodeRow( int index, ColorCodeStruct tColorCode, String[] error, Request pRequest ) {
        return readCodeRowAt( index, tColorCode, error, pRequest, false );
    }
    
    // the error array is checked at slot 1 when editing, while the passback vars are read with the given index
    private static Hashtable readCodeRowAt( int index, ColorCodeStruct tColorCode, String[] error, Request pRequest, boolean editIndex ) {
        Hashtable entry = new Hashtable();

        int errorIndex = editIndex ? 1 : index;

        String message = error[errorIndex];

        if ( message == null ) {
            return null;
        }
            
        entry.put("errorMessage", message);

        entry.put("color", pRequest.getAttribute("color" + index));

        entry.put("css", pRequest.getAttribute("css" + index));
            
        entry.put("op1", pRequest.getAttribute("value" + index + "Op"));
        entry.put("op2", pRequest.getAttribute("value" + index + "_2Op"));
        entry.put("andOr", pRequest.getAttribute("value" + index + "AndOr"));

        String wholeRow = "0";

        if (pRequest.mCurrent.get("wholeRow" + index) != null) {
            wholeRow = "1";
        }

        entry.put("wholeRow", wholeRow);

        // mType is unboxed here, so the struct's type must already be set, as the add branch does
        // before any error can occur.
        int type = tColorCode.mType;

        if ( type == 1 || type == 3 ) { // String or textarea
            entry.put( "value", pRequest.getAttribute( "value" + index ) );
        } else if ( type == 6 || type == 2 ) { // userlist or list
            entry.put( "value1", pRequest.getAttribute( "value" + index ) );
            entry.put( "value2", pRequest.getAttribute( "value" + index + "_2" ) );
        } else if ( type == 4 || type == 5 ) { // date or number
            entry.put( "value1", pRequest.getAttribute( "value" + index ) );
            entry.put( "value2", pRequest.getAttribute( "value" + index + "_2" ) );
        }

        return entry;
    }

    /**
     * Gives "" for a null entry or a missing key, so callers can compare with "" without null
     * checks.
     */
    public static String getValueString(Hashtable pEntry, Object pKey) {
        String value = "";

        if (pEntry != null && pEntry.get(pKey) != null) {
            value = "" + pEntry.get(pKey);
        }

        return value;
    }

    // encodes a value for use as HTML text or inside a quoted attribute
    private static String escapeHtml(Object pValue) {
        String value = "" + pValue;
        StringBuffer sb = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);

            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(ch);
            }
        }

        return sb.toString();
    }

    // writes '<' as a CSS escape so declarations cannot end the enclosing style element
    private static String escapeStyle(String pCss) {
        // The trailing space ends the CSS hex escape: "a<b" becomes "a\3c b".
        return pCss.replace("<", "\\3c ");
    }

    /**
     * A missing entry or missing wholeRow value throws inside the try and yields "".
     */
    private static String getCheckedAttribute(Hashtable entry) {
        String tChecked = "";
        
        try {
            tChecked = entry.get("wholeRow").equals("1") ? "checked" : "";
        } catch (Exception ex) {
        }

        return tChecked;
    }

    /**
     * Built-in fields are named from the title table; a custom field that cannot be found is
     * reported and labelled generically instead.
     */
    private static String getFieldLabel( Integer field, int contextId ) {
        String label = "";

        if ( field != null ) { // null check, paranoia!
            try {
                if ( field.intValue() <= 29 ) {
                    label = " <SUB sColorCodeFor> " + MainMenu.mTitleTable.get( field );
                } else {
                    try {
                        label = " <SUB sColorCodeFor> " + ContextManager.getBugManager( contextId ).getField( field.intValue() - 100 ).mName;
                    } catch ( Exception e ) {
                        ExceptionHandler.handleException(e);
                        label = " <SUB sColorCodeFor> <SUB sCustomField>";
                    }
                }
            } catch ( Exception e ) {
                ExceptionHandler.handleException(e);
            }
        }
        
        return label;
    }
}
