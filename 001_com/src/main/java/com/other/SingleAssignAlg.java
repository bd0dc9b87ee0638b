package com.other;

public class SingleAssignAlg implements AssignAlgorithm
{

	/**
	 * Throws when the rule has no assignees.
	 */
	public String AssignTo(MailRule rule)
	{
		// Just give the first one - no heuristics
		return (String) rule.mAssignedTo.firstElement();
	}

	public String getComplexity()
	{
		return "simple";
	}

}
