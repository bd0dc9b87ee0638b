/*
 * Loads menuconfig.cfg into a static table and uses it to hide menu entries and block item
 * creation. getInstance calls init on every call, and init reloads the file only when its
 * modification time is newer than the last successful load. customizeMenu takes the first key that
 * has an entry and puts a single space under each comma-separated name in the session table.
 * canCreate checks the ALL entry, then each key, for CREATE followed by the project id.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SkinManager
{

	private static SkinManager instance = null;

	/**
	 * When this is null or empty, customizeMenu does nothing and canCreate allows everything.
	 */
	public static Hashtable mAlternateMenuConfiguration = null;
	public final static String ALL = "ALL";
	public final static String CREATE = "CREATE";
	private static long lastLoadTime = 0;

	public SkinManager()
	{
		init();
	}

	public static SkinManager getInstance()
	{
		if (instance == null)
		{
			instance = new SkinManager();
		}
		instance.init();
		return instance;
	}

	public void customizeMenu(Request req, Vector keys) throws Exception
	{
		customizeMenu(req.mLongTerm, keys);
	}

	public void customizeMenu(Hashtable longT, Vector keys) throws Exception
	{
		if (mAlternateMenuConfiguration == null || mAlternateMenuConfiguration.isEmpty())
		{
			return;
		}
		Vector alternateMenuStrings = new Vector();
		for (int i = 0; i < keys.size(); i++)
		{
			String temp = (String) mAlternateMenuConfiguration.get(keys.elementAt(i));
			if (temp != null)
			{
				alternateMenuStrings.addElement(temp);
				// Only the first matching key is used, so the order of keys sets priority.
				break;
			}
		}
		if (alternateMenuStrings.isEmpty())
		{
			return;
		}
		Hashtable phaseKeys = new Hashtable();
		for (int i = 0; i < alternateMenuStrings.size(); i++)
		{
			String alternateMenuList = (String) alternateMenuStrings.elementAt(i);
			StringTokenizer st = new StringTokenizer(alternateMenuList, ",");
			while (st.hasMoreTokens())
			{
				longT.put(st.nextToken(), " ");
			}
		}
		return;
	}

	public boolean menuStringContains(String menuString, String searchString)
	{
		// For "CREATE3,CREATE7", CREATE3 matches by the comma test and CREATE7 matches by
		// endsWith.
		return (menuString.equals(searchString) || menuString.indexOf(searchString + ",") >= 0 || menuString.endsWith(searchString));
	}

	public boolean canCreate(Vector keys, int uniqueProjectId)
	{
		if (mAlternateMenuConfiguration == null || mAlternateMenuConfiguration.isEmpty())
		{
			return true;
		}
		String temp = (String) mAlternateMenuConfiguration.get(ALL);
		if (temp != null && menuStringContains(temp, CREATE + uniqueProjectId))
		{
			return false;
		}
		for (int i = 0; i < keys.size(); i++)
		{
			temp = (String) mAlternateMenuConfiguration.get(keys.elementAt(i));
			if (temp != null && menuStringContains(temp, CREATE + uniqueProjectId))
			{
				return false;
			}
		}
		return true;
	}

	public static Hashtable loadConfigFileIfModified(String configFilename, long lastLoad)
	{
		File f = new File(configFilename);
		// Returns null when the file is missing, unchanged, unopenable or fails to parse; init
		// then keeps the previous table.
		if (f.exists() && f.lastModified() > lastLoad)
		{
			BufferedReader br = null;
			boolean opened = false;
			try
			{
				br = ConfigInfo.getProperBufferedReader(new FileInputStream(f));
				opened = true;
			} catch (Exception e)
			{
				// not found
			}
			if (opened)
			{
				try
				{
					Hashtable configuration = ConfigInfo.decodeCfgInfo(br, new Hashtable());
					br.close();
					return configuration;
				} catch (Exception e)
				{
					ExceptionHandler.appendMessage("Error loading config file " + configFilename + ":\n");
					ExceptionHandler.handleException(e);
				}
			}
		}
		return null;
	}

	public void init()
	{
		long time = System.currentTimeMillis();
		Hashtable temp = loadConfigFileIfModified("menuconfig.cfg", lastLoadTime);
		if (temp != null)
		{
			mAlternateMenuConfiguration = temp;
			// The time recorded is from before the read, so a change made during loading still
			// triggers a reload.
			lastLoadTime = time;
		}
	}
}
