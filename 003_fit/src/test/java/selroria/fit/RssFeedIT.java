/*
 * An issue is filed, and saving the filter "Everything" writes F1.flt, which fs=1 selects. The
 * feed is read with the user and password in the query, and the item's title, description and link
 * are checked, with the link built from the listening port. Without credentials, a permission
 * message comes back instead.
 */
package selroria.fit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RssFeedIT {
	@TempDir
	Path dir;

	@Test
	void theFeedOfASavedFilterLinksItsIssues() throws Exception {
		try (FitServer server = new FitServer(dir)) {
			SoapApiIT.installAndLogIn(server);
			server.post("page", "com.other.SubmitBug", "mSubject", "Lift stuck", "mDescription", "Between floors 2 and 3",
					"mProject", "General", "mAssignedTo", "bob", "mStatus", "Open", "mPriority", "2");
			server.post("page", "com.other.FilterBugs", "mFilterName", "Everything");
			assertTrue(Files.exists(dir.resolve("F1.flt")));

			String feed = server.get("/?page=com.other.Rss&fs=1&rssuser=admin&rsspassword=secret");
			assertTrue(feed.startsWith("<?xml") && feed.contains("<rss version=\"2.0\">"), feed);
			assertTrue(feed.contains("<item><title>1: Lift stuck</title><link>http://"), feed);
			assertTrue(feed.contains(":" + server.port + "/?"), feed);
			assertTrue(feed.contains("page=com.other.ViewBug&amp;bugId=1</link><description>Between floors 2 and 3</description></item>"), feed);

			// without a login the feed is there only when anonymous queries are on
			assertTrue(server.get("/?page=com.other.Rss&fs=1").contains("You do not have permission"));
		}
	}
}
