/*
 * Serves client sessions in a polling loop that is never blocked on a read. Each pass takes a
 * snapshot of the shared pending list, copies any available bytes into each session's buffer, and
 * handles the request once it is fully buffered. GET and HEAD requests for plain file names are
 * sent as files, other requests go to HttpHandler, and unknown methods get a 501. A request that
 * throws LongRunningError keeps its session in the list until a later pass collects the thread.
 * Between passes the loop sleeps, and on loop counts it runs mail checks, dirty bug refresh,
 * session cleanup and hookups, until enough idle passes end the process.
 */
package com.other;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

// These ClientThread's work to monitor the connections waiting for data,
// parse the data, invoke the handler, and send the response.  They also
// run periodic work: checking mail, refreshing dirty bugs, cleaning old
// sessions and invoking the periodic hookups.
public class ClientThread implements Runnable
{
  // when set, idle loops count towards shutting down
  static boolean countIdleLoops = false;
  /**
   * Static, so it is shared by every instance; the loop in run stops once it passes 5, and it is
   * only raised on idle passes while countIdleLoops is set.
   */
  static int idleCycles = 0;
  /**
   * Incremented once for each connection closed by the timeout in run.
   */
  static int timeoutCount = 0;

  /**
   * Guarded by this object's lock; removeConnection takes a position in this Vector, not a session
   * id.
   */
  Vector pendingConnections = new Vector();
  // connection that carries the periodic hookup when it hands its work to a long running thread
  ClientSession deferredConnection;

  // add a connection under consideration.
  public synchronized void addConnection(ClientSession inClient)
  {
    pendingConnections.addElement(inClient);
  }

  public static void setCountIdleLoops(boolean inCountIdleLoops)
  {
    countIdleLoops = inCountIdleLoops;
  }

  public synchronized void removeConnection(int connectionId)
  {
    removeConnection(connectionId, true);
  }

  // remove a connection
  public synchronized void removeConnection(int connectionId, boolean closeSocket)
  {
    // connectionId is a position, so any removal shifts the later sessions down by one; an out of
    // range position throws.
    ClientSession session = (ClientSession) pendingConnections.elementAt(connectionId);
    if (closeSocket)
    {
      session.close();
    }
    pendingConnections.removeElementAt(connectionId);
  }

  // copy out the connections to work on, to minimize sync time
  public synchronized Object[] copyConnections()
  {
    // Returns null rather than an empty array when nothing is pending, so callers must check for
    // null; the copy lets run walk the sessions without holding the lock.
    Object[] clientSessions = null;
    if (pendingConnections.size() == 0)
    {
      clientSessions = null;
    }
    else
    {
      //clientSessions is now the clientstructs out of pendingConnections
      clientSessions = new Object[pendingConnections.size()];
      pendingConnections.copyInto(clientSessions);
    }
    return clientSessions;
  }


  // Hand the request to the HttpHandler and queue its response; a long running
  // request is handed to a thread instead.
  private void processRequest(ClientSession inConnection) throws IOException
  {
    try
    {
      // Clearing threads here is what the checks in run on threads == null use to treat the
      // request as finished.
      String response = HttpHandler.getInstance().process(inConnection);
      inConnection.responses = null;
      inConnection.threads = null;
      RequestQueue.getInstance().sendResponse(inConnection, response);
    }
    catch (LongRunningError longRunningError)
    {
      // The session stays in the pending list so a later pass can harvest the thread and call
      // processRequest again.
      inConnection.startThread(longRunningError.mLongRunningThread);
    }
  }

  // Continually serve the pending connections and run the periodic work.
  public void run()
  {
    int loopCount = 0;
    
    //bulk read buffer
    byte[] sockData = new byte[160000];
    int idleLoops = 0;

    // After six counted idle passes the loop ends and the process exits.
    while (idleCycles <= 5)
    {
      loopCount++;
      Object[] sockets = copyConnections();
      // connections may be removed partway through, so keep a removal count.
      int deleted = 0;
      for (int i = 0; ( (sockets != null) && (i < sockets.length)); i++)
      {
        ClientSession connection = (ClientSession) sockets[i];
        try
        {
          int bytesAvailable = connection.input.available();
          Debug.println("Available: " + i + " " + bytesAvailable);

          if (bytesAvailable == 0)
          {
            // startTime counts passes with no input, not time, and each read resets it; at 2400
            // passes with the 50 ms sleep taken while sessions are pending, this is at least about
            // two minutes.
            connection.startTime++;
            if (connection.startTime > 2400)
            {
              throw new UnknownTimeoutException("Timeout " + connection.socket.getInetAddress().getHostAddress() + "\nRequest:\n" + connection.buffer);
            }
          }

          // a long running thread is processing this client thread.  see if it finished,
          // and process it if it has.
          if ( (connection.threads != null) && (connection.harvestThreads()))
          {
            processRequest(connection);
            // Unless the rerun started another long-running thread, the request is done and the
            // entry is dropped without closing the socket here.
            if (connection.threads == null)
            {
              // remove the client stuff...
              removeConnection(i - deleted, false);
              deleted++;
            }
          }

          // failConnection sets state to 1, which stops further reads for that session.
          while (connection.state == 0 && bytesAvailable > 0)
          {
            connection.startTime = 0;
            Debug.println("About to read from: " + i );
            Debug.println("Doing read B at " + System.currentTimeMillis());

            int sockBytes = connection.input.read(sockData, 0, 160000);
            Debug.println("Read B ended at " + System.currentTimeMillis());

            // A read of zero or -1 at end of stream falls to the else branch, which ends the read
            // loop.
            if (sockBytes > 0)
            {
              connection.readCount += sockBytes;

              connection.buffer.write(sockData, 0, sockBytes);
              bytesAvailable = connection.input.available();

              // requests are only handled once all available input is read and the buffer is ready.
              if (bytesAvailable == 0 && connection.buffer.ready())
              {
                // OPTIONS and POST are handled only once getPostStuff returns non-null; until then
                // the session stays pending for more input.
                boolean postTypeRequest = connection.buffer.regionMatches("OPTIONS", 0);
                postTypeRequest = postTypeRequest || connection.buffer.regionMatches("POST", 0);
                if (postTypeRequest)
                {
                  if (HttpHandler.getPostStuff(connection) != null)
                  {
                    processRequest(connection);
                    if (connection.harvestThreads())
                    {
                      removeConnection(i - deleted, false);
                      deleted++;
                    }
                  }
                }
                else if (connection.buffer.regionMatches("GET", 0) || connection.buffer.regionMatches("HEAD", 0))
                {
                  // Stays true unless processRequest leaves a long-running thread, in which case
                  // the session must stay pending.
                  boolean needCompleteClean = true;
                  String inputBuffer = connection.buffer.toString(0);
                  
                  if (Debug.mDebugFlag)
                  {
                    Debug.println("\nStart request at " + System.currentTimeMillis() + " ->\n" + connection.buffer + "End request");
                  }

                  // Nothing is done until the blank line ending the headers has arrived.
                  if (inputBuffer.indexOf("\r\n\r\n") > 0)
                  {
                    // For "GET /a.css HTTP/1.1" the name starts at index 5 and gives "a.css"; for
                    // HEAD, index 5 is the slash, which is removed further down.
                    int endIndex = inputBuffer.indexOf(' ', 5);
                    String fileName = null;
                    if (endIndex > 5)
                    {
                      fileName = inputBuffer.substring(5, endIndex);
                      // Any query string on this page is removed so the name can still be sent as
                      // a file.
                      if (fileName.indexOf("fckeditor.html") >= 0)
                      {
                        int queryIndex = fileName.indexOf("?");
                        if (queryIndex >= 0)
                        {
                          fileName = fileName.substring(0, queryIndex);
                        }
                      }
                      // The name becomes "?" so it goes to processRequest, with the session's
                      // userName set to a fixed value.
                      if (fileName.toLowerCase().startsWith("?checkinout"))
                      {
                        fileName = "?";
                        connection.userName = "selroria.custom.encana.CheckInOut";
                      }
                      // Names with a query, or of five characters or fewer such as "a.gif", go to
                      // processRequest instead of being sent as files.
                      if ( (fileName.indexOf('?') >= 0) || (fileName.length() <= 5))
                        fileName = null;
                    }

                    if (fileName != null)
                    {
                      if (fileName.length() > 1 && fileName.charAt(0) == '/')
                        fileName = fileName.substring(1);

                      try
                      {
                        try
                        {
                          // strip the configured URL prefix path from the file name
                          String sURLPrefix = HttpHandler.subst("<SUB sURLPREFIX>", null, null);
                          if (sURLPrefix.startsWith("http"))
                          {
                            int slashesIndex = sURLPrefix.indexOf("//");
                            if (slashesIndex + 2 < sURLPrefix.length())
                            {
                              String hostAndPath = sURLPrefix.substring(slashesIndex + 2);
                              sURLPrefix = hostAndPath.substring(hostAndPath.indexOf("/"));
                            }
                          }
                          if (sURLPrefix != null && sURLPrefix.length() > 0 && sURLPrefix.charAt(0) == '/')
                           sURLPrefix = sURLPrefix.substring(1);

                          if (sURLPrefix != null && sURLPrefix.length() > 0 && fileName.indexOf(sURLPrefix) == 0)
                            fileName = fileName.substring(sURLPrefix.length());
                        }
                        catch (Exception ex)
                        {
                        }

                        if (fileName.length() > 1 && fileName.charAt(0) == '/')
                          fileName = fileName.substring(1);

                        // remove the leading version name if present
                        String bugtrackName = Util.onlyLettersAndDigits(BugTrack.mVersion);
                        // A name that starts with the letters and digits of BugTrack.mVersion has
                        // that part stripped.
                        if (fileName.indexOf(bugtrackName) == 0)
                        {
                          fileName = fileName.substring(bugtrackName.length());
                        }

                        // Only names that pass staysUnderRoot are sent; any other name gets the
                        // same 404 as a missing file.
                        if (staysUnderRoot(fileName))
                        {
                          RequestQueue.getInstance().sendFile(connection, null, fileName);
                        }
                        else
                        {
                          RequestQueue.getInstance().sendResponse(connection, "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\nCould not find file...<br>");
                        }
                      }
                      catch (Exception e)
                      {
                        // A SocketException is not logged, but a 404 is still sent.
                        if ( (e instanceof SocketException) == false)
                        {
                          ExceptionHandler.handleException(e);
                        }
                        RequestQueue.getInstance().sendResponse(connection, "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\nCould not find file...<br>");
                      }
                    }
                    else
                    {  
                      // A request with no file name is handled by processRequest; if a thread was
                      // started, the session is kept for a later pass.
                      processRequest(connection);
                      if (connection.threads != null)
                      {
                        needCompleteClean = false;
                      }
                    }

                    // done servicing the connection.
                    if (needCompleteClean)
                    {
                      // remove the client stuff...
                      removeConnection(i - deleted, false);
                      deleted++;
                    }
                  } // method found
                }
                else
                {
                  // At least four bytes must be read before rejecting, so "PUT /x" gets a 501 and
                  // this entry closes the socket.
                  if (connection.readCount >= 4)
                  {
                    RequestQueue.getInstance().sendResponse(connection, "HTTP/1.1 501\r\n\r\n");
                    // remove the client stuff...
                    removeConnection(i - deleted);
                    deleted++;
                  }
                }
              }
            }
            else
            {
              bytesAvailable = 0;
            }
          }
        }
        catch (UnknownTimeoutException e)
        {
          System.out.println(new Date() + " : Caught Timeout - closing socket [" + connection.buffer.length() + "]");
          // failConnection sends the error page and closes the socket.
          failConnection(connection, i - deleted);
          deleted++;
          timeoutCount++;
        }
        catch (InterruptedIOException e)
        {
            // An interrupted read is logged, but the session stays in the list.
            ExceptionHandler.handleException(e);
        }
        catch (Exception e)
        {
          ExceptionHandler.handleException(e);
          failConnection(connection, i - deleted);
          deleted++;
        }
        catch (NoSuchMethodError e)
        {
          ExceptionHandler.handleException(e);
          failConnection(connection, i - deleted);
          deleted++;
        }
        catch (Error e)
        {
          ExceptionHandler.handleException(e);
          failConnection(connection, i - deleted);
          deleted++;
        }
      } // for each connection

      try
      {
        // Consecutive empty passes back off: the first 7200 sleep 250 ms (about 30 minutes), the
        // next 7200 sleep 1 s (about two hours), and later ones sleep 3 s.
        if (sockets == null || sockets.length == 0)
        {
          // sleep longer the longer the thread has been idle
          if (++idleLoops > (14400))
            Thread.sleep(3000);
          else if (idleLoops > (7200))
            Thread.sleep(1000);
          else
            Thread.sleep(250);

          if (ClientThread.countIdleLoops)
            idleCycles++;
        }
        else
        {
          idleLoops = 0;
          Thread.sleep(50);
        }
      }
      catch (Exception e)
      {
        ExceptionHandler.handleException(e);
      }
      final int TIME_LOOPS = 23;
      // These tasks run by pass count: mail every 23 passes, dirty bugs every 37, sessions every
      // 100 and the periodic hookup every 101, so how often they run in time depends on the sleep
      // chosen.
      if (loopCount % TIME_LOOPS == 0)
      {
        CheckMail.processAll();
      }

      final int REFRESH_LOOPS = 37;
      if (loopCount % REFRESH_LOOPS == 0)
      {
        try
        {
          BugManager.refreshAllDirtyBugs();
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleException(ex);
        }
      }

      final int SESSION_CLEAN_LOOPS = 100;
      if (loopCount % SESSION_CLEAN_LOOPS == 0)
      {
        try
        {
          // the session timeout is configured in hours
          String sSessionTimeout = ContextManager.getGlobalProperties(0).getProperty("sessionTimeout");
          // Converts hours to milliseconds, so "1.5" gives 5,400,000; the cast to int caps very
          // large values at Integer.MAX_VALUE, and a missing property throws and is logged.
          int iSessionTimeout = (int)(new Double(sSessionTimeout).doubleValue() * 60.0 * 60.0 * 1000.0);
          SessionTable.getInstance().cleanOldSessions(iSessionTimeout);        
        }
        catch (Exception e)
        {
          ExceptionHandler.handleException(e);
        }
      }

      // call the frequent hookup on every loop, and the periodic hookup every so often;
      // a periodic hookup that runs long is carried on by deferredConnection.
      HookupManager.getInstance().callHookup("com.other.ClientThread.loop.frequent", null, null);
      final int PERIODIC_HOOKUP_LOOPS = 101;
      // The periodic hookup is skipped while an earlier run is still on its long-running thread.
      if (loopCount % PERIODIC_HOOKUP_LOOPS == 0 && (deferredConnection == null || (deferredConnection.threads != null && deferredConnection.harvestThreads())))
      {
        Request request = null;
        // Responses from the finished long-running work are applied to a new Request for the next
        // hookup call.
        if (deferredConnection!=null && deferredConnection.responses!=null)
        {
          request = new Request();
          deferredConnection.applyResponses(request);
        }
        try {
          HookupManager.getInstance().callHookup("com.other.ClientThread.loop", request, null);
          deferredConnection = null;
        }
        catch (LongRunningError longRunningError)
        {
          // A session with no socket is made just to carry the long-running thread between passes.
          if (deferredConnection == null)
            deferredConnection = new ClientSession();
          deferredConnection.startThread(longRunningError.mLongRunningThread);
        }
      }
    }

    System.err.println("FIT exiting normally.");
    // Reached only when the idle count ends the loop, and it stops the whole process.
    System.exit(0);
  }

  // true when the requested name is relative and has no parent directory segments,
  // either as sent or once its percent escapes are decoded.
  private static boolean staysUnderRoot(String name)
  {
    // Checks both the raw and the decoded name, so "..%2Fx" is refused as "../x"; backslashes
    // count as slashes, and a failed decode checks the raw name twice.
    String decoded = name;
    try
    {
      decoded = java.net.URLDecoder.decode(name, "UTF-8");
    }
    catch (Exception ex)
    {
    }
    String[] candidates = { name, decoded };
    for (int c = 0; c < candidates.length; c++)
    {
      String candidate = candidates[c].replace('\\', '/');
      if (candidate.startsWith("/"))
        return false;
      String[] segments = candidate.split("/");
      for (int s = 0; s < segments.length; s++)
      {
        if (segments[s].trim().equals(".."))
          return false;
      }
    }
    return true;
  }

  // if a socket has problems, send a general error and remove it from the list.
  public void failConnection(ClientSession connection, int sock)
  {
    // Setting state to 1 stops run's read loop; IOExceptions are not logged, since they come from
    // sending to that client, and removeConnection closes the socket.
    try
    {
      connection.state = 1;
      try
      {
        String error =
          HttpHandler.HTTP_OK +
          "Content-Type: text/html\r\n\r\nA general error "
          + "has occurred.  Please contact support@helpdesk.example with a description of the problem, "
          + "and the except.log file found in your installation directory.<br>";

        RequestQueue.getInstance().sendResponse(connection, error);
      }
      catch (Exception e)
      {
        if ( (e instanceof IOException) == false)
        {
          ExceptionHandler.handleException(e);
        }
      }
      removeConnection(sock);
    }
    catch (Exception e)
    {
      if ( (e instanceof IOException) == false)
      {
        ExceptionHandler.handleException(e);
      }
    }
  }
}
