package com.other;

/**
API page path: com.other.AdminWorkflowShow
*/
public class AdminWorkflowShow implements Action {
	/**
	 * Shows the workflow by handing the request to AdminWorkflow.
	 */
	public void process(Request req) {
	// show workflow
	new AdminWorkflow().process(req);
} }
