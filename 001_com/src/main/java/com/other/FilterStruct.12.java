package com.other;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a container class for the filtering mechanisms of the application. It
 * currently holds information that is used in both filter viewing as well as
 * filter updating.
 */
public class FilterStruct implements Cloneable {

  /**
   * Workflow field values that must be null in order for them to match this
   * filter.
   */
  public Vector mSpNull = null;
  /**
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
  /**
   * True for displaying child bugs under parent bugs, false for not.
   */
  public boolean mSpHasChildren = false;
  /**
   * The id (assigned when loaded) for the context this filter is associated to.
   */
  public int mContextId = -1;

  /**
   * True if this is a system filter (only used in filter list)
   */
  public boolean mSystemFilter = false;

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

  /**
   * The priority to compare against, -1 by default.
   */
  public int mPriority = -1;

  /**
   * The priority operator to compare
   */
  public int mPriorityOp = -1;

  /**
   * The entered date is compared against this date. Null if it doesn't check.
   */
  public RelativeDate mDateEntered = null;

  /**
   * The date entered operator to compare
   */
  public int mDateEnteredOp = -1;

  /**
   * The last modified date is compared against this date. Null if it doesn't
   * check.
   */
  public RelativeDate mDateLastModified = null;

  /**
   * The date last modified operator to compare
   */
  public int mDateLastModifiedOp = -1;

  /**
   * Elapsed time to compare against.
   */
  public int mElapsedTime = 0;

  /**
   * Elapsed time operator to compare against.
   */
  public int mElapsedTimeOp = -1;

  /**
   * The rank is used to limit the bugs view to a certain range
   */
  public Double mRank = null;

  /**
   * If specified, the second rank attribute is used to specify a range
   */
  public Double mRank2 = null;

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
   * Rejected count operator.
   */
  public int mRejectedCountOp = -1;

  /**
   * Bug identifier to compare against, -1 by default.
   */
  public long mBugId = -1;

  /**
   * True if closed bugs should be hidden, false if closed bugs should be
   * allowed to display.
   */
  public boolean mHideClosed = true;

  /**
   * The actual completion date is compared against this date.
   */
  public RelativeDate mActualCompletionDate = null;

  /**
   * The actual completion date operator to compare against.
   */
  public int mActualCompletionDateOp = -1;

  /**
   * The requested due date is compared against this date.
   */
  public RelativeDate mRequestedDueDate = null;

  /**
   * The requested due date operator to compare against.
   */
  public int mRequestedDueDateOp = -1;

  /**
   * The actual hours is compared against this time.
   */
  public double mActualHours = 0.0;

  /**
   * The estimated hours is compared against this time.
   */
  public double mEstimatedHours = 0.0;

  /**
   * Bug ID set to indicate which bug all children must have as their parent to
   * display.
   */
  public long mParent = -1;

  /**
   * The percent complete to compare against.
   */
  public double mPercentComplete = 0.0;

  /**
   * The string that the body field must contain in order to match, null if the
   * filter does not check this field
   */
  public String mBody = null;

  /**
   * The search string (used with the mSearchField).
   */
  public String mSearchString = null;

  /**
   * These vector contains the fields to search within in order for it to
   * display.
   */
  public Vector mSearchField = null;

  /**
   * True for case sensitive searches, false for case insensitive.
   */
  public boolean mSearchCaseSensitive = false;

  /**
   * True for a logical "OR" for keywords; false for a logical "AND" for
   * keywords.
   */
  public boolean mSearchOr = false;

  /**
   * Additional search words.
   */
  public Vector mAddWords = null;

  /**
   * Subtractive search words.
   */
  public Vector mSubWords = null;

  /**
   * A reference to the user's profile.
   */
  public UserProfile mUserProfile = null;

  /**
   * List of SortFields
   */
  public Vector mSortFields = null;

  /**
   * List of Ints. 1 == ASC, 2 == DESC.
   */
  public Vector mSortOrder = null;

  /**
   * This is a list to be used if the filter is not applied to viewing from a
   * list
   */
  public Vector mBugList = null;

  /**
   * UDF data... hashtable keyed on the fieldname, stored value is the value of
   * the UDF, of the same type used in the database
   */
  public Hashtable mUserFields = null;

  /**
   * Userdefined filter name
   */
  public String mFilterName = null;

  /**
   * If true, this filter is a clear filter. If false, this filter is active and
   * should be used in bug viewings.
   */
  public boolean mClear = true;

  /**
   * When true, toHtmlString returns only the plain filter description.
   */
  public static boolean BASICFILTERDEF = false;

  /**
   * Returns "--" when no name is set. Names holding CURRENT_USER or CURRENT_GROUP get those tokens
   * replaced for display.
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
        // With both tags present and a profile given, this replace starts again from mFilterName,
        // so the result is the group substitution alone. Without a profile, a name holding only
        // CURRENT_GROUP stays "--".
        if (mFilterName.indexOf("CURRENT_GROUP") >= 0 && profile != null) {
          Vector groups = profile.getGroups();
          // Vector.toString gives "[dev, qa]", and stripping the first and last character leaves
          // "dev, qa".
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
      // profile stays null when there is no request. In that case CURRENT_GROUP names are not
      // expanded and no children note is added.
      profile = (UserProfile) request.mLongTerm.get("userProfile");
    }

    title = escapeHtml(getFilterName(profile));
    // Escaping turned the "<SUB login>" tag from getFilterName into entities, so it is restored
    // here to let the later substitution still see it. This must run after escapeHtml, or the tag
    // is shown literally instead of being replaced.
    title = StringUtils.replaceAll(title, escapeHtml("<SUB login>"), "<SUB login>");

    if (fPage != null && fPage.length() > 0) {
      if ("FORDASHBOARD".equals(fPage)) {
        doingDash = true;
      }

      // Here addClearLink being true means the clear and edit links are left out. On the dashboard
      // the hidden/displayed text is left out as well.
      if (doingDash || "NOLINK".equals(fPage)) {
        addClearLink = true;
      }
      // fPage goes into an href attribute, so it is escaped as well.
      forwardPage = "&forwardPage=" + escapeHtml(fPage);
    }

    if (!mClear) {
      String skin = (String) ContextManager.getGlobalProperties(mContextId).get("skinNo");

      String filterText = this.toString(profile);

      // An active filter with no description is shown as the open-filter placeholder, never as
      // empty parentheses.
      if (filterText.length() == 0) {
        filterText = "<SUB sOpenFilter>";
      }

      // Returns before the open/closed toggle is added, so with BASICFILTERDEF set the result is
      // only the filter text.
      if (BASICFILTERDEF) {
        return filterText;
      } else {
        // A null skin, or skin "6" or "7", uses the DIV layout. Any other skin uses the inline
        // strong layout.
        if (skin == null || skin.equals("6") || skin.equals("7")) {

          if (title.length() > 0)
            title = title + " :";

          ret += "<DIV class=fitFilter><B><u>" + title + "</u> (" + filterText + ")</B> <br></DIV>";
        } else {
          ret += "<strong><u>" + title + "</u> <SUB sFilterOn></strong> : (" + filterText
              + ") <br>";
        }

        // The clear and edit links carry forwardPage, so after the action the user goes back to
        // the calling page.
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
    // The note is appended only to the open/closed text below, so it does not appear when that
    // text is skipped.
    if (profile != null && profile.mShowChildren != null && profile.mShowChildren)
      spanNote = " <SPAN class=fitFilter><SUB sShowingAllChildren></SPAN>";

    // if status filter is not null and is not empty, don't show the open/close
    // links regardless.
    String compare = HttpHandler.subst("<SUB sHiddenComparison>", request,
        ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.STRINGS));
    // The open/closed note or toggle is added only when the substituted comparison string is
    // non-empty and the filter does not already pick statuses. This applies even when mClear is
    // true.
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
    // Returns true as soon as any one bypass applies. The direct login checks come before the
    // checks that need extra profile lookups.
    UserProfile profile = (UserProfile) request.mLongTerm.get("userProfile");
    if (profile == null) {
      // If no profile is cached in the session, it is loaded by login. Any exception is dropped,
      // so profile can still be null afterwards.
      try {
        profile = ContextManager.getBugManager(request).getUserProfile(
            (String) request.mLongTerm.get("login"));
      } catch (Exception ex) {
      }
    }

    if (ServerConstants.PASSIT) {
      HookupManager.getInstance().callHookup("com.other.FilterStruct.securityBypass", request,
          struct);
      // This is read only after the hookup call, so the hookup gets the chance to set PassitBypass
      // for this request.
      if ("TRUE".equals(request.mCurrent.get("PassitBypass"))) {
        return true;
      }
    }

    Vector groupobjs = (Vector) request.mLongTerm.get("group");
    groupobjs = Group.getGroupsFromGroupNames(request, groupobjs);

    boolean sb = false;
    boolean seb = false;
    boolean snl = false;
    Vector sbg = new Vector();
    Vector sbeb = new Vector();
    // Flags are OR-ed across all of the user's groups, so one group with a bypass flag is enough.
    // The group-based bypasses collect group names instead of a flag.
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

    // The context flags turn each check on for every user, whatever their groups. Each check also
    // needs the user's own login to match a field on the bug, so without a profile only the group
    // checks further down can return true.
    if (profile != null) {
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

    // The group checks run even when no profile was found. They look up the assignee's profile and
    // return true if any of the assignee's groups is one the user's groups named for bypass.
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
    // Only the fields listed here decide equality. Changing mRank, the sort fields or mUserFields
    // leaves two filters equal.
    FilterStruct filter = (FilterStruct) obj;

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
    // Vector.equals depends on order, so ["Open","Closed"] and ["Closed","Open"] count as
    // different filters.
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
    // Hours are compared exactly as doubles.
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
   * Two nulls are equal. A null and a non-null value are never equal.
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
    // The field hashes are summed, so the order of the additions does not matter, and overflow
    // wraps silently.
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
    // += casts the long to int, so only its low 32 bits count. The casts below truncate doubles,
    // so 2.9 hours adds 2.
    code += mBugId;
    code += mParent;
    code += (int) mPercentComplete;
    code += (int) mEstimatedHours;
    code += (int) mActualHours;
    // Booleans add a fixed constant only when true.
    if (mHideClosed) {
      code += 1953;
    }
    if (mClear) {
      code += 21345;
    }
    return code;
  }

  public String toString() {
    return toHtmlString(null);
  }

  /**
   * Vector values are copied shallowly and Hashtable values are copied recursively. Any other
   * value, and every key, is shared with the source.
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

  public Object clone() throws CloneNotSupportedException {
    // super.clone copies primitives and shares references. The steps below give the copy its own
    // Vectors, so adding to or removing from a list on one filter does not change the other. The
    // elements themselves stay shared.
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
    // A nested Hashtable is cloned in depth, so a user field holding a Vector can be edited on the
    // copy on its own.
    if (mUserFields != null) {
      ret.mUserFields = deepHashClone(mUserFields);
    }
    if (mUserProfile != null) {
      ret.mUserProfile = (UserProfile) mUserProfile.clone();
    }

    return ret;
  }

  /**
   * orig is changed in place and returned. Fields not listed here keep the values orig already
   * had.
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
   * Prints equality for two default filters, then for two filters whose status lists differ.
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
