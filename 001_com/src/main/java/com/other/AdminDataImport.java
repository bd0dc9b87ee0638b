/*
 * Without the ADMIN entry, non-admins get the error page with a no-permission message; admins get
 * breadcrumbs only, and no page is chosen here.
 */
package com.other;

public class AdminDataImport implements Action
{
    public void process(Request request)
    {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        
        AdminMenu.buildBreadcrumbs(request);
    }
}
