/*
 * Contract for writing mail rules, with an init step; store failures raise
 * SelroriaDataAccessException.
 */
package com.other;

import java.io.IOException;

public interface IMailRuleStorageHelper {

	public void init() throws IOException;

	public void storeMailRule(MailRule rule) throws SelroriaDataAccessException;
}
