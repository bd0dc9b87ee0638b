/*
 * Builds an HTML report of time logged against bugs between two dates, bucketed by day, week or
 * month. process validates the dates and the period, then calls calculateReportData once. That
 * method walks each bug's history and sums the logged values into three nested tables: by project,
 * by who entered them and by priority. generateTimeSpentReport then renders each table as rows of
 * one shared HTML table, which process stores in request.mCurrent under "TABLE". Bucket keys and
 * column headings are both made with getHeadingFormat and the same week or month snapping, so the
 * cell lookups match by string.
 */
package selroria.custom.letn;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Action whose process method writes its results into request.mCurrent for the page: the title,
 * any error message, the echoed dates, the checked period and the report table.
 */
public class TimeSpentReport implements Action {
  /**
   * getHeader subtracts 100 from ids above 100 and reads that bug field's name, so 108 is titled
   * with field 8's name.
   */
  public static final int TIMESPENT = 108; //Time spent user field id
  public static final Integer ENGINEER = MainMenu.ENTEREDBY;
  public static final Integer COMPANY = MainMenu.PROJECT;
  public static final Integer PRIORITY = MainMenu.PRIORITY;
  /**
   * Values of the "period" attribute: they choose the bucket size and form the "period<N>checked"
   * key written at the end of process.
   */
  public static final int DAY = 0;
  public static final int WEEK = 1;
  public static final int MONTH = 2;

  /** Moves the given date twelve hours forward. */
  public static Date adjustDate(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.HOUR, 12);
    return cal.getTime();
  }

  public void process(Request request) {
    StringBuffer html = new StringBuffer();
    Date startDate = null;
    Date endDate = null;
    int period = 0;

    UserProfile profile =
      (UserProfile)request.mLongTerm.get("userProfile");
    DateFormat df = ModifyBug.getDateFormatInput(profile);
    request.mCurrent.put("reportTitle",
      getHeader(request, new Integer(TIMESPENT)) + " Report");

    // Without "submit" the dates stay null and period stays 0, so only "period0checked" is set.
    if (request.mCurrent.get("submit") != null) {
      try {
        startDate = adjustDate(SubmitBug.getDate(request, "startDate",
          "Start Date", profile, ""));
      } catch (Exception exc) {
        // Each failed check returns at once, so the dates and the period flag at the end of
        // process are not written back for that request.
        request.mCurrent.put("errorMessage", "Invalid Start Date!<br>");
        return;
      }


      try {
        endDate = adjustDate(SubmitBug.getDate(request, "endDate",
          "End Date", profile, ""));
      } catch (Exception exc) {
        request.mCurrent.put("errorMessage", "Invalid End Date!<br>");
        return;
      }

      // Equal start and end dates pass this check and give a single-bucket report.
      if (endDate.before(startDate)) {
        request.mCurrent.put("errorMessage",
          "Start Date must come before End Date!<br>");
        return;
      }

      try {
        // A missing or non-numeric attribute falls back to daily buckets.
        period = (new Integer(request.getAttribute("period"))).intValue();
      } catch (Exception exc) {
        period = DAY;
      }

      // The result maps COMPANY, ENGINEER and PRIORITY each to a table of group value, then
      // heading string, then summed Integer.
      Hashtable reportData = calculateReportData(request, startDate, endDate,
                                                 period);

      html.append("<hr><table class=summary border=1 style=\"border-style: none;\" width=100%>");

      html.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
      // Each call returns a title row, a heading row, one row per group and a Total row; the blank
      // rows between calls only space the sections apart.
      html.append(generateTimeSpentReport(request, reportData, COMPANY,
                  startDate, endDate, period));
      html.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
      html.append(generateTimeSpentReport(request, reportData, ENGINEER,
          startDate, endDate, period));
      html.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
      html.append(generateTimeSpentReport(request, reportData, PRIORITY,
                  startDate, endDate, period));

      html.append("</table>");
      request.mCurrent.put("TABLE", html.toString());
    }

    if (startDate != null)
      request.mCurrent.put("startDate", df.format(startDate));
    if (endDate != null)
      request.mCurrent.put("endDate", df.format(endDate));

    // For example, a weekly report sets "period1checked" so the matching choice shows as selected.
    request.mCurrent.put("period" + String.valueOf(period) + "checked", "CHECKED");
  }

  /**
   * Adds value into table[first][second], creating the inner table on first use. Both the first
   * value and later values are parsed from toString, so a non-numeric value throws. For example,
   * adding "3" and then "2" under the same keys stores 5.
   */
  public static void incrementKey(Hashtable table, Object first,
                                  Object second, Object value) {
    if (table.get(first) == null)
      table.put(first, new Hashtable());
    Hashtable hashtable = (Hashtable)table.get(first);

    if (hashtable.get(second) == null) {
      hashtable.put(second, new Integer(value.toString()));
    } else {
      int sum = ((Integer)hashtable.get(second)).intValue() +
                Integer.parseInt(value.toString());
      hashtable.put(second, new Integer(sum));
    }
  }

  /**
   * Reads table[first][second] as an int and returns 0 when the table, the inner table or the
   * entry is absent.
   */
  public static int getKey(Hashtable table, String first, String second) {
    if (table == null || table.get(first) == null)
      return 0;

    Hashtable hashtable = (Hashtable)table.get(first);
    if (hashtable.get(second) == null)
      return 0;
    return ((Integer)hashtable.get(second)).intValue();
  }

  /**
   * Builds the heading pattern from the period and the years: a daily report within one year gives
   * "MMM d", and a monthly report spanning two years gives "MMM yyyy".
   */
  public static SimpleDateFormat getHeadingFormat(Date startDate, Date endDate,
                                                  int period) {
    boolean sameYear =
      (startDate.getYear() == endDate.getYear());
    String format = "MMM";
    if (period != MONTH)
      format += " d";
    if (!sameYear)
      format += " yyyy";
    return new SimpleDateFormat(format);
  }

  public static Hashtable calculateReportData(Request request,
                                              Date startDate, Date endDate,
                                              int period) {
    BugManager manager = ContextManager.getBugManager(request);
    UserProfile profile =
      (UserProfile)request.mLongTerm.get("userProfile");
    DateFormat df = null;
    Hashtable byCompanyAndDate = new Hashtable();
    Hashtable byEntrantAndDate = new Hashtable();
    Hashtable byPriorityAndDate = new Hashtable();

    SetDefinition definition =
      MainMenu.getSetDefinition(request);
    try {
      definition = (SetDefinition)definition.clone();

      if (definition.mFilterStruct == null) {
        definition.mFilterStruct =
          new FilterStruct(manager.mContextId, false);
      }

      Vector bugs = manager.getBugList(definition, request);

      df = ModifyBug.getDateFormatInput(profile);
      // Bucketing and same-day tests use the user's input time zone, or the server's when the user
      // has no date format.
      TimeZone timeZone = null;
      if (df != null)
        timeZone = df.getTimeZone();
      else
      //Use server timezone if can't find user's timezone
        timeZone = ModifyBug.getTimeZone(null);

      Calendar cal = Calendar.getInstance(timeZone);

      UserField timeSpent = manager.getField(8.0);

      SimpleDateFormat format = getHeadingFormat(startDate, endDate, period);

      definition.mFilterStruct.mDateEntered =
        new RelativeDate(endDate);
      definition.mFilterStruct.mDateEnteredOp = 2;

      definition.mFilterStruct.mDateLastModified =
        new RelativeDate(startDate);
      definition.mFilterStruct.mDateLastModifiedOp = 4;

      Vector timeSpentVector = new Vector();
      timeSpentVector.addElement("1");
      definition.mFilterStruct.setUserField(timeSpent,
                                            timeSpentVector);

      definition.mFilterStruct.mUserFields.put("field" +
        timeSpent.mId + "_Op", new Integer(4));

      // Each bug's history entries are scanned in order, and an entry counts only if it was made
      // by an engineer, carries a time value and falls inside the date window.
      for (int b = 0; b < bugs.size(); b++) {
        BugStruct bug = (BugStruct)bugs.elementAt(b);
        if (bug.mBugHistory == null) {
          // Load the full bug when its history is missing
          bug = QuickSearch.getFullBug(bug);
        }

        Object object = null;
        Object company = null;
        String priority = null;
        // Project and priority are carried forward, so an entry is credited to the last value
        // traced in an earlier or the same entry. If none has been traced yet, the bug's current
        // project and priority are used.
        for (int h = 0; h < bug.mBugHistory.size(); h++) {
          BugEntry entry = (BugEntry)bug.mBugHistory.elementAt(h);

          if (entry.getTraceField(COMPANY) != null)
            company = entry.getTraceField(COMPANY);
          if (entry.getTraceField(PRIORITY) != null)
            priority = entry.getTraceField(PRIORITY).toString();

          // Only entries whose author has a profile in the "Engineer" group are counted; unknown
          // users are skipped.
          object = entry.mWho;
          UserProfile who =
            manager.getUserProfile(object.toString());
          if (who == null || !who.getGroups().contains("Engineer"))
            continue;
          Object timeValue = entry.getUserField(bug, timeSpent);
          if (timeValue == null)
            continue;

          // The window is widened to whole days: an entry earlier on the start day, before the
          // noon start set by adjustDate, still counts because dateSameDay matches it in the
          // chosen zone.
          if (entry.mWhen.before(startDate) &&
            !FilterStruct.dateSameDay(entry.mWhen, startDate, timeZone))
            continue;
          if (entry.mWhen.after(endDate) &&
            !FilterStruct.dateSameDay(entry.mWhen, endDate, timeZone))
            continue;

          String timeString = timeValue.toString();
          // Drops the fractional part by cutting at the first '.', so "3.75" counts as 3; a value
          // with no '.' is used as it stands.
          if (timeString.indexOf('.') >= 0)
            timeString = timeString.substring(0, timeString.indexOf('.'));

          // The key is the heading string for the bucket start. In a weekly report the date is
          // moved back to the calendar's first day of the week, and in a monthly report it is
          // moved to the 1st. generateTimeSpentReport snaps its column dates the same way, so keys
          // and headings coincide.
          String key = "";
          if (period == DAY) {
            key = format.format(entry.mWhen);
          } else {
            cal.setTime(entry.mWhen);
            if (period == WEEK)
              cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            else
              cal.set(Calendar.DATE, 1);
            key = format.format((Date)cal.getTime());
          }

          if (company == null)
            company = bug.mProject;
          if (priority == null)
            priority = "" + bug.mPriority;

          // The same truncated value is added to all three groupings, so each table sums to the
          // same grand total.
          incrementKey(byCompanyAndDate, company, key, timeString);
          incrementKey(byPriorityAndDate, priority, key, timeString);
          incrementKey(byEntrantAndDate, object, key, timeString);
        }
      }
    } catch (Exception e) {
      // On any failure the error is handed to ExceptionHandler, and null replaces the whole report
      // data.
      ExceptionHandler.handleException(e);
      return null;
    }

    Hashtable reportData = new Hashtable();
    reportData.put(COMPANY, byCompanyAndDate);
    reportData.put(ENGINEER, byEntrantAndDate);
    reportData.put(PRIORITY, byPriorityAndDate);
    return reportData;
  }

  /**
   * Replaces the five HTML-special characters with entities so that group names are shown as text;
   * for example, "a<b" becomes "a&lt;b".
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Ids above 100 name a bug field, ENGINEER is labelled "Engineer", and any other id is looked up
   * in MainMenu.mTitleTable.
   */
  public static String getHeader(Request request, Integer reportBy) {
    String title;
    if (reportBy.intValue() > 100)
      title = ContextManager.getBugManager(request).getField(
          reportBy.intValue() - 100).mName;
    else if (reportBy.equals(ENGINEER))
      title = "Engineer";
    else
      title = (String)MainMenu.mTitleTable.get(reportBy);
    return title;
  }

  /**
   * Renders one grouping as table rows. It lays out the bucket columns from startDate to endDate,
   * adds one row per group value in sorted order with per-row totals, and then adds a Total row of
   * column sums. Any exception is handed to ExceptionHandler and yields an empty string.
   */
  public static String generateTimeSpentReport(Request request,
                                               Hashtable reportData,
                                               Integer reportBy,
                                               Date startDate, Date endDate,
                                               int period) {
    try {
      String title = getHeader(request, reportBy);
      StringBuffer html = new StringBuffer();

      html.append("<tr class=summaryrow1><td style='text-align: left; white-space: nowrap'><b>" +
                  title + "</b></td>");

      UserProfile profile =
        (UserProfile)request.mLongTerm.get("userProfile");
      DateFormat df = ModifyBug.getDateFormatInput(profile);
      TimeZone timeZone = null;
      if (df != null)
        timeZone = df.getTimeZone();
      else
      //Use server timezone if can't find user's timezone
        timeZone = ModifyBug.getTimeZone(null);

      // The first column is snapped to the start of its week or month, the same way bucket keys
      // are made, so the first bucket lines up with a key.
      Calendar cal = Calendar.getInstance(timeZone);
      cal.setTime(startDate);
      if (period == WEEK)
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
      else if (period == MONTH)
        cal.set(Calendar.DATE, 1);

      SimpleDateFormat format = getHeadingFormat(startDate, endDate, period);

      Vector columnHeadings = new Vector();
      int width = 0;

      // Columns run while the date is before endDate or on its day. For example, three consecutive
      // days in one year give three "MMM d" columns, plus Total.
      while (cal.getTime().before(endDate) ||
             FilterStruct.dateSameDay(cal.getTime(), endDate, timeZone)) {
        Date date = cal.getTime();
        columnHeadings.addElement(format.format(date));
        html.append("<td style='white-space: nowrap'><b>" + format.format(date) +
                    "</b></td>");
        width++;

        if (period == DAY)
          cal.add(Calendar.DATE, 1);
        else if (period == WEEK)
          cal.add(Calendar.DATE, 7);
        else
          cal.add(Calendar.MONTH, 1);
      }

      html.append("<td><b>Total</b></td></tr>");

      // Column sums are indexed like columnHeadings, so total[i] belongs to the i-th heading.
      int[] total = new int[columnHeadings.size()];
      Hashtable subset = (Hashtable)reportData.get(reportBy);
      // An empty grouping returns one message row spanning the heading and Total columns, with no
      // heading or total rows.
      if (subset.isEmpty()) {
        return "<tr><td colspan=" + (width + 1) + ">" + title +
          " report empty!</td></tr>";
      }

      // Group keys are cast to String, so they are read as strings here; priority keys were stored
      // as strings in calculateReportData.
      SortedEnumeration e = new SortedEnumeration(subset.keys());
      int row = 1;
      String key;
      while (e.hasMoreElements()) {
        key = (String)e.nextElement();

        // With row starting at 1, the classes alternate summaryrow2, summaryrow1 and so on, and
        // the Total row continues the alternation. Priority rows show the configured priority name
        // for the stored key.
        if (reportBy.equals(PRIORITY))
          html.append("<tr class=summaryrow" + (row % 2 + 1) +
            "><td style=\"text-align: left;\"><b>" +
            ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.PRIORITY).get(key) +
            "</b></td>");
        else
          html.append("<tr class=summaryrow" + (row % 2 + 1) +
            "><td style=\"text-align: left;\"><b>" + escapeHtml(key) + "</b></td>");
        Hashtable valueSet = (Hashtable)subset.get(key);
        int totalForKey = 0;
        for (int i = 0; i < columnHeadings.size(); i++) {
          String dateKey = (String)columnHeadings.elementAt(i);
          String value = "0";
          Integer valueInteger = null;
          // A group with no entry for a column shows 0 in that cell, which keeps every row as wide
          // as the headings.
          if ((valueInteger = (Integer)valueSet.get(dateKey)) != null)
            value = "" + valueInteger;

          int intValue = (Integer.parseInt(value));
          totalForKey += intValue;
          total[i] += intValue;

          html.append("<td>" + value + "</td>");
        }
        html.append("<td><b>" + totalForKey + "</b></td></tr>");
        row++;
      }

      html.append("<tr class=summaryrow" + (row % 2 + 1) + "><td style=\"text-align: left;\"><b>Total" + "</b></td>");
      int finalTotal = 0;
      for (int i = 0; i < total.length; i++) {
        finalTotal += total[i];
        html.append("<td><b>" + total[i] + "</b></td>");
      }
      html.append("<td><b>" + finalTotal + "</b></td></tr>");

      String output;

      // The section header leaves the label column empty and spans the date and Total columns with
      // the time-spent field's name; it is put before the rows built above.
      output = "<tr class=summaryheader><td></td><td colspan=" + (width + 1) + "><b>" + getHeader(request, new Integer(TIMESPENT)) + "</b></td></tr>";

      output += html.toString();

      return output;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      return "";
    }
  }
}
