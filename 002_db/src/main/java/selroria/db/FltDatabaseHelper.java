/*
 * Caches one instance per context id and maps saved filters to FBT_FLT_DEF rows holding context
 * id, filter id, name and encoded info text. initData clears the BugManager's filter list, reads
 * the template through FltFileHelper, then loads and adds every filter stored for the context.
 * loadFlt falls back to FltFileHelper when no row matches, storeFlt writes through genericStore
 * with the FSCount key, and the delete methods remove one row or all rows of the context.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.FltFileHelper;
import com.other.IFltStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class FltDatabaseHelper extends DatabaseHelper implements IFltStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mFltTable;
	private FltDatabaseHelper(BugManager bm)
	{
		super(bm);
		String[] fltNames = new String[]
		{	"CONTEXT_ID",
			"FBT_FLT_ID",
			"FBT_FLT_NAME",
			"FBT_FLT_INFO"
		};
		mFltTable = new DatabaseAccessMethods("FBT_FLT_DEF",fltNames);
	}

	public static FltDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i)==null)
		{
			FltDatabaseHelper instance = new FltDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
		}
		return (FltDatabaseHelper)mInstanceTable.get(i);
	}

	public void setTableConnections(Connection conn) throws Exception
	{
		mFltTable.setConnection(conn);
	}

	public void initData() throws Exception
	{
		mBugManager.resetFltList();
		readDataFromTemplate(FltFileHelper.getInstance(mBugManager));
		Vector v = mFltTable.multiSelectSingleColumn("FBT_FLT_ID","CONTEXT_ID",new Integer(mBugManager.mContextId));
		for (int c=0;c<v.size();++c)
		{
			// No config check is made here: every id found is loaded and added, and a failing id
			// is reported without stopping the loop.
			try
			{
				Number obj = (Number)v.elementAt(c);
				long id = (obj).longValue();
				FilterStruct fs = loadFlt(id);
				mBugManager.addFilter(fs);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public FilterStruct loadFlt(long id) throws SelroriaDataAccessException
	{
		try
		{
			mFltTable.setConnection(getConnection());
			Object []out = mFltTable.select("FBT_FLT_ID",new Long(id),"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if (out==null)
			{
				return FltFileHelper.getInstance(mBugManager).loadFlt(id);
			}
			// Index 3 holds FBT_FLT_INFO; the long id is set on mFilterId only after decoding, so
			// the row id wins.
			String info = getNullableString(out[3]);
			FilterStruct fs = new FilterStruct(mBugManager.mContextId);
			BufferedReader br = new BufferedReader(new StringReader(info));
			fs.decodeFltInfo(br);
			fs.mFilterId = id;
			return fs;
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

	public void storeFlt(FilterStruct fs) throws SelroriaDataAccessException
	{
		try
		{
			// The returned id is assigned without the int cast the other helpers use.
			fs.mFilterId = ( genericStore("FBT_FLT_ID",mFltTable,fs.mFilterId,fs.encodeFltInfo(),fs.mFilterName,"FSCount"));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// Only a SelroriaDataAccessException is rethrown; other exceptions are reported and
			// storeFlt returns normally.
			if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException)ex;
		}
	}

	public void deleteFlt(long id) throws Exception
	{
		genericDelete(mFltTable,"FBT_FLT_ID",id);
	}

	public void deleteFltData() throws Exception
	{
		Connection conn = getConnection();
		// The delete runs on this one connection with auto-commit off and is applied by the commit
		// that follows.
		conn.setAutoCommit(false);
		setTableConnections(conn);
		mFltTable.deleteAllData(mContextId);
		conn.commit();
	}

}
