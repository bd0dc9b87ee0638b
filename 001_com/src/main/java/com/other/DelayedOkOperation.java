/*
 * Waits the delay given to the constructor, then sets the response to "OK"; the 30000 default is
 * always overwritten.
 */
package com.other;

public class DelayedOkOperation extends LongRunningThread 
{
	public static final String TEST_TYPE = "LRT_TEST";
	private int delayMillis = 30000;

	public DelayedOkOperation(String contextId_, int delayMillis_) 
	{
		super(contextId_);
		delayMillis = delayMillis_;
	}

	protected void executeOperation() throws Exception 
	{
		Thread.sleep(delayMillis);
		setResponse( "OK" );
	}
}
