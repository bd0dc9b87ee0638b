/*
 * Reads and writes user profiles, one file per uid, and manages the uid counter file. getInstance
 * keeps one helper per context id and rebinds it to the latest BugManager. Every later call uses
 * that manager's directory, profile list and id counter. Load and store failures are passed to
 * ExceptionHandler and then thrown as SelroriaDataAccessException.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Stores user profiles as files "U<uid>.use" (first line the login id); new profiles take their
 * uid from the "UCount" counter.
 */
public class UserFileHelper extends FileHelper implements IUserStorageHelper {
	// one helper per context id
	private static Hashtable instances = new Hashtable();

	private UserFileHelper(BugManager bm) {
		super(bm, ".use", "U");
	}

	/**
	 * Every call swaps in the bug manager passed.
	 */
	public static UserFileHelper getInstance(BugManager bm) {
		Integer key = new Integer(bm.mContextId);
		if (instances.get(key) == null) {
			instances.put(key, new UserFileHelper(bm));
		}
		UserFileHelper helper = (UserFileHelper) instances.get(key);
		// Because helpers are shared, code holding an earlier reference also switches to this
		// manager.
		helper.mBugManager = bm;
		return helper;
	}

	public void doReset() {
		mBugManager.resetUserProfileList();
	}

	/**
	 * On a load failure nothing is added to the manager, and the exception passes on.
	 */
	public void doLoad(long uid, boolean bInitial) throws SelroriaDataAccessException {
		UserProfile up = loadUser(uid);
		mBugManager.addUserProfile(up);
	}

	public UserProfile loadUser(long uid) throws SelroriaDataAccessException {
		try {
			BufferedReader reader = getBufferedReader("U" + uid + ".use");
			UserProfile up = new UserProfile(mBugManager.mContextId);
			up.decodeUserInfo(reader, uid);
			reader.close();
			return up;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			// For example, uid 17 gives "Load 17: User Data Access Exception".
			throw new SelroriaDataAccessException("Load " + uid + ": User Data Access Exception");
		}
	}

	public void storeUser(UserProfile up) throws SelroriaDataAccessException {
		// A null directory means the bug manager's own directory.
		storeUser(up, null);
	}

	/**
	 * A new profile (negative uid) takes the next "UCount" id first.
	 */
	public void storeUser(UserProfile up, String directory) throws SelroriaDataAccessException {
		try {
			// The new id is set on the profile before the write, so the profile keeps it even if
			// the write fails. If getUserId returns 42, the file becomes "U42.use".
			if (up.mUid < 0) {
				up.mUid = mBugManager.getUserId();
			}
			String dir = mBugManager.getBugDirectory();
			if (directory != null) {
				dir = directory;
			}
			storeFile(dir, "U" + up.mUid + ".use", AttachmentDescriptor.getByteArray(up.encodeUserInfo()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			throw new SelroriaDataAccessException("Store " + up.mUid + ": User Data Access Exception");
		}
	}

	public void setUserId(long uid) throws IOException {
		setGenericId(BugManager.UID_FILE, uid);
	}

	public long getUserIdNoIncrement() throws IOException {
		// Reads the same BugManager.UID_FILE counter that setUserId writes.
		return getGenericIdNoIncrement(BugManager.UID_FILE);
	}

	public void deleteUserData() throws Exception {
		deleteExtensionData();
		File uCount = new File(mBugManager.mBugDir, BugManager.UID_FILE);
		uCount.delete();
	}
}
