/*
 * Serves an admin page for editing the priority list in ConfigInfo: it adds integer-keyed entries
 * and renders the current list, the dropdown and the chosen sort order.
 */
package com.other;

import java.util.Hashtable;

public class AdminTwo extends AbstractRequestAction
  implements Action
{
	/**
	 * Only PRIORITY has a label, so Category becomes <SUB sColumnPriority> for that category.
	 */
	public static Hashtable columnLabels = new Hashtable();
  static
  {
	  columnLabels.put(ConfigInfo.PRIORITY,"Priority");
  }

  public AdminTwo()
  {
  }

  public void process (Request req)
  {
	  // if non admin user hits this screen then return immediately
	  if (req.mLongTerm.get("ADMIN")==null)
	  {
		  req.mCurrent.put("page","com.other.error");
		  req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
		  return;
	  }

	  AdminMenu.buildBreadcrumbs(req);

	  String category = req.getAttribute("category");
	  req.mCurrent.put("Category","<SUB sColumn" + columnLabels.get(category) + ">");

	  // Every category other than PRIORITY stops here, after the breadcrumbs and label are set.
	  if( !category.equals(ConfigInfo.PRIORITY))
	  {
		  return;
	  }
	  ConfigInfo config = ContextManager.getConfigInfo(req);
	  Hashtable ht = config.getHashtable(category);

	  // The inherited list action runs on the same hashtable before the add handling below.
	  processListAction(req,ht,category);

	  try
	  {
		  String action = req.getAttribute("action");
		  String key = req.getAttribute("key");
		  String value = sanitizeName(req.getAttribute("value"));

		  if ("add".equals(action) && req.mCurrent.get("add")!=null)
		  {
			  // The key is trimmed and must parse as an int, e.g. " 7 " is stored as "7" while
			  // "7a" gives the integer error; the string, not the parsed number, becomes the
			  // stored key.
			  key = key.trim();

			  if (key.length() > 0)
			  {
				  try
				  {
					  Integer.parseInt(key);
					  ht.put(key,value);
					  config.updateHashtable(category,ht);
				  }
				  catch(NumberFormatException ne)
				  {
					  req.mCurrent.put("errorMessage", "<b>Error: ID must be an integer</b>");
				  }
			  }
			  else
			  {
				  req.mCurrent.put("errorMessage", "<b>Error: ID cannot be blank</b>");
			  }
		  }
	  }
	  catch(Exception e)
	  {
		  ExceptionHandler.handleException(e);
	  }

	  String existing = renderListHtml(ht,category,null,null,true,null);
	  DropdownHashtable dht = (DropdownHashtable)ht;

	  req.mCurrent.put("existing",existing.toString());
	  req.mCurrent.put("menu", dht.getDropdown(""));
	  // The chosen sort radio is marked by building its key from the sort order, e.g. an order of
	  // 2 sets sort2checked.
	  req.mCurrent.put("sort" + dht.getSortOrder() + "checked", " checked");
  }
}
