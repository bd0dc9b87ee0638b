package com.other;

import java.io.IOException;

public interface IFldStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public UserField loadFld(long fieldId) throws SelroriaDataAccessException;

	public void storeFld(UserField field) throws SelroriaDataAccessException;

	public void deleteFldData() throws Exception;
}
