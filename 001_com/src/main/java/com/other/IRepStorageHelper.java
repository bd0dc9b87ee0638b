package com.other;

import java.io.IOException;

public interface IRepStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public ReportStruct loadRep(long reportId) throws SelroriaDataAccessException;

	public void storeRep(ReportStruct report) throws SelroriaDataAccessException;

	public void delete(long reportId) throws Exception;

	public void deleteReportData() throws Exception;
}
