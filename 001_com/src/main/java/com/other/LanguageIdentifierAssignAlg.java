/*
 * Picks the area an incoming mail is assigned to, using a per-sender address sheet, language
 * detection on the body and a language-to-area map. AssignTo first trims the body, then looks the
 * sender up in liaa-email.csv. A listed sender goes to its primary area, or to its secondary area
 * when the primary is listed in unavailable.cfg. Otherwise the language comes from a web detection
 * request or, failing that, a local TextCategorizer, and is mapped to an area through liaa.cfg.
 * Each of the three files is reread only when its modification time changes, and the rule's first
 * assignee is the fallback.
 */
package com.other;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.d.tokenizer.CsvReader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import org.knallgrau.utils.textcat.TextCategorizer;

public class LanguageIdentifierAssignAlg implements AssignAlgorithm
{
	/**
	 * Maps a language name to a comma-separated list of areas from liaa.cfg. The first area is
	 * used, and the second is used instead when the first is unavailable.
	 */
	public Hashtable mMapping = new Hashtable();
	/**
	 * -1 never equals a real file time, so the first call always loads liaa.cfg.
	 */
	public long mLastModified = -1;
	/**
	 * Maps a sender address to a table keyed by the PRIMARY, SECONDARY and LANGUAGE column
	 * numbers.
	 */
	public Hashtable mAddresses = new Hashtable();
	public long mAddressesLastModified = -1;
	/**
	 * Zero-based CSV column positions; columns 0 to 2 are read and ignored.
	 */
	public static final int EMAIL = 3;
	public static final int PRIMARY = 4;
	public static final int SECONDARY = 5;
	public static final int LANGUAGE = 6;
	/**
	 * Used as an inclusive bound, so each row reads seven columns, 0 through 6.
	 */
	public static final int NUM_COLS = 6;

	/** The field id of the language field */
	public int mLanguageFieldId = -1;

	/**
	 * Area names from unavailable.cfg, one per line; null until the file is first loaded.
	 */
	public Vector mUnavailable = null;
	public long mUnavailableLastModified = -1;

	/**
	 * Returns an area name and writes the trimmed content, and on the lookup and detection paths
	 * the chosen language, into mr.mData.
	 */
	public String AssignTo(MailRule mr)
	{
		String from = (String)mr.mData.get("from");
		String content = (String)mr.mData.get("content");
		String language = "";
		String ret = null;
		content = CheckMail.strip(CheckMail.stripRetrievalJunk(content));
		// Everything from the first run of underscores onward is cut, but only when that run does
		// not start at position 0.
		int zIndex = content == null ? -1 : content.indexOf("______________________");
		if (zIndex > 0)
			content = content.substring(0, zIndex);
		mr.mData.put("content", content);
		// Default used when a listed sender's row has an empty language column.
		language = "english";
		if (content != null)
		{
			try
			{
				loadAddresses();
				loadMapping();

				// try to find address from the address file
				Hashtable h = null;
				// The lookup uses the from string exactly as given, with no case folding or
				// trimming.
				h = (Hashtable)mAddresses.get(from);
				if (h != null)
				{
					ret = (String)h.get(new Integer(PRIMARY));
					if (ret != null)
					{
						String lang = (String)h.get(new Integer(LANGUAGE));
						if (lang != null && lang.length() > 0)
							language = lang;
						mr.mData.put("language", language);
						// When a listed sender's primary area is unavailable, the mail goes to the
						// secondary area if one was stored; otherwise it stays with the primary.
						if (isUnavailable(ret))
						{
							String s = (String)h.get(new Integer(SECONDARY));
							if (s != null)
							{
								ret = s;
								return ret;
							}
						}
						return ret;
					}
				}

				// otherwise detect the language of the content
				boolean matched = false;
				// Setting disableGoogleLD in the global properties skips the web request entirely.
				if (ContextManager.getGlobalProperties(0).get("disableGoogleLD") == null)
				try
				{
					String q = content;
					// remove chunks until it's small enough..
					do
					{
						// Drops 100 characters per pass until the encoded text is under 1793
						// characters. Example: a 2000-character body of plain letters, which
						// encoding does not grow, is cut to 1900, then 1800, then 1700, and stops
						// there.
						String e = URLEncoder.encode(q, "UTF-8");
						if (e.length() < 1793)
							break;
						q = q.substring(0, q.length() - 100);
					} while (true);

					q = URLEncoder.encode(q, "UTF-8");

					URL url = new URL("https://ajax.googleapis.com/ajax/services/language/detect?v=1.0&q=" + q);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(url.openStream()));

					String line;
					StringBuilder builder = new StringBuilder();
					while ((line = reader.readLine()) != null)
					{
						builder.append(line);
					}
					reader.close();
					JsonParser parser = new JsonParser();
					JsonObject obj = (JsonObject)parser.parse(builder.toString());
					JsonObject response = (JsonObject)obj.get("responseData");
					// toString on a JSON string element keeps its quotes, which is why the codes
					// below are compared with quotes.
					String s = response.get("language").toString();
					matched = true;
					// Only these five codes count as a match; any other code leaves matched false
					// so that the local categorizer runs.
					if (s.equals("\"en\""))
						s = "english";
					else if (s.equals("\"it\""))
						s = "italian";
					else if (s.equals("\"es\""))
						s = "spanish";
					else if (s.equals("\"fr\""))
						s = "french";
					else if (s.equals("\"de\""))
						s = "german";
					else
						matched = false;

					ExceptionHandler.addMessage("Google matched language: " + s);
					if (matched)
						language = s;
				} catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}

				// Also runs when the request threw before a code was read, because matched stays
				// false.
				if ((matched == false) || (ContextManager.getGlobalProperties(0).get("disableGoogleLD") != null))
				{
					TextCategorizer tc = new TextCategorizer();
					language = tc.categorize(content);
				}

				// for non-catchall mailrules, use the mailrule area
				if (!mr.mExpression.equals(".*"))
					language = mr.mArea;

				// For a non-catch-all rule the stored language is the rule's area, and that area
				// is also what gets looked up in the mapping.
				mr.mData.put("language", language);

				ret = (String)mMapping.get(language);
				if (ret != null)
				{
					ExceptionHandler.addMessage("Matched language: " + language);
					// Example: the value areaA,areaB gives areaA, or areaB when areaA is listed as
					// unavailable; a single entry is used even if it is unavailable.
					String[] strs = ret.split(",");
					ret = strs[0];
					if (strs.length > 1)
					{
						if (isUnavailable(strs[0]))
							ret = strs[1];
					}
				}
				else
				{
					// An unmapped language falls through to the rule's first assignee below.
					ret = null;
					ExceptionHandler.addMessage("Matched unknown language: " + language + "??");

				}
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		// Also reached when content is null or any step threw, so mAssignedTo must hold at least
		// one element.
		if (ret == null)
			ret = (String)mr.mAssignedTo.firstElement();

		return ret;
	}


	/**
	 * Reads key,value lines from liaa.cfg into mMapping when the file time has changed, and does
	 * nothing when the file is missing. Entries are added to the existing map, which is never
	 * cleared. A LanguageFieldId line sets mLanguageFieldId and is also stored as a mapping entry.
	 * On a read error the time is not recorded, so the next call tries again.
	 */
	public void loadMapping()
	{
		File f;
		f = new File("liaa.cfg");
		if (!f.exists())
			return;
		if (mMapping == null || (f.lastModified() != mLastModified))
		{
			try
			{
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				String line = in.readLine();
				while (line != null)
				{
					// Splits at the first comma, so the value keeps any further commas, as the
					// area lists need.
					int l = line.indexOf(',');
					if (line.startsWith("LanguageFieldId,"))
					{
						try
						{
							mLanguageFieldId = Integer.parseInt(line.substring(l + 1));
						} catch (Exception e)
						{
							ExceptionHandler.handleException(e);
						}
					}
					if (l >= 0)
						mMapping.put(line.subSequence(0, l), line.substring(l + 1));
					line = in.readLine();
				}
				in.close();
				mLastModified = f.lastModified();
			} catch (Exception e)
			{
			}
		}

	}

	/**
	 * Prefers public/liaa-email.csv over liaa-email.csv, skips the header row and parses each
	 * later row with CsvReader, storing it under its EMAIL column. Rows are merged into the
	 * existing table, so a later row for the same address replaces an earlier one.
	 */
	public void loadAddresses()
	{
		File f;
		f = new File("public/liaa-email.csv");
		if (!f.exists())
		{
			f = new File("liaa-email.csv");
			if (!f.exists())
				return;
		}
		if (mAddresses == null || (f.lastModified() != mAddressesLastModified))
		{
			try
			{
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				// skip the header line
				in.readLine();
				String line = in.readLine();
				while (line != null)
				{
					CsvReader reader = new CsvReader(new StringReader(line));
					String s = null;
					String email = null;
					Hashtable h = new Hashtable();
					for (int i = 0; i <= NUM_COLS; i++)
					{
						s = reader.nextToken();
						s = s.trim();
						if (i == EMAIL)
						{
							email = s;
						}
						else if (i ==  PRIMARY)
						{
							h.put(new Integer(PRIMARY), s);
						}
						else if (i == SECONDARY)
						{
							// Blank and Nobody secondaries are not stored, so AssignTo treats them
							// as missing.
							if (s.length() > 0 && !s.equals("Nobody"))
								h.put(new Integer(SECONDARY), s);
						}
						else if (i == LANGUAGE)
						{
							h.put(new Integer(LANGUAGE), s);
						}
					}
					mAddresses.put(email, h);

					line = in.readLine();
				}
				in.close();
				mAddressesLastModified = f.lastModified();
			} catch (Exception e)
			{
                ExceptionHandler.handleException(e);
			}
		}

	}

	/**
	 * True only when unavailable.cfg could be loaded and one of its whole lines equals the area
	 * name exactly.
	 */
	public boolean isUnavailable(String backup)
	{
		if (loadUnavailable() && mUnavailable.contains(backup))
			return true;
		else
			return false;
	}

	/**
	 * Returns false when the file is missing or reading fails. Returns true when the cached list
	 * still matches the file time or has just been reread.
	 */
	public boolean loadUnavailable()
	{
		File f = new File("unavailable.cfg");

		if (!f.exists())
			return false;

		if (mUnavailable != null &&
				(f.lastModified() == mUnavailableLastModified))
			return true;

		// The list is replaced rather than merged, so names removed from the file disappear on
		// reload.
		mUnavailable = new Vector();

		try
		{
			DataInputStream v = new DataInputStream(new FileInputStream(f));
			String line = null;
			while ((line = v.readLine()) != null)
			{
				mUnavailable.addElement(line);
			}
			v.close();
			mUnavailableLastModified = f.lastModified();
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes mUnavailable through CfgFileHelper for context 0, each name followed by \n\r, then
	 * records the file time. Returns false on any exception.
	 */
	public boolean saveUnavailable()
	{
		if (mUnavailable == null)
			mUnavailable = new Vector();
		try
		{
			File f = new File("unavailable.cfg");
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < mUnavailable.size(); i++)
			{
				b.append(mUnavailable.elementAt(i) + "\n\r");
			}
			byte[] block = AttachmentDescriptor.getByteArray(b.toString());

		    CfgFileHelper cfh = CfgFileHelper.getInstance(ContextManager.getBugManager(0));

			cfh.storeFile(".", "unavailable.cfg", block);

			mUnavailableLastModified = f.lastModified();

		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public String getComplexity()
	{
		return "simple";
	}

	/**
	 * Standalone check that reads textcat.txt, cleans it with the same two CheckMail calls as
	 * AssignTo and prints the TextCategorizer result. It then prints the web detector's language
	 * and confidence; a missing file leaves the content empty.
	 */
	public static void main(String args[])
	{
		String content = "";
		try
		{
			FileReader f = new FileReader("textcat.txt");
			BufferedReader br = new BufferedReader(f);
			String s = br.readLine();
			while (s != null)
			{
				content += s;
				s = br.readLine();
			}
		} catch (Exception e)
		{
		}

		content = CheckMail.strip(CheckMail.stripRetrievalJunk(content));
		System.out.println(content);

		TextCategorizer tc = new TextCategorizer();

		String language = tc.categorize(content);
		System.out.println(language);

		try
		{
			String q = content;
			do
			{
				String e = URLEncoder.encode(q, "UTF-8");
				if (e.length() < 1793)
					break;
				q = q.substring(0, q.length()-100);
				System.out.println(q.length());
			} while (true);

			q = URLEncoder.encode(q, "UTF-8");

			URL url = new URL("http://ajax.googleapis.com/ajax/services/language/detect?v=1.0&q=" + q);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(url.openStream()));

			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
			reader.close();
			JsonParser parser = new JsonParser();
			JsonObject obj = (JsonObject)parser.parse(builder.toString());
			JsonObject response = (JsonObject)obj.get("responseData");
			System.out.println(response.get("language"));
			System.out.println(response.get("confidence"));
		} catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		} catch (MalformedURLException ex)
		{
			ex.printStackTrace();
		} catch (IOException ex)
		{
			ex.printStackTrace();
		}


	}
}
