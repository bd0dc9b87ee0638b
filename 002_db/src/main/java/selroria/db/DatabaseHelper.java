package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.Context;
import com.other.ContextManager;
import com.other.Debug;
import com.other.ExceptionHandler;
import com.other.FileHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

/**
 * Connection settings and the single shared connection are static, so every helper subclass and
 * context uses the same connection and the same settings.
 */
public class DatabaseHelper {
	private static boolean bDataAvailableFlag = false;
	protected static String mDriver;
	protected static String mUrl;
	protected static String mUser;
	protected static String mPassword;

	public static boolean mOracleUTF = false;
	protected static int mConnectionCount = 0;
	protected static int mRecycleCount = 0;
	public static Connection mConnection = null;
	public boolean mInInit = false;
	protected BugManager mBugManager = null;
	protected int mContextId;
	
	public DatabaseHelper(BugManager bm) {
		this();
		mBugManager = bm;
		mContextId = bm.getContextId();
	}
	/**
	 * Resets the shared static settings for every helper, so initProps or setProps must run after
	 * any construction.
	 */
	public DatabaseHelper() {
		mDriver = "";
		mUrl = "";
		mUser = "";
		mPassword = "";
	}

	public String getStringAllowNull(Object obj) {
		String ret = null;
		if (obj != null) {
			ret = obj.toString();
		}
		return ret;
	}

	public void readDataFromTemplate(FileHelper fileHelper) {
		Context context = ContextManager.getInstance().getContext(mContextId);
		if (context.mZipReader != null) {
			String[] fileList = context.getFileList();
			if (fileList != null && (fileList.length > 0)) {
				fileHelper.processFileList(fileList, true);
			}
		}
	}
	
	/**
	 * Unlike getStringAllowNull, this returns an empty string for null, so decoders always get a
	 * reader.
	 */
	public String getNullableString(Object obj) {
		if (obj != null) {
			return obj.toString();
		}
		return "";
	}

	/**
	 * set the JDBC properties
	 * @param driver - JDBC driver
	 * @param url    - URL to database
	 * @param user   - user id
	 * @param password - user password
	 * @param recycleCount - number of connections after which
	 * the current connection is dropped (if <= 0 then don't drop connections
	 * until database server has shutdown
	 */
	public void setProps(String driver, String url, 
						 String user, String password, 
						 String recycleCount) {
	 	// Closing the old connection means the next getConnection reconnects with the new
	 	// settings; errors while closing are ignored.
	 	if (mConnection != null) {
	 		try {
		 		if (!mConnection.isClosed()) {
			 		mConnection.close();
			 	}
			 }
			 catch (Exception ex) {
			 }
	 	}
	 	mConnection = null;

		mDriver = driver;
		mUrl = url;
		mUser = user;
		mPassword = password;
		try {
			// A value that is null or not a number sets the count to 0, which turns recycling off.
			mRecycleCount = (new Integer(recycleCount)).intValue();
		}
		catch (Exception e) {
			mRecycleCount = 0;
		}
	}

    /**
     * utility for the database test
     */
    public String test() throws Exception {
        StringBuffer sb = new StringBuffer("");
        // In test mode the first failure is thrown instead of retried.
        Connection conn = getConnection(true);
        if (conn == null) {
            sb.append("View Admin Menu->Exception Log for details...");
        } 
        else {
            DatabaseMetaData dbm = conn.getMetaData();
            sb.append("OK:\n");

            sb.append("Product Name: " + dbm.getDatabaseProductName() + "\n");
            sb.append("Product Version: " + dbm.getDatabaseProductVersion() + "\n");
            sb.append("Driver: " + dbm.getDriverMajorVersion() + "." + 
                      dbm.getDriverMinorVersion() + "\n");
            sb.append("DriverName: " + dbm.getDriverName() + "\n");
            sb.append("DriverVersion: " + dbm.getDriverVersion() + "\n");
        }
        return sb.toString();
    }

	protected Timestamp getSqlDate(Date in, int field, BugStruct bs) {
		if (in == null) {
			return null;
		}

		// problem with MS SQLServer invalid date (if year is way out of range)
		if (in.getYear() < -200 && mDriver.indexOf("sqlserver") > 0) {
			ExceptionHandler.addMessage("\nRemoving invalid date '" + in + "' [field : " + field + "] in Issue Id :" + bs.mId + "\n");
			return null;
		}

		return new Timestamp(in.getTime());
	}

	public String getDataAccessError() {
		return ("<B>Data Access Error.  Database connection lost</B><P>");
	}

	/**
	 * test the connection
	 */
	public boolean checkDataConnection() {
		try {
			if (!isDataAvailable()) {
				getConnection();
			}
		}
		catch (Exception ignore) {
			ExceptionHandler.handleException(ignore);
		}
		return isDataAvailable();
	}

	/**
	 * get the data available
	 */
	public boolean isDataAvailable() {
		// The flag is static and shared by all helpers.
		return bDataAvailableFlag;
	}

	public void setDataAvailable(boolean value) {
		bDataAvailableFlag = value;
		if (value == false) {
			System.out.println(this + " Database Connection NOT available");
		}
	}

	/**
	 * setup the table connections for the data helper
	 */
	public void setTableConnections(Connection conn) throws Exception {
	}

	/**
	 * drops the connection once the recycle count is exceeded and
	 * opens a new one if there is no open connection
	 */
	private void forceReconnectIfRequired() throws Exception {
		// After more than mRecycleCount successful getConnection calls, the connection is dropped
		// and a new one is opened; for example, with a count of 100 this happens on call 101.
		// The drop waits for a store holding the class-wide lock (genericStore) to finish, and is
		// tested again under the lock, which is taken only when a drop is due.
		if (mRecycleCount > 0 && mConnectionCount > mRecycleCount) {
		synchronized (DatabaseHelper.class) {
		if (mRecycleCount > 0 && 
			mConnectionCount > mRecycleCount && 
			mConnection != null) {
			mConnectionCount = 0;
			Debug.println("CLOSING!");
			
			if (!mConnection.isClosed()) {
				mConnection.close();
			}
			mConnection = null;
		}
		}
		}
			
		// if connection is closed
		if (mConnection == null || mConnection.isClosed()) {
			mConnectionCount = 0;
			
			if (mConnection != null) {
				Debug.println("mConnection CLOSED! - Trying to reconnect...");
			}
			
			// create the connection			
			Debug.println("Getting a new connection for helper: " + getClass().getName());
			// Loads the driver class so that older JDBC drivers register with DriverManager.
			Class.forName(mDriver);
			mConnection = DriverManager.getConnection(mUrl, mUser, mPassword);

			// set the connection and reset data available back
			if (!isDataAvailable()) {
				setTableConnections(mConnection);
				if (!mInInit) {
				}
				setDataAvailable(true);
			}
		}
	}

	public Connection getConnection() throws Exception {
		return getConnection(false);
	}

	/**
	 * get the shared connection, retrying on failure
	 */
	public Connection getConnection(boolean testMode) throws Exception {
		Debug.println("getConnection: " + testMode);
		Exception lastException = null;

		try {
			int reconnectCount = 0;
			
			// allow this for some classes
			boolean forceIndefiniteRetry = false;
			// Only helpers whose class name contains "CfgDatabaseHelper" retry forever.
			if (getClass().getName().indexOf("CfgDatabaseHelper") >= 0) {
				forceIndefiniteRetry = true;
			}

			// loop here until connection is established
			while (true) {
				try {
					// retest (or reget) the connection
					Debug.println("forceReconnect... ");
					forceReconnectIfRequired();

					// ensure that we can do transactions... and not guaranteed
					// by the reconnect
					Debug.println("setAuto... ");
					// Toggling true then false checks that the connection is alive and leaves it
					// in manual-commit mode. Every caller must therefore commit.
					mConnection.setAutoCommit(true);
					Debug.println("setAuto(1)");
					mConnection.setAutoCommit(false);
					Debug.println("setAuto... passed... " + mConnectionCount);

					// no error
					mConnectionCount++;
					break;
				}
				catch (Exception ex) {
				 	Debug.println("caughtException: ");
					if (testMode) {
						throw ex;
					}
					
					lastException = ex;
					if (ex instanceof SQLException) {
						// if reconnection count is zero
						if (reconnectCount == 0) {
							// On the first failure, handleSqlException runs without logging; on
							// later failures it still runs without logging. Either way it closes
							// and nulls the shared connection.
							handleSqlException((SQLException)ex, false, false);
						}
						else {
							handleSqlException((SQLException)ex, false);
						}
					}
					else {
						ExceptionHandler.handleException(ex);
					}
				}

				// wait a little longer on each retry (at most 6 seconds)
				// and try to reconnect
				try {
					Debug.println("sleeping...");
					if (reconnectCount > 3) {
						ExceptionHandler.addMessage("Problems connecting to DB on startup... Trying indefinitely... retry: " + reconnectCount);
					}
					// The waits are 0, 2000, 4000 and then 6000 ms at most.
					Thread.sleep(Math.min(6000, 2000*reconnectCount));
					Debug.println("forceAgain...");
					forceReconnectIfRequired();
				}
				catch (Exception secondEx) {
					lastException = secondEx;
				}

				// increment count of reconnections
				reconnectCount++;
				
				Debug.println("reconnectionCount: " + reconnectCount + " " + mInInit);
				
				// if not infinite then give up after 3 attempts
				if (forceIndefiniteRetry == false && reconnectCount >= 3) {
					if (mConnection == null && lastException != null) {
						throw lastException;
					}
					break;
				}
			}
		}
		catch (Exception e) {
			// Errors are logged rather than thrown, so callers can receive null and must check for
			// it.
			setDataAvailable(false);
			ExceptionHandler.handleException(e);
		}

		return mConnection;
	}

	protected Date getUtilDate(Object obj) {
		if (obj == null) {
			return null;
		}
		else if (obj instanceof java.sql.Date) {
			java.sql.Date src = (java.sql.Date)obj;
			Date ret = new Date();
			ret.setTime(src.getTime());
			return ret;
		}
		else if (obj instanceof Timestamp) {
			Timestamp src = (Timestamp)obj;
			Date ret = new Date();
			ret.setTime(src.getTime());
			return ret;
		}
		else if (obj instanceof Date) {
			Date src = (Date)obj;
			return src;
		}

		return null;
	}

	protected Double getDoubleAllowNull(Object obj) {
		if (obj != null && obj instanceof Number) {
			Number n = (Number) obj;
			return new Double(n.doubleValue());
		} 
		return null;
	}

	protected double getDouble(Object obj) {
		if (obj != null && obj instanceof Number) {
			Number n = (Number) obj;
			return n.doubleValue();
		}

		// Non-numbers and null become 0, which cannot be told apart from a stored 0.
		return (double)0;
	}

	protected Integer getIntegerAllowNull(Object obj) {
		if (obj != null && obj instanceof Number) {
			Number n = (Number) obj;
			return new Integer(n.intValue());
		} 
		return null;
	}

	protected int getInt(Object obj) {
		if (obj != null && obj instanceof Number) {
			Number n = (Number) obj;
			return n.intValue();
		}

		return 0;
	}

	protected Long getLongAllowNull(Object obj) {
		if (obj != null && obj instanceof Number) {
			Number n = (Number) obj;
			return new Long(n.longValue());
		} 
		return null;
	}

	protected long getLong(Object obj) {
		if (obj != null && obj instanceof Number) {
			Number n = (Number) obj;
			return n.longValue();
		}

		return (long)0;
	}

	/**
	 * init the properties for all the objects
	 */
	public static void initProps() {
		Properties props = ContextManager.getGlobalProperties(0);

		if (props != null) {
			mDriver = (String)(props.get("dbDriver"));
			mUrl = (String)(props.get("dbUrl"));
			mUser = (String)(props.get("dbUser"));
			mPassword = (String)(props.get("dbPassword"));
			mOracleUTF = (props.get("dbOracleUTF") != null);

			// read base count for retries
			if (props.get("dbRecycleCount") != null) {
				try {
					// An empty value is reset to 0 silently; any other value that fails to parse
					// is logged, then reset to 0.
					mRecycleCount = Integer.parseInt(props.get("dbRecycleCount").toString());
				}
				catch (Exception ex) {
					if (!props.get("dbRecycleCount").toString().equals("")) {
						ExceptionHandler.handleException(ex);
					}
					mRecycleCount = 0;
				}
			}
		}
		else {
			System.out.println("too early for props for database");
		}
	}

	/**
	 * initialize the data for the database
	 * this is used after the properties are in the database
	 */
	public void initData() throws Exception {
	}

	/**
	 * init
	 */
	public void init() throws IOException {
		try {
			initProps();

			// setup the connections for the database 
			// if any tables use the connection, set them now
			Connection conn = getConnection();
			if (conn != null) {
				// then data is available
				setTableConnections(conn);

				// now load in data using the connection
				initData();
			}
		}
		catch (Exception e) {
			setDataAvailable(false);
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * handle the SQL exception, walk all the chained errors, drop the
	 * connection and optionally throw an SelroriaDataAccess exception at the end
	 */
	public void handleSqlException(SQLException sqlException) throws SelroriaDataAccessException {
		handleSqlException(sqlException, true);
	}
	public void handleSqlException(SQLException sqlException, boolean throwNewException) throws SelroriaDataAccessException {
		handleSqlException(sqlException, throwNewException, false);
	}
	public void handleSqlException(SQLException sqlException, boolean throwNewException, boolean logFlag) throws SelroriaDataAccessException {
		// Walks the whole chain of SQL exceptions, logging each one only when logFlag is set.
		do {
			if (logFlag) {
				System.err.println("Caught sql exception: " + sqlException.getErrorCode() + ":" + sqlException.getSQLState());
				ExceptionHandler.handleException(sqlException);
			}
			sqlException = sqlException.getNextException();
		} while (sqlException != null);

		// close the connection if it is still open
		try {
			if (mConnection != null) {
				if (!mConnection.isClosed()) {
					mConnection.close();
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		// null out connection
		mConnection = null;

		if (throwNewException) {
			setDataAvailable(false);
	
			setDataAvailable(false);
			throw new SelroriaDataAccessException("Attachment Load: Connection Down");
		}
	}

	/**
	 * general store function for all data
	 */
	public long genericStoreNoContext(String idCol, DatabaseAccessMethods table, long id, String buffer, Object name) throws SelroriaDataAccessException {
		Connection conn = null;
		synchronized (DatabaseHelper.class) {
		try {
			// prepare the connection for the table
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);

			int archived = 0;
			// A negative id asks for a new id, max + 1. The store holds a class-wide lock, so
			// concurrent stores in this process do not pick the same id.
			if (id < 0) {

				// compute the maximum and obtain a new id
				id = table.selectMax(idCol, null, null);
				id += 1;
			}
			else {
				Object[] out = table.select(idCol, new Long(id));
				// An update is done as delete then insert, both inside one transaction committed
				// below.
				if (out != null) {
					table.deleteFieldData(idCol, 
									  new Long(id), 
									  null, null);
				}
			}

			// process the values
			Object[] fieldValues = new Object[table.getFieldNames().length];
			fieldValues[0] = new Long(id);
			// The column order is assumed to be id, then either info, or name then info.
			if (fieldValues.length == 2) {
				fieldValues[1] = buffer;
			}
			else {
				fieldValues[1] = name;
				fieldValues[2] = buffer;
			}

			// insert the row
			table.insert(mDriver, fieldValues);
			conn.commit();
		}
		catch (SQLException sqlException) {
			handleSqlException(sqlException);
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			rollbackQuietly(conn);
			throw new SelroriaDataAccessException("Generic Store: Store Failed");
		}
		}
		// If the store failed, an exception is thrown instead of an id being returned.
		return id;
	}

	/**
	 * @param countFile the file to store the count in between executions
	 */
	public void setGenericId(String countFile, long id) throws IOException {
		System.out.println("WARNING getGenericIdNoIncrement: This has not been setup yet.   Not needed as of yet");
	}

	/**
	 * @param countFile the file to store the count in between executions
	 * @return return id for an object
	 */
	public long getGenericIdNoIncrement(String countFile) throws IOException {
		System.out.println("WARNING getGenericIdNoIncrement: This has not been setup yet.   Not needed as of yet");
		long ret = -99L;
		return ret;
	}

	/**
	 * general store function for all data
	 */
	public long genericStore(String idCol, DatabaseAccessMethods table, long id, String buffer, Object name, String countFile) throws SelroriaDataAccessException {
		Connection conn = null;
		synchronized (DatabaseHelper.class) {
		try {			
			// prepare the connection for the table
			conn = getConnection();
			conn.setAutoCommit(false);
			setTableConnections(conn);

			int archived = 0;
			// In context-scoped tables, column 0 is always CONTEXT_ID, so the layout is context,
			// id, then info or name then info.
			Integer contextId = new Integer(mContextId);
			if (id < 0) {

				// compute the maximum and obtain a new id
				id = table.selectMax(idCol, contextId, countFile);
				id += 1;
			}
			else {
				// The existence check uses the id alone, but the delete also filters on context,
				// so an id used in another context leads to an insert without removing anything.
				Object[] out = table.select(idCol, new Long(id));
				if (out != null) {
					table.deleteFieldData(idCol, 
									  new Long(id), 
									  "CONTEXT_ID", contextId);
				}
			}

			// process the values
			Object[] fieldValues = new Object[table.getFieldNames().length];
			fieldValues[0] = contextId;
			fieldValues[1] = new Long(id);
			if (fieldValues.length == 3) {
				fieldValues[2] = buffer;
			}
			else {
				fieldValues[2] = name;
				fieldValues[3] = buffer;
			}

			// insert the row
			table.insert(mDriver, fieldValues);
			conn.commit();
		}
		catch (SQLException sqlException) {
			handleSqlException(sqlException);
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			rollbackQuietly(conn);
			throw new SelroriaDataAccessException("Generic Store: Store Failed");
		}
		}
		return id;
	}

	private void rollbackQuietly(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * general delete function
	 */
	public void genericDelete(DatabaseAccessMethods table, String col, long id) throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		table.deleteFieldData(col, new Long(id), "CONTEXT_ID", new Integer(mContextId));
		conn.commit();
	}
}
