/*
 * Stores attachment records, their older versions and attachment folders in three database tables
 * whose table and column names start with a configurable prefix, with one helper instance per
 * context id. Reads go through DatabaseAccessMethods table objects and, when no row is found, fall
 * back to the same operation on AttachmentFileHelper. Each public method first binds the table
 * object it uses to a connection from getConnection, then selects, updates, deletes or inserts,
 * and commits. Positions in the three field-name arrays are the contract for every row: readers
 * index result arrays and writers fill value arrays by those same positions. Loaded descriptors
 * are registered with the AttachmentManager, which holds the in-memory lists.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.AttachmentFileHelper;
import com.other.AttachmentFolder;
import com.other.AttachmentManager;
import com.other.BugManager;
import com.other.Context;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.IAttachmentStorageHelper;
import com.other.MBAOSMarker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Extends DatabaseHelper for the connection, context id and value converters such as getLong,
 * getNullableString and getUtilDate that every row reader below relies on.
 */
public class AttachmentDatabaseHelper extends DatabaseHelper implements IAttachmentStorageHelper {

  /**
   * Maps an Integer context id to its single helper and is filled lazily by getInstance; being
   * static, an entry stays for as long as the class is loaded.
   */
  private static Hashtable mInstanceTable = new Hashtable();
  /**
   * Table object for current attachments; each row holds fourteen columns in fldNames order, and
   * the store methods place the content blob at index 13.
   */
  public DatabaseAccessMethods mAttachmentTable;
  /**
   * Table object for older versions, with the same column layout as the attachment table; column 1
   * holds the parent attachment id and column 12 the version's own id.
   */
  public DatabaseAccessMethods mAttachmentVersionTable;
  /**
   * Table object for folders, with nine columns in fldNamesFolder order.
   */
  public DatabaseAccessMethods mAttachmentFolderTable;
  /**
   * Receives loaded attachments, versions and folders, and supplies the filename prefix and
   * extension used when a new attachment or version is stored.
   */
  protected AttachmentManager mAttachmentManager;
  /**
   * Table and column name prefix; init overwrites this default with the prefix it is given.
   */
  private String mPrefix = "FBT";

  /**
   * For subclasses that supply their own prefix; the context id is copied from the manager before
   * init builds the table objects.
   */
  protected AttachmentDatabaseHelper(String prefix, AttachmentManager attachmentManager) {
    super.mContextId = attachmentManager.getContextId();
    init(prefix, attachmentManager);
  }

  /**
   * Used only by getInstance; the bug manager supplies the context id through the superclass
   * constructor and also serves as the attachment manager, with the default prefix.
   */
  private AttachmentDatabaseHelper(BugManager bugManager) {
    super(bugManager);
    init("FBT", bugManager);
  }

  /**
   * Builds the three table objects from the prefix, so it must run before any other method; with
   * prefix FBT the attachment table is FBT_ATTACHMENT and its id column FBT_ATTACHMENT_ID, while
   * CONTEXT_ID is never prefixed.
   */
  private void init(String prefix, AttachmentManager attachmentManager) {
    mPrefix = prefix;

    // The order of these names fixes the index of each value in every selected row and every
    // insert array below; reordering them breaks loadAttachment, getAttachmentVersionList and both
    // store methods.
    String[] fldNames = new String[] {
        "CONTEXT_ID",
        mPrefix + "_ATTACHMENT_ID",
        mPrefix + "_ARCHIVED",
        mPrefix + "_STRUCT_ID",
        mPrefix + "_CREATED_BY",
        mPrefix + "_ATTACH_FILENAME",
        mPrefix + "_ORIGINAL_FILENAME",
        mPrefix + "_CONTENT_TYPE",
        mPrefix + "_ATTACHMENT_DATE",
        mPrefix + "_COMMENTS",
        mPrefix + "_VERSION",
        mPrefix + "_FOLDER_ID",
        mPrefix + "_ATTACHMENT_VERSION_ID",
        mPrefix + "_CONTENT"};

    // Same layout as the attachment table, so version rows are read and written by the same
    // indexes.
    String[] fldNamesVersion = new String[] {
        "CONTEXT_ID",
        mPrefix + "_ATTACHMENT_ID",
        mPrefix + "_ARCHIVED",
        mPrefix + "_STRUCT_ID",
        mPrefix + "_CREATED_BY",
        mPrefix + "_ATTACH_FILENAME",
        mPrefix + "_ORIGINAL_FILENAME",
        mPrefix + "_CONTENT_TYPE",
        mPrefix + "_ATTACHMENT_DATE",
        mPrefix + "_COMMENTS",
        mPrefix + "_VERSION",
        mPrefix + "_FOLDER_ID",
        mPrefix + "_ATTACHMENT_VERSION_ID",
        mPrefix + "_CONTENT"};

    // Folder rows: index 3 is read as the bug id, 4 as the global flag, 7 as the folder name and 8
    // as the parent folder id.
    String[] fldNamesFolder = new String[] {
        "CONTEXT_ID",
        mPrefix + "_FOLDER_ID",
        mPrefix + "_ARCHIVED",
        mPrefix + "_STRUCT_ID",
        mPrefix + "_GLOBAL",
        mPrefix + "_CREATED_BY",
        mPrefix + "_FOLDER_DATE",
        mPrefix + "_FOLDER_NAME",
        mPrefix + "_PARENT_FOLDER_ID"};
    // Create table objects

    mAttachmentTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT",fldNames);
    mAttachmentVersionTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT_VERSION",fldNamesVersion);
    mAttachmentFolderTable = new DatabaseAccessMethods(mPrefix + "_ATTACHMENT_FOLDER",fldNamesFolder);
    mAttachmentManager = attachmentManager;
  }

  // obtain the instance for the bug manager's context
  public static AttachmentDatabaseHelper getInstance(BugManager bugManager) {
    // Keyed by context id, so two bug managers with the same context id share one helper and its
    // prefix.
    Integer contextKey = new Integer(bugManager.mContextId);
    if (mInstanceTable.get(contextKey) == null) {
      AttachmentDatabaseHelper instance = new AttachmentDatabaseHelper(bugManager);
      mInstanceTable.put(contextKey, instance);
      // initProps runs only when a new instance is created, after it has been put into the table.
      DatabaseHelper.initProps();
    }
    // Reads back from the table, so the caller gets the instance first registered for this
    // context.
    return (AttachmentDatabaseHelper) mInstanceTable.get(contextKey);
  }

  /**
   * Each table object keeps the connection it was last given, which is why every method sets it
   * right before using that table.
   */
  public void setTableConnections(Connection conn) throws Exception {
    mAttachmentTable.setConnection(conn);
  }

  public void setVersionTableConnections(Connection conn) throws Exception {
    mAttachmentVersionTable.setConnection(conn);
  }

  public void setFolderTableConnections(Connection conn) throws Exception {
    mAttachmentFolderTable.setConnection(conn);
  }

  /**
   * Load all attachment details from Database
   **/
  public void initData() throws Exception {
    // Clearing the manager's list first makes this call replace, rather than add to, what was
    // loaded before.
    mAttachmentManager.resetAttachmentList();
    // Template data is read through the file helper before the database rows are loaded.
    super.readDataFromTemplate(AttachmentFileHelper.getInstance(mAttachmentManager));
    try {
      // mInInit stays raised for the whole load and is lowered both on normal completion and on
      // the SQLException path.
      super.mInInit = true;
      Vector attachmentData = mAttachmentTable.multiSelect("CONTEXT_ID",
          new Integer(super.mContextId),
          13);

      // The version table gets its connection before its select; versions for the whole context
      // are loaded at once and grouped below, so there is no per-attachment query.
      setVersionTableConnections(getConnection());
      Vector versionData = mAttachmentVersionTable.multiSelect("CONTEXT_ID",
          new Integer(super.mContextId),
          13);

      // the versionHash table will have index with the parent attachment id
      // and will have value Vector containing list of the versions of the
      // attachment.
      Hashtable versionHash = new Hashtable();
      int i;
      // Groups version rows by column 1, the parent attachment id as returned by the driver; e.g.
      // rows for versions 7 and 9 of attachment 42 end up in one Vector under key 42, in select
      // order.
      for (i = 0; i < versionData.size(); i++) {
        Object[] out = (Object[]) (Object []) versionData.elementAt(i);
        Vector attVersions = (Vector)versionHash.get(out[1]);
        if(attVersions == null) {
          attVersions = new Vector();
        }
        attVersions.addElement(out);
        versionHash.put(out[1], attVersions);
      }
      // Each attachment row is converted without another query for its fields; a failure on one
      // row is logged and the loop continues with the next row.
      for (i = 0; i < attachmentData.size(); i++) {
        try {
          Object[] attData = (Object[]) (Object []) attachmentData.elementAt(i);
          Number idNumber = (Number)attData[1];
          long id = idNumber.longValue();
          AttachmentDescriptor att = loadAttachment(attData,id);
          // Archived attachments (mArchived not 0) are skipped, so neither they nor their versions
          // reach the manager.
          if (att.mArchived == 0) {
            mAttachmentManager.addAttachment(att);
            getAttachmentVersionList(versionHash,att);
          }
        }
        catch (Exception e) {
          ExceptionHandler.handleException(e);
        }
      }

      super.mInInit = false;
    }
    catch (SQLException ex) {
      super.mInInit = false;
      ExceptionHandler.handleException(ex);
      throw new IOException("Problems connecting to DB");
    }
  }

  /**
   * Loads from db, falling back to the file store
   * @param id long
   */
  public AttachmentDescriptor loadAttachment(long id) throws SelroriaDataAccessException {
    // Passing a null row makes the two-argument form select the row itself.
    return loadAttachment(null,id);
  }

  /**
   * Builds a descriptor either from a row passed in from a bulk select or from one selected here
   * by context and id. When no row exists, the file helper's loadAttachment result is returned as
   * it is. After an exception is handled, null is returned.
   */
  public AttachmentDescriptor loadAttachment(Object[] attData,long id) throws SelroriaDataAccessException {
    try {
      AttachmentDescriptor ad = new AttachmentDescriptor(mAttachmentManager);
      Object[] out = attData;
      if(out == null) {
        setTableConnections(getConnection());
        out = mAttachmentTable.select("CONTEXT_ID",
            new Integer(super.mContextId),
            mPrefix + "_ATTACHMENT_ID",
            new Long(id),
            13);
        if(out == null) {
          // No database row: the file store is asked for the same id.
          return AttachmentFileHelper.getInstance(mAttachmentManager).loadAttachment(id);
        }
      }
      ad.mContextId = super.mContextId;
      // The id comes from the argument, not from column 1 of the row.
      ad.mAttachmentId = id;
      ad.mArchived = super.getInt(out[2]);
      ad.mBugId = super.getLong(out[3]);
      ad.mCreatedBy = super.getNullableString(out[4]);
      ad.mAttachmentFilename = super.getNullableString(out[5]);
      ad.mOriginalFilename =  super.getNullableString(out[6]);
      ad.mContentType = super.getNullableString(out[7]);
      ad.mAttachmentDate = super.getUtilDate(out[8]);
      ad.mComment = super.getNullableString(out[9]);
      ad.mVersion = super.getNullableString(out[10]);
      ad.mFolderId = super.getLong(out[11]);
      // -1 marks a main attachment rather than a version; storeAttachment likewise writes -1 into
      // the version id column.
      ad.mVersionId = -1;
      // The size is a separate query on the content column, so it reflects what is stored, not the
      // row passed in.
      ad.mFileSize = getContentSize(ad);
      return ad;
    }
    catch (SQLException sqlException) {
      super.handleSqlException(sqlException);
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return null;
  }

  /**
   * Asks the database for the length of the content column. When that yields null, e.g. because
   * there is no row, the file helper supplies the size. Every exception, including one from the
   * fallback, is swallowed and -1 is returned.
   */
  public long getContentSize(AttachmentDescriptor ad) throws SelroriaDataAccessException {
    try {
      setTableConnections(getConnection());
      Object out = mAttachmentTable.selectSingleColumn("length(" + mPrefix + "_CONTENT)",
          mPrefix + "_ATTACHMENT_ID",
          new Long(ad.mAttachmentId),
          "CONTEXT_ID",
          new Integer(super.mContextId),
          false);
      if (out != null) {
        // Parses through toString, so any numeric type the driver returns works; e.g. a length of
        // 2048 gives 2048L.
        return Long.parseLong(out.toString());
      }
      else {
        return AttachmentFileHelper.getInstance(mAttachmentManager).getContentSize(ad);
      }
    }
    catch (Exception ex) {
    }
    return -1;
  }

  /**
   * Same as getContentSize, but keyed by the version's own id in the version table; ad is only
   * passed on to the file fallback.
   */
  public long getVersionContentSize(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws
      SelroriaDataAccessException {
    try {
      setVersionTableConnections(getConnection());
      Object out = mAttachmentVersionTable.selectSingleColumn(
          "length(" + mPrefix + "_CONTENT)",
          mPrefix + "_ATTACHMENT_VERSION_ID",
          new Long(ad_version.mVersionId),
          "CONTEXT_ID",
          new Integer(super.mContextId),
          false);
      if (out != null) {
        return Long.parseLong(out.toString());
      }
      else {
        return AttachmentFileHelper.getInstance(mAttachmentManager).getVersionContentSize(ad,
            ad_version);
      }
    }
    catch (Exception ex) {
    }
    return -1;
  }

  /**
   * Get attachment content from the database, falling back to the file store.
   * @param ad Attachment Descriptor
   */
  public String getContent(AttachmentDescriptor ad) throws SelroriaDataAccessException {
    // With the last selectSingleColumn argument false, the column value is cast to String; the
    // stream methods pass true and cast to InputStream instead.
    try {
      setTableConnections(getConnection());
      Object out = mAttachmentTable.selectSingleColumn(mPrefix + "_CONTENT",
          mPrefix + "_ATTACHMENT_ID",
          new Long(ad.mAttachmentId),
          "CONTEXT_ID",
          new Integer(super.mContextId),
          false);
      if (out != null) {
        return (String) out;
      }
      else {
        // Null from the database means the content lives in the file store.
        return AttachmentFileHelper.getInstance(mAttachmentManager).getContent(ad);
      }
    }
    catch (Exception ex) {
      // Any error, including a failed cast, is logged and null is returned.
      ExceptionHandler.handleException(ex);
    }
    return null;
  }

  /**
   * Get attachment version content from the database, falling back to the file store.
   * @param ad parent Attachment Descriptor
   * @param ad_version version Attachment Descriptor
   */
  public String getVersionContent(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws
      SelroriaDataAccessException {
    try {
      setVersionTableConnections(getConnection());
      // Selected by version id rather than parent id, so each version's content is read on its
      // own.
      Object out = mAttachmentVersionTable.selectSingleColumn(mPrefix + "_CONTENT",
          mPrefix + "_ATTACHMENT_VERSION_ID",
          new Long(ad_version.mVersionId),
          "CONTEXT_ID",
          new Integer(super.mContextId),
          false);
      if (out != null) {
        return (String) out;
      }
      else {
        return AttachmentFileHelper.getInstance(mAttachmentManager).getVersionContent(ad,
            ad_version);
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return null;
  }

  /**
   * Rewrites only the comment, version label and folder id of the attachment row with this id in
   * this context.
   */
  public void updateAttachment(AttachmentDescriptor ad) throws SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setTableConnections(conn);
      mAttachmentTable.update(mPrefix + "_COMMENTS", ad.mComment,
          mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
          "CONTEXT_ID", new Integer(super.mContextId));
      // Each column is committed on its own, so if a later update fails the earlier ones stay
      // written.
      conn.commit();
      mAttachmentTable.update(mPrefix + "_VERSION", ad.mVersion,
          mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
          "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
      mAttachmentTable.update(mPrefix + "_FOLDER_ID", new Long(ad.mFolderId),
          mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
          "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (SQLException ex) {
      super.handleSqlException(ex);
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Same three column updates as updateAttachment, on the version row matched by mVersionId.
   */
  public void updateAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws
      SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setVersionTableConnections(conn);
      mAttachmentVersionTable.update(mPrefix + "_COMMENTS", ad_version.mComment,
          mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId),
          "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
      mAttachmentVersionTable.update(mPrefix + "_VERSION", ad_version.mVersion,
          mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId),
          "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
      mAttachmentVersionTable.update(mPrefix + "_FOLDER_ID", new Long(ad_version.mFolderId),
          mPrefix + "_ATTACHMENT_VERSION_ID", new Long(ad_version.mVersionId),
          "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (SQLException ex) {
      super.handleSqlException(ex);
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * This method will store or replace the attachment details together with its contents.
   * @param ad attachment descriptor is sent in as an object. The datafield mAttachmentId is
   * used as a reference. A new attachment is assumed if the value is negative.
   * @param contents String, SelroriaBlob or MBAOSMarker holding the content
   */
  public void storeAttachment(AttachmentDescriptor ad,Object contents) throws
    SelroriaDataAccessException {
    Connection conn = null;

    try {
      conn = getConnection();
      setTableConnections(conn);
      int archived = ad.mArchived;
      Integer contextId = new Integer(super.mContextId);

      // A negative id means a new attachment: the next id is the current maximum plus one, e.g.
      // max 41 gives 42, and the stored filename becomes the manager's prefix, then 42, then its
      // extension.
      if (ad.mAttachmentId < 0) {
        ad.mAttachmentId = mAttachmentTable.selectMax(mPrefix + "_ATTACHMENT_ID",
            new Integer(super.mContextId), "ACount");
        ad.mAttachmentId += 1;
        ad.mAttachmentFilename = mAttachmentManager.getAttachmentPrefix() + ad.mAttachmentId +
        mAttachmentManager.getAttachmentExtension();
      }
      else {
        // For an existing id the old row is deleted and a full new row is inserted below, so a
        // store replaces every column, content included.
        Object[] out = mAttachmentTable.select(
            mPrefix + "_ATTACHMENT_ID",
            new Long(ad.mAttachmentId),
            "CONTEXT_ID",
            contextId,
            2);
        if (out != null) {
          mAttachmentTable.deleteFieldData(
              mPrefix + "_ATTACHMENT_ID",
              new Long(ad.mAttachmentId),
              "CONTEXT_ID",
              contextId);
        }
      }
      // Sized from the field-name array, so index 13 is the content column.
      Object[] fieldvalues_in = new Object[mAttachmentTable.getFieldNames().length];
      fieldvalues_in[0] = contextId;
      fieldvalues_in[1] = new Long(ad.mAttachmentId);
      fieldvalues_in[2] = new Integer(archived);
      fieldvalues_in[3] = new Long(ad.mBugId);
      fieldvalues_in[4] = ad.mCreatedBy;
      fieldvalues_in[5] = ad.mAttachmentFilename;
      fieldvalues_in[6] = ad.mOriginalFilename;
      fieldvalues_in[7] = ad.mContentType;
      fieldvalues_in[8] = getSqlDate(ad.mAttachmentDate, 8, null);
      fieldvalues_in[9] = ad.mComment;
      fieldvalues_in[10] = ad.mVersion;
      fieldvalues_in[11] = new Long(ad.mFolderId);
      // -1 in the version id column marks this row as the current attachment, matching
      // loadAttachment.
      fieldvalues_in[12] = new Long(-1);
      // Any contents that is not a String or an SelroriaBlob is cast to MBAOSMarker. Other types, or
      // null, end in a ClassCastException that is handled below. For a String, the blob length
      // passed is the character count of the string.
      if(contents instanceof String) {
        String contentsString = (String)contents;
        fieldvalues_in[13] = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contentsString)),contentsString.length());
      } else if (contents instanceof SelroriaBlob) {
        fieldvalues_in[13] = (SelroriaBlob)contents;
      } else {
        fieldvalues_in[13] = new SelroriaBlob( (MBAOSMarker)contents);
      }
      // The delete above and this insert share the connection and are committed together here.
      mAttachmentTable.insert(DatabaseHelper.mDriver, fieldvalues_in);
      conn.commit();
      // The size is read again after the commit, so the descriptor reflects the stored blob.
      ad.mFileSize = getContentSize(ad);
    }
    catch (SQLException sqlException) {
      // SQL failures are rethrown as SelroriaDataAccessException. Other failures are logged with the
      // file name and the method returns normally.
      super.handleSqlException(sqlException,true,true);
      throw new SelroriaDataAccessException("Store: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.appendMessage("mOriginalFilename: " + ad.mOriginalFilename + "\n");
      ExceptionHandler.handleException(ex);
      // Only the non-SQL path rolls back, discarding uncommitted work on this connection, which
      // can include the delete of the old row.
      if (conn != null) {
        try {
          conn.rollback();
        }
        catch (SQLException rollbackEx) {
          ExceptionHandler.handleException(rollbackEx);
        }
      }
    }
  }

  /**
   * This method will store or replace the version details together with its contents.
   * @param ad parent attachment descriptor
   * @param ad_version version descriptor. The datafield mVersionId is
   * used as a reference. A new version is assumed if the value is negative.
   * @param contents String, SelroriaBlob or MBAOSMarker holding the content
   */
  public void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws
      SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setVersionTableConnections(conn);
      // The archived flag is taken from the parent, not from the version descriptor.
      int archived = ad.mArchived;
      Integer contextId = new Integer(super.mContextId);

      // New version: its id is the maximum version id plus one, e.g. max 9 gives 10, it is linked
      // to the parent's attachment id, and its filename uses the same prefix-id-extension pattern
      // as attachments.
      if (ad_version.mVersionId < 0) {
        ad_version.mVersionId = mAttachmentVersionTable.selectMax(mPrefix + "_ATTACHMENT_VERSION_ID",
            contextId,
            "AVCount");
        ad_version.mVersionId += 1;
        ad_version.mAttachmentId = ad.mAttachmentId;
        ad_version.mAttachmentFilename = mAttachmentManager.getAttachmentPrefix() +
        ad_version.mVersionId + mAttachmentManager.getAttachmentExtension();
      }
      else {
        // Existing version: its row is deleted and reinserted, as storeAttachment does for
        // attachments.
        Object[] out = mAttachmentVersionTable.select(
            mPrefix + "_ATTACHMENT_VERSION_ID",
            new Long(ad_version.mVersionId),
            "CONTEXT_ID",
            contextId,
            2);
        if (out != null) {
          mAttachmentVersionTable.deleteFieldData(
              mPrefix + "_ATTACHMENT_VERSION_ID",
              new Long(ad_version.mVersionId),
              "CONTEXT_ID",
              contextId);
        }

      }
      Object[] fieldvalues_in = new Object[mAttachmentVersionTable.getFieldNames().length];
      fieldvalues_in[0] = contextId;
      // For an existing version the parent id comes from the descriptor as given; only new
      // versions are linked to ad above.
      fieldvalues_in[1] = new Long(ad_version.mAttachmentId);
      fieldvalues_in[2] = new Integer(archived);
      fieldvalues_in[3] = new Long(ad_version.mBugId);
      fieldvalues_in[4] = ad_version.mCreatedBy;
      fieldvalues_in[5] = ad_version.mAttachmentFilename;
      fieldvalues_in[6] = ad_version.mOriginalFilename;
      fieldvalues_in[7] = ad_version.mContentType;
      fieldvalues_in[8] = getSqlDate(ad_version.mAttachmentDate, 8, null);
      fieldvalues_in[9] = ad_version.mComment;
      fieldvalues_in[10] = ad_version.mVersion;
      fieldvalues_in[11] = new Long(ad_version.mFolderId);
      // Column 12 holds the version's own id, which separates these rows from main attachments.
      fieldvalues_in[12] = new Long(ad_version.mVersionId);
      if(contents instanceof String) {
        String contentsString = (String)contents;
        fieldvalues_in[13] = new SelroriaBlob(new ByteArrayInputStream(AttachmentDescriptor.getByteArray(contentsString)),
          contentsString.length());
      } else if (contents instanceof SelroriaBlob) {
        fieldvalues_in[13] = (SelroriaBlob)contents;
      } else {
        fieldvalues_in[13] = new SelroriaBlob( (MBAOSMarker) contents);
      }
      mAttachmentVersionTable.insert(DatabaseHelper.mDriver, fieldvalues_in);
      conn.commit();
    }
    catch (SQLException sqlException) {
      super.handleSqlException(sqlException,true,true);
      throw new SelroriaDataAccessException("Store Version: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.appendMessage(
          "ad_version.mOriginalFilename: " + ad_version.mOriginalFilename +
          "\n");
      ExceptionHandler.handleException(ex);
      if (conn != null) {
        try {
          conn.rollback();
        }
        catch (SQLException rollbackEx) {
          ExceptionHandler.handleException(rollbackEx);
        }
      }
    }
    // Runs after the try on success and after a logged non-SQL failure, but not when the SQL path
    // throws.
    ad_version.mParentFilename = ad.mAttachmentFilename;
  }

  /**
   * Promotes a version to current by exchanging metadata and content between the attachment and
   * the version, while each keeps its ids and stored filename.
   */
  public void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents) throws
      SelroriaDataAccessException {
    // Parent content is read as a String before anything is rewritten, because storeAttachment
    // below replaces the parent row and its content.
    String acontent = getContent(ad);
    Object vcontent = contents;
    // A null contents argument means the version's stored content is used.
    if (vcontent == null) {
      vcontent = getVersionContent(ad,ad_version);
    }
    // Exchanges version label, author, comment, date, original filename and content type; ids,
    // folder, bug id and stored filenames stay with each descriptor.
    String temp = ad_version.mVersion;
    ad_version.mVersion = ad.mVersion;
    ad.mVersion = temp;
    temp = ad_version.mCreatedBy;
    ad_version.mCreatedBy = ad.mCreatedBy;
    ad.mCreatedBy = temp;
    temp = ad_version.mComment;
    ad_version.mComment = ad.mComment;
    ad.mComment = temp;
    java.util.Date temp_date = ad_version.mAttachmentDate;
    ad_version.mAttachmentDate = ad.mAttachmentDate;
    ad.mAttachmentDate = temp_date;
    temp = ad_version.mOriginalFilename;
    ad_version.mOriginalFilename = ad.mOriginalFilename;
    ad.mOriginalFilename = temp;
    temp = ad_version.mContentType;
    ad_version.mContentType = ad.mContentType;
    ad.mContentType = temp;
    // With existing ids, each store deletes and reinserts its row: the parent gets the version's
    // content and the version gets the parent's previous content.
    storeAttachment(ad,vcontent);
    storeAttachmentVersion(ad, ad_version,acontent);
    // Sizes are refreshed from the newly stored rows, and the version is registered with the
    // manager again.
    ad.mFileSize = getContentSize(ad);
    ad_version.mFileSize = getVersionContentSize(ad, ad_version);
    mAttachmentManager.addAttachmentVersion(ad_version);
  }

  /**
   * Unarchiving returns a list of restored attachments
   * @param id long
   */
  public synchronized Vector unarchiveAttachment(long id) throws IOException, SelroriaDataAccessException {
    Connection conn = null;
    // Collects descriptors of restored attachments for the caller; it stays empty when nothing
    // archived belongs to the bug, and holds what was restored so far if a non-SQL error stops the
    // loop.
    Vector ret = new Vector();
    try {
      conn = getConnection();
      setTableConnections(conn);
      Integer contextId = new Integer(super.mContextId);
      // Fetches every archived attachment in the context, then filters by bug id in memory.
      Vector archived = mAttachmentTable.multiSelect(mPrefix + "_ARCHIVED",
          new Integer(1),
          "CONTEXT_ID",
          contextId);
      for (int e = 0; e < archived.size(); e++) {
        Object[] out = (Object[]) (Object []) archived.elementAt(e);
        // Column 3 holds the bug id; e.g. a row with 17 there is restored only when id is 17.
        long bugId = Long.parseLong(out[3].toString());
        if (bugId == id) {
          long attId = Long.parseLong(out[1].toString());
          // Reloaded so the returned descriptor carries its content size and all fields; rows that
          // load as null stay archived.
          AttachmentDescriptor archivedAtt = loadAttachment(attId);
          if (archivedAtt != null) {
            archivedAtt.mArchived = 0;
            ret.addElement(archivedAtt);
            mAttachmentTable.update(mPrefix + "_ARCHIVED", new Integer(0),
              mPrefix + "_ATTACHMENT_ID", new Long(archivedAtt.mAttachmentId),
              "CONTEXT_ID", contextId);
            // Each restore is committed on its own.
            conn.commit();
          }
        }
      }
      // Versions are restored only after every matching parent row, one attachment at a time.
      for (int i = 0; i < ret.size(); i++) {
        AttachmentDescriptor ad = (AttachmentDescriptor) (ret.elementAt(i));
        unarchiveAttachmentVersions(ad);
      }
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Unarchive: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return ret;
  }

  /**
   * Unarchive all versions of an attachment
   * @param ad attachment descriptor
   */
  public synchronized void unarchiveAttachmentVersions(AttachmentDescriptor ad) throws
      IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      // Auto-commit is switched off explicitly, so the commit below ends the update.
      conn.setAutoCommit(false);
      mAttachmentVersionTable.setConnection(conn);
      // One update unarchives every version whose parent id matches.
      mAttachmentVersionTable.update(mPrefix + "_ARCHIVED", new Integer(0),
        mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
        "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
      // Builds a version map holding only this attachment's rows.
      Vector versionData = mAttachmentVersionTable.multiSelect("CONTEXT_ID",
          new Integer(super.mContextId),
          13);
      Vector attVersions = new Vector();
      for (int i = 0; i < versionData.size(); i++) {
        Object[] out = (Object[]) versionData.elementAt(i);
        // Filters the context-wide select by parent id, converting column 1 with getLong so the
        // comparison works for any numeric type.
        if (super.getLong(out[1]) == ad.mAttachmentId) {
          attVersions.addElement(out);
        }
      }
      Hashtable versionHash = new Hashtable();
      // The key is a Long of the attachment id, matching the lookup in getAttachmentVersionList,
      // which adds the loaded versions to the manager.
      versionHash.put(new Long(ad.mAttachmentId), attVersions);
      getAttachmentVersionList(versionHash,ad);
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Unarchive: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Archive an attachment and its versions
   * @param ad attachment descriptor
   */
  public synchronized void archiveAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setTableConnections(conn);
      // Sets the archived flag on the attachment row only; versions follow in
      // archiveAttachmentVersions.
      mAttachmentTable.update(mPrefix + "_ARCHIVED", new Integer(1),
        mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
        "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Archive: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
      // On a non-SQL failure the method returns, so versions are not archived when the parent
      // update failed.
      return;
    }
    // Reached only after the parent update committed.
    archiveAttachmentVersions(ad);
  }

  /**
   * Archive all versions of an attachment
   * @param ad attachment descriptor
   */
  public synchronized void archiveAttachmentVersions(AttachmentDescriptor ad) throws
      IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      conn.setAutoCommit(false);
      mAttachmentVersionTable.setConnection(conn);
      // One committed update archives every version row whose parent id matches.
      mAttachmentVersionTable.update(mPrefix + "_ARCHIVED", new Integer(1),
        mPrefix + "_ATTACHMENT_ID", new Long(ad.mAttachmentId),
        "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Archive: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Delete an attachment
   * @param ad AttachmentDescriptor
   */
  public synchronized void deleteAttachment(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setTableConnections(conn);
      // Deletes only the attachment row; its version rows are not touched here.
      mAttachmentTable.deleteFieldData(mPrefix + "_ATTACHMENT_ID",
        new Long(ad.mAttachmentId),
        "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * To delete a version of an attachment.
   * @param ad parent AttachmentVersion
   * @param ad_version AttachmentVersion
   */
  public synchronized void deleteAttachmentVersion(AttachmentDescriptor ad,
                                                   AttachmentDescriptor ad_version) throws
      IOException, SelroriaDataAccessException {
    try {
      Connection conn = getConnection();
      setVersionTableConnections(conn);
      // Deletes a single version by its own id; the parent descriptor is not used.
      mAttachmentVersionTable.deleteFieldData(
        mPrefix + "_ATTACHMENT_VERSION_ID",
        new Long(ad_version.mVersionId), "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * To delete all the archived attachments for a particular bug.
   * @param id
   */
  public synchronized void deleteArchivedAttachments(long id) throws IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setTableConnections(conn);
      Integer contextId = new Integer(super.mContextId);
      // Same scan as unarchiveAttachment: every archived row in the context, filtered by the bug
      // id in column 3.
      Vector archived = mAttachmentTable.multiSelect(mPrefix + "_ARCHIVED",
          new Integer(1),
          "CONTEXT_ID",
          contextId);
      for (int e = 0; e < archived.size(); e++) {
        Object[] out = (Object[]) (Object []) archived.elementAt(e);
        long bugId = Long.parseLong(out[3].toString());
        if (bugId == id) {
          long attId = Long.parseLong(out[1].toString());
          // The load only checks that the attachment can still be read; the row is then deleted by
          // its id and each delete committed separately.
          AttachmentDescriptor archivedAtt = loadAttachment(attId);
          if (archivedAtt != null) {
            mAttachmentTable.deleteFieldData(mPrefix + "_ATTACHMENT_ID",
              new Long(archivedAtt.mAttachmentId),
              "CONTEXT_ID", contextId);
            conn.commit();
          }
        }
      }
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Delete Archived Attachments: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * To delete all the versions for a particular attachment
   * @param id
   */
  public synchronized void deleteArchivedAttachmentVersions(Long id) throws IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setVersionTableConnections(conn);
      Integer contextId = new Integer(super.mContextId);
      // A null id does nothing; otherwise every version with this parent id is deleted, whether
      // archived or not.
      if (id != null) {
        mAttachmentVersionTable.deleteFieldData(mPrefix + "_ATTACHMENT_ID",
          id, "CONTEXT_ID",
          contextId);
        conn.commit();
      }
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Delete Archived Attachment Versions: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Wipes all attachment, version and folder rows of this context in one commit, then removes
   * attachment entries through the context's zip reader. Unlike the other methods it lets
   * exceptions reach the caller.
   */
  public void deleteAttachmentData() throws Exception {
    Connection conn = getConnection();
    setTableConnections(conn);
    mAttachmentTable.deleteAllData(super.mContextId);
    setVersionTableConnections(conn);
    mAttachmentVersionTable.deleteAllData(super.mContextId);
    setFolderTableConnections(conn);
    mAttachmentFolderTable.deleteAllData(super.mContextId);
    conn.commit();
    Context context = ContextManager.getInstance().getContext(super.mBugManager.mContextId);
    // Without a zip reader only the database rows are cleared.
    if(context.mZipReader != null) {
      ZipEntry ze;
      Enumeration e = context.mZipReader.getAllZipEntries();
      while (e.hasMoreElements()) {
        ze = (ZipEntry) (e.nextElement());
        // Only entries the file helper recognises as attachment names are deleted.
        if (AttachmentFileHelper.isAttName(ze.getName())) {
          ContextManager.getInstance().getContext(super.mContextId).deleteFile(ze.getName());
        }
      }
    }
  }

  /**
   *
   * @param versionHash version rows keyed by parent attachment id
   * @param ad attachment descriptor, an attribute mAttachmentId is used
   * to retrieve version information
   */
  public Hashtable getAttachmentVersionList(Hashtable versionHash,AttachmentDescriptor ad) {
    // Builds version descriptors for one attachment from pre-grouped rows, returns them keyed by
    // stored filename and also registers each with the manager. Rows are not filtered by their
    // archived column.
    Hashtable vList = new Hashtable();
    try {
      setVersionTableConnections(getConnection());
      Vector result = (Vector)versionHash.get(new Long(ad.mAttachmentId));
      // No entry for this attachment yields an empty map.
      if(result == null) {
        return vList;
      }
      for(int i=0; i<result.size(); i++) {
        Object[] out = (Object[])(Object[])result.get(i);
        if (out != null) {
          AttachmentDescriptor ad_version = new AttachmentDescriptor(mAttachmentManager);
          ad_version.mParentFilename = ad.mAttachmentFilename;
          ad_version.mContextId = super.mContextId;
          // Version descriptors take the parent's attachment id from ad rather than from the row.
          ad_version.mAttachmentId = ad.mAttachmentId;
          ad_version.mArchived = super.getInt(out[2]);
          ad_version.mBugId = super.getLong(out[3]);
          ad_version.mCreatedBy = super.getNullableString(out[4]);
          ad_version.mAttachmentFilename = super.getNullableString(out[5]);
          ad_version.mOriginalFilename = super.getNullableString(out[6]);
          ad_version.mContentType = super.getNullableString(out[7]);
          ad_version.mAttachmentDate = super.getUtilDate(out[8]);
          ad_version.mComment = super.getNullableString(out[9]);
          ad_version.mVersion = super.getNullableString(out[10]);
          ad_version.mFolderId = super.getLong(out[11]);
          ad_version.mVersionId = super.getLong(out[12]);
          // Each version costs one size query against the version table.
          ad_version.mFileSize = getVersionContentSize(ad, ad_version);
          // A repeated filename keeps only the last version in the map, though every version is
          // still added to the manager.
          vList.put(ad_version.mAttachmentFilename, ad_version);
          mAttachmentManager.addAttachmentVersion(ad_version);
        }
      }
    }
    catch (SQLException sqlException) {
      // Any exception from handleSqlException is logged here, so the map built so far is still
      // returned.
      try {
        super.handleSqlException(sqlException);
      }
      catch (Exception ex) {
        ExceptionHandler.handleException(ex);
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return vList;
  }


  /**
   * Same lookup as getContent, but with the last argument true and the result cast to InputStream;
   * null from the database falls back to the file store, and errors are logged with null returned.
   */
  public InputStream getContentAsStream(AttachmentDescriptor ad) throws IOException, SelroriaDataAccessException {
    try {
      setTableConnections(getConnection());
      Object out = mAttachmentTable.selectSingleColumn(mPrefix + "_CONTENT",
          mPrefix + "_ATTACHMENT_ID",
          new Long(ad.mAttachmentId),
          "CONTEXT_ID",
          new Integer(super.mContextId),
          true);
      if (out != null) {
        return (InputStream) out;
      }
      else {
        return AttachmentFileHelper.getInstance(mAttachmentManager).getContentAsStream(ad);
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return null;
  }

  /**
   * Version counterpart of getContentAsStream, keyed by the version's own id.
   */
  public InputStream getVersionContentAsStream(AttachmentDescriptor ad, AttachmentDescriptor ad_version) throws
      IOException, SelroriaDataAccessException {
    try {
      setVersionTableConnections(getConnection());
      Object out = mAttachmentVersionTable.selectSingleColumn(mPrefix + "_CONTENT",
          mPrefix + "_ATTACHMENT_VERSION_ID",
          new Long(ad_version.mVersionId),
          "CONTEXT_ID",
          new Integer(super.mContextId),
          true);
      if (out != null) {
        return (InputStream) out;
      }
      else {
        return AttachmentFileHelper.getInstance(mAttachmentManager).getVersionContentAsStream(ad,
            ad_version);
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return null;
  }

  /**
   * Reads every folder id in the context and passes each to the manager with folderList and
   * folderDefault; folderDefault itself is returned as given.
   */
  public AttachmentFolder getAttachmentFolders(Hashtable folderList,
                                               AttachmentFolder folderDefault) throws IOException,
      SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setFolderTableConnections(conn);
      Integer contextId = new Integer(super.mContextId);
      Vector id = mAttachmentFolderTable.multiSelectSingleColumn(mPrefix + "_FOLDER_ID",
          "CONTEXT_ID" ,contextId);
      for (int e = 0; e < id.size(); e++) {
        Object out = (Object) id.elementAt(e);
        // Ids are parsed through toString, so the driver's numeric type does not matter.
        long fId = Long.parseLong(out.toString());
        mAttachmentManager.addAttachmentFolder(fId,folderList,folderDefault, folderDefault);
      }
    }
    catch (SQLException sqlException) {
      ExceptionHandler.handleException(sqlException);
      throw new SelroriaDataAccessException("Folder List: Connection Down");
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return folderDefault;
  }

  /**
   * Returns folderDefault unless a folder row exists and belongs to the default's bug or is
   * global; with no row the file helper answers instead.
   */
  public AttachmentFolder getAttachmentFolder(long folderId,
                                              AttachmentFolder folderDefault) throws
      IOException, SelroriaDataAccessException {
    AttachmentFolder folder = folderDefault;
    try {
      setFolderTableConnections(getConnection());
      Object out[] = mAttachmentFolderTable.select("CONTEXT_ID",
          new Integer(super.mContextId),
          mPrefix + "_FOLDER_ID",
          new Long(folderId),
          9);
      if (out == null) {
        return AttachmentFileHelper.getInstance(mAttachmentManager).getAttachmentFolder(folderId,
            folderDefault);
      }
      long bugId = super.getLong(out[3]);
      // Only the value 1 in column 4 counts as global.
      boolean is_global = super.getInt(out[4]) == 1? true : false;
      String createdBy = super.getNullableString(out[5]);
      Date createdDate =super.getUtilDate(out[6]);
      String folderName = super.getNullableString(out[7]);
      long parentFolderId = super.getLong(out[8]);
      // E.g. a row for bug 5 is returned to a caller whose default has mBugId 5, or to any caller
      // when global; otherwise the default comes back unchanged.
      if (bugId == folderDefault.mBugId || is_global == true) {
        folder = new AttachmentFolder(folderId, parentFolderId, bugId, is_global, folderName,
            createdBy, createdDate);
        folder.mContextId = super.mContextId;
        folder.mArchived = super.getInt(out[2]);
      }
    }
    catch (SQLException sqlException) {
      super.handleSqlException(sqlException);
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
    return folder;
  }

  public void storeAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException {
    Connection conn = null;
    try {
      conn = getConnection();
      setFolderTableConnections(conn);
      Integer contextId = new Integer(super.mContextId);

      // A negative id means a new folder: maximum plus one, e.g. max 3 gives 4, written back into
      // folder.
      if (folder.mFolderId < 0) {
        folder.mFolderId = mAttachmentFolderTable.selectMax(mPrefix + "_FOLDER_ID",
            new Integer(super.mContextId),
            "AFCount");
        folder.mFolderId = folder.mFolderId + 1;
      }
      else {
        // An existing folder row is deleted and reinserted with all current fields.
        Object[] out = mAttachmentFolderTable.select(
            mPrefix + "_FOLDER_ID",
            new Long(folder.mFolderId),
            "CONTEXT_ID",
            contextId,
            2);
        if (out != null) {
          mAttachmentFolderTable.deleteFieldData(
              mPrefix + "_FOLDER_ID",
              new Long(folder.mFolderId),
              "CONTEXT_ID",
              contextId);
        }
      }
      // A missing creation date is set to now and written back to the folder object.
      if(folder.mCreatedDate == null) {
          folder.mCreatedDate = new Date();
      }
      Object[] fieldvalues_in = new Object[mAttachmentFolderTable.getFieldNames().length];
      fieldvalues_in[0] = contextId;
      fieldvalues_in[1] = new Long(folder.mFolderId);
      fieldvalues_in[2] = new Integer(folder.mArchived);
      fieldvalues_in[3] = new Long(folder.mBugId);
      // The global flag is stored as 1 or 0, which getAttachmentFolder reads back.
      fieldvalues_in[4] = new Integer(folder.mGlobal==true?1:0);
      fieldvalues_in[5] = folder.mCreatedBy;
      fieldvalues_in[6] = getSqlDate(folder.mCreatedDate, 8, null);
      fieldvalues_in[7] = folder.mFolderName;
      fieldvalues_in[8] = new Long(folder.mParentFolderId);
      mAttachmentFolderTable.insert(DatabaseHelper.mDriver, fieldvalues_in);
      conn.commit();
    }
    catch (SQLException sqlException) {
      super.handleSqlException(sqlException,true,true);
      throw new SelroriaDataAccessException("Store Folder: Connection Down");
    }
    catch (Exception ex) {
      // Non-SQL failures are logged with the folder's name and id; no rollback is made here.
      ExceptionHandler.appendMessage("mFolderName: " + folder.mFolderName +
          " [" + folder.mFolderId + "]\n");
      ExceptionHandler.handleException(ex);
    }
  }

    /**
     * Deletes the folder row, moves its child folders and the attachments in it to folder 0, and
     * commits all three changes together.
     */
    public synchronized void deleteAttachmentFolder(AttachmentFolder folder) throws IOException, SelroriaDataAccessException {
    try {
      Connection conn = getConnection();
      setFolderTableConnections(conn);
      mAttachmentFolderTable.deleteFieldData(
        mPrefix + "_FOLDER_ID",
        new Long(folder.mFolderId), "CONTEXT_ID", new Integer(super.mContextId));
      // Child folders are found by matching their parent id column against the deleted folder's
      // id.
      mAttachmentFolderTable.update(mPrefix + "_PARENT_FOLDER_ID", new Long(0),
        mPrefix + "_PARENT_FOLDER_ID", new Long(folder.mFolderId),
        "CONTEXT_ID", new Integer(super.mContextId));
      // The attachment table gets the same connection, so the single commit below covers both
      // tables.
      setTableConnections(conn);
      mAttachmentTable.update(mPrefix + "_FOLDER_ID", new Long(0),
        mPrefix + "_FOLDER_ID", new Long(folder.mFolderId),
        "CONTEXT_ID", new Integer(super.mContextId));
      conn.commit();
    }
    catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }
}
