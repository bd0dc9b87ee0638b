/*
 * Persists dashboard components in the FBT_DASHBOARD_COMPONENT table, which has no context column,
 * so a single helper serves every context. initData rebuilds the DashboardManager's component list
 * from the file template and then from every table row. loadComponent rebuilds each component by
 * reflection from a class name stored in its info text. Components missing from the table are
 * loaded from DashboardComponentFileHelper instead.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.DashboardComponent;
import com.other.DashboardComponentFileHelper;
import com.other.DashboardManager;
import com.other.ExceptionHandler;
import com.other.IDashboardComponentStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class DashboardComponentDatabaseHelper extends DatabaseHelper implements IDashboardComponentStorageHelper {
    public DatabaseAccessMethods mDashboardComponentTable ;
    private static DashboardComponentDatabaseHelper mInstance = null ;

    /**
     * Creates new DashboardComponentDatabaseHelper
     */
    private DashboardComponentDatabaseHelper() {
        // The single helper is always bound to the BugManager of context 0.
        super(ContextManager.getBugManager(0));
        String names[] = { "FBT_DASHBOARD_COMPONENT_ID", "FBT_COMPONENT_INFO" } ;
        mDashboardComponentTable = new DatabaseAccessMethods("FBT_DASHBOARD_COMPONENT",names) ;
    }

    /**
     * The bm argument is ignored; the first call creates the single instance and calls initProps.
     */
    public static DashboardComponentDatabaseHelper getInstance(BugManager bm) {
        if ( mInstance == null ) { 
            mInstance = new DashboardComponentDatabaseHelper();
            initProps() ;
        }

        return mInstance;
    }


    public void setTableConnections(Connection connection) throws Exception {
        mDashboardComponentTable.setConnection(connection) ;
    } // setTableConnections

    public void initData() throws Exception {
        DashboardManager.getInstance().resetDashboardComponents();
        // Add in the template
        DashboardComponentFileHelper rfh = DashboardComponentFileHelper.getInstance(mBugManager) ;
        readDataFromTemplate(rfh) ;

        // Get all dashboard components
        Vector v = mDashboardComponentTable.multiSelectSingleColumn("FBT_DASHBOARD_COMPONENT_ID",null,
                                                       null) ;
        for ( int c = 0 ; c < v.size() ; c++ ) {
            try {

                Number obj = (Number)v.elementAt(c);
                long id = obj.longValue() ;
                DashboardComponent dc = loadComponent(id) ;
                DashboardManager.getInstance().addDashboardComponent(dc);

            }catch( Exception e ) {ExceptionHandler.handleException(e);}
        }
    } // initData

    public DashboardComponent loadComponent(long dcId) throws SelroriaDataAccessException {

        try {
            mDashboardComponentTable.setConnection(getConnection()) ;
            // Not in the database: fall back to the file version
            Object out[] = mDashboardComponentTable.select("FBT_DASHBOARD_COMPONENT_ID",new Long(dcId));
            if ( out == null ) 
                return DashboardComponentFileHelper.getInstance(mBugManager).loadComponent(dcId) ;

            String info = getNullableString(out[1]);

            // First line holds the component class name
            BufferedReader br = new BufferedReader(new StringReader(info)) ;
            // The first line must name a DashboardComponent class with an accessible no-argument
            // constructor; otherwise creation fails, the error is logged and null is returned.
            String className = br.readLine() ;
            Class clz = Class.forName(className);
            DashboardComponent dc = (DashboardComponent)clz.newInstance();
            dc.mId = dcId ;
            // decodeInfo reads the lines that follow the class name.
            dc.decodeInfo(br) ;
            br.close() ;
            return dc ;
        }catch(SQLException sqlException){
            handleSqlException(sqlException) ;
        }catch(Exception ex){
            ExceptionHandler.handleException(ex) ;
        }
        return null ;
    } // loadComponent

    /**
     * Stores the encoded component and writes back the id that genericStoreNoContext returns.
     * Every failure is logged; data access errors are then rethrown, and others are wrapped in a
     * RuntimeException.
     */
    public void storeComponent(DashboardComponent dc ) throws SelroriaDataAccessException {
        try {
            dc.mId = genericStoreNoContext("FBT_DASHBOARD_COMPONENT_ID",mDashboardComponentTable,
                        dc.mId,dc.encodeInfo(),null) ;
        }catch( Exception ex ) {
            ExceptionHandler.handleException(ex);
            if ( ex instanceof SelroriaDataAccessException ) throw (SelroriaDataAccessException)ex ;
            throw new RuntimeException(ex);
        }
    }

    public void delete(long id) throws Exception {
        genericDelete(mDashboardComponentTable,"FBT_DASHBOARD_COMPONENT_ID",id) ;
    } // delete


    public void deleteComponentData() throws Exception {
        Connection conn = getConnection();
        conn.setAutoCommit(false);
        setTableConnections(conn) ;
        // Uses the no-context delete because the table has no CONTEXT_ID column.
        mDashboardComponentTable.deleteAllDataNoContext();
        conn.commit() ;
    } // deleteComponentData



}
