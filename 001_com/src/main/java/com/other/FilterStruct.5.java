package com.other;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FilterStruct implements Cloneable {
    public static int ALLUSERS = 0;
    public static int SELECTEDUSERS = 1;
    public static int HIDDEN = 2;

    public Vector mSpNull = null;
    public Vector mSpNotNull = null;
    public Vector mSpFieldChanged = null;
    public Vector mSpFieldUnchanged = null;
    public boolean mSpHasChildren = false;

    public boolean mSystemFilter = false;
    public int mSystemFilterType = ALLUSERS;                    // All Users, Selected Users, or None (Hidden)
    public Vector mSystemFilterVisibleToUsers = null;           // List of login names that can see the filter
    public Vector mSystemFilterVisibleToGroups = null;          // List of group names that can see the filter

    public Vector mAssignedTo = null;
    public Vector mAssignedToGroup = null;
    public Vector mLastModifiedBy = null;
    public Vector mLastModifiedByGroup = null;
    public Vector mEnteredBy = null;
    public Vector mEnteredByGroup = null;
    public Vector mStatus = null;
    public String mSubject = null;
    public Vector mEnvironment = null;
    public String mVersion = null;
    public Vector mArea = null;
    public Vector mProject = null;
    public Vector mPriorityFlow = null;
    public int mPriority = -1;
    public int mPriority2 = -1;
    public int mPriorityOp = -1;
    public int mPriority2Op = -1;
    public int mPriorityAndOr = -1;
    public RelativeDate mDateEntered = null;
    public RelativeDate mDateEntered2 = null;
    public int mDateEnteredOp = -1;
    public int mDateEntered2Op = -1;
    public int mDateEnteredAndOr = -1;
    public RelativeDate mDateLastModified = null;
    public RelativeDate mDateLastModified2 = null;
    public int mDateLastModifiedOp = -1;
    public int mDateLastModified2Op = -1;
    public int mDateLastModifiedAndOr = -1;
    public int mElapsedTime = 0;
    public int mElapsedTime2 = 0;
    public int mElapsedTimeOp = -1;
    public int mElapsedTime2Op = -1;
    public int mElapsedTimeAndOr = -1;
    public int mElapsedTimeType = -1;
    public int mElapsedTime2Type = -1;
    public Double mRank = null;
    public Double mRank2 = null;
    public int mRankOp = -1;
    public int mRank2Op = -1;
    public int mRankAndOr = -1;
    public String mNotifyListSearch = null;
    public String mAttachments = null;
    public int mRejectedCount = 0;
    public int mRejectedCount2 = 0;
    public int mRejectedCountOp = -1;
    public int mRejectedCount2Op = -1;
    public int mRejectedCountAndOr = -1;
    public long mBugId = -1;
    public long mBugId2 = -1;
    public int mBugIdOp = -1;
    public int mBugId2Op = -1;
    public int mBugIdAndOr = -1;

    public boolean mHideClosed = true;

    public RelativeDate mActualCompletionDate = null;
    public RelativeDate mActualCompletionDate2 = null;
    public int mActualCompletionDateOp = -1;
    public int mActualCompletionDate2Op = -1;
    public int mActualCompletionDateAndOr = -1;
    public RelativeDate mRequestedDueDate = null;
    public RelativeDate mRequestedDueDate2 = null;
    public int mRequestedDueDateOp = -1;
    public int mRequestedDueDate2Op = -1;
    public int mRequestedDueDateAndOr = -1;
    public double mActualHours = 0;
    public double mActualHours2 = 0;
    public int mActualHoursOp = -1;
    public int mActualHours2Op = -1;
    public int mActualHoursAndOr = -1;
    public double mEstimatedHours = 0;
    public double mEstimatedHours2 = 0;
    public int mEstimatedHoursOp = -1;
    public int mEstimatedHours2Op = -1;
    public int mEstimatedHoursAndOr = -1;
    public long mParent = -1;
    public long mParent2 = -1;
    public int mParentOp = -1;
    public int mParent2Op = -1;
    public int mParentAndOr = -1;
    public double mPercentComplete = 0;
    public double mPercentComplete2 = 0;
    public int mPercentCompleteOp = -1;
    public int mPercentComplete2Op = -1;
    public int mPercentCompleteAndOr = -1;

    public String mBody = null;

    public String mSearchString = null;

    public Vector mSearchField = null;
    public boolean mSearchCaseSensitive = false;
    public boolean mSearchOr = false;

    public Vector mAddWords = null;                   // words to include in the search
    public Vector mSubWords = null;                   // words to exclude from the search

    public String mCustomClass = null;
    public int mCustomFilterType = -1;
    public CustomFilterStruct mCustomFS = null;

    public Hashtable mUserFields = null;

    public long mFilterId = -1;
    public String mFilterName = null;

    public boolean mClear = true;


    //
    // do validations that need a userProfile & context
    //
    public static void validateFields(Request req) throws Exception
    {
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        if (up == null)
        {
            int cId = ContextManager.getContextId(req);
            up = new UserProfile(cId);
        }

        SubmitBug.getLongOrUniqueId(req, "mBugId",   "<SUB sColumnBugId>");
        SubmitBug.getLongOrUniqueId(req, "mBugId2",  "<SUB sColumnBugId>");

        SubmitBug.getRelativeDate(req, "mDateEntered", up);
        SubmitBug.getRelativeDate(req, "mDateEntered2", "<SUB sColumnDateEntered>", up);
        SubmitBug.getRelativeDate(req, "mDateLastModified", up);
        SubmitBug.getRelativeDate(req, "mDateLastModified2", "<SUB sColumnDateLastModified>", up);

        SubmitBug.getLong(req, "mElapsedTime");
        SubmitBug.getLong(req, "mElapsedTime2", "<SUB sColumnElapsedTime>");

        SubmitBug.getDouble(req, "mRank");
        SubmitBug.getDouble(req, "mRank2", "sColumnRank");

        SubmitBug.getLong(req, "mRejectedCount");
        SubmitBug.getLong(req, "mRejectedCount2", "<SUB sColumnRejectedCount>");

        SubmitBug.getRelativeDate(req, "mActualCompletionDate", up);
        SubmitBug.getRelativeDate(req, "mActualCompletionDate2", "<SUB sColumnActualCompletionDate>", up);
        SubmitBug.getRelativeDate(req, "mRequestedDueDate", up);
        SubmitBug.getRelativeDate(req, "mRequestedDueDate2", "<SUB sColumnRequestedDueDate>", up);

        SubmitBug.getLongOrUniqueId(req, "mParent",  "<SUB sColumnParent>");
        SubmitBug.getLongOrUniqueId(req, "mParent2",  "<SUB sColumnParent>");

        SubmitBug.getDouble(req, "mActualHours");
        SubmitBug.getDouble(req, "mActualHours2", "<SUB sColumnActualHours>");

        SubmitBug.getDouble(req, "mEstimatedHours");
        SubmitBug.getDouble(req, "mEstimatedHours2", "<SUB sColumnEstimatedHours>");

        SubmitBug.getDouble(req, "mPercentComplete");
        SubmitBug.getDouble(req, "mPercentComplete2", "<SUB sColumnPercentComplete>");

        BugManager bugMgr = ContextManager.getBugManager(req);
        for (Enumeration e = req.mCurrent.keys(); e.hasMoreElements(); )
        {
            String param = (String)e.nextElement();
            int fieldId = -1;
            UserField field = null;

            try
            {
                if (param.indexOf("field")!=0) continue;
                fieldId = Integer.parseInt(param.substring(5));
                field = bugMgr.getField(fieldId);
            } catch (Exception eeeee) { continue; }
            if (field == null) continue;

            if ((field.mType == 4) || (field.mType == 5) || (field.mType == 12))
            {
                String fieldValue = req.getAttribute(param);
                String fieldValue2 = req.getAttribute(param + "_2");
                if ((fieldValue != null) && (fieldValue.trim().length() > 0))
                {
                    validateCustomField(req, param, field.mName, up, field);
                }
                if ((fieldValue2 != null) && (fieldValue2.trim().length() > 0))
                {
                    validateCustomField(req, param + "_2", field.mName, up, field);
                }
            }
        }
    }

    public static void validateCustomField(Request req, String fieldName, String humanName,
                                           UserProfile up, UserField field) throws Exception
    {
        if ((field.mType == 4) || (field.mType == 12))
        {
            if ((field.mDecimalPlaces == 0) || (field.mType == 12))
            {
                SubmitBug.getLong(req, fieldName, humanName);
            }
            else
            {
                SubmitBug.getDouble(req, fieldName, humanName);
            }
        }
        else
        {
            SubmitBug.getRelativeDate(req, fieldName, humanName, up);
        }
    }


    // one hashtable, key is integer field id, value is the vector of values
    public void setUserField(UserField field, Vector values)
    {
        if (mUserFields == null)
        {
            mUserFields = new Hashtable();
        }
        mUserFields.put(new Integer(field.mId), values);
    }

    public void removeUserField(UserField field)
    {
        if (mUserFields != null)
        {
            mUserFields.remove(new Integer(field.mId));
        }
    }


    private void resetFields()
    {
        mSystemFilter = false;

        mSpNotNull = null;
        mSpNull = null;
        mSpFieldChanged = null;
        mSpFieldUnchanged = null;
        mSpHasChildren = false;

        mAssignedTo = null;
        mAssignedToGroup = null;
        mLastModifiedBy = null;
        mLastModifiedByGroup = null;
        mEnteredBy = null;
        mEnteredByGroup = null;
        mStatus = null;
        mSubject = null;

        mBody = null;
        mSearchString = null;
        mSearchField = null;
        mSearchCaseSensitive = false;
        mSearchOr = false;

        mEnvironment = null;
        mVersion = null;
        mArea = null;
        mProject = null;
        mPriorityFlow = null;
        mPriority = -1;
        mPriorityOp = 0;
        mPriority2 = -1;
        mPriority2Op = 0;
        mPriorityAndOr = 0;
        mDateEntered = null;
        mDateEnteredOp = 0;
        mDateEntered2 = null;
        mDateEntered2Op = 0;
        mDateEnteredAndOr = 0;
        mDateLastModified = null;
        mDateLastModifiedOp = 0;
        mDateLastModified2 = null;
        mDateLastModified2Op = 0;
        mDateLastModifiedAndOr = 0;
        mElapsedTime = 0;
        mElapsedTimeOp = 0;
        mElapsedTime2 = 0;
        mElapsedTime2Op = 0;
        mElapsedTimeAndOr = 0;
        mElapsedTimeType = 0;
        mElapsedTime2Type = 0;
        mRank = null;
        mRankOp = 0;
        mRank2 = null;
        mRank2Op = 0;
        mRankAndOr = 0;
        mNotifyListSearch = null;
        mAttachments = null;
        mRejectedCount = 0;
        mRejectedCountOp = 0;
        mRejectedCount2 = 0;
        mRejectedCount2Op = 0;
        mRejectedCountAndOr = 0;
        mBugId = -1;
        mBugIdOp = 0;
        mBugId2 = -1;
        mBugId2Op = 0;
        mBugIdAndOr = 0;

        mActualCompletionDate = null;
        mActualCompletionDateOp = 0;
        mActualCompletionDate2 = null;
        mActualCompletionDate2Op = 0;
        mActualCompletionDateAndOr = 0;
        mRequestedDueDate = null;
        mRequestedDueDateOp = 0;
        mRequestedDueDate2 = null;
        mRequestedDueDate2Op = 0;
        mRequestedDueDateAndOr = 0;
        mActualHours = -1;
        mActualHoursOp = 0;
        mActualHours2 = -1;
        mActualHours2Op = 0;
        mActualHoursAndOr = 0;
        mEstimatedHours = -1;
        mEstimatedHoursOp = 0;
        mEstimatedHours2 = -1;
        mEstimatedHours2Op = 0;
        mEstimatedHoursAndOr = 0;
        mParent = -1;
        mParentOp = 0;
        mParent2 = -1;
        mParent2Op = 0;
        mParentAndOr = 0;
        mPercentComplete = -1;
        mPercentCompleteOp = 0;
        mPercentComplete2 = -1;
        mPercentComplete2Op = 0;
        mPercentCompleteAndOr = 0;

        mUserFields = null;
    }

    public void clear() { resetFields(); mClear = true; }


    public boolean toggleClosed()
    {
        mHideClosed = !mHideClosed;
        return mHideClosed;
    }


    public boolean userHasAccess(Request req, boolean onlyUsers)
    {
        if (mSystemFilterType == FilterStruct.ALLUSERS) { return true; }

        if ( (mFilterName != null) &&
             mFilterName.equals( req.mCurrent.get("FilterNeededForSystemReport") ) ) { return true; }

        if (mSystemFilterType == FilterStruct.HIDDEN)
        {
            if (onlyUsers || (req == null) || (req.mLongTerm.get("ADMIN") == null))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else if (mSystemFilterType == FilterStruct.SELECTEDUSERS)
        {
            String login = req.getAttribute("login");

            if (onlyUsers || (req.mLongTerm.get("ADMIN") == null))
            {
                if ((mSystemFilterVisibleToUsers != null) && (mSystemFilterVisibleToUsers.contains(login)))
                {
                    return true;
                }
                Vector groups = (Vector)req.mLongTerm.get("group");
                for (int j=0; j<groups.size(); j++)
                {
                    String group = (String)groups.elementAt(j);
                    if ((mSystemFilterVisibleToGroups != null) && (mSystemFilterVisibleToGroups.contains(group)))
                    {
                        return true;
                    }
                }
            }
            else // admins
            {
                return true;
            }
        }

        return false;
    }


    private String buildParam(String param, String value)
    {
        if (value == null) { return ""; }
        return "&"+param+"="+UrlEncoder.encode(value);
    }


    // map translated dropdown words back to the field's own values
    protected void translateSearchWords(Request req)
    {
        if (req == null) { return; }
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        if (up == null) { return; }
        String lang = up.mLanguage;
        if ("lang".equals(lang)) { return; }
        BugManager bugMgr = ContextManager.getBugManager(req);

        int x;
        DropdownHashtable trans = null;
        DropdownHashtable list = null;
        Vector uLoad = null;

        for (Enumeration e = bugMgr.getFieldTable().elements(); e.hasMoreElements(); )
        {
            UserField t = ((UserField)e.nextElement());
            if (!t.mTranslated || (t.mTranslations == null)) { continue; }
            trans = (DropdownHashtable)t.mTranslations.get(lang);
            if (trans == null) { continue; }
            Enumeration e2 = trans.keys();
            while (e2.hasMoreElements())
            {
                String key = (String)e2.nextElement();
                if ((mAddWords != null) && ((mAddWords.contains(key))
                      || (key.indexOf(Util.vector2String(mAddWords, " "))>=0)))
                {
                    list = (DropdownHashtable)t.mList;
                    uLoad = trans.getLoadOrder();
                    x = uLoad.indexOf(key);
                    if ((x > 0) && (x < list.size()) && (mAddWords.size() == 1))
                    {
                        mAddWords = new Vector();
                        mAddWords.addElement(list.getLoadOrder().elementAt(x));
                    }
                }
                if ((mSubWords != null) && ((mSubWords.contains(key))
                      || (key.indexOf(Util.vector2String(mSubWords, " "))>=0)))
                {
                    list = (DropdownHashtable)t.mList;
                    uLoad = trans.getLoadOrder();
                    x = uLoad.indexOf(key);
                    if ((x > 0) && (x < list.size()) && (mSubWords.size() == 1))
                    {
                        mSubWords = new Vector();
                        mSubWords.addElement(list.getLoadOrder().elementAt(x));
                    }
                }
            }
        }
    }


    protected void upperCaseSearchWords(Request req)
    {
        if ((mAddWords == null)) { return; }
        if ((mSubWords == null)) { mSubWords = new Vector(); }
        translateSearchWords(req);

        if (!mSearchCaseSensitive)
        {
            int x;
            String str;
            for (x=0; x<mAddWords.size(); x++)
            {
                str = (String)mAddWords.elementAt(x);
                mAddWords.setElementAt(str.toUpperCase(), x);
            }
            for (x=0; x<mSubWords.size(); x++)
            {
                str = (String)mSubWords.elementAt(x);
                mSubWords.setElementAt(str.toUpperCase(), x);
            }
        }
    }


    /*
    ** merge the non-null fields of changes into original, or copy changes if there is no original
    */
    public static FilterStruct buildFilter(FilterStruct original, FilterStruct changes)
    {
        if (original==null)
        {
            try
            {
                original = (FilterStruct)changes.clone();
                original.mFilterId = -1;
            } catch (Exception e) { ExceptionHandler.handleException(e); }
        }
        else
        {
            original = (FilterStruct)buildObject(original, changes);
            original.mClear = false;
        }
        return original;
    }


    public static Object buildObject(Object original, Object changes)
    {
        Field field[] = original.getClass().getFields();
        for (int x=0; x<field.length; x++)
        {
            try
            {
                Object destObj = field[x].get(original);
                Object srcObj = field[x].get(changes);
                if (srcObj == null) { continue; }
                Object obj = WorkflowStruct.replaceField(field[x], original, changes, destObj, srcObj);
                if (obj != null) { try { field[x].set(original, obj); } catch (IllegalAccessException iae) { } }
            } catch (Exception e) { ExceptionHandler.handleException(e); }
        }
        return original;
    }


    public CustomFilterStruct getCustomFilterStruct()
    {
        if (mCustomClass == null) { return null; }
        if (mCustomFS == null)
        {
            try
            {
                Class clazz = ZipReader.getInstance().loadClass(mCustomClass);
                Object args[] = new Object[2];
                args[0] = this;
                args[1] = new Integer(mCustomFilterType);

                Class classArgs[] = new Class[2];
                classArgs[0] = (new FilterStruct(0)).getClass();
                classArgs[1] = Integer.TYPE;

                Constructor c = clazz.getDeclaredConstructor(classArgs);
                mCustomFS = (CustomFilterStruct)c.newInstance(args);
            } catch (Exception eeeee)
            {
                ExceptionHandler.addMessage(""+mCustomClass);
                ExceptionHandler.handleException(eeeee);
                mCustomClass = "com.other.CustomFilterStruct";
                mCustomFS = new CustomFilterStruct(this, -1);
            }
        }
        return mCustomFS;
    }


    public boolean bugPass(BugStruct bug, Request r)
    {
        QuickSearch.prepareSearchFields(null, mSearchField, null, bug.mContextId);
        upperCaseSearchWords(null);
        boolean result = bugPass(bug, r, null);
        mAddWords = null;
        mSubWords = null;
        return result;
    }
}
