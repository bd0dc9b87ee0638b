/*
 * Persists per-user dashboard layouts as <id>.dash text files in the dashboard subdirectory and
 * loads them into DashboardManager, which indexes them by login id. It mirrors the component
 * helper: one lazily created instance bound to context 0's bug manager, ids drawn from the
 * DashCount counter when the struct's id is negative, and failures logged then rethrown as
 * SelroriaDataAccessException. Unlike component files, every file decodes into a plain
 * DashboardStruct, so no class-name line is read.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class DashboardFileHelper extends FileHelper implements IDashboardStorageHelper {
    private static DashboardFileHelper instance = null;

    private static String dashboardFileExtension = ".dash";
    public static String DASHCOUNT_FILE = "DashCount";

    private DashboardFileHelper() {
        super(ContextManager.getBugManager(0), dashboardFileExtension, "");
        this.mDir = mDir + DashboardManager.dirName;
    }

    public static DashboardFileHelper getInstance(BugManager pBm) {
        if (instance == null) {
            instance = new DashboardFileHelper();
        }
        return instance;
    }

    public void doLoad(long pId, boolean pBt)
            throws SelroriaDataAccessException, IOException {
        // Called once per stored id; the loaded struct replaces any dashboard already held for the
        // same login.
        DashboardStruct lDs = loadDashboard(pId);
        DashboardManager.getInstance().addDashboard(lDs);
    }

    public void doReset() {
        DashboardManager.getInstance().resetDashboards();
    }

    public void storeDashboard(DashboardStruct pDs) throws SelroriaDataAccessException {
        storeDashboard(pDs, null);
    }

    public void storeDashboard(DashboardStruct pDs, String pDir)
            throws SelroriaDataAccessException {
        try {
            if (pDs.mId < 0) { // new, not set
                // The new id is written back into the struct before encoding, so repeated stores
                // of the same struct reuse one file.
                pDs.mId = mBugManager.getGenericId(DASHCOUNT_FILE);
            }

            String lDir = mBugManager.getBugDirectory() + DashboardManager.dirName;
            if (pDir != null) {
                // A caller-supplied directory replaces the default dashboard directory.
                lDir = pDir;
            }

            byte[] pBuffer = AttachmentDescriptor.getByteArray(pDs.encodeInfo());

            storeFile(lDir, pDs.mId + dashboardFileExtension, pBuffer);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Store " + pDs.mId 
                  + ": Dashboard Data Access Exception");
        }
    }

    public DashboardStruct loadDashboard(long pId) throws SelroriaDataAccessException {
        try {
            BufferedReader lStream = getBufferedReader(pId + dashboardFileExtension);
            DashboardStruct lDs = new DashboardStruct();
            // The id comes from the file name, not the content, so it is set before decodeInfo
            // runs.
            lDs.mId = pId;
            lDs.decodeInfo(lStream);
            lStream.close();
            return lDs;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw new SelroriaDataAccessException("Load " + pId 
                  + ": Dashboard Data Access Exception");
        }
    }

    /**
     * Removes every .dash file and the DashCount counter file.
     */
    public void deleteDashboardData() throws Exception {
        deleteExtensionData();
        File l = new File(mBugManager.mBugDir, DASHCOUNT_FILE);
        l.delete();
    }

    public void delete(long pId) throws Exception {
        deleteFile(pId + dashboardFileExtension);
    }
}
