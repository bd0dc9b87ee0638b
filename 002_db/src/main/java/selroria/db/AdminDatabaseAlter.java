/*
 * Handles an admin request to read or overwrite the stored text of one named configuration record
 * in the database for the request's context. Sessions without admin rights go to the error page.
 * Otherwise the cfgname attribute picks the record: a "read" flag puts its text into "val", and a
 * "change" flag writes the "val" attribute back through CfgDatabaseHelper. Any exception is logged
 * and shown on the error page.
 */
package selroria.db;

import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Properties;

public class AdminDatabaseAlter {

  public void process(Request r) {
    try {
      // Only the presence of an ADMIN entry in the long-term map is checked, not its value.
      if ( r.mLongTerm.get("ADMIN") == null ) {
        r.mCurrent.put("page","com.other.error") ;
        r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        return ;
      }

      Properties props = ContextManager.getGlobalProperties(r) ;
      Properties baseProps = ContextManager.getGlobalProperties(0) ;

      if ( baseProps.get("EnableDB") != null ) {
        props.put("EnableDB",baseProps.get("EnableDB"));
      }
      String driver = (String)r.mCurrent.get("dbDriver");
      String url = (String)r.mCurrent.get("dbUrl");
      String user = (String)r.mCurrent.get("dbUser");
      String password = (String)r.mCurrent.get("dbPassword");
      BugManager bm = ContextManager.getBugManager(r);
      ConfigInfo ci = ConfigInfo.getInstance(bm.mContextId);

      String cfgname = r.getAttribute("cfgname") ;
      // If both flags are set only the read runs; with neither flag nothing is read or written.
      if ( r.mCurrent.get("read") != null ) 
        {
          ExceptionHandler.appendMessage("AdminDatabaseAlter READ : " + cfgname) ;
          String info = CfgDatabaseHelper.getInstance(bm).getCfgInfo(cfgname) ;
          r.mCurrent.put("val",info) ;
        }else if( r.mCurrent.get("change") != null ) {
          String val = r.getAttribute("val") ;
          CfgDatabaseHelper.getInstance(bm).setCfgInfo(cfgname,val) ;
        }
    }catch( Exception ex ) {
      ExceptionHandler.appendMessage("AdminDatabaseAlter FAILED : " + ex) ;
      r.mCurrent.put("page","com.other.error") ;
      r.mCurrent.put("errorMessage", "AdminDatabaseAlter : " + ex);
    }
  }
}
