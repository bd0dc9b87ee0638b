/*
 * Saves one edited language string. process checks admin rights, refuses a string already set in
 * the global properties and validates sDateFormatInput. It then calls updateString, which writes
 * the newline-encoded value into the LANG table of one language or every language, in the current
 * track or every track. Afterwards the request is chained back to AdminLanguage in edit mode for
 * the same language; a bad date format chains back to the string editor instead.
 */
package com.other;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Change strings based on edited values in
 * copy/rename/create/edit Languages.
 *
 * @see AdminLanguage
 * @see ConfigInfo
 */

public class AdminLanguageChangeString implements Action
{
    public AdminLanguageChangeString()
    {
    }

    /**
     * Turns each run of carriage returns and line feeds into a single "<SUB NL>" marker, so
     * "a\r\nb" and "a\n\nb" both become "a<SUB NL>b" and blank lines collapse.
     * AdminLanguageEditString.escapeQuotes turns the marker back into a newline for editing.
     */
    public static String encodeNewlines(String val)
    {
        String ret = "";
        boolean lastWasNewline = false;
        for (int i=0; i < val.length(); i++)
        {
            char ch = val.charAt(i);

            if (ch == '\r' || ch == '\n')
            {
                if (lastWasNewline == false)
                {
                    ret += "<SUB NL>";
                    lastWasNewline = true;
                }
            }
            else
            {
                ret += "" + ch;
                lastWasNewline = false;
            }
        }
        return ret;
    }

    public static void putString(ConfigInfo configInfo, String key, String langKey, String val) throws IOException
    {
        // Writes to one language in the given track only.
        updateString(configInfo, key, langKey, val, false, false);
    }

    public static void updateString(ConfigInfo configInfo, String key, String langKey, String val, boolean allLangs, boolean allTracks) throws IOException
    {
        Hashtable table;

        if (allTracks)
        {
            // Each context gets a recursive call with allTracks false, which ends the recursion
            // and keeps allLangs; the configInfo passed in is not used in this branch.
            for (Enumeration e = ContextManager.getContextList(); e.hasMoreElements();)
            {
                int aKey = ((Integer)e.nextElement()).intValue();
                updateString(ContextManager.getConfigInfo(aKey), key, langKey, val, allLangs, false);
            }
            return;
        }
        if (!allLangs)
        {
            table = (Hashtable) configInfo.getHashtable(ConfigInfo.LANG + key);
            table.put(langKey, encodeNewlines(val));

            configInfo.updateHashtable(ConfigInfo.LANG + key, table);
        }
        else
        {
            Hashtable languages = configInfo.getHashtable(ConfigInfo.LANGUAGES);
            // Every key in the languages list receives the value, whether or not its table held an
            // override before.
            for (Enumeration e = languages.keys(); e.hasMoreElements(); )
            {
                String lang = (String) e.nextElement(); // Next language key.
                table = (Hashtable) configInfo.getHashtable(ConfigInfo.LANG + lang);
                table.put(langKey, encodeNewlines(val));

                configInfo.updateHashtable(ConfigInfo.LANG + lang, table);
            }
        }
    }

    public void process(Request request)
    {
        String key   = "";
        String langKey = "";
        String value = "";

        boolean errorExists = false;

        try
        {
            if (request.mLongTerm.get("ADMIN") == null)
            {
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }

            // Get parameters.
            key = (String) request.mCurrent.get("language");
            langKey = (String) request.mCurrent.get("languageString");
            value = (String) request.mCurrent.get("val");

            // Warn them if overridden by the [server.cfg].
            String key2 = langKey;
            // A property of the same name in the global properties of context 0 overrides the
            // string, so the update is skipped and an errorString is shown instead.
            Properties cfg = ContextManager.getGlobalProperties(0);
            if (cfg != null && cfg.getProperty(key2) != null)
            {
                request.mCurrent.put("errorString", key2 + " " + "ERROR: " +
                    "[server.cfg] currrently overrides this string!  Remove that first since this has no effect.");
                errorExists = true;
            }

            // Validate sDateFormatInput.
            if (langKey.equals("sDateFormatInput") == true)
            {
                try
                {
                    // Only sDateFormatInput is parsed here, and any exception from
                    // Util.getSimpleDateFormat counts as invalid. The return below skips the
                    // redisplay, and the editor page still finds language and languageString in
                    // the request.
                    Util.getSimpleDateFormat(value);
                }
                catch (Exception ex)
                {
                    request.mCurrent.put("ErrorMessage", "Invalid Date Format : " + value);

                    // Go back to Edit page and reprocess.
                    request.mCurrent.put("page", "com.other.AdminLanguageEditString");
                    request.mCurrent.put("key", key);
                    request.mCurrent.put("action", "edit");
                    HttpHandler.getInstance().processChain(request);

                    return;
                }
            }

            // Update string value.
            if (errorExists == false)
            {
                boolean allLangs = false;
                boolean allTracks = false;
                // Each checkbox counts as set whenever its parameter is present, whatever its
                // value.
                if (request.mCurrent.get("allLangs") != null)
                    allLangs=true;
                if (request.mCurrent.get("allTracks") != null)
                    allTracks=true;
                updateString(ContextManager.getConfigInfo(request), key, langKey, value, allLangs, allTracks);
            }

        }
        catch (Exception ex)
        {
           // The exception's message is shown, and the redisplay below still runs.
           request.mCurrent.put("errorString", ex.getMessage());
        }

        // If some error occurred, still redraw original Language property list.
        request.mCurrent.put("page", "com.other.AdminLanguage");
        request.mCurrent.put("key", key);
        request.mCurrent.put("action", "edit");
        HttpHandler.getInstance().processChain(request);
    }
}
