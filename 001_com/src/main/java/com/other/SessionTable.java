/*
 * Keeps each live session's long-term table in a static map keyed by session id, plus a map of
 * logged-out ids that are never stored again. getSession takes the id from the request attribute
 * or, when session cookies are enabled, from the sessionId cookie. It reuses a known session or
 * mints a random id, and putSession stamps ACCESSTIME and stores the table. setInAllSessions and
 * removeInAllSessions reach into each session's per-project table under "longTermTable". The
 * static methods call getInstance first because the constructor creates both maps.
 */
package com.other;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class SessionTable
{

	/**
	 * Maps a session id to that session's long-term Hashtable.
	 */
	public static Hashtable mSessionTable;
	private static Random random;
	private static SessionTable instance = null;

	/**
	 * Holds logged-out session ids; putSession refuses to store these again.
	 */
	public static Hashtable mOldSessions;

	private SessionTable()
	{
		mSessionTable = new Hashtable();
		mOldSessions = new Hashtable();
		this.random = new SecureRandom();
	}

	/**
	 * For the skinNo key, this also rebuilds the menu footer and header substitutions for that
	 * skin; for example, "2" gives SKIN2_MENUFOOTER. The admin header wins over the read-only one.
	 */
	private static void putSessionValue(Hashtable table, String key, String value, int uniqueProjectId)
	{
		table.put(key, value);
		// If skin has been changed through longterm tables, need to adjust menu
		// appropriately
		if ("skinNo".equals(key))
		{
			String mydir = "SKIN1";
			if (value != null)
			{
				mydir = "SKIN" + value;
			}
			table.put("MENUFOOTER", "<SUB " + mydir + "_MENUFOOTER>");
			table.put("HEADER2", "<SUB " + mydir + "_USERHEADER2>");
			if ((table.get("ADMIN") != null && table.get("ADMIN").equals("1")))
			{
				table.put("HEADER2", "<SUB " + mydir + "_ADMINHEADER2>");
			} else if ((table.get("READONLY") != null && table.get("READONLY").equals("1")))
			{
				table.put("HEADER2", "<SUB " + mydir + "_READONLYHEADER2>");
			}

			HookupManager.getInstance().callHookup("com.other.SessionTable.customizeMenu",
										new Request(null, table), mydir);
		}
	}

	public static void setInAllSessions(String key, String value, int uniqueProjectId)
	{
		setInAllSessions(key, value, uniqueProjectId, false);
	}

	/**
	 * When projectOnly is set, sessions that have ADMIN set are skipped; the other sessions are
	 * still updated.
	 */
	public static void setInAllSessions(String key, String value, int uniqueProjectId, boolean projectOnly)
	{
		getInstance();
		Enumeration keys = mSessionTable.elements();
		while (keys.hasMoreElements())
		{
			try
			{
				Hashtable longTerm = (Hashtable) keys.nextElement();
				Hashtable table = getLongTermTable(longTerm, uniqueProjectId);
				// The ADMIN flag is read from the session's top-level table, not from the
				// per-project table.
				if (projectOnly && longTerm.get("ADMIN") != null)
				{
					// Skip this session and go on with the rest.
					continue;
				}
				if (table == null)
				{
					continue;
				}
				putSessionValue(table, key, value, uniqueProjectId);
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	}

	private static Hashtable getLongTermTable(Hashtable longTerm, int uniqueProjectId)
	{
		// Returns null when the session has no per-project tables, and callers skip such sessions.
		if (longTerm == null || longTerm.get("longTermTable") == null)
		{
			return null;
		}
		return (Hashtable) ((Hashtable) longTerm.get("longTermTable")).get(new Integer(uniqueProjectId));
	}

	public void cleanOldSessions(long maxAge)
	{
		long nowTime = System.currentTimeMillis();
		Enumeration sessions = mSessionTable.keys();
		while (sessions.hasMoreElements())
		{
			try
			{
				String sessionId = (String) sessions.nextElement();
				// A session without ACCESSTIME throws here; the exception is handled and that
				// session is kept.
				long sessionTime = ((Date) ((Hashtable) mSessionTable.get(sessionId)).get("ACCESSTIME")).getTime();
				// With a maxAge of 3600000, for example, sessions idle for more than an hour are
				// removed.
				if ((nowTime - sessionTime) > (maxAge))
				{
					mSessionTable.remove(sessionId);
				}
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	}

	public static void removeInAllSessions(String key, int uniqueProjectId)
	{
		getInstance();
		Enumeration keys = mSessionTable.elements();
		while (keys.hasMoreElements())
		{
			try
			{
				Hashtable longTerm = (Hashtable) keys.nextElement();
				Hashtable table = getLongTermTable(longTerm, uniqueProjectId);
				if (table != null)
				{
					table.remove(key);
				}
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	}

	public static SessionTable getInstance()
	{
		if (instance == null)
		{
			instance = new SessionTable();
		}
		return instance;
	}

	public static void getSession(Request req)
	{
		getInstance();
		String sessionId = req.getAttribute("sessionId");
		if (ContextManager.getGlobalProperties(0).get("enableSessionCookies") != null)
		{
			sessionId = (String) req.mCookies.get("sessionId");
			if (sessionId == null)
			{
				sessionId = "";
			}
		}
		// An empty id, or an unknown one below, gets a fresh random id from SecureRandom and an
		// empty long-term table.
		if (sessionId.length() <= 0)
		{
			req.mSessionId = Long.toString(instance.random.nextLong());
		} else
		{
			req.mSessionId = sessionId;
			req.mLongTerm = (Hashtable) mSessionTable.get(req.mSessionId);
			if (req.mLongTerm == null)
			{
				req.mSessionId = Long.toString(instance.random.nextLong());
			}
		}
		if (req.mLongTerm == null)
		{
			req.mLongTerm = new Hashtable();
		}
		putSession(req);
	}

	public static void putSession(Request req)
	{
		getInstance();
		if (req.mSessionId != null && req.mSessionId.length() < 2)
		{
		}
		req.mLongTerm.put("ACCESSTIME", new Date());

		// A logged-out id is not stored again, so its table lives only on this request.
		if (mOldSessions.get(req.mSessionId) == null)
		{
			mSessionTable.put(req.mSessionId, req.mLongTerm);
		}
	}

	public static void logout(Request request)
	{
		getInstance();
		// get session variables
		String sessionLogin = (String) request.mLongTerm.remove("login");
		// put this session in the global
		mSessionTable.remove(request.mSessionId);
		// Recording the id here is what lets putSession refuse it later.
		mOldSessions.put(request.mSessionId, Boolean.TRUE);
		// look through all the sessions, removing anything with the same login
		Enumeration keys = mSessionTable.keys();
		while (keys.hasMoreElements())
		{
			try
			{
				String key = (String) keys.nextElement();
				Object value = ((Hashtable) mSessionTable.get(key)).get("login");
				// Every other session logged in with the same login is removed and marked as old
				// too.
				if (sessionLogin.equals(value))
				{
					mSessionTable.remove(key);
					mOldSessions.put(key, Boolean.TRUE);
				}
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
}
