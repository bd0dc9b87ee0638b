/*
 * Drives one fresh server through the admin pages in turn: system information, the exception log
 * and its clearing, a system message that cannot be mailed, and shutdown, which must end the
 * server's process.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;
import static selroria.fit.ServerSettingsIT.*;

import java.nio.file.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminSystemIT {
	@TempDir
	Path dir;

	@Test
	void systemInfoExceptionLogSystemMessageAndShutdown() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			String info = page(server, "com.other.SysInfo");
			assertTrue(info.contains("8.03") && info.contains("Total users:</b> </td><td>2"), info);

			assertTrue(page(server, "com.other.AdminException").contains("Starting FIT"));
			// Clearing empties the log, so the startup line seen just above must be gone from the
			// answer.
			assertFalse(server.post("page", "com.other.AdminException", "clear", "Clear").contains("Starting FIT"));

			// no SMTP server is set up, and bob has no address
			String sent = server.post("page", "com.other.SystemMessage", "mNotifyList", "bob", "message", "Down at noon");
			assertTrue(sent.contains("No mail server (SMTP) is set up"), sent);

			String bye = server.post("page", "com.other.AdminShutdown", "shutdown", "Shut Down");
			assertTrue(bye.contains("The server is shutting down."), bye);
			// waitFor gives false if the process still runs after 60 seconds, and that fails the
			// test.
			assertTrue(server.process.waitFor(60, TimeUnit.SECONDS), "the process goes on running");
		}
	}
}
