/*
 * Checks how the program starts: an empty working folder serves the install page, and a second
 * copy started on the port a running server already holds says the port is in use and exits.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {
	@TempDir
	Path dir;

	@Test
	void anEmptyFolderServesTheInstallPage() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			String page = server.get("/");
			assertTrue(page.contains("com.other.FitInstallTemplate"), page);
		}
	}

	@Test
	void aSecondStartOnATakenPortSaysSoAndEnds() throws Exception {
		Path other = Files.createDirectory(dir.resolve("other"));
		try (FitServer first = new FitServer(dir)) {
			Files.copy(dir.resolve("fit.jar"), other.resolve("fit.jar"));
			Process second = new ProcessBuilder("java", "-Djava.awt.headless=true", "-jar", "fit.jar", "-p", String.valueOf(first.port))
					.directory(other.toFile()).redirectErrorStream(true).start();
			// waitFor gives false if the process still runs after 60 seconds, so a copy that never
			// ends fails the test instead of hanging it.
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start goes on running");
			String said = new String(second.getInputStream().readAllBytes());
			assertTrue(said.contains("already in use"), said);
		}
	}
}
