package com.other;

import java.io.IOException;

public interface IDashboardComponentStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public DashboardComponent loadComponent(long componentId) throws SelroriaDataAccessException;

	public void storeComponent(DashboardComponent component) throws SelroriaDataAccessException;

	public void delete(long componentId) throws Exception;

	public void deleteComponentData() throws Exception;
}
