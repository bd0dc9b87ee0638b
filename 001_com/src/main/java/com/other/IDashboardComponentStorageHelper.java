/*
 * Contract for writing dashboard components, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IDashboardComponentStorageHelper {

	public void init() throws IOException;

	public void storeComponent(DashboardComponent component) throws SelroriaDataAccessException;
}
