/*
 * Keeps one manager per context id that caches a tracker's bugs, attachments, fields, filters,
 * reports, charts, groups, users, projects and other configuration records in Hashtables, and
 * hands persistent work to pluggable storage helpers. getInstance builds a manager and, unless
 * duplicate checking is on, runs init1, which sets the bug directory, gathers stylesheet names and
 * calls init to choose database or file helpers and run each helper's init. Most store methods
 * write through a helper first and then update the matching cache, while delete methods drop the
 * cache entry and then ask the helper. resetStorage swaps every helper in a fixed order, emptying
 * each cache just before its helper's init runs. The class also hands out new ids, computes
 * elapsed times, builds the stylesheet dropdown and copies the bug directory for backups.
 */
package com.other;

import selroria.mod.suggest.CornerSuggest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * The attachment getters further down supply the directory, prefix, extension, page and count-file
 * names that AttachmentManager callers work with, while the attachment caches here track
 * descriptors by bug id and by filename.
 */
public class BugManager implements AttachmentManager {

	/**
	 * Registry of managers keyed by Integer context id. getInstance fills it lazily; reset
	 * replaces the whole table, so managers built earlier stay reachable only through references
	 * callers still hold.
	 */
	private static Hashtable bugManagers = new Hashtable();

	/**
	 * Stays -1 only until the constructor stores the real context id.
	 */
	public int mContextId = -1;
	/**
	 * Starts as the working directory and is replaced by setupBugDir in init1. init, backup and
	 * the css and counter-file code all resolve their paths against it.
	 */
	public String mBugDir = ".";

	/**
	 * Relative directory that getUploadFile tries first before falling back to the bare name.
	 */
	public static String UPLOAD_DIR = "public";

	/**
	 * Base for per-attachment version folders; getAttachmentVersionDirectory appends the
	 * attachment filename to it.
	 */
	public String mAttachmentVersionDir = "./Attachment";
	/**
	 * Copied from mAttachmentVersionDir once, when the instance is built, so a later change to the
	 * version directory does not move the folder directory.
	 */
	public String mAttachmentFolderDir = mAttachmentVersionDir;

	/**
	 * Milliseconds in one day; getElapsedTime divides by it to get whole days.
	 */
	private static long dayMillis = 86400000;

	/**
	 * Counter file names. getAttachmentCountFile and its two sibling getters return the same
	 * literals as these first three, and ensureMRuleCount writes a file with the same name as
	 * MAILRULE_FILE.
	 */
	public static final String ATTACH_FILE = "ACount";
	public static final String ATTACHVERSION_FILE = "AVCount";
	public static final String ATTACHFOLDER_FILE = "AFCount";

	public static final String BUGID_FILE = "BugCount";
	public static final String CHART_FILE = "ChartCount";
	public static final String COLORCODE_FILE = "ColorCodeCount";
	public static final String EVENT_FILE = "EventCount";
	public static final String FIELD_FILE = "FCount";
	public static final String FILTER_FILE = "FSCount";
	public static final String GROUP_FILE = "GCount";
	public static final String MAILRULE_FILE = "MRuleCount";
	public static final String PROJECT_FILE = "PCount";
	public static final String REPORT_FILE = "RepCount";
	public static final String RETURN_FILE = "RMCount";
	public static final String UID_FILE = "UCount";
	public static final String WORKFLOW_FILE = "WFCount";

	/**
	 * Three-state override read by getGenericStorageHelper: null follows the EnableDB global
	 * property, TRUE forces database helpers and FALSE forces file helpers. enableEntireDB and
	 * disableEntireDB set it only for the length of resetStorage.
	 */
	public Boolean mTempEnableDb = null;

	/**
	 * Bugs whose getBugSize is at or above this limit are not cached by loadBug. loadCacheSize can
	 * replace the default with the cacheSize global property.
	 */
	public int mBugCacheSize = 5000;

	/**
	 * Main bug cache keyed by Long bug id. Access goes through getBugList, which may hand back
	 * tempBugList instead.
	 */
	private Hashtable bugs = new Hashtable();
	/**
	 * Values are Vectors of descriptors, one Vector per Long bug id, created on first
	 * addAttachment for that bug.
	 */
	private Hashtable attachmentsByBugId = new Hashtable();
	/**
	 * Same descriptors keyed by mAttachmentFilename. addAttachment, archiveAttachment and
	 * deleteAttachment update it together with attachmentsByBugId.
	 */
	private Hashtable attachmentsByFilename = new Hashtable();
	/**
	 * Both version maps are keyed by the Long parent attachment id: one holds a Vector of
	 * versions, the other a Hashtable of versions by filename. Only addAttachmentVersion fills
	 * them.
	 */
	private Hashtable attachmentVersionsById = new Hashtable();
	private Hashtable versionsByAttachmentId = new Hashtable();
	/**
	 * Keyed by login id; getUserProfile falls back to bracket and case-insensitive matching when
	 * the exact key is missing.
	 */
	private Hashtable userProfiles = new Hashtable();
	/**
	 * Keyed by group name. resetGroupList puts the master group back in every time it empties the
	 * table.
	 */
	private Hashtable groups = new Hashtable();

	/**
	 * Keyed by Integer child id, so one entry per child.
	 */
	private Hashtable hierarchyStructs = new Hashtable();

	private Hashtable projects = new Hashtable();
	private Hashtable mailRules = new Hashtable();
	private Hashtable returnMessages = new Hashtable();
	private Hashtable events = new Hashtable();
	private Hashtable reports = new Hashtable();
	/**
	 * reports is keyed by Long id and reportsByName by "owner.name", with system reports using
	 * FilterStruct.SYSTEM as owner; charts and chartsByName below follow the same pattern.
	 */
	private Hashtable reportsByName = new Hashtable();
	private Hashtable charts = new Hashtable();
	private Hashtable chartsByName = new Hashtable();
	private Hashtable workflows = new Hashtable();
	private Hashtable colorCodes = new Hashtable();
	public Hashtable mColorCodeCache = new Hashtable();

	/**
	 * Fields are keyed twice, by name and by Double id; filters by Long id and by "owner.name".
	 * The add methods write both maps of a pair.
	 */
	private Hashtable fieldsByName = new Hashtable();
	private Hashtable fieldsById = new Hashtable();
	private Hashtable filtersById = new Hashtable();
	private Hashtable filtersByName = new Hashtable();

	/**
	 * Stylesheet names for the style dropdown. getCssOption removes each name it places, so what
	 * is left at the end of getStyleList forms the catch-all list.
	 */
	private DropdownHashtable cssOptions = new DropdownHashtable();

	/**
	 * All helpers stay null until init or resetStorage assigns them; methods that delegate to a
	 * helper need that to have happened first.
	 */
	public IBugStorageHelper mBugStorageHelper = null;
	public IAttachmentStorageHelper mAttachmentStorageHelper = null;
	public IFldStorageHelper mFldStorageHelper = null;
	public IProjectStorageHelper mProjectStorageHelper = null;
	public IFltStorageHelper mFltStorageHelper = null;
	public IGroupStorageHelper mGroupStorageHelper = null;
	public IHsStorageHelper mHsStorageHelper = null;
	public IMailRuleStorageHelper mMailRuleStorageHelper = null;
	public IRetStorageHelper mRetStorageHelper = null;
	public IEventStorageHelper mEventStorageHelper = null;
	public IRepStorageHelper mRepStorageHelper = null;
	public IChartStorageHelper mChartStorageHelper = null;
	public IUserStorageHelper mUserStorageHelper = null;
	public IWfStorageHelper mWfStorageHelper = null;
	public IColorCodeStorageHelper mColorCodeStorageHelper = null;

	/**
	 * 0 means the elapsedTimeOffsetField property has not been read yet, -1 means it is absent,
	 * and a positive value is the custom field id whose value drives the offset.
	 */
	public int mElapsedTimeOffsetField = 0;

	/**
	 * Same literal that getElapsedTimeSeconds passes to the custom field function.
	 */
	public static final String FN_ELAPSED_TIME_OFFSET = "FN_ELAPSED_TIME_OFFSET";

	// Instances are created per context through getInstance
	private BugManager(final int contextId) {
		// Only the id is stored here; nothing is loaded until init1 runs.
		this.mContextId = contextId;
	}

	/**
	 * Order matters: the bug directory must be set before init lists it, and the config instance
	 * is created before init, which reads it through ContextManager. ensureMRuleCount runs after
	 * init, so the mail rule table it scans is the one the helpers set up.
	 */
	public void init1() {
		this.setupBugDir();
		try {
			final Enumeration ze = ZipReader.getInstance().getAllZipEntries();
			while (ze.hasMoreElements()) {
				final String fileName = ((ZipEntry) ze.nextElement()).getName();
				// Any entry whose name contains ".css", including ones in subfolders, is offered
				// to addCss, which filters out the skipped folders.
				if (fileName.indexOf(".css") >= 0) {
					this.addCss(fileName);
				}
			}
		} catch (final Exception e) {
			// A zip failure is logged and startup goes on without zip stylesheets.
			ExceptionHandler.handleException(e);
		}
		ConfigInfo.getInstance(this.mContextId);
		this.init();
		this.ensureMRuleCount();
		CornerSuggest.init();
	}

	/**
	 * The new manager is registered before init1 runs, so any getInstance call for the same
	 * context made during initialization gets this partly built instance instead of starting
	 * another one. When DUPLICATECHECK is set, init1 is skipped here and the caller has to
	 * initialize the manager.
	 */
	public static BugManager getInstance(final int contextId) {
		ContextManager.invalidContextCheck(contextId);
		final Integer cid = new Integer(contextId);
		if (bugManagers.get(cid) == null) {
			final BugManager result = new BugManager(contextId);
			bugManagers.put(cid, result);
			if (!ServerConstants.DUPLICATECHECK) {
				result.init1();
			}
		} // end if
		// Reads back from the table rather than returning the local, so an existing manager and a
		// new one are returned the same way.
		return (BugManager) bugManagers.get(cid);
	} // end getInstance

	/**
	 * The next getInstance for any context builds and initializes a fresh manager.
	 */
	public static void reset() {
		bugManagers = new Hashtable();
	}

	public IBugStorageHelper getStorageHelper() {
		return this.mBugStorageHelper;
	}

	public IAttachmentStorageHelper getAttachmentStorageHelper() {
		return this.mAttachmentStorageHelper;
	}

	/**
	 * The descriptor is ignored; every version uses the one attachment helper.
	 */
	public IAttachmentStorageHelper getAttachmentVersionStorageHelper(
			final AttachmentDescriptor ad) {
		return this.mAttachmentStorageHelper;
	}

	/**
	 * Forces database helpers while resetStorage runs, then returns to null so later helper
	 * lookups follow the EnableDB property again.
	 */
	public void enableEntireDB() throws Exception {
		this.mTempEnableDb = Boolean.TRUE;
		this.resetStorage();
		this.mTempEnableDb = null;
	}

	/**
	 * For each kind of record, picks a database or file helper, empties the matching cache and
	 * then runs the helper's init, so nothing from the previous helper stays in memory unless that
	 * init puts it back. The addMessage calls report progress one kind at a time. Fields,
	 * projects, attachments and bugs come first, then the config is switched, then the remaining
	 * kinds.
	 */
	public void resetStorage() throws Exception {
		ExceptionHandler.addMessage(" fld");
		this.mFldStorageHelper = (IFldStorageHelper) this
				.getGenericStorageHelper("selroria.db.FldDatabaseHelper",
						"com.other.FldFileHelper");
		this.resetFldList();
		this.mFldStorageHelper.init();
		ExceptionHandler.addMessage(" prj");
		this.mProjectStorageHelper = (IProjectStorageHelper) this
				.getGenericStorageHelper("selroria.db.ProjectDatabaseHelper",
						"com.other.ProjectFileHelper");
		this.resetProjectList();
		this.mProjectStorageHelper.init();
		ExceptionHandler.addMessage(" attachments...");
		this.mAttachmentStorageHelper = (IAttachmentStorageHelper) this
				.getGenericStorageHelper("selroria.db.AttachmentDatabaseHelper",
						"com.other.AttachmentFileHelper");
		this.resetAttachmentList();
		this.mAttachmentStorageHelper.init();
		ExceptionHandler.addMessage(" bugs...");
		this.mBugStorageHelper = (IBugStorageHelper) this.getGenericStorageHelper(
				"selroria.db.BugDatabaseHelper", "com.other.BugFileHelper");
		this.resetBugList();
		this.mBugStorageHelper.init();
		ExceptionHandler.addMessage(" cfg");
		// The config storage is switched here, between the bug helpers and the rest.
		ContextManager.getConfigInfo(this.mContextId).enableDB();
		ExceptionHandler.addMessage(" cs");
		this.mChartStorageHelper = (IChartStorageHelper) this
				.getGenericStorageHelper("selroria.db.ChartDatabaseHelper",
						"com.other.ChartFileHelper");
		this.resetChartList();
		this.mChartStorageHelper.init();
		ExceptionHandler.addMessage(" ccs");
		this.mColorCodeStorageHelper = (IColorCodeStorageHelper) this
				.getGenericStorageHelper("selroria.db.ColorCodeDatabaseHelper",
						"com.other.ColorCodeFileHelper");
		this.resetColorCodeList();
		this.mColorCodeStorageHelper.init();
		ExceptionHandler.addMessage(" es");
		this.mEventStorageHelper = (IEventStorageHelper) this
				.getGenericStorageHelper("selroria.db.EventDatabaseHelper",
						"com.other.EventFileHelper");
		this.resetEventList();
		this.mEventStorageHelper.init();
		ExceptionHandler.addMessage(" flt");
		this.mFltStorageHelper = (IFltStorageHelper) this
				.getGenericStorageHelper("selroria.db.FltDatabaseHelper",
						"com.other.FltFileHelper");
		this.resetFltList();
		this.mFltStorageHelper.init();
		ExceptionHandler.addMessage(" grp");
		this.mGroupStorageHelper = (IGroupStorageHelper) this
				.getGenericStorageHelper("selroria.db.GroupDatabaseHelper",
						"com.other.GroupFileHelper");
		this.resetGroupList();
		this.mGroupStorageHelper.init();
		ExceptionHandler.addMessage(" hs");
		this.mHsStorageHelper = (IHsStorageHelper) this.getGenericStorageHelper(
				"selroria.db.HsDatabaseHelper", "com.other.HsFileHelper");
		this.resetHsList();
		this.mHsStorageHelper.init();
		ExceptionHandler.addMessage(" rul");
		this.mMailRuleStorageHelper = (IMailRuleStorageHelper) this
				.getGenericStorageHelper("selroria.db.MailRuleDatabaseHelper",
						"com.other.MailRuleFileHelper");
		this.resetMailRuleList();
		this.mMailRuleStorageHelper.init();
		ExceptionHandler.addMessage(" rs");
		this.mRepStorageHelper = (IRepStorageHelper) this.getGenericStorageHelper(
				"selroria.db.RepDatabaseHelper", "com.other.RepFileHelper");
		this.resetReportList();
		this.mRepStorageHelper.init();
		ExceptionHandler.addMessage(" ret");
		this.mRetStorageHelper = (IRetStorageHelper) this.getGenericStorageHelper(
				"selroria.db.RetDatabaseHelper", "com.other.RetFileHelper");
		this.resetReturnMessageList();
		this.mRetStorageHelper.init();
		ExceptionHandler.addMessage(" use");
		this.mUserStorageHelper = (IUserStorageHelper) this
				.getGenericStorageHelper("selroria.db.UserDatabaseHelper",
						"com.other.UserFileHelper");
		this.resetUserProfileList();
		this.mUserStorageHelper.init();
		ExceptionHandler.addMessage(" wf");
		this.mWfStorageHelper = (IWfStorageHelper) this.getGenericStorageHelper(
				"selroria.db.WfDatabaseHelper", "com.other.WfFileHelper");
		this.resetWfList();
		this.mWfStorageHelper.init();
		// Dashboard storage is shared, so only the manager for context 0 resets it.
		if (this.mContextId == 0) {
			DashboardManager.getInstance().resetStorage();
		}
		// Rebuilt after the user helper has been replaced, so the tags follow the new store.
		ContextManager.getConfigInfo(this.mContextId).initializeUserTagsHash();
	}

	/**
	 * Walks every registered manager. Those whose bug helper is still null, for example managers
	 * that were never initialized, are skipped instead of failing.
	 */
	public static void refreshAllDirtyBugs() throws Exception {
		BugManager bm = null;
		final Enumeration groups = bugManagers.keys();
		while (groups.hasMoreElements()) {
			final Object group = groups.nextElement();
			bm = (BugManager) bugManagers.get(group);
			if (bm.mBugStorageHelper != null) {
				bm.mBugStorageHelper.refresh();
			}
		}
	}

	public void disableEntireDB() throws Exception {
		this.mTempEnableDb = Boolean.FALSE;
		this.resetStorage();
		this.mTempEnableDb = null;
	}

	public synchronized void setBugDirectory(final String directoryName) {
		this.mBugDir = directoryName;
	}

	public String getBugDirectory() {
		return this.mBugDir;
	}

	public static Vector getGroupUsers(final int contextId) {
		Object g = null;
		g = new Vector();
		return (Vector) g;
	}

	/**
	 * Returns the names of groups that can see the project. A group with an empty project list
	 * counts as seeing every project; for example, groups A with no projects and B listing only
	 * "P1" both see "P1", but only A sees "P2".
	 */
	public Vector projectIsVisibleTo(final String projectName) {
		final Hashtable parents = this.getGroupList();
		final Vector visibleTo = new Vector();
		for (final Enumeration e = parents.elements(); e.hasMoreElements();) {
			final Group g = (Group) e.nextElement();
			if (g.mProjectList.isEmpty() || g.mProjectList.contains(projectName)) {
				visibleTo.addElement(g.mGroupName);
			}
		}
		return visibleTo;
	}

	/**
	 * The result always begins with the master group and the named group itself, then adds every
	 * group whose mGroupList names groupName. Groups with a null list are skipped.
	 */
	public Vector groupIsVisibleTo(final String groupName) {
		final Hashtable parents = this.getGroupList();
		final Vector visibleTo = new Vector();
		visibleTo.addElement(Group.MASTERGROUP); // top level is visible to all
		visibleTo.addElement(groupName); // a group is visible to itself
		for (final Enumeration e = parents.elements(); e.hasMoreElements();) {
			final Group g = (Group) e.nextElement();
			if (g.mGroupList != null && g.mGroupList.contains(groupName)) {
				visibleTo.addElement(g.mGroupName);
			}
		}
		return visibleTo;
	}

	public synchronized void resetFldList() {
		this.fieldsByName = new Hashtable();
	}

	public Hashtable getFldList() {
		return this.fieldsByName;
	}

	/**
	 * Keys are Double ids as written by addField; an Integer or Long key will not match.
	 */
	public Hashtable getIntFldList() {
		return this.fieldsById;
	}

	public synchronized void resetFltList() {
		this.filtersById = new Hashtable();
	}

	public Hashtable getFltList() {
		return this.filtersById;
	}

	/**
	 * The master group gets id -1 and the context id, and is added again after every reset, so
	 * lookups by Group.MASTERGROUP work even before the group helper loads anything.
	 */
	public synchronized void resetGroupList() {
		this.groups = new Hashtable();
		final Group master = new Group();
		master.mContextId = this.mContextId;
		master.mGroupId = -1;
		master.mGroupName = Group.MASTERGROUP;
		this.addGroup(master);
	}

	public Hashtable getGroupList() {
		return this.groups;
	}

	public synchronized void resetHsList() {
		this.hierarchyStructs = new Hashtable();
	}

	public Hashtable getHsList() {
		return this.hierarchyStructs;
	}

	public synchronized void resetProjectList() {
		this.projects = new Hashtable();
	}

	public Hashtable getProjectList() {
		return this.projects;
	}

	public synchronized void resetMailRuleList() {
		this.mailRules = new Hashtable();
	}

	public Hashtable getMailRuleList() {
		return this.mailRules;
	}

	public synchronized void resetReturnMessageList() {
		this.returnMessages = new Hashtable();
	}

	public Hashtable getReturnMessageList() {
		return this.returnMessages;
	}

	public synchronized void resetEventList() {
		this.events = new Hashtable();
	}

	public Hashtable getEventList() {
		return this.events;
	}

	public synchronized void resetReportList() {
		this.reports = new Hashtable();
	}

	public Hashtable getReportList() {
		return this.reports;
	}

	public synchronized void resetColorCodeList() {
		this.colorCodes = new Hashtable();
	}

	public Hashtable getColorCodeList() {
		return this.colorCodes;
	}

	public synchronized void resetChartList() {
		this.charts = new Hashtable();
	}

	public Hashtable getChartList() {
		return this.charts;
	}

	public synchronized void resetUserProfileList() {
		this.userProfiles = new Hashtable();
	}

	public Hashtable getUserProfileList() {
		return this.userProfiles;
	}

	/**
	 * The id is cut to an int and boxed as a Double to match the keys addField writes; 103.9 looks
	 * up the key 103.0.
	 */
	public UserField getField(final double fid) {
		return (UserField) this.fieldsById.get(new Double((int) fid));
	}

	public UserField getField(final String fname) {
		return (UserField) this.fieldsByName.get(fname);
	}

	/**
	 * Writes both maps, replacing any earlier entry with the same name or id. Renaming a field and
	 * adding it again leaves the old name key pointing at it.
	 */
	public void addField(final UserField field) {
		this.fieldsByName.put(field.mName, field);
		this.fieldsById.put(new Double(field.mId), field);
	}

	/**
	 * Adds new dropdown values to a field. Ids above 100 address custom fields as id + 100, so 110
	 * with new key "Beta" adds "Beta" to custom field 10's list if it is missing. Lower ids pick a
	 * built-in config table: 5 is status, 10 is area and 12 is environment.
	 */
	public void addNewValuesToField(int intFieldId, final Hashtable newValues) {
		if (intFieldId > 100) {
			intFieldId -= 100;
			final UserField field = this.getField(intFieldId);
			final Enumeration dropdownChoices = newValues.keys();
			while (dropdownChoices.hasMoreElements()) {
				final String value = (String) dropdownChoices.nextElement();
				if (value != null) {
					// type 2 is a dropdown field
					if (field != null && field.mType == 2) {
						if (field.mList.get(value) == null) {
							field.mList.put(value, value);
						}
					}
				}
			}
			// The custom field is written to storage first and then added back to both field maps;
			// a storage failure is logged and the maps are not refreshed.
			try {
				this.mFldStorageHelper.storeFld(field);
				this.addField(field);
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		} else {
			final ConfigInfo configInfo = ContextManager.getConfigInfo(this.mContextId);
			String hashName = null;
			if (intFieldId == 5) {
				hashName = ConfigInfo.STATUS;
			} else if (intFieldId == 10) {
				hashName = ConfigInfo.AREA;
			} else if (intFieldId == 12) {
				hashName = ConfigInfo.ENV;
			}
			Hashtable temp = configInfo.getHashtable(hashName);
			final Enumeration dropdownChoices = newValues.keys();
			while (dropdownChoices.hasMoreElements()) {
				final String value = (String) dropdownChoices.nextElement();
				// Unlike the custom path, the built-in path also drops empty strings, and existing
				// values are never overwritten.
				if (value != null && value.length() != 0 && temp.get(value) == null) {
					temp.put(value, value);
				}
			}
			try {
				// updateHashtable stores the extended table; a failure is only logged.
				configInfo.updateHashtable(hashName, temp);
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Files whose names start with "passit" are dropped unless the PASSIT flag is on. The named
	 * special stylesheets and anything under the tiny_mce, jquery or lightbox folders are skipped;
	 * everything else is stored with its name as both key and value, so a repeated name is kept
	 * only once.
	 */
	public void addCss(final String fileName) {
		if (fileName.indexOf("passit") == 0 && !ServerConstants.PASSIT) {
			return;
		}
		if (("print.css").equals(fileName)) {
			// skip
		} else if (("TinyMce.css").equals(fileName)) {
			// skip
		} else if (("TinyMce.css").equals(fileName)) {
			// skip
		} else if (fileName.startsWith("tiny_mce/")) {
			// skip
		} else if (fileName.startsWith("jquery/")) {
			// skip
		} else if (fileName.startsWith("lightbox/")) {
			// skip
		} else {
			this.cssOptions.put(fileName, fileName);
		}
	}

	/**
	 * Returns one option tag, marked SELECTED when fileName equals currCss. The option is produced
	 * only if the name is still in cssOptions; removing it here stops it from showing again in the
	 * catch-all list that getStyleList appends. A missing or already used name gives "".
	 */
	public String getCssOption(final String fileName, final String currCss) {
		String result = "";
		String selected = "";
		if (fileName.equals(currCss)) {
			selected = "SELECTED";
		} // end if
		if (this.cssOptions.remove(fileName) != null) {
			result = result + "<option value=\"" + fileName + "\" " + selected + ">"
					+ fileName + "</option>\n";
		}
		return result;
	}

	/**
	 * cssOptions is rebuilt first because earlier getCssOption calls removed entries from it. The
	 * list is built in fixed groups, each headed by an option whose value is the group's first
	 * stylesheet, followed by whatever stylesheets remain.
	 */
	public String getStyleList(String currCss) {
		this.checkCssFiles();
		final StringBuffer result = new StringBuffer();
		result
				.append("<option value=\"fitOrange.css\">&nbsp;&nbsp;[ FIT Dropdown ]</option>\n");
		result.append(this.getCssOption("fitOrange.css", currCss));
		result.append(this.getCssOption("fitDeepOrange.css", currCss));
		result.append(this.getCssOption("fitBlue.css", currCss));
		result.append(this.getCssOption("fitGray.css", currCss));
		result.append(this.getCssOption("fitWhite.css", currCss));
		result.append(this.getCssOption("fitYellow.css", currCss));
		result.append(this.getCssOption("fitRed.css", currCss));
		result.append(this.getCssOption("fitGold.css", currCss));
		result.append(this.getCssOption("fitOlive.css", currCss));
		result.append(this.getCssOption("fitDarkGreen.css", currCss));
		result.append(this.getCssOption("fitBrown.css", currCss));
		if (ServerConstants.PASSIT) {
			result.append(this.getCssOption("passit.css", currCss));
		}

		result
				.append("<option value=\"wideBlueCells.css\">  </option>\n");
		result
				.append("<option value=\"wideBlueCells.css\">&nbsp;&nbsp;[ Wide Blue (both)]</option>\n");
		result.append(this.getCssOption("wideBlueCells.css", currCss));
		result
				.append("<option value=\"tabWideBlueCells.css\">  </option>\n");
		result
				.append("<option value=\"tabWideBlueCells.css\">&nbsp;&nbsp;[ Tabbed ]</option>\n");
		result.append(this.getCssOption("tabWideBlueCells.css", currCss));
		result.append(this.getCssOption("tabOnHoverBlue.css", currCss));

		result.append("<option value=\"leftMenu.css\"> </option>\n");
		result.append("<option value=\"leftMenu.css\">&nbsp;&nbsp;[ Left Menu ]</option>\n");
		result.append(this.getCssOption("leftMenu.css", currCss));

		result.append("<option value=\"main.css\">  </option>\n");
		result
				.append("<option value=\"main.css\">&nbsp;&nbsp;[ HyperLink/Custom ]</option>\n");
		String temp = result.toString();
		// If a fixed option was already marked, currCss is cleared so the trailing dropdown does
		// not mark a second one. For example, currCss "fitBlue.css" is marked in the first group
		// and the rest is built with "".
		if (temp.indexOf(" SELECTED") > 0) {
			currCss = "";
		}
		temp = temp + this.cssOptions.getDropdown(currCss, null, null);
		return temp;
	}

	/**
	 * System filters are filed under the FilterStruct.SYSTEM owner so all users share one name
	 * space for them; a user filter "Open" owned by "u1" gets the key "u1.Open". Adding another
	 * filter under the same key replaces the earlier name mapping.
	 */
	public void addFilter(final FilterStruct fs) throws IOException {
		String owner = fs.mFilterOwner;
		if (fs.mSystemFilter) {
			owner = FilterStruct.SYSTEM;
		}
		this.filtersById.put(new Long(fs.mFilterId), fs);
		this.filtersByName.put(owner + "." + fs.mFilterName, fs);
	}

	public FilterStruct getFilter(final long fid) {
		return (FilterStruct) this.filtersById.get(new Long(fid));
	}

	public FilterStruct getFilter(final String owner, final String name) {
		return (FilterStruct) this.filtersByName.get(owner + "." + name);
	}

	/**
	 * A system filter with the name wins over the owner's own filter of the same name; the owner's
	 * filter is returned only when no system one exists.
	 */
	public FilterStruct getSystemFilter(final String owner, final String name) {
		if (this.filtersByName.get(FilterStruct.SYSTEM + "." + name) != null) {
			return (FilterStruct) this.filtersByName.get(FilterStruct.SYSTEM + "." + name);
		}
		return (FilterStruct) this.filtersByName.get(owner + "." + name);
	}

	public Enumeration getAllFilters() {
		return this.filtersById.elements();
	}

	/**
	 * The name key is rebuilt exactly as addFilter built it, so both maps lose the entry. The
	 * cache is changed before storage, and a storage failure is logged rather than thrown, so the
	 * entry is gone from memory even if the stored copy remains.
	 */
	public void deleteFilter(final long id) throws IOException {
		final FilterStruct fs = (FilterStruct) this.filtersById.get(new Long(id));
		if (fs != null) {
			this.filtersById.remove(new Long(id));
			this.filtersByName.remove((fs.mSystemFilter ? FilterStruct.SYSTEM : fs.mFilterOwner) + "." + fs.mFilterName);
			try {
				this.mFltStorageHelper.deleteFlt(new Long(id));
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		} // endif
	}

	/**
	 * uid must not be null, because equals is called on it. System filters are left out even when
	 * uid owns them.
	 */
	public Vector getFiltersForUser(final String uid) {
		final Vector v = new Vector();
		for (final Enumeration e = this.filtersById.keys(); e.hasMoreElements();) {
			final FilterStruct fs = (FilterStruct) this.filtersById.get(e.nextElement());
			if (uid.equals(fs.mFilterOwner) && !fs.mSystemFilter) {
				v.addElement(fs);
			} // end if
		} // end for
		return v;
	}

	public Vector getSystemFilters() {
		final Vector v = new Vector();
		for (final Enumeration e = this.filtersById.keys(); e.hasMoreElements();) {
			final FilterStruct fs = (FilterStruct) this.filtersById.get(e.nextElement());
			if (fs.mSystemFilter) {
				v.addElement(fs);
			} // end if
		} // end for
		return v;
	}

	/**
	 * Reports reuse FilterStruct.SYSTEM as the owner prefix for system entries, so report and
	 * filter name keys share the same format.
	 */
	public void addReport(final ReportStruct rs) throws IOException {
		String owner = rs.mReportOwner;
		if (rs.mSystemReport) {
			owner = FilterStruct.SYSTEM;
		}
		this.reports.put(new Long(rs.mReportId), rs);
		this.reportsByName.put(owner + "." + rs.mReportName, rs);
	}

	public ReportStruct getReport(final long id) {
		return (ReportStruct) this.reports.get(new Long(id));
	}

	public ReportStruct getReport(final String owner, final String name) {
		return (ReportStruct) this.reportsByName.get(owner + "." + name);
	}

	/**
	 * Checks the system name first, as getSystemFilter does, and falls back to the owner's report.
	 */
	public ReportStruct getSystemReport(final String owner, final String name) {
		if (this.reportsByName.get(FilterStruct.SYSTEM + "." + name) != null) {
			return (ReportStruct) this.reportsByName.get(FilterStruct.SYSTEM + "."
					+ name);
		}
		return (ReportStruct) this.reportsByName.get(owner + "." + name);
	}

	public Enumeration getAllReports() {
		return this.reports.elements();
	}

	/**
	 * Same order as deleteFilter: both cache maps first, then the report helper, with storage
	 * errors only logged.
	 */
	public void deleteReport(final long id) throws IOException {
		final ReportStruct rs = (ReportStruct) this.reports.get(new Long(id));
		if (rs != null) {
			this.reports.remove(new Long(id));
			this.reportsByName.remove((rs.mSystemReport ? FilterStruct.SYSTEM : rs.mReportOwner) + "." + rs.mReportName);
			try {
				this.mRepStorageHelper.delete(new Long(id));
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		} // endif
	}

	/**
	 * Only non-system reports owned by uid are returned; uid must be non-null.
	 */
	public Vector getReportsForUser(final String uid) {
		final Vector v = new Vector();
		for (final Enumeration e = this.reports.keys(); e.hasMoreElements();) {
			final ReportStruct rs = (ReportStruct) this.reports.get(e.nextElement());
			if (uid.equals(rs.mReportOwner) && !rs.mSystemReport) {
				v.addElement(rs);
			} // end if
		} // end for
		return v;
	}

	public Vector getSystemReports() {
		final Vector v = new Vector();
		for (final Enumeration e = this.reports.keys(); e.hasMoreElements();) {
			final ReportStruct rs = (ReportStruct) this.reports.get(e.nextElement());
			if (rs.mSystemReport) {
				v.addElement(rs);
			} // end if
		} // end for
		return v;
	}

	/**
	 * Charts follow the same two-map scheme, with FilterStruct.SYSTEM as the owner for system
	 * charts.
	 */
	public void addChart(final ChartStruct cs) throws IOException {
		String owner = cs.mChartOwner;
		if (cs.mSystemChart) {
			owner = FilterStruct.SYSTEM;
		}
		this.charts.put(new Long(cs.mChartId), cs);
		this.chartsByName.put(owner + "." + cs.mChartName, cs);
	}

	public ChartStruct getChart(final long id) {
		return (ChartStruct) this.charts.get(new Long(id));
	}

	public ChartStruct getChart(final String owner, final String name) {
		return (ChartStruct) this.chartsByName.get(owner + "." + name);
	}

	public ChartStruct getSystemChart(final String owner, final String name) {
		if (this.chartsByName.get(FilterStruct.SYSTEM + "." + name) != null) {
			return (ChartStruct) this.chartsByName.get(FilterStruct.SYSTEM + "." + name);
		}
		return (ChartStruct) this.chartsByName.get(owner + "." + name);
	}

	public Enumeration getAllCharts() {
		return this.charts.elements();
	}

	/**
	 * Removes by id and by the rebuilt "owner.name" key, then deletes from storage and logs any
	 * failure.
	 */
	public void deleteChart(final long id) throws IOException {
		final ChartStruct cs = (ChartStruct) this.charts.get(new Long(id));
		if (cs != null) {
			this.charts.remove(new Long(id));
			this.chartsByName.remove((cs.mSystemChart ? FilterStruct.SYSTEM : cs.mChartOwner) + "." + cs.mChartName);
			try {
				this.mChartStorageHelper.delete(new Long(id));
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		} // endif
	}

	/**
	 * Only non-system charts owned by uid are returned; uid must be non-null.
	 */
	public Vector getChartsForUser(final String uid) {
		final Vector v = new Vector();
		for (final Enumeration e = this.charts.keys(); e.hasMoreElements();) {
			final ChartStruct cs = (ChartStruct) this.charts.get(e.nextElement());
			if (uid.equals(cs.mChartOwner) && !cs.mSystemChart) {
				v.addElement(cs);
			} // end if
		} // end for
		return v;
	}

	public Vector getSystemCharts() {
		final Vector v = new Vector();
		for (final Enumeration e = this.charts.keys(); e.hasMoreElements();) {
			final ChartStruct cs = (ChartStruct) this.charts.get(e.nextElement());
			if (cs.mSystemChart) {
				v.addElement(cs);
			} // end if
		} // end for
		return v;
	}

	public Hashtable getFieldTable() {
		return this.fieldsByName;
	}

	/**
	 * Storage archives the bug first; if that throws, the cache is left alone. The loop runs from
	 * the last index down because archiveAttachment removes each descriptor from this same Vector,
	 * and going forward would skip entries as the indices shift.
	 */
	public synchronized void archiveBug(final long bugid) throws IOException {
		this.mBugStorageHelper.archiveBug(bugid);
		this.getBugList().remove(new Long(bugid));
		final Vector v = this.getAttachments(bugid);
		if (v != null) {
			for (int i = v.size() - 1; i >= 0; i--) {
				this.archiveAttachment((AttachmentDescriptor) v.elementAt(i));
			} // end for
		} // endif
	}

	public synchronized BugStruct unarchiveBug(final Request req, final long bugid)
			throws Exception, IOException, SelroriaDataAccessException {
		return this.unarchiveBug(req, bugid, "");
	}

	/**
	 * Restores the bug in storage, reloads it (which caches it), appends a trace entry whose notes
	 * text is the localized unarchived string, and stores it so the entry is written and then
	 * cleared. Attachments are restored last, into the attachment caches. The one-argument
	 * overload passes "" as resetEntered.
	 */
	public synchronized BugStruct unarchiveBug(final Request req, final long bugid,
			final String resetEntered) throws Exception, IOException, SelroriaDataAccessException {
		this.mBugStorageHelper.unarchiveBug(bugid, resetEntered);
		final BugStruct bug = this.loadBug(bugid);
		final BugEntry be = new BugEntry(req.getAttribute("login"),
				bug.mCurrentStatus, bug.mCurrentAssignedTo, "");
		final Hashtable strings = ConfigInfo.getInstance(this.mContextId).getHashtable(
				ConfigInfo.STRINGS);
		be.setTraceField(bug.mContextId, MainMenu.NOTES, HttpHandler.subst(
				"<SUB sBugUnarchived>", null, strings));
		bug.addBugEntry(be);
		this.storeBug(bug);
		this.unarchiveAttachment(bugid);
		return bug;
	}

	public synchronized void moveToRepository(final Request req, final long bugid,
			final String repListKey, final String repName) throws Exception, IOException,
			SelroriaDataAccessException {
		// Only storage is told; the bug stays in the cache.
		this.mBugStorageHelper.moveToRepository(bugid, repListKey, repName);
	}

	public synchronized BugStruct deleteArchivedBug(final Request req, final long bugid)
			throws Exception, IOException, SelroriaDataAccessException {
		return this.deleteArchivedBug(req, bugid, "");
	}

	/**
	 * The archived copy is fetched before anything is deleted so it can be returned. Attachments
	 * go before the bug record, and the id is also dropped from the cache.
	 */
	public synchronized BugStruct deleteArchivedBug(final Request req, final long bugid,
			final String resetEntered) throws Exception, IOException, SelroriaDataAccessException {
		final BugStruct bug = this.mBugStorageHelper.getArchivedBug(bugid, resetEntered);
		this.mAttachmentStorageHelper.deleteArchivedAttachments(bugid);
		this.mBugStorageHelper.deleteArchivedBug(bugid, resetEntered);
		this.getBugList().remove(new Long(bugid));
		return bug;
	}

	/**
	 * The helper runs first, so a storage failure leaves both attachment caches unchanged. The
	 * descriptor is then removed from its bug's Vector and from the filename map.
	 */
	public synchronized void archiveAttachment(final AttachmentDescriptor ad) throws IOException,
			SelroriaDataAccessException {
		this.mAttachmentStorageHelper.archiveAttachment(ad);
		final Long id = new Long(ad.mBugId);
		final Vector v = (Vector) this.attachmentsByBugId.get(id);
		if (v != null) {
			v.removeElement(ad);
		}
		this.attachmentsByFilename.remove(ad.mAttachmentFilename);
	}

	public synchronized void unarchiveAttachment(final long bugId) throws IOException,
			SelroriaDataAccessException {
		// Each descriptor the helper restores goes back into both caches through addAttachment.
		final Vector temp = this.mAttachmentStorageHelper.unarchiveAttachment(bugId);
		for (final Enumeration e = temp.elements(); e.hasMoreElements();) {
			this.addAttachment((AttachmentDescriptor) e.nextElement());
		}
	}

	public synchronized void deleteArchivedAttachments(final long bugId) throws IOException,
			SelroriaDataAccessException {
		this.mAttachmentStorageHelper.deleteArchivedAttachments(bugId);
	}

	public synchronized void deleteAttachment(final AttachmentDescriptor ad) throws IOException,
			SelroriaDataAccessException {
		// Same order as archiveAttachment: storage first, then the bug Vector and the filename
		// map.
		this.mAttachmentStorageHelper.deleteAttachment(ad);
		final Long id = new Long(ad.mBugId);
		final Vector v = (Vector) this.attachmentsByBugId.get(id);
		if (v != null) {
			v.removeElement(ad);
		}
		this.attachmentsByFilename.remove(ad.mAttachmentFilename);
	}

	public synchronized void deleteAttachmentVersion(final AttachmentDescriptor parentAd,
			final AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
		this.mAttachmentStorageHelper.deleteAttachmentVersion(parentAd, ad);
	}

	public synchronized void deleteAttachmentFolder(final AttachmentFolder folder) throws IOException,
			SelroriaDataAccessException {
		this.mAttachmentStorageHelper.deleteAttachmentFolder(folder);
	}

	public String getDataAccessError() {
		return this.mBugStorageHelper.getDataAccessError();
	}

	/**
	 * These store, update and content methods only call the attachment helper under this manager's
	 * lock; none of them touches attachmentsByBugId or attachmentsByFilename.
	 */
	public synchronized void storeAttachment(final AttachmentDescriptor ad, final Object data)
			throws IOException, SelroriaDataAccessException {
		this.mAttachmentStorageHelper.storeAttachment(ad, data);
	}

	public synchronized void storeAttachmentVersion(final AttachmentDescriptor parentAd, final AttachmentDescriptor ad,
			final Object data) throws IOException, SelroriaDataAccessException {
		this.mAttachmentStorageHelper.storeAttachmentVersion(parentAd, ad, data);
	}

	public synchronized void storeAttachmentFolder(final AttachmentFolder folder) throws IOException,
			SelroriaDataAccessException {
		this.mAttachmentStorageHelper.storeAttachmentFolder(folder);
	}

	public synchronized void swapAttachmentVersion(final AttachmentDescriptor parentAd,
			final AttachmentDescriptor currAd, final Object data) throws IOException,
			SelroriaDataAccessException {
		this.mAttachmentStorageHelper.swapAttachmentVersion(parentAd, currAd, data);
	}

	public synchronized void updateAttachment(final AttachmentDescriptor ad) throws IOException,
			SelroriaDataAccessException {
		this.mAttachmentStorageHelper.updateAttachment(ad);
	}

	public synchronized String getAttachmentContent(final AttachmentDescriptor ad)
			throws IOException, SelroriaDataAccessException {
		return this.mAttachmentStorageHelper.getContent(ad);
	}

	public synchronized String getAttachmentVersionContent(AttachmentDescriptor parentAd, AttachmentDescriptor ad)
			throws IOException, SelroriaDataAccessException {
		return this.mAttachmentStorageHelper.getVersionContent(parentAd, ad);
	}

	public synchronized InputStream getAttachmentContentAsStream(final AttachmentDescriptor ad)
			throws IOException, SelroriaDataAccessException {
		return this.mAttachmentStorageHelper.getContentAsStream(ad);
	}

	public synchronized InputStream getAttachmentVersionContentAsStream(final AttachmentDescriptor parentAd, final AttachmentDescriptor ad)
			throws IOException, SelroriaDataAccessException {
		return this.mAttachmentStorageHelper.getVersionContentAsStream(parentAd, ad);
	}

	/**
	 * Always reads from storage, never from the cache, and caches the result when it is small
	 * enough.
	 */
	public synchronized BugStruct loadBug(final long bugid) throws Exception, IOException,
			SelroriaDataAccessException {
		return this.loadBug(bugid, true);
	}

	/**
	 * With PASSIT on and a stop date set, the stored bug is replaced by the view that
	 * PassitPrintManager.applyStopDate returns. With the default limit of 5000, a bug of size 4999
	 * is cached and one of size 5000 is not, even when useCache is true.
	 */
	public synchronized BugStruct loadBug(final long bugId, final boolean useCache) throws Exception,
			IOException, SelroriaDataAccessException {
		// get bug from storage
		BugStruct result = this.mBugStorageHelper.loadBug(bugId);
		if (ServerConstants.PASSIT && BugManager.stopDate != null) {
			result = PassitPrintManager.applyStopDate(BugManager.stopDate, result);
		}
		if (useCache && result.getBugSize() < this.mBugCacheSize) {
			this.addBug(result);
		} else if (result.getBugSize() >= this.mBugCacheSize) {
			// too big to be cached
		}
		return result;
	}

	public synchronized void storeBug(final BugStruct bug) throws IOException, CloneNotSupportedException {
		this.storeBug(bug, 0);
	}

	/**
	 * Writes the bug, clears its pending entries and caches it, then notifies the Ajax menu for
	 * the bug's context.
	 */
	public synchronized void storeBug(final BugStruct bug, final int recursionCount) throws IOException {
		this.mBugStorageHelper.storeBug(bug);
		bug.clearBugEntries();
		final Long id = new Long(bug.mId);
		this.getBugList().put(id, bug);
		AjaxMainMenuUpdate.getInstance(bug.mContextId).onBugChanged(bug);
		// recalculate the parent bug, at most 5 levels up
		if (bug.mParent > 0 && recursionCount < 5) {
			try {
				final BugStruct parentBug = this.loadBug(bug.mParent);
				if (parentBug != null && parentBug.recalcPM()) {
					this.storeBug(parentBug, recursionCount + 1);
				} else if (parentBug != null) {
					parentBug.clearBugEntries();
				}
			} catch (final Exception ex) {
				System.err.println("Warning: Bug " + bug.mId
						+ " points to nonexistent parent: " + bug.mParent);
			}
		}
	}

	/**
	 * Only bugs currently in the bug list count as children.
	 */
	public boolean isParent(final long bugId) {
		final Vector v = this.getChildren(bugId);
		if (v != null && v.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans the whole bug list and returns null, not an empty Vector, when no bug has bugId as its
	 * parent.
	 */
	public Vector getChildren(final long bugId) {
		Vector result = null;
		for (final Enumeration e = this.getBugList().elements(); e.hasMoreElements();) {
			final BugStruct b = (BugStruct) e.nextElement();
			if (b.mParent == bugId) {
				if (result == null) {
					result = new Vector();
				}
				result.addElement(b);
			}
		}
		return result;
	}

	public void addUserProfile(final UserProfile up) {
		this.userProfiles.put(up.mLoginId, up);
	}

	/**
	 * Linear scan returning the first profile with the numeric uid, or null.
	 */
	public UserProfile getUserProfileWithUid(final int uid) {
		for (final Enumeration e = this.userProfiles.elements(); e.hasMoreElements();) {
			final UserProfile up = (UserProfile) e.nextElement();
			if (up.mUid == uid) {
				return up;
			}
		}
		return null;
	}

	/**
	 * Tries three steps in turn: the exact login key, then the text inside the last pair of
	 * brackets (so "Team Lead [u42]" is looked up as "u42"), then a case-insensitive scan of all
	 * keys. A ']' before the '[' makes substring throw, which is swallowed so the last step still
	 * runs.
	 */
	public UserProfile getUserProfile(final String loginId) {
		if (loginId == null) {
			return null;
		}
		UserProfile result = (UserProfile) this.userProfiles.get(loginId);
		if (result == null) {
			String temp = loginId;
			try {
				final int lbrak = loginId.lastIndexOf('[');
				final int rbrak = loginId.lastIndexOf(']');
				if (lbrak >= 0 && rbrak >= 0) {
					temp = loginId.substring(lbrak + 1, rbrak);
					result = this.getUserProfile(temp);
				}
			} catch (final Exception ex) {
				// do nothing
			}
		}
		if (result == null) {
			final String lcTemp = loginId.toLowerCase();
			final Enumeration e = this.userProfiles.keys();
			while (e.hasMoreElements() && result == null) {
				final String test = (String) e.nextElement();
				if (test.toLowerCase().equals(lcTemp)) {
					result = (UserProfile) this.userProfiles.get(test);
				}
			}
		}
		return result;
	}

	/**
	 * Removes the specified field from the menus of all UserProfiles and then
	 * returns the current UserProfile of the given user
	 *
	 * @param fieldName
	 * @param up
	 * @return UserProfile
	 */
	public UserProfile removeFieldFromProfiles(final String fieldName, final UserProfile up) {
		final UserField uf = this.getField(fieldName);
		for (final Enumeration e = this.getUserProfileList().elements(); e.hasMoreElements();) {
			try {
				final UserProfile profile = (UserProfile) e.nextElement();
				// Custom fields are stored in the menus as the string of id + 100, so field 7 is
				// removed as "107" from both the main and report menus.
				profile.mMenu.removeElement("" + (100 + uf.mId));
				profile.mRepMenu.removeElement("" + (100 + uf.mId));
				// Each profile is written and re-cached on its own; a failure is logged and the
				// loop moves on to the next profile.
				this.mUserStorageHelper.storeUser(profile);
				this.addUserProfile(profile);
			} catch (final Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		// Looked up again by login so the caller gets the cached profile, not the object it passed
		// in.
		return this.getUserProfile(up.mLoginId);
	}

	/**
	 * Despite the parameter name, the Vector is compared against login names from the USERS config
	 * table: every login not in it is returned, and a null Vector returns them all.
	 */
	public Vector getUsersNotInGroup(final Vector groups) {
		final Vector result = new Vector();
		for (final Enumeration uEnum = ConfigInfo.getInstance(this.mContextId).getHashtable(
				ConfigInfo.USERS).keys(); uEnum.hasMoreElements();) {
			final String profile = (String) uEnum.nextElement();
			if ((groups == null || (groups != null && !groups.contains(profile)))) {
				result.addElement(profile);
			}
		}
		return result;
	}

	public Vector getUsersInGroup(final Group group) {
		boolean allGroups = false;
		// A null group or the default id stands for the master group: logins with no profile or
		// with the master group in their groups are returned.
		if (group == null || group.mGroupId == Group.DEFAULTID) {
			allGroups = true;
		}
		final Vector result = new Vector();
		for (final Enumeration uEnum = ConfigInfo.getInstance(this.mContextId).getHashtable(
				ConfigInfo.USERS).keys(); uEnum.hasMoreElements();) {
			final String profile = (String) uEnum.nextElement();
			final UserProfile up = (UserProfile) this.userProfiles.get(profile);
			if (allGroups && (up == null || up.getGroups().contains(Group.MASTERGROUP))) {
				result.addElement(profile);
			} else if ((up != null && group != null && up.getGroups().contains(group.mGroupName))) {
				result.addElement(profile);
			}
		}
		return result;
	}

	/**
	 * Adds to users and returns it, creating it on the first login seen; if the USERS table is
	 * empty, a null argument comes back null. Logins with no profile or in the master group are
	 * always added; members of g only when g.mCanSeeInternal is set; others when one of their
	 * groups is in g.mGroupList.
	 */
	public Vector getUsersForGroup(final Group g, Vector users) {
		for (final Enumeration uEnum = ConfigInfo.getInstance(this.mContextId).getHashtable(
				ConfigInfo.USERS).keys(); uEnum.hasMoreElements();) {
			final String profile = (String) uEnum.nextElement();
			final UserProfile up = (UserProfile) this.userProfiles.get(profile);
			if (users == null) {
				users = new Vector();
			}
			if (users.contains(profile)) {
				// already in the list, continue with the next user
			} else if (up == null || up.getGroups().contains(Group.MASTERGROUP)) {
				users.addElement(profile);
			} else if (up.getGroups().contains(g.mGroupName)) {
				if (g.mCanSeeInternal) {
					users.addElement(up.mLoginId);
				} // end if
			} else {
				for (final Enumeration groupEnum = up.getGroups().elements(); groupEnum.hasMoreElements();) {
					if (g.mGroupList.contains(groupEnum.nextElement())) {
						users.addElement(up.mLoginId);
					}
				} // end for
			}
		}
		return users;
	}

	/**
	 * Stops as soon as the collected count equals the number of profiles; with 10 profiles, a
	 * first group that yields 10 logins ends the loop early.
	 */
	public Vector getUsersForGroups(final Vector allGroups) {
		final Vector usersForGroup = new Vector();
		final int userCount = this.getUserProfileList().size();
		for (final Enumeration e = allGroups.elements(); e.hasMoreElements();) {
			final Group g = (Group) e.nextElement();
			this.getUsersForGroup(g, usersForGroup);
			if (usersForGroup.size() == userCount) {
				return usersForGroup;
			}
		}
		return usersForGroup;
	}

	public void addGroup(final Group lg) {
		this.groups.put(lg.mGroupName, lg);
	}

	public Group getGroup(final String groupName) {
		if (groupName == null) {
			return null;
		}
		return (Group) this.groups.get(groupName);
	}

	/**
	 * MASTERGROUP and NOGROUP map to the objects Group itself supplies, not to entries in the
	 * table. Unknown names are dropped, and null input gives an empty Vector.
	 */
	public Vector getGroups(final Vector groupNames) {
		final Vector result = new Vector();
		if (groupNames == null) {
			return result;
		}
		for (final Enumeration e = groupNames.elements(); e.hasMoreElements();) {
			final Object next = e.nextElement();
			if (next.equals(Group.MASTERGROUP)) {
				result.addElement(Group.getMasterGroup());
			} else if (next.equals(Group.NOGROUP)) {
				result.addElement(Group.getNoGroup());
			} else {
				final Object n = this.groups.get(next);
				if (n != null) {
					result.addElement(n);
				}
			}
		}
		return result;
	}

	/**
	 * Keyed by child id, so a second struct for the same child replaces the first.
	 */
	public void addHierarchyStruct(final HierarchyStruct hs) {
		this.hierarchyStructs.put(new Integer(hs.mChildId), hs);
	}

	public HierarchyStruct getHierarchyStruct(final int in) {
		return (HierarchyStruct) this.hierarchyStructs.get(new Integer(in));
	}

	public HierarchyStruct getHierarchyStruct(final Integer in) {
		return (HierarchyStruct) this.hierarchyStructs.get(in);
	}

	/**
	 * The cache entry is removed only if the storage delete succeeds; a failure is logged and the
	 * entry stays.
	 */
	public void removeHierarchyStruct(final Integer in) {
		try {
			this.mHsStorageHelper.deleteHs(in.intValue());
			this.hierarchyStructs.remove(in);
		} catch (final Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public Hashtable getHierarchyStructTable() {
		return this.hierarchyStructs;
	}

	/**
	 * Projects, mail rules, return messages and events below are keyed by their name fields, and
	 * adding under an existing name replaces it. The getters return null for a null key before
	 * touching the Hashtable, whose get throws on null.
	 */
	public void addProject(final Project p) {
		this.projects.put(p.mName, p);
	}

	public Project getProject(final String projectName) {
		if (projectName == null) {
			return null;
		}
		return (Project) this.projects.get(projectName);
	}

	public void addMailRule(final MailRule rule) {
		this.mailRules.put(rule.mRuleName, rule);
	}

	public MailRule getMailRule(final String mailRuleName) {
		if (mailRuleName == null) {
			return null;
		}
		return (MailRule) this.mailRules.get(mailRuleName);
	}

	public void addReturnMessage(final ReturnMessage returnMessage) {
		this.returnMessages.put(returnMessage.mName, returnMessage);
	}

	public ReturnMessage getReturnMessage(final String returnMessageKey) {
		if (returnMessageKey == null) {
			return null;
		}
		return (ReturnMessage) this.returnMessages.get(returnMessageKey);
	}

	public void addEvent(final EventStruct es) {
		this.events.put(es.mEventName, es);
	}

	public EventStruct getEvent(final String eventKey) {
		if (eventKey == null) {
			return null;
		}
		return (EventStruct) this.events.get(eventKey);
	}

	/*
	 * Attachment-specific methods begin here
	 */
	public int getContextId() {
		return this.mContextId;
	}

	/**
	 * Same literals as ATTACH_FILE, ATTACHVERSION_FILE and ATTACHFOLDER_FILE.
	 */
	public String getAttachmentCountFile() {
		return "ACount";
	}

	public String getAttachmentVersionCountFile() {
		return "AVCount";
	}

	public String getAttachmentFolderCountFile() {
		return "AFCount";
	}

	public String getAttachmentExtension() {
		return ".att";
	}

	public String getAttachmentPrefix() {
		return "A";
	}

	public String getAttachmentDirectory() {
		return this.getBugDirectory();
	}

	/**
	 * With the default directory, a filename "x.att" gives "./Attachment/x.att" as that
	 * attachment's version folder.
	 */
	public String getAttachmentVersionDirectory(AttachmentDescriptor ad) {
		return this.mAttachmentVersionDir + "/" + ad.mAttachmentFilename;
	}

	public String getAttachmentFolderDirectory() {
		return this.mAttachmentFolderDir;
	}

	public String getAttachmentFolderPrefix() {
		return "F";
	}

	public String getAttachmentFolderExtension() {
		return ".fol";
	}

	/**
	 * With the defaults, folder id 7 maps to "./Attachment/F7.fol".
	 */
	public String getAttachmentFolderFile(final long id) {
		return this.mAttachmentFolderDir + "/" + this.getAttachmentFolderPrefix()
				+ id + this.getAttachmentFolderExtension();
	}

	public String getViewAttachmentPage() {
		return "com.other.ViewAttachment";
	}

	public String getEditAttachmentPage() {
		return "com.other.EditAttachment";
	}

	/**
	 * The per-bug Vector is created on first use. Duplicates are not checked, so adding the same
	 * descriptor twice lists it twice for the bug, while the filename map keeps one entry.
	 */
	public void addAttachment(final AttachmentDescriptor ad) {
		final Long id = new Long(ad.mBugId);
		Vector v = (Vector) this.attachmentsByBugId.get(id);
		if (v == null) {
			v = new Vector();
			this.attachmentsByBugId.put(id, v);
		}
		v.addElement(ad);
		this.attachmentsByFilename.put(ad.mAttachmentFilename, ad);
	}

	public void addAttachmentVersion(final AttachmentDescriptor ad) {
		final Long id = new Long(ad.mAttachmentId);
		Vector v = (Vector) this.attachmentVersionsById.get(id);
		if (v == null) {
			v = new Vector();
			this.attachmentVersionsById.put(id, v);
		}
		v.addElement(ad);

		// The filename table is created on first use for the parent id and holds the latest
		// version per filename.
		Hashtable h = (Hashtable) this.versionsByAttachmentId.get(id);
		if (h == null) {
			h = new Hashtable();
			this.versionsByAttachmentId.put(id, h);
		}
		h.put(ad.mAttachmentFilename, ad);

		this.versionsByAttachmentId.put(id, h);
	}

	public Hashtable getAttachmentList() {
		return this.attachmentsByFilename;
	}

	/**
	 * When nothing is recorded a new empty table is returned without being stored, so changes to
	 * it are not kept.
	 */
	public Hashtable getAttachmentVersionList(AttachmentDescriptor ad) {
		final Long id = new Long(ad.mAttachmentId);
		final Hashtable h = (Hashtable) this.versionsByAttachmentId.get(id);
		if (h == null) {
			return new Hashtable();
		}
		return h;
	}

	/**
	 * Returns the folder for id, loading it and any unknown ancestors into folderTable and linking
	 * each child under its parent. Storage returning root means not found, and then root is
	 * returned. For example, with an empty table, folder 5 whose parent 3 has parent 0: 5 is
	 * loaded, 3 is loaded and gets 5, the walk stops at 0, and root gets 3.
	 */
	public AttachmentFolder addAttachmentFolder(final long id, final Hashtable folderTable,
			final AttachmentFolder aFolder, final AttachmentFolder root) throws IOException,
			SelroriaDataAccessException {
		final Long lid = new Long(id);
		AttachmentFolder folder;
		if (folderTable.containsKey(lid)) {
			folder = (AttachmentFolder) folderTable.get(lid);
		} else {
			folder = this.getAttachmentFolder(id, null, root);
			if (folder != root) {
				folderTable.put(new Long(id), folder);
				AttachmentFolder temp = folder;
				AttachmentFolder caller = root;
				Long callerId = new Long(folder.mParentFolderId);
				// walk up the parent chain until a known folder or the root is reached
				while (callerId != null && callerId > 0) {
					if (folderTable.containsKey(callerId)) {
						caller = (AttachmentFolder) folderTable.get(callerId);
						callerId = null;
					} else {
						// look up folder
						caller = this.getAttachmentFolder(callerId.longValue(), null, root);
						if (caller == root) {
							callerId = null;
						} else {
							caller.addFolder(temp);
							temp = caller;
							folderTable.put(callerId, caller);
							callerId = new Long(caller.mParentFolderId);
						}
					}
				}
				// caller equals temp only when the walk ended at a top-level loaded ancestor,
				// which is then hung under root; otherwise the top of the new chain goes under the
				// known ancestor or under root.
				if (caller == temp) {
					root.addFolder(caller);
				} else {
					caller.addFolder(temp);
				}
			}
		}
		return folder;
	}

	/**
	 * Builds a fresh tree for one listing. Attachments with folder id 0 or less go straight under
	 * root; others go under their folder, created through addAttachmentFolder with a table shared
	 * across the list so each folder is loaded once.
	 */
	public AttachmentFolder getAttachmentFolderRoot(final long parentId, final Vector aList)
			throws IOException, SelroriaDataAccessException {
		final Hashtable folderTable = new Hashtable();
		final AttachmentFolder root = new AttachmentFolder(parentId);
		root.mContextId = this.mContextId;
		for (int i = 0; aList != null && i < aList.size(); i++) {
			AttachmentDescriptor ad = (AttachmentDescriptor) aList.get(i);
			AttachmentFolder n = root;
			if (ad.mFolderId > 0) {
				n = this.addAttachmentFolder(ad.mFolderId, folderTable, n, root);
			}
			// don't add the attachment if there is no folder to add it to
			if (n != null) {
				n.addAttachment(ad);
			}
		}
		// load any additional folders that have no attachments but still need to be displayed
		this.mAttachmentStorageHelper.getAttachmentFolders(folderTable, root);
		return root;
	}

	/**
	 * Searches the folder tree below parent for the folder with the given id, or
	 * asks the storage helper when no parent is given. Returns root if nothing
	 * was found.
	 */
	public AttachmentFolder getAttachmentFolder(final long id, final AttachmentFolder parent,
			final AttachmentFolder root) throws IOException, SelroriaDataAccessException {
		// root stands for "not found". With a parent, the subtree is searched depth first and the
		// loop stops at the first match; without one, the helper is asked.
		if (parent != null) {
			AttachmentFolder result = root;
			if (id == parent.mFolderId) {
				result = parent;
			} else if (parent.mFolderList != null) {
				for (int i = 0; result == root && i < parent.mFolderList.size(); i++) {
					final AttachmentFolder found = this.getAttachmentFolder(id,
							(AttachmentFolder) parent.mFolderList.get(i), root);
					if (found != root) {
						result = found;
					}
				}
			}
			return result;
		}
		return this.mAttachmentStorageHelper.getAttachmentFolder(id, root);
	}

	public void resetAttachmentList() {
		this.attachmentsByBugId = new Hashtable();
		this.attachmentsByFilename = new Hashtable();
	}

	/**
	 * Returns null when the bug has no attachments; archiveBug checks for that.
	 */
	public Vector getAttachments(final long bugId) {
		return (Vector) this.attachmentsByBugId.get(new Long(bugId));
	}

	public AttachmentDescriptor getAttachment(final String filename) {
		return (AttachmentDescriptor) this.attachmentsByFilename.get(filename);
	}

	public void addWorkflow(final WorkflowStruct ws) {
		this.workflows.put(ws.wfName, ws);
	}

	public WorkflowStruct getWorkflow(final String workflowName) {
		if (workflowName == null) {
			return null;
		}
		return (WorkflowStruct) this.workflows.get(workflowName);
	}

	/**
	 * Storage delete by id first, then cache removal by name; a failure is logged and the cache
	 * entry stays.
	 */
	public void removeWorkflowStruct(final WorkflowStruct ws) {
		try {
			this.mWfStorageHelper.deleteWf(ws.wfId);
			this.workflows.remove(ws.wfName);
		} catch (final Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	public synchronized void resetWfList() {
		this.workflows = new Hashtable();
	}

	public Hashtable getWfList() {
		return this.workflows;
	}

	public void addColorCode(final ColorCodeStruct ccs) {
		this.colorCodes.put(ccs.mField, ccs);
	}

	/**
	 * Lookups use Integer keys, as deleteColorCode does, so entries match only when mField was
	 * stored as an Integer.
	 */
	public ColorCodeStruct getColorCode(final Integer field) {
		if (field == null) {
			return null;
		}
		return (ColorCodeStruct) this.colorCodes.get(field);
	}

	public void deleteColorCode(final long field) throws IOException {
		// The long argument is cut to int to form the Integer key. Storage is then asked to delete
		// by the struct's own mColorCodeId.
		final ColorCodeStruct ccs = (ColorCodeStruct) this.colorCodes.get(new Integer((int) field));
		if (ccs != null) {
			this.colorCodes.remove(new Integer((int) field));
			try {
				this.mColorCodeStorageHelper.delete(ccs.mColorCodeId);
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Every color code gets an empty mCodes Vector and is stored and cached again.
	 */
	public void resetColorCodes() throws IOException {
		for (final Enumeration e = this.colorCodes.elements(); e.hasMoreElements();) {
			final ColorCodeStruct ccs = (ColorCodeStruct) e.nextElement();
			ccs.mCodes = new Vector();
			this.storeColorCode(ccs);
			this.addColorCode(ccs);
		}
	}

	public BugComparer loadBugComparer(final long bugId) throws IOException {
		// Reads "b<id>.bc" from the bug directory, for example b42.bc for bug 42; a missing file
		// makes FileInputStream throw.
		final BufferedReader reader = getProperBufferedReader(new FileInputStream(new File(
				this.mBugDir, "b" + bugId + ".bc")));
		final BugComparer comparer = new BugComparer(this.mContextId);
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.indexOf("sort: ") == 0) {
				// A line like "sort: 12.0" sets sort field 12. Any line starting with "reverse: "
				// turns on reverse order, whatever follows.
				comparer.addSortKey(Double.parseDouble(line.substring(6)));
			}
			if (line.indexOf("reverse: ") == 0) {
				comparer.setReverse(true);
			}
		}
		reader.close();
		return comparer;
	}

	// tries the different names under which the Latin-1 charset may be known
	public static BufferedReader getProperBufferedReader(final InputStream in) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		} catch (final Exception e) {
			try {
				reader = new BufferedReader(new InputStreamReader(in, "ISO8859_1"));
			} catch (final Exception e1) {
				try {
					reader = new BufferedReader(new InputStreamReader(in, "LATIN1"));
				} catch (final Exception e2) {
					ExceptionHandler.handleException(e2);
				}
			}
		}
		return reader;
	}

	/**
	 * Refreshes mElapsedTimeSeconds, then reports it in the largest unit whose value is still
	 * under the next threshold. 125 s gives 125 / 60 = 2 minutes through whole-number division;
	 * 90000 s gives 1500 minutes, 25 hours and finally 1 day. The <SUB ...> markers are the same
	 * kind of substitution marker that HttpHandler.subst resolves in unarchiveBug.
	 */
	public static synchronized String getElapsedTimeString(final BugStruct bug) {
		getElapsedTimeSeconds(bug);
		if (bug.mElapsedTimeSeconds < 60) {
			return bug.mElapsedTimeSeconds + " <SUB sElapsedTimeSeconds>";
		}
		final double minutes = bug.mElapsedTimeSeconds / 60L;
		if (minutes < 60.0) {
			return (long) minutes + " <SUB sElapsedTimeMinutes>";
		}
		final double hours = minutes / 60.0;
		if (hours < 24.0) {
			return (long) hours + " <SUB sElapsedTimeHours>";
		}
		return (long) (hours / 24.0) + " <SUB sElapsedTimeDays>";
	}

	/**
	 * Starts from now minus the entry date in milliseconds. The offset field is read from the
	 * context's global properties only on the first call; an absent property stores -1 so the
	 * lookup is not repeated, while a parse failure leaves 0 and is retried on the next call. The
	 * method is static synchronized, so every context shares one lock.
	 */
	public static synchronized long getElapsedTimeSeconds(final BugStruct bug) {
		long elapsed = new Date().getTime() - bug.mDateEntered.getTime();
		final BugManager bm = ContextManager.getBugManager(bug.mContextId);
		if (bm.mElapsedTimeOffsetField == 0) {
			final Hashtable globalProperties = ContextManager.getGlobalProperties(bug.mContextId);
			if (globalProperties.get("elapsedTimeOffsetField") != null) {
				try {
					bm.mElapsedTimeOffsetField = Integer.parseInt((String) globalProperties
							.get("elapsedTimeOffsetField"));
				} catch (final Exception e) {
					ExceptionHandler.handleException(e);
				}
			} else {
				bm.mElapsedTimeOffsetField = -1;
			}
		}
		if (bm.mElapsedTimeOffsetField > 0) {
			final UserField field = bm.getField(bm.mElapsedTimeOffsetField);
			final String value = (String) bug.getUserField(field);
			// A non-empty field value is passed to the field's custom function, and a Long result
			// is added in milliseconds before the division, so 60000 turns 300 s into 360 s.
			// Without a value, a closed bug is measured up to its closed date.
			if (value != null && value.length() > 0) {
				try {
					final Object offset = field.getCustomUserField().function("FN_ELAPSED_TIME_OFFSET", value);
					if (offset != null) {
						elapsed += (Long) offset;
					}
				} catch (final Exception e) {
					ExceptionHandler.handleException(e);
				}
			} else if (bug.mClosedDate != null) {
				elapsed = bug.mClosedDate.getTime() - bug.mDateEntered.getTime();
			}
		}
		bug.mElapsedTimeSeconds = elapsed / 1000L;
		return bug.mElapsedTimeSeconds;
	}

	/**
	 * Whole days, cut down: 129600 s is 129600000 ms, and 129600000 / 86400000 = 1 day.
	 */
	public static synchronized int getElapsedTime(final BugStruct bug) {
		final long days = getElapsedTimeSeconds(bug) * 1000L / dayMillis;
		bug.mElapsedTime = new Long(days).intValue();
		return bug.mElapsedTime;
	}

	/**
	 * The request is published in FilterStruct's static field only while this runs, and the set
	 * definition defaults from MainMenu when null.
	 */
	public synchronized Vector getBugList(SetDefinition sd,
			final Request reqGettingFilter) {
		FilterStruct.reqGettingFilter = reqGettingFilter;
		final Vector s = null;
		if (sd == null) {
			sd = MainMenu.initSetDefinition(reqGettingFilter);
		}
		Vector result = new Vector();
		if (s == null) {
			final Hashtable bugList = this.getBugList();
			boolean searched = false;
			Hashtable toFilter;
			// With a search string, the secondary filters run first on the whole list and the
			// primary filter runs on their result; without one, the primary filter runs first and
			// the secondary filters afterwards.
			if (sd.mFilterStruct.mSearchString != null && sd.mFilterStruct.mSearchString.length() > 0) {
				searched = true;
				if (sd.mSecFilterVector != null) {
					if (reqGettingFilter != null) {
						// CHECK_BYPASS is set in the request's current values only around the
						// secondary filter calls.
						reqGettingFilter.mCurrent.put("CHECK_BYPASS", "1");
					}
					toFilter = FilterStruct.filterBugs(sd, bugList, reqGettingFilter);
					if (reqGettingFilter != null) {
						reqGettingFilter.mCurrent.remove("CHECK_BYPASS");
					}
				} else {
					toFilter = bugList;
				}
			} else {
				toFilter = bugList;
			}
			Hashtable filtered = sd.mFilterStruct.filterBugs(toFilter.elements(), reqGettingFilter, null);
			if (!searched && sd.mSecFilterVector != null) {
				if (reqGettingFilter != null) {
					reqGettingFilter.mCurrent.put("CHECK_BYPASS", "1");
				}
				filtered = FilterStruct.filterBugs(sd, filtered, reqGettingFilter);
				if (reqGettingFilter != null) {
					reqGettingFilter.mCurrent.remove("CHECK_BYPASS");
				}
			}
			// The filtered bugs are ordered by the set definition's comparer into a Vector.
			result = new SortedEnumeration(filtered.elements(), sd.mBugComparer).getAsVector();
		}
		FilterStruct.reqGettingFilter = null;
		return result;
	}

	/**
	 * Only the main table is replaced; a temp list set for PASSIT stays in use.
	 */
	public synchronized void resetBugList() {
		this.bugs = new Hashtable();
	}

	public synchronized void addBug(final BugStruct bug) {
		this.getBugList().put(new Long(bug.mId), bug);
	}

	/**
	 * stopDate is shared by every context: when set, loadBug applies it and getBugList serves
	 * tempBugList under PASSIT. mStopDateStore holds a stop date per login, and mTempBugTableStore
	 * holds this manager's bug table per login.
	 */
	private static Date stopDate = null;
	public static String netLogin;
	private Hashtable tempBugList = null;
	public static Hashtable mStopDateStore = new Hashtable();
	public Hashtable mTempBugTableStore = new Hashtable();

	/**
	 * If the login has no stored stop date but one is active, every context's temp list is
	 * cleared, stopDate is reset and the StopDate banner is removed. Otherwise each context
	 * switches to its stored table for that login, stopDate takes the login's date and the request
	 * is marked read-only.
	 */
	public static synchronized void setTempBugList(final String login, final Request ro) {
		BugManager.netLogin = login;
		final Date date = (Date) BugManager.mStopDateStore.get(login);
		if (date == null) {
			if (BugManager.stopDate != null) {
				final Vector contextList = BugTrack.getContextList();
				for (int i = 0; i < contextList.size(); i++) {
					final BugManager bm = BugManager.getInstance(Integer
							.parseInt((String) contextList.elementAt(i)));
					bm.tempBugList = null;
				}
				BugManager.stopDate = null;
				ro.mCurrent.remove("StopDate");
			} // end if
		} else {
			final Vector contextList = BugTrack.getContextList();
			for (int i = 0; i < contextList.size(); i++) {
				final BugManager bm = BugManager.getInstance(Integer
						.parseInt((String) contextList.elementAt(i)));
				// A login with no stored table for this context leaves tempBugList null, so
				// getBugList falls back to the main table.
				bm.tempBugList = (Hashtable) bm.mTempBugTableStore.get(login);
			}
			BugManager.stopDate = date;
			ro.mCurrent.put("READONLY", "1");
			// The banner is based on the login held in the request's long-term values, not on the
			// login argument.
			final Date stopDate = (Date) BugManager.mStopDateStore.get(ro.mLongTerm
					.get("login"));
			if (stopDate != null) {
				ro.mCurrent.put("StopDate", "<nobr><BR><B>Stop Date Set : "
						+ PassitPrintManager.formatDate(stopDate) + "</B><BR></nobr>");
			}
		}
	}

	/**
	 * The temp list is used only while PASSIT is on and a list has been set.
	 */
	public synchronized Hashtable getBugList() {
		if (ServerConstants.PASSIT && this.tempBugList != null) {
			return this.tempBugList;
		}
		return this.bugs;
	}

	public BugStruct getBugFromBugTable(final long bugid) {
		return (BugStruct) this.getBugList().get(new Long(bugid));
	}

	/**
	 * Always goes to storage through loadBug; getBugFromBugTable reads only the cache.
	 */
	public synchronized BugStruct getBug(final long bugid) throws Exception, IOException,
			SelroriaDataAccessException {
		return this.loadBug(bugid);
	}

	public synchronized void setupBugDir() {
		this.setBugDirectory(ContextManager.getBugDir(this.mContextId));
	}

	/**
	 * Starts a new option table and fills it from the bug directory, then from the zip. For
	 * directory files, indexOf(".css") > 0 leaves out a name that begins with ".css".
	 */
	public void checkCssFiles() {
		this.cssOptions = new DropdownHashtable();
		final File t = new File(this.mBugDir);
		final String[] fileList = t.list();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].indexOf(".css") > 0) {
				try {
					this.addCss(fileList[i]);
				} catch (final Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		}
		// add zip entries
		try {
			final Enumeration ze = ZipReader.getInstance().getAllZipEntries();
			while (ze.hasMoreElements()) {
				final String fileName = ((ZipEntry) ze.nextElement()).getName();
				if (fileName.indexOf(".css") >= 0) {
					this.addCss(fileName);
				}
			}
		} catch (final Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * A value that does not parse is logged and the current cache size is kept.
	 */
	public void loadCacheSize() {
		final Hashtable globalProperties = ContextManager
				.getGlobalProperties(this.mContextId);
		if (globalProperties.get("cacheSize") != null) {
			try {
				this.mBugCacheSize = Integer.parseInt((String) globalProperties
						.get("cacheSize"));
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * An unreadable bug directory prints an error and returns with no helpers assigned. Otherwise
	 * the bug and attachment helpers are chosen first, stylesheets in the directory are added, and
	 * then the other helpers are created and initialized.
	 */
	public synchronized void init() {
		final File t = new File(this.mBugDir);
		final String[] fileList = t.list();
		if (fileList == null) {
			System.err
					.println("ERROR: There has been an error initializing FastBugTrack.  The directory \""
							+ t
							+ "\" is not a directory, or is not readable.  Please check your configuration file and restart.");
			return;
		}
		this.loadCacheSize();
		final Properties globalProperties = ContextManager.getGlobalProperties(0);
		// The EnableDB switch is read from context 0's properties, so database mode applies to
		// every context.
		if (globalProperties != null
				&& globalProperties.getProperty("EnableDB") != null) {
			try {
				final LicenseManager lm = LicenseManager.getInstance();
				// Without the enterprise feature the whole process exits.
				if (!lm.hasEnterpriseFeature()) {
					ExceptionHandler
							.addMessage("ERROR: The Database module is enabled, but you do not have a license key to use this module.  Please contact support@vendor.example for assistance.");
					System.exit(-1);
				}
				final Class dbHelperClass = ZipReader.getInstance().loadClass(
						"selroria.db.BugDatabaseHelper");

				final Class[] argTypes = new Class[] { BugManager.class };
				final Object[] args = new Object[] { this };
				// Each database helper class must declare a static getInstance(BugManager), which
				// is called with no target object.
				final Method m = dbHelperClass.getDeclaredMethod("getInstance",
						argTypes);
				this.mBugStorageHelper = (IBugStorageHelper) m
						.invoke((Object) null, args);
				ExceptionHandler.addMessage("Database Enabled");
			} catch (final ClassFormatError ce) {
				ExceptionHandler.handleException(ce);
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
				System.out
						.println("Exiting because EnableDB is set, but Database version is not present????");
				System.exit(-1);
			}
			try {
				final Class dbHelperClass = ZipReader.getInstance().loadClass(
						"selroria.db.AttachmentDatabaseHelper");
				final Class[] argTypes = new Class[] { BugManager.class };
				final Object[] args = new Object[] { this };
				final Method m = dbHelperClass.getDeclaredMethod("getInstance",
						argTypes);
				this.mAttachmentStorageHelper = (IAttachmentStorageHelper) m
						.invoke((Object) null, args);
			} catch (final ClassFormatError ce) {
				ExceptionHandler.handleException(ce);
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		if (this.mBugStorageHelper == null) {
			this.mBugStorageHelper = BugFileHelper.getInstance(this);
		}
		if (this.mAttachmentStorageHelper == null) {
			this.mAttachmentStorageHelper = AttachmentFileHelper.getInstance(this);
		}
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].indexOf(".css") >= 0) {
				try {
					this.addCss(fileList[i]);
				} catch (final Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		} // end for
		// All remaining helpers share one try block, so the first exception skips the init of
		// every helper after it.
		try {
			this.mFldStorageHelper = (IFldStorageHelper) this
					.getGenericStorageHelper("selroria.db.FldDatabaseHelper",
							"com.other.FldFileHelper");
			this.mFldStorageHelper.init();
			this.mProjectStorageHelper = (IProjectStorageHelper) this
					.getGenericStorageHelper("selroria.db.ProjectDatabaseHelper",
							"com.other.ProjectFileHelper");
			this.mProjectStorageHelper.init();
			this.mBugStorageHelper.init();
			this.mAttachmentStorageHelper.init();
			this.mFltStorageHelper = (IFltStorageHelper) this
					.getGenericStorageHelper("selroria.db.FltDatabaseHelper",
							"com.other.FltFileHelper");
			this.mFltStorageHelper.init();
			this.mGroupStorageHelper = (IGroupStorageHelper) this
					.getGenericStorageHelper("selroria.db.GroupDatabaseHelper",
							"com.other.GroupFileHelper");
			this.mGroupStorageHelper.init();
			this.mHsStorageHelper = (IHsStorageHelper) this.getGenericStorageHelper(
					"selroria.db.HsDatabaseHelper", "com.other.HsFileHelper");
			this.mHsStorageHelper.init();
			this.mMailRuleStorageHelper = (IMailRuleStorageHelper) this
					.getGenericStorageHelper("selroria.db.MailRuleDatabaseHelper",
							"com.other.MailRuleFileHelper");
			this.mMailRuleStorageHelper.init();
			this.mRetStorageHelper = (IRetStorageHelper) this.getGenericStorageHelper(
					"selroria.db.RetDatabaseHelper", "com.other.RetFileHelper");
			this.mRetStorageHelper.init();
			this.mEventStorageHelper = (IEventStorageHelper) this
					.getGenericStorageHelper("selroria.db.EventDatabaseHelper",
							"com.other.EventFileHelper");
			this.mEventStorageHelper.init();
			this.mRepStorageHelper = (IRepStorageHelper) this.getGenericStorageHelper(
					"selroria.db.RepDatabaseHelper", "com.other.RepFileHelper");
			this.mRepStorageHelper.init();
			this.mChartStorageHelper = (IChartStorageHelper) this
					.getGenericStorageHelper("selroria.db.ChartDatabaseHelper",
							"com.other.ChartFileHelper");
			this.mChartStorageHelper.init();
			this.mUserStorageHelper = (IUserStorageHelper) this.getGenericStorageHelper(
					"selroria.db.UserDatabaseHelper", "com.other.UserFileHelper");
			this.mUserStorageHelper.init();
			this.mWfStorageHelper = (IWfStorageHelper) this.getGenericStorageHelper(
					"selroria.db.WfDatabaseHelper", "com.other.WfFileHelper");
			this.mWfStorageHelper.init();
			this.mColorCodeStorageHelper = (IColorCodeStorageHelper) this
					.getGenericStorageHelper("selroria.db.ColorCodeDatabaseHelper",
							"com.other.ColorCodeFileHelper");
			this.mColorCodeStorageHelper.init();
		} catch (final Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		ContextManager.getConfigInfo(this.mContextId).initializeUserTagsHash();
		// When the field-check global property is present, every bug then in the list is passed to
		// the report class's updateBugFields.
		if (globalProperties.get("merckFieldCheck") != null) {
			for (final Enumeration e = this.getBugList().elements(); e.hasMoreElements();) {
				MerckSeronoReport.updateBugFields((BugStruct) e.nextElement());
			}
		}
	}

	/**
	 * Returns the database helper when the database is enabled, otherwise (or
	 * if it cannot be loaded) the file based fallback helper.
	 */
	public Object getGenericStorageHelper(final String helperName, final String fallBackName) {
		final Properties globalProperties = ContextManager.getGlobalProperties(0);
		if ((globalProperties != null && globalProperties
				.getProperty("EnableDB") != null && this.mTempEnableDb == null)
				|| ((this.mTempEnableDb != null) && this.mTempEnableDb.equals(Boolean.TRUE))) {
			try {
				final Class dbHelperClass = ZipReader.getInstance()
						.loadClass(helperName);
				final Class[] argTypes = new Class[] { BugManager.class };
				final Object[] args = new Object[] { this };
				final Method m = dbHelperClass.getDeclaredMethod("getInstance",
						argTypes);
				return m.invoke((Object) null, args);
			} catch (final ClassFormatError ce) {
				ExceptionHandler.handleException(ce);
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		try {
			final Class fileHelperClass = Class.forName(fallBackName);
			final Class[] argTypes = new Class[] { BugManager.class };
			final Object[] args = new Object[] { this };
			final Method m = fileHelperClass.getDeclaredMethod("getInstance", argTypes);
			return m.invoke((Object) null, args);
		} catch (final Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	/**
	 * Peeks at the next id without advancing anything: projects with mUniqueId use their own
	 * counter, all others the global one.
	 */
	public synchronized long nextBugId(final BugStruct bug) throws IOException {
		long result = 0;
		final Project p = this.getProject(bug.mProject);
		if (p != null && p.mUniqueId) {
			result = p.getNextIdNoIncrement();
		} else {
			result = this.getBugIdNoIncrement();
		}
		return result;
	}

	public synchronized void setBugId(final long value) throws IOException {
		this.mBugStorageHelper.setBugId(value);
	}

	/**
	 * Takes the next free id and writes that same value back through setBugId. If storage says 10
	 * and bugs 10 and 11 are cached, 12 is returned and stored.
	 */
	public synchronized long getBugId() throws IOException {
		final long result = this.getBugIdNoIncrement();
		this.setBugId(result);
		return result;
	}

	/**
	 * Skips ids already present in the current bug list, so it only avoids collisions with cached
	 * bugs.
	 */
	public synchronized long getBugIdNoIncrement() throws IOException {
		long result = this.mBugStorageHelper.getBugIdNoIncrement();
		while (this.getBugList().get(new Long(result)) != null) {
			result++;
		} // end while
		return result;
	}

	public synchronized void setUserId(final long value) throws IOException {
		this.mUserStorageHelper.setUserId(value);
	}

	public synchronized long getUserId() throws IOException {
		final long result = this.getUserIdNoIncrement();
		this.mUserStorageHelper.setUserId(result);
		return result;
	}

	/**
	 * Skips uids already used by a cached profile, the id being cut to int for the comparison.
	 */
	public synchronized long getUserIdNoIncrement() throws IOException {
		long result = this.mUserStorageHelper.getUserIdNoIncrement();
		while (this.getUserProfileWithUid((int) result) != null) {
			result++;
		} // end while
		return result;
	}

	public synchronized void setGenericId(final String idKey, final long value)
			throws IOException {
		this.mBugStorageHelper.setGenericId(idKey, value);
	}

	/**
	 * Unlike bug and user ids, nothing is skipped here; the stored value is read and written back
	 * unchanged.
	 */
	public synchronized long getGenericId(final String idKey) throws IOException {
		final long result = this.getGenericIdNoIncrement(idKey);
		this.mBugStorageHelper.setGenericId(idKey, result);
		return result;
	}

	public synchronized long getGenericIdNoIncrement(final String idKey) throws IOException {
		return this.mBugStorageHelper.getGenericIdNoIncrement(idKey);
	}

	/**
	 * With overwrite set, the stored "fieldorder" config is deleted first so the default replaces
	 * it; a delete failure is logged and the default is still written.
	 */
	public void addFieldOrderDefault(final boolean overwrite) {
		if (overwrite) {
			try {
				ConfigInfo.getInstance(this.mContextId).mCfgStorageHelper.deleteCfg(
						"fieldorder");
			} catch (final Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		this.addFieldOrderDefault();
	}

	/**
	 * Builds the default layout as ordered entries: NUMSECTIONS 4 and NUMBLANKS 1 match the
	 * SECTION1 to SECTION4 and BLANK1 entries, and built-in fields are keyed by their MainMenu id
	 * as strings.
	 */
	public void addFieldOrderDefault() {
		final DropdownHashtable html = new DropdownHashtable();
		html.setSortOrder(DropdownHashtable.LOAD);
		html.put("NUMSECTIONS", "4");
		html.put("NUMBLANKS", "1");
		html.put("SECTION1", "<SUB sInfoTitle>");
		html.put(MainMenu.ID + "", "");
		html.put(MainMenu.ELAPSEDTIME + "", "");
		html.put("BLANK1", "<SUB sBlankField>");
		html.put(MainMenu.RANK + "", "");
		html.put(MainMenu.ENTEREDBY + "", "");
		html.put(MainMenu.ENTEREDDATE + "", "");
		html.put(MainMenu.LASTMODIFIEDBY + "", "");
		html.put(MainMenu.DATELASTMODIFIED + "", "");
		html.put("SECTION2", "<SUB sDetailsTitle>");
		html.put(MainMenu.SUBJECT + "", "");
		html.put(MainMenu.ASSIGNEDTO + "", "");
		html.put(MainMenu.PROJECT + "", "");
		html.put(MainMenu.STATUS + "", "");
		html.put(MainMenu.PRIORITY + "", "");
		html.put(MainMenu.ENVIRONMENT + "", "");
		html.put(MainMenu.VERSION + "", "");
		html.put(MainMenu.AREA + "", "");
		final Hashtable customConfigInfos = ConfigInfo.getInstance(this.mContextId)
				.getHashtable(ConfigInfo.FIELDS);
		final Hashtable customUserFields = this.getFieldTable();
		// Custom fields are keyed as id + 100, so field 4 becomes "104". When the FIELDS config or
		// the field table is missing, the active fields are taken in reverse order instead.
		if (customConfigInfos != null && customUserFields != null) {
			for (final Enumeration cEnum = customConfigInfos.keys(); cEnum
					.hasMoreElements();) {
				final UserField field = (UserField) customUserFields.get((String) cEnum
						.nextElement());
				if (field != null) {
					html.put((field.mId + 100) + "", "");
				}
			}
		} else {
			final Vector all = UserField.getActiveUserFields(this.mContextId);
			for (int i = all.size() - 1; i >= 0; i--) {
				final UserField field = (UserField) all.elementAt(i);
				if (field != null) {
					html.put((field.mId + 100) + "", "");
				} // end if
			}
		}
		html.put("CUSTOM", "<SUB sCustomFieldMarker>");
		html.put(MainMenu.FIRSTDESCRIPTION + "", "");
		html.put(MainMenu.LASTDESCRIPTION + "", "");
		html.put(MainMenu.DESCRIPTION + "", "");
		html.put(MainMenu.NOTIFYLIST + "", "");
		html.put("CB", "<SUB sChildBugs>");
		html.put("SECTION3", "<SUB sAttachments>");
		html.put(MainMenu.ATTACHMENTS + "", "");
		html.put("SECTION4", "<SUB sProjMgmtTitle>");
		html.put(MainMenu.REQUESTEDDUEDATE + "", "");
		html.put(MainMenu.ESTIMATEDHOURS + "", "");
		html.put(MainMenu.ACTUALCOMPLETIONDATE + "", "");
		html.put(MainMenu.ACTUALHOURS + "", "");
		html.put(MainMenu.PERCENTCOMPLETE + "", "");
		html.put(MainMenu.PARENT + "", "");
		try {
			// The whole table is stored as the FIELDORDER config; a failure is only logged.
			ConfigInfo.getInstance(this.mContextId).updateHashtable(ConfigInfo.FIELDORDER, html);
		} catch (final Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public void addAdditionalCSSDefaults(final boolean overwrite) {
		AdminCSS.storeCss("<SUB sAdditionalCSSDefault>", new Hashtable(), overwrite,
				this.mContextId);
	}

	public void checkForFieldOrderDefault() {
		Hashtable fieldOrder = null;
		try {
			// The track's own folder is checked for fieldorder.cfg. A default order is written
			// only if the stored order is also empty.
			File f = new File(this.mBugDir, "fieldorder.cfg");
			if (!f.exists()) {
				fieldOrder = ConfigInfo.getInstance(this.mContextId).getHashtable(
						ConfigInfo.FIELDORDER);
				if (fieldOrder == null || fieldOrder.isEmpty()) {
					this.addFieldOrderDefault();
				}
			}
		} catch (final Exception ioe) {
			ExceptionHandler.handleException(ioe);
		}
	}

	// if the mail rule count file is missing, write the next free rule id
	// (highest existing id + 1, at least 1) to it
	public void ensureMRuleCount() {
		BufferedWriter count;
		try {
			// Rules with ids 1 and 4 give 5; with no rules the file gets 1. An existing file is
			// never rewritten.
			int maxRuleId = 1;
			File f = new File(this.mBugDir, "MRuleCount");
			if (!f.exists()) {
				for (final Enumeration e = this.mailRules.elements(); e.hasMoreElements();) {
					final MailRule rule = (MailRule) e.nextElement();
					if (rule.mId >= maxRuleId) {
						maxRuleId = rule.mId + 1;
					}
				}
				count = new BufferedWriter(new FileWriter(f));
				count.write("" + maxRuleId);
				count.close();
			}
		} catch (final Exception e) {
			ExceptionHandler.handleException(e);
		} // end catch
	}

	public void backupAll(final String backupDir, final Request userNameRO) throws Exception {
		this.mBugStorageHelper.backupAll(backupDir, userNameRO);
	}

	public void backupData(final String backupDir, final Request userRo) throws Exception {
		this.mBugStorageHelper.backupData(backupDir, userRo);
	}

	/**
	 * Recurses into subdirectories and copies files with backupFile. If the target directory
	 * cannot be created and does not already exist, nothing is copied and no error is raised.
	 */
	public void backupDir(final File backupDirectory, final File dirToBckup) throws Exception {
		// copy over directory
		final File theCopy = new File(backupDirectory, dirToBckup.getName());
		// The copy takes the folder's own name under the backup directory. Recursion into
		// subdirectories keeps that nesting.
		theCopy.mkdir();
		if (theCopy.isDirectory()) {
			final String[] fileList = dirToBckup.list();
			if (fileList != null) {
				final String dir = dirToBckup.toString();
				for (int i = 0; i < fileList.length; i++) {
					final File f = new File(dir, fileList[i]);
					if (f.isDirectory()) {
						this.backupDir(theCopy, f);
					} else {
						this.backupFile(theCopy, f);
					}
				}
			}
		}
	}

	/**
	 * Copies the top-level files of the bug directory, skipping names in fixedCfgList. With a bug
	 * directory other than ".", the copy goes into a matching subfolder, so backupDir "bk" and
	 * mBugDir "data" write to "bk/data". Subdirectories are not copied, except the attachment
	 * folder directory, which is resolved against the bug directory.
	 */
	public void backup(final String backupDir, final Vector fixedCfgList)
			throws Exception {
		File backupDirectory = new File(backupDir);
		backupDirectory.mkdir();
		final File sourceDirectory = new File(this.mBugDir);
		if (!this.mBugDir.equals(".")) {
			backupDirectory = new File(backupDirectory, this.mBugDir);
			backupDirectory.mkdir();
		}
		final String[] fileList = sourceDirectory.list();
		if (fileList == null) {
			System.err.println("ERROR: mBugDir is unavailable ??");
			throw new Exception("ERROR: mBugDir is unavailable ??");
		}
		for (int i = 0; i < fileList.length; i++) {
			// copy over from file to file....
			final File theCopy = new File(this.mBugDir, fileList[i]);
			if (theCopy.isFile()) {
				if (!fixedCfgList.contains(fileList[i])) {
					this.backupFile(backupDirectory, theCopy);
				}
			}
		}
		// copy over directory
		String folderDir = this.getAttachmentFolderDirectory();
		if (folderDir != null && folderDir.length() > 0) {
			File theCopy = new File(this.mBugDir, folderDir);
			if (theCopy.isDirectory()) {
				this.backupDir(backupDirectory, theCopy);
			}
		}
		// server.cfg in the working directory is copied separately only when the bug directory is
		// elsewhere; with ".", it is already among the files copied above.
		if (!this.mBugDir.equals(".")) {
			final File theCopy2 = new File("server.cfg");
			if (theCopy2.isFile()) {
				this.backupFile(backupDirectory, theCopy2);
			}
		}
	}

	/**
	 * Byte-by-byte copy through buffered streams into a file of the same name, replacing any
	 * existing one. The buffered output is closed first so its pending bytes are flushed before
	 * the underlying stream closes.
	 */
	public void backupFile(final File backupDirectory, final File theCopy) throws Exception {
		if (!this.mBugDir.equals(".")) {
		}
		final File backup2RO = new File(backupDirectory, theCopy.getName());
		final FileInputStream fis = new FileInputStream(theCopy);
		final BufferedInputStream bis = new BufferedInputStream(fis);
		final FileOutputStream fos = new FileOutputStream(backup2RO);
		final BufferedOutputStream bos = new BufferedOutputStream(fos);
		int i = 0;
		while ((i = bis.read()) != -1) {
			bos.write(i);
		}
		// don't forget to close our streams
		bos.close();
		bis.close();
		fos.close();
		fis.close();
	}

	public File uniqueDir(final String userName) throws Exception {
		return this.uniqueDir(userName, "");
	}

	/**
	 * The name is the user name, the month name from AdminBackup.monthNames at the zero-based
	 * month index, "-", the day, "-" and the four-digit year. A blank bckdir makes the path
	 * relative to the working directory; otherwise the directory is created if missing. The
	 * returned directory itself is not created.
	 */
	public File uniqueDir(final String userName, String bckdir) throws Exception {
		final java.util.Date now = new java.util.Date();
		File dir = new File(bckdir);
		if (bckdir.trim().equals("")) {
			bckdir = null;
		} else if (!dir.exists()) {
			dir.mkdir();
		}
		String filename = userName
				+ AdminBackup.monthNames[now.getMonth()] + "-" + now.getDate()
				+ "-" + (now.getYear() + 1900);
		dir = incrementFilename(bckdir, filename, "");
		return dir;
	}

	/**
	 * Tries the suffixes "-001" up to "-999" in order and returns the first path that does not
	 * exist, so a name whose 001 and 002 are taken gets "-003"; "-000" is never tried, and an
	 * exception is thrown after all 999.
	 */
	public static File incrementFilename(final String bckdir, final String filename, final String type)
			throws Exception {
		int i = 0;
		int j = 0;
		int k = 1;
		while (i <= 9) {
			while (j <= 9) {
				for (; k <= 9; k++) {
					final File fit = new File(bckdir, filename + "-" + i + j + k + type);
					if (!fit.exists()) {
						return fit;
					}
				}
				j++;
				k = 0;
			}
			i++;
			j = 0;
		}
		throw new Exception("Could not create file: " + filename + type);
	}

	/**
	 * Returns null after logging if the helper fails.
	 */
	public Vector getArchivedBugs(final String login, final String filterName) {
		Vector result = null;
		try {
			result = this.mBugStorageHelper.getArchivedBugs(login, filterName);
		} catch (final Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		return result;
	}

	/**
	 * Users, groups, events, hierarchy structs, mail rules and return messages are cached after
	 * the write; reports, workflows, color codes, charts and filters are only written, and their
	 * caches change through the matching add methods.
	 */
	public void storeUser(final UserProfile up) throws SelroriaDataAccessException {
		this.mUserStorageHelper.storeUser(up);
		this.addUserProfile(up);
	}

	public void storeRep(final ReportStruct rs) throws SelroriaDataAccessException {
		this.mRepStorageHelper.storeRep(rs);
	}

	public void storeGroup(final Group g) throws SelroriaDataAccessException {
		this.mGroupStorageHelper.storeGroup(g);
		this.addGroup(g);
	}

	public void storeWf(final WorkflowStruct ws) throws SelroriaDataAccessException {
		this.mWfStorageHelper.storeWf(ws);
	}

	public WorkflowStruct loadWf(final long wfId) throws SelroriaDataAccessException {
		return this.mWfStorageHelper.loadWf(wfId);
	}

	public void storeColorCode(final ColorCodeStruct ccs) throws SelroriaDataAccessException {
		this.mColorCodeStorageHelper.storeColorCode(ccs);
	}

	public void storeChart(final ChartStruct cs) throws SelroriaDataAccessException {
		this.mChartStorageHelper.storeChart(cs);
	}

	public void deleteEvent(final long id) throws Exception {
		this.mEventStorageHelper.delete(id);
	}

	/**
	 * The catch-up happens before storing, so the stored copy carries it; the event is then cached
	 * and queued on this context's EventQueue.
	 */
	public void storeEvent(final EventStruct es) throws SelroriaDataAccessException {
		// bookmark to date now
		es.catchUp(new Date());
		this.mEventStorageHelper.storeEvent(es);
		this.addEvent(es);
		final EventQueue eq = EventQueue.getInstance(this.mContextId);
		eq.addEvent(es);
	}

	public void storeHs(final HierarchyStruct hs) throws SelroriaDataAccessException {
		this.mHsStorageHelper.storeHs(hs);
		this.addHierarchyStruct(hs);
	}

	public void storeFlt(final FilterStruct fs) throws SelroriaDataAccessException {
		this.mFltStorageHelper.storeFlt(fs);
	}

	public void storeMailRule(final MailRule rule) throws SelroriaDataAccessException {
		this.mMailRuleStorageHelper.storeMailRule(rule);
		this.addMailRule(rule);
	}

	public void storeRet(final ReturnMessage retMsg) throws SelroriaDataAccessException {
		this.mRetStorageHelper.storeRet(retMsg);
		this.addReturnMessage(retMsg);
	}

	/**
	 * Prefers the file under the upload directory; otherwise returns the bare name relative to the
	 * working directory, whether or not it exists.
	 */
	public static File getUploadFile(final String name) {
		File target = new File(BugManager.UPLOAD_DIR, name);
		if (!target.exists()) {
			target = new File(name);
		}
		return target;
	}

	/**
	 * For a translated dropdown custom field, the value's position in the field's load order picks
	 * the entry at the same position in the translation list for the profile's language; for
	 * example, the third choice maps to the third translation. Built-in fields translate through
	 * their label in ConfigInfo.mFieldLookup. Anything else, or a value not in the list, comes
	 * back unchanged.
	 */
	public String translate(final Request ro, final Integer which, final String value) {
		String result = value;
		if (which.intValue() > 100) {
			final UserField uf = this.getField(which.intValue() - 100);
			// type 2 is a dropdown field
			if (uf.mType == 2 && uf.mTranslated) {
				final DropdownHashtable translations = AdminFieldListTranslations
						.getTranslations(uf, ((UserProfile) ro.mLongTerm.get("userProfile")).mLanguage);
				if (translations != null) {
					final int i = ((DropdownHashtable) uf.mList).getLoadOrder().indexOf(value);
					if (i >= 0) {
						result = ((String) translations.getLoadOrder().elementAt(i));
					}
				}
			}
		} else {
			final String label = (String) ConfigInfo.mFieldLookup.get(which);
			if (label != null) {
				result = AdminDefaultTranslations.translateForRequest(ro, label, value);
			}
		}
		return result;
	}
} // class BugManager
