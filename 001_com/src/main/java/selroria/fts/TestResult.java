package selroria.fts;

import java.util.Date;
import java.util.Vector;

/**
 * The result of one test case in one test run. A TestRun keeps its results in mTestResults and is
 * stored with them, so every field is public and of a type ObjectFileHelper can write and read.
 */
public class TestResult
{
	// the id of the test case this result is for
	public int mTestCaseId;

	// set by TestRun.addTestResult and on load
	public int mContextId = 0;

	// one of the names of the "results" list, e.g. "Pass" or "Fail"
	public String mStatus = "";

	/**
	 * Starts empty rather than null, like mStatus.
	 */
	public String mComments = "";

	/**
	 * No default, so this stays null until set, unlike mStatus and mComments.
	 */
	public String mCreatedBy;

	public Date mCreateDate = null;

	// null until the result is edited
	public String mModifiedBy;

	/**
	 * Null until set, like mCreateDate.
	 */
	public Date mModifyDate = null;

	// ids of the bugs linked to this result, as decimal strings
	public Vector mBugIds = new Vector();
}
