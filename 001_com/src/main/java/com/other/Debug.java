/*
 * Global debug logging. println writes only while mDebugFlag is set, and it goes to the file
 * chosen by setOutFile or else to standard output.
 */
package com.other;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class Debug {
    public static boolean mDebugFlag = false;
    public static DataOutputStream mOutFile = null;


    /**
     * If the file cannot be opened, the previous stream stays in place and the error goes to
     * ExceptionHandler.
     */
    public static void setOutFile(String s) {
	try {
	    mOutFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(s)));
	    ExceptionHandler.addMessage("DEBUG file set : " + s);
	} catch (Exception e) {
	    ExceptionHandler.handleException(e);
	}
    }

    public static void println(String s) {
	try {
	    if (mDebugFlag) {
		if (mOutFile != null) {
		    mOutFile.writeBytes(s+"\n");
		    // Flushes after each line so the file is current after every call.
		    mOutFile.flush();
		} else
		    System.out.println(s);
	    }
	} catch (Exception e) {
	    ExceptionHandler.handleException(e);
	}
    }


}
