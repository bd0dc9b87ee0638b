/*
 * Finishes the install wizard: while the server is in install mode, it adds up to nine users
 * collected by the earlier steps and writes the chosen template's server.cfg into the server
 * configuration. It then rebuilds the context, module and manager state, leaves install mode and
 * forwards to the logout page. The server properties are saved twice: first without the default
 * page entry, and again with it once install mode is off.
 */
package com.other;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public class FitInstallFinal implements SecurityOverride, Action {
	public void process(Request req) {
		// Outside install mode nothing is changed, and the request is only passed on to the logout
		// page.
		if (!BugTrack.mInstallMode) {
			req.mCurrent.put("page", "com.other.Logout");
			HttpHandler.getInstance().processChain(req);
			return;
		}

		ConfigInfo c = ContextManager.getConfigInfo(0);		
		BugManager mngr = ContextManager.getBugManager(0);
		
		Hashtable h = c.getHashtable(ConfigInfo.USERS);
		for (int i = 1; i < 10; i++) {
			String key = req.getAttribute("key" + i);
			String password = req.getAttribute("password" + i);
			String userType = req.getAttribute("userType" + i);
			// Row 1 is always made an administrator, whatever type was submitted for it.
			if (i == 1) {
				userType = "admin";
			}

			String usertag = req.getAttribute("usertag" + i);
			String emailAddress = req.getAttribute("emailAddress" + i);

			// Rows with an empty user name are skipped, so blank rows in the form add no user.
			if (key.length() > 0) {
				new AdminUsers().addUser(req, h, key, password, usertag,
						emailAddress, userType, new String[] {Group.MASTERGROUP}, null, mngr);
			}
		}
		
		Properties p = new Properties();
		try {
			// A failing template read is only reported, so the properties stay empty and the
			// install carries on.
			p.load(ZipReader.getPrivateZipReader("templates/" + req.getAttribute("installTemplate")).readFile("server.cfg"));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		p.put("Context0TemplateFile", req.getAttribute("installTemplate"));
		if (req.mLongTerm.get("activeModules") != null) {
			p.put("ActiveModules", (String)req.mLongTerm.get("activeModules"));
		}
		
		p.remove("com.other.HttpHandler.default");
		try {
			c.updateHashtable(ConfigInfo.SERVER, p);
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}

		ContextManager.getInstance().setGlobalProperties();
		ContextManager.getInstance().reset();
		BugManager.reset();
		ConfigInfo.reset();
		
		BugTrack.initializeModules();

		Context context = ContextManager.getInstance().getContext(0);

		context.mContextId = 0;
		context.mContextTemplate = req.getAttribute("installTemplate");

		if (context.mContextTemplate != null && context.mContextTemplate.length() > 0) {
			try {
				context.mZipReader = ZipReader.getPrivateZipReader("templates/" + context.mContextTemplate);
				ZipReader.getInstance().addJar("templates/" + context.mContextTemplate);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				// If the template cannot be opened, the context is initialized without a template
				// or zip reader.
				context.mContextTemplate = null;
				context.mZipReader = null;
			}
		}

		context.init();
		ContextManager.getInstance().setGlobalProperties();

		BugTrack.mInstallMode = false;

		String defaultPage = ServerConstants.DEFAULTPAGE;
		HttpHandler.getInstance();
    HttpHandler.mDefault = defaultPage;
		p.put("com.other.HttpHandler.default", defaultPage);
		try {
			c.updateHashtable(ConfigInfo.SERVER, p);
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
		}
		
		ContextManager.getInstance().setGlobalProperties();

    req.mCurrent.put("page", "com.other.Logout");
		HttpHandler.getInstance().processChain(req);
		
	}
}
