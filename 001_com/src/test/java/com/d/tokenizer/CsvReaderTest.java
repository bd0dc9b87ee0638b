/*
 * Checks two tokenizer helpers on in-memory input: how CsvReader splits records around quoted
 * commas, doubled quotes, line breaks and blank lines, and how LimitedInputStream counts and caps
 * the bytes it passes.
 */
package com.d.tokenizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

class CsvReaderTest {
	@Test
	void quotedValuesKeepCommasQuotesAndLineBreaks() throws Exception {
		// The blank line between the records yields no empty record, and the trailing comma of the
		// second record gives it an empty second value.
		CsvReader reader = new CsvReader(new StringReader("a,\"b,c\",\"say \"\"hi\"\"\"\r\n\r\n\"two\nlines\",\n"));
		assertArrayEquals(new String[] { "a", "b,c", "say \"hi\"" }, reader.nextRecord());
		assertArrayEquals(new String[] { "two\nlines", "" }, reader.nextRecord());
		assertNull(reader.nextRecord());
	}

	@Test
	void aLimitedStreamCountsTheBytesItSkips() throws Exception {
		// With a limit of 4 over "abcdef", a and b are skipped, c and d are read, and the fifth
		// byte already reads as end of stream.
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
		assertEquals(2, in.skip(2));
		assertEquals(2, in.getCount());
		assertEquals('c', in.read());
		assertEquals('d', in.read());
		assertEquals(-1, in.read());
	}
}
