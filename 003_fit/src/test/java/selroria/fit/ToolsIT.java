/*
 * Builds a track through a running server, then runs the command-line tools against its files once
 * the server is closed and checks what they print. Two imported issues dated 2009 are archived so
 * the archived-bug report has matches to compare, a copied user file gives the duplicate check a
 * hit, and the French exporter writes frenchToDo.cfg but reports a missing jar when run from a
 * folder without fit.jar.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools with a main method, run with java -cp fit.jar in a working folder that holds a track made by the program. */
class ToolsIT {
	@TempDir
	Path dir;

	/**
	 * Runs one tool class with the test folder's fit.jar on the class path but in the given
	 * working folder, and returns its merged output, failing the test on any nonzero exit code.
	 */
	String run(Path folder, String... command) throws Exception {
		String[] all = new String[command.length + 3];
		all[0] = "java";
		all[1] = "-cp";
		all[2] = dir.resolve("fit.jar").toString();
		System.arraycopy(command, 0, all, 3, command.length);
		Process p = new ProcessBuilder(all).directory(folder.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor so a full pipe cannot stall the child;
		// ISO-8859-1 turns each byte into one char.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void theToolsReportOverTheIssuesAndFilesOfATrack() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			server.install();
			server.post("page", "com.other.Login", "login", "admin", "password", "secret");
			for (String name : new String[] { "Problem", "Solution", "Contact", "Customer" })
				server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", name, "type", "1");
			// issues of 2009 (the archived report's year) come in through the import's confirm step, then go to the archive
			server.post("page", "com.other.ImportConfirm", "IMPORT_FILENAME", "orders.csv", "IMPORT_CONTENTS",
					"Subject,Date Entered,Customer\nFirst order,06/01/2009,Contoso\nSecond order,07/01/2009,Fabrikam\n");
			for (String id : new String[] { "1", "2" })
				assertTrue(server.postMultipart("page", "com.other.SubmitBug", "mId", id, "archive", "Archive").contains("This Issue is archived: " + id));
		}
		String report = run(dir, "selroria.custom.report.ArchivedBugReport");
		assertTrue(report.contains("Bug : 1 matches") && report.contains("Bug : 2 does not match : Fabrikam"), report);

		// a user file restored twice under two ids
		Files.copy(dir.resolve("U1.use"), dir.resolve("U9.use"));
		String duplicates = run(dir, "selroria.tools.CheckForDuplicates");
		assertTrue(duplicates.contains("] Duplicate Users: admin") && duplicates.contains("Try [diff "), duplicates);
		// The quick argument still names the duplicate user but leaves out the diff hint.
		String quick = run(dir, "selroria.tools.CheckForDuplicates", "quick");
		assertTrue(quick.contains("] Duplicate Users: admin") && !quick.contains("Try [diff "), quick);

		run(dir, "selroria.tools.FrenchExporter");
		String french = Files.readString(dir.resolve("frenchToDo.cfg"), StandardCharsets.ISO_8859_1);
		assertTrue(french.contains("\nsLoginName,Nom d'utilisateur\n") && french.contains("\nsForumBuilt,Forum pages written"), french);
		Path elsewhere = Files.createDirectory(dir.resolve("elsewhere"));
		assertTrue(run(elsewhere, "selroria.tools.FrenchExporter").contains("Jar not found: fit.jar"));
	}
}
