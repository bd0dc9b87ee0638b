/*
 * Admin-only action that, like the export page, checks the parent and child ids and puts their
 * titles into the request.
 */
package com.other;

public class FieldHierarchyImport implements Action {
  public FieldHierarchyImport()
  {
  }

  public void process(Request request) {
    if(request.mLongTerm.get("ADMIN") == null)
    {
      request.mCurrent.put("page","com.other.error");
      request.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
          
      return;
    }
    
    FieldHierarchyExport.putFieldNames(request);
  }
}
