/*
 * Caches one instance per context id and maps hierarchy entries to FBT_HS_DEF rows holding context
 * id, child id and encoded info text, keyed by the child id. initData clears the BugManager's
 * hierarchy list, reads the template through HsFileHelper and adds every entry stored for the
 * context. loadHs falls back to HsFileHelper when no row matches, storeHs writes through
 * genericStore, and the delete methods remove one row or all rows.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.HierarchyStruct;
import com.other.HsFileHelper;
import com.other.IHsStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class HsDatabaseHelper extends DatabaseHelper implements IHsStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mHsTable;
	private HsDatabaseHelper(BugManager bm)
	{
		super(bm);
		String[] hsNames = new String[]
		{	"CONTEXT_ID",
			"FBT_HS_CHILD_ID",
			"FBT_HS_INFO"
		};
		mHsTable = new DatabaseAccessMethods("FBT_HS_DEF",hsNames);
	}

	public static HsDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i)==null)
		{
			HsDatabaseHelper instance = new HsDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
		}
		return (HsDatabaseHelper)mInstanceTable.get(i);
	}

	public void setTableConnections(Connection conn) throws Exception
	{
		mHsTable.setConnection(conn);
	}

	public void initData() throws Exception
	{
		mBugManager.resetHsList();
		readDataFromTemplate(HsFileHelper.getInstance(mBugManager));
		Vector v = mHsTable.multiSelectSingleColumn("FBT_HS_CHILD_ID","CONTEXT_ID",new Integer(mBugManager.mContextId));
		for (int c=0;c<v.size();++c)
		{
			// Each id is loaded and added with no config check; a failure on one id is reported
			// and the loop continues.
			try
			{
				Number obj = (Number)v.elementAt(c);
				long id = (obj).longValue();
				HierarchyStruct hs = loadHs(id);
				mBugManager.addHierarchyStruct(hs);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public HierarchyStruct loadHs(long id) throws SelroriaDataAccessException
	{
		try
		{
			mHsTable.setConnection(getConnection());
			Object []out = mHsTable.select("FBT_HS_CHILD_ID",new Long(id),"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if (out==null)
			{
				return HsFileHelper.getInstance(mBugManager).loadHs(id);
			}
			// With no name column the info text is third, so index 2 is read here rather than 3.
			String info = getNullableString(out[2]);
			HierarchyStruct hs = new HierarchyStruct();
			BufferedReader br = new BufferedReader(new StringReader(info));
			hs.decodeHsInfo(br);
			// The child id doubles as the row key and is set after decoding, so the row id wins.
			hs.mChildId = (int)id;
			return hs;
		}
		catch (SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeHs(HierarchyStruct hs) throws SelroriaDataAccessException
	{
		Connection conn = null;
		try
		{
			// The name and last arguments are null, matching a table with no name column.
			hs.mChildId = (int)( genericStore("FBT_HS_CHILD_ID",mHsTable,hs.mChildId,hs.encodeHsInfo(),null,null));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// Only data-access exceptions are rethrown; others are reported and storeHs returns
			// normally.
			if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException)ex;
		}
	}

	public void deleteHs(long id) throws Exception
	{
		genericDelete(mHsTable,"FBT_HS_CHILD_ID",id);
	}

	public void deleteHsData() throws Exception
	{
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		mHsTable.deleteAllData(mContextId);
		conn.commit();
	}

}
