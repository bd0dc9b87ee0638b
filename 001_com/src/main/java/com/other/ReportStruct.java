/*
 * Holds one saved report definition and converts it between three forms: a line-based text
 * encoding, the HTTP request that submitted the report form, and the attribute map that fills that
 * form back in. toString/encodeRepInfo write "Key: value" lines plus bracketed lists, and
 * decodeRepInfo reads the same lines back into the public fields, delegating an embedded filter to
 * FilterStruct. populateReportStruct builds a new instance from submitted form attributes, while
 * populateRequest goes the other way and also swaps the session's current filter. userHasAccess
 * decides, from mSystemReportType and the visibility lists, whether a request's user may see a
 * system report.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReportStruct implements Cloneable {

  /**
   * Orientation values go in mOrientation; visibility values go in mSystemReportType and are
   * compared by userHasAccess.
   */
  public static int PORTRAIT = 1;
  public static int LANDSCAPE = 2;
  public static int ALLUSERS = 0;
  public static int SELECTEDUSERS = 1;
  public static int HIDDEN = 2;

  /**
   * Visibility settings only take effect through userHasAccess, which checks mSystemReportType
   * together with the two lists below.
   */
  public boolean mSystemReport = false;
  public int mSystemReportType = ALLUSERS;
  public Vector mSystemReportVisibleToUsers = null;
  public Vector mSystemReportVisibleToGroups = null;

  public UserProfile mUserProfile = null;
  public long mReportId = -1;
  public String mReportName = null;
  public String mReportOwner = null;
  public String mFilename;
  public Integer mHeading1 = null;
  public Integer mHeading2 = null;
  public Integer mHeading3 = null;
  public Integer mSortBy1 = null;
  public Integer mSortBy2 = null;
  public Vector mSortOrder = null;
  public Vector mSortByGroup = null;
  public Vector mSelectColumns = null;
  /**
   * Keys combine a prefix with a field id: "ml-" maps to a maximum length, and "WrapCheck",
   * "SepCheck" and "RowCheck" each map back to the id itself.
   */
  public Hashtable mAttributes = null;
  public boolean mShowChildren = false;
  public boolean mShowSpacer = false;
  public int mStyle = 1;
  public String mReportTitle = null;
  public String mReportHeader = null;
  public String mReportFooter = null;
  public int mPageBreaks = 1;
  public boolean mPrintFormat = false;
  public int mOrientation = PORTRAIT;
  public boolean mDisableColorCodes = false;

  public boolean mTotalsOnBottom = false;
  public boolean mTotalsByHeader = false;
  public Vector  mTotalFields = null;
  /**
   * Kept at -1 unless set; toString writes it only when it is above zero.
   */
  public int mSortByHeaderTotals = -1;

  public int mSummaryTopField = 0;
  public int mSummaryLeftField = 0;
  public Vector  mSummaryTopValues = null;
  public Vector  mSummaryLeftValues = null;

  /**
   * Either a specific filter, or null together with mAlwaysUseCurrentFilter to mean the session's
   * current filter is used.
   */
  public FilterStruct mFilter = null;
  public boolean mAlwaysUseCurrentFilter = false;
  public int mContextId = -1;

  /**
   * The three text fields start as "<SUB ...>" tokens rather than null, so toString writes them
   * unless they are replaced.
   */
  public ReportStruct(int contextId) {

    mContextId = contextId;
    mReportTitle = "<SUB sRepTitleDefault>";
    mReportHeader = "<SUB sRepHeaderDefault>";
    mReportFooter = "<SUB sRepFooterDefault>";

  }

  /**
   * Reads a list as written by writeVector: the caller has already consumed the title line, so the
   * first read skips "[", and the lines after it are taken raw, without trimming, until "]" or end
   * of stream; "[" followed directly by "]" yields an empty Vector.
   */
  static public Vector readVector(BufferedReader bri)
      throws IOException {

        // read the first line, throw it away
		bri.readLine();

		// get the first element
		String temp = bri.readLine();

		Vector  v = new Vector ();

		while(temp != null && !temp.equals("]")) {
			v.addElement(temp);
			temp = bri.readLine();
		}
    return v;
  }

  /**
   * Any mSystemReportType other than the three known values falls through to false. When
   * bIgnorePrivileges is true, the "ADMIN" entry in the request's long-term data grants nothing.
   */
  public boolean userHasAccess(Request request, boolean bIgnorePrivileges) {

    if(mSystemReportType == ALLUSERS) {
      return true;
    }
    else if(mSystemReportType == HIDDEN) {

      // report is hidden, but the user has admin priv's
      if(!bIgnorePrivileges && request != null
         && request.mLongTerm.get("ADMIN") != null) {
        return true;
      }
      return false;

      // report should be visible to some users and groups
    } else if(mSystemReportType == SELECTEDUSERS) {

      // This branch dereferences request with no null check and expects a Vector under "group", so
      // callers must pass a logged-in request; access is granted by admin rights, by the login
      // being in the user list, or by any of the user's groups being in the group list.
      String login = request.getAttribute("login");
      if(!bIgnorePrivileges && request.mLongTerm.get("ADMIN") != null) {
        return true;
      }
      if(mSystemReportVisibleToUsers != null
         && mSystemReportVisibleToUsers.contains(login)) {
        return true;
      }
      Vector  groups = (Vector ) request.mLongTerm.get("group");
      for(int g = 0; g < groups.size(); ++g) {
        String group = (String)groups.elementAt(g);
        if(mSystemReportVisibleToGroups != null
           && mSystemReportVisibleToGroups.contains(group)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Decodes a report from the line based format written by toString().
   *
   *  An embedded filter starts with a "Filter: " line and is read
   *  by FilterStruct.decodeFltInfo; list values are written between
   *  "[" and "]" lines.
   */
  public void decodeRepInfo(BufferedReader bri) throws IOException {

    // Local value carried between lines: it only affects rows listed in a later SelectRowColumns
    // block, so for example "MaxFullRowLength: 80" followed by row "7" gives "RowCheck7"="7" and
    // "ml-7"="80".
    int mMaxFullRowLength = -1;
    String temp = null;

    // Lists are reset on each decode, while scalar fields keep their current values when their key
    // line is absent, so decoding into a fresh instance gives the constructor defaults for missing
    // keys.
    mSelectColumns = new Vector ();
    mSortOrder = new Vector ();
    mSortByGroup = new Vector ();
    mAttributes = new Hashtable ();
    mTotalFields = new Vector ();
    mSystemReportVisibleToUsers = new Vector ();
    mSystemReportVisibleToGroups = new Vector ();

    // Keys are matched as prefixes in a fixed order, so the first branch whose prefix starts the
    // line wins. Malformed numbers throw NumberFormatException out of this method rather than
    // IOException.
    while((temp=bri.readLine()) != null) {

      // Blank lines are skipped; toString produces one after the filter's closing marker, because
      // the next field begins with "\n".
      if(temp.trim().length() == 0) {
        continue;
      }

      if(temp.indexOf("Id: ") == 0) {
        mReportId = new Long(temp.substring(4)).longValue();
      }

      else if(temp.indexOf("ReportName: ") == 0) {
        mReportName = temp.substring(12);
      }

      else if(temp.indexOf("ReportOwner: ") == 0) {
        mReportOwner = temp.substring(13);
      }

      else if(temp.indexOf("SystemReport: ") == 0) {
        // Presence of the line is enough; the value after the key is ignored.
        mSystemReport = true;
      } else if(temp.indexOf("SystemReportType: ") == 0) {
        mSystemReportType = new Integer(temp.substring(18)).intValue();
      }

      else if(temp.indexOf("SystemReportVisibleToUsers: ") == 0) {
        mSystemReportVisibleToUsers.addElement(temp.substring(28));
      }

      else if(temp.indexOf("SystemReportVisibleToGroups: ") == 0
              || temp.indexOf("SystemFilterVisibleToGroups: ") == 0) {
        // Both accepted prefixes are 29 characters long, so one substring offset serves either
        // spelling.
        mSystemReportVisibleToGroups.addElement(temp.substring(29));
      }

      else if(temp.indexOf("Heading1: ") == 0) {
        mHeading1 = new Integer(temp.substring(10));
      }

      else if(temp.indexOf("Heading2: ") == 0) {
        mHeading2 = new Integer(temp.substring(10));
      }

      else if(temp.indexOf("Heading3: ") == 0) {
        mHeading3 = new Integer(temp.substring(10));
      }

      else if(temp.indexOf("SortBy1: ") == 0) {
        mSortBy1 = new Integer(temp.substring(9));
      }

      else if(temp.indexOf("SortBy2: ") == 0) {
        mSortBy2 = new Integer(temp.substring(9));
      }

      else if(temp.indexOf("Style: ") == 0) {
        mStyle = new Integer(temp.substring(7)).intValue();
      }

      else if(temp.indexOf("ReportTitle: ") == 0) {
        mReportTitle = temp.substring(13);
      }

      else if(temp.indexOf("ReportHeader: ") == 0) {
        mReportHeader = temp.substring(14);
      }

      else if(temp.indexOf("ReportFooter: ") == 0) {
        mReportFooter = temp.substring(14);
      }

      else if(temp.indexOf("PageBreaks: ") == 0) {
        mPageBreaks = new Integer(temp.substring(12)).intValue();
      }

      else if(temp.indexOf("PrintFormat: ") == 0) {
        mPrintFormat = new Boolean(temp.substring(13)).booleanValue();
      }

      else if(temp.indexOf("Orientation: ") == 0) {
        mOrientation = new Integer(temp.substring(13)).intValue();
      }

      else if(temp.indexOf("DisableColorCodes: ") == 0) {
        mDisableColorCodes = new Boolean(temp.substring(19)).booleanValue();
      }

      else if(temp.indexOf("ShowChildren: ") == 0) {
        mShowChildren = new Boolean(temp.substring(14)).booleanValue();
      }

      else if(temp.indexOf("ShowSpacer: ") == 0) {
        mShowSpacer = new Boolean(temp.substring(12)).booleanValue();
      }

      else if(temp.indexOf("MaxSubjectLength: ") == 0) {
        // toString never writes this key, nor MaxDescLength, MaxFullRowLength, Wrap, DescSep or
        // SelectRowColumns; these lines are only mapped into mAttributes entries when they are
        // read.
        mAttributes.put("ml-"+MainMenu.SUBJECT, temp.substring(18));
      }

      else if(temp.indexOf("MaxDescLength: ") == 0) {
        mAttributes.put("ml-"+MainMenu.DESCRIPTION, temp.substring(15));
      }

      else if(temp.indexOf("MaxFullRowLength: ") == 0) {
        mMaxFullRowLength = Integer.parseInt(temp.substring(18));
      }

      else if(temp.indexOf("Wrap: ") == 0) {
        // Marks the fixed subject and description fields as wrapped, then also every configured
        // field whose UserField has type 3 or 1; this needs the context's ConfigInfo and
        // BugManager to be available for mContextId.
        mAttributes.put("WrapCheck"+MainMenu.SUBJECT, ""+MainMenu.SUBJECT);
        mAttributes.put("WrapCheck"+MainMenu.DESCRIPTION, ""+MainMenu.DESCRIPTION);
        mAttributes.put("WrapCheck"+MainMenu.LASTDESCRIPTION, ""+MainMenu.LASTDESCRIPTION);
        mAttributes.put("WrapCheck"+MainMenu.FIRSTDESCRIPTION, ""+MainMenu.FIRSTDESCRIPTION);
        ConfigInfo  ci = ContextManager.getConfigInfo(mContextId);
        BugManager pm = ContextManager.getBugManager(mContextId);
        Hashtable hashCI = ci.getHashtable(ConfigInfo.FIELDS);
        Hashtable hashFields = pm.getFieldTable();
        for(Enumeration e = hashCI.keys(); e.hasMoreElements();) {
          String key = (String)e.nextElement();
          UserField uf = (UserField)hashFields.get(key);
          if(uf != null && (uf.mType == 3 || uf.mType == 1)) {
            mAttributes.put("WrapCheck"+uf.mId, ""+uf.mId);
          }
        }
      }

      else if(temp.indexOf("DescSep: ") == 0) {
        mAttributes.put("SepCheck"+MainMenu.DESCRIPTION
         , ""+MainMenu.DESCRIPTION);
      }

      else if(temp.indexOf("AlwaysUseCurrentFilter: ") == 0) {
        mAlwaysUseCurrentFilter = new Boolean(
          temp.substring(24)).booleanValue();
      }

      else if(temp.indexOf("Filter: ") == 0) {
        // The same reader is handed to the filter decoder, and this loop resumes with whatever
        // lines decodeFltInfo leaves unread.
        mFilter = new FilterStruct(mContextId);
        mFilter.decodeFltInfo(bri);
      }

      else if(temp.indexOf("SelectColumns: ") == 0) {

		// The first read consumes the "[" line and the second fetches the first element; the list
		// runs until a "]" line, matching the block written by toString.
		temp = bri.readLine();
		temp = bri.readLine();

		mSelectColumns = new Vector ();
		while(temp != null && !temp.equals("]")) {
			mSelectColumns.addElement(temp);
			temp = bri.readLine();
		}
      }
      else if(temp.indexOf("SortByGroup: ") == 0) {
		temp = bri.readLine();
		temp = bri.readLine();
		mSortByGroup = new Vector ();
		while(temp != null && !temp.equals("]")) {
			mSortByGroup.addElement(temp);
			temp = bri.readLine();
		}
      }
      else if(temp.indexOf("SortOrder: ") == 0) {

		temp = bri.readLine();
		temp = bri.readLine();

		mSortOrder = new Vector ();
		while(temp != null && !temp.equals("]")) {
			mSortOrder.addElement(temp);
			temp = bri.readLine();
		}
      }
      else if(temp.indexOf("SelectRowColumns: ") == 0) {

		temp = bri.readLine();
		temp = bri.readLine();

		while(temp != null && !temp.equals("]")) {
			// Row ids are added to whatever mAttributes already holds; a later Attributes line
			// would discard them, because that branch starts a new Hashtable.
			mAttributes.put("RowCheck" + temp, temp);
            if(mMaxFullRowLength > -1) {
              mAttributes.put("ml-"+temp, ""+mMaxFullRowLength);
            }
			temp = bri.readLine();
		}
      }
      else if(temp.indexOf("Attributes: ") == 0) {

        mAttributes = new Hashtable ();
        // Parses the single line " key=value key=value" written by toString, splitting each
        // space-separated token at its first "="; for example "ml-5=40" gives key "ml-5" and value
        // "40".
        StringTokenizer st = new StringTokenizer(temp.substring(12), " ");
        while(st.hasMoreTokens()) {

          String t = st.nextToken();
          int e = t.indexOf("=");
          mAttributes.put(t.substring(0, e), t.substring(e+1));
        }
      }

      else if(temp.indexOf("TotalFields: ") == 0) {
        // readVector consumes the "[" line itself, because only the title line has been read here.
        mTotalFields = readVector(bri);
	  }

      else if(temp.indexOf("TotalsOnBottom: ") == 0) {
        mTotalsOnBottom = new Boolean(temp.substring(16)).booleanValue();
      }

      else if(temp.indexOf("TotalsByHeader: ") == 0) {
        mTotalsByHeader = new Boolean(temp.substring(16)).booleanValue();
      }

      else if(temp.indexOf("SortByHeaderTotals: ") == 0) {
        mSortByHeaderTotals = new Integer(temp.substring(20)).intValue();
      }

      else if(temp.indexOf("SummaryTopField: ") == 0) {
        mSummaryTopField = Integer.parseInt(temp.substring(17));
      }

      else if(temp.indexOf("SummaryLeftField: ") == 0) {
        mSummaryLeftField = Integer.parseInt(temp.substring(18));
      }

      else if(temp.indexOf("LeftSummaryValues: ") == 0) {
        mSummaryLeftValues = readVector(bri);
	  }

      else if(temp.indexOf("TopSummaryValues: ") == 0) {
        mSummaryTopValues = readVector(bri);
	  }
    }
    // The reader is closed here, so callers cannot keep reading from it after decoding.
    bri.close();
  } // decode

  /**
   * Writes the title with a trailing space, so the title "LeftSummaryValues:" becomes the line
   * "LeftSummaryValues: " that decodeRepInfo matches, followed by one line per element between "["
   * and "]".
   */
  static public String writeVector(String title, Vector  v) {
    StringBuffer  sb = new StringBuffer(
      "\n"+title + " \n[");

    for(Enumeration e = v.elements(); e.hasMoreElements();) {

      Object o = e.nextElement();
      sb.append("\n" + o);
    }
    sb.append("\n]");
    return sb.toString();
  }

  /**
   * Returns exactly what toString produces; nothing here throws the declared IOException.
   */
  public String encodeRepInfo() throws IOException  {
    return toString();
  }

  /** Encodes the report in the line based format read by decodeRepInfo.
   */
  public String toString()  {

    // Each optional key is written only when it differs from the value a fresh instance already
    // holds, so decoding into a new ReportStruct restores it; the list blocks are always written,
    // even when they are empty.
    StringBuffer  sb = new StringBuffer();

    // reports tab

    sb.append("Id: "+mReportId+"\nReportName: " + mReportName +
              "\nReportOwner: " + mReportOwner );

    // The type is written only for system reports; otherwise decoding keeps the default ALLUSERS.
    if(mSystemReport) {
      sb.append("\nSystemReport: true");
      sb.append("\nSystemReportType: "  +mSystemReportType);
    }

    if(mSystemReportVisibleToUsers != null) {
      for(int i = 0; i < mSystemReportVisibleToUsers.size(); ++i) {
        sb.append("\nSystemReportVisibleToUsers: "
                    + mSystemReportVisibleToUsers.elementAt(i));
      }
    }
    if(mSystemReportVisibleToGroups != null) {
      for(int i = 0; i < mSystemReportVisibleToGroups.size(); ++i) {
        sb.append("\nSystemReportVisibleToGroups: "+
                    mSystemReportVisibleToGroups.elementAt(i));
      }
    }

    if(mHeading1 != null) {
      sb.append("\nHeading1: " + mHeading1 );
    }

    if(mHeading2 != null) {
      sb.append("\nHeading2: " + mHeading2 );
    }

    if(mHeading3 != null) {
      sb.append("\nHeading3: " + mHeading3 );
    }

    if(mSortBy1 != null) {
      sb.append("\nSortBy1: " + mSortBy1 );
    }

    if(mSortBy2 != null) {
      sb.append("\nSortBy2: " + mSortBy2 );
    }

    sb.append("\nStyle: " + mStyle );

    if(mReportTitle != null) {
      // encodeNewlines is applied so that each multi-line text fits on the single line the decoder
      // reads per key.
      sb.append("\nReportTitle: " + AdminLanguageChangeString.encodeNewlines(mReportTitle) );
    }

    if(mReportHeader != null) {
      sb.append("\nReportHeader: " + AdminLanguageChangeString.encodeNewlines(mReportHeader) );
    }

    if(mReportFooter != null) {
      sb.append("\nReportFooter: " + AdminLanguageChangeString.encodeNewlines(mReportFooter) );
    }

    sb.append("\nPageBreaks: " + mPageBreaks );

    if(mPrintFormat) {
      sb.append("\nPrintFormat: " + mPrintFormat );
    }

    sb.append("\nOrientation: " + mOrientation );

    if(mDisableColorCodes) {
      sb.append("\nDisableColorCodes: " + mDisableColorCodes );
    }

    if(mShowChildren) {
      sb.append("\nShowChildren: " + mShowChildren );
    }

    if(mShowSpacer) {
      sb.append("\nShowSpacer: " + mShowSpacer );
    }

    // Always written, unlike the other boolean flags, which appear only when true.
    sb.append("\nAlwaysUseCurrentFilter: " + mAlwaysUseCurrentFilter );

    // -------
    // filter tab
    // -------

    if(mFilter != null) {

      // readLine treats "\r\n" as one line end, so the decoder sees the line "Filter: start"
      // followed by the filter's own lines and then the marker line.
      sb.append("\nFilter: start\r\n");
      sb.append(mFilter.encodeFltInfo());
      sb.append("<-- BREAK -- filter ends -->\r\n");
    }

    // -------
    // attribute tab
    // -------

    if(mAttributes != null && mAttributes.size() > 0) {
      // Written as one line; keys and values are assumed to contain no spaces, because the decoder
      // splits on spaces and then at the first "=".
      sb.append("\nAttributes:");

      for(Enumeration e = mAttributes.keys(); e.hasMoreElements(); ) {

        String key = (String)e.nextElement();
        String value = (String)mAttributes.get(key);
        sb.append(" " + key + "=" + value);
      }
    }

    // -------
    // columns and fields tab
    // -------

    sb.append("\nSelectColumns: \n[" );

    // Elements are written with their toString form, one per line, and are read back as Strings.
    if(mSelectColumns != null) {
      Enumeration e = mSelectColumns.elements();
      while(e.hasMoreElements()) {
        Object o = e.nextElement();
        sb.append("\n" + o );
      }
    }
    sb.append("\n]");

    sb.append("\nSortOrder: \n[" );

    if(mSortOrder != null) {
      Enumeration e = mSortOrder.elements();
      while(e.hasMoreElements()) {
        Object o = e.nextElement();
        sb.append("\n" + o );
      }
    }
    sb.append("\n]");

    sb.append("\nSortByGroup: \n[" );

    if(mSortByGroup != null) {
      Enumeration e = mSortByGroup.elements();
      while(e.hasMoreElements()) {
        Object o = e.nextElement();
        sb.append("\n" + o );
      }
    }
    sb.append("\n]");

    // -------
    // summation tab
    // -------

    sb.append("\nTotalFields: \n[" );

    if(mTotalFields != null) {
      Enumeration e = mTotalFields.elements();
      while(e.hasMoreElements()) {
        Object o = e.nextElement();
        sb.append("\n" + o );
      }
    }
    sb.append("\n]");

    if(mTotalsOnBottom) {
      sb.append("\nTotalsOnBottom: "+mTotalsOnBottom); }
    if(mTotalsByHeader) {
      sb.append("\nTotalsByHeader: "+mTotalsByHeader); }

    // Only positive values are written; any other value decodes back to the default -1.
    if(mSortByHeaderTotals > 0) {
      sb.append("\nSortByHeaderTotals: "+mSortByHeaderTotals);
    }

    // Zero is the default, so omitting it keeps the round trip exact.
    if(mSummaryTopField != 0) {
      sb.append("\nSummaryTopField: "+mSummaryTopField);
    }

    if(mSummaryLeftField != 0) {
      sb.append("\nSummaryLeftField: "+mSummaryLeftField);
    }

    // Empty or null summary lists are omitted entirely, and decoding then leaves these fields
    // null.
    if(mSummaryLeftValues != null && mSummaryLeftValues.size() > 0) {
      sb.append(writeVector("LeftSummaryValues:", mSummaryLeftValues));
    }

    if(mSummaryTopValues != null && mSummaryTopValues.size() > 0) {
      sb.append(writeVector("TopSummaryValues:", mSummaryTopValues));
    }
    return sb.toString();
  }

  /**
   * Builds the report from form attributes using the request's context. The heading and sort
   * parsing has no guard, so those attributes must hold integers, and the orientation and four
   * checkbox attributes must be non-null.
   */
  static public ReportStruct populateReportStruct(Request request) {

    ReportStruct rs = new ReportStruct(ContextManager.getContextId(request));

    // if the system report checkbox is set, read the visibility
    // type and the selected users and groups
    String sFlag = request.getAttribute("systemReport");

    if(sFlag != null && sFlag.length() > 0) {

      // add system report info
      rs.mSystemReport = true;
      String sSystemReportType = request.getAttribute("systemReportType");
      // A null or "allUsers" value gives ALLUSERS, "selectedUsers" gives SELECTEDUSERS, and any
      // other value gives HIDDEN.
      if(sSystemReportType == null
         || sSystemReportType.equals("allUsers")) {
        rs.mSystemReportType = FilterStruct.ALLUSERS;
      } else if(sSystemReportType.equals("selectedUsers")) {
        rs.mSystemReportType = FilterStruct.SELECTEDUSERS;
      } else {
        rs.mSystemReportType = FilterStruct.HIDDEN;
      }

      rs.mSystemReportVisibleToUsers = FilterStruct.getCriteriaVector(
         request, "mSystemReportVisibleToUsers");

      rs.mSystemReportVisibleToGroups=FilterStruct.getCriteriaVector(
         request, "mSystemReportVisibleToGroups");
    }

    UserProfile userProfile = (UserProfile)request.mLongTerm.get("userProfile");
    rs.mHeading1 = new Integer(
      request.getAttribute("heading1"));

    rs.mHeading2 = new Integer(
      request.getAttribute("heading2"));

    rs.mHeading3 = new Integer(
      request.getAttribute("heading3"));

    rs.mSortBy1 = new Integer(
      request.getAttribute("sort1"));

    rs.mSortBy2 = new Integer(
      request.getAttribute("sort2"));

    // page attributes

    try {
      // Unparsable or missing values are swallowed here, leaving the defaults: style 1 and summary
      // fields 0.
      rs.mStyle = (new Integer(
        request.getAttribute("reportStyle"))).intValue();
    } catch (Exception e) {}

    try {
      rs.mSummaryLeftField = Integer.parseInt(
        request.getAttribute("leftheading"));
    } catch (Exception e) {}

    try {
      rs.mSummaryTopField = Integer.parseInt(
        request.getAttribute("topheading"));
    } catch (Exception e) {}

    rs.mSummaryTopValues
      = request.getAttributesAsVector("topSummaryValues");
    rs.mSummaryLeftValues
      = request.getAttributesAsVector("leftSummaryValues");

    rs.mReportTitle = request.getAttribute("reportTitle");
    rs.mReportHeader = request.getAttribute("reportHeader");
    rs.mReportFooter = request.getAttribute("reportFooter");

    if(request.getAttribute("pageBreaks") != null
       && request.getAttribute("pageBreaks").length() > 0) {
      rs.mPageBreaks = (new Integer(
        request.getAttribute("pageBreaks")
      ));
    }

    if(request.getAttribute("orientation").length() > 0) {
      rs.mOrientation = (new Integer(
        request.getAttribute("orientation")));
    }

    if((request.getAttribute("printFormat")).equals("on")) {
      rs.mPrintFormat = true;
    }

    if((request.getAttribute("disableColorCodes")).equals("on")) {
      rs.mDisableColorCodes = true;
    }

    if((request.getAttribute("showChildren")).equals("on")) {
      rs.mShowChildren = true;
    }

    if((request.getAttribute("showSpacer")).equals("on")) {
      rs.mShowSpacer = true;
    }

    rs.mContextId = ContextManager.getContextId(request);

	rs.mSortOrder = new Vector ();

	// Always stores exactly five entries, in form order from "sortorder1" to "sortorder5", even
	// when some attributes are null; populateRequest reads back at most five.
	for(int n = 1; n <= 5; n ++) {
		rs.mSortOrder.addElement(
			request.getAttribute("sortorder"+n));
	}

    rs.mSortByGroup = new Vector ();

	for(int n = 1; n <= 5; n ++) {
		rs.mSortByGroup.addElement(
			request.getAttribute("sortByGroup"+n));
	}

    if(request.getAttribute("totalsOnBottom") != null
       && ((request.getAttribute("totalsOnBottom"))).equals("on"))
    {
        rs.mTotalsOnBottom = true;
    }

    if(request.getAttribute("totalsByHeader") != null
       && request.getAttribute("totalsByHeader").equals("on"))
    {
        rs.mTotalsByHeader = true;
    }

    if(request.getAttribute("sortByHeaderTotals") != null) {
      try {
        rs.mSortByHeaderTotals = Integer.parseInt(
          request.getAttribute("sortByHeaderTotals"));
      } catch (Exception e) {
      }
    }

    rs.mTotalFields = FilterStruct.getCriteriaVector(
      request, "totalFields");

    long filterId = -1;

    // Filter selector: -3 means always use the current filter and stores no filter; -1 or an
    // unparsable value means no filter; -2 copies the session's current filter; any other value
    // loads a saved filter by id. For example, "-3" gives mAlwaysUseCurrentFilter true and mFilter
    // null.
    try {
      filterId = Long.parseLong(
        request.getAttribute("event_sys_fs"));
    } catch (Exception e) {
      filterId = -1;
    }

    // -3: always use the current filter
    if(filterId == -3) {
      rs.mAlwaysUseCurrentFilter = true;
      filterId = -1;
    } else {
      rs.mAlwaysUseCurrentFilter = false;
    }

    if(filterId == -1) {
        rs.mFilter = null;
    } else if(filterId == -2) {
      // current filter
      SetDefinition sd = MainMenu.getSetDefinition(request);
      // The current filter is cloned so later edits to the session filter do not change this
      // report; if cloning fails, the error is passed to ExceptionHandler and mFilter stays null.
      if(sd.mFilterStruct != null) {
        try {
          rs.mFilter = (FilterStruct)sd.mFilterStruct.clone();
        } catch (Exception e) {
          ExceptionHandler.handleException(e);
        }
      }
    } else {
      // get a saved filter
      BugManager pm
        = ContextManager.getBugManager(rs.mContextId);
      rs.mFilter = pm.getFilter(filterId);
    }

    // A newly built report has no id yet; the owner is set only when a name was entered and a
    // profile is in the session.
    rs.mReportId = -1;
    rs.mReportName = RegexUtil.commasToSpaces(
      request.getAttribute("reportName"));
    if(rs.mReportName.length() > 0 && userProfile != null) {
      rs.mReportOwner = userProfile.mLoginId;
    }
    return rs;
  }

  /**
   * Fills request.mCurrent so the report form shows this report again. mSortOrder, mSortByGroup
   * and mTotalFields are dereferenced without null checks, so they must be set first, as
   * decodeRepInfo does.
   */
  public void populateRequest(Request request) {

    // String concatenation turns a null field into the text "null" rather than skipping the key.
    request.mCurrent.put("reportName", "" + mReportName);
    request.mCurrent.put("heading1", "" + mHeading1);
    request.mCurrent.put("heading2", "" + mHeading2);
    request.mCurrent.put("heading3", "" + mHeading3);
    request.mCurrent.put("sort1", "" + mSortBy1);
    request.mCurrent.put("sort2", "" + mSortBy2);

    // Form keys are 1-based, so list element 0 becomes "sortorder1"; lists longer than five are
    // cut off.
    for(int o = 0; o < 5 && mSortOrder.size() > o; ++o) {

      int i = o + 1;

      request.mCurrent.put("sortorder"+i, mSortOrder.elementAt(o));
    }

    for(int o = 0; o < 5 && mSortByGroup.size() > o; ++o) {

      int i = o + 1;

      // Only "on" entries produce a checked box; null entries from unchecked boxes are skipped.
      if("on".equals(mSortByGroup.elementAt(o))) {
        request.mCurrent.put("sortByGroup"+i+"Checked", "checked");
      }
    }

    // Select options are marked by building the key from the value, so mStyle 2 gives
    // "reportStyle2Selected" = "SELECTED".
    request.mCurrent.put("reportStyle"+mStyle+"Selected", "SELECTED");
    request.mCurrent.put("reportTitle", AdminLanguageChangeString.encodeNewlines(mReportTitle));
    request.mCurrent.put("reportHeader", AdminLanguageChangeString.encodeNewlines(mReportHeader));
    request.mCurrent.put("reportFooter", AdminLanguageChangeString.encodeNewlines(mReportFooter));

    request.mCurrent.put("pageBreaks"+mPageBreaks+"Selected", "SELECTED");

    request.mCurrent.put("orientation"+mOrientation+"Selected", "SELECTED");

    if(mPrintFormat) {
      request.mCurrent.put("printFormat", "on");
    }

    if(mDisableColorCodes) {
      request.mCurrent.put("disableColorCodes", "on");
    }

    if(mShowChildren) {
      request.mCurrent.put("showChildren", "on");
    }

    if(mShowSpacer) {
      request.mCurrent.put("showSpacer", "on");
    }

    SetDefinition sd
      = MainMenu.getSetDefinition(request);

    // This changes session state: a stored filter replaces the set definition's filter (the same
    // object, not a copy); with no filter and no always-use-current flag, a new empty FilterStruct
    // replaces it; otherwise the session filter is kept.
    if(mFilter != null) {
      sd.mFilterStruct = mFilter;
    } else if(!mAlwaysUseCurrentFilter) {
      sd.mFilterStruct = new FilterStruct(
        ContextManager.getContextId(request));
    }

    // show closed bugs in the report when the filter selects them
	if(FilterBugs.showsClosedBugs(sd.mFilterStruct, request)){
		// This runs after the filter swap above, so it acts on whichever filter the session now
		// holds.
		sd.mFilterStruct.mHideClosed = false;
	}

    if(mSelectColumns != null) {
      request.mCurrent.put("selectedColumns", mSelectColumns);
    }

    if(mAttributes != null) {
      request.mCurrent.put("selectedAttributes", mAttributes);
    }

    if(mTotalsOnBottom) {
      request.mCurrent.put("totalsOnBottom", "on");
    }

    if(mTotalsByHeader) {
      request.mCurrent.put("totalsByHeader", "on");
    }

    if(mSortByHeaderTotals > 0) {
      request.mCurrent.put("sortByHeaderTotals", ""+mSortByHeaderTotals);
    }

    // The list is exposed twice: as display text, and as the Vector itself under an "INTERNALV:"
    // key.
    request.mCurrent.put("totalFields", mTotalFields.toString());
    request.mCurrent.put("INTERNALV:totalFields", mTotalFields);

    request.mCurrent.put("topheading", "" + mSummaryTopField);
    request.mCurrent.put("leftheading", "" + mSummaryLeftField);

    if(mSummaryTopValues != null) {
      request.mCurrent.put("topSummaryValues",mSummaryTopValues.toString());
      request.mCurrent.put(
        "INTERNALV:topSummaryValues",mSummaryTopValues);
    }

    if(mSummaryLeftValues != null) {
      request.mCurrent.put("leftSummaryValues",mSummaryLeftValues.toString());
      request.mCurrent.put(
        "INTERNALV:leftSummaryValues",mSummaryLeftValues);
    }
  }
}
