package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;
import static selroria.fit.ServerSettingsIT.*;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataToolsIT {
	@TempDir
	Path dir;

	@Test
	void importExportMsProjectShiftDatesAndEmptyAllData() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			String csv = "Subject,Status,Priority,Color\r\nFirst import,Open,2,red\r\n\"Second, quoted\",Open,3,blue\r\nThird import,Open\r\n";
			String check = server.postFile("three.csv", csv, "page", "com.other.ImportCheck");
			assertTrue(check.contains("WARNING: [ Color ] column skipped") && check.contains("Line 3 only has 2 fields"), check);
			String done = server.post("page", "com.other.ImportConfirm");
			assertTrue(done.contains("Adding row [3] -> 3"), done);
			String list = page(server, "com.other.MainMenu");
			assertTrue(list.contains("First import") && list.contains("Second, quoted") && list.contains("Third import"), list);

			assertTrue(page(server, "com.other.AdminDataExport").contains("name=\"Check2\""));
			String csvOut = server.post("page", "com.other.Export", "format", "csv", "headings", "on", "Check1", "on", "Check2", "on");
			assertTrue(csvOut.startsWith("\"ID\",\"Subject\"") && csvOut.contains("2,\"Second, quoted\""), csvOut);

			server.post("page", "com.other.AdminMSProject", "add", "1", "fitField", "2", "projectField", "Text1");
			String mpx = page(server, "com.other.AdminMSProject&export=1");
			assertTrue(mpx.startsWith("MPX,") && mpx.contains("Unique ID,OutlineLevel,Text1") && mpx.contains(",First import,"), mpx);

			assertTrue(page(server, "com.other.RandomizeAllDataCheck").contains("All dates will be changed"));
			assertTrue(server.post("page", "com.other.RandomizeAllDataConfirm", "ok", "1").contains("done"));
			String today = new SimpleDateFormat("MMM dd yyyy").format(new Date());
			assertTrue(page(server, "com.other.MainMenu").split(today, -1).length < 4, "no date moved");

			assertTrue(page(server, "com.other.EmptyDataCheck").contains("All data will be removed"));
			assertTrue(server.post("page", "com.other.EmptyDataConfirm", "ok", "1").contains("done"));
			assertFalse(page(server, "com.other.MainMenu").contains("First import"));
		}
	}

	@Test
	void anImportedAttachmentIsReadFromTheWorkingFolderOnly(@TempDir Path elsewhere) throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			Files.writeString(Files.createDirectory(dir.resolve("files")).resolve("inside.txt"), "inside");
			Path outside = Files.writeString(elsewhere.resolve("outside.txt"), "outside");
			server.postFile("files.csv", "Subject,Attachments\r\nWith files,\"files/inside.txt\r\n" + outside + "\"\r\n", "page", "com.other.ImportCheck");
			assertTrue(server.post("page", "com.other.ImportConfirm").contains("Adding row [1] -> 1"));
			String view = page(server, "com.other.ViewBug&bugId=1");
			// the attachment list: name, then size
			assertTrue(view.contains("\"inside.txt\",\"6B\"") && !view.contains("\"outside.txt\","), view);
		}
	}
}
