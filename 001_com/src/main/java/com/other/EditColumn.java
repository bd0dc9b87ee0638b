/*
 * Renders and saves a user's column and display preferences. process applies whichever form action
 * the request carries (a column change, a reset to defaults, or general preferences), stores the
 * UserProfile through BugManager, and then fills mCurrent with the values the page needs.
 * buildColumnTableFor builds the column table in several steps: it takes the order from
 * getColumnOrder, stores one cell string per column through putFixedColumnCells and
 * putUserFieldCells, marks ticked boxes with applyCheckedState, and writes rows that refer to
 * those cells by <SUB> tag name. parseColumnFormFor reads the same field names back from a
 * submitted form, so the names built in buildColumnCells and read there must stay in step. Fixed
 * columns are numbered 1 to 29 and user fields 100 plus their id, with an "id.j" form for custom
 * fields split into parts.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The static helpers behave differently depending on the request's "page" attribute, with branches
 * for AdminDataExport, AdminAnonQuery, AdminAnonEntry and SelectReport.
 */
public class EditColumn implements Action
  {

  /** 
   * Build the table of available and selected columns and store it
   * in mCurrent under "columnTable" plus the suffix.
   */

   static public void buildColumnTable(Request c,boolean addPosition,
       boolean reportColumns)
      {
      // Delegates with an empty suffix, so the table is stored as "columnTable" and no generated
      // field name carries a suffix.
      buildColumnTableFor(c, addPosition, reportColumns, "");
      }

   /**
    * Builds the HTML for the column-preferences table as a string and stores it in mCurrent as
    * "columnTable"+suffix. The suffix goes into the enable-checkbox names, the BuildCheck cell
    * keys and the columnOrder position keys, so several tables, for example with suffix "R", "D"
    * or "M", can share one request without their keys colliding.
    */
   static public void buildColumnTableFor(Request c,boolean addPosition,
       boolean reportColumns, String suffix)
      {
      // The profile supplies the default ticked columns, the attributes and the show-children and
      // show-spacer flags; which of its sets is used depends on reportColumns and the page.
      UserProfile up = getEditProfile(c);
      StringBuffer sb = new StringBuffer();
      // The default style leaves the right border off. The AdminDataExport branch below overwrites
      // this value with a full border, and that works because the table only refers to the style
      // through the <SUB columnTableStyle> tag.
      c.mCurrent.put("columnTableStyle", "style=\"border: 1px solid black; border-right-width: 0px;\"");
      sb.append("<table cellpadding=4 cellspacing=0 <SUB columnTableStyle> >"
          + "    <tr>  ");

      // The header cells must match the cells buildColumnCells emits for each row, so an extra
      // position header is added only when addPosition is set.
      if (addPosition)
         sb.append
             ("    <td class=prefs>  <nobr><u> <SUB sColumnPosition></u></nobr> </td>");

      // Data export shows only the enable and history columns, and the D and M tables show only
      // the enable column. Every other table shows seven columns (enable, width, length, wrap,
      // full row, historical, child), matching the three branches in buildColumnCells.
      if ( c.getAttribute("page").equals("com.other.AdminDataExport") )
       {
         c.mCurrent.put("columnTableStyle", "style=\"border: 1px solid black;\"");
         sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnEnable></u></nobr> </td>"
             + "    <td class=prefs>   <nobr><u> <SUB sColumnHistorical></u></nobr></td>"
             + "     </tr> \n");
       }
      else if ( suffix.equals("D") || suffix.equals("M")  )
       {
         sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnEnable></u></nobr> </td>"
             + "    </tr> \n");
       }
      else
       {
         sb.append("    <td class=prefs>  <nobr><u> <SUB sColumnEnable></u></nobr> </td>"
             + "    <td class=prefs>  <nobr><u> <SUB sColumnMaxWidth></u></nobr> </td> "
             + "    <td class=prefs>  <nobr><u> <SUB sColumnMaxLength></u></nobr> </td>   "
             + "    <td class=prefs>   <nobr><u> <SUB sColumnWrapping></u></nobr> </td>  "
             + "    <td class=prefs>   <nobr><u> <SUB sColumnFullRow></u></nobr> </td>   "
             + "    <td class=prefs>   <nobr><u> <SUB sColumnHistorical></u></nobr></td> "
             + "    <td class=prefs>   <nobr><u> <SUB sColumnChildEnable></u></nobr></td> "
             + "    </tr> \n");
       }

      // menu lists the ticked column ids, and att holds attribute keys such as "WrapCheck5" or
      // "mw-5". Here both are only read, through applyCheckedState.
      Vector menu   = up.mMenu;
      Hashtable att = up.mAttributes;

      if (reportColumns)
       {
         menu = up.mRepMenu;
         att  = up.mRepAttributes;
       }

      // Anonymous pages take their menus from values already placed in mCurrent and fall back to
      // the profile's menus when those are absent. On AdminAnonQuery, suffix "R" selects anonRMenu
      // and any other suffix selects anonDMenu.
      if ( c.getAttribute("page").equals("com.other.AdminAnonQuery") )
       {
         // going through anonquery, different menu / att sources
         if ( c.mCurrent.get("anonAttr") != null )
          att = (Hashtable) c.mCurrent.get("anonAttr");
         if ( suffix.equals("R") )
          {
            if ( c.mCurrent.get("anonRMenu") != null )
              menu = (Vector) c.mCurrent.get("anonRMenu");
          }
         else
          {
            if ( c.mCurrent.get("anonDMenu") != null )
              menu = (Vector) c.mCurrent.get("anonDMenu");
          }
       }
      else if ( c.getAttribute("page").equals("com.other.AdminAnonEntry") )
       {
         if ( c.mCurrent.get("anonMMenu") != null )
          menu = (Vector) c.mCurrent.get("anonMMenu");
       }

      // Report selection uses the report-specific show flags and other pages use the list flags,
      // together with whichever menu and attributes were picked above.
      if (c.getAttribute("page").equals("com.other.SelectReport"))
       {
         applyCheckedState(c, menu, att, suffix, up.mShowReportChildren, up.mShowReportSpacer);
       }
      else
       {
         applyCheckedState(c, menu, att, suffix, up.mShowChildren, up.mShowSpacer);
       }

      // The order sets both the sequence of rows and the position numbers stored under
      // "columnOrder" plus suffix plus column id.
      Vector columnOrder = getColumnOrder(c, reportColumns);

      if( c.getAttribute("page").equals("com.other.AdminDataExport") )
       {
         //must make a clone because otherwise this column will change for the entire program
         columnOrder = (Vector)columnOrder.clone();
         // Notes are appended only here, because the default and visible lists in getColumnOrder
         // skip NOTES.
         columnOrder.addElement(""+MainMenu.NOTES);
       }

      // The cell strings are stored in mCurrent under BuildCheck+suffix+column before any row is
      // written, and the rows appended in the loop below refer to those keys by <SUB> tag.
      putFixedColumnCells(c, addPosition, reportColumns, suffix);
      putUserFieldCells(c, addPosition, reportColumns, suffix);

      // Anonymous entry drops the eight fixed columns listed below from a clone, so no row is
      // written for them even though their cells were built above.
      if ( c.getAttribute("page").equals("com.other.AdminAnonEntry") )
       {
         columnOrder = (Vector)columnOrder.clone();
         columnOrder.remove(""+MainMenu.ID);
         columnOrder.remove(""+MainMenu.DATELASTMODIFIED);
         columnOrder.remove(""+MainMenu.ENTEREDDATE);
         columnOrder.remove(""+MainMenu.FIRSTDESCRIPTION);
         columnOrder.remove(""+MainMenu.LASTDESCRIPTION);
         columnOrder.remove(""+MainMenu.LASTMODIFIEDBY);
         columnOrder.remove(""+MainMenu.ELAPSEDTIME);
         columnOrder.remove(""+MainMenu.REJECTEDCOUNT);
       }

      // Writes one row per column in the order. A row holds only the <SUB BuildCheck...> tag, and
      // the displayed position is stored separately for the position cell's <SUB columnOrder...>
      // tag.
      for (int i = 0; i < columnOrder.size(); i++)
       {
         String c3 = (String) columnOrder.elementAt(i);
         sb.append("<tr>");
         sb.append("<SUB BuildCheck"+suffix+c3+">\n");
         sb.append("</tr>\n");
         String temp = "" + (i+1);
         // Single-digit positions are padded with two non-breaking spaces so that rows 1 to 9 line
         // up with rows numbered 10 and above. For example, i = 0 gives "1&nbsp;&nbsp;" and i = 9
         // gives "10".
         if ( i < 9) temp = (i+1)+"&nbsp;&nbsp;";
         c.mCurrent.put("columnOrder"+suffix+c3, temp);
       }

      // buttons for entire table 

      sb.append("<TR>");
      // The footer row follows the header layout: a blank position cell, then select-all and
      // clear-all buttons for the enable checkboxes, which call SelectAll or ClearAll with the
      // checkbox name prefix 'Check'+suffix.
      if (addPosition)
         sb.append("    <td class=prefs>&nbsp;</td>");
      sb.append("<TD class=prefs><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAll\" title=\"<SUB sSelectAll>\" onclick=\"return SelectAll('Check"+suffix+"');\"> "+
           "&nbsp;<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAll\" title=\"<SUB sClearAll>\" onclick=\"return ClearAll('Check"+suffix+"');\"></NOBR></TD>");

      // Data export adds one more button pair, for the HistCheck boxes. In the seven-column
      // layout, the first colspan=2 spacer skips width and length, the wrap pair follows, the
      // second colspan=2 spacer skips full row and historical, and the child pair sits under the
      // last column. D and M tables get no further buttons.
      if ( c.getAttribute("page").equals("com.other.AdminDataExport") )
        sb.append("<TD class=prefs colspan=6><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAllH\" title=\"<SUB sSelectAll>\" onclick=\"return SelectAll('HistCheck');\"> "+
           "&nbsp;<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAllH\" title=\"<SUB sClearAll>\" onclick=\"return ClearAll('HistCheck');\"></NOBR></TD>" );
      else if ( suffix.equals("D") || suffix.equals("M") )
        ;
      else
       {
        sb.append("<td class=prefs colspan=2>&nbsp;</td>");
        sb.append("<TD class=prefs><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAllWrap\" title=\"<SUB sSelectAll>\" onclick=\"return SelectAll('WrapCheck');\"> "+
           "&nbsp;<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAllWrap\" title=\"<SUB sClearAll>\" onclick=\"return ClearAll('WrapCheck');\"></NOBR></TD>");
        sb.append("<td class=prefs colspan=2>&nbsp;</td>");
        sb.append("<TD class=prefs><NOBR><input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/green_check.gif\" border=1 name=\"selectAllChild\" title=\"<SUB sSelectAll>\" onclick=\"return SelectAll('ChildCheck');\"> "+
           "&nbsp;<input type=\"image\" src=\"<SUB REVISIONPREFIX>com/other/red_x.gif\" border=1 name=\"clearAllChild\" title=\"<SUB sClearAll>\" onclick=\"return ClearAll('ChildCheck');\"></NOBR></TD>" );
       }

      sb.append("</TR>");

      // The show-children and show-spacer checkboxes are posted as showChildren and showSpacer,
      // which process reads back as "on". They are left out on the anonymous entry and data export
      // pages.
      if (!c.getAttribute("page").equals("com.other.AdminAnonEntry") && !c.getAttribute("page").equals("com.other.AdminDataExport"))
       {
         sb.append("<TR><TD class=prefs style=\"border-top: solid 1px black;\" colspan=8><input type=checkbox name=showChildren <SUB showChildrenCHECKED>> <SUB sColumnShowChildList> </TD></TR>");
         sb.append("<TR><TD class=prefs style=\"border-top: solid 1px black;\" colspan=8><input type=checkbox name=showSpacer <SUB showSpacerCHECKED>> <SUB sColumnShowSpacer> </TD></TR>");
       }

      sb.append("</table>\n");
      c.mCurrent.put("columnTable"+suffix, sb.toString());
      }

   /** Returns the user profile for the user currently being edited */

   public static UserProfile getEditProfile(Request request)
      {
      // The "key" attribute names the user being edited. When it is empty or absent, the profile
      // from the long-term session map is returned without a lookup.
      String editUser = request.getAttribute("key");

      // Editing is allowed when EditProfile.isLoginOrAdmin approves it, or otherwise only while
      // the global default handler is the install page. A denied request gets an error message and
      // the error page in mCurrent and a null return, which callers must check.
      if ( !EditProfile.isLoginOrAdmin(request, editUser) )
         {
         // if defaultPage == install then OK
         Object defaultPage =
             ContextManager.getGlobalProperties(request).get("com.other.HttpHandler.default");
         if ( defaultPage == null || !defaultPage.equals("com.other.Install"))
            {
            request.mCurrent.put("errorMessage", "Permission denied");
            request.mCurrent.put("page", "com.other.error");
            return null;
            }
         }
      UserProfile userProfile;
      if ( editUser != null && editUser.length() > 0)
         {
         userProfile = ContextManager.getBugManager(request).
             getUserProfile(editUser);
         // An unknown login gets a fresh UserProfile initialised for this context. It is not
         // stored here, so it persists only if a caller later passes it to storeUser.
         if (userProfile == null)
            {
            BugManager bugManager = ContextManager.getBugManager(request);
            userProfile = new UserProfile(bugManager.mContextId);
            userProfile.init(editUser);
            }
         }
      else
         {
         userProfile = (UserProfile) request.mLongTerm.get("userProfile");
         }
      return userProfile;
      }

   /**
    * Return Vector of column numbers in user defined order.
    */

   static public Vector getColumnOrder(Request request, boolean report)
      {
      ConfigInfo configInfo = ContextManager.getConfigInfo(request);
      // columnOrder holds column ids as strings: "1" to "29" for fixed columns, "100+id" for user
      // fields, and "100+id.j" for each part of a split custom field.
      Vector<String> columnOrder = null;
      // The anonymous query and anonymous main menu pages take the order from mCurrent. Other
      // pages take it from the edit profile, using the report order when report is true, and a
      // null profile leaves the order unset. The Vector found here is used directly, so the
      // removals and additions below change that same object.
      if ( request.getAttribute("page").equals("com.other.AdminAnonQuery") ||
           request.getAttribute("page").equals("com.other.AnonMainMenu"))
          {
          if ( request.mCurrent.get("anonColumnOrder") != null )
            columnOrder = (Vector) request.mCurrent.get("anonColumnOrder");
          }
      else
         {
         Vector<String> userColumnOrder = null;
         UserProfile profile = getEditProfile(request);
         if (profile != null)
            {
            userColumnOrder = profile.mColumnOrder;
            if (report)
               userColumnOrder = profile.mRepColumnOrder;
            }
         if ( request.mCurrent.get("loadColumnOrder") != null)
            {
            if (userColumnOrder != null)
                {
               columnOrder = userColumnOrder;
               }
            }
         else
            {
            if (userColumnOrder != null)
               {
               columnOrder = userColumnOrder;
               }
            }
         }
      // With no stored order, a default is built: fixed columns 1 to 29 without SEARCHSTRING and
      // NOTES, then the active user fields in the order getActiveUserFields returns them.
      if (columnOrder == null)
         {
         columnOrder = new Vector<String>();
         for (int i = 1; i <= 29; i++)
            {
            if ( i == MainMenu.SEARCHSTRING.intValue() ||
                 i == MainMenu.NOTES.intValue())
               continue;

            columnOrder.addElement("" + i);
            }
         Vector<UserField> activeUserFields = UserField.getActiveUserFields(
             configInfo.mContextId);
         for (int i = 0; i < activeUserFields.size(); i++)
            {
            UserField uf = (UserField) activeUserFields.elementAt(i);
            // A type 11 field whose custom definition asks for separate column preferences adds
            // one id per filter name, numbered from 1. For example, mId 5 with three filter names
            // gives "105.1", "105.2" and "105.3".
            if (uf.mType == 11
                && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
               {
               int size = uf.getCustomUserField().mFilterName.size();
               for (int j = 1; j <= size; j++)
                  {
                  columnOrder.addElement("" + (100 + uf.mId) +
                                         "." + j);
                  }
               }
            else
               {
               columnOrder.addElement("" + (100 + uf.mId));
               }
            }
         }

      // Scan the current column order. Columns turned off by the admin
      // settings are removed so the user can neither see nor select them.

      Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
      // The user's group names come from the session and are resolved to Group objects. controlVal
      // uses these, together with the field-control table, to decide each column's state for this
      // user.
      Vector userGroupNames = (Vector) request.mLongTerm.get("group");
      Vector groups = ContextManager.getBugManager(request).getGroups(userGroupNames);
      // If disableVer, disableArea or disablepm is present in the global properties, whatever its
      // value, the matching columns are turned off.
      boolean verDisabled = false;
      boolean areaDisabled = false;
      boolean pmDisabled = false;
      Hashtable properties = ContextManager.getGlobalProperties(request);
      if (properties.get("disableVer") != null )
       verDisabled = true;
      if (properties.get("disableArea") != null )
       areaDisabled = true;
      if (properties.get("disablepm") != null )
       pmDisabled = true;

      // Active columns are collected in visibleColumns in their natural order;
      // those missing from columnOrder are appended at the end.

      Vector<String> visibleColumns = new Vector<String>();
      // For each fixed column except SEARCHSTRING and NOTES, columns 11 and 12 follow disableVer,
      // column 10 follows disableArea, and columns 13 to 18 follow disablepm. A disabled column is
      // removed from the order, and an enabled one is added to visibleColumns. The hidden-state
      // check after this block runs for all 29 numbers and removes hidden columns from both lists.
      for (int i = 1; i <= 29; i++)
         {
         if ( i != MainMenu.SEARCHSTRING.intValue() && i != MainMenu.NOTES.intValue() )
          {
         if( i == 12 || i == 11 )
           {
           if( verDisabled )
             {
             columnOrder.removeElement("" + i);
             }
          else
           {
           visibleColumns.addElement(""+i);
           }
        }
         else if ( i == 10 )
           {
           if( areaDisabled )
             {
             columnOrder.removeElement("" + i);
             }
           else
             {
             visibleColumns.addElement(""+i);
             }
           }
         else if( i >= 13 && i <= 18)
           {
           if( pmDisabled )
             {
             columnOrder.removeElement("" + i);
             }
           else
             {
             visibleColumns.addElement(""+i);
             }
           }
         else
           {
           visibleColumns.addElement(""+i);
           }           
          }

         String value = NewBug.controlVal(request, i, groups, fieldControl, null, false);
         if( AdminFieldControl.STATE_HIDDEN.equals(value))
         {
          columnOrder.removeElement("" + i);
          visibleColumns.removeElement("" + i);
         }
        }

      // User fields follow the same rule. A hidden field is removed from the order in both its
      // whole-id and split "id.j" forms, and a visible one is added to visibleColumns in the form
      // its definition calls for.
      Vector<UserField> activeUserFields = UserField.getActiveUserFields(
          configInfo.mContextId);
      for (int i = 0; i < activeUserFields.size(); i++)
         {
         UserField uf = (UserField) activeUserFields.elementAt(i);
         String value = NewBug.controlVal(request, (uf.mId + 100),
             groups, fieldControl, null, false);
         if (AdminFieldControl.STATE_HIDDEN.equals(value))
            {
            columnOrder.removeElement("" + (100 + uf.mId));
            if (uf.mType == 11
                && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
               {
               int size = uf.getCustomUserField().mFilterName.size();
               for (int j = 1; j <= size; j++)
                  {
                  columnOrder.removeElement("" + (100 + uf.mId) +
                                         "." + j);
                  }
               }
            }
         else
            {
            if (uf.mType == 11
                && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
               {
               int size = uf.getCustomUserField().mFilterName.size();
               for (int j = 1; j <= size; j++)
                  {
                  visibleColumns.addElement("" + (100 + uf.mId) +
                                        "." + j);
                  }
               }
            else
               {
               visibleColumns.addElement("" + (100 + uf.mId));
               }
            }
         }
         
         // At this point visibleColumns contains the ordered set of all currently
         // active columns. Any which are not part of the Vector columnOrder are then 
         // added so that we will have a proper ordered list

         for (int i = 0; i < visibleColumns.size(); i++)
             {
             String newColumn = (String)visibleColumns.elementAt(i);
             // Example: with a stored order ["3","1"] and visible columns ["1","2","3"], only "2"
             // is missing, so it is appended, giving ["3","1","2"].
             if ( ! columnOrder.contains(newColumn) )
               columnOrder.addElement(newColumn);
             }

      return columnOrder;
      }

   /**
    * Parse the column request parameters.  Return a hashtable with
    * checkedVector, attributes, and columnOrder vectors.
    */

   public static Hashtable parseColumnForm(Request c, boolean report)
      {
      // Delegates with an empty suffix, so enable checkboxes are read as "Check"+column.
      return parseColumnFormFor(c, report, "");
      }

   /**
    * The submitted columnOrder field, if present, gives the starting order; otherwise
    * getColumnOrder supplies it. The per-column pos fields then move columns, and finally each
    * column's checkbox and attribute fields are collected.
    */
   public static Hashtable parseColumnFormFor(Request c, boolean report, String suffix)
      {
      Hashtable ans = new Hashtable();
      Hashtable att = new Hashtable();
      Vector checkedV = new Vector();

      Vector columnOrder = null;
      String s1 = (String) c.mCurrent.get("columnOrder");
      if (s1 != null)
         {
         columnOrder = new Vector();
         // Each token is trimmed and kept only if it looks like "12" or "105.2" and has not been
         // seen before. For example, " 3, 3,x,105.1" yields ["3","105.1"].
         StringTokenizer st = new StringTokenizer(s1, ",");
         while (st.hasMoreElements())
            {
            String token = ((String) st.nextElement()).trim();
            if (token.matches("\\d+(\\.\\d+)?") && !columnOrder.contains(token))
               columnOrder.addElement(token);
            }
         }
      if (columnOrder == null)
         columnOrder = getColumnOrder(c, report);
      // Each pos field holds a 1-based target position. Example: with order ["1","2","3","4"] and
      // pos3 = "1", the index is 0, so "3" is removed and reinserted at the front, giving
      // ["3","1","2","4"].
      for (int i = 0; i < columnOrder.size(); i++)
         {
         String s = (String) columnOrder.elementAt(i);
         String temp2 = "pos" + s;
         s1 = (String) c.mCurrent.get(temp2);
         if (s1 != null && s1.trim().length() > 0)
            {
            try
             {
             // Out-of-range positions are clamped. "0" or less gives index 0, and a value past the
             // end, such as "9" for four columns, gives index 3, which after the removal is the
             // end of the list. A non-numeric value throws before the removal, so that column
             // keeps its place and the exception goes to ExceptionHandler.
             int i2 = Integer.parseInt(s1) - 1;
             if (i2 < 0)
                 i2 = 0;
             // the column is removed before it is inserted again
             if (i2 > columnOrder.size() - 1)
                 i2 = columnOrder.size() - 1;
             columnOrder.removeElement(s);
             columnOrder.insertElementAt(s, i2);
            }
           catch (Exception ex)
            {ExceptionHandler.handleException(ex);}
         }
      }

      for (int i = 0; i < columnOrder.size(); i++)
        {
        // The enable checkbox name includes the suffix, but the attribute checkboxes and the width
        // and length fields are read without it. This matches the names buildColumnCells produces.
        String temp = "Check"+suffix+(String) columnOrder.elementAt(i);
        String checkVal = (String) c.mCurrent.get(temp);
        if (checkVal != null && checkVal.trim().length() > 0)
          {
          checkedV.addElement((String) columnOrder.elementAt(i));
          }

        // check for attributes for this item
        String key = "RowCheck"+(String) columnOrder.elementAt(i);
        // Checkbox attributes are stored with the full field name as key and the column id as
        // value, which is the shape applyCheckedState reads back by key prefix. For example, a
        // ticked WrapCheck7 gives "WrapCheck7" -> "7".
        String val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, (String) columnOrder.elementAt(i));

        key = "WrapCheck"+(String) columnOrder.elementAt(i);
        val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, (String) columnOrder.elementAt(i));

        key = "HistCheck"+(String) columnOrder.elementAt(i);
        val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, (String) columnOrder.elementAt(i));

        key = "SepCheck"+(String) columnOrder.elementAt(i);
        val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, (String) columnOrder.elementAt(i));

        key = "ChildCheck"+(String) columnOrder.elementAt(i);
        val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, (String) columnOrder.elementAt(i));

        // Width and length keep the typed text as the value instead of the column id, so
        // applyCheckedState can copy it back into the field. For example, mw-7 = "120" is stored
        // as "mw-7" -> "120".
        key = "mw-"+(String) columnOrder.elementAt(i);                 // max width
        val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, val);

        key = "ml-"+(String) columnOrder.elementAt(i);                 // max length
        val = (String) c.mCurrent.get(key);
        if (val != null && val.trim().length() > 0)
          att.put(key, val);
        }

      // These three key names are the ones process reads when saving column preferences.
      ans.put("checkedVector", checkedV);
      ans.put("attributes", att);
      ans.put("columnOrder", columnOrder);
      return ans;
      }

   /**
    * Edit Profile.
    */

   public void process(Request c)
      {
      // All of process runs inside one try block, so any exception goes to ExceptionHandler and
      // skips the rest of the page setup.
      try
       {

      String userKey = c.getAttribute("key");

      // When no user key is given, the login from the long-term session is stored under "key" in
      // mCurrent before the profile is fetched.
      if(userKey == null || userKey.length() == 0)
          c.mCurrent.put("key",c.mLongTerm.get("login"));
      UserProfile up = getEditProfile(c);
      // getEditProfile returns null after a permission denial, having already set the error page
      // in mCurrent, and processing stops here on null.
      if(up==null)
         {
         ExceptionHandler.addMessage(" - Edit Profile failed, user profile for user "+userKey+" is null???\n");
         return;
         }

      BugManager bugManager = ContextManager.getBugManager(c);
      String msg = "";

      // Only one form action is handled per request, checked in this order. The position image
      // button also triggers a column change, because an image input named movePos is submitted as
      // movePos.x and movePos.y.
      if ( c.mCurrent.get("changeColumns") != null ||
           c.mCurrent.get("movePos.x") != null )
       {
         Hashtable t = parseColumnForm(c, false);
         if ("on".equals(c.mCurrent.get("showChildren")))
           up.mShowChildren = new Boolean(true);
         else
           up.mShowChildren = new Boolean(false);
         if ("on".equals(c.mCurrent.get("showSpacer")))
           up.mShowSpacer = new Boolean(true);
         else
           up.mShowSpacer = new Boolean(false);
         // The parsed vectors replace the profile's menu, attributes and order as a whole before
         // the profile is stored.
         up.mMenu = (Vector) t.get("checkedVector");
         up.mAttributes = (Hashtable) t.get("attributes");
         up.mColumnOrder = (Vector) t.get("columnOrder");
         bugManager.storeUser(up);
         c.mCurrent.put("errorMessage", "<SUB sColumnPreferencesUpdated>");
       }
      else if ( c.mCurrent.get("defaultColumns") != null )
       {
         // Resetting sets the stored order to null, so the next getColumnOrder call rebuilds the
         // default order from the current fixed columns and user fields.
         up.resetMenu();
         up.mColumnOrder = null;
         bugManager.storeUser(up);
         c.mCurrent.put("errorMessage", "<SUB sColumnPreferencesDefaulted>");
         }
      else if ( c.mCurrent.get("changeUserPreferences") != null )
       {
         // A checkbox appears in the request only when ticked, so absence means false for
         // detailOrder and for each disable flag below.
         if (c.mCurrent.get("detailOrder") != null)
            up.mDetailReversed = true;
         else
            up.mDetailReversed = false;

         // An empty historyType keeps the old value, and the resulting value is written back to
         // mCurrent for the page.
         String ht = (String) c.mCurrent.get("historyType");

         if (ht != null && ht.length() > 0)
            up.mHistoryType = ht;

         c.mCurrent.put("historyType", up.mHistoryType);

         // A non-numeric fontSize throws inside this try, is reported through ExceptionHandler,
         // and leaves mSize unchanged.
         try {
           String s2 = (String) c.mCurrent.get("fontSize");
           if( s2.length() > 0 )
             up.mSize = Integer.parseInt(s2);
         } catch (Exception ex)
         {ExceptionHandler.handleException(ex);}

 		 try {
           // An empty MainMenuGroupSize resets the group size to 100, while a non-numeric one
           // throws and leaves it unchanged.
           String s2 = (String) c.mCurrent.get("MainMenuGroupSize");
           if( s2.length() > 0 )
             up.mMainMenuGroupSize = Integer.parseInt(s2);
           else
             up.mMainMenuGroupSize = 100;
         } catch (Exception ex)
         {ExceptionHandler.handleException(ex);}

         if( c.mCurrent.get("disableColorCodes") != null )
           up.mDisableColorCodes = true;
         else
           up.mDisableColorCodes = false;

         if( c.mCurrent.get("disableSummary") != null )
           up.mDisableSummary = true;
         else
           up.mDisableSummary = false;

         if( c.mCurrent.get("disableTimeSummary") != null )
           up.mDisableTimeSummary = true;
         else
           up.mDisableTimeSummary = false;

         if( c.mCurrent.get("disableMainMenuGrouping") != null )
           up.mDisableMainMenuGrouping = true;
         else
           up.mDisableMainMenuGrouping = false;

         String s2 = (String) c.mCurrent.get("TimeZoneAdjustment");
         // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so comparing the
         // returned ID with the input catches unknown values. For example, "Mars/Base" comes back
         // as "GMT", fails the check, and the adjustment is cleared. An empty input also clears
         // it, but without a message.
         TimeZone tz = TimeZone.getTimeZone(s2);
         if(tz==null || !s2.equals(tz.getID()))
         {
          if(s2.length()>0)
              msg = "*** Invalid TimeZone ["+escapeHtml(s2)+"]";
          up.mTimeZoneAdjustment = "";
         }
         else
          up.mTimeZoneAdjustment = s2;
         c.mCurrent.put("TimeZoneAdjustment", up.mTimeZoneAdjustment);

         // An empty Language keeps the current one.
         String newLanguage = (String) c.mCurrent.get("Language");
         if (newLanguage != null && newLanguage.length() > 0)
            up.mLanguage = newLanguage;
         c.mCurrent.put("Language", up.mLanguage);

         // The default filter and report ids come from the event_sys_fs and event_sys_rs selects.
         // A value that does not parse as a long is ignored silently and the old id is kept.
         String fs = (String) c.mCurrent.get("event_sys_fs");
         if ( fs != null && fs.length() > 0 )
          {
           try {
                  up.mDefFilterId = Long.parseLong(fs);
               }
           catch (Exception ex) { }
         }

         c.mCurrent.put("defFilterId", ""+up.mDefFilterId);

         String rs = (String) c.mCurrent.get("event_sys_rs");
         if ( rs != null && rs.length() > 0 )
          {
           try {
                  up.mDefReportId = Long.parseLong(rs);
               }
           catch (Exception ex) { }
         }

         c.mCurrent.put("defReportId", ""+up.mDefReportId);

         // The profile is stored first. updatePreferenceStrings runs only when the edited
         // profile's login equals the session login.
         bugManager.storeUser(up);
         if (up.mLoginId.equals(c.mLongTerm.get("login")))
         {
         up.updatePreferenceStrings(c);
         }
         if (msg.length()==0) msg = "<SUB sUserPreferencesUpdated>";
         c.mCurrent.put("errorMessage", msg);

         // apply settings to all of the contexts open for this user
         if ( c.mCurrent.get("allTracks") != null )
          {
            // Every context the user has open that holds a profile for this login receives the
            // display settings just saved, and each such profile is stored in its own context. The
            // default filter and report ids are not copied, and contexts without a profile for
            // this login are skipped.
            Vector currentBugManagers = ContextManager.getInstance().getContextsForUser(up.mLoginId);
            for( int i=0; i<currentBugManagers.size(); i++ )
             {
              bugManager = ContextManager.getBugManager((Integer)currentBugManagers.elementAt(i));
              UserProfile aup = bugManager.getUserProfile(up.mLoginId);
              if ( aup != null )
               {
                 aup.mDetailReversed = up.mDetailReversed;
                 aup.mHistoryType = up.mHistoryType;
                 aup.mSize = up.mSize;
                 aup.mDisableColorCodes = up.mDisableColorCodes;
                 aup.mDisableSummary = up.mDisableSummary;
                 aup.mDisableTimeSummary = up.mDisableTimeSummary;
                 aup.mDisableMainMenuGrouping = up.mDisableMainMenuGrouping;
                 aup.mMainMenuGroupSize = up.mMainMenuGroupSize;
                 aup.mTimeZoneAdjustment = up.mTimeZoneAdjustment;
                 aup.mLanguage = up.mLanguage;
                 bugManager.storeUser(aup);
                }
             }
          }

         }

      // The page setup below runs for every request that found a profile, whether or not a form
      // action was handled. An empty default tab means the user's groups allow none of the four
      // tabs.
      String defaultTab = selectDefaultTab(c, up);
      if (defaultTab.length() == 0)
         {
         c.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         }

      // The generated fbtOnLoad script opens the tab named by <SUB setDefaultTab> when that value
      // is non-empty and an element with that id exists; otherwise it opens defaultTab. defaultTab
      // is also exposed as a script variable.
      String onLoad =
          "function fbtOnLoad()\n" +
          "{\n" +
          "\tif(\"<SUB setDefaultTab>\"!=\"\"&&document.getElementById(\"<SUB setDefaultTab>\")){\n"+
          "\t\tselectSubTab('<SUB setDefaultTab>');\n"+
          "\t}else{\n"+
          "\t\tselectSubTab('" + defaultTab + "');\n" +
          "\t}\n" +
          "}\n" +
          "var defaultTab='" + defaultTab + "'";
      c.mCurrent.put("FBTONLOAD", onLoad);

      // Builds the table with the position column, list columns and no suffix, so its field names
      // match what parseColumnForm(c, false) reads on the next submit.
      buildColumnTable(c, true, false);

      // Checkbox state reaches the page as " CHECKED " strings, and nothing is put when a flag is
      // false.
      if (up.mDetailReversed)
         c.mCurrent.put("detailOrderChecked", " CHECKED ");

      c.mCurrent.put("HistoryOptions", buildHistoryOptions(up,c));

      if ( up.mDisableColorCodes )
        c.mCurrent.put("disableColorCodesChecked", " CHECKED ");
      if ( up.mDisableSummary )
        c.mCurrent.put("disableSummaryChecked", " CHECKED ");
      if ( up.mDisableTimeSummary )
        c.mCurrent.put("disableTimeSummaryChecked", " CHECKED ");
      if ( up.mDisableMainMenuGrouping )
        c.mCurrent.put("disableMainMenuGroupingChecked", " CHECKED ");

      c.mCurrent.put("MainMenuGroupSize", ""+up.mMainMenuGroupSize);

      if (up.mTimeZoneAdjustment!=null)
          c.mCurrent.put("TimeZoneAdjustment", "" + up.mTimeZoneAdjustment);
      else
          c.mCurrent.put("TimeZoneAdjustment","");
	 c.mCurrent.put("fontSize",Integer.toString(up.mSize));

         c.mCurrent.put("LanguageOptions", buildLanguageOptions(up,c));

         // AdminEvent builds the filter and report selects with the profile's default ids
         // preselected.
         AdminEvent.addFilterSelect(c, ""+up.mDefFilterId, false);
         AdminEvent.populateReportMenu(c, ""+up.mDefReportId);

         // The all-tracks checkbox, read above as allTracks, is offered only when more than one
         // context is active.
         if ( ContextManager.getInstance().getActiveContextCount() > 1 )
          {
           c.mCurrent.put("allTracksRow", "<table align=right><tr>\n"+
                          "<td style=\"padding-left: 10px;\" align=left><nobr><b><SUB sUserPropertiesAllTracks> : </b>"+
                          "<input type=\"checkbox\" name=\"allTracks\"></nobr></td></tr></table>");
           c.mCurrent.put("allTracksMarker", "(*) ");
          }
       }
      catch (Exception ex)
       {ExceptionHandler.handleException(ex);}
      }

   /**
    * Returns the default subTab to have focus based on the user's group permissions
    */

   public static String selectDefaultTab(Request c, UserProfile up)
      {
      // Admins always get the columns tab, and this return happens before any show marker is
      // written.
      if (c.mLongTerm.get("ADMIN")!=null) return "columns";
      BugManager bm = ContextManager.getBugManager(c);
      Vector groupNames = up.getGroups();
      // Each of the four show markers starts as "none". ca collects, by position, the markers that
      // at least one of the user's groups leaves enabled, and its indexes match tabNames below.
      Vector allDisables = new Vector();
      allDisables.addElement("showColPrefs");
      allDisables.addElement("showUserPrefs");
      allDisables.addElement("showUserInfo");
      allDisables.addElement("showEmailPrefs");
      for (int i = 0; i < allDisables.size(); i++)
         {
         c.mCurrent.put((String)allDisables.elementAt(i), "none");
         }
      String[] ca = new String[allDisables.size()];

      for (int i = 0; i < groupNames.size(); i++)
         {
         // Group names with no matching group are skipped, and if no group enables a tab, its
         // marker stays "none".
         Group g = bm.getGroup((String) groupNames.elementAt(i));
         if (g==null) continue;
         if (!g.mDisableColPrefs)
            ca[0] = "showColPrefs";
         if (!g.mDisableUserPrefs)
            ca[1] = "showUserPrefs";
         if (!g.mDisableUserInfo)
            ca[2] = "showUserInfo";
         if (!g.mDisableEmailPrefs)
            ca[3] = "showEmailPrefs";
         }
      String ret = "";
      String[] tabNames = {"columns", "preferences", "userAdmin", "emailPrefs"};
      // Looping from the last index down clears each enabled marker to "" and leaves ret at the
      // tab for the lowest enabled index. Example: with user prefs and email prefs enabled, i = 3
      // sets "emailPrefs", then i = 1 sets "preferences", which is returned.
      for (int i=ca.length-1;i>=0;i--)
         {
         if (ca[i] != null)
         {
          c.mCurrent.put(ca[i], "");
          ret = tabNames[i];
         }
       }
      return ret;
      }

   /**
    * Builds the five history-type options and marks the profile's current type SELECTED. Only
    * traceback is matched ignoring case; the others need an exact match. A null profile or type
    * leaves every option unselected.
    */
   public static String buildHistoryOptions(UserProfile up, Request request)
      {
      StringBuffer sb = new StringBuffer();
      sb.append("<option value=\"default\" ");
      if (up != null && up.mHistoryType != null && up.mHistoryType.equals("default"))
        sb.append("SELECTED");
      sb.append("><SUB sDefault></option>\r\n");
      sb.append("<option value=\"traceback\" ");
      if (up != null && up.mHistoryType != null && up.mHistoryType.equalsIgnoreCase("Traceback"))
        sb.append("SELECTED");
      sb.append("><SUB sTraceback></option>\r\n");
      sb.append("<option value=\"quick\" ");
      if (up != null && up.mHistoryType != null && up.mHistoryType.equals("quick"))
        sb.append("SELECTED");
      sb.append("><SUB sQuickHistory></option>\r\n");
      sb.append("<option value=\"quickTraceback\" ");
      if (up != null && up.mHistoryType != null && up.mHistoryType.equals("quickTraceback"))
        sb.append("SELECTED");
      sb.append("><SUB sQuickTraceback></option>\r\n");
      sb.append("<option value=\"detailedTraceback\" ");
      if (up != null && up.mHistoryType != null && up.mHistoryType.equals("detailedTraceback"))
        sb.append("SELECTED");
      sb.append("><SUB sDetailedTraceback></option>\r\n");

      return sb.toString();
     }

   /**
    * Builds one option per entry of the configured language table, with the code as value and the
    * stored name as text, and marks the profile's language. Hashtable key order is unspecified, so
    * the option order is not fixed.
    */
   public static String buildLanguageOptions(UserProfile up, Request c)
      {
      ConfigInfo configInfo = ContextManager.getConfigInfo(c);
      Hashtable languageList = configInfo.getHashtable(ConfigInfo.LANGUAGES);
      String options = "";
      for (Enumeration enumeration = languageList.keys(); enumeration.hasMoreElements(); )
         {
         String code = (String)enumeration.nextElement();
         String selected = "";
         if (up != null && up.mLanguage != null && up.mLanguage.equals(code))
            selected = "SELECTED";
          options += "<option value=\"" + code + "\"" + selected + ">" +
          (String)languageList.get(code) + "\r\n";
          }
      return options;
      }

   /**
    * Returns the <td> cells for one column row. The field names produced here are the ones
    * parseColumnFormFor and applyCheckedState use, so renaming a name on one side means renaming
    * it on the others.
    */
   private static String buildColumnCells(Request c, String columnNumber,
       String label, boolean addPosition, boolean reportColumns, String suffix)
      {
      String ans = "";
      // The position button is named movePos for list columns and moveRepPos for report columns;
      // process reacts to movePos.x.
      String temp = "movePos";
      if (reportColumns)
         temp = "moveRepPos";

      // The position cell shows the row number stored by buildColumnTableFor, plus a pos text
      // field whose 1-based value parseColumnFormFor uses to move the column.
      if (addPosition)
         ans += "<td class=prefs>  <SUB columnOrder"+columnNumber+"><input name=pos"+columnNumber+" size=1> <input " +
             "name=" + temp + " value=1 " +
             "type=image src=\"<SUB REVISIONPREFIX>com/other/left_black.gif\" " +
             "title=\"Move To\" ALT=\"Move To\" vspace=0> </td>\n";

      if ( c.getAttribute("page").equals("com.other.AdminDataExport") )
       {
         ans += "<td class=prefs>  <input type=checkbox name=\"Check"+columnNumber+"\" <SUB Check"+columnNumber+"checked>>"+label+"</td>\n";

         // Data export may pass fixed column numbers, whole user-field ids or sub-field ids
         // "id.j", so the id is parsed as a double and truncated.
         Integer x = new Integer((int) Double.parseDouble(columnNumber));
         // Notes don't keep history
         if (x.intValue()<100 && (MainMenu.mHistoryFieldList.get(x) == null || new Integer(columnNumber).equals(MainMenu.NOTES)))
            {
            ans += "<td class=prefs> &nbsp; </td>";
            }
         else
            ans += "<td class=prefs>  <input type=checkbox name=\"HistCheck"+columnNumber+"\" <SUB HistCheck"+columnNumber+"checked>> [H]</td>\n";
       }
      else if ( suffix.equals("D") || suffix.equals("M") )
       ans += "<td class=prefs>  <input type=checkbox name=\"Check"+suffix+columnNumber+"\" <SUB Check"+suffix+columnNumber+"checked>>"+label+"</td>\n";
      else
       {
       ans += "<td class=prefs>  <input type=checkbox name=\"Check"+suffix+columnNumber+"\" <SUB Check"+suffix+columnNumber+"checked>>"+label+"</td>\n";

       // The width and length boxes are prefilled through <SUB mw-...> and <SUB ml-...>, which
       // applyCheckedState sets from stored attributes unless the stored value is "-1".
       ans += "<td class=prefs>  <input type=text name=\"mw-"+columnNumber+"\" size=3 value=\"<SUB mw-"+columnNumber+">\">px </td>\n";  // max width
       ans += "<td class=prefs>  <input type=text name=\"ml-"+columnNumber+"\" size=3 value=\"<SUB ml-"+columnNumber+">\">ch </td>\n";  // max length

       ans += "<td class=prefs>  <input type=checkbox name=\"WrapCheck"+columnNumber+"\" <SUB WrapCheck"+columnNumber+"checked>> <SUB sColumnWrap> </td>\n";
       ans += "<td class=prefs>  <input type=checkbox name=\"RowCheck"+columnNumber+"\" <SUB RowCheck"+columnNumber+"checked>> <SUB sColumnRow> </td>\n";

       // Example: "105.2" parses to 105, which is above 100, so it gets HistCheck and SepCheck
       // boxes. A fixed column such as "7" gets them only if mHistoryFieldList has an entry for 7.
       double x = Double.parseDouble(columnNumber);
       // Only historical fields and user fields get the history options
       if ( MainMenu.mHistoryFieldList.get(new Integer((int)x)) == null && !(x > 100))
        ans += "<td class=prefs> &nbsp; </td>";
       else
        ans += "<td class=prefs>  <input type=checkbox name=\"HistCheck"+columnNumber+"\" <SUB HistCheck"+columnNumber+"checked>> [H]\n"+
               "                <input type=checkbox name=\"SepCheck"+columnNumber+"\" <SUB SepCheck"+columnNumber+"checked>> Sep\n</td>";

       ans += "<td class=prefs>  <input type=checkbox name=\"ChildCheck"+columnNumber+"\" <SUB ChildCheck"+columnNumber+"checked>></td>\n";
       }
      return ans;
      }

   // Build the column cells for the active user fields

   public static void putUserFieldCells(Request c, boolean addPosition, boolean report, String suffix)
      {
      // Field control and group resolution here are done the same way as in getColumnOrder, so the
      // user fields hidden here are the ones removed from the order there.
      ConfigInfo configInfo = ContextManager.getConfigInfo(c);
      Hashtable fieldControl = configInfo.getHashtable(ConfigInfo.FIELDCONTROL);
      Vector userGroupNames = (Vector) c.mLongTerm.get("group");
      Vector groups = ContextManager.getBugManager(c).getGroups(userGroupNames);
      Vector<UserField> activeUserFields = UserField.getActiveUserFields(
          configInfo.mContextId);
      for (int i = 0; i < activeUserFields.size(); i++)
         {
         UserField uf = (UserField) activeUserFields.elementAt(i);
         String value = NewBug.controlVal(c, (uf.mId + 100),
             groups, fieldControl, null, false);
         if (AdminFieldControl.STATE_HIDDEN.equals(value))
            {
            // Don't show fields that are F
            continue;
            }
         // A split custom field gets one cell per filter name, labelled from mFilterName looked up
         // with the Integer part number. Other fields get one cell labelled with the translated
         // field name.
         if (uf.mType == 11
             && uf.getCustomUserField().showSeparateFieldsForColumnPrefs())
            {
            int size = uf.getCustomUserField().mFilterName.size();
            for (int j = 1; j <= size; j++)
               {
               c.mCurrent.put("BuildCheck"+suffix+(uf.mId + 100) + "." + j,
                   buildColumnCells(c, "" + (uf.mId + 100) +
                                    "." + j,
                                    (String) uf.getCustomUserField().mFilterName.
                                    get(new Integer(j)), addPosition, report, suffix));
               }
            }
         else
            {
            c.mCurrent.put("BuildCheck"+suffix+(uf.mId + 100), buildColumnCells(c,
                ""+(uf.mId + 100), UserField.getNameTranslation(c, uf),
                addPosition, report, suffix));
            }
         }
      }

   /**
    * Builds the cell for each fixed column from 1 to 29 that controlVal does not report as hidden,
    * labelled from MainMenu.mTitleTable; column 29 is built only on the data export page. Cells
    * are built for SEARCHSTRING and NOTES too, but a row is written only for ids in the column
    * order.
    */
   public static void putFixedColumnCells(Request c,boolean addPosition,
       boolean reportColumns, String suffix)
      {
      Hashtable fieldControl = ContextManager.getConfigInfo(c).getHashtable(ConfigInfo.FIELDCONTROL);
      Vector userGroupNames = (Vector) c.mLongTerm.get("group");
      Vector groups = ContextManager.getBugManager(c).getGroups(userGroupNames);
      String page = c.getAttribute("page");
      for (int i = 1; i <= 29; i++)
         {
         String value = NewBug.controlVal(c, i, groups, fieldControl, null, false);
         if( !AdminFieldControl.STATE_HIDDEN.equals(value)
             && (i != 29 || "com.other.AdminDataExport".equals(page)) )// column 29 only on the data export page
            {
            String title = (String) MainMenu.mTitleTable.get(new Integer(i));
            c.mCurrent.put("BuildCheck"+suffix+i, buildColumnCells(c,""+i, title, addPosition, reportColumns, suffix));
            }
         }
      }

    /** Apply the current user state to this view */

   static public void applyCheckedState(Request c, Vector menu,
       Hashtable attributes, String suffix, Boolean showChildren, Boolean showSpacer)
     {
     // Apply current user state to this view (checked columns etc).
     // First, do checkboxes
     for( Enumeration e = menu.elements(); e.hasMoreElements(); )
       {
       // Each id in menu becomes a Check+suffix+id+"checked" value of " CHECKED ", which fills the
       // matching <SUB> tag in the checkbox markup.
       String temp = (String)e.nextElement();
       c.mCurrent.put("Check"+suffix+temp+"checked", " CHECKED ");
       }
     // Now, do attributes
     for( Enumeration e = attributes.keys(); e.hasMoreElements(); )
       {
       // Attribute keys are matched by prefix, and their value, the column id, names the box. For
       // example, "RowCheck7" -> "7" sets RowCheck7checked. Keys with none of these prefixes, such
       // as mw-7, are copied as page values after escaping, except that a value of "-1" is not
       // copied.
       String temp2 = (String) e.nextElement();
       String temp3 = (String) attributes.get( temp2 );
       if ( temp2.startsWith("Row") )
         c.mCurrent.put("RowCheck"+temp3+"checked", " CHECKED ");
       else if ( temp2.startsWith("Wrap") )
         c.mCurrent.put("WrapCheck"+temp3+"checked", " CHECKED ");
       else if ( temp2.startsWith("Hist") )
         c.mCurrent.put("HistCheck"+temp3+"checked", " CHECKED ");
       else if ( temp2.startsWith("Sep") )
         c.mCurrent.put("SepCheck"+temp3+"checked", " CHECKED ");
       else if ( temp2.startsWith("Child") )
         c.mCurrent.put("ChildCheck"+temp3+"checked", " CHECKED ");
       // Only need to put non-default
       else if ( !temp3.equals("-1") )
         c.mCurrent.put(temp2,escapeHtml(temp3));
       }

     // A null flag and a false flag both leave the checkbox unticked, since no value is put.
     if ( showChildren != null )
      {
        if (showChildren.booleanValue())
          c.mCurrent.put("showChildrenCHECKED", " CHECKED");
      }
     if ( showSpacer != null )
      {
        if (showSpacer.booleanValue())
          c.mCurrent.put("showSpacerCHECKED", " CHECKED");
      }

     }

   private static String escapeHtml(String s)
     {
     // Only the five characters that matter in HTML text and quoted attributes are replaced. For
     // example, a"b becomes a&quot;b.
     StringBuffer sb = new StringBuffer(s.length());
     for (int i = 0; i < s.length(); i++)
       {
       char ch = s.charAt(i);
       switch (ch)
         {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(ch);
         }
       }
     return sb.toString();
     }

  }
