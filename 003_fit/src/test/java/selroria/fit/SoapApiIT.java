package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoapApiIT {
	@TempDir
	Path dir;

	/** The install wizard with the administrator admin/secret and the user bob/bobpw, then the admin's login. */
	static void installAndLogIn(FitServer server) throws Exception {
		server.install();
		assertTrue(server.post("page", "com.other.Login", "login", "admin", "password", "secret").contains("com.other.Logout"));
	}

	static String soap(FitServer server, String command, String arguments) throws Exception {
		// Builds a SOAP 1.1 envelope with the command as an element in the urn:FIT namespace. The
		// SOAPAction header is the quoted form that the WSDL advertises, and arguments are
		// inserted as raw XML with no escaping.
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><tns:" + command + " xmlns:tns=\"urn:FIT\">" + arguments + "</tns:" + command + "></soap:Body></soap:Envelope>";
		return server.send("/", envelope.getBytes(StandardCharsets.UTF_8), "Content-Type", "text/xml; charset=utf-8",
				"SOAPAction", "\"urn:FIT#" + command + "\"");
	}

	@Test
	void aSoapClientCreatesReadsListsAndUpdatesAnIssue() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			String admin = server.post("page", "com.other.AdminSoap", "submit", "1", "enableSOAP", "on", "restrictSOAPLogin", "on");
			assertTrue(admin.contains("name=enableSOAP CHECKED"), admin);
			server.post("page", "com.other.AdminSoapLog", "submit", "1", "enable", "on");

			String wsdl = server.get("/FIT.wsdl");
			assertTrue(wsdl.contains("soapAction=\"urn:FIT#updateBug\""), wsdl);
			assertTrue(wsdl.contains(":" + server.port + "/\"/>"), wsdl);

			// With restrictSOAPLogin on, these credentials follow the struct in every call.
			String bob = "<loginid>bob</loginid><password>bobpw</password>";
			assertTrue(soap(server, "newBug", "<bugStructIn><mSubject>Printer on fire</mSubject><mDescription>Smoke from tray 2</mDescription>"
					+ "<mEnteredBy>bob</mEnteredBy><mPriority>2</mPriority></bugStructIn>" + bob).contains("Bug 1 has been created."));
			String one = soap(server, "getId", "<mId>1</mId>" + bob);
			assertTrue(one.contains("<mSubject xsi:type=\"xsd:string\">Printer on fire</mSubject>"), one);
			assertTrue(one.contains("<mDescription xsi:type=\"xsd:string\">Smoke from tray 2</mDescription>"), one);
			// The list result is typed as an array of one BugStruct, the only issue.
			assertTrue(soap(server, "getBugList", "<mHideClosed>0</mHideClosed>" + bob).contains("ns1:BugStruct[1]"));

			assertTrue(soap(server, "updateBug", "<bugStructIn><mId>1</mId><mStatus>Closed</mStatus><mDescription>Put out</mDescription>"
					+ "<mEnteredBy>bob</mEnteredBy></bugStructIn>" + bob).contains("Bug 1 has been updated."));
			assertTrue(soap(server, "getId", "<mId>1</mId>" + bob).contains("<mCurrentStatus xsi:type=\"xsd:string\">Closed</mCurrentStatus>"));

			// A wrong password must yield the error element and leak none of the issue's text.
			String refused = soap(server, "getId", "<mId>1</mId><loginid>bob</loginid><password>guess</password>");
			assertTrue(refused.contains("<errorMessage>Authentication Failed.</errorMessage>"), refused);
			assertFalse(refused.contains("Printer on fire"));

			assertTrue(server.post("page", "com.other.AdminSoapLog").contains("SOAP function: updateBug"));
		}
	}

	@Test
	void aCustomFieldSentByItsTagNameIsKeptAndAnUpdateMailsItsSubmitterWhenAsked() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.2", "smtp"));
		mail.start();
		try (FitServer server = new FitServer(dir)) {
			installAndLogIn(server);
			// Carol is given an address so that notifications about her issue have somewhere to
			// go.
			server.post("page", "com.other.AdminUsers", "action", "add", "add", "Add", "key", "carol", "password", "c", "retype", "c",
					"emailAddress", "carol@example.com");
			server.post("page", "com.other.AdminSMTP", "Submit", "Save", "smtpserver", "127.0.0.2", "smtpPortOverride", "",
					"smtpusername", "", "smtppassword", "", "from", "tracker@example.com", "fromName", "Tracker", "smtpcharset", "",
					"smtpmessageid", "", "plainEmailProfile", "", "doNotSendList", "");
			server.post("page", "com.other.AdminField", "action", "add", "add", "Save", "key", "Serial Number", "type", "1");
			// This form does not post restrictSOAPLogin, and the calls below pass no loginid or
			// password.
			server.post("page", "com.other.AdminSoap", "submit", "1", "enableSOAP", "on", "soapSendRedundant", "on");

			// The custom field Serial Number is sent as the tag Serial-Number, with its space
			// turned into a dash. It then shows up on the view page as field1, the only custom
			// field added here.
			assertTrue(soap(server, "newBug", "<bugStructIn><mSubject>Label printer drifts</mSubject><mEnteredBy>carol</mEnteredBy>"
					+ "<mNotifyList>carol</mNotifyList><Serial-Number>SN-300</Serial-Number></bugStructIn>").contains("Bug 1 has been created."));
			String view = server.post("page", "com.other.ViewBug", "bugId", "1");
			assertTrue(view.contains("id=field1 class=in>SN-300&nbsp;"), view);
			assertTrue(soap(server, "updateBug", "<bugStructIn><mId>1</mId><mEnteredBy>carol</mEnteredBy><Serial-Number>SN-301</Serial-Number>"
					+ "</bugStructIn>").contains("Bug 1 has been updated."));
			view = server.post("page", "com.other.ViewBug", "bugId", "1");
			assertTrue(view.contains("id=field1 class=in>SN-301&nbsp;"), view);

			// soapSendRedundant: the submitter hears of her own update as of her new issue
			mail.waitForIncomingEmail(30000, 2);
			String subjects = "";
			for (MimeMessage m : mail.getReceivedMessages())
				subjects += m.getAllRecipients()[0] + ": " + m.getSubject() + "\n";
			assertTrue(subjects.contains("carol@example.com: Issue 1: Label printer drifts - updated by carol"), subjects);
		} finally {
			// GreenMail is started outside the try-with-resources, so finally stops it even when
			// an assertion fails.
			mail.stop();
		}
	}
}
