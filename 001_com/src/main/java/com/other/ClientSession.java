package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class stores client information and persistent data about each session
 *                 opened.
 */
public class ClientSession
{
    /** socket */
    public Socket  socket;

    /** Constructed for reading HTTP requests from client */
    public MyByteArrayOutputStream buffer;

    /** content-length for determining the content remaining to be read (after \r\n\r\n) */
    public int content_length;

    /** total number of bytes read from the socket so far */
    public int readCount = 0;

    /** Streams of the socket; set only when a socket is given */
    public InputStream input;
    /**
     * Both streams stay null when the session is built without a socket or with a null socket.
     */
    public BufferedOutputStream output;

    public int state;

    public long startTime;

    public boolean   finished = false;

    public String	pendingKey = null;

    /** extra input stream, closed with the session */
    public InputStream extraInput = null;

    public String userName = null;

    /**
     * keep track of the started threads run by this connection. Meant to be
     * an ad hoc session queue
     */
    public Hashtable threads = null;
    public Hashtable responses = null;


    public ClientSession()
    {
    }

    /**
     * The socket is not closed by close() below; only the buffer and the extra input are released.
     */
    public ClientSession( Socket socket ) throws IOException
    {
        this.socket = socket;
        buffer = new MyByteArrayOutputStream();
        content_length = 0;
        state = 0;
        if ( socket != null )
        {
            input = new BufferedInputStream( socket.getInputStream() );
            output = new BufferedOutputStream( socket.getOutputStream() );
        }
        startTime = 0;
    }

    /**
     * Release the buffer and close the extra input stream of the session. 
     */
    public void close()
    {
        if ( buffer != null )
        {
            buffer.cleanup();
        }
        // The buffer is set to null after cleanup, so calling close() a second time does nothing
        // for it.
        buffer = null;

        try
        {
            if ( extraInput != null )
            {
                extraInput.close();
            }
        }
        catch ( Exception e )
        {
            // A failure while closing the extra input is reported but not rethrown, and the field
            // is still cleared.
            ExceptionHandler.handleException( e );
        }
        extraInput = null;
    }

    /**
     * Start the runnable in a new thread.
     */
    public void startThread( LongRunningThread lrt )
    {
        if ( threads == null )
        {
            threads = new Hashtable();
        }

        // Threads are keyed by their id, so a second thread with the same id replaces the first
        // one in the table. The replaced thread keeps running, but it is no longer harvested.
        threads.put( lrt.mId, lrt );
        new Thread( lrt ).start();
    }

    /**
     * Store the response so we can check for it later.
     *
     */
    public void addResponse( String id, Hashtable response )
    {
        if ( responses == null )
        {
            responses = new Hashtable();
        }
        
        // A later response with the same id overwrites the earlier one.
        responses.put( id, response );
    }

    /**
     * Check for a response from the threads and store the responses received.
     *
     * @return true if no threads are left running
     */
    public boolean harvestThreads()
    {
        if ( threads == null )
        {
            // no threads requested.
            return true;
        }
        
        Vector hits = new Vector();

        Enumeration e = threads.elements();
        while (e.hasMoreElements()) 
        {
            LongRunningThread current = (LongRunningThread)e.nextElement();
            Hashtable response = current.getResponse();
            if ( response != null )
            {
                addResponse( current.mId, response );
                hits.addElement( current.mId );
            }
        }
        
        // now that the enumerator has been freed,
        //  it is safe to remove the harvested threads.
        e = hits.elements();
        while (e.hasMoreElements()) 
        {
            // Removal is done in a second pass, because changing the table while it is being
            // enumerated could skip entries.
            threads.remove( e.nextElement() );
        }

        if ( threads.isEmpty() )
        {
            // The table is reset to null once it is empty, so a later startThread creates a fresh
            // one and this method reports done at once.
            threads = null;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Copy the stored responses into the request.
     */
    public void applyResponses( Request request )
    {
        if ( responses == null )
        {
            return;
        }
        
        Enumeration e = responses.keys();
        while (e.hasMoreElements()) 
        {
            Object key = e.nextElement();
            // Responses stay stored after they are copied, so every later call copies them again
            // into the request.
            request.mCurrent.put( key, responses.get( key ) );
        }
    }

}
