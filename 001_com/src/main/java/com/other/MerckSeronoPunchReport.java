/*
 * Builds a punch-item status report from the current bug list. For each entry it counts four
 * things: items issued, open, closed-out and late. Those counts are grouped three ways: by a
 * running month number taken from the entry date, by the phase user field and by the project-area
 * user field. process() calls the monthly builder and the grouped builder twice; each builder
 * clones the request's set definition, fetches the list, fills a Hashtable of int[4] counters
 * through incrementCount, then hands it to formatTable for HTML rows or CSV lines, or to the chart
 * loader when chart is true. Slots 0 to 3 of every counter array follow the order of
 * punchStatusLabels, so the two must stay aligned.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class MerckSeronoPunchReport implements Action {

	/**
	 * Serves twice: as the user-field index read for each entry's group value, and as the selector
	 * in formatTable that picks phaseLabels and the "Phase" heading.
	 */
	public static int phaseReportType = 3;
	/**
	 * Same double role as phaseReportType, selecting the project-area field, projectAreaLabels and
	 * the "Project Area" heading.
	 */
	public static int areaReportType = 30;
    /**
     * User field read as a Long of epoch milliseconds and compared with the current time to decide
     * lateness.
     */
    public static int targetDateField = 11;

	/**
	 * Column headings, in the same order as slots 0 (issued), 1 (open), 2 (closed) and 3 (late) of
	 * every counter array.
	 */
	public static String punchStatusLabels[] =
		{"Total Punch Issued", "Current Punch Open", "Total Punch Closed-Out", "Total Punch Late"};
	/**
	 * Row keys for the phase table; a group value must equal one of these strings exactly to get a
	 * row.
	 */
	public static String phaseLabels[] = 
		{"Phase 0", "Phase A", "Phase B", "Phase C", "Phase D", "Phase E", "Phase F"};
	/**
	 * Row keys for the area table and also the fallback for any reportType that is neither phase
	 * nor negative; formatTable prints rows only for these keys.
	 */
	public static String projectAreaLabels[] = 
		{"USP", "DSP", "TecFac", "NEW BUILD"};

    public void process(Request request) {

        StringBuffer out = new StringBuffer();
        // CSV path: a header, then the three tables separated by blank lines, stored raw under RAW
        // and returned before any HTML or download handling.
        if ("export".equals(request.mCurrent.get("display"))) {
            out.append(MerckSeronoReport.csvHeader());
            out.append(buildMonthlyTable(request, true, false));
            out.append("\n\n" + buildGroupedTable(request, phaseReportType, true, false));
            out.append("\n\n" + buildGroupedTable(request, areaReportType, true, false));
            request.mCurrent.put("RAW", out.toString());
            return;
        }
        // HTML path: every builder returns bare table rows, so all three share this one table,
        // each followed by a link row to its chart (report 3, 4 or 5).
        out.append("<table border=1 style=\"border-style: none;\" width=60%>");
        
        String msg = "";
        msg += buildMonthlyTable(request, false, false);
        msg += "<tr height=40><td style=\"border-style: none;\" colspan=5>"+
          "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=3&type=0\">View Chart</a></td></tr>";
        msg += buildGroupedTable(request, phaseReportType, false, false);
        msg += "<tr height=40><td style=\"border-style: none;\" colspan=5>"+
          "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=4&type=0\">View Chart</a></td></tr>";
        msg += buildGroupedTable(request, areaReportType, false, false);
        msg += "<tr height=40><td style=\"border-style: none;\" colspan=5>"+
          "<a href=\"<SUB URLADD>?page=com.other.MerckSeronoChart&report=5&type=0\">View Chart</a></td></tr>";

        out.append(msg);

        out.append("</tr></table>");
        
        String display = (String) request.mCurrent.get("display");
        String styleName = (String) ContextManager.getGlobalProperties(request).get("styleName");
        String output;
        String css = new String();

        // A stylesheet is loaded only for the "excel", "word" and "noheader" display values; the
        // normal page gets none.
        if (display != null && (display.compareTo("excel") == 0 || display.compareTo("word") == 0 || display.compareTo("noheader") == 0)) {
            css = Report.loadCssStyle(request, styleName);
        }
        if (display != null && display.compareTo("word") == 0) {
            output = css.toString() + out.toString();
            // Builds the whole HTTP response by hand as an attachment named report.doc;
            // Content-Length is taken from the body string before the headers are prepended.
            output = HttpHandler.HTTP_OK +
                "Content-Type: application/msword\r\n" +
                "Content-Disposition: attachment; filename=report.doc\r\n" +
                "Content-Length: " + output.length() + "\r\n\r\n" +
                output.toString();
            request.mCurrent.put("RAW", output.toString());
            return;
        } else if (display != null && display.compareTo("excel") == 0) {
            output = css.toString() + out.toString();
            // Same as the word branch but with a spreadsheet content type and the name report.xls.
            output = HttpHandler.HTTP_OK +
                "Content-Type: application/vnd.ms-excel\r\n" +
                "Content-Disposition: attachment; filename=report.xls\r\n" +
                "Content-Length: " + output.length() + "\r\n\r\n" +
                output.toString();
            request.mCurrent.put("RAW", output.toString());
            return;
        }
        // Header-less output still goes out through TABLE, but under a different page name.
        if ("noheader".equals(request.mCurrent.get("display"))) {
            request.mCurrent.put("page", "com.other.MerckReportOnly");
        }
        request.mCurrent.put("TABLE", out.toString());
    }
    
    /**
     * Creates a zeroed int[4] the first time a key is seen, then bumps slot field; a field outside
     * 0..3 throws ArrayIndexOutOfBoundsException. The put stores the same array again.
     */
    public static void incrementCount(Hashtable table, String index, int field) {
        if (table.get(index)==null) {
            table.put(index, new int[4]);
        }
        int values[] = (int[])(int[])table.get(index);
        values[field]++;
        table.put(index, values);
    }

    /**
     * Reads an Integer entry such as ###TOTAL###; a null table or missing key yields 0, and an
     * int[] counter entry would fail the cast.
     */
    public static int getCount(Hashtable table, String index) {
        if (table!=null && table.get(index)!=null) {
            return ((Integer)table.get(index)).intValue();
        }
        return 0; 
    }
    
    /**
     * Exact-match linear search; a null value just returns false, while a null element in the
     * array throws.
     */
    public static boolean contains(String array[], String value) {
        for (int i=0; i<array.length; i++) {
            if (array[i].equals(value)) return true;
        }
        return false;
    }
    
	/**
	 * Counts entries per month of entry, numbering months 1, 2, ... from the first month seen
	 * rather than by calendar month. Returns rows, CSV text or chart output according to csv and
	 * chart, or an empty string if anything throws.
	 */
	public static Object buildMonthlyTable(Request request, boolean csv, boolean chart) {
		BugManager bm = ContextManager.getBugManager(request);
		ContextManager.getConfigInfo(request);
		SetDefinition sd = MainMenu.getSetDefinition(request);

		try {
			/* work on a copy of the set definition, with a filter set */
			sd = (SetDefinition) sd.clone();
			// Gives the clone a filter for this context before the list is fetched.
			if (sd.mFilterStruct == null) {
				sd.mFilterStruct = new FilterStruct(bm.mContextId, false);
			}
			// Sorts on key 7, reversed; the month numbering below depends on the order in which
			// entries arrive.
			sd.mBugComparer.addSortKey(7D);
			sd.mBugComparer.setReverse(true);

			// Keys are month numbers as strings ("1", "2", ...) mapping to int[4] counters, plus
			// one Integer entry ###TOTAL### added after the loop.
			Hashtable monthTable = new Hashtable();
            
                        final int punchIssued = 0;
                        final int punchOpen = 1;
                        final int punchClosed = 2;
                        final int punchLate = 3;
            
			String labels[] = punchStatusLabels;
            
            // A currentYear of -1 means no entry from 2009 on has been seen yet; the first such
            // entry's month becomes sequence 1.
            int currentMonth = 1;
            int currentYear = -1;
            int monthSequence = 1;
            
            Vector v = (Vector) bm.getBugList(sd, request);
            for (int i=0; i<v.size(); i++) {
              BugStruct bs = (BugStruct) v.elementAt(i);
              // Date.getMonth is zero-based and getYear counts from 1900, hence the +1 here and
              // the 109 threshold below.
              int month = bs.mDateEntered.getMonth()+1;
              int year = bs.mDateEntered.getYear();
                    
              /* skip entries before 2009 */
              if (year>=109) {
                    if (currentYear==-1) { currentYear=year; currentMonth=month; }
                    // Adds 12 on a year change, then the month difference; e.g. Nov 2010 is 1, Dec
                    // 2010 becomes 2, and Jan 2011 becomes 2+12+(1-12) = 3.
                    if (month!=currentMonth || year!=currentYear) {
                      if (year!=currentYear) {
                        monthSequence+=12;
                        currentYear=year;
                      }
                      monthSequence+=month-currentMonth;
                      currentMonth=month;
                    }
                    
                    String monthLabel = "" + monthSequence;
                    
                    /* process bugs */
                    
                    long targetDate = -1;
                    // A missing or non-Long target date leaves -1, which the late test ignores.
                    try {
                      targetDate = ((Long)bs.getUserField(targetDateField)).longValue();
                    } catch (Exception e) { }
      
                    // Every counted entry is issued, so per month issued equals open plus closed.
                    incrementCount(monthTable, monthLabel, punchIssued);
                     
                    boolean isClosed = (bs.mCurrentStatus.equals("Closed"));
              
                    // Besides a "Closed" status, an entry counts as closed when user fields 15,
                    // 17, 20 and 29 all hold values.
                    if (!isClosed && !bs.userFieldIsBlank(15) && !bs.userFieldIsBlank(17) && !bs.userFieldIsBlank(20) && !bs.userFieldIsBlank(29))
                      isClosed = true;
                    
                    if (isClosed) {
                      incrementCount(monthTable, monthLabel, punchClosed);
                    } else {
                      incrementCount(monthTable, monthLabel, punchOpen);
                    }
                    // Late means still open with a positive target date earlier than now, so late
                    // is a subset of open.
                    if (!isClosed && targetDate>0 && targetDate<System.currentTimeMillis()) {
                      incrementCount(monthTable, monthLabel, punchLate);
                    }
                }
              }
            // Stores the last month number reached as the row count; with no qualifying entries it
            // stays 1, giving a single all-zero row.
            monthTable.put("###TOTAL###", new Integer(monthSequence));
            
			if (chart) {
				int total = ((Integer)monthTable.get("###TOTAL###")).intValue();
				String months[] = new String[total];
				for (int i=0; i<total; i++)
					months[i] = ""+(i+1);

				return MerckSeronoChart.buildChartLoader(request, monthTable, months, total, labels);
			} else {
				// A reportType of -1 makes formatTable build rows "1".."total" from ###TOTAL###.
				return formatTable(request, -1, monthTable, csv);
			}
		} catch (Exception e) {
			// Errors are reported and the caller gets an empty string instead of partial output.
			ExceptionHandler.handleException(e);
		}
		return "";
	}

	/**
	 * Same counting as the monthly table, but keyed by the text in user field reportType, with no
	 * date cutoff or sort; entries with no value in that field are skipped.
	 */
	public static Object buildGroupedTable(Request request, int reportType, boolean csv, boolean chart) {
		BugManager bm = ContextManager.getBugManager(request);
		ContextManager.getConfigInfo(request);
		SetDefinition sd = MainMenu.getSetDefinition(request);

		try {
			/* work on a copy of the set definition, with a filter set */
			sd = (SetDefinition) sd.clone();
			if (sd.mFilterStruct == null) {
				sd.mFilterStruct = new FilterStruct(bm.mContextId, false);
			}

			Hashtable monthTable = new Hashtable();
      
			final int punchIssued = 0;
			final int punchOpen = 1;
			final int punchClosed = 2;
			final int punchLate = 3;
      
			Vector v = (Vector) bm.getBugList(sd, request);
			for (int i=0; i<v.size(); i++) {
				BugStruct bs = (BugStruct) v.elementAt(i);
				String groupLabel = (String)bs.getUserField(reportType);
				if (groupLabel!=null) {
					long targetDate=-1;
					try {
						targetDate = ((Long)bs.getUserField(targetDateField)).longValue();
					} catch (Exception e) { }
                    
					incrementCount(monthTable, groupLabel, punchIssued);
                     
					boolean isClosed = (bs.mCurrentStatus.equals("Closed"));
              
					// Here only fields 15 and 17 need values for an entry to count as closed, so
					// closed counts can differ from the monthly table, which also checks 20 and
					// 29.
					if (!isClosed && !bs.userFieldIsBlank(15) && !bs.userFieldIsBlank(17))
						isClosed = true;

					if (isClosed) incrementCount(monthTable, groupLabel, punchClosed);
					else incrementCount(monthTable, groupLabel, punchOpen);
                    
					if (!isClosed && targetDate>0 && targetDate<System.currentTimeMillis())
						incrementCount(monthTable, groupLabel, punchLate);
				}
			}
            
			// Chart rows use the phase labels for the phase report and the area labels for any
			// other type.
			if (chart) {
				String labels[] = projectAreaLabels;
				if (reportType==phaseReportType)
					labels = phaseLabels;
                
				return MerckSeronoChart.buildChartLoader(request, monthTable, labels, labels.length, punchStatusLabels);
			} else {
				return formatTable(request, reportType, monthTable, csv);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		return "";
	}
    
    /**
     * Renders a counter table as HTML rows with no enclosing table tag, or as CSV lines. It writes
     * a header of the axis name and the four status labels, then one row per expected key in fixed
     * order, so missing keys print as zeros and unlisted keys are dropped.
     */
    public static String formatTable(Request request, int reportType, Hashtable monthTable, boolean csv) {
        try {
          StringBuffer out = new StringBuffer();
          
          // The heading is "Month" for -1 and for any type that is neither phase nor area.
          String xLabel = "Month";
          if (reportType==phaseReportType)
            xLabel = "Phase";
          else if (reportType==areaReportType)
            xLabel = "Project Area";
            
          if (!csv)
            out.append("<tr><td valign=bottom width=15%><b>"+xLabel+"</b></td>");
          else
            out.append(xLabel);

          for (int i=0; i<punchStatusLabels.length; i++) {
            if (!csv) {
              out.append("<td align=center><b>"+punchStatusLabels[i]+"</b></td>");             
            } else {
              out.append(","+MerckSeronoReport.quoteCell(request, punchStatusLabels[i]));             
            }
          }
          
          if (!csv)
            out.append("</tr>");
          int total = -1;
          
          // A negative reportType switches the keys to "1".."total"; without a ###TOTAL### entry
          // the lookup throws and the method returns an empty string.
          String months[] = projectAreaLabels;
          if (reportType==phaseReportType)
            months = phaseLabels;
          else if (reportType<0) {
            total = ((Integer)monthTable.get("###TOTAL###")).intValue();
            months = new String[total];
            for (int i=0; i<total; i++)
              months[i] = ""+(i+1);
          }
          for (int i=0; i<months.length; i++) {
            String monthLabel = months[i];
            
            // An absent key gets a zero array so every expected row still prints.
            int values[] = (int[])(int[])monthTable.get(monthLabel);
            if (values==null) values = new int[4];
            
            // CSV rows begin with a newline rather than end with one, so the text has no trailing
            // line break.
            if (!csv)
              out.append("<tr>");
            else 
              out.append("\n");

            // Phase rows print only the part after "Phase ", e.g. "Phase A" shows as "A".
            if (monthLabel.indexOf("Phase ")==0)
              monthLabel = monthLabel.substring("Phase ".length());
          
            if (!csv) {
              out.append("<td align=center>"+monthLabel+"</td>");
            } else {
              out.append(MerckSeronoReport.quoteCell(request, ""+monthLabel));
            }
          
            for (int j=0; j<values.length; j++) {
              if (!csv) {
                out.append("<td align=center>"+values[j]+"</td>");
              } else {
                out.append(","+MerckSeronoReport.quoteCell(request, ""+values[j]));
              }
            }
            if (!csv)
              out.append("</tr>");
          }
          if (!csv)
            out.append("</tr>");
          return out.toString();
        } catch (Exception e) {
          ExceptionHandler.handleException(e);
        }
        return "";
    }
}
