package com.other;

/**
 * Thrown when a connection has waited too long for its request; the connection is then failed.
 */
public class UnknownTimeoutException extends Exception
{
	public UnknownTimeoutException(String message)
	{
		super(message);
	}
}
