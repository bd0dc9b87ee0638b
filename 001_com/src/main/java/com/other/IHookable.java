package com.other;

/**
 * A hook object a module leaves in the session (mLongTerm "submitHook") for
 * SubmitBug to call once after the submit.
 */
public interface IHookable
{
	/**
	 * @param request a standard request object
	 * @return true when the hook has produced the page, so the caller stops
	 */
	public boolean callHook(Request request);
}
