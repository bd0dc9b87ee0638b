package com.other;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Filter criteria held in public fields. Ranged criteria come as a pair of bounds, each with its
 * own operator, plus an and/or code joining them. Ints and longs use -1 for unset, objects use
 * null, and counts, hours and percent use 0.
 */
public class FilterStruct implements Cloneable
{
	//special fields
	public Vector 			mSpNull = null;
	/**
	 * The four mSp vectors list field names, shown through getFieldNamesList.
	 */
	public Vector			mSpNotNull = null;
	public Vector			mSpFieldChanged = null;
	public Vector			mSpFieldUnchanged = null;
	public boolean 			mSpHasChildren = false;

	//context info
	public int				mContextId = -1;

	public Vector			mAssignedTo = null;
	public Vector			mAssignedToGroup = null;
	public Vector			mLastModifiedBy = null;
	public Vector			mLastModifiedByGroup = null;
	public Vector			mEnteredBy = null;
	public Vector			mEnteredByGroup = null;
	public Vector			mStatus = null;
	public String			mSubject = null;
	public Vector			mEnvironment = null;
	public String			mVersion = null;
	public Vector			mArea = null;
	public Vector			mProject = null;
	public Vector			mPriorityFlow = null;

	//numerical/comparative fields
	public int				mPriority = -1;
	/**
	 * The second bound and its operator only take effect when the first bound is set.
	 */
	public int				mPriority2 = -1;
	public int				mPriorityOp = -1;
	public int				mPriority2Op = -1;
	public int				mPriorityAndOr = -1;

	public RelativeDate			mDateEntered = null;
	public RelativeDate 			mDateEntered2 = null;
	public int				mDateEnteredOp = -1;
	public int				mDateEntered2Op = -1;
	public int				mDateEnteredAndOr = -1;

	public RelativeDate			mDateLastModified = null;
	public RelativeDate 			mDateLastModified2 = null;
	public int				mDateLastModifiedOp = -1;
	public int				mDateLastModified2Op = -1;
	public int				mDateLastModifiedAndOr = -1;

	public int				mElapsedTime = 0;
	public int				mElapsedTime2 = 0;
	public int				mElapsedTimeOp = -1;
	public int				mElapsedTime2Op = -1;
	public int				mElapsedTimeAndOr = -1;
	public int				mElapsedTimeType = -1;
	public int				mElapsedTime2Type = -1;

	public Double 			mRank = null;
	public Double 			mRank2 = null;
	public int				mRankOp = -1;
	public int				mRank2Op = -1;
	public int				mRankAndOr = -1;

	public String 			mNotifyListSearch = null;
	public String			mAttachments = null;
	public int				mRejectedCount = 0;
	public int				mRejectedCount2 = 0;
	public int				mRejectedCountOp = -1;
	public int				mRejectedCount2Op = -1;
	public int				mRejectedCountAndOr = -1;

	public String 			mBugIdString = null;
	public String 			mBugId2String = null;
	public long 			mBugId = -1;
	public long 			mBugId2 = -1;
	public int				mBugIdOp = -1;
	public int				mBugId2Op = -1;
	public int				mBugIdAndOr = -1;
	

	public RelativeDate 		mActualCompletionDate = null;
	public RelativeDate 		mActualCompletionDate2 = null;
	public int				mActualCompletionDateOp = -1;
	public int				mActualCompletionDate2Op = -1;
	public int				mActualCompletionDateAndOr = -1;

	public RelativeDate 		mRequestedDueDate = null;
	public RelativeDate 		mRequestedDueDate2 = null;
	public int				mRequestedDueDateOp = -1;
	public int				mRequestedDueDate2Op = -1;
	public int				mRequestedDueDateAndOr = -1;

	public double			mActualHours = 0;
	public double			mActualHours2 = 0;
	public int				mActualHoursOp = -1;
	public int				mActualHours2Op = -1;
	public int				mActualHoursAndOr = -1;

	public double			mEstimatedHours = 0;
	public double			mEstimatedHours2 = 0;
	public int				mEstimatedHoursOp = -1;
	public int				mEstimatedHours2Op = -1;
	public int				mEstimatedHoursAndOr = -1;

	//parent_id
	public long				mParent = -1;
	public long				mParent2 = -1;
	public int				mParentOp = -1;
	public int				mParent2Op = -1;
	public int				mParentAndOr = -1;

	//percent complete
	public double			mPercentComplete = 0;
	public double			mPercentComplete2 = 0;
	public int				mPercentCompleteOp = -1;
	public int				mPercentComplete2Op = -1;
	public int				mPercentCompleteAndOr = -1;

	//Body
	public String			mBody = null;
	//search string
	public String 			mSearchString = null;
	public Vector 			mSearchField = null;
	public boolean			mSearchCaseSensitive = false;

	//User Fields
	public Hashtable		mUserFields = null;
	
	/**
	 * Builds a readable summary of every criterion that is set, each as "label op value",
	 * separated by ", ". commaFlag true puts ", " before the first item so the text can follow
	 * earlier output. limitedMe controls whether CURRENT_USER is replaced by "<SUB login>".
	 * profile may be null.
	 */
	public String toString(UserProfile profile, boolean commaFlag, boolean limitedMe)
	{
		StringBuffer buffer = new StringBuffer();
		// Once anything has been appended, flag is true and every later item is prefixed with ",
		// ".
		boolean flag = commaFlag;

		if (mSearchString != null && mSearchString.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			String s = "";
			// A non-empty mSearchField marks the search as limited to specific fields.
			if (mSearchField != null && !mSearchField.isEmpty())
				s = " <SUB sSearchSpecific>";
			// "~" marks a case-insensitive search and "=" a case-sensitive one.
			String comp = "~";
			if (mSearchCaseSensitive)
				comp = "=";
			buffer.append(MainMenu.mTitleTable.get(MainMenu.SEARCHSTRING) + " " + comp + " " + mSearchString + s);
		}
		if ((mSpNotNull != null) && (mSpNotNull.size() > 0))
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append("<SUB sNonBlankValue> = " + getFieldNamesList(mSpNotNull));
		}

		if ((mSpNull != null) && (mSpNull.size() > 0))
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append("<SUB sBlankValue> = " + getFieldNamesList(mSpNull));
		}

		if ((mSpFieldChanged != null) && (mSpFieldChanged.size() > 0))
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append("<SUB sFieldChanged> = " + getFieldNamesList(mSpFieldChanged));
		}

		if ((mSpFieldUnchanged != null) && (mSpFieldUnchanged.size() > 0))
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append("<SUB sFieldUnchanged> = " + getFieldNamesList(mSpFieldUnchanged));
		}

		if (mSpHasChildren)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append("[<SUB sHasChildren>]");
		}


		if (mAssignedTo != null && mAssignedTo.size() > 0)
		{
			Vector newAssignedTo = getVectorCopy(mAssignedTo);
			if (flag)
				buffer.append(", ");
			flag = true;
			// indexOf finds only the first CURRENT_USER, so any further occurrences print
			// unchanged.
			int index = newAssignedTo.indexOf("CURRENT_USER");
			if (index != -1 && limitedMe)
				newAssignedTo.setElementAt("<SUB login>", index);
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + newAssignedTo);
		}

		if (mAssignedToGroup != null && mAssignedToGroup.size() > 0)
		{
			Vector newAssignedToGroup = getVectorCopy(mAssignedToGroup);
			if (flag)
				buffer.append(", ");
			flag = true;
			int index = newAssignedToGroup.indexOf("CURRENT_GROUP");
			// Vector.toString gives "[a, b]", and the substring strips the brackets, so groups
			// [dev, qa] become the single element "dev, qa". Only the first CURRENT_GROUP entry is
			// replaced, and only when limitedMe is set and the profile has a last request.
			if (index != -1 && limitedMe && profile != null && profile.mLastRequest != null)
			{
				// The "group" entry must be a Vector or this cast throws ClassCastException; a
				// missing entry leaves CURRENT_GROUP as it is.
				Vector groups = (Vector)profile.mLastRequest.mLongTerm.get("group");
				if (groups != null)
					newAssignedToGroup.setElementAt(groups.toString().substring(1, groups.toString().length() - 1), index);
			}
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + newAssignedToGroup);
		}

		if (mLastModifiedBy != null && mLastModifiedBy.size() > 0)
		{
			Vector newLastModifiedBy = getVectorCopy(mLastModifiedBy);
			if (flag)
				buffer.append(", ");
			flag = true;
			int index = newLastModifiedBy.indexOf("CURRENT_USER");
			if (index != -1 && limitedMe)
				newLastModifiedBy.setElementAt("<SUB login>", index);
			buffer.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY) + " = " + newLastModifiedBy);
		}

		if (mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0)
		{
			Vector newLastModifiedByGroup = getVectorCopy(mLastModifiedByGroup);
			if (flag)
				buffer.append(", ");
			flag = true;
			int index = newLastModifiedByGroup.indexOf("CURRENT_GROUP");
			if (index != -1 && profile != null && profile.mLastRequest != null)
			{
				Vector groups = (Vector)profile.mLastRequest.mLongTerm.get("group");
				if (groups != null)
					newLastModifiedByGroup.setElementAt(groups.toString().substring(1, groups.toString().length() - 1), index);
			}
			buffer.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY) + " = " + newLastModifiedByGroup);
		}

		if (mEnteredBy != null && mEnteredBy.size() > 0)
		{
			Vector newEnteredBy = getVectorCopy(mEnteredBy);
			if (flag)
				buffer.append(", ");
			flag = true;
			int index = newEnteredBy.indexOf("CURRENT_USER");
			if (index != -1 && limitedMe)
				newEnteredBy.setElementAt("<SUB login>", index);
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = " + newEnteredBy);
		}

		if (mEnteredByGroup != null && mEnteredByGroup.size() > 0)
		{
			Vector newEnteredByGroup = getVectorCopy(mEnteredByGroup);
			if (flag)
				buffer.append(", ");
			flag = true;
			int index = newEnteredByGroup.indexOf("CURRENT_GROUP");
			if (index != -1 && profile != null && profile.mLastRequest != null)
			{
				Vector groups = (Vector)profile.mLastRequest.mLongTerm.get("group");
				if (groups != null)
					newEnteredByGroup.setElementAt(groups.toString().substring(1, groups.toString().length() - 1), index);
			}
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = " + newEnteredByGroup);
		}

		if (mStatus != null && mStatus.size() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.STATUS) + " = " + mStatus);
		}

		// Text criteria are shown with "~" and list criteria with "=".
		if (mSubject != null && mSubject.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.SUBJECT) + " ~ " + mSubject);
		}

		if (mBody != null && mBody.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append("<SUB sDescription> ~ " + mBody);
		}

		if (mEnvironment != null && mEnvironment.size() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT) + " = " + mEnvironment);
		}

		if (mVersion != null && mVersion.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.VERSION) + " ~ " + mVersion);
		}

		if (mProject != null && mProject.size() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.PROJECT) + " = " + mProject);
		}
		// mPriorityFlow holds keys of the context's PRIORITY table, and the mapped values are what
		// is printed.
		if (mPriorityFlow != null && mPriorityFlow.size() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
		// getConfigInfo is outside the try, so anything it throws leaves this method. A lookup
		// that throws inside the loop drops that entry. A key missing from pHash adds null, which
		// prints as "null".
		Hashtable pHash = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PRIORITY);
			Vector pFlow = new Vector();
			for (int i = 0; i < mPriorityFlow.size(); i++)
			{
				try
				{
					pFlow.addElement(pHash.get(mPriorityFlow.elementAt(i)));
				}
				catch (Exception e)
				{
				}
			}
			buffer.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " = " + pFlow);
		}

		if (mArea != null && mArea.size() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.AREA) + " = " + mArea);
		}

		// -1 means unset here. With both bounds set the text reads "<label> <op> 2 <andOr> <op2>
		// 4", and the second bound is only shown when the first is.
		if (mPriority != -1)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " " + opstring(mPriorityOp) + " " + mPriority);
			if (mPriority2 != -1)
				buffer.append(" " + andOrString(mPriorityAndOr) + " " +
					opstring(mPriority2Op) + " " + mPriority2);
		}

		if (mDateEntered != null)
        {
            DateFormat f;
            // A non-zero same-day offset selects the date-time format, otherwise date only. The
            // format chosen from the first date is also used for the second date.
            if (mDateEntered.sameDayOffset() != 0)
                f = ModifyBug.getShortDateTimeFormat(profile);
            else
                f = ModifyBug.getShortDateFormat(profile);

			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE) + " " + opstring(mDateEnteredOp) + " " + f.format(mDateEntered.getDate()));
			if (mDateEntered2 != null)
				buffer.append(" " + andOrString(mDateEnteredAndOr) + " " +
                                        opstring(mDateEntered2Op) + " " + f.format(mDateEntered2.getDate()));
		}

		if (mDateLastModified != null)
		{
            DateFormat f;
            if (mDateLastModified.sameDayOffset() != 0)
                f = ModifyBug.getShortDateTimeFormat(profile);
            else
                f = ModifyBug.getShortDateFormat(profile);

			if (flag)
				buffer.append(", ");
			flag = true;
            buffer.append(MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED) + " " + opstring(mDateLastModifiedOp) + " " + f.format(mDateLastModified.getDate()));
            if (mDateLastModified2 != null)
                buffer.append(" " + andOrString(mDateLastModifiedAndOr) + " " +
                                        opstring(mDateLastModified2Op) + " " + f.format(mDateLastModified2.getDate()));
		}

		// These numeric criteria count as set only above zero, so a zero or negative bound is
		// never shown. That also holds for the second bound, which appears only if the first is
		// shown.
		if (mElapsedTime > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			// Each bound carries its own unit type, so the two bounds may show different units.
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME) + " " + opstring(mElapsedTimeOp) + " " + mElapsedTime + getElapsedTimeString(mElapsedTimeType));
            if (mElapsedTime2 > 0)
                    buffer.append(" " + andOrString(mElapsedTimeAndOr) + " " +
                                            opstring(mElapsedTime2Op) + " " + mElapsedTime2 + getElapsedTimeString(mElapsedTime2Type));
       	}

		// Rank uses null rather than -1 to mean unset.
		if (mRank != null)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.RANK) + " " + opstring(mRankOp) + " " + mRank);
            if (mRank2 != null)
				buffer.append(" " + andOrString(mRankAndOr) + " " + opstring(mRank2Op) + " " + mRank2);
       	}

		if (mNotifyListSearch != null && mNotifyListSearch.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.NOTIFYLIST) + " ~ " + mNotifyListSearch);
		}

		if (mAttachments != null && mAttachments.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS) + " ~ " + mAttachments);
		}

		if (mRejectedCount > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.REJECTEDCOUNT) + " " + opstring(mRejectedCountOp) + " " + mRejectedCount);
            if (mRejectedCount2 > 0)
				buffer.append(" " + andOrString(mRejectedCountAndOr) + " " + opstring(mRejectedCount2Op) + " " + mRejectedCount2);
       	}

        if (mActualCompletionDate != null)
        {
            DateFormat f;
            if (mActualCompletionDate.sameDayOffset() != 0)
                f = ModifyBug.getShortDateTimeFormat(profile);
            else
                f = ModifyBug.getShortDateFormat(profile);

            if (flag)
				buffer.append(", ");
			flag = true;
            buffer.append(MainMenu.mTitleTable.get(MainMenu.ACTUALCOMPLETIONDATE) + " " + opstring(mActualCompletionDateOp) + " " + f.format(mActualCompletionDate.getDate()));

			if (mActualCompletionDate2 != null)
				buffer.append(" " + andOrString(mActualCompletionDateAndOr) + " " +  
						opstring(mActualCompletionDate2Op) + " " + f.format(mActualCompletionDate2.getDate()));
		}

        if (mRequestedDueDate != null)
        {
            DateFormat f;
            if (mRequestedDueDate.sameDayOffset() != 0)
                f = ModifyBug.getShortDateTimeFormat(profile);
            else
                f = ModifyBug.getShortDateFormat(profile);

            if (flag)
				buffer.append(", ");
			flag = true;
            buffer.append(MainMenu.mTitleTable.get(MainMenu.REQUESTEDDUEDATE) + " " + opstring(mRequestedDueDateOp) + " " + f.format(mRequestedDueDate.getDate()));

			if (mRequestedDueDate2 != null)
				buffer.append(" " + andOrString(mRequestedDueDateAndOr) + " " +
                                        opstring(mRequestedDueDate2Op) + " " + f.format(mRequestedDueDate2.getDate()));
		}

		if (mEstimatedHours > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ESTIMATEDHOURS) + " " + opstring(mEstimatedHoursOp) + " " + mEstimatedHours);
            if (mEstimatedHours2 > 0)
				buffer.append(" " + andOrString(mEstimatedHoursAndOr) + " " + opstring(mEstimatedHours2Op) + " " + mEstimatedHours2);
        }

		if (mActualHours > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ACTUALHOURS) + " " + opstring(mActualHoursOp) + " " + mActualHours);
            if (mActualHours2 > 0)
				buffer.append(" " + andOrString(mActualHoursAndOr) + " " + opstring(mActualHours2Op) + " " + mActualHours2);
        }

		if (mPercentComplete > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.PERCENTCOMPLETE) + " " + opstring(mPercentCompleteOp) + " " + mPercentComplete);
            if (mPercentComplete2 > 0)
				buffer.append(" " + andOrString(mPercentCompleteAndOr) + " " + opstring(mPercentComplete2Op) + " " + mPercentComplete2);
        }

		if (mBugId != -1)
		{
			// mBugIdString, when not null, is shown instead of the numeric id. The numeric id
			// still decides whether the criterion appears at all.
			String bugStr = "" + mBugId;
			if (mBugIdString != null)
				bugStr = mBugIdString;
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ID) + " " + opstring(mBugIdOp) + " " + bugStr);
			if (mBugId2 != -1)
			{
				String bugStr2 = "" + mBugId2;
				if (mBugId2String != null)
					bugStr2 = mBugId2String;
				buffer.append(" " + andOrString(mBugIdAndOr) + " " + opstring(mBugId2Op) + " " + bugStr2);
			}
		}
		
		if (mParent != -1)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			// Parent ids are shown through Project.getUniqueProjectId for this context, not as raw
			// numbers.
			buffer.append(MainMenu.mTitleTable.get(MainMenu.PARENT) + " " + opstring(mParentOp) + " " + Project.getUniqueProjectId(mParent, mContextId));
			if (mParent2 != -1)
			{
				buffer.append(" " + andOrString(mParentAndOr) + " " + opstring(mParent2Op) + " " + Project.getUniqueProjectId(mParent2, mContextId));
			}
		}
		if (mUserFields != null)
		{
			// Without a caller profile, one built from mContextId is passed to toStringUserField.
			UserProfile profileuf = profile;
			if (profile == null)
				profileuf = new UserProfile(mContextId);
			// Hashtable key order is not defined, so user fields may appear in any order.
			// toStringUserField returns the updated separator flag.
			Enumeration keys = mUserFields.keys();
			while (keys.hasMoreElements())
			{
				flag = toStringUserField(profileuf, keys.nextElement(), buffer, flag);
			}
		}
		// Empty when nothing is set and there are no user fields; commaFlag alone adds nothing.
		return buffer.toString();
	}
	}
