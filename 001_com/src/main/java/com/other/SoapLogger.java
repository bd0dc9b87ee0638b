/*
 * Keeps one SOAP logger per context, created on first getInstance and cached in a static table.
 * log appends a timestamped line to logs/soap<context>.log and shrinks the file. It also keeps the
 * newest 50 entries in memory for getLog. The enabled flag is read from the global
 * "enableSoapLogging" property at construction. setLoggingEnabled changes both the flag and the
 * stored property.
 */
package com.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class SoapLogger {
  public int contextId = -1;

  private static Hashtable instances = new Hashtable();
  private boolean loggingEnabled = false;
  private static int maxEntries = 50;
  private Vector entries = new Vector();
  private Vector timestamps = new Vector();

  public static SoapLogger getInstance(int contextId) {
    ContextManager.invalidContextCheck(contextId);
    Integer key = new Integer(contextId);
    if (instances.get(key) == null) {
      SoapLogger instance = new SoapLogger(contextId);
      instances.put(key,instance);
    }
    return (SoapLogger)instances.get(key);
  }

  private SoapLogger(int contextId) {
    this.contextId = contextId;
    loggingEnabled = isLoggingEnabled();
  }

  public boolean isLoggingEnabled() {
    // Reads the live property each time, whereas log checks the cached flag. logForContext
    // therefore writes only when both are on.
    return (ContextManager.getGlobalProperties(contextId).get("enableSoapLogging") != null);
  }

  public void setLoggingEnabled(boolean loggingEnabled) {
    Hashtable globalProperties = ContextManager.getGlobalProperties(contextId);
    if (loggingEnabled) {
      this.loggingEnabled = true;
      globalProperties.put("enableSoapLogging","1");
    } else {
      this.loggingEnabled = false;
      globalProperties.remove("enableSoapLogging");
    }
    try {
      // Persists the changed server properties. A failure is reported, while the in-memory flag
      // keeps its new value.
      ContextManager.getConfigInfo(contextId).updateHashtable(ConfigInfo.SERVER,globalProperties);
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
    }

  }

  public synchronized void log(String object) {
    if (loggingEnabled) {
      try {
        // Creates the relative "logs" directory if needed so the append stream can open; the
        // returned File is not used.
        getLogDirectory();
        FileOutputStream fileStream =
          new FileOutputStream("logs/soap" + contextId + ".log",true);
        PrintWriter writer = new PrintWriter(fileStream);
        writer.write("[" + new Date() + "]" + " - ");
        writer.write(object + "\n");
        writer.close();
        
        // The file is shrunk after every write, which bounds its size independently of the
        // in-memory list.
        ExceptionHandler.shrinkLogFile("logs/soap" + contextId + ".log");
        
      } catch (Exception e) {
         e.printStackTrace();
      }
      // The in-memory record is added even when the file write failed, because the catch above
      // only prints the exception.
      entries.addElement(object);
      timestamps.addElement(new Date());
      // Drops the oldest entry once the list passes 50. Removing from both vectors keeps each
      // timestamp at the same index as its entry.
      if (entries.size() > maxEntries) {
        entries.removeElementAt(0);
        timestamps.removeElementAt(0);
      }
    }
  }

  public static File getLogDirectory() {
    File logDir = new File("logs");
    if (!logDir.exists()) {
      logDir.mkdir();
    }
    return logDir;
  }


  public static void logForRequest(Request request, String msg) {
    logForContext(msg,ContextManager.getContextId(request));
  }

  public static void logForContext(String msg, int contextId) {
    if (getInstance(contextId).isLoggingEnabled()) {
      getInstance(contextId).log(msg);
    }
  }

  public synchronized String getLog() {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    for (int i=0;i<entries.size();i++) {
      Object entry = entries.elementAt(i);
      printWriter.print("[" + timestamps.elementAt(i) + "]" + " - " + entry + "\n");
    }
    printWriter.close();
    return stringWriter.toString();
  }

  public synchronized void clearLog() {
    entries.setSize(0);
    timestamps.setSize(0);
  }
}
