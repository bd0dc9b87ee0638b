package com.other;

/**
 * One viewer or editor of a bug as AjaxWhoWhatUpdate tracks them: keyed by the
 * random id of the browser window, with the login, the time of the last access
 * and the kind of access (1 = editing).
 */
public class EditEntry
{
	/**
	 * The window's random id, so one login in two windows makes two entries.
	 */
	public String key;
	public String mLogin;
	public long lastAccess;
	public int mType;

	public EditEntry(String randId, String login, long time, int type)
	{
		key = randId;
		mLogin = login;
		lastAccess = time;
		mType = type;
	}
}
