/*
 * Runs as a pooled worker thread that takes queued connection requests, writes an HTTP response to
 * each client socket and then closes it. run polls RequestQueue for the next ConnectionArgument,
 * passes it to handleRequest, and sleeps longer the longer it stays idle. handleRequest takes one
 * of three routes: a prebuilt response held in path, a resource named by query and read from the
 * main archive, a context archive or disk, or a bare 500 when both are null. The request field is
 * shared between run and other callers through the synchronized getRequest and setRequest.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

public class HttpWorker implements Runnable {
   /**
    * When false, run returns as soon as the queue yields no request; when true, the worker keeps
    * polling until BugTrack.mExitFlag is set.
    */
   public boolean keepAlive = false;
   /**
    * Reported to RequestQueue.workerIdle so the queue can tell which worker went idle.
    */
   public int workerId = -1;
   /**
    * Request being handled or waiting to be handled; null means this worker has nothing pending.
    */
   public ConnectionArgument request;

   public HttpWorker(int id) {
      this.workerId = id;
   }

   /**
    * Synchronized on this worker, as is setRequest, so a request stored from another thread is
    * seen by run.
    */
   public synchronized ConnectionArgument getRequest() {
      return this.request;
   }

   public synchronized void setRequest(ConnectionArgument request) {
      this.request = request;
   }

   /**
    * Route is chosen by which fields are set: a non-null path wins over query, and with neither
    * the client gets a 500.
    */
   private void handleRequest(ConnectionArgument request) throws IOException {
      ClientSession connection = request.connection;
      String path = request.path;
      String inputQuery = request.query;

      try {
         if (path != null) {
            // indexOf equal to 0 means path starts with the status line, so no headers are added
            // here.
            if (path.indexOf("HTTP/1.") == 0) {
               // Complete response with its own status line: send it unchanged, then relay any pending body stream.
               byte[] tmp = AttachmentDescriptor.getByteArray(path);
               Debug.println("Doing write A at " + System.currentTimeMillis());
               connection.output.write(tmp, 0, tmp.length);
               Debug.println("Write A ended at " + System.currentTimeMillis());
               if (connection.extraInput != null) {
                  int size = 0;

                  try {
                     byte[] b = new byte[10000];

                     // Copies in 10000-byte blocks until read returns 0 or -1 at end of stream.
                     do {
                        Debug.println("Doing read A at " + System.currentTimeMillis());
                        size = connection.extraInput.read(b);
                        Debug.println("Read A ended at " + System.currentTimeMillis());
                        if (size > 0) {
                           Debug.println("Doing write B at " + System.currentTimeMillis());
                           connection.output.write(b, 0, size);
                           Debug.println("Write B ended at " + System.currentTimeMillis());
                        }
                     } while(size > 0);

                     Debug.println("Closing mResponseInputStream A at " + System.currentTimeMillis());
                     connection.extraInput.close();
                     Debug.println("Closed mResponseInputStream A at " + System.currentTimeMillis());
                     // Cleared so the same stream is not relayed or closed a second time.
                     connection.extraInput = null;
                  } catch (IOException ioe) {
                  } catch (Exception ex) {
                     ExceptionHandler.handleException(ex);
                  }
               }
            } else {
               // Otherwise path is the HTML body itself and the headers are built around it,
               // starting from HttpHandler.HTTP_OK.
               String returnCode = HttpHandler.HTTP_OK;
               // The no-cache headers are sent only while the connection is not yet marked
               // finished.
               if (!connection.finished) {
                  returnCode = returnCode + "Pragma: no-cache\r\nCache-Control: no-cache\r\n";
               }

               returnCode = returnCode + "Content-Type: text/html";
               // Charset is appended only when non-empty, giving for example "Content-Type:
               // text/html; charset=UTF-8".
               String encodingToUse = MyByteArrayOutputStream.getSystemCharset();
               if (encodingToUse != null && encodingToUse.length() > 0) {
                  returnCode = returnCode + "; charset=" + encodingToUse;
               }

               // Whatever pendingKey holds is sent as the Content-Encoding value, and below the
               // body is gzipped whenever it is non-null, whatever its value.
               if (connection.pendingKey != null) {
                  returnCode = returnCode + "\r\nContent-Encoding: " + connection.pendingKey;
               }

               returnCode = returnCode + "\r\n\r\n";
               Debug.println("Doing write C at " + System.currentTimeMillis());
               // The byte count is taken from the string length, so the header text must stay in
               // characters that encode to one byte each for the count to match the bytes.
               connection.output.write(returnCode.getBytes(), 0, returnCode.length());
               Debug.println("Write C ended at " + System.currentTimeMillis());
               byte[] tmp = AttachmentDescriptor.getByteArray(path);
               if (connection.pendingKey != null) {
                  // The body is gzip-compressed when a content encoding was requested.
                  ByteArrayOutputStream bos = new ByteArrayOutputStream();
                  GZIPOutputStream gzo = new GZIPOutputStream(bos);
                  gzo.write(tmp, 0, tmp.length);
                  // finish writes the gzip trailer into bos without closing it; toByteArray before
                  // this would return a truncated stream.
                  gzo.finish();
                  byte[] tmp2 = bos.toByteArray();
                  Debug.println("Doing write D at " + System.currentTimeMillis());
                  connection.output.write(tmp2, 0, tmp2.length);
                  Debug.println("Write D ended at " + System.currentTimeMillis());
                  Debug.println("Went from " + tmp.length + " to " + tmp2.length);
               } else {
                  Debug.println("Doing write E at " + System.currentTimeMillis());
                  connection.output.write(tmp, 0, tmp.length);
                  Debug.println("Write E ended at " + System.currentTimeMillis());
               }
            }
         } else if (inputQuery != null) {
            InputStream is = null;
            try {
               // WSDL names are matched ignoring case, and sid picks which service name the
               // generated document uses.
               if (inputQuery.toLowerCase().equals("fastbugtrack.wsdl") || inputQuery.toLowerCase().equals("fit.wsdl")) {
                  String sid = "FIT";
                  if (inputQuery.toLowerCase().equals("fastbugtrack.wsdl")) {
                     sid = "FastBugTrack";
                  }

                  String returnCode = HttpHandler.HTTP_OK + "Content-Type: text/xml\r\nContent-Disposition: filename=FIT.wsdl\r\n\r\n" + SoapHandler.buildWsdl(sid);
                  Debug.println("Doing write G at " + System.currentTimeMillis());
                  connection.output.write(returnCode.getBytes(), 0, returnCode.length());
                  Debug.println("Write G ended at " + System.currentTimeMillis());
               } else {
                  // Product-specific image and icon names are swapped in before lookup so the
                  // lookups below search for the substituted name.
                  if ("com/other/fit20.gif".equals(inputQuery) && "FastBugTrack".equals(ServerConstants.PRODNAME)) {
                     inputQuery = "com/other/fbt20.gif";
                  }

                  if (inputQuery.endsWith("favicon.ico") && !ServerConstants.PASSIT && "FastBugTrack".equals(ServerConstants.PRODNAME)) {
                     inputQuery = "faviconFBT.ico";
                  }

                  // -1 marks size or time as unknown; the matching headers are left out when not
                  // greater than zero.
                  long fileSize = -1L;
                  long fileLastModified = -1L;
                  // Look in the main archive first, then in each context's archive, then on disk.
                  is = ZipReader.getInstance("").readFile(inputQuery);
                  if (is == null) {
                     Enumeration e = ContextManager.getContextList();
                     ZipEntry entry = null;

                     // Stops at the first context whose archive has the file, and that same
                     // archive supplies the entry for size and time.
                     while(e.hasMoreElements() && is == null) {
                        Integer id = (Integer)e.nextElement();
                        Context context = ContextManager.getInstance().getContext(id.intValue());
                        if (context.mZipReader != null) {
                           is = context.mZipReader.readFile(inputQuery);
                           if (is != null) {
                              entry = context.mZipReader.getZipEntry(inputQuery);
                           }
                        }
                     }

                     if (is == null) {
                        // Names containing ".." are refused before any File is built.
                        if (inputQuery.indexOf("..") >= 0) {
                           throw new Exception("Invalid filename");
                        }

                        // new File("") resolves to the working directory once made canonical, so a
                        // relative name is checked against it unless the upload directory is used
                        // instead.
                        File baseDir = new File("");
                        File file = new File(inputQuery);
                        if (!file.exists()) {
                           File uploadFile = new File(BugManager.UPLOAD_DIR, inputQuery);
                           // When the name is absent under the working directory but present in
                           // the upload directory, both the file and the base for the containment
                           // check switch to the upload directory.
                           if (uploadFile.exists()) {
                              file = uploadFile;
                              baseDir = new File(BugManager.UPLOAD_DIR, "");
                           }
                        }

                        if (!isInside(baseDir, file)) {
                           throw new Exception("Invalid filename");
                        }

                        is = new FileInputStream(file);
                        fileSize = file.length();
                        fileLastModified = file.lastModified();
                     } else if (entry != null) {
                        fileSize = entry.getSize();
                        fileLastModified = entry.getTime();
                     }
                  } else {
                     // The main archive supplied the stream, so its entry gives size and
                     // modification time.
                     ZipEntry ze = ZipReader.getInstance("").getZipEntry(inputQuery);
                     fileSize = ze.getSize();
                     fileLastModified = ze.getTime();
                  }

                  DateFormat df = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
                  // HTTP dates are written in GMT regardless of the server's zone.
                  df.setTimeZone(TimeZone.getTimeZone("GMT"));
                  Date now = new Date();
                  DataInputStream dis = new DataInputStream(is);
                  String returnCode = HttpHandler.HTTP_OK;
                  returnCode = returnCode + "Date: " + df.format(now) + "\r\n";
                  returnCode = returnCode + "Server: FastBugTrack/" + BugTrack.mVersion + "\r\n";
                  // With no Content-Length, the end of the body is marked only by the socket
                  // closing below.
                  if (fileSize > 0L) {
                     returnCode = returnCode + "Content-Length: " + fileSize + "\r\n";
                  }

                  if (fileLastModified > 0L) {
                     Date lm = new Date(fileLastModified);
                     returnCode = returnCode + "Last-Modified: " + df.format(lm) + "\r\n";
                  }

                  returnCode = returnCode + "Cache-Control: max-age=417214\r\nExpires: Fri, 1 Jan 2038 11:39:04 GMT\r\n";
                  // Tests look for the extension anywhere after the first character and run in
                  // order, so "notes.js.txt" is served as text/javascript because ".js" is tested
                  // before ".txt".
                  if (inputQuery.toLowerCase().indexOf(".htm") > 0) {
                     returnCode = returnCode + "Content-Type: text/html\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".ico") > 0) {
                     returnCode = returnCode + "Content-Type: image/x-icon\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".gif") > 0) {
                     returnCode = returnCode + "Content-Type: image/gif\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".png") > 0) {
                     returnCode = returnCode + "Content-Type: image/png\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".jpg") > 0) {
                     returnCode = returnCode + "Content-Type: image/jpeg\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".bmp") > 0) {
                     returnCode = returnCode + "Content-Type: image/bmp\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".css") > 0) {
                     returnCode = returnCode + "Content-Type: text/css\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".html") > 0) {
                     returnCode = returnCode + "Content-Type: text/html\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".shtml") > 0) {
                     returnCode = returnCode + "Content-Type: text/html\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".js") > 0) {
                     returnCode = returnCode + "Content-Type: text/javascript\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".txt") > 0) {
                     returnCode = returnCode + "Content-Type: text/plain\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".csv") > 0) {
                     returnCode = returnCode + "Content-Type: text/csv\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".tar") > 0) {
                     returnCode = returnCode + "Content-Type: application/x-tar\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".xml") > 0) {
                     returnCode = returnCode + "Content-Type: text/xml\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".pdf") > 0) {
                     returnCode = returnCode + "Content-Type: application/pdf\r\n\r\n";
                  } else if (inputQuery.indexOf("importLogs") >= 0) {
                     returnCode = returnCode + "Content-Type: text/plain\r\n\r\n";
                  } else if (inputQuery.toLowerCase().indexOf(".jar") > 0) {
                     returnCode = returnCode + "Content-Type: application/java-archive\r\n\r\n";
                  } else {
                     // Any other type throws before the header is written, so the catch below
                     // sends a clean 404.
                     if (inputQuery.toLowerCase().indexOf(".swf") <= 0) {
                        throw new Exception("Invalid file...");
                     }

                     returnCode = returnCode + "Content-Type: application/x-shockwave-flash\r\n\r\n";
                  }

                  Debug.println("Doing write H at " + System.currentTimeMillis());
                  connection.output.write(returnCode.getBytes(), 0, returnCode.length());
                  Debug.println("Write H ended at " + System.currentTimeMillis());
                  // Streams the resource in 1000-byte blocks, counting bytes only for the debug
                  // log.
                  byte[] b = new byte[1000];
                  int numBytesRead = 0;
                  int totalBytesRead = 0;

                  do {
                     numBytesRead = dis.read(b, 0, b.length);
                     if (numBytesRead > 0) {
                        Debug.println("Doing write I at " + System.currentTimeMillis());
                        connection.output.write(b, 0, numBytesRead);
                        Debug.println("Write I ended at " + System.currentTimeMillis() + " " + numBytesRead + "bytes");
                        totalBytesRead += numBytesRead;
                     }
                  } while(numBytesRead > 0);

                  Debug.println("wrote total: " + totalBytesRead);
                  dis.close();
               }
            } catch (Exception ex) {
               // For "StopTrial" on a host whose externalHostname contains ".trial.", idle-loop
               // counting is switched on and a distinct 404 is sent, returning straight out of
               // handleRequest.
               if ("StopTrial".equals(inputQuery)) {
                  String externalHostname = (String)ContextManager.getGlobalProperties(0).get("externalHostname");
                  if (externalHostname != null && externalHostname.indexOf(".trial.") > 0) {
                     ClientThread.setCountIdleLoops(true);
                     String returnCode = "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\nStopped Trial...<br>";
                     connection.output.write(returnCode.getBytes(), 0, returnCode.length());
                     return;
                  }
               } else if (!(ex instanceof SocketException)) {
                  ExceptionHandler.handleException(ex);
               }

               String returnCode = "HTTP/1.1 404\r\nContent-Type: text/html\r\n\r\nCould not find file...<br>";
               Debug.println("Doing write J at " + System.currentTimeMillis());
               connection.output.write(returnCode.getBytes(), 0, returnCode.length());
               Debug.println("Write J ended at " + System.currentTimeMillis());
            } finally {
               // Closes the resource stream on every outcome, including the lookup failures above.
               if (is != null) {
                  try {
                     is.close();
                  } catch (IOException closeEx) {
                  }
               }
            }
         } else {
            // Neither path nor query was given, so there is nothing to serve.
            String returnCode = "HTTP/1.1 500\r\n\r\n";
            Debug.println("Doing write F at " + System.currentTimeMillis());
            connection.output.write(returnCode.getBytes(), 0, returnCode.length());
            Debug.println("Write F ended at " + System.currentTimeMillis());
         }
      } catch (IOException ioe) {
      }

      // Marks the connection state as 1, then closes the output stream, the socket and the session
      // object in that order.
      connection.state = 1;
      Debug.println("Closing mOs D at " + System.currentTimeMillis());
      connection.output.close();
      Debug.println("Closed mOs D at " + System.currentTimeMillis());
      Debug.println("Closing mSocket D at " + System.currentTimeMillis());
      connection.socket.close();
      Debug.println("Closed mSocket D at " + System.currentTimeMillis());
      connection.close();
   }

   /**
    * Canonical paths resolve ".", ".." and symbolic links before comparing; the trailing separator
    * keeps a base of /data/up from accepting /data/upload2/x while still accepting /data/up/x or
    * the base itself.
    */
   static boolean isInside(File baseDir, File file) throws IOException {
      String basePath = baseDir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.equals(basePath) || filePath.startsWith(prefix);
   }

   public void run() {
      // Counts consecutive idle polls; reset each time a request is handled.
      int loopCount = 0;

      while(true) {
         // The inner loop exits only when BugTrack.mExitFlag is set, and the return after it ends
         // the thread, so the outer loop never runs a second pass.
         while(!BugTrack.mExitFlag) {
            if (this.getRequest() != null) {
               loopCount = 0;

               try {
                  // Exceptions escaping handleRequest are reported and the worker carries on with
                  // the next request.
                  this.handleRequest(this.getRequest());
               } catch (Exception ex) {
                  ExceptionHandler.handleException(ex);
               }

               // Cleared before the next fetch so a finished request is never handled twice.
               this.setRequest((ConnectionArgument)null);
            }

            this.setRequest(RequestQueue.getInstance().nextRequest());
            if (this.getRequest() == null) {
               // Each empty poll is reported to the queue; without keepAlive the thread ends here.
               RequestQueue.getInstance().workerIdle(this.workerId);
               if (!this.keepAlive) {
                  return;
               }
            }

            try {
               // Poll less often the longer the worker stays idle.
               if (this.getRequest() == null) {
                  // Backoff: the first 7200 idle polls sleep 250 ms (about 30 minutes), the next
                  // 7200 sleep 1 s (about 2 more hours), and later polls sleep 3 s.
                  if (++loopCount > 14400) {
                     Thread.sleep(3000L);
                  } else if (loopCount > 7200) {
                     Thread.sleep(1000L);
                  } else {
                     Thread.sleep(250L);
                  }
               }
            } catch (Exception ex) {
               ExceptionHandler.handleException(ex);
            }
         }

         return;
      }
   }
}
