/*
 * Loads, stores and deletes report records through FileHelper as files named "r<id>.rs", with one
 * helper per context id. getInstance caches helpers in a static table keyed by the BugManager's
 * mContextId and re-points the cached helper at the BugManager passed in. doLoad reads one file
 * through loadRep and registers the result with the BugManager. storeRep gives reports without a
 * filename a new id from the "RepCount" counter before writing them.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class has all the report specific file calls
 */
public class RepFileHelper extends FileHelper implements IRepStorageHelper {
    /**
     * Shared by all callers in the process; entries are never removed here, so one helper lives
     * per context id.
     */
    private static Hashtable repInstances = new Hashtable();

    private RepFileHelper(BugManager bugManager) {
        super(bugManager, ".rs");
    }

    public static RepFileHelper getInstance(BugManager bugManager) {
        Integer key = new Integer(bugManager.mContextId);
        if (repInstances.get(key) == null) {
            RepFileHelper repFileHelper = new RepFileHelper(bugManager);
            repInstances.put(key, repFileHelper);
        }
        RepFileHelper repFileHelper = (RepFileHelper) repInstances.get(key);
        // Each call replaces the manager, so later file operations use whichever BugManager was
        // passed last for this context.
        repFileHelper.mBugManager = bugManager;//Update with the BugManager that was passed in
        return repFileHelper;
    }

    public void doReset() {
        //Reset reports of this context ID
        mBugManager.resetReportList();
    }

    public void doLoad(long repId, boolean partialup) throws IOException {
        ReportStruct report = loadRep(repId);
        mBugManager.addReport(report); // and set into bug manager
    }

    /**
     * Reads "r<id>.rs", for example "r42.rs" for id 42. Any failure is logged and rethrown as
     * SelroriaDataAccessException.
     */
    public ReportStruct loadRep(long repId) throws SelroriaDataAccessException {
        try{
            BufferedReader inFile = getBufferedReader("r" + repId + ".rs");
            ReportStruct newRep = new ReportStruct(mBugManager.mContextId);
            newRep.mFilename = "r" + repId + ".rs";
            newRep.decodeRepInfo(inFile);
            inFile.close();
            return newRep;
        }
        catch(Exception e){
            ExceptionHandler.handleException(e);
            throw(new SelroriaDataAccessException("Load "+repId+": Report Data Access Exception"));
        }
    }

    public void storeRep(ReportStruct newRep) throws SelroriaDataAccessException {
        storeRep(newRep, null);
    }

    //backUpDir, when given, replaces the bug directory as the target
    public void storeRep(ReportStruct newRep, String backUpDir) throws SelroriaDataAccessException {
        try {
            // A null filename marks a report never stored; it gets the next RepCount value, e.g.
            // 15 gives "r15.rs" and mReportId 15.
            if (newRep.mFilename == null) {
                long newRepId = mBugManager.getGenericId("RepCount");
                newRep.mFilename = "r" + newRepId + ".rs";
                newRep.mReportId = (int)newRepId;
            }
            String repDir = mBugManager.getBugDirectory();
            if (backUpDir != null) repDir = backUpDir;
            File outFile = new File(repDir,newRep.mFilename);
            byte[] fileToStore = AttachmentDescriptor.getByteArray(newRep.encodeRepInfo());
            storeFile(repDir, newRep.mFilename, fileToStore);
        }
        catch(Exception e){
            ExceptionHandler.handleException(e);
            throw(new SelroriaDataAccessException("Store "+newRep.mReportId+": Report Data Access Exception"));
        }
    }

    public void delete(long repId) throws Exception {
        deleteFile("r"+repId+".rs");
    }

    public void deleteReportData() throws Exception {
        deleteExtensionData();
        // Removes the id counter kept in mBugDir after the report files are deleted.
        File f = new File(mBugManager.mBugDir, "RepCount");
        f.delete();
    }
}
