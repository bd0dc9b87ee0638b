/*
 * Shows and saves the notify-list settings held in the configuration's NOTIFY_LIST table. The list
 * text is stored as one comma-separated string but edited one entry per line, so newlinesToCommas
 * runs on save and commasToNewlines on display. The chosen user placement is then turned into a
 * SELECTED flag for the matching dropdown option.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

public class AdminNotify implements Action {

    // collapses each run of line breaks into a single comma
    public String newlinesToCommas(String str) {
        // Example: "a\r\n\r\nb\n" becomes "a,b,": the blank line yields no empty entry, but a
        // trailing break still leaves a trailing comma.
        String ret = "";
        boolean previousLineReturn = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\r' || c == '\n') {
                if (previousLineReturn == false) {
                    ret += ",";
                    previousLineReturn = true;
                }
            } else {
                ret += "" + c;
                previousLineReturn = false;
            }
        }
        return ret;
    }

    // replaces each comma with a line break
    public String commasToNewlines(String str) {
        // Inverse used for display: "a,b" becomes "a\r\nb"; an empty string stays empty.
        String ret = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ',') {
                ret += "\r\n";
            } else {
                ret += "" + c;
            }
        }
        return ret;
    }

    public void process(Request request) {
        try {
            if (request.mLongTerm.get("ADMIN") == null) {
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            AdminMenu.buildBreadcrumbs(request);

            ConfigInfo config = ContextManager.getConfigInfo(request);
            Hashtable notifyList = config.getHashtable(ConfigInfo.NOTIFY_LIST);
            if (request.mCurrent.get("Submit") != null) {
                // user clicked submit; update configuration & save changes
                notifyList.put("showUsersInNL", request.mCurrent.get("showUsersInNL"));
                // The submitted values stay in mCurrent, so the page redisplays them without
                // reloading the table. Hashtable rejects null values, so a missing showUsersInNL
                // makes the put above throw and a missing notifyListText makes newlinesToCommas
                // throw; either skips updateHashtable and ends in the catch with the generic
                // editing error.
                notifyList.put("notifyListText", newlinesToCommas((String) request.mCurrent.get("notifyListText")));
                config.updateHashtable(ConfigInfo.NOTIFY_LIST, notifyList);
            } else {
                // no submit; show current config
                Enumeration e = notifyList.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = (String) notifyList.get(key);
                    if (key.equals("notifyListText")) {
                        // convert commas to newlines for display
                        request.mCurrent.put(key, commasToNewlines(value));
                    } else {
                        request.mCurrent.put(key, value);
                    }
                }
            }
            // Read from the table after either branch, so the saved or stored value decides the
            // selection; any value other than the two named ones, including none, selects the
            // at-top option.
            String showUsersInNL = (String) notifyList.get("showUsersInNL");
            if ("usersAtBottomNL".equals(showUsersInNL)) {
                request.mCurrent.put("usersAtBottomNLSELECTED", "SELECTED");
            } else if ("usersNotShownNL".equals(showUsersInNL)) {
                request.mCurrent.put("usersNotShownNLSELECTED", "SELECTED");
            } else {
                request.mCurrent.put("usersAtTopNLSELECTED", "SELECTED");
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
        }
    }
}
