/*
 * Stores each dashboard component as a text file named <id>.dc in the dashboard subdirectory,
 * using the component's own encodeInfo and decodeInfo format, and loads components into
 * DashboardManager. One shared instance is created lazily on the bug manager of context 0;
 * getInstance does not use its argument. On load, the first line names the concrete class, which
 * is instantiated by reflection before the rest of the record is decoded.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class DashboardComponentFileHelper extends FileHelper implements IDashboardComponentStorageHelper {
	private static DashboardComponentFileHelper	instance				= null;

	private static String						componentFileExtension	= ".dc";
	public static String						DCCOUNT_FILE			= "DCCount";

	private DashboardComponentFileHelper () {
		super (ContextManager.getBugManager(0), componentFileExtension, "");
		this.mDir = mDir + DashboardManager.dirName;
	}

	public static DashboardComponentFileHelper getInstance (BugManager pBm) {
		if (instance == null) {
			instance = new DashboardComponentFileHelper ();
		}
		return instance;
	}

	public void doLoad (long pId, boolean pBt) throws SelroriaDataAccessException, IOException {
		DashboardComponent lDc = loadComponent (pId);
		DashboardManager.getInstance().addDashboardComponent(lDc);
	}

	public void doReset ()
	{
		DashboardManager.getInstance().resetDashboardComponents();
	}

	public void storeComponent (DashboardComponent pDc) throws SelroriaDataAccessException {
		storeComponent (pDc, null);
	}

	public void storeComponent (DashboardComponent pDc, String pDir) throws SelroriaDataAccessException {
		try {
			if (pDc.mId < 0) { // new, not set
				// New ids come from the generic counter kept in DCCOUNT_FILE, and the id is
				// written back into the component.
				pDc.mId = mBugManager.getGenericId(DCCOUNT_FILE);
			}
			String lDir = mBugManager.getBugDirectory() + DashboardManager.dirName;
			if (pDir != null) {
				// A caller-supplied directory replaces the default dashboard directory.
				lDir = pDir;
			}
			byte [] pBuffer = AttachmentDescriptor.getByteArray(pDc.encodeInfo());
			storeFile (lDir, pDc.mId + componentFileExtension, pBuffer);
		} catch (Exception e) {
			// Every failure is logged, then rethrown as a data access exception carrying the id.
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + pDc.mId + ": DashboardComponent Data Access Exception");
		}
	}

	public DashboardComponent loadComponent (long pId) throws SelroriaDataAccessException {
		try {
			BufferedReader lStream = getBufferedReader(pId + componentFileExtension);
			String lLine = lStream.readLine();
			String lClassStr = lLine;
			// The named class needs a public no-argument constructor. The id is taken from the
			// file name and set before decoding, because the record does not hold it.
			DashboardComponent lDc = (DashboardComponent) Class.forName (lClassStr).newInstance();
			lDc.mId = pId;
			lDc.decodeInfo(lStream);
			lStream.close();
			return lDc;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load " + pId + ": DashboardComponent Data Access Exception");
		}
	}

	public void delete (long pId) throws Exception {
		deleteFile (pId + componentFileExtension);
	}

	/**
	 * Removes every .dc file and the id counter file as well.
	 */
	public void deleteComponentData() throws Exception {
		deleteExtensionData();

		File l = new File(mBugManager.mBugDir, DCCOUNT_FILE);
		l.delete();

	}
}
