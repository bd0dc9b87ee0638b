/*
 * Caches one instance per context id and maps mail rules to FBT_MAILRULE_DEF rows holding context
 * id, rule id, name and encoded info text. initData clears the BugManager's mail rule list, reads
 * the template through MailRuleFileHelper and adds every rule stored for the context. loadMailRule
 * falls back to MailRuleFileHelper when no row matches and fills in id, context and file name
 * around the decoded text. storeMailRule writes through genericStore with the MRuleCount key.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.IMailRuleStorageHelper;
import com.other.MailRule;
import com.other.MailRuleFileHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class MailRuleDatabaseHelper extends DatabaseHelper implements IMailRuleStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mMailRuleTable;
	private MailRuleDatabaseHelper(BugManager bm)
	{
		super(bm);
		String[] mrNames = new String[]
		{	"CONTEXT_ID",
			"FBT_MAILRULE_ID",
			"FBT_MAILRULE_NAME",
			"FBT_MAILRULE_INFO"
		};
		mMailRuleTable = new DatabaseAccessMethods("FBT_MAILRULE_DEF",mrNames);
	}

	public static MailRuleDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i)==null)
		{
			MailRuleDatabaseHelper instance = new MailRuleDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
		}
		return (MailRuleDatabaseHelper)mInstanceTable.get(i);
	}

	public void setTableConnections(Connection conn) throws Exception
	{
		mMailRuleTable.setConnection(conn);
	}

	public void initData() throws Exception
	{
		mBugManager.resetMailRuleList();
		readDataFromTemplate(MailRuleFileHelper.getInstance(mBugManager));
		Vector v = mMailRuleTable.multiSelectSingleColumn("FBT_MAILRULE_ID","CONTEXT_ID",new Integer(mBugManager.mContextId));
		for (int c=0;c<v.size();++c)
		{
			// A failure on one id is reported and the loop goes on with the next.
			try
			{
				Number obj = (Number)v.elementAt(c);
				long id = (obj).longValue();
				MailRule mr = loadMailRule(id);
				mBugManager.addMailRule(mr);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public MailRule loadMailRule(long id) throws SelroriaDataAccessException
	{
		try
		{
			mMailRuleTable.setConnection(getConnection());
			Object []out = mMailRuleTable.select("FBT_MAILRULE_ID",new Long(id),"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if (out==null)
			{
				return MailRuleFileHelper.getInstance(mBugManager).loadMailRule(id);
			}
			// Index 3 is FBT_MAILRULE_INFO, the fourth name in the column list.
			String info = getNullableString(out[3]);
			MailRule mr = new MailRule(mBugManager.mContextId);
			// Filename follows the file layout, e.g. rule 3 gives mr3.rul.
			mr.mFilename = "mr" + id + ".rul";
			BufferedReader br = new BufferedReader(new StringReader(info));
			mr.decodeMailRuleInfo(br);
			// Id and context are set after decoding so the row's values win over decoded ones.
			mr.mId = (int)id;
			mr.mContextId = mBugManager.mContextId;
			return mr;
		}
		catch (SQLException sqlException)
		{
			handleSqlException(sqlException);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return null;
	}

	public void storeMailRule(MailRule mr) throws SelroriaDataAccessException
	{
		try
		{
			mr.mId = (int)( genericStore("FBT_MAILRULE_ID",mMailRuleTable,mr.mId,mr.encodeMailRuleInfo(),mr.mRuleName,"MRuleCount"));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// Only data-access exceptions are rethrown; other failures are reported and the call
			// returns, leaving mr.mId unchanged.
			if (ex instanceof SelroriaDataAccessException) throw (SelroriaDataAccessException)ex;
		}
	}

	public void deleteMailRuleData() throws Exception
	{
		Connection conn = getConnection();
		// The delete of all rows for the context is applied by the one commit below, with
		// auto-commit off.
		conn.setAutoCommit(false);
		setTableConnections(conn);
		mMailRuleTable.deleteAllData(mContextId);
		conn.commit();
	}

}
