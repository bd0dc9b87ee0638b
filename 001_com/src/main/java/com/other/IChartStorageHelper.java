/*
 * Storage of chart records: init, storing a ChartStruct, and deleting by chart id.
 */
package com.other;

import java.io.IOException;

public interface IChartStorageHelper {

	public void init() throws IOException;

	public void storeChart(ChartStruct chart) throws SelroriaDataAccessException;

	public void delete(long chartId) throws Exception;
}
