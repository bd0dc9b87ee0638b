/*
 * Holds a name=value pair for a URL query, with null inputs stored as empty strings. It renders
 * the pair with URLEncoder in a chosen encoding, so name "a b" with value "x&y" becomes
 * "a+b=x%26y".
 */
package com.d.tokenizer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A query parameter consisting of a name and a value.
 */
public class QueryParameter {

	private String name;
	private String value;

	public QueryParameter(String name, String value) {
		if (name == null) {
			name = "";
		}
		if (value == null) {
			value = "";
		}
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		try {
			// UTF-8 is a charset every Java platform must support, so the checked exception is
			// rethrown unchecked.
			return encode("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String encode(String encoding) throws UnsupportedEncodingException {
		return URLEncoder.encode(name, encoding) +
			"=" + URLEncoder.encode(value, encoding);
	}

}
