package selroria.fts;

import static org.junit.jupiter.api.Assertions.*;

import com.other.ContextManager;
import com.other.Request;
import com.other.TestTrack;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the test specification jobs rest on: copy and move of a tree, the counts of a run's results, the placing of imported rows. */
class TestSpecRulesTest {
	// a track of its own, in one folder for the class: the file helpers of a track keep the folder they were first made with
	static final int TRACK = 7;
	@TempDir
	static File dir;
	TestCaseManager m;
	Project project;
	Module cart, payment;
	TestCase add, step, remove;

	// the track, as a start sets it up, with the result kinds of the ftstemplate
	private TestCaseManager start() throws Exception {
		// The reset drops the managers, so calling start again makes getInstance read the track
		// from its files. The first test uses this to check that a move was stored.
		TestCaseManager.fullReset();
		TestTrack.start(dir, TRACK);
		TestCaseManager manager = TestCaseManager.getInstance(TRACK);
		// the result kinds of the ftstemplate
		Hashtable results = new Hashtable();
		results.put("Pass", "green");
		results.put("Fail", "red");
		results.put("Blocked", "orange");
		// A run's counts hold a key for each kind listed here, even one with no result. That is
		// why "Blocked" reads 0 before any blocked result exists.
		ContextManager.getConfigInfo(TRACK).mMasterHashtable.put("results", results);
		return manager;
	}

	@AfterEach
	void forget() {
		TestTrack.forget();
		TestCaseManager.fullReset();
	}

	// a project with the modules Cart (the test case "add" with one step, and "remove") and Payment
	private void tree() throws Exception {
		m = start();
		project = new Project();
		project.mId = (int) m.getGenericId(TestCaseManager.IDCOUNT);
		project.mProjectName = "Checkout";
		project.mCreateDate = new Date();
		m.addProject(project);
		cart = module("Cart");
		payment = module("Payment");
		add = testCase(cart.mId, "Add an item");
		step = testCase(add.mId, "Open the cart");
		remove = testCase(cart.mId, "Remove the item");
	}

	private Module module(String name) throws Exception {
		Module module = new Module();
		module.mId = (int) m.getGenericId(TestCaseManager.IDCOUNT);
		module.mShortDesc = name;
		module.mProjectId = project.mId;
		module.mCreateDate = new Date();
		m.addModule(module);
		project.addModule(module);
		// The project is stored again as well, because addModule changed its list of modules.
		m.storeObject(module);
		m.storeObject(project);
		return module;
	}

	private TestCase testCase(int parentId, String action) throws Exception {
		TestCase tc = new TestCase();
		tc.mId = (int) m.getGenericId(TestCaseManager.IDCOUNT);
		tc.mParentId = parentId;
		tc.mLongDesc = action;
		tc.mCreateDate = new Date();
		m.addTestCase(tc);
		// The parent is stored again after addChild, so its list of children survives a new start.
		m.getObject(parentId).addChild("" + tc.mId, TestCaseManager.TESTCASE);
		m.storeObject(tc);
		m.storeObject(m.getObject(parentId));
		return tc;
	}

	private static Hashtable ticked(TestSpecObject... objects) {
		Hashtable checks = new Hashtable();
		for (TestSpecObject o : objects)
			checks.put("check" + o.getId(), "1");
		return checks;
	}

	@Test
	void aCopyTakesTheTickedCaseWithItsStepsUnderNewIdsAndAMoveReparentsOnlyTheTickedOnes() throws Exception {
		tree();
		// Only "add" is ticked, yet its step is copied along with it. Both get new ids, and the
		// source keeps its own step.
		m.copyOrMoveObjects(ticked(add), cart.mId, payment.mId, CopyAction.COPY_LABEL, TestCaseManager.TESTCASE);
		assertEquals(Arrays.asList("" + add.mId, "" + remove.mId), cart.mSubTestCases);
		assertEquals(1, payment.mSubTestCases.size());
		TestCase copy = m.getTestCase(Integer.parseInt((String) payment.mSubTestCases.elementAt(0)));
		assertNotEquals(add.mId, copy.mId);
		assertEquals(payment.mId, copy.mParentId);
		assertEquals("Add an item", copy.mLongDesc);
		TestCase copiedStep = m.getTestCase(Integer.parseInt((String) copy.mSubTestCases.elementAt(0)));
		assertNotEquals(step.mId, copiedStep.mId);
		assertEquals(copy.mId, copiedStep.mParentId);
		assertEquals(Arrays.asList("" + step.mId), add.mSubTestCases);

		m.copyOrMoveObjects(ticked(remove), cart.mId, payment.mId, CopyAction.MOVE_LABEL, TestCaseManager.TESTCASE);
		// This start reads Cart and Payment from what the move stored, not from the objects in
		// memory.
		TestCaseManager again = start();
		assertEquals(Arrays.asList("" + add.mId), again.getModule(cart.mId).mSubTestCases);
		assertEquals(Arrays.asList("" + copy.mId, "" + remove.mId), again.getModule(payment.mId).mSubTestCases);
		assertEquals(payment.mId, again.getTestCase(remove.mId).mParentId);
		// Public ids count by position. "remove" is now the second case of the second module,
		// after the copy of "add", so it is 2.2.
		assertEquals("2.2", again.getPublicId(remove.mId));
		// The step keeps 1.1.1: the first step of the first case of the first module.
		assertEquals("1.1.1", again.getPublicId(step.mId));
	}

	@Test
	void aModuleCopiedIntoItsOwnProjectIsCopiedOnceAndNothingMovesUnderItsOwnChildren() throws Exception {
		tree();
		// The source and destination are the same project. The copy is added once, as a third
		// module holding both cases.
		m.copyOrMoveObjects(ticked(cart), project.mId, project.mId, CopyAction.COPY_LABEL, TestCaseManager.MODULE);
		assertEquals(3, project.mModules.size());
		Module copy = m.getModule(Integer.parseInt((String) project.mModules.elementAt(2)));
		assertEquals("Cart", copy.mShortDesc);
		assertEquals(2, copy.mSubTestCases.size());

		// CopyMoveAction refuses a move whose destination lies under the source
		assertTrue(m.isChildOf(step.mId, cart.mId));
		assertTrue(m.isChildOf(step.mId, project.mId));
		assertFalse(m.isChildOf(payment.mId, cart.mId));
		// isChildOf answers false for an object and itself.
		assertFalse(m.isChildOf(cart.mId, cart.mId));
	}

	private static TestResult result(TestCase tc, String status) {
		TestResult r = new TestResult();
		r.mTestCaseId = tc.mId;
		r.mStatus = status;
		r.mCreateDate = new Date();
		return r;
	}

	@Test
	void aRunCountsEachResultKindAndTheLeavesWithoutAResult() throws Exception {
		tree();
		// This second step of "add" gets no result, so "add" counts one step as not run.
		testCase(add.mId, "Check the total");
		TestRun run = new TestRun();
		run.mContextId = TRACK;
		run.addTestResult(result(step, "Fail"));
		// A lowercase "pass" is kept under its own key, yet getPassCount still counts it.
		run.addTestResult(result(remove, "pass"));
		ExpansionState counts = run.getCountStruct();
		assertEquals(Integer.valueOf(1), counts.entries.get("Fail"));
		assertEquals(Integer.valueOf(0), counts.entries.get("Blocked"));
		// a kind the admin has not listed is counted as it occurs; "Pass" in any case counts as passed
		assertEquals(Integer.valueOf(1), counts.entries.get("pass"));
		assertEquals(1, run.getPassCount());
		// editTestResult replaces the result of "remove" rather than adding one. The pass count
		// drops to 0 and the total stays 2.
		run.editTestResult(result(remove, "Blocked"));
		assertEquals(Integer.valueOf(1), run.getCountStruct().entries.get("Blocked"));
		assertEquals(0, run.getPassCount());
		assertEquals(2, run.getTotalCount());
		// a case with steps counts the results of its steps, and the steps not run yet
		assertEquals("Fail: 1, <SUB sFTSIncomplete>: 1", add.getTestResultString(run, TRACK));
	}

	@Test
	void aCasesResultsFromSeveralRunsAreListedNewestFirst() throws Exception {
		tree();
		for (int id = 1; id <= 3; id++) {
			TestRun run = new TestRun();
			run.mId = id;
			m.addTestRun(run);
		}
		// whatever order the runs come in, the one listed first holds the newest result and the others older ones
		Vector runs = m.getTestRuns();
		long now = System.currentTimeMillis();
		for (int i = 0; i < runs.size(); i++) {
			TestResult r = result(remove, "Pass");
			// Each run's result is one day older than the one in the run before it.
			r.mCreateDate = new Date(now - i * 86400000L);
			((TestRun) runs.elementAt(i)).addTestResult(r);
		}
		Vector results = m.getTestResultsForTestCase(remove.mId);
		assertEquals(3, results.size());
		for (int i = 0; i < 3; i++)
			assertEquals(new Date(now - i * 86400000L), ((TestResult) results.elementAt(i)).mCreateDate);
	}

	// a row names its parent by the path of "Original ID" values in its Location column
	private Exception refusedRow(String location) {
		Request r = new Request();
		r.mCurrent.put("CONTEXT", "" + TRACK);
		TestSpecImporter importer = new TestSpecImporter();
		importer.importLog = new StringBuffer();
		importer.mRows = new Vector();
		// The first row is the header, so the first data row is reported as "Row 1".
		importer.mRows.addElement(new Vector(Arrays.asList("Location", "Original ID")));
		importer.mRows.addElement(new Vector(Arrays.asList(location, "1.3")));
		// The line count includes the header row.
		importer.mLineCount = 2;
		importer.mPossibleHeaderValues = new Vector(Arrays.asList("Original ID"));
		return assertThrows(Exception.class, () -> importer.importRows(r));
	}

	@Test
	void anImportedRowWhoseLocationNamesNoProjectOrModuleStopsTheImport() throws Exception {
		tree();
		CustomField originalId = new CustomField(TRACK);
		originalId.mId = 1;
		originalId.mName = "Original ID";
		m.addCustomField(originalId);
		// The "Original ID" values are the names a Location path is matched against, e.g.
		// "Checkout\1 Cart\1.3".
		project.setCustomField(originalId, "Checkout");
		cart.setCustomField(originalId, "1 Cart");
		assertEquals("Row 1: Project [Nowhere] does not exist?", refusedRow("Nowhere\\1 Cart").getMessage());
		assertEquals("Row 1: Module [2 Payment] does not exist?", refusedRow("Checkout\\2 Payment").getMessage());
		assertEquals("Row 1: Module or Test Case [1.9] does not exist?", refusedRow("Checkout\\1 Cart\\1.9").getMessage());
		// A refused row adds nothing: Cart still holds its two cases.
		assertEquals(2, cart.mSubTestCases.size());
	}
}
