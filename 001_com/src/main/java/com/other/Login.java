/*
 * Handles sign-in. It checks a name and password against each context's user table or a
 * configurable authentication class, applies lockout and any external track list, then builds one
 * session table per context the user may enter and runs the requested page. process and
 * autoAuthenticate (bypass flag, request parameters or the remember cookie) both end in login.
 * login calls callAuthenticate, which reflects into the chosen class's static authenticate, and
 * then calls setUpUserSession once per reachable context. Each resulting mLongTerm goes into a
 * shared "longTermTable" map that the menu helpers later walk. Each user entry is stored as a
 * password, optionally followed by "||" and a user type.
 */
package com.other;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Login Action. Validates user name, sets up user profile and goes to MainMenu
 */

public class Login implements Action, SecurityOverride {
	/**
	 * Type strings compared with the text after "||" in a user entry, or with a hookup's answer,
	 * to choose admin or read-only headers, menus and flags in setUpUserSession.
	 */
	public static String ADMINSTRING = "admin";
	public static String READONLYSTRING = "readonly";
	/**
	 * Key in mLongTerm; when present, autoAuthenticate logs that name in with
	 * BYPASS_LOGIN_PASSWORD instead of a typed password.
	 */
	public static String BYPASS_LOGIN = "BYPASS_LOGIN";
	// drawn at each start, so that only the server itself passes it (the header login of autoAuthenticate)
	public static String BYPASS_LOGIN_PASSWORD = "!_!###BYPASS_LOGIN###!_!" + new java.security.SecureRandom().nextLong();
	/**
	 * Flag that callAuthenticate puts in mLongTerm when a custom class loads; login then admits
	 * the user to every context without a per-context password check.
	 */
	public static String CUSTOM_AUTHENTICATION = "CUSTOM_AUTHENTICATION";
	/**
	 * When this key is in mLongTerm, login asks a hookup for the allowed context ids and stores
	 * the list in mCurrent under EXTERNAL_AUTHENTICATION_TRACKS. The EXTERNAL_AUTHENTICATION_ALL
	 * marker in that list grants every context.
	 */
	public static String EXTERNAL_AUTHENTICATION = "EXTERNAL_AUTHENTICATION";
	public static String EXTERNAL_AUTHENTICATION_TRACKS = "EXTERNAL_AUTHENTICATION_TRACKS";
	public static String EXTERNAL_AUTHENTICATION_ALL = "EXTERNAL_AUTHENTICATION_ALL";
	/**
	 * HTML banner that checkOverUserLimits puts under ADMINNOTICE in admin sessions while
	 * LicenseManager.overLimit holds; the <SUB URLADD> placeholder is left for later substitution.
	 */
	public static String OVER_USERLIMIT_NOTICE = "<table cellpadding=5 style='width: 100%'>" +
												 "<tr><td style='border: 1px solid black; background-color: red; color: white'>" +
												 "<b>WARNING: FIT has been placed in trial mode as the user limits allowed by your " +
												 "license have been exceeded.</b>" +
												 "<ul>" +
												 "<li style='color: white'>User limits can be checked on the <a style='color: white' href='<SUB URLADD>?page=com.other.SysInfo'>Admin Menu->Advanced->System Info</a> page." +
												 "<li style='color: white'>Once the number of users has been reduced to comply with the user limits, FIT will be restored to full operation and this message will be removed." +
												 "<li style='color: white'>Please contact support@helpdesk.example if any assistance is needed." +
												 "</ul></td></tr></table>";
	
	/**
	 * Set on the first failed load of a custom authentication class, so the warning and stack
	 * trace are logged once while the class stays loaded, not on every login.
	 */
	static boolean authWarningShown = false;

	/**
	 * Gets the specified user's type.
	 * Returns null if the user is not in the user list and no hookup supplies a type.
	 */
	public static String getUserType (Request req, String login, int contextId) {
		// A user entry reads "password" or "password||type". For example "x||admin" has "||" at
		// index 1, so substring(3) gives type "admin". An entry with no "||" gives the empty type,
		// and a missing user leaves null.
		String prop = (String) (ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.USERS)).get(login);
		String userType = null;

		if (prop != null) {
			String pass = "";
			int sp = prop.indexOf("||");
			pass = prop;
			userType = "";
			if (sp >= 0) {
				pass = prop.substring(0, sp);
				userType = prop.substring(sp + 2);
			}
		}
	
		// The hookup reads the context from mCurrent, so CONTEXT is switched to the requested id
		// for the call and then set back to the id the request resolved to before.
		int saved = ContextManager.getContextId(req);
		req.mCurrent.put("CONTEXT", "" + contextId);

		String cust = (String)HookupManager.getInstance().callHookup("com.other.Login.login.getType", req, login);
		
		req.mCurrent.put("CONTEXT", "" + saved);
	
		// A non-null hookup answer overrides the table's type, so a type can be supplied even for
		// a user absent from the table.
		if (cust != null) {
			userType = cust;
		}
		
		return userType;
	}

	/**
	 * Checks to see if this is an already authenticated user.
	 * Returns true if user successfully authenticated, false if not.
	 */
	public static boolean autoAuthenticate(Request req) {
		try {
			// Three sources are tried in a fixed order: a bypass name in mLongTerm, then login and
			// password request parameters, then the Login cookie. Only the first one present is
			// used.
			String loginString = (String)req.mCookies.get("Login");
			String bypassLogin = (String)req.mLongTerm.get(BYPASS_LOGIN);
			
			if (bypassLogin != null) {
				return login(bypassLogin, BYPASS_LOGIN_PASSWORD, req);
			}
			else if (req.mCurrent.get("login") != null && req.mCurrent.get("password") != null) {
				return login((String)req.mCurrent.get("login"), (String)req.mCurrent.get("password"), req);
			}
			else {
				if (loginString == null) {
					return false;
				}
				else {
					// login wrote the cookie with every byte shifted up by 4, so shifting down by
					// 4 recovers "name,passwordHash". authenticate accepts that hash either as the
					// stored value itself or as getEncryptedPassword of a plain stored value.
					loginString = Login.shiftRememberCookie(loginString, -4);
				
					// A cookie without a comma makes the second nextElement throw
					// NoSuchElementException, which the outer catch turns into false, as it does
					// for any other exception here.
					StringTokenizer st = new StringTokenizer(loginString, ",");
					String login = (String)st.nextElement();
					String password = (String) st.nextElement();
				
					if (!login(login, password, req)) {
						return false;
					}
				}
				return true;
			}
		} 
		catch (Exception e) {
			return false;
		}
	}


	/** 
	 * Resets all passwords if requested, then checks validity of user name and password.
	 */

	public void process(Request req) {
		String loginId = (String) req.getAttribute("login");
		String password = (String) req.getAttribute("password");

		try {
			// Server properties may ask for a bulk reset. resetAllPasswords gives a new password
			// to every user in every context, and forceResetAllPasswords makes each existing
			// profile demand a change at its next login. Both can run together.
			Hashtable properties = ContextManager.getGlobalProperties(0);
			String pass = (String)properties.get("resetAllPasswords");
			boolean force = (properties.get("forceResetAllPasswords") != null);
			if (pass != null || force) {
				for (Enumeration en = ContextManager.getContextList(); en.hasMoreElements();) {
					Integer ctxId = (Integer) en.nextElement();
					ConfigInfo info = ContextManager.getConfigInfo(ctxId.intValue());
					BugManager bugManager = ContextManager.getBugManager(ctxId.intValue());
					Hashtable hash = info.getHashtable(ConfigInfo.USERS);
					for (Enumeration en2 = hash.keys(); en2.hasMoreElements();) {
						String loginName = (String) en2.nextElement();
						if (pass != null) {
							String curPass = (String) hash.get(loginName); 
							// The new value is hashed per user and keeps the user's type suffix,
							// so "old||admin" becomes the hash plus "||admin". The suffix is
							// carried only when "||" sits past index 0.
							String newPass = getEncryptedPassword(pass);
							if (curPass.indexOf("||") > 0) {
								newPass += curPass.substring(curPass.indexOf("||"));
							}
							hash.put(loginName, newPass);
						}
						
						// Profiles the BugManager cannot find are skipped; a storage failure for
						// one user is logged and the loop moves on to the next.
						if (force) {
							UserProfile profile = bugManager.getUserProfile(loginName);
							if (profile != null) {
								profile.mEnforcePasswordReset = true;
								try {
									bugManager.storeUser(profile);
								}
								catch(Exception e) {
									ExceptionHandler.handleException(e);
								}
							}
						}
					}
					// The users table is written back once per context, after all of its entries
					// have been replaced.
					if (pass != null) {
						info.updateHashtable(ConfigInfo.USERS, hash);
					}
				}
			}
			// Both trigger keys are removed and the server properties saved and reloaded on every
			// call, even when neither key was set, so a requested reset runs only once.
			properties.remove("resetAllPasswords");
			properties.remove("forceResetAllPasswords");
			ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, properties);
		    ContextManager.getInstance().setGlobalProperties();
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
		}
		
		// Runs after the reset, so a new password already applies to this login attempt.
		login(loginId, password, req);
	}
	
	
	/**
	 * "SHA" is the standard JCA name for SHA-1. Its 20-byte digest becomes 28 Base64 characters,
	 * so the stored form is "$1" plus 28 characters, 30 in all. getBytes uses the platform default
	 * charset.
	 */
	public static String shaCrypt(String clear) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA");
		md.update(clear.getBytes());
		byte[] pass = md.digest();
		
		return "$1" + new String(java.util.Base64.getEncoder().encode(pass));
	}
	
	
	/**
	 * Falls back to LegacyCrypt only when the SHA algorithm is unavailable. authenticate sends
	 * stored values starting with "AA" to LegacyCrypt instead of SHA.
	 */
	public static String getEncryptedPassword(String pass) {
		try {
			return shaCrypt(pass);
		}
		catch (NoSuchAlgorithmException e) {
			return LegacyCrypt.crypt("",  pass);
		}
	}

	/**
	 * Verifies the password for the specified user.
	 * Returns true if password was correct.
	 */

	public static boolean authenticate(String userName, String userPass) {
		// Succeeds as soon as any context accepts the pair; contexts are tried in ContextManager's
		// list order and the rest are not checked. This two-String overload is the one
		// callAuthenticate reaches by reflection when no custom class is set.
		Enumeration en = ContextManager.getContextList();
		while (en.hasMoreElements()) {
			int contextId = ((Integer) en.nextElement()).intValue();
			
			if (authenticate(userName, userPass, contextId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies the password for the specified user and context.
	 * Returns true if password was correct.
	 */

	public static boolean authenticate(String userName, String userPass, int contextId) {
		Hashtable users = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.USERS);
		String pass;
		int sp;
		
		// A null name always fails; a null password is tried as the empty string.
		if (userName == null) {
			return false;
		}
		if (userPass == null) {
			userPass = "";
		}
		// With loginIgnoreCase set, a typed "Bob" is looked up as "bob" when only "bob" is stored;
		// an unmatched name stays as typed and fails below.
		if (ContextManager.getGlobalProperties(contextId).get("loginIgnoreCase") != null) {
			String str = getUserIgnoreCase(userName, users);
			if (str != null) {
				userName = str;
			}
		}
		pass = (String) users.get(userName);
		
		if (pass != null) {
			String curPassword = "";
			
			// The per-start bypass value passes for any user present in this context, without
			// comparing the stored password.
			if (userPass.equals(BYPASS_LOGIN_PASSWORD)) {
				return true;
			}
			
			// Only the text before "||" is the password; the user type after it plays no part
			// here.
			sp = pass.indexOf("||");
			
			curPassword = pass;
			
			if (sp >= 0) {
				curPassword = pass.substring(0, sp);
			}

			// Matches are tried in order: the exact stored text, then the hash of the stored
			// value, then legacy crypt for stored values starting with "AA", and otherwise SHA of
			// the typed password against the stored hash.
			if (userPass.equals(curPassword) || userPass.equals(getEncryptedPassword(curPassword))) {
				return true; // stored password is plain text, or the hash of it that a remember me cookie holds
			}
			if (curPassword.indexOf("AA") == 0) {
				return ((curPassword).equals(LegacyCrypt.crypt("", userPass)));
			}
			try {
				return ((curPassword).equals(shaCrypt(userPass)));
			}
			catch (NoSuchAlgorithmException e) {
				ExceptionHandler.handleException(e);
				return false;
			}
		}
		return false;
	}

	
	/**
	 * Calls the authentication method in the specified class, using the user name and password.
	 * Uses the class specified in the setup, or com.other.Login if none is specified.
	 * @return true if authentication succeeded
	 */

	public static boolean callAuthenticate(Request request, String userName, String password) {
		try {
			boolean ret = false;
			java.lang.reflect.Method method;
			// The class comes from the server property authenticationClass; an empty or unloadable
			// value leaves com.other.Login.
			Hashtable globalProperties = ContextManager.getGlobalProperties(0);
			String className = "com.other.Login";
			String customClass = (String) globalProperties.get("authenticationClass");
			if (customClass != null && customClass.length() > 0) {
				try {
					ZipReader.getInstance().loadClass(customClass);
					// A successful load marks the session as custom-authenticated, which login
					// reads to grant every context.
					className = customClass;
					request.mLongTerm.put(CUSTOM_AUTHENTICATION, "1");
				}
				catch(Exception e) {
					// The static flag limits the warning and stack trace to the first failure;
					// later failures fall back to the default class without a message.
					if (!authWarningShown) {
						authWarningShown = true;
						ExceptionHandler.addMessage("Warning: Loading of " + customClass + " authentication class failed." +
						                            " You may need to upgrade to a newer version of Java." +
						                            " Please contact support@helpdesk.example if you require assistance.\n"); 
						ExceptionHandler.handleException(e);
					}
				}
			}

			Class classToCall = ZipReader.getInstance().loadClass(className);
			
			// The LDAP class takes the Request as an extra first argument. It also clears the
			// custom flag, so login's per-context step uses ldapWorked or the local table check
			// rather than admitting every context.
			if (className.equals("selroria.mod.ldap.Ldap")) {
				request.mLongTerm.remove(Login.CUSTOM_AUTHENTICATION);
				// Parameter types come from the lazily filled Class fields at the end of the
				// class; each ternary loads its class once and then reuses it.
				method = classToCall.getMethod("authenticate", new Class[] {requestClass == null ? (requestClass = classForName("com.other.Request")) : requestClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
					
				ret = ((Boolean)method.invoke(null, new Object[] {request, userName, password})).booleanValue();
			}
			else {
				// Other classes must expose a static authenticate(String, String) returning
				// Boolean. A missing method raises NoSuchMethodException, which the last catch
				// logs, and the call returns false.
				method = classToCall.getMethod("authenticate", new Class[] {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
				ret = ((Boolean)method.invoke(null, new Object[] {userName, password})).booleanValue();
			}

			return ret;
		}
		catch(InvocationTargetException e) {
			// A LongRunningError thrown inside the invoked method is unwrapped and rethrown to the
			// caller; any other failure is logged and yields false.
			if (e.getTargetException().getClass().equals(longRunningErrorClass == null ? (longRunningErrorClass = classForName("com.other.LongRunningError")) : longRunningErrorClass)) {
				throw (LongRunningError) e.getTargetException();
			}
			else {
				ExceptionHandler.handleException(e);
			}
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
		}
		return false;
	}
	
	
	/**
	 * Checks user limits. If they have been exceeded, adds a notice to the admin menus.
	 */
	public static void checkOverUserLimits(Request request) {
		// Walks every per-context session table login collected in "longTermTable" and expects
		// that key to be set. Only admin sessions gain or lose the notice.
		Hashtable table = (Hashtable) request.mLongTerm.get("longTermTable");

		for (Enumeration en = table.elements(); en.hasMoreElements(); ) {
			Hashtable customContent = (Hashtable) en.nextElement();
			
			if (customContent.get("ADMIN") != null) {
				if (LicenseManager.overLimit) {
					customContent.put("ADMINNOTICE", OVER_USERLIMIT_NOTICE);
				}
				else {
					customContent.remove("ADMINNOTICE");
				}
			}
		}
	}

	/**
	 * Adds enterprise menu options if the enterprise feature is licensed.
	 */
	public static void checkForEnterprise(Request request) {
		if (!LicenseManager.getInstance().hasEnterpriseFeature()) {
			return;
		}
		
		// ClassFormatError is an Error, not an Exception, so it needs its own catch; both catches
		// leave the menus as they were.
		try {
			try {
				// A failed load is taken to mean the enterprise module is not yet active, so it is
				// appended to ActiveModules, which also reinitialises modules through
				// addModuleToList.
				ZipReader.getInstance().loadClass("selroria.db.AdminDatabase");
			}
			catch(Exception e) {
				// module class not loaded; add it to the active module list
				Properties globalProperties = ContextManager.getGlobalProperties(0);
				Login.addModuleToList(globalProperties, "enterprise");
			}

			// The database menu entries go into every context's session table, admin or not.
			Hashtable table = (Hashtable) request.mLongTerm.get("longTermTable");
			for (Enumeration en = table.elements(); en.hasMoreElements(); ) {
				Hashtable customContent = (Hashtable) en.nextElement();
			
				customContent.put("ADMINDATABASE", "<A HREF=\"<SUB URLADD>&page=selroria.db.AdminDatabase\"><SUB sAdminDatabase></a><br>");
				customContent.put("SKIN6_ADMINDATABASE", "aI(\"text=<nobr><SUB sAdminDatabase></nobr>;url=<SUB URLADD>&page=selroria.db.AdminDatabase;\");");
			}			
		}
		catch(Exception e) {
		}
		catch(ClassFormatError c) {
			// could not load class file; likely the Java version
			// is too low 
		}
	}
	
	
	/**
	 * Checks to see if the LDAP feature is licensed. Returns true if it is.
	 */
	public static boolean checkForLdap(Request request) {
		if (!LicenseManager.getInstance().hasLdapFeature()) {
			return false;
		}
		
		Properties globalProperties = ContextManager.getGlobalProperties(0);
		String moduleList = null;
		// An explicit authenticationClass, even an empty one, is kept; only a missing key is set
		// to the LDAP class.
		if (globalProperties.get("authenticationClass") == null) {
			globalProperties.put("authenticationClass", "selroria.mod.ldap.Ldap");
		}
		
		moduleList = (String) globalProperties.get("ActiveModules");
		
		// The module list is matched as a substring, so once it contains "ldap" anywhere no load
		// is attempted.
		if (moduleList == null || moduleList.indexOf("ldap") == -1) {
			try {
				try {
					// A NoClassDefFoundError gives a logged warning, any Exception adds "ldap" to
					// ActiveModules, and a successful load changes nothing.
					ZipReader.getInstance().loadClass("selroria.mod.ldap.Ldap");
				}
				catch(java.lang.NoClassDefFoundError e) {
					ExceptionHandler.addMessage("Warning: Loading of ldap module failed." +
					                            " You may need to upgrade to a newer version of Java." +
					                            " Please contact support@helpdesk.example if you require assistance.\n"); 
					ExceptionHandler.handleException(e);
				}
				catch(Exception e) {
					addModuleToList(globalProperties, "ldap");
				}
			}
			catch(Exception e) {
			}
			catch(ClassFormatError c) {
				// could not load class file; likely the Java version
				// is too low 
			}
		}

		// Returns true whenever the feature is licensed, whatever happened to the load; login then
		// skips its user-table existence check.
		return true;
	}
	
	
	/**
	 * Adds LDAP to custom content dropdown list.
	 */
	public static void addLdapToDropdown(Request request) {
		if (!LicenseManager.getInstance().hasLdapFeature()) {
			return;
		}
		
		// Adds the LDAP admin item to every context's session table. A missing longTermTable
		// throws NullPointerException, which the empty catch absorbs.
		try {
			Hashtable table = (Hashtable) request.mLongTerm.get("longTermTable");
			for (Enumeration en = table.elements(); en.hasMoreElements(); ) {
				Hashtable customContent = (Hashtable) en.nextElement();

				customContent.put("SKIN6_ADMINLDAP", "aI(\"text=<nobr><SUB sAdminLdap></nobr>;url=<SUB URLADD>&page=selroria.mod.ldap.AdminLdap;\");");
			}			
		}
		catch(Exception e) {
		}
	}
	
	
	/**
	 * Adds Lookup Fields to custom content dropdown list, if the lookup config file is in place.
	 */
	public static void addLookupToDropdown(Request request) {
		// The file is resolved against the process working directory; only its existence is
		// checked, not its contents.
		File lookupFile = new File("lookupConfig.cfg");
        
		if (!lookupFile.exists()) {
        	return;
		}
        
		try {
			Hashtable table = (Hashtable) request.mLongTerm.get("longTermTable");
			for (Enumeration en = table.elements(); en.hasMoreElements(); ) {
				Hashtable customContent = (Hashtable) en.nextElement();
				customContent.put("ADMINLOOKUP", "<A HREF=\"<SUB URLADD>&page=com.other.AdminFieldLookup\">Field Lookup</a><br>");
				customContent.put("SKIN6_ADMINLOOKUP", "aI(\"text=<nobr>Field Lookup</nobr>;url=<SUB URLADD>&page=com.other.AdminFieldLookup;\");");
			}	
		}
		catch(Exception e) {
		}
	}
	
	
	/**
	 * Adds a module to the list of active modules.
	 */
	public static void addModuleToList(Properties globalProperties, String moduleName) throws java.lang.Exception {
		// ActiveModules is a space-separated list, so adding "enterprise" to "ldap" gives "ldap
		// enterprise".
		String moduleList = (String) globalProperties.get("ActiveModules");

		if (moduleList == null) {
			moduleList = moduleName;
		}
		else if (moduleList.indexOf(moduleName) != -1) {
			return;
		}
		else {
			moduleList = moduleList + " " + moduleName;
		}
		
		// The list is saved to the server config, then global properties are reloaded and modules
		// reinitialised, in that order; failures propagate to the caller.
		globalProperties.put("ActiveModules", moduleList);
		ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, globalProperties);
		ContextManager.getInstance().setGlobalProperties();
		BugTrack.initializeModules();
	}
	
	
	public static void setUpLoginPage(Request req) {
		// Prepares the login form after a failure. It removes a login echo holding listed
		// characters, offers the email-password text when enabled, builds language links, and
		// stores a single space under keys for the login image, language chooser and help links
		// when those are switched off.
		Hashtable props = ContextManager.getGlobalProperties(req);

		checkServerSideScripting(req);

		if (props.get("emailPassword") != null) {
			req.mCurrent.put("emailPasswordOption", "<SUB sEmailPasswordText>");
		}
				
		ChangeLanguage.buildLanguageLinks(req);
		
		// disableIMAGE and makeAccessible are read from server-wide properties, while
		// emailPassword and enableLanguageLinks come from the request's own context.
		Hashtable globalProp = ContextManager.getGlobalProperties(0);
		if ("1".equals(globalProp.get("disableIMAGE"))) {
			req.mLongTerm.put("LOGINIMAGE", " ");
		}
		if (props.get("enableLanguageLinks") == null) {
			req.mLongTerm.put("sChangeLanguage", " ");
		}
		if ("1".equals(globalProp.get("makeAccessible"))) {
			req.mLongTerm.put("sTrialHelpLink", " ");
			req.mLongTerm.put("sHelpLink", " ");
		}
	}
	
	
	public static void checkServerSideScripting(Request req) {
		// Drops the echoed login from mCurrent when it holds any listed markup, quote, bracket or
		// punctuation character. Every test uses > 0, so only positions after the first character
		// count; "ab<c" is removed because "<" sits at index 2.
		String login = (String) req.mCurrent.get("login");
			
		if (login == null) return;
		
		// Possible XSS injection; remove login
		if (login.indexOf("<") > 0 || login.indexOf(">") > 0 || login.indexOf("&") > 0 ||
			login.indexOf("\"") > 0 || login.indexOf("'") > 0 || 
			login.indexOf("(") > 0 || login.indexOf(")") > 0 ||
			login.indexOf("#") > 0 || login.indexOf("%") > 0 || 
			login.indexOf(";") > 0 || login.indexOf("+") > 0 || 
			login.indexOf("-") > 0) {
			req.mCurrent.remove("login");
		}
	}
	
	
	 /**
     * Performs the login action.
     * Returns true if the user was logged in and sent to a page.
     */
    public static boolean login(String loginId, String password, Request req) {
		// Authenticates, confirms the user exists when LDAP is off, applies lockout and any
		// external track list, then builds a session per reachable context and runs the requested
		// page. On failure it shows the login page and counts the attempt.
		Hashtable globalProperties = ContextManager.getGlobalProperties(req);
		String link = "";
		boolean success = false;
		boolean logIn = false;
		Hashtable contextLongTerms;
		BugManager bugManager = ContextManager.getBugManager(req);
		ContextManager.getConfigInfo(req);
		boolean useLDAP = false;
		boolean ldapWorked = false;

		// With disableLDAP set, an authentication that succeeds with the no-password marker is
		// accepted outright, and the profile is flagged so the user must set a new password.
		if (ContextManager.getGlobalProperties(0).get("disableLDAP") != null &&
				Login.callAuthenticate(req, loginId, AdminUsers.NOPASSWORD)) {
			ldapWorked = true;

			// update profile to enforce password change
			UserProfile profile = bugManager.getUserProfile(loginId);
			if (profile != null) {
				profile.mEnforcePasswordReset = true;
				try {
					bugManager.storeUser(profile);
				}
				catch(Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		}
		
		// the alternate password stands for an empty one
		if (password.equals(AdminUsers.NOPASSWORD)) {
			password = "";
		}
		
		// checkForLdap may write server properties and load modules; here its result only decides
		// whether the user-table existence check below runs.
		useLDAP = checkForLdap(req);
		Hashtable oldCurrent = null;
		// OLDCURRENT is read now because mLongTerm is replaced for each context further down; a
		// table saved there is replayed after a successful login.
		if (req != null && req.mLongTerm != null) {
			oldCurrent = (Hashtable) req.mLongTerm.get("OLDCURRENT");
		}
		if (ldapWorked) {
			logIn = true;
		}
		else {
			logIn = Login.callAuthenticate(req, loginId, password);
		}

		// debugLogin sends each rejection reason, and the target page on success, to
		// ExceptionHandler messages.
		boolean logging = (globalProperties.get("debugLogin") != null);
		
		if (logging && !logIn) {
			ExceptionHandler.addMessage("User " + loginId + " wrong username/password.");
		}

		if (!useLDAP) {
			// lid becomes 1 once any context's table holds the name. With loginIgnoreCase the name
			// is also rewritten to its stored casing, and later steps use that form.
			int lid = 0;
			// if we don't use LDAP,
			// check the username to make sure they exist 
			
			Enumeration en = ContextManager.getContextList();
			outerloopu:
			while (en.hasMoreElements()) {
				Hashtable users = ContextManager.getConfigInfo(((Integer)en.nextElement()).intValue()).getHashtable(ConfigInfo.USERS);
				if (globalProperties.get("loginIgnoreCase") != null) {
					String str = getUserIgnoreCase(loginId, users);
					if (str != null) {
						loginId = str;
					}
				}
				String pass = (String) users.get(loginId);
				if (pass != null) {
					lid = 1;
					break outerloopu;
				}
			}
			if (lid == 0) {
				logIn = false;
				
				if (logging) {
					ExceptionHandler.addMessage("User " + loginId + " not found in tracks");
				}
			}
		}
		
		// A missing or non-numeric lockoutAttempts leaves -1, which turns lockout counting off.
		// With "3", a profile is locked once numberOfUnsuccessfulLoginAttempts reaches 3.
		int lockoutAttempts = -1;
		try {
			lockoutAttempts = Integer.parseInt((String) globalProperties.get("lockoutAttempts"));
		}
		catch(Exception e) {
		}
		
		// A locked profile blocks login even when the password was correct.
		if (lockoutAttempts > 0) {
			// check to make sure user is not locked out
			UserProfile profile = bugManager.getUserProfile(loginId);
			if (profile != null && profile.mLockedOut) {
				logIn = false;
				if (logging) {
					ExceptionHandler.addMessage("User " + loginId + " locked out");
				}
			}
		}
		
		Vector authenticatedContexts = null;
		boolean addAllContexts = false;
		
		// external authentication supplies the list of accessible tracks
		if (req.mLongTerm.get(Login.EXTERNAL_AUTHENTICATION) != null) {
			// call our hookup
			authenticatedContexts = (Vector) HookupManager.getInstance().callHookup("com.other.Login.getTrackAccess", req, loginId);
			req.mCurrent.put(Login.EXTERNAL_AUTHENTICATION_TRACKS, authenticatedContexts);
			// see if they're supposed to be granted access to all tracks
			if (authenticatedContexts != null && authenticatedContexts.contains(Login.EXTERNAL_AUTHENTICATION_ALL)) {
				addAllContexts = true;
			}
		}
	
		// An empty returned list denies access; a null list leaves the decision to the per-context
		// checks below.
		if (authenticatedContexts != null && authenticatedContexts.isEmpty() && !addAllContexts) {
			logIn = false;
			if (logging) {
				ExceptionHandler.addMessage("User " + loginId + " has no track access");
			}
		}
		loginBlock:
		if (logIn && !BugTrack.mInstallMode) {
		    link = (String)req.mCurrent.get("page");

		    // A login posted with no page, or to this action itself, lands on the main page.
		    if (link == null || link.equals("com.other.Login")) {
				link = ServerConstants.MAINPAGE;
		    }

			// check all contexts to see which ones the user has access to
			Vector availableContexts = new Vector();
			for (Enumeration en = ContextManager.getContextList(); en.hasMoreElements(); ) {
				Integer ctxId = (Integer) en.nextElement();
				// With an external list, contexts outside it are skipped, and an auto-created
				// account there is removed from that context's password table. Allowed contexts
				// pass their profile to the existing-profile or new-profile hookup.
				if (authenticatedContexts != null) {
					// we were returned a list, see if our context is included
					if (!addAllContexts && !authenticatedContexts.contains(ctxId)) {
						// not allowed access to this context:
						// if the user was generated automatically there, delete the user
						BugManager context = ContextManager.getBugManager(ctxId.intValue());
						ConfigInfo ctx = ContextManager.getConfigInfo(ctxId.intValue());
						Hashtable users = ctx.getHashtable(ConfigInfo.USERS);
						UserProfile profile = context.getUserProfile(loginId);
						if (profile != null && profile.mAutoCreated) {
							// remove from password file
							try {
								users.remove(loginId);
								ctx.updateHashtable(ConfigInfo.USERS, users);
							}
							catch(Exception e) {
								ExceptionHandler.handleException(e);
							}
						}
						continue;
					}
		
					UserProfile profile = ContextManager.getBugManager(ctxId.intValue()).getUserProfile(loginId);
	
					// The new profile built here is only shown to the hookup and not stored;
					// setUpUserSession builds its own and decides whether to store it.
					if (getUserIgnoreCase(loginId, ContextManager.getConfigInfo(ctxId.intValue()).getHashtable(ConfigInfo.USERS)) != null && profile != null) {
						// call hookup to customize values
						HookupManager.getInstance().callHookup("com.other.Login.ExistingUserProfile", req, profile);
					}
					else {
						profile = new UserProfile(ctxId);
						profile.init(loginId);
						// call hookup to customize values
						HookupManager.getInstance().callHookup("com.other.Login.NewUserProfile", req, profile);
					}
					availableContexts.addElement(ctxId);
				}
				else {
					// no context list; user is in any context they have a user
					// profile for
					if (req.mLongTerm.get(Login.CUSTOM_AUTHENTICATION) != null) {
						// CUSTOM_AUTHENTICATION admits every context; otherwise this context's own
						// table must accept the password, unless the no-password path already
						// succeeded.
						availableContexts.addElement(ctxId);
					}
					else if (ldapWorked || authenticate(loginId, password, ctxId.intValue())) {
						availableContexts.addElement(ctxId);
					}
				}
			}
			// contextLongTerms maps each context id to that context's session table. Every table
			// holds this same map under longTermTable, which is how the later helpers reach all of
			// them.
			contextLongTerms = new Hashtable();
			
			Integer lowestContextId = null;
			for (int i = 0; i < availableContexts.size(); i++) {
				Integer ctxId = (Integer) availableContexts.elementAt(i);
				String loc;
				
				// Flags the getUserType call for hookups that look for it.
				req.mCurrent.put("LDAP_GETUSERTYPE", "1");
				loc = getUserType (req, loginId, ctxId.intValue());
				
				// A fresh mLongTerm per context keeps each session's keys apart; CONTEXT is
				// cleared from mCurrent before the table is built.
				req.mLongTerm = new Hashtable();
				req.mCurrent.remove("CONTEXT");

				// set up a longterm table for individual tracks
				// just copy the current table to be passed along
				req.mLongTerm.put("longTermTable", contextLongTerms);

				// availableContexts is passed in as the contexts vector. setUpUserSession removes
				// from it the contexts where the user has no profile and no external grant.
				setUpUserSession(req, loginId, loc, ctxId.intValue(), availableContexts);	
				contextLongTerms.put(ctxId, req.mLongTerm);
				// For contexts 5, 2 and 7, lowestContextId ends at 2. That session is the fallback
				// when the request's own context did not qualify.
				if (lowestContextId == null) lowestContextId = ctxId;
				if (ctxId.intValue() < lowestContextId.intValue()) lowestContextId = ctxId;
			}
			
			if (lowestContextId == null) {
				// no track qualified; treat as a failed login
				logIn = false;
				break loginBlock;
			}
			// get this user's context
			req.mLongTerm = (Hashtable) contextLongTerms.get(new Integer(bugManager.mContextId));
			// just in case it didn't authenticate
			if (req.mLongTerm == null) {
				req.mLongTerm = (Hashtable) contextLongTerms.get(lowestContextId);
			}
			
			// save the password for now so we can login to the other contexts
			// if necessary
			req.mLongTerm.put("lastPasswordUsed", password);
			
			// These helpers walk every table in longTermTable, so they run only after all sessions
			// exist.
			checkForEnterprise(req);
			addLdapToDropdown(req);
			addLookupToDropdown(req);
			checkOverUserLimits(req);

			if (logging) {
			    ExceptionHandler.addMessage("User " + loginId + ": sending to " + link);
			}

			// The target page runs inside login with the chosen session; an exception there
			// propagates before success is set.
			HttpHandler.getInstance().getAction(link).process(req);
			success = true;

			// userProfile is the profile setUpUserSession stored for the chosen context; when
			// lockout is on, a success clears its failure count.
			UserProfile profile = (UserProfile) req.mLongTerm.get("userProfile");
			if (lockoutAttempts > 0) {
				profile.clearUnsuccesfulLoginAttempts();
				try {
					bugManager.mUserStorageHelper.storeUser(profile);
					bugManager.addUserProfile(profile);
				}
				catch(Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		}

		// On failure the default page gets the invalid-login message, replaced by the lockout
		// message once the count reaches lockoutAttempts. Control then goes to
		// Logout.redirectToAlternateLogin with the alternateLogin property.
		if (!success) {
			HttpHandler hand = HttpHandler.getInstance();
			
			link = hand.mDefault;
			req.mCurrent.put("ERROR", "<SUB sInvalidLogin>");
			setUpLoginPage(req);

			String alternateLoginPage = (String) globalProperties.get("alternateLogin");
			
			if (lockoutAttempts > 0) {
				// count the failed attempt and lock the user out if needed
				UserProfile profile = bugManager.getUserProfile(loginId);
				if (profile != null) {
					profile.addUnsuccessfulLoginAttempt(new Date());
					
					if (profile.numberOfUnsuccessfulLoginAttempts() >= lockoutAttempts) {
						profile.mLockedOut = true;
					}
					
					try {
						bugManager.mUserStorageHelper.storeUser(profile);
						bugManager.addUserProfile(profile);
					}
					catch(Exception e) {
						ExceptionHandler.handleException(e);
					}
					
					if (profile.mLockedOut) {
						req.mCurrent.put("ERROR", "<b><SUB sUserLockoutMessage></b>");
					}
				}
			}
			Logout.redirectToAlternateLogin(alternateLoginPage, req);
		}
		else {
			// If remember me was checked, create a cookie to store the user account with the password's hash.
			if (req.mCurrent.get("remember") != null) {
				// The cookie value is "bob," plus the hash with every byte shifted up by 4 ("b" at
				// 98 becomes "f" at 102), then URL-encoded; autoAuthenticate reverses the shift.
				String cookie = UrlEncoder.encode(shiftRememberCookie(loginId + "," + getEncryptedPassword(password), 4));
				req.mHttpHeaders.addElement("Set-Cookie: Login=" + cookie + "; Path=/; Version=1; Expires=Fri, 01-Jan-2038 01:01:01 GMT");
			}

			// The saved request is replayed without its sessionId. A saved Logout page becomes the
			// main page, so signing in does not immediately sign out.
			if (oldCurrent != null) {
				// restore the previous request and run it
				oldCurrent.remove("sessionId");
				for (Enumeration en = oldCurrent.keys(); en.hasMoreElements(); ) {
					Object key = en.nextElement();
					req.mCurrent.put(key, oldCurrent.get(key));
				}
				if (req.mCurrent.get("page").equals("com.other.Logout")) {
					req.mCurrent.put("page", ServerConstants.MAINPAGE);
				}
				// link then takes whatever page the replay left in mCurrent.
				HttpHandler.getInstance().processChain(req);
				link = (String) req.mCurrent.get("page");
			}
		}
		req.mCurrent.put("page", link);

		// default report
		UserProfile profile = bugManager.getUserProfile(loginId);
		if (logIn && profile != null) {
		    if (profile.mDefReportId > 0) {
				// view the report since this user has a default
				ReportStruct rs = null;
				try {
				    rs = bugManager.getReport(profile.mDefReportId);
				}
				catch(NumberFormatException e) {
					ExceptionHandler.addMessage("Could not select report: [" + profile.mDefReportId + "]");
				}
				if (rs != null) {
				    req.mCurrent.put("M_INDEX", " ");
					req.mCurrent.put("M_CUST", " ");
				    req.mCurrent.put("page", "com.other.Report");
					req.mCurrent.put("rs", profile.mDefReportId + "");
				    req.mCurrent.put("run", "1");
				   	HttpHandler.getInstance().processChain(req);
				}
			}
		}

		return(success);
    }

	/**
	 * Sets up the user session.
	 */
	private static void setUpUserSession(Request req, String loginId, String loc, int contextId, Vector contexts) {
		// Builds one context's session table in req.mLongTerm: identity keys, profile, menus
		// listing the other reachable contexts, skin and admin entries, security filters and the
		// default filter.
		Properties globalProperties = ContextManager.getGlobalProperties(contextId);
		ConfigInfo config = ContextManager.getConfigInfo(contextId);
		BugManager bugManager = ContextManager.getBugManager(contextId);
		
		req.mLongTerm.put("login", loginId);
		req.mLongTerm.put("CONTEXT", new Integer(contextId));
		req.mLongTerm.put("encodedLogin", UrlEncoder.encode(loginId));
		req.mLongTerm.put("VALIDSESSION", "1");

		// update the original username to the one read from the userlist

		String str = getUserIgnoreCase(loginId, config.getHashtable(ConfigInfo.USERS));
		// Keys are rewritten with the stored casing whenever the name is found, even without
		// loginIgnoreCase.
		if (str != null) {
			loginId = str;
			req.mLongTerm.put("login", loginId);
			req.mCurrent.put("login", loginId);
			req.mLongTerm.put("encodedLogin", UrlEncoder.encode(loginId));
		}

		UserProfile myUser = bugManager.getUserProfile(loginId);

		req.mLongTerm.put("logintag", UserProfile.getTagString(loginId, contextId));
		req.mLongTerm.put("usertag", UserProfile.getTagOnly(loginId, contextId));

		// An existing profile can be replaced by the hookup's object. A new profile is stored only
		// when the new-profile hookup returns null; otherwise the hookup's object is used without
		// storing.
		if (str != null && myUser != null) {
			// call hookup to customize values
			Object ret = HookupManager.getInstance().callHookup("com.other.Login.ExistingUserProfile", req, myUser);
			if (ret != null) {
				myUser = (UserProfile) ret;
			}
		}
		else {
			myUser = new UserProfile(bugManager.mContextId);
			myUser.init(loginId);
			
			// hookup for new user profile
			Object ret = HookupManager.getInstance().callHookup("com.other.Login.NewUserProfile", req, myUser);
			if (ret == null) {
			    try {
					bugManager.storeUser(myUser);
			    }
			    catch(Exception e) {
					ExceptionHandler.handleException(e);
			    }
			}
			else {
				myUser = (UserProfile) ret;
			}
		}

		myUser.updatePreferenceStrings(req);
		Vector myGroup = myUser.getGroups();

		// skinNo selects the skin, so "6" gives SKIN6; without it the skin is SKIN1.
		String skin = "SKIN1";

		if (globalProperties.getProperty("skinNo") != null) {
			skin = "SKIN" + (String)globalProperties.get("skinNo");
		}
		
		
		Hashtable h = new Hashtable();
		// h groups context ids by title, so contexts sharing a title stay together when titles are
		// walked in sorted order.
		for (Enumeration ctx = new SortedEnumeration(contexts.elements(), true); ctx.hasMoreElements(); ) {
			Integer ctxId = (Integer)ctx.nextElement();
			String title = ContextManager.getInstance().getContext(ctxId.intValue()).getTitleOrBugString();
			Vector v = (Vector) h.get(title);
			if (h.get(title) == null) v = new Vector();
			v.addElement(ctxId);
			h.put(title, v);
		}
		StringBuffer create = new StringBuffer();
		StringBuffer home = new StringBuffer();
		Vector remContext = new Vector();
		int keys = 0;
		for (Enumeration e = (new SortedEnumeration(h.keys(), false)); e.hasMoreElements(); ) {
			Vector v = (Vector) h.get((String)e.nextElement());
			for (int i = 0; i < v.size(); i++) {
				Integer ctxId = (Integer)v.elementAt(i);
				String dis = "";
				boolean canCreate = true;
				
				// request used to check the create rights in the other context
				Request tempRequest = new Request();
				tempRequest.mLongTerm.put("CONTEXT", "" + ctxId);
				BugManager context = BugManager.getInstance(ctxId);
                
				UserProfile otherProfile = context.getUserProfile(myUser.mLoginId);
               
				// Without an external list the vector is empty, so a context where the user has no
				// profile is always dropped. With a list, an allowed context gets a fresh, unsaved
				// profile for the checks.
				if (otherProfile == null) {
					// user doesn't exist in this context
					Vector authenticatedContexts = (Vector) req.mCurrent.get(Login.EXTERNAL_AUTHENTICATION_TRACKS);
					if (authenticatedContexts == null) {
						authenticatedContexts = new Vector();
					}
					
					boolean removeContext = true;
					if (authenticatedContexts != null &&
						(authenticatedContexts.contains(Login.EXTERNAL_AUTHENTICATION_ALL) ||
						authenticatedContexts.contains(ctxId))) {
						removeContext = false;
						otherProfile = new UserProfile(ctxId);
						otherProfile.init(myUser.mLoginId);
					}
					if (removeContext) {
						// drop this context from the user's track list
						remContext.addElement(ctxId);
						continue;
					}
				}
				Vector otherGroups = otherProfile.getGroups();

				// The current context is marked with " *" in the home list.
				if (ctxId.intValue() == contextId) {
					dis = " *";
				}
				keys++;
				Context ctx = ContextManager.getInstance().getContext(ctxId.intValue());
				String title = ctx.getTitleOrBugString();
				home.append("aI(\"text=<nobr>" + title + dis + ";url=<SUB URLADDWITHOUTCONTEXT>&page=com.other.MainMenu&CONTEXT=" + ctxId + ";\");");
				// Create entries are offered only for other contexts, only when
				// disableTrackCreateChoices is absent, and only when both the skin and the groups
				// allow creating.
				if (ctxId.intValue() != contextId && ContextManager.getGlobalProperties(0).get("disableTrackCreateChoices") == null) {
					if (!SkinManager.getInstance().canCreate(otherGroups, ctxId)) {
						canCreate = false;
					}

					if (canCreate && !Group.groupsCanCreateNewIssues(tempRequest, otherGroups)) {
						// can't create if this user does not have the CreateNewBug privilege
						canCreate = false;
					}
					
					if (canCreate) {
						title = ctx.getLanguageStringConverted("sCreateNewBug", req) + dis;
						create.append("aI(\"text=<nobr>" + title + "</nobr>;url=<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + ctxId + ";\");");
					}
				}
			}
		}
		
		// remove any tracks that the user does not exist in
		if (!remContext.isEmpty()) {
			// Removing from contexts also removes from login's availableContexts, which the later
			// sections here and later calls read.
			for (int i = 0; i < remContext.size(); i++) {
				contexts.removeElement(remContext.elementAt(i));
			}
		}
		
		Hashtable serverProperties = ContextManager.getGlobalProperties(0);
		if (serverProperties.get("stopMenuContextLists") == null) {
			req.mLongTerm.put("skin6Create", create.toString());
			req.mLongTerm.put("skin6HomeList", home.toString());
		
			// The track-list menu appears only when more than one context made it into the lists.
			if (keys > 1) {
				req.mLongTerm.put("SKIN6_TRACKLIST", "aI(\"align=center;text=<nobr><SUB sOtherTracks>;showmenu=TRACKLIST;\");");
			}
		}

		// When creating is not allowed here, the new-issue entries are blanked. MILONIC_CREATE
		// then uses the no-link variant only if another context offered a create entry.
		if (!SkinManager.getInstance().canCreate(myGroup, contextId) ||
		    !Group.groupsCanCreateNewIssues(req, myGroup)) {
			//cannot create here
			req.mLongTerm.put("M_NEWBUG", " ");
			req.mLongTerm.put("M_SEP_NEWBUG", " ");
			
			req.mLongTerm.put("MILONIC_NEWBUG", " ");
			req.mLongTerm.put("MILONIC_ACTIONS_URL", "url=javascript:void(0)");
			if (create.toString().equals("")) {
				req.mLongTerm.put("MILONIC_CREATE", " ");
			}
			else {
				req.mLongTerm.put("MILONIC_CREATE", "<SUB MILONIC_CREATE_NOLINK>");
			}
		}
		
		// Only users whose type is neither admin nor readonly get the bulk-update choice, and
		// their groups decide it.
		if ((!ADMINSTRING.equals(loc)) &&  (!READONLYSTRING.equals(loc))) {
			// user cannot do the current bulk update type
			if (Group.groupsNormalBulkUpdate(req, myGroup)) {
				req.mLongTerm.put("MILONIC_NORMALBULKUPDATE", "aI(\"text=<nobr><SUB sBulkUpdate></nobr>;url=<SUB URLADD>&page=com.other.BulkModifyBug;\");");
			}
			else {
				req.mLongTerm.put("M_BULKUPDATE", " ");
				req.mLongTerm.put("M_SEP_BULKUPDATE", " ");
			}
		}

		// show all tracks, including the current track as a tab
		StringBuffer sbContexts = new StringBuffer();
		// Tabs are built from the shortened contexts list, with the current context selected.
		for (Enumeration ent = new SortedEnumeration(contexts.elements(), true); ent.hasMoreElements(); ) {
			Integer ctxId = (Integer)ent.nextElement();
			sbContexts.append("<td width=5 class=subTabSpacer>&nbsp;</td>");
			String title = ContextManager.getInstance().getContext(ctxId.intValue()).getTitleOrBugString();
			if (ctxId.intValue() != contextId) {
				sbContexts.append("<td class=subTabUnselected");
			}
			else {
				sbContexts.append("<td class=subTabSelected");
			}
			sbContexts.append(" ><nobr><A HREF=\"<SUB URLADD>&page=com.other.SwitchContext&CONTEXT=" + ctxId + "\">" + title + "</A></nobr></td>");
		}
		

		req.mLongTerm.put("skin8TrackTabs", sbContexts.toString());

		
		StringBuffer sbOptions = new StringBuffer();
		Hashtable contextTitlesHash = new Hashtable();
		int total = 0;

		for (Enumeration ctx = new SortedEnumeration(contexts.elements(), true); ctx.hasMoreElements(); ) {
			Integer ctxId = (Integer)ctx.nextElement();
			String title = ContextManager.getInstance().getContext(ctxId.intValue()).getTitleOrBugString();
			Vector v = (Vector) contextTitlesHash.get(title);
			if (contextTitlesHash.get(title) == null) 
			{
			v = new Vector();
			}
			v.addElement(ctxId);
			contextTitlesHash.put(title, v);
			total++;
		}
		
		// output HTML to support Milonic context list
		StringBuffer contextMenuList = new StringBuffer("");

		// The same title grouping feeds the select options and the link list. The current context
		// gets " *" and an underline, the others none, stored under keys such as
		// CONTEXT3_DECORATION.
		for (Enumeration e = (new SortedEnumeration(contextTitlesHash.keys(), false)); e.hasMoreElements(); ) {
			String title = (String) e.nextElement();
			Vector v = (Vector) contextTitlesHash.get(title);
			for (int i = 0; i < v.size(); i++) {
				Integer ctxId = (Integer)v.elementAt(i);
				sbOptions.append("<option value=\"" + ctxId + "\">" + title);
				String style = "";

				if (ctxId.intValue() == contextId) {
					sbOptions.append(" *");				
					style += " text-decoration: underline;";
					
					req.mLongTerm.put("CONTEXT" + ctxId + "_DECORATION", style);

				}
				else {
					style += " text-decoration: none;";
					req.mLongTerm.put("CONTEXT" + ctxId + "_DECORATION", style);
				}
				
				contextMenuList.append("<a class=hidden " + "style='" + style + "'");
				contextMenuList.append(" href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.MainMenu&CONTEXT=" + ctxId + "'>" + title + "</a>");
			}
		}

		
		req.mLongTerm.put("contextOptions", sbOptions.toString());
		
		// total counts the shortened list; with one context or none, every context chooser is
		// given a single space.
		if (total <= 1) {
			req.mLongTerm.put("M_CONTEXT", " ");
			req.mLongTerm.put("SKIN2_CONTEXT", " ");
			req.mLongTerm.put("SKIN6_CONTEXT", " ");
			req.mLongTerm.put("SKIN7_CONTEXT", " ");
		}
		else {
			// more than one track: show the context list
			req.mLongTerm.remove("M_CONTEXT");
			req.mLongTerm.remove("SKIN2_CONTEXT");
			req.mLongTerm.remove("SKIN6_CONTEXT");
			req.mLongTerm.remove("SKIN7_CONTEXT");
			
			// contextStyle "links" or "linksNL" turns the choosers into inline links, with
			// "linksNL" breaking the line, and "custom" uses the sCustomContextStyle string; any
			// contextStyle blanks SKIN2_CONTEXT.
			if (serverProperties.get("contextStyle") != null) {
				req.mLongTerm.put("SKIN2_CONTEXT", " ");
				if (serverProperties.get("contextStyle").toString().startsWith("links")) {
					boolean newLine = "linksNL".equals(serverProperties.get("contextStyle").toString());
					
					// The SKIN7 value is taken before the closing cell and row tags are appended,
					// so only SKIN6 receives them.
					contextMenuList.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					req.mLongTerm.put("SKIN7_CONTEXT", "<table " + (newLine ? "" : "style='display: inline;'") + " cellspacing=0 cellpadding=0><tr><td style='padding: 8px 0px;'>" +
													   contextMenuList.toString() + "</td></tr></table>");
					contextMenuList.append("</td>");
					
					if (newLine) {
						contextMenuList.append("</tr><tr>");
					}
													   
					req.mLongTerm.put("SKIN6_CONTEXT", "<td style='padding: 8px 0px;'>" + contextMenuList.toString());
					req.mLongTerm.put("SKIN2_CONTEXT_CUSTOM", "<div><SUB sCustomContextStyle></div><xp>");
				}
				else if ("custom".equals(serverProperties.get("contextStyle"))) {

					req.mLongTerm.put("SKIN6_CONTEXT", "<SUB sCustomContextStyle>");
					req.mLongTerm.put("SKIN7_CONTEXT", "<SUB sCustomContextStyle>");
					req.mLongTerm.put("SKIN2_CONTEXT_CUSTOM", "<div><SUB sCustomContextStyle></div><xp>");
				}
			}
		}
		
		// SKIN2 shows labels beside the option menus; other skins put the label inside the select.
		if ("SKIN2".equals(skin)) {
			req.mLongTerm.put("OptionsSubmitButton", "<SUB SKIN2_OPTIONS_SUBMIT_BUTTON>"); 
			
			req.mLongTerm.put("mainMenuOptionsLabel", "<td class=formlabel><label for=mainMenuFunctionSelect><SUB sMainMenuOptions>:&nbsp;</label></td>");
			req.mLongTerm.put("viewBugOptionsLabel", "<td class=formlabel><label for=viewBugFunctionSelect><SUB sViewBugOptions>:&nbsp;</label></td>");
		}
		else {  
			req.mLongTerm.put("OptionsSubmitButton", "<SUB OPTIONS_SUBMIT_BUTTON>");
			
			// put label inside of select menu
			req.mLongTerm.put("mainMenuOptionsLabelInside", "<SUB sMainMenuOptions>:");
			req.mLongTerm.put("viewBugOptionsLabelInside", "<SUB sViewBugOptions>:");
		}
		
		// menu footer, header and footer for the skin
		req.mLongTerm.put("MENUFOOTER", "<SUB " + skin + "_MENUFOOTER>");
		req.mLongTerm.put("HEADER2", "<SUB " + skin + "_USERHEADER2>");
		req.mLongTerm.put("FOOTER2", "<SUB " + skin + "_USERFOOTER2>");
		
		
		// Admin and readonly types override the header and footer set just above; hostedSystem
		// hides the backup and shutdown links.
		if (ADMINSTRING.equals(loc)) {
			req.mLongTerm.put("ADMIN", "1");
			req.mLongTerm.put("HEADER2", "<SUB " + skin + "_ADMINHEADER2>");
			req.mLongTerm.put("FOOTER2", "<SUB " + skin + "_ADMINFOOTER2>");

			if (ContextManager.getGlobalProperties(0).get("hostedSystem") == null) {
               req.mLongTerm.put("ADMINBACKUPS", "<A HREF=\"<SUB URLADD>&page=com.other.AdminBackup\"><SUB sBackups></a><br>");
               req.mLongTerm.put("ADMINSHUTDOWN", "<A HREF=\"<SUB URLADD>&page=com.other.AdminShutdown\"><SUB sShutdown></a><br>");
               req.mLongTerm.put("SKIN6_ADMINBACKUPS", "aI(\"text=<nobr><SUB sBackups></nobr>;url=<SUB URLADD>&page=com.other.AdminBackup;\");");
               req.mLongTerm.put("SKIN6_ADMINSHUTDOWN", "aI(\"text=<nobr><SUB sShutdown></nobr>;url=<SUB URLADD>&page=com.other.AdminShutdown;\");");
			}
			
			req.mLongTerm.put("SetSystemDashboardLink", "<option value=\"editSystemDash\"><SUB sOptionEditSystemDash>");
		}
		else if (READONLYSTRING.equals(loc)) {
			req.mLongTerm.put("READONLY", "1");
			req.mLongTerm.put("HEADER2", "<SUB " + skin + "_READONLYHEADER2>");
			req.mLongTerm.put("FOOTER2", "<SUB " + skin + "_READONLYFOOTER2>");
		}
		
		// The context's extra CSS is wrapped as a style block; without it the key holds an empty
		// string.
		Hashtable add = config.getHashtable(ConfigInfo.ADDITIONAL_CSS);
		if (add.get("css") == null) {
			req.mLongTerm.put("ADDITIONAL_CSS", "");
		}
		else {
			req.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAsStyleBlock("" + add.get("css")));
		}
		
		// The profile's own test spec type wins; otherwise the hookup may supply one.
		if (myUser != null && myUser.mTestSpecType != null) {
			req.mLongTerm.put("TESTSPEC_TYPE", myUser.mTestSpecType);
		}
		else {
			String testSpec = (String) HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.getTestSpecType", req, null);
			if (testSpec != null) {
				req.mLongTerm.put("TESTSPEC_TYPE", testSpec);
			}
		}
		
		// set up the test spec menu
		HookupManager.getInstance().callHookup("selroria.fts.TestCaseManager.setupTestSpecMenu", req, null);
		
		// Any stored SetDefinition is removed before the default filter step fetches one through
		// MainMenu.getSetDefinition.
		req.mLongTerm.remove("SetDefinition");

		// store the security filters
		Vector secFilters = getSecFiltersForGroups(req, myGroup);
		
		req.mLongTerm.put("group", myGroup);
		// SECFILTER is stored only when every group has a filter; otherwise the key is left unset.
		if (!secFilters.isEmpty()) {
			req.mLongTerm.put("SECFILTER", secFilters);
		}

		// skin check hookup
		HookupManager.getInstance().callHookup("com.other.Login.skinCheck", req, skin);
		
		//apply any customization of the menu.
		try {
			SkinManager.getInstance().customizeMenu(req, myGroup);
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
		}
		
		

		// default filter
		if (myUser.mDefFilterId > 0) {
			// view the filter since this user has a default
			FilterStruct fs = null;
			// A stored default filter becomes the session's set definition. It hides closed issues
			// unless FilterBugs reports that the filter selects them, and its sort is used when
			// enabled.
			try {
				fs = bugManager.getFilter(myUser.mDefFilterId);
			}
			catch(NumberFormatException e) {
				ExceptionHandler.addMessage("Could not select filter: [" + myUser.mDefFilterId + "]");
			}
			if (fs != null) {
				fs.mHideClosed = true;
				if (FilterBugs.showsClosedBugs(fs, req)) {
					fs.mHideClosed = false;
				}
				
				SetDefinition set = MainMenu.getSetDefinition(req);
			   
				if (fs.mUseSorting) {
					set.mBugComparer = fs.getBugComparer();
				}
				set.mFilterStruct = fs;
			}
		}

		// nLongTerm holds this context's properties and is read here only for styleName, which
		// defaults to main.css.
		Hashtable nLongTerm = ContextManager.getGlobalProperties(contextId);

		verifyOptionalSettings(req);
		// An empty default tab from EditColumn hides the edit-profile menu even when
		// verifyOptionalSettings showed it.
		if (EditColumn.selectDefaultTab(req, myUser).length() == 0) {
			req.mLongTerm.put("M_NORMALEDITPROFILE", " ");
			req.mLongTerm.put("M_SEP_NORMALEDITPROFILE", " ");
			req.mLongTerm.put("SKIN6_M_NORMALEDITPROFILE", " ");
		}

		String stylename = "main.css";
		if (nLongTerm.get("styleName") != null) {
			stylename = (String) nLongTerm.get("styleName");
		}
		req.mLongTerm.put("styleName", stylename);

		// login reads userProfile back after the target page runs, to reset lockout counts.
		req.mLongTerm.put("userProfile", myUser);
		
		
		if (serverProperties.get("enableLanguageLinks") == null) {
			req.mLongTerm.put("sChangeLanguage", " ");
		}
		else {
			ChangeLanguage.buildLanguageLinks(req);
		}
		
		if ("1".equals(serverProperties.get("disableIMAGE"))) {
			req.mLongTerm.put("IMAGE", " ");
			req.mLongTerm.put("LOGINIMAGE", " ");
		}
		
		if ("1".equals(serverProperties.get("makeAccessible"))) {
			req.mLongTerm.put("sTrialHelp", " ");
			req.mLongTerm.put("sTrialHelpLink", " ");
			req.mLongTerm.put("sHelpLink", " ");
			req.mLongTerm.put("M_SEP_HELP", " ");
			req.mLongTerm.put("sHelp", " ");
			req.mLongTerm.put("MILONIC_HELP", " ");
		}
				
		MainMenu.getFilterMenu(req);
    }
    
    /*
     * Returns the security filters for the given groups.
     * If any group does not have a filter, then the list will be empty.
     */
    public static Vector getSecFiltersForGroups(Request req, Vector groups) {
    	// Group names become Group objects; a null result gives an empty list.
    	groups = Group.getGroupsFromGroupNames(req, groups);
    	
    	Vector securityFilters = new Vector();
    	
    	if (groups == null) {
    		return securityFilters;
    	}

		// a group without a filter makes the list empty
		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			// Null entries are skipped. With groups A (filter fa) and B (no filter), fa is added,
			// then B empties the list, so login stores no SECFILTER. Each kept filter is set to
			// show closed issues.
			Group group = (Group)e.nextElement();
			
			if (group == null) {
				continue;
			}
			FilterStruct securityFilter = group.getFilter();

			if (securityFilter == null) {
				securityFilters = new Vector();
				break;
			}
		
			securityFilter.mHideClosed = false;

			securityFilters.addElement(securityFilter);
		}
		
		return securityFilters;
    }

    
    /**
     * Enables and disables menu options as needed
     */

	public static void verifyOptionalSettings(Request req) {
		// Per-context switches come from the request's context properties, server-wide ones from
		// context 0. Most pairs either store a single space under a key or remove it, so calling
		// again after a setting changes flips those keys back.
		Hashtable longTerm = ContextManager.getGlobalProperties(req);
		Hashtable globalProp = ContextManager.getGlobalProperties(0);
		ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);

		// some fields are hidden if the version or area feature is disabled
		if (longTerm.get("disableVer") != null) {
			req.mLongTerm.put("NEWBUGVERSIONFIELDS", " ");
			req.mLongTerm.put("MODIFYBUGVERSIONFIELDS", " ");
			req.mLongTerm.put("VIEWBUGVERSIONFIELDS", " ");
			req.mLongTerm.put("COLUMNVERSIONCHECKS", " ");
			req.mLongTerm.put("FILTERVERSIONFIELDS", " ");
			req.mLongTerm.put("FILTERENVIRONMENTFIELD", " ");
		}
		else {
			req.mLongTerm.remove("NEWBUGVERSIONFIELDS");
			req.mLongTerm.remove("MODIFYBUGVERSIONFIELDS");
			req.mLongTerm.remove("VIEWBUGVERSIONFIELDS");
			req.mLongTerm.remove("COLUMNVERSIONCHECKS");
			req.mLongTerm.remove("FILTERVERSIONFIELDS");
			req.mLongTerm.remove("FILTERENVIRONMENTFIELD");
		}

		if (longTerm.get("disableArea") != null) {
			req.mLongTerm.put("NEWBUGAREAFIELD", " ");
			req.mLongTerm.put("MODIFYBUGAREAFIELD", " ");
			req.mLongTerm.put("VIEWBUGAREAFIELD", " ");
			req.mLongTerm.put("COLUMNAREACHECK", " ");
			req.mLongTerm.put("FILTERAREAFIELD", " ");
		}
		else {
			req.mLongTerm.remove("NEWBUGAREAFIELD");
			req.mLongTerm.remove("MODIFYBUGAREAFIELD");
			req.mLongTerm.remove("VIEWBUGAREAFIELD");
			req.mLongTerm.remove("COLUMNAREACHECK");
			req.mLongTerm.remove("FILTERAREAFIELD");
		}
		
		if (longTerm.get("disableNormalEditProfile") != null) {
			req.mLongTerm.put("M_NORMALEDITPROFILE", " ");
			req.mLongTerm.put("M_SEP_NORMALEDITPROFILE", " ");
			req.mLongTerm.put("SKIN6_M_NORMALEDITPROFILE", " ");

			if (req.mLongTerm.get("ADMIN") == null) {
				req.mLongTerm.put("sOptionMainMenuCustomizeLink", " ");
			}
		}
		else {
			req.mLongTerm.remove("M_NORMALEDITPROFILE");
			req.mLongTerm.remove("M_SEP_NORMALEDITPROFILE");
			req.mLongTerm.remove("SKIN6_M_NORMALEDITPROFILE");
			req.mLongTerm.remove("sOptionMainMenuCustomizeLink");
		}

		if (longTerm.get("enableReadOnlyEditProfile") != null) {
			req.mLongTerm.remove("M_READONLYEDITPROFILE");
			req.mLongTerm.remove("M_SEP_READONLYEDITPROFILE");
			req.mLongTerm.remove("SKIN6_M_READONLYEDITPROFILE");
		}
		else {
			req.mLongTerm.put("M_READONLYEDITPROFILE", " ");
			req.mLongTerm.put("M_SEP_READONLYEDITPROFILE", " ");
			req.mLongTerm.put("SKIN6_M_READONLYEDITPROFILE", " ");
		}
		
		if (globalProp.get("disableLogout") == null) {
			req.mLongTerm.remove("M_LOGOUT");
			req.mLongTerm.remove("M_SEP_LOGOUT");
			req.mLongTerm.remove("MILONIC_LOGOUT");
		}
		else {
			req.mLongTerm.put("M_LOGOUT", " ");
			req.mLongTerm.put("M_SEP_LOGOUT", " ");
			req.mLongTerm.put("MILONIC_LOGOUT", " ");
		}
		
		if (longTerm.get("disablepm") != null) {
			req.mLongTerm.put("NEWBUGPMFIELDS", " ");
			req.mLongTerm.put("MODIFYBUGPMFIELDS", " ");
			req.mLongTerm.put("VIEWBUGPMFIELDS", " ");
			req.mLongTerm.put("COLUMNPMCHECKS", " ");
			req.mLongTerm.put("FILTERBUGPMFIELDS", " ");
		}
		else {
			
			req.mLongTerm.remove("NEWBUGPMFIELDS");
			req.mLongTerm.remove("MODIFYBUGPMFIELDS");
			req.mLongTerm.remove("VIEWBUGPMFIELDS");
			req.mLongTerm.remove("COLUMNPMCHECKS");
			req.mLongTerm.remove("FILTERBUGPMFIELDS");
		}

		if (longTerm.get("enableFirstDesc") == null) {
			req.mLongTerm.put("VIEWBUGFIRSTDESCFIELD", " ");
		}
		else {
			req.mLongTerm.remove("VIEWBUGFIRSTDESCFIELD");			
		}
		
		if (longTerm.get("enableLastDesc") == null) {
			req.mLongTerm.put("VIEWBUGLASTDESCFIELD", " ");
		}
		else {
			req.mLongTerm.remove("VIEWBUGLASTDESCFIELD");
		}

		// These server switches only add keys; nothing here removes them once they are set in the
		// table.
		if (globalProp.get("disableDashboard") != null) {
			req.mLongTerm.put("MILONIC_HOME_URL", "url=<SUB URLADD>&page=com.other.MainMenu;");
			req.mLongTerm.put("DASHBOARDOPTIONS", " ");
			req.mLongTerm.put("SKIN6_M_DASHBOARD", " ");
			req.mLongTerm.put("M_SEP_DASHBOARD", " ");
			req.mLongTerm.put("M_DASHBOARD", " ");
		}

		if (globalProp.get("enableTrackHierarchy") == null) {
			// The two markers wrap a template section in an HTML comment.
			req.mLongTerm.put("TRIALHIERARCHYCOMMENTSTART", "<!--");
			req.mLongTerm.put("TRIALHIERARCHYCOMMENTEND", "-->");
		}
		
		if (globalProp.get("enableTabs") == null) {
			req.mLongTerm.put("TABSCOMMENTSTART", "<!--");
			req.mLongTerm.put("TABSCOMMENTEND", "-->");
		}
		
		if (globalProp.get("normalSystemMessage") == null) {
			req.mLongTerm.put("MILONIC_SYSTEMMESSAGE", " ");
		}
		else {
			req.mLongTerm.remove("MILONIC_SYSTEMMESSAGE");
		}

		// The mail-availability admin item appears only when loadUnavailable returns true.
		LanguageIdentifierAssignAlg availability = new LanguageIdentifierAssignAlg();  
		if (availability.loadUnavailable()) {
			req.mLongTerm.put("SKIN6_ADMINMAILUSERAVAILABILITY", "aI(\"text=<SUB sMailRule> User Availability;url=<SUB URLADD>&page=com.other.AdminMailUserAvailability;\");");
		}
		else {
			req.mLongTerm.remove("SKIN6_ADMINMAILUSERAVAILABILITY");
		}
	}

	/**
	 * Gets the user name that is the same as the user name passed in, ignoring
	 * case if necessary.
	 * @param loginId Contains user name from login page
	 * @param userListTable Contains hashtable of all users
	 * @return user name from internal user list if case-ignored matching
	 *        succeeds, null otherwise
	 */
	public static String getUserIgnoreCase(String loginId, Hashtable userListTable) {
		// An exact match wins. Otherwise the first key in Hashtable order whose lower case equals
		// the name's is returned, so "BOB" finds "Bob". If "bob" and "Bob" both exist, that
		// enumeration order decides which one "BOB" returns.
		if (userListTable.get(loginId) != null) {
			return loginId;
		}

		for (Enumeration en = userListTable.keys(); en.hasMoreElements();) {
			String str = ((String) en.nextElement()); 
			if (str.toLowerCase().equals(loginId.toLowerCase())) {
				return str;
			}
		}

		// user does not exist
		return null;
	}
	
	/**
	 * Shift all characters in the string by a specified adjustment.
	 */
	public static String shiftRememberCookie(Object itemObj, int adjust) {
		// ISO-8859-1 gives one byte per character and replaces characters outside it with "?".
		// Adding adjust wraps within the signed byte, so 0xFE plus 4 gives 0x02, and a later shift
		// of -4 restores it.
		String item = itemObj.toString();
		byte bytes[] = null;
		try {
			bytes = item.getBytes("ISO-8859-1");
		}
		catch (Exception e) {
			// Falls back to the platform charset only if ISO-8859-1 is unsupported.
			bytes = item.getBytes();
		}
		for (int c = 0; c < bytes.length; c++) {
			bytes[c] += adjust;
		}
		try {
			return new String(bytes, "ISO-8859-1");
		}
		catch (Exception e) {
			return new String(bytes);
		}
	}
	
	/**
	 * Filled lazily by the ternaries in callAuthenticate, so each Class is looked up once.
	 */
	static Class requestClass;
	static Class stringClass;
	static Class longRunningErrorClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * lookup can sit inside an expression.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
