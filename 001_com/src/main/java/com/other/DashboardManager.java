/*
 * Process-wide registry of loaded dashboards and dashboard components, backed by pluggable storage
 * helpers. getInstance creates the single instance on first use and runs init. init makes sure the
 * dashboard directory exists, obtains a database or file helper for each kind from context 0's
 * BugManager, and initialises each helper. The helpers' doLoad and doReset callbacks fill and
 * clear the two tables. The store methods write through the helper first and add to the in-memory
 * table only when no exception was thrown.
 */
package com.other;

import java.io.File;
import java.util.Hashtable;

public class DashboardManager {
  /**
   * Contains all the dashboard components keyed by the unique ID
   */
  public Hashtable components = new Hashtable();
  /**
   * Keyed by login id string, so each login has at most one dashboard; adding another for the same
   * login replaces it.
   */
  public Hashtable dashboards = new Hashtable();
  private static DashboardManager instance = null;
  private IDashboardComponentStorageHelper componentStorage = null;
  private IDashboardStorageHelper dashboardStorage = null;

  public static String dirName = "/dashboard";

  private DashboardManager()
  {
       
  }

  public static DashboardManager getInstance()
  {
    if(instance==null)
    {
      instance= new DashboardManager();
      instance.init();
    }
    return instance;
  }

  /**
   * Empties each table before fetching and initialising its helper again; the messages only mark
   * progress in the exception log.
   */
  public void resetStorage() throws Exception {
    this.resetDashboardComponents();
    ExceptionHandler.addMessage(" dc");
    this.componentStorage=
    (IDashboardComponentStorageHelper)
    BugManager.getInstance(0).getGenericStorageHelper("selroria.db.DashboardComponentDatabaseHelper",
      "com.other.DashboardComponentFileHelper");
    this.componentStorage.init();

    ExceptionHandler.addMessage(" dash");
    this.resetDashboards();
    dashboardStorage=
    (IDashboardStorageHelper)
    BugManager.getInstance(0).getGenericStorageHelper("selroria.db.DashboardDatabaseHelper",
      "com.other.DashboardFileHelper");
    dashboardStorage.init();
  }

  /**
   * Always uses the file helpers, whichever storage helper is active.
   */
  public void deleteSystemFiles() throws Exception
  {
    BugManager lBm = ContextManager.getBugManager(0);
    DashboardComponentFileHelper.getInstance(lBm).deleteComponentData();
    DashboardFileHelper.getInstance(lBm).deleteDashboardData();
  }

  public void init() {
    try {
      try{
        File lDir = new
          File(ContextManager.getBugManager (0).getBugDirectory() + dirName);
        // A failed mkdir is logged and init still goes on to set up both helpers.
        if(!lDir.exists())
          if(!lDir.mkdir())
           throw new Exception("Failed to mkdir: " + dirName);
      }catch(Exception lEdbg){
       ExceptionHandler.handleException(lEdbg);
      }
      this.componentStorage = (IDashboardComponentStorageHelper)
          (BugManager.getInstance(0)
            .getGenericStorageHelper
              ("selroria.db.DashboardComponentDatabaseHelper", 
              "com.other.DashboardComponentFileHelper"));
      this.componentStorage.init();

      this.dashboardStorage = (IDashboardStorageHelper)
          (BugManager.getInstance(0)
            .getGenericStorageHelper
              ("selroria.db.DashboardDatabaseHelper", 
              "com.other.DashboardFileHelper"));
      this.dashboardStorage.init();
    }catch(Exception lE){
      ExceptionHandler.handleException(lE);
    }
  }

  /**
   * Add a new one
   *@param pDc the new dashboard component
   */
  public void addDashboardComponent(DashboardComponent pDc) {
    // Keys are Long objects, so lookups must wrap the id the same way, as getDashboardComponent
    // does.
    components.put(new Long(pDc.mId) , pDc);
  }

  public void addDashboard(DashboardStruct pDs) {
    dashboards.put(pDs.mLoginId , pDs);
  }

  public DashboardComponent getDashboardComponent(long pId)
  {
    return (DashboardComponent) components.get(new Long(pId));
  }

  public DashboardStruct getDashboard(String pLoginId) {
    return (DashboardStruct) dashboards.get(pLoginId);
  }

  public void storeDashboard(DashboardStruct pDs) throws SelroriaDataAccessException{
    dashboardStorage.storeDashboard(pDs);
    addDashboard(pDs);
  }

  /**
   * Returns the live table; after a reset the manager holds a new table and an earlier reference
   * keeps the old contents.
   */
  public Hashtable getDashboards()
  {
    return dashboards;
  }

  public Hashtable getDashboardComponents()
  {
    return components;
  }



  public void storeDashboardComponent(DashboardComponent pDc)
    throws SelroriaDataAccessException
  {
    componentStorage.storeComponent(pDc);
    addDashboardComponent(pDc);
  }

  public void resetDashboardComponents()
  {
    // Replaces the table instead of clearing it, so tables handed out before the reset are not
    // emptied.
    components = new Hashtable();
  }

  public void resetDashboards()
  {
    dashboards = new Hashtable();
  }
}
