package com.other;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PASSIT stop dates: a login with a stop date (BugManager.mStopDateStore) sees every item as it was
 * on that date. This class prints the state of a login's stop date and builds the items as of it.
 */
public class PassitPrintManager
{
	private static PassitPrintManager mInstance = null;

	public static synchronized PassitPrintManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new PassitPrintManager();
		}
		return mInstance;
	}

	/**
	 * Prints the stop date of the request's login and the size of its stored item list in each
	 * context to the server log.
	 */
	public void printData(Request request)
	{
		String login = (String)request.mLongTerm.get("login");
		// The store is keyed by login. A login without a stop date prints "none".
		Date stopDate = (Date)BugManager.mStopDateStore.get(login);
		StringBuffer sb = new StringBuffer("PASSIT data for " + login + ": stop date "
			+ (stopDate == null ? "none" : formatDate(stopDate)));
		Enumeration e = ContextManager.getContextList();
		while (e.hasMoreElements())
		{
			Integer contextId = (Integer)e.nextElement();
			// Every context is listed, including those where the login has no stored items ("no").
			Hashtable tempBugs = (Hashtable)ContextManager.getBugManager(contextId.intValue()).mTempBugTableStore.get(login);
			sb.append(", context " + contextId + ": " + (tempBugs == null ? "no" : "" + tempBugs.size()) + " stored items");
		}
		ExceptionHandler.addMessage(sb.toString());
	}

	/**
	 * The item as it was on the stop date: its history entries up to that date, applied in order to
	 * a copy without history. The loaded item is returned unchanged if it cannot be copied.
	 */
	public static BugStruct applyStopDate(Date stopDate, BugStruct bug)
	{
		// Without history the item is returned as it is, not copied.
		if (bug == null || bug.mBugHistory == null)
		{
			return bug;
		}
		try
		{
			// The copy starts without history; the entries up to the stop date are added back one
			// by one.
			BugStruct result = (BugStruct)bug.cloneNoHistory();
			for (int i = 0; i < bug.mBugHistory.size(); i++)
			{
				BugEntry entry = (BugEntry)bug.mBugHistory.elementAt(i);
				// The copy stops at the first entry dated after the stop date, so any later entry
				// is left out even if it is dated earlier. Entries without a date are kept.
				if (entry.mWhen != null && entry.mWhen.after(stopDate))
				{
					break;
				}
				result.addBugEntry(entry);
			}
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			ExceptionHandler.handleException(e);
			return bug;
		}
	}

	public static String formatDate(Date date)
	{
		// The output follows the JVM's default locale.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}
}
