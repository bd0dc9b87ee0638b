/*
 * Builds the administrator's system-information page. process fills aRequest.mCurrent with text
 * and HTML fragments: the JVM system properties split into two lists, recently active users, debug
 * counters, memory figures, per-track totals, the administrator accounts and, only when the
 * license has an issue date, a license table. The "refreshLicense" parameter reloads the license
 * before anything is read. getLicensedModules is the static helper that builds the license rows
 * for the optional modules from the moduleNames table.
 */
package com.other;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A handler class used to provide some statistics of the system.  The information
 * provided by this class is designed for administrators.
 */
public class SysInfo implements Action {

	static String tableBgAttribute = " bgcolor=\"#D0D0D0\" ";

    /**
     * Maps a license feature key to the label shown for it; getLicensedModules lists a label only
     * when LicenseManager reports that feature.
     */
    public static Hashtable moduleNames = new Hashtable();

    /**
     * System property names routed to CommonProperties rather than SystemProperties; matching is
     * exact and case-sensitive.
     */
    public static String[] commonPropertyKeys = {"java.class.path", "java.version", "os.name",
                                                 "lax.nl.current.vm",
                                                 "lax.nl.java.option.java.heap.size.max",
                                                 "user.timezone"};

    static {
        // Hashtable enumeration does not follow insertion order, so the module rows may appear in
        // a different order from these puts.
        moduleNames.put("LDAP","LDAP");
        moduleNames.put("ENTERPRISE","Database");
        moduleNames.put("FTS","TestSpec");
    }
    public void process(Request aRequest) {
		AdminMenu.buildBreadcrumbs(aRequest);
		// if the current parameters contain refreshLicense then
		// we need to refresh the license
		if (aRequest.mCurrent.get("refreshLicense")!= null) {
			// The reload happens before any later license read in this method, so the registered
			// title and the license table both reflect the reloaded data.
			LicenseManager.reload();
			ContextManager.getConfigInfo(aRequest).refreshRegisteredTitle();
		}
		
        // Add the System properties to the page.
        Hashtable systemProperties = System.getProperties();
        //we have to do this in two buffers like this so they aren't interleaved
        StringBuffer sysBuffer = new StringBuffer("");
        StringBuffer commonBuffer = new StringBuffer("");
        // Each property becomes one "key=value" line, for example "os.name=Linux", in whichever
        // buffer the scan of commonPropertyKeys selects.
        Enumeration e = systemProperties.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = systemProperties.get(key);
            boolean addToCommon = false;
            int i;
            for (i=0; i< commonPropertyKeys.length; i++) {
                if (key.equals(commonPropertyKeys[i])) {
                    addToCommon = true;
                    break;
                }
            }
            if (addToCommon) {
                commonBuffer.append(key+"="+value+"\n");
            } else {
                sysBuffer.append(key+"="+value+"\n");
            }
        }
        aRequest.mCurrent.put("SystemProperties", sysBuffer.toString());
        aRequest.mCurrent.put("CommonProperties", commonBuffer.toString());

		BugManager bugManager = ContextManager.getBugManager(aRequest);

		// Add the list of users who've logged in recently.
		Hashtable profileList = bugManager.getUserProfileList();
		ProfileComparer comp = new ProfileComparer();
		comp.setReverse(false);
		StringBuffer sessionTable = new StringBuffer("<table>");
		sessionTable.append("<tr><td colspan=2><b><u><SUB sSysInfoAccessedRecently></u></b></td></tr>");
		// The profiles are copied out of the Hashtable and sorted by ProfileComparer, so the
		// listing order comes from that comparer and not from hashing.
		SortedEnumeration se = new SortedEnumeration(profileList.elements(), comp);

		while (se.hasMoreElements()) {
			UserProfile user = (UserProfile)se.nextElement();

			// A zero mLastRequestDate is treated as "no request recorded", and that profile is
			// left out; other values are printed with Date.toString in the server's default time
			// zone.
			if (user.mLastRequestDate != 0)
				sessionTable.append("<tr><td><b>" + user.mLoginId+ ": </b></td><td>" + new java.util.Date(user.mLastRequestDate) + "</td></tr>");
		}

		sessionTable.append("</table>");
		aRequest.mCurrent.put("sessionTable", sessionTable.toString());

		// Add the Debug Information to the list.
		StringBuffer debugTable = new StringBuffer("<table>");
		debugTable.append("<tr><td colspan=2><b><u><SUB sSystemDebugInfo></u></b></td></tr>");
		debugTable.append("<tr><td><b>Socket Timeout Count:</b></td><td> " + ClientThread.timeoutCount + "</td></tr>");
		debugTable.append("<tr><td><b>ClientHash Size:</b></td><td> " + BugTrack.clientCount() + "</td></tr>");
		debugTable.append("</table>");

		aRequest.mCurrent.put("debugTable", debugTable.toString());

		ConfigInfo configInfo = ContextManager.getConfigInfo(aRequest);

		//Total Users, Groups, Bugs, Attachments
        // Collect some basic information about the site.
        StringBuffer additionalInfo = new StringBuffer("<table>");

		try {
			// A collection is requested before the readings, so Free Memory is less inflated by
			// unreachable objects; gc is only a hint to the JVM.
			Runtime rt = Runtime.getRuntime();
			rt.gc();
			
			additionalInfo.append("<table>");
			additionalInfo.append("<tr><td><b>Total Memory:</b> </td><td>"+rt.totalMemory()+"<td></tr>");
			//guard against maxMemory() not being available
			try {
			    // Only this row is guarded against an Error, so a runtime without maxMemory drops
			    // this row but keeps the total and free figures.
			    additionalInfo.append("<tr><td><b>Max Memory:</b> </td><td>"+rt.maxMemory()+"<td></tr>");
			} catch (Error err) {} 
			additionalInfo.append("<tr><td><b>Free Memory:</b> </td><td>"+rt.freeMemory()+"<td></tr>");
			additionalInfo.append("</table>");
			additionalInfo.append("<P>");
		}
		catch (Exception eMem) {
		
		// We couldn't get the memory info
		}
		
			
        additionalInfo.append("<table>");

		// The heading appears only when several tracks are active, since these totals cover only
		// the request's own track.
		if (ContextManager.getInstance().getActiveContextCount() > 1)
			additionalInfo.append("<tr><td colspan=2><b><u>Totals for this Track</u></b></td>");

        Hashtable users = configInfo.getHashtable(ConfigInfo.USERS);
		additionalInfo.append("<tr><td><b><SUB sSysInfoTotalUsers>:</b> </td><td>"+users.size()+"<td></tr>");
		additionalInfo.append("<tr><td><b><SUB sSysInfoTotalGroups>:</b> </td><td>"+configInfo.getHashtable(ConfigInfo.GROUPS).size()+"<td></tr>");
		additionalInfo.append("<tr><td><b><SUB sSysInfoTotalBugs>:</b> </td><td>"+bugManager.getBugList().size()+"<td></tr>");
       	additionalInfo.append("<tr><td><b><SUB sSysInfoTotalAttachments>:</b> </td><td>" + bugManager.getAttachmentList().size() + "<td></tr>");
        additionalInfo.append("</table>");
        additionalInfo.append("<P><table>");

		// Find all the administrators on the system
        additionalInfo.append("<tr height=20></tr><tr><td colspan=2><b><u><SUB sAdministratorUsers></u></b></td></tr>");
    	for (Enumeration e2 = users.keys(); e2.hasMoreElements(); ) {
        	Object key = e2.nextElement();
    		// The test needs "||admin" at an index above 0. For example, "jdoe||admin" matches at
    		// index 4, while a value that begins with "||admin" does not match.
    		if ((users.get(key).toString().indexOf("||admin")) > 0) {
		        additionalInfo.append("<tr><td><b>"+UserProfile.getTagString(key.toString(), configInfo.mContextId)+"</b></td><td><td>");
    		}
    	}

		additionalInfo.append("</table>");
        aRequest.mCurrent.put("additionalGeneralInfo", additionalInfo.toString());
        	
        // Show registration information
        if (LicenseManager.getInstance().getIssueDate() != null) {
			
			StringBuffer licenseInfo = new StringBuffer("<table cellpadding=10 style='border: 1px solid black;'><tr><td><table>"); 
			licenseInfo.append("<tr><td colspan=2><b><u><SUB sSysInfoLicenseInformation></u></b> </td>");
			licenseInfo.append("<tr><td><b><SUB sSysInfoRegisteredTitle>:</b> </td><td>" + LicenseManager.getInstance().getMessage() + "<td>"); 
			
 		// The limit is compared as text, so only a limit of exactly 999 is shown as "Unlimited".
 		String limitText = "" + LicenseManager.getInstance().getMaxUsers();
 			if (limitText.equals("999"))
 				limitText = "Unlimited";
			
			licenseInfo.append("<tr><td><b><SUB sSysInfoUserLimit>:</b> </td><td>" + limitText + "<td>"); 
					
			// The support info
			java.util.Date supportDate = LicenseManager.getInstance().getExpiryDate();
			
			if (supportDate != null) {
				String supportDateS = Util.getSimpleDateFormat("MMM dd, yyyy").format(supportDate);
				
				// The label switches to "expired" only once the current time is past the expiry
				// date; on the expiry moment itself it still reads "expires".
				if (new java.util.Date().after(supportDate)) {
					licenseInfo.append("<tr><td><b><SUB sSysInfoSupportExpired>:</b> </td><td>" + supportDateS + "<td>"); 
				}
				else {
					licenseInfo.append("<tr><td><b><SUB sSysInfoSupportExpires>:</b> </td><td>" + supportDateS + "<td>"); 
				}
				
			}
			licenseInfo.append(getLicensedModules());
			
			licenseInfo.append("<tr><td valign=top><b><SUB sSysInfoAdditionalTrackUserLimits>:</b> </td><td>");
			licenseInfo.append(LicenseManager.getInstance().getAddonTracksDescription());
			licenseInfo.append("<td>"); 
			
		
			licenseInfo.append("<tr height=100%><td></td><td></td></tr></table></td></tr></table>");
			aRequest.mCurrent.put("registeredInfo", licenseInfo.toString());
		}
    }
    
    
    
    /**
     * Returns HTML table rows. The first licensed module carries the "Licensed Modules:" caption
     * and later ones get an empty first cell, so LDAP plus FTS yields two rows, "LDAP" and
     * "TestSpec". With no licensed module, a single "None" row is returned.
     */
    public static String getLicensedModules() {
	//	Store the Modules that the user has access to
		StringBuffer strModules = new StringBuffer("");
		
		Enumeration moduleNameEnum = moduleNames.keys();
			
		while (moduleNameEnum.hasMoreElements()) {
			String moduleKey = (String)moduleNameEnum.nextElement();
			if (LicenseManager.getInstance().getFeature(moduleKey) != null) {
				// An empty buffer marks that no row has been written yet, which decides whether
				// this row carries the caption.
				if (strModules.toString().length() == 0)
					strModules.append("<tr><td><b>Licensed Modules:</b></td><td>" + moduleNames.get(moduleKey) + "</td></tr>");
				else
					strModules.append("<tr><td></td><td>" + moduleNames.get(moduleKey) + "</td></tr>");
			}
					

		}
		if (strModules.toString().length() == 0)
			strModules.append("<tr><td><b>Licensed Modules:</b></td><td>None</td></tr>");
		
		return strModules.toString();
	}
}
