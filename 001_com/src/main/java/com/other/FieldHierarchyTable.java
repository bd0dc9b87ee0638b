/*
 * Builds the admin page and browser-side JavaScript for field hierarchies, where the values a
 * child dropdown offers depend on the value picked in a parent dropdown. process checks admin
 * rights and resolves the parent and child value lists. It then exports the stored relationships
 * as CSV, imports them from an uploaded CSV, or saves the checkbox matrix, and finally renders
 * that matrix, the group-hide options and a preview script. buildAllHierarchyScripts calls
 * buildHierarchyScript once per active HierarchyStruct and wraps the changeField calls collected
 * under FBTONLOAD in request.current into an fbtOnLoad function. Relationships live in
 * HierarchyStruct.mFlags as "parentValue:childValue" keys, and field ids of 100 and up are user
 * fields offset by 100.
 */
package com.other;

import com.d.tokenizer.CsvReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**

   FieldHierarchyTable displays a big table used to select the relationships between a field and another field.
*/

public class FieldHierarchyTable implements Action {

    /**
     * Escapes the five HTML-special characters so import values echoed into the info page show as
     * text; for example "a<b" becomes "a&lt;b", and null gives "".
     */
    private static String htmlText(String s) {
	if (s == null) {
	    return "";
	}
	StringBuffer out = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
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
     * Escapes a value for use inside a double- or single-quoted JavaScript literal: backslash and
     * quotes get a backslash, CR and LF become \r and \n so the literal stays on one line, and '/'
     * becomes "\/" so "</" never appears in the page's script. Null gives "".
     */
    private static String jsString(String s) {
	if (s == null) {
	    return "";
	}
	StringBuffer out = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '\\': out.append("\\\\"); break;
	    case '"': out.append("\\\""); break;
	    case '\'': out.append("\\'"); break;
	    case '\n': out.append("\\n"); break;
	    case '\r': out.append("\\r"); break;
	    case '/': out.append("\\/"); break;
	    default: out.append(c);
	    }
	}
	return out.toString();
    }

    /**
       buildHierarchyScript puts together the javascript data used to display the child field of one HierarchyStruct
       on the bug form.  The fbtOnLoad calls are collected in request.current under FBTONLOAD.
       Since this function is also called from newbug, etc. the errors are returned as a javascript alert.
    */
    public static String buildHierarchyScript(Request r, Vector groups, BugStruct bug, HierarchyStruct hs, WorkflowStruct workflow) {
	// Stays "" when there is no request, so the NewBug page comparisons below are false and only a
	// control value of "2" adds the mandatory placeholder.
	String page = "";

	if (r != null) {
	    page = (String) r.mCurrent.get("page");
	}

	StringBuffer sb = new StringBuffer("");

	Integer childVal = new Integer(hs.mChildId);
	Integer parentVal = new Integer(hs.mParentId);
	String parent = "";
	Hashtable parentHash = null;
	String parentName;
	String parentString = "";
	String child = "";
	Hashtable childHash = null;
	String childName;
	String childString = "";
	ConfigInfo ci = ContextManager.getConfigInfo(r);
	BugManager bm = ContextManager.getBugManager(r);
	UserField uf;

	// get the parent script data

	if (parentVal.intValue() < 100) {
	    // non user field
	    parent = (String) ConfigInfo.mFieldLookup.get(parentVal);
	    parentHash = ci.getHashtable(parent);    
	    parentName = (String) ConfigInfo.mFieldNameLookup.get(parentVal);
	} else {	
	    // user field
	    uf = bm.getField(parentVal.intValue() - 100);
	    if (uf == null) {
		return "alert('Field Hierarchy Error: Parent field " + (parentVal.intValue()-100) + " does not exist!');\n";
	    }
	    parentName = "field" + uf.mId;
	    parentHash = uf.mList;		
	    // Only user field types 2 and 6 are accepted here; any other type turns the whole result
	    // into a single alert statement, so no hierarchy arrays are emitted for it.
	    if (uf.mType != 2 && uf.mType != 6) {
		String err = "Parent: " + uf.mName + " (" + uf.mId + ")" + " is no longer a custom dropdown";
		System.out.println(err);
		return "alert('" + err + "');\n";
	    }

	    // Adds an empty key to the shared value table, so a blank choice is included among the
	    // parent's slots.
	    if (uf.mAddBlank) {
		parentHash.put("", "");
	    }
	}

	// get the child script data

	if (childVal.intValue() < 100) {
	    child = (String) ConfigInfo.mFieldLookup.get(childVal);
	    childHash = ci.getHashtable(child);
	    childName = (String) ConfigInfo.mFieldNameLookup.get(childVal);
	} else {
	    uf = bm.getField(childVal.intValue() - 100);
	    if (uf == null) {
		return "alert('Field Hierarchy Error: Child field " + (childVal.intValue()-100) + " does not exist!');\n";
	    }
	    childName = "field" + uf.mId;
	    childHash = uf.mList;	
	    if (uf.mType != 2 && uf.mType != 6) {
		String err = "Child: " + uf.mName + " (" + uf.mId + ")" + " is no longer a custom dropdown";
		System.out.println(err);
		return "alert('" + err + "');\n";
		
	    }
	    if (uf.mAddBlank) {
		childHash.put("", "");
	    }
	}
	// Every parent value gets its own array entry later, regardless of workflow, so this list is
	// unfiltered (null filter).
	Vector parentSet = new Vector();
	Enumeration parentE = ci.getKeysForList(parentHash, parent, null);
	while (parentE.hasMoreElements()) {	
	    parentSet.addElement(parentE.nextElement());
	}
		
	Vector userSet = null;


	// userSet narrows the child values to what the caller's groups allow; it is only computed when
	// both a request and groups are given, and for status only when a bug is known.
	if (r != null && groups != null) {
	    if (childVal.intValue() == MainMenu.PROJECT.intValue()) { // child = project
		userSet = Group.getProjectSetForGroups(groups);			
	    } else if (childVal.intValue() == MainMenu.ASSIGNEDTO.intValue()) { // child = assigned to
		userSet = Group.getUserSetForGroups(groups, r);			
	    } else if (bug != null && childVal.intValue() == MainMenu.STATUS.intValue()) { // child = status
		userSet = ModifyBug.getStatusSet(r, bug);
	    } 
	}
	
	
	Vector flowSet = null;
	boolean userTagsGroups = false;
	// flowSet is the child value list left after workflow filtering, and it is passed to
	// getKeysForList and getList below; null is passed through as is.
	if (childVal.intValue() < 100) {
	    flowSet = ModifyBug.getFlowSet(r, childName, workflow, userSet);
	    if (childVal.equals(MainMenu.ASSIGNEDTO)) {
		userTagsGroups = true;
	    }
	} else {

	    uf = bm.getField(childVal.intValue() - 100);

	    if (uf != null) {		
		// For user-field children any project/user/status set chosen above is dropped; only type 6
		// fields get a user set built from the groups.
		userSet = null;
		if (uf.mType == 6) {
		    userSet = Group.getUserSetForGroups(groups, r);
		    userTagsGroups = true;
		}
		flowSet = ModifyBug.getFlowSet(r, "" + uf.mId, workflow, userSet);
		
		// When PASSIT is on, a scratch Request carries the field and current flowSet to the
		// reduceFlowSet hookup, and a "reducedFlowSet" it leaves behind replaces flowSet.
		if (ServerConstants.PASSIT) {
		    Request fakeJ = new Request();
		    fakeJ.mCurrent.put("uf", uf);
		    if (flowSet != null) {
			fakeJ.mCurrent.put("flowSet", flowSet);
		    }
		    
		    HookupManager.getInstance().callHookup("com.other.UserField.reduceFlowSet", fakeJ, uf);
		    
		    if (fakeJ.mCurrent.get("reducedFlowSet") != null) {
			flowSet = (Vector) fakeJ.mCurrent.get("reducedFlowSet");
		    }
		}
	    }
	}



	// With showUserTagsFirst set, user-valued children have each flowSet entry replaced by its tag
	// string, so the filter matches the tag form of the values.
	if (flowSet != null && userTagsGroups) {
	    if (ContextManager.getGlobalProperties(bm.mContextId).get("showUserTagsFirst") != null) { // display tags first
		Vector nv = new Vector();
		Enumeration e = flowSet.elements();
		while (e.hasMoreElements()) {
		    String value = (String) e.nextElement();
		    nv.addElement(UserProfile.getTagString(value, bm.mContextId));
		}
		flowSet = nv;
	    }
	}


	// childList holds raw values and labelList their translated labels; the loop below pairs them
	// by index, so both enumerations must yield the same count and order.
	Vector childList = new Vector();
	Enumeration e;

	e = ci.getKeysForList(childHash, child, flowSet);
	while (e.hasMoreElements()) {
	    childList.addElement(e.nextElement());
	}

	Vector labelList = new Vector();
	e = ci.getList(childHash, child, flowSet);
	while (e.hasMoreElements()) {
	    labelList.addElement(bm.translate(r, childVal, (String) e.nextElement()));
	}

	// Requires FBTONLOAD to already be a string in request.current, as both callers here set it;
	// the indexOf check keeps one changeField line per parent field even when several hierarchies
	// share that parent.
	if (r != null) {
	    String FBTONLOAD = (String) r.mCurrent.get("FBTONLOAD");
	    String load1 = "  if (document.entry_form." + parentName + "!=undefined) changeField(document.entry_form." + parentName +"); \n";
	    if (FBTONLOAD.indexOf(load1)<0) {
		FBTONLOAD = FBTONLOAD + load1;
	    }
	    r.mCurrent.put("FBTONLOAD", FBTONLOAD);
	}
	
	Hashtable fieldCH = ci.getHashtable(ConfigInfo.FIELDCONTROL);

	// FieldVal[parentName] lists every child field driven by this parent, so it is created once
	// and each hierarchy pushes its child name onto it.
	sb.append("if (! FieldVal[\"" + parentName + "\"]) {\n");
	sb.append("  FieldVal[\"" + parentName + "\"]= new Array();\n");
	sb.append("  FieldLabel[\"" + parentName + "\"]= new Array();\n }\n");			
	sb.append("FieldVal[\"" + parentName + "\"].push(\"" + childName + "\");\n"); 
	sb.append("FieldLabel[\"" + parentName + "\"].push(\"" + childName + "\");\n"); 

	StringBuffer valSB = new StringBuffer("");
	StringBuffer labelSB = new StringBuffer("");
	// When the parent field is controlled and the page is NewBug or the control value is "2", an
	// entry for the "<SUB sSelectMandatory>" placeholder is added, so choosing the placeholder in
	// the parent leaves the child with only the placeholder.
	String pc = NewBug.controlVal(r, parentVal.intValue(), groups, fieldCH, workflow, true);
	if (pc != null) {
	    if (page.equals("com.other.NewBug") || pc.equals("2")) {		
		valSB.append("FieldVal[\"" + parentName + "~<SUB sSelectMandatory>~" + childName + "\"] = new Array(\"<SUB sSelectMandatory>\");\n");	
		labelSB.append("FieldLabel[\"" + parentName + "~<SUB sSelectMandatory>~" + childName + "\"] = new Array(\"<SUB sSelectMandatory>\");\n");
	    }	      
	}

	// Emits one array per parent slot, keyed "parent~slot~child"; for example slot "Web" gives
	// FieldVal["field3~Web~field7"] = new Array("a","b"). Values and labels go into separate
	// buffers so all FieldVal lines come before all FieldLabel lines.
	for (int i=0; i<parentSet.size(); i++) {
	    boolean first = true;
	    String slot = parentSet.elementAt(i).toString();

	    valSB.append("FieldVal[\"" + parentName + "~" + jsString(slot) + "~" + childName + "\"] = new Array(");
	    labelSB.append("FieldLabel[\"" + parentName + "~" + jsString(slot) + "~" + childName + "\"] = new Array(");


	    // The same mandatory rule applied to the child field puts the placeholder first in each
	    // array, and first then stays false so the next value is preceded by a comma.
	    String cc = NewBug.controlVal(r, childVal.intValue(), groups, fieldCH, workflow, true);
	    if (cc != null) {
		if (page.equals("com.other.NewBug") || cc.equals("2")) {		
		    valSB.append("\"<SUB sSelectMandatory>\"");
		    labelSB.append("\"<SUB sSelectMandatory>\"");
		    first = false;
		}
	    }


	    for (int j=0; j<childList.size(); j++) {
		String cSlot = (String) childList.elementAt(j);
		String cSlotLabel = (String) labelList.elementAt(j);
		boolean show = false;

		// Group-based hierarchies store flags as "slot:groupName", so a user child value is shown
		// when any of that user's groups is flagged for this parent slot.
		if (hs.mGroupBased) {
		    Enumeration gEnum = bm.getUserProfile(cSlot).getGroups().elements();
		    while (gEnum.hasMoreElements()) {
			String groupName = (String) gEnum.nextElement();
			if (hs.mFlags.get(slot + ":" + groupName) != null) {
			    show = true;
			}
		    }
		}


		// A child value is also shown when the flag is keyed by its raw value or by its translated
		// label.
		if (show || (hs.mFlags.get(slot + ":" + cSlot) != null) || (hs.mFlags.get(slot + ":" + cSlotLabel) != null)) {
		    if (!first) {
			valSB.append(",");
			labelSB.append(",");
		    }   else {
			first = false;
		    }
		    
		    valSB.append("\"" + jsString(cSlot) + "\"");
		    labelSB.append("\"" + jsString(cSlotLabel) + "\"");
		}
	    }
	    valSB.append(");\n");
	    labelSB.append(");\n");
	}
	sb.append(valSB.toString());
	sb.append(labelSB.toString());

	// The empty parent value maps to a child list holding only an empty string, so clearing the
	// parent leaves a single blank child choice.
	sb.append("FieldVal[\"" + parentName + "~~" + childName + "\"] = new Array(\"\");\n");
	sb.append("FieldLabel[\"" + parentName + "~~" + childName + "\"] = new Array(\"\");\n\n");
	
	return sb.toString();
    }


    /**
       This method builds the entire set of hierarchy javascript for the active hierarchies
       and stores the fbtOnLoad function in the request.current FBTONLOAD variable.
    */
    public static String buildAllHierarchyScripts(Request r, Vector groups, BugStruct bug, WorkflowStruct workflow) {
	// Starts FBTONLOAD empty so buildHierarchyScript can append to it and only this call's
	// hierarchies end up in fbtOnLoad.
	if (r != null) {
	    r.mCurrent.put("FBTONLOAD", "");
	}
	BugManager bm = ContextManager.getBugManager(r);
	StringBuffer sb = new StringBuffer("");
	HierarchyStruct hs;
	Enumeration e = bm.getHierarchyStructTable().elements();	

	while (e.hasMoreElements()) {
	    hs = (HierarchyStruct) e.nextElement();
	    if (hs.mActive) {
		sb.append(buildHierarchyScript(r, groups, bug, hs, workflow));
	    }    
	}
	
	if (r != null) {
	    String base = r.getAttribute("FBTONLOAD");
	    
	    // Wraps the collected changeField calls into fbtOnLoad, which then sets onLoadDefaultsDone
	    // and calls hideInit.
	    String FBTONLOAD = "\nfunction fbtOnLoad() { \n" + base +
		"  onLoadDefaultsDone = true;\n" + 
		"  hideInit();\n" +
		"} \n";
	    
	    r.mCurrent.put("FBTONLOAD", FBTONLOAD);
	}


	return sb.toString();
    }
    


    /**
     * Decides whether entry v of values is hidden from the matrix; only the assigned-to field,
     * type 6 user fields and the project field can be hidden, and every other field returns false.
     */
    public boolean isHiddenEntry(int v, Integer val, Vector values, Vector groups, Vector hiddenGroups, int contextId) {

	boolean result = false;
	BugManager bm = ContextManager.getBugManager(contextId);

	UserField uf = bm.getField(val.intValue() - 100);

	// User values are hidden when the user belongs to any group in hiddenGroups; groups unknown to
	// getGroup are skipped.
	if (val.equals(MainMenu.ASSIGNEDTO) || (uf != null && uf.mType == 6)) {
	    Enumeration e = hiddenGroups.elements();
	    while (e.hasMoreElements()) {
		String groupName = (String) e.nextElement();
		Group g = bm.getGroup(groupName);
		if (g != null) {
		    Vector users = bm.getUsersInGroup(g);
		    if (users.contains(values.elementAt(v))) {
			result = true;
		    }
		}
	    }
	} else if (val.equals(MainMenu.PROJECT)) {
	    Enumeration e = groups.elements();
	    while (e.hasMoreElements()) {
		String groupName = (String) e.nextElement();
		Group g = bm.getGroup(groupName);
		if (g != null) {
		    Vector projects = g.mProjectList;
		    if (projects.contains(values.elementAt(v))) {  // this is a little hefty.. 3 O(n) operations

			    if (hiddenGroups.contains(groupName)) {
				result = true;
			    } else {
				// if this project is in another group, it's visible
				result = false;
				break;
			    }
		    }
		}
	    }
	}


	return result;
    }



    /** Builds the parent/child relationship table and handles its export, import and update. */
    public void process(Request r) {
	// Any request without the long-term ADMIN entry is sent to the error page before any parameter
	// is read.
	if (r.mLongTerm.get("ADMIN") == null) {
	    r.mCurrent.put("page", "com.other.error");
	    r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
	    return;
	}


	ConfigInfo ci = ContextManager.getConfigInfo(r);
	BugManager bm = ContextManager.getBugManager(r);
	
	// Unparsable "child" or "parent" parameters throw from the Integer constructor and end up in
	// the catch at the bottom as "Invalid Parameters".
	try {
	    Integer childVal = new Integer((String) r.mCurrent.get("child"));
	    Integer parentVal = new Integer((String) r.mCurrent.get("parent"));	
	    String parent = "", child = "";
	    Hashtable parentHash = null, childHash = null;
	    String parentName = "Undefined", childName = "Undefined"; // form field names
	    String parentString = "", childString = ""; // display titles
	    UserField uf = null;
	    UserField ufChild = null;

	    // A field cannot be its own parent; this is refused before any lookup.
	    if (childVal.equals(parentVal)) {
		r.mCurrent.put("page", "com.other.error");
		r.mCurrent.put("errorMessage", "Cannot select parent and child with the same fields.  Press back and select new values.");
		return;
	    }

	    // set up parent information

	    if (parentVal.intValue() < 100) {
		parent = (String) ConfigInfo.mFieldLookup.get(parentVal);
		parentHash = ci.getHashtable(parent);
		parentName = (String) ConfigInfo.mFieldNameLookup.get(parentVal);	    
		parentString = (String) MainMenu.mTitleTable.get(parentVal);
	    } else {
		// A type 6 user-field parent takes its values from the global USERS table instead of the
		// field's own list.
		uf = bm.getField(parentVal.intValue()-100);
		if (uf.mType == 6) {
		    parentHash = ci.getHashtable(ConfigInfo.USERS);
		    parent = ConfigInfo.USERS;
		} else {
		    parentHash = uf.mList;
		}
		if (uf.mAddBlank) {
		    parentHash.put("", "");
		}
		parentName = "field" +uf.mId;
		parentString = uf.mName;
	    }

	    r.mCurrent.put("parentName", parentString);
	    
	    // set up child information

	    if (childVal.intValue() < 100) {
		child = (String) ConfigInfo.mFieldLookup.get(childVal);
		childHash = ci.getHashtable(child);
		childName = (String) ConfigInfo.mFieldNameLookup.get(childVal);
		childString = (String) MainMenu.mTitleTable.get(childVal);
	    } else {
		ufChild = bm.getField(childVal.intValue()-100);
		if (ufChild.mType == 6) {
		    childHash = ci.getHashtable(ConfigInfo.USERS);
		    child = ConfigInfo.USERS;
		} else {
		    childHash = ufChild.mList;
		}
		if (ufChild.mAddBlank) {
		    childHash.put("", "");
		}

		childName = "field" + ufChild.mId;
		childString = ufChild.mName;
	    }

	    r.mCurrent.put("childName", childString);

	    HierarchyStruct hs = bm.getHierarchyStruct(childVal);

	    // In group-based mode, the stored or requested setting replaces the child values with the
	    // group list; GroupBased and groupBasedHiddenVal carry the setting into the page's links
	    // and form.
	    if ((hs != null && hs.mGroupBased) || "on".equals(r.mCurrent.get("groupBased"))) {
		// group based hierarchies use the user groups as child values
		childHash = bm.getGroupList();
		child = ConfigInfo.GROUPS;
		r.mCurrent.put("GroupBased", "&groupBased=on");
		r.mCurrent.put("groupBasedHiddenVal", "on");
	    }

	    boolean isNew = false;

	    // Hierarchies are keyed by child id, so a stored struct with a different parent is
	    // replaced by a fresh empty one; on a first view (no update) isNew makes every matrix box
	    // start checked.
	    if (hs == null || parentVal.intValue() != hs.mParentId) {
		// make a new hs struct
		hs = new HierarchyStruct(childVal.intValue(), parentVal.intValue());
		if (r.mCurrent.get("update") == null) {
		    isNew = true;
		}
	    }
	    
	    // The value and label lists are built in the same order, and the matrix indexes them in
	    // parallel by position.
	    Vector parentSet = new Vector(); // vector of value set
	    Enumeration parentE = ci.getKeysForList(parentHash, parent, null);
	    while (parentE.hasMoreElements()) {		
		parentSet.addElement(parentE.nextElement());
	    }

	    Vector parentLSet = new Vector(); // vector of label set
	    Enumeration parentLE = ci.getList(parentHash, parent, null);
	    while (parentLE.hasMoreElements()) {		
		parentLSet.addElement(parentLE.nextElement());
	    }

	    Vector childSet = new Vector(); // vector of value set
	    Enumeration childE = ci.getKeysForList(childHash, child, null);
	    while (childE.hasMoreElements()) {		
		childSet.addElement(childE.nextElement());
	    }

	    Vector childLSet = new Vector(); // vector of label set
	    Enumeration childLE = ci.getList(childHash, child, null);
	    while (childLE.hasMoreElements()) {		
		childLSet.addElement(childLE.nextElement());
	    }	    

	    // Exports stored relationships as a CSV download. singleRelationshipPerRow writes one line
	    // per parent, such as "Web,a,b"; a parent with no relationships gives an empty line.
	    // fullRelationshipsPerRow writes a header of the two field titles, then one "parent,child"
	    // line per relationship.
	    if (r.mCurrent.get("export") != null) {	
		StringBuffer sb = new StringBuffer();
		if ("singleRelationshipPerRow".equals(r.mCurrent.get("exportType"))) {
		    for (int i=0; i< parentSet.size(); i++) {
			String line = "";
			String parentSlot = (String) parentSet.elementAt(i);
			for (int j=0; j< childSet.size(); j++) {
			    String childSlot = (String) childSet.elementAt(j);
			    
			    if ("1".equals(hs.mFlags.get(parentSlot + ":" + childSlot))) {
				if (line.length() == 0) {
				    line = parentSlot + "," + childSlot;
				} else {
				    line = line + "," + childSlot;
				}
			    }
			}
			sb.append(line);
			sb.append("\r\n");
		    }
		} else if ("fullRelationshipsPerRow".equals(r.mCurrent.get("exportType"))) {
		    sb.append(HttpHandler.subst(parentString, null, null) + "," + HttpHandler.subst(childString, null, null) + "\r\n");
		    for (int i=0; i< parentSet.size(); i++) {
			String parentSlot = (String) parentSet.elementAt(i);
			for (int j=0; j< childSet.size(); j++) {
			    String line = "";
			    String childSlot = (String) childSet.elementAt(j);
			    
			    if ("1".equals(hs.mFlags.get(parentSlot + ":" + childSlot))) {				
				sb.append(parentSlot + "," + childSlot);
				sb.append("\r\n");
			    }
			}
		    }
		}


		
		
		StringBuffer ret = new StringBuffer();
		// The reply is sent whole as RAW, with status line and headers included, and names the
		// file H plus the parent id, for example H105.csv.
		ret.append(HttpHandler.HTTP_OK + "Content-Type: text/plain" + "\r\nContent-Disposition: attachment; filename=H" + parentVal + ".csv" + "\r\nContent-Length: " + sb.length() + "\r\n" +HttpHandler.getHttpHeaders(r) + "\r\n");
					   
		
		ret.append(sb);
		
		r.mCurrent.put("RAW", ret.toString());
		return;
	    } else if (r.mCurrent.get("import") != null) {

		// Import reads the uploaded content, checks every record before changing anything, and
		// only rewrites the stored flags when no error text was collected.
		String bulk = ImportCheck.getUploadContents(r);
		
		boolean addNewVals = false;
		if (r.mCurrent.get("addNewValues") != null) {
		    addNewVals = true;
		}

		if (bulk == null || bulk.length() <= 0) {
		    r.mCurrent.put("errorMessage", "<B>Invalid File / URL </B>");
		    r.mCurrent.put("page", "com.other.AdminDataImport");
		    return;
		} else {
		    StringReader sr;
		    try {
			sr =new StringReader(bulk);
			CsvReader csvReader = new CsvReader(sr);
			String[] nl;
			int count = 0;
			StringBuffer sb = new StringBuffer();
			Hashtable vals = new Hashtable();
			Hashtable cvals = null;

			while ((nl = csvReader.nextRecord()) != null) {

			    // Records with fewer than two fields add an error but parsing goes on, so every
			    // bad line is reported and the import is then abandoned.
			    if (nl.length < 2) {
				sb.append("Problem with line : " + (count+1));
			    } else {
			    
				String pval = nl[0];
				// A parent written as "Alpha (3)" is cut back to "Alpha" before use; the cut only
				// happens when " (" is not at the start.
				if (pval.indexOf(" (") > 0) {
				    pval = pval.substring(0, pval.indexOf(" ("));
				}
				String cval = nl[1];

				// the first line of a full relationship import is the column header
				if (count == 0 && !"singleRelationshipPerRow".equals(r.mCurrent.get("importType"))) {
				    if (!pval.equals(HttpHandler.subst(parentString, null, null)) ||
					!cval.equals(HttpHandler.subst(childString, null, null))) {
					sb.append("First line does not match parent/child field names: " + htmlText(pval) + "/" + htmlText(cval));			    
					break;		
				    } else {
					count++;
					continue;
				    }
				}

				// vals maps each parent value to a table of its child values, so repeated parents
				// merge their children and duplicate children collapse.
				cvals = (Hashtable) vals.get(pval);
				if (cvals == null) {
				    cvals = new Hashtable();
				}
				    
				if ("singleRelationshipPerRow".equals(r.mCurrent.get("importType"))) {	
				    // In single-row format each field after the first may itself hold several
				    // comma-separated children, and each is split out with a StringTokenizer.
				    for (int k = 1; k < nl.length; k++) {
					StringTokenizer st = new StringTokenizer(nl[k], ",");
					while (st.hasMoreElements()) {
					    String next = st.nextToken();
					    cvals.put(next, next);
					}
				    }
				} else if ("fullRelationshipsPerRow".equals(r.mCurrent.get("importType"))) {	
				    cvals.put(cval, cval);			    
				}
				    
				    
				vals.put(pval, cvals);
				count++;
			    }
			}
			sr.close();


			if (sb.length() <= 0) { // no errors, ok to make changes
			    sb.append("<P>Results from this import : <BR>\n");
			    // The imported set replaces all existing flags rather than merging with them.
			    hs.mFlags = new Hashtable();
			    if (addNewVals) {
				bm.addNewValuesToField(hs.mParentId, vals);
			    }
			    Enumeration e1 = vals.keys();
			    while (e1.hasMoreElements()) {
				String pval = (String) e1.nextElement();
				cvals = (Hashtable) vals.get(pval);

				// Without addNewValues, values missing from the field lists are only reported;
				// their flags are still stored.
				if (!addNewVals) {
				    // check to make sure this parent is valid if we are not     
				    // adding new values
				    if (parentHash.get(pval) == null) {
					sb.append(htmlText(pval) + " did not match any existing parent value<BR>\n");
				    }
				}

				System.out.println("nextParent:" + pval + "  [children: ]" + cvals.size());

				if (addNewVals) {
				    bm.addNewValuesToField(hs.mChildId, cvals);
				}


				Enumeration e2 = cvals.keys();
				while (e2.hasMoreElements()) {
				    String cval = (String) e2.nextElement();
				    hs.mFlags.put(pval + ":" + cval, "1");

				    if (!addNewVals) {
					// check to make sure this child is valid if we are not adding new values
					if (childHash.get(cval) == null) {
					    sb.append(htmlText(cval) + " did not match any existing child value<BR>\n");
					}
				    }
				}
			    }
			    bm.storeHs(hs);			    
			    sb.append("Done<BR>");
			}

			// Whether or not the import succeeded, the page switches to the info page with the
			// collected messages and a link back; an exception is logged instead and the method
			// goes on to draw the matrix.
			sb.append("<P>Back to <a href=\"<SUB URLADD>&page=com.other.AdminFieldHierarchy\">FieldHierarchy menu</a>");

			r.mCurrent.put("page", "com.other.info");
			r.mCurrent.put("infoMessage", sb.toString());			    
			return;
		    } catch (Exception e) {
			ExceptionHandler.handleException(e);
		    }
		}
	    }


	    // If the request was to update, then we will re-create the hsflags hash

	    if (r.mCurrent.get("update") != null) {

		// Rebuilds all flags from the submitted checkboxes; only checked boxes arrive as
		// parameters, so absent numbers clear their relationships.
		hs.mFlags = new Hashtable();
		
		int max = parentHash.size() * childHash.size();
		for (int i=0; i< max; i++) {

		    if (r.mCurrent.get("check" + i) != null) {		    
			// Box numbers run across parents within each child row. With 3 parents, check4 gives
			// parent index 4 % 3 = 1 and child index 4 / 3 = 1, which matches the counter used
			// when the table is drawn.
			String pval = parentSet.elementAt(i % parentHash.size()).toString();
			String cval = childSet.elementAt(i / parentHash.size()).toString();

			hs.mFlags.put(pval + ":" + cval, "1");
		    }
		}

		// A non-empty disable parameter turns the hierarchy off; otherwise saving turns it on.
		String disable = r.getAttribute("disable");

		if (disable != null && disable.length() > 0) {
		    hs.mActive = false;
		} else {
		    hs.mActive = true;
		}


		// Group-based mode is only turned on here; a stored true is never reset by an update.
		if ("on".equals(r.getAttribute("groupBased"))) {
		    hs.mGroupBased = true;
		}

		bm.storeHs(hs);
	    }
	    

	    Hashtable grouptable = ci.getHashtable(ConfigInfo.GROUPS);	    

	    Vector allGroups = new Vector();
	    Vector allGroupIds = new Vector();


	    Vector hiddenGroups = new Vector();

	    // Only group names that getGroup resolves are listed, both for the hide options and for
	    // the project visibility check.
	    Enumeration ee = grouptable.keys();
	    while (ee.hasMoreElements()) {
		String groupName = (String) ee.nextElement();
		Group g = bm.getGroup(groupName);
		if (g != null) {
		    allGroups.addElement(groupName);
		    allGroupIds.addElement("" + g.mGroupId);
		}
	    }

	    // hideNone skips the hidden group selection
	    if (r.mCurrent.get("hideNone") == null) {
		hiddenGroups = FilterStruct.getCriteriaVector(r, "hideGroup");
	    }

	    StringBuffer groupHideOptions = new StringBuffer();
	    for (int i = 0; i< allGroups.size(); i++) {
		String groupName = (String) allGroups.elementAt(i);

		if (hiddenGroups.contains(groupName)) {
		    groupHideOptions.append("<OPTION selected value=\""+ groupName +"\">" + groupName + "\n");
		} else {
		    groupHideOptions.append("<OPTION value=\""+ groupName +"\">" + groupName + "\n");
		}
	    }

	    r.mCurrent.put("hideGroupOptions", groupHideOptions.toString());


	    // build table to create matrix and add table to Request.current for output in jsp
	    
	    if (parentSet.size() * childSet.size() > 20000) {	
		r.mCurrent.put("page", "com.other.info");
		r.mCurrent.put("infoMessage", "You have too many parent/child relationships to use this type of hierarchy edit." + "<BR>" + 
			       "You will have to use the Edit or Import options." + "<P>" + 
			       "Back to <a href=\"<SUB URLADD>&page=com.other.AdminFieldHierarchy\">FieldHierarchy menu</a>" );


		return;
	    }

	    StringBuffer output = new StringBuffer("");

	    output.append("<table border=1 cellpadding=0 cellspacing=0>\n");
	    output.append("<tr><td>&nbsp;</td><th align=left colspan=\"" + parentHash.size() + "\">" +
			  "<IMG src=\"<SUB REVISIONPREFIX>com/other/right_arrow.gif\"><b>" + parentString + "</th></tr>");


	    output.append("<TR><TH valign=bottom><NOBR><IMG src=\"<SUB REVISIONPREFIX>com/other/down_arrow.gif\">" + childString + "</TH>\n");

	    int counter = 0;
	    for (int i=0; i<parentSet.size(); i++) {
		boolean hide = isHiddenEntry(i, parentVal, parentSet, allGroups, hiddenGroups, bm.mContextId);
		String pslot = (String) parentLSet.elementAt(i);


		if (!hide) {			
		    output.append("<td class=verticaltext><nobr>" + pslot + "</td>");
		} else {
		    output.append("<!-- hide[" + pslot + "] -->");
		}
	    }
	    output.append("</tr>");


	    // Each row is one child value and each column one parent value; labels over 15 characters
	    // show the first 15 plus " ..", with the full label kept in the title.
	    for (int j=0; j< childSet.size(); j++) {
		String cslot = childLSet.elementAt(j).toString();
		String cslotShort = cslot;
		if (cslot.length() > 15) {
		    cslotShort = cslot.substring(0, 15) + " ..";
		}
		
		boolean chide = isHiddenEntry(j, childVal, childSet, allGroups, hiddenGroups, bm.mContextId);
		
		if (!chide) {
		    output.append("<TR onMouseOver=\"DoNav('row" + j + "')\" id=row" + j + "><TD title=\"" + cslot + "\"><nobr>" + cslotShort  + "</td>");
		}

		// clist collects the box numbers of the row's visible cells, which the Row checkbox passes
		// to checkAll.
		String clist = "[";

		for (int i=0; i<parentSet.size(); i++) {
		    boolean phide = isHiddenEntry(i, parentVal, parentSet, allGroups, hiddenGroups, bm.mContextId);
		    String checked = "";



		    String pslot = parentSet.elementAt(i).toString();
		    // A box is checked when the flag exists under the child's value or its label, or when
		    // the hierarchy is new.
		    if(hs.mFlags.get(pslot + ":" + childSet.elementAt(j)) != null ||
		       hs.mFlags.get(pslot + ":" + childLSet.elementAt(j)) != null ||
		       isNew) {
			checked = "CHECKED";
		    }

		    if (!phide && !chide) {
			if (i > 0) {
			    clist += ",";
			}
			clist += counter;

			
			output.append("<td title=\"" + cslot + "/" + pslot + "\"><input type=\"checkbox\" name=\"check" + counter + "\" " + checked+ "></td>");
		    } else {
			if (checked.length() > 0) {
			    output.append("<input type=\"hidden\" name=\"check" + counter + "\" value=on>");
			}
		    }
		    // The counter advances for hidden cells too, so box numbers always equal child index
		    // times parent count plus parent index, as the update step decodes them.
		    counter++;		
		}
		clist += "]";
		
		if (!chide) {
		    output.append("<td bgcolor=lightgrey><input type=checkbox name=checkall CHECKED onclick='checkAll(this," + clist + ");'>Row</td>");
		    output.append("</tr>");
		}
	    }
	    
	    output.append("<TR><TD>&nbsp;</td>");
	    
	    for (int i=0; i<parentSet.size(); i++) {
		boolean phide = isHiddenEntry(i, parentVal, parentSet, allGroups, hiddenGroups, bm.mContextId);

		String clist = "[";
		for (int j=0; j< childSet.size(); j++) {
		    if (j > 0) {
			clist += ",";
		    }
		    // Column checkAll lists use the same formula, child index times parent count plus
		    // parent index, including rows that are hidden.
		    clist += ((j* parentSet.size()) + i);
		}
		clist += "]";
		
		if (!phide) {
		    output.append("<td bgcolor=lightgrey><input type=checkbox name=checkall CHECKED onclick='checkAll(this," + clist + ");'><BR>Col</td>");
		}
	    }
	    output.append("<td bgcolor=lightgrey><input type=checkbox name=checkall CHECKED onclick='checkAll(this,[-1]);'>ALL</td>");
	    output.append("</tr>");


	    output.append("</table>");
	    
	    r.mCurrent.put("checkTable", output.toString());
	    
	    if (!hs.mActive) {
		r.mCurrent.put("disableChecked", "CHECKED");
	    }


	    // build dropdown in AdminFieldHierarchy form

	    if (parentVal.intValue() < 100) {
		r.mCurrent.put("parentDropdown", "<SELECT name=\"" + parentName + "\" onChange=\"javascript:changeField(this);\">" + ci.getDropdown(r, (String) ConfigInfo.mFieldLookup.get(parentVal), "") + "</select>");
	    } else {
		DropdownHashtable ddh = null;
		if (uf.mType == 2) {
		    ddh = (DropdownHashtable) uf.mList;
		} else {
		    ddh = ci.mUserTagsDropdownHashtable;
		}
		r.mCurrent.put("parentDropdown", "<SELECT name=\"" + parentName + "\" onChange=\"javascript:changeField(this);\">" + ddh.getDropdown("", null, null) + "</select>");
	    }

	    if (childVal.intValue() < 100) {		
		r.mCurrent.put("childDropdown", "<SELECT name=\"" + childName + "\">" + ci.getDropdown(r, (String) ConfigInfo.mFieldLookup.get(childVal), "") + "</select>");
	    } else {
		DropdownHashtable ddh = null;
		if (ufChild.mType == 2) {
		    ddh = (DropdownHashtable) ufChild.mList;
		} else {
		    ddh = ci.mUserTagsDropdownHashtable;
		}
		r.mCurrent.put("childDropdown", "<SELECT name=\"" + childName + "\">" + ddh.getDropdown("", null, null) + "</select>");
	    }

	    // Builds the preview script for this hierarchy, including unsaved or new structs, with the
	    // admin's own groups and no bug or workflow; FBTONLOAD is reset first so only this
	    // hierarchy's changeField call gets wrapped.
	    Vector tmpGroups = bm.getGroups((Vector) r.mLongTerm.get("group"));

	    r.mCurrent.put("FBTONLOAD", "");
	    String script = buildHierarchyScript(r, tmpGroups, null, hs, null);
	    
	    r.mCurrent.put("jsInitVar", script);

	    String result = (String) r.mCurrent.get("FBTONLOAD");
	    
	    
	    String load2 = "function fbtOnLoad() { \n" + result +
		"  definedonLoadDefaultsDone = true;\n" + 
		"} \n";
	    
	    r.mCurrent.put("FBTONLOAD", load2);

	} catch(Exception e) {
	    ExceptionHandler.handleException(e);
	    r.mCurrent.put("page", "com.other.error");
	    r.mCurrent.put("errorMessage", "Invalid Parameters");
	}
    }
}
