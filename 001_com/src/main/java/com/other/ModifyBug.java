package com.other;
import java.util.Date;

public class ModifyBug implements Action {
    static String grayBgColorAttr = " bgcolor=\"#D0D0D0\" ";
    public static final int MAX_PROMPTS = 15;

    /**
     * 修饰描述文本
     * <p>
     * 含有 FIT_TINY 标记的内容原样返回，否则将回车转换为 &lt;br&gt;
     */
    public static String fixDescription(String s) {
        if (s.indexOf("<!-- FIT_TINY") >= 0) {
            return s;
        }
        return fixDescription(s, "<br>");
    }

    public static String fixDescription(String s, String tag) {

        if (s == null)
            return "";

        StringBuffer result = new StringBuffer("");

        // convert carriage returns to the given tag, drop newlines
        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);
            if (c == '\r') {
                result.append(tag);
            } else if (c == '\n') {

            } else {
                result.append(c);
            }

        } //for

        return result.toString();
    }

    public static String escapeForJavascript(String s) {

        if (s == null)
            return "";

        StringBuffer result = new StringBuffer("");

        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);
            if (c == '\r') {
                result.append(" ");
            } else if (c == '\n') {
                result.append("\\n");
            } else if (c == '\'') {
                result.append("\\'");
            } else if (c == '\"') {
                result.append("\\\"");
            } else if (c == '\\') {
                result.append("\\\\");

            } else {
                result.append(c); // everything else is copied unchanged
            }

        } //for

        return result.toString();
    }

    /**
     * 转换用户自定义字段类型
     */
    public static String convertUserField(Request req, UserProfile currUser, UserField uf, Object val) {
        String sReturn = "";

        if (uf.mType == 3) {
            sReturn = val.toString(); //was already converted
        }
        // time value stored as milliseconds
        else if (uf.mType == 5) {
            try {
                val = fixHistoryDate(new Date(new Long(val.toString()).longValue()), currUser);
            } catch (Exception eTime) {
                //ignore conversion error
            }
            sReturn = val.toString();
        }
        // number value
        else if (uf.mType == 4)
        {
            fixDecimalPlaces(val.toString(), uf.mDecimalPlaces);

            if (uf.mCurrency)
                sReturn = UserField.formatCurrencyValue(req, val);
            else
                sReturn = fixDecimalPlaces(val.toString(), uf.mDecimalPlaces);
        }
        // user tag
        else if (uf.mType == 6) {
            sReturn = UserProfile.getTagString(val.toString(), ContextManager.getContextId(req));
        }
        else if (uf.mType == 11) {
            sReturn = uf.customHistoryFormat(req, val, currUser);
        }
        // associated track: one or more space separated bug ids
        else if (uf.mType == 9 || uf.mType == 10) {
            long id = -1;
            try {
                String[] bugs = {val.toString()}; //single bug id
                if (val.toString().indexOf(' ') != -1) {
                    bugs = val.toString().split(" "); //several bug ids
                }

                boolean linkitem = false;
                String text = "";
                for (int i = 0; i < bugs.length; i++) {
                    // skip empty parts so they do not cause a NumberFormatException
                    if (bugs[i].length() == 0) {
                        continue;
                    }
                    if (linkitem) {
                        if (uf.mOtherTrackFormat != null && uf.mOtherTrackFormat.indexOf(" ") > 0) {
                            text += "<br>";
                        } else {
                            text += ", ";
                        }
                    }
                    id = Long.parseLong(bugs[i]);

                    BugStruct bug = null;
                    try {
                        bug = ContextManager.getBugManager(uf.mOtherTrack).getBug(id);
                    } catch (Exception eget) {
                        //ignore error for no data
                    }
                    if (bug != null) {
                        text += uf.getParentTrackColumnValue(req, bug, currUser, true /*noConversion*/);
                    } else {
                        text += id;
                    }
                    linkitem = true;
                }
                sReturn = text;
            } catch (Exception t) {
                sReturn = val.toString();
            }
        }
        //
        else {
            sReturn = val.toString();
        }
        return sReturn;
    }

    /**
     * 添加文本格式的超链接
     * <p>
     * 添加两个超链接：富文本(H.gif)和纯文本(T.gif)
     * 字段名含有 _H 时，再添加一个透明图片(trans16.gif)
     */
    public static void addTextFormatLinks(Request r, int id, String fieldName, String query) {
        String address_ = "<SUB REVISIONPREFIX>com/other/";
        String sHideLinks = r.getAttribute("HideLinks");
        String sOnclick = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true" + query + "', 'Description', 'height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";
        String sOnPlainText = " onclick=\"popup = window.open('<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false" + query + "', 'Description', 'height=300,width=580,scrollbars=yes,resizable=yes'); return false;\"";


        if (sHideLinks != null && sHideLinks.length() != 0) {
            if (sHideLinks.compareTo("true") == 0) {
                address_ = "cid:";
                sOnclick = "";
                sOnPlainText = "";
            }
        }

        String description = "";
        description += "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=true" + query +
                "\"><img width=12 height=12 src=\"" + address_ + "H.gif\" title=\"<SUB sViewHTML>\" alt=\"<SUB sViewHTML>\" border=0" +
                sOnclick + "></A>";
        description += "<A target=\"_blank\" href=\"<SUB URLADD>&page=com.other.HtmlDescription&dHTML=false" + query +
                "\"><img width=12 height=12 src=\"" + address_ + "T.gif\" title=\"<SUB sViewPlain>\" alt=\"<SUB sViewPlain>\" border=0" +
                sOnPlainText + "></A>";

        if (fieldName.indexOf("_H") > 0) {
            description += "<img width=12 height=12 src=\"" + address_ + "trans16.gif\" border=0 alt=\"Transparent Image\">";
        }
        description = "<td id=field" + id + "Icons style='padding:0px;'>" + description + "</td>";
        description = "<table align=right style=\"display: inline;\" cellpadding=0 cellspacing=0><tr>" + description + "</tr></table>";
        r.mCurrent.put(fieldName, description);
    }

}
