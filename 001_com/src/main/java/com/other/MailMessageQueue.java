package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to build up a Vector of MessageData elements and allow them to be processed in batches.
 * The actual queue has a unique id, and there can be more than one per Java process
 */

public class MailMessageQueue
{
	private Vector					messages = new Vector();
	private static Hashtable		instances = new Hashtable();
	private int						queueId = -1;

	private MailMessageQueue(int id)
	{
		queueId = id;
	}


	/**
	 * One queue per id, created on first request and kept for the life of the process.
	 */
	public static MailMessageQueue getInstance(int id)
	{
		Integer iid = new Integer(id);
		if (instances.get(iid) == null)
		{
			MailMessageQueue mmq = new MailMessageQueue(id);
			instances.put(iid, mmq);
		}
		return (MailMessageQueue) instances.get(iid);
	}




	public synchronized void addMessage(MessageData message)
	{
		messages.addElement(message);
	}



	/**
	 * Copies and empties the queue under one lock, so no message is returned twice. Returns null,
	 * not an empty Vector, when nothing waits.
	 */
	public synchronized Vector process()
	{
		if (messages.size() > 0)
		{
			Vector v = new Vector();
			for (int z = 0; z < messages.size(); z++)
			{
				v.addElement(messages.elementAt(z));
			}
			messages.removeAllElements();
			return v;
		}
		return null;
	}
}
