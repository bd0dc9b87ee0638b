/*
 * Stores whole serialized objects in the FIT_OBJECT table, one helper per system type and context,
 * and loads them into an IObjectManager. initData clears the manager for this system, passes the
 * file helper to readDataFromTemplate, then loads every non-archived row by id and adds it.
 * loadObject falls back to the file helper when no row exists. storeObject assigns an id when
 * needed and replaces the row inside one transaction, and archiveObject hides a row from later
 * initData runs. setObjectManager must be called before initData or getObjects, which use
 * mObjectManager.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IObjectManager;
import com.other.IObjectStorageHelper;
import com.other.ObjectFileHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectDatabaseHelper extends DatabaseHelper implements IObjectStorageHelper {
	/**
	 * Shared by all callers and keyed by systemType * 10000 + context id, so each pair reuses one
	 * helper.
	 */
	private static Hashtable mInstanceTable = new Hashtable();
	private int mSystemId = -1;
	public IObjectManager mObjectManager = null;
	public DatabaseAccessMethods mObjectTable;

	/**
	 * Index of OBJECT_DATA in the field names given to the constructor, used to read the
	 * serialized text from a selected row.
	 */
	private static int OBJECT_DATA_COLUMN = 4;

	private ObjectDatabaseHelper(BugManager bm, int systemId) {
		super(bm);
		this.mSystemId = systemId;
		// The order here is also the order of values that storeObject builds for insert.
		String[] fieldNames = {"CONTEXT_ID", "SYSTEM_ID", "FIT_OBJECT_ID", "CLASSNAME", "OBJECT_DATA", "FIT_ARCHIVED"};
		mObjectTable = new DatabaseAccessMethods("FIT_OBJECT", fieldNames);
	}

	public static ObjectDatabaseHelper getInstance(BugManager bm, int systemType) {
		// For example, system type 3 and context 42 give the key 30042.
		int uid = systemType * 10000 + bm.mContextId;
		Integer i = new Integer(uid);
		if (mInstanceTable.get(i) == null) {
			ObjectDatabaseHelper ret = new ObjectDatabaseHelper(bm, systemType);
			mInstanceTable.put(i, ret);
		}
		ObjectDatabaseHelper ret = (ObjectDatabaseHelper) mInstanceTable.get(i);
		// Each call switches the shared helper to the caller's BugManager, so later context and
		// connection use follow the most recent caller.
		ret.mBugManager = bm;
		return ret;
	}

	// Reconnect the table to the new DB connection.
	public void setTableConnections(Connection conn) throws Exception {
		mObjectTable.setConnection(conn);
	}

	public void initData() throws Exception {
		mObjectManager.reset(mSystemId);
		readDataFromTemplate(ObjectFileHelper.getInstance(this.mBugManager, mSystemId));
		// Only rows with FIT_ARCHIVED 0 for this context and system are loaded, so archived
		// objects stay out of the manager.
		Vector v = mObjectTable.multiSelectSingleColumn("FIT_OBJECT_ID",
				"CONTEXT_ID",
				new Integer(this.mBugManager.mContextId),
				"SYSTEM_ID",
				new Integer(this.mSystemId),
				"FIT_ARCHIVED",
				new Integer(0));
		Number obj;
		for (int c = 0; c < v.size(); c++) {
			try {
				obj = (Number) v.elementAt(c);
				long id = obj.longValue();
				Object object = loadObject(id);
				mObjectManager.addObject(object);
			} catch (Exception e0) {
				ExceptionHandler.handleException(e0);
			}
		}
	}

	public Object loadObject(long id) throws Exception, SelroriaDataAccessException {
		try {
			mObjectTable.setConnection(getConnection());
			Object[] out = mObjectTable.select("FIT_OBJECT_ID", new Long(id),
					"CONTEXT_ID", new Integer(this.mBugManager.mContextId), "SYSTEM_ID", new Integer(mSystemId));
			if (out == null) {
				// No row in the database means the object is read from the file helper instead.
				return ObjectFileHelper.getInstance(this.mBugManager, mSystemId).loadObject(id);
        	}
			String info = getNullableString(out[OBJECT_DATA_COLUMN]);
			Object obj;
			BufferedReader br = new BufferedReader(new StringReader(info));
			obj = ObjectFileHelper.loadObject(br, this.mBugManager.mContextId);
			return obj;
		} catch (SQLException sqlException) {
			handleSqlException(sqlException);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		// Reached only after an exception was handled, so callers can get null instead of an
		// exception.
		return null;
	}

	public Vector getObjects() throws Exception, SelroriaDataAccessException {
		return this.mObjectManager.getObjects(mSystemId);
	}

	public long getMaxId(String countFile) throws Exception, SelroriaDataAccessException {
		return mObjectTable.selectMax("FIT_OBJECT_ID", new Integer(this.mContextId), countFile);
	}

	public int getNextId() throws Exception, SelroriaDataAccessException {
		try {
			mObjectTable.setConnection(getConnection());
			int idCheck;
			// The next id is the current maximum for this context and system plus one, so 12 gives
			// 13. Nothing is reserved, so two callers can get the same value.
			idCheck = mObjectTable.selectMax("FIT_OBJECT_ID", new Integer(this.mContextId), null, "SYSTEM_ID", new Integer(mSystemId));
			idCheck++;
			return idCheck;
		} catch (SQLException sqlEx) {
			handleSqlException(sqlEx);
			throw new Exception("Encountered problem getting next object ID.");
		}
	}

	public void storeObject(Object obj) throws SelroriaDataAccessException {
		try {
			Connection conn = null;
			try {
				conn = getConnection();
				conn.setAutoCommit(false);
				setTableConnections(conn);
				int archived = 0;
				Integer contextId = new Integer(this.mBugManager.mContextId);
				Class cls = obj.getClass();
				// The object must have a public field mId holding an Integer, or the reflection or
				// the cast fails and the transaction is rolled back.
				Field idField = cls.getField("mId");
				Object id = idField.get(obj);
				int idCheck = ((Integer) id).intValue();
				// A negative id marks a new object: it gets max plus one for this context and
				// system, and the id is written back into the object.
				if (idCheck < 0) {
					idCheck = mObjectTable.selectMax("FIT_OBJECT_ID", contextId, null, "SYSTEM_ID", new Integer(mSystemId));
					idCheck++;
					id = new Integer(idCheck);
					idField.set(obj, id);
				}
				String objectData = ObjectFileHelper.getObjectAsString(obj);
				// An existing row with this id is deleted and then a new row is inserted, which
				// acts as an update.
				Object[] out = mObjectTable.select("FIT_OBJECT_ID", id);
				if (out != null) {
					mObjectTable.deleteFieldData("FIT_OBJECT_ID", id, "CONTEXT_ID", contextId, "SYSTEM_ID", new Long(mSystemId));
				}
				Object[] fieldvalues_in = new Object[mObjectTable.getFieldNames().length];
				fieldvalues_in[0] = contextId;
				fieldvalues_in[1] = new Long(mSystemId);
				fieldvalues_in[2] = id;
				fieldvalues_in[3] = cls.getName();
				fieldvalues_in[4] = objectData;
				fieldvalues_in[5] = new Long(archived);
				mObjectTable.insert(mDriver, fieldvalues_in);
				conn.commit();
			} catch (SQLException sqlException) {
				handleSqlException(sqlException);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				if (conn != null) {
					// The rollback runs for non-SQL failures, after autocommit was turned off.
					conn.rollback();
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public void archiveObject(long id) throws Exception, SelroriaDataAccessException {

		Connection conn = null;
		try {
			mObjectTable.setConnection(getConnection());
			conn = getConnection();
			conn.setAutoCommit(false);
			// Sets FIT_ARCHIVED to 1 rather than removing the row, so initData skips it while
			// loadObject can still read it by id.
			mObjectTable.update("FIT_ARCHIVED", new Integer(1),
					"FIT_OBJECT_ID", new Long(id),
					"CONTEXT_ID", new Integer(this.mBugManager.mContextId),
					"SYSTEM_ID", new Long(mSystemId));

			conn.commit();

		} catch (SQLException sqlException) {
			ExceptionHandler.handleException(sqlException);
			// SQL failures are reported and then raised as a data access exception. Other failures
			// are only reported.
			throw new SelroriaDataAccessException("Archive: Connection Down");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public void deleteObject(long id) throws Exception {
		this.genericDelete(mObjectTable, "FIT_OBJECT_ID", id);
	}

	public void deleteObjectData() throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		// Removes all object rows for the context in one transaction, whatever their system id.
		this.mObjectTable.deleteAllData(this.mContextId);
		conn.commit();
	}

	public void setObjectManager(IObjectManager manager) {
		this.mObjectManager = manager;
	}
}
