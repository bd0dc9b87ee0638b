package com.other;

/**
 * SortBugs is a HTTP Action that allow the user to sort a list of bugs by adjusting the
 * BugComparer object associated with the user's current results object.
 */
public class SortBugs implements Action, SecurityOverride {
    /**
     * Sort keys accumulate on the set's comparer across requests, so each click adds to the
     * existing ordering.
     */
    public void process(Request aRequest) {
        SetDefinition set = MainMenu.getSetDefinition(aRequest);
        BugComparer compare = set.mBugComparer;

        // The comparer is created lazily and stored on the set.
        if (compare == null) {
            compare = new BugComparer(ContextManager.getContextId(aRequest));
            set.mBugComparer = compare;
        }

        // A missing or non-numeric sortType throws NumberFormatException.
        compare.addSortKey(Integer.parseInt(aRequest.getAttribute("sortType")));
        String nextPage = aRequest.getAttribute("nextPage");
        aRequest.mCurrent.put("page", nextPage);

        HttpHandler.getInstance().processChain(aRequest);
    }
}
