package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This represents the filter that is applied to the incidents to be displayed in the list window.
 * 
 */
public class FilterStruct implements Cloneable {
	public static Request reqGettingFilter = null;
	public static String SYSTEM = "###SYSTEM###";
	public static int ALLUSERS = 0;
	public static int SELECTEDUSERS = 1;
	public static int HIDDEN = 2;
	public static final int SEARCHAND = 0;
	public static final int SEARCHOR = 1;

	// sections to be ANDed together
	// these lists contain keys for fields that need to be null, not null,
	// or field modified since last view, respectively
	public Vector mSpNull = null;
	public Vector mSpNotNull = null;
	public Vector mSpFieldChanged = null;
	public Vector mSpFieldUnchanged = null;
	public boolean mSpHasChildren = false;
	public int mContextId = -1;
	public boolean mSystemFilter = false;
	public int mSystemFilterType=ALLUSERS; //ALLUSERS, SELECTEDUSERS or HIDDEN
	public Vector mSystemFilterVisibleToUsers=null;//Filter should be Visible to this user's
	public Vector mSystemFilterVisibleToGroups=null; 
	public boolean mReadonly = false;

	// these vectors contain entries to be searched for field values
	// entry in vector is either simple value or value:operator:must
	// field_id is key in hash, vector of values is end of chain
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
	// these fields contain scalar values
	// and indicate which operation that will be performed on that value
	// between the two values, && can be indicated by priorityandor = 1 or or
	// by priorityandor = 2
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
	public String mBugIdString = null;
	public String mBugId2String = null;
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
	// search string and vector to check when in Find mode
	// these vectors contain entries to be searched for in desc or notes
	// entry in vector is either simple value or value:and/or
	public String mBody = null;
	public String mSearchString = null;
	public Vector mSearchField = null;
	public boolean mSearchCaseSensitive = false;
	// applies to search cases and search vector
	public boolean mSearchOr = false;
	// this is not stored with the struct, but dealt with as used
	public Vector mAddWords = null;
	public Vector mSubWords = null;
	public UserProfile mUserProfile = null;

	// sorting info
	public boolean mUseSorting = false;
	public Vector mSortFields = null;
	public Vector mSortOrder = null;
	public String mCustomClass = null;
	public int mCustomFilterType = -1;
	public CustomFilterStruct mCustomFS = null;
	public Vector mBugList = null;
	public ComparisonFilter mBugHelper = null;
	// user field filter values, keyed by user field id
	// (plus suffixed keys for operators and custom fields)
	public Hashtable mUserFields = null;
	// id of the filter for static filters
	public long mFilterId = -1;
	public String mFilterName = null;

	// owner of filter for static filters
	public String mFilterOwner = null;

	// flag to indicate if user wants to notify other users
	public boolean mEmailFlag = false;

	// users to send the email notification to
	public String mNotifyList = null;

	// if we just created this FS then set this going in
	// it is used to check to see if a filter is set
	public boolean mClear = true;

	/**
	 * Operator codes used by the *Op and *2Op fields.
	 */
	public static final int LESSTHAN = 1;
	public static final int LESSTHANEQUAL = 2;
	public static final int EQUAL = 3;
	public static final int GREATERTHANEQUAL = 4;
	public static final int GREATERTHAN = 5;
	public static final int NOTEQUAL = 6;

	/**
	 * Codes for the *AndOr fields that combine the first and second conditions.
	 */
	public static final int AND = 1;
	public static final int OR = 2;

	/**
	 * Units for mElapsedTimeType and mElapsedTime2Type.
	 */
	public static final int DAYS = 1;
	public static final int HOURS = 2;
	public static final int MINUTES = 3;
	public static final int SECONDS = 4;

	// are we using the basic filter or the detailed filter?
	public static boolean BASICFILTERDEF = false;

	/** indicates that no link is wanted */
	public final static String NOFILTERLINK = "NOLINK";

	/** indicates that this filter is going to be used in the Dashboard */
	public final static String FORDASHBOARD = "FORDASHBOARD";

	/**
	 * indicates that unused filters should/should not be used in conversion of
	 * Struct to filter
	 */
	public final static String CHECK_BYPASS = "CHECK_BYPASS";

	public FilterStruct(int contextId) {
		mContextId = contextId;
	}

	public FilterStruct(int contextId, boolean hideClosed) {
		this(contextId);
		mHideClosed = hideClosed;
	}

	public void decodeFltInfo(BufferedReader in) throws IOException {
		// Read name:value lines from the reader into the matching public fields
		try {
			// These lookups run once, before the loop. ClassNotFoundException can only come from
			// them.
			Class cl = Class.forName("java.lang.String");
			Class cv = Class.forName("java.util.Vector");
			Class rd = Class.forName("com.other.RelativeDate");
			Class ci = int.class;
			Class cli = long.class;
			Class cd = double.class;
			Class cdc = Double.class;
			Class cb = boolean.class;

			String lreadstr = null;
			while ((lreadstr = in.readLine()) != null) {
				String lname;

				if (lreadstr.trim().length() == 0) {
					continue;
				}

				// Reading stops at this marker, and the lines after it are left in the reader for
				// the caller.
				if (lreadstr.startsWith("<-- BREAK")) {
					break;
				}
				Field ff = null;
				try {
					// Each line has the form name:value, and the name maps to the public field "m"
					// + name, so "Status:Open" sets mStatus. A line with no ':' throws here and
					// falls through to the catch below.
					lname = "m" + lreadstr.substring(0, lreadstr.indexOf(':'));
					String value = lreadstr.substring(lreadstr
							.indexOf(':') + 1);

					// Only public fields resolve. Any other name throws NoSuchFieldException, and
					// the catch below then treats the line as a hidden-filter flag or user field.
					ff = this.getClass().getField(lname);
					// Field types not listed in this chain, such as Hashtable, are silently
					// skipped.
					if (ff.getType().equals(cl)) {
						ff.set(this, value);
					} else if (ff.getType().equals(ci)) {
						// A value that does not parse throws into the catch below. Unless the line
						// names HideSystemFilter or UserField, it is only reported, and the field
						// keeps its previous value.
						ff.set(this, new Integer(value));
					} else if (ff.getType().equals(cd)
							|| ff.getType().equals(cdc)) {
						ff.set(this, new Double(value));
					} else if (ff.getType().equals(rd)) {
						// A numeric value becomes a RelativeDate from a long. Anything else falls
						// back to the String constructor.
						try {
							ff.set(this, new RelativeDate(Long.parseLong(value)));
						} catch (Exception e) {
							ff.set(this, new RelativeDate(value));
						}
					} else if (ff.getType().equals(cli)) {
						ff.set(this, new Long(value));
					} else if (ff.getType().equals(cb)) {
						// Only "true" in any letter case yields true. Every other value sets
						// false.
						ff.set(this, new Boolean(value));
					} else if (ff.getType().equals(cv)) {
						// Vector fields accumulate. Each repeated line appends one element, and
						// values already present are kept rather than replaced.
						Vector temp = (Vector) ff.get(this);
						if (temp == null)
							temp = new Vector();
						temp.addElement(value);
						ff.set(this, temp);
					}

				} catch (Exception e) {
					// lines that do not name a field are hidden-filter flags or user fields
					if (lreadstr.indexOf("HideSystemFilter") > -1) {
						mSystemFilterType = HIDDEN;
						// continue skips the mClear check below for this line.
						continue;
					} else if (lreadstr.indexOf("UserField") > -1) {
						if (mUserFields == null)
							mUserFields = new Hashtable();
						if (lreadstr.indexOf("CustomUserField") > -1) {
							// Skips the 15-character "CustomUserField" prefix, so
							// "CustomUserField12:" gives id 12.
							Integer ufID = new Integer(lreadstr.substring(15, lreadstr.indexOf(":")));
							Hashtable customUFValues = (Hashtable)mUserFields.get(ufID + "_CustomUF");
							if (customUFValues == null) {
								customUFValues = new Hashtable();
								customUFValues.put("UFID", ufID);
							}
							String lReadCustomStr = null;
							// Consumes the reader up to the end-custom marker, or to end of input
							// if the marker never comes. Lines with no ':' after the first
							// character are ignored.
							while ((lReadCustomStr = in.readLine()) != null) {
								if (lReadCustomStr.startsWith("<!-- BREAK -- end custom -->")) break;
								int i = lReadCustomStr.indexOf(":");
								if (i > 0) {
									String key = lReadCustomStr.substring(0, i);
									String value = lReadCustomStr.substring(i + 1);
									// An INTERNALV line must read INTERNALV:key:value. Its values
									// are collected into a Vector stored under "INTERNALV:key".
									if (key.equals("INTERNALV")) {
										i = value.indexOf(":");
										String tmpKey = value.substring(0, i);
										String tmpValue = value.substring(i + 1);
										Vector internal = (Vector)customUFValues.get("INTERNALV:" + tmpKey);
										if (internal == null) internal = new Vector();
										internal.addElement(tmpValue);
										customUFValues.put("INTERNALV:" + tmpKey, internal);
									} else {
										customUFValues.put(key, value);
									}
								}
							}
							mUserFields.put(ufID + "_CustomUF", customUFValues);
							

						} else if (lreadstr.indexOf("Complex") > -1) {
							// Skips the 16-character "ComplexUserField" prefix, so
							// "ComplexUserField7:" gives id 7.
							Integer ufID = new Integer(lreadstr.substring(16,lreadstr.indexOf(":")));
							// A complex entry is a fixed run of lines: a type label, the type,
							// op1, op2, and/or, value1, then value2 or "]".
							String lReadcomplexStr = in.readLine(); //Read Type=
							lReadcomplexStr = in.readLine();
							
							if (lReadcomplexStr.equals("DATETYPE")) {
								// Date-type complex fields are flagged by the string "1" under id
								// + "_RelativeDate".
								mUserFields.put(ufID+"_RelativeDate", "1");
							}
								
							lReadcomplexStr = in.readLine();//Read Op1
							Integer op1 = new Integer(lReadcomplexStr);
							lReadcomplexStr = in.readLine();//Read Op2
							Integer op2 = new Integer(lReadcomplexStr);
							lReadcomplexStr = in.readLine();//Read AndOr
							Integer andOr = new Integer(lReadcomplexStr);
							lReadcomplexStr = in.readLine();//Read Value1
							String value1 = lReadcomplexStr;
							lReadcomplexStr = in.readLine();//Read Value2 or ]
							String  value2 = lReadcomplexStr;
							
							Vector v = new Vector();
							mUserFields.put(ufID+"_Op", op1);
							v.addElement(value1);
							// The second operator and the and/or code are stored only when a
							// second value exists. The extra read consumes that entry's closing
							// line.
							if (!value2.equals("]")){
								lReadcomplexStr = in.readLine();
								mUserFields.put(ufID+"_2Op", op2);
								mUserFields.put(ufID+"_AndOr", andOr);
								v.addElement(value2);
							}
							
							mUserFields.put(ufID,v);
							
							
						} else {
							Object ufID = null;
							// Skips the 9-character "UserField" prefix, so "UserField5:abc" gives
							// key 5 and value "abc". A key containing "Group" after its first
							// character stays a String, and every other key must parse as an
							// Integer.
							String delimiter = lreadstr.substring(9, lreadstr.indexOf(":"));
							if (delimiter.indexOf("Group") > 0) {
								ufID = delimiter;
							} else {
								ufID = new Integer(delimiter);
							}	
							String value = lreadstr.substring(lreadstr.indexOf(':') + 1);
							Vector temp = null;
							if (mUserFields.get(ufID) == null) {
								temp = new Vector();
							} else {
								temp = (Vector) mUserFields.get(ufID);
							}
							temp.addElement(value);
							mUserFields.put(ufID, temp);
						}
					} else
						ExceptionHandler.handleException(e);
				}

				// Evaluated after every line that did not continue, including ones that failed to
				// parse. Once any filter text exists, mClear becomes false, and nothing here sets
				// it back to true.
				if (toString(null).trim().length() > 0)
					mClear = false;
			}

		} catch (ClassNotFoundException e) {
			ExceptionHandler.handleException(e);
		}
	}

}
