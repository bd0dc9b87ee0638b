package com.other;

import java.io.IOException;

/**
 * Thrown by the storage helpers when a record cannot be read or written. It is an IOException,
 * so methods that declare only IOException pass it on.
 */
public class SelroriaDataAccessException extends IOException {
	/**
	 * Only the message is kept; no cause is attached.
	 */
	public SelroriaDataAccessException(String message) {
		super(message);
	}
}
