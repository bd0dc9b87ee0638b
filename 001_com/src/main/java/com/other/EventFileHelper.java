/*
 * Stores events as files named "e<id>.es" in the bug directory, with one helper per context.
 * getInstance hands out the context's helper; loadEvent decodes a file into an EventStruct; doLoad
 * also catches the event up to the present and registers it with the context's EventQueue and
 * BugManager. storeEvent assigns a new id from the EventCount counter when needed, and the delete
 * methods remove a single file or every event file.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

public class EventFileHelper extends FileHelper
    implements IEventStorageHelper
{
    /**
     * Maps each context id to its single helper.
     */
    private static Hashtable helpersByContext = new Hashtable();

    private EventFileHelper( BugManager bm )
    {
	super( bm, ".es" );
    }

    public static EventFileHelper getInstance(BugManager bm)
    {
	Integer i = new Integer(bm.mContextId);
	if (helpersByContext.get(i) == null)
	{
	    EventFileHelper eh = new EventFileHelper(bm);
	    helpersByContext.put(i,eh);
	}
	EventFileHelper eh = (EventFileHelper)helpersByContext.get(i);
	// The cached helper is rebound to the latest BugManager on every call.
	eh.mBugManager = bm;

	return eh;
    }

    public void doReset()
    {
	mBugManager.resetEventList();
    }
	
    public void doLoad(long id, boolean active) throws com.other.SelroriaDataAccessException
    {
	EventStruct es = loadEvent(id);

	// Catches up to the present before queueing, so the queue orders it by its next run from now.
	es.catchUp( new Date() );

	EventQueue.getInstance(mBugManager.mContextId).addEvent (es);
	mBugManager.addEvent(es);
    }

    public EventStruct loadEvent(long id) throws com.other.SelroriaDataAccessException
    {
	try
	{
	    // The id maps straight to the file name, e.g. 42 reads "e42.es".
	    BufferedReader br = getBufferedReader( "e" + id + ".es" );

	    EventStruct es = new EventStruct(mBugManager.mContextId);
	    es.mFilename = "e" + id + ".es";

	    es.decodeEventInfo( br );
	    br.close();
	    return (es);
	}
	catch ( Exception e )
	{
	    // Every failure, including a missing file, is logged and rethrown as a data access
	    // exception.
	    ExceptionHandler.handleException( e );
	}
	// whatever went wrong, process as if database access failed
	throw new SelroriaDataAccessException ("Load " + id + ": Event Data Access Exception");
    }

    public void storeEvent(EventStruct es) throws SelroriaDataAccessException  {storeEvent (es,null);}
    public void storeEvent(EventStruct es, String toDir) throws SelroriaDataAccessException
    {
	try
	{
	    // A struct with no file name is new: it takes the next EventCount value as both its id and
	    // its file name.
	    if (es.mFilename == null)
	    {
		long i = mBugManager.getGenericId("EventCount");
		es.mFilename = "e" + i + ".es";
		es.mId = (int)i;
	    }

	    String toDirToUse = mBugManager.getBugDirectory();
	    if (toDir != null) toDirToUse = toDir;
	    // Encoded text is turned into bytes and written under toDir when one is given, otherwise
	    // into the bug directory.
	    byte[] data = AttachmentDescriptor.getByteArray (es.encodeEventInfo());	    
	    storeFile (toDirToUse, es.mFilename, data);
	}
	catch (Exception e)
	{
	    ExceptionHandler.handleException(e);
	    throw new SelroriaDataAccessException("Store " + es.mId + ": Event Data Access Exception");
	}
    }

    public void delete(long id) throws Exception
    {
	deleteFile("e" + id + ".es");
    }

    public void deleteEventData() throws Exception
    {
	deleteExtensionData();
	// Removes every .es file and also the EventCount counter file.
	new File (mBugManager.mBugDir, "EventCount").delete();
    }
}
