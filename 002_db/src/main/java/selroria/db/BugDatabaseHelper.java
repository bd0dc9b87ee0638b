/*
 * Stores and reloads the bugs of one context in four SQL tables: one row per bug, one row per
 * history entry, and user-field rows for bugs and for entries. getInstance keeps one helper per
 * context id, and each method binds the table objects to the current connection before it runs a
 * query. initData loads every non-archived bug into the BugManager, joining the rows through
 * in-memory hashtables. loadBug reads a single bug with its full history and falls back to
 * BugFileHelper when no row exists. storeBug replaces a bug by deleting its rows and reinserting
 * them under one commit, archive and unarchive only flip FBT_ARCHIVED, and the backup methods hand
 * off to AdminDatabase.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugEntry;
import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.CheckMail;
import com.other.Context;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.IBugStorageHelper;
import com.other.MailManager;
import com.other.Project;
import com.other.Request;
import com.other.ServerConstants;
import com.other.UserField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class BugDatabaseHelper extends DatabaseHelper implements IBugStorageHelper
{
    /**
     * Holds the BugDatabaseHelper for each Integer context id. getInstance fills it, and no shown
     * code removes an entry, so an instance lives as long as the class.
     */
    private static   java.util.Hashtable    mInstanceTable       = new java.util.Hashtable();  // map of contextIds to instances

    // DatabaseAccessMethods
    // there is one BugDatabaseHelper per context so
    // these objects are initialized here in the constructor
    public DatabaseAccessMethods    mBugStructTable;
    public DatabaseAccessMethods    mBugStructEntryTable;
    public DatabaseAccessMethods    mBugUserFieldTable;
    public DatabaseAccessMethods    mBugUserFieldEntryTable;
    
    
    /**
     * The constructor is private, so instances come only from getInstance, which keeps them one
     * per context id.
     */
    private BugDatabaseHelper(BugManager bm)
    {
        super(bm);

        
        // These are the FBT_BUG_STRUCT columns in row-array order, so slot 1 is the bug id and
        // slot 18 is the archived flag. FBT_DIRTY at slot 19 is written by storeBug and read only
        // by refresh.
        String fields[] = {
        "CONTEXT_ID",
        "FBT_STRUCT_ID",
        "FBT_SUBJECT",
        "FBT_ASSIGNEDTO",
        "FBT_STATUS",
        "FBT_PRIORITY",
        "FBT_PROJECT",
        "FBT_AREA",
        "FBT_ENVIRONMENT",
        "FBT_VERSION",
        "FBT_ENTEREDBY",
        "FBT_NOTIFYLIST",
        "FBT_PARENT_ID",
        "FBT_REQUESTED_DUE_DATE",
        "FBT_ACTUAL_COMPLETION_DATE",
        "FBT_ESTIMATED_HOURS",
        "FBT_ACTUAL_HOURS",
        "FBT_PERCENT_COMPLETE",
        "FBT_ARCHIVED",
        "FBT_DIRTY"
        };
        // These are the history entry columns. getBugEntry reads slots 7 to 22 only when a row
        // carries all of them. A 7-element row stops at FBT_ASSIGNEDTO.
        String fields2[] = {
        "CONTEXT_ID",
        "FBT_STRUCT_ENTRY_ID",
        "FBT_STRUCT_ID",
        "FBT_WHO",
        "FBT_DATE_WHEN",
        "FBT_STATUS",
        "FBT_ASSIGNEDTO",
        "FBT_DESCRIPTION",
        "FBT_SUBJECT",
        "FBT_PRIORITY",
        "FBT_PROJECT",
        "FBT_AREA",
        "FBT_ENVIRONMENT",
        "FBT_VERSION",
        "FBT_NOTIFYLIST",
        "FBT_PARENT_ID",
        "FBT_REQUESTED_DUE_DATE",
        "FBT_ACTUAL_COMPLETION_DATE",
        "FBT_ESTIMATED_HOURS",
        "FBT_ACTUAL_HOURS",
        "FBT_PERCENT_COMPLETE",
        "FBT_ATTACHMENTS",
        "FBT_NOTES"
        };
        // Bug-level user fields store the string value at slot 4, the date at 5 and the number at
        // 6, which are the indexes addUserFieldToBug reads.
        String fields3[] = {
        "CONTEXT_ID",
        "FBT_USER_FIELD_ID",
        "FBT_STRUCT_ID",
        "FBT_FIELD_ID",
        "FBT_STRING_VALUE",
        "FBT_DATE_VALUE",
        "FBT_NUMBER_VALUE"
        };
        // Entry-level user fields add FBT_STRUCT_ENTRY_ID at slot 3. That shifts every value
        // column one place to the right compared with the bug-level table.
        String fields4[] = {
        "CONTEXT_ID",
        "FBT_USER_FIELD_ENTRY_ID",
        "FBT_STRUCT_ID",
        "FBT_STRUCT_ENTRY_ID",
        "FBT_FIELD_ID",
        "FBT_STRING_VALUE",
        "FBT_DATE_VALUE",
        "FBT_NUMBER_VALUE"
        };

        
        // load DatabaseAccessMethods
        mBugStructTable = new DatabaseAccessMethods("FBT_BUG_STRUCT",fields);
        mBugStructEntryTable = new DatabaseAccessMethods("FBT_BUG_STRUCT_ENTRY",fields2);
        mBugUserFieldTable = new DatabaseAccessMethods("FBT_BUG_USER_FIELD",fields3);
        mBugUserFieldEntryTable = new DatabaseAccessMethods("FBT_BUG_USER_FIELD_ENTRY",fields4);
    }
    
    /**
     * Returns a fixed HTML fragment for callers to show when bug data cannot be reached.
     */
    public String getDataAccessError()
    {
        return "<B>Bug Data Access Error.  Database connection lost</B><P>";
    }
    
    /**
     * Binds all four tables to one connection, so the deletes and inserts made through them fall
     * into the same transaction, as deleteArchivedBug and storeBug need.
     */
    public void setTableConnections(Connection conn) throws Exception
    {
        // Set table methods connection
        mBugStructTable.setConnection(conn);
        mBugStructEntryTable.setConnection(conn);
        mBugUserFieldTable.setConnection(conn);
        mBugUserFieldEntryTable.setConnection(conn);
    }
    
    /**
     * Creates the helper for a context on first request and returns the cached one afterwards.
     * DatabaseHelper.initProps runs only when a new instance is created.
     */
    public static BugDatabaseHelper getInstance(BugManager bm)
    {
        // The int context id is boxed so that Hashtable lookups compare by value.
        Integer i = new Integer(bm.mContextId);
        if (mInstanceTable.get(i) == null)
        {
            BugDatabaseHelper instance = new BugDatabaseHelper(bm);
            mInstanceTable.put(i, instance);
            // load the database properties
            DatabaseHelper.initProps(); 
        }
        return (BugDatabaseHelper)mInstanceTable.get(i);
    }
    
    /**
     * Rebuilds the in-memory bug list from the tables. The order matters: bug rows come first, so
     * theTable holds every live bug; then bug user fields; then entries, gathered both by entry id
     * and by bug id; then entry user fields, looked up by entry id; and finally the entries are
     * attached to their bugs. Any row that fails is logged and skipped, so one bad row does not
     * stop the load.
     */
    public void initData() throws Exception
    {
        Properties props = ContextManager.getGlobalProperties(0);
        // No column exists for child list positions, so loading is refused outright while the
        // addChildToIdPrefix property is set.
        if (props.get("addChildToIdPrefix") != null)
        {
            throw new Exception("ERROR : mChildList/mChildPosition can not be saved because not implemented in schema yet! ");
        }
        // The bug list is cleared first so bugs from an earlier load do not remain.
        // readDataFromTemplate runs before any table rows are added.
        super.mBugManager.resetBugList();
        
        readDataFromTemplate(BugFileHelper.getInstance(super.mBugManager));

        java.util.Date date = new java.util.Date();
        
        // Set table methods connection
        mBugStructTable.setConnection(getConnection());

        // Search for data for this contextId
        Object out[];
        // multiSelect returns a Vector of Object[] rows, one per FBT_BUG_STRUCT row whose
        // CONTEXT_ID equals this context.
        Vector v = mBugStructTable.multiSelect("CONTEXT_ID",
                                               new Integer(super.mBugManager.mContextId));
        int c;
        for (c = 0; c < v.size(); c++)
        {
            try
            {
                out = (Object[])v.elementAt(c);
                // The BugStruct gets its context id from column 0 and its id from column 1.
                // populateBsFromStruct then fills the columns from 2 onward.
                BugStruct bs = new BugStruct(getInt(out[0]));
                bs.mId =         getLong(out[1]);
                populateBsFromStruct(bs,out);
            
                // Archived bugs stay out of memory. loadBug(id, true) reads them on demand.
                if (bs.mArchived == 0)
                {
                    super.mBugManager.addBug(bs);
                }
            }
            catch(Exception e) { ExceptionHandler.handleException(e); }
        }
        
        // theTable maps a Long bug id to its BugStruct and holds only the bugs added above. User
        // fields and entries of archived bugs therefore find no match and are dropped.
        Hashtable theTable = super.mBugManager.getBugList();
        
        // Set table methods connection
        mBugUserFieldTable.setConnection(getConnection());

        // Search for data for this contextId
        v = mBugUserFieldTable.multiSelect("CONTEXT_ID",
                               new Integer(super.mBugManager.mContextId));
        for (c = 0; c < v.size(); c++)
        {
            try
            {
                out = (Object[])v.elementAt(c);
                // Column 2 of a bug user-field row is FBT_STRUCT_ID, the key into theTable.
                Long id = new Long(getLong(out[2]));
                BugStruct bs = (BugStruct)theTable.get(id);
                if (bs != null)
                {
                    addUserFieldToBug(bs,out);
                }
            }
            catch(Exception e) { ExceptionHandler.handleException(e); }
        }

        // bugEntryTable maps an entry id to its BugEntry so entry user fields can find their
        // entry. bugIdToBugEntryTable maps a bug id to a Vector of its entries, kept in the order
        // the query returns them.
        Hashtable bugEntryTable = new Hashtable();
        Hashtable bugIdToBugEntryTable = new Hashtable();
        // Set table methods connection
        mBugStructEntryTable.setConnection(getConnection());

        // get new bug entries
        v = mBugStructEntryTable.multiSelect("CONTEXT_ID", new Integer(super.mBugManager.mContextId),7,"FBT_STRUCT_ENTRY_ID");
        // The 7 passed to this query pairs with the 7-element branch in getBugEntry. Entries built
        // here get an empty description and none of the later columns.
        for (c = 0; c < v.size(); c++)
        {
            try
            {
                out = (Object[])v.elementAt(c);
                // In an entry row, column 2 is the owning bug id and column 1 is the entry's own
                // id.
                Long id = new Long(getLong(out[2]));
                // get new bug struct entry
                BugEntry be = getBugEntry(out);
                bugEntryTable.put(new Long(getLong(out[1])),be);

                // The list for a bug is fetched or created, then put back. Putting back a list
                // that already exists only replaces it with itself.
                Vector belist = (Vector)bugIdToBugEntryTable.get(id);
                if (belist == null)
                {
                    belist = new Vector();
                }
                
                belist.addElement(be);
                bugIdToBugEntryTable.put(id,belist);
            }
            catch(Exception e) { ExceptionHandler.handleException(e); }
        }
        
        // Set table methods connection
        mBugUserFieldEntryTable.setConnection(getConnection());

        // Search for data for this contextId
        v = mBugUserFieldEntryTable.multiSelect("CONTEXT_ID",
                                               new Integer(super.mBugManager.mContextId));
        for (c = 0; c < v.size(); c++)
        {
            Long beid = null;
            try
            {
                out = (Object[])v.elementAt(c);
                // Column 3 of an entry user-field row is the entry id. If that entry failed to
                // load, be is null and the call fails inside. The catch then logs the entry id
                // before the exception.
                beid = new Long(getLong(out[3]));
                BugEntry be = (BugEntry)bugEntryTable.get(beid);
                addUserFieldToBugEntry(be,out);
            }
            catch(Exception e) 
            { 
                ExceptionHandler.addMessage(beid+"\n");
                ExceptionHandler.handleException(e); 
            }
        }

        // Only bugs found in theTable receive entries. Each bug's entries are added in the order
        // they were collected.
        for (Enumeration e = bugIdToBugEntryTable.keys();e.hasMoreElements();)
        {
            Long bugId = (Long)e.nextElement();
            Vector bugEntryList = (Vector)bugIdToBugEntryTable.get(bugId);
            
            BugStruct bs = (BugStruct)theTable.get(bugId);
            if (bs != null)
            {
                for (int d = 0; d < bugEntryList.size();d++)
                {
                    BugEntry be = (BugEntry)bugEntryList.elementAt(d);
                    bs.addBugEntry(be,true);
                }
                // set elapsedTime
                bs.mElapsedTime = BugManager.getElapsedTime(bs);
                bs.mUniqueProjectId = Project.getUniqueProjectId(bs);
                bs.mSecurityString = MailManager.getSecurityString(bs);
                
                // If the bugCache is to be used, remove all bug entries
                if (bs.getBugSize() > super.mBugManager.mBugCacheSize)
                {
                    bs.clearBugEntries();
                }
            }
        }
    }
    static int calls = 0;
    /**
     * Copies columns 2 to 18 of an FBT_BUG_STRUCT row onto the bug, in the order of the fields
     * array. The caller sets the id, and FBT_DIRTY is not read. Priority is cast straight to
     * Number, so that column is expected to hold a value.
     */
    public void populateBsFromStruct(BugStruct bs,Object[] out)
    {
            bs.mSubject =                getNullableString(out[2]);
            bs.mCurrentAssignedTo =      getNullableString(out[3]);
            bs.mCurrentStatus =          getNullableString(out[4]);
            bs.mPriority =               ((Number)out[5]).intValue();
            bs.mProject  =               getNullableString(out[6]);
            bs.mArea =                   getNullableString(out[7]);
            bs.mEnvironment =            getNullableString(out[8]);
            bs.mVersion =                getNullableString(out[9]);
            bs.mEnteredBy =              getNullableString(out[10]);
            bs.mNotifyList  =            getNullableString(out[11]);
            bs.mParent =                 getLong(out[12]);
            bs.mRequestedDueDate =       getUtilDate(out[13]);
            bs.mActualCompletionDate =   getUtilDate(out[14]);
            bs.mEstimatedHours =         getDouble(out[15]);
            bs.mActualHours =            getDouble(out[16]);
            bs.mPercentComplete =        getDouble(out[17]);
            bs.mArchived =               getInt(out[18]);
    }
    /**
     * Builds a BugEntry from an entry row in one of two forms. A 7-element row gets an empty
     * string where the description goes. A full row also gets the description and slots 8 to 22
     * through the AllowNull getters, which keep nulls as nulls. storeBug writes those same fields
     * back without conversion.
     */
    public BugEntry getBugEntry(Object[] out)
    {
        if (out.length == 7)
        {
            return new BugEntry(getNullableString(out[3]),
                         getNullableString(out[5]),
                         getNullableString(out[6]),"",
                         getUtilDate(out[4]));
        }
        else
        {
            // get new bug struct entry
            BugEntry be = new BugEntry(getNullableString(out[3]),
                         getNullableString(out[5]),
                         getNullableString(out[6]),
                         getNullableString(out[7]),
                         getUtilDate(out[4]));

            be.mSubject =               getStringAllowNull(out[8]);
            be.mPriority =              getIntegerAllowNull(out[9]);
            be.mProject =               getStringAllowNull(out[10]);
            be.mArea =                  getStringAllowNull(out[11]);
            be.mEnvironment =           getStringAllowNull(out[12]);
            be.mVersion =               getStringAllowNull(out[13]);
            be.mNotifyList =            getStringAllowNull(out[14]);
            be.mParent =                getLongAllowNull(out[15]);
            be.mRequestedDueDate =      getUtilDate(out[16]);
            be.mActualCompletionDate =  getUtilDate(out[17]);
            be.mEstimatedHours =        getDoubleAllowNull(out[18]);
            be.mActualHours =           getDoubleAllowNull(out[19]);
            be.mPercentComplete =       getDoubleAllowNull(out[20]);
            be.mAttachments =           getStringAllowNull(out[21]);
            be.mNotes =                 getStringAllowNull(out[22]);
            return be;
        }
    }    
    
    /**
     * Converts one entry user-field row into the value form BugEntry holds. A date (type 5)
     * becomes its epoch milliseconds as a string, and a number (type 4) becomes a plain decimal
     * string. Anything else is kept as a string, unless it is a multi-select value. A field id
     * that getField does not know is skipped, and nothing is set.
     */
    public void addUserFieldToBugEntry(BugEntry be, Object[] out)
    {
        int fieldId =   getInt(out[4]);
        UserField uf = super.mBugManager.getField(fieldId);
        Object value = "";
        
        if (uf != null)
        {
                        
            if (uf.mType == 5) // date field
            {
                if (out[6] != null)
                {
                    // For example, a date exactly at the epoch is stored as the string "0". A
                    // missing date becomes an empty string.
                    value = "" + getUtilDate(out[6]).getTime();
                }
                else
                {
                    value = "";
                }
            }
            else if (uf.mType == 4) // number field
            {
                if (out[7] == null)
                {
                    value = "";
                }
                else
                {
                    // Going through BigDecimal avoids exponent notation. For example, a value
                    // whose toString is "1.5E+3" becomes "1500".
                    BigDecimal bd = new BigDecimal(out[7].toString());
                    value = bd.toPlainString();
                }
            }
            else
            {
                value = "" + getNullableString(out[5]);
                // Multi-select values are stored as "MS,<fieldId>,<count>" followed by one line
                // per value. For example, "MS,12,2\nred\nblue\n" splits on commas and newlines
                // into MS, 12, 2, red and blue, and gives the Vector [red, blue].
                if (uf.mMultiSelect && value.toString().startsWith("MS,"))
                {
                    StringTokenizer st = new StringTokenizer(value.toString(),",\n");
                    st.nextToken(); // MS
                    // The field id token is read only to move on to the count.
                    Integer id = new Integer(st.nextToken());
                    int len = new Integer(st.nextToken()).intValue();
                    Vector values = new Vector();
                    for (int j = 0; j < len;j++)
                    {
                        values.addElement(st.nextToken());
                    }
                    value = values;
                }
            }

            be.setUserField(new Integer(fieldId),
                            value,
                            super.mBugManager.mContextId);
        }
    }
    
    /**
     * This is the bug-level counterpart of addUserFieldToBugEntry. It reads every value column one
     * slot to the left (string 4, date 5, number 6) and applies the same date, number and
     * multi-select conversions. Fields marked mCumulative are never set on the bug, and unknown
     * field ids are skipped.
     */
    public void addUserFieldToBug(BugStruct bs, Object[] out)
    {
        int fieldId =   getInt(out[3]);
        
        UserField uf = super.mBugManager.getField(fieldId);
        
        Object value = "";

        if (uf != null && uf.mType == 5) // date field
        {
            // convert date to a millisecond string
            java.util.Date dt = getUtilDate(out[5]);
            if (dt == null)
            {
                value = "";
            }
            else
            {
                value = "" + dt.getTime();
            }
        }
        else if (uf != null && uf.mType == 4) // number field
        {
            value = "";
            if (out[6] != null)
            {
                BigDecimal bd = new BigDecimal(out[6].toString());
                value = bd.toPlainString();
            }
        }
        else if (uf != null)
        {
            value = "" + getNullableString(out[4]);
            if (uf.mMultiSelect && value.toString().startsWith("MS,"))
            {
                StringTokenizer st = new StringTokenizer(value.toString(),",\n");
                st.nextToken(); // MS
                Integer id = new Integer(st.nextToken());
                int len = new Integer(st.nextToken()).intValue();
                Vector values = new Vector();
                for (int j = 0; j < len;j++)
                {
                    values.addElement(st.nextToken());
                }
                value = values;
            }
        }
        if (uf != null && !uf.mCumulative)
        {
            bs.setUserField(new Integer(fieldId),
                            value);
        }
    }
    /**
     * Fills in the history and user fields of a bug whose main row is already loaded. Both
     * user-field queries filter on bug id and context, and entries come back in the order the
     * query returns them. For each entry, every entry user-field row is scanned and matched on
     * entry id, so the work grows with entries times user-field rows.
     */
    public void populateRemainingBsInfo(BugStruct bs) throws Exception
    {
        Object out[] = null;
        Connection conn = getConnection();
        // Set table methods connection
        mBugStructEntryTable.setConnection(conn);
        mBugUserFieldEntryTable.setConnection(conn);

        // get user fields for entries
        Vector vUserEntry = mBugUserFieldEntryTable.multiSelect("FBT_STRUCT_ID",
                                               new Long(bs.mId),
                                               "CONTEXT_ID",
                                                new Integer(super.mBugManager.mContextId));
        // get bug entries
        int beId;
        Vector vEntry = mBugStructEntryTable.multiSelect("FBT_STRUCT_ID",
                                               new Long(bs.mId),
                                               "CONTEXT_ID",
                                                new Integer(super.mBugManager.mContextId)
                                                ,"FBT_STRUCT_ENTRY_ID");
        for (int e = 0; e < vEntry.size(); e++)
        {
            out = (Object[])vEntry.elementAt(e);
            BugEntry be = getBugEntry(out);
            // beId must be taken before the inner loop, because out is reused for the user-field
            // rows.
            beId = getInt(out[1]);
            for (int ue = 0; ue < vUserEntry.size(); ue++)
            {
                out = (Object[])vUserEntry.elementAt(ue);
                // An entry user-field row stores its entry id in column 3. It is compared against
                // the entry id read from column 1 of the entry row.
                if (getInt(out[3]) == beId)
                {
                    addUserFieldToBugEntry(be,out);
                }
            }
            bs.addBugEntry(be);
        }
        
        // Set table methods connection
        mBugUserFieldTable.setConnection(getConnection());
        
        Vector vUser = mBugUserFieldTable.multiSelect("FBT_STRUCT_ID",
                                               new Long(bs.mId),
                                               "CONTEXT_ID",
                                                new Integer(super.mBugManager.mContextId));
        // Bug user fields are added after the history. A NullPointerException on one row is logged
        // as non-fatal, and the remaining rows are still processed.
        for (int u = 0; u < vUser.size(); u++)
        {
            try
            {
                out = (Object[])vUser.elementAt(u);
                addUserFieldToBug(bs,out);
            }
            catch(java.lang.NullPointerException ex) 
            // logged but not treated as fatal
            {
                ExceptionHandler.addMessage("Not fatal... Pressing on");
                ExceptionHandler.handleException(ex); 
            }
            catch(Exception ex) { ExceptionHandler.handleException(ex); }
        }        
    }

    /**
     * This form loads only live bugs. An archived id is reported as not existing.
     */
    public BugStruct loadBug(long id) throws Exception, SelroriaDataAccessException
    {
        return loadBug(id,false);
    }
    
    /**
     * When no table row exists, the bug is read from its file through BugFileHelper, and a missing
     * file counts as no such bug. A bug that does not exist, or is archived when archived is
     * false, raises an Exception whose message starts "Bug DNE". An SQLException logs its whole
     * chain, closes and clears the shared connection, marks data unavailable and throws
     * SelroriaDataAccessException. Any other failure is logged and null is returned.
     */
    public BugStruct loadBug(long id, boolean archived) throws Exception, SelroriaDataAccessException
    {
        try
        {
            BugStruct bs = null;

            // Set table methods connection
            mBugStructTable.setConnection(getConnection());

            Object out[] = mBugStructTable.select("FBT_STRUCT_ID",
                                               new Long(id),
                                               "CONTEXT_ID",
                                                new Integer(super.mBugManager.mContextId)
                                                );
            if (out == null)
            {
                BugFileHelper bfh = BugFileHelper.getInstance(super.mBugManager);
                try {
                    bs = bfh.loadBug(id);
                }
                catch(FileNotFoundException nf)
                {
                    // means the id doesn't exist
                    bs = null;
                }
                if (bs == null || (bs.mArchived == 1 && !archived))
                {
                    throw new Exception("Bug DNE : " + id);
                }
                return bs;
            }
            // The bug is built with this helper's context id, not one read from the row.
            bs = new BugStruct(super.mBugManager.mContextId);
            bs.mId = id;
            populateBsFromStruct(bs,out);
            if (bs.mArchived == 1 && !archived)
            {
                throw new Exception("Bug DNE : " + id);
            }
        
            populateRemainingBsInfo(bs);
            
            // set elapsedTime
            bs.mElapsedTime = BugManager.getElapsedTime(bs);
            bs.mUniqueProjectId = Project.getUniqueProjectId(bs);
            bs.mSecurityString = MailManager.getSecurityString(bs);
            
            return bs;
        }
        catch(SQLException e)
        {
            SQLException sqlException = e;
            // Walks the chain through getNextException so that every linked SQL error is logged,
            // not only the first.
            do {
                ExceptionHandler.addMessage("Caught sql exception: " + 
                    sqlException.getErrorCode() +
                    ":" + 
                    sqlException.getSQLState());
                ExceptionHandler.handleException(sqlException);
                sqlException = sqlException.getNextException();
            } while(sqlException != null);
            try
            {
                mConnection.close();
            }
            catch(Exception ex) 
            { 
                ExceptionHandler.handleException(ex); 
            }
            mConnection = null;
            setDataAvailable(false);
            throw new SelroriaDataAccessException("Load: Connection Down");
        }
        catch(Exception ex) 
        { 
            // toString puts the class name before the message. For example, "java.lang.Exception:
            // Bug DNE : 5" has the match at index 21, which is why the test is > 0. Not-found
            // errors are rethrown and other errors fall through to return null.
            if (ex.toString().indexOf("Bug DNE") > 0)
            {
                throw ex;
            }
            
            ExceptionHandler.handleException(ex); 
        }
        return null;
    }

    /**
     * Runs only when the dbAlwaysCheckDirtyFlags global property is set. It reads this context's
     * rows with FBT_DIRTY = 1, clears those flags and commits, then reloads each bug through the
     * BugManager. Flags are cleared before the reloads, so a bug whose reload fails is not picked
     * up by the next refresh.
     */
    public void refresh() throws IOException
    {
        try
        {
            Properties props = ContextManager.getGlobalProperties(0);
            if (props.get("dbAlwaysCheckDirtyFlags") == null)
            {
                return;
            }
            
            Connection conn = getConnection();
            mBugStructTable.setConnection(conn);
            
            Vector dirtyList = mBugStructTable.multiSelectFields("CONTEXT_ID",new Integer(super.mBugManager.mContextId),"FBT_DIRTY",new Integer(1),2);
            if (dirtyList != null && dirtyList.size() > 0)
            {
                mBugStructTable.update("FBT_DIRTY",
                    new Integer(0),
                    "FBT_DIRTY",
                    new Integer(1),
                    "CONTEXT_ID",
                    new Integer(super.mBugManager.mContextId));
                conn.commit();
                
                
                for (int c = 0; c < dirtyList.size(); c++)
                {
                    try
                    {
                        Object out[] = (Object[])dirtyList.elementAt(c);
                        // Column 1 of each dirty row is FBT_STRUCT_ID.
                        long id = getLong(out[1]);
                        BugStruct bs = super.mBugManager.loadBug(id,true);
                        // A reloaded bug that is still live replaces the in-memory copy with its
                        // entries cleared. Archived bugs are not added back.
                        if (bs.mArchived == 0)
                        {
                            bs.clearBugEntries();
                            super.mBugManager.addBug(bs);
                        }
                    }
                    catch(Exception ex) { ExceptionHandler.handleException(ex); }
                }
            }
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
    }
    
    /**
     * Returns the archived bugs of this context, each fully loaded. Any error is logged, and the
     * bugs gathered so far are still returned.
     */
    public Vector getArchivedBugs(String repository,String searchId) throws SelroriaDataAccessException
    {
        Vector ret = new Vector();
        // there is only one repository with the database, use the default;
        repository = "1"; 
        
        try
        {
            mBugStructTable.setConnection(getConnection());
            
            Vector archived = mBugStructTable.multiSelect("FBT_ARCHIVED",
                    new Integer(repository),
                    "CONTEXT_ID",
                    new Integer(super.mBugManager.mContextId));
            
            for (int e = 0; e < archived.size(); e++)
            {
                Object out[] = (Object[])archived.elementAt(e);
      
                // searchId is matched as a substring of the id. For example, "12" keeps 12, 112
                // and 1203. A null or empty searchId keeps every row.
                if (searchId != null && searchId.length() > 0)
                {
                    if (out[1].toString().indexOf(searchId) < 0)
                    {
                        continue;
                    }
                }
                long id = Long.parseLong(out[1].toString());
                BugStruct archivedBug = loadBug(id,true);
                if (archivedBug != null)
                {
                    ret.addElement(archivedBug);
                }
            }
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
        return ret;
    }
    
    /**
     * The repository argument is ignored. Any failure, including a bug that does not exist, is
     * logged and gives null.
     */
    public BugStruct getArchivedBug(long id,String repository) throws SelroriaDataAccessException
    {
        try
        {
            return loadBug(id,true);
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
        return null;
    }

    /**
     * Sets FBT_ARCHIVED to 1 and commits, then deletes the context file named "b" + id + ".bug"
     * (for id 42, "b42.bug"). An SQLException becomes SelroriaDataAccessException. Other failures
     * are logged and the method returns normally.
     */
    public void archiveBug(long id) throws SelroriaDataAccessException
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            conn.setAutoCommit(false);
            
            mBugStructTable.setConnection(conn);
            mBugStructTable.update("FBT_ARCHIVED",
                new Integer(1),
                "FBT_STRUCT_ID",
                new Long(id),
                "CONTEXT_ID",
                new Integer(super.mBugManager.mContextId));
            conn.commit();

            ContextManager.getInstance().getContext(super.mContextId).deleteFile("b" + id + ".bug");
        }
        catch(SQLException sqlException)
        {
            ExceptionHandler.handleException(sqlException); 
            // the lost connection MUST be caught
            throw new SelroriaDataAccessException("Archive: Connection Down");
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
    }
    
    /**
     * Sets only FBT_ARCHIVED back to 0. The .bug file deleted by archiveBug is not recreated here.
     */
    public void unarchiveBug(long id,String repository) throws SelroriaDataAccessException
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            conn.setAutoCommit(false);
            
            mBugStructTable.setConnection(conn);
            mBugStructTable.update("FBT_ARCHIVED",
                new Integer(0),
                "FBT_STRUCT_ID",
                new Long(id),
                "CONTEXT_ID",
                new Integer(super.mBugManager.mContextId));
            conn.commit();
        }
        catch(SQLException sqlException)
        {
            ExceptionHandler.handleException(sqlException); 
            // the lost connection MUST be caught
            throw new SelroriaDataAccessException("Archive: Connection Down");
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
    }

    public void moveToRepository(long id, String fromRepository, String toRepository) throws SelroriaDataAccessException
    {
        
    }

    /**
     * Removes the bug and its entry and user-field rows in one transaction. It does not check
     * FBT_ARCHIVED, so it deletes any bug id in this context.
     */
    public void deleteArchivedBug(long id,String repository) throws SelroriaDataAccessException
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            conn.setAutoCommit(false);
            
            setTableConnections(conn);
            // The FBT_BUG_STRUCT row is removed together with the rows in the entry and user
            // field tables keyed by this id.
            mBugStructTable.deleteFieldData("FBT_STRUCT_ID",
                new Long(id),
                "CONTEXT_ID",
                new Integer(super.mBugManager.mContextId));
            mBugStructEntryTable.deleteFieldData("FBT_STRUCT_ID",new Long(id),"CONTEXT_ID",new Integer(super.mBugManager.mContextId));
            mBugUserFieldTable.deleteFieldData("FBT_STRUCT_ID",new Long(id),"CONTEXT_ID",new Integer(super.mBugManager.mContextId));
            mBugUserFieldEntryTable.deleteFieldData("FBT_STRUCT_ID",new Long(id),"CONTEXT_ID",new Integer(super.mBugManager.mContextId));
            conn.commit();
        }
        catch(SQLException sqlException)
        {
            ExceptionHandler.handleException(sqlException); 
            // the lost connection MUST be caught
            throw new SelroriaDataAccessException("Archive: Connection Down");
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
    }
    
    /**
     * Text over 255 characters is logged in full and replaced by its first 200 characters plus a
     * 32-character marker. For example, a 300-character note is stored as 232 characters, which
     * stays within the 255 limit. Null and short values are returned unchanged.
     */
    public String truncateIfNecessary(String info, String in)
    {
        if (in != null && in.length() > 255)
        {
            ExceptionHandler.addMessage("\nTruncated " + info + " : " + in + "\n");
            return in.substring(0,200) + " .. (truncated to exception log)";
        }
        else
        {
            return in;
        }
    }
    
    public void setBugId(long id) throws IOException
    {
        
    }

    /**
     * Returns the highest FBT_STRUCT_ID below Project.UNIQUE_ID_MODULUS for this context without
     * reserving anything. It returns -99 when the query fails.
     */
    public long getBugIdNoIncrement() throws IOException
    {
        try
        {
            return mBugStructTable.selectMaxLessThan("FBT_STRUCT_ID",Project.UNIQUE_ID_MODULUS,new Integer(super.mContextId),"BugCount");
        }
        catch(Exception ex) { ExceptionHandler.handleException(ex); }
        return -99;
    }
    
    /**
     * Writes a bug as a full replacement inside one transaction. It assigns an id if needed,
     * deletes any existing rows for that id, then inserts the bug row, its user fields, each
     * history entry and each entry's user fields. A non-SQL exception is rolled back and logged
     * but not rethrown, so the caller sees a normal return.
     */
    public void storeBug(BugStruct bs) throws SelroriaDataAccessException
    {
        Connection conn = null;
        Integer contextId = new Integer(super.mBugManager.mContextId);
        try
        {
            conn = getConnection();
            conn.setAutoCommit(false);
            
            // Search for data for this contextId
            Object out[];

            // Set table methods connection
            setTableConnections(conn);
        
            int archived = bs.mArchived;
            // A negative id marks a new bug. A project with mUniqueId set supplies the next id
            // itself. Otherwise the id is one above the current maximum below the modulus, so with
            // a maximum of 57 the bug gets 58.
            if (bs.mId < 0)
            {
                // we're going to have to get a new id
                Project proj = super.mBugManager.getProject(bs.mProject);
                if (proj != null && proj.mUniqueId)
                {
                    bs.mId = proj.getNextId();
                }
                else
                {
                    bs.mId = mBugStructTable.selectMaxLessThan("FBT_STRUCT_ID",Project.UNIQUE_ID_MODULUS,contextId,"BugCount");
                    bs.mId++;
                }
            }
            else
            {
                // If a row for this id exists, every row of the bug in all four tables is deleted
                // before reinserting. An id with no row, for example a bug held only in a file, is
                // simply inserted.
                out = mBugStructTable.select("FBT_STRUCT_ID",
                                               new Long(bs.mId),
                                               "CONTEXT_ID",
                                                contextId
                                                );
                // id exists, clear the bug
                if (out != null)
                {
                    mBugStructTable.deleteFieldData("FBT_STRUCT_ID",new Long(bs.mId),"CONTEXT_ID",contextId);
                    mBugStructEntryTable.deleteFieldData("FBT_STRUCT_ID",new Long(bs.mId),"CONTEXT_ID",contextId);
                    mBugUserFieldTable.deleteFieldData("FBT_STRUCT_ID",new Long(bs.mId),"CONTEXT_ID",contextId);
                    mBugUserFieldEntryTable.deleteFieldData("FBT_STRUCT_ID",new Long(bs.mId),"CONTEXT_ID",contextId);
                }
            }
            
            // Each array is sized to its table's column count and reused for every row in the
            // loops below. This works because every slot is reassigned before each insert.
            Object BST_in[] = new Object[mBugStructTable.getFieldNames().length];
            Object BUFT_in[] = new Object[mBugUserFieldTable.getFieldNames().length];
            Object BSET_in[] = new Object[mBugStructEntryTable.getFieldNames().length];
            Object BUFET_in[] = new Object[mBugUserFieldEntryTable.getFieldNames().length];
            
            BST_in[0] =             contextId;
            BST_in[1] =             new Long(bs.mId);
            // Only the subject, entry descriptions and string user values go through
            // convertMicrosoftExtendedChars. The other text columns are stored as they are.
            BST_in[2] =             CheckMail.convertMicrosoftExtendedChars(bs.mSubject);
            BST_in[3] =             bs.mCurrentAssignedTo;
            BST_in[4] =             bs.mCurrentStatus;
            BST_in[5] =             new Integer(bs.mPriority);
            BST_in[6] =             bs.mProject;
            BST_in[7] =             bs.mArea;
            BST_in[8] =             bs.mEnvironment;
            BST_in[9] =             bs.mVersion;
            BST_in[10] =            bs.mEnteredBy;
            BST_in[11] =            bs.mNotifyList;
            BST_in[12] =            new Long(bs.mParent);
            BST_in[13] =            getSqlDate(bs.mRequestedDueDate,13,bs);
            BST_in[14] =            getSqlDate(bs.mActualCompletionDate,14,bs);
            BST_in[15] =            new Double(bs.mEstimatedHours);
            BST_in[16] =            new Double(bs.mActualHours);
            BST_in[17] =            new Double(bs.mPercentComplete);
            BST_in[18] =            new Integer(archived);
            // FBT_DIRTY is always written as 0, so a stored bug is not picked up by refresh until
            // the flag is set again.
            BST_in[19] =            new Integer(0);
            
            mBugStructTable.insert(mDriver,BST_in);
            
            // one row per user field key/value pair
            if (bs.mUserFields != null && bs.mUserFields.size() > 0)
            {
                // User-field row ids continue from the highest FBT_USER_FIELD_ID in this context
                // and rise by one per row.
                int userEntryId = mBugUserFieldTable.selectMax("FBT_USER_FIELD_ID",new Integer(super.mBugManager.mContextId),"FCount");
                userEntryId++;

                for (Enumeration e = bs.mUserFields.keys();e.hasMoreElements();)
                {
                    Integer fieldId = (Integer)e.nextElement();
                    Object value = bs.mUserFields.get(fieldId);
                    
                    BUFT_in[0] =             contextId;
                    BUFT_in[1] =             new Long(userEntryId);
                    BUFT_in[2] =             new Long(bs.mId);
                    BUFT_in[3] =             fieldId;
                    if (value instanceof String)
                    {
                        value = CheckMail.convertMicrosoftExtendedChars((String)value);
                    }
                    else if (value instanceof Vector)
                    {
                        // Encodes a multi-select Vector in the format the addUserField methods
                        // parse back. For example, field 12 with [red, blue] becomes
                        // "MS,12,2\nred\nblue\n".
                        Vector v = (Vector)value;
                        String str = "MS," + fieldId + "," + v.size() + "\n";
                        for (int f = 0; f < v.size();f++)
                        {
                            str += v.elementAt(f) + "\n";
                        }
                        value = str;
                    }
                    BUFT_in[4] =             value;
                    BUFT_in[5] =             null;
                    BUFT_in[6] =             null;
                    
                    // For date fields, the string is parsed as epoch milliseconds. For number
                    // fields, it is parsed as a Double. If parsing fails, the error is logged and
                    // the row is still inserted, with the typed column left null and the string
                    // kept.
                    try
                    {
                        UserField uf = super.mBugManager.getField(fieldId.intValue());
        
                        if (uf != null && uf.mType == 5 && value != null && value.toString().length() > 0)
                        {
                            long test = new Long(value.toString()).longValue();
                            Date javaUtilDate = new Date(test);   
                            BUFT_in[5] =             getSqlDate(javaUtilDate,100 + uf.mId,bs);
                        }
                        else if (uf != null && uf.mType == 4 && value != null && value.toString().length() > 0)
                        {
                            BUFT_in[6] =             Double.valueOf(value.toString());
                        }
                    }
                    catch(Exception ex) 
                    { 
                        ExceptionHandler.handleException(ex); 
                        System.err.println("[mId]: " + bs.mId);
                    }

                    mBugUserFieldTable.insert(mDriver,BUFT_in);
                    
                    userEntryId++;
                }
            }
        
            // select max id for bug entry from this context
            int entryId = mBugStructEntryTable.selectMax("FBT_STRUCT_ENTRY_ID",new Integer(super.mBugManager.mContextId),null);
            entryId++;
            int structEntryUserId = mBugUserFieldEntryTable.selectMax("FBT_USER_FIELD_ENTRY_ID",new Integer(super.mBugManager.mContextId),null);
            structEntryUserId++;

            for (int c = 0; c < bs.mBugHistory.size(); c++)
            {
                BugEntry be = (BugEntry)bs.mBugHistory.elementAt(c);
                
                BSET_in[0] =            contextId;
                BSET_in[1] =            new Long(entryId);
                BSET_in[2] =            new Long(bs.mId);
                
                BSET_in[3] =             be.mWho;
                BSET_in[4] =            getSqlDate(be.mWhen,4,bs);
                BSET_in[5] =             be.mStatus;
                BSET_in[6] =             be.mAssignedTo;
                BSET_in[7] =             (CheckMail.convertMicrosoftExtendedChars(be.mDescription));
                BSET_in[8] =             be.mSubject;
                BSET_in[9] =             be.mPriority;
                BSET_in[10] =             be.mProject;
                BSET_in[11] =             be.mArea;
                BSET_in[12] =             be.mEnvironment;
                BSET_in[13] =             be.mVersion;
                BSET_in[14] =             be.mNotifyList;
                BSET_in[15] =             be.mParent;
                
                BSET_in[16] =             getSqlDate(be.mRequestedDueDate,16,bs);
                BSET_in[17] =             getSqlDate(be.mActualCompletionDate,17,bs);
                BSET_in[18] =             be.mEstimatedHours;
                BSET_in[19] =             be.mActualHours;
                BSET_in[20] =             be.mPercentComplete;
                // Attachments and notes are labelled with the bug id and entry index for the log,
                // for example "42[Entry3]".
                BSET_in[21] =             truncateIfNecessary("" + bs.mId + "[Entry" + c + "]",be.mAttachments);
                BSET_in[22] =             truncateIfNecessary("" + bs.mId + "[Entry" + c + "]",be.mNotes);
            
            
                mBugStructEntryTable.insert(mDriver,BSET_in);
                
                if (be.mUserFields != null)
                {
                    for (Enumeration e = be.mUserFields.keys();e.hasMoreElements();)
                    {
                        Integer fieldId = (Integer)e.nextElement();
                        Object value = be.mUserFields.get(fieldId);
                        
                        BUFET_in[0] =             contextId;
                        BUFET_in[1] =             new Long(structEntryUserId);
                        BUFET_in[2] =             new Long(bs.mId);
                        // The user-field row refers to entryId before it is incremented, which
                        // ties it to the entry row just inserted.
                        BUFET_in[3] =             new Long(entryId);
                        BUFET_in[4] =             fieldId;
                        if (value instanceof String)
                        {
                            value = CheckMail.convertMicrosoftExtendedChars((String)value);
                        }
                        else if (value instanceof Vector)
                        {
                            Vector v = (Vector)value;
                            String str = "MS," + fieldId + "," + v.size() + "\n";
                            for (int f = 0; f < v.size();f++)
                            {
                                str += v.elementAt(f) + "\n";
                            }
                            value = str;
                        }                        
                        BUFET_in[5] =             value;
                        BUFET_in[6] =             null;
                        BUFET_in[7] =             null;
                        try
                        {
                            UserField uf = super.mBugManager.getField(fieldId.intValue());
            
                            if (uf != null && uf.mType == 5 && value != null && value.toString().length() > 0)
                            {
                                long test = new Long(value.toString()).longValue();
                                Date javaUtilDate = new Date(test);  
                                // dates far in the past are dropped for SQL Server
                                if (javaUtilDate.getYear() <= -200 && mDriver.indexOf("sqlserver") >= 0)
                                {
                                    ExceptionHandler.addMessage("\nRemoving invalid date '" + javaUtilDate + "' [" + value + "] in Issue Id :" + bs.mId + "\n");
                                }
                                else
                                {
                                    BUFET_in[6] =             getSqlDate(javaUtilDate,100 + uf.mId,bs);
                                }
                            }
                            else if (uf != null && uf.mType == 4 && value != null && value.toString().length() > 0)
                            {
                                BUFET_in[7] =             Double.valueOf(value.toString());
                            }
                        }
                        catch(Exception ex) 
                        { 
                            System.err.println("*******");
                            System.err.println("Value: " + value);
                            if (value != null) System.err.println(value.getClass().getName());
                            ExceptionHandler.handleException(ex); 
                        }
                        
                        mBugUserFieldEntryTable.insert(mDriver,BUFET_in);
                        
                        structEntryUserId++;
                    }
                }

                entryId++;
            }
            
            // All deletes and inserts for one bug are committed together here. On a SQLException
            // they are rolled back, the shared connection is closed and cleared, and the caller
            // gets an SelroriaDataAccessException.
            conn.commit();
        }
        catch(SQLException e)
        {
            SQLException sqlException = e;
            SelroriaDataAccessException adae = new SelroriaDataAccessException("SQLException : " + sqlException.getMessage());
            do {
                ExceptionHandler.addMessage("Problem with issue : " + bs.mId + "\n");
                ExceptionHandler.addMessage("Caught sql exception: " + 
                    sqlException.getErrorCode() +
                    ":" + 
                    sqlException.getSQLState() + "\n");
                ExceptionHandler.handleException(sqlException);
                sqlException = sqlException.getNextException();
            } while(sqlException != null);
            try
            {    
                conn.rollback();
            }
            catch(Exception ex) { ExceptionHandler.handleException(ex); }
            try
            {
                mConnection.close();
            }
            catch(Exception ex) { ExceptionHandler.handleException(ex); }
            mConnection = null;
            // the lost connection MUST be caught
            throw adae;
        }
        catch(Exception ex)
        {
            // A non-SQL failure rolls back whatever was written for this bug. Unlike the
            // SQLException path, it leaves the connection open and does not signal the caller.
            ExceptionHandler.handleException(ex);
            try
            {
                if (conn != null) conn.rollback();
            }
            catch(Exception ex2) { ExceptionHandler.handleException(ex2); }
        }
    }
    
    /**
     * Deletes every bug row of this context from all four tables in one commit, then deletes each
     * bug-named entry in the context's zip. Exceptions propagate to the caller with no rollback.
     */
    public void deleteBugData() throws Exception
    {
        Connection conn = getConnection();
        conn.setAutoCommit(false);
        setTableConnections(conn);
        mBugStructTable.deleteAllData(super.mContextId);
        mBugStructEntryTable.deleteAllData(super.mContextId);
        mBugUserFieldTable.deleteAllData(super.mContextId);
        mBugUserFieldEntryTable.deleteAllData(super.mContextId);
        conn.commit();
        
        // remove bug files held in the context's zip
        Context context = ContextManager.getInstance().getContext(super.mBugManager.mContextId);
        if (context.mZipReader != null)
        {
            Enumeration e = context.mZipReader.getAllZipEntries();
            while (e.hasMoreElements())
            {
                ZipEntry ze = (ZipEntry)e.nextElement();
                if (BugFileHelper.isBugName(ze.getName()))
                {
                    ContextManager.getInstance().getContext(super.mContextId).deleteFile(ze.getName());
                }
            }
        }    
    }
    
    /**
     * Records the program file names under "files" in the request, then runs the same database
     * backup as backupData.
     */
    public  void backupAll(String dirname, Request req) throws Exception
    {
        Vector v = new Vector();
        v.addElement(ServerConstants.JARFILENAME);
        v.addElement("FastBugTrack.exe");
        v.addElement("Fit.exe");
        v.addElement("FastBugTrack");
        v.addElement("Fit");
        v.addElement("FastBugTrack.ico");
        v.addElement("FastBugTrack.lax");
        v.addElement("Fit.lax");
        v.addElement("lax.jar");
        v.addElement("License.txt");
        req.mCurrent.put("files",v);
        backupDatabase(req,dirname);
    }
    public void backupData(String dirname, Request req) throws Exception
    {
        backupDatabase(req,dirname);
    }
    
    /**
     * Drives a database backup through AdminDatabase. It sets the backup directory, the
     * migrateBack flag and the page name, and removes the backupAll and backupData keys before
     * process runs.
     */
    public  void backupDatabase(Request req,String dirname) throws Exception
    {
        // To backup the database invoke the migrate code
        req.mCurrent.put("backupDir",dirname);
        req.mCurrent.put("migrateBack","1");
        req.mCurrent.put("page","selroria.db.AdminDatabase");
        req.mCurrent.remove("backupAll");
        req.mCurrent.remove("backupData");
        AdminDatabase admin = new  AdminDatabase();
        admin.process(req);
    }    
    
    /**
     * Copies the files in the bug directory accepted by DatabaseExtraFileFilter into dirname,
     * creating that directory first if needed. File.list returns null when the bug directory
     * cannot be listed, and then nothing is copied. Only regular files are passed to backupFile.
     */
    public  static void backupDatabaseExtraFiles(int contextId, String dirname) throws Exception
    {
        // First copy the raw files
        File backupDir = new File(dirname);
        backupDir.mkdir();
        String bugDir = ContextManager.getBugManager(contextId).getBugDirectory();
        
        File dir = new File(bugDir);
        String[] fileList = dir.list(new DatabaseExtraFileFilter());
        if (fileList == null)
        {
            return;
        }
        for (int c = 0; c < fileList.length; c++)
        {
            File f = new File(bugDir,fileList[c]);
            if (f.isFile())
            {
                ContextManager.getBugManager(contextId).backupFile(backupDir,f);
            }
        }
    }
}
