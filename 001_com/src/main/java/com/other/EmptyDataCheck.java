/*
 * Prepares the confirmation page for wiping all data, available only to admins, with a stronger
 * warning when a database is in use.
 */
package com.other;

import java.util.Properties;

public class EmptyDataCheck implements Action
{
    public void process( Request request )
    {
	// Non-admins are sent to the error page before any warning is built.
	if(request.mLongTerm.get("ADMIN") == null)
	{
	    request.mCurrent.put("page","com.other.error");
	    request.mCurrent.put("errorMessage",  "<SUB sErrorNoPermission>");
	    return;
	}

	Properties pro = ContextManager.getGlobalProperties(0);
	String msg = "All data will be removed by this operation!  As a safety precaution, you may want to first create a backup.";
	// Any EnableDB value switches to the database warning.
	if (pro != null && pro.getProperty ("EnableDB") != null)
	{
	    msg = "Your system is currently using a database.  All data will be removed by this operation!  As a safety precaution, it may be a good idea to migrateBack the data to the file system and then create a backup?";
	}

	request.mCurrent.put("extraRemovalWarning", msg);
    }
}
