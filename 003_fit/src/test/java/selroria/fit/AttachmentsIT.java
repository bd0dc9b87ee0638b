/*
 * Runs one server for all tests, installed once with a tiny attachment size limit and logged in as
 * admin; each test submits its own issue and reads its id and the stored attachment names back
 * from the pages. Downloads are compared with uploads as ISO-8859-1 strings, whose chars 0 to 255
 * each stand for one byte, so NOTES checks that every byte value survives. Pictures are PCX files
 * built by hand, and the shown image is read with ImageIO to check pixel colours.
 */
package selroria.fit;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.*;
import java.util.Arrays;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Attachments through the running fit.jar: upload, list, download, image, comment, delete, export, restart. */
class AttachmentsIT {
	/**
	 * Static so that the one install is shared by every test and the restart in the first test
	 * finds its files again.
	 */
	@TempDir
	static Path dir;
	static FitServer server;
	/** every byte value once */
	static final String NOTES;
	/** a 4 x 3 PCX picture of 256 colours: red and blue pixels in turn */
	static final String PCX;

	static {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 256; i++)
			s.append((char) i);
		NOTES = s.toString();
		byte[] header = new byte[128];
		header[0] = 10; header[1] = 5; header[2] = 1; header[3] = 8; // PCX, RLE, 8 bits a pixel
		header[8] = 3; header[10] = 2; header[65] = 1; header[66] = 4; // x 0-3, y 0-2, one plane, 4 bytes a line
		StringBuilder p = new StringBuilder(new String(header, ISO_8859_1));
		for (int i = 0; i < 12; i++)
			p.append((char) 0xC1).append((char) (i % 2)); // runs of one pixel
		// After the runs come the byte 12 and the palette, whose first two entries are set: colour
		// 0 is ff,0,0 and colour 1 is 0,0,ff, so the pixels, which alternate 0 and 1 by i % 2,
		// show red then blue.
		p.append((char) 12).append("\u00ff\0\0\0\0\u00ff");
		// Pads to 128 header bytes, 24 run bytes (12 runs of two), the byte 12 and 768 palette
		// bytes (256 colours of three), 921 in all; the zeros leave the other colours black.
		while (p.length() < 128 + 24 + 1 + 768)
			p.append((char) 0);
		PCX = p.toString();
	}

	@BeforeAll
	static void installWithASizeLimitAndLogIn() throws Exception {
		// The install is written first so the setting can be appended to its server.cfg before any
		// server runs.
		FitServer.install(dir);
		// attachments up to 0.001 MB (1048 bytes)
		Files.write(dir.resolve("server.cfg"), "attachmentMaxFileSize=0.001\n".getBytes(), StandardOpenOption.APPEND);
		startAndLogIn();
	}

	static void startAndLogIn() throws Exception {
		server = new FitServer(dir);
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	static String page(String query) throws Exception {
		return server.get("/?sessionId=" + server.sessionId + "&" + query);
	}

	static String id(String page, String pattern) {
		// For "Created Issue:</B> 7" and the pattern "Created Issue:" the group is "7"; no match
		// fails the test with the page as message.
		Matcher m = Pattern.compile(pattern + "</B> (\\d+)").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	/** the stored name of an attachment, from its link in the issue's attachment table */
	static String token(String view, String name) {
		// Pattern.quote keeps the dot in a name such as scan.pcx literal; a link with
		// attachment=A5.att ending in >scan.pcx</A> gives A5.att.
		Matcher m = Pattern.compile("attachment=(A\\d+\\.att)[^\"]*\" target=\"_blank\">" + Pattern.quote(name) + "</A>").matcher(view);
		assertTrue(m.find(), name + " in " + view);
		return m.group(1);
	}

	static String download(String token) throws Exception {
		return page("page=com.other.ViewAttachment&attachment=" + token + "&BINARY=1");
	}

	static String submit(String[] files, String subject) throws Exception {
		// files holds triples of form field, file name and content; every issue goes to project
		// General, priority 2, assigned to bob.
		return server.postFiles(files, "page", "com.other.SubmitBug", "mSubject", subject, "mDescription", "About " + subject,
				"mProject", "General", "mPriority", "2", "mAssignedTo", "bob");
	}

	@Test
	void filesAreAttachedListedDownloadedShownEditedDeletedExportedAndKeptOverARestart() throws Exception {
		String id = id(submit(new String[] { "upload1", "notes.bin", NOTES, "upload2", "scan.pcx", PCX }, "Scanner output"),
				"Created Issue:");
		// With mId the same page adds to the existing issue instead of making a new one.
		String modified = server.postFiles(new String[] { "upload1", "third.txt", "third file\r\n" }, "page", "com.other.SubmitBug",
				"mId", id, "mDescription", "One more");
		assertTrue(modified.contains("Updated Issues:") && modified.contains("Attached third.txt"), modified);
		String view = page("page=com.other.ViewBug&bugId=" + id);
		assertEquals(NOTES, download(token(view, "notes.bin")));
		assertEquals(PCX, download(token(view, "scan.pcx")));
		assertEquals("third file\r\n", download(token(view, "third.txt")));

		// Without BINARY=1 the attachment comes as a page embedding the picture, whose SHOW=1 link
		// serves the image itself.
		String shown = page("page=com.other.ViewAttachment&attachment=" + token(view, "scan.pcx"));
		Matcher img = Pattern.compile("<img src=\"(/\\?[^\"]*SHOW=1)\"").matcher(shown);
		assertTrue(img.find(), shown);
		BufferedImage gif = ImageIO.read(new ByteArrayInputStream(server.get(img.group(1)).getBytes(ISO_8859_1)));
		assertEquals(4, gif.getWidth());
		// Pixel 0 takes palette colour 0 and pixel 1 colour 1, red and blue as ARGB with full
		// alpha.
		assertEquals(0xffff0000, gif.getRGB(0, 0));
		assertEquals(0xff0000ff, gif.getRGB(1, 0));

		assertTrue(server.post("page", "com.other.EditAttachment", "attId", token(view, "notes.bin"), "comment", "Raw dump",
				"submit", "Save").contains("The comment has been updated."));
		String deleted = server.post("page", "com.other.EditAttachment", "attId", token(view, "third.txt"), "delete", "Delete");
		assertTrue(deleted.contains("Removed attachment third.txt") && deleted.contains("bugId=" + id + "\">"), deleted);
		view = page("page=com.other.ViewBug&bugId=" + id);
		// The comment shows, the removal is noted in the issue, and the removed file's link is
		// gone.
		assertTrue(view.contains("Raw dump") && view.contains("Removed attachment third.txt") && !view.contains(">third.txt</A>"), view);

		assertTrue(server.post("page", "com.other.ExportAttachments", "exportAll", "All attachments").contains("0 error(s)."));
		// Exports land in exportedAttachments under the issue id, each under its uploaded name,
		// and must match the uploads byte for byte.
		assertArrayEquals(NOTES.getBytes(ISO_8859_1), Files.readAllBytes(dir.resolve("exportedAttachments/" + id + "/notes.bin")));
		assertArrayEquals(PCX.getBytes(ISO_8859_1), Files.readAllBytes(dir.resolve("exportedAttachments/" + id + "/scan.pcx")));

		// Restarts on the same folder; the attachment and its comment must come back from disk.
		server.close();
		startAndLogIn();
		view = page("page=com.other.ViewBug&bugId=" + id);
		assertEquals(NOTES, download(token(view, "notes.bin")));
		assertTrue(view.contains("Raw dump"), view);
	}

	@Test
	void theOlderVersionsOfAFileComeBackWithAnArchivedIssue() throws Exception {
		String id = id(submit(new String[] { "upload1", "plan.txt", "first plan" }, "Plans"), "Created Issue:");
		for (String text : new String[] { "second plan", "third plan" })
			server.postFiles(new String[] { "upload1", "plan.txt", text }, "page", "com.other.SubmitBug", "mId", id, "mDescription", "Again");
		// The folder named after the current token of plan.txt holds the two versions that came
		// before the third upload.
		File versions = dir.resolve("Attachment").resolve(token(page("page=com.other.ViewBug&bugId=" + id), "plan.txt")).toFile();
		assertEquals(2, versions.list().length, Arrays.toString(versions.list()));

		// Archiving and unarchiving must leave both earlier versions, first and second plan, in
		// place.
		server.post("page", "com.other.SubmitBug", "archive", "1", "mId", id);
		server.post("page", "com.other.Unarchive", "unarchive", "Unarchive", "bug" + id, "on");
		String kept = "";
		for (File version : versions.listFiles())
			kept += version.getName() + ": " + new String(Files.readAllBytes(version.toPath()), ISO_8859_1) + "\n";
		assertTrue(versions.list().length == 2 && kept.contains("first plan") && kept.contains("second plan"), kept);
	}

	@Test
	void anOversizeFileIsRefusedByNameAnExportedNameIsNeverOverwrittenAndABadImageIsNamed() throws Exception {
		// Only big.log, at 3000 bytes, is over the limit set at install; small.txt is saved, and
		// so is bad.pcx, which is no picture.
		String refused = submit(new String[] { "upload1", "big.log", "x".repeat(3000), "upload2", "small.txt", "ok",
				"upload3", "bad.pcx", "not a picture" }, "Large log");
		assertTrue(refused.contains("These attachments are over the size limit and were not saved: <br><b>big.log</b> (2K)"), refused);
		String id = id(refused, "Created Issue:");
		String view = page("page=com.other.ViewBug&bugId=" + id);
		assertTrue(view.contains(">small.txt</A>") && !view.contains("big.log"), view);

		server.post("page", "com.other.ExportAttachments", "exportAll", "All attachments");
		// Exported twice into the same folder, so the second run must pick new names.
		server.post("page", "com.other.ExportAttachments", "exportAll", "All attachments");
		java.util.List<String> names = java.util.Arrays.asList(dir.resolve("exportedAttachments/" + id).toFile().list());
		// Four names: the first run's small.txt and bad.pcx, and the second run's copies,
		// small.txt among them under a number and a dash.
		assertTrue(names.size() == 4 && names.contains("small.txt") && names.contains("bad.pcx")
				&& names.stream().anyMatch(n -> n.matches("\\d+-small\\.txt")), names.toString());

		String bad = page("page=com.other.ViewAttachment&attachment=" + token(view, "bad.pcx") + "&SHOW=1");
		// Asking for the image of a file that is not a readable PCX gives a message naming the
		// format.
		assertTrue(bad.contains("Unrecognized PCX: open using the [Save] link instead"), bad);
	}

	@Test
	void aSixteenColourPcxPictureIsShownInItsColours() throws Exception {
		byte[] header = new byte[128];
		header[0] = 10; header[1] = 5; header[2] = 1; header[3] = 1; // PCX, RLE, 1 bit a pixel a plane
		header[8] = 7; header[65] = 4; header[66] = 1; // x 0-7, one row, four planes, 1 byte a line
		header[19] = (byte) 255; header[23] = (byte) 255; header[30] = (byte) 255; // colour 1 red, 2 green, 4 blue
		// pixel 0 has colour 1 (plane 0), pixel 1 colour 2 (plane 1), pixel 2 colour 4 (plane 2), the rest 0
		String pcx = new String(header, ISO_8859_1) + "\u0080\u0040\u0020\0";
		String id = id(submit(new String[] { "upload1", "planes.pcx", pcx }, "Planes"), "Created Issue:");
		String view = page("page=com.other.ViewBug&bugId=" + id);
		String shown = page("page=com.other.ViewAttachment&attachment=" + token(view, "planes.pcx"));
		Matcher img = Pattern.compile("<img src=\"(/\\?[^\"]*SHOW=1)\"").matcher(shown);
		assertTrue(img.find(), shown);
		BufferedImage gif = ImageIO.read(new ByteArrayInputStream(server.get(img.group(1)).getBytes(ISO_8859_1)));
		assertEquals(8, gif.getWidth());
		assertEquals(0xffff0000, gif.getRGB(0, 0));
		assertEquals(0xff00ff00, gif.getRGB(1, 0));
		assertEquals(0xff0000ff, gif.getRGB(2, 0));
		// Pixel 3 has no bit set in any plane, so it takes colour 0, which the zeroed header
		// leaves black.
		assertEquals(0xff000000, gif.getRGB(3, 0));
	}
}
