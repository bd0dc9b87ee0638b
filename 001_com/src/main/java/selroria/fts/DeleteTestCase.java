/*
 * Deletes a test case, module, project or test run chosen by id and type, after sending the user
 * through a confirmation page. process gets the id and type either from the request or from the
 * "FTSdelete" hashtable that confirmDelete leaves in long-term session storage. The first pass
 * stops at the confirmation page; the confirmed second pass reads the stash back, removes it and
 * deletes. Deletion recurses downward from projects through modules to test cases, collecting
 * every removed test case id so their results can be deleted in one call, and archives each
 * deleted object's attachments. The request is then chained to the parent's detail page or to the
 * project list.
 */
package selroria.fts;

import com.other.Action;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class DeleteTestCase implements Action{
    public void process(Request req) {
        int deleteType = -1;
        int id;
        String type = (String) req.mCurrent.get("type");



        // A stashed "FTSdelete" entry means this request answers the confirmation page; the entry
        // is removed on both paths so a later delete starts fresh.
        if (req.mLongTerm.get("FTSdelete") != null){
            Hashtable old = (Hashtable) req.mLongTerm.get("FTSdelete");

            // Without the "confirmed-delete" flag the user declined, so nothing is deleted and the
            // stashed id is shown again.
            if (req.mCurrent.get("confirmed-delete") == null){
                //not confirmed: go back to the detail page
                req.mCurrent.put("page", "selroria.fts.DetailRedirector");
                req.mCurrent.put("id", old.get("id"));
                req.mLongTerm.remove("FTSdelete");
                HttpHandler.getInstance().processChain(req);
                return;
            }else{
                //get id and type and continue delete
                id = Integer.parseInt((String) old.get("id"));
                type = (String) old.get("type");
                req.mLongTerm.remove("FTSdelete");

            }
        }else{
            //must come in as a real request, get id and type
            try{
                // On a fresh request the id must parse from the "id" attribute; if it does not,
                // the stash is consulted only when the action is "delete", otherwise an error is
                // reported and nothing happens.
                id = Integer.parseInt((String) req.getAttribute("id"));
            }catch (Exception e){
                //we might need to look for an old save  in FTSdelete;
                if (req.mCurrent.get("action").equals("delete")){
                    Hashtable old = (Hashtable) req.mLongTerm.get("FTSdelete");
                    try{
                        id = Integer.parseInt((String) old.get("id"));
                    }catch (Exception e2){
                        ExceptionHandler.handleException(new Exception("Could not delete.  Id missing."));
                        return;
                    }

                }else{
                    ExceptionHandler.handleException(new Exception("Could not delete.  Id missing."));
                    return;
                }
            }

            if (type == null){
                    if (req.mCurrent.get("action").equals("delete")){
                    try{
                        Hashtable old = (Hashtable) req.mLongTerm.get("FTSdelete");
                        type = (String) old.get("type");
                        req.mLongTerm.remove("FTSdelete");
                    }catch (Exception e3){
                        ExceptionHandler.handleException(new Exception("Could not delete.  Type missing."));
                        return;
                    }
                }else{
                    ExceptionHandler.handleException(new Exception("Could not delete.  Type missing."));
                    return;
                }
            }
        }

        // On a first, unconfirmed pass this call has already chained to the confirmation page, so
        // returning here ends the request.
        if (confirmDelete(id, type, req) == false){
            return;
        }
        //LOG DELETES
        boolean logDeletes = ContextManager.getGlobalProperties(0).get("testSpecLogDelete") != null;
        String logString = "";

        if (logDeletes){
            logString = "TestSpec delete " + id +
             "("+TestCaseManager.getInstance(req).getObject(id)+") at " + ModifyBug.getShortDateTimeFormat(null).format(new Date());
            }
        //END LOG DELETES


        Vector deletedTestCases = new Vector();
        // Only test case and module deletes yield a parent id; project and test run deletes leave
        // this null, as does an unknown type, which deletes nothing.
        String redirectId = null;
        if (type.equals("testcase")){
            redirectId = deleteTestCase(req, id, id, deletedTestCases);
        }else if (type.equals("module")){
            redirectId = deleteModule(req, id, id, deletedTestCases);
        }else if (type.equals("project")){
            deleteProject(req, id, id, deletedTestCases);
        }else if (type.equals("testrun")){
            deleteTestRun(id, req);
        }
        // The vector holds test case ids only, as strings, so results are removed for every case
        // deleted at any depth, including cases under deleted modules and projects.
        if (deletedTestCases.size() > 0){

            //delete test results
            TestCaseManager.getInstance(req).deleteTestCaseResults(deletedTestCases);
        }
         if (logDeletes){
            logString += ", finished at " + ModifyBug.getShortDateTimeFormat(null).format(new Date());
            ExceptionHandler.addMessage(logString);
        }
        // For example, deleting test case 12 whose parent is module 4 sets id "4" for
        // DetailRedirector; otherwise the project list is shown.
        if (redirectId != null){
            req.mCurrent.put("page", "selroria.fts.DetailRedirector");
            req.mCurrent.put("id", "" + redirectId);
        }else{
            req.mCurrent.put("page", "selroria.fts.ProjectList");
        }




        HttpHandler.getInstance().processChain(req);
    }

    /**
    return the parent id as a string, or null if nothing was deleted
    */
    public static String deleteTestCase(Request req, int rootId, int id, Vector deletedTestCases){
        // Recursively deletes a test case and its subtree. rootId stays the id of the object the
        // user chose, so only that top object detaches itself from its parent; deeper objects need
        // no detach because their parents are deleted too. Returns the parent id as a string, or
        // null if the case does not exist or any step throws; in that case the stack trace is
        // printed and deletions already done in the subtree remain.
        TestCaseManager m = null;
        try{
            m = TestCaseManager.getInstance(req);
            TestCase curTestCase = m.getTestCase(id);
            if (curTestCase == null){
                return null;
            }
            // Always takes the first child; a child whose delete returns null is dropped from the
            // list here so the loop can move on. Children are deleted before the case itself, so
            // for case 5 with children 6 and 7, where 7 has child 8, ids are added in the order 6,
            // 8, 7, 5.
            while (curTestCase.mSubTestCases.size() > 0){
                int tCid = Integer.parseInt((String) curTestCase.mSubTestCases.elementAt(0));
                if (deleteTestCase(req, rootId, tCid, deletedTestCases) == null){
                    curTestCase.removeTestCase(tCid);
                }
            }

            deletedTestCases.addElement("" + id);
            m.deleteObject(id);
            m.removeTestCase(id);
            // A parent id that is not a test case is taken to be a module.
            if (rootId == id){
                //if top level delete cases
                TestCase parent = m.getTestCase(curTestCase.mParentId);
                if (parent != null){
                    parent.removeTestCase(curTestCase.mId);
                    m.storeObject(parent);
                }else{
                    //must be a module
                    Module parentM = m.getModule(curTestCase.mParentId);
                    parentM.removeTestCase(curTestCase.mId);
                    m.storeObject(parentM);
            }
            }

            //now archive attachments
            archiveAttachments(req, curTestCase);

            return "" + curTestCase.mParentId;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
    return the parent id as a string, or null if nothing was deleted
    */
    public static String deleteModule(Request req, int rootId, int id, Vector deletedTestCases){
        // Follows the same pattern as deleteTestCase: contained test cases are deleted first, then
        // nested modules, then the module itself. The module's own id is not added to
        // deletedTestCases, which collects test cases only. mProjectId can point at a project or
        // at an enclosing module, so the top-level detach tries a project first and falls back to
        // a module.
        TestCaseManager m = null;
        try{
            m = TestCaseManager.getInstance(req);
            Module curModule = m.getModule(id);
            if (curModule == null){
                return null;
            }
            while (curModule.mSubTestCases.size() > 0){
                int tCid = Integer.parseInt((String) curModule.mSubTestCases.elementAt(0));
                if (deleteTestCase(req, rootId, tCid, deletedTestCases) == null){
                    curModule.removeTestCase(tCid);
                }
            }
            while (curModule.mModules.size() > 0){
                int tCid = Integer.parseInt((String) curModule.mModules.elementAt(0));
                if (deleteModule(req, rootId, tCid, deletedTestCases) == null){
                    curModule.removeModule(tCid);
                }
            }
            m.deleteObject(id);
            m.removeModule(id);

            if (rootId == id){
                //if top level delete switch project values
                Project parent = m.getProject(curModule.mProjectId);
                if (parent != null){
                    parent.removeModule(id);
                    m.storeObject(parent);
                }else{
                    Module parentM = m.getModule(curModule.mProjectId);
                    if (parentM != null){
                        parentM.removeModule(id);
                        m.storeObject(parentM);
                    }
                }
            }
            //now archive attachments
            archiveAttachments(req, curModule);
            // Returns the id of the containing project or module, which process uses for the
            // redirect.
            return "" + curModule.mProjectId;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes every module of the project, and through them their test cases, and then the project
     * itself. It returns nothing because process shows the project list afterwards. A failure
     * prints a stack trace and skips the remaining steps.
     */
    public static void deleteProject(Request req, int rootId, int id, Vector deletedTestCases){
        TestCaseManager m = null;
        try{
            m = TestCaseManager.getInstance(req);

            Project curProject = m.getProject(id);
            if (curProject == null){
                return;
            }
            while (curProject.mModules.size() > 0){

                int tCid = Integer.parseInt((String) curProject.mModules.elementAt(0));
                if (deleteModule(req, rootId, tCid, deletedTestCases) == null){
                    curProject.removeModule(tCid);
                }
            }
            m.deleteObject(id);
            TestCaseManager.getInstance(req).removeProject(id);
            //now archive attachments
            archiveAttachments(req, curProject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes one test run. If it is the run stored as active in the session, the three session
     * keys that carry the active run are cleared first, so later pages do not use a deleted run.
     */
    public static void deleteTestRun(int id, Request req){
        TestCaseManager m = null;
        try{
            m = TestCaseManager.getInstance(req);
            TestRun t = m.getTestRun(id);
            if (t == null){
                return;
            }
            TestRun active = (TestRun) req.mLongTerm.get("testrun");
            if (active != null && active.mId == id){
                //the deleted run is the active one: end it; the caller shows the project list
                req.mLongTerm.remove("testRunContext");
                req.mLongTerm.remove("testrun");
                req.mLongTerm.remove("testrun-testset");
            }
            m.deleteObject(id);
            TestCaseManager.getInstance(req).removeTestRun(id);
            //now archive attachments
            archiveAttachments(req, t);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true to let the delete go ahead when the request already carries "confirmed-delete",
     * or when no object of the given type and id exists, in which case the delete methods return
     * without doing anything. Otherwise it stores the raw "id" and "type" attributes under
     * "FTSdelete", records the current page and a label for the object, chains to the confirmation
     * page and returns false.
     */
    public static boolean confirmDelete(int id, String type, Request req){
        if (req.mCurrent.get("confirmed-delete") == null){
            //confirm
          Hashtable old = new Hashtable();
          old.put("id", (String) req.getAttribute("id"));
          old.put("type",(String) req.getAttribute("type"));
          String thingToDelete = null;
          TestCaseManager m = TestCaseManager.getInstance(req);
          if (type.equals("testcase")){
              TestCase  curCase = m.getTestCase(id);
              if (curCase != null){
                  thingToDelete = curCase.getLabelAndId();
              }
          }else if (type.equals("module")){
             Module  curModule = m.getModule(id);
              if (curModule != null){
                  thingToDelete = curModule.mShortDesc;
              }
          }else if (type.equals("project")){
              Project curP = m.getProject(id);
              if (curP != null){
                  thingToDelete = curP.mProjectName;
              }
          }else if (type.equals("testrun")){
              TestRun curT = m.getTestRun(id);
              if (curT != null){
                  thingToDelete = curT.mName;
              }
          }


          if (thingToDelete == null){
              //just delete it
              return true;
          }else{


                // The label is the test case's label and id, the module's short description, the
                // project name or the test run name, depending on type.
                req.mLongTerm.put("CD-forwardpage", req.mCurrent.get("page"));
                req.mLongTerm.put("CD-key", thingToDelete);
                req.mCurrent.put("key", thingToDelete);
                req.mLongTerm.put("FTSdelete", old);
                req.mCurrent.put("page", "com.other.ConfirmDelete");
                HttpHandler.getInstance().processChain(req);
                return false;
            }
        }else{
            return true;
        }
    }

    /** archive all attachments of the given object */
    public static void archiveAttachments(Request req, TestSpecObject tObj) throws IOException, SelroriaDataAccessException{
        // Attachments are looked up by the object's id and archived one at a time from the last
        // index down to the first; a null vector means there is nothing to archive. Exceptions
        // propagate to the delete methods, which catch them.
        TestCaseManager m = TestCaseManager.getInstance(req);
        Vector attachments =  m.getAttachments(tObj.getId());
        if (attachments != null){
            AttachmentDescriptor temp = null;
            for (int i = attachments.size() -1 ; i >=0; i-- ){
               temp = (AttachmentDescriptor) attachments.elementAt(i);
              m.archiveAttachment(temp);
            }
        }
    }

}
