/*
 * Contract for loading and storing user profiles by uid, with an init step. It can also set the
 * stored uid counter and read it without incrementing it.
 */
package com.other;

import java.io.IOException;

public interface IUserStorageHelper {

	public void init() throws IOException;

	public UserProfile loadUser(long uid) throws SelroriaDataAccessException;

	public void storeUser(UserProfile profile) throws SelroriaDataAccessException;

	public void setUserId(long uid) throws IOException;

	public long getUserIdNoIncrement() throws IOException;
}
