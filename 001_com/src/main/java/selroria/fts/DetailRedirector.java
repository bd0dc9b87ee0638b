/*
 * Routes a request carrying a numeric id to the detail page of whichever object owns that id,
 * checking projects, then modules, test cases and test runs in that order, and sends a missing or
 * unparseable id to the project list instead.
 */
package selroria.fts;

import com.other.Action;
import com.other.HttpHandler;
import com.other.Request;

public class DetailRedirector implements Action{
    public void process(Request req) {
        int id;

        try{
            //without a valid id fall back to the project list
            id = Integer.parseInt((String) req.mCurrent.get("id"));
        }catch (Exception e){
            req.mCurrent.put("page", "selroria.fts.ProjectList");
            HttpHandler.getInstance().processChain(req);
            return;
         }

        TestCaseManager manager = TestCaseManager.getInstance(req);
        if (manager.getProject(id) != null){
            req.mCurrent.put("page", "selroria.fts.ProjectDetail");
        }else if (manager.getModule(id) != null){
            req.mCurrent.put("page", "selroria.fts.ModuleDetail");
        }else if (manager.getTestCase(id) != null){
            req.mCurrent.put("page", "selroria.fts.TestCaseDetail");
        }else if (manager.getTestRun(id) != null){
            req.mCurrent.put("page", "selroria.fts.TestRunDetail");
        }
        // If none of the lookups matches, the page entry keeps whatever value it had before
        // forwarding.
        HttpHandler.getInstance().processChain(req);
    }
}
