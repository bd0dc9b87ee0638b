package com.other;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Log of the pages requested, one file per context (logs/access<context>.log), written only while
 * the context's "enablePageAccessLogging" property is set, like the SOAP log.
 */
public class PageAccessLogger
{
	public static void logAccess(Request request, String page)
	{
		int contextId = ContextManager.getContextId(request);
		if (ContextManager.getGlobalProperties(contextId).get("enablePageAccessLogging") == null)
		{
			return;
		}
		// This is null before login, and the line then has an empty login field.
		String login = (String)request.mLongTerm.get("login");
		String fileName = "logs/access" + contextId + ".log";
		// One lock serves all contexts, so lines from concurrent requests do not interleave and
		// shrinking never runs during a write.
		synchronized (PageAccessLogger.class)
		{
			try
			{
				SoapLogger.getLogDirectory();
				PrintWriter writer = new PrintWriter(new FileOutputStream(fileName, true));
				writer.write("[" + new Date() + "]" + " - " + request.getAttribute("IPADDRESS") + " - "
					+ (login == null ? "" : login) + " - " + page + "\n");
				writer.close();

				ExceptionHandler.shrinkLogFile(fileName);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
}
