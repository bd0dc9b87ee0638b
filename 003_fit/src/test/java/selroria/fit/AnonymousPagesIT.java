/*
 * Tests the pages a visitor uses without an account: the admin first turns on anonymous entry with
 * a password and anonymous query by e-mail address, then visitor posts try a wrong password, an
 * unlisted address and the right pair, and the entered issue and its attachment are found again
 * through the address query.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.regex.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnonymousPagesIT {
	@TempDir
	Path dir;

	/** A visitor's multipart post (name, value...); a value "@name:text" is a file of that name. */
	static String visit(FitServer server, String... fields) throws Exception {
		// The body is built by hand with the fixed boundary XYZ; fields come as name, value pairs,
		// so an odd count runs past the array. For ("upload", "@swing.txt:the chain is loose") the
		// part gets filename swing.txt and content "the chain is loose"; a value starting with @
		// needs a colon after the name.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			String value = fields[i + 1];
			String head = "--XYZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"";
			if (value.startsWith("@")) {
				head += "; filename=\"" + value.substring(1, value.indexOf(':')) + "\"\r\nContent-Type: text/plain";
				value = value.substring(value.indexOf(':') + 1);
			}
			body.write((head + "\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		body.write("--XYZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		return server.send("/", body.toByteArray(), "Content-Type", "multipart/form-data; boundary=XYZ");
	}

	@Test
	void aVisitorEntersQueriesAndViewsAnIssueWithItsAttachment() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			SoapApiIT.installAndLogIn(server);
			String entry = server.post("page", "com.other.AdminAnonEntry", "Submit", "1", "mEnableBugEntry", "on",
					"entrypassword", "letmein", "mNotifyList", "vis@example.org");
			assertTrue(entry.contains("wrap=soft>vis@example.org</textarea>"), entry);
			String query = server.post("page", "com.other.AdminAnonQuery", "Submit", "1", "mEnableBugQuery", "on",
					"mQueryRestriction", "emailAddressOnly", "CheckR1", "on", "CheckR2", "on", "CheckD2", "on", "CheckD23", "on");
			assertTrue(query.contains("value=emailAddressOnly CHECKED") && !query.contains("queryShowDetailHistory CHECKED"), query);

			String issue[] = { "page", "com.other.AnonSubmit", "mFrom", "vis@example.org", "mPassword", "guess",
					"mSubject", "Broken swing", "mDescription", "In the park", "upload", "@swing.txt:the chain is loose" };
			assertTrue(visit(server, issue).contains("Incorrect password"));
			// Index 5 holds the password's value and index 3 the sender's, so the same array is
			// posted three times with one change each.
			issue[5] = "letmein";
			issue[3] = "other@example.org";
			assertTrue(visit(server, issue).contains("No Permission for the e-mail address other@example.org"));
			issue[3] = "vis@example.org";
			assertTrue(visit(server, issue).contains("Thank you. Your Issue has been entered."));
			// without an assignee the entry goes to the first user, shown once in the list
			assertTrue(server.post("page", "com.other.Login", "login", "admin", "password", "secret")
					.contains("Broken swing</td><td  NOWRAP>admin [Admin]</td>"));

			// A plain form post as the visitor, with %40 standing for the @ of the address.
			String list = server.send("/", "page=com.other.AnonQuery&mFrom=vis%40example.org".getBytes(StandardCharsets.ISO_8859_1));
			// Takes the link to issue 1, session id included, from the visitor's result list.
			Matcher view = Pattern.compile("HREF=\"(/\\?sessionId=[-0-9]+[^\"]*page=com.other.AnonViewBug&bugId=1)\"").matcher(list);
			assertTrue(view.find() && list.contains("Broken swing"), list);
			String page = server.get(view.group(1));
			assertTrue(page.contains("Broken swing") && page.contains("swing.txt"), page);
			Matcher attachment = Pattern.compile("href=\"(/\\?page=com.other.AnonViewAttach[^\"]*)\"").matcher(page);
			assertTrue(attachment.find(), page);
			assertEquals("the chain is loose", server.get(attachment.group(1)));

			// another visitor's address finds nothing of the first one's
			assertFalse(server.send("/", "page=com.other.AnonQuery&mFrom=x%40example.org".getBytes(StandardCharsets.ISO_8859_1)).contains("Broken swing"));
		}
	}
}
