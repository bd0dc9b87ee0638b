/*
 * Tests the rules behind the issue list on one track 0 that the whole class shares. It covers
 * filters built from form fields with FilterStruct, sort orders of BugComparer, deleting a system
 * filter beside a user's filter of the same name, and the text of a whole-number formula column.
 * The helpers build bare BugStructs and requests; form stores a repeated field as the page does,
 * the first value under its name and every value in an "INTERNALV:" vector.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the issue list, filter matching and sort order. */
class IssueListRulesTest {
	/**
	 * Static with BeforeAll and AfterAll, so the folder and the track are made once and shared by
	 * all the tests of the class.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void track() {
		TestTrack.start(dir);
	}

	@AfterAll
	static void forget() {
		TestTrack.forget();
	}

	static BugStruct bug(long id, String subject, String status, int priority) {
		BugStruct bug = new BugStruct(0);
		bug.mId = id;
		bug.mSubject = subject;
		bug.mCurrentStatus = status;
		bug.mPriority = priority;
		return bug;
	}

	/** A request of track 0 carrying a filter form's fields; a field given twice has two values. */
	static Request form(String... fields) {
		Request request = new Request();
		request.mLongTerm.put("CONTEXT", Integer.valueOf(0));
		for (int i = 0; i < fields.length; i += 2) {
			// For a repeated name the vector is started from the first value, then each further
			// value is appended; the plain entry keeps the first value. For mStatus Open then
			// Assigned: mStatus is "Open" and INTERNALV:mStatus holds Open and Assigned.
			if (request.mCurrent.containsKey(fields[i])) {
				Vector values = (Vector) request.mCurrent.get("INTERNALV:" + fields[i]);
				if (values == null)
					values = new Vector(List.of(request.mCurrent.get(fields[i])));
				values.addElement(fields[i + 1]);
				request.mCurrent.put("INTERNALV:" + fields[i], values);
			} else
				request.mCurrent.put(fields[i], fields[i + 1]);
		}
		return request;
	}

	@Test
	void aFilterOnStatusAndPriorityPassesOnlyIssuesWithBoth() {
		// The operator codes are passed as the form sends them; the results show what they select:
		// 3 with value 3 keeps only priority 3, and 2 with value 2 keeps priority 1 and drops 3.
		Request request = form("mStatus", "Open", "mStatus", "Assigned", "mPriority", "3", "mPriorityOp", "3");
		FilterStruct filter = FilterStruct.populateFilterStruct(request);
		assertTrue(filter.bugPass(bug(1, "a", "Open", 3), request));
		assertTrue(filter.bugPass(bug(2, "b", "Assigned", 3), request));
		assertFalse(filter.bugPass(bug(3, "c", "Resolved", 3), request));
		assertFalse(filter.bugPass(bug(4, "d", "Open", 1), request));

		Request atMost = form("mPriority", "2", "mPriorityOp", "2");
		FilterStruct urgent = FilterStruct.populateFilterStruct(atMost);
		assertTrue(urgent.bugPass(bug(5, "e", "Open", 1), atMost));
		assertFalse(urgent.bugPass(bug(6, "f", "Open", 3), atMost));
	}

	@Test
	void aSearchKeepsItsOwnFieldsWhileAnotherUserSearches() throws Exception {
		BugStruct bug = bug(7, "Printer", "Open", 3);
		bug.addBugEntry("Open", "bob", "admin", "jams");
		Request request = form("mSearchString", "Open", "mSearchField", "" + MainMenu.SUBJECT);
		FilterStruct subjectOnly = FilterStruct.populateFilterStruct(request);
		// Running the list over no issues prepares the subject-only search before the other search
		// is made.
		subjectOnly.filterBugs(new Vector().elements(), request, null);
		// another user's search over every field, prepared meanwhile on another thread
		Request other = form("mSearchString", "Open");
		// The other user's search over every field is built on its own thread and finds "Open" in
		// the bug's history.
		Thread thread = new Thread(() -> assertTrue(FilterStruct.populateFilterStruct(other).bugPass(bug, other)));
		thread.start();
		thread.join();
		// The prepared search still looks at the subject alone, although another search was built
		// in between.
		assertFalse(subjectOnly.bugPass(bug, request, null), "the subject has no Open");
		// a filter that no list prepared, as a bulk edit or an attachment export uses it
		assertTrue(FilterStruct.populateFilterStruct(other).bugPass(bug, other, null));
	}

	/**
	 * Sorts a copy of the bugs with the comparer and returns their ids in the resulting order.
	 */
	static List<Long> sorted(BugComparer comparer, BugStruct... bugs) {
		List<BugStruct> list = new ArrayList<>(List.of(bugs));
		list.sort(comparer::compare);
		List<Long> ids = new ArrayList<>();
		for (BugStruct bug : list)
			ids.add(bug.mId);
		return ids;
	}

	@Test
	void aSortKeyChosenAgainReversesAndTheOldKeyBreaksTies() {
		BugStruct a = bug(1, "printer jams", "Open", 3), b = bug(2, "Login missing", "Open", 1), c = bug(3, "Slow export", "Open", 3);
		BugComparer comparer = new BugComparer(0);
		// With no sort key the bugs come out in id order.
		assertEquals(List.of(1L, 2L, 3L), sorted(comparer, c, a, b));
		comparer.addSortKey(MainMenu.SUBJECT.intValue());
		// Ascending by subject without case: Login missing, printer jams, Slow export gives 2, 1,
		// 3.
		assertEquals(List.of(2L, 1L, 3L), sorted(comparer, c, a, b), "subjects compare without case");
		comparer.addSortKey(MainMenu.SUBJECT.intValue());
		// The same key chosen again reverses it: 3, 1, 2.
		assertEquals(List.of(3L, 1L, 2L), sorted(comparer, c, a, b));
		comparer.addSortKey(MainMenu.PRIORITY.intValue());
		comparer.addSortKey(MainMenu.PRIORITY.intValue());
		// priority ascending; the tie of 1 and 3 is broken by the subject, still reversed
		assertEquals(List.of(2L, 3L, 1L), sorted(comparer, a, b, c));
	}

	static FilterStruct filter(long id, String owner, String name, boolean system) {
		FilterStruct filter = new FilterStruct(0);
		filter.mFilterId = id;
		filter.mFilterOwner = owner;
		filter.mFilterName = name;
		filter.mSystemFilter = system;
		return filter;
	}

	@Test
	void deletingASystemFilterKeepsTheOwnersFilterOfThatName() throws Exception {
		// The system filter and the owner's filter share the name Dup; deleting the system one by
		// its id 902 must leave the owner's one reachable.
		BugManager manager = ContextManager.getBugManager(0);
		FilterStruct mine = filter(901, "admin", "Dup", false);
		manager.addFilter(filter(902, "admin", "Dup", true));
		manager.addFilter(mine);
		manager.deleteFilter(902);
		assertNull(manager.getFilter(FilterStruct.SYSTEM, "Dup"));
		assertSame(mine, manager.getFilter("admin", "Dup"), "saving the owner's Dup again finds it, so it is listed once");
	}

	@Test
	void aWholeNumberFormulaColumnKeepsTheZeroAfterTheDecimalPoint() {
		UserField field = new UserField(0);
		field.mCustomClassFormula = "1.05";
		FormulaIntCustomUserField column = new FormulaIntCustomUserField(field);
		// The formula 1.05 keeps its zero after the point instead of becoming 1.5, while 7 stays
		// "7" with no decimals added.
		assertEquals("1.05", column.customColumnValue(form(), null, 0, bug(1, "a", "Open", 3)));
		field.mCustomClassFormula = "7";
		assertEquals("7", column.customColumnValue(form(), null, 0, bug(1, "a", "Open", 3)));
	}
}
