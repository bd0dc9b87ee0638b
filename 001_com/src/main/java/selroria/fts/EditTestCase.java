/*
 * Handles the create-or-edit form for test cases and test steps: process either saves the
 * submitted form through saveTestCase and forwards the resulting id to DetailRedirector, or fills
 * the request for the form page. saveTestCase reads fields whose names end in an optional dynId
 * suffix, so one request can carry several cases. It copies them onto a new or loaded TestCase,
 * links a new case under its parent module or test case, stores it and then reads its attachments.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

public class EditTestCase implements Action{

    public static TestCase saveTestCase(Request req, String dynId) throws Exception{
        int attachmentPrompts = 0;
        String dynIndex = "";
        // A non-empty dynId gives attachment fields the prefix dynId plus an underscore, e.g. "2"
        // becomes "2_"; an empty dynId leaves them unprefixed.
        if (dynId.length() != 0){
            dynIndex = dynId + "_";
        }
        try{
            attachmentPrompts = SubmitBug.checkAttachmentPrompts(req, ContextManager.getGlobalProperties(req), dynIndex);
        }catch (Exception e){
            return null;
        }

        TestCaseManager tcm = TestCaseManager.getInstance(req);
    TestCase modifyMe = new TestCase();

    // A non-empty id field means an existing case is loaded and modified; otherwise the fresh
    // TestCase is filled in as a new one.
    if (req.mCurrent.get("id" + dynId) != null && req.mCurrent.get("id" + dynId).toString().length() > 0){
           modifyMe = tcm.getTestCase(Integer.parseInt((String) req.getAttribute("id" + dynId)));

    }

    TestCase params = new TestCase();
    params.mLongDesc = (String) req.mCurrent.get("longDescription" + dynId);
    params.mExpectedResult = (String) req.mCurrent.get("expectedResult" + dynId);
    params.mCreatedBy = (String) req.getAttribute("login");
    params.mCreateDate = new java.util.Date();

    if (dynId.length() > 0){
        // Custom fields for a dynamic case are read under the prefix tc plus dynId plus field,
        // e.g. tc3field; the prefix is removed right after so later reads in this request use the
        // default.
        req.mCurrent.put(ConfigInfo.FIELD_PREFIX, "tc" + dynId + "field");
    }
    CustomField.getCustomFieldsFromRequest(req, modifyMe, params);
    req.mCurrent.remove(ConfigInfo.FIELD_PREFIX);
    modifyMe.update(req, params);

    // A negative mId marks a case not yet stored: it takes a fresh id from the FTSCount counter
    // and is added to its parent, which is a module if one has parentId, otherwise a test case.
    if (modifyMe.mId < 0){
          modifyMe.mId = (int) TestCaseManager.getInstance(req).getGenericId("FTSCount");
          int parentId = Integer.parseInt((String) req.mCurrent.get("parentId"));
          modifyMe.mParentId = parentId;
          tcm.addTestCase(modifyMe);

          if (tcm.getModule(parentId) != null){
              //parent is  a module
              Module parentM = tcm.getModule(parentId);
              parentM.addTestCase(modifyMe);
              tcm.storeObject(parentM);
          }else if (tcm.getTestCase(parentId) != null){
              //parent is a test case
              TestCase parent = tcm.getTestCase(parentId);
              parent.addTestCase(modifyMe);
              tcm.storeObject(parent);
          }
      }
      tcm.storeObject(modifyMe);

    //read attachments
    String field = "";
    // An attachment error after the case is stored sends the request to the error page and returns
    // null, while the case itself stays stored.
    try {
        EditModule.readAttachmentsWithPrefix(req, tcm, modifyMe.mId, attachmentPrompts, field, dynIndex);
    }catch(Exception ee){
        ExceptionHandler.handleException(ee);
        req.mCurrent.put("errorMessage", ee.getMessage());
        req.mCurrent.put("page", "com.other.error");
        return null;
    }
    return modifyMe;
    }

    public void process(Request req) {
        if (TestCaseManager.checkNoAccess(req, true)){
            return;
        }
        /*
        if there is an "id" in the request it is an update, else a save.
        */
        if (req.mCurrent.get("save") != null){
            //save
            try{
                TestCase saved = saveTestCase(req, "");
                // A null result means the save stopped early, and the request is not forwarded
                // from here.
                if (saved == null){
                    return;
                }
            req.mCurrent.put("id", "" + saved.mId);
            // The stored id lets DetailRedirector pick the detail page for the saved object.
            req.mCurrent.put("page", "selroria.fts.DetailRedirector");
            HttpHandler.getInstance().processChain(req);
            }catch (Exception e){
                ExceptionHandler.handleException(e);

            }


        }else{
            //splash
            String className = "Case";
            // An id in the request means the form edits an existing case, whose fields are copied
            // into the request under the tc. prefix.
            if (req.mCurrent.get("id") != null){
                int id = Integer.parseInt((String) req.mCurrent.get("id"));
                TestCaseManager tcm = TestCaseManager.getInstance(req);
                TestCase thisTCase = tcm.getTestCase(id);

             if (thisTCase != null){
                    HttpHandler.populateObject(req.mCurrent, "tc.", thisTCase, null);

                    if (thisTCase.isTestStep()){
                        className = "Step";
                    }
                }

            req.mLongTerm.put("breadCrumb", BreadCrumb.buildBreadCrumb(id, req, "&gt; <SUB sFTSEditTest" + className + ">"));
            req.mCurrent.put("pageHeader", "<SUB sFTSEditTest" + className + ">");
            req.mCurrent.put("customFields", CustomField.getCustomRows(req, thisTCase, false, null));
            EditModule.renderAttachments(req, thisTCase, false);

            }else{
                //new test case
                int parentId = Integer.parseInt((String) req.mCurrent.get("parentId"));
                TestCaseManager tcm = TestCaseManager.getInstance(req);
                // A parent that is not a module is a test case, so the new item is labelled a test
                // step.
                if (tcm.getModule(parentId) == null){
                    //test step
                    className = "Step";
                }
                req.mLongTerm.put("breadCrumb", BreadCrumb.buildBreadCrumb(parentId, req));
                req.mCurrent.put("pageHeader", "<SUB sFTSNewTest" + className + ">");

                }
        }

    //add date to calendar input
    UserProfile usp = (UserProfile) req.mLongTerm.get("userProfile");
    // The input date pattern comes from the user's profile so the calendar input matches their
    // date format.
    req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(usp).toPattern());
    }
}
