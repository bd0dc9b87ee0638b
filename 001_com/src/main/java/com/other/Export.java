/*
 * Turns a list of bug records into a downloadable CSV or XML document and stores the complete HTTP
 * response text in the request under "RAW". process reads the export options from the request and
 * takes the ordered column keys and their per-column attributes from EditColumn.parseColumnForm.
 * It then passes each bug to buildCsvRow, buildCsvRowWithHistory or buildBugXml. Column keys are
 * numeric strings: negative keys are rendered by a RenderValueInterface found on the request, keys
 * below 100 are built-in columns titled through MainMenu.mTitleTable, and keys of 100 or more name
 * user field key-100. A column counts as a history column when the attribute table maps
 * "HistCheck"+key to the key itself. Its values then come from the bug's history entries, so the
 * bug is reloaded through BugManager and its entries are cleared afterwards.
 */
package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/********************************************************************
 * Export.java
 * Exports data as a CSV spreadsheet
 * or to a generic XML file
 ********************************************************************/
public class Export implements com.other.Action
{
	/**
	 * Text put in place of an empty value read from any history entry after the first;
	 * getHistoryColumnValue applies it to built-in columns other than the description and to
	 * string user fields.
	 */
	public static final String CLEARED_TEXT="[CLEARED]";

	/********************************************************************
	 * getXmlHeader
	 ********************************************************************/
	public static String getXmlHeader()
	{
		// Uses the system charset name reported by MyByteArrayOutputStream as the declared
		// encoding.
		return(buildXmlDeclaration(MyByteArrayOutputStream.getSystemCharset()));
	}


	/********************************************************************
	 * buildXmlDeclaration
	 ********************************************************************/
	public static String buildXmlDeclaration(String encoding)
	{
		StringBuffer xml=new StringBuffer("");
		// A null or empty encoding gives a declaration with only the version;
		// buildXmlDeclaration("UTF-8") returns <?xml version="1.0" encoding="UTF-8"?> followed by
		// a newline.
		if(encoding!=null && encoding.length()>0)
		{
			xml.append("<?xml version=\"1.0\" encoding=\"");
			xml.append(encoding);
			xml.append("\"?>\n");
		}
		else
		{
			xml.append("<?xml version=\"1.0\"?>\n");
		}
		return(xml.toString());
	}

	/********************************************************************
	 * process
	 ********************************************************************/
	public void process(Request request)
	{
		ContextManager.getGlobalProperties(0);
		// Session profile; it drives the date formats and the description rendering used by every
		// builder.
		UserProfile user=(UserProfile)request.mLongTerm.get("userProfile");
		String headings=(String)request.mCurrent.get("headings");
		String fileFormat=(String)request.mCurrent.get("format");
		// Concatenating with "" turns a missing parameter into the text null, so descSep is true
		// only when the value sent is on, in any case.
		boolean descSep="on".equalsIgnoreCase(""+request.mCurrent.get("descSep"));
		ConfigInfo config=ContextManager.getConfigInfo(request);
		BugManager bugManager=ContextManager.getBugManager(request);
		Vector bugList;
		StringBuffer out=new StringBuffer("");
		// The priority table maps the priority number, as a string, to its display text; strings
		// is the table used to substitute heading text.
		Hashtable priorities=config.getHashtable(ConfigInfo.PRIORITY),strings;
		Vector checkedVector;
		String contentTypeHdr="";
		Hashtable checkboxes;

		strings=config.getHashtable(config.STRINGS);

		// parseColumnForm returns a wrapper holding the ordered keys under "checkedVector" and the
		// attribute table under "attributes"; both are taken out, and the attribute table then
		// replaces the wrapper.
		checkboxes=com.other.EditColumn.parseColumnForm(request,false);
		checkedVector=(Vector)checkboxes.remove("checkedVector");
		checkboxes=(Hashtable)checkboxes.remove("attributes");

		// if doing history output, mark the included history columns
		if((request.mCurrent.get("historySep")!=null) && (request.mCurrent.get("specialBondUs")==null))
		{
			config.getHashtable(ConfigInfo.FIELDCONTROL);
			// Skipped entirely when "specialBondUs" is present, even if historySep is set.
			for(int i=0;i<checkedVector.size();i++)
			{
				String key=(String)checkedVector.elementAt(i);
				// Keys may carry a fraction for a sub column, so they are parsed as a double and
				// truncated; "105.2" gives column 105.
				Integer col=new Integer(new Double(key).intValue());
				// Only columns below 100 with an entry in the history field list, and user field
				// columns, are marked as history columns.
				if((col.intValue()<100&&MainMenu.mHistoryFieldList.get(col)!=null)||col.intValue()>=100)
				{
					// Stores the key as its own value; the builders check for exactly this pairing
					// before treating a column as historical.
					checkboxes.put("HistCheck"+key,key);
				}
			}
		}

		// The user's short date format; it is used for every date cell and for the description
		// separators.
		java.text.SimpleDateFormat dateFormat=ModifyBug.getShortDateFormat(user);

		if("csv".equalsIgnoreCase(fileFormat))
		{
    		// A caller can hand over a prepared list in "ExportBugList"; otherwise the list comes
    		// from the current set definition.
    		bugList=(Vector)request.mCurrent.get("ExportBugList");
    	    if(bugList==null)
    	       bugList=bugManager.getBugList(MainMenu.getSetDefinition(request),request);
    	    contentTypeHdr=HttpHandler.HTTP_OK+"Content-Type: text/x-csv\r\nContent-Disposition: filename=file.csv\r\n";

    	    // if historySep filter, write out list of entries
    	    // (using entry fields as columns) rather than just first description
    	    int startIdCol=1;
    	    // doHistory needs the literal value on, while the marking step above only checks that
    	    // historySep is present.
    	    boolean doHistory="on".equalsIgnoreCase(""+request.mCurrent.get("historySep"));
    	    if (doHistory && checkedVector.size()>0)
			{
				String firstColumn=(String)checkedVector.get(0); //assume Entry ID column is first if it is included
				// When the first key is "1", the Entry ID column goes second instead of first;
				// keys 1,5,7 give the headings col1, Entry ID, col5, col7.
				if("1".equals(firstColumn))
					startIdCol=2;
			}

    	    if("on".equalsIgnoreCase(headings))
    	    {
    	        // The heading row is passed through HttpHandler.subst with the configured string
    	        // table before it is added.
    	        out.append(HttpHandler.subst(buildHeadingRowWithHistory(request,checkedVector,checkboxes,bugManager.mContextId,doHistory,startIdCol),request,strings));
    	    }

    	    for(int i=0;i<bugList.size();i++)
    	    {
    	    	BugStruct bug=(BugStruct)bugList.elementAt(i);

    	    	// if historySep filter, write out list of entries
    	    	// (using entry fields as columns) rather than just first description
    	    	if(doHistory)
    	    	{
    	    		try
	    			{
    	    			// Reloads so the full history is present; an exception while loading or
    	    			// writing drops the rest of that bug's rows without any report.
    	    			bug=bugManager.loadBug(bug.mId);
    	    			// Walks the history from the last entry to the first; passing k+1 makes
    	    			// buildCsvRowWithHistory read entry k and print k+1 as the Entry ID.
    	    			for(int k=(bug.mBugHistory.size()-1);k>=0;k--)
						{
    	    				BugEntry traceEntry=(BugEntry)bug.mBugHistory.elementAt(k);
    	    				out.append(buildCsvRowWithHistory(request, bug, checkedVector, checkboxes,
    	    							priorities,dateFormat,user,descSep,k+1,startIdCol));
    					}
    					// Releases the loaded history once all rows for this bug are written.
    					bug.clearBugEntries();
					}
    	    		catch(Exception e)
					{
					}
				}
    	        else
				{
					// Outside history mode each bug gives exactly one row.
					out.append(buildCsvRow(request, bug, checkedVector, checkboxes,
						priorities,dateFormat,user,descSep));
				}
    	    }
		}
		else if("xml".equalsIgnoreCase(fileFormat))
        {
		    // The XML export always uses the set definition's list; ExportBugList is not consulted
		    // here.
		    contentTypeHdr=HttpHandler.HTTP_OK+"Content-Type: text/xml\r\nContent-Disposition: attachment; filename=export.xml"+
		    						"\r\n";
		    out.append(getXmlHeader());
		    out.append("<buglist>\n");

		    bugList=bugManager.getBugList(MainMenu.getSetDefinition(request),request);
		    for(int i=0;i<bugList.size();i++)
		    {
		    	out.append(buildBugXml(request, (BugStruct)bugList.elementAt(i), checkedVector, checkboxes,
		    		priorities,dateFormat,user,descSep));
	    	}

		    out.append("</buglist>\n");

    	}

	    // With ServerConstants.PASSIT set, the header built above is replaced by a spreadsheet
	    // attachment header named report.csv, whichever format was chosen.
	    if(ServerConstants.PASSIT)
    	{
			contentTypeHdr=HttpHandler.HTTP_OK+"Content-Type: application/vnd.ms-excel\r\nContent-Disposition: attachment; filename=report.csv\r\n"+
											"Content-Length: "+out.length()+"\r\n\r\n"+out.toString();
			request.mCurrent.put("RAW",contentTypeHdr);
		}
		else
		{
			// Content-Length is the buffer's character count, and a blank line separates the
			// headers from the body. An unknown format leaves the header empty, so the response
			// text starts with Content-Length.
			contentTypeHdr+="Content-Length: "+out.length()+"\r\n\r\n";
			request.mCurrent.put("RAW",contentTypeHdr+out.toString());
		}
	}

	/********************************************************************
	 * escapeCsvField
	 * make sure we do null check
	 ********************************************************************/
	public static String escapeCsvField(Request request, String s,boolean convertForExcel)
	{
		StringBuffer out=new StringBuffer("");

		// Null or empty input returns an empty string; callers add the surrounding double quotes
		// themselves.
		if(s!=null && s.length()>0)
		{
			char c=s.charAt(0);
			// prefix field with a space if starts with + or - or =
			if(c=='-'||c=='+'||c=='=')
			{
				// Applies only with convertForExcel, so "=1+1" becomes " =1+1"; the added space is
				// kept even when the early return below is taken.
				if(convertForExcel)
					s=" "+s;
			}
			// A string without a double quote comes back unchanged; otherwise each quote is
			// doubled, so a"b becomes a""b.
			if(s.indexOf("\"")<0)
				return s;

			// otherwise double up the double quotes in the string
			for(int i=0;i<s.length();i++)
			{
				c=s.charAt(i);
				if(c=='"')
					out.append("\"\"");
				else
					out.append(c);
			}
		}
		return(out.toString());
	}

	/********************************************************************
	 * buildHeadingRow
	 ********************************************************************/
	public static String buildHeadingRow(Request request, Vector checkedVector,Hashtable checkboxes,
		int contextId)
	{
		// Plain headings: no Entry ID column, and the [H] marker is enabled for history columns.
		return buildHeadingRowWithHistory(request,checkedVector,checkboxes,contextId,false,0);
	}

	/********************************************************************
	 * buildHeadingRowWithHistory
	 * get custom and agile columns using RenderValueInterface if passed
	 * in the request

	 	* @param Request request
		* @param Vector checkedVector
		* @param Hashtable checkboxes
		* @param int contextId
		* @param boolean historySep
		* @param int historyColumnIsEntryID : 1-first column, 2-second col, -1 last col
	 ********************************************************************/
	public static String buildHeadingRowWithHistory(Request request, Vector checkedVector,Hashtable checkboxes,
			int contextId,boolean historySep,int historyColumnIsEntryID)
	{
		StringBuffer out=new StringBuffer("");
		boolean convertForExcel=false;

		// convertForExcel is read from the request just as in buildCsvRowWithHistory, so headings
		// and cells are escaped the same way.
		if("on".equals(request.mCurrent.get("convertForExcel")))
		   convertForExcel=true;

		for(int i=0;i<checkedVector.size();i++)
		{
			// The separator is written first, so a heading whose text is empty still keeps its
			// position.
			if(out.length()>0)
				out.append(",");

			// A positive historyColumnIsEntryID puts the Entry ID heading before column
			// historyColumnIsEntryID-1; with 2 it sits between the first and second headings.
			if(historySep && historyColumnIsEntryID>0 && (i==(historyColumnIsEntryID-1)))
				out.append("\"Entry ID\",");

			String key=(String)checkedVector.elementAt(i);
			// Parsed as a double so that sub-column keys such as "105.2" still map to column 105.
			Double d=new Double(key);
			Integer col=new Integer(d.intValue());
			String attrs=null;
			String text="";

			if(checkboxes!=null)
				attrs=(String)checkboxes.get("HistCheck"+key);

			// if historical column
			if(!historySep && attrs!=null && attrs.equals(key))
				text="[H]";

			if(col.intValue()<0)
			{
				// try to get custom/agile column text
				RenderValueInterface rvi=(RenderValueInterface)
					request.getAttributeOrDefaultAsObject("RenderValueInterface",null);
				if(rvi!=null)
				{
					// The interface renders the heading for position i itself; without an
					// interface the heading stays empty, or just [H].
					String headingText=rvi.renderSetField(request,checkedVector,checkboxes,"",null,false,i);

					text+=headingText;
				}
				if(col.intValue()<-100)
					new Integer(col.intValue()*-1);
			}
			else if(col.intValue()<100)
			{
				text+=(String)MainMenu.mTitleTable.get(col);
			}
			else
			{
				// Keys of 100 or more index user fields from zero, so 103 is field 3; a missing
				// field leaves the heading empty.
				UserField uf=ContextManager.getBugManager(contextId).getField(col.intValue()-100);
				if(uf!=null)
				{
					text+=uf.mName;
				}
			}
			out.append("\"");
			out.append(escapeCsvField(request,text,convertForExcel));
			out.append("\"");
			
			// A negative historyColumnIsEntryID puts Entry ID after column size+value: -1 places
			// it after the last heading and -2 after the one before that.
			if(historySep && historyColumnIsEntryID<0 && i==checkedVector.size()+historyColumnIsEntryID)
				out.append(",\"Entry ID\"");
			
		}
		out.append("\n");
		return(out.toString());
	}


	/********************************************************************
	 * getHistoryColumnValue
	 * get history columns including user fields
	 ********************************************************************/
	public static String getHistoryColumnValue(Request request,BugStruct bug,String colText,
		UserProfile user, int historyRow)
			throws IllegalAccessException
	{
		//get the written field value
		String str="";
		// Here historyRow is a zero-based index into mBugHistory, whereas buildCsvRowWithHistory
		// counts from 1 and subtracts before calling.
		BugEntry traceEntry=(BugEntry)bug.mBugHistory.elementAt(historyRow);
		Integer col=new Integer(new Double(colText).intValue());

		if(col.intValue()<100)
		{
			// mHistoryFieldList maps the column number to the reflected BugEntry field that holds
			// it, and get reads that field from this entry.
			java.lang.reflect.Field fld=(java.lang.reflect.Field)MainMenu.mHistoryFieldList.get(col);
			Object obj=fld.get(traceEntry);
			if(obj!=null)
			{
				str=obj.toString();
				// An empty value on any entry after the first becomes [CLEARED], except for
				// descriptions; a null field stays empty.
				if(historyRow>0 && str.length()==0 && ! col.equals(MainMenu.DESCRIPTION))
				{
					str=Export.CLEARED_TEXT;
				}
			}

			// Date columns are reformatted with the user's history date format, and a null date
			// gives an empty cell.
			if(col.equals(MainMenu.DATELASTMODIFIED) || col.equals(MainMenu.ENTEREDDATE)
				|| col.equals(MainMenu.REQUESTEDDUEDATE)
				|| col.equals(MainMenu.ACTUALCOMPLETIONDATE))
			{
				if(obj==null)
					return("");

				str=ModifyBug.fixHistoryDate((Date)obj,user);
			}
		}
		else
		{
			BugManager bugManager=ContextManager.getBugManager(request);
			// User field values are read from the entry through getUserField with the zero-based
			// field index col-100.
			Object obj=traceEntry.getUserField(bug,col.intValue()-100);

			UserField uf=bugManager.getField(col.intValue()-100);

			// field type 11 holds several sub columns, 13 tracks a parent field
			if (uf!=null && uf.mType==11)
			{
			    try{
			    // The text after the first "." in the key selects the sub column, so "105.2" asks
			    // field 5 for sub column 2; errors go to ExceptionHandler and leave the value
			    // empty.
			    str=uf.customColumnValue(request,obj,Integer.parseInt(colText.substring(colText.indexOf(".")+1)),bug);

 			    }catch(Exception e)
 			    {
 			    	ExceptionHandler.handleException(e);
 			    }
			}
			else
			{
				if(obj!=null)
				{
					if(uf.mType==13)
					{
						// A parent-tracking field returns the parent's value instead of the value
						// stored on this entry.
						str=uf.getParentTrackFieldValue(request,bug);
					}
					else if(obj instanceof String)
					{
						str=obj.toString();
						if(historyRow>0 && str.length()==0)
							str=Export.CLEARED_TEXT;
					}
					else if(obj instanceof Long)
					{
						// Long values are taken as milliseconds since the epoch and shown with the
						// history date format.
						str=ModifyBug.fixHistoryDate(new java.util.Date(new Long(obj.toString()).longValue()),user);
					}
				}
			}
		}
		return str;
	}

	/********************************************************************
	 * formatEntryDescription
	 * Add the description of one history entry, with the
	 * description separator if requested
	 ********************************************************************/
	public static String formatEntryDescription(BugEntry traceEntry,
		java.text.SimpleDateFormat dateFormat, boolean descSep)
	{
		StringBuffer out=new StringBuffer();
	    String str=""+traceEntry.mDescription;

        // Blank or whitespace-only descriptions add nothing, not even a separator; any other
        // description ends with a newline and, when descSep is set, follows the separator from
        // MainMenu.getDescSep.
        if(str.trim().length()>0)
        {
			str=str+"\n";
			if(descSep)
			{
			    out.append(MainMenu.getDescSep(dateFormat,traceEntry));
			}
            out.append(str);
        }
        return out.toString();
	}



	/********************************************************************
	 * buildCsvRow
	 ******************************************************************/
	public static String buildCsvRow(Request request, BugStruct bug, Vector checkedVector,
		Hashtable checkboxes,Hashtable priorities,SimpleDateFormat dateFormat,
		UserProfile userProfile, boolean descSep)
	{
		// historyRow 1 makes the builder try the first history entry of the bug as passed in, and
		// an Entry ID position of 0 adds no Entry ID cell.
		return buildCsvRowWithHistory(request,bug,checkedVector,checkboxes,
				priorities,dateFormat,userProfile,descSep,1,0);
	}

	/********************************************************************
	 * buildCsvRowWithHistory
	 * historyRow counted from 1
	 * historyColumnIsEntryID is position of Entry ID column
	 ********************************************************************/
	public static String buildCsvRowWithHistory(Request request, BugStruct bug, Vector checkedVector,
		Hashtable checkboxes,Hashtable priorities,SimpleDateFormat dateFormat,
		UserProfile userProfile,boolean descSep, int historyRow,int historyColumnIsEntryID)
	{
		StringBuffer rb=new StringBuffer("");

		boolean convertForExcel=false;
		if("on".equals(request.mCurrent.get("convertForExcel")))
		   convertForExcel=true;

		// BugManager comes from the bug's own context, not from the request.
		BugManager bugManager=ContextManager.getBugManager(bug.mContextId);
		BugEntry traceEntry=null;
		try{
			// Read from the bug as passed in, before any reload. If its history is not loaded, the
			// lookup throws and traceEntry stays null; history columns and descriptions then list
			// every entry instead of one.
			traceEntry=(BugEntry)bug.mBugHistory.elementAt(historyRow-1);
		}catch(Exception e){}

		for(int i=0;i<checkedVector.size();i++)
		{
			try{
				// The comma goes first inside the try, so a column that fails later still leaves
				// an empty cell and the row keeps its width.
				if(rb.length()>0)
					rb.append(",");

				if(traceEntry!=null && historyRow>0 && historyColumnIsEntryID>0 &&
					(i==(historyColumnIsEntryID-1)))
				{
					// The entry number is written unquoted before column historyColumnIsEntryID-1,
					// matching the heading layout.
					rb.append(""+historyRow+",");
				}

				String key=(String)checkedVector.elementAt(i);
				Double d=new Double(key);
				Integer col=new Integer(d.intValue());


				String attrs=null;
				if(checkboxes!=null)
					attrs=(String)checkboxes.get("HistCheck"+key);

				// history columns and notes are taken from the history entries
				if( (attrs!=null && attrs.equals(key)) || MainMenu.NOTES.equals(col) )
				{
					// Reloads to get the history. With a single entry only that entry's value is
					// written; otherwise all entries are joined by newlines, each prefixed with
					// its 1-based number, as in "[1]Open" then "[2]Closed".
					bug=bugManager.loadBug(bug.mId);
					StringBuffer out=new StringBuffer("");
					if(traceEntry!=null)
					{
						out.append(getHistoryColumnValue(request,bug,key,userProfile,historyRow-1));
					}
					else
						for(int histIndex=0;histIndex<bug.mBugHistory.size();histIndex++)
						{
							if(histIndex>0)
								out.append("\n");

							BugEntry entry=(BugEntry)bug.mBugHistory.elementAt(histIndex);
	    	    			out.append("["+(histIndex+1)+"]");
							out.append(getHistoryColumnValue(request,bug,key,userProfile,histIndex));
						}

					rb.append("\"");
					rb.append(escapeCsvField(request,out.toString(),convertForExcel));
					rb.append("\"");
					// Frees the loaded history after each such column; the next history column
					// reloads the bug again.
					bug.clearBugEntries();
				}
				else
				{
					// ID and the numeric cells below are written without surrounding quotes, while
					// text cells are quoted.
					if(col.equals(MainMenu.ID))
						rb.append(escapeCsvField(request,Project.getUniqueProjectId(bug),convertForExcel));
					else if(col.equals(MainMenu.SUBJECT))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mSubject,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.ASSIGNEDTO))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mCurrentAssignedTo,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.ENTEREDDATE))
					{
					 	rb.append("\"");
					 	rb.append(escapeCsvField(request,dateFormat.format(bug.mDateEntered),convertForExcel));
						rb.append("\"");
					}
					else if(col.equals(MainMenu.ENTEREDBY))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mEnteredBy,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.PROJECT))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mProject,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.AREA))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mArea,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.VERSION))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mVersion,convertForExcel));
	                     rb.append("\"");
					}
					else if(col.equals(MainMenu.ENVIRONMENT))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mEnvironment,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.DATELASTMODIFIED))
					{
					 	rb.append("\"");
						rb.append(escapeCsvField(request,dateFormat.format(bug.mDateLastModified),convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.STATUS))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mCurrentStatus,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.PRIORITY))
					{
	                    rb.append("\"");
						// Priority numbers are looked up as strings in the priority table; an
						// unknown number gives an empty quoted cell.
						rb.append(escapeCsvField(request,(String)priorities.get(Integer.toString(bug.mPriority)),convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.FIRSTDESCRIPTION))
					{
						String value="";
						try
						{
							// reload to get first description, just in case the record
							// came from a tracker
							bug=bugManager.loadBug(bug.mId);
							value=bug.firstDescription(userProfile);
						}
						catch(Exception e)
						{
						}
	                    rb.append("\"");
						rb.append(escapeCsvField(request,value,convertForExcel));
	                    rb.append("\"");

	                    bug.clearBugEntries();
					}
					else if(col.equals(MainMenu.LASTDESCRIPTION))
					{
						String value="";
						try
						{
							// reload to get last description, just in case the record
							// came from a tracker
							bug=bugManager.loadBug(bug.mId);
							value=bug.lastDescription(userProfile);
						}
						catch(Exception e)
						{
						}
	                    rb.append("\"");
						rb.append(escapeCsvField(request,value,convertForExcel));
	                    rb.append("\"");

	                    bug.clearBugEntries();
					}
					else if(col.equals(MainMenu.DESCRIPTION))
					{
						// combine all history entries for this, just in case the record
						// came from a tracker
						StringBuffer descBuf=new StringBuffer();
						try
						{
							bug=bugManager.loadBug(bug.mId);

							// With a single entry only its description is written; otherwise every
							// entry's description is concatenated in stored history order.
							if(traceEntry!=null)
							{
								descBuf.append(formatEntryDescription(traceEntry,dateFormat,descSep));

							}
							else
								for(int k=0;k<bug.mBugHistory.size();k++)
								{
									BugEntry entry=(BugEntry)bug.mBugHistory.elementAt(k);
									descBuf.append(formatEntryDescription(entry,dateFormat,descSep));
	                            }

						}catch(Exception e){}
	                    rb.append("\"");
						rb.append(escapeCsvField(request,descBuf.toString(),convertForExcel));
	                    rb.append("\"");

	                    bug.clearBugEntries();
					}
					else if(col.equals(MainMenu.ATTACHMENTS))
					{
						// <BR> markers are stripped from the attachment text before it is quoted.
						String attachText=ModifyBug.getAttachText(""+bug.mId,bug.mContextId);
						rb.append("\"");
						rb.append(escapeCsvField(request,Util.replaceString(attachText,"<BR>",""),convertForExcel));
	                    rb.append("\"");
					}
					else if(traceEntry!=null && col.equals(MainMenu.NOTES))
					{
	                    rb.append("\"");
					    rb.append(escapeCsvField(request,(String)traceEntry.getTraceField(MainMenu.NOTES),convertForExcel));
	                    rb.append("\"");
	                }
					else if(col.equals(MainMenu.REQUESTEDDUEDATE))
					{
						String value="";
						// A missing due date or completion date gives an empty quoted cell.
						if(bug.mRequestedDueDate!=null)
							value=dateFormat.format(bug.mRequestedDueDate);
	                    rb.append("\"");
						rb.append(escapeCsvField(request,value,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.ACTUALCOMPLETIONDATE))
					{
						String value="";
						if(bug.mActualCompletionDate!=null)
							value=dateFormat.format(bug.mActualCompletionDate);
	                    rb.append("\"");
						rb.append(escapeCsvField(request,value,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.ESTIMATEDHOURS))
					{
						// Numbers are appended as Java prints them, without quotes.
						rb.append(bug.mEstimatedHours);
					}
					else if(col.equals(MainMenu.ACTUALHOURS))
					{
						rb.append(bug.mActualHours);
					}
					else if(col.equals(MainMenu.ELAPSEDTIME))
					{
						rb.append(BugManager.getElapsedTime(bug));
					}
					else if(col.equals(MainMenu.NOTIFYLIST))
					{
	                    rb.append("\"");
						rb.append(escapeCsvField(request,bug.mNotifyList,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.equals(MainMenu.REJECTEDCOUNT))
						rb.append(bug.mRejectedCount);
					else if(col.equals(MainMenu.PERCENTCOMPLETE))
						rb.append(bug.mPercentComplete);
					else if(col.equals(MainMenu.PARENT))
					{
						// The parent id is formatted the same way as the bug's own ID.
						String parentId=Project.getUniqueProjectId(bug.mParent,bug.mContextId);
						rb.append(escapeCsvField(request,parentId,convertForExcel));
					}
					else if(col.equals(MainMenu.LASTMODIFIEDBY))
					{
						rb.append(bug.mLastModifiedBy);
					}
					else if(col.equals(MainMenu.RANK))
					{
						rb.append(bug.getRank());
					}
					// special (negative) columns are rendered by RenderValueInterface
					else if (col.intValue()<0)
					{
						String val="";

						// get RenderValueInterface if it is passed in
						RenderValueInterface rvi=(RenderValueInterface)
							request.getAttributeOrDefaultAsObject("RenderValueInterface",null);

						if(rvi!=null)
						{
							// The interface renders the cell for column position i; without one
							// the cell is an empty quoted string.
							val=rvi.renderBugField(-1,request,bug,-1,null,checkedVector,
								checkboxes,priorities,
								dateFormat,-1,false,true,
								"",
								true, true,
								i);

						}
						rb.append("\"");
						rb.append(escapeCsvField(request,val,convertForExcel));
	                    rb.append("\"");
					}
					else if(col.intValue()>=100)
					{
						String val="";
						if(bug.mUserFields!=null)
						{
							// Keyed by the field index col-100 as an Integer, so column 104 reads
							// user field 4.
							Object temp=bug.mUserFields.get(new Integer(col.intValue()-100));
							UserField uf=bugManager.getField(col.intValue()-100);

							// field type 11 holds several sub columns, 13 tracks a parent field
							if (uf!=null && uf.mType==11)
							{
							    try{
							    val=uf.customColumnValue(request,temp,Integer.parseInt(key.substring(key.indexOf(".")+1)),bug);

							    }catch(Exception e)
							    {
							    	ExceptionHandler.handleException(e);
							    }
							}
							else
							{
								if(temp!=null)
								{
									if(uf.mType==13)
									{
										val=uf.getParentTrackFieldValue(request, bug);
									}
									else if(temp instanceof String)
										val=temp.toString();
									else if(temp instanceof Long)
										val=ModifyBug.fixDate(new java.util.Date(new Long(temp.toString()).longValue()),userProfile);
								}
							}
						}
						rb.append("\"");
						rb.append(escapeCsvField(request,val,convertForExcel));
	                    rb.append("\"");
					}

					/* if is a history record with an entryID, add fake column
					 * to make it easier to post-process into table.
					 */
					if(traceEntry!=null && historyRow>0 && historyColumnIsEntryID<0 &&
						i==checkedVector.size()+historyColumnIsEntryID)
					{
						// A negative historyColumnIsEntryID appends the entry number after column
						// size+value, so -1 places it after the last cell.
						rb.append(","+historyRow);
					}
				}
			}catch(Exception e)
			{
				// Failures are reported per column, and the row goes on with the next column.
				ExceptionHandler.handleException(e);
			}
		}
		rb.append("\n");

		return rb.toString();
	}

	/**
	 * Builds a tag name by turning spaces into hyphens and keeping only letters, digits and . , -
	 * _; "Due Date (x)" gives "Due-Date-x", and null gives an empty name.
	 */
	public static String toXmlTagName(String str)
	{
		StringBuffer out=new StringBuffer();

		for(int i=0;str!=null && i<str.length();i++)
		{
			char c=str.charAt(i);
            if(c==' ')
                out.append('-');
            else if(Character.isLetterOrDigit(c)||c=='.'||c==','||c=='-'||c=='_')
                out.append(c);

		}
		return out.toString();
	}

	/**
	 * Null gives an empty string; otherwise the object's toString result is escaped.
	 */
	public static String escapeXmlObject(Object o)
	{
		if(o==null)
			return "";

		return(escapeXml(o.toString()));
	}

	/**
	 * Replaces &, <, >, double and single quotes with entity references, and null gives an empty
	 * string.
	 */
	public static String escapeXml(String str)
	{
		StringBuffer out=new StringBuffer();

		for(int i=0;str!=null && i<str.length();i++)
		{
			char c=str.charAt(i);
			if(c=='&')
				out.append("&amp;");
			else if(c=='>')
				out.append("&gt;");
			else if(c=='<')
				out.append("&lt;");
			else if(c=='\"')
				out.append("&quot;");
			else if(c=='\'')
				out.append("&apos;");
			else if(c>127)
			{
				// Every character above 127 becomes a decimal character reference with a leading
				// zero, so a code point of 233 is written as "&#0233;"; the output stays pure
				// ASCII whatever the declared encoding.
				out.append("&#0"+(int)c+";");
			}
			else
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * The field name comes from the title table for columns below 100, and otherwise from the user
	 * field numbered col-100; buildXmlElement then wraps the value.
	 */
	public static String buildXmlColumnElement(Request request, Integer col, String value,
		int contextId)
	{
		String fieldName=null;
		if(col.intValue()<100)
		{
			fieldName=(String)MainMenu.mTitleTable.get(col);
		}
		else
		{
			UserField uf=ContextManager.getBugManager(contextId).getField(col.intValue()-100);
			if(uf!=null)
			{
				fieldName=uf.mName;
			}
		}
		return buildXmlElement(request, fieldName,value,contextId);
	}


	/********************************************************************
	 * buildXmlElement
	 ********************************************************************/
	public static String buildXmlElement(Request request, String fieldName, String value,
		int contextId)
	{
		// The strings table comes from the given context id, not from the request, so tag names
		// follow that context's substitutions.
		Hashtable strings=ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.STRINGS);
		// The substituted name is sanitised into a tag, so two columns with the same title produce
		// the same tag.
		String tagName=toXmlTagName(HttpHandler.subst(fieldName,request,strings));
		String escapedValue=escapeXml(value);

		// Each element is indented four spaces and ends with a newline.
		return new String("    <"+tagName+">"+escapedValue+"</"+tagName+">\n");
	}

	/********************************************************************
	 * buildBugXml
	 ********************************************************************/
	public static String buildBugXml(Request request, BugStruct bug, Vector checkedVector,
		Hashtable checkboxes,Hashtable priorities,SimpleDateFormat dateFormat,
		UserProfile userProfile, boolean descSep)
	{
		BugEntry traceEntry;
		String value;
		// Collects the keys of history columns; they are written after all other columns, in one
		// History block.
		Vector historyCheckedVector=new Vector();
		StringBuffer rb=new StringBuffer("");

		rb.append("  <bug>\n");

		BugManager bugManager=ContextManager.getBugManager(bug.mContextId);

		for(int i=0;i<checkedVector.size();i++)
		{
			try{
				String key=(String)checkedVector.elementAt(i);

				// Keys are parsed as plain integers here, so a key with a fraction throws, and
				// that column is reported and left out.
				Integer col=new Integer(key);

				String attrs=null;
				if(checkboxes!=null)
					attrs=(String)checkboxes.get("HistCheck"+key);

				// History-marked columns are only collected at this point; their values are
				// written per entry below.
				if(attrs!=null && attrs.equals(key))
					historyCheckedVector.addElement(key);
				else if(col.equals(MainMenu.ID))
					rb.append(buildXmlColumnElement(request,col,Project.getUniqueProjectId(bug),bug.mContextId));
				else if(col.equals(MainMenu.SUBJECT))
					rb.append(buildXmlColumnElement(request,col,bug.mSubject,bug.mContextId));
				else if(col.equals(MainMenu.ASSIGNEDTO))
					rb.append(buildXmlColumnElement(request,col,bug.mCurrentAssignedTo,bug.mContextId));
				else if(col.equals(MainMenu.ENTEREDDATE))
					rb.append(buildXmlColumnElement(request,col,dateFormat.format(bug.mDateEntered),bug.mContextId));
				else if(col.equals(MainMenu.ENTEREDBY))
					rb.append(buildXmlColumnElement(request,col,bug.mEnteredBy,bug.mContextId));
				else if(col.equals(MainMenu.PROJECT))
					rb.append(buildXmlColumnElement(request,col,bug.mProject,bug.mContextId));
				else if(col.equals(MainMenu.AREA))
					rb.append(buildXmlColumnElement(request,col,bug.mArea,bug.mContextId));
				else if(col.equals(MainMenu.VERSION))
					rb.append(buildXmlColumnElement(request,col,bug.mVersion,bug.mContextId));
				else if(col.equals(MainMenu.ENVIRONMENT))
					rb.append(buildXmlColumnElement(request,col,bug.mEnvironment,bug.mContextId));
				else if(col.equals(MainMenu.DATELASTMODIFIED))
					rb.append(buildXmlColumnElement(request,col,dateFormat.format(bug.mDateLastModified),bug.mContextId));
				else if(col.equals(MainMenu.STATUS))
					rb.append(buildXmlColumnElement(request,col,bug.mCurrentStatus,bug.mContextId));
				else if(col.equals(MainMenu.PRIORITY))
					rb.append(buildXmlColumnElement(request,col,(String)priorities.get(Integer.toString(bug.mPriority)),bug.mContextId));
				else if(col.equals(MainMenu.FIRSTDESCRIPTION))
				{
					String desc="";
					try
					{
						// reload to get first description, just in case the record
						// came from a tracker
						bug=bugManager.loadBug(bug.mId);
						desc=bug.firstDescription(userProfile);
					}
					catch(Exception e)
					{
					}
					rb.append(buildXmlColumnElement(request,col,desc,bug.mContextId));
					bug.clearBugEntries();
				}
				else if(col.equals(MainMenu.LASTDESCRIPTION))
				{
					String desc="";
					try
					{
						// reload to get last description, just in case the record
						// came from a tracker
						bug=bugManager.loadBug(bug.mId);
						desc=bug.lastDescription(userProfile);
					}
					catch(Exception e)
					{
					}
					rb.append(buildXmlColumnElement(request,col,desc,bug.mContextId));
					bug.clearBugEntries();
				}
				else if(col.equals(MainMenu.DESCRIPTION))
				{
					String str;
					String desc="";
					String descWithSep="";
					try
					{
						// reload to get all descriptions, just in case the record
						// came from a tracker
						bug=bugManager.loadBug(bug.mId);
						// Same layout as formatEntryDescription: blank descriptions are skipped,
						// and the others end with a newline and may be preceded by the separator.
						for(int k=0;k<bug.mBugHistory.size();k++)
						{
							BugEntry traceEntry2=(BugEntry)bug.mBugHistory.elementAt(k);

		                    descWithSep="";
		            	    str=""+traceEntry2.mDescription;

		                    if(str.trim().length()>0)
		                    {
		            			str=str+"\n";
		            			if(descSep)
		            			{
		            			    descWithSep+=MainMenu.getDescSep(dateFormat,traceEntry2);
		            			}
		                        desc+=descWithSep;
		                    	desc+=str;
		                    }
						}
					}
					catch(Exception e)
					{
					}
					rb.append(buildXmlColumnElement(request,col,desc,bug.mContextId));

					bug.clearBugEntries();
				}
				else if(col.equals(MainMenu.ATTACHMENTS))
				{
					value=ModifyBug.getAttachText(""+bug.mId,bug.mContextId);
					value=Util.replaceString(value,"<BR>","");
					rb.append(buildXmlColumnElement(request,col,value,bug.mContextId));
				}
				else if(col.equals(MainMenu.REQUESTEDDUEDATE))
				{
					value="";
					if(bug.mRequestedDueDate!=null)
						value=dateFormat.format(bug.mRequestedDueDate);
					rb.append(buildXmlColumnElement(request,col,value,bug.mContextId));
				}
				else if(col.equals(MainMenu.ACTUALCOMPLETIONDATE))
				{
					value="";
					if(bug.mActualCompletionDate!=null)
						value=dateFormat.format(bug.mActualCompletionDate);
					rb.append(buildXmlColumnElement(request,col,value,bug.mContextId));
				}
				else if(col.equals(MainMenu.ESTIMATEDHOURS))
				{
					rb.append(buildXmlColumnElement(request,col,Double.toString(bug.mEstimatedHours),bug.mContextId));
				}
				else if(col.equals(MainMenu.ACTUALHOURS))
				{
					rb.append(buildXmlColumnElement(request,col,Double.toString(bug.mActualHours),bug.mContextId));
				}
				else if(col.equals(MainMenu.ELAPSEDTIME))
				{
					rb.append(buildXmlColumnElement(request,col,""+BugManager.getElapsedTime(bug),bug.mContextId));
				}
				else if(col.equals(MainMenu.NOTIFYLIST))
				{
					rb.append(buildXmlColumnElement(request,col,bug.mNotifyList,bug.mContextId));
				}
				else if(col.equals(MainMenu.REJECTEDCOUNT))
				{
					rb.append(buildXmlColumnElement(request,col,""+bug.mRejectedCount,bug.mContextId));
				}
				else if(col.equals(MainMenu.PERCENTCOMPLETE))
				{
					rb.append(buildXmlColumnElement(request,col,Double.toString(bug.mPercentComplete),bug.mContextId));
				}
				else if(col.equals(MainMenu.PARENT))
				{
					// Unlike the CSV export, the parent is written as its raw number rather than
					// as a unique project id.
					rb.append(buildXmlColumnElement(request,col,Long.toString(bug.mParent),bug.mContextId));
				}
				else if(col.equals(MainMenu.LASTMODIFIEDBY))
				{
					rb.append(buildXmlColumnElement(request,col,bug.mLastModifiedBy,bug.mContextId));
				}
				else if(col.intValue()>=100)
				{
					String val="";
					if(bug.mUserFields!=null)
					{
						// Only String and Long values are exported; any other type gives an empty
						// element.
						Object temp=bug.mUserFields.get(new Integer(col.intValue()-100));
						if(temp instanceof String)
							val=temp.toString();
						else if(temp instanceof Long)
							val=ModifyBug.fixDate(new java.util.Date(new Long(temp.toString()).longValue()),userProfile);
					}
					rb.append(buildXmlColumnElement(request,col,val,bug.mContextId));
				}
			}catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

		if(historyCheckedVector.size()>0)
		{
			try{
				// Reloads once to get the full history for all collected columns; a failure is
				// reported, and the loop then uses whatever history the bug object holds.
				bug=bugManager.loadBug(bug.mId);
			}catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}

			StringBuffer history=new StringBuffer("");
			history.append("    <History>\n");

			for(int i=0;i<bug.mBugHistory.size();i++)
			{
				traceEntry=(BugEntry)bug.mBugHistory.elementAt(i);
				history.append("      <Entry>\n");
				// Entries are numbered from 1 in stored order, unlike the CSV history export,
				// which runs from last to first.
				history.append("        <Index>"+(i+1)+"</Index>\n");

				for(int j=0;j<historyCheckedVector.size();j++)
				{
					String key=(String)historyCheckedVector.elementAt(j);

					try{

						Integer col=new Integer(key);

						String fieldName="";
						String val="";
						Object temp;

						if(col.intValue()<100)
						{
							fieldName=(String)MainMenu.mTitleTable.get(col);
							java.lang.reflect.Field fld=(java.lang.reflect.Field)MainMenu.mHistoryFieldList.get(col);
							// Read through the reflected field as in getHistoryColumnValue, but
							// without the [CLEARED] substitution.
							temp=fld.get(traceEntry);
							if(temp!=null)
								val=temp.toString();

							if(col.equals(MainMenu.DATELASTMODIFIED) || col.equals(MainMenu.ENTEREDDATE)
								|| col.equals(MainMenu.REQUESTEDDUEDATE)
								|| col.equals(MainMenu.ACTUALCOMPLETIONDATE))
							{
								val=ModifyBug.fixHistoryDate((Date)temp,userProfile);
							}
							history.append("  "+buildXmlElement(request,fieldName,val,bug.mContextId));
						}
						else
						{
							UserField uf=bugManager.getField(col.intValue()-100);
							if(uf!=null)
							{
								fieldName=uf.mName;
							}
							// User field values are read per entry; Long values are shown as
							// history dates, and any other type gives an empty element.
							temp=traceEntry.getUserField(bug,col.intValue()-100);
							if(temp instanceof String)
								val=temp.toString();
							else if(temp instanceof Long)
								val=ModifyBug.fixHistoryDate(new java.util.Date(new Long(temp.toString()).longValue()),userProfile);

							history.append("  "+buildXmlElement(request,fieldName,val,bug.mContextId));
						}
					}catch(Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
				history.append("      </Entry>\n");
			}

			history.append("    </History>\n");
			rb.append(history.toString());
			// Releases the loaded history once the block is written.
			bug.clearBugEntries();
		}

		rb.append("  </bug>\n");
		return rb.toString();
	}


}
