/*
 * Handles the test-set link options for the test run held in long-term session state. "showAll"
 * and "showTestSet" only switch the view flag and link. "add" and "remove" change the run's test
 * set by the parsed id and then store the run. Every path then continues the handler chain with
 * the page taken from tsorigpage.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

public class TestSetOptions implements Action	{
	public void process(Request request)	{
		TestRun testRun = (TestRun)request.mLongTerm.get("testrun");
		String sOption = request.getAttribute("option");
		request.mCurrent.put("page", request.getAttribute("tsorigpage"));

		boolean bDone = false;
		// check for TestSet view
		if (sOption.equals("showAll"))	{
			disableTestSetView( request );
			bDone = true;
		}
		// check for TestSet view
		if (sOption.equals("showTestSet"))	{
			enableTestSetView( request );
			bDone = true;
		}

		int nId = -1;
		// The view toggles clear testRun below, so no test-set change or store happens for them.
		if (!bDone)	{
			try	{nId = Integer.parseInt(request.getAttribute("id"));}
			catch (Exception e)	{ExceptionHandler.handleException(e); testRun = null;}
		}
		else
			testRun = null;

		if (testRun != null)	{
			if (sOption.equals("add"))	{
				if (testRun.mTestSet.isEmpty())
					disableTestSetView( request );
				testRun.addToTestSet(request, nId);
			}
			else if (sOption.equals("remove"))	{
				testRun.excludeFromTestSet(request, nId);
				// After the last member is removed, the test run context is restored through
				// TestRunDetail.
				if (testRun.mTestSet.isEmpty())
					TestRunDetail.setTestRunContext( request );
			}

			TestCaseManager manager = TestCaseManager.getInstance(request);
			try	{manager.storeObject(testRun);}
			catch (Exception e)	{ExceptionHandler.handleException(e);}
		}

		HttpHandler.getInstance().processChain( request );
	}

	public static void enableTestSetView(Request request)
	{
		request.mLongTerm.put("testrun-testset", "1");
		// The link offers the opposite choice: while the test set is shown, it links to showAll.
		// The SUB placeholders are left in the string.
		request.mLongTerm.put("testSetShow", "[<a "
				+"href=\"<SUB URLADD>&page=selroria.fts.TestSetOptions"
				+"&tsorigpage=<SUB page>"
				+"&id=<SUB id>"
				+"&option=showAll\">Showing Test Set</a>]");
	}

	public static void disableTestSetView(Request request)
	{
		request.mLongTerm.remove("testrun-testset");
		request.mLongTerm.put("testSetShow", "[<a "
				+"href=\"<SUB URLADD>&page=selroria.fts.TestSetOptions"
				+"&tsorigpage=<SUB page>"
				+"&id=<SUB id>"
				+"&option=showTestSet\">Showing All Test Cases</a>]");
	}

	public static boolean isTestSetViewActive(Request request) {
		return request.mLongTerm.get("testrun-testset") != null;
	}
}
