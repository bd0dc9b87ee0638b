/*
 * Customizes menus and filter display per user group for one skin. loadConfig, also run by the
 * constructor, adds a jar, registers hook methods on another class, then reads menuconfig.cfg into
 * the static groupMenus table, turning its NOFILTERS entry into a Vector of group names. The
 * static hook methods read groupMenus for the request's group, falling back in most of them to the
 * master group, and write menu tabs and filter-definition text into the long-term session table.
 * Until the config loads, groupMenus is null; lookups inside try blocks then treat every group as
 * having filters.
 */
package selroria.custom.skin;

import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Group;
import com.other.HookupManager;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserProfile;
import com.other.ZipReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SkinCustomizer {
	/**
	 * Maps group names to tab strings, plus NOFILTERS to a Vector of group names; null until
	 * menuconfig.cfg is read.
	 */
	public static Hashtable groupMenus = null;
    
    public SkinCustomizer() {
        loadConfig();
    }

	/**
	 * Acts only for the SKIN99 skin and, unlike applySessionMenu, uses the stored group without a
	 * master-group fallback.
	 */
	public static void applySkinMenu(Request request, Object obj) {
		if (obj.equals("SKIN99")) {
			try {
				Group group = (Group) request.mLongTerm.get("group");
				putMenuSettings(
					request.mLongTerm,
					group);
			} catch (Exception e) {
                // A marker exception is logged first so the real trace that follows is labeled.
                ExceptionHandler.handleException(new Exception("Customized Menu Exception follows..."));
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Placed in its own method because this is done in two different hooks
	 */
	public static void putMenuSettings(Hashtable longTerm, Group group) throws Exception {
		boolean noFilters = isNoFilterGroup(group);
        //this will be true if there is a "NOFILTERS" key in menuconfig.cfg
        //if the key is not found, exception will be thrown and noFilters is not changed
        try {
            Vector vec = (Vector)groupMenus.get("NOFILTERS");
            noFilters = vec.contains(group.mGroupName);
        } catch (Exception e) {
            //do nothing.. use default (real value)
        }

		//if group does not have a filter, then strip down the menu
		if (noFilters) {
			// No-filter groups get the reduced forms template and an empty filter definition.
			longTerm.put("SKIN99_FORMS","<SUB SKIN99_FORMSNOFILTERS>");
			longTerm.put("BP_FILTERDEF","");
		} else {
			longTerm.put("BP_FILTERDEF","<SUB M_FILTERDEF>");
		}
        // With groupMenus still null this throws, and both callers catch and log it.
        String groupname = (String) groupMenus.get(group.mGroupName);
        String menutabs = "<SUB SKIN99MENU_";
        // Tabs are picked by substring search in the group's value and always emitted in the fixed
        // order below; a value containing the NEWBUG and HELP constants yields two SUB tokens,
        // NEWBUG first, whatever order the file used.
        if (groupname != null) {
            String newMenutabs = "";
            if (groupname.indexOf(ConfigInfo.TAB_MAINMENU) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_MAINMENU+">";
            if (groupname.indexOf(ConfigInfo.TAB_NEWBUG) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_NEWBUG+">";
            if (groupname.indexOf(ConfigInfo.TAB_EDITPROFILE) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_EDITPROFILE+">";
            if (groupname.indexOf(ConfigInfo.TAB_FILTERS) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_FILTERS+">";
            if (groupname.indexOf(ConfigInfo.TAB_REPORTS) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_REPORTS+">";
            if (groupname.indexOf(ConfigInfo.TAB_CHARTS) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_CHARTS+">";
            if (groupname.indexOf(ConfigInfo.TAB_LOGOUT) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_LOGOUT+">";
            if (groupname.indexOf(ConfigInfo.TAB_HELP) >= 0) newMenutabs += menutabs+ConfigInfo.TAB_HELP+">";
            longTerm.put("BP_MENUTABS", newMenutabs);
        } else {
            // Groups without an entry keep the default tabs and get the alternate user header
            // instead.
            longTerm.put("SKIN99_USERHEADER2","<SUB SKIN5_USERHEADER2>");
        }
	}

	/**
	 * Sets the default filter of the set definition, depending on whether the group is no-filter
	 */
	public static String applyDefaultFilter(Request request, Object obj) {
		// For no-filter groups the set uses the user's default filter when it exists, otherwise an
		// empty filter; other groups always get an empty filter. The result is always "1".
		BugManager bm = ContextManager.getBugManager(request);
		Group group = (Group) request.mLongTerm.get("group");
		SetDefinition setDef = (SetDefinition) obj;
        if (group==null)
            group = bm.getGroup(Group.MASTERGROUP);
        UserProfile profile = (UserProfile) request.mLongTerm.get("userProfile");

		if(isNoFilterGroup(group)) {
			if (bm.getFilter(profile.mDefFilterId) != null)
			    setDef.mFilterStruct = bm.getFilter(profile.mDefFilterId);
			else
			    setDef.mFilterStruct = new FilterStruct(bm.mContextId);

			request.mLongTerm.put("BP_FILTERDEF","");
		} else
		    setDef.mFilterStruct = new FilterStruct(bm.mContextId);
            
		return "1";
	}

	/**
	 * Helper method to determine if group is no-filter
	 */
	public static boolean isNoFilterGroup(Group group) {
        // Any failure gives false: null groupMenus, no NOFILTERS key, or a NOFILTERS value still a
        // String because tokenizing produced no names (a ClassCastException).
        try {
            Vector vec = (Vector) groupMenus.get("NOFILTERS");
            return vec.contains(group.mGroupName);
        } catch (Exception e) {
            return false;
        }
	}

	/**
	 * Shows the search query in place of the filter definition for no-filter groups
	 */
	public static void setSearchQueryDef(Request request, Object obj) {
		// Only no-filter groups get the search query shown in place of the filter definition, with
		// a link that clears it.
		Group group = (Group) request.mLongTerm.get("group");
        if (group==null) {
            BugManager bm = ContextManager.getBugManager(request);
            group = bm.getGroup(Group.MASTERGROUP);
        }
		//replace the filter def string with search query
		if(isNoFilterGroup(group))
			request.mLongTerm.put("BP_FILTERDEF",

				"<b>Search Query :</b> ("+escapeHtml(String.valueOf(request.mCurrent.get("searchString")))+")" + "<br>"
				+ "<A HREF=\"<SUB URLADD>&page=com.other.MainMenu&action=clearFilter\">Clear Search Query</a>");
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; other
	 * characters pass through unchanged.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Applies the menu settings for the session's group when the skin is SKIN99
	 */
	public static void applySessionMenu(Request request, Object obj) {
		try {
			Hashtable longTerm = request.mLongTerm;
			// The master group is used when the session has none yet.
			if (obj.equals("SKIN99")) {
                Group group = (Group) longTerm.get("group");
                if (group==null) {
                    BugManager bm = ContextManager.getBugManager(request);
                    group = bm.getGroup(Group.MASTERGROUP);
                }
				putMenuSettings(
					longTerm,
					group);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Returns the skin option for the skin selection dropdown
	 */
	public static String getSkinOption(Request request, Object obj) {
		// Returns the selected option when the current skin is "99"; otherwise the option is
		// offered only after groupMenus has been loaded, else an empty string.
		String addString = "";
		if (obj != null && obj.equals("99"))
			addString += "<option value=99 selected>Fabrikam</option>\n";
		else {
            if (groupMenus != null)
                addString += "<option value=99>Fabrikam</option>\n";
        }
		return addString;
	}

    public static void loadConfig() {
        // The jar is added before the hook classes are looked up by name.
        loadJar();
        // Register the hookups
        HookupManager hookupManager = HookupManager.getInstance();
        // Every hook method must take (Request, Object); the Class objects are cached in static
        // fields, so each is resolved once.
        Class[] parameters = {requestClass == null ?
                (requestClass = classForName("com.other.Request")):requestClass,
            	objectClass == null?
                        (objectClass = classForName("java.lang.Object")):objectClass};
        try {
            // A missing class raises NoClassDefFoundError from classForName, an Error the catch
            // below does not handle; a missing method throws NoSuchMethodException, which is
            // caught and skips all later registrations.
            hookupManager.addHookup("com.other.Login.skinCheck",
            		                ((bearingPointCustomizerClass == null ?
                    (bearingPointCustomizerClass = classForName("selroria.custom.bearingpoint.BearingPointCustomizer")):
                        bearingPointCustomizerClass))
            		        .getMethod("skinCheck", parameters));

            hookupManager.addHookup("com.other.SessionTable.customizeMenu",
            		                ((bearingPointCustomizerClass == null ?
                    (bearingPointCustomizerClass = classForName("selroria.custom.bearingpoint.BearingPointCustomizer")):
                        bearingPointCustomizerClass))
            		        .getMethod("sessionTableSkinCheck", parameters));

            hookupManager.addHookup("com.other.MainMenu.clearFilter",
            		                ((bearingPointCustomizerClass == null ?
                    (bearingPointCustomizerClass = classForName("selroria.custom.bearingpoint.BearingPointCustomizer")):
                        bearingPointCustomizerClass))
                            .getMethod("clearFilter", parameters));

            hookupManager.addHookup("com.other.MenuRedirect.searchString",
            	                    ((bearingPointCustomizerClass == null ?
                (bearingPointCustomizerClass = classForName("selroria.custom.bearingpoint.BearingPointCustomizer")):
                    bearingPointCustomizerClass))
            			  .getMethod("searchString", parameters));
            hookupManager.addHookup("com.other.AdminServer.addSkin",
            			((bearingPointCustomizerClass == null ?
                (bearingPointCustomizerClass = classForName("selroria.custom.bearingpoint.BearingPointCustomizer")):
                    bearingPointCustomizerClass))
                                  .getMethod("addSkin", parameters));

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        BufferedReader in = null;
        //load additional settings
        boolean success = false;
        try {
            ConfigInfo info = ConfigInfo.getInstance(0);
            in = ConfigInfo.getProperBufferedReader(new FileInputStream(
                    new File(".","menuconfig.cfg")));
            // Set only when the file opened; otherwise groupMenus keeps its previous value, null
            // on first run.
            success = true;
        } catch (Exception e) {
            //do nothing
        }

        if (success) {
            try {
                // If decoding throws, groupMenus is left as this empty table, which still makes
                // getSkinOption offer the option.
                groupMenus = new Hashtable();
                ConfigInfo info = ConfigInfo.getInstance(0);
                groupMenus = info.decodeCfgInfo(in,groupMenus);
                String noFilters = (String) groupMenus.get("NOFILTERS");
                if(noFilters != null) {
                    Vector noFiltersVec = new Vector();
                    // Names are split on commas without trimming, so "A,B" gives [A, B] but "A, B"
                    // gives [A, " B"].
                    StringTokenizer toks = new StringTokenizer(noFilters,",");
                    while (toks.hasMoreElements()) {
                        String group = toks.nextToken();
                        noFiltersVec.addElement(group);
                    }
                    // With no tokens the entry stays a String, and isNoFilterGroup then returns
                    // false for every group.
                    if(!noFiltersVec.isEmpty()) {
                        groupMenus.put("NOFILTERS",noFiltersVec);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.appendMessage("BP exception:\n");
                ExceptionHandler.handleException(e);
            }
        }

    }

    /**
     * Cached Class objects filled on first use by loadConfig.
     */
    static Class requestClass;

    static Class objectClass;

    static Class bearingPointCustomizerClass;

    private static void loadJar() {
        try {
            ZipReader zipReader = ZipReader.getInstance("");
            zipReader.addJar("bearingpoint.jar");
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so it can be used inside
     * the field initializers above.
     */
    static Class classForName(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }


}
