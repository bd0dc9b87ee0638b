/*
 * Serves the admin page for the ranking formula, and sends any request without an ADMIN entry in
 * long-term state to the error page. Submit stores the posted formula in the global properties
 * with its line breaks encoded as <SUB NL>, then pushes those properties to the server config and
 * reloads them. Test evaluates the formula with OGNL against each bug in the current list and puts
 * per-item ranks or errors into testOutput as escaped HTML. Both paths then copy every global
 * property into the current request map for the page.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import ognl.Ognl;

public class AdminRank implements Action {

    public void process( Request request ) {
        try {
            // This check returns before any config is read or written.
            if (request.mLongTerm.get("ADMIN") == null) {
                request.mCurrent.put("page", "com.other.error");
                request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            AdminMenu.buildBreadcrumbs(request);


            ConfigInfo configInfo = ContextManager.getConfigInfo(request);
            BugManager bugManager = ContextManager.getBugManager(request);
            Properties prop = ContextManager.getGlobalProperties(request);

            if (request.mCurrent.get("Submit") != null) {
                //save data
                String rankFormula = (String) request.mCurrent.get("RankFormula");
                if (rankFormula != null) {
                    // \r\n is replaced first so a Windows break becomes one marker, not two:
                    // "a\r\nb" gives "a<SUB NL>b".
                    rankFormula = RegexUtil.replaceAll(rankFormula, "\r\n", "<SUB NL>");
                    rankFormula = RegexUtil.replaceAll(rankFormula, "\n", "<SUB NL>");
                    rankFormula = RegexUtil.replaceAll(rankFormula, "\r", "<SUB NL>");
                }
                prop.put("RankFormula", rankFormula);
                // The server config is written and then the global properties are reloaded, so
                // later requests read the new formula.
                configInfo.updateHashtable( ConfigInfo.SERVER, prop);
                ContextManager.getInstance().setGlobalProperties();

            } else if (request.mCurrent.get("Test") != null){
                //Test the formula
                StringBuffer output = new StringBuffer();

                String rankFormula = (String) request.mCurrent.get("RankFormula");
                if (rankFormula != null && rankFormula.length() > 0){
                    rankFormula = RegexUtil.replaceAll(rankFormula, "<SUB NL>", "\r\n");
                    rankFormula = RegexUtil.replaceAll(rankFormula, "<SUB NL>", "\n");
                    rankFormula = RegexUtil.replaceAll(rankFormula, "<SUB NL>", "\r");

                    output.append("Executing formula: " + rankFormula + "\n\n");

                    Vector results = bugManager.getBugList(MainMenu.getSetDefinition(request),request);
                    Object value = null;
                    for (int i=0; i < results.size(); i++){
                        BugStruct b = (BugStruct) results.elementAt(i);
                        try {
                            // A bug from the list may lack its history, so it is loaded in full
                            // before the formula reads it.
                            if (b.mBugHistory == null){
                                //Not already completely loaded, load now
                                b = bugManager.loadBug(b.mId);
                            }
                            // The bug is the OGNL root, and its context is built with
                            // BugStruct.RANK_FORMULA_ACCESS. The result is parsed as a Double, so
                            // a non-numeric result ends up on an error line.
                            value = Ognl.getValue(rankFormula, Ognl.createDefaultContext(b, BugStruct.RANK_FORMULA_ACCESS), b);
                            output.append("Item: " + Project.getUniqueProjectId(b) + " Rank: " + Double.valueOf(value.toString()) + "\n");
                        } catch (Exception e){
                            output.append("Error for " + Project.getUniqueProjectId(b) + ":" + e.toString() + "\n");
                        } catch (Error e){
                            output.append("Error for " + Project.getUniqueProjectId(b) + ":" + e.toString() + "\n");
                        }
                    }

                }
                // The output is escaped before it goes into the textarea.
                request.mCurrent.put("testOutput", "<b>Test Results:</b> <br><TEXTAREA class=fullLine rows=10 cols=\"\">" + ModifyBug.escapeHTML(output.toString(), request, true) + "</textarea><br><br>");
            }

            //Grab updated values again
            String rankFormula = (String) request.mCurrent.get("RankFormula");
            Enumeration e = prop.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String value = prop.getProperty(name);
                request.mCurrent.put(name, value);
            }

            // This restores the submitted text; with no formula in the form, the stored value
            // stays.
            if (rankFormula != null){
                request.mCurrent.put("RankFormula", rankFormula);
            }
        } catch (Exception exp) {
            ExceptionHandler.handleException(exp);
            request.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
        }
    }
}
