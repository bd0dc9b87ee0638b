package com.other;

public class FilterStruct
  implements Cloneable
{
  public int mContextId = -1;

  public String toHtmlString(Request r) {
    return toHtmlString("", r);
  }

  public String toHtmlTableString(UserProfile userp, String tdfields) {
    StringBuffer bfx = new StringBuffer();
    String s = toString(userp);
    int state = 0;
    int i = 0;
    int maxi = s.length();
    String name = "";
    String value = "";

    String newtdfields = "<td>";
    if ((tdfields != null) && (tdfields != "")) {
      newtdfields = new StringBuffer().append("<td ").append(tdfields).append(">").toString();
    }
    String tdlabel = newtdfields;
    String tdvalue = newtdfields;

    while (i < maxi) {
      char c = s.charAt(i);
      switch (state)
      {
      case 0:
        if (c != ' ') {
          name = new StringBuffer().append(name).append(c).toString();
          state = 1;
        }
        break;
      case 1:
        if (c == '=') {
          name = name.trim();
          state = 2;
        } else {
          name = new StringBuffer().append(name).append(c).toString();
        }
        break;
      case 2:
        if (c == ' ') {
          break;
        }
        if (c == '[') {
          state = 4;
          break;
        }

        value = new StringBuffer().append(value).append(c).toString();
        state = 3;
        break;
      case 3:
        if (c == ',') {
          bfx.append(
            new StringBuffer().append("<tr>")
            .append(tdlabel).append(name).append("</td>")
            .append(tdvalue).append(value.trim()).append("</td></tr>")
            .toString());

          name = "";
          value = "";
          state = 0;
        } else {
          value = new StringBuffer().append(value).append(c).toString();
        }
        break;
      case 4:
        if (c == ']') {
          bfx.append(
            new StringBuffer().append("<tr>")
            .append(tdlabel).append(name).append("</td>")
            .append(tdvalue).append(value.trim()).append("</td></tr>")
            .toString());

          name = "";
          value = "";
          state = 5;
        } else if (c == ',') {
          value = new StringBuffer().append(value).append("<br>").toString();
        } else {
          value = new StringBuffer().append(value).append(c).toString();
        }break;
      case 5:
        if (c == ',') {
          state = 0;
        }break;
      }
      i++;
    }

    name = name.trim();
    value = value.trim();
    if ((name != "") || (value != "")) {
      bfx.append(new StringBuffer().append("<tr>").append(tdlabel).append(name).append("</td>").append(tdvalue).append(value).append("</td></tr>")
        .toString());
    }

    return bfx.toString();
  }

  public String getHtmlTableRow(UserProfile userp, String tdfields, Double column)
  {
    StringBuffer bfx = new StringBuffer();
    String name = null;
    String value = null;

    if (column != null) {
      int col = column.intValue();
      if ((0 < col) && (col < 100)) {
        String x = getBuiltinString(userp, new Integer(col), "<br>");
        if (x.length() > 0) {
          int len = 3;
          int pos = x.indexOf(" = ");
          if (pos <= 0)
            pos = x.indexOf(" ~ ");
          if (pos <= 0)
            pos = x.indexOf(" < ");
          if (pos <= 0)
            pos = x.indexOf(" <= ");
          if (pos <= 0)
            pos = x.indexOf(" = ");
          if (pos <= 0)
            pos = x.indexOf(" >= ");
          if (pos <= 0)
            pos = x.indexOf(" > ");
          if (pos > 0) {
            name = x.substring(0, pos);
            value = x.substring(pos + len);
          }
        }
      }
      else if (100 <= col) {
        StringBuffer s = new StringBuffer();
        Double fieldnum = new Double(column.intValue() - 100);
        try {
          String temp = column.toString().substring(1);
          fieldnum = Double.valueOf(temp);
        }
        catch (Exception ex) {
        }
        toStringUserField(userp, fieldnum, s, false, "<br>");
        if (s.length() > 0) {
          int len = 3;
          int pos = s.indexOf(" = ");
          if (pos > 0) {
            name = s.substring(0, pos);
            value = s.substring(pos + len);
          } else {
            pos = s.indexOf(" < ");
            if (pos < 0) {
              pos = s.indexOf(" <= ");
            }
            if (pos < 0) {
              pos = s.indexOf(" >= ");
            }
            if (pos < 0) {
              pos = s.indexOf(" != ");
            }
            if (pos > 0) {
              name = s.substring(0, pos);
              value = s.substring(pos + 1);
            } else {
              BugManager bm = ContextManager.getBugManager(this.mContextId);
              UserField uf = bm.getField(fieldnum.doubleValue());
              if ((uf != null) && (s.toString().startsWith(uf.mName))) {
                name = uf.mName;
                value = s.toString().substring(name.length()); while (value.length() > 0 && value.charAt(0) == ' ')
                  value = value.substring(1);
              }
            }
          }
        }
        else {
          BugManager bm = ContextManager.getBugManager(this.mContextId);
          UserField uf = bm.getField(fieldnum.intValue());
          if (uf != null)
          {
            if (uf.mType == 11) {
              try {
                String temp = new StringBuffer().append("").append(fieldnum.doubleValue()).toString();
                int pos = temp.indexOf(".");
                int id = Integer.parseInt(temp.substring(pos + 1));
                name = uf.customColumnHeading(userp, id);
              }
              catch (Exception ex)
              {
                ExceptionHandler.handleException(ex);
              }

            }
            else {
              name = uf.mName;
            }
          }
        }
      }
    }
    if ((name != null) && (name.length() > 0)) {
      bfx.append("<tr><td ");
      bfx.append(tdfields);
      bfx.append(">");
      bfx.append(name);
      bfx.append("</td><td ");
      bfx.append(tdfields);
      bfx.append(">");
      if ((value != null) && (value.length() > 0)) {
        if (value.charAt(value.length() - 1) == ']') {
          value = value.substring(0, value.length() - 1);
          if (value.charAt(0) == '[') {
            value = value.substring(1);
          }
        }
        bfx.append(value);
      } else {
        bfx.append("ALL");
      }
      bfx.append("</td></tr>");
    }

    return bfx.toString();
  }
}
