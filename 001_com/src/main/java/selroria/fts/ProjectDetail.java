/*
 * Renders the detail page for one project chosen by the id request value. After the access check
 * it loads the project, sets test-set options and the "proj." fields, and builds either a module
 * table or a one-cell empty note. It adds buttons that depend on the test-spec type string: delete
 * only for ADMIN, and new, copy and edit modules for every type except TESTER and READONLY.
 * getModTable is a static helper that builds the module table with either check-box or reorder
 * controls per row, filtered by the active test set. escapeHtml protects module descriptions in
 * that table.
 */
package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Vector;

public class ProjectDetail implements Action
{
    public void process( Request req )
    {
      if ( TestCaseManager.checkNoAccess( req ) ) return;

      // id must be present and numeric, or NumberFormatException is thrown.
      int id = Integer.parseInt( (String) req.mCurrent.get("id") );

      TestCaseManager tcm = TestCaseManager.getInstance( req );
      Project proj = tcm.getProject( id );

      TestRun.populateTestSetOptions( req, id, "sFTSProject" );

      HttpHandler.populateObject( req.mCurrent, "proj.", proj, null );

      // The stored module id strings are resolved to Module objects here.
      Vector mods = tcm.getModules( proj.mModules );

      if ( mods.size() > 0 ) {
        String modTable = getModTable( req, id, mods );
        req.mCurrent.put( "modTable", modTable.toString() );
      } else {
        req.mCurrent.put( "modTable", getEmptyDetailTable( "<SUB sFTSNoModulesForProject>" ) );
      }
      // The breadcrumb goes into mLongTerm, unlike the other page values put into mCurrent.
      req.mLongTerm.put( "breadCrumb", Util.getBread( id, req ) );

      // A document can only be generated once the project has at least one module.
      if ( proj.mModules != null && proj.mModules.size() > 0 )
        req.mCurrent.put( "documentButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.GenerateDocument&id=" + proj.mId +"&type=project'\" value=\"<SUB sFTSGenerateDocument>\">" );

      String type = TestCaseManager.getTestSpecType( req );
      if ( "ADMIN".equals(type) )
        req.mCurrent.put( "deleteButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.DeleteTestCase&id=" + proj.mId + "&type=project'\" value=\"<SUB sFTSDeleteProject>\">" );

      // A null type is neither TESTER nor READONLY, so it also gets these buttons.
      if ( !( "TESTER".equals(type) || "READONLY".equals(type)) ) {
        req.mCurrent.put( "newModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditModule&projectId=<SUB id>'\" value=\"<SUB sFTSNewModule>\">" );
        // The copy button appears only when there are modules to copy.
        if ( !proj.mModules.isEmpty() ) req.mCurrent.put( "copyModuleButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.CopySource&parentId=<SUB id>&copyModule=1'\" value=\"<SUB sFTSCopyModules>\">" );
        req.mCurrent.put( "editButton", "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.NewProject&id=<SUB proj.mId>'\" value=\"<SUB sFTSEditProject>\">" );
      }

      req.mCurrent.put( "customFields", CustomField.getCustomRows( req, proj, true, null ) );
      EditModule.renderAttachments( req, proj, true );

    } // process


    /**
     * Defaults to reorder controls rather than check boxes.
     */
    public static String getModTable( Request req, int id, Vector mods ){
      return getModTable( req, id, mods, false );
    }


    public static String getModTable( Request req, int id, Vector mods, boolean select )
    {
      TestCaseManager tcm = TestCaseManager.getInstance( req );

      StringBuffer modTable = new StringBuffer( "<table class=info border=0 cellspacing=0 width=100%>" );
      // add header
      modTable.append( "<tr  class=ftsHeader style='text-align: left'><th>&nbsp;</th><th><SUB sFTSId></th><th><SUB sFTSModuleName></th></tr>" );

      // The test run comes from the long-term map, so it carries over from earlier requests.
      TestRun tr = (TestRun) req.mLongTerm.get( "testrun" );
      String reorderFrom = (String) req.getAttribute( "REORDER_FROM" );

      for ( int c = 0; c < mods.size(); c++ )
      {
        // if a test set is chosen, only display modules that are in that test set
        Module mod = (Module) mods.elementAt( c );

        // A module is listed when there is no test run, the test-set view is inactive, or the
        // run's test set holds that module.
        if ( tr == null || !TestSetOptions.isTestSetViewActive( req ) || tr.belongsToTestSet( req, mod.mId ) ) {

          String options = "";
          if ( select ) {
            options = ModuleDetail.getCheckString( req, mod.mId );
          } else {
            options = ModuleDetail.getReorderString( id, mod.mId );
          }

          String reorderAnchor = "";
          // reorderFrom is matched against the list index c; "2" names the third module's link
          // newPos so the page can jump to it.
          if ( reorderFrom.equals( "" + c ) )
            reorderAnchor = " name=\"newPos\"";

          // Striping uses the unfiltered index c, so row classes alternate menurow1 for even c and
          // menurow2 for odd c even when filtered rows are skipped. The link shows the public id,
          // and the description is escaped so its markup shows literally.
          modTable.append( "<tr class=menurow" + ( 1 + c % 2 ) + ">" + "<td width=1%>" + options + "</td>" + "<td width=1%><A" + reorderAnchor + " HREF=\"<SUB URLADD>&page=selroria.fts.ModuleDetail&id=" + mod.mId + "\">" + tcm.getPublicId( mod.mId ) + "</a></td><td>" + escapeHtml( mod.mShortDesc ) + "</td></tr>" );
        }
      }
      modTable.append( "</table>" );
      return modTable.toString();
    }


    /**
     * Replaces the five HTML-special characters with entities, for example a<b becomes a&lt;b;
     * null stays null.
     */
    private static String escapeHtml( String s ) {
      if ( s == null ) return null;
      // The buffer starts at the input length and grows as entities lengthen it.
      StringBuffer sb = new StringBuffer( s.length() );
      for ( int i = 0; i < s.length(); i++ ) {
        char ch = s.charAt( i );
        switch ( ch ) {
          case '&': sb.append( "&amp;" ); break;
          case '<': sb.append( "&lt;" ); break;
          case '>': sb.append( "&gt;" ); break;
          case '"': sb.append( "&quot;" ); break;
          case '\'': sb.append( "&#39;" ); break;
          default: sb.append( ch );
        }
      }
      return sb.toString();
    }


    public static String getEmptyDetailTable( String note ) {
      // note is inserted without escaping; the one caller passes a SUB placeholder.
      return "<table class=info border=0 cellspacing=0 width=100%><tr class=menurow1><td>"+ note +"</td></tr></table>";
    }

}
