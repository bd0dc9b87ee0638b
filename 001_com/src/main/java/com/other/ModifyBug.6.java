package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action
{

    public static SimpleDateFormat getShortDateFormat( UserProfile user)
    {
        SimpleDateFormat sdf = null;
        try {
            // Use the configured short date format, or fall back to a fixed format on error
            sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sShortDateFormat>", 
                                                                 null,
                                                                 ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                                                                 user));
            setTimeZone(sdf, user);
            // Formatting the current time once makes a bad configured pattern or time zone fail
            // here, inside the try, so the caller gets the fixed fallback format instead of a
            // later failure.
            sdf.format(new Date());
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            sdf = Util.getSimpleDateFormat("MMM dd yyyy");
        }
        return sdf;
    }
    
    public static String fixDate( Date d, UserProfile user )
    {
        if( d == null )
            return "";
        // use the configured short date format
        SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sShortDateFormat>", 
                null,
                ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                user));
        setTimeZone(sdf, user);
        return sdf.format( d );
    }
    
    public static SimpleDateFormat getDateFormatInput( UserProfile user )
    {
        return getDateFormatInput(user, false);
    }
    
    public static SimpleDateFormat getDateFormatInput( UserProfile user, boolean putTime )
    {
        SimpleDateFormat sdf = null;
        String key = "sDateFormatInput";
        if (putTime)
            key = "sDateFormatTimeInput";
        try {
            Hashtable ht = ContextManager.getConfigInfo( 0 ).getHashtable( ConfigInfo.STRINGS );
            String dateFormat = HttpHandler.subst("<SUB " + key + ">", null, ht, user);
            if (dateFormat.trim().length()==0)  // the key may be missing from the configured strings
                throw new Exception(key + " string is blank!"); // jump to fallback routine if the key is blank
            sdf = Util.getSimpleDateFormat(dateFormat);
            setTimeZone(sdf, user);
            // Formatting the current time once makes a bad configured pattern fail here, inside
            // the try, so the fallback below applies.
            sdf.format(new Date());
        } catch (Exception e) {
            if( putTime ) { // call getDateFormatInput, if attempt to 'get' the date && time, fail
                // This retry passes putTime false, so it ends after one level: the date-only key
                // is used, and if that also fails the fixed "yyyy/MM/dd" format is used.
                return getDateFormatInput(user); // fall-back to just returning date, w/o time
            } else {
                ExceptionHandler.handleException(e);
                sdf = Util.getSimpleDateFormat("yyyy/MM/dd");
            }
        }
        return sdf;
    }
    
    public static String fixDateInput( Date d, UserProfile user )
    {
        if( d == null )
            return "";
        SimpleDateFormat sdf = getDateFormatInput(user, true); // use date && time when prepping date object to be displayed in input field
        setTimeZone(sdf, user);
        return sdf.format( d );
    }
    
    public static String fixHistoryDate( Date d, UserProfile user )
    {
        if( d == null )
            return "";
        SimpleDateFormat sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sHistoryDateFormat>", 
                                                                           null,
                                                                           ContextManager.getConfigInfo(0).getHashtable(ConfigInfo.STRINGS),
                                                                           user));
        setTimeZone(sdf, user);
        return sdf.format( d );
    }

    /**
     * Returns an empty string when there is no translation or the lookup throws.
     */
    public static String priorityText(Request req, int priority) {
        String text = "";
        try {
            text = AdminDefaultTranslations.translateForRequest(
                req, ConfigInfo.PRIORITY, Integer.toString(priority));
            if (text == null) {
                text = "";
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        return text;
    }
    
    public static void tweakBug( Request req, String baseKey, BugStruct bug )
    {
        UserProfile user = (UserProfile)req.mLongTerm.get( "userProfile" );
        // A zero value is written as an empty string so the page shows a blank field rather than
        // 0.
        if( bug.mEstimatedHours == 0 )
            req.mCurrent.put( baseKey + "mEstimatedHours", "" );
        if( bug.mActualHours == 0 )
            req.mCurrent.put( baseKey + "mActualHours", "" );
        if( bug.mPercentComplete == 0 )
            req.mCurrent.put( baseKey + "mPercentComplete", "" );
        if( bug.mParent == 0 )
            req.mCurrent.put( baseKey + "mParent", "" );
        req.mCurrent.put( baseKey + "mSubject", fixQuotes( bug.mSubject ) );
        try {
            // fixDate has no fallback format, so a failure in either date is logged here; fields
            // already written stay set, but the second date is skipped if the first one fails.
            req.mCurrent.put( baseKey + "mActualCompletionDate", fixDate( bug.mActualCompletionDate, user ) );
            req.mCurrent.put( baseKey + "mRequestedDueDate", fixDate( bug.mRequestedDueDate, user ) );
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        // Priority text
        req.mCurrent.put("bs.mPriorityText", priorityText(req, bug.mPriority));
    }
    
    public static Vector getFlowSet( String key, WorkflowStruct wfs, Vector startSet )
    {
        return getFlowSet(null, key, wfs, startSet);
    }
    
    /**
     * Returns the values the workflow allows for the field named by key, limited to startSet. Keys
     * starting with 'm' are read as public fields of wfFlow by reflection; any other key must be a
     * numeric user field id. Returns startSet when the workflow gives nothing, and null when both
     * are null.
     */
    public static Vector getFlowSet( Request req, String key, WorkflowStruct wfs, Vector startSet )
    {
        Vector flowSet = null;
        if( wfs != null && wfs.wfFlow != null )
        {
            try {
                Class flowClass = wfs.wfFlow.getClass();
                // the priority flow is held in mPriorityFlow
                if( key.equals( "mPriority" ) )
                    key = "mPriorityFlow";
                // An empty key throws here and a non-numeric user field key throws at new
                // Integer(key); both are logged by the catch below, and the result falls back to
                // startSet.
                if( key.charAt( 0 ) == 'm' ) {
                    Field f = flowClass.getField( key );
                    Object test = f.get( wfs.wfFlow );
                    // Integer-valued flow fields carry no value list and leave flowSet null.
                    if (test!=null && 
                       (!test.getClass().equals(Class.forName("java.lang.Integer"))))
                    {
                        if( test.getClass().equals( Class.forName("java.util.Vector") ) ) {
                            flowSet = (Vector)f.get( wfs.wfFlow );
                            // Vector.clone is a shallow copy, so the additions and removals below
                            // do not change the Vector stored in the workflow.
                            flowSet = (Vector)flowSet.clone();
                        } else {
                            ExceptionHandler.addMessage( "**** getFlowSet not working for : " + key );
                        }
                    }

                    // Get group assignment for user list.
                    if ((req != null) && key.equals("mAssignedTo")
                        && (wfs.wfFlow.mAssignedToGroup != null))
                    {
                        if (flowSet == null)
                            flowSet = new Vector();
                        for (Enumeration e =
                                 wfs.wfFlow.mAssignedToGroup.elements();
                             e.hasMoreElements(); )
                        {
                            Vector gusers =
                                ContextManager.getBugManager(req).getGroup((String)e.nextElement()).getUsers();
                            for (int i = 0; gusers != null && i < gusers.size(); i++) {
                                if (!flowSet.contains(gusers.elementAt(i))) {
                                    flowSet.addElement(gusers.elementAt(i));
                                }
                            }
                        }
                    }
                } else {
                    if( wfs.wfFlow.mUserFields != null )
                    {
                        Object o = wfs.wfFlow.mUserFields.get( new Integer(key) );
                        if( o != null && o.getClass().equals( Class.forName("java.util.Vector") ) )
                            flowSet = (Vector)(((Vector)o).clone());
                        // Group names for a user field are stored under the String key plus
                        // "Group", for example "5Group" for key "5", while its values are stored
                        // under the Integer 5.
                        o = wfs.wfFlow.mUserFields.get(key + "Group");
                        if (o != null &&
                            o.getClass().equals( Class.forName("java.util.Vector") ))
                        {
                            if (flowSet == null)
                                flowSet = new Vector();
                            for (Enumeration e = ((Vector)o).elements();
                                 e.hasMoreElements(); )
                            {
                                Vector gusers =
                                    ContextManager.getBugManager(req).getGroup((String)e.nextElement()).
                                    getUsers();
                                for (int i = 0; gusers != null && i < gusers.size(); i++) {
                                    if (!flowSet.contains(gusers.elementAt(i))) {
                                        flowSet.addElement(gusers.elementAt(i));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
        // An empty workflow set is treated as no restriction.
        if( flowSet == null || flowSet.size() == 0 )
            flowSet = startSet;
        // Keeps only values also in startSet; for example, a flowSet of A, B, C and a startSet of
        // B, C, D gives B, C. When flowSet is startSet itself nothing is removed.
        if( flowSet != null && startSet != null )
        {
            Object o = null;
            // enumerate a copy so removals do not skip elements
            for( Enumeration e = ((Vector)flowSet.clone()).elements(); e.hasMoreElements(); )
            {
                o = e.nextElement();
                if (!startSet.contains(o)) { flowSet.removeElement(o); }
            }
        }
        return flowSet;
    }
    
    /**
     * Area, environment and priority choices are limited only by the workflow. Users are also
     * limited to members of the given groups, projects to the groups' projects, and statuses to
     * getStatusSet.
     */
    public static void populateDropdowns( Request req, Vector groups, BugStruct bug, Hashtable vals, WorkflowStruct wfs )
    {
        ConfigInfo config = ContextManager.getConfigInfo(req);
        req.mCurrent.put( "areaDropdown", config.getDropdown(req,ConfigInfo.AREA, getCurrentVal( req, groups, MainMenu.AREA, bug.mArea, vals, wfs ), null, getFlowSet("mArea", wfs, null), true ) );
        req.mCurrent.put( "userDropdown", config.getDropdown(req, ConfigInfo.USERS, getCurrentVal( req, groups, MainMenu.ASSIGNEDTO, bug.mCurrentAssignedTo, vals, wfs ), null, getFlowSet(req, "mAssignedTo", wfs, Group.getUserSetForGroups(groups, req)), true ) );
        req.mCurrent.put( "envDropdown", config.getDropdown(req,ConfigInfo.ENV, getCurrentVal( req, groups, MainMenu.ENVIRONMENT, bug.mEnvironment, vals, wfs ), null, getFlowSet( "mEnvironment", wfs, null ), true) );
        req.mCurrent.put( "priDropdown", config.getDropdown(req,ConfigInfo.PRIORITY, getCurrentVal( req, groups, MainMenu.PRIORITY, Integer.toString(bug.mPriority), vals, wfs ), null, getFlowSet( "mPriority", wfs, null ), true ) );
        req.mCurrent.put( "projectDropdown", config.getDropdown(req,ConfigInfo.PROJECT, getCurrentVal( req, groups, MainMenu.PROJECT, bug.mProject, vals, wfs ), null, getFlowSet( "mProject", wfs, Group.getProjectSetForGroups(groups) ), true ));
        req.mCurrent.put( "statusDropdown", config.getDropdown(req, ConfigInfo.STATUS, getCurrentVal( req, groups, MainMenu.STATUS, bug.mCurrentStatus, vals, wfs ), null, getFlowSet( "mStatus", wfs, getStatusSet( req, bug )), true ));
        req.mCurrent.put( "jsInitVar", FieldHierarchyTable.buildAllHierarchyScripts(req, groups, bug, wfs));
    }
    
    /**
     * When restrictStatus is set, a non-admin user who did not enter the bug is not offered
     * statuses whose keys occur in sRestrictStatusValue. The bug's current status is always kept.
     */
    public static Vector getStatusSet( Request req, BugStruct bug )
    {
        ConfigInfo config = ContextManager.getConfigInfo(req);
        Hashtable strings = config.getHashtable(ConfigInfo.STRINGS);
        Hashtable allStatuses = config.getHashtable(ConfigInfo.STATUS);
        
        String restrictStatus = null;
        
        if( ContextManager.getGlobalProperties(req).getProperty("restrictStatus") != null )
        {
            if( req.mLongTerm.get("ADMIN") == null )
            {
                String login = (String)req.mLongTerm.get("login");
                // A bug with no recorded entrant is never restricted.
                if( bug.mEnteredBy != null && !bug.mEnteredBy.equals(login))
                {
                    restrictStatus = HttpHandler.subst( "<SUB sRestrictStatusValue>", req, strings);
                }
            }
        }
        Vector statusSet = new Vector();
        Enumeration enumer = allStatuses.keys();
        while (enumer.hasMoreElements())
        {
            String key = (String) enumer.nextElement();
            // This is a substring test, so any key that occurs anywhere in the configured string
            // is excluded.
            if( bug.mCurrentStatus.equals(key) || (restrictStatus == null) || (restrictStatus.indexOf(key) < 0) )
                statusSet.addElement(key);
        }
        return statusSet;
    }
    
    public static int getAttachmentPrompts(Request req, Properties globalProperties)
    {
        // Defaults to one prompt; an unparseable value is logged and the default is kept.
        int prompts = 1;
        if( globalProperties.getProperty("attachmentPrompts") != null )
        {
            try {
                prompts = Integer.parseInt(globalProperties.getProperty("attachmentPrompts"));
            } catch( Exception e ) {
                ExceptionHandler.handleException( e );
            }
        }
        
        // expose the prompt count and maximum to the page
        req.mCurrent.put( "promptCount", "" + prompts );
        // Matches the 15 rows getAttachmentInputs always builds.
        req.mCurrent.put( "promptMax",    "15" );

        return prompts;
    }
    
    // File upload inputs for the mobile layout
   public static String getAttachmentInputsMobile(int prompts)
   {
      StringBuffer sb = new StringBuffer();

      for(int i = 1; i <= prompts; i++)
      {
         // Field names are upload1..N and comment1..N, the same names getAttachmentInputs gives
         // when no prompt_no is passed.
         sb.append("<tr><td colspan=\"2\"><input class=formInput type=\"file\" name=\"upload" + i + "\" value=\"<SUB uploadValue" + i + ">\"> </td></tr>");
         sb.append("<tr><td width=\"10%\" style=\"border-bottom: solid\"><input class=\"formInput\" name=\"comment" + i + "\" /></td><td align=\"left\" style=\"border-bottom: solid\"><b><SUB sAttachmentComment></b></td></tr>");
      }

      return sb.toString();
   }

   public static String getAttachmentInputs( AttachmentManager am, long area, int prompts )
   {
      return getAttachmentInputs( am, area, prompts, -1);
   }

    /**
     * Always builds at least 15 prompt rows, or prompts rows if more, and hides rows past prompts
     * so addPrompt can show them in the page. With prompt_no 2 and row 3 the ids become upload2_3
     * and attachSep2_3, and addPrompt receives 2.
     */
    public static String getAttachmentInputs( AttachmentManager am, long area, int prompts, int prompt_no )
    {
       StringBuffer sb = new StringBuffer();
       int maxPrompt = 15;
       if( prompts > maxPrompt ) maxPrompt = prompts;
       
       String extraVar = "";
       String rowId = "";
       if( prompt_no > -1 )
       {
          extraVar = prompt_no + "_";
          rowId = "" + prompt_no;
       }
       
       for( int i = 1; i <= maxPrompt; i++ )
       {
          String shouldHide = "";
          if( i > prompts )
             shouldHide = " style=\"display: none;\"" ;
          
          String hideImg = "";
          // The add image shows only on the last visible row. With more than 15 prompts there is
          // no hidden row to show, so it is hidden on every row.
          if( (i < prompts) || (prompts > 15) )
             hideImg = " style=\"visibility: hidden;\"" ;
          
          AttachmentFolder folders = null;
          boolean hideComment = false;
          boolean hideVersion = false;
          try
          {
             // On any failure the folder root is null and both hide flags stay false.
             folders = am.getAttachmentFolderRoot( area, new Vector() );
             
             Properties globalProperties = ContextManager.getGlobalProperties(am.getContextId());
             // Any value other than empty or "0" counts as true.
             hideComment = globalProperties.getProperty("attachmentHideComment") != null &&
                "".equals(globalProperties.getProperty("attachmentHideComment")) == false &&
                "0".equals(globalProperties.getProperty("attachmentHideComment")) == false;
             hideVersion = globalProperties.getProperty("attachmentHideVersion") != null &&
                "".equals(globalProperties.getProperty("attachmentHideVersion")) == false &&
                "0".equals(globalProperties.getProperty("attachmentHideVersion")) == false;
          }
          catch( Exception e ) {
             folders = null;
          }
          
          if( i > 1 )
             sb.append("<tr id=attachSep"+extraVar+i+shouldHide+"><td colspan=4><HR></td></tr>");
          
          boolean oldAttach = false;
          // Any value of oldAttachmentModel turns on the old model; the folder and version cells
          // are then left empty but kept, so the columns still line up.
          if (ContextManager.getGlobalProperties(0).getProperty("oldAttachmentModel") != null) {
             oldAttach = true;
          }
          
          String folderRow = "<td class=label></td><td class=input></td>";
          if( oldAttach == false )
              folderRow = "      <td class=label style=\"font-weight:bold;text-align:right;\"> <SUB sAttachmentFolder>: </td>" +
                          "      <td class=input> " + 
                          getFolderMoveHtml( folders, folders, "uploadfolder" + extraVar + i, 0, true ) +
                          " </td>";
          
          // Comment and version share one row. When the comment is hidden, the version input spans
          // 3 columns to fill the comment's two cells as well as its own.
          int span = 1;
          if (hideComment) {
             span++;
             span++;
          }

          String verRow = "";
          if (! hideVersion) {
             verRow = "<td class=label></td><td class=input colspan=" + span + "></td>";
             if( oldAttach == false )
                verRow = "      <td class=label style=\"font-weight:bold;text-align:right;\"> <SUB sAttachmentVersion>: </td>" +
                         "      <td class=input style=\"padding-right: 6px;\" colspan=" + span + "> "+
                            "<input class=formInput name=\"attachversion" + extraVar + i + "\"> </td>";
          }
          
          String mainDiv = 
             "<tr id=prompt"+extraVar+i+shouldHide+">" +
             "      <td class=label> <table align=right cellpadding=0 cellspacing=0><tr><td><img "+hideImg+" id=\"uploadImage"+extraVar+i+"\" src=\"<SUB REVISIONPREFIX>com/other/add.gif\" onclick=\"addPrompt("+rowId+");\"></td></tr></table> <SUB sAddAttachment>: </td>" +
             "      <td class=input> <input class=formInput type=\"file\" name=\"upload"+extraVar+i+"\" value=\"<SUB uploadValue"+extraVar+i+">\"> </td>" +
             folderRow +
             "</tr>";
          sb.append(mainDiv);
          
          sb.append("<tr id=attachAdvanced"+extraVar+i+shouldHide+">");
          
          span = 1;
          // When the version is hidden, the comment input spans 3 columns to fill the version's
          // two cells as well as its own.
          if (hideVersion) { span++; span++; }

          if (! hideComment) {
             String advancedDiv = "";
             advancedDiv +=
                "      <td class=label style=\"font-weight:bold;text-align:right;\"> <SUB sAttachmentComment>: </td>" +
                "      <td class=input style=\"padding-right: 6px;\" colspan=" + span + "> "+
                   "<input class=formInput name=\"comment" + extraVar + i + "\"> </td>";
             sb.append(advancedDiv);
          }
          
          sb.append(verRow + "</tr>");
       }
       
       return sb.toString();
    }

    // Treats the supplied text as HTML markup when it contains both the '<' and '>' delimiters.
    public static boolean htmlTest(String dataToTest) {        
        boolean dataToTestContainsHtmlMarkup = false; // starting position
        
        // if supplied string contains any data...look at further analysis
        if (dataToTest.length() > 0) {
            // The two delimiters may appear anywhere and in any order, so "a > b < c" also counts.
            // A null argument throws NullPointerException at length().
            if (dataToTest.indexOf("<") >= 0 && dataToTest.indexOf(">") >= 0) {                            
                dataToTestContainsHtmlMarkup = true;
            }                    
        }
        
        return dataToTestContainsHtmlMarkup;
    }
    
}
