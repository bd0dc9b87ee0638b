/*
 * Lets an administrator edit the entry filter of a workflow and the three flags that choose which
 * kinds of change it applies to. Without a submitted save button it fills the form values and
 * dropdowns from the stored filter. With one, it rebuilds the filter and flags from the request,
 * stores the workflow and forwards to the workflow edit page.
 */
package com.other;

public class AdminWorkflowDef implements Action {
   public void process(Request pRequest) {

      if (pRequest.mLongTerm.get("ADMIN") == null) {
         pRequest.mCurrent.put("page", "com.other.error");
         pRequest.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
         return;
      }

      AdminMenu.buildBreadcrumbs(pRequest);

      BugManager manager = ContextManager.getBugManager(pRequest);
      String wfName = pRequest.getAttribute("wfName");
      WorkflowStruct wfStruct = manager.getWorkflow(wfName);

      // A wfName that matches no workflow ends on the error page, naming the requested workflow.
      if (wfStruct == null) {
         pRequest.mCurrent.put("page", "com.other.error");
         pRequest.mCurrent.put("errorMessage", "No such workflow : " +  wfName);
         return;
      }

      if (pRequest.mCurrent.get("topSaveDef") == null &&
          pRequest.mCurrent.get("bottomSaveDef") == null) { // draw form.
         // A missing filter is replaced by a fresh one so the form setup has values to read. This
         // branch never passes it to storeWf.
         if (wfStruct.wfDef == null){
            wfStruct.wfDef = new WorkflowFilterStruct(manager.mContextId, false);
         }
         if (wfStruct.wfNormalChange) {
            pRequest.mCurrent.put("wfNormalChangeCHECKED", "CHECKED");
         }
         if (wfStruct.wfNewEntry) {
            pRequest.mCurrent.put("wfNewEntryCHECKED", "CHECKED");
         }
         if (wfStruct.wfCloneEntry) {
            pRequest.mCurrent.put("wfCloneEntryCHECKED", "CHECKED");
         }
         UserProfile userProfile = (UserProfile)pRequest.mLongTerm.get("userProfile");

         String dateFormat = ModifyBug.getDateFormatInput(userProfile).toPattern();
         pRequest.mCurrent.put("calendarDateFormat", dateFormat);
         WorkflowFilterStruct.setupFilterValues(pRequest, wfStruct.wfDef, userProfile);
         WorkflowFilterStruct.setupFilterDropdowns(pRequest, wfStruct.wfDef, userProfile, true);
      }
      else {
         // The filter is rebuilt entirely from the submitted fields and replaces the previous one.
         wfStruct.wfDef = WorkflowFilterStruct.populateWorkflowFilterStruct(pRequest, false);
         
         // A checkbox that is not ticked is absent from the request, so its flag becomes false.
         if (pRequest.mCurrent.get("wfNormalChange") != null) 
            wfStruct.wfNormalChange = true;
         else
            wfStruct.wfNormalChange = false;

         if (pRequest.mCurrent.get("wfNewEntry") != null) 
            wfStruct.wfNewEntry = true;
         else
            wfStruct.wfNewEntry = false;

         if (pRequest.mCurrent.get("wfCloneEntry") != null) 
            wfStruct.wfCloneEntry = true;
         else
            wfStruct.wfCloneEntry = false;

         // A storage failure is only reported, and the request still forwards to the edit page.
         try {
            manager.storeWf(wfStruct);
         }
         catch (Exception ex) {
            ExceptionHandler.handleException(ex);
         }

         pRequest.mCurrent.put("page", "com.other.AdminWorkflow");
         pRequest.mCurrent.put("key", wfStruct.wfName);
         pRequest.mCurrent.put("action", "edit");
         HttpHandler.getInstance().processChain(pRequest);
      } // save the data
   }
}
