package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue of responses waiting to be written to their connections. The HttpWorker threads that write
 * them are started here when a response is queued, and end when they find the queue empty.
 */
public class RequestQueue
{
	// at most this many workers write responses at the same time
	public static int MAXWORKERS = 10;

	private static RequestQueue mInstance = null;

	private Vector mQueue = new Vector();
	// key=worker id, value=the running HttpWorker
	private Hashtable mWorkers = new Hashtable();
	private int mNextWorkerId = 0;

	public static synchronized RequestQueue getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new RequestQueue();
		}
		return mInstance;
	}

	/**
	 * Queue a response for the connection: a page, or a complete reply starting with its status line.
	 */
	public void sendResponse(ClientSession connection, String response)
	{
		addRequest(new ConnectionArgument(connection, response));
	}

	/**
	 * Queue the named file for the connection; the path is null for a file.
	 */
	public void sendFile(ClientSession connection, String path, String fileName)
	{
		addRequest(new ConnectionArgument(connection, path, fileName));
	}

	private synchronized void addRequest(ConnectionArgument argument)
	{
		mQueue.addElement(argument);
		// At MAXWORKERS no worker is started; the response waits for a running worker to take it.
		if (mWorkers.size() < MAXWORKERS)
		{
			startWorker();
		}
	}

	/**
	 * The oldest queued response, or null when the queue is empty.
	 */
	public synchronized ConnectionArgument nextRequest()
	{
		if (mQueue.size() == 0)
		{
			return null;
		}
		ConnectionArgument argument = (ConnectionArgument)mQueue.elementAt(0);
		// Responses leave in the order they were queued.
		mQueue.removeElementAt(0);
		return argument;
	}

	/**
	 * A worker found the queue empty. A worker that is not kept alive ends now, so it no longer
	 * counts as running.
	 */
	public synchronized void workerIdle(int workerId)
	{
		Integer key = new Integer(workerId);
		HttpWorker worker = (HttpWorker)mWorkers.get(key);
		// A kept-alive worker stays in mWorkers, so it still holds a MAXWORKERS slot while idle.
		if (worker != null && !worker.keepAlive)
		{
			mWorkers.remove(key);
		}
	}

	/**
	 * This is only called from the synchronized addRequest and workerEnded, so it always runs
	 * under the queue's lock.
	 */
	private void startWorker()
	{
		// Ids only grow, so a finished worker's id is not reused as a key while this counter stays
		// positive.
		final HttpWorker worker = new HttpWorker(mNextWorkerId++);
		mWorkers.put(new Integer(worker.workerId), worker);
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					worker.run();
				}
				finally
				{
					// also reached when the worker ended by an error; a response queued
					// while it was ending gets a new worker
					workerEnded(worker.workerId);
				}
			}
		}, "HttpWorker-" + worker.workerId);
		thread.start();
	}

	private synchronized void workerEnded(int workerId)
	{
		// Removing is harmless when workerIdle has already removed this id.
		mWorkers.remove(new Integer(workerId));
		// No replacement worker is started once BugTrack.mExitFlag is set.
		if (mQueue.size() > 0 && mWorkers.size() < MAXWORKERS && !BugTrack.mExitFlag)
		{
			startWorker();
		}
	}
}
