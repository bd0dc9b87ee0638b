/*
 * Shows the form for creating or editing a project and, when the request carries "save", stores
 * the submitted values. On save it takes the stored project when an id is given (otherwise a fresh
 * one) and fills a snapshot Project from the form and custom fields. It then gives a new project
 * an id, merges the snapshot with Project.update, stores and registers the project, reads
 * attachments and re-runs the handler chain to show ProjectDetail. Without "save" it fills page
 * headers, breadcrumb, "proj." fields, custom field rows and attachments. Unless a step returns
 * early, both paths finish by setting the calendar date format.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.util.Date;

public class NewProject implements Action
{
    public void process( Request req )
    {
      if ( TestCaseManager.checkNoAccess( req, true ) ) return;

      if ( req.mCurrent.get("save") != null ) {
        try{
          /** check num attachment prompts allowed, and break out if out of range */
          int prompts = 0;
          try{
            // If the attachment prompt count is rejected by a thrown exception, process returns at
            // once, setting no page and no date format.
            prompts = SubmitBug.checkAttachmentPrompts( req, ContextManager.getGlobalProperties(req) );
          } catch( Exception ex ){
            return;
          }

          TestCaseManager tcm = TestCaseManager.getInstance( req );
          Project root = new Project();
          // A present, non-empty id means editing, so root becomes the stored project; otherwise
          // root stays a new Project whose mId is -1.
          if ( req.mCurrent.get("id") != null && req.mCurrent.get("id").toString().length() > 0 ){
            root = tcm.getProject( Integer.parseInt( (String)req.getAttribute("id") ) );
          }

          // newProject is never stored as a project itself; it carries only this request's values
          // and becomes the history entry appended by root.update.
          Project newProject = new Project();
          newProject.mProjectName = (String)req.mCurrent.get("projectName");
          newProject.mCreateDate = new Date();
          newProject.mCreatedBy = (String)req.mLongTerm.get("login");

          /** handle user fields */
          CustomField.getCustomFieldsFromRequest( req, root, newProject );

          // Only a new root still has the default id -1, so only it gets a generated id, before it
          // is stored.
          if ( root.mId < 0 ) root.mId = (int) TestCaseManager.getInstance( req ).getGenericId( "FTSCount" );
          root.update( req, newProject );

          // The project is stored and registered before attachments are read, so the attachments
          // can refer to root.mId, and an attachment failure leaves the project already saved.
          tcm.storeObject( root );

          tcm.addProject( root );

          /** handle file attachments */
          String errorMessage = "";
          try{
            // get any attachments from the form
            EditModule.readAttachments( req, tcm, root.mId, prompts, errorMessage );
          } catch( Exception ex ){
            ExceptionHandler.handleException( ex );
            req.mCurrent.put( "errorMessage", ex.getMessage() );
            req.mCurrent.put( "page", "com.other.error" );
            return;
          }

          // Changing page and id and re-running the chain renders the saved project's detail page
          // within this same request.
          req.mCurrent.put("page","selroria.fts.ProjectDetail");
          req.mCurrent.put("id",""+root.mId);
          // display the project detail page
          HttpHandler.getInstance().processChain( req );
        }
        catch( Exception e ) { ExceptionHandler.handleException( e ); }
      } else {
        // These headers describe a new project and are overwritten below when an id is present.
        req.mCurrent.put( "pageHeader", "<SUB sFTSNewProject>" );
        req.mCurrent.put( "crumbLocation", "&gt; <SUB sFTSNewProject>" );
        Project p = new Project();
        req.mCurrent.put( "breadCrumb", Util.getBread( -1, req, "&gt; <SUB sFTSNewProject>" ) );

        if ( req.mCurrent.get("id") != null ) {
          req.mCurrent.put( "crumbLocation", "&gt; <SUB sFTSEditProject>" );
          req.mCurrent.put( "pageHeader", "<SUB sFTSEditProject>" );
          // A non-numeric id throws NumberFormatException out of process.
          int id = Integer.parseInt( (String) req.mCurrent.get("id") );
          p = TestCaseManager.getInstance( req ).getProject( id );
          req.mCurrent.put( "breadCrumb", Util.getBread( p.mId, req, "&gt; <SUB sFTSEditProject>" ) );
          if ( p != null )
            HttpHandler.populateObject( req.mCurrent, "proj.", p, null );
        }

        // With no id, p is an empty Project, so blank custom rows and attachment controls are
        // rendered.
        req.mCurrent.put( "customFields", CustomField.getCustomRows( req, p, false, null ) );
        EditModule.renderAttachments( req, p, false );
      }

      UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
      req.mCurrent.put( "calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern() );

    }

}
