/*
 * Runs the admin page for this context's mail server log: a submit turns logging on or off from
 * the enable checkbox, clear empties the log, and each view shows the enabled state and the
 * current log contents.
 */
package com.other;

public class AdminMailServerLog implements Action
{
public void process(Request r)
{
   if (r.mLongTerm.get("ADMIN") == null)
   {
      r.mCurrent.put("page", "com.other.error");
      r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      return;
   }

   AdminMenu.buildBreadcrumbs(r);
   int context = ContextManager.getContextId(r);

   if (r.mCurrent.get("submit")!= null)
   {
      boolean enable = r.getCheckboxValue("enable");
      MailServerLogger.getInstance(context).setEnabled(enable);
   }
   if (r.mCurrent.get("clear")!= null)
   {
      MailServerLogger.getInstance(context).clearLog();
   }
   if (MailServerLogger.getInstance(context).isEnabled())
   {
      r.mCurrent.put("enableChecked", "CHECKED");
   }
   r.mCurrent.put("exceptions", "\n\nLog:\n"+MailServerLogger.getInstance(context).getLogContents());
}
}
