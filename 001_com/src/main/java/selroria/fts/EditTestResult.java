/*
 * Edits one test result inside the test run stored under "testrun" in the session's long-term map.
 * With "save", it copies the chosen status, comment, editor login and current time onto the
 * result. It then either hands off to SetTestResults to update the bugs linked to the test case or
 * create a new one, or stores the run and chains to the parent's detail page. Without "save", or
 * after a failed save, it loads the result into "tr." request fields for the form. It also builds
 * the associated-bug row, the action dropdown and result buttons, and sets the parentType that a
 * later save reads.
 */
package selroria.fts;

import com.other.Action;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EditTestResult implements Action
    {
    public void process(Request inRequest)
        {
        // Both branches dereference tr, so an earlier page must have put the run under "testrun"
        // in the session.
        TestRun        tr = (TestRun) inRequest.mLongTerm.get("testrun");
        ConfigInfo     ci = ContextManager.getConfigInfo(inRequest);
        int            id;
        Vector         bl;
        TestResult     to;
        TestCase       tc;
        Object         k;
        String         val;
        Enumeration    e;
              
        // save the edited result
        if (inRequest.mCurrent.get("save") != null)
            {
            try
                {
                TestCaseManager tcm = TestCaseManager.getInstance(inRequest);
                // The same id looks up the result within the run and the test case's bugs in the
                // manager.
                id = Integer.parseInt((String) inRequest.mCurrent.get("id"));
                to = tr.getTestResult(id);
                
                // Every configured result key is tested for a matching RESULT_<key> parameter. If
                // none is present, mStatus keeps its old value. If several are present, the last
                // one enumerated wins.
                e = ci.getHashtable("results").keys();
                while (e.hasMoreElements())
                    {
                    k = e.nextElement();
                    val = (String) inRequest.mCurrent.get("RESULT_"+k);
                    if (val != null)
                        {
                        to.mStatus = val;
                        }
                        
                    }
                
                to.mComments = inRequest.getAttribute("comment");
                to.mModifiedBy = inRequest.getAttribute("login");
                to.mModifyDate = new Date();
                                
                String action = inRequest.getAttribute("resultAction");
                // The "update" path (when bugs are linked) and the "create" path both return after
                // delegating, so editTestResult and storeObject below run only for other actions
                // or when no bugs are linked.
                if (action.equals("update"))
                    {
                    // get list of bugs for this test case
                    bl = TestCaseManager.getInstance(inRequest).getBugsForTestCase(id);
                    
                    // check if already linked
                    if (bl != null && bl.size() > 0)
                        {
                        // set the test results for all bugs associated with this test case
                        inRequest.mCurrent.put("fromId", inRequest.getAttribute("parentId"));
                        // fromId is put into the request first so the delegated code can read the
                        // parent id from it.
                        new SetTestResults().updateBugResults(bl,inRequest,tr,to);
                        return;
                        }
                    }
                else if (action.equals("create"))
                    {
                    // create a new bug and attach it
                    inRequest.mCurrent.put("fromId", inRequest.getAttribute("parentId"));
                    // The copy variant of field control keeps the mandatory-field entries, unlike
                    // the form built for a new run.
                    Hashtable fco = EditTestRun.getFieldControlForCopy(inRequest);
                    inRequest.mCurrent.put("ALT_FIELD_CONTROL",fco);
                    new SetTestResults().createBugForResult(id,inRequest,tr,to);
                    return;
                    }
                    
                tr.editTestResult(to);
                tcm.storeObject(tr);
                
                // The next page's name is built from parentType; for example "Module" chains to
                // "selroria.fts.ModuleDetail" with id set to the parent id.
                inRequest.mCurrent.put("id","" + inRequest.getAttribute("parentId"));
                inRequest.mCurrent.put("page","selroria.fts." + inRequest.getAttribute("parentType") + "Detail");
                HttpHandler.getInstance().processChain(inRequest);
                return;
                }
            catch (Exception ex)
                {
                // After a failed save, control falls through and the edit view is rendered again.
                ExceptionHandler.handleException(ex);
                }
            }
            
            
        // "edit" view
        try
            {
            id = Integer.parseInt((String) inRequest.mCurrent.get("id"));
            to = tr.getTestResult(id);
            
            // backfill for old test results
            if (to.mModifyDate == null)
                {
                // Results saved without modification data show their creator and creation date
                // instead.
                to.mModifyDate = to.mCreateDate;
                to.mModifiedBy = to.mCreatedBy;
                }
                
            HttpHandler.populateObject(inRequest.mCurrent,"tr.",to,null);
            
            tc = TestCaseManager.getInstance(inRequest).getTestCase(id);
            inRequest.mCurrent.put("parentId", "" + tc.mParentId);
            inRequest.mCurrent.put("id", "" + id);
            
            // now get associated bugs
            String bugIdRow = "";
            
            // The bug lists from every result of this test case are concatenated; an empty total
            // means no row is added and hasBugs stays false.
            Vector trs = TestCaseManager.getInstance(inRequest).getTestResultsForTestCase(tc.mId);
            if (trs != null && trs.size() > 0)
                {
                for (int i=0;i<trs.size();i++)
                    {
                    bugIdRow += TestRunDetail.getBugList((TestResult) trs.elementAt(i));
                    }
                }
                
            boolean hasBugs = false;
            if (!bugIdRow.equals(""))
                {
                inRequest.mCurrent.put("bugIdRow","<tr><td class=label>Associated Bug(s): </td><td class=remainder colspan=3><div class=in>" + bugIdRow + "</div></td></tr>");
                hasBugs = true;
                }
            
            // setup result action drop down
            inRequest.mCurrent.put("resultActionDropdown", SetTestResults.getResultActionDropdown("",hasBugs,true));
            inRequest.mCurrent.put("resultButtons", AdminResult.buildResultButtons(-1,ci.mContextId));
            
            // determine if parent is module or test case
            if (tc.isTestCase())
                {
                inRequest.mCurrent.put("parentType","Module");
                }
            else
                {
                inRequest.mCurrent.put("parentType","TestCase");
                }
            }
        catch (Exception e2)
            {
            ExceptionHandler.handleException(e2);
            }
            
        }
    }
