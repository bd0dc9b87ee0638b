package selroria.fts;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.IHookable;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Records the results posted from the test case table of ModuleDetail into the active test run,
 * then shows the page of "fromId" again.
 *
 * A result button is named "TC<id>_<result>" for one test case, or "bulk<result>" for every test
 * case whose "check<id>" box is ticked (AdminResult.buildResultButtons). The comment comes from
 * "comment<id>" or "bulkComment", the bug action of one test case from "resultAction<id>"
 * (getStatusButtons).
 *
 * To create a bug for a result the new bug form is shown with this object as the session's
 * "submitHook"; SubmitBug calls callHook once the bug is saved, which links the bug to the result.
 */
public class SetTestResults implements Action, IHookable
{
	/** values of the bug action for a result */
	public static final String NO_ACTION = "none";
	public static final String CREATE_BUG = "create";
	public static final String UPDATE_BUGS = "update";

	// kept for callHook while the new bug form is open
	private TestRun mTestRun = null;
	private TestResult mResult = null;
	private String mFromId = null;

	public void process(Request inRequest)
	{
		// Without access nothing is recorded and no page is shown here.
		if (TestCaseManager.checkNoAccess(inRequest))
			return;

		TestRun tr = (TestRun) inRequest.mLongTerm.get("testrun");
		// Without an active run nothing is recorded; the page is just shown again.
		if (tr == null)
		{
			showDetail(inRequest, inRequest.getAttribute("fromId"));
			return;
		}
		TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
		Hashtable results = ContextManager.getConfigInfo(inRequest).getHashtable("results");

		try
		{
			// bulk: one result for every ticked test case
			Enumeration e = results.keys();
			while (e.hasMoreElements())
			{
				String status = "" + e.nextElement();
				if (inRequest.mCurrent.get("bulk" + status) == null)
					continue;
				Enumeration keys = inRequest.mCurrent.keys();
				while (keys.hasMoreElements())
				{
					String key = "" + keys.nextElement();
					// Any "check<id>" key present counts as ticked, whatever its value.
					if (!key.startsWith("check"))
						continue;
					try
					{
						int id = Integer.parseInt(key.substring(5));
						// Every ticked case gets the same comment, and bulk results have no bug
						// action.
						recordResult(inRequest, tr, id, status, inRequest.getAttribute("bulkComment"));
					}
					catch (NumberFormatException nfe)
					{
						// not a test case box
					}
				}
				// The run is stored once, after all the ticked results are in it.
				tcm.storeObject(tr);
				showDetail(inRequest, inRequest.getAttribute("fromId"));
				return;
			}

			// one test case: the pressed button is named "TC<id>_<result>" and its value is the result
			Enumeration keys = inRequest.mCurrent.keys();
			while (keys.hasMoreElements())
			{
				String key = "" + keys.nextElement();
				int sep = key.indexOf('_');
				// sep < 3 needs at least one character between "TC" and '_'. For example,
				// "TC12_Pass" gives id 12; the result is the button's value, not the text after
				// '_'.
				if (!key.startsWith("TC") || sep < 3)
					continue;
				int id;
				try
				{
					id = Integer.parseInt(key.substring(2, sep));
				}
				catch (NumberFormatException nfe)
				{
					continue;
				}
				String status = (String) inRequest.mCurrent.get(key);
				TestResult result = recordResult(inRequest, tr, id, status, inRequest.getAttribute("comment" + id));
				// The result is stored before any bug action, so it stays even if the bug form is
				// abandoned.
				tcm.storeObject(tr);

				String action = inRequest.getAttribute("resultAction" + id);
				if (CREATE_BUG.equals(action))
				{
					inRequest.mCurrent.put("ALT_FIELD_CONTROL", EditTestRun.getFieldControlForCopy(inRequest));
					createBugForResult(id, inRequest, tr, result);
					return;
				}
				else if (UPDATE_BUGS.equals(action))
				{
					Vector bugs = tcm.getBugsForTestCase(id);
					if (bugs != null && bugs.size() > 0)
					{
						updateBugResults(bugs, inRequest, tr, result);
						return;
					}
				}
				// Only the first button key found is handled, since one submit presses one button.
				break;
			}
		}
		catch (Exception ex)
		{
			// An error is logged, and the page is still shown.
			ExceptionHandler.handleException(ex);
		}
		showDetail(inRequest, inRequest.getAttribute("fromId"));
	}

	/**
	 * Sets the result of one test case in the run: a new result, or the existing one changed.
	 */
	private TestResult recordResult(Request inRequest, TestRun inRun, int inId, String inStatus, String inComment)
	{
		// The comment is replaced, not appended; creator fields are set only when the result is
		// new.
		String login = inRequest.getAttribute("login");
		TestResult result = inRun.getTestResult(inId);
		if (result == null)
		{
			result = new TestResult();
			result.mTestCaseId = inId;
			result.mCreatedBy = login;
			result.mCreateDate = new Date();
			result.mStatus = inStatus;
			result.mComments = inComment;
			inRun.addTestResult(result);
		}
		else
		{
			result.mStatus = inStatus;
			result.mComments = inComment;
			result.mModifiedBy = login;
			result.mModifyDate = new Date();
			inRun.editTestResult(result);
		}
		return result;
	}

	/**
	 * Puts the result into the run, whether it is new or changed, and stores the run.
	 */
	private static void storeResult(Request inRequest, TestRun inRun, TestResult inResult) throws Exception
	{
		// Add or edit is decided by whether the run already holds a result for this test case.
		// Callers may pass a result that recordResult has already put in.
		if (inRun.getTestResult(inResult.mTestCaseId) == null)
			inRun.addTestResult(inResult);
		else
			inRun.editTestResult(inResult);
		TestCaseManager.getInstance(inRequest).storeObject(inRun);
	}

	private static void showDetail(Request inRequest, String inId)
	{
		inRequest.mCurrent.put("id", "" + inId);
		inRequest.mCurrent.put("page", "selroria.fts.DetailRedirector");
		HttpHandler.getInstance().processChain(inRequest);
	}

	/**
	 * The text of a result as it goes into a bug: test run, test case, result and comment.
	 */
	private static String describeResult(Request inRequest, TestRun inRun, TestResult inResult)
	{
		TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
		String text = "Test run: " + inRun.mName
			+ "\nTest case: " + tcm.getPublicId(inResult.mTestCaseId)
			+ "\nResult: " + inResult.mStatus;
		if (inResult.mComments != null && inResult.mComments.trim().length() > 0)
			text += "\nComment: " + inResult.mComments;
		return text;
	}

	/**
	 * Links the bugs to the result and adds the result to the history of each of them, then
	 * stores the run and shows the page of "fromId".
	 *
	 * @param inBugs  bug ids as strings
	 */
	public void updateBugResults(Vector inBugs, Request inRequest, TestRun inRun, TestResult inResult)
	{
		BugManager bm = ContextManager.getBugManager(inRequest);
		String login = inRequest.getAttribute("login");
		String note = describeResult(inRequest, inRun, inResult);
		for (int i = 0; i < inBugs.size(); i++)
		{
			// Ids are compared as strings, so a bug already linked is not added twice.
			String bugId = "" + inBugs.elementAt(i);
			if (!inResult.mBugIds.contains(bugId))
				inResult.mBugIds.addElement(bugId);
			// The link is kept even when the bug cannot be loaded, and one failing bug does not
			// stop the others.
			try
			{
				BugStruct bs = bm.loadBug(Long.parseLong(bugId), false);
				// The new history entry keeps the bug's current status and assignee; only the note
				// is new.
				bs.addBugEntry(new BugEntry(login, bs.mCurrentStatus, bs.mCurrentAssignedTo, note));
				bm.storeBug(bs);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		try
		{
			storeResult(inRequest, inRun, inResult);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		showDetail(inRequest, inRequest.getAttribute("fromId"));
	}

	/**
	 * Stores the result and shows the new bug form, filled with the auto-populated fields of the
	 * run and the test case; the bug saved from it is linked to the result by callHook.
	 */
	public void createBugForResult(int inTestCaseId, Request inRequest, TestRun inRun, TestResult inResult)
	{
		try
		{
			// If storing fails, the error is logged and the form is still shown.
			storeResult(inRequest, inRun, inResult);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		// the run's fields become the defaults of the bug form ("bs." and the field name, as NewBug reads them)
		if (inRun.mFields != null)
		{
			UserProfile up = (UserProfile) inRequest.mLongTerm.get("userProfile");
			BugManager bm = ContextManager.getBugManager(inRequest);
			Enumeration keys = inRun.mFields.keys();
			while (keys.hasMoreElements())
			{
				String key = "" + keys.nextElement();
				if ("LOADING".equals(key))
					continue;
				String val = "" + inRun.mFields.get(key);
				try
				{
					// Date fields hold milliseconds as text and are shown in the user's input date
					// format. Custom fields of type 5 are formatted the same way.
					boolean isDate = key.equals("mRequestedDueDate") || key.equals("mActualCompletionDate");
					if (key.startsWith("field"))
					{
						UserField uf = bm.getField(Integer.parseInt(key.substring(5)));
						isDate = (uf != null && uf.mType == 5);
					}
					if (isDate)
						val = ModifyBug.getDateFormatInput(up).format(new Date(Long.parseLong(val)));
				}
				catch (Exception e)
				{
					// If a value cannot be parsed, the raw text is put in the form.
					ExceptionHandler.handleException(e);
				}
				inRequest.mCurrent.put("bs." + key, val);
			}
		}

		TestCase tc = TestCaseManager.getInstance(inRequest).getTestCase(inTestCaseId);
		// The subject is filled only when the run's fields gave none: the public id, ": " and the
		// first 60 characters of the action.
		if (tc != null && inRequest.getAttribute("bs.mSubject").length() == 0)
		{
			inRequest.mCurrent.put("bs.mSubject", TestCaseManager.getInstance(inRequest).getPublicId(inTestCaseId) + ": " + tc.getTruncatedDesc(60));
		}
		String desc = describeResult(inRequest, inRun, inResult);
		if (tc != null)
			desc += "\nAction: " + tc.mLongDesc + "\nExpected result: " + tc.mExpectedResult;
		inRequest.mCurrent.put("bs.mDescription", desc);

		// These are kept on this object for callHook; a later call on the same object replaces
		// them.
		mTestRun = inRun;
		mResult = inResult;
		mFromId = inRequest.getAttribute("fromId");
		// The hook is set before the form is shown, so the submit of that form finds it.
		inRequest.mLongTerm.put("submitHook", this);

		inRequest.mCurrent.put("page", "com.other.NewBug");
		HttpHandler.getInstance().processChain(inRequest);
	}

	/**
	 * Called by SubmitBug after it saved a bug, with the bug's id in "bugId": links the bug to
	 * the result and shows the page the result was set from. A submit with no single new bug
	 * (bulk update) is left to SubmitBug.
	 */
	public boolean callHook(Request inRequest)
	{
		Object bugId = inRequest.mCurrent.get("bugId");
		// With no bug id or no pending result, SubmitBug goes on with its own handling.
		if (bugId == null || mResult == null)
			return false;
		if (!mResult.mBugIds.contains("" + bugId))
			mResult.mBugIds.addElement("" + bugId);
		try
		{
			storeResult(inRequest, mTestRun, mResult);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		// The page is the saved fromId, because this request is the bug form's submit.
		showDetail(inRequest, mFromId);
		return true;
	}

	/**
	 * The options of the bug action of a result, for a select named "resultAction" around them.
	 *
	 * @param inSelected      the value to select
	 * @param inHasBugs       offer to update the bugs already linked to the test case
	 * @param inIncludeNone   offer no bug action as the first option
	 */
	public static String getResultActionDropdown(String inSelected, boolean inHasBugs, boolean inIncludeNone)
	{
		String options = "";
		if (inIncludeNone)
			options += getOption(NO_ACTION, "No bug action", inSelected);
		options += getOption(CREATE_BUG, "Create new bug", inSelected);
		if (inHasBugs)
			options += getOption(UPDATE_BUGS, "Update associated bugs", inSelected);
		return options;
	}

	private static String getOption(String inValue, String inLabel, String inSelected)
	{
		// Only an exact match is selected; a null inSelected selects nothing.
		String selected = inValue.equals(inSelected) ? " selected" : "";
		return "<option value=\"" + inValue + "\"" + selected + ">" + inLabel + "</option>";
	}

	/**
	 * Radio buttons "resultAction<id>" choosing the bug action for one test case's result; no
	 * action is checked.
	 */
	public static String getStatusButtons(String inTestCaseId, boolean inHasBugs)
	{
		String name = "resultAction" + inTestCaseId;
		// The values must be the constants that process compares "resultAction<id>" with.
		String buttons = "<NOBR><input type=radio name=\"" + name + "\" value=\"" + NO_ACTION + "\" checked>No bug action</NOBR> "
			+ "<NOBR><input type=radio name=\"" + name + "\" value=\"" + CREATE_BUG + "\">Create new bug</NOBR> ";
		if (inHasBugs)
			buttons += "<NOBR><input type=radio name=\"" + name + "\" value=\"" + UPDATE_BUGS + "\">Update associated bugs</NOBR>";
		return buttons;
	}
}
