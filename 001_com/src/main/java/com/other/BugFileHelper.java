/*
 * Stores and reads bug records as line-oriented text files named "b" plus the id, with ".bug" for
 * live bugs and ".old" for archived ones, all under the bug directory of one context. A shared
 * helper per context id is handed out by getInstance. Storing writes a bug's string form to a
 * file, and loading parses a file back key by key. Entries in a file use one of three layouts, and
 * var strings and user fields are read by shared helpers. Archive, unarchive, move and delete work
 * by renaming or removing those files, and each subdirectory must resolve inside the bug
 * directory. Ids come from a stored counter, or from a scan of loaded bugs and archived file names
 * when the counter can't be read.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Inherits file access from FileHelper, set up with the ".bug" extension and "b" prefix that the
 * name-building code here also uses.
 */
public class BugFileHelper extends FileHelper implements IBugStorageHelper {
  // one helper per context id
  private static Hashtable sInstances = new Hashtable();

  /**
   * Copied from the manager at construction and used to pick the context's priority table while
   * loading.
   */
  private int      mContextId = -1;

  /**
   * Counts loaded bugs whose entries were dropped because they reached the cache size, out of
   * loadCount loads.
   */
  public int       clearedCount = 0;
  public int       loadCount = 0;

  private BugFileHelper(BugManager bugMgr) {
    super   (bugMgr, ".bug", "b");

    mContextId = mBugManager.mContextId;
  }

  /**
   * Creates the helper the first time a context id is seen. On every call it points the helper at
   * the given manager, so later directory and id lookups use the most recent manager.
   */
  public static BugFileHelper getInstance(BugManager bugMgr) {
    Integer contextId = new Integer(bugMgr.mContextId);
    if (sInstances.get(contextId) == null) {
      BugFileHelper helper = new BugFileHelper(bugMgr);
      sInstances.put(contextId, helper);
    }
    BugFileHelper helper = (BugFileHelper)sInstances.get(contextId);
    helper.mBugManager = bugMgr;
    return helper;
  }

  // retrieve archived bug(s)
  public Vector getArchivedBugs(String subdir, String filter)
  throws SelroriaDataAccessException {
    // Collects only the files that load without error. A file that fails to parse is left out
    // without a message.
    Vector            bvec = new Vector();

    try {
      String          dirpath = archiveDirPath(subdir);

      File                       file = new File(dirpath);
      String[]                   filenames = file.list();
      // A file is kept when its name passes isOldBackupName and contains the filter, and an empty
      // or null filter keeps all such names.
      for (int i = 0; i < filenames.length; i++)
        if (Unarchive.isOldBackupName(filenames[i]) &&
           (filter == null || filter.length() <= 0 ||
            filenames[i].indexOf(filter) >= 0)) {
          BugStruct              bug = null;
          String                 filename = filenames[i];

          try {
            bug = loadBug(-1, subdir + filename);
            bvec.addElement(bug);
          } catch (Exception e) {}
        }

    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Retrieve Archived Bugs: Data Access Exception");
    }

    return bvec;
  }

  // retrieve single archived bug
  public BugStruct getArchivedBug(long id, String path)
  throws SelroriaDataAccessException {
    try {
      // The built path is checked first, so a path that resolves outside the bug directory throws
      // before any file is opened.
      checkInBugDir(new File(mBugManager.mBugDir, path + "b" + id + ".old"));
      // Archived files are loaded with id -1. The real id comes from the first line of the file.
      BugStruct           bug = loadBug(-1, path + "b" + id + ".old");
      return bug;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Retrieve Archived Bugs: Data Access Exception");
    }
  }

  // resolve a subdirectory of the bug directory
  private String archiveDirPath(String subdir) throws IOException {
    // An empty subdir resolves to the bug directory itself, otherwise it is joined with "/".
    String dirpath = mBugManager.mBugDir;
    if (subdir.length() > 0) dirpath += "/" + subdir;
    checkInBugDir(new File(dirpath));
    return dirpath;
  }

  /**
   * Throws IOException unless the file's canonical path is the bug directory or lies below it.
   * Canonical paths resolve "..", so "sub/../../x" is compared where it really points.
   */
  private void checkInBugDir(File file) throws IOException {
    String basePath = new File(mBugManager.mBugDir).getCanonicalPath();
    String targetPath = file.getCanonicalPath();
    // The separator is added so that a sibling such as /data/bugs2/x is not taken as inside
    // /data/bugs. "/data/bugs2/x" does not start with "/data/bugs/".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
      throw new IOException("Path is outside the bug directory");
  }

  // archive bug
  public void archiveBug(long id)
  throws SelroriaDataAccessException {
    try {
      // Archiving always happens in the top bug directory, where an existing ".old" of the same id
      // is removed so the rename can take its name.
      File file1 = new File(mBugManager.mBugDir, "b" + id + ".bug");
      if (file1.exists()) {
        File file2 = new File(mBugManager.mBugDir, "b" + id + ".old");
        if (file2.exists()) file2.delete();
        file1.renameTo(file2);
      }
      deleteFile("b" + id + ".bug");
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Archive: Data Access Exception");
    }
  }

  // unarchive bug
  public void unarchiveBug(long id, String subdir)
  throws SelroriaDataAccessException {
    try {
      String dirpath = archiveDirPath(subdir);

      // Moves the archived file from the subdirectory back to the top directory as a live ".bug",
      // replacing any live file with that id.
      File file1 = new File(dirpath, "b" + id + ".old");
      File file2 = new File(mBugManager.mBugDir, "b" + id + ".bug");
      if (file2.exists()) file2.delete();
      file1.renameTo(file2);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Unarchive: Data Access Exception");
    }
  }

  // move an archived bug from one subdirectory to another
  public void moveToRepository(long id, String oldsubdir, String newsubdir)
  throws SelroriaDataAccessException {
    try {
      String dirpath1 = archiveDirPath(oldsubdir);

      String dirpath2 = archiveDirPath(newsubdir);

      // Source and target keep the same ".old" name, so only the directory changes, and an
      // existing file in the target is replaced.
      File file1 = new File(dirpath1, "b" + id + ".old");
      File file2 = new File(dirpath2, "b" + id + ".old");
      if (file2.exists()) file2.delete();
      file1.renameTo(file2);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Unarchive: Data Access Exception");
    }
  }

  // delete archived bug
  public void deleteArchivedBug(long id, String subdir)
  throws SelroriaDataAccessException {
    try {
      String dirpath = archiveDirPath(subdir);

      File file = new File(dirpath, "b" + id + ".old");
      if (file.exists()) file.delete();
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Unarchive: Data Access Exception");
    }
  }

  // synchronize
  synchronized public void setBugId(long id)
  throws IOException {
    // Stores the next id under the "BugCount" key in the bug directory. Synchronized with the id
    // reader so the two don't interleave on this helper.
    setGenericId("BugCount", id, mBugManager.mBugDir);
  }

  synchronized public long getBugIdNoIncrement()
  throws IOException {
    try {
      // The stored counter is used when it can be read. Any failure falls through to the scan
      // below.
      long idToUse = getGenericIdNoIncrement("BugCount");
      return idToUse;
    } catch (Exception e) {
    }

    // Starting at 1 and adding 1 at the end makes the smallest result 2, when no bugs or archived
    // files are found.
    long idToUse = 1;

    // Get the highest ID from the bug list
    Hashtable                  table = mBugManager.getBugList();

    Enumeration e = table.keys();
    while (e.hasMoreElements()) {
      long idNum = ((Long)(e.nextElement())).longValue();

      // IDs at or above the unique id modulus belong to
      // unique-id projects, so don't worry about them
      if (idNum < Project.UNIQUE_ID_MODULUS && idNum > idToUse) idToUse = idNum;
    }

    // Scan the bug directory file names
    String[]    fileList;
    File        f;
    f = new File(mBugManager.mBugDir);
    fileList = f.list();

    long longId;

    for (int i = 0; i < fileList.length; i++) {
      // For "b42.old", start is 1 and end is the index of '.', which is 3, so the id read is 42.
      // Names that don't parse are skipped.
      if (Unarchive.isOldBackupName(fileList[i])) {
        try {
          int start = 1; // skip "b"
          int end   = fileList[i].indexOf('.');

          String idString =
            fileList[i].substring(start,end);

          long newId = Long.parseLong(idString);

          if (newId < Project.UNIQUE_ID_MODULUS && newId > idToUse) idToUse = newId;
        } catch (Exception E) {
          // Skip any file we can't get an id from
        }
      }
    }

    // Increment by one to get the next ID that is actually available to use
    idToUse++;

    return (idToUse);
  }

  public void storeBug(BugStruct bugData) throws SelroriaDataAccessException {
    // Writes to the manager's current bug directory.
    storeBug(bugData, mBugManager.getBugDirectory());
  }

  public void storeBug(BugStruct bugData, String mBugDir)
  throws SelroriaDataAccessException {
    try {
      // A negative id means the bug is new. Bugs in a unique-id project take the project's next
      // id, and all others take the manager's shared counter.
      if (bugData.mId < 0) {
        Project           proj = mBugManager.getProject(bugData.mProject);

        if (proj != null && proj.mUniqueId)
          bugData.mId = proj.getNextId();
        else
          bugData.mId = mBugManager.getBugId();
      }

      String            bugName = "b" + bugData.mId + ".bug";
      // Archived bugs are written straight to the ".old" name, so storing never leaves a ".bug"
      // copy of them.
      if (bugData.mArchived > 0)
        bugName = "b" + bugData.mId + ".old";

      storeFile(mBugDir, bugName,
                AttachmentDescriptor.getByteArray(bugData.toString()));
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Store " + bugData.mId + ": Bug Data Access Exception");
    }
  }

  public void doReset() {
    mBugManager.resetBugList();
  }

  /**
   * Loads the live file for the id. A bug whose size reaches the manager's cache size has its
   * entries cleared before it is added, which keeps large bugs out of memory.
   */
  public void doLoad(long id, boolean force)
  throws SelroriaDataAccessException, IOException {
    BugStruct          data = loadBug(id);

    loadCount ++;
    if (data.getBugSize() >= mBugManager.mBugCacheSize) {
      data.clearBugEntries();
      clearedCount ++;
    }

    mBugManager.addBug(data);
  }

  /**
   * Legacy entry layout, read in this order: a millisecond timestamp, creator, hours, then a var
   * string for the entry text. The head line has already been read by the caller.
   */
  public void loadBugEntry_V10(BugStruct data, BufferedReader reader, String head)
  throws Exception, SelroriaDataAccessException {
    Date              timestamp = new Date(Long.parseLong(reader.readLine()));
    String            creator = reader.readLine();
    String            hours = reader.readLine();
    String            entry = readVarString(reader, data);
    BugEntry          beData = new BugEntry(head, creator, hours, entry, timestamp);

    // Skip a blank line before the optional user fields
    String            s = reader.readLine();
    // One blank line may come before the optional "USERFIELDS:" block. The line after it is read
    // as the block marker.
    if (s != null && s.length() == 0)
      s = reader.readLine();

    if (s != null && s.indexOf("USERFIELDS:") == 0) {
      // Each user field is read as an integer id line followed by a var string.
      int                      cnt = Integer.parseInt(reader.readLine());

      for (int i = 0; i < cnt; i++) {
        beData.setUserField(new Integer(reader.readLine()),
                       readVarString(reader, data), mBugManager.mContextId);
      }
    }

    data.addBugEntry(beData);
  }

  public void loadBugEntry_V11(BugStruct data, BufferedReader reader)
  throws Exception, SelroriaDataAccessException {
    // The v1.1 layout is the legacy one with its head on the next line.
    loadBugEntry_V10(data, reader, reader.readLine());
  }

  public void loadBugEntry_V12(BugStruct data, BufferedReader reader)
  throws Exception, SelroriaDataAccessException {
    BugEntry                   beData = new BugEntry();

    String                     s = "";
    // v1.2 starts with a count, then for each field an integer id line and a var string, each
    // stored as a trace field.
    int                        cnt = Integer.parseInt(reader.readLine());
    for (int i = 0; i < cnt; i++) {
      Integer fieldId = new Integer(reader.readLine());
         
      String value = readVarString(reader, data);
      beData.setTraceField(data.mContextId, fieldId, value);
    }

    // UserFields
    s = reader.readLine();
    if (s.indexOf("USERFIELDS:") == 0) {
      cnt = Integer.parseInt(reader.readLine());
      for (int i = 0; i < cnt; i++) {
        String              ufs = reader.readLine();
        // Either a plain UserField ID, or "x,id,lines" followed by that many lines
        Integer name;
        try {
          name = new Integer(ufs);
        } catch (Exception E) {
            // In the comma form the first token is skipped, the second is the field id and the
            // third is how many raw lines follow. For "x,7,3" the next three lines are stored as a
            // Vector under field 7.
            StringTokenizer st = new StringTokenizer(ufs,",");
            st.nextToken();
            name = new Integer(st.nextToken());
            int numLines = (new Integer(st.nextToken())).intValue();
            Vector v = new Vector();
            for (int ln=0; ln < numLines; ln++) {
                v.addElement(reader.readLine());
            }

            beData.setUserField(name, v, mBugManager.mContextId);
            continue;
        }
        beData.setUserField(name,
                       readVarString(reader, data),
                       mBugManager.mContextId);
      }
    }

    data.addBugEntry(beData);
  }

  // load bug data
  public BugStruct loadBug(long id)
  throws SelroriaDataAccessException, IOException {
    return loadBug(id, "b" + id + ".bug");
  }

  /**
   * Opens the named file, checks that its first line holds the id, then reads one key per line
   * until the end. Any entry or user-field block that follows a key line is read inside the loop.
   */
  public BugStruct loadBug(long id, String bugName)
  throws SelroriaDataAccessException, IOException {
    try {
      BufferedReader    reader = getBufferedReader(bugName);

      long                 newId;
      String               s = null;
      try {
        s = reader.readLine();
        // The first four characters of the first line are skipped and the rest is parsed as the
        // id. A missing or bad line closes the reader and fails the load.
        newId = Long.parseLong(s.substring(4));
      } catch (Exception e) {
        try {
          reader.close();
        } catch (Exception ee) {
        }
        throw new SelroriaDataAccessException("Could not load file: " + bugName);
      }

      BugStruct            data = new BugStruct(mBugManager.mContextId);
      data.mId = newId;

      // Load bug data
      String               key = null;
      while ((key=reader.readLine()) != null) {
        // A line starting with "[" opens an entry. The next line names the layout, and anything
        // other than "v1.2" or "v1.1" is taken as the legacy head.
        if (key.indexOf("[") == 0) {
          // Load an entry - May be legacy, may be v1.1, may be v1.2
          String             head = reader.readLine();
          if (head.equals("v1.2")) {
            loadBugEntry_V12(data, reader);
          } else if (head.equals("v1.1")) {
            loadBugEntry_V11(data, reader);
          } else {
            loadBugEntry_V10(data, reader, head);
          }
        } else if (key.indexOf("USERFIELDS:") == 0) {
          int                      cnt = Integer.parseInt(reader.readLine());

          for (int i = 0; i < cnt; i++) {
            String              ufs = reader.readLine();
            // Either a plain UserField ID, or "x,id,lines" followed by that many lines
            Integer name;
            try {
              name = new Integer(ufs);
            } catch (Exception E) {
                StringTokenizer st = new StringTokenizer(ufs,",");
                st.nextToken();
                name = new Integer(st.nextToken());
                int numLines = (new Integer(st.nextToken())).intValue();
                Vector v = new Vector();
                for (int ln=0; ln < numLines; ln++) {
                    v.addElement(reader.readLine());
                }

                // Bug-level user fields use the same two forms as in loadBugEntry_V12, but they
                // are stored on the bug rather than on an entry.
                data.setUserField(name, v);
                continue;
            }
            data.setUserField(name, readVarString(reader, data));
          }
        } else if (key.startsWith("ChildList: ")) {
          // Eleven characters is the length of "ChildList: ". The rest is split on whitespace into
          // Long child ids, which are appended to any list already built.
          String plist = key.substring(11);
          StringTokenizer st = new StringTokenizer(plist);

          if (data.mChildList == null) {
              data.mChildList = new Vector();
          }
          while (st.hasMoreTokens()) {
              String idString = st.nextToken();
              Long lVal = new Long(idString);
              data.mChildList.addElement(lVal);
          }
        } else if (key.startsWith("ChildPosition: ")) {
            // Fifteen characters is the length of "ChildPosition: ".
            data.mChildPosition = Integer.valueOf(key.substring(15));
        } else {
          int idx = key.indexOf(':');
          // Any other line is read as "Name: value". The index must be above 1, so a colon at
          // position 0 or 1 makes the line be skipped without a message.
          if (idx > 1) {
            String keyString = key.substring(0, idx);
            // Names not in fieldIds are printed to stderr and skipped. Names mapped to -1, such as
            // AssignedTo and Status, reach the default case and are dropped.
            Integer fieldId = (Integer)fieldIds.get(keyString);
            if (fieldId == null) {
              System.err.println("WAH: " + keyString);
              continue;
            }

            // Skips the colon and the one character after it. For "Subject: Crash", idx is 7 and
            // the value is "Crash".
            String keyVal = key.substring(idx + 2);

            switch (fieldId.intValue())
            {
                case 2:
                {
                    data.mSubject  = keyVal;
                    break;
                }

                case 6:
                {
                    data.mPriority = Integer.parseInt(keyVal);
                    // The printable priority is looked up in the context's priority dropdown
                    // table, keyed by the number as a decimal string.
                    data.mPriorityStringForm =
                         (String)(((DropdownHashtable)ConfigInfo.
                           getInstance(mContextId).
                           getHashtable(ConfigInfo.PRIORITY)).
                           get("" + data.mPriority));
                    break;
                }

                case 8:
                {
                    data.mEnteredBy  = keyVal;
                    break;
                }

                case 9:
                {
                    data.mProject  = keyVal;
                    break;
                }

                case 10:
                {
                    data.mArea  = keyVal;
                    break;
                }

                case 11:
                {
                    data.mVersion  = keyVal;
                    break;
                }

                case 12:
                {
                    data.mEnvironment  = keyVal;
                    break;
                }

                case 13:
                {
                    // Dates are stored as milliseconds since the epoch.
                    data.mRequestedDueDate = new Date(Long.parseLong(keyVal));
                    break;
                }

                case 14:
                {
                    data.mActualCompletionDate = new Date(Long.parseLong(keyVal));
                    break;
                }

                case 15:
                {
                    data.mEstimatedHours = Double.valueOf(keyVal);
                    break;
                }

                case 16:
                {
                    data.mActualHours = Double.valueOf(keyVal);
                    break;
                }

                case 17:
                {
                    data.mPercentComplete = Double.valueOf(keyVal);
                    break;
                }

                case 18:
                {
                    data.mParent = Long.parseLong(keyVal);
                    break;
                }

                case 25:
                {
                    data.mNotifyList = keyVal;
                    break;
                }

                default:
                {
                    break;
                }
            }
          }
        }
      }


      // Fix up Elapsed Time
      data.mElapsedTime = BugManager.getElapsedTime(data);

      // Fix up Unique Project ID
      data.mUniqueProjectId =
            Project.getUniqueProjectId(data);

      // Fix up Security
      data.mSecurityString =
            MailManager.getSecurityString(data);

      reader.close();

      return data;
    } catch (FileNotFoundException e) {
      // A missing file is passed up without being logged. Data-access failures are logged and
      // rethrown, and any other error is logged and wrapped with the requested id.
      throw e;
    } catch (SelroriaDataAccessException e) {
      ExceptionHandler.handleException(e);
      throw e;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Load " + id + ": Bug Data Access Exception");
    }
  }

  /**
   * Maps the field names used in key lines to the numeric ids switched on in loadBug. Filled once
   * by the static block below.
   */
  public static Hashtable fieldIds = new Hashtable();
  public static boolean   initialized = false;

  static {
    fieldIds.put("Subject",              MainMenu.SUBJECT);
    fieldIds.put("Priority",             MainMenu.PRIORITY);
    fieldIds.put("Project",              MainMenu.PROJECT);
    fieldIds.put("Area",                 MainMenu.AREA);
    fieldIds.put("Environment",          MainMenu.ENVIRONMENT);
    fieldIds.put("Version",              MainMenu.VERSION);
    fieldIds.put("EnteredBy",            MainMenu.ENTEREDBY);
    fieldIds.put("NotifyList",           MainMenu.NOTIFYLIST);
    fieldIds.put("Parent",               MainMenu.PARENT);
    fieldIds.put("RequestedDueDate",     MainMenu.REQUESTEDDUEDATE);
    fieldIds.put("ActualCompletionDate", MainMenu.ACTUALCOMPLETIONDATE);
    fieldIds.put("EstimatedHours",       MainMenu.ESTIMATEDHOURS);
    fieldIds.put("ActualHours",          MainMenu.ACTUALHOURS);
    fieldIds.put("PercentComplete",      MainMenu.PERCENTCOMPLETE);

    fieldIds.put("AssignedTo",           new Integer(-1));  // Not actually a value, just gobble it.
    fieldIds.put("Status",               new Integer(-1));  // Not actually a value, just gobble it.

    // Set last in the static block, so it is true only after every name is registered.
    initialized = true;
  }

  public static String readVarString(BufferedReader reader, BugStruct data)
  throws IOException {
    return readVarString(reader, reader.readLine(), 0, data);
  }

  // reads a length line followed by that many characters
  public static String readVarString(BufferedReader reader, String line, int offset, BugStruct data)
  throws IOException {
    // The length line is parsed from the offset onward. With offset 0 and a line of "12", exactly
    // 12 characters are then read into the buffer, and the text may span several lines.
    int                        length =
                                 Integer.parseInt(line.substring(offset));
    int                        bytesRead = 0;
    int                        totalBytesRead = 0;
    char[]                     charArray = new char[length];

    totalBytesRead = length;

    // read can return fewer characters than asked for, so the loop keeps reading into the rest of
    // the buffer. It stops when the length is filled or read returns -1 at end of stream.
    while ((totalBytesRead > 0) && (bytesRead >= 0)) {
      bytesRead = reader.read(charArray, (length - totalBytesRead), totalBytesRead);
      totalBytesRead -= bytesRead;
    }

    return new String(charArray);
  }

  // Delete all bug data files - throws if the bug directory
  // can't be listed

  public void deleteBugData() throws Exception {
    String[]                   fileList;
    File                       f;
    f = new File(mBugManager.mBugDir);
    fileList = f.list();
    // An unlistable directory throws before any file is deleted.
    if (fileList == null) {
      System.err.println("BFH ERROR: mBugDir is unavailable ??");
      throw new Exception("BFH ERROR: mBugDir is unavailable ??");
    }

    Context c = ContextManager.getInstance().getContext(mBugManager.mContextId);
    for (int i = 0; i < fileList.length; i++) {
      Debug.println("deleteBugData:" + fileList[i]);
      if (!isBugName(fileList[i])) continue;
      deleteFile(fileList[i]);
    }

    // When the context reads from a zip, bug names among its entries are also passed to
    // deleteFile, along with the names found in the directory.
    if (c.mZipReader != null) {
    Enumeration en = c.mZipReader.getAllZipEntries();
    while (en.hasMoreElements()) {
      ZipEntry zipEnt = (ZipEntry)en.nextElement();
      if (!isBugName(zipEnt.getName())) continue;
      deleteFile(zipEnt.getName());
    }
    }

    // Remove the bug id counter file
    deleteFile("BugCount");
  }

  /**
   * A name counts as a bug file when it starts with 'b' and contains ".bug" or ".old" anywhere.
   * "b7.bug" passes, and "a7.bug" does not.
   */
  public static boolean isBugName(String bugName) {
    if (bugName.charAt(0) != 'b') return false;
    if (bugName.indexOf(".bug") < 0 && bugName.indexOf(".old") < 0) return false;
    return true;
  }

  public void refresh() throws IOException {
    ;
  }

  /**
   * Backs up context 0 with no extra files, then every other context.
   */
  public void backupAll(String backupTo, Request request) throws Exception {
    Vector extraFiles = new Vector();

    ContextManager.getBugManager(0).backup(backupTo, extraFiles);

    // Now backup all the other contexts
    backupOtherContexts(backupTo, request);
  }

  public void backupData(String backupTo, Request request) throws Exception {
    Vector extraFiles = new Vector();
    // Context 0's backup also carries the application jar and a fixed list of install files, while
    // the other contexts get an empty list.
    extraFiles.addElement(ServerConstants.JARFILENAME);
    extraFiles.addElement("FastBugTrack.exe");
    extraFiles.addElement("FastBugTrack");
    extraFiles.addElement("Fit.exe");
    extraFiles.addElement("Fit");
    extraFiles.addElement("FastBugTrack.ico");
    extraFiles.addElement("FastBugTrack.lax");
    extraFiles.addElement("Fit.lax");
    extraFiles.addElement("lax.jar");
    extraFiles.addElement("License.txt");

    ContextManager.getBugManager(0).backup(backupTo, extraFiles);

    // Now backup all the other contexts
    backupOtherContexts(backupTo, request);
  }

  public void backupOtherContexts(String backupTo, Request request) throws Exception {
    Enumeration en = ContextManager.getContextList();
    while (en.hasMoreElements()) {
      Integer contextId = (Integer)en.nextElement();
      BugManager bugManager = ContextManager.getBugManager(contextId.intValue());
      // Skips the manager whose context id is 0, since both callers have already backed it up.
      if (bugManager.mContextId == 0) continue; // context 0 is backed up by the caller
      bugManager.backup(backupTo, new Vector());
    }
  }
}
