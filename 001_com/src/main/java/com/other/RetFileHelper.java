/*
 * Loads, stores and deletes return messages as files named "rm<id>.ret", with one helper per
 * context id kept in a static table. getInstance creates the helper on first use for a
 * BugManager's mContextId and on each call re-points it at the BugManager passed in. doLoad reads
 * a file through loadRet and hands the ReturnMessage to the BugManager. storeRet gives unsaved
 * messages an id from the "RMCount" counter before writing them with storeFile.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

/**
 * This class loads / stores ReturnMessages to file
 */
public class RetFileHelper extends FileHelper implements IRetStorageHelper {


    /**
     * Keyed by Integer context id; entries persist for the life of the class, shared across all
     * callers.
     */
    private static Hashtable retInstances = new Hashtable();

    private RetFileHelper(BugManager bugManager) {
        super(bugManager, ".ret", "rm");
    }

    public static RetFileHelper getInstance(BugManager bugManager) {
        Integer key = new Integer(bugManager.mContextId);
        if (retInstances.get(key) == null) {
            RetFileHelper retFileHelper = new RetFileHelper(bugManager);
            retInstances.put(key, retFileHelper);
        }

        RetFileHelper retFileHelper = (RetFileHelper) retInstances.get(key);
        // Later loads and stores use this BugManager for ids, directories and registration of
        // loaded messages.
        retFileHelper.mBugManager = bugManager; //Update with the BugManager that was passed in
        return retFileHelper;
    }

    public void doReset() {
        //Reset Return Messages of this context ID
        mBugManager.resetReturnMessageList();
    }

    public void doLoad(long retId, boolean partialup) throws SelroriaDataAccessException {
        ReturnMessage ret = loadRet(retId);
        mBugManager.addReturnMessage(ret); // and set into bug manager
    }

    /**
     * Reads "rm<id>.ret", for example "rm7.ret". Any failure is logged and rethrown as
     * SelroriaDataAccessException.
     */
    public ReturnMessage loadRet(long retId) throws SelroriaDataAccessException {
        try{
            BufferedReader inFile = getBufferedReader("rm" + retId + ".ret");
            ReturnMessage newRet = new ReturnMessage();
            newRet.mFilename = "rm" + retId + ".ret";
            // decodeRetInfo replaces mId with the id read from the file's first line.
            newRet.decodeRetInfo(inFile);
            inFile.close();
            return newRet;
        }
        catch(Exception e){
            ExceptionHandler.handleException(e);
            throw(new SelroriaDataAccessException("Load "+retId+": Ret Data Access Exception"));
        }
    }

    public void storeRet(ReturnMessage newRet) throws SelroriaDataAccessException {
        storeRet(newRet, null);
    }

    //backUpDir, when given, replaces the bug directory as the target
    public void storeRet(ReturnMessage newRet, String backUpDir) throws SelroriaDataAccessException {
        try {
            // A null filename means the message was never stored; an RMCount value of 8 gives
            // "rm8.ret" and mId 8.
            if (newRet.mFilename == null) {
                long newRetId = mBugManager.getGenericId("RMCount");
                newRet.mFilename = "rm" + newRetId + ".ret";
                newRet.mId = (int)newRetId;
            }
            
            String retDir = mBugManager.getBugDirectory();
            if (backUpDir != null) retDir = backUpDir;
            File outFile = new File(retDir,newRet.mFilename);
            byte[] fileToStore =  AttachmentDescriptor.getByteArray(newRet.encodeRetInfo());
            storeFile(retDir, newRet.mFilename, fileToStore);
        }
        catch(Exception e){
            ExceptionHandler.handleException(e);
            throw(new SelroriaDataAccessException("Store "+newRet.mId+": Ret Data Access Exception"));
        }
    }

    public void deleteRetData() throws Exception {
        deleteExtensionData();
        // Removes the id counter kept in mBugDir after the .ret files are deleted.
        File f = new File(mBugManager.mBugDir, "RMCount");
        f.delete();
    }
}
