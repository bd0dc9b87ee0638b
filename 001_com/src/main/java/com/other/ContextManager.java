/*
 * Keeps one shared registry of Context objects keyed by integer id, a cache of each context's
 * Properties, and maps of parent/child track relations. Contexts are created and registered on
 * first lookup. Ids come from a bug, the request's CONTEXT attribute, or the defaultContext global
 * property, and an id of 0 or below stands for the global properties. A context's Properties are
 * loaded once and then cached, from ConfigInfo when EnableDB is set, otherwise from
 * data<id>/server.cfg, otherwise from server.cfg inside the context's zip. The relation maps are
 * built lazily from the TrackParentChild global property, and changes are written back through
 * ConfigInfo, which clears the cache.
 */
package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContextManager {
    /**
     * Shared singleton created by getInstance; getContextList reads this field directly, so it
     * returns null until getInstance has run.
     */
    private static ContextManager instance = null;

    /** key: integer, value: Context */
    private Hashtable contexts = new Hashtable();
    
    /** key: integer, value: Properties */
    private Hashtable propertiesCache = new Hashtable();

    /**
     * Maps a parent Integer to a Vector of child Integers; childParentMap holds the reverse. Both
     * stay null until initParentChild builds them.
     */
    private Hashtable parentChildMap = null;
    private Hashtable childParentMap = null;

    private ContextManager(){}

    /**
     * Returns one past the highest id in use, counting registered contexts and numbered data
     * directories. Example: contexts 1 and 3 with a directory data7 give max 3, then 4, then 8
     * from data7.
     */
    public int getNextContextNumber() {
        int max = 0;
        Enumeration e=contexts.keys();
        while (e.hasMoreElements()) {
            Integer cId = (Integer) e.nextElement();
            if (cId.intValue() > max) max = cId;
        }
        max++;
        // Lists working-directory entries that pass a filter given the name data with prefix
        // matching switched on.
        NameFilter f = new NameFilter();
        f.addName("data");
        f.setPrefixMatch(true);
        String[] dirs = (new File(".")).list(f);
        for (int i=0; i<dirs.length; i++) {
            File td = new File(dirs[i]);
            if (td.isDirectory()) {
                try {
                    // Parses the text after the four-character data prefix; a name whose remainder
                    // is not a number throws, and the empty catch skips that entry.
                    int conNum = Integer.parseInt(dirs[i].substring(4));
                    if (conNum >= max) max = conNum+1;
                } catch (Exception ex) { }
            }
        }
        return max;
    }

    public static Enumeration getContextList() {
        if (instance == null) return null;
        return instance.contexts.keys();
    }

    public void deleteContext(int contextId) {
        // Removes only the in-memory Context; the entry for this id in propertiesCache is left in
        // place.
        contexts.remove(new Integer(contextId));
    }

    public static ContextManager getInstance() {
        if (instance == null) {
            instance = new ContextManager();
        }
        return instance;
    }

    public Context getContext(int contextId) {
        return getContext(new Integer(contextId));
    }

    /**
     * Only checks the registry, whereas getContext would create and register a missing context.
     */
    public boolean isContextValid(int contextId) {
        if (contexts.get(new Integer(contextId)) != null) return true;
        else return false;
    }

    /**
     * Never returns null: an unknown id gets a new empty Context that is registered under that id.
     * A negative id is only reported by invalidContextCheck, and the context is still created.
     */
    public Context getContext(Integer contextId) {
        invalidContextCheck(contextId.intValue());
        Context c = (Context) contexts.get(contextId);
        if (c == null) {
            c = new Context();
            c.mContextId = contextId;
            contexts.put(contextId, c);
        }
        return c;
    }

    /**
     * Falls back to 0 when defaultContext is missing or is not a number, because the parse failure
     * is swallowed.
     */
    public static int getDefaultContextId(Request request) {
        int defaultContextId = 0;
        Properties props = ContextManager.getGlobalProperties(0);
        try {
            defaultContextId = Integer.parseInt(
                props.getProperty("defaultContext"));
            props.get("defaultContext");
        } catch (Exception ex) { }
        return defaultContextId;
    }

    public Context getContext(final Request request) {
        Integer defaultContextId = request.getAttributeAsInteger("CONTEXT");
        if (defaultContextId == null) {
            defaultContextId = new Integer(getDefaultContextId(request));
        }
        return getContext(defaultContextId);
    }

    /**
     * A CONTEXT attribute that fails to parse counts as absent, so the default context id is used
     * instead.
     */
    public static int getContextId(final Request request)
    {
        Integer defaultContextId = null;
        try {
            defaultContextId = request.getAttributeAsInteger("CONTEXT");
        } catch (NumberFormatException e) {}

        if (defaultContextId == null) {
            return getDefaultContextId(request);
        } else {
            return defaultContextId.intValue();
        }

    }

    public void setContext(int contextId, Context c) {
        contexts.put(new Integer(contextId), c);
    }

    /**
     * A bug's own context wins over the request. A missing CONTEXT attribute ends in a quietly
     * caught NullPointerException, while other failures are reported; both fall back to the
     * default id.
     */
    public static int getContextId(BugStruct bug, Request request) {
        if (bug != null) return bug.mContextId;
        try {
            return request.getAttributeAsInteger("CONTEXT").intValue();
        } catch (NullPointerException npe) {
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return getDefaultContextId(request);
    }

    public static BugManager getBugManager(Integer contextId) {
        // Goes through getContext, so this registers the context if it is absent, and the else
        // branch is not reached.
        Context context = instance.getContext(contextId);
        if (context != null) return context.mBugManager;
        else return null;
    }

    /**
     * Throws and at once catches, so a negative id is reported through ExceptionHandler while the
     * caller carries on normally.
     */
    public static void invalidContextCheck(int contextId){
        if (contextId < 0) {
            try {
                throw new Exception("INVALID TRACK PROBLEM!");
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }        
    }

    public static BugManager getBugManager(Request request) {
        return BugManager.getInstance(getContextId(null,request));
    }


    public static BugManager getBugManager(int contextId) {
        return BugManager.getInstance(contextId);
    }

    public static ConfigInfo getConfigInfo(Request request) {
        return ConfigInfo.getInstance(getContextId(null, request));
    }

    public Properties getProperties(int contextId) {
        return getProperties(contextId, false);
    }

    /**
     * Returns the cached set unless forceLoad is true or nothing is cached yet. In those cases it
     * rebuilds the set and replaces the cache entry. Example: context 2 without EnableDB reads
     * data2/server.cfg, and if that file is missing it tries the zip entry.
     */
    public Properties getProperties(int contextId, boolean forceLoad) {
        Integer i = new Integer(contextId);
        Properties properties = (Properties) propertiesCache.get(i);
        
        if (properties == null || forceLoad) {
           boolean DB_ENABLED = false;
           // Only positive ids check EnableDB; id 0 or below always takes the file path,
           // data<id>/server.cfg.
           if (contextId > 0) {
               Properties props = getGlobalProperties(0);
               if (props != null && props.getProperty("EnableDB") != null)
                   DB_ENABLED=true;
           }        
            
            properties = new Properties();
            try {
                boolean isCfgLoaded = false;
                if (DB_ENABLED) {
                    ConfigInfo.getInstance(contextId).loadCfg(
                            ConfigInfo.SERVER, properties);
                    isCfgLoaded = true;
                } else {
                    File f = new File("data"+contextId+"/server.cfg");
                    if (f.exists()) {
                        FileInputStream in = new FileInputStream(f);
                        properties.load(in);
                        in.close();
                        isCfgLoaded = true;
                    }
                }
                if (!isCfgLoaded) {
                    // Perhaps the Context is a ZIP-contained Context.
                    Context context = getContext(contextId);
                    if (context.mZipReader != null && context.mZipReader.getZipEntry("server.cfg") != null) { 
                        InputStream in = context.mZipReader.readFile("server.cfg");
                        properties.load(in);
                    }
                }
                // The fixed-up result replaces the loaded set before it is cached.
                properties = BugTrack.fixProperties(properties);
            }
            catch (IOException e) {
                ExceptionHandler.handleException(e);
            }
            // This runs after an IOException too, so whatever was loaded so far is cached without
            // fixProperties. It is not reloaded until forceLoad or setGlobalProperties.
            propertiesCache.put(i, properties); 
        }
        return properties;
    }

    /**
     * Gets the properties of the request's context, or the global
     * properties if the request has no context above zero.
     * @param request Request
     * @return Properties global properties
     */
    public static Properties getGlobalProperties(Request request) {
        int contextId = getContextId(request);
        if (contextId > 0) return getInstance().getProperties(contextId);
        else return BugTrack.getGlobalPropertiesX();
    }



    /**
     * Serialises parentChildMap as space-separated parent:child tokens, the same format
     * initParentChild parses. Example: {1=[2,3]} gives "1:2 1:3 ". Parent order follows Hashtable
     * enumeration.
     */
    private String parentChildToString() {
        Vector vec;
        Integer i = null;
        Integer key = null;
        Enumeration e = null;
        StringBuffer sout = new StringBuffer("");

        e = parentChildMap.keys();
        int counter = 0;
        while (e.hasMoreElements()) {
            key = (Integer) e.nextElement();
            vec = (Vector) parentChildMap.get(key);
            for (int j=0; j<vec.size(); j++) {
                i = (Integer) vec.elementAt(j);
                sout.append(key+":"+i+" ");
            }
            counter++;
        }
        return sout.toString();
    }

    /** Loads the parent/child track relations from the TrackParentChild property */
    public void initParentChild() {
        // Builds the maps only once; later edits to TrackParentChild made elsewhere are not seen
        // until reset produces a fresh instance.
        if (parentChildMap == null) {
            parentChildMap = new Hashtable();
            childParentMap = new Hashtable();
            String temp;
            temp = (String) getGlobalProperties(0).get("TrackParentChild");
            if (temp != null && temp.length() > 0) {
                StringTokenizer st = new StringTokenizer(temp);
                while (st.hasMoreElements()) {
                    String str = st.nextToken();
                    // Each token must be parent:child with integer ids. Parse failures here fall
                    // outside the try below, so they propagate out of this method.
                    int index = str.indexOf(':');
                    int parent = Integer.parseInt(str.substring(0,index));
                    int child = Integer.parseInt(str.substring(index+1));
                    try {
                        // persist is false because these pairs came from the stored property
                        // itself.
                        relateTracks(parent, child, false);
                    } catch (Exception e) { ExceptionHandler.handleException(e); }
                }
            }
        }
    }

    /**
    * Relates two tracks, a parent and a child.
    * If "persist" is false, only the HashTable containing the parent/child vector
    * is updated; if "persist" is true, the relations are also written back to the
    * server configuration.
    * @param parent int
    * @param child int
    * @param persist boolean
    */
    public void relateTracks(int parent, int child, boolean persist) throws IOException {
        initParentChild();

        Integer intParent = new Integer(parent);
        Integer intChild = new Integer(child);
        Vector vec;
        Properties props;
        ConfigInfo db;

        // Part 1
        vec = (Vector) parentChildMap.get(intParent);
        if (vec == null) vec = new Vector();
        // Duplicates are not checked, so relating the same pair twice stores the child twice.
        vec.addElement(intChild);
        parentChildMap.put(intParent,vec);
        // Writes the whole relation string into the global properties and saves them to the SERVER
        // configuration of context 0. It then calls setGlobalProperties, which drops every cached
        // context Properties. This happens before childParentMap is updated.
        if (persist) {
            props = getGlobalProperties(0);
            props.put("TrackParentChild", parentChildToString());
            db = getConfigInfo(0);
            db.updateHashtable(ConfigInfo.SERVER, props);
            getInstance().setGlobalProperties();
        }

        // Part 2
        vec = (Vector) childParentMap.get(intChild);
        if (vec == null) vec = new Vector();
        vec.addElement(intParent);
        childParentMap.put(intChild, vec);
    }


    /**
    * Removes the relationship between parent and child tracks and writes
    * the updated "TrackParentChild" property back to the server configuration.
    * @param parent int
    * @param child int
    */
    public void unrelateTracks(int parent, int child) throws IOException {
        initParentChild();

        Integer intParent = new Integer(parent);
        Integer intChild = new Integer(child);
        Vector vec;
        Properties props;
        ConfigInfo db;

        // Part 1
        vec = (Vector) parentChildMap.get(intParent);
        // Vector.removeElement drops only the first occurrence, so one copy of a duplicated pair
        // remains.
        if (vec != null) vec.removeElement(intChild);
        // Unlike relateTracks, removal is always persisted.
        props = getGlobalProperties(0);
        props.put("TrackParentChild", parentChildToString());
        db = getConfigInfo(0);
        db.updateHashtable(ConfigInfo.SERVER, props);
        getInstance().setGlobalProperties();

        // Part 2
        vec = (Vector) childParentMap.get(intChild);
        if (vec != null) vec.removeElement(intParent);
    }

    public Hashtable getParentChild() {
        initParentChild();
        return parentChildMap;
    }

    public Vector getParentList(int child) {
        initParentChild();
        // Returns null when the child has no recorded parent.
        return (Vector) childParentMap.get(new Integer(child));
    }

    /**
     * Rejects self-relation and any pair where proposedChild is already an ancestor of parent, by
     * walking up parent's parents recursively. Example: with 1 as parent of 2, canRelate(2,1)
     * finds 1 among 2's parents and returns false, while canRelate(2,3) returns true.
     */
    public boolean canRelate(int parent, int proposedChild) {
        initParentChild();
        if (parent == proposedChild) return false;
        Vector vec = getParentList(parent);
        if (vec == null || vec.size() == 0) return true;

        boolean result = true;
        int temp;
        Integer child;
        for (int i=0; i<vec.size(); i++) {
            child = (Integer) vec.elementAt(i);
            temp = child.intValue();
            // Skips an entry that names parent itself, so a self-parent record does not recurse
            // forever.
            if (temp != parent) {
                if (temp == proposedChild) return false;
                if (!canRelate(child.intValue(), proposedChild)) return false;
            }
        }
        return true;
    }

    /**
     * Gets the properties of the given context, or the global
     * properties if the context id is not above zero.
     * @param contextId
     * @return the properties
     */
    public static Properties getGlobalProperties(int contextId) {
        if (contextId > 0) return getInstance().getProperties(contextId);
        else return BugTrack.getGlobalPropertiesX();
    }

    public void setGlobalProperties()
    {
        // A new empty table makes every context reload its Properties on its next getProperties
        // call.
        propertiesCache = new Hashtable();
        BugTrack.setGlobalPropertiesX();
    }


    public static ConfigInfo getConfigInfo(int contextId) {
       return ConfigInfo.getInstance(contextId);
    }


    public static void reset() {
        // The next getInstance builds an empty registry, cache and relation maps.
        instance = null;
    }

    /**
     * Collects the Integer keys of the longTermTable stored in the request's long-term data. The
     * result is empty when the request, that store or that table is missing.
     */
    public static Vector getAccessibleContextList(Request request) {
        Vector v = new Vector();

        if (request == null || request.mLongTerm == null) return v;
        
        Hashtable t = (Hashtable) request.mLongTerm.get("longTermTable");
        if (t == null) return v;

        Integer i;
        Enumeration e = t.keys();
        while (e.hasMoreElements()) {
            i = (Integer) e.nextElement();
            if (!v.contains(i)) v.addElement(i);
        }
        return v;
    }

    public int getActiveContextCount() {
        return contexts.size();
    }

    public String getActiveContextsAsOptions()
    {
      return getActiveContextsAsOptions(-1);
    }

    /**
     * Builds HTML OPTION elements in the order SortedEnumeration yields the ids. Each label is the
     * title, or getBugString when the title is empty. The entry matching currentContextId gets "
     * selected" and a trailing " *"; the no-argument form passes -1.
     */
    public String getActiveContextsAsOptions(int currentContextId)
    {
      StringBuffer out=new StringBuffer();

      SortedEnumeration e=new SortedEnumeration(contexts.keys(),true);
      while (e.hasMoreElements()) {
        Integer i=(Integer)e.nextElement();
        Context context=(Context)contexts.get(i);
        String t = context.mContextTitle;
        if (t == null || t.length() == 0) t = context.getBugString();
        String temp = "";
        if (context.mContextId==currentContextId) temp=" selected";
        out.append("<OPTION value=\""+i+"\""+temp+">"+t);
        if (context.mContextId==currentContextId) out.append(" *");
      }
      return out.toString();
    }

    /**
     * Searches only contexts already registered in memory. If one context fails, the error is
     * reported and the search continues with the rest.
     */
    public Vector getContextsForUser(String userName)
    {
      Vector v=new Vector();

      Enumeration e=contexts.keys();
      while (e.hasMoreElements())
      {
        try
        {
          Integer i=(Integer)e.nextElement();
          Context c=(Context)contexts.get(i);
          Hashtable users=c.mConfigInfo.getHashtable(ConfigInfo.USERS);
          if (users.get(userName)!=null) v.addElement(i);
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleException(ex);
        }
      }
      return v;
    }

  /**
   * Starts from the BugTrack.bugdir global property or ".", and appends /data<id> for positive
   * ids. Example: bugdir /srv with id 5 gives /srv/data5.
   */
  public static String getBugDir(int contextId) {
    Properties props = getGlobalProperties(0);
    String bugdir = ".";
    if (props != null && props.getProperty("BugTrack.bugdir") != null)
      bugdir = props.getProperty("BugTrack.bugdir");
    if (contextId > 0) bugdir += "/data"+contextId;
    return bugdir;
  }

}
