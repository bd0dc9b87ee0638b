package com.other;

import java.io.IOException;

public interface IWfStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public WorkflowStruct loadWf(long wfId) throws SelroriaDataAccessException;

	public void storeWf(WorkflowStruct workflow) throws SelroriaDataAccessException;

	public void deleteWf(long wfId) throws Exception;

	public void deleteWfData() throws Exception;
}
