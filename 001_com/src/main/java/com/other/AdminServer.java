/*
 * Serves the server options admin page in two passes over one request. When the form is submitted,
 * the server-wide keys are written into the base properties of context 0, and the remaining keys
 * go into the properties of the request's context. Each table is saved through its ConfigInfo and
 * the global properties are reloaded, with some flags also pushed into every session of the
 * context. Then, submitted or not, stored values are copied into the request's current map along
 * with CHECKED and SELECTED markers and HTML option lists for the page. mirrorPropsFromBase, built
 * on mirrorProp, keeps a context's copy of the server-wide keys equal to context 0's.
 */
package com.other;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

// Server Options
// ===========================================================================

public class AdminServer implements Action
{
	/**
	 * Public, static and not final, so any class can read or reassign it at run time.
	 */
	static public int MAXSKIN = 6;
	// ---------------------------------------------------------------------------
	// Copy a property from the source, or remove it from the target if the source lacks it
	//
	static public void mirrorProp(String pName, Properties pTop, Properties pTarget)
	{
		// getProperty returns only String values and falls back to pTop's defaults, so a key whose
		// value is missing or is not a String counts as absent and is removed from the target. The
		// null check also matters because a Hashtable-based put rejects a null value with a
		// NullPointerException. Example: with externalHostname set in pTop the same string lands
		// in pTarget; once it is removed from pTop, the next call removes it from pTarget too.
		if (pTop.getProperty(pName) != null)
		{
			pTarget.put(pName, pTop.getProperty(pName));
		}
		else
		{
			pTarget.remove(pName);
		}
	}

	// ---------------------------------------------------------------------------
	// Mirror the server-wide properties of the base context into the given properties
	//
	static public void mirrorPropsFromBase(Properties pBaseProperties)
	{
		// Context 0 holds the base, server-wide properties. Each listed key is either copied from
		// it or removed, so after this call these keys in pBaseProperties match context 0 exactly,
		// including keys cleared there. Keys not in this list are left alone, so a new server-wide
		// setting needs a line here as well as in the save code of process.
		Properties sp = ContextManager.getGlobalProperties(0);
		mirrorProp("externalHostname", sp, pBaseProperties);
		mirrorProp("BugTrack.port", sp, pBaseProperties);
		mirrorProp("BugTrack.ip", sp, pBaseProperties);
		mirrorProp("disableBrowserLaunch", sp, pBaseProperties);
		mirrorProp("enforceLength", sp, pBaseProperties);
		mirrorProp("enforceUpper", sp, pBaseProperties);
		mirrorProp("enforceLower", sp, pBaseProperties);
		mirrorProp("enforceNum", sp, pBaseProperties);
		mirrorProp("enforceNon", sp, pBaseProperties);
		mirrorProp("loginIgnoreCase", sp, pBaseProperties);
		mirrorProp("enableSessionCookies", sp, pBaseProperties);
		mirrorProp("disableRemember", sp, pBaseProperties);
		mirrorProp("enforcePasswordChangeOnReset", sp, pBaseProperties);
		mirrorProp("lockoutAttempts", sp, pBaseProperties);
		mirrorProp("daysBeforePasswordChange", sp, pBaseProperties);
		mirrorProp("sessionTimeout", sp, pBaseProperties);
		mirrorProp("emailPassword", sp, pBaseProperties);
		mirrorProp("disableDashboard", sp, pBaseProperties);
		mirrorProp("defaultContext", sp, pBaseProperties);
	}

	@Override
	public void process(Request pRequest)
	{
		try
		{
			// Only sessions whose long-term map holds ADMIN may view or change these settings; any
			// other request is sent to the error page before anything is read or written.
			if (pRequest.mLongTerm.get("ADMIN") == null)
			{
				pRequest.mCurrent.put("page", "com.other.error");
				pRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				return;
			}
			AdminMenu.buildBreadcrumbs(pRequest);

			// Four handles are taken up front: the request context's config store, its bug
			// manager, its id and its properties bp. bp is both the target of per-context saves
			// and the source of every value shown on the page.
			ConfigInfo ci = ContextManager.getConfigInfo(pRequest);
			BugManager bugManager = ContextManager.getBugManager(pRequest);
			int contextId = ContextManager.getContextId(pRequest);
			Properties bp = ContextManager.getGlobalProperties(pRequest);
			// A Submit field marks a form post; without it the method only fills the page from
			// stored values. In this branch the checkbox flags follow one rule: present in the
			// request means store "1", absent means remove the key, since a browser sends no field
			// for an unchecked box.
			if (pRequest.mCurrent.get("Submit") != null)
			{
				// The server-wide keys go into context 0's table p, not into bp; they reach bp
				// only through mirrorPropsFromBase after p is saved.
				Hashtable p = ContextManager.getGlobalProperties(0); // base properties
				// These three values are stored as submitted. If the form omits one, get returns
				// null and Hashtable.put throws NullPointerException, which lands in the outer
				// catch before either table is saved.
				p.put("externalHostname", pRequest.mCurrent.get("externalHostname"));
				p.put("BugTrack.port", pRequest.mCurrent.get("BugTrack.port"));
				p.put("BugTrack.ip", pRequest.mCurrent.get("BugTrack.ip"));
				if (pRequest.mCurrent.get("disableBrowserLaunch") != null)
				{
					p.put("disableBrowserLaunch", "1");
				}
				else
				{
					p.remove("disableBrowserLaunch");
				}
				if (pRequest.mCurrent.get("disableDashboard") != null)
				{
					p.put("disableDashboard", "1");
					// Turning the dashboard off also writes replacement values into the sessions
					// of this context, and turning it on removes them again, so the session
					// entries match the stored flag in both directions.
					SessionTable.setInAllSessions("MILONIC_HOME_URL", "url=<SUB URLADD>&page=com.other.MainMenu;", contextId);
					SessionTable.setInAllSessions("DASHBOARDOPTIONS", " ", contextId);
					SessionTable.setInAllSessions("SKIN6_M_DASHBOARD", " ", contextId);
					SessionTable.setInAllSessions("M_SEP_DASHBOARD", " ", contextId);
					SessionTable.setInAllSessions("M_DASHBOARD", " ", contextId);
				}
				else
				{
					p.remove("disableDashboard");
					SessionTable.removeInAllSessions("MILONIC_HOME_URL", contextId);
					SessionTable.removeInAllSessions("DASHBOARDOPTIONS", contextId);
					SessionTable.removeInAllSessions("SKIN6_M_DASHBOARD", contextId);
					SessionTable.removeInAllSessions("M_SEP_DASHBOARD", contextId);
					SessionTable.removeInAllSessions("M_DASHBOARD", contextId);
				}
				// Unlike the checkboxes, defaultContext keeps its stored value when the field is
				// absent; it is only overwritten when submitted.
				if (pRequest.mCurrent.get("defaultContext") != null)
				{
					p.put("defaultContext", pRequest.mCurrent.get("defaultContext"));
				}
				if (pRequest.mCurrent.get("enforceLength") != null)
				{
					p.put("enforceLength", "1");
				}
				else
				{
					p.remove("enforceLength");
				}
				if (pRequest.mCurrent.get("enforceUpper") != null)
				{
					p.put("enforceUpper", "1");
				}
				else
				{
					p.remove("enforceUpper");
				}
				if (pRequest.mCurrent.get("enforceLower") != null)
				{
					p.put("enforceLower", "1");
				}
				else
				{
					p.remove("enforceLower");
				}
				if (pRequest.mCurrent.get("enforceNum") != null)
				{
					p.put("enforceNum", "1");
				}
				else
				{
					p.remove("enforceNum");
				}
				if (pRequest.mCurrent.get("enforceNon") != null)
				{
					p.put("enforceNon", "1");
				}
				else
				{
					p.remove("enforceNon");
				}
				if (pRequest.mCurrent.get("loginIgnoreCase") != null)
				{
					p.put("loginIgnoreCase", "1");
				}
				else
				{
					p.remove("loginIgnoreCase");
				}
				if (pRequest.mCurrent.get("enableSessionCookies") != null)
				{
					p.put("enableSessionCookies", "1");
				}
				else
				{
					p.remove("enableSessionCookies");
				}
				if (pRequest.mCurrent.get("disableRemember") != null)
				{
					p.put("disableRemember", "1");
					// This flag also edits the LANG_SPECIAL table of the request context's config:
					// a single space is stored under sREMEMBERCHECKBOX when the flag is set, and
					// the entry is deleted when it is cleared. Each branch reads the table,
					// changes it and saves it back through updateHashtable.
					Hashtable langSpecial = ci.getHashtable(ConfigInfo.LANG_SPECIAL);
					langSpecial.put("sREMEMBERCHECKBOX", " ");
					ci.updateHashtable(ConfigInfo.LANG_SPECIAL, langSpecial);
				}
				else
				{
					p.remove("disableRemember");
					Hashtable langSpecial = ci.getHashtable(ConfigInfo.LANG_SPECIAL);
					langSpecial.remove("sREMEMBERCHECKBOX");
					ci.updateHashtable(ConfigInfo.LANG_SPECIAL, langSpecial);
				}
				if (pRequest.mCurrent.get("enforcePasswordChangeOnReset") != null)
				{
					p.put("enforcePasswordChangeOnReset", "1");
				}
				else
				{
					p.remove("enforcePasswordChangeOnReset");
				}
				// lockoutAttempts and daysBeforePasswordChange are stored as text exactly as sent,
				// with no range check, and keep their stored values when absent.
				if (pRequest.mCurrent.get("lockoutAttempts") != null)
				{
					p.put("lockoutAttempts", pRequest.mCurrent.get("lockoutAttempts"));
				}
				// Days Before Password Change
				if (pRequest.mCurrent.get("daysBeforePasswordChange") != null)
				{
					p.put("daysBeforePasswordChange", pRequest.mCurrent.get("daysBeforePasswordChange"));
				}
				// The session timeout has a floor of 0.1. The text is parsed as a Double; any
				// value below 0.1, and any text that fails to parse, is replaced by "0.1", and
				// other text is stored as typed. Examples: "0.05" becomes "0.1", "abc" becomes
				// "0.1" and "30" stays "30". A missing field leaves the stored value unchanged.
				String s = (String) pRequest.mCurrent.get("sessionTimeout");
				if (s != null)
				{
					try
					{
						Double d = new Double(s);
						if (d < .1)
						{
							s = "0.1";
						}
					}
					catch (Exception e)
					{
						s = "0.1";
					}
					p.put("sessionTimeout", s);
				}
				if (pRequest.mCurrent.get("emailPassword") != null)
				{
					p.put("emailPassword", "1");
				}
				else
				{
					p.remove("emailPassword");
				}

				// Save order matters here. Context 0's table is saved, the global properties are
				// reloaded, and only then are the server-wide keys mirrored into bp. The
				// per-context save later in this branch therefore carries the same server-wide
				// values that were just written.
				ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, p);
				ContextManager.getInstance().setGlobalProperties();
				mirrorPropsFromBase(bp);
				// skinNo is stored in bp and set in all sessions of this context. As with the
				// hostname fields, a missing value makes the bp put throw, but by this point
				// context 0's table has already been saved.
				bp.put("skinNo", pRequest.mCurrent.get("skinNo"));
				SessionTable.setInAllSessions("skinNo", (String) pRequest.mCurrent.get("skinNo"), contextId);
				MainMenu.getFilterMenu(pRequest);
				bp.put("styleName", pRequest.mCurrent.get("styleName"));
				SessionTable.setInAllSessions("styleName", (String) pRequest.mCurrent.get("styleName"), contextId);

				try
				{
					// Integer.parseInt throws NumberFormatException for null, empty or non-numeric
					// text, and the catch then leaves both the stored cacheSize and the live
					// mBugCacheSize unchanged. Example: "500" sets both to 500, while "5x" or an
					// absent field changes neither. The two are updated together, and the page
					// below shows mBugCacheSize.
					int newCacheSize = Integer.parseInt((String) pRequest.mCurrent.get("cacheSize"));
					bp.put("cacheSize", "" + newCacheSize);
					bugManager.mBugCacheSize = newCacheSize;
				}
				catch (NumberFormatException ex)
				{
					// not numeric - ignore
				}
				bp.put("defaultNotifyHistoryType", pRequest.mCurrent.get("defaultNotifyHistoryType"));
				// From here the per-context flags go into bp with the same present-or-absent rule
				// used for p.
				if (pRequest.mCurrent.get("restrictStatus") != null)
				{
					bp.put("restrictStatus", "1");
				}
				else
				{
					bp.remove("restrictStatus");
				}
				if (pRequest.mCurrent.get("addCreatorToNL") != null)
				{
					bp.put("addCreatorToNL", "1");
				}
				else
				{
					bp.remove("addCreatorToNL");
				}
				// Disabling the normal edit profile blanks its menu entries in every session of
				// this context with single spaces, and re-enabling it removes those overrides.
				if (pRequest.mCurrent.get("disableNormalEditProfile") != null)
				{
					bp.put("disableNormalEditProfile", "1");
					SessionTable.setInAllSessions("M_NORMALEDITPROFILE", " ", contextId);
					SessionTable.setInAllSessions("M_SEP_NORMALEDITPROFILE", " ", contextId);
					SessionTable.setInAllSessions("SKIN6_M_NORMALEDITPROFILE", " ", contextId);
					SessionTable.setInAllSessions("sOptionMainMenuCustomizeLink", " ", contextId, true);
				}
				else
				{
					bp.remove("disableNormalEditProfile");
					SessionTable.removeInAllSessions("M_NORMALEDITPROFILE", contextId);
					SessionTable.removeInAllSessions("M_SEP_NORMALEDITPROFILE", contextId);
					SessionTable.removeInAllSessions("SKIN6_M_NORMALEDITPROFILE", contextId);
					SessionTable.removeInAllSessions("sOptionMainMenuCustomizeLink", contextId);
				}
				// This flag works the other way round from the one above. Enabling the read-only
				// edit profile removes the blanking entries from sessions, while leaving it
				// unchecked puts them in.
				if (pRequest.mCurrent.get("enableReadOnlyEditProfile") != null)
				{
					bp.put("enableReadOnlyEditProfile", "1");
					SessionTable.removeInAllSessions("M_READONLYEDITPROFILE", contextId);
					SessionTable.removeInAllSessions("M_SEP_READONLYEDITPROFILE", contextId);
					SessionTable.removeInAllSessions("SKIN6_M_READONLYEDITPROFILE", contextId);
				}
				else
				{
					bp.remove("enableReadOnlyEditProfile");
					SessionTable.setInAllSessions("M_READONLYEDITPROFILE", " ", contextId);
					SessionTable.setInAllSessions("M_SEP_READONLYEDITPROFILE", " ", contextId);
					SessionTable.setInAllSessions("SKIN6_M_READONLYEDITPROFILE", " ", contextId);
				}
				if (pRequest.mCurrent.get("allowEditingOfNewBugStatus") != null)
				{
					bp.put("allowEditingOfNewBugStatus", "1");
				}
				else
				{
					bp.remove("allowEditingOfNewBugStatus");
				}
				if (pRequest.mCurrent.get("showRejectedCount") != null)
				{
					bp.put("showRejectedCount", "1");
				}
				else
				{
					bp.remove("showRejectedCount");
				}
				if (pRequest.mCurrent.get("disableUrlLinks") != null)
				{
					bp.put("disableUrlLinks", "1");
				}
				else
				{
					bp.remove("disableUrlLinks");
				}
				if (pRequest.mCurrent.get("disableNotifyAssignedTo") != null)
				{
					bp.put("disableNotifyAssignedTo", "1");
				}
				else
				{
					bp.remove("disableNotifyAssignedTo");
				}
				if (pRequest.mCurrent.get("enableAttachments") != null)
				{
					bp.put("enableAttachments", "1");
				}
				else
				{
					bp.remove("enableAttachments");
				}
				if (pRequest.mCurrent.get("enableResponseAttachments") != null)
				{
					bp.put("enableResponseAttachments", "1");
				}
				else
				{
					bp.remove("enableResponseAttachments");
				}
				if (pRequest.mCurrent.get("enableEmailIssueAttachments") != null)
				{
					bp.put("enableEmailIssueAttachments", "1");
				}
				else
				{
					bp.remove("enableEmailIssueAttachments");
				}
				if (pRequest.mCurrent.get("defaultSuppression") != null)
				{
					bp.put("defaultSuppression", "1");
				}
				else
				{
					bp.remove("defaultSuppression");
				}
				if (pRequest.mCurrent.get("noBulkDefaultSuppression") != null)
				{
					bp.put("noBulkDefaultSuppression", "1");
				}
				else
				{
					bp.remove("noBulkDefaultSuppression");
				}
				if (pRequest.mCurrent.get("customEmailTemplate") != null)
				{
					bp.put("customEmailTemplate", "1");
				}
				else
				{
					bp.remove("customEmailTemplate");
				}
				if (pRequest.mCurrent.get("disableConfirmDelete") != null)
				{
					bp.put("disableConfirmDelete", "1");
				}
				else
				{
					bp.remove("disableConfirmDelete");
				}
				if (pRequest.mCurrent.get("disableParentChild") != null)
				{
					bp.put("disableParentChild", "1");
				}
				else
				{
					bp.remove("disableParentChild");
				}
				if (pRequest.mCurrent.get("enableSecurityBypass") != null)
				{
					bp.put("enableSecurityBypass", "1");
				}
				else
				{
					bp.remove("enableSecurityBypass");
				}
				if (pRequest.mCurrent.get("enableSecurityBypassEnteredBy") != null)
				{
					bp.put("enableSecurityBypassEnteredBy", "1");
				}
				else
				{
					bp.remove("enableSecurityBypassEnteredBy");
				}
				if (pRequest.mCurrent.get("enableSecurityBypassNotify") != null)
				{
					bp.put("enableSecurityBypassNotify", "1");
				}
				else
				{
					bp.remove("enableSecurityBypassNotify");
				}
				if (pRequest.mCurrent.get("enableJumpLinks") != null)
				{
					bp.put("enableJumpLinks", "1");
				}
				else
				{
					bp.remove("enableJumpLinks");
				}
				if (pRequest.mCurrent.get("disableViewAll") != null)
				{
					bp.put("disableViewAll", "1");
				}
				else
				{
					bp.remove("disableViewAll");
				}
				// viewAllGroupSize is stored as sent, with no numeric check.
				bp.put("viewAllGroupSize", pRequest.mCurrent.get("viewAllGroupSize"));
				if (pRequest.mCurrent.get("disableUserTags") != null)
				{
					bp.put("disableUserTags", "1");
				}
				else
				{
					bp.remove("disableUserTags");
				}
				if (pRequest.mCurrent.get("showUserTagsFirst") != null)
				{
					bp.put("showUserTagsFirst", "1");
				}
				else
				{
					bp.remove("showUserTagsFirst");
				}
				if (pRequest.mCurrent.get("regularFieldsForPM") != null)
				{
					bp.put("regularFieldsForPM", "1");
				}
				else
				{
					bp.remove("regularFieldsForPM");
				}
				if (pRequest.mCurrent.get("disableAllRtf") != null)
				{
					bp.put("disableAllRtf", "1");
				}
				else
				{
					bp.remove("disableAllRtf");
				}
				if (pRequest.mCurrent.get("disableDuplicateSubmitCatch") != null)
				{
					bp.put("disableDuplicateSubmitCatch", "1");
				}
				else
				{
					bp.remove("disableDuplicateSubmitCatch");
				}
				if (pRequest.mCurrent.get("disableSingleSubmitCatch") != null)
				{
					bp.put("disableSingleSubmitCatch", "1");
				}
				else
				{
					bp.remove("disableSingleSubmitCatch");
				}
				// TimeZone.getTimeZone returns GMT for an ID it does not know rather than null, so
				// comparing the returned ID with the input is what rejects bad names.
				// "Europe/Paris" is stored, while "Mars/Base" comes back as GMT, is logged and
				// leaves the stored zone unchanged. An empty or missing field clears the stored
				// zone to "".
				String serverTimeZone = (String) pRequest.mCurrent.get("serverTimeZone");
				if (serverTimeZone != null && serverTimeZone.length() != 0)
				{
					TimeZone tz = TimeZone.getTimeZone(serverTimeZone);
					if (tz != null && serverTimeZone.equals(tz.getID()))
					{
						bp.put("serverTimeZone", serverTimeZone);
					}
					else
					{
						System.out.println("*** Invalid TimeZone [" + serverTimeZone + "]");
					}
				}
				else
				{
					// Clearing the zone also reads the LANG_SPECIAL table and saves it back as
					// read.
					bp.put("serverTimeZone", "");
					Hashtable langSpecial = ci.getHashtable(ConfigInfo.LANG_SPECIAL);
					ci.updateHashtable(ConfigInfo.LANG_SPECIAL, langSpecial);
				}
				// These three values are read with getAttribute rather than from the current map,
				// and are stored as returned.
				bp.put("attachmentPrompts", pRequest.getAttribute("attachmentPrompts"));
				bp.put("leadingZeros", pRequest.getAttribute("leadingZeros"));
				bp.put("alternateLogin", pRequest.getAttribute("alternateLogin"));

				if (pRequest.mCurrent.get("disableMainMenuAjax") != null)
				{
					bp.put("disableMainMenuAjax", "1");
				}
				else
				{
					bp.remove("disableMainMenuAjax");
				}

				if (pRequest.mCurrent.get("disableWhoWhatAjax") != null)
				{
					bp.put("disableWhoWhatAjax", "1");
				}
				else
				{
					bp.remove("disableWhoWhatAjax");
				}
				if (pRequest.mCurrent.get("alwaysEdit") != null)
				{
					bp.put("alwaysEdit", "1");
				}
				else
				{
					bp.remove("alwaysEdit");
				}
				if (pRequest.mCurrent.get("disableRowHighlight") != null)
				{
					bp.put("disableRowHighlight", "1");
				}
				else
				{
					bp.remove("disableRowHighlight");
				}
				if (pRequest.mCurrent.get("disableWholeRowLabels") != null)
				{
					bp.put("disableWholeRowLabels", "1");
				}
				else
				{
					bp.remove("disableWholeRowLabels");
				}
				// quickView is a choice rather than a checkbox, so its stored value is only
				// replaced when the field is present.
				if (pRequest.mCurrent.get("quickView") != null)
				{
					bp.put("quickView", pRequest.mCurrent.get("quickView"));
				}
				if (pRequest.mCurrent.get("disableChildHighlight") != null)
				{
					bp.put("disableChildHighlight", "1");
				}
				else
				{
					bp.remove("disableChildHighlight");
				}
				if (pRequest.mCurrent.get("enableLanguageLinks") != null)
				{
					bp.put("enableLanguageLinks", "1");
				}
				else
				{
					bp.remove("enableLanguageLinks");
				}

				// bp is saved to this context's SERVER table and the global properties are
				// reloaded a second time. Both saves are therefore in place before the users table
				// is re-saved and Login.verifyOptionalSettings runs.
				ci.updateHashtable(ConfigInfo.SERVER, bp);
				ContextManager.getInstance().setGlobalProperties();
				Hashtable userData = ci.getHashtable(ConfigInfo.USERS);
				ci.updateHashtable(ConfigInfo.USERS, userData); // re-save the users table unchanged
				Login.verifyOptionalSettings(pRequest);
			}
			// ---------------------------------------------------------------------------
			// Populate current with data
			//
			mirrorPropsFromBase(bp);
			// Every property name in bp, including names from its defaults, is copied into the
			// current map. After a save the page therefore shows what was stored rather than what
			// was typed, such as "0.1" for a timeout entered as "0.05". This runs after the mirror
			// above, so server-wide keys show context 0's values.
			Enumeration e = bp.propertyNames();
			while (e.hasMoreElements())
			{
				String tag = (String) e.nextElement();
				String message = (String) bp.getProperty(tag);
				pRequest.mCurrent.put(tag, message);
			}
			// Only a context with an id above 0 gets the allTrackWarning text, since the
			// server-wide options on this page come from context 0 and are shared.
			if (bugManager.mContextId > 0)
			{
				pRequest.mCurrent.put("allTrackWarning", "<SUB sOptionsSpanAllTracks>");
			}
			// ---------------------------------------------------------------------------
			// Seed DefaultMessage
			//
			InetAddress addr = InetAddress.getLocalHost();
			// The hint shows this machine's IP address from InetAddress.getLocalHost. If the local
			// host name cannot be resolved, UnknownHostException goes to the outer catch, and
			// every field below is left unfilled.
			pRequest.mCurrent.put("defaultMessage", "<SUB sIfBlankDefaultsTo>: " + addr.getHostAddress());
			// ---------------------------------------------------------------------------
			// Browser Launch Flag
			//
			if ((bp.get("disableBrowserLaunch") != null) && (!bp.get("disableBrowserLaunch").equals("")))
			{
				pRequest.mCurrent.put("disableBrowserLaunchChecked", "CHECKED");
			}
			if ((bp.get("disableDashboard") != null) && (!bp.get("disableDashboard").equals("")))
			{
				pRequest.mCurrent.put("disableDashboardChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Default Context
			//
			ContextManager contextManager = ContextManager.getInstance();
			// Builds one option per context id, in the order SortedEnumeration gives. Each label
			// is the id, a colon and mContextTitle, falling back to getBugString when the title is
			// null or empty. SELECTED is appended when the id's text equals the stored
			// defaultContext. Example: with ids 1 and 3 and defaultContext "3", only the option
			// for 3 carries SELECTED.
			SortedEnumeration se = new SortedEnumeration(ContextManager.getContextList(), true);
			StringBuffer value = new StringBuffer();
			StringBuffer answer = new StringBuffer();
			while (se.hasMoreElements())
			{
				// value is reused across iterations, so it is cleared first; without this,
				// SELECTED would stay on every option after the matching one.
				value.setLength(0);
				Integer contextIdInt = (Integer) se.nextElement();
				Context c = contextManager.getContext(contextIdInt);
				String contextVal = c.mContextTitle;
				if (contextVal == null || contextVal.length() == 0)
				{
					contextVal = c.getBugString();
				}
				if (contextIdInt.toString().equals(bp.get("defaultContext")))
				{
					value.append("SELECTED");
				}
				answer.append("<option value=\"" + contextIdInt + "\"" + value + ">" + contextIdInt + ":" + contextVal);
			}
			pRequest.mCurrent.put("defaultContextOptions", answer);
			// ---------------------------------------------------------------------------
			// Skin List
			//
			String skinNo = (String) bp.get("skinNo");
			// Option 6 is always listed first, without a selected mark. Options 7, 2, 4, 3, 5 and
			// 1 are always listed and marked selected when skinNo matches, while 8 and 9 appear
			// only when they are the stored skin. Example: skinNo "8" yields 6, 7, 8 selected, 2,
			// 4, 3, 5, 1.
			String skinList = "\n<option value=6>Fit Dropdown Menus</option>\n";
			if (skinNo != null && skinNo.equals("7"))
			{
				skinList += "<option value=7 selected>Fit Dropdown Menus (Low Logo)</option>\n";
			}
			else
			{
				skinList += "<option value=7>Fit Dropdown Menus (Low Logo)</option>\n";
			}
			if (skinNo != null && skinNo.equals("8"))
			{
				skinList += "<option value=8 selected>Simple Tab</option>\n";
			}
			if (skinNo != null && skinNo.equals("9"))
			{
				skinList += "<option value=9 selected>Passit</option>\n";
			}
			if (skinNo != null && skinNo.equals("2"))
			{
				skinList += "<option value=2 selected>Wide Blue Cells</option>\n";
			}
			else
			{
				skinList += "<option value=2>Wide Blue Cells</option>\n";
			}
			if (skinNo != null && skinNo.equals("4"))
			{
				skinList += "<option value=4 selected>Wide Blue Cells (Low Logo)</option>\n";
			}
			else
			{
				skinList += "<option value=4>Wide Blue Cells (Low Logo)</option>\n";
			}
			if (skinNo != null && skinNo.equals("3"))
			{
				skinList += "<option value=3 selected>Left Menu</option>\n";
			}
			else
			{
				skinList += "<option value=3>Left Menu</option>\n";
			}
			if (skinNo != null && skinNo.equals("5"))
			{
				skinList += "<option value=5 selected>Tabbed Menu</option>\n";
			}
			else
			{
				skinList += "<option value=5>Tabbed Menu</option>\n";
			}
			if (skinNo != null && skinNo.equals("1"))
			{
				skinList += "<option value=1 selected>Hyper Link Menu</option>\n";
			}
			else
			{
				skinList += "<option value=1>Hyper Link Menu</option>\n";
			}

			// A hookup registered under this name may return extra option text, which is appended
			// after the built-in skins. It is passed skinNo, and a null result adds nothing.
			Object addSkin = HookupManager.getInstance().callHookup("com.other.AdminServer.addSkin", pRequest, skinNo);
			if (addSkin != null)
			{
				skinList += addSkin;
			}

			pRequest.mCurrent.put("skinList", skinList);

			// With no stored styleName the list is built with fitOrange.css as the current choice;
			// this default is not written to bp.
			String styleName = (String) bp.get("styleName");
			if (styleName == null)
			{
				styleName = "fitOrange.css";
			}
			String styleList = bugManager.getStyleList(styleName);
			pRequest.mCurrent.put("styleList", styleList);
			// ---------------------------------------------------------------------------
			// disableConfirmDelete Link
			//
			if (bp.get("disableConfirmDelete") != null)
			{
				pRequest.mCurrent.put("disableConfirmDeleteChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Disable Child
			//
			if (bp.get("disableParentChild") != null)
			{
				pRequest.mCurrent.put("disableParentChildChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Jump Links
			//
			if (bp.get("enableJumpLinks") != null)
			{
				pRequest.mCurrent.put("enableJumpLinksChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// View All
			//
			if (bp.get("disableViewAll") != null)
			{
				pRequest.mCurrent.put("disableViewAllChecked", "CHECKED");
			}
			String s = (String) pRequest.mCurrent.get("viewAllGroupSize");
			if (s != null)
			{
				pRequest.mCurrent.put("viewAllGroupSize", s);
			}
			// ---------------------------------------------------------------------------
			// Normal Edit Profile
			//
			if (bp.get("disableNormalEditProfile") != null)
			{
				pRequest.mCurrent.put("disableNormalEditProfileChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Read Only Edit Profile
			//
			if (bp.get("enableReadOnlyEditProfile") != null)
			{
				pRequest.mCurrent.put("enableReadOnlyEditProfileChecked", "CHECKED");
			}

			// These checks require the value to be exactly "1", which is what the save branch
			// writes for each of these keys.
			String ret = (String) bp.get("disableMainMenuAjax");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("disableMainMenuAjaxChecked", "CHECKED");
			}

			ret = (String) bp.get("disableWhoWhatAjax");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("disableWhoWhatAjaxChecked", "CHECKED");
			}

			ret = (String) bp.get("alwaysEdit");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("alwaysEditChecked", "CHECKED");
			}

			ret = (String) bp.get("disableRowHighlight");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("disableRowHighlightChecked", "CHECKED");
			}

			// The stored quickView value picks which option gets SELECTED. IFRAME, OPEN and
			// DISABLED each set their own key, and any other value, or none, selects nothing here.
			ret = (String) bp.get("quickView");
			if (ret != null)
			{
				if (ret.equals("IFRAME"))
				{
					pRequest.mCurrent.put("quickViewIframeSelected", "SELECTED");
				}
				else if (ret.equals("OPEN"))
				{
					pRequest.mCurrent.put("quickViewOpenSelected", "SELECTED");
				}
				else if (ret.equals("DISABLED"))
				{
					pRequest.mCurrent.put("quickViewDisabled", "SELECTED");
				}
			}

			ret = (String) bp.get("disableChildHighlight");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("disableChildHighlightChecked", "CHECKED");
			}
			ret = (String) bp.get("enableLanguageLinks");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("enableLanguageLinksChecked", "CHECKED");
			}
			ret = (String) bp.get("disableWholeRowLabels");
			if (ret != null && ret.equals("1"))
			{
				pRequest.mCurrent.put("disableWholeRowLabelsChecked", "CHECKED");
			}

			// ---------------------------------------------------------------------------
			// Default Notify History
			//
			UserProfile userProfile = new UserProfile(bugManager.mContextId);
			// A throwaway UserProfile for this context carries the stored default history type
			// into EditColumn.buildHistoryOptions, using "default" when none is stored.
			userProfile.mHistoryType = (String) bp.get("defaultNotifyHistoryType");
			if (userProfile.mHistoryType == null)
			{
				userProfile.mHistoryType = "default";
			}
			pRequest.mCurrent.put("defaultNotifyHistoryOptions", EditColumn.buildHistoryOptions(userProfile, pRequest));

			// ---------------------------------------------------------------------------
			// URL Links
			//
			if (bp.get("disableUrlLinks") != null)
			{
				pRequest.mCurrent.put("disableUrlLinksChecked", "CHECKED");
			}
			// Disable Notify Assigned To
			//
			if (bp.get("disableNotifyAssignedTo") != null)
			{
				pRequest.mCurrent.put("disableNotifyAssignedToChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Enable Attachments
			//
			if (bp.get("enableAttachments") != null)
			{
				pRequest.mCurrent.put("enableAttachmentsChecked", "CHECKED");
			}
			// Enable Response Attachments
			//
			if (bp.get("enableResponseAttachments") != null)
			{
				pRequest.mCurrent.put("enableResponseAttachmentsChecked", "CHECKED");
			}
			if (bp.get("enableEmailIssueAttachments") != null)
			{
				pRequest.mCurrent.put("enableEmailIssueAttachmentsChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Default Suppression
			//
			if (bp.get("defaultSuppression") != null)
			{
				pRequest.mCurrent.put("defaultSuppressionChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// No Bulk Suppression
			//
			if (bp.get("noBulkDefaultSuppression") != null)
			{
				pRequest.mCurrent.put("noBulkDefaultSuppressionChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Custom Email Template
			//
			if (bp.get("customEmailTemplate") != null)
			{
				pRequest.mCurrent.put("customEmailTemplateChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Editing of New Bug Status
			//
			if (bp.get("allowEditingOfNewBugStatus") != null)
			{
				pRequest.mCurrent.put("allowEditingOfNewBugStatusChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Editing of Historical Entries
			//
			if (bp.get("allowEditingOfHistoricalEntries") != null)
			{
				pRequest.mCurrent.put("allowEditingOfHistoricalEntriesChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Show Rejected Count field
			//
			if (bp.get("showRejectedCount") != null)
			{
				pRequest.mCurrent.put("showRejectedCountChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Add Creator To Notify list
			//
			if (bp.get("addCreatorToNL") != null)
			{
				pRequest.mCurrent.put("addCreatorToNLChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Allow Creator to Archive
			//
			if (bp.get("allowCreatorToArchive") != null)
			{
				pRequest.mCurrent.put("allowCreatorToArchiveChecked", "CHECKED");
			}
			if (bp.get("disableDuplicateSubmitCatch") != null)
			{
				pRequest.mCurrent.put("disableDuplicateSubmitCatchChecked", "CHECKED");
			}
			if (bp.get("disableSingleSubmitCatch") != null)
			{
				pRequest.mCurrent.put("disableSingleSubmitCatchChecked", "CHECKED");
			}
			if (bp.get("disableUserTags") != null)
			{
				pRequest.mCurrent.put("disableUserTagsChecked", "CHECKED");
			}
			if (bp.get("showUserTagsFirst") != null)
			{
				pRequest.mCurrent.put("showUserTagsFirstChecked", "CHECKED");
			}
			if (bp.get("regularFieldsForPM") != null)
			{
				pRequest.mCurrent.put("regularFieldsForPMChecked", "CHECKED");
			}
			if (bp.get("disableAllRtf") != null)
			{
				pRequest.mCurrent.put("disableAllRtfChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Attachment Prompts
			//
			String prompts = (String) pRequest.mCurrent.get("attachmentPrompts");
			if (prompts != null)
			{
				pRequest.mCurrent.put("attachmentPrompts", prompts);
			}
			// ---------------------------------------------------------------------------
			// LeadingZeros
			//
			String leadingZeros = (String) pRequest.mCurrent.get("leadingZeros");
			if (leadingZeros != null)
			{
				pRequest.mCurrent.put("leadingZeros", leadingZeros);
			}
			// ---------------------------------------------------------------------------
			// Cache Size
			//
			pRequest.mCurrent.put("cacheSize", "" + bugManager.mBugCacheSize);
			// ---------------------------------------------------------------------------
			// Restrict Status
			//
			if (bp.get("restrictStatus") != null)
			{
				pRequest.mCurrent.put("restrictStatusChecked", "CHECKED");
			}
			// ---------------------------------------------------------------------------
			// Password and login rules
			//
			if ((bp.get("enforceLength") != null) && (!bp.get("enforceLength").equals("")))
			{
				pRequest.mCurrent.put("enforceLengthChecked", "CHECKED");
			}
			if ((bp.get("enforceUpper") != null) && (!bp.get("enforceUpper").equals("")))
			{
				pRequest.mCurrent.put("enforceUpperChecked", "CHECKED");
			}
			if ((bp.get("enforceLower") != null) && (!bp.get("enforceLower").equals("")))
			{
				pRequest.mCurrent.put("enforceLowerChecked", "CHECKED");
			}
			if ((bp.get("enforceNum") != null) && (!bp.get("enforceNum").equals("")))
			{
				pRequest.mCurrent.put("enforceNumChecked", "CHECKED");
			}
			if ((bp.get("enforceNon") != null) && (!bp.get("enforceNon").equals("")))
			{
				pRequest.mCurrent.put("enforceNonChecked", "CHECKED");
			}
			if ((bp.get("loginIgnoreCase") != null) && (!bp.get("loginIgnoreCase").equals("")))
			{
				pRequest.mCurrent.put("loginIgnoreCaseChecked", "CHECKED");
			}
			if ((bp.get("enableSessionCookies") != null) && (!bp.get("enableSessionCookies").equals("")))
			{
				pRequest.mCurrent.put("enableSessionCookiesChecked", "CHECKED");
			}
			if ((bp.get("disableRemember") != null) && (!bp.get("disableRemember").equals("")))
			{
				pRequest.mCurrent.put("disableRememberChecked", "CHECKED");
			}
			if ((bp.get("enforcePasswordChangeOnReset") != null) && (!bp.get("enforcePasswordChangeOnReset").equals("")))
			{
				pRequest.mCurrent.put("enforcePasswordChangeOnResetChecked", "CHECKED");
			}
			if ((bp.get("enableSecurityBypass") != null) && (!bp.get("enableSecurityBypass").equals("")))
			{
				pRequest.mCurrent.put("enableSecurityBypassChecked", "CHECKED");
			}
			if ((bp.get("enableSecurityBypassEnteredBy") != null) && (!bp.get("enableSecurityBypassEnteredBy").equals("")))
			{
				pRequest.mCurrent.put("enableSecurityBypassEnteredByChecked", "CHECKED");
			}
			if ((bp.get("enableSecurityBypassNotify") != null) && (!bp.get("enableSecurityBypassNotify").equals("")))
			{
				pRequest.mCurrent.put("enableSecurityBypassNotifyChecked", "CHECKED");
			}
			String attempts = (String) pRequest.mCurrent.get("lockoutAttempts");
			if (attempts != null && attempts.length() > 0)
			{
				pRequest.mCurrent.put("lockoutAttempts", attempts);
			}
			attempts = (String) pRequest.mCurrent.get("daysBeforePasswordChange");
			if (attempts != null && attempts.length() > 0)
			{
				pRequest.mCurrent.put("daysBeforePasswordChange", attempts);
			}
			// Taken from bp, so after a save this is the clamped value and an entry of "abc"
			// redisplays as "0.1".
			pRequest.mCurrent.put("sessionTimeout", bp.get("sessionTimeout"));
			attempts = (String) pRequest.mCurrent.get("alternateLogin");
			if (attempts != null && attempts.length() > 0)
			{
				pRequest.mCurrent.put("alternateLogin", attempts);
			}
			if ((bp.get("emailPassword") != null) && (!bp.get("emailPassword").equals("")))
			{
				pRequest.mCurrent.put("emailPasswordChecked", "CHECKED");
			}
		}
		catch (Exception e)
		{
			// Any exception, including the null-value puts and the host lookup noted above, is
			// passed to ExceptionHandler and the page gets an error message. Unlike the permission
			// check, this path does not change page, and any tables saved before the failure stay
			// saved.
			ExceptionHandler.handleException(e);
			pRequest.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
		}
	}
}
