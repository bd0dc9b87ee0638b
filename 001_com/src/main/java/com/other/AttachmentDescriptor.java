/*
 * Holds the metadata for one attachment, together with the AttachmentManager used to find its
 * stored size. A value of -1 marks an id, folder or size that is not yet known. Static helpers
 * write a string to a file as ISO-8859-1 bytes.
 */
package com.other;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Date;

public class AttachmentDescriptor {

	// attachment descriptor data
	public long mAttachmentId = -1;
	public long mBugId = 0;
	public int mArchived = 0;
	public String mOriginalFilename = null;
	public String mAttachmentFilename = null;
	public String mParentFilename = null;
	public String mVersion = "1.0";
	public long mFolderId = -1;
	public long mVersionId = -1;
	public String mComment = null;
	public Date mAttachmentDate = null;
	public String mCreatedBy = null;
	public String mContentType = null;
	public int mContextId = -1;
	/**
	 * -1 means the size is unknown; getFileSize returns any value of 0 or more as is, without
	 * asking storage.
	 */
	public long mFileSize = -1;

	public AttachmentManager mAttachmentManager;

	/**
	 * Sets only the manager; ids, names and dates keep their field defaults until the caller fills
	 * them.
	 */
	public AttachmentDescriptor(AttachmentManager Im) {

		mArchived = 0;
		mAttachmentFilename = null;
		mParentFilename = null;
		mAttachmentManager = Im;

	}
	// Get Attachment filesize
	public long getFileSize() {
		if(mFileSize >= 0) {
			return mFileSize;
		}
		
		// With a storage helper, its size lookup is tried first; if that throws, the full content
		// is fetched and its length used, and if that fails too, 0 is returned. Without a helper,
		// the file helper gives the size. No result is saved in mFileSize.
		if(mAttachmentManager.getAttachmentStorageHelper()!=null)
		{
			try {
				return mAttachmentManager.getAttachmentStorageHelper().getContentSize(this);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					return  mAttachmentManager.getAttachmentStorageHelper().getContent(this).length();
				} catch (Exception e1) {
					ExceptionHandler.handleException(e1);
					return 0;
				}
			}
		}
		else
		 return AttachmentFileHelper.getInstance(mAttachmentManager).getFileSize(this);
		
	}

	// constructor for a new attachment
	public AttachmentDescriptor(long bugId, String originalFileName, String contentType, String comment, String login, String version, long folderId, AttachmentManager Im)
		throws IOException {

		// bug id
		mBugId = bugId;
		// get file attributes
		mArchived = 0;
		mAttachmentFilename = null;
		mParentFilename = null;

		mOriginalFilename = originalFileName;
		mContentType = contentType;
		mComment = comment;
		mAttachmentDate = new Date();
		mCreatedBy = login;
		// A null or empty version falls back to "1.0".
		if (version != null && version.length() != 0)
			mVersion = version;
		else
			mVersion = "1.0";
		// Folder ids of zero or less are stored as -1, so folderId 0 becomes -1.
		if (folderId > 0)
			mFolderId = folderId;
		else
			mFolderId = -1;

		mAttachmentManager = Im;

	}
	public static void writeString(String filename, String contents) {
		try {
		byte[] buffer = getByteArray(contents);
		// Overwrites the file rather than appending. Any failure, including a null byte array from
		// getByteArray, is passed to ExceptionHandler and not thrown to the caller.
		FilterOutputStream out = new DataOutputStream(new FileOutputStream(filename, false));
		out.write(buffer);
		out.close();
		
		} catch (Exception exception) {
			ExceptionHandler.handleException(exception);
		}
}
	/**
	 * Returns the ISO-8859-1 bytes of the input string, trying alternative
	 * charset names if the first is not supported.
	 */
	public static byte[] getByteArray(String str) {
		// Stays null if none of the three charset names is accepted, so callers must allow for
		// null.
		byte[] bData = null;
		try {
			bData = str.getBytes("ISO-8859-1");
		} catch (Exception e1) {
			ExceptionHandler.handleException(e1);
			try {
				bData = str.getBytes("ISO8859_1");
			} catch (Exception e2) {
				ExceptionHandler.handleException(e2);
				try {
					bData = str.getBytes("LATIN1");
				} catch (Exception e3) {
					ExceptionHandler.handleException(e3);
				}
			}
		}
		return bData;
	}

	/*
	 * * toString for debugging
	 */
	public String toString() {
		return "Attachment " + mAttachmentId + ", " + mOriginalFilename;
	}

}
