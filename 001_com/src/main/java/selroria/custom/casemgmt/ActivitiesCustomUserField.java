/*
 * Tracks case activities grouped by stage, as a custom user field whose stored value is a list of
 * activity id and value rows. The constructor reads the stage, next-stage and end-reason field
 * positions from activity<id>.cfg. It then loads the stage and activity definitions from
 * activityDefs<id>.csv into the lookup tables. On display, customFormatting rebuilds the saved
 * values from the bug history and draws the current stage as editable, with earlier stages hidden
 * behind a stage switcher. On submit, customPopulateText stores only the values that changed. If
 * the field's custom formula names one of the two import methods, the first display runs it once,
 * turning a CSV file into workflows.
 */
package selroria.custom.casemgmt;

import com.d.tokenizer.CsvReader;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.RegexUtil;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowFilterStruct;
import com.other.WorkflowStruct;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ActivitiesCustomUserField extends CustomUserField {
	/**
	 * The field definition this plugin renders; its context id and field id choose which files are
	 * read and which history values are collected.
	 */
	UserField userField;
	// mapping of activity id to the activity record
	public Hashtable mActivities = new Hashtable();
	// the end reasons, keyed by their id
	public Hashtable mEndReasons = new Hashtable();
	// the mapping of stage names (value of the stage field) to stage ids
	public Hashtable mStageNames = new Hashtable();
	// the mapping of stage ids to stage names
	public Hashtable mStageIds = new Hashtable();
	// the mapping between the stage id and its ordered activity ids
	public Hashtable mStageActivities = new Hashtable();

	/**
	 * ID and VAL are the column keys of each stored row; rows are Hashtables keyed by the strings
	 * "1" and "2", holding the activity id and its value.
	 */
	public final static int ID = 1;
	public final static int VAL = 2;
	public final static int NAME = 100;

	/**
	 * Passed to the superclass constructor as this custom field's name.
	 */
	public final static String FIELDNAME = "cmactivity";
	
	// positions of the fields for the current stage, next stage and end reason
	// these values are read from the config file
	public int ENDREASON = -1;
	/**
	 * Positions of 100 or more refer to user field (position - 100); lower positions are built-in
	 * fields looked up through MainMenu's field tables. NEXTSTAGE and ENDREASON are only ever used
	 * as user field positions.
	 */
	public int NEXTSTAGE = -1;
	public int CURRENTSTAGE = -1;
	
	/**
	 * The import loop reads columns 0 through NUM_COLS inclusive, so each data line must supply
	 * eight tokens, the last being COL_DISABLED.
	 */
	public final static int NUM_COLS = 7;
	public final static int COL_STAGE_NAME = 0;
	public final static int COL_ACTIVITY_NAME = 1;
	public final static int COL_ACTIVITY_TYPE = 2;
	public final static int COL_ENDREASON = 3;
	public final static int COL_STAGE_ID = 4;
	public final static int COL_ACTIVITY_ID = 5;
	public final static int COL_ACTIVITY_ORDER = 6;
	public final static int COL_DISABLED = 7;
	
	public ActivitiesCustomUserField(UserField userField) {
		super(userField, FIELDNAME);
		this.userField = userField;
		
		// get the config values
		setFields();
		// get the activity definitions
		doImport();
	}
	
	// the import will import the csv file and create stage/next stage workflows
	public void importStagesWorkflow() {
		
		// Each line pairs a current stage with one allowed next stage; the file is optional and
		// the method does nothing without it.
		File f = new File(ContextManager.getBugDir(userField.mContextId), "stage-nextstage-wf.csv");
		if (!f.exists())
			return;

		CsvReader st = null;
		String line;

		DataInputStream file_in = null;

		try {
			file_in = new DataInputStream(new FileInputStream(f));
			line = file_in.readLine(); // skip header
			Hashtable stageFlows = new Hashtable();
			String currentStage, nextStage;
			while ((line = file_in.readLine()) != null) {
				st = new CsvReader(new StringReader(line));
				// line format is currentStage, nextStage,... separated by a comma
				currentStage = st.nextToken().trim();
				// Drops a parenthesised suffix, so "Qualify (Q1)" becomes "Qualify"; a " (" at
				// position 0 is kept because only j > 0 trims.
				int j = currentStage.indexOf(" (");
				if (j > 0)
					currentStage = currentStage.substring(0, j);

				nextStage = st.nextToken().trim();
				j = nextStage.indexOf(" (");
				if (j > 0)
					nextStage = nextStage.substring(0, j);

				// Groups the distinct next stages under each current stage, so one workflow is
				// built per current stage, whatever the number of lines that name it.
				Vector destStages = (Vector) stageFlows.get(currentStage);
				if (destStages == null)
					destStages = new Vector();

				if (!destStages.contains(nextStage))
					destStages.addElement(nextStage);

				stageFlows.put(currentStage, destStages);
			}

			Enumeration en = stageFlows.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();

				Vector wfStages = (Vector) stageFlows.get(key);
				WorkflowStruct wfs = new WorkflowStruct(userField.mContextId);
				wfs.wfName = key + " - Next Stage flow"; // default workflow name will vary only in the stage name
				wfs.wfKeepBuilding = true;
				wfs.wfDef = new WorkflowFilterStruct(userField.mContextId, false);
				wfs.wfCloneEntry = true;
				wfs.wfNewEntry = true;

				// select the stage defining the workflow
				BugManager bugManager = ContextManager.getBugManager(userField.mContextId);
				Vector currStage = new Vector();
				currStage.addElement(key);
				// A built-in current-stage field is set by reflection on the public field named in
				// MainMenu.mFieldNameTable; if that fails the error is reported and the workflow
				// is still stored without a stage filter.
				if (CURRENTSTAGE < 100) {
					// if use the default field set the field for the filter
					try {
						// set the correct field 
						Field fld = wfs.wfDef.getClass().getField((String) MainMenu.mFieldNameTable.get(new Integer(CURRENTSTAGE)));
						// set the filter value
						fld.set(wfs.wfDef, currStage);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				} else
					wfs.wfDef.setUserField(bugManager.getField(CURRENTSTAGE - 100), currStage);

				wfs.wfFlow = new FilterStruct(userField.mContextId);
				// The flow limits the next-stage user field to the collected stages, e.g. lines
				// "A,B" and "A,C" give workflow "A - Next Stage flow" allowing B and C.
				wfs.wfFlow.setUserField(bugManager.getField(NEXTSTAGE - 100), wfStages);

				ConfigInfo configInfo = ContextManager.getConfigInfo(userField.mContextId);
				String DB = ConfigInfo.WORKFLOW;
				DropdownHashtable dh = (DropdownHashtable) configInfo.getHashtable(DB);

				// The workflow is persisted, registered with the manager, and its name is added to
				// the WORKFLOW dropdown table so it can be chosen in the configuration.
				bugManager.storeWf(wfs);
				bugManager.addWorkflow(wfs);
				dh.put(wfs.wfName, wfs.wfName, wfs.wfName);
				configInfo.updateHashtable(DB, dh);
			}
			file_in.close();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void importStageEndReasonWorkflow() {

		// Same process as importStagesWorkflow, but the second column is an end reason, which is
		// not stripped of a " (" suffix, and the flow restricts the ENDREASON user field.
		File f = new File(ContextManager.getBugDir(userField.mContextId), "stage-endreason-wf.csv");
		if (!f.exists())
			return;

		CsvReader st = null;
		String line;

		DataInputStream file_in = null;

		try {
			file_in = new DataInputStream(new FileInputStream(f));
			line = file_in.readLine(); // skip header
			Hashtable stageFlows = new Hashtable();
			String currentStage, endReason;
			while ((line = file_in.readLine()) != null) {
				st = new CsvReader(new StringReader(line));
				// line format is currentStage, endReason,... separated by a comma
				currentStage = st.nextToken().trim();
				int j = currentStage.indexOf(" (");
				if (j > 0)
					currentStage = currentStage.substring(0, j);

				endReason = st.nextToken().trim();

				Vector destStages = (Vector) stageFlows.get(currentStage);
				if (destStages == null)
					destStages = new Vector();

				if (!destStages.contains(endReason))
					destStages.addElement(endReason);

				stageFlows.put(currentStage, destStages);
			}

			Enumeration en = stageFlows.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();

				Vector wfStages = (Vector) stageFlows.get(key);
				WorkflowStruct wfs = new WorkflowStruct(userField.mContextId);
				wfs.wfName = key + " - End Reason flow"; // default workflow name will vary only in the stage name
				wfs.wfKeepBuilding = true;
				wfs.wfDef = new WorkflowFilterStruct(userField.mContextId, false);
				wfs.wfCloneEntry = true;
				wfs.wfNewEntry = true;

				// select the stage defining the workflow
				BugManager bugManager = ContextManager.getBugManager(userField.mContextId);
				Vector currStage = new Vector();
				currStage.addElement(key);
				if (CURRENTSTAGE < 100) {
					// if use the default field set the field for the filter
					try {
						// set the correct field 
						Field fld = wfs.wfDef.getClass().getField((String) MainMenu.mFieldNameTable.get(new Integer(CURRENTSTAGE)));
						// set the filter value
						fld.set(wfs.wfDef, currStage);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				} else
					wfs.wfDef.setUserField(bugManager.getField(CURRENTSTAGE - 100), currStage);

				wfs.wfFlow = new FilterStruct(userField.mContextId);
				wfs.wfFlow.setUserField(bugManager.getField(ENDREASON - 100), wfStages);

				ConfigInfo configInfo = ContextManager.getConfigInfo(userField.mContextId);
				String DB = ConfigInfo.WORKFLOW;
				DropdownHashtable dh = (DropdownHashtable) configInfo.getHashtable(DB);

				bugManager.storeWf(wfs);
				bugManager.addWorkflow(wfs);
				dh.put(wfs.wfName, wfs.wfName, wfs.wfName);
				configInfo.updateHashtable(DB, dh);
			}
			file_in.close();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// get the field positions in the plugin
	public void setFields() {
		// config file contains the positions of the current stage, next stage and end reason
		File f = new File(ContextManager.getBugDir(userField.mContextId), "activity" + userField.mId + ".cfg");
		if (!f.exists())
			return;

		DataInputStream file_in = null;

		try {
			file_in = new DataInputStream(new FileInputStream(f));

			// The three positions are read in this order, one integer per line; a missing file
			// leaves all three at -1, and a parse failure keeps the earlier values and leaves the
			// later ones at -1.
			CURRENTSTAGE = Integer.parseInt(file_in.readLine());
			// this is the position of the next stage in the activity plugin
			NEXTSTAGE = Integer.parseInt(file_in.readLine());

			// this is the position of the event type following completion of the activity in the plugin
			ENDREASON = Integer.parseInt(file_in.readLine());
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// read the stages and activities from the activity definitions file
	// place the activities in the activity list
	public void doImport() {

		// Each data line describes either a stage activity or a "Required for" rule linking an
		// activity to an end reason; rows that are disabled are ignored.
		File f = new File(ContextManager.getBugDir(userField.mContextId), "activityDefs" + userField.mId + ".csv");
		if (!f.exists())
			return;

		CsvReader st = null;
		String line, tok;
		DataInputStream file_in = null;

		try {
			file_in = new DataInputStream(new FileInputStream(f));
			line = file_in.readLine(); // skip header

			// data is in the order of the COL_ constants
			while ((line = file_in.readLine()) != null) {
				st = new CsvReader(new StringReader(line));
				CaseRecord curr = new CaseRecord();

				String stageName = null, endReason = null, endCatId = null;
				boolean requiredFor = false;
				boolean disabled = false;

				int i = 0;

				// a disabled row stops reading the remaining columns
				while (i <= NUM_COLS && !disabled) {

					// A line with too few tokens throws here, and the outer catch stops the import
					// for all later lines.
					tok = st.nextToken().trim();

					if (i == COL_STAGE_NAME)
						stageName = tok; // Stage

					else if (i == COL_ACTIVITY_NAME)
						curr.doAction = tok; // Activity Name

					else if (i == COL_ACTIVITY_TYPE) {

						// Type decides how the value is stored and shown: 0 means a date kept as
						// milliseconds, 1 means free text; "Disallowed for" ends reading the line
						// at once.
						if (tok.equals("Disallowed for"))
							disabled = true;

						else if (tok.equals("Date") || tok.equals("File"))
							
							curr.intValue = 0;
						
						else if (tok.equals("Note"))
							curr.intValue = 1;

						else if (tok.equals("Required for"))
							requiredFor = true;

					} else if (i == COL_ENDREASON)
						endReason = tok; // End reason

					else if (i == COL_STAGE_ID)
						curr.ifClause = tok; // Stage Id
					else if (i == COL_ACTIVITY_ID)
						curr.formName = tok; // Activity Id
					
					else if (i == COL_ACTIVITY_ORDER)
						curr.tryIndex = Integer.parseInt(tok); // Activity order

					else if (i == COL_DISABLED) {

						// In this column "1" disables the row; any token longer than one character
						// is taken as the end-reason id used by "Required for" rows.
						if (tok.equals("1"))
							disabled = true;
						else if (tok.length() > 1)
							endCatId = tok;
					}

					i++;
				}

				if (disabled) {
					// disabled rows are skipped
				} else if (requiredFor) {

					// Requires column 7 to hold an id, since Hashtable rejects a null key; the
					// activity must already be loaded from an earlier line, otherwise the rule is
					// dropped.
					mEndReasons.put(endCatId, endReason);
					CaseRecord CURR = (CaseRecord) mActivities.get(curr.formName);
					// The activity keeps the list of end-reason ids under which it may be edited;
					// getStage checks it against the bug's end-reason value.
					if (CURR != null)
						CURR.byteBuffer.addElement(endCatId);

				} else {
					mStageNames.put(stageName, curr.ifClause);
					mStageIds.put(curr.ifClause, stageName);

					Vector activities = (Vector) mStageActivities.get(curr.ifClause);
					if (activities == null) {
						activities = new Vector(20);
					}

					// Order is 1-based: for an empty stage, order 3 pads to two nulls and places
					// the activity third, giving [null, null, A]; a later order 1 inserts in
					// front, giving [B, null, null, A]. getStage skips the nulls. An order of 0 or
					// less throws and ends the import.
					if (curr.tryIndex > activities.size())
						activities.setSize(curr.tryIndex - 1);
					activities.insertElementAt(curr.formName, curr.tryIndex - 1);

					mStageActivities.put(curr.ifClause, activities);

					mActivities.put(curr.formName, curr);
				}
			}
			file_in.close();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// specific format for table view for multiple activities
	public String customQuickFormat(Request request, Object o, UserProfile up) {
		// Builds a two-column table of activity name and value for list views; rows for unknown
		// activity ids are skipped.
		if (o == null)
			return "";
		Vector v = getGeneralDataRowSets(o);

		Hashtable val = new Hashtable();
		for (int i = 0; v != null && i < v.size(); i++) {
			Hashtable row = null;
			if (v != null && !v.isEmpty()) {
				try {
					row = (Hashtable) v.elementAt(i);
				} catch (Exception e) {
				}
			}

			if (row != null) {
				// activity/activity name refIndex, value
				Object act = row.get(""+ID);
				Object v_act = row.get(""+VAL);
				CaseRecord cr = (CaseRecord) mActivities.get(act);
				if (cr != null) {
					// Dates are stored as milliseconds and shown in the user's short date format;
					// a row whose date cannot be parsed is left out of the table.
					if (v_act.toString().length() > 0 && cr.intValue == 0)
						try {
							v_act = ModifyBug.getShortDateFormat(up).format(new Date(Long.parseLong(v_act.toString())));
						} catch (Exception e) {
							continue;
						}

					if (cr.intValue != 0)
						v_act = escapeHtml(v_act.toString());

					// keep an empty cell wide enough
					if (v_act.toString().length() == 0)
						v_act = "<div style=\"" + "width:70px;" + "\"></div>";

					// Keyed by activity name, so a later row for the same activity replaces the
					// earlier one in the table.
					val.put(cr.doAction, v_act);
				}
			}
		}

		StringBuffer out = new StringBuffer();
		out.append("<FORCE_HTML>");

		out.append("<table border=1 cellpadding=5 cellspacing=0 style=\"border-collapse: collapse; empty-cells: show;\">");

		// Rows come out in the order SortedEnumeration gives for the activity names.
		Enumeration en = new SortedEnumeration(val.keys());

		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			Object value = val.get(key);
			out.append("<tr><td>"  + key + "</td><td>" + value + "</td></tr>");
		}
		out.append("</table></FORCE_HTML>");

		return out.toString();
	}

	public boolean customBugPass(Request request, Object o, FilterStruct fs, BugStruct ubs) {
		// Every bug passes filtering on this field.
		return true;
	}

	public String customColumnHeading(UserProfile up, int i) {
		// Headings come from the inherited mTitles table keyed by column number; an unknown column
		// gives null.
		return (String) mTitles.get(new Integer(i));
	}

	public String customColumnValue(Request wr, Object o, int m, BugStruct ubs) {
		// Table columns get no per-column value; customQuickFormat supplies the full display
		// instead.
		return "";
	}

	// replace all spaces with underscores
	public String convertSpaces(String s) {
		return RegexUtil.replaceAll(s, " ", "_");
	}

	/**
	 * Replaces the five HTML-special characters with entities; null is returned unchanged so
	 * callers can still test for it.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getActivitiesFromHistory(Request request, BugStruct bs) throws Exception {
		// The full bug is loaded when history is missing; the loaded struct is used only inside
		// this method.
		if (bs.mBugHistory == null)
			bs = QuickSearch.getFullBug(bs);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bs.mBugHistory.size(); i++) {
			// Since customPopulateText stores only changed values, joining this field's value from
			// every history entry rebuilds the full set of rows, with later entries appearing
			// later.
			String activities = (String) ((BugEntry) bs.mBugHistory.elementAt(i)).getUserField(bs, userField.mId);
			if (activities != null)
				sb.append(activities);
		}

		return sb.toString();
	}

	// should return the diff between what is in the bug and the request
	public String customPopulateText(Request request, BugStruct bs, BugEntry be) throws Exception {
		// bugActivities holds the latest saved value per activity id, because later rows overwrite
		// earlier ones in getActivityData.
		Hashtable bugActivities = getActivityData(bs, getGeneralDataRowSets(getActivitiesFromHistory(request, bs)), null);

		Hashtable changes = new Hashtable();
		Enumeration en = request.mCurrent.keys();
		while (en.hasMoreElements()) {

			String key = (String) en.nextElement();
			// Only request parameters named with the inherited customPrefix followed by a known
			// activity id are compared.
			if (!(key.indexOf(customPrefix) == 0))
				continue;

			key = key.substring(customPrefix.length());

			// reference by the key
			CaseRecord cr = (CaseRecord) mActivities.get(key);
			if (cr == null)
				continue;

			String newVal = request.getAttribute(customPrefix + key);

			// for date convert the differently formatted date back to milliseconds
			if (cr.intValue == 0) {

				UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");
				// The submitted date text is parsed back into milliseconds so it compares with the
				// stored form; if parsing gives null the raw text is kept.
				Date d = SubmitBug.getDate(request, customPrefix + key, cr.doAction, up, "");

				if (d != null)
					newVal = d.getTime() + "";
			}

			if (newVal != null) {
				String oldVal = (String) bugActivities.get(key);
				// A value is stored only when it differs from the saved one; an empty submission
				// for an activity never saved is not a change, e.g. old "5" and new "5" is
				// skipped, old null and new "" is skipped.
				if (!newVal.equals(oldVal) && !(oldVal == null && newVal.length() == 0))
					changes.put(key, newVal);

			}
		}

		StringBuffer sb = new StringBuffer();

		// each change is written as 1:<activity id><TD>2:<value><TR>
		Enumeration e = changes.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = (String) changes.get(key);
			sb.append(
				ID
					+ ":"
					+ key
					+ CustomUserField.TD
					+ VAL
					+ ":"
					+ val
					+ CustomUserField.TR);
		}

		return sb.toString();
	}

	/**
	 * Returns activity id to value, with the last row for an id winning; when found is given, it
	 * also collects each distinct stage id that has saved rows, in order of first appearance.
	 */
	public Hashtable getActivityData(BugStruct bs, Vector v, Vector found) {
		Hashtable val = new Hashtable();
		// v must not be null here, since size() is called before the null check inside the loop.
		for (int i = 0; i < v.size(); i++) {
			Hashtable row = null;
			if (v != null && !v.isEmpty()) {
				try {
					row = (Hashtable) v.elementAt(i);
				} catch (Exception e) {
				}
			}

			if (row != null) {
				// activity/activity name refIndex, value
				Object act = row.get(""+ID);
				val.put(act, row.get(""+VAL));
				CaseRecord cr = (CaseRecord) mActivities.get(act);
				if (cr != null && found != null && !found.contains(cr.ifClause))
					found.addElement(cr.ifClause);
			}
		}
		
		return val;
	}

	// format the field specific entry
	public void customFormatting(
		Request request,
		BugStruct bugStruct,
		boolean readOnlyView,
		boolean isContactUpdate,
		boolean readOnlyUpdate,
		boolean isFileEntry,
		Object value,
		int span,
		String prefix,
		UserProfile userProfile,
		String styles,
		WorkflowStruct workflowStruct,
		StringBuffer out,
		StringBuffer gatherCustomUpdates) {

		boolean newStruct = false;
		// Setting the field's custom formula to an import method name runs that import on the next
		// display; clearing the formula and storing the field stops it from repeating.
		if ("importStagesWorkflow".equals(userField.mCustomClassFormula)) {
			importStagesWorkflow();
			newStruct = true;
		}
		if ("importStageEndReasonWorkflow".equals(userField.mCustomClassFormula)) {
			importStageEndReasonWorkflow();
			newStruct = true;
		}
			
		// force save the proper struct at first
		if (newStruct) {
			// so we dont automatically do this next time
			userField.mCustomClassFormula = "";
			BugManager bManager = ContextManager.getBugManager(request);

			try {
				bManager.mFldStorageHelper.storeFld(userField);
				bManager.addField(userField);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		String val = "";
		String actFromHistory;
		try {
			actFromHistory = getActivitiesFromHistory(request, bugStruct);
		} catch (Exception e) {
			// If the history cannot be read, nothing is written for this field.
			return;
		}

		Vector v = getGeneralDataRowSets(actFromHistory);

		out.append("<TD colspan=4>\n<a id=activityTop name=activityTop></a>");

		String currentStage = "";

		
		// get the data from the user field
		if (CURRENTSTAGE < 100) {
			try {
				currentStage = ( ((Field) MainMenu.mFieldTable.get(new Integer(CURRENTSTAGE))).get(bugStruct).toString());
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		} else {
			if (bugStruct.getUserField(CURRENTSTAGE - 100) != null)
				currentStage = bugStruct.getUserField(CURRENTSTAGE - 100).toString();
		}

		String currentStageId = (String) mStageNames.get(currentStage);
		Vector found = new Vector();
		Hashtable SavedActivities = getActivityData(bugStruct, v, found);

		StringBuffer tempStages = new StringBuffer();
		boolean one = true;
		
		if (currentStageId != null) {
			// The current stage is drawn first with the bug, so it is visible and can be editable;
			// it also opens the stage bar with a bold "Stage History" link.
			out.append(getStage(request, bugStruct, isContactUpdate, currentStageId, SavedActivities, tempStages));
		}
			
		// The current stage id, when known, is the first entry of the script's stage list.
		String currElement = currentStageId != null ? "'" + currentStageId + "'" : "";
		for (int i = 0; i < found.size(); i++) {
			String sid = (String) found.elementAt(i);
			// Every other stage that has saved values is drawn hidden and read-only, with null
			// passed as the bug, and its id is added to the script's list.
			if (!sid.equals(currentStageId)) {
				currElement += (currElement.length() > 0 ? "," : "") + "'" + sid + "'";

				out.append(
					getStage(
						request,
						null,
						isContactUpdate,
						sid,
						SavedActivities,
						tempStages));

				one = false;
			}
		}

		StringBuffer stages = new StringBuffer();
		
		
		// The stage bar and switcher script are emitted only when at least one stage other than
		// the current one was drawn; with only one stage nothing is added.
		if (one) {
			stages = new StringBuffer();
		} else {
			String stageScript = "\n";
			stageScript += "<script>"; 
			 
			stageScript += "\nvar stageIds = [" + currElement + "];";
			// selectStage hides every listed stage table and resets its link, then shows the
			// chosen one and scrolls back to the activityTop anchor; the ids must match the
			// stage<id> and stageLink<id> elements written by getStage.
			stageScript += "\nfunction selectStage(stageId) {";
			
			stageScript += "\n  for (var i=0;i<stageIds.length;i++) {";
			stageScript += "\n    var stage = document.getElementById('stage' + stageIds[i]);";
			stageScript += "\n    stage.style.display = 'none';";
			stageScript += "\n    var stageLink = document.getElementById('stageLink' + stageIds[i]);";
			stageScript += "\n    stageLink.style.textDecoration = 'underline';";
			stageScript += "\n    stageLink.style.fontWeight = 'normal';";
			stageScript += "\n    stageLink.style.cursor = 'pointer';";
			stageScript += "\n  }";
			stageScript += "\n  stage = document.getElementById('stage' + stageId);";
			stageScript += "\n  stage.style.display = '';";
			stageScript += "\n  stageLink = document.getElementById('stageLink' + stageId);";
			stageScript += "\n  stageLink.style.textDecoration = 'none';";
			stageScript += "\n  stageLink.style.fontWeight = 'bold';";
			stageScript += "\n  stageLink.style.cursor = 'default';";
			stageScript += "\n  jumpToAnchor();";
			stageScript += "\n}";
						
			stageScript += "\nfunction jumpToAnchor() {"; 
			stageScript += "\n  location.hash = '#activityTop';";
			stageScript += "}";
			
			stageScript += "\n</script>";
							
			stages.append("<table width=100% border=0 cellpadding=0 cellspacing=4><tr><td>");
			stages.append(stageScript);
			stages.append(tempStages.toString());
			stages.append("</td></tr></table>");
		}

		out.append(stages.toString());

		// we add a hidden input box in the form so the activity appear on form submit
		out.append("<input type=hidden name=field" + userField.mId + " value=3>");

		out.append("\n</TD>\n</TR>");

	}

	public String getStage(Request request,
			BugStruct bugStruct, 
			boolean isContactUpdate, 
			String stageName, 
			Hashtable SavedActivities, 
			StringBuffer stageBar) {
		
		// Writes one stage's activity table and appends that stage's link to stageBar; a non-null
		// bugStruct marks the current stage.
		StringBuffer sb = new StringBuffer();
		
		boolean currentStage = bugStruct != null; 
		String stageDivDisplay = "";
		if (bugStruct == null)
			stageDivDisplay = " style=\"display: none;\"";
		
		String stageIds = " onclick=\"selectStage('" + stageName + "');\"";
		
		// add the link for this stage to the stage bar
		if (currentStage)
			stageBar.append("<hr><b>Stage History:</b> <span" + stageIds + " style=\"padding: 4px; border:1px solid black; font-weight: bold;\" id=\"stageLink" + stageName + "\">" + mStageIds.get(stageName) + "</span>");
		else
			stageBar.append(" <span" + stageIds + " id=\"stageLink" + stageName + "\" style=\"padding: 4px; border:1px solid black; cursor: pointer; text-decoration: underline;\">" + mStageIds.get(stageName) + "</span>");
			
		sb.append("<table id=\"stage" + stageName + "\"" + stageDivDisplay + " border=0 cellpadding=0 cellspacing=4>");

		Vector activities = (Vector) mStageActivities.get(stageName);
		// A stage id with no activities yields a closed one-row table instead of activity rows.
		if (activities == null) {
			sb.append("<tr><td>" + stageName + " - No activities for this stage.</td></tr></table>");
			return sb.toString();
		}
		
		for (int j = 0; j < activities.size(); j++) {
			String activityRef = (String) activities.elementAt(j);
			if (activityRef == null)
				continue;

			String existValue = (String) SavedActivities.get(activityRef);
			CaseRecord cr = (CaseRecord) mActivities.get(activityRef);

			// For the current stage, the bug's end-reason user field value is compared with the
			// end reasons that the activity's "Required for" rules allow.
			String enabled = (currentStage) ? (String) bugStruct.getUserField(ENDREASON - 100) : "";
			
			boolean enableEdit = false;
			// Example: an activity with rule id E1 and mEndReasons mapping E1 to "Won" is editable
			// only while the bug's end reason is "Won".
			for (int k = 0; currentStage && k < cr.byteBuffer.size(); k++) {
				String endReason = (String) mEndReasons.get(cr.byteBuffer.elementAt(k));
				if (endReason != null && endReason.equals(enabled)) {
					enableEdit = true;
					break;
				}
			}
			
			// Hidden stages and contact updates are always read-only.
			if (!currentStage || isContactUpdate || !enableEdit)
				enableEdit = false;

			// show a tick or exclamation mark depending on data
			String recStatus = "";
			
			// A tick marks an activity with a saved value; an activity that is editable but still
			// empty gets the required mark.
			if (SavedActivities.get(cr.formName) != null)
				recStatus = "<img src=\"<SUB REVISIONPREFIX>com/other/horizon/success.gif\" border=0>";
			else if (enableEdit)
				recStatus = "<img src=\"<SUB REVISIONPREFIX>com/other/horizon/required.gif\" border=0>&nbsp;";

			String calendarLink = "";
			String input = customPrefix + activityRef;

			if (cr.intValue == 0) {
				// date
				if (existValue != null && existValue.length() > 0) {
					UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");
					// A date value is parsed as milliseconds; a non-numeric saved value is shown as
					// escaped text.
					Date d = null;
					// Saved dates are milliseconds; a non-numeric saved value is escaped and shown
					// as text.
					try {
						d = new Date(new Long(existValue.toString()).longValue());
					} catch (NumberFormatException e) {
						existValue = escapeHtml(existValue);
					}
					if (d == null) {
						// keep the escaped saved text
					} else if (enableEdit) {
						// The editable form uses the input date format; the read-only form uses
						// the display format.
						existValue = ModifyBug.fixDateInput(d, up);
					} else {
						existValue = ModifyBug.fixDate(d, up) + "&nbsp;";
					}
				}
				if (enableEdit) {
					calendarLink += "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" " +
								"title=\"<SUB sDateFormat><SUB sShowCalendar>\" " +
								"alt=\"<SUB sDateFormat><SUB sShowCalendar>\" " +
								"border=0 onclick=\"javascript:cal_show(event,'entry_form." + input + "','<SUB calendarDateFormat>');\">";
				}
			} else {
				// Free text is escaped before it is placed in a textarea or div; a null value
				// stays null and is shown as empty below.
				existValue = escapeHtml(existValue);
			}

			String headerBg = "";
						
			sb.append(
				"\n<tr><td class=label><table width=100% border=0 cellspacing=0 cellpadding=0><tr><td>" + recStatus + cr.doAction + ":</td><td align=right>" + calendarLink + "</td></tr></table></td>");

			String midBlankTd = "";
			String elementTdColspan = "colspan=1";
			
			String blankDatesTd = "<td class=label>&nbsp;</td><td class=input>&nbsp;</td>";
			
			// Each row spans four cells after the label: a date takes one cell plus two blank
			// cells, and a note takes one cell spanning three.
			if (enableEdit) {
				String element = "";
				
				// if date
				if (cr.intValue == 0) {
					// The input name is customPrefix plus the activity id, which
					// customPopulateText uses to find submitted values.
					element = "<INPUT class=formInput " + "value=\"" + (existValue == null ? "" : existValue) + "\"" + 
							"NAME=\"" + input + "\" " + 
							"ID=\"" + input + "\">";
					midBlankTd = blankDatesTd;
				} else { 
					// if note
					elementTdColspan = "colspan=3";
					element = "<TEXTAREA class=fullLine rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\" NAME=\"" + input + "\" " + "ID=\"" + input + "\">" + (existValue == null ? "" : existValue) + "</textarea>";
				}
				
				// The input is only filled if the enable control was set properly
				sb.append("<td style=\"padding-right: 6px;\" class=input " + elementTdColspan + ">" + element + "</td>" + midBlankTd + "</tr>");
			} else {
				if (cr.intValue == 0) {
					midBlankTd = blankDatesTd;
				} else { 
					// if note
					elementTdColspan = "colspan=3";
				}
				
				sb.append(
					"<TD valign=top class=in " + elementTdColspan + ">"
						+ "<DIV name="
						+ input
						+ " id="
						+ input
						+ " class=in>"
						+ (existValue == null ? "" : existValue)
						+ "&nbsp;</DIV></TD>" +
						midBlankTd + "</tr>");
			}
		}

		sb.append("</table>");
		
		return sb.toString();
	}
}
