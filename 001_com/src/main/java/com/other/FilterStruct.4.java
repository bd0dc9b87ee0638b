package com.other;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FilterStruct implements Cloneable
{
	/**
	 * These are the values of mSystemFilterType.
	 */
	public static int ALLUSERS = 0;			//used with SystemFilter
	public static int SELECTEDUSERS = 1;	//used with SystemFilter to allow selected users/groups to pick
	public static int HIDDEN = 2;			//used with SystemFilter

	//extra fields
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public boolean mSpHasChildren = false;

	/**
	 * This stays -1 until populateFilterStruct sets it from the request.
	 */
	public int mContextId = -1;

	//systemfilter fields
	public boolean mSystemFilter = false;	//tells us whether or not this is a systemfilter
	public int mSystemFilterType = ALLUSERS;		//type for this systemfilter
	public Vector mSystemFilterVisibleToUsers = null;	//for selectedusers type, contains a list of users who can see this systemfilter
	public Vector mSystemFilterVisibleToGroups = null;	//for selectedusers type, contains a list of groups who can see this systemfilter

	//system fields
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
	/**
	 * Each range criterion has a first bound, an optional second bound, an operator for each and
	 * an AndOr joiner; -1 means unset.
	 */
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
	public String mBugIdString = null;
	public String mBugId2String = null;
	/**
	 * -1 means no id criterion. A lookup result of 0 is also stored as -1.
	 */
	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr = -1;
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

	//sorting information
	public boolean mUseSorting = false;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;

	//user fields, keyed by field id, with their selected values and comparison settings
	public Hashtable mUserFields = null;

	//extra variables
	public long mFilterId = -1;
	public String mFilterName = null;
	public String mFilterOwner = null;

	//email flags
	public boolean mEmailFlag = false;

	//default values
	public String mNotifyList = null;

	/**
	 * true until populateFilterStruct has filled the struct.
	 */
	public boolean mClear = true;

	/**
	 * Fills fs in place from the request and returns the same object. Missing operator fields
	 * default to 3, and missing bounds keep their current values on fs, apart from the resets done
	 * in the catches.
	 */
	public static FilterStruct populateFilterStruct(FilterStruct fs, Request req)
	{
		String systemFilter = req.getAttribute("SystemFilter");
		if (systemFilter != null && systemFilter.length() > 0)
		{
			fs.mSystemFilter = true;
			String sTemp = req.getAttribute("systemFilterType");
			// A missing or "allUsers" type gives ALLUSERS and "selectedUsers" gives SELECTEDUSERS.
			// Any other value gives HIDDEN.
			if (sTemp == null || sTemp.equals("allUsers"))
			{
				fs.mSystemFilterType = ALLUSERS;
			}
			else if (sTemp.equals("selectedUsers"))
			{
				fs.mSystemFilterType = SELECTEDUSERS;
			}
			else
			{
				fs.mSystemFilterType = HIDDEN;
			}
			fs.mSystemFilterVisibleToUsers = getCriteriaVector(req, "mSystemFilterVisibleToUsers");
			fs.mSystemFilterVisibleToGroups = getCriteriaVector(req, "mSystemFilterVisibleToGroups");
		}

		// up may be null. The user field loop below builds a profile from the context when a
		// relative date needs one.
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");

		fs.mSpNull = new Vector();
		fs.mSpNotNull = new Vector();
		fs.mSpFieldChanged = new Vector();
		fs.mSpFieldUnchanged = new Vector();
		Enumeration keys = req.mCurrent.keys();
		while (keys.hasMoreElements())
		{
			String fieldToSearch = (String)keys.nextElement();
			String fieldName = "";
			// "mSp-field" must be tested before "mSp-" because the shorter prefix matches it too.
			// "mSp-field12" gives "12" after its 9 characters; "mSp-mStatus" gives "mStatus" after
			// its 4.
			if (fieldToSearch.startsWith("mSp-field"))
			{
				fieldName = fieldToSearch.substring(9);
			}
			else if (fieldToSearch.startsWith("mSp-"))
			{
				fieldName = fieldToSearch.substring(4);
			}

			// Keys without an "mSp-" prefix leave fieldName empty and are skipped here.
			if (fieldName.length() > 0)
			{
				try
				{
					String[] spFields = req.getAttributes(fieldToSearch);

					for (int i = 0; spFields != null && i < spFields.length; i ++)
					{
						if (spFields[i].equals("Null"))
						{
							fs.mSpNull.addElement(fieldName);
						}
						else if (spFields[i].equals("NotNull"))
						{
							fs.mSpNotNull.addElement(fieldName);
						}
						else if (spFields[i].equals("FieldChanged"))
						{
							fs.mSpFieldChanged.addElement(fieldName);
						}
						else if (spFields[i].equals("FieldUnchanged"))
						{
							fs.mSpFieldUnchanged.addElement(fieldName);
						}
						else if (spFields[i].equals("HasChildren"))
						{
							fs.mSpHasChildren = true;
						}
					}
				}
				catch (Exception e)
				{
					// A bad key is only logged, and the loop continues with the remaining keys.
					e.printStackTrace();
					System.out.println("probably just an old field that was deleted!");
					System.out.println("keyname: " + fieldToSearch);
				}
			}

			//process user fields
			if (fieldToSearch.startsWith("mCustomUF"))
			{
				//okay we have a user field
				int uuIdStart = fieldToSearch.indexOf("_");
				//get the uuId
				String uuId = fieldToSearch.substring(9, uuIdStart);
				//get the uf cid
				String ufCid = fieldToSearch.substring(uuIdStart + 1);
				//get the value
				String value = (String)req.mCurrent.get(fieldToSearch);
				//check if this is an extra hidden field or not.
				String nonMainCid = ufCid;
				// "mCustomUF" is 9 characters long. "mCustomUF7_3" gives uuId "7" and ufCid "3";
				// "mCustomUF7_3_2" gives ufCid "3_2" and nonMainCid "3".
				if (nonMainCid.indexOf("_") >= 0)
				{
					nonMainCid = nonMainCid.substring(0,nonMainCid.indexOf("_") );
				}

				//check if we have a user field hashtable
				if (fs.mUserFields == null)
				{
					fs.mUserFields = new Hashtable();
				}
				//check if this is a new multiple/select
				Hashtable ufhash = (Hashtable)fs.mUserFields.get(uuId + "_CustomUF");
				// There is one table per uuId, keyed "<uuId>_CustomUF", holding "UFID" and each
				// ufCid value.
				if (ufhash == null)
				{
					//we need a new hashtable
					ufhash = new Hashtable();
					ufhash.put("UFID", uuId);
					fs.mUserFields.put(uuId + "_CustomUF", ufhash);
				}

				// For a key with a second underscore, such as "mCustomUF7_3_2", the value is
				// stored only when the main key "mCustomUF7_3" has a non-empty value.
				int doubleUnderscore = fieldToSearch.indexOf("_",(fieldToSearch.indexOf("_")+1));

				String checkValue = value;
				if (doubleUnderscore > 0)
				{
					String checkName = fieldToSearch.substring(0,doubleUnderscore);
					checkValue = (String)req.mCurrent.get(checkName);
				}

				if (checkValue != null && checkValue.length() > 0)
				{
					ufhash.put(ufCid, value);
					// An "INTERNALV:" companion value is copied under the same prefix on ufCid.
					if (req.mCurrent.get("INTERNALV:" + fieldToSearch) != null)
					{
						ufhash.put("INTERNALV:" + ufCid, req.mCurrent.get("INTERNALV:" + fieldToSearch));
					}

					//only the main value and its "_2" value are resolved as relative dates
					boolean hasRelDate = req.mCurrent.get(fieldToSearch.substring(0,uuIdStart) + "_" +
								nonMainCid + "_RelativeDate") != null;
					// Only the main value and its "_2" value are resolved as relative dates. An
					// encoded date overwrites the raw value stored just above, and a parse failure
					// keeps the raw value.
					if (hasRelDate && (ufCid.endsWith("_2") || ufCid.indexOf("_") == -1))
					{
						try
						{
							RelativeDate userfieldreldate = SubmitBug.getRelativeDate(req,fieldToSearch, "",up);
							if (userfieldreldate != null) ufhash.put(ufCid, "" + userfieldreldate.encodeVal());
						}
						catch(Exception e)
						{
							//it isn't a relative date?
						}
					}
				}
			}

		}

		fs.mAssignedTo = getCriteriaVector(req, "mAssignedTo");
		fs.mAssignedToGroup = getCriteriaVector(req, "mAssignedToGroup");
		fs.mLastModifiedBy = getCriteriaVector(req, "mLastModifiedBy");
		fs.mLastModifiedByGroup = getCriteriaVector(req, "mLastModifiedByGroup");
		fs.mEnteredBy = getCriteriaVector(req, "mEnteredBy");
		fs.mEnteredByGroup = getCriteriaVector(req, "mEnteredByGroup");
		fs.mStatus = getCriteriaVector(req, "mStatus");
		fs.mEnvironment = getCriteriaVector(req, "mEnvironment");
		fs.mArea = getCriteriaVector(req, "mArea");
		fs.mProject = getCriteriaVector(req, "mProject");
		fs.mPriorityFlow = getCriteriaVector(req, "mPriorityFlow");
		// false marks the struct as populated from a request.
		fs.mClear = false;

		//get the info out of the request

		fs.mSubject = req.getAttribute("mSubject");
		fs.mBody = req.getAttribute("mBody");
		fs.mSearchString = req.getAttribute("mSearchString");
		fs.mSearchField = getCriteriaVector(req, "mSearchField");

		String sTemp = req.getAttribute("mSearchCaseSensitive");

		if (sTemp != null && sTemp.length() > 0)
		{
			fs.mSearchCaseSensitive = true;
		}

		// Only the exact value "1" turns on OR searching.
		fs.mSearchOr = "1".equals(req.getAttribute("mSearchOr"));
		fs.mVersion = req.getAttribute("mVersion");
		try
		{
			// A missing attribute throws on toString() and a non-numeric one fails parseInt. Both
			// fall back to -1 here and to 3 for the operator.
			fs.mPriority = Integer.parseInt(req.getAttribute("mPriority").toString());
		}
		catch (Exception e) { fs.mPriority = -1; }

		try
		{
			fs.mPriorityOp = Integer.parseInt(req.getAttribute("mPriorityOp").toString());
		}
		catch (Exception e) { fs.mPriorityOp = 3; }

		// All three second-bound values share one try. A failure on any of them resets only
		// mPriority2, and values parsed before the failure stay set. The same pattern applies to
		// the other "2" blocks.
		try
		{
			fs.mPriority2 = Integer.parseInt(req.getAttribute("mPriority2").toString());
			fs.mPriority2Op = Integer.parseInt(req.getAttribute("mPriority2Op").toString());
			fs.mPriorityAndOr = Integer.parseInt(req.getAttribute("mPriorityAndOr").toString());
		}
		catch (Exception e) { fs.mPriority2 = -1; }

		try
		{
			if (req.getAttribute("mBugId") != null && req.getAttribute("mBugId").length() > 0)
			{
				fs.mBugIdString = req.getAttribute("mBugId");
			}
			// mBugIdString is set before parsing, so it stays set when the value is not a plain
			// number. In that case the fallback lookup supplies the id, and 0 from that lookup is
			// stored as -1.
			fs.mBugId = Long.parseLong(req.getAttribute("mBugId"));
		}
		catch (Exception e) {
			try
			{
				fs.mBugId = SubmitBug.getLongOrUniqueId(req, "mBugId", "");
				if (fs.mBugId == 0)
				{
					fs.mBugId = -1;
				}
			}
			catch (Exception e1) { fs.mBugId = -1; }
		}

		try
		{
			fs.mBugIdOp = Integer.parseInt(req.getAttribute("mBugIdOp").toString());
		}
		catch (Exception e) { fs.mBugIdOp = 3; }

		try
		{
			fs.mBugId2Op = Integer.parseInt(req.getAttribute("mBugId2Op").toString());
			fs.mBugIdAndOr = Integer.parseInt(req.getAttribute("mBugIdAndOr").toString());
			// This is parsed as an int, unlike mBugId. mBugId2String is cleared when the value is
			// numeric and kept only when the fallback lookup finds a non-zero id.
			fs.mBugId2 = Integer.parseInt(req.getAttribute("mBugId2").toString());
			fs.mBugId2String = null;
		}
		catch (Exception e) {
			try
			{
				fs.mBugId2 = SubmitBug.getLongOrUniqueId(req, "mBugId2", "");
				if (fs.mBugId2 == 0)
				{
					fs.mBugId2 = -1;
					fs.mBugId2String = null;
				}
				else
				{
					fs.mBugId2String = req.getAttribute("mBugId2");
				}
			}
			catch (Exception e1) { fs.mBugId2 = -1; fs.mBugId2String = null; }
		}

		try
		{
			// These catches leave fs unchanged on failure, so fields of a reused fs keep their
			// earlier values when the request lacks them.
			fs.mDateEntered = SubmitBug.getRelativeDate(req, "mDateEntered",up);
		}
		catch (Exception e) { }
		try
		{
			fs.mDateEnteredOp = Integer.parseInt(req.getAttribute("mDateEnteredOp"));
		}
		catch (Exception e) { fs.mDateEnteredOp = 3; }

		try
		{
			fs.mDateEntered2 = SubmitBug.getRelativeDate(req, "mDateEntered2",up);
			fs.mDateEntered2Op = Integer.parseInt(req.getAttribute("mDateEntered2Op"));
			fs.mDateEnteredAndOr = Integer.parseInt(req.getAttribute("mDateEnteredAndOr"));
		}
		catch (Exception e) { }

		try
		{
			fs.mDateLastModified = SubmitBug.getRelativeDate(req, "mDateLastModified",up);
		}
		catch (Exception e) { }
		try
		{
			fs.mDateLastModifiedOp = Integer.parseInt(req.getAttribute("mDateLastModifiedOp"));
		}
		catch (Exception e) { fs.mDateLastModifiedOp = 3; }

		try
		{
			fs.mDateLastModified2 = SubmitBug.getRelativeDate(req, "mDateLastModified2",up);
			fs.mDateLastModified2Op = Integer.parseInt(req.getAttribute("mDateLastModified2Op"));
			fs.mDateLastModifiedAndOr = Integer.parseInt(req.getAttribute("mDateLastModifiedAndOr"));
		}
		catch (Exception e) { }

		try
		{
			fs.mElapsedTime = Integer.parseInt(req.getAttribute("mElapsedTime"));
		}
		catch (Exception e) { }
		try
		{
			// Op and Type share one try, so a bad mElapsedTimeType also resets an already parsed
			// Op to 3.
			fs.mElapsedTimeOp = Integer.parseInt(req.getAttribute("mElapsedTimeOp"));
			fs.mElapsedTimeType = Integer.parseInt(req.getAttribute("mElapsedTimeType"));
		}
		catch (Exception e) { fs.mElapsedTimeOp = 3; }

		try
		{
			fs.mElapsedTime2 = Integer.parseInt(req.getAttribute("mElapsedTime2"));
			fs.mElapsedTime2Op = Integer.parseInt(req.getAttribute("mElapsedTime2Op"));
			fs.mElapsedTimeAndOr = Integer.parseInt(req.getAttribute("mElapsedTimeAndOr"));
			fs.mElapsedTime2Type = Integer.parseInt(req.getAttribute("mElapsedTime2Type"));
		}
		catch (Exception e) { }

		try
		{
			// An absent or non-numeric rank leaves mRank null, which means no rank criterion.
			fs.mRank = new Double(req.getAttribute("mRank"));
		}
		catch (Exception e) { fs.mRank = null; }

		try
		{
			fs.mRankOp = Integer.parseInt(req.getAttribute("mRankOp"));
		}
		catch (Exception e) { fs.mRankOp = 3; }

		try
		{
			fs.mRank2 = new Double(req.getAttribute("mRank2"));
			fs.mRank2Op = Integer.parseInt(req.getAttribute("mRank2Op"));
			fs.mRankAndOr = Integer.parseInt(req.getAttribute("mRankAndOr"));
		}
		catch (Exception e) { }

		fs.mNotifyListSearch = req.getAttribute("mNotifyListSearch");

		fs.mAttachments = req.getAttribute("mAttachments");

		try
		{
			fs.mRejectedCount = Integer.parseInt(req.getAttribute("mRejectedCount"));
		}
		catch (Exception e) { }
		try
		{
			fs.mRejectedCountOp = Integer.parseInt(req.getAttribute("mRejectedCountOp"));
		}
		catch (Exception e) { fs.mRejectedCountOp = 3; }
		try
		{
			fs.mRejectedCount2 = Integer.parseInt(req.getAttribute("mRejectedCount2"));
			fs.mRejectedCount2Op = Integer.parseInt(req.getAttribute("mRejectedCount2Op"));
			fs.mRejectedCountAndOr = Integer.parseInt(req.getAttribute("mRejectedCountAndOr"));
		}
		catch (Exception e) { }

		try
		{
			fs.mActualCompletionDate = SubmitBug.getRelativeDate(req, "mActualCompletionDate",up);
		}
		catch (Exception e) { }
		try
		{
			fs.mActualCompletionDateOp = Integer.parseInt(req.getAttribute("mActualCompletionDateOp"));
		}
		catch (Exception e) { fs.mActualCompletionDateOp = 3; }

		try
		{
			fs.mActualCompletionDate2 = SubmitBug.getRelativeDate(req, "mActualCompletionDate2",up);
			fs.mActualCompletionDate2Op = Integer.parseInt(req.getAttribute("mActualCompletionDate2Op"));
			fs.mActualCompletionDateAndOr = Integer.parseInt(req.getAttribute("mActualCompletionDateAndOr"));
		}
		catch (Exception e) { }

		try
		{
			fs.mRequestedDueDate = SubmitBug.getRelativeDate(req, "mRequestedDueDate",up);
		}
		catch (Exception e) { }
		try
		{
			fs.mRequestedDueDateOp = Integer.parseInt(req.getAttribute("mRequestedDueDateOp"));
		}
		catch (Exception e) { fs.mRequestedDueDateOp = 3; }

		try
		{
			fs.mRequestedDueDate2 = SubmitBug.getRelativeDate(req, "mRequestedDueDate2",up);
			fs.mRequestedDueDate2Op = Integer.parseInt(req.getAttribute("mRequestedDueDate2Op"));
			fs.mRequestedDueDateAndOr = Integer.parseInt(req.getAttribute("mRequestedDueDateAndOr"));
		}
		catch (Exception e) { }

		//get parent stuff
		try
		{
			fs.mParent = SubmitBug.getLongOrUniqueId(req, "mParent", "");
			// A lookup result of 0 is treated as no parent.
			if (fs.mParent == 0)
			{
				fs.mParent = -1;
			}
		}
		catch (Exception e) { fs.mParent = -1; }

		try
		{
			fs.mParentOp = Integer.parseInt(req.getAttribute("mParentOp").toString());
		}
		catch (Exception e) { fs.mParentOp = 3; }

		try
		{
			fs.mParent2 = SubmitBug.getLongOrUniqueId(req, "mParent2", "");
			if (fs.mParent2 == 0)
			{
				fs.mParent2 = -1;
			}
			fs.mParent2Op = Integer.parseInt(req.getAttribute("mParent2Op").toString());
			fs.mParentAndOr = Integer.parseInt(req.getAttribute("mParentAndOr").toString());
		}
		catch (Exception e) { fs.mParent2 = -1; }

		//get actual hours stuff
		try
		{
			fs.mActualHours = Double.valueOf(req.getAttribute("mActualHours")).doubleValue();
		}
		catch (Exception e) { }

		try
		{
			fs.mActualHoursOp = Integer.parseInt(req.getAttribute("mActualHoursOp").toString());
		}
		catch (Exception e) { fs.mActualHoursOp = 3; }

		try
		{
			fs.mActualHours2 = Double.valueOf(req.getAttribute("mActualHours2")).doubleValue();
			fs.mActualHours2Op = Integer.parseInt(req.getAttribute("mActualHours2Op").toString());
			fs.mActualHoursAndOr = Integer.parseInt(req.getAttribute("mActualHoursAndOr").toString());
		}
		catch (Exception e) { }

		//get estimated hours stuff
		try
		{
			fs.mEstimatedHours = Double.valueOf(req.getAttribute("mEstimatedHours")).doubleValue();
		}
		catch (Exception e) { }

		try
		{
			fs.mEstimatedHoursOp = Integer.parseInt(req.getAttribute("mEstimatedHoursOp").toString());
		}
		catch (Exception e) { fs.mEstimatedHoursOp = 3; }

		try
		{
			fs.mEstimatedHours2 = Double.valueOf(req.getAttribute("mEstimatedHours2")).doubleValue();
			fs.mEstimatedHours2Op = Integer.parseInt(req.getAttribute("mEstimatedHours2Op").toString());
			fs.mEstimatedHoursAndOr = Integer.parseInt(req.getAttribute("mEstimatedHoursAndOr").toString());
		}
		catch (Exception e) { }

		//get percent stuff
		try
		{
			fs.mPercentComplete = Double.valueOf(req.getAttribute("mPercentComplete")).doubleValue();
		}
		catch (Exception e) { }

		try
		{
			fs.mPercentCompleteOp = Integer.parseInt(req.getAttribute("mPercentCompleteOp").toString());
		}
		catch (Exception e) { fs.mPercentCompleteOp = 3; }

		try
		{
			fs.mPercentComplete2 = Double.valueOf(req.getAttribute("mPercentComplete2")).doubleValue();
			fs.mPercentComplete2Op = Integer.parseInt(req.getAttribute("mPercentComplete2Op").toString());
			fs.mPercentCompleteAndOr = Integer.parseInt(req.getAttribute("mPercentCompleteAndOr").toString());
		}
		catch (Exception e) { }

		fs.mFilterId = -1;
		fs.mFilterName = req.getAttribute("mFilterName");
		// An owner is set only for a named filter when a user profile exists.
		if (fs != null && fs.mFilterName != null && fs.mFilterName.length() > 0 )
		{
			if (up != null)
                fs.mFilterOwner = up.mLoginId;
		}

		String filteremail = (String)req.mCurrent.get("mEmailFlag");
		if (filteremail != null && filteremail.length() > 0)
		{
			fs.mEmailFlag = true;
		}
		else
		{
			fs.mEmailFlag = false;
		}

		//check sorting
		fs.mUseSorting = req.mCurrent.get("useSorting") != null;
		// Both vectors always get exactly 5 entries, which may be null; index i-1 holds
		// "sortorder"+i and "sort"+i.
		fs.mSortOrder = new Vector();
		for (int i = 1; i <= 5; i++)
		{
			fs.mSortOrder.addElement(req.getAttribute("sortorder" + i));
		}
		fs.mSortFields =  new Vector();
		for (int i = 1; i <= 5; i++)
		{
			fs.mSortFields.addElement(req.getAttribute("sort" + i));
		}

		//default values
		fs.mNotifyList = BugStruct.extractNotifyElements(req, fs.mContextId, req.getAttribute("mNotifyList"), "");

		// bm is needed by the user field loop below.
		fs.mContextId = ContextManager.getContextId(req);
		BugManager bm = ContextManager.getBugManager(fs.mContextId);

		//final step.  go through all the user defined fields
		keys = req.mCurrent.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();

			try
			{
				if (key.startsWith("mSp-")) continue;
				if (key.indexOf("field") == 0)
				{
					if (key.indexOf("Group") > 0)
					{
						Vector values = new Vector();
						String[] selectedValueStrArray = req.getAttributes(key);
						for (int i = 0; selectedValueStrArray != null && i < selectedValueStrArray.length; i++)
						{
							if (selectedValueStrArray[i].length() > 0)
								values.addElement(selectedValueStrArray[i]);
						}
						if (fs.mUserFields == null) fs.mUserFields = new Hashtable();
						// Group fields are stored as raw non-empty strings under the key without
						// its "field" prefix.
						fs.mUserFields.put(key.substring(5), values);
					}
					else
					{
						String fieldIdStr = key.substring(5);
						// Keys such as "field12_Op", "field12_2" and "field12_RelativeDate" also
						// start with "field", but parseInt rejects their suffix and the outer
						// catch skips them, so they are read only through their main key
						// "field12".
						UserField field = bm.getField(Integer.parseInt(fieldIdStr));
						String[] selectedValueStrArray = req.getAttributes(key);
						Vector values = new Vector();
						for (int i = 0; selectedValueStrArray != null && i < selectedValueStrArray.length; i++)
						{
							if (selectedValueStrArray[i].length() > 0)
							{
								// Currency input has its thousands separators removed, so
								// "1,250.00" becomes "1250.00".
								if (field.mCurrency)
									values.addElement(Util.replaceString(selectedValueStrArray[i], ",", ""));
								else
									values.addElement(selectedValueStrArray[i]);
							}
						}
						//now set the values
						fs.setUserField(field, values);

						//read the comparison operators for this field
						Integer userfieldopint = null;
						Integer userfieldop2int = null;
						Integer userfieldandorint = null;
						// The three operators share one try, so a missing "_Op" leaves all three
						// null. A missing "_2Op" leaves only the first one set.
						try
						{
							userfieldopint = new Integer((String)req.getAttribute(key + "_Op"));
							userfieldop2int = new Integer((String)req.getAttribute(key + "_2Op"));
							userfieldandorint = new Integer((String)req.getAttribute(key + "_AndOr"));
						}
						catch (Exception e)
						{
						}

						if (userfieldopint != null)
						{
							// An empty main value drops any stored operator, so the field is not
							// compared.
							if (req.getAttribute(key).length() > 0)
							{
								boolean isreldate = false;
								if (req.mCurrent.get(key + "_RelativeDate") != null)
								{
									if (up == null)
									{
										// This fallback profile, built from the bug manager's
										// context, is kept for later fields.
										up = new UserProfile(bm.mContextId);
									}
									isreldate = true;
									String value = (String)values.elementAt(0);
									// The relative date parser reads from a request, so the single
									// value is wrapped in a throwaway request under "d1". That
									// request carries the context.
									Request temprelreq = new Request();
									temprelreq.mLongTerm.put("CONTEXT", new Integer(fs.mContextId));
									temprelreq.mCurrent.put("d1",value);

									String reldate = "";
									try
									{
										reldate = SubmitBug.getRelativeDate(temprelreq,"d1",up).encodeVal();
									}
									catch (Exception e) { ExceptionHandler.handleException(e); }

									values.setElementAt(reldate, 0);
									// The marker tells readers of mUserFields that this field's
									// values are encoded relative dates.
									fs.mUserFields.put(fieldIdStr + "_RelativeDate", "1");
								}

								fs.mUserFields.put(fieldIdStr + "_Op", userfieldopint);

								if (req.getAttribute(key + "_2") != null)
								{
									if (isreldate)
									{
										String value = req.getAttribute(key + "_2");
										Request temprelreq = new Request();
										temprelreq.mLongTerm.put("CONTEXT", new Integer(fs.mContextId));
										temprelreq.mCurrent.put("d2",value);
										// A parse failure here is not caught locally. The outer
										// catch then skips storing "_2Op" and "_AndOr" for this
										// field.
										values.addElement(SubmitBug.getRelativeDate(temprelreq,"d2",up).encodeVal());
									}
									else values.addElement(req.getAttribute(key + "_2"));

									// This is called again so the field is stored after the second
									// bound has been appended.
									fs.setUserField(field, values);
									fs.mUserFields.put(fieldIdStr + "_2Op", userfieldop2int);
									fs.mUserFields.put(fieldIdStr + "_AndOr", userfieldandorint);
								}
							}
							else
							{
								fs.mUserFields.remove(fieldIdStr + "_Op");
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				//this field just isn't valid
			}
		}

		return fs;
	}

}
