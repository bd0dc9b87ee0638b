/*
 * Models a folder in an attachment tree. Each folder holds its own lists of attachments and child
 * folders, and refers to its parent only by id. The no-argument and record-id constructors make a
 * root folder with id 0, named from ROOTFOLDERNAME.
 */
package com.other;

import java.util.Date;
import java.util.Vector;

public class AttachmentFolder {

	// attachment folder data
	public String ROOTFOLDERNAME = "Main Folder";
	public int mContextId = -1;
	public int mArchived = 0;
	public long mFolderId = -1;
	public long mParentFolderId = -1;
	public long mBugId = -1;
	public boolean mGlobal = false;
	public String mFolderName = null;
	public String mCreatedBy = null;
	public Date mCreatedDate = null;
	public Vector mAttachmentList = new Vector();
	public Vector mFolderList = new Vector();

	//  constructor
	public AttachmentFolder() {

		// Id 0 marks the root; mParentFolderId and mBugId stay -1 here.
		mFolderId = 0;
		mFolderName = ROOTFOLDERNAME;
	}
	//  constructor
	public AttachmentFolder(long bugId) {

		// bug id
		mFolderId = 0;
		mFolderName = ROOTFOLDERNAME;
		mBugId = bugId;
	}

	//  constructor
	public AttachmentFolder(
		long folderId,
		long parentFolderId,
		long bugId,
		boolean global,
		String folderName,
		String createdBy,
		Date createdDate) {

		// folder data
		mFolderId = folderId;
		mParentFolderId = parentFolderId;
		mBugId = bugId;
		mGlobal = global;
		mFolderName = folderName;
		mCreatedBy = createdBy;
		mCreatedDate = createdDate;
	}
	// add attachment
	public void addAttachment(AttachmentDescriptor att) {
		// Appends without checking for nulls or duplicates. The getters return the live vectors,
		// so changes made through them change this folder.
		mAttachmentList.add(att);
	}
	// return attachment list
	public Vector getAttachmentList() {
		return mAttachmentList;
	}

	// add folder
	public void addFolder(AttachmentFolder folder) {
		mFolderList.add(folder);
	}
	// return folder List
	public Vector getFolderList() {
		return mFolderList;
	}

}
