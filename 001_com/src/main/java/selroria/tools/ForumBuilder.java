/*
 * Exports the bugs of the current set as static HTML pages into a helpdeskHistory directory, with
 * one page per bug plus a list.html index linking to them. process fetches the list, then for each
 * bug fills the FORUMTITLE and PAGECONTENTS entries of request.mCurrent, expands the forumTemplate
 * through HttpHandler.subst and writes the result to <mId>.html. The index rows are gathered in
 * the same loop and written last with the same template. escapeHtml protects subjects, and
 * createForumDir supplies the output directory.
 */
package selroria.tools;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SetDefinition;
import com.other.ViewBug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class ForumBuilder implements Action {
    public void process(Request request) {
        SetDefinition aSet = MainMenu.getSetDefinition(request);
        BugManager aManager = (ContextManager.getBugManager(request));
        // The bug list follows the set definition chosen in the request, so the export covers
        // whatever that set selects.
        Vector items = aManager.getBugList(aSet, request);
        try {
            File aDir = createForumDir();
            String listContent = "<table><tr><td width=150><u><b>Ticket Id</b></u></td><td><u><b>Subject</b></u></td></tr>\n";
            // One exception anywhere in the loop skips the remaining bugs and the index page,
            // because the single catch sits outside the loop.
            for (Enumeration e = items.elements(); e.hasMoreElements();) {
                BugStruct aBug = (BugStruct) e.nextElement();
                String title = escapeHtml(aBug.mSubject);
                // Index rows link by the internal mId, which matches the file name written below,
                // but show mUniqueProjectId as the visible ticket id.
                listContent = listContent + "<tr><td><b>" + aBug.mUniqueProjectId + "</b></td><td><a href='" + aBug.mId + ".html" + "'>" + title + "</a></td></tr>";
                // Both template keys are overwritten on each pass, so subst always sees the
                // current bug's header and body.
                request.mCurrent.put("FORUMTITLE", "<table align=right width=300><tr><td align=right><a href='http://tickets.example'>New Ticket</a>&nbsp;|&nbsp;<a href='list.html'>Back to index</a></td></tr></table><h1>Example Co - Helpdesk History</h1>"
                    + "<table width=70%><tr><td><b>Ticket ID:</b> </td><td><a href='http://tickets.example?page=com.other.ViewBug&bugId=" + aBug.mId + "'>" + aBug.mUniqueProjectId + "</a></td></tr>\n"
                    + "<tr><td><b>Date Entered:</b> </td><td>" + aBug.mDateEntered + "</td></tr>\n"
                    + "<tr><td><b>Subject:</b> </td><td>" + title + "</td></tr>\n"
                    + "</table>");
                // User fields 1 and 2 carry the problem and solution; a missing field becomes an
                // empty string before fixDescription formats it.
                String problem = aBug.getUserField(1) == null ? "" : aBug.getUserField(1).toString();
                String solution = aBug.getUserField(2) == null ? "" : aBug.getUserField(2).toString();
                String discussion = ViewBug.buildHistoryText(request, aBug, null).toString();
                String contents = "<table cellspacing=10 cellpadding=10 >\n"
                + "<tr><td valign=top><b>Problem:</b></td><td>" + ModifyBug.fixDescription(problem) + "</td></tr>\n"
                + "<tr><td valign=top><b>Solution:</b></td><td>" + ModifyBug.fixDescription(solution) + "</td></tr>\n"
                + "<tr><td valign=top><b>Discussion:</b></td><td>" + discussion + "</td></tr>\n"
                + "</table>\n";
                request.mCurrent.put("PAGECONTENTS", contents);
                String template = HttpHandler.loadTemplate("selroria.tools.forumTemplate");
                String page = HttpHandler.subst(template, request, null);
                // An existing page with the same id is overwritten.
                File aFile = new File(aDir, aBug.mId + ".html");
                FileOutputStream os = new FileOutputStream(aFile);
                PrintWriter pw = new PrintWriter(os);
                pw.write(page);
                pw.flush();
                os.close();
            }
            listContent = listContent + "</table>";
            // The index header has only the New Ticket link, without the back-to-index link that
            // the bug pages carry.
            request.mCurrent.put("FORUMTITLE", "<table align=right width=300><tr><td align=right><a href='http://tickets.example'>New Ticket</a></td></tr></table><h1>Example Co - Helpdesk History</h1>");
            request.mCurrent.put("PAGECONTENTS", listContent);
            String template = HttpHandler.loadTemplate("selroria.tools.forumTemplate");
            String page = HttpHandler.subst(template, request, null);
            File aFile = new File(aDir, "list.html");
            FileOutputStream os = new FileOutputStream(aFile);
            PrintWriter pw = new PrintWriter(os);
            pw.write(page);
            pw.flush();
            os.close();
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Null stays null. The five HTML-special characters are replaced, so a<b'c becomes
     * a&lt;b&#39;c.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The capacity is only a starting size; escaped characters grow the buffer beyond it.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the output directory for the history pages, creating it if it does not exist.
     */
    public static File createForumDir() {
        // The path is relative, so the directory is made under the working directory, and mkdir
        // creates one level only.
        File dataDir = new File("helpdeskHistory");
        if (!dataDir.exists()) {
            dataDir.mkdir();
        }
        return dataDir;
    }
}
