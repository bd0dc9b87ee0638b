/*
 * Builds the HTML of a month calendar for a dashboard component. It takes the component's bug
 * list, keeps the bugs whose requested due date falls in the shown month, and groups them by day.
 * The days are laid out in a seven-column table that starts on the locale's first day of the week.
 * Each day cell lists its bugs as links to ViewBug. The arrows reload the component through
 * ajaxDashboard with the offset one lower or one higher.
 */
package com.other;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dashboard component that shows the bugs of its filter on a month calendar, each bug on
 * the day of its requested due date. The "offset" request value (months from the current
 * month) pages through the months, like the paging of DashboardObjectList.
 */
public class DashboardCalendar extends DashboardComponent {
    public DashboardCalendar() {
	super();
    }
    public DashboardCalendar(Request req) throws Exception {
	super(req);
    }

    public String getComponentDetails(Request req, SetDefinition setCache) {
	Vector bugs = ContextManager.getBugManager(req).getBugList(setCache, req);

	// A missing or unparsable offset shows the current month.
	int offset = 0;
	try {
	    if (req.mCurrent.get("offset") != null) {
		offset = req.getAttributeAsInteger("offset").intValue();
	    }
	} catch (Exception e) {
	    offset = 0;
	}

	// first day of the shown month
	Calendar month = Calendar.getInstance();
	// The day is set to 1 before months are added, so adding never clamps a late day; e.g. on the
	// 31st, offset 1 still lands on the first of the next month.
	month.set(Calendar.DAY_OF_MONTH, 1);
	month.set(Calendar.HOUR_OF_DAY, 0);
	month.set(Calendar.MINUTE, 0);
	month.set(Calendar.SECOND, 0);
	month.set(Calendar.MILLISECOND, 0);
	month.add(Calendar.MONTH, offset);
	int shownMonth = month.get(Calendar.MONTH);
	int shownYear = month.get(Calendar.YEAR);

	// bugs of the shown month by day of month
	Hashtable days = new Hashtable();
	Calendar due = Calendar.getInstance();
	for (int i = 0; i < bugs.size(); i++) {
	    BugStruct bug = (BugStruct) bugs.elementAt(i);
	    Date dueDate = bug.mRequestedDueDate;
	    if (dueDate == null)
		continue;
	    due.setTime(dueDate);
	    // Both month and year must match, so a due date in the same month of another year is
	    // skipped.
	    if (due.get(Calendar.MONTH) != shownMonth || due.get(Calendar.YEAR) != shownYear)
		continue;
	    Integer day = new Integer(due.get(Calendar.DAY_OF_MONTH));
	    Vector dayBugs = (Vector) days.get(day);
	    if (dayBugs == null) {
		dayBugs = new Vector();
		days.put(day, dayBugs);
	    }
	    dayBugs.addElement(bug);
	}

	req.mCurrent.put("COMPONENTHEAD","<style type=\"text/css\">#calendar"+mId+" tr.summaryheader th {" + getTitleStyle() + "}</style>\n");

	StringBuffer lbuf = new StringBuffer();
	lbuf.append("<DIV id=\"componentDetails"+mId+"\" class=\"dashboardObjectList\"" + " style=\"width: 100%; margin: 0px; padding: 0px;\">");
	SimpleDateFormat monthFormat = Util.getSimpleDateFormat("MMMM yyyy");
	lbuf.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.ACTION_UPDATE_COMPONENT+"&uid="+mId+"&offset="+(offset-1)+"')\">&lt;</A> ");
	lbuf.append(monthFormat.format(month.getTime()));
	lbuf.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.ACTION_UPDATE_COMPONENT+"&uid="+mId+"&offset="+(offset+1)+"')\">&gt;</A>");
	lbuf.append("<BR>");
	lbuf.append("<TABLE class=\"dashWideTable\" id=\"calendar"+mId+"\" border=0 cellspacing=0 width=\"100%\">");

	// week day names, starting with the first day of the week
	String[] dayNames = new DateFormatSymbols().getShortWeekdays();
	int firstDay = month.getFirstDayOfWeek();
	lbuf.append("<tr class=\"summaryheader\">");
	for (int i = 0; i < 7; i++) {
	    // Calendar numbers weekdays 1 to 7 from Sunday, which is how getShortWeekdays is indexed;
	    // with firstDay 2 the indices run 2 through 7 and then 1, Monday through Sunday.
	    lbuf.append("<th>" + dayNames[((firstDay - 1 + i) % 7) + 1] + "</th>");
	}
	lbuf.append("</tr>");

	// Counts the empty cells before day 1; e.g. a month starting on Wednesday (4) in a week
	// starting Monday (2) gets (4-2+7)%7 = 2.
	int lead = (month.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
	int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
	int cell = 0;
	lbuf.append("<tr class=menurow1>");
	for (; cell < lead; cell++) {
	    lbuf.append("<td>&nbsp;</td>");
	}
	for (int day = 1; day <= daysInMonth; day++, cell++) {
	    // A new row starts every seven cells, counting the leading blanks.
	    if (cell > 0 && cell % 7 == 0) {
		lbuf.append("</tr><tr class=menurow1>");
	    }
	    lbuf.append("<td valign=top><b>" + day + "</b>");
	    Vector dayBugs = (Vector) days.get(new Integer(day));
	    if (dayBugs != null) {
		for (int i = 0; i < dayBugs.size(); i++) {
		    BugStruct bug = (BugStruct) dayBugs.elementAt(i);
		    String subject = (bug.mSubject == null) ? "" : bug.mSubject;
		    // The subject appears only in the link's title, passed through ListEditor.escapeHtml.
		    lbuf.append("<BR><A HREF=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + bug.mId + "\" TITLE=\"" + ListEditor.escapeHtml(subject) + "\">" + bug.mId + "</A>");
		}
	    }
	    lbuf.append("</td>");
	}
	// Pads the last row to seven cells; e.g. 2 leading blanks plus 31 days reach cell 33, so two
	// more blanks are added.
	for (; cell % 7 != 0; cell++) {
	    lbuf.append("<td>&nbsp;</td>");
	}
	lbuf.append("</tr>");
	lbuf.append("</TABLE>");
	lbuf.append("</DIV>");
	return lbuf.toString();
    }

    /**
     * There are no configurable fields, so this returns an empty string.
     */
    public String getComponentConfigFields(Request req) {
	return "";
    }

    public String getComponentType() {
	return "Calendar";
    }
}
