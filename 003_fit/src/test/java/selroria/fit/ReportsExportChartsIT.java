/*
 * All tests share one installed server holding three issues, created once before any test thanks
 * to the per-class lifecycle. The tests then cover reports, their CSV, Excel and XML output,
 * charts and the customer pages. Saved reports, charts and custom fields added by one test stay
 * for the others, and helpers add the session id to GET queries.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Reports, their export, charts and the customer reports, through the running fit.jar. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReportsExportChartsIT {
	/**
	 * Shared by every test and closed only once, in stop().
	 */
	FitServer server;

	/**
	 * Installs with the users admin and bob, logs admin in and files three issues: Open/bob (due
	 * today), Assigned/admin, Open/bob.
	 */
	static FitServer installWithIssues(Path dir) throws Exception {
		FitServer server = new FitServer(dir);
		server.install();
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
		// Today's date in the same MM/dd/yyyy form the issue form expects, so the first issue is
		// due today.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		server.post("page", "com.other.SubmitBug", "mSubject", "Printer jams", "mAssignedTo", "bob", "mPriority", "1",
				"mProject", "General", "mRequestedDueDate", today);
		server.post("page", "com.other.SubmitBug", "mSubject", "Login slow", "mAssignedTo", "admin", "mPriority", "2",
				"mProject", "General");
		// The status Assigned comes from an update with mId 2, after the issue has been filed.
		server.post("page", "com.other.SubmitBug", "mId", "2", "mSubject", "Login slow", "mAssignedTo", "admin",
				"mPriority", "2", "mProject", "General", "mStatus", "Assigned");
		server.post("page", "com.other.SubmitBug", "mSubject", "Typo on the menu", "mAssignedTo", "bob", "mPriority", "3",
				"mProject", "General");
		return server;
	}

	@BeforeAll
	void start(@TempDir Path dir) throws Exception {
		server = installWithIssues(dir);
	}

	@AfterAll
	void stop() {
		server.close();
	}

	private String get(String query) throws Exception {
		// A GET has no form body, so the session id has to ride in the query for the request to
		// stay logged in.
		return server.get("/?sessionId=" + server.sessionId + "&" + query);
	}

	// the Content-Type, a line break and the body
	private String typed(String query) throws Exception {
		return server.getWithType("/?sessionId=" + server.sessionId + "&" + query);
	}

	@Test
	void aReportIsDefinedSavedRunAgainAndPrinted() throws Exception {
		String define = get("page=com.other.SelectReport");
		assertTrue(define.contains("name=heading1") && define.contains("name=\"Check1\""), define);
		assertTrue(define.contains("<select name=reportTitleSelect") && define.contains("<option value=default>"), define);

		// Because userReport is on, the definition is saved. It then shows up as option 1 on
		// SelectReport and is run again with rs=1.
		String report = server.post("page", "com.other.Report", "reportName", "By status", "userReport", "on",
				"heading1", "5", "heading2", "0", "heading3", "0", "sort1", "0", "sort2", "0", "sortorder1", "0",
				"orientation", "1", "reportTitleSelect", "default", "reportHeaderSelect", "none", "Check1", "on", "Check2", "on",
				"totalsByHeader", "on", "totalFields", "1");
		assertTrue(report.contains("<h2>Issue Report</h2>") && !report.contains("SUB s"), report);
		assertTrue(report.contains(">Assigned&nbsp;&nbsp;<font class=reportTotal>( ID: 1 )"), report);
		assertTrue(report.contains(">Open&nbsp;&nbsp;<font class=reportTotal>( ID: 2 )"), report);

		assertTrue(get("page=com.other.SelectReport").contains("<option value=\"1\">By status"));
		String again = server.post("page", "com.other.Report", "rs", "1", "run", "Run");
		assertTrue(again.contains(">Open&nbsp;&nbsp;<font class=reportTotal>( ID: 2 )") && again.contains("Typo on the menu"), again);

		// With display=printFormat the stylesheet switches to print.css and the page drops the
		// menubar.
		String print = server.post("page", "com.other.Report", "rs", "1", "run", "Run", "display", "printFormat");
		assertTrue(print.contains("print.css") && print.contains("Typo on the menu"), print);
		assertFalse(print.contains("menubar"), print);

		String fragment = get("page=com.other.SelectReportAjax&id=topSummaryValues&value=5");
		// The Ajax reply is a JavaScript statement that replaces the innerHTML of
		// topSummaryValues.
		assertTrue(fragment.startsWith("document.getElementById('topSummaryValues').innerHTML=") && fragment.contains("Assigned"), fragment);
	}

	@Test
	void aReportGroupedByPriorityHeadsEachGroupWithItsLabel() throws Exception {
		// Project / Assigned To / Priority
		String report = get("page=com.other.Report&heading1=9&heading2=3&heading3=6&Check1=on&Check2=on");
		assertTrue(report.contains("<DIV class=reportheader3>2 - High") && report.contains("<DIV class=reportheader3>3 - Medium"), report);
	}

	@Test
	void theReportExportsCsvExcelAndXml() throws Exception {
		String csv = typed("page=com.other.Report&heading1=0&Check1=on&Check2=on&display=export");
		assertTrue(csv.startsWith("text/x-csv\n\"ID\",\"Subject\""), csv);
		assertEquals(4, csv.trim().split("\n").length - 1, csv);
		assertTrue(csv.contains("\n2,\"Login slow\""), csv);

		String excel = typed("page=com.other.Report&heading1=0&Check1=on&Check2=on&display=excel");
		assertTrue(excel.startsWith("application/vnd.ms-excel\n") && excel.contains("Printer jams"), excel);

		String xml = typed("page=com.other.Export&format=xml&Check2=on");
		assertTrue(xml.startsWith("text/xml\n<?xml"), xml);
		// Splitting on "<bug>" gives one part more than there are occurrences, so subtracting one
		// counts the elements: three, one for each issue.
		assertEquals(3, xml.split("<bug>").length - 1, xml);
	}

	@Test
	void chartsAreDrawnSavedAndListedAgain() throws Exception {
		assertTrue(get("page=com.other.AdminChart").contains("name=choice1"));
		String[] types = { "2", "1", "3" }; // bar, pie, line
		for (int i = 0; i < types.length; i++) {
			// Only the third, line chart sets choice2 to "3". Only the first gets a name, so it
			// alone is looked for by name in the list afterwards. Each drawImage fetch returns the
			// chart just drawn.
			String page = server.post("page", "com.other.DrawChart", "action", "add", "choice1", "5", "choice2", i == 2 ? "3" : "0",
					"choice3", types[i], "Period", "month", "SD1year", "2026", "ED1year", "2026", "cWidth", "400", "cHeight", "300",
					"chartName", i == 0 ? "Issues by status" : "", "userChart", "on");
			assertTrue(page.contains("page=com.other.Chart&action=drawImage"), page);
			String image = typed("page=com.other.Chart&action=drawImage");
			assertTrue(image.startsWith("image/gif\nGIF89a"), image.substring(0, 20));
		}
		String charts = get("page=com.other.AdminChart");
		assertTrue(charts.contains(">Issues by status"), charts);

		// a date field charted over dates that end before they start: the code's message, drawn
		server.post("page", "com.other.DrawChart", "action", "add", "choice1", "13", "choice2", "0", "choice3", "2",
				"SD1month", "5", "ED1month", "0", "SD1year", "2026", "ED1year", "2026");
		String message = typed("page=com.other.Chart&action=drawImage");
		// The message comes back as a GIF body even though the content type is plain text.
		assertTrue(message.startsWith("text\nGIF89a"), message.substring(0, 20));
	}

	@Test
	void customerReportsRenderThroughTheirTemplates() throws Exception {
		assertTrue(get("page=com.other.MerckSeronoReport").contains("Project Area"));
		assertTrue(get("page=com.other.MerckSeronoPunchReport").contains("Total Punch Issued"));
		assertTrue(get("page=com.other.MerckSeronoPunchReport&display=noheader").contains("Total Punch Issued"));
		assertTrue(get("page=com.other.MerckSeronoChart&report=0&type=1").contains("DRAWCHART=1&report=0&type=1"));
		assertTrue(get("page=com.other.MerckSeronoChart&DRAWCHART=1&report=0&type=1").contains("GIF89a"));
		String emails = get("page=selroria.custom.knowledgepoint.EmailsReport&submit=Run&startDate=01/01/2026&endDate=12/31/2026");
		assertTrue(emails.contains("<h2>Emails Report</h2>") && emails.contains("Emails Received"), emails);
		// the time spent report sums the track's custom field 8
		for (int i = 1; i <= 8; i++)
			server.post("page", "com.other.AdminField", "action", "add", "add", "Add", "key", "Hours " + i, "type", "4");
		String spent = get("page=selroria.custom.letn.TimeSpentReport&submit=Run&startDate=01/01/2026&endDate=12/31/2026");
		assertTrue(spent.contains("<h2>Hours 8 Report</h2>") && spent.contains("Engineer report"), spent);
	}
}
