/*
 * Keeps dashboards in one database table shared by all contexts and rebuilds the in-memory
 * dashboard list from it. initData clears the DashboardManager and applies the template. It then
 * loads every stored id through loadDashboard, which falls back to the file helper when a row is
 * missing. storeDashboard writes rows through the inherited generic store.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.DashboardFileHelper;
import com.other.DashboardManager;
import com.other.DashboardStruct;
import com.other.ExceptionHandler;
import com.other.IDashboardStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class DashboardDatabaseHelper extends DatabaseHelper implements IDashboardStorageHelper {
	/**
	 * Created lazily by getInstance; its BugManager argument is not used, so every caller shares
	 * this one helper.
	 */
	private static DashboardDatabaseHelper mInstance = null;
	
	// Dashboard Table
	static final String FBT_DASHBOARD_ID = "FBT_DASHBOARD_ID";
	static final String FBT_LOGINID = "FBT_LOGINID";
	static final String FBT_DASHBOARD_INFO = "FBT_DASHBOARD_INFO";
	public DatabaseAccessMethods mDashboardTable;

	private DashboardDatabaseHelper() {
		super(ContextManager.getBugManager(0));
		
		// Dashboard Definition Table
		String[] rsNames = { FBT_DASHBOARD_ID, FBT_LOGINID, FBT_DASHBOARD_INFO };
		// Column order matters: loadDashboard reads the info text at index 2, and
		// genericStoreNoContext fills id, login id and info in this order.
		mDashboardTable = new DatabaseAccessMethods("FBT_DASHBOARD", rsNames);
	}
	
	/**
	 * single dashboard database helper shared by all contexts
	 * @return the dashboard database helper
	 */
	public static DashboardDatabaseHelper getInstance(BugManager bm) {
		if (mInstance == null) {
			mInstance = new DashboardDatabaseHelper();
			// Must follow construction, because the base constructor blanks the static driver,
			// URL, user and password, and initProps reloads them.
			initProps();
		}
		return mInstance;
	}

	public void setTableConnections(Connection conn) throws Exception {
		mDashboardTable.setConnection(conn);
	}

	/**
	 * load the dashboards from the template and the database
	 */
	public void initData() throws Exception {
		DashboardManager.getInstance().resetDashboards();
		readDataFromTemplate(DashboardFileHelper.getInstance(super.mBugManager));

		// get list of dashboards
		Vector ids = mDashboardTable.multiSelectSingleColumn(FBT_DASHBOARD_ID, null, null);

		for (int c = 0; c < ids.size(); c++) {
			// An exception for one id is reported and the remaining ids still load.
			try {
				Number obj = (Number)ids.elementAt(c);
				long id = obj.longValue();
				DashboardStruct ds = loadDashboard(id);
				if (ds != null) {
					DashboardManager.getInstance().addDashboard(ds);
				}
			}
			catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	public DashboardStruct loadDashboard(long id) throws SelroriaDataAccessException {
		try {
			mDashboardTable.setConnection(getConnection());

			// get data related to dashboard
			Object[] out = mDashboardTable.select(FBT_DASHBOARD_ID, new Long(id));
			if (out == null) {
				// No row for this id, so the dashboard comes from the file helper instead.
				return DashboardFileHelper.getInstance(super.mBugManager).loadDashboard(id);
			}

			// format info from database
			String info = getNullableString(out[2]);
			DashboardStruct ds = new DashboardStruct();
			BufferedReader br = new BufferedReader(new StringReader(info));
			ds.decodeInfo(br);
			ds.mId = id;
			return ds;
		}
		catch (SQLException sqlException) {
			handleSqlException(sqlException);
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeDashboard(DashboardStruct ds) throws SelroriaDataAccessException {
		try {
			// A negative mId gets the maximum id plus one; storing the returned id lets later
			// stores replace the same row.
			ds.mId = genericStoreNoContext(FBT_DASHBOARD_ID, mDashboardTable, ds.mId, ds.encodeInfo(), ds.mLoginId);
		}
		catch (SelroriaDataAccessException e) {
			throw e;
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Delete dashboard
	 * @param id dashboard id to delete
	 */
	public void delete(long id) throws Exception{
		genericDelete(mDashboardTable, FBT_DASHBOARD_ID, id);
	}

	public void deleteDashboardData() throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		// Binds the table to this connection so the delete and the commit use the same connection.
		setTableConnections(conn);
		mDashboardTable.deleteAllDataNoContext();
		conn.commit();
	}

}
