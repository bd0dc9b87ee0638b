/*
 * Runs each of the two install wizards, the com.other pages and the selroria.fit pages, on a
 * server started in an empty temporary folder, posting each step's form in order. Both end in
 * finishAndLogIn. It expects the server to report that the install is done, exit on its own and
 * leave no install.cfg. It then checks that a freshly started server logs in the root user created
 * in the wizard.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallFlowsIT {
	@TempDir
	Path dir;

	private void finishAndLogIn(FitServer server, String finalPage) throws Exception {
		String done = server.get("/?sessionId=" + server.sessionId + "&page=" + finalPage);
		assertTrue(done.contains("The install is done"), done);
		// Waits up to 60 seconds for the process to exit by itself; only then does a new FitServer
		// start in the same folder for the login.
		assertTrue(server.process.waitFor(60, TimeUnit.SECONDS), "the server stops after the install");
		assertFalse(Files.exists(dir.resolve("install.cfg")));
		try (FitServer again = new FitServer(dir)) {
			assertTrue(again.post("page", "com.other.Login", "login", "root", "password", "pw1").contains("Logged in as <b>root"));
		}
	}

	@Test
	void theOlderFlowRunsFromAnEmptyFolderToALogin() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			assertTrue(server.get("/?page=com.other.Install").contains("com.other.InstallServer"));
			server.post("page", "com.other.InstallServer", "port", "10000", "smtpServer", "", "from", "");
			// Adds root with password pw1 as an admin; finishAndLogIn later logs in with these
			// same values.
			String users = server.post("page", "com.other.InstallUsers", "action", "add", "add", "Add", "key", "root", "password", "pw1",
					"retype", "pw1", "userType", "admin");
			assertTrue(users.contains("class=handle>root<"), users);
			assertTrue(server.post("page", "com.other.InstallProjects", "action", "add", "add", "Add", "key", "Website").contains("Website"));
			assertTrue(server.post("page", "com.other.InstallAreas", "action", "add", "add", "Add", "key", "Frontend").contains("Frontend"));
			assertTrue(server.post("page", "com.other.InstallEnv", "action", "add", "add", "Add", "key", "Linux").contains("Linux"));
			finishAndLogIn(server, "com.other.InstallFinal");
		}
	}

	@Test
	void theFitFlowRunsFromAnEmptyFolderToALogin() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			assertTrue(server.get("/?page=selroria.fit.Install").contains("selroria.fit.InstallServer"));
			server.post("page", "selroria.fit.InstallServer", "port", "10000", "smtpServer", "", "from", "");
			server.post("page", "selroria.fit.InstallUsers", "action", "add", "add", "Add", "key", "root", "password", "pw1",
					"retype", "pw1", "userType", "admin");
			// By the users step the fit flow has already written skinNo=5 into server.cfg; this
			// test posts no project, area or environment pages before finishing.
			assertTrue(Files.readString(dir.resolve("server.cfg")).contains("skinNo=5"));
			finishAndLogIn(server, "selroria.fit.InstallFinal");
		}
	}
}
