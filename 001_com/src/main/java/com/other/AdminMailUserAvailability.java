/*
 * Lets an admin mark users as unavailable, with the list saved and loaded through
 * LanguageIdentifierAssignAlg. On add, every user tag whose checkbox came back "on" is collected
 * and saved; otherwise the saved list is loaded. All user tags are then rendered as a table of
 * checkboxes, with unavailable users checked.
 */
package com.other;

import java.util.Enumeration;
import java.util.Vector;

public class AdminMailUserAvailability extends AbstractRequestAction implements Action
{
   @Override
   public void process(Request r)
   {
      if (r.mLongTerm.get("ADMIN") == null)
      {
         r.mCurrent.put("page", "com.other.error");
         r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }
      
      AdminMenu.buildBreadcrumbs(r);
   
      ConfigInfo config = ContextManager.getConfigInfo(r);
      DropdownHashtable users = config.mUserTagsDropdownHashtable;
      LanguageIdentifierAssignAlg alg = new LanguageIdentifierAssignAlg();
   
      Enumeration e;
      Vector unavailable = null;
   
      //handle submit data
      if (r.mCurrent.get("add") != null)
      {
         e = users.getKeysForList(null);
         while (e.hasMoreElements())
         {
            String s = (String)e.nextElement();
            // Each checkbox is named by its user tag, and only the value "on" counts as
            // unavailable.
            if ("on".equals(r.mCurrent.get(s) ) )
            {
               if (unavailable==null)
               {
                  unavailable = new Vector();
               }
               unavailable.addElement(s);
            }
         }
   
         //use Language alg object to save.
         alg.mUnavailable = unavailable;
         alg.saveUnavailable();
      }
   
      //now populate list with correct available values, if unavailable is null, then reload from backend.
      if (unavailable==null)
      {
         // This also runs after an add with no boxes checked, reloading what was just saved.
         if ( alg.loadUnavailable() )
         {
            unavailable = alg.mUnavailable;
         }
      }
   
      //now populate properties
      StringBuffer checkboxes = new StringBuffer();
      checkboxes.append("<table><tr><td><b><u>User</u></b></td><td><b><u>Unavailable</u></b></td></tr>");
      e = users.getKeysForList(null);
      while (e.hasMoreElements())
      {
         String tag = (String)e.nextElement();
         String unchecked = "";
         // A tag is checked only when it appears in the unavailable list.
         if ((unavailable!=null)&&(unavailable.contains(tag)))
            unchecked=" CHECKED";
   
         checkboxes.append("<tr><td>"+UserProfile.getTagString(tag, config.mContextId )+"</td><td align=center><input type=checkbox name="+tag+unchecked+"></td></tr>");
      }
      checkboxes.append("</table>");
      // The buffer object itself is stored in mCurrent under USERTABLE.
      r.mCurrent.put("USERTABLE", checkboxes);      
   }
}
