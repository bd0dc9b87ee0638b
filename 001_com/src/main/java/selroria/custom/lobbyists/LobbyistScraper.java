/*
 * Fetches a search-results page of recent lobby registrations over HTTP, follows the link in each
 * result row to its detail page, and turns the detail tables into one Hashtable per registration.
 * Each Hashtable is keyed by the page's own labels plus the synthetic keys TYPE, NAME,
 * REGISTRANTHASH, CLIENTHASH, FUNDING, INTERNALS and SUBJECTMATTER. A second pass runs each record
 * through normalizeRecord to clean text and dates, then maps it onto rows for lobbyists,
 * organizations and activities, linked by counter-based ids. addRecord flattens each row into
 * parallel key and value arrays, taking the header from the first row, and writeCsv writes each
 * list to a file under scripts/lobby. Multi-value fields are packed into one string, with "n:"
 * prefixes on each part, |TD| after each part and |TR| after each entry.
 */
package selroria.custom.lobbyists;

import com.d.tokenizer.CsvWriter;
import com.meterware.httpunit.BlockElement;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.ParsedHTML;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.WebTable;
import com.other.DropdownHashtable;
import com.other.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Scrapes the lobby registration public search and writes CSV files at:
 * scripts/lobby/activities.csv scripts/lobby/lobbyists.csv
 * scripts/lobby/orgs.csv
 */
public class LobbyistScraper {
    public static void scrapeLobbyRegistrations(String[] args)
            throws Exception {

        String url = "https://ocl-cal.gc.ca/app/secure/orl/lrrs/do/publicSearch?searchType=search&registrationStatus=recentActivity";
        // With scripting off, HttpUnit parses the responses as static HTML and runs no page
        // JavaScript.
        HttpUnitOptions.setScriptingEnabled(false);

        WebRequest request = new GetMethodWebRequest(url);

        WebConversation webConversation = new WebConversation();
        // The same WebConversation carries the session for the search request and for every
        // detail-page click that follows.
        WebResponse searchResponse = webConversation.getResponse(request);

        WebTable[] tables = searchResponse.getTables();

        // Holds one Hashtable for each detail page that produced at least one entry, in the order
        // the results rows were visited.
        Vector list = new Vector();

        WebTable table = null;
        WebLink[] links = null;
        // The loop starts at index 1, so tables[0] is never searched for the results table.
        for (int tablecount = 1; tablecount < tables.length; tablecount++) {
            table = tables[tablecount];

            // A table counts as a results table only if "Activity Description" appears after its
            // first character, because the test is > 0.
            if (table.getText().indexOf("Activity Description") > 0) {

                // Rows 0 and 1 are skipped, so result rows are read from row 2 on; column 3 must
                // hold the link to the detail page.
                for (int rowcount = 2; rowcount < table.getRows().length; rowcount++) {
                    // The cell is cast to ParsedHTML to reach getLinks(). If the cell has no link,
                    // links[0] throws and the whole run stops.
                    ParsedHTML element = (ParsedHTML) (table
                            .getTableCell(rowcount, 3));
                    links = element.getLinks();

                    // The click is made within the same conversation and returns the detail page
                    // whose tables are classified below.
                    WebResponse response = links[0].click();

                    WebTable detailtables[] = response.getTables();
                    // Gathers everything read from this one detail page; nested tables and packed
                    // strings are stored under the synthetic keys.
                    Hashtable hash = new Hashtable();
                    // This progress line shows column 1 of the results row, normalized as
                    // multi-line text.
                    System.out.println(rowcount
                            + " - Doing : "
                            + normalizeText(
                                    table.getCellAsText(rowcount, 1),
                                    false));
                    // Each detail table is classified by a phrase in its text. The branches are
                    // tested in order and only the first match is used, so a table containing two
                    // phrases falls into the earlier branch.
                    for (int detailtablecount = 0; detailtablecount < detailtables.length; detailtablecount++) {
                        // The name-change test uses > 0, so the phrase must appear after the
                        // table's first character.
                        if (detailtables[detailtablecount].getText().indexOf(
                                "Name change history") > 0) {
                            String retString = "";
                            String oldname = "";

                            for (int rowcount2 = 0; rowcount2 < detailtables[detailtablecount]
                                    .getRows().length; rowcount2++) {
                                BlockElement cell = detailtables[detailtablecount]
                                        .getTableCell(rowcount2, 0);

                                BlockElement cell2 = detailtables[detailtablecount]
                                        .getTableCell(rowcount2, 1);

                                // Row 0 gives the registration kind and the name: its label, such
                                // as "Lobbyist:", "Organization:" or "Corporation:", becomes TYPE,
                                // and the second pass branches on it.
                                if (rowcount2 == 0) { // type
                                    hash.put("TYPE", cell.getText());
                                    hash.put("NAME", cell2.getText());
                                } else {
                                    // Later rows put their label/value pairs straight into the top
                                    // level, e.g. "Active from:", which normalizeRecord later
                                    // reformats.
                                    hash.put(cell.getText(), cell2.getText());
                                }
                            }

                        }
                        // Registrant
                        else if (detailtables[detailtablecount].getText()
                                .indexOf("A. Registrant") >= 0) {

                            // Rows from 1 on with a non-blank label become label→value pairs. If a
                            // later table also matches, its hashtable replaces this one under the
                            // same key.
                            Hashtable clienthash = new Hashtable();
                            for (int rowcount3 = 1; rowcount3 < detailtables[detailtablecount]
                                    .getRows().length; rowcount3++) {
                                String name = ((BlockElement) detailtables[detailtablecount]
                                        .getTableCell(rowcount3, 0)).getText();

                                if (name.trim().length() > 0) {
                                    String value = ((BlockElement) detailtables[detailtablecount]
                                            .getTableCell(rowcount3, 1))
                                            .getText();
                                    clienthash.put(name, value);
                                }
                            }

                            // Stored as a nested table; normalizeRecord recurses into it, and the
                            // consultant branch reads its address, phone, fax and former-office
                            // fields.
                            hash.put("REGISTRANTHASH", clienthash);

                        }
                        // Client
                        else if (detailtables[detailtablecount].getText()
                                .indexOf("B. Information about Client") >= 0
                                || detailtables[detailtablecount].getText()
                                        .indexOf(
                                                "A. Organization Information") >= 0
                                || detailtables[detailtablecount]
                                        .getText()
                                        .indexOf(
                                                "A. Information about Responsible Officer and Corporation") >= 0) {

                            // Any of the three client/organization/corporation headings fills
                            // CLIENTHASH. The second pass reads "Client:", "Organization:" or
                            // "Corporation:" from it, depending on TYPE.
                            Hashtable clienthash = new Hashtable();
                            for (int rowcount3 = 1; rowcount3 < detailtables[detailtablecount]
                                    .getRows().length; rowcount3++) {
                                String name = ((BlockElement) detailtables[detailtablecount]
                                        .getTableCell(rowcount3, 0)).getText();

                                if (name.trim().length() > 0) {
                                    String value = ((BlockElement) detailtables[detailtablecount]
                                            .getTableCell(rowcount3, 1))
                                            .getText();
                                    clienthash.put(name, value);
                                }
                            }

                            hash.put("CLIENTHASH", clienthash);

                        }
                        // Funding
                        else if (detailtables[detailtablecount].getText()
                                .indexOf("List of Government Funding") >= 0) {
                            // Each funding row from row 2 on whose column 0 is non-blank adds one
                            // entry: 1 is the organization, 2 the amount, 3 the column-2 text.
                            String fundingstring = "";
                            // The outer loop picks the funding row, starting at 2. The inner loop
                            // reads the organization name from that same row. Each row with a
                            // non-blank name emits one entry.
                            for (int rowcount3 = 2; rowcount3 < detailtables[detailtablecount]
                                    .getRows().length; rowcount3++) {
                                for (int rowcount4 = rowcount3; rowcount4 <= rowcount3; rowcount4++) {

                                    String orgname = ((BlockElement) detailtables[detailtablecount]
                                            .getTableCell(rowcount4, 0))
                                            .getText();

                                    if (orgname.trim().length() > 0) {

                                        String funding = ((BlockElement) detailtables[detailtablecount]
                                                .getTableCell(rowcount3, 1))
                                                .getText();
                                        // The two replacements strip currency formatting, so an
                                        // amount of "$12,500" is stored as "12500".
                                        funding = Util.replaceString(funding,
                                                "$", "");
                                        funding = Util.replaceString(funding,
                                                ",", "");
                                        // With organization X, amount 500 and column-2 text Y, the
                                        // entry is "1:X|TD|2:500|TD|3:Y|TD||TR|".
                                        fundingstring += "1:" + orgname + "|TD|"
                                                + "2:" + funding + "|TD|"
                                                + "3:"
                                                + ((BlockElement) detailtables[detailtablecount]
                                                        .getTableCell(rowcount3,
                                                                2)).getText()
                                                        + "|TD|" + "|TR|";
                                    }

                                }
                            }
                            hash.put("FUNDING", fundingstring);
                        }
                        // Internals
                        else if (detailtables[detailtablecount].getText()
                                .indexOf("B. Lobbyists Employed by the") >= 0) {

                            // Each employed lobbyist fills four consecutive rows, read from column
                            // 1 and packed as parts 1 to 4, plus a part 5 flag.
                            String inputstring = "";

                            // Once the "represent 20% or more" row has been seen, is20 stays true,
                            // so every entry packed after it gets "5:Yes".
                            boolean is20 = false;
                            for (int rowcount3 = 1; rowcount3 < detailtables[detailtablecount]
                                    .getRows().length; rowcount3++) {
                                if (((BlockElement) detailtables[detailtablecount]
                                        .getTableCell(rowcount3, 0)).getText()
                                        .indexOf("represent 20% or more") >= 0) {
                                    is20 = true;
                                }

                                // The senior-officers heading row is skipped before it can be
                                // taken as the start of a four-row block.
                                if (((BlockElement) detailtables[detailtablecount]
                                        .getTableCell(rowcount3, 0)).getText()
                                        .indexOf("List of Senior Officers ") >= 0) {
                                    continue;
                                }

                                String orgname = ((BlockElement) detailtables[detailtablecount]
                                        .getTableCell(rowcount3, 0)).getText();

                                if (orgname.trim().length() > 0) {

                                    // The block starts at a row with a non-blank label and needs
                                    // three more rows after it for parts 2 to 4.
                                    inputstring += "1:"
                                            + ((BlockElement) detailtables[detailtablecount]
                                                    .getTableCell(rowcount3, 1))
                                                    .getText()
                                            + "|TD|"
                                            + "2:"
                                            + ((BlockElement) detailtables[detailtablecount]
                                                    .getTableCell(rowcount3 + 1,
                                                            1)).getText()
                                                    + "|TD|"
                                            + "3:"
                                            + ((BlockElement) detailtables[detailtablecount]
                                                    .getTableCell(rowcount3 + 2,
                                                            1)).getText()
                                                    + "|TD|"
                                            + "4:"
                                            + ((BlockElement) detailtables[detailtablecount]
                                                    .getTableCell(rowcount3 + 3,
                                                            1)).getText()
                                                    + "|TD|";
                                    if (is20 == true) {
                                        inputstring += "5:Yes|TD|";
                                    } else {
                                        inputstring += "5:No|TD|";
                                    }

                                    inputstring += "|TR|";
                                    // Together with the loop's own increment this moves four rows
                                    // ahead, so the next pass starts at the next lobbyist's block.
                                    rowcount3 += 3;
                                }

                            }
                            hash.put("INTERNALS", inputstring);

                        }
                        // lobbying activity
                        else if (detailtables[detailtablecount].getText()
                                .indexOf("Lobbying Activity Information") >= 0) {

                            // Before the details heading, rows are label/value pairs put into the
                            // top-level hash. After it, rows are packed into the SUBJECTMATTER
                            // string instead.
                            boolean dresults = false;
                            String inroworset = "";
                            for (int rowcount3 = 1; rowcount3 < detailtables[detailtablecount]
                                    .getRows().length; rowcount3++) {
                                String name = ((BlockElement) detailtables[detailtablecount]
                                        .getTableCell(rowcount3, 0)).getText();

                                if (name.trim().length() == 0) {
                                    continue;
                                }

                                if (name
                                        .indexOf("Details Regarding the Identified Subject Matter") >= 0) {
                                    dresults = true;
                                    // The extra increment, plus the loop's own, skips both the
                                    // heading row and the row after it.
                                    rowcount3++;
                                    continue;
                                }
                                if (dresults == false) {

                                    BlockElement cell = detailtables[detailtablecount]
                                            .getTableCell(rowcount3, 0);
                                    BlockElement cell2 = detailtables[detailtablecount]
                                            .getTableCell(rowcount3, 1);

                                    // These labels land in the top level beside the name-change
                                    // entries, so the departments, techniques and subject-matter
                                    // labels are read from dbhash when the activity row is built.
                                    hash.put(cell.getText(), cell2.getText());

                                } else {
                                    // Each subject-matter row becomes "1:<column 0>|TD|2:<column
                                    // 1>|TD||TR|".
                                    inroworset += "1:"
                                            + ((BlockElement) detailtables[detailtablecount]
                                                    .getTableCell(rowcount3, 0))
                                                    .getText()
                                            + "|TD|"
                                            + "2:"
                                            + ((BlockElement) detailtables[detailtablecount]
                                                    .getTableCell(rowcount3, 1))
                                                    .getText() + "|TD|" + "|TR|";
                                }

                            }
                            hash.put("SUBJECTMATTER", inroworset);

                        }

                    }

                    // A page with no recognized tables is logged with at most 100 characters of
                    // its first table and left out of the output. If the page has no tables at
                    // all, detailtables[0] throws.
                    if (hash.size() > 0) {
                        list.addElement(hash);
                    } else {
                        String msg = detailtables[0].getText();
                        if (msg.length() > 100) {
                            msg = msg.substring(0, 100);
                        }
                        System.out.println("Skipping : " + msg);
                    }
                }

            }
        }

        // Second pass: turns each gathered record into one row each for lobbyists, organizations
        // and activities.
        Hashtable hash = null;
        Enumeration enume = null;
        Hashtable dbhash = null;
        Hashtable orghash = new Hashtable();
        // Lobbyist ids start at 1001, organization ids at 101 and registration ids at 1, and each
        // rises by one as it is used.
        int counter = 1001;
        int orgcounter = 101;
        int oldcounter = 1;

        // Looked up by lobbyist name so that a name already mapped reuses its id instead of taking
        // a new one.
        Hashtable lobbyists = new Hashtable();

        Vector lobbyistcsv = new Vector();
        Vector orgcsv = new Vector();
        Vector actcsv = new Vector();

        DropdownHashtable lobbyistcsvline = null;
        DropdownHashtable orgcsvline = null;
        DropdownHashtable actcsvline = null;

        enume = list.elements();
        while (enume.hasMoreElements()) {
            // Each record starts with fresh row tables, so no field carries over from the previous
            // record.
            lobbyistcsvline = new DropdownHashtable();
            orgcsvline = new DropdownHashtable();
            actcsvline = new DropdownHashtable();

            hash = (Hashtable) enume.nextElement();
            // The returned copy keeps the keys as they are and holds trimmed text and reformatted
            // dates.
            dbhash = normalizeRecord(hash);

            String consultingfirm = "";
            String consultinglobbyistname = "";
            String orgname = "";
            String parentorg = "";
            String orgtype = "";
            String orgaddr = "";
            String lobbyistname = "";
            String recordno = "";

            Hashtable orghash2 = null;

            String name = null;

            // Consultant registrations take the lobbyist name from NAME and the organization name
            // from the top-level "Client:" entry.
            if ("Lobbyist:".equals(dbhash.get("TYPE"))) {
                consultinglobbyistname = (String) dbhash.get("NAME");
                orgname = (String) dbhash.get("Client:");

                lobbyistcsvline.put("Type", "Consultant");
                lobbyistcsvline.put("Lobbyist Name", dbhash.get("NAME"));
                lobbyistcsvline.put("Consulting Firm",
                        nullToEmpty(dbhash.get("Consulting firm:")));
                lobbyistcsvline.put("Active Date", dbhash.get("Active from:"));
                lobbyistcsvline.put("Position", "");

                // This assumes the page had a registrant table; without one, regist is null and
                // the get call throws.
                Hashtable regist = (Hashtable) dbhash.get("REGISTRANTHASH");
                String val = (String) regist.get("Consulting firm:");
                // When the registrant table has no "Consulting firm:" row, the business-address
                // row is used as the address.
                if (val == null) {
                    val = (String) regist.get("Lobbyist business address:");
                }
                lobbyistcsvline.put("Address", val);
                lobbyistcsvline.put("Telephone", regist.get("Telephone number:"));
                lobbyistcsvline
                        .put("Fax", nullToEmpty(regist.get("Fax number:")));
                lobbyistcsvline.put("Former Public Office Holder",
                        nullToEmpty(regist.get("Former public office holder:")));

                Hashtable lhash = (Hashtable) dbhash.get("CLIENTHASH");

                // For a consultant, the organization address comes from the client table's
                // "Client:" row, and the type is recorded as "In-House".
                orgaddr = (String) lhash.get("Client:");
                orgtype = "In-House";

            } else if (!("Organization:".equals(dbhash.get("TYPE")))
                    && !("Corporation:".equals(dbhash.get("TYPE")))) {
                System.out.println("Skipping: " + dbhash.get("TYPE") + " - "
                        + dbhash.get("NAME"));
                continue;

            } else {

                // For organizations and corporations, the responsible officer is recorded as the
                // lobbyist, and the organization is the registration's own NAME.
                lobbyistcsvline.put("Type", "In-House");
                lobbyistcsvline.put("Lobbyist Name",
                        nullToEmpty(dbhash.get("Responsible Officer:")));
                lobbyistcsvline.put("Consulting Firm",
                        nullToEmpty(dbhash.get("Consulting firm:")));
                lobbyistcsvline.put("Active Date", dbhash.get("Active from:"));
                lobbyistcsvline.put("Position", dbhash.get("Position Title:"));

                Hashtable lhash = (Hashtable) dbhash.get("CLIENTHASH");
                orgname = (String) dbhash.get("NAME");
                // The client table labels its address row after the registration type, so the
                // lookup key follows TYPE.
                if ("Organization:".equals(dbhash.get("TYPE"))) {
                    orgaddr = (String) lhash.get("Organization:");
                    orgtype = "Organization";
                } else {
                    orgaddr = (String) lhash.get("Corporation:");
                    orgtype = "Corporation";
                }

                lobbyistcsvline.put("Address", orgaddr);
                lobbyistcsvline.put("Telephone", lhash.get("Telephone number:"));
                lobbyistcsvline.put("Fax",
                        nullToEmpty(lhash.get("Fax number:")));
                lobbyistcsvline
                        .put("Former Public Office Holder",
                                nullToEmpty(lhash
                                        .get("Former public office holder:")));
            }

            // consultinglobbyistname is set only in the consultant branch and stays "" for
            // in-house records.
            if (lobbyists.get(consultinglobbyistname) != null) {
                recordno = (String) lobbyists.get(consultinglobbyistname);
            } else {
                // A new id is taken from the counter: the first record gets 1001, the next new one
                // 1002.
                recordno = counter + "";
                counter++;
            }

            lobbyistcsvline.put("Lobbyist Id", recordno);

            // When the organization name is already mapped, no organization fields are set for
            // this record.
            if (orghash.get(orgname) != null) {
                String orgrecordno = (String) orghash.get(orgname);
            } else {

                // A new organization gets the next id, starting at 101, and is linked back to the
                // lobbyist through recordno.
                orgcsvline.put("Organization Id", orgcounter + "");
                orgcounter++;

                orgcsvline.put("Associated Lobbyist", recordno);

                Hashtable lhash = (Hashtable) dbhash.get("CLIENTHASH");

                orgcsvline.put("Name", orgname);
                orgcsvline.put("Address", orgaddr);
                orgcsvline.put("Type", orgtype);

                orgcsvline.put("Telephone", lhash.get("Telephone number:"));
                orgcsvline.put("Fax", nullToEmpty(lhash.get("Fax number:")));
                orgcsvline.put("Responsible Officer", nullToEmpty(lhash
                        .get("Principal representative of the client:")));
                orgcsvline.put("Position",
                        nullToEmpty(lhash.get("Position title:")));

                orgcsvline.put("Parent Company",
                        nullToEmpty(lhash.get("Parent:")));

                orgcsvline.put("Coalition",
                        nullToEmpty(lhash.get("Coalition:")));
                orgcsvline.put("Subsidiary",
                        nullToEmpty(lhash.get("Subsidiary:")));

                orgcsvline.put("Last Fiscal End Date", nullToEmpty(lhash
                        .get("End date of the client's last completed financial year:")));

                // The packed FUNDING and INTERNALS strings from the first pass are copied here, or
                // "" if the page had no such table.
                orgcsvline.put("Funding Details",
                        nullToEmpty(dbhash.get("FUNDING")));
                orgcsvline.put("Corporate Lobbyist Details",
                        nullToEmpty(dbhash.get("INTERNALS")));
            }

            // Every written record gets its own registration id (1, 2, 3, ...), whether or not its
            // lobbyist or organization is new.
            actcsvline.put("Registration Id", oldcounter + "");
            oldcounter++;

            // The activity row points at the same id as the lobbyist row, which links the two
            // files.
            actcsvline.put("Lobbyist Link", recordno);

            // These long keys must match the page labels character for character, because
            // normalizeRecord changes only values, never keys.
            actcsvline.put("Departments Involved",
                    dbhash
                            .get("Federal departments or organizations which have been or will be communicated with during the course of the undertaking:"));
            actcsvline
                    .put("Communication Techniques",
                            dbhash
                                    .get("Communication techniques that have been used or are expected to be used in the course of the undertaking:"));
            actcsvline.put("Active Date", dbhash.get("Active from:"));

            actcsvline.put("Activity Description",
                    nullToEmpty(dbhash.get("Description of the organization's activities:")));

            // The summary is made up from the organization name rather than read from the page.
            actcsvline.put("Activity Summary", "Summary for " + orgname);

            actcsvline
                    .put("Subject Matter", dbhash.get("Information about Subject matter:"));
            actcsvline.put("Subject Matter Details",
                    dbhash.get("SUBJECTMATTER"));

            // Adds a constant "nothing" column to every row of all three files.
            lobbyistcsvline.put("nothing", "nothing");
            orgcsvline.put("nothing", "nothing");
            actcsvline.put("nothing", "nothing");

            // Each list receives one row per written record; its header comes from the first
            // record's keys.
            addRecord(lobbyistcsv, lobbyistcsvline);
            addRecord(orgcsv, orgcsvline);
            addRecord(actcsv, actcsvline);

        }

        // write the csv files
        writeCsv("scripts/lobby/lobbyists.csv", lobbyistcsv);
        // Paths are relative to the working directory, and the scripts/lobby directory must
        // already exist for the files to be created.
        writeCsv("scripts/lobby/orgs.csv", orgcsv);
        writeCsv("scripts/lobby/activities.csv", actcsv);

        System.out.println("Done!");
    }

    /**
     * Writes a list made by addRecord: element 0 is the header array and each later element is one
     * row of values, all String[].
     */
    public static void writeCsv(String filename, Vector lines) {
        try {
            System.out.println("Creating " + filename);
            File f = new File(filename);
            // FileOutputStream truncates any file already at this path.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
            PrintWriter writer = new PrintWriter(dos);
            CsvWriter writer2 = new CsvWriter(
                    writer);
            for (int x = 0; x < lines.size(); x++) {
                writer2.writeRow((String[]) lines.elementAt(x));
            }

            // Closing the PrintWriter flushes its buffer and closes the underlying stream.
            writer.close();

        } catch (Exception e) {
            // Failures are only printed, not rethrown, so the caller goes on to the next file and
            // still prints "Done!".
            e.printStackTrace();
        }
    }

    /**
     * Flattens one row table into parallel key and value arrays in the table's enumeration order,
     * so keys[i] names values[i].
     */
    public static void addRecord(Vector list, DropdownHashtable hash) {
        String[] keys = new String[hash.size()];
        String[] values = new String[hash.size()];
        int count = 0;
        Enumeration enume = hash.keys();
        while(enume.hasMoreElements()){
            keys[count] = (String)enume.nextElement();
            values[count] = (String) hash.get(keys[count]);
            count++;
        }
        // the first record also supplies the header row
        if (list.size() == 0) {
            // The header is added only while the list is empty, so it always comes from the first
            // record added.
            list.addElement(keys);
        }
        list.addElement(values);
        System.out.println(values.toString());
    }

    /**
     * Turns a missing value into "" and anything else into its toString().
     */
    static public String nullToEmpty(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    /**
     * Splits on CR and LF with the delimiters returned as tokens, so each line-break character
     * becomes a token that trims to empty. counter counts the empty tokens since the last text
     * piece.
     */
    static public String normalizeText(String value, boolean name) {
        String retstring = "";

        // These label phrases are removed before splitting, so they never appear in the cleaned
        // value.
        value = Util.replaceString(value, "Lobbyist business address", "");
        value = Util.replaceString(value, "Name change history", "");
        StringTokenizer strt = new StringTokenizer(value, "\r\n", true);

        int counter = 0;
        while (strt.hasMoreTokens()) {
            String tmp = strt.nextToken().trim();

            if (tmp.length() > 0) {
                // line
                if (name == false) {
                    // In line mode a newline is added only after two or more empty tokens.
                    // "A\r\nB" gives "A\nB", but "A\nB" counts one and gives "AB".
                    if (counter > 1) {
                        retstring += "\n";
                    }
                }
                // name
                else {
                    // In name mode, pieces are joined with single spaces, so "Smith\r\nJohn"
                    // becomes "Smith John".
                    if (retstring.length() > 0) {
                        retstring += " ";
                    }
                }
                retstring += tmp;
                // The count restarts after each text piece, so line breaks before the first piece
                // never add a leading newline.
                counter = 0;
            } else {
                counter++;
            }
        }
        return retstring;
    }

    /**
     * Converts a yyyy-mm-dd value to yyyy/mm/dd. The day part is everything from index 8 on. A
     * null value, or one with no "-" after its first character, is returned unchanged.
     */
    static public String formatDate(String value) {
        if (value != null) {
            if (value.indexOf("-") > 0) {
                String year = value.substring(0, 4);
                String month = value.substring(5, 7);
                String day = value.substring(8);

                value = year + "/" + month + "/" + day;
            }
        }

        return value;
    }

    /**
     * Builds a copy of the record with the same keys. Nested Hashtables are normalized
     * recursively; every other value goes through normalizeText.
     */
    static public Hashtable normalizeRecord(Hashtable in) {
        Hashtable retvalue = new Hashtable();
        Enumeration enume = in.keys();
        while (enume.hasMoreElements()) {
            String key = (String) enume.nextElement();
            Object value = in.get(key);
            if (value instanceof Hashtable) {
                value = normalizeRecord((Hashtable) value);
            } else {
                // Only these name-like keys are joined with spaces; all other values keep their
                // line structure.
                boolean name = ("NAME".equals(key) || "Consultant lobbyist name:"
                        .equals(key)) || "Responsible Officer:".equals(key);
                value = normalizeText(value.toString(), name);
            }

            // Date keys are reformatted after the text cleanup, and this applies inside nested
            // tables as well, since the same method runs on them.
            if ("Active from:".equals(key)
                    || "End date of the client's last completed financial year:"
                            .equals(key)) {
                value = formatDate(value.toString());
            }

            retvalue.put(key, value);
        }
        return retvalue;
    }
}
