/*
 * Turns a submitted record form into stored changes. process is the entry point: it turns away
 * read-only, stale, duplicate or invalid submissions, then runs either a bulk loop over "bug<id>"
 * keys or a single create, update or clone. Both paths call populateBugStruct, which copies
 * request values into a BugStruct and one new BugEntry (updateUserField handles each user field),
 * then run workflow validation, storeBug, processOtherTrackLists for cross-track links and
 * updateOldParent. After the store, readAttachmentFolders runs before readAttachments, because
 * creating folders rewrites the temporary folder ids that the attachment steps read from the
 * request; sendNotifications then mails the result. The static mCatchMe flag and singleSubmitCache
 * are shared by all requests.
 */
package com.other;

import selroria.fts.TestCaseManager;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Action whose process method handles every kind of record submission. The other members are
 * public static helpers that parse request values and manage links, parents and attachments, plus
 * a few instance methods that process calls in sequence.
 */
public class SubmitBug implements Action
{
   /******************************************************************
    * Set to 1 while a user field is being updated whose errors must
    * be passed on to the caller instead of being ignored.
    *******************************************************************/
   public static int mCatchMe = 0;

   /**
    * One day in milliseconds, 24*60*60*1000 = 86,400,000. The single-submit purge compares it with
    * differences between singleSubmitCheck numbers, so those numbers are treated as millisecond
    * times.
    */
   final long oneDayMillis = 24 * 60 * 60 * 1000;
   /**
    * Maps each accepted singleSubmitCheck number to the login that sent it. Because the table is
    * static, a number seen once is refused for every later request until a purge removes it, so
    * the same form cannot be saved twice.
    */
   static Hashtable singleSubmitCache = new Hashtable();
   /**
    * Check number at which the cache was last purged. A purge runs only when a new number is more
    * than one day past this value, so the scan over the whole cache happens at most about once per
    * day of numbers.
    */
   static long singleSubmitCacheClearedAt = 0;

   /**
    * Reads mParent as a record id before anything is loaded, so a bad parent stops the submit
    * early. A blank or missing value yields 0 through getLong; a non-numeric value is looked up as
    * a unique ID in the request's context.
    */
   public static long validateParent(Request iRequest) throws Exception
   {
      long myParent = -1;
      try
      {
         myParent = getLong(iRequest, "mParent");
      }
      catch (Exception aEx)
      {
         // Check for unique ID.

         String uniqueParent = iRequest.getAttribute("mParent");
         String parentBugId =
            ModifyBug.getIdByUniqueId(uniqueParent, ContextManager.getContextId(iRequest));
         // An answer equal to the input is taken to mean the lookup found no record. The value is
         // then neither a number nor a known unique ID, and the field error is raised.
         if (parentBugId.equals(uniqueParent))
         {
            throw new Exception(
               "<br>Field [<SUB sColumnParent>] must be a number or a unique ID." +
               "<BR><SUB sInvalidTypeNotes>");
         }
         else
         {
            // A different answer is the numeric id of the record that owns the unique ID. If that
            // answer is not a number, new Long throws NumberFormatException and it escapes to the
            // caller.
            myParent = new Long(parentBugId).longValue();
         }
      }
      return myParent;
   }

   /**
    * Derives the display title from the key by dropping a leading 'm': "mParent" becomes "<SUB
    * sColumnParent>", while a key without the 'm' keeps its full name. An empty key fails at
    * charAt(0).
    */
   public static long getLong(
      Request iRequest,
      String iFieldKey) throws Exception
   {
      String myFieldKey = iFieldKey;
      if (iFieldKey.charAt(0) == 'm')
      {
         myFieldKey = iFieldKey.substring(1);
      }
      return getLong(iRequest, iFieldKey, "<SUB sColumn" + myFieldKey + ">");
   }

   /**
    * Blank, empty and missing values all return 0, so the caller cannot tell an absent field from
    * a typed 0. Any text Long.parseLong rejects, such as "12a" or a value past the long range,
    * becomes an HTML field error naming iFieldTitle.
    */
   public static long getLong(
      Request iRequest,
      String iFieldKey,
      String iFieldTitle) throws Exception
   {
      long myLong = 0;
      try
      {
         String myStr = iRequest.getAttribute(iFieldKey);
         // trim is used only for the emptiness test; the untrimmed text is what gets parsed.
         if ((myStr == null) || (myStr.trim().length() == 0))
         {
            return 0;
         }
         myLong = Long.parseLong(myStr);
      }
      catch (Exception aEx)
      {
         throw new Exception("<br>Field [" + iFieldTitle +
            "] must be a number. <BR><SUB sInvalidTypeNotes>");
      }
      return myLong;
   }

   /**
    * Same two-step read as validateParent, for any field: a number wins, otherwise the text is
    * resolved as a unique ID. The inner getLong builds its own title from the key, but its
    * exception is discarded and replaced by one that names iTitle.
    */
   public static long getLongOrUniqueId(
      Request iReq, String iField, String iTitle) throws Exception
   {
      long myLong = -1;
      try
      {
         myLong = getLong(iReq, iField);
      }
      catch (Exception aEx)
      {
         // Check for unique ID.

         String myValue2 = iReq.getAttribute(iField);
         String parentBugId =
            ModifyBug.getIdByUniqueId(myValue2, ContextManager.getContextId(iReq));
         // An unchanged answer means no record carries that unique ID, so the value is rejected.
         if (parentBugId.equals(myValue2))
         {
            throw new Exception("<br>Field [" +
               iTitle + "] must be a number or a unique ID." +
               "<BR>\n<SUB sInvalidTypeNotes>");
         }
         else
         {
            myLong = new Long(parentBugId).longValue();
         }
      }
      return myLong;
   }

   /**
    * Unlike getLong, this always drops the first character, so the key is expected to start with a
    * prefix letter: "mActualHours" becomes "<SUB sColumnActualHours>".
    */
   public static double getDouble(
      Request iRequest,
      String iFieldKey) throws Exception
   {
      return getDouble(
         iRequest,
         iFieldKey,
         "<SUB sColumn" + iFieldKey.substring(1) + ">");
   }

   public static double getDouble(
      Request iRequest,
      String iFieldKey,
      String iFieldTitle) throws Exception
   {
      // A missing attribute passes null through, and stringToDouble turns that into 0.
      return stringToDouble(iRequest, iRequest.getAttribute(iFieldKey), iFieldTitle);
   }

   /**
    * Converts form text to a double. Null or blank gives 0. Other text is parsed exactly by
    * BigDecimal and narrowed to double; text BigDecimal rejects gets a second try through
    * UserField.parseCurrencyValue, and the field error is thrown only if that also fails.
    */
   public static double stringToDouble(
      Request iRequest,
      String iValue,
      String iFieldTitle) throws Exception
   {
      double myDouble = 0;
      // Commas are removed before parsing, so "1,234.5" reads as 1234.5 and "2,000" as 2000.
      if (iValue != null)
      { iValue = Util.replaceString(iValue, ",", ""); }
      try
      {
         if ((iValue == null) || (iValue.trim().length() == 0))
         {
            return 0;
         }
         // BigDecimal accepts plain and exponent forms such as "3.5" and "1E3". It throws
         // NumberFormatException for anything else, and that is the only exception routed to the
         // currency fallback.
         myDouble = (new BigDecimal(iValue)).doubleValue();
      }
      catch (NumberFormatException aEx)
      {
         try
         {
            // The fallback receives the comma-free text. Whatever Number it returns is used as a
            // double, and any exception it throws becomes the field error.
            Number aValue = UserField.parseCurrencyValue(iRequest, iValue);
            BigDecimal aBD = new BigDecimal(aValue.doubleValue());
            myDouble = aValue.doubleValue();
         }
         catch (Exception bEx)
         {
            throw new Exception("<br>Field [" + iFieldTitle +
               "] must be a number." +
               "<BR>\n<SUB sInvalidTypeNotes>");
         }
      }
      return myDouble;
   }

   /**
    * Builds the display title by dropping the key's first character and delegates; a blank field
    * gives null.
    */
   public static RelativeDate getRelativeDate(
      Request iRequest,
      String iFieldKey,
      UserProfile iUserProfile) throws Exception
   {
      return getRelativeDate(
         iRequest,
         iFieldKey,
         "<SUB sColumn" + iFieldKey.substring(1) + ">",
         iUserProfile);
   }

   /**
    * Returns null for a blank or missing field. Non-blank text is first tried as a relative
    * expression. If that fails, the text must be an absolute date, which is then wrapped, so
    * either kind of input comes back as a RelativeDate.
    */
   public static RelativeDate getRelativeDate(
      Request iRequest,
      String iFieldKey,
      String iFieldTitle,
      UserProfile iUserProfile) throws Exception
   {
      RelativeDate myDate = null;
      String myString = iRequest.getAttribute(iFieldKey);
      if ((myString != null) && (myString.trim().length() != 0))
      {
         try
         {
            // calculateDeltas on a throwaway instance serves as the validation step; the real
            // instance is built from the same text only if it succeeds.
            myDate = new RelativeDate();
            myDate.calculateDeltas(myString);
            myDate = new RelativeDate(myString);
         }
         catch (Exception aEx)
         {
            // The fallback error carries the relative-date notes, so the user sees both accepted
            // forms. The title here is rebuilt from the key, not taken from iFieldTitle.
            Date aDate = getDate(
               iRequest,
               iFieldKey,
               "<SUB sColumn" + iFieldKey.substring(1) + ">",
               iUserProfile,
               "<SUB sRelativeDateNotes>");
            myDate = new RelativeDate(aDate);
         }
      }
      return myDate;
   }

   /**
    * Uses a title derived from the key by dropping its first letter, with no extra message.
    */
   public static Date getDate(
      Request iRequest,
      String iFieldKey,
      UserProfile iUserProfile) throws Exception
   {
      return getDate(
         iRequest,
         iFieldKey,
         "<SUB sColumn" + iFieldKey.substring(1) + ">",
         iUserProfile,
         "");
   }

   /**
    * Tries parsers from strictest to loosest and returns the first success: the user's input
    * format with time, the same format without time, the lenient Date.parse (re-read in the user's
    * time zone), a plain millisecond count, and finally a relative date. Blank or missing text
    * returns null with no error. Text no parser accepts raises a field error that includes
    * iMessage when it is not empty.
    */
   public static Date getDate(
      Request iRequest,
      String iFieldKey,
      String iFieldTitle,
      UserProfile iUserProfile,
      String iMessage) throws Exception
   {
      Date myDate = null;
      String myString = iRequest.getAttribute(iFieldKey);
      if ((myString != null) && (myString.trim().length() != 0))
      {
         // First try the date format with time.

         try
         {
            // A failure here is expected for input without a time part and is ignored, so the next
            // format can try.
            myDate =
               ModifyBug.getDateFormatInput(iUserProfile, true).parse(myString);
         }
         catch (Exception aEx)
         {
         }

         // Next try the date format without time.

         if (myDate == null)
         {
            try
            {
               myDate =
                  ModifyBug.getDateFormatInput(iUserProfile).parse(myString);
            }
            catch (Exception aEx)
            {
               // Try parsing as a standard date string.

               try
               {
                  // Date.parse throws IllegalArgumentException on text it cannot read, which sends
                  // control to the millisecond branch below.
                  myDate = new Date(Date.parse(myString));

                  // Re-read it through the input format in the user's time zone.

                  SimpleDateFormat aFormat = null;
                  try
                  {
                     // The format is built from the sDateFormatInput string with no time zone set,
                     // so formatting uses the JVM's default zone.
                     aFormat =
                        Util.getSimpleDateFormat(
                           HttpHandler.subst(
                              "<SUB sDateFormatInput>",
                              null,
                              ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                              iUserProfile
                           )
                        );
                     // Formatting before setTimeZone and parsing after it keeps the same
                     // wall-clock fields but reads them in the user's zone, which shifts the
                     // instant by the zone difference. If building or using the format fails, the
                     // Date.parse result is kept as it is.
                     String aFormatted = aFormat.format(myDate);
                     ModifyBug.setTimeZone(aFormat, iUserProfile);
                     myDate = aFormat.parse(aFormatted);
                  }
                  catch (Exception bEx)
                  {
                  }

               }
               catch (Exception aEx2)
               {
                  // Try parsing as Unix time mills.

                  try
                  {
                     // Reached only when Date.parse threw. A string of digits is taken as
                     // milliseconds since the epoch, so "1000" is one second after it; anything
                     // else leaves the date null.
                     long aMills = Long.parseLong(myString);
                     myDate = new Date(aMills);
                  }
                  catch (Exception aEX3)
                  {
                     myDate = null;
                  }
               }
            }
            // The relative form is the last resort, tried only after the with-time format failed
            // and the later steps still left the date null. A RelativeDate that cannot be built
            // leaves it null.
            if (myDate == null)
            {
               // Try relative date, if possible.

               try
               {
                  myDate = new RelativeDate(myString).getDate();
               }
               catch (Exception aEx)
               {
               }
            }
         }

         if (myDate == null)
         {
            // The error always ends with the type notes; a non-empty iMessage is placed in front
            // of them in its own paragraph.
            String myError = "<P>\n<SUB sInvalidTypeNotes>";
            if (iMessage.length() > 0)
            {
               myError = "<P>\n" + iMessage + myError;
            }
            throw new Exception("<br>\nField [" + iFieldTitle + "] must be a date in the format: <SUB sDateFormat>" + myError);
         }
      }
      return myDate;
   }

   /**
    * Refuses to move a record into or out of a project that has mUniqueId set; keeping the same
    * project and cloning are always allowed. Moving from an empty project name is allowed even
    * into a unique-id project, which covers a record that had no project yet.
    */
   public static void checkNoUniqueProjectChange(
      BugStruct iOldBug,
      Request iRequest
      ) throws Exception
   {
      String oldProject = iOldBug.mProject;
      String newProject = iRequest.getAttribute("mProject");
      BugManager aMgr = ContextManager.getBugManager(iRequest);
      // Both projects are looked up before the checks. Either lookup may return null for an
      // unknown name, and the condition below treats null as a project without unique ids.
      Project oldProjectFields = aMgr.getProject(oldProject);
      Project newProjectFields = aMgr.getProject(newProject);
      if (oldProject.equals(newProject))
      {
         // No change:

         return;
      }
      if (iRequest.mCurrent.get("cloneBugFlag") != null)
      {
         // Can change if you are cloning:

         return;
      }
      // Because && binds tighter than ||, this reads as (old project uses unique ids) or (old name
      // non-empty and new project uses unique ids).
      if ((oldProjectFields != null) && (oldProjectFields.mUniqueId) ||
          (oldProject.length() > 0) &&
          (newProjectFields != null) && (newProjectFields.mUniqueId))
      {
         throw new Exception(
            "Can not change to/from a project with unique ids.  " +
            "You will have to clone it for the new project and then " +
            "close the original one.");
      }
   }

   /***********************************************************
    * Adds or removes the parent's id in the other-track fields
    * of the linked bug. Does nothing if the linked id is -1.
    **********************************************************/
   private static void updateChildLinkField(
      int contextId,
      long iChildId,
      Request iRequest,
      BugManager iManager,
      BugStruct iParentBug,
      boolean iRemove)
   {
      if (iChildId == -1)
      {
         // Not specified...
         return;
      }
      boolean aAdd = !iRemove;

      // The linked record is loaded through its own context's manager, which may differ from
      // iManager when the link crosses tracks.
      try
      {
         BugManager aMgr = ContextManager.getBugManager(contextId);
         BugStruct aBg = aMgr.getBug(iChildId);
         Date aDat = new Date();
         if ("com.other.ImportConfirm".equals(iRequest.mCurrent.get("page")))
         {
            aDat = aBg.mDateLastModified;
         }
         // The new entry is credited to the submitting login and keeps the linked record's current
         // status and assignee, so only the link field and the note change on that record.
         BugEntry aEntry = new BugEntry(
            iRequest.getAttribute("login"),
            aBg.mCurrentStatus,
            aBg.mCurrentAssignedTo,
            "");

         Vector aFields = UserField.getActiveUserFields(contextId);
         boolean aModified = false;
         boolean aFound = false;
         for (int i = 0; i < aFields.size(); i++)
         {
            UserField aField = (UserField) aFields.elementAt(i);
            // Only type-10 fields of the linked record that point back at iManager's context are
            // rewritten. With parent id 42 and a stored list "7 42 9", removal yields " 7 9";
            // adding leaves " 7 42 9" and only marks the id as found.
            if ((aField.mType == 10) &&
                (aField.mOtherTrack == iManager.mContextId))
            {
               String aList = (String) aBg.getUserField(aField.mId);
               StringBuffer aOut = new StringBuffer();
               if (aList != null)
               {
                  StringTokenizer aTer = new StringTokenizer(aList);
                  while (aTer.hasMoreTokens())
                  {
                     String aTok = aTer.nextToken();
                     if (iRemove && aTok.equals("" + iParentBug.mId))
                     {
                        // Drop it from the list:
                        aModified = true;
                        continue;
                     }

                     if (aAdd && aTok.equals("" + iParentBug.mId))
                     {
                        // Already in the list:
                        aFound = true;
                     }
                     // Each kept token is written with a leading space, so a rewritten list always
                     // starts with a space, for example " 7 9".
                     aOut.append(" " + aTok);
                  }
               }
               // The id is appended only when no matching token was seen, so the parent id never
               // appears twice.
               if (aAdd && !aFound)
               {
                  aOut.append(" " + iParentBug.mId);
                  aModified = true;
               }
               // The field is set on the entry for every matching field; whether the entry is
               // saved at all depends only on aModified.
               aEntry.setUserField(aField, aOut.toString());
            }
         }
         // Nothing is stored when the list already had the right content, so repeating a link adds
         // no history entry.
         if (aModified)
         {
            if (aAdd)
            {
               aEntry.setTraceField(
                  contextId, MainMenu.NOTES, "Added Child: " + iParentBug.mId);
            }
            else
            {
               aEntry.setTraceField(
                  contextId, MainMenu.NOTES, "Removed Child: " + iParentBug.mId);
            }
            // The record is stored with its new entry and then reloaded through the same manager.
            aBg.addBugEntry(aEntry);
            aMgr.storeBug(aBg);
            aMgr.loadBug(aBg.mId);
         }
      }
      catch (Exception aEx)
      {
         // Failures are logged and swallowed, so one broken link stops neither the other links nor
         // the caller, whose record is already stored.
         ExceptionHandler.handleException(aEx);
      }
   }

   /**
    * Applies the link changes that updateUserField collected; callers run it after storeBug. Each
    * KeyedLong carries the linked track's context id in kind and the linked record's id in value.
    * Removals run first, so an id in both lists ends up linked: old "3 5" and new "5 8" queue
    * removals 3 and 5 and additions 5 and 8, leaving 5 and 8 linked.
    */
   public static void processOtherTrackLists(
      Vector iDeleted,
      Vector iAdded,
      Request iRequest,
      BugManager iManager,
      BugStruct iBg)
   {
      // Remove the dropped links first...

      if (iDeleted.size() > 0)
      {
         for (int i = 0; i < iDeleted.size(); i++)
         {
            KeyedLong aLong = (KeyedLong) iDeleted.elementAt(i);
            updateChildLinkField(
               aLong.kind, aLong.value, iRequest, iManager, iBg, true);
         }
      }

      // ...then add the new ones.

      if (iAdded.size() > 0)
      {
         for (int i = 0; i < iAdded.size(); i++)
         {
            KeyedLong aLong = (KeyedLong) iAdded.elementAt(i);
            updateChildLinkField(
               aLong.kind, aLong.value, iRequest, iManager, iBg, false);
         }
      }
   }

   /**
    * Splits iValue with Util.string2Vector and queues each piece, as text, with the track's
    * context id. Null or empty text queues nothing.
    */
   public static void addToOtherTrackList(
      Vector iList,
      int iContext,
      String iValue)
   {
      if ((iValue != null) && (iValue.length() > 0))
      {
         Vector aVec = Util.string2Vector(iValue);
         for (Enumeration aEnum = aVec.elements(); aEnum.hasMoreElements(); )
         {
            String aNext = (String) aEnum.nextElement();
            iList.addElement(new KeyedLong(iContext, aNext));
         }
      }
   }

   /**
    * Works out the new value of one user field from the request according to its type. It refuses
    * a duplicate when the field demands unique values, and writes the value into iBugEntry only
    * when it counts as a change. For type 9 it queues link changes in iAdded and iDeleted instead
    * of touching other records. Before each step whose error must reach the user it sets mCatchMe
    * to 1, because populateBugStruct drops exceptions raised while the flag is 0.
    */
   public static void updateUserField(
      Request iRequest,
      UserProfile iUserProfile,
      UserField iField,
      BugStruct iBugStruct,
      BugEntry iBugEntry,
      String iFieldKey,
      Vector iAdded,
      Vector iDeleted
      ) throws Exception
   {
      // Read before anything changes; it drives both the change detection at the end and the link
      // diff for type 9.
      Object aOldValue = iBugStruct.getUserField(iField.mId);
      Object myValue = null;
      // Type 4 is read as a number. Missing or empty text stores "", which clears the value.
      if (iField.mType == 4)
      {
         if ((iRequest.mCurrent.get(iFieldKey) == null) ||
             (iRequest.mCurrent.get(iFieldKey).equals("")))
         {
            // Allows for setting the value to NULL:

            myValue = "";
         }
         else
         {
            mCatchMe = 1;
            // Errors here reach the user because mCatchMe is 1. The double then goes through
            // BigDecimal so large values keep plain digits: 1.0E7 is stored as "10000000", and
            // "1,250" as "1250.0".
            double aValue = getDouble(iRequest, iFieldKey, iField.mName);

            // Store plain text rather than scientific notation:

            myValue = new BigDecimal("" + aValue).toPlainString();
         }
      }
      else if (iField.mType == 5)
      {
         // Type 5 is read as a date and stored as epoch milliseconds in text form. A blank field
         // stores "", while text no parser accepts raises an error the user sees.
         mCatchMe = 1;
         Date aDate = getDate(iRequest, iFieldKey, iField.mName, iUserProfile, "");
         myValue = "";
         if (aDate != null)
         {
            myValue = "" + aDate.getTime();
         }
      }
      else if ((iField.mType == 9) && (iAdded != null))
      {
         // Type 9 holds ids of records in the track named by mOtherTrack, and its links are diffed
         // only when the caller passed iAdded. Without iAdded, the raw text falls through to the
         // final branch. Old and new lists are compared as whole text.
         myValue = (String) iRequest.mCurrent.get(iFieldKey);

         // A clone has no old links to delete:

         if (iRequest.mCurrent.get("cloneBugFlag") != null)
         {
            // Treating a clone as having no old value queues every listed id for adding, so the
            // linked records gain the clone.
            aOldValue = null;
         }

         String aNew = (myValue == null) ? null : (myValue.toString());
         String aOld = (aOldValue == null) ? null : (aOldValue.toString());

         if (aOldValue == null)
         {
            // Add all to aAdded:

            addToOtherTrackList(iAdded, iField.mOtherTrack, aNew);
         }
         else if ((aNew == null) || (aNew.length() == 0))
         {
            // If being cleared add everything to delete. :

            addToOtherTrackList(iDeleted, iField.mOtherTrack, aOld);
         }
         else
         {
            // The comparison is on the whole text, so reordering "3 5" to "5 3" counts as a
            // change. All old ids are queued for removal and all new ones for adding, and because
            // processOtherTrackLists runs removals first, the new set ends up linked.
            if (!aOldValue.equals(myValue))
            {
               // Delete all the old links:

               addToOtherTrackList(iDeleted, iField.mOtherTrack, aOld);

               // Add all the new links:

               addToOtherTrackList(iAdded, iField.mOtherTrack, aNew);
            }
         }
      }
      else if (iField.mType == 10)
      {
         // Keep only the ids that exist in the other track:

         myValue = (String) iRequest.mCurrent.get(iFieldKey);
         // Type 10: each token must parse as a long and exist in the other track's table, and ids
         // that fail the lookup are dropped without notice, so "4 99" with no record 99 becomes "
         // 4". A token that is not a number throws out of the loop; the error is logged and the
         // raw request text is kept.
         String aValue = (String) myValue;
         try
         {
            if ((aValue != null) && (aValue.trim().length() > 0))
            {
               String aAllowed = "";
               StringTokenizer aTer = new StringTokenizer(aValue);
               BugManager aMgr = ContextManager.getBugManager(iField.mOtherTrack);
               while (aTer.hasMoreTokens())
               {
                  long aId = Long.parseLong(aTer.nextToken());
                  try
                  {
                     BugStruct aBug = aMgr.getBugFromBugTable(aId);
                     if (aBug != null)
                     {
                        // The kept list gets a leading space before each id, the same format
                        // updateChildLinkField writes.
                        aAllowed = aAllowed + " " + aId;
                     }
                  }
                  catch (Exception aEx)
                  {
                     // Not in this table....
                  }
               }
               myValue = aAllowed;
            }
         }
         catch (Exception aEx)
         {
            ExceptionHandler.handleException(aEx);
         }
      }
      else if (iField.mType == 11)
      {
         // Type 11 takes its value from the field's own customPopulateText, with mCatchMe set so
         // that its errors reach the user.
         mCatchMe = 1;
         myValue = iField.customPopulateText(iRequest, iBugStruct, iBugEntry);
      }
      else if (((iField.mType == 2) ||
                (iField.mType == 6)) &&
               iField.mMultiSelect)
      {
         // FilterStruct.getCriteriaVector returns the selected values as a Vector. When nothing
         // was chosen, populateBugStruct has put in the "MS_EMPTY" marker, which is replaced
         // below.
         myValue = FilterStruct.getCriteriaVector(iRequest, iFieldKey);
         Vector aVal = (Vector) myValue;

         // "MS_EMPTY" means the selection was cleared, so store an
         // empty list rather than the marker.
         if ((aVal.size() == 1) && (aVal.elementAt(0).equals("MS_EMPTY")))
         {
            myValue = new Vector();
         }
      }
      else if (iField.mType == 12)
      {
         // Type 12: an empty or missing value leaves the field alone; only a number changes it.
         if ((iRequest.mCurrent.get(iFieldKey) == null) ||
             (iRequest.mCurrent.get(iFieldKey).equals("")))
         {
            // Do nothing!
         }
         else
         {
            mCatchMe = 1;
            // The rank is parsed as a long and narrowed to int for updatePriorityLadder, whose
            // returned text is what gets stored. The early return below skips the uniqueness and
            // change checks, so the ladder value is always written.
            long aRank = getLong(iRequest, iFieldKey, iField.mName);
            long aId = iBugStruct.mId;
            if (iBugStruct.mId < 0)
            {
               // Must use the next id since the bug isn't in the db yet:

               BugManager aMgr = ContextManager.getBugManager(iRequest);
               // A record with a negative id is not stored yet, so the ladder is keyed by the id
               // the manager will hand out next.
               aId = aMgr.nextBugId(iBugStruct);
            }
            String aVal = iField.updatePriorityLadder(aId, (int) aRank);
            iBugEntry.setUserField(iField, aVal);
         }
         return;
      }
      else
      {
         // Every other type stores the request text unchanged.
         myValue = (String) iRequest.mCurrent.get(iFieldKey);
      }

      // The text form is what the uniqueness search compares and what change detection for
      // single-value fields uses.
      String myValueStr = myValue.toString();
      // The search covers every record of the same context, closed ones included. A match on the
      // record being saved is skipped by id; any other record holding exactly the same text stops
      // the save. Editing record 12, which already holds "A-7", passes, while record 15 entering
      // "A-7" is refused.
      if (iField.mUniqueValue && (myValueStr.length() > 0))
      {
         // Do not allow this save to proceed if the unique field
         // value is not unique.

         mCatchMe = 1;
         FilterStruct myFil = new FilterStruct(iBugStruct.mContextId);
         BugManager aManager = ContextManager.getBugManager(
            iBugStruct.mContextId);
         Vector myCol = new Vector();
         myCol.addElement(myValue);
         myFil.setUserField(iField, myCol);
         myFil.mHideClosed = false;
         // Each record the filter returns is compared again below as exact text before it counts
         // as a clash.
         Hashtable myResult = myFil.filterBugs(aManager.getBugList().elements(), null, null);

         if (myResult.size() > 0)
         {
            boolean aNonDupe = false;
            Enumeration myEnum = myResult.elements();
            while (myEnum.hasMoreElements())
            {
               BugStruct aBug = (BugStruct) myEnum.nextElement();
               String aBMatch = (String) aBug.getUserField(iField);
               if (myValueStr.equals(aBMatch))
               {
                  // If it is the bug being dealt with, then
                  // the catch should be disabled:

                  if (aBug.mId == iBugStruct.mId)
                  {
                     // Skip it:

                     continue;
                  }

                  // Another record has the value:
                  aNonDupe = true;
                  break;
               }
            }
            if (aNonDupe)
            {
               throw new Exception(
                  "<br>\nField [" + iField.mName +
                  "] must have a unique value (another <SUB sBug> already " +
                  "has the value that was entered): " + myValueStr +
                  "<P>\n<SUB sInvalidTypeNotes>");
            }
         }
      }

      // Multi-select values are Vectors compared element by element, in order, with equals, so the
      // same choices in the same order are not rewritten.
      if (iField.mMultiSelect)
      {
         if ((aOldValue == null) || !myValue.equals(aOldValue))
         {
            iBugEntry.setUserField(iField, myValue);
         }
      }
      else
      {
         // A single-value field is written when there is no old value, when its text changed, when
         // the request clears the original history, or when a comment or cumulative field gets any
         // non-empty text. In that last case an entry is recorded even when the same text is
         // entered again.
         if ((aOldValue == null) ||

             !myValueStr.equals(aOldValue.toString()) ||

             // Sometimes this is a clone:

             (iRequest.mCurrent.get("clearOriginalHistory") != null) ||

             // Trying to append old values
             ((myValueStr.length() > 0) &&
              (iField.mCommentField || iField.mCumulative))
         )
         {
            iBugEntry.setUserField(iField, myValue);

            // In PASSIT mode a hookup is told about the change:
            if (ServerConstants.PASSIT)
            {
               if (!myValueStr.equals(aOldValue)) // diff
               {
                  // The hookup receives the record, the entry and the new text in a fresh Request,
                  // with the field as its argument.
                  Request aReq = new Request();
                  aReq.mCurrent.put("bs", iBugStruct);
                  aReq.mCurrent.put("be", iBugEntry);
                  aReq.mCurrent.put("sValue", myValueStr);
                  HookupManager.getInstance().callHookup(
                     "com.other.SubmitBug.updateUserField", aReq, iField);
               }
            }
         }
      }
   }

   /**
    * Copies one submission into iBg and collects every change in a single new BugEntry, which is
    * appended at the very end; iBg itself is not stored here. With iStatus "BULK", each standard
    * field applies only when its "check" box is set, and status, assignee and description come
    * from bulk-specific keys. Notes that must not stop the save, such as a refused parent close,
    * gather in errorMessage and are put in the request; parse and parent errors are thrown and
    * abort. Parent records may be stored here, before iBg is.
    */
   public static void populateBugStruct(
      BugStruct iBg,
      Request iRequest,
      String iStatus,
      boolean iIsParent,
      Vector iAdded,
      Vector iDeleted) throws Exception
   {
      BugManager bugManager = ContextManager.getBugManager(iRequest);

      // "BULK" is a marker passed by the bulk loop in process, not a real status; the real bulk
      // status is read from mNewStatus.
      boolean aBulkUpdate = iStatus.equals("BULK");

      String assignedTo = "";
      String status = "";
      String description = "";
      String errorMessage = "";

      UserProfile userProfile = (UserProfile) iRequest.mLongTerm.get("userProfile");

      // The project guard runs before any field is copied, so a refused project move leaves iBg
      // untouched.
      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.PROJECT, "mProject"))
      {
         checkNoUniqueProjectChange(iBg, iRequest);
      }

      // Populate the bug from the HttpRequest
      if (aBulkUpdate)
      {
         // The status check box decides: a non-empty value means the user asked to change status
         // in bulk.
         status = iRequest.getAttribute("check" + MainMenu.STATUS);
         if ((status != null) && (status.length() > 0))
         {
            status = iRequest.getAttribute("mNewStatus");

            // A parent can't be closed while any of its children is still open.
            Properties aInit = ContextManager.getGlobalProperties(iRequest);
            String aClose = HttpHandler.subst("<SUB sClosedComparison>", iRequest, null);
            // The rule applies only when the global property disableParentChild is absent and the
            // new status equals the sClosedComparison text. If any child's current status differs
            // from that text, the status stays as it was and a note is queued; the rest of the
            // update still goes ahead.
            if (aInit.getProperty("disableParentChild") == null &&
                status.equals(aClose) &&
                bugManager.isParent(iBg.mId))
            {
               // The flag is set as soon as one child is found whose status is not the closed
               // text, and the scan stops there.
               Vector aKids = bugManager.getChildren(iBg.mId);
               boolean aClosed = false;
               for (Enumeration aEnum = aKids.elements(); aEnum.hasMoreElements(); )
               {
                  BugStruct aBug = (BugStruct) aEnum.nextElement();
                  if (!aBug.mCurrentStatus.equals(aClose))
                  {
                     aClosed = true;
                     break;
                  }
               }

               if (aClosed)
               {
                  errorMessage += "<SUB sError>: <SUB sBug> " + iBg.mUniqueProjectId +
                                  " <SUB sCloseParentError>";
                  status = iBg.mCurrentStatus;
               }
            }
         }
         else
         {
            // Without the status box, the record keeps its current status.
            status = iBg.mCurrentStatus;
         }

         // The assignee follows the same pattern: the check box decides, and mAssignedTo supplies
         // the value.
         assignedTo = iRequest.getAttribute("check" + MainMenu.ASSIGNEDTO);
         if ((assignedTo != null) && (assignedTo.length() > 0))
         {
            assignedTo = iRequest.getAttribute("mAssignedTo");
         }
         else
         {
            assignedTo = iBg.mCurrentAssignedTo;
         }

         // In bulk mode the description is used only when its box is set; otherwise it stays ""
         // and the entry carries no description.
         String aDescriptionCheck = iRequest.getAttribute("check" + MainMenu.DESCRIPTION);
         if ((aDescriptionCheck != null) && (aDescriptionCheck.length() > 0))
         {
            description = iRequest.getAttribute("mDescription");
         }
      }
      else
      {
         // A missing mAssignedTo keeps the current assignee.
         if (iRequest.mCurrent.get("mAssignedTo") == null)
         {
            assignedTo = iBg.mCurrentAssignedTo;
         }
         else
         {
            assignedTo = iRequest.getAttribute("mAssignedTo");
            // "[CREATOR]" is replaced by the record's mEnteredBy, and the resolved login is put
            // back in the request. Later steps that read mAssignedTo, including sendNotifications,
            // then see the real login.
            if (assignedTo.equals("[CREATOR]"))
            {
               assignedTo = iBg.mEnteredBy;

               // Put it back in the request so other mods know:

               iRequest.mCurrent.put("mAssignedTo", assignedTo);
            }
         }
         // Outside bulk mode the caller has already resolved the status, including the
         // parent-close rule.
         status = iStatus;
         description = iRequest.getAttribute("mDescription");
      }

      // A description that is exactly "<!-- FIT_TINY -->" is treated as empty; the same text in a
      // type-3 user field is cleared the same way in the field loop below.
      if ("<!-- FIT_TINY -->".equals(description))
      {
         description = "";
      }

      // An mEnteredDate value lets the entry carry a supplied time; without one the entry is
      // stamped now. Text that is not a date throws and aborts the update.
      Date aForceDate = getDate(iRequest, "mEnteredDate", userProfile);
      if (aForceDate == null)
      {
         aForceDate = new Date();
      }
      BugEntry bugEntry = new BugEntry(
                             iRequest.getAttribute("login"), status, assignedTo, description, aForceDate);

      // - Subject

      if (!aBulkUpdate && (iRequest.mCurrent.get("mSubject") != null))
      {
         // The subject never changes in bulk mode. For this field and those below, only a value
         // that differs from the record's current one is written and traced; an equal value leaves
         // both the record and the entry alone.
         String subject = iRequest.getAttribute("mSubject");
         if (iBg.mSubject.equals(subject))
         {
            subject = iBg.mSubject;
         }
         else
         {
            iBg.mSubject = subject;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.SUBJECT, subject);
         }
      }

      // - Project

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.PROJECT, "mProject"))
      {
         String project = iRequest.getAttribute("mProject");

         if (iBg.mProject.equals(project))
         {
            project = iBg.mProject;
            // A new record (id -1) traces its project even when unchanged, so its first entry
            // always names the project.
            if (iBg.mId == -1)
            {
               // Record the project of a new bug:
               bugEntry.setTraceField(iBg.mContextId, MainMenu.PROJECT, iBg.mProject);
            }
         }
         else
         {
            iBg.mProject = project;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.PROJECT, iBg.mProject);
         }
      }

      // - Area

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.AREA, "mArea"))
      {
         String area = iRequest.getAttribute("mArea");

         if (iBg.mArea.equals(area))
         {
            area = iBg.mArea;
         }
         else
         {
            iBg.mArea = area;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.AREA, iBg.mArea);
         }
      }

      // - Environment

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.ENVIRONMENT,
                                "mEnvironment"))
      {
         String environment = iRequest.getAttribute("mEnvironment");

         if (iBg.mEnvironment.equals(environment))
         {
            environment = iBg.mEnvironment;
         }
         else
         {
            iBg.mEnvironment = environment;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.ENVIRONMENT, iBg.mEnvironment);
         }
      }

      // - Version

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.VERSION, "mVersion"))
      {
         String version = iRequest.getAttribute("mVersion");

         if (iBg.mVersion.equals(version))
         {
            version = iBg.mVersion;
         }
         else
         {
            iBg.mVersion = version;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.VERSION, iBg.mVersion);
         }
      }

      // - Priority

      int oldPriority = iBg.mPriority;

      // mPriority is parsed as an int, and bad text keeps the current priority. A negative current
      // priority is replaced by the sDefaultPriority string, or by 3 when that string is not a
      // number; this applies both when the field is absent and when its text cannot be parsed.
      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.PRIORITY, "mPriority"))
      {
         try
         {
            String priority = iRequest.getAttribute("mPriority");
            iBg.mPriority = Integer.parseInt(priority);
         }
         catch (Exception myEx2)
         {
            if (iBg.mPriority < 0)
            {
               try
               {
                  String priority = HttpHandler.subst("<SUB sDefaultPriority>", iRequest, null);
                  iBg.mPriority = Integer.parseInt(priority);
               }
               catch (Exception myEx3)
               {
                  iBg.mPriority = 3;
               }
            }
         }
      }
      else if (iBg.mPriority < 0)
      {
         try
         {
            String priority = HttpHandler.subst("<SUB sDefaultPriority>", iRequest, null);
            iBg.mPriority = Integer.parseInt(priority);
         }
         catch (Exception myEx2)
         {
            iBg.mPriority = 3;
         }
      }

      // The trace compares with the priority at entry, so a value filled in from the default is
      // traced too.
      if (iBg.mPriority != oldPriority)
      {
         bugEntry.setTraceField(iBg.mContextId, MainMenu.PRIORITY, "" + iBg.mPriority);
      }

      // - Notify List

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.NOTIFYLIST, "mNotifyList"))
      {
         // don't trim final spaces since there may be a space signaling the
         // clearing of a notifylist
         StringBuffer aNotNotify = new StringBuffer();
         // extractNotifyElements returns the list to store and also fills aNotNotify with a second
         // set of entries, which are handled below.
         String notifyList = BugStruct.extractNotifyElements(
                                iRequest, iBg.mContextId, iRequest.getAttribute("mNotifyList"), aNotNotify);

         if (iBg.mNotifyList.equals(notifyList))
         {
            notifyList = iBg.mNotifyList;
         }
         else
         {
            iBg.mNotifyList = notifyList;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.NOTIFYLIST, iBg.mNotifyList);
         }

         // Entries gathered in aNotNotify are noted in the entry under the sNotified label and
         // passed on in the request as OneTimeNotify.
         if (aNotNotify.length() > 0)
         {
            String aNotNotifyTranslation =
               HttpHandler.subst("<SUB sNotified> ", null, null) + aNotNotify;
            bugEntry.setTraceField(iBg.mContextId, MainMenu.NOTES, aNotNotifyTranslation);
            iRequest.mCurrent.put("OneTimeNotify", aNotNotify.toString());
         }
      }

      // - User fields

      // If a multi-select field is cleared then nothing is submitted in the
      // request, which is different from a "do not care" state. If nothing is
      // selected then set it to "MS_EMPTY" so later we know it can be cleared.
      Enumeration eAllFields = bugManager.getFieldTable().elements();
      // Every multi-select field absent from the request gets the marker. It then passes the
      // presence test in the field loop below, and updateUserField turns it into an empty list. In
      // bulk mode such a field still needs its "uf" box.
      while (eAllFields.hasMoreElements())
      {
         UserField aField = (UserField) eAllFields.nextElement();
         if ((aField != null) && (aField.mMultiSelect == true) &&
             (iRequest.mCurrent.get("field" + aField.mId) == null))
         {
            iRequest.mCurrent.put("field" + aField.mId, "MS_EMPTY");
         }
      }

      /* Special code for Ranking fields. Each ranking field has a "current"
      * entry not submitted by the browser, but inserted. When updating all fields, the ranking fields
      * must update their ladder and re-insert the list of "current" values to be ready for the next
      * field update.
      */
      Hashtable aFieldTable = bugManager.getFieldTable();
      String aCurrent = null;
      for (Enumeration eFields = aFieldTable.keys(); eFields.hasMoreElements(); )
      {
         // Only type-11 fields that use the ranking custom class with formula "2" take part. When
         // several do, aCurrent ends up holding the value of the last one met in the table's key
         // order.
         UserField aField = (UserField) aFieldTable.get((String) eFields.nextElement());
         if ((aField.mType == 11) &&
             ("selroria.custom.esab.RankingCustomUserField".equals(aField.mCustomClass)) &&
             ("2".equals(aField.mCustomClassFormula)))
            // Ladder ranking field: get its current value first.
            aCurrent = aField.customColumnValue(iRequest, null, 0, iBg);
      }


      // Each field is handled under a lock on SubmitBug.class because mCatchMe is one static flag.
      // The reset to 0 here and the read in the catch must see the value set while handling this
      // same field.
      for (Enumeration eFields = aFieldTable.keys(); eFields.hasMoreElements(); )
      {
         UserField aField = (UserField) aFieldTable.get((String) eFields.nextElement());
         synchronized (SubmitBug.class)
         {
            mCatchMe = 0;
            try
            {
               String aFieldKey = "field" + aField.mId;
               // Browsers leave unchecked check boxes out of a form post. A type-8 field whose
               // marker is present but whose value is missing is therefore set to "off" to record
               // the unchecked state.
               if ((aField.mType == 8) &&
                   (iRequest.mCurrent.get("checkboxMarker" + aField.mId) != null) &&
                   (iRequest.mCurrent.get(aFieldKey) == null))
               {
                  // checkbox is unchecked, which means the request was not populated:
                  iRequest.mCurrent.put(aFieldKey, "off");
               }
               if (aField.mType == 3)
               {
                  if ("<!-- FIT_TINY -->".equals(iRequest.mCurrent.get(aFieldKey)))
                  {
                     iRequest.mCurrent.put(aFieldKey, "");
                  }
               }
               // A field is processed only when the request holds its value, and in bulk mode only
               // when its "uf" check box is also set.
               if ((iRequest.mCurrent.get(aFieldKey) != null) &&
                   isCheckedFieldPresent(iRequest, aBulkUpdate, "uf" + aField.mId, aFieldKey))
               {
                  updateUserField(iRequest, userProfile, aField, iBg, bugEntry, aFieldKey, iAdded, iDeleted);
               }
            }
            catch (Exception aEx)
            {
               // An error raised before updateUserField set mCatchMe is dropped, and the rest of
               // that field's handling is skipped. An error raised after the flag was set is
               // rethrown and aborts the whole update.
               if (mCatchMe == 1)
               {
                  throw aEx;
               }
            }
         }
      }

      /* Special code for Ranking fields: update the ladder and re-insert
      * the "current" value for the next ranking field.
      */
      for (Enumeration eFields = aFieldTable.keys(); eFields.hasMoreElements(); )
      {
         // Each matching field receives the previous field's value as "field<id>-current" before
         // its own customColumnValue runs with the entry. That result becomes the current value
         // handed to the next field; the first field receives the value read before the update.
         UserField aField = (UserField) aFieldTable.get((String) eFields.nextElement());
         if ((aField.mType == 11) &&
             ("selroria.custom.esab.RankingCustomUserField".equals(aField.mCustomClass)) &&
             ("2".equals(aField.mCustomClassFormula)))
         {
            iRequest.mCurrent.put("field" + aField.mId + "-current", aCurrent);
            aCurrent = aField.customColumnValue(iRequest, bugEntry, 1, iBg);
         }
      }

      // - Estimated Hours

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.ESTIMATEDHOURS, "mEstimatedHours"))
      {
         // The hours are compared as doubles. A changed value is stored even on a parent, but it
         // is traced only on non-parents, unless the global regularFieldsForPM is "1". A parent
         // going from 8 to 10 hours ends with 10 and no trace line.
         double estimatedHours = getDouble(iRequest, "mEstimatedHours");

         if (estimatedHours == iBg.mEstimatedHours)
         {
            estimatedHours = iBg.mEstimatedHours;
         }
         else
         {
            iBg.mEstimatedHours = estimatedHours;
            Properties properties =
               ContextManager.getGlobalProperties(iRequest);
            if (!iIsParent || "1".equals(
                     properties.getProperty("regularFieldsForPM")))
            {
               bugEntry.setTraceField(iBg.mContextId, MainMenu.ESTIMATEDHOURS, "" + iBg.mEstimatedHours);
            }
         }
      }

      // - Actual Hours

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.ACTUALHOURS, "mActualHours"))
      {
         // Same rule as for estimated hours: stored on change, and traced unless this is a parent
         // without regularFieldsForPM set to "1".
         double actualHours = getDouble(iRequest, "mActualHours");

         if (actualHours == iBg.mActualHours)
         {
            actualHours = iBg.mActualHours;
         }
         else
         {
            iBg.mActualHours = actualHours;
            Properties properties =
               ContextManager.getGlobalProperties(iRequest);
            if (!iIsParent || "1".equals(
                     properties.getProperty("regularFieldsForPM")))
            {
               bugEntry.setTraceField(iBg.mContextId, MainMenu.ACTUALHOURS, "" + iBg.mActualHours);
            }
         }
      }

      // - Percent Complete

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.PERCENTCOMPLETE, "mPercentComplete"))
      {
         // Same store-and-trace rule as the hours, applied to the percentage.
         double percentComplete = getDouble(iRequest, "mPercentComplete");

         if (percentComplete == iBg.mPercentComplete)
         {
            percentComplete = iBg.mPercentComplete;
         }
         else
         {
            iBg.mPercentComplete = percentComplete;
            Properties properties =
               ContextManager.getGlobalProperties(iRequest);
            if (!iIsParent ||
                "1".equals(properties.getProperty("regularFieldsForPM")))
            {
               bugEntry.setTraceField(iBg.mContextId, MainMenu.PERCENTCOMPLETE, "" + iBg.mPercentComplete);
            }
         }
      }

      // - Requested Due Date

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.REQUESTEDDUEDATE, "mRequestedDueDate"))
      {
         // On a parent without regularFieldsForPM set to "1", the date is neither read nor
         // changed. Otherwise the submitted value replaces the stored one, with null when the
         // field is blank.
         Properties properties =
            ContextManager.getGlobalProperties(iRequest);
         if (!iIsParent || "1".equals(
                  properties.getProperty("regularFieldsForPM")))
         {
            Date aDate = getDate(iRequest, "mRequestedDueDate", userProfile);
            iBg.mRequestedDueDate = aDate;
            // A null date from a submitted key means the user cleared the field, which is traced
            // with a null value.
            if (iBg.mRequestedDueDate == null)
            {
               if (iRequest.mCurrent.get("mRequestedDueDate") != null)
               {
                  // Cleared:

                  bugEntry.setTraceField(iBg.mContextId, MainMenu.REQUESTEDDUEDATE, null);
               }
            }
            else
            {
               bugEntry.setTraceField(iBg.mContextId, MainMenu.REQUESTEDDUEDATE,
                                      "" + iBg.mRequestedDueDate.getTime());
            }
         }
      }
      else if (iBg.mRequestedDueDate != null)
      {
         // When the field is not offered, an existing date is traced again, so each entry carries
         // the current due date.
         bugEntry.setTraceField(iBg.mContextId, MainMenu.REQUESTEDDUEDATE,
                                "" + iBg.mRequestedDueDate.getTime());
      }

      // - Actual Completion Date

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.ACTUALCOMPLETIONDATE, "mActualCompletionDate"))
      {
         // Handled like the requested due date: only non-parents, or any record when
         // regularFieldsForPM is "1", change it; a blank clears it; an unsubmitted field traces
         // the stored date again.
         Properties properties =
            ContextManager.getGlobalProperties(iRequest);
         if (!iIsParent || "1".equals(
                  properties.getProperty("regularFieldsForPM")))
         {
            Date aDate = getDate(iRequest, "mActualCompletionDate", userProfile);
            iBg.mActualCompletionDate = aDate;
            if (iBg.mActualCompletionDate == null)
            {
               if (iRequest.mCurrent.get("mActualCompletionDate") != null)
               {
                  // Cleared:

                  bugEntry.setTraceField(iBg.mContextId, MainMenu.ACTUALCOMPLETIONDATE, null);
               }
            }
            else
            {
               bugEntry.setTraceField(iBg.mContextId, MainMenu.ACTUALCOMPLETIONDATE,
                                      "" + iBg.mActualCompletionDate.getTime());
            }
         }
      }
      else if (iBg.mActualCompletionDate != null)
      {
         bugEntry.setTraceField(iBg.mContextId, MainMenu.ACTUALCOMPLETIONDATE,
                                "" + iBg.mActualCompletionDate.getTime());
      }

      // - Parent

      if (isCheckedFieldPresent(iRequest, aBulkUpdate, "check"+MainMenu.PARENT, "mParent"))
      {
         // The trimmed text is first read as a plain id; an empty value means no parent, that is
         // 0.
         String parent = iRequest.getAttribute("mParent").trim();

         long oldParent = iBg.mParent;

         try
         {
            Long parentId = new Long(0);

            if (!parent.equals(""))
            {
               parentId = new Long(parent);
            }

            // The lookup confirms that a positive id exists. If it throws, control moves to the
            // unique-ID branch below with the same text.
            if (parentId.longValue() > 0)
            {
               // Make sure the parent exists
               BugStruct checkBug =
                  bugManager.getBugFromBugTable(parentId.longValue());
            }

            iBg.mParent = parentId.longValue();
         }
         catch (Exception myEx1)
         {
            // Try to convert parent from a unique ID.

            String parentBugId =
               ModifyBug.getIdByUniqueId(parent, bugManager.mContextId);
            // A different answer is a numeric id. If it cannot be parsed, the parent is left
            // unchanged without an error.
            if (!parentBugId.equals(parent))
            {
               try
               {
                  iBg.mParent = Long.parseLong(parentBugId);
               }
               catch (Exception myEx2)
               {
               }
            }
            else
            {
               // An empty value is allowed; anything else is an error.

               String pValue = ((String)iRequest.mCurrent.get("mParent")).trim();

               if ((pValue != null) && !pValue.equals(""))
               {
                  throw new Exception(
                     "<br>Field [<SUB sColumnParent>] must be a number or a unique ID." +
                     "<BR><SUB sInvalidTypeNotes>");
               }
            }
         }

         // The cycle check runs on the final parent value; a parent of 0 passes at once.
         String aReason = checkForCyclicalReference(bugManager, iBg.mId, iBg.mParent);
         if (aReason != null)
         {
            throw new Exception(
               "<br>Field [<SUB sColumnParent>] contains a cyclical reference:<BR><BR>" +
               aReason + "<SUB sInvalidTypeNotes>");
         }
         else
         {
            // Only a real change is checked and traced: a new non-zero parent must exist in the
            // table, and the trace records the new id, or "0" when the parent is cleared.
            if (oldParent != iBg.mParent)
            {
               if (iBg.mParent != 0)
               {
                  try
                  {
                     bugManager.getBugFromBugTable(iBg.mParent);
                  }
                  catch (Exception myEx1)
                  {
                     throw new Exception(
                        "<SUB sNoParentError>" +
                        iBg.mParent +
                        "<SUB sPressBackButton>");
                  }
               }
               bugEntry.setTraceField(iBg.mContextId, MainMenu.PARENT, iBg.mParent + "");
            }
         }
         // The former parent is remembered in the request so that updateOldParent, which runs
         // after the record is stored, can recalculate it.
         if ((oldParent > 0) && (oldParent != iBg.mParent))
         {
            iRequest.mCurrent.put("oldParent", new Long(oldParent));
         }
         if (iBg.mParent > 0)
         {
            // Add a child to my parent:

            try
            {
               // Only when the global addChildToIdPrefix is set. The parent is loaded, addChild
               // returns the child's position, which is kept on iBg, and the parent is stored
               // right away. Errors are logged and the update continues.
               Properties p = ContextManager.getGlobalProperties(0);
               if (p.get("addChildToIdPrefix") != null)
               {
                  BugStruct aParent = bugManager.loadBug(iBg.mParent);
                  iBg.mChildPosition = aParent.addChild(iBg);

                  bugManager.storeBug(aParent);
                  aParent.clearBugEntries();
               }
            }
            catch (Exception aEx)
            {
               ExceptionHandler.handleException(aEx);
            }
         }
      }

      // If this bug is open and its parent is closed, reopen the parent
      // with the default status.
      Properties aInit = ContextManager.getGlobalProperties(iRequest);
      // The status tested is the one this update settled on. The parent is reopened with
      // sDefaultStatus, a note goes into its own entry and into errorMessage so the user is told,
      // and the parent is stored immediately, before this record.
      String aClose = HttpHandler.subst("<SUB sClosedComparison>", iRequest, null);
      if (aInit.getProperty("disableParentChild") == null &&
          !status.equals(aClose) &&
          (iBg.mParent > 0))
      {
         BugStruct aParent = null;
         try
         {
            // A failed lookup leaves the parent null, which skips the reopen.
            aParent = bugManager.getBugFromBugTable(iBg.mParent);
         }
         catch (Exception aEx)
         {
         }
         String aReopen = HttpHandler.subst("<SUB sDefaultStatus>", iRequest, null);
         if ((aParent != null) &&
             aParent.mCurrentStatus.equals(aClose))
         {
            bugManager.loadBug(aParent.mId);
            errorMessage +=
               "<br>\n<SUB sNote>: <SUB sBug> " + aParent.mUniqueProjectId + " <SUB sOpenedParentNote>";
            BugEntry aParentEntry =
               new BugEntry(iRequest.getAttribute("login"), aReopen, aParent.mCurrentAssignedTo, "");
            String aNote = "<SUB sBug> " + aParent.mUniqueProjectId + " <SUB sOpenedParentNote>";
            aNote = HttpHandler.subst(aNote, null, null);
            aParentEntry.setTraceField(iBg.mContextId, MainMenu.NOTES, aNote);
            aParent.addBugEntry(aParentEntry);
            bugManager.storeBug(aParent);
            bugManager.loadBug(aParent.mId);
         }
      }

      // If we are cloning add a clone from tag
      if (iRequest.mCurrent.get("cloneBugFlag") != null)
      {
         // The cloning note is the "sClonedFrom" text that process put in cloningComment; it is
         // written only when the form asks to record cloning history.
         if (iRequest.mCurrent.get("recordCloningHistory") != null)
         {
            bugEntry.setTraceField(iBg.mContextId, MainMenu.NOTES, iRequest.getAttribute("cloningComment"));
         }
      }

      // If this is a bulk update we want to indicate that with a comment entry
      if (aBulkUpdate)
      {
         // Bulk updates always get a note, so each record's history shows it was changed in bulk.
         String aBulkUpdateMessage = HttpHandler.subst("<SUB sBulkUpdate>", null, null);
         bugEntry.setTraceField(iBg.mContextId, MainMenu.NOTES, aBulkUpdateMessage);
      }

      // If this is an automatic change initiated from a UserField we want to indicate that
      // with a comment entry
      if (iRequest.mCurrent.get("AutoChange") != null)
      {
         // AutoChange carries the note's text, which is run through subst before it is written.
         String aAutoChangeMessage = (String) iRequest.mCurrent.get("AutoChange");
         aAutoChangeMessage = HttpHandler.subst(aAutoChangeMessage, null, null);
         bugEntry.setTraceField(iBg.mContextId, MainMenu.NOTES, aAutoChangeMessage);
      }

      // notification suppression
      String aSuppressNotification = iRequest.getAttribute("mSuppress");

      // might be removed from form
      if ((iRequest.mCurrent.get("suppress") != null) ||
          (iRequest.mCurrent.get("bottomSuppress") != null) ||
          (aSuppressNotification.toLowerCase().equals("on")) ||
          (aSuppressNotification.equals("1")) ||
          (iRequest.mCurrent.get("bulkSuppress") != null))
      {
         // Any of the suppress check boxes, or mSuppress equal to "on" in any case or to "1",
         // marks the entry with a note that notification was suppressed.
         String aCloneCommentMessage =
            HttpHandler.subst("<SUB sNotificationSuppressedOnEdit>", null, null);
         bugEntry.setTraceField(iBg.mContextId, MainMenu.NOTES, aCloneCommentMessage);
      }

      if ((errorMessage != null) && (errorMessage.length() > 0))
      {
         // The notes collected above reach the caller through the request; an empty string leaves
         // any earlier value in place.
         iRequest.mCurrent.put("errorMessage", errorMessage);
      }
      // The entry is appended last so that every trace field set above lands in it; storing is
      // left to the caller.
      iBg.addBugEntry(bugEntry);
   }

   /**
    * Reads the former parent id that populateBugStruct left in the request; a missing or non-Long
    * value leaves -1 and nothing happens. Otherwise the former parent is loaded and stored again
    * only when its recalcPM reports a change. Load and store errors are logged and swallowed.
    */
   public void updateOldParent(Request iRequest)
   {
      BugManager manager = ContextManager.getBugManager(iRequest);

      long oldParent = -1;

      try
      {
         oldParent = ((Long) iRequest.mCurrent.get("oldParent")).longValue();
      }
      catch (Exception e)
      {
      }

      if (oldParent != -1)
      {
         BugStruct bugStruct = null;
         try
         {
            bugStruct = manager.loadBug(oldParent);
         }
         catch (Exception error)
         {
            ExceptionHandler.handleException(error);
         }
         if (bugStruct != null && bugStruct.recalcPM())
         {
            try
            {
               manager.storeBug(bugStruct, 1);
            }
            catch (Exception error)
            {
               ExceptionHandler.handleException(error);
            }
         }
      }
   }

   /**
    * Checks every field that the field controls make mandatory for the user's groups and the
    * workflow, and collects the titles of those left empty. With no group list in the long-term
    * store it reports success at once. On failure it sets the error page and message and returns
    * false, which makes process stop.
    */
   public boolean verifyMandatoryFieldsPopulated(
      Request request, WorkflowStruct aWorkflow)
   {
      ConfigInfo configInfo = ContextManager.getConfigInfo(request);
      Hashtable aFieldControls =
         configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
      Vector aGroups = (Vector) request.mLongTerm.get("group");
      BugManager aManager = ContextManager.getBugManager(request);
      Vector aSysGroups = aManager.getGroups(aGroups);

      if (aGroups == null)
      {
         return (true);
      }

      StringBuffer myErrorMessage = new StringBuffer();

      // This is everything but the user defined fields.

      for (int i = 0; i < 29; i++)
      {
         // A field counts as mandatory when controlVal with its last flag true gives something
         // other than null or "0" while the same call with the flag false gives null. The standard
         // fields are numbered 0 to 28.
         String aString =
            NewBug.controlVal(request, i, aSysGroups, aFieldControls, aWorkflow, false);
         String aString2 =
            NewBug.controlVal(request, i, aSysGroups, aFieldControls, aWorkflow, true);
         if ((aString2 != null) && !aString2.equals("0") &&
             (aString == null))
         {
            Integer myFieldNumber = new Integer(i);
            String myFieldParam = (String) MainMenu.mFieldNameTable.get(myFieldNumber);

            // Fields without a request parameter are skipped.

            if (myFieldParam != null)
            {
               // Only a parameter that is present and empty is reported; a field the form did not
               // send is not treated as missing.
               String myParam = (String) request.mCurrent.get(myFieldParam);
               if (myParam != null)
               {
                  if (myParam.length() == 0)
                  {
                     myErrorMessage.append(MainMenu.mTitleTable.get(myFieldNumber) + "<br>\n");
                  }
               }
            }
         }
      }

      // Now the user defined fields.
      Hashtable aFields = configInfo.getHashtable(ConfigInfo.FIELDS);
      Hashtable aFieldTable = ContextManager.getBugManager(request).getFieldTable();
      Properties aInit = ContextManager.getGlobalProperties(0);
      // With noMandCheckAfterSubmit set, user fields are checked without the workflow, so
      // workflow-specific mandatory rules do not apply to them.
      boolean aSkipMandatoryOnOurWayOut = aInit.get("noMandCheckAfterSubmit") != null;
      for (Enumeration eFields = aFields.keys(); eFields.hasMoreElements(); )
      {
         UserField aField = (UserField) aFieldTable.get((String) eFields.nextElement());
         if (aField == null)
         {
            continue;
         }
         String aString;
         String aString2;
         if (aSkipMandatoryOnOurWayOut)
         {
            // User fields are numbered from 100 upward in the field controls, hence mId + 100.
            aString =
               NewBug.controlVal(request, aField.mId + 100, aSysGroups, aFieldControls, null,
                                 false);
            aString2 =
               NewBug.controlVal(request, aField.mId + 100, aSysGroups, aFieldControls, null,
                                 true);
         }
         else
         {
            aString =
               NewBug.controlVal(request, aField.mId + 100, aSysGroups, aFieldControls, aWorkflow,
                                 false);
            aString2 =
               NewBug.controlVal(request, aField.mId + 100, aSysGroups, aFieldControls, aWorkflow,
                                 true);
         }

         if ((aString2 != null) && !aString2.equals("0") &&
             (aString == null))
         {
            // Make sure that it was filled in.

            String aValue = (String) request.mCurrent.get("field" + aField.mId);
            // For select types 2 and 6, an unfilled field is one still showing the
            // sSelectMandatory placeholder text; every other type uses the blank-text test.
            boolean aSelect = (aField.mType == 2) ||
                              (aField.mType == 6);
            String mySelectDefault = HttpHandler.subst(
                                        "<SUB sSelectMandatory>", request, null);
            String aTitle = UserField.getNameTranslation(request, aField);

            if (aSelect)
            {
               if (mySelectDefault.equals(aValue))
               {
                  // The placeholder is accepted when the workflow's own auto-change sets the field
                  // to that same placeholder, under the key "auto-" plus the control number.
                  if ((aWorkflow == null) ||
                      !mySelectDefault.equals(aWorkflow.wfAutoChange.get("auto-" + (aField.mId + 100))))
                  {
                     myErrorMessage.append(aTitle + "<br>\n");
                  }
               }
            }
            else if ((aValue != null) && (aValue.length() == 0))
            {
               myErrorMessage.append(aTitle + "<br>\n");
            }
         }
      }

      if (myErrorMessage.length() > 0)
      {
         // The list is wrapped with a heading in front and the attachment note at the end.
         myErrorMessage.insert(0, "<SUB sMandatoryErrorMessage>:<br>");
         myErrorMessage.append("<SUB sAttachmentBackNote>");
         request.mCurrent.put("page", "com.other.error");
         request.mCurrent.put("errorMessage", myErrorMessage.toString());
         return (false);
      }
      else
      {
         return (true);
      }
   }

   /******************************************************************
    * This routine handles sending the notification messages
    *******************************************************************/
   public static void sendNotifications(
      Request iRequest, BugStruct iBug, UserProfile iUserProfile, WorkflowStruct iWorkflow,
      String iStoredLogin)
   {
      // Nothing is sent in PASSIT mode
      if (ServerConstants.PASSIT)
      {
         return;
      }

      // Mails the result of a save unless suppression was asked for, and then always copies
      // MailManager's lists of notified and skipped people into the request for display. The
      // assignee shown and mailed comes from mAssignedTo, falling back to the record's current
      // assignee. With secureNotification set, names shown in the mail are replaced by user tags
      // or "[hidden]".
      ConfigInfo configInfo = ContextManager.getConfigInfo(iRequest);
      BugManager bugManager = ContextManager.getBugManager(iRequest);
      Hashtable aStrings =
         configInfo.getHashtable(ConfigInfo.STRINGS);

      String aNoNotify = iRequest.getAttribute("mSuppress");

      // might be removed from form
      if ((iRequest.mCurrent.get("suppress") == null) &&
          (iRequest.mCurrent.get("bottomSuppress") == null) &&
          !(aNoNotify.equals("1")) && !(aNoNotify.equals("on")) &&
          (iRequest.mCurrent.get("bulkSuppress") == null))
      {
         // send notification messages to assigned and (Subscribers and Watchers).
         String assignedTo = iRequest.getAttribute("mAssignedTo");

         // In bulk mode an unchecked assignee box means the assignee was not changed, so the
         // current assignee is used.
         if (iRequest.mCurrent.get("BULK") != null)
         {
            String tAssignedTo = iRequest.getAttribute("check" + MainMenu.ASSIGNEDTO);
            if ((tAssignedTo == null) || (tAssignedTo.length() == 0))
            {
               assignedTo = null;
            }
         }
         // If we are no longer assigned, then still send the mail to
         // whoever was assigned before and reflect the transition in the
         // subject.
         if ((assignedTo == null) || (assignedTo.trim().length() == 0))
         {
            assignedTo = iBug.mCurrentAssignedTo;
         }
         String cAssignedTo = iBug.mCurrentAssignedTo;
         if (cAssignedTo == null)
         {
            cAssignedTo = "";
         }

         String showTo = assignedTo;
         String showFrom = cAssignedTo;
         String showBy = iStoredLogin;

         Properties aProps = ContextManager.getGlobalProperties(iRequest);
         // Every shown name starts as "[hidden]" and is replaced only when that login has a
         // non-empty mUserTag.
         if (aProps.get("secureNotification") != null)
         {
            // Show the user tags instead.
            // First initialize to non-found.

            showTo = "[hidden]";
            showFrom = "[hidden]";
            showBy = "[hidden]";

            if (assignedTo != null)
            {
               UserProfile myProfile = bugManager.getUserProfile(assignedTo);

               if ((myProfile != null) && (myProfile.mUserTag != null) &&
                   (!myProfile.mUserTag.equals("")))
               {
                  showTo = myProfile.mUserTag;
               }
            }

            if (cAssignedTo != null)
            {
               UserProfile myProfile = bugManager.getUserProfile(cAssignedTo);

               if ((myProfile != null) && (myProfile.mUserTag != null) &&
                   (!myProfile.mUserTag.equals("")))
               {
                  showFrom = myProfile.mUserTag;
               }
            }

            if (iStoredLogin != null)
            {
               UserProfile myProfile = bugManager.getUserProfile(iStoredLogin);

               if ((myProfile != null) && (myProfile.mUserTag != null) &&
                   (!myProfile.mUserTag.equals("")))
               {
                  showBy = myProfile.mUserTag;
               }
            }
         }

         // Subjects longer than 30 characters are cut, so a 45-character subject shows its first
         // 30 characters followed by " ..".
         String trimSubject = new String(iBug.mSubject);
         if (trimSubject.length() > 30)
         {
            trimSubject = trimSubject.substring(0, 30) + " ..";
         }

         iRequest.mCurrent.put("NotifyTrimSubject", trimSubject);

         iRequest.mCurrent.put("NotifyAction",
                               " <SUB sNotificationEnteredBy> " + showBy);
         iRequest.mCurrent.put("NotifyAssignment" ,  showTo);
         // More than one history entry means an existing record, so the action reads "updated by",
         // and a changed assignee is shown as "from->to".
         if ((iBug != null) && (iBug.mBugHistory.size() > 1))
         {
            iRequest.mCurrent.put("NotifyAction",
                                  " <SUB sNotificationUpdatedBy> " +
                                  showBy);
            if (!cAssignedTo.equals(assignedTo))
            {
               iRequest.mCurrent.put("NotifyAssignment",
                                     showFrom + "->" + showTo);
            }
         }

         // Do this first to get the values:
         HttpHandler.populateObject(
            iRequest.mCurrent, "bs.", iBug, iUserProfile);

         // send mail to assigned user
         String aSubject = HttpHandler.subst(
                              "<SUB sNotificationSubject>", iRequest, aStrings);

         // With disableNotifyAssignedTo set, the assignee is not mailed directly; MailManager is
         // called with a null recipient.
         if (aProps.get("disableNotifyAssignedTo") != null)
         {
            assignedTo = null;
         }
         // if someone is performing an action via email they do not
         // need to be notified
         if ((iRequest.mCurrent.get("FROMMAILRULE") == null) &&
             ((iUserProfile == null) || !iUserProfile.mDisableSkipSubmitter) &&
             (assignedTo != null) && (iStoredLogin != null) &&
             assignedTo.equals(iStoredLogin))
         {
            // The submitter assigned it to themselves, so skip them:

            MailManager.sendMail(null, iBug, aSubject, iWorkflow, iRequest);
         }
         else
         {
            // Otherwise the assignee is passed as the recipient. Submissions from a mail rule, and
            // users with mDisableSkipSubmitter set, always take this branch.
            MailManager.sendMail(assignedTo, iBug, aSubject, iWorkflow, iRequest);
         }
      }

      // Get lists of who was notified or skipped and
      // put them in request for possible display

      String aLastNotifyList = MailManager.lastNotified();
      // The lists are read even when mail was suppressed, so the request shows whatever
      // MailManager last recorded.
      iRequest.mCurrent.put("whoNotify", aLastNotifyList);
      // A non-empty notified list selects the notified message, otherwise the no-notify message.
      // The skipped message is set only when someone was skipped.
      if (aLastNotifyList.length() > 0)
      {
         iRequest.mCurrent.put("lastNotified", "<SUB sNotifyMessage>");
      }
      else
      {
         iRequest.mCurrent.put("lastNotified", "<SUB sNoNotifyMessage>");
      }

      String aLastSkippedList = MailManager.lastSkipped();
      iRequest.mCurrent.put("whoSkipped", aLastSkippedList);
      if (aLastSkippedList.length() > 0)
      {
         iRequest.mCurrent.put("lastSkipped", "<SUB sNotifySkipped>");
      }

      aLastSkippedList = MailManager.lastSkipped();
      aLastNotifyList = MailManager.lastNotified();
   }

   /**
    * Copies the children ticked on the form ("cloneChild<id>") under the new record, visiting them
    * in the reverse of BugComparer's order on column 1. Each copy is freshly loaded, given mId -1
    * (the same marker process uses for a new record) and the new parent, and stored. A data-access
    * error puts up the error page and stops; any other error sets "Internal Error" and moves on to
    * the next child.
    */
   public void cloneChildren(Request iRequest, BugStruct aOldBug, BugStruct iNewBug)
   {
      BugManager aMgr = ContextManager.getBugManager(iRequest);
      Vector aKids = aMgr.getChildren(aOldBug.mId);
      if (aKids != null)
      {
         // Go through the children in reverse order
         BugComparer myComparer = new BugComparer(iNewBug.mContextId, 1);
         myComparer.setReverse(true);
         SortedEnumeration myCloneOrdered =
            new SortedEnumeration(aKids.elements(), myComparer);
         while (myCloneOrdered.hasMoreElements())
         {
            try
            {
               BugStruct aSoon = (BugStruct) myCloneOrdered.nextElement();
               if (iRequest.mCurrent.get("cloneChild" + aSoon.mId) != null)
               {
                  BugStruct aClone = aMgr.loadBug(aSoon.mId, false);
                  Hashtable aHash = ContextManager.getConfigInfo(iRequest).getHashtable(ConfigInfo.STRINGS);

                  // Now add a bug entry

                  BugEntry aEntry = (BugEntry) aClone.mBugHistory.lastElement();
                  // With clearOriginalHistory, the copy's history is replaced by a single entry by
                  // the current login, with the default status and the request's assignee and
                  // description. Otherwise the copy's last existing entry is the one added.
                  if (iRequest.mCurrent.get("clearOriginalHistory") != null)
                  {
                     // Create a completely new history
                     aClone.mBugHistory = new Vector();

                     String aEnteredBy = iRequest.getAttribute("login");
                     String defaultStatus = HttpHandler.subst("<SUB sDefaultStatus>", iRequest, aHash);
                     String mAssignedTo = (iRequest.mCurrent.get("mAssignedTo") == null) ? "" : (String)
                                          iRequest.mCurrent.get("mAssignedTo");
                     String mDescription = (iRequest.mCurrent.get("mDescription") == null) ? "" : (String)
                                           iRequest.mCurrent.get("mDescription");

                     aEntry = new BugEntry(aEnteredBy, defaultStatus, mAssignedTo, mDescription);
                  }
                  if (iRequest.mCurrent.get("recordCloningHistory") != null)
                  {
                     aEntry.setTraceField(
                        aClone.mContextId, MainMenu.NOTES,
                        HttpHandler.subst("<SUB sClonedFrom> " + Project.getUniqueProjectId(aSoon),
                                          null, aHash));
                  }
                  aClone.addBugEntry(aEntry);
                  // The new parent id is taken from iNewBug, which the caller has already stored.
                  aClone.mId = -1;
                  aClone.mParent = iNewBug.mId;
                  aMgr.storeBug(aClone);
               }
            }
            catch (SelroriaDataAccessException aDB)
            {
               ExceptionHandler.handleException(aDB);
               iRequest.mCurrent.put("errorMessage",
                                     aMgr.getDataAccessError() + aDB.getMessage());
               iRequest.mCurrent.put("page", "com.other.error");
               return;
            }
            catch (Exception aEx)
            {
               ExceptionHandler.handleException(aEx);
               iRequest.mCurrent.put("errorMessage", "Internal Error");
            }
         }
      }
   }

   /**
    * Copies the attachments selected on the form onto the new record. cloneAttachment1 up to
    * cloneAttachment<n>, where n is the old record's attachment count, each name an attachment id.
    * Content, filename, type, version and folder come from the original; the comment comes from
    * cloneAttComment<i> and the owner is the current login. Errors are handled as in
    * cloneChildren.
    */
   public void cloneAttachments(Request iRequest, BugStruct aOldBug, BugStruct iNewBug)
   {
      BugManager aMgr = ContextManager.getBugManager(iRequest);
      Vector aAty = aMgr.getAttachments(aOldBug.mId);
      if (aAty != null)
      {
         for (int i = 1; i <= aAty.size(); i++)
         {
            try
            {
               String aCloner = iRequest.getAttribute("cloneAttachment" + i);
               if ((aCloner != null) && (aCloner.length() > 0))
               {
                  AttachmentDescriptor aDes = aMgr.getAttachment(aCloner);
                  String aSource = aMgr.getAttachmentContent(aDes);
                  String aComment = iRequest.getAttribute("cloneAttComment" + i);
                  AttachmentDescriptor aNew = new AttachmentDescriptor(
                     iNewBug.mId,
                     aDes.mOriginalFilename,
                     aDes.mContentType,
                     aComment,
                     iRequest.getAttribute("login"),
                     aDes.mVersion,
                     aDes.mFolderId,
                     aMgr);
                  aNew.mContextId = aMgr.mContextId;
                  aMgr.storeAttachment(aNew, aSource);
                  aMgr.addAttachment(aNew);
               }
            }
            catch (SelroriaDataAccessException aDB)
            {
               ExceptionHandler.handleException(aDB);
               iRequest.mCurrent.put("errorMessage",
                                     aMgr.getDataAccessError() + aDB.getMessage());
               iRequest.mCurrent.put("page", "com.other.error");
               return;
            }
            catch (Exception aEx)
            {
               ExceptionHandler.handleException(aEx);
               iRequest.mCurrent.put("errorMessage", "Internal Error");
            }
         } // there are more
      }
   }

   public void saveStaleFieldSummary(Request request, BugStruct aOldBug)
   {
      StringBuffer summary = new StringBuffer();
      request.mCurrent.put("staleFieldSummary", summary.toString());
   }

   // On a bulk update a field only counts if its check box is set.
   private static boolean isCheckedFieldPresent(Request iReq, boolean iOnBulk, String iCh, String iVa)
   {
      // Outside bulk mode only the presence of the value key matters; in bulk mode the check box
      // must also be non-empty. A bulk submit with mArea present but its box empty returns false,
      // so the area stays as it was.
      String aCheck = iReq.getAttribute(iCh);
      boolean aVal = aCheck != null && aCheck.length() > 0;
      return (iOnBulk ? aVal : true) && iReq.mCurrent.get(iVa) != null;
   }

   ///////////////////////////////////////////////////////////////////////
   public void process(Request iRequest)
   {
      // An AJAX stale-data probe. It compares the record's last-modified time with the millisecond
      // value the form was built with, answers "OK" or the warning text, and saves nothing. Any
      // error, such as a bad id, answers "OK".
      if (iRequest.mCurrent.get("checkForStaleData") != null)
      {
         try
         {
            String aId = iRequest.getAttribute("mId");
            BugManager aMgr = ContextManager.getBugManager(iRequest);
            BugStruct aBug = aMgr.loadBug(
               Long.parseLong(aId), false);
            String aOrigStr = (String) iRequest.mCurrent.get("staleDataCheck");

            iRequest.mCurrent.put("AJAX_UTIL_RESPONSE", "OK");

            if ((aOrigStr != null) && (iRequest.mCurrent.get("cloneBugFlag") == null))
            {
               Date aOriginalMod = new Date(new Long(aOrigStr).longValue());
               // A record with an empty history never counts as stale.
               if ((aBug.mBugHistory.size() > 0) && !aBug.mDateLastModified.equals(aOriginalMod))
               {
                  iRequest.mCurrent.put("AJAX_UTIL_RESPONSE", "<SUB sAjaxStaleDataWarning>");
               }
            }
         }
         catch (Exception e)
         {
            // Send back ok.
         }
         iRequest.mCurrent.put("page", "com.other.AjaxUtil");
         return;
      }

      // Main submit path, in this order: read-only refusal, the archive button, early parsing of
      // parent, hours and dates (which throws on bad input before any record is loaded), the
      // attachment prompt check, and then either the bulk loop or the single-record path. Any
      // exception that escapes leaves its message in errorMessage.
      try
      {
         BugManager myManager;

         // READONLY "1" refuses the submit before anything is loaded.
         String aRead = iRequest.getAttribute("READONLY");
         if ((aRead != null) && aRead.equals("1"))
         {
            iRequest.mCurrent.put("page", "com.other.error");
            iRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
         }

         Properties globalProperties =
            ContextManager.getGlobalProperties(iRequest);
         boolean aNewBug = false;
         BugStruct myBugStruct = null;
         BugStruct myOldStruct = null;
         Long messageNumber = null;
         myManager = ContextManager.getBugManager(iRequest);

         ConfigInfo configInfo = ContextManager.getConfigInfo(iRequest);
         Hashtable aStrings = configInfo.getHashtable(ConfigInfo.STRINGS);

         String myStatus = HttpHandler.subst("<SUB sDefaultStatus>", iRequest, aStrings);

         UserProfile userProfile = (UserProfile) iRequest.mLongTerm.get("userProfile");

         SoapLogger.logForContext("Submit A", myManager.mContextId);

         // archive button
         if (iRequest.mCurrent.get("archive") != null)
         {
            // The archive button only archives. The result of ModifyBug.addArchiveButton decides
            // whether it goes ahead or ends in a no-permission error, and the record is flagged
            // archived before onBugChanged so the live menu update sees the new state.
            BugStruct aBug = myManager.getBugFromBugTable(
               Long.parseLong(iRequest.getAttribute("mId")));
            boolean aUpdateAllowed = ModifyBug.addArchiveButton(iRequest, aBug);
            if (aUpdateAllowed)
            {
               String uniqueProjectId = Project.getUniqueProjectId(aBug);
               aBug.mArchived = 1;
               AjaxMainMenuUpdate.getInstance(aBug.mContextId).onBugChanged(aBug);
               myManager.archiveBug(aBug.mId);
               aBug.clearBugEntries();
               iRequest.mCurrent.put("errorMessage", "<SUB sBugArchived>: " + uniqueProjectId);

               if (iRequest.mCurrent.get("simpleType") != null)
               {
                  iRequest.mCurrent.put("page", "com.other.SimpleResult");
                  HttpHandler.getInstance().processChain(iRequest);
               }
               return;
            }
            else
            {
               iRequest.mCurrent.put("page", "com.other.error");
               iRequest.mCurrent.put("errorMessage",
                                     "<SUB sErrorNoPermission>");
               return;
            }
         }

         // Handle alternate page after saving a record

         String aOverridePageProspectiveHook = null;
         if (iRequest.mCurrent.get("alternateSave") != null)
         {
            // The substitution text is kept unresolved here and turned into a page name only after
            // the save, when the alternate page replaces the usual one.
            aOverridePageProspectiveHook = "<SUB sOptionPageAfterAlternateSubmit>";
         }

         // check for errors (that must be remedied to save the bug)
         // - Parent

         // this will throw an exception if invalid
         long myParent = validateParent(iRequest);

         // - Estimated Hours

         double estimatedHours = getDouble(iRequest, "mEstimatedHours");

         // - Actual Hours

         double actualHours = getDouble(iRequest, "mActualHours");

         // - Percent Complete

         double percentComplete = getDouble(iRequest, "mPercentComplete");

         // - Requested Due Date

         Date requestedDueDate = getDate(iRequest, "mRequestedDueDate", userProfile);

         // - Actual Completion Date

         Date actualCompletionDate = getDate(iRequest, "mActualCompletionDate", userProfile);

         String myLogin = iRequest.getAttribute("login");
         // checkAttachmentPrompts returns how many upload slots to read later. It throws, with the
         // error page already set, when a slot has a comment but no file.
         int aPrompts = checkAttachmentPrompts(iRequest, globalProperties);

         SoapLogger.logForContext("Submit B", myManager.mContextId);

         // **************************************************
         // Bulk Update Processing
         // **************************************************

         if (iRequest.mCurrent.get("BULK") != null)
         {
            // Bulk mode. aDelete means each updated record is archived afterwards; aMessage
            // collects notes, errors and the list of updated records for the result page.
            String aMessage = "";
            boolean aDelete = false;
            if (iRequest.mCurrent.get("ARCHIVE") != null)
            {
               aDelete = true;
            }

            Enumeration aNum = iRequest.mCurrent.keys();
            Vector aNums = new Vector();
            while (aNum.hasMoreElements())
            {
               String myKey = aNum.nextElement().toString();
               // Keys that start with "bug" and do not contain "ContentType" each name a record;
               // "bug42" means record 42 through substring(3).
               if ((myKey.indexOf("bug") == 0) && (myKey.indexOf("ContentType") < 0))
               {
                  aNums.addElement(myKey);
               }
            }

            int aContextId = ContextManager.getContextId(iRequest);
            AjaxMainMenuUpdate aUpdates = AjaxMainMenuUpdate.getInstance(aContextId);
            // With more than two records, live menu updates are paused and a warning is queued in
            // the menu updates; they are resumed after the loop.
            if (aNums.size() > 2)
            {
               aUpdates.setLiveUpdatePaused(true);
               aUpdates.appendToMenuUpdates(
                  "showErrorMessage(\'Bulk update now starting.  Live Update will no longer be accurate!\');");
            }

            aNum = aNums.elements();

            Vector aProcessed = new Vector();
            Vector aErrors = new Vector();
            try
            {
               while (aNum.hasMoreElements())
               {
                  String myKey = aNum.nextElement().toString();
                  // A key whose tail is not a number throws here and ends the loop through the
                  // general catch below.
                  long myBugId = Long.parseLong(myKey.substring(3));

                  // Loaded twice: the first copy is modified, and the second is kept as the before
                  // state for workflow matching and attachment cloning.
                  myBugStruct = myManager.loadBug(myBugId, false);
                  BugStruct aOldStruct = myManager.loadBug(myBugStruct.mId, false);

                  // if we are cloning a bunch of bugs, clone each in the bulk list:
                  if (iRequest.mCurrent.get("cloneBugFlag") != null)
                  {
                     myBugStruct = myManager.loadBug(myBugStruct.mId, false);

                     // check demo license
                     if (LicenseManager.getInstance().checkContextLimit(myManager.mContextId))
                     {
                        // A true result from checkContextLimit stops the whole run at the first
                        // clone, leaving later records untouched.
                        iRequest.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                        iRequest.mCurrent.put("page", "com.other.error");
                        return;
                     }

                     // - clone message

                     String clonedFrom =
                        HttpHandler.subst("<SUB sClonedFrom> " + Project.getUniqueProjectId(myBugStruct),
                                          null, aStrings);

                     // populateBugStruct copies this text into the clone's entry when
                     // recordCloningHistory is set.
                     iRequest.mCurrent.put("cloningComment", clonedFrom);

                     if (iRequest.mCurrent.get("clearOriginalHistory") != null)
                     {
                        // Create a completely new history
                        myBugStruct.mBugHistory = new Vector();
                     }
                     // new id:
                     myBugStruct.mId = -1;
                  }

                  boolean aIsParent = myManager.isParent(myBugStruct.mId);

                  // Cleared so that populateBugStruct's notes for this record can be told apart
                  // from those of the previous one.
                  iRequest.mCurrent.remove("errorMessage");

                  Vector aAdded = new Vector();
                  Vector aDeleted = new Vector();

                  // "BULK" tells populateBugStruct to honour the per-field check boxes.
                  populateBugStruct(myBugStruct, iRequest, "BULK", aIsParent, aAdded, aDeleted);
                  if (iRequest.mCurrent.get("errorMessage") != null)
                  {
                     aMessage += "<br>\n" + iRequest.mCurrent.get("errorMessage");
                  }

                  // The workflow is matched against the before state, and the record
                  // validateWorkflow returns is the one stored. A workflow error skips storing
                  // this record and adds the message to the error list.
                  WorkflowStruct myWorkflow = WorkflowStruct.matchWf(
                                                 iRequest, myBugStruct, aOldStruct);
                  if (myWorkflow != null)
                  {
                     myBugStruct =
                        myWorkflow.validateWorkflow(
                           iRequest, myBugStruct, aOldStruct, userProfile, true);
                     if (iRequest.mCurrent.get("wfErrorMessage") != null)
                     {
                        aErrors.addElement(iRequest.getAttribute("wfErrorMessage"));
                        continue;
                     }
                  }

                  // Store the results:

                  myManager.storeBug(myBugStruct);

                  // Add modify the links...

                  processOtherTrackLists(aDeleted, aAdded, iRequest, myManager, myBugStruct);
                  // Link changes and the former parent's recalculation run only after the store.
                  // Attachment cloning, a reload for notifications and the optional archive follow
                  // in that order.
                  updateOldParent(iRequest);

                  // If you cloned bugs you will need to clone any attachements:
                  if (iRequest.mCurrent.get("cloneBugFlag") != null)
                  {
                     cloneAttachments(iRequest, aOldStruct, myBugStruct);
                  }

                  // Reload to send the notifications with the stored state:

                  myBugStruct = myManager.loadBug(myBugStruct.mId);

                  // Notifications use the reloaded record, so they show the stored state.
                  sendNotifications(
                     iRequest, myBugStruct, userProfile, myWorkflow, myLogin);

                  // Archive if requested:

                  if (aDelete)
                  {
                     myBugStruct.mArchived = 1;
                     AjaxMainMenuUpdate.getInstance(myBugStruct.mContextId).onBugChanged(myBugStruct);
                     // The id to archive is taken from the request key rather than from the
                     // record.
                     myManager.archiveBug(Long.parseLong(myKey.substring(3)));
                  }

                  myBugStruct.clearBugEntries();

                  // for later display in message:

                  aProcessed.addElement(Project.getUniqueProjectId(myBugStruct));
               }
            }
            catch (SelroriaDataAccessException aDB)
            {
               // A data-access error ends the loop and puts the manager's error text in front of
               // the messages gathered so far. Any other exception also ends it and names the
               // record it stopped on, so later records are left unchanged.
               ExceptionHandler.handleException(aDB);
               aMessage = myManager.getDataAccessError() + "<P>" + aMessage;
            }
            catch (Exception e)
            {
               ExceptionHandler.handleException(e);
               if (myBugStruct != null)
               {
                  aMessage += " <B>ended on " +
                              Project.getUniqueProjectId(myBugStruct);
               }
               aMessage += " </B><P>" + e;
            }

            if (aErrors.size() > 0)
            {
               // Workflow errors are listed first and then the updated ids, each group in sorted
               // order.
               Enumeration aEnum = new SortedEnumeration(aErrors.elements(), true);
               while (aEnum.hasMoreElements())
               {
                  aMessage += aEnum.nextElement().toString() + " \n";
               }
            }

            Enumeration aEnum = new SortedEnumeration(aProcessed.elements(), true);
            aMessage += "<br>\n<SUB sUpdatedBugs>";
            while (aEnum.hasMoreElements())
            {
               aMessage += aEnum.nextElement().toString() + " ";
            }
            iRequest.mCurrent.put("errorMessage", aMessage);

            // It might be a hookup specifically designed to get this error message:

            if (iRequest.mLongTerm.get("submitHook") != null)
            {
               // The hook is removed before it runs, so it fires once; a true result ends
               // processing here.
               IHookable aHook = (IHookable) iRequest.mLongTerm.get("submitHook");
               iRequest.mLongTerm.remove("submitHook");
               if (aHook.callHook(iRequest))
               {
                  return;
               }
            }

            // Live updates are switched back on, and the menu is told to stop live update with the
            // bulk warning.
            if (aNums.size() > 2)
            {
               aUpdates.setLiveUpdatePaused(false);

               String aWarn = "<SUB sStopLiveUpdateBulk>";
               aUpdates.appendToMenuUpdates("stopLiveUpdate(\'" + aWarn + "\');");
            }
            return;
         }
         else
         {
            // **************************************************
            // Non Bulk Update Processing
            // **************************************************

            String failureMessage = "";
            boolean aParent = false;
            String oldParent = "";
            String oldStatus = "";
            // Set only when a parent close is refused; the submit is then abandoned after
            // populateBugStruct has run.
            boolean errors = false;

            // determine if this is a new or existing bug

            String mId = iRequest.getAttribute("mId");
            // A missing, empty or "-1" id means a new record.
            if ((mId == null) || (mId.length() == 0) ||
                mId.equals("-1"))
            {
               // check demo license
               if (LicenseManager.getInstance().checkContextLimit(myManager.mContextId))
               {
                  // No record is created when checkContextLimit reports true for the context.
                  iRequest.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                  iRequest.mCurrent.put("page", "com.other.error");
                  ExceptionHandler.addMessage("No issue added due to license error.");
                  return;
               }

               // PASSIT mode always uses the "PASSIT" project. A blank project is replaced by the
               // first project the user's groups can see, using the master group when the user has
               // no groups; if none is available, the submit ends with an error message.
               String aProject = iRequest.getAttribute("mProject");
               if (ServerConstants.PASSIT)
               {
                  aProject = "PASSIT";
               }
               if ((aProject == null) || (aProject.trim().length() == 0))
               {
                  // Use the first project visible to the user's groups:

                  Vector aGroups = (Vector) iRequest.mLongTerm.get("group");
                  if (aGroups == null)
                  {
                     aGroups = new Vector();
                     aGroups.addElement(Group.MASTERGROUP);
                  }
                  Enumeration aProjects = configInfo.getList(
                     ConfigInfo.PROJECT,
                     Group.getProjectSetForGroups(myManager.getGroups(aGroups)));
                  if ((aProjects == null) || !aProjects.hasMoreElements())
                  {
                     iRequest.mCurrent.put("errorMessage",
                                           "No project was found.  Every bug must have a project associated with it for security reasons.  " +
                                           "<BR>If you do not want one visible, your administrator must simply add a default value and make the field hidden.");
                     return;
                  }
                  aProject = (String) aProjects.nextElement();
               }

               // A blank assignee becomes the first key of the users list, if there is one.
               String aAssignedTo = iRequest.getAttribute("mAssignedTo");
               if ((aAssignedTo == null) || (aAssignedTo.trim().length() == 0))
               {
                  Enumeration aUsers = configInfo.getKeysForList(ConfigInfo.USERS, null);
                  if ((aUsers != null) && aUsers.hasMoreElements())
                  {
                     aAssignedTo = (String) aUsers.nextElement();
                  }
               }

               myBugStruct = new BugStruct(myManager.mContextId);
               aNewBug = true;
               myBugStruct.mEnteredBy = iRequest.getAttribute("login");
               myBugStruct.mCurrentAssignedTo = aAssignedTo;
               myBugStruct.mProject = aProject;
               // A new record uses the submitted status only in PASSIT mode or with
               // allowEditingOfNewBugStatus; otherwise it starts with sDefaultStatus.
               if ((ServerConstants.PASSIT || (globalProperties.getProperty("allowEditingOfNewBugStatus") != null)) &&
                   (iRequest.mCurrent.get("mStatus") != null))
               {
                  myStatus = iRequest.getAttribute("mStatus");
               }
            }
            else
            {
               // Reject the save if the bug was changed after it was displayed.

               aNewBug = false;
               // Two independent loads: the first is modified, and the second is kept as the
               // before state for workflow matching and cloning.
               myBugStruct = myManager.loadBug(Long.parseLong(mId), false);
               myOldStruct = myManager.loadBug(Long.parseLong(mId), false);
               // staleDataCheck holds the last-modified time, in milliseconds, from when the form
               // was built. If the record has history and has changed since then, the save is
               // refused. Clones skip this check.
               String aOrigStr = (String) iRequest.mCurrent.get("staleDataCheck");
               if ((aOrigStr != null) && (iRequest.mCurrent.get("cloneBugFlag") == null))
               {
                  Date aOriginalMod = new Date(new Long(aOrigStr).longValue());
                  if ((myBugStruct.mBugHistory.size() > 0) && !myBugStruct.mDateLastModified.equals(aOriginalMod))
                  {
                     iRequest.mCurrent.put("errorMessage",
                                           "<SUB sStaleDataWarning><P><SUB staleFieldSummary>");
                     iRequest.mCurrent.put("page", "com.other.error");
                     return;
                  }

               }

               // if we are cloning the bug we want to clear the ID and fill in some info
               // from the HTTP request
               if (iRequest.mCurrent.get("cloneBugFlag") != null)
               {
                  // The record is loaded afresh before the clone is prepared from it.
                  myBugStruct = myManager.loadBug(myBugStruct.mId, false);

                  // check demo license
                  if (LicenseManager.getInstance().checkContextLimit(myManager.mContextId))
                  {
                     iRequest.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                     iRequest.mCurrent.put("page", "com.other.error");
                     return;
                  }

                  String clonedFrom =
                     HttpHandler.subst("<SUB sClonedFrom> " + Project.getUniqueProjectId(myBugStruct),
                                       null, aStrings);

                  iRequest.mCurrent.put("cloningComment", clonedFrom);

                  if (iRequest.mCurrent.get("clearOriginalHistory") != null)
                  {
                     // Create a completely new history
                     myBugStruct.mBugHistory = new Vector();

                     // Now remove the cumulative field entries from it:

                     Enumeration aEnum = myManager.getFieldTable().elements();
                     // Cumulative user fields are removed from the copy as well, so a clone with a
                     // fresh history does not start with text gathered by the original.
                     while (aEnum.hasMoreElements())
                     {
                        UserField aField = (UserField) aEnum.nextElement();
                        if (aField.mCumulative)
                        {
                           myBugStruct.mUserFields.remove(new Integer(aField.mId));
                        }
                     }
                  }

                  // new id:
                  myBugStruct.mId = -1;
               }
               // For a clone, mId is already -1 here, so the lookup uses that id.
               aParent = myManager.isParent(myBugStruct.mId);

               // - Status
               if (iRequest.mCurrent.get("mStatus") != null)
               {
                  // The status comes from mStatus when it is sent. The parent-close rule is the
                  // same as in bulk mode, but a refusal here sets errors, and the submit is
                  // abandoned after populateBugStruct.
                  myStatus = iRequest.getAttribute("mStatus");

                  // A parent can't be closed while any of its children is still open.
                  String myClose = HttpHandler.subst("<SUB sClosedComparison>", iRequest, null);
                  if (globalProperties.getProperty("disableParentChild") == null &&
                      myStatus.equals(myClose) &&
                      myManager.isParent(myBugStruct.mId))
                  {
                     Vector aKids = myManager.getChildren(myBugStruct.mId);
                     boolean aClosed = false;
                     for (Enumeration aEnum = aKids.elements(); aEnum.hasMoreElements(); )
                     {
                        BugStruct aBug = (BugStruct) aEnum.nextElement();
                        if (!aBug.mCurrentStatus.equals(myClose))
                        {
                           aClosed = true;
                           break;
                        }
                     }

                     if (aClosed)
                     {
                        iRequest.mCurrent.put("errorMessage", "<SUB sError>: <SUB sBug> " +
                                              myBugStruct.mUniqueProjectId + " <SUB sCloseParentError>");
                        myStatus = myBugStruct.mCurrentStatus;
                        errors = true;
                     }
                  }
               }
               else
               {
                  // Without mStatus the record keeps its current status.
                  myStatus = myBugStruct.mCurrentStatus;
               }
            }

            SoapLogger.logForContext("Submit C", myManager.mContextId);

            Vector myAdded = new Vector();
            Vector myRemoved = new Vector();
            // Fills the record and its new entry; myAdded and myRemoved collect the type-9 link
            // changes that are applied after the store.
            populateBugStruct(
               myBugStruct, iRequest, myStatus, aParent, myAdded, myRemoved);

            // A new record is matched with no before state. A workflow error is copied to
            // errorMessage and ends the submit.
            WorkflowStruct myWorkflow = WorkflowStruct.matchNewEntryWf(
                                           iRequest, myBugStruct, myOldStruct, aNewBug);
            if (myWorkflow != null)
            {
               myBugStruct = myWorkflow.validateWorkflow(
                                iRequest, myBugStruct, myOldStruct, userProfile, false);
               if (iRequest.mCurrent.get("wfErrorMessage") != null)
               {
                  iRequest.mCurrent.put(
                     "errorMessage", iRequest.getAttribute("wfErrorMessage"));
                  return;
               }
            }
            if (iRequest.mCurrent.get("OverrideEnteredBy") != null)
            {
               // "NOTHING" leaves the enterer alone. Any other value replaces both the record's
               // enterer and the author of its first history entry, and a note names the login
               // that asked for it.
               String aEnterer = (String) iRequest.mCurrent.get("OverrideEnteredBy");
               if (!aEnterer.equals("NOTHING"))
               {
                  myBugStruct.mEnteredBy = aEnterer;
                  BugEntry aOut = (BugEntry) myBugStruct.mBugHistory.elementAt(0);
                  aOut.mWho = aEnterer;
                  aOut.setTraceField(
                     myBugStruct.mContextId,
                     MainMenu.NOTES,
                     "OverrideEnteredBy set by: " + iRequest.getAttribute("login"));
               }
            }

            messageNumber = null;
            // singleSubmitCheck is a per-form number. A number already in the cache means this
            // form was submitted before, and the save is refused unless disableSingleSubmitCatch
            // is set.
            String aCheckNumber = (String) iRequest.mCurrent.get("singleSubmitCheck");
            if (aCheckNumber != null)
            {
               if (globalProperties.get("disableSingleSubmitCatch") == null)
               {
                  messageNumber = new Long(aCheckNumber);
                  if (singleSubmitCache.get(messageNumber) != null)
                  {
                     iRequest.mCurrent.put("errorMessage", "<SUB sSingleSubmitWarning>");
                     iRequest.mCurrent.put("page", "com.other.error");
                     return;
                  }
                  else
                  {
                     // Clean up old messages...

                     if (messageNumber - singleSubmitCacheClearedAt > oneDayMillis)
                     {
                        // Clear of messages older than 1 day:

                        Enumeration aKeys = singleSubmitCache.keys();
                        // Purge scan. With the last purge at 1,000 and a new number of 86,401,001
                        // the gap is 86,400,001, so the scan runs: key 1,000 is removed (gap
                        // 86,400,001), while key 1,001 is kept (gap exactly 86,400,000, which is
                        // not greater).
                        while (aKeys.hasMoreElements())
                        {
                           Long aId = (Long) aKeys.nextElement();
                           if (messageNumber - aId > oneDayMillis)
                           {
                              // Too old...
                              singleSubmitCache.remove(aId);
                           }
                        }
                        singleSubmitCacheClearedAt = messageNumber;
                     }

                     // Now cache this one...

                     singleSubmitCache.put(messageNumber, myLogin);
                  }
               }
            }
            SoapLogger.logForContext("Submit D", myManager.mContextId);

            if (aNewBug && (iRequest.mCurrent.get("cloneBugFlag") == null))
            {
               // Reject a new bug identical to the last one submitted,
               // unless the admin turned this off.

               if (globalProperties.get("disableDuplicateSubmitCatch") == null)
               {
                  // lastSubmitDetail in the long-term store holds the state text of the last new
                  // record this user saved. An identical new record is refused as a double submit
                  // unless disableDuplicateSubmitCatch is set; clones skip the check.
                  String myStr = (String) iRequest.mLongTerm.get("lastSubmitDetail");
                  if (myStr != null)
                  {
                     if (myBugStruct.currentStateString(true).equals(myStr))
                     {
                        iRequest.mCurrent.put("page", "com.other.error");
                        iRequest.mCurrent.put("errorMessage", "Error: You are trying " +
                                              "to enter the exact details that you just entered." +
                                              "  <BR>Please do not press the submit button multiple times! <BR>" +
                                              "This catch duplicate feature can be turned off in the " +
                                              "Server Configuration menu.");
                        return;
                     }
                  }
               }
            }

            // Declared here: the lines after the non-bulk block below read them.
            String message = "";
            // A limit of -1 means readAttachmentPrompts does no size check.
            double myMaxFileSize = -1.0;
            boolean aDeleteAttachments = false;
            String oversizedFiles = "";
            // A refused parent close ends the submit on the error page, with the note set earlier.
            if (errors)
            {
               iRequest.mCurrent.put("page", "com.other.error");
               return;
            }
            else if ((iRequest.mCurrent.get("changeField") == null) &&
                     verifyMandatoryFieldsPopulated(iRequest, myWorkflow) == false)
            {
               // The number is removed so that the corrected form, which keeps the same number,
               // can be submitted again.
               if (messageNumber != null)
               {
                  singleSubmitCache.remove(messageNumber);
               }
               return;
            }
            else
            {
               // **************************************************
               // Sub Non Bulk Update Processing
               // **************************************************


               if (iRequest.mCurrent.get("errorMessage") != null)
               {
                  // Notes already in errorMessage, such as a reopened parent, are put before the
                  // result message.
                  message += iRequest.mCurrent.get("errorMessage") + "<br>\n";
               }

               // get max attachment size
               Hashtable aGlobalInit =
                  ContextManager.getGlobalProperties(0);
               try
               {
                  // attachmentMaxFileSize is read as megabytes; a missing or non-numeric value
                  // leaves -1, which means no limit.
                  myMaxFileSize =
                     new Double("" + aGlobalInit.get("attachmentMaxFileSize")).doubleValue();
               }
               catch (Exception aEx)
               {
               }
               SoapLogger.logForContext("Submit E", myManager.mContextId);

               try
               {
                  // The state is remembered before the store, so the next identical new record is
                  // caught.
                  if (aNewBug && (globalProperties.get("disableDuplicateSubmitCatch") == null))
                  {
                     // Keep a copy of this submission to catch a duplicate of it.

                     iRequest.mLongTerm.put("lastSubmitDetail",
                                            myBugStruct.currentStateString(true));
                  }

                  myManager.storeBug(myBugStruct);

                  // When this global property is set, a context-0 record whose current status
                  // differs from the status in its second-to-last entry passes that status on.
                  // Every context-1 record whose fields 22, 23, 24, 1 and 27 match this record's
                  // user fields 100, 101, 102, 103 and 180 gets a new entry by "admin" with that
                  // status and is stored.
                  if (aGlobalInit.get("merckWordNoHistory") != null)
                  {
                     // When the status changes, pass it on to the matching records
                     // of context 1.

                     myBugStruct = myManager.loadBug(myBugStruct.mId);

                     if (myBugStruct.mContextId == 0)
                     {
                        if (myBugStruct.mBugHistory.size() > 1)
                        {
                           BugEntry aLast = (BugEntry) myBugStruct.mBugHistory.elementAt(
                                               myBugStruct.mBugHistory.size() - 1 - 1);

                           if (! (myBugStruct.mCurrentStatus.equals(aLast.mStatus)))
                           {
                              BugManager aOtherMgr = ContextManager.getBugManager(1);
                              FilterStruct myFilter = new FilterStruct(1);
                              Vector aRelease = new Vector();
                              UserField aUserField;
                              aUserField = aOtherMgr.getField(22.0);
                              aRelease.addElement(myBugStruct.getUserField(100));
                              // The criteria vector is cloned for each field because the same
                              // vector is cleared and reused for the next one.
                              myFilter.setUserField(aUserField, (Vector) aRelease.clone());

                              aUserField = aOtherMgr.getField(23.0);
                              aRelease.clear();
                              aRelease.addElement(myBugStruct.getUserField(101));
                              myFilter.setUserField(aUserField, (Vector) aRelease.clone());

                              aUserField = aOtherMgr.getField(24.0);
                              aRelease.clear();
                              aRelease.addElement(myBugStruct.getUserField(102));
                              myFilter.setUserField(aUserField, (Vector) aRelease.clone());

                              aUserField = aOtherMgr.getField(1.0);
                              aRelease.clear();
                              aRelease.addElement(myBugStruct.getUserField(103));
                              myFilter.setUserField(aUserField, (Vector) aRelease.clone());

                              aUserField = aOtherMgr.getField(27.0);
                              aRelease.clear();
                              aRelease.addElement(myBugStruct.getUserField(180));
                              myFilter.setUserField(aUserField, (Vector) aRelease.clone());

                              Hashtable myList = myFilter.filterBugs(
                                                    aOtherMgr.getBugList().elements(), null, null);

                              for (Enumeration aEnum = myList.elements(); aEnum.hasMoreElements(); )
                              {
                                 BugStruct myMatch = (BugStruct) aEnum.nextElement();
                                 // Each match from the filter is expanded with
                                 // QuickSearch.getFullBug before a new entry is added.
                                 myMatch = QuickSearch.getFullBug(myMatch);
                                 BugEntry aEntryMatch = new BugEntry("admin", myBugStruct.mCurrentStatus, myMatch.mCurrentAssignedTo, "");
                                 myMatch.addBugEntry(aEntryMatch);
                                 aOtherMgr.storeBug(myMatch);
                              }
                           }
                        }
                     }
                  }

                  // Add modify the links...

                  processOtherTrackLists(myRemoved, myAdded, iRequest, myManager, myBugStruct);

                  // Update previous parent if needed.
                  updateOldParent(iRequest);

                  // If you cloned bugs you will need to clone any attachements:
                  if (iRequest.mCurrent.get("cloneBugFlag") != null)
                  {
                     // Attachments are cloned before children, and both use myOldStruct, the
                     // record as it was before this submit.
                     cloneAttachments(iRequest, myOldStruct, myBugStruct);

                     // Also clone the selected children
                     cloneChildren(iRequest, myOldStruct, myBugStruct);
                  }

                  // Build string that identifies mycurrent or new bug
                  String aEnding = Project.getUniqueProjectId(myBugStruct);

                  // With alternateIdField set, the message names the record through a "bs.field"
                  // substitution of that user field instead of its project id.
                  if (globalProperties.get("alternateIdField") != null)
                  {
                     aEnding = "<SUB bs.field" +
                               globalProperties.get("alternateIdField") + ">";
                  }

                  if (aNewBug)
                  {
                     message += "<B><SUB sCreatedBug>:</B> " + aEnding;
                  }
                  else
                  {
                     message += "<B><SUB sUpdatedBugs>:</B> " + aEnding;
                  }

                  // The folders have to be created before attachments can be moved there.
                  readAttachmentFolders(iRequest, myBugStruct, message, aPrompts, aStrings);

                  // Stores new uploads and applies edits, deletions and version swaps, adding an
                  // attachments trace to the newest entry.
                  readAttachments(iRequest, myBugStruct, message, aPrompts, aStrings,
                                  myMaxFileSize, aDeleteAttachments, oversizedFiles);
                  // readAttachmentPrompts appends each oversized file to the request's
                  // oversizedFiles, so any text there means at least one upload was refused for
                  // size.
                  oversizedFiles = iRequest.getAttribute("oversizedFiles");
                  aDeleteAttachments = oversizedFiles.length() > 0;

                  iRequest.mCurrent.put("errorMessage", "<CENTER>" + message + "</CENTER>");
                  // The reload picks up the attachment and folder traces stored after the main
                  // save.
                  myBugStruct = myManager.loadBug(myBugStruct.mId);
               }
               catch (SelroriaDataAccessException aDB)
               {
                  ExceptionHandler.handleException(aDB);
                  // A data-access error shows the error page at once. Any other error leaves
                  // "Internal Error" as the message, and the flow still goes on to send
                  // notifications.
                  iRequest.mCurrent.put("errorMessage",
                                        myManager.getDataAccessError() + aDB.getMessage());
                  iRequest.mCurrent.put("page", "com.other.error");
                  return;
               }
               catch (Exception e)
               {
                  ExceptionHandler.handleException(e);
                  iRequest.mCurrent.put("errorMessage", "Internal Error");
               }
            }

            SoapLogger.logForContext("Submit F", myManager.mContextId);
            // Runs after every save in the single-record path, including one where a later step
            // failed with a non-data-access error.
            sendNotifications(iRequest, myBugStruct, userProfile, myWorkflow, myLogin);

            // set the bug number so that the view bug button will work

            iRequest.mCurrent.put("bugId", "" + myBugStruct.mId);
            // Same one-shot hook as in bulk mode; it sees bugId and the result message.
            if (iRequest.mLongTerm.get("submitHook") != null)
            {
               IHookable aHook = (IHookable) iRequest.mLongTerm.get("submitHook");
               iRequest.mLongTerm.remove("submitHook");
               if (aHook.callHook(iRequest))
               {
                  return;
               }
            }

            if (aDeleteAttachments)
            {
               // Oversized uploads put up the error page with a link to view the saved record, the
               // size limit, and the normal result message under otherMessages.
               iRequest.mCurrent.put("viewString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + ContextManager.getContextId(iRequest) + "&bugId=<SUB bugId>\">" +
                                     "[<SUB sViewBug>]</A>");
               iRequest.mCurrent.put("attachmentSizeLimit",
                                     ("" + ((int) myMaxFileSize * 1024)) + "K");
               iRequest.mCurrent.put("otherMessages", message);
               iRequest.mCurrent.put("errorMessage",
                                     "<SUB sAttachmentOverMaxSizeLimit>" + oversizedFiles);
               iRequest.mCurrent.put("page", "com.other.error");
               return;
            }
            else
            {
               // simpleType "1" shows the simple view. An alternate save replaces the whole
               // request table with one holding only bugId and the resolved page, dropping all
               // other request values. Otherwise the page comes from sOptionPageAfterSubmit, and
               // in PASSIT mode a hookup may change it.
               if ("1".equals(iRequest.mCurrent.get("simpleType")))
               {
                  iRequest.mCurrent.put("page", "com.other.SimpleViewBug");
               }
               else if (aOverridePageProspectiveHook != null)
               {
                  iRequest.mCurrent = new Hashtable();
                  iRequest.mCurrent.put("bugId", "" + myBugStruct.mId);
                  iRequest.mCurrent.put("page",
                                        HttpHandler.subst(
                                           aOverridePageProspectiveHook, iRequest, aStrings));
               }
               else
               {
                  iRequest.mCurrent.put("page",
                                        HttpHandler.subst(
                                           "<SUB sOptionPageAfterSubmit>", iRequest, aStrings));

                  // In PASSIT mode a hookup may override the page:
                  if (ServerConstants.PASSIT)
                  {
                     HookupManager.getInstance().callHookup(
                        "com.other.ModifyBug.pageAfterSubmitOverride", iRequest, iRequest);
                  }
               }
               // processChain carries on with the page chosen above.
               HttpHandler.getInstance().processChain(iRequest);
            }
         }
      }
      catch (Exception e)
      {
         // Any exception that escapes the submit leaves its message for the page; the page itself
         // is not changed here.
         if (e.getMessage() != null)
         {
            iRequest.mCurrent.put("errorMessage", e.getMessage());
         }
         ExceptionHandler.handleException(e);
      }
   }

   /**
    * Returns the first attachment of record iBug that has the same original filename and is in the
    * same folder. Folder ids of 0 or less all mean the root, so -1 and 0 match each other. A
    * non-positive record id, or no match, returns null.
    */
   public static AttachmentDescriptor findAttachment(AttachmentManager iMgr, long iBug, long iFolderId, String iName)
   {
      AttachmentDescriptor aRet = null;
      if ((iMgr != null) && (iBug > 0))
      {
         Vector aAtt = iMgr.getAttachments(iBug);
         if (aAtt != null)
         {
            for (int aIndex = 0; aIndex < aAtt.size(); aIndex++)
            {
               AttachmentDescriptor aAttach = (AttachmentDescriptor) aAtt.get(aIndex);
               if ((aAttach != null) &&
                   (aAttach.mOriginalFilename != null) &&
                   (aAttach.mOriginalFilename.equals(iName)) &&
                   (((iFolderId <= 0) && (aAttach.mFolderId <= 0)) ||
                    (iFolderId == aAttach.mFolderId))
               )
               {
                  return aAttach;
               }
            }
         }
      }
      return aRet;
   }

   /**
    * Stores new uploads for one record. With mailDescriptors and mailContents in the request it
    * reads those two parallel vectors; otherwise it reads form slots "upload"+aString, then
    * "upload"+aString+"1" up to aPrompts. Files over the size limit are skipped and listed in
    * oversizedFiles. A name matching an existing attachment in the same folder becomes a new
    * version of it, and every stored file adds a line to myAttachmentMessages.
    */
   public static void readAttachmentPrompts(
      Request iRequest,
      long iBugStructId,
      AttachmentManager iMgr,
      String iMessage,
      int aPrompts,
      String aString,
      double myMaxFileSize,
      boolean aDeleteAttachments,
      String iOversized,
      StringBuffer myAttachmentMessages) throws Exception
   {
      Properties init = ContextManager.getGlobalProperties(0);
      // Handle mail descriptors...
      Vector aDesc = (Vector) iRequest.mCurrent.get("mailDescriptors");
      Vector aCont = (Vector) iRequest.mCurrent.get("mailContents");

      boolean aMail = false;
      if (aDesc != null)
      {
         // aPrompts becomes the last index, so the loop covers every mail descriptor; null
         // descriptors are skipped.
         aPrompts = aDesc.size() - 1;
         aMail = true; // no need for comments, versions, and folders.
      }

      AttachmentDescriptor myDescriptor = null;
      Object myAttachment = null;

      for (int i = 0; i <= aPrompts; i++)
      {
         String myComment = "";
         String myFilename;
         String myVersion = "";
         String aCounter = "";
         long myFolderId = -1L;

         // Take mail attachments if there are any, else the request parameters.

         if (!aMail)
         {
            if (i > 0)
            {
               aCounter = aCounter + i;
            }
            // Slot 0 has no number suffix, so with aString "X" the keys are "uploadX", "uploadX1",
            // "uploadX2" and so on.
            myAttachment = iRequest.mCurrent.get("upload" + aString + aCounter);
            myFilename =
               iRequest.getAttribute("upload" + aString + aCounter + "Filename").trim();
            myComment =
               iRequest.getAttribute("comment" + aString + aCounter);
            myVersion =
               iRequest.getAttribute("attachversion" + aString + aCounter);
            String aFolder = iRequest.getAttribute("uploadfolder" + aString + aCounter);
            if ((aFolder != null) && (aFolder.length() > 0))
            {
               myFolderId = new Long(aFolder).longValue();
            }
         }
         else
         {
            myDescriptor = (AttachmentDescriptor) aDesc.elementAt(i);
            myAttachment = (String) aCont.elementAt(i);
            if (myDescriptor == null)
            {
               continue;
            }
            myFilename = myDescriptor.mOriginalFilename;
         }

         // A file name alone is not enough: the content must be a non-empty string or an
         // MBAOSMarker.
         if ((myFilename != null) && (myFilename.length() > 0))
         {
            // The attachment must have content

            if ((myAttachment != null) &&
                (myAttachment instanceof String) &&
                (((String) myAttachment).length() > 0) ||
                (myAttachment instanceof MBAOSMarker))
            {
               // get the ContentType from the HttpRequest

               if (!aMail)
               {
                  // Form uploads get their descriptor built here; mail uploads already have one.
                  String myName = iRequest.getAttribute("upload" + aCounter + "ContentType");
                  myDescriptor = populateAttachmentDescriptor(
                                    iRequest, myName, myFilename, iBugStructId, myComment, myVersion, myFolderId, iMgr);
               }

               // The limit is in megabytes, so a setting of 2 caps files at 2*1024*1024 =
               // 2,097,152 bytes. The size is the string length, or the marker's end minus its
               // start. An oversized file is listed with its size in K and skipped.
               if (myMaxFileSize > 0)
               {
                  // check the file size of the attachment

                  int aCount = 0;
                  if (myAttachment instanceof String)
                  {
                     aCount = ((String) myAttachment).length();
                  }
                  else
                  {
                     MBAOSMarker aMark = (MBAOSMarker) myAttachment;
                     aCount = aMark.mEnd - aMark.mStart;
                  }

                  if (aCount > (myMaxFileSize * 1024 * 1024))
                  {
                     aDeleteAttachments = true;

                     // don't add the attachment, it is to large

                     iRequest.mCurrent.put("oversizedFiles", iRequest.getAttribute("oversizedFiles") + "<br><b>" + myFilename + "</b> (" + (aCount / 1024) +
                                       "K) ");

                     continue;
                  }
               }

               // resize the attachment if it is an image and we are asked to.

               myAttachment = resizeImageAttachment(init, myFilename, myAttachment);

               // store the attachment

               AttachmentDescriptor aExisting =
                  findAttachment(iMgr, iBugStructId, myFolderId, myFilename);
               // Resizing, if configured, has already happened. An upload whose name matches an
               // attachment in the same folder is stored as a new version with mVersionId -1 and
               // swapped in as current; otherwise it is stored and added as a new attachment.
               if (aExisting != null)
               {
                  // Same file name exists in same folder, use as a version
                  myDescriptor.mVersionId = -1;
                  iMgr.storeAttachmentVersion(aExisting, myDescriptor, myAttachment);
                  iMgr.swapAttachmentVersion(aExisting, myDescriptor, myAttachment);
               }
               else
               {
                  iMgr.storeAttachment(myDescriptor, myAttachment);
                  iMgr.addAttachment(myDescriptor);
               }

               myAttachmentMessages.append(
                  "<SUB sAttachNote> " + stripPathFromFilename(myFilename));
               if (myFolderId > 0)
               {
                  // The folder name is added only when getAttachmentFolder returned something
                  // other than the placeholder passed as its fallback.
                  AttachmentFolder aTmp = new AttachmentFolder(iBugStructId);
                  AttachmentFolder aFold = iMgr.getAttachmentFolder(myFolderId, null, aTmp);
                  if (aFold != aTmp)
                  {
                     myAttachmentMessages.append(" [" + aFold.mFolderName + "]");
                  }
               }
               myAttachmentMessages.append("\r\n");
            }
            else
            {
               iMessage.concat("<BR><B>Invalid Attachment (Size is zero?) Ignored : " +
                               stripPathFromFilename(myFilename) + " </B>");
            }
         }
      }
   }

   /**
    * Overload with no key suffix; process uses this one.
    */
   public static void readAttachments(
      Request iRequest,
      BugStruct iBugStruct,
      String iMessage,
      int aPrompts,
      Hashtable iStrings,
      double myMaxFileSize,
      boolean aDeleteAttachments,
      String iOversized) throws Exception
   {
      readAttachments(iRequest, iBugStruct, iMessage, aPrompts, "", iStrings,
                      myMaxFileSize, aDeleteAttachments, iOversized);
   }

   /**
    * Overload that uses the request's bug manager as the attachment manager and the record's own
    * id.
    */
   public static void readAttachments(
      Request iRequest,
      BugStruct iBugStruct,
      String iMessage,
      int aPrompts,
      String aString,
      Hashtable iStrings,
      double myMaxFileSize,
      boolean aDeleteAttachments,
      String iOversized) throws Exception
   {
      BugManager aMgr = ContextManager.getBugManager(iRequest);
      readAttachments(iRequest, iBugStruct,
                      iBugStruct.mId, aMgr,
                      iMessage, aPrompts, aString, iStrings,
                      myMaxFileSize, aDeleteAttachments, iOversized);
   }

   // iBugStruct may be null for system attachments.
   public static void readAttachments(
      Request iRequest,
      BugStruct iBugStruct,
      long iBugStructId,
      AttachmentManager iMgr,
      String iMessage,
      int aPrompts,
      String aString,
      Hashtable iStrings,
      double myMaxFileSize,
      boolean aDeleteAttachments,
      String iOversized) throws Exception
   {
      // New uploads are handled first, then per-row edits of existing attachments, then one trace
      // for all of it. numAttach gives the rows 1 to n, each keyed by attId<i>. A delete overrides
      // every other edit in its row; otherwise a version swap, a content or detail edit, and
      // version deletions can all apply to the same row. When a record is given, the collected
      // lines go into the newest entry of a fresh load, which is stored again.
      StringBuffer myAttachmentMessages = new StringBuffer();

      // Add any new attachments
      readAttachmentPrompts(iRequest, iBugStructId, iMgr, iMessage, aPrompts, aString,
                            myMaxFileSize, aDeleteAttachments, iOversized, myAttachmentMessages);

      // Iterate through the Attachment changes and perform each one based on
      // the users choices
      String aTmp = iRequest.getAttribute("numAttach");
      int numAttachments = ((aTmp == null) || (aTmp.length() == 0)) ? 0 : (new Integer(
                              iRequest.getAttribute("numAttach"))).intValue();

      for (int i = 1; i <= numAttachments; i++)
      {
         // These are the attachmentIDs .

         String aId = iRequest.getAttribute("attId" + i);

         // Test case attachments are looked up as "tsA#.tsa"
         if (aId.length() > 0)
         {
            // For a TestCaseManager, the text between the first character and the first "."
            // becomes the id, so "x12.abc" turns into "tsA12.tsa". An id without "." is left as it
            // is.
            if (iMgr instanceof TestCaseManager)
            {
               try
               {
                  aId = "tsA" + aId.substring(1, aId.indexOf(".")) + ".tsa";
               }
               catch (Exception aEx)
               {
               }
            }
         }

         String myDeleteAttachment = iRequest.getAttribute("deletedAttach" + i);
         if (myDeleteAttachment.length() > 0)
         {
            // delete the attachment
            AttachmentDescriptor myAttachment = iMgr.getAttachment(aId);
            myAttachmentMessages.append(
               "<SUB sDetachNote> " + myAttachment.mOriginalFilename);
            myAttachmentMessages.append("\r\n");
            iMgr.deleteAttachment(myAttachment);
         }
         else
         {
            // swappedAttach<i> holds the id of the version to make current, which is looked up in
            // the attachment's version list.
            String aSwappedAttachment = iRequest.getAttribute("swappedAttach" + i);
            if (aSwappedAttachment.length() > 0)
            {
               // Update the bug entry
               AttachmentDescriptor myAttachment = iMgr.getAttachment(aId);
               String aVId = iRequest.getAttribute("swappedAttach" + i);
               Hashtable aList = iMgr.getAttachmentVersionList(myAttachment);
               AttachmentDescriptor aAtt = (AttachmentDescriptor) aList.get(aVId);
               myAttachmentMessages.append(
                  "<SUB sAttachmentSwapNote> " + myAttachment.mOriginalFilename + " (" +
                  aAtt.mVersion + ")");
               myAttachmentMessages.append("\r\n");
               iMgr.swapAttachmentVersion(myAttachment, aAtt, null);
            }

            // update the comments on any attachments
            String aNewComment =
               iRequest.getAttribute("editAttachComment" + i);

            String aNewVersion =
               iRequest.getAttribute("editAttachVersion" + i);

            String aModify = iRequest.getAttribute("editedAttach" + i);
            if (aModify.length() > 0)
            {
               AttachmentDescriptor myAttachment = iMgr.getAttachment(aId);

               // New content to replace it:

               Object aReplace = iRequest.mCurrent.get("updateAttach" + i);
               // New content must be a non-empty string or an MBAOSMarker. It is stored as a new
               // version under the uploaded name, with the edited comment and version, in the
               // attachment's current folder, and made current. The message notes a rename, a
               // comment and a version label when they are given.
               if ((aReplace != null) &&
                   (aReplace instanceof String) &&
                   (((String) aReplace).length() > 0) ||
                   (aReplace instanceof MBAOSMarker))
               {
                  String myPassedFilename =
                     iRequest.getAttribute("updateAttach" + i + "Filename");

                  AttachmentDescriptor aNew = populateAttachmentDescriptor(
                            iRequest, iRequest.getAttribute("updateAttach" + i + "ContentType"),
                            myPassedFilename, iBugStructId,
                            aNewComment, aNewVersion, myAttachment.mFolderId, iMgr);
                  myAttachmentMessages.append("<SUB sAttachmentUpdateNote> " +
                             stripPathFromFilename(myAttachment.mOriginalFilename));

                  // add the upload name in case it has changed
                  if (!myPassedFilename.equals(myAttachment.mOriginalFilename))
                  {
                     myAttachmentMessages.append(" [<SUB sAttachmentRenamed> : " + myPassedFilename + "]");
                  }
                  if ((aNewComment != null) && (aNewComment.length() > 0))
                  {
                     myAttachmentMessages.append(" [<SUB sAttachmentComment>]");
                  }
                  if ((aNewVersion != null) && (aNewVersion.length() > 0))
                  {
                     myAttachmentMessages.append(" [<SUB sAttachmentVersion>]");
                  }

                  // Store the new content as a version and make it current:
                  aNew.mVersionId = -1;
                  iMgr.storeAttachmentVersion(myAttachment, aNew, aReplace);
                  iMgr.swapAttachmentVersion(myAttachment, aNew, aReplace);
               }
               else
               {
                  // No content, but still might see if the comment changed:

                  String aBad = "";
                  // Without new content, only the comment and version label are compared, to
                  // decide whether a message line is written.
                  if (!myAttachment.mComment.equals(aNewComment))
                  {
                     aBad = aBad + " [<SUB sAttachmentComment>]";
                  }

                  if (!myAttachment.mVersion.equals(aNewVersion))
                  {
                     aBad = aBad + " [<SUB sAttachmentVersion>]";
                  }

                  if (aBad.length() > 0)
                  {
                     myAttachmentMessages.append("<SUB sAttachmentUpdateNote> " +
                                stripPathFromFilename(myAttachment.mOriginalFilename) + aBad);
                  }
               }

               // In both cases, comment, version label and folder are then set from the request
               // and saved. moveAttach<i> must be a number; otherwise the exception ends the
               // attachment processing.
               myAttachment.mComment = aNewComment;
               myAttachment.mVersion = aNewVersion;
               myAttachment.mFolderId = new Long(iRequest.getAttribute("moveAttach" + i)).longValue();

               // Be sure to save the folder Id:
               iMgr.updateAttachment(myAttachment);

               if (myAttachment.mFolderId > 0)
               {
                  AttachmentFolder aFolderTmp = new AttachmentFolder(iBugStructId);
                  AttachmentFolder aFold = iMgr.getAttachmentFolder(myAttachment.mFolderId, null, aFolderTmp);
                  if (aFold != aFolderTmp)
                  {
                     myAttachmentMessages.append(" [" + aFold.mFolderName + "]");
                  }
               }

               myAttachmentMessages.append("\r\n");
            }

            String myDeleteVersion = iRequest.getAttribute("deletedVersion" + i);
            if (myDeleteVersion.length() > 0)
            {
               AttachmentDescriptor myAttachment = iMgr.getAttachment(aId);
               String aVId = iRequest.getAttribute("deletedVersion" + i);
               // deletedVersion<i> is a space-separated list of version ids, possibly with one
               // leading space: " 3 7" yields "3" and "7", each removed in turn.
               if (aVId.startsWith(" "))
               {
                  aVId = aVId.substring(1);
               }
               Hashtable aList = iMgr.getAttachmentVersionList(myAttachment);
               String[] aIdArray = aVId.split(" ");
               for (int iii = 0; iii < aIdArray.length; iii++)
               {
                  AttachmentDescriptor aAtt = (AttachmentDescriptor) aList.get(aIdArray[iii]);
                  myAttachmentMessages.append(
                     "<SUB sDetachNote> " + aAtt.mOriginalFilename);
                  if ((aAtt.mVersion != null) && (aAtt.mVersion.length() > 0))
                  {
                     myAttachmentMessages.append("\r\n<SUB sAttachmentVersion> : " + aAtt.mVersion);
                  }
                  iMgr.deleteAttachmentVersion(myAttachment, aAtt);
               }
            }
         }
      }

      if ((myAttachmentMessages.length() > 0) && (iBugStruct != null))
      {
         BugManager aBugMgr = ContextManager.getBugManager(iRequest);
         // The trace goes into the last entry of a fresh load, so it joins the newest stored entry
         // rather than starting a new one.
         BugStruct aBug = aBugMgr.loadBug(iBugStruct.mId);
         BugEntry aEntry = (BugEntry) aBug.mBugHistory.elementAt(aBug.mBugHistory.size() - 1);
         aEntry.setTraceField(aBug.mContextId,
                              MainMenu.ATTACHMENTS,
                              HttpHandler.subst(myAttachmentMessages.toString(), null, iStrings));
         aBugMgr.storeBug(aBug);
      }
   }

   /**
    * Compares the name exactly against direct children only; deeper folders do not count.
    */
   public static boolean existsFolderName(AttachmentFolder aParentFolder, String aFolderName)
   {
      boolean aExists = false;
      Vector aFolders = aParentFolder.getFolderList();
      for (int aK = 0; (aK < aFolders.size()) && !aExists; aK++)
      {
         AttachmentFolder aOther = (AttachmentFolder) aFolders.get(aK);
         if ((aOther != null) &&
             aFolderName.equals(aOther.mFolderName))
         {
            aExists = true;
         }
      }
      return aExists;
   }

   /**
    * Creates the new folders requested in rows 1 to aTotal that have editedFolder and
    * newFolderParent set; rows whose parent cannot be resolved yet wait for a later pass. Each
    * created folder's real id replaces its temporary folderId in the uploadfolder, moveFolder,
    * newFolderParent and moveAttach keys, so children that named the temporary id resolve on the
    * next pass. Passes repeat while the last one created something and rows still wait. Always
    * returns true.
    */
   public static boolean makeAttachmentFolders(
      Request iRequest,
      long iBugStructId,
      AttachmentManager iMgr,
      int aPrompts,
      int aTotal,
      int aAtt,
      AttachmentFolder aRoot,
      AttachmentFolder aSelf,
      String iMessage) throws Exception
   {
      boolean aRet = true;

      int aWaiting = aTotal;
      int aProcessed = 1; // Anything > 0

      // Set once a pass could not place any folder; then folders still
      // waiting for their parent go under the root.
      boolean aForce = false;

      while ((aWaiting > 0) && (aProcessed > 0))
      {
         aWaiting = 0;
         aProcessed = 0;

         for (int ai = 1; ai <= aTotal; ai++)
         {
            if (iRequest.getAttribute("editedFolder" + ai).length() <= 0)
            {
               continue;       // Nothing to do for this folder..
            }
            if (iRequest.getAttribute("newFolderParent" + ai).length() <= 0)
            {
               continue;
            }

            long aNeed = new Long(iRequest.getAttribute("newFolderParent" + ai)).longValue();
            // A parent that belongs to another record and is not global, or that is this record's
            // placeholder, is replaced by the root.
            AttachmentFolder aParent = iMgr.getAttachmentFolder(aNeed, aRoot, aSelf);
            // A parent of another bug that isn't global can't be used
            if ((aParent != null) && (aParent.mBugId != iBugStructId) && !aParent.mGlobal || (aParent == aSelf))
            {
               aParent = aRoot;
            }

            // A row waits when its parent is unknown, or when a positive parent id resolved to the
            // root, which means that parent has not been created yet.
            if ((aParent == null) || (!aForce && (aParent == aRoot) && (aNeed > 0)))
            {
               aWaiting++;
               continue;
            }
            // Make it!

            // get the folder name

            String aFolName = iRequest.getAttribute("nameFolder" + ai);

            // check to see if the folder already exists in the current fold
            String aMsgTemplateSuffix = " [" + aParent.mFolderName + "]";
            // A name already used under the same parent is not created again, but the row still
            // counts as handled.
            if (existsFolderName(aParent, aFolName))
            {
               iMessage.concat("<SUB sAttachmentFolderExistsNote> " + aFolName + aMsgTemplateSuffix);
               iMessage.concat("\r\n");
            }
            else
            {
               // globalFolder<i> "1" makes the folder global; any other value, or none, makes it
               // local.
               boolean aGlobal = (iRequest.getAttributeAsInt("globalFolder" + ai, 0) == 1);

               // create the folder

               AttachmentFolder aNew =
                  new AttachmentFolder(
                     -1L,
                     aNeed,
                     iBugStructId,
                     aGlobal,
                     aFolName,
                     iRequest.getAttribute("login"),
                     null);

               // persist the new folder
               iMgr.storeAttachmentFolder(aNew);

               // add to the parent folder
               aParent.addFolder(aNew);

               // point references to the temporary folder id at the new folder
               String fid = iRequest.getAttribute("folderId" + ai);
               // Rewrites every reference to the temporary id: upload targets 1 to aPrompts,
               // folder moves and parents 1 to aTotal, and attachment moves 1 to aAtt.
               if ((fid != null)
                   && (fid.length() > 0))
               {
                  for (int uploadTarget = 1; uploadTarget <= aPrompts; uploadTarget++)
                  {
                     String aUploadFolder = iRequest.getAttribute("uploadfolder" + uploadTarget);
                     if (fid.equals(aUploadFolder))
                     {
                        // Change to the new folder ID
                        iRequest.mCurrent.put("uploadfolder" + uploadTarget, "" + aNew.mFolderId);
                     }
                  }
                  for (int folderTarget = 1; folderTarget <= aTotal; folderTarget++)
                  {
                     String aUploadFolder = iRequest.getAttribute("moveFolder" + folderTarget);
                     if (fid.equals(aUploadFolder))
                     {
                        // Change to the new folder ID
                        iRequest.mCurrent.put("moveFolder" + folderTarget, "" + aNew.mFolderId);
                     }
                     aUploadFolder = iRequest.getAttribute("newFolderParent" + folderTarget);
                     if (fid.equals(aUploadFolder))
                     {
                        // Change to the new folder ID
                        iRequest.mCurrent.put("newFolderParent" + folderTarget, "" + aNew.mFolderId);
                     }
                  }
                  for (int attachmentTarget = 1; attachmentTarget <= aAtt; attachmentTarget++)
                  {
                     String aUploadFolder = iRequest.getAttribute("moveAttach" + attachmentTarget);
                     if (fid.equals(aUploadFolder))
                     {
                        // Change to the new folder ID
                        iRequest.mCurrent.put("moveAttach" + attachmentTarget, "" + aNew.mFolderId);
                     }
                  }
               }
               // handle new folders within the same submit
               iRequest.mCurrent.put("folderId" + ai, "" + aNew.mFolderId);
               iMessage.concat("<SUB sAttachmentFolderNewNote> " + aNew.mFolderName + " [" + aParent.mFolderName + "]");

               iMessage.concat("\r\n");
            }
            // Removing editedFolder marks the row as done, so later passes skip it.
            iRequest.mCurrent.remove(
               "editedFolder" + ai);

            aProcessed++;
         }
         if ((aProcessed == 0) && (aWaiting > 0))
         {
            aForce = true;
         }
      }
      return aRet;
   }

   /**
    * Overload that uses the request's bug manager and the record's own id.
    */
   public static boolean readAttachmentFolders(
      Request iRequest,
      BugStruct iBugStruct,
      String iMessage,
      int aPrompts,
      Hashtable iStrings) throws Exception
   {
      BugManager aMgr = ContextManager.getBugManager(iRequest);
      return readAttachmentFolders(iRequest, iBugStruct, iBugStruct.mId,
                                   aMgr, iMessage, aPrompts, iStrings);
   }

   /**
    * Creates the requested folders first, then walks rows 1 to numFolder. A deletedFolder row
    * removes that folder; an editedFolder row may rename it, move it and change its global flag,
    * and the folder is stored only when something changed. The collected lines become an
    * attachments trace on the record's newest stored entry. Always returns true.
    */
   public static boolean readAttachmentFolders(
      Request iRequest,
      BugStruct iBugStruct,
      long iBugStructId,
      AttachmentManager iMgr,
      String iMessage,
      int aPrompts,
      Hashtable iStrings) throws Exception
   {
      String myFolderMessages = "";

      // Iterate through the existing folder changes/updates and perform the change
      int numFolders = 0;
      String aTmp = iRequest.getAttribute("numFolder");
      if ((aTmp != null) && (aTmp.length() != 0))
      {
         numFolders = (new Integer(iRequest.getAttribute("numFolder"))).intValue();
      }

      int numAttachments = 0;
      aTmp = iRequest.getAttribute("numAttach");
      if ((aTmp != null) && (aTmp.length() != 0))
      {
         numAttachments = (new Integer(iRequest.getAttribute("numAttach"))).intValue();
      }
      // aSelf is passed as the fallback to every getAttachmentFolder call here, and results are
      // compared with it by identity.
      AttachmentFolder aSelf = new AttachmentFolder(iBugStructId);
      AttachmentFolder aRoot = iMgr.getAttachmentFolderRoot(iBugStructId, null);

      makeAttachmentFolders(
         iRequest, iBugStructId, iMgr, aPrompts, numFolders, numAttachments, aRoot, aSelf, myFolderMessages);

      int i = 1;
      while (i <= numFolders)
      {
         // Rows without a folderId use "0".
         String aFol = "0";
         aTmp = iRequest.getAttribute("folderId" + i);
         if ((aTmp != null) && (aTmp.length() != 0))
         {
            aFol = iRequest.getAttribute("folderId" + i);
         }

         String aDS = iRequest.getAttribute("deletedFolder" + i);
         if (aDS.length() > 0)
         {
            // Remove the folder
            AttachmentFolder aFold =
               iMgr.getAttachmentFolder(new Long(aFol).longValue(), aRoot, aSelf);
            // The placeholder is never deleted, and a deleted folder's message names its parent.
            if ((aFold != null) && (aFold != aSelf))
            {
               AttachmentFolder aPar =
                  iMgr.getAttachmentFolder(aFold.mParentFolderId, aRoot, aSelf);
               myFolderMessages = myFolderMessages + "<SUB sAttachmentFolderDeleteNote> " + aFold.mFolderName + " [" + aPar.mFolderName + "]";
               myFolderMessages = myFolderMessages + "\r\n";
               iMgr.deleteAttachmentFolder(aFold);
            }
         }
         else
         {
            String aEd = iRequest.getAttribute("editedFolder" + i);
            if (aEd.length() > 0)
            {
               // check: name, parent
               boolean aUpdate = false;
               AttachmentFolder aFold =
                  iMgr.getAttachmentFolder(new Long(aFol).longValue(), aRoot, aSelf);

               String aNam = iRequest.getAttribute("nameFolder" + i);

               if ((aNam != null) && (aNam.length() > 0))
               {
                  aNam = aNam.trim();
                  // A rename happens only when the trimmed new name differs and is not already
                  // taken under the same parent; a clash is noted instead.
                  if ((aFold != null) && (aFold.mFolderName.compareTo(aNam) != 0))
                  {
                     AttachmentFolder aPar = iMgr.getAttachmentFolder(aFold.mParentFolderId, aRoot, aSelf);
                     if (!existsFolderName(aPar, aNam))
                     {
                        myFolderMessages = myFolderMessages + "<SUB sAttachmentFolderRenameNote> " + aFold.mFolderName + " -> " + aNam;
                        myFolderMessages = myFolderMessages + "\r\n";
                        aPar.addFolder(aFold);
                        aFold.mFolderName = aNam;
                        aUpdate = true;
                     }
                     else
                     {
                        myFolderMessages = myFolderMessages + "<SUB sAttachmentFolderExistsNote> " + aNam + " [" + aFold.mFolderName + "]";
                        myFolderMessages = myFolderMessages + "\r\n";
                     }
                  }
               }

               aNam = iRequest.getAttribute("moveFolder" + i);
               if ((aNam != null) && (aNam.length() != 0))
               {
                  long aNew = new Long(aNam).longValue();
                  // A move happens only when the new parent id differs, where 0 and negative ids
                  // both mean the root: moving from 0 to -1 does nothing, while moving from 0 to 5
                  // moves the folder. A name clash under the new parent is noted and the move
                  // skipped.
                  if ((aFold != null) &&
                      ((aFold.mParentFolderId != aNew) &&

                       // A parent id of 0 and a new id of 0 both mean the root.

                       ((aFold.mParentFolderId > 0) || (aNew > 0)))
                     )
                  {
                     AttachmentFolder aPar = iMgr.getAttachmentFolder(aNew, aRoot, aSelf);

                     if (existsFolderName(aPar, aFold.mFolderName))
                     {
                        myFolderMessages = myFolderMessages + "<SUB sAttachmentFolderExistsNote> " + aFold.mFolderName + " [" + aPar.mFolderName + "]";
                        myFolderMessages = myFolderMessages + "\r\n";
                     }
                     else
                     {
                        aFold.mParentFolderId = aNew;
                        aUpdate = true;
                        aPar.addFolder(aFold);
                        myFolderMessages = myFolderMessages + "<SUB sAttachmentFolderMoveNote> " + aFold.mFolderName + " -> " + aPar.mFolderName;
                        myFolderMessages = myFolderMessages + "\r\n";
                     }
                  }
               }

               // global flag
               boolean aGlobal = (iRequest.getAttributeAsInt("globalFolder" + i, 0) == 1);
               // The global flag is compared with the folder's current one, and a change is traced
               // as "1" or "0".
               if (aGlobal != aFold.mGlobal)
               {
                  aFold.mGlobal = aGlobal;
                  aUpdate = true;
                  myFolderMessages = myFolderMessages + "<SUB sAttachmentFolderGlobalNote> " + aFold.mFolderName + " -> " + (aFold.mGlobal ? "1" : "0");
                  myFolderMessages = myFolderMessages + "\r\n";
               }

               if (aUpdate == true)
               {
                  // Only a changed folder is stored.
                  iMgr.storeAttachmentFolder(aFold);
               }
            }
         }
         i = i + 1;
      } // there are more folders

      if ((myFolderMessages.length() > 0) && (iBugStruct != null))
      {
         // Only notify when they exist:
         BugManager aBugMgr = ContextManager.getBugManager(iRequest);
         // Same trace step as in readAttachments: the newest stored entry of a fresh load gets the
         // folder lines.
         BugStruct aBug = aBugMgr.loadBug(iBugStruct.mId);
         BugEntry aEntry = (BugEntry) aBug.mBugHistory.elementAt(aBug.mBugHistory.size() - 1);
         myFolderMessages = HttpHandler.subst(myFolderMessages, null, iStrings);
         aEntry.setTraceField(aBug.mContextId, MainMenu.ATTACHMENTS, myFolderMessages);
         aBugMgr.storeBug(aBug);
      }
      return true;
   }

   /**
    * Scales an image attachment down to the configured maximum width and height.
    */
   public static Object resizeImageAttachment(
      Properties iInit, String iFilename, Object iImage) throws Exception
   {
      // Both limits default to -1 when the property is missing or not a number. Only names ending
      // in lower-case ".jpg", ".gif", ".jpeg" or ".png" are treated as images.
      int myAttHeight = -1;
      int myAttWidth = -1;

      try
      {
         myAttWidth = Integer.parseInt("" + iInit.get("imageMaxWidth"));
      }
      catch (Exception aX)
      {
      }
      try
      {
         myAttHeight = Integer.parseInt("" + iInit.get("imageMaxHeight"));
      }
      catch (Exception aX)
      {
      }

      if ((myAttWidth < 0) && (myAttHeight < 0))
      {
         // No limits configured.
         return iImage;
      }

      // Images are recognised by their extension:
      if (iFilename.endsWith(".jpg") ||
          iFilename.endsWith(".gif") ||
          iFilename.endsWith(".jpeg") ||
          iFilename.endsWith(".png"))
      {
         try
         {
            byte[] aImageData;
            if (iImage instanceof String)
            {
               aImageData = AttachmentDescriptor.getByteArray((String) iImage);
            }
            else
            {
               MBAOSMarker aMark = (MBAOSMarker) iImage;
               aImageData = aMark.getByteArray();
            }
            // Decode the image bytes.
            BufferedImage myBFI = ImageCodec.decode(aImageData);

            int myCurrentWidth = myBFI.getWidth();
            int myCurrentHeight = myBFI.getHeight();

            // A negative limit gives a negative ratio, so a missing limit never triggers scaling
            // on its own. 2000x1000 with limits of 800x800 gives ratios 2.5 and 1.25; the width
            // ratio wins and the height becomes round(1000/2.5) = 400, giving 800x400. With only a
            // height limit of 800, the width becomes round(2000/1.25) = 1600.
            double myWidthRatio = ((double) myCurrentWidth) / myAttWidth;
            double myHeightRatio = ((double) myCurrentHeight) / myAttHeight;

            // Already within the limits: leave it alone.
            if ((myWidthRatio <= 1) && (myHeightRatio <= 1))
            {
               return iImage;
            }

            // Scale by the bigger ratio so that the aspect ratio is kept.
            if (myWidthRatio > myHeightRatio)
            {
               myAttHeight = (int) Math.round(myCurrentHeight / myWidthRatio);
            }
            else
            {
               myAttWidth = (int) Math.round(myCurrentWidth / myHeightRatio);
            }

            // The scaled image is encoded through ImageCodec.encode, and the result replaces the
            // content passed in. Any failure keeps the original and logs the file name.
            iImage = ImageCodec.encode(
               Util.getScaledInstance(myBFI, myAttWidth, myAttHeight), 1.f);

         }
         catch (Exception e)
         {
            ExceptionHandler.addMessage(
               "Could not resize image: " + iFilename);
            ExceptionHandler.handleException(e);
         }
      }

      return iImage;
   }

   /**
    * Overload with no key suffix.
    */
   public static int checkAttachmentPrompts(Request iRequest, Properties iProp) throws Exception
   {
      return checkAttachmentPrompts(iRequest, iProp, "");
   }

   public static int checkAttachmentPrompts(Request iRequest, Properties iProp, String aString) throws Exception
   {
      // At least 15 numbered slots are checked, plus slot 0, which has no number suffix, so the
      // minimum is 16 slots.
      int aPrompts = ModifyBug.getAttachmentPrompts(iRequest, iProp);
      if (aPrompts < 15)
      {
         aPrompts = 15;
      }
      for (int i = 0; i <= aPrompts; i++)
      {
         String myMessageNumber = "";
         if (i > 0)
         {
            myMessageNumber = myMessageNumber + i;
         }

         // A comment without a filename is an error.

         String aName = iRequest.getAttribute("upload" + aString + myMessageNumber + "Filename");

         // Flag that attachments were added.
         if (aName.length() > 0)
         {
            // Any named upload marks the request with addedAttachments "1".
            iRequest.mCurrent.put("addedAttachments", "1");
         }

         String aCom = iRequest.getAttribute("comment" + aString + myMessageNumber);
         // A comment with no file sets the error page and throws an exception without a message,
         // so process's handler keeps the error text set here.
         if (((aName == null) || (aName.length() == 0)) &&
             (aCom != null) && (aCom.length() > 0))
         {
            iRequest.mCurrent.put("page", "com.other.error");
            iRequest.mCurrent.put("errorMessage", "<SUB sAttachmentError>");
            throw new Exception();
         }
      }
      return aPrompts;
   }

   /**
    * Removes any path from the filename, and guesses a blank content type from the filename with
    * MailManager.tryToGetContentType. The current login is recorded, and the context is taken from
    * iMgr.
    */
   public static AttachmentDescriptor populateAttachmentDescriptor(
      Request iRequest, String aContentType,
      String myFilename, long iBugId, String myComment,
      String iVersion, long iFolderId,
      AttachmentManager iMgr) throws Exception
   {
      myFilename = stripPathFromFilename(
         myFilename);

      String myCType;

      if (aContentType.length() > 0)
      {
         myCType = aContentType;
      }
      else
      {
         myCType = MailManager.tryToGetContentType(myFilename);
      }

      AttachmentDescriptor aAtt = new AttachmentDescriptor(
         iBugId,
         myFilename,
         myCType,
         myComment,
         iRequest.getAttribute("login"),
         iVersion,
         iFolderId,
         iMgr);
      aAtt.mContextId = iMgr.getContextId();
      return aAtt;
   }

   /**
    * Keeps what follows the last "/", or the last "\" when there is no "/": "C:\dir\a.txt" becomes
    * "a.txt" and "/tmp/b.png" becomes "b.png". A name with neither separator is returned whole,
    * because the index is -1.
    */
   public static String stripPathFromFilename(String iFil)
   {
      String aTmp = iFil;

      // Handle Unix:  /
      int aLoc = aTmp.lastIndexOf("/");

      // Handle Dos: \
      if (aLoc == -1)
      {
         aLoc = aTmp.lastIndexOf("\\");
      }

      if (aTmp.length() > aLoc)
      {
         aTmp = aTmp.substring(aLoc + 1);
      }
      return aTmp;
   }

   /**
    * Follows the parent chain upward from the proposed parent aSub. It returns an HTML report if
    * the chain reaches the record itself or revisits a record, and null otherwise; a parent of 0,
    * or one not found, also returns null. For record 5 given parent 9, where 9's parent is 7 and
    * 7's parent is 5, the report lists 9 is child of 7 is child of 5 (as unique project ids) and
    * is returned when the walk reaches 5.
    */
   public static String checkForCyclicalReference(
      BugManager iMgr,
      long iId,
      long aSub
      ) throws Exception
   {
      if (aSub == 0)
      {
         return null;
      }

      Vector aScanned = new Vector();
      StringBuffer aReport = new StringBuffer();
      BugStruct aBug = null;
      if (iId == -1)
      {
         // A new record has id -1, which no chain reaches, so only a loop among existing records
         // is reported.
         aReport.append("Trying to create new <SUB sBug>");
      }
      else
      {
         aBug = iMgr.getBugFromBugTable(iId);
         aReport.append("Trying to update <SUB sBug> " + Project.getUniqueProjectId(aBug));
      }
      aBug = iMgr.getBugFromBugTable(aSub);
      if (aBug == null)
      {
         return null;
      }
      aReport.append(" and set <SUB sColumnParent> to " +
                     Project.getUniqueProjectId(aBug) + ", but:<BR>");

      // A record named as its own parent is reported at once.
      if (iId == aSub)
      {
         return aReport.toString() + "<SUB sColumnParent> is the same as <SUB sColumnBugId>!";
      }

      boolean aFirst = true;
      boolean aProblem = false;
      while (aSub != 0)
      {
         // A lookup failure sets aProblem, and the walk then returns null unless this step already
         // closed the loop.
         try
         {
            aBug = iMgr.getBugFromBugTable(aSub);
            if (!aFirst)
            {
               aReport.append(" is child of ");
            }
            else
            {
               aFirst = false;
            }
            aReport.append("<SUB sBug> " + Project.getUniqueProjectId(aBug));
         }
         catch (Exception aEx)
         {
            aProblem = true;
         }

         // The chain came back to this bug or to one already seen:
         if ((aSub == iId) ||
             aScanned.contains(new Long(aSub)))
         {
            return aReport.toString();
         }

         if (aProblem)
         {
            // Can't check due to errors.
            return null;
         }

         // Each visited id is remembered, so a loop that does not pass through this record still
         // ends.
         aScanned.addElement(new Long(aSub));
         // The walk ends normally at a record whose parent is 0.
         aSub = aBug.mParent;
      }
      return null;
   }
}
