/*
 * Contract for writing return messages, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IRetStorageHelper {

	public void init() throws IOException;

	public void storeRet(ReturnMessage message) throws SelroriaDataAccessException;
}
