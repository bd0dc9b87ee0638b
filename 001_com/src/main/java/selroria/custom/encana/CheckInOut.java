/*
 * Handles a check-in/check-out form for the logged-in user. process first calls loadConfig, which
 * fills the static context id and field indices from a config file whenever the file is newer than
 * the last load, so every later step reads those shared statics. On submit it filters the
 * context's records on the user field equal to the login, and if exactly one matches it runs
 * SubmitBug on that record and sends the result page. In all other cases that do not stop early,
 * it fills form defaults: AM/PM preselection, a return date one day ahead and dropdown options for
 * two fields.
 */
package selroria.custom.encana;

import com.other.Action;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SecurityOverride;
import com.other.SetDefinition;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CheckInOut implements Action, SecurityOverride {
    /**
     * Starts at -1 and is replaced by the first line of the config file; loadConfig also reloads
     * whenever this equals 0.
     */
    static public int contextId=-1;
    static public final String CONFIG_FILE = "checkInOut.cfg";

    /**
     * Starting below any value File.lastModified returns (0 or more) makes the first loadConfig
     * call always try to read the file.
     */
    static public long configModified = -1;

    // Loaded from the config file.
    static public int returnFieldIndex=0;
    static public int statFieldIndex=0;
    static public int userFieldIndex=0;
    static public int offFieldIndex=0;

    /**
     * Reads the login from the request attributes and, when a profile exists for it, stores the
     * profile in the long-term session table.
     */
    public void process(Request request) {
        loadConfig();
        String login = request.getAttribute("login");

        BugManager bm = ContextManager.getBugManager(contextId);

        UserProfile up = bm.getUserProfile(login);

        if (up!=null) request.mLongTerm.put("userProfile",up);

        // Only a submitted form goes through the lookup and submit path; a plain page view just
        // gets the defaults below.
        if (request.mCurrent.get("submit") != null) {
            // Find the bug.
            Request filterRequest = new Request();
            request.mLongTerm.put("CONTEXT", contextId+"");
            filterRequest.mLongTerm.put("CONTEXT", contextId+"");
            // The filter matches the configured user field against the login, so each user is
            // expected to own one record.
            filterRequest.mCurrent.put("field"+userFieldIndex,login);
            FilterStruct filterStruct = FilterStruct.populateFilterStruct(filterRequest);
            filterStruct.mContextId = contextId;
            SetDefinition setDef = new SetDefinition();
            setDef.mFilterStruct = filterStruct;
            setDef.mSecFilterVector = new Vector();
            setDef.mSecFilterVector.addElement(filterStruct);
            // Closed records are kept in the search, so a user whose record is closed is still
            // found.
            filterStruct.mHideClosed=false;
            Hashtable table = FilterStruct.filterBugs(setDef, bm.getBugList(), filterRequest);

            // Zero matches and several matches both set the error and return here, so none of the
            // form defaults below are filled.
            if (table.size() != 1) {
                request.mCurrent.put("ERROR","More than one entry found for "+login);
                return;
            }

            BugStruct bs = (BugStruct) table.elements().nextElement();
            // The matched id is placed in the current request before SubmitBug processes that same
            // request.
            request.mCurrent.put("mId",bs.mId+"");
            // Submit the bug.
            SubmitBug sb = new SubmitBug();
            sb.process(request);
            // These values are substitution tokens for the result page, pointing at the stat and
            // off fields of the record and at the return value.
            request.mCurrent.put("statFieldVal","<SUB bs.field"+statFieldIndex+">");
            request.mCurrent.put("returnFieldVal","<SUB custom"+returnFieldIndex+">");
            request.mCurrent.put("offFieldVal","<SUB bs.field"+offFieldIndex+">");
            request.mCurrent.put("page","selroria.custom.encana.CheckInOutResult");
        }

        // Set default values for return date.
        Date currTime = new Date();
        // Pattern "a" yields only the AM/PM marker in the system time zone; in the afternoon the
        // "out" choice is preselected.
        SimpleDateFormat sdfTod = new SimpleDateFormat("a");
        sdfTod.setTimeZone(ModifyBug.getSystemTimeZone(contextId));
        String todStr = sdfTod.format(currTime);
        if (todStr.equals("PM")) request.mCurrent.put("outSelected","selected");
        // 1000 * 3600 * 24 = 86,400,000 ms, one day, which still fits in an int, so the default
        // return date is this time tomorrow.
        Date date = new Date(currTime.getTime() + (1000 * 3600 * 24));
        DateFormat inputFormat = ModifyBug.getDateFormatInput(null);
        request.mCurrent.put("returnDefault", inputFormat.format(date));

        // Output field names for the form, followed by drop box information for
        // stat and off fields.
        request.mCurrent.put("statField","field" + statFieldIndex);
        request.mCurrent.put("returnField","field" + returnFieldIndex);
        request.mCurrent.put("offField","field" + offFieldIndex);
        // The stat and off fields must have dropdown lists, because their list objects are cast to
        // DropdownHashtable here.
        DropdownHashtable list = (DropdownHashtable) ContextManager.getBugManager(contextId).getField(statFieldIndex).mList;
        request.mCurrent.put("statFieldOptions",list.getDropdown("Out",null,null,true,false));
        list = (DropdownHashtable) ContextManager.getBugManager(contextId).getField(offFieldIndex).mList;
        request.mCurrent.put("offFieldOptions",list.getDropdown(null,null,null,true,false));
    }

    // Helper method for loading configuration information.
    // If the file has changed since the last load, reload it.
    private void loadConfig() {
        File configFile = new File(CONFIG_FILE);
        // Reloads when the file is newer than the last successful open or the context id is 0;
        // otherwise earlier values stay in place.
        if (contextId == 0 || configFile.lastModified() > configModified) {
            try {
                DataInputStream input = new DataInputStream(new FileInputStream(configFile));
                // The timestamp is recorded before parsing, so a file with a bad line is not
                // retried until it is modified again.
                configModified = configFile.lastModified();
                // The file holds one integer per line in this order: context id, stat, return,
                // user and off field index.
                contextId = Integer.parseInt(input.readLine());
                statFieldIndex = Integer.parseInt(input.readLine());
                returnFieldIndex = Integer.parseInt(input.readLine());
                userFieldIndex = Integer.parseInt(input.readLine());
                offFieldIndex = Integer.parseInt(input.readLine());
                input.close();
            } catch (Exception e) {
                // If a read or parse fails, fields parsed before the failing line keep their new
                // values and the rest keep their old ones.
                ExceptionHandler.handleException(e);
            }
        }
    }
}
