/*
 * Stores each group in its own file, named 'G' plus the group id plus '.grp', holding the text
 * from Group.encodeGroupInfo. There is one helper per context id, kept in a static table.
 * loadGroup reads and decodes a file, and doLoad then decides whether the result is registered
 * with the bug manager, deleted or trashed. It decides from the context's configured group names
 * and any group already loaded under the same name. storeGroup assigns new ids from the 'GCount'
 * counter before writing.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

/**
 * The <code>GroupFileHelper</code> class provides a way to support the persistence of
 * <code>Groups</code> as a collection of files
 */
public class GroupFileHelper
    extends FileHelper
    implements IGroupStorageHelper {
    /**
     * Maps each context id, boxed as an Integer, to that context's single helper.
     */
    private static Hashtable instances = new Hashtable();

    private GroupFileHelper(BugManager _mBugManager) {
        super(_mBugManager, ".grp");
    }

    /**
     * Creates the helper the first time a context asks for one. Every call then rebinds it to the
     * BugManager passed in, so the latest caller's manager is the one used.
     */
    public static GroupFileHelper getInstance(BugManager _mBugManager) {
        Integer tempContextId = new Integer(_mBugManager.mContextId);

        if (GroupFileHelper.instances.get(tempContextId) == null) {
            GroupFileHelper newInstance = new GroupFileHelper(_mBugManager);
            GroupFileHelper.instances.put(tempContextId, newInstance);
        }

        GroupFileHelper instance = (GroupFileHelper) GroupFileHelper.instances.get(tempContextId);
        instance.mBugManager = _mBugManager;

        return instance;
    }

    public void doReset() {
        this.mBugManager.resetGroupList();
    }

    /**
     * Handles one group file during a load. A master list file is deleted rather than kept. A
     * group whose name is not among the configured groups is trashed, unless no groups are
     * configured at all; then it is only skipped. For a duplicate name with overwriteExistingOk
     * true, the group already loaded is kept. Otherwise the lower id is trashed and the higher
     * added: existing 7 and file 4 trashes 4 and re-adds 7, while existing 4 and file 7 trashes 4
     * and adds 7.
     */
    public void doLoad(long groupId,
                       boolean overwriteExistingOk) throws
        SelroriaDataAccessException {
        Group temp = loadGroup(groupId);
        Hashtable configGroupTable = ContextManager.getConfigInfo(this.mBugManager.mContextId).getHashtable(ConfigInfo.GROUPS);

        if (temp.mGroupName.equals(Group.MASTERGROUP)) {
            //remove Master List
            try {
                deleteGroup(temp.mGroupId);
            }
            catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
            return;
        }

        if (configGroupTable.get(temp.mGroupName) == null) {
            System.out.println("Track : " + temp.mContextId +
                               " Removing Deleted Group File : " + temp.mGroupId +
                               " - Name : " + temp.mGroupName );

            //trash the file, unless there are no groups configured at all
            try {
                if (configGroupTable.size() != 0) {
                    trashGroup(temp.mContextId, temp.mGroupId);
                }
            }
            catch (Exception e2) {
                ExceptionHandler.handleException(e2);
            }

            return;
        }
        else {
            Group existingGroup = this.mBugManager.getGroup(temp.mGroupName);

            if (existingGroup != null && overwriteExistingOk == true) {
                return;
            }

            if (existingGroup != null) {
                Group badGroup = existingGroup;
                String msg = "";

                // Swaps the two so that temp always holds the higher id and badGroup the lower
                // one.
                if (existingGroup.mGroupId > temp.mGroupId) {
                    badGroup = temp;
                    temp = existingGroup;
                    msg = " (incorrect order)";
                }

                try {//trash the file with the lower count
                    System.out.println("Track : " + badGroup.mContextId +
                                       " Removing Duplicate Group File : " + badGroup.mGroupId +
                                       " - Name : " + badGroup.mGroupName + msg);
                    trashGroup(badGroup.mContextId, badGroup.mGroupId);
                }
                catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
            this.mBugManager.addGroup(temp);
        }
    }

    /**
     * Method loads the fields, builds a group, and returns it
     */
    public Group loadGroup(long id) throws SelroriaDataAccessException {
        // The context id is set before decoding so that any Filter section is built for this
        // context. Any failure goes to ExceptionHandler and is then reported as a
        // SelroriaDataAccessException.
        try {
            BufferedReader reader = getBufferedReader("G" + id + ".grp");
            Group tempGroup = new Group();
            tempGroup.mContextId = this.mBugManager.mContextId;
            tempGroup.decodeGroupInfo(reader);
            reader.close();
            return tempGroup;
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        throw new SelroriaDataAccessException("Load " + id + ": Group Data Access Exception");
    }

    public void storeGroup(Group tempGroup) throws SelroriaDataAccessException {
        storeGroup(tempGroup, null);
    }

    /**
     * The master list is only registered with the bug manager and never written. A negative id,
     * such as the constructor's DEFAULTID, is replaced on the group object by the next 'GCount'
     * value before the file name is formed. A non-null directory replaces the bug directory.
     */
    public void storeGroup(Group tempGroup, String directory) throws SelroriaDataAccessException {
        if (tempGroup.mGroupName.equals(Group.MASTERGROUP)) {
            //double check that we're not trying to add Master List
            this.mBugManager.addGroup(tempGroup);
            return;
        }

        try {
            if (tempGroup.mGroupId < 0) {
                tempGroup.mGroupId = (int) this.mBugManager.getGenericId("GCount");
            }

            // Write data file for group object.
            String fileName = "G" + tempGroup.mGroupId + ".grp";
            String dir = this.mBugManager.getBugDirectory();

            if (directory != null) {
                dir = directory;
            }

            storeFile(dir, fileName, AttachmentDescriptor.getByteArray(tempGroup.encodeGroupInfo()));
            return;
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        throw new SelroriaDataAccessException("Store " + tempGroup.mGroupId +
                                           ": Group Data Access Exception");
    }

    /**
     * Hands the file to trashFile for the given context, whereas deleteGroup removes it through
     * deleteFile.
     */
    public void trashGroup(int contextId, long id) throws Exception {
        trashFile(contextId, "G" + id + ".grp");
    }

    public void deleteGroup(long id) throws Exception {
        deleteFile("G" + id + ".grp");
    }

    /**
     * Removes every file with this helper's extension, then the 'GCount' counter file in the bug
     * directory.
     */
    public void deleteGroupData() throws Exception {
        deleteExtensionData();
        File gCount = new File(this.mBugManager.mBugDir, "GCount");
        gCount.delete();
    }
}
