/*
 * Tests admin rules on a fresh track 0 in a JUnit temporary folder. It covers how
 * NewBug.controlVal combines the per-group field states kept under "groupId-fieldId" keys and how
 * copyFieldSettings copies one group's settings onto others. It also covers how BugStruct.getRank
 * evaluates the RankFormula global property, and how FieldHierarchyTable imports parent and child
 * values from an uploaded CSV text. The track is started before each test and forgotten after it,
 * with the formula removed first, so no test sees another's state.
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
 * The rules the admin pages rest on: field control per group, the rank formula and
 * the import of a field hierarchy, on track 0 in a folder of its own.
 */
class AdminRulesTest {
	/**
	 * The field is not static, so JUnit hands each test a folder of its own.
	 */
	@TempDir
	File dir;
	BugManager bm;

	@BeforeEach
	void start() {
		bm = TestTrack.start(dir);
	}

	@AfterEach
	void forget() {
		// The formula is removed here so a formula set by one test cannot decide the rank in the
		// next one.
		ContextManager.getGlobalProperties(0).remove("RankFormula");
		TestTrack.forget();
	}

	/**
	 * Stores a group of track 0 under the name; the tests read its mGroupId afterwards to build
	 * the control keys.
	 */
	private Group group(String name) throws Exception {
		Group g = new Group();
		g.mContextId = 0;
		g.mGroupName = name;
		bm.storeGroup(g);
		return g;
	}

	/**
	 * The ADMIN entry in mLongTerm passes the admin check the pages make before doing anything,
	 * and CONTEXT "0" selects track 0.
	 */
	private Request adminRequest() {
		Request r = new Request();
		r.mLongTerm.put("ADMIN", "1");
		r.mCurrent.put("CONTEXT", "0");
		return r;
	}

	@Test
	void fieldControlTakesTheLowestStateOfTheGroupsAndIsCopiedToOthers() throws Exception {
		Group viewers = group("Viewers"), clerks = group("Clerks"), guests = group("Guests");
		Hashtable control = new Hashtable();
		// Keys join the group id and the field id, here field 102 for both groups.
		control.put(viewers.mGroupId + "-102", AdminFieldControl.STATE_HIDDEN);
		control.put(clerks.mGroupId + "-102", AdminFieldControl.STATE_READ_ONLY);
		Vector both = new Vector();
		both.addElement(viewers);
		both.addElement(clerks);
		Vector one = new Vector();
		one.addElement(viewers);
		// The expected states show that the least restrictive state among the groups wins:
		// read-only beats hidden, accessible beats hidden, and a group with no entry gives null,
		// an open field.
		assertEquals(AdminFieldControl.STATE_HIDDEN, NewBug.controlVal(null, 102, one, control, null, false));
		assertEquals(AdminFieldControl.STATE_READ_ONLY, NewBug.controlVal(null, 102, both, control, null, false));
		// a group without an entry leaves the field open
		both.addElement(guests);
		assertNull(NewBug.controlVal(null, 102, both, control, null, false));
		// accessible in one group wins over hidden in another
		control.put(clerks.mGroupId + "-102", AdminFieldControl.STATE_ACCESSIBLE);
		both.removeElement(guests);
		assertEquals(AdminFieldControl.STATE_ACCESSIBLE, NewBug.controlVal(null, 102, both, control, null, false));

		ConfigInfo ci = ConfigInfo.getInstance(0);
		ci.updateHashtable(ConfigInfo.FIELDCONTROL, control);
		// An entry of Guests that Viewers lacks; after the copy it is expected to be gone, so the
		// copy replaces the target group's settings instead of merging with them.
		control.put(guests.mGroupId + "-5", AdminFieldControl.STATE_READ_ONLY);
		AdminFieldControl.copyFieldSettings(adminRequest(), "Viewers", new String[] {"Guests"});
		Hashtable copied = ci.getHashtable(ConfigInfo.FIELDCONTROL);
		assertEquals(AdminFieldControl.STATE_HIDDEN, copied.get(guests.mGroupId + "-102"));
		assertNull(copied.get(guests.mGroupId + "-5"));
		assertEquals(AdminFieldControl.STATE_HIDDEN, copied.get(viewers.mGroupId + "-102"));
	}

	@Test
	void theRankFormulaIsEvaluatedOnTheIssueAndABadOneGivesTheDefaultRank() throws Exception {
		BugStruct bug = new BugStruct(0);
		bug.mSubject = "Printer";
		bug.mPriority = 2;
		// a bug with its history is ranked as it is, without a load
		bug.addBugEntry("Open", "alice", "alice", "jams");
		// With mPriority 2 the formula gives 2 * 10 + 1 = 21.0.
		ContextManager.getGlobalProperties(0).put("RankFormula", "mPriority * 10 + 1");
		assertEquals(21.0, bug.getRank());

		ContextManager.getGlobalProperties(0).put("RankFormula", "mNoSuchField + 1");
		// The cached rank is cleared so getRank evaluates the new formula instead of returning the
		// 21 it kept.
		bug.mRankCache = 0;
		// An unknown property makes the formula fail, and the default rank is expected; the
		// tolerance of 1.0 allows for the elapsed time moving during the call.
		assertEquals(100 - 20 + bug.getElapsedTime(), bug.getRank(), 1.0);

		// a formula reads the issue's properties; it calls no static method
		ContextManager.getGlobalProperties(0).put("RankFormula", "@java.lang.Math@max(mPriority, 5)");
		bug.mRankCache = 0;
		// The static-method call is not evaluated, so the default rank comes back again.
		assertEquals(100 - 20 + bug.getElapsedTime(), bug.getRank(), 1.0);
	}

	/**
	 * Imports in the format that expects a header line and one parent-child pair per row.
	 */
	private Request hierarchyImport(String csv) {
		return hierarchyImport(csv, "fullRelationshipsPerRow");
	}

	/**
	 * Fills the request the hierarchy page would receive, with PROJECT as parent and STATUS as
	 * child and the CSV text as the upload, runs the page directly and returns the request so its
	 * page and infoMessage can be read.
	 */
	private Request hierarchyImport(String csv, String importType) {
		Request r = adminRequest();
		r.mCurrent.put("page", "com.other.FieldHierarchyTable");
		r.mCurrent.put("parent", "" + MainMenu.PROJECT);
		r.mCurrent.put("child", "" + MainMenu.STATUS);
		r.mCurrent.put("import", "Import");
		r.mCurrent.put("importType", importType);
		r.mCurrent.put("upload", csv);
		new FieldHierarchyTable().process(r);
		return r;
	}

	@Test
	void aHierarchyImportNeedsTheFieldNamesInItsFirstLineAndSetsTheRelationships() throws Exception {
		ConfigInfo ci = ConfigInfo.getInstance(0);
		Hashtable projects = ci.getHashtable(ConfigInfo.PROJECT);
		projects.put("Apollo", "Apollo");
		ci.updateHashtable(ConfigInfo.PROJECT, projects);
		// The header must name the two fields by their substituted titles, separated by a comma
		// and ended by CRLF like the rows.
		String header = HttpHandler.subst((String) MainMenu.mTitleTable.get(MainMenu.PROJECT), null, null) + ","
				+ HttpHandler.subst((String) MainMenu.mTitleTable.get(MainMenu.STATUS), null, null) + "\r\n";

		// Without the header line the import is refused with a message, and no hierarchy is stored
		// for STATUS.
		Request wrong = hierarchyImport("Apollo,Open\r\nApollo,Closed\r\n");
		assertTrue(wrong.mCurrent.get("infoMessage").toString().contains("First line does not match"));
		assertNull(bm.getHierarchyStruct(MainMenu.STATUS));

		// Rows whose parent value is unknown are reported by value while the other rows are still
		// applied.
		Request right = hierarchyImport(header + "Apollo,Open\r\nApollo,Closed\r\nNowhere,Open\r\n");
		assertEquals("com.other.info", right.mCurrent.get("page"));
		assertTrue(right.mCurrent.get("infoMessage").toString().contains("Nowhere did not match any existing parent value"));
		HierarchyStruct hs = bm.getHierarchyStruct(MainMenu.STATUS);
		// Each relationship is stored as a flag "1" under "parent:child"; a pair absent from the
		// file, such as Apollo:Rejected, has no flag.
		assertEquals("1", hs.mFlags.get("Apollo:Open"));
		assertEquals("1", hs.mFlags.get("Apollo:Closed"));
		assertNull(hs.mFlags.get("Apollo:Rejected"));
	}

	@Test
	void aHierarchyImportWithOneRowPerParentKeepsEveryChildOfTheRow() throws Exception {
		ConfigInfo ci = ConfigInfo.getInstance(0);
		Hashtable projects = ci.getHashtable(ConfigInfo.PROJECT);
		projects.put("Apollo", "Apollo");
		ci.updateHashtable(ConfigInfo.PROJECT, projects);

		// the export's single-relationship format: the parent, then each of its children
		Request r = hierarchyImport("Apollo,Open,Closed,Rejected\r\n", "singleRelationshipPerRow");
		assertEquals("com.other.info", r.mCurrent.get("page"));
		HierarchyStruct hs = bm.getHierarchyStruct(MainMenu.STATUS);
		assertEquals("1", hs.mFlags.get("Apollo:Open"));
		assertEquals("1", hs.mFlags.get("Apollo:Closed"));
		assertEquals("1", hs.mFlags.get("Apollo:Rejected"));
	}
}
