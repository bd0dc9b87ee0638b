/*
 * Serves the admin page that manages tracks (contexts). It can create a track from a template jar,
 * rename a track or switch its template, mark a track inactive, link two tracks as parent and
 * child, save the chosen modules, and export a track's files into a new template jar. process is
 * the entry point: it requires the ADMIN flag in the long-term session and runs at most one
 * action, picked by which key is present in request.mCurrent. It then always rebuilds the HTML
 * fragments for the track list, the template radios, the module checkboxes and the parent/child
 * table. Template export shares the zipOutput and writtenEntries instance fields between
 * writeTemplate and addZipEntry, so writeTemplate must set both before any entry is added. Results
 * are reported as HTML under the errorMessage key.
 */
package com.other;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * AdminContext is used to setup multiple contexts
 */
public class AdminContext implements Action
{
    /**
     * These three vectors are parallel: index i of templateJars, templateLogos and
     * templateDescriptions describes the same built-in template. buildTemplateOptions reads all
     * three by the same index, so they must keep the same length and order.
     */
    public static java.util.Vector templateJars = new java.util.Vector();
    public static java.util.Vector templateLogos = new java.util.Vector();
    public static java.util.Vector templateDescriptions = new java.util.Vector();
    /**
     * The jar currently being written by writeTemplate. It is null until the first export, and
     * addZipEntry writes every entry into it.
     */
    private java.util.zip.ZipOutputStream zipOutput = null;
    /**
     * Entry names already written to the current jar, reset for each export by writeTemplate.
     * addZipEntry consults it to skip repeats, because ZipOutputStream throws a ZipException on a
     * duplicate entry name. This matters here because a file can come from both the bug-dir
     * listing and the context file list.
     */
    private Hashtable writtenEntries = null;

    /**
     * Index 0, issuetracktemplate.jar, is the default template: it is pre-checked in the radio
     * list and is the fallback in createContext and process.
     */
    static
    {
        templateJars.addElement("issuetracktemplate.jar");
        templateJars.addElement("bugtracktemplate.jar");
        templateJars.addElement("ftstemplate.jar");
        templateJars.addElement("projecttracktemplate.jar");
        templateJars.addElement("knowledgetemplate.jar");
        templateJars.addElement("helpdesktemplate.jar");

        templateLogos.addElement("com/other/logos/issueTrack.gif");
        templateLogos.addElement("com/other/logos/bugTrack.gif");
        templateLogos.addElement("com/other/logos/testSpec.gif");
        templateLogos.addElement("com/other/logos/projectTrack.gif");
        templateLogos.addElement("com/other/logos/knowledgeTrack.gif");
        templateLogos.addElement("com/other/logos/helpDesk.gif");

        templateDescriptions.addElement("The FIT | IssueTrack template is intended for organization issue management applications.");
        templateDescriptions.addElement("The FIT | BugTrack template is intended for bug tracking applications.");
        templateDescriptions.addElement("The optional TestSpec module (which is available at an additional cost) adds test case documentation and tracking functionality to the FIT | BugTrack template");
        templateDescriptions.addElement("The FIT | ProjectTrack template is intended for task tracking and exporting information to Microsoft Project");
        templateDescriptions.addElement("The FIT | KnowledgeTrack template is intended for creating a team knowledge base where useful data can be stored and retrieved when needed.");
        templateDescriptions.addElement("The FIT | HelpDesk template is intended for tracking tickets which have been generated from customers, general public, or internal employees.");
    }

    /**
     * Joins the checked module values, each followed by a space, into ActiveModules in track 0's
     * global properties. For example, ["ldap","fts"] gives "ldap fts ", and with nothing checked
     * the key is removed. moduleList depends on this space-separated form when it decides which
     * boxes to check.
     */
    private void storeModules(Request request)
    {
        try
        {
            Hashtable props = ContextManager.getGlobalProperties(0);
            StringBuffer activeModules = new StringBuffer();
            String[] list = request.getAttributes("module");
            // The null test sits in the loop guard, so a form that submits no module boxes simply
            // produces an empty buffer.
            for (int i = 0; (list != null) && (i < list.length); i++)
            {
                activeModules.append(list[i] + " ");
            }
            if ((list != null) && (list.length > 0))
            {
                props.put("ActiveModules", activeModules.toString());
            }
            else
            {
                props.remove("ActiveModules");
            }
            // The edited table is written back as the SERVER config and the manager is then asked
            // to apply the global properties. The message states that a restart is still needed
            // before module changes apply.
            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
            ContextManager.getInstance().setGlobalProperties();
            request.mCurrent.put("errorMessage", "<B>Modules Changes Saved Correctly - Please restart server for changes to take effect.</B>");
        }
        catch (Exception e)
        {
            // Errors are logged and reported through errorMessage instead of being thrown to
            // process.
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<B>Error Saving Module Changes</B>");
        }
    }

    /**
     * Creates track number getNextContextNumber(). It ensures the data directory exists, validates
     * the template, and records ContextNTemplateFile and ContextNTitle in the server properties.
     * It then fills in the Context, opens its template jar, registers it with the global
     * classloader, initialises it, and seeds users according to the users attribute: "2" copies
     * all users from another track, "3" copies the creator only if the new track has no profiles,
     * and any other value copies the creator.
     */
    private void createContext(Request request)
    {
        try
        {
            ContextManager manager = ContextManager.getInstance();
            int contextNumber = manager.getNextContextNumber();

            // make sure data dir exists
            File bugdirfn = new File("data" + contextNumber);
            // The mkdir result is not checked; a data directory that already exists is reused as
            // is.
            bugdirfn.mkdir();

            String contextTitle = request.getAttribute("contextTitle");
            String template = request.getAttribute("template");
            // A missing or empty template falls back to the first built-in template.
            if ((template == null) || (template.length() == 0))
            {
                template = "issuetracktemplate.jar";
            }
            // Rejects names that resolve outside the templates directory, such as "../server.cfg",
            // before they reach the properties or ZipReader.
            if (!isInTemplatesDir(template))
            {
                throw new java.io.IOException("Invalid template file: " + template);
            }

            Hashtable props = ContextManager.getGlobalProperties(0);

            // where to store name of template
            props.put("Context" + contextNumber + "TemplateFile", template);
            props.put("Context" + contextNumber + "Title", contextTitle);
            // The title and template are saved before the Context is fetched and filled in, so the
            // server config already names the new track.
            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);

            manager = ContextManager.getInstance();
            Context context = manager.getContext(contextNumber);
            context.mContextId = contextNumber;
            context.mContextTitle = contextTitle;
            context.mContextTemplate = template;

            if ((context.mContextTemplate != null) && (context.mContextTemplate.length() > 0))
            {
                try
                {
                    // If the jar can't be opened, the error is logged and the track continues
                    // without a template: mContextTemplate and mZipReader are both left null.
                    context.mZipReader = ZipReader.getPrivateZipReader("templates/" + template);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                    context.mContextTemplate = null;
                    context.mZipReader = null;
                }
            }
            BugTrack.addContextToGlobalClassloader(context);

            // The user seeding below uses context.mBugManager and context.mConfigInfo, so it has
            // to come after init.
            context.init();

            String users = request.getAttribute("users");
            BugManager bm = ContextManager.getBugManager(contextNumber);
            // Mode "2" copies every user listed in the USERS table of the track named by
            // contextForUsers.
            if ("2".equals(users))
            {
                String oldContextId = request.getAttribute("contextForUsers");
                int id = 0;
                try
                {
                    // If the id can't be parsed, the error is logged and id stays 0, so the users
                    // come from track 0.
                    id = Integer.parseInt(oldContextId);
                }
                catch (NumberFormatException nfe)
                {
                    ExceptionHandler.handleException(nfe);
                }
                ConfigInfo info = ContextManager.getConfigInfo(id);
                BugManager old = ContextManager.getBugManager(id);
                // The table is cloned so that the source track's USERS table is not shared; the
                // clone becomes the new track's USERS table at the end of this branch.
                Hashtable userHash = (Hashtable) info.getHashtable(ConfigInfo.USERS).clone();
                Enumeration enum2 = userHash.keys();
                while (enum2.hasMoreElements())
                {
                    String userIndex = (String) enum2.nextElement();
                    UserProfile prof = old.getUserProfile(userIndex);
                    if (prof != null)
                    {
                        // Each profile is cloned and changed, with its track set to the new one,
                        // mUid set to -1 and the group set to MASTERGROUP, so the source track's
                        // profile object is left unchanged.
                        prof = (UserProfile) prof.clone();
                        prof.mContextId = contextNumber;
                        prof.mUid = -1;
                        prof.moveToGroup(Group.MASTERGROUP);
                        bm.storeUser(prof);
                    }
                }
                context.mConfigInfo.updateHashtable(ConfigInfo.USERS, userHash);
            }
            else
            {
                // moveOver is true for every mode except "3". Under "3" it becomes true only when
                // the initialised track has no profiles, so a template that brings its own users
                // gets no copy of the creator.
                boolean moveOver = !("3".equals(users));
                if (!moveOver)
                {
                    // still move over when the new context has no users
                    moveOver = (context.mBugManager.getUserProfileList().size() == 0);
                }
                if (moveOver)
                {
                    //default is to move over user used to create this context
                    String user = (String) request.mLongTerm.get("login");
                    // The creator is found by the login in the long-term session. The display name
                    // comes from the current request's track, and the new track's USERS table is
                    // replaced with this single entry.
                    String userName = (String) ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.USERS).get(user);
                    Hashtable userHash = new DropdownHashtable();
                    userHash.put(user, userName);
                    UserProfile prof = (UserProfile) request.mLongTerm.get("userProfile");
                    // The session's profile is cloned before it is retargeted, so the logged-in
                    // user's own profile keeps its original track and group.
                    prof = (UserProfile) prof.clone();
                    prof.mContextId = contextNumber;
                    prof.mUid = -1;
                    prof.moveToGroup(Group.MASTERGROUP);
                    bm.storeUser(prof);
                    context.mConfigInfo.updateHashtable(ConfigInfo.USERS, userHash);
                }
            }

            request.mCurrent.put("errorMessage", "<B>Track Created Successfully - Users will need to logout to see new context.</B>");
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<B>Error Creating Track.</B>");
        }
    }

    /**
     * Updates the server properties with the migrateName and, if it changed,
     * the template chosen in templateQuick.
     */
    private void migrateContext(Request request)
    {
        try
        {
            // The track number comes from migrateContext; a value that is not a number throws
            // NumberFormatException, which the catch below reports as a migration error.
            int migrateContextNum = Integer.parseInt((String) request.mCurrent.get("migrateContext"));
            Context context = ContextManager.getInstance().getContext(migrateContextNum);
            String migrateName = (String) request.mCurrent.get("migrateName");
            Hashtable props = ContextManager.getGlobalProperties(0);
            //update server.cfg
            if ((migrateName != null) && (migrateName.length() > 0))
            {
                // Only a non-empty name updates both the stored title and the live Context title;
                // otherwise the title is kept.
                props.put("Context" + migrateContextNum + "Title", migrateName);
                context.mContextTitle = migrateName;
            }

            String migrateTemplate = request.getAttribute("templateQuick");
            // The template is touched only when templateQuick differs from the stored
            // ContextNTemplateFile, so resubmitting the same template changes nothing. A changed
            // template is validated, recorded, its private reader reopened and its jar added to
            // the shared ZipReader.
            if (!migrateTemplate.equals(props.get("Context" + migrateContextNum +
                    "TemplateFile")))
            {
                if (!isInTemplatesDir(migrateTemplate))
                {
                    throw new java.io.IOException("Invalid template file: " + migrateTemplate);
                }
                props.put("Context" + migrateContextNum + "TemplateFile", migrateTemplate);
                request.mCurrent.put("errorMessage", "<B>Track Template Changed.  Please restart server for changes to take effect.</B>");
                context.mContextTemplate = migrateTemplate;
                context.mZipReader = ZipReader.getPrivateZipReader("templates/" + context.mContextTemplate);
                ZipReader.getInstance().addJar("templates/" + context.mContextTemplate);
            }
            // The properties are saved on every successful path, so a rename with no template
            // change is still persisted.
            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
            ContextManager.getInstance().setGlobalProperties();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<B>Error Migrating Track.</B>");
        }
    }

    /**
     * Both paths are canonicalised, which resolves ".." segments, and the target must begin with
     * the base path plus a separator. For example, "bugtracktemplate.jar" gives
     * templates/bugtracktemplate.jar and passes; "../x.jar" resolves beside templates and fails;
     * "" resolves to templates itself, which lacks the trailing separator, and also fails.
     */
    private static boolean isInTemplatesDir(String name)
            throws java.io.IOException
    {
        File base = new File("templates").getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    private void addZipEntry(String baseDirectory, String filename, BugManager manager)
            throws java.io.IOException
    {
        // This overload stores the file under the same name in the jar that it has on disk.
        addZipEntry(baseDirectory, filename, filename, manager);
    }

    /**
     * Copies one file into zipOutput under zipFilename. It reads from baseDirectory/filename when
     * that file exists, and otherwise from the track's template jar through mZipReader. A track's
     * files that exist only in its template are therefore still exported. zipOutput and
     * writtenEntries must already be set by writeTemplate.
     */
    private void addZipEntry(String baseDirectory, String filename, String zipFilename, BugManager manager)
            throws java.io.IOException
    {
        if (writtenEntries.get(zipFilename) != null)
        {
            return;
        }
        // The name is recorded before the copy, so the second request for a name returns at once
        // even if its source differs.
        writtenEntries.put(zipFilename, "1");
        java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(zipFilename);
        File readfile = new File(baseDirectory, filename);
        java.io.BufferedInputStream fis = null;
        if (readfile.exists())
        {
            // For a disk file, the entry size is taken from the file's length.
            ze.setSize(readfile.length());
            fis = new java.io.BufferedInputStream(new java.io.FileInputStream(readfile));
        }
        else
        {
            // fall back to the file inside the context's template jar
            Context context = ContextManager.getInstance().getContext(manager.mContextId);

            // The lookup uses the bare filename, not the jar entry name, because template jars
            // hold track files without the relative-directory prefix.
            java.util.zip.ZipEntry zeread = context.mZipReader.getZipEntry(filename);
            if (zeread == null)
            {
                ExceptionHandler.addMessage("PROBLEM COPYING ZIP FROM CTX: " + filename + " " +
                        manager.mContextId);
            }
            ze.setSize(zeread.getSize());
            fis = new java.io.BufferedInputStream(context.mZipReader.readFile(filename));
        }
        // putNextEntry closes any previous entry in the stream before it starts this one. The
        // bytes are then copied one at a time through the buffered stream.
        zipOutput.putNextEntry(ze);
        int b;
        while ((b = fis.read()) != -1)
        {
            zipOutput.write(b);
        }
        fis.close();
    }

    public void writeServerConfig(BugManager bugManager)
            throws java.io.IOException
    {
        // The track's global properties are copied, and keys tied to this installation are removed
        // before the copy is written into the jar as server.cfg.
        Hashtable props = ContextManager.getGlobalProperties(bugManager.mContextId);
        Hashtable newHash = (Hashtable) props.clone();

        // strip installation specific settings
        Enumeration enum1 = props.keys();
        // The loop enumerates the original table's keys but removes them from the clone, so the
        // enumeration is never changed while it runs. For example, "Context3Title", keys starting
        // with "db" or "smtp", and "ActiveModules" are all dropped; other keys are kept.
        while (enum1.hasMoreElements())
        {
            String key = (String) enum1.nextElement();
            String value = (String) newHash.get(key);
            if (key.startsWith("Context"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("db"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("smtp"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("ActiveMod"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("authenticationClass"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("BugTrack."))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("InactiveContext"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("backupSubDir"))
            {
                newHash.remove(key);
            }
            else if (key.startsWith("serverTimeZone"))
            {
                newHash.remove(key);
            }
        }
        // The next line reads server.tmp.cfg in the working directory and stores it in the jar as
        // server.cfg. The temporary file is then deleted.
        CfgFileHelper.getInstance(bugManager).storeCfg("server.tmp", newHash, '=', ".");
        addZipEntry(".", "server.tmp.cfg", "server.cfg", bugManager);
        (new File(".", "server.tmp.cfg")).delete();
    }

    public void addContextFiles(Request request, BugManager bugManager, File rootDir)
            throws java.io.IOException
    {
        // The file names come from the Context's own file list rather than a directory listing.
        // The base is the track's bug dir, placed under rootDir when a backup directory is given.
        // Names missing on disk are read from the template jar by addZipEntry.
        String[] fileList = ContextManager.getInstance().getContext(bugManager.mContextId).getFileList();
        File fn = null;
        if (rootDir == null)
        {
            fn = new File(bugManager.mBugDir);
        }
        else
        {
            fn = new File(rootDir, bugManager.mBugDir);
        }
        addFilesFiltered(fn.getPath(), fileList, "", request, bugManager);
    }

    public void addBugDirFiles(Request request, BugManager bugManager, File rootDir)
            throws java.io.IOException
    {
        File fn = null;
        if (rootDir == null)
        {
            fn = new File(bugManager.mBugDir);
        }
        else
        {
            fn = new File(rootDir, bugManager.mBugDir);
        }
        // Only files actually present in the bug dir are exported here; writeTemplate calls this
        // before addContextFiles, and any name both add is written once.
        String[] files = fn.list();
        addFilesFiltered(fn.getPath(), files, "", request, bugManager);
    }

    /**
     * Each name is tested against the categories in order. It is added by the first category whose
     * suffix matches and whose checkbox key is present in request.mCurrent, and its entry name is
     * relativeDir/name. For example, "12.bug" with bugChecked set is added as "12.bug". Because
     * each test needs both the suffix and the checkbox, a name whose first matching category is
     * unchecked still goes on to the later tests.
     */
    public void addFilesFiltered(String baseDirectory,
            String[] files,
            String relativeDir,
            Request request,
            BugManager bugManager)
            throws java.io.IOException
    {
        // A relativeDir of null, "." or "." plus a separator is normalised to empty, so the
        // entries carry no directory prefix.
        if ((relativeDir == null) || (".".equals(relativeDir)) ||
                ((("." + File.separatorChar).equals(relativeDir))))
        {
            relativeDir = "";
        }
        for (int i = 0; i < files.length; i++)
        {
            File newFile = null;
            String fileName = files[i];
            if ("".equals(relativeDir))
            {
                newFile = new File(fileName);
            }
            else
            {
                newFile = new File(relativeDir, fileName);
            }
            // User profiles, users.cfg and the user counter go in only when useChecked is present.
            if (((fileName.endsWith(".use")) || (fileName.endsWith("users.cfg")) ||
                    (fileName.endsWith("UCount"))) && (request.mCurrent.get("useChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".grp")) || (fileName.endsWith("group.cfg")) ||
                    (fileName.endsWith("GCount"))) && (request.mCurrent.get("grpChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".cs")) || (fileName.endsWith("charts.cfg")) ||
                    (fileName.endsWith("ChartCount"))) && (request.mCurrent.get("csChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if ((fileName.endsWith(".hs")) && (request.mCurrent.get("hsChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".wf")) || (fileName.endsWith("workflow.cfg"))) &&
                    (request.mCurrent.get("wfChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".es")) || (fileName.endsWith("events.cfg"))) &&
                    (request.mCurrent.get("esChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".rul")) || (fileName.endsWith("mailrule.cfg")) ||
                    (fileName.endsWith("assignSimple.cfg")) ||
                    (fileName.endsWith("assignComplex.cfg"))) &&
                    (request.mCurrent.get("rulChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".ret")) || (fileName.endsWith("return.cfg"))) &&
                    (request.mCurrent.get("retChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".bug")) || (fileName.endsWith("BCount"))) &&
                    (request.mCurrent.get("bugChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".att")) || (fileName.endsWith("ACount"))) &&
                    (request.mCurrent.get("attChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".flt")) || (fileName.endsWith("filters.cfg")) ||
                    (fileName.endsWith("FSCount"))) && (request.mCurrent.get("fltChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".fld")) || (fileName.endsWith("fields.cfg")) ||
                    (fileName.endsWith("fieldorder.cfg")) || (fileName.endsWith("env.cfg")) ||
                    (fileName.endsWith("pri.cfg")) || (fileName.endsWith("area.cfg")) ||
                    (fileName.endsWith("status.cfg")) || (fileName.endsWith("FCount"))) &&
                    (request.mCurrent.get("fldChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else if ((fileName.endsWith("fieldctl.cfg")) && (request.mCurrent.get("fldChecked") != null) &&
                    (request.mCurrent.get("grpChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".rs")) || (fileName.endsWith("reports.cfg"))) &&
                    (request.mCurrent.get("rsChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".ccs")) || (fileName.endsWith("additionalCSS.cfg")) ||
                    (fileName.endsWith("ColorCodeCount"))) && (request.mCurrent.get("ccsChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if (((fileName.endsWith(".prj")) || (fileName.endsWith("project.cfg")) ||
                    (fileName.endsWith("PCount"))) && (request.mCurrent.get("prjChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
            else
            if ((fileName.equals("LANG-lang.cfg")) && (request.mCurrent.get("langChecked") != null))
            {
                //need to merge languages!
                {
                    Hashtable masterFile = new Hashtable();
                    try
                    {
                        // A missing template-lang file is ignored; the merge then starts from an
                        // empty table.
                        ConfigInfo.getInstance(bugManager.mContextId).loadCfg("template-lang", masterFile);
                    }
                    catch (java.io.FileNotFoundException e)
                    {
                    }
                    // LANG-lang is loaded into the same table after template-lang. The result is
                    // stored as template-lang.tmp in the bug dir, added to the jar as
                    // template-lang.cfg, and then deleted.
                    ConfigInfo.getInstance(bugManager.mContextId).loadCfg("LANG-lang", masterFile);
                    CfgFileHelper.getInstance(bugManager).storeCfg("template-lang.tmp", masterFile, ',');
                    addZipEntry(bugManager.mBugDir, "template-lang.tmp.cfg", "template-lang.cfg", bugManager);
                    (new File(bugManager.mBugDir, "template-lang.tmp.cfg")).delete();
                }
            }
            else
            if (((fileName.endsWith("languages.cfg")) || (fileName.startsWith("LANG-")) ||
                    (fileName.endsWith("french.cfg")) ||
                    (fileName.endsWith("german.cfg")) ||
                    (fileName.endsWith("portuguese.cfg")) ||
                    (fileName.endsWith("spanish.cfg"))) && (request.mCurrent.get("langChecked") != null))
            {
                addZipEntry(baseDirectory, files[i], newFile.getPath(), bugManager);
            }
        }
    }

    public void createTemplate(Request request)
    {
        // A null directory makes the export read the track's bug dir directly instead of from a
        // backup copy.
        writeTemplate(request, null);
    }

    public void writeTemplate(Request request, File directory)
    {
        try
        {
            // Builds templates/<jarName>.jar from track fromContext. The order is: validate the
            // name, refuse to overwrite, open zipOutput with a fresh writtenEntries table, add the
            // bug-dir files and the context files, add the optional logo and server.cfg, then
            // close.
            String filename = request.getAttribute("jarName");
            filename += ".jar";
            // A jarName such as "../x" becomes "../x.jar", which resolves outside templates and is
            // rejected before any file is created.
            if (!isInTemplatesDir(filename))
            {
                request.mCurrent.put("errorMessage", "Could not create template.  Invalid template name.");
                return;
            }
            java.io.File templatejar = new java.io.File("templates/" + filename);
            if (templatejar.exists())
            {
                request.mCurrent.put("errorMessage", "Could not create template.  Template named" + filename + " already exists.");
                return;
            }
            zipOutput = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(templatejar));
            writtenEntries = new Hashtable();

            int fromContext = Integer.parseInt((String) request.mCurrent.get("fromContext"));
            BugManager bugManager = ContextManager.getBugManager(fromContext);

            addBugDirFiles(request, bugManager, directory);
            addContextFiles(request, bugManager, directory);

            if (request.mCurrent.get("langChecked") != null)
            {
                // The logo path is the rLogo language string of the request's current track, not
                // of fromContext. It is added only if that path exists relative to the working
                // directory.
                Context context = ContextManager.getInstance().getContext(request);
                String rLogoString = context.getLanguageString("rLogo", request);
                try
                {
                    java.io.File rLogo = new java.io.File(rLogoString);
                    if (rLogo.exists())
                    {
                        addZipEntry(".", rLogoString, bugManager);
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }

            writeServerConfig(bugManager);
            // Closing the stream writes the jar's central directory; the jar is complete only
            // after this call.
            zipOutput.close();
            request.mCurrent.put("errorMessage", "Template file created: " + filename);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "<B>Error Create Template</B>");
        }
    }

    public void deleteContext2(Request request)
    {
        try
        {
            // Track 0 can never be deleted; the number comes from the pickContext radio that
            // process builds.
            int contextNumber = Integer.parseInt((String) request.mCurrent.get("pickContext"));
            if (contextNumber == 0)
            {
                request.mCurrent.put("errorMessage", "<B>Cannot delete Track 0.</B>");
                return;
            }
            Properties props = ContextManager.getGlobalProperties(0);
            // InactiveContext is a space-separated list: the first deletion of track 2 stores "2",
            // and a later deletion of track 5 makes it "2 5".
            if (props.get("InactiveContext") == null)
            {
                props.put("InactiveContext", contextNumber + "");
            }
            else
            {
                String oldProp = props.getProperty("InactiveContext");
                props.put("InactiveContext", oldProp + " " + contextNumber);
            }
            ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
            ContextManager.getInstance().setGlobalProperties();
            // The track is marked inactive in the saved config and then removed from the running
            // manager; the message asks for a restart to complete the removal.
            ContextManager.getInstance().deleteContext(contextNumber);
            request.mCurrent.put("errorMessage", "<B>Deleted Track: " + contextNumber + ". Please restart to fully remove this track.</B>");
        }
        catch (Exception e)
        {
            request.mCurrent.put("errorMessage", "<B>Error Deleting Track.</B>");
        }
    }

    /**
     * Builds the template radio rows. The built-in templates come first, each with its logo; index
     * 0 is CHECKED, and descriptions appear only on the create form. After them comes every other
     * file in the templates directory, listed by name and not pre-checked. forMigrate picks the
     * radio name: templateQuick is read by migrateContext and template by createContext.
     */
    private static String buildTemplateOptions(Request request, boolean forMigrate)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < templateJars.size(); i++)
        {
            String template = (String) templateJars.elementAt(i);
            String template_logo = (String) templateLogos.elementAt(i);
            String template_description = (String) templateDescriptions.elementAt(i);
            result.append("<TR><TD><input type=radio name=\"");
            if (forMigrate)
            {
                result.append("templateQuick");
            }
            else
            {
                result.append("template");
            }
            result.append("\" value=\"");
            result.append(template);
            result.append("\" ");
            if (i == 0)
            {
                result.append("CHECKED");
            }
            result.append("></TD>");
            // The logo URL is the SUB REVISIONPREFIX marker followed by the logo's resource path.
            result.append("<TD><IMG SRC=\"<SUB REVISIONPREFIX>");
            result.append(template_logo);
            result.append("\" align=\"left\">");
            result.append("</TD>");
            
            if (!forMigrate)
            {
                result.append("<TD>"+template_description+"</TD>");
            }

            result.append("</TR>");
        }

        // additional templates found in the templates directory
        try
        {
            java.io.File templateDir = new java.io.File("templates");
            // If the templates directory can't be listed, the exception is logged and the rows
            // built so far are returned.
            String[] files = templateDir.list();
            for (int i = 0; i < files.length; i++)
            {
                // The comparison uses exact file names, so any extra file in templates, jar or
                // not, gets a row.
                if (!templateJars.contains(files[i]))
                {
                    result.append("<TR><TD><input type=radio");
                    if (forMigrate)
                    {
                        result.append(" name=templateQuick");
                    }
                    else
                    {
                        result.append(" name=template");
                    }
                    result.append(" value=\"" + files[i] + "\"></TD>");
                    result.append("<TD>" + files[i] + "</TD>");
                    result.append("</TR>");
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return result.toString();
    }

    public static String templateQuickOptions(Request request)
    {
        // Produces the rows for the migrate form, whose radios are named templateQuick.
        return buildTemplateOptions(request, true);
    }

    public static String templateOptions(Request request)
    {
        // Produces the rows for the create form, whose radios are named template and include
        // descriptions.
        return buildTemplateOptions(request, false);
    }

    /**
     * Builds one table row for each .jar file in the modules directory. Each row has a checkbox
     * named module, which storeModules reads back, plus a status icon, the module name and a
     * description. An absent modules directory yields an empty string.
     */
    public static String moduleList(Request request)
    {
        StringBuffer result = new StringBuffer();
        ContextManager.getGlobalProperties(0);
        File modDir = new File("modules");
        if ((modDir.exists()) && (modDir.isDirectory()))
        {
            String[] files = modDir.list();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].endsWith(".jar"))
                {
                    String description = "";
                    // Any jar not named below keeps the "[Unknown Module]" description.
                    description = "[Unknown Module]";

                    if (files[i].equals("enterprise.jar"))
                    {
                        description = "<SUB sDatabaseModDescription>";
                        if (!LicenseManager.getInstance().hasEnterpriseFeature())
                        {
                            description += "<SUB sDatabaseModNotLicensed>";
                        }
                    }
                    if (files[i].equals("ldap.jar"))
                    {
                        description = "The LDAP module allows you to connect FIT to an LDAP server in order to read in"
                                + "and authenticate users.";
                        if (!LicenseManager.getInstance().hasEnterpriseFeature())
                        {
                            description += "(click <a href=\"http://www.vendor.example/modules.html\" target=\"_blank\">here</a> to read more about this module)";
                        }
                    }

                    if (files[i].equals("fts.jar"))
                    {
                        description = "<SUB sFTSModDescription>";
                    }

                    // Strips the 4-character ".jar" suffix, so "ldap.jar" becomes "ldap".
                    String name = files[i].substring(0, files[i].length() - 4);
                    // a module is chosen by its jar's name, as ActiveModules holds it
                    String active = (" " + ContextManager.getGlobalProperties(0).getProperty("ActiveModules", "") + " ").indexOf(" " + name + " ") >= 0 ? " checked" : "";
                    String choice = "<input type=checkbox name=module value=\"" + name + "\"" + active + ">";
                    // Every module shows red_x, except enterprise when the enterprise feature is
                    // present and ldap when the ldap feature is present.
                    String green_check = "red_x";
                    if (name.equals("enterprise") && LicenseManager.getInstance().hasEnterpriseFeature())
                    {
                        green_check = "green_check";
                    }
                    if (name.equals("ldap") && LicenseManager.getInstance().hasLdapFeature())
                    {
                        green_check = "green_check";
                    }
                    // The rename to "database" happens after the checkbox is built, so the
                    // submitted value stays "enterprise" and only the displayed name changes.
                    if (name.equals("enterprise"))
                    {
                        name = "database";
                    }

                    result.append("<TR>");
                    result.append("<TD width=10%>" + choice + "<img src=\"<SUB REVISIONPREFIX>com/other/" + green_check + ".gif\"></TD>");
                    result.append("<TD width=25%>");
                    result.append(name);
                    result.append("</TD>");
                    result.append("<TD>" + description + "</TD>");
                    result.append("</TR>");
                }
            }
        }
        return result.toString();
    }

    public static java.util.Vector emptyVector()
    {
        return new java.util.Vector();
    }

    public static void addParentChild(Request request)
    {
        // Rejects a missing id or a track related to itself, writing the message under the "error"
        // key rather than errorMessage.
        Integer parent = request.getAttributeAsInteger("parentTrack");
        Integer child = request.getAttributeAsInteger("childTrack");
        if ((parent == null) || (child == null) || (child.equals(parent)))
        {
            request.mCurrent.put("error", "Invalid child or parent track");
        }
        else
        {
            ContextManager m = ContextManager.getInstance();
            int parentInt = parent.intValue();
            int childInt = child.intValue();
            // canRelate is checked first so that a link which would form a cycle is refused with a
            // message.
            if (m.canRelate(parentInt, childInt))
            {
                try
                {
                    //add parent/child fields to both
                    m.relateTracks(parent, child, true);
                    // After relateTracks, each side gets a full-line field pointing at the other
                    // track. The child gets a type 9 field named after the parent's bug string,
                    // and the parent gets a type 10 field named after the child's bug string plus
                    // "s". For example, a child whose bug string is "Task" gives the parent field
                    // "Tasks". Failures are logged only.
                    UserField field = new UserField(childInt);
                    field.mFullLine = true;
                    field.mType = 9;
                    field.mName = ContextManager.getInstance().getContext(parentInt).getBugString();
                    field.mOtherTrack = parentInt;
                    field.mOtherTrackFields = null;
                    AdminField.saveField(ContextManager.getBugManager(childInt), field, "", field.mName);
                    field = new UserField(parentInt);
                    field.mFullLine = true;
                    field.mType = 10;
                    field.mName = ContextManager.getInstance().getContext(childInt).getBugString() + "s";
                    field.mOtherTrack = childInt;
                    field.mOtherTrackFields = null;
                    AdminField.saveField(ContextManager.getBugManager(parentInt), field, "", field.mName);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
            else
            {
                request.mCurrent.put("errorMessage", "Cannot have circular reference between parent and child");
            }
        }
    }

    /**
     * Handles the requested track action, then builds the lists shown on the page.
     */
    public void process(Request request)
    {
        // Without the ADMIN flag, the page switches to the error page and none of the actions or
        // lists run.
        if (request.mLongTerm.get("ADMIN") == null)
        {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<B><SUB sErrorNoPermission></B>");
            return;
        }
        ContextManager manager = ContextManager.getInstance();

        // Only the first key found in this chain is acted on for a request.
        if (request.mCurrent.get("createContext") != null)
        {
            createContext(request);
        }
        else if (request.mCurrent.get("copyTemplate") != null)
        {
            // nothing to do for copyTemplate
        }
        else if (request.mCurrent.get("createTemplate") != null)
        {
            // EnableDB in track 0's global properties selects the backup route: the track is first
            // backed up into .temp, and the template is then built with .temp as the root
            // directory.
            boolean hasMetaData = ContextManager.getGlobalProperties(0).get("EnableDB") != null;
            if (hasMetaData)
            {
                // back up the track into a temporary directory and build the template from there
                File tempDir = new File(".temp");
                // Any old .temp is cleared first so that files left from an earlier run don't end
                // up in the jar.
                AttachmentFileHelper.deleteDir(tempDir);
                int fromContext = Integer.parseInt((String) request.mCurrent.get("fromContext"));
                BugManager bugManager = ContextManager.getBugManager(fromContext);
                if (tempDir.mkdir())
                {
                    try
                    {
                        Vector fromContexts = new Vector();
                        fromContexts.addElement(new Integer(fromContext));
                        // backupData receives a one-element backupTracks list holding only the
                        // source track.
                        request.mCurrent.put("backupTracks", fromContexts);
                        bugManager.backupData(tempDir.getCanonicalPath(), request);
                        // backupDir and migrateBack are removed and page is set back to
                        // com.other.AdminContext before the template is written from the backup.
                        request.mCurrent.remove("backupDir");
                        request.mCurrent.remove("migrateBack");
                        request.mCurrent.put("page", "com.other.AdminContext");
                        writeTemplate(request, tempDir);
                        // The temporary backup is removed once the jar has been written.
                        AttachmentFileHelper.deleteDir(tempDir);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else
            {
                createTemplate(request);
            }
        }
        else if (request.mCurrent.get("storeModules") != null)
        {
            storeModules(request);
        }
        else if (request.mCurrent.get("migrate") != null)
        {
            migrateContext(request);
        }
        else if (request.mCurrent.get("delete") != null)
        {
            deleteContext2(request);
        }
        else if (request.mCurrent.get("addParentChild") != null)
        {
            addParentChild(request);
        }

        //housekeeping
        {
            // These lists are rebuilt after every action, so they show its result. The contexts
            // are enumerated in sorted order.
            SortedEnumeration contextEnum = new SortedEnumeration(ContextManager.getContextList(), true);
            StringBuffer contextList = new StringBuffer();
            StringBuffer contextList2 = new StringBuffer();
            StringBuffer contextOptions = new StringBuffer();
            while (contextEnum.hasMoreElements())
            {
                Integer contextIndexInt = (Integer) contextEnum.nextElement();
                Context context = manager.getContext(contextIndexInt);
                ConfigInfo info = ContextManager.getConfigInfo(contextIndexInt.intValue());
                BugManager bugManager = ContextManager.getBugManager(contextIndexInt.intValue());

                String contextTitle = context.mContextTitle;
                // A track with no title is shown with its bug string, and one with no template as
                // issuetracktemplate.jar.
                if ((contextTitle == null) || (contextTitle.length() == 0))
                {
                    contextTitle = context.getBugString();
                }
                
                String contextTemplate = context.mContextTemplate;
                if ((contextTemplate == null) || (contextTemplate.length() == 0))
                {
                    contextTemplate = "issuetracktemplate.jar";
                }
                
                contextList.append("<TR><TD valign=top><input type=\"radio\" name=\"pickContext\" value=\"" + contextIndexInt + "\"");
                contextOptions.append("<option value=\"" + contextIndexInt + "\"");
                if (contextIndexInt.intValue() == 0)
                {
                    // Track 0 is pre-checked in the pick list, though deleteContext2 refuses to
                    // delete it.
                    contextList.append(" CHECKED ");
                }
                contextList.append(">" + contextIndexInt + ":" + contextTitle + "</TD>");
                contextList.append("<TD valign=top nowrap>" + contextTemplate + "</TD>");
                // Each row shows the track's item count from getBugList and its user count from
                // the USERS table.
                contextList.append("<TD valign=top>" + bugManager.getBugList().size() + " Items<br>" +
                        info.getHashtable(ConfigInfo.USERS).size() + " Users</TD>");
                contextList.append("</TR>");
                contextList2.append("<option value=\"" + contextIndexInt + "\">" + contextIndexInt + ":" + contextTitle);
                // The track the request is currently using is marked with " *" in the options
                // list.
                if (contextIndexInt.intValue() == ContextManager.getContextId(request))
                {
                    contextList2.append(" *");
                }
            }
            request.mCurrent.put("contextOptionsTrackAdmin", contextList2.toString());
            request.mCurrent.put("activeContextList", contextList.toString());
            request.mCurrent.put("availableTemplateList", templateOptions(request));
            request.mCurrent.put("availableTemplateListQuick", templateQuickOptions(request));
            request.mCurrent.put("availableModuleList", moduleList(request));
            StringBuffer parentChild = new StringBuffer();
            parentChild.append("<TABLE><TR><TD>Parent</TD><TD>Child</TD></TR>");
            // getParentChild maps each parent Integer to a Vector of child Integers, and one table
            // row is written per parent/child pair.
            Hashtable pc = ContextManager.getInstance().getParentChild();
            Enumeration keys = pc.keys();
            while (keys.hasMoreElements())
            {
                Integer parent = (Integer) keys.nextElement();
                Vector v = (Vector) pc.get(parent);
                for (int i = 0; i < v.size(); i++)
                {
                    Integer child = (Integer) v.elementAt(i);
                    parentChild.append("<TR><TD>" + parent + ":" + manager.getContext(parent).getTitleOrBugString() +
                            "</TD><TD>" + child + ":" + manager.getContext(child).getTitleOrBugString() + "</TD></TR>");
                }
            }
            parentChild.append("</TABLE>");
            request.mCurrent.put("parentChildTable", parentChild.toString());
        }
    }
}
