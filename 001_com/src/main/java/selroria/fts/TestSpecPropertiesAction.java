/*
 * Shows and saves two test spec settings held in the global properties: the default test spec type
 * and the disableModulesAsChildren flag. Only requests whose test spec type is ADMIN get past the
 * first check. On Submit the values are written to the server config, and the global properties
 * are reloaded. Every request then refills the page with a type option list and the flag's
 * checkbox state.
 */
package selroria.fts;

import com.other.Action;
import com.other.AdminServer;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;

import java.util.Properties;

public class TestSpecPropertiesAction implements Action {

    /**
     * ACCESS_LEVELS and ACCESS_LEVEL_LABELS are paired by index, so both arrays must keep the same
     * length and order.
     */
    public final static String[] ACCESS_LEVELS = new String[] { "NORMAL","ADMIN","TESTER","READONLY","NOACCESS"};

    public final static String[] ACCESS_LEVEL_LABELS = new String[] { "<SUB sFTSNormal>","<SUB sFTSAdministrator>","<SUB sFTSTester>","<SUB sFTSReadonly>", "<SUB sFTSNoAccess>"};

    public TestSpecPropertiesAction() {
    }
 
    /**
     *  Shows and saves the test spec properties; admins only.
     *
     *@param  r  the current request
     */
    public void process(Request r) {
        try {
            if (!"ADMIN".equals( TestCaseManager.getTestSpecType(r) )) { 
                r.mCurrent.put("page", "com.other.error");
                r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            ConfigInfo config = ContextManager.getConfigInfo(r);
            Properties globals = ContextManager.getGlobalProperties(r);

            if (r.mCurrent.get("Submit") != null) {
                AdminServer.mirrorPropsFromBase(globals);
                // globals is a Hashtable, so a missing testSpecDefaultType puts null and throws
                // NullPointerException. The catch below turns that into the editing error message.
                globals.put("testSpecDefaultType", r.mCurrent.get("testSpecDefaultType"));

                // A checkbox is sent only when it is checked, so its absence removes the key
                // rather than storing a false value.
                if (r.mCurrent.get("disableModulesAsChildren") != null) {
                    globals.put("disableModulesAsChildren", "1");
                } else {
                    globals.remove("disableModulesAsChildren");
                }

                // The server config is updated before the global properties are reloaded, so the
                // reload picks up the new values.
                config.updateHashtable(ConfigInfo.SERVER, globals);
                ContextManager.getInstance().setGlobalProperties();
            }
            AdminServer.mirrorPropsFromBase(globals);
            String currentType = TestCaseManager.getTestSpecDefaultType(r);

    	    r.mCurrent.put("typeList", buildTypeOptions(currentType));
            if (globals.get("disableModulesAsChildren") != null) {
                r.mCurrent.put("disableModulesAsChildrenChecked", "CHECKED");
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
        }

    }

    /**
     * Builds one option per access level and marks a match as selected. For example, "TESTER"
     * selects the third option, while null or an unknown type selects none.
     */
    public static String buildTypeOptions(String currentType) {
        String ret = "";
        
        for (int i = 0; i < ACCESS_LEVELS.length; i++) {
            String selected = "";
            if (ACCESS_LEVELS[i].equals(currentType)) {
                selected = "selected";
            }
            
            ret += "\n<option value=" + ACCESS_LEVELS[i] + " "+selected+">"+ACCESS_LEVEL_LABELS[i];
            
        }
        return ret;
    }

}
