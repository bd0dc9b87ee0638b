/*
 * Holds every named configuration table for one context id in a single master Hashtable, loads
 * those tables through a storage helper, and derives per-language string tables from them.
 * getInstance creates an instance lazily and runs init. init picks a database or file storage
 * helper; loadStrings then builds the language and string tables, and loadConfigFiles loads the
 * dropdown and settings tables. getList, getKeysForList and getDropdown look tables up by name and
 * swap in the user-tag table for the users list. updateHashtable replaces a table, rebuilds the
 * user-tag table or the STRINGS- tables as needed, and writes the table back. decodeCfgInfo and
 * getHashBuffer read and write the key,value line format, including embedded translation blocks.
 */
package com.other;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The methods that use or replace the storage helper, and updateHashtable, are synchronized on the
 * instance. The list, dropdown and lookup readers are not, and they read mMasterHashtable and
 * mUserTagsDropdownHashtable directly.
 */
public class ConfigInfo {

    /**
     * Maps a table name to its Hashtable: the config tables named in defConfigs, plus derived
     * tables keyed origLang, origStrings, LANG-SPECIAL, the STRINGS prefix alone, and prefixed
     * keys such as STRINGS-german, LANG-german and SUPPLIED-german.
     */
    public Hashtable mMasterHashtable = null;
    /**
     * Set only by the private constructor, so an instance returned by getInstance never carries
     * -1.
     */
    public int mContextId = -1;

    // Store a ConfigInfo object per context
    private static Hashtable instances = new Hashtable();
    /**
     * Keeps "." when ContextManager.getBugDir throws in init, because that exception is handled
     * and init carries on.
     */
    private String workDir = ".";

    /**
     * Order matters here: the storage helper must be chosen and initialized before loadStrings and
     * loadConfigFiles, since both read tables through loadCfg. getInstance calls this once per
     * context unless ServerConstants.DUPLICATECHECK is set.
     */
    public synchronized void init() throws Exception, SelroriaDataAccessException {
        try {
            workDir = ContextManager.getBugDir(mContextId);
        }
        catch (Exception err) { ExceptionHandler.handleException(err); }

        // The database switch is read from context 0's global properties, so it applies to every
        // context. Any value of EnableDB, even an empty one, triggers the attempt.
        Properties prop = ContextManager.getGlobalProperties(0);
        if (prop != null && prop.getProperty("EnableDB") != null)
            try {
                // The database helper class is loaded by name through ZipReader, and its static
                // getInstance(BugManager) method is invoked reflectively with a null target
                // because the method is static.
                Class c = ZipReader.getInstance().loadClass("selroria.db.CfgDatabaseHelper");
                mCfgStorageHelper = (ICfgStorageHelper) c.getDeclaredMethod("getInstance", new Class[] { BugManager.class }).invoke(null, new Object[] { ContextManager.getBugManager(mContextId) });
            }
            catch (ClassFormatError err) {
                // ClassFormatError is an Error, not an Exception, so it needs its own catch. In
                // either failure case mCfgStorageHelper is left unset, and the file helper is used
                // below.
                ExceptionHandler.handleException (err);
            }
            catch (Exception err) {
                ExceptionHandler.handleException (err);
            }
        // File storage is the fallback whenever no database helper was obtained, so
        // mCfgStorageHelper is non-null from here on.
        if (mCfgStorageHelper == null) mCfgStorageHelper = CfgFileHelper.getInstance(ContextManager.getBugManager(mContextId));
        mCfgStorageHelper.init();
        // loadStrings runs first. loadConfigFiles later reloads the languages table through
        // loadOneConfigFile and replaces the master entry that loadStrings left, but it does not
        // rebuild the STRINGS- tables, which keep what loadStrings built.
        loadStrings();
        loadConfigFiles();
    }

    /**
     * Delegates to the current storage helper, which fills h and returns the table to use. Callers
     * in this class treat FileNotFoundException as a table that is not stored yet.
     */
    public synchronized Hashtable loadCfg(String directory, Hashtable h) throws IOException, SelroriaDataAccessException {
        return mCfgStorageHelper.loadCfg(directory, h);
    }

    /**
     * sep separates key from value in the stored form. updateHashtable passes '=' for the server
     * table and ',' for every other table.
     */
    public synchronized void storeCfg(String directory, Hashtable h, char sep) throws IOException, SelroriaDataAccessException {
        mCfgStorageHelper.storeCfg(directory, h, sep);
    }

    public synchronized void deleteCfg(String directory) throws Exception, SelroriaDataAccessException {
        mCfgStorageHelper.deleteCfg(directory);
    }

    /**
     * Reads to the end of input with no comment skipping and no line budget.
     */
    public static Hashtable decodeCfgInfo(BufferedReader br, Hashtable h) throws IOException {
        return decodeCfgInfo(br, h, false, -1);
    }

    /**
     * Parses key,value lines into h and returns h. A line starting with "FIT_TRANSLATION: " opens
     * a translation block, and h must then be a DropdownHashtable, or the cast below throws
     * ClassCastException. translationLinesCount limits how many non-blank lines are consumed; -1
     * means read until readLine returns null.
     */
    public static Hashtable decodeCfgInfo(BufferedReader br, Hashtable h,
        boolean commentLinesRemoved, int translationLinesCount) throws IOException {
        // Parse the input line by line
        int currentLine = 0;
        String curLine;
        while ((curLine = br.readLine()) != null) {
            // Blank lines are skipped before the counter, so they never use up a translation
            // block's line budget.
            if (curLine.trim().length() == 0)
                continue;
            // Comment lines are skipped but still counted
            if (!commentLinesRemoved || curLine.indexOf('#') != 0) {
                // For "FIT_TRANSLATION: 2::german", dropping the 17-character prefix leaves
                // "2::german". That splits into a count of 2 and the language "german".
                if (curLine.startsWith("FIT_TRANSLATION: ")) {
                    curLine = curLine.substring(17);
                    String [] tmp = curLine.split("::");
                    int translationLines = Integer.parseInt(tmp[0].trim());
                    String lang = tmp[1].trim();
                    DropdownHashtable hx = new DropdownHashtable();
                    // The nested call reads exactly that many counted lines from the same reader
                    // into hx and then returns, so the outer loop resumes on the line after the
                    // block. A non-numeric count throws NumberFormatException, and a header
                    // without "::" throws ArrayIndexOutOfBoundsException.
                    decodeCfgInfo (br, hx, false, translationLines);
                    ((DropdownHashtable) h).setTranslation(lang, hx);
                }
                else if (curLine.indexOf(',') >= 0) {
                    // Only the first comma splits the line: "1,High, urgent" gives key "1" and
                    // value "High, urgent". Values may therefore contain commas, but keys cannot.
                    int comma = curLine.indexOf(',');
                    h.put(curLine.substring(0, comma), curLine.substring(comma + 1));
                }
                else
                    h.put(curLine, curLine);
            }
            ++ currentLine;
            // Returning here leaves the reader just past the last counted line, which the caller
            // needs in order to continue parsing the rest of the input.
            if (translationLinesCount >= 0 && currentLine >= translationLinesCount)
                return h;
        }
        return h;
    }

    public static String getHashBuffer(Hashtable h, String delim) throws IOException {
        return getHashBuffer (h, delim, false);
    }

    /**
     * Serializes h into the text form that decodeCfgInfo reads: an optional SORTORDER line, one
     * line per entry, then one FIT_TRANSLATION block per translation. Entries come out in
     * Hashtable key order, not insertion order. With slashes set, each value is cast to String and
     * passed through BugTrack.escapeSlashes, so a non-String value throws ClassCastException.
     */
    public static String getHashBuffer(Hashtable h, String delim, boolean slashes) throws IOException {
        String results = "";
        if (h instanceof DropdownHashtable) {
            DropdownHashtable dh = (DropdownHashtable) h;
            // A sort order of 0 writes no line. Otherwise, sort order 2 with delim "," gives
            // "SORTORDER,2", which decodeCfgInfo reads back as an ordinary entry with key
            // SORTORDER.
            if (dh.getSortOrder() != 0)
                results += "SORTORDER" + delim + dh.getSortOrder() + "\n";
        }
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            Object thisKey = e.nextElement();
            Object value = h.get(thisKey);
            if (slashes)
                value = BugTrack.escapeSlashes ((String) value);
            // An entry whose key equals its value is written as the bare key. For example,
            // {"x"->"x", "1"->"High"} with "," gives the lines "x" and "1,High". decodeCfgInfo
            // maps a bare key back to itself, so the round trip keeps both entries. With the "="
            // delimiter the pair is written in full.
            if (thisKey != null && (!thisKey.equals(value) || delim == "=")) {
                results += thisKey.toString() + delim + value + "\n";
            }
            else
                results += thisKey + "\n";
        }
        if (h instanceof DropdownHashtable) {
            Hashtable translations = ((DropdownHashtable) h).getTranslations();
            if (translations != null) {
                Enumeration languages = translations.keys();
                while (languages.hasMoreElements()) {
                    String thisLang = (String) languages.nextElement();
                    DropdownHashtable dh = (DropdownHashtable) translations.get(thisLang);
                    // The header carries dh.size() as its line count and is followed by the keys
                    // of dh.getLoadOrder(), one per line. decodeCfgInfo reads exactly that many
                    // lines back into the translation, so the two counts must match for the lines
                    // after the block to parse correctly. readLine also accepts the "\r\n"
                    // endings.
                    results += "FIT_TRANSLATION: " + dh.size () + "::" + thisLang + "\r\n";
                    Enumeration loadOrderKeys = dh.getLoadOrder().elements();
                    while (loadOrderKeys.hasMoreElements()) {
                        String thisKey = (String) loadOrderKeys.nextElement();
                        results += thisKey + "\r\n";
                    }
                }
            }
        }
        return results;
    }

    /**
     * Asks the context's BugManager for a storage helper, given the database helper and file
     * helper class names, then initializes it. Tables already in mMasterHashtable are not
     * reloaded.
     */
    public synchronized void enableDB() throws Exception {
        mCfgStorageHelper = (ICfgStorageHelper)
            ContextManager.getBugManager(mContextId).getGenericStorageHelper (
                "selroria.db.CfgDatabaseHelper", "com.other.CfgFileHelper");
        mCfgStorageHelper.init();
    }

    /**
     * Switches back to file storage for later loads and stores; the tables in memory stay as they
     * are.
     */
    public synchronized void disableDB() throws Exception {
        mCfgStorageHelper = CfgFileHelper.getInstance(ContextManager.getBugManager(mContextId));
        mCfgStorageHelper.init();
    }

    public String getWorkDir() {
        return workDir;
    }

    /**
     * Returns the single instance for contextId, creating it on first use. The new instance is put
     * in the instances table before init runs, so a lookup for the same context during init
     * returns this same object instead of building another. If init throws, the exception is
     * handled and the partly loaded instance is still returned. With
     * ServerConstants.DUPLICATECHECK set, init is skipped and the instance has no storage helper
     * until enableDB or disableDB is called.
     */
    public static ConfigInfo getInstance (int contextId) {
        ContextManager.invalidContextCheck(contextId);
        Integer contextIndex = new Integer(contextId);
        if (ConfigInfo.instances.get(contextIndex) == null) {
            ConfigInfo theConfigInfo = new ConfigInfo (contextId);
            ConfigInfo.instances.put(contextIndex, theConfigInfo);
            try {
                if (!ServerConstants.DUPLICATECHECK)
                    theConfigInfo.init();
            }
            catch (Exception err) { ExceptionHandler.handleException(err); }
        }
        return (ConfigInfo) ConfigInfo.instances.get(contextIndex);
    }

    /**
     * Drops every cached instance, so the next getInstance for any context builds and initializes
     * a new one. References already held elsewhere keep the old objects.
     */
    public static void reset () {
        instances = new Hashtable();
    }

    /**
     * The user-tag table starts empty, so readers that swap it in for the users list never see
     * null, even before init.
     */
    private ConfigInfo (int contextId) {
        mContextId = contextId;
        mMasterHashtable = new Hashtable();
        mUserTagsDropdownHashtable = new DropdownHashtable();
    }

  public Enumeration getKeysForList(String name, Vector v) {
    return getKeysForList(getHashtable(name), name, v);
  }

  /**
   * Returns the keys to list for the named table. Priority keys come back in raw Hashtable order,
   * and the users list is answered from the user-tag table instead of the stored users table. Any
   * other DropdownHashtable orders its own keys. A table that is not a DropdownHashtable just
   * returns its keys, and a null table throws NullPointerException there, so name must already be
   * loaded.
   */
  public Enumeration getKeysForList(Hashtable dropDownHashtable, String name, Vector v) {
    if (dropDownHashtable instanceof DropdownHashtable) {
      int userTags = DropdownHashtable.VALUE;
      DropdownHashtable dh = (DropdownHashtable) dropDownHashtable;
      boolean showUserTagsFirst = false;
      if (name.equals(PRIORITY))
      {
          return dropDownHashtable.keys();
      }
      else if (name.equals(ConfigInfo.USERS)) {
          dh = mUserTagsDropdownHashtable;
          dh.hideVals (false);
          showUserTagsFirst = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
          // This sets the sort order on the shared user-tag table itself, so it stays in effect
          // for later getList and getDropdown calls. Nothing here sets it back; the order changes
          // again only when updateHashtable rebuilds the table from the users data.
          if (showUserTagsFirst)
            dh.setSortOrder (userTags);
      }
      return dh.getKeysForList (v, showUserTagsFirst);
    }
    else
      return dropDownHashtable.keys();
  }

  public Enumeration getList(String name, Vector v) {
    return getList(getHashtable(name), name, v);
  }

  /**
   * Works like getKeysForList but returns the displayed values. For the priority table it gathers
   * every value in Hashtable key order, so {"1"->"High","2"->"Low"} yields High and Low in
   * whatever order keys() gives. Unlike getKeysForList, it never changes the user-tag table's sort
   * order.
   */
  public Enumeration getList(Hashtable dropDownHashtable, String name, Vector v) {
    if (dropDownHashtable instanceof DropdownHashtable) {
      DropdownHashtable dh = (DropdownHashtable) dropDownHashtable;
      boolean showUserTagsFirst = false;
      if (name.equals(PRIORITY))
      {
        String priorityString = "";
        Vector priorities = new Vector();
        Enumeration keys = dropDownHashtable.keys();
        while (keys.hasMoreElements())
        {
            priorities.addElement(dropDownHashtable.get((String)keys.nextElement()));
        }
        return priorities.elements();
      }
      else if (name.equals(ConfigInfo.USERS)) {
          dh = mUserTagsDropdownHashtable;
          dh.hideVals (false);
          showUserTagsFirst = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
      }
      return dh.getList (v, showUserTagsFirst);
    }
    else
      return dropDownHashtable.keys();
  }

  /**
   * Maps a bug field id to the name of the table that holds its choices. The assigned-to,
   * entered-by and last-modified-by fields all share the users table.
   */
  public String getDropdownId(Integer fieldId) {
    if (fieldId.equals(MainMenu.ASSIGNEDTO) || fieldId.equals(MainMenu.ENTEREDBY) || fieldId.equals(MainMenu.LASTMODIFIEDBY))
        return ConfigInfo.USERS;
    else if (fieldId.equals(MainMenu.PRIORITY))
        return ConfigInfo.PRIORITY;
    else if (fieldId.equals(MainMenu.AREA))
        return ConfigInfo.AREA;
    else if (fieldId.equals(MainMenu.ENVIRONMENT))
        return ConfigInfo.ENV;
    else if (fieldId.equals(MainMenu.STATUS))
        return ConfigInfo.STATUS;
    else if (fieldId.equals(MainMenu.PROJECT))
        return ConfigInfo.PROJECT;
    else {
      // Any other field id gets "".
      return "";
    }
  }

  public String getDropdown(Request request, String name, String current) {
    return getDropdown(request, name, current, null, null, true);
  }

  /**
   * Builds the HTML OPTION list for the named table. A DropdownHashtable renders itself, given a
   * translation picked from the request's user profile language. A plain Hashtable is rendered
   * below, and a name with no table yields "".
   */
  public String getDropdown(Request request, String name, String current, Vector includeVals, Vector excludeVals, boolean noneOption) {
    StringBuffer dropDownHtml = new StringBuffer("");

    Hashtable dropDownHashtable = (Hashtable) mMasterHashtable.get(name);
    if (dropDownHashtable instanceof DropdownHashtable) {
        DropdownHashtable dh = (DropdownHashtable) dropDownHashtable;
        boolean showUserTagsFirst = false;
        if (name.equals(ConfigInfo.USERS)) {
            dh = mUserTagsDropdownHashtable;
            dh.hideVals (false);
            showUserTagsFirst = ContextManager.getGlobalProperties(mContextId).get("showUserTagsFirst") != null;
        }
        DropdownHashtable translation = null;
        if (request != null) {
            UserProfile prof = (UserProfile) request.mLongTerm.get("userProfile");
            // The "lang" language key gets no translation table. Any other profile language uses
            // the translation stored under that name, or null when the table has none for it.
            if (prof != null && !"lang".equals (prof.mLanguage))
                if (dh.getTranslations() != null)
                    translation = (DropdownHashtable) dh.getTranslations().get(prof.mLanguage);
        }
        return dh.getDropdown (current, includeVals, excludeVals, noneOption, showUserTagsFirst, translation);
    }

    if (dropDownHashtable != null) {
      // Plain tables are listed in the order the ReverseStringComparer sort gives. For a key "1"
      // with value "High" and current "1", this emits <OPTION VALUE="1" selected>High followed by
      // a newline.
      Enumeration descendingKeys = new SortedEnumeration(dropDownHashtable.keys(), new ReverseStringComparer());
      while (descendingKeys.hasMoreElements()) {
        Object key = descendingKeys.nextElement();
        dropDownHtml.append("<OPTION VALUE=\"" + key + "\"");

        if (key.equals(current))
          dropDownHtml.append(" selected>");
        else
          dropDownHtml.append(">");

        // The users table's options show the login id itself rather than its stored value.
        if (name.equals(ConfigInfo.USERS))
          dropDownHtml.append(key + "\n");
        else
          dropDownHtml.append(dropDownHashtable.get(key) + "\n");
      }
    }

    return dropDownHtml.toString();
  }

    /**
     * Looks a login id up in the user-tag table. A known id returns its tag string; anything else
     * is returned unchanged, so an unknown "user1" gives "user1".
     */
    public String getInvertedUserTag(String s) {
        if (mUserTagsDropdownHashtable.get(s) != null)
            return (String) mUserTagsDropdownHashtable.get(s);

        return s;
    }

    public Hashtable getHashtable (String name) {
      return (Hashtable) mMasterHashtable.get(name);
    }

    /**
     * Rebuilds STRINGS-<lang> for every key of the languages table, layering sources so that later
     * ones win. The layers are a copy of the server table, a styleName default, origLang,
     * SUPPLIED-<lang>, LANG-<lang>, origStrings, LANG-SPECIAL, and finally selected global
     * properties of context 0. The languages table must already be in mMasterHashtable, or keys()
     * throws NullPointerException, and context mContextId must have global properties.
     */
    private void buildLanguageStrings () {
        Enumeration languages = getHashtable (LANGUAGES).keys ();
        while (languages.hasMoreElements ()) {
            String thisLang = (String) languages.nextElement();
            Hashtable serverConstants = (Hashtable) mMasterHashtable.get(SERVER);
            if (serverConstants == null) serverConstants = new Hashtable();
            Hashtable strings = (Hashtable) serverConstants.clone();
            // styleName comes from the server table when present, otherwise from the context's
            // styleName property, otherwise it defaults to main.css.
            if (strings.get("styleName") == null) {
                String styleName = "main.css";
                Properties prop = ContextManager.getGlobalProperties(mContextId);
                if (prop.getProperty("styleName") != null)
                    styleName = prop.getProperty("styleName");
                strings.put("styleName", styleName);
            }
            Hashtable origLang = (Hashtable) mMasterHashtable.get(ORIG_LANG);
            if (origLang != null) {
                Enumeration keys = origLang.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement ();
                    strings.put(key, origLang.get(key));
                }
            }
            Hashtable langSupplied = (Hashtable) mMasterHashtable.get(SUPPLIED + thisLang);
            if (langSupplied != null) {
                Enumeration keys = langSupplied.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement ();
                    strings.put(key, langSupplied.get(key));
                }
            }
            Hashtable lang = (Hashtable) mMasterHashtable.get(LANG + thisLang);
            if (lang != null) {
                Enumeration keys = lang.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement ();
                    strings.put(key, lang.get(key));
                }
            }
            Hashtable origStrings = (Hashtable) mMasterHashtable.get(ORIG_STRINGS);
            if (origStrings != null) {
                Enumeration keys = origStrings.keys();
                while (keys.hasMoreElements()) {
                    Object key1 = keys.nextElement();
                    Object value = origStrings.get(key1);
                    // Keys starting with "s" that an earlier layer already set are kept, so a
                    // translated "sSubmit" from LANG-german survives. Every other origStrings key,
                    // such as TITLE, overwrites the earlier layers.
                    if (strings.get(key1) != null && key1.toString().indexOf("s") == 0)
                        continue;
                    strings.put (key1, value);
                }
            }
            Hashtable langSpecial = (Hashtable) mMasterHashtable.get(LANG_SPECIAL);
            if (langSpecial != null) {
                Enumeration keys = langSpecial.keys();
                while (keys.hasMoreElements()) {
                    Object key1 = keys.nextElement ();
                    strings.put(key1, langSpecial.get(key1));
                }
            }
            // Add URL prefixes and header settings from global properties
            Properties globalProps = ContextManager.getGlobalProperties(0);
            // Only context 0's properties are consulted here. Each of the five keys overrides the
            // layers above only when it is set.
            if (globalProps != null)
            {
                if (globalProps.getProperty("sURLPREFIX") != null)
                    strings.put("sURLPREFIX", globalProps.getProperty("sURLPREFIX"));
                if (globalProps.getProperty("sURLPREFIXFILE") != null)
                    strings.put("sURLPREFIXFILE", globalProps.getProperty("sURLPREFIXFILE"));
                if (globalProps.getProperty("HEADERMETA") != null)
                    strings.put("HEADERMETA", globalProps.getProperty("HEADERMETA"));
                if (globalProps.getProperty("METACHARSET") != null)
                    strings.put("METACHARSET", globalProps.getProperty("METACHARSET"));
                if (globalProps.getProperty("FAVICON") != null)
                    strings.put("FAVICON", globalProps.getProperty("FAVICON"));
            }
            // Stored under a key such as "STRINGS-german". The unsuffixed STRINGS table set by
            // loadStrings is not touched here.
            mMasterHashtable.put (STRINGS + thisLang, strings);
        }
    }

    public synchronized void updateHashtable(String name, Hashtable newData) throws IOException {
        updateHashtable(name, newData, true);
    }

    /**
     * Replaces the named table in memory, then persists it when store is true. The in-memory put
     * comes first, so if storeCfg throws, the new table is still in use but not saved.
     */
    private synchronized void updateHashtable(String name, Hashtable newData, boolean store) throws IOException {
        BugManager settings = ContextManager.getBugManager(mContextId);
        mMasterHashtable.put(name, newData);
        if (name.equals(ConfigInfo.USERS)) {
            // This is a new object rather than a cleared one. The loop over fields below repoints
            // each type-6 field at it, so those fields do not keep the previous table.
            mUserTagsDropdownHashtable = new DropdownHashtable();
            if (newData instanceof DropdownHashtable) {
                DropdownHashtable dh = (DropdownHashtable) newData;
                mUserTagsDropdownHashtable.setSortOrder (dh.getSortOrder());
            }
            Enumeration users = ((Hashtable)mMasterHashtable.get(ConfigInfo.USERS)).keys();
            while (users.hasMoreElements()) {
                String loginid = (String) users.nextElement();
                // Each login id maps to itself unless its profile has a non-empty user tag; in
                // that case UserProfile.getTagString supplies the display string.
                String userTag = loginid;
                UserProfile prof = settings.getUserProfile (loginid);
                if (prof != null) {
                    if (prof.mUserTag != null && prof.mUserTag.length() > 0)
                        userTag = UserProfile.getTagString (prof.mLoginId, mContextId);
                }
                mUserTagsDropdownHashtable.put(loginid, userTag);
            }
            // Fields of type 6 get the new table as their list, so their choices follow the
            // rebuilt user tags.
            Enumeration fields = settings.getFieldTable().elements();
            while (fields.hasMoreElements()) {
                UserField field = (UserField) fields.nextElement();
                if (field != null && field.mType == 6)
                    field.mList = mUserTagsDropdownHashtable;
            }
        }
        // The server table is stored with '=' between key and value; every other table, including
        // users, is stored with ','.
        if (store && name.equals (ConfigInfo.SERVER))
            this.storeCfg (name, newData, '=');
        else if (store)
            this.storeCfg (name, newData, ',');
        // Any name starting with "LANG-", including LANG-SPECIAL, rebuilds all STRINGS- tables.
        // "languages" does not match the prefix, so changing the language list alone rebuilds
        // nothing.
        if (name.startsWith (LANG))
            buildLanguageStrings();
    }

    /**
     * A simpler reader than decodeCfgInfo. Every line starting with '#' is skipped, but blank
     * lines are not. There is no translation block or line budget, and only the first comma splits
     * key from value.
     */
    public static Hashtable readBR (BufferedReader br, Hashtable h) throws IOException {
        String curLine;
        while ((curLine = br.readLine()) != null) {
            if (curLine.indexOf ('#') == 0)
                continue;
            if (curLine.indexOf (',') >= 0) {
                int comma = curLine.indexOf (',');
                h.put (curLine.substring (0, comma), curLine.substring (comma + 1));
            }
            else
                h.put (curLine, curLine);
        }
        return h;
    }

    // Loads one named configuration table into the master table.
    public Hashtable loadOneConfigFile(String curCfgFile) {
        // Every table is a DropdownHashtable except groups, which uses a GroupDropdownHashtable
        // for this context.
        Hashtable H = new DropdownHashtable();
        if (curCfgFile.equals(GROUPS))
            H = new GroupDropdownHashtable(mContextId);
        try {
            // When loading throws, the pre-created empty table is kept, so callers always get a
            // table back.
            H = loadCfg(curCfgFile,H);
        } catch (FileNotFoundException e) {
            try {
                // Only the two assignment tables fall back to bundled defaults read from
                // bugs.orig/<name>.cfg when nothing is stored. Every other missing table stays
                // empty.
                if (ASSIGN_SIMPLE.equals(curCfgFile) || ASSIGN_COMPLEX.equals(curCfgFile)) {
                  // into the dropdown table, so that a rule's stored algorithm shows as chosen
                  H.putAll(CfgFileHelper.readJarStream(ZipReader.getInstance("")
                      .readFile("bugs.orig/" + curCfgFile + ".cfg")));
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        // The table is put under its name even after a failure, so later lookups by name find an
        // empty table rather than null.
        mMasterHashtable.put(curCfgFile, H);
        return H;
    }

    /**
     * Shared by all instances and rebuilt on each loadConfigFiles call, so it always holds the
     * same 25 names.
     */
    public static Vector defConfigs = null;
    /**
     * Loads the configuration files.
     */
    public void loadConfigFiles() {
        defConfigs = new Vector();
        defConfigs.addElement(ENV);
        defConfigs.addElement(PROJECT);
        defConfigs.addElement(AREA);
        defConfigs.addElement(PRIORITY);
        defConfigs.addElement(STATUS);
        defConfigs.addElement(GROUPS);
        defConfigs.addElement(FIELDS);
        defConfigs.addElement(FIELDCONTROL);
        defConfigs.addElement(HIDESECTIONS);
        defConfigs.addElement(FIELDORDER);
        defConfigs.addElement(ADDITIONAL_CSS);
        defConfigs.addElement(ANON);
        defConfigs.addElement(NOTIFY_LIST);
        defConfigs.addElement(RULES);
        defConfigs.addElement(ASSIGN_SIMPLE);
        defConfigs.addElement(ASSIGN_COMPLEX);
        defConfigs.addElement(RETURN_MESSAGES);
        defConfigs.addElement(MAIL_SERVER);
        defConfigs.addElement(EVENTS);
        defConfigs.addElement(WORKFLOW);
        defConfigs.addElement(LANGUAGES);
        defConfigs.addElement(MSPROJECT);
        defConfigs.addElement(MSPROJECT_DUR);
        defConfigs.addElement(USERS);
        defConfigs.addElement(IGNORE);

        // Tables are loaded in list order; users comes near the end, after groups and the other
        // tables.
        Enumeration cfgScanner = defConfigs.elements();
        String curCfgFile;
        while(cfgScanner.hasMoreElements()) {
            curCfgFile = (String)cfgScanner.nextElement();
            loadOneConfigFile(curCfgFile);
        }

        // Needs the users table loaded above. It rebuilds the user-tag table without writing users
        // back to storage.
        initializeUserTagsHash ();

        // Needs the additionalCSS table loaded above, which loadOneConfigFile has put in place.
        correctAdditionalCSSDefaults ();

        Hashtable groupHash = (Hashtable) mMasterHashtable.get (GROUPS);
        // Adds the master group as a key mapping to itself when storage has none. This change
        // stays in memory only.
        if (groupHash.get(Group.MASTERGROUP) == null)
          groupHash.put(Group.MASTERGROUP, Group.MASTERGROUP);

        BugManager.getInstance(mContextId).checkForFieldOrderDefault ();
    }

    public void correctAdditionalCSSDefaults () {
        String rule1Old = "//TR.menurow1<SUB COMMA> TR.menurow1 TD {background-color: #50e010}";
        String rule2Old = "//TR.menurow2<SUB COMMA> TR.menurow2 TD {background-color: #90f060}";
        String rule1New = "/*TR.menurow1<SUB COMMA> TR.menurow1 TD {background-color: #50e010}*/";
        String rule2New = "/*TR.menurow2<SUB COMMA> TR.menurow2 TD {background-color: #90f060}*/";
        boolean changed = false;
        Hashtable h = getHashtable (ADDITIONAL_CSS);
        String css = (String) h.get ("css");
        if (css != null && css.indexOf (rule1Old) >= 0) {
            css = StringUtils.replaceAll (css, rule1Old, rule1New);
            changed = true;
        }
        if (css != null && css.indexOf (rule2Old) >= 0) {
            css = StringUtils.replaceAll (css, rule2Old, rule2New);
            changed = true;
        }
        if (css != null) h.put ("css", css);
    }

    /**
     * Loads the language and string tables into the master table.
     */
    public void loadStrings() {
        // Builds origLang from the bundled lang.cfg plus the context's template-lang.cfg overrides
        // and any hookup changes. It then makes sure the languages list exists with the default
        // languages and loads the SUPPLIED- and LANG- tables for each language. Next it builds
        // STRINGS and origStrings from strings.cfg, loads LANG-SPECIAL, and finally runs
        // buildLanguageStrings. Each read failure is handled and leaves an empty or absent table
        // instead of stopping the load.
        Hashtable strings = null;
        try { strings = CfgFileHelper.readJarStream (ZipReader.getInstance("")
                .readFile("bugs.orig/lang.cfg"));
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        if (strings == null)
            strings = new Hashtable();
        try {
            Context ctx = ContextManager.getInstance().getContext(mContextId);
            if (ctx.mZipReader != null) {
                // Entries from the context's template-lang.cfg override bundled entries with the
                // same key.
                Hashtable customStringsHash = CfgFileHelper.readJarStream (ctx.mZipReader.readFile ("template-lang.cfg"));
                if (customStringsHash != null && customStringsHash.size () > 0) {
                    Enumeration newElements = customStringsHash.keys ();
                    while (newElements.hasMoreElements ()) {
                        Object nextElement = newElements.nextElement ();
                        strings.put (nextElement, customStringsHash.get (nextElement));
                    }
                }
            }
        }
        catch (Exception err) {
            ExceptionHandler.handleException(err);
        }
        // Let hookups add or override strings
        HookupManager.getInstance().callHookup("com.other.ConfigInfo.loadStrings", null, strings);
        // This is a shallow copy, so later changes to strings do not reach origLang.
        mMasterHashtable.put(ORIG_LANG, strings.clone());

        // Create the default language list when none is stored yet

        Hashtable curLang = new Hashtable();
        // Distinguishes a missing languages table, which is normal on first start, from a real
        // read error. After an error, no defaults are created or stored, so a stored list that
        // failed to load is not overwritten.
        boolean langLoadFailed = false;
        try {
            curLang = loadCfg(LANGUAGES, curLang);
        }
        catch (FileNotFoundException e) {
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
            langLoadFailed = true;
        }
        // On first start this creates the list with the single key "lang" and stores it. It also
        // seeds LANG-lang from a stored "lang" table if one exists.
        if (!langLoadFailed && (curLang == null || curLang.size() == 0)) {
            curLang = new DropdownHashtable();
            curLang.put("lang", "Eng");
            try {
                updateHashtable(LANGUAGES, curLang);
                Hashtable supported = new Hashtable();
                try {
                    supported = loadCfg("lang", supported);
                } catch (FileNotFoundException e) {
                    // A missing file is the normal case before initialization
                }
                catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
                if (supported != null && !supported.isEmpty()) {
                    updateHashtable(LANG + "lang", supported);
                }
            }
            catch (Exception err) {
                ExceptionHandler.handleException(err);
            }
        }
        // Reloads the languages table from storage into mMasterHashtable, picking up what was just
        // stored. curLang is now the same object as the master entry.
        curLang = loadOneConfigFile(LANGUAGES);

        // Changes only the display name of the base language, and only in memory. It is written
        // out too if the loop below stores the list for a missing default language.
        curLang.put("lang", "English");

        // Default languages, visited in Hashtable order; keys are language ids and values are
        // display names.
        Hashtable defaultLangs = new Hashtable();
        defaultLangs.put ("german", "German");
        defaultLangs.put ("french", "Français");
        defaultLangs.put ("portuguese", "Português");
        defaultLangs.put ("spanish", "Español");
        Enumeration defaultLangsList = defaultLangs.keys ();

        while (defaultLangsList.hasMoreElements ()) {
            String thisLang = (String) defaultLangsList.nextElement ();
            // Adds and persists each missing default language with an empty LANG- table, unless
            // the stored list failed to load. The bundled SUPPLIED- table is refreshed every time,
            // even when the language already exists.
            if (!langLoadFailed && ! curLang.containsKey (thisLang)) {
                try {
                    curLang.put (thisLang, (String) defaultLangs.get (thisLang));
                    updateHashtable(LANGUAGES, curLang);
                    updateHashtable(LANG + thisLang, new Hashtable());
                }
                catch (Exception err) {
                    ExceptionHandler.handleException(err);
                }
            }
            Hashtable langSupplied = null;
            try {
                langSupplied = CfgFileHelper.readJarStream (ZipReader.getInstance("")
                    .readFile("bugs.orig/" + thisLang + ".cfg"), true);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
            if (langSupplied == null)
                langSupplied = new Hashtable();
            // Replaced on every load, regardless of langLoadFailed. A bundled file that cannot be
            // read leaves an empty SUPPLIED- table.
            mMasterHashtable.put(SUPPLIED + thisLang, langSupplied.clone());
        }

        // Loads LANG-<key> for every language in the list, including defaults just added; a
        // missing stored table becomes empty.
        Enumeration keys = curLang.keys();
        while (keys.hasMoreElements()) {
            String curKey = (String) keys.nextElement();
            Hashtable H = new Hashtable();
            try {
                H = loadCfg(LANG + curKey, H);
            } catch (FileNotFoundException e1) {
                // A missing file is the normal case before initialization
            } catch (Exception e1) {
                ExceptionHandler.handleException(e1);
            }
            if (H == null)
                H = new Hashtable();
            mMasterHashtable.put(LANG + curKey, H.clone());
        }

        Hashtable finalTable = null;
        try {
            // Base strings come from the bundled strings.cfg, then the context's strings.cfg
            // overrides them. If the bundled read fails, neither STRINGS nor origStrings is set.
            finalTable = CfgFileHelper.readJarStream (ZipReader.getInstance("")
                .readFile("bugs.orig/strings.cfg"));
            try {
                Context ctx = ContextManager.getInstance().getContext(mContextId);
                if (ctx.mZipReader != null) {
                    Hashtable customStringsHash = CfgFileHelper.readJarStream (ctx.mZipReader.readFile ("strings.cfg"));
                    if (customStringsHash != null && customStringsHash.size () > 0) {
                        Enumeration newElements = customStringsHash.keys ();
                        while (newElements.hasMoreElements ()) {
                            Object nextElement = newElements.nextElement ();
                            finalTable.put (nextElement, customStringsHash.get (nextElement));
                        }
                    }
                }
            }
            catch (Exception err) {
                ExceptionHandler.handleException(err);
            }

            // The title, version and product entries, and with PASSIT the logo IMAGE markup, are
            // added before the copy to origStrings, so both tables carry them.
            setTitle (finalTable);
            finalTable.put("VERSION", BugTrack.mVersion);
            finalTable.put("PRODVERSION", ServerConstants.PRODVERSION);
            finalTable.put("PRODNAME", ServerConstants.PRODNAME);
            if (ServerConstants.PASSIT)
                finalTable.put("IMAGE", "<IMG SRC=\"<SUB rLogo>\" <SUB rLogoParams> alt=\"<SUB rLogoAlt>\"> <SUB sAfterLogo>");
            mMasterHashtable.put(STRINGS, finalTable);
            // origStrings is a separate copy; refreshRegisteredTitle later updates it without
            // touching STRINGS.
            mMasterHashtable.put(ORIG_STRINGS, finalTable.clone());
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        Hashtable langSpecial = new Hashtable();
        try {
            // Every exception, including a missing file, leaves an empty LANG-SPECIAL table.
            langSpecial = loadCfg(LANG_SPECIAL, langSpecial);
        } catch (Exception e1) {
        }
        if (langSpecial == null)
            langSpecial = new Hashtable();
        mMasterHashtable.put(LANG_SPECIAL, langSpecial);


        // Runs last so that every layer it reads has already been loaded.
        buildLanguageStrings ();
    }

    /**
     * Puts TITLE and ALCEATITLE into h. Both show the <SUB sUnlicensed> placeholder unless the
     * licence allows more than 100 users: a limit of 100 keeps the placeholder, while 101 uses the
     * LicenseManager message.
     */
    public void setTitle (Hashtable h) {
        String topHeader = "<SUB sUnlicensed>";
        if (LicenseManager.getInstance().getUserLimit () > 100)
            topHeader = LicenseManager.getInstance().getMessage ();
        String title = "<DIV class=reportheader1>" + topHeader + "</DIV>";
        String selroriaTitle = "<SPAN style=\"font-size: 18pt;\">" + topHeader + "</SPAN><P>";
        h.put("TITLE", title);
        h.put("ALCEATITLE", selroriaTitle);
    }

    /**
     * Re-applies the title to origStrings and rebuilds every STRINGS-<lang> table. The unsuffixed
     * STRINGS table keeps its old title.
     */
    public void refreshRegisteredTitle () {
        setTitle (getHashtable(ORIG_STRINGS));
        buildLanguageStrings ();
    }

    public static BufferedReader getProperBufferedReader (InputStream is) throws IOException {
        return getProperBufferedReader(is, MyByteArrayOutputStream.getSystemCharset());
    }

    /**
     * Returns null when none of the three charset names is accepted, after handling the last
     * error.
     */
    public static BufferedReader getProperBufferedReader (InputStream is, String aCharset) throws IOException {
        // Always read as Latin-1; each fallback tries another name for the same charset
        BufferedReader ret = null;
        try {
            ret = new BufferedReader (new InputStreamReader (is, "ISO-8859-1"));
        }
        catch (Exception err) {
            try {
                ret = new BufferedReader(new InputStreamReader (is,
                            "ISO8859_1"));
            } catch (Exception err2) {
                try {
                    ret = new BufferedReader(new InputStreamReader (is,
                            "LATIN1"));
                } catch (Exception err3) {
                    // Unexpected exception - unable to support even latin-1
                    ExceptionHandler.handleException(err3);
                }
            }
        }
        return ret;
    }

    /**
     * Reverse lookup in the priority table: with {"1"->"High"}, "High" gives "1", while text with
     * no matching value is returned as it is.
     */
    public String getPriorityIntFromText (String priority) {
        Hashtable priorities = getHashtable(PRIORITY);
        String curKey;
        Enumeration keys = priorities.keys();
        while (keys.hasMoreElements())
        {
            curKey = new StringBuffer().append("").append(keys.nextElement()).toString();
            if (priorities.get(curKey).equals(priority))
                return curKey;
        }
        return priority;
    }

    /**
     * Rebuilds the user-tag table and the type-6 field lists from the users table already in
     * memory. store is false, so nothing is written back, and any error is handled.
     */
    public void initializeUserTagsHash () {
        try {
            Hashtable users = (Hashtable) mMasterHashtable.get(USERS);
            updateHashtable(ConfigInfo.USERS, users, false);
        }
        catch (Exception err) {
            ExceptionHandler.handleException (err);
        }
    }

    // User Tag functionality
    public DropdownHashtable mUserTagsDropdownHashtable;
    /**
     * Null until init, enableDB or disableDB sets it; every loadCfg, storeCfg and deleteCfg goes
     * through it.
     */
    public ICfgStorageHelper mCfgStorageHelper = null;

    public static String ORIG_STRINGS = "origStrings";
    public static String ORIG_LANG = "origLang";
    /**
     * Prefixes joined with a language key, so LANG + "german" gives "LANG-german". STRINGS alone
     * names the base strings table.
     */
    public static String STRINGS = "STRINGS-";
    public static String LANG = "LANG-";
    public static String SUPPLIED = "SUPPLIED-";
        /**
         * Begins with the LANG prefix, so updating this table through updateHashtable rebuilds the
         * language strings.
         */
        public static String LANG_SPECIAL = "LANG-SPECIAL";

    public static String SERVER = "server";
    public static String USERS = "users";
    public static String ENV = "env";
    public static String PROJECT = "project";
    public static String AREA = "area";
    public static String PRIORITY = "pri";
    public static String STATUS = "status";
    public static String GROUPS = "group";
    public static String FIELDS = "fields";
    public static String FIELDCONTROL = "fieldctl";
    public static String HIDESECTIONS = "hideSections";
    public static String ANON = "anon";
    public static String NOTIFY_LIST = "notifyList";
    public static String RULES = "mailRules";
    public static String ASSIGN_SIMPLE = "assignSimple";
    public static String ASSIGN_COMPLEX = "assignComplex";
    public static String RETURN_MESSAGES = "returnMessages";
    public static String MAIL_SERVER = "mailServer";
    public static String EVENTS = "events";
    public static String WORKFLOW = "workflow";
    public static String LANGUAGES = "languages";
    public static String FIELDORDER = "fieldorder";
    public static String ADDITIONAL_CSS = "additionalCSS";
    public static String MSPROJECT = "msproject";
    public static String MSPROJECT_DUR = "msprojectdur";

    public static String IGNORE = "ignore";

    // Constants related to the display of bugs

    static public Hashtable mLargeFields = new Hashtable();
    static {
        // Keys are the string forms of the field ids ("" + id) plus the literal "CB", so lookups
        // must use strings.
        mLargeFields.put("" + MainMenu.SUBJECT, "1");
        mLargeFields.put("" + MainMenu.FIRSTDESCRIPTION, "1");
        mLargeFields.put("" + MainMenu.LASTDESCRIPTION, "1");
        mLargeFields.put("" + MainMenu.DESCRIPTION, "1");
        mLargeFields.put("" + MainMenu.ATTACHMENTS, "1");
        mLargeFields.put("" + MainMenu.NOTIFYLIST, "1");
        mLargeFields.put("" + "CB", "1");
    }

    // Fields hidden when entering a new bug
    static public Hashtable mNewBugHiddenFields = new Hashtable();
    static {
        // Keyed the same way, by the string form of each field id.
        mNewBugHiddenFields.put("" + MainMenu.ID, "1");
        mNewBugHiddenFields.put("" + MainMenu.ENTEREDBY, "1");
        mNewBugHiddenFields.put("" + MainMenu.ENTEREDDATE, "1");
        mNewBugHiddenFields.put("" + MainMenu.LASTMODIFIEDBY, "1");
        mNewBugHiddenFields.put("" + MainMenu.DATELASTMODIFIED, "1");
        mNewBugHiddenFields.put("" + MainMenu.RANK, "1");
        mNewBugHiddenFields.put("" + MainMenu.ELAPSEDTIME, "1");
    }

    static public Hashtable mDefaultDateFields = new Hashtable();
    static {
        mDefaultDateFields.put("" + MainMenu.ENTEREDDATE, "1");
        mDefaultDateFields.put("" + MainMenu.DATELASTMODIFIED, "1");
        mDefaultDateFields.put("" + MainMenu.REQUESTEDDUEDATE, "1");
        mDefaultDateFields.put("" + MainMenu.ACTUALCOMPLETIONDATE, "1");
    }

    static public Hashtable mDefaultNumberFields = new Hashtable();
    static {
        mDefaultNumberFields.put("" + MainMenu.ID, "1");
        mDefaultNumberFields.put("" + MainMenu.ESTIMATEDHOURS, "1");
        mDefaultNumberFields.put("" + MainMenu.ACTUALHOURS, "1");
        mDefaultNumberFields.put("" + MainMenu.PERCENTCOMPLETE, "1");
        mDefaultNumberFields.put("" + MainMenu.ELAPSEDTIME, "1");
        mDefaultNumberFields.put("" + MainMenu.RANK, "1");
    }

    static public Hashtable mDefaultListFields = new Hashtable();
    static {
        mDefaultListFields.put("" + MainMenu.PRIORITY, "1");
        mDefaultListFields.put("" + MainMenu.PROJECT, "1");
        mDefaultListFields.put("" + MainMenu.AREA, "1");
        mDefaultListFields.put("" + MainMenu.ENVIRONMENT, "1");
        mDefaultListFields.put("" + MainMenu.ENTEREDBY, "1");
        mDefaultListFields.put("" + MainMenu.LASTMODIFIEDBY, "1");
        mDefaultListFields.put("" + MainMenu.ASSIGNEDTO, "1");
        mDefaultListFields.put("" + MainMenu.STATUS, "1");
    }

    // Constants for tab menus
    static public String TAB_MAINMENU = "TAB_MAINMENU";
    static public String TAB_NEWBUG = "TAB_NEWBUG";
    static public String TAB_BULKUPDATE = "TAB_BULKUPDATE";
    static public String TAB_ADMINMENU = "TAB_ADMINMENU";
    static public String TAB_EDITPROFILE = "TAB_EDITPROFILE";
    static public String TAB_FILTERS = "TAB_FILTERS";
    static public String TAB_REPORTS = "TAB_REPORTS";
    static public String TAB_CHARTS = "TAB_CHARTS";
        static public String TAB_LOGOUT = "TAB_LOGOUT";
        static public String TAB_HELP = "TAB_HELP";

    /**
     * Unlike the tables above, this one is keyed by the MainMenu field id values themselves rather
     * than their string forms. Values are table names, as in getDropdownId, though here only
     * assigned-to stands for the users table.
     */
    static public Hashtable mFieldLookup = new Hashtable();
    static {
        mFieldLookup.put(MainMenu.ASSIGNEDTO, ConfigInfo.USERS);
        mFieldLookup.put(MainMenu.ENVIRONMENT, ConfigInfo.ENV);
        mFieldLookup.put(MainMenu.PROJECT, ConfigInfo.PROJECT);
        mFieldLookup.put(MainMenu.AREA, ConfigInfo.AREA);
        mFieldLookup.put(MainMenu.PRIORITY, ConfigInfo.PRIORITY);
        mFieldLookup.put(MainMenu.STATUS, ConfigInfo.STATUS);
    }

    static public Hashtable mFieldNameLookup = new Hashtable();
    static {
        mFieldNameLookup.put(MainMenu.ASSIGNEDTO, "mAssignedTo");
        mFieldNameLookup.put(MainMenu.ENVIRONMENT, "mEnvironment");
        mFieldNameLookup.put(MainMenu.PROJECT, "mProject");
        mFieldNameLookup.put(MainMenu.AREA, "mArea");
        mFieldNameLookup.put(MainMenu.PRIORITY, "mPriority");
        mFieldNameLookup.put(MainMenu.STATUS, "mStatus");
    }

        public static String NO_CLONE = "NO_CLONE";
        public static String ALT_FIELD_CONTROL = "ALT_FIELD_CONTROL";
        public static String ALT_HEADER_CLASS = "ALT_HEADER_CLASS";
        public static String ALT_PROPS = "ALT_PROPS";
        public static String NO_WORKFLOW = "NO_WORKFLOW";
        public static String EDIT_HISTORY_ENTRY = "EDIT_HISTORY_ENTRY";
        public static String BLANK_DROPDOWNS = "BLANK_DROPDOWNS";
        public static String FIELD_PREFIX = "FIELD_PREFIX";
        public static String FOR_NOTIFICATION = "FOR_NOTIFICATION";

}
