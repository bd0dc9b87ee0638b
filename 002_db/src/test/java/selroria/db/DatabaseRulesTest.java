/*
 * Checks, once for each database that TestDatabase.all yields, three storage rules. First,
 * multi-select values, empty dates and history entries come back from the bug table and from a
 * full load. Second, an issue flagged dirty by an outside SQL update is reloaded only once the
 * admin dirty-flag check runs. Third, a store that is blocked inside its insert keeps its
 * connection while another thread asks for one after the recycle count is passed. Each test first
 * empties the database with clean() and then starts storage on it.
 */
package selroria.db;

import static org.junit.jupiter.api.Assertions.*;

import com.other.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The rules that the database storage rests on, on MariaDB and on PostgreSQL. */
class DatabaseRulesTest {

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void multiSelectValuesAndDatesComeBackOnTheIssueAndInItsHistory(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		UserField tags = DatabaseStorageTest.field(bm, "Tags", UserField.LIST_TYPE, true);
		UserField note = DatabaseStorageTest.field(bm, "Note", UserField.STRING_TYPE, false);
		UserField seen = DatabaseStorageTest.field(bm, "Seen", UserField.DATE_TYPE, false);
		// The millisecond parts 123, 456 and 789 are not zero, so a store that kept only whole
		// seconds would fail the time asserts below.
		Date due = new Date(1700000000123L);

		BugStruct bug = new BugStruct(0);
		bug.mSubject = "Dates and lists";
		bug.mRequestedDueDate = due;
		// each entry keeps the values it set, the issue the last ones
		BugEntry entry = new BugEntry("alice", "Open", "bob", "first", new Date(1600000000456L));
		entry.setUserField(tags, new Vector(Arrays.asList("z", "a")));
		bug.addBugEntry(entry);
		entry = new BugEntry("bob", "Open", "bob", "second", new Date(1600000000789L));
		entry.setUserField(tags, new Vector(Arrays.asList("beta", "alpha", "gamma")));
		bug.addBugEntry(entry);
		// The issue's list is given in the order beta, alpha, gamma, which is not sorted; the read
		// must give back that same order.
		bug.setUserField(new Integer(tags.mId), new Vector(Arrays.asList("beta", "alpha", "gamma")));
		// A plain string field holds text whose first line looks like a list encoding; it must
		// come back unchanged and not be parsed as a list.
		bug.setUserField(new Integer(note.mId), "MS,1,1\nnot a list");
		// An empty date value must read back as the empty string, not as null or a parsed date.
		bug.setUserField(new Integer(seen.mId), "");
		bm.storeBug(bug);

		TestDatabase.onDatabase(bm);
		BugStruct listed = bm.getBugFromBugTable(bug.mId);
		BugStruct loaded = bm.loadBug(bug.mId);
		// The bug-table read and the full load must agree on every value.
		for (BugStruct read : new BugStruct[] { listed, loaded }) {
			assertEquals(Arrays.asList("beta", "alpha", "gamma"), read.getUserField(tags.mId));
			assertEquals("MS,1,1\nnot a list", read.getUserField(note.mId));
			assertEquals("", read.getUserField(seen.mId));
			assertEquals(due, read.mRequestedDueDate);
			assertNull(read.mActualCompletionDate);
		}
		BugEntry back = (BugEntry) loaded.mBugHistory.elementAt(0);
		assertEquals(1600000000456L, back.mWhen.getTime());
		// The first history entry keeps its own list, z then a, while the issue holds the last
		// entry's values.
		assertEquals(Arrays.asList("z", "a"), back.getUserField(loaded, tags));
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void anIssueFlaggedDirtyByAnotherProgramIsReloadedOnlyWhenTheFlagsAreChecked(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		BugStruct bug = new BugStruct(0);
		bug.mSubject = "Before";
		bug.addBugEntry("Open", "bob", "alice", "first");
		bm.storeBug(bug);
		assertEquals(0, db.sql("SELECT FBT_DIRTY FROM FBT_BUG_STRUCT"));

		// The single-row update returns 1 and sets the dirty flag, as another program writing to
		// the table would.
		assertEquals(1, db.sql("UPDATE FBT_BUG_STRUCT SET FBT_SUBJECT = 'Changed elsewhere', FBT_DIRTY = 1"));
		BugManager.refreshAllDirtyBugs();
		assertEquals("Before", bm.getBugFromBugTable(bug.mId).mSubject);
		// A refresh alone neither reloads the subject nor clears the flag.
		assertEquals(1, db.sql("SELECT FBT_DIRTY FROM FBT_BUG_STRUCT"));

		DatabaseStorageTest.admin("dbCheckDirtyFlags", "1");
		assertEquals("Changed elsewhere", bm.getBugFromBugTable(bug.mId).mSubject);
		assertEquals(0, db.sql("SELECT FBT_DIRTY FROM FBT_BUG_STRUCT"));
		// The check runs once and does not store an always-check property.
		assertNull(ContextManager.getGlobalProperties(0).get("dbAlwaysCheckDirtyFlags"));
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void aStoreInProgressKeepsTheConnectionThatAnotherThreadIsDueToRecycle(TestDatabase db) throws Exception {
		db.clean();
		TestDatabase.onDatabase(db.start());
		DashboardDatabaseHelper helper = DashboardDatabaseHelper.getInstance(null);
		CountDownLatch inInsert = new CountDownLatch(1), release = new CountDownLatch(1);
		// The insert is wrapped so it signals inInsert and then waits on release; the store thread
		// stays inside its insert until the test lets it go.
		helper.mDashboardTable = new DatabaseAccessMethods("FBT_DASHBOARD", helper.mDashboardTable.getFieldNames()) {
			public boolean insert(String driver, Object[] fieldvalues) throws Exception {
				inInsert.countDown();
				release.await();
				return super.insert(driver, fieldvalues);
			}
		};
		Exception[] failed = new Exception[1];
		Thread store = new Thread(() -> {
			try {
				DashboardStruct dashboard = new DashboardStruct();
				dashboard.mLoginId = "carol";
				helper.storeDashboard(dashboard);
			} catch (Exception e) {
				failed[0] = e;
			}
		});
		store.start();
		// Waits until the store is inside its insert before the other thread asks for a
		// connection.
		inInsert.await();
		// another request asks for the connection once the recycle count is exceeded
		DatabaseHelper.mRecycleCount = 1;
		DatabaseHelper.mConnectionCount = 2;
		Thread other = new Thread(() -> {
			try {
				helper.getConnection();
			} catch (Exception e) {
			}
		});
		other.start();
		// BLOCKED means the thread waits for a monitor; the loop also stops if getConnection
		// returns early.
		while (other.isAlive() && other.getState() != Thread.State.BLOCKED)
			Thread.sleep(10);
		release.countDown();
		store.join();
		other.join();
		// The recycle count is static and shared, so it is set back to 0 before the asserts can
		// fail, keeping later tests unaffected.
		DatabaseHelper.mRecycleCount = 0;
		assertNull(failed[0]);
		assertEquals(1, db.sql("SELECT count(*) FROM FBT_DASHBOARD"));
	}
}
