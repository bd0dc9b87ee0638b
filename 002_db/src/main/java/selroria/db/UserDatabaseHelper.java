/*
 * Persists user profiles in the FBT_USER_DEF table, with one helper per context id. getInstance
 * hands out the shared helper for a context. initData clears the BugManager's user list, runs
 * readDataFromTemplate with the file helper, then loads every user id stored for the context
 * through loadUser and registers each profile. Each row keeps a profile's encoded info text, which
 * loadUser decodes and storeUser writes back, recording the id that genericStore returns.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IUserStorageHelper;
import com.other.UserFileHelper;
import com.other.UserProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class UserDatabaseHelper extends DatabaseHelper implements IUserStorageHelper
{
  public DatabaseAccessMethods mUserTable;
  /**
   * Maps a boxed context id to that context's helper, so all callers with the same context share
   * one instance.
   */
  private static Hashtable mInstanceTable = new Hashtable();

  private UserDatabaseHelper(BugManager bm)
  {
    super(bm);
    // select returns values in this column order, so index 3 of its result is FBT_USER_INFO.
    String[] userNames = new String[] { "CONTEXT_ID", "FBT_USER_ID", "FBT_LOGINID", "FBT_USER_INFO" };
    mUserTable = new DatabaseAccessMethods("FBT_USER_DEF", userNames);
  }

  public static UserDatabaseHelper getInstance(BugManager bm)
  {
    Integer i = new Integer(bm.mContextId);
    if (mInstanceTable.get(i) == null)
    {
      UserDatabaseHelper instance = new UserDatabaseHelper(bm);
      mInstanceTable.put(i, instance);
      // initProps runs only when a context gets its first helper.
      initProps();
    }
    return (UserDatabaseHelper)mInstanceTable.get(i);
  }

  public void setTableConnections(Connection conn) throws Exception
  {
    this.mUserTable.setConnection(conn);
  }

  public void initData()
    throws Exception
  {
    super.mBugManager.resetUserProfileList();
    readDataFromTemplate(UserFileHelper.getInstance(super.mBugManager));

    // Collects the FBT_USER_ID of every row whose CONTEXT_ID matches this context.
    Vector v = this.mUserTable.multiSelectSingleColumn("FBT_USER_ID", "CONTEXT_ID", new Integer(super.mBugManager.mContextId));
    for (int c = 0; c < v.size(); c++)
    {
      // A failing id is reported and skipped, so the remaining users still load.
      try
      {
        // Cast to Number rather than one wrapper type, so any numeric type returned for the column
        // works.
        Number obj = (Number)v.elementAt(c);
        long id = obj.longValue();
        UserProfile up = loadUser(id);
        super.mBugManager.addUserProfile(up);
      }
      catch (Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
  }

  public UserProfile loadUser(long id)
    throws SelroriaDataAccessException
  {
    try
    {
      // The table is given a fresh connection from getConnection on every load.
      this.mUserTable.setConnection(getConnection());
      Object[] out = this.mUserTable.select("FBT_USER_ID", new Long(id), "CONTEXT_ID", new Integer(super.mBugManager.mContextId));
      if (out == null)
      {
        // No row in the database: fall back to the file-based store
        return UserFileHelper.getInstance(super.mBugManager).loadUser(id);
      }

      String info = getNullableString(out[3]);
      UserProfile up = new UserProfile(super.mBugManager.mContextId);
      BufferedReader br = new BufferedReader(new StringReader(info));
      up.decodeUserInfo(br, id);
      // Set after decoding, so the profile's id is the key it was selected by.
      up.mUid = id;
      return up;
    }
    catch (SQLException sqlException)
    {
      handleSqlException(sqlException);
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
    }
    // Reached only after an exception has been handled, in which case the caller gets null.
    return null;
  }

  public void setUserId(long id) throws IOException
  {
    System.out.println("WARNING setUserId: This has not been setup yet.   Not needed as of yet");
  }

  public long getUserIdNoIncrement() throws IOException
  {
    System.out.println("WARNING getUserIdNoIncrement: This has not been setup yet.   Not needed as of yet");
    return -99L;
  }

  public void storeUser(UserProfile up)
    throws SelroriaDataAccessException
  {
    try
    {
      // genericStore returns the id the row was stored under, and that id replaces mUid before the
      // profile is registered.
      up.mUid = 
        genericStore("FBT_USER_ID", 
        this.mUserTable, 
        up.mUid, 
        up.encodeUserInfo(), 
        up.mLoginId, 
        "UCount");
      super.mBugManager.addUserProfile(up);
    }
    catch (Exception ex)
    {
      // The exception is reported first. Data-access exceptions are rethrown unchanged, and
      // anything else is wrapped unchecked because only SelroriaDataAccessException is declared.
      ExceptionHandler.handleException(ex);
      if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException)ex;
      throw new RuntimeException(ex);
    }
  }

  public void trashUser(int contextId, long id) throws Exception
  {
  }

  public void deleteUser(long id)
    throws Exception
  {
    genericDelete(this.mUserTable, "FBT_USER_ID", id);
  }

  public void deleteUserData()
    throws Exception
  {
    java.sql.Connection conn = getConnection();
    // With auto-commit off and this connection set on the table, the delete takes effect only at
    // the commit below.
    conn.setAutoCommit(false);
    setTableConnections(conn);

    this.mUserTable.deleteAllData(super.mContextId);
    conn.commit();
  }
}
