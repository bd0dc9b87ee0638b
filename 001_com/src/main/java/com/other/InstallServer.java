/*
 * Handles the first setup form. It marks the session as a valid admin session, makes sure the work
 * directory exists and is writable, and copies default config files into it. The status and
 * priority files are copied only when missing, while both assignment files are always overwritten,
 * and an install.cfg marker holding InProgress is written. Port, work directory, SMTP server and
 * sender go into the SERVER section of ConfigInfo, the port is also set globally, and control
 * passes to the users page. Any failure returns to the install page with the exception message
 * shown as an error.
 */
package com.other;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Hashtable;

public class InstallServer implements Action, SecurityOverride
{
	// Process the action
	public void process(Request r)
	{
		// These session flags are set before any check, so they stay set even when the setup below
		// fails.
		r.mLongTerm.put("VALIDSESSION","1");
		r.mLongTerm.put("ADMIN","1");

		// stash information in ConfigInfo
		ConfigInfo ci = ContextManager.getConfigInfo(r);
		String workDir = ci.getWorkDir();
		String port = r.getAttribute("port");
		String smtpserver = r.getAttribute("smtpServer");
		String from = r.getAttribute("from");

		String str = null;

		try
		{
			File f = new File(workDir);
			if (!f.isDirectory())
			{
				if (!f.mkdir())
				{
					throw new Exception("Could not find directory \"" + f + "\" and could not create");
				}
			}

			if (!f.canWrite())
				throw new Exception("Cannot write to directory \"" + f + "\"");

			f = new File(workDir + "/status.cfg");
			File f2 = new File(workDir + "/pri.cfg");
			if (!f.exists())
			{
				Util.writeFile(ZipReader.getInstance("").readFile("bugs.orig/status.cfg"), workDir + "/status.cfg");
			}
			if (!f2.exists())
			{
				Util.writeFile(ZipReader.getInstance("").readFile("bugs.orig/pri.cfg"), workDir + "/pri.cfg");
			}
			Util.writeFile(ZipReader.getInstance("").readFile("bugs.orig/assignComplex.cfg"), workDir + "/assignComplex.cfg");
			Util.writeFile(ZipReader.getInstance("").readFile("bugs.orig/assignSimple.cfg"), workDir + "/assignSimple.cfg");
			Util.writeFile(new ByteArrayInputStream(new String("InProgress").getBytes()), workDir + "/install.cfg");

			java.util.Hashtable h = new java.util.Hashtable();
			h.put("BugTrack.port", port);
			h.put("BugTrack.bugdir", workDir);
			h.put("smtpserver", smtpserver);
			h.put("from", from);
			ci.updateHashtable(ConfigInfo.SERVER, h);

			BugTrack.setGlobalProperty("BugTrack.port", port);
			r.mCurrent.put("page", "com.other.InstallUsers");
			HttpHandler.getInstance().processChain(r);

			return ;

		}
		catch (Exception e)
		{
			r.mCurrent.put("ERROR", "<b>ERROR :" + e.getMessage() + "</b><BR>");
			r.mCurrent.put("page", "com.other.Install");

			ExceptionHandler.handleException(e);
			return;
		}
	}
}
