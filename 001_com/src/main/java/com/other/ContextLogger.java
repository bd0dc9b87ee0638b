/*
 * Keeps one logger per context in a static table, created on first request. Each message goes to
 * that context's event scheduling log file and to an in-memory list capped at 1000 entries, which
 * getLog formats and clear empties. Messages are dropped while the cached enabled flag is false.
 * setEnabled changes both that flag and the "enableEventSchedulingLogging" server property.
 */
package com.other;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The per-context log of the event scheduling (EventQueue, EventStruct, workflow events),
 * shown by AdminEventSchedulingLog. Written only while enabled for the context.
 */
public class ContextLogger
{
	public int contextId;
	private static Hashtable instances = new Hashtable();

	private boolean enabled;

	private static int maxEntries = 1000;
	private Vector messages;
	private Vector timestamps;

	/**
	 * The context id is checked with ContextManager.invalidContextCheck before an instance is
	 * created or returned.
	 */
	public static ContextLogger getInstance( int contextId_ ){
		ContextManager.invalidContextCheck( contextId_ );

		Integer contextId = new Integer( contextId_ );
		if( instances.get( contextId ) == null )
		{
			ContextLogger cl = new ContextLogger( contextId_ );
			instances.put( contextId, cl );
		}
		return (ContextLogger)instances.get( contextId );
	}

	private ContextLogger( int contextId_ ){
		messages = new Vector();
		timestamps = new Vector();

		contextId = contextId_;
		// The flag is read from the global properties once here, so log only sees property changes
		// made through setEnabled.
		enabled = isEnabled();
	}

	public boolean isEnabled(){
		return (ContextManager.getGlobalProperties( contextId ).get( "enableEventSchedulingLogging" ) != null);
	}

	public void setEnabled( boolean tf ){
		Hashtable props = ContextManager.getGlobalProperties( contextId );

		if( tf ){
			enabled = true;
			props.put( "enableEventSchedulingLogging", "1" );
		} else {
			enabled = false;
			props.remove( "enableEventSchedulingLogging" );
		}

		// When persisting the property fails, the in-memory flag has already changed; the failure
		// only goes to ExceptionHandler.
		try{
			ContextManager.getConfigInfo( contextId ).updateHashtable( ConfigInfo.SERVER, props );
		} catch(Exception e){ ExceptionHandler.handleException( e ); }

	}

	public synchronized void log( String message ){
		if( enabled ){
			try {
				MailServerLogger.getLogDirectory();

				FileOutputStream fos = new FileOutputStream( "logs/eventScheduling"+contextId+".log", true );
				PrintWriter out = new PrintWriter( fos );
				out.write("["+(new Date())+"] - ");
				out.write(message+"\n");
				out.close();
				ExceptionHandler.shrinkLogFile( "logs/eventScheduling"+contextId+".log" );
			} catch ( Exception e ){ e.printStackTrace(); }

			// Kept in memory even when writing the file failed, since that exception is caught
			// above; this date is taken separately from the one in the file.
			messages.addElement( message );
			timestamps.addElement( new Date() );

			// Drops the oldest entry from both vectors together, so index i of messages always
			// matches index i of timestamps; e.g. the 1001st message evicts the first.
			if( messages.size() > maxEntries ){
				messages.removeElementAt( 0 );
				timestamps.removeElementAt( 0 );
			}
		}
	}

	public static void log( String message, int contextId_ ){
		getInstance( contextId_ ).log( message );
	}

	public static void log( Request req, String message ){
		log( message, ContextManager.getContextId( req ) );
	}

	public synchronized String getLog(){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );

		for( int i = 0; i < messages.size(); i++ ){
			pw.print("["+timestamps.elementAt( i )+"] - "+messages.elementAt( i )+"\n");
		}

		pw.close();

		return sw.toString();
	}

	public synchronized void clear(){
		messages.setSize( 0 );
		timestamps.setSize( 0 );
	}
}
