/*
 * Integration tests that share one server for the whole class. install() sets up the track, writes
 * the files that some custom field types read from the working folder, logs in as admin and adds
 * 38 fields. The order of those field calls fixes each field's number, and the tests post values
 * under those numbers. The tests then drive the new issue form, the filter, the check in/out
 * request and the forum builder over HTTP, and they check the HTML that comes back. The server,
 * its session and the issues are shared, so each test looks only for content it created itself.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The customer field types, check in/out and the forum builder, on one installed track. */
class CustomerExtrasIT {
	@TempDir
	static Path dir;
	/**
	 * Started in install() and closed in stop(). Every test uses this server and its admin login.
	 */
	static FitServer server;

	/**
	 * Each row holds a field's label, its class under selroria.custom., and the customClassFormula
	 * value posted with it. The row order gives fields 4 to 13, so inserting or moving a row
	 * shifts every number the tests post under.
	 */
	static final String[][] CUSTOM = { { "Risk", "olrt.RiskCustomUserField", "3" }, { "Attendees", "olrt.AttendeeCustomUserField", "" },
			{ "Actions", "esab.EsabCustomUserField", "" }, { "Rank", "esab.RankingCustomUserField", "1" },
			{ "Elapsed", "knowledgepoint.ElapsedTimeOffsetUserField", "On Hold" }, { "Vendors", "letn.LetnVendorUserField", "" },
			{ "Lobbyists", "lobbyists.CorpLobbyistsCustomUserField", "" }, { "Funding", "lobbyists.FundingCustomUserField", "" },
			{ "Subjects", "lobbyists.SubjectMatterCustomUserField", "" }, { "Activities", "casemgmt.ActivitiesCustomUserField", "" } };

	@BeforeAll
	static void install() throws Exception {
		// The server has to be installed before files are written into its folder. The admin login
		// comes before any of the AdminField posts.
		server = new FitServer(dir);
		server.install();
		// the files that the vendor list (letn), the activities (field 13) and check in/out read from the working folder
		Files.write(dir.resolve("vendors.cfg"), "Globex\nInitech\n".getBytes());
		// The 13 in these file names matches the field number that the Activities row of CUSTOM
		// receives.
		Files.write(dir.resolve("activity13.cfg"), "5\n0\n103\n".getBytes());
		// Stage Open has one activity, First call (A1), in two rows. The form test looks for
		// "First call:", and the submit posts the activity text as cmactivityA1.
		Files.write(dir.resolve("activityDefs13.csv"), ("Stage,Activity,Type,End reason,Stage id,Activity id,Order,Flag\n"
				+ "Open,First call,Note,,S1,A1,1,0\nOpen,First call,Required for,Call back,S1,A1,1,E1\n").getBytes());
		// a second activities field (38) whose stage is the outcome (field 3)
		Files.write(dir.resolve("activity38.cfg"), "103\n0\n103\n".getBytes());
		// Its one stage, Call back, is the same text as the Outcome option that the first test
		// posts as field3.
		Files.write(dir.resolve("activityDefs38.csv"), ("Stage,Activity,Type,End reason,Stage id,Activity id,Order,Flag\n"
				+ "Call back,Ring again,Note,,S9,A9,1,0\n").getBytes());
		// The lines name fields 35, 36, 14 and 37, which are the presence, return, person and
		// reason fields added below.
		Files.write(dir.resolve("checkInOut.cfg"), "0\n35\n36\n14\n37\n".getBytes());
		// Later get calls pass server.sessionId from this login in their URLs.
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
		// fields 1-3: probability and impact (risk), outcome (the activities' end reason); 4-13 the custom types;
		// 14 person and 35-37 presence, return, reason (check in/out); 31-34 the rank's sources
		field("Probability", "2", "list", "Rare\nLikely");
		field("Impact", "2", "list", "Minor\nMajor");
		// The option Call back is both the end reason in activityDefs13.csv and field 38's only
		// stage.
		field("Outcome", "2", "list", "Call back\nClosed");
		// Type 11 with a customClass adds a custom type. After the three list fields above, the
		// first row becomes field 4.
		for (String[] c : CUSTOM)
			field(c[0], "11", "customClass", "selroria.custom." + c[1], "customClassFormula", c[2]);
		// Must land at number 14, because checkInOut.cfg names field 14.
		field("Person", "1");
		// These text fields only fill numbers 15 to 30, so the rank sources start at 31.
		for (int i = 15; i <= 30; i++)
			field("Spare" + i, "1");
		// Each rank source offers the options "1 - Low" and "5 - High".
		for (int i = 31; i <= 34; i++)
			field("Rank" + i, "2", "list", "1 - Low\n5 - High");
		field("Presence", "2", "list", "In\nOut");
		// The return field, number 36. The check in/out test fills it with a MM/dd/yyyy date.
		field("Back", "5");
		field("Reason", "2", "list", "Vacation\nTraining");
		// Added last, so it becomes field 38, the second activities field that activity38.cfg
		// describes.
		field("Stages", "11", "customClass", "selroria.custom.casemgmt.ActivitiesCustomUserField", "customClassFormula", "");
	}

	/**
	 * Posts one AdminField add. The fixed pairs give the key and type, and more appends extra
	 * name/value pairs such as list, customClass or customClassFormula.
	 */
	static void field(String name, String type, String... more) throws Exception {
		String[] fields = { "page", "com.other.AdminField", "action", "add", "add", "Save", "key", name, "type", type };
		// Joins the two arrays into one name/value list, because post takes a single varargs
		// array.
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		server.post(all);
	}

	/**
	 * Returns the number after "Created Issue:</B> " on a view page, for example "Created
	 * Issue:</B> 42" gives "42". If the text is missing, the assert fails and shows the whole
	 * page.
	 */
	static String id(String view) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Created Issue:</B> (\\d+)").matcher(view);
		assertTrue(m.find(), view);
		return m.group(1);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void eachCustomFieldTypeRendersInTheNewIssueFormStoresTheValueAndShowsItOnTheIssue() throws Exception {
		// Each marker is markup that one custom type writes into the form, in the order of CUSTOM.
		// Globex comes from vendors.cfg and "First call:" comes from activityDefs13.csv.
		String form = server.post("page", "com.other.NewBug");
		for (String input : new String[] { "name=field4>", "mNotifyList_UF5", "esabActionRow1Cell2", "name=field7>", "<td class=label>Elapsed</td>",
				">Globex</option>", "corpLobbyistRow1Cell1", "fundingRow1Cell1", "subjectMatterRow1Cell2", "First call:" })
			assertTrue(form.contains(input), input);

		// Posts a value for every custom field plus their row, cell and activity inputs. Fields 1
		// and 2 feed the risk and fields 31 to 34 feed the rank.
		String view = server.postMultipart("page", "com.other.SubmitBug", "mSubject", "Custom types", "mDescription", "-",
				"mProject", "General", "mStatus", "Open", "mPriority", "3", "mAssignedTo", "admin",
				"field1", "Likely", "field2", "Major", "field3", "Call back", "field31", "1 - Low", "field32", "5 - High",
				"field33", "1 - Low", "field34", "1 - Low", "field4", "3", "field5", "1", "mNotifyList_UF5", "bob, Robert [admin]*",
				"field6", "3", "esabActionRow1Cell2", "Call the vendor", "field8", "Open", "field9", "3", "letnVendorRow1Cell1", "Initech", "letnVendorRow1Cell2", "R-7",
				"field10", "0", "corpLobbyistRow1Cell1", "Jane Roe", "field11", "0", "fundingRow1Cell2", "1000",
				"field12", "0", "subjectMatterRow1Cell2", "Fisheries", "field13", "3", "cmactivityA1", "Left a message");
		// risk: Likely (4) times Major (4); rank: the highest of impact "15" (Major) and likelihood "11" (Low); admin a one-time
		// attendee; field 13's stage Open (the status) is the current one beside field 38's
		for (String shown : new String[] { "background-color: red;\" name=field4>16<", "bob [Bob]", "Attendees: notified admin", "Call the vendor",
				"name=field7>Major<", "Open#", ">Initech&nbsp;", ">Jane Roe<", ">$1,000.00<", ">Fisheries<", ">Left a message&nbsp;",
				"<table id=\"stageS1\" border=0" })
			assertTrue(view.contains(shown), shown + " in " + view);
		// the history export of the actions' sub column 2 (field 6)
		String history = server.get("/?sessionId=" + server.sessionId + "&page=com.other.Export&format=csv&historySep=on&Check106.2=on");
		assertTrue(history.contains("Call the vendor"), history);
		// A server exception printed to the console fails the test even when the pages looked
		// right.
		assertFalse(server.console().contains("Exception"), server.console());
	}

	@Test
	void aBlankOrNonBlankChoiceInTheLobbyistsFilterRowsFiltersOnThatField() throws Exception {
		// The issue has a value in the lobbyists field (field 10), so a NotNull filter on that
		// field must list it.
		server.postMultipart("page", "com.other.SubmitBug", "mSubject", "Lobbied", "mDescription", "-", "mProject", "General",
				"mStatus", "Open", "mPriority", "3", "mAssignedTo", "admin", "field10", "0", "corpLobbyistRow1Cell1", "John Doe");
		// the name that the filter form's Lobbyist row (field 10) posts the choice under
		java.util.regex.Matcher row = java.util.regex.Pattern.compile("id=\"customRow10\\.1\">\\s*<td valign=top width=\"10%\"><select name=([^>]+)>")
				.matcher(server.post("page", "com.other.Filter"));
		// The select's name is read from the filter form instead of being written into the test.
		// Posting NotNull under that name asks for the issues where the field is not blank.
		assertTrue(row.find());
		String list = server.post("page", "com.other.FilterBugs", row.group(1), "NotNull");
		// The filter is cleared before the assert, so the shared session is unfiltered for the
		// other tests even when this one fails.
		server.post("page", "com.other.MainMenu", "action", "clearFilter");
		assertTrue(list.contains("Lobbied"), list);
	}

	@Test
	void aPersonChecksOutAndBackInByTheCheckInOutRequest() throws Exception {
		// Creates bob's desk issue with field14 set to bob and presence In. id() reads its number
		// from the result page.
		String desk = id(server.post("page", "com.other.SubmitBug", "mSubject", "Bob's desk", "mDescription", "-", "mProject", "General",
				"mStatus", "Open", "mPriority", "3", "mAssignedTo", "admin", "field14", "bob", "field35", "In"));
		// The bare checkinout request serves the form with the presence and reason inputs and the
		// Reason options.
		String form = server.get("/?checkinout");
		assertTrue(form.contains("name=\"field35\"") && form.contains("name=\"field37\"") && form.contains(">Training</option>"), form);
		// The return date lies three days ahead (3 * 86400000 ms). It is formatted as MM/dd/yyyy,
		// and its slashes become %2F in the query.
		String back = new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() + 3 * 86400000L));
		String out = server.get("/?checkinout=1&login=bob&field35=Out&field36=" + back.replace("/", "%2F") + "&field37=Training&submit=Save");
		assertTrue(out.contains("<td>Out</td>") && out.contains("<td>Training</td>"), out);
		// Checking back in with an empty return date is accepted.
		assertTrue(server.get("/?checkinout=1&login=bob&field35=In&field36=&field37=Vacation&submit=Save").contains("<td>In</td>"));
		// An unknown login gets an answer with this text.
		assertTrue(server.get("/?checkinout=1&login=nobody&field35=Out&submit=Save").contains("More than one entry found for nobody"));
		// The desk issue shows the values of the last save, In and Vacation.
		String issue = server.get("/?sessionId=" + server.sessionId + "&page=com.other.ViewBug&bugId=" + desk);
		assertTrue(issue.contains(">In&nbsp;") && issue.contains(">Vacation&nbsp;"), issue);
	}

	@Test
	void theForumBuilderWritesAPagePerIssueAndAnIndex() throws Exception {
		// The subject holds < and >, so the index has to show them escaped.
		server.post("page", "com.other.SubmitBug", "mSubject", "Printer <jam>", "mDescription", "Paper stuck", "mProject", "General",
				"mStatus", "Open", "mPriority", "3", "mAssignedTo", "admin");
		// Requesting the builder as a page writes the forum pages into helpdeskHistory under the
		// working folder.
		assertTrue(server.post("page", "selroria.tools.ForumBuilder").contains("Forum pages written to the folder helpdeskHistory"));
		String index = Files.readString(dir.resolve("helpdeskHistory/list.html"));
		assertTrue(index.contains("Printer &lt;jam&gt;</a>"), index);
		// Cuts the issue number out of the index link href='N.html' just before "Printer". (?s)
		// lets .* run across lines, so the whole page reduces to N.
		String id = index.replaceAll("(?s).*href='(\\d+)\\.html'>Printer.*", "$1");
		assertTrue(Files.readString(dir.resolve("helpdeskHistory/" + id + ".html")).contains("Paper stuck"));
	}
}
