/*
 * Contract for an object store that loads, stores and archives objects by id and hands out new
 * ids. It can report on its data connection, and it is given the IObjectManager that keeps the
 * objects in memory.
 */
package com.other;

import java.io.IOException;

public interface IObjectStorageHelper {

	public boolean checkDataConnection();

	public void init() throws IOException;

	public void setObjectManager(IObjectManager manager);

	public Object loadObject(long objectId) throws Exception;

	public int getNextId() throws Exception;

	public void storeObject(Object obj) throws SelroriaDataAccessException;

	public void archiveObject(long objectId) throws Exception;
}
