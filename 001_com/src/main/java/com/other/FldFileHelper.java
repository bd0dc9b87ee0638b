/*
 * Reads and writes user field definitions as files named F<id>.fld in a bug manager's directory,
 * keeping one helper per context id. doLoad decodes a file and registers the field only when the
 * context's field configuration still has its name. storeFld takes a new id from the FCount
 * counter when the field has none. Load and store failures are reported and rethrown as
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class FldFileHelper extends FileHelper implements IFldStorageHelper {

	private static Hashtable instancesByContext = new Hashtable();
	
	private FldFileHelper(BugManager mngr) {
		super(mngr, ".fld");
	}

	public static FldFileHelper getInstance(BugManager mngr) {

		Integer contextId = new Integer(mngr.mContextId);
		if (instancesByContext.get(contextId) == null) {
			FldFileHelper helper = new FldFileHelper(mngr); 
			instancesByContext.put(contextId, helper);
		}
		
		FldFileHelper helper = (FldFileHelper) instancesByContext.get(contextId);
		// The cached helper is pointed at the manager passed in, so later calls use the newest
		// manager for that context.
		helper.mBugManager = mngr;

		return helper;
	}
	
  public void doLoad(long id, boolean bAttachments) throws SelroriaDataAccessException {
  	UserField fld = null;

   	fld = loadFld(id);
  	ConfigInfo fields = ContextManager.getConfigInfo(mBugManager.mContextId);

  	if (fields.getHashtable(ConfigInfo.FIELDS).get(fld.mName) != null) {
  		mBugManager.addField(fld);
  	}
  }
  
  public void doReset() {
  	mBugManager.resetFldList();
  }

	public UserField loadFld(long id) throws SelroriaDataAccessException {
		try {
			BufferedReader in = getBufferedReader("F"+ id + ".fld");
			UserField fld = new UserField(mBugManager.mContextId);
			fld.decodeFldInfo(in);
			in.close();
			return fld;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load " + id + ": Fld Data Access Exception");
		}
	}

	public void storeFld(UserField fld) throws SelroriaDataAccessException {
		storeFld(fld, null);
	}

	public void storeFld(UserField fld, String dir) throws SelroriaDataAccessException {
		try {
			// A negative id marks an unsaved field, and the counter value is narrowed to int.
			if (fld.mId < 0) {
				fld.mId = (int)mBugManager.getGenericId("FCount");
			}
			String fileName = "F" + fld.mId + ".fld";
			String directory = mBugManager.getBugDirectory();
			// A non-null dir replaces the manager's bug directory as the place the file is
			// written.
			if (dir != null) {
				directory = dir;
			}
			storeFile(directory, fileName, AttachmentDescriptor.getByteArray((fld.encodeFldInfo())));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + fld.mId+ ": Fld Data Access Exception");
		}
	}

	public void deleteFldData() throws Exception {
		deleteExtensionData();
		(new File(mBugManager.mBugDir, "FCount")).delete();
	}
	
}
