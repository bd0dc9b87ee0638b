/*
 * Lets an admin change the backup parent directory or start a backup of everything or of the bug
 * data only. It always uses context 0's global properties, configuration and bug manager, whatever
 * context the request came from. Hosted systems are refused even for admins. After any action it
 * renders the two backup buttons and, when a directory is set, the current directory.
 */
package com.other;

import java.util.Hashtable;

/** Backs up all data or only the bug data into a uniquely named "Backup-" directory.
 * The setting backupSubDir can be changed and sets the parent directory into which
 * backups will be placed.
 */
public class AdminBackup implements Action {
   /**
    * English month names in calendar order, indexed 0 to 11.
    */
   public static String[] monthNames =  
      {"January", "February", "March", "April",  
      "May", "June", "July", "August", "September",  
      "October", "November", "December"};   
      
   /** The current Bugs database will be backed up.
    */
   public void process (Request request) {
	   try {
         Hashtable props = ContextManager.getGlobalProperties(0);
         // A hostedSystem setting blocks this page even for an ADMIN session.
         if ((request.mLongTerm.get("ADMIN") == null) || (props.get("hostedSystem") != null)) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
         }
         BugManager manager = ContextManager.getBugManager(0);

         AdminMenu.buildBreadcrumbs(request); 
         boolean usingDatabase = (props.get("EnableDB") != null);

         // Null is turned into an empty string so the later equals check and uniqueDir never see
         // null.
         String backupDirectory =  (String)props.get("backupSubDir");
         if (backupDirectory == null) backupDirectory = "";

         // The escaped form of the directory is saved to the SERVER hashtable, while the raw form
         // value is shown in the message and current-directory line.
         if (request.mCurrent.get("save") != null) {
            backupDirectory = (String)request.mCurrent.get("directory");
            props.put("backupSubDir", com.other.BugTrack.escapeSlashes(backupDirectory));
            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
            // Reloads the global properties so the new directory applies right away.
            ContextManager.getInstance().setGlobalProperties();
            request.mCurrent.put("pathString", "<b><SUB sBackupDirChanged> \"" +  backupDirectory + "\"</b>");
         }
         else if ((request.mCurrent.get("backupAll") != null) || (request.mCurrent.get("backupData") != null)) {
            // A new uniquely named "Backup-" directory is made under the configured parent for
            // each backup, so earlier backups are not written over.
            String directory = manager.uniqueDir("Backup-", backupDirectory).getAbsolutePath();

            if (request.mCurrent.get("backupAll") != null) 
               manager.backupAll(directory, request);
            else {
               manager.backupData(directory, request);
            }
            request.mCurrent.put("pathString", "<b><SUB sBackupStored> \"" + directory + "\"</b>");
         }
         // Chooses the note key: sBackupDatabaseNote when EnableDB is set, otherwise sBackupNote.
         String databaseStr = "";
         if (usingDatabase) databaseStr = "Database";
         request.mCurrent.put("backupButtons", 
           "<tr><td>\n<table><tr><td>" +
           "  <input class=formInput type=\"submit\" name=\"backupAll\" value=\"<SUB sBackupAll>\">\n</td></tr>\n" +
           "<tr><td>\n" +
           "  <input class=formInput type=\"submit\" name=\"backupData\" value=\"<SUB sBackupData>\">\n" +
           "</td></tr></table></td></tr>\n<tr><td colspan=2>\n" +
           "  <SUB sBackup" + databaseStr + "Note>\n" +
           "</td><tr>\n");
         
         if (! backupDirectory.equals(""))
            request.mCurrent.put("currentBackupDir", "<SUB sBackupsCurrentlyStored> \"" + backupDirectory + "\"<br>");
      } catch (Exception e) {
         // Errors are logged and the result line is replaced by an error message.
         ExceptionHandler.handleException(e);
         request.mCurrent.put("pathString", "<b><SUB sChartingError></b>");
      }
   }
}
