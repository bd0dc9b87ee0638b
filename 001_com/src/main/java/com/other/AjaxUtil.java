/*
 * Answers the main menu's AJAX helper calls by writing one JavaScript call string into
 * AJAX_UTIL_RESPONSE. handleRequest picks a single branch by which request key is present, checked
 * in order: ognlTest, dateTest, changeField, formatUserList; with none present the response is an
 * empty string.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ognl.Ognl;

public class AjaxUtil implements Action {
    /**
     * Filled lazily by getInstance, one instance per context id.
     */
    private static Hashtable instances; // MAP of Context ID -> instance of AjaxUtils
    
    private int contextId; // Unique ID of the manager that the current user is logged into.
    
    public long lastUpdateTime;
    
    public AjaxUtil() {
	contextId = -1;
	
	lastUpdateTime = 0;
    }
    
    public AjaxUtil(int contextId) {
	this.contextId = contextId;
    }
    
    static {
	instances = new Hashtable();
    }
    
    /**
     * Gets the instance for the given context and creates
     * it if necessary
     * @return AjaxUtil
     */
    public static AjaxUtil getInstance(int contextId) {
	Integer key = new Integer(contextId);
	AjaxUtil instance = (AjaxUtil) instances.get(key);
	
	if(instance == null) {
	    instance = new AjaxUtil(contextId);
	    instances.put(key, instance);
	}
	
	return instance;
    }
    
    public void process(Request request) {	
	// Dispatches to the instance for the requesting user's context.
	getInstance(ContextManager.getBugManager(request).mContextId)
		.handleRequest(request);
    }
    
    /**
     * Handles the ajax utility calls: formula test, date format test,
     * field change and user list formatting.
     *
     */
    public void handleRequest(Request request) {
	String result = new String();
	BugManager bugManager = ContextManager.getBugManager(request);
	
	if(request.mCurrent.get("ognlTest") != null) {
	    try {
		String formula = (String)request.mCurrent.get("autoAnyValue");
		// The given id is converted with getIdByUniqueId and trimmed; an empty result yields the
		// warning below.
		String bugUniqueId = ModifyBug.getIdByUniqueId((String)(request.mCurrent.get("ognlTestBug")), ContextManager.getContextId(request));
		UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");

		bugUniqueId = bugUniqueId.trim();
		if(bugUniqueId.length() > 0) {
		    BugStruct bs = bugManager.getBug(Long.parseLong(bugUniqueId));
		    // The temporary request carries the bug's context and its fields under "bs." so subst
		    // can expand placeholders before OGNL runs.
		    Request newRequest = new Request();
		    
		    newRequest.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));
		    if(bs != null) {
			HttpHandler.populateObject(newRequest.mCurrent, "bs.", bs, up);
		    }
		    // Ognl.getValue evaluates the expanded expression with bs as its root object; a null
		    // result is reported as an empty string.
		    java.lang.Object ognlResult = Ognl.getValue(HttpHandler.subst(formula, newRequest, null), bs);
		    String rslt = "";
		    
		    if(ognlResult == null) {
			rslt = "";
		    } else {
			rslt = ognlResult.toString();
		    }
		    result = "ognlTestResult('Test Result: "+ModifyBug.escapeForJavascript(rslt)+"');";
		} else {
		    result = "ognlTestResult('Warning: No <SUB sBug> Id given!');";
		}
	    } catch(Exception ex) {
		ex.printStackTrace();
		// The message joins the exception's toString with its message and is passed as a
		// double-quoted argument after fixQuotes.
		String msg = new String("Problem with formula. " + ex.toString());
		if(ex.getMessage() != null) {
		    msg += ex.getMessage();
		}
		result = "ognlTestResult(\"" + ModifyBug.fixQuotes(msg) + "\");";
	    }
	} else if(request.mCurrent.get("dateTest") != null) {
	    try {
		String formatString = (String)request.mCurrent.get("formatString");
		UserProfile up = (UserProfile)request.mLongTerm.get("userProfile");
		SimpleDateFormat sdf = Util.getSimpleDateFormat(formatString);
		Date now = new Date();
		
		// The sample date is the current time in the user's time zone, formatted with the
		// submitted pattern.
		ModifyBug.setTimeZone(sdf, up);
		result = "dateTestResult('"+sdf.format(now)+"');";
	    } catch(Exception ex) {
		ex.printStackTrace();
		result = "dateTestResult(\"Exception : "+ModifyBug.fixQuotes(ex.getMessage())+"\");";
	    }
	} else if(request.mCurrent.get("changeField") != null) {
	    // The page is switched to SubmitBug for the chain, then restored so the response is still
	    // handled as this page; the result is the chain's errorMessage.
	    request.mCurrent.put("page", "com.other.SubmitBug");
	    HttpHandler.getInstance().processChain(request);
	    request.mCurrent.put("page", "com.other.AjaxUtil");

	    result = (String) request.mCurrent.get("errorMessage");
	} else if (request.mCurrent.get("formatUserList") != null) {
	    try {
		String groupIds = (String)request.mCurrent.get("groupList");
		String listName = (String)request.mCurrent.get("listName");
		DropdownHashtable userTagsDropdownHashtable = ContextManager.getConfigInfo(request).mUserTagsDropdownHashtable;
		Vector groupUserSet = null;
		Vector groups = new Vector();
		// StringTokenizer skips empty tokens, so "1,,2" yields groups 1 and 2.
		StringTokenizer tok = new StringTokenizer(groupIds, ",");
		
		// Group ids are comma separated
		while(tok.hasMoreElements()) {
		    groups.addElement(tok.nextToken());
		}
		
		groupUserSet = Group.getUserSetForGroups(ContextManager.getBugManager(request).getGroups(groups), request);
		
		String html = "";
		try {
		    html = userTagsDropdownHashtable.getDropdown("", null, groupUserSet);
		} catch(Exception e) {
		    // A failed dropdown leaves html empty, so the select holds only the NOTHING option.
		    ExceptionHandler.handleException(e);
		}
		
		// listName is HTML-escaped for the attribute, and the whole select is escaped for the
		// single-quoted JavaScript argument.
		html = "<select class=formInput name=\""+ListEditor.escapeHtml(listName)+"\"><option value=NOTHING>"+html+"</select>";
		result = "formatUserListResult('"+ModifyBug.escapeForJavascript(html)+"');";
	    } catch (Exception e) {
		e.printStackTrace();
		result = "formatUserListResult(\"Exception : "+ModifyBug.fixQuotes(e.getMessage())+"\");";
	    }
	}
	request.mCurrent.put("AJAX_UTIL_RESPONSE", result);
    }
}
