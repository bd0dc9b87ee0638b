package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * There is one helper per context, storing workflows as .wf files.
 */
public class WfFileHelper extends FileHelper implements IWfStorageHelper {
  private static Hashtable instances = new Hashtable();

  /**
   * @return the WfFileHelper instance associated with<br>
   * input BugManager
   */
  public static WfFileHelper getInstance(BugManager bm) {
    // Instances are keyed by context id. mBugManager is replaced on every call, so the most recent
    // caller's manager is used.
    Integer key = new Integer(bm.mContextId);
    if (instances.get(key) == null) {
      WfFileHelper wfDrdaHelper = new WfFileHelper(bm);
      instances.put(key, wfDrdaHelper);
    }
    WfFileHelper result = (WfFileHelper)instances.get(key);
    result.mBugManager = bm;
    return result;
  }

  
  /**
   * private constructor to ensure singleton
   */
  private WfFileHelper (BugManager bm) {
    super(bm, ".wf");
  }

  /**
   * reset cache of WorkflowStructs
   */
  public void doReset() {
    mBugManager.resetWfList();
  }

  /**
   * loads given WorkflowStruct
   * @param wfId      wfId of WorkflowStruct to be loaded
   */
  public void doLoad(long wfId, boolean isReload)
    throws IOException {
    WorkflowStruct wf = loadWf(wfId);
    mBugManager.addWorkflow(wf);
  }

  /**
   * load info for given Workflow obj from disk
   * @param wfId workflowId to be looked up
   */
  public WorkflowStruct loadWf(long wfId) throws SelroriaDataAccessException {
    BufferedReader br = null;
    try {

      // A workflow's file name is W plus its id. For example, id 42 is read from W42.wf.
      br = getBufferedReader("W" + wfId + ".wf");
      WorkflowStruct wf = new WorkflowStruct(mBugManager.mContextId);
      wf.decodeWfInfo(br);
      br.close();
      return wf;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      // Any read or decode failure is logged and rethrown as a data access exception.
      throw new SelroriaDataAccessException("Load " + wfId + ": Wf Data Access Exception");
    }
  }

  /**
   * writes given workflow to disk<br>
   * assigns workflowId if workflow is a new one<br>
   * (workflowId &lt; 0)
   */
  public void storeWf(WorkflowStruct wf) throws SelroriaDataAccessException {
    storeWf(wf, null);
  }

  /**
   * writes given workflow to disk<br>
   * assigns workflowId if workflow is a new one<br>
   * (workflowId &lt; 0)<br>
   * and to alternate directory<br>
   */
  public void storeWf(WorkflowStruct wf, String alternateDir) throws SelroriaDataAccessException {
    try {
      // assign a new wfId to a new workflow
      if (wf.wfId < 0) {
        wf.wfId = mBugManager.getGenericId("WFCount");
      }
      
      String filename = "W" + wf.wfId + ".wf";
      String dir = mBugManager.getBugDirectory();
      if (alternateDir != null) {
        dir = alternateDir;
      }
      File bugFile = new File(dir, filename);
      storeFile(dir, filename,
                   AttachmentDescriptor.getByteArray(wf.encodeWfInfo()));

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Store " + wf.wfId + ": Wf Data Access Exception");
    }
  }

  /**
   * delete a workflow file
   */
  public void deleteWf(long wfId) throws Exception {
    deleteFile("W" + wfId + ".wf");
  }

  /**
   * delete all workflow data
   */
  public void deleteWfData() throws Exception {
    // This removes the .wf files and then the WFCount file in the bug directory.
    deleteExtensionData();
    File file = new File(mBugManager.mBugDir, "WFCount");
    file.delete();
  }
}
