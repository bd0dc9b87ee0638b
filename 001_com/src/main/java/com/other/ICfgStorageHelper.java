/*
 * Storage of configuration tables by id: init, loading into a given Hashtable, storing with a
 * separator character, and deleting with a boolean result.
 */
package com.other;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public interface ICfgStorageHelper {

	public void init() throws IOException;

	public Hashtable loadCfg(String cfgId, Hashtable table) throws SelroriaDataAccessException, FileNotFoundException;

	public void storeCfg(String cfgId, Hashtable cfgData, char separator) throws SelroriaDataAccessException;

	public boolean deleteCfg(String cfgId) throws Exception;
}
