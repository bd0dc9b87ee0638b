package com.other;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ModifyBug implements Action {
    // --------------------------------------------------------------------------
    /**
     * get attachments table html
     */
    public static void getAttachShowTable(Request req, Vector<AttachmentDescriptor> attachments, Hashtable<AttachmentDescriptor, Long> attachStringIds,
                                          AttachmentManager attachmentMgr, SimpleDateFormat dateFormat, boolean writeAccess, boolean clickToSwapAttachments,
                                          StringBuffer result, StringBuffer javascript, StringBuffer lazyJavascript, AttachmentFolder folder,
                                          AttachmentFolder moveFolder) {
        Properties globalProperties = ContextManager.getGlobalProperties(req);
        String hideComment = globalProperties.getProperty("attachmentHideComment");
        String hideVersion = globalProperties.getProperty("attachmentHideVersion");

        //Determine if comment and Version must display
        boolean hideComments = false;
        boolean hideVersions = false;

        // Any non-empty value other than "0" hides the field, so "1", "yes" and even "false" all
        // hide it.
        if ((hideComment != null && !"".equals(hideComment) && !"0".equals(hideComment)))
            hideComments = true;

        if ((hideVersion != null && !"".equals(hideVersion) && !"0".equals(hideVersion)))
            hideVersions = true;

        // Walks the vector from the end, so both the HTML tables and the script entries come out
        // in reverse of the vector's order.
        for (int i = attachments.size() - 1; i >= 0; --i) {
            StringBuffer resultTemp = new StringBuffer();
            AttachmentDescriptor ad = attachments.get(i);
            Long attachId = attachStringIds.get(ad);

            // Entries with an empty original file name produce neither HTML nor script.
            if (ad.mOriginalFilename.length() == 0)
                continue;

            String shortenedFilename = getAttachShortName(ad.mOriginalFilename);
            String page = attachmentMgr.getViewAttachmentPage();

            if (clickToSwapAttachments)
                page = "com.other.AnonViewAttach";

            long start = System.currentTimeMillis();
            Hashtable<AttachmentDescriptor, Long> versions = (Hashtable<AttachmentDescriptor, Long>) attachmentMgr.getAttachmentVersionList(ad);
            double versionsTimer = ((double) (System.currentTimeMillis() - start)) / 1000.0;
            start = System.currentTimeMillis();
            // Each attachment table starts hidden; the client script is expected to show it by the
            // id rowAttach{id}.
            resultTemp.append("<table class=attachment id=rowAttach" + attachId + " style=\"display:none\"><tr>");

            // Cell holding the expand/collapse link and the attachment link.
            resultTemp.append("<td style=\"vertical-align:top;white-space:nowrap;\">");

            // Show expand/collapse link if we have versions.
            if (versions.size() > 0)
                resultTemp.append("<img name=versionAttach" + attachId + "_IMG" + " src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" onClick=\"toggleInnerSection('versionAttach" + attachId + "');\">");

            resultTemp.append("\r\n<A HREF=\"<SUB SHORTURL>?page=" + page + "&CONTEXT=" +
                    attachmentMgr.getContextId() + "&attachment=" + ad.mAttachmentFilename +
                    "<SUB SESSION><SUB RANDOM>\" " + "target=\"_blank\">" + escapeHtml(shortenedFilename) + "</A> ");

            String sizeString = "?KB";

            long length = ad.getFileSize();

            // Integer division truncates: 1536 bytes shows as "1KB", 1023 as "1023B". A negative
            // size keeps "?KB".
            if (length >= 1024) {
                sizeString = (length / 1024) + "KB";
            } else if (length >= 0) {
                sizeString = length + "B";
            }

            resultTemp.append("(" + sizeString + ") </td>");

            resultTemp.append("\r\n<td style=\"text-align:left;\">");
            resultTemp.append(getAttachEditTable(req, ad, dateFormat, writeAccess, attachId, folder, moveFolder));
            resultTemp.append("</td>");

            StringBuffer url = new StringBuffer();
            url.append("<SUB SHORTURL>?page=" + page + "&CONTEXT=" + attachmentMgr.getContextId() +
                    "&attachment=" + ad.mAttachmentFilename + "<SUB SESSION>" + "<SUB RANDOM>");

            resultTemp.append("\r\n<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");

            // Show "download attachment" link -- allow anyone to download any attachment.
            resultTemp.append("<div id=downloadAttachLink" + attachId + " style=\"display:inline\">");
            resultTemp.append("\r\n[<A HREF=\"" + url + "&BINARY=1\"" +
                    " target=\"_blank\"><SUB sAttachmentDownloadLink></a>]");
            resultTemp.append("</div>");

            // See if this file can be edited (swapped, deleted, etc).
            if (writeAccess && (req.mCurrent.get("cloneBugSetup") == null)) {

                // Show "edit -- swap" link.
                resultTemp.append("<div id=editAttachLink" + attachId + " style=\"display:inline\">");
                resultTemp.append("\r\n[<a href=\"javascript:editAttach(" + attachId + ");\"><SUB sEdit></a>]");
                resultTemp.append("</div>");

                // Show "mark attachment for delete" link.
                resultTemp.append("<div id=deleteAttachLink" + attachId + " style=\"display:none\">");
                resultTemp.append("\r\n[<a href=\"javascript:deleteAttach(" + attachId + ");\"><SUB sAttachmentDeleteLink></a>]");
                resultTemp.append("</div>");

                // Show "dont mark attachment for delete" link.
                resultTemp.append("<div id=restoreAttachLink" + attachId + " style=\"display:none\">");
                resultTemp.append("\r\n[<a href=\"javascript:restoreAttach(" + attachId + ");\"><SUB sAttachmentRestoreLink></a>]");
                resultTemp.append("</div>");
            }

            resultTemp.append("</tr>\r\n");
            String commentLt = "";

            //Check if comment Field exists
            if (!hideComments) {
                // Requires mComment to be non-null whenever comments are shown.
                commentLt = new String(ad.mComment);
                // Double quotes are removed before escapeJs, so the script copy of the comment
                // never contains them.
                commentLt = commentLt.replaceAll("\"", "");
            }

            // Build an Attachment instance for the client-side script.
            javascript.append("attachment=new Attachment(" + ad.mAttachmentId + "," + ad.mFolderId + ",\"" + escapeJs(ad.mOriginalFilename) +
                    "\"" + ",\"" + sizeString + "\"" + ",\"" + url + "\"" + ",\"" + escapeJs(commentLt) + "\"" + ",\"" + escapeJs(ad.mVersion) + "\"" +
                    ",\"" + escapeJs(ad.mCreatedBy) + "\"" + ",\"" + dateFormat.format(ad.mAttachmentDate) + "\");\r\n");
            // Depends on a page-level "am" object existing before this script runs.
            javascript.append("am.addAttachment(attachment);\r\n");
            // This must follow the Attachment creation on the lines above, because the version
            // script appends "attachment.addVersion(...)" calls to the same buffer, and they bind
            // to whichever Attachment the "attachment" variable last held.
            resultTemp.append(getAttachmentVersionTable(req, ad, attachmentMgr, dateFormat, writeAccess, attachId, versions, javascript));
            resultTemp.append("</table>\r\n");
            result.append(resultTemp);
        }
    }

    // --------------------------------------------------------------------------
    /**
     * get attach main information html
     */
    public static String getAttachEditTable(Request req, AttachmentDescriptor att, SimpleDateFormat format,
                                            boolean bWriteAccess, Long attachStringId, AttachmentFolder folder, AttachmentFolder moveFolder) {
        StringBuffer buf = new StringBuffer();
        //Check if the comment and version have to be showed.
        Properties globalProperties = ContextManager.getGlobalProperties(req);
        String hideComment = globalProperties.getProperty("attachmentHideComment");
        String hideVersion = globalProperties.getProperty("attachmentHideVersion");
        boolean hideComments = false;

        //Check if the version is hidden
        boolean hideVersions = false;

        if ((hideComment != null && !"".equals(hideComment) && !"0".equals(hideComment)))
            hideComments = true;

        if ((hideVersion != null && !"".equals(hideVersion) && !"0".equals(hideVersion)))
            hideVersions = true;

        // The visible attribute table and the hidden edit table below are swapped client-side by
        // the shared attachStringId suffix.
        buf.append("<div id=showAttachTable" + attachStringId + " style=\"display:block\">\r\n");
        buf.append("<table>\r\n");


        String sizeString = "?";
        // Shows the raw byte count, unlike the KB/B string used in the list row.
        String attachSize = "" + att.getFileSize();
        buf.append("<tr>\r\n");
        buf.append("<td><SUB sAttachmentSize>:</td><td>" + attachSize + "</td>\r\n");
        buf.append("</tr>\r\n");

        //If Hide Versions is false display the Version of the attachment
        if (!hideVersions) {
            buf.append("<tr>\r\n");
            buf.append("<td><SUB sAttachmentVersion>:</td><td>" + escapeHtml(att.mVersion) + "</td>\r\n");
            buf.append("</tr>\r\n");
        }
        buf.append("<tr>\r\n");
        // The uploader cell is written only when a creator is set, and the date only when it is
        // also set.
        if (att.mCreatedBy != null) {
            buf.append("<td valign=\"top\" nowrap><SUB sAttachmentUploadedBy>:</td><td>" + escapeHtml(att.mCreatedBy));
            if (att.mAttachmentDate != null) {
                buf.append(" (" + format.format(att.mAttachmentDate) + ")");
            }
            buf.append("</td>\r\n");
        }
        buf.append("</td></tr>\r\n");
        buf.append("<tr>\r\n");
        buf.append("<td><SUB sAttachmentUploadedBy>:</td><td>" + escapeHtml(att.mCreatedBy) + "</td>\r\n");
        buf.append("</tr>\r\n");

        if (!hideComments) {
            buf.append("<tr><td><SUB sAttachmentComment>:</td><td>\r\n");

            if ((att.mComment != null) && (att.mComment.length() > 0)) {
                buf.append(escapeHtml(att.mComment));

                // Add a new form entry to edit the attachment if we're writable and cloning a bug.
                if (bWriteAccess && (req.mCurrent.get("cloneBugSetup") != null)) {
                    buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment" + attachStringId + " " + "value=\"" + escapeHtml(att.mComment) + "\">");
                }

                // Add a new form entry for editing if none exists and we're cloning a bug.
            } else if (req.mCurrent.get("cloneBugSetup") != null)
                buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B><SUB sAttachmentComment>: </B><input type=text name=cloneAttComment" + attachStringId + ">");

            buf.append("</td></tr>\r\n");
        }

        buf.append("</table>\r\n");
        buf.append("</div>\r\n");

        // Hidden edit table, shown in place of the attachment attribute table
        buf.append("<div id=editAttachTable" + attachStringId + " style=\"display:none\">\r\n");
        // Carries the stored file name so a posted edit can be matched to this attachment.
        buf.append("<input name=\"attId" + attachStringId + "\" type=hidden value=\"" + att.mAttachmentFilename + "\">");
        buf.append("<table>\r\n");

        if (!hideComments) {
            buf.append("<tr><td><SUB sAttachmentComment>:</td>");
            buf.append("<td><input name=editAttachComment" + attachStringId + " size=40 type=text " +
                    "value=\"" + escapeHtml(att.mComment) + "\"></td></tr>\r\n");
        }

        if (!hideVersions) {
            buf.append("<tr><td><SUB sAttachmentVersion>:</td>" + "<td><input name=editAttachVersion" + attachStringId + " size=10 type=text " + "value=\"" + escapeHtml(att.mVersion) + "\"></td></tr>\r\n");
        }

        buf.append("<tr><td><SUB sAttachmentUpdate>:</td>");
        buf.append("<td><input name=updateAttach" + attachStringId + " type=file></td></tr>\r\n");


        buf.append("<tr><td><SUB sAttachmentMove>:</td><td>" + ModifyBug.getFolderMoveHtml(folder, moveFolder, "moveAttach" + attachStringId, 0, true) + "</td></tr>\r\n");

        buf.append("</table>\r\n");
        buf.append("</div>\r\n");

        // Hidden form entries to store changes to this attachment when the form is posted.
        buf.append("<input name=editedAttach" + attachStringId + " type=hidden value=\"\">");
        buf.append("<input name=deletedAttach" + attachStringId + " type=hidden value=\"\">");
        buf.append("<input name=swappedAttach" + attachStringId + " type=hidden value=\"\">");
        buf.append("<input name=deletedVersion" + attachStringId + " type=hidden value=\"\">");

        return buf.toString();
    }

    // --------------------------------------------------------------------------
    /**
     * get the version div html
     */
    public static String getAttachmentVersionTable(Request req, AttachmentDescriptor parentAtt,
                                                   AttachmentManager attachmentMgr, SimpleDateFormat format,
                                                   boolean bWriteAccess, Long attachStringId,
                                                   Hashtable<AttachmentDescriptor, Long> attachments,
                                                   StringBuffer lazyJavascript) {
        //Check if the comment and version have to be showed.
        StringBuffer buf = new StringBuffer();
        Properties globalProperties = ContextManager.getGlobalProperties(req);
        String hideComment = globalProperties.getProperty("attachmentHideComment");
        String hideVersion = globalProperties.getProperty("attachmentHideVersion");

        //Check if the comments are hidden
        boolean hideComments = false;

        //Check if the version is hidden
        boolean hideVersions = false;

        if ((hideComment != null && !"".equals(hideComment) && !"0".equals(hideComment)))
            hideComments = true;

        if ((hideVersion != null && !"".equals(hideVersion) && !"0".equals(hideVersion)))
            hideVersions = true;

        // Show invisible table contents until user clicks "Expand" image.
        if (attachments.size() > 0) {
            // Count starts at 1 and also advances for skipped versions, so each version keeps its
            // sorted position in the versionList, swapVersionLink, deleteVersionLink and
            // restoreVersionLink ids and in the swapVersion/deleteVersion/restoreVersion
            // arguments.
            int count = 1;
            buf.append("<tr><td></td><td colspan=2>" + "<div id=versionAttach" + attachStringId + "_INNER style=\"display:none\">" + "<table cellpadding=0 cellspacing=0 width=\"100%\">");

            // Hashtable enumeration order is unspecified, so versions are sorted by
            // AttachmentNumberComparer to give a stable display and count order.
            Enumeration attachmentEnum = new SortedEnumeration(attachments.elements(), new AttachmentNumberComparer(attachmentMgr));

            while (attachmentEnum.hasMoreElements()) {
                StringBuffer bufTemp = new StringBuffer();
                AttachmentDescriptor att = (AttachmentDescriptor) attachmentEnum.nextElement();

                if (att.mOriginalFilename.length() == 0) {
                    count++;
                    continue;
                }

                bufTemp.append("<tr><td colspan=2><hr size=1></td></tr>\r\n");
                bufTemp.append("<tr><td><div id=versionList" + attachStringId + "_" + count + " style=\"display:block\">");
                bufTemp.append("<table cellpadding=0 cellspacing=0 width=\"100%\">");
                //If Hide Version is not true then display the version

                if (!hideVersions) {
                    bufTemp.append("<tr>\r\n");
                    bufTemp.append("<td><SUB sAttachmentVersion>:</td><td>" + escapeHtml(att.mVersion) + "</td>\r\n");
                    bufTemp.append("</tr>\r\n");
                }
                bufTemp.append("<tr>\r\n");
                if (att.mCreatedBy != null) {
                    bufTemp.append("<td style=\"vertical-align:top;white-space:nowrap;\"><SUB sAttachmentUploadedBy>:</td><td>" + escapeHtml(att.mCreatedBy));
                    if (att.mAttachmentDate != null) {
                        bufTemp.append(" (" + format.format(att.mAttachmentDate) + ")");
                    }
                    bufTemp.append("</td>\r\n");
                }
                bufTemp.append("</tr></table></div></td>\r\n");

                bufTemp.append("<td style=\"text-align:right;vertical-align:top;white-space:nowrap;\">");
                // Show "swap in as main attachment" link.
                if (bWriteAccess) {
                    bufTemp.append("<div id=swapVersionLink" + attachStringId + "_" + count + " style=\"display:inline\">");
                    bufTemp.append("[<a href=\"javascript:swapVersion(" + attachStringId + "," + count + ",'" + att.mAttachmentFilename + "');\">");
                    bufTemp.append("<SUB sAttachmentSwapLink>]</a>");
                    bufTemp.append("</div>\r\n");

                    // Show "delete attachment version" link.
                    bufTemp.append("<div id=deleteVersionLink" + attachStringId + "_" + count + " style=\"display:inline\">");
                    bufTemp.append("[<a href=\"javascript:deleteVersion(" + attachStringId + "," + count + ",'" + att.mAttachmentFilename + "');\">");
                    bufTemp.append("<SUB sAttachmentDeleteLink>]</a>");
                    bufTemp.append("</div>\r\n");

                    // Show "dont delete attachment version" link
                    bufTemp.append("<div id=restoreVersionLink" + attachStringId + "_" + count + " style=\"display:none\">");
                    bufTemp.append("[<a href=\"javascript:restoreVersion(" + attachStringId + "," + count + ",'" + att.mAttachmentFilename + "');\">");
                    bufTemp.append("<SUB sAttachmentRestoreLink>]</a>");
                    bufTemp.append("</div>\r\n");
                }

                bufTemp.append("</td>\r\n");
                bufTemp.append("</tr>\r\n");
                buf.append(bufTemp);

                // Build a byte string representation of the attachment size.
                String sizeString = "?KB";

                long length = att.getFileSize();

                if (length >= 1024) {
                    sizeString = (length / 1024) + "KB";
                } else if (length >= 0) {
                    sizeString = length + "B";
                }

                // Build the full URL to view this attachment version.
                String page = attachmentMgr.getViewAttachmentPage();
                StringBuffer url = new StringBuffer();
                // A version URL names both the parent's stored file and the version's stored file.
                url.append("<SUB SHORTURL>?page=" + page + "&CONTEXT=" + attachmentMgr.getContextId() +
                        "&attachment=" + parentAtt.mAttachmentFilename + "&version=" + att.mAttachmentFilename +
                        "<SUB SESSION>" + "<SUB RANDOM>");
                String commentLt = "";

                //Check if comment Field exists
                if (!hideComments) {
                    // Requires mComment to be non-null whenever comments are shown.
                    commentLt = new String(att.mComment);
                    commentLt = commentLt.replaceAll("\"", "");
                }

                // Build an AttachmentVersion instance for this attachment.
                lazyJavascript.append("attachment.addVersion(new AttachmentVersion(" + att.mVersionId + "," + att.mAttachmentId + ",\"" + sizeString + "\"" + ",\"" + url + "\"" + ",\"" + escapeJs(commentLt) + "\"" +
                        ",\"" + escapeJs(att.mVersion) + "\"" + ",\"" + escapeJs(att.mCreatedBy) + "\"" + ",\"" + format.format(att.mAttachmentDate) + "\"));\r\n");
                count++;
            }

            buf.append("</table></td></div></td></tr>\r\n");
        }
        return buf.toString();
    }

    // ----------------------------------------------------------------------
    /*------------------------------------------------------------------------
     * Returns an empty string if the field's control value is "2",
     * otherwise the given value is returned.
     * Parameters:
     * fieldId      - input parameter - field id
     * val          - input parameter - bug value
     * return       - value to show
     *------------------------------------------------------------------------*/
    public static String getCurrentVal(Request request, Vector controlValVector, Integer fieldId, String val, Hashtable workflow_hashtable, WorkflowStruct wf) {
        if ("2".equals(NewBug.controlVal(request, fieldId, controlValVector, workflow_hashtable, wf, true)))
            return "";
        else
            return val;
    }

    /**
     * Only double quotes are replaced; every other character, including '&' and '<', passes
     * unchanged. A null argument throws.
     */
    public static String fixQuotes(String s) {
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < s.length(); i++) {
            char myc = s.charAt(i);

            if (myc == '"')
                sb.append("&quot;");
            else
                sb.append(myc);
        }
        return sb.toString();
    }

    private static String escapeHtml(Object value) {
        // A null value renders as the text "null", not as an empty cell.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe is written as a numeric reference so single-quoted attributes are
                // covered too.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(Object value) {
        // A null value becomes the text "null", as String.valueOf does.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String fixDecimalPlaces(String priceStr, int decimalPlaces) {
        String priceStrNew = "";
        // Null or empty input gives "". Non-numeric input throws NumberFormatException. Rounds
        // half up: "2.345" at 2 places gives "2.35", and "2.5" at 0 gives "3". toPlainString
        // avoids exponent form, so "1E+3" at scale 0 gives "1000".
        if (priceStr != null && priceStr.length() > 0)
            priceStrNew = (new BigDecimal(priceStr)).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).toPlainString();
        return priceStrNew;
    }


    /**
     * SetTimeZone set's the timezone on the SimpleDateFormat class.
     *
     * @param df SimpleDateFormat variable to set timezone on
     * @param p  UserProfile for account we are dealing with
     * @return void
     */
    public static void setTimeZone(SimpleDateFormat df, UserProfile p) {
        df.setTimeZone(getTimeZone(p));
    }

    public static TimeZone getSystemTimeZone(int siteId) {
        String tzServer = (String) ContextManager.getGlobalProperties(siteId).get("serverTimeZone");
        // A missing or empty setting falls back to the JVM default zone. An unrecognised ID makes
        // TimeZone.getTimeZone return GMT.
        if (tzServer != null && tzServer.length() > 0)
            return TimeZone.getTimeZone(tzServer);
        else
            return TimeZone.getDefault();
    }

    public static TimeZone getTimeZone(UserProfile p) {
        // Without a profile, the settings of context 0 are used.
        int siteId = 0;
        if (p != null)
            siteId = p.mContextId;
        String tzServer = (String) ContextManager.getGlobalProperties(siteId).get("serverTimeZone");
        // A non-empty per-user adjustment overrides the server zone.
        if (p != null && p.mTimeZoneAdjustment != null && p.mTimeZoneAdjustment.length() > 0)
            tzServer = p.mTimeZoneAdjustment;

        if (tzServer != null && tzServer.length() > 0)
            return TimeZone.getTimeZone(tzServer);
        else
            return TimeZone.getDefault();
    }

    public static SimpleDateFormat getShortDateTimeFormat(UserProfile p) {
        SimpleDateFormat sdf = null;
        // Strings always come from context 0, whatever the profile's context.
        ConfigInfo cfgInfo = ContextManager.getConfigInfo(0);
        try {
            Hashtable strings = cfgInfo.getHashtable(ConfigInfo.STRINGS);
            sdf = Util.getSimpleDateFormat(HttpHandler.subst("<SUB sShortDateTimeFormat>", null, strings, p));
            setTimeZone(sdf, p);
            // A trial format inside the try makes a bad configured pattern or zone fail here, so
            // the fallback is used.
            sdf.format(new Date());
        } catch (Exception me) {
            ExceptionHandler.handleException(me);
            // The fallback pattern has no time part, and no time zone is set on it, so it uses the
            // JVM default.
            sdf = Util.getSimpleDateFormat("MMM dd yyyy");
        }
        return sdf;
    }
}
