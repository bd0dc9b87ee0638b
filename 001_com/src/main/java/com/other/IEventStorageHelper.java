package com.other;

import java.io.IOException;

public interface IEventStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public EventStruct loadEvent(long eventId) throws SelroriaDataAccessException;

	public void storeEvent(EventStruct event) throws SelroriaDataAccessException;

	public void delete(long eventId) throws Exception;

	public void deleteEventData() throws Exception;
}
