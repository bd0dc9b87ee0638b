/*
 * Creates one track from each of four offered templates through the admin page, then logs out and
 * in again before using them. An issue filed in track 1 shows there and not in track 0, and tracks
 * 2 to 4 carry their template's title. Setup and the page helper come from ServerSettingsIT.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;
import static selroria.fit.ServerSettingsIT.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TracksIT {
	@TempDir
	Path dir;

	@Test
	void eachOfferedTemplateMakesATrackThatKeepsItsIssuesApart() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			String[] templates = { "helpdesktemplate", "bugtracktemplate", "projecttracktemplate", "knowledgetemplate" };
			for (String template : templates) {
				String made = server.post("page", "com.other.AdminContext", "createContext", "1", "contextTitle", "",
						"template", template + ".jar", "users", "2", "contextForUsers", "0");
				assertTrue(made.contains("Track Created Successfully"), made);
			}
			page(server, "com.other.Logout");
			server.post("page", "com.other.Login", "login", "admin", "password", "secret");
			assertTrue(page(server, "com.other.NewBug&CONTEXT=1").contains("name=\"mSubject\""), "a new track's issue form has its fields");

			server.post("page", "com.other.SubmitBug", "CONTEXT", "1", "mSubject", "Printer jammed", "mDescription", "paper",
					"mProject", "General", "mPriority", "3", "mAssignedTo", "admin");
			String desk = page(server, "com.other.SwitchContext&CONTEXT=1");
			assertTrue(desk.contains("<title>Help Desk") && desk.contains("Printer jammed"), desk);
			assertFalse(page(server, "com.other.SwitchContext&CONTEXT=0").contains("Printer jammed"));

			String[] titles = { "Bug Tracker", "Project Tracker", "Knowledge Base" };
			// The test expects ids in creation order with the help desk at 1, so i = 0 checks
			// track 2 for Bug Tracker and i = 2 checks track 4 for Knowledge Base.
			for (int i = 0; i < titles.length; i++)
				assertTrue(page(server, "com.other.SwitchContext&CONTEXT=" + (i + 2)).contains("<title>" + titles[i]), titles[i]);
		}
	}
}
