/*
 * Declares the storage operations for attachments: loading, storing, updating and deleting them,
 * moving them to and from an archive by entry id, reading their content as text, size or stream,
 * keeping versions of an attachment, and managing the folders that hold them. The same four
 * data-status methods open IBugStorageHelper and IProjectStorageHelper, so callers can check
 * availability the same way for each kind of data. Most attachment, version and folder operations
 * declare both IOException and SelroriaDataAccessException, and callers must handle either one.
 */
package com.other;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public interface IAttachmentStorageHelper {

  public String getDataAccessError ();

  public boolean checkDataConnection();
  
  public boolean isDataAvailable ();

  public void setDataAvailable (boolean status);

  
  AttachmentDescriptor loadAttachment (long lEntryId)throws SelroriaDataAccessException, IOException;

  void archiveAttachment (AttachmentDescriptor attachment) throws java.io.IOException, SelroriaDataAccessException;

  /**
   * Unarchiving is keyed by entry id and returns a Vector, while archiving takes a single
   * descriptor.
   */
  Vector unarchiveAttachment (long entryId) throws java.io.IOException, SelroriaDataAccessException;

  void deleteAttachment (AttachmentDescriptor attachment) throws IOException, SelroriaDataAccessException;

  void deleteArchivedAttachments (long entryId) throws IOException, SelroriaDataAccessException;

  void updateAttachment (AttachmentDescriptor attachment) throws SelroriaDataAccessException, IOException ;

  /**
   * Content is passed as an untyped Object together with the descriptor. The version store and
   * swap methods below take the same pair plus the version descriptor.
   */
  void storeAttachment (AttachmentDescriptor attachment, Object pAttachmentContent) throws SelroriaDataAccessException, IOException ;
  
  void init () throws java.io.IOException;

  String getContent (AttachmentDescriptor attachment) throws IOException, SelroriaDataAccessException;
  
  long getContentSize (AttachmentDescriptor attachment) throws IOException, SelroriaDataAccessException;
  
  InputStream getContentAsStream (AttachmentDescriptor attachment) throws IOException, SelroriaDataAccessException;

  void deleteAttachmentData () throws Exception;

  Hashtable getAttachmentVersionList (Hashtable attachmentVersionDescList, AttachmentDescriptor attachment);

  /**
   * Each version operation takes the owning attachment and the version, mirroring the
   * single-attachment methods above.
   */
  void deleteAttachmentVersion (AttachmentDescriptor attachment, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;

  void updateAttachmentVersion (AttachmentDescriptor attachment, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;

  void storeAttachmentVersion (AttachmentDescriptor attachment, AttachmentDescriptor version, Object pAttachmentContent) throws SelroriaDataAccessException, IOException ;

  void swapAttachmentVersion   (AttachmentDescriptor attachment, AttachmentDescriptor version, Object pAttachmentContent) throws IOException, SelroriaDataAccessException;

  String getVersionContent (AttachmentDescriptor attachment, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;

  long getVersionContentSize (AttachmentDescriptor attachment, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;
  
  InputStream getVersionContentAsStream (AttachmentDescriptor attachment, AttachmentDescriptor version) throws IOException, SelroriaDataAccessException;

  
  /**
   * Folder lookups take a folder to search from, and getAttachmentFolders also takes a Hashtable
   * argument.
   */
  AttachmentFolder getAttachmentFolders (Hashtable folders, AttachmentFolder searchRoot) throws IOException, SelroriaDataAccessException;
  
  void storeAttachmentFolder (AttachmentFolder folder) throws IOException, SelroriaDataAccessException;
  
  void deleteAttachmentFolder (AttachmentFolder folder)  throws IOException, SelroriaDataAccessException;
  
  AttachmentFolder getAttachmentFolder (long folderId, AttachmentFolder searchArea) throws IOException, SelroriaDataAccessException; 

}
