package com.other;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class loader and resource reader over a list of jars. The shared reader holds ext.jar, server.jar,
 * fit.jar and every template, module and library jar added later; a private reader holds one jar only.
 * Jars are searched in the order they were added. Classes are asked from the parent loader first,
 * so the classes on the class path are never loaded a second time.
 */
public class ZipReader extends ClassLoader
{
	private static ZipReader mInstance = null;

	// the open jars, in lookup order, and their paths
	private Vector mZipFiles = new Vector();
	private Vector mJarNames = new Vector();

	private ZipReader()
	{
		// The parent is this class's own loader, so parent-first lookup finds class-path classes
		// before any jar.
		super(ZipReader.class.getClassLoader());
	}

	/**
	 * The shared reader. It is created empty when nothing has opened it yet.
	 */
	public static synchronized ZipReader getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ZipReader();
		}
		return mInstance;
	}

	/**
	 * The shared reader; the name is not used.
	 */
	public static synchronized ZipReader getInstance(String name)
	{
		return getInstance();
	}

	/**
	 * Opens the given jars into the shared reader, in order. A missing jar is skipped, except the main
	 * jar (ServerConstants.JARFILENAME), whose absence throws.
	 */
	public static synchronized ZipReader getInstance(Vector jarNames) throws IOException
	{
		// Jars are added to the one shared reader; jars opened earlier stay in it.
		ZipReader reader = getInstance();
		for (int i = 0; i < jarNames.size(); i++)
		{
			String jarName = (String)jarNames.elementAt(i);
			try
			{
				reader.addJar(jarName);
			}
			catch (IOException e)
			{
				// Only the main jar is required; any other missing or unreadable jar is skipped.
				if (ServerConstants.JARFILENAME.equals(jarName))
				{
					throw e;
				}
			}
		}
		return reader;
	}

	/**
	 * A reader over this one jar, not shared; throws when the jar cannot be opened.
	 */
	public static ZipReader getPrivateZipReader(String jarPath) throws IOException
	{
		// The reader is not shared. Classes it defines are distinct from the shared reader's, even
		// under the same name.
		ZipReader reader = new ZipReader();
		reader.addJar(jarPath);
		return reader;
	}

	/**
	 * Adds the jar at the end of the lookup order. A jar added again is opened anew in its old place,
	 * since its file may have been written again meanwhile.
	 */
	public synchronized void addJar(String jarPath) throws IOException
	{
		File file = new File(jarPath);
		if (!file.isFile())
		{
			throw new IOException("Jar not found: " + jarPath);
		}
		// The jar is opened before the lists change, so an unreadable jar throws and leaves the
		// lookup order as it was.
		ZipFile zipFile = new ZipFile(file);
		// The canonical path lets one jar named by different paths keep a single slot.
		String name = file.getCanonicalPath();
		int index = mJarNames.indexOf(name);
		if (index >= 0)
		{
			mZipFiles.setElementAt(zipFile, index);
		}
		else
		{
			mJarNames.addElement(name);
			mZipFiles.addElement(zipFile);
		}
	}

	/**
	 * A copy is taken under the lock, so lookups run without holding it while addJar changes the
	 * lists.
	 */
	private synchronized Object[] getZipFiles()
	{
		Object[] zipFiles = new Object[mZipFiles.size()];
		mZipFiles.copyInto(zipFiles);
		return zipFiles;
	}

	/**
	 * The entry and the jar holding it, from the first jar that has it; null when no jar has it.
	 */
	private Object[] findEntry(String entryName)
	{
		Object[] zipFiles = getZipFiles();
		for (int i = 0; i < zipFiles.length; i++)
		{
			ZipFile zipFile = (ZipFile)zipFiles[i];
			ZipEntry entry = zipFile.getEntry(entryName);
			// getEntry also matches a directory entry "name/"; such a match is skipped so a later
			// jar's file can be found.
			if (entry != null && !entry.isDirectory())
			{
				return new Object[] { zipFile, entry };
			}
		}
		return null;
	}

	/**
	 * The contents of the named entry from the first jar that has it, or null when none has it.
	 */
	public InputStream readFile(String entryName)
	{
		Object[] found = findEntry(entryName);
		if (found == null)
		{
			return null;
		}
		try
		{
			// The caller must close the returned stream.
			return ((ZipFile)found[0]).getInputStream((ZipEntry)found[1]);
		}
		catch (IOException e)
		{
			ExceptionHandler.handleException(e);
			return null;
		}
	}

	/**
	 * The named entry from the first jar that has it, or null when none has it.
	 */
	public ZipEntry getZipEntry(String entryName)
	{
		Object[] found = findEntry(entryName);
		if (found == null)
		{
			return null;
		}
		return (ZipEntry)found[1];
	}

	/**
	 * Every entry of every jar, jar by jar in lookup order.
	 */
	public Enumeration getAllZipEntries()
	{
		Vector entries = new Vector();
		Object[] zipFiles = getZipFiles();
		for (int i = 0; i < zipFiles.length; i++)
		{
			// A name present in several jars appears once per jar.
			Enumeration e = ((ZipFile)zipFiles[i]).entries();
			while (e.hasMoreElements())
			{
				entries.addElement(e.nextElement());
			}
		}
		return entries.elements();
	}

	/**
	 * Defines a class the parent loader does not have from its .class entry in the jars.
	 */
	protected Class findClass(String name) throws ClassNotFoundException
	{
		// For example, "com.other.Foo" is read from the entry "com/other/Foo.class".
		InputStream in = readFile(name.replace('.', '/') + ".class");
		if (in == null)
		{
			throw new ClassNotFoundException(name);
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read with a non-empty buffer returns at least one byte or -1, so > 0 ends only at
			// the end of the stream.
			while ((count = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, count);
			}
			in.close();
			byte[] classBytes = bytes.toByteArray();
			return defineClass(name, classBytes, 0, classBytes.length);
		}
		catch (IOException e)
		{
			// A read failure is reported as not found, with the IOException as the cause.
			throw new ClassNotFoundException(name, e);
		}
	}
}
