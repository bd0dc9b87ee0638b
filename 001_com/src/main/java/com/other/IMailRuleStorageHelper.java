package com.other;

import java.io.IOException;

public interface IMailRuleStorageHelper {

	public String getDataAccessError();

	public boolean checkDataConnection();

	public boolean isDataAvailable();

	public void setDataAvailable(boolean status);

	public void init() throws IOException;

	public MailRule loadMailRule(long ruleId) throws SelroriaDataAccessException;

	public void storeMailRule(MailRule rule) throws SelroriaDataAccessException;

	public void deleteMailRuleData() throws Exception;
}
