package selroria.fts;

import com.other.BugEntry;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TestRun implements Cloneable, TestSpecObject {

  public int mId = -1;
  public int mContextId = 0;
  public String mName;
  public Hashtable mFields;
  public String mCreatedBy;
  public Date mCreateDate=null;
  public String mLastModifiedBy;
  public Date mLastModifiedDate = null;
  public static final String TS_ORIGPAGE = "tsorigpage";
  
  public String mProject=null;

  // the last time the test run was activated, null if it never was
  public Date mLastActivationDate = null;
  
  // ids of objects added to the test set after mLastActivationDate
  // excluding one of these only removes it from this list
  public Vector mObjectsAddedToTestSetWhileActive = new Vector();
  
  /** User Defined Fields */
  public Hashtable mUserFields = new Hashtable();
  
  public Vector mHistory = new Vector();
  
  public Vector mTestResults = new Vector();
  
  public Vector mTestSet = new Vector();  // this is a Vector of Strings for the id's of objects in the active test set
  public Vector mExcludeFromTestSet = new Vector(); // what to exclude if a parent item was added to test set
  
  public void addTestResult( TestResult r ) {
    r.mContextId = mContextId;
    mTestResults.addElement(r);
    if ( resultLookup != null )
      resultLookup.put( new Integer( r.mTestCaseId ), r );
  }
  
  public void addToTestSet( Request request, int id ) {
    TestCaseManager mgr = TestCaseManager.getInstance(request);
    TestSpecObject obj = mgr.getObject(id);
    // Only objects modified after the last activation are tracked here; on a never-activated run
    // every add goes straight to the test set below.
    if ( mLastActivationDate != null && obj.getModified().after(mLastActivationDate) ) {
      mObjectsAddedToTestSetWhileActive.addElement(""+id);
      // An object already covered by an included ancestor is only recorded as added-while-active,
      // and the test set itself is left unchanged.
      if ( belongsToTestSet( request, id ) ) {
        // we are done... the object is already in the test set
        return;
      }
    }
    
    // need to remove any items that may come from the tree of the one currently being added
    // remove this item from the test set and any of its children
    clearTestSetTree( request, id );
    
    // add the item
    mTestSet.addElement("" + id );
    
    int parentId = obj.getParentId();
    // set it up so all the parents are in the test set as well
    // the children of the parents will then have to be explicitly
    // excluded if you want to get a minimal set but it at least
    // appears the same way as being a recursively included with the topmost
    // item at least showing in there
    // need to keep going until they start hitting ones that are already included
    // in the test set
    while ( parentId != -1 && !belongsToTestSet( request, parentId ) ) {
      mTestSet.addElement("" + parentId );
      
      // exclude all the children of this object that are not the one we just added
      TestSpecObject parentObj = mgr.getObject(parentId);
      
      Vector modules = parentObj.getChildIds( "module" );
      if ( modules != null ) {
        for ( int i = 0; i < modules.size(); i++ ) {
          try {
            int automaticId = Integer.parseInt((String) modules.elementAt(i));
            // Only the id being added is spared; a sibling of an intermediate parent on the chain
            // is excluded, but the chain child itself is then re-included because its id is
            // already in mTestSet.
            if ( automaticId != id ) {
              mExcludeFromTestSet.addElement("" + automaticId);
            }
          } catch ( Exception e ) {}
        }
      }
      Vector testcases = parentObj.getChildIds("testcase");
      if ( testcases != null ) {
        for ( int i = 0; i < testcases.size(); i++ ) {
          try {
            int automaticId = Integer.parseInt((String) testcases.elementAt(i));
            if ( automaticId != id ) {
              mExcludeFromTestSet.addElement("" + automaticId);
            }
          } catch ( Exception e ) {}
        }
      }
      
      parentId = parentObj.getParentId();
    }
  }
  
  public void excludeFromTestSet( Request request, int id ) {
    // An object added while the run was active is only withdrawn from that list and keeps its
    // place in the test set tree.
    if ( mObjectsAddedToTestSetWhileActive.contains(""+id) ) {
      mObjectsAddedToTestSetWhileActive.removeElement(""+id);
      return;
    }
    
    clearTestSetTree(request, id);
    
    mExcludeFromTestSet.addElement(""+id);
  }
  
  /**
   * Recursive and depth-first, so a cycle in the parent/child links would never terminate; a null
   * object from the manager throws here.
   */
  public void clearTestSetTree( Request request, int id ) {
    mTestSet.removeElement(""+id);
    mExcludeFromTestSet.removeElement(""+id);
    
    TestSpecObject obj = TestCaseManager.getInstance(request).getObject(id);
    Vector modules = obj.getChildIds("module");
    if ( modules != null ) {
      for ( int i = 0; i < modules.size(); i++ ) {
        // clear the child's tree as well
        try {
          int automaticId = Integer.parseInt((String) modules.elementAt(i));
          clearTestSetTree( request, automaticId );
        } catch ( Exception e ) {}
      }
    }
    Vector testcases = obj.getChildIds("testcase");
    if ( testcases != null ) {
      for ( int i = 0; i < testcases.size(); i++ ) {
        // clear the child's tree as well
        try {
          int automaticId = Integer.parseInt((String) testcases.elementAt(i));
          clearTestSetTree( request, automaticId );
        } catch ( Exception e ) {}
      }
    }
  }
  
  // checks to see if it is either listed or some parent of theirs is listed
  // if it hits a parent that is listed in exclude before it hits one that is listed
  // in the test set then it returns false
  public boolean belongsToTestSet( Request request, int id ) {
    // The object's own entries take priority over anything its ancestors say.
    if ( mTestSet.contains(""+id) )
      return true;
    if ( mExcludeFromTestSet.contains( ""+id ) )
      return false;
    TestCaseManager mgr = TestCaseManager.getInstance(request);
    // Walks upward, so the nearest ancestor with an include or exclude entry decides; reaching the
    // root (-1) with no entry means not included.
    while ( id != -1 ) {
      TestSpecObject obj = mgr.getObject(id);
      if ( obj == null ) {
        ExceptionHandler.handleException(new Exception("TestSpec object " + id + " is null?"));
        return false;
      }
      id = obj.getParentId();
      if ( mTestSet.contains( ""+id ) )
        return true;
      if ( mExcludeFromTestSet.contains(""+id) )
        return false;
    }
    return false;
  }
  
  // checks to see if this object or any of its parents has been added since this test run was 
  // set active
  public boolean addedWhileActive( Request request, int id ) {
    TestCaseManager mgr = TestCaseManager.getInstance(request);
    // The id itself is checked before its parents, and the walk stops at the root id -1.
    while ( id != -1 ) {
      
      if ( mObjectsAddedToTestSetWhileActive.contains(""+id) )
        return true;
      
      TestSpecObject obj = mgr.getObject(id);
      if ( obj == null ) {
        ExceptionHandler.handleException(new Exception("TestSpec object " + id + " is null?"));
        return false;
      }
      id = obj.getParentId();
    }
    return false;
  }
  
  public static void populateTestSetOptions(Request request, 
                                            int tcid,
                                            String itemName) {
    TestRun testRun = (TestRun) request.mLongTerm.get( "testrun" );
    if ( testRun == null )
      return;
    
    String text = "";
    boolean addLink = false;
    if ( testRun.belongsToTestSet( request, tcid ) ) {
      // An object in the set but modified after activation, and not added while active, is shown
      // as not in the set. A run that was never activated shows every object in the set as in it.
      if ( testRun.mLastActivationDate != null &&
           TestCaseManager.getInstance( request ).getObject(tcid).getModified().after(testRun.mLastActivationDate) &&
           !testRun.addedWhileActive(request, tcid) ) {
        addLink = true;
      } else {
        String removeLink = "<a href=\"<SUB URLADD>&page=selroria.fts.TestSetOptions&option=remove&id=" + tcid + "&" + TestRun.TS_ORIGPAGE + "=<SUB page>\"><SUB sFTSTestSetRemove></a>";
        text = "<br>This <SUB " + itemName + "> is in the <SUB sFTSTestSet>. (" + removeLink + ")";
      }
    } else {
      addLink = true;
    }
    
    if ( addLink ) {
      String addHref = "<a href=\"<SUB URLADD>&page=selroria.fts.TestSetOptions&option=add&id=" + tcid + "&" + TestRun.TS_ORIGPAGE + "=<SUB page>\"><SUB sFTSTestSetAdd></a>";
      text = "<br>This <SUB " + itemName + "> is not in the <SUB sFTSTestSet>. (" + addHref + ")";
     
      // The test-set-only view is switched off once the page shows an item outside the set.
      if ( TestSetOptions.isTestSetViewActive(request) ) {
        TestSetOptions.disableTestSetView( request );
      }
    }
    
    request.mCurrent.put( "testSetOptions", text );
  }
  
  public void editTestResult( TestResult result ) {
    editTestResult( result, false );
  }
  
  public void editTestResult( TestResult result, boolean remove ) {
    for ( int i = 0; i < mTestResults.size(); i++ ) {
      TestResult r = (TestResult) mTestResults.elementAt(i);
      // Only the first result with the same test case id is replaced or removed; the lookup is
      // rebuilt afterwards even if nothing matched.
      if ( r.mTestCaseId == result.mTestCaseId ) {
        if ( remove )
          mTestResults.removeElementAt(i);
        else
          mTestResults.setElementAt(result, i);
        break;
      }
    }
    generateLookup();
  }
  
  public void deleteTestResult( int id ) {
    TestResult temp = new TestResult();
    temp.mTestCaseId = id;
    editTestResult( temp, true );
  }
  
  /**
   * Cache keyed by test case id. It is built lazily and rebuilt after every edit, but
   * addTestResult only updates it if it already exists.
   */
  private Hashtable resultLookup = null;
  public TestResult getTestResult( int id ) {
    if ( resultLookup == null )
      generateLookup();
    return (TestResult) resultLookup.get( new Integer( id ) );
  }
  
  public void generateLookup() {
    resultLookup = new Hashtable();
    for ( int i = 0; i < mTestResults.size(); i++ ) {
      TestResult r = (TestResult) mTestResults.elementAt(i);
      resultLookup.put( new Integer( r.mTestCaseId ), r );
    }
  }
  
  public Vector getTestResults() {
    return( mTestResults );
  }
  
  public int getPassCount() {
    int i=0;
    for (int j=0;j<mTestResults.size();j++) {
      // Only the status "Pass", in any case, counts; every other status counts only toward the
      // total.
      if ( "Pass".equalsIgnoreCase(((TestResult)(mTestResults.elementAt(j))).mStatus) ) {
        i++;
      }
    }
    return(i);
  }
  public int getTotalCount() {
    return(mTestResults.size());
  }

  public Vector getHistory() {
    return( mHistory );
  }
  public Hashtable getCustomFields() {
    return( mUserFields );
  }
  
  /**
   * The creation date and creator serve as the modified values; mLastModifiedDate is not used
   * here.
   */
  public Date getModified() {
    return( mCreateDate );
  }
  public String getModifiedBy() {
    return( mCreatedBy );
  }
  
  public String getDefaultField(Integer i) {
    if (ProjectList.TESTRUNNAME.equals(i)) return(mName);
    return(null);
  }
  
  public BugStruct autopopulateBug(BugStruct item) {
    // populate the fields for the bug
    Request r = new Request();
    if ( mFields == null ) {
      mFields = new Hashtable();
    }
    // The stored field table becomes the request's current values, so the LOADING marker is also
    // written into mFields.
    r.mCurrent = mFields;
    r.mCurrent.put("LOADING", "1");

    // populate all the custom fields
    try {
      item = EditTestRun.populateBugStruct(r, item);
    } catch ( Exception e ) {
      ExceptionHandler.handleException(e);
    }
    
    return(item);
  }
  
  public void populateFields(BugStruct item) {
    mFields = new Hashtable();
    populateFields( item, mFields );
  }
  
  /** fills a hashtable with the autopopulated fields */
  public static void populateFields(BugStruct item, Hashtable hashtable) {
    // set any autopopulated fields into the hashtable
    if ( item.mActualCompletionDate != null ) {
      hashtable.put("mActualCompletionDate", "" + item.mActualCompletionDate.getTime());
    }
    if ( item.mRequestedDueDate != null ) {
      hashtable.put("mRequestedDueDate", "" + item.mRequestedDueDate.getTime());
    }
    // Zero and empty values count as unset and are left out, so a real value of 0 can't be
    // autopopulated.
    if ( item.mActualHours != 0 ) {
      hashtable.put("mActualHours", "" + item.mActualHours);      
    }
    if ( item.mEstimatedHours != 0 ) {
      hashtable.put("mEstimatedHours", "" + item.mEstimatedHours);      
    }
    if ( item.mParent != 0 ) {
      hashtable.put("mParent", "" + item.mParent);
    }
    if ( item.mPercentComplete != 0 ) {
      hashtable.put("mPercentComplete", "" + item.mPercentComplete);
    }
    // strings
    if ( item.mArea.length() > 0 ) {
      hashtable.put("mArea", "" + item.mArea);
    }
    if ( item.mCurrentAssignedTo.length() > 0 ) {
      hashtable.put("mAssignedTo", "" + item.mCurrentAssignedTo);
    }
    if ( item.mCurrentStatus.length() > 0 ) {
      hashtable.put("mStatus", "" + item.mCurrentStatus);
    }
    if ( item.mEnvironment.length() > 0 ) {
      hashtable.put("mEnvironment", "" + item.mEnvironment);
    }
    if ( item.mNotifyList.length() > 0 ) {
      hashtable.put("mNotifyList", "" + item.mNotifyList);
    }
    if ( item.mPriority != 0 ) {
      hashtable.put("mPriority", "" + item.mPriority);
    }
    if ( item.mProject.length() > 0 ) {
      hashtable.put("mProject", "" + item.mProject);
    }
    if ( item.mSubject.length() > 0 ) {
      hashtable.put("mSubject", "" + item.mSubject);
    }
    if ( item.mVersion.length() > 0 ) {
      hashtable.put("mVersion", "" + item.mVersion);
    }
    // populate the bug based on the last element
    BugEntry entry = (BugEntry) item.mBugHistory.lastElement();
    if ( entry != null && entry.mUserFields != null ) {
      // populate all the custom fields
      Enumeration fieldKeys = entry.mUserFields.keys();
      Object key;
      while ( fieldKeys.hasMoreElements() ) {
        key = fieldKeys.nextElement();
        hashtable.put("field" + key, entry.mUserFields.get(key));
      }
    }
  }
  
  public String toString() {
    String s = "";
    if ( mName != null && mName.length() > 0 )
      s += mName + " ";
    s += getTestRunSummary();
    return( s );
  }
  
  public String getTestRunSummary() {
    ExpansionState struct = getCountStruct();
    
    // we need to move all the values into a table called TR_ and then do a substitution
    // on the results string from the config info
    Request r = new Request();
    r.mCurrent.put("CONTEXT", "" + mContextId);
    Enumeration keys = struct.entries.keys();
    Object key;
    while ( keys.hasMoreElements() ) {
      key = keys.nextElement();
      // Status counts are exposed as TR_<status> keys, e.g. TR_Pass, for substitution into the
      // summary string.
      r.mCurrent.put("TR_" + key, struct.entries.get(key));
    }
    // adding the total as well
    r.mCurrent.put("TRTotal", "" + getTotalCount());
    
    Hashtable table = ContextManager.getConfigInfo( mContextId ).getHashtable( ConfigInfo.STRINGS );
    
    return( " " + HttpHandler.getInstance().subst( "<SUB sFTSTestRunSummary>", r, table ) );
  }
  
  public String getAutoPopulationSummary(Request request) {
    if ( mFields == null )
      return("");
    
    String s = "<b><SUB sFTSAutoPopulationValues>:</b> ";
    String sep = "";
    Integer key;
    Object o;
    // go through the fields that have values
    for ( int i = 0; i < 29; i++ ) {
      key = new Integer(i);
      // don't put out unused fields
      if ( MainMenu.mFieldNameTable.get(key) == null ) {
        continue;
      }
      
      o = mFields.get(MainMenu.mFieldNameTable.get(key));

      // skip over assigned to if it is NOBODY
      if ( i == 6 && "-1".equals(o) ) {
        o = null;
      }
      if ( o != null ) {
        s += sep + MainMenu.mTitleTable.get(key) + " = [" + o + "]";
        if ( sep.length() == 0 )
          sep = ", ";
      }
    }
    
    
    Hashtable configTable = ContextManager.getConfigInfo(mContextId).getHashtable(ConfigInfo.FIELDS);
    Hashtable fieldTable = ContextManager.getBugManager(mContextId).getFieldTable();
    
    ModifyBug.getShortDateFormat((UserProfile)request.mLongTerm.get("userProfile"));
    Enumeration fieldKeys = configTable.elements();
    while ( fieldKeys.hasMoreElements() ) {
      // use the short name as the key name
      String sname = (String) fieldKeys.nextElement();
      // Every configured short name is expected to have a field in the bug manager's table; a
      // missing one throws on cf.mId.
      UserField cf = (UserField) fieldTable.get(sname);
      String fieldname = "field" + cf.mId;
      o = mFields.get(fieldname);
      if ( o != null ) {
        s += sep + cf.mName + " = [" + o + "]";
        if ( sep.length() == 0 )
          sep = ", ";
      }
    }

    return( s );
  }
  
  /** returns a struct containing the information about how many of each of the test results exist for the summary */
  public ExpansionState getCountStruct() {
    ExpansionState struct = new ExpansionState();
    
    // pre-fill the struct with all the name values from the results piece of config info
    ConfigInfo ci = ContextManager.getConfigInfo(mContextId);
    Hashtable table = ci.getHashtable("results");
    if ( table != null ) {
      Enumeration keys = table.keys();
      while ( keys.hasMoreElements() ) {
        Object key = keys.nextElement();
        // Configured statuses start at zero so they appear in the summary even with no results;
        // unconfigured statuses get counted as they occur.
        struct.entries.put(key, new Integer(0));
      }
    }
    
    Integer i;
    for ( int j = 0; j < mTestResults.size(); j++ ) {
      TestResult r = (TestResult) mTestResults.elementAt(j);
      if ( struct.entries.get(r.mStatus) == null )
        struct.entries.put(r.mStatus, new Integer(1));
      else {
        i = (Integer) struct.entries.get(r.mStatus);
        struct.entries.put(r.mStatus, new Integer(i.intValue()+1));
      }
    }
    return( struct );
  }
  
  public void update( Request ru, TestRun ot ) {
    mName = ot.mName;

    // The incoming run's creator and date act as this edit's modifier and time; creation values
    // are taken only the first time.
    mLastModifiedBy = ot.mCreatedBy;
    mLastModifiedDate = ot.mCreateDate;
    
    if ( mCreateDate == null ) {
      mCreateDate = ot.mCreateDate;
      mCreatedBy = ot.mCreatedBy;
    }
    mProject = ot.mProject;
    
    // add custom fields
    CustomField.updateCustomFields( ru, mUserFields, ot.mUserFields );
    
    // The whole incoming object is kept as a history entry.
    mHistory.addElement( ot );
  }
  
  public Object getCustomField( CustomField cf ) {
    if (mUserFields==null) return(null);
    return(mUserFields.get(new Integer(cf.mId)));
  }
  public Object getCustomField( int id ) {
    if (mUserFields==null) return(null);
    return(mUserFields.get(new Integer(id)));
  }
  public void setCustomField( CustomField cf, String value ) {
    BugStruct.setUserField(mUserFields, cf, value );
  }

  public String getType() {
    return "testrun";
  }
  
  public int getId() {
    return( mId );
  }
  
  public void clearChildren() {}
  public void detachChild( String type, String childId ) {}
  public void addChild( String childType, String childId ) {}
  public void setParentId(int id) {}
  /**
   * A test run is never part of the spec tree, so it has no parent and no children and the tree
   * mutators do nothing.
   */
  public int getParentId() {
    return -1;
  }
  public Project getProject() {
    return null;
  }  
  public Vector getChildIds( String childType ) {
    return null;
  }
  public void setId( long id ) {
    mId = (int)id;
  }
  public TestSpecObject getCopy() throws Exception {
    return (TestSpecObject)this.clone();
  }
  /**
   * The history, custom field and result containers are copied so that adding or removing in a
   * copy leaves the original alone; their elements are still shared. mTestSet, the exclusion list
   * and the result cache stay shared with the original.
   */
  public Object clone() throws CloneNotSupportedException {
    TestRun tr = (TestRun)super.clone();
    if ( mHistory != null ) {
      tr.mHistory = (Vector)mHistory.clone();
    }
    if ( mUserFields != null ) {
      tr.mUserFields = (Hashtable)mUserFields.clone();
    }
    if ( mTestResults != null ) {
      tr.mTestResults = (Vector)mTestResults.clone();
    }
    return tr;
  }
}
