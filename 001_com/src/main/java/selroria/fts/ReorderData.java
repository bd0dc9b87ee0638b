/*
 * Moves one child id within its parent's ordered list of child ids, saves the parent, and forwards
 * the request to DetailRedirector for the parent's id. The parent id is tried first as a test
 * case, then as a module, then as a project.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Vector;

public class ReorderData implements Action
{
	public ReorderData() { }

	public static final String REORDER_FROM = "REORDER_FROM";

	/**
	 * Finds the first element equal to childId (the elements must be Strings) and records its
	 * original index under REORDER_FROM. TOP, UP, DOWN and BOTTOM then move it, while a move at a
	 * boundary or an unknown action leaves the list unchanged. The method returns whether the id
	 * was found; for example, UP on c in [a,b,c] gives [a,c,b] with REORDER_FROM "2".
	 */
	public static boolean reorder(Request req, Vector tcs, String childId, String action)
	{
		boolean found = false;
		// The !found test stops the loop after the first match, so if an id appears twice only its
		// first copy moves.
		for (int c = 0; c < tcs.size() && !found; c++)
		{
			String tcid = (String)tcs.elementAt(c);
			if (tcid.equals(childId))
			{
				found = true;
				req.mCurrent.put(REORDER_FROM, c + "");
				if ("TOP".equals(action) && c != 0)
				{
					tcs.removeElementAt(c);
					tcs.insertElementAt(tcid, 0);
				}
				else if ("UP".equals(action) && c != 0)
				{
					tcs.removeElementAt(c);
					tcs.insertElementAt(tcid, c-1);
				}
				else if ("DOWN".equals(action) && c+1 < tcs.size())
				{
					// DOWN swaps the element with its neighbour, while the other actions remove it
					// and reinsert it.
					Object temp = tcs.elementAt(c+1);
					tcs.setElementAt(tcs.elementAt(c), c+1);
					tcs.setElementAt(temp, c);
				}
				else if ("BOTTOM".equals(action) && c != tcs.size()-1)
				{
					tcs.removeElementAt(c);
					tcs.addElement(tcid);
				}
			}
		}
		return found;
	}

	public void process(Request req)
	{
		// A parentId that is missing or not numeric makes parseInt throw before anything changes.
		int parentId = Integer.parseInt((String)req.mCurrent.get("parentId"));
		String childId = (String)req.mCurrent.get("childId");
		String action = (String)req.mCurrent.get("action");
		TestCase tc = TestCaseManager.getInstance(req).getTestCase(parentId);
		Module mod = null;
		Project proj = null;
		Vector tcs = null;
		if (tc != null)
		{
			tcs = tc.mSubTestCases;
		}
		else
		{
			mod = TestCaseManager.getInstance(req).getModule(parentId);				
			if (mod != null)
			{
				// Under a module parent, the child's type decides whether the module list or the
				// test case list is reordered.
				TestSpecObject tco = TestCaseManager.getInstance(req).getObject(Integer.parseInt(childId));
				if (tco.getType() == "module")
				{
					tcs = mod.mModules;
				}
				else
				{
					tcs =  mod.mSubTestCases;
				}
			}
			else
			{
				// If the id is neither a test case nor a module, it must name an existing project.
				proj = TestCaseManager.getInstance(req).getProject(parentId);				
				tcs = proj.getModules();
			}
		}

		// The result is ignored, so the parent is stored and the redirect happens even when the
		// child is not found.
		reorder(req, tcs, childId, action);
	try
	{
		if (mod != null)
		{
			TestCaseManager.getInstance(req).storeObject(mod);
		}
		else if (proj != null)
		{
			TestCaseManager.getInstance(req).storeObject(proj);
		}
		else
		{
			TestCaseManager.getInstance(req).storeObject(tc);
		}
	}
	catch (Exception ex)
	{
		// A failed store is only logged, and the redirect below still runs.
		ExceptionHandler.handleException(ex);
	}
		
		req.mCurrent.put("id", "" + parentId);
		req.mCurrent.put("page", "selroria.fts.DetailRedirector");
		HttpHandler.getInstance().processChain(req);

	}
}
