/*
 * Admin-only import page action: process only checks the ADMIN flag in long-term state and shows
 * the error page when it is missing.
 */
package selroria.fts;

import com.other.Action;
import com.other.Request;

/**
 * Contains code for importing file into FTS database.
 */
public class TSAdminImport implements Action {
    
    public void process(Request request) {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
    }
}
