package com.other;

import java.io.IOException;

public interface IRetStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public ReturnMessage loadRet(long retId) throws SelroriaDataAccessException;

	public void storeRet(ReturnMessage message) throws SelroriaDataAccessException;

	public void deleteRetData() throws Exception;
}
