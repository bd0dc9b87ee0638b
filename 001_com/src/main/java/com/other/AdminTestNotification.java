/*
 * Serves an admin-only page that loads every global property into the request's current map so the
 * notification settings form shows the stored values, and it can send a test email. Any exception
 * is logged and replaced by a generic error message.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;

public class AdminTestNotification
	implements Action
{
	public void process(Request req)
	{
		try
		{
			// if non admin user hits this screen then return immediately
			if (req.mLongTerm.get("ADMIN")==null)
			{
				req.mCurrent.put("page","com.other.error");
				req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
				return;
			}

			AdminMenu.buildBreadcrumbs(req);

			Properties systemProperties = ContextManager.getGlobalProperties(req);

			Enumeration allProps = systemProperties.propertyNames();
			while(allProps.hasMoreElements())
			{
				String pname = (String)allProps.nextElement();
				String pvalue = (String)systemProperties.getProperty(pname);
				req.mCurrent.put(pname,pvalue);
			}

			// These two settings count as on whenever the property exists, whatever its value, and
			// they set CHECKED for their checkboxes.
			if (systemProperties.get("secureNotification") != null)
			{
				req.mCurrent.put("secureNotificationChecked", "CHECKED");
			}

			if (systemProperties.get("secureNotificationLinks") != null)
			{
				req.mCurrent.put("secureNotificationLinksChecked","CHECKED");
			}

			// A test mail is sent only when the test button was pressed and testEmail is
			// non-empty, and its body is empty.
			Object test = req.mCurrent.get("testButton");
			if (test!=null)
			{
				test=req.mCurrent.get("testEmail");
				if (test!=null && test.toString().length()>0)
				{
					MailMessage msg = new MailMessage(ContextManager.getContextId(req));
					msg.mTo = test.toString();
					msg.mSubject = "Testing Email Notification";
					msg.mMessageText="";
					MailManager.sendMail(msg);
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
			req.mCurrent.put("errorMessage","<SUB sErrorEditingProperties>");
		}
	}
}
