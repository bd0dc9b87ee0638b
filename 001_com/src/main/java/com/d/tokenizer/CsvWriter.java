package com.d.tokenizer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma separated values, one record a line, in the form CsvReader reads: a value that
 * holds a comma, a double quote or a line end is put in double quotes, with its quotes doubled;
 * a null value is written empty. It does not flush the Writer.
 * The one CSV writer of the tree; the code used it under the name com.data.tokenizer.CsvWriter.
 */
public class CsvWriter {

	private Writer out;

	public CsvWriter(Writer out) {
		this.out = out;
	}

	public void writeRow(String[] values) throws IOException {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				line.append(',');
			String value = values[i];
			if (value == null)
				value = "";
			// Only values that need it are quoted. A null or empty value is written as nothing, so
			// a row of one empty value (or none) is a bare line end, and CsvReader reads that as
			// no record.
			if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
				line.append('"');
				for (int j = 0; j < value.length(); j++) {
					char c = value.charAt(j);
					if (c == '"')
						line.append('"');
					line.append(c);
				}
				line.append('"');
			} else {
				line.append(value);
			}
		}
		line.append('\n');
		out.write(line.toString());
	}
}
