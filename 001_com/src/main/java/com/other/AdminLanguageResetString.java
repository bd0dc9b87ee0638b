/*
 * Removes one string from a language's stored table so that its original value shows again, then
 * redraws that language's edit page. Non-admin requests go to the error page. A key also set in
 * the global properties is reported and not removed. Errors end up in errorString, and the edit
 * page is shown either way.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Resets a string to the original language value.
 *
 * @see AdminLanguage
 * @see ConfigInfo
 */

public class AdminLanguageResetString implements Action
{
    public AdminLanguageResetString()
    {
    }

    public void process(Request request)
    {
        // Admin rights are judged only by whether "ADMIN" is present in the long-term request
        // state.
        if (request.mLongTerm.get("ADMIN") == null)
        {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        String language = "";

        boolean errorExists = false;

        try
        {
            // Get parameters.
            language = (String) request.getAttribute("language");
            String languageString = (String) request.getAttribute("languageString");

            // Warn them if overridden by the [server.cfg].
            String key = languageString;
            Properties cfg = ContextManager.getGlobalProperties(0);
            // A global property value for this key takes precedence, so removing it from the
            // language table would change nothing.
            if (cfg != null && cfg.getProperty(key) != null)
            {
                request.mCurrent.put("errorString", key + " " + "ERROR: " +
                    "[server.cfg] currrently overrides this string!  Remove that first since this has no effect.");
                errorExists = true;
            }

            if (errorExists == false)
            {
                // Remove the string from current Language.
                ConfigInfo configInfo = ContextManager.getConfigInfo(request);
                Hashtable table = (Hashtable) configInfo.getHashtable(ConfigInfo.LANG + language);
                table.remove(languageString);

                // The table is saved back under the same LANG-plus-language name.
                configInfo.updateHashtable(ConfigInfo.LANG + language, table);
           }
        }
        catch (Exception ex)
        {
           request.mCurrent.put("errorString", "An error occurred: " + ex.getMessage());
        }

        // If some error occurred, still redraw original Language property list.
        request.mCurrent.put("page", "com.other.AdminLanguage");
        // If reading the attributes threw, the language is still the empty string.
        request.mCurrent.put("key", language);
        request.mCurrent.put("action", "edit");
        // Re-runs the handler chain so the edit page set above renders, with any errorString.
        HttpHandler.getInstance().processChain(request);

    }
}
