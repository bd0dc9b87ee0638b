/*
 * Stores filter definitions as F<id>.flt files in a bug manager's directory, with one cached
 * helper per context id. doLoad decodes a file and always adds the filter to the manager, unlike
 * the field helper, which checks the configuration first. storeFlt assigns an id from the FSCount
 * counter to a filter with a negative id. Loads or stores that fail are reported and rethrown as
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class FltFileHelper extends FileHelper implements IFltStorageHelper {

	private static Hashtable instancesByContext = new Hashtable();
	
  private FltFileHelper(BugManager bugMngr) {
  	super(bugMngr, ".flt");
	}
	
  public static FltFileHelper getInstance(BugManager mngr) {
  	Integer contextId = new Integer(mngr.mContextId);
  	
  	if (instancesByContext.get(contextId) == null) {
  		FltFileHelper helper = new FltFileHelper(mngr);
  		instancesByContext.put(contextId, helper);
  	}
  	FltFileHelper helper = (FltFileHelper) instancesByContext.get(contextId);
  	// Reusing the helper but replacing its manager keeps one instance per context while following
  	// the current manager.
  	helper.mBugManager = mngr;
  	
  	return helper;
  }
  
  public void doLoad(long id, boolean bAttachments) throws IOException {
  	FilterStruct filter = null;

  	filter = loadFlt(id);
    mBugManager.addFilter(filter);
  }
  
  public void doReset() {
  	mBugManager.resetFltList();
  } 
	
	public FilterStruct loadFlt(long id) throws SelroriaDataAccessException {
		BufferedReader in = null;
		try {
			in = getBufferedReader("F"+ id + ".flt");
			FilterStruct fs = new FilterStruct(mBugManager.mContextId);
			fs.decodeFltInfo(in);
			in.close();
			return fs;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Load " + id + ": Flt Data Access Exception");
		}
	}


	public void storeFlt(FilterStruct fs) throws SelroriaDataAccessException {
		storeFlt(fs, null);
	}
	
	public void storeFlt(FilterStruct fs, String dir) throws SelroriaDataAccessException {
		try {
			if (fs.mFilterId < 0) {
				fs.mFilterId = mBugManager.getGenericId("FSCount");
			}
			String fileName = "F" + fs.mFilterId + ".flt";
			String directory = mBugManager.getBugDirectory();
			if (dir != null) {
				directory = dir;
			}
			storeFile(directory, fileName, AttachmentDescriptor.getByteArray(fs.encodeFltInfo()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + fs.mFilterId + ": Flt Data Access Exception");
		}
	}
	
	/**
	 * Removes one filter's file. deleteFltData below works on the whole extension and also deletes
	 * the FSCount file.
	 */
	public void deleteFlt(long id) throws Exception {
		deleteFile("F" + id + ".flt");
	}

	public void deleteFltData() throws Exception {
		deleteExtensionData();
		(new File(mBugManager.mBugDir, "FSCount")).delete();
	}
	
}
