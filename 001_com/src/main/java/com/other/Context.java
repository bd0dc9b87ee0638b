/*
 * Represents one context, linking its id to its bug manager, configuration, template name and
 * optional zip contents. init loads the bug manager and configuration from ContextManager and, for
 * the ftstemplate.jar template, creates the context's test case manager. Language lookups pick a
 * string table from the request's Language attribute and expand substitution tags in the result.
 * The file methods list zip entries minus the configured ignore list, and deleting a file only
 * adds its name to that list.
 */
package com.other;

import selroria.fts.TestCaseManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class Context {

    public int mContextId;
    public BugManager mBugManager;
    public String mContextTitle;
    public ConfigInfo mConfigInfo;
    public String mContextTemplate = null;
    public ZipReader mZipReader = null;
    /**
     * Filled once by deleteFile on its first call and never refreshed afterwards.
     */
    public Vector mZipReaderFilenames = null; // cached filenames

    /**
     * Must run before the language methods unless mConfigInfo is already set; getCorrectStrings
     * calls it when the configuration is missing.
     */
    public void init() {
        mBugManager = ContextManager.getBugManager(mContextId);
        mConfigInfo = ContextManager.getConfigInfo(mContextId);
        // Initialize test case manager for this context.
        if (templateIs("ftstemplate.jar")) {
            TestCaseManager.getInstance(this.mContextId);
        }
    }

    public boolean templateIs(String theName) {
        return mContextTemplate != null && mContextTemplate.equals(theName);
    }

    public String getBugString() {
        return getLanguageStringConverted("sBug", null);
    }

    public Hashtable getCorrectStrings(Request req) {
        ConfigInfo theConfig = mConfigInfo;
        // Calls init when no configuration is loaded, which also reloads mBugManager.
        if (theConfig == null) {
            init();
        }
        // now get the correct set of labels.
        String theLabels;
        // A null request, or a missing or empty Language attribute, falls back to the lang table.
        if (req != null) {
            theLabels = req.getAttribute("Language");
            if (theLabels == null || theLabels.length() == 0) {
                theLabels = "lang";
            }
        } else {
            theLabels = "lang";
        }
        Hashtable theStrings = AdminLanguage.getStringsTable(mConfigInfo, theLabels);
        return theStrings;
    }

    public String getLanguageString(String theString, Request req) {
        String theRetVal;
        Hashtable theStrings = getCorrectStrings(req);
        // Returns null when the key is absent from the chosen table.
        theRetVal = (String) theStrings.get(theString);
        return theRetVal;
    }

    public String getLanguageStringConverted(String theString, Request req) {
        Hashtable theStrings = getCorrectStrings(req);
        String theRetVal;
        theRetVal = getLanguageString(theString, req);
        // Expands <SUB tags in the looked-up string using the same table; e.g. getBugString
        // converts sBug with the default lang table because it passes no request.
        theRetVal =
                HttpHandler.tightSubst(theRetVal, "<SUB ", theStrings, req, false);
        return theRetVal;
    }

    /**
     * Lists the zip entries of this context that are not on the ignore list.
     *
     * @return the entry names
     */
    public String[] getFileList() {
        if (mZipReader == null) {
            // With no zip attached the result is an empty array, never null.
            return new String[0];
        }

        Vector theResult = new Vector();
        NameFilter theFilter = new NameFilter();
        theFilter.setInvert(true);
        theFilter.setNameTable(getConfigInfo().getHashtable(ConfigInfo.IGNORE));
        try {
            Enumeration enum1 = mZipReader.getAllZipEntries();
            while (enum1.hasMoreElements()) {
                String theFile = ((ZipEntry) enum1.nextElement()).getName();
                if (theFilter.acceptName(theFile)) {
                    theResult.addElement(theFile);
                }
            }
        } catch (Exception e) {
            // An error while enumerating is reported, and the names collected so far are still
            // returned.
            ExceptionHandler.handleException(e);
        }

        String[] theReturnValue = new String[theResult.size()];
        for (int i = 0; i < theResult.size(); i++) {
            theReturnValue[i] = theResult.elementAt(i).toString();
        }
        return theReturnValue;
    }

    public void deleteFile(String theFile)
            throws SelroriaDataAccessException, IOException {
        // Builds the name cache on the first call, and only when a zip is attached.
        if (mZipReaderFilenames == null && mZipReader != null) {
            mZipReaderFilenames = new Vector();
            Enumeration enum1 = mZipReader.getAllZipEntries();
            while (enum1.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enum1.nextElement();
                mZipReaderFilenames.addElement(entry.getName());
            }
        }
        // Without a zip every name is accepted; with one, only names present in it. The zip itself
        // is left unchanged: the name is put in the ignore table, which is stored as
        // comma-separated config under ignore so getFileList hides it.
        if (mZipReaderFilenames == null || mZipReaderFilenames.contains(theFile)) {
            Hashtable htIgnore = getConfigInfo().getHashtable(ConfigInfo.IGNORE);
            htIgnore.put(theFile, "1");
            getConfigInfo().storeCfg("ignore", htIgnore, ',');
        }
        return;
    }

    public String getTitleOrBugString() {
        String theContextTitle = mContextTitle;
        // A null or empty title falls back to the converted sBug label.
        if (theContextTitle == null || theContextTitle.length() == 0) {
            theContextTitle = getBugString();
        }
        return (theContextTitle);
    }

    public ConfigInfo getConfigInfo() {
        // Loaded lazily from ConfigInfo.getInstance, not from ContextManager as init does.
        if (mConfigInfo == null) {
            mConfigInfo = ConfigInfo.getInstance(mContextId);
        }
        return mConfigInfo;
    }
}
