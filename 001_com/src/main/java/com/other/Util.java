package com.other;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers used across the tracker.
 */
public class Util
{
	/**
	 * Replaces every occurrence of find in text by repl, literally (no regular
	 * expressions).
	 *
	 * @return the new text; null when text is null
	 */
	public static String replaceString(String text, String find, String repl)
	{
		// An empty find would match everywhere, so the text is returned unchanged. A null repl
		// removes each match.
		if (text == null || find == null || find.length() == 0)
			return text;
		if (repl == null)
			repl = "";
		return StringUtils.replaceAll(text, find, repl);
	}

	/**
	 * A new SimpleDateFormat for the pattern.
	 *
	 * @throws IllegalArgumentException if the pattern is not valid
	 */
	public static SimpleDateFormat getSimpleDateFormat(String pattern)
	{
		// A new instance is made on each call, since SimpleDateFormat must not be shared between
		// threads.
		return new SimpleDateFormat(pattern);
	}

	/**
	 * Splits a whitespace separated list ("1 2 3") into a Vector of Strings.
	 */
	public static Vector string2Vector(String s)
	{
		Vector v = new Vector();
		if (s == null)
			return v;
		// Any run of spaces, tabs or line breaks separates, so " 1  2 " gives ["1", "2"] with no
		// empty tokens.
		StringTokenizer st = new StringTokenizer(s);
		while (st.hasMoreTokens())
			v.addElement(st.nextToken());
		return v;
	}

	/**
	 * Joins the elements with single spaces (the inverse of string2Vector).
	 */
	public static String vector2String(Vector v)
	{
		return vector2String(v, " ");
	}

	/**
	 * Joins the elements with the separator.
	 */
	public static String vector2String(Vector v, String sep)
	{
		StringBuffer sb = new StringBuffer();
		if (v == null)
			return "";
		for (int i = 0; i < v.size(); i++)
		{
			if (i > 0)
				sb.append(sep);
			sb.append(v.elementAt(i));
		}
		return sb.toString();
	}

	/**
	 * Parses space separated "key=value" pairs (as UserField writes its
	 * OtherTrackAttributes) into a Hashtable. A pair without "=" is skipped.
	 */
	public static Hashtable string2hash(String s)
	{
		Hashtable h = new Hashtable();
		if (s == null)
			return h;
		StringTokenizer st = new StringTokenizer(s);
		while (st.hasMoreTokens())
		{
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			// eq > 0 also skips "=x", which has an empty key. "a=b=c" gives key "a" with value
			// "b=c". For a repeated key, the later value wins.
			if (eq > 0)
				h.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return h;
	}

	/**
	 * Writes the Hashtable as space separated "key=value" pairs (the inverse
	 * of string2hash).
	 */
	public static String hash2String(Hashtable h)
	{
		StringBuffer sb = new StringBuffer();
		if (h == null)
			return "";
		// Pairs come out in Hashtable order, not insertion order. A value with a space or a key
		// with '=' does not read back the same through string2hash.
		for (Enumeration e = h.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(key + "=" + h.get(key));
		}
		return sb.toString();
	}

	/**
	 * Whether item is one of the entries of the list separated by sep
	 * (entries are trimmed).
	 */
	public static boolean listContains(String list, String item, String sep)
	{
		if (list == null || item == null)
			return false;
		// sep is a set of delimiter characters, so ",;" splits at either one, and empty entries
		// are skipped.
		StringTokenizer st = new StringTokenizer(list, sep);
		while (st.hasMoreTokens())
		{
			if (st.nextToken().trim().equals(item.trim()))
				return true;
		}
		return false;
	}

	/**
	 * The letters and digits of s, everything else dropped
	 * ("8.03 [rev. 6]" gives "803rev6").
	 */
	public static String onlyLettersAndDigits(String s)
	{
		StringBuffer sb = new StringBuffer();
		if (s == null)
			return "";
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Whole days from first to second. A missing first date (never set) counts
	 * as longer ago than any limit.
	 */
	public static int daysBetween(Date first, Date second)
	{
		if (first == null)
			return Integer.MAX_VALUE;
		// Division truncates toward zero: 36 hours gives 1 and -36 hours gives -1. A day with a
		// DST shift has 23 or 25 hours.
		return (int) ((second.getTime() - first.getTime()) / (24L * 60 * 60 * 1000));
	}

	/**
	 * The image scaled to width x height.
	 */
	public static BufferedImage getScaledInstance(BufferedImage img, int width, int height)
	{
		// Alpha is kept only when the source has it, so transparent pixels stay transparent.
		int type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g = scaled.createGraphics();
		// Bilinear interpolation smooths the result when the size changes.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(img, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	/**
	 * Copies the stream into the file at path and closes the stream.
	 */
	public static void writeFile(InputStream in, String path) throws IOException
	{
		// A null stream is an error, not an empty file.
		if (in == null)
			throw new IOException("Nothing to write to " + path);
		// The file is created or truncated before anything is read.
		FileOutputStream out = new FileOutputStream(new File(path));
		try
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
