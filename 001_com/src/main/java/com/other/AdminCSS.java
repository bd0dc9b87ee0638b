package com.other;

import java.util.Hashtable;

/**
 *   Updates the Additional CSS.
 */
public class AdminCSS implements Action {
	public void process (Request request) {
      if (request.mLongTerm.get("ADMIN") == null) {
         request.mCurrent.put("page", "com.other.error");
         request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }
      AdminMenu.buildBreadcrumbs(request);

      // Reset to the default CSS when clearing.
      if (request.mCurrent.get("clear") != null)
      	ContextManager.getBugManager(request).addAdditionalCSSDefaults(false);

   	ConfigInfo config = ContextManager.getConfigInfo(request);
      Hashtable properties = config.getHashtable(ConfigInfo.ADDITIONAL_CSS );

   	String newVal = (String)request.mCurrent.get("css");
   	// An empty submission changes nothing. Clearing is done only through the clear button.
   	if ((request.mCurrent.get("submit") != null) && (newVal != null) && (newVal.length() > 0)) {
   	   request.mCurrent.put("resultString", "<SUB sAdditionalCSSUpdated><BR><BR>");
      	saveCss(newVal, properties, config.mContextId);
   	}
    // Commas are decoded for the text box.
    request.mCurrent.put("cssValue", com.other.RegexUtil.replaceAll(properties.get("css") + "", "<SUB COMMA>", ","));
	}

	/** Saves the CSS to the configuration and to all current sessions.
	 */
   public static void saveCss(String val, Hashtable properties, int contextId) {
      storeCss(val, properties, false, contextId); 
   }

	/** Saves the CSS to the configuration.
	 * @param leaveCssAlone - if we should not write the val to current CSS sessions.
	 */
   public static void storeCss(String val, Hashtable properties, boolean leaveCssAlone, int contextId) {
   	// CRLF is replaced first so it becomes one token, not two. For example, "a\r\nb" gives "a<SUB
   	// NL>b".
   	val = com.other.RegexUtil.replaceAll(val, "\r\n", "<SUB NL>");
   	val = com.other.RegexUtil.replaceAll(val, "\r", "<SUB NL>");
   	val = com.other.RegexUtil.replaceAll(val, "\n", "<SUB NL>");
   	// Commas are stored as <SUB COMMA>. wrapAsStyleBlock and the text box turn them back into
   	// commas.
   	val = com.other.RegexUtil.replaceAll(val, ",", "<SUB COMMA>");

   	properties.put("css", val);
   	try {
   	   ContextManager.getConfigInfo(contextId).updateHashtable(ConfigInfo.ADDITIONAL_CSS, properties);
   	   // With leaveCssAlone set, only the configuration is written and open sessions keep their
   	   // CSS.
   	   if (! leaveCssAlone)
   	      SessionTable.setInAllSessions("ADDITIONAL_CSS", wrapAsStyleBlock(val), contextId);
   	} catch (Exception e) {
      	ExceptionHandler.handleException(e);
      }
   }

	/** Wraps the given stored CSS value in a <style> block for HTML headers.
	 */
   public static String wrapAsStyleBlock(String val) {
   	val = com.other.RegexUtil.replaceAll(val, "<SUB COMMA>", ",");
   	// Only commas are decoded here. Newlines stay as <SUB NL> tokens, the same form used for the
   	// tag's own line breaks.
   	return "<SUB NL><style type=\"text/css\"><SUB NL>" + val + "<SUB NL></style>";
   }
}
