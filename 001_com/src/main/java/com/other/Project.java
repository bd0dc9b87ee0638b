/*
 * Holds one project's numbering settings and turns bug ids into display ids with an optional
 * prefix, suffix and zero padding. Unique ids pack the project id and a running count into one
 * long, mId * 10^14 + mCount. encodeProjectInfo and decodeProjectInfo convert a project to and
 * from "Key: value" lines for storage, and storeProject saves the project and registers it with
 * the context's BugManager.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class Project {

  public int mId = -1;
  public int mContextId = 0;
  public String mName = null;
  public String mPrefix = null;
  public String mSuffix = null;
  public boolean mUniqueId = false;
  public long mCount = -1;
  public boolean mRestartDaily = false;



  /**
   * 10^14. Project 3 with count 12 gives id 300000000000012, and modUniqueId gives back 12.
   */
  public static long UNIQUE_ID_MODULUS = 100000000000000l;
  public static String modUniqueId(BugStruct bug) {
    return getLeadingZeros(bug.mContextId).format(bug.mId % UNIQUE_ID_MODULUS);
  }
  public static long modUniqueId(long bugId) {
    return bugId % UNIQUE_ID_MODULUS;
  }

  /**
   * A missing property becomes the text "null", which does not parse, so it falls back to 0 and
   * the plain pattern "0".
   */
  public static DecimalFormat getLeadingZeros(int contextId ){
    Hashtable ht = ContextManager.getGlobalProperties(contextId);
    String lz = ""+ht.get("leadingZeros");
    if(lz.equals("0")){
      return new DecimalFormat("0");
    }
    int numZeros=0;
    try {
      numZeros = Integer.parseInt(lz );
    } catch (Exception e) {
    }
    return getLeadingZeroDecimalFormat(numZeros);
  }
  /**
   * The pattern has numLeadingZeros + 1 zeros, clamped to 0..50. For 4 the pattern is "00000", so
   * 12 prints as "00012".
   */
  public static DecimalFormat getLeadingZeroDecimalFormat(int numLeadingZeros) {
    if (numLeadingZeros < 0) {
      numLeadingZeros = 0;
    }
    if (numLeadingZeros > 50) {
      numLeadingZeros = 50;
    }
    String leadingzeros = "0";
    for (int i = 0; i < numLeadingZeros; ++i) {
      leadingzeros = leadingzeros + "0";
    }
    return new DecimalFormat(leadingzeros);
  }

  public static String getUniqueProjectId(BugStruct bug) {
    BugManager bm = ContextManager.getBugManager(bug.mContextId);
    String uniqueString = "";
    Project project = bm.getProject(bug.mProject);
    if(project != null && project.mPrefix != null){
        uniqueString = project.mPrefix;
    }
    // A child with a position shows its parent's reduced id, without zero padding, plus
    // "-position" when context 0 sets addChildToIdPrefix. For example, prefix "AB" with parent
    // 300000000000012 and position 2 gives "AB12-2".
    if(bug.mParent > 0 && bug.mChildPosition > 0 ) {
      uniqueString += Project.modUniqueId(bug.mParent ) ;
      if (ContextManager.getGlobalProperties(0).get("addChildToIdPrefix")
          != null) {
        uniqueString += "-" + bug.mChildPosition;

      }
    }else{
      uniqueString += Project.modUniqueId(bug);
    }
    if(project != null && project.mSuffix != null){
        uniqueString += project.mSuffix;
    }
    return uniqueString ;
  }



  public static String getUniqueProjectId(long bugId, int contextId) {
    try {
      BugStruct bug = ContextManager.getBugManager(contextId).getBugFromBugTable(bugId);
      if (bug == null) {
        // bug may be gone but let's not give the user a software error
        return bugId + "";
      }
      return getUniqueProjectId(bug);
    }catch (Exception e) {
      ExceptionHandler.handleException(e);
      return bugId + "";
    }
  }


  public synchronized long getNextIdNoIncrement(){
    long nextId = (mId * UNIQUE_ID_MODULUS) + mCount;
    return nextId;
  }

  /**
   * Returns the current id, then advances and saves the count. If saving fails, the error is
   * reported and the count stays advanced in memory.
   */
  public synchronized long getNextId() {
    long retMe = -1;
    try {
      retMe = (mId * UNIQUE_ID_MODULUS) + mCount;
      ++mCount;
      storeProject();
    }catch(Exception e){
      ExceptionHandler.handleException(e);
    }
    return retMe;
  }

  public synchronized long getCount() throws Exception {
    if (mUniqueId) {
      return mCount;
    }
    else{
      // Projects without their own numbering use the tracker-wide next bug id, read without
      // incrementing it.
      return ContextManager.getBugManager(mContextId).getBugIdNoIncrement();
    }
  }

  public synchronized void storeProject() throws IOException, SelroriaDataAccessException{
    BugManager mBugManager = ContextManager.getBugManager(mContextId);
    // Written to storage first, then registered with the BugManager so lookups see the updated
    // count.
    mBugManager.mProjectStorageHelper.storeProject(this);
    mBugManager.addProject(this);
  }

  public void decodeProjectInfo(BufferedReader inValue) throws IOException {
    try {
      String oneValue = null;
      String lastLine = null;
      // Lines are matched by their key prefix. Any failure, such as a non-numeric Id, is reported
      // and stops reading the remaining lines.
      while ((lastLine = inValue.readLine()) != null){
        if (lastLine.trim().length() == 0) continue;
        if(lastLine.indexOf("Id: ") == 0){
          mId = new Integer(lastLine.substring(4)).intValue();
        }else if(lastLine.indexOf("Name: ") == 0){
          mName = lastLine.substring(6);
        }else if(lastLine.indexOf("Prefix: ") == 0){
          mPrefix = lastLine.substring(8);
        }else if(lastLine.indexOf("Suffix: ") == 0){
          mSuffix = lastLine.substring(8);
        }else if(lastLine.startsWith("UniqueId: ")){
          // Only the line's presence matters. encodeProjectInfo writes UniqueId and RestartDaily
          // only when they are true, so the flags survive a round trip.
          mUniqueId = true;
        }else if(lastLine.indexOf("Count: ") == 0){
          mCount = Long.parseLong(lastLine.substring(7));
        }else if(lastLine.startsWith("RestartDaily: ")){
          mRestartDaily = true;
        }
      }
    }catch(Exception e){
      ExceptionHandler.handleException(e);
    }
  }

  public String encodeProjectInfo() throws IOException {
    String outValue = "";
    outValue += "Id: " + mId + "\r\n";
    outValue += "Name: " + mName  + "\r\n";
    if (mPrefix != null ){
      outValue += "Prefix: " + mPrefix + "\r\n";
    }
    if (mSuffix != null ){
      outValue += "Suffix: " + mSuffix + "\r\n";
    }
    if (mUniqueId == true ){
      outValue += "UniqueId: " + mUniqueId + "\r\n";
    }
    outValue += "Count: " + mCount + "\r\n";
    if (mRestartDaily == true ){
      outValue += "RestartDaily: " + mRestartDaily + "\r\n";
    }
    return outValue;
  }


  public String toString(){
    String retMe = "Project " + mId + ": " + mName;
    if(mPrefix != null && mPrefix.length() > 0){
      retMe += ", Prefix: " + mPrefix;
    }
    if(mSuffix != null && mSuffix.length() > 0){
      retMe += ", Suffix: " + mSuffix;
    }
    return retMe;
  }
}
