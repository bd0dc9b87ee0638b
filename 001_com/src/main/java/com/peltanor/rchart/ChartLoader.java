/*
 * Builds a configured Chart from named string parameters. The parameters come from a text file or
 * URL read by loadFile, from setParameter calls, or from the host applet's own parameters.
 * getParameter checks the loaded NAME=value pairs first and then the applet, and the typed getters
 * fall back to a default on empty or unparsable text. build optionally loads the data file and
 * then calls buildChart. buildChart opens a JDBC source if one is configured, then reads the
 * title, labels, axes, legend, up to 49 numbered series, the per-plotter and chart-wide settings,
 * and returns the finished chart. While that source is open, a loaded value that starts with JDBC:
 * is replaced by the result of running it as a query, with [%name] placeholders bound from
 * setSQLParameter values.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.FontStyleSpec;
import com.peltanor.rchart.drawing.ChartImage;
import com.peltanor.rchart.drawing.ChartResources;
import com.peltanor.rchart.drawing.ChartColor;

import java.applet.Applet;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Loads parameters from any source and creates Chart objects
 * It provides a set of common funcionality to parse parameters
 */

public class ChartLoader {
    /**
     * Charset name that loadFile passes to InputStreamReader for both local files and URL streams.
     * When empty, the readers are built without a charset, so the platform default applies.
     */
    public String fileEncoding = ""; // Used to determine the encoding when loading from a file
    private Applet applet;
    /**
     * Non-null only during buildChart, and only when JDBC_DATABASE is given. While it is set,
     * executeJDBCQuery turns loaded values that begin with JDBC: into query results. buildChart
     * closes it and sets it back to null before returning.
     */
    private JDBCSource jdbcSource = null;
    /**
     * Cast to Frame and used as the owner of the ParamInput dialog that substituteParameters shows
     * when promptForParameters is on.
     */
    private Object parentFrame = null;
    /**
     * Holds the chart produced by the last buildChart run. It is assigned before the optional
     * direct paint, so the chart is already on the loader when the applet paints.
     */
    public Chart gChart = null;
    /**
     * When true and an applet exists, buildChart sizes the chart to the applet and calls its paint
     * method. build clears it for PAINT_DIRECT=NO. buildChart forces it back to true when there is
     * no applet.
     */
    public boolean paintDirect = true;

    /**
     * Raw title and axis-label texts as read by the last buildChart run, kept on the loader after
     * the chart objects are made from them.
     */
    String chartTitle;
    String titleFont;
    String titleColor;
    String y2LabelText;
    String y2LabelFont;
    String y2LabelColor;
    String xLabelText;
    String yLabelText;
    String xLabelFont;
    String yLabelFont;
    String xLabelColor;
    String yLabelColor;
    double unusedM;
    double unusedNew;
    double unusedK;
    double unusedS;
    double unusedQ;
    /**
     * LEGEND_POSITION text read by the last build. Only RIGHT, TOP and BOTTOM change the chart
     * layout.
     */
    String legendPosition;
    /**
     * Name of the series the buildChart loop is reading. An empty value ends the loop.
     */
    String currentSeriesName;

    /**
     * Per-series arrays are indexed by the number k in SERIE_k. buildChart only writes indexes 1
     * to 49, so index 0 is never filled.
     */
    public String pSeriesNames[] = new String[50];
    /**
     * SERIE_DATA_k text, already converted from dates to numbers when it held a slash. The max,
     * min and close arrays keep the matching range texts for line series.
     */
    String pSeriesData[] = new String[50];
    String pSeriesMaxData[] = new String[50];
    String pSeriesMinData[] = new String[50];
    String pSeriesCloseData[] = new String[50];
    /**
     * Series objects for each k. An entry is null when SERIE_TYPE_k matched none of the handled
     * types, and then the common series settings are skipped for it.
     */
    public DataSerie pSeries[] = new DataSerie[50];
    public int pnumSeries = 0;
    boolean loaded;

    /**
     * Loaded parameters as parallel name and value arrays. Only the first paramCount entries are
     * live, so setting paramCount to 0 forgets all of them without clearing the arrays.
     */
    String paramNames[] = new String[1500];
    String paramValues[] = new String[1500];
    int paramCount = 0;
    /**
     * When true, a [%name] placeholder with no stored SQL value opens a ParamInput dialog that
     * asks the user for it.
     */
    public boolean promptForParameters = false;
    /**
     * File or URL that build loads when autoLoadDataFile is set and no applet exists. With an
     * applet, the DATAFILE parameter replaces it.
     */
    private String dataFileName = "";
    // SQL parameter substitution values

    private String sqlParamNames[] = new String[10];
    /**
     * SQL placeholder values set through setSQLParameter, held as parallel arrays with
     * sqlParamCount entries in use and room for ten names.
     */
    private String sqlParamValues[] = new String[10];
    private int sqlParamCount = 0;

    /**
     * With an applet, getParameter falls back to the applet's parameters, relative file names
     * resolve against its code base, and build reads DATAFILE from it.
     */
    public ChartLoader(Applet applet) {
        this.applet = applet;
        paramCount = 0;
    }

    /**
     * Without an applet, parameters come only from loaded files and setParameter, and buildChart
     * sizes the chart from WIDTH and HEIGHT.
     */
    public ChartLoader() {
        paramCount = 0;
    }

    /**
     * Exact, case-sensitive linear search. It returns null for an unknown name, which lets
     * substituteParameters decide whether to prompt or leave the placeholder as it is.
     */
    private String findSQLParameter(String paramName) {

        for (int i = 0; i < sqlParamCount; i++)
            if (sqlParamNames[i].compareTo(paramName) == 0)
                return sqlParamValues[i];
        return null;
    }

    // Each [%name] (or '[%name]') with a value becomes a ? and its value is added to values, to be bound
    private String substituteParameters(String pVal, java.util.Vector values) {

        // Example: "SELECT v FROM t WHERE a='[%A]' AND b=[%B]" with A set to 1, B unset and no
        // prompting. The quoted '[%A]' becomes ?, "1" is appended to values, and [%B] is left
        // untouched. The result is "SELECT v FROM t WHERE a=? AND b=[%B]".
        int init = pVal.indexOf("[%"), end = pVal.indexOf("]", init);
        // Text without any [%, such as a plain query, is returned unchanged and nothing is added
        // to values.
        if (init == -1)
            return pVal;
        // The loop stops as soon as a [% has no later closing bracket. The remaining text is then
        // returned as it stands.
        while (init >= 0 && end >= 0 && end > init) {
            String pName = pVal.substring(init + 2, end);
            String val = findSQLParameter(pName);
            // Prompting happens only when no value was stored for the name. A cancelled dialog
            // leaves val null, so the placeholder stays in the text.
            if (val == null && promptForParameters) {
                ParamInput ed = new ParamInput((Frame) parentFrame, pName);
                ed.show();
                if (!ed.cancelled)
                    val = ed.result;
                ed = null;
            }

            // An unresolved placeholder stays in the string, so the next search starts past its
            // bracket. Otherwise the same [% would be found again on every pass.
            int next = end + 1;
            if (val != null) {
                // If the placeholder is wrapped in single quotes, the quotes are widened into the
                // replaced range. This keeps a bound value from ending up inside a quoted literal
                // ('?'), where it would not act as a parameter.
                if (init > 0 && pVal.startsWith("'", init - 1) && pVal.startsWith("'", end + 1)) {
                    init--;
                    end++;
                }
                pVal = pVal.substring(0, init) + "?" + pVal.substring(end + 1,
                        pVal.length());
                values.addElement(val);
                // After replacement the ? sits at init, so the next search starts just after it,
                // in the shortened string.
                next = init + 1;
            }
            init = pVal.indexOf("[%", next);
            if (init == -1)
                return pVal;
            end = pVal.indexOf("]", init);
        }
        return pVal;

    }

    /**
     * Overwrites the value of a name that is already present, otherwise appends it. Names compare
     * case-sensitively, matching findSQLParameter.
     */
    public void setSQLParameter(String paramName, String paramValue) {
        for (int i = 0; i < sqlParamCount; i++)
            if (sqlParamNames[i].compareTo(paramName) == 0) {
                sqlParamValues[i] = paramValue;
                return;
            }
        sqlParamNames[sqlParamCount] = paramName;
        sqlParamValues[sqlParamCount] = paramValue;
        sqlParamCount++;
    }

    // ***********************************************************
    // ****** CONVERSION FUNCTIONS
    // ***********************************************************

    /** Parses a boolean value */
    protected static boolean parseBoolean(String value, boolean def) {
        // Upper-casing makes the word forms case-insensitive: n, No, 0 and false give false; y,
        // Yes, TRUE and 1 give true. An empty string gives def.
        try {
            if (value.compareTo("") == 0)
                return def;
            if (value.toUpperCase().compareTo("N") == 0)
                return false;
            if (value.toUpperCase().compareTo("NO") == 0)
                return false;
            if (value.toUpperCase().compareTo("0") == 0)
                return false;
            if (value.toUpperCase().compareTo("FALSE") == 0)
                return false;
            if (value.toUpperCase().compareTo("Y") == 0)
                return true;
            if (value.toUpperCase().compareTo("YES") == 0)
                return true;
            if (value.toUpperCase().compareTo("TRUE") == 0)
                return true;
            if (value.toUpperCase().compareTo("1") == 0)
                return true;
            // Boolean.valueOf is true only for "true" in any case, which was already handled
            // above. So any other word, such as "maybe", returns false rather than def.
            return (Boolean.valueOf(value)).booleanValue();
        } catch (Exception e) {
            // A null value fails on compareTo and lands here, so null input also yields def.
            return def;
        }
    }

    public boolean getBooleanParam(String name, boolean def) {

        // A missing parameter reaches parseBoolean as "", which returns def.
        return parseBoolean(getParameter(name, ""), def);
    }

    /**
     * Each pass rescans from the start of the already-modified string and replaces the first
     * match. For example, with pattern "/" and substitute "-", "a/b/c" becomes "a-b-c".
     */
    private String replaceAll(String value, String pattern, String substitute) {
        int i = 0;
        i = value.indexOf(pattern);
        while (i >= 0) {
            value = value.substring(0, i) + substitute
                    + value.substring(i + pattern.length(), value.length());
            i = value.indexOf(pattern);
        }
        return value;

    }

    /**
     * A missing parameter falls back to def, and an empty def gives null. Slashes are normalised
     * to dashes before parsing, so both d/M/y and d-M-y forms are accepted.
     */
    protected Date getDateParam(String name, String def) {
        Date newDate;
        try {

            String value = getParameter(name, "");
            if (value.compareTo("") == 0)
                value = def;
            if (value.compareTo("") == 0)
                return null;
            value = replaceAll(value, "/", "-");
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                    "dd-MM-yyyy");
            // Text up to 10 characters uses the day-month-year pattern. Anything longer is
            // expected to carry a HH:mm:ss time after a space.
            if (value.length() > 10)
                dateFormat = new java.text.SimpleDateFormat(
                        "dd-MM-yyyy HH:mm:ss");
            newDate = dateFormat.parse(value);
            return newDate;
        } catch (Exception e) {
            // A parse failure prints the stack trace and returns null, the same result as an
            // absent parameter.
            e.printStackTrace();
            return null;
        }
    }

    /** Parses an integer value */
    protected Integer getIntegerParam(String name, Integer source) {

        // Returns source when the parameter is missing or not an integer. Callers pass null as
        // source when they need to tell "not given" apart from a real value.
        try {
            String value = getParameter(name, "");

            if (value.compareTo("") == 0)
                return source;
            // The Integer constructor accepts only an optional sign and digits. So "2.5" or a
            // value with spaces fails and source is returned.
            Integer target = new Integer(value);
            return target;
        } catch (Exception e) {
            return source;
        }
    }

    public Double getDoubleParam(String name, Double source) {
        Double target;
        try {
            // A missing or unparsable value returns source unchanged, which may be null.
            String value = getParameter(name, "");
            if (value.compareTo("") == 0)
                return source;
            target = new Double(value);
            return target;
        } catch (Exception e) {
            return source;
        }
    }

    private String getStringParam(String name, String source) {
        return getParameter(name, source);
    }

    /**
     * The prefix check is case-sensitive and must be at index 0. The text after the five-character
     * JDBC: prefix is the SQL sent to jdbcSource, with placeholders already turned into ? and
     * their values collected in order.
     */
    private String executeJDBCQuery(String pValue) {
        if (jdbcSource == null)
            return pValue;
        if (pValue.indexOf("JDBC:") == 0) {
            String pQuery = pValue;
            java.util.Vector values = new java.util.Vector();
            // Substitution runs before the prefix is cut. The prefix holds no [% so it is
            // unaffected, and the quote-widening check only applies past index 0.
            pQuery = substituteParameters(pQuery, values);
            pValue = jdbcSource.executeQuery(pQuery.substring(5,
                    pQuery.length()), values);
        }
        return pValue;

    }
    /** Returns a parameter value by looking at all the locations */

    public String getParameter(String name, String pVal) {
        // Loaded parameters win over applet parameters. Applet values are returned as they are and
        // never go through executeJDBCQuery.
        String value = "";

        // Check loaded parameters

        for (int i = 0; i < paramCount; i++)
            if (paramNames[i].compareTo(name) == 0) {
                // Names must match exactly. loadFile upper-cases names but setParameter stores
                // them as given, so lookups must use the same case.
                String target = paramValues[i];
                // An entry loaded with an empty value returns pVal straight away and hides any
                // applet parameter of the same name.
                if (target.length() == 0)
                    return pVal;
                return executeJDBCQuery(target);
            }
        // Without an applet, value stays "" and the default is returned.
        if (applet != null)
            value = applet.getParameter(name);

        // Applet.getParameter may return null for an unknown name, so both null and empty text
        // fall back to pVal.
        if (value == null)
            return pVal;

        if (value.length() == 0)
            return pVal;

        return value;
    }

    // Convert to object format the parameters

    public static ChartColor convertColor(String color) {
        // Every colour parameter in this loader goes through here. Callers pass "" when a
        // parameter is absent and assign the result directly.
        return ChartResources.createBitmapNamed(color);
    }

    protected static FontStyleSpec parseFont(String source) {
        // Expected form is name|STYLE|size, for example "Serif|BOLD|12". An empty source splits to
        // null, and fewer than three parts also return null. Callers treat null as "keep the
        // existing font".
        String fonts[] = split(source, "|");
        if (fonts == null)
            return null;
        if (fonts.length < 3)
            return null;
        int type = FontStyleSpec.PLAIN;
        // Style words compare case-sensitively. Only BOLD and ITALIC are recognised, and anything
        // else, including PLAIN, gives the plain style.
        if (fonts[1].compareTo("BOLD") == 0)
            type = FontStyleSpec.BOLD;
        if (fonts[1].compareTo("ITALIC") == 0)
            type = FontStyleSpec.ITALIC;
        // A size that is not an integer is reported on standard output and yields null, like a
        // malformed spec.
        try {
            return ChartResources.createTextFont(fonts[0], type, (new Integer(
                    fonts[2])).intValue());
        } catch (Exception e) {
            System.out.println("Error converting font " + source + " "
                    + e.getMessage());
            return null;
        }
    }

    /**
     * Splits a parameter value in a vertical array
     * 
     * @return a vertical array values or null if no value was found
     */

    protected static String[] splitValues(String param) {
        return split(param, "|");
    }

    /**
     * Splits values in an array
     * 
     * @return a vertical array values or null if no value was found
     */

    protected static String[] split(String param, String separator) {
        // The first scan counts separators to size a temporary array one larger than the count.
        // Only the slots actually filled are copied out at the end.
        int i = param.indexOf(separator), count = 1;

        while (i >= 0) {
            count++;
            i = param.indexOf(separator, i + 1);
        }
        String temp[] = new String[count];

        count = 0;
        i = param.indexOf(separator);

        // Each step takes the text before the next separator, even if it is empty, then drops that
        // piece and the separator. For example, "a||b" produces "a", "" and then "b".
        while (i >= 0) {
            temp[count++] = param.substring(0, i);
            param = param.substring(i + separator.length(), param.length());
            i = param.indexOf(separator);
        }
        // A trailing piece is kept only when non-empty, so "a|b|" gives two values while inner
        // empty pieces survive.
        if (param.compareTo("") != 0)
            temp[count++] = param;
        // Empty input produces no pieces and returns null instead of an empty array. Callers rely
        // on null meaning "no value".
        if (count == 0)
            return null;
        String values[];

        values = new String[count];
        for (i = 0; i < count; i++)
            values[i] = temp[i];
        return values;
    }

    /**
     * Returns null when the named parameter is missing or empty.
     */
    private String[] getStringArrayParam(String param) {
        return splitValues(getStringParam(param, ""));
    }

    // *************************************************************
    // ****** DOUBLE ARRAY PARAMETER
    // *************************************************************

    private double[] getDoubleArrayParam(String param) {

        // Takes the value text itself, not a parameter name. Empty text gives null. Example:
        // "1.5|x|3" gives 1.5, 0 and 3, because an unparsable element becomes 0.
        String values[] = splitValues(param);
        if (values == null)
            return null;

        double value[] = new double[values.length];

        for (int i = 0; i < values.length; i++) {
            try {
                value[i] = (new Double(values[i])).doubleValue();
            } catch (Exception e) {
                value[i] = 0;
            }
        }

        return value;
    }

    // *************************************************************
    // ****** INTEGER ARRAY PARAMETER
    // *************************************************************

    private int[] getIntArrayParam(String param) {

        // Takes value text and converts each piece with Integer, putting 0 where a piece is not an
        // integer. For example, "5|x|10" gives 5, 0 and 10. buildAxis calls it only after checking
        // that the text is non-empty.
        String values[] = splitValues(param);

        int value[] = new int[values.length];

        for (int i = 0; i < values.length; i++) {
            try {
                value[i] = (new Integer(values[i])).intValue();
            } catch (Exception e) {
                value[i] = 0;
            }
        }

        return value;
    }

    // *************************************************************
    // ****** NULLABLE DOUBLE ARRAY PARAMETER
    // *************************************************************

    private Double[] getNullableDoubleArrayParam(String param) {

        // Unlike getDoubleArrayParam, empty text gives a zero-length array rather than null.
        String values[] = splitValues(param);
        if (values == null)
            return new Double[0];

        Double value[] = new Double[values.length];

        for (int i = 0; i < values.length; i++) {
            try {
                // The word NULL in any case marks a gap and stays a null element. Other unparsable
                // pieces become 0. For example, "1|null|z" gives 1.0, null and 0.0.
                if (values[i].toUpperCase().compareTo("NULL") == 0)
                    value[i] = null;
                else
                    value[i] = new Double(values[i]);
            } catch (Exception e) {
                value[i] = new Double(0);
            }
        }

        return value;
    }

    // *************************************************************
    // ****** BOOLEAN ARRAY PARAMETER
    // *************************************************************

    private boolean[] getBooleanArrayParam(String param) {

        // Called only with text already checked to be non-empty.
        String values[] = splitValues(param);

        boolean value[] = new boolean[values.length];

        for (int i = 0; i < values.length; i++) {
            try {
                // Only "0" and "false" in any case give false. Every other piece, including "no"
                // or "N", gives true. This differs from parseBoolean.
                value[i] = !(values[i].compareTo("0") == 0 || values[i]
                        .toUpperCase().compareTo("FALSE") == 0);
            } catch (Exception e) {
                value[i] = false;
            }
        }

        return value;
    }

    // **************************************************************
    // **************************************************************
    // **** GLOBAL SUPPORT FUNCTIONS
    // **************************************************************
    // **************************************************************

    protected static LineStyle parseLineStyle(String style) {
        // Style parsing is left to LineStyle.createFromString. Callers here treat a null result as
        // "not given" and keep the existing style.
        return LineStyle.createFromString(style);
    }

    protected static FillStyle parseFillStyle(String style) {
        return FillStyle.createFromString(style);
    }

    /**
     * Turns a |-separated list of dates into a |-separated list of axis numbers relative to init,
     * using the axis date step. buildChart uses it for series data and x values that contain a
     * slash.
     */
    private String convertDatesToValues(final String param,
            final String dateStep, final Date init) {
        String values[] = splitValues(param);

        String newParam = "";

        for (int i = 0; i < values.length; i++) {
            // The format is chosen per element, so dates with and without a time of day can be
            // mixed in one list.
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                    "dd-MM-yyyy");
            if (values[i].length() > 10)
                dateFormat = new java.text.SimpleDateFormat(
                        "dd-MM-yyyy HH:mm:ss");
            // An element that fails to parse keeps init as its date, so it is plotted at the axis
            // start position instead of being dropped.
            Date newDate = init;
            values[i] = replaceAll(values[i], "/", "-");
            try {
                newDate = dateFormat.parse(values[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            double time = Axis.convertFromDate(newDate, dateStep, init);

            if (i > 0)
                newParam += "|";
            // Floors to two decimals: 3.14159 becomes 3.14, and -0.005 becomes -0.01 because
            // flooring rounds toward negative infinity.
            time = Math.floor(time * 100) / 100;
            newParam += time;
        }
        return newParam;
    }

    // *********************************************************************
    // ******************* AXIS BUILDING
    // *********************************************************************

    private Axis buildAxis(final String tag, int axis) {
        // tag is X, Y or Y2, or a nested tag such as X_1 for additional axes. Most keys are tag +
        // suffix (XSCALE_MIN), but the grid and tick keys put the tag last (GRIDX,
        // TICK_INTERVALX).
        Scale scale = new Scale();
        if (getBooleanParam(tag + "SCALE_LOG", false))
            scale = new LogScale();
        Axis XAxis;

        // The base is applied only to a log scale and only when it differs from 2. So a base of 2
        // leaves whatever base LogScale starts with.
        int logBase = getIntegerParam(tag + "SCALE_LOG_BASE", new Integer(2))
                .intValue();
        if (logBase != 2) {
            if (scale instanceof LogScale)
                ((LogScale) scale).base = logBase;
        }
        // Bounds are set only when given, so the scale keeps its own minimum and maximum
        // otherwise.
        Double scaleMin = getDoubleParam(tag + "SCALE_MIN", null);
        Double scaleMax = getDoubleParam(tag + "SCALE_MAX", null);
        if (scaleMin != null)
            scale.min = scaleMin.doubleValue();
        if (scaleMax != null)
            scale.max = scaleMax.doubleValue();

        boolean grid = getBooleanParam("GRID" + tag, false);
        // Small ticks default to an interval of 1. Big ticks default to every 5th tick unless
        // BIG_TICK_INTERVAL_LIST gives explicit positions.
        Double tickScale = getDoubleParam("TICK_INTERVAL" + tag, new Double(1));
        Integer bigTickScale = getIntegerParam("BIG_TICK_INTERVAL" + tag,
                new Integer(5));
        int bigTicksList[] = null;
        // The list is parsed only when present, because getIntArrayParam does not accept empty
        // text.
        if (getStringParam("BIG_TICK_INTERVAL_LIST" + tag, "").length() > 0) {
            bigTicksList = getIntArrayParam(getStringParam(
                    "BIG_TICK_INTERVAL_LIST" + tag, ""));
        }

        String scaleLabels = getStringParam(tag + "AXIS_LABELS", "");
        scale.exactMaxValue = getBooleanParam(tag + "SCALE_EXACT_MAX", false);
        scale.exactMinValue = getBooleanParam(tag + "SCALE_EXACT_MIN", false);
        // SCALE_PREF_MAXMIN is a |-separated list of preferred boundary values, stored as doubles
        // on the scale.
        if (getStringParam(tag + "SCALE_PREF_MAXMIN", "").length() > 0)
            scale.preferred_MaxMin_values = getDoubleArrayParam(getStringParam(
                    tag + "SCALE_PREF_MAXMIN", ""));

        XAxis = new Axis(axis, scale);

        // The inverted flag is written only when the parameter exists, leaving the scale's own
        // reverse setting otherwise.
        if (getStringParam(tag + "SCALE_INVERTED", "").length() > 0)
            scale.reverse = getBooleanParam(tag + "SCALE_INVERTED", false);
        XAxis.bigTickInterval = bigTickScale;
        XAxis.bigTickIntervalList = bigTicksList;
        XAxis.scaleTickInterval = tickScale;

        XAxis.bigTicksGrid = grid;
        if (scaleLabels.compareTo("") != 0)
            XAxis.tickLabels = splitValues(scaleLabels);

        // configureAxis reads the remaining tag-prefixed settings into the axis that was just
        // made.
        configureAxis(XAxis, tag);

        // Extra axes are numbered from 1 and read until the first tag_nAXIS that is not true. Each
        // one is built recursively with tag_n as its tag, so X_1 reads X_1SCALE_MIN and may itself
        // have X_1_1 axes.
        for (int i = 1; getBooleanParam(tag + "_" + i + "AXIS", false); i++) {
            Axis xAxis2 = buildAxis(tag + "_" + i, axis);
            XAxis.addAdditionalAxis(xAxis2);
        }
        return XAxis;
    }

    private void configureAxis(Axis XAxis, String tag) {

        // AXIS_AUTO_TICKS defaults to 0.
        XAxis.autoNumberOfTicks = getIntegerParam(
                tag + "AXIS_AUTO_TICKS", new Integer(0)).intValue();
        if (getStringParam(tag + "AXIS_PREF_TICK_INTERVAL", "").length() > 0)
            XAxis.ticks_preferred_Interval = getDoubleArrayParam(getStringParam(
                    tag + "AXIS_PREF_TICK_INTERVAL", ""));
        if (getBooleanParam(tag + "AXIS_START_WITH_BIG_TICK", false))
            XAxis.startWithBigTick = true;
        XAxis.logarithmicIntervals = getBooleanParam("TICK_LOG_INTERVAL" + tag,
                false);

        /*
         * XAxis configuration from the applet parameters
         */

        XAxis.axisFrame = getBooleanParam(tag + "AXIS_CLOSED", false);
        XAxis.xscaleOnTop = getBooleanParam(tag + "AXIS_ON_TOP", false);
        XAxis.stackAdditionalAxis = getBooleanParam(tag
                + "AXIS_STACK_ADDITIONAL", false);
        XAxis.labelTemplate = getStringParam(tag + "AXIS_TEMPLATE", "");
        XAxis.label = getStringParam(tag + "AXIS_LABEL", "");

        XAxis.dateLabelFormat = getStringParam(tag + "AXIS_DATE_FORMAT",
                "dd-MMM-yyyy");
        XAxis.dateStep = getStringParam(tag + "AXIS_DATE_STEP", "d");
        // Date axes: an AXIS_FINAL_DATE converts to the scale maximum, counted in date steps from
        // AXIS_INITIAL_DATE, and switches the axis to one date step per unit. Without a final
        // date, the maximum keeps its earlier value.
        XAxis.initialDate = getDateParam(tag + "AXIS_INITIAL_DATE", "");
        Date finalDate = getDateParam(tag + "AXIS_FINAL_DATE", "");
        if (finalDate != null) {
            XAxis.scale.max = Axis.convertFromDate(finalDate, XAxis.dateStep,
                    XAxis.initialDate);
            XAxis.dateStepPerUnit = true;
        }

        // AXIS_TICK_TEXT_LINE defaults to 1000.
        XAxis.tickLabelLength = getIntegerParam(tag + "AXIS_TICK_TEXT_LINE",
                new Integer(1000)).intValue();

        // The current pixel sizes are the defaults, so these override only when given. Values are
        // read as doubles and truncated, so 7.9 becomes 7.
        XAxis.tickPixels = (int) getDoubleParam(tag + "AXIS_TICKPIXELS",
                new Double(XAxis.tickPixels)).doubleValue();

        XAxis.bigTickPixels = (int) getDoubleParam(tag + "AXIS_BIGTICKPIXELS",
                new Double(XAxis.bigTickPixels)).doubleValue();

        // CERO_XAXIS and its style carry no tag, so the same setting reaches every axis this
        // method configures, including Y axes. LINE, NO and SCALE map to 0, 1 and 2; any other
        // text keeps the axis default.
        String xCeroParam = getStringParam("CERO_XAXIS", "");

        if (xCeroParam.compareTo("LINE") == 0)
            XAxis.ceroAxis = 0;
        if (xCeroParam.compareTo("NO") == 0)
            XAxis.ceroAxis = 1;
        if (xCeroParam.compareTo("SCALE") == 0)
            XAxis.ceroAxis = 2;

        LineStyle axisLineStyle = parseLineStyle(getStringParam(
                "CERO_XAXIS_STYLE", ""));
        if (axisLineStyle != null)
            XAxis.ceroAxisStyle = axisLineStyle;

        axisLineStyle = parseLineStyle(getStringParam(tag + "AXIS_STYLE", ""));
        if (axisLineStyle != null)
            XAxis.style = axisLineStyle;

        axisLineStyle = parseLineStyle(getStringParam(tag + "AXIS_GRID", ""));
        if (axisLineStyle != null)
            XAxis.gridStyle = axisLineStyle;

        FillStyle axisFillStyle = parseFillStyle(getStringParam(tag
                + "AXIS_FILL_GRID", ""));
        if (axisFillStyle != null)
            XAxis.gridFillStyle = axisFillStyle;

        // The colour is always assigned, even when AXIS_FONT_COLOR is absent, in which case
        // convertColor receives "".
        XAxis.DescColor = convertColor(getStringParam(tag + "AXIS_FONT_COLOR",
                ""));
        FontStyleSpec nf = parseFont(getStringParam(tag + "AXIS_FONT", ""));
        if (nf != null)
            XAxis.DescFont = nf;
        // Integer scale labelling is on unless AXIS_INTEGER is given as false.
        XAxis.IntegerScale = getBooleanParam(tag + "AXIS_INTEGER", true);
        XAxis.scaleLabelFormat = getStringParam(tag + "AXIS_LABEL_FORMAT", "");
        XAxis.tickAtBase = getBooleanParam(tag + "AXIS_TICKATBASE", false);

        XAxis.rotateLabels = getIntegerParam(tag + "AXIS_ROTATE_LABELS",
                new Integer(0)).intValue();
        // AXIS_VERTICAL_LABELS true overrides any AXIS_ROTATE_LABELS angle with 90.
        if (getBooleanParam(tag + "AXIS_VERTICAL_LABELS", false))
            XAxis.rotateLabels = 90;
        axisFillStyle = parseFillStyle(getStringParam(tag + "AXIS_FILLING", ""));
        if (axisFillStyle != null)
            XAxis.barFilling = axisFillStyle;
        // BAR maps to 1 and RAISED to 2. The default NONE, or any other text, leaves barStyle as
        // the axis had it.
        String bar = getStringParam(tag + "AXIS_BAR_STYLE", "NONE");
        if (bar.equals("BAR"))
            XAxis.barStyle = 1;

        if (bar.equals("RAISED"))
            XAxis.barStyle = 2;

        XAxis.barWidth = getIntegerParam(tag + "AXIS_BAR_WIDTH",
                new Integer(XAxis.barWidth)).intValue();

        String zone = "";
        // Target zones are numbered from 1 and read until the first empty one, so a gap in the
        // numbering ends the list. Each zone string is parsed by AxisTargetZone.createFromString.
        for (int i = 1; (zone = getParameter(tag + "AXIS_TARGET_ZONE_" + i, ""))
                .length() > 0; i++)
            XAxis.addTargetZone(AxisTargetZone.createFromString(getParameter(
                    tag + "AXIS_TARGET_ZONE_" + i, "")));
    }

    /**
     * Series i may point at one of the additional axes by 1-based number. 0, a missing value, or a
     * number above the count of additional axes leaves the series on the main axis. For example, 2
     * with only one additional axis is ignored.
     */
    private void linkSecondaryAxes(int i, Axis xAxis, Axis yAxis, DataSerie ds) {
        int axis;

        axis = getIntegerParam("SERIE_SECONDARY_XAXIS_" + i, new Integer(0))
                .intValue();
        if (axis > 0 && xAxis.getAdditionalAxesCount() >= axis)
            ds.secondaryXAxis = xAxis.getAdditionalAxis(axis - 1);
        axis = getIntegerParam("SERIE_SECONDARY_YAXIS_" + i, new Integer(0))
                .intValue();
        if (axis > 0 && yAxis.getAdditionalAxesCount() >= axis)
            ds.secondaryYAxis = yAxis.getAdditionalAxis(axis - 1);
    }

    /**
     * A non-null gChart is reused and set up again, otherwise a new Chart is made. The argument
     * shadows the gChart field, which is only assigned near the end.
     */
    private Chart buildChart(Chart gChart) {

        // Chart components

        Title gTitle = null;

        HAxisLabel XLabel = null;

        VAxisLabel YLabel = null;

        VAxisLabel Y2Label = null;

        Axis XAxis = null;

        Axis YAxis = null;

        Axis Y2Axis = null;

        // Available plotters

        GaugePlotter gaugePlotter = null;

        LinePlotter linePlotter = null;

        LinePlotter3D linePlotter3D = null;

        BarPlotter barPlotter = null;

        BarPlotter3D barPlotter3D = null;

        PiePlotter pieChart = null;

        RadarPlotter radarPlotter = null;

        String param = "", format = "", desc = "";

        Legend gLegend = new Legend();

        // The connection settings are read before the source exists, so they are always taken
        // literally. Every parameter read after the open may come back as a query result.
        String dbURL = getStringParam("JDBC_DATABASE", "");
        String dbDriver = getStringParam("JDBC_DRIVER", "");
        String dbUser = getStringParam("JDBC_USER", "");
        String dbPassword = getStringParam("JDBC_PASSWORD", "");

        if (dbURL.length() > 0) {
            jdbcSource = new JDBCSource();
            jdbcSource.open(dbURL, dbDriver, dbUser, dbPassword);
        }

        // Retrieve and build the parameters

        chartTitle = getStringParam("TITLECHART", "");
        // TITLECHART takes priority, and TITLE is read only when it is empty. No title object is
        // made when both are empty.
        if (chartTitle.compareTo("") == 0)
            chartTitle = getStringParam("TITLE", "");

        if (chartTitle.compareTo("") != 0) {

            gTitle = new Title(chartTitle);

            titleFont = getStringParam("TITLE_FONT", "");
            FontStyleSpec nf = parseFont(titleFont);
            if (nf != null)
                gTitle.font = nf;
            titleColor = getStringParam("TITLE_COLOR", "");
            gTitle.getClass().getDeclaredFields();
            // titleColor is never null here because of the "" default, so convertColor always
            // runs, with "" when TITLE_COLOR is absent.
            if (titleColor != null)
                gTitle.color = convertColor(titleColor);
        }

        xLabelText = getStringParam("XLABEL", "");
        // Each axis label is made only when its text is given. An unparsable or absent font falls
        // back to bold Arial at size 12.
        if (xLabelText.compareTo("") != 0) {
            xLabelFont = getStringParam("XLABEL_FONT", "");
            FontStyleSpec nf = parseFont(xLabelFont);
            if (nf == null)
                nf = ChartResources.createTextFont("Arial", FontStyleSpec.BOLD, 12);
            xLabelColor = getStringParam("XLABEL_COLOR", "");
            ChartColor color;
            if (xLabelColor != null)
                color = convertColor(xLabelColor);
            else
                color = ChartResources.createBitmapNamed(ChartColor.defaultColor);
            XLabel = new HAxisLabel(xLabelText, color, nf);
            XLabel.vertical = getBooleanParam("XLABEL_VERTICAL", false);
        }

        yLabelText = getStringParam("YLABEL", "");
        if (yLabelText.compareTo("") != 0) {
            yLabelFont = getStringParam("YLABEL_FONT", "");
            FontStyleSpec nf = parseFont(yLabelFont);
            if (nf == null)
                nf = ChartResources.createTextFont("Arial", FontStyleSpec.BOLD, 12);
            yLabelColor = getStringParam("YLABEL_COLOR", "");
            ChartColor color;
            if (yLabelColor != null)
                color = convertColor(yLabelColor);
            else
                color = ChartResources.createBitmapNamed(ChartColor.defaultColor);
            YLabel = new VAxisLabel(yLabelText, color, nf);
            YLabel.vertical = getBooleanParam("YLABEL_VERTICAL", false);
        }

        y2LabelText = getStringParam("Y2LABEL", "");
        if (y2LabelText.compareTo("") != 0) {
            y2LabelFont = getStringParam("Y2LABEL_FONT", "");
            FontStyleSpec nf = parseFont(y2LabelFont);
            if (nf == null)
                nf = ChartResources.createTextFont("Arial", FontStyleSpec.BOLD, 12);
            y2LabelColor = getStringParam("Y2LABEL_COLOR", "");
            ChartColor color;
            if (y2LabelColor != null)
                color = convertColor(y2LabelColor);
            else
                color = ChartResources.createBitmapNamed(ChartColor.defaultColor);
            Y2Label = new VAxisLabel(y2LabelText, color, nf);
            Y2Label.vertical = getBooleanParam("Y2LABEL_VERTICAL", false);
        }

        boolean displayXAxis, displayYAxis, displayY2Axis;

        // X and Y axes are built unless turned off, and the second Y axis only when Y2AXIS is
        // true. Line and bar series later read XAxis.scale and YAxis.scale, so they need both of
        // those axes.
        displayXAxis = getBooleanParam("XAXIS", true);
        displayYAxis = getBooleanParam("YAXIS", true);
        displayY2Axis = getBooleanParam("Y2AXIS", false);

        if (displayXAxis)
            XAxis = buildAxis("X", 0);

        if (displayYAxis)
            YAxis = buildAxis("Y", 1);

        // The second Y axis is built with the same axis number as Y. It is attached to the chart
        // later through setY2Scale.
        if (displayY2Axis)
            Y2Axis = buildAxis("Y2", 1);

        // configure legend parameters

        FillStyle legendBack = parseFillStyle(getStringParam("LEGEND_FILL", ""));
        if (legendBack != null)
            gLegend.background = legendBack;
        LineStyle legendLineStyle = parseLineStyle(getStringParam("LEGEND_BORDER", ""));
        if (legendLineStyle != null)
            gLegend.border = legendLineStyle;
        // The legend colour is always assigned, from "" when LEGEND_COLOR is missing. The legend
        // is laid out vertically unless LEGEND_VERTICAL is false.
        gLegend.color = convertColor(getStringParam("LEGEND_COLOR", ""));
        FontStyleSpec nf = parseFont(getStringParam("LEGEND_FONT", ""));
        if (nf != null)
            gLegend.font = nf;
        gLegend.verticalLayout = getBooleanParam("LEGEND_VERTICAL", true);
        gLegend.legendLabel = getStringParam("LEGEND_LABEL", "");
        // Now, load the series

        int k = 1;
        pnumSeries = 0;
        // Series are read as SERIE_1, SERIE_2 and so on up to 49. The first empty name ends the
        // loop, so numbering must have no gaps.
        for (k = 1; k < 50; k++) {
            currentSeriesName = getStringParam("SERIE_" + k, "");
            if (currentSeriesName.compareTo("") == 0)
                break;
            pSeriesNames[k] = currentSeriesName;
            pSeriesData[k] = getStringParam("SERIE_DATA_" + k, "");
            // A slash after the first character marks date values. They are converted with the Y
            // axis date step and initial date before any numbers are parsed.
            if (pSeriesData[k].indexOf("/") > 0)
                pSeriesData[k] = convertDatesToValues(pSeriesData[k],
                        YAxis.dateStep, YAxis.initialDate);
            // The type defaults to LINE. Each type block below is a separate if, and a type that
            // matches none of them leaves pSeries[k] null.
            String type = getStringParam("SERIE_TYPE_" + k, "LINE");

            pSeries[k] = null;

            // Line series

            if (type.compareTo("LINE") == 0 || type.compareTo("STEP") == 0
                    || type.compareTo("B-SPLINES") == 0
                    || type.compareTo("CURVE") == 0
                    || type.compareTo("LINE_LEAST_SQUARES") == 0) {
                // The first line-family series decides the plotter for all of them: a plain
                // LinePlotter if it is LINE, otherwise a CurvePlotter. Later series reuse it,
                // whatever their own type.
                if (linePlotter == null) {
                    if (type.compareTo("LINE") == 0) {
                        linePlotter = new LinePlotter();

                    } else {
                        linePlotter = new CurvePlotter();
                    }

                    linePlotter.XScale = XAxis.scale;
                    linePlotter.YScale = YAxis.scale;
                    if (Y2Axis != null)
                        linePlotter.Y2Scale = Y2Axis.scale;

                    linePlotter.fixedLimits = getBooleanParam(
                            "LINECHART_FIXED_LIMITS", false);
                    linePlotter.pointSize = getIntegerParam(
                            "LINECHART_POINT_SIZE", new Integer(6))
                            .intValue();

                    FillStyle lineBack = parseFillStyle(getStringParam(
                            "LINECHART_BACK", ""));
                    if (lineBack != null)
                        linePlotter.back = lineBack;

                }
                LineStyle style = parseLineStyle(getStringParam("SERIE_STYLE_"
                        + k, ""));

                // Without SERIE_STYLE_k, a thin line of the default colour is used.
                // SERIE_DRAW_LINE_k false then drops the style entirely, so only points, fills or
                // ranges can show.
                if (style == null)
                    style = new LineStyle(0.2F,
                            ChartResources.createBitmapNamed(ChartColor.defaultColor),
                            1);
                LineStyle vstyle = parseLineStyle(getStringParam(
                        "SERIE_V_STYLE_" + k, ""));
                if (!getBooleanParam("SERIE_DRAW_LINE_" + k, true))
                    style = null;

                pSeriesMaxData[k] = getStringParam("SERIE_MAX_DATA_" + k, "");

                pSeriesMaxData[k] = getStringParam("SERIE_MAX_DATA_" + k, "");
                pSeriesMinData[k] = getStringParam("SERIE_MIN_DATA_" + k, "");
                pSeriesCloseData[k] = getStringParam("SERIE_CLOSE_DATA_" + k,
                        "");
                pSeries[k] = null;

                // The shape of the series depends on which range texts are present. With no max
                // data it is a plain line. With max but no close data it is a max/min band with an
                // optional min list. With max and close data it uses open, close, max and min
                // values.
                if (pSeriesMaxData[k].length() == 0) {
                    pSeries[k] = new LineDataSerie(
                            getNullableDoubleArrayParam(pSeriesData[k]), style);
                    ((LineDataSerie) pSeries[k]).vstyle = vstyle;
                }

                if (pSeriesMaxData[k].length() > 0
                        && pSeriesCloseData[k].length() == 0) {
                    pSeries[k] = new MaxMinDataSerie(
                            getNullableDoubleArrayParam(pSeriesData[k]), style);

                    if (pSeriesMinData[k].length() > 0)
                        ((MaxMinDataSerie) pSeries[k]).setMaxMinValues(
                                getDoubleArrayParam(pSeriesMaxData[k]),
                                getDoubleArrayParam(pSeriesMinData[k]));
                    else
                        ((MaxMinDataSerie) pSeries[k]).setMaxMinValues(
                                getDoubleArrayParam(pSeriesMaxData[k]), null);

                    ((MaxMinDataSerie) pSeries[k])
                            .drawLineEnd = getStringParam("SERIE_LINE_END_" + k,
                            "").toUpperCase().compareTo("TRUE") == 0;

                    // MaxMinType lives on the shared line plotter, so the last range series read
                    // sets it for every series on that plotter.
                    linePlotter.MaxMinType = 0;

                    LineStyle maxminStyle = parseLineStyle(getStringParam(
                            "SERIE_MAXMIN_STYLE_" + k, ""));

                    if (maxminStyle != null)
                        ((MaxMinDataSerie) pSeries[k]).maxminStyle = maxminStyle;
                    if (getStringParam("SERIE_BUBBLE_" + k, "")
                            .toUpperCase().compareTo("TRUE") == 0) {
                        ((MaxMinDataSerie) pSeries[k]).bubbleChart = true;
                        // Bubble filling is read only when SERIE_BUBBLE_k is TRUE, compared
                        // case-insensitively.
                        if (getStringParam("SERIE_FILL_BUBBLE_" + k, "")
                                .toUpperCase().compareTo("TRUE") == 0)
                            ((MaxMinDataSerie) pSeries[k]).fillBubble = true;
                        else
                            ((MaxMinDataSerie) pSeries[k]).fillBubble = false;
                    }

                }

                if (pSeriesMaxData[k].length() > 0
                        && pSeriesCloseData[k].length() > 0) {
                    // Arguments go in the order data, close, max, min. This branch sets MaxMinType
                    // 1, or 2 when SERIE_LINE_TYPE_k is CANDLESTICK.
                    pSeries[k] = new MaxMinDataSerie(getNullableDoubleArrayParam(pSeriesData[k]), getDoubleArrayParam(pSeriesCloseData[k]),
                            getDoubleArrayParam(pSeriesMaxData[k]),
                            getDoubleArrayParam(pSeriesMinData[k]), style);
                    linePlotter.MaxMinType = 1;
                    ((MaxMinDataSerie) pSeries[k])
                            .drawLineEnd = getStringParam("SERIE_LINE_END_" + k,
                            "").toUpperCase().compareTo("TRUE") == 0;
                    if (getStringParam("SERIE_LINE_TYPE_" + k, "").compareTo(
                            "CANDLESTICK") == 0)
                        linePlotter.MaxMinType = 2;

                    if (getStringParam("SERIE_CANDLE_POSITIVE_COLOR_" + k, "")
                            .length() > 0) {
                        ((MaxMinDataSerie) pSeries[k]).positiveValueColor = convertColor(getStringParam(
                                "SERIE_CANDLE_POSITIVE_COLOR_" + k, ""));
                    }

                    if (getStringParam("SERIE_CANDLE_NEGATIVE_COLOR_" + k, "")
                            .length() > 0) {
                        ((MaxMinDataSerie) pSeries[k]).negativeValueColor = convertColor(getStringParam(
                                "SERIE_CANDLE_NEGATIVE_COLOR_" + k, ""));
                    }

                    ((MaxMinDataSerie) pSeries[k]).openCloseWidth = getIntegerParam(
                            "SERIE_OPENCLOSE_WIDTH_" + k, new Integer(7))
                            .intValue();

                    LineStyle maxminStyle = parseLineStyle(getStringParam(
                            "SERIE_MAXMIN_STYLE_" + k, ""));

                    if (maxminStyle != null)
                        ((MaxMinDataSerie) pSeries[k]).maxminStyle = maxminStyle;
                }

                if (type.compareTo("LINE") == 0)
                    ((LineDataSerie) pSeries[k]).lineType = 0;
                if (type.compareTo("STEP") == 0)
                    ((LineDataSerie) pSeries[k]).lineType = 4;
                if (type.compareTo("B-SPLINES") == 0)
                    ((LineDataSerie) pSeries[k]).lineType = 2;
                if (type.compareTo("CURVE") == 0)
                    ((LineDataSerie) pSeries[k]).lineType = 1;
                if (type.compareTo("LINE_LEAST_SQUARES") == 0)
                    ((LineDataSerie) pSeries[k]).lineType = 3;

                String datax = getStringParam("SERIE_DATAX_" + k, "");
                // Explicit x values may also be dates, converted with the X axis date step and
                // initial date this time.
                if (datax.length() > 0) {
                    if (datax.indexOf("/") > 0)
                        datax = convertDatesToValues(datax, XAxis.dateStep,
                                XAxis.initialDate);
                    pSeries[k].setDatax(getDoubleArrayParam(datax));
                }
                pSeries[k].secondYAxis = getBooleanParam("SERIE_SECONDYAXIS_"
                        + k, false);

                linkSecondaryAxes(k, XAxis, YAxis, pSeries[k]);

                FillStyle back = parseFillStyle(getStringParam("SERIE_FILL_"
                        + k, ""));
                if (back != null)
                    ((LineDataSerie) pSeries[k]).fillStyle = back;
                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((LineDataSerie) pSeries[k]).valueFont = lineFont;
                // Value and point colours are always assigned, from "" when the parameter is
                // absent. Points are drawn only when SERIE_POINT_k is true.
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((LineDataSerie) pSeries[k]).valueColor = sc;
                ChartColor pc = convertColor(getStringParam(
                        "SERIE_POINT_COLOR_" + k, ""));
                ((LineDataSerie) pSeries[k]).pointColor = pc;
                ((LineDataSerie) pSeries[k]).drawPoint = getBooleanParam(
                        "SERIE_POINT_" + k, false);

                String icon = "";
                ChartImage img = null;
                icon = getStringParam("SERIE_POINT_IMAGE_" + k, "");

                if (icon.compareTo("") != 0) {
                    img = ChartResources.createImageBufferNamed(icon);
                    ((LineDataSerie) pSeries[k]).icon = img;
                }

                // A name starting with HIDDEN keeps the series on the plot but out of the legend.
                // The legend symbol is picked in this order: point image, then fill style, then
                // line style, then a fill of the series value colour when the line was switched
                // off.
                if (!pSeriesNames[k].startsWith("HIDDEN"))
                    if (img != null)
                        gLegend.addItem(pSeriesNames[k], img);
                    else {
                        if (back == null)
                            if (style != null)
                                gLegend.addItem(pSeriesNames[k], style);
                            else
                                gLegend.addItem(pSeriesNames[k], new FillStyle(
                                        ((LineDataSerie) pSeries[k]).valueColor));
                        else
                            gLegend.addItem(pSeriesNames[k], back);

                    }
                pSeries[k].name = pSeriesNames[k];

                // Every line-family series, including range and curve types, goes to the one
                // shared line plotter.
                linePlotter.addSerie(pSeries[k]);

            }

            // LINE SERIE 3D

            if (type.compareTo("LINE3D") == 0) {
                // Plotter-wide 3D settings are read once, when the first LINE3D series appears.
                // Depth and separator are set only when their parameters exist, so the Double
                // defaults passed here are not reached in that case.
                if (linePlotter3D == null) {
                    linePlotter3D = new LinePlotter3D();
                    linePlotter3D.XScale = XAxis.scale;
                    linePlotter3D.YScale = YAxis.scale;
                    if (Y2Axis != null)
                        linePlotter3D.Y2Scale = Y2Axis.scale;

                    linePlotter3D.fixedLimits = getBooleanParam(
                            "LINECHART_FIXED_LIMITS", false);

                    if (getStringParam("LINECHART3D_BORDER", "").length() > 0)
                        linePlotter3D.border = parseLineStyle(getStringParam(
                                "LINECHART3D_BORDER", ""));

                    if (getStringParam("LINECHART3D_DEPTH", "").length() > 0)
                        linePlotter3D.depth = (int) getDoubleParam(
                                "LINECHART3D_DEPTH", new Double(20))
                                .doubleValue();

                    if (getStringParam("LINECHART3D_SEPARATOR", "").length() > 0)
                        linePlotter3D.interLineSpace = (int) getDoubleParam(
                                "LINECHART3D_SEPARATOR", new Double(0))
                                .doubleValue();

                    FillStyle lineBack = parseFillStyle(getStringParam(
                            "LINECHART3D_BACK", ""));
                    if (lineBack != null)
                        linePlotter3D.back = lineBack;

                }
                LineStyle style = parseLineStyle(getStringParam("SERIE_STYLE_"
                        + k, ""));

                if (style == null)
                    style = new LineStyle(0.2F,
                            ChartResources.createBitmapNamed(ChartColor.defaultColor),
                            1);

                // Unlike the 2D line block, this only honours SERIE_DRAW_LINE_k when it is exactly
                // N, not any boolean false form.
                if (getStringParam("SERIE_DRAW_LINE_" + k, "").compareTo("N") == 0)
                    style = null;

                pSeries[k] = new LineDataSerie(
                        getNullableDoubleArrayParam(pSeriesData[k]), style);

                // 3D x values are parsed as numbers directly, with no date conversion.
                String datax = getStringParam("SERIE_DATAX_" + k, "");
                if (datax.length() > 0)
                    pSeries[k].setDatax(getDoubleArrayParam(datax));

                pSeries[k].secondYAxis = getBooleanParam("SERIE_SECONDYAXIS_"
                        + k, false);

                linkSecondaryAxes(k, XAxis, YAxis, pSeries[k]);

                FillStyle back = parseFillStyle(getStringParam("SERIE_FILL_"
                        + k, ""));
                if (back != null)
                    ((LineDataSerie) pSeries[k]).fillStyle = back;
                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((LineDataSerie) pSeries[k]).valueFont = lineFont;
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((LineDataSerie) pSeries[k]).valueColor = sc;

                String icon = "";
                ChartImage img = null;
                icon = getStringParam("SERIE_POINT_IMAGE_" + k, "");

                if (icon.compareTo("") != 0) {
                    img = ChartResources.createImageBufferNamed(icon);
                    ((LineDataSerie) pSeries[k]).icon = img;
                }
                // There is no HIDDEN check here, so every LINE3D series gets a legend entry,
                // picked with the same order of image, fill, line style, then value colour.
                if (img != null)
                    gLegend.addItem(pSeriesNames[k], img);
                else if (back == null)
                    if (style != null)
                        gLegend.addItem(pSeriesNames[k], style);
                    else
                        gLegend.addItem(pSeriesNames[k], new FillStyle(
                                ((LineDataSerie) pSeries[k]).valueColor));
                else
                    gLegend.addItem(pSeriesNames[k], back);

                pSeries[k].name = pSeriesNames[k];
                linePlotter3D.addSerie(pSeries[k]);

            }

            // RADAR Chart

            if (type.compareTo("RADAR") == 0) {
                if (radarPlotter == null) {
                    radarPlotter = new RadarPlotter();

                }
                LineStyle style = parseLineStyle(getStringParam("SERIE_STYLE_"
                        + k, ""));

                if (style == null)
                    style = new LineStyle(0.2F,
                            ChartResources.createBitmapNamed(ChartColor.defaultColor),
                            1);

                pSeries[k] = null;

                // Radar data uses the plain double parser. Empty data gives a null array, and NULL
                // entries become 0 instead of gaps.
                pSeries[k] = new LineDataSerie(
                        getDoubleArrayParam(pSeriesData[k]), style);

                FillStyle back = parseFillStyle(getStringParam("SERIE_FILL_"
                        + k, ""));
                if (back != null)
                    ((LineDataSerie) pSeries[k]).fillStyle = back;

                // The legend shows the fill when one is given, otherwise the line style, which is
                // never null because of the default above.
                if (back == null)
                    gLegend.addItem(pSeriesNames[k], style);
                else
                    gLegend.addItem(pSeriesNames[k], back);
                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((LineDataSerie) pSeries[k]).valueFont = lineFont;
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((LineDataSerie) pSeries[k]).valueColor = sc;
                ChartColor pc = convertColor(getStringParam(
                        "SERIE_POINT_COLOR_" + k, ""));
                ((LineDataSerie) pSeries[k]).pointColor = pc;
                ((LineDataSerie) pSeries[k]).drawPoint = getBooleanParam(
                        "SERIE_POINT_" + k, false);

                pSeries[k].name = pSeriesNames[k];
                radarPlotter.addSerie(pSeries[k]);

            }

            // BAR 3D Series

            if (type.compareTo("BAR3D") == 0) {
                // Bar fill comes from SERIE_STYLE_k, then SERIE_BAR_STYLE_k, then the default bar
                // colour.
                FillStyle b = parseFillStyle(getStringParam("SERIE_STYLE_" + k,
                        ""));
                if (b == null)
                    b = parseFillStyle(getStringParam("SERIE_BAR_STYLE_" + k,
                            ""));
                if (b == null)
                    b = new FillStyle(
                            ChartResources.createBitmapNamed(ChartColor.defaultBarColor));

                pSeries[k] = new BarDataSerie(
                        getDoubleArrayParam(pSeriesData[k]), b);

                ((BarDataSerie) pSeries[k]).addBarsBase(getDoubleArrayParam(getStringParam(
                        "SERIE_BARS_START_" + k, "")));

                String datax = getStringParam("SERIE_DATAX_" + k, "");
                if (datax.length() > 0)
                    pSeries[k].setDatax(getDoubleArrayParam(datax));

                if (getStringParam("SERIE_NEGATIVE_STYLE_" + k, "").length() > 0)
                    ((BarDataSerie) pSeries[k])
                            .negativeStyle = parseFillStyle(getStringParam(
                            "SERIE_NEGATIVE_STYLE_" + k, ""));
                gLegend.addItem(pSeriesNames[k], b);

                // SERIE_BARS_COLORS_k gives one colour per bar, each wrapped in a plain FillStyle
                // in list order.
                if (getStringParam("SERIE_BARS_COLORS_" + k, "").length() > 0) {
                    String colors[] = splitValues(getStringParam(
                            "SERIE_BARS_COLORS_" + k, ""));
                    ((BarDataSerie) pSeries[k]).barStyles = new FillStyle[colors.length];

                    for (int j = 0; j < colors.length; j++)
                        ((BarDataSerie) pSeries[k]).barStyles[j] = new FillStyle(
                                convertColor(colors[j]));
                }

                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((BarDataSerie) pSeries[k]).valueFont = lineFont;
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((BarDataSerie) pSeries[k]).valueColor = sc;

                pSeries[k].secondYAxis = getBooleanParam("SERIE_SECONDYAXIS_"
                        + k, false);
                linkSecondaryAxes(k, XAxis, YAxis, pSeries[k]);

                // Border codes: NORMAL 0, LOWERED 1, RAISED 2, NO 3. Other text keeps the series
                // default.
                String border = getStringParam("SERIE_BORDER_TYPE_" + k, "");
                if (border.compareTo("LOWERED") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 1;
                if (border.compareTo("RAISED") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 2;

                if (border.compareTo("NO") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 3;
                if (border.compareTo("NORMAL") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 0;

                LineStyle style = parseLineStyle(getStringParam("SERIE_BORDER_"
                        + k, ""));

                if (style != null)
                    ((BarDataSerie) pSeries[k]).border = style;

                // The 3D bar plotter and its shared settings are made after the first BAR3D series
                // is built. Full depth is on only for TRUE in any case.
                if (barPlotter3D == null) {
                    barPlotter3D = new BarPlotter3D();
                    barPlotter3D.XScale = XAxis.scale;
                    barPlotter3D.YScale = YAxis.scale;
                    barPlotter3D.barAtAxis = getBooleanParam(
                            "BARCHART_BAR_AT_AXIS", false);
                    if (Y2Axis != null)
                        barPlotter3D.Y2Scale = Y2Axis.scale;
                    if (getStringParam("BARCHART3D_DEPTH", "").length() > 0)
                        barPlotter3D.depth = (int) getDoubleParam(
                                "BARCHART3D_DEPTH", new Double(20))
                                .doubleValue();
                    barPlotter3D.fullDepth = getStringParam(
                            "BARCHART3D_FULL_DEPTH", "").toUpperCase()
                            .compareTo("TRUE") == 0;

                    FillStyle backStyle = parseFillStyle(getStringParam(
                            "BARCHART3D_BACK", ""));
                    if (backStyle != null)
                        barPlotter3D.back = backStyle;

                    barPlotter3D.cumulative = getBooleanParam(
                            "BARCHART_CUMULATIVE", false);
                }

                // The bar orientation is read again for every bar series, so all series agree on
                // the same parameter value.
                barPlotter3D.verticalBars = getBooleanParam(
                        "BARCHART_VERTICAL", true);
                pSeries[k].name = pSeriesNames[k];
                barPlotter3D.addSerie(pSeries[k]);

            }

            // BAR Series

            if (type.compareTo("BAR") == 0) {
                FillStyle b = parseFillStyle(getStringParam("SERIE_STYLE_" + k,
                        ""));
                if (b == null)
                    b = parseFillStyle(getStringParam("SERIE_BAR_STYLE_" + k,
                            ""));
                if (b == null)
                    b = new FillStyle(
                            ChartResources.createBitmapNamed(ChartColor.defaultBarColor));

                pSeries[k] = new BarDataSerie(
                        getDoubleArrayParam(pSeriesData[k]), b);

                ((BarDataSerie) pSeries[k]).addBarsBase(getDoubleArrayParam(getStringParam(
                        "SERIE_BARS_START_" + k, "")));

                String datax = getStringParam("SERIE_DATAX_" + k, "");
                if (datax.length() > 0)
                    pSeries[k].setDatax(getDoubleArrayParam(datax));

                if (getStringParam("SERIE_NEGATIVE_STYLE_" + k, "").length() > 0)
                    ((BarDataSerie) pSeries[k])
                            .negativeStyle = parseFillStyle(getStringParam(
                            "SERIE_NEGATIVE_STYLE_" + k, ""));
                gLegend.addItem(pSeriesNames[k], b);

                if (getStringParam("SERIE_BARS_COLORS_" + k, "").length() > 0) {
                    String colors[] = splitValues(getStringParam(
                            "SERIE_BARS_COLORS_" + k, ""));
                    ((BarDataSerie) pSeries[k]).barStyles = new FillStyle[colors.length];

                    for (int j = 0; j < colors.length; j++)
                        ((BarDataSerie) pSeries[k]).barStyles[j] = new FillStyle(
                                convertColor(colors[j]));
                }

                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((BarDataSerie) pSeries[k]).valueFont = lineFont;
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((BarDataSerie) pSeries[k]).valueColor = sc;

                pSeries[k].secondYAxis = getBooleanParam("SERIE_SECONDYAXIS_"
                        + k, false);
                linkSecondaryAxes(k, XAxis, YAxis, pSeries[k]);

                String border = getStringParam("SERIE_BORDER_TYPE_" + k, "");
                if (border.compareTo("LOWERED") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 1;
                if (border.compareTo("RAISED") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 2;

                if (border.compareTo("NO") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 3;
                if (border.compareTo("NORMAL") == 0)
                    ((BarDataSerie) pSeries[k]).borderType = 0;

                LineStyle style = parseLineStyle(getStringParam("SERIE_BORDER_"
                        + k, ""));

                if (style != null)
                    ((BarDataSerie) pSeries[k]).border = style;

                if (barPlotter == null) {
                    barPlotter = new BarPlotter();
                    barPlotter.XScale = XAxis.scale;
                    barPlotter.YScale = YAxis.scale;
                    if (Y2Axis != null)
                        barPlotter.Y2Scale = Y2Axis.scale;
                    barPlotter.barAtAxis = getBooleanParam(
                            "BARCHART_BAR_AT_AXIS", false);

                    FillStyle backStyle = parseFillStyle(getStringParam(
                            "BARCHART_BACK", ""));
                    if (backStyle != null)
                        barPlotter.back = backStyle;

                    barPlotter.cumulative = getBooleanParam(
                            "BARCHART_CUMULATIVE", false);
                    // The backwards-compatible cumulative mode can only be switched on here;
                    // leaving it out keeps the plotter default.
                    if (getBooleanParam("BARCHART_CUMULATIVE_BACK_COMPATIBLE",
                            false)) {
                        barPlotter.cumulativeBackwardsCompatible = true;
                    }

                    barPlotter.eventChart = getBooleanParam(
                            "BARCHART_EVENTCHART", false);
                }

                barPlotter.verticalBars = getBooleanParam(
                        "BARCHART_VERTICAL", true);
                pSeries[k].name = pSeriesNames[k];
                barPlotter.addSerie(pSeries[k]);

            }

            // PIE Series

            if (type.compareTo("PIE") == 0 && pSeriesData[k].length() > 0) {
                FillStyle styles[];
                styles = new FillStyle[50];
                int i;

                // Style parameters

                for (i = 1; i < 50; i++) {
                    FillStyle b = parseFillStyle(getStringParam(
                            "PIE_STYLE_" + i, ""));
                    if (b == null)
                        break;

                    styles[i - 1] = b;
                    gLegend.addItem(
                            getStringParam("PIE_NAME_" + i, ""), b);
                }

                boolean together[] = null;
                String labels[] = null;

                if (getStringParam("SERIE_LABELS_" + k, "").length() > 0)
                    labels = getStringArrayParam("SERIE_LABELS_" + k);

                // SERIE_TOGETHER_k is parsed by getBooleanArrayParam, where only 0 and false count
                // as false.
                if (getStringParam("SERIE_TOGETHER_" + k, "").length() > 0)
                    together = getBooleanArrayParam(getStringParam(
                            "SERIE_TOGETHER_" + k, ""));
                pSeries[k] = new PieDataSerie(
                        getDoubleArrayParam(pSeriesData[k]), styles, together,
                        labels);

                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((PieDataSerie) pSeries[k]).valueFont = lineFont;
                // The literal NULL removes the value font, so no slice values are labelled with a
                // font.
                if (getStringParam("SERIE_FONT_" + k, "").compareTo("NULL") == 0)
                    ((PieDataSerie) pSeries[k]).valueFont = null;
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((PieDataSerie) pSeries[k]).valueColor = sc;

                ((PieDataSerie) pSeries[k]).drawPercentages = getBooleanParam(
                        "SERIE_PERCENTAGES_" + k, true);
                // The label distance from the centre is set only when given. Percentages are drawn
                // unless SERIE_PERCENTAGES_k is false.
                Double tempVal = getDoubleParam("SERIE_DISTCENTER_" + k, null);
                if (tempVal != null)
                    ((PieDataSerie) pSeries[k]).textDistanceToCenter = tempVal
                            .doubleValue();

                if (pieChart == null) {
                    pieChart = new PiePlotter();
                    pieChart.labelFormat = getStringParam("PIE_LABEL_FORMAT",
                            "");
                }

                pSeries[k].name = pSeriesNames[k];
                pieChart.addSerie(pSeries[k]);
            }

            // Gauge charts

            if (type.compareTo("GAUGE") == 0) {
                // Empty gauge data breaks out of the whole series loop, not just this series, so
                // no later series are read.
                if (pSeriesData[k].compareTo("") == 0)
                    break;

                FillStyle styles[];
                styles = new FillStyle[50];
                int i;

                // Style parameters

                for (i = 1; i < 50; i++) {
                    FillStyle b = parseFillStyle(getStringParam(
                            "GAUGE_NEEDLE_STYLE_" + i, ""));
                    if (b == null)
                        break;
                    styles[i - 1] = b;
                    gLegend.addItem(
                            getStringParam("GAUGE_NEEDLE_" + i, ""), b);
                }

                pSeries[k] = new GaugeDataSerie(
                        getDoubleArrayParam(pSeriesData[k]), styles);

                FontStyleSpec lineFont = parseFont(getStringParam("SERIE_FONT_"
                        + k, ""));
                if (lineFont != null)
                    ((GaugeDataSerie) pSeries[k]).valueFont = lineFont;
                if (getStringParam("SERIE_FONT_" + k, "").compareTo("NULL") == 0)
                    ((GaugeDataSerie) pSeries[k]).valueFont = null;
                ChartColor sc = convertColor(getStringParam("SERIE_COLOR_" + k,
                        ""));
                ((GaugeDataSerie) pSeries[k]).valueColor = sc;

                LineStyle needleStyle = parseLineStyle(getStringParam(
                        "SERIE_NEEDLE_STYLE_" + k, ""));
                // Needles default to a 2.0-wide line in the default colour and a length of 80.
                if (needleStyle == null)
                    needleStyle = new LineStyle(2.0F,
                            ChartResources.createBitmapNamed(ChartColor.defaultColor),
                            1);

                ((GaugeDataSerie) pSeries[k]).needleStyle = needleStyle;
                ((GaugeDataSerie) pSeries[k]).needleLength = getIntegerParam(
                        "SERIE_NEEDLE_LENTGH_" + k, new Integer(80)).intValue();

                if (gaugePlotter == null)
                    gaugePlotter = new GaugePlotter();

                pSeries[k].name = pSeriesNames[k];
                gaugePlotter.addSerie(pSeries[k]);

            }

            // ***********************************
            // Common series parameters
            // **********************************

            if (pSeries[k] != null) {
                // Settings shared by every series type that produced an object. Tips and links are
                // null when absent, and the number format defaults to #####.##.
                pSeries[k].valueFormat = getStringParam("SERIE_FORMAT_" + k,
                        "#####.##");
                pSeries[k].labelTemplate = getStringParam(
                        "SERIE_LABEL_TEMPLATE_" + k, "");
                pSeries[k].tips = splitValues(getStringParam("SERIE_TIPS_" + k,
                        ""));
                pSeries[k].htmlLinks = splitValues(getStringParam("SERIE_LINKS_"
                        + k, ""));
                if (getStringParam("SERIE_DATA_LABELS_" + k, "").length() > 0)
                    pSeries[k].dataLabels = splitValues(getStringParam(
                            "SERIE_DATA_LABELS_" + k, ""));
            }
        }

        // ***********************************************************
        // ****************** SPECIFIC PLOTTER PARAMETERS
        // ***********************************************************

        if (linePlotter != null && linePlotter instanceof CurvePlotter) {
            ((CurvePlotter) linePlotter).segments = getIntegerParam(
                    "CURVECHART_SEGMENTS", new Integer(24)).intValue();
        }
        // The BARCHART_ keys below are read the same way for 2D and 3D bar plotters. Width and
        // spacing change only when given, since null defaults mark them as absent.
        if (barPlotter != null) {
            barPlotter.barsBase = getDoubleParam("BARCHART_BASE", new Double(0))
                    .doubleValue();
            barPlotter.summedLabels = getBooleanParam(
                    "BARCHART_SUMMED_LABELS", true);
            Integer temp;
            temp = getIntegerParam("BARCHART_BARWIDTH", (Integer) null);
            if (temp != null)
                barPlotter.barWidth = temp.intValue();
            temp = getIntegerParam("BARCHART_BARSPACE", (Integer) null);
            if (temp != null)
                barPlotter.interBarSpace = temp.intValue();

            Double tempVal = getDoubleParam("BARCHART_GROUPSPACE", null);
            if (tempVal != null)
                barPlotter.InterGroupSpace = tempVal.doubleValue();

        }
        if (barPlotter3D != null) {
            barPlotter3D.barsBase = getDoubleParam("BARCHART_BASE",
                    new Double(0)).doubleValue();
            barPlotter3D.summedLabels = getBooleanParam(
                    "BARCHART_SUMMED_LABELS", true);
            Integer temp;
            temp = getIntegerParam("BARCHART_BARWIDTH", (Integer) null);
            if (temp != null)
                barPlotter3D.barWidth = temp.intValue();
            temp = getIntegerParam("BARCHART_BARSPACE", (Integer) null);
            if (temp != null)
                barPlotter3D.interBarSpace = temp.intValue();

            Double tempVal = getDoubleParam("BARCHART_GROUPSPACE", null);
            if (tempVal != null)
                barPlotter3D.InterGroupSpace = tempVal.doubleValue();

        }
        // Radar settings are applied once, after all series. Colour and limit lists are
        // |-separated and used only when present.
        if (radarPlotter != null) {
            Double radiusMod = getDoubleParam("RADARCHART_RADIUS", null);
            if (radiusMod != null)
                radarPlotter.radiusModifier = radiusMod.doubleValue();
            radarPlotter.drawCircle = getBooleanParam("RADARCHART_CIRCLE",
                    false);

            FillStyle backStyle = parseFillStyle(getStringParam(
                    "RADARCHART_BACK", ""));
            if (backStyle != null)
                radarPlotter.backStyle = backStyle;

            if (getStringParam("RADARCHART_POINT_COLORS_SCALE", "").length() > 0) {
                radarPlotter.pointColorScale = getDoubleArrayParam(getStringParam("RADARCHART_POINT_COLORS_SCALE", ""));
            }

            if (getStringParam("RADARCHART_POINT_COLORS", "").length() > 0) {
                String vals[] = splitValues(getStringParam(
                        "RADARCHART_POINT_COLORS", ""));
                radarPlotter.pointColors = new ChartColor[vals.length];
                for (int i = 0; i < vals.length; i++) {
                    radarPlotter.pointColors[i] = convertColor(vals[i]);
                }
            }

            if (getStringParam("RADARCHART_FACTOR_COLORS", "").length() > 0) {
                String vals[] = splitValues(getStringParam(
                        "RADARCHART_FACTOR_COLORS", ""));
                radarPlotter.factorColors = new ChartColor[vals.length];
                for (int i = 0; i < vals.length; i++) {
                    radarPlotter.factorColors[i] = convertColor(vals[i]);
                }
            }

            LineStyle border = parseLineStyle(getStringParam(
                    "RADARCHART_BORDER", ""));
            if (border != null)
                radarPlotter.border = border;
            LineStyle grid = parseLineStyle(getStringParam("RADARCHART_GRID",
                    ""));
            if (grid != null)
                radarPlotter.gridStyle = grid;

            FontStyleSpec font = parseFont(getStringParam(
                    "RADARCHART_GRID_FONT", ""));
            if (font != null)
                radarPlotter.gridFont = font;
            radarPlotter.gridFontColor = convertColor(getStringParam(
                    "RADARCHART_GRID_FONT_COLOR", ""));

            font = parseFont(getStringParam("RADARCHART_FACTOR_FONT", ""));
            if (font != null)
                radarPlotter.factorFont = font;
            radarPlotter.factorColor = convertColor(getStringParam(
                    "RADARCHART_FACTOR_COLOR", ""));

            String fMax = getStringParam("RADARCHART_FACTOR_MAX", "");
            if (fMax.length() > 0) {
                radarPlotter.factorMaxs = getDoubleArrayParam(fMax);
            }

            String fMin = getStringParam("RADARCHART_FACTOR_MIN", "");
            if (fMin.length() > 0) {
                radarPlotter.factorMins = getDoubleArrayParam(fMin);
            }

            String facNames = getStringParam("RADARCHART_FACTOR_NAMES", "");
            if (facNames.length() > 0) {

                radarPlotter.factorNames = splitValues(facNames);
            }

            String ticks = getStringParam("RADARCHART_TICKS", "");
            if (ticks.length() > 0) {
                // RADARCHART_TICKS must be a plain integer. Integer parsing is not guarded here.
                radarPlotter.ticks = new Integer(ticks);
            }

            radarPlotter.tickLabelFormat = getStringParam(
                    "RADARCHART_TICK_FORMAT", "");

        }

        if (pieChart != null) {
            Double radiusMod = getDoubleParam("PIECHART_RADIUS", null);
            if (radiusMod != null)
                pieChart.radiusModifier = radiusMod.doubleValue();
            pieChart.effect3D = getBooleanParam("PIECHART_3D", false);
            LineStyle border;

            border = parseLineStyle(getStringParam("PIE_BORDER", ""));
            if (border != null)
                pieChart.border = border;

            LineStyle labelLine = parseLineStyle(getStringParam(
                    "PIE_LABEL_LINE", ""));
            if (labelLine != null)
                pieChart.labelLine = labelLine;
        }

        // Up to three gauges share one configuration loop. Index 0 is the main plotter with keys
        // such as GAUGE_BORDER. Sub-gauges 1 and 2 exist only when GAUGE1_ENABLE or GAUGE2_ENABLE
        // is true, and their keys carry the number, as in GAUGE1_BORDER.
        if (gaugePlotter != null) {

            Double radiusMod = getDoubleParam("GAUGE_RADIUS", null);
            if (radiusMod != null)
                gaugePlotter.radiusModifier = radiusMod.doubleValue();
            gaugePlotter.subGaugeSize = getIntegerParam(
                    "GAUGE_SUBGAUGE_SIZE", new Integer(30));

            gaugePlotter.axis2Margin = getIntegerParam(
                    "GAUGE_AXIS2_MARGIN", new Integer(40));

            gaugePlotter.axis2LabelMargin = getIntegerParam(
                    "GAUGE_AXIS2_LABEL_MARGIN", new Integer(-20));

            GaugePlotter gauge = null;
            GaugePlotter subGauge1 = null;
            GaugePlotter subGauge2 = null;

            for (int i = 0; i < 3; i++) {
                String tag = "";
                if (i > 0)
                    tag = "" + i;
                gauge = null;
                if (i == 0)
                    gauge = gaugePlotter;
                if (i == 1 && getBooleanParam("GAUGE1_ENABLE", false)) {
                    gauge = new GaugePlotter();
                    subGauge1 = gauge;
                }
                if (i == 2 && getBooleanParam("GAUGE2_ENABLE", false)) {
                    gauge = new GaugePlotter();
                    subGauge2 = gauge;
                }
                if (gauge == null)
                    continue;

                LineStyle border = parseLineStyle(getStringParam("GAUGE" + tag
                        + "_BORDER", ""));
                if (border != null)
                    gauge.border = border;

                gauge.needleBase = getIntegerParam("GAUGE" + tag + "_BASE",
                        new Integer(8));

                gauge.axis1Margin = getIntegerParam("GAUGE" + tag
                        + "_AXIS1_MARGIN", new Integer(5));

                gauge.axis1LabelMargin = getIntegerParam("GAUGE" + tag
                        + "_AXIS1_LABEL_MARGIN", new Integer(10));

                // Zone limits default to -1, and each zone colour is set only when its parameter
                // exists.
                gauge.maxZone = getDoubleParam("GAUGE" + tag + "_MAX_ZONE",
                        new Double(-1));

                if (getStringParam("GAUGE" + tag + "_MAX_ZONE_COLOR", "")
                        .length() > 0) {
                    gauge.maxZoneColor = new FillStyle(convertColor(getStringParam("GAUGE" + tag + "_MAX_ZONE_COLOR", "")));
                }

                gauge.minZone = getDoubleParam("GAUGE" + tag + "_MIN_ZONE",
                        new Double(-1));

                if (getStringParam("GAUGE" + tag + "_MIN_ZONE_COLOR", "")
                        .length() > 0) {
                    gauge.minZoneColor = new FillStyle(convertColor(getStringParam("GAUGE" + tag + "_MIN_ZONE_COLOR", "")));
                }

                gauge.maxminZoneWidth = getIntegerParam("GAUGE" + tag
                        + "_MAXMIN_ZONE_WIDTH", new Integer(50));

                gauge.maxminZoneMargin = getIntegerParam("GAUGE" + tag
                        + "_MAXMIN_ZONE_MARGIN", new Integer(5));

                // The dial runs from -20 to 200 degrees unless START_ANGLE and END_ANGLE say
                // otherwise.
                gauge.endAngle = getIntegerParam("GAUGE" + tag + "_END_ANGLE",
                        new Integer(200));

                gauge.startAngle = getIntegerParam("GAUGE" + tag
                        + "_START_ANGLE", new Integer(-20));

                FillStyle backStyle = parseFillStyle(getStringParam("GAUGE"
                        + tag + "_BACK", ""));
                if (backStyle != null)
                    gauge.gaugeback = backStyle;

            }

            gaugePlotter.subGauge1 = subGauge1;
            gaugePlotter.subGauge2 = subGauge2;

            // Axis wiring: the main gauge always uses the X axis first, sub-gauge 1 uses Y, and
            // sub-gauge 2 uses Y2. The main gauge's second axis is Y2 when sub-gauge 2 is absent,
            // then Y when sub-gauge 1 is absent, so with neither sub-gauge it ends up as Y.
            gaugePlotter.axis1 = XAxis; // Always XAxis !!
            if (subGauge1 != null)
                subGauge1.axis1 = YAxis;
            if (subGauge2 != null)
                subGauge2.axis1 = Y2Axis;

            if (subGauge2 == null)
                gaugePlotter.axis2 = Y2Axis;
            if (subGauge1 == null)
                gaugePlotter.axis2 = YAxis;

            // The axes now belong to the gauges, so they are cleared. chart.setup then gets no
            // axes and setY2Scale is skipped.
            XAxis = null;
            YAxis = null;
            Y2Axis = null;

        }

        // Setup chart

        Plotter chartPlotter = null;

        // The main plotter is the first one present in the order bar, 3D bar, 3D line, line, pie,
        // radar, gauge.
        if (chartPlotter == null)
            chartPlotter = barPlotter;
        if (chartPlotter == null)
            chartPlotter = barPlotter3D;
        if (chartPlotter == null)
            chartPlotter = linePlotter3D;
        if (chartPlotter == null)
            chartPlotter = linePlotter;
        if (chartPlotter == null)
            chartPlotter = pieChart;
        if (chartPlotter == null)
            chartPlotter = radarPlotter;
        if (chartPlotter == null)
            chartPlotter = gaugePlotter;
        Chart chart;
        if (gChart != null)
            chart = gChart;
        else
            chart = new Chart();
        // Pie and radar plots are set up again without axes when one of them is the main plotter.
        chart.setup(gTitle, chartPlotter, XAxis, YAxis);
        if (chartPlotter == pieChart)
            chart.setup(gTitle, chartPlotter, null, null);
        if (chartPlotter == radarPlotter)
            chart.setup(gTitle, chartPlotter, null, null);
        chart.showTips = getBooleanParam("CHART_SHOW_TIPS", false);

        chart.showPosition = getBooleanParam("CHART_SHOW_POSITION",
                false);
        chart.activateSelection = getBooleanParam(
                "CHART_POINT_SELECTION", false);
        chart.onClickJSFunction = getStringParam("CHART_ON_CLICK_FUNCTION",
                chart.onClickJSFunction);
        // Showing tips or the pointer position also turns on point selection, whatever
        // CHART_POINT_SELECTION says.
        if (chart.showTips)
            chart.activateSelection = true;
        if (chart.showPosition)
            chart.activateSelection = true;

        // Notes are read from CHART_NOTE1 onward until the first empty one.
        for (int i = 1; getStringParam("CHART_NOTE" + i, "").length() > 0; i++)
            chart.addNote(getStringParam("CHART_NOTE" + i, ""));

        // Tip defaults are YELLOW background, BLACK text and SERIF|PLAIN|10. Links open in the
        // _new target unless CHART_LINKS_TARGET is given.
        chart.tipsColor = convertColor(getStringParam("CHART_TIPS_COLOR",
                "YELLOW"));
        chart.tipsFontColor = convertColor(getStringParam(
                "CHART_TIPS_FONT_COLOR", "BLACK"));
        chart.tipsFont = parseFont(getStringParam("CHART_TIPS_FONT",
                "SERIF|PLAIN|10"));
        chart.htmlLinkTarget = getStringParam("CHART_LINKS_TARGET", "_new");

        chart.repaintAll = true;

        chart.XLabel = XLabel;
        chart.YLabel = YLabel;

        chart.Y2Label = Y2Label;

        // The remaining plotters are added after the main one in the order pie, line, 3D line, 3D
        // bar, bar, gauge. The main plotter is skipped so it is not added twice.
        if (Y2Axis != null)
            chart.setY2Scale(Y2Axis);
        if (pieChart != null && pieChart != chartPlotter)
            chart.addPlotter(pieChart);
        if (linePlotter != null && linePlotter != chartPlotter)
            chart.addPlotter(linePlotter);
        if (linePlotter3D != null && linePlotter3D != chartPlotter)
            chart.addPlotter(linePlotter3D);
        if (barPlotter3D != null && barPlotter3D != chartPlotter)
            chart.addPlotter(barPlotter3D);
        if (barPlotter != null && barPlotter != chartPlotter)
            chart.addPlotter(barPlotter);
        if (gaugePlotter != null && gaugePlotter != chartPlotter)
            chart.addPlotter(gaugePlotter);
        // The legend is attached unless LEGEND is false. Its position maps RIGHT to layout 0, TOP
        // to 1 and BOTTOM to 2, and other text keeps the chart default.
        if (getBooleanParam("LEGEND", true))
            chart.legend = gLegend;
        legendPosition = getStringParam("LEGEND_POSITION", "RIGHT");
        if (legendPosition.compareTo("RIGHT") == 0)
            chart.layout = 0;
        if (legendPosition.compareTo("BOTTOM") == 0)
            chart.layout = 2;
        if (legendPosition.compareTo("TOP") == 0)
            chart.layout = 1;

        // Each margin is set only when its parameter is present.
        Double tempVal = getDoubleParam("LEFT_MARGIN", null);
        if (tempVal != null)
            chart.leftMargin = tempVal.doubleValue();
        tempVal = getDoubleParam("RIGHT_MARGIN", null);
        if (tempVal != null)
            chart.rightMargin = tempVal.doubleValue();

        tempVal = getDoubleParam("TOP_MARGIN", null);
        if (tempVal != null)
            chart.topMargin = tempVal.doubleValue();

        tempVal = getDoubleParam("LEGEND_MARGIN", null);
        if (tempVal != null)
            chart.legendMargin = tempVal.doubleValue();

        tempVal = getDoubleParam("BOTTOM_MARGIN", null);
        if (tempVal != null)
            chart.bottomMargin = tempVal.doubleValue();

        LineStyle border = parseLineStyle(getStringParam("CHART_BORDER", ""));
        if (border != null)
            chart.border = border;

        FillStyle chartBack = parseFillStyle(getStringParam("CHART_FILL", ""));
        if (chartBack != null)
            chart.back = chartBack;

        if (getBooleanParam("CHART_FULL_XAXIS", false))
            chart.fullXAxis = true;

        chart.secondYAxisMargin = getDoubleParam("CHART_SECOND_AXIS_MARGIN",
                new Double(0)).doubleValue();

        // The axis margin is set only when CHART_AXIS_MARGIN exists, unlike the second axis
        // margin, which always gets a value, 0 by default.
        if (getStringParam("CHART_AXIS_MARGIN", "").length() > 0)
            chart.axisMargin = getDoubleParam("CHART_AXIS_MARGIN",
                    new Double(0)).doubleValue();

        String imageName = getStringParam("BACK_IMAGE", "");
        if (imageName.compareTo("") != 0) {
            ChartImage image = null;

            chart.backImage = ChartResources.createImageBufferNamed(imageName);
        }
        chart.repaintAll = true;
        chart.repaintAlways = true;
        // The chart is stored on the loader before any direct painting, so the applet's paint can
        // reach it. Double buffering is switched off only by DOUBLE_BUFFERING=NO in any case.
        this.gChart = chart;
        if (getStringParam("DOUBLE_BUFFERING", "").toUpperCase().compareTo("NO") == 0)
            chart.doubleBuffering = false;
        if (applet == null)
            paintDirect = true;
        // Direct painting takes the chart size from the applet and paints at once through the
        // applet's current Graphics.
        if (paintDirect && applet != null) {
            chart.setHeight(applet.getSize().height);
            chart.setWidth(applet.getSize().width);
            applet.paint(applet.getGraphics());
        }

        // Virtual size of the chart

        chart.virtualWidth = (int) getDoubleParam("CHART_WIDTH", new Double(0))
                .doubleValue();
        chart.virtualHeight = (int) getDoubleParam("CHART_HEIGHT",
                new Double(0)).doubleValue();

        String zone = "";
        // Chart target zones are numbered from 1 and read until the first empty one, each parsed
        // by TargetZone.createFromString.
        for (int i = 1; (zone = getParameter("CHART_TARGET_ZONE_" + i, ""))
                .length() > 0; i++)
            chart.addTargetZone(TargetZone.createFromString(getParameter(
                    "CHART_TARGET_ZONE_" + i, "")));

        // Realtime configuration

        chart.msecs = getIntegerParam("REALTIME_MSECS", new Integer(2000))
                .intValue();
        chart.reloadFrom = getParameter("REALTIME_DATAFILE", "");

        // No applet to get the size from

        if (applet == null) {
            // Without an applet the size comes from WIDTH and HEIGHT, each 500 by default. If
            // WIDTH is not an integer, HEIGHT is never read and both stay 500. If only HEIGHT is
            // bad, the parsed width is kept.
            int altoWindow = 500;
            int anchoWindow = 500;
            try {
                anchoWindow = (new Integer(getStringParam("WIDTH", "500")))
                        .intValue();
                altoWindow = (new Integer(getStringParam("HEIGHT", "500")))
                        .intValue();

            } catch (Exception e) {
            }
            ;

            chart.setWidth(anchoWindow);
            chart.setHeight(altoWindow);
        }

        // Closing here means values starting with JDBC: are only run as queries during a build.
        if (jdbcSource != null) {
            jdbcSource.close();
            jdbcSource = null;
        }
        // The chart keeps a reference back to this loader.
        chart.loader = this;
        return chart;
    }

    private void loadFile(String fileName, String authorization) {

        // Load all parameters from the file or URL

        String dataLine = "", tempProp = "";
        String tempData = "", tempname = "", line = "";

        try {
            BufferedReader bufferReader = null;
            URL Url = null;
            // With an applet, a name with no ":/" is treated as relative and prefixed with the
            // applet's code base.
            if (applet != null && fileName.indexOf(":/") == -1)
                fileName = applet.getCodeBase() + fileName;
            StringBuffer rawData = null;
            if (fileName.indexOf("file://") == 0)
                if (fileEncoding.length() > 0)
                    bufferReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(fileName
                                    .substring(7, fileName.length())),
                                    fileEncoding));
                else
                    bufferReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(fileName
                                    .substring(7, fileName.length()))));
            else {
                try {
                    // Other names are tried as a resource of this class's loader, then as a system
                    // resource, and only then as a URL. Lookup failures in the first two steps are
                    // ignored so the next one can run.
                    Url = getClass().getClassLoader().getResource(fileName);
                } catch (Exception e) {
                }
                ;
                try {
                    if (Url == null)
                        Url = ClassLoader.getSystemResource(fileName);
                } catch (Exception e) {
                }
                ;
                if (Url == null)
                    Url = new java.net.URL(fileName);
                URLConnection conn = Url.openConnection();
                // Caching is turned off. A non-empty authorization string is sent as a Basic
                // Authorization header exactly as given, with no encoding applied here.
                conn.setUseCaches(false);
                if (authorization.length() > 0)
                    conn.setRequestProperty("Authorization", "Basic "
                            + authorization);

                InputStream is = conn.getInputStream();

                if (fileEncoding.length() > 0)
                    bufferReader = new BufferedReader(
                            new InputStreamReader(is, fileEncoding));
                else
                    bufferReader = new BufferedReader(new InputStreamReader(is));
            }
            dataLine = "";
            line = "";
            // Every line read is stored with a CRLF ending, so the splitter below sees uniform
            // line breaks.
            while ((dataLine = bufferReader.readLine()) != null) {
                tempData = tempData + dataLine + '\r' + '\n';
            }
            bufferReader.close();
        } catch (Exception er) {
            String er1 = er.getMessage();
            // On any read error the problem is printed and whatever lines were read before it are
            // still parsed.
            System.out.println("Could not open file: " + fileName + " " + er);
        }

        String command = "";

        while (tempData.length() > 0) {

            // Obtain substring until the carriage return

            int carriage = tempData.indexOf("\r\n");
            int endOfLine = tempData.indexOf("\n");

            // Takes the text up to the first line break, whether CRLF or a lone LF, and drops it
            // from the remaining data. A last line with no break is taken whole.
            if (carriage <= endOfLine && carriage >= 0) {
                command = tempData.substring(0, carriage);
                tempData = tempData.substring(carriage + 2, tempData.length());
            }
            if (carriage > endOfLine && endOfLine >= 0) {
                command = tempData.substring(0, endOfLine);
                tempData = tempData.substring(endOfLine + 1,
                        tempData.length());
            }
            if (endOfLine == -1 && carriage == -1) {
                command = tempData;
                tempData = "";
            }

            // Command interpreter

            int equalsPosition = command.indexOf("=");
            // Lines without = are ignored. The name is everything before the first =, upper-cased,
            // and the value keeps everything after it, including further = signs. Spaces are not
            // trimmed, so "SERIE_1 = x" stores the name "SERIE_1 " and the value " x".
            if (equalsPosition > -1) {
                String paramName = command.substring(0, equalsPosition);
                String paramValue = command.substring(equalsPosition + 1, command.length());
                paramName = paramName.toUpperCase();
                boolean found = false;
                // A repeated name overwrites the earlier value, so the last line in the file wins,
                // and a file loaded on top of existing parameters overrides them.
                for (int i = 0; i < paramCount; i++) {
                    if (paramNames[i].compareTo(paramName) == 0) {
                        paramValues[i] = paramValue;
                        found = true;
                    }
                }
                if (!found) {
                    paramNames[paramCount] = paramName;
                    paramValues[paramCount] = paramValue;
                    paramCount++;
                }
            }
        }
    }

    /**
     * Number of loaded parameters. The index-based getters below are valid only for 0 to this
     * count minus 1.
     */
    public int getLoadedParametersCount() {
        return paramCount;
    }

    public String getLoadedParameter(int i) {
        return paramNames[i];
    }

    public String getLoadedValue(int i) {
        return paramValues[i];
    }

    public void setDataFile(String dataFileName) {
        this.dataFileName = dataFileName;
    }

    public Chart build(boolean eraseAttributes, boolean autoLoadDataFile) {
        return build(null, eraseAttributes, autoLoadDataFile);
    }

    public Chart build(Chart chart, boolean eraseAttributes,
            boolean autoLoadDataFile) {
        // eraseAttributes drops every loaded or set parameter before building. Applet parameters
        // are unaffected.
        if (eraseAttributes)
            paramCount = 0;
        if (autoLoadDataFile) {
            String fileName = dataFileName;
            // With an applet, DATAFILE replaces the stored file name. An empty name skips loading,
            // and loading merges into the current parameters without erasing them.
            if (applet != null) {
                dataFileName = getStringParam("DATAFILE", "");
                fileName = dataFileName;
            }
            if (fileName.length() > 0)
                loadFromFile(fileName, false);
        }

        // Only the exact text NO turns direct painting off. No other value turns it back on here.
        if (getStringParam("PAINT_DIRECT", "").compareTo("NO") == 0)
            paintDirect = false;

        return buildChart(chart);
    }

    public void clearParams() {
        paramCount = 0;
    }

    public void loadFromFile(String fileName, boolean eraseInitParams,
            String authorization) {
        // When eraseInitParams is false, file values are merged over the existing parameters. When
        // true, they replace them completely.
        if (eraseInitParams)
            paramCount = 0;
        loadFile(fileName, authorization);
    }

    public void loadFromFile(String fileName, boolean eraseInitParams) {
        if (eraseInitParams)
            paramCount = 0;
        loadFile(fileName, "");
    }

    /**
     * Names are stored exactly as given, not upper-cased like file names. An existing name has its
     * value replaced and the method returns at once.
     */
    public void setParameter(String name, String pval) {
        boolean found = false;
        for (int i = 0; i < paramCount; i++) {
            if (paramNames[i].compareTo(name) == 0) {
                paramValues[i] = pval;
                found = true;
                return;
            }
        }
        if (!found) {
            paramNames[paramCount] = name;
            paramValues[paramCount] = pval;
            paramCount++;
        }

    }

}
