/*
 * Dashboard component that shows a risk matrix for the bugs in a set, built by
 * RiskCustomUserField.riskMatrixHtml from the full bug list. It has no settings, so its config
 * fields are empty.
 */
package com.other;

import selroria.custom.olrt.RiskCustomUserField;

import java.util.Hashtable;
import java.util.Vector;

public class DashboardRiskSummary extends DashboardComponent {
    public DashboardRiskSummary(int id) {
	super(id);
    }
    public DashboardRiskSummary() {
	super();
    }
    public DashboardRiskSummary(Request req)  throws Exception {
	super(req);
    }

    public String getComponentDetails(Request req, SetDefinition setCache) {

	ConfigInfo cache = ContextManager.getConfigInfo(req);

	// The whole list is fetched on each call; this component does no paging.
	Vector bugs = ContextManager.getBugManager(req).getBugList(setCache, req);

	Hashtable groupTable = new Hashtable();
	Hashtable severityTable = new Hashtable();
	Hashtable priorityTable = new Hashtable();
	for (int i=0; i<bugs.size(); i++) {
	    MainMenu.updateSummaryTables((BugStruct)bugs.elementAt(i), groupTable, priorityTable, severityTable);
	}

	// Publishes, through COMPONENTHEAD, a style rule for this component's summary header rows,
	// scoped to the "dash<id>-contents" element.
	req.mCurrent.put("COMPONENTHEAD","<style type=\"text/css\">#dash"+mId+"-contents TABLE tr.summaryheader th {" + getTitleStyle() + "}</style>\n");
	StringBuffer lbuf = new StringBuffer();
	lbuf.append("<DIV class=\"dashboardObjectList\"" + " style=\"width: 100%; margin: 0px; padding: 0px;\">");
	lbuf.append(RiskCustomUserField.riskMatrixHtml(req, bugs));
	lbuf.append("</DIV>");
	return lbuf.toString();
    }

    public String getComponentConfigFields(Request req) {
	return "";
    }

    /**
     * Reports the same type name as DashboardSummary.
     */
    public String getComponentType() {
	return "Summary";
    }


}
