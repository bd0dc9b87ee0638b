package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin page of the translations of one translated dropdown user field ("key" = field
 * name, linked from AdminField): per language of the LANGUAGES list the translated field
 * name and the translated list values, one a line in the order of the field's list (the
 * values are matched by position, see UserField.getValueTranslation).
 */
public class AdminFieldListTranslations implements Action
{
	/**
	 * The translated list values of the field for the language, in the load order of the
	 * field's list; null when there are none.
	 */
	public static DropdownHashtable getTranslations(UserField uf, String language)
	{
		if (uf.mTranslations == null || language == null)
			return null;
		Object translations = uf.mTranslations.get(language);
		if (translations instanceof DropdownHashtable)
			return (DropdownHashtable) translations;
		return null;
	}

	public void process(Request request)
	{
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.buildBreadcrumbs(request);

		BugManager bm = ContextManager.getBugManager(request);
		ConfigInfo ci = ContextManager.getConfigInfo(request);
		String key = request.getAttribute("key");
		UserField uf = (key == null) ? null : bm.getField(key);
		if (uf == null || !(uf.mList instanceof DropdownHashtable))
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "Invalid Parameters");
			return;
		}

		Hashtable languages = ci.getHashtable(ConfigInfo.LANGUAGES);
		if (uf.mTranslations == null)
			uf.mTranslations = new Hashtable();
		Hashtable nameTranslations = (Hashtable) uf.mTranslations.get("NameTranslations");
		if (nameTranslations == null)
		{
			nameTranslations = new Hashtable();
			uf.mTranslations.put("NameTranslations", nameTranslations);
		}

		// the field's values, to which the translations of each language are matched by position
		Vector values = ((DropdownHashtable) uf.mList).getLoadOrder();

		if (request.mCurrent.get("update") != null)
		{
			for (Enumeration e = languages.keys(); e.hasMoreElements();)
			{
				String language = (String) e.nextElement();
				String name = request.getAttribute("name_" + language);
				if (name != null && name.trim().length() > 0)
					nameTranslations.put(language, name.trim());
				else
					nameTranslations.remove(language);

				String list = request.getAttribute("list_" + language);
				DropdownHashtable translated = new DropdownHashtable();
				if (list != null && list.trim().length() > 0)
				{
					// a blank or repeated line stores the value at its position untranslated, so
					// each later line keeps the position of its value
					String lines[] = list.split("\r?\n");
					for (int i = 0; i < lines.length; i++)
					{
						String line = lines[i].trim();
						if ((line.length() == 0 || translated.containsKey(line)) && i < values.size())
							line = values.elementAt(i).toString();
						if (line.length() > 0)
							translated.put(line, line);
					}
				}
				if (translated.size() > 0)
					uf.mTranslations.put(language, translated);
				else
					uf.mTranslations.remove(language);
			}
			try
			{
				AdminField.saveField(bm, uf, uf.mName, uf.mName);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
				request.mCurrent.put("errorMessage", "<SUB sErrorSeeExceptionLog>");
			}
		}

		// the field's values, then one row per language
		StringBuffer valueList = new StringBuffer();
		for (int i = 0; i < values.size(); i++)
		{
			valueList.append(ListEditor.escapeHtml(values.elementAt(i).toString()) + "<BR>");
		}

		StringBuffer rows = new StringBuffer();
		for (Enumeration e = languages.keys(); e.hasMoreElements();)
		{
			String language = (String) e.nextElement();
			String label = String.valueOf(languages.get(language));
			String name = (String) nameTranslations.get(language);
			StringBuffer list = new StringBuffer();
			DropdownHashtable translated = getTranslations(uf, language);
			if (translated != null)
			{
				Vector order = translated.getLoadOrder();
				for (int i = 0; i < order.size(); i++)
					list.append(order.elementAt(i) + "\n");
			}
			rows.append("<tr><td valign=top><b>" + ListEditor.escapeHtml(label) + "</b></td>");
			rows.append("<td valign=top><input name=\"name_" + ListEditor.escapeHtml(language) + "\" value=\"" + ListEditor.escapeHtml(name == null ? "" : name) + "\"><BR>");
			rows.append("<textarea name=\"list_" + ListEditor.escapeHtml(language) + "\" rows=" + (values.size() + 1) + " cols=40><FBTNOSUB>" + ListEditor.escapeHtml(list.toString()) + "</FBTNOSUB></textarea></td></tr>\n");
		}

		request.mCurrent.put("key", uf.mName);
		request.mCurrent.put("fieldName", ListEditor.escapeHtml(uf.mName));
		request.mCurrent.put("valueList", valueList.toString());
		request.mCurrent.put("translationRows", rows.toString());
	}
}
