package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What mail intake rests on. The ID of a reply and the "Field: value" lines are found
 * anywhere in the mail, rule expressions are matched over the whole mail, and each assignment
 * algorithm picks its user.
 */
class MailRulesTest {
	// one folder for the class: the storage helpers keep the first folder they serve
	@TempDir
	static File dir;

	// track 0 on a fresh data folder, as StorageRestartTest starts it
	private BugManager start() {
		return TestTrack.start(dir);
	}

	@AfterEach
	void forget() {
		TestTrack.forget();
	}

	@Test
	void theReplyIdTheFieldLinesAndTheRuleExpressionsAreFoundInTheMail() {
		start();
		String idPattern = "\\[ISSUE-(\\d+)-\\d+]";
		assertEquals("12", RegexUtil.firstGroup("Re: Issue 12: Printer [ISSUE-12-1797086458293] again", idPattern));
		assertEquals("", RegexUtil.firstGroup("Re: Issue 12: Printer", idPattern));

		MailUpdateProcessor.headerToFieldMap = new Hashtable();
		MailUpdateProcessor.headerToFieldMap.put("Status", "mStatus");
		MailUpdateProcessor.headerToFieldMap.put("Priority", "mPriority");
		MailUpdateProcessor.headerToFieldMap.put("Assigned To", "mAssignedTo");
		MailUpdateProcessor.userFieldMap = new Hashtable();
		Request request = new Request();
		MailUpdateProcessor.parseMailHeaders(request,
				"Subject: Re: jams\r\nFrom: alice@localhost\r\n\r\nIt jams again.\r\nStatus: Closed\r\nPriority: 1\r\n"
				+ "Assigned To:\r\nbob\r\n");
		assertEquals("Closed", request.mCurrent.get("mStatus"));
		assertEquals("1", request.mCurrent.get("mPriority"));
		// a label alone on its line, as in a quoted HTML notification, is no update
		assertNull(request.mCurrent.get("mAssignedTo"));

		String mail = "Subject: Printer jams\r\nTo: intake@localhost\r\nFrom: alice@localhost\r\n\r\nOn page 3.\r\n";
		assertTrue(new ExpressionEvaluator(".*", mail).evaluate());
		assertTrue(new ExpressionEvaluator(".*Subject: [^\\n]*printer.*", mail).evaluate());
		assertTrue(new ExpressionEvaluator(".*From: alice@.* AND NOT .*From: bob@.*", mail).evaluate());
		assertFalse(new ExpressionEvaluator(".*From: bob@.*", mail).evaluate());
		// a NOT after an OR waits for its own operand
		assertTrue(new ExpressionEvaluator(".*From: bob@.* OR NOT .*From: carol@.*", mail).evaluate());

		// the security string is stored with <SUB SLASH> for each backslash
		assertEquals("\\[(\\d+)]", RegexUtil.replaceAll("<SUB SLASH>[(<SUB SLASH>d+)]", "<SUB SLASH>", "\\"));
	}

	// a mail as the mail server hands it over, from its bytes
	static MimeMessage received(MimeMessage mail) throws Exception {
		mail.setFrom("alice@localhost");
		mail.setRecipients(Message.RecipientType.TO, "intake@localhost");
		mail.setSubject("Imprimante");
		mail.saveChanges();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mail.writeTo(bytes);
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes.toByteArray()));
	}

	// a body part is cut at the stop tokens of the track's strings, as the installed lang.cfg has them
	static void stopTokens() {
		Hashtable strings = ContextManager.getInstance().getContext(0).getCorrectStrings(null);
		strings.put("sOriginalMessageComparison", "-----Original Message-----");
		strings.put("sStripFromRetrieval", "");
	}

	@Test
	void aUtf8TextBodyKeepsItsAccentsAloneAndInAMultipartMail() throws Exception {
		start();
		MimeMessage plain = new MimeMessage(Session.getInstance(new Properties()));
		plain.setText("Le café est fermé.", "UTF-8");
		assertTrue(CheckMail.convertToMessageData(received(plain), 0).mContent.toString().contains("Le café est fermé."));

		stopTokens();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Déjà vu à l'étage.", "UTF-8");
		MimeMessage multipart = new MimeMessage(Session.getInstance(new Properties()));
		multipart.setContent(new MimeMultipart(text));
		assertTrue(CheckMail.convertToMessageData(received(multipart), 0).mContent.toString().contains("Déjà vu à l'étage."));
	}

	@Test
	void aUtf8HtmlBodyKeepsItsAccentsAloneAsAnAlternativeAndBesideAnAttachment() throws Exception {
		start();
		stopTokens();
		MimeMessage html = new MimeMessage(Session.getInstance(new Properties()));
		html.setContent("<p>Le café est fermé.</p>", "text/html; charset=UTF-8");
		assertTrue(CheckMail.convertToMessageData(received(html), 0).mContent.toString().contains("Le café est fermé."));

		MimeBodyPart text = new MimeBodyPart(), page = new MimeBodyPart(), body = new MimeBodyPart(), file = new MimeBodyPart();
		text.setText("Le café est fermé.", "UTF-8");
		page.setContent("<p>Le café est fermé.</p>", "text/html; charset=UTF-8");
		MimeMessage alternative = new MimeMessage(Session.getInstance(new Properties()));
		alternative.setContent(new MimeMultipart("alternative", text, page));
		assertTrue(CheckMail.convertToMessageData(received(alternative), 0).mContent.toString().contains("Le café est fermé."));

		body.setContent(new MimeMultipart("alternative", text, page));
		file.setText("x");
		file.setFileName("note.txt");
		MimeMessage mixed = new MimeMessage(Session.getInstance(new Properties()));
		mixed.setContent(new MimeMultipart(body, file));
		assertTrue(CheckMail.convertToMessageData(received(mixed), 0).mContent.toString().contains("Le café est fermé."));
	}

	@Test
	void eachAssignmentAlgorithmPicksItsUser() throws Exception {
		BugManager bm = start();
		MailRule rule = new MailRule(0);
		rule.mAssignedTo.addElement("bob");
		rule.mAssignedTo.addElement("carol");
		assertEquals("bob", new SingleAssignAlg().AssignTo(rule));

		RoundRobinAssignAlg roundRobin = new RoundRobinAssignAlg();
		assertEquals("bob", roundRobin.AssignTo(rule));
		assertEquals("carol", roundRobin.AssignTo(rule));
		assertEquals("bob", roundRobin.AssignTo(rule));

		// bob holds two open issues, carol only a closed one
		String[][] issues = { { "bob", "Open" }, { "bob", "Open" }, { "carol", "Closed" } };
		for (String[] issue : issues) {
			BugStruct bug = new BugStruct(0);
			bug.mSubject = "Printer";
			bug.addBugEntry(issue[1], issue[0], "admin", "jams");
			bm.storeBug(bug);
		}
		assertEquals("carol", new LoadBalanceAssignAlg().AssignTo(rule));

		// the outside language service is asked through a closed port here, so the text categorizer decides
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			rule.mExpression = ".*";
			rule.mData = new Hashtable();
			rule.mData.put("from", "gilles@localhost");
			rule.mData.put("content", "Bonjour, l'imprimante du deuxieme etage ne fonctionne plus depuis ce matin. "
					+ "Pouvez-vous envoyer un technicien pour la reparer? Merci beaucoup et bonne journee.");
			// no language table in the working folder: the first user of the rule
			assertEquals("bob", new LanguageIdentifierAssignAlg().AssignTo(rule));
			assertEquals("french", rule.mData.get("language"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
