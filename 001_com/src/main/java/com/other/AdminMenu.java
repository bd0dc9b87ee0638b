/*
 * Holds the admin area's page-to-title table and builds the navigation trail and related-menu
 * links shown at the top of admin pages. The static menuTitles table maps a page value, sometimes
 * with a category query suffix, to a translation key. breadcrumbLink turns one entry into a link
 * or a plain title. buildBreadcrumbs strings those links together for the page named in the
 * request and stores the HTML under ADMINBREADCRUMBS, and the admin pages call it after their own
 * permission check.
 */
package com.other;

import java.util.Hashtable;

public class AdminMenu implements Action {
    /**
     * Keys are page values as they appear after &page= in a link; the four AdminOne/AdminTwo keys
     * carry their category, so each category gets its own title and link.
     */
    public static Hashtable menuTitles = new Hashtable();
    public static Hashtable tableD = new Hashtable();
    public static Hashtable tableC = new Hashtable();
    public static Hashtable tableF = new Hashtable(); 
    static {
        // menu titles are translation keys
	menuTitles.put("com.other.AdminMenu", "<SUB sAdminMenu>");
	menuTitles.put("com.other.AdminSummary", "<SUB sSummary>");
	menuTitles.put("com.other.AdminUsers", "<SUB sUser>");
	menuTitles.put("com.other.AdminGroup", "<SUB sGroup>");
	menuTitles.put("com.other.AdminServer", "<SUB sServerConfig>");
	menuTitles.put("com.other.AdminSMTP", "<SUB sSMTPsettings>");
	menuTitles.put("com.other.AdminNotify", "<SUB sColumnNotifyList>");
	menuTitles.put("com.other.AdminLanguage", "<SUB sAdminCustomizeStrings>");
	menuTitles.put("com.other.AdminField", "<SUB sCustomField>");
	menuTitles.put("com.other.AdminDefaultField", "<SUB sDefaultField>");
	menuTitles.put("com.other.AdminFieldHierarchy", "<SUB sFieldHierarchy>");
	menuTitles.put("com.other.AdminFieldControl", "<SUB sFieldControl>");
	menuTitles.put("com.other.AdminFieldOrder", "<SUB sAdminFieldOrder>");
	menuTitles.put("com.other.AdminColorCode", "<SUB sColorCoding>");
	menuTitles.put("com.other.AdminCSS", "<SUB sAdditionalCSS>");
	menuTitles.put("com.other.AdminWorkflow", "<SUB sAdminWorkflow>");
	menuTitles.put("com.other.AdminRank", "<SUB sColumnRank>");
	menuTitles.put("com.other.AdminDatabase", "<SUB sAdminDatabase>");
	menuTitles.put("com.other.AdminEvent", "<SUB sAdminEventScheduling>");
	menuTitles.put("com.other.AdminEventSchedulingLog", "<SUB sAdminEventSchedulingLog>");
	menuTitles.put("com.other.AdminDataImport", "<SUB sDataImport>");
	menuTitles.put("com.other.AdminDataExport", "<SUB sDataExport>");
	menuTitles.put("com.other.AdminSoap", "<SUB sSOAPFunctions>");
	menuTitles.put("com.other.SysInfo", "<SUB sSystemInfo>");
	menuTitles.put("com.other.AdminException", "<SUB sExceptionLog>");
	menuTitles.put("com.other.AdminBackup", "<SUB sBackups>");
	menuTitles.put("com.other.Unarchive", "<SUB sUnarchive>");
	menuTitles.put("com.other.SystemMessage", "<SUB sSystemMessage>");
	menuTitles.put("com.other.AdminShutdown", "<SUB sShutdown>");
	menuTitles.put("com.other.AdminAnonEntry", "<SUB sAdminAnonymousEntry>");
	menuTitles.put("com.other.AdminAnonQuery", "<SUB sAdminAnonymousQueryFunc>");
	menuTitles.put("com.other.AdminMailServer", "<SUB sMailServerAdministration>");
	menuTitles.put("com.other.AdminMail", "<SUB sMailRule>");
	menuTitles.put("com.other.AdminReturn", "<SUB sReturnMessage>");
	menuTitles.put("com.other.AdminProject", "<SUB sColumnProject></a>");
	menuTitles.put("com.other.AdminOne&category=status", "<SUB sColumnStatus></a>");
	menuTitles.put("com.other.AdminTwo&category=pri", "<SUB sColumnPriority></a>");
	menuTitles.put("com.other.AdminOne&category=area", "<SUB sColumnArea></a>");
	menuTitles.put("com.other.AdminOne&category=env", "<SUB sColumnEnvironment></a>");
    }

    /**
     * The admin tab is marked current before the check, so it is set on the error path too; a
     * session without ADMIN in mLongTerm is sent to the error page with the no-permission message.
     */
    public void process(Request request) {
	MainMenu.setCurrentTab(request, "CURRENT_ADMINMENU");

        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
    }

    /**
     * With clear false the title itself is the link; with clear true the title is plain text
     * followed by a parenthesised Clear Menu link to the same page, e.g.
     * breadcrumbLink("com.other.AdminSMTP", true) gives "<SUB sSMTPsettings> ( <A HREF="<SUB
     * URLADD>&page=com.other.AdminSMTP"><SUB sClearMenu></A> )".
     */
    static public String breadcrumbLink(String page, boolean clear) {
        String pageTitle = (String) menuTitles.get(page);
        String returnValue = "";
        if (clear) {
            returnValue = pageTitle + " ( <A HREF=\"<SUB URLADD>&page=" + page + "\"><SUB sClearMenu></A> )";
        } else {
            returnValue = "<A HREF=\"<SUB URLADD>&page=" + page + "\">" + pageTitle + "</A>";
        }
        return(returnValue);
    }

    /**
     * Works in two passes over the page value in mCurrent, which must be present: the first chain
     * picks the trail after the AdminMenu root, the second picks a related-menus list of sibling
     * pages; the result is wrapped in a right-aligned table and stored under ADMINBREADCRUMBS.
     */
    static public void buildBreadcrumbs(Request request) {
	String currentPage = "&gt; " + breadcrumbLink("com.other.AdminMenu", false);
        String page = (String)request.mCurrent.get("page");
        // Project and category pages sit under the default-field page, so that page is inserted as
        // a middle link before the current one.
        if (page.equals("com.other.AdminProject")) {
            currentPage += "&gt; " + breadcrumbLink("com.other.AdminDefaultField", false);
            currentPage += "&gt; " + breadcrumbLink(page, true);
        } else if (page.equals("com.other.AdminOne") || page.equals("com.other.AdminTwo")) {
            currentPage += "&gt; " + breadcrumbLink("com.other.AdminDefaultField", false);
            // The category is appended to rebuild the menuTitles key, e.g. page AdminTwo with
            // category pri gives "com.other.AdminTwo&category=pri", which is in the table, so the
            // Priority title is added; a combination with no key, such as AdminTwo with status,
            // gets only the default-field link.
            String categoryPage = page + "&category=" + request.mCurrent.get("category");
            if (menuTitles.get(categoryPage) != null) {
                currentPage += "&gt; " + breadcrumbLink(categoryPage, true);
            }
        } else if (page.equals("com.other.EditProfile")) {
            currentPage += "&gt; " + breadcrumbLink("com.other.AdminUsers", true);
        } else if (page.equals("com.other.FieldHierarchyTable")) {
            currentPage += "&gt; " + breadcrumbLink("com.other.AdminFieldHierarchy", true);
        } else if (page.startsWith("com.other.AdminWorkflow")) {
	    if (page.equals("com.other.AdminWorkflow")) {
		currentPage += "&gt; " + breadcrumbLink("com.other.AdminWorkflow", true);
	    } else {
		currentPage += "&gt; " + breadcrumbLink("com.other.AdminWorkflow", false);
	    }
        } else if (page.equals("com.other.AdminEventSchedulingLog")) {
            currentPage += "&gt; " + breadcrumbLink("com.other.AdminEvent", false);
            currentPage += "&gt; " + breadcrumbLink(page, true);
        } else if (AdminMenu.menuTitles.get(page)!=null){
            currentPage += " &gt; " + breadcrumbLink(page, true);
        }

	String relatedSection = "";
        // Related menus link pages within a group: users, groups, projects and summary; the four
        // field pages; the two anonymous-access pages; the three mail pages. Each page lists
        // others of its group, never itself.
        if (page.equals("com.other.AdminUsers")) {
	    relatedSection += breadcrumbLink("com.other.AdminGroup", false) + " | " + 
		breadcrumbLink("com.other.AdminProject", false);
	} else if (page.equals("com.other.AdminGroup")) {
	    relatedSection += breadcrumbLink("com.other.AdminUsers", false) + " | " + 
		breadcrumbLink("com.other.AdminProject", false);;
        } else if (page.equals("com.other.AdminProject")) {
	    relatedSection += breadcrumbLink("com.other.AdminUsers", false) + " | " + 
		breadcrumbLink("com.other.AdminGroup", false);
        } else if (page.equals("com.other.AdminSummary")) {
	    relatedSection += breadcrumbLink("com.other.AdminGroup", false) + " | " + 
		breadcrumbLink("com.other.AdminUsers", false) + " | " + 
		breadcrumbLink("com.other.AdminProject", false);
        } else if (page.equals("com.other.AdminField")) {
	    relatedSection += breadcrumbLink("com.other.AdminDefaultField", false) + " | " + 
		breadcrumbLink("com.other.AdminFieldControl", false) + " | " + 
		breadcrumbLink("com.other.AdminFieldOrder", false);
        } else if (page.equals("com.other.AdminDefaultField")) {
	    relatedSection += breadcrumbLink("com.other.AdminField", false) + " | " + 
		breadcrumbLink("com.other.AdminFieldControl", false) + " | " + 
		breadcrumbLink("com.other.AdminFieldOrder", false);
        } else if (page.equals("com.other.AdminFieldControl")) {
	    relatedSection += breadcrumbLink("com.other.AdminField", false) + " | " + 
		breadcrumbLink("com.other.AdminDefaultField", false) + " | " + 
		breadcrumbLink("com.other.AdminFieldOrder", false);
        } else if (page.equals("com.other.AdminFieldOrder")) {
	    relatedSection += breadcrumbLink("com.other.AdminField", false) + " | " + 
		breadcrumbLink("com.other.AdminDefaultField", false) + " | " + 
		breadcrumbLink("com.other.AdminFieldControl", false);
        } else if (page.equals("com.other.AdminFieldListTranslations")) {
	    relatedSection += breadcrumbLink("com.other.AdminField", false);
        } else if (page.equals("com.other.FieldOrderEditSection")) {
	    relatedSection += breadcrumbLink("com.other.AdminFieldOrder", false);
        } else if (page.equals("com.other.AdminAnonEntry")) {
	    relatedSection += breadcrumbLink("com.other.AdminAnonQuery", false);
        } else if (page.equals("com.other.AdminAnonQuery")) {
	    relatedSection += breadcrumbLink("com.other.AdminAnonEntry", false);
        } else if (page.equals("com.other.AdminMailServer")) {
	    relatedSection += breadcrumbLink("com.other.AdminMail", false) + " | " + 
		breadcrumbLink("com.other.AdminReturn", false);
        } else if (page.equals("com.other.AdminMail")) {
	    relatedSection += breadcrumbLink("com.other.AdminMailServer", false) + " | " + 
		breadcrumbLink("com.other.AdminReturn", false);
        } else if (page.equals("com.other.AdminReturn")) {
	    relatedSection += breadcrumbLink("com.other.AdminMailServer", false) + " | " + 
		breadcrumbLink("com.other.AdminMail", false);
	} else if (page.equals("com.other.AdminMailServerLog")) {
	    currentPage += "&gt; " + breadcrumbLink("com.other.AdminMailServer", false);
	    currentPage += "&gt; <SUB sMailServerLog>";
	}

        // The related-menus line appears only when a branch above filled it, so other pages show
        // the trail alone.
        if (relatedSection.length() > 0) {
	    currentPage += "<BR><SUB sRelatedMenus>: " + relatedSection;
	}
        String startTable = "<TABLE align=right><TR><TD align=right><nobr>";
        String endTable = "</nobr></TD><TD width=10%>&nbsp;</TD></TR></TABLE>";
        currentPage = startTable + currentPage + endTable;
	// Workflow pages get a clearing break so their content starts below the right-floated trail
	// table.
	if (page.startsWith("com.other.AdminWorkflow")) {
	    currentPage += "<BR clear=all>";
	}
        request.mCurrent.put("ADMINBREADCRUMBS", currentPage);
    }
}
