/*
 * Administers the languages of the current track. A DropdownHashtable under ConfigInfo.LANGUAGES
 * maps each language key to its description, and a separate table under ConfigInfo.LANG plus the
 * key holds that language's string overrides. process checks admin rights, picks a default key,
 * runs the inherited handleAction and renders the list and dropdown. createItem and copyItem
 * return the affected language key, the same String form that afterUpdate casts its ret to when it
 * builds the edit screen's three string tables. Each string row links to the edit and reset pages,
 * and those actions write back to the same LANG tables.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides administration of language properties.
 * The user can add a new language, copy an existing, edit properties and rename a language.
 * This class also controls displaying the edit/copy/create screen.
 *
 * @see ListEditor
 * @see ConfigInfo
 * @see AdminLanguageEditString
 */

public class AdminLanguage extends ListEditor implements Action
{
	public AdminLanguage()
	{
    }

    /**
     * Produces one bold table cell holding the description stored for language key data, looked up
     * by context id rather than request. When the languages table is missing, no cell is produced
     * and an empty string comes back. A key absent from the table renders as the text "null",
     * because string concatenation turns a null into that word.
     */
    public String renderCell(Request request, String data, int contextId)
    {
        StringBuffer results = new StringBuffer();

        String langCfgKey = ConfigInfo.LANGUAGES;
        ConfigInfo configInfo = ContextManager.getConfigInfo(contextId);

        Hashtable langTable = configInfo.getHashtable(langCfgKey);
        if (langTable != null)
        {
            results.append("<td><B>" + (String) langTable.get(data) + "</B></td>");
        }
        return results.toString();
    }

    /**
     * No extra cells follow a language row.
     */
    public String renderRowTail(String data, int contextId)
    {
        return "";
    }

    /**
     * Returns null without touching the list or the config.
     */
    public Object clearItems(Request request, DropdownHashtable hash, String cfgKey)
    {
	    return null;
	}

    /**
     * Saves a new or edited language. The key and original attributes pass through
     * ListEditor.getDisplayName first, and the key is returned even when an exception was handled.
     */
    public Object createItem(Request request, DropdownHashtable hash, String cfgKey)
    {
        Hashtable langTable = null;
       	String key = ListEditor.getDisplayName((String) request.getAttribute("key"));
	    String origKey = ListEditor.getDisplayName((String) request.getAttribute("original"));
		String langDescription = (String) request.getAttribute("languageDescription");

		try
		{
		    // Check for invalid language.
		    if (key == null || key.length() == 0)
		    {
		        // An empty or missing key routes the request to the error page and returns null
		        // before any config is read or written.
		        request.mCurrent.put("page", "com.other.error");
		        request.mCurrent.put("errorMessage", "Invalid Language!");
		        return null;
		    }

            ConfigInfo configInfo = ContextManager.getConfigInfo(request);

            // If orig lang has different key, move its language strings to the new key.
            if (origKey != null &&
                origKey.length() > 0 &&
                !origKey.equals(key))
            {
                // Renaming, e.g. original "fr" to key "fr2", keeps the strings table of LANG+"fr"
                // in memory and deletes its config entry; the table is saved below under
                // LANG+"fr2", so the overrides move with the language.
                langTable = configInfo.getHashtable(ConfigInfo.LANG + origKey);
                if (langTable != null)
                    configInfo.deleteCfg(ConfigInfo.LANG + origKey);
            }

			// When no table was carried over (a plain edit, or an original without overrides), the
			// key's own table is reused; failing that, a new empty table starts the language with
			// no overrides.
			if (langTable == null)
                langTable = configInfo.getHashtable(ConfigInfo.LANG + key);
			if (langTable == null)
                langTable = new Hashtable();

            // Default the description to the key.
            if (langDescription == null)
                langDescription = key;

            // Create/Edit Language description.
            hash.put(key, langDescription, origKey);

            // If renaming a Language, remove from hash.
            if (key.equals(origKey)== false)
		        hash.remove(origKey);

            // By now the entry for original has been replaced by key in hash (the put receives
            // origKey, and a differing original is removed), so saving hash records the rename
            // before the strings table is stored under the new key.
            configInfo.updateHashtable(cfgKey, hash);

            // Create/Edit Language strings.
            configInfo.updateHashtable(ConfigInfo.LANG + key, langTable);

        }
        catch (Exception e)
        {
            // Handle Exception.
            ExceptionHandler.handleException(e);
        }
        return key;

	}

    /**
     * Copies the selected language to a new, uniquely named language.
     */
    public Object copyItem(Request request, DropdownHashtable hash, String cfgKey)
    {
	    // The copy is based on the language named by the key attribute; if that language has no
	    // strings table under LANG plus the key, the request goes to the error page and null is
	    // returned.
	    String origKey = (String) request.getAttribute("key");
	    ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		Hashtable langTable = configInfo.getHashtable(ConfigInfo.LANG + origKey);

		if (langTable == null)
		{
    	    request.mCurrent.put("page", "com.other.error");
	        request.mCurrent.put("errorMessage", "Invalid Language!");
	        return null;
		}
		Object ret = null;
	    String key = "temp";

	    // Create unique new language with 2-#
     	try
     	{
	        // Candidate keys are the source language's description plus a number from 2 upward:
	        // copying a language described "English" tries "English2", "English3" and so on, and
	        // the loop stops at the first that is not yet in hash.
	        for (int i=2; i<1000; i++)
	        {
	            key = (String)hash.get(origKey) + i;
		        if (hash.get(key) == null)
		            break;
		    }

		    // Hashtable.clone copies the table itself while sharing its String values, so later
		    // puts into the copy leave the source language unchanged.
		    Hashtable newLangTable = (Hashtable)langTable.clone();
		    // The generated key is also used as the new language's description; the list is saved
		    // before the copied strings table.
		    hash.put(key, key);

            configInfo.updateHashtable(cfgKey, hash);

            // Create/Edit Language strings.
            configInfo.updateHashtable(ConfigInfo.LANG + key, newLangTable);

            return key;
        }
            catch (Exception e)
        {
            // Handle Exception.
            ExceptionHandler.handleException(e);
        }

        return key;
	}

    /**
     * Returns the key of the language to edit.
     */
    public Object editItem(Request request, DropdownHashtable hash, String cfgKey)
    {
        // Editing changes nothing here; the key attribute is passed back as the language to show.
        return request.getAttribute("key");
    }

    /**
     * Besides deciding whether deletion may go ahead, this deletes the language's strings table
     * from config, so by the time true is returned the overrides are already gone.
     */
    public boolean canDelete(Request request, DropdownHashtable hash, String cfgKey)
    {
        try {
            String langKey = (String) request.getAttribute("key"); // Get the language to delete
            ConfigInfo configInfo = ContextManager.getConfigInfo(request);
            Hashtable langTable = configInfo.getHashtable(ConfigInfo.LANG + langKey);

            // If Base lang, don't let them remove it.
            if (langKey.equals("lang"))
            {
                // The base language key "lang" is refused; it is the same key that getStringsTable
                // falls back to.
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "Can not remove Base Language!");
                return false;
            }

            // Delete Language strings.
            if (langTable != null)
                configInfo.deleteCfg(ConfigInfo.LANG + langKey);
        }
        catch (Exception e)
        {
            // Handle Exception.
            ExceptionHandler.handleException(e);
        }

        // An exception from the lookup or the delete is handled, and true is still returned.
        return true;

    }

	/**
	 * Fills the edit screen for language ret: request fields for the form and header, then three
	 * HTML tables under StringTable, commonStringTable and dateStringTable. A null or empty key
	 * leaves the request untouched.
	 */
	public void afterUpdate(Request request, Object ret)
	{
		String key = (String) ret;
        String langCfgKey = ConfigInfo.LANGUAGES;

	    ConfigInfo configInfo = ContextManager.getConfigInfo(request);
        Hashtable hashInfo = configInfo.getHashtable(langCfgKey);
        if (key != null && key.length() > 0)
        {
            // original holds the current key, the same name createItem reads to tell a rename from
            // an edit.
            request.mCurrent.put("original", key);
            request.mCurrent.put("language", key); // language key
            request.mCurrent.put("languageDescription", (String)hashInfo.get(key)); // language desc
            request.mCurrent.put("CurrentLanguage", "<SUB sEditLanguage>: <FONT color=red><i>"
                    + (String)hashInfo.get(key) + "</i></font>");

              // Display strings in Table.
            StringBuffer temp = new StringBuffer();
            String s;

			temp.append("<table>");

			// ORIG_LANG supplies the full list of string names, langTable supplies the language's
			// overrides, and stringTable supplies the values shown when no override exists.
			Hashtable origLangTable = configInfo.getHashtable(ConfigInfo.ORIG_LANG);
			Hashtable langTable = configInfo.getHashtable(ConfigInfo.LANG + key);
            Hashtable stringTable = getStringsTable(configInfo, key);

            // Every ORIG_LANG key is visited in sorted order, but only names starting with 's' or
            // 'r' get a row; indexOf(...) == 0 is a starts-with test.
            for (Enumeration e = new SortedEnumeration(origLangTable.keys()); e.hasMoreElements();)
            {
   				String langKey = (String) e.nextElement();
	            String defaultString = (String) stringTable.get(langKey);
		        
		        if ((langKey.indexOf("s") == 0) ||
	                (langKey.indexOf("r") == 0))
		        {
		            temp.append(buildStringRow(langTable, langKey, defaultString, key));
		        }
			}
			
            temp.append("</table>");

            request.mCurrent.put("StringTable", temp.toString());

            // Table of a few Common Strings to help them out.
            temp = new StringBuffer("<table>");

			// The common table shows a fixed, hand-picked set of keys grouped under headings, each
			// row built the same way as in the full list.
			s = "sBug";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sTitle";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

            s = "rLogo";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "rLogoHref";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "rLogoAlt";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "rLoginBackground";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "rLoginBackdrop";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "rLoginTrackText";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

			s = "sURLPREFIX";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sHead";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sBottom";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sFoot";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sLoginNotesAtTop";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sLoginNotesMiddle";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sLoginNotes";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sLoginHead";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sReportHead";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "sReportFoot";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

            s = "sTrackName";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

			temp.append("<tr><td>&nbsp;</td></tr>");
			temp.append("<tr><td><B><U>Notification</td></tr>");

            s = "sNotificationSubject";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
 			s = "sNotificationHeader";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

			s = "sBUGID";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

			temp.append("<tr><td>&nbsp;</td></tr>");
			temp.append("<tr><td><B><U><nobr>Other Common Strings:</nobr></td></tr>");

			s = "sDefaultStatus";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sDefaultPriority";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
            s = "sHiddenComparison";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

            temp.append("</table>");
            request.mCurrent.put("commonStringTable", temp.toString());

            // Date Strings.
			temp = new StringBuffer("<table>");

			// Date format keys get their own table; on the edit page four of them are sent on to
			// the date-string editor.
			temp.append("<tr><td>&nbsp;</td></tr>");

			s = "sDateFormat";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "sDateFormatInput";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "sDateFormatTimeInput";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

 			s = "sShortDateFormat";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));
			s = "sShortDateTimeFormat";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

			s = "sHistoryDateFormat";
            temp.append(buildStringRow(langTable, s, (String) stringTable.get(s), key));

            temp.append("</table>");
            request.mCurrent.put("dateStringTable", temp.toString());

		}
    }

	/**
	 * Builds one row: an Edit link to AdminLanguageEditString, a Reset link to
	 * AdminLanguageResetString only when langTable overrides the key, then the key name and the
	 * value. The override replaces defaultValue, so with sBug="Issue" in langTable and a default
	 * of "Bug", the row shows "Issue" and offers Reset.
	 */
	private String buildStringRow(Hashtable langTable, String key, String defaultValue, String language)
	{
        StringBuffer temp = new StringBuffer("");

        temp.append("<tr><td><nobr><A HREF=\"<SUB URLADD>&page=com.other.AdminLanguageEditString&language=" + language +
			"&languageString=" + key + "\">Edit</A>");

		if (langTable.get(key) != null)
		{
            temp.append(" | <A HREF=\"<SUB URLADD>&page=com.other.AdminLanguageResetString&language=" + language +
				"&languageString=" + key + "\">Reset</A>");
			// Lang overrides some default values.
			defaultValue = (String)langTable.get(key);
		}

		temp.append(" " + key + "</nobr></td><td>");

		// Escape angle brackets so the value shows up in the table box fine.
		temp.append(escapeHtml2(defaultValue));

		temp.append("</td></tr>");

		return temp.toString();

	}

	/**
     * Escapes '<' and '>' as HTML entities.
     */
    public static String escapeHtml2(String str)
    {
		// Only '<' and '>' are replaced, so "a<b>" becomes "a&lt;b&gt;"; ampersands and quotes
		// pass through unchanged.
		StringBuffer temp = new StringBuffer();
		char ch;
        for (int i=0 ; i < str.length() ; i++)
        {
           	ch = str.charAt(i);
   	        switch (ch)
   	        {
        	    case '<': temp.append("&lt;");
   	            	    break;
      	        case '>': temp.append("&gt;");
        	            break;
         	    default: temp.append(ch);
		        }
		}
		return temp.toString();
	}


    public void process(Request request)
    {
        // The ADMIN entry in the long-term map gates the page; without it the error page is set
        // and nothing else runs.
        if (request.mLongTerm.get("ADMIN") == null)
        {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        // Display the Admin Menu Breadcrumbs
        AdminMenu.buildBreadcrumbs(request);

        String langCfgKey = ConfigInfo.LANGUAGES;
        ConfigInfo configInfo = ContextManager.getConfigInfo(request);
        DropdownHashtable hash = (DropdownHashtable)configInfo.getHashtable(langCfgKey);

        // If no key specified, edit first item.
        Object key = request.mCurrent.get("key");
        // With no key requested, the first language is opened for editing by setting key and
        // action before handleAction runs.
        if (key == null && hash.firstElement() != null)
        {
            key = hash.firstElement();
            request.mCurrent.put("key", key);
            request.mCurrent.put("action", "edit");
        }

        // handleAction, inherited from ListEditor, acts on the key and action fields set above or
        // sent with the request.
        handleAction(request, hash, langCfgKey);

        String existing = renderList(request, hash, langCfgKey, "com.other.AdminLanguage&action=edit", "<SUB sEditLanguage>", false, ContextManager.getContextId(request));
        request.mCurrent.put("existing", existing.toString());

        // The dropdown is built from the same hash after handleAction, so it reflects changes made
        // to hash during this request.
        String menuHtml = hash.getDropdown("");
        request.mCurrent.put("menu", menuHtml);

        // The sort order number names a request field such as "sort2checked", set to " checked",
        // so the template can mark the current sort choice.
        int sort = hash.getSortOrder();
        request.mCurrent.put("sort" + sort + "checked", " checked");
    }

    /**
     * Returns the STRINGS table for key, or the base "lang" strings when the key has none; for
     * example, a new language "de" without its own table shows the base strings.
     */
    public static Hashtable getStringsTable(ConfigInfo configInfo, String key)
    {
        Hashtable table = configInfo.getHashtable(ConfigInfo.STRINGS + key);
        if (table == null)
            return configInfo.getHashtable(ConfigInfo.STRINGS + "lang");
        return table;
    }



}
