package com.other;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class FilterStruct implements Cloneable
{

    public boolean bugPass(BugStruct bugstruct, Request request, SimpleDateFormat simpledateformat)
    {
        // When a custom filter is set it decides alone, and none of the criteria below are
        // applied.
        if(getCustomFilterStruct() != null)
            return mCustomFS.bugPass(bugstruct, request, simpledateformat);
        // The helper is created once and kept on this filter.
        if(mHideClosed)
        {
            if(mBugHelper == null)
                mBugHelper = new ComparisonFilter();
            if(mBugHelper.matchesHiddenComparison(bugstruct, request))
                return false;
        }
        // Entries are Long ids, so a non-null empty list rejects every bug.
        if(mBugList != null)
        {
            Long bugIdKey = new Long(bugstruct.mId);
            if(!mBugList.contains(bugIdKey))
                return false;
        }
        // Ids are compared after Project.modUniqueId. An id string longer than 14 characters or
        // not starting with a digit is compared raw: "123" is reduced, "A7" or a 15-digit id is
        // not.
        if(mBugId != -1L || mBugIdString != null)
        {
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
            if(!complexFieldLongPass(bugId, filterId, mBugIdOp, filterId2, mBugId2Op, mBugIdAndOr))
                return false;
        } else
        if(mBugIdString != null)
            return false;
        if(mParent != -1L)
            if(!complexFieldLongPass(bugstruct.mParent, mParent, mParentOp, mParent2, mParent2Op, mParentAndOr))
                return false;
        // The literal "CURRENT_USER" stands for the login of the static reqGettingFilter, which
        // wins over the request argument. With both null the literal itself is compared. Any
        // single listed user matching is enough.
        if(mAssignedTo != null && mAssignedTo.size() > 0)
        {
            boolean found = false;
            String s = "";
            for(int j = 0; j < mAssignedTo.size(); j++)
            {
                Object user = mAssignedTo.elementAt(j);
                if(user.equals("CURRENT_USER") && reqGettingFilter != null)
                    user = reqGettingFilter.getAttribute("login");
                else
                if(user.equals("CURRENT_USER") && request != null)
                    user = request.getAttribute("login");
                if(user.equals(bugstruct.mCurrentAssignedTo))
                    found = true;
            }

            if(!found)
                return false;
        }
        BugManager bugmanager = BugManager.getInstance(mContextId);
        if(mAssignedToGroup != null && mAssignedToGroup.size() > 0)
        {
            boolean found = false;
            // Group lists match on the profile of the bug's current assignee.
            UserProfile profile = bugmanager.getUserProfile(bugstruct.mCurrentAssignedTo);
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
                if(user.equals("CURRENT_USER") && reqGettingFilter != null)
                    user = reqGettingFilter.getAttribute("login");
                else
                if(user.equals("CURRENT_USER") && request != null)
                    user = request.getAttribute("login");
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
                if(user.equals("CURRENT_USER") && reqGettingFilter != null)
                    user = reqGettingFilter.getAttribute("login");
                else
                if(user.equals("CURRENT_USER") && request != null)
                    user = request.getAttribute("login");
                // When the bug was entered under an address containing "@", a listed user also
                // matches if their profile email matches it.
                if(user.equals(bugstruct.mEnteredBy))
                    found = true;
                else
                if(bugstruct.mEnteredBy.indexOf("@") >= 0)
                {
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
        // Entries are compared with the priority as a decimal string, so they must be stored like
        // "3".
        if(mPriorityFlow != null && mPriorityFlow.size() > 0)
        {
            boolean found = false;
            for(int j = 0; j < mPriorityFlow.size(); j++)
            {
                Object priority = mPriorityFlow.elementAt(j);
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
        // Subject, version, notify list and attachment names are matched as case-insensitive
        // substrings.
        if(mSubject != null && mSubject.length() > 0)
        {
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
            int pos = bugstruct.mVersion.toUpperCase().indexOf(mVersion.toUpperCase());
            if(pos < 0)
                return false;
        }
        // This zone is used for every date criterion below, custom date fields included.
        TimeZone timezone = null;
        if(simpledateformat != null)
            timezone = simpledateformat.getTimeZone();
        else
            timezone = ModifyBug.getTimeZone(null);
        // Each numeric criterion is off at its default. Priority turns on from 0, but elapsed
        // time, rejected count, hours and percent need a first value above 0, so a first value of
        // 0 can never be filtered on.
        if(mPriority > -1)
            if(!complexFieldIntPass(bugstruct.mPriority, mPriority, mPriorityOp, mPriority2, mPriority2Op, mPriorityAndOr))
                return false;
        if(!checkDate(mDateEntered, mDateEntered2, mDateEnteredOp, mDateEntered2Op, mDateEnteredAndOr, bugstruct.mDateEntered, timezone))
            return false;
        if(!checkDate(mDateLastModified, mDateLastModified2, mDateLastModifiedOp, mDateLastModified2Op, mDateLastModifiedAndOr, bugstruct.mDateLastModified, timezone))
            return false;
        // Elapsed time is compared in seconds, with mElapsedTimeType and mElapsedTime2Type giving
        // the unit of each bound.
        if(mElapsedTime > 0)
        {
            long elapsedSeconds = BugManager.getElapsedTimeSeconds(bugstruct);
            if(!elapsedTimePass(elapsedSeconds, mElapsedTime, mElapsedTimeOp, mElapsedTime2, mElapsedTime2Op, mElapsedTimeAndOr, mElapsedTimeType, mElapsedTime2Type))
                return false;
        }
        if(mRank != null)
            if(!complexFieldDoublePass(bugstruct.getRank(), mRank, mRankOp, mRank2, mRank2Op, mRankAndOr))
                return false;
        if(mNotifyListSearch != null && mNotifyListSearch.length() > 0)
        {
            int pos = bugstruct.mNotifyList.toUpperCase().indexOf(mNotifyListSearch.toUpperCase());
            if(pos < 0)
                return false;
        }
        // A bug with no attachments fails this criterion.
        if(mAttachments != null && mAttachments.length() > 0)
        {
            boolean found = false;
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
        if(mRejectedCount > 0)
            if(!complexFieldIntPass(bugstruct.mRejectedCount, mRejectedCount, mRejectedCountOp, mRejectedCount2, mRejectedCount2Op, mRejectedCountAndOr))
                return false;
        if(!checkDate(mRequestedDueDate, mRequestedDueDate2, mRequestedDueDateOp, mRequestedDueDate2Op, mRequestedDueDateAndOr, bugstruct.mRequestedDueDate, timezone))
            return false;
        if(!checkDate(mActualCompletionDate, mActualCompletionDate2, mActualCompletionDateOp, mActualCompletionDate2Op, mActualCompletionDateAndOr, bugstruct.mActualCompletionDate, timezone))
            return false;
        if(mActualHours > 0.0D)
            if(!complexFieldDoublePass(bugstruct.mActualHours, mActualHours, mActualHoursOp, mActualHours2, mActualHours2Op, mActualHoursAndOr))
                return false;
        if(mEstimatedHours > 0.0D)
            if(!complexFieldDoublePass(bugstruct.mEstimatedHours, mEstimatedHours, mEstimatedHoursOp, mEstimatedHours2, mEstimatedHours2Op, mEstimatedHoursAndOr))
                return false;
        if(mPercentComplete > 0.0D)
            if(!complexFieldDoublePass(bugstruct.mPercentComplete, mPercentComplete, mPercentCompleteOp, mPercentComplete2, mPercentComplete2Op, mPercentCompleteAndOr))
                return false;
        // Key layouts: "<id>_CustomUF" maps to a Hashtable, "<id>Group" to a Vector of groups, and
        // a plain id to a Vector of wanted values. "<id>_Op", "<id>_2Op" and "<id>_AndOr" map to
        // Integer operators.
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
                    // If the field no longer exists, the Hashtable value fails the Vector test
                    // below and the entry is ignored. Otherwise customBugPass alone decides for
                    // this field.
                    if(customField != null && mUserFields != null && mUserFields.get((new StringBuffer()).append(customField.mId).append("_CustomUF").toString()) != null)
                    {
                        if(customField.customBugPass(request, bugstruct.getUserField(request, customField), this, bugstruct))
                            continue;
                        return false;
                    }
                }
                // This also skips the Integer _Op, _2Op and _AndOr entries, which are only read
                // alongside their field's value list.
                if(!(value instanceof Vector))
                    continue;
                // The position must be above 0, so only "<id>Group" keys count as group lists.
                int groupPos = key.toString().indexOf("Group");
                UserField field;
                if(groupPos > 0)
                    key = key.toString().substring(0, groupPos);
                if(value == null || ((Vector)value).isEmpty())
                    continue;
                int fieldNumber = -1;
                try
                {
                    // A value key that does not parse as a field id is logged and ignored.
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
                        // mOtherTrack - 100 gives the local field holding the linked bug id, and
                        // that field's mOtherTrack picks the other track's manager. Any exception
                        // here is logged and the criterion counts as passed.
                        UserField linkField = bugmanager.getField(field.mOtherTrack - 100);
                        BugManager otherManager = ContextManager.getBugManager(linkField.mOtherTrack);
                        Object linkValue = bugstruct.getUserField(linkField);
                        if(linkValue != null && linkValue.toString().length() > 0)
                        {
                            BugStruct otherBug = otherManager.getBug(Long.parseLong(linkValue.toString()));
                            if(otherBug != null)
                            {
                                Integer otherFieldId = new Integer(field.mOtherTrackFields.elementAt(0).toString());
                                // An id above 100 names a user field of the other track (112 means
                                // field 12), and the check goes on with the linked bug, its
                                // manager and that field. These reassignments are never undone, so
                                // later keys in this loop and the final bugPassPart2LoadingFullBug
                                // call also see the linked bug.
                                if(otherFieldId.intValue() > 100)
                                {
                                    field = otherManager.getField(otherFieldId.intValue() - 100);
                                    bugmanager = otherManager;
                                    bugstruct = otherBug;
                                    key = new Integer(otherFieldId.intValue() - 100);
                                } else
                                {
                                    // Ids up to 100 name a built-in field. Its name comes from
                                    // MainMenu.mFieldNameTable, and its value is read from the
                                    // public field of that name on the linked bug and matched as a
                                    // case-insensitive substring.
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
                // The bug's value for a group field is a login, and it passes when that user's
                // profile is in one of the listed groups.
                if(groupPos > 0)
                {
                    Vector groups = (Vector)mUserFields.get((new StringBuffer()).append(field.mId).append("Group").toString());
                    if(groups == null || groups.size() <= 0)
                        continue;
                    boolean found = false;
                    UserProfile profile = bugmanager.getUserProfile((String)bugstruct.getUserField(field));
                    if(!bugPassMatchGroup(request, profile, groups))
                        return false;
                    continue;
                }
                // The cast needs key to be an Integer. Group keys have already continued above, so
                // plain value keys must be stored as Integer objects.
                Object fieldValue = bugstruct.getUserField(((Integer)key).intValue());
                // A bug with no value fails, except for a checkbox (type 8) whose wanted value is
                // anything but "on".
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
                // An "<id>_Op" entry turns the field into a one- or two-sided comparison, where
                // values holds the first and second bound. A missing first bound drops the
                // criterion, and a missing second becomes "".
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
                        // Only a missing first operator drops the criterion. A missing _2Op or
                        // _AndOr stays -1.
                        if(op == -1)
                            continue;
                    }
                    // Date fields (type 5) store milliseconds. Each bound is tried as milliseconds
                    // first, then as RelativeDate text.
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
                        // A bug value that is not a millisecond count fails whenever a first bound
                        // was parsed.
                        if(from != null && date == null)
                            return false;
                        if(!checkDate(from, to, op, op2, andOr, date, timezone))
                            return false;
                        continue;
                    }
                    // Types 4 and 12 are numeric. A non-numeric bug value fails, an unparseable
                    // first limit drops the criterion, and an unparseable second limit stays null.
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
                    // Other types ignore operator entries, so the criterion passes.
                    continue;
                }
                // Checkbox values must equal the first wanted value exactly.
                if(field.mType == 8)
                {
                    String text = fieldValue.toString();
                    if(text != null && text.equals(((Vector)value).elementAt(0)))
                        continue;
                    return false;
                }
                // Types 1 and 3 match the first wanted value as a case-insensitive substring. When
                // ServerConstants.PASSIT is set, fields 62 and 3 skip this and use the exact list
                // match below.
                if((field.mType == 1 || field.mType == 3) && (!ServerConstants.PASSIT || field.mId != 62 && field.mId != 3))
                {
                    String search = (new StringBuffer()).append("").append(getVectorCopy((Vector)value).elementAt(0)).toString();
                    if(fieldValue.toString().toUpperCase().indexOf(search.toUpperCase()) == -1)
                        return false;
                    continue;
                }
                // Types 9 and 10 match against the child-track column value. Any exception,
                // including from a null request, is logged and the criterion passes.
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
                // The field passes when any wanted value equals the bug's text. For multi-select
                // fields it also passes when the wanted value equals any selected entry.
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
                    // For user fields (type 6), CURRENT_USER becomes the login of reqGettingFilter
                    // if set, else of request.
                    if(field.mType == 6 && wanted.equals("CURRENT_USER"))
                        if(reqGettingFilter != null)
                            wanted = reqGettingFilter.getAttribute("login");
                        else
                        if(request != null)
                            wanted = request.getAttribute("login");
                    if(field.mMultiSelect && selected != null)
                    {
                        for(int k = 0; k < selected.size(); k++)
                            if(selected.elementAt(k).equals(wanted))
                            {
                                found = true;
                                break;
                            }

                    }
                    if(text.equals(wanted))
                        found = true;
                    if(found)
                        break;
                }

                if(!found)
                    return false;
            }

        }
        // The full-bug check runs only after every check above has passed.
        if(!bugPassPart2LoadingFullBug(bugstruct, request, simpledateformat))
            return false;
        return true;
    }

    /**
     * Static, so one value is shared by all FilterStruct instances.
     */
    public static Request reqGettingFilter = null;
    public int mContextId = -1;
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
    /**
     * -1 marks an unset criterion or operator throughout these fields.
     */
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
    public long mBugId = -1L;
    public long mBugId2 = -1L;
    public int mBugIdOp = -1;
    public int mBugId2Op = -1;
    public int mBugIdAndOr = -1;
    /**
     * Closed items are hidden unless this is cleared.
     */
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
    public double mActualHours = 0.0D;
    public double mActualHours2 = 0.0D;
    public int mActualHoursOp = -1;
    public int mActualHours2Op = -1;
    public int mActualHoursAndOr = -1;
    public double mEstimatedHours = 0.0D;
    public double mEstimatedHours2 = 0.0D;
    public int mEstimatedHoursOp = -1;
    public int mEstimatedHours2Op = -1;
    public int mEstimatedHoursAndOr = -1;
    public long mParent = -1L;
    public long mParent2 = -1L;
    public int mParentOp = -1;
    public int mParent2Op = -1;
    public int mParentAndOr = -1;
    public double mPercentComplete = 0.0D;
    public double mPercentComplete2 = 0.0D;
    public int mPercentCompleteOp = -1;
    public int mPercentComplete2Op = -1;
    public int mPercentCompleteAndOr = -1;
    public CustomFilterStruct mCustomFS = null;
    public Vector mBugList = null;
    public ComparisonFilter mBugHelper = null;
    public Hashtable mUserFields = null;

}
