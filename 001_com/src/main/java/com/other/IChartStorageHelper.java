package com.other;

import java.io.IOException;

public interface IChartStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public ChartStruct loadChart(long chartId) throws SelroriaDataAccessException;

	public void storeChart(ChartStruct chart) throws SelroriaDataAccessException;

	public void delete(long chartId) throws Exception;

	public void deleteChartData() throws Exception;
}
