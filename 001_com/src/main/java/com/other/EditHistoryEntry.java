package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class lets a user edit an entry of a bug's history trail.  The changes
 * are written back into the stored bug and recorded in logs/editHistory.log.
 */
public class EditHistoryEntry implements Action {
    // Fields which can not be edited in a historical entry
    public static Vector IGNORE_FIELDS = new Vector();

    // Fields which are compared directly against the edited entry instead of
    // being carried over to the next entry
    public static Vector NON_TRACE_FIELDS = new Vector();

    static {
        // These fields are skipped by both update loops and hidden in the edit form.
        IGNORE_FIELDS.addElement(MainMenu.ID);
        IGNORE_FIELDS.addElement(MainMenu.ENTEREDDATE);
        IGNORE_FIELDS.addElement(MainMenu.ENTEREDBY);
        IGNORE_FIELDS.addElement(MainMenu.DATELASTMODIFIED);
        IGNORE_FIELDS.addElement(MainMenu.LASTMODIFIEDBY);
        IGNORE_FIELDS.addElement(MainMenu.ATTACHMENTS);
        IGNORE_FIELDS.addElement(MainMenu.ELAPSEDTIME);
        IGNORE_FIELDS.addElement(MainMenu.REJECTEDCOUNT);
        IGNORE_FIELDS.addElement(MainMenu.RANK);
        IGNORE_FIELDS.addElement(MainMenu.FIRSTDESCRIPTION);
        IGNORE_FIELDS.addElement(MainMenu.LASTDESCRIPTION);
        IGNORE_FIELDS.addElement(MainMenu.SEARCHSTRING);

        // These fields are compared against the edited entry and never carried into the next
        // entry.
        NON_TRACE_FIELDS.addElement(MainMenu.ASSIGNEDTO);
        NON_TRACE_FIELDS.addElement(MainMenu.STATUS);
        NON_TRACE_FIELDS.addElement(MainMenu.REQUESTEDDUEDATE);
        NON_TRACE_FIELDS.addElement(MainMenu.ACTUALCOMPLETIONDATE);
        NON_TRACE_FIELDS.addElement(MainMenu.DESCRIPTION);
    }

    /**
     * This method will handle changing the data for this entry.  The submitted
     * values are read into the bug, the changes are applied to the stored bug
     * and the bug is displayed again.  On an error the submit page is shown.
     */
    public void doSave(Request request, BugStruct bug, long id, int index)
        throws Exception {
        ContextManager.getBugManager(request);
        // When no status was submitted, the bug's current status is used.
        String status = (String) request.mCurrent.get("mStatus");
        if (status == null) {
            status = bug.mCurrentStatus;
        }

        // Get the basic field data
        Vector fields = new Vector();
        Vector users = new Vector();
        try {
            SubmitBug.populateBugStruct(bug, request, status, false, fields, users);
        }
        catch (Exception e) {
            if (e.getMessage() != null) {
                request.mCurrent.put("errorMessage", e.getMessage());
            }
            ExceptionHandler.handleException(e);
            request.mCurrent.put("page", "com.other.SubmitBug");
            return;
        }

        performUpdate(request, bug, id, index);

        request.mCurrent.put("page", "com.other.ViewBug");
        request.mCurrent.put("bugId", id + "");
        request.mCurrent.put("errorMessage", "<center><b>Updated Entry [" + (index + 1) + "]</b></center>");
        request.mCurrent.remove(ConfigInfo.EDIT_HISTORY_ENTRY);
        request.mCurrent.remove(ConfigInfo.NO_WORKFLOW);
        request.mCurrent.remove(ConfigInfo.ALT_FIELD_CONTROL);
        HttpHandler.getInstance().processChain(request);
    }

    /**
     * Update the entry received by comparing the submitted values against
     * the edited entry and storing the changed bug.
     */
    public static void performUpdate(Request request, BugStruct updatedBug, long id, int index) throws Exception {
        // The submitted values come from the last history entry and the values being edited from
        // the entry at index. The changes are written into a freshly loaded copy of the bug, so
        // updatedBug itself is never stored.
        BugEntry updatedEntry = (BugEntry)updatedBug.mBugHistory.lastElement();
        BugEntry updatedNote = (BugEntry)updatedBug.mBugHistory.elementAt(index);
        BugStruct bug = ContextManager.getBugManager(request).loadBug(id);

        System.out.println("\n\n***Editing History Trail:");
        StringBuffer editHistory = new StringBuffer();

        // Update all traced fields that have changed
        for (int jj = 2; jj < 29; jj++) {
            Integer intJJ = new Integer(jj);
            if (IGNORE_FIELDS.contains(intJJ) || NON_TRACE_FIELDS.contains(intJJ)) {
                continue;
            }

            Object newValue = updatedEntry.getTraceField(intJJ);
            Object origValue = updatedNote.getTraceField(intJJ);
            // Traced fields are written whenever a value was submitted, even if it equals the
            // original, because updateTraceField also adjusts the following entry.
            if (newValue != null) {
                System.out.println(MainMenu.mFieldNameTable.get(intJJ) + " changed to: [" + newValue + "]");
                editHistory.append(updateTraceField(bug, index, intJJ, newValue, origValue));
            }
        }

        // Update all fields that have changed (non traced)
        for (int jj = 0; jj < NON_TRACE_FIELDS.size(); jj++) {
            Integer intJJ = (Integer)NON_TRACE_FIELDS.elementAt(jj);

            Object newValue = updatedEntry.getTraceField(intJJ);
            Object origValue = updatedNote.getTraceField(intJJ);
            // Non-traced fields are written only when they differ. A null new value counts as a
            // change only for the two date fields, so clearing a date is kept while clearing any
            // other field is ignored.
            if (((newValue != null) && !newValue.equals(origValue)) ||
                ((newValue == null) && (origValue != null) &&
                    (intJJ.equals(MainMenu.REQUESTEDDUEDATE) || intJJ.equals(MainMenu.ACTUALCOMPLETIONDATE)))) {
                System.out.println(MainMenu.mFieldNameTable.get(intJJ) + " changed to: [" + newValue + "]");
                editHistory.append(updateTraceField(bug, index, intJJ, newValue, origValue));
            }
        }

        // Update all user fields that have changed
        Hashtable userFields = (Hashtable)ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.FIELDS);
        BugManager manager = ContextManager.getBugManager(request);
        for (Enumeration enu = userFields.elements(); enu.hasMoreElements(); ) {
            int prevEntry = index - 1;
            String fieldId = (String)enu.nextElement();
            UserField field = manager.getField(fieldId);

            Object newValue = updatedEntry.getUserField(updatedBug, field.mId);
            Object origValue = updatedNote.getUserField(updatedBug, field.mId);
            // A type 8 field that was cleared is recorded as "off" so that the clearing is not
            // skipped below.
            if ((field.mType == 8) && (newValue == null) && (origValue != null)) {
                newValue = "off";
            }
            // Skips unchanged values, and empty strings where the entry had no value at all.
            if ((newValue == null) ||
                (newValue.equals(origValue)) ||
                ((newValue.toString().length() == 0) && (origValue == null))) {
                continue;
            }

            System.out.println(fieldId + " changed to: [" + newValue + "]");
            editHistory.append(updateUserField(bug, index, field, newValue, origValue));
        }

        // Add a note about the update and store the bug
        if (editHistory.toString().length() > 0) {
            BugEntry entry = (BugEntry)bug.mBugHistory.elementAt(index);
            String origNotes = "";
            if (entry.mNotes != null) {
                // Text from a previous "Edited by" stamp onward is dropped, so repeated edits
                // replace the stamp instead of stacking it. For example, "Fixed\r\nEdited by a on
                // X" keeps "Fixed\r\n" plus the new stamp. Notes with no stamp get a line break
                // before the stamp.
                int spot = entry.mNotes.indexOf("Edited by");
                if (spot == -1) {
                    origNotes = entry.mNotes + "\r\n";
                }
                else {
                    origNotes = entry.mNotes.substring(0, spot);
                }
            }

            entry.mNotes = origNotes + "Edited by " + request.getAttribute("login") + " on " +
                                         ModifyBug.fixHistoryDate(new Date(), null);

            // Update the log file with details about the update
            updateLog(request, bug, index + 1, editHistory.toString());
            manager.storeBug(bug);
        }
    }

    /**
     * Method to update a main trace field.
     */
    public static String updateTraceField(BugStruct bug, int entry, Integer id, Object newValue, Object origValue)
        throws Exception {
        BugEntry note = (BugEntry)bug.mBugHistory.elementAt(entry);

        if (newValue == null) {
            note.setTraceField(bug.mContextId, id, null, false);
        }
        else if (newValue instanceof Date) {
            note.setTraceField(bug.mContextId, id, ((Date)newValue).getTime() + "", false);
        }
        else {
            note.setTraceField(bug.mContextId, id, newValue.toString(), false);
        }

        // If this isn't a non tracing field, check for duplicate values in next sequential entry
        if (!NON_TRACE_FIELDS.contains(id) && (entry + 1 != bug.mBugHistory.size())) {
            // Reset the original value for the next Entry
            BugEntry nextTrace = (BugEntry)bug.mBugHistory.elementAt(entry + 1);
            if (nextTrace.getTraceField(id) == null) {
                if (origValue instanceof Date) {
                    origValue = ((Date)origValue).getTime() + "";
                }
                if (origValue == null) {
                    if (id.equals(MainMenu.ACTUALHOURS) || id.equals(MainMenu.ESTIMATEDHOURS) || id.equals(MainMenu.PERCENTCOMPLETE) || id.equals(MainMenu.PARENT)) {
                        origValue = "0";
                    }
                    else {
                        origValue = "";
                    }
                }
                nextTrace.setTraceField(bug.mContextId, id, origValue.toString(), false);
            }
            else if (newValue.equals(nextTrace.getTraceField(id))) {
                nextTrace.setTraceField(bug.mContextId, id, null, false);
                entry++;
            }
        }

        // If this is the last entry, set the appropriate field in the bugstruct
        if ((entry == bug.mBugHistory.size() - 1) && !id.equals(MainMenu.DESCRIPTION)) {
            Field field = (Field)MainMenu.mFieldTable.get(id);
            // newValue is stored as given, so a Date stays a Date here, while the entry holds its
            // millisecond string.
            field.set(bug, newValue);
        }
        // This text is appended to the edit log.
        return "Field:     " + MainMenu.mFieldNameTable.get(id) + "\r\n" +
               "Old Value: " + origValue + "\r\n";
    }

    /**
     * Method to update a user defined field.
     */
    public static String updateUserField(BugStruct bug, int entry, UserField field, Object newValue, Object origValue) {
        BugEntry note = (BugEntry)bug.mBugHistory.elementAt(entry);
        // newValue is never null here, because performUpdate skips null user values.
        note.setUserField(field, newValue.toString());

        // Carry the old value over if the field is neither cumulative nor a comment field
        if (!field.mCumulative && !field.mCommentField) {
            // If this isn't the last entry, check for duplicate values in next sequential entry
            if (entry + 1 != bug.mBugHistory.size()) {
                // Reset the original value for the next Entry
                BugEntry nextTrace = (BugEntry)bug.mBugHistory.elementAt(entry + 1);
                // The same carry-over rule as updateTraceField. A missing original becomes ""
                // except for types 2 and 6, which are left unset.
                if (nextTrace.getUserField(bug, field.mId) == null) {
                    // field types 2 and 6 keep a missing value as null
                    if ((origValue == null) && (field.mType != 2) && (field.mType != 6)) {
                        origValue = "";
                    }
                    if (origValue != null) {
                        nextTrace.setUserField(field, origValue.toString());
                    }
                }
                else if (newValue.equals(nextTrace.getUserField(bug, field.mId))) {
                    nextTrace.mUserFields.remove(new Integer(field.mId));
                    entry++;
                }
            }
        }
        else {
            // Each entry of a cumulative field holds its own amount, and the bug keeps the total
            // over all entries. Non-numeric or missing amounts are skipped: "2", "3.5" and nothing
            // give "5.5".
            if (field.mCumulative) {
                double total = 0.0;
                for (int ii = 0; ii < bug.mBugHistory.size(); ii++) {
                    BugEntry tmpEntry = (BugEntry)bug.mBugHistory.elementAt(ii);
                    try {
                        total = total + new Double((String)tmpEntry.getUserField(bug, field.mId)).doubleValue();
                    }
                    catch (Exception e) {
                        // no op
                    }
                }
                bug.mUserFields.put(new Integer(field.mId), total + "");
            }
        }

        // If this is the last entry, set the appropriate field in the bugstruct.
        if ((entry == bug.mBugHistory.size() - 1) && !field.mCumulative) {
            bug.setUserField(field, newValue.toString());
        }

        if (field.mCumulative && (origValue == null)) {
            origValue = "0";
        }
        // field type 5 holds a time in milliseconds
        if (field.mType == 5) {
            // If the old value is missing or not a number, it is logged as it was.
            try {
                origValue = (new Date(Long.parseLong(origValue.toString()))) + "";
            }
            catch (Exception e) {
                // no op
            }
        }
        return "Field:     " + field.mName + "\r\n" +
                    "Old Value: " + origValue + "\r\n";
    }

    /**
     * This method handles displaying the edit user interface.  If the user
     * submits data, it passes the data off to doSave.
     */
    public void process(Request request) {
        // Editing requires the global property allowEditingOfHistoricalEntries and a session that
        // is not read-only.
        if (ContextManager.getGlobalProperties(request).get("allowEditingOfHistoricalEntries") == null
                || request.mLongTerm.get("READONLY") != null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "No Permission");
            return;
        }
        BugManager manager = ContextManager.getBugManager(request);

        // Get the bug Id and the entry to edit
        long id = Long.parseLong(request.getAttribute("id"));
        int entry = Integer.parseInt(request.getAttribute("entry"));
        AjaxWhoWhatUpdate who = AjaxWhoWhatUpdate.getInstance(manager.mContextId);
        who.addToRequest(request, "Edit");
        request.mCurrent.put("id", id + "");
        request.mCurrent.put("entry", entry + "");

        // Get the bug and the entry to edit
        BugStruct bug;
        BugEntry note;
        try {
            bug = manager.loadBug(id);
            // An entry index outside the history throws here and is handled by the catch below.
            note = (BugEntry)bug.mBugHistory.elementAt(entry);
            Hashtable table = new Hashtable();
            table.put(new Integer(3), "Text1");
            Hashtable table2 = (Hashtable)table.clone();
            for (Enumeration enu = table2.keys(); enu.hasMoreElements(); ) {
                table2.put(enu.nextElement(), "Text2");
            }

            // Get the bug representing the bug entry passed.  If there
            // wasn't an entry for a field, it takes the data it finds
            // in previous entries.
            bug = getBugRepresentingBugEntry(request, bug, note, entry);

            // Do save
            if ("save".equals(request.getAttribute("action"))) {
                // Saves against the rebuilt bug, whose history entry at this index has been filled
                // from earlier entries.
                doSave(request, bug, id, entry);
            }
            // Continue to show page, telling user to edit this entry
            else {
                // These flags switch the page into history-edit mode; doSave removes them again
                // after saving.
                request.mCurrent.put(ConfigInfo.EDIT_HISTORY_ENTRY, "1");
                request.mCurrent.put(ConfigInfo.NO_WORKFLOW, "1");
                request.mCurrent.put(ConfigInfo.ALT_FIELD_CONTROL, getAltFieldControl(request));
                ModifyBug.setupBugDetailTable(bug, request);
                UserProfile profile = (UserProfile)request.mLongTerm.get("userProfile");
                // Entries are shown 1-based.
                String result = "<tr><td><b>Editing Historical Entry:</b> </td><td><SUB sBug> " + Project.getUniqueProjectId(bug) + ", Entry [" + (entry + 1) + "]" +
                                "</td></tr>\r\n" +
                                "<tr><td><b><SUB sDateModified>:</b> </td><td>" + ModifyBug.fixHistoryDate(note.mWhen, profile) + "</td></tr>\r\n" +
                                "<tr><td><b><SUB sModifiedBy>:</b> </td><td>" + note.mWho + "</td></tr>";
                request.mCurrent.put("entryInfo", result);
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * This method repackages the bug entry as a bug struct for editing and
     * use by other methods.  All of the traced fields which did not have
     * data available for that particular entry are set with the data from
     * the previous entries.  The completed note then replaces the original
     * entry in the bug's history.
     */
    public static BugStruct getBugRepresentingBugEntry(Request request, BugStruct bug, BugEntry note, int entry)
        throws Exception {
        // Go through each of the traced fields and set them if they are not yet
        // set.
        for (int ii = 2; ii < 29; ii++) {
            Integer intKey = new Integer(ii);
            Field field = (Field)MainMenu.mFieldTable.get(intKey);
            Field noteField = (Field)MainMenu.mHistoryFieldList.get(intKey);
            getFieldForBugFromBugEntry(request, bug, note, field, noteField, entry);
        }

        // Check user fields
        if (note.mUserFields == null) {
            note.mUserFields = new Hashtable();
        }
        // The bug starts with only the note's own user values. Missing ones are then filled from
        // earlier entries.
        bug.mUserFields = (Hashtable)note.mUserFields.clone();

        // Go through each of the user defined fields and set them if they are not yet
        // set.
        Hashtable availFields = (Hashtable)ContextManager.getConfigInfo(bug.mContextId).getHashtable(ConfigInfo.FIELDS);
        BugManager manager = ContextManager.getBugManager(bug.mContextId);
        for (Enumeration enu = availFields.elements(); enu.hasMoreElements(); ) {
            int prevEntry = entry - 1;
            UserField field = manager.getField((String)enu.nextElement());

            // If no value yet specified, check previous entries
            if (!field.mCumulative && !field.mCommentField && (bug.getUserField(field) == null)) {
                // If no value is specified, take the most recent value from previous entries
                for ( ; prevEntry >= 0; prevEntry--) {
                    Object value = ((BugEntry)bug.mBugHistory.elementAt(prevEntry)).getUserField(bug, field.mId);
                    if (value != null) {
                        bug.setUserField(field, value.toString());
                        break;
                    }
                }
            }
        }

        // Set user defined field values from newly created bug
        note.mUserFields = (Hashtable)bug.mUserFields.clone();

        // Insert the new entry into the history
        bug.mBugHistory.insertElementAt(note, entry);
        // Delete the old note
        bug.mBugHistory.removeElementAt(entry + 1);
        return bug;
    }

    /**
     * Get the field from the note (if available) and set it in the bug & set
     * current values.
     */
    public static void getFieldForBugFromBugEntry(Request request, BugStruct bug, BugEntry note, Field field, Field noteField, int entry)
        throws Exception {
        if (noteField == null) {
            return;
        }
        // The description has no bug field but is still handled, so its value reaches the form.
        if ((field == null) && !noteField.equals(MainMenu.mHistoryFieldList.get(MainMenu.DESCRIPTION))) {
            return;
        }

        Object value = noteField.get(note);

        // If the field was not specified previously, loop backwards until you get one which
        // has something.
        if (value == null) {
            for (int prevEntry = entry - 1; prevEntry >= 0; prevEntry--) {
                value = noteField.get((BugEntry)bug.mBugHistory.elementAt(prevEntry));
                if (value != null) {
                    // Set the value in the entry we are modifying
                    noteField.set(note, value);
                    break;
                }
            }
        }

        // Check if not null
        if (value != null) {
            // Set the description
            if (noteField.equals(MainMenu.mHistoryFieldList.get(MainMenu.DESCRIPTION))) {
                // The description is passed to the page instead of being set on the bug.
                request.mCurrent.put("prepopulateDescription", value);
            }
            // Set the field if not the description (which doesn't exist in the bug)
            else {
                // Set the current field value
                field.set(bug, value);
            }
        }
    }

    /**
     * This method generates the alternate field control values for
     * generating the UI.
     */
    public static Hashtable getAltFieldControl(Request request) {
        // allow everything but mandatory
        Hashtable altControl = (Hashtable)ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.FIELDCONTROL).clone();
        for (Enumeration enu = altControl.keys(); enu.hasMoreElements(); ) {
            String key = (String)enu.nextElement();
            if (key.indexOf("Mand") != -1) {
                altControl.remove(key);
            }
        }

        // Hide the ignored fields and the history for the user's groups
        Vector groups = (Vector)request.mLongTerm.get("group");
        if (groups != null) {
            BugManager manager = ContextManager.getBugManager(request);
            for (Enumeration enu = groups.elements(); enu.hasMoreElements(); ) {
                Group group = manager.getGroup((String)enu.nextElement());
                for (int kk = 0; kk < IGNORE_FIELDS.size(); kk++) {
                    // Keys have the form groupId-fieldId. Ignored fields and the history are
                    // hidden for every group of the user.
                    altControl.put(group.mGroupId + "-" + IGNORE_FIELDS.elementAt(kk), AdminFieldControl.STATE_HIDDEN);
                }
                altControl.put(group.mGroupId + "-HISTORY", AdminFieldControl.STATE_HIDDEN);
            }
        }
        else {
            for (int kk = 0; kk < IGNORE_FIELDS.size(); kk++) {
                // The "-1-" prefix is used when the session has no groups.
                altControl.put("-1-" + IGNORE_FIELDS.elementAt(kk), AdminFieldControl.STATE_HIDDEN);
            }
            altControl.put("-1-HISTORY", AdminFieldControl.STATE_HIDDEN);
        }
        return altControl;
    }

    public static void updateLog(Request request, BugStruct bug, int entry, String text) {
        try {
            createLogsDir();
            File file = new File("logs/editHistory.log");

            // Open log file as append
            boolean newFile = false;
            // The header is written only when the file did not exist before it was opened.
            if (!file.exists()) {
                newFile = true;
            }

            // Opened in append mode, so earlier records are kept.
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw= new PrintWriter(fos);
            if (newFile) {
                pw.write("NOTE: This file is used to track any changes that are made by users    \r\n");
                pw.write("      when editing an entry in the history trail.  The bug ID, entry   \r\n");
                pw.write("      ID, user ID, date of the change, fields being changed, and field \r\n");
                pw.write("      values before the update are recorded.\r\n\r\n");
            }

            // Write the data to the log
            pw.write("Bug ID:    " + Project.getUniqueProjectId(bug) + "\r\n");
            // The caller passes index+1, so the entry is 1-based here as on the page.
            pw.write("Entry ID:  " + entry + "\r\n");
            pw.write("User:      " + request.getAttribute("login") + "\r\n");
            pw.write("Date:      " + new Date() + "\r\n");
            pw.write(text + "\r\n");
            pw.close();
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    public static File createLogsDir() {
       // The path is relative to the working directory, and only this one level is created.
       File dir = new File("logs");
       if (!dir.exists()) {
          dir.mkdir();
       }
       return dir;
    }
}
