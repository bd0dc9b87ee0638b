/*
 * Plain holder of package-visible fields with defaults. The fields cover mail-processing flags, a
 * target bug, body and subject buffers, attachments, a field map, workflow and manager references,
 * and a counter; the class has no behaviour of its own.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MailSettings {

	  boolean sendNotifications = false;
	  boolean replyRequested = false;
	  boolean stripSignature = false;
	  boolean caseSensitive = false;
	  boolean fieldsChanged = false;
	  BugStruct bug = null;
	  /**
	   * Both buffers start empty rather than null, so they can be appended to without checks.
	   */
	  StringBuffer bodyBuffer = new StringBuffer("");
	  StringBuffer subjectBuffer = new StringBuffer("");
	  Properties properties = null;
	  ConfigInfo configInfo = null;
	  String subjectField = "title";
	  String idPrefix = "FO-";
	  String defaultValue = "";
	  Vector attachments = new Vector();
	  Hashtable fieldMap = null;
	  WorkflowStruct workflow = null;
	  BugManager bugManager = null;
	  boolean forceCreate = false;
	  boolean skipHeaders = false;
	  int count = 0;
	  
}
