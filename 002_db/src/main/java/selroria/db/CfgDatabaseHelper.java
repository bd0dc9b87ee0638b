/*
 * Stores configuration blocks in the FBT_CFG_DEF table, one row per configuration type and
 * context, and falls back to CfgFileHelper files where the database has no row. There is one
 * helper per context id, kept in a static table and reached through getInstance. Each read or
 * write first binds the table to a connection from getConnection. Writes turn auto-commit off and
 * commit at the end. The server configuration of context 0 is special: it is always read from
 * files, and it is written to both the files and the database.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.CfgFileHelper;
import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.ICfgStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class CfgDatabaseHelper extends DatabaseHelper implements ICfgStorageHelper {

    /**
     * Creates new CfgDatabaseHelper
     */
    private CfgDatabaseHelper(BugManager bm) {
        super(bm);
        // Column order fixes the result indexes, so out[3] is FBT_CFG_INFO, and storeCfg fills
        // fieldvalues_in in this same order.
        String names[] = { "CONTEXT_ID", "FBT_CFG_ID", "FBT_CFG_NAME",
                           "FBT_CFG_INFO", "FBT_CFG_DUPLICATE" } ;
        mCfgTable = new DatabaseAccessMethods("FBT_CFG_DEF",names) ;
    }


    /**
     * Returns the helper cached for bm's context id. The first request for an id creates and
     * caches the helper and calls initProps. Later calls with any BugManager of the same id get
     * that first instance.
     */
    public static CfgDatabaseHelper getInstance(BugManager bm) {
        Integer i = new Integer(bm.mContextId);
        if ( mInstanceTable.get(i) == null ) { 
            CfgDatabaseHelper instance = new CfgDatabaseHelper(bm);
            mInstanceTable.put(i,instance) ;
            initProps() ;
        }
        return (CfgDatabaseHelper)mInstanceTable.get(i);
    }


    public void setTableConnections(Connection connection) throws Exception {
        mCfgTable.setConnection(connection) ;
    } // setTableConnections

    public void initData() throws Exception {
        CfgFileHelper cfh = CfgFileHelper.getInstance(mBugManager);
        cfh.init() ;
    } // initData



    /**
     * Returns h filled with the configuration of cfgType, taken from the database row's text if a
     * row exists and otherwise from files. If no file exists either, h comes back unchanged. A SQL
     * failure drops the connection and throws; other failures are logged and give null.
     */
    public Hashtable loadCfg(String cfgType, Hashtable h) throws SelroriaDataAccessException {

        try{ 
            // Read global first from files
            if ( (cfgType.equals(ConfigInfo.SERVER)) && (mBugManager.mContextId == 0) ) {
                CfgFileHelper cfh = CfgFileHelper.getInstance(mBugManager);
                return cfh.loadCfg(cfgType,h) ;
            }
            mCfgTable.setConnection(getConnection()) ;
            Object out[] = mCfgTable.select("FBT_CFG_NAME",cfgType,
                                            "CONTEXT_ID",new Integer(mBugManager.mContextId));
            // If not found output from DB then read from files
            if ( out != null ) {

                String info = getNullableString(out[3]);
                if ( info != null ) {
                    // Server settings loaded into a Properties object are parsed in
                    // Properties.load format; every other case goes through
                    // ConfigInfo.decodeCfgInfo.
                    if ( (cfgType.equals(ConfigInfo.SERVER)) && (h instanceof Properties)) {
                        Properties props = (Properties)h;
                        props.load(new java.io.StringBufferInputStream(info));
                        return h;
                    }
                    BufferedReader br = new BufferedReader(new StringReader(info)) ;
                    ConfigInfo.decodeCfgInfo(br,h) ;
                }
                return h ;
            }else {
                try {
                    CfgFileHelper cfg = CfgFileHelper.getInstance(mBugManager);
                    return cfg.loadCfg(cfgType,h) ;
                }catch( java.io.FileNotFoundException fnfe){
                    return h;
                }
            }

        }catch(SQLException e){
                          // Walks the chain of SQLExceptions so that each one is printed and
                          // logged, not just the first.
                          SQLException sqlException = e ;
                          do {
                              System.err.println( "Caught sql exception: " + sqlException.getErrorCode() + ":" + 
                                                  sqlException.getSQLState() );
                              ExceptionHandler.handleException(sqlException);
                              sqlException=sqlException.getNextException();
                          } while ( sqlException != null ) ;
                          
                          // The shared connection is closed and cleared, and data is marked
                          // unavailable, before the failure is reported as a
                          // SelroriaDataAccessException.
                          try { 
                              mConnection.close();
                          }catch( Exception ex2 ) { ExceptionHandler.handleException(ex2);}
                          mConnection = null ;
                          setDataAvailable(false);
            
            throw new SelroriaDataAccessException("Cfg Load: Connection Down");
        }catch( Exception ex ) {ExceptionHandler.handleException(ex);}
        return null ;
    }

    /**
     * Writes h as one row for cfgType in this context, replacing any existing row but keeping its
     * id. SQL errors go to handleSqlException; other errors are logged, not thrown.
     */
    public void storeCfg(String cfgType, Hashtable h,char multiSep) throws SelroriaDataAccessException {
        int duplicate = 0 ;

        // Global server config of the base context is also stored to files
        if ( (cfgType.equals(ConfigInfo.SERVER)) && (mBugManager.mContextId == 0)) {
            duplicate = 1 ;
            CfgFileHelper cfh = CfgFileHelper.getInstance(mBugManager);
            cfh.storeCfg(cfgType,h,multiSep);
        }

        Connection conn=null ;
        try { 
            conn = getConnection();
            conn.setAutoCommit(false);
            setTableConnections(conn);
            // Populate fieldvalues object
            Object fieldvalues_in[] = new Object[mCfgTable.getFieldNames().length] ;

            // Looks up the existing id of this type in this context; null means there is no row
            // yet.
            Object obj = mCfgTable.selectSingleColumn("FBT_CFG_ID","FBT_CFG_NAME",
                                         cfgType,"CONTEXT_ID",new Integer(mBugManager.mContextId),
                                         false);
            fieldvalues_in[0] = new Integer(mBugManager.mContextId);
            if ( obj == null ) 
                {
                    // A new row takes one above the context's highest id; for example, a maximum
                    // of 4 gives id 5.
                    int id = mCfgTable.selectMax("FBT_CFG_ID",new Integer(mBugManager.mContextId),null) ;
                    id++ ;
                    fieldvalues_in[1] = new Long(id) ;
                }else {
                    // The old row is deleted and a new one inserted under the same id, both inside
                    // one uncommitted transaction.
                    mCfgTable.deleteFieldData("FBT_CFG_ID",
                                              new Long(obj.toString()),
                                              "CONTEXT_ID",
                                              new Integer(mBugManager.mContextId));

                    fieldvalues_in[1] = new Long(obj.toString()) ;
                }

            fieldvalues_in[2] = cfgType;
            // The hash is turned into text, using multiSep, passed as a one-character string, as
            // its separator.
            String buffer = ConfigInfo.getHashBuffer(h,multiSep+"",false);
            fieldvalues_in[3] = buffer;
            fieldvalues_in[4] = new Integer(duplicate);
            mCfgTable.insert(mDriver,fieldvalues_in);
            conn.commit() ;
        }catch(SQLException sqlException){
            handleSqlException(sqlException,true,true) ;
        }catch(Exception ex){
            ExceptionHandler.handleException(ex) ;
        } // catch
    }


    /**
     * Removes the row for cfgType in this context and commits. It always returns true when it
     * finishes; errors propagate to the caller.
     */
    public boolean deleteCfg(String cfgType) throws Exception {
        Connection conn = getConnection();
        conn.setAutoCommit(false);
        setTableConnections(conn) ;
        mCfgTable.deleteFieldData("FBT_CFG_NAME",cfgType,
                                  "CONTEXT_ID",new Integer(mBugManager.mContextId));
        conn.commit() ;
        return true ;
    } // delete


    public void deleteCfgData() throws Exception {
        Connection conn = getConnection();
        conn.setAutoCommit(false);
        setTableConnections(conn) ;
        // Deletes every configuration row of this helper's context.
        mCfgTable.deleteAllData(mContextId);
        conn.commit() ;
    } // deleteCfgData

        /**
         * Returns the raw FBT_CFG_INFO text of cfgname in this context. It gives an empty string
         * when no row matches or when a non-SQL exception is logged, and null when the column
         * itself is null.
         */
        public String getCfgInfo(String cfgname) throws SelroriaDataAccessException {
          String info = "";
          try {
            mCfgTable.setConnection(getConnection()) ;
            Object out[] = mCfgTable.select("FBT_CFG_NAME",cfgname,
                                                "CONTEXT_ID",new Integer(mBugManager.mContextId));
            if ( out != null )
              info = getNullableString(out[3]);
          }catch(SQLException e){
            handleSqlException(e,true,true);
          }catch( Exception ex ) {ExceptionHandler.handleException(ex);}
          return info;
        }

        /**
         * Replaces only the FBT_CFG_INFO text of the row that matches cfgname in this context,
         * then commits. Errors are handled as in storeCfg.
         */
        public void setCfgInfo(String cfgname,String val) throws SelroriaDataAccessException {
          Connection conn=null ;
          try {
            conn = getConnection();
            conn.setAutoCommit(false);
            setTableConnections(conn);
            // The update matches by name and context id.
            mCfgTable.update("FBT_CFG_INFO",val,
                "FBT_CFG_NAME",cfgname,"CONTEXT_ID",new Integer(mBugManager.mContextId));
            conn.commit() ;
          }catch(SQLException sqlException){
            handleSqlException(sqlException,true,true) ;
          }catch(Exception ex){
            ExceptionHandler.handleException(ex) ;
          } // catch
        }

    public DatabaseAccessMethods mCfgTable ;  // Cfg Table
    /**
     * Maps an Integer context id to that context's helper.
     */
    private static Hashtable mInstanceTable = new Hashtable();

} // Class

// END CfgDatabaseHelper
