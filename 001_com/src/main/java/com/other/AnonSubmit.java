package com.other;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AnonSubmit implements Action, SecurityOverride {

	public AnonSubmit() {
	    super();
	}

	// Submits a record for a party that is not logged in. The sender address
	// must look like an e-mail address and be on the entry address list (if one
	// is configured), and the entry password must match (if one is configured).
	// Mandatory fields from the anon section of the config are then checked,
	// the record is handed to SubmitBug, and finally either the configured
	// redirect is sent or a confirmation page is shown.
	public void process(Request request) {

		try {

			ConfigInfo configInfo = ContextManager.getConfigInfo(request);
			Hashtable anonProps = configInfo.getHashtable(ConfigInfo.ANON);

			// Ensure functionality is enabled
			if (anonProps.get("ENABLEBUGENTRY") == null) {
				request.mCurrent.put("page", "com.other.error");
				request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				return;
			}
			// An email address is required to add access as anonymous, check if it is valid
			String email = (String) request.mCurrent.get("mFrom");
			if (email == null || email.length() < 5 || email.indexOf('@') < 1) {
				request.mCurrent.put("errorMessage", "<SUB sInvalidEmailAddress>");
				request.mCurrent.put("page", "com.other.error");
				return;
			}

			// Check if they are in list of email addresses allowed to anonymously access, then check password
			if (email == null || isAddressNotInEntryList(email, anonProps)) {
				request.mCurrent.put("errorMessage", "No Permission for <SUB sAnonNoPermissionEmailAddress>" + ListEditor.escapeHtml(email));
				request.mCurrent.put("page", "com.other.error");
				return;
			}
			if (!isEntryPasswordValid((String) request.mCurrent.get("mPassword"), (Hashtable) anonProps, "entrypassword")) {
				request.mCurrent.put("errorMessage", "Incorrect password");
				request.mCurrent.put("page", "com.other.error");
				return;
			}
			//Set up them user for this session
			request.mCurrent.put("login", email);

			// Submit the Bug
			BugStruct bug = new BugStruct(configInfo.mContextId);
			bug.mEnteredBy = email;

			// Add entering user to notify list if the "addCreatorToNL" global property is defined
			if (ContextManager.getGlobalProperties(request).getProperty("addCreatorToNL") != null)
				request.mCurrent.put("mNotifyList", bug.mEnteredBy);

			// Transfer the fields from a HTTP request to the bug object
			SubmitBug.populateBugStruct(bug, request, HttpHandler.subst("<SUB sDefaultStatus>", request, null), false, null, null);

			// Check if record meets mandatory list (MUST be set in anon section of config file)
			if (anonProps.get("MANDATORYLIST") != null) {
				Field field;
				Integer fieldId;
				StringTokenizer tokenizer = new StringTokenizer((String) anonProps.get("MANDATORYLIST"));
				StringBuffer errorString = new StringBuffer("");

				while (tokenizer.hasMoreElements()) {
					try {
						String mandatoryId = (String) tokenizer.nextElement();
						// A token that is not a number throws NumberFormatException here. The
						// per-token catch below absorbs it, so that token adds no entry and the
						// check goes on.
						fieldId = new Integer(mandatoryId);

						// Look up the bug field for this identifier in MainMenu
						field = (Field) MainMenu.mFieldTable.get(fieldId);
						if (field != null) {
							// The value is read by reflection from the populated record. A null
							// value, or one whose text is empty, counts as missing.
							Object valObj = field.get(bug);
							if (valObj == null || valObj.toString().length() == 0)
								errorString.append(MainMenu.mTitleTable.get(fieldId) + "<br>");
							else if (MainMenu.ACTUALHOURS.equals(fieldId) || MainMenu.ESTIMATEDHOURS.equals(fieldId)) {
								// For the hours fields, a filled record value is not enough. The
								// raw request parameter named in mFieldNameTable must also be
								// non-empty.
								valObj = request.mCurrent.get(MainMenu.mFieldNameTable.get(fieldId));
								if (valObj == null || valObj.toString().length() == 0)
									errorString.append(MainMenu.mTitleTable.get(fieldId) + "<br>");
							}
							continue;
						}
						// The description lives in the first history entry
						else if (MainMenu.DESCRIPTION.equals(fieldId)) {
							if (bug.mBugHistory != null) {
								// An empty history throws here. The per-token catch absorbs it,
								// and no entry is added for the description.
								BugEntry bugentry = (BugEntry) bug.mBugHistory.elementAt(0);
								if (bugentry.mDescription == null || bugentry.mDescription.trim().length() == 0)
									errorString.append(MainMenu.mTitleTable.get(MainMenu.DESCRIPTION) + "<br>");
							}
							continue;
						}
						// Attachments count as given if either upload field of the request is filled
						else if (MainMenu.ATTACHMENTS.equals(fieldId)) {
							if (!(request.mCurrent.get("upload") == null || request.mCurrent.get("upload").toString().length() == 0) || !(request.mCurrent.get("upload1") == null || request.mCurrent.get("upload1").toString().length() == 0))
								continue;
							errorString.append(MainMenu.mTitleTable.get(fieldId) + "<br>");
							continue;
						}
						// Anything else is treated as a user field (identifier offset by 100)
						UserField userField = ContextManager.getBugManager(request).getField(fieldId.intValue() - 100);
						String valStr = (String) bug.getUserField(fieldId.intValue() - 100);
						if (userField != null && (valStr == null || valStr.toString().length() <= 0)) {
							errorString.append(userField.mName + "<br>");
						}

					} catch (Exception exception) {
						// Catching per token means one bad identifier does not stop the remaining
						// mandatory fields from being checked.
						ExceptionHandler.handleException(exception);
					}
				}

				// Every missing title is collected before reporting, so the error page lists all
				// of them together.
				if (errorString.length() > 0) {

					request.mCurrent.put("page", "com.other.error");
					request.mCurrent.put("errorMessage", "<SUB sMissingMandatoryFields>: <p>" + errorString.toString());
					return;

				}

			}

			// Make this a plain new submit: no bulk, archive or update
			request.mCurrent.remove("BULK");
			request.mCurrent.remove("ARCHIVE");
			request.mCurrent.remove("mId");

			// Indicate in the request that this is an ANONYMOUS SUBMIT
			request.mCurrent.put("ANONSUBMIT", "1");

			// call the real SubmitBug
			request.mCurrent.put("page", "com.other.SubmitBug");
			// This runs SubmitBug within the same request. Its outcome, including any
			// errorMessage, comes back through mCurrent.
			HttpHandler.getInstance().processChain(request, true);

			String errorMessage = (String) request.mCurrent.get("errorMessage");

			// If there was some kind of error, can't handle redirect, just error
			if (errorMessage != null && errorMessage.toUpperCase().indexOf("ERROR") >= 0) {
				request.mCurrent.put("page", "com.other.error");
				return;
			}

			// Set up redirect or show confirmation
			String url = (String) anonProps.get("redirect");
			if (url == null || url.length() < 1) {
				request.mCurrent.put("page", "com.other.empty");
				request.mCurrent.put("Message", "<SUB sAnonEntryConfirmation>");
			} else {
				// Create full URI with proper prefix
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				request.mCurrent.put("RAW", "HTTP/1.1 303\r\n" + "Location: " + url + "\r\n\r\n");
			}

		} catch (Exception exception) {
			// Any other failure leaves the record unsubmitted and shows a generic internal error.
			ExceptionHandler.handleException(exception);
			request.mCurrent.put("errorMessage", "Internal Error");
			request.mCurrent.put("page", "com.other.error");
		}

	}

	// Return true if an entry address list is configured and the address is not
	// on it (complete, case-insensitive match); no list means every address is allowed
	public static boolean isAddressNotInEntryList(String rcvempl, Hashtable anonProps) {

		String validEmails = (String) anonProps.get("ENTRYADDRESSLIST");
		if (validEmails != null && validEmails.trim().length() != 0) {
			StringTokenizer tokenizer = new StringTokenizer(validEmails, ",");
			while (tokenizer.hasMoreTokens()) {
				String address = tokenizer.nextToken();
				if (address.toLowerCase().equals(rcvempl.toLowerCase()))
					return false;
			}
			return true;
		} else
			return false;
	}

	// Ensure that if an entry password is configured, the given one matches it
	public static boolean isEntryPasswordValid(String pswdRcv, Hashtable anonProps, String keyName) {

		String entrypsswd = (String) anonProps.get(keyName);

		if (entrypsswd == null || entrypsswd.trim().length() == 0) {
			// Entry password was not defined; correct
			return true;
		} else {
			// Entry password was defined; compare the parameter
			if (pswdRcv == null)
				return false;
			// The match is exact and case-sensitive. The configured value is only trimmed for the
			// emptiness test, not for this comparison.
			return entrypsswd.equals(pswdRcv);
		}
	}

}
