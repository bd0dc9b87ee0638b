/*
 * Persists chart definitions per context in the FBT_CHART_DEF table. ChartFileHelper supplies the
 * template and is the fallback for charts missing from the database. initData rebuilds the
 * BugManager's chart list from the template and then from every database row of the context.
 * loadChart decodes one row into a ChartStruct, while storing and deleting go through
 * DatabaseHelper's genericStore and genericDelete. There is one helper per context id, cached in a
 * static table.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ChartFileHelper;
import com.other.ChartStruct;
import com.other.ExceptionHandler;
import com.other.IChartStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ChartDatabaseHelper extends DatabaseHelper implements IChartStorageHelper {
    public DatabaseAccessMethods mChartTable ;
    private static Hashtable mInstanceTable = new Hashtable();

    /**
     * Creates new ChartDatabaseHelper
     */
    private ChartDatabaseHelper(BugManager bm) {
        super(bm);
        // Column order fixes the result indexes, so out[3] is FBT_CHART_INFO.
        String names[] = { "CONTEXT_ID", "FBT_CHART_ID", "FBT_CHART_NAME",
                           "FBT_CHART_INFO" } ;
        mChartTable = new DatabaseAccessMethods("FBT_CHART_DEF",names) ;
    }


    /**
     * Returns the cached helper for bm's context id; it is created, and initProps called, only on
     * the first request for that id.
     */
    public static ChartDatabaseHelper getInstance(BugManager bm) {
        Integer i = new Integer(bm.mContextId);
        if ( mInstanceTable.get(i) == null ) { 
            ChartDatabaseHelper instance = new ChartDatabaseHelper(bm);
            mInstanceTable.put(i,instance) ;
            initProps() ;
        }
        return (ChartDatabaseHelper)mInstanceTable.get(i);
    }


    public void setTableConnections(Connection connection) throws Exception {
        mChartTable.setConnection(connection) ;
    } // setTableConnections

    /**
     * Order matters here. The list is cleared first, and the template charts are added before the
     * database charts. Each database chart is loaded in its own try, so a bad row is logged and
     * skipped without stopping the rest.
     */
    public void initData() throws Exception {
        // Reset the chart list
        mBugManager.resetChartList() ;
        
        // Add in the template
        ChartFileHelper rfh = ChartFileHelper.getInstance(mBugManager) ;
        readDataFromTemplate(rfh) ;

        // Get all charts for this context
        Vector v = mChartTable.multiSelectSingleColumn("FBT_CHART_ID","CONTEXT_ID",
                                                   new Integer(mBugManager.mContextId)) ;
        for ( int c = 0 ; c < v.size() ; c++ ) {
            try {

                Number obj = (Number)v.elementAt(c);
                long id = obj.longValue() ;
                ChartStruct rs = loadChart(id) ;
                mBugManager.addChart(rs);

            }catch( Exception e ) {ExceptionHandler.handleException(e);}
        }
    } // initData

    /**
     * Returns the chart with chartId in this context, from its database row or, if there is none,
     * from files. After a logged exception, or a SQL error passed to handleSqlException, it
     * returns null.
     */
    public ChartStruct loadChart(long chartId) throws SelroriaDataAccessException {

        try {
            mChartTable.setConnection(getConnection()) ;
            // Not in the database: fall back to the file version
            Object out[] = mChartTable.select("FBT_CHART_ID",new Long(chartId),
                             "CONTEXT_ID",new Integer(mBugManager.mContextId));
            if ( out == null ) 
                return ChartFileHelper.getInstance(mBugManager).loadChart(chartId) ;
            String info = getNullableString(out[3]);

            ChartStruct rs = new ChartStruct(mBugManager.mContextId) ;
            // The file name follows the file-storage pattern, so chart 7 gets c7.cs.
            rs.mFilename = "c" + chartId + ".cs" ;
	
            BufferedReader br = new BufferedReader(new StringReader(info)) ;

            rs.decodeChartInfo(br) ;
            rs.mChartId = chartId ;
            return rs ;
        }catch(SQLException sqlException){
            handleSqlException(sqlException) ;
        }catch(Exception ex){
            ExceptionHandler.handleException(ex) ;
        }
        return null ;
    } // loadChart

    public void storeChart(ChartStruct rs ) throws SelroriaDataAccessException {
        try {
            // genericStore writes the encoded chart under its name and returns the id it used,
            // which becomes rs.mChartId.
            rs.mChartId = genericStore("FBT_CHART_ID",mChartTable,
                                            rs.mChartId,rs.encodeChartInfo(),
                                            rs.mChartName,"ChartCount") ;
        }catch( Exception ex ) {
            // Data access failures are rethrown to the caller; any other exception is only logged,
            // and mChartId stays as it was.
            if ( ex instanceof SelroriaDataAccessException ) throw (SelroriaDataAccessException)ex ;
            ExceptionHandler.handleException(ex);
        }
    }

    public void delete(long id) throws Exception {
        genericDelete(mChartTable,"FBT_CHART_ID",id) ;
    } // delete

    public void deleteChartData() throws Exception {
        Connection conn = getConnection();
        conn.setAutoCommit(false);
        setTableConnections(conn) ;
        mChartTable.deleteAllData(mContextId);
        conn.commit() ;
    } // deleteChartData



}
