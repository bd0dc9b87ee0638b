/*
 * Stores chart definitions as files named "c<id>.cs" in the BugManager's directory, with one
 * helper per context id held in a static cache. doReset and doLoad feed the BugManager's chart
 * list: a reset clears it, and each doLoad reads one chart file and adds it. storeChart gives new
 * charts an id from the "ChartCount" generic counter before writing. deleteChartData wipes chart
 * files from the directory.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class ChartFileHelper extends FileHelper implements IChartStorageHelper {

  // Singleton pattern
  private static Hashtable instanceCache = new Hashtable();

  private ChartFileHelper(BugManager bugManager) {
    super(bugManager, ".cs");
  }

  /**
   * Creates the helper on the first call for a context id. The caller's BugManager replaces the
   * cached one on every call.
   */
  public static ChartFileHelper getInstance(BugManager mBugManager){
    Integer mContextIdInteger = new Integer(mBugManager.mContextId);
    if(instanceCache.get(mContextIdInteger) == null){
      ChartFileHelper instance = new ChartFileHelper(mBugManager);
      instanceCache.put(mContextIdInteger,instance);
    }

    ChartFileHelper instanceHelper = (ChartFileHelper) instanceCache.get(mContextIdInteger);
    instanceHelper.mBugManager = mBugManager;
    return instanceHelper;
  }

  public void doReset() {
    mBugManager.resetChartList();
  }

  public void doLoad(long chartId, boolean bSkipExist) throws IOException {
    ChartStruct c = loadChart(chartId);
    mBugManager.addChart(c);
  }

  /**
   * Any read or decode failure is logged and reported as SelroriaDataAccessException. The stored
   * filename lets a later storeChart overwrite the same file.
   */
  public ChartStruct loadChart(long chartId) throws SelroriaDataAccessException {
    BufferedReader chartInfo = null;

    try {
      chartInfo = getBufferedReader("c"+chartId+".cs");
      ChartStruct c = new ChartStruct(mBugManager.mContextId);
      c.mFilename = "c"+chartId+".cs";
      c.decodeChartInfo(chartInfo);
      chartInfo.close();
      return c;
    } catch(Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Load "+chartId+": Chart Data Access Exception");
    }
  }

  public void storeChart(ChartStruct chartStruct) throws SelroriaDataAccessException {
    storeChart(chartStruct, null);
  }

  public void storeChart(ChartStruct chartStruct, String masterDir) throws SelroriaDataAccessException {
    try { 
      // A chart with no filename is new. It takes the next "ChartCount" id, and the long id is
      // narrowed to int for mChartId.
      if (chartStruct.mFilename==null) {
        long chartNumberL = mBugManager.getGenericId("ChartCount");
        chartStruct.mFilename = "c"+chartNumberL+".cs"; 
        chartStruct.mChartId = (int)chartNumberL;
      } 
      String workDir = mBugManager.getBugDirectory();

      if (masterDir != null) {
        workDir = masterDir;
      } 
      byte[] b = AttachmentDescriptor.getByteArray(chartStruct.encodeChartInfo());
      storeFile(workDir,chartStruct.mFilename,b);
    } catch(Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Store "+chartStruct.mChartId+": Chart Data Access Exception");
    }
  }

  public void delete(long chartId) throws Exception {  
    deleteFile("c"+chartId+".cs");
  }

  public void deleteChartData() throws Exception {  
    // A null listing means the directory can't be read, so the method stops before deleting
    // anything.
    File fd = new File(mBugManager.mBugDir); 
    String s[] = fd.list();
    if (s==null) {
      System.err.println("EFH ERROR: mBugDir is unavailable ??");
      throw new Exception("EFH ERROR: mBugDir is unavailable ??");
    }
    for (int i = 0; i < s.length; i++) {
      Debug.println("deleteChartData:"+s[i]);
      // Any name containing ".cs" anywhere is deleted, and a failure is printed without stopping
      // the loop.
      if (s[i].indexOf(".cs")>=0 ) {
        File f = new File(mBugManager.mBugDir,s[i]);
		if(!f.delete())
		  System.out.println("Unable to remove : "+s[i]);
      }
    }
    // The ChartCount file in the same directory is removed as well.
    File f = new File(mBugManager.mBugDir,"ChartCount");
    f.delete();
    return;
  }

}
