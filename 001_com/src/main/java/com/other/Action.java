package com.other;

/**
 * A page of the tracker. HttpHandler loads the class named by the "page"
 * request value, calls process, then fills the page's template.
 */
public interface Action
{
	/**
	 * Does the work of the page and sets the values its template shows.
	 *
	 * @param request a standard request object
	 */
	public void process(Request request);
}
