/*
 * Prepares the data export page for admins only; without the ADMIN entry the error page gets a
 * no-permission message and nothing else runs. For admins it builds the column table and
 * breadcrumbs and selects the export page. It adds an extra checkbox when a global property is
 * set, and checks the description separator box from the user's profile.
 */
package com.other;

import java.util.Properties;

public class AdminDataExport implements Action
{
    public void process(Request request)
    {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        
        EditColumn.buildColumnTable(request, false, false);
        AdminMenu.buildBreadcrumbs(request);

        request.mCurrent.put("page", "com.other.AdminDataExport");

        Properties p = ContextManager.getGlobalProperties(request);
        
        if (p.getProperty("specialBondUsFeature") != null) {
            request.mCurrent.put("specialBondUsFeature", "<input type=checkbox <SUB specialBondUsChecked> name=specialBondUs> <SUB sHistoryUseTodayValue> <BR>");
        }

        UserProfile profile = (UserProfile) request.mLongTerm.get("userProfile");
        if (profile != null) {
            // The profile attribute key is "SepCheck" followed by the description field id; any
            // value there marks the box checked.
            if (profile.mAttributes.get("SepCheck" + MainMenu.DESCRIPTION) != null) {
                request.mCurrent.put("descSepChecked", "CHECKED");
            }
        }
    }
}
