/*
 * Declares what an owner of attachments in one context provides. It names the attachment, version
 * and folder files and their counter files, and keeps descriptors in in-memory tables. It builds
 * folder trees and stores, reads, swaps and deletes content through the storage helper it returns.
 * Versions are addressed together with their parent descriptor. Content is passed in as an Object
 * and read back as a String or an InputStream. Most storage operations may throw IOException or
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Owner of a set of attachments: the issues' attachments (BugManager) or the test
 * specifications' attachments (selroria.fts.TestCaseManager). It names the files and counters
 * of its attachments, keeps them in memory and stores them through its attachment storage
 * helper.
 */
public interface AttachmentManager {

	public int getContextId();

	public String getAttachmentDirectory();

	public String getAttachmentPrefix();

	public String getAttachmentExtension();

	public String getAttachmentCountFile();

	public String getAttachmentVersionCountFile();

	public String getAttachmentFolderCountFile();

	/**
	 * The version directory is chosen per descriptor, unlike the fixed attachment and folder
	 * directories.
	 */
	public String getAttachmentVersionDirectory(AttachmentDescriptor ad);

	public String getAttachmentFolderDirectory();

	public String getAttachmentFolderPrefix();

	public String getAttachmentFolderExtension();

	/**
	 * A folder's file name is derived from the folder id.
	 */
	public String getAttachmentFolderFile(long folderId);

	public String getViewAttachmentPage();

	public String getEditAttachmentPage();

	/**
	 * Takes the name of a counter file, such as one of the three count file getters above, and may
	 * fail with IOException.
	 */
	public long getGenericId(String countFile) throws IOException;

	public IAttachmentStorageHelper getAttachmentStorageHelper();

	public void addAttachment(AttachmentDescriptor ad);

	public void addAttachmentVersion(AttachmentDescriptor ad);

	public void resetAttachmentList();

	public Hashtable getAttachmentList();

	public Hashtable getAttachmentVersionList(AttachmentDescriptor ad);

	public AttachmentDescriptor getAttachment(String filename);

	public Vector getAttachments(long bugId);

	/**
	 * Takes an id, a table of folders, a folder and the root of its tree, and returns an
	 * AttachmentFolder.
	 */
	public AttachmentFolder addAttachmentFolder(long id, Hashtable folderTable, AttachmentFolder folder, AttachmentFolder root) throws IOException, SelroriaDataAccessException;

	/**
	 * The root is looked up by a parent id together with a Vector of attachments.
	 */
	public AttachmentFolder getAttachmentFolderRoot(long parentId, Vector attachments) throws IOException, SelroriaDataAccessException;

	public AttachmentFolder getAttachmentFolder(long id, AttachmentFolder parent, AttachmentFolder root) throws IOException, SelroriaDataAccessException;

	public void storeAttachment(AttachmentDescriptor ad, Object content) throws IOException, SelroriaDataAccessException;

	public void storeAttachmentVersion(AttachmentDescriptor parentAd, AttachmentDescriptor ad, Object content) throws IOException, SelroriaDataAccessException;

	public void storeAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException;

	/**
	 * Like storeAttachmentVersion, takes the parent descriptor, the version's descriptor and the
	 * new content.
	 */
	public void swapAttachmentVersion(AttachmentDescriptor parentAd, AttachmentDescriptor ad, Object content) throws IOException, SelroriaDataAccessException;

	public void updateAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;

	public void deleteAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;

	public void deleteAttachmentVersion(AttachmentDescriptor parentAd, AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;

	public void deleteAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException;

	public String getAttachmentContent(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;

	public String getAttachmentVersionContent(AttachmentDescriptor parentAd, AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;

	public InputStream getAttachmentContentAsStream(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;

	public InputStream getAttachmentVersionContentAsStream(AttachmentDescriptor parentAd, AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException;
}
