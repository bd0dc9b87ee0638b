/*
 * Runs the install wizard with two users, then checks login refusals, a login to the main menu, a
 * remember-me cookie that logs bob in by itself on a new session, and logout. All of it runs
 * against one server in a per-test folder.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import com.other.Login;
import java.net.*;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallLoginIT {
	@TempDir
	Path dir;

	@Test
	void installLogInReachTheMainMenuAndLogOut() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			server.get("/");
			// The wizard steps are posts in a fixed order: template, users with passwords, then
			// user tags. The last one returns the login page and leaves server.cfg in the folder.
			server.post("page", "com.other.FitInstallTemplate", "template", "issuetracktemplate.jar");
			server.post("page", "com.other.FitInstallUsers", "key1", "admin", "password1", "secret", "retype1", "secret",
					"key2", "bob", "password2", "bobpw", "userType2", "normal");
			String login = server.post("page", "com.other.FitInstallFinal", "usertag1", "Admin", "usertag2", "Bob");
			assertTrue(login.contains("com.other.Login"), login);
			assertTrue(Files.exists(dir.resolve("server.cfg")));

			assertTrue(server.post("page", "com.other.Login", "login", "bob", "password", "wrong").contains("Invalid user name or password"));
			// This special string given as the password must not log bob in either.
			assertTrue(server.post("page", "com.other.Login", "login", "bob", "password", "!_!###BYPASS_LOGIN###!_!").contains("Invalid user name or password"));

			String menu = server.post("page", "com.other.Login", "login", "bob", "password", "bobpw");
			assertTrue(menu.contains("filterForm"), menu);
			assertTrue(menu.contains("com.other.Logout"), menu);

			// remember me: the cookie holds no password and alone logs bob in on a new session
			HttpURLConnection remember = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port
					+ "/?page=com.other.Login&login=bob&password=bobpw&remember=on").openConnection();
			// Keeps only the name=value part of Set-Cookie, which is later sent back unchanged as
			// the Cookie header.
			String cookie = remember.getHeaderField("Set-Cookie").split(";")[0];
			// The value is URL-decoded as ISO-8859-1 and passed through shiftRememberCookie with
			// -4. The result is then searched for the password.
			assertFalse(Login.shiftRememberCookie(URLDecoder.decode(cookie.substring(6), "ISO-8859-1"), -4).contains("bobpw"), cookie);
			assertTrue(server.send("/?page=com.other.MainMenu", null, "Cookie", cookie).contains("filterForm"));

			String out = server.get("/?page=com.other.Logout&sessionId=" + server.sessionId);
			assertTrue(out.contains("com.other.Login"), out);
		}
	}
}
