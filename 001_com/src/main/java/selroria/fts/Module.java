package selroria.fts;

import com.other.BugStruct;
import com.other.ModifyBug;
import com.other.Request;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Module implements Cloneable, TestSpecObject
{
	/**
	 * Stays -1 until setId assigns a real id.
	 */
	public int mId = -1;
	public int mContextId = 0;

	// the short description of the module
	public String mShortDesc;

	// a vector of test case ids contained in this module
	public Vector mSubTestCases = new Vector();

	// a vector of module ids for the sub modules
	// contained within this module
	public Vector mModules = new Vector();

	// created by name
	public String mCreatedBy;

	// last modified by name
	public String mLastModifiedBy;

	// the creation date
	public Date mCreateDate = null;

	// the last modified date
	public Date mLastModifiedDate = null;

	// the id of the parent object
	public int mProjectId;

	public Vector mHistory = new Vector();

	// initialized here to avoid null pointer exceptions
	public Hashtable mUserFields = new Hashtable();

	public void addModule(Module inModule)
	{
		// check to see if the module is already in the list
		String lNewId = "" + inModule.mId;
		// Ids are kept as decimal strings, e.g. module 42 is stored as "42"; contains uses equals,
		// so a repeated id is not added twice.
		if (!mModules.contains(lNewId))
		{
			mModules.addElement(lNewId);
		}

	}

	public void removeModule(int inModuldeID)
	{
		String lNewId = "" + inModuldeID;
		// Removes only the first matching "id" string and does nothing if it is absent.
		mModules.removeElement(lNewId);
	}

	public Vector getModules()
	{
		return mModules;
	}

	public Vector getTestCases()
	{
		return mSubTestCases;
	}

	public void addTestCase(TestCase inTC)
	{
		// check to see if the test case is already in the list
		String lNewId = "" + inTC.mId;
		if (!mSubTestCases.contains(lNewId))
		{
			mSubTestCases.addElement(lNewId);
		}

	}

	/**
	 * The incoming module acts as an edit record: its creator and creation date become this
	 * module's last modifier and modification date.
	 */
	public void update(Request pReq, Module inModule)
	{
		mShortDesc = inModule.mShortDesc;
		mLastModifiedBy = inModule.mCreatedBy;
		mLastModifiedDate = inModule.mCreateDate;
		// Creation info is filled only once, on the first update, and never overwritten
		// afterwards.
		if (mCreateDate == null)
		{
			mCreateDate = inModule.mCreateDate;
			mCreatedBy = inModule.mCreatedBy;
		}

		//always update the fields
		CustomField.updateCustomFields(pReq, mUserFields, inModule.mUserFields);

		// The whole incoming module object is appended, so history holds one entry per update.
		mHistory.addElement(inModule);


	}

	/**
	 * Remove a test case from the sub test case list
	 *
	 * @param inId  the test case's id
	 */
	public void removeTestCase(int inId)
	{
		String lNewId = "" + inId;

		// Stops after the first match, so only one occurrence is removed.
		for (int i = 0; i < mSubTestCases.size(); i++)
		{
			String lNext = (String) mSubTestCases.elementAt(i);
			if (lNext.equals(lNewId))
			{
				mSubTestCases.removeElementAt(i);
				break;
			}
		}
	}

	public String getLabelShort()
	{
		return "<SUB sFTSModuleShort> " + TestCaseManager.getInstance(mContextId).getPublicId(mId) + "  " + mShortDesc;
	}

	public String toString()
	{
		return "<SUB sFTSModule>: " + TestCaseManager.getInstance(mContextId).getPublicId(mId) + "  " + mShortDesc;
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

	/**
	 * Sets the value of a custom field
	 *
	 * @param inField  the custom field
	 * @param inValue  the value
	 */
	public void setCustomField(CustomField inField, String inValue)
	{
		BugStruct.setUserField(mUserFields, inField, inValue);
	}

	public Vector getHistory()
	{
		return mHistory;
	}

	public java.util.Hashtable getCustomFields()
	{
		return mUserFields;
	}

	/**
	 * This returns the creation date and creator, not the last-modified fields.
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
		// Returns null for any field id that is not one of these three.
		if (ProjectList.MODULENAME.equals(inFieldId))
			return mShortDesc;
		else if (ProjectList.ENTEREDBY.equals(inFieldId))
			return mCreatedBy;
		else if (ProjectList.ENTEREDDATE.equals(inFieldId))
			return ModifyBug.getDateFormatInput(null).format(mCreateDate);
		return null;
	}

	/**
	 *  Returns the object type
	 *
	 * @return  the type of object
	 */
	public String getType()
	{
		return "module";
	}


	/**
	 * Returns the id of the object
	 *
	 * @return  the id of the object
	 */
	public int getId()
	{
		return mId;
	}

	/**
	 * Remove the child from this module
	 *
	 * @param inId         the id
	 * @param inChildType  the type
	 */
	public void detachChild(String inId, String inChildType)
	{
		// Any type other than "module" is treated as a test case.
		if (inChildType.equals("module"))
		{
			mModules.removeElement(inId);

		}
		else
		{
			mSubTestCases.removeElement(inId);
		}
	}

	/**
	 * Add the child
	 *
	 * @param inId         the id
	 * @param inChildType  the type
	 */
	public void addChild(String inId, String inChildType)
	{
		if (inChildType.equals("module"))
		{
			if (!mModules.contains(inId))
				mModules.addElement(inId);
		}
		else
		{
			if (!mSubTestCases.contains(inId))
				mSubTestCases.addElement(inId);

		}
	}

	public void setParentId(int inId)
	{
		mProjectId = inId;
	}

	public int getParentId()
	{
		return mProjectId;
	}

	/**
	 * Returns the project that this object belongs to
	 *
	 * @return   the project
	 */
	public Project getProject()
	{
		// The project is found through the parent object's own getProject, and is null when the
		// parent id is unknown to the manager.
		TestSpecObject lObj = TestCaseManager.getInstance(mContextId).getObject(mProjectId);
		if (lObj != null)
		{
			return lObj.getProject();
		}
		return null;
	}

	/**
	 * Sets the id attribute of the object
	 *
	 * @param inId  the id
	 */
	public void setId(long inId)
	{
		// Casting long to int keeps the low 32 bits, so ids beyond the int range wrap.
		mId = (int) inId;
	}


	/**
	 * Returns the child ids
	 *
	 * @param inChildType  the child type
	 * @return             the child ids
	 */
	public Vector getChildIds(String inChildType)
	{
		if (inChildType.equals("module"))
		{
			return mModules;
		}
		else
		if (inChildType.equals("testcase"))
		{
			return mSubTestCases;
		}
		// Unknown child types give null, whereas addChild and detachChild treat them as test
		// cases.
		return null;
	}

	/**
	 * Returns a copy of the object
	 *
	 * @return                    The copy
	 */
	public TestSpecObject getCopy() throws Exception
	{
		return (TestSpecObject) this.clone();
	}

	//deep clone
	public Object clone()throws CloneNotSupportedException
	{
		// The containers are copied, so adding or removing children on the copy leaves the
		// original's lists untouched; the elements themselves and the history entries are shared.
		Module mod = (Module) super.clone();
		if (mModules != null)
			mod.mModules = (Vector)mModules.clone();
		if (mSubTestCases != null)
			mod.mSubTestCases = (Vector)mSubTestCases.clone();
		if (mHistory != null)
			mod.mHistory = (Vector)mHistory.clone();
		if (mUserFields != null)
			mod.mUserFields = (Hashtable)mUserFields.clone();
		return mod;
	}

	/**
	 *  Clears the children form this object
	 */
	public void clearChildren()
	{
		// New vectors replace the old ones, so a vector already returned by getModules,
		// getTestCases or getChildIds keeps its contents.
		mModules = new Vector();
		mSubTestCases = new Vector();
	}

}
