/*
 * Drives admin pages through HTTP posts against one track that is installed in a temporary folder
 * before any test runs and closed after all of them. Each post is a list of name/value pairs, and
 * the tests check the HTML or CSV that comes back. Before each test the admin logs in again,
 * because some tests leave another user logged in. Users, groups, list values, custom fields,
 * field hierarchies, rank formulas, colour codes and CSS are covered. One test starts a second
 * server of its own for the TestSpec module.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin jobs from the admin menu, on one installed track; each job uses names of its own. */
class AdminIT {
	/**
	 * JUnit creates the folder once for the class; it is static so the install in the BeforeAll
	 * method can use it.
	 */
	@TempDir
	static Path dir;
	/**
	 * Shared by every test, so data that one test adds can still be there when the next one runs.
	 */
	static FitServer server;

	@BeforeAll
	static void install() throws Exception {
		server = new FitServer(dir);
		server.install();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@BeforeEach
	void asAdmin() throws Exception {
		logIn("admin", "secret");
	}

	static String logIn(String login, String password) throws Exception {
		// Empties the stored session id before posting the login; the returned page is searched
		// for the user's name or a login error.
		server.sessionId = "";
		return server.post("page", "com.other.Login", "login", login, "password", password);
	}

	static void addUser(String login, String password, String... more) throws Exception {
		String[] fields = {"page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", login, "password", password, "retype", password};
		// Fixed pairs come first and the caller's extra pairs follow them; for example, carol with
		// userTag and userType gives 12 + 4 = 16 strings.
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		server.post(all);
	}

	/** The request keys that com.other.NewBug fills for the user, read through the info page. */
	static String newIssueForm(String keys) throws Exception {
		return server.post("page", "com.other.NewBug", "PAGEWRAPPER", "com.other.info", "infoMessage", keys);
	}

	static void submit(String subject, String priority) throws Exception {
		// The description is a dash, and the project, status and assignee are fixed, so only the
		// subject and priority vary between issues.
		server.post("page", "com.other.SubmitBug", "mSubject", subject, "mDescription", "-", "mProject", "General",
				"mStatus", "Open", "mPriority", priority, "mAssignedTo", "admin");
	}

	@Test
	void usersAreAddedLogInAreUpdatedTogetherAndDeleted() throws Exception {
		String menu = server.post("page", "com.other.AdminMenu");
		// The admin menu must link to the user page and the backup page.
		assertTrue(menu.contains("page=com.other.AdminUsers") && menu.contains("page=com.other.AdminBackup"), menu);
		addUser("carol", "cpw", "userTag", "Carol", "userType", "normal");
		assertTrue(server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "carol")
				.contains("Error: User carol already exists"));
		// The bulk update answers with a page that names the user profiles.
		assertTrue(server.post("page", "com.other.BulkUpdateUsers", "update", "1", "setPlaintext", "on", "plaintext", "on")
				.contains("User Profile(s)"));
		assertTrue(server.post("page", "com.other.AdminSummary").contains("[Carol]"));
		assertTrue(logIn("carol", "cpw").contains("carol [Carol]"));

		// Carol is logged in at this point, so the admin must log in again before deleting her.
		asAdmin();
		server.post("page", "com.other.AdminUsers", "action", "delete", "key", "carol", "confirmed-delete", "1");
		assertTrue(logIn("carol", "cpw").contains("Invalid user name or password"));
	}

	@Test
	void aReadOnlyGroupsMemberGetsNoEditLinks() throws Exception {
		addUser("rita", "rpw");
		submit("Read me", "3");
		server.post("page", "com.other.AdminGroup", "action", "add", "add", "Save", "key", "Readers", "readonly", "on", "moveUserList", "rita");
		// The admin sees edit links, so the missing links for rita come from the read-only group
		// and not from the page itself.
		assertTrue(server.post("page", "com.other.MainMenu").contains("page=com.other.ModifyBug"));
		String list = logIn("rita", "rpw");
		assertTrue(list.contains("Read me") && !list.contains("page=com.other.ModifyBug"), list);
	}

	@Test
	void aGroupLimitedToOneTestSpecProjectKeepsItAfterASaveAndItsMemberSeesOnlyThat() throws Exception {
		// The second server lives in its own subfolder and is closed when the block ends.
		try (FitServer specs = new FitServer(Files.createDirectories(dir.resolve("specs")))) {
			FtsModuleIT.installAndLogIn(specs);
			specs.postMultipart("page", "selroria.fts.NewProject", "save", "1", "projectName", "Shop");
			specs.postMultipart("page", "selroria.fts.NewProject", "save", "1", "projectName", "Warehouse");
			specs.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "sue", "password", "spw", "retype", "spw");
			// Matches the testspecProjectList select, skips any number of options and captures the
			// value of the next one; the text appended at each use picks out the Shop option or
			// the selected one.
			String list = "name=testspecProjectList[^>]*>(?:<option value=\"\\w+\">\\w+</option>\n)*<option value=\"(\\w+)\"";
			String form = specs.post("page", "com.other.AdminGroup");
			assertTrue(form.contains("selectSubTab('testspec');\">TestSpec<") && form.contains("unSelectSubTab('testspec'); }"), form);
			specs.post("page", "com.other.AdminGroup", "action", "add", "add", "Save", "key", "Shoppers", "moveUserList", "sue",
					"testspecProjectList", FtsModuleIT.find(form, list + ">Shop<"));
			// saved again as its form shows it
			form = specs.post("page", "com.other.AdminGroup", "action", "edit", "category", "group", "key", "Shoppers");
			// Saving the captured selected value again must keep the group limited to Shop.
			specs.post("page", "com.other.AdminGroup", "action", "add", "add", "Save", "key", "Shoppers",
					"testspecProjectList", FtsModuleIT.find(form, list + " selected"));
			specs.sessionId = "";
			String projects = specs.post("page", "com.other.Login", "login", "sue", "password", "spw");
			// Sue's landing page must list Shop and must not mention Warehouse.
			assertTrue(projects.contains("Proj. Shop<") && !projects.contains("Warehouse"), projects);
		}
	}

	@Test
	void listValuesShowInTheNewIssueFormAndARenamedPriorityInTheIssues() throws Exception {
		server.post("page", "com.other.AdminProject", "action", "add", "add", "Save", "key", "Apollo");
		server.post("page", "com.other.AdminOne", "category", "area", "action", "add", "add", "Add", "key", "Backend");
		server.post("page", "com.other.AdminOne", "category", "env", "action", "add", "add", "Add", "key", "Linux");
		// Adds priority key 6 with a label, and the form below must offer that label.
		server.post("page", "com.other.AdminTwo", "category", "pri", "action", "add", "add", "Save", "key", "6", "value", "6 - Urgent");
		String form = newIssueForm("<SUB projectDropdown><SUB areaDropdown><SUB envDropdown><SUB priDropdown>");
		for (String value : new String[] {"Apollo", "Backend", "Linux", "6 - Urgent"})
			assertTrue(form.contains(">" + value + "<"), value);

		submit("Renamed", "5");
		// The issue was stored with priority 5 before the relabel, yet the list shows the new
		// label.
		server.post("page", "com.other.AdminTwo", "category", "pri", "action", "add", "add", "Save", "key", "5", "value", "5 - Someday");
		assertTrue(server.post("page", "com.other.MainMenu").contains("5 - Someday"));
	}

	@Test
	void customFieldsAreOrderedAndHiddenFromAGroupsMember() throws Exception {
		server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Customer", "type", "1");
		server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Severity", "type", "2", "list", "Minor\nMajor");
		String fields = server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Due", "type", "5");
		// The page after the third save lists the types, so types 5 and 2 show as Date and List.
		assertTrue(fields.contains("Type: Date") && fields.contains("Type: List"), fields);
		// A duplicate name is refused even when the type differs.
		assertTrue(server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Due", "type", "1")
				.contains("A custom field with this name already exists."));

		// Due moves above Severity; the first section is renamed
		server.post("page", "com.other.AdminFieldOrder", "action", "moveup", "key", "103");
		server.post("page", "com.other.FieldOrderEditSection", "key", "SECTION2", "save", "Save", "value", "Facts");
		String form = newIssueForm("<SUB FIELDORDER>");
		// Customer comes before Due, and Due before Severity, in the new-issue form.
		assertTrue(form.indexOf("Customer:") < form.indexOf("Due:") && form.indexOf("Due:") < form.indexOf("Severity:"), form);
		assertTrue(form.contains("Facts"));

		addUser("hank", "hpw");
		server.post("page", "com.other.AdminGroup", "action", "add", "add", "Save", "key", "Helpers", "moveUserList", "hank");
		// Captures the group's number from the image id on the summary line that links to
		// key=Helpers.
		Matcher group = Pattern.compile("id=\"G(\\d+)_IMG\"[^\n]*key=Helpers\"").matcher(server.post("page", "com.other.AdminSummary"));
		assertTrue(group.find());
		// The key joins the group number to a field number with a dash; the assert below expects
		// Customer still shown and Severity gone for hank.
		server.post("page", "com.other.AdminFieldControl", "save", "Save", group.group(1) + "-102", "2");
		logIn("hank", "hpw");
		form = newIssueForm("<SUB FIELDORDER>");
		assertTrue(form.contains("Customer:") && !form.contains("Severity:"), form);
	}

	@Test
	void aHierarchyGoesOutAndComesBackAsCsv() throws Exception {
		server.post("page", "com.other.AdminProject", "action", "add", "add", "Save", "key", "Zeus");
		// parent project (9), child status (5): General may be Open, Zeus Open and Closed
		server.postFile("h.csv", "Project,Status\r\nGeneral,Open\r\nZeus,Open\r\nZeus,Closed\r\n", "page", "com.other.FieldHierarchyTable",
				"parent", "9", "child", "5", "import", "Import", "importType", "fullRelationshipsPerRow");
		String csv = server.post("page", "com.other.FieldHierarchyTable", "parent", "9", "child", "5", "export", "1", "exportType", "fullRelationshipsPerRow");
		// The export keeps the header and Zeus,Closed and has no General,Closed pair.
		assertTrue(csv.contains("Project,Status\r\n") && csv.contains("Zeus,Closed") && !csv.contains("General,Closed"), csv);
		// The substring starts at the header, so anything the response holds before it is not
		// re-imported.
		String back = server.postFile("h.csv", csv.substring(csv.indexOf("Project,Status")), "page", "com.other.FieldHierarchyTable",
				"parent", "9", "child", "5", "import", "Import", "importType", "fullRelationshipsPerRow");
		assertTrue(back.contains("Done"), back);
		assertTrue(server.post("page", "com.other.AdminFieldHierarchy").contains("page=com.other.FieldHierarchyTable&child=5&parent=9"));

		assertTrue(server.postFile("data.csv", "key,name\r\nA1,Alpha\r\n", "page", "com.other.AdminUploadLookupData")
				.contains("The lookup data has been loaded."));
		// The uploaded lookup data is written as data.csv in the track's folder.
		assertTrue(Files.readString(dir.resolve("data.csv")).contains("A1,Alpha"));
	}

	@Test
	void rankColourCodesAndCss() throws Exception {
		submit("Hot", "1");
		submit("Cold", "4");
		String rank = server.post("page", "com.other.AdminRank", "Test", "Test", "RankFormula", "mPriority * 10 + 1");
		// With the formula, priority 1 gives 1 * 10 + 1 = 11.0 and priority 4 gives 4 * 10 + 1 =
		// 41.0.
		assertTrue(rank.contains("Rank: 11.0") && rank.contains("Rank: 41.0"), rank);
		rank = server.post("page", "com.other.AdminRank", "Test", "Test", "RankFormula", "@java.lang.Math@max(mPriority, 5)");
		// A formula that calls a static method answers with an error; evaluated, max(1, 5) would
		// have shown Rank: 5.0.
		assertTrue(rank.contains("Error for") && !rank.contains("Rank: 5.0"), rank);

		// priority (6) equal to 1 is coloured yellow
		server.post("page", "com.other.AdminColorCode", "edit", "Edit", "field", "6");
		server.post("page", "com.other.AdminColorCode", "add", "Add", "value0Op", "3", "value0", "1", "value0AndOr", "1",
				"value0_2Op", "3", "color0", "yellow", "wholeRow0", "on", "priority0", "50", "highlightFields0", "6");
		String list = server.post("page", "com.other.MainMenu");
		assertTrue(list.contains("background-color: yellow"), list);
		// Only the Hot row, with priority 1, gets the colour-code class; Cold, with priority 4,
		// gets none.
		assertTrue(list.matches("(?s).*class='CCSTYLE0_6_0_P50 ' NOWRAP TITLE=\"Hot.*"), list);
		assertFalse(list.matches("(?s).*CCSTYLE[^>]*TITLE=\"Cold.*"));

		server.post("page", "com.other.AdminCSS", "submit", "Save", "css", "TD.mine { color: red; }");
		// The saved CSS text appears in the admin menu page.
		assertTrue(server.post("page", "com.other.AdminMenu").contains("TD.mine { color: red; }"));
	}
}
