/*
 * Contract for storing groups and deleting them by id, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IGroupStorageHelper {

	public void init() throws IOException;

	public void storeGroup(Group group) throws SelroriaDataAccessException;

	public void deleteGroup(long groupId) throws Exception;
}
