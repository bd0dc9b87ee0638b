/*
 * Admin page action for editing one configuration list and its per-language translations, plus
 * static helpers that translate a list value for a user. process checks ADMIN access and picks the
 * list from the category parameter. When action is add, it rebuilds the base list from the "lang"
 * textarea and each other language's translation from its own textarea, then stores the list. It
 * then renders one textarea per language, plus a key column for priorities. The line order of
 * these textareas is the positional link that translateValue uses to map a base value to the
 * user's language.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminDefaultTranslations implements Action {
	
	public void process(Request request) {
		
		if (request.mLongTerm.get("ADMIN") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}
		
		AdminMenu.buildBreadcrumbs(request);
		DropdownHashtable sourceTable;
		DropdownHashtable dataList, langList;
		Enumeration tableOrder, langs;
		String langKey, listItem, languageTitle, value;
		ConfigInfo cfg = ContextManager.getConfigInfo(request);
		ContextManager.getBugManager(request);
		
		// The category parameter names the list being edited; its DropdownHashtable gh is both the
		// base list that a save rewrites and the source for the display below.
		String configurationCategory = (String) request.mCurrent.get("category");
		DropdownHashtable gh = (DropdownHashtable) cfg.getHashtable(configurationCategory);
		// objTitle is the string key used to look up each language's caption for this list; for
		// example, category PRIORITY gives sColumnPriority, and other categories take their suffix
		// from AdminOne.columnLabels.
		String objTitle ="sColumn";
		if (ConfigInfo.PROJECT.equals(configurationCategory)) {
			objTitle = objTitle + "Project";
		}else if (ConfigInfo.PRIORITY.equals(configurationCategory) ) {
			objTitle = objTitle + "Priority";
		}else{
			objTitle = objTitle + AdminOne.columnLabels.get(configurationCategory) + "";
		}
		
		langList = (DropdownHashtable) ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.LANGUAGES);
		
		if (request.getAttribute("action").equals("add")) {
			String key, txt;
			Vector vk = null;
			new Hashtable<>();
			langs = langList.keys();
			while (langs.hasMoreElements()) {
				langKey = (String) langs.nextElement();
				
				String languageName = (String) request.mCurrent.get("name-" + langKey);
				
				if ((languageName != null) && (languageName.length() > 0)) {
				}
				
				vk = null;
				// for priority, get values from priority value list
				if (ConfigInfo.PRIORITY.equals(configurationCategory)) {
					vk = new Vector();
					String values = (String) request.mCurrent.get("list-val");
					StringTokenizer st = new StringTokenizer(values, "\r\n");
					while (st.hasMoreElements()) {
						vk.addElement((String) st.nextElement());
					}
				}
				
				value = (String) request.mCurrent.get("list-" + langKey);
				
				if (value != null) {
					dataList = new DropdownHashtable();
					dataList.setSortOrder(gh.getSortOrder());
					// StringTokenizer treats \r and \n each as a delimiter and yields no empty
					// tokens, so blank lines are dropped: "High\r\n\r\nLow" gives two entries.
					StringTokenizer st = new StringTokenizer(value, "\r\n");
					
					// The base language, keyed "lang", replaces gh's entries and load order
					// outright. Each text is stored under itself unless a priority key exists at
					// the same position; for example, keys 1,2 with texts High,Low give 1→High and
					// 2→Low.
					if ("lang".equals(langKey)) {
						gh.clear();
						gh.clearLoadOrder();
					}
					
					int inx = 0;
					while (st.hasMoreElements()) {
						txt = (String) st.nextElement();
						key = txt;
						if (vk != null && inx < vk.size()) {
							key = (String) vk.elementAt(inx);
						}
						inx++;
						if ("lang".equals(langKey)) {
							gh.put(key, txt);
						} else {
							dataList.put(txt, txt);
						}
					}
					// Other languages become a translation only when their textarea has at least
					// one line; an empty textarea makes no setTranslation call for that language.
					if (!"lang".equals(langKey)) {
						if (dataList.size() > 0) {
							
							gh.setTranslation(langKey, dataList);
							
						}
					}
				}
			}
			
			try {
				// The list is stored with ',' as separator; a storage failure is only logged, and
				// the Changes Saved message is set either way.
				cfg.storeCfg(configurationCategory, gh, ',');
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			request.mCurrent.put("errorMessage", "<b>Changes Saved</b>");
		}
		
		StringBuffer sb = new StringBuffer("<table cellspacing=10 cellpadding=0><tr>");
		int taSize = 20;
		
		// Textareas start at 20 rows and grow to five more than the entry count; for example, 30
		// entries give 35 rows.
		if (gh.size() > taSize) {
			taSize = gh.size() + 5;
		}
		
		// for priority, create the value list
		if (ConfigInfo.PRIORITY.equals(configurationCategory)) {
			// This column shows gh's load-order keys in the same one-per-line form that the save
			// path reads back from list-val.
			sb.append("<td>&nbsp;<br>&nbsp;<br><textarea name=\"list-val\" cols=3 rows=" + taSize + " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" >");
			tableOrder = gh.getLoadOrder().elements();
			while (tableOrder.hasMoreElements()) {
				value = (String) tableOrder.nextElement();
				sb.append(value + "\r\n");
			}
			sb.append("</textarea></td>");
		}
		
		// display the lists for all languages
		langs = langList.keys();
		while (langs.hasMoreElements()) {
			langKey = (String) langs.nextElement();
			
			Hashtable strings = AdminLanguage.getStringsTable(cfg, langKey);
			languageTitle = "";
			
			if (strings.get(objTitle) != null) {
				languageTitle = (String) strings.get(objTitle);
			}
			
			sb.append("<td align=center>" + langKey + "<br>" + "<input name=\"name-" + langKey + "\" value=\"" + languageTitle + "\">" + "<br>");
			sb.append("<textarea name=\"list-" + langKey + "\" cols=80 rows=" + taSize + " onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" >");
			
			// The base column lists gh's display texts in load order. Other columns list their
			// translation's entries in that table's load order, which is the order translateValue
			// indexes into.
			if ("lang".equals(langKey)) {
				tableOrder = gh.getLoadOrder().elements();
				while (tableOrder.hasMoreElements()) {
					listItem = (String) tableOrder.nextElement();
					sb.append(gh.get(listItem) + "\r\n");
				}
			} else {
				if (gh.getTranslations() != null) {
					sourceTable = (DropdownHashtable) gh.getTranslations().get(langKey);
					if (sourceTable != null) {
						tableOrder = sourceTable.getLoadOrder().elements();
						while (tableOrder.hasMoreElements()) {
							listItem = (String) tableOrder.nextElement();
							sb.append(listItem + "\r\n");
						}
					}
				}
			}
			
			sb.append("</textarea>");
			sb.append("</td>");
		}
		sb.append("</tr></table>");
		
		request.mCurrent.put("translatedLists", sb.toString());
	}
	
	public static String translateForRequest(Request request, String listName, String value) {
		// Uses the profile kept in the long-term session map; when there is none, translateValue
		// returns the value as given.
		UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");
		return translateValue(up, listName, value);
	}
	
	/**
	 * Translation works by position: the index of the value in the base load order picks the entry
	 * at the same index in the user's language list. A value that is not found, or a translation
	 * that is missing or too short, is returned unchanged, as is any value when up is null.
	 */
	public static String translateValue(UserProfile up, String listName, String value) {
		
		DropdownHashtable tmp = null;
		
		if (up != null) {
			
			tmp = (DropdownHashtable) ContextManager.getConfigInfo(up.mContextId).getHashtable(listName);
			
			// Example: with base load order Open, Closed and a French list Ouvert, Fermé, the
			// value Closed has index 1 and becomes Fermé.
			if (!"lang".equals(up.mLanguage) && tmp.getTranslations() != null) {
				
				DropdownHashtable dh = tmp.getTranslation(up.mLanguage);
				int inx;
				inx = tmp.getLoadOrder().indexOf(value);
				
				// A priority shown as "2 - High" is not in the load order itself, so the part
				// before the first '-' is trimmed and looked up instead, giving "2".
				if (inx < 0 && ConfigInfo.PRIORITY.equals(listName)) {
					
					String[] strArr = value.split("-");
					inx = tmp.getLoadOrder().indexOf(strArr[0].trim());
				}
				if (inx >= 0 && dh != null && dh.size() > inx) {
					value = (String) dh.getLoadOrder().elementAt(inx);
				}
			} else if (ConfigInfo.PRIORITY.equals(listName) && tmp.get(value) != null) {
				
				// In the base language, or when no translations exist, only priorities are mapped,
				// from the stored key to its display text.
				value = (String) tmp.get(value);
			}
		}
		return value;
	}
}
