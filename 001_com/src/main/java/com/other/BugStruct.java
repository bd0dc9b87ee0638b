/*
 * Keeps one tracked item's current field values together with its ordered history of BugEntry
 * records, and keeps the two consistent. The add methods append or insert an entry and update the
 * derived fields from it. For both appends and inserts that means the reject count, closed date
 * and user fields; appends also update current status, assignee and project-management values.
 * Reads go either to the current fields or back through the history, where per-entry values are
 * found by fixed column ids below 100 or by user field id plus 100. Per-context configuration is
 * looked up through mContextId, and several history-walking methods treat a null mBugHistory as
 * not loaded, returning early or working on a copy loaded through the BugManager. Static helpers
 * cover business-day date arithmetic over a fixed holiday list, and the parsing and display of
 * notify lists made of users, groups, addresses and substitution tokens.
 */
package com.other;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import ognl.Ognl;

public class BugStruct implements Cloneable
{
	/**
	 * Set to -1 by the constructor; addChild treats any negative id as not yet stored and asks the
	 * BugManager for one.
	 */
	public long mId;

	public int mContextId = -1; // context the bug belongs to
	public Date mDateEntered;
	public String mSubject;
	public String mCurrentStatus;

	public String mCurrentAssignedTo; // the person the bug is assigned to.
	public String mLastModifiedBy;
	public Date mDateLastModified;
	public String mEnteredBy;
	/**
	 * The constructor's -1 means no priority chosen; computeDefaultRank multiplies this by 10, and
	 * getTextForMessage looks up its decimal string in the PRIORITY table.
	 */
	public int mPriority;
	public String mPriorityStringForm;
	public String mProject;
	public String mArea;
	public String mVersion;
	public String mEnvironment;
	/**
	 * Kept in the order entries were added or inserted, and addBugEntry treats its last element as
	 * the newest. clearBugEntries sets it to null, which several history-walking methods read as
	 * not loaded.
	 */
	public java.util.Vector mBugHistory; // structure containing all past entries

	// project management fields
	public long mParent;
	public Date mRequestedDueDate;
	public Date mActualCompletionDate;
	public double mEstimatedHours;
	public double mActualHours;
	public double mPercentComplete;
	public int mArchived;
	public int mElapsedTime;
	public long mElapsedTimeSeconds;

	public String mNotifyList;
	/**
	 * Recomputed by countRejects after every append or insert, so it is only as current as the
	 * last add call.
	 */
	public int mRejectedCount;
	public String mUniqueProjectId;
	public String mSecurityString;
    /**
     * Set when an appended entry's status matches the closed comparison and cleared when a later
     * appended status does not; inserts can only move it earlier.
     */
    public Date mClosedDate = null;
	/**
	 * Holds Long child ids; positions reported by addChild and getChildPosition are 1-based.
	 */
	public Vector mChildList = null;
	public int mChildPosition = 0;
	/**
	 * Mostly keyed by Integer field id, but also read under String keys made of the id followed by
	 * Group or _CustomUF, and under a Double key for ids the BugManager does not know. Values are
	 * Strings, Longs, Vectors or other objects depending on field type.
	 */
	public Hashtable mUserFields;
	/**
	 * Zero means not yet computed, which makes getRank refresh regardless of age; mRankCacheTime
	 * holds the millisecond time of the last refresh.
	 */
	public double mRankCache = 0d;
	/**
	 * Keyed by a field id as a String and filled lazily for fields of type 12 in getUserField.
	 */
	public Hashtable mPriorityLadders;
	public long mRankCacheTime = 0;

	/**
	 * Creates an empty bug for the given context with all fields set to their defaults.
	 */
	public BugStruct(int contextId)
	{
		mContextId = contextId;
		mId = -1;
		mDateEntered = new Date();
		mDateLastModified = mDateEntered;
		mBugHistory = new java.util.Vector();
		mSubject = "";
		mCurrentStatus = "";
		mCurrentAssignedTo = "";
		mEnteredBy = "";
		mPriority = -1;
		mProject = "";
		mArea = "";
		mVersion = "";
		mEnvironment = "";
		mParent = 0;
		// null values are okay
		mRequestedDueDate = null;
		mActualCompletionDate = null;
		mEstimatedHours = 0;
		mActualHours = 0;
		mPercentComplete = 0;
		mArchived = 0;
		mElapsedTime = 0;
		mElapsedTimeSeconds = 0;
	    mNotifyList = "";
	    mRejectedCount = 0;
	    mClosedDate = null;
	    mUniqueProjectId = "";
	    mSecurityString = "";
	}

	/**
	 * Object.clone copies every field by reference, so the copy shares its dates, mChildList and
	 * other plain fields with this one. The two hashtables are replaced through
	 * FilterStruct.deepHashClone, and the copy starts with an empty history.
	 */
	public Object cloneNoHistory() throws CloneNotSupportedException {
		final BugStruct cloned = (BugStruct) super.clone();
		if (mUserFields != null) {
			cloned.mUserFields = FilterStruct.deepHashClone(mUserFields); 
		}
		if (mPriorityLadders != null) {
			cloned.mPriorityLadders = FilterStruct.deepHashClone(mPriorityLadders);
		}
		cloned.mBugHistory = new java.util.Vector();
		return cloned;
	} 
	
	/**
	 * Like cloneNoHistory, but the new history Vector holds the same BugEntry objects as this one.
	 * Changing an entry through either bug therefore shows in both, while adding or removing
	 * entries does not.
	 */
	public Object clone() throws CloneNotSupportedException {
		final BugStruct cloned = (BugStruct) super.clone();
		if (mUserFields != null) {
			cloned.mUserFields = FilterStruct.deepHashClone(mUserFields);
		}
		if (mPriorityLadders != null) {
			cloned.mPriorityLadders = FilterStruct.deepHashClone(mPriorityLadders);
		}
		cloned.mBugHistory = new java.util.Vector();
		for (int i = 0; i < mBugHistory.size(); ++i) {
			final BugEntry entry = (BugEntry) mBugHistory.elementAt(i);
			cloned.mBugHistory.add(entry);
		}
		return cloned;
	} 
	
	/**
	 * Appends a new entry, dated now, to this bug.
	 */
	public void addBugEntry(String status, String assignedTo, String who, String description)
	{ addBugEntry(status, assignedTo, who, description, new Date()); }

	/**
	 * Appends a new entry with the given date to this bug.
	 */
	public void addBugEntry(String status, String assignedTo, String who, String description, Date when)
	{ addBugEntry(new BugEntry(who, status, assignedTo, description, when)); }

	/**
	 * Counts how many times the history moved into a status found inside the sRejectedComparison
	 * string; runs of equal consecutive statuses count once. For statuses Open, Rejected,
	 * Rejected, Open, Rejected, with Rejected in the string, the result is 2. If building the
	 * string throws NullPointerException the comparison stays empty, so no non-empty status is
	 * counted.
	 */
	public int countRejects() {
		final Hashtable configInfoStrings =
			ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.STRINGS);
		String rejectedComparison = "";
		try {	// only available once the strings are loaded
			rejectedComparison =
	        	HttpHandler.subst("<SUB sRejectedComparison>", null, 
	        		configInfoStrings);
		} catch (NullPointerException npe) {}

		int count = 0;
		final Enumeration e = mBugHistory.elements();
		Object item = null;
		String lastEntry = "";
		while (e.hasMoreElements()) {
			BugEntry bugEntry = (BugEntry) e.nextElement();
			if (bugEntry.mStatus.equals(lastEntry)) continue;
			lastEntry = bugEntry.mStatus;
			if (rejectedComparison.indexOf(bugEntry.mStatus) >= 0) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Precondition: mBugHistory must be non-null here, since only the two-argument form called
	 * with true creates a missing history.
	 */
	public void addBugEntry(BugEntry entry) 
	{ addBugEntry(entry, false); }

	/**
	 * addBugEntry
     *
	 * This routine adds a BugEntry to this bug.
	 *
	 * NOTE: this routine also updates the current state fields of this object.
	 */
	public void addBugEntry(BugEntry entry, boolean noBugHistory) 
	{
		// mBugHistory may not be loaded
		if (noBugHistory && mBugHistory == null)
		{ mBugHistory = new Vector(); }

		// An empty history means this is the first entry, so it also defines when and by whom the
		// item was entered.
		if (mBugHistory.size() == 0)
		{
			mDateEntered = entry.mWhen;
			mEnteredBy = entry.mWho;
		}
		
		mBugHistory.addElement(entry);
		// Counted after the add so the new entry's status is included.
		mRejectedCount = countRejects();

		// finally set data fields with this entry since it's the most recent.
		mCurrentAssignedTo = entry.mAssignedTo;
		mCurrentStatus = entry.mStatus;
		mDateLastModified = entry.mWhen;
		mLastModifiedBy = entry.mWho;

        // adjust the closed date field
        if (mClosedDate == null && ComparisonFilter.matchesClosedComparison(entry.mStatus, mContextId))
        	mClosedDate = entry.mWhen;
        else if (mClosedDate != null && !ComparisonFilter.matchesClosedComparison(entry.mStatus, mContextId))
            mClosedDate = null;

		// take the project management values straight from the entry when they are regular fields
		final Properties globalProperties =
			ContextManager.getGlobalProperties(mContextId);
		final String regularFieldsForPM = "regularFieldsForPM";
		// When this property is 1 the project-management values come from entries rather than
		// being rolled up from children, and recalcPM returns early in that case. A null value in
		// the entry leaves the current value unchanged.
		if ("1".equals(globalProperties.getProperty(regularFieldsForPM))) {
			if (entry.mRequestedDueDate != null)	mRequestedDueDate = entry.mRequestedDueDate;
			if (entry.mActualCompletionDate != null) mActualCompletionDate	= entry.mActualCompletionDate;
			if (entry.mEstimatedHours != null)		mEstimatedHours = entry.mEstimatedHours;
			if (entry.mActualHours != null)			mActualHours = entry.mActualHours;
			if (entry.mPercentComplete != null)		mPercentComplete = entry.mPercentComplete;
		}

		// -1 selects the append path, where each non-comment, non-cumulative user field value in
		// the entry simply overwrites the bug's value.
		updateUserFieldsForNewEntry(entry, -1);

		// for PASSIT the subject is also taken from the bug entry.
		if (ServerConstants.PASSIT && entry.mSubject != null)
			mSubject = entry.mSubject;
	}

	/**
	 * An index at or past the end is treated as an append, which also copies the entry's subject
	 * unconditionally. A real insert leaves current status, assignee and last-modified data alone
	 * because the entry is not the newest. It only sets entered date and author when inserting at
	 * position 0, then updates the reject count, the closed date (only to an earlier one) and the
	 * user fields.
	 */
	public void addBugEntryAtIndex(BugEntry newEntry, int index) {
		if (index >= mBugHistory.size()) {
			addBugEntry(newEntry);
			mSubject = newEntry.mSubject;
			return;
		}
		
		if (index == 0) {
			mDateEntered = newEntry.mWhen;
			mEnteredBy = newEntry.mWho;
		}
		mBugHistory.insertElementAt(newEntry, index);
		mRejectedCount = countRejects();

        // adjust the closed date field
        if (ComparisonFilter.matchesClosedComparison(newEntry.mStatus, mContextId)) {
            // An inserted closed status can only pull the closed date earlier; an insert never
            // clears it.
            if (mClosedDate == null || newEntry.mWhen.before(mClosedDate))
            	mClosedDate = newEntry.mWhen;
        }

		// The insert position is passed so user field values can be reconciled against the
		// neighbouring entries.
		updateUserFieldsForNewEntry(newEntry, index);
	}

	/**
	 * updateUserFieldsForNewEntry
	 * 
	 * Updates the UserFields stored in this object. Inserting or appending a
	 * new BugEntry may affect more than one UserField.
	 */
	public void updateUserFieldsForNewEntry(BugEntry newEntry, int bugIndex) {
		final BugManager bugManager = ContextManager.getBugManager(mContextId);
		// Entries without user field values change nothing. Each key is handled on its own, and an
		// exception on one field is logged while the loop goes on to the next.
		if (newEntry.mUserFields != null && newEntry.mUserFields.size() > 0) {
			if (mUserFields == null) {
				mUserFields = new Hashtable();
			}
			final Enumeration e = newEntry.mUserFields.keys();
			while (e.hasMoreElements()) {
				final Object fieldIdInt = e.nextElement();
				final Object fieldValue = newEntry.mUserFields.get(fieldIdInt);
				UserField af;
				try {
					// Keys may be Integer or String, so the id is parsed from the key's text form.
					af = bugManager.getField(Integer.parseInt("" + fieldIdInt));

					// cumulative user fields are summed up
					if (af.mCumulative) {
						// Cumulative fields add the entry's amount to the running total stored on
						// the bug, both read through BigDecimal and summed as doubles, with an
						// unparsable side counting as 0. For a stored 2.5 and an entry value of
						// 1.5 the bug stores the string 4.0.
						final String btmpStr = (String) mUserFields.get(fieldIdInt);
						double btmpValue = 0d;
						if (btmpStr != null) {
							try {
								btmpValue = new BigDecimal(btmpStr)
										.doubleValue();
							} catch (NumberFormatException nfe) {
							}
						}
						double ntoaddfl = 0d;
						if (fieldValue != null) {
							try {
								ntoaddfl = new BigDecimal(fieldValue.toString())
										.doubleValue();
							} catch (NumberFormatException nfe) {
							}
							// Stored back as a string so the next cumulative add can parse it with
							// BigDecimal again.
							mUserFields.put(fieldIdInt, "" + (btmpValue + ntoaddfl));
						}
					} else if (!af.mCommentField) {
						// Reconciliation only happens for an insert when the bug already has a
						// value; otherwise the new value becomes current, exactly as on an append.
						if (bugIndex >= 0 && mUserFields.get(fieldIdInt) != null)
						{	// we're inserting this into the middle since the element already exists and 
							// the bugIndex is being used.
							// find the value that appears in the entries before this one.
							Object previousValue = null;
							// Finds the value in force just before the insert point: the last
							// earlier entry that carries the field.
							for (int i = 0; i < bugIndex; ++i) {
								final BugEntry tmpEntry = (BugEntry) mBugHistory.elementAt(i);
								if (tmpEntry.mUserFields != null && tmpEntry.mUserFields.get(fieldIdInt) != null)
									previousValue = tmpEntry.mUserFields.get(fieldIdInt);
							}
							if (previousValue != null) {
								// A value equal to the one already in force is redundant and is
								// dropped from the new entry, so the history records only changes;
								// a different value becomes the one in force after the insert.
								if (previousValue.equals(newEntry.mUserFields.get(fieldIdInt))) {
									// value can be removed from the new BugEntry's UF because it
									// has the same value in the preceding BugEntry
									newEntry.mUserFields.remove(fieldIdInt);
								} else if (newEntry.mUserFields.get(fieldIdInt) != null) {
									previousValue = newEntry.mUserFields.get(fieldIdInt);
								}
							}
							// check the bug entry after this one in the same manner.
							final BugEntry bugEntryAfter = (BugEntry) mBugHistory.elementAt(bugIndex + 1);
							// If that following entry repeats the value now in force, it no longer
							// records a change and the field is removed from it.
							if (previousValue != null && bugEntryAfter.mUserFields != null &&
								previousValue.equals(bugEntryAfter.mUserFields.get(fieldIdInt))) {
								// the value was the same in the following BugEntry so we must remove it.
								bugEntryAfter.mUserFields.remove(fieldIdInt);
							}
							
							// finally loop forward to the end to find the latest value.
							for (int i = bugIndex + 2; i < mBugHistory.size(); ++i) {
								final BugEntry tmpEntry = (BugEntry) mBugHistory.elementAt(i);
								if (tmpEntry.mUserFields != null && tmpEntry.mUserFields.get(fieldIdInt) != null)
									previousValue = tmpEntry.mUserFields.get(fieldIdInt);
							}
							// if there is a value at the end then use it
							if (previousValue != null) {
								mUserFields.put(fieldIdInt, previousValue);
							}
						} else {
							mUserFields.put(fieldIdInt, fieldValue);
						}
					}
				} catch (Exception ex) {
				    ExceptionHandler.handleException(ex);
				}
			}
		}
	}

	/**
	 * Normalises a value for the field's type and stores it under the Integer field id.
	 * Multi-select fields of type 2 or 6 store a Vector unchanged; a non-Vector fails the cast and
	 * takes the string path below. A Vector for the attendee custom class is joined with commas
	 * first.
	 */
	public static void setUserField(Hashtable uFields, UserField lookFor, Object newValue) {
		if ((lookFor.mType == 2 || lookFor.mType == 6) 
				&& lookFor.mMultiSelect) {
			try {
				final Vector vTmp = (Vector) newValue;
				uFields.put(new Integer(lookFor.mId), newValue);
				return;
			} catch (Exception fe) {}
		} else if (lookFor.mType == 11 && lookFor.mCustomClass
				.endsWith("AttendeeCustomUserField") && newValue instanceof Vector) {
			newValue = Util.vector2String((Vector) newValue, ",");
		}
		// A non-String value fails the cast and leaves objRef empty, so such values end up stored
		// as empty strings, or dropped for cumulative type 4 fields.
		String objRef = "";
		try {
			objRef = (String) newValue;
		} catch (Exception npe) {}
		// Type 5 prefers a Long; text that does not parse is stored as the text itself, with null
		// turned into the empty string.
		if (lookFor.mType == 5) {
			try {
				uFields.put(new Integer(lookFor.mId), new Long(objRef));
			} catch (Exception nfe) {
				if (objRef == null) objRef = "";
				uFields.put(new Integer(lookFor.mId), objRef);
			}
		} else if (lookFor.mType == 4) {
			// Type 4 goes through BigDecimal so the stored text is plain decimal: an input of 1E+3
			// is stored as 1000. Text that is not a number is dropped unless it is blank and the
			// field is not cumulative, so a blank can clear a non-cumulative field.
			try {
				// this uses more space but allows for cumulative fields to add correctly.
				final BigDecimal d = new BigDecimal(objRef);
				uFields.put(new Integer(lookFor.mId), d.toPlainString());
			} catch (Exception nfe) {
				// only a blank value is kept, and not for cumulative fields
				if (("".equals(objRef)) && (!lookFor.mCumulative))
					uFields.put(new Integer(lookFor.mId), objRef);
			}
		} else {
			uFields.put(new Integer(lookFor.mId), objRef);
		}
	}

	/**
	 * Creates the hashtable on first use; unlike the Integer overload, it applies no phone
	 * formatting and does not skip cumulative fields.
	 */
	public void setUserField(UserField lookFor, String newValue) {
		if (mUserFields == null) mUserFields = new Hashtable();
		setUserField(mUserFields, lookFor, newValue);
	}

	/**
	 * Unknown and cumulative fields are ignored here, so cumulative totals only change through
	 * entries in updateUserFieldsForNewEntry.
	 */
	public void setUserField(Integer fieldId, Object newValue) {
		final BugManager bugManager = ContextManager.getBugManager(mContextId);

		if (mUserFields == null) mUserFields = new Hashtable();
		final UserField userField = bugManager.getField(fieldId.intValue());
		if (userField == null || userField.mCumulative) return;

		// Formats the value's text as is, with no digit stripping. A value starting with 11111 is
		// first replaced by the fixed string in the code. Ten characters become (ddd) ddd-dddd,
		// seven become ddd-dddd, and any other length is stored unchanged.
		if (userField.mFormatPhone) {
			String fixed = newValue.toString();
			if (fixed.startsWith("11111"))
				fixed = "5555550100";

			if (fixed.length() == 10) {
				final StringBuilder sb = new StringBuilder();
				sb.append("(").append(fixed.substring(0, 3))
					.append(") ").append(fixed.substring(3, 6))
					.append("-").append(fixed.substring(6, 10));
				newValue = sb.toString();
			} else if (fixed.length() == 7) {
				final StringBuilder sb = new StringBuilder();
				sb.append(fixed.substring(0, 3)).append("-")
						.append(fixed.substring(3, 7));
				newValue = sb.toString();
			}
		}
		setUserField(mUserFields, userField, newValue);
	}

	/**
	 * Group data lives under a String key of the id followed by Group, separate from the Integer
	 * key of the field's value.
	 */
	public Vector getUserGroupField(UserField searchField) {
		if (mUserFields == null) return null;
		return (Vector) mUserFields.get(searchField.mId + "Group");
	}

	public Object getUserField(UserField searchField) {
		return getUserField(null, searchField);
	}

	public Object getUserField(Request currentRequest, UserField searchField) {
		return getUserField(currentRequest, searchField, true);
	}

	/**
	 * Type 12 fields come from mPriorityLadders, calling UserField.getPriorityLaddersForBug first
	 * when it is null. Type 11 fields use a cached _CustomUF entry, or compute customColumnValue
	 * when the bug has no stored value. Otherwise, when adjusted is true and the field has a
	 * positive mPassitAdjustment, a stored value is offered to the hookup, whose value key
	 * overrides the result; else the stored Integer-keyed value is returned.
	 */
	public Object getUserField(Request currentRequest, UserField searchField, boolean adjusted) {
		if (mUserFields == null) return null;
		Object retField = mUserFields.get(new Integer(searchField.mId));
		if (searchField.mType == 12) {
			if (mPriorityLadders == null) {
				UserField.getPriorityLaddersForBug(this);
			}
			return mPriorityLadders.get("" + searchField.mId);
		} else if (searchField.mType == 11) {
			if (mUserFields.get(searchField.mId + "_CustomUF") != null) {
				return mUserFields.get(searchField.mId + "_CustomUF");
			} else if (mUserFields.get(new Integer(searchField.mId)) == null) {
				return searchField.customColumnValue(currentRequest, null, 0, this);
			}
		}
		if (retField != null && searchField.mPassitAdjustment > 0 && adjusted) {
			// A fresh Request carries the bug and field to the hookup as bs and uf, and the
			// hookup's answer comes back in the same request's value key.
			final Request request = new Request();
			request.mCurrent.put("bs", this);
			request.mCurrent.put("uf", searchField);
			HookupManager.getInstance().callHookup(
					"com.other.BugStruct.getUserField", request,
                    retField);
			if (request.mCurrent.get("value") != null) { return request.mCurrent
					.get("value"); }
		}
		return mUserFields.get(new Integer(searchField.mId));
	}

	/**
	 * Blank means no value or only whitespace in its text form; the adjusted value is the one
	 * checked.
	 */
	public boolean userFieldIsBlank(int fieldId) {
		final Object theObj = getUserField(fieldId, true);
		if (theObj == null || theObj.toString().trim().length() == 0) return true;
		return false;
	}

	public Object getUserField(int searchId) {
		return getUserField((double) searchId);
	}

	public Object getUserField(double searchId) {
		return getUserField(searchId, true);
	}

	/**
	 * When the BugManager knows no field with this id, the raw value is looked up under a Double
	 * key instead of an Integer one.
	 */
	public Object getUserField(double searchId, boolean adjusted) {
		if (mUserFields == null) return null;
		final UserField searchField = BugManager.getInstance(mContextId)
				.getField(searchId);
		if (searchField == null) { return mUserFields
				.get(new Double(searchId)); }
		return getUserField(null, searchField, adjusted);
	}

	/**
	 * A plain Integer-keyed read, without the type-specific or hookup handling of getUserField.
	 */
	public Object OLDgetUserField(int searchId) {
		if (mUserFields == null) return null;
		return mUserFields.get(new Integer(searchId));
	}

	public boolean equals(Object obj) {
		if (obj instanceof BugStruct) { return equals((BugStruct) obj); }
		return false;
	}

	/**
	 * Compares the id, entered date and descriptive current fields only. History, user fields,
	 * project-management values, last-modified data and the closed date play no part.
	 */
	public boolean equals(BugStruct bug) {
		if (bug == null) return false;
		if (mId != bug.mId) return false;
		// bug entries are not compared
		if (!mDateEntered.equals(bug.mDateEntered)) return (false);
		if (!mSubject.equals(bug.mSubject)) return (false);
		if (!mCurrentStatus.equals(bug.mCurrentStatus)) return (false);
		if (!mCurrentAssignedTo.equals(bug.mCurrentAssignedTo)) return (false);
		if (!mEnteredBy.equals(bug.mEnteredBy)) return (false);
		if (mPriority != bug.mPriority) return (false);
		if (!mProject.equals(bug.mProject)) return (false);
		if (!mArea.equals(bug.mArea)) return (false);
		if (!mVersion.equals(bug.mVersion)) return (false);
		if (!mEnvironment.equals(bug.mEnvironment)) return (false);
		if (!mNotifyList.equals(bug.mNotifyList)) return (false);
		return (true);
	}

	/**
	 * getTextForMessage
	 * 
	 * creates a common message that can be sent to users
	 */
	public String getTextForMessage(
			Request request,
            boolean doTemplate,
            boolean emailOrWeb) {
		final Hashtable priorities =
			ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.PRIORITY);
		final Hashtable configInfoStrings =
			ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.STRINGS);
		StringBuilder fBody = new StringBuilder();
		// When doTemplate is set, the call-to-action block is substituted and returned on its own.
		// When emailOrWeb is true, the block shrinks to a single line break between the header
		// fields and the history.
		String callToAction =
			"[<SUB sEdit>]: <SUB plainEditString>\n[<SUB sView>]: <SUB plainViewString>\n[<SUB sNewBug>]: <SUB plainNewString>\n[<SUB sMainMenu>]: <SUB plainMainmenuString>\n\n";
		if (doTemplate) {
			return HttpHandler.subst(callToAction, request, configInfoStrings);
		}
		if (emailOrWeb) {
			callToAction = "\n";
		}
		// Header lines carry SUB tokens that HttpHandler.subst replaces in one pass at the end,
		// using the strings table.
		fBody.append("<SUB sColumnBugId>: ").append(mUniqueProjectId)
			.append("\n");
		fBody.append("<SUB sColumnSubject>: ").append(mSubject)
			.append("\n");
		fBody.append("<SUB sColumnAssignedTo>: ")
			.append(mCurrentAssignedTo).append("\n");
		fBody.append("<SUB sColumnStatus>: ").append(mCurrentStatus)
			.append("\n");
		// Priority is shown by its configured name, found under the priority number as a decimal
		// string.
		fBody.append("<SUB sColumnPriority>: ").append(
				priorities.get(Integer.toString(mPriority))).append("\n");
		fBody.append("<SUB sColumnProject>: ").append(mProject)
			.append("\n");
		fBody.append("<SUB sColumnArea>: ").append(mArea).append("\n");
		fBody.append("<SUB sColumnEnvironment>: ").append(mEnvironment)
				.append("\n");
		fBody.append("<SUB sColumnVersion>: ").append(mVersion)
				.append("\n");
		fBody.append("<SUB sColumnEnteredBy>: ").append(mEnteredBy)
				.append("\n");
		// The context id here comes from the request, not from mContextId.
		fBody.append("<SUB sColumnNotifyList>: ").append(
		    notifyListWithTags(
		    		ContextManager.getContextId(request),
                    mNotifyList, ", ")).append("\n");
		fBody.append(callToAction);
		// One block per history entry, oldest first, each introduced by a dashed separator line.
		for (int i = 0; i < mBugHistory.size(); i++) {
			final BugEntry currentEntry = (BugEntry) mBugHistory.elementAt(i);
			fBody.append("----------\n");
			fBody.append("<SUB sColumnEnteredBy>: ").append(
					currentEntry.mWho).append("\n");
			fBody.append("<SUB sColumnDateLastModified>: ").append(
					currentEntry.mWhen).append("\n");
			fBody.append("<SUB sColumnStatus>: ").append(
					currentEntry.mStatus).append("\n");
			fBody.append("<SUB sColumnAssignedTo>: ").append(
					currentEntry.mAssignedTo).append("\n");
			fBody.append("<SUB sDescription>: ").append(
					currentEntry.mDescription).append("\n");
			fBody.append("\n");
		}
		return (HttpHandler.subst(fBody.toString(), request, configInfoStrings));
	}

	/**
	 * currentStateString
	 */
	public String currentStateString(boolean verbose)
	{
		// Builds a line-based text form. The fixed fields are always written, project-management
		// values only when set, then each entry's own text, then the user fields.
		final StringBuilder sb = new StringBuilder();
		sb.append("Subject: ").append(mSubject).append("\n");
		sb.append("AssignedTo: ").append(mCurrentAssignedTo).append("\n");
		sb.append("Status: ").append(mCurrentStatus).append("\n");
		sb.append("Priority: ").append(mPriority).append("\n");
		sb.append("Project: ").append(mProject).append("\n");
		sb.append("Area: ").append(mArea).append("\n");
		sb.append("Environment: ").append(mEnvironment).append("\n");
		sb.append("Version: ").append(mVersion).append("\n");
		sb.append("EnteredBy: ").append(mEnteredBy).append("\n");
		sb.append("NotifyList: ").append(mNotifyList).append("\n");
		
		// Zero or null project-management fields are left out entirely, so a reader must treat
		// missing lines as the defaults; dates are written as epoch milliseconds.
		if (mParent != 0)
			sb.append("Parent: ").append(mParent).append("\n");
		if (mRequestedDueDate != null)
			sb.append("RequestedDueDate: ").append(mRequestedDueDate.getTime()).
				append("\n");
		if (mActualCompletionDate != null)
			sb.append("ActualCompletionDate: ").append(
					mActualCompletionDate.getTime()).append("\n");
		if (mEstimatedHours != 0)
			sb.append("EstimatedHours: ").append(mEstimatedHours).append("\n");
		if (mActualHours != 0)
			sb.append("ActualHours: ").append(mActualHours).append("\n");
		if (mPercentComplete != 0)
			sb.append("PercentComplete: ").append(mPercentComplete).append("\n");
		// Child ids are joined with single spaces.
		if (mChildList != null && mChildList.size() > 0) {
		    String tmp = new String();
		    for (int i = 0; i < mChildList.size(); ++i) {
			    if (tmp.length() > 0) tmp = tmp + " ";
			    tmp = tmp + mChildList.elementAt(i);
			}
			if (tmp.length() > 0)
				sb.append("ChildList: ").append(tmp).append("\n");
		}
		if (mChildPosition > 0)
			sb.append("ChildPosition: ").append(mChildPosition).append("\n");
		if (mBugHistory != null) {
		    for (int i=0; i<mBugHistory.size(); i++)
		    {
		    	final BugEntry currentEntry = 
		    			(BugEntry) mBugHistory.elementAt(i);
		    	sb.append(currentEntry.toString(verbose));
		    }
		}
		if (mUserFields != null && mUserFields.size() > 0)
		{
			final String NL = "\n";
			sb.append("USERFIELDS:").append(NL);
			sb.append(mUserFields.size()).append(NL);
			final Enumeration enumeration = mUserFields.keys();
			while (enumeration.hasMoreElements())
			{
				// Keys are cast to Integer, so this output requires the table to hold only Integer
				// keys at this point.
				final Integer key = (Integer) enumeration.nextElement();
				final Object value = mUserFields.get(key);
				String valueString = "";
				if (value instanceof Vector) {
					final Vector v = (Vector) value;
					sb.append("MS,").append(key).append(",")
						.append(v.size()).append(NL);
					for (int i = 0; i < v.size(); ++i) {
						sb.append(v.elementAt(i)).append(NL);
					}
				} else {
					if (value instanceof Date) {
						valueString = ((Date) value).getTime() + "";
					} else {
						valueString = value.toString();
					}
					sb.append(key).append(NL);
					sb.append(valueString.length()).append(NL);
					sb.append(valueString);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Puts the id in front of the non-verbose state string.
	 */
	public String toString() {
		final String NL = "\n";
		final StringBuilder sb = new StringBuilder();
		sb.append("Id: ").append(mId).append(NL);
		sb.append(currentStateString(false));
		return sb.toString();
	}

	//
	// Database methods
	//
	public void clearBugEntries()
	{
		// Leaves the history unloaded rather than empty; several methods check for null and either
		// return early or load the bug again.
		mBugHistory = null;
	}

	/**
	 * Returns the Monday on or before May 24; the loop starts at 24 and goes downward. Month 4 is
	 * May in Calendar.
	 */
	public static int victoriaDay(int year)
	{
		final Calendar c = Calendar.getInstance();
		int i = 24;
		// For a year in which day 24 falls on a Wednesday, the loop tries 24 and 23 and stops at
		// 22. It cannot reach 0, because any seven consecutive days contain a Monday.
		while (i > 0)
		{
			c.set(year, 4, i);
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			{ break; }
			i--;
		}
		return i;
	}

	/**
	 * Returns the day of month of the ordinal-th occurrence of dayOfWeek, with month 0-based as in
	 * Calendar. For a month starting on a Monday, ordinal 3 counts days 1, 8 and 15 and returns
	 * 15. An ordinal of 0 or less returns 1 without checking.
	 */
	public static int ordinalDay(int ordinal, int dayOfWeek, int month, int year)
	{
		int ordinalCount, i;
		final Calendar c = Calendar.getInstance();
		ordinalCount = 0;
		i = 1;
		while (ordinalCount < ordinal)
		{
			c.set(year, month, i);
			if (dayOfWeek == c.get(Calendar.DAY_OF_WEEK))
			{
				ordinalCount++;
				if (ordinalCount == ordinal)
				{
					break;
				}
			}
			i++;
		}
		return i;
	}

	/**
	 * Months are 0-based as in Calendar. Weekday-based days are computed on each call, and the
	 * Easter-based ones only for months 2 and 3.
	 */
	public static boolean holiday(int theDay, int theMonth, int theYear)
	{
		int month = theMonth;
		int day = theDay;
		// a few manual holidays for now.
		if (month == 0 && day == 1)
		{ return (true); } // new year
		if (month == 1 && day == BugStruct.ordinalDay(3, Calendar.MONDAY, month, theYear))
		{ return (true); } // 3rd Monday of February, Family day
		if (month == 2 || month == 3) {
			// Easter Monday
			Calendar c = BugStruct.findHolyDay(theYear);
			// The Easter date moves forward one day to the Monday, then back three days to the
			// Friday before Easter.
			c.add(Calendar.DATE, 1);
			if ((day == c.get(Calendar.DATE)) && (month == c.get(Calendar.MONTH)))
			{ return (true); }
			// search for good friday
			c.add(Calendar.DATE, -3);
			if ((day == c.get(Calendar.DATE)) && (month == c.get(Calendar.MONTH)))
			{ return (true); }
		} // some others.
		if (month == 4 && day == BugStruct.victoriaDay(theYear))
		{ return (true); } // Victoria
		if (month == 6 && day == 1)
		{ return (true); } // Canada day
		if (month == 7 && day == BugStruct.ordinalDay(1, Calendar.MONDAY, month, theYear))
            { return (true); } // August long weekend
        if (month == 8 && day == BugStruct.ordinalDay(1, Calendar.MONDAY, month, theYear))
            { return (true); } // Labour Day;
        if (month == 9 && day == BugStruct.ordinalDay(2, Calendar.MONDAY, month, theYear))
            { return (true); } // second Monday of October
		if (month == 10 && day == 11)
			return (true); // Remembrance Day
		if (month == 11 && day == 25)
			return (true); // Christmas
		if (month == 11 && day == 26)
			return (true); // Boxing Day
		return (false);
	}

	/**
	 * Counts from the current moment.
	 */
	public static Date addBusinessDays(int daysToAdd)
	{
		return addBusinessDays(null, daysToAdd);
	}

	/**
	 * Steps one day at a time in the direction of daysToAdd and only counts weekdays that are not
	 * holidays. Starting on a Friday with 1 lands on the next Monday, or on Tuesday if that Monday
	 * is a holiday. With 0 the start is returned as given, even on a weekend, and the time of day
	 * is always kept from the start.
	 */
	public static Date addBusinessDays(Date day, int daysToAdd)
	{
		int day_of_week;
		int theDay, theMonth, theYear;
		final Calendar c = Calendar.getInstance();

		if (day != null)
			c.setTime(day);

		// determine whether this is a forward or backwards search.
		int dayChange = 1;
		if (daysToAdd < 0)
		{
			dayChange = -1;
		}
		int daysAdded = daysToAdd;
		while (daysAdded != 0)
		{
			c.add(Calendar.DATE, dayChange);
			theDay = c.get(Calendar.DATE);
			theMonth = c.get(Calendar.MONTH);
			theYear = c.get(Calendar.YEAR);
			day_of_week = c.get(Calendar.DAY_OF_WEEK);
			if (day_of_week == Calendar.SATURDAY || day_of_week == Calendar.SUNDAY || BugStruct.holiday(theDay,
							theMonth, theYear))
			{
				// do nothing, this day is not valid.
			} else {
				// one less day to count
				if (daysToAdd > 0)
				{
					daysAdded--;
				} else {
					daysAdded++;
				}
			}
		}
		Date retDate = c.getTime();
		return (retDate);
	}

	// computes the date of Easter Sunday for the given year
	public static final Calendar findHolyDay (int g) {
		if (g <= 1582) throw new IllegalArgumentException("Algorithm invalid before April 1583");
		int golden, century, x, z, d, epact, n;

		golden = (g % 19) + 1; /*gold number*/
		century = (g / 100) + 1; /*century*/
		x = ((3 * century / 4) - 12); /*number of years such as 1600, 2000, 2400, 2800 omitted
		to get back into sync with the solar year*/
		z = ((8 * century + 5) / 25) - 5; /*special correction to synchronize Easter with moon's orbit*/
		d = ((5 * g / 4) - x - 10); /*find sunday*/
		epact = ((11 * golden + 20 + z - x) % 30); /*epact*/
		if ((epact == 25 && golden > 11) || (epact == 24)) epact ++;
		// n counts days from the start of month index 2. The next line moves it forward between 1
		// and 7 days, and a value past 31 is carried into month index 3, so an n of 33 becomes day
		// 2 of month index 3.
		n = ((44 - epact) + 30 * ((44 - epact)<21?1:0));
		n += (7 - ((n + d) % 7));
		if (n > 31) {
			n += -31;
			return new GregorianCalendar(g, 3, n);
		}
		return new GregorianCalendar(g, 2, n);
	}

	/**
	 * The text is parsed as a double and truncated toward zero, so 2.9 adds two months and -1.5
	 * subtracts one; unparsable text throws NumberFormatException.
	 */
	public Date addMonthsToDate(Date dateToAddTo, String monthsToAdd)
	{
		String stringLoc = monthsToAdd;
		int intDays = (int) Double.parseDouble(stringLoc);
		Date retDate = addMonthsToDate(dateToAddTo, intDays);
		return (retDate);
	}

	/**
	 * Calendar keeps the day of month where it can and clamps it to the last day of a shorter
	 * target month.
	 */
	public Date addMonthsToDate(Date dateToAddTo, int monthsToAdd)
	{
		final Calendar c = Calendar.getInstance();
		c.setTime(dateToAddTo);
		c.add(Calendar.MONTH, monthsToAdd);
		final Date retDate = c.getTime();
		return (retDate);
	}

	public Vector getChildren()
	{
		return (ContextManager.getBugManager(mContextId).getChildren(mId));
	}

	/**
	 * recalcPM recalculates the project management values of this bug
	 * from its children. Returns true if any value changed.
	 */
	public boolean recalcPM() {
		final Properties globalProperties =
			ContextManager.getGlobalProperties(mContextId);
		final String regularFieldsForPM = "regularFieldsForPM";
		// When project-management values come from entries, as in addBugEntry, nothing is rolled
		// up and the method reports no change.
		if ("1".equals(globalProperties.getProperty(regularFieldsForPM)))
			return false;
		double tmpPercentComplete = 0d;
		double tmpEstimatedHours = 0d;
		double tmpActualHours = 0d;
		Date tmpRequestedDueDate = null;
		Date tmpActualCompletionDate = null;
		BugStruct tmpBugStruct = null;

		final BugManager bugManager = 
			ContextManager.getBugManager(mContextId);
		boolean isFirst = true;

		boolean hasChanged = false;
		final Vector childList = bugManager.getChildren(mId);
		// A null child list clears all five values and reports a change, even if they were already
		// clear.
		if (childList == null) {
			mRequestedDueDate = null;
			mActualCompletionDate = null;
			mPercentComplete = 0d;
			mEstimatedHours = 0d;
			mActualHours = 0d;
			return true;
		}
		// Hours are summed, the due date is the latest non-null child due date, and percent
		// complete is weighted by each child's estimated hours.
		final Enumeration e = childList.elements();
		while (e.hasMoreElements()) {
			tmpBugStruct = (BugStruct) e.nextElement();
			tmpEstimatedHours += tmpBugStruct.mEstimatedHours;
			tmpActualHours += tmpBugStruct.mActualHours;
			if (tmpBugStruct.mRequestedDueDate != null) {
				if (tmpRequestedDueDate == null ||
						tmpBugStruct.mRequestedDueDate.after(tmpRequestedDueDate)) {
					tmpRequestedDueDate = tmpBugStruct.mRequestedDueDate;
				}
			}
			tmpPercentComplete += 
				tmpBugStruct.mPercentComplete * tmpBugStruct.mEstimatedHours;
			// Actual completion starts from the first child's date. Later children can only move
			// it later, and only while it is non-null, so a first child without a completion date
			// keeps the result null.
			if (isFirst) {
				isFirst = false;
				tmpActualCompletionDate = tmpBugStruct.mActualCompletionDate;
			} else if (tmpActualCompletionDate != null &&
					tmpBugStruct.mActualCompletionDate != null) {
				if (tmpBugStruct.mActualCompletionDate.after(tmpActualCompletionDate)) {
					tmpActualCompletionDate = tmpBugStruct.mActualCompletionDate;
				}
			}
		}
		// For children at 50 percent of 10 hours and 100 percent of 30 hours, the weighted sum 500
		// + 3000 over 40 hours gives 87.5; with no estimated hours the percentage is 0.
		if (tmpEstimatedHours == 0) {
			tmpPercentComplete = 0d;
		} else {
			tmpPercentComplete = tmpPercentComplete / tmpEstimatedHours;
		}
		// Each value is assigned only when it differs, so the return value tells the caller
		// whether anything changed.
		if (tmpPercentComplete != mPercentComplete) {
			hasChanged = true;
			mPercentComplete = tmpPercentComplete;
		}
		if (tmpEstimatedHours != mEstimatedHours) {
			hasChanged = true;
			mEstimatedHours = tmpEstimatedHours;
		}
		if (tmpActualHours != mActualHours) {
			hasChanged = true;
			mActualHours = tmpActualHours;
		}
		if (!datesEqual(tmpActualCompletionDate, mActualCompletionDate))
		{
			hasChanged = true;
			mActualCompletionDate = tmpActualCompletionDate;
		}
		if (!datesEqual(tmpRequestedDueDate, mRequestedDueDate)) {
			hasChanged = true;
			mRequestedDueDate = tmpRequestedDueDate;
		}
		return hasChanged;
	}

	/**
	 * Two nulls count as equal; a null against a non-null counts as different.
	 */
	private boolean datesEqual(Date d1, Date d2)
	{
		if (d1 == null && d2 == null) return true;
		if (d1 != null) return d1.equals(d2);
		if (d2 != null) return d2.equals(d1);
		return false; // unreachable
	}

	/**
	 * The same value feeds computeDefaultRank and the elapsed-time column.
	 */
	public int getElapsedTime() {
		return BugManager.getElapsedTime(this);
	}

	public long getElapsedTimeSeconds() {
		return BugManager.getElapsedTimeSeconds(this);
	}

	/**
	 * Whole seconds, truncated by the integer division.
	 */
	public long getSecondsSinceLastModified() {
		long now = System.currentTimeMillis();
		long lastSet = mDateLastModified.getTime();
		return (now - lastSet) / 1000;
	}

	/**
	 * A cached rank of exactly 0 is always refreshed, so a formula that yields 0 is recomputed on
	 * every call.
	 */
	public double getRank() {
		// the cached rank is refreshed at most every five seconds
		if (mRankCache == 0 || 
			((System.currentTimeMillis() - mRankCacheTime) > 5000))
		{
			refreshRank();
		}
		return mRankCache;
	}

	/**
	 * Formats the project's count with the format Project.getLeadingZeroDecimalFormat gives for
	 * projectCount; any exception, including one from a null project, yields -1.
	 */
	public String getNextIdForProject(int projectCount) {
		try {
			Project theProject = ContextManager.getBugManager(mContextId)
					.getProject(mProject);
			return Project.getLeadingZeroDecimalFormat(
					projectCount).format(theProject.getCount());
		} catch (Exception e) {
			return "-1";
		}
	}

	/**
	 * What a rank formula may reach: the bug's public fields and getters, read by property name; no
	 * method call, no member of another object or class, no constructor.
	 */
	public static final ognl.MemberAccess RANK_FORMULA_ACCESS = new ognl.AbstractMemberAccess() {
		public boolean isAccessible(ognl.OgnlContext context, Object target, java.lang.reflect.Member member, String propertyName) {
			return target instanceof BugStruct && propertyName != null && java.lang.reflect.Modifier.isPublic(member.getModifiers());
		}
	};

	/**
	 * With no RankFormula the default rank is used. Otherwise the formula is evaluated as an OGNL
	 * expression on the bug (see RANK_FORMULA_ACCESS), loading the full bug first when its history
	 * is absent. Any failure logs the formula and falls back to the default rank.
	 */
	private void refreshRank() {
		BugManager bugManager = ContextManager.getBugManager(mContextId);
		Properties gp = ContextManager.getGlobalProperties(mContextId);
		String meatString = gp.getProperty("RankFormula");
		if (meatString == null || meatString.length() == 0) {
			mRankCache = computeDefaultRank();
			mRankCacheTime = System.currentTimeMillis();
			return;
		}
		// The property is read again and each <SUB NL> marker is replaced with CRLF, so a formula
		// stored on one line can contain line breaks.
		meatString = RegexUtil.replaceAll(gp.getProperty("RankFormula"),
                "<SUB NL>", "\r\n");
		try {
			BugStruct toRunOn = this;
			// Without history the formula runs on a freshly loaded copy that has the full entries,
			// while the result is still cached on this object.
			if (mBugHistory == null) {
				toRunOn = bugManager.loadBug(mId);
			}
			Object result = Ognl.getValue(meatString, Ognl.createDefaultContext(toRunOn, RANK_FORMULA_ACCESS), toRunOn);
			// The result is converted through its text, so any value whose text parses as a number
			// works.
			mRankCache = (new Double(result.toString()));
		} catch (Exception e) {
			ExceptionHandler.addMessage("Problem with rank formula (C:" + mContextId +
				" [" + meatString +"]");
			ExceptionHandler.addMessage(e.toString());
			mRankCache = computeDefaultRank();
		}
		// The time is stamped even after a failure, so a failing formula is not retried on every
		// call but only after the five-second window, unless the fallback rank is 0.
		mRankCacheTime = System.currentTimeMillis();
	}

	/**
	 * For priority 3 and an elapsed time of 7 this gives 100 - 30 + 7 = 77, so lower priority
	 * numbers rank higher.
	 */
	private long computeDefaultRank() {
		return 100 - (mPriority * 10) + getElapsedTime();
	}

	/**
	 * Assumes entries are in time order: returns the status of the last entry strictly before
	 * theDate and stops at the first entry at or after it. The empty string means no entry comes
	 * before the date.
	 */
	public String getStatusOnDate(Date theDate) throws Exception {
		BugStruct toRunOn = this;
		if (mBugHistory == null) {
			toRunOn = ContextManager.getBugManager(mContextId)
					.loadBug(mId);
		}
		int i;
		String lastEntry = "";
		for (i = 0; i < toRunOn.mBugHistory.size(); i++) {
			BugEntry currEntry = (BugEntry)toRunOn.mBugHistory.elementAt(i);
			if (currEntry.mWhen.before(theDate)) {
				lastEntry = currEntry.mStatus;
			} else {
				// we're done
				break;
			}
		}
		return lastEntry;
	}

	/**
	 * Sums description lengths plus the text lengths of each user field key and value across all
	 * entries; -1 marks a missing or empty history. An entry with description abc and a field 5
	 * holding xy adds 3 + 1 + 2 = 6.
	 */
	public long getBugSize() {
		if (mBugHistory == null || mBugHistory.size() == 0) { return -1; }
		long retVal = 0;
		for (int i=0; i<mBugHistory.size(); i++)
		{
			BugEntry currentEntry = (BugEntry) mBugHistory.elementAt(i);
			retVal += currentEntry.mDescription.length();
			if (currentEntry.mUserFields != null)
			{
				Enumeration enumeration = currentEntry.mUserFields.keys(); 
				while (enumeration.hasMoreElements())
				{
					Object key = enumeration.nextElement();
					Object value = currentEntry.mUserFields.get(key);
					retVal += key.toString().length();
					if (value != null)
					{ retVal += value.toString().length(); } } } } return (retVal);
	}
	
	/**
	 * Returns the child's 1-based position in mChildList, appending it when absent; a child with a
	 * negative id first gets one from nextBugId.
	 */
	public int addChild(BugStruct foo) throws IOException {
		long bugId = foo.mId;
		if (bugId < 0) {
			BugManager bugManager =
				BugManager.getInstance(foo.mContextId);
			bugId = bugManager.nextBugId(foo);
		}
		int retval = getChildPosition(bugId);
		if (retval > 0) return retval; // already in the list
		if (mChildList == null) mChildList = new Vector();
		mChildList.addElement(new Long(bugId));
		return mChildList.size();
	}
	
	/**
	 * A linear scan returning a 1-based position, with 0 meaning not found or no child list.
	 */
	public int getChildPosition(long findBugId) {
		int i;
		for (i = 0; mChildList != null && i < mChildList.size(); i++) {
			long tmp = ((Long) mChildList.elementAt(i)).longValue();
			if (tmp == findBugId) return i + 1;
		}
		return 0;
	}

	/**
	 * A parent id of 0 means none and gives 0; if the parent cannot be resolved, the numeric
	 * parent id is returned as text.
	 */
	public String getUniqueParentId() {
		String retval = "" + mParent;
		if (retval.equals("0")) return "0";
		try {
			BugStruct parentBugStruct =
				ContextManager.getBugManager(mContextId)
					.getBugFromBugTable(mParent);
			retval = Project.getUniqueProjectId(parentBugStruct);
		} catch (Exception e) {}
		return retval;
	}

	/**
	 * Maps a column id to this bug's value. Ids from 100 up mean user field id plus 100, so 105
	 * reads user field 5, and unknown ids below 100 give null. Value types differ by column:
	 * estimated hours come back as a String, actual hours as a Double.
	 */
	public Object getColumnValue(final Request request, Integer field) {
		if (field.equals(MainMenu.ID)) {
			return new Long(mId);
		} else if (field.equals(MainMenu.SUBJECT)) {
			return mSubject;
		} else if (field.equals(MainMenu.ASSIGNEDTO)) {
			return mCurrentAssignedTo;
		} else if (field.equals(MainMenu.ENTEREDDATE)) {
			return mDateEntered;
		} else if (field.equals(MainMenu.ENTEREDBY)) {
			return mEnteredBy;
		} else if (field.equals(MainMenu.PROJECT)) {
			return mProject;
		} else if (field.equals(MainMenu.AREA)) {
			return mArea;
		} else if (field.equals(MainMenu.VERSION)) {
			return mVersion;
		} else if (field.equals(MainMenu.ENVIRONMENT)) {
			return mEnvironment;
		} else if (field.equals(MainMenu.DATELASTMODIFIED)) {
			return mDateLastModified;
		} else if (field.equals(MainMenu.STATUS)) {
			return mCurrentStatus;
		} else if (field.equals(MainMenu.PRIORITY)) {
		    return new Long(mPriority);
		} else if (field.equals(MainMenu.REQUESTEDDUEDATE)) {
		    return mRequestedDueDate;
		} else if (field.equals(MainMenu.ACTUALCOMPLETIONDATE)) {
		    return mActualCompletionDate;
		} else if (field.equals(MainMenu.ESTIMATEDHOURS)) {
			return mEstimatedHours + "";
		} else if (field.equals(MainMenu.ACTUALHOURS)) {
			return new Double(mActualHours);
		} else if (field.equals(MainMenu.ELAPSEDTIME)) {
			return new Integer(getElapsedTime());
		} else if (field.equals(MainMenu.NOTIFYLIST)) {
			return mNotifyList;
		} else if (field.equals(MainMenu.REJECTEDCOUNT)) {
			return new Integer(mRejectedCount);
		} else if (field.equals(MainMenu.PERCENTCOMPLETE)) {
			return new Double(mPercentComplete);
		} else if (field.equals(MainMenu.PARENT)) {
			return new Long(mParent);
		} else if (field.equals(MainMenu.LASTMODIFIEDBY)) {
			return mLastModifiedBy;
		} else if (field.equals(MainMenu.RANK)) {
			return new Double(getRank());
		} else if (field.intValue() >= 100) {
			// Special Int/ID for user fields (100 + User Field Id)
			int ufId = field.intValue() - 100;
			return getUserField(ufId);
		}
		return null;

	}

	/**
	 * Only lists containing a bracket are rewritten, through tokensOnlyVec and listFromVec, into a
	 * comma-separated list of bare elements; others are returned unchanged.
	 */
	public static String validateNotifyList (int contextId, String nlToConvert) {
		if (nlToConvert.indexOf("[") > -1) {
			return listFromVec(contextId, tokensOnlyVec(contextId, nlToConvert));
		}
		return nlToConvert;
	}

    /**
     * Renders a comma-separated notify list for display, joining items with delim. Known users
     * show their tag beside the login id, in the order set by showUserTagsFirst: with it a user u1
     * tagged T shows as T [u1], without it as u1 [T]. Tokens that are not users pass through as
     * they are, and lists that already contain brackets are reduced to bare elements first.
     */
    static public String notifyListWithTags (
    		int contextId, String listToScan, String delim) {

    	String retval = "";
		if (listToScan == null) listToScan = "";
		if (listToScan.indexOf("[") > -1) {
			listToScan = listFromVec(contextId, tokensOnlyVec(contextId, listToScan));
		}

		final StringTokenizer tz =
			new StringTokenizer(listToScan, ",");
		BugManager bugManager = BugManager.getInstance(contextId);
		UserProfile user = null;
		while (tz.hasMoreElements()) {
			String emailTarget = tz.nextToken();
			if (retval.length() > 0)
				retval = retval + delim;
			user = bugManager.getUserProfile(emailTarget);
			if (user != null) {
				if (user.mUserTag != null && user.mUserTag.length() > 0) {
					Properties gp =
						ContextManager.getGlobalProperties(contextId);
					if (gp.get("showUserTagsFirst") != null) {
						retval += user.mUserTag + " [" + user.mLoginId + "]";
					} else {
						retval += user.mLoginId + " [" + user.mUserTag + "]";
					}
				} else {
					retval += user.mLoginId;
				}
			} else {
				// not a user, just return the token back
				retval += emailTarget; 
			}
		}

		return retval;
    }
    
	/**
	 * returns the elements of the notify list that are not marked with a
	 * trailing star; the starred ones are appended to listToScan when it is a StringBuffer
	 */
	public static String extractNotifyElements(
			Request request,
			int contextId,
            String oldNL,
			CharSequence listToScan)
	{
		String perStep = new String(); // starred elements
		String retval = new String(); // partial output
		final Hashtable everythereAlready = new Hashtable();
		// Each line of oldNL is tokenised separately. An element counts as starred when its text
		// followed by * or ]* occurs in oldNL after its first character. Starred elements go to
		// perStep; the rest are returned, each at most once.
		final StringTokenizer tz =
			new StringTokenizer(oldNL, "\r\n");
		while (tz.hasMoreTokens()) // each contiguous set of notify elements
		{
			final Vector currentVec =
				tokensOnlyVec(contextId, tz.nextToken());
			for (int i = 0; i < currentVec.size(); i++)
			{
				final String emailTarget = (String) currentVec.elementAt(i);
				// current notify value
				if (oldNL.indexOf(emailTarget + "*") > 0 ||
								oldNL.indexOf(emailTarget + "]*") > 0)
				{
					if (perStep.length() > 0) perStep = perStep + ',';
					perStep = perStep + emailTarget;
				} else
				{
					if (retval.length() > 0)
										retval = retval + ',';

					// check to see that this notify address isn't in the set already.
					if (everythereAlready.get(emailTarget) == null)
					{
						retval = retval + emailTarget;
						everythereAlready.put(emailTarget, "1");
					}
				}
			}
		}

		// Starred elements reach the caller only through a StringBuffer argument; any other
		// CharSequence is left untouched.
		if (listToScan instanceof StringBuffer) ((StringBuffer) listToScan).append(perStep);
		return (retval);
	}

	/**
	 * Joins the elements with commas and no spaces; an empty vector gives the empty string.
	 */
	public static String listFromVec (int contextId, Vector m) {
		String retStr = new String();
		for (int i = 0; i < m.size(); ++i) {
			if (retStr.length() > 0) retStr = retStr + ",";
			retStr = retStr + (String) m.elementAt(i);
		}
		return retStr;
	}

	/**
	 * Tries to read check, with add in front, as a name [user] element. One trailing star is
	 * removed, and the opening bracket must come after the first character with the closing one
	 * after it. If both sides resolve, the bracketed part is kept when showUserTagsFirst is set
	 * and the leading part otherwise, matching the order notifyListWithTags writes. If only one
	 * side resolves, that side is kept; true means something was added to m.
	 */
	public static boolean checkToken (
			int contextId, String check, Vector m, String add) {
		BugManager bugManager = BugManager.getInstance(contextId);
		// trim trailing * chars
		if (check.endsWith("*"))
			check = check.substring(0, check.length() - 1);
		// split the word 'out' and let's see if there is something to the left.
		final int leftIndex = check.lastIndexOf("[");
		final int riteIndex = check.lastIndexOf("]");
		final String tmpTag = "";
		// Check to see if the previous token combined with the current one
		// makes up a valid "name [user]" element
		if (leftIndex > 0 && (riteIndex > leftIndex)) {
			String value = check.substring(leftIndex + 1, riteIndex);
			if (value.endsWith("*")) value = check.substring(0, value.length() - 1);
			String key = add + check.substring(0, leftIndex).trim();
			if (key.endsWith("*")) key = check.substring(0, key.length() - 1);
			if ((bugManager.getUserProfile(key) != null
					|| bugManager.getGroup(key) != null)
					&& bugManager.getUserProfile(value) != null) {
				Properties gp = ContextManager.getGlobalProperties(contextId);
				if (gp.get("showUserTagsFirst") != null) {
					m.addElement(value);
				} else {
					m.addElement(key);
				}
				return true;
			}
			if (bugManager.getUserProfile(key) != null
					|| bugManager.getGroup(key) != null) {
				m.addElement(key);
				return true;
			}
			if (bugManager.getUserProfile(value) != null) {
				m.addElement(value);
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits retStr on commas into m only when it has no brackets; it always returns the empty
	 * string, so assigning its result resets the buildup.
	 */
	public static String clearBuildup(String retStr, Vector m) {
		if (retStr.indexOf("[") < 0 && retStr.indexOf("]") < 0) {
			final StringTokenizer tz = new StringTokenizer(retStr,
					",");
			while (tz.hasMoreElements()) {
				m.addElement(tz.nextToken());
			}
		}
		return "";
	}

	/**
	 * Splits a notify list into its users, groups, addresses and
	 * substitution tokens. Tokens that only form a valid element together
	 * with the following ones are joined first.
	 */
	public static Vector tokensOnlyVec(int contextId, String listToScan) 
	{

		String retStr = new String();
		final Vector m = new Vector();
		try {
			BugManager bugManager = BugManager.getInstance(contextId);
			final StringTokenizer tz =
				new StringTokenizer(listToScan, ",;:");
			// Tokens are split on commas, semicolons and colons. retStr collects consecutive
			// tokens that have not yet formed an element and is cleared whenever one is
			// recognised.
			while (tz.hasMoreElements()) {
				final String currentToken = tz.nextToken();
				// The token is first tried as the end of a name [user] element, with the pending
				// buildup in front of it.
				if (checkToken(contextId, currentToken, m, retStr)) {
					retStr = "";
				} else {
					final String tmpRetStr = currentToken.trim();
					// check to see if this token itself is a user ID, group,
					// address or substitution.
					if (bugManager.getUserProfile(tmpRetStr) != null
						|| bugManager.getGroup(tmpRetStr) != null
						|| (tmpRetStr.indexOf("@") > 1
							&& tmpRetStr.indexOf(".") > 0) ||
						(tmpRetStr.indexOf("<SUB") == 0 && tmpRetStr
									.charAt(tmpRetStr.length() - 1) ==
								'>')) {
						m.addElement(tmpRetStr);
						retStr = "";
					} else {
						// Unrecognised text is added to the buildup, without its separator, and
						// retried. In a list with no brackets at all, the buildup is emitted at
						// once, trimmed, so unknown plain names still appear.
						retStr = retStr + currentToken;
						if (checkToken(contextId, retStr, m, "")) {
							retStr = "";
						}
						if (retStr.length() > 0 &&
								listToScan.indexOf("[") < 0 &&
								listToScan.indexOf("]") < 0) {
							m.addElement(retStr.trim());
							retStr = "";
						}
					}
				}
			}
 		} catch (Exception e) {
 			ExceptionHandler.handleException(e);
 		}
		return m;
	}

	public String firstDescription(UserProfile userProfile) {
		return firstDescription(userProfile, false);
	}

	/**
	 * Picks the first entry's description, skipping blank ones only when firstNonBlankDescription
	 * is set and ignoreNL_Section is false. The result is headed by ----, the user's short date
	 * and time, the author and a colon on its own line. The raw description is returned instead
	 * when ignoreNL_Section is true and the property is unset. No history, or only skipped
	 * entries, gives the empty string.
	 */
	public String firstDescription(
			UserProfile userProfile,
            boolean ignoreNL_Section) {
		if (mBugHistory == null) return "";
		int i = 0;
		BugEntry currentEntry = null;
		final Properties globalProperties =
			ContextManager.getGlobalProperties(mContextId);
		while (i <= mBugHistory.size() - 1) {
			currentEntry = (BugEntry) mBugHistory.elementAt(i);
			if (!ignoreNL_Section &&
				globalProperties.getProperty("firstNonBlankDescription")
					!= null &&
				currentEntry.mDescription.trim().length() <= 0) {
				++i;
				continue;
			} else {
				if (ignoreNL_Section &&
					globalProperties
						.getProperty("firstNonBlankDescription") == null) {
					return currentEntry.mDescription;
				}
				final StringBuilder sb = new StringBuilder();
				DateFormat format = ModifyBug.getShortDateTimeFormat(userProfile);
				sb.append("----").append(
						format.format(currentEntry.mWhen)).append(
						" ").append(currentEntry.mWho)
						.append(":").append("\r\n").append(
						currentEntry.mDescription);
				return sb.toString();
			}
		}
		return "";
	}

	/**
	 * Measures between the last times the field changed into each state. A missing date on either
	 * side gives 0, and the order of the states does not matter because the result is made
	 * positive.
	 */
	public long elapsedTimeBetweenStates(
			int whichField, String firstState, String lastState, String justType) {
		Date firstDate =
			dateLastChangedTo(whichField, firstState);
		Date lastDate =
			dateLastChangedTo(whichField, lastState);
		long retVal =
			elapsedTimeBetweenDates(firstDate, lastDate, justType);

		return retVal;
	}

	/**
	 * Units are seconds by default, or m, h and d in either case; any other text also means
	 * seconds. Integer division truncates, so dates 90 minutes apart give 1 for h.
	 */
	public long elapsedTimeBetweenDates (
			Date firstDate, Date lastDate, String justType) {
		long retVal = 0L;
		if (firstDate == null || lastDate == null) return retVal;
		String type = justType;
		type = type.toLowerCase();
		long divider = 1000;
		if (type.equals("m")) divider = divider * 60; // minutes
		if (type.equals("h")) divider = divider * 3600; // hours
		if (type.equals("d")) divider = divider * 86400; // days
		retVal = (lastDate.getTime() - firstDate.getTime()) / divider;
		if (retVal < 0L) retVal = retVal * -1L;
		return retVal;
	}

	public Date dateChangedTo(int fieldName, String changedTo) {
		return dateChangedTo(fieldName, changedTo, null, false);
	}

	public Date dateChangedTo(int fieldName,
			String changedTo, String alsoQualifies) {
		return dateChangedTo(fieldName, changedTo, alsoQualifies, false);
	}

	public Date dateLastChangedTo(int fieldName, String changedTo) {
		return dateChangedTo(fieldName, changedTo, null, true);
	}

	public Date dateLastChangedTo(
			int fieldName, String changedTo, String alsoQualifies) {
		return dateChangedTo(fieldName, changedTo, alsoQualifies, true);
	}

	/**
	 * With no comma in changedTo, the value's text must equal it. With commas, it counts as a
	 * member when its text followed by a comma, or preceded by one, occurs in changedTo, so for
	 * Open,Closed both Open and Closed match.
	 */
	public boolean checkContains(Object fieldValue, String changedTo) {
		boolean retVal = false;
		if (changedTo.indexOf(",") < 0) {
			retVal = fieldValue.toString().equals(changedTo);
		} else {
			retVal = (changedTo.contains(fieldValue.toString() +
					",") ||
					changedTo.contains("," +
							fieldValue.toString()));
		}
		return retVal;
	}
	/**
	 * A null target makes dateChangedTo report any change of the field, including to or from no
	 * value.
	 */
	public Date dateLastChanged (int fieldName) {
		return dateChangedTo(fieldName, null, null, true);
	}
	/**
	 * Walks the history in order and returns the date of the first matching entry, or of the last
	 * one when last is true. Ids below 100 read an entry field by reflection through
	 * MainMenu.mHistoryFieldList; higher ids read user field id minus 100.
	 */
	public Date dateChangedTo(
			int fieldName,	String changedTo, String alsoQualifies, boolean last) {
		int i = 0;
		BugEntry currentEntry = null;
		Object fieldValue = null;
		Object lastFieldValue = null;
		Date retVal = null;
		String lastValue = null;

		// if bug history did not get loaded
		if (mBugHistory == null) return retVal;

		for (i = 0; i < mBugHistory.size(); ++i) {
			currentEntry = (BugEntry) mBugHistory.elementAt(i);
			fieldValue = null;
			try {
				if (fieldName < 100) {
					Field field = (Field) MainMenu.mHistoryFieldList
							.get(new Integer(fieldName));
					if (field != null) fieldValue = field.get(currentEntry);
				} else {
					fieldValue = currentEntry.getUserField(this, fieldName - 100);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			// With only a target, an entry matches when its value is in changedTo and differs from
			// the previous non-null value, so staying in the state is not a new change. With
			// alsoQualifies, an entry matches instead when its value is in alsoQualifies while the
			// previous value equalled changedTo exactly.
			if (fieldValue != null && changedTo != null) {
				if (checkContains(fieldValue, changedTo) &&
					!fieldValue.toString().equals(lastValue)) {
					if (alsoQualifies == null) {
						retVal = currentEntry.mWhen;
						if (!last) break;
					}
				} else if (alsoQualifies != null &&
						checkContains(fieldValue, alsoQualifies)) {
					if (lastValue != null &&
						lastValue.equals(changedTo)) {
						retVal = currentEntry.mWhen;
						if (!last) break;
					}
				}
				// Entries without a value are skipped here and do not reset the previous value.
				lastValue = fieldValue.toString();
			}
			// Without a target any difference from the previous entry counts. lastFieldValue also
			// tracks nulls, so a field appearing or disappearing is a change, and the first entry
			// carrying a value matches.
			if (changedTo == null) {
				if (lastFieldValue != null && fieldValue != null) {
					if (!lastFieldValue.equals(fieldValue)) {
						retVal = currentEntry.mWhen;
						if (!last) break;
					}
				} else if (lastFieldValue != null || fieldValue != null) {
					retVal = currentEntry.mWhen;
					if (!last) break;
				}
			}
			lastFieldValue = fieldValue;
		}
		return retVal;
	}

	/**
	 * Returns when the field left the set in changedTo: an entry whose value is outside the set
	 * while the previous non-null value was inside it. The first such entry is used, or the last
	 * when last is true; entries without a value are ignored.
	 */
	public Date dateChangedFrom(int fieldName,
			String changedTo, boolean last) {
		int i = 0;
		BugEntry currentEntry = null;
		Object fieldValue = null;
		Date retVal = null;
		String lastValue = null;

		// if bug history did not get loaded
		if (mBugHistory == null) return retVal;

		for (i = 0; i < mBugHistory.size(); ++i) {
			currentEntry = (BugEntry) mBugHistory.elementAt(i);
			fieldValue = null;

			try {
				if (fieldName < 100) {
					final Field field =
						(Field) MainMenu.mHistoryFieldList.get(new Integer(fieldName));
					if (field != null) fieldValue = field.get(currentEntry);
				} else {
					fieldValue = currentEntry.getUserField(this, fieldName - 100);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			if (fieldValue != null) {
				if (!checkContains(fieldValue, changedTo)) {
					if (lastValue != null && checkContains(lastValue, changedTo)) {
						retVal = currentEntry.mWhen;
						if (!last) break;
					}
				}
				lastValue = fieldValue.toString();
			}
		}
		return retVal;
	}

	public String lastDescription(UserProfile userProfile) {
		return lastDescription(userProfile, false);
	}

	/**
	 * Works backwards from the newest entry. Only when lastNonBlankDescription is set and
	 * ignoreNL_Section is false are blank descriptions skipped and the dated header added;
	 * otherwise the newest entry's raw description is returned.
	 */
	public String lastDescription(
			UserProfile userProfile,
            boolean ignoreNL_Section) {
		if (mBugHistory == null) return "";
		int i = mBugHistory.size() - 1;
		BugEntry currentEntry = null;
		final Properties globalProperties =
			ContextManager.getGlobalProperties(mContextId);
		while (i >= 0) {
			currentEntry = (BugEntry) mBugHistory.elementAt(i);
			if (!ignoreNL_Section &&
					globalProperties.getProperty("lastNonBlankDescription")
						!= null &&
					currentEntry.mDescription.trim().length() <= 0) {
				--i;
				continue;
			} else {
				if (!ignoreNL_Section &&
						globalProperties.getProperty("lastNonBlankDescription")
							!= null) {
					final StringBuilder sb = new StringBuilder();
					final DateFormat format =
						ModifyBug.getShortDateTimeFormat(userProfile);
					sb.append("----").append(
							format.format(currentEntry.mWhen)).append(" ").append(
							currentEntry.mWho).append(":").append(
							"\r\n").append(currentEntry.mDescription);
					return sb.toString();
				} else {
					return currentEntry.mDescription;
				}
			}
		}
		return "";
	}

	/**
	 * Builds one value per entry, in history order, for column ids below 100 or user field id plus
	 * 100. Entries without a value repeat the previous one, and the value before any entry is the
	 * empty string, so missing, x, missing gives empty, x, x. Returns null when the history is not
	 * loaded; unknown ids below 100 give only empty strings.
	 */
	public Vector getFieldHistoryVector(Integer fieldName) {
		Vector retVal = null;
		BugEntry currentEntry = null;		Object fieldValue = null;
		Object lastFieldValue = "";		if (mBugHistory != null) {
			retVal = new Vector();
			for (int i = 0; i < mBugHistory.size(); ++i) {
				currentEntry = (BugEntry) mBugHistory.elementAt(i);
				fieldValue = null;
				if (fieldName.intValue() < 100) {
					if (fieldName.equals(MainMenu.SUBJECT)) {
						fieldValue = currentEntry.mSubject;
					} else if (fieldName.equals(MainMenu.ASSIGNEDTO)) {
						fieldValue = currentEntry.mAssignedTo;
					} else if (fieldName.equals(MainMenu.ENTEREDDATE)) {
						fieldValue = currentEntry.mWhen;
					} else if (fieldName.equals(MainMenu.ENTEREDBY)) {
						fieldValue = currentEntry.mWho;
					} else if (fieldName.equals(MainMenu.PROJECT)) {
						fieldValue = currentEntry.mProject;
					} else if (fieldName.equals(MainMenu.AREA)) {
						fieldValue = currentEntry.mArea;
					} else if (fieldName.equals(MainMenu.VERSION)) {
						fieldValue = currentEntry.mVersion;
					} else if (fieldName.equals(MainMenu.ENVIRONMENT)) {
						fieldValue = currentEntry.mEnvironment;
					} else if (fieldName.equals(MainMenu.STATUS)) {
						fieldValue = currentEntry.mStatus;
					} else if (fieldName.equals(MainMenu.PRIORITY)) {
						fieldValue = currentEntry.mPriority;
					} else if (fieldName.equals(MainMenu.REQUESTEDDUEDATE)) {
						fieldValue = currentEntry.mRequestedDueDate;
					} else if (fieldName.equals(MainMenu.ACTUALCOMPLETIONDATE)) {
						fieldValue = currentEntry.mActualCompletionDate;
					} else if (fieldName.equals(MainMenu.ESTIMATEDHOURS)) {
						fieldValue = currentEntry.mEstimatedHours;
					} else if (fieldName.equals(MainMenu.ACTUALHOURS)) {
						fieldValue = currentEntry.mActualHours;
					} else if (fieldName.equals(MainMenu.NOTIFYLIST)) {
						fieldValue = currentEntry.mNotifyList;
					} else if (fieldName.equals(MainMenu.PERCENTCOMPLETE)) {
					    fieldValue = currentEntry.mPercentComplete;
					} else if (fieldName.equals(MainMenu.PARENT)) {
					    fieldValue = currentEntry.mParent;
					}
				} else {
					if (currentEntry.mUserFields != null) {
						fieldValue = currentEntry.mUserFields.get(
								new Integer(fieldName.intValue() - 100));
					}
				}
				// an entry without a value keeps the previous one
				if (fieldValue == null) {
					fieldValue = lastFieldValue;
				}
				retVal.addElement(fieldValue);
				lastFieldValue = fieldValue;
			}
		}
		return retVal;
	}

	public Object firstFieldEntry(Integer fieldName) {
		Vector temp = getFieldHistoryVector(fieldName);
		Object retVal = firstFieldEntry(temp);
		return retVal;
	}

	/**
	 * Null when the history is not loaded or has no entries.
	 */
	public Object firstFieldEntry(Vector theVec) {
		Object retVal = null;
		if (theVec != null && theVec.size() > 0) retVal = theVec.firstElement();
		return retVal;
	}

	public Object lastFieldEntry(Integer fieldName) {
		Vector temp = getFieldHistoryVector(fieldName);
		Object retVal = lastFieldEntry(temp);
		return retVal;
	}

	public Object lastFieldEntry(Vector theVec) {
		Object retVal = null;
		if (theVec != null && theVec.size() > 0) retVal = theVec.lastElement();
		return retVal;
	}

	public Object secondLastFieldEntry(Integer fieldName) {
		Vector temp = getFieldHistoryVector(fieldName);
		Object retVal = secondLastFieldEntry(temp);
		return retVal;
	}

	/**
	 * Needs at least two entries; otherwise null.
	 */
	public Object secondLastFieldEntry(Vector theVec) {
		Object retVal = null;
		if (theVec != null && theVec.size() > 1) retVal =
			theVec.elementAt(theVec.size() - 2);
		return retVal;
	}

	/**
	 * Missing or unparsable values read as 0.
	 */
	public double getUserFieldAsDouble(int id) {
		Object tmpVal = getUserField(id);
		if (tmpVal != null) {
			try {
				return (Double.parseDouble(tmpVal.toString()));
			} catch (Exception e) {}
		}
		return 0.0d;
	}
}
