/*
 * Persists color code definitions per context in the FBT_COLORCODE_DEF table, keyed by id and
 * labelled by the field they apply to. ColorCodeFileHelper supplies the template and is the
 * fallback for entries missing from the database. initData rebuilds the BugManager's color code
 * list from the template and then from every database row of the context. loadColorCode decodes
 * one row into a ColorCodeStruct, while storing and deleting use DatabaseHelper's generic
 * routines. There is one helper per context id, held in a static table.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ColorCodeFileHelper;
import com.other.ColorCodeStruct;
import com.other.ExceptionHandler;
import com.other.IColorCodeStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ColorCodeDatabaseHelper extends DatabaseHelper implements IColorCodeStorageHelper {
    public DatabaseAccessMethods mColorCodeTable ;
    private static Hashtable mInstanceTable = new Hashtable();

    /**
     * Creates new ColorCodeDatabaseHelper
     */
    private ColorCodeDatabaseHelper(BugManager bm) {
        super(bm) ;
        // Column order fixes the result indexes, so out[3] is FBT_COLORCODE_INFO; the third column
        // holds the field name.
        String names[] = { "CONTEXT_ID", "FBT_COLORCODE_ID", "FBT_COLORCODE_FIELD",
                           "FBT_COLORCODE_INFO" } ;
        mColorCodeTable = new DatabaseAccessMethods("FBT_COLORCODE_DEF",names) ;
    }

    /**
     * Returns the cached helper for bm's context id; it is created, and initProps called, only on
     * the first request for that id.
     */
    public static ColorCodeDatabaseHelper getInstance(BugManager bm) {
        Integer i = new Integer(bm.mContextId);
        if ( mInstanceTable.get(i) == null ) { 
            ColorCodeDatabaseHelper instance = new ColorCodeDatabaseHelper(bm);
            mInstanceTable.put(i,instance) ;
            initProps() ;
        }
        return (ColorCodeDatabaseHelper)mInstanceTable.get(i);
    }


    public void setTableConnections(Connection connection) throws Exception {
        mColorCodeTable.setConnection(connection) ;
    } // setTableConnections



    /**
     * Clears the list, adds the template entries, and then adds each database entry. Each entry is
     * loaded in its own try, so one failing row is logged without blocking the others.
     */
    public void initData() throws Exception {
        
        mBugManager.resetColorCodeList() ;

        // Add in the template
        ColorCodeFileHelper rfh = ColorCodeFileHelper.getInstance(mBugManager) ;
        readDataFromTemplate(rfh) ;

        // Get all ColorCodes for this context
        Vector v = mColorCodeTable.multiSelectSingleColumn("FBT_COLORCODE_ID","CONTEXT_ID",
                                                       new Integer(mBugManager.mContextId)) ;
        for ( int c = 0 ; c < v.size() ; c++ ) {
            try {

                Number obj = (Number)v.elementAt(c);
                long id = obj.longValue() ;
                ColorCodeStruct rs = loadColorCode(id) ;
                mBugManager.addColorCode(rs);

            }catch( Exception e ) {ExceptionHandler.handleException(e);}
        }
    } // initData

    /**
     * Returns the color code with colorCodeId in this context, from its database row or else from
     * files. After a logged failure it returns null.
     */
    public ColorCodeStruct loadColorCode(long colorCodeId) throws SelroriaDataAccessException {

        try {
            mColorCodeTable.setConnection(getConnection()) ;
            // Not in the database: fall back to the file version
            Object out[] = mColorCodeTable.select("FBT_COLORCODE_ID",new Long(colorCodeId),
                                     "CONTEXT_ID",new Integer(mBugManager.mContextId));
            if ( out == null ) 
                return ColorCodeFileHelper.getInstance(mBugManager).loadColorCode(colorCodeId) ;

            String info = getNullableString(out[3]);

            ColorCodeStruct rs = new ColorCodeStruct() ;
            // The file name follows the file-storage pattern, so color code 12 gets cc12.ccs.
            rs.mFilename = "cc" + colorCodeId + ".ccs" ;
	
            BufferedReader br = new BufferedReader(new StringReader(info)) ;

            rs.decodeColorCodeInfo(br) ;
            rs.mColorCodeId = colorCodeId ;
            // ColorCodeStruct is built without a context, so the context id is set here from the
            // BugManager.
            rs.mContextId = mBugManager.mContextId ;
            return rs ;
        }catch(SQLException sqlException){
            handleSqlException(sqlException) ;
        }catch(Exception ex){
            ExceptionHandler.handleException(ex) ;
        }
        return null ;
    } // loadColorCode

    /**
     * Stores the encoded entry under its field name and writes back the id that genericStore
     * returns. Data access errors pass through unchanged; any other exception is logged and then
     * rethrown wrapped in a RuntimeException.
     */
    public void storeColorCode(ColorCodeStruct rs ) throws SelroriaDataAccessException {
        try {
            rs.mColorCodeId = genericStore("FBT_COLORCODE_ID",mColorCodeTable,
                                       rs.mColorCodeId,rs.encodeColorCodeInfo(),
                                           rs.mField,"ColorCodeCount") ;
        }catch( SelroriaDataAccessException ex ) {
            throw ex;
        }catch( Exception ex ) {
            ExceptionHandler.handleException(ex);
            throw new RuntimeException(ex);
        }
    }

    public void delete(long id) throws Exception {
        genericDelete(mColorCodeTable,"FBT_COLORCODE_ID",id) ;
    } // delete

    public void deleteColorCodeData() throws Exception {
        Connection conn = getConnection();
        conn.setAutoCommit(false);
        setTableConnections(conn) ;
        // Deletes every color code row of this helper's context and then commits.
        mColorCodeTable.deleteAllData(mContextId);
        conn.commit() ;
    } // deleteColorCodeData



}
