package com.other;

import java.io.IOException;

public interface IColorCodeStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public ColorCodeStruct loadColorCode(long colorCodeId) throws SelroriaDataAccessException;

	public void storeColorCode(ColorCodeStruct colorCode) throws SelroriaDataAccessException;

	public void delete(long colorCodeId) throws Exception;

	public void deleteColorCodeData() throws Exception;
}
