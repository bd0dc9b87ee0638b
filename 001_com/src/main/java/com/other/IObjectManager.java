package com.other;

import java.util.Vector;

/**
 * Keeps the objects an IObjectStorageHelper loads in memory; type is the helper's system id
 * (0 test-spec objects, 2 test-spec custom fields).
 */
public interface IObjectManager {

	/**
	 * The type is the same system id that getObjects takes.
	 */
	public void reset(int type);

	public void addObject(Object obj);

	public Vector getObjects(int type);
}
