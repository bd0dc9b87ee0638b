/*
 * Stores color code records as files named "cc<id>.ccs" through FileHelper, with one helper per
 * context. getInstance caches a helper per context id in a static table and points it at the bug
 * manager passed on each call, so later loads and stores use that manager's directory and id
 * counter. Loading decodes a file into a ColorCodeStruct, and doLoad then adds it to the bug
 * manager. Storing assigns a new id from the ColorCodeCount sequence when the record has no
 * filename yet, then writes its encoded text.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class ColorCodeFileHelper extends FileHelper implements IColorCodeStorageHelper {
  /**
   * Keyed by the context id as an Integer, and the shown code never removes entries.
   */
  private static Hashtable instancesByContext = new Hashtable();
  
  private ColorCodeFileHelper(BugManager aBugManager) {
    super(aBugManager, ".ccs", "cc");
  }

  public static ColorCodeFileHelper getInstance(BugManager aBugManager) {
    Integer tKey =  new Integer(aBugManager.mContextId);
    if(instancesByContext.get(tKey) == null) {
      ColorCodeFileHelper tInstance = new ColorCodeFileHelper(aBugManager);
      instancesByContext.put(tKey, tInstance);
    }
    
    ColorCodeFileHelper tHelper = (ColorCodeFileHelper)instancesByContext.get(tKey);
    // Reassigned on every call, so a cached helper uses the manager most recently supplied for its
    // context.
    tHelper.mBugManager = aBugManager;
    return tHelper;
  }
  
  public void doReset()
  {
    mBugManager.resetColorCodeList();
  }

  public void doLoad(long aId, boolean doLoadChildren) throws SelroriaDataAccessException {
    ColorCodeStruct tCircle = loadColorCode(aId);
    mBugManager.addColorCode(tCircle);
  }
 
  public void delete(long aId) throws Exception {
    deleteFile("cc" +
               aId + ".ccs"); // cc<id>.ccs
  }

  public void deleteColorCodeData() throws Exception {
    deleteExtensionData();

    // Delete the ColorCode sequence
    File countFile = new File(mBugManager.mBugDir, "ColorCodeCount");
    // File.delete returns false instead of throwing when the file is absent, and the result is
    // ignored here.
    countFile.delete();
  }

  public ColorCodeStruct loadColorCode(long aCircleId) throws SelroriaDataAccessException {
    try
    {
      BufferedReader tReader = getBufferedReader("cc" +
                                 aCircleId + 
                                 ".ccs");
      ColorCodeStruct tColorCode = new ColorCodeStruct();
      tColorCode.mFilename = "cc" + 
                          aCircleId + 
                          ".ccs";
      tColorCode.decodeColorCodeInfo(tReader);
      // Set after decoding, so any context id that decoding left is replaced by the manager's
      // context.
      tColorCode.mContextId = mBugManager.mContextId;
      tReader.close();
      return tColorCode;
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      // Every failure, including a missing file, is logged and then rethrown as
      // SelroriaDataAccessException with the id in the message. The reader is not closed if decoding
      // throws.
      throw new SelroriaDataAccessException("Load " +
                                         aCircleId +
                                         ": ColorCode Data Access Exception");
    }
  }

  public void storeColorCode(ColorCodeStruct tCircle)
      throws SelroriaDataAccessException
  {
    storeColorCode(tCircle, null);
  }


  /**
   * Stores the color code, in aParentFolder instead of the bug directory if it is not null.
   * @param tCircle ColorCodeStruct
   * @param aParentFolder String
   * @throws SelroriaDataAccessException
   */
  
  public void storeColorCode(ColorCodeStruct tCircle, String aParentFolder)
      throws SelroriaDataAccessException
  {
    try
    {
      // A null filename marks a record that was never stored, and it gets the next ColorCodeCount
      // id; for example, id 12 gives "cc12.ccs" and mColorCodeId 12. Later stores reuse that
      // filename.
      if (tCircle.mFilename == null)
      {
        long tCircleId = mBugManager.getGenericId("ColorCodeCount");
        tCircle.mFilename = "cc" + 
                          tCircleId + 
                          ".ccs";
        tCircle.mColorCodeId = (int) tCircleId;
      }

      // aParentFolder, when given, replaces the bug directory only for this write, while the id
      // still comes from this manager's counter.
      String tFolder = mBugManager.getBugDirectory();
      if (aParentFolder != null)
        tFolder = aParentFolder;

      byte[] tBinaryData =
          AttachmentDescriptor.getByteArray(tCircle.encodeColorCodeInfo());
      storeFile(tFolder, tCircle.mFilename, tBinaryData);
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException(e);
      // The message reports mColorCodeId, which still holds its earlier value if the failure came
      // before a new id was assigned.
      throw new SelroriaDataAccessException("Store " +
                                         tCircle.mColorCodeId +
                                         ": ColorCode Data Access Exception");
    }
  }

}
