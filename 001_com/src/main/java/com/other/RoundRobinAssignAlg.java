package com.other;

import java.util.Hashtable;

public class RoundRobinAssignAlg implements AssignAlgorithm {
	
    /**
	 * Assign the mail rule to the next name in the assigned list.
	 */
	public String AssignTo(MailRule mr) {
		if (mr.mData == null) {
			mr.mData = new Hashtable();
		}

		String next = null;
		String ret = null;
		if (mr.mData.containsKey("next")) {
			next = (String)mr.mData.get("next");
		}
		// A stored name no longer in the list is dropped and rotation restarts at the first
		// element. mAssignedTo must not be empty, or firstElement throws.
		if (next != null && !mr.mAssignedTo.contains(next)) {
			next = null;
		}
		if (next == null) {
			next = (String)mr.mAssignedTo.firstElement();
		}
		ret = next;
		int idx = mr.mAssignedTo.indexOf(next);
		// Wraps around: with 3 names, index 2 moves to 0.
		idx = (idx+1) % mr.mAssignedTo.size();
		mr.mData.put("next", mr.mAssignedTo.elementAt(idx));

		BugManager bm = ContextManager.getBugManager(mr.mContextId);

		// Save off the updated Mail rule data.
		bm.addMailRule(mr);

		return ret;
	}

	/**
	 * Complexity class of this assignment algorithm.
	 */
	public String getComplexity() {
		return("complex");
	}
}
