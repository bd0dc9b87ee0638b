/*
 * Integration tests drive a running FitServer only through form posts and check the HTML it sends
 * back. One static server is installed once in a temporary directory and restarted after a config
 * line is appended. The admin then adds users and a group, and all tests share that server and
 * whatever data earlier posts left behind. Each test logs in first, because logIn clears the
 * session id. The helpers keys and save build the request arrays: keys renders chosen substitution
 * keys of a page through the info page, and save posts a multipart form to SubmitBug.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A workflow defined from the admin menu and used on issues; strings, date formats and languages. */
class WorkflowAndStringsIT {
	/**
	 * JUnit creates this one directory for the whole class, and the server keeps its files in it.
	 */
	@TempDir
	static Path dir;
	/**
	 * The instance is replaced during install, and its sessionId field is what logIn resets.
	 */
	static FitServer server;

	@BeforeAll
	static void install() throws Exception {
		// The install run is closed before server.cfg is changed, and a second FitServer opens the
		// same directory, so the appended line is present when it starts.
		server = new FitServer(dir);
		server.install();
		server.close();
		// the new-issue form offers a status only with this setting (server admin page)
		Files.writeString(dir.resolve("server.cfg"), "allowEditingOfNewBugStatus=1\n", StandardOpenOption.APPEND);
		server = new FitServer(dir);
		// The user and group posts below run in the admin session opened here.
		logIn("admin", "secret");
		// Each user gets the password "pw", sent the same in password and retype.
		for (String user : new String[] {"lead", "guest", "lena"})
			server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", user, "password", "pw", "retype", "pw");
		// Lead becomes the only member of Leads, which the Close workflow's access restriction
		// names.
		server.post("page", "com.other.AdminGroup", "action", "add", "add", "Save", "key", "Leads", "moveUserList", "lead");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * The session id is emptied first so the login post does not carry the previous user's
	 * session, and the login response page is returned.
	 */
	static String logIn(String login, String password) throws Exception {
		server.sessionId = "";
		return server.post("page", "com.other.Login", "login", login, "password", password);
	}

	/** Request keys of a page, read through the info page. */
	static String keys(String page, String keys, String... fields) throws Exception {
		// Six fixed entries come first and the caller's name/value pairs follow, so
		// keys("com.other.ModifyBug", "<SUB statusDropdown>", "bugId", "5") builds an array of 8
		// entries.
		String[] all = new String[fields.length + 6];
		System.arraycopy(new String[] {"page", page, "PAGEWRAPPER", "com.other.info", "infoMessage", keys}, 0, all, 0, 6);
		System.arraycopy(fields, 0, all, 6, fields.length);
		String text = server.post(all);
		// The response is cut at the info page marker so that assertions only see the rendered
		// keys, and if the marker is absent indexOf gives -1 and substring throws.
		return text.substring(text.indexOf("class=infopage>"));
	}

	static String save(String... fields) throws Exception {
		// Two slots are added for page=com.other.SubmitBug, and with an mId pair the post updates
		// that issue, without one it creates a new issue.
		String[] all = new String[fields.length + 2];
		all[0] = "page";
		all[1] = "com.other.SubmitBug";
		System.arraycopy(fields, 0, all, 2, fields.length);
		return server.postMultipart(all);
	}

	@Test
	void aWorkflowLimitsTheNextStatusesChecksATransitionAndAppliesItsDefaultsAndAction() throws Exception {
		logIn("admin", "secret");
		// FromOpen: an open issue may stay open, be worked on or be rejected; a new one gets version 1.0
		server.post("page", "com.other.AdminWorkflow", "action", "add", "add", "Add", "key", "FromOpen");
		// wfNewEntry makes FromOpen also apply on the new-issue form, which the form check below
		// relies on.
		server.post("page", "com.other.AdminWorkflowDef", "wfName", "FromOpen", "topSaveDef", "Save", "wfNormalChange", "on",
				"wfNewEntry", "on", "mStatus", "Open");
		server.post("page", "com.other.AdminWorkflowFlow", "wfName", "FromOpen", "topSaveFlow", "Save", "mStatus", "Open",
				"mStatus", "In Progress", "mStatus", "Rejected");
		// The shown page confirms that field 11 is Version, with default 1.0.
		String show = server.post("page", "com.other.AdminWorkflowFieldDefaults", "wfName", "FromOpen", "topSaveControl", "Save",
				"default-11", "1.0");
		assertTrue(show.contains("Status = [Open, In Progress, Rejected]") && show.contains("Field Defaults [Version=1.0]"), show);
		// Close: only leads close an issue in progress, which had and keeps a version; closing lowers the priority
		server.post("page", "com.other.AdminWorkflow", "action", "add", "add", "Add", "key", "Close");
		server.post("page", "com.other.AdminWorkflowDef", "wfName", "Close", "topSaveDef", "Save", "wfNormalChange", "on", "mStatus", "Closed");
		server.post("page", "com.other.AdminWorkflowPreDef", "wfName", "Close", "topSavePreDef", "Save", "mStatus", "In Progress");
		server.post("page", "com.other.AdminWorkflowRestriction", "wfName", "Close", "topSaveRestriction", "Save", "wfAccessGroup", "Leads");
		// NotNull on Version is checked once before the change and once after it, by the post
		// requirement below.
		server.post("page", "com.other.AdminWorkflowPreRequirement", "wfName", "Close", "topSavePreRequirement", "Save", "mSp-11", "NotNull");
		server.post("page", "com.other.AdminWorkflowPostRequirement", "wfName", "Close", "topSavePostRequirement", "Save", "mSp-11", "NotNull");
		// Control-2 is Subject, set read only, as the shown "Control [Subject=RO]" confirms.
		server.post("page", "com.other.AdminWorkflowControl", "wfName", "Close", "topSaveControl", "Save", "control-2", "1");
		// Auto-6 puts Priority to 4 when the issue closes, which later shows as "4 - Low".
		show = server.post("page", "com.other.AdminWorkflowAction", "wfName", "Close", "topSaveAction", "Save", "mActionType", "normal",
				"auto-6", "4", "mActionNewItemLimit", "1");
		assertTrue(show.contains("AccessGroup = [Leads]") && show.contains("AutoChange [Priority=4]") && show.contains("Control [Subject=RO]"), show);

		// builtin5 and builtin11 render the status choices and the version field of the new-issue
		// form.
		String form = keys("com.other.NewBug", "<SUB builtin5><SUB builtin11>");
		assertTrue(form.contains(">In Progress<") && form.contains(">Rejected<") && !form.contains(">Closed<"), form);
		assertTrue(form.contains("name=\"mVersion\" size=20 class=formInput value=\"1.0\""), form);
		// Version is posted blank on purpose, so the issue starts without one despite the 1.0
		// default.
		String view = save("mSubject", "Paper jam", "mDescription", "-", "mProject", "General", "mStatus", "Open", "mPriority", "3",
				"mAssignedTo", "admin", "mVersion", "");
		Matcher id = Pattern.compile("bugId=(\\d+)").matcher(view);
		assertTrue(id.find(), view);
		// An issue in Open offers only the statuses of the flow.
		form = keys("com.other.ModifyBug", "<SUB statusDropdown>", "bugId", id.group(1));
		assertTrue(form.contains(">In Progress<") && !form.contains(">Closed<") && !form.contains(">Resolved<"), form);
		assertTrue(save("mId", id.group(1), "mStatus", "In Progress", "mDescription", "Working").contains("Updated Issues:"));

		// Guest is not in Leads, so the restriction rejects the close before any requirement is
		// checked.
		logIn("guest", "pw");
		assertTrue(save("mId", id.group(1), "mStatus", "Closed", "mVersion", "2.0", "mDescription", "-")
				.contains("Restrictions \"AccessGroup = [Leads]\""));
		// The pre requirement checks the stored version, still blank, so the 2.0 in this same
		// request does not satisfy it.
		logIn("lead", "pw");
		assertTrue(save("mId", id.group(1), "mStatus", "Closed", "mVersion", "2.0", "mDescription", "-")
				.contains("Pre Requirement \"(not blank) = [Version]\""));
		// The version is stored with no status change, so the next close finds it set.
		save("mId", id.group(1), "mVersion", "2.0", "mDescription", "Version set");
		// Closing while blanking the version passes the pre check but fails the post check.
		assertTrue(save("mId", id.group(1), "mStatus", "Closed", "mVersion", "", "mDescription", "-").contains("Post Requirement"));
		// This close keeps version 2.0, passes all checks and applies the priority of 4.
		view = save("mId", id.group(1), "mStatus", "Closed", "mDescription", "Done");
		assertTrue(view.contains("Updated Issues:") && view.contains("4 - Low"), view);
		// field control of the closed state: the subject is read only
		assertTrue(keys("com.other.ModifyBug", "<SUB builtin2>", "bugId", id.group(1)).contains("<DIV name=\"mSubject\" id=\"mSubject\" class=in>Paper jam"));
	}

	@Test
	void aRuleWhoseActionMakesANewItemLeavesItsTriggerAsItWas() throws Exception {
		logIn("admin", "secret");
		server.post("page", "com.other.AdminWorkflow", "action", "add", "add", "Add", "key", "Recheck");
		server.post("page", "com.other.AdminWorkflowDef", "wfName", "Recheck", "topSaveDef", "Save", "wfNormalChange", "on",
				"mStatus", "Rejected");
		// A createMe action fills the new item's Subject from the trigger's id and its Version
		// with 9.9, with a limit of one new item.
		server.post("page", "com.other.AdminWorkflowAction", "wfName", "Recheck", "topSaveAction", "Save", "mActionType", "createMe",
				"auto-2", "Check the fix of <SUB trigger.mId>", "auto-11", "9.9", "mActionNewItemLimit", "1");
		Matcher id = Pattern.compile("bugId=(\\d+)").matcher(save("mSubject", "Badge reader beeps twice", "mDescription", "-",
				"mProject", "General", "mStatus", "Open", "mPriority", "3", "mAssignedTo", "admin", "mVersion", "1.2"));
		assertTrue(id.find());
		// Moving the issue to Rejected fires Recheck.
		save("mId", id.group(1), "mStatus", "Rejected", "mDescription", "Works as meant");
		String view = server.post("page", "com.other.ViewBug", "bugId", id.group(1));
		// The trigger keeps its own subject and version 1.2, and 9.9 appears nowhere on its page.
		assertTrue(view.contains("Badge reader beeps twice&nbsp;") && view.contains("1.2&nbsp;") && !view.contains("9.9"), view);
		// The new item shows on the main menu with the trigger's id placed in its subject.
		assertTrue(server.post("page", "com.other.MainMenu").contains("Check the fix of " + id.group(1)));
	}

	@Test
	void aChangedStringADateFormatAndAnAddedLanguageShowOnTheNextPage() throws Exception {
		logIn("admin", "secret");
		// The "lang" entry holds the default text "Main Menu" before any change.
		assertTrue(server.post("page", "com.other.AdminLanguageEditString", "language", "lang", "languageString", "sMainMenu")
				.contains("<textarea name=val rows=20 cols=80>Main Menu</textarea>"));
		server.post("page", "com.other.AdminLanguageChangeString", "language", "lang", "languageString", "sMainMenu", "val", "Home Page");
		assertTrue(server.post("page", "com.other.AdminMenu").contains("page=com.other.MainMenu\">Home Page</a>"));
		// Resetting the string brings back its default, which the next assertion checks.
		server.post("page", "com.other.AdminLanguageResetString", "language", "lang", "languageString", "sMainMenu");
		assertTrue(server.post("page", "com.other.AdminMenu").contains("page=com.other.MainMenu\">Main Menu</a>"));

		save("mSubject", "Dated", "mDescription", "-", "mProject", "General", "mStatus", "Open", "mPriority", "3", "mAssignedTo", "admin");
		// DOTALL lets .* run across lines from the subject to a date shown later on the page.
		Pattern isoDate = Pattern.compile("Dated.*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", Pattern.DOTALL);
		// Under the default format the main menu shows no such ISO-like timestamp.
		assertFalse(isoDate.matcher(server.post("page", "com.other.MainMenu")).find());
		assertTrue(server.post("page", "com.other.AdminLanguageEditString", "language", "lang", "languageString", "sShortDateTimeFormat")
				.contains("dateTestResult"));
		server.post("page", "com.other.AdminLanguageChangeString", "language", "lang", "languageString", "sShortDateTimeFormat",
				"val", "yyyy-MM-dd HH:mm");
		assertTrue(isoDate.matcher(server.post("page", "com.other.MainMenu")).find());
		// An invalid pattern is refused, and the page reports it with the pattern text.
		assertTrue(server.post("page", "com.other.AdminLanguageChangeString", "language", "lang", "languageString", "sDateFormatInput",
				"val", "yyyy-qq").contains("Invalid Date Format : yyyy-qq"));

		// the status list is translated into French before Dutch is added
		Matcher statuses = Pattern.compile("name=\"list-lang\"[^>]*>([^<]*)")
				.matcher(server.post("page", "com.other.AdminDefaultTranslations", "category", "status"));
		// The current status list text is posted back unchanged as list-lang.
		assertTrue(statuses.find());
		// The French lines follow the order of the status list, one per status.
		server.post("page", "com.other.AdminDefaultTranslations", "category", "status", "action", "add", "list-lang", statuses.group(1),
				"list-french", "Ouvert\nAffecte\nEn cours\nResolu\nRejete\nFerme\n");
		server.post("page", "com.other.AdminLanguage", "action", "add", "add", "Add", "key", "dutch", "languageDescription", "Nederlands");
		server.post("page", "com.other.AdminLanguageChangeString", "language", "dutch", "languageString", "sMainMenu", "val", "Hoofdmenu");
		// a new description saved under the same key keeps the language's strings
		server.post("page", "com.other.AdminLanguage", "action", "add", "original", "dutch", "key", "dutch", "languageDescription", "Dutch", "save", "Save");
		// Lena has no admin rights, and her language choice stays in her session.
		logIn("lena", "pw");
		server.post("page", "com.other.ChangeLanguage", "lang", "dutch");
		assertTrue(server.post("page", "com.other.MainMenu").contains("page=com.other.MainMenu\">Hoofdmenu</a>"));
		// a user without admin rights may not reset a string
		server.post("page", "com.other.AdminLanguageResetString", "language", "dutch", "languageString", "sMainMenu");
		assertTrue(server.post("page", "com.other.MainMenu").contains("page=com.other.MainMenu\">Hoofdmenu</a>"));
		server.post("page", "com.other.ChangeLanguage", "lang", "french");
		// "Menu principal" is never set in this test, so the French language must already hold it.
		assertTrue(server.post("page", "com.other.MainMenu").contains("page=com.other.MainMenu\">Menu principal</a>"));
	}

	@Test
	void aListTranslationWithABlankOrARepeatedLineKeepsTheLaterValuesInPlace() throws Exception {
		logIn("admin", "secret");
		// Type 2 with translated on gives a list field whose three values are separated by CRLF.
		server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Colour", "type", "2", "translated", "on",
				"list", "Red\r\nGreen\r\nBlue");
		// Green has no French word, and in German the word of Red
		String page = server.post("page", "com.other.AdminFieldListTranslations", "key", "Colour", "update", "Save",
				"list_french", "Rouge\r\n\r\nBleu\r\n", "list_german", "Rot\r\nRot\r\nBlau\r\n");
		// In German, the repeated Rot on the second line falls back to the base value Green, while
		// Blau stays third.
		assertTrue(page.contains(">Rot\nGreen\nBlau\n</textarea>"), page);
		// A fresh user is made to view the form in French.
		server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "remy", "password", "pw", "retype", "pw");
		logIn("remy", "pw");
		server.post("page", "com.other.ChangeLanguage", "lang", "french");
		String form = keys("com.other.NewBug", "<SUB FIELDORDER>");
		// The blank French line leaves Green untranslated, while Bleu stays with Blue and does not
		// move up a place.
		assertTrue(form.contains("\"Green\">Green<") && form.contains("\"Blue\">Bleu<"), form);
	}
}
