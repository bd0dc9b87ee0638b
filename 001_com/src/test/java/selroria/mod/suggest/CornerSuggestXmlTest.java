package selroria.mod.suggest;

import static org.junit.jupiter.api.Assertions.*;

import com.other.BugManager;
import com.other.BugTrack;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.Request;
import java.io.File;
import java.nio.file.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 20: CornerSuggest from an XML file: formatted suggestions, then the fields of the one picked. */
class CornerSuggestXmlTest {
	@TempDir
	File dir;

	@AfterEach
	void forget() {
		new File("cornerSuggest.cfg").delete();
		new File("people.xml").delete();
		BugTrack.getGlobalPropertiesX().remove("BugTrack.bugdir");
		ContextManager.reset();
		BugManager.reset();
		ConfigInfo.reset();
	}

	static String answer(String... fields) {
		Request r = new Request();
		for (int i = 0; i < fields.length; i += 2)
			r.mCurrent.put(fields[i], fields[i + 1]);
		new CornerSuggest().process(r);
		return r.getAttribute("JS");
	}

	@Test
	void suggestsByPrefixAndFillsTheFieldsOfARecord() throws Exception {
		// the files are read from the working folder (target/test-run) when track 0 starts
		Files.writeString(Paths.get("cornerSuggest.cfg"),
				"datafile:people.xml\nxmlelement:person\nmapping:field1,name\nmapping:field2,city\nsuggest:name,<SUB city>\n");
		Files.writeString(Paths.get("people.xml"), "<?xml version=\"1.0\"?>\n<people><person><name>Ann</name><city>Lyon</city></person>"
				+ "<person><name>Andrew</name><city>Porto</city></person><person><name>Bob</name><city>Porto</city></person></people>\n");
		BugTrack.setGlobalProperty("BugTrack.bugdir", dir.getPath());
		ContextManager.getInstance().getContext(0).init();

		assertEquals("<ul><li origIndex=1>Andrew<span class=informal>Porto</span></li><li origIndex=0>Ann<span class=informal>Lyon</span></li></ul>",
				answer("field", "field1", "field1", "AN"));
		assertEquals("<ul></ul>", answer("field", "field1", "field1", "z"));
		String picked = answer("field", "field1", "field1", "andrew", "lookup", "1");
		assertTrue(picked.contains("updateLookupField('field1','Andrew');") && picked.contains("updateLookupField('field2','Porto');"), picked);
	}
}
