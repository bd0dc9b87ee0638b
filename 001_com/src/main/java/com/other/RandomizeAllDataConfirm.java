/*
 * Admin-only action that, when the request carries ok, rewrites every bug's history times to
 * random past times and stores each bug. Without ok, it hands the request to the data-import admin
 * page. Non-admins get the error page.
 */
package com.other;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

public class RandomizeAllDataConfirm implements Action
{
	public void process(Request request)
	{
		if (request.mLongTerm.get("ADMIN") == null)
		{
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		BugManager bugManager = ContextManager.getBugManager(request);

		if (request.mCurrent.get("ok") != null)
		{
			//iterate all bugs, and give random dates based on known date fields
			try
			{
				Thread.sleep(1);
				Random random = new Random();
				random.setSeed(System.currentTimeMillis());

				Enumeration le = bugManager.getBugList().keys();
				while (le.hasMoreElements())
				{
					long id = ((Long) le.nextElement()).longValue();
					BugStruct b = bugManager.loadBug(id);

					// History is walked in order, and mDateLastModified carries the previous
					// entry's new time, so each later entry is placed after the one before it.
					for (int iBH = 0; iBH < b.mBugHistory.size(); iBH++)
					{
						BugEntry be = (BugEntry) b.mBugHistory.get(iBH);
						Calendar newDate = Calendar.getInstance();
						Date timeToSet;
						if (iBH > 0)
						{
							// later history entries follow the previous one, but never pass the current time
							newDate.setTime(b.mDateLastModified);
							// Example: 2 days, 5 hours and 30 minutes after the previous entry. A
							// result later than now is capped at now.
							int days = random.nextInt(3);
							int hours = random.nextInt(24);
							int minutes = random.nextInt(60);

							newDate.add(Calendar.DAY_OF_YEAR, days);
							newDate.add(Calendar.HOUR, hours);
							newDate.add(Calendar.MINUTE, minutes);

							Date now = new Date();

							if (newDate.getTime().before(now))
							{
								timeToSet = newDate.getTime();
							}
							else
							{
								timeToSet = now;
							}

							be.mWhen = timeToSet;
						}
						else
						{
							// the first entry is moved to a random point in the past
							int days = random.nextInt(90) * -1;
							// The first entry lands up to 89 days, 4 hours and 59 minutes before
							// now, and it also sets the bug's entered date.
							int hours = random.nextInt(5) * -1;
							int minutes = random.nextInt(60) * -1;
							newDate.add(Calendar.DAY_OF_YEAR, days);
							newDate.add(Calendar.HOUR, hours);
							newDate.add(Calendar.MINUTE, minutes);
							timeToSet = newDate.getTime();
							be.mWhen = timeToSet;

							b.mDateEntered = be.mWhen;
						}
						// Once the loop ends, the last entry's time is the bug's last-modified
						// date.
						b.mDateLastModified = be.mWhen;
					}//end bug history loop

					bugManager.storeBug(b);
				}

				request.mCurrent.put("page", "com.other.info");
				request.mCurrent.put("infoMessage", "done");
			}
			catch (Exception e)
			{
				// On failure the exception is reported, and this method sets no page.
				ExceptionHandler.handleException(e);
			}

			return;
		}
		else
		{
			request.mCurrent.put("page", "com.other.AdminDataImport");
			HttpHandler.getInstance().processChain(request);
			return;
		}
	}
}
