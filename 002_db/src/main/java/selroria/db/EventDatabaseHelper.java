/*
 * Stores event definitions per context in one table whose rows carry a context id, and rebuilds a
 * context's events from it. getInstance keeps one helper per context id. initData clears the bug
 * manager's event list, applies the template, then loads each of the context's stored ids through
 * loadEvent. Each event gets catchUp with the current time and is registered with both the bug
 * manager and the context's EventQueue.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.EventFileHelper;
import com.other.EventQueue;
import com.other.EventStruct;
import com.other.ExceptionHandler;
import com.other.IEventStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class EventDatabaseHelper extends DatabaseHelper implements IEventStorageHelper {
    /**
     * Maps an Integer context id to that context's helper; filled by getInstance.
     */
    private static Hashtable mInstanceTable = new Hashtable();
	
	// event table
	static final String FBT_EVENT_CONTEXT_ID = "CONTEXT_ID";
	static final String FBT_EVENT_ID = "FBT_EVENT_ID";
	static final String FBT_EVENT_NAME = "FBT_EVENT_NAME";
	static final String FBT_EVENT_INFO = "FBT_EVENT_INFO";
	public DatabaseAccessMethods mEventTable;

	private EventDatabaseHelper(BugManager bm) {
		super(bm);

		// Event Definition Table
		String[] esNames = { FBT_EVENT_CONTEXT_ID, FBT_EVENT_ID, FBT_EVENT_NAME, FBT_EVENT_INFO };
		// Column order matters: loadEvent reads the info text at index 3, and genericStore fills
		// context id, event id, name and info in this order.
		mEventTable = new DatabaseAccessMethods("FBT_EVENT_DEF", esNames);
	}
	
	/**
	 * for each context store the database helper
	 * @return instantiates an event database helper
	 */
	public static EventDatabaseHelper getInstance(BugManager bm) {
        Integer contextKey = new Integer(bm.mContextId);
		if (mInstanceTable.get(contextKey) == null) {
			EventDatabaseHelper instance = new EventDatabaseHelper(bm);
			mInstanceTable.put(contextKey, instance);
			// Runs after construction because the base constructor blanks the static connection
			// settings that initProps reloads.
			initProps();
		}
		return (EventDatabaseHelper)mInstanceTable.get(contextKey);
	}

	public void setTableConnections(Connection conn) throws Exception {
		mEventTable.setConnection(conn);
	}

	/**
	 * load the events of this context from the template and the database
	 */
	public void initData() throws Exception {
		super.mBugManager.resetEventList();
		readDataFromTemplate(EventFileHelper.getInstance(super.mBugManager));

		// get list of events
		Vector ids = mEventTable.multiSelectSingleColumn(FBT_EVENT_ID, FBT_EVENT_CONTEXT_ID, 
															new Integer(super.mBugManager.mContextId));

		for (int c = 0; c < ids.size(); c++) {
			// An exception for one id is reported and the remaining events still load.
			try {
				Number obj = (Number)ids.elementAt(c);
				long id = obj.longValue();
				EventStruct es = loadEvent(id);
				Date now = new Date();
				es.catchUp(now);
				super.mBugManager.addEvent(es);
				EventQueue.getInstance(super.mBugManager.mContextId).addEvent(es);
			}
			catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	public EventStruct loadEvent(long id) throws SelroriaDataAccessException {
		try {
			mEventTable.setConnection(getConnection());

			// get data related to events
			Object[] out = mEventTable.select(FBT_EVENT_ID, new Long(id), 
												FBT_EVENT_CONTEXT_ID, new Integer(super.mBugManager.mContextId));
			// No row for this id in this context, so the event comes from the file helper instead.
			if (out == null) {
				return EventFileHelper.getInstance(super.mBugManager).loadEvent(id);
			}

			// format info from database
			String info = getNullableString(out[3]);
			EventStruct es = new EventStruct(super.mBugManager.mContextId);
			// For example, id 42 gives the file name e42.es.
			es.mFilename = "e" + id + ".es";
			BufferedReader br = new BufferedReader(new StringReader(info));
			es.decodeEventInfo(br);
			es.mId = id;
			return es;
		}
		catch (SQLException sqlException) {
			handleSqlException(sqlException);
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeEvent(EventStruct es) throws SelroriaDataAccessException {
		try {
			// A negative mId asks genericStore for the maximum id plus one; the count file name
			// "EventCount" is passed on to selectMax.
			es.mId = genericStore(FBT_EVENT_ID, mEventTable, es.mId, es.encodeEventInfo(), es.mEventName, "EventCount");
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			// Data access failures propagate unchanged; any other exception is wrapped as
			// unchecked, so callers see a failure either way.
			if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException) ex;
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Delete event with id
	 * @param id event id
	 */
	public void delete(long id) throws Exception{
		genericDelete(mEventTable, FBT_EVENT_ID, id);
	}

	public void deleteEventData() throws Exception {
		Connection conn = getConnection();
		conn.setAutoCommit(false);
		setTableConnections(conn);
		// Passes this helper's context id and commits on the connection the table was just bound
		// to.
		mEventTable.deleteAllData(super.mContextId);
		conn.commit();
	}

}
