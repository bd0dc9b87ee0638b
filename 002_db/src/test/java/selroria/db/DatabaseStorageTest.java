package selroria.db;

import static org.junit.jupiter.api.Assertions.*;

import com.other.*;

import java.util.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The jobs of the database storage, on MariaDB and on PostgreSQL. */
class DatabaseStorageTest {

	static UserField field(BugManager bm, String name, int type, boolean multiSelect) throws Exception {
		UserField field = new UserField(0);
		field.mName = name;
		field.mType = type;
		field.mMultiSelect = multiSelect;
		field.mList = new Hashtable();
		AdminField.saveField(bm, field, "", name);
		return field;
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void anIssueWithHistoryFieldsAndAnAttachmentIsReadBackByNewHelpers(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		UserField sizes = field(bm, "Sizes", UserField.LIST_TYPE, true);
		UserField due = field(bm, "Due", UserField.DATE_TYPE, false);
		long when = 1700000000123L;

		BugStruct bug = new BugStruct(0);
		bug.mSubject = "The printer jams";
		bug.addBugEntry("Open", "bob", "alice", "On page 2");
		bug.setUserField(new Integer(sizes.mId), new Vector(Arrays.asList("S", "M")));
		bug.setUserField(new Integer(due.mId), "" + when);
		bm.storeBug(bug);
		BugStruct stored = bm.loadBug(bug.mId);
		stored.addBugEntry("Closed", "bob", "bob", "Cleaned the roller");
		bm.storeBug(stored);
		String content = "line 1\r\n\u00e9\u0000\u00ff end";
		AttachmentDescriptor ad = new AttachmentDescriptor(bug.mId, "log.txt", "text/plain", "the log", "alice", null, 0, bm);
		bm.storeAttachment(ad, content);
		bm.addAttachment(ad);

		TestDatabase.onDatabase(bm);
		BugStruct read = bm.loadBug(bug.mId);
		assertEquals("The printer jams", read.mSubject);
		assertEquals("Closed", read.mCurrentStatus);
		assertEquals(2, read.mBugHistory.size());
		assertEquals("Cleaned the roller", ((BugEntry) read.mBugHistory.elementAt(1)).mDescription);
		assertEquals(Arrays.asList("S", "M"), read.getUserField(sizes.mId));
		assertEquals("" + when, "" + read.getUserField(due.mId));
		Vector attachments = bm.getAttachments(bug.mId);
		assertEquals(1, attachments.size());
		AttachmentDescriptor back = (AttachmentDescriptor) attachments.elementAt(0);
		assertEquals("log.txt", back.mOriginalFilename);
		assertEquals(content, bm.getAttachmentContent(back));
		assertEquals(content.length(), back.getFileSize());
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void aNewIssueAfterTheLastArchivedOneWasDeletedHasOnlyItsOwnHistoryAndFields(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		UserField size = field(bm, "Size", UserField.STRING_TYPE, false);
		BugStruct old = new BugStruct(0);
		old.mSubject = "Old one";
		old.addBugEntry("Open", "bob", "alice", "Old entry");
		old.setUserField(new Integer(size.mId), "Large");
		bm.storeBug(old);
		bm.archiveBug(old.mId);
		bm.deleteArchivedBug(null, old.mId);

		BugStruct bug = new BugStruct(0);
		bug.mSubject = "New one";
		bug.addBugEntry("Open", "bob", "alice", "New entry");
		bm.storeBug(bug);

		TestDatabase.onDatabase(bm);
		BugStruct read = bm.loadBug(bug.mId);
		assertEquals(1, read.mBugHistory.size());
		assertEquals("New entry", ((BugEntry) read.mBugHistory.elementAt(0)).mDescription);
		assertNull(read.getUserField(size.mId));
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void anUnarchivedIssueListsTheVersionsOfItsAttachment(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		BugStruct bug = new BugStruct(0);
		bug.mSubject = "Plan";
		bug.addBugEntry("Open", "bob", "alice", "With a plan");
		bm.storeBug(bug);
		AttachmentDescriptor ad = new AttachmentDescriptor(bug.mId, "plan.txt", "text/plain", "", "alice", null, 0, bm);
		bm.storeAttachment(ad, "second draft");
		bm.addAttachment(ad);
		AttachmentDescriptor version = new AttachmentDescriptor(bug.mId, "plan.txt", "text/plain", "", "alice", null, 0, bm);
		bm.storeAttachmentVersion(ad, version, "first draft");
		bm.archiveBug(bug.mId);

		TestDatabase.onDatabase(bm);
		Request r = new Request();
		r.mCurrent.put("login", "bob");
		bm.unarchiveBug(r, bug.mId);
		AttachmentDescriptor back = (AttachmentDescriptor) bm.getAttachments(bug.mId).elementAt(0);
		Hashtable versions = bm.getAttachmentVersionList(back);
		assertEquals(1, versions.size());
		assertEquals("first draft", bm.getAttachmentVersionContent(back, (AttachmentDescriptor) versions.elements().nextElement()));
	}

	static Object named(Hashtable records, String field, String name) throws Exception {
		for (Object record : records.values())
			if (name.equals(record.getClass().getField(field).get(record)))
				return record;
		return null;
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void usersGroupsFiltersReportsChartsDashboardsEventsRulesAndWorkflowsAreReadBack(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		new AdminUsers().addUser(null, ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.USERS), "carol", "secret", "Carol",
				"carol@example.com", "user", null, null, bm);
		Group group = new Group();
		group.mGroupName = "Support";
		bm.storeGroup(group);
		Hashtable groups = ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.GROUPS);
		groups.put("Support", "Support");
		ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.GROUPS, groups);
		FilterStruct filter = new FilterStruct(0);
		filter.mFilterName = "Open ones";
		bm.storeFlt(filter);
		ReportStruct report = new ReportStruct(0);
		report.mReportName = "Weekly";
		bm.storeRep(report);
		ChartStruct chart = new ChartStruct(0);
		chart.mChartName = "By status";
		bm.storeChart(chart);
		DashboardStruct dashboard = new DashboardStruct();
		dashboard.mLoginId = "carol";
		DashboardManager.getInstance().storeDashboard(dashboard);
		EventStruct event = new EventStruct(0);
		event.mEventName = "Nightly";
		event.mStartDate = new Date();
		bm.storeEvent(event);
		MailRule rule = new MailRule(0);
		rule.mRuleName = "From support";
		bm.storeMailRule(rule);
		WorkflowStruct workflow = new WorkflowStruct(0);
		workflow.wfName = "Review";
		bm.storeWf(workflow);

		TestDatabase.onDatabase(bm);
		assertEquals("Carol", ((UserProfile) named(bm.getUserProfileList(), "mLoginId", "carol")).mUserTag);
		assertNotNull(named(bm.getGroupList(), "mGroupName", "Support"));
		assertNotNull(named(bm.getFltList(), "mFilterName", "Open ones"));
		assertNotNull(named(bm.getReportList(), "mReportName", "Weekly"));
		assertNotNull(named(bm.getChartList(), "mChartName", "By status"));
		assertNotNull(named(DashboardManager.getInstance().getDashboards(), "mLoginId", "carol"));
		assertNotNull(named(bm.getEventList(), "mEventName", "Nightly"));
		assertNotNull(named(bm.getMailRuleList(), "mRuleName", "From support"));
		assertNotNull(named(bm.getWfList(), "wfName", "Review"));
	}

	static Request admin(String... fields) {
		Request r = new Request();
		r.mLongTerm.put("ADMIN", "1");
		r.mLongTerm.put("login", "admin");
		for (int i = 0; i < fields.length; i += 2)
			r.mCurrent.put(fields[i], fields[i + 1]);
		new AdminDatabase().process(r);
		return r;
	}

	/** The page as the program renders it after the class ran: its template with the request's values and the strings. */
	static String page(Request r) {
		HttpHandler.setBuiltInVariables(r);
		String page = HttpHandler.subst(HttpHandler.loadTemplate("selroria.db.AdminDatabase"), r,
				ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS));
		assertFalse(page.contains("<SUB") || page.contains("null"), page);
		return page;
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void theSettingsAreSavedAndTestedAndAWrongPasswordGivesTheCodesError(TestDatabase db) throws Exception {
		db.clean();
		db.start();
		String page = page(admin("save", "1", "dbDriver", db.driver, "dbUrl", db.url, "dbUser", db.user, "dbPassword", db.password,
				"dbRecycleCount", ""));
		assertTrue(page.contains("OK:\nProduct Name: " + (db.name.equals("mariadb") ? "MariaDB" : "PostgreSQL")), page);
		assertTrue(page.contains("value=\"" + db.url + "\""), page);
		assertTrue(page.contains("Database Not Enabled"), page);

		page = page(admin("save", "1", "dbDriver", db.driver, "dbUrl", db.url, "dbUser", db.user, "dbPassword", "wrong",
				"dbRecycleCount", ""));
		// the code's own answer; the driver's reason goes to the exception log
		assertTrue(page.contains("<pre>View Admin Menu->Exception Log for details...</pre>"), page);
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("except.log")));
		assertTrue(log.contains(db.name.equals("mariadb") ? "Access denied for user" : "password authentication failed"), log);
		assertEquals("wrong", ContextManager.getGlobalProperties(0).get("dbPassword"));
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void aTrackOfFilesIsMigratedIntoTheDatabaseAndBackWithTheSameCounts(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = db.start();
		UserField sizes = field(bm, "Sizes", UserField.LIST_TYPE, true);
		for (int i = 1; i <= 3; i++) {
			BugStruct bug = new BugStruct(0);
			bug.mSubject = "Issue " + i;
			bug.addBugEntry("Open", "bob", "alice", "Entry of issue " + i);
			bug.setUserField(new Integer(sizes.mId), new Vector(Arrays.asList("S", "L")));
			bm.storeBug(bug);
		}
		AttachmentDescriptor ad = new AttachmentDescriptor(2, "notes.txt", "text/plain", "", "alice", null, 0, bm);
		bm.storeAttachment(ad, "some notes");
		bm.addAttachment(ad);
		new AdminUsers().addUser(null, ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.USERS), "carol", "secret", "Carol",
				"carol@example.com", "user", null, null, bm);
		int users = bm.getUserProfileList().size();
		for (int i = 1; i <= 2; i++) {
			MailRule rule = new MailRule(0);
			rule.mRuleName = "Rule " + i;
			rule.mExpression = "subject contains " + i;
			bm.storeMailRule(rule);
			ReturnMessage ret = new ReturnMessage();
			ret.mName = "Reply " + i;
			ret.mMessage = "Thanks " + i;
			bm.storeRet(ret);
		}
		DashboardStruct dash = new DashboardStruct();
		dash.mId = 7;
		dash.mLoginId = "carol";
		DashboardManager.getInstance().addDashboard(dash);

		assertEquals("Performed Database Migrate<P>", admin("migrate", "1").mCurrent.get("errorMessage"));
		assertEquals(3, db.sql("SELECT count(*) FROM FBT_BUG_STRUCT"));
		assertEquals(3, db.sql("SELECT count(*) FROM FBT_BUG_USER_FIELD"));
		assertEquals(1, db.sql("SELECT count(*) FROM FBT_ATTACHMENT"));
		assertEquals(users, db.sql("SELECT count(*) FROM FBT_USER_DEF"));
		assertEquals(1, db.sql("SELECT count(*) FROM FBT_FLD_DEF"));

		admin("enable", "1");
		assertEquals("Database Enabled", admin().mCurrent.get("dbStatus"));
		// a backup holds the dashboards in its own folder
		assertEquals("Performed Database Backup<P>", admin("migrateBack", "1", "backupDir", "backup").mCurrent.get("errorMessage"));
		admin("deleteSystemFiles", "1");
		assertFalse(new java.io.File("b1.bug").exists());
		assertEquals("Performed Database MigrateBack<P>", admin("migrateBack", "1").mCurrent.get("errorMessage"));
		admin("disable", "1");

		// the track is on the files that the migration back wrote
		assertSame(bm.getAttachmentStorageHelper(), AttachmentFileHelper.getInstance(bm));
		assertEquals(3, bm.getBugList().size());
		assertEquals(Arrays.asList("S", "L"), bm.loadBug(3).getUserField(sizes.mId));
		assertEquals("some notes", bm.getAttachmentContent((AttachmentDescriptor) bm.getAttachments(2).elementAt(0)));
		assertEquals(users, bm.getUserProfileList().size());
		assertEquals("Carol", ((UserProfile) named(bm.getUserProfileList(), "mLoginId", "carol")).mUserTag);
		// each mail rule and return message comes back in a file of its own
		assertEquals(2, bm.getMailRuleList().size());
		assertEquals("subject contains 2", ((MailRule) named(bm.getMailRuleList(), "mRuleName", "Rule 2")).mExpression);
		assertEquals(2, bm.getReturnMessageList().size());
		assertEquals("Thanks 1", ((ReturnMessage) named(bm.getReturnMessageList(), "mName", "Reply 1")).mMessage.trim());
		assertTrue(new java.io.File("backup/dashboard/7.dash").exists());
	}
}
