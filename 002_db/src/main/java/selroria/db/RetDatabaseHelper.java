/*
 * Persists ReturnMessage definitions in the FBT_RET_DEF table, one helper per context. initData
 * resets the BugManager's return message list, passes the file helper to readDataFromTemplate,
 * then loads each stored id for the context and adds the message. loadRet decodes the stored info
 * text, or falls back to the file helper when no row matches. storeRet saves through genericStore
 * and writes the returned id back.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IRetStorageHelper;
import com.other.RetFileHelper;
import com.other.ReturnMessage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class RetDatabaseHelper extends DatabaseHelper implements IRetStorageHelper {
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mRetTable;

	private RetDatabaseHelper(BugManager bm) {
		super(bm);
		String[] retNames;
		retNames = new String[] {"CONTEXT_ID", "FBT_RET_ID", "FBT_RET_NAME", "FBT_RET_INFO"};
		mRetTable = new DatabaseAccessMethods("FBT_RET_DEF", retNames);
	}

	public static RetDatabaseHelper getInstance(BugManager bm) {
		Integer i = new Integer(bm.mContextId);
        if (mInstanceTable.get(i) == null) {
			RetDatabaseHelper instance = new RetDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			// initProps runs only when a new helper is created.
			initProps();
		}
        return (RetDatabaseHelper) mInstanceTable.get(i);
	}

	// Reconnect the table to the new DB connection.
	public void setTableConnections(Connection conn) throws Exception {
		mRetTable.setConnection(conn);
	}

	public void initData() throws Exception {
		this.mBugManager.resetReturnMessageList();
		readDataFromTemplate(RetFileHelper.getInstance(this.mBugManager));
		Vector v = mRetTable.multiSelectSingleColumn("FBT_RET_ID",
				"CONTEXT_ID",
				new Integer(this.mBugManager.mContextId));
		Number obj;
		for (int c = 0; c < v.size(); c++) {
			try {
				obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				ReturnMessage ret = loadRet(id);
				this.mBugManager.addReturnMessage(ret);
			} catch (Exception e0) {
				ExceptionHandler.handleException(e0);
			}
		}
	}

	public ReturnMessage loadRet(long id) throws SelroriaDataAccessException {
		try {
			mRetTable.setConnection(getConnection());
			Object[] out = mRetTable.select("FBT_RET_ID", new Long(id),
					"CONTEXT_ID", new Integer(this.mBugManager.mContextId));
			if (out == null) {
				return RetFileHelper.getInstance(this.mBugManager).loadRet(id);
			}
			// Column 3 is FBT_RET_INFO, the encoded message text.
			String info = getNullableString(out[3]);
			ReturnMessage ret = new ReturnMessage();
			// File name follows the id, e.g. id 7 gives rm7.ret.
			ret.mFilename = "rm" + id + ".ret";
			BufferedReader br = new BufferedReader(new StringReader(info));
			ret.decodeRetInfo(br);
			// The row's id is set after decoding, so it takes precedence over the decoded text.
			ret.mId = (int) id;
			return ret;
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeRet(ReturnMessage ret) throws SelroriaDataAccessException {
		try {
			// "RMCount" is passed with the encoded info and name. The returned id is narrowed to
			// int and stored in mId.
			ret.mId = (int) genericStore("FBT_RET_ID", mRetTable, ret.mId, ret.encodeRetInfo(), ret.mName, "RMCount");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			// Data access failures propagate unchanged, and other exceptions become a
			// RuntimeException.
			if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException) ex;
			throw new RuntimeException(ex);
		}
	}

	public void deleteRetData() throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		// Deletes every return message row for the context in one committed transaction.
		mRetTable.deleteAllData(mContextId);
		conn.commit();
	}
}
