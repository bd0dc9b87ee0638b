/*
 * Tracks which nodes of a project, module and test-case tree are open, and renders the HTML for a
 * toggled node together with the part of its subtree that should be visible. The open ids are kept
 * in a Hashtable in the request's long-term map under a key chosen by the caller. Its keys are ids
 * as strings and its values are empty strings, so only whether a key is present matters. process
 * and handleExpandCollapse read that table and pass the id and function to toggleObject, which
 * finds out what kind of object the id names and dispatches to the matching toggle method. The
 * toggle methods recurse downward, adding, removing or rendering each node and concatenating the
 * HTML they return, and the caller then writes the table back.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Enumeration;
import java.util.Hashtable;

public class Expander implements Action
{
	/**
	 * "expand" and "collapse" act on a single node unless expandAll is passed. "expandAll" and
	 * "collapseAll" are mapped onto these two with expandAll set to true.
	 */
	public static final String EXPAND = "expand";
	public static final String EXPANDALL = "expandAll";
	public static final String COLLAPSE = "collapse";
	public static final String COLLAPSEALL = "collapseAll";
	/**
	 * The four html values make the toggle methods render without adding or removing entries.
	 * getHtmlFunction chooses one of them from the target page, and isHtmlFunction recognises
	 * them.
	 */
	public static final String HTML = "html";
	public static final String HTML_COPY_MODULES = "html_copy_mod";
	public static final String HTML_COPY_TESTCASES = "html_copy_tc";
	public static final String HTML_CHANGE_DATES = "html_change_dates";
	/**
	 * Long-term key under which process keeps the expanded-id table for the project list page.
	 */
	public static final String PROJECT_LIST = "PROJECT_LIST";
	public static final String COPY_FROM = "TS_COPY_FROM";
	
	/**
	 * Applies the toggle to the table stored under PROJECT_LIST, saves the table and forwards the
	 * same request to ProjectList. The HTML returned by toggleObject is discarded here; only the
	 * change to the table matters. A null function makes the first equals call throw, so it ends
	 * up in the catch.
	 */
	public void process(Request request)
	{
		try {
			String id = (String) (request.mCurrent.get("id"));
			String function = (String) request.mCurrent.get("function");
			
			// getExpanded may return a new table that is not yet stored, so the setExpanded call
			// after the toggle is what persists a first expansion.
			Hashtable expanded = getExpanded(request, PROJECT_LIST);

			if (function.equals(COLLAPSEALL))
			{
				// Mapped to COLLAPSE with expandAll true, so the node and every descendant it
				// reaches are removed from the table.
				toggleObject(expanded, id, COLLAPSE, true, request);
			}
			else if (function.equals(EXPANDALL))
			{
				toggleObject(expanded, id, EXPAND, true, request);
			}
			else
			{
				// Any other value, html ones included, is passed through unchanged with expandAll
				// false.
				toggleObject(expanded, id, function, false, request);
			}

			setExpanded(request, PROJECT_LIST, expanded);
			// The page is overwritten only after toggling, so getHtmlFunction, reached through
			// toggleProject, still sees the page the request arrived with.
			request.mCurrent.put("page", "selroria.fts.ProjectList");
			HttpHandler.getInstance().processChain(request);
		} 
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			request.mCurrent.put("errorMessage", "Unexpected Error");
			request.mCurrent.put("page", "Invalid id or function");
		}
	}
	
	/**
	 * Performs the same toggle as process, but against a key given by the caller and without
	 * forwarding, so another page can keep its own tree state. Does nothing when id or function is
	 * missing.
	 */
	public static void handleExpandCollapse(Request request, String key) 
										throws Exception
	{	
		String id = (String) request.mCurrent.get("id");
		String function = (String) request.mCurrent.get("function");

		if (id != null && function != null)
		{
			Hashtable expanded = getExpanded(request, key);
	
			if (function.equals(COLLAPSEALL))
			{
				toggleObject(expanded, id, COLLAPSE, true, request);
			}
			else if (function.equals(EXPANDALL))
			{
				toggleObject(expanded, id, EXPAND, true, request);
			}
			else
			{
				toggleObject(expanded, id, function, false, request);
			}	
			
			setExpanded(request, key, expanded);
		}
	
	}
	
	/*  ***** HELPER FUNCTIONS ***** */
	public static Hashtable getExpanded(Request request, String key)
	{
		// A missing key yields an empty table, which is not stored until setExpanded is called.
		Hashtable expanded = (Hashtable) request.mLongTerm.get(key);
		if (expanded == null)
			expanded = new Hashtable();
		
		return expanded;
	}
	

	public static void setExpanded(Request request, String key, Hashtable expanded)
	{
		// Passing null clears the stored state for this key.
		if (expanded != null)
			request.mLongTerm.put(key,expanded);
		else
			request.mLongTerm.remove(key);
	}
	
	
	/**
	 * Returns "ERROR" when id is not an integer and "" when no object has that id. Projects are
	 * checked before modules, and modules before test cases, so a number that exists in more than
	 * one kind resolves to the earlier kind. Modules and test cases are passed level -1, so their
	 * depth is computed from their parents.
	 */
	public static String toggleObject(Hashtable expanded, String id, 
			String function, boolean expandAll,
			Request request)
	{
		int object_id = -1;

		try 
		{
			object_id = (new Integer(id)).intValue();    
		}
		catch(Exception ex) 
		{
			ExceptionHandler.handleException(ex);
			return "ERROR";
		}
		
		// What kind of object is id?
		if (TestCaseManager.getInstance(request).getProject(object_id) != null )
		{
			return toggleProject(expanded,
					  TestCaseManager.getInstance(request).getProject(object_id), 
					  function, expandAll, request);
		}
		else if (TestCaseManager.getInstance(request).getModule(object_id) != null )
		{
			return toggleModule(expanded, id, function, expandAll, -1, request);
		}
		
		else if (TestCaseManager.getInstance(request).getTestCase(object_id) != null )
		{
			return toggleTestCase(expanded, id, function, expandAll, -1, request);
		}
		
		return "";
	}
	
	/**
	 * COLLAPSE removes the project id and yields no HTML. A plain EXPAND (expandAll false) marks
	 * the project open and then switches to the page's HTML function with expandAll true. The
	 * project row and its module rows are then rendered, but deeper nodes appear only if they were
	 * already open. Example: expanding project 5 adds "5" and renders the project with "html".
	 * Because "5" is now present, the early return is passed, and each module is rendered at level
	 * 1.
	 */
	public static String toggleProject(Hashtable expanded, Project project, 
				String function, boolean expandAll, Request request) 
	{
		Project my_project = project;
		String htmlString = "";
		
		if (my_project == null) 
		{
			return "";
		}		
		
		if (function.equals(COLLAPSE)) 
		{
			expanded.remove(my_project.mId + "");
		} 
		
		else 
		{
			if (function.equals(EXPAND)) 
			{
				expanded.put(my_project.mId + "", "");
				if (!expandAll) // If we just expand this node and not all child nodes too, we show no subtree
				{ 
					function = getHtmlFunction(request);
					expandAll = true;
				}
			}
			
			htmlString = ProjectList.getHtmlForProject(request, my_project, 
								function, expanded.get(my_project.mId + "") != null); 
		}
		
		// In render mode, a closed project shows only its own row.
		if ((isHtmlFunction(function)) && 
		    	(expanded.get(my_project.mId + "")) == null) 
		{
			return htmlString;
		}
		
		// Show full hierarchy when toggling to HTML
		if (expandAll && project != null && project.getModules() != null) 
		{
			for (Enumeration modules = project.getModules().elements();
							modules.hasMoreElements();) 
			{
				String moduleid = (String) modules.nextElement();
				htmlString += toggleModule(expanded, moduleid, function, expandAll, 1, request);
			}
		}
		return htmlString;
	}


	/**
	 * Returns "" for a non-numeric or unknown id. Unlike toggleProject, a plain EXPAND keeps its
	 * function and does not switch to HTML, so only this node's entry and row change.
	 */
	public static String toggleModule(Hashtable expanded, String id, 
			String function, boolean expandAll, int level, Request request) 
	{
		String htmlString = "";
		Module my_module = null;

		try 
		{
			my_module = TestCaseManager.getInstance(request).getModule((new Integer(id)).intValue());
		} 
		catch (Exception ex) 
		{
			ExceptionHandler.handleException(ex);
			return "";
		}
		
		if (my_module == null) 
		{
			return "";
		}
		
		// The walk follows mProjectId through getModule. A module whose mProjectId names no module
		// is at level 1, a module nested in such a module is at level 2, and so on.
		if (level == -1)  // Top-level modules have level 1, each parent module adds one
		{
			int my_level = 1;
			Module parent = TestCaseManager.getInstance(request).getModule(my_module.mProjectId);
						
			while (parent != null) 
			{
				parent = TestCaseManager.getInstance(request).getModule(parent.mProjectId);
				my_level++;
			}
			level = my_level;
		}

		if (function.equals(COLLAPSE)) 
		{
			expanded.remove(my_module.mId + "");
		} 
		else 
		{
			if (function.equals(EXPAND)) 
			{
				expanded.put(my_module.mId + "", "");
			}
			htmlString = ProjectList.getHtmlForModule(request, my_module, 
								function, level, 
								expanded.get(my_module.mId + "") != null);
		}

		// In render mode, a closed module shows only its own row.
		if ((isHtmlFunction(function)) && 
				(expanded.get(my_module.mId + "")) == null) 
		{
			return htmlString;
		}
			
		// Child test cases are emitted before child modules, both one level deeper than this
		// module.
		if (expandAll) 
		{
			Enumeration testcases = my_module.mSubTestCases.elements();
			while (testcases.hasMoreElements()) 
			{
				String testcaseid = (String) testcases.nextElement();
				// A child is skipped only when rendering HTML and this module's id string is not
				// in the table.
				if ((!isHtmlFunction(function)) || 
						(expanded.get(id)) != null) 
				{
					htmlString += toggleTestCase(expanded, testcaseid, function, expandAll, 1+level, request);
				}
			}
			
			Enumeration modules = my_module.mModules.elements();
			while (modules.hasMoreElements()) 
			{
				String moduleid = (String) modules.nextElement();
				if ((!function.equals ("html")) || 
						(expanded.get(id)) != null) 
				{
					htmlString += toggleModule(expanded, moduleid, function, expandAll, 1+level, request);
				}
			}
		} 
		return htmlString;
	}


	/**
	 * A failure to parse the id, or an unknown test case, is logged and yields "".
	 */
	public static String toggleTestCase(Hashtable expanded, String id, 
			String function, boolean expandAll, int level, Request request) 
	{
		String htmlString = "";
		TestCase my_tc = null;
		
		try 
		{
			my_tc = TestCaseManager.getInstance(request).
							getTestCase((new Integer(id)).intValue());
		
			if (my_tc == null)
				throw new Exception("TestCase " + id + " could not be loaded?");
		} 
		catch (Exception ex) 
		{
			ExceptionHandler.handleException(ex);
			return "";
		}
		
		if (level == -1)  // Testcase levels start at 2 for parent module 
						 //  which starts at 1 for parent project
		{
			// Example: a test case that is not a test step gets level 2. A step whose parent is a
			// plain test case gets 3, and each further step ancestor adds one.
			int my_level = 2;
			TestCase my_current = my_tc;
			
			while (my_current.isTestStep())
			{
				my_current = TestCaseManager.getInstance(request).
									getTestCase(my_current.mParentId);
				my_level++;
			}
			level = my_level;
		}

		if (function.equals(COLLAPSE)) 
		{
			expanded.remove(my_tc.mId + "");
		} 
		
		else 
		{
			if (function.equals(EXPAND)) 
			{
				expanded.put(my_tc.mId + "", "");
			}
			
			htmlString = ProjectList.getHtmlForTestCase(request, my_tc, 
					function, level, 
					expanded.get(my_tc.mId + "") != null);
		}

		if ((isHtmlFunction(function)) && 
				(expanded.get(my_tc.mId + "")) == null) 
		{
			return htmlString;
		}
			
		// Only sub test cases are recursed here; test cases have no module children.
		if (expandAll) 
		{
			Enumeration testcases = my_tc.mSubTestCases.elements();
			while (testcases.hasMoreElements()) 
			{
				String testcaseid = (String) testcases.nextElement();
				if ((!function.equals("html")) || 
						(expanded.get(id)) != null) 
				{
					htmlString += toggleTestCase(expanded, testcaseid, function, 
													expandAll, 1+level, request);
				}
			}
		}
		
		return htmlString;
	}
	
	/**
	 * Picks the render mode from the current page. The copy destination page gives copy-modules,
	 * or copy-testcases when the copyType attribute is "testcase". The change-dates admin page
	 * gives its own mode. Any other page, or no page, gives HTML. On the copy page the copyType
	 * attribute must be present.
	 */
	public static String getHtmlFunction(Request request)
	{
		String htmlFunction;
		String targetPage = (String) request.mCurrent.get("page");

		if (targetPage != null 
				&& targetPage.equals("selroria.fts.CopyDestination"))
		{
			htmlFunction = HTML_COPY_MODULES;
			if (request.getAttribute("copyType").equals("testcase"))
			{
				htmlFunction = HTML_COPY_TESTCASES;
			}
		}

		else if (targetPage != null
				 && targetPage.equals("selroria.fts.TSAdminChangeDates"))
		{
			htmlFunction = HTML_CHANGE_DATES;
		}
		else
		{
			htmlFunction = HTML;
		}


		return htmlFunction;
	}
	
	/**
	 * True only for the four render values. Null gives false because the constant is the receiver
	 * of equals.
	 */
	public static boolean isHtmlFunction(String function)
	{
		boolean isIt = false;
		
		if (HTML.equals(function))
		{
			isIt = true;
		}
		else if (HTML_COPY_MODULES.equals(function))
		{
			isIt = true;
		}
		else if (HTML_COPY_TESTCASES.equals(function))
		{
			isIt = true;
		}
		else if (HTML_CHANGE_DATES.equals(function))
		{
			isIt = true;
		}


		return isIt;
	}
}
