/*
 * Server settings: the session timeout is saved and checked in server.cfg, a blank port makes the
 * WSDL link to the listening port, and skins 2 to 8 each still render the admin and logout links.
 * A second server started on the same folder must show the saved timeout. The static helpers
 * install, log in and fetch a page by class name with the session id.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSettingsIT {
	@TempDir
	Path dir;

	/** The install wizard with the administrator admin/secret and the user bob; leaves the administrator logged in. */
	static void installAndLogIn(FitServer server) throws Exception {
		server.install();
		server.post("page", "com.other.Login", "login", "admin", "password", "secret");
	}

	static String page(FitServer server, String pageAndParameters) throws Exception {
		// The argument begins with the page class and may carry more parameters joined with &.
		return server.get("/?sessionId=" + server.sessionId + "&page=" + pageAndParameters);
	}

	private static String save(FitServer server, String timeout, String skin) throws Exception {
		// Every field is posted with a fixed value except timeout and skin, so each save also
		// rewrites the others, with port and IP left blank.
		return server.post("page", "com.other.AdminServer", "Submit", "Save", "externalHostname", "", "BugTrack.port", "",
				"BugTrack.ip", "", "styleName", "main.css", "defaultNotifyHistoryType", "traceback", "viewAllGroupSize", "50",
				"sessionTimeout", timeout, "skinNo", skin);
	}

	@Test
	void aSettingSavedHoldsAfterARestartAndEverySkinShowsAWorkingMenu() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			assertTrue(page(server, "com.other.AdminServer").contains("<option value=4>Wide Blue Cells (Low Logo)"));
			save(server, "7", "1");
			assertTrue(Files.readString(dir.resolve("server.cfg")).contains("sessionTimeout=7"));
			assertTrue(server.get("/FIT.wsdl").contains(":" + server.port + "/\""), "a blank port setting links the listening port");
			// Skin 8 comes last, so the track-tab check after the loop sees it in force.
			for (String skin : new String[] { "2", "3", "4", "5", "6", "7", "8" }) {
				save(server, "7", skin);
				String menu = page(server, "com.other.MainMenu");
				assertTrue(menu.contains("page=com.other.AdminMenu") && menu.contains("page=com.other.Logout"), "skin " + skin + ": " + menu);
			}
			assertTrue(page(server, "com.other.MainMenu").contains("com.other.SwitchContext&CONTEXT=0"), "skin 8 shows the track tabs");
		}
		try (FitServer again = new FitServer(dir)) {
			// The new server starts with no session, so admin has to log in before the settings
			// page can be read.
			again.post("page", "com.other.Login", "login", "admin", "password", "secret");
			assertTrue(page(again, "com.other.AdminServer").contains("name=\"sessionTimeout\" id=\"sessionTimeout\" value=\"7\""));
		}
	}
}
