package com.other;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action {

    /** includes all attachments of the bug in a string
        @param bugId /// primary key of bug to be displayed
        @param contextId /// context
    */
    public static String getAttachText(String bugId, int contextId) {
        // Plain names without links.
        return getAttachText(bugId, contextId, false);
    }

    /** includes all attachments of the bug in a string
        @param bugId /// primary key of bug to be displayed
        @param contextId /// context
        @param editable pass true to wrap each attachment name in a link to the attachment
    */
    public static String getAttachText(String bugId, int contextId, boolean editable) {
        StringBuffer result = new StringBuffer();
        BugManager am = ContextManager.getBugManager(contextId);

        // A bugId that is not a decimal long throws NumberFormatException.
        Vector attachments=am.getAttachments(Long.parseLong(bugId));
        if(attachments!=null&&attachments.size()>0) {
            Enumeration e=new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(am));
            while(e.hasMoreElements()) {
                AttachmentDescriptor ad=(AttachmentDescriptor)e.nextElement();
                // Entries with an empty original filename are left out; the name must not be null.
                if(ad.mOriginalFilename.length()==0) { continue; }
                String fn = getAttachShortName(ad.mOriginalFilename);
                String b1="", b2="";
                if(editable) {
                    // The <SUB ...> tokens are left in the returned text unchanged; only the file
                    // name is escaped, and mAttachmentFilename goes into the link as is.
                    b1="<A HREF=\"<SUB SHORTURL>?page=com.other.ViewAttachment&CONTEXT="+contextId+"&attachment="+ad.mAttachmentFilename+"<SUB SESSION><SUB RANDOM>\" target=\"_blank\">";
                    b2="</A>\r\n";
                }
                // Every entry ends with <br>, whether or not it is a link. With no attachments the
                // result is "".
                result.append(b1+escapeHtml(fn)+b2+"<br>\r\n");
            }
        }
        return result.toString();
    }

    /** removes the path info of the filename and strips its spaces
     */
    public static String getAttachShortName(String fullPathname) {
        // A forward slash wins; a backslash is looked for only when there is no slash. For "a/b\c
        // d" the cut gives "b\c d", and for "C:\tmp\a b.doc" it gives "a b.doc".
        int pos = fullPathname.lastIndexOf("/");
        if(pos==-1) { pos = fullPathname.lastIndexOf("\\"); }
        // When pos is not -1 it is always below the length, so a trailing separator leaves an
        // empty name: "dir/" gives "".
        if(pos!=-1 && fullPathname.length()>pos) {
            fullPathname = fullPathname.substring(pos + 1);
        }
        return RegexUtil.replaceAll(fullPathname, " ", "");
    }

    private static String escapeHtml(String text) {
        // Null passes through; only the five characters below are replaced, for example "a<b"
        // gives "a&lt;b".
        if (text == null) { return null; }
        StringBuffer out = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** creates the html that displays the attachments of the bug
        @param contextId /// context
        @param editable pass true to be able to edit the attachments of a bug
    */
    public static String getAttachTable(Request request, String bugId, int contextId, boolean editable, UserProfile up) {
        return getAttachTable(request, bugId,contextId, editable, false, up);
    }

    /** creates the html that displays the attachments of the bug
        @param contextId /// context
        @param editable pass true to be able to edit the attachments of a bug
        @param anonymous pass true if the attachment table is displayed in an anonymous context
    */
    public static String getAttachTable(Request request, String bugId, int contextId, boolean editable, boolean anonymous, UserProfile up) {
        // The context's bug manager is passed on as the AttachmentManager.
        return getAttachTable(request, bugId,ContextManager.getBugManager(contextId),editable, anonymous, up);
    }

    /** creates the html that displays the attachments of the bug
        @param editable pass true to be able to edit the attachments of a bug
        @param anonymous pass true if the attachment table is displayed in an anonymous context
    */
    public static String getAttachTable(Request request, String bugId, AttachmentManager am, boolean editable, boolean anonymous, UserProfile up) {
        long s = System.currentTimeMillis();
        // timing figures; collected but not part of the returned html
        StringBuffer sb=new StringBuffer();
        double dStart=-1;
        NumberFormat formatter = new DecimalFormat("0.00");
        // Any value at all, even "0" or empty, switches to the old layout, unlike the
        // attachmentHide* flags below, which treat "" and "0" as off.
        if(ContextManager.getGlobalProperties(0).getProperty("oldAttachmentModel")!=null) {
            return getAttachTableOld(request, bugId, am, editable, anonymous, up);
        }
        Properties gp = ContextManager.getGlobalProperties(request);
        boolean hideComment = false;
        // On only when present, non-empty and not "0".
        if(gp.getProperty("attachmentHideComment")!=null && !"".equals(gp.getProperty("attachmentHideComment")) && !"0".equals(gp.getProperty("attachmentHideComment"))) {
            hideComment = true;
        }
        boolean hideVersion = false;
        if(gp.getProperty("attachmentHideVersion")!=null && !"".equals(gp.getProperty("attachmentHideVersion")) && !"0".equals(gp.getProperty("attachmentHideVersion"))) {
            hideVersion = true;
        }
        StringBuffer SB = new StringBuffer();
        StringBuffer textAttachmentList = new StringBuffer();
        Vector attachments=am.getAttachments(Long.parseLong(bugId));
        // A null list becomes empty so the sorting below still works when the block is entered
        // only because editable or PASSIT is set.
        if (attachments == null){
            attachments = new Vector();
        }
        // The table is still drawn with no attachments when the user may edit or PASSIT is set;
        // otherwise the result is "" and only the text list is stored.
        if((attachments!=null&&attachments.size()>0) || editable || ServerConstants.PASSIT) {
            SortedEnumeration sortEnum = new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(am));
            Vector attachmentVector = sortEnum.getAsVector();

            // maps each attachment to its 1-based position
            Hashtable numberCache = new Hashtable();
            int labelIndex = 1;
            long aEnd = System.currentTimeMillis();
            sb.append("A: "+formatter.format((aEnd-s)/1000.0));
            // Maps each attachment to its 1-based position in sorted order. Keys follow the
            // descriptors' equals and hashCode, so equal descriptors keep the later position.
            for(int i=1; i<=attachmentVector.size(); i++){
                numberCache.put(attachmentVector.get(i-1),new Long(i));
            }

            SimpleDateFormat fmt=getShortDateFormat(up);

            String hideLinks = request.getAttribute("HideLinks");
            boolean hl = false;
            // hl is set only by the exact, case-sensitive value "true".
            if (hideLinks != null && hideLinks.length()!=0 && hideLinks.compareTo("true")==0) {
                hl = true;
            }

            SB.append("<div id=updatedAttach style=\"color:red;display:none;width:100%;text-align:center;\"><SUB sAttachmentUpdated></div>");
            SB.append("<div id=AttachmentManager>\r\n<table class=\"attachmentHolder\" frame=\"hsides\" rules=\"groups\">\r\n");
            SB.append("<colgroup align=\"left\" width=\"33%\"><colgroup align=\"left\">\r\n");
            SB.append("<tr><td><table class=\"attachment\" cellpadding=0 cellspacing=0>\r\n");
            SB.append("<thead><tr><th style=\"border-right:none\"><a name=\"AttachmentManager\"></a>");

            // The same three-part test (hl, cloneBugSetup, VAB_INDEX) recurs below in the header,
            // body, closing-row, info-table and script steps; all copies must stay in step, or the
            // opened and closed tags no longer pair up.
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null && request.mCurrent.get("VAB_INDEX") == null) {
                SB.append("<img id=showAttachImg src=\"<SUB REVISIONPREFIX>com/other/text.gif\" style=\"float:right;\" onclick=\"showAttachInFolder();\" title=\"Click to show attachment files in the folder list below\"><img id=hideAttachImg src=\"<SUB REVISIONPREFIX>com/other/folder.gif\" style=\"float:right;display:none;\" onclick=\"hideAttachInFolder();\" title=\"Click to hide attachment files in the folder list below\">");
            }
            SB.append("Folders</th>");
            // Compact mode shows comment, size, version, uploader and date in header cells instead
            // of the folder edit menu and info table.
            if (hl || request.mCurrent.get("cloneBugSetup") != null || request.mCurrent.get("VAB_INDEX") != null) { 
                SB.append("<th style=\"border-left:1px solid black;\">");
                if(request.mCurrent.get("cloneBugSetup") != null){
                    SB.append("<SUB sClone></th><th>");
                }                
                // VERSTR must stay in step with the hideVersion test in the info table header.
                String VERSTR = (hideVersion==true) ? "" : "<th><SUB sAttachmentVersion></th>";  
                SB.append("<SUB sAttachmentComment></th><th><SUB sAttachmentSize></th>"+VERSTR+"<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th>");
            }
            SB.append("</tr></thead>\r\n"); 
            SB.append("<tbody>");
            if (hl || request.mCurrent.get("cloneBugSetup") != null || request.mCurrent.get("VAB_INDEX") != null) { 
            } else {
                SB.append("<tr><td style=\"padding:0pt;white-space:nowrap;\">\r\n");
                SB.append("<div id=attachFolderEditMenu style=\"display:none;position:absolute;background:white;\">"); 
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=editFolderCreate onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"createSubFolder();\"><td>Create Sub Folder</td></tr></table></div>");
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;\"><tr id=editFolderRename onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"renameFolder();\"><td>Rename Folder</td></tr></table></div>");
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder style=\"border-top:none;border-bottom:none;\"><tr id=EditFolderDelete onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"deleteFolder();\"><td>Delete Folder</td></tr></table></div>");
                SB.append("<div onmouseover=\"showEditFolderMenu(this.parentNode.folderId);\" onmouseout=\"hideEditFolder(this.parentNode.folderId);\"><table border=0 cellspacing=0 cellpadding=0 class=attachmentHolder><tr id=EditFolderGlobal onmouseover=\"rollOn(event,this.id);\" onmouseout=\"rollOffAll(this.id);\" onclick=\"globalFolder();\"><td>Global</td></tr></table></div>");
                SB.append("</div>");
            }

            StringBuffer infoTR = new StringBuffer();
            StringBuffer infoTRImg = new StringBuffer();
            StringBuffer infoScript = new StringBuffer();
            infoScript.append("<script language=JavaScript>var am=new AttachmentManager();var attachment;");
            if(editable) {
                infoScript.append("am.setAttachmentsEditable(true);");
                String s1b = "true";
                // Any non-empty value other than "0" limits folder editing to requests with ADMIN
                // in mLongTerm; "" leaves folders editable.
                if (gp.getProperty("attachmentFolderEditAdminOnly")!=null) {
                    String _createfolder = gp.getProperty("attachmentFolderEditAdminOnly");
                    if (_createfolder.length()>0 && !"0".equals(_createfolder)) {
                       if (request.mLongTerm.get("ADMIN") == null) {
                           s1b = "false";
                       }
                    }
                }
                infoScript.append("am.setFoldersEditable("+s1b+");");
                // Only admins get global editing.
                if (request.mLongTerm.get("ADMIN") != null) {
                    // emitted before am.refreshHtml is appended
                    infoScript.append("am.setGlobalEditable(true);");
                }
            }

            if (hideComment) { 
                infoScript.append("am.setHideComments(true);");
            }
            if (hideVersion) {
                infoScript.append("am.setHideVersion(true);");
            }

            double tb = (System.currentTimeMillis()-aEnd)/1000.0;
            sb.append(", B: "+formatter.format(tb));
            long cStart = System.currentTimeMillis();
            // Fills SB, textAttachmentList, infoTR, infoTRImg and infoScript in place; the
            // returned folder count becomes numFolder below.
            int i = getFolderTable(Long.parseLong(bugId), request, attachmentVector, numberCache, am, fmt, editable, anonymous, SB, textAttachmentList, infoTR, infoTRImg, infoScript, hl);

            // Goes after the setters above and whatever getFolderTable added to the script.
            infoScript.append("am.refreshHtml();</script>");

            double tc = (System.currentTimeMillis()-cStart)/1000.0;
            sb.append(", C: "+formatter.format(tc));
            dStart = System.currentTimeMillis();

            // Closes the folder row opened at the start of the body in folder mode.
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null  && request.mCurrent.get("VAB_INDEX") == null) {
                SB.append("</td></tr>"); // end of folder table row created in getFolderTable
            }
            SB.append("</tbody></table></td>\r\n");
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null  && request.mCurrent.get("VAB_INDEX") == null) {
                SB.append("<td><table class=\"attachment\" id=\"attachmentInfoTable\" cellspacing=0 cellpadding=0>");
                SB.append("<thead><tr><th>Name</th><th><SUB sAttachmentSize></th>");
                if (hideVersion==false) {SB.append("<th><SUB sAttachmentVersion></th>"); } 
                SB.append("<th><SUB sAttachmentUploadedBy></th><th style=\"border-right:none\"><SUB sAttachmentDateUploaded></th></tr></thead>\r\n");
                SB.append("<tbody>\r\n");
                // One column each for name, size, version, uploaded-by and date, so 4 when the
                // version is hidden; must match the header cells just above.
                int span = 5;
                if (hideVersion==true) {span = span-1; } 
                SB.append("<tr id=\"attachFolderEmpty\" style=\"display:none\"><td colspan="+span+"><SUB sAttachmentFolderEmpty></td></tr>\r\n");
                SB.append(infoTR);
                SB.append("</tbody></table>\r\n");
                SB.append(infoTRImg);
                SB.append("</td>");
            }
            SB.append("</tr>"); //end of row containing folder and non-folder tables
            SB.append("</table>\r\n");
            // onclick of first folder, must go after html
            infoScript.append("<script language=\"JavaScript\">if (document.createElement) {  // unit test cases fail calling onclick without this \n  document.getElementById('attachFolder1').onclick();\n}\n</script>\r\n");
            
            // Counts every attachment, including those with an empty original name.
            SB.append("<input name=numAttach type=hidden value="+attachmentVector.size()+">");
            SB.append("<input name=numFolder type=hidden value="+i+">");
            SB.append("</div>\r\n");

            // Read-only views get an Add link back to this page when PASSIT is set.
            if(editable==false && ServerConstants.PASSIT==true) {
                    SB.append("<br><a href=\"<SUB URLADD>&page=com.other.ModifyBug&bugId="+bugId+"#AttachmentManager\">Add</a>\r\n");
            }
            // Compact mode emits no script, so the attachFolder1 onclick above is never sent
            // there.
            if ((!hl) && request.mCurrent.get("cloneBugSetup") == null  && request.mCurrent.get("VAB_INDEX") == null) { 
                SB.append(infoScript);
            }
        }
        double td = (System.currentTimeMillis()-dStart)/1000.0;
        sb.append(", D: "+formatter.format(td));
        // Always set, even to "", so a value left from earlier in the same request is replaced.
        request.mCurrent.put("TEXTONLYATTACHMENTLIST",textAttachmentList.toString());

        return SB.toString();
    }//_getAttachTable

    public static String getAttachTableOld(Request request, String bugId, AttachmentManager am, boolean editable, boolean anonymous, UserProfile up) {
        StringBuffer sb=new StringBuffer();
        StringBuffer sb1=new StringBuffer();
        Vector attachments = am.getAttachments(Long.parseLong(bugId));
        // Counts every sorted attachment, including skipped empty-named ones, so the
        // cloneAttachment<n> and cloneAttComment<n> field names follow sorted position and can
        // have gaps.
        int attachIndex = 1;
        if((attachments!=null&&attachments.size()>0)) {
            DateFormat fmt=getShortDateTimeFormat(up);
            Enumeration e=new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(am));
            while(e.hasMoreElements()) {
                StringBuffer tr = new StringBuffer();
                StringBuffer tsb1=new StringBuffer();
                AttachmentDescriptor ad=(AttachmentDescriptor)e.nextElement();
                if(ad.mOriginalFilename.length()==0) { attachIndex++; continue; }
                String fn = getAttachShortName(ad.mOriginalFilename);
                tsb1.append(fn);
                String fnHtml = escapeHtml(fn);
                tr.append("<tr>");
                tr.append("<td nowrap valign=top>");
                if(ad.mAttachmentDate!=null) {
                    tr.append(" "+fmt.format(ad.mAttachmentDate)+" ");
                }
                String viewAttachmentPage = am.getViewAttachmentPage();
                // Anonymous views always use com.other.AnonViewAttach, whatever page the manager
                // names.
                if (anonymous) {
                    viewAttachmentPage = "com.other.AnonViewAttach";
                }
                tr.append("</td>");
                tr.append("\r\n<td nowrap valign=top>");
                tr.append("\r\n<A HREF=\"<SUB SHORTURL>?page="+viewAttachmentPage+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename
                                   +"<SUB SESSION><SUB RANDOM>\" target=\"_blank\">"+fnHtml+"</A> ");
                tr.append("\r\n<A HREF=\"<SUB SHORTURL>?page="+viewAttachmentPage+"&CONTEXT="+am.getContextId()+"&attachment="+ad.mAttachmentFilename
                                   +"<SUB SESSION><SUB RANDOM>&BINARY=1\" target=\"_blank\">[Save]</a>");
                // Integer division rounds down: 1536 bytes gives "(1KB) ", 1023 gives "(0KB) ". A
                // negative size keeps "(?KB)", which has no trailing space.
                String s1 = "(?KB)"; // default if the filesize can't be retrieved
                long fsize=ad.getFileSize();
                if (fsize >=0) {
                    s1 = "("+(fsize/1024)+"KB) ";
                }
                tr.append(s1);
                if (ad.mCreatedBy != null) {
                    tr.append(" ["+escapeHtml(ad.mCreatedBy)+"] ");
                }
                tr.append("</td>");               
                if(editable) {
                    String editAttachmentPage = am.getEditAttachmentPage();
                    // While a bug is being cloned, a checkbox to copy the attachment replaces the
                    // edit link.
                    if(request.mCurrent.get("cloneBugSetup") == null) {
                        String editURL = "<SUB SHORTURL>?page="+editAttachmentPage
                        +"&CONTEXT="+am.getContextId()+"&attId="+ad.mAttachmentFilename+"<SUB SESSION>";
                        // Centers a 640x200 popup; on a 1280-pixel-wide screen left is
                        // (1280-640)/2 = 320.
                        tr.append("\r\n<td align=right>[<A target=\"_blank\" HREF=\""+editURL+"\" "+
                           "onclick=\"window.open('"+editURL+"','_blank','scrollbars=no,width=640,height=200,left='+((screen.width-640)/2)+',top='+((screen.height-200)/2));return false;\""
                        +"><SUB sEdit></A>]</td>");
                   } else {
                        tr.append("<td align=left><input type=checkbox name=cloneAttachment"+attachIndex+" value=\""+ad.mAttachmentFilename+"\"><B><SUB sClone>:</B> "+fnHtml+"</td>");
                    }
                }            
                tr.append("</tr>");

                if(ad.mComment!=null && ad.mComment.length()>0) {
                    tr.append("<tr>");
                    tr.append("<td></td>");

                    if((ad.mComment!=null)) {
                        tr.append("\r\n<td>"+escapeHtml(ad.mComment)+"</td>");
                        // The plain-text list takes the comment unescaped; only the html copy is
                        // escaped.
                        tsb1.append("-"+ad.mComment);
                    } else {
                        tr.append("\r\n<td></td>");
                    }                
                    if(editable){
                        if(request.mCurrent.get("cloneBugSetup") != null){
                            tr.append("\r\n<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attachIndex+" value=\""+escapeHtml(ad.mComment)+"\"></td>");                            
                        }else{
                             tr.append("<td></td>");   
                        }
                    }   
                    tr.append("</tr>");
                } else {
                    if(request.mCurrent.get("cloneBugSetup") != null) {
                        tr.append("<td></td>");
                        tr.append("<td></td>");  
                        tr.append("<td align=left>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment"+attachIndex+"></td>");                            
                    }
                }
                    
                tsb1.append("\n");
                // each new entry goes in front of the earlier ones
                sb=tr.append(sb.toString());
                sb1=tsb1.append(sb1.toString());
                attachIndex++;
            }
            // The table wrapper is added only when there was at least one attachment, and it can
            // be empty if every name was empty.
            sb.insert(0, "<table class=view>");
            sb.append("</table>");
        }
        request.mCurrent.put("TEXTONLYATTACHMENTLIST",sb1.toString());
        return sb.toString();
    }//getAttachTableOld

    /** builds the folder tree of the bug's attachments through getFolderTableHtml and returns its result
    */
    public static int getFolderTable(long bugId, Request request, Vector attachments, Hashtable attachNumbers, AttachmentManager attachmentManager, SimpleDateFormat fmt, boolean editable, boolean anonymous, StringBuffer SB, StringBuffer textAttachmentList, StringBuffer infoTR, StringBuffer infoTRImg, StringBuffer infoScript, boolean hl) {
        int i = 0;
        AttachmentFolder root;
        // Any exception while building the folder tree is swallowed; nothing is appended to the
        // buffers and 0 is returned.
        try {
            root = attachmentManager.getAttachmentFolderRoot(bugId, attachments);
        } catch (Exception e1) {
            root = null;
        }
        if (root != null) {
            int rc=getFolderTableHtml(request, attachments, attachNumbers, attachmentManager, fmt, editable, anonymous, SB, textAttachmentList, infoTR, infoTRImg, infoScript, root, root, i, 0, hl);
            i+=rc;
        }
        // i starts at 0, so this is the getFolderTableHtml result, or 0 when there is no root.
        return(i);
    }
}
