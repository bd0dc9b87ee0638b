/*
 * Renders a dashboard component that pages through a set's bug list, showing mMaxBugs rows at a
 * time in a table of user-chosen columns. getComponentDetails builds the HTML for the page that
 * starts at the request's offset, with first, previous, next and last links that call
 * ajaxDashboard with a new offset. getComponentConfigFields draws the item-count and column
 * inputs, and config reads back the "items" and "fieldList" values those inputs post. encodeInfo
 * and decodeInfo save and reload the same two settings as tagged lines after the base class's
 * data.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DashboardObjectList extends DashboardComponent {
    /**
     * Line prefixes written by encodeInfo and matched at the start of a line by decodeInfo; the
     * value follows the tag directly.
     */
    private static String maxItemsTag = "MaxItems:";
    private static String columnsTag = "Columns:";


    /**
     * Page size, meaning the rows drawn per page; it defaults to 5 and is set by config or
     * decodeInfo.
     */
    public int mMaxBugs;
    /**
     * Field names to show as columns, in display order. They are stored space-separated, so a name
     * containing a space would be split on reload.
     */
    public Vector mColumns;

    public DashboardObjectList(int id) {
	super(id);
	mMaxBugs = 5;
	mColumns = new Vector();
    }
    public DashboardObjectList() {
	super();
	mMaxBugs = 5;
	mColumns = new Vector();
    }
    /**
     * Starts the column list as a clone of the user profile's mRepMenu, so later edits here do not
     * change the profile's vector.
     */
    public DashboardObjectList(Request req) throws Exception {
	super(req);
	mMaxBugs = 5;
	mColumns = new Vector();
	UserProfile profile = (UserProfile)req.mLongTerm.get("userProfile");
	mColumns = (Vector)profile.mRepMenu.clone();
    }

    /**
     * Fetches the bug list, clamps the offset, filters the columns by permission, then writes the
     * header and rows. Example: with mMaxBugs 5, 12 bugs and offset 10, stop is 15. Rows 10 and 11
     * are real and rows 12 to 14 are blank fillers, so the table always has mMaxBugs rows. The
     * next links are left out because 15 is not below 12.
     */
    public String getComponentDetails(Request req, SetDefinition setCache) {
	UserProfile profile = (UserProfile)req.mLongTerm.get("userProfile");
	Vector group = (Vector)req.mLongTerm.get("group");
	Vector fieldList = ContextManager.getBugManager(req).getGroups(group);
	ConfigInfo cache = ContextManager.getConfigInfo(req);

	Vector bugs = ContextManager.getBugManager(req).getBugList(setCache, req);
	int offset=0;
	if (req.mCurrent.get("offset") != null) {
	    offset = req.getAttributeAsInteger("offset");
	}
	// An offset past the end is pulled back to the last index. An empty list gives -1 here, which
	// the next check raises to 0.
	if (offset > bugs.size()) 
	    offset = bugs.size() - 1;
	if (offset < 0) offset=0;
	int stop = mMaxBugs + offset; 

	Hashtable fieldControl = (Hashtable)cache.getHashtable(ConfigInfo.FIELDCONTROL);
	// Filters a copy, so the stored mColumns is left as configured.
	fieldList = MainMenu.checkColumnPermissions(req, FilterStruct.getVectorCopy(mColumns), fieldList, fieldControl);
	// Column map with a "DASHBOARD" flag plus "mw-" keys that give widths for the date and id
	// columns.
	Hashtable columnMap = new Hashtable();
	columnMap.put("DASHBOARD","true");
	columnMap.put("mw-" + MainMenu.DATELASTMODIFIED, "120");
	columnMap.put("mw-" + MainMenu.ENTEREDDATE, "120");
	columnMap.put("mw-" + MainMenu.REQUESTEDDUEDATE, "120");
	columnMap.put("mw-" + MainMenu.ID, "75");

	Vector columns = ViewBug.getDisplayColumns(cache, req, fieldList, columnMap);
	int repColumns = ViewBug.countVisibleRows(columns, columnMap);

	SimpleDateFormat df = ModifyBug.getShortDateTimeFormat(profile);

	Hashtable priorityTable = (Hashtable)cache.getHashtable(ConfigInfo.PRIORITY);

	StringBuffer lbuf = new StringBuffer();
	lbuf.append("<DIV id=\"componentDetails"+mId+"\" class=\"dashboardObjectList\"" + " style=\"width: 100%; margin: 0px; padding: 0px;\">");
	lbuf.append("<SUB sDisplaying> "+(offset+1) + "-" + (stop)+" of "+bugs.size());
	if (offset > 0) {
	    lbuf.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.ACTION_UPDATE_COMPONENT+"&uid="+mId+"&offset="+0+"')\">&lt;&lt;</A>");
	    // The previous link's offset can be below zero; the next call to this method clamps it to
	    // 0.
	    lbuf.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.ACTION_UPDATE_COMPONENT+"&uid="+mId+"&offset="+(offset-mMaxBugs)+"')\">&lt;</A>");
	}
	if (stop < bugs.size()) {
	    lbuf.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.ACTION_UPDATE_COMPONENT+"&uid="+mId+"&offset="+(offset + mMaxBugs)+"')\">&gt;</A>");
	    // The last-page link starts at size minus mMaxBugs, so the final page is full.
	    lbuf.append(" <A HREF=\"javascript:ajaxDashboard('&action="+Dashboard.ACTION_UPDATE_COMPONENT+"&uid="+mId+"&offset="+(bugs.size() - mMaxBugs)+"')\">&gt;&gt;</A>");
	}
	lbuf.append("<BR>");
	AdminColorCode.putColorCodeStyles(req);
	lbuf.append("<TABLE class=\"dashWideTable\" id=\"objectlist"+mId+"\" border=0 cellspacing=0>");
	lbuf.append(MainMenu.generateBugHeader(req, fieldList, columnMap, null, setCache, false));
	for (int i=offset; i<stop; i++) {
	    if (i < bugs.size()) {
		lbuf.append(MainMenu.generateBugRow(0, req, (BugStruct)bugs.elementAt(i), repColumns, columns, fieldList, columnMap, priorityTable, df, i, false, false, false,"com.other.ViewBug", false, false));
	    } else {
		lbuf.append("<tr FITISSUE class=menurow1><td>&nbsp;");
		// Adds a transparent icon to the blank row when any column key contains "Icon-".
		if (columnMap.toString().indexOf("Icon-") >= 0) 
		    lbuf.append("<IMG TITLE=\"Nov 16 2011 (22:32)\" SRC=\"<SUB REVISIONPREFIX>com/other/trans16.gif\">");
		lbuf.append("</td></tr>");
	    }
	}
	lbuf.append("</TABLE>");
	lbuf.append("</DIV>");
	// Head content for the hosting page: the color-code CSS plus a rule that styles this table's
	// header cells with the component's title style.
	req.mCurrent.put("COMPONENTHEAD","<SUB COLORCODE_CSS>"+AdminColorCode.getColorCodeStyleBlock(req)+
	    "\n<style type=\"text/css\">#objectlist"+mId+" tr.menuheader th {" + getTitleStyle() + "}</style>\n");
	return lbuf.toString();
    }

    public String getComponentConfigFields(Request req) {
	String fieldStr = AdminChart.buildFieldOptions(req, mColumns, false, null, false, false, null);

	String content = "<TR><TD align=\"right\"># Items: </TD><TD><INPUT id=\""+mId+"items\" name=\"items\" value=\""+mMaxBugs+"\"></TD></TR>"+
	    "<TR><TD align=\"right\">Columns:</TD><TD><SELECT id=\""+mId+"fieldList\" name=\"fieldList\" MULTIPLE size=\"8\">"
	    +fieldStr+"</SELECT></TD></TR>";
	return content;
    }

    /**
     * Applies posted settings. Each setting changes only when its parameter is present, and a
     * posted column list fully replaces the old one.
     */
    public void config(Request req) {
	super.config(req);
	if (req.mCurrent.get("items") != null)
	    mMaxBugs = req.getAttributeAsInteger("items");
	if (req.mCurrent.get("fieldList") != null) {
	    String values[] = req.getAttributes("fieldList");
	    System.err.println("fieldlist: " + values);
	    mColumns = new Vector();
	    for (int i=0; i<values.length; i++) {
		mColumns.addElement(values[i]);
	    }
	}
    }


    public String getConfigParameters(Request r) {
	return "items,fieldList";
    }

    public String encodeInfo() {
	StringBuffer buf = new StringBuffer(super.encodeInfo());
	buf.append(maxItemsTag+mMaxBugs+"\n");
	buf.append(columnsTag);
	for (int i=0; i<mColumns.size();i++) {
	    Object fieldName = mColumns.elementAt(i);
	    buf.append(fieldName + " ");
	}
	buf.append("\n");
	return buf.toString();
    }
    
    /**
     * Reads the remaining lines of the stream after super.decodeInfo. Lines matching neither tag
     * are ignored, and a later tag line overrides an earlier one. A non-numeric MaxItems value
     * throws NumberFormatException.
     */
    public void decodeInfo(BufferedReader in) throws IOException {
	super.decodeInfo(in);
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.indexOf(maxItemsTag) == 0) {
		mMaxBugs = Integer.parseInt(line.substring(maxItemsTag.length()));
	    } else if (line.indexOf(columnsTag) == 0) {
		mColumns = new Vector();
		String fieldList = line.substring(columnsTag.length());
		StringTokenizer st = new StringTokenizer(fieldList, " ");
		while (st.hasMoreTokens()) {
		    String fieldName = st.nextToken();
		    mColumns.addElement(fieldName);
		}
	    }
	}
    }

    public String getComponentType() {
	return "Object List";
    }

}
