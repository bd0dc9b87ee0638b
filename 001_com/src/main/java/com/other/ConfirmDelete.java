/*
 * Handles a two-step delete confirmation whose details an earlier action leaves in the long-term
 * request store under CD- keys. After a permission check, it moves the one-shot field name and
 * message into the current request. When the user has confirmed or cancelled, it sets the forward
 * page, adds the delete key or reset flag on confirmation, clears the remaining CD- keys and hands
 * the request back to HttpHandler's chain.
 */
package com.other;

import java.util.Vector;

public class ConfirmDelete implements Action {
    public void process(Request request) {
        // adminProjectPermission names a login or a group; the user keeps it only when their login
        // equals it or their group list contains it.
        String adminPerm = (String) ContextManager.getGlobalProperties(request).get("adminProjectPermission");
        if (adminPerm != null) {
            String userLogin = request.getAttribute("login");
            Vector theGroups = (Vector) request.mLongTerm.get("group");
            if (!userLogin.equals(adminPerm)) {
                if (theGroups == null || !theGroups.contains(adminPerm)) {
                    adminPerm = null;
                }
            }
        }

        // Without that match, the user needs the ADMIN long-term entry or a TESTSPEC_TYPE of
        // ADMIN; otherwise the error page is set with the no-permission message.
        if (adminPerm == null && request.mLongTerm.get("ADMIN") == null
                && !"ADMIN".equals(request.mLongTerm.get("TESTSPEC_TYPE"))) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        // The field name and message are consumed on the first pass, so on later requests the
        // message falls back to the default confirmation text.
        if (request.mLongTerm.get("CD-fieldname") != null) {
            request.mCurrent.put("key", request.mLongTerm.get("CD-fieldname"));
            request.mLongTerm.remove("CD-fieldname");
        }
        if (request.mLongTerm.get("CD-message") != null) {
            request.mCurrent.put("confirmMessage", request.mLongTerm.get("CD-message"));
            request.mLongTerm.remove("CD-message");
        } else {
            request.mCurrent.put("confirmMessage", "<SUB sConfirmDeleteAreYouSure>");
        }

        // When neither button value is present, nothing is forwarded and the remaining CD- keys
        // stay for the confirming request.
        if (request.mCurrent.get("confirmed-delete") != null || request.mCurrent.get("cancel") != null) {
            request.mCurrent.put("page",
                    request.mLongTerm.get("CD-forwardpage"));
            if (request.mLongTerm.get("CD-category") != null) {
                request.mCurrent.put("category",
                        request.mLongTerm.get("CD-category"));
            }

            if (request.mCurrent.get("confirmed-delete") != null) {
                // A reset request replaces the key-based delete; otherwise key, the optional key2
                // and action delete are passed on.
                if (request.mLongTerm.get("CD-reset") != null) {
                    request.mCurrent.put("reset", "1");
                    request.mLongTerm.remove("CD-reset");
                } else {
                    request.mCurrent.put("key", request.mLongTerm.get("CD-key"));
                    if (request.mLongTerm.get("CD-key2") != null) {
                        request.mCurrent.put("key2", request.mLongTerm.get("CD-key2"));
                    }
                    request.mCurrent.put("action", "delete");
                }
            }

            // Cleared on both confirm and cancel, so a later confirmation cannot reuse stale
            // targets.
            request.mLongTerm.remove("CD-forwardpage");
            request.mLongTerm.remove("CD-key");
            request.mLongTerm.remove("CD-key2");
            request.mLongTerm.remove("CD-category");
            request.mLongTerm.remove("CD-reset");
            HttpHandler.getInstance().processChain(request);
        } 

    }
}
