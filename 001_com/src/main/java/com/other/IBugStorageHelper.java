/*
 * Declares how bug records are stored: id counters, loading and storing single bugs, archiving and
 * unarchiving them per project, moving them between repositories, backups, refresh, and deletion
 * of all bug data. It shares the four data-status methods of the other storage helper interfaces.
 */
package com.other;

import java.io.IOException;
import java.util.Vector;

public interface IBugStorageHelper {

  public String getDataAccessError ();

  public boolean checkDataConnection();
  
  public boolean isDataAvailable ();

  public void setDataAvailable (boolean status);

  
  /**
   * Besides the bug id, counters are addressed by a type string.
   */
  public void setGenericId (String type, long bugId)  throws IOException;

  public long getGenericIdNoIncrement(String type)  throws IOException;

  public void setBugId (long bugId)  throws IOException;

  public long getBugIdNoIncrement ()  throws IOException;

  public BugStruct loadBug (long inBugId)  throws Exception, SelroriaDataAccessException; 

  public Vector getArchivedBugs (String projectName, String repositoryName) throws SelroriaDataAccessException; 

  /**
   * Archived bugs are addressed by bug id together with project name.
   */
  public BugStruct getArchivedBug (long inBugId, String projectName)  throws SelroriaDataAccessException; 

  public void archiveBug (long inBugId)  throws SelroriaDataAccessException; 

  public void unarchiveBug (long inBugId, String projectName)  throws SelroriaDataAccessException; 

  public void moveToRepository (long inBugId, String projectName, String repositoryName)  throws SelroriaDataAccessException; 

  public void deleteArchivedBug (long inBugId, String projectName)  throws SelroriaDataAccessException; 

  public void storeBug (BugStruct pBug) throws SelroriaDataAccessException; 
  
  public void init ()  throws IOException; 
  
  public void backupAll (String fileName, Request inRequest)  throws Exception;

  public void backupData (String fileName, Request inRequest)  throws Exception;
  
  public void refresh () throws IOException;
  
  public void deleteBugData () throws Exception;

}
