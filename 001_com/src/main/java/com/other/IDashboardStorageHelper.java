/*
 * Contract for writing dashboards, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IDashboardStorageHelper {

	public void init() throws IOException;

	public void storeDashboard(DashboardStruct dashboard) throws SelroriaDataAccessException;
}
