/*
 * Exercises the long-running mechanism in two requests. The first throws a LongRunningError
 * carrying a DelayedOkOperation. A later request whose mCurrent holds the results table under
 * LRT_TEST reports any exceptions and shows the response as the error page message.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public  class   LongRunningThreadTestPage implements Action, SecurityOverride
{
	public  void					process(Request request) 
	{
		int seconds = 30000;
		try
		{
			String s = request.getAttribute("waitTime");
			// A missing or non-numeric waitTime leaves the 30000 default in place.
			seconds = Integer.parseInt(s);
		}
		catch (Exception e)
		{
		}
		Hashtable table = (Hashtable) request.mCurrent.get("LRT_TEST");
		if (table != null)
		{
			Vector exceptions = LongRunningThread.getExceptions(table);
			if (exceptions != null)
			{
				LongRunningThread.handleExceptions(exceptions);
			}
			String s = (String)table.get(LongRunningThread.RESPONSE);
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", s);
			return;
		}
		else
		{
			DelayedOkOperation loro = new DelayedOkOperation("LRT_TEST", seconds);
			throw new LongRunningError(loro);
		}
	}
}
