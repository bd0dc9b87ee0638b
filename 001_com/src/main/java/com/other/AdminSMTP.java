/*
 * Edits the outgoing-mail settings of the current track (context) and can apply them to every
 * track. mirrorSmtpSettings copies the SMTP keys and mail flags from the properties of context 0
 * into the given properties. process rejects non-admins first. Next, for a non-zero context never
 * marked as copied, it loads the base values into the displayed properties. On Submit it writes
 * the form into one or all contexts, encrypting the password and updating the charset meta tag,
 * and persists each context under ConfigInfo.SERVER. Last, it fills the form from the current
 * context's properties, decrypting the password for display.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AdminSMTP implements Action {

    /**
     * This method will mirror all SMTP related settings from the master properties
     * to the destination properties.
     */
    public static void mirrorSmtpSettings( Properties destures ) {
        // Context 0 is the source of every value copied below.
        Properties masterProps = ContextManager.getGlobalProperties(0);
        AdminServer.mirrorProp("externalHostname", masterProps, destures);
        AdminServer.mirrorProp("smtpserver", masterProps, destures);
        AdminServer.mirrorProp("smtpPortOverride", masterProps, destures);
        AdminServer.mirrorProp("smtpusername", masterProps, destures);
        AdminServer.mirrorProp("smtpcharset", masterProps, destures);
        AdminServer.mirrorProp("smtppassword", masterProps, destures);
        AdminServer.mirrorProp("smtpmessageid", masterProps, destures);
        AdminServer.mirrorProp("from", masterProps, destures);
        AdminServer.mirrorProp("fromName", masterProps, destures);
        // Flags copy only their presence. Any value in the master becomes "1", and a missing
        // master key removes the key from the destination.
        if (masterProps.getProperty("secureNotification") != null) {
            destures.put("secureNotification", "1");
        } else {
            destures.remove("secureNotification");
        }
        if (masterProps.getProperty("secureNotificationLinks") != null) {
            destures.put("secureNotificationLinks", "1");
        } else {
            destures.remove("secureNotificationLinks");
        }
        if (masterProps.getProperty("basicResponseLinks") != null) {
            destures.put("basicResponseLinks", "1");
        } else {
            destures.remove("basicResponseLinks");
        }
        if (masterProps.getProperty("disableSecurityString") != null) {
            destures.put("disableSecurityString", "1");
        } else {
            destures.remove("disableSecurityString");
        }
        if (masterProps.getProperty("disableBrespSecurityString") != null) {
            destures.put("disableBrespSecurityString", "1");
        } else {
            destures.remove("disableBrespSecurityString");
        }
    }

    public void process( Request request ) {
        try {
            // Without the ADMIN entry in the long-term map, the request is sent to the error page
            // before any property is read or written.
            if (request.mLongTerm.get("ADMIN") == null) {
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            AdminMenu.buildBreadcrumbs(request);

            Properties prop = ContextManager.getGlobalProperties(request);

            // Runs only for tracks other than context 0 that lack copiedSMTPFromBase. The hidden
            // field makes the next Submit store that marker, after which this block is skipped for
            // the track.
            if ((ContextManager.getContextId(request) > 0) &&
                    (prop.get("copiedSMTPFromBase") == null)) {
                request.mCurrent.put("copiedSMTPFromBaseInput",
                        "<input type=hidden name=copiedSMTPFromBase value=\"1\">");
                // prop is overwritten with the base values here, so the form below shows the base
                // settings until the track saves its own.
                mirrorSmtpSettings(prop);
            }

            if (request.mCurrent.get("Submit") != null) {
                //saved data, update the properties
                Vector contextList = new Vector();
                // By default only the current context is updated.
                contextList.addElement(new Integer(ContextManager.getContextId(request)));
                Enumeration e = contextList.elements();
                // The allTracks checkbox swaps in every context from
                // ContextManager.getContextList, and each element must be an Integer for the cast
                // below.
                if (request.mCurrent.get("allTracks") != null) {
                    //get all contexts
                    e = ContextManager.getContextList();
                }

                while (e.hasMoreElements()) {
                    Integer i = (Integer)e.nextElement();
                    Hashtable trackProp = ContextManager.getGlobalProperties(i.intValue());
                    if (request.mCurrent.get("copiedSMTPFromBase") != null) {
                        trackProp.put("copiedSMTPFromBase", "1");
                    }
                    // Every text field must be present in the request. Hashtable.put rejects a
                    // null value with a NullPointerException, which ends the loop in the catch
                    // below, and contexts processed earlier stay updated.
                    trackProp.put("smtpserver", request.mCurrent.get("smtpserver"));
                    trackProp.put("smtpPortOverride", request.mCurrent.get("smtpPortOverride"));
                    trackProp.put("smtpusername", request.mCurrent.get("smtpusername"));
                    trackProp.put("smtpcharset", request.mCurrent.get("smtpcharset"));

					/*
					 * the form holds the decrypted password (see display code below), so encrypt it before saving.
					 */
                    trackProp.put("smtppassword",
                            AdminMailServer.encrypt((String)request.mCurrent.get("smtppassword")));

                    trackProp.put("smtpmessageid", request.mCurrent.get("smtpmessageid"));
                    trackProp.put("from", request.mCurrent.get("from"));
                    trackProp.put("fromName", request.mCurrent.get("fromName"));
                    // Checkboxes are stored as presence flags: "1" when checked, key removed when
                    // unchecked.
                    if (request.mCurrent.get("secureNotification") != null) {
                        trackProp.put("secureNotification", "1");
                    } else {
                        trackProp.remove("secureNotification");
                    }
                    if (request.mCurrent.get("secureNotificationLinks") != null) {
                        trackProp.put("secureNotificationLinks", "1");
                    } else {
                        trackProp.remove("secureNotificationLinks");
                    }
                    if (request.mCurrent.get("basicResponseLinks") != null) {
                        trackProp.put("basicResponseLinks", "1");
                    } else {
                        trackProp.remove("basicResponseLinks");
                    }
                    if (request.mCurrent.get("disableSecurityString") != null) {
                        trackProp.put("disableSecurityString", "1");
                    } else {
                        trackProp.remove("disableSecurityString");
                    }
                    if (request.mCurrent.get("disableBrespSecurityString") != null) {
                        trackProp.put("disableBrespSecurityString", "1");
                    } else {
                        trackProp.remove("disableBrespSecurityString");
                    }

					trackProp.put("plainEmailProfile", request.mCurrent.get("plainEmailProfile"));
					// The list is extracted using the current request's context id, whichever
					// context is being written.
					trackProp.put("doNotSendList",
							BugStruct.extractNotifyElements(request, ContextManager.getContextId(request), request.getAttribute("doNotSendList"), null));

                    //update the system charset
                    MyByteArrayOutputStream.setSystemCharset((String)request.mCurrent.get("smtpcharset"));
                    String charset = MyByteArrayOutputStream.getSystemCharset();
                    // For a charset of UTF-8, the tag reads charset=UTF-8. It is put into the
                    // current context's prop, which is displayed below, and pushed into all
                    // sessions of context i. An empty charset removes the tag from those sessions
                    // instead.
                    if (charset.length() > 0) {
                        String charsetMeta = "<meta content=\"text/html; charset=" + charset + "\" http-equiv=\"content-type\">";
                        prop.put("METACHARSET", charsetMeta);
                        SessionTable.setInAllSessions("METACHARSET", charsetMeta, i.intValue());
                    } else {
                        SessionTable.removeInAllSessions("METACHARSET", i);
                    }
                    ConfigInfo configInfo = ContextManager.getConfigInfo(i.intValue());
                    // Each context is persisted through its own ConfigInfo under the SERVER table.
                    configInfo.updateHashtable(ConfigInfo.SERVER, trackProp);
                }
            }

            //populate the fields
            Enumeration e = prop.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                if (!name.startsWith("smtp") && !name.startsWith("from")) {
                    continue;
                }
                String value = (String)prop.get(name);
                request.mCurrent.put(name, ModifyBug.fixQuotes(value));
            }

            // This overwrites the loop's value for smtppassword with the decrypted text. The form
            // therefore carries plain text, which the Submit branch encrypts again.
            if (prop.get("smtppassword") != null) {
                //decrypt before we display
                request.mCurrent.put("smtppassword",
                        AdminMailServer.decrypt((String)prop.get("smtppassword")));
            }

            // Each stored flag turns into a CHECKED marker for its checkbox.
            if (prop.get("secureNotification") != null) {
                request.mCurrent.put("secureNotificationChecked", "CHECKED");
            }

            if (prop.get("secureNotificationLinks") != null) {
                request.mCurrent.put("secureNotificationLinksChecked", "CHECKED");
            }
            if (prop.get("basicResponseLinks") != null) {
                request.mCurrent.put("basicResponseLinksChecked", "CHECKED");
            }
            if (prop.get("disableSecurityString") != null) {
                request.mCurrent.put("disableSecurityStringChecked", "CHECKED");
            }

            if (prop.get("disableBrespSecurityString") != null) {
                request.mCurrent.put("disableBrespSecurityStringChecked", "CHECKED");
            }
            // With no stored profile, an empty selection is passed to the user dropdown.
            String selectedUser = (String)prop.get("plainEmailProfile");
            if (selectedUser == null) {
                selectedUser = "";
            }

			request.mCurrent.put("userDropdown",
					ContextManager.getConfigInfo(request).getDropdown(request, ConfigInfo.USERS, selectedUser, null, null, true));

			// The stored list is shown one entry per line.
			request.mCurrent.put("doNotSendList",
					BugStruct.notifyListWithTags(ContextManager.getContextId(request), (String)prop.get("doNotSendList"), "\n"));


            // The checkbox is offered only when more than one context is active. Without it,
            // allTracks is never sent and Submit changes only the current context.
            if (ContextManager.getInstance().getActiveContextCount() > 1) {
                request.mCurrent.put("allTracksCheckbox",
                        "<tr><td>Apply Changes to All Tracks: </td><td><input type=checkbox name=allTracks></td></tr>");
            }
        } catch (Exception exp) {
            // An exception may leave some contexts already written, and the page shows a generic
            // editing error.
            ExceptionHandler.handleException(exp);
            request.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");

        }
    }

}
