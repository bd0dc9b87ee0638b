package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the admin pages that edit one configuration list (a DropdownHashtable kept by
 * ConfigInfo). It holds the list actions every such page shares: delete (with the
 * ConfirmDelete round trip), the moves, reorder and the sort order, plus the rendering of
 * the existing entries. Each page does its own add and edit after processListAction.
 * ListEditor does the same work in its own form.
 */
public abstract class AbstractRequestAction
{
	/**
	 * Runs the generic list actions named by the "action" attribute against the list and
	 * saves the list under category. Add and edit are left to the page.
	 * A confirmed delete calls deleteConfirmationCallback when the page implements
	 * DeleteConfirmationCallback.
	 *
	 * @param request a standard Request object
	 * @param list the list being edited
	 * @param category the ConfigInfo name of the list
	 */
	public void processListAction(Request request, Hashtable list, String category)
	{
		ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		try
		{
			// A sort-order update replaces the sort order only; key and action are ignored.
			String delta = request.getAttribute("SORTORDERUPDATE");
			// The early return skips the key, the action and the delete handling entirely.
			if (delta != null && delta.length() > 0)
			{
				list.put("SORTORDER", request.getAttribute("SORTORDER"));
				configInfo.updateHashtable(category, list);
				return;
			}

			String key = request.getAttribute("key");
			String action = request.getAttribute("action");

			if (ListEditor.ACTION_DELETE.equals(action))
			{
				// Removed at once when confirmation is disabled, the request comes back
				// from the confirmation page, or a config sequence is running.
				if ((ContextManager.getGlobalProperties(request).getProperty("disableConfirmDelete") != null)
						|| (request.mCurrent.get("confirmed-delete") != null)
						|| (request.mCurrent.get("configsequence") != null))
				{
					// With no key nothing is removed, saved or called back.
					if (key != null)
					{
						list.remove(key);
						configInfo.updateHashtable(category, list);
						// The callback runs only after the removal is saved.
						if (this instanceof DeleteConfirmationCallback)
						{
							((DeleteConfirmationCallback) this).deleteConfirmationCallback(request, key);
						}
					}
				}
				else
				{
					// dispatch to confirmation page, which comes back to this page
					request.mLongTerm.put("CD-forwardpage", request.mCurrent.get("page"));
					if (key != null)
					{
						request.mLongTerm.put("CD-key", key);
					}
					if (request.mCurrent.get("category") != null)
					{
						request.mLongTerm.put("CD-category", request.mCurrent.get("category"));
					}
					// Switching "page" before processChain makes HttpHandler run ConfirmDelete
					// within this request. The CD- values go to mLongTerm, and CD-forwardpage is
					// the page it returns to.
					request.mCurrent.put("page", "com.other.ConfirmDelete");
					HttpHandler.getInstance().processChain(request);
				}
			}
			else if (ListEditor.ACTION_MOVE_UP.equals(action))
			{
				// Only a DropdownHashtable keeps an order. For a plain Hashtable the move is
				// skipped and nothing is saved.
				if (list instanceof DropdownHashtable)
				{
					((DropdownHashtable) list).moveup(key);
					configInfo.updateHashtable(category, list);
				}
			}
			else if (ListEditor.ACTION_MOVE_DOWN.equals(action))
			{
				if (list instanceof DropdownHashtable)
				{
					((DropdownHashtable) list).movedown(key);
					configInfo.updateHashtable(category, list);
				}
			}
			else if (ListEditor.ACTION_MOVE_TOP.equals(action))
			{
				if (list instanceof DropdownHashtable)
				{
					((DropdownHashtable) list).movetop(key);
					configInfo.updateHashtable(category, list);
				}
			}
			else if (ListEditor.ACTION_MOVE_BOTTOM.equals(action))
			{
				if (list instanceof DropdownHashtable)
				{
					((DropdownHashtable) list).movebottom(key);
					configInfo.updateHashtable(category, list);
				}
			}
			else if ("reorder".equals(action))
			{
				String[] keys = request.getAttributes("THELIST[]");
				if (keys != null && list instanceof DropdownHashtable)
				{
					// Purge bad characters from the submitted keys.
					for (int x = 0; x < keys.length; x++)
					{
						// This is the same cleaning sanitizeName gives added keys.
						keys[x] = InputSanitizer.sanitize(keys[x]);
					}
					((DropdownHashtable) list).reorder(keys);
					configInfo.updateHashtable(category, list);
				}
			}
		}
		catch (Exception e)
		{
			// No exception leaves this method, so the calling page goes on with its own add and
			// edit after a failure.
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Cleans a submitted key or name before it is stored in a list.
	 *
	 * @return the cleaned name; null when name is null
	 */
	public static String sanitizeName(String name)
	{
		return InputSanitizer.sanitize(name);
	}

	/**
	 * Renders the existing entries without edit links.
	 */
	public static String renderListHtml(Hashtable list, String category)
	{
		return renderListHtml(list, category, null, null, false, null);
	}

	/**
	 * Renders the existing entries with edit links to editPage.
	 */
	public static String renderListHtml(Hashtable list, String category, String editPage, String editLabel)
	{
		return renderListHtml(list, category, editPage, editLabel, false, null);
	}

	/**
	 * Renders the existing entries as table rows with move, edit and delete links.
	 *
	 * @param list the list to be rendered
	 * @param category the category to be rendered
	 * @param editPage the page (and its extra parameters) for editing, null for no edit link
	 * @param editLabel the text of the edit link
	 * @param omitKey show the value after the key as "=value"
	 * @param extraInfo one description per entry, in the list's display order, or null
	 */
	public static String renderListHtml(Hashtable list, String category, String editPage, String editLabel, boolean omitKey, Vector extraInfo)
	{
		StringBuffer buf = new StringBuffer("<tbody id=\"THELIST\">");
		String categoryAttr = ListEditor.escapeHtml(category);
		// Rows follow the display order of the list, which is also the order of extraInfo.
		Enumeration keys = getDisplayKeys(list);

		// no edit link while the installer is the default page
		Object installing = ContextManager.getGlobalProperties(0).get("com.other.HttpHandler.default");
		// editLabel and editPage are inserted as given, so they may carry markup and extra
		// parameters.
		boolean showEdit = (editPage != null) && (installing == null || !installing.equals("com.other.Install"));

		// The index also counts the skipped SORTORDER and null keys. If SORTORDER comes first, the
		// first shown row takes extraInfo element 1.
		int index = -1;
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			index++;
			if (key == null || "SORTORDER".equals(key.toString()))
				continue;
			String keyStr = key.toString();
			// The key is URL-encoded in links and ids and HTML-escaped in the shown text.
			String keyUrl = UrlEncoder.encode(keyStr);
			Object value = list.get(key);

			buf.append("<tr id=\"image_" + keyUrl + "\">");
			buf.append("<td><NOBR>");
			buf.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=moveup&key=" + keyUrl + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>");
			buf.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=movedown&key=" + keyUrl + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\"></a>");
			buf.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=movetop&key=" + keyUrl + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\"></a>");
			buf.append(" <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=movebottom&key=" + keyUrl + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\"></a>");
			if (showEdit)
			{
				buf.append(" [ <A id=\"Edit-" + keyUrl + "\" HREF=\"<SUB URLADD>&page=" + editPage + "&category=" +
					categoryAttr + "&key=" + keyUrl + "\">" + editLabel + "</a> ]");
			}
			buf.append("&nbsp;&nbsp;");
			buf.append("<SPAN class=handle>");
			buf.append(ListEditor.escapeHtml(keyStr));
			if (omitKey)
			{
				buf.append("=" + ListEditor.escapeHtml(String.valueOf(value)));
			}
			buf.append("</SPAN>");
			buf.append("</NOBR>");
			if (extraInfo != null && index < extraInfo.size() && extraInfo.elementAt(index) != null)
			{
				// extraInfo is appended as given, so it may hold markup.
				buf.append("&nbsp;&nbsp;" + extraInfo.elementAt(index));
			}
			buf.append("</td>");

			buf.append("<td valign=top><NOBR>");
			buf.append(" [ <A id=\"Delete-" + keyUrl + "\" HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=delete&key=" + keyUrl + "\"><SUB sDelete></a> ]");
			buf.append("</NOBR></td>");
			buf.append("</tr>\n");
		}

		buf.append("</tbody>");
		return buf.toString();
	}

	/**
	 * The keys of the list in the order its dropdown shows them (DropdownHashtable sort
	 * order: by value, by key or in load order), each key once.
	 */
	private static Enumeration getDisplayKeys(Hashtable list)
	{
		if (!(list instanceof DropdownHashtable))
			return list.keys();
		DropdownHashtable dh = (DropdownHashtable) list;
		if (dh.getSortOrder() == DropdownHashtable.LOAD)
			return dh.keys();
		if (dh.getSortOrder() == DropdownHashtable.KEY)
			return new SortedEnumeration(dh.keys());
		// Any sort order other than LOAD and KEY sorts by value.
		return new SortedEnumeration(dh.keys(), new ValueComparer(dh));
	}

	/**
	 * Orders keys by their values, as SortedEnumeration orders Strings.
	 */
	private static class ValueComparer implements Comparer
	{
		private Hashtable mList;

		ValueComparer(Hashtable list)
		{
			mList = list;
		}

		public int compare(Object a, Object b)
		{
			// Values are compared as strings, and a missing one counts as "null". Equal values
			// fall back to the keys, so keys that share a value keep a fixed order. The comparison
			// runs b against a in both steps.
			int result = String.valueOf(mList.get(b)).compareTo(String.valueOf(mList.get(a)));
			if (result == 0)
				result = b.toString().compareTo(a.toString());
			return result;
		}
	}
}
