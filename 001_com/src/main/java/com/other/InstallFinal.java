/*
 * Finishes setup by deleting the install.cfg marker, building a link from the local host address,
 * the configured port and a time-based query value, bolding step six and turning on idle-loop
 * counting.
 */
package com.other;

import java.io.File;
import java.net.InetAddress;

public class InstallFinal implements Action
{
	// Process the action
	public void process(Request r)
	{
		File i = new File("install.cfg");
		try
		{
			i.delete();
		}
		catch (Exception e)
		{
		}
		try
		{
			InetAddress ia = InetAddress.getLocalHost();
			String s = ContextManager.getGlobalProperties(0).getProperty("BugTrack.port");
			s += "?rand=" + System.currentTimeMillis();
			r.mCurrent.put("ClickHereLink", "http://" + ia.getHostAddress() + ":" + s);
		}
		catch (Exception e)
		{
			// Any exception while building the link falls back to this placeholder.
			r.mCurrent.put("ClickHereLink", "<SUB URL>");
		}
		r.mCurrent.put("STEP6", "<b>");
		r.mCurrent.put("STEP6END", "</b>");
		ClientThread.setCountIdleLoops(true);
	}
}
