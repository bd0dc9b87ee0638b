/*
 * Builds an emails report for a date range, either as HTML table rows or as a CSV download.
 * process validates the start and end dates, then calls calculateReportData six times: received
 * and sent emails, each counted by entry date, by closing date and by elapsed time.
 * calculateReportData walks every bug's history and counts matching entries into nested
 * Hashtables, keyed first by category or assignee and then by a period heading or elapsed-time
 * bucket. generateReportSet lays out three sections, rendering two tables each through
 * generateEmailsReport. generateEmailsReport rebuilds the same headings with getHeadingFormat so
 * that its string lookups hit the stored counts. The "export" entry in request.mCurrent, read
 * separately by each method, chooses between CSV and HTML.
 */
package selroria.custom.knowledgepoint;

import com.other.Action;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Export;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.QuickSearch;
import com.other.Request;
import com.other.SetDefinition;
import com.other.SortedEnumeration;
import com.other.SubmitBug;
import com.other.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/** Generates an Emails report based on user submitted data.
 *
 */
public class EmailsReport implements Action
{
	/**
	 * Values above 100 make getHeader read a bug field numbered value minus 100, so this column
	 * maps to field 9 and CATEGORY maps to field 1.
	 */
	public static final int DATECLOSED = 109;
	public static final Integer CATEGORY = new Integer(101);
	public static final Integer ASSIGNED = MainMenu.ASSIGNEDTO;
	/**
	 * ENTERED and ELAPSED serve both as column selectors in calculateReportData and as keys into
	 * MainMenu.mTitleTable in getHeader.
	 */
	public static final int ENTERED = 7;
	public static final int ELAPSED = 24;
	/**
	 * DAY, WEEK and MONTH are the values of the "period" request parameter; DAY is also what is
	 * used when the parameter is missing or unparsable.
	 */
	public final static int DAY = 0;
	public final static int WEEK = 1;
	public final static int MONTH = 2;
	/**
	 * Column labels for the elapsed table; they must equal the bucket keys chosen in
	 * calculateReportData, and "Over 30d" is appended separately as the last column.
	 */
	public static final String[] ELAPSED_VALUES = {"Under 10m", "Under 30m", "Under 1h", 
		"Under 4h", "Under 12h", "Under 24h", "Under 7d", "Under 30d"};

	/** Moves the date forward by 12 hours. */
	public static Date adjustDate ( Date date ) {
		// For example, a date parsed as midnight becomes noon of the same day.
		Calendar cal = Calendar.getInstance();
		cal.setTime (date);
		cal.add (Calendar.HOUR, 12);
		return cal.getTime();
	}

	/** Generates the report.
	 * @param request the request from the user containing parameters to restrict the report
	 */
	public void process( Request request )
	{
		StringBuffer sb = new StringBuffer();

		// The profile supplies the date input format, used at the end to echo the chosen dates
		// back into the form.
		UserProfile profile = (UserProfile) request.mLongTerm.get( "userProfile" );
		DateFormat df = ModifyBug.getDateFormatInput( profile );

		Date startDate = null;
		Date endDate = null;
		int period = 0;

		request.mCurrent.put("reportTitle", "Emails Report");
		if ( request.mCurrent.get("submit") != null 
			|| request.mCurrent.get("export") != null)
		{
			// Validate
			try {	startDate = adjustDate (SubmitBug.getDate ( request, "startDate", "Start Date", profile, "" ));}
			catch ( Exception e )
			{
				request.mCurrent.put("errorMessage", "Invalid Start Date!<br>");
				return;
			}
			try
			{
				endDate = adjustDate (SubmitBug.getDate ( request, "endDate", "End Date", profile, "" ));
			}
			catch ( Exception e )
			{
				request.mCurrent.put("errorMessage", "Invalid End Date!<br>");
				return;
			}
			// Equal dates pass this check, which gives a single-day report.
			if ( endDate.before(startDate) )
			{
				request.mCurrent.put("errorMessage", "Start Date must come before End Date!<br>");
				return;
			}
			// A missing or non-numeric period leaves 0, which is DAY.
			try { period = new Integer (request.getAttribute("period") ).intValue(); } catch ( Exception e ) { ; }
			boolean export = ( request.mCurrent.get("export") != null );

			// In CSV mode the buffer begins with the raw HTTP status line and headers, because the
			// whole buffer becomes the response.
			if ( export )
				sb.append(HttpHandler.HTTP_OK + 
					"Content-Type: text/x-csv\r\n" +
					"Content-Disposition: filename=emailsreport.csv\r\n\r\n");

			// These three tables count inbound entries (entries whose author contains an at sign);
			// the second group below counts outbound ones.
			Hashtable emailsIn = calculateReportData( request, startDate, endDate, period, ENTERED, true );
			Hashtable emailsClosed = calculateReportData( request, startDate, endDate, period, DATECLOSED, true );
			Hashtable emailsElapsed = calculateReportData( request, startDate, endDate, period, ELAPSED, true );

			appendHtmlOrCsv( sb, export, "<br><br><p><h1>","Emails Received","</h1></p>",true );
			generateReportSet( request, sb, emailsIn, emailsClosed, emailsElapsed,
					startDate, endDate, period );

			Hashtable emailsOut = calculateReportData( request, startDate, endDate, period, ENTERED, false );
			Hashtable closedOut = calculateReportData( request, startDate, endDate, period, DATECLOSED, false );
			Hashtable elapsedOut = calculateReportData( request, startDate, endDate, period, ELAPSED, false );
			
			// In CSV mode these two calls emit quoted blank lines separating the received and sent
			// halves; in HTML they add nothing.
			appendHtmlOrCsv( sb, export, "", "", "",true );
			appendHtmlOrCsv( sb, export, "", "", "",true );
			appendHtmlOrCsv( sb, export, "<br><br><p><h1>","Emails Sent","</h1></p>",true );
			generateReportSet( request, sb, emailsOut, closedOut, elapsedOut,
					startDate, endDate, period );


			if (export)
			{
				// RAW carries the full response, so the method returns before echoing the dates
				// into the form.
				request.mCurrent.put("RAW", sb.toString() );
				return;
			}
			else
				request.mCurrent.put("TABLE", sb.toString() );
		}

		// This part also runs on the first display, when no dates were submitted, and then only
		// marks the period-0 radio button as checked.
		if ( startDate != null )
			request.mCurrent.put("startDate", df.format( startDate ));
		if ( endDate != null )
			request.mCurrent.put("endDate", df.format( endDate ));
		// Produces keys such as "period1checked" so the form can re-check the chosen period.
		request.mCurrent.put("period" + period + "checked", "CHECKED");
	}

	/**
	 * Writes a field that ends with a comma in CSV mode, so the next field stays on the same line.
	 */
	public static void appendHtmlOrCsv( StringBuffer sb, boolean isCsv, String defHtml, String body, String postHtml ) {
		appendHtmlOrCsv( sb, isCsv, defHtml, body, postHtml, false );
	}

	/**
	 * In CSV mode only the body is written, quoted and escaped, and it is followed by a newline
	 * when isNewCsvField is set or a comma otherwise; in HTML mode the flag is ignored. For
	 * example, body "Total" with the flag set gives "Total" in quotes plus a newline.
	 */
	public static void appendHtmlOrCsv( StringBuffer sb, boolean isCsv, String defHtml, String body, String postHtml, boolean isNewCsvField ) {
		if ( isCsv )
			sb.append( "\"" + Export.escapeCsvField( null, body, false ) + "\"" + (isNewCsvField ? "\n" : ",") );
		else
			sb.append( defHtml + body + postHtml );
	}

	/**
	 * Applied only to row labels in HTML mode; null input returns null.
	 */
	private static String escapeHtml( String s ) {
		if ( s == null )
			return null;
		StringBuffer out = new StringBuffer( s.length() );
		for ( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			switch ( c ) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Writes three sections: By Category (received then closed), By Assigned To (received then
	 * closed), and Elapsed Time (grouped by category, then by assignee). In HTML each section is
	 * one table with spacer rows between the two inner tables.
	 */
	public static void generateReportSet( Request request, StringBuffer sb,
			Hashtable emailsIn, Hashtable emailsClosed, Hashtable emailsElapsed,
			Date startDate, Date endDate, int period ) {

		boolean export = ( request.mCurrent.get("export") != null );

		appendHtmlOrCsv( sb, export, "", "", "", true );
		appendHtmlOrCsv( sb, export, "<p><b>","By Category","</b></p>", true );
		if ( !export ) {
			sb.append("<table class=summary border=1 style=\"border-style: none;\" width=100%>");
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
		}
		sb.append(generateEmailsReport( request, emailsIn, CATEGORY, startDate, endDate, period, ENTERED ));
		if ( !export )
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
		sb.append(generateEmailsReport( request, emailsClosed, CATEGORY, startDate, endDate, period, DATECLOSED ));
		if ( !export )
			sb.append("</table>");

		appendHtmlOrCsv( sb, export, "", "", "",true );
		appendHtmlOrCsv( sb, export, "<br><p><b>","By Assigned To","</b></p>", true );
		if ( !export ) {
			sb.append("<table class=summary border=1 style=\"border-style: none;\" width=100%>");
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
		}
		sb.append(generateEmailsReport( request, emailsIn, ASSIGNED, startDate, endDate, period, ENTERED ));
		if ( !export )
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
		sb.append(generateEmailsReport( request, emailsClosed, ASSIGNED, startDate, endDate, period, DATECLOSED ));
		if ( !export )
			sb.append("</table>");


		appendHtmlOrCsv( sb, export, "", "", "",true );
		appendHtmlOrCsv( sb, export, "<br><p><b>","Elapsed Time","</b></p>", true );
		if ( !export ) {
			sb.append("<table class=summary border=1 style=\"border-style: none;\" width=100%>");
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
		}

		sb.append(generateEmailsReport( request, emailsElapsed, CATEGORY, startDate, endDate, period, ELAPSED ));
		if ( !export )
			sb.append("<tr height=25><td style=\"border-style: none;\">&nbsp;</td></tr>");
		sb.append(generateEmailsReport( request, emailsElapsed, ASSIGNED, startDate, endDate, period, ELAPSED ));

		if ( !export )
			sb.append("</table>");
	}

	/** Increments a value in the Hashtable.  Will either create the entry if it's the first, or
	  * will increment by 1 if it's not.
	  */
	public static void incrementKey( Hashtable data, Object key, Object secondaryKey )
	{
		// For example, on an empty table, incrementKey(data, "Billing", "Mar 4") stores
		// {"Billing": {"Mar 4": 1}}, and a second identical call raises the count to 2.
		if ( data.get(key) == null)
			data.put(key, new Hashtable() );
		Hashtable subData = (Hashtable) data.get( key );
		if ( subData.get(secondaryKey) == null )
			subData.put(secondaryKey, new Integer(1) );
		else
		{
			int amount = ((Integer) subData.get(secondaryKey)).intValue();
			subData.put(secondaryKey, new Integer( amount + 1 ));
		}
	}

	public static int getKey( Hashtable data, String key, String secondaryKey )
	{
		// Returns 0 when the outer table is null, the key is absent or the secondary key is
		// absent.
		if ( data != null && data.get(key) != null )
		{
			Hashtable subData = (Hashtable) data.get( key );
			if ( subData.get(secondaryKey) == null )
				return 0;
			else
				return ((Integer) subData.get(secondaryKey)).intValue();
		}
		else
			return 0;
	}

	public static SimpleDateFormat getHeadingFormat( Date startDate, Date endDate, int period )
	{
		// Only the start and end dates decide whether years appear, so every heading within one
		// report uses the same pattern.
		boolean isSameYear = ( startDate.getYear() == endDate.getYear() );
		String format = "MMM";
		// Examples: a week period within one year gives "MMM d" ("Mar 4"); a month period spanning
		// years gives "MMM yyyy" ("Mar 2024").
		if ( period != MONTH )
			format += " d";

		if ( !isSameYear )
			format += " yyyy";
		return new SimpleDateFormat( format );
	}

	/** Generates a Hashtable with the categorized data.
	  * The Hashtable contains a key (CATEGORY or ASSIGNED), and a value is a Hashtable.
	  * That Hashtable is keyed by category or assignee, each value being a Hashtable keyed by
	  * time period heading, the value being how many emails fell in it.
	  */
	public static Hashtable calculateReportData( Request request, Date startDate, Date endDate, int period, int column, boolean inbound )
	{
		// The returned table also holds a "NOTCLOSED" marker when any entry was keyed "Not
		// Closed"; on any exception the error goes to ExceptionHandler and null is returned.
		BugManager bm = ContextManager.getBugManager( request );

		Vector results = null;
		UserProfile profile = ((UserProfile) request.mLongTerm.get( "userProfile" ));
		Hashtable assignedData = new Hashtable();
		Hashtable categoryData = new Hashtable();

		boolean notClosed = false;
		SetDefinition sd = MainMenu.getSetDefinition( request );
		try
		{
			// The query runs on a clone of the request's set definition, with mHideClosed turned
			// off so closed bugs are listed too.
			SetDefinition useSD = (SetDefinition) sd.clone();
			if ( useSD.mFilterStruct == null )
				useSD.mFilterStruct = new FilterStruct( bm.mContextId, false );
			useSD.mFilterStruct.mHideClosed = false;

			results = bm.getBugList( useSD, request );
			DateFormat df = ModifyBug.getDateFormatInput( profile );
			TimeZone temp = null;
			if ( df != null )
			{
				temp = df.getTimeZone();
			}
			else
			{
				temp = ModifyBug.getTimeZone(null);
			}
			// The time zone comes from the user's input format when there is one, so the day
			// comparisons and week or month alignment follow the user's zone.
			final TimeZone tz = temp;
			final Calendar cal = Calendar.getInstance( tz );

			SimpleDateFormat headerDF = getHeadingFormat( startDate, endDate, period );

			Vector list = new Vector();
			list.addElement("1");

			for (int r=0; r<results.size(); r++)
			{
				BugStruct bs = (BugStruct)results.elementAt(r);

				// List results may lack history, so the full bug is loaded before its entries are
				// walked.
				if( bs.mBugHistory == null ) {
					bs = QuickSearch.getFullBug( bs );
				}
				Date dateProcessed = null;
				String assigned = null;
				for ( int h=0; h<bs.mBugHistory.size(); h++ )
				{
					BugEntry be = (BugEntry) bs.mBugHistory.elementAt( h );
					// Inbound keeps only entries whose mWho contains an at sign. Outbound keeps
					// entries whose mWho has no at sign (or starts with one) and whose status is
					// "Respond Now", plus any entry whose notes contain "Suppressed".
					if ( !( ( !inbound || be.mWho.indexOf("@") >= 0 )
						&& ( inbound
						|| be.mWho.indexOf("@") <= 0 && be.mStatus.equals("Respond Now")
						|| be.mNotes != null && be.mNotes.indexOf("Suppressed") != -1 ) ) )
					{
						continue;
					}

					// The assignee comes from the matching history entry, so one bug can count
					// under several assignees across its entries.
					assigned = be.mAssignedTo;

					// Category is read from the history entry's user field first, then from the
					// bug's current field, and falls back to "None".
					Object category = be.getUserField( bs, CATEGORY.intValue()-100 );
					if ( category == null )
						category = bs.getUserField(CATEGORY.intValue() - 100);
					if ( category == null )
						category = "None";

					// An entry counts only when it lies between the start and end dates, where
					// being on the same calendar day in tz as either bound also counts.
					if ( !be.mWhen.before(startDate) || FilterStruct.dateSameDay(be.mWhen, startDate, tz) )
					{
						if (!be.mWhen.after(endDate) || FilterStruct.dateSameDay(be.mWhen, endDate, tz))
						{
							String key = "";
							if ( column == ELAPSED )
							{
								double elapsedMins = bs.getElapsedTimeSeconds() / 60;

								Calendar createdCal = Calendar.getInstance( tz );
								createdCal.setTime( bs.mDateEntered );
								// Creation times that this condition treats as weekday working
								// hours keep the full elapsed time; all others are reduced by the
								// gap before the next 8:00 working start.
								if ( ( createdCal.get(Calendar.HOUR_OF_DAY) >= 8 
									&& createdCal.get(Calendar.HOUR_OF_DAY) <= 17
									&& ( createdCal.get(Calendar.HOUR_OF_DAY) != 16
									|| createdCal.get(Calendar.MINUTE) < 30))
									&& ( createdCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY )
									&& ( createdCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ) )
								{
								}
								else
								{
									// The roll-forward moves to the next day when creation was at
									// 8:00 or later, then skips Saturday and Sunday. For example,
									// Friday 18:00 moves to Monday 8:00 and removes 3720 minutes,
									// while Tuesday 07:00 moves to Tuesday 8:00 and removes 60.
									Calendar rollForward = (Calendar) createdCal.clone();
									if ( rollForward.get(Calendar.HOUR_OF_DAY) >= 8 )
										rollForward.add( Calendar.DAY_OF_MONTH, 1);
									if ( rollForward.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY )
										rollForward.add( Calendar.DAY_OF_MONTH, 1 );
									if ( rollForward.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY )
										rollForward.add( Calendar.DAY_OF_MONTH, 1 );
									// At this point, should be a weekday.
									rollForward.set( Calendar.HOUR_OF_DAY, 8 );
									rollForward.set( Calendar.MINUTE, 0 );
									rollForward.set( Calendar.SECOND, 0 );

									// The time between this and the original.
									// That's the number of mins that were not used.
									// So this is the "overage", and should be subtracted.
									elapsedMins -= (rollForward.getTimeInMillis() - createdCal.getTimeInMillis()) / 1000 / 60;
									// Clamped so that a bug answered before the working day began
									// lands in "Under 10m" instead of going negative.
									if ( elapsedMins < 0 )
										elapsedMins = 0;
								}

								// Example: 80 minutes is not under 60, and 80/60 is about 1.33,
								// which is under 4, so the key is "Under 4h".
								if ( elapsedMins < 10 )
									key = "Under 10m";
								else if ( elapsedMins < 30 )
									key = "Under 30m";
								else if ( elapsedMins < 60 )
									key = "Under 1h";
								else if ( (elapsedMins / 60) < 4 )
									key = "Under 4h";
								else if ( (elapsedMins / 60) < 12 )
									key = "Under 12h";
								else if ( (elapsedMins / 60) < 24 )
									key = "Under 24h";
								else if ( (elapsedMins / 60 / 24) < 7 )
									key = "Under 7d";
								else if ( (elapsedMins / 60 / 24) < 30 )
									key = "Under 30d";
								else
									key = "Over 30d";
									
							}
							else if ( period == DAY )
								key = headerDF.format(be.mWhen);
							else 
							{
								// The closing date is read as a string from a bug user field and
								// parsed with the Date(String) constructor.
								String dateClosed = (String)bs.getUserField( request, ( (BugManager)ContextManager.getBugManager(request) ).getField(9.0) );
								if ( column == ENTERED )
									cal.setTime(be.mWhen);
								else if( dateClosed != null && dateClosed.length() > 0 )
									cal.setTime(new Date(dateClosed));

								// cal is shared across iterations; it is set from the entry date
								// or the closing date and then aligned to the week's first day or
								// the month's first day, matching the heading start in
								// generateEmailsReport.
								if ( period == WEEK )
									cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
								else
									cal.set( Calendar.DAY_OF_MONTH, 1 );

								// Bugs whose status is not "Closed", or that have no closing date,
								// go into a separate "Not Closed" column instead of a date
								// heading.
								if ( column == DATECLOSED 
										&& (! "Closed".equals(bs.mCurrentStatus)
											|| dateClosed == null
											|| dateClosed.length() == 0) )
								{
									key = "Not Closed";
									notClosed = true;
								}
								else
									key = headerDF.format( cal.getTime() );
							}

							// Each matching entry is counted twice, once under its category and
							// once under its assignee.
							incrementKey( categoryData, category, key );
							incrementKey( assignedData, assigned, key );
						}
					}
				}
			}

			Hashtable table = new Hashtable();
			if ( notClosed )
				table.put("NOTCLOSED", "1");
			table.put(CATEGORY, categoryData );
			table.put(ASSIGNED, assignedData );

			return table;
		}
		catch ( Exception e )
		{
			ExceptionHandler.handleException( e );
		}
		return null;
	}

	/**
	 * Columns above 100 name a bug field (column minus 100); other values look up a title in
	 * MainMenu.mTitleTable and pass it through HttpHandler.subst.
	 */
	public static String getHeader( Request request, Integer column ) {
		if ( column.intValue() > 100 )
			return ( (BugManager) ContextManager.getBugManager(request) ).getField( column.intValue() - 100 ).mName;
		else
		{
			return HttpHandler.subst( "" + MainMenu.mTitleTable.get(column), null, null );
		}
	}

	/** Generates one report table, grouped by the given column, with one heading per time period
	  * (or per elapsed time range).
	  * @param data The data to categorize.  This contains both assigned and category data.
	  * @param column This is the value to use (assigned, category, etc)
	  */
	public static String generateEmailsReport( Request request, Hashtable data, Integer column, Date startDate, Date endDate, int period, int type )
	{

		try {
			String headerLabel = getHeader( request, column );

			StringBuffer sb = new StringBuffer();

			boolean export = ( request.mCurrent.get("export") != null );
			// The first cell of the heading row names the grouping, such as the category field or
			// the assignee title.
			appendHtmlOrCsv( sb, export, "<tr class=summaryrow1><td style='text-align: left; white-space: nowrap'><b>",headerLabel,"</b></td>");
			// Generate header
			DateFormat df = ModifyBug.getDateFormatInput( (UserProfile) request.mLongTerm.get( "userProfile" ));
			
			TimeZone tz = null;
			if ( df != null )
				tz = df.getTimeZone();			
			else
			{
				tz = ModifyBug.getTimeZone(null);
			}
			// The heading walk starts from startDate, pulled back to the week's first day or the
			// month's first day so headings equal the keys built in calculateReportData.
			Calendar cal = Calendar.getInstance( tz );
			cal.setTime( startDate );
			if ( period == WEEK )
				cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
			else if ( period == MONTH )
				cal.set( Calendar.DAY_OF_MONTH, 1 );
			
			SimpleDateFormat sdf = getHeadingFormat( startDate, endDate, period );

			Vector headerList = new Vector();
			int numFields = 0;
			if ( type != ELAPSED )
			{
				// The "Not Closed" column appears first, and only when calculateReportData set the
				// marker.
				if ( data.get("NOTCLOSED") != null )
				{
					appendHtmlOrCsv( sb, export, "<td style='white-space: nowrap'><b>", "Not Closed", "</b></td>" );
					headerList.addElement("Not Closed");
					numFields++;
				}

				// Example: DAY period, start Mar 1 noon, end Mar 3 noon gives headings Mar 1, Mar
				// 2 and Mar 3; the last one passes through the same-day test even though it is not
				// before endDate.
				while ( cal.getTime().before(endDate) 
						|| FilterStruct.dateSameDay( cal.getTime(), endDate, tz ) )
				{
					Date day = cal.getTime();
					headerList.addElement( sdf.format( day ) );
					appendHtmlOrCsv( sb, export, "<td style='white-space: nowrap'><b>", sdf.format( day ),"</b></td>" );

					numFields++;

					if ( period == DAY )
						cal.add( Calendar.DAY_OF_MONTH, 1 );
					else if ( period == WEEK )
						cal.add( Calendar.DAY_OF_MONTH, 7 );
					else
						cal.add( Calendar.MONTH, 1 );
				}
				appendHtmlOrCsv( sb, export, "<td><b>","Total","</b></td></tr>",true );
			}
			else
			{
				// Elapsed tables ignore the period and use the fixed bucket labels, so numFields
				// is 9 here.
				for ( int i=0; i<ELAPSED_VALUES.length; i++ )
				{
					headerList.addElement( ELAPSED_VALUES[i] );
					appendHtmlOrCsv( sb, export, "<td style='white-space: nowrap'><b>", ELAPSED_VALUES[i], "</b></td>" );
					numFields++;
				}
				appendHtmlOrCsv( sb, export, "<td style='white-space: nowrap'><b>", "Over 30d", "</b></td>" );
				headerList.addElement("Over 30d");
				numFields++;
				appendHtmlOrCsv( sb, export, "<td><b>","Total","</b></td></tr>",true );
			}

			// Holds the per-column sums across all rows; its indexes follow headerList.
			int[] dateTotals = new int[headerList.size()];
			Hashtable currentData = (Hashtable) data.get(column);
			// With no keys, only a single row spanning numFields + 1 columns is returned, with no
			// heading or total rows.
			if ( currentData.isEmpty() )
			{
				StringBuffer sb1 = new StringBuffer();
				appendHtmlOrCsv( sb1, export, "<tr><td colspan=" + (numFields + 1) + ">", "header","</td></tr>",true);
				return sb1.toString();
			}

			int rowNum = 1;
			// Display one row per key.
			SortedEnumeration keys = new SortedEnumeration(currentData.keys());
			while ( keys.hasMoreElements() )
			{
				String key = (String) keys.nextElement();
				// Row classes alternate between summaryrow2 and summaryrow1, starting from rowNum
				// 1.
				appendHtmlOrCsv( sb, export, "<tr class=summaryrow" + ((rowNum%2)+1) + "><td style=\"text-align: left;\"><b>",
						export ? key : escapeHtml( key ),"</b></td>" );

				Hashtable data2 = (Hashtable) currentData.get( key );
				int total = 0;
				for ( int i=0; i<headerList.size(); i++)
				{
					String header = (String) headerList.elementAt(i);
					String amount = "0";
					// Counts whose key matches no built heading never appear in any column or
					// total.
					Integer value = (Integer) data2.get(header);
					if ( value != null )
						amount = "" + value;

					int amount2 = Integer.parseInt(amount);
					total += amount2;
					dateTotals[i] += amount2;
					appendHtmlOrCsv( sb, export, "<td>",amount,"</td>" );
				}
				appendHtmlOrCsv( sb, export, "<td><b>","" + total,"</b></td></tr>", true );
				rowNum++;
			}

			// START Overall total (e.g. # Closed In Period)
			appendHtmlOrCsv( sb, export, "<tr class=summaryrow" + ((rowNum%2)+1) + "><td style=\"text-align: left;\"><b>","Total","</b></td>" );

			// The right-hand cell of the total row is the grand sum over all columns.
			int total = 0;
			for ( int i=0; i<dateTotals.length; i++) {
				total += dateTotals[i];
				appendHtmlOrCsv( sb, export, "<td><b>","" + dateTotals[i],"</b></td>" );
			}
			appendHtmlOrCsv( sb, export, "<td><b>","" + total,"</b></td></tr>", true );
			// END total on right over all fields

			String header = getHeader( request, new Integer(type) );
			// The elapsed table's title gets no period suffix because its columns are not dates.
			if ( type != ELAPSED )
			{
				if ( period == DAY )
					header += " (by Day)";
				else if ( period == MONTH )
					header += " (by Month)";
				else
					header += " (by Week)";
			}

			String table = sb.toString();
			StringBuffer sb2 = new StringBuffer();
			// In CSV mode this adds a leading field ending in a comma, so the title lands in the
			// second column, matching the empty first cell of the HTML summary row.
			appendHtmlOrCsv( sb2, export, "","","");		
			// SUMMARY HEADER
			appendHtmlOrCsv( sb2, export, "<tr class=summaryheader><td></td><td colspan=" + (numFields + 1) + "><b>",header,"</b></td></tr>",true );
			// The title row is built last but placed before the table, because its column span
			// depends on numFields.
			return sb2.toString() + table;
		} catch ( Exception e ) {
			ExceptionHandler.handleException( e );
		}

		return "";
	}
}
