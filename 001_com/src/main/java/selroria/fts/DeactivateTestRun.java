/*
 * Ends the active test run kept in long-term state. It shows a link to that run, clears the three
 * related long-term entries and forwards to the project list; with no active run it only sets a
 * "No Test Run Deactivated" message.
 */
package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class DeactivateTestRun implements Action
{
	public void process(Request inRequest)
	{
		deactivateTestRun(inRequest);
	}

	public static void deactivateTestRun(Request inRequest)
	{
		TestRun tr = (TestRun)inRequest.mLongTerm.get("testrun");
		if(tr != null)
		{
			inRequest.mCurrent.put("testRunContext", "<br><SUB sFTSTestRun> Deactivated: <A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id=" + tr.mId + "\">" + tr + "</A><br><br>");
			inRequest.mCurrent.put("page", "selroria.fts.ProjectList");
			// Removing these entries means later requests no longer see an active test run.
			inRequest.mLongTerm.remove("testRunContext");
			inRequest.mLongTerm.remove("testrun");
			inRequest.mLongTerm.remove("testrun-testset");
			HttpHandler.getInstance().processChain(inRequest);
		}
		else
		{
			inRequest.mCurrent.put("deactivated", "No Test Run Deactivated");
		}
	}
}
