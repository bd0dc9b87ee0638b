package com.other;

/**
 * An Action and SecurityOverride that performs no work.
 */
public class NoOpAction implements Action, SecurityOverride
{
	/**
     * Empty method for the signature of the interface.
     *
     * @param request a standard request object
     */
    public void process(Request request)
    {
        // Do nothing.
    }

}
