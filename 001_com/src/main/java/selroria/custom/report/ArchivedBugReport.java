/*
 * Command-line report over the archived records of context 0: for each record entered between two
 * fixed dates, it prints whether user field 4 equals a fixed name, printing the field's value when
 * it does not.
 */
package selroria.custom.report;

import com.other.BugFileHelper;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.FilterStruct;

import java.util.Date;
import java.util.Vector;

public class ArchivedBugReport {
	public static void main(String[] args) {
		BugManager manager = BugManager.getInstance(0);
		BugFileHelper.getInstance(manager);
		Vector bugs = manager.getArchivedBugs("", "");
		FilterStruct fs = new FilterStruct(0);
		Date date1 = new Date("Jan 1 2009");
		Date date2 = new Date("Jan 1 2010");
		for (int i = 0; i < bugs.size(); i++) {
			BugStruct mybs = (BugStruct) bugs.elementAt(i);
			String custfield = (String) mybs.getUserField(4);
			// after and before are both strict, so records entered exactly at either bound are
			// skipped.
			if (mybs.mDateEntered.after(date1) && mybs.mDateEntered.before(date2) ) {
				if ("Contoso".equals(custfield))
					System.out.println("Bug : " + mybs.mId + " matches");
				else
					System.out.println("Bug : " + mybs.mId + " does not match : " + custfield);
			}
		}
	}
}
