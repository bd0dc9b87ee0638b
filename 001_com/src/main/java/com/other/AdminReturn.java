/*
 * Runs the admin page for return messages. Sessions without the ADMIN entry get the error page.
 * For everyone else, processListAction runs first, then the "add" or "edit" branch, then the page
 * values are filled in. The add branch stores or overwrites a ReturnMessage through BugManager and
 * writes its key into the RETURN_MESSAGES hashtable. The edit branch copies an existing message
 * into form fields. That same hashtable feeds processListAction, the "existing" listing and the
 * dropdown menu.
 */
package com.other;

import java.io.File;
import java.util.Hashtable;

public class AdminReturn extends AbstractRequestAction implements Action{

    public void process( Request request ) {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }
        AdminMenu.buildBreadcrumbs(request);

        ConfigInfo configInfo = ContextManager.getConfigInfo(request);
        BugManager bugManager = ContextManager.getBugManager(request);
        String type = ConfigInfo.RETURN_MESSAGES;
        Hashtable ht = configInfo.getHashtable( type);

        ReturnMessage currentMessage = null;
        String action = request.getAttribute("action");


        // processListAction gets the same hashtable and type that the add branch updates and that
        // the listing at the end renders.
        processListAction(request, ht, type);

        try {
            // Adding needs both the action attribute "add" and an "add" entry in the current
            // values. An action of "add" alone matches neither branch and changes nothing.
            if ("add".equals(action) && (request.mCurrent.get("add") != null)) {
                //create a new item
                currentMessage = bugManager.getReturnMessage(request.getAttribute("key"));
                if (currentMessage == null){
                    currentMessage = new ReturnMessage();
                }
                if (currentMessage != null){
                    currentMessage.mName = request.getAttribute("key");
                    currentMessage.mSubject = request.getAttribute("subject");
                    currentMessage.mMessage = request.getAttribute("message");
                    // The checkbox becomes true when any value is present under addSecurityString,
                    // and false when it is absent.
                    currentMessage.mAddSecurityString = request.mCurrent.get("addSecurityString") != null;
                    currentMessage.mHtmlTemplate = request.getAttribute("htmltemplate");

                    bugManager.storeRet(currentMessage);
                    bugManager.addReturnMessage(currentMessage);
                    // The key is stored as both key and value, and the hashtable is written back
                    // so the listing built below already includes the new entry.
                    ht.put(currentMessage.mName, currentMessage.mName);
                    configInfo.updateHashtable( ConfigInfo.RETURN_MESSAGES, ht);
                }
                // Reset so the template options built after this block have nothing preselected
                // after an add.
                currentMessage = null;
            } else if ("edit".equals(action)) {
                // Edit reads the key from mCurrent rather than getAttribute. For an unknown key
                // none of the orig fields are set.
                currentMessage = bugManager.getReturnMessage((String) request.mCurrent.get("key"));
                if (currentMessage != null){
                    request.mCurrent.put("origKey", currentMessage.mName);
                    request.mCurrent.put("origMessage", "<FBTNOSUB>" + currentMessage.mMessage + "</FBTNOSUB>");
                    request.mCurrent.put("origSubject", "<FBTNOSUB>" + currentMessage.mSubject + "</FBTNOSUB>");
                    if (currentMessage.mAddSecurityString){
                        request.mCurrent.put("addSecurityStringChecked", "CHECKED");
                    }
                }
            }
        } catch (Exception e) {
            // Failures in add or edit are only reported, and the listing and menu below are still
            // built.
            ExceptionHandler.handleException(e);
        }
        // Only after a successful edit is currentMessage non-null, so only then is its stored
        // template preselected.
        request.mCurrent.put("templateoptions", getTemplateOptions(currentMessage));

        // The cast requires the RETURN_MESSAGES hashtable to be a DropdownHashtable, and a
        // ClassCastException here is outside the try block.
        DropdownHashtable dhash = (DropdownHashtable)ht;
        String existing = renderListHtml(ht, type, "com.other.AdminReturn&action=edit", "<SUB sEditReturnMessage>");
        request.mCurrent.put("existing", existing);
        request.mCurrent.put("menu", dhash.getDropdown( ""));
        int sortOrder = dhash.getSortOrder();
        // The sort order number is part of the key. For example, order 2 sets "sort2checked" so
        // the matching radio button renders checked.
        request.mCurrent.put("sort" + sortOrder + "checked", "checked");
    }

    /*
    *  Get listing of available templates
    */
    public static String getTemplateOptions(ReturnMessage returnMessage){
        String selectedItem = null;
        if(returnMessage!=null){
            selectedItem = returnMessage.mHtmlTemplate;
        }

        // A relative path, resolved against the working directory of the process.
        String rmTmplDir = "rmTemplates/";
        StringBuffer options = new StringBuffer();
        try{

            // File.list returns the names of all entries, subdirectories included, in no
            // guaranteed order.
            String[] templateFiles = new File(rmTmplDir).list();

            if(templateFiles==null){	//error reading template files, or dir does not exist -- return empty selection list.
                return "";
            }

            for(int i=0; i<templateFiles.length; i++){
                String tmp;
                String selected = "";
                // This is an exact, case-sensitive match. With no message, selectedItem is null,
                // equals returns false, and nothing is selected.
                if(templateFiles[i].equals(selectedItem)){
                    selected = " SELECTED";
                }
                // Options have no closing tag. Files a.html and b.html with b.html selected give
                // "<OPTION >a.html<OPTION  SELECTED>b.html".
                tmp = "<OPTION "+selected+">"+templateFiles[i];
                options.append(tmp);
            }

        } catch (Exception e) {
            // After an exception the options appended so far are still returned.
            ExceptionHandler.handleException(e);
        }


        return options.toString();
    }

}
