/*
 * Creates or edits a module, including its custom fields and attachments. When the request carries
 * "save", process loads or creates the module, merges the form values, links a new module under
 * its parent project or module, and stores it. It then reads uploaded attachments for the module
 * before chaining to the module detail page. Without "save" it fills the edit form with the
 * header, breadcrumb, existing field values, custom field rows and attachment inputs. The static
 * attachment helpers take any test spec object or id, not only modules.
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

import java.util.Hashtable;

public class EditModule implements Action{
    public void process(Request req) {
        if (TestCaseManager.checkNoAccess(req, true)){
            return;
        }
         if (req.mCurrent.get("save") != null){
            //save
            try{
                //see if we reached maxsize
                int attachmentPrompts = 0;

                // If this check throws, the method returns without saving and without chaining to
                // another page.
                try{
                    attachmentPrompts = SubmitBug.checkAttachmentPrompts(req, ContextManager.getGlobalProperties(req));
                }catch (Exception e){
                    return;
                }

            TestCaseManager tcm = TestCaseManager.getInstance(req);
            Module modifyMe = new Module();
            // An empty or missing "id" means a new module; otherwise the stored module is loaded
            // and edited in place.
            if (req.mCurrent.get("id") != null && req.mCurrent.get("id").toString().length() > 0){
                modifyMe = tcm.getModule(Integer.parseInt((String) req.getAttribute("id")));
            }
            // params carries only the submitted values, and update merges them into modifyMe;
            // creator and create date are filled on every save.
            Module params = new Module();
            params.mShortDesc = (String) req.mCurrent.get("shortDescription");

            params.mCreatedBy = (String) req.getAttribute("login");
            params.mCreateDate = new java.util.Date();

            try{
                CustomField.getCustomFieldsFromRequest(req, modifyMe, params);
            }catch (Exception e){
                req.mCurrent.put("page", "com.other.error");
                req.mCurrent.put("errorMessage", "<center>"+e.getMessage()+"</center>");
                ExceptionHandler.handleException(e);
                return;
            }
            modifyMe.update(req, params);

            // A negative id marks a module not yet stored. It gets the next "FTSCount" id and is
            // attached to the parent given by "projectId", which may be a project or, for nested
            // modules, another module. The parent is stored after the child is added, so its
            // stored list includes the new id.
            if (modifyMe.mId < 0){
                  modifyMe.mId = (int) TestCaseManager.getInstance(req).getGenericId("FTSCount");
                  int parentId = Integer.parseInt((String) req.mCurrent.get("projectId"));
                  modifyMe.mProjectId = parentId;

                  Project parent = tcm.getProject(parentId);
                  if (parent != null){
                    //parent is a project
                    parent.addModule(modifyMe);
                    tcm.addModule(modifyMe);
                    tcm.storeObject(parent);
                  }else{
                    //parent is  a module
                    Module parentM = tcm.getModule(parentId);
                    parentM.addModule(modifyMe);
                    tcm.addModule(modifyMe);
                    tcm.storeObject(parentM);
                  }
              }
            // The module is stored before attachments are read, so a new module already has its id
            // when readAttachments needs one.
            tcm.storeObject(modifyMe);


            //read attachments
            String field = "";
            try {
                EditModule.readAttachments(req, tcm, modifyMe.mId, attachmentPrompts, field);
            }catch(Exception ee){
                ExceptionHandler.handleException(ee);
                req.mCurrent.put("errorMessage", ee.getMessage());
                req.mCurrent.put("page", "com.other.error");
                return;
            }


            //save
            String className = "Module";
            req.mCurrent.put("id", "" + modifyMe.mId);
            // The detail page is chosen by class name, giving "selroria.fts.ModuleDetail".
            req.mCurrent.put("page", "selroria.fts." + className + "Detail");




            HttpHandler.getInstance().processChain(req);
            }catch (Exception e){
                ExceptionHandler.handleException(e);

            }


        }else{
            //splash
            req.mCurrent.put("pageHeader", "<SUB sFTSNewModule>");
            Module thisModule = new Module();
            int parentId = 0;
            try {
                // A missing or unparseable "projectId" leaves the breadcrumb unset and is
                // otherwise ignored.
                parentId = Integer.parseInt((String) req.mCurrent.get("projectId"));
                req.mCurrent.put("breadCrumb", BreadCrumb.buildBreadCrumb(parentId, req, "&gt; <SUB sFTSNewModule>"));
            }catch (Exception e){

            }

            // With an id this is an edit: the header switches and the form fields prefixed "tp."
            // are filled from the stored module. If the id is not found, thisModule becomes null
            // and the attachment section renders only upload inputs.
            if (req.mCurrent.get("id") != null){
                req.mCurrent.put("pageHeader", "<SUB sFTSEditModule>");
                int id = Integer.parseInt( (String) req.mCurrent.get("id"));
                TestCaseManager tcm = TestCaseManager.getInstance(req);
                thisModule = tcm.getModule(id);

                if (thisModule != null){
                    req.mCurrent.put("breadCrumb", BreadCrumb.buildBreadCrumb(thisModule.mProjectId, req, "&gt; <SUB sFTSEditModule>"));
                    HttpHandler.populateObject(req.mCurrent, "tp.", thisModule, null);
                }


            }

        req.mCurrent.put("customFields", CustomField.getCustomRows(req, thisModule, false, null));
        EditModule.renderAttachments(req, thisModule, false);
        }
        //add date to calendar input
        UserProfile usp = (UserProfile) req.mLongTerm.get("userProfile");
        req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(usp).toPattern());
    }
  public static void readAttachments(Request req, TestCaseManager tcm, int id, int attachmentPrompts, String field) throws Exception{
      readAttachmentsWithPrefix(req, tcm, id, attachmentPrompts, field, "");
  }
  /**
   * The maximum attachment size comes from the global "attachmentMaxFileSize"; if that is missing
   * or not a number, the size stays -1. The owning id is the request's "id" attribute when it is
   * non-empty, else the given id when it is positive. For example, a freshly created module with
   * id 42 and an empty request id uses 42. With neither, no folders or attachments are read.
   * Folders are updated before the attachments themselves.
   */
  public static void readAttachmentsWithPrefix(Request req, TestCaseManager tcm, int id, int attachmentPrompts, String field, String prefix) throws Exception{
      Hashtable props = ContextManager.getGlobalProperties(0);
      double sizeDouble = -1;
      boolean archiveWarnings = false;
      String messagePrompt = "";


      try{
        sizeDouble = new Double("" + props.get("attachmentMaxFileSize")).doubleValue();
      }catch (Exception e){
              //ignore
        }

          long parentId = -1;
          String parentIdString = (String) req.getAttribute("id");
          if (parentIdString != null && parentIdString.length() > 0){
              parentId = Long.parseLong(parentIdString);
          }else if (id > 0){
              parentId = id;
          }
          if (parentId > 0){
              //UPDATE FOLDERS
              SubmitBug.readAttachmentFolders(req, null, parentId, tcm, field, attachmentPrompts, null);
              SubmitBug.readAttachments(req, null, parentId, tcm, field, attachmentPrompts, prefix, null, sizeDouble, archiveWarnings, messagePrompt);
          }

  }
  public static void renderAttachments(Request req, TestSpecObject module, boolean readOnly){
      renderAttachmentsIndexed(req, module, readOnly, -1);
  }


    /**
     * Builds the attachment HTML into mCurrent under "attachments", or under "attachments3" for
     * index 3. The object's existing attachment table is wrapped in a table row. Editable pages
     * then get upload inputs for the object's id, or id 0 when there is no object. Read-only pages
     * with at least one attachment get the rows wrapped in a titled table, and read-only pages
     * without attachments get an empty string.
     */
    public static void renderAttachmentsIndexed(Request req, TestSpecObject module, boolean readOnly, int index){
        //number of prompts
        int attachmentPrompts = ModifyBug.getAttachmentPrompts(req, ContextManager.getGlobalProperties(req));
        String id = "";
        if (index >= 0){
            id = index + "_";
        }else{
             // The prompt count is published only for the unindexed form; indexed calls leave it
             // unchanged.
             req.mCurrent.put("promptCount", "" + attachmentPrompts);
        }

        req.mCurrent.put("promptMax", "15");


          //attachments
          String attachments = "";
          if (module != null){
            TestCaseManager tcm = TestCaseManager.getInstance(req);

            String tempTable = ModifyBug.getAttachTable(req, "" + module.getId(), tcm, !readOnly, false, (UserProfile) req.mLongTerm.get("userProfile"));
            if (tempTable.length() > 0){
                attachments += "<tr><td colspan=7>" + tempTable + " </td></tr>";
            }
          }
          if (!readOnly){
              long moduleId = 0;
              if (module != null){
                moduleId = module.getId();
              }
              TestCaseManager tcm = TestCaseManager.getInstance(req);
              attachments += ModifyBug.getAttachmentInputs(tcm, moduleId, attachmentPrompts, index);

          }else if (attachments.length() > 0){
              attachments = "\n<table class=ftsTitle cellpadding=2 cellspacing=0><tr><td align=left><SUB sAttachments></td></tr></table><table  class=info border=0 cellpadding=0 cellspacing=4>" + attachments + "</table>";
              }

          String fieldId = "attachments";
          if (index > -1){
            fieldId += index;
        }
          req.mCurrent.put(fieldId, attachments);
    }

}
