package com.d.tokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads comma separated values: values are split at commas, records at line ends (LF, CR or
 * CRLF); a value in double quotes may hold commas and line ends, and a doubled quote inside it
 * stands for one quote. Blank lines hold no record.
 * The one CSV reader of the tree; the code used it under the names com.text.tokenizer.CsvParser,
 * com.csv.tokenizer.CsvReader, com.csv.parser.CsvTokenizer, com.d.tokenizer.CsvTokenizer and
 * com.d.tokenizer.CsvReader.
 */
public class CsvReader {

	private Reader in;
	// a char read ahead and given back, or -2 when there is none
	private int back = -2;
	// true when the last value read ended its record (also before the first value)
	private boolean recordEnd = true;

	public CsvReader(Reader in) {
		this.in = in;
	}

	public CsvReader(InputStream in) {
		this(new InputStreamReader(in));
	}

	private int read() throws IOException {
		if (back != -2) {
			int c = back;
			back = -2;
			return c;
		}
		return in.read();
	}

	/**
	 * Returns the next value, going on into the next record; null at the end of the input.
	 */
	public String nextToken() throws IOException {
		int c = read();
		// Blank lines are skipped only at the start of a record, and only there does the end of
		// input give null. After a comma the end of input gives an empty last value, so "a," gives
		// "a" and "".
		if (recordEnd) {
			while (c == '\r' || c == '\n')
				c = read();
			if (c == -1)
				return null;
		}
		StringBuffer value = new StringBuffer();
		boolean quoted = false;
		while (true) {
			if (quoted) {
				// Input that ends inside quotes ends both the value and the record, keeping what
				// was read.
				if (c == -1) {
					recordEnd = true;
					break;
				}
				if (c == '"') {
					c = read();
					// A quote not followed by a second one ends the quoting. The char after it is
					// handled again unquoted, since continue skips the read at the loop end. So
					// "ab"c gives abc.
					if (c != '"') {
						quoted = false;
						continue;
					}
				}
				value.append((char) c);
			} else if (c == '"') {
				// A quote opens quoting anywhere in a value, so ab"c,d" gives abc,d.
				quoted = true;
			} else if (c == ',') {
				recordEnd = false;
				break;
			} else if (c == '\r' || c == '\n' || c == -1) {
				if (c == '\r') {
					c = read();
					if (c != '\n')
						back = c;
				}
				recordEnd = true;
				break;
			} else {
				value.append((char) c);
			}
			c = read();
		}
		return value.toString();
	}

	/**
	 * Returns the values of the next record (the rest of it when some were read already); null at
	 * the end of the input.
	 */
	public String[] nextRecord() throws IOException {
		String value = nextToken();
		if (value == null)
			return null;
		Vector values = new Vector();
		values.addElement(value);
		// recordEnd is false only after a comma, and then nextToken never returns null, so no
		// element of the record is null.
		while (!recordEnd)
			values.addElement(nextToken());
		String[] record = new String[values.size()];
		values.copyInto(record);
		return record;
	}

	/**
	 * Returns all the records left in the input.
	 */
	public String[][] getAllValues() throws IOException {
		Vector records = new Vector();
		String[] record;
		while ((record = nextRecord()) != null)
			records.addElement(record);
		String[][] all = new String[records.size()][];
		records.copyInto(all);
		return all;
	}
}
