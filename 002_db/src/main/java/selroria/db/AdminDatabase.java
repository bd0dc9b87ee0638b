/*
 * Admin page action that moves the tracker's storage between flat files and a database. process
 * reads request flags and runs one operation: saving and testing the connection settings, turning
 * database storage on or off for every context, copying file data into tables or tables back to
 * files (the reverse run also makes backups), deleting the copy not in use, composing a CREATE
 * VIEW statement over bugs and custom fields, or forcing a dirty-flag refresh. Each system-wide
 * operation checks the base context's EnableDB flag and then calls a per-context overload for
 * every id in ContextManager's context list. Database settings live on context 0 and are mirrored
 * into the request's context before being shown on the form. Static fields cache a field-name list
 * file and a flag that, once set, switches view generation to its extended column mode.
 */
package selroria.db;

import selroria.fts.TestCaseManager;
import selroria.fts.TestSpecAttachmentFileHelper;

import com.other.Action;
import com.other.AdminServer;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.AttachmentFileHelper;
import com.other.AttachmentFolder;
import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CfgFileHelper;
import com.other.ChartFileHelper;
import com.other.ChartStruct;
import com.other.ColorCodeFileHelper;
import com.other.ColorCodeStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.DashboardComponentFileHelper;
import com.other.DashboardFileHelper;
import com.other.DashboardManager;
import com.other.DashboardStruct;
import com.other.Debug;
import com.other.EventFileHelper;
import com.other.EventStruct;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.FldFileHelper;
import com.other.FltFileHelper;
import com.other.Group;
import com.other.GroupFileHelper;
import com.other.HierarchyStruct;
import com.other.HsFileHelper;
import com.other.HttpHandler;
import com.other.IObjectStorageHelper;
import com.other.MailRule;
import com.other.MailRuleFileHelper;
import com.other.MyDataInputStream;
import com.other.ObjectFileHelper;
import com.other.Project;
import com.other.ProjectFileHelper;
import com.other.RepFileHelper;
import com.other.ReportStruct;
import com.other.Request;
import com.other.RetFileHelper;
import com.other.ReturnMessage;
import com.other.ServerConstants;
import com.other.SessionTable;
import com.other.SortedEnumeration;
import com.other.UserField;
import com.other.UserFieldComparer;
import com.other.UserFileHelper;
import com.other.UserProfile;
import com.other.WfFileHelper;
import com.other.WorkflowStruct;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements Action; process(Request) is the entry point, and the other public methods are the
 * operations it chooses, each taking the base properties for its enabled/disabled guard.
 */
public class AdminDatabase implements Action{
  /**
   * Set to true by createView when the base property gilmore exists, and never reset anywhere in
   * this class; while true, getDbName keeps full-length names and createView adds the extra
   * columns and the merged same-name columns.
   */
  private static boolean mGilmore = false;
  /**
   * Lines of createViewSpecificFields.cfg, one field name per line; stays null until a load of
   * that file has at least created the list.
   */
  private static Vector mCreateViewSpecificFieldNames = null;
  /**
   * lastModified time of the file the cache was built from; the initial -1 is below any real
   * timestamp, so the first check always loads, and later loads happen only when the file is
   * newer.
   */
  private static long mCreateViewSpecificFieldNamesChanged = -1;

  /**
   * Mirror the database connection properties and the dirty-flag setting
   * from the base server.
   */
  public static void mirrorPropsFromBase(Properties props){
    // Context 0 holds the base server settings; the connection keys are copied from it so every
    // context's properties carry the same database settings.
    Properties baseProps = ContextManager.getGlobalProperties(0);
    //These get always mirrored
    AdminServer.mirrorProp("dbDriver", baseProps, props);
    AdminServer.mirrorProp("dbUrl", baseProps, props);
    AdminServer.mirrorProp("dbUser", baseProps, props);
    AdminServer.mirrorProp("dbPassword", baseProps, props);
    AdminServer.mirrorProp("dbRecycleCount", baseProps, props);
    // Removing first and then setting "1" only when the base has the key means clearing it on the
    // base also clears it here, and any base value is normalised to "1".
    props.remove("dbAlwaysCheckDirtyFlags");
    if(baseProps.getProperty("dbAlwaysCheckDirtyFlags") != null){
      props.setProperty("dbAlwaysCheckDirtyFlags", "1");
    }    
  }
  
  /**
   * Rejects non-admins, runs at most one operation chosen by the first key present in the order
   * save, enable, disable, migrate, migrateBack, deleteSystemFiles, deleteSystemDB, createView,
   * dbCheckDirtyFlags, and then always refills the form with the current db* settings and a status
   * line. Any exception is logged and replaced by a generic editing error message.
   */
  public void process(Request r){
    try{

      // Only the presence of ADMIN in the long-term session data is checked, not its value.
      if(r.mLongTerm.get("ADMIN") == null){
        r.mCurrent.put("page", "com.other.error");
        r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        return;
      }

      //Get orig properties
      //get the ones we wanted.. update them, and updateConfig
      Properties props = ContextManager.getGlobalProperties(r);
      Properties baseProps = ContextManager.getGlobalProperties(0);
      // EnableDB is decided on the base context; it is copied into this context's properties so a
      // save below writes them with the same flag.
      if(baseProps.get("EnableDB") != null){
        props.put("EnableDB", baseProps.get("EnableDB"));
      }
      if(r.mCurrent.get("save") != null){

        String driver    = (String)r.mCurrent.get("dbDriver");
        String url       = (String)r.mCurrent.get("dbUrl");
        String user      = (String)r.mCurrent.get("dbUser");
        String password  = (String)r.mCurrent.get("dbPassword");
        String recycleCount  = (String)r.mCurrent.get("dbRecycleCount");
        // An empty count is accepted and stored as is; a non-empty one must parse as an integer,
        // so "20" passes while "20x" returns to this page with save removed and nothing written.
        if(!recycleCount.trim().equals("")){
          try{
            // The parsed value is thrown away; constructing it only tests the format.
            new Integer(recycleCount);
          }catch(Exception e){
                //badNumberFormat:
                r.mCurrent.put("page", "selroria.db.AdminDatabase");
                r.mCurrent.remove("save");
                r.mCurrent.put("errorMessage", "<SUB sDbRecycleCountInteger>");
                return;
            }
        }
        
        // The submitted values go onto the base properties, and only take effect once the
        // configuration is written and the global properties reloaded further down.
        baseProps.put("dbDriver", driver);
        baseProps.put("dbUrl",      url);
        baseProps.put("dbUser",     user);
        baseProps.put("dbPassword", password);
        baseProps.put("dbRecycleCount", recycleCount);
        // An unchecked checkbox sends no key at all, so removing the flag first is what switches
        // it off when the box is cleared.
        baseProps.remove("dbAlwaysCheckDirtyFlags");
        if(r.mCurrent.get("dbAlwaysCheckDirtyFlags") != null){
          baseProps.put("dbAlwaysCheckDirtyFlags", "1");
        }
        // A separate helper is built from the submitted values and tested; the test text, or the
        // exception text if it throws, is shown in a pre block, and the settings are saved whether
        // or not the test succeeded.
        DatabaseHelper bdh = new DatabaseHelper();
        bdh.setProps(driver, url, user, password, recycleCount);
        String message = "";
        try{
          message = bdh.test();
        }catch(Exception e){
          ExceptionHandler.handleException(e);
          message = e.toString();
        }
        ExceptionHandler.addMessage(message);
        r.mCurrent.put("errorMessage", "<pre>" + message + "</pre>");
        // The base configuration is written and global properties reloaded before mirroring, so
        // mirrorPropsFromBase, which reads context 0's properties, copies the values just
        // submitted.
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
        //update global props
        ContextManager.getInstance().setGlobalProperties();
        mirrorPropsFromBase(props);
        // The request's own context then gets its SERVER configuration written with the mirrored
        // keys, followed by a second reload.
        ContextManager.getConfigInfo(r).updateHashtable(ConfigInfo.SERVER, props);
        //update global props
        ContextManager.getInstance().setGlobalProperties();
        
      }else if(r.mCurrent.get("enable") != null){//enable
        // The guard inside each operation uses baseProps, so enable, disable, migrate and delete
        // are always judged by the base context's EnableDB flag.
        enableDatabase(r, baseProps);
      }else if(r.mCurrent.get("disable") != null){//disable
        disableDatabase(r, baseProps);
      }else if(r.mCurrent.get("migrate") != null){//migrate
        migrateSystem(r, baseProps);
      }else if(r.mCurrent.get("migrateBack") != null){//migrateBack
        migrateSystemBack(r, baseProps);
      }else if(r.mCurrent.get("deleteSystemFiles") != null){
        deleteSystemFiles(r, baseProps);
      }else if(r.mCurrent.get("deleteSystemDB") != null){
        deleteSystemDB(r, baseProps);
      }else if(r.mCurrent.get("createView") != null){
        // dbSplitView comes from the base properties; a missing or non-numeric value leaves -1 and
        // produces one view FBT_FULL_VIEW, 1 or less does the same, and larger values are capped
        // at 10, so 25 yields ten views FBT_FULL_VIEW0 to FBT_FULL_VIEW9.
        int splitView = -1;
        try{
          splitView = Integer.parseInt((String)ContextManager.getGlobalProperties(0).get("dbSplitView"));
        }catch(Exception e){}
        if(splitView > 10){
          splitView = 10;
        }
        if(splitView > 1){
          for(int i = 0; i < splitView; i++){
            createView(r, i, splitView);
          }
        }else{
          createView(r);
        }
      }else if(r.mCurrent.get("dbCheckDirtyFlags") != null){
        // The always-check flag is switched on and published only while the dirty bugs are
        // refreshed; the refresh's exceptions are caught, so a failing refresh still reaches the
        // removal and second publish below.
        baseProps.put("dbAlwaysCheckDirtyFlags", "1");
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
        //update global props
        ContextManager.getInstance().setGlobalProperties();
        try{
          BugManager.refreshAllDirtyBugs();
        }catch(Exception e){
          ExceptionHandler.handleException(e);
        }
        baseProps.remove("dbAlwaysCheckDirtyFlags");
        ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, baseProps);
        //update global props
        ContextManager.getInstance().setGlobalProperties();
      }
      
      //Set current values
      mirrorPropsFromBase(props);
      // Every property whose name starts with db is copied into the request so the form shows the
      // current values, including any just saved.
      Enumeration e = props.propertyNames();
      while(e.hasMoreElements()){
        String name = (String)e.nextElement();
        if(name.startsWith("db")){
          String value = props.getProperty(name);
          r.mCurrent.put(name, value);
        }
      }
      // Checkbox state for the form, taken from the mirrored properties rather than the request.
      if(props.get("dbAlwaysCheckDirtyFlags") != null){
        r.mCurrent.put("dbAlwaysCheckDirtyFlagsCHECKED", "CHECKED");
      }
      // The status comes from the class of the storage helper actually installed in context 0's
      // bug manager, not from the EnableDB flag.
      if(((Object)ContextManager.getBugManager(0).getStorageHelper()).getClass().getName().equals("selroria.db.BugDatabaseHelper")){
        r.mCurrent.put("dbStatus", "Database Enabled");
      }else{
        r.mCurrent.put("dbStatus", "Database Not Enabled");
      }

    }catch(Exception e){
      ExceptionHandler.handleException(e);
      r.mCurrent.put("errorMessage", "<font color=red><B><SUB sErrorEditingProperties></b></font>");
    }
  }

  /**
   * Builds a column alias from a field name: uppercase, hyphens and spaces become underscores,
   * every other character outside A-Z, 0-9 and underscore is dropped, and unless mGilmore is set
   * the result is cut to 15 characters. "Customer Priority-Level" becomes CUSTOMER_PRIORITY_LEVEL
   * and then CUSTOMER_PRIORI; a name made only of dropped characters gives an empty alias.
   */
  public String getDbName(String in){
    String upper = in.toUpperCase();
    String ret = "";
    for(int c = 0; c < upper.length(); c++){
      char ch = upper.charAt(c);
      if(ch == '-' || ch == ' '){
        ch = '_';
      }
      if((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == '_')){
        ret += ch;
      }
    }
    // createView sets mGilmore before it builds any alias, so every alias in one view follows the
    // same length rule.
    if(!mGilmore){
      if(ret.length() > 15){
        return ret.substring(0, 15);
      }
    }
    return ret;
  }

  
  /**
   * Filters fields to those named in createViewSpecificFields.cfg in the working directory;
   * without the file, or when no list could be loaded, the input vector itself is returned
   * unchanged.
   */
  public Vector limitToSpecificFieldNames(Vector fields){
    File f = new File("createViewSpecificFields.cfg");
    if(!f.exists()){
      return fields;
    }

    // The list object is replaced before reading, so a read error leaves a partial list in use,
    // and because the timestamp is not advanced the file is read again on the next call.
    if(mCreateViewSpecificFieldNamesChanged < f.lastModified()){
      try{
        DataInputStream dis = new DataInputStream(new FileInputStream(f));
        mCreateViewSpecificFieldNames = new Vector<String>();
        String line = null;
        // Each line is compared whole against field names, so a name must match exactly, including
        // case and any surrounding spaces.
        while((line = dis.readLine()) != null){
          mCreateViewSpecificFieldNames.addElement(line);
        }
        dis.close();
        mCreateViewSpecificFieldNamesChanged = f.lastModified();
      }catch(Exception ex){
        ExceptionHandler.handleException(ex);
      }
    }

    // Still null only when the very first load failed before the list was created; then no
    // filtering applies.
    if(mCreateViewSpecificFieldNames == null){
      return fields;
    }
    
    // Keeps input order and every field whose name is listed, so same-named fields from different
    // contexts all pass.
    Vector ret = new Vector<UserField>();
    for(int i = 0; i < fields.size(); i++){
      UserField uf = (UserField)fields.elementAt(i);
      if(mCreateViewSpecificFieldNames.contains(uf.mName)){
        ret.addElement(uf);
      }
    }
    return ret;
  }
  
  /**
   * Single-view form: section -1 selects the unnumbered view name and splitView -1 skips slicing.
   */
  public void createView(Request r) throws Exception, SelroriaDataAccessException{
    createView(r, -1, -1);  
  }
  
  /**
   * Pools the active user fields of every context, optionally filters them, takes one alphabetical
   * slice when splitting, and builds a CREATE VIEW joining each bug row to its earliest and latest
   * history entries and to one left join per custom field. The SQL is only added to the page's
   * errorMessage for display; nothing in this method executes it.
   */
  public void createView(Request r, int section, int splitView) throws Exception, SelroriaDataAccessException{
    Vector userFields = new Vector<UserField>();
    Enumeration contexts = ContextManager.getContextList();
    while(contexts.hasMoreElements()){
      int contextId = ((Integer)contexts.nextElement()).intValue();
      // Each pooled field keeps its own context id, which the join conditions below use to match
      // bugs of that context only.
      Vector fields = UserField.getActiveUserFields(contextId);
      userFields.addAll(fields);
    }

    userFields = limitToSpecificFieldNames(userFields);

    if(splitView > 1){
      // Sorting by UserFieldComparer gives every section the same ordering; the neighbour checks
      // below keep equal names together only where the sort puts them side by side.
      Vector alphaFields = new SortedEnumeration(userFields.elements(), new UserFieldComparer()).getAsVector();
      // Integer division leaves any remainder to the last section: with 23 fields and 4 sections,
      // each takes 5 and section 3 covers indexes 15 to 22.
      int sectionLength = userFields.size() / splitView;
      int currentIndex = section * sectionLength;
      int stopAtIndex = (section + 1) * sectionLength;
      if((section + 1) == splitView){
        stopAtIndex = userFields.size();
      }
      
      // If the boundary falls inside a run of equal names, the end moves past the whole run so it
      // stays in this section: names A,B,B,B,C with the end at index 2 move the end to 4. Running
      // off the end of the list throws, which is reported and leaves this section out.
      try{
        //adjust stopAtIndex
        if(stopAtIndex < alphaFields.size()){
          UserField currentUf = (UserField)alphaFields.elementAt(stopAtIndex);
          UserField prevUf = (UserField)alphaFields.elementAt(stopAtIndex - 1);
          if(currentUf.mName.equals(prevUf.mName)){
            while(((UserField)alphaFields.elementAt(stopAtIndex)).mName.equals(currentUf.mName)){
              stopAtIndex++;
            }
          }
        }
      }catch(Exception ex){
        ExceptionHandler.addMessage("Problem calculating stop index for section " + section + ", splitting view into " + splitView);
        return;
      }

      // The start gets the same shift, so a run the previous section took is skipped here: with
      // the same names and this section starting at index 2, the start also moves to 4.
      try{
        //adjust currentIndex
        if(currentIndex != 0){
          UserField currentUf = (UserField)alphaFields.elementAt(currentIndex);
          UserField prevUf = (UserField)alphaFields.elementAt(currentIndex - 1);
          if(currentUf.mName.equals(prevUf.mName)){
            while(((UserField)alphaFields.elementAt(currentIndex)).mName.equals(currentUf.mName)){
              currentIndex++;
            }
          }
        }
      }catch(Exception ex){
        ExceptionHandler.addMessage("Problem calculating start index for section " + section + ", splitting view into " + splitView);
        return;
      }

      // Only a start beyond the end skips the section; equal indexes still build a view with no
      // custom field columns.
      if(currentIndex > stopAtIndex){
        return;
      }
      
      // The slice is copied out of the sorted list; the FBUF alias numbers below count from 0
      // within this slice, not within the full list.
      userFields = new Vector<UserField>(alphaFields.subList(currentIndex, stopAtIndex));
    }
    
    StringBuffer sb = new StringBuffer();
    if(section > -1){
      sb.append("CREATE VIEW FBT_FULL_VIEW" + section + " AS\n");
    }else{
      sb.append("CREATE VIEW FBT_FULL_VIEW AS\n");
    }
    sb.append("  SELECT FBT.*,");
    
    Properties baseProps = ContextManager.getGlobalProperties(0);
    // The property is read on every call but can only turn the flag on; removing gilmore later
    // leaves it set.
    if(baseProps.get("gilmore") != null){
      mGilmore = true;
    }

    //for gilmore, add the short id, the elapsed days and the merged same-name field columns
    if(mGilmore){
      // Gilmore_ID is the last seven characters of the struct id as text; Time_Elapsed is the day
      // difference between the first and last history entries, falling back to days from entry
      // until now when that difference is zero or null. These use SQL Server functions.
      sb.append("\n    right(cast(FBT.FBT_STRUCT_ID as varchar(50)), 7) as Gilmore_ID,");
      sb.append("\n    ISNULL(NULLIF(dateDiff(day,FBDATE_ENTERED.FBT_DATE_WHEN,FBDATE_LAST_MODIFIED.FBT_DATE_WHEN),0),dateDiff(day,FBDATE_ENTERED.FBT_DATE_WHEN,GETDATE())) as Time_Elapsed,");
      // Placeholder for the merged same-name columns, which can only be written after every field
      // has been seen; it is replaced after the loop.
      sb.append("<SUB userFieldsAll>\n");
    }
    
    // No leading comma is needed here because SELECT FBT.*, and each extra Gilmore column already
    // end with one.
    sb.append("FBDATE_ENTERED.FBT_DATE_WHEN DateEntered, FBDATE_LAST_MODIFIED.FBT_DATE_WHEN DateLastModified");

    // Keeps per-field aliases unique: three fields that all map to STATUS get STATUS, STATUS_2 and
    // STATUS_3.
    Vector dbNames = new Vector<String>();
    // Keyed by the raw field name; each vector holds a type marker taken from the first field of
    // that name, followed by one value expression per field sharing the name, and is used only for
    // the merged Gilmore columns.
    Hashtable /*String, Vector*/ sameNameUserfields = new Hashtable();
    for(int c = 0; c < userFields.size(); c++){
      UserField uf = (UserField)userFields.elementAt(c);
      String name  = uf.mName;
      String dbName = getDbName(name);
      int count = 1;
      String checkName = dbName;
      if(sameNameUserfields.get(name) == null){
        Vector v = new Vector();
        // Within this method mType 5 is treated as a date, 4 as a number and anything else as a
        // string.
        if(uf.mType == 5){
          v.addElement("DATE");
        }else{
          v.addElement("STRING");
        }
        sameNameUserfields.put(name, v);
      }
      while(dbNames.contains(checkName)){
        count++;
        checkName = dbName + "_" + count;
      }
      dbNames.addElement(checkName);
      Vector v = (Vector)sameNameUserfields.get(name);
      // In Gilmore mode a comment field contributes a dbo.COMMENT_HISTORY call for its context,
      // field and bug instead of its join alias.
      if(mGilmore && uf.mCommentField){
        v.addElement("dbo.COMMENT_HISTORY(" + uf.mContextId + "," + uf.mId + ",FBT.FBT_STRUCT_ID)");
      }else{
        v.addElement("FBUF" + c);
      }
      // Column alias index c must equal the join alias FBUFc built in the second loop, so both
      // loops have to walk the same list in the same order.
      if(uf.mType == 5){
        sb.append(", FBUF" + c + ".FBT_DATE_VALUE " + checkName);
      }else if(uf.mType == 4){
        sb.append(", FBUF" + c + ".FBT_NUMBER_VALUE " + checkName);
      }else{
        sb.append(", FBUF" + c + ".FBT_STRING_VALUE " + checkName);
      }
    }

    sb.append("  FROM FBT_BUG_STRUCT AS FBT\n");
    // Two joins to the history table pick, for the same bug and context, the entry with the
    // earliest FBT_DATE_WHEN and the one with the latest, which feed DateEntered and
    // DateLastModified.
    sb.append(" LEFT JOIN FBT_BUG_STRUCT_ENTRY AS FBDATE_ENTERED ON \n    (  FBT.FBT_STRUCT_ID = FBDATE_ENTERED.FBT_STRUCT_ID  \n      AND FBDATE_ENTERED.FBT_DATE_WHEN = \n     ( select min(FBT_DATE_WHEN) \n     from FBT_BUG_STRUCT_ENTRY \n     where FBT_STRUCT_ID = FBT.FBT_STRUCT_ID \n     and CONTEXT_ID = FBT.CONTEXT_ID ) \n     AND FBDATE_ENTERED.CONTEXT_ID=FBT.CONTEXT_ID \n)");
    sb.append(" LEFT JOIN FBT_BUG_STRUCT_ENTRY AS FBDATE_LAST_MODIFIED ON \n    (  FBT.FBT_STRUCT_ID = FBDATE_LAST_MODIFIED.FBT_STRUCT_ID  \n     AND FBDATE_LAST_MODIFIED.FBT_DATE_WHEN = \n     ( select max(FBT_DATE_WHEN) \n     from FBT_BUG_STRUCT_ENTRY \n     where FBT_STRUCT_ID = FBT.FBT_STRUCT_ID \n     and CONTEXT_ID = FBT.CONTEXT_ID ) \n     AND FBDATE_LAST_MODIFIED.CONTEXT_ID=FBT.CONTEXT_ID \n)");


    // Each custom field joins its value row by bug, field id and context; the extra condition
    // tying FBT.CONTEXT_ID to the field's context leaves these columns null for bugs of other
    // contexts.
    for(int c = 0; c < userFields.size(); c++){
      UserField uf = (UserField)userFields.elementAt(c);
      sb.append(" LEFT JOIN FBT_BUG_USER_FIELD AS FBUF" + c + " ON \n" +
                "    (  FBT.FBT_STRUCT_ID = FBUF" + c + ".FBT_STRUCT_ID \n" +
                "     AND FBUF" + c + ".FBT_FIELD_ID=" + uf.mId + " \n" +
                "     AND FBUF" + c + ".CONTEXT_ID=" + uf.mContextId + " \n" +
                "     AND FBT.CONTEXT_ID=" + uf.mContextId + " \n" +
                ")");
    }
    
    
    String ret = sb.toString();

    //Gilmore only!
    dbNames = new Vector<String>();
    if(mGilmore){
      StringBuffer sameNameFields = new StringBuffer();
      Enumeration e = sameNameUserfields.keys();
      while(e.hasMoreElements()){
        //create name
        String name     = (String)e.nextElement();
        String dbName   = this.getDbName(name);
        Vector v = (Vector)sameNameUserfields.get(name);
        // Where this field's expression starts; later terms are inserted at this position so the
        // expression nests outward.
        int currentIndex = sameNameFields.length();
        String type = ".FBT_STRING_VALUE";
        // The type marker from the first field with this name chooses the value column for every
        // field sharing the name.
        if(v.elementAt(0).equals("DATE")){
          type = ".FBT_DATE_VALUE";
        }
        
        // Builds nested isnull calls where the most recently added field is tested first: for
        // [STRING, FBUF0, FBUF3] the text grows from isnull(FBUF0.FBT_STRING_VALUE,NULL) to
        // isnull(FBUF3.FBT_STRING_VALUE,isnull(FBUF0.FBT_STRING_VALUE,NULL)).
        for(int i = 1; i < v.size(); i++){
          String insert = v.elementAt(i) + type;
          // COMMENT_HISTORY entries are already complete expressions, so no value column suffix is
          // added to them.
          if(((String)v.elementAt(i)).indexOf("dbo.") == 0){
            insert = "" + v.elementAt(i);
          }
          if(i == 1){
            sameNameFields.append("isnull(" + insert + ",NULL)");
          }else{
            sameNameFields.insert(currentIndex, "isnull(" + insert + ",");
            sameNameFields.append(")");
          }
        }
        // Merged columns are named alias plus ALL, numbered from 2 on a clash, e.g. STATUSALL then
        // STATUSALL2; each ends with a comma, which the DateEntered column that follows requires.
        String allName = dbName + "ALL";
        int count = 1;
        while(dbNames.contains(allName)){
          count++;
          allName = dbName + "ALL" + count;
        }
        dbNames.addElement(allName);
        sameNameFields.insert(currentIndex, "\n    ");
        sameNameFields.append(" as " + allName + ",");
      }

      // Put into the request so the substitution below can resolve the userFieldsAll placeholder
      // from it.
      r.mCurrent.put("userFieldsAll", sameNameFields.toString());
      // Substitution runs only in Gilmore mode, the only mode in which the placeholder was
      // written.
      ret = HttpHandler.subst(ret, r, null);
    }
    // Appends to any earlier message, so split views, which call this repeatedly on one request,
    // show every statement in turn.
    if(r.mCurrent.get("errorMessage") == null){
      r.mCurrent.put("errorMessage", "SQL:<p><pre>" + ret + "</pre>");
    }else{
      r.mCurrent.put("errorMessage", "" + r.mCurrent.get("errorMessage") + "<p><pre>" + ret + "</pre>");
    }
  }



  
  
  /**
   * Copies the file-based data of every context into the database; refuses while EnableDB is set
   * on the given properties, and null properties skip that check. Contexts run in list order, and
   * an exception not caught inside the per-context method stops the remaining contexts.
   */
  public void migrateSystem(Request r, Properties props) throws Exception, SelroriaDataAccessException{
    if(props != null && props.getProperty("EnableDB") != null){
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "You should be disabled for this operation!");
      return;
    }
    System.out.println("Migrating all tracks...");
    Enumeration e = ContextManager.getContextList();
    while(e != null && e.hasMoreElements()){
      Integer contextId = (Integer)e.nextElement();
      System.out.println("Migrating track" + contextId + "...");
      Debug.println("Migrating track" + contextId + "...");
      migrateSystem(r, props, contextId.intValue());
      System.out.println(" done migrating tracks.");
    }

  }


  /**
   * Depth-first walk storing each child folder before its own subfolders; the folder passed in is
   * not itself stored, only its descendants.
   */
  private void migrateAttachmentFolders(AttachmentDatabaseHelper attDH, AttachmentFolder folderRoot) throws IOException, SelroriaDataAccessException {
    if (folderRoot != null) {
      Vector folderList = folderRoot.getFolderList();

      if (folderList != null) {
        for (int i = 0; i < folderList.size(); i++) {
          AttachmentFolder folder = (AttachmentFolder) folderList.get(i);
          if (folder != null) {
            attDH.storeAttachmentFolder(folder);
            migrateAttachmentFolders(attDH, folder);
          }
        }
      }
    }

  }

  /**
   * Copies one context's data into the database in a fixed sequence: attachments with versions,
   * bugs with their attachment folders, archived .old files, config files, charts, color codes,
   * dashboards on context 0, events, custom fields, filters, groups, hierarchies, projects, rules,
   * reports, return messages, users, workflows and test spec data. Progress and counts go to
   * ExceptionHandler; only bugs and archived files are guarded per item.
   */
  private void migrateSystem(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException{
    BugManager bm = ContextManager.getBugManager(contextId);
    ConfigInfo ci = ConfigInfo.getInstance(contextId);
    
    ExceptionHandler.addMessage("migrate attachments (.att)");
    AttachmentDatabaseHelper attDH = AttachmentDatabaseHelper.getInstance(bm);
    Hashtable h = bm.getAttachmentList();
    int versionCount = 0;
    int count = 0;
    Enumeration e = h.elements();
    while(e.hasMoreElements()){
      AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
      Debug.println("migrate att: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
      long f_size = ad.getFileSize();
      // Content is streamed into a blob sized from the descriptor rather than read into memory as
      // a string.
      InputStream contentAsStream = new MyDataInputStream(new BufferedInputStream(bm.getAttachmentContentAsStream(ad)));
      SelroriaBlob blob = new SelroriaBlob(contentAsStream, f_size);
      attDH.storeAttachment(ad, blob);
      Hashtable versionHash = bm.getAttachmentVersionList(ad);
      if (versionHash != null) {
        versionCount = 0;
        for (Enumeration ev = versionHash.elements(); ev.hasMoreElements();) {

          AttachmentDescriptor adVersion = (AttachmentDescriptor) ev.nextElement();
          Debug.println("migrate att version: " + adVersion.mVersionId);
          // Version sizes come from the bug manager's attachment storage helper, while the version
          // content is streamed from the bug manager.
          long length = bm.getAttachmentStorageHelper().getVersionContentSize(ad, adVersion);
          contentAsStream = new MyDataInputStream(new BufferedInputStream(bm.getAttachmentVersionContentAsStream(ad, adVersion)));
          blob = new SelroriaBlob(contentAsStream, length);
          attDH.storeAttachmentVersion(ad, adVersion, blob);
          versionCount++;
        }
      }

      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n");
    if(versionCount > 0){
      ExceptionHandler.appendMessage("   --> " + versionCount + ((versionCount > 1)?" version(s)\n":" version\n"));
    }

    ExceptionHandler.appendMessage("migrate bugs (.bug)");
    BugDatabaseHelper bugDH = BugDatabaseHelper.getInstance(bm);
    h = bm.getBugList();
    count = 0;
    e = h.keys();
    while(e.hasMoreElements()){
      Long i = (Long)e.nextElement();
      // Each bug has its own try block, so one that fails to load or store is logged and the rest
      // continue; it is still counted.
      try{
        BugStruct bs = bm.loadBug(i.longValue());
        Debug.println("migrate bug: " + bs.mId);
        bugDH.storeBug(bs);
       
        // Attachment folders are read per bug, so they are migrated right after the bug they
        // belong to.
        AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(bs.mId, null);
        migrateAttachmentFolders(attDH, folderRoot);
        
      }catch(Exception ex){
        ExceptionHandler.handleException(ex);
      }
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n");

    ExceptionHandler.appendMessage("migrate archived attachments / bugs (.old)");

    
    
    
    // Archived items are not in the live lists; they are found by scanning the bug directory for
    // names containing .old.
    File bugDir = new File(bm.getBugDirectory());
    String[] fileList = bugDir.list();
    if (fileList == null) {
      ExceptionHandler.appendMessage("Migrage Error: " + bugDir + " not found??");
    }
    long id;
    int end;
    int b_count = 0;
    int a_count = 0;
    BugFileHelper bugFH = BugFileHelper.getInstance(bm);
    AttachmentFileHelper attFH = AttachmentFileHelper.getInstance(bm);

    for (int c = 0; c < fileList.length; c++) {
      // indexOf greater than 0 needs at least one character before .old; the first character picks
      // the kind and the text between it and .old is the id, so b123.old is archived bug 123 and
      // A45.old archived attachment 45. Other prefixes are ignored, and a non-numeric id is caught
      // and logged.
      if ((end = fileList[c].indexOf(".old")) > 0) {
        try {
          BugStruct bsOld;
          id = 0;
          if (fileList[c].charAt(0) == 'b') {
            id = Long.parseLong(fileList[c].substring(1, end));
            bsOld = bugFH.loadBug(id, fileList[c]);
            // Marked archived before storing, so the database row keeps the state the .old file
            // name expressed.
            bsOld.mArchived = 1;
            Debug.println("migrate bugOld: " + bsOld.mId);
            bugDH.storeBug(bsOld);
            b_count++;
          } else if (fileList[c].charAt(0) == 'A') {
            id = Long.parseLong(fileList[c].substring(1, end));
            AttachmentDescriptor ad = attFH.loadAttachment(id, fileList[c]);
            Debug.println("migrate attOld: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
            // Archived attachments are stored from their full content as a string rather than as a
            // stream.
            String contents = bm.getAttachmentContent(ad);
            ad.mArchived = 1;
            attDH.storeAttachment(ad, contents);
            a_count++;
          }
        }catch(Exception e2){
          ExceptionHandler.handleException(e2);
        }
      }
    }
    ExceptionHandler.appendMessage("   --> " + a_count + " / " + b_count + "\n" );

    ExceptionHandler.appendMessage("migrate config files (.cfg)");
    CfgDatabaseHelper cfgDH = CfgDatabaseHelper.getInstance(bm);
    Hashtable hash = null;
    //migrate all config files...
    String name = "";
    count = 0;
    //default config files
    for (e = ConfigInfo.defConfigs.elements(); e.hasMoreElements();) {
      name = (String) e.nextElement();
      hash = ci.getHashtable(name);
      cfgDH.storeCfg(name, hash, ',');
      count++;
    }

    //if the tracks is a test spec track, then also migrate the test spec config files.
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      Vector v = TestCaseManager.getInstance(contextId).getConfigFiles();
      for (e = v.elements(); e.hasMoreElements();) {
        name = (String) e.nextElement();
        hash = ci.getHashtable(name);
        cfgDH.storeCfg(name, hash, ',');
        count++;
      }
    }
    //Languages
    Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
    for(Enumeration eLangs = langs.keys() ; eLangs.hasMoreElements();){
      String langName = (String)eLangs.nextElement();
      hash = ci.getHashtable(ConfigInfo.LANG + langName);
      cfgDH.storeCfg(ConfigInfo.LANG + langName, hash, ',');
      count++;
    }
    //Server.cfg config file
    hash = ContextManager.getGlobalProperties(contextId);
    /*****************************************************************************
     ******************************************************************************
     2BD: Need to go through properties and remove/mod any database settings that need to be this way
     even if migrate. Ie DB settings...
     ******************************************************************************
     *****************************************************************************/
    cfgDH.storeCfg(ConfigInfo.SERVER, hash, '=');
    count++;
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate charts (.cs)");
    ChartDatabaseHelper chartDH = ChartDatabaseHelper.getInstance(bm);
    h = bm.getChartList();
    count = 0;
    ChartStruct cs;
    e = h.elements();
    while(e.hasMoreElements()){
      cs = (ChartStruct)e.nextElement();
      chartDH.storeChart(cs);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate color codes (.ccs)");
    ColorCodeDatabaseHelper colorcodeDH = ColorCodeDatabaseHelper.getInstance(bm);
    h = bm.getColorCodeList();
    count = 0;
    ColorCodeStruct ccs;
    e = h.elements();
    while(e.hasMoreElements()){
      ccs = (ColorCodeStruct)e.nextElement();
      colorcodeDH.storeColorCode(ccs);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    
    // Dashboards and components come from the single DashboardManager instance rather than a bug
    // manager, so they are copied once, with context 0.
    if(contextId == 0){
      ExceptionHandler.addMessage("migrate dashboard components (.dc)");
      DashboardManager dm = DashboardManager.getInstance();
      DashboardComponentDatabaseHelper dcdh = DashboardComponentDatabaseHelper.getInstance(bm);
      h = dm.getDashboardComponents();
      count = 0;
      DashboardComponent dc;
      e = h.elements();
      while(e.hasMoreElements()){
        dc = (DashboardComponent)e.nextElement();
        dcdh.storeComponent(dc);
        count++;
      }
      ExceptionHandler.appendMessage("    -> " + count + "\n" );

      ExceptionHandler.addMessage("migrate dashboards (.dash)");
      DashboardDatabaseHelper ddh = DashboardDatabaseHelper.getInstance(bm);
      h = dm.getDashboards();
      count = 0;
      DashboardStruct dash;
      e = h.elements();
      while(e.hasMoreElements()){
        dash = (DashboardStruct)e.nextElement();
        ddh.storeDashboard(dash);
        count++;
      }
      ExceptionHandler.appendMessage("    -> " + count + "\n" );
      
    }
    ExceptionHandler.appendMessage("migrate events (.es)");
    EventDatabaseHelper eventDH = EventDatabaseHelper.getInstance(bm);
    h = bm.getEventList();
    count = 0;
    EventStruct es;
    e = h.elements();
    while(e.hasMoreElements()){
      es = (EventStruct)e.nextElement();
      eventDH.storeEvent(es);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate custom fields (.fld)");
    FldDatabaseHelper fldDH = FldDatabaseHelper.getInstance(bm);
    h = bm.getFldList();
    count = 0;
    UserField uf;
    e = h.elements();
    while(e.hasMoreElements()){
      uf = (UserField)e.nextElement();
      fldDH.storeFld(uf);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate filters (.flt)");
    FltDatabaseHelper fltDH = FltDatabaseHelper.getInstance(bm);
    h = bm.getFltList();
    count = 0;
    FilterStruct fs;
    e = h.elements();
    while(e.hasMoreElements()){
      fs = (FilterStruct)e.nextElement();
      fltDH.storeFlt(fs);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    
    ExceptionHandler.appendMessage("migrate groups (.grp)");
    GroupDatabaseHelper grpDH = GroupDatabaseHelper.getInstance(bm);
    h = bm.getGroupList();
    count = 0;
    Group grp;
    e = h.elements();
    while(e.hasMoreElements()){
      grp = (Group)e.nextElement();
      grpDH.storeGroup(grp);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );
    
    ExceptionHandler.appendMessage("migrate hierarchies (.hs)");
    HsDatabaseHelper hsDH = HsDatabaseHelper.getInstance(bm);
    h = bm.getHsList();
    count = 0;
    HierarchyStruct hs;
    e = h.elements();
    while(e.hasMoreElements()){
      hs = (HierarchyStruct)e.nextElement();
      hsDH.storeHs(hs);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );
    
    ExceptionHandler.appendMessage("migrate projects (.prj)");
    ProjectDatabaseHelper prjDH = ProjectDatabaseHelper.getInstance(bm);
    h = bm.getProjectList();
    count = 0;
    Project prj;
    e = h.elements();
    while(e.hasMoreElements()){
      prj = (Project)e.nextElement();
      prjDH.storeProject(prj);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );
    
    ExceptionHandler.appendMessage("migrate rules (.rul)");
    MailRuleDatabaseHelper mrDH = MailRuleDatabaseHelper.getInstance(bm);
    h = bm.getMailRuleList();
    count = 0;
    MailRule mr;
    e = h.elements();
    while(e.hasMoreElements()){
      mr = (MailRule)e.nextElement();
      mrDH.storeMailRule(mr);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate reports (.rs)");
    RepDatabaseHelper repDH = RepDatabaseHelper.getInstance(bm);
    h = bm.getReportList();
    count = 0;
    ReportStruct rs;
    e = h.elements();
    while(e.hasMoreElements()){
      rs = (ReportStruct)e.nextElement();
      repDH.storeRep(rs);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate return messages (.ret)");
    RetDatabaseHelper retDH = RetDatabaseHelper.getInstance(bm);
    h = bm.getReturnMessageList();
    count = 0;
    ReturnMessage rm;
    e = h.elements();
    while(e.hasMoreElements()){
      rm = (ReturnMessage)e.nextElement();
      retDH.storeRet(rm);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate users (.use)");
    UserDatabaseHelper useDH = UserDatabaseHelper.getInstance(bm);
    h = bm.getUserProfileList();
    count = 0;
    UserProfile up;
    e = h.elements();
    while(e.hasMoreElements()){
      up = (UserProfile)e.nextElement();
      useDH.storeUser(up);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    ExceptionHandler.appendMessage("migrate workflow (.wf)");
    WfDatabaseHelper wfDH = WfDatabaseHelper.getInstance(bm);
    h = bm.getWfList();
    count = 0;
    WorkflowStruct wf;
    e = h.elements();
    while(e.hasMoreElements()){
      wf = (WorkflowStruct)e.nextElement();
      wfDH.storeWf(wf);
      count++;
    }
    ExceptionHandler.appendMessage("   --> " + count + "\n" );

    // Test spec data exists only on tracks built on ftstemplate.jar; the object helpers are
    // selected by their second argument, 0 for the .fts objects and 2 for the .cf custom field
    // setup.
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      //TestSpec
      ObjectDatabaseHelper ftsDH = ObjectDatabaseHelper.getInstance(bm, 0);
      ObjectFileHelper ftsFH = ObjectFileHelper.getInstance(bm, 0);
      
      ExceptionHandler.appendMessage("migrate TestSpec objects (.fts)");
      Vector v = ftsFH.getObjects();
      count = storeObjects(v.elements(), ftsDH);

      count = 0;
      for (Enumeration ente = v.elements(); ente.hasMoreElements();) {
        Object o = (Object) ente.nextElement();
        ftsDH.storeObject(o);
        count++;
      }
      ExceptionHandler.appendMessage("   --> " + count + "\n" );

      //TestSpec Custom Field Setup
      ftsDH = ObjectDatabaseHelper.getInstance(bm, 2);
      ftsFH = ObjectFileHelper.getInstance(bm, 2);
      
      ExceptionHandler.appendMessage("migrate TestSpec Custom Fields (.cf)");
      v = ftsFH.getObjects();
      count = storeObjects(v.elements(), ftsDH);

      count = 0;
      for (Enumeration ente = v.elements(); ente.hasMoreElements();) {
        Object o = (Object) ente.nextElement();
        ftsDH.storeObject(o);
        count++;
      }
      ExceptionHandler.appendMessage("   --> " + count + "\n" );


      //Attachments
      ExceptionHandler.addMessage("migrate TestSpec attachments (.tsa)");
      TestCaseManager tcm = TestCaseManager.getInstance(contextId);
      AttachmentDatabaseHelper tsAttDH = TestSpecAttachmentDatabaseHelper.getInstance(tcm);
      // Test spec attachments are listed through the database helper's attachment manager, while
      // their content is streamed from the TestCaseManager.
      h = tsAttDH.mAttachmentManager.getAttachmentList();
      count = 0;

      e = h.elements();
      long f_size;
      while(e.hasMoreElements()){
        AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
        f_size = ad.getFileSize();
        InputStream contentAsStream = new MyDataInputStream(new BufferedInputStream(tcm.getAttachmentContentAsStream(ad)));
        SelroriaBlob blob = new SelroriaBlob(contentAsStream, f_size);
        tsAttDH.storeAttachment(ad, blob);
        count++;
      }
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }

    ExceptionHandler.appendMessage("  --> done\n");

    // Replaces any earlier page message with the summary; the per-step detail is kept in
    // ExceptionHandler's messages.
    r.mCurrent.put("errorMessage", "Performed Database Migrate<P>");
  }

  /**
   * Stores each element through the given helper and returns how many were stored; an exception
   * stops at that element and propagates to the caller.
   */
  private int storeObjects(Enumeration e, IObjectStorageHelper osh) throws Exception{
    int count = 0;
    while (e.hasMoreElements()) {
      Object o = (Object) e.nextElement();
      osh.storeObject(o);
      count++;
    }
    return count;
  }

  
  /**
   * Writes database content of every context back to files, or into a backup tree when backupDir
   * is in the request; refuses unless EnableDB is set on the given properties, and null properties
   * skip the check.
   */
  public void migrateSystemBack(Request r, Properties props) throws Exception, SelroriaDataAccessException{
    if(props != null && props.getProperty("EnableDB") == null){
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "You should be enabled for this operation!");
      return;
    }

    boolean backup = (r.mCurrent.get("backupDir") != null);
    Vector backupTracks = null;
    try{
      // A backupTracks value that is not a Vector fails the cast and is treated as absent, so
      // every track is processed.
      backupTracks = (Vector)r.mCurrent.get("backupTracks");
    }catch(Exception ex){}
    if(backupTracks == null){
      System.out.println("Back Migrating all tracks...");
    }else{
      System.out.println("Creating backup of tracks: " + backupTracks);
    }
    Enumeration e = ContextManager.getContextList();
    while(e != null && e.hasMoreElements()){
      Integer contextId = (Integer)e.nextElement();
      // Context ids are Integers, so the list must hold Integer values for contains to select a
      // track.
      if(backupTracks != null && !backupTracks.contains(contextId)){
        continue;
      }
      
      
      System.out.println("Back Migrating track" + contextId + "...");
      Debug.println("Back Migrating track" + contextId + "...");
      migrateSystemBack(r, props, contextId.intValue());
      System.out.println(" done back migrating tracks.");
    }
    // In backup mode the page returns to the backup screen with a fixed message, because the
    // per-context method sets no message of its own in that mode.
    if(backup){
      r.mCurrent.put("errorMessage", "Performed Database Backup<P>");
      r.mCurrent.put("page", "com.other.AdminBackup");
    }
  }

  
  
  
  /**
   * Same depth-first walk as migrateAttachmentFolders, writing each descendant folder into the
   * target directory; the folder passed in is not written.
   */
  private void migrateAttachmentFoldersBack(AttachmentFileHelper attFH, AttachmentFolder folderRoot, String directory) throws IOException, SelroriaDataAccessException {
    if (folderRoot != null) {
      Vector folderList = folderRoot.getFolderList();

      if (folderList != null) {
        for (int i = 0; i < folderList.size(); i++) {
          AttachmentFolder folder = (AttachmentFolder) folderList.get(i);
          if (folder != null) {
            attFH.storeAttachmentFolder(folder, directory);
            migrateAttachmentFoldersBack(attFH, folder, directory);
          }
        }
      }
    }

  }

  
  
  
  /**
   * Writes one context's database content into a directory, each kind of data followed by setting
   * its file-side id counter from the table's highest id. Most kinds sit in their own try block,
   * so a failure is logged and the next kind still runs; the dashboard and test spec object steps
   * are not wrapped and propagate.
   */
  public void migrateSystemBack(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException{
    BugManager bm = ContextManager.getBugManager(contextId);
    ConfigInfo ci = ContextManager.getConfigInfo(contextId);
    Integer iContextId = new Integer(contextId);
    
    boolean backup = false;
    String directory = bm.getBugDirectory();
    String function = "migrateBack";
    Vector files = null;
    // In backup mode files go under backupDir, with the track's bug directory appended unless it
    // is ".": backupDir bk and bug directory track2 give the absolute path of bk/track2. mkdir
    // creates one level only, so bk's parent must already exist.
    if(r.mCurrent.get("backupDir") != null){
      directory = (String)r.mCurrent.get("backupDir");
      function = "backup";
      backup = true;
      files = (Vector)r.mCurrent.get("files");
      File backupDir = new File(directory);
      backupDir.mkdir();
      if(!bm.getBugDirectory().equals(".")){
        backupDir = new File(backupDir, bm.getBugDirectory());
        backupDir.mkdir();
      }
      directory = backupDir.getAbsolutePath();
      BugDatabaseHelper.backupDatabaseExtraFiles(contextId, directory);
      // The explicit file list is copied for context 0 only, and only names that are regular files
      // in the bug directory; a failed copy is logged and the rest continue.
      if(files != null && contextId == 0){//only track 0
        for(Enumeration e = files.elements(); e.hasMoreElements();){
          String filename = (String)e.nextElement();
          File f = new File(bm.mBugDir, filename);
          if(f.isFile()){
            try{
              bm.backupFile(backupDir, f);
            }catch(Exception ex){
              ExceptionHandler.handleException(ex);
            }
          }
        }
      }
    }
    
    AttachmentDatabaseHelper attDH = AttachmentDatabaseHelper.getInstance(bm);
    AttachmentFileHelper attFH = AttachmentFileHelper.getInstance(bm);
    
    try{
      
      ExceptionHandler.addMessage(function + " attachments (.att)");
      Hashtable h = bm.getAttachmentList();
      int count = 0;
      int versionCount = 0;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
        Debug.println("migrateBack att: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
        // Written back from the full content as a string, unlike the forward migration, which
        // streams into a blob.
        String contents = bm.getAttachmentContent(ad);
  
        attFH.storeAttachment(ad, directory, contents);
  
        Hashtable versionHash = bm.getAttachmentVersionList(ad);
        if (versionHash != null) {
          versionCount = 0;
          for (Enumeration ev = versionHash.elements(); ev.hasMoreElements();) {
  
            AttachmentDescriptor adVersion = (AttachmentDescriptor) ev.nextElement();
            Debug.println("migrate att version: " + adVersion.mVersionId);
            contents = bm.getAttachmentVersionContent(ad, adVersion);
            attFH.storeAttachmentVersion(ad, adVersion, directory, contents);
            versionCount++;
          }
        }
  
        count++;
      }
      
      //set counter
      attDH.mAttachmentTable.setConnection(((DatabaseHelper)attDH).getConnection());
      // The highest id the database holds for this context is written to the ACount file in the
      // target directory, so the file store's counter matches the migrated attachments; versions
      // and folders get their own counters the same way.
      long max = attDH.mAttachmentTable.selectMax("FBT_ATTACHMENT_ID", iContextId, "ACount");
      attFH.setGenericId("ACount", max, directory);      

      attDH.setVersionTableConnections(((DatabaseHelper)attDH).getConnection());
      max = attDH.mAttachmentVersionTable.selectMax("FBT_ATTACHMENT_VERSION_ID", iContextId, "AVCount");
      attFH.setGenericId("AVCount", max, directory);

      attDH.setFolderTableConnections(((DatabaseHelper)attDH).getConnection());
      max = attDH.mAttachmentFolderTable.selectMax("FBT_FOLDER_ID", iContextId, "AFCount");
      attFH.setGenericId("AFCount", max, directory);
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
      if(versionCount > 0){
        ExceptionHandler.appendMessage("   --> " + versionCount + ((versionCount > 1)?" version(s)\n":" version\n"));
      }
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    Vector v = null;
    int count, c;
    try{
      ExceptionHandler.appendMessage(function + " archived attachments (A#.old)");
      attDH.mAttachmentTable.setConnection(((DatabaseHelper)attDH).getConnection());
      // Archived attachments are found by loading every attachment id of the context and keeping
      // those with mArchived above zero; each id has its own try, so one bad row does not stop the
      // rest.
      v = attDH.mAttachmentTable.selectAll("FBT_ATTACHMENT_ID", "CONTEXT_ID", contextId);
      count = 0;
      for(c = 0; c < v.size(); c++){//could be more than one archived
        try{
          Number obj = (Number)v.elementAt(c);
          long id = obj.longValue();
          AttachmentDescriptor ad = attDH.loadAttachment(id);
          if(ad.mArchived > 0){
            String contents = bm.getAttachmentContent(ad);
            Debug.println("migrateBack attOld: " + ad.mAttachmentId + " " + ad.mOriginalFilename);
            attFH.storeAttachment(ad, directory, contents);
            count++;
          }
        }catch(Exception e2){
          ExceptionHandler.handleException(e2);
        }
      }
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }

    
    
    
    BugDatabaseHelper bugDH = BugDatabaseHelper.getInstance(bm);
    BugFileHelper bugFH = BugFileHelper.getInstance(bm);

    try{
      ExceptionHandler.appendMessage(function + " bugs (.bug)");
      Hashtable h = bm.getBugList();
      count = 0;
      Enumeration e = h.keys();
      while(e.hasMoreElements()){
        Long i = (Long)e.nextElement();
        try{
          BugStruct bs = bm.loadBug(i.longValue());
          Debug.println("migrateBack bug: " + bs.mId);
          bugFH.storeBug(bs, directory);
  
          // Attachment folders are read per bug, so they are written right after the bug they
          // belong to.
          AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(bs.mId, null);
          migrateAttachmentFoldersBack(attFH, folderRoot, directory);
  
        }catch(Exception ex){
          ExceptionHandler.handleException(ex);
        }
        count++;
      }
      bugDH.mBugStructTable.setConnection(((DatabaseHelper)bugDH).getConnection());
      // The counter comes from the table's maximum id, not from what was written, so it is set
      // correctly even when some bugs failed above.
      long max = bugDH.mBugStructTable.selectMax("FBT_STRUCT_ID", iContextId, "BugCount");
      bugFH.setGenericId("BugCount", max, directory);      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " archived bugs (b#.old)");
      bugDH.mBugStructTable.setConnection(((DatabaseHelper)bugDH).getConnection());
      // Every bug id of the context is loaded with the second argument true, and only those with
      // mArchived above zero are written again into the directory.
      v = bugDH.mBugStructTable.selectAll("FBT_STRUCT_ID", "CONTEXT_ID", contextId);
      BugStruct bsOld;
      count = 0;
      for(c = 0; c < v.size(); c++){//could be more than one archived
        try{
          Number obj = (Number)v.elementAt(c);
          long id = obj.longValue();
          bsOld = bugDH.loadBug(id, true);
          if(bsOld.mArchived > 0){
            Debug.println("migrateBack bugOld: " + bsOld.mId);
            bugFH.storeBug(bsOld, directory);
            count++;
          }
        }catch(Exception e2){
          ExceptionHandler.handleException(e2);
        }
      }
      System.out.println("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    
    
    
    try{
      ExceptionHandler.appendMessage(function + " cfgs (.cfg)");
      CfgFileHelper cfgFH = CfgFileHelper.getInstance(bm);
      //migrate all config files...
      String name = "";
      Hashtable hash = null;
      count = 0;
      // Same order and separators as the forward migration: defaults, test spec configs, languages
      // with ',' and SERVER with '='.
      for (Enumeration e = ConfigInfo.defConfigs.elements(); e.hasMoreElements();) {
        name = (String) e.nextElement();
        hash = ci.getHashtable(name);
        cfgFH.storeCfg(name, hash, ',', directory);
        count++;
      }
      ContextManager.getInstance().getContext(contextId);
      //if the tracks is a test spec track, then also migrate the test spec config files.
      if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
        v = TestCaseManager.getInstance(contextId).getConfigFiles();
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
          name = (String) e.nextElement();
          hash = ci.getHashtable(name);
          cfgFH.storeCfg(name, hash, ',', directory);
          count++;
        }
      }
      //Languages
      Hashtable langs = ci.getHashtable(ConfigInfo.LANGUAGES);
      for(Enumeration eLangs = langs.keys() ; eLangs.hasMoreElements();){
        String langName = (String)eLangs.nextElement();
        hash = ci.getHashtable(ConfigInfo.LANG + langName);
        cfgFH.storeCfg(ConfigInfo.LANG + langName, hash, ',', directory);
        count++;
      }

      //Server.cfg config file
      hash = ContextManager.getGlobalProperties(contextId);
      cfgFH.storeCfg(ConfigInfo.SERVER, hash, '=', directory);
      count++;
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }

    
    
    try{
      ExceptionHandler.appendMessage(function + " charts (.cs)");
      ChartDatabaseHelper chartDH = ChartDatabaseHelper.getInstance(bm);
      ChartFileHelper chartFH = ChartFileHelper.getInstance(bm);
      Hashtable h = bm.getChartList();
      count = 0;
      ChartStruct cs;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        cs = (ChartStruct)e.nextElement();
        chartFH.storeChart(cs, directory);
        count++;
      }
      
      //set counter
      chartDH.mChartTable.setConnection(((DatabaseHelper)chartDH).getConnection());
      long max = chartDH.mChartTable.selectMax("FBT_CHART_ID", iContextId, "ChartCount");
      chartFH.setGenericId("ChartCount", max, directory);
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    
    
    try{
      ExceptionHandler.appendMessage(function + " color codes (.ccs)");
      ColorCodeDatabaseHelper colorcodeDH = ColorCodeDatabaseHelper.getInstance(bm);
      ColorCodeFileHelper colorcodeFH = ColorCodeFileHelper.getInstance(bm);
      Hashtable h = bm.getColorCodeList();
      count = 0;
      ColorCodeStruct ccs;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        ccs = (ColorCodeStruct)e.nextElement();
        colorcodeFH.storeColorCode(ccs, directory);
        count++;
      }
      
      //set counter
      colorcodeDH.mColorCodeTable.setConnection(((DatabaseHelper)colorcodeDH).getConnection());
      long max = colorcodeDH.mColorCodeTable.selectMax("FBT_COLORCODE_ID", iContextId, "ColorCodeCount");
      colorcodeFH.setGenericId("ColorCodeCount", max, directory);
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    
    
    // Only context 0 handles dashboards. This block has no try, so a failure here propagates and
    // stops the rest of this context and the remaining contexts.
    if(contextId ==0){
      ExceptionHandler.addMessage(function + " dashboard components (.dc)");
      DashboardManager dm = DashboardManager.getInstance();
      DashboardComponentDatabaseHelper dcdh = DashboardComponentDatabaseHelper.getInstance(bm);
      DashboardComponentFileHelper dcfh = DashboardComponentFileHelper.getInstance(bm);
      Hashtable h = dm.getDashboardComponents();
      count = 0;
      DashboardComponent dc;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        dc = (DashboardComponent)e.nextElement();
        // The dashboard subdirectory is joined by plain string concatenation, so
        // DashboardManager.dirName must carry any separator it needs.
        dcfh.storeComponent(dc, directory + DashboardManager.dirName);
        count++;
      }
      ExceptionHandler.appendMessage("    -> " + count + "\n" );

      ExceptionHandler.addMessage(function + " dashboards (.dash)");
      DashboardDatabaseHelper ddh = DashboardDatabaseHelper.getInstance(bm);
      DashboardFileHelper dfh = DashboardFileHelper.getInstance(bm);
      h = dm.getDashboards();
      count = 0;
      DashboardStruct dash;
      e = h.elements();
      while(e.hasMoreElements()){
        dash = (DashboardStruct)e.nextElement();
        dfh.storeDashboard(dash, directory + DashboardManager.dirName);
        count++;
      }
      ExceptionHandler.appendMessage("    -> " + count + "\n" );
      
      //set counter
      dcdh.mDashboardComponentTable.setConnection(((DatabaseHelper)dcdh).getConnection());
      long max = dcdh.mDashboardComponentTable.selectMax("FBT_DASHBOARD_COMPONENT_ID", 
                                                         null,//for DashboardComponentDatabaseHelper, there is no contextId! 
                                                         DashboardComponentFileHelper.DCCOUNT_FILE);
      // Both dashboard counters are written through the dashboard file helper into the base
      // directory.
      dfh.setGenericId(DashboardComponentFileHelper.DCCOUNT_FILE, max, directory);
      
      //set counter
      ddh.mDashboardTable.setConnection(((DatabaseHelper)ddh).getConnection());
      max = ddh.mDashboardTable.selectMax("FBT_DASHBOARD_ID", 
                                          null,//for DashboardDatabaseHelper, there is no contextId! 
                                          DashboardFileHelper.DASHCOUNT_FILE);
      dfh.setGenericId(DashboardFileHelper.DASHCOUNT_FILE, max, directory);
    }
    
    
    
    try{
      ExceptionHandler.appendMessage(function + " events (.es)");
      EventDatabaseHelper eventDH = EventDatabaseHelper.getInstance(bm);
      EventFileHelper eventFH = EventFileHelper.getInstance(bm);
      Hashtable h = bm.getEventList();
      count = 0;
      EventStruct es;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        es = (EventStruct)e.nextElement();
        eventFH.storeEvent(es, directory);
        count++;
      }
      
      //set counter
      eventDH.mEventTable.setConnection(((DatabaseHelper)eventDH).getConnection());
      long max = eventDH.mEventTable.selectMax("FBT_EVENT_ID", iContextId, "EventCount");
      eventFH.setGenericId("EventCount", max, directory);
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " custom fields (.fld)");
      FldDatabaseHelper fldDH = FldDatabaseHelper.getInstance(bm);
      FldFileHelper fldFH = FldFileHelper.getInstance(bm);
      Hashtable h = bm.getFldList();
      count = 0;
      UserField uf;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        uf = (UserField)e.nextElement();
        fldFH.storeFld(uf, directory);
        count++;
      }
      
      //set counter
      fldDH.mFldTable.setConnection(((DatabaseHelper)fldDH).getConnection());
      long max = fldDH.mFldTable.selectMax("FBT_FLD_ID", iContextId, "FCount");
      fldFH.setGenericId("FCount", max, directory);      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    
    
    try{
      ExceptionHandler.appendMessage(function + " filters (.flt)");
      FltDatabaseHelper fltDH = FltDatabaseHelper.getInstance(bm);
      FltFileHelper fltFH = FltFileHelper.getInstance(bm);
      Hashtable h = bm.getFltList();
      count = 0;
      FilterStruct fs;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        fs = (FilterStruct)e.nextElement();
        fltFH.storeFlt(fs, directory);
        count++;
      }
      
      //set counter
      fltDH.mFltTable.setConnection(((DatabaseHelper)fltDH).getConnection());
      long max = fltDH.mFltTable.selectMax("FBT_FLT_ID", iContextId, "FSCount");
      fltFH.setGenericId("FSCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    
    try{
      ExceptionHandler.appendMessage(function + " groups (.grp)");
      GroupDatabaseHelper groupDH = GroupDatabaseHelper.getInstance(bm);
      GroupFileHelper groupFH = GroupFileHelper.getInstance(bm);
      Hashtable h = bm.getGroupList();
      count = 0;
      Group group;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        group = (Group)e.nextElement();
        groupFH.storeGroup(group, directory);
        count++;
      }
      
      //set counter
      groupDH.mGroupTable.setConnection(((DatabaseHelper)groupDH).getConnection());
      long max = groupDH.mGroupTable.selectMax("FBT_GROUP_ID", iContextId, "GCount");
      groupFH.setGenericId("GCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " hierarchies (.hs)");
      // Hierarchies are written without setting an id counter, unlike the other kinds.
      HsFileHelper hsFH = HsFileHelper.getInstance(bm);
      Hashtable h = bm.getHsList();
      count = 0;
      HierarchyStruct hs;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        hs = (HierarchyStruct)e.nextElement();
        hsFH.storeHs(hs, directory);
        count++;
      }
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " projects (.prj)");
      ProjectDatabaseHelper prjDH = ProjectDatabaseHelper.getInstance(bm);
      ProjectFileHelper prjFH = ProjectFileHelper.getInstance(bm);
      Hashtable h = bm.getProjectList();
      count = 0;
      Project prj;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        prj = (Project)e.nextElement();
        prjFH.storeProject(prj, directory);
        count++;
      }
      
      //set counter
      prjDH.mProjectTable.setConnection(((DatabaseHelper)prjDH).getConnection());
      long max = prjDH.mProjectTable.selectMax("FBT_PROJECT_ID", iContextId, "PCount");
      prjFH.setGenericId("PCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    
    
    try{
      ExceptionHandler.appendMessage(function + " rules (.rul)");
      MailRuleDatabaseHelper mrDH = MailRuleDatabaseHelper.getInstance(bm);
      MailRuleFileHelper mrFH = MailRuleFileHelper.getInstance(bm);
      Hashtable h = bm.getMailRuleList();
      count = 0;
      MailRule mr;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        mr = (MailRule)e.nextElement();
        mrFH.storeMailRule(mr, directory);
        count++;
      }
      
      //set counter
      mrDH.mMailRuleTable.setConnection(((DatabaseHelper)mrDH).getConnection());
      long max = mrDH.mMailRuleTable.selectMax("FBT_MAILRULE_ID", iContextId, "MRuleCount");
      mrFH.setGenericId("MRuleCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " reports (.rs)");
      RepDatabaseHelper repDH = RepDatabaseHelper.getInstance(bm);
      RepFileHelper repFH = RepFileHelper.getInstance(bm);
      Hashtable h = bm.getReportList();
      count = 0;
      ReportStruct rs;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        rs = (ReportStruct)e.nextElement();
        repFH.storeRep(rs, directory);
        count++;
      }
      
      //set counter
      repDH.mReportTable.setConnection(((DatabaseHelper)repDH).getConnection());
      long max = repDH.mReportTable.selectMax("FBT_REPORT_ID", iContextId, "RepCount");
      repFH.setGenericId("RepCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " return messages (.ret)");
      RetDatabaseHelper retDH = RetDatabaseHelper.getInstance(bm);
      RetFileHelper retFH = RetFileHelper.getInstance(bm);
      Hashtable h = bm.getReturnMessageList();
      count = 0;
      ReturnMessage ret;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        ret = (ReturnMessage)e.nextElement();
        retFH.storeRet(ret, directory);
        count++;
      }
      
      //set counter
      retDH.mRetTable.setConnection(((DatabaseHelper)retDH).getConnection());
      long max = retDH.mRetTable.selectMax("FBT_RET_ID", iContextId, "RMCount");
      retFH.setGenericId("RMCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    try{
      ExceptionHandler.appendMessage(function + " users (.use)");
      UserDatabaseHelper useDH = UserDatabaseHelper.getInstance(bm);
      UserFileHelper useFH = UserFileHelper.getInstance(bm);
      Hashtable h = bm.getUserProfileList();
      count = 0;
      UserProfile up;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        up = (UserProfile)e.nextElement();
        useFH.storeUser(up, directory);
        count++;
      }
      
      //set counter
      useDH.mUserTable.setConnection(((DatabaseHelper)useDH).getConnection());
      long max = useDH.mUserTable.selectMax("FBT_USER_ID", iContextId, "UCount");
      useFH.setGenericId("UCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    

    
    try{
      ExceptionHandler.appendMessage(function + " workflow (.wf)");
      WfDatabaseHelper wfDH = WfDatabaseHelper.getInstance(bm);
      WfFileHelper wfFH = WfFileHelper.getInstance(bm);
      Hashtable h = bm.getWfList();
      count = 0;
      WorkflowStruct wf;
      Enumeration e = h.elements();
      while(e.hasMoreElements()){
        wf = (WorkflowStruct)e.nextElement();
        wfFH.storeWf(wf, directory);
        count++;
      }
      
      //set counter
      wfDH.mWfTable.setConnection(((DatabaseHelper)wfDH).getConnection());
      long max = wfDH.mWfTable.selectMax("FBT_WF_ID", iContextId, "WFCount");
      wfFH.setGenericId("WFCount", max, directory);      
      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );
    }catch(Exception ex){
      ExceptionHandler.handleException(ex);
    }
    
    
    ContextManager.getInstance().getContext(contextId);
    //if the tracks is a test spec track, then also migrate the test spec objects and attachments.
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      //TestSpec
      ObjectDatabaseHelper ftsDH = ObjectDatabaseHelper.getInstance(bm, 0);
      ObjectFileHelper ftsFH = ObjectFileHelper.getInstance(bm, 0);
      
      ExceptionHandler.appendMessage(function + " TestSpec objects (.fts)");
      v = ftsDH.getObjects();
      count = 0;
      for (Enumeration ente = v.elements(); ente.hasMoreElements();) {
        Object o = (Object) ente.nextElement();

        //migrate to file
        ftsFH.storeObject(o, directory);
        count++;
      }      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );

      
      //set counter
      ftsDH.mObjectTable.setConnection(((DatabaseHelper)ftsDH).getConnection());
      long max = ftsDH.mObjectTable.selectMax("FIT_OBJECT_ID", iContextId, "FTSCount", "SYSTEM_ID", new Integer(0));
      ftsFH.setGenericId("FTSCount", max, directory);      
      

      //TestSpec Custom Field Setup
      ftsDH = ObjectDatabaseHelper.getInstance(bm, 2);
      ftsFH = ObjectFileHelper.getInstance(bm, 2);
      
      ExceptionHandler.appendMessage(function + " TestSpec Custom Fields (.cf)");
      v = ftsDH.getObjects();
      count = 0;
      for (Enumeration ente = v.elements(); ente.hasMoreElements();) {
        Object o = (Object) ente.nextElement();

        //migrate to file
        ftsFH.storeObject(o, directory);
        count++;
      }      
      
      ExceptionHandler.appendMessage("   --> " + count + "\n" );

      
      //set counter
      ftsDH.mObjectTable.setConnection(((DatabaseHelper)ftsDH).getConnection());
      max = ftsDH.mObjectTable.selectMax("FIT_OBJECT_ID", iContextId, "TsCfCount", "SYSTEM_ID", new Integer(2));
      ftsFH.setGenericId("TsCfCount", max, directory);      
      

      
      //Attachments
      
      TestCaseManager tcm = TestCaseManager.getInstance(contextId);
      AttachmentDatabaseHelper tsAttDH = TestSpecAttachmentDatabaseHelper.getInstance(tcm);
      AttachmentFileHelper tsAttFH = TestSpecAttachmentFileHelper.getInstance(tcm);
      
      // Test spec attachments have their own try block, so a failure here is logged without
      // affecting the steps already done.
      try{
        ExceptionHandler.addMessage(function + " TestSpec attachments (.tsa)");
        Hashtable h = tcm.getAttachmentList();
        count = 0;

        Enumeration e = h.elements();
        while(e.hasMoreElements()){
          AttachmentDescriptor ad = (AttachmentDescriptor)e.nextElement();
          String contents = tcm.getAttachmentContent(ad);
          tsAttFH.storeAttachment(ad, directory, contents);
          count++;
        }
        
        //set counter
        tsAttDH.mAttachmentTable.setConnection(((DatabaseHelper)tsAttDH).getConnection());
        max = tsAttDH.mAttachmentTable.selectMax("TS_ATTACHMENT_ID", iContextId, "TsAttCount");
        // The TsAttCount counter goes into the same target directory as the others.
        ftsFH.setGenericId("TsAttCount", max, directory);      

        
        ExceptionHandler.appendMessage("   --> " + count + "\n" );
      }catch(Exception ex){
        ExceptionHandler.handleException(ex);
      }
      
    }


    
    
    
    
    
    
    ExceptionHandler.appendMessage("  --> done\n");

    // In backup mode the caller sets the message and page instead.
    if(!backup){
      r.mCurrent.put("errorMessage", "Performed Database MigrateBack<P>");
    }
  }


  
  
  
  
  



  /**
   * Switches every context back to file storage, then clears EnableDB on the base; refuses when
   * the flag is already absent, and null properties skip the check.
   */
  public void disableDatabase(Request r, Properties props) throws Exception, SelroriaDataAccessException{
    if(props != null && props.getProperty("EnableDB") == null){
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "You are already disabled!");
      return;
    }
    ExceptionHandler.addMessage("disableDatabase");

    Enumeration e = ContextManager.getContextList();
    while(e != null && e.hasMoreElements()){
      Integer contextId = (Integer)e.nextElement();
      // Each context gets its own global properties rather than the base ones.
      disableDatabase(r, ContextManager.getGlobalProperties(contextId.intValue()), contextId.intValue());
    }
    //Disable database for base
    props.remove("EnableDB");
    ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
    //update global
    ContextManager.getInstance().setGlobalProperties();

    
  }  
  
  /**
   * Switches one context's bug manager, and for ftstemplate.jar tracks its TestCaseManager, off
   * the database, checks the default field order, then sends the user to the default page with a
   * notice and logs the session out; this runs for each context in turn.
   */
  public void disableDatabase(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException{
    BugManager bm = ContextManager.getBugManager(contextId);
    bm.disableEntireDB();
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      ExceptionHandler.addMessage(" fts");
      TestCaseManager.getInstance(contextId).disableDB();
    }
    ExceptionHandler.appendMessage("  --> TRACK " + contextId + " done\n");

    bm.checkForFieldOrderDefault();

    r.mCurrent.put("page", ServerConstants.DEFAULTPAGE);
    r.mCurrent.put("ERROR", "<font color=red>Performed Database Disable</font><P>");
    SessionTable.logout(r);
  }


  /**
   * Switches every context to database storage, then sets EnableDB to "1" on the base; refuses
   * when the flag is already present, and null properties skip the check.
   */
  public void enableDatabase(Request r, Properties props) throws Exception, SelroriaDataAccessException{
    if(props != null && props.getProperty("EnableDB") != null){
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "You are already enabled!");
      return;
    }
    //enable database for all tracks
    Enumeration e = ContextManager.getContextList();
    while(e != null && e.hasMoreElements()){
      Integer contextId = (Integer)e.nextElement();
      enableDatabase(r, ContextManager.getGlobalProperties(contextId.intValue()), contextId.intValue());
    }
    //Database is enabled for base
    props.put("EnableDB", "1");
    ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
    //update global
    ContextManager.getInstance().setGlobalProperties();

  }

  
  /**
   * Switches one context's bug manager, and for ftstemplate.jar tracks its TestCaseManager, to the
   * database, then sends the user to the default page with a notice and logs the session out.
   */
  public void enableDatabase(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException{
    ExceptionHandler.addMessage("enableDatabase");
    BugManager bm = ContextManager.getBugManager(contextId);
    bm.enableEntireDB();
    //now do the TestCaseManager stuff as well....
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      ExceptionHandler.addMessage(" fts");
      TestCaseManager.getInstance(contextId).enableDB();
    }
    ExceptionHandler.appendMessage("  --> TRACK " + contextId + " done\n");

    r.mCurrent.put("page", ServerConstants.DEFAULTPAGE);
    r.mCurrent.put("ERROR", "<font color=red>Performed Database Enable</font><P>");
    SessionTable.logout(r);
  }

  /**
   * Deletes the file copies of every context's data; allowed only while EnableDB is set, so the
   * files removed are not the active store. The label is logged before the guard, so a refused
   * request still records it.
   */
  public void deleteSystemFiles(Request r, Properties props) throws Exception, SelroriaDataAccessException{
    ExceptionHandler.addMessage("deleteSystemFiles");
    if(props != null && props.getProperty("EnableDB") == null){
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "You should be enabled for this operation as you are deleting currently used data!");
      return;
    }
    Enumeration e = ContextManager.getContextList();
    while(e != null && e.hasMoreElements()){
      Integer contextId = (Integer)e.nextElement();
      deleteSystemFiles(r, props, contextId.intValue());
    }
  }
  
  
  /**
   * Calls the delete method of each file helper in turn, dashboards only for context 0, and test
   * spec objects, attachments and config files for ftstemplate.jar tracks; any exception
   * propagates and skips the remaining deletions.
   */
  public void deleteSystemFiles(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException{
    BugManager bm = ContextManager.getBugManager(contextId);
    AttachmentFileHelper.getInstance(bm).deleteAttachmentData();
    BugFileHelper.getInstance(bm).deleteBugData();
    CfgFileHelper.getInstance(bm).deleteCfgData();
    ChartFileHelper.getInstance(bm).deleteChartData();
    ColorCodeFileHelper.getInstance(bm).deleteColorCodeData();
    EventFileHelper.getInstance(bm).deleteEventData();
    FldFileHelper.getInstance(bm).deleteFldData();
    FltFileHelper.getInstance(bm).deleteFltData();
    GroupFileHelper.getInstance(bm).deleteGroupData();
    HsFileHelper.getInstance(bm).deleteHsData();
    MailRuleFileHelper.getInstance(bm).deleteMailRuleData();
    ProjectFileHelper.getInstance(bm).deleteProjectData();
    RepFileHelper.getInstance(bm).deleteReportData();
    RetFileHelper.getInstance(bm).deleteRetData();
    UserFileHelper.getInstance(bm).deleteUserData();
    WfFileHelper.getInstance(bm).deleteWfData();

    if(contextId == 0){
      DashboardManager.getInstance().deleteSystemFiles();
    }
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      TestCaseManager tcm = TestCaseManager.getInstance(contextId);
      ObjectFileHelper.getInstance(bm, 0).deleteObjectData();
      ObjectFileHelper.getInstance(bm, 2).deleteObjectData();
      TestSpecAttachmentFileHelper.getInstance(tcm).deleteAttachmentData();

      //delete test cfg files
      Vector v = TestCaseManager.getInstance(contextId).getConfigFiles();
      for (Enumeration e = v.elements(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        CfgFileHelper.getInstance(bm).deleteCfg(name);
      }
    }
    ExceptionHandler.appendMessage("  --> done\n");

    r.mCurrent.put("errorMessage", "Deleted all System Files<P>");
  }

  /**
   * Deletes the database copies of every context's data; allowed only while EnableDB is absent, so
   * the tables removed are not the active store.
   */
  public void deleteSystemDB(Request r, Properties props) throws Exception, SelroriaDataAccessException{
    ExceptionHandler.addMessage("deleteSystemDB");
    if(props != null && props.getProperty("EnableDB") != null){
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "You should be disabled for this operation as you are deleting currently used data!");
      return;
    }
    Enumeration e = ContextManager.getContextList();
    while(e != null && e.hasMoreElements()){
      Integer contextId = (Integer)e.nextElement();
      deleteSystemDB(r, props, contextId.intValue());
    }
  }

  /**
   * Mirror of the file deletion against the database helpers: every table kind, dashboards and
   * components only for context 0, and test spec objects, attachments and config rows for
   * ftstemplate.jar tracks; any exception propagates and skips the rest.
   */
  public void deleteSystemDB(Request r, Properties props, int contextId) throws Exception, SelroriaDataAccessException{
    BugManager bm = ContextManager.getBugManager(contextId);
    AttachmentDatabaseHelper.getInstance(bm).deleteAttachmentData();
    BugDatabaseHelper.getInstance(bm).deleteBugData();
    CfgDatabaseHelper.getInstance(bm).deleteCfgData();
    ChartDatabaseHelper.getInstance(bm).deleteChartData();
    ColorCodeDatabaseHelper.getInstance(bm).deleteColorCodeData();
    EventDatabaseHelper.getInstance(bm).deleteEventData();
    FldDatabaseHelper.getInstance(bm).deleteFldData();
    FltDatabaseHelper.getInstance(bm).deleteFltData();
    GroupDatabaseHelper.getInstance(bm).deleteGroupData();
    HsDatabaseHelper.getInstance(bm).deleteHsData();
    MailRuleDatabaseHelper.getInstance(bm).deleteMailRuleData();
    ProjectDatabaseHelper.getInstance(bm).deleteProjectData();
    RepDatabaseHelper.getInstance(bm).deleteReportData();
    RetDatabaseHelper.getInstance(bm).deleteRetData();
    UserDatabaseHelper.getInstance(bm).deleteUserData();
    WfDatabaseHelper.getInstance(bm).deleteWfData();
    if(contextId == 0){
      DashboardDatabaseHelper.getInstance(bm).deleteDashboardData();
      DashboardComponentDatabaseHelper.getInstance(bm).deleteComponentData();
    }
    if(ContextManager.getInstance().getContext(contextId).templateIs("ftstemplate.jar")){
      TestCaseManager tcm = TestCaseManager.getInstance(contextId);
      ObjectDatabaseHelper.getInstance(bm, 0).deleteObjectData();
      ObjectDatabaseHelper.getInstance(bm, 2).deleteObjectData();
      TestSpecAttachmentDatabaseHelper.getInstance(tcm).deleteAttachmentData();

      //delete test cfg files
      Vector v = TestCaseManager.getInstance(contextId).getConfigFiles();
      for (Enumeration e = v.elements(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        CfgDatabaseHelper.getInstance(bm).deleteCfg(name);
      }
    }
    ExceptionHandler.appendMessage("  --> done\n");

    r.mCurrent.put("errorMessage", "Deleted System DB Tables<P>");
  }


}
