/*
 * Dashboard component that counts the set's bugs by group and priority and shows the counts in
 * MainMenu.generateSummaryTable. It has no settings, so its config fields are empty.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class DashboardSummary extends DashboardComponent {
    public DashboardSummary(int id) {
	super(id);
    }
    public DashboardSummary() {
	super();
    }
    public DashboardSummary(Request req)  throws Exception {
	super(req);
    }

    public String getComponentDetails(Request req, SetDefinition setCache) {
	ConfigInfo cache = ContextManager.getConfigInfo(req);

	Vector bugs = ContextManager.getBugManager(req).getBugList(setCache, req);

	// The tables start empty on each call and are filled one bug at a time by updateSummaryTables.
	// Only the group and priority tables reach the summary table.
	Hashtable groupTable = new Hashtable();
	Hashtable severityTable = new Hashtable();
	Hashtable priorityTable = new Hashtable();
	for (int i=0; i<bugs.size(); i++) {
	    MainMenu.updateSummaryTables((BugStruct)bugs.elementAt(i), groupTable, priorityTable, severityTable);
	}

	// Publishes, through COMPONENTHEAD, the same header-row style rule that DashboardRiskSummary
	// uses, scoped to this component's id.
	req.mCurrent.put("COMPONENTHEAD","<style type=\"text/css\">#dash"+mId+"-contents TABLE tr.summaryheader th {" + getTitleStyle() + "}</style>\n");
	StringBuffer lbuf = new StringBuffer();
	lbuf.append("<DIV class=\"dashboardObjectList\"" + " style=\"width: 100%; margin: 0px; padding: 0px;\">");
	lbuf.append(MainMenu.generateSummaryTable(req, cache, groupTable, priorityTable));
	lbuf.append("</DIV>");
	return lbuf.toString();
    }

    public String getComponentConfigFields(Request req) {
	return "";
    }

    public String getComponentType() {
	return "Summary";
    }
}
