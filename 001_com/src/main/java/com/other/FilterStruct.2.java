package com.other;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds filter criteria as public mutable fields. Most numeric criteria come as a first value and
 * an optional second value. Each value has its own Op, and an AndOr joins the two. The value -1, 0
 * or null marks a criterion as unset, depending on the field.
 */
public class FilterStruct
   implements Cloneable
{

   public Vector mSpNull = null;
   public Vector mSpNotNull = null;
   public Vector mSpFieldChanged = null;
   public Vector mSpFieldUnchanged = null;
   public boolean mSpHasChildren = false;
   public boolean mSystemFilter = false;
   public int mSystemFilterType = ALLUSERS;
   public Vector mSystemFilterVisibleToUsers = null;
   public Vector mSystemFilterVisibleToGroups = null;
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
    * -1 means unset, so a priority of -1 can never be written out.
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
   /**
    * Zero means unset here and for the rejected counts, hours and percent-complete fields. A
    * condition on 0 or on a negative value is therefore never serialized.
    */
   public int mElapsedTime = 0;
   public int mElapsedTime2 = 0;
   public int mElapsedTimeOp = -1;
   public int mElapsedTime2Op = -1;
   public int mElapsedTimeAndOr = -1;
   public int mElapsedTimeType = -1;
   public int mElapsedTime2Type = -1;
   /**
    * null means unset.
    */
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
    * -1 means unset.
    */
   public long mBugId = -1L;
   public long mBugId2 = -1L;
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
   public String mBody = null;
   public String mSearchString = null;
   public Vector mSearchField = null;
   public boolean mSearchCaseSensitive = false;
   public boolean mSearchOr = false;
   public boolean mUseSorting = false;
   public Vector mSortFields = null;
   public Vector mSortOrder = null;
   public String mCustomClass = null;
   public int mCustomFilterType = -1;
   /**
    * Layout: key → Vector of values, key+"_Op"/"_2Op"/"_AndOr" → Integer, key+"_RelativeDate" →
    * marker, and any key ending in "_CustomUF" → Hashtable.
    */
   public Hashtable mUserFields = null;
   public long mFilterId = -1L;
   public String mFilterName = null;
   public String mFilterOwner = null;
   public boolean mEmailFlag = false;
   public String mNotifyList = null;

   /**
    * Serializes the filter as "Name:value\r\n" lines. A list field emits one line per element,
    * repeating its name. Criteria left at their unset value are omitted, except the trailing
    * FilterId, FilterName and FilterOwner lines, which are always written. Values are appended
    * unescaped, so a line break inside any value becomes a line break in the output.
    */
   public String encodeFltInfo()
   {
      StringBuffer tmp = new StringBuffer();
      // SystemFilterType is written only alongside SystemFilter:true. When mSystemFilter is false,
      // the type is dropped even if it was changed.
      if(mSystemFilter)
      {
         tmp.append("SystemFilter:true\r\n");
         tmp.append((new StringBuffer()).append("SystemFilterType:").append(mSystemFilterType).append("\r\n").toString());
      }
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
      // Only true is written; false is the default and is omitted.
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
      // A first value is written with its Op only. The AndOr is written only with the second
      // value, so a lone second value still carries the AndOr while a lone first value never does.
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
      // Dates are written through encodeVal, not toString.
      if(mDateEntered != null)
      {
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
      // ElapsedTimeType travels with the first value, and ElapsedTime2Type with the second.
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
         // In this group AndOr comes before the second Type, unlike the other pairs, which end
         // with AndOr.
         tmp.append((new StringBuffer()).append("ElapsedTimeAndOr:").append(mElapsedTimeAndOr).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("ElapsedTime2Type:").append(mElapsedTime2Type).append("\r\n").toString());
      }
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
      if(mBugId != -1L)
      {
         tmp.append((new StringBuffer()).append("BugId:").append(mBugId).append("\r\n").toString());
         tmp.append((new StringBuffer()).append("BugIdOp:").append(mBugIdOp).append("\r\n").toString());
      }
      // Unlike mBugId, only null is checked here, so an empty string still produces a
      // "BugIdString:" line. It is also written independently of mBugId.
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
      if(mUserFields != null)
      {
         // Hashtable enumeration order is unspecified, so user-field blocks can appear in any
         // order between runs.
         Enumeration keys = mUserFields.keys();
         while(keys.hasMoreElements()) 
         {
            Object key = keys.nextElement();
            Object value = mUserFields.get(key);
            // A value under a "_CustomUF" key must be a Hashtable with String keys. A failed cast
            // in this branch is swallowed, and the field's remaining lines are not written.
            if(key.toString().endsWith("_CustomUF"))
               try
               {
                  Hashtable custom_data_table = (Hashtable)value;
                  // Only tables with at least two entries are written. A table holding a single
                  // entry, such as just UFID, produces no block at all.
                  if(custom_data_table != null && custom_data_table.size() > 1)
                  {
                     // "_CustomUF" is 9 characters, so key "Foo_CustomUF" yields the header line
                     // "CustomUserFieldFoo:".
                     tmp.append((new StringBuffer()).append("CustomUserField").append(key.toString().substring(0, key.toString().length() - 9)).append(":\r\n").toString());
                     for(Enumeration cudt = custom_data_table.keys(); cudt.hasMoreElements();)
                     {
                        String fldname = (String)cudt.nextElement();
                        // UFID is kept in the table but never written into the block.
                        if(!"UFID".equals(fldname))
                           if(fldname.indexOf("INTERNALV:") == 0)
                           {
                              Vector vals = (Vector)custom_data_table.get(fldname);
                              for(int i = 0; i < vals.size(); i++)
                                 tmp.append((new StringBuffer()).append(fldname).append(":").append(vals.elementAt(i)).append("\r\n").toString());

                           } else
                           {
                              tmp.append((new StringBuffer()).append(fldname).append(":").append(custom_data_table.get(fldname)).append("\r\n").toString());
                           }
                     }

                     // This terminator line closes the custom block, which otherwise has no end
                     // marker.
                     tmp.append("<!-- BREAK -- end custom -->\r\n");
                  }
               }
               catch(Exception e) { }
            else
            {
               // skip values that are not vectors
               try
               {
                  // Only Vector values are written as user fields. The companion entries stored in
                  // the same table ("_Op", "_2Op", "_AndOr" Integers, "_RelativeDate" markers)
                  // fail this cast and are skipped here. They are read only through their base key
                  // below.
                  Vector check = (Vector)value;
               }
               catch(Exception e)
               {
                  continue;
               }
               // An empty Vector writes nothing, not even the field name.
               if(value != null && ((Vector)value).isEmpty() != true)
               {
                  Vector v = (Vector)value;
                  Vector rows = (Vector)value;
                  // The presence of key+"_Op" switches this field from plain "UserField" lines to
                  // the bracketed complex form.
                  Object op_obj = mUserFields.get((new StringBuffer()).append(key).append("_Op").toString());
                  if(op_obj != null)
                  {
                     int op = -1;
                     int op2 = -1;
                     int andor = -1;
                     // If "_Op" is not an Integer, the field is skipped. If only "_2Op" or
                     // "_AndOr" is absent, op is already set, so the block is still written with
                     // -1 for the missing values.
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
                     // Complex block layout, read by position: header, "[", DATETYPE or OTHERTYPE,
                     // op, op2, andor, one line per value, "]". For example, with op 2, op2 -1 and
                     // andor -1, a single value 5 gives the lines "[", "OTHERTYPE", "2", "-1",
                     // "-1", "5", "]".
                     tmp.append((new StringBuffer()).append("ComplexUserField").append(key).append(":\r\n").append("[\r\n").toString());
                     // Only the presence of key+"_RelativeDate" is checked; its value is never
                     // read.
                     if(mUserFields.get((new StringBuffer()).append(key).append("_RelativeDate").toString()) != null)
                        tmp.append("DATETYPE\r\n");
                     else
                        tmp.append("OTHERTYPE\r\n");
                     tmp.append((new StringBuffer()).append(op).append("\r\n").toString());
                     tmp.append((new StringBuffer()).append(op2).append("\r\n").toString());
                     tmp.append((new StringBuffer()).append(andor).append("\r\n").toString());
                     // Each value is appended in the loop's update clause, so the loop has an
                     // empty body.
                     for(Enumeration valss = rows.elements(); valss.hasMoreElements(); tmp.append((new StringBuffer()).append(valss.nextElement()).append("\r\n").toString()));
                     tmp.append("]\r\n");
                  } else
                  {
                     // Plain form: one "UserField<key>:<value>" line per element, e.g.
                     // "UserFieldFoo:a".
                     String name = (new StringBuffer()).append("UserField").append(key).toString();
                     for(Enumeration valss = rows.elements(); valss.hasMoreElements(); tmp.append((new StringBuffer()).append(name).append(":").append(valss.nextElement()).append("\r\n").toString()));
                  }
               }
            }
         }
      }
      // Always written; a null name or owner appears as the literal text "null".
      tmp.append((new StringBuffer()).append("FilterId:").append(mFilterId).append("\r\n").toString());
      tmp.append((new StringBuffer()).append("FilterName:").append(mFilterName).append("\r\n").toString());
      tmp.append((new StringBuffer()).append("FilterOwner:").append(mFilterOwner).append("\r\n").toString());
      if(mEmailFlag)
         tmp.append((new StringBuffer()).append("EmailFlag:").append(mEmailFlag).append("\r\n").toString());
      if(mNotifyList != null && mNotifyList.length() > 0)
         tmp.append((new StringBuffer()).append("NotifyList:").append(mNotifyList).append("\r\n").toString());
      if(mCustomClass != null && mCustomClass.length() > 0)
         tmp.append((new StringBuffer()).append("CustomClass:").append(mCustomClass).append("\r\n").toString());
      // Both 0 and the default -1 are omitted; only positive types are written.
      if(mCustomFilterType > 0)
         tmp.append((new StringBuffer()).append("CustomFilterType:").append(mCustomFilterType).append("\r\n").toString());
      return tmp.toString();
   }
}
