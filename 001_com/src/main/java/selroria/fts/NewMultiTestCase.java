/*
 * Creates several test cases or steps from one form. Without a "save" parameter, it renders ten
 * numbered input blocks, of which only the first is visible. With "save", it walks
 * longDescription1, longDescription2, and so on, saving each non-empty block through
 * EditTestCase.saveTestCase with its index as the field suffix, then forwards to DetailRedirector
 * for the parent. The test case limit is checked on entry and again before each save.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserProfile;

public class NewMultiTestCase implements Action 
{
	public void process(Request request)
	{
		if (TestCaseManager.checkNoAccess(request, true))
			return;
		// When the limit is reached, the request is forwarded to the error page instead of the
		// form or the save loop.
		if (TestCaseManager.getInstance(request).testCaseLimitHit())
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
			HttpHandler.getInstance().processChain(request);
			return;
		}
		if(request.mCurrent.get("save") != null)
		{
			boolean done = false;
			int i = 1;
			// The loop stops at the first index with no longDescription parameter. An empty
			// description is skipped without stopping it; for example, filled 1, empty 2 and
			// filled 3 save 1 and 3.
			do
			{
				if(request.mCurrent.get("longDescription"+i) == null)
				{
					done = true;
				}
				else if (request.mCurrent.get("longDescription"+i).toString().length() > 0)
				{
					if (TestCaseManager.getInstance(request).testCaseLimitHit())
					{
						request.mCurrent.put("page", "com.other.error");
						request.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
						HttpHandler.getInstance().processChain(request);
						return;
					}
					// A failing save is logged and the loop continues with the next index.
					try
					{
						EditTestCase.saveTestCase(request, i+"");
					}
					catch(Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
				i++;
			}while(!done);
			request.mCurrent.put("page", "selroria.fts.DetailRedirector");
			request.mCurrent.put("id", ""+request.mCurrent.get("parentId"));
			HttpHandler.getInstance().processChain(request);
		}
		else
		{
			String stepType = "Step";
			int parentId = Integer.parseInt(request.getAttribute("parentId"));
			// A parent that resolves to a module produces "Case" labels; any other parent produces
			// "Step" labels.
			if (TestCaseManager.getInstance(request).getModule(parentId) != null)
				stepType = "Case";
			request.mCurrent.put("breadCrumb", BreadCrumb.buildBreadCrumb(parentId, request, "&gt; <SUB sFTSNewTest"+stepType+">"));
			StringBuffer testCaseTable = new StringBuffer("");
			
			TestCase newTC = new TestCase();
			
			// Blocks 2 to 10 start with display:none, and only block 1 shows its add image. The
			// addTestCase script presumably reveals later blocks.
			for (int i = 1; i <= 10; i++)
			{
				String javascriptStyle = "";
				String hideChildren = " style=\"visibility: hidden;\"";
				if (i > 1)
				{
					javascriptStyle = " style=\"display: none;\"";
				}
				if (i == 1)
				{
					hideChildren = "";
				}
				testCaseTable.append("<table" + javascriptStyle + " id=testCaseTitle"+i+" class=ftsTitle><tr><td><SUB sFTSNewTest" +stepType+"></td>"
					+ "</tr></table><table" + javascriptStyle + " id=testCase"+i+" class=info>");
				testCaseTable.append("<tr><td class=label><SUB sFTSAction>:</td><td class=input colspan=3><textarea class=formInput name=\"longDescription"+i+"\" cols=80 rows=3></textarea></td></tr>");
				testCaseTable.append("<tr><td class=label><SUB sFTSExpectedResult>:</td><td class=input colspan=3><textarea class=formInput name=\"expectedResult"+i+"\" cols=80 rows=3></textarea></td></tr>\n");
				testCaseTable.append("\n<SUB customFields"+i+">");
				testCaseTable.append("\n<SUB attachments"+i+">");
				testCaseTable.append("<tr><td class=label colspan=4><span "+hideChildren+" id=\"addTestCaseImage" + i + "\"><img src=\"com/other/add.gif\" onclick=\"addTestCase();\"> <SUB sFTSAddTest" + stepType + "></span>" + "</td></tr>\n");
				testCaseTable.append("</table>");
				
				// FIELD_PREFIX is set per block so each block's custom rows render with that
				// block's index. It is removed afterwards so it does not affect other rendering in
				// this request.
				request.mCurrent.put(ConfigInfo.FIELD_PREFIX, "tc"+i+"field");
				request.mCurrent.put("customFields"+i, CustomField.getCustomRows(request, newTC, false, null));
				EditModule.renderAttachmentsIndexed(request, null, false, i);
				request.mCurrent.remove(ConfigInfo.FIELD_PREFIX);
			}
			request.mCurrent.put("testCaseTable", testCaseTable.toString());
			UserProfile tp = (UserProfile) request.mLongTerm.get("userProfile");
			request.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(tp).toPattern());
		}
	}
}
