package com.other;

import java.io.IOException;

public interface IHsStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public HierarchyStruct loadHs(long childId) throws SelroriaDataAccessException;

	public void storeHs(HierarchyStruct hierarchy) throws SelroriaDataAccessException;

	public void deleteHs(long childId) throws Exception;

	public void deleteHsData() throws Exception;
}
