package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ModifyBug implements Action {
    /**
     * Escape string for HTML output.
     */
    public static String escapeHTML(String htmlStrB, Request request, boolean suppressUrl) throws RuntimeException {
        return escapeHTML(htmlStrB, request, suppressUrl, false);
    }

    public static String escapeHTML(String htmlStrB, Request request, boolean suppressUrl, boolean allowTinyhtml) throws RuntimeException {
        if (request == null) {
            throw new RuntimeException("Request can't be null!!!");
        }
        return escapeHTML(htmlStrB, request, ContextManager.getContextId(request), suppressUrl, allowTinyhtml);
    }

    public static String escapeHTML(String htmlStrB, Request request, int conId, boolean suppressUrl) {
        return escapeHTML(htmlStrB, request, conId, suppressUrl, false);
    }

    public static String escapeHTML(String htmlStrB, Request request, int conId, boolean suppressUrl, boolean allowTinyhtml) {
        if (htmlStrB == null) {
            return "";
        }
        Properties contextProps = ContextManager.getGlobalProperties(conId);
        Properties allProps = ContextManager.getGlobalProperties(0);
        if (allowTinyhtml && !BugTrack.disableAllRtf(allProps) && allProps.get("htmlDefaultsToText") == null && htmlStrB.indexOf("<!-- FIT_TINY -->") >= 0 && (request == null || !"com.other.HtmlDescription".equals(request.mCurrent.get("page")))) {
            String newBug = htmlStrB.toString();
            if (contextProps.getProperty("disableUrlLinks") == null && !suppressUrl) {
                newBug = addLinks(newBug, request);
            }
            return new StringBuffer().append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td class=fitTinyText>").append(newBug).append("</td></tr></table>").toString();
        }
        StringBuffer newBug = new StringBuffer("");
        // depth of nested <FORCE_HTML> sections, whose content is passed through unescaped
        int forceHtml = 0;
        for (int i = 0; i < htmlStrB.length(); i++) {
            char c = htmlStrB.charAt(i);
            if (c == '&' && forceHtml == 0) {
                if (htmlStrB.length() > i + 5) {
                    String amp = "";
                    try {
                        amp = htmlStrB.substring(i, i + 5);
                    } catch (Exception intex) {
                    }
                    if (amp.equals("&amp;") || amp.equals("&nbsp")) {
                        newBug.append(c);
                    } else {
                        char aChar = htmlStrB.charAt(i + 1);
                        if ((aChar == '#') && (htmlStrB.charAt(i + 2) >= '0') && (htmlStrB.charAt(i + 2) <= '9')) {
                            newBug.append(c);
                        } else {
                            newBug.append("&amp;");
                        }
                    }
                } else {
                    newBug.append("&amp;");
                }
            } else if (c == '"' && forceHtml == 0) {
                newBug.append("&quot;");
            } else if (c == '>' && forceHtml == 0) {
                newBug.append("&gt;");
            } else if (c == '<') {
                if (htmlStrB.indexOf("<FORCE_HTML>", i) == i) {
                    forceHtml++;
                    i += 11;
                    newBug.append("<FORCE_HTML>");
                } else if (htmlStrB.indexOf("</FORCE_HTML>", i) == i) {
                    forceHtml--;
                    i += 12;
                    newBug.append("</FORCE_HTML>");
                } else if (forceHtml == 0) {
                    newBug.append("&lt;");
                } else {
                    newBug.append(c);
                }
            } else {
                newBug.append(c);
            }
        }
        String appendLine = newBug.toString();
        if (contextProps.getProperty("disableUrlLinks") == null && !suppressUrl) {
            appendLine = addLinks(appendLine, request);
        }
        return appendLine;
    }

    public static String addWebLinks(String sb) {
        String lowerCase = sb.toLowerCase();
        String protocol = "";
        String line = "";
        String endOfString = "";
        while (true) {
            int pos = -1;
            int loc;
            loc = lowerCase.indexOf("http://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "http://";
            }
            loc = lowerCase.indexOf("https://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "https://";
            }
            loc = lowerCase.indexOf("notes://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "notes://";
            }
            loc = lowerCase.indexOf("www.");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "www.";
            }
            loc = lowerCase.indexOf("file://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "file://";
            }
            loc = lowerCase.indexOf("ftp://");
            if (pos == -1 || (loc != -1 && loc < pos)) {
                pos = loc;
                protocol = "ftp://";
            }
            if (pos == -1) {
                endOfString = sb;
                break;
            }
            int open = lowerCase.indexOf("<a");
            int close = lowerCase.indexOf("/a>", pos);
            if ((open > 0) && (open < pos) && (pos < close)) {
                line = new StringBuffer().append(line).append(sb.substring(0, close + 2)).toString();
                sb = sb.substring(close + 2);
                lowerCase = sb.toLowerCase();
                continue;
            }
            if ((pos > 4) &&
                    (lowerCase.substring(pos - 5, pos).indexOf("src=") >= 0)) {
                int endPos = sb.indexOf("/>");
                if (endPos <= 0) {
                    endPos = pos + protocol.length();
                }
                line = new StringBuffer().append(line).append(sb.substring(0, endPos + 2)).toString();
                sb = sb.substring(endPos + 2);
                lowerCase = sb.toLowerCase();
                continue;
            }
            Hashtable result = parseLinkAddress(sb, pos + protocol.length());
            if ("www.".equals(protocol)) {
                protocol = "http://www.";
            }
            String address = (String) result.get("address");
            int count = ((Integer) result.get("end")).intValue();
            line = new StringBuffer().append(line).append(sb.substring(0, pos)).append("<a href=\"").append(protocol).append(address).append("\" target=\"_blank\">").append(sb.substring(pos, count)).append("</a>").toString();
            endOfString = "";
            try {
                endOfString = sb.substring(count);
                sb = endOfString;
                lowerCase = sb.toLowerCase();
            } catch (Exception rex) {
                ExceptionHandler.handleException(rex);
                break;
            }
            if (endOfString.length() < 1) {
                break;
            }
        }
        return new StringBuffer().append(line).append(endOfString).toString();
    }

    public static String addLinks(String abug, Request request) {
        return tightAddLinks(abug, request);
    }

    public static String tightAddLinks(String abug, Request request) {
        int hiddenEnd = 0;
        int hiddenStart;
        if ((hiddenStart = abug.indexOf("<FBTNOSUB>")) >= 0) {
            // text between <FBTNOSUB> and </FBTNOSUB> is kept without links
            String beforeHidden = abug.substring(0, hiddenStart);
            String dirtyLine = abug.substring(hiddenStart + 10);
            String afterHidden = "";
            if ((hiddenEnd = dirtyLine.indexOf("</FBTNOSUB>")) == 0) {
                afterHidden = dirtyLine.substring(11);
                dirtyLine = "";
            } else if (hiddenEnd > 0) {
                afterHidden = dirtyLine.substring(hiddenEnd + 11);
                dirtyLine = dirtyLine.substring(0, hiddenEnd);
            }
            return new StringBuffer().append(tightAddLinks(beforeHidden, request)).append(dirtyLine).append(tightAddLinks(afterHidden, request)).toString();
        }
        String line = addWebLinks(abug);
        if (request == null) {
            return line;
        }
        Hashtable disabledMap = new Hashtable();
        String comparison = HttpHandler.subst("<SUB sStrikeoutComparison>", null, ConfigInfo.getInstance(ContextManager.getContextId(request)).getHashtable(ConfigInfo.STRINGS));
        StringTokenizer t = new StringTokenizer(comparison, ",");
        while (t.hasMoreTokens()) {
            disabledMap.put(t.nextToken(), "1");
        }
        Vector allowedContexts = ContextManager.getAccessibleContextList(request);
        if (allowedContexts.isEmpty() && (request.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION) != null)) {
            allowedContexts = ContextManager.getInstance().getContextsForUser((String) request.mLongTerm.get(ConfigInfo.FOR_NOTIFICATION));
        }
        int conId;
        for (int j = 0; j < allowedContexts.size(); j++) {
            conId = ((Integer) allowedContexts.elementAt(j)).intValue();
            String conStr = ContextManager.getInstance().getContext(conId).getBugString();
            String conPart = new StringBuffer().append(conStr.toLowerCase()).append(" ").toString();
            String lowerCase = line.toLowerCase();
            int loc = lowerCase.indexOf(conPart);
            if (conPart.trim().length() > 0 && loc >= 0) {
                String sb = "";
                String endOfString = "";
                while (loc != -1) {
                    char pre = ' ';
                    int end;
                    if (loc > 0) {
                        pre = line.charAt(loc - 1);
                    }
                    if (isBugLinkTerminator(pre)) {
                        end = loc + conPart.length();
                        char c = ' ';
                        String bNum = "";
                        try {
                            c = line.charAt(end);
                        } catch (Exception iex) {
                            sb = new StringBuffer().append(sb).append(line.substring(0, end - 1)).toString();
                            line = line.substring(end - 1);
                            loc = line.indexOf(conPart);
                            continue;
                        }
                        while (!isBugLinkTerminator(c)) {
                            boolean appended = false;
                            if (c == '.') {
                                String app = ".";
                                int i = end;
                                boolean last = false;
                                if (line.length() <= i + 1) {
                                    last = true;
                                }
                                while (line.length() > i + 1) {
                                    c = line.charAt(i + 1);
                                    if (c == '.') {
                                        app = new StringBuffer().append(app).append(c).toString();
                                        i++;
                                    } else {
                                        last = isBugLinkTerminator(c);
                                        break;
                                    }
                                }
                                if (last) {
                                    break;
                                }
                                end = i;
                                appended = true;
                                bNum = new StringBuffer().append(bNum).append(app).toString();
                            }
                            if (!appended) {
                                bNum = new StringBuffer().append(bNum).append(c).toString();
                            }
                            end++;
                            try {
                                c = line.charAt(end);
                            } catch (Exception iex) {
                                break;
                            }
                        }
                        boolean valid = false;
                        try {
                            Long.parseLong(bNum);
                        } catch (Exception pex) {
                            bNum = getIdByUniqueId(bNum, conId);
                        }
                        BugStruct bug = null;
                        try {
                            String testCase100;
                            BugManager bugManager = ContextManager.getBugManager(conId);
                            bug = (BugStruct) bugManager.getBugList().get(new Long(bNum));
                            if (bug != null) {
                                valid = true;
                            } else {
                                testCase100 = bNum;
                                bNum = getIdByUniqueId(bNum, conId);
                                if (!bNum.equals(testCase100)) {
                                    bug = (BugStruct) bugManager.getBugList().get(new Long(bNum));
                                    if (bug != null) {
                                        valid = true;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                        if (valid) {
                            String prestrike = "";
                            String poststrike = "";
                            if (disabledMap.get(bug.mCurrentStatus) != null) {
                                prestrike = "<s>";
                                poststrike = "</s>";
                            }
                            String add = new StringBuffer().append("<SUB URLADD>&page=com.other.ViewBug&CONTEXT=").append(conId).append("&bugId=").append(bNum).toString();
                            sb = new StringBuffer().append(sb).append(line.substring(0, loc)).append("<FORCE_HTML><a href=\"").append(add).append("\">").append(prestrike).append(line.substring(loc, end)).append(poststrike).append("</a></FORCE_HTML>").toString();
                        } else {
                            sb = new StringBuffer().append(sb).append(line.substring(0, end)).toString();
                        }
                        try {
                            endOfString = line.substring(end);
                        } catch (Exception ex) {
                            endOfString = "";
                        }
                        if (endOfString.length() < 1) {
                            break;
                        }
                        line = endOfString;
                        lowerCase = line.toLowerCase();
                        loc = lowerCase.indexOf(conPart);
                        continue;
                    }
                    loc = lowerCase.indexOf(conPart, loc + conPart.length());
                    if (loc < 0) {
                        endOfString = line.toString();
                    }
                }
                line = new StringBuffer().append(sb).append(endOfString).toString();
            }
        }
        return line;
    }

    public static String getBugLink(String bNum, int conId, Hashtable disabledMap) {
        String bugId = bNum;
        boolean valid = false;
        try {
            Long.parseLong(bugId);
        } catch (Exception pex) {
            bugId = getIdByUniqueId(bugId, conId);
        }
        BugStruct bug = null;
        try {
            BugManager bugManager = ContextManager.getBugManager(conId);
            bug = (BugStruct) bugManager.getBugList().get(new Long(bugId));
            if (bug != null) {
                valid = true;
            }
        } catch (Exception ex) {
        }
        if (valid) {
            String prestrike = "";
            String poststrike = "";
            if (disabledMap.get(bug.mCurrentStatus) != null) {
                prestrike = "<s>";
                poststrike = "</s>";
            }
            String add = new StringBuffer().append("<SUB URLADD>&page=com.other.ViewBug&CONTEXT=").append(conId).append("&bugId=").append(bugId).toString();
            return new StringBuffer().append("<FORCE_HTML><a href=\"").append(add).append("\">").append(prestrike).append(bNum).append(poststrike).append("</a></FORCE_HTML>").toString();
        }
        return bNum;
    }

    public static String processIdList(String ids, Request request) {
        StringBuffer idList = new StringBuffer();
        StringTokenizer st = null;
        Hashtable disabledMap = new Hashtable();
        String comparison = HttpHandler.subst("<SUB sStrikeoutComparison>", null, ConfigInfo.getInstance(ContextManager.getContextId(request)).getHashtable(ConfigInfo.STRINGS));
        StringTokenizer t = new StringTokenizer(comparison, ",");
        while (t.hasMoreTokens()) {
            disabledMap.put(t.nextToken(), "1");
        }
        st = new StringTokenizer(ids, ",");
        while (st.hasMoreElements()) {
            if (idList.toString().length() != 0) {
                idList.append(",");
            }
            idList.append(getBugLink(st.nextToken().trim(), ContextManager.getContextId(request), disabledMap));
        }
        return idList.toString();
    }

    private static boolean isUrlChar(char c) {
        return isUrlCharInContext(c, null);
    }

    private static boolean isUrlCharInContext(char c, String context) {
        if ((c == '&') && (context != null)) {
            if ((context.indexOf("&quot;") != 0) && (context.indexOf("&gt;") != 0)) {
                return true;
            } else {
                return false;
            }
        } else {
            return ((Character.isLetterOrDigit(c)) || (c == '-') || (c == '_')
                    || (c == '\\') || (c == '%') || (c == '/')
                    || (c == '=') || (c == '~') || (c == '#')
                    || (c == ':') || (c == '\'') || (c == '+')
                    || (c == '@'));
        }
    }

    public static String getIdByUniqueId(String bugNum, int conId) {
        BugManager bugManager = ContextManager.getBugManager(conId);
        Enumeration projectEnum = bugManager.getProjectList().elements();
        while (projectEnum.hasMoreElements()) {
            Project currentProj = (Project) projectEnum.nextElement();
            if (currentProj.mSuffix != null) {
                if (bugNum.endsWith(currentProj.mSuffix)) {
                    bugNum = bugNum.substring(0, bugNum.length() - currentProj.mSuffix.length());
                }
            }
            if (currentProj.mPrefix != null) {
                if (bugNum.indexOf(currentProj.mPrefix) == 0) {
                    String num = "";
                    try {
                        num = bugNum.substring(currentProj.mPrefix.length());
                    } catch (Exception ex) {
                    }
                    if (num.length() > 0) {
                        try {
                            long bnum = Long.parseLong(num);
                            if (currentProj.mUniqueId) {
                                bnum += (currentProj.mId * Project.UNIQUE_ID_MODULUS);
                            }
                            if (bugManager.getBugList().get(new Long(bnum)) != null) {
                                return new StringBuffer().append("").append(bnum).toString();
                            }
                            bnum -= (currentProj.mId * Project.UNIQUE_ID_MODULUS);
                            BugStruct bug = (BugStruct) bugManager.getBugList().get(new Long(bnum));
                            if (bug != null) {
                                if (Project.getUniqueProjectId(bug).equals(bugNum)) {
                                    return new StringBuffer().append("").append(bnum).toString();
                                }
                            }
                        } catch (Exception pex) {
                        }
                    }
                }
            }
        }
        return bugNum;
    }

    public static boolean isBugLinkTerminator(char c) {
        return ((c == ' ') || (c == ',') || (c == '\n') || (c == '\r') || (c == '(') || (c == ')') || (c == '!') || (c == '?') || (c == '[') || (c == ']') || (c == '{') || (c == '}') || (c == '"') || (c == ':') || (c == ';') || (c == '+') || (c == '<') || (c == '>'));
    }

    private static Hashtable parseLinkAddress(String sb, int start) {
        char c = ' ';
        String address = "";
        int pos = start;
        while (true) {
            try {
                c = sb.charAt(pos);
            } catch (Exception ex) {
                break;
            }
            if (isUrlCharInContext(c, sb.substring(pos, pos + 6 > sb.length() ? sb.length() : pos + 6))) {
                address = new StringBuffer().append(address).append(c).toString();
            } else if (c == '?') {
                char next;
                try {
                    next = sb.charAt(pos + 1);
                } catch (Exception cex) {
                    break;
                }
                if (isUrlChar(next)) {
                    address = new StringBuffer().append(address).append(c).toString();
                } else {
                    break;
                }
            } else if (c == '.') {
                String app = ".";
                boolean last = false;
                int i = pos;
                while (sb.length() > i + 1) {
                    c = sb.charAt(i + 1);
                    if (c == '.') {
                        app = new StringBuffer().append(app).append(c).toString();
                        i++;
                    } else {
                        last = !isUrlChar(c);
                        break;
                    }
                }
                if (last) {
                    break;
                }
                pos = i;
                address = new StringBuffer().append(address).append(app).toString();
            } else if (c == ';') {
                char next;
                try {
                    next = sb.charAt(pos + 1);
                } catch (Exception cex) {
                    break;
                }
                if (isUrlChar(next)) {
                    address = new StringBuffer().append(address).append(c).toString();
                } else {
                    break;
                }
            } else if (c == ',') {
                char next;
                try {
                    next = sb.charAt(pos + 1);
                } catch (Exception cex) {
                    break;
                }
                if (isUrlChar(next)) {
                    address = new StringBuffer().append(address).append(c).toString();
                } else {
                    break;
                }
            } else {
                break;
            }
            pos++;
        }
        Hashtable result = new Hashtable();
        result.put("address", address);
        result.put("end", new Integer(pos));
        return result;
    }

    public static boolean anonCheck(Request in, Integer num) {
        Vector anonieVec = (Vector) in.mCurrent.get("ANONFIELDS");
        boolean show = true;
        if (anonieVec != null) {
            if (!anonieVec.contains(num)) {
                show = false;
            }
        }
        return show;
    }

    public static boolean isNotHidden(Request in, Integer num, Hashtable workflows, WorkflowStruct bug) {
        Vector groupNames = null;
        groupNames = (Vector) in.mLongTerm.get("group");
        BugManager bugManager = ContextManager.getBugManager(in);
        Vector groups = bugManager.getGroups(groupNames);
        if (groupNames == null) {
            return anonCheck(in, num);
        }
        String control = NewBug.controlVal(in, num, groups, workflows, bug, false);
        if (AdminFieldControl.STATE_HIDDEN.equals(control)) {
            return false;
        }
        Hashtable p = ContextManager.getGlobalProperties(bugManager.mContextId);
        if (p.get("disablepm") != null) {
            if ((13 <= num.intValue()) && (18 >= num.intValue())) {
                return false;
            }
        }
        if (p.get("disableVer") != null) {
            if ((MainMenu.ENVIRONMENT.equals(num) || MainMenu.VERSION.equals(num))) {
                return false;
            }
        }
        if (p.get("disableArea") != null) {
            if ((MainMenu.AREA.equals(num))) {
                return false;
            }
        }
        return anonCheck(in, num);
    }

    public static boolean addArchiveButton(Request in, BugStruct theBug) {
        Hashtable p = ContextManager.getGlobalProperties(in);
        boolean ok = false;
        String role = (String) in.mLongTerm.get("login");
        if (in.mLongTerm.get("ADMIN") != null) {
            ok = true;
        } else {
            if ((p.get("allowCreatorToArchive") != null) && (theBug.mEnteredBy.equals(role))) {
                ok = true;
            }
        }
        if (ok) {
            in.mCurrent.put("archiveButton", "<input type=\"submit\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
            in.mCurrent.put("bottomArchiveButton", "<input type=\"submit\" style=\"margin: 5\" name=\"archive\" onclick=\"javascript:return archiveWarning();\" value=\"<SUB sArchive>\">");
            return true;
        }
        return false;
    }
}
