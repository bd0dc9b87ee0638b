package selroria.db;

import com.other.BugManager;
import com.other.BugTrack;
import com.other.ConfigInfo;
import com.other.Context;
import com.other.ContextManager;
import com.other.ZipReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.regex.*;
import org.junit.jupiter.api.Assumptions;

/**
 * A test database that .ci/run makes (DB_TEST_MARIADB_* and DB_TEST_POSTGRESQL_* in the environment),
 * laid out with the shipped schema (002_db/schema), and track 0 in the working folder (target/work),
 * where the program keeps it. The licence is not passed: the helpers are made as the program makes them
 * after its enterprise check.
 */
class TestDatabase {
	final String name, driver, url, user, password;

	TestDatabase(String name, String driver) {
		String key = "DB_TEST_" + name.toUpperCase() + "_";
		this.name = name;
		this.driver = driver;
		url = System.getenv(key + "URL");
		user = System.getenv(key + "USER");
		password = System.getenv(key + "PASSWORD");
	}

	public String toString() {
		return name;
	}

	/** Both databases; CI always has them, elsewhere the tests are skipped without them. */
	static List<TestDatabase> all() {
		List<TestDatabase> all = new ArrayList<>();
		for (TestDatabase db : new TestDatabase[] { new TestDatabase("mariadb", "org.mariadb.jdbc.Driver"),
				new TestDatabase("postgresql", "org.postgresql.Driver") })
			if (db.url != null)
				all.add(db);
		// CI must provide both databases. Anywhere else the assumption below skips the tests when
		// none is set.
		if (System.getenv("CI") != null && all.size() < 2)
			throw new IllegalStateException("CI without DB_TEST_MARIADB_URL and DB_TEST_POSTGRESQL_URL (.ci/run sets them)");
		Assumptions.assumeFalse(all.isEmpty(), "no test database (DB_TEST_*_URL)");
		return all;
	}

	/** Empties the working folder and lays the schema anew. */
	void clean() throws Exception {
		// Forgetting comes first, so no helper keeps a connection or cached records from the files
		// about to be deleted.
		forget();
		File[] files = new File(".").listFiles();
		for (File f : files)
			delete(f);
		String schema = new String(Files.readAllBytes(Paths.get(System.getProperty("schema.dir"), name + ".sql")), "UTF-8");
		// Comment lines are removed first, so a semicolon in one cannot cut a statement. A
		// commented-out CREATE TABLE is also not dropped.
		schema = schema.replaceAll("(?m)^--.*$", "");
		try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
			Matcher m = Pattern.compile("CREATE TABLE (\\w+)").matcher(schema);
			// Every table the schema creates is dropped first, so the schema lays out empty tables
			// whatever an earlier run left.
			while (m.find())
				s.execute("DROP TABLE IF EXISTS " + m.group(1));
			for (String sql : schema.split(";"))
				if (sql.trim().length() > 0)
					s.execute(sql);
		}
	}

	/** The number that a query answers, or the rows that an update changed. */
	int sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
			// execute answers false for an update; its count is returned. For a query, the first
			// column of the first row is read, so the query must answer a row.
			if (!s.execute(sql))
				return s.getUpdateCount();
			ResultSet rs = s.getResultSet();
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File g : files)
				delete(g);
		// The children go first, because File.delete refuses a folder that is not empty.
		f.delete();
	}

	/** The settings the helpers read, in the global properties. */
	void settings() {
		// "." puts the track's files in the working folder that clean empties.
		BugTrack.setGlobalProperty("BugTrack.bugdir", ".");
		BugTrack.setGlobalProperty("dbDriver", driver);
		BugTrack.setGlobalProperty("dbUrl", url);
		BugTrack.setGlobalProperty("dbUser", user);
		BugTrack.setGlobalProperty("dbPassword", password);
		BugTrack.setGlobalProperty("dbOracleUTF", "1");
	}

	/** Starts track 0 anew on its files, as a start without EnableDB does. */
	BugManager start() throws Exception {
		forget();
		settings();
		ZipReader.getInstance().addJar(System.getProperty("com.jar"));
		Context context = ContextManager.getInstance().getContext(0);
		context.init();
		return context.mBugManager;
	}

	/**
	 * Switches the track to the database with helpers made anew and a new connection, as the migration
	 * page's enable does (BugManager.enableEntireDB): each helper reloads its records from the database.
	 */
	static BugManager onDatabase(BugManager bm) throws Exception {
		// The helpers are dropped first, so enableEntireDB makes new ones that reload their
		// records from the database.
		forgetHelpers();
		bm.enableEntireDB();
		return bm;
	}

	/** Drops the managers, the helpers and the shared connection, which a new start has none of. */
	static void forget() throws Exception {
		ContextManager.reset();
		BugManager.reset();
		ConfigInfo.reset();
		forgetHelpers();
	}

	static void forgetHelpers() throws Exception {
		// AttachmentFileHelper is reset too, because a migration back switches attachments to it.
		Vector<String> helpers = new Vector<>(Arrays.asList("com.other.AttachmentFileHelper"));
		for (String name : new String[] { "Attachment", "Bug", "Cfg", "Chart", "ColorCode", "DashboardComponent", "Dashboard", "Event",
				"Fld", "Flt", "Group", "Hs", "MailRule", "Object", "Project", "Rep", "Ret", "TestSpecAttachment", "User", "Wf" })
			helpers.add("selroria.db." + name + "DatabaseHelper");
		for (String helper : helpers)
			for (Field f : Class.forName(helper).getDeclaredFields()) {
				f.setAccessible(true);
				// Fields are matched by name. An instance table is emptied and a single instance
				// set to null; any other field is left as it is.
				if (f.getName().equals("mInstanceTable") || f.getName().equals("helpersByContext"))
					((Hashtable) f.get(null)).clear();
				else if (f.getName().equals("mInstance"))
					f.set(null, null);
			}
		// The shared connection is closed and cleared, so the next helper opens a new one.
		if (DatabaseHelper.mConnection != null)
			DatabaseHelper.mConnection.close();
		DatabaseHelper.mConnection = null;
	}
}
