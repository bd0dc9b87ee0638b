/*
 * Holds one user's preferences, group memberships, notification settings and login-lockout
 * history, and turns them to and from a line-based text record. encodeUserInfo writes a fixed
 * four-line header (login id, primary email, size, menu columns) followed by optional "Key: value"
 * or bare-flag lines, and decodeUserInfo reads the same layout back, so the two must change
 * together. Static helpers look a profile up through the context's BugManager to build display
 * tags and group strings. Menu and report settings live in parallel pairs (mMenu/mRepMenu,
 * mAttributes/mRepAttributes), which resetMenu, resetRepMenu, decoding and clone handle in step.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 *  A simple object responsible for storing user preferences.
 */
public class UserProfile implements Cloneable {
   /**
    * Returned by getGroupForUserId when no profile is found for the id.
    */
   static public final String NO_GROUP = "[No Group]";
   /**
    * Stays -1 until decodeUserInfo assigns the stored uid; toString prints it.
    */
   public long mUid = -1;
   /**
    * Context id given to ContextManager to reach this profile's BugManager, ConfigInfo and global
    * properties.
    */
   public int mContextId = -1;
   /**
    * Not serialized; clone sets it to null in the copy.
    */
   public Request mLastRequest = null;
   public long mLastRequestDate = 0;
   public String mLoginId = null;
   /**
    * Main menu column tokens as strings, written on the fourth line of the encoded record.
    */
   public Vector mMenu = null;
   public Vector mRepMenu = null;
   /**
    * String-to-string preference map for the main menu, with keys such as "ChildCheck<n>",
    * "RowCheck<n>", "WrapCheck<n>" and "ml-<n>"; encoded as space-separated key=value tokens, so
    * keys and values must not contain spaces.
    */
   public Hashtable mAttributes = null;
   /**
    * Report counterpart of mAttributes, filled and encoded the same way under "RepAttributes:".
    */
   public Hashtable mRepAttributes = null;
   public Vector mColumnOrder = null;
   public Vector mRepColumnOrder = null;
   /**
    * Null means no "ShowChildren:" line was read; decodeUserInfo then adds a ChildCheck entry for
    * every menu column.
    */
   public Boolean mShowChildren = null;
   public Boolean mShowReportChildren = null;
   public Boolean mShowSpacer = null;
   public Boolean mShowReportSpacer = null;
   /**
    * Defaults to TRUE and is written whenever non-null, so an encoded record always carries it
    * unless it was set to null.
    */
   public Boolean mShowSystemDashboard = Boolean.TRUE;
   /**
    * Holds java.util.Date objects; encoded as epoch milliseconds on one line.
    */
   public Vector mUnsuccessfulLoginAttempts = null;
   public boolean mLockedOut = false;
   public String mTestSpecType = null;

   static public String ROLE_NORMAL = "Normal";
   static public String ROLE_LOAN_OFFICER = "Loan Officer";
   static public String ROLE_EXECUTIVE = "Executive";
   static public String ROLE_FULL_ACCESS = "Full Access";
   /**
    * Role names added through addToPassitRole without duplicates; encoded one per "PassitRole:"
    * line.
    */
   public Vector mPassitRole = null;
   public Vector mPassitOverride = null;

   /**
    * Parsed from the third line of the record.
    */
   public int mSize = 100;

   // the user can belong to one or more groups
   public Vector mGroupName = null;

   // whether or not to reverse the detail for http clients.
   public boolean mDetailReversed = false;

   /**
    * Written on every encode; the bare "DefQuick" line sets it to "quick".
    */
   public String mHistoryType = "Traceback";

   // extra info about the user
   public String mUserTag = null;   // this is used as a short name

   public String mFirstName = null;
   public String mLastName = null;

   /**
    * Starts empty so decoding can append signature lines to it; each decoded line ends with
    * "\r\n".
    */
   public String mSignature = "";

   public boolean mDisableColorCodes = false;  // turn off color codes on http client
   // disable the status line summary
   public boolean mDisableSummary = false;
   /**
    * Defaults to true and is written on every encode as its boolean text.
    */
   public boolean mDisableTimeSummary = true;

   public boolean mDisableMainMenuGrouping = false;
   /**
    * Always encoded and also copied into request long-term storage by updatePreferenceStrings.
    */
   public int mMainMenuGroupSize = 100;

   public String mTimeZoneAdjustment = null;
   public String mLanguage = "lang";

   /**
    * Values below 1 count as unset: encode skips them and decode may fill mDefFilterId from the
    * setDefaultFilterIfNone global property.
    */
   public long mDefFilterId = -1;
   public long mDefReportId = -1;

   public boolean mAutoCreated = false;

   // passwords
   public boolean mEnforcePasswordReset = false;
   public Date mLastPasswordChange = null;

   /**
    * Primary notification settings; its recipient is the second line of the encoded record.
    */
   public EmailStruct es1;
   public boolean mDisableSkipSubmitter = false;
   /**
    * Second notification target, encoded through the "...2" keys and "EmailAddress2:".
    */
   public EmailStruct es2;
   public boolean mDisableSkipSubmitter2 = false;

   // Constructors and resetting
   public UserProfile(int con) {
      // Both EmailStruct objects are created here because decode, encode and emailMatches
      // dereference es1 and es2 without null checks.
      mContextId = con;
      es1 = new EmailStruct();
      es2 = new EmailStruct();
   }

   // used when creating user from scratch
   public void init(String loginId) {
      // Besides the login id, sets the default menus and an empty attempt list, so encodeUserInfo
      // can iterate mMenu right away.
      mLoginId = loginId;
      resetMenu();
      resetRepMenu();
      mUnsuccessfulLoginAttempts = new Vector();
   }

   public void resetMenu() {
      // Builds columns "1" through "6", marks each as ChildCheck, limits the subject column to
      // length "50" and marks the description column as RowCheck; replaces mAttributes completely.
      Vector v = new Vector();
      mAttributes = new Hashtable();
      for (int k = 1; k <= 6; k++) {
         v.addElement("" + k);
         mAttributes.put("ChildCheck" + k, "" + k);
      }
      mAttributes.put("ml-" + MainMenu.SUBJECT, "50");
      mAttributes.put("RowCheck" + MainMenu.DESCRIPTION, MainMenu.DESCRIPTION.toString());
      mMenu = v;
   }

   public void resetRepMenu() {
      // Same defaults as resetMenu, applied to the report menu and mRepAttributes.
      Vector v = new Vector();
      mRepAttributes = new Hashtable();
      for (int k = 1; k <= 6; k++) {
         v.addElement("" + k);
         mRepAttributes.put("ChildCheck" + k, "" + k);
      }
      mRepAttributes.put("ml-" + MainMenu.SUBJECT, "50");
      mRepAttributes.put("RowCheck" + MainMenu.DESCRIPTION, MainMenu.DESCRIPTION.toString());
      mRepMenu = v;
   }


   // Tags
   // returns only the user tag, or an empty string
   public static String getTagOnly(String id, int contextId) {
      // An unknown id or a null or empty tag both yield "", so callers cannot tell the two apart.
      String ret = "";
      BugManager bman = ContextManager.getBugManager(contextId);
      UserProfile u = bman.getUserProfile(id);
      if (u != null && u.mUserTag != null && u.mUserTag.length() > 0) {
	  ret = u.mUserTag;
      }
      return ret;
   }

   // returns the user tag in brackets with a leading space, or an empty string
   public static String getTag(String id, int contextId) {
      String ret = "";
      // The disableUserTags global property only has to be present, whatever its value, to
      // suppress tags.
      Hashtable config = ContextManager.getGlobalProperties(contextId);
      if (config.get("disableUserTags") != null) {
	 return ret;
      }
      BugManager bman = ContextManager.getBugManager(contextId);
      UserProfile u = bman.getUserProfile(id);
      if (u != null && u.mUserTag != null && u.mUserTag.length() > 0) {
	  // For a tag "JD" the result is " [JD]"; the leading space lets callers append it straight
	  // after a name.
	  ret = " [" + u.mUserTag + "]";
      }
      return ret;
   }

   public static String getTagString(String id, int contextId) {
      // Null or empty ids return "" before any lookup.
      if (id == null || id.length() == 0) {
	 return "";
      }
      String ret = "";
      Hashtable config = ContextManager.getGlobalProperties(contextId);
      if (config.get("disableUserTags") != null) {
	 // With tags disabled the bare id is returned unchanged.
	 return id;
      }
      BugManager bman = ContextManager.getBugManager(contextId);
      UserProfile u = bman.getUserProfile(id);
      if (u != null && u.mUserTag != null && u.mUserTag.length() > 0) {
	 ret = u.mUserTag;
      }
      // Example for id "jdoe" and tag "JD": with showUserTagsFirst set the result is "JD [jdoe]",
      // or "[jdoe]" when there is no tag; without it the result is "jdoe [JD]", or plain "jdoe".
      if (config.get("showUserTagsFirst") != null) {
	 if (!ret.equals("")) ret += " ";
	 ret += "[" + id + "]";
      } else {
	 if (ret.equals("")) {
	    ret = id;
	 } else {
	    ret = id + " [" + ret + "]";
	 }
      }
      return ret;
   }

   public static String getGroupForUserId(String id, int contextId) {
      String group = NO_GROUP;
      BugManager bman = ContextManager.getBugManager(contextId);
      UserProfile u = bman.getUserProfile(id);
      if (u != null) {
	 // Concatenating with "" uses Vector's toString, so the result looks like "[a, b]"; calling
	 // getGroups also removes groups that no longer exist from the stored profile.
	 group = u.getGroups() + "";
      }
      return group;
   }

   // prunes groups that no longer exist
   public Vector getGroups() {
         // A missing or empty list yields a fresh one-element vector holding the master group, and
         // that vector is not stored back into mGroupName.
         if (mGroupName == null || mGroupName.isEmpty()) {
            Vector ret = new Vector();
            ret.addElement(Group.MASTERGROUP);
            return ret;
         }
         // remove groups, which don't exist
         Hashtable targetGroups = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.GROUPS);
         // The alias means the removals below change mGroupName itself; iterating from the end
         // keeps indexes valid while removing. For example, with [a, b, c] where only b is missing
         // from the GROUPS table, index 2 is kept, index 1 is removed and index 0 is kept, giving
         // [a, c]. The same Vector is returned, so callers share it with this profile.
         Vector groups = mGroupName;
         for (int i = groups.size() - 1; i >= 0; i--) {
            String key = (String)groups.elementAt(i);
            if (targetGroups.get(key) == null) {
               mGroupName.removeElementAt(i);
            }
         }
         return mGroupName;
   }

   // Decoding and Encoding
   public void decodeUserInfo(BufferedReader r, long uid) throws IOException {
      // recreate user; the try/catch below stops at the first bad line
      mUid = uid;
      // The first four lines are read outside the try block: a missing line or a non-numeric third
      // line throws to the caller, while failures on later lines are only reported through
      // ExceptionHandler and stop parsing. A blank second line leaves es1.recipient as "" rather
      // than null.
      mLoginId = r.readLine();
      es1.recipient = r.readLine();
      mSize = Integer.parseInt(r.readLine());
      // read menu preferences
      String line = r.readLine();
      // Both attribute tables and the attempt list are replaced here, so decoding discards
      // whatever the profile held before, and later key lines can add to them.
      mMenu = new Vector();
      mUnsuccessfulLoginAttempts = new Vector();
      mRepAttributes = new Hashtable();
      mAttributes = new Hashtable();
      StringTokenizer t = new StringTokenizer(line, " ");
      while (t.hasMoreTokens()) {
         String i = t.nextToken();
         // An "H" prefix marks a history column: "1 H2 3" gives mMenu ["1","2","3"] and
         // mAttributes HistCheck2=2.
         if (i.startsWith("H")) {
            i = i.substring(1);
            mAttributes.put("HistCheck" + i, i);
         }
         mMenu.addElement(i);
      }
      mGroupName = new Vector();
      mPassitRole = new Vector();
      mPassitOverride = new Vector();
      BugManager bman = ContextManager.getBugManager(mContextId);
      ConfigInfo config = ContextManager.getConfigInfo(mContextId);
      // From here each line is matched by prefix or by exact text; blank lines are skipped and
      // unmatched lines are printed as unknown. The first exception escapes this loop, so lines
      // after it are not read.
      try {
	 while ((line = r.readLine()) != null) {
	    if (line.trim().length() == 0) continue;
	    if (line.indexOf("groupName: ") == 0) {
	       // The offsets passed to substring equal the length of each prefix, including its
	       // trailing space (11 for "groupName: "), and must change with the prefix.
	       mGroupName.addElement(line.substring(11));
            } else if (line.indexOf("PassitOverride: ") == 0) {
               mPassitOverride.addElement(line.substring(16));
            } else if (line.indexOf("PassitRole: ") == 0) {
               mPassitRole.addElement(line.substring(12));
            } else if (line.equals("PLAINTEXT")) {
	       es1.type = 2;
            } else if (line.startsWith("UserTag: ")) {
	       mUserTag = line.substring(9);
            } else if (line.startsWith("FirstName: ")) {
	       mFirstName = line.substring(11);
            } else if (line.startsWith("LastName: ")) {
	       mLastName = line.substring(10);
            } else if (line.startsWith("<-- Signature:start -->")) {
	       String sigLine;
	       while (true) {
		  sigLine = r.readLine();
		  if (sigLine == null) {
		     System.out.println("messy Signature for " + mLoginId);
		     break;
		  }
		  if (sigLine.startsWith("<-- BREAK Signature -->")) {
		     break;
		  }
		  mSignature += sigLine + "\r\n";
	       }
            } else if (line.startsWith("TestSpecType: ")) {
	       mTestSpecType = line.substring(14);
            // reporting options
            } else if (line.indexOf("RepMenu: ") == 0) {
               // A RepMenu line replaces any earlier one; if none appears, resetRepMenu supplies
               // defaults after the loop.
               mRepMenu = new Vector();
               line = line.substring(9);
               t = new StringTokenizer(line, " ");
               while (t.hasMoreTokens()) {
                  String i = t.nextToken();
                  mRepMenu.addElement(i);
               }
            // preferences
            } else if (line.indexOf("RowColumns: ") == 0) {
               // Each token is added to mMenu once and always marked RowCheck, so a RowColumns
               // column that is not yet in the menu is appended to it.
               line = line.substring(12);
               t = new StringTokenizer(line, " ");
               while (t.hasMoreTokens()) {
                  String i = t.nextToken();
                  if (!mMenu.contains(i)) {
                     mMenu.addElement(i);
                  }
		  mAttributes.put("RowCheck" + i, i);
               }
	    } else if (line.indexOf("MaxReportSubjectLength: ") == 0) {
	       try {
                  mRepAttributes.put("ml-" + MainMenu.SUBJECT, line.substring(24));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("MaxReportDescLength: ") == 0) {
	       try {
                  mRepAttributes.put("ml-" + MainMenu.DESCRIPTION, line.substring(21));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("ReportWrap: ") == 0) {
	       try {
                  // The report wrap line marks subject and the three description columns, then
                  // every configured field whose UserField type is 1 or 3 under key 100 plus its
                  // id; a field with id 7 becomes WrapCheck107. Fields missing from the BugManager
                  // field table are skipped.
                  mRepAttributes.put("WrapCheck" + MainMenu.SUBJECT, "" + MainMenu.SUBJECT);
                  mRepAttributes.put("WrapCheck" + MainMenu.DESCRIPTION, "" + MainMenu.DESCRIPTION);
                  mRepAttributes.put("WrapCheck" + MainMenu.LASTDESCRIPTION, "" + MainMenu.LASTDESCRIPTION);
                  mRepAttributes.put("WrapCheck" + MainMenu.FIRSTDESCRIPTION, "" + MainMenu.FIRSTDESCRIPTION);
		  Hashtable props = config.getHashtable(ConfigInfo.FIELDS);
		  Hashtable table = bman.getFieldTable();
		  UserField f = null;
		  for (Enumeration k = props.keys(); k.hasMoreElements(); ) {
		     String key = (String)k.nextElement();
		     f = (UserField)table.get(key);
		     if (f != null && (f.mType == 3 ||
				       f.mType == 1)) {
                        mRepAttributes.put("WrapCheck" + (100 + f.mId), "" + (100 + f.mId));
		     }
		  }
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("ReportDescSep: ") == 0) {
	       try {
                  mRepAttributes.put("SepCheck" + MainMenu.DESCRIPTION, "" + MainMenu.DESCRIPTION);
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.equals("REVERSEDETAIL")) {
	       mDetailReversed = true;
            } else if (line.equals("DefQuick")) {
	       mHistoryType = "quick";
            } else if (line.startsWith("HistoryType: ")) {
	       mHistoryType = line.substring(13);
            } else if (line.indexOf("Wrap: ") == 0) {
	       try {
                  // Same wrap marking as the ReportWrap branch, applied to the main-menu
                  // attributes; it is checked after "ReportWrap: " only by exact prefix, and
                  // because indexOf must equal 0 the two keys never overlap.
                  mAttributes.put("WrapCheck" + MainMenu.SUBJECT, "" + MainMenu.SUBJECT);
                  mAttributes.put("WrapCheck" + MainMenu.DESCRIPTION, "" + MainMenu.DESCRIPTION);
                  mAttributes.put("WrapCheck" + MainMenu.LASTDESCRIPTION, "" + MainMenu.LASTDESCRIPTION);
                  mAttributes.put("WrapCheck" + MainMenu.FIRSTDESCRIPTION, "" + MainMenu.FIRSTDESCRIPTION);
		  Hashtable props = config.getHashtable(ConfigInfo.FIELDS);
		  Hashtable table = bman.getFieldTable();
		  UserField f = null;
		  for (Enumeration k = props.keys(); k.hasMoreElements(); ) {
		     String key = (String)k.nextElement();
		     f = (UserField)table.get(key);
		     if (f != null && (f.mType == 3 ||
				       f.mType == 1)) {
                        mAttributes.put("WrapCheck" + (100 + f.mId), "" + (100 + f.mId));
		     }
		  }
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("DescSep: ") == 0) {
	       try {
                  mAttributes.put("SepCheck" + MainMenu.DESCRIPTION, "" + MainMenu.DESCRIPTION);
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("MaxSubjectLength: ") == 0) {
	       try {
                  mAttributes.put("ml-" + MainMenu.SUBJECT, line.substring(18));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("MaxDescLength: ") == 0) {
	       try {
                  mAttributes.put("ml-" + MainMenu.DESCRIPTION, line.substring(15));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("MaxSubjectWidth: ") == 0) {
	       try {
                  // "mw-" keys hold widths, while the "ml-" keys above hold lengths.
                  mAttributes.put("mw-" + MainMenu.SUBJECT, line.substring(17));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    } else if (line.indexOf("MaxDescWidth: ") == 0) {
	       try {
                  mAttributes.put("mw-" + MainMenu.DESCRIPTION, line.substring(14));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            // full row length
            } else if (line.indexOf("MaxFullRowLength: ") == 0) {
               try {
                  // Sets "ml-<column>" to the number for every RowCheck column present at this
                  // point. With RowCheck3=3 and "MaxFullRowLength: 80", it stores ml-3=80. Row
                  // columns from lines further down are not affected, so this line has to come
                  // after RowColumns and Attributes in the record.
                  int l = Integer.parseInt(line.substring(18));
                  if (mAttributes != null && mAttributes.size() > 0) {
                     for (Enumeration e = mAttributes.keys(); e.hasMoreElements(); ) {
                        String key = (String)e.nextElement();
                        String attr = (String)mAttributes.get(key);
                        if (key.indexOf("RowCheck") >= 0) {
                           mAttributes.put("ml-" + attr, "" + l);
                        }
                     }
                  }
               } catch (Exception e) {
                  ExceptionHandler.handleException(e);
               }
            } else if (line.indexOf("MaxReportFullRowLength: ") == 0) {
               try {
                  // Report version of the row-length rule above, using mRepAttributes and a
                  // 24-character prefix.
                  int l = Integer.parseInt(line.substring(24));
                  if (mRepAttributes != null && mRepAttributes.size() > 0) {
                     for (Enumeration e = mRepAttributes.keys(); e.hasMoreElements(); ) {
                        String key = (String)e.nextElement();
                        String attr = (String)mRepAttributes.get(key);
                        if (key.indexOf("RowCheck") >= 0) {
                           mRepAttributes.put("ml-" + attr, "" + l);
                        }
                     }
                  }
               } catch (Exception e) {
                  ExceptionHandler.handleException(e);
               }
	    } else if (line.equals("DisableNotificationHeader")) {
	       es1.showHeader = false;
            } else if (line.equals("DisableNotificationLinks")) {
	       es1.showLinks = false;
            } else if (line.equals("DisableNotificationDetails")) {
	       es1.showDetails = false;
            } else if (line.equals("DisableNotificationHistory")) {
	       es1.showHistory = false;
            } else if (line.equals("DisableSkipSubmitter")) {
	       mDisableSkipSubmitter = true;

            } else if (line.startsWith("EmailAddress2: ")) {
               es2.recipient = line.substring(15);
               // The literal text "null" is mapped back to a real null recipient.
               if (es2.recipient.equals("null")) es2.recipient = null;
            } else if (line.equals("PLAINTEXT2")) {
	       es2.type = 2;
            } else if (line.equals("DisableNotificationHeader2")) {
	       es2.showHeader = false;
            } else if (line.equals("DisableNotificationLinks2")) {
	       es2.showLinks = false;
            } else if (line.equals("DisableNotificationDetails2")) {
	       es2.showDetails = false;
            } else if (line.equals("DisableNotificationHistory2")) {
	       es2.showHistory = false;
            } else if (line.equals("DisableSkipSubmitter2")) {
	       mDisableSkipSubmitter2 = true;

            } else if (line.equals("DisableColorCodes")) {
	       mDisableColorCodes = true;
	    // lockout feature
            } else if (line.equals("LockedOut")) {
	       mLockedOut = true;
            } else if (line.equals("AutoCreated")) {
	       mAutoCreated = true;
	    // disable the status line summary
            } else if (line.equals("DisableSummary")) {
	       mDisableSummary = true;
            } else if (line.indexOf("DisableTimeSummary: ") == 0) {
	       try {
		  // Boolean(String) is true only for "true" in any letter case; any other text gives
		  // false.
		  mDisableTimeSummary = new Boolean(line.substring(20));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    // disable main menu grouping
            } else if (line.equals("DisableMainMenuGrouping")) {
	       mDisableMainMenuGrouping = true;
            } else if (line.indexOf("MainMenuGroupSize: ") == 0) {
	       try {
		  mMainMenuGroupSize = Integer.parseInt(line.substring(19));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    // time zone offset
            } else if (line.indexOf("TimeZoneAdjustment: ") == 0) {
	       try {
		  mTimeZoneAdjustment = line.substring(20);
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    // language option
            } else if (line.indexOf("Language: ") == 0) {
	       try {
		  mLanguage = line.substring(10);
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    // default column order
            } else if (line.indexOf("ColumnOrder: ") == 0) {
	       mColumnOrder = new Vector();
	       t = new StringTokenizer(line.substring(13), " ");
	       while (t.hasMoreTokens()) {
		  String k = t.nextToken();
		  if (!k.startsWith("H")) {
		     mColumnOrder.addElement(k);
		  }
	       }
	    // default report column order
            } else if (line.indexOf("RepColumnOrder: ") == 0) {
	       mRepColumnOrder = new Vector();
	       t = new StringTokenizer(line.substring(16), " ");
	       while (t.hasMoreTokens()) {
		  mRepColumnOrder.addElement(t.nextToken());
	       }
	    // lockout feature
            } else if (line.indexOf("UnsuccessfulLoginAttempts: ") == 0) {
	       // Each token is an epoch-millisecond timestamp; a token that does not parse is reported
	       // and skipped, and the remaining tokens are still read.
	       t = new StringTokenizer(line.substring(27), " ");
	       Date date = null;
	       while (t.hasMoreTokens()) {
		  String ts = t.nextToken();
		  try {
		     date = new Date(new Long(ts).longValue());
		     mUnsuccessfulLoginAttempts.addElement(date);
		  } catch (Exception e) {
		     ExceptionHandler.handleException(e);
		  }
	       }
	    // attributes
            } else if (line.indexOf("Attributes: ") == 0) {
	       // Each token is split at its first '=' into key and value and put into the table,
	       // overwriting defaults set earlier in decoding.
	       t = new StringTokenizer(line.substring(12), " ");
	       int pos;
	       while (t.hasMoreTokens()) {
		  String ts = t.nextToken();
		  // break into sections and add to hashtable
		  pos = ts.indexOf("=");
		  mAttributes.put(ts.substring(0, pos), ts.substring(pos + 1));
	       }
            } else if (line.indexOf("RepAttributes: ") == 0) {
	       t = new StringTokenizer(line.substring(15), " ");
	       int pos;
	       while (t.hasMoreTokens()) {
		  String ts = t.nextToken();
		  // break into sections and add to hashtable
		  pos = ts.indexOf("=");
		  mRepAttributes.put(ts.substring(0, pos), ts.substring(pos + 1));
	       }
            } else if (line.indexOf("ShowChildren: ") == 0) {
	       try {
		  mShowChildren = new Boolean(line.substring(14));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("ShowReportChildren: ") == 0) {
	       try {
		  mShowReportChildren = new Boolean(line.substring(20));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("ShowSpacer: ") == 0) {
	       try {
		  mShowSpacer = new Boolean(line.substring(12));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("ShowReportSpacer: ") == 0) {
	       try {
		  mShowReportSpacer = new Boolean(line.substring(18));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("ShowSystemDashboard: ") == 0) {
	       try {
		  mShowSystemDashboard = new Boolean(line.substring(21));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("DefFilterId: ") == 0) {
	       try {
		  // Parsed as an int even though the field is long, so a stored value beyond the int range
		  // throws and is only reported.
		  mDefFilterId = Integer.parseInt(line.substring(13));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
            } else if (line.indexOf("DefReportId: ") == 0) {
	       try {
		  mDefReportId = Integer.parseInt(line.substring(13));
	       } catch (Exception e) {
		  ExceptionHandler.handleException(e);
	       }
	    // password expiration
            } else if (line.indexOf("LastPasswordChange: ") == 0) {
	       // Unlike neighbouring keys this parse has no local try, so a bad number ends decoding
	       // through the outer catch.
	       mLastPasswordChange = new Date(Long.parseLong(line.substring(20)));
            } else if (line.indexOf("EnforcePasswordReset: ") == 0) {
	       // Any value after the prefix sets the flag; a false flag is never written by
	       // encodeUserInfo.
	       mEnforcePasswordReset = true;
            } else if (line.indexOf("TextAreaCols: ") == 0) {
	       // ignored
            } else {
               System.out.println("Unknown User Preference: " + line);
	    }
	 }
	 // These fallbacks run only when the loop finishes without an exception.
	 if (mRepMenu == null) {
	    resetRepMenu();
	 }
	 // When no ShowChildren setting was stored, every non-history menu column is marked as showing
	 // children.
	 if (mShowChildren == null) {
	    String attr;
	    for (int i = 0; i < mMenu.size(); i++) {
	       attr = (String)mMenu.elementAt(i);
	       if (attr.charAt(0) != 'H') {
                  mAttributes.put("ChildCheck" + attr, attr);
	       }
	    }
	 }
	 if (mShowReportChildren == null) {
	    String attr;
	    for (int i = 0; i < mRepMenu.size(); i++) {
	       attr = (String)mRepMenu.elementAt(i);
	       if (attr.charAt(0) != 'H') {
                  mRepAttributes.put("ChildCheck" + attr, attr);
	       }
	    }
	 }
	 // make sure groups are there
	 if (mGroupName.isEmpty()) {
            mGroupName.addElement(Group.MASTERGROUP);
	 }
	 Vector grps = mGroupName;
	 mGroupName = new Vector();
	 SortedEnumeration sen = new SortedEnumeration(grps.elements());
	 while (sen.hasMoreElements()) {
            mGroupName.addElement(sen.nextElement());
	 }

	 // When there is no default filter and the global property is set, the property value is
	 // parsed and the profile is stored right away so the default persists; a parse or store
	 // failure is silently ignored.
	 if (mDefFilterId < 1) {
	    Hashtable props = ContextManager.getGlobalProperties(mContextId);
	    if (props.get("setDefaultFilterIfNone") != null) {
	       try {
		  mDefFilterId = Integer.parseInt("" + props.get("setDefaultFilterIfNone"));
		  ContextManager.getBugManager(mContextId).storeUser(this);
	       } catch (Exception e) {
	       }
	    }
	 }
      } catch (Exception e) {
	 ExceptionHandler.handleException(e);
      }
   }

   public String encodeUserInfo() throws IOException {
      // Every line ends with "\r\n". The first four lines are positional and must stay in step
      // with decodeUserInfo; the rest may come in any order, apart from the row-length rule noted
      // in decoding.
      StringBuffer buf = new StringBuffer();
      // user info
      buf.append(mLoginId + "\r\n");
      // A null recipient is written as a blank line, which decodes back as "" rather than null.
      if (es1.recipient == null) {
         buf.append("\r\n");
	 } else {
         buf.append(es1.recipient + "\r\n");
      }
      buf.append(mSize + "\r\n");
      StringBuffer sb = new StringBuffer();
      // Each menu token is followed by a space, and decoding tokenizes on spaces, so the trailing
      // space is harmless.
      for (int i = 0; i < mMenu.size(); i++) {
         sb.append(mMenu.elementAt(i).toString() + " ");
      }
      buf.append(sb.toString() + "\r\n");

      if (es1.type == 2) {
	 buf.append("PLAINTEXT\r\n");
      }
      if (mGroupName != null) {
	 // print in Sorted order
	 SortedEnumeration sen = new SortedEnumeration(mGroupName.elements());
	 while (sen.hasMoreElements()) {
	    buf.append("groupName: " + sen.nextElement() + "\r\n");
	 }
      }
      if (mPassitRole != null) {
         Enumeration e = mPassitRole.elements();
         while (e.hasMoreElements()) {
            buf.append("PassitRole: " + e.nextElement() + "\r\n");
         }
      }
      if (mPassitOverride != null) {
         Enumeration e = mPassitOverride.elements();
         while (e.hasMoreElements()) {
            buf.append("PassitOverride: " + e.nextElement() + "\r\n");
         }
      }
      if (mUserTag != null) {
	 buf.append("UserTag: " + mUserTag + "\r\n");
      }
      if (mFirstName != null) {
	 buf.append("FirstName: " + mFirstName + "\r\n");
      }
      if (mLastName != null) {
	 buf.append("LastName: " + mLastName + "\r\n");
      }
      if (mSignature != null && mSignature.length() > 0) {
	 buf.append("<-- Signature:start -->\r\n");
	 buf.append(mSignature);
	 // A final line break is added only when missing, so the end marker always starts on its own
	 // line; decoding then gives every signature line a "\r\n" ending.
	 if (!mSignature.endsWith("\n")) {
	    buf.append("\r\n");
	 }
	 buf.append("<-- BREAK Signature -->\r\n");
      }
      if (mTestSpecType != null) {
	 buf.append("TestSpecType: " + mTestSpecType + "\r\n");
      }
      if (mDetailReversed) {
	 buf.append("REVERSEDETAIL\r\n");
      }

      buf.append("HistoryType: " + mHistoryType + "\r\n");

      buf.append("MainMenuGroupSize: " + mMainMenuGroupSize + "\r\n");
      buf.append("DisableTimeSummary: " + mDisableTimeSummary + "\r\n");
      if (mDisableColorCodes) {
	 buf.append("DisableColorCodes\r\n");
      }
      if (mLockedOut) {
	 buf.append("LockedOut\r\n");
      }
      if (mAutoCreated) {
	 buf.append("AutoCreated\r\n");
      }
      if (!es1.showHeader) {
	 buf.append("DisableNotificationHeader\r\n");
	 }
      if (!es1.showLinks) {
	 buf.append("DisableNotificationLinks\r\n");
      }
      if (!es1.showDetails) {
	 buf.append("DisableNotificationDetails\r\n");
      }
      if (!es1.showHistory) {
	 buf.append("DisableNotificationHistory\r\n");
      }
      if (mDisableSkipSubmitter) {
	 buf.append("DisableSkipSubmitter\r\n");
      }
      // email2
      if (es2 != null && es2.recipient != null) {
	 buf.append("EmailAddress2: " + es2.recipient + "\r\n");
	 }
      if (es2.type == 2) {
	 buf.append("PLAINTEXT2\r\n");
      }
      if (!es2.showHeader) {
	 buf.append("DisableNotificationHeader2\r\n");
	 }
      if (!es2.showLinks) {
	 buf.append("DisableNotificationLinks2\r\n");
      }
      if (!es2.showDetails) {
	 buf.append("DisableNotificationDetails2\r\n");
      }
      if (!es2.showHistory) {
	 buf.append("DisableNotificationHistory2\r\n");
      }
      if (mDisableSkipSubmitter2) {
	 buf.append("DisableSkipSubmitter2\r\n");
      }
      if (mDisableSummary) {
	 buf.append("DisableSummary\r\n");
	 }
      // disable main menu grouping
      if (mDisableMainMenuGrouping) {
	 buf.append("DisableMainMenuGrouping\r\n");
      }
      if (mTimeZoneAdjustment != null && mTimeZoneAdjustment.length() > 0) {
	 buf.append("TimeZoneAdjustment: " + mTimeZoneAdjustment + "\r\n");
      }
      if (mLanguage != null && mLanguage.length() > 0) {
	 buf.append("Language: " + mLanguage + "\r\n");
      }
      // Written even when empty, giving "RepMenu: " with no tokens, which decodes to an empty
      // report menu instead of the defaults.
      if (mRepMenu != null) {
	 buf.append("RepMenu: ");
	 for (int i = 0; i < mRepMenu.size(); i++) {
	    buf.append(mRepMenu.elementAt(i).toString() + " ");
	 }
	 buf.append("\r\n");
      }
      if (mColumnOrder != null && mColumnOrder.size() > 0) {
	 buf.append("ColumnOrder: ");
	 for (int i = 0; i < mColumnOrder.size(); i++) {
	    buf.append(mColumnOrder.elementAt(i).toString() + " ");
	 }
	 buf.append("\r\n");
      }
      if (mRepColumnOrder != null && mRepColumnOrder.size() > 0) {
	 buf.append("RepColumnOrder: ");
	 for (int i = 0; i < mRepColumnOrder.size(); i++) {
	    buf.append(mRepColumnOrder.elementAt(i).toString() + " ");
	 }
	 buf.append("\r\n");
      }
      if (mDefFilterId > 0) {
         buf.append("DefFilterId: " + mDefFilterId + "\r\n");
      }
      if (mDefReportId > 0) {
         buf.append("DefReportId: " + mDefReportId + "\r\n");
      }
      if (mEnforcePasswordReset) {
         buf.append("EnforcePasswordReset: " + mEnforcePasswordReset + "\r\n");
      }
      if (mLastPasswordChange != null) {
         buf.append("LastPasswordChange: " + mLastPasswordChange.getTime() + "\r\n");
      }
      // Written without a space after the colon; the first timestamp's leading space produces the
      // "UnsuccessfulLoginAttempts: " prefix decoding looks for.
      if (mUnsuccessfulLoginAttempts != null && !mUnsuccessfulLoginAttempts.isEmpty()) {
	 buf.append("UnsuccessfulLoginAttempts:");
	 Date date = null;
	 for (Enumeration e = mUnsuccessfulLoginAttempts.elements();
	      e.hasMoreElements(); ) {
	    date = (Date)e.nextElement();
	    buf.append(" " + date.getTime());
	 }
	 buf.append("\r\n");
      }
      if (mAttributes != null && mAttributes.size() > 0) {
	 // Same leading-space layout as the attempts line, so decoding finds "Attributes: "; entries
	 // appear in Hashtable enumeration order.
	 buf.append("Attributes:");
	 for (Enumeration e = mAttributes.keys();
	      e.hasMoreElements(); ) {
	    String key = (String)e.nextElement();
	    String val = (String)mAttributes.get(key);
	    buf.append(" " + key + "=" + val);
	 }
	 buf.append("\r\n");
      }
      if (mRepAttributes != null && mRepAttributes.size() > 0) {
	 buf.append("RepAttributes:");
	 for (Enumeration e = mRepAttributes.keys();
	      e.hasMoreElements(); ) {
	    String key = (String)e.nextElement();
	    String val = (String)mRepAttributes.get(key);
	    buf.append(" " + key + "=" + val);
	 }
	 buf.append("\r\n");
      }
      if (mShowChildren != null) {
	 buf.append("ShowChildren: " + mShowChildren + "\r\n");
      }
      if (mShowReportChildren != null) {
	 buf.append("ShowReportChildren: " + mShowReportChildren + "\r\n");
      }
      if (mShowSpacer != null) {
	 buf.append("ShowSpacer: " + mShowSpacer + "\r\n");
      }
      if (mShowReportSpacer != null) {
	 buf.append("ShowReportSpacer: " + mShowReportSpacer + "\r\n");
      }
      if (mShowSystemDashboard != null) {
	 buf.append("ShowSystemDashboard: " + mShowSystemDashboard + "\r\n");
      }
      return buf.toString();
   }

   public void updatePreferenceStrings(Request req) {
      // Writes display preferences into the request's long-term map; the time zone is skipped when
      // null, while the language is always written, even as the text "null".
      req.mLongTerm.put("MainMenuGroupSize", "" + mMainMenuGroupSize);
      if (mTimeZoneAdjustment != null) {
	 req.mLongTerm.put("TimeZoneAdjustment", "" + mTimeZoneAdjustment);
      }
      // language is always stored
      req.mLongTerm.put("Language", "" + mLanguage);
   }


   // Admin functions
   public int numberOfUnsuccessfulLoginAttempts() {
      // A null list counts as zero attempts.
      if (mUnsuccessfulLoginAttempts == null) return 0;
      return mUnsuccessfulLoginAttempts.size();
   }

   public void addUnsuccessfulLoginAttempt(Date d) {
      // Creates the list lazily, for profiles that never went through init or decodeUserInfo.
      if (mUnsuccessfulLoginAttempts == null) {
	 mUnsuccessfulLoginAttempts = new Vector();
      }
      mUnsuccessfulLoginAttempts.addElement(d);
   }

   public void clearUnsuccesfulLoginAttempts() {
      // Replaces the list rather than clearing it, so any Vector a caller already holds keeps the
      // old entries.
      mUnsuccessfulLoginAttempts = new Vector();
   }

   public void addToPassitRole(String role) {
     if (mPassitRole == null) {
       mPassitRole = new Vector();
     }
     // Duplicate roles are ignored.
     if (!mPassitRole.contains(role)) {
       mPassitRole.addElement(role);
     }
   }

   public void addToGroup(String group) {
      if (mGroupName == null) {
	 mGroupName = new Vector();
      }
      // Duplicate group names are ignored.
      if (!mGroupName.contains(group)) {
	 mGroupName.addElement(group);
      }
   }

   public void moveToGroup(String group) {
      // Replaces all memberships with this single group.
      mGroupName = new Vector();
      mGroupName.addElement(group);
   }

   public void removeFromGroup(String group) {
      if (mGroupName == null) {
	 mGroupName = new Vector();
      }
      // Removing the last group falls back to the master group, so the list never stays empty.
      mGroupName.removeElement(group);
      if (mGroupName.isEmpty()) {
	 mGroupName.addElement(Group.MASTERGROUP);
      }
   }

   public void setGroups(Vector newGroups) {
       // Stores the caller's Vector directly, so later changes through either reference are
       // shared.
       mGroupName = newGroups;
   }

   // checks whether either recipient list contains the address
   public boolean emailMatches(String email) {
      // Checks es1 and then es2, each through Util.listContains with ',' as the separator; es1 is
      // consulted first.
      if (Util.listContains(es1.recipient, email, ",")) {
         return true;
      }
      if (Util.listContains(es2.recipient, email, ",")) {
         return true;
      }
      return false;
   }

   public Object clone() throws CloneNotSupportedException {
      // super.clone copies fields shallowly; the containers below are then cloned so the copy's
      // attributes, column orders, menu and attempt list can change on their own. mGroupName,
      // mRepMenu, mPassitRole and mPassitOverride are not cloned and stay shared with the
      // original.
      UserProfile ret = (UserProfile)super.clone();

      // clone containers
      if (mAttributes != null) {
         ret.mAttributes = (Hashtable)mAttributes.clone();
      }
      if (mColumnOrder != null) {
         ret.mColumnOrder = (Vector)mColumnOrder.clone();
      }
      if (mMenu != null) {
         ret.mMenu = (Vector)mMenu.clone();
      }
      ret.mLastRequest = null;
      if (mRepAttributes != null) {
         ret.mRepAttributes = (Hashtable)mRepAttributes.clone();
      }
      if (mRepColumnOrder != null) {
         ret.mRepColumnOrder = (Vector)mRepColumnOrder.clone();
      }
      if (mUnsuccessfulLoginAttempts != null) {
         ret.mUnsuccessfulLoginAttempts = (Vector)mUnsuccessfulLoginAttempts.clone();
      }

      if (es1 != null) {
         // EmailStruct objects are rebuilt field by field, so notification edits on the copy leave
         // the original unchanged.
         ret.es1 = new EmailStruct(es1.type, es1.recipient, 
                                   es1.showHeader, es1.showLinks, 
                                   es1.showDetails, es1.showHistory, 
                                   es1.reason);
      }
      if (es2 != null) {
         ret.es2 = new EmailStruct(es2.type, es2.recipient, 
                                   es2.showHeader, es2.showLinks, 
                                   es2.showDetails, es2.showHistory, 
                                   es2.reason);
      }

      return ret;
   }

   public String toString() {
      // Uses mUid, which is -1 for a profile that has not been decoded.
      return "UserProfile " + mUid + ": " + mLoginId;
   }

}
