package com.other;
import java.text.DateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one saved filter as public fields. Object fields use null and most int and long fields use
 * -1 for "not set"; counts, hours, percent and elapsed time use 0 instead. Range criteria come in
 * groups: a value, an optional second value, an operator for each, and an and/or joiner.
 */
public class FilterStruct implements Cloneable
{
    /**
     * Selects which context's configuration is used to map priority codes to labels in
     * getBuiltinString.
     */
    public int         mContextId             = -1;

    public Vector      mAssignedTo            = null;
    public Vector      mAssignedToGroup       = null;
    public Vector      mLastModifiedBy        = null;
    public Vector      mLastModifiedByGroup   = null;
    public Vector      mEnteredBy             = null;
    public Vector      mEnteredByGroup        = null;
    public Vector      mStatus                = null;
    public String      mSubject               = null;
    public Vector      mEnvironment           = null;

    public String      mVersion               = null;
    public Vector      mArea                  = null;
    public Vector      mProject               = null;
    public Vector      mPriorityFlow          = null;
    public int         mPriority              = -1;
    public int         mPriority2             = -1;
    public int         mPriorityOp            = -1;
    public int         mPriority2Op           = -1;
    public int         mPriorityAndOr         = -1;
    public RelativeDate mDateEntered           = null;
    public RelativeDate mDateEntered2          = null;
    public int         mDateEnteredOp         = -1;
    public int         mDateEntered2Op        = -1;
    public int         mDateEnteredAndOr      = -1;

    public RelativeDate mDateLastModified      = null;
    public RelativeDate mDateLastModified2     = null;
    public int         mDateLastModifiedOp    = -1;
    public int         mDateLastModified2Op   = -1;
    public int         mDateLastModifiedAndOr = -1;

    /**
     * Elapsed time, rejected count, hours and percent are treated as set only when greater than 0,
     * so a criterion of exactly 0 is never described.
     */
    public int         mElapsedTime           = 0;
    public int         mElapsedTime2          = 0;
    public int         mElapsedTimeOp         = -1;
    public int         mElapsedTime2Op        = -1;
    public int         mElapsedTimeAndOr      = -1;
    public int         mElapsedTimeType       = -1;

    public Double      mRank                  = null;
    public Double      mRank2                 = null;
    public int         mRankOp                = -1;
    public int         mRank2Op               = -1;
    public int         mRankAndOr             = -1;

    public String      mNotifyListSearch      = null;
    public String      mAttachments           = null;
    public int         mRejectedCount         = 0;
    public int         mRejectedCount2        = 0;
    public int         mRejectedCountOp       = -1;
    public int         mRejectedCount2Op      = -1;
    public int         mRejectedCountAndOr    = -1;

    public String      mBugIdString           = null;
    public String      mBugId2String          = null;
    /**
     * -1 marks the ID as unset. When mBugIdString is non-null, it is shown in place of this
     * number.
     */
    public long        mBugId                 = -1;
    public long        mBugId2                = -1;
    public int         mBugIdOp               = -1;
    public int         mBugId2Op              = -1;
    public int         mBugIdAndOr            = -1;

    public RelativeDate mActualCompletionDate  = null;
    public RelativeDate mActualCompletionDate2 = null;
    public int         mActualCompletionDateOp    = -1;
    public int         mActualCompletionDate2Op   = -1;
    public int         mActualCompletionDateAndOr = -1;

    public RelativeDate mRequestedDueDate           = null;
    public RelativeDate mRequestedDueDate2          = null;
    public int         mRequestedDueDateOp          = -1;
    public int         mRequestedDueDate2Op         = -1;
    public int         mRequestedDueDateAndOr       = -1;

    public double		mActualHours				= 0;
    public double		mActualHours2				= 0;
    public int			mActualHoursOp				= -1;
    public int			mActualHours2Op				= -1;
    public int			mActualHoursAndOr			= -1;

    public double		mEstimatedHours				= 0;
    public double		mEstimatedHours2			= 0;
    public int			mEstimatedHoursOp			= -1;
    public int			mEstimatedHours2Op			= -1;
    public int			mEstimatedHoursAndOr		= -1;

    public long			mParent						= -1;
    public long			mParent2					= -1;
    public int			mParentOp					= -1;
    public int			mParent2Op					= -1;
    public int			mParentAndOr				= -1;

    public double		mPercentComplete			= 0;
    public double		mPercentComplete2			= 0;
    public int			mPercentCompleteOp			= -1;
    public int			mPercentComplete2Op			= -1;
    public int			mPercentCompleteAndOr		= -1;

    public String		mBody						= null;

    // Describes the filter condition of the builtin field selected by builtincode
    public String getBuiltinString(UserProfile up, Integer builtincode, String separator)
	{
		// Always starts with the field's label and operator, even when no value is set, so an
		// unset field yields text like "Status = ". A builtincode matching no branch yields an
		// empty string, and a null builtincode throws.
		StringBuffer sb = new StringBuffer();
		// This stays 1, so every check on it below passes.
		int currentGroupFlag = 1;

		if (builtincode.intValue() == 3) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = ");
			if (mAssignedTo != null && mAssignedTo.size() > 0) {
				Vector dv = getVectorCopy(mAssignedTo);
				// indexOf finds only the first "CURRENT_USER". Any later duplicates are left as
				// they are.
				int currentindex = dv.indexOf("CURRENT_USER");
				if (currentindex != -1 && currentGroupFlag == 1)
					dv.setElementAt("<SUB login>",currentindex);

				// With a separator, the separator follows every element, including the last:
				// ["a","b"] with "," gives "[a,b,]". The cast requires String elements. Without a
				// separator, Vector.toString gives "[a, b]".
				if (separator != null && separator.length() > 0) {
					sb.append("[");
					for (int i = 0; i < dv.size(); i++) {
						sb.append((String)dv.get(i));
						sb.append(separator);
					}
					sb.append("]");
				}
				else
					sb.append(dv);
			}
			// The group criterion is appended straight after the user list, with the label
			// repeated and no joining text between the two.
			if (mAssignedToGroup != null && mAssignedToGroup.size() > 0) {
				Vector dv = getVectorCopy(mAssignedToGroup);
				int currentindex = dv.indexOf("CURRENT_GROUP");
				if (currentindex != -1 && currentGroupFlag == 1 &&
					up != null && up.mLastRequest != null) {
					// The session's "group" entry replaces the placeholder only when the profile
					// and its last request exist. Otherwise "CURRENT_GROUP" is printed literally.
					Vector v2 = (Vector) up.mLastRequest.mLongTerm.get("group");
					if (v2 != null)
						dv.setElementAt((v2.toString()).substring(1,(v2.toString()).length()-1),currentindex);
				}
				sb.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = " + dv);
			}
		} else if (builtincode.intValue() == 19) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY)
						  + " = ");
			if (mLastModifiedBy != null && mLastModifiedBy.size() > 0) {
				Vector dv = getVectorCopy(mLastModifiedBy);
				int currentindex = dv.indexOf("CURRENT_USER");
				if (currentindex != -1 && currentGroupFlag == 1)
					dv.setElementAt("<SUB login>",currentindex);
				sb.append(dv);
			}
			if (mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0) {
				Vector dv = getVectorCopy(mLastModifiedByGroup);
				int currentindex = dv.indexOf("CURRENT_GROUP");
				if (currentindex != -1 &&
					up != null && up.mLastRequest != null) {
					Vector v2 = (Vector) up.mLastRequest.mLongTerm.get("group");
					if (v2 != null)
						dv.setElementAt((v2.toString()).substring(1,(v2.toString()).length()-1),currentindex);
				}
				sb.append(MainMenu.mTitleTable.get(MainMenu.LASTMODIFIEDBY)
						  + " = " + dv);
			}

		} else if (builtincode.intValue() == 8) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY) + " = ");
			if (mEnteredBy != null && mEnteredBy.size() > 0) {
				Vector dv = getVectorCopy(mEnteredBy);
				int currentindex = dv.indexOf("CURRENT_USER");
				if (currentindex != -1 && currentGroupFlag == 1)
					dv.setElementAt("<SUB login>",currentindex);
				sb.append(dv);
			}
			if (mEnteredByGroup != null && mEnteredByGroup.size() > 0) {
				Vector dv = getVectorCopy(mEnteredByGroup);
				int currentindex = dv.indexOf("CURRENT_GROUP");
				if (currentindex != -1 &&
					up != null && up.mLastRequest != null) {
					Vector v2 = (Vector) up.mLastRequest.mLongTerm.get("group");
					if (v2 != null)
						dv.setElementAt((v2.toString()).substring(1,(v2.toString()).length()-1),currentindex);
				}
				sb.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDBY)
						  + " = " + dv);
			}
		} else if (builtincode.intValue() == 5) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.STATUS) + " = ");
			if (mStatus != null && mStatus.size() > 0)
				sb.append(mStatus);
		} else if (builtincode.intValue() == 2) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.SUBJECT) + " ~ ");
			if (mSubject != null && mSubject.length() > 0) {
				sb.append(mSubject);
			}
		} else if (builtincode.intValue() == 22) {
			sb.append("<SUB sDescription> ~ ");
			if (mBody != null && mBody.length() > 0)
				sb.append(mBody);
		} else if (builtincode.intValue() == 12) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ENVIRONMENT)
					  + " = ");
			if (mEnvironment != null && mEnvironment.size() > 0) {
				sb.append(mEnvironment);
			}
		} else if (builtincode.intValue() == 11) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.VERSION) + " ~ ");
			if (mVersion != null && mVersion.length() > 0) {
				sb.append(mVersion);
			}
		} else if (builtincode.intValue() == 9) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.PROJECT) + " = ");
			if (mProject != null && mProject.size() > 0) {
				sb.append(mProject);
			}
		} else if (builtincode.intValue() == 6) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " = ");
			if (mPriorityFlow != null && mPriorityFlow.size() > 0) {
				// Map each selected priority through the configured priority table
				Hashtable pt = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PRIORITY);
				Vector priv = new Vector();

				for (int i = 0; i < mPriorityFlow.size(); i++) {
					try {
						priv.addElement(pt.get(mPriorityFlow.elementAt(i)));
					} catch (Exception e) {
					}
				}
				sb.append(priv);
			}
			// The second bound is shown only when the first is set, because it is nested inside
			// this check.
			if (mPriority != -1) {
				sb.append(MainMenu.mTitleTable.get(MainMenu.PRIORITY) + " "
						  + opstring(mPriorityOp) + " " + mPriority);
				if (mPriority2 != -1) {
					sb.append(" " + andOrString(mPriorityAndOr) + " "
							  + opstring(mPriority2Op) + " " + mPriority2);
				}
			}
		} else if (builtincode.intValue() == 10) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.AREA)
					  + " = ");
			if (mArea != null && mArea.size() > 0)
				sb.append(mArea);
		} else if (builtincode.intValue() == 7) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE) + " ");
			if (mDateEntered != null) {
				DateFormat sdf;
				// A non-zero same-day offset means the date carries a time part, so the date-time
				// format is used. The second date always reuses the format chosen for the first.
				if (mDateEntered.sameDayOffset() != 0)
					sdf = ModifyBug.getShortDateTimeFormat(up);
				else
					sdf = ModifyBug.getShortDateFormat(up);
				sb.append(opstring(mDateEnteredOp) + " " + sdf.format(mDateEntered.getDate()));
				if (mDateEntered2 != null) {
					sb.append(" " + andOrString(mDateEnteredAndOr) + " "
							  + opstring(mDateEntered2Op) + " "
							  + sdf.format(mDateEntered2.getDate()));
				}
			}
		} else if (builtincode.intValue() == 4) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.DATELASTMODIFIED) + " ");
			if (mDateLastModified != null) {
				DateFormat sdf;
				if (mDateLastModified.sameDayOffset() != 0)
					sdf = ModifyBug.getShortDateTimeFormat(up);
				else
					sdf = ModifyBug.getShortDateFormat(up);
				sb.append(opstring(mDateLastModifiedOp) + " " + sdf.format(mDateLastModified.getDate()));
				if (mDateLastModified2 != null) {
					sb.append(" " + andOrString(mDateLastModifiedAndOr) + " "
							  + opstring(mDateLastModified2Op) + " "
							  + sdf.format(mDateLastModified2.getDate()));
				}
			}
		} else if (builtincode.intValue() == 24) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME) + " ");
			if (mElapsedTime > 0) {
				// Both bounds share the single unit in mElapsedTimeType. There is no separate unit
				// for the second value.
				sb.append(opstring(mElapsedTimeOp) + " " + mElapsedTime + getElapsedTimeString(mElapsedTimeType));
				if (mElapsedTime2 > 0) {
					sb.append(" " + andOrString(mElapsedTimeAndOr) + " "
							  + opstring(mElapsedTime2Op) + " " + mElapsedTime2
							  + getElapsedTimeString(mElapsedTimeType));
				}
			}
		} else if (builtincode.intValue() == 28) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.RANK) + " ");
			if (mRank != null) {
				sb.append(MainMenu.mTitleTable.get(MainMenu.RANK) + " "
						  + opstring(mRankOp) + " " + mRank);
				if (mRank2 != null) {
					sb.append(" " + andOrString(mRankAndOr) + " "
							  + opstring(mRank2Op) + " " + mRank2);
				}
			}
		} else if (builtincode.intValue() == 25) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.NOTIFYLIST) + " ~ ");
			if (mNotifyListSearch != null && mNotifyListSearch.length() > 0) {
				sb.append(mNotifyListSearch);
			}
		} else if (builtincode.intValue() == 23) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS) + " ~ ");
			if (mAttachments != null && mAttachments.length() > 0) {
				sb.append(mAttachments);
			}
		} else if (builtincode.intValue() == 27) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.REJECTEDCOUNT) + " ");
			if (mRejectedCount > 0) {
				sb.append(opstring(mRejectedCountOp) + " " + mRejectedCount);
				if (mRejectedCount2 > 0) {
					sb.append(" " + andOrString(mRejectedCountAndOr)
							  + " " + opstring(mRejectedCount2Op) + " "
							  + mRejectedCount2);
				}
			}
		} else if (builtincode.intValue()
				   == 14) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ACTUALCOMPLETIONDATE) + " ");
			if (mActualCompletionDate != null) {
				DateFormat sdf;
				if (mActualCompletionDate.sameDayOffset() != 0)
					sdf = ModifyBug.getShortDateTimeFormat(up);
				else
					sdf = ModifyBug.getShortDateFormat(up);
				sb.append(opstring(mActualCompletionDateOp) + " " + sdf.format(mActualCompletionDate.getDate()));
				if (mActualCompletionDate2 != null) {
					sb.append(" " + andOrString(mActualCompletionDateAndOr) + " "
							  + opstring(mActualCompletionDate2Op) + " "
							  + sdf.format(mActualCompletionDate2.getDate()));
				}
			}
		} else if (builtincode.intValue()
				   == 13) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.REQUESTEDDUEDATE) + " ");
			if (mRequestedDueDate != null) {
				DateFormat sdf;
				if (mRequestedDueDate.sameDayOffset() != 0)
					sdf = ModifyBug.getShortDateTimeFormat(up);
				else
					sdf = ModifyBug.getShortDateFormat(up);
				sb.append(opstring(mRequestedDueDateOp) + " " + sdf.format(mRequestedDueDate.getDate()));
				if (mRequestedDueDate2 != null) {
					sb.append(" " + andOrString(mRequestedDueDateAndOr) + " "
							  + opstring(mRequestedDueDate2Op) + " "
							  + sdf.format(mRequestedDueDate2.getDate()));
				}
			}
		} else if (builtincode.intValue() == 15) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ESTIMATEDHOURS) + " ");
			if (mEstimatedHours > 0) {
				sb.append(opstring(mEstimatedHoursOp) + " " + mEstimatedHours);
				if (mEstimatedHours2 > 0) {
					sb.append(" " + andOrString(mEstimatedHoursAndOr) + " "
							  + opstring(mEstimatedHours2Op) + " " + mEstimatedHours2);
				}
			}
		} else if (builtincode.intValue() == 16) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ACTUALHOURS) + " ");
			if (mActualHours > 0) {
				sb.append(opstring(mActualHoursOp) + " " + mActualHours);
				if (mActualHours2 > 0) {
					sb.append(" " + andOrString(mActualHoursAndOr) + " "
							  + opstring(mActualHours2Op) + " " + mActualHours2);
				}
			}
		} else if (builtincode.intValue() == 17) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.PERCENTCOMPLETE) + " ");
			if (mPercentComplete > 0) {
				sb.append(opstring(mPercentCompleteOp) + " " + mPercentComplete);
				if (mPercentComplete2 > 0) {
					sb.append(" " + andOrString(mPercentCompleteAndOr) + " "
							  + opstring(mPercentComplete2Op) + " " + mPercentComplete2);
				}
			}
		} else if (builtincode.intValue() == 1) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ID) + " ");
			if (mBugId != -1) {
				// A stored ID string takes precedence over the numeric ID. The number only decides
				// whether anything is printed at all.
				String bsString = "" + mBugId;
				if (mBugIdString != null)
					bsString = mBugIdString;
				sb.append(opstring(mBugIdOp) + " " + bsString);
				// The second ID is printed only when mBugId2 is not -1, even if mBugId2String is
				// set.
				if (mBugId2 != -1) {
					bsString = "" + mBugId2;
					if (mBugId2String != null)
						bsString = mBugId2String;
					sb.append(" " + andOrString(mBugIdAndOr) + " "
							  + opstring(mBugId2Op) + " "
							  + bsString);
				}
			}
		} else if (builtincode.intValue() == 18) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.PARENT) + " ");
			if (mParent != -1) {
				sb.append(opstring(mParentOp) + " " + mParent);
				if (mParent2 != -1) {
					sb.append(" " + andOrString(mParentAndOr) + " "
							  + opstring(mParent2Op) + " "
							  + mParent2);
				}
			}
		}
		// The caller receives plain text with no trailing separator beyond what the branches
		// appended.
		return (sb.toString());
	}
}
