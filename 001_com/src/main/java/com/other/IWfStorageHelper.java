/*
 * Contract for loading, storing and deleting workflows by id, with an init step; load and store
 * failures raise SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IWfStorageHelper {

	public void init() throws IOException;

	public WorkflowStruct loadWf(long wfId) throws SelroriaDataAccessException;

	public void storeWf(WorkflowStruct workflow) throws SelroriaDataAccessException;

	public void deleteWf(long wfId) throws Exception;
}
