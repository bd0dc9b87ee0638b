/*
 * Saves and loads Project records as "P<id>.prj" files, with one cached helper per tracker
 * context. doLoad reconciles each loaded file with the configured project table: a project whose
 * name is not configured has its file trashed, but only when the table is not empty. When two
 * files share a name, the higher id is kept and the larger count is carried over to it. New
 * project ids come from the "PCount" counter, which deleteProjectData removes together with the
 * files.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class ProjectFileHelper extends FileHelper implements IProjectStorageHelper {

  private static Hashtable instanceCache = new Hashtable();

  /**
   * @see com.other.IProjectStorageHelper#doReset()
   */
  public void doReset() {
    mBugManager.resetProjectList();
  }

  /**
   * @see com.other.IProjectStorageHelper#doLoad(long,boolean)
   */
  public void doLoad(long fileId, boolean initLoadFlag) throws SelroriaDataAccessException  {
    Project project = loadProject(fileId);
    Hashtable h = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.PROJECT);
    // A name missing from the configured projects marks the file as deleted. An empty table
    // trashes nothing, so no project files are lost when no project configuration exists.
    if( h.get(project.mName) == null) {
      System.out.println("Track : " +project.mContextId +" Removing Deleted Project File : " + project.mId +" - Name : " + project.mName );
      try {
        if(h.size() != 0) {
          trashProject(project.mContextId, project.mId);
        }
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    } else {
      Project oldProject = mBugManager.getProject(project.mName);
      // During an initial load, a second file with a name already registered is skipped without
      // the duplicate check.
      if(oldProject != null && initLoadFlag) {
        return;
      }
      if(oldProject != null) {
        String errorNote = "";
        //check for duplicates
        Project earlyObj = oldProject;
        Project lateObj = project;
        // The lower id is treated as the earlier file. For example, registered P4 with count 30
        // and loaded P9 with count 12 keep P9 with count 30, and P4.prj is trashed.
        if(oldProject.mId > project.mId ) {
          earlyObj = project;
          lateObj = oldProject;
          errorNote = " (incorrect order)";
        }
        //if the earlier project has a higher count then carry it over to the later project
        if(earlyObj.mCount > lateObj.mCount) {
          System.out.println("Track : " + earlyObj.mContextId + " Changing count because duplicate count " + earlyObj.mCount + " > " + lateObj.mCount);
          lateObj.mCount = earlyObj.mCount;
        }
        try {
          //trash the duplicate project
          System.out.println("Track : " +earlyObj.mContextId  +" Removing Duplicate Project File : " + earlyObj.mId +" - Name : " + earlyObj.mName + errorNote);
          trashProject(earlyObj.mContextId, earlyObj.mId);
        } catch (Exception e) {
          ExceptionHandler.handleException(e);
        }
        project = lateObj;
      }
      mBugManager.addProject(project);
    }
  }

  private ProjectFileHelper(BugManager mBugManager) {
    super(mBugManager, ".prj");
  }

  /**
   * The cached helper is reused, with its mBugManager replaced by the caller's on every call.
   */
  public static ProjectFileHelper getInstance(BugManager mBugManager) {
    Integer contextId = new Integer(mBugManager.mContextId);


    if (instanceCache.get(contextId) == null) {
      ProjectFileHelper pfh = new ProjectFileHelper(mBugManager);
      instanceCache.put(contextId, pfh);
    }
    ProjectFileHelper pfh = (ProjectFileHelper) instanceCache.get(contextId);

    pfh.mBugManager = mBugManager;

    return pfh;
  }

  /**
   * @see com.other.IProjectStorageHelper#storeProject(Project)
   */
  public void storeProject(Project aProject) throws com.other.SelroriaDataAccessException {
    storeProject(aProject, null);
  }

  /**
   * @see com.other.IProjectStorageHelper#storeProject(Project,String)
   */
  public void storeProject(Project aProject, String destFileDir) throws com.other.SelroriaDataAccessException{
    try {
      // A negative id means the project is new, so it gets the next value of the "PCount" counter
      // before its file is named.
      if (aProject.mId < 0) {
        aProject.mId = (int)mBugManager.getGenericId("PCount");
      }
      String theFileType = "P" + aProject.mId + ".prj";


      String newDir = mBugManager.getBugDirectory();
      // A null directory means the BugManager's own bug directory.
      if (destFileDir != null) newDir = destFileDir;

      byte[] byteArray = AttachmentDescriptor.getByteArray(aProject.encodeProjectInfo());
      super.storeFile(newDir, theFileType, byteArray);

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new com.other.SelroriaDataAccessException("Store " + aProject.mId + ": Project Data Access Exception");
    }
  }

  /**
   * @see com.other.IProjectStorageHelper#loadProject(long)
   */
  public Project loadProject(long projectId) throws SelroriaDataAccessException{
    try{
      String theFileType = "P" + projectId + ".prj";

      BufferedReader myFile = this.getBufferedReader(theFileType);

      // Context id is set before decoding because the file does not store it.
      Project project = new Project();
      project.mContextId = mBugManager.mContextId;
      project.decodeProjectInfo(myFile);

      myFile.close();
      return project;

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new com.other.SelroriaDataAccessException("Load " + projectId + ": Project Data Access Exception");
    }

  }

  public void trashProject(int context, long projectId) throws Exception {
    String theFileType = "P" + projectId + ".prj";
    super.trashFile(context, theFileType);
   }

  /**
   * @see com.other.IProjectStorageHelper#deleteProject(long)
   */
  public void deleteProject(long projectId) throws Exception {
    String theFileType = "P" + projectId + ".prj";
    super.deleteFile(theFileType);
  }

  /**
   * @see com.other.IProjectStorageHelper#deleteProjectData()
   */
  public void deleteProjectData() throws Exception{
    super.deleteExtensionData();
    // Removes the counter used to number new projects, so numbering starts over after the files
    // are gone.
    File bfcFile = new File(mBugManager.mBugDir, "PCount");
    bfcFile.delete();
  }
}
