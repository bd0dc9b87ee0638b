/*
 * Stores attachments, their versions and attachment folders as individual files under the helper's
 * base directory, with one helper per context. Each attachment file is a CRLF-terminated text
 * header followed by the raw content bytes: storeAttachment writes the header,
 * parseAttachmentHeader reads it back and readHeaderLength skips it. A file whose first header
 * line lacks "Version:" is read with an unversioned, keyless layout. Versions live in a
 * per-attachment directory named by the manager, and archiving renames files from the configured
 * extension to ".old" and back. Loaders register what they read with the shared attachment
 * manager, and new ids come from the manager's counter files.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * This class implements a storage helper delegate for storing/retrieving Attachments
 * using file storage.
 */
public class AttachmentFileHelper extends FileHelper implements IAttachmentStorageHelper {

    /**
     * Supplies directory layout, counter files and id generation, and receives every descriptor
     * and version this helper loads; it is fixed by the first construction for a context.
     */
    protected AttachmentManager attachmentManager;

    /**
     * Maps an Integer context id to its helper. getInstance fills it lazily, so every later call
     * for the same context gets the same helper object.
     */
    private static Hashtable helpersByContext = new Hashtable();

    /**
     * The base helper is given the manager's attachment directory, context id, extension and
     * prefix; the file names built below come from mPrefix and mExtension.
     */
    protected AttachmentFileHelper(AttachmentManager pAttachmentManager) {
        super(pAttachmentManager.getAttachmentDirectory(), pAttachmentManager.getContextId(),
              pAttachmentManager.getAttachmentExtension(),
              pAttachmentManager.getAttachmentPrefix());
        attachmentManager = pAttachmentManager;
    }

    private AttachmentFileHelper(BugManager pAttachmentManager) {
        super(pAttachmentManager, pAttachmentManager.getAttachmentExtension(), pAttachmentManager.getAttachmentPrefix());
        attachmentManager = pAttachmentManager;
    }

    /**
     * Routes a bug manager to the AttachmentManager overload, so both entry points share one cache
     * entry per context id.
     */
    public static AttachmentFileHelper getInstance(BugManager pBugManager) {
        return getInstance((AttachmentManager) pBugManager);
    }

    /**
     * Returns the cached helper for the manager's context, creating it on first use. A helper
     * built for one manager object is reused for any later manager with the same context id, so
     * attachmentManager keeps pointing at the first one.
     */
    public static AttachmentFileHelper getInstance(AttachmentManager pAttachmentManager) {
        Integer vContextId = new Integer(pAttachmentManager.getContextId());
        if (helpersByContext.get(vContextId) == null) {
            AttachmentFileHelper vBugCacheFileHelper = new AttachmentFileHelper(pAttachmentManager);
            helpersByContext.put(vContextId, vBugCacheFileHelper);
        }
        AttachmentFileHelper vReturnHelper = (AttachmentFileHelper)helpersByContext.get(vContextId);

        // Each call tries to rebind mBugManager to the caller's manager. When the manager is not a
        // BugManager the cast throws ClassCastException, which is swallowed and leaves the
        // previous mBugManager in place. deleteAttachmentData depends on mBugManager being set
        // this way.
        try {
            vReturnHelper.mBugManager = (BugManager)pAttachmentManager;
        } catch (Exception e) {
            // ignored: the manager is not a BugManager
        }
        return vReturnHelper;
    }


    /**
     * Consumes the attachment header and returns its size in bytes, counting each line as its
     * length plus 2 for the CRLF that storeAttachment writes. Afterwards the stream is positioned
     * at the first content byte, which readContent and the stream getters rely on. Example: a
     * first line "Version:1.0" adds 11 + 2 = 13.
     */
    protected long readHeaderLength(DataInputStream pContentStream)
        throws IOException {

        long lHeaderSize = 0;

        // readLine returns null at end of stream, and the following length() then throws
        // NullPointerException. That exception is caught below, so a short file yields the bytes
        // counted so far and an empty file yields 0.
        String lLine = pContentStream.readLine();
        try {
            lHeaderSize += lLine.length() + 2;
            // check to see if the header uses the versioned format
            if (lLine.indexOf("Version:") == 0) {
                // Id
                lLine = pContentStream.readLine();
                // In the versioned layout nine more lines follow the Version line, in the fixed
                // order storeAttachment writes them, so they are consumed without checking their
                // keys.
                lHeaderSize += lLine.length() + 2;
                // VersionString
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // FolderId
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // CreatedBy
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // Comment
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // Timestamp
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // BugId
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // Filename
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
                // Content-Type
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
            } else {
                // Unversioned layout: an optional "createdBy:" line, an optional "comment:" line,
                // then the bug id, filename and content type. The first line is already counted,
                // so each recognised key just advances to the next line.
                if (lLine.indexOf("createdBy:") == 0) {
                    lLine = pContentStream.readLine();
                    lHeaderSize += lLine.length() + 2;
                }

                if (lLine.indexOf("comment:") == 0) {
                    lLine = pContentStream.readLine();
                    lHeaderSize += lLine.length() + 2;
                    // After a comment line, the next line is either a timestamp or the bug id. A
                    // number above 100000 is treated as a timestamp, the same threshold
                    // parseAttachmentHeader uses, and one more line (the bug id) is then consumed.
                    // A non-numeric line is left alone through the catch.
                    try {
                        if (Long.parseLong(lLine) > 100000L) {
                            lHeaderSize += pContentStream.readLine().length() + 2;
                        }
                    } catch (Exception exception) { /* ignore */}
                }

                // Filename
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;

                // Content-Type
                lLine = pContentStream.readLine();
                lHeaderSize += lLine.length() + 2;
            }
        } catch(NullPointerException e) {
            // A header that ends early is reported through the exception handler rather than
            // thrown, so callers always get a count.
            ExceptionHandler.handleException(e);
        }

        return lHeaderSize;
    }

    /**
     * Scans the attachment's version directory for files named prefix + number + extension, loads
     * each as a version and returns them keyed by bare filename. Each version is also registered
     * with the manager, a side effect that deleteAttachment and unarchiveAttachmentVersions rely
     * on. A missing directory makes list() return null and yields an empty table.
     */
    public Hashtable getAttachmentVersionList(Hashtable pVersionList, AttachmentDescriptor pAttachment) {
        String sAttVersionDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);
        File lFile = new File(mDir,sAttVersionDirectory);

        Hashtable lVersions = new Hashtable();
        String lList[] = lFile.list();
        int lSize = mPrefix.length();

        for (int i = 0; lList != null && i < lList.length; i++) {
            if (lList[i].startsWith(mPrefix) && lList[i].endsWith(mExtension)) {
                try {
                    int lId;
                    // Example: for a name of mPrefix + "42" + mExtension, lSize is the prefix
                    // length and lId is the index where the extension starts, so the substring is
                    // "42" and parses to id 42.
                    lId = lList[i].length() - mExtension.length();
                    // The path relative to mDir is used only to open the file. The descriptor's
                    // filename is then reset to the bare name, because the version directory is
                    // resolved separately from the parent attachment.
                    String anom = sAttVersionDirectory + "/" + lList[i];

                    AttachmentDescriptor lAttList = loadAttachment(Long.parseLong(lList[i].substring(lSize, lId)), anom);
                    lAttList.mParentFilename   = pAttachment.mAttachmentFilename;
                    lAttList.mAttachmentFilename = lList[i];
                    // The size is recomputed through the version directory now that the bare
                    // filename is in place.
                    lAttList.mFileSize = getVersionContentSize(pAttachment, lAttList);
                    lVersions.put(lAttList.mAttachmentFilename, lAttList);
                    attachmentManager.addAttachmentVersion(lAttList);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                    ExceptionHandler.addMessage("Attachment Version FileList: " + lList[i]);
                }
            }
        }

        return lVersions;
    }

    /**
     * Lists the folder directory and hands each id, parsed from names of the form folder prefix +
     * number + folder extension, to the manager, which attaches it under pFolder; the same pFolder
     * object is returned. A non-numeric middle part throws NumberFormatException out of the
     * method.
     */
    public AttachmentFolder getAttachmentFolders(Hashtable pAttachmentFolderList, AttachmentFolder pFolder)
        throws IOException, SelroriaDataAccessException {
        File lFile = new File(mDir, attachmentManager.getAttachmentFolderDirectory());
        File lFiles[] = lFile.listFiles();

        if (lFiles != null) {
            for (int i = 0; i < lFiles.length; i++) {
                String lFileName = lFiles[i].getName();
                if (lFileName.startsWith(attachmentManager.getAttachmentFolderPrefix()) &&
                    lFileName.endsWith(attachmentManager.getAttachmentFolderExtension())) {
                    long lFileId = Long.parseLong(lFileName.substring(attachmentManager.getAttachmentFolderPrefix().length(),
                                                                      lFileName.length() - attachmentManager.
                                                                      getAttachmentFolderExtension().length()));
                    attachmentManager.addAttachmentFolder(lFileId, pAttachmentFolderList, pFolder, pFolder);
                }
            }
        }
        return pFolder;
    }


    /**
     * Reads one folder's description file in the format storeAttachmentFolder writes. Each key is
     * optional but must appear in that order, since the next line is read only after a matching
     * key. The parsed folder is returned only when its id is positive and it belongs to pFolder's
     * bug or is global. Otherwise, or when the file cannot be opened or lacks a Version line,
     * pFolder itself is returned.
     */
    public AttachmentFolder getAttachmentFolder(long pFolderId, AttachmentFolder pFolder)
        throws IOException, SelroriaDataAccessException {

        AttachmentFolder lFolder = pFolder;
        String lFilename = attachmentManager.getAttachmentFolderFile(pFolderId);

        BufferedReader vStream = null;
        // A missing or unreadable file leaves vStream null, and parsing is skipped.
        try {
            vStream = getBufferedReader(lFilename);
        } catch (Exception e) {
        }
        if (vStream != null) {
            String lVersion = vStream.readLine();
            if (lVersion.indexOf("Version:") == 0) {
                // The folder id falls back to pFolder's id when the file has no Id line. An
                // unparseable id becomes -1, which then fails the positive-id check below.
                long lFolderId   = pFolder.mFolderId;
                String lFolderName = null;
                long lParentId   = -1;
                long lBugId      = -1;
                boolean lGlobal  = false;
                long lDate       = 0;
                String lUser     = null;
                String lLine     = vStream.readLine();

                if (lLine.indexOf("Id:") == 0) {
                    try {
                        // Example: "Id:17".substring(3) is "17". The other keys cut off their own
                        // prefix lengths: 5 for "Name:", 9 for "ParentId:", and so on.
                        lFolderId  = Long.parseLong(lLine.substring(3));
                    } catch(Exception e) {
                        lFolderId  = -1;
                    }
                    lLine     = vStream.readLine();
                }
                if (lLine.indexOf("Name:") == 0) {
                    lFolderName  = lLine.substring(5);
                    lLine     = vStream.readLine();
                }
                if (lLine.indexOf("ParentId:") == 0) {
                    try {
                        lParentId  = Long.parseLong(lLine.substring(9));
                    } catch(Exception e) {
                        lParentId  = -1;
                    }
                    lLine     = vStream.readLine();
                }
                if (lLine.indexOf("BugId:") == 0) {
                    try {
                        lBugId  = Long.parseLong(lLine.substring(6));
                    } catch(Exception e) {
                        lBugId  = -1;
                    }
                    lLine     = vStream.readLine();
                }
                if (lLine.indexOf("Global:") == 0) {
                    try {
                        lGlobal  = Boolean.parseBoolean(lLine.substring(7));
                    } catch(Exception e) {
                        lGlobal  = false;
                    }
                    lLine     = vStream.readLine();
                }
                if (lLine.indexOf("Timestamp:") == 0) {
                    try {
                        lDate  = Long.parseLong(lLine.substring(10));
                    } catch(Exception e) {
                        lDate  = -1;
                    }
                    lLine     = vStream.readLine();
                }
                if (lLine.indexOf("CreatedBy:") == 0) {
                    lUser  = lLine.substring(10);
                }

                // Example: a file with BugId:5 and Global:false is accepted for a pFolder whose
                // mBugId is 5 and ignored for any other bug. With Global:true it is accepted for
                // every bug.
                if (lFolderId > 0 &&
                    (lBugId == pFolder.mBugId || lGlobal)) {
                    lFolder = new AttachmentFolder(lFolderId, lParentId, lBugId, lGlobal, lFolderName, lUser, new Date(lDate));
                    lFolder.mContextId = mContextId;
                }
            }
            vStream.close();
        }
        return lFolder;
    }


    /**
     * Reads a version's body by opening its file in the attachment's version directory and
     * skipping the header.
     */
    public String getVersionContent(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion)
        throws SelroriaDataAccessException, IOException {
        String sAttVersionDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);

        File lFile = new File(mDir  + "/" + sAttVersionDirectory, pVersion.mAttachmentFilename);

        DataInputStream lContent = new DataInputStream(new FileInputStream(lFile));

        return readContent(lContent);
    }

    /**
     * Returns the body, after the header, of the attachment file that sits directly under mDir and
     * is named by the descriptor.
     */
    public String getContent(AttachmentDescriptor pAttachment)
        throws SelroriaDataAccessException, IOException {

        File lFile = new File(mDir, pAttachment.mAttachmentFilename);
        DataInputStream lContent = new DataInputStream(new FileInputStream(lFile));
        return readContent(lContent);
    }

    /**
     * Skips the header, then collects the rest of the stream in 1000-byte chunks until read
     * reports -1, and closes the stream. toString(0) maps each byte to the char with the same low
     * eight bits and a zero high byte, so binary content comes back as one char per byte.
     */
    protected String readContent(DataInputStream pContentStream)
        throws SelroriaDataAccessException, IOException {

        readHeaderLength(pContentStream);

        byte[] lByteChunk = new byte[1000];
        int lCount = 0;
        ByteArrayOutputStream lBOut = new ByteArrayOutputStream();

        do {
            lCount = pContentStream.read(lByteChunk, 0, 1000);
            if (lCount > 0) {
                lBOut.write(lByteChunk, 0, lCount);
            }
        } while (lCount >= 0);
        pContentStream.close();
        String lContent = lBOut.toString(0);

        lBOut.close();
        return lContent;
    }

    /**
     * The content size is the file length minus the header length, clamped at 0. Any failure, such
     * as a missing file, is logged and reported as 0. Example: a 500-byte file with a 120-byte
     * header gives 380.
     */
    protected long getDataSize(File pFile) {
        try {
            long lFileLength = pFile.length();
            DataInputStream lContentStream = new DataInputStream(new FileInputStream(pFile));

            long lHeaderLength = readHeaderLength(lContentStream);
            lContentStream.close();
            long lSize = lFileLength - lHeaderLength;
            if (lSize < 0) {
                lSize = 0;
            }
            lContentStream.close();
            return lSize;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        return 0;
    }

    /**
     * A descriptor with a parent filename (set on versions by getAttachmentVersionList and
     * storeAttachmentVersion) is looked up under "Attachment/<parent filename>" below mDir; all
     * others are looked up directly in mDir.
     */
    public long getFileSize(AttachmentDescriptor pAttachment) {
        String sParentLocation = "";
        if (pAttachment.mParentFilename != null) {

            sParentLocation += "/" + "Attachment" + "/" + pAttachment.mParentFilename;
        }
        return getDataSize(new File(mDir + sParentLocation, pAttachment.mAttachmentFilename));
    }

    /**
     * Resolves the file through the manager's version directory for the attachment, not through
     * the fixed path that getFileSize builds.
     */
    protected long getVersionDataSize(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion) {
        String sAttVersionDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);
        return getDataSize(new File(mDir, sAttVersionDirectory + "/" + pVersion.mAttachmentFilename));
    }

    public long getContentSize(AttachmentDescriptor pAttachment)
        throws SelroriaDataAccessException, IOException {
        return getFileSize(pAttachment);
    }

    public long getVersionContentSize(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion)
        throws SelroriaDataAccessException, IOException {
        return getVersionDataSize(pAttachment, pVersion);
    }

    /**
     * Rewrites a version file's header from the descriptor's current fields while keeping its
     * body: the body is read first, then the whole file is written again.
     */
    public void updateAttachmentVersion(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion)
        throws SelroriaDataAccessException, IOException {
        storeAttachmentVersion(pAttachment, pVersion, getVersionContent(pAttachment, pVersion));
    }

    /**
     * Same rewrite for the main attachment file: its body is read through getContent and stored
     * back under a fresh header.
     */
    public void updateAttachment(AttachmentDescriptor pAttachment)
        throws SelroriaDataAccessException, IOException {
        storeAttachment(pAttachment, getContent(pAttachment));
    }


    /**
     * Writes the version below mDir.
     */
    public void storeAttachmentVersion(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion, Object pContent)
        throws SelroriaDataAccessException, IOException {
        storeAttachmentVersion(pAttachment, pVersion, mDir, pContent);
    }

    /**
     * A version with a negative id gets a new id from the version counter file and the file name
     * prefix + id + extension. Its attachment id is copied from the parent first, so that for a
     * parent with a non-negative id storeAttachment does not draw a new attachment id. The parent
     * filename is set after the write and is not part of the header.
     */
    public void storeAttachmentVersion(AttachmentDescriptor pAttachment,
                                       AttachmentDescriptor pVersion,
                                       String pDirectory,
                                       Object pContent)
        throws SelroriaDataAccessException, IOException {
        String sAttVersionDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);
        if (pVersion.mVersionId < 0) {
            pVersion.mAttachmentId = pAttachment.mAttachmentId;
            pVersion.mVersionId = attachmentManager.getGenericId(attachmentManager.getAttachmentVersionCountFile());
            pVersion.mAttachmentFilename = mPrefix + pVersion.mVersionId + mExtension;
        }
        storeAttachment(pVersion, pDirectory + "/" + sAttVersionDirectory, pContent);
        pVersion.mParentFilename = pAttachment.mAttachmentFilename;
    }

    public void storeAttachment(AttachmentDescriptor pAttachment, Object pContent)
        throws SelroriaDataAccessException, IOException {
        storeAttachment(pAttachment, mDir, pContent);
    }

    /**
     * Writes the header and content to a file in pDirectory, or in mDir when pDirectory is null.
     * The directory chain is created if needed, and an existing file is overwritten.
     */
    public void storeAttachment(AttachmentDescriptor pAttachment, String pDirectory, Object pContent)
        throws SelroriaDataAccessException, IOException {

        // A negative id marks a new attachment. The next id comes from the attachment counter
        // file, the version id starts equal to it, and the file name becomes prefix + id +
        // extension; for example, id 7 gives mPrefix + "7" + mExtension.
        if (pAttachment.mAttachmentId < 0) {
            pAttachment.mAttachmentId = attachmentManager.getGenericId(attachmentManager.getAttachmentCountFile());
            pAttachment.mVersionId = pAttachment.mAttachmentId;
            pAttachment.mAttachmentFilename = mPrefix + pAttachment.mAttachmentId + mExtension;
        }
        String lFileName = pAttachment.mAttachmentFilename;

        // An archived descriptor is written to the ".old" name without changing
        // mAttachmentFilename, which keeps the file where unarchiveAttachment and
        // deleteArchivedAttachments look for it.
        if (pAttachment.mArchived > 0) {
            lFileName = mPrefix + pAttachment.mAttachmentId + ".old";
        }

        String lDirectory = mDir;
        if (pDirectory != null) {
            lDirectory = pDirectory;
        }
        File lDirectoryFile = new File(lDirectory);
        if (!lDirectoryFile.exists() ||
            !lDirectoryFile.isDirectory()) {
            lDirectoryFile.mkdirs();
        }

        DataOutputStream lOut = new DataOutputStream(new FileOutputStream(new File(lDirectory, lFileName)));

        // Ten CRLF-terminated lines in a fixed order, which parseAttachmentHeader and
        // readHeaderLength read by position; adding, removing or reordering a line means changing
        // both. Null text fields are written empty, a null date as 0 and a null version string as
        // "1.0".
        String lHeader = "";
        lHeader += "Version:1.0\r\n";
        lHeader += "Id:" + pAttachment.mAttachmentId + "\r\n";
        lHeader += "VersionString:" + ((pAttachment.mVersion != null)? pAttachment.mVersion : "1.0" )+ "\r\n";
        lHeader += "FolderId:" + pAttachment.mFolderId + "\r\n";
        lHeader += "CreatedBy:" + ((pAttachment.mCreatedBy != null)? pAttachment.mCreatedBy: "") + "\r\n";
        lHeader += "Comment:" + ((pAttachment.mComment != null)? pAttachment.mComment: "") + "\r\n";
        lHeader += "Timestamp:" + ((pAttachment.mAttachmentDate != null)? pAttachment.mAttachmentDate.getTime(): 0) + "\r\n";
        lHeader += "BugId:" + pAttachment.mBugId + "\r\n";
        lHeader += "Filename:" + ((pAttachment.mOriginalFilename != null)?pAttachment.mOriginalFilename:"") + "\r\n";
        lHeader += "Content-Type:" + ((pAttachment.mContentType != null)?pAttachment.mContentType:"") + "\r\n";
        byte[] lBytes = null;
        lOut.write(AttachmentDescriptor.getByteArray(lHeader));

        // Content may be a byte array, or a String converted by getByteArray. Anything else is
        // cast to MBAOSMarker and asked to write itself, so another type fails with
        // ClassCastException and null fails with NullPointerException, in both cases after the
        // header is written.
        if (pContent instanceof byte[]) {
            lOut.write((byte[]) pContent);
        } else if (pContent instanceof String) {
            lOut.write(AttachmentDescriptor.getByteArray((String) pContent));
        } else {
            ((MBAOSMarker) pContent).write(lOut);
        }
        lOut.close();
    }


    public void storeAttachmentFolder(AttachmentFolder pFolder)
        throws IOException, SelroriaDataAccessException {
        storeAttachmentFolder(pFolder, mDir);
    }

    /**
     * Assigns a new id from the folder counter file when the id is negative. It then creates the
     * folder file's parent directories under pDirectory and overwrites the file with eight CRLF
     * lines in the order getAttachmentFolder expects.
     */
    public void storeAttachmentFolder(AttachmentFolder pFolder, String pDirectory)
        throws IOException, SelroriaDataAccessException {
        if (pFolder.mFolderId < 0) {
            pFolder.mFolderId = attachmentManager.getGenericId(attachmentManager.getAttachmentFolderCountFile());
        }

        String lFolderFile     = attachmentManager.getAttachmentFolderFile(pFolder.mFolderId);
        File lDir             = new File(pDirectory, lFolderFile);
        File lSubDir          = new File(lDir.getParent());
        if (lSubDir != null &&
            (!lSubDir.exists() || !lSubDir.isDirectory()) ) {
            lSubDir.mkdirs();
        }
        // creates the file
        DataOutputStream lFolderStream = new DataOutputStream(new FileOutputStream(lDir));

        // Format:
        // Version:<Version #>\r\n
        // Id:<Folder Id>\r\n
        // Name:<Folder Name>\r\n
        // ParentId:<Parent Folder Id>\r\n
        // BugId:<Bug Id>\r\n
        // Global:<Is Global Folder> (true|false)\r\n
        // Timestamp:<Long>\r\n   ms time
        // CreatedBy:<User Name>\r\n
        String lFolderAtts = "";
        lFolderAtts += "Version:1.0\r\n";
        lFolderAtts += "Id:" + pFolder.mFolderId + "\r\n";
        lFolderAtts += "Name:" + pFolder.mFolderName + "\r\n";
        lFolderAtts += "ParentId:" + pFolder.mParentFolderId + "\r\n";
        lFolderAtts += "BugId:" + pFolder.mBugId + "\r\n";
        lFolderAtts += "Global:" + pFolder.mGlobal + "\r\n";
        // A folder without a creation date is stamped with the current time when written. A null
        // name or creator is written as the text "null" by string concatenation.
        lFolderAtts += "Timestamp:" + ((pFolder.mCreatedDate != null)?pFolder.mCreatedDate.getTime():(new Date().getTime())) + "\r\n";
        lFolderAtts += "CreatedBy:" + pFolder.mCreatedBy + "\r\n";

        byte[] lBytes = null;
        lFolderStream.write(AttachmentDescriptor.getByteArray(lFolderAtts));
        lFolderStream.close();

    }


    /* Swaps the current attachment with the given version, both on disk and in memory.
       The target directory is passed in, default is mDir
     */
    public void swapAttachmentVersion(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion, Object pVersionContent)
        throws IOException, SelroriaDataAccessException {
        swapAttachmentVersion(pAttachment, pVersion, pVersionContent, mDir);
    }

    /**
     * Exchanges the attachment's current content and metadata with those of a version. Both
     * contents are read before anything is written, because the first storeAttachment overwrites
     * the attachment file and would otherwise lose the old body. When pVersionContent is null, the
     * version's stored body is used.
     */
    public void swapAttachmentVersion(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion, Object pVersionContent, String pDirectory)
        throws IOException, SelroriaDataAccessException {

        String sAttVersionDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);
        String lOldFileContent = getContent(pAttachment);
        Object lNewFileContent = pVersionContent;
        if (lNewFileContent == null) {
            lNewFileContent = getVersionContent(pAttachment,pVersion);
        }
        String lTmp;

        // Ids, file names, folder and bug id stay with each descriptor. Only the attachment's
        // version id takes the version's value, and the six metadata fields below are exchanged
        // pairwise.
        pAttachment.mVersionId = pVersion.mVersionId;

        lTmp = pVersion.mVersion;
        pVersion.mVersion = pAttachment.mVersion;
        pAttachment.mVersion = lTmp;

        lTmp = pVersion.mCreatedBy;
        pVersion.mCreatedBy = pAttachment.mCreatedBy;
        pAttachment.mCreatedBy = lTmp;


        lTmp = pVersion.mComment;
        pVersion.mComment = pAttachment.mComment;
        pAttachment.mComment = lTmp;

        Date lDate = pVersion.mAttachmentDate;
        pVersion.mAttachmentDate = pAttachment.mAttachmentDate;
        pAttachment.mAttachmentDate = lDate;

        lTmp = pVersion.mOriginalFilename;
        pVersion.mOriginalFilename = pAttachment.mOriginalFilename;
        pAttachment.mOriginalFilename = lTmp;

        lTmp = pVersion.mContentType;
        pVersion.mContentType = pAttachment.mContentType;
        pAttachment.mContentType = lTmp;

        // Store the Attachment as the swapped version
        // - will simply overwrite that file
        storeAttachment(pAttachment, pDirectory, lNewFileContent);

        // Store the swapped out version in the version directory
        storeAttachment(pVersion, pDirectory + "/" + sAttVersionDirectory, lOldFileContent);

        // Update the in memory Object
        attachmentManager.addAttachmentVersion(pVersion);

    }
    /**
     * Loads the attachment whose id equals pBugId from mDir and registers it with the manager,
     * then loads and registers its versions. A missing or unreadable file throws from
     * loadAttachment.
     */
    public void doLoad(long pBugId, boolean pArchived) throws SelroriaDataAccessException, IOException {
        AttachmentDescriptor vAttachment = loadAttachment(pBugId);
        attachmentManager.addAttachment(vAttachment);
        getAttachmentVersionList(null, vAttachment);
    }

    /**
     * Clears the manager's in-memory attachment list.
     */
    public void doReset() {
        attachmentManager.resetAttachmentList();
    }


    /**
     * Loads the attachment stored in the base directory under mPrefix + id + mExtension; for
     * example, id 3 gives mPrefix + "3" + mExtension.
     */
    public AttachmentDescriptor loadAttachment(long pAttachmentId)
        throws SelroriaDataAccessException, IOException {
        return loadAttachment(pAttachmentId, mPrefix + pAttachmentId + mExtension);
    }

    /**
     * Fills the descriptor from the header lines. Id and version id start as the given id, and
     * date and comment are cleared so a file without them leaves them null. In the versioned
     * layout each of the nine lines is read in turn whether or not its key matches, so a
     * mismatched line leaves its field unchanged. In the unversioned layout the keys are optional,
     * and the bug id line must parse or NumberFormatException is thrown. A null line at end of
     * file fails with NullPointerException.
     */
    private void parseAttachmentHeader(AttachmentDescriptor pAttachment, BufferedReader pStream, long pAttachmentId) throws IOException {
        pAttachment.mAttachmentId = pAttachmentId;
        pAttachment.mVersionId = pAttachmentId;
        pAttachment.mAttachmentDate = null;
        pAttachment.mComment = null;
        pAttachment.mContextId = attachmentManager.getContextId();

        String lHeader = pStream.readLine();
        String lFileName = mDir;

        if (lHeader.indexOf("Version:") == 0) {
            lHeader = pStream.readLine();
            // The Id line overrides the given id; a value that is zero, negative or unparseable
            // becomes 0.
            if (lHeader.indexOf("Id:") == 0) {
                long lId = 0;
                try {
                    lId = Long.parseLong(lHeader.substring(3));
                    if (lId <= 0) {
                        lId = 0;
                    }
                } catch(Exception e) {}
                if (pAttachment.mAttachmentId != lId) {
                    pAttachment.mAttachmentId = lId;
                }
            }
            lHeader = pStream.readLine();
            if (lHeader.indexOf("VersionString:") == 0) {
                pAttachment.mVersion = lHeader.substring(14);
                if (pAttachment.mVersion.length() == 0) {
                    pAttachment.mVersion = "1.0";
                }
            }
            lHeader = pStream.readLine();
            // A positive FolderId is kept; a zero, negative or unparseable one becomes -1.
            if (lHeader.indexOf("FolderId:") == 0) {
                long lId = 0;
                try {
                    lId = Long.parseLong(lHeader.substring(9));
                    if (lId <= 0) {
                        lId = 0;
                    }
                } catch(Exception e) {}
                if (lId > 0) {
                    pAttachment.mFolderId = lId;
                } else {
                    pAttachment.mFolderId = -1;
                }
            }
            lHeader = pStream.readLine();
            if (lHeader.indexOf("CreatedBy:") == 0) {
                pAttachment.mCreatedBy = lHeader.substring(10);
            }
            lHeader = pStream.readLine();
            if (lHeader.indexOf("Comment:") == 0) {
                pAttachment.mComment = lHeader.substring(8);
            }
            lHeader = pStream.readLine();
            // Only values above 100000 become a date; smaller or unparseable ones leave the date
            // null.
            if (lHeader.indexOf("Timestamp:") == 0) {
                try {
                    long lTimeStamp = Long.parseLong(lHeader.substring(10));
                    if (lTimeStamp > 100000) {
                        pAttachment.mAttachmentDate = new Date(lTimeStamp);
                    }
                } catch (Exception exception) { /* ignore */}
            }
            lHeader = pStream.readLine();
            // An unparseable bug id becomes 0.
            if (lHeader.indexOf("BugId:") == 0) {
                long lId = 0;
                try {
                    lId = Long.parseLong(lHeader.substring(6));
                } catch(Exception e) {}
                pAttachment.mBugId = lId;
            }
            lHeader = pStream.readLine();
            if (lHeader.indexOf("Filename:") == 0) {
                pAttachment.mOriginalFilename = lHeader.substring(9);
            }
            lHeader = pStream.readLine();
            if (lHeader.indexOf("Content-Type:") == 0) {
                pAttachment.mContentType = lHeader.substring(13);
            }
        } else {
            // Unversioned files carry no version id and get -1.
            pAttachment.mVersionId = -1;

            if (lHeader.indexOf("createdBy:") == 0) {
                pAttachment.mCreatedBy = lHeader.substring(10);
                lHeader = pStream.readLine();
            }

            if (lHeader.indexOf("comment:") == 0) {
                pAttachment.mComment = lHeader.substring(8);
                lHeader = pStream.readLine();
                // The line after the comment is taken as a timestamp only if it parses to more
                // than 100000; otherwise it stays in lHeader and is parsed as the bug id below.
                // Example: "1234" becomes bug id 1234, not a date.
                try {
                    long lTimeStamp = Long.parseLong(lHeader);
                    if (lTimeStamp > 100000) {
                        pAttachment.mAttachmentDate = new Date(lTimeStamp);
                        lHeader = pStream.readLine();
                    }
                } catch (Exception exception) { /* ignore */}
            }
            pAttachment.mBugId = Long.parseLong(lHeader);
            pAttachment.mOriginalFilename = pStream.readLine();
            pAttachment.mContentType = pStream.readLine();
        }

    }

    /**
     * Creates a descriptor bound to the manager with the given file name, reads its header through
     * the base helper's getBufferedReader, closes the reader and computes the content size.
     */
    public AttachmentDescriptor loadAttachment(long pAttachmentId, String pFileName)
        throws SelroriaDataAccessException, IOException {

        AttachmentDescriptor pAttachment = new AttachmentDescriptor(attachmentManager);
        pAttachment.mAttachmentFilename = pFileName;
        BufferedReader lStream = getBufferedReader(pFileName);

        parseAttachmentHeader(pAttachment, lStream, pAttachmentId);
        lStream.close();

        pAttachment.mFileSize = getContentSize(pAttachment);
        return pAttachment;
    }

    /**
     * Reads a line holding a decimal length n, then reads until n chars have arrived or read
     * returns -1; any chars not filled stay zero. Example: the lines "5" then "hello" return
     * "hello".
     */
    private static String readLengthPrefixedString(BufferedReader pStream) throws IOException {
        int strlen = Integer.parseInt(pStream.readLine());
        char[] buffer = new char[strlen];

        int total = strlen;
        // The loop has no body. The update clause reads into the unfilled tail at offset strlen -
        // total and reduces total by the amount read; the initial readamt of 0 only lets the first
        // check pass.
        for (int readamt = 0; total > 0 &&
             readamt >= 0; readamt = pStream.read(buffer, strlen - total, total), total -= readamt) {
        }

        return new String(buffer);
    }


    /**
     * Renames the attachment file so that its extension becomes ".old", then archives its
     * versions. When the file is absent, its name is passed to deleteFile instead.
     */
    public synchronized void archiveAttachment(AttachmentDescriptor pAttachment) throws IOException, SelroriaDataAccessException {
        File lFile = new File(mDir, pAttachment.mAttachmentFilename);
        if (lFile.exists()) {
            String lOldName = StringUtils.replaceAll(pAttachment.mAttachmentFilename, mExtension, ".old");
            lFile.renameTo(new File(mDir, lOldName));
        } else {
            deleteFile(pAttachment.mAttachmentFilename);

        }
        archiveAttachmentVersions(pAttachment);
    }

    /**
     * Renames every entry of the version directory by replacing the extension with ".old". A
     * missing directory is a no-op.
     */
    public synchronized void archiveAttachmentVersions(AttachmentDescriptor pAttachment) throws SelroriaDataAccessException, IOException {
        String lArchiveDirectory = mDir + "/" + attachmentManager.getAttachmentVersionDirectory(pAttachment);
        File lFile = new File(lArchiveDirectory);
        if (!lFile.exists()) {
            return;
        }
        String lList[] = lFile.list();
        for (int i = 0; i < lList.length; i++) {
            File lVersionFile = new File(lFile, lList[i]);
            if (lVersionFile.exists()) {
                // The new name is derived from each version's own file name.
                String lOldName = StringUtils.replaceAll(lList[i], mExtension, ".old");
                lVersionFile.renameTo(new File(lFile, lOldName));
            }
        }
    }

    /**
     * Reverses archiveAttachmentVersions, then rereads the version list so the restored versions
     * are registered with the manager again.
     */
    public synchronized void unarchiveAttachmentVersions(AttachmentDescriptor pAttachment) throws SelroriaDataAccessException, IOException {
        String lArchiveDirectory = mDir + "/" + attachmentManager.getAttachmentVersionDirectory(pAttachment);
        File lFile = new File(lArchiveDirectory);
        if (!lFile.exists()) {
            return;
        }
        String lList[] = lFile.list();
        for (int i = 0; i < lList.length; i++) {
            File lVersionFile = new File(lFile, lList[i]);
            if (lVersionFile.exists()) {
                String lOldName = StringUtils.replaceAll(lList[i], ".old", mExtension);
                lVersionFile.renameTo(new File(lFile, lOldName));
            }
        }
        getAttachmentVersionList(null,pAttachment);
    }

    /**
     * Scans mDir for archived attachment files, whose names start with the prefix and contain
     * ".old" after the first character. Each one is loaded to read its bug id. For those of
     * pBugId, the file is renamed back to the extension, the archived flag is cleared, its
     * versions are restored and the descriptor is collected. A file that fails to load is logged
     * and the scan continues.
     */
    public synchronized Vector unarchiveAttachment(long pBugId)
        throws IOException, SelroriaDataAccessException {
        Vector lAttachments = new Vector();
        File lLocation = new File(mDir);
        int i;

        String lList[] = lLocation.list();

        for (i = 0; i < lList.length; i++) {
            int lIndex = 0;


            if (((lIndex = lList[i].indexOf(".old")) > 0) && lList[i].indexOf(mPrefix) == 0) {
                try {
                    // The id is the digit run between the prefix and ".old", captured by the
                    // regular expression's first group.
                    AttachmentDescriptor lAttach = loadAttachment(Long.parseLong(RegexUtil.firstGroup(lList[i],mPrefix+"(\\d+).old")),lList[i]);

                    if (lAttach.mBugId == pBugId) {
                        File lFile = new File(mDir, lAttach.mAttachmentFilename);
                        String lOldName = StringUtils.replaceAll(lAttach.mAttachmentFilename, ".old", mExtension);
                        lFile.renameTo(new File(mDir, lOldName));

                        // The descriptor's name is updated to match the renamed file before its
                        // versions are restored.
                        lAttach.mAttachmentFilename = StringUtils.replaceAll(lAttach.mAttachmentFilename, ".old", mExtension);

                        lAttach.mArchived = 0;

                        lAttachments.addElement(lAttach);
                        unarchiveAttachmentVersions(lAttach);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }

        return lAttachments;
    }

    /**
     * Deletes each version file found by getAttachmentVersionList, which also registers those
     * versions with the manager, and then the attachment file in mDir.
     */
    public synchronized void deleteAttachment(AttachmentDescriptor pAttachment) throws IOException, SelroriaDataAccessException {
        // get the list of versions for deletion
        Hashtable lListOfVersions = getAttachmentVersionList(null, pAttachment);
        if (lListOfVersions != null && lListOfVersions.size() > 0) {
            Enumeration lVersions = lListOfVersions.elements();
            while (lVersions.hasMoreElements()) {
                deleteAttachmentVersion(pAttachment, (AttachmentDescriptor)lVersions.nextElement());
            }
        }
        File lFile = new File(mDir, pAttachment.mAttachmentFilename);
        lFile.delete();
    }

    /**
     * Deletes one version file from the attachment's version directory; a failed delete shows only
     * in File.delete's return value, which is not checked.
     */
    public synchronized void deleteAttachmentVersion(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion) throws IOException, SelroriaDataAccessException {
        String lFileDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);
        File lFile = new File(mDir + "/" + lFileDirectory, pVersion.mAttachmentFilename);
        lFile.delete();
    }

    /**
     * Deletes only the folder's description file under mDir; child folders and attachments are
     * left as they are.
     */
    public synchronized void deleteAttachmentFolder(AttachmentFolder pFolder) throws IOException, SelroriaDataAccessException {
        String lFolderFile = attachmentManager.getAttachmentFolderFile(pFolder.mFolderId);
        File lFile = new File(mDir, lFolderFile);
        lFile.delete();
    }

    /**
     * For each archived attachment file of pBugId, deletes the file, then each file in the
     * directory named by getAttachmentVersionDirectory, then that directory itself. A failure on
     * one file is logged and the scan goes on.
     */
    public synchronized void deleteArchivedAttachments(long pBugId)
        throws IOException, SelroriaDataAccessException {
        File lLocation = new File(mDir);
        int i;

        String lList[] = lLocation.list();

        for (i = 0; i < lList.length; i++) {
            int lIndex = 0;

            if (((lIndex = lList[i].indexOf(".old")) > 0) && lList[i].indexOf(mPrefix) == 0) {
                try {
                    AttachmentDescriptor lAttach = loadAttachment(Long.parseLong(RegexUtil.firstGroup(lList[i],mPrefix+"(\\d+).old")),lList[i]);

                    if (lAttach.mBugId == pBugId) {
                        File lFile = new File(mDir, lAttach.mAttachmentFilename);
                        lFile.delete();
                        String lFileDirectory = attachmentManager.getAttachmentVersionDirectory(lAttach);
                        File lVersionFile = new File(lFileDirectory);
                        File lVersionFiles[] = lVersionFile.listFiles();
                        for (int i2 = 0; i2 < lVersionFiles.length; i2++) {
                            lVersionFiles[i2].delete();
                        }
                        lVersionFile.delete();
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    /**
     * Wipes attachment storage: the files in mDir that start with the prefix and contain ".old" or
     * the extension, the folder directory tree, the three counter files, and the attachment
     * entries in the context's zip archive. The context comes from mBugManager, so getInstance
     * must have been called with a BugManager for this context. A missing base directory throws
     * before anything is deleted.
     */
    public void deleteAttachmentData()
        throws Exception {


        String lList[] = (new File(mDir)).list();

        if (lList == null) {
            System.err.println("AFH ERROR: mBugDir is unavailable ??");
            throw new Exception("AFH ERROR: mBugDir is unavailable ??");
        }

        for (int i = 0; i < lList.length; i++) {
            Debug.println("deleteAttachmentData:" + lList[i]);

            if (lList[i].indexOf(mPrefix) == 0
                && (lList[i].indexOf(".old") >= 0 || lList[i].indexOf(mExtension) >= 0)) {
                if ((new File(mDir, lList[i])).delete() == false) {
                    System.out.println("Unable to remove : " + lList[i]);
                }
            }
        }

        // delete the attachment folder directory
        File lFolder = new File(mDir, attachmentManager.getAttachmentFolderDirectory());
        deleteDir(lFolder);

        (new File(mDir, attachmentManager.getAttachmentCountFile())).delete();
        (new File(mDir, attachmentManager.getAttachmentVersionCountFile())).delete();
        (new File(mDir, attachmentManager.getAttachmentFolderCountFile())).delete();

        // remove attachment entries held in the context's zip file
        ContextManager cm = ContextManager.getInstance();
        // Zip entries are matched with isAttName rather than with the configured prefix and
        // extension.
        Context cntxt = cm.getContext(mBugManager.mContextId);
        if (cntxt.mZipReader != null) {
            Enumeration e = cntxt.mZipReader.getAllZipEntries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry)e.nextElement();
                if (isAttName(ze.getName())) {
                    deleteFile(ze.getName());
                }
            }
        }


    }

    /**
     * True when the name starts with 'A' and contains ".att" or ".old" anywhere; an empty name
     * throws StringIndexOutOfBoundsException from charAt(0).
     */
    public static boolean isAttName(String n) {
        return (n.charAt(0) == 'A' && (n.indexOf(".att") >= 0 || n.indexOf(".old") >= 0));
    }

    /**
     * Deletes a file or directory tree depth-first and stops at the first failure, returning
     * false. A directory is removed only after all its children, and a null argument returns true.
     */
    public static boolean deleteDir(File dir) {
        boolean ok = true;
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] cs = dir.list();
                int i = 0;
                while (ok && i < cs.length) {
                    ok = deleteDir(new File(dir, cs[i]));
                    i++;
                }
            }
            if (ok) {
                ok = dir.delete();
            }
        }
        return ok;
    }



    /**
     * Backs up every top-level file in mDir plus the folder tree, with no exclusions.
     */
    public void backupAll(String pBackupLocation)
        throws Exception {

        backup(pBackupLocation, new Vector());
    }


    /* Exclude the program files */
    public void backupData(String pBackupLocation)
        throws Exception {

        // The excluded names are compared with bare file names in mDir, so only fixed program
        // files at the top level are skipped.
        Vector lFilesToExclude = new Vector();
        lFilesToExclude.addElement(ServerConstants.JARFILENAME);
        lFilesToExclude.addElement("FastBugTrack.exe");
        lFilesToExclude.addElement("FastBugTrack.lax");
        lFilesToExclude.addElement("lax.jar");
        lFilesToExclude.addElement("License.txt");

        backup(pBackupLocation, lFilesToExclude);
    }

    // backups all the files within a directory, and recurs if necessary
    // for folders.
    public void backupDir(File pdirTarget, File pSubFolder)
        throws Exception {

        // Creates a same-named directory under pdirTarget and copies pSubFolder's contents into
        // it, recursing for subdirectories. If the target can neither be created nor already
        // exists as a directory, that subtree is skipped without error.
        File sourceSubDir = null;
        File targetSubDir = null;
        int i;
        String lSubFolderName = pSubFolder.toString();
        targetSubDir = new File(pdirTarget, pSubFolder.getName());
        targetSubDir.mkdir();

        if (targetSubDir.isDirectory()) {
            String lList[] = (pSubFolder).list();
            if (lList != null) {
                for (i = 0; i < lList.length; i++) {
                    sourceSubDir = new File(lSubFolderName, lList[i]);
                    if (sourceSubDir.isDirectory()) {
                        backupDir(targetSubDir, sourceSubDir);
                    } else {
                        backupFile(targetSubDir, sourceSubDir);
                    }
                }
            }
        }
    }


    /**
     * Creates the backup directory and copies the regular files of mDir, but not its
     * subdirectories, except the excluded names. It then copies the attachment folder directory
     * recursively when the manager names one. A missing mDir throws.
     */
    public void backup(String pBackupLocation, Vector pFilesToExclude)
        throws Exception {

        (new File(pBackupLocation)).mkdir();

        File lSource;
        File lDestinationDirectory = new File(pBackupLocation);

        String lList[] = (new File(mDir)).list();

        if (lList == null) {
            System.err.println("ERROR: mBugDir is unavailable ??");
            throw new Exception("ERROR: mBugDir is unavailable ??");
        }

        for (int i = 0; i < lList.length; i++) {
            lSource = new File(mDir, lList[i]);
            if (lSource.isFile() && !pFilesToExclude.contains(lList[i])) {
                backupFile(lDestinationDirectory, lSource);
            }
        }

        // Handle backing up attachment folders,
        // if they exist.
        String lFolder = "";
        lFolder = attachmentManager.getAttachmentFolderDirectory();

        if (lFolder != null &&
            lFolder.length() > 0) {
            lSource = new File(mDir, lFolder);

            if (lSource.isDirectory()) {
                backupDir(lDestinationDirectory, lSource);
            }
        }

    }

    /**
     * Copies a file byte by byte through buffered streams into a same-named file in the
     * destination, overwriting any existing one. Closing the buffered output first flushes it
     * before the underlying streams are closed.
     */
    public void backupFile(File pDestinationDirectory, File pSource)
        throws Exception {

        File lDestinationFile = new File(pDestinationDirectory, pSource.getName());
        FileInputStream infile = new FileInputStream(pSource);
        BufferedInputStream bIn = new BufferedInputStream(infile);

        FileOutputStream outstream = new FileOutputStream(lDestinationFile);
        BufferedOutputStream bOut = new BufferedOutputStream(outstream);

        int lCur;
        while ( (lCur = bIn.read()) != -1) {
            bOut.write(lCur);
        }


        bOut.close();
        bIn.close();
        outstream.close();
        infile.close();
    }
    /**
     * Builds a path under mDir named pName + month name + "-" + day + "-" + year + "-" + a
     * three-digit counter, without creating it. getMonth is a zero-based index into monthNames,
     * and getYear counts from 1900, hence the + 1900.
     */
    public File uniqueDir(String pName) {
        Date now = new Date();
        int i = 0, j = 0, k = 1;
        String prefix = pName + AdminBackup.monthNames[now.getMonth()] + "-" + now.getDate() + "-" +
            (now.getYear() + 1900);
        // The counter starts at 001. If that is taken, the loops try 002 to 009, then 010 to 019
        // and so on up to 999, stopping at the first free name; 000 is never tried. If every name
        // is taken, the last one tried, 999, is returned.
        File u = new File(mDir, prefix + "-" + i + j + k);
        if (u.exists()) {
            k++;
            boolean done = false;
            while (i <= 9 && !done) {
                while (j <= 9 && !done) {
                    while (k <= 9 && !done) {
                        u = new File(mDir, prefix + "-" + i + j + k);
                        done = !u.exists();
                        k++;
                    }
                    j++;
                    k = 0;
                }
                i++;
                j = 0;
            }
        }
        return u;
    }


    /**
     * Returns the version's content as an open stream already past the header, so callers read
     * only the body and must close it.
     */
    public InputStream getVersionContentAsStream(AttachmentDescriptor pAttachment, AttachmentDescriptor pVersion) throws IOException, SelroriaDataAccessException {
        String sAttVersionDirectory = attachmentManager.getAttachmentVersionDirectory(pAttachment);
        DataInputStream lIn = new DataInputStream(getBufferedInputStream(sAttVersionDirectory + "/" + pVersion.mAttachmentFilename));
        readHeaderLength(lIn);
        return lIn;

    }

    /**
     * Returns the attachment file's content the same way, opened by name through the base helper
     * and positioned after the header.
     */
    public InputStream getContentAsStream(AttachmentDescriptor pAttachment) throws IOException, SelroriaDataAccessException {
        DataInputStream lIn = new DataInputStream(getBufferedInputStream(pAttachment.mAttachmentFilename));
        readHeaderLength(lIn);
        return lIn;
    }
}
