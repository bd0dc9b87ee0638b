/*
 * Reads, writes and deletes HierarchyStruct records as files named by a numeric id plus .hs, using
 * the file operations inherited from FileHelper. Instances come only from getInstance, which keeps
 * one helper per BugManager context id and rebinds it to the manager passed in on each call.
 * doLoad hands a structure read by loadHs to the BugManager. loadHs and storeHs pass any failure
 * to ExceptionHandler and then rethrow it as a SelroriaDataAccessException naming the id.
 */
package com.other;

import java.io.BufferedReader;
import java.util.Hashtable;

public class HsFileHelper extends FileHelper implements IHsStorageHelper {

  /**
   * Maps each Integer context id to its helper, shared by every BugManager in the process.
   */
  private static Hashtable instances = new Hashtable ();
  

  private HsFileHelper (BugManager mBugManager) {
    super (mBugManager, ".hs", "");
  }
  
  
  public static HsFileHelper getInstance (BugManager mBugManager ) {
    HsFileHelper returnHelper = null;
    Integer contextId = new Integer (mBugManager.mContextId);
    if (instances.get (contextId) == null ) {
      HsFileHelper newHandler = new HsFileHelper (mBugManager);
      instances.put (contextId, newHandler);
    }
    // The cached helper is given the caller's BugManager, so it always works with the manager from
    // the latest getInstance call for that context.
    returnHelper = (HsFileHelper) instances.get (contextId);
    returnHelper.mBugManager = mBugManager;
    return returnHelper;
  }



  
  
  public void doReset () {
    mBugManager.resetHsList ();
  }


  

  public void doLoad (long aBugId, boolean refresh)  throws SelroriaDataAccessException
  {
    HierarchyStruct  nHsStruct = loadHs (aBugId);
    mBugManager.addHierarchyStruct (nHsStruct);
  }

/**
 *  This method reads in a Hierarchy Structure from its file, given its id
 */
  public HierarchyStruct loadHs (long parentId) throws SelroriaDataAccessException 
  {
    try {
      // The file name is the id followed by .hs, the same form storeHs builds from mChildId, so id
      // 42 reads 42.hs.
      BufferedReader lBufferedReader = getBufferedReader (parentId + ".hs");
      HierarchyStruct nHsStruct = new HierarchyStruct ();
      nHsStruct.decodeHsInfo (lBufferedReader);
      lBufferedReader.close ();
      return nHsStruct;
    }
    catch (Exception e) {
      ExceptionHandler.handleException (e);
      throw new SelroriaDataAccessException ("Load " + parentId + ": Hs Data Access Exception");
    }
  }
  

/**
 *  This method stores the HierarchyStruct object to file
 */
  public void storeHs (HierarchyStruct aHierarchy) throws SelroriaDataAccessException {
    storeHs (aHierarchy,null);
  }


/**
 *  This method stores the HierarchyStruct object to file, optionally in the given folder
 */
  public void storeHs (HierarchyStruct aHierarchy, String storageFolder) throws SelroriaDataAccessException {
    try { 
      String nName = "" + aHierarchy.mChildId + ".hs";
      String lPath = mBugManager.getBugDirectory ();
      // A non-null storageFolder replaces the bug directory, while the file name stays the same.
      if (storageFolder != null)  lPath = storageFolder;
      storeFile (lPath, nName, AttachmentDescriptor.getByteArray(aHierarchy.encodeHsInfo()));
    }
    catch (Exception e) {
      ExceptionHandler.handleException (e);
      throw new SelroriaDataAccessException ("Store " + aHierarchy.mChildId + ": Hs Data Access Exception");
    }
  }


  public void deleteHs (long pChildId) throws Exception {
    String nName = "" + pChildId + ".hs";
    deleteFile (nName);
  }

  public void deleteHsData () throws Exception {
    super.deleteExtensionData ();
  }

}
