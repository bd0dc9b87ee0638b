package com.other;

import java.util.Vector;

/**
 * Applies a filter to the session's bug set and shows the bug list (as MainMenu does).
 * The filter is a saved one ("fs" = filter id), or the criteria of the request on top of
 * the current filter ("useCurrent", the links of the summary tables), or else a new filter
 * from the criteria of the request (saved when it has a name, "mFilterName").
 */
public class FilterBugs extends MainMenu
{
	public void process(Request request)
	{
		SetDefinition set = MainMenu.getSetDefinition(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		FilterStruct fs = null;

		String fsId = request.getAttribute("fs");
		if (fsId != null && fsId.length() > 0)
		{
			// a saved filter
			try
			{
				// A non-numeric id only adds a message; fs stays null and the set is unchanged.
				FilterStruct saved = bugManager.getFilter(Long.parseLong(fsId.trim()));
				if (saved != null)
				{
					// A copy, so the changes below do not alter the stored filter object.
					fs = (FilterStruct) saved.clone();
					// Saved filters start with closed bugs hidden; showsClosedBugs below may
					// reverse this.
					fs.mHideClosed = true;
				}
			}
			catch (NumberFormatException e)
			{
				ExceptionHandler.addMessage("Could not select filter: [" + fsId + "]");
			}
			catch (CloneNotSupportedException e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		else if (request.mCurrent.get("useCurrent") != null && set.mFilterStruct != null)
		{
			// the request's criteria on a copy of the current filter
			try
			{
				fs = (FilterStruct) set.mFilterStruct.clone();
				// The copy no longer carries the saved filter's id.
				fs.mFilterId = -1;
				FilterStruct.populateFilterStruct(fs, request);
			}
			catch (CloneNotSupportedException e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		else
		{
			// a new filter from the request's criteria
			fs = FilterStruct.populateFilterStruct(request);
			// a named filter is saved, in place of its owner's filter of that name
			if (fs.mFilterName != null && fs.mFilterName.length() > 0)
			{
				try
				{
					// System filters are looked up under FilterStruct.SYSTEM; reusing the old id
					// overwrites it instead of adding a second filter of that name.
					FilterStruct old = bugManager.getFilter(fs.mSystemFilter ? FilterStruct.SYSTEM : fs.mFilterOwner, fs.mFilterName);
					if (old != null)
						fs.mFilterId = old.mFilterId;
					bugManager.storeFlt(fs);
					// If storing fails, the filter is not added to the list but is still applied
					// below.
					bugManager.addFilter(fs);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleException(e);
				}
			}
		}

		if (fs != null)
		{
			// Done after all three sources, so a closed status always overrides mHideClosed.
			if (showsClosedBugs(fs, request))
			{
				fs.mHideClosed = false;
			}
			if (fs.mUseSorting)
			{
				// Without mUseSorting the set keeps its previous comparer.
				set.mBugComparer = fs.getBugComparer();
			}
			set.mFilterStruct = fs;
			// The changed set is put back in the session.
			request.mLongTerm.put("SetDefinition", set);
			// a new set starts on its first page
			if (request.mCurrent.get("offset") == null)
			{
				request.mCurrent.put("offset", "0");
			}
		}

		super.process(request);
		// the list shows in the main menu's template (unless MainMenu forwarded elsewhere)
		if ("com.other.FilterBugs".equals(request.mCurrent.get("page")))
			request.mCurrent.put("page", "com.other.MainMenu");
	}

	/**
	 * Whether the filter selects a closed status (one of sClosedComparison). Closed bugs
	 * must then be shown, so the callers clear mHideClosed.
	 *
	 * @param fs the filter
	 * @param request the request, for the strings of the user's language
	 * @return true when one of the filter's statuses is closed
	 */
	public static boolean showsClosedBugs(FilterStruct fs, Request request)
	{
		if (fs == null || fs.mStatus == null)
			return false;
		Vector status = fs.mStatus;
		for (int i = 0; i < status.size(); i++)
		{
			Object s = status.elementAt(i);
			// Null or empty statuses are skipped.
			if (s != null && s.toString().length() > 0
					&& ComparisonFilter.matchesClosedComparison(s.toString(), request, fs.mContextId))
				return true;
		}
		return false;
	}
}
