package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/**Assigns bugs to the area with the least number of open bugs assigned
 * to it
 */
public class LoadBalanceAssignAlg implements AssignAlgorithm
{
	/*
	 * pick the area with least bugs...
	 */
	public String AssignTo(MailRule mr)
	{
		// counts[i] matches mAssignedTo[i]. The rule needs at least one assignee, or counts[0]
		// below fails.
		int[] counts = new int[mr.mAssignedTo.size()];
		String area = null;

		// get a count of each area
		Hashtable ht = ContextManager.getBugManager(mr.mContextId).getBugList();

		for (Enumeration e = ht.elements(); e.hasMoreElements();)
		{
			BugStruct bs = (BugStruct)e.nextElement();

			// area is in our list, and the bug is open
			int i = mr.mAssignedTo.indexOf(bs.mCurrentAssignedTo);
			if (i != -1)
			{
				// Every status except exactly "Closed" counts as open.
				if (!bs.mCurrentStatus.equals("Closed"))
					counts[i]++;
			}
		}

		// find array index of least value
		int j = 0;
		int min = counts[0];
		for (int i = 1; i < counts.length; i++)
		{
			// Strict less-than means ties go to the earliest area in mAssignedTo.
			if (counts[i] < min)
			{
				j = i;
				min = counts[i];
			}
		}

		area = (String)mr.mAssignedTo.elementAt(j);
		return area;
	}

	/** Returns the complexity of this algorithm
	 * @return "simple" or "complex"
	 */
	public String getComplexity()
	{
		return "complex";
	}

}
