/*
 * Orders BugStruct records by a primary field key plus up to five earlier keys that act as
 * tie-breakers, each with its own reverse flag. addSortKey pushes the current primary into slot 0
 * of the secondary arrays and shifts older keys down, so a run of column picks builds a
 * multi-level sort. compare tries the primary, then slots 0 to 4, until a result is nonzero. Keys
 * that match MainMenu constants are built-in fields; other keys go to user-defined or
 * hookup-provided fields. serialize and load write and read the key state in the same line order.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class BugComparer implements Comparer, Cloneable {

    /**
     * Zero marks an empty secondary slot; compare and getSortKeys skip slots holding it.
     */
    public static int UNSET_SORT = 0;

    /**
     * Context passed to the UserProfile group and tag lookups in compareGroupsOrTags.
     */
    public int contextId = -1;
    private double primarySort; // primary sort key
    /**
     * Direction of the primary key; addSortKey toggles it when the primary is picked again and
     * saves it into reverseFlags[0] when the primary is displaced.
     */
    private boolean reverse = false;
    /**
     * Per-slot direction for sortKeys, kept index-aligned with sortKeys and groupFlags by
     * addSortKey.
     */
    private boolean[] reverseFlags =
    {true
        , true, true, true, true};
    /**
     * Secondary keys: slot 0 holds the most recently displaced primary and slot 4 the oldest; a
     * key shifted past slot 4 is dropped.
     */
    private double[] sortKeys =
    {UNSET_SORT
        , UNSET_SORT, UNSET_SORT, UNSET_SORT
        , UNSET_SORT};
    private boolean unusedFlag = false;
    /**
     * Chooses group names over tag strings when user-valued fields are compared.
     */
    private boolean useGroup = false;
    /**
     * Saved useGroup value for each slot, shifted alongside sortKeys.
     */
    private boolean[] groupFlags =
    {true
        , true, true, true, true};

    /**
     * Starts with the bug id as primary key, ascending, and no secondary keys.
     */
    public BugComparer(int aContextId) {
        contextId = aContextId;
        primarySort = MainMenu.ID.intValue();
    }

    public BugComparer(int aContextId, int aPrimarySort) {
        contextId = aContextId;
        primarySort = aPrimarySort;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setUseGroup(boolean useGroup) {
        this.useGroup = useGroup;
    }

    /**
     * Example: from primary ID, addSortKey(S) moves ID to slot 0 with the current reverse flag and
     * makes S primary; a second addSortKey(S) only flips reverse, so re-picking a column toggles
     * its direction.
     */
    public void addSortKey(double key) {
        if (primarySort == key) {
            reverse = !reverse;
        } else {
            // Copies from the end backwards so that no slot is overwritten before it has been
            // copied; the old slot 4 falls off.
            for (int i = 4; i > 0; i--) {
                sortKeys[i] = sortKeys[i - 1];
                reverseFlags[i] = reverseFlags[i - 1];
                groupFlags[i] = groupFlags[i - 1];
                // Blanks a shifted copy of the incoming key so it is not held both as primary and
                // as a secondary; slot 0 needs no check because it receives the old primary, which
                // differs from key.
                if (sortKeys[i] == key) {
                    sortKeys[i] = UNSET_SORT;
                }
            }
            // The displaced primary keeps its direction and group setting in slot 0; reverse
            // itself is left as is and now applies to the new primary key.
            sortKeys[0] = primarySort;
            reverseFlags[0] = reverse;
            groupFlags[0] = useGroup;
            primarySort = key;
        }
    }

    public double getPrimarySort() {
        return primarySort;
    }

    /**
     * Returns -1, 0 or 1 for one key, then negates it when rev is set. Built-in keys are matched
     * against MainMenu constant values, and any other key goes to compareCustomField.
     */
    private int compareField(Object src, Object dest, double key, boolean rev) {
        BugStruct b1 = (BugStruct) src;
        BugStruct b2 = (BugStruct) dest;
        int val = 0;

        // Extract the fields we are sorting on; default is MainMenu.ID
        if (key == MainMenu.ID.intValue()) {
            // Sort on a pre-defined system Bug field
            if (b1.mId < b2.mId)
                val = -1;
            else if (b1.mId == b2.mId)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.SUBJECT.intValue()) {
            // Both subjects are lower-cased first, so "abc" and "ABC" tie and the decision falls
            // to the next key.
            val = compareStrings(b1.mSubject.toLowerCase(), b2.mSubject.toLowerCase());
        } else if (key == MainMenu.ASSIGNEDTO.intValue()) {
            // Assignee, last modifier and submitter compare by group or tag text, chosen by
            // useGroup, not by raw user id.
            val = compareGroupsOrTags(b1.mCurrentAssignedTo, b2.mCurrentAssignedTo);
        } else if (key == MainMenu.LASTMODIFIEDBY.intValue()) {
            val = compareGroupsOrTags(b1.mLastModifiedBy, b2.mLastModifiedBy);
        } else if (key == MainMenu.DATELASTMODIFIED.intValue()) {
            long l1 = b1.mDateLastModified.getTime();
            long l2 = b2.mDateLastModified.getTime();
            if (l1 < l2)
                val = -1;
            else if (l1 == l2)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.STATUS.intValue()) {
            // Status, project, area, version and environment compare case-sensitively, with null
            // or empty values first.
            val = compareStrings(b1.mCurrentStatus, b2.mCurrentStatus);
        } else if (key == MainMenu.ENTEREDDATE.intValue()) {
            long l1 = b1.mDateEntered.getTime();
            long l2 = b2.mDateEntered.getTime();
            if (l1 < l2)
                val = -1;
            else if (l1 == l2)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.ENTEREDBY.intValue()) {
            val = compareGroupsOrTags(b1.mEnteredBy, b2.mEnteredBy);
        } else if (key == MainMenu.PROJECT.intValue()) {
            val = compareStrings(b1.mProject, b2.mProject);
        } else if (key == MainMenu.AREA.intValue()) {
            val = compareStrings(b1.mArea, b2.mArea);
        } else if (key == MainMenu.VERSION.intValue()) {
            val = compareStrings(b1.mVersion, b2.mVersion);
        } else if (key == MainMenu.ENVIRONMENT.intValue()) {
            val = compareStrings(b1.mEnvironment, b2.mEnvironment);
        } else if (key == MainMenu.PRIORITY.intValue()) {
            if (b1.mPriority < b2.mPriority)
                val = -1;
            else if (b1.mPriority == b2.mPriority)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.ELAPSEDTIME.intValue()) {
            // Elapsed time is obtained from BugManager.getElapsedTimeSeconds for each bug on every
            // comparison.
            long elapsed1 = BugManager.getElapsedTimeSeconds(b1);
            long elapsed2 = BugManager.getElapsedTimeSeconds(b2);
            if (elapsed1 < elapsed2)
                val = -1;
            else if (elapsed1 == elapsed2)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.RANK.intValue()) {
            double d1 = b1.getRank();
            double d2 = b2.getRank();
            if (d1 < d2)
                val = -1;
            else if (d1 == d2)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.REJECTEDCOUNT.intValue()) {
            if (b1.mRejectedCount < b2.mRejectedCount)
                val = -1;
            else if (b1.mRejectedCount == b2.mRejectedCount)
                val = 0;
            else
                val = 1;
        } else if (key == MainMenu.REQUESTEDDUEDATE.intValue()) {
            // A missing due or completion date counts as time 0, so it sorts before any set date
            // after the epoch.
            val = compareDates(b1.mRequestedDueDate, b2.mRequestedDueDate);
        } else if (key == MainMenu.ACTUALCOMPLETIONDATE.intValue()) {
            val = compareDates(b1.mActualCompletionDate, b2.mActualCompletionDate);
        } else if (key == MainMenu.ESTIMATEDHOURS.intValue()) {
            val = compareDoubles(b1.mEstimatedHours, b2.mEstimatedHours);
        } else if (key == MainMenu.ACTUALHOURS.intValue()) {
            val = compareDoubles(b1.mActualHours, b2.mActualHours);
        } else if (key == MainMenu.PERCENTCOMPLETE.intValue()) {
            val = compareDoubles(b1.mPercentComplete, b2.mPercentComplete);
        } else if (key == MainMenu.PARENT.intValue()) {
            val = compareDoubles(b1.mParent, b2.mParent);
        } else if (key == MainMenu.ATTACHMENTS.intValue()) {
            // Compares the lower-cased text that ModifyBug.getAttachText builds for each bug id
            // and context; the text is rebuilt on every comparison.
            val = compareStrings(
                ModifyBug.getAttachText("" + b1.mId, b1.mContextId).toLowerCase(),
                ModifyBug.getAttachText("" + b2.mId, b2.mContextId).toLowerCase());
        } else {
            val = compareCustomField(b1, b2, key);
        }
        // Negating 0 keeps it 0, so a tie still falls through to the next key in either direction.
        if (rev) {
            return -1 * val;
        }
        return val;
    }

    /**
     * Negative keys with ServerConstants.PASSIT set are sponsor fields read through a hookup;
     * otherwise key minus 100 selects a user field, for example key 103 selects field 3.
     */
    private int compareCustomField(BugStruct b1, BugStruct b2, double key) {
        BugManager bm = BugManager.getInstance(b1.mContextId);
        Object o1, o2;
        UserField uField = null;
        // If this is a sponsor specific key, get the value from the hookup class
        if (key < 0 && ServerConstants.PASSIT) {
            // One Request carries the field key into both hookup calls; sponsorVal is read right
            // after each call so the second call's value does not replace the first before it is
            // read.
            Request request = new Request();
            request.mCurrent.put("sponsorField", "" + key);
            HookupManager.getInstance().callHookup(
                "com.other.BugComparer.getSponsorVal", request, b1);
            o1 = request.mCurrent.get("sponsorVal");

            HookupManager.getInstance().callHookup(
                "com.other.BugComparer.getSponsorVal", request, b2);
            o2 = request.mCurrent.get("sponsorVal");
        } else {
            // Sort on a given User Defined Field
            uField = bm.getField(key - 100);
            // An unknown field id makes all bugs tie on this key, so compare moves on to the next
            // key.
            if(uField ==null ){
              return 0;  
            }
            // Type 11 fields supply their own ordering through customCompare.
            if (uField.mType == 11) {
                return uField.customCompare(b1, b2, key);
            }
            o1 = b1.getUserField(uField.mId);
            o2 = b2.getUserField(uField.mId);
        }
        // check for nulls
        if (o1 == null && o2 == null)
            return 0;
        // A missing value sorts before any present value.
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;

        // Only sponsor values reach here with uField null; they compare by their string form.
        if (uField == null) {
            return o1.toString().compareTo(o2.toString());
        }

        // Types 5, 4 and 12 compare numerically when both values parse as doubles: "9" against
        // "10" gives -1 here, where the string compare would give a positive result. Values that
        // do not parse fall through to the string compare.
        if (uField.mType == 5 || uField.mType == 4
                || uField.mType == 12) {
            try {
                Double d1 = Double.valueOf(o1.toString());
                Double d2 = Double.valueOf(o2.toString());
                return compareDoubles(d1.doubleValue(), d2.doubleValue());
            } catch (NumberFormatException nfe) {
                // Not numeric; fall back to a string compare
            };
        } else if (uField.mMultiSelect) {

            Vector v1 = null;
            Vector v2 = null;
            // A value that is not a Vector fails the cast and leaves the variable null; it is then
            // wrapped in a one-element Vector so both sides are lists.
            try {
                v1 = (Vector) o1;
            } catch (Exception e) {
            }
            try {
                v2 = (Vector) o2;
            } catch (Exception e) {
            }
            if (v1 == null) {
                v1 = new Vector();
                v1.addElement(o1);
            }
            if (v2 == null) {
                v2 = new Vector();
                v2.addElement(o2);
            }
            if (v1.size() != v2.size()) {
                return ("" + v1.size()).compareTo("" + v2.size());
            }
        } else if (uField.mType == 6) {
            // Type 6 values are passed as user ids to the group-or-tag comparison.
            return compareGroupsOrTags(o1.toString(), o2.toString());
        }
        // Equal-size multi-select lists, other types and non-numeric number fields compare by
        // their toString text.
        return o1.toString().compareTo(o2.toString());
    }

    /**
     * Null and the empty string are treated alike: two blanks tie and a blank sorts before any
     * non-blank; otherwise String.compareTo gives a case-sensitive order.
     */
    public static int compareStrings(String s1, String s2) {
        int ret = 0;
        if ((s1 == null || s1.equals("")) && (s2 == null || s2.equals(""))) {
            return 0;
        } else if (s1 == null || s1.equals("")) {
            return -1;
        } else if (s2 == null || s2.equals("")) {
            return 1;
        }
        ret = s1.compareTo(s2);
        return ret;
    }

    private int compareDoubles(double d1, double d2) {
        int ret = 0;
        if (d1 < d2)
            ret = -1;
        else if (d1 == d2)
            ret = 0;
        else
            ret = 1;
        return ret;
    }

    /**
     * A null date counts as 0 ms, so it ties with another null and sorts before any date after the
     * epoch.
     */
    public static int compareDates(Date date1, Date date2) {
        int ret = 0;
        long l1 = 0;
        if (date1 != null)
            l1 = date1.getTime();
        long l2 = 0;
        if (date2 != null)
            l2 = date2.getTime();
        if (l1 < l2)
            ret = -1;
        else if (l1 == l2)
            ret = 0;
        else
            ret = 1;
        return ret;
    }

    /**
     * Returns the primary key first, then each set secondary key from slot 0 to 4, as Double
     * objects.
     */
    public Vector getSortKeys() {
        Vector ret = new Vector();
        ret.addElement(new Double(primarySort));
        for (int i = 0; i < sortKeys.length; i++) {
            if (sortKeys[i] != UNSET_SORT) {
                ret.addElement(new Double(sortKeys[i]));
            }
        }
        return ret;
    }

    /**
     * Example: with primary Status and slot 0 Priority, two bugs with equal status are ordered by
     * Priority; slots are tried in order only while the result is still 0, and unset slots are
     * skipped.
     */
    public int compare(Object src, Object dest) {
        int sortOrder = compareField(src, dest, primarySort, reverse);
        for (int i = 0; sortOrder == 0 && i < 5; i++) {
            if (sortKeys[i] != UNSET_SORT) {
                sortOrder = compareField(src, dest, sortKeys[i], reverseFlags[i]);
            }
        }

        return sortOrder;
    }

    /**
     * With useGroup set, users compare by the group UserProfile reports for each id in this
     * context; otherwise by their tag strings. Either way compareStrings puts blanks first.
     */
    private int compareGroupsOrTags(String s1, String s2) {
        if (useGroup) {
            return compareStrings(UserProfile.getGroupForUserId(s1, contextId), UserProfile
                    .getGroupForUserId(s2, contextId));
        }
        return compareStrings(UserProfile.getTagString(s1, contextId), UserProfile.getTagString(
            s2, contextId));
    }

    /**
     * Equal when the primary key, its direction and all five slot keys and flags match.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BugComparer)) {
            return false;
        }
        BugComparer bc = (BugComparer) o;

        for (int i = 0; i < 5; i++) {
            if (bc.sortKeys[i] != sortKeys[i]) {
                return false;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (bc.reverseFlags[i] != reverseFlags[i]) {
                return false;
            }
        }

        if (primarySort != bc.primarySort) {
            return false;
        }

        if (reverse != bc.reverse) {
            return false;
        }
        return true;
    }

    /**
     * Uses only fields that equals checks, so equal comparers hash alike. Example: primary 5, slot
     * 0 key 1 and the other slots 0 give 5 + 1*10 = 15, and the shift doubles that to 30 when
     * reverse is set.
     */
    public int hashCode() {
        int ret = (int) (0 + primarySort);

        for (int i = 0; i < 5; i++) {
            ret = (int) (ret + (sortKeys[i] * (i + 10)));
        }
        // Account for reverse order
        if (reverse) {
            ret = ret << 1;
        }
        return ret;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("");
        // Lists secondary keys from the oldest slot to the newest, then the primary last, one
        // "sort:" line each; only keys above 0 are shown, so negative sponsor keys do not appear.
        for (int i = 4; i >= 0; i--) {
            if (sortKeys[i] > 0) {
                sb.append("sort: " + sortKeys[i] + "\n");
            }
        }
        if (primarySort > 0) {
            sb.append("sort: " + primarySort + "\n");
        }

        if (reverse) {
            sb.append("reverse: \n");
        }

        return sb.toString();
    }

    /**
     * Writes 12 lines: the primary key, reverse, then a key and flag for each of the 5 slots; load
     * reads them back in exactly this order.
     */
    public String serialize() {
        StringBuffer sb = new StringBuffer();
        sb.append(primarySort);
        sb.append("\n" + reverse);
        for (int i = 0; i < sortKeys.length; i++) {
            sb.append("\n" + sortKeys[i]);
            sb.append("\n" + reverseFlags[i]);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Reads the layout written by serialize. A non-numeric key line throws NumberFormatException,
     * and any flag line other than "true", ignoring case, reads as false.
     */
    public void load(BufferedReader br) throws IOException {
        primarySort = Double.parseDouble(br.readLine());
        reverse = Boolean.valueOf(br.readLine()).booleanValue();

        for (int i = 0; i < 5; i++) {
            sortKeys[i] = Double.parseDouble(br.readLine());
            reverseFlags[i] = Boolean.valueOf(br.readLine()).booleanValue();
        }
    }

    /**
     * Builds the copy through the constructor, so it gets its own arrays from the field
     * initializers; changing the copy's keys, as runSelfTest does, leaves the original untouched.
     */
    public Object clone() throws CloneNotSupportedException {
        BugComparer attr = new BugComparer(contextId);
        attr.primarySort = primarySort;
        attr.reverse = reverse;
        for (int i = 0; i < 5; i++) {
            attr.sortKeys[i] = sortKeys[i];
            attr.reverseFlags[i] = reverseFlags[i];
        }
        return attr;
    }

    /**
     * Prints two comparers, and whether they are equal, before and after the clone gets an extra
     * key; any exception goes to ExceptionHandler.
     */
    public static void runSelfTest(String args[]) {

        try {

            BugComparer bc = new BugComparer(0);
            bc.setReverse(true);
            bc.addSortKey(1);
            // The repeated key is already primary by now, so this call takes the toggle path
            // instead of adding a slot.
            bc.addSortKey(1);
            bc.addSortKey(5);
            bc.addSortKey(5);
            bc.addSortKey(1);
            BugComparer bc2 = (BugComparer) bc.clone();
            System.err.println("BC: " + bc + "BC2:" + bc2 + " " + bc.equals(bc2));
            bc2.addSortKey(5);
            System.err.println("BC: " + bc + "BC2:" + bc2 + " " + bc.equals(bc2));

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

}
