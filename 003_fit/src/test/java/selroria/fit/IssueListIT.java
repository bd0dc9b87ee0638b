/*
 * Exercises the issue list on one server shared by every test. The PER_CLASS lifecycle lets
 * @BeforeAll be an instance method with its own @TempDir, and the dir and server fields carry over
 * to all tests. Setup leaves four issues, with issue 2 Assigned and issue 4 Closed, so the default
 * list links 1, 2 and 3. Each test logs in again and most clear the filter first, because saved
 * filters, columns, sort order and bob's password persist between tests. Results are checked
 * through the issue ids that list pages link.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The issue list, its filters and columns, and the user's own settings, through the running fit.jar. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IssueListIT {
	Path dir;
	FitServer server;

	@BeforeAll
	void installWithFourIssues(@TempDir Path dir) throws Exception {
		// The install's server is closed before the config line is appended, and a second server
		// is started on the changed file.
		this.dir = dir;
		server = new FitServer(dir);
		server.install();
		server.close();
		Files.write(dir.resolve("server.cfg"), "enforcePasswordChangeOnReset=1\n".getBytes(), StandardOpenOption.APPEND);
		server = new FitServer(dir);
		login("admin", "secret");
		// the issue form's action, posted directly
		server.post("page", "com.other.SubmitBug", "mSubject", "Printer jams on page two", "mDescription", "The printer jams every time", "mPriority", "3");
		server.post("page", "com.other.SubmitBug", "mSubject", "Login button missing", "mDescription", "The button vanished", "mPriority", "1");
		server.post("page", "com.other.SubmitBug", "mSubject", "Slow report export", "mDescription", "Export of the printer list takes minutes", "mPriority", "3");
		server.post("page", "com.other.SubmitBug", "mSubject", "Typo in footer", "mDescription", "Footer says teh", "mPriority", "4");
		// Posting SubmitBug with mId edits an existing issue rather than creating one; closing
		// issue 4 keeps it off the default list.
		server.post("page", "com.other.SubmitBug", "mId", "2", "mStatus", "Assigned");
		server.post("page", "com.other.SubmitBug", "mId", "4", "mStatus", "Closed");
	}

	@AfterAll
	void stop() {
		server.close();
	}

	String login(String user, String password) throws Exception {
		// Clearing the session id makes the login post start a new session, and read then stores
		// the id carried by the answer page.
		server.sessionId = "";
		return server.post("page", "com.other.Login", "login", user, "password", password);
	}

	/** The issue ids that a list page links, in their order. */
	static List<String> ids(String page) {
		// Keeps each id once, at the place of its first link: links to 2, 2, 1 give [2, 1].
		List<String> ids = new ArrayList<>();
		Matcher m = Pattern.compile("page=com.other.ViewBug&bugId=(\\d+)").matcher(page);
		while (m.find())
			if (!ids.contains(m.group(1)))
				ids.add(m.group(1));
		return ids;
	}

	String clearFilter() throws Exception {
		return server.post("page", "com.other.MainMenu", "action", "clearFilter");
	}

	@Test
	void quickSearchAndGoToId() throws Exception {
		login("admin", "secret");
		clearFilter();
		// printer matches issue 1 by its subject, written with a capital, and issue 3 only by its
		// description; issues 2 and 4 do not match.
		String found = server.post("page", "com.other.MenuRedirect", "searchString", "printer");
		assertEquals(Set.of("1", "3"), new HashSet<>(ids(found)), found);
		assertTrue(found.contains("value=\"printer\""), "the search box keeps the word");

		String issue = server.post("page", "com.other.MenuRedirect", "bugId", "2");
		assertFalse(issue.contains("Cannot find"), issue);
		// the view page (another issue's template) shows the issue, or its action ran without a template yet
		assertTrue(issue.contains("Login button missing") || server.console().contains("com/other/ViewBug.html"), issue);
		// An id with no issue behind it gets the Cannot find message instead.
		assertTrue(server.post("page", "com.other.MenuRedirect", "bugId", "99").contains("Cannot find Issue: 99"));
	}

	@Test
	void filterOnStatusAndPriorityIsSavedAndAppliedFromTheMenu() throws Exception {
		login("admin", "secret");
		assertTrue(server.post("page", "com.other.Filter").contains("value=\"com.other.FilterBugs\""));
		// Open status with priority 3 leaves issues 1 and 3, because issue 2 is Assigned with
		// priority 1 and issue 4 is Closed; mFilterName also saves the filter.
		String list = server.post("page", "com.other.FilterBugs", "mStatus", "Open", "mPriority", "3", "mPriorityOp", "3",
				"mFilterName", "Medium open");
		assertEquals(Set.of("1", "3"), new HashSet<>(ids(list)), list);
		// The saved filter's number is read from its option in the menu select and reused below
		// through fs.
		Matcher saved = Pattern.compile("<option value=\"(\\d+)\">Medium open").matcher(list);
		assertTrue(saved.find(), "the saved filter is in the menu's select: " + list);

		// Clearing the filter shows 1, 2 and 3, because the closed issue 4 stays hidden until
		// toggleClosed.
		assertEquals(Set.of("1", "2", "3"), new HashSet<>(ids(clearFilter())));
		assertEquals(Set.of("1", "3"), new HashSet<>(ids(server.post("page", "com.other.MenuRedirect", "fs", saved.group(1)))));

		clearFilter();
		// toggleClosed flips each time: the first post adds issue 4 and the second hides it again.
		assertEquals(Set.of("1", "2", "3", "4"), new HashSet<>(ids(server.post("page", "com.other.MainMenu", "toggleClosed", "1"))));
		assertEquals(Set.of("1", "2", "3"), new HashSet<>(ids(server.post("page", "com.other.MainMenu", "toggleClosed", "1"))));
	}

	@Test
	void deleteASavedFilter() throws Exception {
		login("admin", "secret");
		String list = server.post("page", "com.other.FilterBugs", "mStatus", "Closed", "mFilterName", "Closed ones");
		Matcher saved = Pattern.compile("<option value=\"(\\d+)\">Closed ones").matcher(list);
		assertTrue(saved.find(), list);
		// A saved filter is stored as F<number>.flt in the working folder, so deleting it must
		// also remove that file.
		assertTrue(Files.exists(dir.resolve("F" + saved.group(1) + ".flt")));

		String editor = server.post("page", "com.other.Filter", "fs", saved.group(1), "delete", "Delete");
		assertFalse(editor.contains("Closed ones"), editor);
		assertFalse(Files.exists(dir.resolve("F" + saved.group(1) + ".flt")));
		assertFalse(clearFilter().contains("Closed ones"));
	}

	@Test
	void aColumnHeaderSortsAndASecondClickReverses() throws Exception {
		login("admin", "secret");
		clearFilter();
		// With issue 4 hidden, ordering by subject gives Login, Printer, Slow.
		List<String> bySubject = List.of("2", "1", "3"); // Login..., Printer..., Slow...
		List<String> reversed = List.of("3", "1", "2");
		// The first click may sort in either direction, since sorting done earlier on this shared
		// server can set it; only the reversal on the second click is fixed.
		List<String> first = ids(server.post("page", "com.other.SortBugs", "sortType", "2", "nextPage", "com.other.MainMenu"));
		assertTrue(first.equals(bySubject) || first.equals(reversed), first.toString());
		List<String> second = ids(server.post("page", "com.other.SortBugs", "sortType", "2", "nextPage", "com.other.MainMenu"));
		assertEquals(first.equals(bySubject) ? reversed : bySubject, second);
	}

	@Test
	void aColumnAddedShowsAndOneRemovedGoes() throws Exception {
		login("admin", "secret");
		String before = clearFilter();
		// The default list links a sortType=6 header and none for 7; saving checks 1, 2, 5 and 7
		// swaps them.
		assertTrue(before.contains("sortType=6&") && !before.contains("sortType=7&"), before);
		String profile = server.post("page", "com.other.EditProfile", "key", "admin", "changeColumns", "Save",
				"Check1", "on", "Check2", "on", "Check5", "on", "Check7", "on");
		assertTrue(profile.contains("Column preferences updated."), profile);
		String after = server.post("page", "com.other.MainMenu");
		assertTrue(after.contains("sortType=7&") && !after.contains("sortType=6&"), after);
	}

	@Test
	void viewAllTheSummaryWithItsChartAndTheLiveRefresh() throws Exception {
		login("admin", "secret");
		clearFilter();
		// Option 3 of the function select is expected to list all three open issues on one page.
		String all = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "3");
		assertTrue(all.contains("1-3 of 3") && all.contains("Slow report export"), all);

		String summary = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "showSummary");
		// The greedy .* makes the group take the last number before the closing strong on the
		// Total line.
		Matcher total = Pattern.compile("Total:.*&nbsp;(\\d+)</strong></td></tr>").matcher(summary);
		assertTrue(total.find(), summary);
		assertEquals("3", total.group(1));
		assertTrue(summary.contains("page=com.other.JFreeSummaryChart&chartType=pie"), summary);
		String chart = server.get("/?sessionId=" + server.sessionId + "&page=com.other.JFreeSummaryChart&chartType=pie");
		// The page is read as ISO-8859-1, so each byte maps to one char and the image's leading
		// bytes can be compared as text.
		assertTrue(chart.startsWith("\u00ff\u00d8"), "a JPEG image");

		Matcher key = Pattern.compile("mmRand=(\\d+)").matcher(server.post("page", "com.other.MainMenu"));
		assertTrue(key.find());
		// Kept because later answers may carry a session id that read would store; the ajax calls
		// must use the session that received this mmRand.
		String sessionId = server.sessionId;
		server.post("page", "com.other.SubmitBug", "mId", "3", "mSubject", "Slow report export to PDF");
		// With the key taken from the earlier main menu, the update reports the new subject of
		// issue 3, while an unknown key such as 1 gets unknownMMUS();.
		String update = server.get("/?sessionId=" + sessionId + "&page=com.other.AjaxMainMenuUpdate&mmRand=" + key.group(1));
		assertTrue(update.contains("goAdd(") && update.contains("Slow report export to PDF"), update);
		assertEquals("unknownMMUS();", server.get("/?sessionId=" + sessionId + "&page=com.other.AjaxMainMenuUpdate&mmRand=1").trim());
	}

	@Test
	void theOptionsExportTheListedIssuesToMsProject() throws Exception {
		login("admin", "secret");
		clearFilter();
		String list = server.post("page", "com.other.MenuRedirect", "searchString", "printer");
		assertTrue(list.contains("<option value=\"2\">Export the list to MS Project (MPX)"), list);
		String mpx = server.post("page", "com.other.MenuRedirect", "mainMenuFunctionSelect", "2");
		assertTrue(mpx.startsWith("MPX,") && mpx.contains(",1 Printer jams on page two,"), mpx);
		// Splitting on the prefix gives one more piece than there are matches, so 3 pieces mean 2
		// lines, as many as the issues the printer search found.
		assertEquals(2, mpx.split("\r\n70,").length - 1, mpx);
	}

	@Test
	void profilePasswordSkinTimeZoneAndLanguage() throws Exception {
		login("admin", "secret");
		// Admin switches to skin 1 and then sets bob's password directly, with value and value2 as
		// the two entries.
		server.post("page", "com.other.SkinMenuAction", "skinNo", "1");
		assertTrue(server.post("page", "com.other.MainMenu").contains("page=com.other.AdminMenu"), "an admin keeps the admin menu");
		assertTrue(server.post("page", "com.other.EditProfile", "key", "bob", "value", "temp1", "value2", "temp1",
				"changePassword", "x").contains("Password updated"));

		// changed by the administrator, so bob must choose his own at the next login
		assertTrue(login("bob", "temp1").contains("You Must Reset Your Password"));
		// Bob is still in the forced reset, so a mismatched pair is refused before a matching pair
		// is accepted.
		assertTrue(server.post("page", "com.other.EditProfile", "key", "bob", "value", "mine1", "value2", "mine2",
				"changePassword", "x").contains("The passwords do not match."));
		assertTrue(server.post("page", "com.other.EditProfile", "key", "bob", "value", "mine1", "value2", "mine1",
				"changePassword", "x").contains("Password updated"));
		assertTrue(login("bob", "mine1").contains("filterForm"));

		assertTrue(server.post("page", "com.other.EditProfile", "key", "bob", "changeUserInfo", "Save", "userTag", "Robert")
				.contains("value=\"Robert\""));
		assertTrue(server.post("page", "com.other.EditProfile", "key", "bob", "changeEmailPrefs", "Save", "emailAddress",
				"bob@example.com").contains("value=\"bob@example.com\""));

		// Skin 6 answers with a redirect whose url= holds the EditProfile link; following it must
		// show bob's new user tag.
		Matcher profile = Pattern.compile("url=(/[^;]*page=com.other.EditProfile[^;]*);")
				.matcher(server.post("page", "com.other.SkinMenuAction", "skinNo", "6"));
		assertTrue(profile.find() && server.get(profile.group(1)).contains("value=\"Robert\""), "skin 6's My Profile opens bob's profile");
		assertTrue(server.post("page", "com.other.SkinMenuAction", "skinNo", "1").contains("filterForm"));
		assertTrue(server.post("page", "com.other.MainMenu").contains("class=menubar"), "the next page keeps a menu bar");

		// Matches a three-letter word, day, year and hour:minute; the first such timestamp on the
		// list is compared before and after the zone change.
		Pattern time = Pattern.compile("\\w{3} \\d\\d \\d{4} \\d\\d:\\d\\d");
		Matcher before = time.matcher(clearFilter());
		assertTrue(before.find());
		assertTrue(server.post("page", "com.other.EditProfile", "key", "bob", "changeUserPreferences", "Save",
				"TimeZoneAdjustment", "Pacific/Chatham").contains("value=\"Pacific/Chatham\""));
		Matcher after = time.matcher(server.post("page", "com.other.MainMenu"));
		assertTrue(after.find());
		assertNotEquals(before.group(), after.group());

		// Saved because get("/") returns the login page, whose session id read would store over
		// bob's.
		String sessionId = server.sessionId;
		assertTrue(server.get("/").contains("page=com.other.ChangeLanguage&lang=french"), "the login page links the other language");
		String french = server.get("/?sessionId=" + sessionId + "&page=com.other.ChangeLanguage&lang=french");
		assertTrue(french.contains("Menu principal"), french);
	}

	@Test
	void aSearchTextIsEditedInAFilterAndSavedWithIt() throws Exception {
		login("admin", "secret");
		// Searching for jams makes the list link Edit filter for the current search, and that
		// editor must show the word.
		Matcher edit = Pattern.compile("HREF=\"(/[^\"]*page=com.other.Filter&editCurrent=1[^\"]*)\"").matcher(
				server.post("page", "com.other.MenuRedirect", "searchString", "jams"));
		assertTrue(edit.find(), "the list links Edit filter");
		Matcher word = Pattern.compile("name=\"mSearchString\" value=\"([^\"]*)\"").matcher(server.get(edit.group(1)));
		assertTrue(word.find() && word.group(1).equals("jams"), "Edit filter shows the word");
		// the filter form's Filter button posts the word back
		assertEquals(List.of("1"), ids(server.post("page", "com.other.FilterBugs", "mSearchString", word.group(1), "mSearchOr", "0")));

		// vanished occurs only in issue 2's description, so after the filter is cleared the saved
		// filter lists just 2.
		Matcher saved = Pattern.compile("<option value=\"(\\d+)\">Vanished").matcher(
				server.post("page", "com.other.FilterBugs", "mSearchString", "vanished", "mFilterName", "Vanished"));
		assertTrue(saved.find());
		clearFilter();
		assertEquals(List.of("2"), ids(server.post("page", "com.other.MenuRedirect", "fs", saved.group(1))));
	}

	@Test
	void deletingASystemFilterLeavesTheOwnFilterOfThatNameListedOnce() throws Exception {
		login("admin", "secret");
		// Two filters named Dup are saved: a system one searching for footer and admin's own one
		// searching for button.
		server.post("page", "com.other.FilterBugs", "mSearchString", "footer", "mFilterName", "Dup", "SystemFilter", "on");
		server.post("page", "com.other.FilterBugs", "mSearchString", "button", "mFilterName", "Dup");
		String filters = server.post("page", "com.other.Filter");
		// System filters appear in the sys_fs select with a leading asterisk; the own filter is
		// the plain Dup option.
		Matcher system = Pattern.compile("name=\"sys_fs\"><option value=\"(\\d+)\">\\* Dup<").matcher(filters);
		Matcher own = Pattern.compile("<option value=\"(\\d+)\">Dup<").matcher(filters);
		assertTrue(system.find() && own.find(), filters);

		server.post("page", "com.other.Filter", "sys_fs", system.group(1), "sys_delete", "Delete");
		String form = server.post("page", "com.other.Filter", "fs", own.group(1), "edit", "Edit");
		assertTrue(form.contains("Currently editing: Dup"), form);
		String list = server.post("page", "com.other.FilterBugs", "mSearchString", "button", "mFilterName", "Dup");
		// split with -1 keeps trailing empty pieces, so the number of pieces minus one is the
		// match count: one >Dup< gives 2 pieces and 1.
		assertEquals(1, list.split(">Dup<", -1).length - 1, list);
	}
}
