/*
 * Tests Report, Export, Chart and the report and chart lists against a fresh track that
 * TestTrack.start builds in a temporary folder. Before each test, two users are added and four
 * issues are stored, each with a status, an assignee and a priority, and after each test
 * TestTrack.forget drops the track. The request helper builds alice's session carrying one test's
 * form fields. Each test runs an action and inspects the HTML, CSV, XML or GIF it leaves in the
 * request.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules under reports, export and charts, over four issues of two users:
 * Open/alice/priority 1, Open/bob/2, Assigned/bob/2, In Progress/bob/3.
 */
class ReportsExportChartsTest {
	@TempDir
	File dir;

	BugManager bm;

	@BeforeEach
	void start() throws Exception {
		bm = TestTrack.start(dir);
		// addUser writes into the track's USERS table fetched here, and the display names Al and
		// Bo later appear in summary headings such as "bob [Bo]".
		Hashtable users = ConfigInfo.getInstance(0).getHashtable(ConfigInfo.USERS);
		new AdminUsers().addUser(null, users, "alice", "a", "Al", "alice@example.com", "user", null, null, bm);
		new AdminUsers().addUser(null, users, "bob", "b", "Bo", "bob@example.com", "user", null, null, bm);
		String[][] issues = { { "Open", "alice", "1" }, { "Open", "bob", "2" }, { "Assigned", "bob", "2" }, { "In Progress", "bob", "3" } };
		for (int i = 0; i < issues.length; i++) {
			BugStruct bug = new BugStruct(0);
			bug.mSubject = "Issue " + i;
			bug.mEnteredBy = "alice";
			bug.mPriority = Integer.parseInt(issues[i][2]);
			bug.addBugEntry(issues[i][0], issues[i][1], "alice", "text");
			bm.storeBug(bug);
		}
	}

	@AfterEach
	void forget() {
		TestTrack.forget();
	}

	// a request of alice carrying the fields name, value, name, value...
	private Request request(String... fields) {
		Request request = new Request();
		request.mLongTerm.put("userProfile", bm.getUserProfile("alice"));
		request.mLongTerm.put("login", "alice");
		// Fields are taken in pairs, so an odd count fails at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2)
			request.mCurrent.put(fields[i], fields[i + 1]);
		return request;
	}

	@Test
	void aReportGroupsTheIssuesAndCountsEachGroupByTheChosenTotals() {
		// heading1 of 5 groups the rows by status, as the headings checked below show, and
		// totalFields of 1 is the column each group's total counts, labelled by the issue id.
		Request request = request("heading1", "5", "sortorder1", "0", "Check1", "on", "Check2", "on", "Check6", "on",
				"totalsByHeader", "on", "totalFields", "1");
		new Report().process(request);
		String table = (String) request.mCurrent.get("BUGTABLE");
		// ascending by status, each heading carrying its own totals tag
		int assigned = table.indexOf(">Assigned<SUB ReportTotal_s0>"), progress = table.indexOf(">In Progress<SUB ReportTotal_s1>"),
				open = table.indexOf(">Open<SUB ReportTotal_s2>");
		// The groups come out alphabetically, and their totals tags are numbered s0, s1, s2 in
		// that heading order.
		assertTrue(0 < assigned && assigned < progress && progress < open, table);
		// (the strings table is not loaded here: the labels stay tags)
		assertTrue(((String) request.mCurrent.get("ReportTotal_s0")).contains("( <SUB sColumnBugId>: 1 )"));
		// Open holds two of the four issues, so its total reads 2 while Assigned's reads 1.
		assertTrue(((String) request.mCurrent.get("ReportTotal_s2")).contains("( <SUB sColumnBugId>: 2 )"));
		// only the chosen total field is summed, not every column of the report
		assertTrue(((String) request.mCurrent.get("CompleteTotals")).endsWith("( <SUB sColumnBugId>: 4 )</font>"));
		// the grouping field is a heading, not a column
		assertFalse(table.contains(">Status<"), table);
	}

	@Test
	void groupsWithEqualTotalsAreAllShownWhenSortedByTheirTotals() {
		// sortByHeaderTotals orders the groups by their totals, and Assigned and In Progress tie
		// at 1.
		Request request = request("heading1", "5", "sortorder1", "0", "Check1", "on", "Check2", "on",
				"totalsByHeader", "on", "totalFields", "1", "sortByHeaderTotals", "1");
		new Report().process(request);
		String table = (String) request.mCurrent.get("BUGTABLE");
		// Assigned and In Progress have one issue each, Open has two
		assertTrue(table.contains(">Assigned<SUB ReportTotal_s") && table.contains(">In Progress<SUB ReportTotal_s"), table);
		// Splitting on "Issue N" yields one piece more than the number of issues shown, so 4 means
		// no issue was lost with a tied group.
		assertEquals(4, table.split("Issue \\d").length - 1, table);
	}

	@Test
	void aReportHeaderOfSeveralLinesIsStoredOnOneLine() throws Exception {
		ReportStruct report = new ReportStruct(0);
		report.mReportId = 7;
		report.mReportName = "Weekly";
		report.mReportOwner = "alice";
		report.mReportHeader = "Weekly report\r\nPrepared by the help desk";
		// the file and database helpers read a stored report back through decodeRepInfo
		ReportStruct back = new ReportStruct(0);
		back.decodeRepInfo(new java.io.BufferedReader(new java.io.StringReader(report.encodeRepInfo())));
		// The CRLF becomes the <SUB NL> tag after the encode and decode round trip, so the header
		// fits on one line of the stored record.
		assertEquals("Weekly report<SUB NL>Prepared by the help desk", back.mReportHeader);
	}

	@Test
	void aSummaryCountsByUserIdAndKeepsOnlyTheChosenValues() {
		// topheading 5 puts status across, leftheading 3 puts the assignee down, and
		// leftSummaryValues keeps only bob's row, which drops alice's single Open issue.
		Request request = request("topheading", "5", "leftheading", "3", "leftSummaryValues", "bob");
		new Report().process(request);
		String table = (String) request.mCurrent.get("BUGTABLE");
		assertTrue(table.contains(">bob [Bo]</th>"), table);
		assertFalse(table.contains("alice"), table);
		// bob's Open cell counts one issue, and its link filters on both status and assignee.
		assertTrue(table.contains("mStatus=Open&mAssignedTo=bob\">1</a>"), table);
		// bob's row total counts his Open, Assigned and In Progress issues, and its link filters
		// on the assignee alone.
		assertTrue(table.contains("mAssignedTo=bob\">3</a>"), table);
	}

	@Test
	void theExportHasOneRowAnIssueUnderItsHeaderBlock() {
		Request request = request("format", "csv", "headings", "on", "Check1", "on", "Check5", "on");
		new Export().process(request);
		String raw = (String) request.mCurrent.get("RAW");
		int end = raw.indexOf("\r\n\r\n");
		String head = raw.substring(0, end), body = raw.substring(end + 4);
		// Content-Length is checked against the body's length in characters.
		assertTrue(head.contains("Content-Type: text/x-csv") && head.contains("Content-Length: " + body.length()), head);
		// a heading row, then the issues
		assertEquals(5, body.trim().split("\n").length, body);
		// The id column is written bare and the status is quoted.
		assertTrue(body.contains("1,\"Open\"") && body.contains("3,\"Assigned\""), body);

		// The XML export writes one <bug> element for each issue, here with only the subject
		// column chosen.
		request = request("format", "xml", "Check2", "on");
		new Export().process(request);
		raw = (String) request.mCurrent.get("RAW");
		assertTrue(raw.contains("Content-Type: text/xml"));
		assertEquals(4, raw.split("<bug>").length - 1, raw);
		assertTrue(raw.contains(">Issue 2</"), raw);
	}

	// GIF of Chart's drawImage answer, with the chart settings that DrawChart leaves in the session
	private String chart(Request request, String field, int startMonth) {
		// Chart reads its settings from mLongTerm, where DrawChart leaves them: choice1 is the
		// charted field, choice2 "0" adds no second field, and months count from 0.
		Hashtable lt = request.mLongTerm;
		lt.put("choice1", field);
		lt.put("choice2", "0");
		lt.put("ChartType", "Bar Chart");
		lt.put("cWidth", "300");
		lt.put("cHeight", "200");
		lt.put("Period", "month");
		lt.put("firstDay", "Sunday");
		lt.put("SD1month", new Integer(startMonth));
		lt.put("ED1month", new Integer(0));
		lt.put("SD1day", new Integer(1));
		lt.put("ED1day", new Integer(1));
		lt.put("SD1year", new Integer(2026));
		lt.put("ED1year", new Integer(2026));
		request.mCurrent.put("action", Chart.drawAction);
		new Chart().process(request);
		return (String) request.mCurrent.get("RAW");
	}

	@Test
	void aChartErrorIsAMessageImageEvenAfterAChart() throws Exception {
		Request request = request();
		// A good chart by status is drawn first, so the second call has an earlier image it must
		// not return.
		assertTrue(chart(request, "5", 0).contains("Content-Type: image/gif"));
		// a date field charted from June back to January: the dates message, not the last chart
		String raw = chart(request, "13", 5);
		assertTrue(raw.contains("Content-Type: text\r\n"), raw.substring(0, 60));
		// ISO-8859-1 maps each character of the RAW string back to a single byte.
		byte[] gif = raw.substring(raw.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(gif));
		// The message image is 400 wide rather than the 300 requested, which shows it is not a
		// chart.
		assertEquals(400, image.getWidth());
	}

	@Test
	void deletingASystemReportOrChartKeepsTheOwnersEntryOfThatName() throws Exception {
		ReportStruct report = new ReportStruct(0), systemReport = new ReportStruct(0);
		ChartStruct chart = new ChartStruct(0), systemChart = new ChartStruct(0);
		// Both pairs share the owner alice and the name Dup, and only the entries with id 902 are
		// flagged as system.
		report.mReportId = 901;
		systemReport.mReportId = 902;
		report.mReportOwner = systemReport.mReportOwner = "alice";
		report.mReportName = systemReport.mReportName = "Dup";
		systemReport.mSystemReport = true;
		chart.mChartId = 901;
		systemChart.mChartId = 902;
		chart.mChartOwner = systemChart.mChartOwner = "alice";
		chart.mChartName = systemChart.mChartName = "Dup";
		systemChart.mSystemChart = true;
		bm.addReport(systemReport);
		bm.addReport(report);
		bm.addChart(systemChart);
		bm.addChart(chart);
		bm.deleteReport(902);
		bm.deleteChart(902);
		// saving alice's Dup again finds it, so it is listed once
		assertNull(bm.getReport(FilterStruct.SYSTEM, "Dup"));
		assertSame(report, bm.getReport("alice", "Dup"));
		assertNull(bm.getChart(FilterStruct.SYSTEM, "Dup"));
		assertSame(chart, bm.getChart("alice", "Dup"));
	}
}
