/*
 * Enters one issue on a fresh install, backs everything up and checks that the backup folder holds
 * the issue's file, then archives the issue, finds it only on the unarchive page and brings it
 * back to the main menu.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;
import static selroria.fit.ServerSettingsIT.*;

import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRestoreIT {
	@TempDir
	Path dir;

	@Test
	void aBackupIsWrittenAndAnArchivedIssueComesBack() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			server.post("page", "com.other.SubmitBug", "mSubject", "Disk full", "mDescription", "no space", "mProject", "General",
					"mPriority", "2", "mAssignedTo", "bob");

			String backup = server.post("page", "com.other.AdminBackup", "backupAll", "1");
			Matcher stored = Pattern.compile("The backup was stored in \"([^\"]+)\"").matcher(backup);
			assertTrue(stored.find(), backup);
			// The backup page names its folder; issue 1 must be in it as b1.bug.
			assertTrue(Files.exists(Paths.get(stored.group(1), "b1.bug")));

			server.post("page", "com.other.SubmitBug", "archive", "1", "mId", "1");
			assertFalse(page(server, "com.other.MainMenu").contains("Disk full"));
			String archived = page(server, "com.other.Unarchive");
			// bug1 is the issue's checkbox, which the unarchive post below ticks.
			assertTrue(archived.contains("Disk full") && archived.contains("NAME=\"bug1\""), archived);

			server.post("page", "com.other.Unarchive", "unarchive", "Unarchive", "bug1", "on");
			assertTrue(page(server, "com.other.MainMenu").contains("Disk full"));
		}
	}
}
