/*
 * Reads and writes configuration tables as ".cfg" files, with one helper per context id held in a
 * static cache. init must run before loadCfg, storeCfg or deleteCfgData, because it fetches the
 * context's ConfigInfo, which those methods use for their work directory. It also replaces that
 * ConfigInfo's master and user-tag tables before reloading strings and config files. loadCfg turns
 * a file into a Hashtable, and storeCfg serializes a table back through ConfigInfo.getHashBuffer.
 * readJarStream parses a comma-separated stream without using any instance state.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CfgFileHelper extends FileHelper implements ICfgStorageHelper {
  
  // local copy of configInfo for this storage manager
  private ConfigInfo configInfo = null;
  
  // local contextid
  private int mContextId = mBugManager.mContextId;

  // Singleton pattern
  private static Hashtable instanceCache = new Hashtable();
  
  private CfgFileHelper(BugManager bugManager) {
    super(bugManager,".cfg");
  }

  /**
   * Creates the helper on the first call for a context id and reuses it afterwards. The caller's
   * BugManager replaces the cached one on every call, so the returned helper works against the
   * latest manager for that context.
   */
  public static CfgFileHelper getInstance(BugManager mBugManager){
    Integer mContextIdInteger = new Integer(mBugManager.mContextId);
    if(instanceCache.get(mContextIdInteger) == null){
      CfgFileHelper instance = new CfgFileHelper(mBugManager);
      instanceCache.put(mContextIdInteger,instance);
    }
    
    CfgFileHelper instanceHelper = (CfgFileHelper) instanceCache.get(mContextIdInteger);
    instanceHelper.mBugManager = mBugManager;
    return instanceHelper;
  }
  
  public void doReset() {}
  
  public void doLoad(long itemNum, boolean bSkipExist) {
    // no-op here
  }

  /**
   * Has all the prep for the reading of the configuration files
   * 
   */
  public void init() throws IOException {
    // Both tables are replaced before loadStrings and loadConfigFiles run, so entries from an
    // earlier init are dropped rather than merged.
    configInfo = ContextManager.getConfigInfo(mContextId);
    configInfo.mMasterHashtable = new Hashtable();
    configInfo.mUserTagsDropdownHashtable = new DropdownHashtable();
    configInfo.loadStrings();
    configInfo.loadConfigFiles();
  }
  
  /**
   * SERVER files for a nonzero context are read with Properties.load when the caller passes a
   * Properties. Every other file is decoded by ConfigInfo.decodeCfgInfo into the given table, and
   * the table it returns is passed back.
   */
  public Hashtable loadCfg(String cfgId, Hashtable table) throws SelroriaDataAccessException, FileNotFoundException {
    try {
      String workDir = configInfo.getWorkDir();
      if(cfgId.equals(ConfigInfo.SERVER)&&mContextId==0) workDir = ".";
      else if(cfgId.equals(ConfigInfo.SERVER) && table instanceof Properties) {
        Properties pb = (Properties)table;
        pb.load(getBufferedInputStream(cfgId+".cfg"));
        return pb;
      }
      BufferedReader cfgStream = getBufferedReader(cfgId+".cfg");
      Hashtable t = ConfigInfo.decodeCfgInfo(cfgStream,table);
      cfgStream.close();
      return t; 
    } catch(FileNotFoundException e) {
      throw e;
    } catch(Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Load "+cfgId+": Cfg Data Access Exception");
    }
  }
  
  public void storeCfg(String cfgId, Hashtable cfgData, char commaChar) throws SelroriaDataAccessException { 
    storeCfg(cfgId, cfgData, commaChar, null); 
  }
  
  /**
   * The file goes to masterDir when given. Otherwise the SERVER file of context 0 goes to ".", and
   * everything else goes to the ConfigInfo work directory.
   */
  public void storeCfg(String cfgId, Hashtable cfgData, char commaChar, String masterDir) throws SelroriaDataAccessException {
    try {
      String commaCharSequence = commaChar+"";
      String workDir = configInfo.getWorkDir();
      boolean bServer = false;
      
      if (cfgId.equals(ConfigInfo.SERVER)) {
        bServer = true;
      }
      
      if (masterDir != null) {
        workDir = masterDir;
      } else if (cfgId.equals(ConfigInfo.SERVER)&&mContextId==0) {
        workDir = ".";
      }
      
      // The separator char becomes a one-character string, and bServer tells getHashBuffer whether
      // this is the SERVER table.
      String rOut = ConfigInfo.getHashBuffer(cfgData, commaCharSequence, bServer);
      byte[] bData = AttachmentDescriptor.getByteArray(rOut); 
      storeFile(workDir,cfgId+".cfg",bData);
  
    } catch(Exception e) {
      ExceptionHandler.handleException(e);
      throw new SelroriaDataAccessException("Store "+cfgId+": Cfg Data Access Exception");
    }
  }
 
  public boolean deleteCfg(String strCfgId) throws Exception {  
    deleteFile(strCfgId+".cfg");
	
    return true;                
  }

  /**
   * Deletion failures are printed rather than thrown, and absent files are skipped, so the method
   * continues through every entry.
   */
  public void deleteCfgData() throws Exception {  
    Enumeration enumeration = ConfigInfo.defConfigs.elements();
    while(enumeration.hasMoreElements()) {
      String cfgId = (String)enumeration.nextElement();
      // These ids are kept: the SERVER config and the ids listed here are not deleted.
      if(	!cfgId.equals(ConfigInfo.SERVER) && !cfgId.equals("filters.cfg") &&
    		!cfgId.equals("control.cfg") && !cfgId.equals("install.cfg")	) {
        Debug.println("deleteCfgData:"+cfgId);
        File f = new File(configInfo.getWorkDir(),cfgId+".cfg");
	    if(f.exists() && !f.delete()) 
	      System.out.println("Unable to remove : "+cfgId);
      }
    }

    // Each key of the LANGUAGES table has its own file named ConfigInfo.LANG plus the key plus
    // ".cfg", removed here.
    enumeration = configInfo.getHashtable(ConfigInfo.LANGUAGES).keys();
    while(enumeration.hasMoreElements()) {
      String lang = (String)enumeration.nextElement();
      File f = new File(configInfo.getWorkDir(),ConfigInfo.LANG+lang+".cfg");
      if(f.exists() && !f.delete()) 
        System.out.println("Unable to remove : "+lang);
    }
  }
  
  public static Hashtable readJarStream(InputStream in) throws IOException {
    return readJarStream(in, false);
  }
  
  /**
   * A null stream yields an empty table. When useToCharReader is true, the reader uses
   * MyByteArrayOutputStream.defaultCharset instead of the default reader.
   */
  public static Hashtable readJarStream(InputStream in, boolean useToCharReader) throws IOException {
    Hashtable t = new Hashtable();
    if(in==null) return t;
    BufferedReader br; 
    if(useToCharReader) {      
        br = ConfigInfo.getProperBufferedReader(in, MyByteArrayOutputStream.defaultCharset);
    } else {
        br = ConfigInfo.getProperBufferedReader(in);
    }
    String line;
    while((line = br.readLine()) != null) {
      // skip comment lines
      if(line.indexOf('#')!=0) {
      if(line.indexOf(',')>=0) {
        // The line is split at its first comma only, so "a,b,c" maps key "a" to value "b,c". A
        // line without a comma maps to itself.
        int i = line.indexOf(',');
        String value = line.substring(i+1);
        String encoding = MyByteArrayOutputStream.getSystemCharset();        
        if(useToCharReader) {
          // The value is converted to bytes and back with the system charset.
          value = new String(value.getBytes(encoding), encoding);
        }
        t.put(line.substring(0,i),value);
      } else t.put(line,line);
    }
    }
    return t;
  }

}
