/*
 * Tracks, per context, which logins are currently editing or viewing each bug, so pages can warn
 * about concurrent editors and list who is working where. A static table hands out one instance
 * per context id. process routes each request to that instance, whose handleRequest reads a bug
 * id, a per-page random id and a type, and records the access. Entries live in two nested tables,
 * keyed first by bug id and then by random id, and are dropped once their last access is more than
 * expiryMillis old. The append and list methods turn the current tables into reference strings and
 * display text placed on the request.
 */
package com.other;

import java.util.Hashtable;

public class AjaxWhoWhatUpdate implements Action {

    /**
     * Maps an Integer context id to its instance; getInstance fills it lazily and nothing here
     * removes entries.
     */
    private static java.util.Hashtable instances = new java.util.Hashtable();

    /**
     * Stays -1 for instances made with the no-argument constructor; it selects the global
     * properties read by isEnabled and is embedded in the EC/VC reference strings.
     */
    private int contextId = -1;
    public java.util.Hashtable editors = new java.util.Hashtable(); // Hashtable of Hashtables, <Long>, <Hash<String uid, EditEntry>>
    public java.util.Hashtable viewers = new java.util.Hashtable(); // Hashtable of Hashtables, <Long>, <Hash<String uid, EditEntry>>

    /**
     * Five seconds; removeExpired drops an entry whose last access is older than this.
     */
    public static long expiryMillis = 1000L * 5L;

    /**
     * Construct a default instance.
     */
    public AjaxWhoWhatUpdate() {
    }

    /**
     * Construct an instance for a specific context.
     */
    public AjaxWhoWhatUpdate(int id) {
        contextId = id;
    }

    /**
     * Get or create an instance.
     */
    public static AjaxWhoWhatUpdate getInstance(int id) {
        // An Integer wrapper is used as the key, so equal ids always map to the same stored
        // instance.
        AjaxWhoWhatUpdate instance = (AjaxWhoWhatUpdate) instances.get(new Integer(id));

        if (instance == null) {
            instance = new AjaxWhoWhatUpdate(id);

            instances.put(new Integer(id), instance);
        }

        return instance;
    }

    /**
     * Test configuration.  Currently, defaults to running.
     */
    public boolean isEnabled() {
        java.util.Hashtable global = ContextManager.getGlobalProperties(contextId);

        // Only the exact value "1" disables tracking; a missing key or any other value, such as
        // "0" or "true", leaves it on.
        String temp = (String) global.get("disableWhoWhatAjax");

        if ((temp == null) || !temp.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add script/req attributes to output html.
     */
    public void addToRequest(Request request, String aType) {
        // Set whether or not tracking is enabled, as half of AjaxMainMenuUpdate.currentDelay cast
        // to long.
        request.mCurrent.put("HEAVY_USE_UPDATE_OFFSET", ("" + ((long) (AjaxMainMenuUpdate.currentDelay / 2L))));

        if (isEnabled()) {
            // The type and the script tag are added only when enabled, so the client script is
            // included only then.
            request.mCurrent.put("wwType", aType);
            request.mCurrent.put("WhoWhatAjax", "<script type=\"text/javascript\" src=\"<SUB REVISIONPREFIX>com/other/AjaxWhoWhat.js\"></script>");
        }
    }

    /**
     * Role as an action - one instance per context.
     */
    public void process(Request request) {
        BugManager manager = ContextManager.getBugManager(request);
        // Uses the instance for the request's context rather than this one, so all requests in a
        // context share one pair of tables, whichever Action object the handler holds.
        AjaxWhoWhatUpdate instance = AjaxWhoWhatUpdate.getInstance(manager.mContextId);
        instance.handleRequest(request);
    }

    /**
     * Parse and interpret a specific request.
     */
    public void handleRequest(Request request) {
        // wwBugId must parse as a long; a missing or non-numeric value makes new Long throw
        // NumberFormatException.
        recordAccessByType(request, new Long(request.getAttribute("wwBugId")).longValue(), request.getAttribute("wwRandId"), request.getAttribute("wwType"));
    }

    /**
     * Call record based on a string type.
     */
    public void recordAccessByType(Request request, long aBugId, String aRandId, String aType) {
        // Any type other than exactly "Edit", including "edit" in lower case, is recorded as a
        // viewer (2); a null aType throws at equals.
        int tempType = 2;

        if (aType.equals("Edit")) {
            tempType = 1;
        }

        recordAccess(request, aBugId, aRandId, tempType);
    }

    /**
     * Fill Hashtables with access info.
     */
    public void recordAccess(Request request, long aBugId, String aRandId, int aType) {
        if (!isEnabled()) {
            return;
        }

        Hashtable table = null;

        if (aType == 1) {
            // Expiry runs only on edit accesses and sweeps both tables, so viewer entries age out
            // only when someone records an edit.
            expireEntries(System.currentTimeMillis());

            table = editors;
        } else {
            editors.remove(aRandId);

            table = viewers;
        }

        Long bugId = new Long(aBugId);

        // get existing hashtable of entries for this bug
        Hashtable list = (Hashtable) table.get(bugId);

        // create new hashtable if necessary
        if (list == null) {
            // A new inner table reaches the outer table only through the put further down, after
            // the entry is added.
            list = new Hashtable();
        }

        // Entries are keyed by the page's random id, so one login on two pages holds two entries;
        // a repeated access from the same page only refreshes lastAccess and keeps the entry's
        // original type.
        EditEntry entry = (EditEntry) list.get(aRandId);
        String login = request.getAttribute("login");

        // create new entry if necessary
        if (entry == null) {
            entry = new EditEntry(
                        aRandId, login, System.currentTimeMillis(), aType);
            list.put(entry.key, entry);
        }
        // otherwise update
        else {
            entry.lastAccess = System.currentTimeMillis();
        }

        table.put(bugId, list);

        // if aType ==1, add subst for 'multiple editors'
        if (aType == 1) {
            // Collects other logins with edit entries on this bug, e.g. "bob, carol"; the caller's
            // own entries are skipped, and nothing is collected when login is null.
            String userList = "";
            java.util.Enumeration e = list.elements();

            while (e.hasMoreElements()) {
                entry = (EditEntry) e.nextElement();

                if ((login != null) && !entry.mLogin.equals(login) && (entry.mType == 1)) {
                    if (userList.length() > 0) {
                        userList = userList + ", ";
                    }

                    userList = userList + entry.mLogin;
                }
            }

            if (userList.length() > 0) {
                request.mCurrent.put("MultipleUsers", userList);
                // instructions carries a script snippet, run through HttpHandler.subst, that shows
                // the localized multiple-editors message.
                request.mCurrent.put("instructions", HttpHandler.subst("showErrorMessage('<SUB sMultipleUsersEditing>');", request, null));
            }
        }
    }

    /**
     * Remove all entries of the given user.
     */
    public void removeUser(UserProfile user) {
        // Scans every bug in both tables and drops entries whose login equals the profile's
        // mLoginId; inner tables left empty stay in place until removeExpired clears them.
        if (user != null) {
            java.util.Enumeration e, ee;
            Long key;
            Hashtable list;
            EditEntry entry;

            for (e = editors.keys(); e.hasMoreElements();) {
                key = (Long) e.nextElement();
                list = (Hashtable) editors.get(key);

                ee = list.elements();

                while (ee.hasMoreElements()) {
                    entry = (EditEntry) ee.nextElement();

                    if (entry.mLogin.equals(user.mLoginId)) {
                        list.remove(entry.key);
                    }
                }
            }

            for (e = viewers.keys(); e.hasMoreElements();) {
                key = (Long) e.nextElement();
                list = (Hashtable) viewers.get(key);

                ee = list.elements();

                while (ee.hasMoreElements()) {
                    entry = (EditEntry) ee.nextElement();

                    if (entry.mLogin.equals(user.mLoginId)) {
                        list.remove(entry.key);
                    }
                }
            }
        }
    }

    /**
     * Get list in String for given id.
     */
    public String getEditorList(long aBugId) {
        StringBuffer result = new StringBuffer();
        Long bugId = new Long(aBugId);
        // Returns "" when the bug has no table; otherwise a prefix and then logins in table order,
        // e.g. "Currently edited by : alice, bob", with a login repeated once per page entry.
        Hashtable list = (Hashtable) editors.get(bugId);

        if (list == null) {
            return "";
        }

        for (java.util.Enumeration e = list.elements(); e.hasMoreElements();) {
            EditEntry entry = (EditEntry) e.nextElement();

            if (result.length() > 0) {
                result.append(", ");
            } else {
                result.append("Currently edited by : ");
            }

            result.append(entry.mLogin);
        }

        return result.toString();
    }

    /**
     * Get list in String for given id.
     */
    public String getEditorNote(Request request, long aBugId) {
        StringBuffer result = new StringBuffer();
        Long bugId = new Long(aBugId);
        Hashtable list = (Hashtable) editors.get(bugId);

        if (list == null) {
            return "";
        }

        for (java.util.Enumeration e = list.elements(); e.hasMoreElements();) {
            EditEntry entry = (EditEntry) e.nextElement();

            if (result.length() > 0) {
                result.append(", ");
            }

            // The requesting login is left out and other logins are rendered through
            // UserProfile.getTagString; if nothing is appended, "" is returned without the prefix.
            if (!request.getAttribute("login").equals(entry.mLogin)) {
                result.append(UserProfile.getTagString(entry.mLogin, ContextManager.getContextId(request)));
            }
        }

        if (result.length() == 0) {
            return "";
        }

        return "Currently edited by : " + result.toString();
    }

    /**
     * Get list in String for given id.
     */
    public String getViewerList(long aBugId) {
        StringBuffer result = new StringBuffer();
        Long bugId = new Long(aBugId);
        // Same shape as getEditorList, reading the viewers table and using a viewing prefix.
        Hashtable list = (Hashtable) viewers.get(bugId);

        if (list == null) {
            return "";
        }

        for (java.util.Enumeration e = list.elements(); e.hasMoreElements();) {
            EditEntry entry = (EditEntry) e.nextElement();

            if (result.length() > 0) {
                result.append(", ");
            } else {
                result.append("Currently viewed by: ");
            }

            result.append(entry.mLogin);
        }

        return result.toString();
    }

    /**
     * Add all lists to the given buffers.
     */
    public void appendLists(StringBuffer references, StringBuffer infoList) {
        // Editing must run first, because appendViewing checks the references built there so that
        // a bug being edited gets no view-only reference.
        appendEditing(references, infoList);
        appendViewing(references, infoList);
    }

    /**
     * Add editors to the given buffers.
     */
    public void appendEditing(StringBuffer references, StringBuffer infoList) {
        Long key;

        // build editing strings first
        for (java.util.Enumeration e = editors.keys(); e.hasMoreElements();) {
            key = (Long) e.nextElement();

            Hashtable list = (Hashtable) editors.get(key);
            if (list != null && list.size() > 0) {
                if (references.length() > 0) {
                    references.append(", ");
                }

                // The reference is "EC", the context id and the bug id run together, e.g. context
                // 3 and bug 42 give "EC342".
                references.append("EC" + contextId + key.toString());

                if (infoList.length() > 0) {
                    infoList.append("|,|");
                }

                // Items are separated by "|,|", each as "bugId:display text", e.g. "42:Currently
                // edited by : alice".
                infoList.append(key.toString() + ":" + getEditorList(key.longValue()));
            }
        }
    }

    /**
     * Add viewers to the given buffers.
     */
    public void appendViewing(StringBuffer references, StringBuffer infoList) {
        Long key;
        Hashtable list;

        // Snapshot taken before any viewer reference is added, so only the EC references from
        // appendEditing are checked.
        String refstr = references.toString();
        // build viewing strings, skipping bugs already listed as edited
        for (java.util.Enumeration e = viewers.keys(); e.hasMoreElements();) {
            key = (Long) e.nextElement();

            list = (Hashtable) viewers.get(key);
            if (list != null && list.size() > 0) {
                // Skips the VC reference when this bug's EC reference appears followed by ", " or
                // is the whole string; the viewer info item is added in either case.
                if (refstr.indexOf("EC" + contextId + key + ", ") < 0 && !refstr.equals("EC" + contextId + key)) {
                    // dynamic list requires separator
                    if (references.length() > 0) {
                        references.append(", ");
                    }

                    // view only
                    references.append("VC" + contextId + key);
                }

                if (infoList.length() > 0) {
                    infoList.append("|,|");
                }

                infoList.append(key + ":" + getViewerList(key.longValue()));
            }
        }
    }

    /**
     * Add the building list/script values to the request.
     */
    public void addListsToRequest(Request request) {
        StringBuffer references = new StringBuffer();
        StringBuffer infoList = new StringBuffer();

        appendLists(references, infoList);

        // Both strings are placed on the current request, and either one is empty when no bug has
        // entries.
        request.mCurrent.put("WorkingList", references.toString());
        request.mCurrent.put("InfoList", infoList.toString());
    }

    /**
     * Cleanup expired entries.
     */
    public void expireEntries(long now) {
        // Sweeps editors before viewers, using the same timestamp for both.
        removeExpired(editors, now);
        removeExpired(viewers, now);
    }

    /**
     * Use expiryMillis to determine expired edit records and remove them.
     */
    public static void removeExpired(Hashtable table, long now) {
        Hashtable list;
        Long key;

        // examine each list, BugKey, <Hashtable, <uid, Entry>>
        for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
            key = (Long) e.nextElement();
            list = (Hashtable) table.get(key);

            // now examine each entry in the list, uid, entry
            String uid;
            EditEntry entry;
            for (java.util.Enumeration ee = list.keys(); ee.hasMoreElements();) {
                uid = (String) ee.nextElement();
                entry = (EditEntry) list.get(uid);

                // The comparison is strict: with 5000 ms, an entry last seen 5000 ms ago stays and
                // one seen 5001 ms ago is removed.
                if (((now - entry.lastAccess) > expiryMillis)) {
                    list.remove(uid);
                }
            }

            // Bugs with no remaining entries are dropped, so the list methods return "" for them.
            if (list.size() == 0) {
                table.remove(key);
            }
        }
    }
}
