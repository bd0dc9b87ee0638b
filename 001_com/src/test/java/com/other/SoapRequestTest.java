/*
 * Each test passes a SOAPAction value and a raw HTTP POST from envelope() to
 * SoapHandler.parseRequest, then reads the returned Request. It checks the page the request routes
 * to, the form fields, and the codes of filter operators; for bad input it checks the answer
 * envelope kept under the SOAP attribute. Only the custom-field test starts a track, because
 * mapFieldIds finds fields by name in the track's list, and it forgets that track in finally.
 */
package com.other;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How SoapHandler turns a SOAP envelope into the request of a page. */
class SoapRequestTest {
	static String envelope(String body) {
		// The HTTP head ends in an empty line before the XML, and the Envelope declares the soap,
		// soapenc and tns prefixes that every body passed in uses.
		return "POST / HTTP/1.1\r\nSOAPAction: x\r\n\r\n<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:FIT\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	@Test
	void referencedStructsAndCustomFieldArraysBecomeFormFields() {
		// the multi-reference form that .NET clients send: the struct and the arrays stand apart, named by id
		Request r = SoapHandler.parseRequest("\"urn:FIT#updateBug\"", envelope(
				"<tns:updateBug><bugStructIn href=\"#id1\"/><loginid>bob</loginid></tns:updateBug>"
				+ "<tns:BugStructIn id=\"id1\"><mId>7</mId><mSubject>Lamp\nflickers</mSubject><customFields href=\"#id2\"/></tns:BugStructIn>"
				+ "<tns:CustomFields id=\"id2\"><customField href=\"#id3\"/></tns:CustomFields>"
				+ "<soapenc:Array id=\"id3\"><Item href=\"#id4\"/><Item href=\"#id5\"/></soapenc:Array>"
				+ "<tns:CustomField id=\"id4\"><Id>1</Id><Value>red</Value></tns:CustomField>"
				+ "<tns:CustomField id=\"id5\"><Id>3</Id><Value>big</Value></tns:CustomField>"), null);
		assertEquals("com.other.SoapUpdateBug", r.getAttribute("page"));
		assertEquals("7", r.getAttribute("mId"));
		// The bare newline in the subject is read back as CR LF.
		assertEquals("Lamp\r\nflickers", r.getAttribute("mSubject"));
		assertEquals("bob", r.getAttribute("loginid"));
		// Each CustomField item becomes "field" plus its Id, so Id 1 gives field1 and Id 3 gives
		// field3.
		assertEquals("red", r.getAttribute("field1"));
		assertEquals("big", r.getAttribute("field3"));
		// The envelope names no track, yet the request still carries CONTEXT 0.
		assertEquals("0", r.getAttribute("CONTEXT"));
	}

	@Test
	void aCustomFieldSentUnderItsTagNameBecomesTheFormFieldOfItsId(@TempDir File dir) {
		BugManager bm = TestTrack.start(dir);
		try {
			UserField serial = new UserField(0);
			serial.mId = 4;
			serial.mName = "Serial Number";
			// XML names cannot hold a space, so the client sends Serial-Number, and mapFieldIds
			// turns it into field4 through the field named Serial Number.
			bm.addField(serial);
			Request r = SoapHandler.parseRequest("newBug", envelope(
					"<tns:newBug><bugStructIn><Serial-Number>SN-300</Serial-Number></bugStructIn></tns:newBug>"), null);
			SoapHandler.mapFieldIds(r);
			assertEquals("SN-300", r.getAttribute("field4"));
		} finally {
			TestTrack.forget();
		}
	}

	@Test
	void filterFieldsCarryTheirOperatorsAsCodes() {
		Request r = SoapHandler.parseRequest("getBugList", envelope("<tns:getBugList><filterCustomFields><filterCustomField>"
				+ "<Id>2</Id><Value>5</Value><Op>&gt;=</Op><Value2>9</Value2><Op2>&lt;</Op2><AndOr>and</AndOr>"
				+ "</filterCustomField></filterCustomFields></tns:getBugList>"), null);
		assertEquals("com.other.SoapGetBugList", r.getAttribute("page"));
		assertEquals("5", r.getAttribute("field2"));
		// The XML escapes decode to >= and <; the test expects >= as code 4, < as code 1, and the
		// AndOr value "and" as 1.
		assertEquals("4", r.getAttribute("field2_Op"));
		assertEquals("9", r.getAttribute("field2_2"));
		assertEquals("1", r.getAttribute("field2_2Op"));
		assertEquals("1", r.getAttribute("field2_AndOr"));
	}

	@Test
	void badRequestsAnswerAnEnvelopeWithTheReason() {
		assertTrue(SoapHandler.parseRequest("getId", envelope("<tns:getId><mContextId>two</mContextId></tns:getId>"), null)
				.getAttribute("SOAP").contains("mContextId must be an integer."));
		assertTrue(SoapHandler.parseRequest("getId", envelope(""), null).getAttribute("SOAP").contains("No command."));
		Request unknown = SoapHandler.parseRequest("deleteBug", envelope("<tns:deleteBug><mId>1</mId></tns:deleteBug>"), null);
		assertTrue(unknown.getAttribute("SOAP").contains("Invalid command."));
		// Unparseable XML still gets an HTTP 200 answer, with the fault code Server inside the
		// envelope.
		String fault = SoapHandler.parseRequest("getId", "<?xml version=\"1.0\"?><soap:Envelope><unclosed>", null).getAttribute("SOAP");
		assertTrue(fault.startsWith("HTTP/1.1 200 OK") && fault.contains("<faultcode>Server</faultcode>"), fault);
	}
}
