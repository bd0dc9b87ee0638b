package com.other;

/**
 * This action places the HostURL in the request's current values.
 *
 */

public class HostUrlAction  implements Action
{
	/**
	 * @see com.other.Action#process(Request)
	 */
	public void process(Request request)
	{
		// Sets HostURL for later substitutions on this request.
		request.mCurrent.put("HostURL", MailManager.getHostUrl());
	}

}
