package com.d.tokenizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import org.junit.jupiter.api.Test;

class CsvReaderTest {
	@Test
	void quotedValuesKeepCommasQuotesAndLineBreaks() throws Exception {
		// The blank line between the records is skipped, and the trailing comma gives an empty
		// last field.
		CsvReader reader = new CsvReader(new StringReader("a,\"b,c\",\"say \"\"hi\"\"\"\r\n\r\n\"two\nlines\",\n"));
		assertArrayEquals(new String[] { "a", "b,c", "say \"hi\"" }, reader.nextRecord());
		assertArrayEquals(new String[] { "two\nlines", "" }, reader.nextRecord());
		assertNull(reader.nextRecord());
	}
}
