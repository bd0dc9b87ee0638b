/*
 * Scans each context's data directory for group, project and user files that share a description
 * line, and prints each clash to standard output. main reads the optional quick flag, then runs
 * the three checks for every context id from BugTrack.getContextList, in that order. Each check
 * walks the directory listing, takes a numeric id from the name of every file with the right
 * suffix, reads one description line, and keeps a Hashtable from description to the first id seen
 * with it. A read or parse failure on one file goes to ExceptionHandler, and the scan moves on to
 * the next file.
 */
package selroria.tools;

import com.other.BugManager;
import com.other.BugTrack;
import com.other.ContextManager;
import com.other.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CheckForDuplicates {
    /**
     * Set by main when any argument equals quick; when true, checkUserContext prints only the
     * duplicate line, without paths, change times or the diff hint.
     */
    static boolean quick = false;

    public static void checkGroupContext(int aContextId) {
        Hashtable groupHash = new Hashtable();

        ContextManager.getInstance().getContext(aContextId).mContextId = aContextId;
        // Context ids above zero read ./data<id>, so context 3 scans ./data3; zero or a negative
        // id reads the working directory itself.
        String path = "." + ((aContextId > 0) ? "/data" + aContextId : "");
        String[] userList = new File(path).list();
        String prefix = "G";
        String suffix = ".grp";
        for (int i = 0; i < userList.length; i++) {
            if (userList[i].endsWith(suffix)) {
                try {
                    File f = new File(path, userList[i]);
                    BufferedReader r = BugManager.getProperBufferedReader(new FileInputStream(f));

                    // The id sits between the one-letter prefix and the first occurrence of the
                    // suffix, so G12.grp gives substring(1, 3), that is 12; a non-numeric name
                    // throws and is handled by the catch below.
                    long id = Long.parseLong(userList[i].substring(prefix.length(), userList[i].indexOf(suffix)));
                    // The first line is skipped, so groups and projects are compared on their
                    // second line, while users are compared on their first.
                    r.readLine();
                    String descId = r.readLine();
                    r.close();
                    // A file too short to have that line leaves descId null, and Hashtable rejects
                    // a null key with an exception that the catch handles like any read error.
                    if (groupHash.containsKey(descId)) {
                        // The pair printed is the current file's id and the id stored for the
                        // first file with this description; only first sightings are stored, so a
                        // third match is also reported against that first id.
                        System.out.println("(C" + aContextId + ") [" + id + ":" + groupHash.get(descId)
                            + "] Duplicate Groups: " + descId);
                    } else {
                        groupHash.put(descId, "" + id);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    public static void checkProjectContext(int aContextId) {
        Hashtable groupHash = new Hashtable();

        ContextManager.getInstance().getContext(aContextId).mContextId = aContextId;
        String path = "." + ((aContextId > 0) ? "/data" + aContextId : "");
        String[] userList = new File(path).list();
        String prefix = "P";
        String suffix = ".prj";
        for (int i = 0; i < userList.length; i++) {
            if (userList[i].endsWith(suffix)) {
                try {
                    File f = new File(path, userList[i]);
                    BufferedReader r = BugManager.getProperBufferedReader(new FileInputStream(f));

                    long id = Long.parseLong(userList[i].substring(prefix.length(), userList[i].indexOf(suffix)));
                    r.readLine();
                    String descId = r.readLine();
                    r.close();
                    if (groupHash.containsKey(descId)) {
                        System.out.println("(C" + aContextId + ") [" + id + ":" + groupHash.get(descId)
                            + "] Duplicate Projects: " + descId);
                    } else {
                        groupHash.put(descId, "" + id);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    public static void checkUserContext(int aContextId) {
        Hashtable userHash = new Hashtable();

        ContextManager.getInstance().getContext(aContextId).mContextId = aContextId;
        String path = "." + ((aContextId > 0) ? "/data" + aContextId : "");
        File dir = new File(path);
        String[] userList = dir.list();
        String prefix = "U";
        String suffix = ".use";
        for (int i = 0; i < userList.length; i++) {
            if (userList[i].endsWith(suffix)) {
                try {
                    File f = new File(path, userList[i]);
                    BufferedReader r = BugManager.getProperBufferedReader(new FileInputStream(f));

                    long id = Long.parseLong(userList[i].substring(prefix.length(), userList[i].indexOf(suffix)));
                    String descId = r.readLine();
                    r.close();
                    if (userHash.containsKey(descId)) {
                        System.out.println("(C" + aContextId + ") [" + id + ":" + userHash.get(descId)
                            + "] Duplicate Users: " + descId);
                        if (!quick) {
                            // Both paths are rebuilt from U, the id and .use, so they name the
                            // current file and the first file seen with this description.
                            File thisFile = new File(dir, "U" + id + ".use");
                            Date thisDate = new Date(thisFile.lastModified());
                            System.out.println("  " + thisFile.getAbsolutePath() + " last changed: "
                                + thisDate);
                            File otherFile = new File(dir, "U" + userHash.get(descId) + ".use");
                            Date otherDate = new Date(otherFile.lastModified());
                            System.out.println("  " + otherFile.getAbsolutePath() + " last changed: "
                                + otherDate);

                            System.out.println("  Try [diff " + thisFile.getAbsolutePath() + " "
                                + otherFile.getAbsolutePath() + "]");
                        }
                    } else {
                        userHash.put(descId, "" + id);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    public static void main(String[] args) {
        Vector contextList = BugTrack.getContextList();
        // Arguments only switch quick on, and other values are ignored; the flag is set before any
        // context is checked, so it holds for all of them.
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if ("quick".equals(args[i])) {
                    quick = true;
                }
            }
        }
        for (int i = 0; i < contextList.size(); i++) {
            // Entries are strings that must parse as integers; a bad entry throws out of main and
            // stops the remaining contexts.
            int aContextId = Integer.parseInt((String) contextList.elementAt(i));
            checkGroupContext(aContextId);
            checkProjectContext(aContextId);
            checkUserContext(aContextId);
        }
    }
}
