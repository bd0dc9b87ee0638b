/*
 * Prepares the edit form for one language string. The header shows the language description, and
 * the current value is read from the strings table for that language (falling back to the base
 * language), then placed in the form with newlines restored and quotes escaped. The row count, an
 * all-tracks option and special instructions depend on the string's key, and four date format keys
 * hand the request to a separate date editor page. The allTracks checkbox name matches the
 * parameter AdminLanguageChangeString checks.
 */
package com.other;

import java.util.Hashtable;

/**
 * Provides a text area for editing a string.
 *
 * @see AdminLanguage
 */

public class AdminLanguageEditString implements Action
{
	/**
	 * Reverses AdminLanguageChangeString.encodeNewlines by turning each "<SUB NL>" back into a
	 * newline, then replaces double quotes with &quot; for HTML output. For example, say "hi"<SUB
	 * NL>x becomes say &quot;hi&quot; followed by a newline and x.
	 */
	public static String escapeQuotes(String val)
    {
		String ret = "";

        val = Util.replaceString(val, "<SUB NL>", "\n");

		for (int i=0 ; val != null && i < val.length() ; i++)
        {
           	char ch = val.charAt(i);
            switch (ch)
   	        {
                case '"':
                   ret = ret + "&quot;";
                   break;
                default:
                   ret = ret + "" + ch;
            }
		}
		return ret;
	}

    public void process(Request request)
    {
        String language = (String)request.mCurrent.get("language");

        ConfigInfo configInfo = ContextManager.getConfigInfo(request);
        // This table is the languages list, mapping each language key to its description.
        Hashtable langTable = configInfo.getHashtable(ConfigInfo.LANGUAGES);

       	request.mCurrent.put("CurrentLanguage", "<SUB sEditLanguage>: <FONT color=red><i>"
                + (String)langTable.get(language) + "</i></font>");

        String langString = (String)request.mCurrent.get("languageString");

        // Set up page with current values.
        Hashtable langStringTable = AdminLanguage.getStringsTable(configInfo, language);
        // The value comes from getStringsTable, the same source AdminLanguage uses for its shown
        // defaults, not from the LANG override table.
        String val = (String) langStringTable.get(langString);
		// Note: Don't want global parsing on these strings.
        request.mCurrent.put("val", "<FBTNOSUB>" + escapeQuotes(val) + "</FBTNOSUB>");

		// Twenty text rows is the default; the single-line keys handled below reduce it to 2.
		request.mCurrent.put("NUMROWS", "20");

        // Offer the all-tracks option only when more than one track is active.
        if (ContextManager.getInstance().getActiveContextCount() > 1)
        {
            request.mCurrent.put("allTracksRow",
            "<tr>\n" +
            "<td width=50><nobr><b><SUB sLanguageAllTracks>: </b></nobr></td>\n" +
            "<td style=\"padding-left: 10px;\" align=left><input type=\"checkbox\" name=\"allTracks\"></td></tr>");
        }

		// Editing sURLPREFIX, which is special!
        if (langString.equals("sURLPREFIX") == true)
        {
            request.mCurrent.put("NUMROWS", "2");
			request.mCurrent.put("specialInstructions",
				"<B>Note:</B> You can override this string setting by a \"sURLPREFIX=your_url\" line in your server.cfg (best solution).<BR>" +
				"Otherwise this string must be set in each track and can be problematic if set incorrectly.");
        }
		else if (langString.equals("sDateFormat") == true)
        {
            request.mCurrent.put("NUMROWS", "2");
			request.mCurrent.put("specialInstructions",
			"<B>Note:</B> This string is strictly cosmetic.  It is shown to the user in place of sDateFormatInput, which is a case sensitive input formula for date conversion.<BR>" +
			"Proper syntax uses \"MM\" for months, \"dd\" for day, and \"yy\" or \"yyyy\" for year.<BR>" +
			"The format should match sDateFormatInput.   The recommended settings are :<BR>" +
			"<center><table width=50%><tr><td><PRE>" +
			"    \"MM/DD/YYYY\"   or   \"YYYY/DD/MM\"\n" +
			"    \"MM-DD-YYYY\"   or   \"YYYY-DD-MM\"\n" +
            "    \"MM.DD.YYYY\"   or   \"YYYY-DD-MM\"\n" +
			"</PRE></td></tr></table></center>"
			);
		}
		else if (langString.equals("sDateFormatInput") == true)
		{
            request.mCurrent.put("NUMROWS", "2");
			request.mCurrent.put("specialInstructions",
				"<B>Note:</B><BR>" +
			    "This string is the base formula for interpreting dates from the user.  It is case sensitive and if set incorrectly, dates will not be read properly!<BR>" +
			    "Proper syntax uses \"MM\" for months, \"dd\" for day, and \"yy\" or \"yyyy\" for year.<BR>" +
			    "The recommended settings are :<BR>" +
		    	"<center><table width=50%><tr><td><PRE>" +
		        "    \"MM/dd/yyyy\"   or   \"yyyy/dd/MM\"\n" +
		        "    \"MM-dd-yyyy\"   or   \"yyyy-dd-MM\"\n" +
                "    \"MM.dd.yyyy\"   or   \"yyyy-dd-MM\"\n" +
			    "</PRE></td></tr></table></center>"
				);
		}
		else if (langString.equals("sDateFormatTimeInput") == true)
		{
		    request.mCurrent.put("NUMROWS", "2");
			request.mCurrent.put("specialInstructions",
				"<B>Note:</B><BR>" +
		     	"This string is the base formula for interpreting dates (with time) from the user.  It is case sensitive and if set incorrectly, dates will not be read properly!<BR>" +
			    "Proper syntax uses \"MM\" for months, \"dd\" for day, \"yy\" or \"yyyy\" for year, \"hh\" for hour, \"mm\" for minute, and \"ss\" for seconds.  You should make it match sDateFormatInput. <BR>" +
		     	"The recommended settings are :<BR>" +
		     	"<center><table width=50%><tr><td><PRE>" +
                "    \"MM/dd/yyyy (hh:mm:ss)\"   or   \"yyyy/dd/MM (hh:mm:ss)\"\n" +
				"    \"MM-dd-yyyy (hh:mm:ss)\"   or   \"yyyy-dd-MM (hh:mm:ss)\"\n" +
                "    \"MM.dd.yyyy (hh:mm:ss)\"   or   \"yyyy-dd-MM (hh:mm:ss)\"\n" +
			    "</PRE></td></tr></table></center>"
				);
		}

		// These four keys switch the page to AdminLanguageEditDateString after the fields above
		// are set, so that page gets val, NUMROWS and any instructions; sDateFormat and
		// sDateFormatInput stay on this page.
		if (langString.equals("sDateFormatTimeInput") == true ||
		    langString.equals("sShortDateFormat") == true ||
		    langString.equals("sShortDateTimeFormat") == true ||
		    langString.equals("sHistoryDateFormat") == true)
		{
            request.mCurrent.put("page", "com.other.AdminLanguageEditDateString");
    	}
    }
}
