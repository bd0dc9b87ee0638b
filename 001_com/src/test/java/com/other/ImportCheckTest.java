/*
 * Tests how ImportCheck splits CSV text into rows and fields and which header columns it warns
 * about. The read helper gives a bare ImportCheck the row vector and error buffer that
 * readImportFile and checkHeaders write into. The last test instead runs the whole process action
 * on a started track as an admin, with the upload passed as text.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the CSV import check: how a file splits into rows and fields, and which columns are warned about. */
class ImportCheckTest {
	private static ImportCheck read(String contents) {
		ImportCheck check = new ImportCheck();
		check.mRows = new Vector();
		check.mErrorString = new StringBuffer();
		check.readImportFile(contents);
		return check;
	}

	@Test
	void quotedFieldsKeepTheirCommasQuotesAndLineBreaks() {
		ImportCheck check = read("Subject,Status\n\"Lost, found\",Open\n\"Say \"\"hi\"\"\",\"two\nlines\"\nlast,\n");
		// The text has five line breaks but four records, because the break inside the quoted
		// field belongs to that field.
		assertEquals(4, check.mLineCount);
		assertEquals(2, check.mHeaderCount);
		assertEquals(Arrays.asList("Lost, found", "Open"), check.mRows.elementAt(1));
		assertEquals(Arrays.asList("Say \"hi\"", "two\r\nlines"), check.mRows.elementAt(2));
		// A trailing comma adds no empty field, and a quoted line break comes back as CRLF.
		assertEquals(Arrays.asList("last"), check.mRows.elementAt(3));
	}

	@Test
	void onlyUnknownColumnsAreWarnedAboutAndTheirNamesAreEscaped() {
		ImportCheck check = read("Subject,[H]Status,Entry ID,<b>Color\n");
		check.mPossibleHeaderValues = new Vector(Arrays.asList("Subject", "Status"));
		check.checkHeaders();
		// Only the unknown column is reported: "[H]Status" counts as Status, Entry ID is accepted
		// although it is not among the possible values, and the reported name is HTML-escaped.
		assertEquals("<SUB sConfirmWARNING>: [ &lt;b&gt;Color ] <SUB sColumnSkipped><BR>\n", check.mErrorString.toString());
	}

	@Test
	void aLastRecordWhoseQuoteIsNeverClosedIsCountedButTheCheckStillRuns(@TempDir File dir) {
		TestTrack.start(dir);
		try {
			Request req = new Request();
			req.mLongTerm.put("ADMIN", "1");
			req.mCurrent.put("page", "com.other.ImportCheck");
			req.mCurrent.put("uploadFilename", "open.csv");
			req.mCurrent.put("upload", "Subject,Status\nFirst,Open\n\"Never closed,Open\n");
			new ImportCheck().process(req);
			// Three lines are counted: the header, the First row and the record whose quote never
			// closes.
			assertTrue(((String) req.mCurrent.get("checkString")).contains("<SUB sConfirmLines> [3]"), (String) req.mCurrent.get("checkString"));
		} finally {
			TestTrack.forget();
		}
	}
}
