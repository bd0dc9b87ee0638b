/*
 * Caches one instance per context id and maps user groups to FBT_GROUP_DEF rows holding context
 * id, group id, name and encoded info text. initData rebuilds the BugManager's group list from the
 * template and the stored rows, and prunes rows while loading. The master group's row is deleted,
 * groups the config no longer lists are passed to trashGroup, and when two rows share a name the
 * one loaded earlier is deleted. loadGroup falls back to GroupFileHelper when no row matches, and
 * storeGroup writes through genericStore with the GCount key.
 */
package selroria.db;

import com.other.SelroriaDataAccessException;
import com.other.BugManager;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.GroupFileHelper;
import com.other.IGroupStorageHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class GroupDatabaseHelper extends DatabaseHelper implements IGroupStorageHelper
{
	private static Hashtable mInstanceTable = new Hashtable();
	public DatabaseAccessMethods mGroupTable;
	private GroupDatabaseHelper(BugManager bm)
	{
		super(bm);
		String[] groupNames = new String[]
		{	"CONTEXT_ID",
			"FBT_GROUP_ID",
			"FBT_GROUP_NAME",
			"FBT_GROUP_INFO"
		};
		mGroupTable = new DatabaseAccessMethods("FBT_GROUP_DEF",groupNames);
	}

	public static GroupDatabaseHelper getInstance(BugManager bm)
	{
		Integer i = new Integer(bm.mContextId);
		if (mInstanceTable.get(i)==null)
		{
			GroupDatabaseHelper instance = new GroupDatabaseHelper(bm);
			mInstanceTable.put(i, instance);
			initProps();
		}
		return (GroupDatabaseHelper)mInstanceTable.get(i);
	}

	public void setTableConnections(Connection conn) throws Exception
	{
		mGroupTable.setConnection(conn);
	}

	public void initData() throws Exception
	{
		mBugManager.resetGroupList();
		readDataFromTemplate(GroupFileHelper.getInstance(mBugManager));
		Vector v = mGroupTable.multiSelectSingleColumn("FBT_GROUP_ID","CONTEXT_ID",new Integer(mBugManager.mContextId));
		for (int c=0;c<v.size();++c)
		{
			try
			{
				Number obj = (Number)v.elementAt(c);
				long id = (obj).longValue();
				Group group = loadGroup(id);
				ConfigInfo ci = ContextManager.getConfigInfo(mBugManager.mContextId);
				Hashtable gHash = ci.getHashtable(ConfigInfo.GROUPS); // clean out deleted groups and dupes
				// A null from loadGroup fails here on mGroupName; the outer catch reports it and
				// the loop moves on.
				if (group.mGroupName.equals(Group.MASTERGROUP))
				{
					/** this shouldnt be here so remove it **/
					deleteGroup(group.mGroupId);
				}
				else if (gHash.get(group.mGroupName)==null)
				{
					System.out.println("Removing Deleted Group Index : "+group.mGroupId+" - Name : "+group.mGroupName);
					try
					{
						// trashGroup is called only while the config lists more than one group.
						if (gHash.size()>1)
						{
							trashGroup(group.mContextId, group.mGroupId);
						}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}
				else
				{
					// Example: rows 4 and 9 are both named Dev; row 4 is added first, then at row
					// 9 getGroup finds it, row 4 is deleted from the table and row 9 is added.
					Group existingGroup = mBugManager.getGroup(group.mGroupName);
					if (existingGroup!=null)
					{
						try
						{
							System.out.println("Removing Duplicate Group Index : "+group.mGroupId+" - Name : "+group.mGroupName);
							deleteGroup(existingGroup.mGroupId);
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					}
					if (gHash.get(group.mGroupName)!=null)
					{
						mBugManager.addGroup(group);
					}
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	public Group loadGroup(long id) throws SelroriaDataAccessException
	{
		try
		{
			mGroupTable.setConnection(getConnection());
			Object []out = mGroupTable.select("FBT_GROUP_ID",new Long(id),"CONTEXT_ID",new Integer(mBugManager.mContextId));
			if (out==null)
			{
				return GroupFileHelper.getInstance(mBugManager).loadGroup(id);
			}
			String info = getNullableString(out[3]);
			Group group = new Group();
			BufferedReader br = new BufferedReader(new StringReader(info));
			// The context id is set before decodeGroupInfo runs and the group id after it, so the
			// row id wins over anything decoded.
			group.mContextId = mBugManager.mContextId;
			group.decodeGroupInfo(br);
			group.mGroupId = (int)id;
			return group;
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

	public void storeGroup(Group group) throws SelroriaDataAccessException
	{
		try
		{
			group.mGroupId = (int)( genericStore("FBT_GROUP_ID",mGroupTable,group.mGroupId,group.encodeGroupInfo(),group.mGroupName,"GCount"));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			if (ex instanceof SelroriaDataAccessException)
			{
				throw (SelroriaDataAccessException)ex;
			}
			// Any failure leaves storeGroup by an exception: data-access errors as they are,
			// others wrapped in a RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	public void trashGroup(int contextId, long id) throws Exception
	{
	}

	public void deleteGroup(long id) throws Exception
	{
		genericDelete(mGroupTable,"FBT_GROUP_ID",id);
	}

	public void deleteGroupData() throws Exception
	{
		Connection conn = getConnection();
		// Auto-commit is off so removing every row of the context is applied by one commit.
		conn.setAutoCommit(false);
		setTableConnections(conn);
		mGroupTable.deleteAllData(mContextId);
		conn.commit();
	}

}
