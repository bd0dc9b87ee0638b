/*
 * Contract for storing reports and deleting them by id, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IRepStorageHelper {

	public void init() throws IOException;

	public void storeRep(ReportStruct report) throws SelroriaDataAccessException;

	public void delete(long reportId) throws Exception;
}
