/*
 * Handles a chart request: depending on flags in request.mCurrent it resets chart settings, runs a
 * stored chart, opens the chart editor, deletes a chart, or defines (and optionally saves) a
 * one-time chart. It then reads the chart settings from request parameters, checks them, and
 * writes them back into request.mLongTerm. process is the entry point. validateMargin and
 * validateSize each check one setting, store the result and append any complaint to a shared
 * StringBuffer, which ends up in mCurrent under "drawChartNote". Branches that hand off to another
 * page call HttpHandler.processChain and return early; the others fall through to the settings
 * code at the bottom.
 */
package com.other;

import java.awt.Frame;

public class DrawChart implements Action
{
    /**
     * Removes every chart setting key from mLongTerm so that the getAttributeOrDefault calls in
     * process fall back to their defaults next time, and routes the request to the chart admin
     * page.
     */
    public static void resetChartSettings (final Request request)
    {
        request.mCurrent.put ("page", "com.other.AdminChart");

        request.mLongTerm.remove ("choice1");
        request.mLongTerm.remove ("choice2");
        request.mLongTerm.remove ("choice3");

        request.mLongTerm.remove ("ChartType");
        request.mLongTerm.remove ("lMargin");
        request.mLongTerm.remove ("lMargin");
        request.mLongTerm.remove ("rMargin");
        request.mLongTerm.remove ("tMargin");
        request.mLongTerm.remove ("bMargin");
        request.mLongTerm.remove ("cWidth");
        request.mLongTerm.remove ("cHeight");
        request.mLongTerm.remove ("c3D");

        request.mLongTerm.remove ("Period");
        request.mLongTerm.remove ("firstDay");

        request.mLongTerm.remove ("SD1day");
        request.mLongTerm.remove ("SD1month");
        request.mLongTerm.remove ("SD1year");
        request.mLongTerm.remove ("ED1day");
        request.mLongTerm.remove ("ED1month");
        request.mLongTerm.remove ("ED1year");

        request.mLongTerm.remove ("showValues");
        request.mLongTerm.remove ("legend");

        request.mLongTerm.remove("chartFilterId");
    }

    /**
     * Reads the named margin (default "0.1") and stores it in mLongTerm, replacing it with "0.1"
     * if it does not parse as a double or lies outside 0.0 to 0.5 inclusive; for example "0.7" or
     * "abc" store "0.1" and append "Left margin must be...", while "0.25" is stored unchanged as
     * the original string.
     */
    public void validateMargin (
                                       final Request request,
                                       final String requestParamName,
                                       final String marginMeaning,
                                       final StringBuffer note)
    {
        double margin;
        boolean marginIsInvalid;
        String marginStr =
            request.getAttributeOrDefault (
            requestParamName, "0.1");

        try
        {
            margin = Double.valueOf (marginStr).doubleValue ();
            marginIsInvalid = false;
        }
        catch (Exception e)
        {
            marginIsInvalid = true;
            margin = 0.1;
        }

        if (marginIsInvalid
            || margin > 0.5
            || margin < 0.0)
        {
            marginStr = "0.1";
            // Uses <br> to separate this message from any earlier one, so the combined note
            // renders one complaint per line.
            if (note.length () > 0)
                note.append ("<br>");
            note.append (
            marginMeaning + " margin must be a number between 0.0 and 0.5.");
        }

        request.mLongTerm.put (requestParamName, marginStr);
    }

    /**
     * Same pattern as validateMargin, but for whole-number pixel sizes from 200 to 1000 inclusive
     * with default "500"; "1200" or "350.5" (parseInt fails) both become "500" with a note.
     */
    public void validateSize (
                                     final Request request,
                                     final String requestParamName,
                                     final String sizeMeaning,
                                     final StringBuffer note)
    {
        String sizeStr;
        boolean sizeIsInvalid;
        int size;

        sizeStr = request.getAttributeOrDefault (requestParamName, "500");
        try
        {
            size = Integer.parseInt (sizeStr);
            sizeIsInvalid = false;
        }
        catch (Exception e)
        {
            sizeIsInvalid = true;
            size = 500;
        }
        if (sizeIsInvalid
            || size > 1000
            || size < 200)
        {
            sizeStr = "500";
            if (note.length () > 0)
                note.append ("<br>");
            note.append (
            "Chart " + sizeMeaning
            + " must be an integer between 200 and 1000.");
        }
        request.mLongTerm.put (requestParamName, sizeStr);
        // The size is written to mCurrent as well as mLongTerm, unlike the margins, which go only
        // to mLongTerm.
        request.mCurrent.put (requestParamName, sizeStr);
    }

    public void process (final Request request)
    {
        String action = request.getAttribute ("action");

        // A "default" flag wipes all saved chart settings and leaves at once through the chain,
        // before any chart lookup.
        if (request.mCurrent.get ("default") != null)
        {
            DrawChart.resetChartSettings (request);
            HttpHandler.getInstance ().processChain (request);
            return;
        }

        BugManager bugManager = ContextManager.getBugManager (request);
        ChartStruct chart = null;
        UserProfile profile =
            (UserProfile) request.mLongTerm.get ("userProfile");

        // The sys_ variants of run, edit and delete copy sys_cs into cs, so the code after them
        // reads the chart id from cs in either case.
        if (request.mCurrent.get ("run") != null
            || request.mCurrent.get ("sys_run") != null)
        {
            if (request.mCurrent.get ("sys_run") != null)
                request.mCurrent.put ("cs", request.mCurrent.get ("sys_cs"));
            // cs is parsed as a long here with no try around it, so the run path expects a numeric
            // chart id.
            chart =
                bugManager.getChart (
                Long.parseLong ((String) request.mCurrent.get ("cs")));
            if (chart == null)
            {
                request.mCurrent.put ("page", "com.other.error");
                request.mCurrent.put ("errorMessage", "Chart does not exist.");
                HttpHandler.getInstance ().processChain (request);
                return;
            }
            // Nothing returns here: the stored chart is placed under "runChart" and the flow
            // continues, so the runChart branch below populates the request from it.
            request.mCurrent.put ("runChart", chart);

            // continue below, like if chart had just been changed

        }

        if (request.mCurrent.get ("edit") != null
            || request.mCurrent.get ("sys_edit") != null)
        {
            if (request.mCurrent.get ("sys_edit") != null)
                request.mCurrent.put ("cs", request.mCurrent.get ("sys_cs"));
            request.mCurrent.put ("page", "com.other.AdminChart");
            HttpHandler.getInstance ().processChain (request);
            return;
        }

        // Unlike edit and delete, setDefaults does not return after the chain call, so the
        // settings code below still runs for this request.
        if (request.mCurrent.get ("setDefaults") != null)
        {
            request.mCurrent.put ("page", "com.other.AdminChart");
            HttpHandler.getInstance ().processChain (request);
        }
        else if (request.mCurrent.get ("delete") != null
            || request.mCurrent.get ("sys_delete") != null)
        {
            if (request.mCurrent.get ("sys_delete") != null)
                request.mCurrent.put ("cs", request.mCurrent.get ("sys_cs"));
            try
            {
                // Here cs is parsed as an int. A parse or delete failure is only logged, and the
                // request still goes to the chart admin page.
                bugManager.deleteChart (
                Integer.parseInt (request.getAttribute ("cs")));
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException (e);
            }
            request.mCurrent.put ("page", "com.other.AdminChart");
            HttpHandler.getInstance ().processChain (request);
            return;
        }
        else if (request.mCurrent.get ("runChart") != null)
        {
            // run an existing chart
            ((ChartStruct) request.mCurrent.get ("runChart")).populateRequest (request);
            MainMenu.getSetDefinition (request);

        }
        else
        {
            // define and run a new one-time chart
            SetDefinition setDefinition =
                MainMenu.getSetDefinition (request);

            // accepts 3 possible types of parameters
            // event_sys_fs - -2 - DO NOT SET FILTER
            // -1 -> new empty filter
            // else this is id of filter.
            long fsId;
            // Filter id rule: an explicit event_sys_fs wins; otherwise the id stored in
            // chartFilterId by an earlier request is used; otherwise -2 means leave the filter
            // untouched. For example, with no event_sys_fs and chartFilterId holding 7,
            // getFilter(7) supplies the filter.
            try
            {
                fsId =
                    Long.parseLong (
                    request.getAttribute ("event_sys_fs"));
            }
            catch (Exception e)
            {
                // if event_sys_fs is not specified then choose id from
                // chartFilterId.
                if (request.mLongTerm.get ("chartFilterId") != null)
                {
                    fsId = ((Long) request.mLongTerm.get ("chartFilterId")).longValue ();
                }
                else
                {
                    fsId = -2;
                }
            }

            // Both -2 and -3 skip filter assignment. -1 installs a fresh FilterStruct for this bug
            // manager's context, and any other value is looked up, with lookup failures only
            // logged.
            if (!(fsId == -2 || fsId == -3))
            {
                if (fsId == -1)
                {
                    setDefinition.mFilterStruct =
                        new FilterStruct (bugManager.mContextId);
                }
                else
                {
                    try
                    {
                        setDefinition.mFilterStruct = bugManager.getFilter (fsId);
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handleException (e);
                    }
                }
            }
            // The chosen id is saved even when it is -2 or -3, so later requests without
            // event_sys_fs reuse the same choice.
            request.mLongTerm.put ("chartFilterId", new Long (fsId));

            // accepts parameter "chartName=[non-empty string]"
            String chartName = request.getAttribute ("chartName");
            if (chartName != null)
                chartName = RegexUtil.commasToSpaces (chartName);

            String user_chart = null;
            String sys_chart = null;

            try
            {
                if (chartName != null && chartName.length () > 0)
                {

                    // The "systemChart" parameter goes into user_chart and "userChart" into
                    // sys_chart. A chart is saved only when a non-empty name is given and at least
                    // one of them is non-empty.
                    user_chart =
                        request.getAttribute ("systemChart");
                    sys_chart =
                        request.getAttribute ("userChart");

                    if ((user_chart != null && user_chart.length () > 0)
                        || (sys_chart != null && sys_chart.length () > 0))
                    {
                        ChartStruct newChart =
                            ChartStruct.populateChartStruct (request);
                        ChartStruct oldChart = null;
                        // When the systemChart parameter is set, the existing chart is looked up
                        // with getSystemChart; otherwise it is looked up with getChart, keyed by
                        // the user's login id and the chart name.
                        if (user_chart != null && user_chart.length () > 0)
                        {
                            oldChart =
                                bugManager.getSystemChart (profile.mLoginId, chartName);
                        }
                        else
                        {
                            oldChart =
                                bugManager.getChart (profile.mLoginId, chartName);
                        }
                        if (oldChart != null)
                        {
                            // Copying the old chart's id and filename gives the new struct the
                            // identity of the chart it replaces before storeChart and addChart are
                            // called.
                            newChart.mChartId = oldChart.mChartId;
                            newChart.mFilename = oldChart.mFilename;
                        }

                        bugManager.storeChart (newChart);
                        bugManager.addChart (newChart);
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException (e);
            }
        }

        // When Chart reports no BufferedImage support, creating a Frame tests whether AWT can load
        // at all. If it cannot, process sets the error page and returns without calling
        // processChain.
        if (!Chart.supportsBufferedImage ())
        {
            try
            {
                // probe whether AWT is usable in this environment
                new Frame ();
            }
            catch (NoClassDefFoundError e)
            {
                ExceptionHandler.handleException (e);

                request.mCurrent.put ("page", "com.other.error");
                request.mCurrent.put ("errorMessage",
                    "Internal Error: Charting functionality not available.  Please review logs or contact technical support.");
                return;
            }
            catch (InternalError e)
            {
                ExceptionHandler.handleException (e);

                request.mCurrent.put ("page", "com.other.error");
                request.mCurrent.put ("errorMessage",
                    "Internal Error: Charting functionality not available.  Please review logs or contact technical support.");
                return;
            }
        }

        {
            // Builds one HTML link per entry in Chart.allChartTypes; each link carries the type
            // back to this page in the "chart" parameter, and the literal <SUB URLADD> token is
            // emitted as is.
            StringBuffer chartTypes = new StringBuffer ();
            for (int i = 0; i < Chart.allChartTypes.length; i++)
            {
                chartTypes.append (
                "<A HREF=\"<SUB URLADD>&page=com.other."
                + "DrawChart&chart="
                + Chart.allChartTypes[i]
                + "\">" 
                +    Chart.allChartTypes[i]
                    + "</a><br>");
            }

            request.mCurrent.put ("charts", chartTypes.toString ());
        }

        // fieldsHaveChanged is true whenever the two chosen fields differ, and it is used only for
        // the pie chart note below.
        boolean fieldsHaveChanged = false;
        String fieldChoice =
            request.getAttributeOrDefault ("choice1", AdminChart.defaultFieldChoice);
        request.mLongTerm.put ("choice1", fieldChoice);
        String secondFieldChoice =
            request.getAttributeOrDefault ("choice2", AdminChart.defaultSecondFieldChoice);
        if (!fieldChoice.equals (secondFieldChoice))
            fieldsHaveChanged = true;
        request.mLongTerm.put ("choice2", secondFieldChoice);

        String chartType = Chart.stackChartName;

        // An explicit "chart" name is matched against each 2D type, either bare or prefixed with
        // "3D ". A match stores its index as choice3 and sets c3D to "0" or "1"; for example "3D "
        // plus chartTypes2D[2] stores choice3 "2" and c3D "1".
        if (request.mCurrent.get ("chart") != null)
        {
            chartType = (String) request.mCurrent.get ("chart");
            for (int i = 0; i < Chart.chartTypes2D.length; i++)
            {
                if (Chart.chartTypes2D[i].equals (chartType))
                {
                    request.mLongTerm.put ("choice3", i + "");
                    request.mLongTerm.put ("c3D", "0");
                    break;
                }
                if (("3D " + Chart.chartTypes2D[i]).equals (chartType))
                {
                    request.mLongTerm.put ("choice3", i + "");
                    request.mLongTerm.put ("c3D", "1");
                    break;
                }
            }
        }
        else
        {
            // Without "chart", the first choice3 value is used as an index into chartTypes2D. A
            // missing or bad index is ignored and the chart stays a stack chart, while the raw
            // choice3 text (default "1") is still saved.
            String tmp = request.getAttributeOrDefault ("choice3", "1");
            try
            {
                String[] tmps = request.getAttributes ("choice3");
                chartType = Chart.chartTypes2D[Integer.parseInt (tmps[0])];
            }
            catch (Exception e)
            {
            }
            request.mLongTerm.put ("choice3", tmp);
        }

        StringBuffer note = new StringBuffer ();

        if ((chartType.equals (Chart.pieChartName) 
                || chartType.equals (Chart.pieChart3DName))
                && fieldsHaveChanged)
            note.append (
            "Note: Pie charts show only one criteria. The second criteria chosen is omitted.");

        // On the "add" action c3D behaves like a checkbox: if the parameter is absent from
        // mCurrent, 3D is switched off ("0").
        if ("add".equals (action))
        {
            if (request.mCurrent.get ("c3D") == null)
            {
                request.mLongTerm.put ("c3D", "0");
            }
            else
            {
                request.mLongTerm.put ("c3D", "1");
            }
        }
        // Adds the "3D " prefix when c3D is "1" and the type has none yet. A name already chosen
        // as "3D ..." through the chart parameter is not doubled.
        if (request.mLongTerm.get ("c3D") != null
            && chartType.indexOf ("3D") == -1
            && ((String) request.mLongTerm.get ("c3D")).equals ("1"))
            chartType = "3D " + chartType;

        request.mLongTerm.put ("ChartType", chartType);

        String Period =
            request.getAttributeOrDefault ("Period", "month");
        request.mLongTerm.put ("Period", Period);

        String firstDay =
            request.getAttributeOrDefault ("firstDay", "Sunday");
        request.mLongTerm.put ("firstDay", firstDay);

        Object tmp;
        // The date parts are parsed with new Integer outside any try, so a non-numeric value ends
        // process with a NumberFormatException before any later setting is stored.
        tmp = new Integer (
            request.getAttributeOrDefault ("SD1day", "1"));
        request.mLongTerm.put ("SD1day", tmp);

        tmp = new Integer (
            request.getAttributeOrDefault ("SD1month", "0"));
        request.mLongTerm.put ("SD1month", tmp);

        tmp = new Integer (
            request.getAttributeOrDefault ("SD1year", "2004"));
        request.mLongTerm.put ("SD1year", tmp);

        tmp = new Integer (
            request.getAttributeOrDefault ("ED1day", "1"));
        request.mLongTerm.put ("ED1day", tmp);

        tmp = new Integer (
            request.getAttributeOrDefault ("ED1month", "0"));
        request.mLongTerm.put ("ED1month", tmp);

        tmp = new Integer (
            request.getAttributeOrDefault ("ED1year", "2004"));
        request.mLongTerm.put ("ED1year", tmp);

        // Each validation appends to the same note, so the complaints appear in this order after
        // any pie chart note.
        validateMargin (request, "lMargin", "Left", note);
        validateMargin (request, "rMargin", "Right", note);
        validateMargin (request, "tMargin", "Top", note);
        validateMargin (request, "bMargin", "Bottom", note);

        validateSize (request, "cWidth", "width", note);
        validateSize (request, "cHeight", "height", note);

        String legend =
            request.getAttributeOrDefault ("legend", "0");

        request.mLongTerm.put ("legend", legend);

        // showValues uses the same checkbox rule as c3D, and on other actions the previously
        // stored value is left as it is.
        if ("add".equals (action))
        {
            if (request.mCurrent.get ("showValues") == null)
            {
                request.mLongTerm.put ("showValues", "0");
            }
            else
            {
                request.mLongTerm.put ("showValues", "1");
            }
        }

        request.mCurrent.put ("drawChartNote", note.toString ());

        // Fetches the set definition again after the branches above, which may have attached a
        // filter to it, and renders that filter as HTML targeting this page.
        SetDefinition setDefinition =
            MainMenu.getSetDefinition (request);

        if (setDefinition.mFilterStruct != null)
        {
            request.mCurrent.put ("M_FILTERDEF",
                setDefinition.mFilterStruct.toHtmlString (
                "com.other.DrawChart", request));
        }
    }

}
