/*
 * Drives the personal and system dashboards of a running server through the menu's function select
 * and the Dashboard page's ajax delete action. It counts components by their class attribute in
 * the returned HTML. The test first fills and trims the personal dashboard. As admin it then cuts
 * the system dashboard down to one component. Finally it restarts the server with
 * loginToDashboard=1 and checks that bob lands on that dashboard with no delete links.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dashboards filled from the main list's options, through the running fit.jar. */
class DashboardsIT {
	@TempDir
	Path dir;

	/**
	 * Counts non-overlapping matches by letting the empty loop call find() until it fails; two
	 * dashboardComponent classes in a page give 2.
	 */
	private static int count(String page, String regex) {
		int n = 0;
		for (Matcher m = Pattern.compile(regex).matcher(page); m.find(); n++)
			;
		return n;
	}

	@Test
	void componentsAreAddedRemovedSharedByTheAdminAndShownAfterLogin() throws Exception {
		FitServer server = ReportsExportChartsIT.installWithIssues(dir);
		try {
			String dash = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "dashboard1");
			assertTrue(dash.contains("Dashboard: Personal Dashboard"), dash);
			server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "dashboard2");
			dash = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "dashboard3");
			// the three components of a new dashboard and the three added ones
			assertEquals(6, count(dash, "class=\"dashboardComponent\""), dash);
			assertTrue(dash.contains("Printer jams") && dash.contains("Component Type:</TD><TD>Calendar"), dash);
			assertTrue(dash.contains("page=com.other.ViewBug&bugId=1\" TITLE=\"Printer jams\""), dash);

			// Keeps the id of the last delcoll link on the page, so the component deleted is the
			// one listed last.
			Matcher last = Pattern.compile("delcoll\\('dash_(\\d+)'").matcher(dash);
			String uid = null;
			while (last.find())
				uid = last.group(1);
			assertEquals("OK", server.get("/?sessionId=" + server.sessionId + "&page=com.other.Dashboard&ajax=1&action=DELETEOBJECTLIST&uid=" + uid).trim());
			dash = server.get("/?sessionId=" + server.sessionId + "&page=com.other.Dashboard");
			assertEquals(5, count(dash, "class=\"dashboardComponent\""), dash);
			assertFalse(dash.contains("id=\"dash_" + uid + "\""), dash);

			// the admin edits the system dashboard: adds a summary, removes the rest
			dash = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "editSystemDash");
			assertTrue(dash.contains("Dashboard: System Dashboard") && dash.contains("doneEditingSystemDash"), dash);
			dash = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "dashboard2");
			Matcher ids = Pattern.compile("delcoll\\('dash_(\\d+)'").matcher(dash);
			String kept = null;
			// Each id is deleted only once a later id is found, so only the last listed component
			// survives: ids 4, 7, 9 would delete 4 and 7 and keep 9.
			while (ids.find()) {
				if (kept != null)
					server.get("/?sessionId=" + server.sessionId + "&page=com.other.Dashboard&ajax=1&action=DELETEOBJECTLIST&uid=" + kept);
				kept = ids.group(1);
			}
			server.post("page", "com.other.MenuRedirect", "dashboardFunctionSelect", "doneEditingSystemDash");
			server.close();

			// The setting is appended while no server runs, and a new server is then started in
			// the same folder.
			Files.write(dir.resolve("server.cfg"), "loginToDashboard=1\n".getBytes(), StandardOpenOption.APPEND);
			server = new FitServer(dir);
			// The first GET returns the new server's login page, and its session id is picked up
			// before the login post.
			server.get("/");
			dash = server.post("page", "com.other.Login", "login", "bob", "password", "bobpw");
			assertTrue(dash.contains("Dashboard: System Dashboard"), dash);
			assertEquals(1, count(dash, "class=\"dashboardComponent\""), dash);
			assertTrue(dash.contains("id=\"dash_" + kept + "\"") && !dash.contains("delcoll('dash_"), dash);
		} finally {
			// Closes whichever server the variable holds at this point, which on the normal path
			// is the restarted one.
			server.close();
		}
	}
}
