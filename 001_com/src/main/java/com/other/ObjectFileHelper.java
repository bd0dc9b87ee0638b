/*
 * Stores objects as text files and reads them back by reflection, one helper per file type and
 * tracker context, with each type mapped to a file prefix, an extension and a counter-file name.
 * getObjectAsString writes the class name, then one entry per public non-static, non-final,
 * non-null field, ending with "EOO]". The static loadObject(BufferedReader, int) reads that text
 * back into a new instance, recursing for vectors of objects. The instance methods put these two
 * together with file names, the bug directory and the object manager. setObjectManager must be
 * called before loading, resetting or listing objects.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Helps BugManager store and retrieve objects.
 * Handles file units like .gen, .cf, .fts, etc.
 */
public class ObjectFileHelper extends FileHelper implements IObjectStorageHelper {
  /**
   * Shared across all contexts; keyed by fileType * 10000 + context id, so there is one helper per
   * type and context.
   */
  private static Hashtable instanceCache = new Hashtable();
  /**
   * Indexed by fileType, together with filePrefixes and countNames: type 1 stores object 42 as
   * "html42.gen" and keeps its counter in "HtmlCount".
   */
  private static String[] fileExtensions = {".fts", ".gen", ".cf"};
  private static String[] filePrefixes = {"", "html", "tsCf"};
  public static String[] countNames = {"FTSCount", "HtmlCount", "TsCfCount"};

  // Which file type we are handling, maps onto the fileExtensions array above.
  private int fileType = -1;

  /**
   * Keeps the loaded objects in memory.
   */
  public IObjectManager objectManager = null;

  private ObjectFileHelper(BugManager mBugManager, int fileType) {
    super(mBugManager, fileExtensions[fileType], filePrefixes[fileType]);
    this.fileType = fileType;
  }

  /**
   * For fileType 1 in context 7 the key is 10007. The cached helper is reused, but its mBugManager
   * is replaced by the caller's on every call.
   */
  public static ObjectFileHelper getInstance(BugManager mBugManager, int fileType) {

    Integer fileTypeContext = new Integer((fileType * 10000) + mBugManager.mContextId);

    if (instanceCache.get(fileTypeContext) == null) {
      ObjectFileHelper bfh = new ObjectFileHelper(mBugManager, fileType);
      instanceCache.put(fileTypeContext, bfh);
    }

    ObjectFileHelper bfh = (ObjectFileHelper) instanceCache.get(fileTypeContext);
    bfh.mBugManager = mBugManager;

    return bfh;
  }


  /**
   * Method implementation of abstract doLoad.
   * Loads the object with the given ID.
   */
  public void doLoad(long id, boolean initLoadFlag)
          throws SelroriaDataAccessException, IOException {
    loadObject(id);
  }

  /**
   * Ids are not handed out here; the call is reported to ExceptionHandler and -99 is returned.
   */
  public int getNextId() throws Exception, SelroriaDataAccessException {
    ExceptionHandler.handleException(new Exception("ObjectFileHelper.getNextId()???"));
    return -99;
  }

  public void storeObject(Object userObject)
          throws SelroriaDataAccessException {
    storeObject(userObject, mBugManager.mBugDir);
  }

  /**
   * The file name comes from the object's public mId field, read by reflection. Any failure, such
   * as a class without a public mId, is reported to ExceptionHandler and not rethrown.
   */
  public void storeObject(Object userObject, String destFileDir)
          throws SelroriaDataAccessException {
    try {
      String objectAsString = getObjectAsString(userObject);

      Class theObjectClass = userObject.getClass();
      Field fld = theObjectClass.getField("mId");
      Object theObjectId = fld.get(userObject);

      byte[] byteArray = com.other.AttachmentDescriptor.getByteArray(objectAsString);
      storeFile(destFileDir, filePrefixes[fileType] + theObjectId + fileExtensions[fileType], byteArray);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }
  }

  /**
   * Returns null when the file cannot be opened or parsed; the error is printed instead of thrown.
   */
  private Object loadObjectFromFile(String fileId) {

    BufferedReader myFile = null;
    Object theObject = null;

    try {
      myFile = BugManager.getProperBufferedReader(new FileInputStream(new File(mBugManager.mBugDir, fileId)));
      theObject = loadObject(myFile, mBugManager.mContextId);
      myFile.close();
    } catch (Exception e) {
      System.err.println("Error loading file: " + fileId);
      e.printStackTrace();
    }

    return theObject;

  }

  /**
   * Opens an object on disk, and loads it into memory
   */
  public static Object loadObject(BufferedReader myFile, int contextId) throws Exception {
    // The first line names the class, which is loaded through ZipReader and must have a public
    // no-argument constructor.
    String loadClassName = myFile.readLine();
    Class loadObjectClass = ZipReader.getInstance().loadClass(loadClassName);

    Object theObject = loadObjectClass.newInstance();

    String lastLine = null;
    while ((lastLine = myFile.readLine()) != null) {
      // Blank lines are skipped, and "EOO]" ends this object, so a nested object inside a vector
      // stops at its own marker.
      if (lastLine.length() == 0) continue;
      if (lastLine.equals("EOO]")) break;

      String rawFldName = "";
      String dataString = "";
      Object dataObject = null;
      Field oneField = null;
      try {
        // Each entry is "name:data". A line with no colon, or naming no public field, is reported
        // and skipped.
        rawFldName = lastLine.substring(0, lastLine.indexOf(':'));
        // Entries named mDefaultRtf are written into the field mDefaultAsRtf.
        if ("mDefaultRtf".equals(rawFldName)) rawFldName = "mDefaultAsRtf";
        dataString = lastLine.substring(lastLine.indexOf(':') + 1);
        oneField = loadObjectClass.getField(rawFldName);
      } catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
      if (oneField == null) continue;

      Class fieldClass = oneField.getType();
      if (fieldClass.equals(dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass)) {
        Date lastModDate = new Date(new Long(dataString).longValue());
        oneField.set(theObject, lastModDate);
      } else if (fieldClass.equals(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
        // For strings the text after the colon is ignored; BugFileHelper.readVarString reads the
        // value from the lines after it.
        String trueBuff = BugFileHelper.readVarString(myFile, null);
        oneField.set(theObject, trueBuff);
      } else if (oneField.getType().equals(int.class)) {
        oneField.setInt(theObject, Integer.parseInt(dataString));
      } else if (oneField.getType().equals(boolean.class)) {
        oneField.setBoolean(theObject, Boolean.valueOf(dataString).booleanValue());
      } else if (fieldClass.equals(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass)) {
        oneField.set(theObject, new Integer(dataString));
      } else if (fieldClass.equals(vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass)) {
        Vector oneVector = new Vector();
        String numElements = dataString.substring(0, dataString.indexOf(':'));
        String elementClass = dataString.substring(dataString.indexOf(':') + 1);
        int numElements_i = Integer.parseInt(numElements);
        for (int i = 0; i < numElements_i; i++) {
          if (elementClass.equals("java.lang.String"))
            oneVector.addElement(myFile.readLine());
          else
            oneVector.addElement(loadObject(myFile, contextId));
        }
        oneField.set(theObject, oneVector);
      } else if (fieldClass.equals(hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass)) {
        // The field gets a DropdownHashtable. Keys and values are read as variable-length strings,
        // and keys become Integers when the key class is java.lang.Integer. For any other key
        // class nothing is read and the table stays empty.
        DropdownHashtable oneHashtable = new DropdownHashtable();
        String tableSize = dataString.substring(0, dataString.indexOf(':'));
        String elementClass = dataString.substring(dataString.indexOf(':') + 1);
        int tableSize_i = Integer.parseInt(tableSize);
        for (int i = 0; i < tableSize_i; i++) {

          if (elementClass.equals("java.lang.String") || elementClass.equals("java.lang.Integer")) {
            String key = BugFileHelper.readVarString(myFile, null);
            String value = BugFileHelper.readVarString(myFile, null);

            if (elementClass.equals("java.lang.Integer")) {
              oneHashtable.put(new Integer(key), value);
            } else {
              oneHashtable.put(key, value);
            }

          }
        }
        oneField.set(theObject, oneHashtable);
      } else {
        System.err.println("Unknown type for fld: " + oneField.getName() + " " + oneField.getType());
      }
    }

    // mContextId is never written by getObjectAsString, so it is filled in from the caller's
    // context.
    Field contextIdField = loadObjectClass.getField("mContextId");
    if (contextIdField != null)
      contextIdField.set(theObject, new Integer(contextId));
    return theObject;
  }

  /**
   * Renames "<prefix><id><ext>" to "<id>.old", replacing any earlier archive. The archive name
   * has no type prefix, unlike storeObject.
   */
  public void archiveObject(long fileName) throws Exception {
    try {
      File ftsFile = new File(mBugManager.mBugDir, filePrefixes[fileType] + fileName + fileExtensions[fileType]);
      File ftoFile = new File(mBugManager.mBugDir, fileName + ".old");
      // Any earlier archive is removed first so the rename has a free target name.
      if (ftoFile.exists()) ftoFile.delete();
      ftsFile.renameTo(ftoFile);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      throw new Exception("Error deleting object.  See Admin Menu->Exception Log for details.");
    }
  }

  /**
   * Resets the objects of this file type held by the object manager.
   */
  public void doReset() {
    objectManager.reset(fileType);
  }

  /**
   * Uses getFields, so only public fields are written, inherited ones included. Fields whose value
   * is null are left out, so on load they keep the value the constructor gives them.
   */
  public static String getObjectAsString(Object obj) throws Exception {

    Class theFileClass = obj.getClass();
    Field[] theFields = theFileClass.getFields();

    String buff = theFileClass.getName() + "\n";

    for (int i = 0; i < theFields.length; i++) {
      Field oneField = theFields[i];
      String theFieldName = oneField.getName();
      Object theObject = oneField.get(obj);
      if (theObject == null) continue;

      int modifier = oneField.getModifiers();
      if (Modifier.isFinal(modifier)) {
        // Do not store final fields.
        continue;
      }
      if (Modifier.isStatic(modifier)) {
        // Do not store static fields.
        continue;
      }
      if (theFieldName.equals("mContextId")) {
        // Do not store mContextId.
        continue;
      }

      Class fieldClass = oneField.getType();
      if (fieldClass.equals(dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass)) {
        Date lastModDate = (Date) theObject;
        buff += theFieldName + ":" + lastModDate.getTime() + "\n";
      } else if (theObject instanceof Number) {
        buff += theFieldName + ":" + theObject + "\n";
      } else if (oneField.getType().equals(boolean.class)) {
        buff += theFieldName + ":" + theObject + "\n";
      } else if (fieldClass.equals(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
        String trueBuff = (String) theObject;
        // A string is written as "name:", then its length, then its text, each on its own line.
        buff += theFieldName + ":\n" + trueBuff.length() + "\n";
        buff += trueBuff + "\n";
      } else if (fieldClass.equals(vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass)) {
        Vector oneVector = (Vector) theObject;
        // An empty vector or table writes nothing at all. On load, such a field keeps its default
        // value.
        if (oneVector != null && oneVector.size() > 0) {
          // The first element's class is written as the class of every element. Strings take one
          // line each; anything else is written as a nested object.
          String classname = oneVector.elementAt(0).getClass().getName();
          buff += theFieldName + ":" + oneVector.size() + ":" + classname + "\n";
          for (int ji = 0; ji < oneVector.size(); ji++) {
            if (classname.equals("java.lang.String"))
              buff += oneVector.elementAt(ji) + "\n";
            else
              buff += getObjectAsString(oneVector.elementAt(ji));
          }
        }
      } else if (fieldClass.equals(hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass)) {
        Hashtable oneHashtable = (Hashtable) theObject;

        if (oneHashtable != null && oneHashtable.size() > 0) {
          Enumeration keys = oneHashtable.keys();

          Object key = keys.nextElement();

          // The key class is taken from whichever key the enumeration yields first, and the
          // enumeration is then restarted so that this key is written too.
          String classname = key.getClass().getName() ;
          buff += theFieldName + ":" + oneHashtable.size() + ":" + classname + "\n";

          keys = oneHashtable.keys();
          while (keys.hasMoreElements()) {
            key = keys.nextElement();
            Object value = oneHashtable.get(key);

            String keyAsString = key.toString();
            // Each key and each value is written as a length line followed by its text.
            buff += keyAsString.length() + "\n";
            buff += keyAsString;

            String valueAsString = value.toString();
            buff += valueAsString.length() + "\n";
            buff += valueAsString;
          }

        }
      } else {
        System.err.println("Warning: unknown type: " + theFieldName + " " + oneField.getType());
      }
    }

    buff += "EOO]\n";
    return buff;
  }


  /**
   * Must be set before loadObject(long), doReset or getObjects, which all use objectManager.
   */
  public void setObjectManager(IObjectManager manager) {
    objectManager = manager;
  }

  /**
   * @see com.other.IObjectStorageHelper#loadObject(long)
   */
  public Object loadObject(long fileId) throws SelroriaDataAccessException {
    // The object read from disk, or null when reading failed, is registered with objectManager
    // before it is returned.
    Object theObject = loadObjectFromFile(filePrefixes[fileType] + fileId + fileExtensions[fileType]);
    objectManager.addObject(theObject);
    return theObject;
  }

  /**
   * @see com.other.IObjectStorageHelper#getObjects()
   */
  public Vector getObjects() throws Exception, SelroriaDataAccessException {
    return objectManager.getObjects(fileType);
  }

  /**
   * @see com.other.IObjectStorageHelper#deleteObject(long)
   */
  public void deleteObject(long objectId) throws Exception {
    // The prefix and extension follow the fileType, as in storeObject.
    deleteFile(filePrefixes[fileType] + objectId + fileExtensions[fileType]);
  }

  /**
   * @see com.other.IObjectStorageHelper#deleteObjectData()
   */
  public void deleteObjectData() throws Exception {
    // Removes this type's stored files, then its counter file, named from countNames.
    deleteExtensionData();
    File bfcFile = new File(mBugManager.mBugDir, countNames[fileType]);
    bfcFile.delete();
  }

  /**
   * Lazily filled by the ternaries above with classForName, so each Class is looked up once and
   * then shared.
   */
  static Class dateClass;
  static Class stringClass;
  static Class integerClass;
  static Class vectorClass;
  static Class hashtableClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // A lookup failure for these core classes is turned into NoClassDefFoundError, so callers
      // need no checked exception.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
