/*
 * Renders the bug table for an anonymous query, using the SetDefinition that AnonQuery stores in
 * the long-term session. It refuses when the ANON config lacks ENABLEBUGQUERY or no SetDefinition
 * exists. It then marks the session read-only and builds the column menu and display attributes
 * from the ANON config. Last it fetches the bug list and generates HTML whose links lead to
 * AnonViewBug.
 */
package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AnonMainMenu implements Action, SecurityOverride {

    public void process(Request request) {
        ConfigInfo info = ContextManager.getConfigInfo(request);
        // config hashtable
        Hashtable hashTable = info.getHashtable(ConfigInfo.ANON);
        if (hashTable.get("ENABLEBUGQUERY") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        // Placed in the long-term map, so the read-only flag outlasts this request.
        request.mLongTerm.put("READONLY", "1");
        request.mCurrent.put("AnonPageTitle", "<SUB sAnonQuery>");

        SetDefinition setDefinition =
                (SetDefinition) request.mLongTerm.get(
                "SetDefinition");

        if (setDefinition == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "No Permission");
            return;
        }

        Vector menu = new Vector(); // headers of column to view
        Hashtable options = new Hashtable();
        if (hashTable.get("RESULTSETLIST") != null) {
            // RESULTSETLIST holds whitespace-separated column names, e.g. "1 2 5" adds three
            // columns; Menu is stored only when this key is present.
            StringTokenizer t = new StringTokenizer((String) hashTable.get("RESULTSETLIST"));
            while (t.hasMoreElements()) {
                menu.addElement((String) t.nextElement());
            }

            request.mLongTerm.put("Menu", menu);
        }
        // Menu holds the same vector, so row columns also appear in it when RESULTSETLIST was set;
        // otherwise they only add RowCheck attributes.
        if (hashTable.get("RowRESULTSETLIST") != null) {
            StringTokenizer t = new StringTokenizer((String) hashTable.get("RowRESULTSETLIST"));
            while (t.hasMoreElements()) {
                String tmp = (String) t.nextElement();
                options.put("RowCheck" + tmp, tmp);
                menu.addElement(tmp);
            }
        }
        if (hashTable.get("ATTRIBUTES") != null) {
            String tmp = hashTable.get("ATTRIBUTES").toString();
            StringTokenizer t = new StringTokenizer(tmp, " ");
            while (t.hasMoreElements()) {
                tmp = t.nextToken();
                // ATTRIBUTES holds space-separated key=value pairs, e.g. "a=1 b=2" gives a→1 and
                // b→2; a token without "=" makes substring throw StringIndexOutOfBoundsException.
                int eqIndex = tmp.indexOf("=");
                options.put(tmp.substring(0, eqIndex), tmp.substring(eqIndex + 1));
            }
        }
        String tmp = (String) request.mCurrent.get("offset");
        if (tmp != null) {
            request.mLongTerm.put("OFFSET", tmp);
        }

        if (request.mCurrent.get("toggleClosed") != null) {
            // Flips the stored filter itself, so the change persists in the session's
            // SetDefinition for later pages.
            setDefinition.mFilterStruct.toggleClosed();
        }

        Vector bugList =
                ContextManager.getBugManager(request).
                getBugList(
                setDefinition,
                request);

        // Subject and description length limits apply only when no user is logged in.
        if ((UserProfile) request.mLongTerm.get(
                "userProfile")
                == null) { // not logged in
            // set the max subject/desc length
            if (hashTable.get("MAXSUBJECTLENGTH") != null) {
                options.put("ml-" + MainMenu.SUBJECT, (String) hashTable.get("MAXSUBJECTLENGTH"));
            }

            if (hashTable.get("MAXDESCLENGTH") != null) {
                options.put("ml-" + MainMenu.DESCRIPTION, (String) hashTable.get("MAXDESCLENGTH"));
            }
        }

        if (hashTable.get("WRAP") != null) { // set the default autowrap columns
            // Every column in the current order gets its wrap checkbox pre-checked.
            Vector columns = EditColumn.getColumnOrder(request, false);
            for (int i = 0; i < columns.size(); i++) {
                options.put("WrapCheck" + columns.elementAt(i) + "checked", "CHECKED");
            }
        }
        request.mLongTerm.put("attributes", options);

        request.mCurrent.put(
                "filterMessage",
                setDefinition.mFilterStruct.toHtmlString(
                request));
        boolean disableColors = false;
        if (hashTable.get("DISABLECOLORCODES") != null) {
            disableColors = true;
        }
        // DISABLECOLORCODES only needs to be present to turn colours off; the anonymous menu and
        // view pages are passed as the table's link targets.
        request.mCurrent.put("BUGTABLE", MainMenu.generateBugTable(0, bugList, "com.other.AnonMainMenu", request, "com.other.AnonViewBug", false, false, disableColors));
    }
}
