package com.other;

import java.io.IOException;

public interface IDashboardStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public DashboardStruct loadDashboard(long dashboardId) throws SelroriaDataAccessException;

	public void storeDashboard(DashboardStruct dashboard) throws SelroriaDataAccessException;

	public void delete(long dashboardId) throws Exception;

	public void deleteDashboardData() throws Exception;
}
