package selroria.mod.suggest;

import com.d.tokenizer.CsvReader;
import com.other.Action;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;
import com.other.RegexUtil;
import com.other.SecurityOverride;
import com.other.SortedEnumeration;
import com.other.UserField;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.IXMLParser;

/**
 * Offers autocomplete suggestions and fills related form fields from the XML or CSV data file
 * named in cornerSuggest.cfg.
 */
public class CornerSuggest implements Action,SecurityOverride
{
	public static String DATAFILE = "temp.txt";
	public static final int XML = 0;
	public static final int CSV = 1;
	public static int TYPE = XML;
	public static String XML_ELEMENT = null;

	public static Hashtable mMapping = null;		// maps field names (field1, field2) to the names of the columns in the xml data.  e.g. {field1 : first_name}
	public static Vector mMappingFields = null;		// maintains which fields we're mapping (e.g. field1, field2, etc...)
	public static Vector mMappingNames = null;		// maintains which columns we're mapping (e.g. first_name, last_name, etc...)
	public static Hashtable mDropdownFields = null;	// maintains which fields are dropdown fields.

	public static Hashtable mFieldSets = null;		// maps a set number to the vector of field names in that set, e.g. { 1 : [field3, middlename, last_name] }
	public static Hashtable mFieldSetLookup = null;	// maps a field name to the number of the set it belongs to.

	public static Hashtable mSuggestFormats = null;	// holds the format for suggestions.

	private static Hashtable columnValues = null;	// table that holds data organized by column: FIELD_NAME: VALUES, ... 
	private static Hashtable sortedSuggestions = null;	// sorted values for each column..
	private static Hashtable legacyTable = null;
	private static long csvModified = 0;		// the last-modified time of the data file.  We store this as a static member and reload data only when the time changes.
	private static long configModified = 0;		// same deal with config.	

	public static void init()
	{
		loadConfig();
		if (TYPE == XML)
			getListXML();
		else
			getListCSV();
	}

	/**
	 * Reads lines of the forms datafile:, mapping:field,column, xmlelement:, suggest:field,format
	 * and set:a,b,... Every table is replaced on reload, and set numbers restart at 1.
	 */
	public static void loadConfig()
	{
		try
		{
			int currentSetNumber = 1;
			File f = new File("cornerSuggest.cfg");

			if (f.exists() && f.lastModified() > configModified)
			{
				configModified = f.lastModified();
				mMapping = new Hashtable();
				mMappingFields = new Vector();
				mMappingNames = new Vector();
				mDropdownFields = new Hashtable();
				
				mFieldSets = new Hashtable();
				mFieldSetLookup = new Hashtable();
				mSuggestFormats = new Hashtable();

				DataInputStream fd = new DataInputStream(new FileInputStream(f));
				String line = fd.readLine();

				while (line != null)
				{
					if (line.indexOf("datafile:") == 0)
					{
						DATAFILE = line.substring(9);
						// TYPE is only ever moved toward CSV in this method.
						if (!DATAFILE.toLowerCase().endsWith(".xml"))	// any data file not ending in .xml is read as csv.
							TYPE = CSV;
					}		
					else if (line.indexOf("mapping:") == 0)
					{
						// "mapping:field3,last_name" maps field3 to last_name. A line without a
						// comma throws and ends the whole config read.
						String mapping = line.substring(8, line.indexOf( ','));
						String value = line.substring(line.indexOf(',') + 1);
						mMapping.put(mapping, value);
						mMappingFields.addElement(mapping);
						mMappingNames.addElement(value);

						if (mapping.indexOf("field") != 0)	// not a custom field: a dropdown if it is one of the standard field names
						{
							Enumeration en = ConfigInfo.mFieldNameLookup.elements();							
							while (en.hasMoreElements())
							{
								Object name = en.nextElement();
								if (mapping.equals(name))
								{
									mDropdownFields.put(mapping,"1");
									break;
								}
							}
						}
						else	// could be a drop down which we can check via bug manager
						{
							try
							{
								// "field12" gives 12. A non-numeric suffix or a failed lookup
								// leaves the field as a plain field.
								int fieldNumber = Integer.parseInt(mapping.substring(5));
								UserField uf = BugManager.getInstance(0).getField(fieldNumber);
								if ((uf != null && uf.mType == 2) || uf.mType == 6)
									mDropdownFields.put(mapping,"1");
							}
							catch (Exception e) {}
						}
					}
					else if (line.indexOf("xmlelement:") == 0)
						XML_ELEMENT = line.substring(11);
					else if (line.indexOf("suggest:") == 0)
					{
						String field = line.substring(8,line.indexOf(','));
						String format = line.substring(line.indexOf(',')+1);	// is the substring from the comma to the end of line.
						// The key must be a column name as stored in columnValues, because
						// getListXML and processXML look formats up by column. Each row's values
						// are filled in through HttpHandler.subst.
						mSuggestFormats.put(field,"<SUB " + field + "><span class=informal>" + format + "</span>");
					}
					else if (line.indexOf("set:") == 0)
					{
						// "set:field3,field4" gives set 1 = [field3, field4], and both names map
						// to "1". A name listed in two sets maps to the later one.
						String suggestFrom = line.substring(4);		// cuts off the set: from the line.
						StringTokenizer tokens = new StringTokenizer(suggestFrom, ",");
						String elem = "";
						Vector v = new Vector();
						while (tokens.hasMoreTokens())
						{
							elem = (String)tokens.nextElement();
							v.addElement(elem);
							mFieldSetLookup.put(elem,"" + currentSetNumber);
						}
						mFieldSets.put("" + currentSetNumber++, v);
					}
					line = fd.readLine();
				}
				fd.close();
			}
		}  
		catch (Exception e) 
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * After the header line, each row's tokens, key column included, are appended to the vector of
	 * its lowercased first column. A line without a comma throws and stops the load, keeping only
	 * the rows read before it.
	 */
	public static Hashtable getListCSV()
	{
		loadConfig();
		try
		{
			File f = new File(DATAFILE);
			if (columnValues == null || f.lastModified() > csvModified)
			{
				columnValues = new Hashtable();
				DataInputStream fd = new DataInputStream(new FileInputStream(f));
				csvModified = f.lastModified();

				String line = fd.readLine();	// grab the very first line for titles
				Vector add;

				while ((line = fd.readLine()) != null)
				{
					String index = line.substring(0,line.indexOf(','));
					add = (Vector)columnValues.get(index);

					if (add == null)
					{
						add = new Vector();
						columnValues.put(index.toLowerCase(), add);
					}

					CsvReader parser = new CsvReader(new StringReader(line));
					String current = parser.nextToken();
					while (current != null)
					{
						add.addElement(current);
						current = parser.nextToken();			// this should take us through the rest of the line.
					}
				}
			}
		}
		catch (Exception e) 
		{
			ExceptionHandler.handleException(e);
		}
		return columnValues;	// keys are the lowercased first column of each row; values hold all the fields of that row.
	}

	/**
	 * Builds one vector per mapped column with one entry per record, so index i means the same
	 * record in every column. It then sorts suggestions per column.
	 */
	public static void getListXML()
	{
		loadConfig();
		try
		{
			File f = new File(DATAFILE);

			if (!f.exists())	// return silently.
				return;
			
			if (columnValues == null || f.lastModified() > csvModified)
			{
				columnValues = new Hashtable();
				String data = null;

				try
				{
					DataInputStream fd = new DataInputStream(new FileInputStream(f));
					// Lines are joined with no separator.
					StringBuffer contents = new StringBuffer(fd.readLine());

					String nextLine = null;

					while ((nextLine = fd.readLine()) != null)
						contents.append(nextLine);

					fd.close();

					data = contents.toString();
					data = data.substring(data.indexOf('<'));		// skip anything before the first '<'.
				}
				catch (Exception e) 
				{
					ExceptionHandler.handleException(e);
				}

				csvModified = f.lastModified();		// store the last-modified time so we can know when things have been changed.
				Vector add;
				Vector toAdd = null;
				Vector elements = null;
				IXMLParser parser = XMLParserFactory.createDefaultXMLParser();			
				parser.setReader(StdXMLReader.stringReader(data));
				IXMLElement xmlDoc = (IXMLElement)parser.parse();		// the top-level root element is known as xmlDoc
				// The parent of the first XML_ELEMENT element holds the records; only its direct
				// children with that name count.
				xmlDoc = xmlDoc.getFirstChildNamed(XML_ELEMENT).getParent();		// the xmlElement tells us which branch of the xml holds our spreadsheet data.
				elements = xmlDoc.getChildrenNamed(XML_ELEMENT);			// elements holds the record elements; the children of each record are its columns.


				for (int i = 0; i < elements.size(); i++)			// for a given row				
				{
					toAdd = ((IXMLElement)elements.elementAt(i)).getChildren();
					for (int j = 0; j < toAdd.size(); j++)		// for each element (our "columns")
					{
						IXMLElement e = (IXMLElement)toAdd.elementAt(j);
						// Names are lowercased before the contains check, so mapping values must
						// be lowercase to match.
						String element = e.getName().toLowerCase();

						if (mMappingNames.contains(element))
						{
							add = (Vector)columnValues.get(element);
							if (add == null)
							{
								add = new Vector();
								columnValues.put(element, add);
							}
							String val = e.getContent();
							if (val == null) val = "";
							add.addElement(val.trim());
						}
					}					
					// pad any mapped column that did not appear in this record.
					for (int j = 0; j < mMappingNames.size(); j++)
					{
						String name = (String)mMappingNames.elementAt(j);
						add = (Vector)columnValues.get(name);
						if (add == null)
						{
							add = new Vector();
							columnValues.put(name, add);
						}
						// After record i every column should hold i+1 entries. A column this
						// record lacked still has i entries and gets "" to stay aligned.
						if (add.size() ==  i)
							add.addElement("");
					}
				}															// this completes the computation of the columnValues.
			}
			// Rebuilt on every call, even when the data was not reloaded.
			sortedSuggestions = new Hashtable();

			Enumeration cols = mSuggestFormats.keys();
			while (cols.hasMoreElements())
			{
				Object col = cols.nextElement();
				String formatString = (String)mSuggestFormats.get(col);
				// Cloned so columnValues keeps the raw values while this copy is overwritten with
				// IndexedSuggestion objects.
				Vector vec = (Vector)((Vector)columnValues.get(col)).clone();
				
				for (int i = 0; i < vec.size(); i++)
				{
					Request r = new Request();
					Enumeration e = mMapping.elements();
					while (e.hasMoreElements())
					{
						Object nm = e.nextElement();
						Vector toGet = (Vector)columnValues.get(nm);
						r.mCurrent.put(nm,toGet.elementAt(i));
					}
					String mapped = HttpHandler.subst(formatString, r,null);
					// The row index travels with the text so that, after sorting, a chosen
					// suggestion still points to its source row.
					vec.setElementAt(new IndexedSuggestion(mapped,i),i);
				}

				SortedEnumeration sortedVec = new SortedEnumeration(vec.elements(), new SuggestComparator());
				sortedSuggestions.put(col,sortedVec.getAsVector());
			}
			// Columns without a suggest format get their plain String values sorted.
			Enumeration en = columnValues.keys();
			while (en.hasMoreElements())
			{
				Object key = en.nextElement();
				if (sortedSuggestions.get(key) != null)
					continue;

				Vector vec = (Vector)((Vector)columnValues.get(key)).clone();				
				SortedEnumeration sortedVec = new SortedEnumeration(vec.elements());
				sortedSuggestions.put(key,sortedVec.getAsVector());
			}

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Null means the field is in no set, and handleLookup then fills every mapped field.
	 */
	public Vector getFieldSet(Object in)
	{			// returns the field set (the collection of field names to which the suggestions on 'field1' should apply)
		Object setIndex = mFieldSetLookup.get(in);
		if (setIndex != null)
			return (Vector)mFieldSets.get(setIndex);
		return null;
	}

	// returns fixed sample suggestions
	public void process2(Request request)
	{
		if (request.getAttribute("field3").length() > 0)
			request.mCurrent.put("JS","<ul><li>HELLLLLLOOOO?</li><li>HIIIIIII?</li></ul>");

		// When both are non-empty, the field1 list replaces the field3 one because it is put last.
		if (request.getAttribute("field1").length() > 0)
			request.mCurrent.put("JS","<ul><li>abc</li><li>123</li></ul>");
	}

	public void process(Request request)
	{
		loadConfig();	// the type is known only once the current config is read
		if (TYPE == XML)
			processXML(request);
		else
			processCSV(request);
	}

	public void processCSV(Request request)
	{
		getListCSV();
		handleLookupCSV(request);
	}

	/**
	 * The key is the current value of the field named by attribute "field", lowercased to match
	 * the CSV keys. An unknown key leaves JS unset.
	 */
	public void handleLookupCSV(Request request)
	{
		String fieldName = request.getAttribute("field");
		Object key = request.mCurrent.get(fieldName);

		Vector toInsert = (Vector)columnValues.get(key.toString().toLowerCase());

		if (toInsert == null)
			return;

		StringBuffer values = new StringBuffer(1000);
		// Row value i goes to mapping field i, and index 0 is the key column, so mapping lines
		// must follow the data's column order. A shorter row leaves the remaining fields out.
		for (int i = 0; i < mMappingFields.size(); i++)
		{
			try
			{
				values.append("updateLookupField('" + mMappingFields.elementAt(i) + "','" + RegexUtil.replaceAll("" + toInsert.elementAt(i), "'", "\\'") + "');");
			}
			catch (Exception e) {}
		}
		request.mCurrent.put("JS",values.toString());
	}
	
	public void processXML(Request request)
	{
		Vector suggMeCols = null;
		Vector suggestions = null;
		String toLookup = null;
		Object field = null;
		int indexOrig = -1;
		Vector fieldsInSet = null;

		try
		{
			field = request.mCurrent.get("field");
			Object mapField = mMapping.get(field);
			fieldsInSet = getFieldSet(field);
			suggMeCols = (Vector)columnValues.get(mapField);
			suggestions = (Vector)sortedSuggestions.get(mapField);
			toLookup = (String)request.mCurrent.get(field);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		try
		{
			indexOrig = Integer.parseInt(request.getAttribute("origIndex"));		// index of the lookup row in the original data
		}
		catch (Exception e) {}		// keeps the index at -1 when it is missing or bad.

		getListXML();
		
		// A "lookup" entry means a suggestion was chosen, so related fields are filled instead of
		// listing matches.
		if (request.mCurrent.get("lookup") != null)
		{
			handleLookup(request,suggMeCols, fieldsInSet, toLookup,indexOrig);
			return;
		}

		// Lowercased for a case-insensitive prefix match below.
		toLookup = toLookup.toLowerCase();
		
		try		
		{
			Vector vec = new Vector();
			if (suggMeCols == null || toLookup == null)
				return;

			StringBuffer js = new StringBuffer("<ul>");
			byte formatted = 0;
			
			if (mSuggestFormats.get(mMapping.get(field)) != null)		// a suggest format is configured for this column
				formatted = 1;

			// Stops at 10 matches, taken in sorted order.
			for (int i = 0; i < suggestions.size() && vec.size() < 10; i++)
			{
				Object nextValue = null;
				int index = -1;
				String stSuggest = null;

				// Formatted columns hold IndexedSuggestion objects and others hold plain Strings.
				// Unformatted ones send origIndex=-1, so handleLookup starts at row 0.
				if (formatted == 1)
				{
					IndexedSuggestion is = (IndexedSuggestion)suggestions.elementAt(i);
					stSuggest = is.getText();
					index = is.getIndex();
				}
				else 
					stSuggest = (String)suggestions.elementAt(i);		
				
				if (stSuggest.toLowerCase().startsWith(toLookup))
				{
					js.append(getSuggestVal(suggMeCols,index,stSuggest));
					vec.addElement(stSuggest);
				}
			}

			js.append("</ul>");
			
			request.mCurrent.put("JS", js.toString());
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * Starting at startIndex (0 when negative), finds the first row equal to toLookup ignoring
	 * case and fills the mapped fields, limited to fieldsInSet when given. No match leaves JS
	 * unset.
	 */
	public void handleLookup(Request request,Vector values,Vector fieldsInSet,String toLookup,int startIndex)
	{
		if (values == null) return;
		int i = (startIndex >= 0) ? startIndex : 0;
		while (i < values.size())
		{
			if (!values.elementAt(i).toString().toLowerCase().equals(toLookup.toLowerCase()))
			{
				++i;
			}
			else
			{
				StringBuffer stringbuffer = new StringBuffer();
				Enumeration keys = mMapping.keys();
				while (keys.hasMoreElements())
				{
					Object key = keys.nextElement();
					if (fieldsInSet != null && !fieldsInSet.contains(key))continue;
					Vector column = (Vector)columnValues.get(mMapping.get(key));

					if (isDropdown(key))
					{
						// Dropdowns use their own update call. Single quotes in values are
						// backslash-escaped in both branches.
						String temp = key + "','" + RegexUtil.replaceAll(new StringBuffer().append("").append(column.elementAt(i)).toString(), "'", "\\'");
						stringbuffer.append("updateLookupDropdownField('" + temp + "');");
						continue;
					}
					stringbuffer.append("updateLookupField('" + key + "','" + RegexUtil.replaceAll(new StringBuffer().append("").append(column.elementAt(i)).toString(),"'","\\'") + "');");

				}
				request.mCurrent.put("JS",stringbuffer.toString());
				return;
			}
		}
	}

	public boolean isDropdown(Object key)
	{
		return mDropdownFields.get(key) != null;
	}

	public String getSuggestVal(Vector values,int index,String text)
	{
		// The origIndex attribute brings the row index back as the request's origIndex.
		return "<li origIndex=" + index + ">" + text + "</li>";
	}

	public String getSuggestByFirstName(String name)
	{
		// Uses the columns mapped as "nome" and "cognome". The first exact match gets the other
		// name appended in an informal span; otherwise the name is returned unchanged.
		Vector firstNames = (Vector)columnValues.get(mMapping.get("nome"));
		int i = 0;
		while (i < firstNames.size())
		{
			if (!firstNames.elementAt(i).equals(name))
			{
				++i;
			}
			else
			{
				name = name + "<span class=\"informal\"> " + ((Vector)columnValues.get(mMapping.get("cognome"))).elementAt(i)+"</span>";
				break;
			}
		}
		return name;
	}

	public String getSuggestByLastName(String name)
	{
		Vector lastNames = (Vector)columnValues.get(mMapping.get("cognome"));
		int i = 0;
		while (i < lastNames.size())
		{
			if (!lastNames.elementAt(i).equals(name))
			{
				++i;
			}
			else
			{
				name = name + "<span class=\"informal\">, " + ((Vector)columnValues.get(mMapping.get("nome"))).elementAt(i) + "</span>";
				break;
			}
		}
		return name;
	}
}
