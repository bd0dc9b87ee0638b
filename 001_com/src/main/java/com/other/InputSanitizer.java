package com.other;

import java.io.ByteArrayOutputStream;

/**
 * Decoding and cleaning of values that come in with a request.
 */
public class InputSanitizer
{
	/**
	 * Decodes a form or query value: '+' becomes a space and each %XX escape a byte, the bytes read in
	 * the system charset. A '%' not followed by two hex digits is kept as it is, so this never throws.
	 */
	public static String decode(String value)
	{
		StringBuffer result = new StringBuffer();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The value must not be null.
		int length = value.length();
		for (int i = 0; i < length; i++)
		{
			char c = value.charAt(i);
			// The check i + 2 < length keeps both hex digits inside the string. A '%' without two
			// hex digits after it falls through and is appended literally.
			if (c == '%' && i + 2 < length && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0)
			{
				// For example, "%41" gives the byte 4 * 16 + 1 = 65.
				bytes.write(Character.digit(value.charAt(i + 1), 16) * 16 + Character.digit(value.charAt(i + 2), 16));
				i += 2;
				continue;
			}
			// Escapes in a row are decoded together, so a character spread over several escaped
			// bytes stays whole.
			appendBytes(result, bytes);
			if (c == '+')
			{
				result.append(' ');
			}
			else
			{
				result.append(c);
			}
		}
		appendBytes(result, bytes);
		return result.toString();
	}

	// adds the collected escaped bytes as text and empties the collection
	private static void appendBytes(StringBuffer result, ByteArrayOutputStream bytes)
	{
		if (bytes.size() == 0)
		{
			return;
		}
		try
		{
			result.append(new String(bytes.toByteArray(), MyByteArrayOutputStream.getSystemCharset()));
		}
		catch (Exception e)
		{
			// If decoding with the system charset throws, ISO-8859-1 is used instead, which maps
			// each byte to one char.
			result.append(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1));
		}
		// The buffer is emptied so the same bytes are not appended twice.
		bytes.reset();
	}

	/**
	 * Removes the characters that could break out of markup or of a stored list line: angle brackets,
	 * quotes and control characters.
	 */
	public static String sanitize(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '<' || c == '>' || c == '"' || c == '\'' || Character.isISOControl(c))
			{
				continue;
			}
			result.append(c);
		}
		return result.toString();
	}
}
