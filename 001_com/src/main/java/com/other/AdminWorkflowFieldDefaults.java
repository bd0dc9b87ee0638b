/*
 * Admin action that lets an administrator view and edit the default value of each field for one
 * named workflow; anyone whose session lacks ADMIN gets the error page. Without a save control in
 * the request it renders an HTML table with one input per visible field, pre-filled from
 * wf.wfDefaults. Built-in fields are keyed by their own id and custom fields by their id plus 100.
 * On submit it copies each non-empty "default-N" value into wfDefaults, removes the empty ones,
 * stores the workflow and re-dispatches to the AdminWorkflow edit page.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class AdminWorkflowFieldDefaults implements Action {
	public void process(Request req) {

	if(req.mLongTerm.get("ADMIN") == null) {
		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
		return;
	}

	AdminMenu.buildBreadcrumbs(req);

	ConfigInfo info = ContextManager.getConfigInfo(req);
	BugManager bm = ContextManager.getBugManager(req);
	Hashtable mFieldsTable = info.getHashtable(ConfigInfo.FIELDS);

	// saves the field table from the BugManager to mTable
	Hashtable mTable = bm.getFieldTable();	
	WorkflowStruct wf = bm.getWorkflow((String)req.getAttribute("wfName"));
	Hashtable permOrder = info.getHashtable(ConfigInfo.FIELDORDER);
	Hashtable flowtable = new Hashtable();
	for(Enumeration e = permOrder.keys(); e.hasMoreElements();) { 
		String key = (String)e.nextElement();
		String value = (String)permOrder.get(key);
		if(key.startsWith("SECTION"))
			flowtable.put(key, value);
	}

	// Either save button marks a submit; with neither, this is the first visit and the form is
	// built.
	if(req.mCurrent.get("topSaveControl") == null
		&& req.mCurrent.get("bottomSaveControl") == null) { // first time through.
				// build table from key, label and value
		StringBuffer sb = new StringBuffer("");
		sb.append("<table border=1 cellpadding=2 cellspacing=0>");
		sb.append("<tr><td></td>");
		sb.append("<td class=fieldControl bgcolor=lightgrey>");
		sb.append("Field Defaults");
		sb.append("</td>");
		sb.append("</tr>");

		// disable fields if necessary
		Hashtable mprops = ContextManager.getGlobalProperties(req);
		// Ids switched off by global properties get no row; for example, "disablepm" removes the
		// six project-management fields listed below.
		Vector disabledIds = new Vector();
          	if(mprops.get("disableVer") != null) {
              		disabledIds.addElement(MainMenu.VERSION);
              		disabledIds.addElement(MainMenu.ENVIRONMENT);
          	}

          	if(mprops.get("disableArea") != null) 
              		disabledIds.addElement(MainMenu.AREA);

          	if(mprops.get("disablepm") != null) {
              		disabledIds.addElement(MainMenu.REQUESTEDDUEDATE);
              		disabledIds.addElement(MainMenu.ACTUALCOMPLETIONDATE);
              		disabledIds.addElement(MainMenu.ESTIMATEDHOURS);
              		disabledIds.addElement(MainMenu.ACTUALHOURS);
              		disabledIds.addElement(MainMenu.PERCENTCOMPLETE);
              		disabledIds.addElement(MainMenu.PARENT);
          	}

		String key, value;
		Hashtable mFieldControl = info.getHashtable(ConfigInfo.FIELDCONTROL);
		Properties p = ContextManager.getGlobalProperties(req);
      		for(Enumeration e = permOrder.keys(); e.hasMoreElements();) {
	  		key = (String)e.nextElement();
         		value = (String)permOrder.get(key);
         		String keyS = key.toString();
         		// These keys hold field-order settings rather than fields, so they get no row.
         		if("SORTORDER".equals(keyS) || "NUMSECTIONS".equals(keyS) || "NUMBLANKS".equals(keyS)) 
				continue;
	  		// A section key becomes a gray header row that shows its configured label; SECTION4 is
	  		// dropped when the requested due date field is hidden.
	  		if(key.indexOf("SECTION") >= 0) {
				if(key.equals("SECTION4") && 
					AdminFieldOrder.isFieldHidden(p, MainMenu.REQUESTEDDUEDATE)) {
					continue; // skip this section when the requested due date field is hidden
				}
		       		sb.append("<tr class=menuheader><td bgcolor=gray style=\"border:solid 1px black; color: white\">"+ value 
		       			+ "</td><td class=fieldControl></td></tr>\n");
				continue;
			} else if(key.indexOf("CUSTOM") >= 0 || key.indexOf("BLANK") >= 0 
					|| key.startsWith("TAB") || key.equals("NUMTABS") || key.equals("CB")) {
				// skip to next field
				continue;
			}
         		try {
         			// A key that is not numeric makes the Integer constructor throw; the catch
         			// below hands it to ExceptionHandler and the loop goes on to the next key.
         			Integer I = new Integer(key);
				// If this field is hidden, skip over it.
				if(AdminFieldOrder.isFieldHidden(p, I))
					continue;
				String s = "";
            			// Ids above 100 are custom fields: key "103" looks up getField(3) and
            			// names its input "default-103", the same name the save pass reads back.
            			if(I.intValue() > 100) {
					// custom field
            				UserField f = bm.getField(I.intValue() - 100);
            				if(f != null) {
							// s stays empty unless the workflow already holds a default for this
							// key, so the input shows the current value or nothing.
							if(wf != null && wf.wfDefaults != null && wf.wfDefaults.containsKey(key))
								s = (String)wf.wfDefaults.get(key);
		            					sb.append("<tr><td class=fieldControl>" + f.mName + "</td>");
							sb.append(buildDefaultCell(I.intValue(), "default-" + key, s, f.mType));
		            					sb.append("</tr>\n");
            		 			}
					continue;
				} 

            			// do not show disabled fields
				if(disabledIds.contains(I) || I.equals(MainMenu.NOTES) || I.equals(MainMenu.SEARCHSTRING))
					continue;

		   		// The label comes from MainMenu.mTitleTable, looked up by the built-in field id.
		   		sb.append("<tr><td class=fieldControl>" + MainMenu.mTitleTable.get(I) + "</td>");

				// The ID field gets a blank cell with no input, so a default is never offered for
				// it.
				if(I.equals(MainMenu.ID)) {
					sb.append("<td class=fieldControl>" + "&nbsp;" + "</td>");
				} else {
    					if(wf != null && wf.wfDefaults != null && wf.wfDefaults.containsKey(key)) 
						s = (String)wf.wfDefaults.get(key);
					sb.append(buildDefaultCell(I.intValue(), "default-"+key, s, I.intValue()));
				}

		   		sb.append("</tr>\n");
            		} catch(Exception e2) { ExceptionHandler.handleException(e2); }
	 	}

	 	sb.append("</table>");
         	req.mCurrent.put("permTable", sb.toString());
	} else {
		String groupIds = "";
		String groups = "";
		// Built-in ids 0 through 29 are checked; an empty or absent value removes any stored
		// default, so clearing the box deletes it.
		for(int i = 0; i <= 29; i++) {
			String num = i + "";
			String val = (String)req.mCurrent.get("default-" + num);
			if(val != null && val.length() > 0) {
				if(wf.wfDefaults == null)
					wf.wfDefaults = new Hashtable();
				wf.wfDefaults.put(num, val);
			} else {
				if(wf.wfDefaults != null)
					wf.wfDefaults.remove(num);
			}
		}
		// Each configured field name is looked up in the BugManager field table, and its key is
		// mId plus 100 (mId 3 gives "default-103"), matching the name used when the form was
		// built.
		for(Enumeration e = mFieldsTable.keys(); e.hasMoreElements();) {
			UserField f = (UserField)mTable.get((String)e.nextElement());
			if(f != null) {
				String num = (f.mId+100) + "";
				String val = (String)req.mCurrent.get("default-" + num);
				if(val != null && val.length() > 0) {
					if(wf.wfDefaults == null)
						wf.wfDefaults = new Hashtable();
					wf.wfDefaults.put(num, val);
				} else {
					if(wf.wfDefaults != null)
						wf.wfDefaults.remove(num);
				}
			}
		}

		try {
			// A failed store is only logged; the redirect below still runs.
			bm.storeWf(wf);
		} catch(Exception e) {
			ExceptionHandler.handleException(e);
		}

		// show the WF page now
      		req.mCurrent.put("page", "com.other.AdminWorkflow");
		// Pointing "page" at AdminWorkflow with this key and action "edit", then calling
		// processChain, shows the workflow editor in the same request.
		req.mCurrent.put("key", wf.wfName);
		req.mCurrent.put("action", "edit");
		HttpHandler.getInstance().processChain(req);
	}
}

/**
 * Returns one right-aligned cell that holds an input only when the field is not built-in by
 * AdminWorkflowControl.isBuiltInField and id is not null; the key parameter carries the current
 * default value, and it is HTML-escaped into the input.
 */
private String buildDefaultCell(int mVal, String id, String key, int colType) {
	boolean hide = AdminWorkflowControl.isBuiltInField(mVal);
	StringBuffer sb = new StringBuffer("");
	sb.append("<td class=fieldControl align=right>");

	if(!hide && id != null) {
		sb.append("<input name=\"" + id + "\" value=\""
			+ ListEditor.escapeHtml(key) + "\">");
	}
	sb.append("</td>");
	return sb.toString();
}
}
