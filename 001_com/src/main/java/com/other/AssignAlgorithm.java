package com.other;

/**
 * A mail rule's assignment algorithm: the class named by MailRule.mAssignType.
 */
public interface AssignAlgorithm
{
	/**
	 * @return the login the rule's item is assigned to
	 */
	public String AssignTo(MailRule mr);

	/**
	 * @return "simple" when the algorithm needs a single assignee, otherwise "complex"
	 */
	public String getComplexity();
}
