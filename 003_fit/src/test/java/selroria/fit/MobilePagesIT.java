/*
 * Handheld pages on a folder installed by an earlier, closed server: the restarted server sends a
 * plain browser to com.other.Login and a handheld User-Agent to selroria.mobile.MobileLogin.
 * handheld() posts a form with the session id under that agent. The test walks a failed and a
 * successful login, the dashboard, a new issue, the list, an edit that sends back the form's
 * staleDataCheck token, and the redirect view.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobilePagesIT {
	@TempDir
	Path dir;

	/**
	 * Sent as the User-Agent header, this is the value by which the tracker picks mobile pages.
	 */
	static final String HANDHELD = "BlackBerry9700/5.0.0.351 Profile/MIDP-2.1 Configuration/CLDC-1.1";

	static String handheld(FitServer server, String form) throws Exception {
		// The form is encoded as ISO-8859-1 bytes, and the server's current sessionId is placed
		// first so each request stays in the logged-in session.
		return server.send("/", ("sessionId=" + server.sessionId + "&" + form).getBytes(StandardCharsets.ISO_8859_1), "User-Agent", HANDHELD);
	}

	@Test
	void aHandheldLogsInListsViewsEntersAndModifiesAfterARestart() throws Exception {
		try (FitServer first = new FitServer(dir)) {
			SoapApiIT.installAndLogIn(first);
		}
		// a fresh start of an installed folder: the mobile switch is on without any module
		try (FitServer server = new FitServer(dir)) {
			assertTrue(server.get("/").contains("com.other.Login"));
			assertTrue(server.send("/", null, "User-Agent", HANDHELD).contains("selroria.mobile.MobileLogin"));
			assertTrue(handheld(server, "page=selroria.mobile.MobileLogin&login=bob&password=nope").contains("Invalid user name or password."));
			String dashboard = handheld(server, "page=selroria.mobile.MobileLogin&login=bob&password=bobpw");
			// Before any issue exists, bob's priority-1 count is 0; after the phone creates one it
			// reads 1.
			assertTrue(dashboard.contains("Priority 1: mine 0") && dashboard.contains("selroria.mobile.MobileNewBug"), dashboard);

			String form = handheld(server, "page=com.other.NewBug");
			assertTrue(form.contains("value=\"selroria.mobile.MobileSubmitBug\"") && form.contains("name=\"mSubject\""), form);
			String created = handheld(server, "page=selroria.mobile.MobileSubmitBug&mSubject=From+the+phone&mDescription=Typed+on+the+train"
					+ "&mProject=General&mAssignedTo=bob&mStatus=Open&mPriority=1");
			assertTrue(created.contains("<h3>1: From the phone</h3>") && created.contains("Typed on the train"), created);

			assertTrue(handheld(server, "page=com.other.MainMenu").contains("page=selroria.mobile.MobileViewBug&bugId=1"));
			assertTrue(handheld(server, "page=selroria.mobile.MobileDashboard").contains("Priority 1: mine 1"));
			String edit = handheld(server, "page=com.other.ModifyBug&bugId=1");
			// The edit form's numeric token is captured and posted back with the update, just as
			// the form itself would send it.
			Matcher stale = Pattern.compile("name=staleDataCheck value=\"([0-9]+)\"").matcher(edit);
			assertTrue(edit.contains("name=mId value=\"1\"") && stale.find(), edit);
			String updated = handheld(server, "page=selroria.mobile.MobileSubmitBug&mId=1&staleDataCheck=" + stale.group(1)
					+ "&mSubject=From+the+phone&mDescription=Fixed+at+the+station&mProject=General&mAssignedTo=bob&mStatus=Closed&mPriority=1");
			assertTrue(updated.contains("Updated Issue") && updated.contains("Fixed at the station"), updated);
			assertTrue(handheld(server, "page=selroria.mobile.MobileMenuRedirect&bugId=1").contains("<h3>1: From the phone</h3>"));
		}
	}
}
