package com.other;

import java.util.Hashtable;

/**
 * Edits one entry of the field order, linked from AdminFieldOrder with its "key": the name
 * of a section (SECTIONn) or tab (TABn), or the HTML of a blank (BLANKn, stored as an
 * optional "#WHOLEROW" and "#HTML:" with newlines and commas encoded as the field layout
 * reads them). FieldOrderEditTab and FieldOrderEditHtml are this page under their own
 * templates. Saving goes back to AdminFieldOrder.
 */
public class FieldOrderEditSection implements Action
{
	public void process(Request request)
	{
		// Only admins may edit the field order.
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		AdminMenu.buildBreadcrumbs(request);

		ConfigInfo configInfo = ContextManager.getConfigInfo(request);
		Hashtable fieldOrder = configInfo.getHashtable(ConfigInfo.FIELDORDER);
		String key = request.getAttribute("key");
		// A key that is not in the field order is refused.
		String value = (String) fieldOrder.get(key);
		if (value == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "Invalid Parameters");
			return;
		}
		boolean blank = key.startsWith("BLANK");

		if (request.mCurrent.get("save") != null)
		{
			String newValue = request.getAttribute("value").trim();
			if (blank)
			{
				// Encoded before the markers are added, so the stored value keeps no raw newlines
				// or commas.
				newValue = AdminLanguageChangeString.encodeNewlines(newValue);
				newValue = RegexUtil.replaceAll(newValue, ",", "<SUB COMMA>");
				// An emptied blank is stored as "" (or "#WHOLEROW" alone).
				newValue = (newValue.length() > 0) ? "#HTML:" + newValue : "";
				if (request.mCurrent.get("wholeRow") != null)
					newValue = "#WHOLEROW" + newValue;
			}
			// A section or tab name left empty is not saved and the old name stays; a blank may be
			// empty.
			if (blank || newValue.length() > 0)
			{
				fieldOrder.put(key, newValue);
				try
				{
					configInfo.updateHashtable(ConfigInfo.FIELDORDER, fieldOrder);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
			// key is dropped before AdminFieldOrder runs in this same request.
			request.mCurrent.remove("key");
			request.mCurrent.put("page", "com.other.AdminFieldOrder");
			HttpHandler.getInstance().processChain(request);
			return;
		}

		if (blank)
		{
			if (value.startsWith("#WHOLEROW"))
				request.mCurrent.put("wholeRowChecked", "CHECKED");
			int html = value.indexOf("#HTML:");
			// The HTML follows "#HTML:" (6 chars); without the marker the blank has none.
			value = (html < 0) ? "" : value.substring(html + 6);
			value = RegexUtil.replaceAll(value, "<SUB NL>", "\n");
			value = RegexUtil.replaceAll(value, "<SUB COMMA>", ",");
		}
		// Escaped so the stored HTML shows as text in the form.
		request.mCurrent.put("value", ListEditor.escapeHtml(value));
	}
}
