/*
 * Builds an HTML test-specification report for a test run, project, module or test case and, on
 * request, turns it into a Word or Excel download. process reads the id and type, decides between
 * row and column layout, and builds the option links and the table header. It then calls the
 * append method for the type. These methods recurse from projects to modules to test cases and sub
 * test cases, writing rows into one shared StringBuffer. When the source is a test run, the run is
 * passed down as a filter, so only its members appear and their results come from that run. The
 * table is stored as REPORT; an export also stores a complete raw HTTP response as RAW.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.MailManager;
import com.other.ModifyBug;
import com.other.Report;
import com.other.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

public class GenerateDocument implements Action
{

	public void process (Request request)
	{
		// The id parameter must be numeric; parseInt throws otherwise, including when the
		// parameter is absent.
		int id = Integer.parseInt((String) request.mCurrent.get("id"));

		String type = request.getAttribute("type");
		// The type is encoded so it can be repeated in the generated links.
		String typeParam = encodeParam(type);

		boolean asRows = false;
		// The layout choice is sticky: rowFormat sets a long-term flag, columnFormat clears it,
		// and with neither parameter the stored flag decides. Example: after one rowFormat
		// request, later requests without a format parameter still render rows.
		if (request.mCurrent.get("rowFormat") != null)
		{
			request.mLongTerm.put("FTS_REPORT_AS_ROWS", "1");
			asRows = true;
		}
		else if (request.mCurrent.get("columnFormat") != null)
		{
			request.mLongTerm.remove("FTS_REPORT_AS_ROWS");
			asRows = false;
		}
		else if (request.mLongTerm.get("FTS_REPORT_AS_ROWS") != null)
		{
			asRows = true;
		}


		// Each link repeats id and type, so the switched or exported report covers the same
		// object. The first link offers whichever layout is not currently in use.
		String menu = "";
		if (asRows)
		{
			menu += "<A HREF=\"<SUB URLADD>&page="
				+ "selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam
				+ "&columnFormat=1\"><SUB sFTSSwitchToColumn></a>";
		}
		else
		{
			menu += "<A HREF=\"<SUB URLADD>&page="
				+ "selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam
				+ "&rowFormat=1\"><SUB sFTSSwitchToRow></a>";
		}

		menu += "<br><A HREF=\"<SUB URLADD>&page="
			+ "selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam
			+ "&exportExcel=1\"><SUB sFTSExportExcel></a>";

		menu += "<br><A HREF=\"<SUB URLADD>&page="
			+ "selroria.fts.GenerateDocument&id=" + id + "&type=" + typeParam
			+ "&exportWord=1\"><SUB sFTSExportWord></a>";

		request.mCurrent.put("reportOptions", menu);

		String body = "";

		// Column layout has six columns (test case, action, expected result, result, info,
		// comment). Row layout has two, with the details in a nested table. The colspan of "6" or
		// "2" used for heading rows in the append methods matches these counts.
		String header = "<table style='border-collapse: collapse; border-bottom: 2px solid black; border-right: 2px solid black' cellpadding=3>";

		if (!asRows)
		{
			header += "\n<tr class=ftsTitle><td class=reportcell><NOBR><b><SUB sFTSTestCase></b></NOBR></td><td class=reportcell><b><SUB sFTSAction></b></td><td class=reportcell><b><SUB sFTSExpectedResult></b></td><td class=reportcell><b>Result</b></td><td class=reportcell><b><SUB sFTSInfo></b></td><td class=reportcell><b><SUB sFTSTestResultComment></b></td></tr>";
		}
		else
		{
			header += "\n<tr class=ftsTitle><td class=reportcell><NOBR><b><SUB sFTSTestCase></b></NOBR></td><td class=reportcell><b><SUB sFTSReportDetails></b></td></tr>";
		}

		StringBuffer buf = new StringBuffer(2000);
		// An unrecognised type leaves the buffer empty, so only the header is produced.
		if (type.equals("testrun"))
		{
			TestRun my_tr = TestCaseManager.getInstance(request).getTestRun(id);
			request.mCurrent.put("reportTitle","<SUB sFTSDocumentFor> " + my_tr);

			appendTestRun(buf, my_tr, asRows, request);
		}
		else if (type.equals("project"))
		{
			Project my_project = TestCaseManager.getInstance(request).getProject(id);
			request.mCurrent.put("reportTitle","<SUB sFTSDocumentFor> " + my_project);

			// Projects, modules and test cases are rendered unfiltered (null filter), unlike test
			// runs.
			appendProject(buf, my_project, asRows, request, null);
		}
		else if (type.equals("module"))
		{
			Module my_module = TestCaseManager.getInstance(request).getModule(id);
			request.mCurrent.put("reportTitle","<SUB sFTSDocumentFor> " + my_module);

			appendModule(buf, my_module, asRows, request, null);
		}
		else if (type.equals("testcase"))
		{
			TestCase my_tc = TestCaseManager.getInstance(request).getTestCase(id);
			request.mCurrent.put("reportTitle","<SUB sFTSDocumentFor> " + my_tc.toString(request));

			appendTestCase(buf, my_tc, asRows, request, null);
		}

		body += header + buf.toString();


		body += "\n</table>";

		// The export wraps the table in the loaded stylesheet plus cell borders. Each cell draws
		// its top and left edges and the table its bottom and right edges, which together form a
		// full grid.
		if (request.mCurrent.get("exportExcel") != null
				|| request.mCurrent.get("exportWord") != null)
		{
			// now generate stylesheet
			String style = Report.loadCssStyle(request,
				(String) ContextManager.getGlobalProperties(request).get("styleName"));

			String page = style.toString();

			page += "<style type=\"text/css\">";
			page += "TD.reportcell {border-top: 2px solid black; "
							+ "border-left: 2px solid black;"
							+ "}";

			page += "</style>";
			page += "<SUB sReportHead><b><SUB reportTitle></b><br><br>" + body + "<SUB sReportFoot>";


			// Notification links are populated before placeholder substitution, so the SUB tags in
			// the page are resolved to final text before it becomes the download body.
			MailManager.populateNotificationLinks(null, request);
			page = HttpHandler.subst(page,request,null);

			// Excel wins when both export flags are set; otherwise the default is Word with the
			// .doc extension.
			String ext = ".doc";
			String xlsOrWord;
			if (request.mCurrent.get("exportExcel") != null)
			{
				ext = ".xls";
				xlsOrWord = "application/vnd.ms-excel";
			}
			else
			{
				xlsOrWord = "application/msword";
			}

			// Content-Length is the character count of the substituted page.
			String raw = HttpHandler.HTTP_OK + "Content-Type: " + xlsOrWord + "\r\n"
				+ "Content-Disposition: attachment; filename=testspecdocument" + ext + "\r\n"
				+ "Content-Length: "
				+ page.length() + "\r\n\r\n" + page.toString();

			request.mCurrent.put("RAW", raw.toString());
		}

		// REPORT is set in every case, including when RAW is also set.
		request.mCurrent.put("REPORT", body);
	}

	/**
	 * Null gives "". Otherwise the value is form-encoded as UTF-8, so "test run" becomes
	 * "test+run". The catch also returns "", though UTF-8 is a charset every Java platform must
	 * support.
	 */
	private static String encodeParam(String value)
	{
		if (value == null)
		{
			return "";
		}
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	/**
	 * Walks all projects. For each project the run's test set includes, it writes a bold heading
	 * row across all columns and appends the project filtered by the run.
	 */
	private void appendTestRun(StringBuffer buf, TestRun in_tr,
			boolean asRows, Request request)
	{
		String cols = "6";

		if (asRows)
		{
			cols = "2";
		}

		Vector projects = TestCaseManager.getInstance(request).getProjects();

		for (int i = 0; i < projects.size(); i++)
		{
			Project my_project = ((Project)projects.elementAt(i));
			if (in_tr.belongsToTestSet(request, my_project.mId))
			{
				buf.append("\n<tr class=menurow2><td class=reportcell colspan="
				+ cols + "><b>"
				+ my_project.getLabelShort() + "</b></td>");
				appendProject(buf, my_project, asRows, request, in_tr);
			}
		}
	}

	/**
	 * A module is shown only if it passes the filter and has at least one test case or sub-module,
	 * so empty modules get no heading row.
	 */
	private void appendProject(StringBuffer buf, Project in_p,
			boolean asRows, Request request, TestRun in_filter)
	{
		String cols = "6";

		if (asRows)
		{
			cols = "2";
		}

		for (int i = 0; i < in_p.mModules.size(); i++)
		{
			// Appending to a StringBuffer turns the stored element into text whatever its type,
			// and parseInt then gives the numeric id.
			int id = Integer.parseInt((new StringBuffer().append(
				in_p.mModules.elementAt(i))).toString());

			Module my_module = TestCaseManager.getInstance(request).getModule(id);

			if (in_filter == null
					|| in_filter.belongsToTestSet(request, my_module.mId))
			{
				if ((my_module.mSubTestCases != null
							&& my_module.mSubTestCases.size() > 0)
						|| (my_module.mModules != null
								&& my_module.mModules.size() > 0))
				{
					buf.append("\n<tr class=menurow2><td class=reportcell colspan="
					+ cols + "><b>" + my_module.getLabelShort() + "</b></td>");


					appendModule(buf, my_module, asRows, request, in_filter);
				}
			}
		}
	}


	/**
	 * Direct test cases are written before sub-modules, and each sub-module follows its own
	 * heading row. Unlike appendProject, this writes a sub-module's heading even when it is empty.
	 * Sub-module ids that resolve to no module are skipped.
	 */
	private void appendModule(StringBuffer buf, Module in_module,
				boolean asRows, Request request,
				TestRun in_filter)
	{
		String cols = "6";

		if (asRows)
		{
			cols = "2";
		}

		for (int i = 0; i < in_module.mSubTestCases.size(); i++)
		{
			int id = Integer.parseInt((new StringBuffer().append(
				in_module.mSubTestCases.elementAt(i))).toString());

			TestCase my_tc = TestCaseManager.getInstance(request).getTestCase(id);

			if (in_filter == null
					|| in_filter.belongsToTestSet(request, my_tc.mId))
			{
				appendTestCase(buf, my_tc, asRows, request, in_filter);
			}
		}

		for (int i = 0; i < in_module.mModules.size(); i++)
		{
			int id = Integer.parseInt((new StringBuffer().append(
				in_module.mModules.elementAt(i))).toString());

			Module my_module = TestCaseManager.getInstance(request).getModule(id);

			if (my_module != null)
			{
				if (in_filter == null
						|| in_filter.belongsToTestSet(request, my_module.mId))
				{
					buf.append("\n<tr class=menurow2><td class=reportcell colspan="
					+ cols + "><b>" + my_module.getLabelShort() + "</b></td>");

					appendModule(buf, my_module, asRows, request, in_filter);
				}
			}
		}
	}

	private void appendTestCase(StringBuffer buf, TestCase in_tc,
			boolean asRows, Request request,
			TestRun in_filter)
	{

		// The delimiter separates the run count from the bug ids: a line break in column layout, a
		// comma in row layout.
		String delim = "<br>";

		if (asRows)
		{
			delim = ", ";
		}

		Hashtable properties = ContextManager.getGlobalProperties(0);

		String prefix = "";
		String suffix = "";

		// When disableTSFixDesc is set, the action and expected-result text are wrapped in
		// FORCE_HTML markers before escaping and fixDescription.
		if (properties.get("disableTSFixDesc") != null)
		{
			prefix = "<FORCE_HTML>";
			suffix = "</FORCE_HTML>";
		}

		// Leaf test cases get result details. Other test cases get a grouping row and then recurse
		// into their sub test cases.
		if (in_tc.isLeaf())
		{
			Vector result = TestCaseManager.getInstance(request).
								getTestResultsForTestCase(in_tc.mId);
			String status = "";
			String label = "<SUB sFTSTestResultNoRuns>";
			String comment = "";

			// With no results, status and comment stay empty and the info cell shows the no-runs
			// label.
			if (result != null && result.size() > 0)
			{
				// Element 0 is treated as the last run, and the bug lists of every result are
				// concatenated. Example: with three results where any have bugs, the info shows
				// the runs label with 3, then the delimiter, the bug label and all bug lists in
				// order.
				TestResult last = (TestResult) result.elementAt(0);
				String bugNumbers = "";
				for (int j = 0; j < result.size(); j++)
				{
					bugNumbers += TestRunDetail.getBugList(
						(TestResult)result.elementAt(j));
				}
				if (bugNumbers.length() > 0)
				{
					bugNumbers = delim + "<SUB sFTSBugIds>: " + bugNumbers;
				}

				label = "<SUB sFTSTestResultRuns>: " + result.size()
								+ bugNumbers;

				// With a run filter, status and comment come from that run's result for this test
				// case, and both stay empty if the run has none. Without a filter, element 0
				// supplies them, with the last-run label in front of the status.
				if (in_filter != null)
				{
					TestResult my_current = in_filter.getTestResult(in_tc.mId);
					if (my_current != null)
					{
						comment = my_current.mComments;
						status = my_current.mStatus;
					}
					else
					{
						comment = "";
					}
				}
				else
				{
					status = "<SUB sFTSTestResultLastRun>: " + last.mStatus;
					comment = last.mComments;
				}
			}

			buf.append("\n<tr class=menurow1><td class=reportcell><NOBR>" + in_tc.getLabelAndId()
					+ "</NOBR></td>");

			// Row layout nests a small table. The Result row appears only when a status exists,
			// and the comment row only when the comment is not blank.
			if (asRows)
			{
				buf.append("<td class=reportcell><table>"
					+ "<tr><td><b><SUB sFTSAction>:</b> </NOBR></td><td>"
					+ ModifyBug.fixDescription(ModifyBug.escapeHTML(
								prefix + in_tc.mLongDesc + suffix, request, false))
					+ "</td></tr><tr><td><NOBR><b><SUB sFTSExpectedResult>: </b></NOBR></td><td>"
					+ ModifyBug.fixDescription(ModifyBug.escapeHTML(
								prefix + in_tc.mExpectedResult + suffix, request, false))
					+ "</td></tr>");

				if (status.length() > 0)
				{
					buf.append("<tr><td><NOBR><b>Result: </b></NOBR></td><td>"
						+ status + "</td></tr>");
				}

				buf.append("<tr><td><NOBR><b><SUB sFTSInfo>: </b></NOBR></td><td>"
					+ label);

				if (comment != null && comment.trim().length() > 0)
				{
					buf.append("</td></tr><tr><td><NOBR><b><SUB sFTSTestResultComment>: </NOBR></b></td><td>"
						+ ModifyBug.fixDescription(
							ModifyBug.escapeHTML(
									comment, request, false)));
				}
				buf.append("</td></tr></table></td></tr>");
			}
			else
			{
				// Column layout writes five cells after the label: action, expected result,
				// status, info and comment.
				buf.append("<td class=reportcell>" +
						ModifyBug.fixDescription(
							ModifyBug.escapeHTML(
								prefix + in_tc.mLongDesc + suffix, request, false))
						+ "</td>"
						+ "<td class=reportcell>"
						+ ModifyBug.fixDescription(
							ModifyBug.escapeHTML(
								prefix + in_tc.mExpectedResult + suffix, request, false))
						+"</td><td class=reportcell>" + status + "</td>"
						+ "<td class=reportcell>" + label + "</td>"
						+ "<td class=reportcell>"
						+ ModifyBug.fixDescription(
							ModifyBug.escapeHTML(
								comment, request, false)) + "</td></tr>");
			}

		}
		else
		{
			// Non-leaf rows show only the action and expected result; in column layout the result
			// and info cells are left empty.
			if (asRows)
			{
				buf.append("\n<tr class=menurow2><td class=reportcell><NOBR>"
					+ in_tc.getLabelAndId() + "</NOBR></td>"
					+ "<td class=reportcell><table>"
					+ "<tr><td><b><SUB sFTSAction>:</b> </td><td>"
					+ ModifyBug.fixDescription(ModifyBug.escapeHTML(
							prefix +  in_tc.mLongDesc + suffix, request, false))
					+ "</td></tr><tr><td><b><SUB sFTSExpectedResult>: </b></td><td>"
					+ ModifyBug.fixDescription(ModifyBug.escapeHTML(
							prefix +  in_tc.mExpectedResult + suffix, request, false))
					+"</td></tr>"
					+ "</table></td></tr>");
			}
			else
			{
				buf.append("\n<tr class=menurow2><td class=reportcell><NOBR>"
					+in_tc.getLabelAndId() + "</NOBR></td>"
					+ "<td class=reportcell>"
					+ ModifyBug.fixDescription(ModifyBug.escapeHTML(
							prefix +  in_tc.mLongDesc + suffix, request, false))
					+ "</td><td class=reportcell>"
					+ ModifyBug.fixDescription(ModifyBug.escapeHTML(
							prefix +  in_tc.mExpectedResult + suffix, request, false))
					+"</td><td class=reportcell></td><td class=reportcell></td></tr>"
					);
			}
			// Children are filtered by the run in the same way as modules, and the recursion
			// continues through nested test steps.
			for (int i = 0; i < in_tc.mSubTestCases.size(); i++)
			{
				int id = Integer.parseInt((new StringBuffer().append(
					in_tc.mSubTestCases.elementAt(i))).toString());

				TestCase my_tc = TestCaseManager.getInstance(request).getTestCase(id);

				if (in_filter == null
						|| in_filter.belongsToTestSet(request, my_tc.mId))
				{
					appendTestCase(buf, my_tc, asRows, request, in_filter);
				}
			}
		}
	}
}
