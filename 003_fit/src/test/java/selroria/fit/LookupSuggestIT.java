/*
 * Tests the lookup and suggest pages, which answer with plain script or HTML text built from
 * config and data files in the server's working folder. The first server runs the shared setup
 * helper, then the files are written under it, and each GET checks the answer for one key or
 * prefix. A second server is then started on a rewritten config that reads people.xml. It checks
 * the suggestion list and the fields of the person picked. The second test checks that a blank row
 * in the CSV data leaves the rows after it reachable.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookupSuggestIT {
	@TempDir
	Path dir;

	@Test
	void lookupAndSuggestAnswerFromTheFilesOfTheWorkingFolder() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			SoapApiIT.installAndLogIn(server);
			// written while the program runs: each page reads its files when asked
			Files.writeString(dir.resolve("lookupConfig.cfg"), "sites.csv\n0\n2\noption:-- choose --\nfield:document.entry_form.field3.value:3\n");
			Files.writeString(dir.resolve("sites.csv"), "site,city,building,phone\nS1,Lyon,North,555-0101\nS2,Porto,East,555-0202\nS2,Porto,West,555-0203\n");
			Files.writeString(dir.resolve("data.csv"), "name,rest\nAlpha,1\nAlpine,2\nBeta,3\n");
			Files.writeString(dir.resolve("cornerSuggest.cfg"), "datafile:people.csv\nmapping:field1,name\nmapping:field2,city\nmapping:field3,phone\n");
			Files.writeString(dir.resolve("people.csv"), "name,city,phone\nAnn,Lyon,555-1000\nBob,Porto,555-2000\n");

			// S1 has one row, so field2 gets a plain input holding North and field3 gets that
			// row's phone.
			String one = server.get("/?page=selroria.mod.lookup.Lookup&q1=S1");
			assertTrue(one.startsWith("setField(_lookupField2,'<input class=formInput name=\"field2\" value=\"North\">');"
					+ "document.entry_form.field3.value='555-0101';"), one);
			// S2 has two rows, so field2 becomes a select headed by the option: text, with West
			// marked because q2 asks for it.
			String two = server.get("/?page=selroria.mod.lookup.Lookup&q1=S2&q2=West");
			assertTrue(two.contains("<option>-- choose --<option>East<option selected>West</select>')")
					&& two.contains("field3.value='555-0203';"), two);
			// A key with no matching row gives an empty answer.
			assertEquals("", server.get("/?page=selroria.mod.lookup.Lookup&q1=S7").trim());

			// The data.csv names starting with Al are Alpha and Alpine, so Beta is left out.
			assertEquals("sendRPCDone(frameElement,\"Al\", new Array(\"Alpha\",\"Alpine\"), new Array(\"\"), new Array(\"\"));",
					server.get("/?page=selroria.mod.suggest.Suggest&q=Al").trim());

			// BOB matches Bob regardless of case, and each mapping line sends one column of that
			// row to its field.
			assertEquals("updateLookupField('field1','Bob');updateLookupField('field2','Porto');updateLookupField('field3','555-2000');",
					server.get("/?page=selroria.mod.suggest.CornerSuggest&field=field1&field1=BOB").trim());
		}
		// from XML: read at the start, suggestions in the configured format, then the fields of the one picked
		Files.writeString(dir.resolve("cornerSuggest.cfg"), "datafile:people.xml\nxmlelement:person\nmapping:field1,name\nmapping:field2,city\nsuggest:name,<SUB city>\n");
		Files.writeString(dir.resolve("people.xml"), "<?xml version=\"1.0\"?>\n<people><person><name>Ann</name><city>Lyon</city></person>"
				+ "<person><name>Andrew</name><city>Porto</city></person><person><name>Bob</name><city>Porto</city></person></people>\n");
		try (FitServer server = new FitServer(dir)) {
			// Ann and Andrew both start with AN. The list is sorted by name, while origIndex keeps
			// each person's place in the XML. The suggest format puts the city in the informal
			// span.
			assertEquals("<ul><li origIndex=1>Andrew<span class=informal>Porto</span></li><li origIndex=0>Ann<span class=informal>Lyon</span></li></ul>",
					server.get("/?page=selroria.mod.suggest.CornerSuggest&field=field1&field1=AN").trim());
			// lookup=1 answers with the picked person's fields, only the two that the mapping
			// lines name.
			assertEquals("updateLookupField('field1','Andrew');updateLookupField('field2','Porto');",
					server.get("/?page=selroria.mod.suggest.CornerSuggest&field=field1&field1=andrew&lookup=1").trim());
		}
	}

	@Test
	void aBlankLineInTheLookupFileDoesNotHideTheRowsAfterIt() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			SoapApiIT.installAndLogIn(server);
			// The blank line sits between S1 and S2, so finding S2's phone shows that reading goes
			// on past it.
			Files.writeString(dir.resolve("lookupConfig.cfg"), "sites.csv\n0\n2\nfield:document.entry_form.field3.value:3\n");
			Files.writeString(dir.resolve("sites.csv"), "site,city,building,phone\nS1,Lyon,North,555-0101\n\nS2,Porto,East,555-0202\n");
			assertTrue(server.get("/?page=selroria.mod.lookup.Lookup&q1=S2").contains("field3.value='555-0202';"));
		}
	}
}
