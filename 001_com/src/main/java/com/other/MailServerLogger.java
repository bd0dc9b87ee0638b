/*
 * Keeps one logger per context id. Each logger appends timestamped mail server messages to
 * logs/mailServer<id>.log and keeps the latest 1000 in memory for getLogContents. Logging happens
 * only while the enabled flag is set. That flag is read from the context's global properties when
 * the logger is created and changed through setEnabled, which also saves the properties.
 */
package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class MailServerLogger
{
	public int contextId;
	private static Hashtable instances = new Hashtable();

	private boolean enabled;

	private static int maxEntries = 1000;
	private Vector messages;
	private Vector timestamps;

	public static MailServerLogger getInstance( int contextId_ ){
		ContextManager.invalidContextCheck( contextId_ );

		// Creates the logger the first time a context asks for one and returns the stored logger
		// after that.
		Integer contextId = new Integer( contextId_ );
		if( instances.get( contextId ) == null )
		{
			MailServerLogger usl = new MailServerLogger( contextId_ );
			instances.put( contextId, usl );
		}
		return (MailServerLogger)instances.get( contextId );
	}

	private MailServerLogger( int contextId_ ){
		messages = new Vector();
		timestamps = new Vector();

		contextId = contextId_;
		enabled = isEnabled();
	}

	public boolean isEnabled(){
		// Reads the property each time, so its answer can differ from the cached enabled flag that
		// log checks.
		return (ContextManager.getGlobalProperties( contextId ).get( "enableMailServerLoggerLogging" ) != null);
	}

	public void setEnabled( boolean tf ){
		Hashtable props = ContextManager.getGlobalProperties( contextId );

		if( tf ){
			enabled = true;
			props.put( "enableMailServerLoggerLogging", "1" );
		} else {
			enabled = false;
			props.remove( "enableMailServerLoggerLogging" );
		}

		try{
			// Writes the changed properties back to the server configuration; on failure the error
			// goes to ExceptionHandler and the flag keeps its new value.
			ContextManager.getConfigInfo( contextId ).updateHashtable( ConfigInfo.SERVER, props );
		} catch(Exception e){ ExceptionHandler.handleException( e ); }

	}

	public synchronized void log( String message ){
		if( enabled ){
			try {
				getLogDirectory();

				FileOutputStream fos = new FileOutputStream( "logs/mailServer"+contextId+".log", true );
				PrintWriter out = new PrintWriter( fos );
				out.write("["+(new Date())+"] - ");

				// Messages longer than 500 characters are cut to 500, and the shortened text is
				// also what is kept in memory.
				if( message.length() > 500 ){
					message = message.substring( 0, 500 );
				}
				out.write(message+"\n");
				out.close();
				ExceptionHandler.shrinkLogFile( "logs/mailServer"+contextId+".log" );
			} catch ( Exception e ){ e.printStackTrace(); }

			// The in-memory copy is kept even when the file write fails. messages and timestamps
			// are parallel vectors, and the oldest pair is dropped once there are more than
			// maxEntries.
			messages.addElement( message );
			timestamps.addElement( new Date() );

			if( messages.size() > maxEntries ){
				messages.removeElementAt( 0 );
				timestamps.removeElementAt( 0 );
			}
		}
	}

	public static File getLogDirectory(){
		File logDirectory = new File( "logs" );
		if( !logDirectory.exists() )
			logDirectory.mkdir();
		return logDirectory;
	}

	public static void logForRequest( Request req, String message ){
		logForContext( message, ContextManager.getContextId( req ) );
	}
	
	public static void logForContext( String message, int contextId_ ){
		MailServerLogger usl = MailServerLogger.getInstance( contextId_ );
		usl.log( message );
	}
	
	public synchronized String getLogContents(){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );

		for( int i = 0; i < messages.size(); i++ ){
			Object o = messages.elementAt( i );
			pw.print("["+timestamps.elementAt( i )+"] - "+o+"\n");
		}

		pw.close();

		return sw.toString();
	}

	public synchronized void clearLog(){
		messages.setSize( 0 );
		timestamps.setSize( 0 );
	}
}
