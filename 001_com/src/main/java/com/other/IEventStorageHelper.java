/*
 * Contract for storing events and deleting them by id, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IEventStorageHelper {

	public void init() throws IOException;

	public void storeEvent(EventStruct event) throws SelroriaDataAccessException;

	public void delete(long eventId) throws Exception;
}
