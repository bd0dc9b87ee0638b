/*
 * Storage of color code records: init, storing a ColorCodeStruct, and deleting by its id.
 */
package com.other;

import java.io.IOException;

public interface IColorCodeStorageHelper {

	public void init() throws IOException;

	public void storeColorCode(ColorCodeStruct colorCode) throws SelroriaDataAccessException;

	public void delete(long colorCodeId) throws Exception;
}
