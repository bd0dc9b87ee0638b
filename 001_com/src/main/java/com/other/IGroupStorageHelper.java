package com.other;

import java.io.IOException;

public interface IGroupStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public Group loadGroup(long groupId) throws SelroriaDataAccessException;

	public void storeGroup(Group group) throws SelroriaDataAccessException;

	public void trashGroup(int contextId, long groupId) throws Exception;

	public void deleteGroup(long groupId) throws Exception;

	public void deleteGroupData() throws Exception;
}
