/*
 * Checks the install user form: an administrator name and password are required, and the password
 * must match its retype. It then copies each filled row's type, name and password into long-term
 * data and builds an HTML table of names and types for the confirmation page. Any error sends the
 * form back with a message.
 */
package com.other;

public class FitInstallUsers implements Action, SecurityOverride {
	public void process(Request req) {
		boolean fGoodInput = false;
		String key1 = (String)req.mCurrent.get("key1");
		String password1 = (String)req.mCurrent.get("password1");
		String retype1 = (String)req.mCurrent.get("retype1");
		
		if (key1 != null && key1.length() != 0 && password1 != null && password1.length() != 0) {
			fGoodInput = true;
		}
		
		if (!fGoodInput) {
			req.mCurrent.put("page", "com.other.FitInstallUsers");
			req.mCurrent.put("errorMessage", "Missing mandatory fields: User Name and Password for administrator.");
			return;
		}
		
		if (!password1.equals(retype1)) {
			req.mCurrent.put("page", "com.other.FitInstallUsers");
			req.mCurrent.put("errorMessage", "Password mismatch.  Please re-enter passwords.");
			return;
		}
		String[] attributesToCheck = {"userType", "key", "password"};
		StringBuffer userTable = new StringBuffer("<table>");
		// Rows 1 to 9 match the nine rows that the final install step reads back.
		for (int i = 1; i < 10; i++) {
			boolean fValidLine = false;
			if (req.getAttribute("key" + i).length() > 0) {
				req.mLongTerm.put("password" + i, req.mCurrent.get("password" + i));
				fValidLine = true;
				userTable.append("<tr>");
			}
			for (int j = 0; j < attributesToCheck.length; j++) {
				String value = (String)req.mCurrent.get(attributesToCheck[j] + i);
				if (fValidLine) {
					// Passwords are stored but left out of the displayed table, and row 1's type
					// cell shows admin to match the final step.
					if (!attributesToCheck[j].equals("password")) {
						if (i == 1 && j == 0) userTable.append("<td>admin</td>");
						else userTable.append("<td>" + value + "</td>");
					}
				}
				if (value != null) {
					req.mLongTerm.put(attributesToCheck[j] + i, value);
				}
			}
			if (fValidLine) {
				userTable.append("</tr>");
			}
		}
		userTable.append("</table>");
		req.mCurrent.put("userTable", userTable.toString());
		req.mCurrent.put("page", "com.other.FitInstallFinal");
	}
}
