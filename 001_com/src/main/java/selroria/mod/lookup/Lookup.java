/*
 * Answers a lookup by finding the CSV data rows whose first column equals the q1 attribute and
 * building JavaScript that fills form fields from them. process calls loadConfig, which rereads
 * lookupConfig.cfg only when it is newer than the last load, then getHashtable, which rereads the
 * data file only when it changes. Both keep their results in static fields shared by every
 * request. The script is stored under JS.
 */
package selroria.mod.lookup;

import com.d.tokenizer.CsvReader;
import com.other.Action;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.SecurityOverride;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

public class Lookup implements Action,SecurityOverride
{ 
	private static Hashtable rowsByKey = null;
	private static long dataModified = 0;  // we store this as a class member, so that we know if the file has changed since the last time data was fetched.
	private static long configModified = 0;	// same deal with config properties.

	public static String DATAFILE = "data.csv";
	public static String[] RETURN = {""};
	public static int lookup1 = 1;
	public static int lookup2 = 4;	
	
	/**
	 * These are filled from config. mOptions holds fixed choices shown before the data values in
	 * the dropdown. mFields and mRefs are parallel: the i-th field name takes its value from
	 * column mRefs[i].
	 */
	public static Vector mOptions = new Vector();
	public static Vector mFields = new Vector();
	public static Vector mRefs = new Vector();

	public static void loadConfig()
	{
		try
		{
			File f = new File("lookupConfig.cfg");
			// If the file is absent, the current settings stay. Its first three lines are
			// positional: data file path, lookup1, lookup2.
			if (f.exists() && f.lastModified() > configModified)
			{
				configModified = f.lastModified();

				DataInputStream fd = new DataInputStream(new FileInputStream(f));
		
				String line = fd.readLine();		
				DATAFILE = line;
				line = fd.readLine();
				lookup1 = Integer.parseInt(line);
				line = fd.readLine();
				lookup2 = Integer.parseInt(line);
				mOptions = new Vector();
				mFields = new Vector();
				mRefs = new Vector();

				while ((line = fd.readLine()) != null)
				{
					if (line.startsWith("option:"))
						mOptions.addElement(line.substring(7));
					else if (line.startsWith("field:"))
					{
						// Searching from index 6 skips the prefix colon, so "field:city:3" yields
						// the name city and column 3. A line with no second colon throws here and
						// ends the whole read, keeping the lists as far as they got.
						int idx = line.indexOf(":", 6);		
						mFields.addElement(line.substring(6,idx));
						mRefs.addElement(new Integer(line.substring(idx+1)));
					}
				}

				fd.close();
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	public Hashtable getHashtable()
	{
		try
		{
			File f = new File(DATAFILE);
			if (rowsByKey == null || f.lastModified() > dataModified)
			{
				rowsByKey = new Hashtable();
				// The timestamp is taken before reading, so a read that fails partway keeps the
				// partial table until the file changes again. A missing file yields an empty
				// table. The first line is dropped as a header.
				dataModified = f.lastModified();
		
				DataInputStream fd = new DataInputStream(new FileInputStream(f));
		
				String line = fd.readLine();		
		
				while ((line = fd.readLine()) != null)
				{
					// The key is the raw text before the first comma, not CSV-parsed.
					if (line.indexOf(",") < 0) continue;
					String key = line.substring(0, line.indexOf(","));
					Vector vec = (Vector)rowsByKey.get(key);
					if (vec == null) vec = new Vector();
					vec.addElement(line);
					rowsByKey.put(key,vec);
				}

				fd.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rowsByKey;
	}	

	private static String jsEscape(String s)
	{
		if (s == null) return s;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash goes before backslashes and both kinds of quote, so the value can sit
			// inside either kind of JS string literal.
			if (c == '\\' || c == '\'' || c == '"') out.append('\\');
			out.append(c);
		}
		return out.toString();
	}

	public String[] getFields(String line)
	{
		try
		{
			CsvReader parser = new CsvReader(new StringReader(line));
			return parser.getAllValues()[0];
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getOptionString(String option, String current)
	{
		// A match emits the same text, only marked selected. No closing tag is written.
		if (current.equals(option))
			return "<option selected>" + current;
		else
			return "<option>" + option;		
	}

	public String populateOtherFields(String[] fields)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<mFields.size(); i++)
		{
			String name = (String)mFields.elementAt(i);
			Integer ref = (Integer)mRefs.elementAt(i);
			try
			{
				// A column index beyond the row, or a null row, falls into the catch and assigns
				// an empty string.
				buffer.append(name + "='" + jsEscape(fields[ref.intValue()]) + "';");
			}
			catch (Exception e)
			{
				buffer.append(name + "='';");
			}
		}
		try	// Populates the hidden team leader field (field19).
		{
			// Column 9 feeds field19. The hidden input is added if the form lacks it; otherwise
			// its value is updated. Rows with fewer than ten columns give an empty value.
			buffer.append("var exists = eval(document.entry_form.field19); if (!exists) { var teamLeadNode = document.createElement('input'); teamLeadNode.setAttribute('type','hidden'); teamLeadNode.setAttribute('name','field19'); teamLeadNode.setAttribute('value','" + jsEscape(fields[9]) + "');document.entry_form.appendChild(teamLeadNode);} else { document.entry_form.field19.value='" + jsEscape(fields[9]) + "';}");
		}
		catch (Exception e)
		{
			buffer.append("var exists = eval(document.entry_form.field19); if (!exists) { var teamLeadNode = document.createElement('input'); teamLeadNode.setAttribute('type','hidden'); teamLeadNode.setAttribute('name','field19'); teamLeadNode.setAttribute('value','');document.entry_form.appendChild(teamLeadNode);} else { document.entry_form.field19.value='';}");
		}
		return buffer.toString();
	}

	public void process(Request request)
	{
		loadConfig();
		String val = request.getAttribute("q1");
		String second = request.getAttribute("q2");
		StringBuffer js = new StringBuffer();
		byte flag = 0;

		// The empty default avoids a null key, which Hashtable.get rejects.
		if (val == null) val = "";
		if (second == null) second = "";

		Vector vec = (Vector)getHashtable().get(val);

		if (vec != null)
		{		
			if (vec.size() > 1)
			{
				if (lookup2 >= 0)
				{
					String otherFields = "";
					StringBuffer select = new StringBuffer("");
					int i;
					for (i = 0; i < mOptions.size(); i++)
						select.append(getOptionString((String)mOptions.elementAt(i),second));
					for (i = 0; i < vec.size(); i++)
					{
						String[] fields = getFields((String)vec.elementAt(i));
						select.append(getOptionString(fields[lookup2],second));
						
						// Other fields come from the first row, unless a row's lookup2 value
						// equals q2; the last such row wins.
						if (i == 0) otherFields = populateOtherFields(fields);
						if (fields[lookup2].equals(second))
						{
							flag = 1;
							otherFields = populateOtherFields(fields);
						}
					}
					// The whole option list is escaped once, because it sits inside a
					// single-quoted JS string.
					js.append("setField(_lookupField2,'<select class=formInput name=\"field2\">" + jsEscape(select.toString()) + "</select>');");					
					js.append(otherFields);
				}
				else
				{
					js.append(populateOtherFields(getFields((String)vec.elementAt(0))));
				}
			}
			else
			{
				String[] fields = getFields((String)vec.elementAt(0));
				if (lookup2 >= 0)
					js.append("setField(_lookupField2,'<input class=formInput name=\"field2\" value=\"" + jsEscape(fields[lookup2]) + "\">');");
				js.append(populateOtherFields(fields));
			}
		}
		// If no rows match, JS is set to an empty string.
		request.mCurrent.put("JS",js.toString());
	}	
}
