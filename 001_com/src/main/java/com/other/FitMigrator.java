/*
 * Moves an installation to fit.jar. It checks that fit.jar exists, backs up and rewrites each .lax
 * launcher file, backs up server.cfg and appends template and module settings, then writes
 * ignore.cfg. Each step logs through logError, which appends to migrate.out and adds to logText.
 * The first failure prints the collected text and makes migrate return false. Every lax backup is
 * made before any lax file is rewritten, so a failed backup leaves them all unchanged. All paths
 * are relative to the working directory.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class FitMigrator
{

	/**
	 * Values for migrationType; in updateServerCfg anything other than BUG_TYPE gets the issue
	 * template, while updateLaxFile switches jars only for ISSUE_TYPE.
	 */
	public static final int BUG_TYPE = 0;
	public static final int ISSUE_TYPE = 1;

	public static final String LAX_CLASS_PATH_KEY = "lax.class.path=";
	public static final String LAX_MAIN_CLASS_KEY = "lax.main.class=";
	/**
	 * Holds everything logged since the class loaded and is printed to standard output when
	 * migrate returns; it is never cleared, so a second migrate call prints the earlier run as
	 * well.
	 */
	public static String logText = "";

	public static boolean migrate(int migrationType)
	{
		log("Migrating to FIT " + new Date());
		if( !new File("fit.jar").exists() )
		{
			log("fit.jar not found in installation directory.  \nPlease download it from the following page: http://www.product-updates.example/support/upgrades.html");
			System.out.println(logText);
			return false;
		}

		NameFilter nf = new NameFilter();
		nf.addName(".lax");
		// NameFilter treats a piece that starts with '.' as a suffix, so this lists every name in
		// the working directory ending in .lax.
		String[] laxFiles = new File(".").list(nf);
		log("Updating lax file...");

		for( int i = 0; i < laxFiles.length; i++)
		{
			// Skips names that begin with "backup", the prefix backupFile gives its copies, so
			// earlier backups are neither copied nor rewritten.
			if( laxFiles[i].indexOf("backup") != 0 )
			{
				log("Found " + laxFiles[i]);
				try
				{
					log("Backing up " + laxFiles[i] + " as " + backupFile(laxFiles[i]));
				}
				catch(Exception e)
				{
					log("Backup of " + laxFiles[i] + " failed.\n");
					logError("", e);
					System.out.println(logText);
					return false;
				}
			}
		}

		// This pass starts only after every backup in the loop above has succeeded.
		for( int i = 0; i < laxFiles.length; i++)
		{
			if( laxFiles[i].indexOf("backup") != 0 )
			{
				String success = "";
				try
				{
					success += "Updating " + laxFiles[i] + "... ";
					updateLaxFile(laxFiles[i], migrationType);
					success += "done.";
				}
				catch(Exception e)
				{
					log(success + "failed:\n");
					logError("", e);
					System.out.println(logText);
					return false;
				}
				log(success);
			}
		}

		String success = "";
		try
		{
			try
			{
				log("Backing up server.cfg as " + backupFile("server.cfg"));
			}
			catch(Exception e)
			{
				log("Backup of server.cfg failed.\n");
				logError("", e);
				System.out.println(logText);
				return false;
			}

			success = "Updating server.cfg... ";
			updateServerCfg(migrationType);
			success += "done.";
		}
		catch(Exception e)
		{
			log(success + "failed:\n");
			logError("", e);
			System.out.println(logText);
			return false;
		}
		log(success);

		// Replaces any existing ignore.cfg with the single line ".bug".
		success = "Creating ignore.cfg file...";
		try
		{
			FileOutputStream fos = new FileOutputStream("ignore.cfg");
			PrintWriter out = new PrintWriter( fos );
			out.write(".bug\n");
			out.close();
			success += "done.";
		}
		catch(Exception e)
		{
			log(success + "failed:\n");
			logError("", e);
			System.out.println(logText);
			return false;
		}
		log(success);

		System.out.println(logText);
		return true;
	}

	public static String backupFile(String fileName)  throws Exception
	{
		// Takes the first free name: for server.cfg it tries backupserver.cfg, then
		// backup001server.cfg, backup002server.cfg and so on. It copies byte by byte through
		// buffered streams and returns the name used.
		String backupFileName = "backup" + fileName;
		File backupFile = new File("backup" + fileName);
		int i = 0;
		NumberFormat numFmt = new DecimalFormat("000");
		while( backupFile.exists() )
		{
			i++;
			backupFileName = "backup" + numFmt.format(i) + fileName;
			backupFile = new File("backup" + numFmt.format(i) + fileName);
		}
		FileInputStream fis = new FileInputStream(new File(fileName));
		BufferedInputStream bfis = new BufferedInputStream(fis);
		FileOutputStream fos = new FileOutputStream(backupFile);
		BufferedOutputStream bfos = new BufferedOutputStream(fos);
		int val = -1;

		while( (val = bfis.read()) != -1)
		{
			bfos.write(val);
		}

		bfos.close();
		bfis.close();
		fos.close();
		fis.close();

		return backupFileName;
	}

	public static void updateLaxFile(String fileName, int migrationType)  throws Exception
	{
 		File laxFile = new File(fileName);
		String str = null;
		BufferedReader in = openLatin1Reader(new FileInputStream(laxFile) );
		StringBuffer sb = new StringBuffer(2000 );
		String oldJar = "bugserver.jar";
		String newClass = "BugTrack";
		if( migrationType == ISSUE_TYPE )
		{
			oldJar = "issueserver.jar";
			String newClassType = "IssueTrack";
		}
 		while( (str = in.readLine()) != null )
		{
			// Swaps the old jar name for fit.jar inside the class path line and keeps the text
			// around it, so lax.class.path=a.jar;bugserver.jar becomes
			// lax.class.path=a.jar;fit.jar. The line has to contain the old jar name.
			if( str.indexOf(LAX_CLASS_PATH_KEY) >= 0 )
			{
				str = str.substring(0, str.indexOf(oldJar)) + "fit.jar" +
					str.substring(str.indexOf(oldJar) + oldJar.length());
			}
			if( str.indexOf(LAX_MAIN_CLASS_KEY) >= 0 )
			{
				// The whole main class line is replaced, not only its value.
				str = LAX_MAIN_CLASS_KEY + "Fit";
			}
			// Lines are joined again with \n whatever their original ending, and the file is then
			// rewritten in place as Latin-1.
			sb.append(str+"\n");
		}
		in.close();
		byte[] buffer = toLatin1Bytes(sb.toString());
		DataOutputStream out = new DataOutputStream(new FileOutputStream(laxFile));
		out.write(buffer);
		out.close();
	}

	public static void updateServerCfg(int migrationType) throws Exception
	{
		String serverCfgFileName = "server.cfg";
		File serverCfgFile = new File(serverCfgFileName);
		String str = null;

		BufferedReader in = openLatin1Reader( new FileInputStream(serverCfgFile) );
		boolean enterprise = false;
		// Reading stops at the first line that begins with EnableDB=1.
		while( ((str = in.readLine()) != null) && (enterprise == false) )
		{
			if( str.indexOf("EnableDB=1") == 0)
			{
				enterprise = true;
			}
		}
		in.close();

		// The file is opened in append mode, so these settings go after the existing content, and
		// a second run adds them again.
		FileWriter out = new FileWriter(serverCfgFileName, true);
		if( migrationType == BUG_TYPE )
		{
			out.write("Context0TemplateFile=bugtracktemplate.jar\n");
		}
		else
		{
			out.write("Context0TemplateFile=issuetracktemplate.jar\n");
		}
		if( enterprise == true )
		{
			out.write("ActiveModules=enterprise\n");
		}
		out.close();
	}

	public static BufferedReader openLatin1Reader(InputStream is)  throws IOException
	{
		BufferedReader result = null;
		try
		{
			// Tries three names for the same charset in turn. If none is accepted, the last error
			// goes to ExceptionHandler and null is returned; toLatin1Bytes below follows the same
			// pattern.
			result = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
		}
		catch(Exception e1)
		{
			try
			{
				result = new BufferedReader(new InputStreamReader(is, "ISO8859_1"));
			}
			catch(Exception e2)
			{
				try
				{
					result = new BufferedReader(new InputStreamReader(is, "LATIN1"));
				}
				catch(Exception e3)
				{
					ExceptionHandler.handleException(e3);
				}
			}
		}
		return result;
	}

	public static byte[] toLatin1Bytes(String str)
	{
		byte[] result = null;
		try
		{
			result = str.getBytes("ISO-8859-1");
		}
		catch(Exception e1)
		{
			ExceptionHandler.handleException(e1);
			try
			{
				result = str.getBytes("ISO8859_1");
			}
			catch(Exception e2)
			{
				ExceptionHandler.handleException(e2);
				try
				{
					result = str.getBytes("LATIN1");
				}
				catch(Exception e3)
				{
					ExceptionHandler.handleException(e3);
				}
			}
		}
		return result;
	}

	public static void log(String mesg)
	{
		logError(mesg, null);
	}

	public static void logError(String mesg, Exception e)
	{
		try
		{
			// Reopens migrate.out in append mode for each message. A stack trace goes only to the
			// file, while logText gets just the message.
			FileOutputStream fos = new FileOutputStream("migrate.out", true);
			PrintWriter out = new PrintWriter( fos );
			out.write(mesg + "\n");
			logText += mesg + "\n";
			if( e != null)
				e.printStackTrace(out);
			out.close();
		}
		catch( Exception e1 )
		{
			System.err.println("Problems writing ouput file:\n");
			e1.printStackTrace();
		}
	}
}
