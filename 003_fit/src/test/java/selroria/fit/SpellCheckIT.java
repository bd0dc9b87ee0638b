package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The spell check answers the editor's script from the word list file.dic of the working folder. */
class SpellCheckIT {
	@TempDir
	Path dir;

	@Test
	void knownWordsAreMarkedAndOthersGetSuggestions() throws Exception {
		Files.write(dir.resolve("file.dic"), "hello\nworld\nprinter\n".getBytes());
		try (FitServer server = new FitServer(dir)) {
			// Listed words answer [1] and others [0,[suggestions]]. Printer passing as printer
			// shows that the lookup ignores case.
			assertEquals("data = [[1],[0,[\"world\"]],[1]];", server.get("/?page=com.other.SpellCheckAction&0=hello&1=wrld&2=Printer").trim());
		}
	}
}
