/*
 * Builds a SetDefinition from an anonymous query form under the ANON config and hands control to
 * AnonMainMenu within the same request. The steps run in order: a permission check, a filter
 * populated from the request with closed bugs included, and a security filter built from the
 * project list and QUERYRESTRICTION. Then comes a password check, and last the SetDefinition is
 * stored in the long-term session before processChain runs. buildProjectFilter turns the indexed
 * PROJECTLIST entries into a project restriction.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AnonQuery implements Action, SecurityOverride {

    public void process(Request request) {
        ConfigInfo info = ContextManager.getConfigInfo(request);
        Hashtable hashTable = info.getHashtable(ConfigInfo.ANON);

        if (hashTable.get("ENABLEBUGQUERY") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put(
                    "errorMessage",
                    "<SUB sErrorNoPermission>");

            return;
        }
        FilterStruct filter = null;
        SetDefinition set = new SetDefinition();
        set.mBugComparer =
                new BugComparer(info.mContextId);
        // This filter is replaced below by the one populated from the request.
        set.mFilterStruct =
                new FilterStruct(info.mContextId);

        // fill FilterStruct with the User's selected filter criteria
        filter = FilterStruct.populateFilterStruct(request);

        // force include closed
        filter.mHideClosed = false;

        set.mFilterStruct = filter;

        //security Project vector
        FilterStruct secProjectFilter = buildProjectFilter(info);
        // "emailAddressOnly" limits results to bugs entered by mFrom, and "allAnonOnly" to bugs
        // whose entered-by value contains "@"; any other value adds no restriction.
        String mitigationLevel = (String) hashTable.get("QUERYRESTRICTION");
        if ("emailAddressOnly".equals(mitigationLevel)) { // require a valid email
            String email = (String) request.mCurrent.get("mFrom");
            // mFrom must contain "@": "x@y" passes, "guest" or a missing value fails.
            if (email == null || email.indexOf("@") < 0) {
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "No Permission without mFrom");

                return;
            }
            // create secFilter if needed (should rarely be the case)
            if (secProjectFilter == null) {
                secProjectFilter =
                        new FilterStruct(info.mContextId);
            }

            // restrict enteredBy to mFrom
            secProjectFilter.mEnteredBy = new Vector();

            secProjectFilter.mEnteredBy.addElement(email);
        } else if ("allAnonOnly".equals(mitigationLevel)) {
            if (secProjectFilter == null) {
                secProjectFilter =
                        new FilterStruct(info.mContextId);
            }

            // Searches only the entered-by column for the string "@".
            secProjectFilter.mSearchField = new Vector();
            secProjectFilter.mSearchField.addElement(
                    "" + MainMenu.ENTEREDBY);
            secProjectFilter.mSearchString = "@";
        }


        String password = (String) request.mCurrent.get("mPassword");
        // Checked after the restriction checks but before anything is stored, so a wrong password
        // leaves the session's SetDefinition untouched.
        if (!AnonSubmit.isEntryPasswordValid(password, hashTable, "querypassword")) {
            request.mCurrent.put("errorMessage", "Incorrect password");
            request.mCurrent.put("page", "com.other.error");
            return;
        }

        if (secProjectFilter != null) {
            set.mSecFilterVector = new Vector();
            set.mSecFilterVector.addElement(secProjectFilter);
        } else {
            // A null vector means only the user's own filter applies.
            set.mSecFilterVector = null;
        }

        request.mLongTerm.put("SetDefinition", set);

        request.mCurrent.put("page", "com.other.AnonMainMenu");
        // AnonMainMenu runs within this request and reads the SetDefinition just stored in
        // mLongTerm.
        HttpHandler.getInstance().processChain(request);
    }

    public static FilterStruct buildProjectFilter(ConfigInfo configInfo) {
        FilterStruct filter = null;
        Hashtable hashTable = configInfo.getHashtable(ConfigInfo.ANON);
        if (hashTable != null && hashTable.get("PROJECTLENGTH") != null) {
            try {
                // PROJECTLENGTH counts PROJECTLIST0 to PROJECTLIST(n-1), e.g. 3 reads indexes 0 to
                // 2 and skips missing ones; a non-numeric value is logged and null is returned.
                int projectLength = Integer.parseInt((String) hashTable.get("PROJECTLENGTH"));
                Vector projectVector = new Vector();
                String projectName;
                for (int i = 0; i < projectLength; i++) {
                    projectName = (String) hashTable.get("PROJECTLIST" + i);
                    if (projectName != null) {
                        projectVector.addElement(projectName);
                    }
                }
                if (filter == null) {
                    filter = new FilterStruct(configInfo.mContextId);
                }
                filter.mProject = projectVector;
                filter.mHideClosed = false;
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
        return filter;
    }
}
