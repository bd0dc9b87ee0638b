/*
 * Holds one scheduled event's settings and runs it: sending HTML emails built from a report,
 * filter and chart, making a backup, and applying workflow rules. The settings round-trip as "Key:
 * value" text lines, written by toString and read back by decodeEventInfo. A scheduler-side caller
 * uses catchUp to replay runs that were already due, getNextExecutionDate (backed by advanceDate)
 * to find the next run, and execute to perform it. mLastExecutionDate and mRepetitionsRemaining
 * are shared by those three methods. Neither field is serialized, so catchUp must run after
 * loading and before the others. The static helpers render the report, filter and chart sections
 * and are also callable from outside with only a context id and a login.
 */
package com.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class EventStruct implements Cloneable {

	// repeat modes
	public static int NONE 		= 0;
	/**
	 * Values for mRepeatRadio: REPEATEVERY advances by mRepeatEvery units of mRepeatEveryType, and
	 * REPEAT advances by one unit of mRepeatType.
	 */
	public static int REPEATEVERY 	= 1;
	public static int REPEAT	   	= 2;
	
	// end conditions
	public static int ENDAFTERREPS 		= 0;
	/**
	 * Values for mEndRadio; getNextExecutionDate tests only the first two, so ENDNEVER or any
	 * other value puts no end on the schedule.
	 */
	public static int ENDAFTERDATE 		= 1;
	public static int ENDNEVER 	   		= 2;
	
	// repeat values
	public static int MINUTES	     	= 0;
	/**
	 * Unit values for mRepeatEveryType; advanceDate treats each of these the same as its
	 * counterpart below (HOURS and HOURLY, DAYS and DAILY, and so on).
	 */
	public static int HOURS	         	= 1;
	public static int DAYS 	         	= 2;
	public static int WEEKS          	= 3;
	public static int MONTHS 			= 4;
	
	/**
	 * Values for mRepeatType under REPEAT, always advanced by a count of one; DAILYMONFRI has no
	 * plural counterpart and ignores the count.
	 */
	public static int HOURLY         	= 5;
	public static int DAILYMONFRI    	= 6;
	public static int DAILY          	= 7;
	public static int WEEKLY         	= 8;
	public static int MONTHLY        	= 9;

	/**
	 * Key that getEventFilter puts in its result when filterNonEmpty is set and the filter matches
	 * no items; the senders then skip that recipient entirely.
	 */
	public static String FILTER_EMPTY	= "FILTER_EMPTY";
	
	/**
	 * mFilterNonEmpty and mChartId are not set here and keep their field defaults, false and 0,
	 * until decodeEventInfo reads matching lines.
	 */
	public EventStruct(int contextId) {
		this.mContextId = contextId;
		mId = -1;
		
		mEventName = "";
		
		mEventOwner = null;
		
		mReportId = -1;
		mFilterId = -1;
		
		mStartDate = null;
		// mEndAfterRepetitions stays null; catchUp turns a null count into zero remaining
		// repetitions through its catch branch.
		mEndRadio = new Integer( ENDAFTERREPS );
		mEndDate = null;
		mEndAfterRepetitions = null;
		mRepetitionsRemaining = null;
		
		mRepeatRadio = new Integer( NONE );
		mRepeatEvery = null;
		mRepeatEveryType = null;
		mRepeatType = null;

		mEmailChecked = false;
		
		mRemindAssignedToChecked = false;
		mRemindCreatorChecked = false;
		mRemindNotifyListChecked = false;
		
		mNotifyList = "";
		mSubject = "";
		mMessage = "";
		
		mBackupChecked = false;
		mBackupRadio = new Integer( 0 );
		
		mLastExecutionDate = null;
		
		mFilename = null;
		
		// Starts empty rather than null so that executeWorkflow can loop over it without a check;
		// toString writes no rules section while it is empty.
		mWorkflowRules = new Vector();
		mWorkflowChecked = false;
	}
	
	/**
	 * Reads lines until end of stream and matches each one by its leading key, using indexOf == 0
	 * as a starts-with test. Each substring offset is the length of its key, for example 4 for
	 * "Id: ". Unknown lines are ignored, and a repeated key overwrites the earlier value. Fields
	 * with no line keep their constructor defaults. A malformed number throws
	 * NumberFormatException. The reader is closed at the end, so the caller must not use it
	 * afterwards.
	 */
	public void decodeEventInfo( BufferedReader inBfr ) throws IOException {
		String line;

		while( (line = inBfr.readLine() ) != null ) {
			// Skips blank lines, including the empty line that toString writes after BackupRadio.
			if ( line.trim().length() == 0 ) continue;
			if ( line.indexOf( "Id: " ) == 0 ) {
				mId = new Integer( line.substring
									( 4 ) ).intValue();
			} else if ( line.indexOf( "EventName: " ) == 0 ) {
				mEventName = line.substring( 11 );
			} else if ( line.indexOf( "EventOwner: " ) == 0 ) {
				mEventOwner = line.substring( 12 );
			} else if ( line.indexOf( "StartDate: " ) == 0 ) {
				mStartDate = new Date( Long.parseLong( line.substring( 11 ) ) );
			} else if ( line.indexOf( "EndRadio: " ) == 0 ) {
				mEndRadio = new Integer( line.substring( 10 ) );
			} else if ( line.indexOf( "EndDate: " ) == 0 ) {
				mEndDate = new Date( Long.parseLong( line.substring( 9 ) ) );
			} else if ( line.indexOf( "EndAfterRepetitions: " ) == 0 ) {
				mEndAfterRepetitions = new Integer( line.substring( 21 ) );
			} else if ( line.indexOf( "RepeatRadio: " ) == 0 ) {
				mRepeatRadio = new Integer( line.substring( 13 ) );
			} else if ( line.indexOf( "RepeatEvery: " ) == 0 ) {
				mRepeatEvery = new Integer( line.substring( 13 ) );
			} else if ( line.indexOf( "RepeatEveryType: " ) == 0 ) {
				mRepeatEveryType = new Integer( line.substring( 17 ) );
			} else if ( line.indexOf( "RepeatType: " ) == 0 ) {
				mRepeatType = new Integer( line.substring( 12 ) );
			} else if ( line.indexOf( "EmailChecked: " ) == 0 ) {
				mEmailChecked = new Boolean( line.substring( 14 ) ).booleanValue();
			} else if ( line.indexOf( "FilterNonEmpty" ) == 0 ) {
				mFilterNonEmpty = true;
			} else if ( line.indexOf( "RemindAssignedToChecked: " ) == 0 ) {
				mRemindAssignedToChecked = new Boolean( line.substring( 25 ) ).booleanValue();
			} else if ( line.indexOf( "RemindCreatorChecked: " ) == 0 ) {
				mRemindCreatorChecked = new Boolean( line.substring( 22 ) ).booleanValue();
			} else if ( line.indexOf( "RemindNotifyListChecked: " ) == 0 ) {
				mRemindNotifyListChecked = new Boolean( line.substring( 25 ) ).booleanValue();
			} else if ( line.indexOf( "NotifyList: " ) == 0 ) {
				mNotifyList = line.substring( 12 );
			} else if ( line.indexOf( "ReportId: " ) == 0 ) {
				mReportId = Long.parseLong( line.substring( 10 ) );
			} else if ( line.indexOf( "FilterId: " ) == 0 ) {
				mFilterId = Long.parseLong( line.substring( 10 ) );
			} else if ( line.indexOf( "ChartId: " ) == 0 ) {
				mChartId = Long.parseLong( line.substring( 9 ) );
			} else if ( line.indexOf( "Subject: " ) == 0 ) {
				mSubject = line.substring( 9 );
			} else if ( line.indexOf( "Message: " ) == 0 ) {
				// Skips the "[" line that toString writes right after "Message: "; the body runs
				// until a line that is exactly "]".
				inBfr.readLine(); //[

				StringBuffer messageSB = new StringBuffer();				
				String nextLine = inBfr.readLine();
				
				while ( nextLine != null && nextLine.equals( "]" ) == false ) {
					messageSB.append( nextLine );
					nextLine = inBfr.readLine();
					// Adds a newline only between lines, so the block "[", "a", "b", "]" gives
					// "a\nb", which is the text toString wrote.
					if ( nextLine.trim().equals( "]" ) == false ) {
						messageSB.append( "\n" );
					}
				}
				mMessage = messageSB.toString();
			} else if ( line.indexOf( "BackupRadio: " ) == 0 ) {
				mBackupRadio = new Integer( line.substring( 13 ) );
			} else if ( line.indexOf( "BackupChecked: " ) == 0 ) {
				mBackupChecked = new Boolean( line.substring( 15 ) ).booleanValue();
			} else if ( line.indexOf( "WorkflowChecked: " ) == 0 ) {
				mWorkflowChecked = new Boolean( line.substring( 17 ) ).booleanValue();
			} else if ( line.indexOf( "WorkflowRules:" ) == 0 ) {
				// Hands the same reader to ReportStruct.readVector, which reads the rule list from
				// the following lines; this loop then carries on from wherever that read stopped.
				mWorkflowRules = ReportStruct.readVector( inBfr );
			}
		}

		inBfr.close();
	}
	
	/**
	 * Produces the exact text that decodeEventInfo parses.
	 */
	public String encodeEventInfo() throws IOException {
		return toString();
	}
	
	/**
	 * Writes one "Key: value" line per setting. Null optional fields and empty strings are left
	 * out, so decoding restores them to the constructor defaults. A null owner is still written,
	 * as the word null, and decodeEventInfo reads it back as that string.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Id: " + mId + 
					  "\nEventName: " + mEventName +
					  "\nEventOwner: " + mEventOwner );
					  
		if ( mStartDate != null ) {
			buffer.append( "\nStartDate: " + mStartDate.getTime() );
		}
		
		buffer.append( "\nEndRadio: " + mEndRadio );
			
		if ( mEndDate != null ) {
			buffer.append( "\nEndDate: " + mEndDate.getTime() );
		}
		if ( mEndAfterRepetitions != null ) {
			buffer.append( "\nEndAfterRepetitions: " + mEndAfterRepetitions );
		}
		
		buffer.append( "\nRepeatRadio: " + mRepeatRadio );
		
		if ( mRepeatEvery != null ) {
			buffer.append( "\nRepeatEvery: " + mRepeatEvery );
		}
		if ( mRepeatEveryType != null ) {
			buffer.append( "\nRepeatEveryType: " + mRepeatEveryType );
		}
		if ( mRepeatType != null ) {
			buffer.append( "\nRepeatType: " + mRepeatType );
		}

		buffer.append( "\nEmailChecked: " + mEmailChecked );
		
		if ( mFilterNonEmpty ) {
			buffer.append( "\nFilterNonEmpty" );
		}
		
		buffer.append( "\nRemindAssignedToChecked: " + mRemindAssignedToChecked );
		buffer.append( "\nRemindCreatorChecked: " + mRemindCreatorChecked );
		buffer.append( "\nRemindNotifyListChecked: " + mRemindNotifyListChecked );
		
		if ( mNotifyList != null && mNotifyList.length() > 0 ) {
			buffer.append( "\nNotifyList: " + mNotifyList );
		}
		
		if ( mSubject != null && mSubject.length() > 0 ) {
			buffer.append( "\nSubject: " + mSubject );
		}
		
		// The three ids are always written, with -1 meaning unset and -2 for the filter id meaning
		// the "All" filter.
		buffer.append( "\nReportId: " + mReportId + 
					   "\nFilterId: " + mFilterId +
		 			   "\nChartId: " + mChartId );
		if ( mMessage != null && mMessage.length() > 0 ) {
			// Brackets the message on separate lines, the layout decodeEventInfo's Message branch
			// expects.
			buffer.append( "\nMessage: \n[\n" + mMessage + "\n]" );
		}
		
		buffer.append( "\nBackupChecked: " + mBackupChecked );
		buffer.append( "\nBackupRadio: " + mBackupRadio + "\n" );
		
		buffer.append( "\nWorkflowChecked: " + mWorkflowChecked );
		
		if ( mWorkflowRules != null && 
			 mWorkflowRules.size() > 0 ) {
			// The header passed in is the "WorkflowRules:" key that decodeEventInfo looks for
			// before handing the reader to readVector.
			buffer.append( ReportStruct.writeVector
					   ( "WorkflowRules:", mWorkflowRules ) );
		}
		
		return buffer.toString();
	}

	/**
	 * Sorts out one of a user's email settings. The recipient string is expanded through
	 * SystemMessage.addRecipients. If it expands to exactly one entry, the raw recipient string is
	 * added to that user's address list in notifyTable. If it expands to several, each entry
	 * becomes either a plain address in extrasToSendTo or a name pushed back onto others for
	 * processRecipients to resolve. A null or empty recipient does nothing.
	 */
	public void processEmailStruct(String user,
								   EmailStruct es,
								   Vector others,
								   Hashtable notifyTable,
								   Vector extrasToSendTo) {
		if ( es.recipient != null && 
			es.recipient.length() > 0 ) {

			Vector vectorHelper = new Vector();

			SystemMessage.addRecipients(vectorHelper, new Vector(), es.recipient);

			if ( vectorHelper.size() == 1 ) { // good email address
				Vector strBugVec = (Vector) notifyTable.get(user);
				if ( strBugVec == null ) {
					strBugVec = new Vector();
				}
				// The list is stored back with put because a new Vector was created when the user
				// had no entry yet.
				strBugVec.addElement( es.recipient );
				notifyTable.put( user, strBugVec );
			} else {	// recipient expands to several entries
				Enumeration helperEnum = vectorHelper.elements();
				while ( helperEnum.hasMoreElements() ) {
					String nextEmail = ((String) helperEnum.nextElement());
					// Requires the '@' after the first character; an entry starting with '@' is
					// queued as a name instead.
					if ( nextEmail.indexOf( '@' ) > 0 ) {
						extrasToSendTo.addElement( nextEmail.trim() );
					} else {
						others.addElement( nextEmail );
					}
				}
			}
		}
	}	
	
	/**
	 * Treats others as a work queue and always handles the head. A user profile wins over a group
	 * of the same name. A group appends its members to the tail, so nested groups are expanded
	 * level by level. A bare address goes to extrasToSendTo. Anything else is dropped.
	 */
	public void processRecipients(BugManager bugManager, 
								  Vector others,
								  Hashtable notifyTable,
								  Vector extrasToSendTo) {
		while( others.size() > 0 ) {
			String nextOne = (String) others.elementAt( 0 );
			nextOne = nextOne.trim();
			UserProfile up = 
				bugManager.getUserProfile( nextOne );
			Group group = bugManager.getGroup( nextOne );
			if ( up != null ) {
				String user = nextOne;

				processEmailStruct( user,
						up.es1,
						others,
						notifyTable,
						extrasToSendTo );
				processEmailStruct( user,
						up.es2,
						others,
						notifyTable,
						extrasToSendTo );

			} else if ( group != null ) {
				Vector subGroup = group.getUsers();

				for ( int i = 0; i < subGroup.size(); i++ ) {
					others.addElement( (String) subGroup.elementAt( i ) );
				}
			} else if ( nextOne.indexOf( '@' ) > 0 ) {
				extrasToSendTo.addElement( nextOne );
			}
			// Removes the head only after handling it; appends go to the tail, so index 0 still
			// holds nextOne.
			others.removeElementAt( 0 );
		}
	}
	
	/**
	 * Sends one mail to each address collected for strKey in notifyTable. strKey must be a key of
	 * notifyTable, because its list is read without a null check. When no profile exists under
	 * that name, the owner's profile is used so that the sections can still be rendered.
	 */
	public void sendEmailForUser( Request request,
								  BugManager bugManager,
								  String strKey,
								  Hashtable notifyTable,
								  ReportStruct report,
								  ChartStruct chartStruct,
								  FilterStruct filterStruct,
								  String header,
								  String message,
								  String footer) {
		UserProfile up = bugManager.getUserProfile( strKey );
		
		if ( up == null ) {
			up = bugManager.getUserProfile( mEventOwner );	// need up for email
		}
		
		Vector strBugVec = (Vector) notifyTable.get( strKey );
		for ( int i = 0; i < strBugVec.size(); i++ ) {
			sendEmailForUser
				( request,
				  bugManager,
				  up,
				  (String) strBugVec.elementAt( i ),
				  report,
				  chartStruct,
				  filterStruct,
				  header,
				  message,
				  footer );
		}
	}
	
	/**
	 * Builds the HTML body as header, message, then the report, filter and chart sections, then
	 * the footer, and sends it to strNotifyTo. No mail is sent when the filter section comes back
	 * flagged FILTER_EMPTY. If attachChart returned a chart image, the mail becomes a multipart
	 * with the wrapped text and the GIF. If building that multipart fails, the mail is sent as
	 * plain HTML instead.
	 */
	public void sendEmailForUser( Request request,
								  BugManager bugManager,
								  UserProfile up,
								  String strNotifyTo,
								  ReportStruct report,
								  ChartStruct chartStruct,
								  FilterStruct filterStruct,
								  String header,
								  String message,
								  String footer) {
		MimeBodyPart chartAttachment = null;
		MailMessage mail = new MailMessage
			( bugManager.mContextId );
		
		if ( mSubject == null ) {
			mail.mSubject = "";
		} else {
			mail.mSubject = mSubject;
		}
		mail.mTo = strNotifyTo;
		
		mail.mContentType = "text/html";

		StringBuffer buffer = new StringBuffer
			( header + message );
		if ( report != null ) {
			buffer.append( getEventReport( report, 
										   up, 
										   strNotifyTo,
										   mEventOwner,
										   bugManager.mContextId ) );
		}
		if ( filterStruct != null ) {
			Hashtable filterTable = getEventFilter
				( filterStruct, 
				  up, 
				  strNotifyTo, 
				  mEventOwner, 
				  bugManager.mContextId, 
				  false,
				  mFilterNonEmpty);
			if ( filterTable.get( FILTER_EMPTY ) != null ) {
				return;
			}
			buffer.append( (String) filterTable.get( "string" ) );
		}
		if ( chartStruct != null ) {
			Hashtable chartTable = getEventChart
				( chartStruct, 
				  up,
				  mEventOwner, 
				  bugManager.mContextId );
			buffer.append( (String) chartTable.get( "string" ) );
			// getEventChart puts "0" under "attach" when the chart was omitted; any other value is
			// the image data.
			if ( chartTable.get( "attach" ).toString().equals( "0" ) == false ) {
				chartAttachment = attachChart 
					( ((String) chartTable.get( "attach" )) );
			}
		}
		
		buffer.append( footer );

		String messageText = buffer.toString();

		// Colour-code values must be in the request before subst so that their SUB tags in the
		// body are replaced.
		AdminColorCode.putColorCodeCombos(request);
		messageText = HttpHandler.subst(messageText, 
										request, null);
		
		if ( chartAttachment == null ) {
			mail.mContent = messageText;
		} else {
			try {
				Multipart multiPart = new MimeMultipart();

				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent( 
						MailManager.wrapText(messageText), 
						mail.mContentType );
				multiPart.addBodyPart(messageBodyPart);
			
				multiPart.addBodyPart( chartAttachment );
				
				// The content type is cleared because the multipart carries its own type; the text
				// part keeps text/html.
				mail.mContentType = null;
				mail.mContent = multiPart;
			} catch ( Exception e ) {
				ExceptionHandler.handleException(e);
				mail.mContent = messageText;
			}
		}
		
		MailManager.sendMail( mail );
	}
	
	public void sendEmail(BugManager bugManager,
						  boolean doReminders ) {
		Request containerRequest = new Request();
		containerRequest.mCurrent.put("mNotifyList", mNotifyList );
		containerRequest.mLongTerm.put("CONTEXT", new Integer
						  ( mContextId ) );
		
		if( SystemMessage.resolveRecipients
			( containerRequest,
			  mNotifyList ).isEmpty() && doReminders == false ) return;
			
		String messageStr = "";

		if ( mMessage != null && mMessage.length() > 0 ) {
			// Appends a newline and then turns every newline into "<br>\n", so "a\nb" becomes
			// "a<br>\nb<br>\n".
			messageStr = mMessage + "\n";
			messageStr = RegexUtil.replaceAll
				( messageStr, "\n", "<br>\n" );
		}
		
		ReportStruct reportStruct = null;
		FilterStruct filterStruct = null;
		ChartStruct chartStruct = null;
		Vector others = null;
		int i = 0;
		
		Request request = new Request();
		request.mLongTerm.put( "CONTEXT", new Integer
							   ( mContextId ) );
		// strCSS below reads cssContents from mCurrent and COLORCODE_CSS from mLongTerm, which the
		// request must hold after populateCSS and putColorCodeStyles.
		MailManager.populateCSS( request );

		AdminColorCode.putColorCodeStyles(request);

		Hashtable cssTable = ConfigInfo.getInstance
			(ContextManager.getContextId(containerRequest)).getHashtable
			(ConfigInfo.ADDITIONAL_CSS);

		Object obj;
		if( (obj = cssTable.get("css")) == null ) {
			// The empty string keeps the <SUB ADDITIONAL_CSS> tag in strCSS from rendering
			// anything when no extra CSS is configured.
			request.mLongTerm.put("ADDITIONAL_CSS", ""); 
		} else {
			request.mLongTerm.put( "ADDITIONAL_CSS", AdminCSS.wrapAsStyleBlock(""+obj) );
		}

		String strCSS =
			"<HTML>\n" +
			"<HEAD>\n" +
			"<STYLE>\n" +
			(String) request.mCurrent.get( "cssContents" ) +
			"\n</STYLE>\n" +
			"<SUB ADDITIONAL_CSS>\n" +
			(String) request.mLongTerm.get("COLORCODE_CSS") +
			"</HEAD>\n" +
			"<br><BODY>\n" +
			"";
		String footer = "\n</BODY>\n</HTML>\n";
		
		// Ids of -1 mean that no report, filter or chart is attached.
		if ( mReportId != -1 ) {
			reportStruct = bugManager.getReport( mReportId );
		}
		
		// -2 stands for the "All" filter
		if ( mFilterId != -1 && 
			 mFilterId != -2L ) {
			filterStruct = bugManager.getFilter( mFilterId );
		} else if ( mFilterId == -2L ) {
			// The "All" filter is not looked up; a blank FilterStruct carrying id -2 is built
			// instead, and getEventFilter later swaps it for an unrestricted filter labelled
			// "All".
			filterStruct = new FilterStruct( mContextId );
			filterStruct.mFilterId = -2L;
			filterStruct.mFilterName = "All";
		}
		
		if ( mChartId != -1 ) {
			chartStruct = bugManager.getChart( mChartId );
		}
		
		boolean specialFilter = isDynamic( filterStruct ) ||
			( reportStruct != null && 
			  isDynamic( reportStruct.mFilter ) ) || 
			( chartStruct != null &&
			  isDynamic( chartStruct.mFilter ) );
		
		others = new Vector();
		Vector extrasToSendTo = new Vector();
		
		Hashtable notifyTable = new Hashtable();
		// The notify list is split into names and addresses and resolved into notifyTable (user
		// name to addresses) and extrasToSendTo (plain addresses).
		SystemMessage.addRecipients(others, 
							   new Vector(),
							   mNotifyList);
		
		processRecipients( bugManager,
						   others,
						   notifyTable,
						   extrasToSendTo );
		
		Enumeration notifyKeyEnum = notifyTable.elements();
		
		// filter out extra recipients that match
		// person resolved recipients
		while ( notifyKeyEnum.hasMoreElements() ) {
			Vector notifyVector = (Vector) 
				notifyKeyEnum.nextElement();
			for ( i = 0; i < notifyVector.size(); i++ ) {
				String nextOne = (String) 
					notifyVector.elementAt( i );
				// Loops until removeElement finds no more copies, because removeElement drops only
				// the first match; each address already reached through a user therefore gets no
				// second, generic copy.
				while( extrasToSendTo.removeElement( nextOne ) ) {
				}
			}
		}
		
		notifyKeyEnum = notifyTable.keys();
		
		while ( notifyKeyEnum.hasMoreElements() ) {
			String strKey = (String) 
				notifyKeyEnum.nextElement();
			sendEmailForUser(request,
							 bugManager,
							 strKey,
							 notifyTable,
							 reportStruct,
							 chartStruct,
							 filterStruct,
							 strCSS,
							 messageStr,
							 footer);
		}
		
		// now send emails to extras
		Enumeration extraEnum = extrasToSendTo.elements();
		// Extras get no profile, so sections built from a dynamic filter are replaced by an
		// "omitted" notice, and an empty-filter flag skips just that address.
		while ( extraEnum.hasMoreElements() ) {
			String address = (String) extraEnum.nextElement();

			MailMessage mail = new MailMessage
				( bugManager.mContextId );
			MimeBodyPart chartAttachment = null;
			if ( mSubject == null ) {
				mail.mSubject = "";
			} else {
				mail.mSubject = mSubject;
			}
			mail.mTo = address;
			
			mail.mContentType = "text/html";
			StringBuffer buffer = new StringBuffer
				( strCSS + messageStr );
			if ( reportStruct != null ) {
				buffer.append( getEventReport( reportStruct, 
											   mEventOwner,
											   bugManager.mContextId ) );
			}
			if ( filterStruct != null ) {
				Hashtable filterTable = getEventFilter
					( filterStruct, 
					  null, 
					  null, 
					  mEventOwner, 
					  bugManager.mContextId, 
					  false, 
					  mFilterNonEmpty);
				if ( filterTable.get( FILTER_EMPTY ) != null ) {
					continue;
				}
				buffer.append( (String) filterTable.get( "string" ) );
			}
			if ( chartStruct != null ) {
				Hashtable chartTable = getEventChart
					( chartStruct, 
					  mEventOwner, 
					  bugManager.mContextId );
				buffer.append( (String) chartTable.get( "string" ) );
				if ( chartTable.get( "attach" ).toString().equals( "0" ) == false ) {
					chartAttachment = attachChart 
						( ((String) chartTable.get( "attach" )) );
				}
			}
			
			String messageText = buffer.toString();

			AdminColorCode.putColorCodeCombos(containerRequest);
			messageText = HttpHandler.subst(messageText, 
										containerRequest, null);
			
			if ( chartAttachment == null ) {
				mail.mContent = messageText;
			} else {
				try {
					Multipart multiPart = new MimeMultipart();
					
					MimeBodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(
								messageText, 
								mail.mContentType );
					multiPart.addBodyPart(messageBodyPart);
				
					multiPart.addBodyPart( chartAttachment );
					
					mail.mContentType = null;
					mail.mContent = multiPart;
				} catch ( Exception e ) {
					ExceptionHandler.handleException(e);
					mail.mContent = messageText;
				}
			}
			
			MailManager.sendMail( mail );
		}
		
		// Reminders go to each item of the filter's result, addressed to its assignee and/or
		// creator according to the flags.
		if ( doReminders &&
			 filterStruct != null ) {
			
			Hashtable processMessageTable = new Hashtable();

			if ( this.mRemindNotifyListChecked ) {
				// Tells MailManager to mark the mail as coming from an event notify list.
				processMessageTable.put( "eventNotify", "1" );
			}
			
			Hashtable strHashtable = 
				ContextManager.getConfigInfo(bugManager.mContextId).getHashtable(ConfigInfo.STRINGS);
			
			HttpHandler.getInstance();
			String subject = HttpHandler.subst("<SUB sEventReminder>", 
										null, strHashtable);
			
			if ( this.mSubject != null ) {
				subject = subject + this.mSubject + " ";
			}
			
			String localMessage = "";
			if ( this.mMessage != null &&
				 this.mMessage.length() > 0 ) {
				localMessage = "<br>\n" + this.mMessage;
			}
			String messageTemplate = "<br>\n" +
				"<SUB sEventReason> \"" + 
				this.mEventName + "\":" + localMessage + "<br>\n<br>\n";
			HttpHandler.getInstance();
			messageTemplate = HttpHandler.subst(messageTemplate, 
					null, strHashtable);
			
			processMessageTable.put( "eventMessage", messageTemplate );
			
			String emailAddr;
			
			// Called without a profile and with filterNonEmpty false, so the result holds "vector"
			// unless the filter is dynamic; a dynamic filter yields only the notice and no
			// reminders are sent.
			Hashtable hashtable = getEventFilter
				( filterStruct, null, null, mEventOwner, bugManager.mContextId, false, false);
			Vector buglist = (Vector) hashtable.get("vector");
			
			if ( buglist != null ) {
				Enumeration strKeyEnum = buglist.elements();
				while ( strKeyEnum.hasMoreElements() ) {
					BugStruct bugStruct = (BugStruct) 
						strKeyEnum.nextElement();
					try {
						// Reloads the full item; if loading fails, the list entry itself is used
						// for the addresses.
						bugStruct = bugManager.loadBug( bugStruct.mId );
					}
					catch ( Exception e ) {
						ExceptionHandler.handleException( e );
					}
					emailAddr = null;
					
					if ( this.mRemindAssignedToChecked ) {
						emailAddr = 
							bugStruct.mCurrentAssignedTo;

						// The same table is reused for every mail, so "event" is overwritten
						// before each send to name the role being reminded.
						processMessageTable.put( "event", 
							"\"" + mEventName + "\" -> Assigned To" );
						MailManager.sendMail
							( emailAddr,
							  bugStruct,
							  subject,
							  null,
							  processMessageTable );
					}
					if ( this.mRemindCreatorChecked ) {
						emailAddr =
							bugStruct.mEnteredBy;
						processMessageTable.put( "event", 
							"\"" + mEventName + "\" -> Entered By" );
						MailManager.sendMail
							( emailAddr,
							  bugStruct,
							  subject,
							  null,
							  processMessageTable );
					}

					MailManager.lastSkipped();
					MailManager.lastNotified();
				}
			}
		}
	}
	
	/*
	 * Runs the event: counts down the remaining repetitions,
	 * records lastEventTime as the last execution date and then
	 * sends the emails, makes the backup and runs the workflow
	 * rules as configured.
	 */
	public void execute(Date lastEventTime) {
		try {
		int repeatType = mRepeatRadio.intValue();
		// Only counted runs use up the budget: the first run, which has no earlier execution date,
		// leaves mRepetitionsRemaining as it is. catchUp sets that field in exactly the cases this
		// branch covers (NONE, or end after repetitions), so catchUp must have run first.
		if ( mEndRadio.intValue() == ENDAFTERREPS ||
		 	 repeatType == NONE ) {
			if ( mLastExecutionDate != null ) {
				mRepetitionsRemaining = new Integer
					( mRepetitionsRemaining.intValue() - 1 );
			}
		}
		
		// Recorded before any action, so getNextExecutionDate advances from this run even when
		// email, backup or workflow then fails.
		mLastExecutionDate = lastEventTime;
		
		boolean reminders = this.mRemindAssignedToChecked ||
							this.mRemindNotifyListChecked ||
							this.mRemindCreatorChecked;
							
		BugManager bugManager = 
			ContextManager.getBugManager(mContextId);

		// mNotifyList starts as "" rather than null, so this test passes for any loaded event with
		// email on; sendEmail itself returns early when the list resolves to nobody and no
		// reminders are wanted.
		if ( this.mEmailChecked &&
		 	( this.mNotifyList != null || reminders ) ) {
			ContextLogger.log("Event [" + mEventName + 
			"] is sending email", mContextId);
			sendEmail( bugManager, reminders );
		}

		// Global properties are read from context 0; any "hostedSystem" entry there turns
		// scheduled backups off.
		Hashtable globalProps = ContextManager.getGlobalProperties(0);
			
		if ( this.mBackupChecked &&
				globalProps.get("hostedSystem") == null) {
			String backupDirName = (String)globalProps.get("backupSubDir");
			if (backupDirName == null) backupDirName = "";
			
			File file = bugManager.uniqueDir( "Backup-", 
					backupDirName );

			// The backup calls need an admin session, so a synthetic request is marked admin and
			// valid and given a session.
			Request rq = new Request();
			rq.mLongTerm.put("ADMIN", "1");
			rq.mLongTerm.put("VALIDSESSION", "1");
			SessionTable.getSession(rq);
			ContextLogger.log("Event [" + mEventName + 
					"] is creating a backup", mContextId);
			try {
				// A backup setting of 1 backs up everything; any other value backs up data only.
				if ( mBackupRadio.intValue() == 1 ) {
					bugManager.backupAll( 
						file.getAbsolutePath(),
						rq );
				} else {
					bugManager.backupData( 
						file.getAbsolutePath(),
						rq );
				} 
			} catch ( Exception e ) {
				System.err.println( "Error: Scheduled backup failed." );
				ExceptionHandler.handleException( e );
			}
		}
		
		if ( this.mWorkflowChecked == true ) {
			executeWorkflow();
		}
		}
		catch ( Exception e ) {
			ExceptionHandler.handleException( e );
		}
	}

	
	/**
	 * Resolves each stored rule name with getWorkflow and skips missing or disabled rules.
	 * "createMe" rules create one new item under an automatic login. Every other rule runs its
	 * wfDef filter and applies itself to at most wfActionNewItemLimit matching items, saving and
	 * sending notifications for those it changed. Each item is handled in its own try, so one
	 * failure does not stop the rest.
	 */
	public void executeWorkflow() {
		WorkflowStruct wfRule = null;
		SetDefinition set = null;
		Vector bugList = null;
		BugStruct bugStruct = null;
		BugStruct bugStructReq = null;
		UserProfile up = null;
		
		BugManager bugManager = ContextManager.getBugManager(mContextId);
		
		for ( int i = 0; i < mWorkflowRules.size(); i++ ) {
			wfRule = bugManager.getWorkflow( (String) mWorkflowRules.elementAt( i ) );
			
			if ( wfRule == null || wfRule.wfDisabled ) {
				continue;
			}
			
			if( "createMe".equals(wfRule.wfActionType)) {
				Request rq = new Request();
				rq.mLongTerm.put("VALIDSESSION", "1");
				rq.mLongTerm.put("login", "auto");
				rq.mLongTerm.put("CONTEXT", new Integer(mContextId));
				
				try {
					wfRule.createNewItem(rq, null, null, false);
				} catch ( Exception e ) {
					ExceptionHandler.handleException( e );						
				}
			} else {
				set = new SetDefinition();
	
				set.mFilterStruct = wfRule.wfDef;
	
				Request req = null;
				
				// A rule whose filter uses a custom class gets the rule passed in the request for
				// the list query; otherwise no request is passed.
				if ( wfRule.wfDef.mCustomClass != null ) {
					req = new Request();
					req.mCurrent.put
						( "WORKFLOW_RULE", wfRule );
				}
				
				bugList = bugManager.getBugList( set, req );
	
				// A limit of 0 or less means no items are processed.
				for ( int j = 0; j < bugList.size() && j < wfRule.wfActionNewItemLimit; j++ ) {
					bugStruct = (BugStruct) bugList.elementAt( j );

					try {
						bugStruct = QuickSearch.getFullBug( bugStruct );
					
						Request rq = new Request();
						rq.mLongTerm.put("VALIDSESSION", "1");
						rq.mLongTerm.put("login", "auto");
						rq.mLongTerm.put("CONTEXT", new Integer(mContextId));
					
						// bugStruct is the full item that the rule may change, and bugStructReq is
						// a separately loaded copy passed alongside it to validateWorkflow.
						bugStructReq = (BugStruct) bugManager.loadBug
									   ( bugStruct.mId, false);
						
						up = null;
							
						int historySize = bugStruct.mBugHistory.size();
						
						// The shared rule object is forced to record its changes as a separate
						// history entry for this call, and its own setting is put back afterwards.
						boolean asSepOld = wfRule.wfAutoChangeAsSeparateEntry;
						wfRule.wfAutoChangeAsSeparateEntry = true;
						wfRule.validateWorkflow
							(rq, bugStruct, bugStructReq, up, false);
						wfRule.wfAutoChangeAsSeparateEntry = asSepOld;
	
						// A change in the history length is the only sign used to tell that the
						// rule changed the item; unchanged items are neither stored nor notified.
						if ( bugStruct.mBugHistory.size() != historySize ) { // did run
							bugManager.storeBug( bugStruct );
							bugStructReq = bugManager.loadBug( bugStruct.mId );
							
							SubmitBug.sendNotifications(
											rq, bugStructReq, up, wfRule, "auto");
														  
							bugStructReq.clearBugEntries();
						}
	
					} catch ( Exception e ) {
						ExceptionHandler.handleException( e );
					}
				}
			}
		}
	}
	
	/*
	 * Returns the next execution date of this event: the start
	 * date if it has not run yet, a date advanced from the last
	 * execution date for repeating events, or null when no more
	 * runs are due.
	 */
	public Date getNextExecutionDate(Date currentTime) {
		int repeatType = mRepeatRadio.intValue();
		int endType = mEndRadio.intValue();

		// End conditions are checked first. For end after repetitions, a count of 0 still allows
		// the first run at the start date and only blocks once a run has happened. For end after
		// date, mEndDate must be non-null.
		if ( endType == ENDAFTERREPS ) {
			if ( mRepetitionsRemaining.intValue() <= 0 ) {
				if ( mLastExecutionDate != null ) {
					return null;
				}
			}
		} else if ( endType == ENDAFTERDATE ) {
			if ( mEndDate.before( currentTime ) ) {
				return null;
			}
		}
		
		// A non-repeating event runs once, at its start date.
		if ( repeatType == NONE ) {
			if ( mLastExecutionDate != null ) {
				return null;
			}
			return mStartDate;
		} else if ( repeatType == EventStruct.REPEATEVERY ) {
			// A missing count is treated as 0, and a count of 0 or less makes the event run only
			// once, at the start date.
			if ( mRepeatEvery == null ) {
				mRepeatEvery = new Integer( 0 ); 
			}
			
			int repEvery = mRepeatEvery.intValue();
			if ( mLastExecutionDate != null && repEvery > 0 ) {
				// For example, every 3 HOURS with a last run at 10:00 gives 13:00.
				return advanceDate( mRepeatEveryType.intValue(), mRepeatEvery.intValue() );
			} else {
				if ( mLastExecutionDate != null ) {
					return null;
				}
				return mStartDate;
			}
		} else if ( repeatType == REPEAT ) {
			if ( mLastExecutionDate == null ) {
				return mStartDate;
			}
			return advanceDate( mRepeatType.intValue(), 1 );
		}
		return null;
	}
	
	/*
	 * This function advances mLastExecutionDate by
	 * the specified interval.
	 */
	private Date advanceDate(int repeatEveryType, int repeatEvery) {
		
		long ms = mLastExecutionDate.getTime();
		
		if ( repeatEveryType == MINUTES ) {
			// 1000L makes the product long, so for example 90 MINUTES adds 5,400,000 ms without
			// int overflow.
			return new Date( ms + repeatEvery * 1000L
					* 60 );
		} else if ( repeatEveryType == HOURS ||
			 repeatEveryType == HOURLY ) {
			return new Date( ms + repeatEvery * 1000L
				   * 60 * 60 );
		} else if ( repeatEveryType == DAYS ||
			repeatEveryType == DAILY ) {
			return new Date( ms + repeatEvery * 1000L
				   * 60 * 60 * 24 );
		} else if ( repeatEveryType == DAILYMONFRI ) {
			// One day is 86,400,000 ms, which still fits in an int.
			long daySpan = 1000 * 60 * 60 * 24;
			Date testDate;
			// Steps a day at a time until the local weekday is neither Saturday (6) nor Sunday
			// (0), so a Friday run is followed by Monday; repeatEvery is ignored.
			do {
				ms += daySpan;
				testDate = new Date( ms );
			} while ( testDate.getDay() == 6 ||
				 testDate.getDay() == 0 );
			return new Date( ms );
		} else if ( repeatEveryType == WEEKS || 
			repeatEveryType == WEEKLY ) {
			return new Date( ms + repeatEvery * 1000L
				   * 60 * 60 * 24 * 7 );
		} else if ( repeatEveryType == MONTHS ||
			repeatEveryType == MONTHLY ) {
			long daySpan;
			
			Date tempDate;
			
			// number of days to skip to reach the same day of the next month
			int daysInMonth;
			// Adds one month per pass by counting the days of the month that ms currently falls
			// in; java.util.Date months start at 0, so 1 is February and 3, 5, 8 and 10 are the
			// 30-day months.
			for ( ; repeatEvery != 0; repeatEvery-- ) {
				tempDate = new Date( ms );
				daysInMonth = 31;
				int startDate = mStartDate.getDate();
				int month = tempDate.getMonth();

				if ( month == 1 ) {
					int year = 1900 + tempDate.getYear();
					
					// Gregorian rule: divisible by 4, except centuries unless divisible by 400, so
					// 1900 gets 28 days and 2000 gets 29.
					if ( (year % 4) == 0 ) {
						if ( (year % 100) == 0 ) {
							daysInMonth = ( (year % 400) == 0 ?
									 29 : 28);
						} else {
							daysInMonth = 29;
						}
					} else {
						daysInMonth = 28;
					}
				} else if ( month == 3 || month == 5 ||
					  	 	month == 8 || month == 10 ) {
					daysInMonth = 30;
				}

				// Start days 29 to 31 are clamped in short months and restored afterwards. With
				// start day 31: from January 31 the step is 31 - 3 = 28 days, to February 28 in a
				// common year; from there it is 28 + 3 = 31 days, to March 31; from March 31 it is
				// 31 - 1 = 30 days, to April 30.
				if ( startDate > 28 ) {
					if ( month == 0 ) {
						daysInMonth -= startDate - 28;
					} else if ( month == 1 ) {
						daysInMonth += startDate - 28;
					} else if ( month == 3 || month == 5 ||
			  	 				month == 8 || month == 10 ) {
						if ( startDate == 31 ) {
							daysInMonth++;
						}
					} else if ( month != 6 && month != 11 ) {
						if ( startDate == 31 ) {
							daysInMonth--;
						}
					}
				}
				
				daySpan = 1000 * 60 * 60 * 24;
				
				for ( ; daysInMonth != 0; daysInMonth-- ) {
					ms += daySpan;
				}
			}
			Date d = new Date( ms );
			// check daylight savings
			if ( d.getHours() < mStartDate.getHours() )  {
				ms += 3600000;
				d = new Date( ms );
			}
			if ( d.getHours() > mStartDate.getHours() ) {
				d = new Date( ms - 3600000 );
			}
			return d;
		}
		return null;
	}

	/*
	 * Steps through the runs that were due before currentTime
	 * without executing them, so that mLastExecutionDate and
	 * mRepetitionsRemaining account for them and the event is
	 * not executed at the start date.
	 */
	
	public void catchUp(Date currentTime) {
		// Cleared so that getNextExecutionDate starts from mStartDate.
		mLastExecutionDate = null;
		Date d = null;
		boolean firstEvent = false;
		int repeatType = mRepeatRadio.intValue();
		int endType = mEndRadio.intValue();
		boolean dateTerm = false;
		
		if ( repeatType == NONE ) {
			mRepetitionsRemaining = new Integer( 0 );
		} else if ( endType == ENDAFTERREPS ) {
			// A null mEndAfterRepetitions throws inside the try and yields 0 remaining.
			try {
				mRepetitionsRemaining = new Integer
					( mEndAfterRepetitions
						.intValue() );
			} catch ( Exception e ) {
				mRepetitionsRemaining = new Integer( 0 );
			}
		} else {
			// Date-limited and endless schedules keep no repetition count; dateTerm keeps the
			// count checks below from reading it.
			dateTerm = true;
		}

		if ( mStartDate.before( currentTime )) {
			while ( true ) {
				d = getNextExecutionDate( currentTime );
				if ( d == null || d.after( currentTime ) ) {
					return;
				} else if ( d.before( currentTime ) ) {
					mLastExecutionDate = d;
					if ( !dateTerm && firstEvent ) {
						mRepetitionsRemaining = new Integer
							( mRepetitionsRemaining.intValue() - 1 );
					} else {
						firstEvent = true;
					}
					// Stops replaying once the count is used up; getNextExecutionDate would return
					// null from here anyway.
					if ( !dateTerm && mRepetitionsRemaining.intValue() == 0 ) {
						return;
					}
				}
			}
		}
	}	
	
	/**
	 * A filter is dynamic when its assigned-to, last-modified-by or entered-by criteria contain
	 * the CURRENT_USER or CURRENT_GROUP token, because its result then depends on who views it. A
	 * null filter and the -2 "All" filter are never dynamic.
	 */
	public static boolean isDynamic( FilterStruct filterStruct ) {
		if ( filterStruct == null ) return false;
		
		if ( filterStruct.mFilterId == -2L ) {
			return false;
		}
		String currentUser = "CURRENT_USER";
		String currentGroup = "CURRENT_GROUP";

		if ( filterStruct.mAssignedTo != null &&
			 ( filterStruct.mAssignedTo.contains
			   ( currentUser ) ||
			   filterStruct.mAssignedTo.contains
			   ( currentGroup ) ) ) {
			return true;
		}
		if ( filterStruct.mLastModifiedBy != null && 
	    	 ( filterStruct.mLastModifiedBy.contains
			   ( currentUser ) ||
			   filterStruct.mLastModifiedBy.contains
			   ( currentGroup ) ) ) {
 
			return true;
		}
		if ( filterStruct.mEnteredBy != null && 
			 ( filterStruct.mEnteredBy.contains
			   ( currentUser ) ||
			   filterStruct.mEnteredBy.contains
			   ( currentGroup ) ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the report without a profile; sessionId is the login whose profile checkUserProfile
	 * looks up.
	 */
	public static String getEventReport( ReportStruct reportStruct,
			 						     String sessionId,
			 						     int fromContextId ) {
		return getEventReport ( reportStruct, null, null, sessionId, fromContextId );
	}

	/**
	 * Renders the report through Report.process on a synthetic session request and reads the
	 * BUGTABLE it leaves. It then prefixes a header built from the headings and the filter
	 * description, and substitutes SUB tags and link values. A dynamic filter with no logged-in
	 * profile yields only an "omitted" notice. When up is given, strNotifyTo must be non-null,
	 * because equals is called on it.
	 */
	public static String getEventReport( ReportStruct reportStruct,
										 UserProfile up,
										 String strNotifyTo,
										 String sessionId,
										 int fromContextId ) {
		// recipients of type 2 get a note instead of the report
		if ( up != null &&
				((strNotifyTo.equals(up.es1.recipient) &&
			  		up.es1.type == 2) ||
		 	 	(strNotifyTo.equals(up.es2.recipient) &&
		 			up.es2.type == 2))) {
			return HttpHandler.subst("<br><SUB sEmailReportNoHTML><br>",
					null, null);
		}
		
		Hashtable strHashtable = ContextManager.getConfigInfo(fromContextId).getHashtable(ConfigInfo.STRINGS);
			
		Report reportObj = new Report();
		
		Request request = new Request();
		
		request.mLongTerm.put( "VALIDSESSION", "1" );
		request.mLongTerm.put( "CONTEXT", new Integer
							   ( fromContextId ) );
		SessionTable.getSession( request );

		SetDefinition set = new SetDefinition();
		set.mBugComparer = new BugComparer( fromContextId );
		String filterString = "";
		
		if ( reportStruct.mFilter == null ) {
			set.mFilterStruct = new FilterStruct( fromContextId );
		} else {
			set.mFilterStruct = reportStruct.mFilter;
			if (reportStruct.mFilter.mClear == false) {
				filterString = reportStruct.mFilter.toHtmlString(
					request );
			}
			if ( isDynamic( reportStruct.mFilter ) && 
				( up == null || up.mLoginId == null ) ) {
				HttpHandler.getInstance();
				return HttpHandler.subst("\n\n<br><br><DIV class=reportHeader1>" +
						"<SUB sEventReport>:</DIV>" +
						"<b><SUB sEventOmitted></b><br>\n", null, strHashtable);
			}
		}
		
		// The dynamic check above uses the caller's profile. From here on up is never null: it is
		// the caller's profile, else the profile for sessionId, else a blank one.
		up = checkUserProfile( up, sessionId, fromContextId );
			
		try {
			request.mLongTerm.put( "userProfile", up );
			request.mLongTerm.put( "login", up.mLoginId );
		} catch ( Exception e ) {}
		
		reportStruct.populateRequest( request );

		reportObj.process( request );
		
		String tableString = 
			(String) request.mCurrent.get( "BUGTABLE" );
				
		StringBuffer buffer = new StringBuffer();
		String header = "\n\n<br><hr><br><DIV class=reportHeader1>" +
			"<u><SUB sEventReport></u>: ";
		buffer.append( header );
		BugManager bugManager =
			ContextManager.getBugManager( fromContextId );

		// A heading of 0 is unused, a value up to the size of mTitleTable is a built-in title key,
		// and a larger value is a user field id plus 100, so 105 names field 5.
		if ( reportStruct.mHeading1.intValue() != 0 ) {
			if ( reportStruct.mHeading1.intValue() <=
					MainMenu.mTitleTable.size() ) {
				buffer.append(
					MainMenu.mTitleTable.get(
							reportStruct.mHeading1 ) );
			} else {
				UserField field = bugManager.getField(
						reportStruct.mHeading1.intValue() - 
						100 );

				buffer.append(
						field.mName );
			}
		}
			
		if ( reportStruct.mHeading2.intValue() != 0 ) {
			if ( reportStruct.mHeading2.intValue() <=
					MainMenu.mTitleTable.size() ) {
				buffer.append( " / " + 
					MainMenu.mTitleTable.get(
							reportStruct.mHeading2 ) );
			} else {
				UserField field = bugManager.getField(
						reportStruct.mHeading2.intValue() - 
						100 );

				buffer.append(
						 " / " + field.mName );
			}
		}
			
		if ( reportStruct.mHeading3.intValue() != 0 ) {
			if ( reportStruct.mHeading3.intValue() <=
					MainMenu.mTitleTable.size() ) {
				buffer.append( " / " + 
					MainMenu.mTitleTable.get(
							reportStruct.mHeading3 ) );
			} else {
				UserField field = bugManager.getField(
						reportStruct.mHeading3.intValue() - 
						100 );

				buffer.append(
						" / " + field.mName );
			}
		}		
		buffer.append( "</DIV>" );
		buffer.append(filterString);
		buffer.append( "<br>\n<br>\n" );
		
		// The header goes before the table ahead of the single subst call, so tags in both are
		// replaced together.
		tableString = buffer.toString() + tableString;
		populateLinks(request);
		tableString = HttpHandler.subst(tableString,
				request, strHashtable);
				
		return tableString;
	}
	
	public static UserProfile checkUserProfile( UserProfile up,
			 									 String sessionId,
			 									 int fromContextId ) {
		if ( up == null ) {
			up = ContextManager.getBugManager( fromContextId )
				.getUserProfile( sessionId );
			if ( up == null ) {
				up = new UserProfile( fromContextId );
			}
		}
		return up;
	}
	
	/**
	 * Returns a table whose keys depend on the case. For a dynamic filter with no logged-in
	 * profile, only "string" (an omitted notice). For an empty match with filterNonEmpty set, only
	 * FILTER_EMPTY. For a type-2 recipient, only "string" (a no-HTML note). Otherwise "string"
	 * (the HTML list) and "vector" (the matched items). Callers must check which keys are present.
	 */
	public static Hashtable getEventFilter( FilterStruct filterStruct,
							  				UserProfile up,
							  				String strNotifyTo,
							  				String sessionId,
							  				int fromContextId,
							  				boolean mobile,
							  				boolean filterNonEmpty ) {
		Hashtable strHashtable = ContextManager.getConfigInfo(fromContextId).getHashtable(ConfigInfo.STRINGS);

		if ( isDynamic( filterStruct ) && 
			( up == null || up.mLoginId == null ) ) {
			Hashtable hashtable = new Hashtable();
			hashtable.put("string", HttpHandler.subst("\n\n<br><br><DIV " +
							"class=reportHeader1><SUB sEventBugList>:" +
							"</DIV><b><SUB sEventOmitted></b><br>\n",
							null, strHashtable));
			return hashtable;
		}

		String filterString;

		Request request = new Request();
		
		request.mLongTerm.put( "VALIDSESSION", "1" );	
		request.mLongTerm.put( "CONTEXT", new Integer
							   ( fromContextId ) );
		if ( mobile ) {
			request.mLongTerm.put( "MOBILE", "1" );	
		}
		SessionTable.getSession( request );
		up = checkUserProfile( up, sessionId, fromContextId );
		
		try {
			request.mLongTerm.put( "login", up.mLoginId );
			request.mLongTerm.put( "userProfile", up );
			// Failures while filling in the profile, login and groups are ignored, so the list is
			// built with whatever was stored.
			request.mLongTerm.put( "group", up.getGroups() );
		} catch ( Exception e ) {}
			
		// Set up fields in SetDefinition for filters
		SetDefinition set = new SetDefinition();

		set.mBugComparer = new BugComparer( fromContextId );
		if ( filterStruct.mUseSorting ) {
		 // The filter's own sort order replaces the default comparer when the filter asks for it.
		 set.mBugComparer = filterStruct.getBugComparer();
		}
		set.mFilterStruct = filterStruct;
		// A security filter left in the request by getSession is copied into the set, so the list
		// only holds items this session may see.
		if ( request.mLongTerm.get( "SECFILTER" ) != null ) {
			set.mSecFilterVector = (Vector) request.mLongTerm.get(
								   "SECFILTER" );		
		}
		request.mLongTerm.put( "SetDefinition", set );
		if ( up == null ) {
			filterString = filterStruct.toString();
		} else {
			try {
				request.mCurrent.put( "login", up.mLoginId );
			} catch ( Exception e ) {
			}

			request.mLongTerm.put( "userProfile", up );
			filterString = filterStruct.toHtmlString( "", request );
		}

		// The "All" filter is replaced with a blank filter, which has no criteria, and labelled
		// "All".
		if ( filterStruct.mFilterId == -2L ) {
			set.mFilterStruct = new FilterStruct( fromContextId );
			filterString = "<u>All</u>";
		}

		Vector buglist = ContextManager
				.getBugManager( fromContextId )
				.getBugList( set, request );
		
		// Emptiness is checked before any HTML is built, so skipped recipients cost no rendering.
		if ( filterNonEmpty && buglist.size() == 0 ) {
			Hashtable hashtable = new Hashtable();
			hashtable.put(FILTER_EMPTY, "1");
			return hashtable;
		}
		
		String tableString;
		
		if ( strNotifyTo != null && up != null &&
				((strNotifyTo.equals(up.es1.recipient) &&
			  		up.es1.type == 2) ||
		 	 	(strNotifyTo.equals(up.es2.recipient) &&
		 			up.es2.type == 2))) {
			Hashtable hashtable = new Hashtable();
			hashtable.put("string", HttpHandler.subst("<br><SUB sEmailFilterNoHTML><br>",
					null, null));
			return hashtable;
		} else {
			populateLinks(request);
			request.mCurrent.put( "FromEvent", "1" );
			// The mobile variant uses the mobile menu and view classes for the table and its
			// links.
			if ( mobile ) {
				tableString = MainMenu.generateBugTable
					( 0,
					  buglist,
					  "selroria.mobile.MobileMainMenu", 
					  request,
					  "selroria.mobile.MobileViewBug",
					  true);
			} else {
				tableString = MainMenu.generateBugTable
					( 0, buglist, "com.other.MainMenu", request );
			}
		}
					
		// The filter description and the table are substituted together so that SUB tags in either
		// are replaced.
		String returnString = 
			"\n\n<br><hr><br><DIV class=reportHeader1>" +
			"<u><SUB sBug> <SUB sEventListFor> <SUB sFilter></u>:</DIV>\n" +
			"<DIV class=fitSubMenuOff>" + filterString + "</DIV>" +
			"<br><br>\n";

		returnString += tableString;
		returnString = HttpHandler.subst(returnString, request, strHashtable);

		Hashtable table = new Hashtable();
		table.put("string", returnString);
		table.put("vector", buglist);
		return table;
	}
	
	/**
	 * Builds the chart section without a profile; sessionId is the login whose profile
	 * checkUserProfile looks up.
	 */
	public static Hashtable getEventChart( ChartStruct chartStruct,
			   				String sessionId,
			   				int fromContextId ) {
		return getEventChart ( chartStruct, null, sessionId, fromContextId );
	}
	
	/**
	 * Draws the chart through Chart.process with the draw action and reads its RAW output.
	 * "attach" gets the image data from the "GIF89" marker onward, and "string" gets a header
	 * telling readers to see the attachment. A dynamic filter with no logged-in profile gives a
	 * notice instead, with "attach" set to "0".
	 */
	public static Hashtable getEventChart( ChartStruct chartStruct,
			   				UserProfile up,
			   				String sessionId,
			   				int fromContextId ) {
		Hashtable strHashtable = 
			ContextManager.getConfigInfo(fromContextId).getHashtable(ConfigInfo.STRINGS);

		Request request = new Request();
		request.mLongTerm.put( "VALIDSESSION", "1" );
		request.mLongTerm.put( "CONTEXT", new Integer
							   ( fromContextId ) );
		SessionTable.getSession( request );
		
		Chart chartDE = new Chart();

		SetDefinition set = new SetDefinition();
		set.mBugComparer = new BugComparer( fromContextId );
		String filterString = "";
		
		if ( chartStruct.mFilter == null ) {
			set.mFilterStruct = new FilterStruct( fromContextId );
		} else {
			set.mFilterStruct = chartStruct.mFilter;
			if (chartStruct.mFilter.mClear == false) {
				filterString = chartStruct.mFilter.toString();
			}
			if ( isDynamic( chartStruct.mFilter ) && 
					( up == null || up.mLoginId == null ) ) {
				Hashtable hashtable = new Hashtable();
				HttpHandler.getInstance();
				hashtable.put("string", HttpHandler.subst("\n\n<br><br><DIV " +
							"class=reportHeader1><SUB sEventChart>:</DIV>" +
							"<b><SUB sEventOmitted></b><br>\n",
							null, strHashtable));
				hashtable.put("attach", "0");
				return hashtable;
			}
		}
		
		up = checkUserProfile( up, sessionId, fromContextId );

		try {
			request.mLongTerm.put( "login", up.mLoginId );
		} catch ( Exception e ) {}
			
		chartStruct.populateRequest( request );
		if ( up != null ) {
			request.mLongTerm.put( "userProfile", up );
		}
		request.mCurrent.put( "action", Chart.drawAction );
		request.mLongTerm.put( "SetDefinition", set );
		
		chartDE.process( request );
		
		String tableString = 
			(String) request.mCurrent.get( "RAW" );
				
		String header = "\n\n<br><hr><br><DIV class=reportHeader1>" +
			"<u><SUB sEventChart></u>: ";

		// Chart fields are looked up only in mTitleTable, unlike report headings, which also allow
		// user fields; mChartType indexes Chart.chartTypes2D.
		if ( chartStruct.mField1.intValue() != 0 ) {
					header += MainMenu.mTitleTable
						.get( chartStruct.mField1 );
				}
			
		if ( chartStruct.mField2.intValue() != 0 ) {
					header = header + " / " + 
						MainMenu.mTitleTable
							.get( chartStruct.mField2 );
				}
		header += " " + 
			Chart.chartTypes2D[chartStruct.mChartType.intValue()];
		
		header +=
			"</DIV>" +
			filterString +
			"<br>\n" +
			"<br>\n";
		header = header + "<SUB sEventChartSeeAttachment><br>\n\n" ;
		Hashtable hashtable = new Hashtable();
		hashtable.put("attach", tableString.substring
				(tableString.indexOf("GIF89")));

		header = HttpHandler.subst(header,
				request, strHashtable);
		tableString = header;
		hashtable.put("string", tableString);

		return hashtable;
	}
	
	public static void populateLinks( Request request) {
		int fromContextId = ContextManager.getContextId( request );
		String httpUrl = MailManager.getHostUrl();
		String randomStr = System.currentTimeMillis() + "";
		String sessionStr = request.mSessionId + "";

		request.mCurrent.put( "externalUrl", httpUrl );
		String urlPrefix = HttpHandler.subst("<SUB sURLPREFIX>", 
				null, null);
		if ( urlPrefix != null && 
			!urlPrefix.startsWith( "http://" ) &&
			!urlPrefix.startsWith( "https://" )) {
			urlPrefix = httpUrl + urlPrefix;
		}

		String urlPrefixFile = HttpHandler.subst("<SUB sURLPREFIXFILE>", 
				null, null);
		if ( urlPrefixFile == null ) {
			urlPrefixFile = "";
		}
		request.mCurrent.put( "SESSION", "");
		request.mCurrent.put( "SHORTURL", urlPrefix + "/" + 
							  urlPrefixFile );
		request.mCurrent.put( "RANDOM", "&rand=" + randomStr );
		request.mCurrent.put( "URLADD", 
							  urlPrefix + "/" + 
							  urlPrefixFile + 
							  "?rand=" + 
							  randomStr + 
							  "&CONTEXT=" + fromContextId );
	}
	
	/**
	 * Wraps the raw image data as a GIF body part named chart.gif; returns null on failure, and
	 * callers then send the text without an attachment.
	 */
	public static MimeBodyPart attachChart( String attachment ) {
		try {
			MimeBodyPart textBodyPart = new MimeBodyPart();
			ChartDataSource source = new ChartDataSource
				( attachment, "image/gif" );
			textBodyPart.setDataHandler(new
				DataHandler(source));
			textBodyPart.setFileName("chart.gif");
			return textBodyPart;
		} catch ( Exception e ) {
			ExceptionHandler.handleException(e);
		}
		return null;
	}
	
	/**
	 * -1 until decodeEventInfo reads an Id line.
	 */
	public long mId;
	/**
	 * Selects the bug manager, config and strings that every lookup and send uses.
	 */
	public int mContextId = -1;
	public String mEventName;
	/**
	 * Login used as the profile fallback and as the session name when sections are rendered
	 * without a recipient profile.
	 */
	public String mEventOwner;
	/**
	 * Not written by toString or read by decodeEventInfo.
	 */
	public String mFilename;
	
	/**
	 * -1 means none; the filter id also accepts -2 for the "All" filter.
	 */
	public long mReportId;
	public long mFilterId;
	public long mChartId;
	
	public Date mStartDate;
	
	/**
	 * One of ENDAFTERREPS, ENDAFTERDATE or ENDNEVER.
	 */
	public Integer mEndRadio;
	public Date mEndDate;
	public Integer mEndAfterRepetitions;
	/**
	 * Runtime countdown that is not serialized; catchUp rebuilds it, while execute and catchUp
	 * decrement it.
	 */
	public Integer mRepetitionsRemaining;
	
	/**
	 * One of NONE, REPEATEVERY or REPEAT.
	 */
	public Integer mRepeatRadio;
	public Integer mRepeatEvery;
	public Integer mRepeatEveryType;
	public Integer mRepeatType;
	
	public boolean mEmailChecked;
	public String mNotifyList;
	public String mSubject;
	public String mMessage;

	/**
	 * When set, a recipient whose filter matches nothing gets no mail.
	 */
	public boolean mFilterNonEmpty;

	// The following are subcategories of emailChecked
	public boolean mRemindAssignedToChecked;
	public boolean mRemindCreatorChecked;
	public boolean mRemindNotifyListChecked;
	
	// For workflow rules
	public boolean mWorkflowChecked;
	/**
	 * Rule names, each resolved through getWorkflow when the event runs.
	 */
	public Vector mWorkflowRules;
		
	public boolean mBackupChecked;
	/**
	 * 1 means a full backup; any other value means data only.
	 */
	public Integer mBackupRadio;
	
	/**
	 * Not serialized; null means no run since catchUp, which decides whether the start date or an
	 * advanced date comes next.
	 */
	public Date mLastExecutionDate;
}
