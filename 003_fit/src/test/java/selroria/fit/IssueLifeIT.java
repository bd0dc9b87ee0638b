/*
 * Tests of an issue's life on one server shared by the class. The setup installs, appends an
 * option to server.cfg, starts a second server, logs in as admin and adds two fields. Each test
 * creates its own issues through newIssue or the forms and checks the HTML that comes back. Some
 * tests change server.sessionId to act as another user or without a session, and they restore it
 * because later tests reuse the admin session.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.Calendar;
import java.util.regex.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The life of an issue through the running fit.jar: new, simple pages, modify, clone, bulk update, archive, AJAX helpers. */
class IssueLifeIT {
	@TempDir
	static Path dir;
	/**
	 * The second server, started after the change to server.cfg and used by every test.
	 */
	static FitServer server;

	@BeforeAll
	static void installWithACustomFieldAndLogIn() throws Exception {
		// The first server only installs. Try-with-resources closes it before server.cfg is
		// edited, so the appended setting is in place when the second server starts.
		try (FitServer first = new FitServer(dir)) {
			first.install();
		}
		// APPEND keeps the installed settings. This setting is what lets the history test edit an
		// entry.
		Files.write(dir.resolve("server.cfg"), "allowEditingOfHistoricalEntries=1\n".getBytes(), StandardOpenOption.APPEND);
		server = new FitServer(dir);
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
		// field1: a text field that must be filled; field2: links issues of this track (parent picker)
		server.post("page", "com.other.AdminField", "action", "add", "add", "1", "key", "Component", "type", "1");
		server.post("page", "com.other.AdminField", "action", "add", "add", "1", "key", "Related", "type", "9", "parentTrack", "0",
				"parentFieldDisplay", "1 2");
		// This post makes Component mandatory. The refused submit in the first test depends on it,
		// which is why newIssue fills field1.
		server.post("page", "com.other.AdminFieldControl", "save", "1", "-1-101Mand", "1");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * A GET with the current session id in front, for example page("page=com.other.NewBug") asks
	 * for /?sessionId=...&page=com.other.NewBug.
	 */
	static String page(String query) throws Exception {
		return server.get("/?sessionId=" + server.sessionId + "&" + query);
	}

	/**
	 * Reads a hidden input's value, with or without quotes around the name. For example,
	 * name="staleDataCheck" value="17" gives 17. The assert fails if the input is missing.
	 */
	static String value(String page, String name) {
		Matcher m = Pattern.compile("name=\"?" + name + "\"? value=\"([^\"]*)\"").matcher(page);
		assertTrue(m.find(), name + " in " + page);
		return m.group(1);
	}

	/**
	 * The pattern is the label before "</B> n". It is "Created Issue:" for new issues and "Updated
	 * Issues:" for a clone.
	 */
	static String id(String page, String pattern) {
		Matcher m = Pattern.compile(pattern + "</B> (\\d+)").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	/** A new issue through the form's own post; more (name, value...) replaces or adds fields. */
	static String newIssue(String subject, String... more) throws Exception {
		// A LinkedHashMap keeps the base order and lets a later pair with the same name replace
		// that value in place. For example, newIssue("X", "field1", "Database") posts
		// field1=Database instead of Backend.
		java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
		String[] base = { "page", "com.other.SubmitBug", "mSubject", subject, "mDescription", "About " + subject,
				"mProject", "General", "mPriority", "2", "mAssignedTo", "bob", "field1", "Backend" };
		for (int i = 0; i < base.length; i += 2)
			fields.put(base[i], base[i + 1]);
		for (int i = 0; i < more.length; i += 2)
			fields.put(more[i], more[i + 1]);
		java.util.List<String> all = new java.util.ArrayList<>();
		// Flattens the map back into name, value pairs for postMultipart.
		fields.forEach((k, v) -> { all.add(k); all.add(v); });
		return id(server.postMultipart(all.toArray(new String[0])), "Created Issue:");
	}

	@Test
	void aNewIssueIsSavedListedAndShownWithItsFieldsAndHistory() throws Exception {
		String form = page("page=com.other.NewBug");
		assertTrue(form.contains("enctype=\"multipart/form-data\"") && form.contains("NAME=\"field1\""), form);
		// Sends the form's own singleSubmitCheck, so this save comes from the form that was shown.
		String view = server.postMultipart("page", "com.other.SubmitBug", "singleSubmitCheck", value(form, "singleSubmitCheck"),
				"mSubject", "Login fails", "mDescription", "The login page rejects a valid password.", "mProject", "General",
				"mPriority", "2", "mAssignedTo", "bob", "field1", "Backend", "mNotifyList", "bob [Bob], Robert [admin]*");
		assertTrue(view.contains("Created Issue:") && view.contains("View Issue") && view.contains("notified admin"), view);
		assertTrue(view.contains(">Backend&nbsp;") && view.contains(">bob [Bob]&nbsp;") && view.contains(">2 - High&nbsp;"), view);
		assertTrue(view.contains("[1]</span>&nbsp;Date Modified:") && view.contains("The login page rejects a valid password."), view);
		assertTrue(page("page=com.other.MainMenu").contains("Login fails"));

		// field1 is empty, so the save is refused with the mandatory-field message and a back
		// link, and no issue is listed.
		String refused = server.postMultipart("page", "com.other.SubmitBug", "mSubject", "No component given",
				"mDescription", "typed text", "field1", "");
		assertTrue(refused.contains("These mandatory fields are missing:<br>Component") && refused.contains("history.back()"), refused);
		assertFalse(page("page=com.other.MainMenu").contains("No component given"));
	}

	@Test
	void theSimplePagesCreateShowAndModifyAnIssue() throws Exception {
		assertTrue(page("page=com.other.SimpleNewBug").contains("name=simpleType value=1"));
		String view = server.postMultipart("page", "com.other.SubmitBug", "simpleType", "1", "mSubject", "Export button missing",
				"mDescription", "No export on the report page.", "mAssignedTo", "admin", "field1", "Frontend");
		String id = id(view, "Created Issue:");
		assertTrue(view.contains("page=com.other.SimpleModifyBug") && view.contains(">Frontend&nbsp;"), view);
		String edit = page("page=com.other.SimpleModifyBug&bugId=" + id);
		assertTrue(edit.contains("name=simpleType value=1") && edit.contains("cancelType=simple"), edit);
		// Posting mId with simpleType 1 updates the existing issue, changing only its status and
		// description.
		String saved = server.postMultipart("page", "com.other.SubmitBug", "simpleType", "1", "mId", id,
				"mStatus", "Resolved", "mDescription", "Added the button.");
		assertTrue(saved.contains("Updated Issues:") && saved.contains(">Resolved&nbsp;") && saved.contains("SimpleModifyBug"), saved);
	}

	@Test
	void aChangeShowsInTheHistoryAndOneEntryCanBeEdited() throws Exception {
		String id = newIssue("Crash on save", "mDescription", "Uses <b>md5</b>");
		String edit = page("page=com.other.ModifyBug&bugId=" + id);
		// The staleDataCheck value read from the edit form lets this change through.
		String view = server.postMultipart("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", value(edit, "staleDataCheck"),
				"mStatus", "In Progress", "mAssignedTo", "admin", "mDescription", "Checked the hash");
		assertTrue(view.contains("[2]</span>&nbsp;Date Modified:") && view.contains("Modified By:</td><td class=in><DIV class=in>admin [Admin]"), view);
		assertTrue(view.contains(">In Progress</font>") && view.contains(">Checked the hash</font>"), view);

		// entry=1 is shown as Entry [2], the first change after the issue was created.
		assertTrue(page("page=com.other.EditHistoryEntry&id=" + id + "&entry=1").contains("Entry [2]"));
		String after = server.post("page", "com.other.EditHistoryEntry", "action", "save", "id", id, "entry", "1",
				"mDescription", "Checked the password hash");
		assertTrue(after.contains("Updated Entry [2]") && after.contains(">Checked the password hash</font>"), after);
		assertFalse(after.contains(">Checked the hash</font>"), after);

		// With dHTML=true the description comes back as raw HTML, and without it the markup is
		// escaped.
		assertTrue(page("page=com.other.HtmlDescription&dHTML=true&dBugEntry=1&dBugId=" + id).contains("Uses <b>md5</b>"));
		assertTrue(page("page=com.other.HtmlDescription&dBugEntry=1&dBugId=" + id).contains("Uses &lt;b&gt;md5&lt;/b&gt;"));
		// MailViewBug is requested without a session. server.sessionId is saved and restored
		// around the request so that later tests keep the admin session.
		String session = server.sessionId;
		String mail = server.get("/?page=com.other.MailViewBug&bugId=" + id);
		server.sessionId = session;
		assertTrue(mail.contains("Crash on save") && !mail.contains("page=com.other.ModifyBug"), mail);
	}

	@Test
	void aCloneCopiesTheFieldsThePickerLinksIssuesAndCancelChangesNothing() throws Exception {
		String id = newIssue("Original report", "field1", "Database");
		assertTrue(page("page=com.other.CloneBug&bugId=" + id).contains("name=cloneBugFlag value=\"true\""));
		// cloneBugFlag with the original's mId saves a new issue. The page then says "Updated
		// Issues:" with an id that differs from the original.
		String copy = server.postMultipart("page", "com.other.SubmitBug", "mId", id, "cloneBugFlag", "true",
				"clearOriginalHistory", "on", "mSubject", "Copied report");
		String copyId = id(copy, "Updated Issues:");
		assertNotEquals(id, copyId);
		assertTrue(copy.contains(">Database&nbsp;") && copy.contains(">Copied report&nbsp;"), copy);

		// PickParent answers with a script call for display div 2, which belongs to the Related
		// field.
		String picked = server.post("page", "com.other.PickParent", "selected", id, "displayDiv", "displayParent2");
		assertTrue(picked.startsWith("setParentDisplay('2','") && picked.contains("Original report"), picked);
		// field2 holds the linked issue's id, and the view shows it as "id / subject".
		String linked = server.postMultipart("page", "com.other.SubmitBug", "mId", copyId, "field2", id);
		assertTrue(linked.contains("Related:</td><td class=remainder valign=top><font color=black>" + id + " / Original report"), linked);

		// Opening the edit page and then Cancel returns to the view without adding history entry
		// [2].
		page("page=com.other.ModifyBug&bugId=" + id);
		String back = page("page=com.other.Cancel&cancelType=");
		assertTrue(back.contains("View Issue") && back.contains("Original report") && !back.contains("[2]</span>"), back);
	}

	@Test
	void aBulkUpdateChangesTheChosenIssuesAndNoOther() throws Exception {
		String a = newIssue("Bulk one"), b = newIssue("Bulk two"), c = newIssue("Bulk three");
		String form = page("page=com.other.BulkModifyBug");
		assertTrue(form.contains("name=BulkForm") && form.contains("NAME=\"bug" + c + "\""), form);
		// Only the issues whose bugN box is on get the new assignee. c is left out and must keep
		// bob.
		String done = server.post("page", "com.other.SubmitBug", "BULK", "BULK", "bug" + a, "on", "bug" + b, "on",
				"check3", "on", "mAssignedTo", "admin", "bulkSuppress", "on");
		assertTrue(done.contains("Updated Issues"), done);
		for (String id : new String[] { a, b })
			assertTrue(page("page=com.other.ViewBug&bugId=" + id).contains("id=\"mAssignedTo\" class=in>admin [Admin]"));
		assertTrue(page("page=com.other.ViewBug&bugId=" + c).contains("id=\"mAssignedTo\" class=in>bob [Bob]"));
	}

	@Test
	void anArchivedIssueLeavesTheListAndADeleteWaitsForConfirmation() throws Exception {
		String id = newIssue("Obsolete report");
		assertTrue(page("page=com.other.ModifyBug&bugId=" + id).contains("name=\"archive\""));
		assertTrue(server.postMultipart("page", "com.other.SubmitBug", "mId", id, "archive", "Archive")
				.contains("This Issue is archived: " + id));
		assertFalse(page("page=com.other.MainMenu").contains("Obsolete report"));

		// A throwaway field, so the delete can be tested without removing a field the other tests
		// use.
		server.post("page", "com.other.AdminField", "action", "add", "add", "1", "key", "Scratch", "type", "1");
		String confirm = server.post("page", "com.other.AdminField", "action", "delete", "key", "Scratch");
		assertTrue(confirm.contains("Are you sure you want to delete this? Scratch") && confirm.contains("confirmed-delete"), confirm);
		// Cancel leaves fields.cfg unchanged. A second delete followed by confirmed-delete removes
		// the field.
		server.post("page", "com.other.ConfirmDelete", "cancel", "Cancel");
		assertTrue(new String(Files.readAllBytes(dir.resolve("fields.cfg"))).contains("Scratch"));
		server.post("page", "com.other.AdminField", "action", "delete", "key", "Scratch");
		server.post("page", "com.other.ConfirmDelete", "confirmed-delete", "Delete");
		assertFalse(new String(Files.readAllBytes(dir.resolve("fields.cfg"))).contains("Scratch"));
	}

	@Test
	void theAjaxPagesAnswerWhoEditsAndTheHelpers() throws Exception {
		String id = newIssue("Shared edit");
		String edit = page("page=com.other.ModifyBug&bugId=" + id);
		assertTrue(edit.contains("com/other/AjaxWhoWhat.js") && edit.contains("wwType = \"Edit\""), edit);
		// The first editor of the issue gets an empty answer.
		assertEquals("", server.post("page", "com.other.AjaxWhoWhatUpdate", "wwBugId", id, "wwRandId", "a1", "wwType", "Edit").trim());
		String admin = server.sessionId;
		// Clearing the id makes the login start a new session for bob. The admin id is restored
		// before the assert, so the later tests keep the admin session even if this one fails.
		server.sessionId = "";
		server.post("page", "com.other.Login", "login", "bob", "password", "bobpw");
		String warned = server.post("page", "com.other.AjaxWhoWhatUpdate", "wwBugId", id, "wwRandId", "b1", "wwType", "Edit");
		server.sessionId = admin;
		assertEquals("showErrorMessage('Someone else is editing this Issue at the same time.');", warned.trim());

		String year = "" + Calendar.getInstance().get(Calendar.YEAR);
		// dateTest formats the current date with formatString, here yyyy, so the answer holds the
		// current year.
		assertEquals("dateTestResult('" + year + "');", server.post("page", "com.other.AjaxUtil", "dateTest", "1", "formatString", "yyyy").trim());
		// The expected option has backslash-escaped quotes because the answer is script text.
		assertTrue(server.post("page", "com.other.AjaxUtil", "formatUserList", "1", "groupList", "Master List", "listName", "who")
				.contains("<option value=\\\"bob\\\">bob [Bob]"));
		// With staleDataCheck 1, the check answers that someone else changed the issue.
		assertTrue(server.post("page", "com.other.SubmitBug", "checkForStaleData", "1", "mId", id, "staleDataCheck", "1")
				.contains("changed by someone else"));
	}

	@Test
	void aStaleARepeatedOrADuplicateSaveIsRefused() throws Exception {
		String id = newIssue("Slow search");
		String edit = page("page=com.other.ModifyBug&bugId=" + id);
		// Both tokens come from one edit form. The first save uses both, the second reuses the
		// single-submit token, and the third reuses the stale token after the issue has already
		// changed.
		String stale = value(edit, "staleDataCheck"), once = value(edit, "singleSubmitCheck");
		assertTrue(server.postMultipart("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", stale, "singleSubmitCheck", once,
				"mDescription", "first").contains("Updated Issues:"));
		assertTrue(server.postMultipart("page", "com.other.SubmitBug", "mId", id, "singleSubmitCheck", once, "mDescription", "again")
				.contains("This form was already submitted."));
		assertTrue(server.postMultipart("page", "com.other.SubmitBug", "mId", id, "staleDataCheck", stale, "mDescription", "late")
				.contains("was changed by someone else since you opened it. Your changes were not saved.<P></div>"));
		assertFalse(page("page=com.other.ViewBug&bugId=" + id).contains(">again</font>"));

		// A post with the same subject, description and other values right after newIssue is
		// refused as a duplicate.
		newIssue("Twice entered");
		assertTrue(server.postMultipart("page", "com.other.SubmitBug", "mSubject", "Twice entered", "mDescription", "About Twice entered",
				"mProject", "General", "mPriority", "2", "mAssignedTo", "bob", "field1", "Backend").contains("exact details that you just entered"));
	}
}
