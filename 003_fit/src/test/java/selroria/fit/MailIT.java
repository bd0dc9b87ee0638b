/*
 * Runs the tracker's mail features end to end against an in-process GreenMail server that serves
 * SMTP, POP3 and IMAP on 127.0.0.1. Each test installs a fresh tracker in a temporary folder
 * through install(), points outgoing mail at a host with smtp() where it sends mail, and then
 * drives admin and issue pages by posting forms. Outgoing mail is observed by polling GreenMail's
 * received messages in waitFor. Incoming mail is pulled by the tracker when checkNow presses the
 * mail-server page's check button, and the run's log is scraped from that response. Files the
 * tracker writes, such as b1.bug and except.log, are read back from the temporary folder, and
 * every wait goes through waitUntil's 150 second bound.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The mail jobs against GreenMail on the standard ports of 127.0.0.1, where the tracker connects. */
class MailIT {
	/**
	 * JUnit makes a new folder for each test and the tracker runs in it, so the issue files and
	 * logs that read() opens live here.
	 */
	@TempDir
	Path dir;
	/**
	 * Created before each test and stopped after it, so received messages never carry over from
	 * one test to the next.
	 */
	GreenMail mail;

	@BeforeEach
	void startMailServer() {
		// These must be the default ports because the tracker is told only a host by smtp() and
		// only a hostname and protocol by checkNow.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
				new ServerSetup(110, "127.0.0.1", "pop3"), new ServerSetup(143, "127.0.0.1", "imap") });
		mail.start();
		// The two mailboxes that checkNow logs into, with the password it posts: the tests read
		// intake over POP3 and imapbox over IMAP.
		mail.setUser("intake@localhost", "intake", "secret");
		mail.setUser("imapbox@localhost", "imapbox", "secret");
	}

	@AfterEach
	void stopMailServer() {
		mail.stop();
	}

	@Test
	void anIssueAndAChangeAreMailedAWrongServerIsLoggedTheTestMailAndPasswordArrive() throws Exception {
		try (FitServer server = install()) {
			smtp(server, "127.0.0.1");
			server.post("page", "com.other.SubmitBug", "mSubject", "Printer is on fire", "mDescription", "Smoke from tray 2",
					"mAssignedTo", "bob", "mNotifyList", "carol", "mProject", "General", "mPriority", "2");
			// waitFor matches only a message's first recipient, so passing for both addresses
			// shows that each address heads a message of its own.
			for (String to : new String[] { "bob@localhost", "carol@localhost" }) {
				MimeMessage m = waitFor(to, "Printer is on fire - entered by admin");
				String body = GreenMailUtil.getBody(m);
				// The subject tag carries the issue number 1 and more text after it; the second
				// test sends this tag back to thread a reply.
				assertTrue(m.getSubject().contains("[ISSUE-1-"), m.getSubject());
				assertTrue(body.contains("Smoke from tray 2") && body.contains("2 - High"), body);
				assertTrue(body.contains("page=com.other.ViewBug&CONTEXT=0&bugId=1"), body);
			}
			// Posting SubmitBug with mId 1 edits the existing issue instead of filing a new one,
			// and reassigning it to carol makes her the recipient of the update mail.
			server.post("page", "com.other.SubmitBug", "mId", "1", "mSubject", "Printer is on fire", "mDescription",
					"Tray removed", "mAssignedTo", "carol", "mProject", "General", "mPriority", "2");
			assertTrue(GreenMailUtil.getBody(waitFor("carol@localhost", "updated by admin")).contains("Tray removed"));

			smtp(server, "127.0.0.2");
			server.post("page", "com.other.SubmitBug", "mSubject", "Nobody hears this", "mDescription", "x",
					"mAssignedTo", "bob", "mProject", "General", "mPriority", "3");
			// Sending happens on the mail thread, so the failure reaches except.log only after a
			// delay, and the condition is polled.
			waitUntil(() -> read("except.log").contains("Error occurred when sending mail to [bob@localhost]"));
			// The main menu still renders its filter form, so the failed send did not end or break
			// the admin's session.
			assertTrue(server.post("page", "com.other.MainMenu").contains("filterForm"));

			smtp(server, "127.0.0.1");
			server.post("page", "com.other.AdminTestNotification", "testEmail", "tester@localhost", "testButton", "Send");
			waitFor("tester@localhost", "Testing Email Notification");
			// The confirmation page and the mail for bob are both checked, and the body must hold
			// the new password line.
			String login = server.post("page", "com.other.EmailPassword", "loginId", "bob");
			assertTrue(login.contains("New Password Being Sent By Email"), login);
			assertTrue(GreenMailUtil.getBody(waitFor("bob@localhost", "your new password")).contains("The new password is"));
		}
	}

	/**
	 * Mail intake: a return message and a catch-all rule are saved, and then a POP3 mail becomes
	 * issue 1 assigned to bob and its sender is answered. An IMAP reply carrying the answer's
	 * subject tag updates the issue, and the tracker's own notification coming back into the
	 * intake box is left out.
	 */
	@Test
	void aMailBecomesAnIssueTheSenderIsAnsweredAndAReplyWithItsIdAddsToIt() throws Exception {
		try (FitServer server = install()) {
			smtp(server, "127.0.0.1");
			// The message text holds the placeholder FBT-ID, and the answer asserted below shows
			// it replaced by the issue number, giving "Your issue 1 has been entered."
			server.post("page", "com.other.AdminReturn", "action", "add", "add", "Save", "key", "Thanks", "subject", "",
					"message", "Thank you. Your issue #FBT-ID has been entered.", "addSecurityString", "on", "htmltemplate", "");
			// An empty expression with no other rule present lets every incoming mail fall under
			// this Simple rule, which assigns to bob and answers with the Thanks message.
			rule(server, "Everything", "", "Simple", "com.other.SingleAssignAlg", "Thanks", "bob");
			server.post("page", "com.other.AdminMailServerLog", "submit", "Save", "enable", "on");
			// No mail is waiting yet; this call saves the POP3 account so the mail thread starts
			// polling it, and the pause below lets that first poll finish so the explicit check
			// afterwards is the one whose log shows the new mail being created.
			checkNow(server, "pop3", "intake");
			Thread.sleep(6000); // the mail thread's first look at the box, started by the save, is over

			GreenMailUtil.sendTextEmail("intake@localhost", "alice@localhost", "Scanner jams", "It jams on page 3.",
					mail.getSmtp().getServerSetup());
			// The log names the new issue as "ISSUE: 1-" followed by more text, the same form as
			// the subject tag of the answer.
			assertTrue(checkNow(server, "pop3", "intake").contains("Creating [ISSUE: 1-"));
			assertTrue(read("b1.bug").contains("Subject: Scanner jams") && read("b1.bug").contains("It jams on page 3."));
			assertTrue(read("b1.bug").contains("AssignedTo: bob"));
			MimeMessage answer = waitFor("alice@localhost", "Re: Scanner jams [ISSUE-1-");
			assertTrue(GreenMailUtil.getBody(answer).contains("Your issue 1 has been entered."));

			// Takes everything from the first '[' of the answer's subject, which is the tag
			// beginning "[ISSUE-1-", and appends it to the reply subject so the tracker ties the
			// reply to issue 1.
			String id = answer.getSubject().substring(answer.getSubject().indexOf('['));
			// The reply goes to the IMAP box. Its body line "Status: In Progress" must reach the
			// issue file, as the check after the retrieval shows.
			GreenMailUtil.sendTextEmail("imapbox@localhost", "alice@localhost", "Re: Scanner jams " + id,
					"It also jams on page 5.\r\nStatus: In Progress\r\n", mail.getSmtp().getServerSetup());
			assertTrue(checkNow(server, "imap", "imapbox").contains("Updating [ISSUE: 1]"));
			assertTrue(read("b1.bug").contains("It also jams on page 5.") && read("b1.bug").contains("Status: In Progress"));
			assertTrue(server.post("page", "com.other.AdminMailServerLog").contains("New Retrieval message: Subject: Re: Scanner jams"));

			// the tracker's own notification in the intake box is not taken in as a reply
			server.post("page", "com.other.SubmitBug", "mId", "1", "mSubject", "Scanner jams", "mDescription", "Tray checked",
					"mAssignedTo", "bob", "mNotifyList", "intake@localhost", "mProject", "General", "mPriority", "3");
			// Naming intake@localhost in the notify list makes the update mail land in the very
			// box the tracker reads.
			waitFor("intake@localhost", "updated by admin");
			// The issue file is snapshotted before the check, so the equality after it proves that
			// the looping notification changed nothing.
			String issue = read("b1.bug");
			assertTrue(checkNow(server, "pop3", "intake").contains("Ignoring message originally sent"));
			assertEquals(issue, read("b1.bug"));
		}
	}

	/**
	 * A Complex round-robin rule on subjects matching .*printer.* assigns bob and then carol, and
	 * mail that matches no rule files no issue. A language rule then reads liaa-email.csv, and
	 * once carol is checked on the availability page the sender's issue goes to bob, the second
	 * name.
	 */
	@Test
	void rulesAssignByRoundRobinAndByTheSendersLanguageSkippingAnUnavailableUser() throws Exception {
		try (FitServer server = install()) {
			// This rule has no return message and the test never calls smtp(), so the assignment
			// is checked only through the issue files.
			rule(server, "Printers", ".*printer.*", "Complex", "com.other.RoundRobinAssignAlg", "", "bob", "carol");
			assertTrue(server.post("page", "com.other.AdminMail", "action", "edit", "key", "Printers")
					.contains("value=\"com.other.RoundRobinAssignAlg\" selected"), "editing the rule shows its algorithm");
			// As in the previous test, this saves the account and the pause lets the mail thread's
			// first poll pass before any mail is sent.
			checkNow(server, "pop3", "intake");
			Thread.sleep(6000);
			// Two subjects contain "rinter" and match the rule, while "Coffee machine" does not,
			// so only b1.bug and b2.bug are expected afterwards.
			for (String subject : new String[] { "Printer 1 is out of toner", "Printer 2 jams", "Coffee machine" })
				GreenMailUtil.sendTextEmail("intake@localhost", "dave@localhost", subject, "Please help.", mail.getSmtp().getServerSetup());
			String log = checkNow(server, "pop3", "intake");
			assertTrue(log.contains("Did not match rule: MailRule"), log);
			// Round robin follows the order in which the users were posted: the first matching
			// mail goes to bob and the second to carol.
			assertTrue(read("b1.bug").contains("AssignedTo: bob") && read("b2.bug").contains("AssignedTo: carol"));
			assertFalse(Files.exists(dir.resolve("b3.bug")));

			// the address book names carol first and bob second for this sender
			Files.write(dir.resolve("liaa-email.csv"), "a,b,c,email,primary,secondary,language\n,,,gilles@localhost,carol,bob,french\n".getBytes());
			// The printer rule is deleted so that the catch-all language rule below is the one
			// applied to the next mail.
			server.post("page", "com.other.AdminMail", "action", "delete", "key", "Printers", "confirmed-delete", "1");
			rule(server, "Languages", ".*", "Simple", "com.other.LanguageIdentifierAssignAlg", "", "admin");
			// The page comes back with carol's box CHECKED, which confirms that the flag was
			// stored before the French-language mail is sent.
			String users = server.post("page", "com.other.AdminMailUserAvailability", "add", "Save", "carol", "on");
			assertTrue(users.contains("name=carol CHECKED"), users);
			GreenMailUtil.sendTextEmail("intake@localhost", "gilles@localhost", "Imprimante", "Elle ne marche plus.", mail.getSmtp().getServerSetup());
			checkNow(server, "pop3", "intake");
			assertTrue(read("b3.bug").contains("AssignedTo: bob"), read("b3.bug"));
		}
	}

	/**
	 * One issue plus a saved report and a saved chart, each with id 1, are offered on the event
	 * page. An event due at once mails the report with the chart, reminds the assignee bob and
	 * writes a backup. The scheduling log must record both the backup and the run.
	 */
	@Test
	void anEventMailsAReportWithAChartAndRunsRemindersAndABackup() throws Exception {
		try (FitServer server = install()) {
			smtp(server, "127.0.0.1");
			server.post("page", "com.other.SubmitBug", "mSubject", "Printer is on fire", "mDescription", "Smoke",
					"mAssignedTo", "bob", "mProject", "General", "mPriority", "2");
			server.post("page", "com.other.Report", "reportName", "Weekly", "userReport", "1", "reportTitle", "Weekly list",
					"heading1", "0", "heading2", "0", "heading3", "0", "sort1", "0", "sort2", "0", "Check1", "on", "Check2", "on");
			server.post("page", "com.other.DrawChart", "chartName", "ByStatus", "userChart", "1", "choice1", "5", "choice2", "0",
					"choice3", "0", "SD1month", "0", "SD1day", "1", "SD1year", "2026", "ED1month", "11", "ED1day", "31",
					"ED1year", "2026", "Period", "Daily", "firstDay", "Sunday", "cWidth", "400", "cHeight", "300", "legend", "1");
			String page = server.post("page", "com.other.AdminEvent");
			assertTrue(page.contains("<option value=\"1\">Weekly") && page.contains("<option value=\"1\">ByStatus"), page);

			Calendar start = Calendar.getInstance();
			// The start is the current date and hour, and the minute is rounded down to a multiple
			// of five, so minute 37 gives 37 / 5 * 5 = 35; the event is therefore already due when
			// the scheduler next looks.
			server.post("page", "com.other.AdminEvent", "action", "add", "add", "Save", "key", "Weekly",
					"startDate", new SimpleDateFormat("MM/dd/yyyy").format(start.getTime()),
					"startHour", "" + start.get(Calendar.HOUR_OF_DAY), "startMin", "" + start.get(Calendar.MINUTE) / 5 * 5,
					"repeat", "1", "repeatEvery", "1", "repeatEveryType", "0", "end", "2", "mEmailChecked", "on",
					"mNotifyList", "admin", "subject", "Weekly report", "message", "Here it is.", "event_sys_rs", "1",
					"event_sys_cs", "1", "event_sys_fs", "-2", "mRemindAssignedToChecked", "on", "mBackupChecked", "on", "backup", "0");
			server.post("page", "com.other.AdminEventSchedulingLog", "submit", "Save", "enable", "on");
			// The backup line shows that the event has run, so the checks that follow wait only on
			// mail delivery.
			waitUntil(() -> server.post("page", "com.other.AdminEventSchedulingLog").contains("is creating a backup"));

			MimeMessage report = waitFor("admin@localhost", "Weekly report");
			String body = GreenMailUtil.getBody(report);
			assertTrue(body.contains("Here it is.") && body.contains("Printer is on fire") && body.contains("Status Stack Chart"), body);
			// The chart travels as an image/gif part named chart.gif, and the body holds its
			// encoded data inline.
			assertTrue(body.contains("Content-Type: image/gif; name=chart.gif") && body.contains("R0lGOD"), body);
			waitFor("bob@localhost", "Reminder: Weekly report");
			try (Stream<Path> files = Files.list(dir)) {
				assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("Backup-")));
			}
			assertTrue(server.post("page", "com.other.AdminEventSchedulingLog").contains("Executing Event [Weekly]"));
		}
	}

	/**
	 * The wizard pages are posted in order: template, then three users with admin as administrator
	 * and bob and carol as normal users, then display names and localhost addresses that GreenMail
	 * accepts and waitFor matches. Admin then logs in, and the open server is returned for the
	 * caller's try-with-resources to close.
	 */
	private FitServer install() throws Exception {
		FitServer server = new FitServer(dir);
		server.get("/");
		server.post("page", "com.other.FitInstallTemplate", "template", "issuetracktemplate.jar");
		server.post("page", "com.other.FitInstallUsers", "key1", "admin", "password1", "secret", "retype1", "secret",
				"key2", "bob", "password2", "bobpw", "userType2", "normal", "key3", "carol", "password3", "carolpw", "userType3", "normal");
		server.post("page", "com.other.FitInstallFinal", "usertag1", "Admin", "usertag2", "Bob", "usertag3", "Carol",
				"emailAddress1", "admin@localhost", "emailAddress2", "bob@localhost", "emailAddress3", "carol@localhost");
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
		return server;
	}

	/**
	 * Fills only the host and the sender. Leaving the port override blank keeps port 25, where
	 * GreenMail listens, and the echoed host value in the reply confirms that the save took.
	 */
	private void smtp(FitServer server, String host) throws Exception {
		String page = server.post("page", "com.other.AdminSMTP", "Submit", "Save", "smtpserver", host, "smtpPortOverride", "",
				"smtpusername", "", "smtppassword", "", "from", "tracker@localhost", "fromName", "Tracker", "smtpcharset", "",
				"smtpmessageid", "", "plainEmailProfile", "", "doNotSendList", "");
		assertTrue(page.contains("value=\"" + host + "\""), page);
	}

	/**
	 * The algorithm and user field names are built from complexity, so "Simple" gives
	 * assignSimpleList and a userSimpleList pair for each user. The project is always General and
	 * the priority 3, and an Edit-<name> link in the reply confirms the rule exists.
	 */
	private void rule(FitServer server, String name, String expression, String complexity, String algorithm,
			String returnMessage, String... users) throws Exception {
		List<String> fields = new ArrayList<>(Arrays.asList("page", "com.other.AdminMail", "action", "add", "add", "Save",
				"key", name, "exp", expression, "projectList", "General", "priorityList", "3", "RMessageList", returnMessage,
				"complexity", complexity, "assign" + complexity + "List", algorithm));
		for (String user : users)
			fields.addAll(Arrays.asList("user" + complexity + "List", user));
		assertTrue(server.post(fields.toArray(new String[0])).contains("Edit-" + name));
	}

	// "check now" on the mail server page with the account; returns the run's log
	private String checkNow(FitServer server, String protocol, String user) throws Exception {
		// With action add and test=Check, one post both stores the account and runs a single
		// retrieval. The response then carries that run's log.
		String page = server.post("page", "com.other.AdminMailServer", "action", "add", "test", "Check", "hostname", "127.0.0.1",
				"protocol", protocol, "username", user, "poppassword", "secret", "mailServerInterval", "60");
		// DOTALL lets the log span several lines, and the non-greedy group stops at the first
		// closing div.
		Matcher m = Pattern.compile("<div class=log>(.*?)</div>", Pattern.DOTALL).matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	/**
	 * A lambda cannot assign a local variable, so a one-slot array carries the match out. On each
	 * poll a later match overwrites an earlier one, and matching is by the first recipient and a
	 * part of the subject.
	 */
	private MimeMessage waitFor(String to, String subjectPart) throws Exception {
		MimeMessage[] found = new MimeMessage[1];
		waitUntil(() -> {
			for (MimeMessage m : mail.getReceivedMessages())
				if (m.getAllRecipients()[0].toString().equals(to) && m.getSubject().contains(subjectPart))
					found[0] = m;
			return found[0] != null;
		});
		return found[0];
	}

	private String read(String file) throws Exception {
		Path p = dir.resolve(file);
		// A missing file reads as "", so wait conditions can poll before the file exists.
		// ISO-8859-1 maps every byte to one char, so any content decodes.
		return Files.exists(p) ? new String(Files.readAllBytes(p), "ISO-8859-1") : "";
	}

	/**
	 * Unlike BooleanSupplier, ok() may throw a checked exception, so conditions can call server
	 * posts and file reads directly.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	// the mail thread sends every 5 s and events run on the next minute: up to 150 s
	private static void waitUntil(Check check) throws Exception {
		// The check runs before the time test, so a condition that turns true on the last poll
		// still passes. Otherwise the assertion fails once 150000 ms have passed, after polls one
		// second apart.
		long end = System.currentTimeMillis() + 150000;
		while (!check.ok()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(1000);
		}
	}
}
