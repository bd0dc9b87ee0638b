/*
 * Admin-only action that checks the parent and child field ids given in the request and puts their
 * display titles into it; the static helper is shared with the import page.
 */
package com.other;

public class FieldHierarchyExport implements Action {
  public FieldHierarchyExport()
  {}

  public void process(Request request) {
    if(request.mLongTerm.get("ADMIN") == null)
    {
      request.mCurrent.put("page","com.other.error");
      request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
          
      return;
    }

    FieldHierarchyExport.putFieldNames(request);
  }
  
  /**
   * Ids below 100 take their titles from the built-in title table, and higher ids take the name of
   * custom field id minus 100; a bad number throws out of this method uncaught.
   */
  public static void putFieldNames(Request request)
  {
    Integer parentInt;
    Integer childInt;
    
    childInt = new Integer((String)request.mCurrent.get("child"));
    parentInt = new Integer((String)request.mCurrent.get("parent"));

    // Cannot edit with the same child as parent
    if(childInt.equals(parentInt))
    {
      request.mCurrent.put("page","com.other.error");
      request.mCurrent.put("errorMessage","Cannot select parent and child " + 
                           "with the same fields.  Press back and select " +
                           "new values.");
      return;
    }

    ConfigInfo ci = ContextManager.getConfigInfo(request);
    BugManager bm = ContextManager.getBugManager(request);
        
    // Get easy to read parent name    
    String parentFieldName = "", parentTitle = "";
    if(parentInt.intValue() < 100)
      parentTitle = (String)MainMenu.mTitleTable.get(parentInt);
    else
    {
      UserField uf = bm.getField(parentInt.intValue() - 100);
      parentTitle = uf.mName; 
    }

    request.mCurrent.put("parentName",parentTitle);
        
    // Get easy to read child name
    String childFieldName = "", childTitle = "";
    if(childInt.intValue() < 100) {
      childTitle = (String)MainMenu.mTitleTable.get(childInt);
    }
    else 
    {
      UserField uf = bm.getField(childInt.intValue() - 100);

      childTitle = uf.mName;
    }

    request.mCurrent.put("childName",childTitle);
  }
}
