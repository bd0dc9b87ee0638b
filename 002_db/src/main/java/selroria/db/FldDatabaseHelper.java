/*
 * Caches one instance per context id and maps user field definitions to FBT_FLD_DEF rows holding
 * context id, field id, name and encoded info text. initData clears the BugManager's field list,
 * reads the template through FldFileHelper, then loads each stored id for the context. loadFld
 * falls back to FldFileHelper when no row matches, and storeFld and deleteFldData write through
 * the shared DatabaseHelper methods.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FldFileHelper;
import com.other.IFldStorageHelper;
import com.other.UserField;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class FldDatabaseHelper extends DatabaseHelper implements IFldStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mFldTable;
	private FldDatabaseHelper(BugManager bm)
	{
		super(bm);
		String[] fldNames = new String[]
		{	"CONTEXT_ID",
			"FBT_FLD_ID",
			"FBT_FLD_NAME",
			"FBT_FLD_INFO"
		};
		mFldTable = new DatabaseAccessMethods("FBT_FLD_DEF",fldNames);
	}

	public static FldDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i)==null)
		{
			FldDatabaseHelper instance = new FldDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			// initProps runs only when a context gets its first instance.
			initProps();
		}
		return (FldDatabaseHelper)mInstanceTable.get(i);
	}

	public void setTableConnections(Connection conn) throws Exception
	{
		mFldTable.setConnection(conn);
	}

	public void initData() throws Exception
	{
		mBugManager.resetFldList();
		readDataFromTemplate(FldFileHelper.getInstance(mBugManager));
		ConfigInfo ci = ContextManager.getConfigInfo(mBugManager.mContextId);
		Hashtable fHash = ci.getHashtable(ConfigInfo.FIELDS); // only fields still in the config are added
		Vector v = mFldTable.multiSelectSingleColumn("FBT_FLD_ID","CONTEXT_ID",new Integer(mBugManager.mContextId));
		for (int c=0;c<v.size();++c)
		{
			// A failure on one id, including a null from loadFld that makes uf.mName throw, is
			// reported and the loop goes on to the next id.
			try
			{
				Number obj = (Number)v.elementAt(c);
				long id = (obj).longValue();
				UserField uf = loadFld(id);
				if (fHash.get(uf.mName)!=null)
				{
					mBugManager.addField(uf);
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public UserField loadFld(long id) throws SelroriaDataAccessException
	{
		try
		{
			mFldTable.setConnection(getConnection());
			Object []out = mFldTable.select("FBT_FLD_ID",new Long(id),"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if (out==null)
			{
				return FldFileHelper.getInstance(mBugManager).loadFld(id);
			}
			// Index 3 is FBT_FLD_INFO, the fourth name in the constructor's column list.
			String info = getNullableString(out[3]);
			UserField uf = new UserField(mBugManager.mContextId);
			BufferedReader br = new BufferedReader(new StringReader(info));
			uf.decodeFldInfo(br);
			// Set after decoding so the row id wins over anything decodeFldInfo wrote.
			uf.mId = (int)id;
			return uf;
		}
		catch (SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		// Reached only when a handler returned without throwing, so callers then get null.
		return null;
	}

	public void storeFld(UserField uf) throws SelroriaDataAccessException
	{
		try
		{
			uf.mId = (int)( genericStore("FBT_FLD_ID",mFldTable,uf.mId,uf.encodeFldInfo(),uf.mName,"FCount"));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// Other exceptions are wrapped in a RuntimeException, so storeFld never returns
			// normally after a failure.
			if (ex instanceof SelroriaDataAccessException)
			{
				throw (SelroriaDataAccessException)ex;
			}
			throw new RuntimeException(ex);
		}
	}
	public void deleteFldData() throws Exception
	{
		Connection conn = getConnection();
		// Auto-commit is off and the table uses this same connection, so the delete takes effect
		// at the single commit below.
		conn.setAutoCommit(false);
		setTableConnections(conn);
		mFldTable.deleteAllData(mContextId);
		conn.commit();
	}

}
