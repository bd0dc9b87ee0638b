package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Displays one or more dash components in two columns.
* Processes add, delete, reorder, config, expand and collapse actions and stores
* the arrangement of each user's dashboard.
*/
public class Dashboard implements Action {



  /**
   * Login id under which the shared system dashboard is stored.
   */
  public static String SYSTEM_DASHBOARD_LOGIN = "FBT_MASTER";

  // Actions
  public static String ACTION_ADD_OBJECT_LIST = "ADDOBJECTLIST";
  public static String ACTION_DELETE_OBJECT_LIST = "DELETEOBJECTLIST";
  public static String ACTION_UPDATE_COMPONENT = "UPDATECOMPONENT";
  public static String ACTION_EXPAND = "EXPAND";
  public static String ACTION_COLLAPSE = "COLLAPSE";
  public static String ACTION_REORDER = "REORDER";
  public static String ACTION_CONFIG = "CONFIG";

  // Dash Component Types
  public static String TYPE_OBJECT_LIST = "dashboard1";
  public static String TYPE_SUMMARY = "dashboard2";
  public static String TYPE_RISK_SUMMARY = "dashboard4";
  public static String TYPE_CALENDAR = "dashboard3";

  // Request Variables
  public static String PARAM_ACTION = "action";
  public static String PARAM_UID = "uid";
  public static String DASHBOARD_KEY = "dashboard";
  public static String LONG_TERM_TABLE = "longTermTable";

  // Response to a Dashboard Ajax Call
  public static String AJAX_RESPONSE = "AJAXRESPONSE";

  // Custom title styles for Dash Objects, keyed by title suffix
  public static Hashtable TITLE_COLORS = new Hashtable();

  /**
  * Make the contents of my dash, if database is unset
  */
  public DashboardStruct makeContents(Request r, String userId){
    // Defaults put the object list and summary in the first column and the calendar in the second.
    // Components are stored before the dashboard that refers to them; if one store fails, the
    // dashboard is returned unstored.
    DashboardStruct dash = new DashboardStruct();
    dash.mLoginId = userId;
    Vector col1 = new Vector();
    Vector col2 = new Vector();
    dash.mColumns.addElement(col1);
    dash.mColumns.addElement(col2);
    ContextManager.getContextId(r);

    try{
      //Make the dash components, store in DashboardManager
      DashboardComponent dashList = new DashboardObjectList(r);
      DashboardComponent dashSummary = new DashboardSummary(r);
      DashboardComponent dashCalendar = new DashboardCalendar(r);

      DashboardManager.getInstance().storeDashboardComponent(dashList);
      DashboardManager.getInstance().storeDashboardComponent(dashSummary);
      DashboardManager.getInstance().storeDashboardComponent(dashCalendar);

      //Add the components to the dash contents
      col1.addElement(dashList);
      col1.addElement(dashSummary);
      col2.addElement(dashCalendar);
      DashboardManager.getInstance().storeDashboard(dash);
    }catch(Exception e) {ExceptionHandler.handleException(e);}

    return dash;
  }

  /**
  * Remove a Dashboard info object
  *<p>
  * @param r
  * @param key
  * @return Object
  */
    public static Object removeDashboardInfo(Request r, String key) {
        return getLowestLt(r).remove(key);
    }

  /**
  * Get a Dashboard info object
  *<p>
  * @param r
  * @param key
  * @return Object
  */
    public static Object getDashboardInfo(Request r, String key) {
        return getLowestLt(r).get(key);
    }

  /**
  * Set a dashboard info object
  *<p>
  * @param r
  * @param key
  * @param obj
  */
    public static void setDashboardInfo(Request r, String key, Object obj) {
        getLowestLt(r).put(key, obj);
    }

  /**
  * Returns the lowest level long term table that is not null, or returns request.mLongTerm if no longTermTable
  * is defined.
  *<p>
  * @param r
  * @return Hashtable
  */
  public static Hashtable getLowestLt(Request r){
    // Picks the table under the smallest non-negative Integer key with a non-null value. The scan
    // first proves such a key exists, since the counting loop below stops only on a hit. For
    // example, keys {3, 7} give the table at 3 after trying 0, 1 and 2.
    Hashtable longTermTable = (Hashtable)r.mLongTerm.get(LONG_TERM_TABLE);
    boolean noLevelTable = false;
    int secondCtr = 0;
    if (longTermTable != null) {
      noLevelTable = true;
      for (Enumeration e = longTermTable.keys(); e.hasMoreElements(); ) {
        Object k = e.nextElement();
        if (k instanceof Integer && ((Integer)k).intValue() >= 0 && longTermTable.get(k) != null) noLevelTable = false;
      }
    }

    while (noLevelTable == false){
      Integer key = new Integer(secondCtr);
      if (longTermTable != null) {
        if (longTermTable.get(key) != null)
          return (Hashtable)longTermTable.get(key);
      } else {
        // With no longTermTable the loop stops at once and mLongTerm is used.
        noLevelTable = true;
      }

      secondCtr++;
    }
    // This is also reached when longTermTable exists but holds no non-negative Integer key with a
    // value.
    return r.mLongTerm;
  }

  /**
  * The typical process routine for the dash
  */
  public void process(Request r){
    r.mCurrent.put("sTitle", "<SUB sDashboardTitle>");
    MainMenu.setCurrentTab(r, "CURRENT_DASHBOARD");
    UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

    //for session based dash we can load it from my table or make contents
    DashboardStruct dash = (DashboardStruct)getDashboardInfo(r, DASHBOARD_KEY);

    // The cached copy is used first, then the stored one for this login. Defaults are built only
    // when neither exists.
    if(dash == null){
      //load the dash for most use cases b/c this is persistent
      dash = DashboardManager.getInstance().getDashboard(up.mLoginId);

      if (dash == null){
        dash = makeContents(r, up.mLoginId);
      }
    }

    // Loaded on every request so it can be chosen below and so the warning can tell which
    // dashboard is empty.
    DashboardStruct systemDash = DashboardManager.getInstance().getDashboard(SYSTEM_DASHBOARD_LOGIN);

      if(systemDash == null)
        systemDash = makeContents(r, SYSTEM_DASHBOARD_LOGIN);
    //Show the system dashboard while it is being edited or if the user prefers it
    DashboardStruct usedDash = dash;
    if(getDashboardInfo(r, "editingSystemDash") != null || up.mShowSystemDashboard) {
        usedDash = systemDash;
    }

    // A menu selection goes to the personal dashboard unless the system dashboard is being edited
    String uiChange = r.getAttribute("mainMenuFunctionSelect");
    // and the personal one stays in view, so that its buttons (ajax requests) act on it
    if(uiChange != null && uiChange.length() > 0 && getDashboardInfo(r, "editingSystemDash") == null) {
        usedDash = dash;
        up.mShowSystemDashboard = Boolean.FALSE;
    }

        boolean readOnly = false;
        // Identity, not equality, decides which dashboard is showing.
        if(usedDash == dash) {
            r.mCurrent.put("DASH_TYPE", "<SUB sOptionPersonalDashboard>");
            r.mCurrent.put("personalDashShowing", " *");
        } else {
            r.mCurrent.put("DASH_TYPE", "<SUB sOptionSystemDashboard>");
            r.mCurrent.put("systemDashShowing", " *");
            // The system dashboard can be changed only while editingSystemDash is set; otherwise
            // add, delete, config and reorder are ignored. Update, expand and collapse still run.
            if(getDashboardInfo(r, "editingSystemDash") != null)
                r.mCurrent.put("showSYSTEMDASHOPTIONS", "<SUB SYSTEMDASHOPTIONS>");
            else
                readOnly = true;
        }

    //there are various actions that can occur on a dash.  We can add and delete objects,
    //expand and collapse objects, reorder objects and configure the object(refresh)
    DashboardComponent component = null;

    //Get the action if its there
    String action = r.getAttribute(PARAM_ACTION);

    //Get the type of dash component requested
    if (r.getAttribute("mainMenuFunctionSelect").length() > 0){
      try{
        String menuResponse = r.getAttribute("mainMenuFunctionSelect");

        if (menuResponse.equals(TYPE_OBJECT_LIST)){
          component = new DashboardObjectList(r);
        } else if (menuResponse.equals(TYPE_SUMMARY)){
          component = new DashboardSummary(r);
        } else if (menuResponse.equals(TYPE_RISK_SUMMARY)){
          component = new DashboardRiskSummary(r);
        } else if (menuResponse.equals(TYPE_CALENDAR)){
          component = new DashboardCalendar(r);
        }

        // The component is stored here; below, it is added to usedDash, which is then stored.
        DashboardManager.getInstance().storeDashboardComponent(component);
      }catch(Exception e){ExceptionHandler.handleException(e);}

    }else if (!readOnly && ACTION_ADD_OBJECT_LIST.equals(action)){
      try{
        //was a summary or other requested via submit variable
        if (r.mCurrent.get("summary") != null) {
          component = new DashboardSummary(r);
        } else if (r.mCurrent.get("risksummary") != null) {
          component = new DashboardRiskSummary(r);
        } else if (r.mCurrent.get("calendar") != null) {
          component = new DashboardCalendar(r);
        } else{
          component = new DashboardObjectList(r);
        }
        DashboardManager.getInstance().storeDashboardComponent(component);
      }catch(Exception e){ExceptionHandler.handleException(e);}
    }else if (!readOnly && ACTION_DELETE_OBJECT_LIST.equals(action)){

      //try to delete the object with status message at this point.
      if (usedDash.deleteComponent(r.getAttributeAsInteger(PARAM_UID))){

        try{
          DashboardManager.getInstance().storeDashboard(usedDash);
        } catch (SelroriaDataAccessException e){
          ExceptionHandler.handleException(e);
        }
        r.mCurrent.put(AJAX_RESPONSE, "OK");
      }else{
        r.mCurrent.put(AJAX_RESPONSE, "ERR");
      }

    }else if (ACTION_UPDATE_COMPONENT.equals(action)){
      //the uid must be sent for this action
      DashboardComponent dc = usedDash.getComponent(r.getAttributeAsInteger(PARAM_UID));
      // Runs even on a read-only dashboard, since it only re-renders.
      r.mCurrent.put(AJAX_RESPONSE, dc.rerender(r) );

    }else if (!readOnly && ACTION_CONFIG.equals(action)){
      DashboardComponent dc = usedDash.getComponent(r.getAttributeAsInteger(PARAM_UID));
      dc.config(r);

      //store the configuration
      try{
        DashboardManager.getInstance().storeDashboardComponent(dc);
      }catch (SelroriaDataAccessException e){
        ExceptionHandler.handleException(e);
      }
      r.mCurrent.put(AJAX_RESPONSE, dc.rerender(r));

    }else if (!readOnly && ACTION_REORDER.equals(action)){
      usedDash.reorder(r);
      try{
        DashboardManager.getInstance().storeDashboard(usedDash);
      }catch(Exception e){ExceptionHandler.handleException(e);}

    }else if (ACTION_EXPAND.equals(action)){

      DashboardComponent dc = usedDash.getComponent(r.getAttributeAsInteger(PARAM_UID));
      dc.setCollapsed(false);
      try{
        DashboardManager.getInstance().storeDashboardComponent(dc);
      }catch(Exception e){ExceptionHandler.handleException(e);}
      r.mCurrent.put(AJAX_RESPONSE, "OK");

    }else if (ACTION_COLLAPSE.equals(action)){

      DashboardComponent dc = usedDash.getComponent(r.getAttributeAsInteger(PARAM_UID));
      dc.setCollapsed(true);
      try{
        DashboardManager.getInstance().storeDashboardComponent(dc);
      }catch(Exception e){ExceptionHandler.handleException(e);}

      r.mCurrent.put(AJAX_RESPONSE, "OK");
    }

    //was a dash component made?  Then add it, and store the dash
    if (component != null){
      usedDash.addComponent(component);

      try{
        DashboardManager.getInstance().storeDashboard(usedDash);
      }catch(Exception e){ExceptionHandler.handleException(e);}
    }

    // store the personal dash back in the long term table
    if(usedDash == dash) setDashboardInfo(r, DASHBOARD_KEY, usedDash);

    //This is for rendering scripts, they tend to conflict with the ajax rendering
    if (r.mCurrent.get("ajax")!= null){
      r.mCurrent.put("page", "com.other.DashboardAjax");
      return;
    }

    //render each dash column as a DIV containing its components

    int dashCounter = 0;
    StringBuffer dashSB = new StringBuffer();

    for (int i=0; i < usedDash.mColumns.size(); i++){
      Vector col = (Vector)usedDash.mColumns.elementAt(i);

      String div_id = "";
      // Columns get ids only while the dashboard is editable.
      if(!readOnly) div_id = " id=\"THELIST" + i + "\"";
      dashSB.append("<DIV style=\"width: " + "50" + "%\" class=\"dashboardColumn\"" + div_id +">");
      dashSB.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<BR>");

      for(int j=0; j < col.size(); j++){
        DashboardComponent dc = ((DashboardComponent)col.elementAt(j));

        //Skip components whose context is not available to this user

        Integer conId = dc.mContextId;

        // Components whose context has no entry in longTermTable are neither rendered nor counted.
        if(((Hashtable)((Hashtable)r.mLongTerm.get("longTermTable")).get(conId)) == null)
            continue;

        dashCounter++;
        dashSB.append("<DIV id=\"dash_" + dc.mId +"\" class=\"dashboardComponent\">");
        dashSB.append(dc.getComponentTitle(r, readOnly));

        //set the context for object getComponentContents, then restore it
        String oldCon = "" + ContextManager.getContextId(r);
        r.mCurrent.put("CONTEXT", dc.mContextId + "");
        dashSB.append(dc.getComponentContents(r));
        r.mCurrent.put("CONTEXT", oldCon);

        dashSB.append("</DIV>");
      }

      dashSB.append("</DIV>");
    }
    // When no component rendered, the warning says either that the system dashboard's components
    // are unavailable or that no component was set up.
    if(dashCounter == 0) {
        if(usedDash == systemDash)
            r.mCurrent.put("DASHWARNING", "<SUB sDashSysNoPermissions>");
        else
            r.mCurrent.put("DASHWARNING", "<SUB sDashNoComponentsSet>");
    }

    // Now fit in the dashboard colors
    StringBuffer dtc = new StringBuffer();
    // Each key becomes a CSS class. For example, key "Red" with value "color: red;" gives
    // ".dashboardTitleRed {\n  color: red;\n}".
    for(Enumeration e = TITLE_COLORS.keys(); e.hasMoreElements(); ) {
        String key = (String)e.nextElement();
        dtc.append("\n.dashboardTitle" + key + " {\n  " + TITLE_COLORS.get(key) + "\n}");

    }
    r.mCurrent.put("DASHBOARD_TITLE_COLORS", dtc.toString());
    r.mCurrent.put("DASHBOARD", dashSB.toString());

  }

  public void copyMyDashToSystemDash(Request r) {
  }

  public void copySystemDashToPersonalDash(Request r) {
  }

  /**
   * Perform the selected dashboard menu option
   */
  public static void doMenuSelection(Request r, String session) {
    UserProfile up = (UserProfile)r.mLongTerm.get("userProfile");

    // editingSystemDash in the lowest long term table is what process reads to unlock the system
    // dashboard.
    if("editSystemDash".equals(session)) {
        Dashboard.setDashboardInfo(r, "editingSystemDash", "1");
    } else if("doneEditingSystemDash".equals(session)) {
        Dashboard.removeDashboardInfo(r, "editingSystemDash");
    } else if("copyToSystemDash".equals(session) || "copySystemDash".equals(session)) {
        // copy options are accepted but do nothing
    } else if("setAsDefault".equals(session)) {
        // Stores the profile, including the system or personal choice set by the options below.
        BugManager bm = ContextManager.getBugManager(r);
        try {
          bm.storeUser(up);
        } catch(Exception e) {
          ExceptionHandler.handleException(e);
        }        
    } else if("system".equals(session)) {
        // These change the loaded profile; setAsDefault stores it.
        up.mShowSystemDashboard = Boolean.TRUE;
    } else if("personal".equals(session)) {
        up.mShowSystemDashboard = Boolean.FALSE;
    }
  }
}
