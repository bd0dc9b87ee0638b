package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin page of the archived issues: lists the archived issues that pass the current filter,
 * each with a checkbox "bug<id>", and brings the checked ones back when "unarchive" is sent.
 */
public class Unarchive implements Action {

	/**
	 * Archived issue files are named "b<id>.old", e.g. "b17.old".
	 */
	public static boolean isOldBackupName(String name) {
		if (!name.startsWith("b") || !name.endsWith(".old")) return false;
		String id = name.substring(1, name.length() - 4);
		// "b.old" leaves an empty id and is rejected.
		if (id.length() == 0) return false;
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) return false;
		}
		return true;
	}

	public void process(Request request) {
		// Only sessions with ADMIN set may list or restore archived issues.
		if (request.mLongTerm.get("ADMIN") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		AdminMenu.buildBreadcrumbs(request);
		BugManager bm = ContextManager.getBugManager(request);

		// Restoring runs before the list is built, so the list shows the archive after the
		// restore.
		if (request.mCurrent.get("unarchive") != null) {
			int count = 0;
			Enumeration keys = request.mCurrent.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				// Only keys starting with "bug" are used. "bug17" restores issue 17, and a
				// non-numeric rest is skipped.
				if (key.indexOf("bug") != 0) continue;
				long bugId;
				try {
					bugId = Long.parseLong(key.substring(3));
				} catch (NumberFormatException e) {
					continue;
				}
				// A failing issue is logged and skipped, so unarchiveCount counts only the issues
				// restored.
				try {
					bm.unarchiveBug(request, bugId);
					count++;
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
			request.mCurrent.put("unarchiveCount", "" + count);
		}

		// MainMenu draws a checkbox per issue and no edit links in this mode
		request.mCurrent.put("UNARCHIVE", "UNARCHIVE");
		if (request.mCurrent.get("offset") != null) {
			// It is stored only when sent; otherwise the session's earlier U-OFFSET stays.
			request.mLongTerm.put("U-OFFSET", request.mCurrent.get("offset"));
		}
		SetDefinition s = MainMenu.getSetDefinition(request);
		Vector archived = bm.getArchivedBugs("", "");
		// A null result is taken as no archived issues.
		if (archived == null) archived = new Vector();
		Hashtable filtered = s.mFilterStruct.filterBugs(archived.elements(), request, null);
		Vector bugs = new SortedEnumeration(filtered.elements(), s.mBugComparer).getAsVector();
		request.mCurrent.put("BUGTABLE", MainMenu.generateBugTable(0, bugs, "com.other.Unarchive", request));
	}
}
