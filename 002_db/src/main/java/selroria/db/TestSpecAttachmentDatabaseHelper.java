/*
 * Attachment storage for test specs, handing the "TS" label and the TestCaseManager to
 * AttachmentDatabaseHelper. getInstance keeps one shared helper per context id of the manager and
 * calls initProps only when it first creates one.
 */
package selroria.db;

import selroria.fts.TestCaseManager;

import com.other.IAttachmentStorageHelper;

import java.util.Hashtable;

public class TestSpecAttachmentDatabaseHelper extends AttachmentDatabaseHelper implements IAttachmentStorageHelper  {
	private static Hashtable mInstanceTable = new Hashtable();

	private TestSpecAttachmentDatabaseHelper(TestCaseManager tcm) {
		super("TS", tcm);
	}

	public static TestSpecAttachmentDatabaseHelper getInstance(TestCaseManager tcm) {
		int contextId = tcm.mContextId;
		Integer i = new Integer(contextId);
		if (mInstanceTable.get(i) == null) {
			TestSpecAttachmentDatabaseHelper instance = new TestSpecAttachmentDatabaseHelper(tcm);
			mInstanceTable.put(i, instance);
			initProps();
		}
		return (TestSpecAttachmentDatabaseHelper) mInstanceTable.get(i);
	}
}
