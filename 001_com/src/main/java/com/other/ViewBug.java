/*
 * Builds the read-only page for a single bug by filling request.mCurrent with values and HTML
 * fragments that carry <SUB name> placeholders for a later substitution pass. The instance method
 * process is the entry point. It loads the bug, applies the session security filter and copies the
 * bug's fields under "bs." keys. It then calls the static helpers in turn: view, edit and
 * previous/next links, the email response and forward forms, discussion history, the notify list
 * row, the attachments row and the child-bug table. When a Word export is requested, it also
 * assembles a RAW response from the laid-out fields. Because mCurrent is both the input and the
 * output, later steps read keys earlier steps wrote. Some keys, such as GENERATECHILDTABLE_ and
 * PARENTID, are set only around the call that needs them and then removed.
 */
package com.other;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The page's Action; the work happens in process, and the public static helpers below fill parts
 * of the same request state.
 */
public class ViewBug implements Action {
    /**
     * When this key is present in mCurrent, the edit link is built without its onClick handler;
     * the value itself is not read, only its presence.
     */
    public static final String FOR_NOTIFICATION_KEY = "FOR_NOTIFICATION";

    /**
     * Reads the viewed bug's id from the "bugId" entry of mCurrent and writes link fragments back
     * into mCurrent. The edit link is shown only when the user is not read-only for this bug.
     * Previous, next and jump links come from the position of that bug in the current set's bug
     * list. A hookup runs at the end so it can change any of them.
     */
    public static void addViewBugLinks(Request request) {
        int contextId = ContextManager.getContextId(request);
        // The context id is written into the URL here, but the bug id is left as <SUB bugId> for
        // the substitution pass to fill; plainViewString is the same link in a plain-text form.
        request.mCurrent.put("viewString", "<A HREF=\""+
                             "<SUB URLADD>&page=com.other.ViewBug&CONTEXT="+contextId+
                             "&bugId=<SUB bugId>\"" +
                             ">[<SUB sViewBug>]</A>");
        request.mCurrent.put("plainViewString","[<SUB sViewBug>]: <SUB URLADD>&page=com.other.ViewBug&CONTEXT="+
                             contextId+"&bugId=<SUB bugId>"); // Plain text

        // Groups held in the long-term (session) map are passed through the bug manager before the
        // read-only group check below.
        Vector groups = (Vector) request.mLongTerm.get("group");
        groups = ContextManager.getBugManager(request).getGroups(groups);

        // Only the presence of addExtraLinks matters; it adds the new-bug and main-menu links in
        // both HTML and plain forms.
        if (request.mCurrent.get("addExtraLinks") != null) {
             request.mCurrent.put("newString", "<A HREF=\"<SUB URLADD>&page=com.other.NewBug\">[<SUB sNewBug>]</A>");
             request.mCurrent.put("plainNewString", "[<SUB sNewBug>]: <SUB URLADD>&page=com.other.NewBug"); 
             request.mCurrent.put("mainmenuString", "<A HREF=\"<SUB URLADD>&page=com.other.MainMenu\">[<SUB sMainMenu>]</A>");
             request.mCurrent.put("plainMainmenuString", "[<SUB sMainMenu>]: <SUB URLADD>&page=com.other.MainMenu"); 
        }

        SetDefinition setDef = null;
        setDef = MainMenu.getSetDefinition(request);
        BugManager bugManager = ContextManager.getBugManager(request);

        // readOnly starts from the page-wide setting; only a user who is not already read-only but
        // belongs to a read-only group gets the per-bug security check below.
        boolean memberOfReadonlyGroup = Group.memberOfReadonlyGroup(groups), readOnly = MainMenu.isReadOnly(request);
        if (!readOnly && memberOfReadonlyGroup) {
            Vector filterVector = null;
            BugStruct foundBug = null;
            long bugId = -1;
            try {
                // An absent bugId becomes the text "null" and parseLong throws; that failure, a
                // failed load, or a null set definition all fall to the catch and leave readOnly
                // unchanged.
                bugId = Long.parseLong(""+ request.mCurrent.get("bugId"));
                foundBug = bugManager.loadBug(bugId);
                // A bug that fails the set's security filters, called here with the extra true
                // flag, makes only this bug read-only for the user.
                if (!FilterStruct.bugPassesFilters(setDef.mSecFilterVector, foundBug,request, true)) {
                    readOnly = true;
                }
            } catch (Exception e) {
                // Bug could not be loaded: keep the current setting
            }
        }
        if (!readOnly) {
            String controlParams = "";
            // The addStateInfo click handler is attached only when the fragment is not being built
            // for a notification.
            if (request.mCurrent.get(FOR_NOTIFICATION_KEY) == null) {
                controlParams = " onClick=\"return addStateInfo(this);\"";
            }
            
            request.mCurrent.put("editString", "<A HREF=\""+
                                 "<SUB URLADD>&page=com.other.ModifyBug&CONTEXT="+contextId+
                                 "&bugId=<SUB bugId>\""+
                                 controlParams+
                                 "><span class=editLink>[<SUB sEditBug>]</span></A> &nbsp;&nbsp;&nbsp;&nbsp;");
            request.mCurrent.put("plainEditString","[<SUB sEditBug>]: <SUB URLADD>&page=com.other.ModifyBug&CONTEXT="+
                                 contextId+"&bugId=<SUB bugId>"); // Plain text
        } else {
            // A read-only user gets an empty edit link; plainEditString is not written in this
            // case.
            request.mCurrent.put("editString", "");
        }
        // Without a set definition, no previous, next or jump links are built, but the hookup at
        // the end still runs.
        if (setDef != null) { // Previous and next links within the current set
            BugStruct theBug = null; // The bug being viewed
            long theBugId = -1;
            try {
                // If the viewed bug cannot be loaded, theBug stays null and the scan below
                // compares ids only, without the set's comparer.
                theBugId = Long.parseLong(""+ request.mCurrent.get("bugId"));
                theBug = bugManager.loadBug(theBugId);
            } catch (Exception e) {
                // Bug could not be loaded: compare by id only
            }
            Vector filterVector = null;
            BugStruct foundBug = null;

            BugStruct previousBug = null;
            BugStruct nextBug = null;
            boolean choose = false;

            Vector backList = new Vector();

            // e is read in the set's list order and is kept open after the scan, because the next
            // and jump links continue reading from where the scan stopped.
            Enumeration e = bugManager.getBugList(setDef, request).elements();
            while (e.hasMoreElements()) {
                foundBug = (BugStruct)e.nextElement();
                // A bug counts as earlier when its id text differs from the viewed id and the
                // comparer does not return 1 for it. For ids 5, 7, 9 and viewed bug 7: bug 5 goes
                // into backList and becomes previousBug, then 7 matches and stops the scan. If the
                // viewed bug is not in the list, the first bug for which the comparer returns 1
                // stops the scan instead.
                if (!((foundBug.mId + "").equals(request.mCurrent.get("bugId"))) &&
                    ((theBug == null) || (setDef.mBugComparer.compare(theBug, foundBug) != 1))  // < previous bug
                    ) {
                    // Still before the current bug
                    previousBug = foundBug;
                    backList.addElement(previousBug); // All bugs before the current one
                } else {
                    // A compare result of 1 means the found bug sorts after the viewed one, so the
                    // bug that stopped the scan is itself the next bug.
                    if ((theBug != null) && (setDef.mBugComparer.compare(theBug,foundBug) == 1)) { // > next bug
                        nextBug = foundBug;
                    }
                    choose = true;
                    break;
                }
            }
            // When the scan stopped on the viewed bug itself, the next element is the next bug. At
            // the end of the list nextElement throws; the exception is swallowed and nextBug stays
            // null. In the 5, 7, 9 example this picks 9.
            if (choose && (nextBug == null)) { // Current bug found: take the one after it
                try {
                    nextBug = (BugStruct)e.nextElement();
                } catch (Exception ee) {
                    // Do nothing
                }
            }
            boolean includePrevAndNext = false;
            Properties gp = ContextManager.getGlobalProperties(request);

            // Jump links (ten back or first, ten ahead or last) appear only when the
            // enableJumpLinks global property is present; its value is not read.
            if (gp.getProperty("enableJumpLinks") != null) {
                includePrevAndNext = true;
            }
            if (previousBug != null) {
                request.mCurrent.put("previousString", "<A HREF=\""+
                                     "<SUB URLADD>&page=com.other.ViewBug&bugId="+previousBug.mId+
                                     "\">[<SUB sPreviousBug>]</A>");
                if (includePrevAndNext) {
                    // backList holds every earlier bug in list order, so the element at size-10 is
                    // ten places before the viewed bug. With 15 earlier bugs this is index 5. With
                    // 2 to 9 earlier bugs the first bug is used and labelled as a jump to the
                    // first. With just one earlier bug no jump link is added, because the previous
                    // link already points there.
                    int numberLess = 10;
                    BugStruct testBug = null;
                    if (backList.size() >= numberLess) {
                        testBug = (BugStruct)backList.elementAt(backList.size()-numberLess);
                        request.mCurrent.put("prev10String", "<A HREF=\""+
                                     "<SUB URLADD>&page=com.other.ViewBug&bugId="+testBug.mId+
                                     "\">[<SUB sPrevious10>]</A>");
                    } else if (backList.size()>1) {
                        testBug = (BugStruct)backList.firstElement();
                        request.mCurrent.put("prev10String", "<A HREF=\""+
                                     "<SUB URLADD>&page=com.other.ViewBug&bugId="+testBug.mId+
                                     "\">[<SUB sJumpFirst>]</A>");
                    }

                }
            }
            if (nextBug != null) {
                request.mCurrent.put("nextString", "<A HREF=\""+
                                     "<SUB URLADD>&page=com.other.ViewBug&bugId="+
                                     nextBug.mId+
                                     "\">[<SUB sNextBug>]</A>");
                if (includePrevAndNext) {
                    // nextBug has already been read from e, so nine more reads land ten places
                    // after the viewed bug.
                    int testInt = 9;
                    BugStruct testBug=null;
                    while (testInt != 0) {
                        try {
                            // The counter is decremented before the read, so the loop still ends
                            // after nine passes even when every remaining read throws.
                            testInt--;
                            testBug = (BugStruct)e.nextElement();
                            if (testInt == 0) {
                                request.mCurrent.put("next10String", "<A HREF=\""+
                                     "<SUB URLADD>&page=com.other.ViewBug&bugId="+
                                     testBug.mId+
                                     "\">[<SUB sNext10>]</A>");
                            }
                        } catch (Exception testE) {
                            // When the list runs out before nine reads, the last bug read becomes
                            // a jump-to-last link. If no extra bug could be read, next10String is
                            // not set.
                            if (testBug != null) {
                                request.mCurrent.put("next10String", "<A HREF=\""+
                                     "<SUB URLADD>&page=com.other.ViewBug&bugId="+
                                     testBug.mId+
                                     "\">[<SUB sJumpLast>]</A>");
                             }
                        }
                    }
                }
            }
        }
        // Allow for changes to previous and next links
        HookupManager.getInstance().callHookup("com.other.ModifyBug.populateLinksOverride",
                                               request, request);
    }

    /**
     * Adds the notify list row and its text-only form unless field control and the workflow hide
     * the field; when hidden, nothing is written or removed. <SUB notifyUserList> is filled from
     * the key process sets from the bug's notify list.
     */
    public static void addNotifyListRow(Request request, Vector groups, 
                                         Hashtable fieldControl,
                                         WorkflowStruct wf) {

        String control = NewBug.controlVal(request, MainMenu.NOTIFYLIST, groups, fieldControl,wf, false);
        if (!AdminFieldControl.STATE_HIDDEN.equals(control)) {
            request.mCurrent.put("builtin"+MainMenu.NOTIFYLIST,
                                    "<tr><td class=label colspan=1><SUB sColumnNotifyList>:</td><td class=remainder colspan=3>"+
                                    "<DIV class=fullLine>"+
                                    "<SUB notifyUserList>&nbsp;"+
                                    "</DIV></td></tr>");
            request.mCurrent.put("textOnlyBuiltin"+MainMenu.NOTIFYLIST,
                                    "<SUB sColumnNotifyList> : <SUB notifyUserList>\n");
        }
    }
    /**
     * Rebuilds the attachments row for the given bug id from ModifyBug's attachment table.
     */
    public static void addAttachmentsRow(Request request, Vector groups, 
                                         Hashtable fieldControl,
                                         String bugId,
                                         UserProfile up,
                                         WorkflowStruct wf) {
        String control = NewBug.controlVal(request, MainMenu.ATTACHMENTS, groups, fieldControl,wf, false);
        // The old HTML row is removed first, so a hidden field or an empty attachment table leaves
        // no builtin row from an earlier call.
        request.mCurrent.remove("builtin"+MainMenu.ATTACHMENTS);

        // Only the presence of AnonLinks matters; it is passed on so the attachment table is built
        // with anonymous links.
        boolean anonymousLinks = (request.mCurrent.get("AnonLinks") != null);

        if (!AdminFieldControl.STATE_HIDDEN.equals(control)) {

            int contextId = ContextManager.getContextId(request);

            String attachmentTable = ModifyBug.getAttachTable(request, bugId, contextId, false, anonymousLinks, up);
            // A null or empty table adds no row; the text-only form points at the
            // TEXTONLYATTACHMENTLIST placeholder rather than the table itself.
            if ((attachmentTable != null) && (attachmentTable.length()>0)) {
                request.mCurrent.put("builtin"+MainMenu.ATTACHMENTS,
                                     "<tr><td colspan=4>"+
                                     attachmentTable+
                                     " </td></tr>");
                request.mCurrent.put("textOnlyBuiltin"+MainMenu.ATTACHMENTS,
                                     "<SUB TEXTONLYATTACHMENTLIST>"+"\n");
            }
        }
    }

    /**
     * Builds the bug's history as HTML, newest entry first, by walking the full history from the
     * highest index down. Normally each non-empty entry gets a bold "[n]" label. In Outlook format
     * only the entries checked on the form are kept, and each is preceded by an email-style
     * From/Sent/To/Subject block.
     */
    public static StringBuffer buildHistoryText(Request request, BugStruct bugStruct, UserProfile up) {
          Properties gp = ContextManager.getGlobalProperties(request);

          // Only the presence of discussionOutlookFormat matters. The date format gives day, full
          // month name, four-digit year and 24-hour time for the Sent line.
          boolean isOutlookFormat = gp.get("discussionOutlookFormat") != null;
          DateFormat history2003sdf = new SimpleDateFormat("dd MMMMMMMMM yyyy HH:mm");

          StringBuffer history = new StringBuffer();
          // Selected indices arrive as a whitespace-separated list of zero-based history
          // positions, for example "0 3 4"; an absent attribute reads as "", an empty list.
          StringTokenizer value = new StringTokenizer(request.getAttribute("checkedHistoryCheckboxes"));
          Vector selectedBugEntriesVectorIndices = new Vector();
          while (value.hasMoreElements()) {
                selectedBugEntriesVectorIndices.addElement(value.nextToken());
          }

          try {
              // The bug passed in may not carry all its history entries, so the full bug is
              // fetched and its history is walked instead.
              BugStruct fullBug = QuickSearch.getFullBug(bugStruct); // Make sure we have the full history
              // Indices are zero-based positions in mBugHistory, the same numbers the checked list
              // carries, so the loop index can be matched against the tokens as text.
              for (int i=fullBug.mBugHistory.size()-1;i>=0;i--) {
                   // In Outlook format only the checked entries are shown
                   if (isOutlookFormat
                          && !((i != (fullBug.mBugHistory.size()-1)
                                   || !selectedBugEntriesVectorIndices.isEmpty())
                               && selectedBugEntriesVectorIndices.contains(""+i))) {
                        // In Outlook format an entry is kept only when its index is in the checked
                        // list, so an empty list keeps nothing. For a history of six entries and
                        // the list "0 3 4", entries 4, 3 and 0 are output in that order.
                        continue;
                    }
                    BugEntry be = (BugEntry)fullBug.mBugHistory.elementAt(i);
                    String description = be.mDescription;
                    // Do not show mass updates, imports and automatic updates
                    if (ServerConstants.PASSIT &&
                        (description.startsWith("Mass Update") ||
                         description.startsWith("MassUpdate") ||
                         description.startsWith("import") ||
                         description.startsWith("manual import") ||
                         description.startsWith("auto"))
                        ) {
                        continue;
                    }
                    // Entries with no description text add nothing, neither a label nor a blank
                    // line.
                    if (description == null || description.length() == 0) {
                        continue;
                    }
                    // The label uses the viewer's short date-time format. Entry index 0 is shown
                    // as "[1]", followed by the separator text MainMenu builds from the entry with
                    // "<br>" as its break.
                    SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(up);
                    String label = HtmlDescription.wrapBold("["+(i+1)+"]"+MainMenu.getDescSep(sdf, be, "<br>"));
                    String currentDescription = HtmlDescription.formatDescription(request, description, isOutlookFormat);
                    if (isOutlookFormat) {

                        // The sender is the user's tag in the bug's context, or the raw mWho value
                        // when no tag is found; the recipient is the bug's creator.
                        String from = UserProfile.getTagOnly(be.mWho, fullBug.mContextId);

                        if (from.length() == 0) {
                             from = be.mWho;
                        }
                        String to = fullBug.mEnteredBy;
                        if (from.indexOf("@")>0) {
                            gp.getProperty("from");
                        }
                        // From, To and Subject are HTML-escaped before going into the block, and
                        // Sent is the entry's time in the format set up above; in this format the
                        // numbered label is not used.
                        String sig = "<br><br><div style='border:none;border-top:solid #B5C4DF 1.0pt;padding:3.0pt 0cm =0cm 0cm'><B>"+
                                          "From:</b> "+ModifyBug.escapeHTML(from, request, false)+"<br>"+
                                          "<b>Sent:</b> " + history2003sdf.format(be.mWhen) +
                                          "<br><b>To:</b> "+ModifyBug.escapeHTML(to, request, false)+"<br>"+
                                          "<b>Subject:</b> " + ModifyBug.escapeHTML(fullBug.mSubject, request, false) + "<br><br>";

                        history.append(sig + currentDescription+"<br>");

                    }
                    else {
                        history.append(label+currentDescription+"<br>");
                    }
              }
          } catch (Exception e) {
              // Any failure is passed to the exception handler, and whatever was appended before
              // it is still returned.
              ExceptionHandler.handleException(e);
          }
          return history;
    }

    /**
     * Adds the discussion history when the commentFieldHistory or commentFieldHistoryInRequest
     * global property is present. The InRequest form stores the raw history HTML under its own
     * key. The plain form adds a read-only scrolling text area row after the existing description
     * row. With both properties present, both are done.
     */
    public static void addDiscussionHistory(Request request, 
                                            BugStruct bugStruct,
                                            UserProfile up,
                                            WorkflowStruct wf,
                                            boolean isEditableMode) {
        
        Properties gp = ContextManager.getGlobalProperties(request);
        boolean readOnlyHistory = gp.getProperty("commentFieldHistory") != null;
        boolean readOnlyHistoryInRequest = gp.getProperty("commentFieldHistoryInRequest") != null;
        if (readOnlyHistory || readOnlyHistoryInRequest) {
            StringBuffer history = buildHistoryText(request, bugStruct, up);
            // The raw history is stored under the description key with "discussion" appended; if
            // only the InRequest property is set, the method ends here without adding the text
            // area row.
            if (readOnlyHistoryInRequest) {
                request.mCurrent.put("builtin"+MainMenu.DESCRIPTION+"discussion", history.toString());
                 
                if (!readOnlyHistory) {
                    return;
                }
            }
            String label = "TF_DEFAULT22";

            // The row is added when there is history text, or, when PASSIT is set, even with an
            // empty history.
            if (history.length() > 0 || ServerConstants.PASSIT) {
                // Text-format links are registered for the TF_DEFAULT22 label with parameters for
                // this bug id, reverse=1 and dBugEntry=-1.
                ModifyBug.addTextFormatLinks(request, 22, label, "&reverse=1&dBugId="+bugStruct.mId+"&dBugEntry=-1");
                String description = (String)request.mCurrent.get("builtin"+MainMenu.DESCRIPTION);

                // An existing description row is kept and "<tr>" opens a new row after it; when
                // there is none, the history row stands alone. For a description "<td>a</td>" the
                // result starts "<td>a</td><tr><td class=label>".
                String descriptionInTable = description == null || description.length()<=0 ? "" : description+"<tr>";
                String labelAndBreak = "<td class=label><SUB "+label+"></td>";
                // Edit pages use a plain label cell; the view page asks NewBug for its usual field
                // label, passing the same TF_DEFAULT22 label key.
                if (!isEditableMode) {
                    labelAndBreak = NewBug.getLabel(request, "mDescription", "sDescription", true, false, false, label);
                }

                request.mCurrent.put("builtin"+MainMenu.DESCRIPTION, 
                                     descriptionInTable + labelAndBreak + 
                                         NewBug.getTextAreaReadOnly(ModifyBug.fixDescription(history.toString()), "overflow:auto; height: 100px;")
                                     );
            }

        }
    }

    /**
     * Handles one view request and always leaves the result in mCurrent. On success that is the
     * page values; on failure it is an error message and the page is switched to com.other.error.
     * A Word export instead stores the whole response text under RAW. The bug's loaded entries are
     * cleared at the end unless an earlier return skips that step.
     */
    public void process(Request request) {

        // Elapsed times for the A to D sections are taken in milliseconds and formatted as seconds
        // with two decimals, so 1234 ms reads as "1.23".
        long timeA = System.currentTimeMillis();

        StringBuffer debugTime = new StringBuffer();
        double debugAB = -1;
        double debugABC = -1;
        NumberFormat nf = new DecimalFormat("0.00");

        // The context switch runs first so that the bug manager, config and property lookups below
        // all use the requested context.
        SwitchContext.switchContext(request); // Make sure we are in right context
        String bugId = null;
        WorkflowStruct wf  = null;
        MainMenu.setCurrentTab(request, "");

        BugStruct bugStruct = null; 
        BugManager bugManager = ContextManager.getBugManager(request);
        ConfigInfo ci = ContextManager.getConfigInfo(request);

        try {
            // A missing bugId attribute makes trim throw, and a non-numeric id makes parseLong
            // throw. Both end in the general catch, which shows the escaped id (or "null") in a
            // cannot-find-bug error.
            bugId = request.getAttribute("bugId");
            bugId = bugId.trim();
            bugStruct = bugManager.getBug(Long.parseLong(bugId));
            String numEntries = ""+bugStruct.mBugHistory.size();
            request.mCurrent.put("numHistoryEntries", numEntries);

            // The security filter comes from the session. A bug that neither bypasses security nor
            // passes the filter gets a no-permission error. The return skips everything after the
            // try, including the field layout and the clearing of bug entries.
            Vector secFilterVector = (Vector)request.mLongTerm.get("SECFILTER");
            if (secFilterVector != null && !FilterStruct.checkSecurityBypass(request, bugStruct) &&
                !FilterStruct.bugPassesFilters(secFilterVector, bugStruct,request)) {
                request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                request.mCurrent.put("page", "com.other.error");
                return;
            }
            // Word exports are rendered without the page's links.
            if (request.mCurrent.get("exportBugDetailsToWord") != null) {
                request.mCurrent.put("HideLinks", "true"); 
            }
            // The workflow matched for this bug is passed to every field-control decision below,
            // so the same field can be shown or hidden differently per workflow.
            wf = WorkflowStruct.matchWf(request, bugStruct, null);
            Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
            Vector groups = (Vector)request.mLongTerm.get("group");
            groups = bugManager.getGroups(groups);
            UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");

            // Copies the bug's fields into mCurrent under the "bs." prefix. Every
            // builtinFieldReadOnly call below reads its value from one of these keys, so this must
            // come first.
            HttpHandler.populateObject(request.mCurrent, "bs.", bugStruct, userProfile); //bs.mId, etc
            ModifyBug.tweakBug(request, "bs.", bugStruct);

            request.mCurrent.put("areaDropdown", ci.getDropdown(request, "area", bugStruct.mArea));
            request.mCurrent.put("projectDropdown", ci.getDropdown(request, "project", bugStruct.mProject));

            request.mCurrent.put("userDropdown", ci.getDropdown(request, "users", bugStruct.mCurrentAssignedTo));
            request.mCurrent.put("envDropdown", ci.getDropdown(request, "env", bugStruct.mEnvironment));
            request.mCurrent.put("priDropdown", ci.getDropdown(request, "pri", Integer.toString(bugStruct.mPriority)));
            request.mCurrent.put("statusDropdown", ci.getDropdown(request, "status", ""));

            // The escaped subject and version overwrite the raw values just copied, so this must
            // come after populateObject.
            request.mCurrent.put("bs.mSubject", ModifyBug.escapeHTML(bugStruct.mSubject, request, false));
            request.mCurrent.put("bs.mVersion", ModifyBug.escapeHTML(bugStruct.mVersion, request, false));
            
            // The notify list is joined with ", ". The notify row template reads this key, and
            // addEmailForms removes it and puts it back.
            request.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(bugStruct.mContextId, 
                                                                                 bugStruct.mNotifyList, 
                                                                                 ", "));
            
            // Links are built after the bug is loaded; addViewBugLinks reads the bugId entry of
            // mCurrent, not the trimmed local variable.
            addViewBugLinks(request);
            // Email response and forward forms
            try {
                // A failure while building the email forms is ignored, so the rest of the page
                // still renders without them.
                addEmailForms(request, bugStruct);
            }
            catch (Exception e) {
            }           

            // Each call renders one built-in field read-only according to field control and the
            // workflow, using the named bs.* key. The overloads with extra arguments pass an empty
            // string and a number (1 or 3) for some fields.
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ID, 
                                        "sColumnBugId", "bs.mUniqueProjectId", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ELAPSEDTIME, 
                                        "sColumnElapsedTime", "bs.mElapsedTime", "",  fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.RANK, 
                                        "sColumnRank", "bs.mRankCache", "", 1, fieldControl, wf);


            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ENTEREDBY, 
                                        "sColumnEnteredBy", "bs.mEnteredBy", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ENTEREDDATE, 
                                        "sColumnDateEntered", "bs.mDateEntered", fieldControl, wf);

            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.LASTMODIFIEDBY, 
                                        "sColumnLastModifiedBy", "bs.mLastModifiedBy", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.DATELASTMODIFIED, 
                                        "sColumnDateLastModified","bs.mDateLastModified", fieldControl, wf);

            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ASSIGNEDTO, 
                                        "sColumnAssignedTo", "bs.mCurrentAssignedTo", fieldControl, wf);

            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.PROJECT, 
                                        "sColumnProject", "bs.mProject", fieldControl, wf);

            Properties gp = ContextManager.getGlobalProperties(request);
            // When showRejectedCount is present, the bug's rejected count is added as a separate
            // fragment.
            if (gp.getProperty("showRejectedCount") != null) {
                 request.mCurrent.put("rejectedCount", " (<SUB sColumnRejectedCount>="+bugStruct.mRejectedCount+")");
            }

            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.STATUS, 
                                        "sColumnStatus", "bs.mCurrentStatus", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.PRIORITY, 
                                         "sColumnPriority", "bs.mPriority", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.SUBJECT, 
                                            "sColumnSubject", "bs.mSubject", "", 3, fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ENVIRONMENT, 
                                            "sColumnEnvironment", "bs.mEnvironment", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.VERSION, 
                                            "sColumnVersion", "bs.mVersion", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.AREA, 
                                        "sColumnArea", "bs.mArea", fieldControl, wf);
            String customOutput = UserField.getCustomRows(false,
                                                          request, 
                                                          bugStruct, 
                                                          true /* no placement checks */, 
                                                          false, 
                                                          false, 
                                                          false, 
                                                          userProfile, 
                                                          false,
                                                          wf);
            request.mCurrent.put("customFields", customOutput);

            // The first description is escaped, fixed and split for notifications before it is
            // stored. The FIRSTDESCRIPTION field further down reads it back from
            // bs.FirstDescription.
            String firstDescription = NewBug.separateTextForNotifications(request,ModifyBug.fixDescription(ModifyBug.escapeHTML(bugStruct.firstDescription(userProfile), request, false, true)));
            request.mCurrent.put("bs.FirstDescription", firstDescription);
            String lastDesc = ModifyBug.fixDescription(ModifyBug.escapeHTML(bugStruct.lastDescription(userProfile), request, false, true));
            // With enableLastDescOnlyIfClosed, the last-description marker is set to a single
            // space unless the bug's status text occurs inside the substituted sClosedComparison
            // string. The check is a substring search: with a comparison text "Closed Verified",
            // status "Open" sets the marker and "Closed" does not.
            if (gp.getProperty("enableLastDescOnlyIfClosed") != null) {
                 String closedComp = HttpHandler.subst("<SUB sClosedComparison>", request,ci.getHashtable(ConfigInfo.STRINGS));
                 if ((closedComp == null) || (closedComp.indexOf(bugStruct.mCurrentStatus)<0)) {
                     request.mCurrent.put("VIEWBUGLASTDESCFIELD", " ");
                 }
            }
            lastDesc = NewBug.separateTextForNotifications(request, lastDesc);
            request.mCurrent.put("bs.LastDescription", lastDesc);




            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.FIRSTDESCRIPTION, 
                                        "sFirstDescription", "bs.FirstDescription", "", 3, fieldControl, wf, "com.other.ViewBug");
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.LASTDESCRIPTION, 
                                            "sLastDescription", "bs.LastDescription", "", 3, fieldControl, wf, "com.other.ViewBug");

            // The history is added in view mode (false), so its label comes from NewBug.getLabel
            // rather than a plain label cell.
            addDiscussionHistory(request, bugStruct, userProfile, wf, false);
            addNotifyListRow(request, groups, fieldControl, wf); // Notify list field
            long timeB = System.currentTimeMillis();
            debugAB = (double)(timeB-timeA)/ 1000.0;
            debugTime.append("A: "+nf.format(debugAB));
            // Receives the trimmed bug id text, which the attachment table is built from.
            addAttachmentsRow(request, groups, fieldControl, bugId, userProfile, wf); // attachments
            long timeC = System.currentTimeMillis();
            debugABC = (double)(timeC-timeB)/ 1000.0;
            debugTime.append(", B: "+nf.format(debugABC));
            long timeBeforeC = System.currentTimeMillis();

            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.REQUESTEDDUEDATE, 
                                            "sColumnRequestedDueDate", "bs.mRequestedDueDate", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ESTIMATEDHOURS, 
                                            "sColumnEstimatedHours", "bs.mEstimatedHours", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ACTUALCOMPLETIONDATE, 
                                            "sColumnActualCompletionDate", "bs.mActualCompletionDate", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.ACTUALHOURS,
                                        "sColumnActualHours", "bs.mActualHours", fieldControl, wf);

            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.PERCENTCOMPLETE, 
                                            "sColumnPercentComplete", "bs.mPercentComplete", fieldControl, wf);
            NewBug.builtinFieldReadOnly(bugStruct, request, MainMenu.PARENT, 
                                        "sColumnParent", "bs.mParent", fieldControl, wf);

            long timeBeforeD = System.currentTimeMillis();
            double debugC = (double)(timeBeforeD-timeBeforeC)/ 1000.0;
            debugTime.append(", C: "+nf.format(debugC));
            // The full history table is built by ModifyBug with no extra filter argument and
            // stored under bugHistory.
            request.mCurrent.put("bugHistory",
                                 ModifyBug.bugHistoryTable(request, bugStruct, null, fieldControl, wf, userProfile));
            long timeD = System.currentTimeMillis();
            double debugD = (double)(timeD-timeBeforeD)/ 1000.0;
            debugTime.append(", D: "+nf.format(debugD));

            long timeBeforeChild = System.currentTimeMillis();
            long timeE = System.currentTimeMillis();
            // logLongRequests is read from context 0's properties; if it is absent or not a
            // number, parseInt fails and the value stays 0.
            Hashtable currentContext = ContextManager.getGlobalProperties(0);
            int logDebugTime = 0;
            try {
                logDebugTime = Integer.parseInt((String)currentContext.get("logLongRequests"));
            } catch (Exception e) {
                //no property
            }
            
            Hashtable attr = MainMenu.getAttr(request);        
            Vector columns = MainMenu.getColumns(ci, request);
            // Starts from the configured list columns, adds the columns picked for child bugs, and
            // drops any column the user has no permission for.
            columns = getDisplayColumns(ci, request, columns,  attr);
            boolean color = false;
            // The flag is true when the user has turned color codes off, and it is passed on as
            // hideColor.
            if (userProfile != null && userProfile.mDisableColorCodes) {
                color = true;
            }
            // GENERATECHILDTABLE_1 is present only for the duration of the child-table call and is
            // removed right after it.
            request.mCurrent.put("GENERATECHILDTABLE_1", "1"); // Generate tables
            // Builds the table at level 1 with its own header row, as HTML and with wwwOnly set;
            // an empty string means no child is visible.
            request.mCurrent.put("CHILDTABLE", 
                                 buildChildTable(1, request, columns, attr, bugStruct, userProfile, false, true, false, true, color));
            request.mCurrent.remove("GENERATECHILDTABLE_1");
            
            // Records this request as a "View" of the bug for the context's who-is-doing-what
            // updates.
            AjaxWhoWhatUpdate.getInstance(bugManager.mContextId).addToRequest(request, "View");
            
            // With EmailPage present, a plain-text rendering of the bug is added for the email
            // page.
            if (request.mCurrent.get("EmailPage") != null) {
                request.mCurrent.put("EmailPageText", bugStruct.getTextForMessage(request,
                                                                          false, true));
            }
        } catch (FileNotFoundException e) {
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: "+bugId);
            request.mCurrent.put("page", "com.other.error");
        } catch (SelroriaDataAccessException dbe) {
            ExceptionHandler.handleException(dbe);
            request.mCurrent.put("errorMessage", dbe.getMessage());
            request.mCurrent.put("page", "com.other.error");
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<SUB sErrorCannotFindBug>: "+ListEditor.escapeHtml(""+bugId));
            request.mCurrent.put("page", "com.other.error");

        }
        // The field layout is built even after an error in the try, in which case bugStruct may be
        // null; the export below uses this FIELDORDER value.
        request.mCurrent.put("FIELDORDER", AdminFieldOrder.buildFieldLayout(request, bugStruct, "VIEWBUG", wf));
        // A non-empty sTitleOnIssue language string replaces the page title; an empty or missing
        // one leaves the title unchanged.
        String langSubject = ContextManager.getInstance().getContext(request).getLanguageStringConverted("sTitleOnIssue", request);
        if (langSubject != null && langSubject.length() > 0) {
                   request.mCurrent.put("sTitle", langSubject);
        }

        // Word export: the laid-out fields, with the history text unless excluded, go between the
        // export head and foot placeholders, and the substitution runs here rather than later.
        if (request.mCurrent.get("exportBugDetailsToWord") != null) {
               String cssStyles = Report.loadCssStyle(request,
                                                       (String)ContextManager.getGlobalProperties(request).get("styleName")
                                                      );
               String historyText = request.getAttribute("bugHistory");
               // The history is left out when a context-0 global property asks for it or when all
               // details are being exported.
               if (ContextManager.getGlobalProperties(0).get("merckWordNoHistory") != null
                   || request.mCurrent.get("exportAllDetailsToWord") != null) {
                    historyText = "";
               }
               // For an export of all details, each bug's section is appended to any earlier RAW
               // content, with a page break between sections. The first bug finds RAW empty and
               // writes only its own section. The return skips the subtab reset and the clearing
               // of bug entries.
               if (request.mCurrent.get("exportAllDetailsToWord") != null) {
                    StringBuffer exportAll = new StringBuffer();
                    exportAll.append("<SUB sExportBugDetailsHead><P>\n"+
                                 request.mCurrent.get("FIELDORDER"));
                    exportAll.append("<P>\n");
                    exportAll.append(historyText);
                    exportAll.append( "<P><SUB sExportBugDetailsFoot>");
                    Hashtable currentLabels = ci.getHashtable(ConfigInfo.STRINGS);
                    // Notification links are filled in before substitution so the link
                    // placeholders in the exported text resolve.
                    MailManager.populateNotificationLinks(null, request);
                    // Fill in any links 
                    exportAll = new StringBuffer(HttpHandler.subst(exportAll.toString(), request,currentLabels));

                    String prev = (String)request.mCurrent.get("RAW");
                    String pagepause = "";
                    if (prev != null) {
                        pagepause = prev + "<div style=\"height: 50px\"><br clear=\"all\" style=\"page-break-before:always\" />"+
                               "<div>";
                    }
                    request.mCurrent.put("RAW", (pagepause != null ? pagepause : "")+exportAll.toString());
                    return;
               } else {
                   // A single-bug export starts with the style sheet, substitutes all
                   // placeholders, then prefixes a hand-built HTTP header. The header marks the
                   // response as an msword attachment; for bug 42 the file is named detail42.doc.
                   // Content-Length is the length of the substituted text.
                   StringBuffer tableOutput = new StringBuffer(cssStyles
                                                             +"<SUB sExportBugDetailsHead>"+
                                                 "<P>\n"+request.mCurrent.get("FIELDORDER"));
                   tableOutput.append("<P>\n");
                tableOutput.append(historyText);
                   tableOutput.append( "<P><SUB sExportBugDetailsFoot>");
                    Hashtable currentLabels = ci.getHashtable(ConfigInfo.STRINGS);
                    MailManager.populateNotificationLinks(null, request);
                    // Fill in any links 
                    tableOutput = new StringBuffer(HttpHandler.subst(tableOutput.toString(), request,currentLabels));
                   tableOutput =  new StringBuffer((HttpHandler.HTTP_OK+"Content-Type: application/msword\r\n"+
                                "Content-Disposition: attachment; filename=detail"+
                                bugStruct.mId+".doc\r\n"+
                                "Content-Length: "+tableOutput.length()+"\r\n\r\n"+
                                 tableOutput.toString()));
                   request.mCurrent.put("RAW", tableOutput.toString());
               }
        }
        // This runs last, after every step that reads the bug's history entries.
        NewBug.setUnselectAllSubtabs(request);
        if (bugStruct != null) {
            bugStruct.clearBugEntries();
        }
    }
    /**
     * Counts the columns without a "RowCheck" plus column-name key. For columns a, b, c with only
     * RowCheckb present the count is 2; a null property table counts every column.
     */
    public static int countVisibleRows(Vector columns, Hashtable retrieveProperties) {
        int visibleRowCount = 0;
        for (int i=0;i<columns.size();i++) {
            String currentColumn = (String)columns.elementAt(i);
            if (retrieveProperties == null || retrieveProperties.get("RowCheck"+currentColumn) == null) {
                visibleRowCount++;
            }
        }
        return visibleRowCount;
    }
    // Add child columns and remove columns which we have no permission for
    public static Vector getDisplayColumns(ConfigInfo ci, Request request, Vector columns,
                                           Hashtable retrieveProperties) {
        // Works on a clone so the caller's column vector is not changed. retrieveProperties must
        // not be null, since its keys are read.
        Vector result = (Vector)columns.clone();
        UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
        boolean userHasChildren = up != null && up.mShowChildren != null && up.mShowChildren.booleanValue();
        SortedEnumeration e = new SortedEnumeration(retrieveProperties.keys()); // Sort in key order
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // Only users with mShowChildren set to true get the child columns. They are taken from
            // ChildCheck* keys in sorted key order and skipped if already present: for columns
            // [Subject] with ChildCheck1=Status and ChildCheck2=Subject the result is [Subject,
            // Status].
            if (userHasChildren && key.startsWith("ChildCheck") && !result.contains(retrieveProperties.get(key))) {
                result.addElement(retrieveProperties.get(key));
            }
        }
        Vector groups =(Vector)request.mLongTerm.get("group");
        groups = ContextManager.getBugManager(request).getGroups(groups);
        Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
        // The permission check runs on a copy of the combined list, using the user's resolved
        // groups and the field-control table.
        result = MainMenu.checkColumnPermissions(request, FilterStruct.getVectorCopy(result), groups, fieldControl);
        return result;
    }

    /**
     * Renders one row per visible child of parentBug, sorted by the current set's comparer,
     * optionally wrapped in a labelled table with a header row. The result is an empty string when
     * there are no children or every child is filtered out. labelId is the nesting level and is
     * used in the GENERATECHILDTABLE_ key.
     */
    public static String buildChildTable(int labelId, Request request, Vector columns, Hashtable retrieveProperties, 
                                         BugStruct parentBug,
                                         UserProfile up, boolean fastView, 
                                         boolean addHeader,
                                         boolean textOnly, boolean wwwOnly, boolean hideColor
                                        ) {
        BugManager bugManager = ContextManager.getBugManager(request);
        ConfigInfo ci = ContextManager.getConfigInfo(request);
        Vector children = bugManager.getChildren(parentBug.mId); 
        StringBuffer childData = new StringBuffer();
        // A level above 10 is treated as a parent/child cycle: a warning is logged and a single
        // message row is returned in place of child rows.
        if (labelId > 10) { // Deeper than 10 levels: assume a parent/child loop

             String data = parentBug.mId+" looks like it is in a cyclical parent/child loop.  Please rectify!";
             ExceptionHandler.addMessage("** Warning: Id: "+data);
            
             return "<TR><td colspan=5><SUB sBug> : "+data+"</td></TR>";
        }
        if (children != null && children.size()>0) { // If we have children
            
            boolean noRows = true; // No rows displayed?
            // Without its own header, the method marks its level itself, and it sets PARENTID, for
            // example "C3b42" for bug 42 in context 3. Both keys are removed before returning, so
            // they are seen only while these rows are generated.
            if (!addHeader) request.mCurrent.put("GENERATECHILDTABLE_"+labelId, "1");
            request.mCurrent.put("PARENTID", "C"+bugManager.mContextId+"b"+parentBug.mId);
            SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(up);
            Hashtable temp = retrieveProperties;
            
            // The visible column count is the colspan used by each row and by the clone button row
            // below.
            int visibleRowCount = countVisibleRows(columns, temp);
            Vector selectedChildColumns = new Vector(); // Columns selected for child bugs
            // Child-specific columns are collected in sorted key order, the same order
            // getDisplayColumns uses when appending them.
            SortedEnumeration e = new SortedEnumeration(retrieveProperties.keys()); // Sort in key order
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                if (key.startsWith("ChildCheck")) {
                    selectedChildColumns.addElement(retrieveProperties.get(key));
                }
            }
            
            if (addHeader) {
                childData.append("\n<tr><td class=label><SUB sChildBugs>:</td>");
                childData.append("<td class=in colspan=3>"+"<table class=menu cellspacing=0 cellpadding=2 width=100%>");
                childData.append(MainMenu.generateBugHeader(request, columns, temp, null, null,textOnly));
            }

            Hashtable priorities = ci.getHashtable(ConfigInfo.PRIORITY);
            if (request != null) AdminColorCode.putColorCodeStyles(request);
            SetDefinition setDef = MainMenu.getSetDefinition(request);

            // Read-only is decided from the set definition here, not from the per-bug check done
            // for the edit link.
            boolean readOnly = Group.memberOfReadonlyGroup(setDef);
            Enumeration e2 = new SortedEnumeration(children.elements(), setDef.mBugComparer);

            int i = 0; // Zebra stripe number
            while (e2.hasMoreElements()) {
                // Add line for each child 
                BugStruct childBug = (BugStruct)e2.nextElement();
                
                // A child is shown when it passes the set's security filters or qualifies for a
                // security bypass; other children are skipped without a row.
                if (FilterStruct.bugPassesFilters(setDef.mSecFilterVector, childBug) ||
                    FilterStruct.checkSecurityBypass(request, childBug)) {
                        // The dulled flag is cleared for each child so that one child's state does
                        // not carry over to the next row.
                        request.mCurrent.remove("CHILD_DULLED"); // Blank the line
                        // When children are shown inline (no header) and the user has
                        // mShowChildren on, a child that fails the set's main filter is still
                        // shown but marked as dulled.
                        if (!addHeader && up != null && up.mShowChildren != null && up.mShowChildren) {
                              if (!setDef.mFilterStruct.bugPass(childBug, request)) {
                                     request.mCurrent.put("CHILD_DULLED", "1");
                              }
                        }
                        childData.append(MainMenu.generateBugRow(labelId, request, childBug, visibleRowCount, 
                              columns, selectedChildColumns, temp, 
                         priorities, sdf, i, fastView, wwwOnly, readOnly, 
                                      "com.other.ViewBug", textOnly, hideColor));
                        noRows = false;
                        // i counts only the rows actually output, so zebra striping stays
                        // alternating across skipped children.
                        i++;
                }
                // Otherwise the child bug is filtered out
            }
            
            // The clone setup gets Select All and Clear All buttons in a row whose stripe class
            // follows the last child row: after three rows the class is menurowchild2.
            if (request.mCurrent.get("cloneBugSetup") != null) {
                 childData.append(
                                  "<tr class=menurowchild"+((i % 2)+1)+"><td colspan="+visibleRowCount+">"+
                                  "<input type=button onclick=\"return selectAllChildren();\") value=\"Select All\">"+
                                  "<input type=button onclick=\"return clearAllChildren();\") value=\"Clear All\">"+
                                  "</td></tr>"
                                 );

            }
            
            if (addHeader) {
                childData.append("</table></td></tr>\n"); 
            }
            
            
            request.mCurrent.remove("GENERATECHILDTABLE_"+labelId);
            request.mCurrent.remove("PARENTID");
            // If every child was filtered out, the header and any button row built above are
            // dropped and nothing is output.
            if (noRows) return ""; // Nothing to display in child table
        }
        return childData.toString();
    }

    /**
     * Builds the email response form, the forward form and their script as HTML strings and stores
     * them under RESPONDHTML, FORWARDHTML and FORWARDSCRIPT. up must not be null, because its
     * signature goes into the response form.
     */
    public void addEmailForms(Request request, BugStruct bugStruct) {
            // Remove previous notify list
            Object s = request.mCurrent.remove("notifyUserList");
            String notifyListRow = NewBug.getNotifyList(request, "", "<SUB sColumnNotifyList>:", "_RS");
            String notifyListRow2 = NewBug.getNotifyList(request, "", "<SUB sColumnNotifyList>:", "_FW");


            // Restore notify list
            if (s != null) {
                  request.mCurrent.put("notifyUserList", s);
            }

            UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
            Hashtable globalProperties = ContextManager.getGlobalProperties(request);


            String mSubject = bugStruct.mSubject;
            // The security string is added only to the response subject and only while
            // disableBrespSecurityString is absent; the forward form uses the plain subject.
            if (globalProperties.get("disableBrespSecurityString") == null) { // default is on
                mSubject = MailManager.addSecurityString(bugStruct, mSubject);
            }

            String rsJS = "", fwJS="", rsIC1 = "", rsIC2="";
            // Without makeAccessible, the comment and signature boxes get expand/collapse icons
            // and auto-resize handlers; with it, all four fragments stay empty and the text areas
            // are plain.
            if (ContextManager.getGlobalProperties(request).get("makeAccessible") == null) {
                  rsIC1 = "<table align=right cellpadding=0 cellspacing=0><tr>"+
                          " <td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif"+"\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('responseComment');\" onclick=\"expColTA(event,'responseComment');\"></td>"+
                          " </tr></table>";
                  rsIC2 = "<table align=right cellpadding=0 cellspacing=0><tr>"+
                          " <td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif"+"\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('responseSignature');\" onclick=\"expColTA(event,'responseSignature');\"></td>"+
                          " </tr></table>";
                  fwJS =  "<table align=right cellpadding=0 cellspacing=0><tr>"+
                          " <td><img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif"+"\" alt=\"<SUB sExpCol>\" title=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('forwardComment');\" onclick=\"expColTA(event,'forwardComment');\"></td>"+
                          " </tr></table>";
                  rsJS =  " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\"";
            }

            // The response form leaves <SUB responseSuppressCHECKED> and <SUB responseAttachments>
            // for substitution; the keys for them are put only when their global properties are
            // present. The saved signature is HTML-escaped into the signature box.
            String respondHTML = "<table class=title><tr><td><SUB sOptionEmailResponse></td></tr></table>"+
                "<table class=info>"+
                "<tr><td class=label></td><td colspan=3><SUB sEmailResponseNotes></td></tr>"+
                "<tr><td class=label><SUB sEventSubject>:</td><td class=input colspan=3>"+
                "<input style=\"width: 100%;\" name=\"responseSubject\" value=\"<SUB sSimpleResponsePrefix>"+
                 ModifyBug.escapeHTML(mSubject, request, false)+"\">"+
                "</td>"+
                "<tr><td class=label>"+rsIC1+"<SUB sComment>:</td>"+
                "<td class=input colspan=3><TEXTAREA class=fullLine name=\"responseComment\""+rsJS+" cols=60 rows=2 wrap=soft></TEXTAREA></td></tr>"+
                notifyListRow+
                "<tr><td class=label></td><td colspan=3>"+
                "<input type=checkbox name=responseSuppress <SUB responseSuppressCHECKED>> <SUB sResponseSuppressNotification></td></tr>"+

                "<SUB responseAttachments>"+
                "<tr><td class=label>"+rsIC2+"<SUB sSignature>:</td>"+
                "<td class=input colspan=3><TEXTAREA class=fullLine name=\"responseSignature\""+rsJS+" cols=60 rows=5 wrap=soft>"+
                            ModifyBug.escapeHTML(up.mSignature, request, true)+"</TEXTAREA><br><SUB sSaveSignature>&nbsp;<INPUT type=checkbox name=saveSignature></td></tr>"+
     			"<tr><td colspan=4 align=right>"+
                "<span class=emailButton><input type=submit name=\"respondSubmit\" value=\"<SUB sEventSendEmail>\" onclick=\"return check_response_fields();\"></span>"+
                "<span class=emailButton><input type=button name=\"respondCancel\" value=\"<SUB sCancel>\" onclick=\"javascript:hide_email_option('respondDiv');\"></span>"+
                "</td></tr>"+
                "</table>"
             ;
            // Add the stuff into request
            request.mCurrent.put("RESPONDHTML", respondHTML);
            // The same prompt count sizes both the response attachment inputs and the forward
            // attachment inputs; the forward call passes an extra 1.
            int attachmentPrompts = ModifyBug.getAttachmentPrompts(request, ContextManager.getGlobalProperties(request));

            if (ContextManager.getGlobalProperties(request).get("defaultResponseSuppress") != null) {

                request.mCurrent.put("responseSuppressCHECKED", "CHECKED");
            }
            if (ContextManager.getGlobalProperties(request).get("enableResponseAttachments") != null) {
                  BugManager bugManager = ContextManager.getBugManager(request);
                  String attachmentInputs = ModifyBug.getAttachmentInputs(bugManager, bugStruct.mId, attachmentPrompts);
                  request.mCurrent.put("responseAttachments", attachmentInputs);
            }
            if (ContextManager.getGlobalProperties(request).get("enableEmailIssueAttachments") != null) {
                  BugManager bugManager = ContextManager.getBugManager(request);
                  String attachmentInputs = ModifyBug.getAttachmentInputs(bugManager, bugStruct.mId, attachmentPrompts, 1);
                  request.mCurrent.put("forwardAttachments", attachmentInputs);
            }

            String fwClick="";
            String showLookLikeShown="";
            if (ContextManager.getGlobalProperties(0).get("emailIssueChooseHistoryEntries") != null) {
            }

            // The forward form carries an empty hidden checkedHistoryCheckboxes field. Its name
            // matches the attribute buildHistoryText splits into the history indices to include in
            // Outlook format.
            String fwHTML =
                "<table class=title><tr><td><SUB sOptionEmailIssue></td></tr></table>\n"+
                "<table class=info>\n"+
                    "<tr><td class=label></td><td colspan=3><SUB sEmailDetailsNotes></td></tr>\n"+
                "<tr><td class=label><SUB sEventSubject>:</td><td class=input colspan=3>\n"+
                "<input style=\"width: 100%;\" name=\"forwardSubject\" value=\""+ModifyBug.escapeHTML(bugStruct.mSubject, request, false)+"\">\n"+
                "</td>\n"+
                "<tr><td class=label>"+fwJS+"<SUB sComment>:</td>"+
                "<td class=input colspan=3><TEXTAREA class=fullLine name=\"forwardComment\""+rsJS+" cols=60 rows=2 wrap=soft></TEXTAREA></td></tr>\n"+
                notifyListRow2 + "\n"+
                    "<SUB forwardAttachments>\n"+
             "<tr><td colspan=4 align=right>\n"+
                "<input type=hidden name=checkedHistoryCheckboxes id=checkedHistoryCheckboxes value=\"\">"+
                "<span class=emailButton><input type=submit name=\"forwardSubmit\" value=\"<SUB sEventSendEmail>\"></span>\n"+
                "<span class=emailButton><input type=button name=\"forwardCancel\" value=\"<SUB sCancel>\" onclick=\"javascript:hide_email_option('forwardDiv');\"></span>\n"+
                "</td></tr>"+
                "</table>\n";

            request.mCurrent.put("FORWARDHTML", fwHTML);
            // Add JS
            String JSHTML = 
                "function check_response_fields() {\n"+
                "  var notifyField = document.entry_form.mNotifyList_RS;\n"+
                "  if (notifyField.value==\"\") {\n"+
                    "    alert(\"Notify List is empty\");\n"+
                    "    return false;\n"+
                "   }\n"+
                "  return true;\n"+        
                "}\n";
            
            // Showing one form first hides both, then points the form's page field at
            // EmailResponse or EmailPage so the submit goes to the matching action. Missing divs
            // are ignored.
            JSHTML +=
                "function show_email_option(id) {\n"+
                   "  hide_email_option('respondDiv');\n"+
                   "  hide_email_option('forwardDiv');\n"+
                    showLookLikeShown+
                   "  if (id=='respondDiv') { \n"+
                   "    document.entry_form."+"page"+".value = 'com.other.EmailResponse';\n"+
                   "  } else { \n"+
                      fwClick+
                   "    document.entry_form."+"page"+".value = 'com.other.EmailPage';\n"+
                   "  } \n"+
                   "  var div = document.getElementById(id);\n"+
                   "  if (div!=undefined) {\n"+
                   "  div.style.display= 'block';\n"+
                   "  }\n"+
                   "}\n"+
                   "function hide_email_option(id) {\n"+
                      "  //empty div\n"+
                      "  var div = document.getElementById(id);\n"+
                      "  if (div!=undefined) {\n"+
                      "  div.style.display= 'none';\n"+
                      "  }\n"+
                   "}\n";                
             // The script is wrapped in a SCRIPT tag with HTML comment markers around its body.
             request.mCurrent.put("FORWARDSCRIPT", "<SCRIPT LANGUAGE='JavaScript'>\n<!--\n"+
                                                  JSHTML+
                                                  "//-->\n</SCRIPT>\n");
        
    }
}
