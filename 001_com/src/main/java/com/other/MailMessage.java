/*
 * Holds one outgoing mail's addresses, subject, text, and optional primary and alternate content
 * with their types. The constructor sets only the context id, and -1 or null mark unset values.
 */
package com.other;

public  class   MailMessage 
{
	public  int         mContextId =                -1;
	public  long		mBugId =					-1;
	public  long		mEntryDate =				-1;
	public  String		mId =		  				null;
	public  String		mTo;
	public  String		mCC;
	public  String		mBCC;
	public  String		mFrom;
	public  String		mSubject;
	public  String		mMessageText;
	public  Object		mContent =                  null;
	public  String		mContentType =              null;
	public  Object		mAlternateContent =         null;
	public  String		mAlternateContentType =     null;


	public  MailMessage(int contextId)
	{
		mContextId = contextId;
	}
}
