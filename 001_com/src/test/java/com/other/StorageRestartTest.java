package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An issue and a user stored through one start's BugManager are there for the
 * BugManager of the next start on the same data folder.
 */
class StorageRestartTest {
	@TempDir
	File dir;

	// the managers are dropped and track 0 set up again, as FitInstallFinal does
	private BugManager start() {
		return TestTrack.start(dir);
	}

	@AfterEach
	void forget() {
		TestTrack.forget();
	}

	@Test
	void anIssueAndAUserAreThereAfterARestart() throws Exception {
		BugManager bm = start();
		// a new folder has no counter files yet
		BugStruct bug = new BugStruct(0);
		bug.mSubject = "The printer jams";
		bug.mEnteredBy = "alice";
		bug.addBugEntry("Open", "alice", "alice", "On page 2");
		bm.storeBug(bug);
		new AdminUsers().addUser(null, ConfigInfo.getInstance(0).getHashtable(ConfigInfo.USERS),
				"alice", "secret", "Al", "alice@example.com", "user", null, null, bm);
		UserProfile stored = (UserProfile) bm.getUserProfileList().get("alice");
		// Both numbers are handed out on store. Values above 0 show the counters started up in the
		// empty folder.
		assertTrue(bug.mId > 0 && stored.mUid > 0);

		// A second start on the same folder must read everything back from disk, because the old
		// manager is dropped rather than reused.
		BugManager again = start();
		assertNotSame(bm, again);
		assertEquals("The printer jams", again.getBug(bug.mId).mSubject);
		UserProfile alice = (UserProfile) again.getUserProfileList().get("alice");
		assertEquals(stored.mUid, alice.mUid);
		assertEquals("Al", alice.mUserTag);
		// The users table of ConfigInfo comes back too, not only the profile list.
		assertNotNull(ConfigInfo.getInstance(0).getHashtable(ConfigInfo.USERS).get("alice"));
	}
}
