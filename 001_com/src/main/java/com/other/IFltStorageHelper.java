package com.other;

import java.io.IOException;

public interface IFltStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public FilterStruct loadFlt(long filterId) throws SelroriaDataAccessException;

	public void storeFlt(FilterStruct filter) throws SelroriaDataAccessException;

	public void deleteFlt(long filterId) throws Exception;

	public void deleteFltData() throws Exception;
}
