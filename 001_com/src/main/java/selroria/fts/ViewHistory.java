/*
 * Renders the change history of a test-management object as HTML for a page template. process
 * reads the numeric id from the request and asks TestCaseManager for a module, a test case or
 * step, a project and a test run with that id. For each object found, it stores a title tag and a
 * table of its mHistory entries in req.mCurrent, and it puts a breadcrumb into mLongTerm. When
 * several lookups succeed, the later block overwrites the earlier values. putTestCaseHistory
 * builds the same test-case table for a given id. buildObjectHistory renders a per-entry listing
 * that shows only the field values that differ from the previous entry.
 */
package selroria.fts;

import com.other.Action;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.NewBug;
import com.other.Request;
import com.other.UserProfile;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewHistory implements Action
{


	/**
	 * All output is left in the request maps as text with <SUB ...> tags, which the template layer
	 * substitutes; the method returns nothing.
	 */
	public void process( Request req)
	{
		// Integer.parseInt throws NumberFormatException when the id attribute is missing or not a
		// number, so the action fails before any lookup.
		int				  id             = Integer.parseInt( req.getAttribute( "id"));
		UserProfile       demographic    = (UserProfile) req.mLongTerm.get( "userProfile");
		TestCaseManager   tcmgr          = TestCaseManager.getInstance( req);

		// The same id is tried against all four kinds of object; each block runs on its own and
		// overwrites historyType and historyTable when its object exists.
		Module module = tcmgr.getModule( id);
		if ( module != null)
		{
			Vector history = module.mHistory;
			req.mCurrent.put( "historyType", "<SUB sFTSModule>");
			StringBuffer table = new StringBuffer( "<table class=menu border=0 cellspacing=0>");
			table.append( "<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th><th><SUB sFTSModuleName></th>" );
			// Rows alternate between the classes menurow1 and menurow2: i % 2 + 1 gives 1 for i =
			// 0, 2 for i = 1 and 1 again for i = 2.
			for ( int i = 0; i < history.size(); ++i)
			{
				Module h  = (Module) history.elementAt(i);
				table.append( "<tr class=menurow" + (i % 2 + 1) + "><td>" + h.mCreatedBy + "</td><td>" + h.mCreateDate + "</td><td>" + ModifyBug.escapeHTML( h.mShortDesc, req, false) + "</td></tr>");
			}
			table.append( "</table>");
			req.mCurrent.put( "historyTable", table.toString());
		}


		TestCase test  = tcmgr.getTestCase( id);
		if ( test != null)
		{
			if ( test.isTestCase())
			{
				req.mCurrent.put( "historyType", "<SUB sFTSTestCase>");
			}
			else
			{
				req.mCurrent.put( "historyType", "<SUB sFTSTestStep>");
			}
			// For the same test, the block below writes historyTable again, so the value left in
			// mCurrent is the action and expected-result table built there.
			req.mCurrent.put( "historyTable", buildObjectHistory( req, test, demographic));
		}

		if ( test != null)
		{
			Vector history = test.mHistory;
			if ( test.isTestCase())
			{
				req.mCurrent.put( "historyType", "<SUB sFTSTestCase>");
			}
			else
			{
				req.mCurrent.put( "historyType", "<SUB sFTSTestStep>");
			}
			StringBuffer table = new StringBuffer( "<table class=menu border=0>");
			table.append( "<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th><th><SUB sFTSAction></th><th><SUB sFTSExpectedResult></th>" );
			for ( int i = 0; i < history.size(); ++i)
			{
				TestCase h  = (TestCase) history.elementAt(i);
				table.append( "<tr class=menurow" + (i % 2 + 1) + "><td>" + h.mCreatedBy + "</td><td>" + h.mCreateDate + "</td>");
				// Each text is HTML-escaped first, and fixDescription is then applied to the
				// escaped result.
				table.append( "<td>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( h.mLongDesc, req, false)) + "</td><td>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( h.mExpectedResult, req, false)) + "</td></tr>");
			}
			table.append( "</table>");
			req.mCurrent.put( "historyTable", table.toString());
		}


		Project project = tcmgr.getProject( id);
		if ( project != null)
		{
			Vector history = project.mHistory;
			req.mCurrent.put( "historyType", "<SUB sFTSProject>");
			StringBuffer table = new StringBuffer( "<table class=menu border=0 cellspacing=0>");
			table.append( "<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th><th><SUB sFTSProjectName></th>" );
			for ( int i = 0; i < history.size(); ++i)
			{
				Project h  = (Project) history.elementAt(i);
				table.append( "<tr class=menurow" + (i % 2 + 1) + "><td>" + h.mCreatedBy + "</td><td>" + h.mCreateDate + "</td><td>" + ModifyBug.escapeHTML( h.mProjectName, req, false) + "</td></tr>");
			}
			table.append( "</table>");
			req.mCurrent.put( "historyTable", table.toString());
		}

		TestRun testrun = tcmgr.getTestRun( id);
		if ( testrun != null)
		{
			Vector history = testrun.mHistory;
			req.mCurrent.put( "historyType", "<SUB sFTSTestRun>");
			StringBuffer table = new StringBuffer( "<table class=menu border=0 cellspacing=0>");
			table.append( "<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th><th><SUB sFTSTestRunName></th>" );
			for ( int i = 0; i < history.size(); ++i)
			{
				TestRun t  = (TestRun) history.elementAt(i);
				table.append( "<tr class=menurow" + (i % 2 + 1) + "><td>" + t.mCreatedBy + "</td><td>" + t.mCreateDate + "</td><td>" + ModifyBug.escapeHTML( t.mName, req, false) + "</td></tr>");
			}
			table.append( "</table>");
			req.mCurrent.put( "historyTable", table.toString());
		}

		// The breadcrumb suffix contains <SUB historyType>, so it shows whichever title the last
		// successful block stored.
		req.mLongTerm.put( "breadCrumb", BreadCrumb.buildBreadCrumb( id, req, " > <SUB historyType> <SUB sFTSHistory>"));
	}


	/**
	 * Builds the same table as the test-case block of process and stores it in req.mCurrent. The
	 * returned string is always empty, so callers must read the result from mCurrent. An id that
	 * is not a test case leaves mCurrent unchanged.
	 */
	public static String putTestCaseHistory( Request req, int testCaseId)
	{
		TestCaseManager   tcmgr        = TestCaseManager.getInstance( req);
		TestCase test  = tcmgr.getTestCase( testCaseId);

		if ( test != null)
		{
			Vector history = test.mHistory;
			if ( test.isTestCase())
			{
				req.mCurrent.put( "historyType", "<SUB sFTSTestCase>");
			}
			else
			{
				req.mCurrent.put( "historyType", "<SUB sFTSTestStep>");
			}
			StringBuffer table = new StringBuffer( "<table class=menu border=0>");
			table.append( "<tr class=ftsheader><th><SUB sColumnLastModifiedBy></th><th><SUB sColumnDateLastModified></th><th><SUB sFTSAction></th><th><SUB sFTSExpectedResult></th>" );
			for ( int i = 0; i < history.size(); ++i)
			{
				TestCase h  = (TestCase) history.elementAt(i);
				table.append( "<tr class=menurow" + (i % 2 + 1) + "><td>" + h.mCreatedBy + "</td><td>" + h.mCreateDate + "</td>");
				table.append( "<td>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( h.mLongDesc, req, false)) + "</td><td>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( h.mExpectedResult, req, false)) + "</td></tr>");
			}
			table.append( "</table>");
			req.mCurrent.put( "historyTable", table.toString());
		}
		return "";
	}


	/**
	 * Returns the HTML and does not write to mCurrent. object supplies both the history vector and
	 * the class whose public fields are read from every entry. demographicData formats the history
	 * dates and user-type custom fields.
	 */
	public static String buildObjectHistory( Request req, TestSpecObject object, UserProfile demographicData)
	{
		StringBuffer       history        = new StringBuffer("");
		ContextManager.getConfigInfo( req);
		BugManager         mgr            = ContextManager.getBugManager( req);

		// order is fixed at 1, which selects the newest-first heading and makes every entry be
		// inserted rather than appended.
		int order = 1;

		ContextManager.getGlobalProperties( req);

		history.append( "<DIV id=HISTORY style=\"display: block;\">\n");
		history.append( "<A id=\"HISTORY_TOP\"></A>\n<P></P>");

		history.append( "<TABLE class=title cellpadding=0 cellspacing=4>\n");
		history.append( "<TR>");
		history.append( "<TD align=left><h2>");
		if ( order == 1)
		{
			history.append( "<SUB sHistoryNewest>");
		}
		else
		{
			history.append( "<SUB sHistoryOldest>");
		}
		history.append( "</h2></TD>" );
		history.append( "<TD class=input align=right>");
		req.getAttribute( "page");

		history.append( "</TD>");
		history.append( "</TR></TABLE>\n\n");

		history.append( "<DIV id=HISTORY_INNER >\n");
		// here marks the offset just after the inner DIV opening. Inserting every entry at this
		// same offset reverses their order, so entries 0, 1 and 2 end up as 2, 1, 0.
		int here = history.length();
		StringBuffer butts = new StringBuffer();

		Vector historyOfBug = object.getHistory();
		String revHistory = "traceback";
		Hashtable historytree = new Hashtable();
		// fields maps a field key to the value seen in the previous entry, so each entry lists
		// only values that differ from the one before it.
		Hashtable fields      = new Hashtable();
		for (int i = 0; i < historyOfBug.size(); ++i)
		{
			StringBuffer myhistory = new StringBuffer();
			TestSpecObject o    = (TestSpecObject) historyOfBug.elementAt( i);
			String color        = "history1";
			// Even entries get history2 and odd ones history1, so adjacent entries alternate
			// classes.
			if ( i % 2 == 0)
			{
				color        = "history2";
			}

			myhistory.append( "<table class=" + color + " border=0 cellpadding=0 cellspacing=4>\n");

			if ( !revHistory.startsWith( "quick") && !revHistory.startsWith( "normal"))
			{
				myhistory.append("<TR>");

				// anchor into history
				myhistory.append( "<A id=\"HISTORY_" + i + "\"></A>");


				// The visible number is i + 1, so the first entry in the vector is labelled [1]
				// even though it is placed last on the page.
				myhistory.append( "<TD class=label>[" + (i + 1) + "]&nbsp;<SUB sDateModified>:</TD><TD class=in><DIV class=in>" + ModifyBug.fixHistoryDate( o.getModified(), demographicData) + "</DIV></TD>");
				myhistory.append( "<TD class=label><SUB sModifiedBy>:</TD><TD class=in><DIV class=in>" + UserProfile.getTagString(  o.getModifiedBy(), mgr.mContextId) + "</DIV></TD>");
				myhistory.append( "</TR>\n");
			}

			StringBuffer mondo = new StringBuffer();
			StringBuffer send  = new StringBuffer();
			String newline     = "";
			try
			{
				// Field names are resolved on the class of object rather than of each entry o, and
				// are then read from o by reflection.
				Class          mclass = (Class) object.getClass();

				for (int j = 0; j < ProjectList.mHistoryFields.size(); ++j)
				{
					Integer fieldNum = (Integer) ProjectList.mHistoryFields.elementAt( j);
					// Numbers with no name in mFieldNameTable are skipped, as are names that
					// getField cannot find as a public field.
					if ( ProjectList.mFieldNameTable.get( fieldNum) != null)
					{
						Field f = null;
						try
						{
							f = (Field) mclass.getField( (String) ProjectList.mFieldNameTable.get( fieldNum));
						}
						catch( Exception e)
						{
							continue;
						}
						Object fld = f.get( o);
						if ( fld != null)
						{
							String fldval = fld.toString();
							String fldrev = (String) fields.get( fieldNum);
							String xarrow = "";
							// A field is shown when it first becomes non-empty or when it differs
							// from the remembered value; for example, values A, A, B across three
							// entries show A in the first entry and B in the third.
							if (( fldrev == null && fldval.length() > 0) || ( fldrev != null && !fldrev.equals( fldval + "")))
							{
								String rval = "";
								// Attachments are remembered as an empty string after being shown,
								// so any later non-empty attachment value counts as changed and
								// appears again. An empty attachment value skips both the row and
								// the update of fields.
								if ( ProjectList.ATTACHMENTS.equals( fieldNum))
								{
									if ( fldval.length() == 0)
										continue;
									String s = fldval;
									rval = xarrow + "<font color=black>" + ModifyBug.escapeHTML( s, req, false) + "</font>";
								}
								else
								{
									if ( revHistory.equals( "detailedTraceback"))
									{
										rval  = xarrow + "<font color=gray>";
										if ( fldrev == null || fldrev.length() == 0)
											rval += "\"\"";
										else
											rval += ModifyBug.fixDescription( ModifyBug.escapeHTML( fldrev, req, false));
										rval += "</font>";

										String text = "<SUB sTraceChangedTo>";
										if ( text.length() == 0)
										{
											text = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceChangedTo>\">";
										}
										rval += "&nbsp;&nbsp;" + text + "&nbsp;&nbsp;";
									}
									if ( fldval == null || fldval.length() == 0)
										rval += xarrow + "\"\"";
									else
										rval += xarrow + "<font color=black>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( fldval, req, false)) + "</font>";
								}

								// fixDescription and separateTextForNotifications run once more on
								// the assembled cell, after each value inside it was already
								// escaped.
								rval = NewBug.separateTextForNotifications( req, ModifyBug.fixDescription( rval));
								String title = (String) ProjectList.mTitleTable.get( fieldNum);
								mondo.append( "<TR><TD class=label>" + title + ": </TD><TD class=remainder valign=top>");
								mondo.append( rval + "</TD></TR>\r\n");
								if ( ProjectList.ATTACHMENTS.equals( fieldNum))
									fldval = "";
							}
							// The value is remembered even when no row was written, which keeps
							// unchanged values from reappearing in later entries.
							fields.put( fieldNum, fldval);
						}
					}
				}

				// custom fields, remembered under their id + 100
				if ( o.getCustomFields() != null)
				{
					Enumeration e = TestCaseManager.getInstance( req).getCustomFields().elements();
					while ( e.hasMoreElements())
					{
						CustomField customField = (CustomField) e.nextElement();
						Object val      = o.getCustomField( customField);
						if ( val != null)
						{
							// For example, custom field 3 compares against the key 103 written for
							// the previous entry.
							String fldrev = (String) fields.get( new Integer( customField.mId + 100));

							// The change test compares this converted display text, not the raw
							// value.
							String fldval = ModifyBug.convertUserField( req, demographicData, customField, val);

							String rval = "";
							String xarrow = "";
							// For type 8, the raw value picks the label: "on" gives
							// sCheckboxChecked and anything else gives sCheckboxUnchecked. subst
							// resolves the tag, so the remembered text is the resolved label.
							if ( customField.mType == 8)
							{
								if ( val.toString().equals( "on"))
									fldval = "<SUB sCheckboxChecked>";
								else
									fldval = "<SUB sCheckboxUnchecked>";
								fldval = HttpHandler.subst( fldval, req, null);
							}
							// Comment and cumulative fields skip the change test, so every entry
							// with non-empty text gets a row. An empty value is skipped without
							// updating fields.
							if ( customField.mCommentField || customField.mCumulative)
							{
								if ( fldval.length() == 0)
									continue;
								String s = fldval;
								rval = xarrow + "<font color=black>" + ModifyBug.escapeHTML( s, req, false) + "</font>";
								mondo.append( "<TR><TD class=label>" + customField.mName + ": </TD><TD class=remainder valign=top>");
								mondo.append( NewBug.separateTextForNotifications( req, ModifyBug.fixDescription( rval)) + "</TD></TR>\r\n");
							}
							else if (( fldrev == null && fldval.length() > 0) || ( fldrev != null && !fldrev.equals( fldval + "")))
							{
								if ( revHistory.equals( "detailedTraceback"))
								{
									rval  = xarrow + "<font color=gray>";
									if ( fldrev == null || fldrev.length() == 0)
										rval += "\"\"";
									rval += "</font>";

									String text = "<SUB sTraceChangedTo>";
									if ( text.length() == 0)
									{
										text = "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\" border=0 alt=\"<SUB sTraceChangedTo>\">";
									}
									rval += "&nbsp;&nbsp;" + text + "&nbsp;&nbsp;";
								}
								if ( fldval == null || fldval.length() == 0)
									rval += xarrow + "\"\"";
								else
									rval += xarrow + "<font color=black>" + ModifyBug.escapeHTML( fldval, req, false) + "</font>";
								mondo.append( "<TR><TD class=label>" + customField.mName + ": </TD><TD class=remainder valign=top>");
								mondo.append( NewBug.separateTextForNotifications( req, ModifyBug.fixDescription( rval)) + "</TD></TR>\r\n");
							}
							fields.put( new Integer( customField.mId + 100), fldval);
						}
					}
				}
			}
			catch ( Exception e)
			{
				// An exception stops reading the remaining fields of this entry, but rows gathered
				// before it are kept and the entry is still added.
				ExceptionHandler.handleException( e);
			}

			// The substring matches both traceback and detailedTraceback, so in either mode the
			// change rows are wrapped in a view table.
			if ( revHistory.indexOf( "raceback") >= 0)
				myhistory.append( "<TR class=" + color + ">" + "<td class=in colspan=3>" + "<table class=view>" + mondo.toString() + "</table>" + "</td></TR>\n");

			myhistory.append( "</table>\n");

			// Inserting at here gives newest-first output when the vector is oldest-first;
			// appending would keep vector order.
			if ( order == 1)
				history.insert( here, myhistory.toString());
			else
				history.append( myhistory.toString());

		}

		// Closes HISTORY_INNER and then HISTORY, both opened at the start.
		history.append( "</DIV>\n</DIV>\n");
		return history.toString();
	}
}
