/*
 * Imports test cases or steps from pasted text under the parent given by parentId. process reads
 * the text in one of three formats and calls createTestCase for each item found. createTestCase
 * builds the TestCase, attaches it to a parent module or test case, and stores both. A true result
 * means the test case limit was hit, and process then shows the limit error and stops.
 */
package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;

public class AutoImport implements Action
{
	/**
	 * These codes are matched against the submitted "dataFormat" value.
	 */
	private static int lineFormat = 1;
	private static int blockFormat= 2;
	private static int pairFormat= 3;

	public boolean createTestCase(Request inRequest, String inCommand, String inExpectedResult) throws Exception
	{
		// A blank command creates nothing and returns false, so blank lines never stop an import.
		if(inCommand.trim().length() == 0)
			return false;
		if(TestCaseManager.getInstance(inRequest).testCaseLimitHit())
			return true;
        // A missing or non-numeric parentId throws out of this method to the caller.
        int parentId = Integer.parseInt((String) inRequest.mCurrent.get("parentId"));

        TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
        TestCase tc = new TestCase();
        TestCase newValues = new TestCase();
		newValues.mLongDesc = inCommand;
		if(inExpectedResult != null && inExpectedResult.length() > 0)
			newValues.mExpectedResult = inExpectedResult;
		else
			newValues.mExpectedResult = "";
		newValues.mCreatedBy = inRequest.getAttribute("login");
		newValues.mCreateDate = new Date();
		tc.update(inRequest, newValues);
        // Each new item takes the next value of the "FTSCount" counter as its id.
        tc.mId =  (int)TestCaseManager.getInstance(inRequest).getGenericId("FTSCount");
        tc.mParentId = parentId;
        tcm.addTestCase(tc);

        // A module parent makes the item a test case and a test case parent makes it a step; if
        // neither exists, only the item itself is stored.
        if(tcm.getModule(parentId) != null)
        {
            Module module = tcm.getModule(parentId);
            module.addTestCase(tc);
            tcm.storeObject(module);
        }
        else   //TestStep
        {
        	if(tcm.getTestCase(parentId) != null)
        	{
	            TestCase testCase = tcm.getTestCase(parentId);
				testCase.addTestCase(tc);
				tcm.storeObject(testCase);
			}
        }

        tcm.storeObject(tc);
		return false;
	}

	public void process(Request inRequest)
	{
        if(TestCaseManager.checkNoAccess(inRequest, true))
        	return;

        if(TestCaseManager.getInstance(inRequest).testCaseLimitHit())
        {
            inRequest.mCurrent.put("page", "com.other.error");
            inRequest.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
			HttpHandler.getInstance().processChain(inRequest);
			return;
        }

        // Without "save" the request only fills the form header and breadcrumb below.
        if(inRequest.mCurrent.get("save") != null)
		{
			try
			{
				int format = Integer.parseInt((String)inRequest.getAttribute("dataFormat"));
				String data = (String)inRequest.mCurrent.get("text");

				BufferedReader reader = new BufferedReader(new StringReader(data));
				String inputLine;
				String savedLine = "";
				String savedValue = "";
				String savedExpectedResult = "";
				while ((inputLine = reader.readLine()) != null)
				{
					// Line format: every line becomes its own item with no expected result.
					if(format == lineFormat)
					{
						if(createTestCase(inRequest, inputLine, null))
						{
				            inRequest.mCurrent.put("page", "com.other.error");
            				inRequest.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
							HttpHandler.getInstance().processChain(inRequest);
							return;
						}
					}
					else if(format == blockFormat)
					{
						// Block format: non-blank lines are joined with no separator until a blank
						// line; for example, "a", "b", "" gives one item "ab".
						if(inputLine.trim().length() == 0)
						{//blank line, save previous block
							if(createTestCase(inRequest, savedLine, null))
							{
					            inRequest.mCurrent.put("page", "com.other.error");
            				    inRequest.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
								HttpHandler.getInstance().processChain(inRequest);
								return;
							}
							savedLine = "";
						}
						else
						{
							savedLine = savedLine + inputLine;
						}
					}
					else if(format == pairFormat)
					{
						// Pair format: one line is the command and the next is its expected
						// result; for example, "Open", "Opens" gives one item.
						if(savedLine.length() > 0)
						{
							if(createTestCase(inRequest, savedLine, inputLine))
							{
					            inRequest.mCurrent.put("page", "com.other.error");
            				    inRequest.mCurrent.put("errorMessage", "<SUB fFTSDemoMessage>");
								HttpHandler.getInstance().processChain(inRequest);
								return;
							}
							savedLine = "";
						}
						else
						{
							savedLine = inputLine;
						}
					}
				}
				// Flushes whatever is left over: a last block with no trailing blank line, or a
				// pair with no second line; the limit result is not checked here.
				createTestCase(inRequest, savedLine, null);

				inRequest.mCurrent.put("page", "selroria.fts.DetailRedirector");
				inRequest.mCurrent.put("id", inRequest.getAttribute("parentId"));
				HttpHandler.getInstance().processChain(inRequest);
				return;
			}
			catch(Exception e)
			{
				// On any failure the stack trace is printed and no page is set.
				e.printStackTrace();
				return;
			}
		}
		// The labels say "Case" when the parent is a module and "Step" otherwise.
		String casesOrSteps = "Step";
		if(TestCaseManager.getInstance(inRequest).getModule( Integer.parseInt((String)inRequest.getAttribute("parentId"))) != null)
			casesOrSteps = "Case";
		inRequest.mCurrent.put("pageHeader", "<SUB sFTSAutoImportTest" + casesOrSteps + "s>");
		inRequest.mCurrent.put("caseOrStep", "<SUB sFTSTest" + casesOrSteps + ">");
		inRequest.mLongTerm.put("breadCrumb", BreadCrumb.buildBreadCrumb(Integer.parseInt((String)inRequest.getAttribute("parentId")), inRequest, "&gt; <SUB sFTSAutoImportTest" + casesOrSteps + "s>"));
	}
}
