package selroria.db;

import static org.junit.jupiter.api.Assertions.*;

import com.other.*;

import java.util.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Issue 22: the jobs of the database storage, on MariaDB and on PostgreSQL. */
class DatabaseStorageTest {

	static UserField field(BugManager bm, String name, int type, boolean multiSelect) throws Exception {
		UserField field = new UserField(0);
		field.mName = name;
		field.mType = type;
		field.mMultiSelect = multiSelect;
		field.mList = new Hashtable();
		AdminField.saveField(bm, field, "", name);
		return field;
	}

	@ParameterizedTest
	@MethodSource("selroria.db.TestDatabase#all")
	void anIssueWithHistoryFieldsAndAnAttachmentIsReadBackByNewHelpers(TestDatabase db) throws Exception {
		db.clean();
		BugManager bm = TestDatabase.onDatabase(db.start());
		UserField sizes = field(bm, "Sizes", UserField.LIST_TYPE, true);
		UserField due = field(bm, "Due", UserField.DATE_TYPE, false);
		long when = 1700000000123L;

		BugStruct bug = new BugStruct(0);
		bug.mSubject = "The printer jams";
		bug.addBugEntry("Open", "bob", "alice", "On page 2");
		bug.setUserField(new Integer(sizes.mId), new Vector(Arrays.asList("S", "M")));
		bug.setUserField(new Integer(due.mId), "" + when);
		bm.storeBug(bug);
		BugStruct stored = bm.loadBug(bug.mId);
		stored.addBugEntry("Closed", "bob", "bob", "Cleaned the roller");
		bm.storeBug(stored);
		String content = "line 1\r\n\u00e9\u0000\u00ff end";
		AttachmentDescriptor ad = new AttachmentDescriptor(bug.mId, "log.txt", "text/plain", "the log", "alice", null, 0, bm);
		bm.storeAttachment(ad, content);

		TestDatabase.onDatabase(bm);
		BugStruct read = bm.loadBug(bug.mId);
		assertEquals("The printer jams", read.mSubject);
		assertEquals("Closed", read.mCurrentStatus);
		assertEquals(2, read.mBugHistory.size());
		assertEquals("Cleaned the roller", ((BugEntry) read.mBugHistory.elementAt(1)).mDescription);
		assertEquals(Arrays.asList("S", "M"), read.getUserField(sizes.mId));
		assertEquals("" + when, "" + read.getUserField(due.mId));
		Vector attachments = bm.getAttachments(bug.mId);
		assertEquals(1, attachments.size());
		AttachmentDescriptor back = (AttachmentDescriptor) attachments.elementAt(0);
		assertEquals("log.txt", back.mOriginalFilename);
		assertEquals(content, bm.getAttachmentContent(back));
		assertEquals(content.length(), back.getFileSize());
	}
}
