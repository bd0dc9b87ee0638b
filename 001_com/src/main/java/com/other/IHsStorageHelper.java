/*
 * Contract for storing hierarchy entries and deleting them by child id, with an init step; store
 * failures raise SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IHsStorageHelper {

	public void init() throws IOException;

	public void storeHs(HierarchyStruct hierarchy) throws SelroriaDataAccessException;

	public void deleteHs(long childId) throws Exception;
}
