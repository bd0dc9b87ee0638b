/*
 * Contract for storing filters and deleting them by id, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IFltStorageHelper {

	public void init() throws IOException;

	public void storeFlt(FilterStruct filter) throws SelroriaDataAccessException;

	public void deleteFlt(long filterId) throws Exception;
}
