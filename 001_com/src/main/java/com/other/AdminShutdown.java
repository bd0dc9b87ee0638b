/*
 * Non-admins get the error page. When the request carries "shutdown", the page switches to
 * com.other.Shutdown, the requesting login is logged through ExceptionHandler, and
 * ClientThread.setCountIdleLoops(true) is called.
 */
package com.other;

/**
 * AdminShutdown:  an action class to shut down the server.
 *
 */
public class AdminShutdown implements Action {

    public void process( Request request ) {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.buildBreadcrumbs(request);


        if (request.mCurrent.get("shutdown") != null) {
            request.mCurrent.put("page", "com.other.Shutdown");
            ExceptionHandler.addMessage("FIT shutdown by " + request.getAttribute("login"));
            ClientThread.setCountIdleLoops(true);
        }


    }
}
