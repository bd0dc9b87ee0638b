package com.other;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class for run time scheduling of events. New events
 * can be added and removed and get would be 
 * shuffled in the order of time line for next execution
 * 
 */
public class EventQueue
{
    /**
     * Pending events are kept ordered by next execution date, earliest first; process() depends on
     * this order.
     */
    private Vector pendingEvents = new Vector<EventStruct>();
    /**
     * One queue per context id, created on first use.
     */
    private static Hashtable queuesByContext = new Hashtable();

    public int mContextId = -1;
    public String mLastOrderCheck = "";

    /**
	 * Return the instance of the specific context
	 * 
	 * @param contextId int
	 * @return  EventQueue
	 */
	public static EventQueue getInstance(int contextId) 
	{
		Integer i = new Integer(contextId);
		if (queuesByContext.get(i) == null) 
		{
			EventQueue eq = new EventQueue(contextId);
			queuesByContext.put(i, eq);
		}

		return (EventQueue) queuesByContext.get(i);
    }

     public  EventQueue(int context) 
	 {
        mContextId = context;
    }
	
	/**
	 * Issue event processing for all existing EventQueues
	 */
	public static void processAll()
	{
    	// A failure in one queue is reported and does not stop the others. With logging on, each
    	// queue is checked and reordered if needed.
    	Enumeration e = queuesByContext.keys();
    	while ( e.hasMoreElements() )
    	{
			Object key = e.nextElement();
			EventQueue eq = (EventQueue)queuesByContext.get(key); 
			try
			{
	    		eq.process();
			}
			catch (Exception ex)
			{
	   			ExceptionHandler.handleException (ex);
			}
	
			if (ContextLogger.getInstance (eq.mContextId).isEnabled()) eq.printCurrentQueue(true);
	    }
	}

	/**
	 * Add new event but if it already there, it will replace it
	 * 
	 * @param struct
	 */
    public synchronized void addEvent( EventStruct struct )
    {
       // An event with the same mId is replaced; only the first match is removed.
       boolean replace = false;
   	   int indexToRemove = 0 ;

        // first remove ...
        //

	   for ( indexToRemove =0; indexToRemove<pendingEvents.size(); indexToRemove++ )
			if ( ((EventStruct)pendingEvents.elementAt(indexToRemove)).mId == struct.mId )
				{replace = true;break;}

		if ( replace ) pendingEvents.removeElementAt(indexToRemove);

	  	// know just find out exactly where to put it
	    //
 	    Date exec;
	    Date now = new Date ();
	    boolean insertHere = false;
        int indexToInsert = 0 ;

        // what is its next execution date
        //
        exec = struct.getNextExecutionDate(now);
	// An event with no next date is not put back, so it leaves the queue.
	if ( exec == null )
	{
            ContextLogger.log ("Event [" + struct.mEventName + "] has ended" , mContextId);
            return;
        }
	else
	    ContextLogger.log ("Event [" + struct.mEventName + "] will execute next at: " +
		 ModifyBug.fixHistoryDate (exec, null) , mContextId);

        // Goes before the first event with a strictly later date, so equal dates queue behind
        // existing ones; e.g. a new 10:00 lands after an existing 10:00 and before 11:00.
        for ( indexToInsert =0; indexToInsert < pendingEvents.size(); indexToInsert ++ )
	{
	    int index = indexToInsert;
	    Date tmptime = ((EventStruct)pendingEvents.elementAt(index)).getNextExecutionDate (now);

	    if ( insertHere || ( tmptime != null && exec.before (tmptime) ) )
			break;
	}

	// add it here
	//
	pendingEvents.insertElementAt ( struct, indexToInsert );
    }

    /**
     * Removes the first event with the same mId; no effect if none matches.
     */
    public synchronized void removeEvent( EventStruct struct )
    {
        boolean replace = false;
   	   int indexToRemove = 0 ;

        // first remove ...
        //

	   for ( indexToRemove =0; indexToRemove<pendingEvents.size(); indexToRemove++ )
			if ( ((EventStruct)pendingEvents.elementAt(indexToRemove)).mId == struct.mId )
				{replace = true;break;}

		if ( replace ) pendingEvents.removeElementAt(indexToRemove);
    }
    
	/**
	 * Criteria to decide whether it is ready to execute or not
	 * is based on when its next execution date. It would be
	 * executed if next execution date before time now.
	 * 
	 * @return  vector of the events that were requeued
	 */
	public synchronized Vector process()
    {
		  if (pendingEvents.size() > 0 ) 
    	  {
		      Date now = new Date();
		      Vector stillPending = new Vector<EventStruct>();
			  Vector largePending = null;
	           String name = ConfigInfo.EVENTS;
    	       Hashtable ht = ContextManager.getConfigInfo (mContextId).getHashtable(name);
		      for(int i=0; i<pendingEvents.size(); i++) 
			  {
		           EventStruct es = (EventStruct)pendingEvents.elementAt(i);

		// is event in config file
		//

		if (ht.get (es.mEventName) == null) // event no longer in config file, remove it
		{ 
		    	       // Events no longer in the config are collected and removed after the loop,
		    	       // so the vector is not changed while it is scanned.
		    	       if ( largePending == null ) largePending = new Vector ();
		    	       largePending.addElement (es);
		}
		else  // event still in config file
		{
		           // run it?
		           //
		           Date exec = es.getNextExecutionDate (now);
		           if ( exec != null && exec.before (now) ) 
		           {
		               // execute
					   //
			    	   ContextLogger.log ("Executing Event ["+es.mEventName+"]" , mContextId);
		               // A due event runs with the date it was due, not the current time.
		               es.execute (exec);
		           }
		           else if ( exec != null ) 
		           {
		               // The first event not yet due ends the scan; it and those after it stay
		               // where they are. Events with no date are kept.
		               break; // since everything is ordered
		           }
		           stillPending.addElement(es);
		}
	      }
	      if ( largePending != null )
	      {
		  	  Enumeration em = largePending.elements();
		  	  while (em.hasMoreElements())
		      {
			      removeEvent((EventStruct)em.nextElement());
		      }
		  }
	      // so its requeued at the end ...
	      //
	      Enumeration e = stillPending.elements();
	      while ( e.hasMoreElements() ) addEvent( (EventStruct)e.nextElement() );

	      // The events that ran or were kept, re-added in date order; null when the queue was
	      // empty.
	      return (stillPending);
       }
       return (null);
    }

    public synchronized String fixOrder()
    {
	// Rebuilds the queue from the bug manager's event list, sorting through addEvent.
	pendingEvents.clear();
	Enumeration e = BugManager.getInstance(mContextId).getEventList().elements();
	while ( e.hasMoreElements() ) addEvent ((EventStruct)e.nextElement());
	return ( "\nFixed Order:" + printCurrentQueue() + "\n");
    }


    public synchronized String printCurrentQueue() { return printCurrentQueue(false); }
    public synchronized String printCurrentQueue(boolean autofix)
    {
    	     StringBuffer sb = new StringBuffer();
             if (pendingEvents.size() > 0 ) 
    	     {
		  Date now = new Date();
		  Date previous = null;
		  Date current;
		  boolean errors = false;

		  for(int i=0; i<pendingEvents.size(); i++) 
		  {
			    EventStruct es = (EventStruct)pendingEvents.elementAt(i);

			    // run it?
			    //
			    current = es.getNextExecutionDate (now);

			    // did times get out of order???
			    //
			    if ( autofix && previous != null && current != null &&
			         current.before(previous) ) errors = true;

			    // A missing date does not reset the baseline used for comparison.
			    if (current != null ) previous = current;

			    // add to report
		 	    String result = "Never";
			    if (current != null) result = ModifyBug.fixHistoryDate (current, null);
			    	 sb.append ("\nEvent [" + es.mEventName + "] will execute next at: " +
				 result + ", last execution: " + ModifyBug.fixHistoryDate(es.mLastExecutionDate, null) );
    		}
		// fixOrder() re-runs this without autofix, which stores the rebuilt listing in
		// mLastOrderCheck, so that listing is returned.
		if (errors)  // fix order
		{
		    String report = "Problem: Events out of order.\n\nPrevious Order:" + mLastOrderCheck +
		    	"\n\nCurrent Order:" + sb.toString() + "\n";
		    String fixedReport = fixOrder();
		    ContextLogger.log (report + fixedReport,
				mContextId);
		}
		else
		{
		    mLastOrderCheck = sb.toString();
		}
		return mLastOrderCheck;
	     }
	else
	{
	    return ("\nEmpty");
	}
    }
}
