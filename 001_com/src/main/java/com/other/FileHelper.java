package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the file storage helpers. Every record is a file named prefix + id + extension in the
 * helper's directory (the context's data directory unless the subclass moves it). A file that
 * is not in the directory is read from the context's template jar instead; "deleting" a template
 * file puts its name on the context's ignore list.
 */
public abstract class FileHelper {
	protected BugManager mBugManager = null;
	protected String mDir = null;
	// null: any leading non-digits, as in "c12.cs" or "P3.prj"
	protected String mPrefix = null;
	protected String mExtension = null;
	protected int mContextId = 0;

	/**
	 * Only setDataAvailable changes this; checkDataConnection reports the flag and does not touch
	 * storage.
	 */
	private boolean mDataAvailable = true;

	protected FileHelper(BugManager bm, String extension) {
		this(bm, extension, null);
	}

	protected FileHelper(BugManager bm, String extension, String prefix) {
		this(bm.getBugDirectory(), bm.mContextId, extension, prefix);
		mBugManager = bm;
	}

	protected FileHelper(String dir, int contextId, String extension, String prefix) {
		mDir = dir;
		mContextId = contextId;
		mExtension = extension;
		mPrefix = prefix;
	}

	/**
	 * Clears the in-memory list that doLoad fills.
	 */
	public abstract void doReset();

	/**
	 * Loads one record and hands it to its manager; bInitial is true for the records of the
	 * template jar.
	 */
	public abstract void doLoad(long id, boolean bInitial) throws IOException;

	/**
	 * Loads the template jar's records, then the directory's. A template file that also is in
	 * the directory is loaded once, from the directory.
	 */
	public void init() throws IOException {
		// Cleared first, so a repeated init keeps no records from before.
		doReset();
		String[] dirList = new File(mDir).list();
		// File.list gives null for a missing or unreadable directory; then only template records
		// load.
		if (dirList == null) dirList = new String[0];
		Hashtable inDir = new Hashtable();
		for (int i = 0; i < dirList.length; i++) {
			inDir.put(dirList[i], dirList[i]);
		}
		String[] zipList = getContext().getFileList();
		Vector templateList = new Vector();
		for (int i = 0; i < zipList.length; i++) {
			// A template name also in the directory is skipped, so the directory copy is the one
			// loaded.
			if (inDir.get(zipList[i]) == null) templateList.addElement(zipList[i]);
		}
		String[] templateNames = new String[templateList.size()];
		templateList.copyInto(templateNames);
		processFileList(templateNames, true);
		processFileList(dirList, false);
	}

	/**
	 * Calls doLoad for every name that is one of this helper's record files; a record that fails
	 * to load is logged and skipped.
	 */
	public void processFileList(String[] names, boolean bInitial) {
		for (int i = 0; i < names.length; i++) {
			long id = getIdFromName(names[i]);
			// Names that are not record files are skipped.
			if (id < 0) continue;
			try {
				doLoad(id, bInitial);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * @return the id in a record file name, e.g. 12 for "c12.cs", or -1 for any other name
	 */
	protected long getIdFromName(String name) {
		// A name with '/' lies in a sub folder and is never a record. e.g. ".cs" accepts "c12.cs"
		// only.
		if (name == null || name.indexOf('/') >= 0 || !name.endsWith(mExtension)) return -1;
		String idString = name.substring(0, name.length() - mExtension.length());
		if (mPrefix != null) {
			// e.g. prefix "c": "c12.cs" gives "12", "d12.cs" gives -1.
			if (!idString.startsWith(mPrefix)) return -1;
			idString = idString.substring(mPrefix.length());
		} else {
			// No prefix: leading non-digits are dropped, "P3.prj" gives "3"; "P3a.prj" is rejected
			// below.
			int i = 0;
			while (i < idString.length() && !Character.isDigit(idString.charAt(i))) i++;
			idString = idString.substring(i);
		}
		if (idString.length() == 0) return -1;
		// Rejects the '+' or '-' sign Long.parseLong would accept.
		for (int i = 0; i < idString.length(); i++) {
			if (!Character.isDigit(idString.charAt(i))) return -1;
		}
		try {
			return Long.parseLong(idString);
		} catch (NumberFormatException e) {
			// Digits beyond the long range, e.g. 20 nines, give -1.
			return -1;
		}
	}

	protected Context getContext() {
		return ContextManager.getInstance().getContext(mContextId);
	}

	/**
	 * Opens a file of the template jar, unless its name is on the ignore list.
	 * @return the stream, or null if the template has no such file
	 */
	protected InputStream getTemplateStream(String name) throws IOException {
		Context context = getContext();
		if (context.mZipReader == null) return null;
		// the ignore list is not there while the configuration itself is being loaded
		ConfigInfo configInfo = context.getConfigInfo();
		Hashtable ignore = null;
		if (configInfo.mMasterHashtable != null) ignore = configInfo.getHashtable(ConfigInfo.IGNORE);
		// A deleted template file is on the ignore list and counts as absent.
		if (ignore != null && ignore.get(name) != null) return null;
		return context.mZipReader.readFile(name);
	}

	/**
	 * Opens name (a path relative to the helper's directory) in the directory, else in the
	 * context's template jar.
	 */
	public BufferedInputStream getBufferedInputStream(String name) throws IOException {
		File file = new File(mDir, name);
		// A file in the directory wins over the template's copy.
		if (file.exists()) {
			return new BufferedInputStream(new FileInputStream(file));
		}
		InputStream in = getTemplateStream(name);
		if (in == null) {
			// The error names the directory path even though the template jar was tried as well.
			throw new FileNotFoundException(file.getPath());
		}
		return new BufferedInputStream(in);
	}

	public BufferedReader getBufferedReader(String name) throws IOException {
		return BugManager.getProperBufferedReader(getBufferedInputStream(name));
	}

	/**
	 * Writes data to dir/name, creating the directories it needs.
	 */
	public void storeFile(String dir, String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		File parent = file.getParentFile();
		// If the directories cannot be made, opening the stream below throws.
		if (parent != null && !parent.exists()) parent.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// The stream is closed even if the write fails; a partly written file may remain.
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes the file from the directory and hides the template jar's copy.
	 */
	public void deleteFile(String name) throws IOException {
		File file = new File(mDir, name);
		// A failed delete is only printed; the template copy is still hidden.
		if (file.exists() && !file.delete()) {
			System.out.println("Unable to remove : " + name);
		}
		Context context = getContext();
		if (context.mZipReader != null) {
			// Hidden even when no directory file existed, so the record does not come back from
			// the template.
			context.deleteFile(name);
		}
	}

	/**
	 * Moves the file of a deleted or duplicate record to the "trash" folder of the helper's
	 * directory, where an earlier copy is replaced, and hides the template jar's copy.
	 */
	public void trashFile(int contextId, String name) throws Exception {
		File file = new File(mDir, name);
		if (file.exists()) {
			File trashDir = new File(mDir, "trash");
			trashDir.mkdirs();
			File trashFile = new File(trashDir, name);
			// An earlier trash copy is removed first, since File.renameTo may fail onto an
			// existing file.
			if (trashFile.exists()) trashFile.delete();
			if (!file.renameTo(trashFile)) {
				throw new IOException("Unable to move " + name + " to " + trashDir.getPath());
			}
		}
		// The template is looked up in contextId's context, which may differ from mContextId.
		Context context = ContextManager.getInstance().getContext(contextId);
		if (context.mZipReader != null) {
			context.deleteFile(name);
		}
	}

	/**
	 * Deletes every record file of this helper, in the directory and in the template jar.
	 */
	public void deleteExtensionData() throws Exception {
		String[] dirList = new File(mDir).list();
		for (int i = 0; dirList != null && i < dirList.length; i++) {
			// Only names getIdFromName accepts are deleted; other files in the directory stay.
			if (getIdFromName(dirList[i]) >= 0) {
				Debug.println("deleteExtensionData:" + dirList[i]);
				if (!new File(mDir, dirList[i]).delete()) {
					System.out.println("Unable to remove : " + dirList[i]);
				}
			}
		}
		Context context = getContext();
		if (context.mZipReader != null) {
			String[] zipList = context.getFileList();
			for (int i = 0; i < zipList.length; i++) {
				if (getIdFromName(zipList[i]) >= 0) context.deleteFile(zipList[i]);
			}
		}
	}

	// Counter files hold the last id handed out and live in the context's data directory.
	protected String getCounterDirectory() {
		// Helpers built on a BugManager keep counters in its mBugDir, even when mDir was moved.
		if (mBugManager != null) return mBugManager.mBugDir;
		return mDir;
	}

	/**
	 * Records id as the last one handed out for the counter.
	 */
	public void setGenericId(String countFile, long id) throws IOException {
		setGenericId(countFile, id, getCounterDirectory());
	}

	public void setGenericId(String countFile, long id, String dir) throws IOException {
		// The id is written as decimal text, e.g. "41"; getGenericIdNoIncrement then returns 42.
		storeFile(dir, countFile, AttachmentDescriptor.getByteArray("" + id));
	}

	/**
	 * @return the next free id of the counter, without taking it. A counter that is neither in
	 * the directory nor in the template jar starts the ids at 1.
	 */
	public long getGenericIdNoIncrement(String countFile) throws IOException {
		InputStream in;
		File file = new File(getCounterDirectory(), countFile);
		if (file.exists()) {
			in = new FileInputStream(file);
		} else {
			in = getTemplateStream(countFile);
			if (in == null) return 1;
		}
		BufferedReader reader = BugManager.getProperBufferedReader(in);
		try {
			String line = reader.readLine();
			// Only the first line counts; an empty file gives a null line and so the IOException
			// below.
			return Long.parseLong(line.trim()) + 1;
		} catch (Exception e) {
			throw new IOException("Counter " + countFile + " is unreadable: " + e);
		} finally {
			// The reader is closed on every path, including a returned value.
			reader.close();
		}
	}

	public String getDataAccessError() {
		return ("<B>Data Access Error.  The data files could not be read or written</B><P>");
	}

	public boolean checkDataConnection() {
		return isDataAvailable();
	}

	public boolean isDataAvailable() {
		return mDataAvailable;
	}

	public void setDataAvailable(boolean value) {
		mDataAvailable = value;
	}
}
