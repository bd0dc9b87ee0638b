/*
 * Runs a slow operation on its own thread and collects the outcome in a synchronized table.
 * Subclasses implement executeOperation and call setResponse, while run records any thrown
 * Exception and then publishes the exception list. Readers poll getResponse, which stays null
 * until something is stored, then pass the table to getExceptions and handleExceptions.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * base class for http requests that require a long time to process,
 * and need to be sent to a new thread.
 */
public abstract class LongRunningThread implements Runnable
{
	public static final String			RESPONSE =		"RESPONSE";
	public static final String			EXCEPTION =		"EXCEPTION";
	
	private Hashtable					responses = null;
	private Vector						exceptions = null;
	public String						mId = null;


	public LongRunningThread(String id)
	{
		mId = id;
	}

	
	protected abstract void				executeOperation() throws Exception;


	public void							run()
	{
		// Only Exception is caught; an Error thrown here skips the publishing step below.
		try { executeOperation(); } catch (Exception e)  { setException(e); }
		populateResponseWithExceptions();
	}

	public synchronized void			setResponse(Object o)
	{
		if (responses == null)
		{
			responses = new Hashtable();
		}
		responses.put(RESPONSE, o);
	}


	public synchronized void			setException(Exception e)
	{
		if (exceptions == null)
		{
			exceptions = new Vector();
		}
		exceptions.addElement(e);
	}

	
	/**
	 * Leaves responses non-null, so once run completes, getResponse returns a table even if no
	 * response was ever set.
	 */
	public synchronized void			populateResponseWithExceptions()
	{
		if (responses == null)
		{
			responses = new Hashtable();
		}
		if (exceptions != null)
		{
			responses.put(EXCEPTION, exceptions);
		}
	}

	
	public synchronized Hashtable		getResponse()
	{
		if (responses == null)
		{
			return null;
		}
		return responses;
	}
	

	public static Vector				getExceptions(Hashtable responses)
	{
		if (responses == null)
		{
			return null;
		}
		return (Vector) responses.get(LongRunningThread.EXCEPTION);
	}
	
	
	public static void					handleExceptions(Vector v)
	{
		if (v != null)
		{
			Enumeration e = v.elements();
			while (e.hasMoreElements())
			{
				ExceptionHandler.handleException((Exception) e.nextElement());
			}
		}
	}
}
