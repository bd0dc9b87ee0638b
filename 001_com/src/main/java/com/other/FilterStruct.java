/*
 * Holds one bug-list filter and handles all of its uses. It builds the filter from request
 * parameters (populateFilterStruct), writes it as name:value lines and reads it back
 * (encodeFltInfo and decodeFltInfo), tests bugs against it (bugPass, then
 * bugPassPart2LoadingFullBug), and describes it as text, HTML or report-table rows. Parsing and
 * decoding fill the public fields, and bugPass reads them in a fixed order, returning false at the
 * first criterion that fails. filterBugs splits and upper-cases the search words once per batch
 * and keeps them in mAddWords and mSubWords. The static reqGettingFilter, set by bugPassesFilters,
 * supplies the login and groups for CURRENT_USER and CURRENT_GROUP when no request is passed. The
 * static comparison helpers take operator codes 1 to 6 (LESSTHAN to NOTEQUAL) and a joiner code
 * where only 1 means AND.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This represents the filter that is applied to the incidents to be displayed in the list window.
 * 
 *
 * Holds filter criteria as public mutable fields. Most numeric criteria come as a first value and
 * an optional second value. Each value has its own Op, and an AndOr joins the two. The value -1, 0
 * or null marks a criterion as unset, depending on the field.
 *
 * Holds one set of filter criteria and tests bugs against it. mAddWords and mSubWords are cached
 * between calls and change while bugs are being filtered.
 *
 * Filter criteria held in public fields. Ranged criteria come as a pair of bounds, each with its
 * own operator, plus an and/or code joining them. Ints and longs use -1 for unset, objects use
 * null, and counts, hours and percent use 0.
 *
 * Holds one saved filter as public fields. Object fields use null and most int and long fields use
 * -1 for "not set"; counts, hours, percent and elapsed time use 0 instead. Range criteria come in
 * groups: a value, an optional second value, an operator for each, and an and/or joiner.
 *
 * This is a container class for the filtering mechanisms of the application. It
 * currently holds information that is used in both filter viewing as well as
 * filter updating.
 */
public class FilterStruct implements Cloneable {
	/**
	 * Static, so one value is shared by all FilterStruct instances.
	 *
	 * Static, so its value is shared by every filter and every thread.
	 */
	public static Request reqGettingFilter = null;
	public static String SYSTEM = "###SYSTEM###";
	//used with SystemFilter
	public static int ALLUSERS = 0;
	//used with SystemFilter to allow selected users/groups to pick
	public static int SELECTEDUSERS = 1;
	/**
	 * Set by populateFilterStruct for any systemFilterType other than allUsers or selectedUsers,
	 * and by decodeFltInfo for a HideSystemFilter line. userHasAccess then admits only admins, and
	 * only when onlyUsers is false.
	 */
	public static int HIDDEN = 2;
	public static final int SEARCHAND = 0;
	public static final int SEARCHOR = 1;

	// sections to be ANDed together
	// these lists contain keys for fields that need to be null, not null,
	// or field modified since last view, respectively
	//extra fields
	// String[Integer mFieldId]
	//special fields
	/**
	 * Workflow field values that must be null in order for them to match this
	 * filter.
	 */
	public Vector mSpNull = null;
	/**
	 * The four mSp vectors list field names, shown through getFieldNamesList.
	 *
	 * Workflow field values that must be not null in order for them to match this
	 * filter.
	 */
	public Vector mSpNotNull = null;
	/**
	 * Workflow field values that must be changed for the filter to match.
	 */
	public Vector mSpFieldChanged = null;
	/**
	 * Workflow field values that must be unchanged for the filter to match.
	 */
	public Vector mSpFieldUnchanged = null;
	// Filter to list only bugs with children
	/**
	 * True for displaying child bugs under parent bugs, false for not.
	 */
	public boolean mSpHasChildren = false;
	//context info
	/**
	 * This stays -1 until populateFilterStruct sets it from the request.
	 *
	 * Selects which context's configuration is used to map priority codes to labels in
	 * getBuiltinString.
	 *
	 * The id (assigned when loaded) for the context this filter is associated to.
	 */
	public int mContextId = -1;
	//systemfilter fields
	//tells us whether or not this is a systemfilter
	/**
	 * True if this is a system filter (only used in filter list)
	 */
	public boolean mSystemFilter = false;
	//type for this systemfilter
	// All Users, Selected Users, or None (Hidden)
	public int mSystemFilterType=ALLUSERS; //ALLUSERS, SELECTEDUSERS or HIDDEN
	//for selectedusers type, contains a list of users who can see this systemfilter
	// List of login names that can see the filter
	public Vector mSystemFilterVisibleToUsers=null;//Filter should be Visible to this user's
	//for selectedusers type, contains a list of groups who can see this systemfilter
	// List of group names that can see the filter
	public Vector mSystemFilterVisibleToGroups=null; 
	/**
	 * Read only by bugPassesFilters: when its checkReadOnly argument is true, a read-only filter
	 * cannot be the filter that lets a bug through. encodeFltInfo does not write it, so it is not
	 * kept in saved filters.
	 */
	public boolean mReadonly = false;

	// these vectors contain entries to be searched for field values
	// entry in vector is either simple value or value:operator:must
	// field_id is key in hash, vector of values is end of chain
	//system fields
	/**
	 * A Vector of assigned to to look for.
	 */
	public Vector mAssignedTo = null;
	/**
	 * A Vector of assigned to groups to look for
	 */
	public Vector mAssignedToGroup = null;
	/**
	 * A Vector of last modified ones by to look for.
	 */
	public Vector mLastModifiedBy = null;
	/**
	 * A Vector of last modified by groups to look for
	 */
	public Vector mLastModifiedByGroup = null;
	/**
	 * A Vector of bug submitters to look for.
	 */
	public Vector mEnteredBy = null;
	/**
	 * A Vector of bug submitter groups to look for
	 */
	public Vector mEnteredByGroup = null;
	/**
	 * A Vector of strings representing the status of a bug to look for, such as
	 * Open or Closed.
	 */
	public Vector mStatus = null;
	/**
	 * The string that the subject field must contain in order to match, null if
	 * the filter does not check this field
	 */
	public String mSubject = null;
	/**
	 * This vector represents all the environments that must be matched against a
	 * bug's environment, null if the filter does not check this field.
	 */
	public Vector mEnvironment = null;
	/**
	 * This string represents which version of the software that bugs must match
	 * to display, null if the filter does not check this field.
	 */
	public String mVersion = null;
	/**
	 * Area the bug must be a member of in order to display
	 */
	public Vector mArea = null;
	/**
	 * Project the bug must be a member of in order to display.
	 */
	public Vector mProject = null;
	/**
	 * Priority level flow(s)
	 */
	public Vector mPriorityFlow = null;
	// these fields contain scalar values
	// and indicate which operation that will be performed on that value
	// between the two values, && can be indicated by priorityandor = 1 or or
	// by priorityandor = 2
	//numerical/comparative fields
	/**
	 * -1 means unset, so a priority of -1 can never be written out.
	 *
	 * -1 marks an unset criterion or operator throughout these fields.
	 *
	 * The priority to compare against, -1 by default.
	 */
	public int mPriority = -1;
	/**
	 * Second priority bound. encodeFltInfo writes Priority2Op and PriorityAndOr only when this is
	 * not -1, and toString appends the second clause under the same condition.
	 */
	public int mPriority2 = -1;
	/**
	 * Each range criterion has a first bound, an optional second bound, an operator for each and
	 * an AndOr joiner; -1 means unset.
	 *
	 * The priority operator to compare
	 */
	public int mPriorityOp = -1;
	public int mPriority2Op = -1;
	/**
	 * In complexFieldLongPass only 1 (AND) requires both bounds; any other value, including the -1
	 * default, joins them with OR.
	 */
	public int mPriorityAndOr = -1;
	/**
	 * The entered date is compared against this date. Null if it doesn't check.
	 */
	public RelativeDate mDateEntered = null;
	/**
	 * When non-null, the five-argument checkDate tests it with mDateEntered2Op and joins the
	 * result to the first bound through mDateEnteredAndOr.
	 */
	public RelativeDate mDateEntered2 = null;
	/**
	 * The date entered operator to compare
	 */
	public int mDateEnteredOp = -1;
	public int mDateEntered2Op = -1;
	/**
	 * Same joiner rule as every AndOr field: checkDate returns the AND of both bounds only for 1,
	 * otherwise their OR.
	 */
	public int mDateEnteredAndOr = -1;
	/**
	 * The last modified date is compared against this date. Null if it doesn't
	 * check.
	 */
	public RelativeDate mDateLastModified = null;
	/**
	 * Second last-modified bound, passed with its operator and joiner to checkDate; ignored while
	 * null.
	 */
	public RelativeDate mDateLastModified2 = null;
	/**
	 * The date last modified operator to compare
	 */
	public int mDateLastModifiedOp = -1;
	public int mDateLastModified2Op = -1;
	public int mDateLastModifiedAndOr = -1;
	/**
	 * Zero means unset here and for the rejected counts, hours and percent-complete fields. A
	 * condition on 0 or on a negative value is therefore never serialized.
	 *
	 * Elapsed time, rejected count, hours and percent are treated as set only when greater than 0,
	 * so a criterion of exactly 0 is never described.
	 *
	 * Elapsed time to compare against.
	 */
	public int mElapsedTime = 0;
	/**
	 * Only a positive value makes encodeFltInfo and toString include the second bound.
	 * elapsedTimePass itself tests any value of 0 or more, so the default 0 takes part with its -1
	 * operator, which matches nothing, and the -1 joiner makes that an OR that leaves the first
	 * result unchanged.
	 */
	public int mElapsedTime2 = 0;
	/**
	 * Elapsed time operator to compare against.
	 */
	public int mElapsedTimeOp = -1;
	public int mElapsedTime2Op = -1;
	public int mElapsedTimeAndOr = -1;
	/**
	 * Unit code (DAYS, HOURS, MINUTES, SECONDS) by which elapsedTimePass scales the bug's elapsed
	 * seconds before comparing them with mElapsedTime. Any value other than 2, 3 or 4, the -1
	 * default included, scales to days.
	 */
	public int mElapsedTimeType = -1;
	/**
	 * Unit code for the second bound. elapsedTimePass rescales the raw seconds separately with it,
	 * so the two bounds may use different units, e.g. "more than 1 day AND less than 30 hours".
	 */
	public int mElapsedTime2Type = -1;
	/**
	 * null means unset.
	 *
	 * The rank is used to limit the bugs view to a certain range
	 */
	public Double mRank = null;
	/**
	 * If specified, the second rank attribute is used to specify a range
	 */
	public Double mRank2 = null;
	/**
	 * Operator for mRank; populateFilterStruct falls back to 3 (EQUAL) when the request omits it
	 * or it is not a number.
	 */
	public int mRankOp = -1;
	public int mRank2Op = -1;
	public int mRankAndOr = -1;
	/**
	 * The username (or all/none) to look for in the notify list. This is not a
	 * generic notify list field, but rather specifically tuned for this filtering
	 * apparatus.
	 */
	public String mNotifyListSearch = null;
	/**
	 * The attachments subfilter
	 */
	public String mAttachments = null;
	/**
	 * Rejected count to compare against.
	 */
	public int mRejectedCount = 0;
	/**
	 * Second rejected-count bound. complexFieldLongPass counts any value of 0 or more as set, so
	 * the default 0 is compared with its -1 operator, which matches nothing, and the -1 joiner
	 * turns that into an OR that keeps the first result.
	 */
	public int mRejectedCount2 = 0;
	/**
	 * Rejected count operator.
	 */
	public int mRejectedCountOp = -1;
	public int mRejectedCount2Op = -1;
	public int mRejectedCountAndOr = -1;
	/**
	 * Raw text of the first id as typed, set only when the request's mBugId is non-empty. bugPass
	 * uses it to choose between comparing ids after Project.modUniqueId or as stored, and toString
	 * and getBuiltinString show it in place of the number.
	 */
	public String mBugIdString = null;
	/**
	 * Raw text of the second id. populateFilterStruct keeps it only when the id had to be resolved
	 * through SubmitBug.getLongOrUniqueId, and clears it when a plain number was parsed.
	 */
	public String mBugId2String = null;
	/**
	 * -1 means unset.
	 *
	 * -1 means no id criterion. A lookup result of 0 is also stored as -1.
	 *
	 * -1 marks the ID as unset. When mBugIdString is non-null, it is shown in place of this
	 * number.
	 *
	 * Bug identifier to compare against, -1 by default.
	 */
	public long mBugId = -1;
	/**
	 * Second id bound, -1 meaning none. populateFilterStruct first tries Integer.parseInt on it;
	 * when that or its operator or joiner fails, SubmitBug.getLongOrUniqueId supplies it, with a
	 * result of 0 stored as -1.
	 */
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	/**
	 * Only 1 makes complexFieldLongPass require both id bounds; -1 or 2 accept a bug matching
	 * either.
	 */
	public int mBugIdAndOr = -1;
	/**
	 * Closed items are hidden unless this is cleared.
	 *
	 * True if closed bugs should be hidden, false if closed bugs should be
	 * allowed to display.
	 */
	public boolean mHideClosed = true;
	/**
	 * The actual completion date is compared against this date.
	 */
	public RelativeDate mActualCompletionDate = null;
	/**
	 * Second completion-date bound; checkDate ignores it while null and otherwise joins it through
	 * mActualCompletionDateAndOr.
	 */
	public RelativeDate mActualCompletionDate2 = null;
	/**
	 * The actual completion date operator to compare against.
	 */
	public int mActualCompletionDateOp = -1;
	public int mActualCompletionDate2Op = -1;
	/**
	 * 1 requires both completion-date bounds in checkDate; anything else accepts either.
	 */
	public int mActualCompletionDateAndOr = -1;
	/**
	 * The requested due date is compared against this date.
	 */
	public RelativeDate mRequestedDueDate = null;
	/**
	 * Second due-date bound, handled like the other second date bounds: ignored while null.
	 */
	public RelativeDate mRequestedDueDate2 = null;
	/**
	 * The requested due date operator to compare against.
	 */
	public int mRequestedDueDateOp = -1;
	public int mRequestedDueDate2Op = -1;
	public int mRequestedDueDateAndOr = -1;
	/**
	 * The actual hours is compared against this time.
	 */
	public double mActualHours = 0;
	/**
	 * Second bound. The primitive complexFieldDoublePass overload treats 0 or -1 here as absent,
	 * so the range then collapses to the first bound alone.
	 */
	public double mActualHours2 = 0;
	/**
	 * populateFilterStruct defaults this to 3 (EQUAL) when the request has no usable operator.
	 */
	public int mActualHoursOp = -1;
	public int mActualHours2Op = -1;
	public int mActualHoursAndOr = -1;
	/**
	 * The estimated hours is compared against this time.
	 */
	public double mEstimatedHours = 0;
	public double mEstimatedHours2 = 0;
	public int mEstimatedHoursOp = -1;
	public int mEstimatedHours2Op = -1;
	public int mEstimatedHoursAndOr = -1;
	//parent_id
	/**
	 * Bug ID set to indicate which bug all children must have as their parent to
	 * display.
	 */
	public long mParent = -1;
	/**
	 * populateFilterStruct sets this back to -1 when it, its operator or its joiner is missing or
	 * fails to parse, or when the id resolves to 0.
	 */
	public long mParent2 = -1;
	public int mParentOp = -1;
	public int mParent2Op = -1;
	/**
	 * 1 requires both parent bounds in complexFieldLongPass; other values accept a bug matching
	 * either.
	 */
	public int mParentAndOr = -1;
	//percent complete
	/**
	 * The percent complete to compare against.
	 */
	public double mPercentComplete = 0;
	/**
	 * Second percent bound; like the hours bounds, 0 or -1 counts as absent in the primitive
	 * complexFieldDoublePass overload.
	 */
	public double mPercentComplete2 = 0;
	public int mPercentCompleteOp = -1;
	public int mPercentComplete2Op = -1;
	public int mPercentCompleteAndOr = -1;
	// search string and vector to check when in Find mode
	// these vectors contain entries to be searched for in desc or notes
	// entry in vector is either simple value or value:and/or
	// Text searched for in the bug descriptions
	//Body
	/**
	 * The string that the body field must contain in order to match, null if the
	 * filter does not check this field
	 */
	public String mBody = null;
	//search string
	/**
	 * The search string (used with the mSearchField).
	 */
	public String mSearchString = null;
	// Vector of search field IDs to match against
	/**
	 * These vector contains the fields to search within in order for it to
	 * display.
	 */
	public Vector mSearchField = null;
	/**
	 * True for case sensitive searches, false for case insensitive.
	 */
	public boolean mSearchCaseSensitive = false;
	// applies to search cases and search vector
	/**
	 * True for a logical "OR" for keywords; false for a logical "AND" for
	 * keywords.
	 */
	public boolean mSearchOr = false;
	// this is not stored with the struct, but dealt with as used
	// words to include in the search
	// Vector(String(search terms))
	/**
	 * Additional search words.
	 */
	public Vector mAddWords = null;
	// words to exclude from the search
	// Vector(String)
	/**
	 * Subtractive search words.
	 */
	public Vector mSubWords = null;
	// the fields that QuickSearch.prepareSearchFields chose for this filter's search, not stored
	Vector mSearchKeys = null;
	/**
	 * Package-private so QuickSearch can fill these when it prepares search fields for this
	 * filter; none of them is written by encodeFltInfo or copied by clone.
	 */
	Vector mSearchFieldIds = null;
	Vector mSearchFieldNames = null;
	Vector mHistoryKeys = null;
	/**
	 * bugPassPart2LoadingFullBug calls QuickSearch.prepareSearchFields only while this is null, so
	 * a non-null value skips that step for later bugs.
	 */
	Vector mFieldIds = null;
	/**
	 * A reference to the user's profile.
	 */
	public UserProfile mUserProfile = null;

	// sorting info
	//sorting information
	public boolean mUseSorting = false;
	/**
	 * List of SortFields
	 */
	public Vector mSortFields = null;
	// String
	/**
	 * List of Ints. 1 == ASC, 2 == DESC.
	 */
	public Vector mSortOrder = null;
	/**
	 * Class name loaded through ZipReader by getCustomFilterStruct. While it is non-null, bugPass
	 * hands the whole test to the custom object and none of the criteria below are checked.
	 */
	public String mCustomClass = null;
	/**
	 * Passed as the int argument of the custom class's constructor; encodeFltInfo writes it only
	 * when greater than 0, so -1 and 0 are not kept.
	 */
	public int mCustomFilterType = -1;
	/**
	 * Cache for the custom filter object: getCustomFilterStruct builds it once and returns the
	 * same instance on every later call.
	 */
	public CustomFilterStruct mCustomFS = null;
	/**
	 * This is a list to be used if the filter is not applied to viewing from a
	 * list
	 */
	public Vector mBugList = null;
	/**
	 * Created by bugPass on first use while mHideClosed is true, then reused for every later bug
	 * tested by this filter.
	 */
	public ComparisonFilter mBugHelper = null;
	// user field filter values, keyed by user field id
	// (plus suffixed keys for operators and custom fields)
	//user fields, keyed by field id, with their selected values and comparison settings
	// key is String field id, value is
	// Vector in names and value
	// (ending in _Op and _2Op are ints for operator)
	//User Fields
	/**
	 * Layout: key → Vector of values, key+"_Op"/"_2Op"/"_AndOr" → Integer, key+"_RelativeDate" →
	 * marker, and any key ending in "_CustomUF" → Hashtable.
	 *
	 * UDF data... hashtable keyed on the fieldname, stored value is the value of
	 * the UDF, of the same type used in the database
	 */
	public Hashtable mUserFields = null;
	// id of the filter for static filters
	//extra variables
	public long mFilterId = -1;
	/**
	 * Userdefined filter name
	 */
	public String mFilterName = null;

	// owner of filter for static filters
	public String mFilterOwner = null;

	// flag to indicate if user wants to notify other users
	//email flags
	public boolean mEmailFlag = false;

	// users to send the email notification to
	//default values
	public String mNotifyList = null;

	// if we just created this FS then set this going in
	// it is used to check to see if a filter is set
	/**
	 * true until populateFilterStruct has filled the struct.
	 *
	 * If true, this filter is a clear filter. If false, this filter is active and
	 * should be used in bug viewings.
	 */
	public boolean mClear = true;

	/**
	 * Operator codes shared by every Op field and by opstring. complexFieldLongPass,
	 * complexFieldDoublePass, elapsedTimePass and checkDate test the literal values 1 to 6, so
	 * these numbers cannot change without changing those methods.
	 */
	public static final int LESSTHAN = 1;
	public static final int LESSTHANEQUAL = 2;
	public static final int EQUAL = 3;
	public static final int GREATERTHANEQUAL = 4;
	public static final int GREATERTHAN = 5;
	public static final int NOTEQUAL = 6;

	/**
	 * Joiner codes for the AndOr fields. The comparison helpers test only for 1, so 2, -1 or any
	 * other value acts as OR.
	 */
	public static final int AND = 1;
	public static final int OR = 2;

	/**
	 * Unit codes for mElapsedTimeType and mElapsedTime2Type. elapsedTimePass divides seconds by
	 * 60, 60 and 24 in turn until it reaches the chosen unit, so SECONDS needs no division and
	 * DAYS all three.
	 */
	public static final int DAYS = 1;
	public static final int HOURS = 2;
	public static final int MINUTES = 3;
	public static final int SECONDS = 4;

	// are we using the basic filter or the detailed filter?
	/**
	 * When true, toHtmlString returns only the plain filter description.
	 */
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

	/**
	 * All other fields keep their declared defaults, so a new filter is clear (mClear true), hides
	 * closed bugs and has every criterion unset.
	 */
	public FilterStruct(int contextId) {
		mContextId = contextId;
	}

	/**
	 * Used by populateFilterStruct so the caller decides whether closed bugs start hidden.
	 */
	public FilterStruct(int contextId, boolean hideClosed) {
		this(contextId);
		mHideClosed = hideClosed;
	}

	/**
	 * Reads name:value lines until the input ends or a line starts with "<-- BREAK", and sets the
	 * public field named "m" plus the name through reflection, converting the text to the field's
	 * type. Vector fields gain one element per line, so "Status:Open" followed by "Status:Closed"
	 * builds a two-element list. Lines naming no field reach the catch block, which handles hidden
	 * system filters and the three user-field forms. After each line mClear is cleared once
	 * toString(null) describes something.
	 */
	public void decodeFltInfo(BufferedReader in) throws IOException {
		// Read name:value lines from the reader into the matching public fields
		try {
			// Type tokens compared with each field's declared type; a field whose type is not
			// among them is left unchanged by its line.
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

				// Blank lines are skipped before any parsing, which also skips the mClear check
				// below for them.
				if (lreadstr.trim().length() == 0) {
					continue;
				}

				// The break marker ends this filter's section; the marker line has already been
				// read, so the reader is left on the line after it.
				if (lreadstr.startsWith("<-- BREAK")) {
					break;
				}
				Field ff = null;
				try {
					// Everything before the first colon names the field, e.g. "Priority:3" targets
					// mPriority with value "3". A line without a colon makes substring throw,
					// which sends it to the catch block.
					lname = "m" + lreadstr.substring(0, lreadstr.indexOf(':'));
					String value = lreadstr.substring(lreadstr
							.indexOf(':') + 1);

					// getField finds only public fields, so an unknown name throws
					// NoSuchFieldException and the line is treated as a hidden-filter flag or user
					// field below.
					ff = this.getClass().getField(lname);
					if (ff.getType().equals(cl)) {
						ff.set(this, value);
					} else if (ff.getType().equals(ci)) {
						// Field.set unwraps the Integer, Double, Long and Boolean objects for the
						// primitive int, double, long and boolean fields.
						ff.set(this, new Integer(value));
					} else if (ff.getType().equals(cd)
							|| ff.getType().equals(cdc)) {
						ff.set(this, new Double(value));
					} else if (ff.getType().equals(rd)) {
						// A value that parses as a long builds the RelativeDate from that number;
						// any other text is handed to the RelativeDate string constructor.
						try {
							ff.set(this, new RelativeDate(Long.parseLong(value)));
						} catch (Exception e) {
							ff.set(this, new RelativeDate(value));
						}
					} else if (ff.getType().equals(cli)) {
						ff.set(this, new Long(value));
					} else if (ff.getType().equals(cb)) {
						// new Boolean gives true only for the text "true" in any case; every other
						// value becomes false.
						ff.set(this, new Boolean(value));
					} else if (ff.getType().equals(cv)) {
						// Appends to the existing list, creating it on first use, so decoding into
						// a filter that already holds values adds to them instead of replacing
						// them.
						Vector temp = (Vector) ff.get(this);
						if (temp == null)
							temp = new Vector();
						temp.addElement(value);
						ff.set(this, temp);
					}

				} catch (Exception e) {
					// lines that do not name a field are hidden-filter flags or user fields
					if (lreadstr.indexOf("HideSystemFilter") > -1) {
						// A HideSystemFilter line marks the filter hidden, and continue skips the
						// mClear check for this line.
						mSystemFilterType = HIDDEN;
						continue;
					} else if (lreadstr.indexOf("UserField") > -1) {
						// All three user-field line forms share one table, created on the first
						// such line; each branch fills a different key shape.
						if (mUserFields == null)
							mUserFields = new Hashtable();
						if (lreadstr.indexOf("CustomUserField") > -1) {
							// The id follows the 15-character "CustomUserField" prefix, e.g.
							// "CustomUserField12:" gives 12.
							Integer ufID = new Integer(lreadstr.substring(15, lreadstr.indexOf(":")));
							// An existing table for the same id is merged into, so repeated blocks
							// for one field accumulate values.
							Hashtable customUFValues = (Hashtable)mUserFields.get(ufID + "_CustomUF");
							if (customUFValues == null) {
								customUFValues = new Hashtable();
								customUFValues.put("UFID", ufID);
							}
							String lReadCustomStr = null;
							// Reads the block's own lines up to the end marker encodeFltInfo
							// writes. A line whose first colon is at position 0, or that has none,
							// is ignored.
							while ((lReadCustomStr = in.readLine()) != null) {
								if (lReadCustomStr.startsWith("<!-- BREAK -- end custom -->")) break;
								int i = lReadCustomStr.indexOf(":");
								if (i > 0) {
									String key = lReadCustomStr.substring(0, i);
									String value = lReadCustomStr.substring(i + 1);
									// INTERNALV lines carry a second name:value pair, e.g.
									// "INTERNALV:x:5" appends "5" to the list under "INTERNALV:x".
									// Every other key keeps only its last value.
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
							// Stored under the id plus "_CustomUF", the key shape that
							// encodeFltInfo, bugPass and toStringUserField recognise.
							mUserFields.put(ufID + "_CustomUF", customUFValues);
							

						} else if (lreadstr.indexOf("Complex") > -1) {
							// The id follows the 16-character "ComplexUserField" prefix.
							// encodeFltInfo writes the block that follows in a fixed order: "[",
							// the type marker, first operator, second operator, joiner, first
							// value, then the second value or "]".
							Integer ufID = new Integer(lreadstr.substring(16,lreadstr.indexOf(":")));
							String lReadcomplexStr = in.readLine(); //Read Type=
							// The line skipped just above is the "[" opener; this one is the
							// DATETYPE or OTHERTYPE marker.
							lReadcomplexStr = in.readLine();
							
							// DATETYPE adds the "_RelativeDate" marker, which makes bugPass and
							// toStringUserField read the values as dates.
							if (lReadcomplexStr.equals("DATETYPE")) {
								mUserFields.put(ufID+"_RelativeDate", "1");
							}
								
							lReadcomplexStr = in.readLine();//Read Op1
							// The three codes are always written as numbers, -1 for an unused
							// second bound included, so blocks produced by encodeFltInfo parse
							// here.
							Integer op1 = new Integer(lReadcomplexStr);
							lReadcomplexStr = in.readLine();//Read Op2
							Integer op2 = new Integer(lReadcomplexStr);
							lReadcomplexStr = in.readLine();//Read AndOr
							Integer andOr = new Integer(lReadcomplexStr);
							lReadcomplexStr = in.readLine();//Read Value1
							String value1 = lReadcomplexStr;
							lReadcomplexStr = in.readLine();//Read Value2 or ]
							// With a single value this line is already the closing "]".
							String  value2 = lReadcomplexStr;
							
							Vector v = new Vector();
							mUserFields.put(ufID+"_Op", op1);
							v.addElement(value1);
							// A second value means one more line, the closing "]", must be
							// consumed; only in that case are the second operator and joiner
							// stored.
							if (!value2.equals("]")){
								lReadcomplexStr = in.readLine();
								mUserFields.put(ufID+"_2Op", op2);
								mUserFields.put(ufID+"_AndOr", andOr);
								v.addElement(value2);
							}
							
							// Values are keyed by the Integer id, the same key form setUserField
							// uses, while the code entries use String keys such as "12_Op".
							mUserFields.put(ufID,v);
							
							
						} else {
							// Plain UserField lines: the text after the 9-character "UserField"
							// prefix is the key. Keys containing "Group" after their first
							// character stay strings such as "12Group"; others become Integer ids
							// to match setUserField's keys.
							Object ufID = null;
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
							// One line per selected value, appended in file order.
							temp.addElement(value);
							mUserFields.put(ufID, temp);
						}
					} else
						ExceptionHandler.handleException(e);
				}

				// Runs after every parsed line, rebuilding the full description each time; a file
				// whose lines describe nothing leaves the filter clear.
				if (toString(null).trim().length() > 0)
					mClear = false;
			}

		} catch (ClassNotFoundException e) {
			ExceptionHandler.handleException(e);
		}
	}

   /**
    * Writes the filter as CRLF-terminated name:value lines for decodeFltInfo, each name being the
    * field name without its leading "m". Lists produce one line per element. Optional values are
    * written only when set, by the test each field uses: not -1, not null, greater than 0 or
    * non-empty. A second bound is written with its operator and joiner only when that bound is
    * set. FilterId, FilterName and FilterOwner are always written, a null name or owner appearing
    * as "null".
    */
   public String encodeFltInfo()
   {
      StringBuffer tmp = new StringBuffer();
      if(mSystemFilter)
      {
         // SystemFilterType is written only for system filters; otherwise decodeFltInfo keeps the
         // ALLUSERS default.
         tmp.append("SystemFilter:true\r\n");
         tmp.append((new StringBuffer()).append("SystemFilterType:").append(mSystemFilterType).append("\r\n").toString());
      }
      // Visibility lists are written whenever present, whether or not the filter is a system
      // filter.
      if(mSystemFilterVisibleToUsers != null)
      {
         for(int i = 0; i < mSystemFilterVisibleToUsers.size(); i++)
            tmp.append((new StringBuffer()).append("SystemFilterVisibleToUsers:").append(mSystemFilterVisibleToUsers.elementAt(i)).append("\r\n").toString());

      }
      if(mSystemFilterVisibleToGroups != null)
      {
         for(int i = 0; i < mSystemFilterVisibleToGroups.size(); i++)
            tmp.append((new StringBuffer()).append("SystemFilterVisibleToGroups:").append(mSystemFilterVisibleToGroups.elementAt(i)).append("\r\n").toString());

      }
      if(mSpNotNull != null)
      {
         for(int i = 0; i < mSpNotNull.size(); i++)
            tmp.append((new StringBuffer()).append("SpNotNull:").append(mSpNotNull.elementAt(i)).append("\r\n").toString());

      }
      if(mSpNull != null)
      {
         for(int i = 0; i < mSpNull.size(); i++)
            tmp.append((new StringBuffer()).append("SpNull:").append(mSpNull.elementAt(i)).append("\r\n").toString());

      }
      if(mSpFieldChanged != null)
      {
         for(int i = 0; i < mSpFieldChanged.size(); i++)
            tmp.append((new StringBuffer()).append("SpFieldChanged:").append(mSpFieldChanged.elementAt(i)).append("\r\n").toString());

      }
      if(mSpFieldUnchanged != null)
      {
         for(int i = 0; i < mSpFieldUnchanged.size(); i++)
            tmp.append((new StringBuffer()).append("SpFieldUnchanged:").append(mSpFieldUnchanged.elementAt(i)).append("\r\n").toString());

      }
      // Written only when true, since false is the default a decoded filter starts with.
      if(mSpHasChildren)
         tmp.append((new StringBuffer()).append("SpHasChildren:").append(mSpHasChildren).append("\r\n").toString());
      if(mAssignedTo != null)
      {
         for(int i = 0; i < mAssignedTo.size(); i++)
            tmp.append((new StringBuffer()).append("AssignedTo:").append(mAssignedTo.elementAt(i)).append("\r\n").toString());

      }
      if(mAssignedToGroup != null)
      {
         for(int i = 0; i < mAssignedToGroup.size(); i++)
            tmp.append((new StringBuffer()).append("AssignedToGroup:").append(mAssignedToGroup.elementAt(i)).append("\r\n").toString());

      }
      if(mLastModifiedBy != null)
      {
         for(int i = 0; i < mLastModifiedBy.size(); i++)
            tmp.append((new StringBuffer()).append("LastModifiedBy:").append(mLastModifiedBy.elementAt(i)).append("\r\n").toString());

      }
      if(mLastModifiedByGroup != null)
      {
         for(int i = 0; i < mLastModifiedByGroup.size(); i++)
            tmp.append((new StringBuffer()).append("LastModifiedByGroup:").append(mLastModifiedByGroup.elementAt(i)).append("\r\n").toString());

      }
      if(mEnteredBy != null)
      {
         for(int i = 0; i < mEnteredBy.size(); i++)
            tmp.append((new StringBuffer()).append("EnteredBy:").append(mEnteredBy.elementAt(i)).append("\r\n").toString());

      }
      if(mEnteredByGroup != null)
      {
         for(int i = 0; i < mEnteredByGroup.size(); i++)
            tmp.append((new StringBuffer()).append("EnteredByGroup:").append(mEnteredByGroup.elementAt(i)).append("\r\n").toString());

      }
      if(mStatus != null)
      {
         for(int i = 0; i < mStatus.size(); i++)
            tmp.append((new StringBuffer()).append("Status:").append(mStatus.elementAt(i)).append("\r\n").toString());

      }
      // Empty strings are skipped, so a decoded filter holds null rather than an empty criterion.
      if(mSubject != null && mSubject.length() > 0)
         tmp.append((new StringBuffer()).append("Subject:").append(mSubject).append("\r\n").toString());
      if(mBody != null && mBody.length() > 0)
         tmp.append((new StringBuffer()).append("Body:").append(mBody).append("\r\n").toString());
      if(mSearchString != null && mSearchString.length() > 0)
         tmp.append((new StringBuffer()).append("SearchString:").append(mSearchString).append("\r\n").toString());
      if(mSearchField != null)
      {
         for(int i = 0; i < mSearchField.size(); i++)
            tmp.append((new StringBuffer()).append("SearchField:").append(mSearchField.elementAt(i)).append("\r\n").toString());

      }
      if(mSearchCaseSensitive)
         tmp.append("SearchCaseSensitive:true\r\n");
      if(mSearchOr)
         tmp.append("SearchOr:true\r\n");
      if(mEnvironment != null)
      {
         for(int i = 0; i < mEnvironment.size(); i++)
            tmp.append((new StringBuffer()).append("Environment:").append(mEnvironment.elementAt(i)).append("\r\n").toString());

      }
      if(mVersion != null && mVersion.length() > 0)
         tmp.append((new StringBuffer()).append("Version:").append(mVersion).append("\r\n").toString());
      if(mArea != null)
      {
         for(int i = 0; i < mArea.size(); i++)
            tmp.append((new StringBuffer()).append("Area:").append(mArea.elementAt(i)).append("\r\n").toString());

      }
      if(mProject != null && mProject.size() > 0)
      {
         for(int i = 0; i < mProject.size(); i++)
            tmp.append((new StringBuffer()).append("Project:").append(mProject.elementAt(i)).append("\r\n").toString());

      }
      if(mPriorityFlow != null && mPriorityFlow.size() > 0)
      {
         for(int i = 0; i < mPriorityFlow.size(); i++)
            tmp.append((new StringBuffer()).append("PriorityFlow:").append(mPriorityFlow.elementAt(i)).append("\r\n").toString());

      }
      // The operator is written with its value. With mPriority at -1 neither is written, and a
      // decoded filter keeps the -1 operator default.
      if(mPriority != -1)
      {
         tmp.append((new StringBuffer()).append("Priority:").append(mPriority).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("PriorityOp:").append(mPriorityOp).append("\r\n").toString());
      }
      if(mPriority2 != -1)
      {
         tmp.append((new StringBuffer()).append("Priority2:").append(mPriority2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("Priority2Op:").append(mPriority2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("PriorityAndOr:").append(mPriorityAndOr).append("\r\n").toString());
      }
      if(mDateEntered != null)
      {
         // The date goes out in the form encodeVal gives, which decodeFltInfo reads back either as
         // a long or through the RelativeDate string constructor.
         tmp.append((new StringBuffer()).append("DateEntered:").append(mDateEntered.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("DateEnteredOp:").append(mDateEnteredOp).append("\r\n").toString());
      }
      if(mDateEntered2 != null)
      {
         tmp.append((new StringBuffer()).append("DateEntered2:").append(mDateEntered2.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("DateEntered2Op:").append(mDateEntered2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("DateEnteredAndOr:").append(mDateEnteredAndOr).append("\r\n").toString());
      }
      if(mDateLastModified != null)
      {
         tmp.append((new StringBuffer()).append("DateLastModified:").append(mDateLastModified.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("DateLastModifiedOp:").append(mDateLastModifiedOp).append("\r\n").toString());
      }
      if(mDateLastModified2 != null)
      {
         tmp.append((new StringBuffer()).append("DateLastModified2:").append(mDateLastModified2.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("DateLastModified2Op:").append(mDateLastModified2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("DateLastModifiedAndOr:").append(mDateLastModifiedAndOr).append("\r\n").toString());
      }
      // Zero and negative elapsed times count as unset and are not written; each bound carries its
      // own unit type line.
      if(mElapsedTime > 0)
      {
         tmp.append((new StringBuffer()).append("ElapsedTime:").append(mElapsedTime).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ElapsedTimeOp:").append(mElapsedTimeOp).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ElapsedTimeType:").append(mElapsedTimeType).append("\r\n").toString());
      }
      if(mElapsedTime2 > 0)
      {
         tmp.append((new StringBuffer()).append("ElapsedTime2:").append(mElapsedTime2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ElapsedTime2Op:").append(mElapsedTime2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ElapsedTimeAndOr:").append(mElapsedTimeAndOr).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ElapsedTime2Type:").append(mElapsedTime2Type).append("\r\n").toString());
      }
      // Rank uses null for unset, so a rank of 0 is still written.
      if(mRank != null)
      {
         tmp.append((new StringBuffer()).append("Rank:").append(mRank).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RankOp:").append(mRankOp).append("\r\n").toString());
      }
      if(mRank2 != null)
      {
         tmp.append((new StringBuffer()).append("Rank2:").append(mRank2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("Rank2Op:").append(mRank2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RankAndOr:").append(mRankAndOr).append("\r\n").toString());
      }
      if(mRejectedCount > 0)
      {
         tmp.append((new StringBuffer()).append("RejectedCount:").append(mRejectedCount).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RejectedCountOp:").append(mRejectedCountOp).append("\r\n").toString());
      }
      if(mRejectedCount2 > 0)
      {
         tmp.append((new StringBuffer()).append("RejectedCount2:").append(mRejectedCount2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RejectedCount2Op:").append(mRejectedCount2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RejectedCountAndOr:").append(mRejectedCountAndOr).append("\r\n").toString());
      }
      if(mNotifyListSearch != null && mNotifyListSearch.length() > 0)
         tmp.append((new StringBuffer()).append("NotifyListSearch:").append(mNotifyListSearch).append("\r\n").toString());
      if(mAttachments != null && mAttachments.length() > 0)
         tmp.append((new StringBuffer()).append("Attachments:").append(mAttachments).append("\r\n").toString());
      if(mActualCompletionDate != null)
      {
         tmp.append((new StringBuffer()).append("ActualCompletionDate:").append(mActualCompletionDate.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ActualCompletionDateOp:").append(mActualCompletionDateOp).append("\r\n").toString());
      }
      if(mActualCompletionDate2 != null)
      {
         tmp.append((new StringBuffer()).append("ActualCompletionDate2:").append(mActualCompletionDate2.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ActualCompletionDate2Op:").append(mActualCompletionDate2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ActualCompletionDateAndOr:").append(mActualCompletionDateAndOr).append("\r\n").toString());
      }
      if(mRequestedDueDate != null)
      {
         tmp.append((new StringBuffer()).append("RequestedDueDate:").append(mRequestedDueDate.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RequestedDueDateOp:").append(mRequestedDueDateOp).append("\r\n").toString());
      }
      if(mRequestedDueDate2 != null)
      {
         tmp.append((new StringBuffer()).append("RequestedDueDate2:").append(mRequestedDueDate2.encodeVal()).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RequestedDueDate2Op:").append(mRequestedDueDate2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("RequestedDueDateAndOr:").append(mRequestedDueDateAndOr).append("\r\n").toString());
      }
      if(mEstimatedHours > 0.0D)
      {
         tmp.append((new StringBuffer()).append("EstimatedHours:").append(mEstimatedHours).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("EstimatedHoursOp:").append(mEstimatedHoursOp).append("\r\n").toString());
      }
      if(mEstimatedHours2 > 0.0D)
      {
         tmp.append((new StringBuffer()).append("EstimatedHours2:").append(mEstimatedHours2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("EstimatedHours2Op:").append(mEstimatedHours2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("EstimatedHoursAndOr:").append(mEstimatedHoursAndOr).append("\r\n").toString());
      }
      if(mActualHours > 0.0D)
      {
         tmp.append((new StringBuffer()).append("ActualHours:").append(mActualHours).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ActualHoursOp:").append(mActualHoursOp).append("\r\n").toString());
      }
      if(mActualHours2 > 0.0D)
      {
         tmp.append((new StringBuffer()).append("ActualHours2:").append(mActualHours2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ActualHours2Op:").append(mActualHours2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ActualHoursAndOr:").append(mActualHoursAndOr).append("\r\n").toString());
      }
      if(mPercentComplete > 0.0D)
      {
         tmp.append((new StringBuffer()).append("PercentComplete:").append(mPercentComplete).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("PercentCompleteOp:").append(mPercentCompleteOp).append("\r\n").toString());
      }
      if(mPercentComplete2 > 0.0D)
      {
         tmp.append((new StringBuffer()).append("PercentComplete2:").append(mPercentComplete2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("PercentComplete2Op:").append(mPercentComplete2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("PercentCompleteAndOr:").append(mPercentCompleteAndOr).append("\r\n").toString());
      }
      // The numeric id and its raw text are written independently; BugIdString is written even
      // when BugId is -1.
      if(mBugId != -1L)
      {
         tmp.append((new StringBuffer()).append("BugId:").append(mBugId).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("BugIdOp:").append(mBugIdOp).append("\r\n").toString());
      }
      if(mBugIdString != null)
         tmp.append((new StringBuffer()).append("BugIdString:").append(mBugIdString).append("\r\n").toString());
      if(mBugId2 != -1L)
      {
         tmp.append((new StringBuffer()).append("BugId2:").append(mBugId2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("BugId2Op:").append(mBugId2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("BugIdAndOr:").append(mBugIdAndOr).append("\r\n").toString());
      }
      if(mBugId2String != null)
         tmp.append((new StringBuffer()).append("BugId2String:").append(mBugId2String).append("\r\n").toString());
      if(mParent != -1L)
      {
         tmp.append((new StringBuffer()).append("Parent:").append(mParent).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ParentOp:").append(mParentOp).append("\r\n").toString());
      }
      if(mParent2 != -1L)
      {
         tmp.append((new StringBuffer()).append("Parent2:").append(mParent2).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("Parent2Op:").append(mParent2Op).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ParentAndOr:").append(mParentAndOr).append("\r\n").toString());
      }
      // Sort lists are written in full, including the null entries populateFilterStruct stores for
      // unused slots; those appear as the text "null" and decode back as that string.
      if(mUseSorting)
         tmp.append("UseSorting:true\r\n");
      if(mSortOrder != null)
      {
         for(int i = 0; i < mSortOrder.size(); i++)
            tmp.append((new StringBuffer()).append("SortOrder:").append(mSortOrder.elementAt(i)).append("\r\n").toString());

      }
      if(mSortFields != null)
      {
         for(int i = 0; i < mSortFields.size(); i++)
            tmp.append((new StringBuffer()).append("SortFields:").append(mSortFields.elementAt(i)).append("\r\n").toString());

      }
      // User fields come in three shapes: tables under "_CustomUF" keys become CustomUserField
      // blocks, lists with an "_Op" entry become ComplexUserField blocks, and other lists become
      // one UserField line per value. Operator, joiner and marker entries are not Vectors and are
      // skipped as keys of their own. Hashtable order decides the order of the blocks.
      if(mUserFields != null)
      {
         Enumeration keys = mUserFields.keys();
         while(keys.hasMoreElements()) 
         {
            Object key = keys.nextElement();
            Object value = mUserFields.get(key);
            if(key.toString().endsWith("_CustomUF"))
               try
               {
                  Hashtable custom_data_table = (Hashtable)value;
                  // More than one entry is required because the "UFID" entry alone holds no filter
                  // value.
                  if(custom_data_table != null && custom_data_table.size() > 1)
                  {
                     // Strips the 9-character "_CustomUF" suffix, e.g. key "12_CustomUF" writes
                     // "CustomUserField12:".
                     tmp.append((new StringBuffer()).append("CustomUserField").append(key.toString().substring(0, key.toString().length() - 9)).append(":\r\n").toString());
                     for(Enumeration cudt = custom_data_table.keys(); cudt.hasMoreElements();)
                     {
                        String fldname = (String)cudt.nextElement();
                        // UFID is not written; decodeFltInfo rebuilds it from the header line.
                        if(!"UFID".equals(fldname))
                           if(fldname.indexOf("INTERNALV:") == 0)
                           {
                              Object internal = custom_data_table.get(fldname);
                              Vector vals;
                              // An INTERNALV entry may be a single object, as populateFilterStruct
                              // copies it from the request, or a Vector, as decodeFltInfo builds
                              // it; both are written one line per element.
                              if(internal instanceof Vector)
                                 vals = (Vector)internal;
                              else
                              {
                                 vals = new Vector();
                                 vals.addElement(internal);
                              }
                              for(int i = 0; i < vals.size(); i++)
                                 tmp.append((new StringBuffer()).append(fldname).append(":").append(vals.elementAt(i)).append("\r\n").toString());

                           } else
                           {
                              tmp.append((new StringBuffer()).append(fldname).append(":").append(custom_data_table.get(fldname)).append("\r\n").toString());
                           }
                     }

                     // End marker that stops the inner read loop in decodeFltInfo.
                     tmp.append("<!-- BREAK -- end custom -->\r\n");
                  }
               }
               catch(Exception e) { }
            else
            {
               // skip values that are not vectors
               try
               {
                  // A failed cast means the entry is an operator, joiner or marker rather than a
                  // list of values, so it is skipped.
                  Vector check = (Vector)value;
               }
               catch(Exception e)
               {
                  continue;
               }
               // Empty lists write nothing, so a field with no selected values is gone after the
               // next decode.
               if(value != null && ((Vector)value).isEmpty() != true)
               {
                  Vector v = (Vector)value;
                  Vector rows = (Vector)value;
                  Object op_obj = mUserFields.get((new StringBuffer()).append(key).append("_Op").toString());
                  if(op_obj != null)
                  {
                     int op = -1;
                     int op2 = -1;
                     int andor = -1;
                     // A missing second operator or joiner is written as -1 once the first
                     // operator has been read; if the first cannot be read, the field is skipped.
                     try
                     {
                        op = ((Integer)mUserFields.get((new StringBuffer()).append(key).append("_Op").toString())).intValue();
                        op2 = ((Integer)mUserFields.get((new StringBuffer()).append(key).append("_2Op").toString())).intValue();
                        andor = ((Integer)mUserFields.get((new StringBuffer()).append(key).append("_AndOr").toString())).intValue();
                     }
                     catch(Exception e)
                     {
                        if(op == -1)
                           continue;
                     }
                     // Header and values follow the order decodeFltInfo reads: "[", type marker,
                     // the three codes, the values, then "]".
                     tmp.append((new StringBuffer()).append("ComplexUserField").append(key).append(":\r\n").append("[\r\n").toString());
                     if(mUserFields.get((new StringBuffer()).append(key).append("_RelativeDate").toString()) != null)
                        tmp.append("DATETYPE\r\n");
                     else
                        tmp.append("OTHERTYPE\r\n");
                     tmp.append((new StringBuffer()).append(op).append("\r\n").toString());
                     tmp.append((new StringBuffer()).append(op2).append("\r\n").toString());
                     tmp.append((new StringBuffer()).append(andor).append("\r\n").toString());
                     // Writes every value, one per line; decodeFltInfo expects one or two values
                     // in a block.
                     for(Enumeration valss = rows.elements(); valss.hasMoreElements(); tmp.append((new StringBuffer()).append(valss.nextElement()).append("\r\n").toString()));
                     tmp.append("]\r\n");
                  } else
                  {
                     String name = (new StringBuffer()).append("UserField").append(key).toString();
                     for(Enumeration valss = rows.elements(); valss.hasMoreElements(); tmp.append((new StringBuffer()).append(name).append(":").append(valss.nextElement()).append("\r\n").toString()));
                  }
               }
            }
         }
      }
      // Always written, so every encoded filter has at least these three lines and is never empty.
      tmp.append((new StringBuffer()).append("FilterId:").append(mFilterId).append("\r\n").toString());
      tmp.append((new StringBuffer()).append("FilterName:").append(mFilterName).append("\r\n").toString());
      tmp.append((new StringBuffer()).append("FilterOwner:").append(mFilterOwner).append("\r\n").toString());
      if(mEmailFlag)
         tmp.append((new StringBuffer()).append("EmailFlag:").append(mEmailFlag).append("\r\n").toString());
      if(mNotifyList != null && mNotifyList.length() > 0)
         tmp.append((new StringBuffer()).append("NotifyList:").append(mNotifyList).append("\r\n").toString());
      if(mCustomClass != null && mCustomClass.length() > 0)
         tmp.append((new StringBuffer()).append("CustomClass:").append(mCustomClass).append("\r\n").toString());
      // Only positive custom types are written; decodeFltInfo otherwise leaves the -1 default.
      if(mCustomFilterType > 0)
         tmp.append((new StringBuffer()).append("CustomFilterType:").append(mCustomFilterType).append("\r\n").toString());
      return tmp.toString();
   }

	/**
	 * Returns a Vector of criteria for a field. This method uses the
	 * Request.getAttributes method with the passed name. Empty values are
	 * left out.
	 */
	public static Vector getCriteriaVector(Request req, String name) {
		// Always returns a Vector, never null; an absent parameter or all-empty values give an
		// empty list, which bugPass and toString treat as no criterion.
		Vector criteria = new Vector();
		String[] criteriaArray = req.getAttributes(name);

		for (int i = 0; criteriaArray != null && i < criteriaArray.length; i++) {
			// skip empty values
			if (criteriaArray[i].length() > 0)
				criteria.addElement(criteriaArray[i]);
		}

		return criteria;
	}

	/**
	 * This method creates a FilterStruct and populates it from the request,
	 * hiding closed statuses.
	 * 
	 * @param req
	 *            the request
	 * @return the FilterStruct
	 */
	public static FilterStruct populateFilterStruct(Request req) {
		// Passes true, so a filter built this way starts with closed bugs hidden.
		return populateFilterStruct(req, true);
	}

	/**
	 * This method creates a FilterStruct for the request's context and
	 * populates it from the request.
	 * 
	 * @param req
	 *            the request
	 * @param hideClosedStatusForActive
	 *            whether closed statuses are hidden
	 * @return the FilterStruct
	 */
	public static FilterStruct populateFilterStruct(Request req,
			boolean hideClosedStatusForActive) {
		// The context is taken from the request here; populateFilterStruct(fs, req) reads it again
		// from the same request before resolving user fields.
		int contextId = ContextManager.getContextId(req);
		FilterStruct data = new FilterStruct(contextId, hideClosedStatusForActive);

		return populateFilterStruct(data, req);
	}

	/**
	 * Overwrites fs from the request's parameters and returns the same object. Each criterion is
	 * parsed in its own try block: missing operators default to 3 (EQUAL), some first values reset
	 * to -1 on failure while others keep what fs held, and a second bound keeps whatever parsed
	 * before the first failure. A first pass over the request keys handles "mSp-" workflow keys
	 * and "mCustomUF" keys; a final pass handles "field" keys once the BugManager is known. mClear
	 * is set false even when nothing was chosen.
	 */
	public static FilterStruct populateFilterStruct(FilterStruct fs, Request req)
	{
		String systemFilter = req.getAttribute("SystemFilter");
		// Any non-empty SystemFilter parameter marks a system filter, and the visibility type
		// defaults to ALLUSERS when systemFilterType is absent.
		if (systemFilter != null && systemFilter.length() > 0)
		{
			fs.mSystemFilter = true;
			String sTemp = req.getAttribute("systemFilterType");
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

		// May be null. It is passed to the relative-date parsing below and replaced by a context
		// profile only for relative-date user fields.
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");

		// The four workflow lists are always recreated empty, so values left in fs from an earlier
		// use are dropped.
		fs.mSpNull = new Vector();
		fs.mSpNotNull = new Vector();
		fs.mSpFieldChanged = new Vector();
		fs.mSpFieldUnchanged = new Vector();
		Enumeration keys = req.mCurrent.keys();
		while (keys.hasMoreElements())
		{
			String fieldToSearch = (String)keys.nextElement();
			String fieldName = "";
			// Both "mSp-field<name>" and "mSp-<name>" keys are accepted by stripping the 9- or
			// 4-character prefix, e.g. "mSp-field105" gives "105". Other keys leave fieldName
			// empty and skip this block.
			if (fieldToSearch.startsWith("mSp-field"))
			{
				fieldName = fieldToSearch.substring(9);
			}
			else if (fieldToSearch.startsWith("mSp-"))
			{
				fieldName = fieldToSearch.substring(4);
			}

			if (fieldName.length() > 0)
			{
				try
				{
					// Each selected option is one of Null, NotNull, FieldChanged, FieldUnchanged
					// or HasChildren; other values are ignored, and a key with several options
					// adds the field to several lists.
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
				// Keys have the form "mCustomUF<id>_<cid>" with an optional further "_" suffix,
				// e.g. "mCustomUF12_3_2" gives id "12", cid "3_2" and main cid "3". The main cid
				// locates the "_RelativeDate" marker shared by a value and its suffixed partners.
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
				// One table per custom field id, created with its "UFID" entry the first time any
				// key for that id is seen and stored at once, so later keys add to it.
				if (ufhash == null)
				{
					//we need a new hashtable
					ufhash = new Hashtable();
					ufhash.put("UFID", uuId);
					fs.mUserFields.put(uuId + "_CustomUF", ufhash);
				}

				// A second underscore marks an extra value such as "_2", which is kept only when
				// its main key has a value, e.g. "mCustomUF12_3_2" needs a non-empty
				// "mCustomUF12_3".
				int doubleUnderscore = fieldToSearch.indexOf("_",(fieldToSearch.indexOf("_")+1));

				String checkValue = value;
				if (doubleUnderscore > 0)
				{
					String checkName = fieldToSearch.substring(0,doubleUnderscore);
					checkValue = (String)req.mCurrent.get(checkName);
				}

				// Empty values are not stored, so an untouched control leaves no entry in the
				// table.
				if (checkValue != null && checkValue.length() > 0)
				{
					ufhash.put(ufCid, value);
					if (req.mCurrent.get("INTERNALV:" + fieldToSearch) != null)
					{
						// A parallel "INTERNALV:" request entry is copied, as the same object,
						// under "INTERNALV:" plus the cid.
						ufhash.put("INTERNALV:" + ufCid, req.mCurrent.get("INTERNALV:" + fieldToSearch));
					}

					//only the main value and its "_2" value are resolved as relative dates
					boolean hasRelDate = req.mCurrent.get(fieldToSearch.substring(0,uuIdStart) + "_" +
								nonMainCid + "_RelativeDate") != null;
					// When SubmitBug.getRelativeDate returns a date, its encoded form replaces the
					// raw text stored above; a null result or an exception leaves the raw text in
					// place.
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

		// Each list criterion is replaced, not merged; absent parameters give empty lists, which
		// bugPass skips.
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
		// Set before any value is examined, so a request with no criteria still yields an active
		// filter rather than a clear one.
		fs.mClear = false;

		//get the info out of the request

		fs.mSubject = req.getAttribute("mSubject");
		// These strings are stored as given, null included; bugPass, toString and encodeFltInfo
		// treat null and empty alike.
		fs.mBody = req.getAttribute("mBody");
		fs.mSearchString = req.getAttribute("mSearchString");
		fs.mSearchField = getCriteriaVector(req, "mSearchField");

		// Any non-empty value turns case sensitivity on; an absent one leaves whatever fs already
		// held.
		String sTemp = req.getAttribute("mSearchCaseSensitive");

		if (sTemp != null && sTemp.length() > 0)
		{
			fs.mSearchCaseSensitive = true;
		}

		// Only the exact value "1" selects OR between search terms; anything else means AND.
		fs.mSearchOr = "1".equals(req.getAttribute("mSearchOr"));
		fs.mVersion = req.getAttribute("mVersion");
		try
		{
			// A missing parameter makes toString throw a NullPointerException, which the catch
			// turns into the -1 that marks the criterion unset.
			fs.mPriority = Integer.parseInt(req.getAttribute("mPriority").toString());
		}
		catch (Exception e) { fs.mPriority = -1; }

		try
		{
			// The operator defaults to 3 (EQUAL) whenever the parameter is missing or not a
			// number; the same pattern repeats for every criterion below.
			fs.mPriorityOp = Integer.parseInt(req.getAttribute("mPriorityOp").toString());
		}
		catch (Exception e) { fs.mPriorityOp = 3; }

		// The second bound, its operator and its joiner are parsed together. A failure on any of
		// them resets the second bound to -1, but an operator that parsed before the failure
		// stays.
		try
		{
			fs.mPriority2 = Integer.parseInt(req.getAttribute("mPriority2").toString());
			fs.mPriority2Op = Integer.parseInt(req.getAttribute("mPriority2Op").toString());
			fs.mPriorityAndOr = Integer.parseInt(req.getAttribute("mPriorityAndOr").toString());
		}
		catch (Exception e) { fs.mPriority2 = -1; }

		try
		{
			// The raw text is kept whenever it is non-empty, even when the numeric parse below
			// succeeds.
			if (req.getAttribute("mBugId") != null && req.getAttribute("mBugId").length() > 0)
			{
				fs.mBugIdString = req.getAttribute("mBugId");
			}
			// A plain number is used directly; any other text makes parseLong throw and is
			// resolved through SubmitBug.getLongOrUniqueId, where a result of 0 means no id.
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

		// The second id is read after its operator and joiner, so a missing operator sends even a
		// plain number through getLongOrUniqueId, which also keeps the raw text when the id is not
		// 0.
		try
		{
			fs.mBugId2Op = Integer.parseInt(req.getAttribute("mBugId2Op").toString());
			fs.mBugIdAndOr = Integer.parseInt(req.getAttribute("mBugIdAndOr").toString());
			fs.mBugId2 = Integer.parseInt(req.getAttribute("mBugId2").toString());
			// A plain number needs no raw text, so any earlier raw text is dropped.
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
			// SubmitBug.getRelativeDate reads the named date parameter using the user's profile;
			// on failure the date keeps the value fs already held.
			fs.mDateEntered = SubmitBug.getRelativeDate(req, "mDateEntered",up);
		}
		catch (Exception e) { }
		try
		{
			fs.mDateEnteredOp = Integer.parseInt(req.getAttribute("mDateEnteredOp"));
		}
		catch (Exception e) { fs.mDateEnteredOp = 3; }

		// The second date, its operator and joiner are assigned in order until one fails, and the
		// earlier assignments stay.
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
			// A parse failure keeps the previous value, which for a new filter is 0 and means no
			// elapsed-time criterion.
			fs.mElapsedTime = Integer.parseInt(req.getAttribute("mElapsedTime"));
		}
		catch (Exception e) { }
		// Operator and unit are read together. If the unit is missing, the catch sets the operator
		// to 3 even when it parsed, and the unit keeps its previous value.
		try
		{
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
			// A missing parameter makes new Double throw, and the catch clears the rank to null,
			// its unset marker.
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
			// Rejected count follows the keep-on-failure rule of elapsed time: 0 for a new filter
			// means no criterion.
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
			// Parent ids go straight through SubmitBug.getLongOrUniqueId; a result of 0, a failure
			// or a missing value all mean no parent criterion.
			fs.mParent = SubmitBug.getLongOrUniqueId(req, "mParent", "");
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
			// The second parent resolves first, then its operator and joiner; a failure in any of
			// them clears only the second parent, leaving earlier assignments.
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
			// Double.valueOf throws on a missing value, so the number keeps its previous value, 0
			// for a new filter, which means unset.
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

		// A filter built from a request is not a saved one, so its id is reset. The owner is set
		// only when a name is given and a profile is known.
		fs.mFilterId = -1;
		fs.mFilterName = req.getAttribute("mFilterName");
		if (fs != null && fs.mFilterName != null && fs.mFilterName.length() > 0 )
		{
			if (up != null)
                fs.mFilterOwner = up.mLoginId;
		}

		// Any non-empty mEmailFlag parameter turns notification on; absence turns it off.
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
		// Exactly five sort slots are stored, with null for any slot the request leaves out;
		// getBugComparer reads them from the last slot to the first.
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

		fs.mContextId = ContextManager.getContextId(req);
		// This context's BugManager supplies the UserField definitions needed by the final pass.
		BugManager bm = ContextManager.getBugManager(fs.mContextId);

		//final step.  go through all the user defined fields
		keys = req.mCurrent.keys();
		// Final pass: keys starting with "field" carry user-field criteria. "field<id>Group" keys
		// store a group list; other keys store a value list and, when an operator is given, a
		// ranged comparison. Any exception skips just that key.
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();

			try
			{
				if (key.startsWith("mSp-")) continue;
				// indexOf of 0 means the key begins with "field". Operator keys such as
				// "field12_Op" also match, but parsing "12_Op" as an id throws, so they are
				// skipped here and read below through their main key.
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
						// Group lists are keyed by the text after "field", e.g. "field12Group"
						// stores under "12Group".
						fs.mUserFields.put(key.substring(5), values);
					}
					else
					{
						String fieldIdStr = key.substring(5);
						UserField field = bm.getField(Integer.parseInt(fieldIdStr));
						String[] selectedValueStrArray = req.getAttributes(key);
						Vector values = new Vector();
						for (int i = 0; selectedValueStrArray != null && i < selectedValueStrArray.length; i++)
						{
							if (selectedValueStrArray[i].length() > 0)
							{
								// Currency values lose their thousands separators, e.g. "1,250"
								// becomes "1250", so they parse as numbers in bugPass.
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
						// All three codes are parsed in order; a missing second operator or joiner
						// leaves it and any later code null while the first is kept.
						try
						{
							userfieldopint = new Integer((String)req.getAttribute(key + "_Op"));
							userfieldop2int = new Integer((String)req.getAttribute(key + "_2Op"));
							userfieldandorint = new Integer((String)req.getAttribute(key + "_AndOr"));
						}
						catch (Exception e)
						{
						}

						// Only fields sent with an operator become ranged. An empty first value
						// removes any "_Op" entry left from before instead of adding one.
						if (userfieldopint != null)
						{
							if (req.getAttribute(key).length() > 0)
							{
								boolean isreldate = false;
								// When the form marks the field as a relative date, the first
								// value is parsed through a new Request holding only the context
								// and the value, and replaced by its encoded form. A parse failure
								// is reported and stores an empty string instead.
								if (req.mCurrent.get(key + "_RelativeDate") != null)
								{
									// getRelativeDate needs a profile, so one is built for the
									// field's context when the request carries none.
									if (up == null)
									{
										up = new UserProfile(bm.mContextId);
									}
									isreldate = true;
									String value = (String)values.elementAt(0);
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
									fs.mUserFields.put(fieldIdStr + "_RelativeDate", "1");
								}

								fs.mUserFields.put(fieldIdStr + "_Op", userfieldopint);

								// A "_2" parameter, even an empty one, adds a second value. For
								// relative dates it is converted the same way, and a failure there
								// skips the rest of this key through the outer catch.
								if (req.getAttribute(key + "_2") != null)
								{
									if (isreldate)
									{
										String value = req.getAttribute(key + "_2");
										Request temprelreq = new Request();
										temprelreq.mLongTerm.put("CONTEXT", new Integer(fs.mContextId));
										temprelreq.mCurrent.put("d2",value);
										values.addElement(SubmitBug.getRelativeDate(temprelreq,"d2",up).encodeVal());
									}
									else values.addElement(req.getAttribute(key + "_2"));

									// Stores the same Vector again after the second value is
									// appended; the second operator and joiner may be null if they
									// failed to parse.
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



    //
    // do validations that need a userProfile & context
    //
    public static void validateFields(Request req) throws Exception
    {
        // Each SubmitBug getter below is called only for its checks; the parsed values are
        // discarded, so the first malformed parameter ends validation by throwing. Second bounds
        // pass an extra label argument to the getter.
        UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
        // Without a session profile, a profile for the request's context is built for date
        // parsing.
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
        // User fields are found by the "field<id>" key form; keys whose suffix is not a number,
        // such as "field12_Op", and ids with no definition are skipped.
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

            // Only fields of types 4, 5 and 12 are checked; the value and its "_2" partner are
            // each validated separately when non-blank.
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

    /**
     * Types 4 and 12 are checked as numbers: as a long when the type is 12 or no decimal places
     * are configured, otherwise as a double. Any other type reaching here is checked as a relative
     * date.
     */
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
        // Values are keyed by Integer id, the form decodeFltInfo and bugPass look up, while
        // operator and marker entries use String keys such as "12_Op".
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
            // Removes only the value list; any "_Op", "_2Op", "_AndOr" or "_RelativeDate" entries
            // for the field remain.
            mUserFields.remove(new Integer(field.mId));
        }
    }


    /**
     * Puts every criterion back to unset but leaves the filter's id, name, owner, sorting, email,
     * custom class, bug list, context and mHideClosed alone. Operators and joiners go to 0 and
     * hours and percent to -1; bugPass, encodeFltInfo and toString still read these as unset
     * because they test for values greater than 0 or for the -1 and null markers.
     */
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

    /**
     * After clear the filter describes nothing, and mClear true makes toHtmlString omit the
     * description and its links.
     */
    public void clear() { resetFields(); mClear = true; }


    /**
     * Returns the new state, true meaning closed bugs are now hidden.
     */
    public boolean toggleClosed()
    {
        mHideClosed = !mHideClosed;
        return mHideClosed;
    }


    /**
     * ALLUSERS filters, and any filter whose name equals the request's FilterNeededForSystemReport
     * value, are open to everyone. HIDDEN filters are open only to admins, and only when onlyUsers
     * is false. SELECTEDUSERS filters are open to admins unless onlyUsers is true; otherwise the
     * login must be listed or one of the session's groups must be. Any other type is refused.
     */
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
            // With onlyUsers true even admins must be listed by login or group.
            String login = req.getAttribute("login");

            if (onlyUsers || (req.mLongTerm.get("ADMIN") == null))
            {
                if ((mSystemFilterVisibleToUsers != null) && (mSystemFilterVisibleToUsers.contains(login)))
                {
                    return true;
                }
                // The session's group list is read only when the login is not listed.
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
        // Needs a request carrying a profile; a profile whose language is the literal "lang" skips
        // translation.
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

        // For each translated field with a table for the user's language, a search word equal to a
        // translated key, or contained in one, is swapped for the field's own value at the same
        // load-order position. The swap happens only when exactly one word is present and its
        // position is above 0. Example: with translated load order [a, b, c], a single word "b"
        // becomes the field's second value.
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
                        // A new Vector replaces the list instead of editing it, so other holders
                        // of the old list are unaffected.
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
        // Does nothing until search terms exist; a missing subtractive list is created empty so
        // later isEmpty calls work.
        if ((mAddWords == null)) { return; }
        if ((mSubWords == null)) { mSubWords = new Vector(); }
        translateSearchWords(req);

        // Case-insensitive searches upper-case both lists in place; case-sensitive searches keep
        // the words as typed.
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
        // With no original, the result is a clone of changes marked as unsaved by id -1; a failed
        // clone is reported and null is returned.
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
            // Otherwise original is changed in place and marked active.
            original = (FilterStruct)buildObject(original, changes);
            original.mClear = false;
        }
        return original;
    }


    /**
     * Copies each public field of changes onto original through WorkflowStruct.replaceField,
     * skipping fields that are null in changes. Field.get boxes primitives, so every primitive
     * field is offered to replaceField. getFields also returns public static fields. An error on
     * one field is reported and the loop continues.
     */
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
                // A null result from replaceField leaves the field unchanged.
                if (obj != null) { try { field[x].set(original, obj); } catch (IllegalAccessException iae) { } }
            } catch (Exception e) { ExceptionHandler.handleException(e); }
        }
        return original;
    }


    /**
     * Returns null when no custom class is named. Otherwise the class is loaded through ZipReader
     * and built once with a (FilterStruct, int) constructor given this filter and
     * mCustomFilterType. If anything fails, the error and class name are reported, and the filter
     * switches to a plain CustomFilterStruct with type -1, keeping that class name from then on.
     */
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
                // Gives FilterStruct.class; the custom class must declare a constructor with
                // exactly a FilterStruct and an int parameter.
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


    /**
     * Single-bug entry point: prepares search fields without a request, runs the full test, then
     * clears mAddWords and mSubWords so the next call starts without cached words.
     */
    public boolean bugPass(BugStruct bug, Request r)
    {
        // When mAddWords is null, upperCaseSearchWords returns at once, and
        // bugPassPart2LoadingFullBug splits the search string itself.
        QuickSearch.prepareSearchFields(null, mSearchField, null, bug.mContextId, this);
        upperCaseSearchWords(null);
        boolean result = bugPass(bug, r, null);
        // Clearing here lets a later call pick up a changed mSearchString.
        mAddWords = null;
        mSubWords = null;
        return result;
    }

    /**
     * Applies every criterion in turn and returns false at the first that fails; unset criteria
     * are skipped. A configured custom filter replaces all of this. List criteria pass when any
     * listed value equals the bug's value, and text criteria use case-insensitive substring tests.
     * Checks needing the full bug or its history are left to bugPassPart2LoadingFullBug at the
     * end.
     */
    public boolean bugPass(BugStruct bugstruct, Request request, SimpleDateFormat simpledateformat)
    {
        if(getCustomFilterStruct() != null)
            return mCustomFS.bugPass(bugstruct, request, simpledateformat);
        // Bugs matching ComparisonFilter's hidden comparison are rejected while mHideClosed is
        // set.
        if(mHideClosed)
        {
            if(mBugHelper == null)
                mBugHelper = new ComparisonFilter();
            if(mBugHelper.matchesHiddenComparison(bugstruct, request))
                return false;
        }
        // A non-null bug list restricts results to those ids, which must be stored as Long objects
        // for contains to match.
        if(mBugList != null)
        {
            Long bugIdKey = new Long(bugstruct.mId);
            if(!mBugList.contains(bugIdKey))
                return false;
        }
        if(mBugId != -1L || mBugIdString != null)
        {
            // Ids are compared after Project.modUniqueId unless the raw text below says otherwise;
            // both filter ids are reduced the same way.
            long bugId = Project.modUniqueId(bugstruct.mId);
            long filterId = Project.modUniqueId(mBugId);
            long filterId2 = Project.modUniqueId(mBugId2);
            // long or non-numeric ids are compared as they are
            if(mBugIdString != null && (mBugIdString.length() > 14 || !Character.isDigit(mBugIdString.charAt(0))))
            {
                bugId = bugstruct.mId;
                filterId = mBugId;
            }
            if(mBugId2String != null && (mBugId2String.length() > 14 || !Character.isDigit(mBugId2String.charAt(0))))
                filterId2 = mBugId2;
            // Example: reduced filter id 10 with op 5 (GREATERTHAN) and no second id passes
            // reduced bug id 12, since 10 < 12 matches op 5, and the -1 second bound leaves that
            // result alone.
            if(!complexFieldLongPass(bugId, filterId, mBugIdOp, filterId2, mBugId2Op, mBugIdAndOr))
                return false;
        } else
        if(mBugIdString != null)
            return false;
        // Parent ids are compared as stored, without modUniqueId; a bug with a negative parent
        // never passes.
        if(mParent != -1L)
            if(!complexFieldLongPass(bugstruct.mParent, mParent, mParentOp, mParent2, mParent2Op, mParentAndOr))
                return false;
        // The literal "CURRENT_USER" stands for the login of the request argument, falling back
        // to the static reqGettingFilter. With both null the literal itself is compared. Any
        // single listed user matching is enough.
        if(mAssignedTo != null && mAssignedTo.size() > 0)
        {
            boolean found = false;
            String s = "";
            for(int j = 0; j < mAssignedTo.size(); j++)
            {
                Object user = mAssignedTo.elementAt(j);
                if(user.equals("CURRENT_USER") && request != null)
                    user = request.getAttribute("login");
                else
                if(user.equals("CURRENT_USER") && reqGettingFilter != null)
                    user = reqGettingFilter.getAttribute("login");
                // Exact, case-sensitive match on the current assignee's login.
                if(user.equals(bugstruct.mCurrentAssignedTo))
                    found = true;
            }

            if(!found)
                return false;
        }
        // Profiles for assignee, last modifier and submitter come from this context's manager for
        // the group tests below.
        BugManager bugmanager = BugManager.getInstance(mContextId);
        if(mAssignedToGroup != null && mAssignedToGroup.size() > 0)
        {
            boolean found = false;
            UserProfile profile = bugmanager.getUserProfile(bugstruct.mCurrentAssignedTo);
            // Group criteria pass when the person's profile shares a group with the list; a person
            // with no profile fails.
            if(!bugPassMatchGroup(request, profile, mAssignedToGroup))
                return false;
        }
        if(mLastModifiedBy != null && mLastModifiedBy.size() > 0)
        {
            boolean found = false;
            String s = "";
            for(int j = 0; j < mLastModifiedBy.size(); j++)
            {
                Object user = mLastModifiedBy.elementAt(j);
                if(user.equals("CURRENT_USER") && request != null)
                    user = request.getAttribute("login");
                else
                if(user.equals("CURRENT_USER") && reqGettingFilter != null)
                    user = reqGettingFilter.getAttribute("login");
                if(user.equals(bugstruct.mLastModifiedBy))
                    found = true;
            }

            if(!found)
                return false;
        }
        if(mLastModifiedByGroup != null && mLastModifiedByGroup.size() > 0)
        {
            boolean found = false;
            UserProfile profile = bugmanager.getUserProfile(bugstruct.mLastModifiedBy);
            if(!bugPassMatchGroup(request, profile, mLastModifiedByGroup))
                return false;
        }
        if(mEnteredBy != null && mEnteredBy.size() > 0)
        {
            boolean found = false;
            String s = "";
            for(int j = 0; j < mEnteredBy.size(); j++)
            {
                Object user = mEnteredBy.elementAt(j);
                if(user.equals("CURRENT_USER") && request != null)
                    user = request.getAttribute("login");
                else
                if(user.equals("CURRENT_USER") && reqGettingFilter != null)
                    user = reqGettingFilter.getAttribute("login");
                if(user.equals(bugstruct.mEnteredBy))
                    found = true;
                else
                if(bugstruct.mEnteredBy.indexOf("@") >= 0)
                {
                    // Reached when the submitter is stored as an e-mail address and this entry did
                    // not equal it: the listed user's profile decides whether that address is one
                    // of its own.
                    UserProfile profile = bugmanager.getUserProfile((String)user);
                    if(profile != null && profile.emailMatches(bugstruct.mEnteredBy))
                        found = true;
                }
            }

            if(!found)
                return false;
        }
        if(mEnteredByGroup != null && mEnteredByGroup.size() > 0)
        {
            boolean found = false;
            UserProfile profile = bugmanager.getUserProfile(bugstruct.mEnteredBy);
            if(!bugPassMatchGroup(request, profile, mEnteredByGroup))
                return false;
        }
        if(mStatus != null && mStatus.size() > 0)
        {
            boolean found = false;
            for(int j = 0; j < mStatus.size(); j++)
            {
                Object status = mStatus.elementAt(j);
                if(status.equals(bugstruct.mCurrentStatus))
                    found = true;
            }

            if(!found)
                return false;
        }
        if(mProject != null && mProject.size() > 0)
        {
            boolean found = false;
            for(int j = 0; j < mProject.size(); j++)
            {
                Object project = mProject.elementAt(j);
                if(project.equals(bugstruct.mProject))
                    found = true;
            }

            if(!found)
                return false;
        }
        if(mPriorityFlow != null && mPriorityFlow.size() > 0)
        {
            boolean found = false;
            for(int j = 0; j < mPriorityFlow.size(); j++)
            {
                Object priority = mPriorityFlow.elementAt(j);
                // Priorities are compared as text, so a listed "2" matches a bug priority of 2.
                if(priority.equals((new StringBuffer()).append("").append(bugstruct.mPriority).toString()))
                    found = true;
            }

            if(!found)
                return false;
        }
        if(mArea != null && mArea.size() > 0)
        {
            boolean found = false;
            for(int j = 0; j < mArea.size(); j++)
            {
                Object area = mArea.elementAt(j);
                if(area.equals(bugstruct.mArea))
                    found = true;
            }

            if(!found)
                return false;
        }
        if(mSubject != null && mSubject.length() > 0)
        {
            // Case-insensitive substring test, e.g. "crash" matches "App CRASHES on start".
            int pos = bugstruct.mSubject.toUpperCase().indexOf(mSubject.toUpperCase());
            if(pos < 0)
                return false;
        }
        if(mEnvironment != null && mEnvironment.size() > 0)
        {
            boolean found = false;
            for(int j = 0; j < mEnvironment.size(); j++)
            {
                Object environment = mEnvironment.elementAt(j);
                if(environment.equals(bugstruct.mEnvironment))
                    found = true;
            }

            if(!found)
                return false;
        }
        if(mVersion != null && mVersion.length() > 0)
        {
            // Same substring test as the subject, so "2.1" also matches "12.1".
            int pos = bugstruct.mVersion.toUpperCase().indexOf(mVersion.toUpperCase());
            if(pos < 0)
                return false;
        }
        // Date comparisons use the caller's format time zone, or ModifyBug's default without one;
        // the zone decides where day boundaries fall in dateSameDay.
        TimeZone timezone = null;
        if(simpledateformat != null)
            timezone = simpledateformat.getTimeZone();
        else
            timezone = ModifyBug.getTimeZone(null);
        // -1 means unset, so priority 0 and above are tested.
        if(mPriority > -1)
            if(!complexFieldIntPass(bugstruct.mPriority, mPriority, mPriorityOp, mPriority2, mPriority2Op, mPriorityAndOr))
                return false;
        // checkDate passes when the first bound is null, so unset date criteria need no separate
        // test here.
        if(!checkDate(mDateEntered, mDateEntered2, mDateEnteredOp, mDateEntered2Op, mDateEnteredAndOr, bugstruct.mDateEntered, timezone))
            return false;
        if(!checkDate(mDateLastModified, mDateLastModified2, mDateLastModifiedOp, mDateLastModified2Op, mDateLastModifiedAndOr, bugstruct.mDateLastModified, timezone))
            return false;
        // Elapsed time is tested only when positive; the bug's elapsed seconds come from
        // BugManager.
        if(mElapsedTime > 0)
        {
            long elapsedSeconds = BugManager.getElapsedTimeSeconds(bugstruct);
            if(!elapsedTimePass(elapsedSeconds, mElapsedTime, mElapsedTimeOp, mElapsedTime2, mElapsedTime2Op, mElapsedTimeAndOr, mElapsedTimeType, mElapsedTime2Type))
                return false;
        }
        // Rank goes through the Double overload, where a null second bound is ignored.
        if(mRank != null)
            if(!complexFieldDoublePass(bugstruct.getRank(), mRank, mRankOp, mRank2, mRank2Op, mRankAndOr))
                return false;
        if(mNotifyListSearch != null && mNotifyListSearch.length() > 0)
        {
            // The notify list is matched as one case-insensitive string, so "dev" also matches
            // "devops".
            int pos = bugstruct.mNotifyList.toUpperCase().indexOf(mNotifyListSearch.toUpperCase());
            if(pos < 0)
                return false;
        }
        if(mAttachments != null && mAttachments.length() > 0)
        {
            boolean found = false;
            // Passes when any attachment's original file name contains the text, ignoring case; a
            // bug without attachments fails.
            Vector attachments = bugmanager.getAttachments(bugstruct.mId);
            if(attachments != null)
            {
                for(int j = 0; j < attachments.size(); j++)
                    if(((AttachmentDescriptor)attachments.elementAt(j)).mOriginalFilename.toUpperCase().indexOf(mAttachments.toUpperCase()) >= 0)
                    {
                        found = true;
                        break;
                    }

            }
            if(!found)
                return false;
        }
        // Rejected count, hours and percent use the same greater-than-zero test for "set" as
        // encodeFltInfo and toString.
        if(mRejectedCount > 0)
            if(!complexFieldIntPass(bugstruct.mRejectedCount, mRejectedCount, mRejectedCountOp, mRejectedCount2, mRejectedCount2Op, mRejectedCountAndOr))
                return false;
        if(!checkDate(mRequestedDueDate, mRequestedDueDate2, mRequestedDueDateOp, mRequestedDueDate2Op, mRequestedDueDateAndOr, bugstruct.mRequestedDueDate, timezone))
            return false;
        if(!checkDate(mActualCompletionDate, mActualCompletionDate2, mActualCompletionDateOp, mActualCompletionDate2Op, mActualCompletionDateAndOr, bugstruct.mActualCompletionDate, timezone))
            return false;
        // The primitive double overload treats a second bound of 0 or -1 as absent.
        if(mActualHours > 0.0D)
            if(!complexFieldDoublePass(bugstruct.mActualHours, mActualHours, mActualHoursOp, mActualHours2, mActualHours2Op, mActualHoursAndOr))
                return false;
        if(mEstimatedHours > 0.0D)
            if(!complexFieldDoublePass(bugstruct.mEstimatedHours, mEstimatedHours, mEstimatedHoursOp, mEstimatedHours2, mEstimatedHours2Op, mEstimatedHoursAndOr))
                return false;
        if(mPercentComplete > 0.0D)
            if(!complexFieldDoublePass(bugstruct.mPercentComplete, mPercentComplete, mPercentCompleteOp, mPercentComplete2, mPercentComplete2Op, mPercentCompleteAndOr))
                return false;
        // User-field entries are tested one key at a time. Custom tables delegate to the field's
        // customBugPass; non-Vector entries are skipped; "Group" keys test group membership. Other
        // lists are tested by field type: as a range when an "_Op" entry exists, otherwise as
        // checkbox, substring, child-track or listed values.
        if(mUserFields != null)
        {
            for(Enumeration enumeration = mUserFields.keys(); enumeration.hasMoreElements();)
            {
                Object key = enumeration.nextElement();
                Object value = mUserFields.get(key);
                if(key.toString().endsWith("_CustomUF"))
                {
                    Hashtable hashtable = (Hashtable)value;
                    // strip the "_CustomUF" suffix to get the field id
                    int fieldId = Integer.parseInt(key.toString().substring(0, key.toString().length() - 9));
                    UserField customField = bugmanager.getField(fieldId);
                    // A custom field that no longer exists falls through to the non-Vector skip
                    // below.
                    if(customField != null && mUserFields != null && mUserFields.get((new StringBuffer()).append(customField.mId).append("_CustomUF").toString()) != null)
                    {
                        if(customField.customBugPass(request, bugstruct.getUserField(request, customField), this, bugstruct))
                            continue;
                        return false;
                    }
                }
                // Hashtables, Integer codes and marker strings are not criteria on their own.
                if(!(value instanceof Vector))
                    continue;
                // For a key such as "12Group" the id part "12" finds the field.
                int groupPos = key.toString().indexOf("Group");
                UserField field;
                if(groupPos > 0)
                    key = key.toString().substring(0, groupPos);
                if(value == null || ((Vector)value).isEmpty())
                    continue;
                int fieldNumber = -1;
                try
                {
                    // A non-numeric key is reported and skipped instead of failing the bug.
                    fieldNumber = (new Integer(key.toString())).intValue();
                }
                catch(Exception e)
                {
                    ExceptionHandler.handleException(e);
                    continue;
                }
                field = bugmanager.getField(fieldNumber);
                if(field == null)
                    continue;
                // field that refers to a record in another track
                if(field.mType == 13)
                {
                    try
                    {
                        // The linked field is found by subtracting 100 from mOtherTrack, and the
                        // other track's manager from that field's own mOtherTrack. When the first
                        // field chosen in the other track is above 100 it is a user field there,
                        // and the tests below run against the linked bug and that field; otherwise
                        // it names a built-in field, read by reflection and matched as a
                        // substring.
                        UserField linkField = bugmanager.getField(field.mOtherTrack - 100);
                        BugManager otherManager = ContextManager.getBugManager(linkField.mOtherTrack);
                        Object linkValue = bugstruct.getUserField(linkField);
                        if(linkValue != null && linkValue.toString().length() > 0)
                        {
                            BugStruct otherBug = otherManager.getBug(Long.parseLong(linkValue.toString()));
                            if(otherBug != null)
                            {
                                Integer otherFieldId = new Integer(field.mOtherTrackFields.elementAt(0).toString());
                                if(otherFieldId.intValue() > 100)
                                {
                                    field = otherManager.getField(otherFieldId.intValue() - 100);
                                    bugmanager = otherManager;
                                    bugstruct = otherBug;
                                    // bugstruct and bugmanager stay switched for the rest of this
                                    // call, later keys and bugPassPart2LoadingFullBug included.
                                    key = new Integer(otherFieldId.intValue() - 100);
                                } else
                                {
                                    String fieldName = (String)MainMenu.mFieldNameTable.get(otherFieldId);
                                    String otherValue = "";
                                    java.lang.reflect.Field reflectField = otherBug.getClass().getField(fieldName);
                                    otherValue = reflectField.get(otherBug).toString();
                                    String search = (new StringBuffer()).append("").append(getVectorCopy((Vector)value).elementAt(0)).toString();
                                    if(otherValue.toUpperCase().indexOf(search.toUpperCase()) == -1)
                                        return false;
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
                if(groupPos > 0)
                {
                    // The group list is fetched again by the field's id plus "Group", the key this
                    // loop is on.
                    Vector groups = (Vector)mUserFields.get((new StringBuffer()).append(field.mId).append("Group").toString());
                    if(groups == null || groups.size() <= 0)
                        continue;
                    boolean found = false;
                    // The field's value is taken as a login, and that user's groups are tested.
                    UserProfile profile = bugmanager.getUserProfile((String)bugstruct.getUserField(field));
                    if(!bugPassMatchGroup(request, profile, groups))
                        return false;
                    continue;
                }
                // Non-group keys are Integers here, as setUserField stores them. A missing value
                // fails the bug, except for a type 8 field whose wanted value is anything other
                // than "on".
                Object fieldValue = bugstruct.getUserField(((Integer)key).intValue());
                if(fieldValue == null)
                {
                    if(field.mType == 8)
                    {
                        String checked = ((Vector)value).elementAt(0).toString();
                        if(!"on".equals(checked))
                            continue;
                    }
                    return false;
                }
                // Ranged test: the first value is required and the second optional; without a
                // readable first operator the key is ignored.
                if(mUserFields.get((new StringBuffer()).append(key).append("_Op").toString()) != null)
                {
                    Vector values = getVectorCopy((Vector)value);
                    String first = null;
                    String second = null;
                    try
                    {
                        first = (String)values.elementAt(0);
                        second = (String)values.elementAt(1);
                    }
                    catch(Exception e)
                    {
                        if(first == null || first.length() == 0)
                            continue;
                        if(second == null)
                            second = "";
                    }
                    int op = -1;
                    int op2 = -1;
                    int andOr = -1;
                    try
                    {
                        op = ((Integer)mUserFields.get((new StringBuffer()).append(key).append("_Op").toString())).intValue();
                        op2 = ((Integer)mUserFields.get((new StringBuffer()).append(key).append("_2Op").toString())).intValue();
                        andOr = ((Integer)mUserFields.get((new StringBuffer()).append(key).append("_AndOr").toString())).intValue();
                    }
                    catch(Exception e)
                    {
                        if(op == -1)
                            continue;
                    }
                    // Type 5 values are stored as millisecond text and the bounds as encoded or
                    // textual relative dates. A value that cannot be read as a date fails the bug
                    // once a first bound exists.
                    if(field.mType == 5)
                    {
                        RelativeDate from = null;
                        RelativeDate to = null;
                        Date date = null;
                        try
                        {
                            date = new Date((new Long(fieldValue.toString())).longValue());
                        }
                        catch(Exception e) { }
                        try
                        {
                            try
                            {
                                from = new RelativeDate(Long.parseLong(first));
                            }
                            catch(Exception e)
                            {
                                from = new RelativeDate(first);
                            }
                            try
                            {
                                to = new RelativeDate(Long.parseLong(second));
                            }
                            catch(Exception e)
                            {
                                to = new RelativeDate(second);
                            }
                        }
                        catch(Exception e)
                        {
                            if(from == null)
                                continue;
                        }
                        if(from != null && date == null)
                            return false;
                        // to is null when the second bound failed to parse, and checkDate then
                        // uses the first bound alone.
                        if(!checkDate(from, to, op, op2, andOr, date, timezone))
                            return false;
                        continue;
                    }
                    // Types 4 and 12 compare numerically; a non-numeric bug value fails, and a bad
                    // second limit leaves limit2 null so only the first bound counts.
                    if(field.mType == 4 || field.mType == 12)
                    {
                        Double limit = null;
                        Double limit2 = null;
                        double number = -1D;
                        try
                        {
                            number = (new Double((String)fieldValue)).doubleValue();
                        }
                        catch(Exception e)
                        {
                            return false;
                        }
                        try
                        {
                            limit = new Double(first);
                            limit2 = new Double(second);
                        }
                        catch(Exception e)
                        {
                            if(limit == null)
                                continue;
                        }
                        if(!complexFieldDoublePass(number, limit, op, limit2, op2, andOr))
                            return false;
                        continue;
                    }
                    // Ranged entries of other types pass.
                    continue;
                }
                // Type 8 compares the stored text exactly with the first wanted value.
                if(field.mType == 8)
                {
                    String text = fieldValue.toString();
                    if(text != null && text.equals(((Vector)value).elementAt(0)))
                        continue;
                    return false;
                }
                // Types 1 and 3 do a case-insensitive substring test against the first value only,
                // except field ids 62 and 3 when PASSIT is set.
                if((field.mType == 1 || field.mType == 3) && (!ServerConstants.PASSIT || field.mId != 62 && field.mId != 3))
                {
                    String search = (new StringBuffer()).append("").append(getVectorCopy((Vector)value).elementAt(0)).toString();
                    if(fieldValue.toString().toUpperCase().indexOf(search.toUpperCase()) == -1)
                        return false;
                    continue;
                }
                // Types 9 and 10 are matched against getChildTrackColumnValue's text; an error is
                // reported and the bug passes this criterion.
                if(field.mType == 9 || field.mType == 10)
                {
                    try
                    {
                        String childValue = field.getChildTrackColumnValue(request, bugstruct, (UserProfile)request.mLongTerm.get("userProfile"), true);
                        String search = (new StringBuffer()).append("").append(getVectorCopy((Vector)value).elementAt(0)).toString();
                        if(childValue.toString().toUpperCase().indexOf(search.toUpperCase()) == -1)
                            return false;
                    }
                    catch(Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                    continue;
                }
                // Default: the bug passes when its value, or any element of a multi-select value,
                // equals one of the wanted values.
                Vector values = getVectorCopy((Vector)value);
                boolean found = false;
                String text = fieldValue.toString();
                Vector selected = null;
                if(field.mMultiSelect)
                    try
                    {
                        selected = (Vector)fieldValue;
                    }
                    catch(Exception e) { }
                for(int j = 0; j < values.size(); j++)
                {
                    String wanted = (String)values.elementAt(j);
                    // For user fields (type 6), CURRENT_USER becomes the login of request if set,
                    // else of reqGettingFilter.
                    if(field.mType == 6 && wanted.equals("CURRENT_USER"))
                        if(request != null)
                            wanted = request.getAttribute("login");
                        else
                        if(reqGettingFilter != null)
                            wanted = reqGettingFilter.getAttribute("login");
                    if(field.mMultiSelect && selected != null)
                    {
                        for(int k = 0; k < selected.size(); k++)
                            if(selected.elementAt(k).equals(wanted))
                            {
                                found = true;
                                break;
                            }

                    }
                    // The whole text form is compared too, so single-valued fields match on plain
                    // equality.
                    if(text.equals(wanted))
                        found = true;
                    if(found)
                        break;
                }

                if(!found)
                    return false;
            }

        }
        // Runs last; it may load the full bug, and the earlier returns avoid that for bugs already
        // rejected.
        if(!bugPassPart2LoadingFullBug(bugstruct, request, simpledateformat))
            return false;
        return true;
    }


    /**
     * Returns a bug's value for a field id. Ids below 100 are built-in fields, read by special
     * case or by reflection through MainMenu.mFieldTable; ids of 100 and above are a user field id
     * plus 100. Description fields and comment fields load the full bug first, since their values
     * live in the history.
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
				// The description id returns at once with the latest description.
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
                    // A parent of 0 counts as no parent, so the null and not-null checks treat it
                    // as blank.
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
            // Comment fields take their value from the newest history entry; a bug with no history
            // falls through to its own value.
            if ((fieldItem != null) && (fieldItem.mCommentField == true))
            {
                bug = QuickSearch.getFullBug(bug);
                if (bug.mBugHistory != null)
                {
                    BugEntry entry = (BugEntry) bug.mBugHistory.lastElement();

                    return entry.getUserField(bug, fieldItem);
                }
            }
        // fieldItem is null here when the id names no user field.
        return bug.getUserField(fieldItem);
		}
	}

    /**
     * Match bug against this filter.
     */
    public boolean bugPassPart2LoadingFullBug(BugStruct bug, Request req, SimpleDateFormat dateFormat)
    {
        // showDefault starts true and is set false only by the search-string block, which must
        // then find a match for the bug to pass.
        boolean showDefault = true;
        String spText = null;
        Integer spCode = null;
		Object o = null;
        Hashtable strings = null;
        UserProfile user = null;

        try
        {
            // A null request makes this throw, and the catch leaves user null.
            user = (UserProfile) req.mLongTerm.get("userProfile");
        }
        catch (Exception e)
        {}

        // Not-null operator
		if (mSpNotNull != null)
		{
            Vector spNotNull = mSpNotNull;
            spCode = null;

            // Every listed field must be non-blank; a value whose text trims to empty counts as
            // blank.
            for(int count = 0; count < spNotNull.size(); count++)
			{
                spText = (String)spNotNull.elementAt(count);
                try
                {
                    spCode = new Integer(spText);
                    o = getFieldObject(bug, spCode, user);
					if (o == null || o.toString().trim().length() == 0)
					{
                        return false;
					}
				}
				catch (Exception e)
				{
                    // A field that cannot be read is logged and ignored, so it neither passes nor
                    // fails the bug.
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

			// Every listed field must be blank: null, or text that trims to empty.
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
        // Changed means the last two history entries differ or, with a single entry, that it is
        // not empty. A field with no history passes both this and the unchanged test.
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

        // Unchanged is the opposite test on the same entries: equal last two, or a lone empty
        // entry.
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
          // The children list comes from the request's manager; no children fails the bug.
          Vector v = ContextManager.getBugManager(req).getChildren(bug.mId);
          if(v == null || v.size() == 0)
            return false;
        }

        // The body text must appear in at least one history entry's description, ignoring case; an
        // error while loading is reported and the bug fails.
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
            showDefault = false;    //started to use this as an assumed "show me"

            // Strings for HttpHandler.subst come from this context's configuration.
            strings = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.STRINGS);

            /* Get language independant format */
			 if(dateFormat == null)
				dateFormat = ModifyBug.getShortDateFormat(null);

			// Terms are split only if filterBugs has not already done so, and the result is kept
			// for later bugs; a filter that nothing prepared prepares its search fields here.
			if (mAddWords == null)
            {
                mAddWords = new Vector();
                if (mSubWords == null)
                {
                    mSubWords = new Vector();
                }

                HttpHandler.getInstance();
                // Substitution tags in the search string are expanded before it is split into
                // wanted and excluded terms.
                QuickSearch.splitSearchTerms(HttpHandler.subst(mSearchString, req, strings),
                                             mAddWords, mSubWords);
                if (mFieldIds == null) QuickSearch.prepareSearchFields(req, mSearchField, mUserProfile, mContextId, this);
                upperCaseSearchWords(req);
            }

            // Search matching uses the profile stored by filterBugs, which is null when the filter
            // runs without a request.
            user = mUserProfile;
            if (!mAddWords.isEmpty())
			{
                // Passes a clone of the wanted words, so whatever matchesSearch does to its list
                // leaves the cached list unchanged for later bugs.
                if (QuickSearch.matchesSearch(bug, (Vector) mAddWords.clone(),
                                              false, user, dateFormat, this, bug.mContextId))
				{
                    // With wanted words, a bug passes when it matches them and matches none of the
                    // excluded words; with no wanted words, it passes when it matches no excluded
                    // word.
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
	 * in the long-term data of req, falling back to reqGettingFilter. A null user never passes.
	 */
	public boolean bugPassMatchGroup(Request req, UserProfile user, Vector group)
	{
        if (user == null)
		{
         return false;   //be sure only users see it
		}
				// The user's own groups; each listed group, or each of the requester's groups for
				// CURRENT_GROUP, is looked up in it.
				Vector v = user.getGroups();
				Vector temp = null;
				String g = null;

        for (int i = 0; i < group.size(); i++)
		{
            g = (String) group.elementAt(i);
            temp = null;
            if(g.equals("CURRENT_GROUP") && req != null)
              temp = (Vector) req.mLongTerm.get("group"); //use current group
            else if(g.equals("CURRENT_GROUP") && reqGettingFilter != null)
              temp = (Vector) reqGettingFilter.mLongTerm.get("group"); //use current group
            // Example: listed [CURRENT_GROUP] with the requester in [qa, dev] passes a user whose
            // groups include dev.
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

    /**
     * Builds a comparer from the five sort slots, adding keys from slot 5 back to slot 1; a slot
     * order of "0" marks its key reversed. The first slot, counting from the end, that is missing
     * or not a number returns the comparer with the keys added so far.
     */
    public BugComparer getBugComparer()
    {
        BugComparer comparer = new BugComparer(mContextId);
        double key;

        for (int count = 4; count >= 0; count--)
        {
            key = BugComparer.UNSET_SORT;

            try
            {
                // A null mSortFields makes elementAt throw too, which returns a comparer with no
                // keys.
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
     * Widens to long and defers to complexFieldLongPass, so negative bounds mean unset.
     */
    public static boolean complexFieldIntPass(int i, int b1, int t1, int b2,
                                              int t2, int a1)
    {
        return complexFieldLongPass((long) i, (long) b1, t1, (long) b2, t2, a1);
    }

    /**
     * Converts the primitive bounds: a first bound of 0, and a second of 0 or -1, become null,
     * meaning unset. With a null first bound the overload below returns false, so a first limit of
     * exactly 0 matches nothing.
     */
    public static boolean complexFieldDoublePass(double i, double b1, int t1,
                                                 double b2, int t2, int a1)
    {
        Double d1 = null;
        Double d2 = null;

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

    /**
     * Negative values always fail, and a null first bound returns false. Each bound matches for
     * ops 2, 3 or 4 when equal to i, ops 1, 2 or 6 when larger, and ops 4, 5 or 6 when smaller.
     * The bounds join with AND when a1 is 1, otherwise OR, and a null second bound leaves the
     * first result. Example: i = 7, b1 = 5 op 4, b2 = 10 op 1, a1 = 1 gives true AND true, so
     * true.
     */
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
     * Same rules as the Double overload, with a negative bound meaning unset; a negative first
     * bound returns false without checking the second. Example: i = 3, b1 = 3 op 6 (NOTEQUAL), b2
     * = -1 gives false, since equality matches only ops 2, 3 and 4.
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

    /**
     * Scales the elapsed seconds i to each bound's unit, floors the result, then applies the
     * operator and joiner rules of complexFieldLongPass. Example: 90000 seconds with unit DAYS
     * gives 90000 / 60 / 60 / 24 = 1.04, floored to 1, so a bound of 1 with op 3 passes.
     */
    public static boolean elapsedTimePass(long i, long b1, int t1,
                                                   long b2, int t2, int a1, int display1, int display2)
    {
        double fractionalElapsed = i;
        double elapsed = 0;
        double elapsedTime = 0;
        boolean result1 = true;
        boolean result2 = true;
        boolean result3 = false;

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

            // The raw seconds are rescaled from scratch for the second unit, e.g. 90000 seconds in
            // HOURS gives 25.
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

        // A null first bound counts as passing, so with OR the second bound cannot change the
        // result, and with AND only the second decides.
        result1 = checkDate(b1, t1, bugDate, timeZone);

        if (b2 != null)
        {
            result2 = checkDate(b2, t2, bugDate, timeZone);

            // Only andor 1 gives AND; -1, 2 or anything else gives OR.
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
                // For = and != the comparison is by calendar day, not instant: any time on the
                // bound's day counts as equal.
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

            // Inclusive ops 2 and 4 accept the same day only when the bound's sameDayOffset is 0.
            // Otherwise the bound's after() against the bug date decides ops 1 and 2, and before()
            // decides ops 4 and 5.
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
        // The distance test stops day-of-year matches across years, e.g. 10 June in two different
        // years shares a day number but is rejected here.
        if(Math.abs(date1.getTime() - date2.getTime()) > 93600000L)
            return false;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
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

        // Both calendars use the same zone when one is given, so the day boundary is the user's
        // rather than the server default's.
        if(cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) return true;
        return false;
    }

    /**
     * Adds to results every bug from e that passes, keyed by its id as a String, and returns
     * results, created when null. Per batch it takes the profile and context from req, splits and
     * prepares the search words once, and builds one date format in the user's zone. With
     * CHECK_BYPASS in the request, a bug passing checkSecurityBypass is added without running the
     * filter. Bugs already in results are not tested again.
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

        // These fields persist after the call; bugPassPart2LoadingFullBug reads mUserProfile for
        // search matching.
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
            // The split terms are cached; bugPassPart2LoadingFullBug reuses them because mAddWords
            // is no longer null.
            mAddWords = new Vector();
            mSubWords = new Vector();
            QuickSearch.splitSearchTerms(HttpHandler.subst(mSearchString, req,
                    strings), mAddWords, mSubWords);
        }

        QuickSearch.prepareSearchFields(req, mSearchField, mUserProfile,
                                        mContextId, this);

        upperCaseSearchWords(req);

		/* Get language independant format */
        dateFormat = ModifyBug.getShortDateFormat(mUserProfile);
        ModifyBug.setTimeZone(dateFormat, mUserProfile);

        while(e.hasMoreElements())
        {
            bug = (BugStruct) e.nextElement();
            key = "" + bug.mId;
            // Check order: skip ids already present, then allow the bypass when enabled, then run
            // the filter.
            if((results.get(key) == null) &&
               (checkBypass && checkSecurityBypass(req, bug) || bugPass(bug, req, dateFormat)))
            {
                results.put(key, bug);
            }
        }
        return results;
    }

    /**
     * Unions the results of every security filter in the set over the same bugs, each filter
     * adding its passing bugs to one shared table. Each filter temporarily takes the set's
     * mHideClosed setting and gets its own back afterwards.
     */
    public static Hashtable filterBugs(SetDefinition set, Hashtable h, Request req)
    {
        Vector filters = set.mSecFilterVector;
        FilterStruct filter;
        boolean savedToken;
        Hashtable result = null;

        // An empty input returns a new empty table without running any filter.
        if(h.isEmpty())
            return new Hashtable();

        result = new Hashtable();
        for(Enumeration e = filters.elements(); e.hasMoreElements();)
        {
            filter = (FilterStruct) e.nextElement();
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

	/**
	 * A bug passes when any filter passes it; with checkReadOnly, a read-only filter cannot be the
	 * one that passes. A null or empty list means no restriction. A non-null requestor is stored
	 * in the static reqGettingFilter for CURRENT_USER and CURRENT_GROUP, and it stays set after
	 * the call.
	 */
	public static boolean bugPassesFilters(Vector filters, BugStruct bug, Request requestor, 
																	boolean checkReadOnly)	{
		if (filters != null && ! filters.isEmpty())	{
			for (Enumeration ef = filters.elements(); ef.hasMoreElements(); ) {
				FilterStruct filter = (FilterStruct)ef.nextElement();
				if (requestor != null) FilterStruct.reqGettingFilter = requestor;
				// bugPass(bug, requestor) clears the cached search words after each filter, so
				// filters do not share them.
				if (filter.bugPass(bug, requestor) && !(filter.mReadonly && checkReadOnly)) {
					return true;
				}
			}
			
			return false;
		} else {
			return true;
		}
	}

	
	/**
	 * Unknown codes, including -1 and 0, print as "=".
	 */
	public static String opstring(int optype)
	{
		if (optype == 1) {
			return "<";
		} else if (optype == 2) {
			return "<=";
		} else if (optype == 3) {
			return "=";
		} else if (optype == 4) {
			return ">=";
		} else if (optype == 5) {
			return ">";
		} else if (optype == 6) {
			return "!=";
		} else {
			return "=";
		}
	}
	
	
	/**
	 * Codes other than 1 and 2 give "", e.g. an unset joiner of -1.
	 */
	public static String andOrString(int optype)
	{
		if (optype == 1) {
			return "AND";
		} else if (optype == 2) {
			return "OR";
		} else {
			return "";
		}
	}

	/**
	 * Shallow copy: elements are shared and only the list is new; callers edit the copy, e.g.
	 * replacing CURRENT_USER, while the filter keeps the literal.
	 */
	public static Vector getVectorCopy(Vector v)
	{
		Vector newvect = new Vector();
		for (int i = 0; i < v.size(); i++)
			newvect.addElement(v.elementAt(i));
		return newvect;
	}

	/**
	 * Same as toString(up, false, true): no leading comma, and CURRENT_USER shown as the login
	 * tag.
	 */
	public String toString(UserProfile up){
		return this.toString(up,false);
	}
	public String toString(UserProfile up,boolean ignoreReadonly){
		return this.toString(up,false,true);
	}

	/**
	 * Turns a list of field id strings into "[A, B]": ids below 100 use MainMenu titles, higher
	 * ids the user field with id minus 100, and entries that are not integers are shown as they
	 * are. Example: ["5", "112"] gives the title for 5 and the name of user field 12.
	 */
	public String getFieldNamesList(Vector fieldIDs)
	{
		BugManager bm = ContextManager.getBugManager(mContextId);
		Vector useFields = getVectorCopy(fieldIDs);
		StringBuffer names = new StringBuffer("[");
		Enumeration efields = useFields.elements();
		while (efields.hasMoreElements())	{
			String fid = (String)efields.nextElement();
			try {
				if (names.length() > 1) names.append(", ");
				Integer fIdInt = new Integer(fid);
				if (fIdInt.intValue() < 100)	{
					names.append(MainMenu.mTitleTable.get(fIdInt));
				} else {
					UserField field = bm.getField(fIdInt.intValue()-100);
					if (field != null) names.append(field.mName);
				}
			} catch (Exception e)	{	// fID is not an Integer(a stringbuffer name) or general error
				names.append(fid);
			}	
		}	// end iterating field titles
		names.append("]");
		return names.toString();
	}

	
	/*
	  Appends a description of the user field's filter values to tmpNames
	*/
	public boolean toStringUserField(UserProfile up, Object thisID, StringBuffer tmpNames, boolean numFieldsIncluded)
	{
		return toStringUserField(up, thisID, tmpNames, numFieldsIncluded, null);
	}
	
	/**
	 * Appends one user field's description to tmpNames and returns whether anything has been
	 * written so far, so chained calls get ", " separators. thisID may be an Integer key, a String
	 * key such as "12Group", or a Double from a report column: 12.0 means field 12 and 12.3 means
	 * custom field 12, filter number 3. Ranged fields print as name op value with an optional
	 * joined second clause; others print name = value or name = [list].
	 */
	public boolean toStringUserField(UserProfile up, Object thisID, StringBuffer tmpNames, boolean numFieldsIncluded, String delimiter)
	{
		Object originalID = thisID;
		Integer filterNumber = null;
		// A Double 12.0 prints as "12.0" and becomes Integer 12.
		if (thisID.toString().endsWith(".0"))
		{
			// This is integer value
			String temp = thisID.toString().substring(0,thisID.toString().length()-2);
			thisID = new Integer( temp ); 
		}
		// A fraction selects a custom filter, e.g. 12.3 becomes key "12_CustomUF" with filter
		// number 3.
		if (thisID.toString().indexOf(".")>0)
		{	
			// this is a double number
			double tmpDouble = (new Double(thisID.toString())).doubleValue();
			int tmpNo = (int)tmpDouble;
			thisID = (new Integer(tmpNo)).toString() + "_CustomUF";
			String datestr = originalID.toString().substring(originalID.toString().indexOf(".")+1);
			filterNumber = new Integer(datestr);
			
		}
		Vector vlist = null;
		Object uFields = null;
		if (mUserFields != null)
			uFields = mUserFields.get(thisID);
		// A Hashtable under a custom key makes the cast fail, leaving vlist null.
		try {
			vlist = (Vector) uFields;
		} catch (Exception e)
		{
			vlist = null;
		}
				
		// support for CustomUserFields
		if (thisID.toString().indexOf("_CustomUF")>0)
		{
			String subThisID =  thisID.toString().substring(0,thisID.toString().indexOf("_CustomUF"));
			BugManager bm = BugManager.getInstance(up.mContextId);
			UserField fieldStruct = bm.getField((double) Double.parseDouble(subThisID));
			// Without a filter number every filter the custom field defines is described;
			// otherwise only the chosen one.
			if (filterNumber == null)
			{
				Enumeration e = fieldStruct.getCustomUserField().mFilterName.keys();
				while (e.hasMoreElements())
				{
					Integer tmpInt = (Integer)e.nextElement();
					numFieldsIncluded = fieldStruct.getCustomUserField().toStringUserField(tmpNames, up, uFields, tmpInt, numFieldsIncluded);
				}
			} else {
				numFieldsIncluded = fieldStruct.getCustomUserField().toStringUserField(tmpNames, up, uFields, filterNumber, numFieldsIncluded);
			}
		}

		// strip a "Group" suffix from the field id
		String altThisID = thisID.toString();
		// Group keys describe the same field, e.g. "12Group" uses field 12.
		if (thisID.toString().indexOf("Group")>0)			
			altThisID = thisID.toString().substring(0,thisID.toString().indexOf("Group"));
		
		if (vlist != null && ! vlist.isEmpty()) {
			BugManager bm = ContextManager.getBugManager(mContextId);
			UserField field = bm.getField((new Integer(altThisID)).intValue());
			
			// A field with no definition adds nothing and leaves the flag as it was.
			if (field==null) return numFieldsIncluded;
			
			if (numFieldsIncluded) tmpNames.append(", ");
			numFieldsIncluded = true;
			Vector uFieldValues = FilterStruct.getVectorCopy((Vector)uFields);

			if (mUserFields.get(altThisID+"_Op") != null) {
			// handle number, date fields
				int op1 = -1;
				int op2 = -1;
				int andor = -1;
				String szNumValue1 = "";
				String szNumValue2 = "";
				// Values and codes are read in order, so a missing second operator, joiner or
				// value stops reading; only an empty first value drops the field.
				try{
					op1 = ((Integer) mUserFields.get(altThisID+"_Op")).intValue();
					szNumValue1 = (String) uFieldValues.elementAt(0);
					op2 = ((Integer) mUserFields.get(altThisID+"_2Op")).intValue();
					andor = ((Integer) mUserFields.get(altThisID+"_AndOr")).intValue();
					szNumValue2 = (String) uFieldValues.elementAt(1);
				} catch (Exception e) {  // numeric fields may not have all these 4 entries
					if (szNumValue1.length()==0) return numFieldsIncluded; // allows first entry to be empty, but formats others
				}
				
				if (mUserFields.get(altThisID+"_RelativeDate") != null) {
					// format dates differently
					if (up==null) up = new UserProfile(bm.mContextId);
					RelativeDate d1 = null;
					RelativeDate d2 = null;
					try {
						try {
							d1 = new RelativeDate(Long.parseLong(szNumValue1));
						} catch (Exception e) {
							d1 = new RelativeDate(szNumValue1);
						}
						try {
							d2 = new RelativeDate(Long.parseLong(szNumValue2));
						} catch (Exception e) {
							d2 = new RelativeDate(szNumValue2);
						}
					} catch (Exception e) {  // date fields may not have all these 4 entries
						if (d1==null) return numFieldsIncluded; // allows first entry to be empty, but formats others
					}
					DateFormat df;
					// A bound with a time offset is shown with time, otherwise date only; both
					// bounds use the first bound's format.
					if (d1.sameDayOffset() != 0) {
						df = ModifyBug.getShortDateTimeFormat(up);
					} else {
						df = ModifyBug.getShortDateFormat(up);
					}
					tmpNames.append(field.mName+" "+opstring(op1)+" "+df.format(d1.getDate()));
					if (d2!=null) 
						tmpNames.append(" "+andOrString(andor)+" "+opstring(op2)+" "+
									df.format(d2.getDate()));
				} else {
					if (field.mCurrency) {
						// Only the first value of a currency field is formatted, through
						// UserField.formatCurrencyValue with the pattern "#,###;(#,###)".
						szNumValue1 = UserField.formatCurrencyValue("#,###;(#,###)",szNumValue1);
					}
					tmpNames.append(field.mName+" "+opstring(op1)+" "+szNumValue1);
					if (szNumValue2.length()>0) 
						tmpNames.append(" "+andOrString(andor)+" "+opstring(op2)+" "+
									szNumValue2);
				}
			} else {
				if (uFieldValues.size()==1) {
					String value = uFieldValues.elementAt(0).toString();
					// A single value of type 8 shows the checked or unchecked label, chosen by
					// whether it is "on".
					if(field.mType == 8) // checkbox
					{
						String htmlFormattedStr;
						if(value.equals("on"))
							htmlFormattedStr = "<SUB sCheckboxChecked>";
						else
							htmlFormattedStr = "<SUB sCheckboxUnchecked>";
						value = HttpHandler.subst(htmlFormattedStr, null, null);
					}
					tmpNames.append(field.mName+" = "+value);
				}else {
					// With a delimiter, every value is followed by it inside brackets, e.g.
					// "[a<br>b<br>]"; without one the Vector's own "[a, b]" form is used.
					if(delimiter != null && delimiter.length() > 0)
					{
						tmpNames.append(field.mName+" = [");
						for(int tag = 0; tag < uFieldValues.size(); tag++)
						{
							tmpNames.append((String) uFieldValues.get(tag));
							tmpNames.append(delimiter);
						}
						
						tmpNames.append("]");
					}else
						tmpNames.append(field.mName+" = "+uFieldValues);
				}
			}
		} 
		
		return numFieldsIncluded;
	}
	
	/**
	 * Any code other than 1, 2 or 3, including -1, is labelled as seconds.
	 */
	public String getElapsedTimeString(int elapsedTimeCode) {		
		if (elapsedTimeCode == 1) {
			return " Day(s)";
		} else if (elapsedTimeCode == 2) {
			return " Hour(s)";
		} else if (elapsedTimeCode == 3) {
			return " Minute(s)";
		} else {
			return " Second(s)";
		}
	}
	
	/**
	 * Builds the plain-text description used in headers and by decodeFltInfo to tell whether a
	 * filter holds anything. Each set criterion adds "name op value" text separated by ", ", and
	 * commaFlag says whether text already precedes it. With limitedMe, CURRENT_USER in user lists
	 * shows as the login tag and CURRENT_GROUP in the assignee group list becomes the current
	 * groups; the other group lists replace CURRENT_GROUP whenever the profile's last request
	 * holds groups. <SUB ...> tags are left for later substitution.
	 */
	public String toString(UserProfile profile, boolean commaFlag, boolean limitedMe)
	{
		StringBuffer buffer = new StringBuffer();
		boolean flag = commaFlag;

		if (mSearchString != null && mSearchString.length() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			String s = "";
			// Search text is shown with "~" (contains) normally and "=" for case-sensitive
			// searches; a field restriction adds a tag.
			if (mSearchField != null && !mSearchField.isEmpty())
				s = " <SUB sSearchSpecific>";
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
			// Works on a copy, so the stored criterion keeps the literal CURRENT_USER for
			// matching.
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
			if (index != -1 && limitedMe && profile != null && profile.mLastRequest != null)
			{
				// The groups list prints as "[a, b]", so its first and last characters are cut to
				// give "a, b".
				Vector groups = (Vector)profile.mLastRequest.mLongTerm.get("group");
				if (groups != null)
					newAssignedToGroup.setElementAt(groups.toString().substring(1, groups.toString().length() - 1), index);
			}
			// Group assignee criteria are labelled with the same title as the assignee list.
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
		if (mPriorityFlow != null && mPriorityFlow.size() > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
		// Priority codes are shown as their labels from this context's configuration; an unknown
		// code adds null to the list.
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

		// Numeric ranges print as, e.g., "<title> >= 2 AND < 5", built with opstring and
		// andOrString.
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
            // A date bound with a time offset uses the date-time format, and both bounds share it.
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

		if (mElapsedTime > 0)
		{
			if (flag)
				buffer.append(", ");
			flag = true;
			buffer.append(MainMenu.mTitleTable.get(MainMenu.ELAPSEDTIME) + " " + opstring(mElapsedTimeOp) + " " + mElapsedTime + getElapsedTimeString(mElapsedTimeType));
            // Each elapsed-time bound is labelled with its own unit.
            if (mElapsedTime2 > 0)
                    buffer.append(" " + andOrString(mElapsedTimeAndOr) + " " +
                                            opstring(mElapsedTime2Op) + " " + mElapsedTime2 + getElapsedTimeString(mElapsedTime2Type));
       	}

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

		// The typed id text is shown in place of the number when present.
		if (mBugId != -1)
		{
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
			// Parent ids are shown through Project.getUniqueProjectId, while getBuiltinString
			// prints the raw number.
			buffer.append(MainMenu.mTitleTable.get(MainMenu.PARENT) + " " + opstring(mParentOp) + " " + Project.getUniqueProjectId(mParent, mContextId));
			if (mParent2 != -1)
			{
				buffer.append(" " + andOrString(mParentAndOr) + " " + opstring(mParent2Op) + " " + Project.getUniqueProjectId(mParent2, mContextId));
			}
		}
		if (mUserFields != null)
		{
			// A profile for this context is built when none is given, so user-field formatting
			// always has one.
			UserProfile profileuf = profile;
			if (profile == null)
				profileuf = new UserProfile(mContextId);
			Enumeration keys = mUserFields.keys();
			while (keys.hasMoreElements())
			{
				// The flag is threaded through each call so separators appear only between parts.
				flag = toStringUserField(profileuf, keys.nextElement(), buffer, flag);
			}
		}
		return buffer.toString();
	}

  /**
   * Passes no forward page, so the clear and edit links are included.
   */
  public String toHtmlString(Request r) {
    return toHtmlString("", r);
  }

  /**
   * Re-parses toString output into two-cell table rows, one per "name = value" part, using the
   * same opening tag for both cells. Example: "A = [x, y]" gives one row labelled "A" whose value
   * is "x<br> y".
   */
  public String toHtmlTableString(UserProfile userp, String tdfields) {
    StringBuffer bfx = new StringBuffer();
    String s = toString(userp);
    int state = 0;
    int i = 0;
    int maxi = s.length();
    String name = "";
    String value = "";

    String newtdfields = "<td>";
    if ((tdfields != null) && (tdfields != "")) {
      newtdfields = new StringBuffer().append("<td ").append(tdfields).append(">").toString();
    }
    String tdlabel = newtdfields;
    String tdvalue = newtdfields;

    // States: 0 skips spaces before a name, 1 collects the name up to "=", 2 skips spaces and
    // starts a plain value or a "[" list, 3 collects a plain value until ",", 4 collects a list
    // until "]" turning commas into <br>, and 5 skips to the comma after a list. A part with no
    // "=" keeps adding to the name.
    while (i < maxi) {
      char c = s.charAt(i);
      switch (state)
      {
      case 0:
        if (c != ' ') {
          name = new StringBuffer().append(name).append(c).toString();
          state = 1;
        }
        break;
      case 1:
        if (c == '=') {
          name = name.trim();
          state = 2;
        } else {
          name = new StringBuffer().append(name).append(c).toString();
        }
        break;
      case 2:
        if (c == ' ') {
          break;
        }
        if (c == '[') {
          state = 4;
          break;
        }

        value = new StringBuffer().append(value).append(c).toString();
        state = 3;
        break;
      case 3:
        if (c == ',') {
          bfx.append(
            new StringBuffer().append("<tr>")
            .append(tdlabel).append(name).append("</td>")
            .append(tdvalue).append(value.trim()).append("</td></tr>")
            .toString());

          name = "";
          value = "";
          state = 0;
        } else {
          value = new StringBuffer().append(value).append(c).toString();
        }
        break;
      case 4:
        if (c == ']') {
          bfx.append(
            new StringBuffer().append("<tr>")
            .append(tdlabel).append(name).append("</td>")
            .append(tdvalue).append(value.trim()).append("</td></tr>")
            .toString());

          name = "";
          value = "";
          state = 5;
        } else if (c == ',') {
          value = new StringBuffer().append(value).append("<br>").toString();
        } else {
          value = new StringBuffer().append(value).append(c).toString();
        }break;
      case 5:
        if (c == ',') {
          state = 0;
        }break;
      }
      i++;
    }

    name = name.trim();
    value = value.trim();
    // Flushes the last part, which has no trailing comma to end it.
    if ((name != "") || (value != "")) {
      bfx.append(new StringBuffer().append("<tr>").append(tdlabel).append(name).append("</td>").append(tdvalue).append(value).append("</td></tr>")
        .toString());
    }

    return bfx.toString();
  }

  /**
   * Builds one two-cell row for a single report column. Columns 1 to 99 are built-in fields
   * described by getBuiltinString and split at their operator; columns of 100 and above are user
   * fields described by toStringUserField. When a user field has no criterion, its name alone is
   * shown and the value cell reads "ALL"; nothing is written when no name is found.
   */
  public String getHtmlTableRow(UserProfile userp, String tdfields, Double column)
  {
    StringBuffer bfx = new StringBuffer();
    String name = null;
    String value = null;

    if (column != null) {
      int col = column.intValue();
      // Built-in text is split at the first listed operator found after position 0, e.g. "Status =
      // [Open]" gives "Status" and "[Open]".
      if ((0 < col) && (col < 100)) {
        String x = getBuiltinString(userp, new Integer(col), "<br>");
        if (x.length() > 0) {
          int len = 3;
          int pos = x.indexOf(" = ");
          if (pos <= 0)
            pos = x.indexOf(" ~ ");
          if (pos <= 0)
            pos = x.indexOf(" < ");
          if (pos <= 0)
            pos = x.indexOf(" <= ");
          if (pos <= 0)
            pos = x.indexOf(" = ");
          if (pos <= 0)
            pos = x.indexOf(" >= ");
          if (pos <= 0)
            pos = x.indexOf(" > ");
          if (pos > 0) {
            name = x.substring(0, pos);
            value = x.substring(pos + len);
          }
        }
      }
      else if (100 <= col) {
        StringBuffer s = new StringBuffer();
        // The column is a Double such as 112.0 or 112.3; dropping the first character of its text
        // gives 12.0 or 12.3, the form toStringUserField expects. If that parse fails, the column
        // minus 100 is used.
        Double fieldnum = new Double(column.intValue() - 100);
        try {
          String temp = column.toString().substring(1);
          fieldnum = Double.valueOf(temp);
        }
        catch (Exception ex) {
        }
        toStringUserField(userp, fieldnum, s, false, "<br>");
        if (s.length() > 0) {
          int len = 3;
          int pos = s.indexOf(" = ");
          // " = " splits name from value; for other operators the value keeps the operator, e.g.
          // "Cost < 5" gives value "< 5".
          if (pos > 0) {
            name = s.substring(0, pos);
            value = s.substring(pos + len);
          } else {
            pos = s.indexOf(" < ");
            if (pos < 0) {
              pos = s.indexOf(" <= ");
            }
            if (pos < 0) {
              pos = s.indexOf(" >= ");
            }
            if (pos < 0) {
              pos = s.indexOf(" != ");
            }
            if (pos > 0) {
              name = s.substring(0, pos);
              value = s.substring(pos + 1);
            } else {
              BugManager bm = ContextManager.getBugManager(this.mContextId);
              UserField uf = bm.getField(fieldnum.doubleValue());
              // Custom-field text has no operator; the field name is cut from the front and the
              // rest, less leading spaces, becomes the value.
              if ((uf != null) && (s.toString().startsWith(uf.mName))) {
                name = uf.mName;
                value = s.toString().substring(name.length()); while (value.length() > 0 && value.charAt(0) == ' ')
                  value = value.substring(1);
              }
            }
          }
        }
        else {
          BugManager bm = ContextManager.getBugManager(this.mContextId);
          UserField uf = bm.getField(fieldnum.intValue());
          if (uf != null)
          {
            // Type 11 fields have per-column headings chosen by the digits after the decimal
            // point, e.g. 12.3 asks for heading 3.
            if (uf.mType == 11) {
              try {
                String temp = new StringBuffer().append("").append(fieldnum.doubleValue()).toString();
                int pos = temp.indexOf(".");
                int id = Integer.parseInt(temp.substring(pos + 1));
                name = uf.customColumnHeading(userp, id);
              }
              catch (Exception ex)
              {
                ExceptionHandler.handleException(ex);
              }

            }
            else {
              name = uf.mName;
            }
          }
        }
      }
    }
    if ((name != null) && (name.length() > 0)) {
      bfx.append("<tr><td ");
      bfx.append(tdfields);
      bfx.append(">");
      bfx.append(name);
      bfx.append("</td><td ");
      bfx.append(tdfields);
      bfx.append(">");
      if ((value != null) && (value.length() > 0)) {
        // A value wrapped in brackets loses them, e.g. "[Open]" shows as "Open".
        if (value.charAt(value.length() - 1) == ']') {
          value = value.substring(0, value.length() - 1);
          if (value.charAt(0) == '[') {
            value = value.substring(1);
          }
        }
        bfx.append(value);
      } else {
        // No value means the field is not restricted.
        bfx.append("ALL");
      }
      bfx.append("</td></tr>");
    }

    return bfx.toString();
  }

    // Describes the filter condition of the builtin field selected by builtincode
    public String getBuiltinString(UserProfile up, Integer builtincode, String separator)
	{
		// Each branch starts with the field's title and operator even when the criterion is unset,
		// so getHtmlTableRow can still split it; codes not listed give "".
		StringBuffer sb = new StringBuffer();
		// Fixed at 1, so CURRENT_USER is always replaced with the login tag here.
		int currentGroupFlag = 1;

		if (builtincode.intValue() == 3) {
			sb.append(MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO) + " = ");
			if (mAssignedTo != null && mAssignedTo.size() > 0) {
				Vector dv = getVectorCopy(mAssignedTo);
				int currentindex = dv.indexOf("CURRENT_USER");
				if (currentindex != -1 && currentGroupFlag == 1)
					dv.setElementAt("<SUB login>",currentindex);

				// A separator prints each user followed by it inside brackets, the form report
				// cells use.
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
			if (mAssignedToGroup != null && mAssignedToGroup.size() > 0) {
				Vector dv = getVectorCopy(mAssignedToGroup);
				int currentindex = dv.indexOf("CURRENT_GROUP");
				if (currentindex != -1 && currentGroupFlag == 1 &&
					up != null && up.mLastRequest != null) {
					Vector v2 = (Vector) up.mLastRequest.mLongTerm.get("group");
					if (v2 != null)
						dv.setElementAt((v2.toString()).substring(1,(v2.toString()).length()-1),currentindex);
				}
				// Group criteria are appended after the user list with their own title prefix.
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
			// Explicit priority bounds follow the selected priorities with their own title prefix.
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
				String bsString = "" + mBugId;
				if (mBugIdString != null)
					bsString = mBugIdString;
				sb.append(opstring(mBugIdOp) + " " + bsString);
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
				// Parent ids print here as raw numbers.
				sb.append(opstring(mParentOp) + " " + mParent);
				if (mParent2 != -1) {
					sb.append(" " + andOrString(mParentAndOr) + " "
							  + opstring(mParent2Op) + " "
							  + mParent2);
				}
			}
		}
		return (sb.toString());
	}

  /**
   * Returns "--" when the filter has no name; names with neither placeholder are returned as
   * stored. Otherwise CURRENT_USER is replaced by the login tag and CURRENT_GROUP by the profile's
   * groups.
   */
  public String getFilterName(UserProfile profile) {
    String list = "--";

    if (mFilterName != null) {
      if (mFilterName.indexOf("CURRENT_USER") < 0
          && (mFilterName.indexOf("CURRENT_GROUP") < 0)) {
        list = mFilterName;
      } else {
        if (mFilterName.indexOf("CURRENT_USER") >= 0) {
          list = StringUtils.replaceAll(mFilterName, "CURRENT_USER", "<SUB login>");
        }
        if (mFilterName.indexOf("CURRENT_GROUP") >= 0 && profile != null) {
          // The groups list prints as "[a, b]", and its brackets are cut away.
          Vector groups = profile.getGroups();
          list = StringUtils.replaceAll(mFilterName, "CURRENT_GROUP",
              groups.toString().substring(1, groups.toString().length() - 1));
        }
      }
    }
    return list;

  }

  /**
   * This method returns a <b>description </b> of the filter for use in headers
   * and etc.
   * 
   * @param fPage the page to forward to; "FORDASHBOARD" or "NOLINK" suppress
   *          the clear and edit links.
   * @param request the request, used to get the user's profile for the
   *          <CURRENT_GROUP> tag for filter names.
   * 
   * @return an html string detailing this filter datatype
   */
  public String toHtmlString(String fPage, Request request) {
    String ret = "";
    boolean addClearLink = false;
    boolean doingDash = false;
    String title = "";
    String forwardPage = "";

    UserProfile profile = null;
    if (request != null) {
      profile = (UserProfile) request.mLongTerm.get("userProfile");
    }

    // The name is escaped for HTML, then the escaped login tag is turned back into a real tag so
    // substitution still works.
    title = escapeHtml(getFilterName(profile));
    title = StringUtils.replaceAll(title, escapeHtml("<SUB login>"), "<SUB login>");

    if (fPage != null && fPage.length() > 0) {
      if ("FORDASHBOARD".equals(fPage)) {
        doingDash = true;
      }

      // Dashboard and NOLINK pages get no clear or edit links, and the dashboard also gets no
      // closed-bug note.
      if (doingDash || "NOLINK".equals(fPage)) {
        addClearLink = true;
      }
      // The forward page is escaped before being put into link attributes.
      forwardPage = "&forwardPage=" + escapeHtml(fPage);
    }

    if (!mClear) {
      String skin = (String) ContextManager.getGlobalProperties(mContextId).get("skinNo");

      // Criteria text is escaped first, then only well-formed <SUB name> tags are turned back into
      // tags, so other angle brackets from criteria stay escaped.
      String filterText = restoreSubTags(escapeHtml(this.toString(profile)));

      // An active filter with no criteria still gets a label.
      if (filterText.length() == 0) {
        filterText = "<SUB sOpenFilter>";
      }

      if (BASICFILTERDEF) {
        return filterText;
      } else {
        // Skins 6 and 7, or no skin setting, use the boxed DIV layout; others use the inline
        // layout.
        if (skin == null || skin.equals("6") || skin.equals("7")) {

          if (title.length() > 0)
            title = title + " :";

          ret += "<DIV class=fitFilter><B><u>" + title + "</u> (" + filterText + ")</B> <br></DIV>";
        } else {
          ret += "<strong><u>" + title + "</u> <SUB sFilterOn></strong> : (" + filterText
              + ") <br>";
        }

        if (!addClearLink) {
          ret += "<A class=hidden HREF=\"<SUB URLADD>&page=com.other.MainMenu&action=clearFilter"
              + forwardPage
              + "\"><SUB sClearFilter></a>&nbsp;&nbsp;";
          ret += "<A class=hidden HREF=\"<SUB URLADD>&page=com.other.Filter&editCurrent=1"
              + forwardPage
              + "\"><SUB sEditFilter></a>&nbsp;&nbsp;";
        }
      }
    }

    // add a note that all children are being displayed
    String spanNote = "";
    // mShowChildren is a Boolean, so the null check comes before it is unboxed.
    if (profile != null && profile.mShowChildren != null && profile.mShowChildren)
      spanNote = " <SPAN class=fitFilter><SUB sShowingAllChildren></SPAN>";

    // if status filter is not null and is not empty, don't show the open/close
    // links regardless.
    String compare = HttpHandler.subst("<SUB sHiddenComparison>", request,
        ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.STRINGS));
    // The closed-bug note or toggle link appears only when a hidden comparison is configured and
    // the filter has no status criterion.
    if (!compare.equals("") && (mStatus == null || mStatus.isEmpty())) {
      if (!mHideClosed) {
        if (addClearLink) {
          if (!doingDash)
            ret += "<SUB sHiddenComparison> <SUB sBugsDisplayed>"
                + spanNote;
        } else {
          ret += "<A class=hidden HREF=\"<SUB URLADD>&page=com.other.MainMenu&toggleClosed=1"
              + forwardPage
              + "\"><SUB sFilterClosedDisplayed></a> "
              + spanNote;
        }
      } else {
        if (addClearLink) {
          if (!doingDash)
            ret += "<SUB sHiddenComparison> <SUB sBugsHidden>"
                + spanNote;
        } else {
          ret += "<A class=hidden HREF=\"<SUB URLADD>&page=com.other.MainMenu&toggleClosed=1"
              + forwardPage
              + "\"><SUB sFilterClosedHidden></a> "
              + spanNote;

        }
      }
    }

    return ret;
  }

  /**
   * Null gives "". The five characters that matter in text and in quoted attributes are replaced,
   * so a<b becomes a&lt;b.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Turns escaped substitution tags made of letters and digits back into tags.
   */
  private static String restoreSubTags(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    int pos = 0;
    int start;
    // Example: "&lt;SUB sFilterOn&gt;" becomes "<SUB sFilterOn>", but "&lt;SUB a b&gt;" stays
    // escaped because the name contains a space, and scanning resumes just after "&lt;SUB ". An
    // unclosed tag stops the scan and the rest is copied unchanged.
    while ((start = s.indexOf("&lt;SUB ", pos)) >= 0) {
      int end = s.indexOf("&gt;", start);
      if (end < 0) {
        break;
      }
      // 8 is the length of "&lt;SUB " and 4 that of "&gt;".
      String name = s.substring(start + 8, end);
      boolean word = name.length() > 0;
      for (int i = 0; i < name.length(); i++) {
        if (!Character.isLetterOrDigit(name.charAt(i))) {
          word = false;
        }
      }
      sb.append(s.substring(pos, start));
      if (word) {
        sb.append("<SUB ").append(name).append(">");
        pos = end + 4;
      } else {
        sb.append("&lt;SUB ");
        pos = start + 8;
      }
    }
    sb.append(s.substring(pos));
    return sb.toString();
  }

  /**
   * This static method checks the following situations where security bypass can
   * happen. It's essentially for those times when the user needs to see the bug
   * in question otherwise.
   * <ul>
   * <li>The user is assigned to the bug.
   * <li>The user entered the bug.
   * <li>The user is in the notify list of the bug
   * <li>The assigned user is in one of the user's bypass groups
   * <li>The submitter is in one of the user's bypass groups
   * </ul>
   * 
   * @param request the request holding the user's session
   * @param struct the bug to check
   * @return true if we should skip security checks, false if not
   */
  public static boolean checkSecurityBypass(Request request, BugStruct struct) {
    // The session profile is used when present; otherwise the login's profile is looked up, and a
    // failed lookup leaves it null so only the group-based checks can pass.
    UserProfile profile = (UserProfile) request.mLongTerm.get("userProfile");
    if (profile == null) {
      try {
        profile = ContextManager.getBugManager(request).getUserProfile(
            (String) request.mLongTerm.get("login"));
      } catch (Exception ex) {
      }
    }

    // With PASSIT set, a hookup may set PassitBypass to "TRUE" in the request to grant the bypass
    // at once.
    if (ServerConstants.PASSIT) {
      HookupManager.getInstance().callHookup("com.other.FilterStruct.securityBypass", request,
          struct);
      if ("TRUE".equals(request.mCurrent.get("PassitBypass"))) {
        return true;
      }
    }

    Vector groupobjs = (Vector) request.mLongTerm.get("group");
    // Group names from the session become Group objects whose flags are merged: any group granting
    // a personal bypass turns it on, and group-based bypasses collect the names of the granting
    // groups.
    groupobjs = Group.getGroupsFromGroupNames(request, groupobjs);

    boolean sb = false;
    boolean seb = false;
    boolean snl = false;
    Vector sbg = new Vector();
    Vector sbeb = new Vector();
    for (int i = 0; i < groupobjs.size(); i++) {
      Group g = (Group) groupobjs.elementAt(i);
      if (g.mSecurityBypassAssignedTo) {
        sb = true;
      }
      if (g.mSecurityBypassEnteredBy) {
        seb = true;
      }
      if (g.mSecurityBypassNotifyList) {
        snl = true;
      }
      if (g.mSecurityBypassAssignedToGroup) {
        sbg.addElement(g.mGroupName);
      }
      if (g.mSecurityBypassEnteredByGroup) {
        sbeb.addElement(g.mGroupName);
      }
    }

    Hashtable context = ContextManager.getGlobalProperties(request);

    if (profile != null) {
      // Each personal check passes when the context property is set or a group grants it;
      // notify-list membership is tested on the comma-separated list.
      if (((context.get("enableSecurityBypass") != null) || sb)
          && (struct.mCurrentAssignedTo.equals(profile.mLoginId))) {
        return true;
      }

      if (((context.get("enableSecurityBypassEnteredBy") != null) || seb)
          && struct.mEnteredBy.equals(profile.mLoginId))
        return true;

      if (((context.get("enableSecurityBypassNotify") != null) || snl)
          && Util.listContains(struct.mNotifyList, profile.mLoginId, ","))
        return true;
    }

    // Group-based bypass: the assignee, or below it the submitter, must belong to one of the
    // bypass groups collected from the requesting user's groups.
    if (!sbg.isEmpty()) {
      UserProfile at = ContextManager.getBugManager(request).getUserProfile(
          struct.mCurrentAssignedTo);
      if (at != null) {
        Vector g = at.getGroups();
        for (int i = 0; i < g.size(); i++) {
          if (sbg.contains(g.elementAt(i))) {
            return true;
          }
        }
      }
    }

    if (!sbeb.isEmpty()) {
      UserProfile eb = ContextManager.getBugManager(request).getUserProfile(struct.mEnteredBy);
      if (eb != null) {
        Vector g = eb.getGroups();
        for (int i = 0; i < g.size(); i++) {
          if (sbeb.contains(g.elementAt(i))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * This method allows the comparison of two filters
   * 
   * @return true if both filters are the same, false if not.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof FilterStruct))
      return false;
    FilterStruct filter = (FilterStruct) obj;

    // Compares only a subset of fields; second bounds, last-modified dates, group lists and user
    // fields, among others, do not affect the result.
    if (mSystemFilter != filter.mSystemFilter)
      return false;
    if (mBugId != filter.mBugId)
      return false;
    if (!equalsNullSafe(mSpNotNull, filter.mSpNotNull))
      return false;
    if (!equalsNullSafe(mSpNull, filter.mSpNull))
      return false;
    if (!equalsNullSafe(mAssignedTo, filter.mAssignedTo))
      return false;
    if (!equalsNullSafe(mLastModifiedBy, filter.mLastModifiedBy))
      return false;
    if (!equalsNullSafe(mEnteredBy, filter.mEnteredBy))
      return false;
    if (!equalsNullSafe(mStatus, filter.mStatus))
      return false;
    if (!equalsNullSafe(mSubject, filter.mSubject))
      return false;
    if (!equalsNullSafe(mBody, filter.mBody))
      return false;
    if (!equalsNullSafe(mSearchString, filter.mSearchString))
      return false;
    if (!equalsNullSafe(mSearchField, filter.mSearchField))
      return false;
    if (mSearchOr != filter.mSearchOr)
      return false;
    if (mSearchCaseSensitive != filter.mSearchCaseSensitive)
      return false;
    if (!equalsNullSafe(mProject, filter.mProject))
      return false;
    if (!equalsNullSafe(mArea, filter.mArea))
      return false;
    if (!equalsNullSafe(mPriorityFlow, filter.mPriorityFlow))
      return false;
    if (!equalsNullSafe(mEnvironment, filter.mEnvironment))
      return false;
    if (!equalsNullSafe(mVersion, filter.mVersion))
      return false;
    if (!equalsNullSafe(mDateEntered, filter.mDateEntered))
      return false;
    if (mDateEnteredOp != filter.mDateEnteredOp)
      return false;
    if (mPriority != filter.mPriority)
      return false;
    if (mPriorityOp != filter.mPriorityOp)
      return false;
    if (!equalsNullSafe(mRequestedDueDate, filter.mRequestedDueDate))
      return false;
    if (!equalsNullSafe(mActualCompletionDate, filter.mActualCompletionDate))
      return false;
    if (mActualCompletionDateOp != filter.mActualCompletionDateOp)
      return false;
    if (mRequestedDueDateOp != filter.mRequestedDueDateOp)
      return false;
    if (mActualHours != filter.mActualHours)
      return false;
    if (mEstimatedHours != filter.mEstimatedHours)
      return false;
    if (mParent != filter.mParent)
      return false;
    if (mHideClosed != filter.mHideClosed)
      return false;
    if (mClear != filter.mClear)
      return false;
    return true;
  }

  /**
   * Two nulls are equal and a null never equals a non-null; otherwise the first object's equals
   * decides, so Vectors compare element by element in order.
   */
  private boolean equalsNullSafe(Object o1, Object o2) {
    if (o1 == null) {
      if (o2 == null) {
        return true;
      } else {
        return false;
      }
    } else {
      return o1.equals(o2);
    }
  }

  private int hashCodeNullSafe(Object o1) {
    if (o1 == null) {
      return 0;
    } else {
      return o1.hashCode();
    }
  }

  /**
   * Allows the hash code to be comparable between filters.
   */
  public int hashCode() {
    // Sums per-field hashes, adding ints and longs directly and truncating doubles, so the same
    // values in different fields give the same code. The long ids are narrowed to int by the
    // compound assignment.
    int code = 0;
    code += hashCodeNullSafe(mSpNotNull);
    code += hashCodeNullSafe(mSpNull);
    code += hashCodeNullSafe(mSpFieldChanged);
    code += hashCodeNullSafe(mSpFieldUnchanged);
    code += new Boolean(mSpHasChildren).hashCode();
    code += hashCodeNullSafe(mAssignedTo);
    code += hashCodeNullSafe(mLastModifiedBy);
    code += hashCodeNullSafe(mEnteredBy);
    code += hashCodeNullSafe(mStatus);
    code += hashCodeNullSafe(mSubject);
    code += hashCodeNullSafe(mBody);
    code += hashCodeNullSafe(mSearchString);
    code += hashCodeNullSafe(mSearchField);
    code += hashCodeNullSafe(mProject);
    code += hashCodeNullSafe(mArea);
    code += hashCodeNullSafe(mEnvironment);
    code += hashCodeNullSafe(mVersion);
    code += mPriority;
    code += mPriorityOp;
    code += hashCodeNullSafe(mDateEntered);
    code += mDateEnteredOp;
    code += hashCodeNullSafe(mDateLastModified);
    code += mDateLastModifiedOp;
    code += mElapsedTime;
    code += mElapsedTimeOp;
    code += hashCodeNullSafe(mRank);
    code += hashCodeNullSafe(mRank2);
    code += hashCodeNullSafe(mNotifyListSearch);
    code += hashCodeNullSafe(mAttachments);
    code += mRejectedCount;
    code += mRejectedCountOp;
    code += hashCodeNullSafe(mActualCompletionDate);
    code += mActualCompletionDateOp;
    code += hashCodeNullSafe(mRequestedDueDate);
    code += mRequestedDueDateOp;
    code += mBugId;
    code += mParent;
    code += (int) mPercentComplete;
    code += (int) mEstimatedHours;
    code += (int) mActualHours;
    if (mHideClosed) {
      code += 1953;
    }
    if (mClear) {
      code += 21345;
    }
    return code;
  }

  /**
   * Gives the HTML description with no forward page, links included.
   */
  public String toString() {
    return toHtmlString(null);
  }

  /**
   * Copies a table one level per value: Vectors are cloned shallowly, nested Hashtables
   * recursively, and all other values and every key are shared.
   */
  public static Hashtable deepHashClone(Hashtable hash) {
    Hashtable newHash = new Hashtable();

    Enumeration keys = hash.keys();
    while (keys.hasMoreElements()) {
      Object o = keys.nextElement();
      Object value = hash.get(o);
      Object newObject = null;
      if (value instanceof Vector) {
        newObject = ((Vector) value).clone();
      } else if (value instanceof Hashtable) {
        newObject = deepHashClone((Hashtable) value);
      }

      if (newObject == null) {
        newHash.put(o, value);
      } else {
        newHash.put(o, newObject);
      }
    }

    return newHash;
  }

  /**
   * Starts from Object.clone's field-by-field copy, then replaces most Vectors, the user-field
   * table and the profile with copies, so edits to the clone's lists leave the original alone.
   * Lists not replaced below, such as the system-filter visibility lists and the package-private
   * search-field lists, are shared with the original, as are mCustomFS and mBugHelper.
   */
  public Object clone() throws CloneNotSupportedException {
    FilterStruct ret = (FilterStruct) super.clone();

    if (mAddWords != null) {
      ret.mAddWords = (Vector) mAddWords.clone();
    }
    if (mArea != null) {
      ret.mArea = (Vector) mArea.clone();
    }
    if (mAssignedTo != null) {
      ret.mAssignedTo = (Vector) mAssignedTo.clone();
    }
    if (mAssignedToGroup != null) {
      ret.mAssignedToGroup = (Vector) mAssignedToGroup.clone();
    }
    if (mBugList != null) {
      ret.mBugList = (Vector) mBugList.clone();
    }
    if (mEnteredBy != null) {
      ret.mEnteredBy = (Vector) mEnteredBy.clone();
    }
    if (mEnteredByGroup != null) {
      ret.mEnteredByGroup = (Vector) mEnteredByGroup.clone();
    }
    if (mEnvironment != null) {
      ret.mEnvironment = (Vector) mEnvironment.clone();
    }
    if (mLastModifiedBy != null) {
      ret.mLastModifiedBy = (Vector) mLastModifiedBy.clone();
    }
    if (mLastModifiedByGroup != null) {
      ret.mLastModifiedByGroup = (Vector) mLastModifiedByGroup.clone();
    }
    if (mProject != null) {
      ret.mProject = (Vector) mProject.clone();
    }

    if (mPriorityFlow != null) {
      ret.mPriorityFlow = (Vector) mPriorityFlow.clone();
    }

    if (mSearchField != null) {
      ret.mSearchField = (Vector) mSearchField.clone();
    }
    if (mSortFields != null) {
      ret.mSortFields = (Vector) mSortFields.clone();
    }
    if (mSortOrder != null) {
      ret.mSortOrder = (Vector) mSortOrder.clone();
    }
    if (mSpFieldChanged != null) {
      ret.mSpFieldChanged = (Vector) mSpFieldChanged.clone();
    }
    if (mSpFieldUnchanged != null) {
      ret.mSpFieldUnchanged = (Vector) mSpFieldUnchanged.clone();
    }
    if (mSpNotNull != null) {
      ret.mSpNotNull = (Vector) mSpNotNull.clone();
    }
    if (mSpNull != null) {
      ret.mSpNull = (Vector) mSpNull.clone();
    }
    if (mStatus != null) {
      ret.mStatus = (Vector) mStatus.clone();
    }
    if (mSubWords != null) {
      ret.mSubWords = (Vector) mSubWords.clone();
    }
    if (mUserFields != null) {
      ret.mUserFields = deepHashClone(mUserFields);
    }
    if (mUserProfile != null) {
      ret.mUserProfile = (UserProfile) mUserProfile.clone();
    }

    return ret;
  }

  /**
   * Merges fs's workflow, person, status, project and priority-flow lists and its user fields into
   * orig through WorkflowStruct, changing orig in place and returning it; other criteria of fs are
   * not used.
   */
  public static FilterStruct combineWfFields(final FilterStruct orig, final FilterStruct fs)
      throws Exception {
    orig.mSpNull = WorkflowStruct.combineVectors(orig.mSpNull, fs.mSpNull);
    orig.mSpNotNull = WorkflowStruct.combineVectors(orig.mSpNotNull, fs.mSpNotNull);
    orig.mSpFieldChanged = WorkflowStruct.combineVectors(orig.mSpFieldChanged, fs.mSpFieldChanged);
    orig.mSpFieldUnchanged = WorkflowStruct.combineVectors(orig.mSpFieldUnchanged,
        fs.mSpFieldUnchanged);
    orig.mAssignedTo = WorkflowStruct.combineVectors(orig.mAssignedTo, fs.mAssignedTo);
    orig.mAssignedToGroup = WorkflowStruct.combineVectors(orig.mAssignedToGroup,
        fs.mAssignedToGroup);
    orig.mLastModifiedBy = WorkflowStruct.combineVectors(orig.mLastModifiedBy, fs.mLastModifiedBy);
    orig.mLastModifiedByGroup = WorkflowStruct.combineVectors(orig.mLastModifiedByGroup,
        fs.mLastModifiedByGroup);
    orig.mEnteredBy = WorkflowStruct.combineVectors(orig.mEnteredBy, fs.mEnteredBy);
    orig.mEnteredByGroup = WorkflowStruct.combineVectors(orig.mEnteredByGroup, fs.mEnteredByGroup);
    orig.mStatus = WorkflowStruct.combineVectors(orig.mStatus, fs.mStatus);
    orig.mProject = WorkflowStruct.combineVectors(orig.mProject, fs.mProject);
    orig.mPriorityFlow = WorkflowStruct.combineVectors(orig.mPriorityFlow, fs.mPriorityFlow);
    orig.mUserFields = WorkflowStruct.combineHashes(orig.mUserFields, fs.mUserFields);

    return orig;
  }

  /**
   * Prints two equality checks: two new filters compare equal, then status lists ["Closed"] and
   * ["Closed", "Open"] make them unequal, showing that list criteria compare in full.
   */
  public static void main(String args[]) {
    FilterStruct filter1 = new FilterStruct(0);
    FilterStruct filter2 = new FilterStruct(0);

    System.err.println("1: " + filter1.equals(filter2));

    filter1.mStatus = new Vector();
    filter1.mStatus.addElement("Closed");

    filter2.mStatus = new Vector();
    filter2.mStatus.addElement("Closed");
    filter2.mStatus.addElement("Open");

    System.err.println("1: " + filter1.equals(filter2));
  }
}
