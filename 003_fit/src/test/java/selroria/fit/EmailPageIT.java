package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.*;
import java.nio.file.*;
import java.util.regex.*;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** "E-mail this page", an issue sent by mail and a reply by mail, through the running fit.jar and a mail server. */
class EmailPageIT {
	@TempDir
	static Path dir;
	static FitServer server;
	static GreenMail mail;

	@BeforeAll
	static void startMailInstallAndLogIn() throws Exception {
		// the tracker sends to smtpserver on the standard port; 127.0.0.2 is this machine too
		for (int tries = 0;; tries++) {
			mail = new GreenMail(new ServerSetup(25, "127.0.0.2", "smtp"));
			try {
				mail.start();
				break;
			} catch (RuntimeException inUse) {
				mail.stop();
				if (tries == 30)
					throw inUse;
				Thread.sleep(2000);
			}
		}
		FitServer.install(dir);
		// Appended after the install helper's own server has stopped and before the server used by
		// the tests starts.
		Files.write(dir.resolve("server.cfg"), "smtpserver=127.0.0.2\nfrom=tracker@example.com\n".getBytes(), StandardOpenOption.APPEND);
		server = new FitServer(dir);
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
	}

	@AfterAll
	static void stop() {
		server.close();
		mail.stop();
	}

	static String page(String query) throws Exception {
		return server.get("/?sessionId=" + server.sessionId + "&" + query);
	}

	/**
	 * Returns group 1 of the first match, and fails the test with the pattern and the page when
	 * nothing matches.
	 */
	static String find(String page, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(page);
		assertTrue(m.find(), pattern + " in " + page);
		return m.group(1);
	}

	/**
	 * Posts the new-issue form as multipart and returns the number that the result page shows
	 * after Created Issue.
	 */
	static String newIssue(String subject) throws Exception {
		return find(server.postMultipart("page", "com.other.SubmitBug", "mSubject", subject, "mDescription", "About " + subject,
				"mProject", "General", "mPriority", "2", "mAssignedTo", "admin"), "Created Issue:</B> (\\d+)");
	}

	/** subject and body of the mail that the server received for this address */
	static String mailTo(String address) throws Exception {
		// Polls every 100 ms for up to 600 rounds, about a minute, and compares only the first To
		// recipient of each received message.
		for (int i = 0; i < 600; i++) {
			for (MimeMessage m : mail.getReceivedMessages())
				if (address.equals(m.getRecipients(Message.RecipientType.TO)[0].toString()))
					return m.getSubject() + "\n" + GreenMailUtil.getBody(m);
			Thread.sleep(100);
		}
		// fail always throws; its generic return type only lets it stand as the return value.
		return fail("no mail to " + address);
	}

	@Test
	void aListIsMailedFromItsFooterLinkAndAStalePageIsRefused() throws Exception {
		String id = newIssue("Printer jams");
		// Follows the EmailPageSetup link found on the main menu, then reads the
		// staleEmailPageCheck number that the form posts back.
		String setup = server.get(find(page("page=com.other.MainMenu"), "href=\"(/\\?[^\"]*page=com.other.EmailPageSetup[^\"]*)\""));
		String check = find(setup, "name=staleEmailPageCheck value=\"(\\d+)\"");
		String sent = server.post("page", "com.other.EmailPage", "staleEmailPageCheck", check, "mNotifyList", "erin@example.com");
		assertTrue(sent.contains("Sent to: erin@example.com"), sent);
		String body = mailTo("erin@example.com");
		assertTrue(body.startsWith("Issue information sent from") && body.contains("Printer jams"), body);

		setup = server.get(find(page("page=com.other.MainMenu"), "href=\"(/\\?[^\"]*page=com.other.EmailPageSetup[^\"]*)\""));
		// A fresh check is fetched and an issue page is viewed before the check is posted; the
		// test expects that request in between to make the page out of date.
		page("page=com.other.ViewBug&bugId=" + id);
		String stale = server.post("page", "com.other.EmailPage", "mNotifyList", "erin@example.com",
				"staleEmailPageCheck", find(setup, "name=staleEmailPageCheck value=\"(\\d+)\""));
		assertTrue(stale.contains("This e-mail page is out of date."), stale);
	}

	@Test
	void anIssueIsMailedAndAnsweredByMailFromItsPage() throws Exception {
		String id = newIssue("Scanner offline");
		String view = page("page=com.other.ViewBug&bugId=" + id);
		assertTrue(view.contains("name=\"mNotifyList_FW\"") && view.contains("hide_email_option('respondDiv')"), view);
		// The forward form's fields: the expected mail starts with forwardSubject and carries the
		// comment and the description that newIssue wrote.
		String sent = server.postMultipart("page", "com.other.EmailPage", "mId", id, "bugId", id, "forwardSubject", "Please look",
				"forwardComment", "Seen twice today", "mNotifyList_FW", "dave@example.com", "forwardSubmit", "Send");
		assertTrue(sent.contains("Sent to: dave@example.com"), sent);
		String body = mailTo("dave@example.com");
		assertTrue(body.startsWith("Please look\n") && body.contains("Seen twice today") && body.contains("About Scanner offline"), body);

		// The response form: the subject, comment and signature must all appear in carol's mail.
		String replied = server.postMultipart("page", "com.other.EmailResponse", "mId", id, "responseSubject", "Re: Scanner offline",
				"responseComment", "Restarted it", "responseSignature", "-- Admin", "mNotifyList_RS", "carol@example.com",
				"respondSubmit", "Send");
		assertTrue(replied.contains("Send a response: carol@example.com<BR>") && replied.contains("Restarted it"), replied);
		body = mailTo("carol@example.com");
		assertTrue(body.startsWith("Re: Scanner offline\n") && body.contains("Restarted it") && body.contains("-- Admin"), body);
	}
}
