/*
 * Holds one chart's settings and converts them between three forms: a line-per-field text format,
 * request attributes, and request long-term values. decodeChartInfo reads "Key: value" lines into
 * the fields, and toString (through encodeChartInfo) writes them back under the same keys, with an
 * embedded filter block that FilterStruct decodes and encodes itself. populateChartStruct builds a
 * new instance from submitted form attributes and chooses the filter from a pulldown id.
 * populateRequest copies the fields back into the request and installs the chart's filter on the
 * current set definition. Nullable wrapper fields mark settings that were never given, and the
 * text form leaves them out.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * the chart structure which holds values of
 * variables for a chart.
 */
public class ChartStruct
    implements
    Cloneable
{
  /**
   * Written to the text form only when true; decodeChartInfo sets it whenever the key appears,
   * whatever value follows.
   */
  public boolean mSystemChart = false;
  public UserProfile mUserProfile = null;
  /**
   * -1 marks a chart with no stored id, and populateChartStruct always leaves new charts at -1.
   */
  public long mChartId = -1;
  public String mChartName = null;
  public String mChartOwner = null;
  public String mFilename;
  /**
   * Field1, Field2 and ChartType come from the choice1, choice2 and choice3 attributes, and
   * populateRequest also uses ChartType as an index into Chart.chartTypes2D.
   */
  public Integer mField1 = null;
  public Integer mField2 = null;
  public Integer mChartType = null;
  public boolean m3D = false;
  public boolean mShowValues = false;
  /**
   * A null margin, size or legend means the setting was not given: toString skips it, and
   * populateRequest stores the text "null" for it.
   */
  public Double mLMargin = null, mRMargin = null, mTMargin = null, mBMargin = null;
  public Integer mWidth = null, mHeight = null, mLegend = null;

  /**
   * Start and end dates are kept as separate month, day and year numbers, each null when absent.
   */
  public Integer mSDmonth = null, mSDday = null, mSDyear = null;
  public Integer mEDmonth = null, mEDday = null, mEDyear = null;
  public String mPeriod = null;
  /**
   * Kept unless the input supplies a FirstDay line or a firstDay attribute, and
   * populateChartStruct replaces it with whatever getAttribute returns.
   */
  public String mFirstDay = "Sunday";

  /**
   * Context the chart belongs to, used to build filters and to find the bug manager that holds
   * saved filters.
   */
  public int mContextId = -1;

  //when set, the current filter is used instead of a stored one
  public boolean
      mAlwaysUseCurrentFilter = false;

  public static String
      DAY = "day",
      MONTH = "month";

  /**
   * Only constructor; every other field starts at its declared default.
   */
  public ChartStruct (int aContextId)
  {
    mContextId = aContextId;
  }

  /**
   * Null means the chart carries no filter of its own.
   */
  public FilterStruct mFilter = null;

  /**
   * Decodes the chart info lines read from the reader and closes it.
   * @exception IOException- if the there is an error reading.
   */
  public void decodeChartInfo (BufferedReader d)
      throws IOException
  {
    String line;
    // Reads until end of input, and a line that matches no known key is ignored.
    while ( (line = d.readLine ()) != null)
    {
      // Blank lines, including whitespace-only ones, are skipped before key matching.
      if (line.trim ().length ()==0)
        continue;


      // Each key matches only at the start of the line, and the value is the rest of the line
      // after the fixed prefix length, so "ChartName: Sales" gives "Sales" from substring(11). A
      // numeric value that fails to parse throws NumberFormatException out of this method, and a
      // boolean value is true only for "true" in any letter case.
      if (line.indexOf ("Id: ") == 0)
        mChartId = new Long (line.substring (4)).longValue ();
      else
      if (line.indexOf ("ChartName: ") == 0)
        mChartName = line.substring (11);
      else
      if (line.indexOf ("ChartOwner: ") == 0)
        mChartOwner = line.substring (12);
      else
      if (line.indexOf ("SystemChart: ") == 0)
        mSystemChart = true;
      else
      if (line.indexOf ("Field1: ") == 0)
        mField1 = new Integer (line.substring (8));
      else
      if (line.indexOf ("Field2: ") == 0)
        mField2 = new Integer (line.substring (8));
      else
      if (line.indexOf ("ChartType: ") == 0)
        mChartType = new Integer (line.substring (11));
      else
      if (line.indexOf ("3D: ") == 0)
        m3D = new Boolean (line.substring (4)).booleanValue ();
      else
      if (line.indexOf ("ShowValues: ") == 0)
        mShowValues = new Boolean (line.substring (12)).booleanValue ();
      else
      if (line.indexOf ("LMargin: ") == 0)
        mLMargin = new Double (line.substring (9));
      else
      if (line.indexOf ("RMargin: ") == 0)
        mRMargin = new Double (line.substring (9));
      else
      if (line.indexOf ("TMargin: ") == 0)
        mTMargin = new Double (line.substring (9));
      else
      if (line.indexOf ("BMargin: ") == 0)
        mBMargin = new Double (line.substring (9));
      else
      if (line.indexOf ("Width: ") == 0)
        mWidth = new Integer (line.substring (7));
      else
      if (line.indexOf ("Height: ") == 0)
        mHeight = new Integer (line.substring (8));
      else
      if (line.indexOf ("Legend: ") == 0)
        mLegend = new Integer (line.substring (8));
      else
      if (line.indexOf ("SDmonth: ") == 0)
        mSDmonth = new Integer (line.substring (9));
      else
      if (line.indexOf ("SDday: ") == 0)
        mSDday = new Integer (line.substring (7));
      else
      if (line.indexOf ("SDyear: ") == 0)
        mSDyear = new Integer (line.substring (8));
      else
      if (line.indexOf ("EDmonth: ") == 0)
        mEDmonth = new Integer (line.substring (9));
      else
      if (line.indexOf ("EDday: ") == 0)
        mEDday = new Integer (line.substring (7));
      else
      if (line.indexOf ("EDyear: ") == 0)
        mEDyear = new Integer (line.substring (8));
      else
      if (line.indexOf ("Period: ") == 0)
        mPeriod = line.substring (8);
      else
      if (line.indexOf ("FirstDay: ") == 0)
        mFirstDay = line.substring (10);
      else
      if (line.indexOf ("AlwaysUseCurrentFilter: ") == 0)
        mAlwaysUseCurrentFilter = new Boolean (line.substring (24)).booleanValue ();
      else
      if (line.indexOf ("Filter: ") == 0){
        //get filter info
        mFilter = new FilterStruct(mContextId);  
        // The filter decodes from this same reader, so any lines it consumes are not seen by this
        // loop, which resumes with whatever it leaves.
        mFilter.decodeFltInfo (d);
      }
    }
    d.close ();
  }

  /**
   * Encodes the chart info as a string.
   */
  public String encodeChartInfo ()
      throws IOException
  {
    // Returns the same text as toString, so decodeChartInfo can read it back; the shown body does
    // not raise the declared IOException.
    String start = toString ();
    return start;
  }


  /**
   * Id, name, owner, 3D, AlwaysUseCurrentFilter and ShowValues are always written, and the other
   * fields only when set, so a null name appears as "ChartName: null" and is read back as the
   * string "null".
   */
  public String toString ()
  {
    StringBuffer b = new StringBuffer ();
    b.append ("Id: " + mChartId +
              "\nChartName: " + mChartName +
              "\nChartOwner: " + mChartOwner);
    // Written only when true, which matches decodeChartInfo treating the mere presence of the key
    // as true.
    if (mSystemChart)
    {
      b.append ("\nSystemChart: true");
    }
    if (mField1 != null)
    {
      b.append ("\nField1: " + mField1.intValue ());
    }
    if (mField2 != null)
    {
      b.append ("\nField2: " + mField2.intValue ());
    }
    if (mChartType != null)
    {
      b.append ("\nChartType: " + mChartType.intValue ());
    }
    b.append ("\n3D: " + m3D);
    b.append ("\nAlwaysUseCurrentFilter: " + mAlwaysUseCurrentFilter);
    b.append ("\nShowValues: " + mShowValues);
    if (mLMargin != null)
    {
      b.append ("\nLMargin: " + mLMargin.doubleValue ());
    }
    if (mRMargin != null)
    {
      b.append ("\nRMargin: " + mRMargin.doubleValue ());
    }
    if (mTMargin != null)
    {
      b.append ("\nTMargin: " + mTMargin.doubleValue ());
    }
    if (mBMargin != null)
    {
      b.append ("\nBMargin: " + mBMargin.doubleValue ());
    }
    if (mWidth != null)
    {
      b.append ("\nWidth: " + mWidth.intValue ());
    }
    if (mHeight != null)
    {
      b.append ("\nHeight: " + mHeight.intValue ());
    }
    if (mLegend != null)
    {
      b.append ("\nLegend: " + mLegend.intValue ());
    }
    if (mSDmonth != null)
    {
      b.append ("\nSDmonth: " + mSDmonth.intValue ());
    }
    if (mSDday != null)
    {
      b.append ("\nSDday: " + mSDday.intValue ());
    }
    if (mSDyear != null)
    {
      b.append ("\nSDyear: " + mSDyear);
    }
    if (mEDmonth != null)
    {
      b.append ("\nEDmonth: " + mEDmonth.intValue ());
    }
    if (mEDday != null)
    {
      b.append ("\nEDday: " + mEDday.intValue ());
    }
    if (mEDyear != null)
    {
      b.append ("\nEDyear: " + mEDyear);
    }
    if (mPeriod != null)
    {
      b.append ("\nPeriod: " + mPeriod);
    }
    if (mFirstDay != null)
    {
      b.append ("\nFirstDay: " + mFirstDay);
    }
    if (mFilter != null)
    {
      // The filter text follows "Filter: start", the line decodeChartInfo recognises before
      // handing the reader to the filter, and the break line written after it closes the block.
      b.append ("\nFilter: start\r\n");
      b.append (mFilter.encodeFltInfo ());
      b.append ("<-- BREAK -- filter ends -->\r\n");
    }

    return b.toString ();
  }

  /**
   * Builds a chart from form attributes. choice1, choice2 and choice3 are parsed without a catch,
   * so a missing or non-numeric value throws NumberFormatException to the caller. Each later
   * numeric field is parsed in its own try block, so one bad value leaves only that field null and
   * is passed to ExceptionHandler.
   */
  public static ChartStruct populateChartStruct (Request aRequest)
  {
    int tContextId = ContextManager.getContextId (aRequest);
    ChartStruct cs = new ChartStruct(tContextId);

    // Any non-empty systemChart value marks a system chart.
    String systemChart = aRequest.getAttribute ("systemChart");
    if (systemChart != null && systemChart.length () > 0)
      cs.mSystemChart = true;

    // Read only to set the owner below; a missing profile leaves the owner null.
    UserProfile up = (UserProfile) aRequest.mLongTerm.get ("userProfile");
    cs.mField1 = new Integer (aRequest.getAttribute ("choice1"));
    cs.mField2 = new Integer (aRequest.getAttribute ("choice2"));
    cs.mChartType = new Integer (aRequest.getAttribute ("choice3"));
    // Both flags are true when the key is present in the current values at all, whatever its
    // value.
    cs.m3D = ( (aRequest.mCurrent.get ("c3D")) != null);
    cs.mShowValues = ( (aRequest.mCurrent.get ("showValues")) != null);
    cs.mContextId = ContextManager.getContextId (aRequest);
    try
    {
      cs.mLMargin = new Double (aRequest.getAttribute ("lMargin"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mRMargin = new Double (aRequest.getAttribute ("rMargin"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mTMargin = new Double (aRequest.getAttribute ("tMargin"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mBMargin = new Double (aRequest.getAttribute ("bMargin"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mWidth = new Integer (aRequest.getAttribute ("cWidth"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mHeight = new Integer (aRequest.getAttribute ("cHeight"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mLegend = new Integer (aRequest.getAttribute ("legend"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mSDmonth = new Integer (aRequest.getAttribute ("SD1month"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mSDday = new Integer (aRequest.getAttribute ("SD1day"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mSDyear = new Integer (aRequest.getAttribute ("SD1year"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mEDmonth = new Integer (aRequest.getAttribute ("ED1month"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mEDday = new Integer (aRequest.getAttribute ("ED1day"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mEDyear = new Integer (aRequest.getAttribute ("ED1year"));
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }
    try
    {
      cs.mPeriod = aRequest.getAttribute ("Period");
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }

    try
    {
      cs.mFirstDay = aRequest.getAttribute ("firstDay");
    }
    catch (Exception e)
    {
      ExceptionHandler.handleException (e);
    }

//---- here we find out which filter they want to use for the chart
//the filter is chosen based on the id in the pulldown
    long filterId = -1;
    // The pulldown id stays -1 when the attribute is absent or not a number, which selects no
    // filter, and the exception is discarded.
    try
    {
      filterId = Long.parseLong (aRequest.getAttribute ("event_sys_fs"));
    }
    catch (Exception e)
    {}

    // -3 stores the flag and turns the id into -1, so no filter is saved with the chart.
    if (filterId == -3) //always use current filter
    {
      cs.mAlwaysUseCurrentFilter = true;
      filterId = -1;
    }
    else
      cs.mAlwaysUseCurrentFilter = false;

    // Each remaining id picks a filter: -1 gives none, -2 a clone of the current set definition's
    // filter, and any other value the saved filter with that id from this context's bug manager.
    // For example, choosing -3 ends here with mFilter null.
    if (filterId == -1) //all bugs
      cs.mFilter = null;
    else if (filterId == -2) //current filter
    {
      FilterStruct curF = MainMenu.getSetDefinition (aRequest).mFilterStruct;
      try
      {
        // A failed clone is logged and leaves mFilter null.
        cs.mFilter = (FilterStruct) curF.clone ();
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException (ex);
      }
    }
    else //saved filter
    {
      cs.mFilter = ContextManager.getBugManager (cs.mContextId).getFilter (filterId);
    }

    // New charts never carry an id here; -1 is the same "not stored" mark as the field default.
    cs.mChartId = -1;
    cs.mChartName = RegexUtil.commasToSpaces (aRequest.getAttribute (
                                                  "chartName"));
    // The owner is recorded only for a non-empty name and a known user profile, so an empty name
    // leaves mChartOwner null.
    if (cs.mChartName.length () > 0 && up != null)
    {
      cs.mChartOwner = up.mLoginId;
    }

    return cs;
  }

  /**
   * Puts this chart's settings into the request's long-term values
   * and sets the filter of the current set definition.
   */
  public void populateRequest (Request aRequest)
  {
    // Wrapper fields are stored as text, so a null field becomes the string "null", while the date
    // fields, Period and firstDay are stored as the objects themselves.
    aRequest.mLongTerm.put ("choice1", "" + mField1);
    aRequest.mLongTerm.put ("choice2", "" + mField2);
    aRequest.mLongTerm.put ("choice3", "" + mChartType);
    // mChartType must be non-null and a valid index into Chart.chartTypes2D or this line throws,
    // and the 3D branch below prefixes the looked-up name with "3D ".
    String chartType = Chart.chartTypes2D[mChartType.intValue ()];
    // The 3D and show-values flags are stored as "1" or "0".
    if (m3D)
    {
      aRequest.mLongTerm.put ("c3D", "1");
      chartType = "3D " + chartType;
    }
    else
      aRequest.mLongTerm.put ("c3D", "0");

    if (mShowValues)
      aRequest.mLongTerm.put ("showValues", "1");
    else
      aRequest.mLongTerm.put ("showValues", "0");

    aRequest.mLongTerm.put ("ChartType", chartType);
    aRequest.mLongTerm.put ("lMargin", "" + mLMargin);
    aRequest.mLongTerm.put ("rMargin", "" + mRMargin);
    aRequest.mLongTerm.put ("tMargin", "" + mTMargin);
    aRequest.mLongTerm.put ("bMargin", "" + mBMargin);
    aRequest.mLongTerm.put ("cHeight", "" + mHeight);
    aRequest.mLongTerm.put ("cWidth", "" + mWidth);
    aRequest.mLongTerm.put ("legend", "" + mLegend);
    aRequest.mLongTerm.put ("SD1month", mSDmonth);
    aRequest.mLongTerm.put ("SD1day", mSDday);
    aRequest.mLongTerm.put ("SD1year", mSDyear);
    aRequest.mLongTerm.put ("ED1month", mEDmonth);
    aRequest.mLongTerm.put ("ED1day", mEDday);
    aRequest.mLongTerm.put ("ED1year", mEDyear);
    aRequest.mLongTerm.put ("Period", mPeriod);
    aRequest.mLongTerm.put ("firstDay", mFirstDay);

    //populate the bug filter
    SetDefinition sd = MainMenu.getSetDefinition (aRequest);
    // chartFilterId reverses the pulldown mapping of populateChartStruct. A filter with id -1 is
    // reported as -2, the current-filter choice, and any other filter as its own id. No filter
    // gives -1 and a new FilterStruct on the set definition, unless the chart always uses the
    // current filter, in which case the set definition's filter is left as it is.
    if (mFilter != null)
    {
      if (mFilter.mFilterId == -1)
        aRequest.mLongTerm.put ("chartFilterId", new Long(-2));
      else
        aRequest.mLongTerm.put ("chartFilterId", new Long (mFilter.mFilterId));
      sd.mFilterStruct = mFilter;
    }
    else if (!mAlwaysUseCurrentFilter)
    {
      sd.mFilterStruct = new FilterStruct (mContextId);
      aRequest.mLongTerm.put ("chartFilterId", new Long(-1));
    }

    // Checked last, so -3 replaces any id written above, even when a filter is also set.
    if (mAlwaysUseCurrentFilter)
    {
      aRequest.mLongTerm.put ("chartFilterId", new Long(-3));
    }
    // When FilterBugs reports that closed bugs are shown, mHideClosed is cleared on the set
    // definition's filter, which may be this chart's own mFilter object placed there above.
    if(FilterBugs.showsClosedBugs(sd.mFilterStruct,aRequest))
    {
      sd.mFilterStruct.mHideClosed = false;
    }

  }

  /**
   * Empty entry point that does nothing.
   */
  public static void main (String[] args)
  {
  }
}
