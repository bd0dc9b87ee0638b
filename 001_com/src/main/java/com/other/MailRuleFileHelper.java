/*
 * Persists mail rules as one text file per rule, named "mr" plus the rule id plus ".rul", and
 * keeps one helper per context in a static table. Loading reads the file through
 * MailRule.decodeMailRuleInfo and registers the rule with the bug manager. Storing writes
 * MailRule.encodeMailRuleInfo text and gives an unsaved rule a new id first.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;

public class MailRuleFileHelper extends FileHelper implements IMailRuleStorageHelper {

	/**
	 * Keyed by the context id as an Integer; each context reuses its first helper.
	 */
	private static Hashtable helpers = new Hashtable();
	
	private MailRuleFileHelper(BugManager bm) {
		super(bm, ".rul", "mr");
	}

    /**
     * The helper is created once per context, but its mBugManager is replaced on every call, so
     * later calls for that context use the manager passed most recently.
     */
    public static MailRuleFileHelper getInstance(BugManager bugMgr) {
		Integer contextId = new Integer(bugMgr.mContextId);
		
		if ((MailRuleFileHelper)helpers.get(contextId) == null) {
			MailRuleFileHelper helper = new MailRuleFileHelper(bugMgr);
			helpers.put(contextId, helper);
		}
		MailRuleFileHelper helper = (MailRuleFileHelper)helpers.get(contextId);
		helper.mBugManager = bugMgr;
		
		return helper;
    }
	
    public void doReset() {
		//Reset any values which are held in memory
		mBugManager.resetMailRuleList();
    }
    
	public void doLoad(long ruleId, boolean absoluteFile)
		throws SelroriaDataAccessException {
		MailRule rule = loadMailRule(ruleId);
		//Register the newly loaded mail rule at the bug manager so that
		//all mail rules are available from the bug manager for all threads
		mBugManager.addMailRule(rule);
    }
    
	/**Returns the specified Mail Rule.
	 * @param ruleId The id of the mail rule desired.
	 * @return the desired mail rule.
	 */
	public MailRule loadMailRule(long ruleId) throws SelroriaDataAccessException
    {
        MailRule ret = null;
        try
		{
			// For ruleId 7 this opens "mr7.rul"; the same name is recorded in mFilename so a later
			// store overwrites that file.
			BufferedReader mailIn = getBufferedReader("mr" + ruleId + ".rul");
			ret = new MailRule(mBugManager.mContextId);
			ret.mFilename = "mr" + ruleId + ".rul";
			ret.decodeMailRuleInfo(mailIn);
			// The decoded text carries no context, so the rule always takes the manager's context.
			ret.mContextId = mBugManager.mContextId;
			mailIn.close();
			
			return ret;
        }
        catch (Exception expt)
		{
			ExceptionHandler.handleException(expt);
            // Any failure, including a malformed number in the file, is logged and rethrown naming
            // the rule id.
            throw new SelroriaDataAccessException ("Load " + ruleId + ": MailRule Data Access Exception");
        }
    }	

	public void storeMailRule(MailRule pMailRule) throws SelroriaDataAccessException
    {
        storeMailRule(pMailRule, null);
    }
	
    public void storeMailRule(MailRule pMailRule, String pBugDir) throws SelroriaDataAccessException
    {
        try
        {
            // A null filename marks a rule never stored; its id comes from the "MRuleCount"
            // counter and is narrowed to int.
            if (pMailRule.mFilename == null)
            {
				// Addition: generate a new id
                long id = mBugManager.getGenericId("MRuleCount");
                pMailRule.mFilename = "mr" + id+".rul";
                pMailRule.mId = (int) id;
            }

            String bugDir = mBugManager.getBugDirectory();
            // A null directory means the bug manager's own directory.
            if (pBugDir != null)
                    bugDir = pBugDir;
            String info = pMailRule.encodeMailRuleInfo();
            byte infoBytes[] = AttachmentDescriptor.getByteArray(info);
            storeFile(bugDir, pMailRule.mFilename, infoBytes);
        }
        catch (Exception expt)
        {
			ExceptionHandler.handleException(expt);
            throw new SelroriaDataAccessException("Store " + pMailRule.mId + ": MailRule Data Access Exception");
        }
    }
	
    public void deleteMailRuleData() throws Exception {
    	deleteExtensionData();
    	
    	// Removes the "MRuleCount" file, the same name used to draw new rule ids.
    	File f = new File(mBugManager.mBugDir, "MRuleCount");
    	f.delete();
    }
}
