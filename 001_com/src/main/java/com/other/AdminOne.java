/*
 * Lists and adds entries of one simple category table (project, area, status or environment) named
 * by the request's category. The shared list handling from AbstractRequestAction runs first, then
 * a possible add, then the list, dropdown and sort-order marker are rendered from the same table,
 * so an entry added in this request already appears.
 */
package com.other;

import java.util.Hashtable;

public class AdminOne extends AbstractRequestAction implements Action {

    /**
     * Maps a category constant to the suffix of its sColumn translation key, e.g. the STATUS
     * constant gives "<SUB sColumnStatus>" as the Category label.
     */
    public static Hashtable columnLabels = new Hashtable();
    static {
    	columnLabels.put(ConfigInfo.PROJECT,    "Project");
    	columnLabels.put(ConfigInfo.AREA,    	"Area");
    	columnLabels.put(ConfigInfo.STATUS,    	"Status");
    	columnLabels.put(ConfigInfo.ENV,        "Environment");
    }

    public void process(Request request) {
        if (request.mLongTerm.get("ADMIN") == null) {
            request.mCurrent.put("page", "com.other.error");
            request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        AdminMenu.buildBreadcrumbs(request);

        String category = request.getAttribute("category");
        
        request.mCurrent.put("Category", "<SUB sColumn" + (String) columnLabels.get(category) + ">");

        // Categories outside these four get only the breadcrumbs and the Category label.
        if (category.equals(ConfigInfo.PROJECT) ||
            category.equals(ConfigInfo.ENV) ||
            category.equals(ConfigInfo.AREA) ||
    	    category.equals(ConfigInfo.STATUS)) {

    	    ConfigInfo config = ContextManager.getConfigInfo(request);	
            Hashtable table = config.getHashtable(category);

            processListAction(request, table, category);

            try {
                String action = request.getAttribute("action");
                String key = sanitizeName(request.getAttribute("key"));
                
                // Add Entry
                if ("add".equals(action) && request.mCurrent.get("add") != null) {

                    // Entries are stored with the trimmed name as both key and value; a name that
                    // trims to empty is refused with an error and nothing is saved.
                    key = key.trim();
                    if (key.length() > 0) {
                        table.put(key, key);
                        config.updateHashtable(category, table);
                    } else {
                        request.mCurrent.put("errorMessage", "<b>Error: Entry cannot be blank</b>");
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            // list of the existing entries
            String existing = renderListHtml(table, category);
            request.mCurrent.put("existing", existing.toString());

            if (category.equals("status")) {
                request.mCurrent.put("notes", "<SUB sStatusNotes>");
            }
            
            if (category.equals("project")) {
                request.mCurrent.put("notes", "<SUB sProjectNotes>");
            }
                        
    		// drop down menu support
    		DropdownHashtable ht = (DropdownHashtable) table;
    		request.mCurrent.put("menu", ht.getDropdown(""));
    		
    		// update sortorder radio-button
    		int sortorder=ht.getSortOrder();
    		
    		// The table's sort order picks the marked radio button, e.g. order 2 sets sort2checked
    		// to " checked".
    		request.mCurrent.put("sort"+sortorder+"checked"," checked");
        }
    }
}
