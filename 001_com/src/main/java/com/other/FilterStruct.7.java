package com.other;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds one set of filter criteria and tests bugs against it. mAddWords and mSubWords are cached
 * between calls and change while bugs are being filtered.
 */
public class FilterStruct implements Cloneable
{
    /**
     * Static, so its value is shared by every filter and every thread.
     */
    public static Request reqGettingFilter = null;

    public Vector mSpNull = null;            // String[Integer mFieldId]
    public Vector mSpNotNull = null;         // String[Integer mFieldId]
    public Vector mSpFieldChanged = null;
    public Vector mSpFieldUnchanged = null;  
    public boolean mSpHasChildren = false;       // Filter to list only bugs with children

    public int mContextId = -1;

    public boolean mHideClosed = true;
    public String mBody = null;  // Text searched for in the bug descriptions
    public String mSearchString = null;
    public Vector mSearchField = null;   // Vector of search field IDs to match against
    public Vector mAddWords = null;      // Vector(String(search terms))
    public Vector mSubWords = null;      // Vector(String)
    public UserProfile mUserProfile = null;

    public Vector mSortFields = null;    // String[Integer mFieldId]
    public Vector mSortOrder = null;     // String

    /**
     * Ids below 100 are built-in fields read by reflection through MainMenu.mFieldTable. Ids of
     * 100 and above are user fields at index id - 100, so 103 reads user field 3. Description-type
     * fields need the full bug, so it is loaded first.
     */
    public Object getFieldObject(BugStruct bug, Integer fieldId, UserProfile user)
        throws Exception
    {
        Object temp = null;
		Field tempField = null;
        UserField fieldItem = null;

		if (fieldId.intValue() < 100)
		{
			if (fieldId.equals(MainMenu.DESCRIPTION))
			{
				bug = QuickSearch.getFullBug(bug);
				return bug.lastDescription(user, true);
			}
			else
			{
                if (fieldId.equals(MainMenu.FIRSTDESCRIPTION))
                {
                    bug = QuickSearch.getFullBug(bug);
                    temp = bug.firstDescription(user, true);
                }

                else if (fieldId.equals(MainMenu.LASTDESCRIPTION))
                {
                    bug = QuickSearch.getFullBug(bug);
                    temp = bug.lastDescription(user, true);
                }

                else if (fieldId.equals(MainMenu.ATTACHMENTS))
                {
                    temp = ModifyBug.getAttachText(bug.mId + "", bug.mContextId);
                }
                else if (fieldId.equals(MainMenu.PARENT) && (bug.mParent == 0))
                {
                    temp = null;
                }
                else
                {
                    tempField = (Field) MainMenu.mFieldTable.get(fieldId);
                    if (tempField != null)
                    {
                        temp = tempField.get(bug);
                    }
                }
				return temp;
			}
		}
		else
		{
			// User defined field
			fieldItem =
                BugManager.getInstance(mContextId).getField(fieldId.intValue() - 100);
            // Comment user fields are read from the last history entry. Without history the value
            // comes from the bug itself.
            if ((fieldItem != null) && (fieldItem.mCommentField == true))
            {
                bug = QuickSearch.getFullBug(bug);
                if (bug.mBugHistory != null)
                {
                    BugEntry entry = (BugEntry) bug.mBugHistory.lastElement();

                    return entry.getUserField(bug, fieldItem);
                }
            }
        return bug.getUserField(fieldItem);
		}
	}

    /**
     * Match bug against this filter.
     */
    public boolean bugPassPart2LoadingFullBug(BugStruct bug, Request req, SimpleDateFormat dateFormat)
    {
        boolean showDefault = true;
        String spText = null;
        Integer spCode = null;
		Object o = null;
        Hashtable strings = null;
        UserProfile user = null;

        try
        {
            user = (UserProfile) req.mLongTerm.get("userProfile");
        }
        catch (Exception e)
        {}

        // Not-null operator
		if (mSpNotNull != null)
		{
            Vector spNotNull = mSpNotNull;
            spCode = null;

            for(int count = 0; count < spNotNull.size(); count++)
			{
                spText = (String)spNotNull.elementAt(count);
                try
                {
                    spCode = new Integer(spText);
                    o = getFieldObject(bug, spCode, user);
					// A value that is only whitespace counts as empty here, the same as null.
					if (o == null || o.toString().trim().length() == 0)
					{
                        return false;
					}
				}
				catch (Exception e)
				{
                    if (spCode != null)
                    {
                        System.out.println("spNotNull Problem with " + spText + " : " +
                                           ((String) MainMenu.mTitleTable.get(spCode)));
                    }
                    else
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
        }

        // Null operator
        if (mSpNull != null)
        {
			Vector spNull = mSpNull;
			spCode = null;

			for (int count = 0; count < spNull.size(); count++)
			{
                spText = (String)spNull.elementAt(count);
                try
                {
                    spCode = new Integer(spText);
                    o = getFieldObject(bug, spCode, user);
					if (o != null)
					{
                        if (o.toString().trim().length() > 0)
                        {
                            return false;
                        }
					}
				}
				catch (Exception e)
				{
                    if (spCode != null)
                    {
                        System.out.println("spNull Problem with " + spText + " : " +
                                           ((String) MainMenu.mTitleTable.get(spCode)));
                    }
                    else
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
        }
        if(mSpFieldChanged != null){
          spCode = null;
          for(int count = 0; count < mSpFieldChanged.size(); count++)
          {
            spText = (String)mSpFieldChanged.elementAt(count);
            try
            {
              spCode = new Integer(spText);
              //For changes we have force a load of the bug
              bug = QuickSearch.getFullBug(bug);
              // The last two history entries are compared. With a single entry, the field counts
              // as changed unless that entry is the empty string. An empty history never rejects
              // the bug.
              Vector fhv = bug.getFieldHistoryVector(spCode);

              if(fhv.size() > 0){
                Object last = bug.lastFieldEntry(fhv);

                if(fhv.size() > 1){
                  Object secondlast = bug.secondLastFieldEntry(fhv);
                  if(last.equals(secondlast))
                    return false;
                }
                else{
                  if(last.equals(""))//first config field
                    return false;
                }
              }
            }
            catch (Exception e)
            {
              if (spCode != null)
              {
                System.out.println("spFieldChanged Problem with " + spText + " : " +
                    ((String) MainMenu.mTitleTable.get(spCode)));
              }
              else
              {
                ExceptionHandler.handleException(e);
              }
            }
          }
        }

        if(mSpFieldUnchanged != null){
          spCode = null;
          for(int count = 0; count < mSpFieldUnchanged.size(); count++)
          {
            spText = (String)mSpFieldUnchanged.elementAt(count);
            try
            {
              spCode = new Integer(spText);
              //For changes we have force a load of the bug
              bug = QuickSearch.getFullBug(bug);
              Vector fhv = bug.getFieldHistoryVector(spCode);

              if(fhv.size() > 0){
                Object last = bug.lastFieldEntry(fhv);

                if(fhv.size() > 1){
                  Object secondlast = bug.secondLastFieldEntry(fhv);
                  if(!last.equals(secondlast))
                    return false;
                }
                else{
                  if(!last.equals(""))//first config field
                    return false;
                }
              }
            }
            catch (Exception e)
            {
              if (spCode != null)
              {
                System.out.println("spFieldUnchanged Problem with " + spText + " : " +
                    ((String) MainMenu.mTitleTable.get(spCode)));
              }
              else
              {
                ExceptionHandler.handleException(e);
              }
            }
          }
        }

        if(mSpHasChildren)
        {
          Vector v = ContextManager.getBugManager(req).getChildren(bug.mId);
          if(v == null || v.size() == 0)
            return false;
        }

        // The body text matches when it occurs, ignoring case, anywhere in any history entry's
        // description.
        if (mBody != null && mBody.length() > 0)
        {
            boolean found = false;

            try
            {
                String compareBody = mBody.toUpperCase();

                bug = QuickSearch.getFullBug(bug);
                for (int count2 = 0; count2 < bug.mBugHistory.size(); count2++)
                {
                    BugEntry entry = (BugEntry) bug.mBugHistory.elementAt(count2);

                    if (entry.mDescription.toUpperCase().indexOf(compareBody) >= 0)
                    {
                        found = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
            if (found == false)
            {
                return false;
            }
        }

        // Implement string search
        if (mSearchString != null && mSearchString.length() > 0)
        {
            // Once a search string is set the bug is hidden by default until the term checks below
            // approve it.
            showDefault = false;    //started to use this as an assumed "show me"

            strings = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.STRINGS);

            /* Get language independant format */
			 if(dateFormat == null)
				dateFormat = ModifyBug.getShortDateFormat(null);

			// Terms are split only if filterBugs has not already done so, and the result is kept
			// for later bugs.
			if (mAddWords == null)
            {
                mAddWords = new Vector();
                if (mSubWords == null)
                {
                    mSubWords = new Vector();
                }

                HttpHandler.getInstance();
                QuickSearch.splitSearchTerms(HttpHandler.subst(mSearchString, req, strings),
                                             mAddWords, mSubWords);
                upperCaseSearchWords(req);
            }

            user = mUserProfile;
            // A bug is shown when it matches the add terms and none of the subtract terms. With no
            // add terms, it only has to avoid the subtract terms.
            if (!mAddWords.isEmpty())
			{
                // A clone is passed, so whatever matchesSearch does to the vector cannot reach the
                // list reused for later bugs.
                if (QuickSearch.matchesSearch(bug, (Vector) mAddWords.clone(),
                                              false, user, dateFormat, this, bug.mContextId))
				{
                    if (mSubWords.isEmpty())
					{
                        showDefault = true;
					}
                    else
					{
                        // Subtract words
                        if (QuickSearch.matchesSearch(bug, mSubWords, true, user,
														dateFormat, this, bug.mContextId) == false)
						{
                            showDefault = true;
						}
					}
				}
			}
            else
			{
                if (QuickSearch.matchesSearch(bug, mSubWords, true, user,
											  dateFormat, this, bug.mContextId) == false)
				{
                    showDefault = true;
				}
			}
            if (showDefault == false)
			{
                return false;
			}
		}

        return true;
    }

	/**
	 * Passes when the user belongs to any listed group. CURRENT_GROUP stands for the groups stored
	 * in the long-term data of reqGettingFilter, falling back to req. A null user never passes.
	 */
	public boolean bugPassMatchGroup(Request req, UserProfile user, Vector group)
	{
        if (user == null)
		{
         return false;   //be sure only users see it
		}
				Vector v = user.getGroups();
				Vector temp = null;
				String g = null;

        for (int i = 0; i < group.size(); i++)
		{
            g = (String) group.elementAt(i);
            if(g.equals("CURRENT_GROUP") && reqGettingFilter != null)
              temp = (Vector) reqGettingFilter.mLongTerm.get("group"); //use current group
            else if(g.equals("CURRENT_GROUP") && req != null)
              temp = (Vector) req.mLongTerm.get("group"); //use current group
            if(temp != null)
            {
              for(int j=0;j<temp.size();j++)
                if(v.contains((String)temp.elementAt(j)))
                  return true;
            }
            else if(v.contains(g))
                return true;
        }
		  return false;
	}

    public BugComparer getBugComparer()
    {
        BugComparer comparer = new BugComparer(mContextId);
        double key;

        // Slots 4 down to 0 are added in that order. The first slot that is missing or fails to
        // parse ends the loop, and only the keys added so far are kept. An order of "0" sets
        // reverse for that key.
        for (int count = 4; count >= 0; count--)
        {
            key = BugComparer.UNSET_SORT;

            try
            {
                key = Double.parseDouble((String) mSortFields.elementAt(count));
            }
            catch (Exception e)
            {
                return comparer;
            }

            if (key != BugComparer.UNSET_SORT)
            {
                comparer.addSortKey(key);
                comparer.setReverse(mSortOrder.elementAt(count).equals("0"));
            }
        }
        return comparer;
    }

    /**
     * Widens to long, so negative ints stay negative and keep their meaning as unset bounds.
     */
    public static boolean complexFieldIntPass(int i, int b1, int t1, int b2,
                                              int t2, int a1)
    {
        return complexFieldLongPass((long) i, (long) b1, t1, (long) b2, t2, a1);
    }

    public static boolean complexFieldDoublePass(double i, double b1, int t1,
                                                 double b2, int t2, int a1)
    {
        Double d1 = null;
        Double d2 = null;

        // A zero first bound is treated as absent, which makes the result false. A zero or -1.0
        // second bound is treated as absent, and then only the first bound decides.
        if (b1 != 0)
        {
            d1 = new Double(b1);
        }
        if (b2 != 0 && b2 != -1.0)
        {
            d2 = new Double(b2);
        }
        return complexFieldDoublePass(i, d1, t1, d2, t2, a1);
    }

    public static boolean complexFieldDoublePass(double i, Double b1, int t1,
                                                 Double b2, int t2, int a1)
    {
        boolean result1 = true;
        boolean result2 = true;
        boolean result3 = false;

        if(i < 0.0) return false;

        if (b1 != null)
        {
            if (((b1.doubleValue() == i) &&
                 ((t1 == 3) || (t1 == 2) ||
                  (t1 == 4))) ||
                ((b1 > i) && ((t1 == 1) || (t1 == 2) || (t1 == 6))) ||
                ((b1 < i) && ((t1 == 5) || (t1 == 4) || (t1 == 6))))
            {
                result1 = true;
            }
            else
            {
                result1 = false;
            }
            result2 = result1;
            result3 = result2;
            if (b2 != null)
            {
                if (((b2.doubleValue() == i) &&
                     ((t2 == 3) || (t2 == 2) ||
                      (t2 == 4))) || ((b2 > i) && ((t2 == 1) || (t2 == 2) || (t2 == 6))) ||
                    ((b2 < i) && ((t2 == 5) || (t2 == 4) || (t2 == 6))))
                {
                    result2 = true;
                }
                else
                {
                    result2 = false;
                }

                if (a1 == 1)
                {
                    result3 = result2 && result1;
                }
                else
                {
                    result3 = result2 || result1;
                }
            }
            else
            {
                result3 = result2;
            }
        }
        return result3;
    }

    /**
     * Operator codes compare the bound b against the value. 3 matches on equal only, 6 on not
     * equal, 1 when b > value, 2 when b >= value, 5 when b < value and 4 when b <= value. For
     * example, i = 5, b1 = 3, t1 = 4 passes. A negative value always fails. A negative b1 fails
     * the whole test, and a negative b2 leaves only b1. a1 == 1 joins both results with AND, and
     * any other a1 joins them with OR.
     */
    public static boolean complexFieldLongPass(long i, long b1, int t1, long b2, int t2, int a1)
    {
        boolean result1 = true;
        boolean result2 = true;
        boolean result3 = false;

        if (i < 0)
        {
            return false;
        }

        if (b1 >= 0)
        {
            if (((b1 == i) && ((t1 == 3) || (t1 == 2) ||
                               (t1 == 4))) ||
                ((b1 > i) && ((t1 == 1) || (t1 == 2) || (t1 == 6))) ||
                ((b1 < i) && ((t1 == 5) || (t1 == 4) || (t1 == 6))))
            {
                result1 = true;
            }
            else
            {
                result1 = false;
            }
            result2 = result1;
            result3 = result2;

            if (b2 >= 0)
            {
                if (((b2 == i) && ((t2 == 3) || (t2 == 2) || (t2 == 4))) ||
                    ((b2 > i) && ((t2 == 1) || (t2 == 2) || (t2 == 6))) ||
                    ((b2 < i) && ((t2 == 5) || (t2 == 4) || (t2 == 6))))
                {
                    result2 = true;
                }
                else
                {
                    result2 = false;
                }

                if (a1 == 1)
                {
                    result3 = result2 && result1;
                }
                else
                {
                    result3 = result2 || result1;
                }
            }
            else
            {
                result3 = result2;
            }
        }
        return result3;
    }

    public static boolean elapsedTimePass(long i, long b1, int t1,
                                                   long b2, int t2, int a1, int display1, int display2)
    {
        double fractionalElapsed = i;
        double elapsed = 0;
        double elapsedTime = 0;
        boolean result1 = true;
        boolean result2 = true;
        boolean result3 = false;

        // Converts i step by step. Display 4 keeps i as is, 3 divides by 60, 2 divides by 3600,
        // and any other value divides by 86400. For example, i = 90000 with display 1 gives 1.04,
        // which floors to 1, so a partial unit never counts.
        if(display1 != 4)
        {
            fractionalElapsed /= 60.0;
            if(display1 != 3)
            {
                fractionalElapsed /= 60.0;
                if(display1 != 2)
                {
                    fractionalElapsed /= 24.0;
                }
            }
        }
        elapsed = Math.floor(fractionalElapsed);

        if(elapsed < 0) return false;
        if (b1 >= 0)
        {
            if (((b1 == elapsed) && ((t1 == 3) || (t1 == 2) ||
                               (t1 == 4))) ||
                ((b1 > elapsed) && ((t1 == 1) || (t1 == 2) || (t1 == 6))) ||
                ((b1 < elapsed) && ((t1 == 5) || (t1 == 4) || (t1 == 6))))
            {
                result1 = true;
            }
            else
            {
                result1 = false;
            }
            result2 = result1;
            result3 = result2;

            // The second bound may use its own display unit, so i is converted again from the raw
            // value.
            fractionalElapsed = i;
            if(display2 != 4)
            {
                fractionalElapsed /= 60.0;
                if(display2 != 3)
                {
                    fractionalElapsed /= 60.0;
                    if(display2 != 2)
                    {
                        fractionalElapsed /= 24.0;
                    }
                }
            }
            elapsedTime = Math.floor(fractionalElapsed);

            if (b2 >= 0)
            {
                if (((b2 == elapsedTime) && ((t2 == 3) || (t2 == 2) || (t2 == 4))) ||
                    ((b2 > elapsedTime) && ((t2 == 1) || (t2 == 2) || (t2 == 6))) ||
                    ((b2 < elapsedTime) && ((t2 == 5) || (t2 == 4) || (t2 == 6))))
                {
                    result2 = true;
                }
                else
                {
                    result2 = false;
                }

                if (a1 == 1)
                {
                    result3 = result2 && result1;
                }
                else
                {
                    result3 = result2 || result1;
                }
            }
            else
            {
                result3 = result2;
            }
        }
        return result3;
    }

    /**
     * Checks date using the given time zone
     */
    public static boolean checkDate(RelativeDate b1, RelativeDate b2, int t1, int t2, int andor, Date bugDate, TimeZone timeZone)
    {
        boolean result1 = true;
        boolean result2 = true;
        boolean result3 = false;

        result1 = checkDate(b1, t1, bugDate, timeZone);

        if (b2 != null)
        {
            result2 = checkDate(b2, t2, bugDate, timeZone);

            if (andor == 1)
            {
                return result1 && result2;
            }

            return result1 || result2;
        }
        else
        {
            return result1;
        }
    }

    /**
     * Checks date using the given time zone
     */
    public static boolean checkDate(RelativeDate b1, int t1, Date bugDate, TimeZone timeZone)
    {
        if (b1 == null)
        {
            return true;
        }
        else
        {
            // Check to see if the operator is a same day check
            if (t1 == 3 || t1 == 6)
            {
                if (bugDate == null)
                {
                    return false; // Don't show bugs that don't have dates
                }
                else if (dateSameDay(b1, bugDate, timeZone))
                {
                    if (t1 == 3)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    if (t1 == 6)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }

            if (bugDate == null)
            {
                return false; // Don't show bugs that don't have dates
            }

            if ((dateSameDay(b1, bugDate, timeZone) && b1.sameDayOffset() == 0 && (t1 == 2 || t1 == 4)) ||
                (b1.after(bugDate) && (t1 == 1 || t1 == 2)) ||
                (b1.before(bugDate) && (t1 == 5 || t1 == 4)))
            {
                return true;
            }

            return false;
        }
    }

    /**
     * True if the two dates are at most 26 hours apart and fall on the same day of the year
     */
    public static boolean dateSameDay(RelativeDate date, Date date2, TimeZone timeZone)
    {
        return dateSameDay(date.getDate(), date2, timeZone);
    }

    /**
     * True if the two dates are at most 26 hours apart and fall on the same day of the year
     */
    public static boolean dateSameDay(Date date1, Date date2, TimeZone timeZone)
    {
        // 93600000 ms is 26 hours (26 × 3600 × 1000). Without this bound, dates a year apart that
        // share a day-of-year number would count as the same day.
        if(Math.abs(date1.getTime() - date2.getTime()) > 93600000L)
            return false;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        // setTimeZone keeps the instant set above and only changes the zone the day fields are
        // read in, so both dates are judged in the same zone.
        if (timeZone != null)
        {
            cal1.setTimeZone(timeZone);
        }
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        if (timeZone != null)
        {
            cal2.setTimeZone(timeZone);
        }

        if(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) return true;
        return false;
    }

    /**
     * results is shared across calls, so several filters build a union. A bug already present is
     * not checked again. With CHECK_BYPASS set, a bug that passes the security bypass is added
     * without running the filter.
     */
    public Hashtable filterBugs(Enumeration e, Request req, Hashtable results)
    {
        BugStruct bug;
        String key;
        Hashtable strings = null;
        boolean checkBypass = false;
        SimpleDateFormat dateFormat = null;

        if (results == null)
        {
            results = new Hashtable();
        }

        if (req != null)
        {
            checkBypass = (req.mCurrent.get("CHECK_BYPASS") != null);
        }

        // Without a request there is no user profile and mContextId keeps its previous value.
        if (req != null)
        {
            mUserProfile = (UserProfile) req.mLongTerm.get("userProfile");
            mContextId = ContextManager.getContextId(req);
        }
        else
        {
            mUserProfile = null;
        }

        // Implement string search
        if (mSearchString != null && mSearchString.length() > 0)
        {
            mAddWords = new Vector();
            mSubWords = new Vector();
            QuickSearch.splitSearchTerms(HttpHandler.subst(mSearchString, req,
                    strings), mAddWords, mSubWords);
        }

        QuickSearch.prepareSearchFields(req, mSearchField, mUserProfile,
                                        mContextId);

        // Runs after splitting so the new terms are upper-cased before matching.
        upperCaseSearchWords(req);

		/* Get language independant format */
        dateFormat = ModifyBug.getShortDateFormat(mUserProfile);
        ModifyBug.setTimeZone(dateFormat, mUserProfile);

        while(e.hasMoreElements())
        {
            bug = (BugStruct) e.nextElement();
            key = "" + bug.mId;
            if((results.get(key) == null) &&
               (checkBypass && checkSecurityBypass(req, bug) || bugPass(bug, req, dateFormat)))
            {
                results.put(key, bug);
            }
        }
        return results;
    }

    /**
     * Applies every security filter of the set and returns the union of their results. An empty
     * input returns a new empty table without touching the filters.
     */
    public static Hashtable filterBugs(SetDefinition set, Hashtable h, Request req)
    {
        Vector filters = set.mSecFilterVector;
        FilterStruct filter;
        boolean savedToken;
        Hashtable result = null;

        if(h.isEmpty())
            return new Hashtable();

        result = new Hashtable();
        for(Enumeration e = filters.elements(); e.hasMoreElements();)
        {
            filter = (FilterStruct) e.nextElement();
            // Each filter's mHideClosed is overridden by the set's value for this run and then
            // restored, so the shared filter object is left as it was.
            savedToken = filter.mHideClosed;
            filter.mHideClosed = set.mFilterStruct.mHideClosed;
            result = filter.filterBugs(h.elements(), req, result);
            filter.mHideClosed = savedToken;
        }
        return result;
    }

    /**
     * Check <code>filters</code> against the bug <code>b</code>
     * @param filters vector of FilterStructs
     * @param b BugStruct containing bug
     */
    public static boolean bugPassesFilters(Vector filters, BugStruct b)
    {
        return bugPassesFilters(filters, b, null);
    }

    /**
     * Check <code>filters</code> against the bug <code>b</code>
     * @param filters vector of FilterStructs
     * @param b BugStruct containing bug
     * @param req request, containing <code>CHECK_BYPASS</code>
     */
    public static boolean bugPassesFilters(Vector filters, BugStruct b,
                                           Request req)
    {
        return bugPassesFilters(filters, b, req, false);
    }
}
