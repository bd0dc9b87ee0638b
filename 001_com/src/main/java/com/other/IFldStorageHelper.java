/*
 * Contract for writing user fields, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IFldStorageHelper {

	public void init() throws IOException;

	public void storeFld(UserField field) throws SelroriaDataAccessException;
}
