package com.other;

import java.io.IOException;

public interface IUserStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public UserProfile loadUser(long uid) throws SelroriaDataAccessException;

	public void storeUser(UserProfile profile) throws SelroriaDataAccessException;

	public void setUserId(long uid) throws IOException;

	public long getUserIdNoIncrement() throws IOException;

	public void trashUser(int contextId, long uid) throws Exception;

	public void deleteUser(long uid) throws Exception;

	public void deleteUserData() throws Exception;
}
