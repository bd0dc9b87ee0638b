/*
 * Lets a user with access give a chosen tree a new "date entered", then redraws the tree view. The
 * user's input date pattern is published first. Only when the changeDates parameter holds an id
 * does the method parse the new date and hand it to TestCaseManager.changeDateEntered through the
 * TS_NEW_DATE attribute. Every path that does not return early then applies any expand/collapse
 * request and rebuilds the project list.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles changing dates entered by selecting a tree.
 */
public class TSAdminChangeDates implements Action {
	/**
	 * The value of this parameter is the numeric id of the tree to change, and its presence alone
	 * triggers the update.
	 */
	public static final String CHANGE_DATES_PARAM = "changeDates";
	/**
	 * The parsed date reaches changeDateEntered through this request attribute rather than as an
	 * argument, so it must be set before that call.
	 */
	public static final String NEW_DATE_ATTRIBUTE = "TS_NEW_DATE";

	public void process(Request request) {
		if (TestCaseManager.checkNoAccess(request, true))
			return;
		
		UserProfile userProfile= ContextManager.getBugManager(request)
			.getUserProfile(request.getAttribute("login"));
		SimpleDateFormat datef= ModifyBug.getDateFormatInput(userProfile);
		String datePattern= datef.toPattern();
		// The pattern is stored before any branch, so the calendar gets it even when no change is
		// submitted.
		request.mCurrent.put("calendarDateFormat", datePattern);
		
		if (request.mCurrent.get(CHANGE_DATES_PARAM)!=null) {
			// parse new date
			Date newDate= null;
			try {
				// If parsing fails, the method returns before the tree is rebuilt, and the page
				// shows only the error message.
				newDate= SubmitBug.getDate(request, "newDateEntered", "New Date Entered", userProfile, "");
			} catch (Exception e) {
				request.mCurrent.put("errorMessage",
						"<b>Error: The date you entered was invalid.  "
						+ "Please correct it and try again.");
				return;
			}
			// parse id
			int id= Integer.parseInt((String)request.mCurrent.get(CHANGE_DATES_PARAM));
			try {
				// update
				request.mCurrent.put(NEW_DATE_ATTRIBUTE, newDate);
				TestCaseManager.getInstance(request).changeDateEntered(request, id);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				request.mCurrent.put("errorMessage",
						"Error: Change Date Entered operation failed."
						+ "  See Exception Log for details.");
				request.mCurrent.put("page",
						"com.other.error");
				return;
			}
			// The parameter is removed once the change succeeds, so it is no longer in the request
			// when the list is built below.
			request.mCurrent.remove(CHANGE_DATES_PARAM);
			request.mCurrent.put("errorMessage",
					"<b>Date Entered changed for tree.  "
					+ "Choose another tree below if desired:</b><br><br>");
		}
		try {
			// Any exception here switches to the error page and skips building the project list.
			Expander.handleExpandCollapse(request, "html_change_dates");
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			request.mCurrent.put("errorMessage",
					"Error: Invalid id or function.  See Exception Log for details.");
			request.mCurrent.put("page",
					"com.other.error");
			return;
		}
		ProjectList.generateProjectList(request, Expander.getExpanded(request, "html_change_dates"),
				Expander.getHtmlFunction(request), "");
	}
}
