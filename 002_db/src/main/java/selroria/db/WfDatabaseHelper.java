/*
 * Persists workflows in the FBT_WF_DEF table, with one helper per context id from getInstance.
 * initData clears the BugManager's workflow list, runs readDataFromTemplate with the file helper,
 * then loads each workflow id stored for the context through loadWf and registers it. Rows keep a
 * workflow's encoded info text, which loadWf decodes and storeWf writes back.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IWfStorageHelper;
import com.other.WfFileHelper;
import com.other.WorkflowStruct;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class WfDatabaseHelper extends DatabaseHelper implements IWfStorageHelper
{
  public DatabaseAccessMethods mWfTable;
  /**
   * Maps a boxed context id to that context's shared helper.
   */
  private static Hashtable mInstanceTable = new Hashtable();

  private WfDatabaseHelper(BugManager bm)
  {
    super(bm);
    // select returns values in this order, so index 3 of its result is FBT_WF_INFO.
    String[] fltNames = new String[] { "CONTEXT_ID", "FBT_WF_ID", "FBT_WF_NAME", "FBT_WF_INFO" };
    mWfTable = new DatabaseAccessMethods("FBT_WF_DEF", fltNames);
  }

  public static WfDatabaseHelper getInstance(BugManager bm)
  {
    Integer i = new Integer(bm.mContextId);
    if (mInstanceTable.get(i) == null)
    {
      WfDatabaseHelper instance = new WfDatabaseHelper(bm);
      mInstanceTable.put(i, instance);
      // initProps runs only when a context gets its first helper.
      initProps();
    }
    return (WfDatabaseHelper)mInstanceTable.get(i);
  }

  public void setTableConnections(Connection conn) throws Exception
  {
    this.mWfTable.setConnection(conn);
  }

  public void initData()
    throws Exception
  {
    super.mBugManager.resetWfList();
    readDataFromTemplate(WfFileHelper.getInstance(super.mBugManager));

    // Collects the FBT_WF_ID of every row for this context. A workflow that fails to load is
    // reported and the loop moves on.
    Vector v = this.mWfTable.multiSelectSingleColumn("FBT_WF_ID", "CONTEXT_ID", new Integer(super.mBugManager.mContextId));
    for (int c = 0; c < v.size(); c++)
    {
      try
      {
        Number obj = (Number)v.elementAt(c);
        long id = obj.longValue();
        WorkflowStruct wf = loadWf(id);
        super.mBugManager.addWorkflow(wf);
      }
      catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
  }

  public WorkflowStruct loadWf(long id)
    throws SelroriaDataAccessException
  {
    try
    {
      // The table is given a fresh connection on every load.
      this.mWfTable.setConnection(getConnection());
      Object[] out = this.mWfTable.select("FBT_WF_ID", new Long(id), "CONTEXT_ID", new Integer(super.mBugManager.mContextId));
      if (out == null)
      {
        // No row in the database: fall back to the file-based store
        return WfFileHelper.getInstance(super.mBugManager).loadWf(id);
      }

      String info = getNullableString(out[3]);
      WorkflowStruct wf = new WorkflowStruct(super.mBugManager.mContextId);
      java.io.BufferedReader br = new java.io.BufferedReader(new StringReader(info));
      wf.decodeWfInfo(br);
      // Set after decoding, so wfId always equals the key that was selected.
      wf.wfId = id;
      return wf;
    }
    catch (SQLException sqlException)
    {
      handleSqlException(sqlException);
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
    }
    // Reached only after an exception has been handled, so the caller gets null.
    return null;
  }

  public void storeWf(WorkflowStruct wf)
    throws SelroriaDataAccessException
  {
    try
    {
      // Only the id returned by genericStore is written back. The BugManager's workflow list is
      // not updated here.
      wf.wfId = 
        genericStore("FBT_WF_ID", 
        this.mWfTable, 
        wf.wfId, 
        wf.encodeWfInfo(), 
        wf.wfName, 
        "WFCount");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
      // Data-access exceptions pass through unchanged, and others are wrapped unchecked to fit the
      // declared signature.
      if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException)ex;
      throw new RuntimeException(ex);
    }
  }

  public void deleteWf(long id) throws Exception
  {
    genericDelete(this.mWfTable, "FBT_WF_ID", id);
  }

  public void deleteWfData()
    throws Exception
  {
    java.sql.Connection conn = getConnection();
    // Auto-commit is off, so the delete is applied only by the commit below.
    conn.setAutoCommit(false);
    setTableConnections(conn);

    this.mWfTable.deleteAllData(super.mContextId);
    conn.commit();
  }
}
