/*
 * Tests of the fts module, each on a fresh server installed from ftstemplate.jar with the fts
 * module. installAndLogIn runs the wizard and returns the page the admin lands on. project()
 * builds a Checkout project with modules Cart and Payment and three cases in Cart, and stores
 * their ids in fields that later page queries use. The tests cover editing, copying, moving,
 * reordering and deleting cases, recording test runs with a linked issue, and export, import,
 * custom fields and date changes.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the test specification module (selroria.fts) through fit.jar: a track made from ftstemplate.jar with the fts module. */
class FtsModuleIT {
	@TempDir
	Path dir;
	/**
	 * Ids read by project(): the two module ids and Cart's cases 1.1, 1.2 and 1.3. JUnit creates a
	 * new instance for each test, so every test sets them again.
	 */
	String cart, payment, add, remove, change;

	// the wizard with the template and the module; the admin lands on the project list
	static String installAndLogIn(FitServer server) throws Exception {
		// The first get opens the install wizard. The template, users and final steps must follow
		// in this order, and the login's answer is the landing page.
		server.get("/");
		server.post("page", "com.other.FitInstallTemplate", "template", "ftstemplate.jar", "module", "fts");
		server.post("page", "com.other.FitInstallUsers", "key1", "admin", "password1", "secret", "retype1", "secret");
		server.post("page", "com.other.FitInstallFinal", "usertag1", "Admin");
		return server.post("page", "com.other.Login", "login", "admin", "password", "secret");
	}

	/**
	 * Builds a GET with the current session id under selroria.fts., for example page(server,
	 * "ProjectList") asks for page=selroria.fts.ProjectList.
	 */
	static String page(FitServer server, String pageAndParameters) throws Exception {
		return server.get("/?sessionId=" + server.sessionId + "&page=selroria.fts." + pageAndParameters);
	}

	/**
	 * Returns the first capture group of the first match. If nothing matches, the assert fails and
	 * shows both the pattern and the page.
	 */
	static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(m.find(), regex + " in " + page);
		return m.group(1);
	}

	// the project Checkout: the module Cart holds three test cases, the module Payment none
	private String project(FitServer server) throws Exception {
		// Each save answers with a page that names the new item and its id, and the id is read
		// back with a regex.
		String project = find(server.postMultipart("page", "selroria.fts.NewProject", "save", "1", "projectName", "Checkout"),
				"Project: Checkout \\(ID (\\d+)\\)");
		cart = find(server.postMultipart("page", "selroria.fts.EditModule", "save", "1", "projectId", project, "shortDescription", "Cart"),
				"Module: Cart \\(ID (\\d+)\\)");
		payment = find(server.postMultipart("page", "selroria.fts.EditModule", "save", "1", "projectId", project,
				"shortDescription", "Payment"), "Module: Payment \\(ID (\\d+)\\)");
		// One post adds three cases by their index suffixes 1 to 3. The page then lists them as
		// 1.1 to 1.3, and each id is read from its link.
		String cases = server.postMultipart("page", "selroria.fts.NewMultiTestCase", "save", "1", "parentId", cart,
				"longDescription1", "Add an item", "expectedResult1", "One item", "longDescription2", "Remove the item",
				"expectedResult2", "No item", "longDescription3", "Change the quantity", "expectedResult3", "The total changes");
		add = find(cases, "TestCaseDetail&id=(\\d+)\">1.1<");
		remove = find(cases, "TestCaseDetail&id=(\\d+)\">1.2<");
		change = find(cases, "TestCaseDetail&id=(\\d+)\">1.3<");
		return project;
	}

	@Test
	void aProjectsCasesAreEditedCopiedMovedReorderedAndDeletedWithTheirHistory() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			assertTrue(installAndLogIn(server).contains("Project List is currenty empty"), "the project list is the main page");
			project(server);
			// Saving with an uploaded file attaches it to the case. The edit page then links to
			// the attachment, and its body must be the uploaded text.
			String edited = server.postFile("note.txt", "screen notes", "page", "selroria.fts.EditTestCase", "save", "1", "id", add,
					"longDescription", "Add one item", "expectedResult", "One item");
			assertTrue(edited.contains("(ID " + add + ")"), edited);
			String link = find(page(server, "EditTestCase&id=" + add), "(/\\?page=selroria.fts.TestSpecViewAttachment[^\"]+)");
			assertEquals("screen notes", server.get(link).trim());

			// The copy flow runs in steps. CopySource picks Cart as the source, CopyDestination
			// with copy and a check box per case marks the case, one node of the tree is expanded,
			// and copyTo names Payment as the target.
			page(server, "CopySource&parentId=" + cart + "&copyTestCase=1");
			String tree = server.post("page", "selroria.fts.CopyDestination", "copy", "Copy", "check" + remove, "on");
			assertTrue(tree.contains("Copy Test Case: choose where it goes"), tree);
			page(server, "CopyDestination&function=expandAll&id=" + find(tree, "function=expand&id=(\\d+)"));
			assertTrue(page(server, "CopyDestination&copyTo=" + payment).contains("Copied."));
			page(server, "CopySource&parentId=" + cart + "&copyTestCase=1");
			// Move uses the same flow. Afterwards Payment lists the copy as 2.1 and the moved case
			// as 2.2, and the copy has its own new id.
			server.post("page", "selroria.fts.CopyDestination", "move", "Move", "check" + change, "on");
			String moved = page(server, "CopyDestination&copyTo=" + payment);
			String copy = find(moved, "TestCaseDetail&id=(\\d+)\">2.1<");
			assertTrue(moved.contains("TestCaseDetail&id=" + change + "\">2.2<") && !copy.equals(remove), moved);

			// Moving case 1.1 down swaps it with 1.2, and case 1.3 no longer appears because it
			// was moved out.
			String reordered = page(server, "ReorderData&parentId=" + cart + "&childId=" + add + "&action=DOWN");
			assertTrue(reordered.contains("id=" + remove + "\">1.1<") && reordered.contains("id=" + add + "\">1.2<"), reordered);
			assertFalse(reordered.contains("id=" + change + "\""), "moved out of Cart");

			// The delete page names the item and waits. ConfirmDelete with confirmed-delete then
			// removes it, and the remaining case is renumbered from 2.2 to 2.1.
			assertTrue(page(server, "DeleteTestCase&id=" + copy + "&type=testcase").contains("Test Case 2.1"));
			String after = server.post("page", "com.other.ConfirmDelete", "confirmed-delete", "Delete");
			assertFalse(after.contains("TestCaseDetail&id=" + copy + "\""), after);
			assertTrue(after.contains("TestCaseDetail&id=" + change + "\">2.1<"), after);
			// the edit page of an id that names no module shows the empty form
			assertTrue(page(server, "EditModule&id=" + copy).contains("<h2>Edit Module</h2>"));

			// The piece between the first and second <h2> holds the history. The old text must
			// appear before the edited one.
			String history = page(server, "ViewHistory&id=" + add).split("<h2>")[1];
			assertTrue(history.indexOf("Add an item") < history.indexOf("Add one item"), history);
			assertFalse(server.console().contains("Page not found"), server.console());
		}
	}

	@Test
	void aRunRecordsAPassAndAFailWithANewIssueAndCountsThem() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			project(server);
			// Creates a run with priority 2 and activates it, so the results posted below are
			// recorded in this run.
			String run = find(server.postMultipart("page", "selroria.fts.EditTestRun", "save", "1", "name", "Release 1", "mPriority", "2"),
					"Test Run: Release 1 \\(ID (\\d+)\\)");
			assertTrue(page(server, "TestRunDetail&id=" + run + "&activate=1").contains("Active Test Run"));

			// Result inputs are keyed by case id: TC<id>_Pass, comment<id> and resultAction<id>.
			// The action none records only the result.
			String module = server.postMultipart("page", "selroria.fts.SetTestResults", "fromId", cart, "TC" + add + "_Pass", "Pass",
					"comment" + add, "works", "resultAction" + add, "none");
			assertTrue(module.contains("<b>Pass</b> by admin"), module);
			// The action create answers with a new issue form filled from the failed case instead
			// of a module page.
			String form = server.postMultipart("page", "selroria.fts.SetTestResults", "fromId", cart, "TC" + remove + "_Fail", "Fail",
					"comment" + remove, "still one item", "resultAction" + remove, "create");
			assertTrue(form.contains("value=\"1.2: Remove the item\""), form);
			// Posts the form back with its own singleSubmitCheck, description and selected
			// priority. This creates issue 1 and links it to the Fail result.
			String linked = server.postMultipart("page", "com.other.SubmitBug", "singleSubmitCheck",
					find(form, "name=singleSubmitCheck value=\"(\\d+)\""), "mSubject", "Item stays in the cart", "mDescription",
					find(form, "name=\"mDescription\"[^>]*>([^<]*)"), "mProject", "General",
					"mPriority", find(form, "value=\"(\\d)\" selected>\\d - "));
			assertTrue(linked.contains("com.other.ViewBug&bugId=1\">1</A>") && linked.contains("<b>Fail</b> by admin"), linked);
			// the run's priority (2), not the default (3), on the form and in the issue
			assertTrue(server.get("/?sessionId=" + server.sessionId + "&page=com.other.ViewBug&bugId=1")
					.contains("id=mPriority class=in>2 - High"));

			// Editing the Pass result changes its comment but not the counts, which stay at one
			// result each.
			String edit = server.post("page", "selroria.fts.EditTestResult", "save", "1", "id", add, "parentId", cart, "parentType", "Module",
					"comment", "works again", "resultAction", "none", "RESULT_Pass", "Pass");
			assertTrue(edit.contains("works again"), edit);
			String detail = page(server, "TestRunDetail&id=" + run);
			assertTrue(detail.contains("Tests Run:</b></td><td>2<"), detail);
			// Tags become spaces and runs of whitespace become one space, so the table reads "Pass
			// 1 50.00%", that is 1 of 2 results.
			String counts = detail.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
			assertTrue(counts.contains("Pass 1 50.00%") && counts.contains("Fail 1 50.00%"), counts);

			// deleting another run leaves the active one active
			String other = find(server.postMultipart("page", "selroria.fts.EditTestRun", "save", "1", "name", "Release 2"),
					"Test Run: Release 2 \\(ID (\\d+)\\)");
			// A run is deleted through the same DeleteTestCase page, with type=testrun.
			page(server, "DeleteTestCase&id=" + other + "&type=testrun");
			assertTrue(server.post("page", "com.other.ConfirmDelete", "confirmed-delete", "Delete").contains("Active Test Run"));
			assertTrue(page(server, "DeactivateTestRun").contains("Test Run Deactivated"));
			// With no active run left, a second deactivation reports that nothing was deactivated.
			assertTrue(page(server, "DeactivateTestRun").contains("No Test Run Deactivated"));
			assertTrue(page(server, "ProjectList").contains("Release 1</A></td><td> Pass: 1, Fail: 1, Total: 2"));
		}
	}

	@Test
	void aProjectIsExportedAndImportedItsDocumentHoldsTheCasesAndTheAdminSetsFieldsResultsAndDates() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			String project = project(server);
			// A text custom field (type 1) applied to projects, modules and cases. Its label
			// becomes the Original ID column of the export.
			server.post("page", "selroria.fts.AdminCustomField", "action", "add", "add", "Save", "key", "Original ID", "type", "1",
					"applyTo", "project", "applyTo", "module", "applyTo", "testcase");
			assertTrue(page(server, "EditModule&id=" + cart).contains("Original ID:</td>"));
			assertTrue(server.post("page", "selroria.fts.AdminResult", "action", "add", "add", "Save", "key", "Blocked", "color", "orange")
					.contains("<SPAN class=handle>Blocked"));

			// With the c6 to c9 boxes on, the header lists Location, Original ID, the project and
			// module names, Action and Expected Result.
			String csv = server.post("page", "selroria.fts.TSAdminExport", "export", "Export", "projects", project, "applyTo", "project",
					"applyTo", "module", "applyTo", "testcase", "c6", "on", "c7", "on", "c8", "on", "c9", "on");
			assertTrue(csv.startsWith("Location,Original ID,Project Name,Module Name,Action,Expected Result\n"), csv);
			// Case 1.2's row holds its location, its number in the Original ID column, empty
			// project and module names, then its action and expected result.
			assertTrue(csv.contains("\"Checkout\\1 Cart\",\"1.2\",\"\",\"\",\"Remove the item\",\"No item\""), csv);

			// An empty upload is refused on the check page.
			assertTrue(server.postFile("empty.csv", "", "page", "selroria.fts.TSAdminImportCheck").contains("Invalid File / URL"));
			// Renaming the project in the CSV to Checkout 2 means the imported tree can be found
			// by that name in the project list.
			String check = server.postFile("specs.csv", csv.replace(",\"Checkout\",\"Checkout\",", ",\"Checkout\",\"Checkout 2\","),
					"page", "selroria.fts.TSAdminImportCheck");
			// The check counts 7 lines and 6 fields and names the importer page to post next.
			assertTrue(check.contains("Lines [7] , Fields [6]") && check.contains("selroria.fts.TestSpecImporter"), check);
			String imported = server.post("page", "selroria.fts.TestSpecImporter");
			assertTrue(imported.contains("Adding row [5] -> Test Case 1.3"), imported);
			// a row whose parent does not exist stops the import, and the page says why
			server.postFile("lost.csv", "Location,Original ID,Action\n\"Nowhere\",\"1.9\",\"Lost\"\n",
					"page", "selroria.fts.TSAdminImportCheck");
			assertTrue(server.post("page", "selroria.fts.TestSpecImporter").contains("Row 1: Project [Nowhere] does not exist?"));
			String copy = find(page(server, "ProjectList"), "ProjectDetail&id=(\\d+)\">Proj. Checkout 2<");
			String document = page(server, "GenerateDocument&type=project&id=" + copy);
			assertTrue(document.contains("Test Case 1.2</NOBR></td><td class=reportcell>Remove the item"), document);

			// The posted entry date is applied to the whole tree under the project, so the Cart
			// module shows it too.
			String dates = server.post("page", "selroria.fts.TSAdminChangeDates", "changeDates", project, "newDateEntered", "01/15/2025");
			assertTrue(dates.contains("Date Entered changed for tree"), dates);
			assertTrue(page(server, "ModuleDetail&id=" + cart).contains("Date Entered:</td><td>Jan 15 2025"));
			assertTrue(page(server, "SelectReport").contains("name=page value=\"selroria.fts.GenerateDocument\""));
		}
	}
}
