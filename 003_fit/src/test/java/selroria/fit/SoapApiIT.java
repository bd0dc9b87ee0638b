package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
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

			String bob = "<loginid>bob</loginid><password>bobpw</password>";
			assertTrue(soap(server, "newBug", "<bugStructIn><mSubject>Printer on fire</mSubject><mDescription>Smoke from tray 2</mDescription>"
					+ "<mEnteredBy>bob</mEnteredBy><mPriority>2</mPriority></bugStructIn>" + bob).contains("Bug 1 has been created."));
			String one = soap(server, "getId", "<mId>1</mId>" + bob);
			assertTrue(one.contains("<mSubject xsi:type=\"xsd:string\">Printer on fire</mSubject>"), one);
			assertTrue(one.contains("<mDescription xsi:type=\"xsd:string\">Smoke from tray 2</mDescription>"), one);
			assertTrue(soap(server, "getBugList", "<mHideClosed>0</mHideClosed>" + bob).contains("ns1:BugStruct[1]"));

			assertTrue(soap(server, "updateBug", "<bugStructIn><mId>1</mId><mStatus>Closed</mStatus><mDescription>Put out</mDescription>"
					+ "<mEnteredBy>bob</mEnteredBy></bugStructIn>" + bob).contains("Bug 1 has been updated."));
			assertTrue(soap(server, "getId", "<mId>1</mId>" + bob).contains("<mCurrentStatus xsi:type=\"xsd:string\">Closed</mCurrentStatus>"));

			String refused = soap(server, "getId", "<mId>1</mId><loginid>bob</loginid><password>guess</password>");
			assertTrue(refused.contains("<errorMessage>Authentication Failed.</errorMessage>"), refused);
			assertFalse(refused.contains("Printer on fire"));

			assertTrue(server.post("page", "com.other.AdminSoapLog").contains("SOAP function: updateBug"));
		}
	}
}
