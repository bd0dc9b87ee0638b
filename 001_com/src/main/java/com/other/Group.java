/*
 * Holds one user group's access settings (its project and group lists, a set of boolean permission
 * flags, an optional security filter and a parent id) and converts them to and from a line-based
 * text form. decodeGroupInfo reads the layout that encodeGroupInfo writes: id, name, two bracketed
 * lists, one line per set flag, then optional filter, parent and test-spec lines. Static helpers
 * take vectors of groups or group names and combine them, for example into a union of projects or
 * users, where a null from any member makes the combined result null. getFilter and getProjectSet
 * choose between the group's own filter and its project list, and
 * mSecurityFilterUsesProjectsVisible decides which one wins.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Group {
    /**
     * Project entries read from the first bracketed list. getProjectSet and getFilter hand out
     * clones of it, except where getFilter assigns it to the decoded filter directly.
     */
    public Vector mProjectList;
    public Vector mGroupList;
    public String mGroupName;
    public int mGroupId;
    public int mContextId;
    /**
     * These sentinel ids are all negative. storeGroup treats any id below zero, including
     * DEFAULTID, as needing a fresh id from the counter.
     */
    public static int DEFAULTID = -1;
    public static int NOGROUPID = -2;
    public static int WFSHOWID = -3;
    public static String MASTERGROUP = "Master List";
    /**
     * Name given to the placeholder built by getNoGroup, paired with NOGROUPID.
     */
    public static String NOGROUP = "XXXNOGROUPXXX";
    public boolean mCanSeeInternal;
    public boolean mShowGroupInNotifyList;
    public FilterStruct mFilter;
    public boolean mSecurityFilterUsesProjectsVisible;
    public boolean mCannotCreateNew;
    public boolean mNormalBulkUpdate;
    public boolean mReadonly;
    public boolean mSecurityBypassAssignedTo;
    public boolean mSecurityBypassEnteredBy;
    public boolean mSecurityBypassNotifyList;
    public boolean mSecurityBypassAssignedToGroup;
    public boolean mSecurityBypassEnteredByGroup;
    public boolean mDisableUserInfo;
    public boolean mDisableEmailPrefs;
    public boolean mDisableUserPrefs;
    public boolean mDisableColPrefs;
    /**
     * Written out only when above zero, so the default -1 never appears in the encoded text.
     */
    public int mParentId;
    public Vector mTestSpecProjectList;
    
    /**
     * Starts with no name, the DEFAULTID id, a context id of -1, permissive defaults (internal
     * items visible, shown in notify lists, every restriction and bypass off) and empty lists.
     * encodeGroupInfo writes a flag line only when the flag differs from these defaults.
     */
    public Group() {
        mGroupName = null;
        mCanSeeInternal = true;
        mShowGroupInNotifyList = true;
        mFilter = null;
        mSecurityFilterUsesProjectsVisible = false;
        mCannotCreateNew = false;
        mNormalBulkUpdate = false;
        mReadonly = false;
        mSecurityBypassAssignedTo = false;
        mSecurityBypassEnteredBy = false;
        mSecurityBypassNotifyList = false;
        mSecurityBypassAssignedToGroup = false;
        mSecurityBypassEnteredByGroup = false;
        mDisableUserInfo = false;
        mDisableEmailPrefs = false;
        mDisableUserPrefs = false;
        mDisableColPrefs = false;
        mParentId = -1;
        mGroupId = Group.DEFAULTID;
        mContextId = -1;
        mProjectList = new Vector();
        mGroupList = new Vector();
        mTestSpecProjectList = new Vector();
    }
    
    /**
     * Builds a new placeholder on each call with NOGROUPID and the NOGROUP name. Nothing is
     * cached, so each caller gets its own object.
     */
    public static Group getNoGroup() {
        final Group nogroup = new Group();
        nogroup.mGroupId = Group.NOGROUPID;
        nogroup.mGroupName = Group.NOGROUP;
        return nogroup;
    }
    
    /**
     * Builds a new master group with the DEFAULTID id. getProjectSet and getGroupSet return null
     * for it, and getUserSetForGroups returns null for any set that contains it.
     */
    public static Group getMasterGroup() {
        final Group mastergroup = new Group();
        mastergroup.mGroupId = Group.DEFAULTID;
        mastergroup.mGroupName = Group.MASTERGROUP;
        return mastergroup;
    }
    
    /**
     * Expects text written by encodeGroupInfo and reads to the end of the stream. mContextId must
     * already be set, because a Filter line builds its FilterStruct with it. If the first line is
     * not an integer, a NumberFormatException escapes.
     */
    public void decodeGroupInfo(final BufferedReader reader) throws IOException {
        this.mGroupId = new Integer(reader.readLine());
        this.mGroupName = reader.readLine();
        // Consumes the '[' that opens the project list, so the loop's own first read gets the
        // first entry. A list ends at ']' or at the end of the stream.
        String temp = reader.readLine();
        for (temp = reader.readLine(); temp != null && !temp.equals("]"); temp = reader.readLine()) {
            this.mProjectList.addElement(temp);
        }
        // Skips the '[' of the group list, which follows the ']' just consumed.
        temp = reader.readLine();
        for (temp = reader.readLine(); temp != null && !temp.equals("]"); temp = reader.readLine()) {
            this.mGroupList.addElement(temp);
        }
        // The remaining lines are matched by substring, and the first matching test wins, so a
        // line sets at most one flag. Lines that match nothing are ignored, such as the blank line
        // that encodeGroupInfo puts before the filter.
        while ((temp = reader.readLine()) != null) {
            if (temp.indexOf("CanSeeInternalFalse") >= 0) {
                this.mCanSeeInternal = false;
            }
            else if (temp.indexOf("ShowGroupInNotifyListFalse") >= 0) {
                this.mShowGroupInNotifyList = false;
            }
            else if (temp.indexOf("CannotCreateNew") >= 0) {
                this.mCannotCreateNew = true;
            }
            else if (temp.indexOf("NormalBulkUpdate") >= 0) {
                this.mNormalBulkUpdate = true;
            }
            else if (temp.indexOf("Readonly") >= 0) {
                this.mReadonly = true;
            }
            else if (temp.indexOf("SecurityFilterUsesProjectsVisible") >= 0) {
                this.mSecurityFilterUsesProjectsVisible = true;
            }
            else if (temp.indexOf("SecurityBypassAssignedToGroup") >= 0) {
                this.mSecurityBypassAssignedToGroup = true;
            }
            else if (temp.indexOf("SecurityBypassEnteredByGroup") >= 0) {
                this.mSecurityBypassEnteredByGroup = true;
            }
            else if (temp.indexOf("SecurityBypassAssignedTo") >= 0) {
                this.mSecurityBypassAssignedTo = true;
            }
            else if (temp.indexOf("SecurityBypassEnteredBy") >= 0) {
                this.mSecurityBypassEnteredBy = true;
            }
            else if (temp.indexOf("SecurityBypassNotifyList") >= 0) {
                this.mSecurityBypassNotifyList = true;
            }
            else if (temp.indexOf("DisableUserPrefs") >= 0) {
                this.mDisableUserPrefs = true;
            }
            else if (temp.indexOf("DisableUserInfo") >= 0) {
                this.mDisableUserInfo = true;
            }
            else if (temp.indexOf("DisableColPrefs") >= 0) {
                this.mDisableColPrefs = true;
            }
            else if (temp.indexOf("DisableEmailPrefs") >= 0) {
                this.mDisableEmailPrefs = true;
            }
            else if (temp.indexOf("Filter: ") == 0) {
                this.mFilter = new FilterStruct(this.mContextId);
                this.mFilter.decodeFltInfo(reader);
            }
            else if (temp.indexOf("ParentId: ") >= 0) {
                // Skips the 10 characters of 'ParentId: ', so 'ParentId: 12' gives 12.
                this.mParentId = new Integer(temp.substring(10));
            }
            else {
                if (temp.indexOf("TestSpecProjectList: ") != 0) {
                    continue;
                }
                // Keeps the text after the 21-character prefix 'TestSpecProjectList: ', one entry
                // per line.
                this.mTestSpecProjectList.addElement(temp.substring(21));
            }
        }
    }
    
    /**
     * Writes the layout that decodeGroupInfo reads, with CRLF line ends: id, name, '[', projects,
     * ']', '[', groups, ']', then one line per flag that differs from the constructor default.
     */
    public String encodeGroupInfo() throws IOException {
        final StringBuffer tempStringBuf = new StringBuffer();
        tempStringBuf.append(this.mGroupId + "\r\n");
        tempStringBuf.append(this.mGroupName + "\r\n[\r\n");
        for (int i = 0; i < this.mProjectList.size(); ++i) {
            tempStringBuf.append(this.mProjectList.elementAt(i) + "\r\n");
        }
        tempStringBuf.append("]\r\n[\r\n");
        for (int i = 0; i < this.mGroupList.size(); ++i) {
            tempStringBuf.append(this.mGroupList.elementAt(i) + "\r\n");
        }
        tempStringBuf.append("]\r\n");
        if (!this.mCanSeeInternal) {
            tempStringBuf.append("CanSeeInternalFalse\r\n");
        }
        if (!this.mShowGroupInNotifyList) {
            tempStringBuf.append("ShowGroupInNotifyListFalse\r\n");
        }
        if (this.mCannotCreateNew) {
            tempStringBuf.append("CannotCreateNew\r\n");
        }
        if (this.mNormalBulkUpdate) {
            tempStringBuf.append("NormalBulkUpdate\r\n");
        }
        if (this.mReadonly) {
            tempStringBuf.append("Readonly\r\n");
        }
        if (this.mSecurityFilterUsesProjectsVisible) {
            tempStringBuf.append("SecurityFilterUsesProjectsVisible\r\n");
        }
        if (this.mSecurityBypassAssignedTo) {
            tempStringBuf.append("SecurityBypassAssignedTo\r\n");
        }
        if (this.mSecurityBypassEnteredBy) {
            tempStringBuf.append("SecurityBypassEnteredBy\r\n");
        }
        if (this.mSecurityBypassNotifyList) {
            tempStringBuf.append("SecurityBypassNotifyList\r\n");
        }
        if (this.mSecurityBypassAssignedToGroup) {
            tempStringBuf.append("SecurityBypassAssignedToGroup\r\n");
        }
        if (this.mSecurityBypassEnteredByGroup) {
            tempStringBuf.append("SecurityBypassEnteredByGroup\r\n");
        }
        if (this.mDisableUserPrefs) {
            tempStringBuf.append("DisableUserPrefs\r\n");
        }
        if (this.mDisableUserInfo) {
            tempStringBuf.append("DisableUserInfo\r\n");
        }
        if (this.mDisableColPrefs) {
            tempStringBuf.append("DisableColPrefs\r\n");
        }
        if (this.mDisableEmailPrefs) {
            tempStringBuf.append("DisableEmailPrefs\r\n");
        }
        if (this.mFilter != null) {
            // The leading newline puts a blank line before 'Filter: start', and the decoder skips
            // it. The filter body comes from encodeFltInfo and is followed by a break marker line.
            tempStringBuf.append("\nFilter: start\r\n");
            tempStringBuf.append(this.mFilter.encodeFltInfo());
            tempStringBuf.append("<-- BREAK -- filter ends -->\r\n");
        }
        if (this.mParentId > 0) {
            tempStringBuf.append("ParentId: " + this.mParentId + "\r\n");
        }
        // Writes one prefixed line per entry, which the TestSpecProjectList branch of
        // decodeGroupInfo reads back.
        if (this.mTestSpecProjectList != null) {
            final Enumeration e = this.mTestSpecProjectList.elements();
            while (e.hasMoreElements()) {
                tempStringBuf.append("TestSpecProjectList: " + e.nextElement() + "\r\n");
            }
        }
        return tempStringBuf.toString();
    }
    
    /**
     * Builds the union of getProjectSet over all groups, keeping first-seen order and dropping
     * duplicates: [A,B] and [B,C] give [A,B,C]. If any group's set is null, the whole result is
     * null at once, even when earlier groups had projects. An empty groupset gives an empty
     * vector, not null.
     */
    public static Vector getProjectSetForGroups(final Vector groupset) {
        final Vector projset = new Vector();
        for (final Enumeration e = groupset.elements(); e.hasMoreElements(); ) {
            final Group theGroup = (Group)e.nextElement();
            final Vector groupprojectset = theGroup.getProjectSet();
            if (groupprojectset == null) {
                return null;
            }
            for (final Enumeration e2 = groupprojectset.elements(); e2.hasMoreElements(); ) {
                final Object groupproject = e2.nextElement();
                if (!projset.contains(groupproject)) {
                    projset.addElement(groupproject);
                }
            }
        }
        return projset;
    }
    
    public Vector getProjectSet() {
        // With a filter and mSecurityFilterUsesProjectsVisible off, the filter's own project
        // vector is returned rather than a copy. An empty vector becomes null, and a null one
        // stays null.
        if (this.mFilter != null && !this.mSecurityFilterUsesProjectsVisible) {
            if (this.mFilter.mProject != null && this.mFilter.mProject.isEmpty()) {
                return null;
            }
            return this.mFilter.mProject;
        }
        else {
            // The master group or an empty project list gives null. Anything else gets a clone, so
            // callers can change it without touching mProjectList.
            if (Group.DEFAULTID == this.mGroupId || this.mProjectList == null || this.mProjectList.size() == 0) {
                return null;
            }
            return (Vector)this.mProjectList.clone();
        }
    }
    
    public static Vector getUserSetForGroups(final Vector groupset, final Request request) {
        // In PASSIT mode the registered hookup does the work, and the answer is whatever it left
        // under 'PassitGroupSet' in request.mCurrent.
        if (ServerConstants.PASSIT) {
            HookupManager.getInstance().callHookup("com.other.Group.getUserSetForGroups", request, groupset);
            return (Vector)request.mCurrent.get("PassitGroupSet");
        }
        for (final Enumeration e = groupset.elements(); e.hasMoreElements(); ) {
            final Group theGroup = (Group)e.nextElement();
            // Any master-list group in the set means no user restriction is computed, and null is
            // returned.
            if (theGroup.mGroupId == Group.DEFAULTID) {
                return null;
            }
        }
        final BugManager bmgr = ContextManager.getBugManager(request);
        final Vector userset = bmgr.getUsersForGroups(groupset);
        // The requester's own login is appended when the groups' users do not already include it.
        if (!userset.contains(request.getAttribute("login"))) {
            userset.addElement(request.getAttribute("login"));
        }
        return userset;
    }
    
    /**
     * Applies the same union rule as getProjectSetForGroups to getGroupSet: any null member set
     * makes the whole result null.
     */
    public static Vector getGroupSetForGroups(final Vector groupset) {
        final Vector setofgroups = new Vector();
        for (final Enumeration e = groupset.elements(); e.hasMoreElements(); ) {
            final Group theGroup = (Group)e.nextElement();
            final Vector groups = theGroup.getGroupSet();
            if (groups == null) {
                return null;
            }
            for (final Enumeration e2 = groups.elements(); e2.hasMoreElements(); ) {
                final Object agroup = e2.nextElement();
                if (!setofgroups.contains(agroup)) {
                    setofgroups.addElement(agroup);
                }
            }
        }
        return setofgroups;
    }
    
    public Vector getGroupSet() {
        if (Group.DEFAULTID == this.mGroupId || this.mGroupList == null || this.mGroupList.size() == 0) {
            return null;
        }
        return (Vector)this.mGroupList.clone();
    }
    
    /**
     * Resolves each name through the request's bug manager. Unknown names are dropped silently,
     * and a null name vector gives an empty vector, never null.
     */
    public static Vector getGroupsFromGroupNames(final Request request, final Vector groupnames) {
        final Vector groups = new Vector();
        if (groupnames == null) {
            return groups;
        }
        for (final Enumeration e = groupnames.elements(); e.hasMoreElements(); ) {
            final String name = (String)e.nextElement();
            final Group thegroup = ContextManager.getBugManager(request).getGroup(name);
            if (thegroup != null) {
                groups.addElement(thegroup);
            }
        }
        return groups;
    }
    
    /**
     * Returns true as soon as one resolved group lacks mCannotCreateNew, so one permitting group
     * outweighs any number of restricted ones. If no names resolve, the answer is false.
     */
    public static boolean groupsCanCreateNewIssues(final Request request, final Vector groupnames) {
        final Vector groups = getGroupsFromGroupNames(request, groupnames);
        for (final Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            final Group group = (Group)e.nextElement();
            if (!group.mCannotCreateNew) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Although the parameter is called groupnames, each element is cast to Group, so the vector
     * must hold Group objects or a ClassCastException follows. Returns true if any one is
     * read-only, and false for null or empty input.
     */
    public static boolean memberOfReadonlyGroup(final Vector groupnames) {
        if (groupnames == null || groupnames.isEmpty()) {
            return false;
        }
        for (final Enumeration e = groupnames.elements(); e.hasMoreElements(); ) {
            final Group group = (Group)e.nextElement();
            if (group.mReadonly) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * This overload checks the mReadonly flag of each filter in the set's security filter vector.
     * A null set or an empty vector gives false.
     */
    public static boolean memberOfReadonlyGroup(final SetDefinition set) {
        if (set == null || set.mSecFilterVector == null || set.mSecFilterVector.isEmpty()) {
            return false;
        }
        for (final Enumeration e = set.mSecFilterVector.elements(); e.hasMoreElements(); ) {
            final FilterStruct filter = (FilterStruct)e.nextElement();
            if (filter.mReadonly) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if any resolved group has mNormalBulkUpdate, and false when no groups resolve.
     */
    public static boolean groupsNormalBulkUpdate(final Request request, final Vector groupnames) {
        final Vector groups = getGroupsFromGroupNames(request, groupnames);
        for (final Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            final Group group = (Group)e.nextElement();
            if (group.mNormalBulkUpdate) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * With mFilter set, the filter stored under its id in this context's bug manager is preferred
     * over the decoded copy. Either way, mReadonly is copied onto the filter, and with
     * mSecurityFilterUsesProjectsVisible its projects are replaced by this group's project list.
     * Without mFilter, a filter is built from the project list alone, or an empty read-only filter
     * is built when there are no projects but the group is read-only. A group with neither gets
     * null.
     */
    public FilterStruct getFilter() {
        if (this.mFilter != null) {
            final BugManager bmgr = BugManager.getInstance(this.mContextId);
            final FilterStruct theFilter = bmgr.getFilter(this.mFilter.mFilterId);
            if (theFilter != null) {
                if (this.mSecurityFilterUsesProjectsVisible) {
                    theFilter.mProject = (Vector)this.mProjectList.clone();
                }
                theFilter.mReadonly = this.mReadonly;
                return theFilter;
            }
            if (this.mSecurityFilterUsesProjectsVisible) {
                // Unlike the branch above, this assigns mProjectList itself rather than a clone,
                // so the two objects share one vector.
                this.mFilter.mProject = this.mProjectList;
            }
            this.mFilter.mReadonly = this.mReadonly;
            return this.mFilter;
        }
        else {
            if (this.mProjectList == null || this.mProjectList.size() == 0) {
                if (this.mReadonly) {
                    final FilterStruct filter = new FilterStruct(this.mContextId, false);
                    filter.mReadonly = true;
                    return filter;
                }
                return null;
            }
            else {
                final FilterStruct filter = new FilterStruct(this.mContextId, false);
                filter.mProject = (Vector)this.mProjectList.clone();
                filter.mReadonly = this.mReadonly;
                return filter;
            }
        }
    }
    
    /**
     * Looks up the bug manager by this group's own mContextId, so the context id must be set, as
     * loadGroup does.
     */
    public Vector getUsers() {
        final BugManager bmgr = ContextManager.getBugManager(this.mContextId);
        return bmgr.getUsersInGroup(this);
    }
    
    public String toString() {
        return "Group " + this.mGroupId + ": " + this.mGroupName;
    }
}
