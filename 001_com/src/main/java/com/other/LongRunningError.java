/*
 * An Error holding a LongRunningThread, so catch (Exception) blocks pass it through.
 */
package com.other;

public class LongRunningError extends Error
{
	public LongRunningThread	mLongRunningThread = null;
	
	
	public LongRunningError(LongRunningThread lrt)
	{
		mLongRunningThread = lrt;
	}
}
