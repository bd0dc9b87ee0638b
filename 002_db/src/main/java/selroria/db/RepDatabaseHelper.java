/*
 * Persists ReportStruct definitions in the FBT_REPORT_DEF table, one helper per context. initData
 * resets the BugManager's report list, passes the file helper to readDataFromTemplate, then loads
 * every report id for the context and adds each one. loadRep rebuilds a report from the stored
 * info text, or asks the file helper when no row matches. storeRep saves through genericStore and
 * keeps the id it returns.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IRepStorageHelper;
import com.other.RepFileHelper;
import com.other.ReportStruct;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class RepDatabaseHelper extends DatabaseHelper implements IRepStorageHelper {
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mReportTable;

	private RepDatabaseHelper(BugManager bm) {
		super(bm);
		String[] rsNames;
		rsNames = new String[] {"CONTEXT_ID", "FBT_REPORT_ID", "FBT_REPORT_NAME", "FBT_REPORT_INFO"};
		mReportTable = new DatabaseAccessMethods("FBT_REPORT_DEF", rsNames);
	}

	public static RepDatabaseHelper getInstance(BugManager bm) {
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			RepDatabaseHelper instance = new RepDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			// initProps runs only when a context gets its first helper.
			initProps();
		}
		return (RepDatabaseHelper) mInstanceTable.get(i);
	}

	// Reconnect the table to the new DB connection.
	public void setTableConnections(Connection conn) throws Exception {
		mReportTable.setConnection(conn);
	}

	public void initData() throws Exception {
		this.mBugManager.resetReportList();
		readDataFromTemplate(RepFileHelper.getInstance(this.mBugManager));
		Vector v = mReportTable.multiSelectSingleColumn("FBT_REPORT_ID",
				"CONTEXT_ID",
				new Integer(this.mBugManager.mContextId));
		Number obj;
		for (int c = 0; c < v.size(); c++) {
			try {
				obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				ReportStruct rs = loadRep(id);
				this.mBugManager.addReport(rs);
			} catch (Exception e0) {
				ExceptionHandler.handleException(e0);
			}
		}
	}

	public ReportStruct loadRep(long id) throws SelroriaDataAccessException {
		try {
			mReportTable.setConnection(getConnection());
			Object[] out = mReportTable.select("FBT_REPORT_ID", new Long(id),
					"CONTEXT_ID", new Integer(this.mBugManager.mContextId));
			if (out == null) {
				return RepFileHelper.getInstance(this.mBugManager).loadRep(id);
			}
			// Column 3 is FBT_REPORT_INFO.
			String info = getNullableString(out[3]);
			ReportStruct rs = new ReportStruct(this.mBugManager.mContextId);
			// The file name follows the id, so id 7 gives r7.rs.
			rs.mFilename = "r" + id + ".rs";
			BufferedReader br = new BufferedReader(new StringReader(info));
			rs.decodeRepInfo(br);
			// The row's id is set after decoding, so it overrides any id the text carries.
			rs.mReportId = id;
			return rs;
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeRep(ReportStruct rs) throws SelroriaDataAccessException {
		try {
			// The "RepCount" label is passed to genericStore with the encoded info and report
			// name. The returned id replaces mReportId.
			rs.mReportId = genericStore("FBT_REPORT_ID", mReportTable, rs.mReportId, rs.encodeRepInfo(), rs.mReportName, "RepCount");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			// Data access failures are rethrown as they are, and other failures are wrapped
			// unchecked.
			if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException) ex;
			throw new RuntimeException(ex);
		}
	}

	public void delete(long id) throws Exception {
		genericDelete(mReportTable, "FBT_REPORT_ID", id);
	}

	public void deleteReportData() throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		// Deletes every report row for the context and commits.
		mReportTable.deleteAllData(mContextId);
		conn.commit();
	}
}
