/*
 * Persists Project definitions in the FBT_PROJECT_DEF table, one helper per context. initData
 * resets the BugManager's project list, passes the file helper to readDataFromTemplate, then loads
 * every project id for the context and adds each project. loadProject decodes the stored info
 * text, or falls back to the file helper when no row exists. storeProject goes through
 * genericStore, which returns the id that is written back to the project.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IProjectStorageHelper;
import com.other.Project;
import com.other.ProjectFileHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ProjectDatabaseHelper extends DatabaseHelper implements IProjectStorageHelper {
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mProjectTable;

	private ProjectDatabaseHelper(BugManager bm) {
		super(bm);
		String[] projectNames;
		projectNames = new String[] {"CONTEXT_ID", "FBT_PROJECT_ID", "FBT_PROJECT_NAME", "FBT_PROJECT_INFO"};
		mProjectTable = new DatabaseAccessMethods("FBT_PROJECT_DEF", projectNames);
	}

	public static ProjectDatabaseHelper getInstance(BugManager bm) {
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i) == null) {
			ProjectDatabaseHelper instance = new ProjectDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			// initProps runs only when a new helper is created for a context.
			initProps();
		}
		return (ProjectDatabaseHelper) mInstanceTable.get(i);
	}

	// Reconnect the table to the new DB connection.
	public void setTableConnections(Connection conn) throws Exception {
		mProjectTable.setConnection(conn);
	}

	public void initData() throws Exception {
		this.mBugManager.resetProjectList();
		readDataFromTemplate(ProjectFileHelper.getInstance(this.mBugManager));
		Vector v = mProjectTable.multiSelectSingleColumn("FBT_PROJECT_ID",
				"CONTEXT_ID",
				new Integer(this.mBugManager.mContextId));
		Number obj;
		for (int c = 0; c < v.size(); c++) {
			try {
				obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				Project project = loadProject(id);
				this.mBugManager.addProject(project);
			} catch (Exception e0) {
				ExceptionHandler.handleException(e0);
			}
		}


	}

	public Project loadProject(long id) throws SelroriaDataAccessException {
		try {
			mProjectTable.setConnection(getConnection());
			Object[] out = mProjectTable.select("FBT_PROJECT_ID", new Long(id),
					"CONTEXT_ID", new Integer(this.mBugManager.mContextId));
			if (out == null) {
				return ProjectFileHelper.getInstance(this.mBugManager).loadProject(id);
			}
			// Column 3 is FBT_PROJECT_INFO, the encoded project text.
			String info = getNullableString(out[3]);
			Project project = new Project();
			BufferedReader br = new BufferedReader(new StringReader(info));
			// The context id is set before decoding, and mId is set after it, so the row's id wins
			// over whatever the decoded text holds.
			project.mContextId = this.mBugManager.mContextId;
			project.decodeProjectInfo(br);
			project.mId = (int) id;
			return project;
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeProject(Project project) throws SelroriaDataAccessException {
		try {
			// genericStore gets the current id, the encoded info, the name and the "PCount" label,
			// and its returned id is narrowed to int.
			project.mId = (int) genericStore("FBT_PROJECT_ID", mProjectTable, project.mId, project.encodeProjectInfo(), project.mName, "PCount");
		} catch (SelroriaDataAccessException dae) {
			ExceptionHandler.handleException(dae);
			// Data access failures are reported and then rethrown. Any other exception is wrapped
			// in a RuntimeException.
			throw dae;
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			throw new RuntimeException(ex);
		}
	}

	public void trashProject(int contextId, long id) throws Exception {
	}

	public void deleteProject(long id) throws Exception {
		genericDelete(mProjectTable, "FBT_PROJECT_ID", id);
	}

	public void deleteProjectData() throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		// Removes every project row for the context in a single committed transaction.
		mProjectTable.deleteAllData(mContextId);
		conn.commit();
	}
}
