/*
 * Holds one workflow rule and reads and writes it as a line-per-setting text format. A rule has
 * filters that decide which edits it matches, user and group restrictions, requirement filters,
 * field defaults, automatic field changes, per-field control and mandatory settings, triggers, and
 * an optional step that creates a follow-on item. matchNewEntryWf tests the configured rules
 * against an edit and merges every match, through buildWf, into one cloned rule. validateWorkflow
 * is then called on that merged rule: it checks restrictions and requirements, applies
 * auto-changes through checkAutoChange and setAutoVal, runs triggers and may create a new item.
 * The CSV lookup table is cached in the instance and reloaded whenever the file's modification
 * time moves past the last load.
 */
package com.other;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.d.tokenizer.CsvReader;

import ognl.Ognl;

/**
 * Most fields are public because buildWf walks them by reflection. Any public field added here is
 * therefore merged automatically, according to its type.
 */
public class WorkflowStruct implements Cloneable {
	/**
	 * Static, so one switch covers every rule; when it is true, wfDebug(msg) forwards trace text
	 * to ExceptionHandler.addMessage.
	 */
	public static boolean wfDebug = false;
	/**
	 * Stays -1 until decoded; buildWf resets it to -1 on merged results so they cannot pass for a
	 * stored rule.
	 */
	public long wfId = -1;
	/**
	 * Passed to every nested filter created during decoding, and used to look up this context's
	 * BugManager and ConfigInfo.
	 */
	public int mContextId = -1;
	public String wfName = null;
	public String wfDescription = "";
	/**
	 * When a matching rule has this false, matchNewEntryWf stops and returns what it has merged so
	 * far.
	 */
	public boolean wfKeepBuilding = false;
	/**
	 * When the incoming rule has this set, buildWf replaces the accumulated values with copies of
	 * its non-null fields instead of combining them.
	 */
	public boolean wfReplaceAll = false;
	/**
	 * Either this flag or the next one makes matchNewEntryWf skip the rule entirely.
	 */
	public boolean wfDisabled = false;	
	public boolean wfDisabledAllowForEventOrTrigger = false;	
	/**
	 * These four flags choose the kinds of edit the rule is tested against: ordinary changes, new
	 * entries, clones and notification population.
	 */
	public boolean wfNormalChange = true;
	public boolean wfNewEntry = false;
	public boolean wfCloneEntry = false;
	public boolean wfNotification = false;
	/**
	 * Must be non-null for the rule to match at all; it is tested against the edited item.
	 */
	public WorkflowFilterStruct wfDef = null;
	/**
	 * Optional extra filter tested against cbug, the other item passed in; when it fails, the rule
	 * is skipped.
	 */
	public WorkflowFilterStruct wfPreDef = null;
	/**
	 * Checked by validateWorkflow: the pre filter against cbug and the post filter against the
	 * edited item.
	 */
	public WorkflowFilterStruct wfPreRequirement = null;
	public WorkflowFilterStruct wfPostRequirement = null;
	/**
	 * Plain login names and group names. passRestrictions checks the deny lists before the access
	 * lists.
	 */
	public Vector wfAccess = null;
	public Vector wfDeny = null;
	public Vector wfAccessGroup = null;
	public Vector wfDenyGroup = null;
	/**
	 * May contain <SUB ...> tags; toActionString substitutes them against an item's fields when it
	 * is given one.
	 */
	public String wfNotify = null;
	public String wfSystemTrigger = null;
	public String wfCustomTrigger = null;
	/**
	 * Keys are field numbers as strings; numbers of 100 and above address user field (number -
	 * 100).
	 */
	public Hashtable wfDefaults = null;
	/**
	 * Keys have the form "<name>-<fieldNumber>", for example "auto-105", plus the special
	 * "autoAnyKey"/"autoAnyValue" pair that holds an OGNL expression.
	 */
	public Hashtable wfAutoChange = null;
	public boolean wfAutoChangeAsSeparateEntry = false;
	/**
	 * When false, checkAutoChange first applies the maps stored in wfAutoChangeList by earlier
	 * merges, then this rule's own map.
	 */
	public boolean wfAutoChangeOverridePriorOgnl = true; 
	/**
	 * Filled only by buildWf, with a snapshot of the accumulated auto-change map taken before each
	 * merge.
	 */
	public Vector wfAutoChangeList = null;
	
	/**
	 * "newItem" and "createMe" are the values acted on by validateWorkflow and toActionString.
	 */
	public String wfActionType = null;
	/**
	 * Parsed as "<number>:<rule name>"; the number selects the BugManager through
	 * ContextManager.getBugManager, and the name selects the rule to run.
	 */
	public String wfActionNewItemWorkflow = null;
	/**
	 * Written and read as the wfActionNewItemLimit line; defaults to 1.
	 */
	public int wfActionNewItemLimit = 1;
	
	/**
	 * Resolved through BugManager.getUploadFile; each line of the CSV gives a key and a value.
	 */
	public String wfFieldLookupFilename = null;
	/**
	 * Maps lowercased first-column values to second-column values; built lazily by
	 * getLookupFromCSV.
	 */
	public Hashtable wfFieldLookup = null;
	/**
	 * File modification time at the last load; -1 forces the first load.
	 */
	public long wfFieldLookupLastUpdated = -1;
	/**
	 * Field numbers above 100 refer to user field (number - 100); other numbers refer to built-in
	 * columns.
	 */
	public int wfFieldLookupInputField = -1;
	public int wfFieldLookupOutputField = -1;
	
	public FilterStruct wfFlow = null;
	/**
	 * Keys are "section-<name>" for section visibility or "<name>-<fieldNumber>" for field
	 * permission; toControlString decodes both forms.
	 */
	public Hashtable wfControl = null;
	/**
	 * Values "0", "1" and "2" are shown as N, Y and A by toControlString.
	 */
	public Hashtable wfMandatory = null;

	public WorkflowStruct(int contextId) {
		mContextId = contextId;
	}

	/**
	 * The nested filters and the flow are copied through their own clone methods, and the Vectors
	 * and Hashtables through their standard clone. That copies the containers but shares their
	 * elements, so a copy can add or remove entries without touching the source rule.
	 */
	public Object clone() throws CloneNotSupportedException {
        WorkflowStruct fs = (WorkflowStruct) super.clone();

        // deep copy of the nested members
        if (wfDef != null)
            fs.wfDef = (WorkflowFilterStruct) wfDef.clone();
        if (wfPreDef != null)
            fs.wfPreDef = (WorkflowFilterStruct) wfPreDef.clone();
        if (wfPreRequirement != null)
            fs.wfPreRequirement = (WorkflowFilterStruct) wfPreRequirement.clone();
        if (wfPostRequirement != null)
            fs.wfPostRequirement = (WorkflowFilterStruct) wfPostRequirement.clone();

        if (wfAccess != null)
            fs.wfAccess = (Vector)wfAccess.clone();
        if (wfDeny != null)
            fs.wfDeny = (Vector)wfDeny.clone();
        if (wfAccessGroup != null)
            fs.wfAccessGroup = (Vector)wfAccessGroup.clone();
        if (wfDenyGroup != null)
            fs.wfDenyGroup = (Vector)wfDenyGroup.clone();
       
        if (wfDefaults != null)
            fs.wfDefaults = (Hashtable)wfDefaults.clone();
        
        if (wfAutoChange != null)
            fs.wfAutoChange = (Hashtable)wfAutoChange.clone();
        
        if (wfFlow != null)
            fs.wfFlow = (FilterStruct) wfFlow.clone();
        if (wfControl != null)
            fs.wfControl = (Hashtable)wfControl.clone();
        if (wfMandatory != null)
            fs.wfMandatory = (Hashtable)wfMandatory.clone();
       
        return fs;
    }
	
	/**
	 * Reads "name:value" lines until the stream ends. For a nested filter header, the same reader
	 * is handed to decodeFltInfo, so the filter consumes the lines that follow before this loop
	 * resumes. Any exception ends decoding through ExceptionHandler, and fields read before it
	 * keep their values.
	 */
	public void decodeWfInfo(BufferedReader bR) throws IOException {
		try {
			String line;
			// Set before reading, so a decoded rule with no wfAutoChangeAsSeparateEntry line gets
			// true, while a rule built with the constructor keeps false.
			wfAutoChangeAsSeparateEntry = true; //default for decoded rules
			while ((line = bR.readLine()) != null) {
				// Blank lines are skipped, so line spacing in the stored text does not matter.
				if (line.trim().length() == 0) continue;
				// Text after the first colon. With no colon, indexOf gives -1 and endVal is the
				// whole line.
				String endVal = line.substring(line.indexOf(':') + 1);
				// Every substring offset below equals the length of its prefix; for example
				// "wfReplaceAll:" is 13 characters, so substring(13) is the value. Prefixes such
				// as "wfAccess:" and "wfAccessGroup:" cannot shadow each other, because the colon
				// differs from the next letter.
				if (line.startsWith("wfId:"))
					wfId = Integer.parseInt(line.substring(5));
				else if (line.startsWith("wfName:"))
					wfName = line.substring(7);
				else if (line.startsWith("wfKeepBuilding:"))
					wfKeepBuilding = Boolean.valueOf(line.substring(15)).booleanValue();
				else if (line.startsWith("wfReplaceAll:"))
					wfReplaceAll = Boolean.valueOf(line.substring(13)).booleanValue();
				else if (line.startsWith("wfDisabled:"))
					wfDisabled = Boolean.valueOf(line.substring(11)).booleanValue();
				else if (line.startsWith("wfDisabledAllowForEventOrTrigger:"))
					wfDisabledAllowForEventOrTrigger = Boolean.valueOf(line.substring(33)).booleanValue();
				else if (line.startsWith("wfDescription:"))
					wfDescription = BugFileHelper.readVarString(bR, line, "wfDescription:".length(), null);
				else if (line.startsWith("wfNormalChange:")) 
					wfNormalChange = Boolean.valueOf(line.substring(15)).booleanValue();					
				else if (line.startsWith("wfNewEntry:")) 
					wfNewEntry = Boolean.valueOf(line.substring(11)).booleanValue();
				else if (line.startsWith("wfCloneEntry:")) 
					wfCloneEntry = Boolean.valueOf(line.substring(13)).booleanValue();					
				else if (line.startsWith("wfNotification:")) 
					wfNotification = Boolean.valueOf(line.substring(15)).booleanValue();
				else if (line.startsWith("wfNewEntryOnly:")) {
					// wfNewEntryOnly: match new entries only, not normal changes
					wfNormalChange = false;
					// This single header sets two flags, so the rule matches new entries and not
					// normal changes; encodeWfInfo writes the two flags separately instead.
					wfNewEntry = true;
				}	
				else if (line.startsWith("wfDefinition:")) {
					wfDef = new WorkflowFilterStruct(mContextId, false);
					wfDef.decodeFltInfo(bR);
			    	// Gives the definition filter a link back to the rule that owns it.
			    	wfDef.mWf = this;
				}
				else if (line.startsWith("wfPreDef:")) {
					wfPreDef = new WorkflowFilterStruct(mContextId, false);
					wfPreDef.decodeFltInfo(bR);
				}
				else if (line.startsWith("wfAccess:")) {
					if (wfAccess == null)
						wfAccess = new Vector();
					// Repeated lines build up the list in file order; duplicates are kept.
					wfAccess.addElement(endVal);
				}
				else if (line.startsWith("wfAccessGroup:")) {
					if (wfAccessGroup == null)
						wfAccessGroup = new Vector();
					wfAccessGroup.addElement(endVal);
				}
				else if (line.startsWith("wfDeny:")) {
					if (wfDeny == null)
						wfDeny = new Vector();
					wfDeny.addElement(endVal);
				}
				else if (line.startsWith("wfDenyGroup:")) {
					if (wfDenyGroup == null)
						wfDenyGroup = new Vector();
					wfDenyGroup.addElement(endVal);
				}
				else if (line.startsWith("wfPreRequirement:")) {
					wfPreRequirement = new WorkflowFilterStruct(mContextId, false);
					wfPreRequirement.decodeFltInfo(bR);
				}
				else if (line.startsWith("wfRequirement:") || line.startsWith("wfPostRequirement:")) {
					// Both header spellings decode into the post requirement; encodeWfInfo writes
					// only "wfPostRequirement:".
					wfPostRequirement = new WorkflowFilterStruct(mContextId, false);
					wfPostRequirement.decodeFltInfo(bR);
				}
				else if (line.startsWith("wfNotify:"))
					wfNotify = endVal;
				else if (line.startsWith("wfSystemTrigger:")) {
					// Only the first trigger line is kept; later ones are ignored.
					if (wfSystemTrigger == null)
						wfSystemTrigger = new String(endVal);
				}
				else if (line.startsWith("wfCustomTrigger")) {
					// Checked without a colon, so any line beginning with this word matches;
					// endVal still holds only the text after the colon.
					if (wfCustomTrigger == null)
						wfCustomTrigger = new String(endVal);
				}
				else if (line.startsWith("wfFieldLookupFilename")) {
					wfFieldLookupFilename = new String(endVal);
				}
				else if (line.startsWith("wfFieldLookupInputField")) {
					// A non-numeric value throws here and ends decoding through the outer catch.
					wfFieldLookupInputField = Integer.parseInt(new String(endVal));
				}
				else if (line.startsWith("wfFieldLookupOutputField")) {
					wfFieldLookupOutputField = Integer.parseInt(new String(endVal));
				}
				else if (line.startsWith("wfDefault:")) {
					if (wfDefaults == null)
						wfDefaults = new Hashtable();
					// Splits at the first '=', so "wfDefault:105=abc" stores "abc" under "105". A
					// line with no '=' makes substring(0, -1) throw, which ends decoding.
					int equalspos = endVal.indexOf('=');
					String key = endVal.substring (0, equalspos);
					String val = endVal.substring (equalspos + 1);
					wfDefaults.put (key, val);						
				}
				else if (line.startsWith("wfAutoChange:")) {
					if (wfAutoChange == null)
						wfAutoChange = new Hashtable();
					// Same split: "wfAutoChange:auto-105=x" stores "x" under "auto-105". A later
					// line with the same key overwrites the earlier value.
					int equalspos = endVal.indexOf('=');
					String key = endVal.substring (0, equalspos);
					String val = endVal.substring (equalspos + 1);
					wfAutoChange.put (key, val);						
				}
				else if (line.startsWith("wfAutoChangeAsSeparateEntry:")) {
					// 28 is the length of "wfAutoChangeAsSeparateEntry:".
					wfAutoChangeAsSeparateEntry = Boolean.valueOf(line.substring(28)).booleanValue();						
				}
				else if (line.startsWith("wfAutoChangeOverridePriorOgnl:")) {
					// 30 is the length of "wfAutoChangeOverridePriorOgnl:".
					wfAutoChangeOverridePriorOgnl = Boolean.valueOf(line.substring(30)).booleanValue();						
				}
				else if (line.startsWith("wfFlow:")) {
					wfFlow = new FilterStruct(mContextId, false);
					wfFlow.decodeFltInfo(bR);					
				}
				else if (line.startsWith("wfControl:")) {
					if (wfControl == null)
						wfControl = new Hashtable();
					int equalspos = endVal.indexOf('=');
					String key = endVal.substring (0, equalspos);
					String val = endVal.substring (equalspos + 1);
					wfControl.put (key, val);						
				}
				else if (line.startsWith("wfMandatory:")) {
					if (wfMandatory == null)
						wfMandatory = new Hashtable();
					int equalspos = endVal.indexOf('=');
					String key = endVal.substring (0, equalspos);
					String val = endVal.substring (equalspos + 1);
					wfMandatory.put (key, val);						
				}
				else if (line.startsWith("wfActionType:")) {
					wfActionType = endVal;
				}
				else if (line.startsWith("wfActionNewItemWorkflow:")) {
					wfActionNewItemWorkflow = endVal;
				}
				else if (line.startsWith("wfActionNewItemLimit:")) {
					// 21 is the length of "wfActionNewItemLimit:".
					wfActionNewItemLimit = Integer.parseInt(line.substring(21));
				} else {
					// Unknown lines are reported on standard output and skipped; decoding
					// continues.
					System.out.println("Un-recognized Wf header: [" + line + "]");
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Produces the format decodeWfInfo reads, one CRLF-terminated line per setting. Boolean flags
	 * that default to false are written only when true. Nested filters are written between a
	 * "<header>:start" line and a BREAK line, and their bodies come from encodeFltInfo.
	 */
	public String encodeWfInfo() {
		StringBuffer encodeString = new StringBuffer();

		// wfId and wfName are always written, so a null name is stored as the text "null".
		encodeString.append("wfId:" + wfId + "\r\n");
		encodeString.append("wfName:" + wfName + "\r\n");
		if (wfKeepBuilding)
			encodeString.append("wfKeepBuilding:" + wfKeepBuilding + "\r\n");
		if (wfReplaceAll)
			encodeString.append("wfReplaceAll:" + wfReplaceAll + "\r\n");
		if (wfDisabled)
			encodeString.append("wfDisabled:" + wfDisabled + "\r\n");
		if(wfDisabledAllowForEventOrTrigger)
			encodeString.append("wfDisabledAllowForEventOrTrigger:" + wfDisabledAllowForEventOrTrigger + "\r\n");
		// Written as its length followed by the raw text, so BugFileHelper.readVarString can read
		// a description that spans several lines.
		encodeString.append("wfDescription:" + wfDescription.length() + "\r\n" + wfDescription + "\r\n");
		encodeString.append("wfNormalChange:" + wfNormalChange + "\r\n");
		encodeString.append("wfNewEntry:" + wfNewEntry + "\r\n");
		encodeString.append("wfCloneEntry:" + wfCloneEntry + "\r\n");
		encodeString.append("wfNotification:" + wfNotification + "\r\n");
		
		if (wfActionType != null)
			encodeString.append("wfActionType:" + wfActionType + "\r\n");
		if (wfActionNewItemWorkflow != null)
			encodeString.append("wfActionNewItemWorkflow:" + wfActionNewItemWorkflow + "\r\n");

		// Decoding the "wfDefinition:start" header hands the reader to decodeFltInfo, which reads
		// the body written by encodeFltInfo.
		if (wfDef != null) {
			encodeString.append("wfDefinition:start\r\n");
			encodeString.append(wfDef.encodeFltInfo());
			encodeString.append("<-- BREAK -- definition ends -->\r\n");
		}
		if (wfPreDef != null) {
			encodeString.append("wfPreDef:start\r\n");
			encodeString.append(wfPreDef.encodeFltInfo());
			encodeString.append("<-- BREAK -- predef ends -->\r\n");
		}
		if (wfAccess != null) {
			for (Enumeration e = wfAccess.elements() ; e.hasMoreElements() ;) {
				encodeString.append("wfAccess:" + (String)e.nextElement() + "\r\n");
			}
		}
		if (wfAccessGroup != null) {
			for (Enumeration e = wfAccessGroup.elements() ; e.hasMoreElements() ;) {
				encodeString.append("wfAccessGroup:" + (String)e.nextElement() + "\r\n");
			}
		}		
		if (wfDeny != null) {
			for (Enumeration e = wfDeny.elements() ; e.hasMoreElements() ;) {
				encodeString.append("wfDeny:" + (String)e.nextElement() + "\r\n");
			}
		}
		if (wfDenyGroup != null) {
			for (Enumeration e = wfDenyGroup.elements() ; e.hasMoreElements() ;) {
				encodeString.append("wfDenyGroup:" + (String)e.nextElement() + "\r\n");
			}
		}
		if (wfPreRequirement != null) {
			encodeString.append("wfPreRequirement:start\r\n");
			encodeString.append(wfPreRequirement.encodeFltInfo());
			encodeString.append("<-- BREAK -- Pre Requirement ends -->\r\n");
		}		
		if (wfPostRequirement != null) {
			encodeString.append("wfPostRequirement:start\r\n");
			encodeString.append(wfPostRequirement.encodeFltInfo());
			encodeString.append("<-- BREAK -- Post Requirement ends -->\r\n");
		}
		if (wfNotify != null)
			encodeString.append("wfNotify:" + wfNotify + "\r\n");
		if (wfSystemTrigger != null)
			encodeString.append("wfSystemTrigger:" + wfSystemTrigger + "\r\n");
		if (wfCustomTrigger != null)
			encodeString.append("wfCustomTrigger:" + wfCustomTrigger + "\r\n");
		// The two field numbers are written only together with the file name, and always after it.
		if (wfFieldLookupFilename != null) {
			encodeString.append("wfFieldLookupFilename:" + wfFieldLookupFilename + "\r\n");
            encodeString.append("wfFieldLookupInputField:" + wfFieldLookupInputField + "\r\n");
			encodeString.append("wfFieldLookupOutputField:" + wfFieldLookupOutputField + "\r\n");
		}
		if (wfDefaults != null) {
			// Hashtable enumeration order is unspecified, so these lines can come out in any
			// order; decoding puts them back into a Hashtable, so the order does not matter.
			for (Enumeration e = wfDefaults.keys() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();
				encodeString.append("wfDefault:" + key + "=" + wfDefaults.get(key) + "\r\n");
			}
		}
		if (wfAutoChange != null) {
			for (Enumeration e = wfAutoChange.keys() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();
				encodeString.append("wfAutoChange:" + key + "=" + wfAutoChange.get(key) + "\r\n");
			}
		}
		// Always written, so a decoded rule gets this explicit value rather than the true default
		// set at the start of decodeWfInfo.
		encodeString.append("wfAutoChangeAsSeparateEntry:" + wfAutoChangeAsSeparateEntry + "\r\n");
		encodeString.append("wfAutoChangeOverridePriorOgnl:" + wfAutoChangeOverridePriorOgnl + "\r\n");		
		
		if (wfFlow != null) {
			encodeString.append("wfFlow:start\r\n");
			encodeString.append(wfFlow.encodeFltInfo());
			encodeString.append("<-- BREAK -- Flow ends -->\r\n");
		}
		if (wfControl != null) {
			for (Enumeration e = wfControl.keys() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();
				encodeString.append("wfControl:" + key + "=" + wfControl.get(key) + "\r\n");
			}
		}
		if (wfMandatory != null) {
			for (Enumeration e = wfMandatory.keys() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();
				encodeString.append("wfMandatory:" + key + "=" + wfMandatory.get(key) + "\r\n");
			}
		}		
		encodeString.append("wfActionNewItemLimit:" + wfActionNewItemLimit + "\r\n");
		
		return encodeString.toString();
	}

	/**
	 * Lists the kinds of change as <SUB ...> tags, which are substituted later, followed by the
	 * definition filter's text. Items are separated by ", " only when both sides are non-empty.
	 */
	public String toDefString(UserProfile mUserProfile) {
		StringBuffer returnStrBuffer = new StringBuffer();
		if (wfNormalChange) 
			returnStrBuffer.append("<SUB sWfNormalChange>");			
		if (wfNewEntry) {
			if (returnStrBuffer.length() > 0)
				returnStrBuffer.append(", ");
	    	returnStrBuffer.append("<SUB sWfNewEntry>");}
		if (wfCloneEntry) {
			if (returnStrBuffer.length() > 0)
				returnStrBuffer.append(", ");
	    	returnStrBuffer.append("<SUB sWfCloneEntry>");}			
		// A rule with no definition shows this notice instead, and matchNewEntryWf never matches
		// it.
		if (wfDef == null)
			returnStrBuffer.append("Definition was cleared improperly before.  Please clear again for this rule to work!");
		else {
			String bugString = wfDef.toString(mUserProfile);
			if (returnStrBuffer.length() > 0 && bugString.length() > 0)
				returnStrBuffer.append(", ");
			returnStrBuffer.append(bugString);
		}
		return returnStrBuffer.toString();
	}

	/**
	 * Returns the pre-definition filter's text, or an empty string when there is none.
	 */
	public String toPreDefString(UserProfile mUserProfile) {
		StringBuffer returnStrBuffer = new StringBuffer();
		if (wfPreDef != null) {
			String bugString = wfPreDef.toString(mUserProfile);
			if (returnStrBuffer.length() > 0 && bugString.length() > 0)
				returnStrBuffer.append(", ");
			returnStrBuffer.append(bugString);
		}
		return returnStrBuffer.toString();
	}
	
	/**
	 * Uses Vector.toString for each list, so two access names appear as "Access = [u1, u2]". Empty
	 * lists are left out.
	 */
	public String toRestrictionString(UserProfile mUserProfile) {
		StringBuffer sb = new StringBuffer();
		if (wfAccess != null && wfAccess.size() > 0)
			sb.append("Access = " + wfAccess);
		if (wfAccessGroup != null && wfAccessGroup.size() > 0) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("AccessGroup = " + wfAccessGroup);
		}
		if (wfDeny != null && wfDeny.size() > 0) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("Deny = " + wfDeny);
		}
		if (wfDenyGroup != null && wfDenyGroup.size() > 0) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("DenyGroup = " + wfDenyGroup);
		}	
		return sb.toString();
	}

	public String toPreRequirementString(UserProfile mUserProfile) {
		StringBuffer sb = new StringBuffer();
		if (wfPreRequirement != null)
			sb.append(wfPreRequirement.toString(mUserProfile));
		return sb.toString();
	}

	public String toPostRequirementString(UserProfile mUserProfile) {
		StringBuffer sb = new StringBuffer();
		if (wfPostRequirement != null)
			sb.append(wfPostRequirement.toString(mUserProfile));
		return sb.toString();
	}
	
	/**
	 * Display form with values and flags included, and with no item to substitute notify tags
	 * against.
	 */
	public String toActionString(Request request) {
		return toActionString(false, request, null, null);
	}

	/**
	 * Builds a one-line summary of the rule's actions. With editString true, auto-change values
	 * and the SeparateEntry/OverridePriorOGNL flags are left out, leaving only field names. With
	 * relaventBug given, <SUB tags in wfNotify are resolved against that item's fields under the
	 * "bs." prefix, and that part is not HTML-escaped.
	 */
	public String toActionString(boolean editString, Request request, BugStruct relaventBug, UserProfile mUserProfile) {
		StringBuffer sb = new StringBuffer();
		int autoCount = 0;
		if (wfNotify != null && wfNotify.length() > 0) {
			if (relaventBug == null) 
				sb.append(AdminLanguage.escapeHtml2("Notify = [" + BugStruct.notifyListWithTags(mContextId, wfNotify, ", ") + "]"));
			else {
				String tempVal = wfNotify; 
				if (wfNotify.indexOf("<SUB") != -1) {
					Request tempRequest = new Request();
					// The temporary request needs the item's context so that the substitution
					// resolves fields for the right context.
					tempRequest.mLongTerm.put("CONTEXT", new Integer(relaventBug.mContextId));
					if (relaventBug != null) {
						HttpHandler.populateObject(tempRequest.mCurrent, "bs.", relaventBug, mUserProfile);
					}
					tempVal = HttpHandler.subst(tempVal, tempRequest, null);
				}
				sb.append("Notify = [" + BugStruct.notifyListWithTags(mContextId, tempVal, ", ") + "]");				
			}
		}
		if (wfSystemTrigger != null && wfSystemTrigger.length() > 0)
			sb.append(AdminLanguage.escapeHtml2("System Trigger = [" + wfSystemTrigger + "]"));
		if (wfCustomTrigger != null && wfCustomTrigger.length() > 0)
			sb.append(AdminLanguage.escapeHtml2("Custom Trigger = [" + wfCustomTrigger + "]"));
		if ((wfFieldLookupFilename != null) && (wfFieldLookupFilename.length() > 0)){
			// Besides testing that the file exists, getLookupFromCSV loads or refreshes
			// wfFieldLookup as a side effect.
			if (getLookupFromCSV() == false){
				sb.append(AdminLanguage.escapeHtml2("CSV Lookup = [Warning! " + wfFieldLookupFilename + " does not exist!]"));
			} else {
				BugManager mgr = ContextManager.getBugManager(mContextId);
			    try {
			    	// For example, 107 names user field 7; a built-in number uses its title from
			    	// mTitleTable, after tag substitution. Any failure here is swallowed, so the
			    	// lookup entry is simply left out of the summary.
			    	String inField = wfFieldLookupInputField > 100 ? mgr.getField(wfFieldLookupInputField-100).mName : HttpHandler.subst((String) MainMenu.mTitleTable.get(new Integer(wfFieldLookupInputField)), request, null);
			    	String outField = wfFieldLookupOutputField > 100 ? mgr.getField(wfFieldLookupOutputField-100).mName : HttpHandler.subst((String) MainMenu.mTitleTable.get(new Integer(wfFieldLookupOutputField)), request, null);
			    	sb.append(AdminLanguage.escapeHtml2("CSV Lookup = [" + inField + " - " + outField + "]"));
			    } catch (Exception nfe){}
			}
		}
		BugManager bugMgr = ContextManager.getBugManager(request); 
		// The action type adds its own text before the auto-change list.
		if ("newItem".equals(wfActionType)) {
			sb.append("AutoChange - " + 
					"Create New Item based on Workflow: " + wfActionNewItemWorkflow + " ");
		} else if ("createMe".equals(wfActionType)) {
			sb.append("AutoChange - " + 
					"Create New Item based on this rule ");
		}
		if (wfAutoChange != null && wfAutoChange.size() > 0) {
			if (sb.length() > 0) 
				sb.append(", ");
			sb.append("AutoChange [");
			if (editString == false) {
				if (wfAutoChangeAsSeparateEntry)
					sb.append("SeparateEntry, ");
				if (wfAutoChangeOverridePriorOgnl)
					sb.append("OverridePriorOGNL, ");
			}
			for (Enumeration e = wfAutoChange.keys() ; e.hasMoreElements() ;) {				
				String key = (String)e.nextElement();
				String val = (String)wfAutoChange.get(key);
				// Keys without a dash, such as autoAnyKey and autoAnyValue, are skipped here and
				// rendered after the loop.
				int dashPos = key.indexOf("-");
				if (dashPos < 0) continue;
				// "auto-105" yields 105, which is user field 5.
				int fieldNum = Integer.parseInt(key.substring(dashPos + 1));
				if (autoCount++ > 0)
					sb.append(", ");
				// Numbers below 100 are built-in columns named through mTitleTable. Values are
				// HTML-escaped and wrapped in FBTNOSUB so that later substitution leaves them
				// alone.
				if (fieldNum < 100) {
					Integer tModule = new Integer(fieldNum);
					sb.append(MainMenu.mTitleTable.get(tModule));
					if (editString == false)
						sb.append ("=<FBTNOSUB>" + ModifyBug.escapeHTML(val, null, mContextId, true) + "</FBTNOSUB>");
					continue;
				}
				// A user field that no longer exists shows nothing, but the separator before it
				// has already been added.
				UserField userField = bugMgr.getField(new Long(fieldNum - 100).intValue());
				if(userField != null){
					sb.append(userField.mName);
					if (editString == false)
						sb.append ("=<FBTNOSUB>" + ModifyBug.escapeHTML(val, null, mContextId, true) + "</FBTNOSUB>");				
				}
			}
			//the OGNL "any field" auto change is kept under the special autoAnyKey/autoAnyValue entries
			String specialAnyKey = (String)wfAutoChange.get("autoAnyKey");
			String specialAnyValue = (String)wfAutoChange.get("autoAnyValue");
			if (specialAnyKey != null && specialAnyKey.length() > 0) {  
				if (autoCount++ > 0)
					sb.append(", ");
			    // Unlike the map keys, autoAnyKey holds a bare field number with no dash.
			    int fieldNum = Integer.parseInt(specialAnyKey);
			    if (fieldNum < 100) {
					Integer tModule = new Integer(fieldNum);
					sb.append(MainMenu.mTitleTable.get(tModule));
				} else {
					UserField userField = bugMgr.getField(new Long(fieldNum - 100).intValue());
					if(userField != null)
						sb.append(userField.mName);
				}
				if (editString == false)
					sb.append ("=<FBTNOSUB>" + ModifyBug.escapeHTML(specialAnyValue, null, mContextId, true) + "</FBTNOSUB>");	
			}
			sb.append("]");
		}		
		return sb.toString();
	}

	/**
	 * Returns the configured default for one field, shown in the form the input widget expects.
	 * Date fields (the two built-in date columns and user fields of type 5) are parsed as a
	 * RelativeDate, first from a number and then from text, and formatted with the user's input
	 * date format. If both parses fail, the raw string is kept. A non-empty "bs.<fieldName>" value
	 * already in the request always wins over the default.
	 */
	public static String getDefault(Request request, UserProfile mUserProfile, WorkflowStruct wf, Integer field) {
		String rtn = "";
		if (wf != null && wf.wfDefaults != null)
			rtn = (String)wf.wfDefaults.get(field.toString());
		// No rule, no defaults table, or no entry for this field all give an empty string.
		if (rtn == null)
			rtn = "";
		else if (rtn.length() > 0) {
			if (field.intValue() < 100) {
				if (field.equals(MainMenu.REQUESTEDDUEDATE) || field.equals(MainMenu.ACTUALCOMPLETIONDATE)) {
					RelativeDate relDate = null;
					try {
					relDate = new RelativeDate(Long.parseLong(rtn));
					} catch (Exception e) {
						try {
							relDate = new RelativeDate(rtn);
						} catch (Exception e2) {}
					}
					if (mUserProfile != null && relDate != null)						
						rtn = ModifyBug.getDateFormatInput(mUserProfile).format(relDate.getDate());
				}
			} else if (BugManager.getInstance(wf.mContextId).getField(field.intValue() - 100).mType == 5) {
					RelativeDate relDate = null;
					try {
					relDate = new RelativeDate(Long.parseLong(rtn));
					} catch (Exception e) {
						try {
							relDate = new RelativeDate(rtn);
						} catch (Exception e2) {}
					}
					if (mUserProfile != null && relDate != null)						
						rtn = ModifyBug.getDateFormatInput(mUserProfile).format(relDate.getDate());		
			}			
		}
		// Lets a value already submitted or populated in the request take priority over the rule's
		// default.
		if (request.getAttribute("bs." + MainMenu.mFieldNameTable.get(field)).length() > 0)
			return request.getAttribute("bs." + MainMenu.mFieldNameTable.get(field));
		else
			return rtn;
	}
	
	/**
	 * Default keys are bare field numbers, unlike auto-change keys, so they are parsed directly. A
	 * non-numeric key throws out of this method.
	 */
	public String toFieldDefaultsString(UserProfile mUserProfile) {
		BugManager bugMgr = ContextManager.getBugManager(mContextId);
		StringBuffer sb = new StringBuffer();
		int autoCount = 0;		
		if (wfDefaults != null && wfDefaults.size() > 0) {				
			sb.append("Field Defaults [");
			for (Enumeration e = wfDefaults.keys() ; e.hasMoreElements() ;) {				
				String key = (String)e.nextElement();
				String val = (String)wfDefaults.get(key);
				if (autoCount++ > 0)
					sb.append(", ");
				int fieldNum = Integer.parseInt(key);
				if (fieldNum < 100) {
					Integer tModule = new Integer(fieldNum);
					sb.append(MainMenu.mTitleTable.get(tModule) + "=" + val);
					continue;
				}
				UserField userField = bugMgr.getField(new Long(fieldNum - 100).intValue());
				if(userField != null){
					sb.append(userField.mName + "=" + val);
				}
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	public String toFlowString(UserProfile mUserProfile) {
		StringBuffer sb = new StringBuffer();		
		if (wfFlow != null) {
			sb.append(wfFlow.toString(mUserProfile));
		}
		return sb.toString();
	}

	/**
	 * Renders the control map and then the mandatory map. Control keys starting with "section"
	 * name a section, resolved through the FIELDORDER table except HISTORY, and their values map
	 * to Open/Closed/Hidden. Other keys name a field, and their values map to R/W, RO, H or AC. A
	 * value that matches none of these is shown as it is.
	 */
	public String toControlString(UserProfile mUserProfile) {	
		BugManager bugMgr = ContextManager.getBugManager(mContextId);
		StringBuffer sb = new StringBuffer();
		int autoCount = 0;				
		if (wfControl != null && wfControl.size() > 0) {
			sb.append("Control [");
			for (Enumeration e = wfControl.keys() ; e.hasMoreElements() ;) {				
				String key = (String)e.nextElement();
				String val = (String)wfControl.get(key);
				if (autoCount++ > 0)
					sb.append(", ");
				int dashPos = key.indexOf("-");
				// The text after the first dash; for a key with no dash, indexOf gives -1 and the
				// whole key is used.
				String tKey = key.substring(dashPos + 1);				
				if (key.startsWith("section")) {
					if (val.equals(AdminWorkflowControl.openStatusValue))
						val = "Open";
					else if (val.equals(AdminWorkflowControl.closedStatusValue))
						val = "Closed";
					else if (val.equals(AdminWorkflowControl.hiddenStatusValue))
						val = "Hidden";
					Hashtable<String, String>fieldOrder = ConfigInfo.getInstance(mContextId).getHashtable(ConfigInfo.FIELDORDER);
					String secName = tKey;
					if (!tKey.equals("HISTORY"))
						secName = fieldOrder.get(tKey);
					sb.append(secName + "=" + val);					
				} else {
					if (val.equals(AdminWorkflowControl.readWriteValue))
						val = "R/W";
					else if (val.equals(AdminWorkflowControl.readOnlyValue))
						val = "RO";
					else if (val.equals(AdminWorkflowControl.hiddenPermissionValue))
						val = "H";
					else if (val.equals(AdminWorkflowControl.actionControlValue))
						val = "AC";					
					// A non-numeric field part throws out of the method.
					int fieldNum = Integer.parseInt(tKey);
					if (fieldNum < 100) {
						Integer tModule = new Integer(fieldNum);
						sb.append(MainMenu.mTitleTable.get(tModule) + "=" + val);
						continue;
					}
					UserField userField = bugMgr.getField(new Long(fieldNum - 100).intValue());
					if(userField != null){
						sb.append(userField.mName + "=" + val);
					}
				}
			}
			sb.append("]");
		}
      
		//mandatory
		int mandatCount = 0;
		
		if (wfMandatory != null && wfMandatory.size() > 0) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("Mandatory [");
			for (Enumeration e = wfMandatory.keys() ; e.hasMoreElements() ;) {				
				String key = (String)e.nextElement();
				String val = (String)wfMandatory.get(key);
				// Values other than "0", "1" and "2" are shown unchanged.
				if (val.equals("0"))
					val = "N";
				else if (val.equals("1"))
					val = "Y";
				else if (val.equals("2"))
					val = "A";				
				int dashPos = key.indexOf("-");				
				// "m-105" gives 105, shown under user field 5's name.
				int fieldNum = Integer.parseInt(key.substring(dashPos + 1));
				if (mandatCount++ > 0)
					sb.append(", ");
				if (fieldNum < 100) {
					Integer tModule = new Integer(fieldNum);
					sb.append(MainMenu.mTitleTable.get(tModule) + "=" + val);
					continue;
				}
				UserField userField = bugMgr.getField(new Long(fieldNum - 100).intValue());
				if(userField != null){
					sb.append(userField.mName + "=" + val);
				}
			}
			sb.append("]");
		}		
		return sb.toString();
	}


	/**
	 * Deny by login name first, then deny by group, where having no group list in the request also
	 * gives false. After that, when any access list is non-empty, the user passes only by being
	 * named in wfAccess or by sharing a group with wfAccessGroup. Empty lists count as absent, so
	 * a rule with none of the four lists passes everyone.
	 */
	public boolean passRestrictions(Request request, String userName, BugStruct bug) {
		boolean returnVal = true;
		if (wfDeny != null && wfDeny.size() > 0) {
			for (Enumeration e = wfDeny.elements() ; e.hasMoreElements() ;) {
				if (userName.equals((String)e.nextElement()))
					return false;			
			}
		}
		if (wfDenyGroup != null && wfDenyGroup.size() > 0) {
			// Groups come from the session's long-term "group" entry.
			Vector groups = (Vector)request.mLongTerm.get("group");
			if (groups == null) 
				return false;
			boolean permitted = true;
			for (Enumeration e = groups.elements() ; e.hasMoreElements() ;) {
				String group = (String)e.nextElement();
				if (wfDenyGroup.contains(group)) {
					permitted = false;
					break;}
			}
			if (permitted == false)
				return false;	
		}
		if ((wfAccess != null && wfAccess.size() > 0) || (wfAccessGroup != null && wfAccessGroup.size() > 0)) {
			// From here on, at least one access list is configured, so the default becomes
			// refusal.
			returnVal = false;
			if (wfAccess != null && wfAccess.size() > 0) {
				for (Enumeration e = wfAccess.elements() ; e.hasMoreElements() ;) {
					if (userName.equals((String)e.nextElement()))
						return true;			
				}
			}
			Vector groups = (Vector)request.mLongTerm.get("group");
			if (groups == null) {
				// a request made outside a session (mail intake) carries no groups: the user's own count
				UserProfile up = ContextManager.getBugManager(mContextId).getUserProfile(userName);
				if (up == null)
					return false;
				// Falls back to the stored profile's groups; an unknown user is refused.
				groups = up.getGroups();
			}
			for (Enumeration e = groups.elements() ; e.hasMoreElements() ;) {
				String group = (String)e.nextElement();
				if (wfAccessGroup != null && wfAccessGroup.contains(group)) {
					return true;}
			}
		}
		return returnVal;
	}

	/**
	 * A missing filter passes. validateWorkflow calls this only when an original item is
	 * available.
	 */
	public boolean passPreRequirements(Request request, BugStruct bug) {
		boolean returnVal = true;
		if (wfPreRequirement != null) {
			returnVal = wfPreRequirement.bugPass(bug, request); 
		}
		return returnVal;
	}
	
	/**
	 * A missing filter passes; otherwise the edited item must satisfy the post-requirement filter.
	 */
	public boolean passPostRequirements(Request request, BugStruct bug) {
		boolean returnVal = true;
		if (wfPostRequirement != null) {
			returnVal = wfPostRequirement.bugPass(bug, request);
		}
		return returnVal;
	}
	
	/**
	 * Writes one value into cbug and mirrors it into request.mCurrent, so that a later
	 * populateBugStruct from the request sees it. Returns false only when the field already holds
	 * an equal value, meaning nothing changed. Key 107, for example, updates user field 7 and the
	 * request entry "field7". In bulk mode, "check<n>" or "uf<n>" is also set to "on" so that the
	 * field is included.
	 */
	public boolean setAutoVal(Request request, BugStruct bug, BugStruct cbug, Integer key, String val) {	
		if (key.intValue() < 100) {
			String bsFieldName = (String)MainMenu.mFieldNameTable.get(key);
			try {
				// Built-in fields are public fields of the item, named through mFieldNameTable and
				// set by reflection.
				java.lang.reflect.Field field = cbug.getClass().getField(bsFieldName);
				Object tVal = field.get(cbug);
				
				// The equal-value shortcut is skipped when the rule creates an item from another
				// workflow, so the field is still pushed into the request.
				if (wfActionNewItemWorkflow == null && tVal != null && tVal.toString().equals(val)) return false;
				field.set(cbug, val);
			} catch (Exception e) {
			}
			request.mCurrent.put(bsFieldName, val);
			if (request.mCurrent.get("BULK") != null)
				request.mCurrent.put("check" + key.intValue(), "on");
			return true;
		}
		
		
		int ufNum = key.intValue() - 100;
		// The user-field map is updated only when the item passed as bug has one; the request
		// entry is written either way.
		if (bug.mUserFields != null) {
			Object tVal = cbug.mUserFields.get(new Integer(ufNum));
			if (tVal != null && tVal.toString().equals(val)) return false;
			cbug.mUserFields.put(new Integer(ufNum), val);
		}
		request.mCurrent.put("field" + ufNum, val);	
		if (request.mCurrent.get("BULK") != null)
			request.mCurrent.put("uf" + (key.intValue() - 100), "on");
		return true;
	}

	/**
	 * Applies auto-change maps to cbug and to the request, and returns true when any field
	 * changed. When wfAutoChangeOverridePriorOgnl is false, maps saved by earlier merges are
	 * applied before this rule's own map. Each value is tag-substituted against cbug's fields
	 * under prefix. The OGNL "any" pair is then evaluated against cbug. Finally, the CSV lookup
	 * may set the output field from the input field's value.
	 */
	public boolean checkAutoChange(Request request, BugStruct bug, BugStruct cbug, UserProfile mUserProfile, String prefix) {
			boolean returnVal = false;
			Request tRequest;	
			Object tUser = request.mLongTerm.get("login");
			Object oAssignTo = null;
			Vector workingList = null;				
			if (wfAutoChangeOverridePriorOgnl == false && wfAutoChangeList != null) 
				workingList = wfAutoChangeList;
			else
				workingList = new Vector();
	
			if (wfAutoChange != null && wfAutoChange.size() > 0)
				workingList.addElement(wfAutoChange);	
		
			for (int i = 0; i < workingList.size(); i++) {
				Hashtable autoChange = (Hashtable)workingList.elementAt(i);			
				tRequest = null;
				for (Enumeration e = autoChange.keys() ; e.hasMoreElements() ;) {				
					String key = (String)e.nextElement();
					String oVal = (String)autoChange.get(key);
					String val = oVal;
					
					// CURRENT_USER stands for the session login; the entry is skipped when no one
					// is logged in.
					if (oVal.equals("CURRENT_USER")) {
						if (tUser == null)
							continue;
						val = (String)tUser;
					}
						
					// The substitution request is built once per map, and lazily, so a map with no
					// entries costs nothing.
					if (tRequest == null) {
						tRequest = new Request();
						tRequest.mLongTerm.put("CONTEXT", new Integer(bug.mContextId));
						if (cbug != null)
						{
							HttpHandler.populateObject(tRequest.mCurrent, prefix, cbug, mUserProfile);
							// The description comes from the incoming request, because it is
							// edited text rather than a stored field.
							tRequest.mCurrent.put (prefix + "mDescription", request.getAttribute("mDescription"));
							// When the source item has no id yet under the "trigger." prefix, the
							// predicted id is placed in the request so that tags can show it. For
							// a project with unique ids, the next id is peeked without
							// incrementing and cbug.mId is restored to -1. Otherwise the id is the
							// project prefix followed by bugMgr.getBugId(). On any failure, both
							// values stay "-1".
							if("-1".equals(tRequest.mCurrent.get("trigger.mId")))
							{
								BugManager bugMgr = ContextManager.getBugManager(cbug.mContextId);
								Project proj = bugMgr.getProject(cbug.mProject);
								String temp = "-1";
								String temp2 = "-1";
								try
								{
									if(proj != null && proj.mUniqueId)	
									{
										cbug.mId = proj.getNextIdNoIncrement();
										temp2 = Project.getUniqueProjectId(cbug);
										temp = cbug.mId + "";
										cbug.mId = -1;
										
									}
									else
									{
										String prefix2 = (proj == null || proj.mPrefix == null) ? "" : proj.mPrefix;
										temp = prefix2 + bugMgr.getBugId();
										temp2 = temp;
									}
								}
								catch(Exception e3)
								{
									cbug.mId = -1;
								}
								tRequest.mCurrent.put(prefix + "mId", temp);
								tRequest.mCurrent.put(prefix + "mUniqueProjectId", temp2);
							}
						}					
						if (request.mLongTerm.get("login") != null)
							tRequest.mLongTerm.put("login", request.mLongTerm.get("login"));
					}				
					// Substitution runs before the key check, but keys without a dash, such as the
					// autoAny pair, are skipped just below.
					String tVal = HttpHandler.subst(val, tRequest, null);
												
					int dashPos = key.indexOf("-");
					if (dashPos < 0) continue;
					Integer fieldNum = new Integer(key.substring(dashPos + 1));
	
					// An empty item is created on demand, so setAutoVal always has a target.
					if (cbug == null)  //if not a cbug but someone updated the other fields...
						cbug = new BugStruct(bug.mContextId);
					// OR-ing keeps the result true once any field has changed.
					returnVal |= setAutoVal(request, bug, cbug, fieldNum, tVal);
				}
				try { 
				String specialAnyKey = (String)autoChange.get("autoAnyKey");
				String specialAnyValue = (String)autoChange.get("autoAnyValue");
				if (specialAnyKey != null && specialAnyKey.length() > 0 && specialAnyValue != null && specialAnyValue.trim().length() > 0) {
					// autoAnyValue is tag-substituted first and then evaluated as an OGNL
					// expression with cbug as the root. A Date result is adjusted by fixDateInput
					// before being stored as text. A failure only skips this map's "any" change.
					Object specialAnyTValue =  Ognl.getValue(HttpHandler.subst(specialAnyValue, tRequest, null), cbug);
					if(specialAnyTValue instanceof Date)
						specialAnyTValue = ModifyBug.fixDateInput((Date)specialAnyTValue, mUserProfile);
					Integer fieldNum = new Integer(specialAnyKey);
					if (cbug == null)  //if not a cbug but someone updated the other fields...
						cbug = new BugStruct(bug.mContextId);
					returnVal |= setAutoVal(request, bug, cbug, fieldNum, specialAnyTValue.toString());
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The input value is lowercased to match the lowercased keys stored by
			// getLookupFromCSV; when it is found, the mapped value goes to the output field.
			if (getLookupFromCSV() == true && wfFieldLookup != null) {
				Object fieldObj = null;
				if(wfFieldLookupInputField > 100)
					fieldObj = cbug.getUserField(wfFieldLookupInputField - 100);
				else
					fieldObj = cbug.getColumnValue(request, new Integer(wfFieldLookupInputField));
				
				if (fieldObj != null){
                    String key = fieldObj.toString().toLowerCase();
                    String val = (String) wfFieldLookup.get(key);
                    if (val != null) {
                    	returnVal |= setAutoVal(request, bug, cbug, new Integer(wfFieldLookupOutputField), val);
                    }
				}
			}			
			return returnVal;
	}
			

	/**
	 * Matching for edits of existing items: normal change, clone or notification, depending on the
	 * request flags.
	 */
	public static WorkflowStruct matchWf(Request request, BugStruct bug, BugStruct cbug) {
		return matchNewEntryWf(request, bug, cbug, false);
	}
	

	/**
	 * Messages are built even when tracing is off; only the forwarding is gated.
	 */
	public static void wfDebug(String msg) {
		if (wfDebug)
			ExceptionHandler.addMessage(msg);
	}

	
	/**
	 * Enumerates the keys of the WORKFLOW config table, whose order is unspecified, and loads each
	 * rule. Rules that are disabled or have no definition are skipped. newBugFlag selects
	 * new-entry rules. Otherwise a clone flag in the request selects clone rules; without one,
	 * normal-change rules are tried first and then notification rules while a notification is
	 * being populated. Each match is merged into the result by buildWf, and a match with
	 * wfKeepBuilding false returns at once. The result is null when nothing matches.
	 */
	public static WorkflowStruct matchNewEntryWf(Request request, BugStruct bug, BugStruct cbug, boolean newBugFlag) {
		WorkflowStruct returnWF = null;
		WorkflowStruct thisWF = null;
		String lookIn = ConfigInfo.WORKFLOW;
		BugManager bugMgr = ContextManager.getBugManager(request);
		Hashtable	wfEntries = ContextManager.getConfigInfo(request).getHashtable(lookIn);

		if (bug != null) {
			wfDebug("matchNewEntryWf looking for valid rules on id: " + bug.mId); 
		} else {
			wfDebug("matchNewEntryWf looking for valid rules"); 
		}
		for (Enumeration e = wfEntries.keys() ; e.hasMoreElements() ;) {
			thisWF = bugMgr.getWorkflow((String)e.nextElement());
			if (thisWF == null) continue;
			wfDebug("Trying WF rule : " + thisWF.wfId + ": " + thisWF.wfName);

			if (thisWF.wfDef == null || (thisWF.wfDisabled) || (thisWF.wfDisabledAllowForEventOrTrigger)) continue;

			if (newBugFlag) {
				if ((thisWF.wfNewEntry) && (thisWF.wfDef.bugPass(bug, request))) { //  new entry defs		
					// Any wfPreDef must also pass against cbug, when cbug is given.
					if (cbug != null && thisWF.wfPreDef != null && thisWF.wfPreDef.bugPass(cbug, request) == false) continue;
					wfDebug("Workflow MATCH : " + thisWF.wfName); 
					returnWF = WorkflowStruct.buildWf(returnWF, thisWF);
					if (thisWF.wfKeepBuilding == false) {
						wfDebug("WF new test returning : " + returnWF.wfName); 
						return returnWF;
					}			
				}			
			} else {
				// Either request key marks a clone edit.
				Object cloneFlag = request.mCurrent.get("cloneBugSetup");
				if (cloneFlag == null)
					cloneFlag = request.mCurrent.get("cloneBugFlag");
				if (cloneFlag == null) {
					 //normal change defs
					if ((thisWF.wfNormalChange) && (thisWF.wfDef.bugPass(bug, request))) {
						if (cbug != null && thisWF.wfPreDef != null && thisWF.wfPreDef.bugPass(cbug, request) == false) continue;
						wfDebug("Workflow MATCH : " + thisWF.wfName); 
						returnWF = WorkflowStruct.buildWf(returnWF, thisWF);
						if (thisWF.wfKeepBuilding == false)
						{
							wfDebug("WF update test returning : " + returnWF.wfName); 
							return returnWF;
						}
					} else if ((thisWF.wfNotification) && (request.mCurrent.get("populatingNotification") != null) && (thisWF.wfDef.bugPass(bug, request))) {
						if (cbug != null && thisWF.wfPreDef != null && thisWF.wfPreDef.bugPass(cbug, request) == false) continue;
						wfDebug("Workflow MATCH : " + thisWF.wfName); 
						returnWF = WorkflowStruct.buildWf(returnWF, thisWF);
						if (thisWF.wfKeepBuilding == false) {
							wfDebug("WF notification test returning : " + returnWF.wfName); 
							return returnWF;
						}
					}
				} else {
					//clone item entry defs
					if ((thisWF.wfCloneEntry) && (thisWF.wfDef.bugPass(bug, request))) {
						if (cbug != null && thisWF.wfPreDef != null && thisWF.wfPreDef.bugPass(cbug, request) == false) continue;
						returnWF = WorkflowStruct.buildWf(returnWF, thisWF);
						if (thisWF.wfKeepBuilding == false) {
							wfDebug("WF clone test returning : " + returnWF.wfName); 
							return returnWF;
						}
					}
				}
			}
		}
		if (returnWF != null)
			wfDebug("WF returning : " + returnWF.wfName); 
		else
			wfDebug("WF returning : " + returnWF); 
		return returnWF;
	}
	
	
	
	
	/**
	 * Called at the start of validateWorkflow, so an error left by an earlier pass does not
	 * persist.
	 */
	public void clearWfErrorMessage(Request request) {
		request.mCurrent.remove("wfErrorMessage");		
	}

	/**
	 * Stores an HTML table under "wfErrorMessage" naming the item, the rule and the failing check.
	 * An item whose id is "-1" is shown as "New Bug".
	 */
	public void generateWfErrorMessage(Request request, BugStruct bug, String msg) {
		
		String sBugId =  Project.getUniqueProjectId(bug);					
		if(sBugId.equals("-1"))
			sBugId = "New Bug";
		else
			sBugId = "<SUB sBug> [" + sBugId + "]";
		
		String errorMsg = "<table width=80% cellpadding=2 cellspacing=10>";
		errorMsg += "<tr><td valign=top colspan=2><font color=red>Workflow Error editing " + sBugId + "</font><BR></td><td>&nbsp;</td></tr>\n";
		errorMsg += "<tr><td valign=top><B>Rule Name:</B> </td><td>" + wfName + "</td></tr>\n";
		errorMsg += "<tr><td valign=top><B>Rule Description:</B> </td><td>" + ModifyBug.fixDescription(wfDescription) + "</td></tr>\n";
		errorMsg += "<tr><td valign=top><B>Problem Details:</B> </td><td>" + msg + "</td></tr>";
		errorMsg += "</table>";
		request.mCurrent.put("wfErrorMessage", errorMsg);
	}

	/**
	 * The system trigger is passed to Runtime.exec as a command string, and the process is not
	 * waited on. The custom trigger is a class name loaded through ZipReader, whose static
	 * doAction(String, String) is invoked with two null arguments; its result is not used.
	 * Failures go to ExceptionHandler, so a failing trigger does not stop the save.
	 */
	public void doTriggers(BugStruct cbug) {		
		if (wfSystemTrigger != null) {
			try {
				Runtime.getRuntime().exec(wfSystemTrigger);			
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		if (wfCustomTrigger != null) {
			String complete = wfCustomTrigger;
			
			try {
				Class class123 = ZipReader.getInstance().loadClass(complete);
				Class args[] = new Class[2];
				args[0] = String.class;
				args[1] = String.class;
				Boolean result = (Boolean)class123.getMethod("doAction", args).invoke(null, new Object[2]);
			} 
			catch (Exception e) {
				ExceptionHandler.handleException(e); 
			}
		}
	}
	
	
	
	/**
	 * Creates and stores a separate item from this rule's auto-changes, with the source item's
	 * fields available under the "trigger." prefix. The status is taken from the source item, then
	 * from the request's mStatus, then from an auto-change of the status field, each overriding
	 * the last. Bulk mode moves the status to "newStatus" and passes "BULK". Only a failure before
	 * storing stops the item from being stored; otherwise it is stored even when no auto-change
	 * applied.
	 */
	public void createNewItem(Request request, BugStruct bug, UserProfile mUserProfile,
			boolean wfBulkAction) throws Exception{
		
		BugStruct newbug = new BugStruct(mContextId);
		Request tempRequest = DashboardComponent.getTempRequestForContext(request, mContextId, false);
		Vector fieldVals = new Vector();
		Vector tracklist = new Vector();
		try
		{	
			if(bug == null)
				ContextLogger.log(request, "  Event creating new item");
			else
				ContextLogger.log(request, "  Event creating new item from workflow on bs.mId:" + bug.mId);
			// A clone is passed, so any changes made during substitution do not reach the caller's
			// item.
			if (checkAutoChange(tempRequest, newbug, bug == null ? null : (BugStruct)bug.clone(), mUserProfile, "trigger.") == true) {
				String status = "";
				if(bug != null ){
					status = bug.mCurrentStatus;
				}
				if (request.mCurrent.get("mStatus") != null)
					status = request.getAttribute("mStatus");			 
				boolean parentflag = false;
				if(bug != null)				
					parentflag = ContextManager.getBugManager(tempRequest).isParent(bug.mId);		
				if (wfAutoChange != null && wfAutoChange.get("auto-" + MainMenu.STATUS) != null)
					status = (String)wfAutoChange.get("auto-" + MainMenu.STATUS); 
				// The summary uses edit form, so only field names are listed, and it is placed in
				// the caller's request, not the temporary one.
				request.mCurrent.put("AutoChange", HttpHandler.subst(toActionString(true, tempRequest, bug, mUserProfile), null, null));
				if (wfBulkAction == true) {
					request.mCurrent.put("newStatus", status);
					status = "BULK";
				}
				SubmitBug.populateBugStruct(newbug, tempRequest, status, parentflag, fieldVals, tracklist);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return;
		}
		// An id of -1 makes storeBug treat the item as new; the reload below uses the id that
		// newbug holds after storing.
		newbug.mId = -1;
		BugManager bugMgr = ContextManager.getBugManager(mContextId);
		bugMgr.storeBug(newbug);
		// Track lists and field values collected by populateBugStruct are saved only after the
		// item exists.
		SubmitBug.processOtherTrackLists(tracklist, fieldVals, tempRequest, bugMgr, newbug);
		BugStruct newb2 = bugMgr.loadBug(newbug.mId);
		SubmitBug.sendNotifications(tempRequest, newb2, null, null, newb2.mEnteredBy);
	}
	
	/**
	 * Runs the merged rule's checks in a fixed order: restrictions, pre-requirements against cbug
	 * (only when it is given), then post-requirements against the edited item. The first failure
	 * stores an error message and returns the item unchanged, with no auto-changes or triggers.
	 * After that come auto-changes, triggers and any follow-on item. The item returned is the one
	 * the caller should save.
	 */
	public BugStruct validateWorkflow(Request request, BugStruct bug, BugStruct cbug, UserProfile mUserProfile, boolean wfBulkAction) throws Exception{	
		BugStruct newbug = null;
		String user = (String)request.getAttribute("login");
		clearWfErrorMessage (request);
		if (passRestrictions(request, user, bug) == false) {
			generateWfErrorMessage (request, bug, "Restrictions \"" + toRestrictionString(mUserProfile) + "\"");
			return bug;
		}
		if (cbug != null && passPreRequirements(request, cbug) == false) {
			generateWfErrorMessage (request, bug, "Pre Requirement \"" + toPreRequirementString(mUserProfile) + "\"");
			return bug;
		}		
		if (passPostRequirements(request, bug) == false) {
			generateWfErrorMessage (request, bug, "Post Requirement \"" + toPostRequirementString(mUserProfile) + "\"");
			return bug;
		}
				
		// Auto-changes and CSV lookups both need a working clone; the clone becomes the cbug that
		// receives the changes.
		if (((wfAutoChange != null && wfAutoChange.size() > 0) || wfFieldLookupFilename != null)){
			newbug = (BugStruct)bug.clone();			
			
			//without a separate entry the changes are applied to a fresh or reloaded item
			if(wfAutoChangeAsSeparateEntry == false) {
				// With no original, a blank item that keeps the submitter, assignee and project
				// becomes the base.
				if (cbug == null) {
					bug = new BugStruct(newbug.mContextId);
					bug.mEnteredBy = newbug.mEnteredBy;
					bug.mCurrentAssignedTo = newbug.mCurrentAssignedTo;
					bug.mProject = newbug.mProject;
				}
				else {
					// tId keeps the submitted id, so that after the base is loaded the item keeps
					// its own identity, negative for a new clone.
					long tId = bug.mId;
					if (tId < 0 && wfCloneEntry == true)
						bug.mId = cbug.mId; //a new clone loads the original item
					bug = ContextManager.getBugManager(request).loadBug(bug.mId, false);
					// For a new clone, the request can ask for the original's history to be
					// dropped.
					if (tId < 0 && wfCloneEntry == true && request.mCurrent.get("clearOriginalHistory") != null)
						bug.mBugHistory = new Vector();
					bug.mId = tId;
				}
			}
			
		    boolean autoChangeMatched = false;
		    //createMe rules apply their auto changes to the created item instead
		    if(!"createMe".equals(wfActionType))
		    {
		    	// Changes land in newbug and in the request under the "bs." prefix; bug is the
		    	// item passed to setAutoVal for the user-field check.
		    	autoChangeMatched = checkAutoChange(request, bug, newbug, mUserProfile, "bs.");
		    }
			// When something changed, the item is rebuilt from the request, which now holds the
			// auto-changed values. The status is chosen as in createNewItem. Otherwise the
			// untouched clone of the submitted item is returned.
			if (autoChangeMatched == true)   {
				String status = bug.mCurrentStatus;
				if (request.mCurrent.get("mStatus") != null)
					status = request.getAttribute("mStatus");			 
				boolean parentflag = ContextManager.getBugManager(request).isParent(bug.mId);		
				if (wfAutoChange != null && wfAutoChange.get("auto-" + MainMenu.STATUS) != null)
					status = (String)wfAutoChange.get("auto-" + MainMenu.STATUS); 
				request.mCurrent.put("AutoChange", HttpHandler.subst(toActionString(true, request, newbug, mUserProfile), null, null));
				if (wfBulkAction == true) {
					request.mCurrent.put("newStatus", status);
					status = "BULK";
				}
				SubmitBug.populateBugStruct(bug, request, status, parentflag, null, null);	
			} else
				bug = newbug;
		}
		
		//everything passed, run the triggers
		doTriggers(bug);
		
		// "12:Rule A" gives context 12 and rule name "Rule A". A disabled target rule creates
		// nothing. A value with no colon makes substring throw out of this method.
		if ("newItem".equals(wfActionType) && wfActionNewItemWorkflow != null && wfActionNewItemWorkflow.length() > 0) {
			int nextColon = wfActionNewItemWorkflow.indexOf(':');
			int bugId = Integer.parseInt(wfActionNewItemWorkflow.substring(0, nextColon));
			String wfName = wfActionNewItemWorkflow.substring(nextColon + 1);
			WorkflowStruct wf = ContextManager.getBugManager(bugId).getWorkflow(wfName);
			if(!wf.wfDisabled)
				wf.createNewItem(request, bug, mUserProfile, wfBulkAction);			
		}
		else if ("createMe".equals(wfActionType))
		{
			// createMe rules skipped their own auto-changes above; those changes are applied to
			// the new item instead.
			createNewItem(request, bug, mUserProfile, wfBulkAction);
		}
		
		return bug;
	
	}

	/**
	 * Concatenates with no separator: ("a", "b") gives "ab", and (null, "b") gives "b". When both
	 * parts are null or empty, prevString is returned, so two nulls give null.
	 */
	public static String combineStrings(String prevString, String newString) {
		String returnVal = new String();
		if (prevString != null)
			returnVal = returnVal + prevString;
		if (newString != null)
			returnVal = returnVal + newString;
		if (returnVal.length() == 0)
			returnVal = prevString;
		return returnVal;
	}

	/**
	 * Appends the new elements that are not already present to prevVector itself, which is changed
	 * in place and returned: [a, b] + [b, c] gives [a, b, c]. A null prevVector yields a copy of
	 * newVector; a null newVector returns prevVector as it is.
	 */
	public static Vector combineVectors(Vector prevVector, Vector newVector) {
		Vector returnVal = prevVector;
		if (newVector != null) {
			if (prevVector == null)
				return (Vector)newVector.clone();
			else {
				for (int i = 0; i < newVector.size(); i ++) {
					Object newVal = newVector.elementAt(i);
					if (returnVal.contains(newVal) == false)
						returnVal.addElement(newVal);
				}
			}
		}
		return returnVal;
	}

	/**
	 * Puts each new entry into prevHash itself, so new values overwrite old ones with the same
	 * key. Vector values are merged with the old Vector under that key. A null prevHash is
	 * replaced by a new table; a null newHash returns prevHash.
	 */
	public static Hashtable combineHashes(Hashtable prevHash, Hashtable newHash) {
		Hashtable returnHash = prevHash;
		if (newHash != null) {
			if (prevHash == null) {
				prevHash = new Hashtable();
				returnHash = prevHash;
			}
			for (Enumeration e = newHash.keys() ; e.hasMoreElements() ;) {
				Object key = e.nextElement();
				Object val = newHash.get(key);
				Object oldVal = prevHash.get(key);
				if (val != null && val instanceof Vector)
					val = combineVectors((Vector)oldVal, (Vector)val);
				returnHash.put(key, val);
			}
		}
		return returnHash;
	}

	/**
	 * Folds newWf into the accumulated rule. The first match becomes a clone with wfId -1. Later
	 * matches go field by field over all public fields, by reflection: combined through
	 * combineField, or replaced through replaceField when newWf.wfReplaceAll is set. Primitive
	 * fields come back boxed, so they are never null. Apart from the two auto-change flags handled
	 * by name, they keep the first rule's values, such as wfKeepBuilding and mContextId.
	 */
	public static WorkflowStruct buildWf(WorkflowStruct returnWf, WorkflowStruct newWf) {
		// handle the first one.
		if (returnWf == null) {   
			try {
				returnWf = (WorkflowStruct)newWf.clone(); 
				returnWf.wfId = -1;
				wfDebug("buildWf returning clone of " + newWf.wfName); 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return returnWf;		// return right away, no need to keep going. 
		}
		
		wfDebug("buildWf combining " + newWf.wfName); 
		
		//support for wfAutoChangeOverridePriorOgnl
		if (returnWf.wfAutoChange != null && returnWf.wfAutoChange.size() > 0) {
			if (returnWf.wfAutoChangeList == null)
				returnWf.wfAutoChangeList = new Vector();
			// The snapshot is taken before combineHashes changes wfAutoChange in place, so
			// checkAutoChange can still apply the earlier map on its own when override is false.
			returnWf.wfAutoChangeList.addElement(returnWf.wfAutoChange.clone());
		}

		Field[] fields = returnWf.getClass().getFields();
		for (int i = 0; i < fields.length;i++) {
			String key = fields[i].getName();

			// wfId stays -1, and wfAutoChangeList keeps the snapshots built above.
			if (key.equals("wfId") || key.equals("wfAutoChangeList"))  //wfId and wfAutoChangeList are not combined
				continue;
			try {
				Object oVal = fields[i].get(returnWf);
				Object nVal = fields[i].get(newWf);

				if (nVal != null) {					
					Object val = null;
					if (newWf.wfReplaceAll)
						val = replaceField(fields[i], returnWf, newWf, oVal, nVal);
					else
						val = combineField(fields[i], returnWf, newWf, oVal, nVal);
					// combineField sets most fields itself and returns null, so this set runs only
					// for values produced by replaceField, or by combineField when the old value
					// was null.
					if (val != null) 
						fields[i].set(returnWf, val);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnWf;
	}

	/**
	 * Merges one field. Strings join with a comma, so wfName "r1" merged with "r2" becomes
	 * "r1,r2". Vectors and Hashtables merge in place, and nested filters merge through their
	 * type's combineWfFields. When the old value is null, the new value is copied. Other types are
	 * left unchanged, except the two auto-change flags handled by name.
	 */
	public static Object combineField(Field field, WorkflowStruct returnWf, WorkflowStruct newWf, Object oVal, Object nVal) throws Exception {		
		Object returnVal = null;
		
		if (nVal == null) 
			returnVal = oVal;
		else if (oVal == null) 
			returnVal = replaceField(field, returnWf, newWf, oVal, nVal);
		else if (nVal instanceof String) 
			field.set(returnWf, (String)oVal + "," + (String)nVal);
		else if (nVal instanceof Vector) 
			field.set(returnWf, combineVectors((Vector)oVal, (Vector)nVal));
		else if (nVal instanceof Hashtable) 
			field.set(returnWf, combineHashes((Hashtable)oVal, (Hashtable)nVal));
		else if (nVal instanceof WorkflowFilterStruct) 
			field.set(returnWf, WorkflowFilterStruct.combineWfFields((WorkflowFilterStruct)oVal, (WorkflowFilterStruct)nVal));
		else if (nVal instanceof FilterStruct) 
			field.set(returnWf, FilterStruct.combineWfFields((FilterStruct)oVal, (FilterStruct)nVal));
		else if (field.getName().equals("wfAutoChangeAsSeparateEntry")) {
			// The newer rule's flag wins only when that rule has an auto-change map of its own.
			if (newWf.wfAutoChange != null) {   //moot to assign an override if there isn't an auto change to affect 
				if (newWf.wfAutoChangeAsSeparateEntry == true)
					returnWf.wfAutoChangeAsSeparateEntry = true;
				else
					returnWf.wfAutoChangeAsSeparateEntry = false;
			}
		} else if (field.getName().equals("wfAutoChangeOverridePriorOgnl")) {
			if (newWf.wfAutoChange != null) {   //moot to assign an override if there isn't an auto change to affect 
				// The same rule applies here: the incoming rule's setting wins only when it has an
				// auto-change map.
				returnWf.wfAutoChangeOverridePriorOgnl = newWf.wfAutoChangeOverridePriorOgnl; //default is true
			}			
		}
		return returnVal;
	}


	/**
	 * Returns a copy of the new value for Strings, Vectors, Hashtables and filters. For other
	 * types it returns null, so buildWf leaves the field alone. The one exception is
	 * wfAutoChangeAsSeparateEntry, which is set directly when the new rule has an auto-change map.
	 */
	public static Object replaceField(Field field, Object returnWf, Object newWf, Object oVal, Object nVal) throws Exception {		
		Object returnVal = null;
		if (nVal == null) return returnVal;

		if (nVal instanceof String) 
			returnVal = nVal.toString();
		else if (nVal instanceof Vector) {
			returnVal = ((Vector)nVal).clone();
		} else if (nVal instanceof Hashtable) {
			returnVal = ((Hashtable)nVal).clone();
		} else if (nVal instanceof FilterStruct) {
			returnVal = ((FilterStruct)nVal).clone();
		} else if (nVal instanceof WorkflowFilterStruct) {
			returnVal = ((WorkflowFilterStruct)nVal).clone();
		} else if (field.getName().equals("wfAutoChangeAsSeparateEntry")) { 
			WorkflowStruct nwf = (WorkflowStruct)newWf;
			WorkflowStruct rwf = (WorkflowStruct)returnWf;
			if (nwf.wfAutoChange != null) {   //moot to assign an override if there isn't an auto change to affect 
				if (nwf.wfAutoChangeAsSeparateEntry == true)
					rwf.wfAutoChangeAsSeparateEntry = true;
				else
					rwf.wfAutoChangeAsSeparateEntry = false;
			}
		}				
		return returnVal;
	}


	/**
	 * Returns true when the lookup file exists and its table is loaded. The table is reloaded when
	 * it is missing or the file is newer than the last load. Each line is split by CsvReader: the
	 * first token, lowercased, becomes the key and the second becomes the value, with "" when
	 * there is none. Returns false when no file name is set, the file is missing, or reading
	 * fails.
	 */
	public boolean getLookupFromCSV() {
		if (wfFieldLookupFilename == null || wfFieldLookupFilename.trim().length() == 0)
			return false;
		try {
			// load the lookup CSV into wfFieldLookup when it is new or changed
			File filterFile = BugManager.getUploadFile(wfFieldLookupFilename);
			if (!filterFile.exists())
				return false;
			if (wfFieldLookup == null
					|| filterFile.lastModified() > wfFieldLookupLastUpdated) {
				wfFieldLookup = new Hashtable();
				DataInputStream in = new DataInputStream(new FileInputStream(filterFile)); 
				// The timestamp is recorded as loading starts, so the same file version is not
				// read again on later calls.
				wfFieldLookupLastUpdated = filterFile.lastModified();
				String line;
				while ((line = in.readLine()) != null) {
					CsvReader st = new CsvReader(new StringReader(line));
					String key = st.nextToken();
					String val = st.nextToken();
					if (val == null)
						val = "";
					// Keys are lowercased so that checkAutoChange's lowercased lookups match
					// regardless of case.
					wfFieldLookup.put(key.toLowerCase(), val);
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return false;
	}

	/**
	 * Short label used in traces, showing only the id and the name.
	 */
	public String toString() {
		return "WorkflowStruct " + wfId + ": " + wfName;	
	}
}
