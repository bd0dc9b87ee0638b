/*
 * Each test gets a fresh track 0 on its own temp folder before it runs and has it forgotten after,
 * so rules, users and config never carry over. rule() stores a workflow, adds it to the manager
 * and enters its name in the track's WORKFLOW table. Tests then change the returned object, and
 * matchWf and passRestrictions see those changes on the same instance. The helpers request(),
 * status() and bug() build the session, the definition filter that picks a rule by status, and an
 * issue with a fixed subject and priority 3.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules a workflow rests on (which rule matches, the allowed next values, the
 * restrictions, the requirements and the stored rule), on track 0 in a folder of its own.
 */
class WorkflowRulesTest {
	@TempDir
	File dir;
	BugManager bm;

	@BeforeEach
	void start() {
		bm = TestTrack.start(dir);
	}

	@AfterEach
	void forget() {
		TestTrack.forget();
	}

	/**
	 * The code under test holds its lists in Vectors; Vector equality compares elements in order,
	 * which the assertions rely on.
	 */
	private static Vector list(String... values) {
		return new Vector(Arrays.asList(values));
	}

	/**
	 * CONTEXT is a string in mCurrent, while login and the group list sit in mLongTerm, as in a
	 * logged-in session.
	 */
	private Request request(String login, String... groups) {
		Request r = new Request();
		r.mCurrent.put("CONTEXT", "0");
		r.mLongTerm.put("login", login);
		r.mLongTerm.put("group", list(groups));
		return r;
	}

	private WorkflowFilterStruct status(String... statuses) {
		WorkflowFilterStruct f = new WorkflowFilterStruct(0, false);
		f.mStatus = list(statuses);
		return f;
	}

	private WorkflowStruct rule(String name, WorkflowFilterStruct def) throws Exception {
		WorkflowStruct wf = new WorkflowStruct(0);
		wf.wfName = name;
		wf.wfDef = def;
		bm.storeWf(wf);
		bm.addWorkflow(wf);
		DropdownHashtable table = (DropdownHashtable) ConfigInfo.getInstance(0).getHashtable(ConfigInfo.WORKFLOW);
		table.put(name, name);
		ConfigInfo.getInstance(0).updateHashtable(ConfigInfo.WORKFLOW, table);
		return wf;
	}

	private BugStruct bug(String status, String version) {
		BugStruct b = new BugStruct(0);
		b.mCurrentStatus = status;
		b.mVersion = version;
		b.mSubject = "Printer";
		b.mPriority = 3;
		return b;
	}

	@Test
	void theRuleOfTheIssuesStateGivesTheNextStatusesWithinTheAllowedOnes() throws Exception {
		WorkflowStruct open = rule("FromOpen", status("Open"));
		open.wfFlow = new FilterStruct(0, false);
		open.wfFlow.mStatus = list("Open", "In Progress", "Rejected");
		open.wfFlow.mPriorityFlow = list("2");
		WorkflowStruct closed = rule("Closed", status("Closed"));
		closed.wfDisabled = true;

		// Only the enabled rule whose definition lists Open matches an Open issue.
		WorkflowStruct match = WorkflowStruct.matchWf(request("admin"), bug("Open", ""), null);
		assertEquals("FromOpen", match.wfName);
		assertNull(WorkflowStruct.matchWf(request("admin"), bug("Closed", ""), null), "a disabled rule matches nothing");
		assertNull(WorkflowStruct.matchNewEntryWf(request("admin"), bug("Open", ""), null, true), "no new entry rule");

		// the flow keeps only what the issue may have anyway; the priority flow stands for mPriority
		assertEquals(list("Open", "Rejected"), ModifyBug.getFlowSet("mStatus", match, list("Open", "Rejected", "Closed")));
		// A null allowed list yields the whole priority flow, here [2].
		assertEquals(list("2"), ModifyBug.getFlowSet("mPriority", match, null));
		// no rule or an empty flow: every value stays
		assertEquals(list("Open", "Closed"), ModifyBug.getFlowSet("mStatus", null, list("Open", "Closed")));
		// An emptied status flow lets the allowed list through unchanged.
		match.wfFlow.mStatus = new Vector();
		assertEquals(list("Open", "Closed"), ModifyBug.getFlowSet("mStatus", match, list("Open", "Closed")));
	}

	@Test
	void restrictionsDenyAUserOrAGroupAndAllowOnlyTheListedOnes() throws Exception {
		WorkflowStruct wf = rule("Close", status("Closed"));
		// With no access or deny lists, every user passes.
		assertTrue(wf.passRestrictions(request("guest", "Staff"), "guest", null), "no restriction");
		wf.wfAccessGroup = list("Leads");
		assertTrue(wf.passRestrictions(request("lead", "Staff", "Leads"), "lead", null));
		assertFalse(wf.passRestrictions(request("guest", "Staff"), "guest", null));
		// Adding guest to the user list lets him pass even though he is not in Leads.
		wf.wfAccess = list("guest");
		assertTrue(wf.passRestrictions(request("guest", "Staff"), "guest", null), "a listed user passes without the group");
		Request noGroups = request("carol");
		noGroups.mLongTerm.remove("group");
		assertFalse(wf.passRestrictions(noGroups, "carol", null), "an unlisted user with no groups in the session");
		// mail intake makes a request without groups: a member of the allowed group passes by his profile
		new AdminUsers().addUser(null, ConfigInfo.getInstance(0).getHashtable(ConfigInfo.USERS),
				"dave", "secret", "Dave", "dave@example.com", "user", null, null, bm);
		WorkflowStruct members = rule("Close", status("Closed"));
		// The mailed request has no groups, so passing here rests on dave's stored profile, added
		// just above, checked against MASTERGROUP.
		members.wfAccessGroup = list(Group.MASTERGROUP);
		Request mailed = request("dave");
		mailed.mLongTerm.remove("group");
		assertTrue(members.passRestrictions(mailed, "dave", null));
		// A denied user fails even while his group Leads is allowed.
		wf.wfDeny = list("lead");
		assertFalse(wf.passRestrictions(request("lead", "Leads"), "lead", null));
		// a denied group stops a user in it, whatever other groups the user is in
		wf.wfDeny = null;
		wf.wfDenyGroup = list("Staff");
		assertFalse(wf.passRestrictions(request("guest", "Staff"), "guest", null));
		assertFalse(wf.passRestrictions(request("lead", "Staff", "Leads"), "lead", null));
	}

	@Test
	void aTransitionChecksTheOldIssueThenTheNewOneAndAppliesTheChangesWhenBothAreMet() throws Exception {
		WorkflowStruct wf = rule("Close", status("Closed"));
		wf.wfPreRequirement = new WorkflowFilterStruct(0, false);
		// Both requirements ask for the VERSION field to be set. The second argument of
		// validateWorkflow is checked against the pre requirement and the first against the post
		// one.
		wf.wfPreRequirement.mSpNotNull = list("" + MainMenu.VERSION);
		wf.wfPostRequirement = new WorkflowFilterStruct(0, false);
		wf.wfPostRequirement.mSpNotNull = list("" + MainMenu.VERSION);
		wf.wfAutoChange = new java.util.Hashtable();
		wf.wfAutoChange.put("auto-" + MainMenu.VERSION, "done");
		wf.wfAutoChangeAsSeparateEntry = true;

		Request r = request("lead", "Leads");
		// The old issue, the second argument, has no version, so the pre requirement fails.
		wf.validateWorkflow(r, bug("Closed", "2.0"), bug("In Progress", ""), null, false);
		assertTrue(r.getAttribute("wfErrorMessage").contains("Pre Requirement"), r.getAttribute("wfErrorMessage"));

		r = request("lead", "Leads");
		wf.validateWorkflow(r, bug("Closed", ""), bug("In Progress", "2.0"), null, false);
		assertTrue(r.getAttribute("wfErrorMessage").contains("Post Requirement"), r.getAttribute("wfErrorMessage"));
		assertTrue(r.getAttribute("wfErrorMessage").contains("Rule Name:</B> </td><td>Close"));

		r = request("lead", "Leads");
		BugStruct done = wf.validateWorkflow(r, bug("Closed", "2.0"), bug("In Progress", "2.0"), null, false);
		assertNull(r.mCurrent.get("wfErrorMessage"));
		// The auto change keyed "auto-" plus the VERSION field number replaced 2.0 with "done" on
		// the returned new issue.
		assertEquals("done", done.mVersion);
		assertEquals("Closed", done.mCurrentStatus);
	}

	@Test
	void aStoredRuleComesBackWithItsTriggerNotifyListAndFlow() throws Exception {
		WorkflowStruct wf = rule("Close", status("Closed"));
		wf.wfSystemTrigger = "touch closed";
		wf.wfNotify = "admin";
		wf.wfFlow = new FilterStruct(0, false);
		wf.wfFlow.mStatus = list("Closed", "Open");
		wf.wfControl = new java.util.Hashtable();
		wf.wfControl.put("control-2", AdminWorkflowControl.readOnlyValue);

		// the file and database helpers read a stored rule back through decodeWfInfo
		WorkflowStruct back = new WorkflowStruct(0);
		// encodeWfInfo writes the rule as text, and decodeWfInfo reads it back line by line into a
		// blank rule.
		back.decodeWfInfo(new BufferedReader(new StringReader(wf.encodeWfInfo())));
		assertEquals("touch closed", back.wfSystemTrigger);
		assertEquals("admin", back.wfNotify);
		assertEquals(list("Closed", "Open"), back.wfFlow.mStatus);
		// The control set to readOnlyValue comes back as the string 1.
		assertEquals("1", back.wfControl.get("control-2"));
		// The definition filter on Closed shows at the end of toDefString.
		assertTrue(back.toDefString(null).endsWith("= [Closed]"), back.toDefString(null));
	}
}
