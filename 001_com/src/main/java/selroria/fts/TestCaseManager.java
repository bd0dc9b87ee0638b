package selroria.fts;

import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.AttachmentManager;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.Context;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.HookupManager;
import com.other.IAttachmentStorageHelper;
import com.other.IObjectManager;
import com.other.IObjectStorageHelper;
import com.other.LicenseManager;
import com.other.Login;
import com.other.ObjectFileHelper;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserProfile;
import com.other.ZipReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Handles permanent data storage for objects for Test Specs.
 */
public class TestCaseManager implements IObjectManager, AttachmentManager
{
    /*
     * Database Counters
     */
    public     static final String   IDCOUNT     = "FTSCount";
    public     static final String   CFCOUNT     = "TsCfCount";
    public     static final String   ATTCOUNT    = "TsAttCount";
    public     static final String   ATTVERCOUNT = "TsAttVerCount";
    public     static final String   ATTFOLCOUNT = "TsAttFolCount";


    public int mContextId = 0;
    public String mAttachmentVersionDir = "./" + ATTVERDIR;
    public String mAttachmentFolderDir = mAttachmentVersionDir;
    
    /**
     * Attachment versions keyed off attachment id
     */
    private Hashtable attachmentVersions = new Hashtable();
    
    /**
     * Attachment versions keyed off attachment id, then filename
     */
    private Hashtable attachmentVersionsByName = new Hashtable();

    public static final String   ATTVERDIR     = "Attachment";
    
    /**
     * This is an array of TestCaseManagers, one for each context.
     */
    private static Hashtable instances = new Hashtable();

    /**
     * The storage helper for the current session
     */
    public IObjectStorageHelper mObjectStorageHelper = null;
    
    /**
     * The storage helper for the custom fields
     */
    public IObjectStorageHelper mCustomFieldStorageHelper = null;
    
    /**
     * The storage helper for attachments
     */
    public IAttachmentStorageHelper mAttachmentStorageHelper = null;
    
    /**
     * System ID for object database access
     */
    public static final int OBJ_SYS_ID = 0;
    
    /**
     * System ID for Custom fields database access
     */
    public static final int CF_SYS_ID = 2;
    
    /**
     * System ID for attachment database access
     */
    public static final int ATT_SYS_ID = 3;
    
    /**
     * String that defines what a Project is
     */
    public static final String PROJECT = "project";
    /**
     * String that defines what a Module is
     */
    public static final String MODULE = "module";
    /**
     * String that defines what a TestCase is
     */
    public static final String TESTCASE = "testcase";
    /**
     * String that defines what a Test Step is
     */
    public static final String TESTSTEP = "teststep";
    /**
     * String that defines Test Run
     */
    public static final String TESTRUN = "testrun";
    
    /**
     * String that defines Test Result
     */
    public static final String RESULT = "results";
    
    /** 
     * The string that defines a Custom Field
     */
    public static final String CUSTOMFIELD = "customfield";

    /**
     * A collection of Projects, keyed off by their id.
     */
    private Hashtable projects;
    
    /** A collection of Modules, keyed off by thier id. */
    private Hashtable modules;
    
    /** A collection of TestCases, keyed off by thier id. */
    private Hashtable testCases;
    
    /** A collection of TestRuns, keyed off by thier id. */
    private Hashtable testRuns;
    
    /** A collection of CustomFields, keyed off by thier names. */
    private Hashtable customFieldsByName;

    /** A collection of CustomFields, keyed off by thier ids. */
    private Hashtable customFieldsById;

    /** Used to store vectors of attachments, keyed off by Bug ID */
    private Hashtable attachmentsByBugId;

    /** Used to store Attachment Descriptors by filename */
    private Hashtable attachmentsByFilename;

    /** Temporarily set database access */
    public Boolean mTempEnableDb = null;
    
    /** Used to define the user types. */
    public static final String ADMIN = "admin", NORMAL = "normal",
        TESTER = "tester", NOACCESS = "noaccess";

    // Types of operations that can be performed on a tree
    /**
     * Change date/time
     */
    public static final int CHANGE_DATES = 0;

    /**
     * Constructor for the TestCaseManager
     * 
     * @param contextId
     *            The context id for the current user session.
     */
    private TestCaseManager(int contextId)
    {
        // The context id must be set before init(), since every helper and config lookup inside it
        // is for this context.
        mContextId = contextId;

        HookupManager hookupManager = HookupManager.getInstance();

        // Hookups register static methods by name so that other modules can reach them. These
        // names must keep matching the method names below.
        hookupManager.addHookup(
                "selroria.fts.TestCaseManager.isTestSpecPresent", TestCaseManager.class,
                "isTestSpecPresent");
        hookupManager.addHookup(
                "selroria.fts.TestCaseManager.getTestSpecType", TestCaseManager.class,
                "getTestSpecType");
        hookupManager.addHookup(
                "selroria.fts.TestCaseManager.getTestSpecTypeForUser", TestCaseManager.class,
                "getTestSpecTypeForUser");
        hookupManager.addHookup(
                "selroria.fts.TestCaseManager.getTestSpecDefaultType", TestCaseManager.class,
                "getTestSpecDefaultType");
        hookupManager.addHookup(
                "selroria.fts.TestCaseManager.setupTestSpecMenu", TestCaseManager.class,
                "setupTestSpecMenu");
        hookupManager.addHookup(
                "selroria.fts.TestCaseManager.getProjectDropdown", TestCaseManager.class,
                "getProjectDropdown");
        
        // getInstance(int) calls init() again right after construction, so a new instance is
        // initialized twice.
        init();
    }

    /**
     * Gets how many objects this TestCaseManager holds
     * 
     * @return The number of objects This this TestCaseManager holds.
     */
    public int getObjectSize()
    {
        // Test runs are not included in this count.
        return projects.size() + modules.size() + testCases.size();
    }

    /**
     * Gets a database object storage helper.
     * 
     * @return A database object storage helper, or null if an error occurs.
     */
    public Object getDatabaseHelper(BugManager bugManager, int systemId)
    {
        Class clazz;

        try
        {
            clazz = ZipReader.getInstance().loadClass(
                    "selroria.db.ObjectDatabaseHelper");

            Object args[] = new Object[2];
            Class params[] = new Class[2];
            params[0] = BugManager.class;
            params[1] = Integer.TYPE;
            args[0] = bugManager;
            args[1] = new Integer(systemId);

            Method method = clazz.getDeclaredMethod("getInstance",
                    params);
            return method.invoke(null, args);
        }
        catch (ClassFormatError e)
        {
            ExceptionHandler.handleException(e);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return null;
    }

    /**
     * Gets a storage helper, from the database if enabled, otherwise from files.
     * 
	 * @param attHelperClazz The class name to use as the Attachment Helper.
	 * @param fileHelperClazz The class name to use as the File Attachment Helper.
     * @return The storage helper, or null if an error occurs.
     */
    public Object getGenericStorageHelper(String attHelperClazz, String fileHelperClazz)
    {
        Class clazz;
        Properties globalProps = ContextManager.getGlobalProperties(0);

        // The database helper is chosen when EnableDB is set and no temporary override is active,
        // or when enableDB() has set the override to TRUE. A FALSE override forces the file
        // helper.
        if (((globalProps != null) &&
             (globalProps.getProperty("EnableDB") != null) && (mTempEnableDb == null)) || (mTempEnableDb != null && mTempEnableDb.equals(Boolean.TRUE)))
        {
            try
            {
                // The database helper class is loaded through ZipReader and the file helper
                // through Class.forName. Both must have a static getInstance(TestCaseManager).
                clazz = ZipReader.getInstance().loadClass(attHelperClazz);
    
                Object args[] = new Object[1];
                Class params[] = new Class[1];
                params[0] = TestCaseManager.class;
                args[0] = this;
    
                Method method = clazz.getDeclaredMethod("getInstance",
                        params);
                return method.invoke(null, args);
            }
            catch (ClassFormatError e)
            {
                ExceptionHandler.handleException(e);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
        /* Fall back onto the file version */
        try
        {
            clazz = Class.forName(fileHelperClazz);

            Object[] args = new Object[1];
            Class[] params = new Class[1];
            params[0] = TestCaseManager.class;
            args[0] = this;

            Method method = clazz.getDeclaredMethod("getInstance",
                    params);
            return method.invoke(null, args);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return null;
    }

    /**
     * Used to get a Public ID of a 1.2.3 nature
     * @param objectId The id of the object to get its public ID for
     * @return The ID in a 1.2.3 organization.
     */
    public String getPublicId(int objectId)
    {
        String publicId = "";
        
        // Check to see if it's a module
        if (getModule(objectId) != null)
        {
            Module module = getModule(objectId);
            Project parent = getProject(module.mProjectId);
            
            if (parent != null)
            {
                // Search in the projects
                for (int i = 0; i < parent.mModules.size(); i++)
                {
                    String moduleId = (String )parent.mModules.elementAt(i);
                    if (moduleId.equals("" + objectId))
                    {
                        // A module whose parent is a project gets its 1-based position in the
                        // project's module list as its whole public id. For example, the third
                        // module of a project is "3".
                        return "" + (i + 1);
                    }
                }
            }
            else
            {
                // Search in the parent module
                Module parentModule = this.getModule(module.mProjectId);
                for (int i = 0; i < parentModule.mModules.size(); i++)
                {
                    String moduleId = (String )parentModule.mModules.elementAt(i);
                    if (moduleId.equals("" + objectId))
                    {
                        return this.getPublicId(parentModule.mId) + "." + (i + 1);
                    }
                }
            }
        }
        // Check to see if it's a test case
        else if (getTestCase(objectId) != null)
        {
            TestCase testCase = getTestCase(objectId);
            
            // Check for a parent test case
            if (this.getTestCase(testCase.mParentId) != null)
            {
                TestCase parentTestCase = this.getTestCase(testCase.mParentId);
                for (int i = 0; i < parentTestCase.mSubTestCases.size(); i++)
                {
                    String subtestId = (String )parentTestCase.mSubTestCases.elementAt(i);
                    
                    if (subtestId.equals("" + objectId))
                    {
                        // A sub test case is numbered by its 1-based position among the parent
                        // test case's sub test cases. For example, the second sub test case of
                        // "3.3" is "3.3.2".
                        return this.getPublicId(parentTestCase.mId) + "." + (i + 1);
                    }
                }
            }
            else
            {
                // Search in the parent module
                Module parentModule = this.getModule(testCase.mParentId);
                for (int i = 0; i < parentModule.mSubTestCases.size(); i++)
                {
                    String subtestId = (String )parentModule.mSubTestCases.elementAt(i);
                    
                    if (subtestId.equals("" + objectId))
                    {
                        // Inside a module, sub-modules are numbered first and test cases follow
                        // them. For example, with two sub-modules, the first test case of module
                        // "3" is "3.3".
                        return this.getPublicId(parentModule.mId) + "." + (i + parentModule.mModules.size() + 1);
                    }
                }
            }
        }
        
        // Stays empty when the id is neither a module nor a test case, or when the object is not
        // listed in its parent's child list. Projects therefore always get an empty public id.
        return publicId;
    }    
    
    /**
     * Used to store a TestSpecObject
     * @param obj - The object to store
     * @throws SelroriaDataAccessException
     */
    public void storeObject(Object obj)  throws SelroriaDataAccessException
    {
        mObjectStorageHelper.storeObject(obj);
    }
    
    /**
     * Delete an object from the database
     * @param objectId The Id of the object to be deleted
     * @throws SelroriaDataAccessException
     * @throws Exception Just in case the object is not found
     */
    public void deleteObject(long objectId) throws SelroriaDataAccessException, Exception
    {
        mObjectStorageHelper.archiveObject(objectId);
    }

    /**
     * Gets a TestSpecObject.
     * 
     * @param objectId
     *            The object id for the object to use.
     * @return The object
     */
    public TestSpecObject getObject(int objectId)
    {
        // Ids are looked up in the order project, module, test case, then run. The first table
        // that holds the id decides the type.
        if (getProject(objectId) != null)
        {
            return getProject(objectId);
        }
        
        if (getModule(objectId) != null)
        {
            return getModule(objectId);
        }
        
        if (getTestCase(objectId) != null)
        {
            return getTestCase(objectId);
        }
        
        if (getTestRun(objectId) != null)
        {
            return getTestRun(objectId);
        }
        
        return null;
    }

    /**
     * Tells if an object is a part of another objects heirarchy
     * @param objectId - The object to check to see if it is a part of
     * @param checkId - The object to check against to see if it is
     * @return True the object is a part of the check
     */
    public boolean isChildOf(int objectId, int checkId)
    {
        // See if this is undefined
        TestSpecObject obj = getObject(objectId);
        if (obj == null)
        {
            return false;
        }
        
        // See how many parents we have going up
        int parentId = obj.getParentId();
        // Walks up through parent ids until the parent id is not positive, or a parent cannot be
        // found. An object is never counted as a child of itself.
        while (parentId > 0)
        {
            if (parentId == checkId)
            {
                return true;
            }
            TestSpecObject parent = getObject(parentId);
            if (parent == null)
            {
                return false;
            }
            parentId = parent.getParentId();
        }
        return false;
    }
    
    /**
     * Used to move a copy or a reference to a series of objects to another object
     * @param checkList The list of objects to copy or move
     * @param objectId The id of the parent object
     * @param destId The id of the new parent
     * @param op - "<SUB sFTSMove>" moves the objects, anything else copies them
     * @param newType The type of the child objects
     */
    public void copyOrMoveObjects(Hashtable checkList, int objectId,
            int destId, String op, String newType) throws Exception
    {
        TestSpecObject parent = getObject(objectId);
        TestSpecObject newParent = getObject(destId);
        // Cloned, because detachChild and addChild below change the child lists while this loop
        // still walks them.
        Vector children = (Vector) parent.getChildIds(newType).clone();
        
        // This exact token selects a move; any other value of op copies.
        if (op.equals("<SUB sFTSMove>"))
        {
            // Add the kids to the new parent
            for (int i = 0; i < children.size(); i++)
            {
                int childId = Integer.parseInt((String) children.elementAt(i));
                if (checkList.get("check" + childId) != null)
                {
                    if (destId == childId)
                    {
                        checkList.remove("check" + childId);
                        continue;
                    }
                    TestSpecObject child = getObject(childId);
                    if (destId == childId)
                    {
                        checkList.remove("check" + childId);
                        continue;
                    }
                    // The child is re-parented and stored before the new parent records it. The
                    // new parent is stored once, after all selected children have been added.
                    child.setParentId(destId);
                    storeObject(child);
                    newParent.addChild("" + childId, newType);
                }
            }
            storeObject(newParent);

            // Remove the Old Kids
            try
            {
                for (int i = 0; i < children.size(); i++)
                {
                    String childId = (String )children.elementAt(i);
                    if (checkList.get("check" + childId) != null)
                    {
                        parent.detachChild((String )children.elementAt(i), newType);
                    }
                }
                storeObject(parent);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
        else
        {
            // The copy path takes the source parent from checkList, and copyObjects uses it to
            // tell direct children from deeper ones.
            checkList.put("origParent", parent);
            copyTree(parent, newParent, checkList);
        }
    }
    

    /**
     * Copy the children of a specific parent to a different one
     * @param parent - The original parent object
     * @param newParent - The new parent object
     * @throws Exception
     */
    public void copyTree(TestSpecObject parent, TestSpecObject newParent, Hashtable checkList) throws Exception
    {
        // Copy the mudules
        copyObjects(parent, newParent, MODULE, checkList);
        // Copy the test cases
        copyObjects(parent, newParent, TESTCASE, checkList);
        // Store the object
        this.storeObject(newParent);
    }

    /**
     * Copy the objects from one parent to a different one
     * @param parent The original parent object
     * @param newParent The new parent object
     * @param newType The type of objects to copy
     * @throws Exception
     */
    public void copyObjects(TestSpecObject parent, TestSpecObject newParent, String newType, Hashtable checkList) throws Exception
    {
        Vector children = parent.getChildIds(newType);
        if (children != null && !children.isEmpty())
        {
            Enumeration enumer = children.elements();
            while (enumer.hasMoreElements())
            {
                int childId = Integer.parseInt((String )enumer.nextElement());
                // copyOrMoveObjects puts the "origParent" entry in before copyTree is called.
                // Calling copyObjects without it would fail here.
                TestSpecObject origParent = (TestSpecObject )checkList.get("origParent");
                TestSpecObject reChild = this.getObject(childId);

                // Skip unselected direct children and copies made during this run
                if (((reChild.getParentId() == origParent.getId()) && (checkList.get("check" + childId) == null))
                        || (checkList.get("stop" + childId) != null))
                {
                    continue;
                }

                TestSpecObject child = reChild.getCopy();
                long newId = this.getGenericId(IDCOUNT);
                
                // Only copies of direct children of the original parent are marked with "stop".
                // Deeper descendants are reached through copyTree on the source node and never
                // appear among the destination's children.
                if (reChild.getParentId() == origParent.getId())
                {
                    checkList.put("stop" + newId, "1");
                }

                child.setId(newId);
                child.setParentId(newParent.getId());
                // The copy would otherwise still list the source's child ids. Its children are
                // added back one by one as copyTree copies them.
                child.clearChildren();
                newParent.addChild("" + newId, newType);
                this.addObject(child);
                this.storeObject(child);
                
                // Recursion runs from the source node into the new copy, so the whole subtree
                // below a selected child is copied, whether or not its members are selected.
                copyTree(reChild, child, checkList);
            }
        }
    }

    /**
     * Handles Changing the date of a test object
     * @param request
     * @param objectId
     * @throws Exception
     */    
    public void changeDateEntered(Request request, int objectId) throws Exception
    {
        performOperationOnTree(request, objectId, CHANGE_DATES);
    }
    
    /**
     * Drives which conversion type we are going to do
     * @param request The request object
     * @param objectId The id of the object to do the conversion on
     * @param convertType The type of conversion
     * @throws Exception
     */
    public void performOperationOnTree(Request request, int objectId, int convertType) throws Exception
    {
        TestSpecObject object = getObject(objectId);
        // Types are compared by reference, which only matches objects whose getType() returns
        // these same constants. A test run matches none of them and is left unchanged.
        if (object.getType() == PROJECT)
        {
            performOperationOnProjectTree(request, objectId, convertType);
        }
        else if (object.getType() == MODULE)
        {
            performOperationOnModuleTree(request, objectId, convertType);
        }
        else if (object.getType() == TESTCASE)
        {
            performOperationOnTestCaseTree(request, objectId, convertType);
        }
    }
    
    public void performOperationOnTestCaseTree(Request request, int objectId, int convertType) throws Exception
    {
        TestCase testCase = this.getTestCase(objectId);
        
        if (testCase == null)
        {
            return;
        }
        
        for (int i = 0; testCase.mSubTestCases != null && i < testCase.mSubTestCases.size(); i++)
        {
            performOperationOnTestCaseTree(request, Integer.parseInt((String )testCase.mSubTestCases.elementAt(i)), convertType);
        }
        if (convertType == CHANGE_DATES)
        {
            // Children are handled before their parent. Every node in the subtree gets the same
            // date taken from the request's TS_NEW_DATE.
            testCase.mCreateDate = (Date)request.mCurrent.get("TS_NEW_DATE");
            this.addTestCase(testCase);
            storeObject(testCase);
        }
    }
    
    /**
     * Performs the action of changing dates
     * @param request The request object
     * @param objectId The id of the object to do the conversion on
     * @param convertType The type of conversion
     */
    public void performOperationOnModuleTree(Request request, int objectId, int convertType)
    {
        try
        {
            // The module is looked up through the request's context instance, but it is stored
            // through this instance.
            TestCaseManager testSpec = this.getInstance(request);
            Module module = testSpec.getModule(objectId);
            
            if (module == null)
            {
                return;
            }
            
            for (int i = 0; module.mSubTestCases != null && i < module.mSubTestCases.size(); i++)
            {
                performOperationOnTestCaseTree(request, Integer.parseInt((String )module.mSubTestCases.elementAt(i)), convertType);
            }
            for (int i = 0; module.mModules != null && i < module.mModules.size(); i++)
            {
                performOperationOnModuleTree(request, Integer.parseInt((String )module.mModules.elementAt(i)), convertType);
            }
            
            if (convertType == CHANGE_DATES)
            {
                module.mCreateDate = (Date)request.mCurrent.get("TS_NEW_DATE");
                try
                {
                    this.addModule(module);
                    storeObject(module);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Performs the action of changing dates
     * @param request The request object
     * @param objectId The id of the object to do the conversion on
     * @param convertType The type of conversion
     */
    public void performOperationOnProjectTree(Request request, int objectId, int convertType)
    {
        try
        {
            Project proj = this.getProject(objectId);
            
            if (proj == null)
            {
                return;
            }
            
            // A project walks only its modules; test cases are reached through those modules.
            for (int i = 0; proj.mModules != null && i < proj.mModules.size(); i++)
            {
                performOperationOnModuleTree(request, Integer.parseInt((String )proj.mModules.elementAt(i)), convertType);
            }
            
            if (convertType == CHANGE_DATES)
            {
                proj.mCreateDate = (Date)request.mCurrent.get("TS_NEW_DATE");
                try
                {
                    this.addProject(proj);
                    storeObject(proj);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Save a custom field
     * 
     * @param customField
     *            The Custom Field that needs to be saved
     * @throws SelroriaDataAccessException
     *             If something goes wrong
     */
    public void storeCustomField(CustomField customField) throws SelroriaDataAccessException
    {
        mCustomFieldStorageHelper.storeObject(customField);
    }

    /**
     * Delete a custom field from the database
     * @param customFieldId The Id of the object to be deleted
     * @throws SelroriaDataAccessException
     * @throws Exception Just in case the object is not found
     */
    public void deleteCustomField(long customFieldId) throws SelroriaDataAccessException, Exception
    {
        mCustomFieldStorageHelper.archiveObject(customFieldId);
    }

    /**
     * Increments the value of the given counter and returns the new value.
     * 
     * @param countFile
	 * The counter to use. Passing in IDCOUNT uses the object counter,
	 * any other value the custom field counter when the database is enabled.
     * @return The new id
     * @exception IOException
     *                Cannot access Counting file
     */
    public long getGenericId(String countFile) throws java.io.IOException
    {
        Properties globalProps = ContextManager.getGlobalProperties(0);

        // With the database enabled, IDCOUNT takes ids from the object helper and any other
        // counter name takes them from the custom field helper. Attachment counters therefore
        // share that sequence.
        if (globalProps != null && globalProps.getProperty("EnableDB") != null )
        {
            try
            {
                if (IDCOUNT.equals(countFile))
                {
                    return mObjectStorageHelper.getNextId();
                }
                else
                {
                    return mCustomFieldStorageHelper.getNextId();
                }
            }
            catch (Exception e)
            {
                // Database failures are rethrown as IOException with the original stack trace, so
                // callers only have to handle the declared IOException.
                IOException e2 = new IOException(e.getMessage());
                e2.setStackTrace(e.getStackTrace());
                throw e2;
            }
        }

        // Without the database, ids come from the context's BugManager counter of the given name.
        return ContextManager.getBugManager(mContextId).getGenericId(countFile);
    }

    /**
     * @return The context id
     */
    public int getContextId()
    {
        return mContextId;
    }

    //
    //--------------------------ATTACHMENT HANDLING----------------------
    //
    /**
     * Gives the name of the attachment countfile to use.
     */
    public String getAttachmentCountFile()
    {
        return ATTCOUNT;
    }

    /**
     * Gives the name of the attachment version countfile to use.
     */
    public String getAttachmentVersionCountFile()
    {
        return ATTVERCOUNT;
    }

    /** 
     * Gives the name of the attachment folder countfile to use.
     */
    public String getAttachmentFolderCountFile()
    {
        return ATTFOLCOUNT;
    }

    /**
     * Gives the extension for attachment files.
     */
    public String getAttachmentExtension()
    {
        return ".tsa";
    }

    /**
     * Gives the prefix for attachment files (excluding extension).
     */
    public String getAttachmentPrefix()
    {
        return "tsA";
    }

    /**
     * Determines which directory attachments will be stored in.
     */
    public String getAttachmentDirectory()
    {
        return ContextManager.getBugDir(mContextId);
    }

    /**
     * Returns the directory that attachment versions will be stored.
     */
    public String getAttachmentVersionDirectory(
            AttachmentDescriptor attachmentDescriptor)
    {
        return mAttachmentVersionDir + "/"
                + attachmentDescriptor.mAttachmentFilename;
    }

    /** Gives the directory that attachment folders will be stored in */
    public String getAttachmentFolderDirectory()
    {
        return mAttachmentFolderDir;
    }

    /** Gets the prefix for attachment folder filenames */
    public String getAttachmentFolderPrefix()
    {
        return "F";
    }
    
    /** Gets the extension for attachment folder filenames */
    public String getAttachmentFolderExtension()
    {
        return ".fol";
    }

    /** Gives the path of the file for the attachment folder with the given id */
    public String getAttachmentFolderFile(long id)
    {
        return mAttachmentFolderDir + "/" 
            + getAttachmentFolderPrefix() + id
            + getAttachmentFolderExtension();        
    }

    /**
     * Gives the servlet URL to use to call the attachment page for viewing
     */
    public String getViewAttachmentPage()
    {
        return "selroria.fts.TestSpecViewAttachment";
    }

    /**
     * Gives the servlet URL to use to call the attachment page for editing
     */
    public String getEditAttachmentPage()
    {
        return "selroria.fts.TestSpecEditAttachment";
    }

    /** Gets the storage helper for attachments */
    public IAttachmentStorageHelper getAttachmentStorageHelper()
    {
        return mAttachmentStorageHelper;
    }

    /**
     * Adds the passed in attachment descriptor to the list of known 
	 * attachments. All listed attachments will be accessible using 
	 * <CODE>getAttachments()</CODE>.
     */
    public void addAttachment(AttachmentDescriptor attachmentDescriptor)
    {
        Long bugId = new Long(attachmentDescriptor.mBugId);
        Vector bugAttachments = (Vector) attachmentsByBugId.get(bugId);

        if (bugAttachments == null)
        {
            bugAttachments = new Vector();
            attachmentsByBugId.put(bugId, bugAttachments);
        }

        bugAttachments.addElement(attachmentDescriptor);
        // The filename index keeps one descriptor per name, so a later attachment with the same
        // filename replaces the earlier entry.
        attachmentsByFilename.put(attachmentDescriptor.mAttachmentFilename,
                attachmentDescriptor);
    }

    /**
     * Adds the passed in attachment descriptor to the list of known 
	 * versions of its attachment.
     */
    public void addAttachmentVersion(AttachmentDescriptor attachmentDescriptor)
    {
        Long attachId = new Long(attachmentDescriptor.mAttachmentId);
        Vector vector = (Vector) attachmentVersions.get(attachId);

        if (vector == null)
        {
            vector = new Vector();
            attachmentVersions.put(attachId, vector);
        }
        
        vector.addElement(attachmentDescriptor);
        
        // Each version is indexed both in a list and by filename under its attachment id. A
        // repeated filename replaces only the filename entry; the list keeps both.
        Hashtable table = (Hashtable) attachmentVersionsByName.get(attachId);

        if (table == null)
        {
            table = new Hashtable();
            attachmentVersionsByName.put(attachId, table);
        }
        table.put(attachmentDescriptor.mAttachmentFilename, attachmentDescriptor);
        attachmentVersionsByName.put(attachId, table);
    }


    /**
     * Stores attachment content using the storage helper.
     * 
     * @param content
     *            Either a byte array or stream of bytes.
     * @throws Exception
     */
    synchronized public void storeAttachment(
            AttachmentDescriptor attachmentDescriptor, Object content)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.storeAttachment(attachmentDescriptor, content);
    }

    /**
     * Stores attachment version content using the storage helper.
     * 
     * @param attachmentDescriptor
     *            The descriptor for the attachment
     * @param version
     *            The verison of the attachment to store
     * @param content
     *            Either a byte array or stream of bytes.
     * @throws Exception
     */
    synchronized public void storeAttachmentVersion(
            AttachmentDescriptor attachmentDescriptor,
            AttachmentDescriptor version, Object content)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.storeAttachmentVersion(attachmentDescriptor,
                version, content);
    }

    /**
     * Stores attachment folder.
     * 
     * @param attachmentFolder
     *            The folder to store.
     * @throws Exception
     */
    synchronized public void storeAttachmentFolder(
            com.other.AttachmentFolder attachmentFolder)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.storeAttachmentFolder(attachmentFolder);
    }
    
    /**
     * Replaces the attachment version by swapping it out 
     * with the saved version.
     * 
     * @param attachmentDescriptor
     *            The descriptor for the attachment which holds the
     *            replacement version
     * @param old
     *            The version to replace
     * @param content
     *            Either a byte array or stream of bytes.
     * @throws Exception
     */
    synchronized public void swapAttachmentVersion(
            AttachmentDescriptor attachmentDescriptor,
            AttachmentDescriptor old, Object content)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.swapAttachmentVersion(attachmentDescriptor, old,
                content);
    }

    /**
     * Updates attachment meta data using the storage helper. IMPORTANT:
     * DO NOT issue an update for deleting attachments. Use 
     * <CODE>deleteAttachment()</CODE>.
     */
    synchronized public void updateAttachment(
            AttachmentDescriptor attachmentDescriptor)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.updateAttachment(attachmentDescriptor);
    }

    /**
     * Archives an attachment using the storage helper and removes it from
     * the known attachments.
     */
    synchronized public void archiveAttachment(
            AttachmentDescriptor attachmentDescriptor)
            throws java.io.IOException, SelroriaDataAccessException
    {
        // The stored copy is archived first. The in-memory indexes are updated only if that call
        // does not throw.
        mAttachmentStorageHelper.archiveAttachment(attachmentDescriptor);

        Long bugId = new Long(attachmentDescriptor.mBugId);

        Vector bugAttachments = (Vector) attachmentsByBugId.get(bugId);

        if (bugAttachments != null)
        {
            bugAttachments.removeElement(attachmentDescriptor);
        }

        attachmentsByFilename.remove(attachmentDescriptor.mAttachmentFilename);
    }

    /**
     * Deletes attachment content using the storage helper.
     */
    synchronized public void deleteAttachment(
            AttachmentDescriptor attachmentDescriptor)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.deleteAttachment(attachmentDescriptor);

        Long bugId = new Long(attachmentDescriptor.mBugId);

        Vector bugAttachments = (Vector) attachmentsByBugId.get(bugId);

        if (bugAttachments != null)
        {
            bugAttachments.removeElement(attachmentDescriptor);
        }

        attachmentsByFilename.remove(attachmentDescriptor.mAttachmentFilename);
    }

    /**
     * Deletes an attachment version
     */
    synchronized public void deleteAttachmentVersion(
            AttachmentDescriptor attachmentDescriptor,
            AttachmentDescriptor version) throws java.io.IOException,
            SelroriaDataAccessException
    {
        mAttachmentStorageHelper.deleteAttachmentVersion(attachmentDescriptor,
                version);
    }
    
    /**
     * Deletes an attachment folder
     */
    synchronized public void deleteAttachmentFolder(
            com.other.AttachmentFolder attachmentFolder)
            throws java.io.IOException, SelroriaDataAccessException
    {
        mAttachmentStorageHelper.deleteAttachmentFolder(attachmentFolder);
    }

    /**
     * Lists the known attachments for this context.
     */
    public Hashtable getAttachmentList()
    {
        // The live index is returned, so changes made by the caller affect this manager.
        return attachmentsByFilename;
    }

    /**
     * Returns a hashtable of verions keyed off filename
     */
    public Hashtable getAttachmentVersionList(
            AttachmentDescriptor attachmentDescriptor)
    {
        Long attachId = new Long(attachmentDescriptor.mAttachmentId);
        Hashtable table = (Hashtable) attachmentVersionsByName.get(attachId);

        if (table == null)
        {
            // A fresh empty table is returned when no versions are known, and it is not
            // registered, so adding to it has no effect.
            return new Hashtable();
        }

        return table;
    }
    
    /** 
     * Adds the folder for the given attachment, also building up the parent
	 * folders.
	 *
	 * @param folderId The id of the folder to add
	 *
	 * @param folders The list of all the loaded folders. Folders will be loaded
	 * into this list, along with any parents.
	 *
	 * @param root The root folder.
	 *
	 * @param nullFolder The null Folder that signals the folder was not found.
	 * Top-level folders are added to it.
	 *
	 * @return The loaded folder, or nullFolder if it was not found.
	 *
	 * @throws IOException, SelroriaDataAccessException
	 */
    public com.other.AttachmentFolder addAttachmentFolder(long folderId,
            Hashtable folders, com.other.AttachmentFolder root,
            com.other.AttachmentFolder nullFolder) throws java.io.IOException,
            SelroriaDataAccessException
    {
        // If it's in the list, don't add it again (since we
        // have already gone up the parent chain once).
        com.other.AttachmentFolder folder = null;
        Long id = new Long(folderId);

        if (folders.containsKey(id))
        {
            folder = (com.other.AttachmentFolder) folders.get(id);
        }
        else
        {
            folder = (com.other.AttachmentFolder) getAttachmentFolder(
                    folderId, null, nullFolder);

            // An unknown folder id is returned as nullFolder and is not cached, so it is looked up
            // again on the next call.
            if (folder == nullFolder)
            {
                return folder;
            }

            folders.put(new Long(folderId), folder);

            /** Build up parent chain */
            com.other.AttachmentFolder child = folder;
            com.other.AttachmentFolder parent = nullFolder;
            Long parentId = new Long(folder.mParentFolderId);

            // Walks up the parent chain until it reaches a folder that is already loaded, a
            // non-positive parent id, or a parent that cannot be found. Each newly loaded parent
            // adopts the previous child and is cached in folders, so later calls stop early at the
            // cached ancestor.
            while ((parentId != null) && (parentId > 0))
            {
                if (folders.containsKey(parentId))
                {
                    parent = (com.other.AttachmentFolder) folders.get(parentId);
                    parentId = null;
                }
                else
                {
                    parent = (com.other.AttachmentFolder) getAttachmentFolder(
                            parentId, null, nullFolder);

                    if (parent == nullFolder)
                    {
                        parentId = null;
                        continue;
                    }

                    parent.addFolder(child);
                    child = parent;
                    folders.put(parentId, parent);
                    parentId = new Long(parent.mParentFolderId);
                }
            }

            /**
             * Add last parent either to root or non-root folder
             */
            if (parent == child)
            {
                nullFolder.addFolder(parent);
            }
            else
            {
                parent.addFolder(child);
            }
        }

        return folder;
    }

    /** 
     * Gets the root testcase folder, with all subfolders loaded.
	 */
    public com.other.AttachmentFolder getAttachmentFolderRoot(long folderId, Vector attachments)
            throws java.io.IOException, 
            SelroriaDataAccessException
    {
        Hashtable folders = new Hashtable();
        com.other.AttachmentFolder root = new com.other.AttachmentFolder(folderId);
        root.mContextId = mContextId;

        for (int a = 0; ((attachments != null) && (a < attachments.size())); a++)
        {
            AttachmentDescriptor attachment = (AttachmentDescriptor) attachments.get(a);
            com.other.AttachmentFolder parent = root;

            /** Optimize a little bit */
            if (attachment.mFolderId > 0)
            {
                parent = addAttachmentFolder(attachment.mFolderId, 
                    folders, parent, root);
            }

            if (parent != null)
            {
                parent.addAttachment(attachment);
            }
        }

        // The storage helper gets the loaded folders and the root last, after every attachment has
        // been placed.
        mAttachmentStorageHelper.getAttachmentFolders(folders, root);

        return root;
    }

    /**
     * Gets the attachment folder for a given folder id. This is a recursive
     * routine, first specifying a search folder that has a null sub-folder list. 
	 When searching this root folder, it will return the correct folder 
	 before checking sub-folders. The top-level folder passed in should be null, 
	 in which case the storage helper is asked for the folder.
     *
     * @param folderId The id to load the folder from
	 * @param parent The parent attachment folder to search. If null, the folder
	 * is loaded using the storage helper.
	 * @param nullFolder The attachment folder to return when the folder
	 * is not found.
     */
    public com.other.AttachmentFolder getAttachmentFolder(long folderId,
            com.other.AttachmentFolder parent, com.other.AttachmentFolder nullFolder)
            throws java.io.IOException, 
            SelroriaDataAccessException
    {
        com.other.AttachmentFolder folder = null;

        if (parent == null)
        {
            folder = mAttachmentStorageHelper.getAttachmentFolder(folderId, nullFolder);
        }
        else
        {
            /* Search all sub-folders. If not found it will be nullFolder */
            folder = nullFolder;

            // Search order is depth first: the given node is matched before any of its
            // sub-folders, and the loop stops at the first sub-folder whose subtree holds the id.
            if (folderId == parent.mFolderId)
            {
                folder = parent;
            }
            else if (parent.mFolderList != null)
            {
                /* Look in sub-folders */
                for (int a = 0; ((folder == nullFolder) &&
                              (a < parent.mFolderList.size())); a++)
                {
                    if ((com.other.AttachmentFolder) getAttachmentFolder(folderId, 
                        (com.other.AttachmentFolder) parent.mFolderList.get(a), nullFolder) != nullFolder)
                    {
                        // This returns the direct sub-folder whose subtree contains the id, not
                        // the matching descendant itself, unless the match is that sub-folder.
                        folder = (com.other.AttachmentFolder) parent.mFolderList.get(a);
                    }
                }
            }
        }

        return folder;
    }

    /**
     * Simply resets the attachment data structures. Clears all attachments
     * from memory.
     */
    public void resetAttachmentList()
    {
        this.attachmentsByBugId = new Hashtable();
        this.attachmentsByFilename = new Hashtable();
    }

    /**
     * Gives the attachment vector for a given bug, or null if there is none.
     */
    public Vector getAttachments(long bugId)
    {
        return (Vector) attachmentsByBugId.get(new Long(bugId));
    }

    /**
     * Gives the attachment descriptor for a given filename.
     */
    public AttachmentDescriptor getAttachment(String filename)
    {
        return (AttachmentDescriptor) attachmentsByFilename.get(filename);
    }

    /**
     * Gets the attachment content, again depending on the helper.
     * 
     * @param ad
     *            The attachment descriptor to use to get the content
     * @throws IOException, SelroriaDataAccessException
     *                In case of failure, an Exception is thrown.
     */
    synchronized public String getAttachmentContent(AttachmentDescriptor ad)
            throws java.io.IOException, SelroriaDataAccessException
    {
        return mAttachmentStorageHelper.getContent(ad);
    }

    /**
     * Gets the attachment content, again depending on the helper.
     * 
     * @param ad
     *            The attachment descriptor to use to get the content
     * @param version
     *            The verison of the attachment to get
     * @throws IOException, SelroriaDataAccessException
     *                In case of failure, an Exception is thrown.
     */
    synchronized public String getAttachmentVersionContent(
            AttachmentDescriptor ad, AttachmentDescriptor version)
            throws java.io.IOException, SelroriaDataAccessException
    {
        return mAttachmentStorageHelper.getVersionContent(ad, version);
    }

    /**
     * Gets the attachment content, again depending on the helper.
     * 
     * @param ad -
     *            The attachment descriptor to use to get the content
     * @return InputStream with the contents of the file
     * @throws IOException, SelroriaDataAccessException
     *                In case of failure, an Exception is thrown.
     */
    synchronized public InputStream getAttachmentContentAsStream(
            AttachmentDescriptor ad) throws java.io.IOException,
            SelroriaDataAccessException
    {
        return mAttachmentStorageHelper.getContentAsStream(ad);
    }

    /**
     * Gets the attachment content, again depending on the helper.
     * 
     * @param ad -
     *            The attachment descriptor to use to get the content
     * @return InputStream with the contents of the file
     * @throws IOException, SelroriaDataAccessException
     *                In case of failure, an Exception is thrown.
     */
    synchronized public InputStream getAttachmentVersionContentAsStream(
            AttachmentDescriptor ad, AttachmentDescriptor version)
            throws java.io.IOException, SelroriaDataAccessException
    {
        return mAttachmentStorageHelper.getVersionContentAsStream(ad, version);
    }

    /**
     * This gets the error (if any) that resulted from the last attempt to
     * access a stored object.
     * 
     * @return null if no error has taken place
     */
    public String getDataAccessError()
    {
    	return ContextManager.getBugManager(mContextId).getDataAccessError();
    }
    
    /** 
     * Gets the list of bugs that are associated with the test cases
     * @return The bug list
     */
    public Vector getBugsForTestCase(int objectId)
    {
        Vector bugs = new Vector();
        
        // All we have to do for this is get the results
        Vector results = getTestResultsForTestCase(objectId);
        
        // Go through the results and get their bugs
        for (int i = 0; i < results.size(); i++)
        {
            TestResult result = (TestResult )results.elementAt(i);
            if (result.mBugIds != null && result.mBugIds.size() > 0)
            {
                for (int j = 0; j < result.mBugIds.size(); j++)
                {
                    bugs.addElement(result.mBugIds.elementAt(j));
                }
            }
        }
        
        return bugs;
    }
    
    /**
     * This method gets the list of all test results for a test case
     * @param objectId
     * @return The list of the test case results
     */
    public Vector getTestResultsForTestCase(int objectId)
    {
        // We want to make sure that we get all of the results for this in order
        Vector orderedResults = new Vector();

        // Go through all of the test runs and get the test result
        Vector runs = getTestRuns();
        for (int i = 0; i < runs.size(); i++)
        {
            TestRun run = (TestRun )runs.elementAt(i);
            TestResult result = run.getTestResult(objectId);
            
            if (result != null)
            {
                // Find where it ranks in the list and put it
                if (orderedResults.size() == 0)
                {
                    orderedResults.addElement(result);
                }
                else
                {
                    int k = 0;
                    
                    // We need to either get to the top of the list 
                    while ((k < orderedResults.size()) &&
                            (((TestResult )orderedResults.elementAt(k)).mCreateDate.after(result.mCreateDate)))
                    {
                        k++;
                    }
                    
                    orderedResults.insertElementAt(result, k);
                }
            }
        }
        
        return orderedResults;
    }

    /** 
	 * Gives the date to use in place of create dates that are
	 * greater than the current date. 
	 * 
	 * @return The date to use for dates in the future.
	 */
    public Date correctFutureDates()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Properties global = ContextManager.getGlobalProperties(0);
        // testSpecDateFixer must use the yyyy/MM/dd format, for example 2001/05/31. A missing or
        // malformed value falls through to the current time.
        String temp = global.getProperty("testSpecDateFixer");

        try
        {
            return dateFormat.parse(temp);
        }
        catch (Exception e)
        {
        }

        return new Date();
    }

    /**
     * Determines what type of object it is and adds it to the appropriate
     * place
     */
    public void addObject(Object obj)
    {
        long now = System.currentTimeMillis();

        // A null object is ignored. Types that are not listed below are ignored as well.
        if (obj == null)
            return;

        if (obj instanceof Project)
        {
            Project proj = (Project) obj;

            // A create date later than now is replaced by the configured date, or by the current
            // time. The last-modified date is pulled back only when it was also in the future, and
            // only in that case.
            if (proj.mCreateDate.getTime() > now)
            {
                proj.mCreateDate = correctFutureDates();

                if (proj.mLastModifiedDate.getTime() > now)
                {
                    // A clone is used, so the two dates are separate objects and changing one does
                    // not change the other.
                    proj.mLastModifiedDate = (Date)proj.mCreateDate.clone();
                }
            }
            projects.put(new Integer(proj.mId), proj);
        }
        else if (obj instanceof Module)
        {
            Module module = (Module) obj;

            if (module.mCreateDate.getTime() > now)
            {
                module.mCreateDate = correctFutureDates();

                if (module.mLastModifiedDate.getTime() > now)
                {
                    module.mLastModifiedDate = (Date)module.mCreateDate.clone();
                }
            }
            modules.put(new Integer(module.mId), module);
        }
        else if (obj instanceof TestCase)
        {
            TestCase testCase = (TestCase) obj;

            if (testCase.mCreateDate.getTime() > now)
            {
                testCase.mCreateDate = correctFutureDates();

                if (testCase.mLastModifiedDate.getTime() > now)
                {
                    testCase.mLastModifiedDate = (Date)testCase.mCreateDate.clone();
                }
            }
            testCases.put(new Integer(testCase.mId), testCase);
        }
        else if (obj instanceof TestRun)
        {
            TestRun run = (TestRun) obj;
            testRuns.put(new Integer(run.mId), run);
        }
        else if (obj instanceof CustomField)
        {
            this.addCustomField((CustomField )obj);
        }
    }

    /**
     * This method returns the list of the places to look for configuration files
     * @return The list of configuration files
     */
    public Vector getConfigFiles()
    {
        Vector configs = new Vector();
        
        // These config names are loaded by init() in this order.
        configs.addElement(RESULT);
        configs.addElement(CUSTOMFIELD);
       
        return configs;
    }

    /**
     * This method enables the database temporarily.
     * 
     *  <P>This routine is not to be used on multiple threads at the same time
     *  or strange things will happen.
     *  
     *  <P>PLEASE REVERT BACK TO THE DEFAULT VALUE WITH "disableDB()"!
     */
    public void enableDB()
    {
        // init() reads mTempEnableDb to pick the helpers. The flag is reset to null afterwards, so
        // later init() calls go back to the EnableDB property.
        mTempEnableDb = Boolean.TRUE;
        
        init();

        mTempEnableDb = null;
    }
    
    /**
     * This method disables the database temporarily.
     * 
     *  <P>This routine is not to be used on multiple threads at the same time
     *  or strange things will happen.
     *  
     *  <P>PLEASE REVERT BACK TO THE DEFAULT VALUE WITH "disableDB()"!
     */
    public void disableDB()
    {
        // FALSE forces the file-based helpers for this one init(), whatever EnableDB says.
        mTempEnableDb = Boolean.FALSE;
        
        init();

        mTempEnableDb = null;
    }

    /**
     * Initializes the instance of the TestCaseManager. This routine should use
     * IO to get the data from disk.
     */
    public void init()
    {
        // reset() drops every in-memory object before the helpers are created. The helpers' init()
        // calls are what fill the tables again through setObjectManager(this).
        reset();

        // Set up the database helpers
        BugManager bugManager = ContextManager.getBugManager(mContextId);
        
        Properties globalProps = ContextManager.getGlobalProperties(0);
        
        if (((globalProps != null) &&
            (globalProps.getProperty("EnableDB") != null) && (mTempEnableDb == null)) || (mTempEnableDb != null && mTempEnableDb.equals(Boolean.TRUE)))
        {
            // If we have a database connection, get our objects from there
            mObjectStorageHelper = (IObjectStorageHelper) getDatabaseHelper(
                    bugManager, OBJ_SYS_ID);
            mCustomFieldStorageHelper = (IObjectStorageHelper) getDatabaseHelper(
                    bugManager, CF_SYS_ID);
        }
        else
        {
            // Get the object helpers
            mObjectStorageHelper = ObjectFileHelper.getInstance(bugManager,
                    OBJ_SYS_ID);
            mCustomFieldStorageHelper = ObjectFileHelper.getInstance(bugManager,
                    CF_SYS_ID);
        }
        
        // Each helper must know this manager before init(), because loading data adds objects back
        // into it.
        mObjectStorageHelper.setObjectManager(this);
        mCustomFieldStorageHelper.setObjectManager(this);

        // Set up the attachment storage helper.
        mAttachmentStorageHelper = (IAttachmentStorageHelper) getGenericStorageHelper("selroria.db.TestSpecAttachmentDatabaseHelper",
 "selroria.fts.TestSpecAttachmentFileHelper");

        try
        {
            mObjectStorageHelper.init();
            mCustomFieldStorageHelper.init();
            // One failing init() is reported here, and any helper after it in this sequence is not
            // initialized. Config files are still loaded below.
            mAttachmentStorageHelper.init();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        // Load the configuration information from the configuration files
        Vector configs = getConfigFiles();
        ConfigInfo configInfo = ContextManager.getConfigInfo(mContextId);

        Enumeration enumer = configs.elements();
        while (enumer.hasMoreElements())
        {
            configInfo.loadOneConfigFile((String )enumer.nextElement());
        }
    }
    
    /**
     * Arranges things back to the default state
     */
    public void reset()
    {
        reset(-1);
    }

    /**
     * Arranges things back to the default state
     * @param resetType The type of thing to reset
     */
    public void reset(int resetType)
    {
        // -1 resets everything. 0 (OBJ_SYS_ID) resets only objects and 2 (CF_SYS_ID) resets only
        // custom fields. Attachments are cleared for every reset type.
        if (resetType == 0 || resetType == -1)
        {
            // Projects use a DropdownHashtable, while the other object tables are plain
            // Hashtables.
            projects = new DropdownHashtable();
            modules = new Hashtable();
            testCases = new Hashtable();
            testRuns = new Hashtable();
        }
        
        if (resetType == 2 || resetType == -1)
        {
            customFieldsByName = new Hashtable();
            customFieldsById = new Hashtable();
        }
        
        attachmentsByBugId = new Hashtable();
        attachmentsByFilename = new Hashtable();
    }

    /**
     * Deletes Test Case results for one or more cases
     * @param ids The ids of the test cases to delete the results for
     */
    public void deleteTestCaseResults(Vector ids)
    {
        // Delete the Test Case results from each of the Test Runs that they occur in
        Vector runs = getTestRuns();
        // Matching results are first replaced by a marker and all markers are removed afterwards.
        // Removing inside the loop would shift the indexes and skip entries.
        Integer dummy = new Integer(-1);
        Vector dummies = new Vector();
        dummies.addElement(dummy);
        
        for (int i = 0; i < runs.size(); i++)
        {
            // See if any of the these test cases occur in the run
            TestRun testRun = (TestRun )runs.elementAt(i);
            boolean runModified = false;
            
            for (int j = 0; j < testRun.mTestResults.size(); j++)
            {
                // Make sure that we are getting the key, not the actual test case
                TestResult testResult = (TestResult )testRun.mTestResults.elementAt(j);
                // ids holds strings, so the int test case id is turned into a string before the
                // lookup.
                if (ids.contains("" + testResult.mTestCaseId))
                {
                    // Replace the element with a dummy we know how to get to
                    testRun.mTestResults.setElementAt(dummy, j);
                    runModified = true;
                }
            }
            if (runModified)
            {
                // Remove all of the dummies and update
                testRun.mTestResults.removeAll(dummies);
                // The run's lookup is rebuilt after its result list changes, so that results for
                // deleted cases can no longer be found through it.
                testRun.generateLookup();
                try
                {
                    this.mObjectStorageHelper.storeObject(testRun);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }
    
    /** 
	 * This removes all of the stored instances of the class, one per context.
	 */
    public static void fullReset()
    {
        // Only the cache is replaced. Any caller still holding an old instance keeps using it.
        instances = new Hashtable();
    }

    /**
     * Gets the proper instance for this user's context
     * 
     * @param request
     *            The request of this user
     * @return The TestCaseManager to be used for this user
     */
    public static TestCaseManager getInstance(Request request)
    {
        int contextId = ContextManager.getContextId(null, request);
        return getInstance(contextId);
    }

    /**
     * Gets the proper instance for this user's context
     * 
     * @param contextId
     *            The context ID to be used.
     * @return The TestCaseManager to be used for this context.
     */
    public static TestCaseManager getInstance(int contextId)
    {
        Integer key = new Integer(contextId);

        // Instances are cached per context. The instance is cached before its second init(), so a
        // failure there still leaves it cached.
        if (instances.get(key) == null)
        {
            TestCaseManager tm = new TestCaseManager(contextId);
            instances.put(key, tm);
            
            try
            {
                tm.init();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }

        return (TestCaseManager) instances.get(key);
    }

    /**
     * Gets the list of Projects
     * 
     * @return The list of Projects
     */
    public Vector getProjects()
    {
        Vector projectList = new Vector();
        Enumeration enumer = projects.elements();
        while (enumer.hasMoreElements())
        {
            // The Enumeration will return new keys if there are two that are
            // different, so we have to
            // be a little bit tricky in copying our data
            projectList.addElement(enumer.nextElement());
        }

        return projectList;
    }

    /**
     * Gets the Projects keyed by their project names
     * 
     * @return The Projects keyed by project name
     */
    public Hashtable getProjectHash()
    {
        Hashtable projectList = new Hashtable();
        Enumeration enumer = projects.elements();
        while (enumer.hasMoreElements())
        {
            // The Enumeration will return new keys if there are two that are
            // different, so we have to
            // be a little bit tricky in copying our data
            Project proj = (Project )enumer.nextElement();
            // Keyed by project name, so a later project with the same name replaces an earlier
            // one.
            projectList.put(proj.mProjectName, proj);
        }

        return projectList;
    }

    /**
     * Gets the list of objects
     * 
     * @param type
     *            The type of objects to return
     * @return The list of objects
     */
    public Vector getObjects(int type)
    {
        Vector objects = null;

        // OBJ_SYS_ID returns projects, modules, test cases and runs, and CF_SYS_ID returns custom
        // fields. Any other type returns null.
        if (type == OBJ_SYS_ID)
        {
            objects = getProjects();
            
            Enumeration enumer = modules.elements();
            while (enumer.hasMoreElements())
            {
                objects.addElement(enumer.nextElement());
            }
            
            enumer = testCases.elements();
            while (enumer.hasMoreElements())
            {
                objects.addElement(enumer.nextElement());
            }
            
            enumer = testRuns.elements();
            while (enumer.hasMoreElements())
            {
                objects.addElement(enumer.nextElement());
            }
        }
        if (type == CF_SYS_ID)
        {
            objects = new Vector();
            Enumeration enumer = customFieldsById.elements();
            while (enumer.hasMoreElements())
            {
                objects.addElement(enumer.nextElement());
            }
        }

        return objects;
    }
    
    /**
     * Gets the list of TestRuns
     * 
     * @return The list of TestRuns
     */
    public Vector getTestRuns()
    {
        Vector testRunList = new Vector();
        Enumeration enumer = testRuns.elements();
        while (enumer.hasMoreElements())
        {
            // The Enumeration will return new keys if there are two that are
            // different, so we have to
            // be a little bit tricky in copying our data
            testRunList.addElement(enumer.nextElement());
        }

        return testRunList;
    }

    /**
     * Adds a project to the list
     * 
     * @param project
     *            The project to add
     */
    public void addProject(Project project)
    {
        project.mContextId = mContextId;
        projects.put(new Integer(project.mId), project);
    }

    /**
     * This removes the module specified by the given id.
     *
     * @param id The id of the module to remove
     */
    public void removeModule(int id)
    {
        modules.remove(new Integer(id));
    }
    /**
     * This removes the project specified by the given id.
     *
     * @param id The id of the project to remove
     */
    public void removeProject(int id)
    {
        projects.remove(new Integer(id));
    }

    /**
     * This gets the project specified by the given id.
     *
     * @param id The id of the project to return
     * @return  The project, undefined if it doesn't exist
     */
    public Project getProject(int id)
    {
        return (Project) projects.get(new Integer(id));
    }

    /**
     * Adds a TestCase to the list
     * 
     * @param testCase
     *            The TestCase to add
     */
    public void addTestCase(TestCase testCase)
    {
        testCase.mContextId = mContextId;
        testCases.put(new Integer(testCase.mId), testCase);
    }

    /**
     * Adds a Module to the list
     * 
     * @param module
     *            The Module to add
     */
    public void addModule(Module module)
    {
        module.mContextId = mContextId;
        modules.put(new Integer(module.mId), module);
    }
    
    /**
     * This gets the module specified by the given id.
     *
     * @param id The id of the module to return
     * @return  The module, undefined if it doesn't exsit
     */
    public Module getModule(int id)
    {
        return (Module) modules.get(new Integer(id));
    }

    /**
     * This gets all the test cases specified by the given ids.
     *
     * @param ids The ids of the testcases to return
     * @return The test cases
     */
    public Vector getTestCases(Vector ids)
    {
        Vector test = new Vector();
        
        if ((ids == null) || (ids.size() == 0))
        {            
            return test;
        }
        
        for (int i = 0; i < ids.size(); i++)
        {
            TestCase testCase =  getTestCase(Integer.parseInt((String )ids.elementAt(i)));
            if (testCase != null)
            {
                test.addElement(testCase);
            }
        }
        
        return test;
    }
    
    /**
     * This gets all the modules specified by the given ids.
     *
     * @param ids The ids of the modules to return
     * @return The modules
     */
    public Vector getModules(Vector ids)
    {
        Vector test = new Vector();
        
        if ((ids == null) || (ids.size() == 0))
        {
            return test;
        }
        
        for (int i = 0; i < ids.size(); i++)
        {
            Module module = getModule(Integer.parseInt((String )ids.elementAt(i)));
            if (module != null)
            {
                test.addElement(module);
            }
        }
        
        return test;
    }

    /**
     * This gets the test case specified by the given id.
     *
     * @param id The id of the test case to return
     * @return  The test case, undefined if it doesn't exist
     */
    public TestCase getTestCase(int id)
    {
        return (TestCase) testCases.get(new Integer(id));
    }

    /**
     * Gets the TestRun with the given Id.
     * @param id - The TestRun Id.
     *  @return The TestRun.
     */
    public TestRun getTestRun(int id)
    {
        return (TestRun) testRuns.get(new Integer(id));
    }
    
    /**
     * Adds a TestRun to the list
     * 
     * @param testRun
     *            The TestRun to add
     */
    public void addTestRun(TestRun testRun)
    {
        testRun.mContextId = mContextId;
        testRuns.put(new Integer(testRun.mId), testRun);
    }
    
    /**
     * This removes the TestRun specified by the given id.
     *
     * @param id The id of the TestRun to remove
     */
    public void removeTestRun(int id)
    {
        testRuns.remove(new Integer(id));
    }
    
    /**
     * This removes the test case specified by the given id.
     *
     * @param id The id of the test case to remove
     */
    public void removeTestCase(int id)
    {
        testCases.remove(new Integer(id));
    }

    /**
     * Adds a Custom Field to the list
     * 
     * @param customField
     *            The Custom Field to add
     */
    public void addCustomField(CustomField customField)
    {
        customField.mContextId = mContextId;
        customFieldsByName.put(customField.mName, customField);
        customFieldsById.put(new Integer(customField.mId), customField);
    }

    /**
     * Gets the Custom Fields keyed by their names.
     * 
     * @return The collection of Custom Fields
     */
    public Hashtable getCustomFields()
    {
        return customFieldsByName;
    }

    /**
     * Get the Custom Field for the name
     */
    public CustomField getCustomField(String name)
    {
        return (CustomField) customFieldsByName.get(name);
    }

    /**
     * Gets a Custom Field by its id
     */
    public CustomField getCustomField(int id)
    {
        return (CustomField) customFieldsById.get(new Integer(id));
    }

    /**
     * Remove the Custom Field based on the name
     */
    public void removeCustomField(String name)
    {
        // Only the name index is updated; the id index still holds the field.
        customFieldsByName.remove(name);
    }

    public static void main(String[] args)
    {
        try
        {
            TestCaseManager manager = TestCaseManager.getInstance(0);
            
            Project project = new Project();
            project.mId = 1;
            project.mProjectName = "Hello World";
            
            manager.mObjectStorageHelper.storeObject(project);
            
            manager.mObjectStorageHelper.loadObject(1L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true if there are 25 or more test cases and no FTS license feature
     * @return boolean true if test case limit has been hit
     */
    public boolean testCaseLimitHit()
    {
        // 25 is the cap on test cases without an FTS license feature. The count covers every test
        // case in this context, including sub test cases.
        if ((testCases.size() >= 25) && (LicenseManager.getInstance().getFeature("FTS") == null))
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Returns "1" if the Test Spec module is present in the current context
     * @return "1" if the Test Spec module is present, null otherwise
     */
    public static Object isTestSpecPresent(Request request, Object obj)
    {
        Object retObj = null;
        int contextId = ContextManager.getContextId(request);

        Context context = ContextManager.getInstance().getContext(contextId);

        if (context != null)
        {
            if ("ftstemplate.jar".equals(context.mContextTemplate))
            {
                retObj = "1";
            }
        }
        
        return retObj;
    }
    
    /**
     * Returns and creates the HTML for a dropdown of projects that the user
     * can access.
     * 
     * @param request -
     *            Request object
     * @param selectedObjects
     *            Vector of Selected objects
     * @return HTML for the dropdown
     */
    public static String getProjectDropdown(Request request,
            Object selectedObjects)
    {
        TestCaseManager manager = TestCaseManager.getInstance(request);
        String projectList = "";
        Hashtable userProjects = manager.getProjectHash();

        if (userProjects == null)
        {
            return projectList;
        }
        
        Vector userGroups = Group.getGroupsFromGroupNames(request,
                (Vector) request.mLongTerm.get("group"));
        Vector selected = (Vector) selectedObjects;
        StringBuffer out = new StringBuffer("");

        // Options come out in SortedEnumeration order. Because getProjectHash is keyed by name,
        // projects sharing a name appear only once.
        Enumeration enumer = new SortedEnumeration(userProjects.elements());

        while (enumer.hasMoreElements())
        {
            Project project = (Project) enumer.nextElement();

            // Projects the user's groups cannot access are left out of the list.
            if (!project.groupHasAccess(userGroups))
            {
                continue;
            }

            // Project names are escaped both in the value attribute and in the visible text, while
            // the selected check compares the raw names.
            out.append("<option value=\"" + escapeHtml(project.mProjectName) + "\"");

            if ((selected != null) && selected.contains(project.mProjectName))
            {
                out.append(" selected");
            }

            out.append(">" + escapeHtml(project.mProjectName) + "</option>\n");
        }

        projectList = out.toString();

        return projectList;
    }

    /**
     * Encodes text for use in HTML content and attribute values.
     *
     * @param text The text to encode
     * @return The encoded text, or an empty string for null
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return "";
        }
        // The five characters that are special in HTML text and quoted attributes are replaced
        // with entities, and everything else is copied unchanged. For example, a<"b" becomes
        // a&lt;&quot;b&quot;.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Check if the test run is associated with a non-accessible 
     * project.
     * 
     * @param request - Request object
     * @param projectHash - Hashtable of projects
     * @param userGroups - Vector of groups of the user
     * @param testRun - TestRun to check access on
     * 
     * @return - true if user can access
     */
    public boolean canAccessTestRun(Request request, Hashtable projectHash,
        Vector userGroups, TestRun testRun)
    {        
        Properties globalProps = ContextManager.getGlobalProperties(0);

        // Project-based restriction applies only when enableTestRunProject is set. Otherwise, and
        // also for runs whose project is missing or unknown, access is granted.
        if (globalProps.get("enableTestRunProject") != null)
        {
            Project project = null;

            if (testRun.mProject != null)
            {
                project = (Project) projectHash.get(testRun.mProject);
            }

            if (project != null)
            {
                if (!project.groupHasAccess(userGroups))
                {
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * This method gets the type of TestSpec for the current user.
     *
     * @param request The request
     *
     * @return The string representing the type of Test Spec
     */
    public static String getTestSpecType(Request request)
    {
        return (String)getTestSpecType(request, null);
    }

    /**
     * This method gets the type of TestSpec for the current user.
     *
     * @param request The request
     * @param ignore Not used
     *
     * @return The string representing the type of Test Spec
     */
    public static Object getTestSpecType(Request request, Object ignore)
    {
        // The type is computed once and cached in the long-term session data. Later changes to
        // admin status or the default type take effect only after TESTSPEC_TYPE is removed.
        String testSpecType = (String) request.mLongTerm.get("TESTSPEC_TYPE");
        
        // Check to see if we have set this yet
        if (testSpecType == null)
        {
            // Now check to see if they might be able to administer the module
            if (request.mLongTerm.get("ADMIN") != null)
            {
                testSpecType = "ADMIN";
            }
            else
            {
                testSpecType = getTestSpecDefaultType(request);
            }
            request.mLongTerm.put("TESTSPEC_TYPE", testSpecType);
        }
        
        return testSpecType;
    }

    /**
     * This method gets the type of TestSpec for the current user.
     *
     * @param request The request
     * @param userProfileObj The userProfile
     *
     * @return The string representing the type of Test Spec
     */
    public static Object getTestSpecTypeForUser(Request request, Object userProfileObj)
    {
        String defaultUserType = getTestSpecDefaultType(request);
        UserProfile userProf = (UserProfile) userProfileObj;

        if (userProf == null)
        {
            return defaultUserType;
        }
        
        // A type stored on the profile overrides the admin check and the default.
        if (userProf.mTestSpecType != null)
        {
            return userProf.mTestSpecType;
        }
        
        int contextId = ContextManager.getContextId(request);
        if (Login.getUserType(request, userProf.mLoginId, contextId).equals(Login.ADMINSTRING))
        {
            return "ADMIN";
        }

        return defaultUserType;
    }
    
    /**
     * This method gets the default type of TestSpec for the current user.
     *
     * @param request The request
     *
     * @return The string representing the type of Test Spec
     */
    public static String getTestSpecDefaultType(Request request)
    {
        return (String) getTestSpecDefaultType(request, null);
    }
    
    /**
     * This method gets the default type of TestSpec for the current user.
     *
     * @param request The request
     *
     * @return The string representing the type of Test Spec
     */
    public static Object getTestSpecDefaultType(Request request, Object obj)
    {
        String defaultType = "READONLY";
        
        Hashtable globalProps = ContextManager.getGlobalProperties(request);

        // READONLY applies when no testSpecDefaultType is configured.
        if (globalProps.get("testSpecDefaultType") != null)
        {
            defaultType = (String) globalProps.get("testSpecDefaultType");
        }
        
        return defaultType;
    }
    
    /**
     * This method sets up the test spec menu for the current user.
     *
     * @param request The request
     *
     * @return null
     */
    public static Object setupTestSpecMenu(Request request, Object obj)
    {
        String testSpecType = TestCaseManager.getTestSpecType(request);

        // Create and store the menu
        String menu = "";
        
        // Only place FTS menu if it is there
        if (isTestSpecPresent(request, null) != null)
        {
            // See if we have no access
            if ("NOACCESS".equals(testSpecType))
            {
                request.mLongTerm.put("FTSMENU", " ");
                return null;
            }
            else if ("ADMIN".equals(testSpecType))
            {
                return null;
            }

            menu = "<SUB FTSSCRIPT>" +
                "<TABLE border=0 cellspacing=0 cellpadding=0 width=100%>" +
                "<SUB NL>" +
                "<TR>" +
                "<TD height=4></TD>" +
                "</TR>" +
                "<SUB NL>" +
                "<TR>" +
                "<TD class=ftsMenuOff height=30><SUB NL>" +
                " <TABLE cellpadding=0 cellspacing=0>" +
                " <TR><SUB NL>" +
                " <TD><SUB NL>" +
                "   <table cellpadding=0 cellspacing=0 width=450><SUB NL>" +
                "   <tr><td><SUB NL>" +
                "     &nbsp;&nbsp; <A class=ftsMenuOff HREF=\"<SUB URLADD>&page=selroria.fts.ProjectList\"><SUB sFTSTestSpec></A>";
            
            // Normal users can create projects as well
            if ("NORMAL".equals(testSpecType))
            {
                menu += "<SUB NL>     &nbsp;&nbsp;  &nbsp;&nbsp; <A " +
                    "class=ftsMenuOff HREF=\"<SUB URLADD>" +
                    "&page=selroria.fts.NewProject\"><SUB sFTSNewProject></A>";
            }            

            //Normal and Tester users can create test runs
            if (!"READONLY".equals(testSpecType))
            {                
                menu += " <SUB NL>      &nbsp;&nbsp;  &nbsp;&nbsp; <A " +
                    "class=ftsMenuOff HREF=\"<SUB URLADD>" +
                    "&page=selroria.fts.EditTestRun\"><SUB sFTSNewTestRun></A>";                
            }

            // Everyone has reports            
            menu += " <SUB NL>     &nbsp;&nbsp;  &nbsp;&nbsp; <A " +
                "class=ftsMenuOff HREF=\"<SUB URLADD>" +
                "&page=selroria.fts.SelectReport\"><SUB sFTSReports></A> <SUB NL>" +
                "   </td>  " +
                "<SUB NL>   </tr></table><SUB NL> </TD><SUB NL> " +
                "<TD width=50>&nbsp;</TD>" +
                "<TD><SUB NL>   <table cellpadding=0 cellspacing=0 width=200><SUB NL>" +
                "   <tr><td><SUB NL>     <nobr><SUB NL>     " +
                "<DIV style=\"font-weight: bold; font-size: 80%; font-family: Arial;\"><SUB NL>" +
                "     <SUB sFTSBugTrackControl>&nbsp;<SUB NL>" +
                "     <img src=\"com/other/orange_<SUB FTS_FBTCONTROL>.gif\" name=FBT_TOGGLE hspace=0 vspace=0 " +
                "onclick=\"toggleFBTcall();\"><SUB NL>     </DIV><SUB NL>   </td></tr>" +
                "<SUB NL>   </table><SUB NL> </TD>" +
                "</TR><SUB NL> </TABLE><SUB NL>" +
                "</TR><SUB NL>" +
                "</TABLE><SUB NL>";
        }
        else
        {
            // A single space, rather than nothing, is stored when the test spec module is absent.
            menu = " ";
        }

        request.mLongTerm.put("FTSMENU", menu);

        return null;
    }
    
    /**
     * Check if we have noAccess
     * @param request - The request
     * @return Whether or not the user must be redirected to noAccess page.
     */
    public static boolean checkNoAccess(Request request)
    {
        return checkNoAccess(request, false);
    }
    
    /**
     * Check if we have noAccess. Can also check for READONLY access.
     * @param request - The request
     * @param includeReadOnly - Include READONLY in the noAccess case
     * @return Whether or not the user must be redirected to noAccess page.
     */
    public static boolean checkNoAccess(Request request, boolean includeReadOnly)
    {
        String testSpecType = TestCaseManager.getTestSpecType(request);
        boolean noAccess = false;
        
        if ("NOACCESS".equals(testSpecType))
        {
            noAccess = true;
        }
        else 
        {
            if (includeReadOnly)
            {
                // Users that are Test Spec Readonly or tester cannot edit test runs.
                if ("READONLY".equals(testSpecType) || 
                    ("TESTER".equals(testSpecType) &&
                     !"selroria.fts.EditTestRun".equals(request.mCurrent.get("page"))))
                {
                    noAccess = true;
                }
            }
        }

        if (noAccess)
        {
            //No access..go to the nice error page
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
        }

        return noAccess;
    }
    
    /**
     * Use this to get a string for every type of object
     * This method takes the objectType and returns 
     * a string chosen in lang.dat that is related to that object.
     * The default return value is an empty string.
     *
     * @param type
     * @return sFTS<objectType>
     */
    public static String getStringForObjectType(String type)
    {
        if (PROJECT.equals(type))
        {
            return "sFTSProject";
        }
        else if (MODULE.equals(type))
        {
            return "sFTSModule";
        }
        else if (TESTCASE.equals(type))
        {
            return "sFTSTestCase";
        }
        else if (TESTSTEP.equals(type))
        {
            return "sFTSTestStep";
        }
        else if (TESTRUN.equals(type))
        {
            return "sFTSTestRun";
        }
        else
        {
            return "";
        }
    }

}
