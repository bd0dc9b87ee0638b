package com.other;

import java.io.IOException;
import java.util.Vector;

public interface IObjectStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public void setObjectManager(IObjectManager manager);

	public Object loadObject(long objectId) throws Exception;

	public Vector getObjects() throws Exception;

	public int getNextId() throws Exception;

	public void storeObject(Object obj) throws SelroriaDataAccessException;

	public void archiveObject(long objectId) throws Exception;

	public void deleteObject(long objectId) throws Exception;

	public void deleteObjectData() throws Exception;
}
