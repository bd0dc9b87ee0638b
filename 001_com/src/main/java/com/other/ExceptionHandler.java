/*
 * Keeps a bounded in-memory history of messages and exceptions and mirrors each one to standard
 * output and to an append-only except.log in the working directory, each behind its own switch.
 * The static methods reach one lazily created shared instance, and its synchronized methods update
 * two parallel vectors, one of entries and one of timestamps. appendMessage extends the last text
 * entry instead of adding a new one. getStackTrace renders the whole history as text, and
 * junitHook turns any recorded history into a thrown Exception, so clear() must run before a check
 * that should pass.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

public class ExceptionHandler {

  private static ExceptionHandler instance = null;
  /**
   * Limit on the history size; the oldest entry is dropped once the 1001st one is added.
   */
  private static int maxEntries = 1000;
  /**
   * Holds either String messages or Throwables; index i here pairs with index i in timestamps, so
   * both vectors must always be added to and trimmed together.
   */
  Vector  entries = new Vector();
  Vector timestamps = new Vector();

  boolean logToFile = true;
  boolean logToConsole = true;

  private ExceptionHandler() {
  }

  public synchronized void setWrite(boolean writeFileEntries) {
    logToFile = writeFileEntries;
  }

  public synchronized void setPrint(boolean printToConsole) {
    logToConsole = printToConsole;
  }

  public static ExceptionHandler getInstance() {
    if (instance == null)
      instance = new ExceptionHandler();
    return instance;
  }

  public synchronized void clear() {
    entries.setSize(0);
    timestamps.setSize(0);
  }

  /**
   * Console and file get the raw postfix with no timestamp header; in memory it is joined onto the
   * last entry only when that entry is a String, otherwise it becomes a new entry through
   * handleAddMessage.
   */
  public synchronized void handleAppendMessage(String postfix) {
    if (logToConsole) {
      System.out.print(postfix);
    }
    
    if (logToFile) {
      try {
        // The file is opened in append mode and closed on every call, so nothing stays open
        // between log calls.
        FileOutputStream out = new FileOutputStream("except.log", true);
        PrintWriter pw = new PrintWriter(out);
        pw.write(postfix);
        pw.close();
        
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    Object last = null;
    if (entries.size() > 0)
      last = entries.lastElement();
    if (last instanceof String ) {
      String newLast = ((String)last) + postfix;
      if (newLast != null)
        entries.setElementAt(newLast, entries.size() - 1);
    } else
      handleAddMessage(postfix);
  }

  public synchronized void handleAddMessage(String m) {
    if (logToConsole) {
      System.out.println("[" + (new Date()) + "] - Message: " + m);
    }
    
    if (logToFile) {
      try {
        FileOutputStream out = new FileOutputStream("except.log", true);
        PrintWriter pw = new PrintWriter(out);
        pw.write("\n[" + (new Date()) + "] - Message: ");
        pw.write(m);
        pw.close();
        
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    entries.addElement(m);
    timestamps.addElement(new Date());
    // Dropping index 0 from both vectors keeps each entry aligned with its timestamp.
    if (entries.size() > maxEntries) {
      entries.removeElementAt(0);
      timestamps.removeElementAt(0);
    }
  }

  public synchronized void recordException(Throwable t) {
    if (logToConsole) {
      t.printStackTrace();
    }
    
    if (logToFile) {
      try {
        FileOutputStream out = new FileOutputStream("except.log", true);
        PrintWriter pw = new PrintWriter(out);
        Date currentDate = new Date();
        pw.write("\n[" + currentDate + "] - Exception: ");
        System.out.println(currentDate);
        t.printStackTrace(pw);
        pw.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Only exception logging checks the file size, so message-only logging never shrinks the
      // log.
      shrinkLogFile("except.log");
    }
    
    entries.addElement(t);
    timestamps.addElement(new Date());
    if (entries.size() > maxEntries) {
      entries.removeElementAt(0);
      timestamps.removeElementAt(0);
    }
  }

  /**
   * Static synchronized locks the class, which is a different lock from the instance one held by
   * recordException.
   */
  public synchronized static void shrinkLogFile(String fileName)
  {
    try {
      File infile = new File(fileName);
      // Acts only above 2,000,000 bytes and keeps roughly the last 1,000,000; for example a
      // 2,500,000 byte file gives a start position of 1,500,000.
      if(infile.length() > 2*1000*1000)
      {
        // Get to new start location
        BufferedReader in = new BufferedReader(new FileReader(infile));
        long newStartPos = infile.length() - 1000*1000;
        in.skip(newStartPos);      
        // Reading the rest of the line at the cut point lets the copy begin just after that line's
        // characters.
        String line = in.readLine();
        in.close();

        // Open file again for actual binary copy
        FileInputStream fin = new FileInputStream(infile);
        BufferedInputStream bin = new BufferedInputStream(fin);
        bin.skip(newStartPos + line.length());
        
        File tempfile = new File("except-temp.log");
        FileOutputStream fout = new FileOutputStream(tempfile);

        // Copy
        byte[] ba = new byte[1000];
        int n;
        while((n = bin.read(ba,0,1000)) > 0)
          fout.write(ba,0,n);

        fout.close();
        bin.close();
        fin.close();
        // The old file is deleted and the temporary copy in the working directory takes its name.
        infile.delete();
        tempfile.renameTo(infile);
      }
    }
    catch (Exception e) { e.printStackTrace(); };    
  }
  
  /**
   * Writes one header per entry with its timestamp, then the stack trace for a Throwable, the text
   * for a String, or the object's string form for anything else.
   */
  public synchronized String getStackTrace() {
    StringWriter sw = new StringWriter();
    PrintWriter  pw = new PrintWriter(sw);

    for (int i = 0; i < entries.size(); i++) {
      Object e = entries.elementAt(i);


      
      if (e instanceof Throwable) {
        pw.print("[" + timestamps.elementAt(i) + "] - Exception\n");
        ((Throwable) e).printStackTrace(pw);
      }
      else if (e instanceof String) {
        pw.print("[" + timestamps.elementAt(i) + "] - Message\n");
        pw.print((String) e);
      }
      else {
        pw.print("[" + timestamps.elementAt(i) + "] -- unknown\n");
        pw.print(e);
      }
    }

    pw.close();

    return sw.toString();
  }

  public static void handleException(Throwable t) {
    getInstance().recordException(t);
  }

  public static void addMessage(String m) {
    getInstance().handleAddMessage(m);
  }

  /**
   * appendMessage is for appending messages, usually on the same line
   */
  public static void appendMessage(String postfix) {
    getInstance().handleAppendMessage(postfix);
  }

  /**
   * An empty history renders as an empty string and nothing is thrown; otherwise the whole
   * rendered history becomes the exception message.
   */
  public static void junitHook() throws Exception {
    String sTrace = getInstance().getStackTrace();
    if(sTrace.length() > 0)
    {
      Exception e = new Exception(sTrace);
      throw e;
    }
  }

}
