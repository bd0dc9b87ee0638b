/*
 * Pairs an int kind with a long; value stays -1 when the object's text is not a valid long.
 */
package com.other;

public class KeyedLong
{
	int kind = -1;
	long value = -1;

	public KeyedLong( int kind_, long value_ )
	{
		kind = kind_;
		value = value_;
	}

	public KeyedLong( int kind_, Object value_ )
	{
		kind = kind_;
		try
		{
			value = Long.parseLong( value_.toString() );
		}
		catch( NumberFormatException e )
		{
		}
	}
}
