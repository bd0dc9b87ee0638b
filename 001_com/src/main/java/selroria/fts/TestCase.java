package selroria.fts;

import com.other.BugStruct;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A test case in a module, or a test step when its parent is another test case. Its children
 * are test step ids held as strings in mSubTestCases.
 */
public class TestCase implements Cloneable, TestSpecObject
{
	/**
	 * Stays -1 until an id is assigned.
	 */
	public int mId = -1;
	/**
	 * This selects the TestCaseManager that isTestStep, the labels and getProject look in.
	 */
	public int mContextId = 0;

	// the id of the parent module or test case
	public int mParentId;

	// the action of the test
	public String mLongDesc = "";

	public String mExpectedResult = "";

	// a vector of test step ids contained in this test case
	public Vector mSubTestCases = new Vector();

	// created by name
	public String mCreatedBy;

	// last modified by name
	public String mLastModifiedBy;

	// the creation date
	public Date mCreateDate = null;

	// the last modified date
	public Date mLastModifiedDate = null;

	// one TestCase per update, holding the values of that edit
	public Vector mHistory = new Vector();

	// initialized here to avoid null pointer exceptions
	public Hashtable mUserFields = new Hashtable();

	public void addTestCase(TestCase inTC)
	{
		// Ids are kept as decimal strings, so a repeated id is not added twice.
		String lNewId = "" + inTC.mId;
		if (!mSubTestCases.contains(lNewId))
		{
			mSubTestCases.addElement(lNewId);
		}
	}

	/**
	 * Remove a test step from the sub test case list
	 *
	 * @param inId  the test step's id
	 */
	public void removeTestCase(int inId)
	{
		mSubTestCases.removeElement("" + inId);
	}

	public Vector getTestCases()
	{
		// This is the live vector, so changes to it change this test case.
		return mSubTestCases;
	}

	/**
	 * The incoming test case acts as an edit record: its creator and creation date become this
	 * test case's last modifier and modification date, and it is appended to the history.
	 */
	public void update(Request pReq, TestCase inTC)
	{
		mLongDesc = inTC.mLongDesc;
		mExpectedResult = inTC.mExpectedResult;
		mLastModifiedBy = inTC.mCreatedBy;
		mLastModifiedDate = inTC.mCreateDate;
		// Creation info is filled only once, on the first update.
		if (mCreateDate == null)
		{
			mCreateDate = inTC.mCreateDate;
			mCreatedBy = inTC.mCreatedBy;
		}

		// Custom fields are merged by CustomField, not replaced.
		CustomField.updateCustomFields(pReq, mUserFields, inTC.mUserFields);

		// inTC itself is stored, not a copy, so later changes to it also change the history.
		mHistory.addElement(inTC);
	}

	/**
	 * A test case has no sub test cases of its own to run.
	 */
	public boolean isLeaf()
	{
		return mSubTestCases == null || mSubTestCases.isEmpty();
	}

	/**
	 * A test step is a test case whose parent is another test case.
	 */
	public boolean isTestStep()
	{
		// A parent that is not found as a test case, such as a module, makes this a test case.
		// Each call looks the parent up again.
		return TestCaseManager.getInstance(mContextId).getTestCase(mParentId) != null;
	}

	public boolean isTestCase()
	{
		return !isTestStep();
	}

	public String getLabel()
	{
		if (isTestStep())
			return "<SUB sFTSTestStep>";
		return "<SUB sFTSTestCase>";
	}

	public String getLabelShort()
	{
		if (isTestStep())
			return "<SUB sFTSTestStepShort>";
		return "<SUB sFTSTestCaseShort>";
	}

	public String getLabelAndId()
	{
		return getLabel() + " " + TestCaseManager.getInstance(mContextId).getPublicId(mId);
	}

	/**
	 * The action cut to inLength characters, with "..." added when it was cut.
	 */
	public String getTruncatedDesc(int inLength)
	{
		if (mLongDesc == null)
			return "";
		if (mLongDesc.length() <= inLength)
			return mLongDesc;
		// For example, inLength 5 and "abcdefgh" give "abcde...", so the result can be 3
		// characters longer than inLength.
		return mLongDesc.substring(0, inLength) + "...";
	}

	/**
	 * Counts the results the test run holds for the leaf test steps below this test case, e.g.
	 * "Pass: 2, Fail: 1, <SUB sFTSIncomplete>: 3".
	 */
	public String getTestResultString(TestRun inRun, int inContextId)
	{
		// ExpansionState serves as a counter here: entries maps each result to its count, and
		// count holds the leaves without a result. The order of results in the text follows the
		// table, not a fixed order.
		ExpansionState lCounts = new ExpansionState();
		countResults(inRun, TestCaseManager.getInstance(inContextId), lCounts);

		String lResult = "";
		String lSep = "";
		Enumeration lKeys = lCounts.entries.keys();
		while (lKeys.hasMoreElements())
		{
			Object lKey = lKeys.nextElement();
			lResult += lSep + lKey + ": " + lCounts.entries.get(lKey);
			lSep = ", ";
		}
		// count holds the leaves that have no result in the run yet
		if (lCounts.count > 0)
		{
			lResult += lSep + "<SUB sFTSIncomplete>: " + lCounts.count;
		}
		return lResult;
	}

	private void countResults(TestRun inRun, TestCaseManager inMgr, ExpansionState inCounts)
	{
		for (int i = 0; i < mSubTestCases.size(); i++)
		{
			// Children missing from the manager are skipped. Only leaves are counted, so a test
			// case with no steps gives "".
			TestCase lChild = inMgr.getTestCase(Integer.parseInt((String) mSubTestCases.elementAt(i)));
			if (lChild == null)
				continue;
			if (!lChild.isLeaf())
			{
				lChild.countResults(inRun, inMgr, inCounts);
				continue;
			}
			TestResult lResult = inRun.getTestResult(lChild.mId);
			if (lResult == null)
			{
				inCounts.count++;
			}
			else
			{
				Integer lCount = (Integer) inCounts.entries.get(lResult.mStatus);
				inCounts.entries.put(lResult.mStatus, new Integer(lCount == null ? 1 : lCount.intValue() + 1));
			}
		}
	}

	public String toString()
	{
		return getLabel() + ": " + TestCaseManager.getInstance(mContextId).getPublicId(mId) + "  " + mLongDesc;
	}

	/**
	 * As toString, with the action escaped for the page of the request.
	 */
	public String toString(Request inRequest)
	{
		return getLabel() + ": " + TestCaseManager.getInstance(inRequest).getPublicId(mId) + "  " + ModifyBug.escapeHTML(mLongDesc, inRequest, false);
	}

	public Object getCustomField(CustomField inField)
	{
		if (mUserFields == null)
		{
			return null;
		}
		return mUserFields.get(new Integer(inField.mId));
	}

	public Object getCustomField(int inId)
	{
		if (mUserFields == null)
		{
			return null;
		}
		return mUserFields.get(new Integer(inId));
	}

	public void setCustomField(CustomField inField, String inValue)
	{
		BugStruct.setUserField(mUserFields, inField, inValue);
	}

	public Vector getHistory()
	{
		return mHistory;
	}

	public Hashtable getCustomFields()
	{
		return mUserFields;
	}

	/**
	 * As for modules, this returns the creation date and creator.
	 */
	public Date getModified()
	{
		return mCreateDate;
	}

	public String getModifiedBy()
	{
		return mCreatedBy;
	}

	public String getDefaultField(Integer inFieldId)
	{
		if (ProjectList.TCACTION.equals(inFieldId))
			return mLongDesc;
		else if (ProjectList.TCEXPECTEDRESULT.equals(inFieldId))
			return mExpectedResult;
		else if (ProjectList.ENTEREDBY.equals(inFieldId))
			return mCreatedBy;
		else if (ProjectList.ENTEREDDATE.equals(inFieldId))
			return ModifyBug.getDateFormatInput(null).format(mCreateDate);
		return null;
	}

	/**
	 * Test cases and test steps are both of type "testcase"; custom fields and the tree
	 * operations of TestCaseManager compare against TestCaseManager.TESTCASE.
	 */
	public String getType()
	{
		return TestCaseManager.TESTCASE;
	}

	public int getId()
	{
		return mId;
	}

	public void detachChild(String inId, String inChildType)
	{
		mSubTestCases.removeElement(inId);
	}

	public void addChild(String inId, String inChildType)
	{
		if (!mSubTestCases.contains(inId))
			mSubTestCases.addElement(inId);
	}

	public void setParentId(int inId)
	{
		mParentId = inId;
	}

	public int getParentId()
	{
		return mParentId;
	}

	/**
	 * Returns the project that this test case belongs to, found through its parent.
	 */
	public Project getProject()
	{
		TestSpecObject lObj = TestCaseManager.getInstance(mContextId).getObject(mParentId);
		if (lObj != null)
		{
			return lObj.getProject();
		}
		return null;
	}

	public void setId(long inId)
	{
		// Only ids within int range keep their value through the cast.
		mId = (int) inId;
	}

	/**
	 * Only test steps are children of a test case; any other type gives null.
	 */
	public Vector getChildIds(String inChildType)
	{
		// Callers must handle null for any other type.
		if (inChildType.equals(TestCaseManager.TESTCASE))
		{
			return mSubTestCases;
		}
		return null;
	}

	public TestSpecObject getCopy() throws Exception
	{
		return (TestSpecObject) this.clone();
	}

	//deep clone
	public Object clone() throws CloneNotSupportedException
	{
		// The copy gets its own vectors and table, so adding or removing children or fields leaves
		// the original alone. The elements themselves, such as history entries and field values,
		// are shared.
		TestCase tc = (TestCase) super.clone();
		if (mSubTestCases != null)
			tc.mSubTestCases = (Vector) mSubTestCases.clone();
		if (mHistory != null)
			tc.mHistory = (Vector) mHistory.clone();
		if (mUserFields != null)
			tc.mUserFields = (Hashtable) mUserFields.clone();
		return tc;
	}

	public void clearChildren()
	{
		// A new vector replaces the old one, so a vector returned earlier by getTestCases keeps
		// the old ids.
		mSubTestCases = new Vector();
	}
}
