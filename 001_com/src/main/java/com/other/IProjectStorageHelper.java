/*
 * Declares loading, storing, trashing and deleting of projects by numeric id, plus the same four
 * data-status methods as the bug and attachment helpers.
 */
package com.other;

public interface IProjectStorageHelper {
  
  public String getDataAccessError ();

  public boolean checkDataConnection();
  
  public boolean isDataAvailable ();

  public void setDataAvailable (boolean status);

  public void init () throws Exception;

  public Project loadProject (long projectId) throws SelroriaDataAccessException; 

  public void storeProject (Project pProject) throws SelroriaDataAccessException; 
 
  public void trashProject (int projectState, long projectId) throws Exception;

  public void deleteProject (long projectId) throws Exception;

  public void deleteProjectData () throws Exception;
  
  

}
