/*
 * Imports the rows of a parsed import file into the bug store and builds an HTML-style log of what
 * happened. process resets the shared buffers, has readImportFile parse the text, and then calls
 * importRows. importRows copies each row into request.mCurrent with mapRowToRequest, fills a
 * BugStruct and one history entry with importBug, stores it, adds attachments read from disk, and
 * applies the other track list items gathered in otherTrackLists. Rows in an Entry ID group are
 * imported into one bug, last row first. The fields log, columnName and otherTrackLists are
 * instance state shared by these calls, so process has to run first to create log.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class ImportConfirm extends ImportCheck implements Action {

	/**
	 * Header of the column most recently looked up; importRows prints it when a
	 * NumberFormatException ends a row, so it names the column being parsed at the time.
	 */
	String columnName = "";
	/**
	 * Created anew by process; mapRowToRequest, importBug and importRows append to it, so they
	 * need process to have set it first.
	 */
	StringBuffer log;
	
	//
	// Other track list items collected while importing the current row.
	//
	public Vector otherTrackLists = null;


	/**
	 * Returns currentValue unchanged unless currentHeader equals the substituted sColumnPriority
	 * header, bare or with a leading "[H]". For that column only the digits are kept, so "P2 -
	 * High" becomes "2", and a value with no digits becomes "".
	 */
	public static String keepDigitsIfSubstMatches(Request request, String currentHeader, String currentValue) {
		String remove = HttpHandler.subst("<SUB sColumnPriority>", request, null);

		if (!currentHeader.equals(remove) && !currentHeader.equals("[H]" + remove))
			return currentValue;


		// Now strip out everything but digits
		remove = new String("");
		for (int i = 0; i < currentValue.length(); i++) {
			char digit = currentValue.charAt(i);
			if (Character.isDigit(digit)) {
				remove += digit;
			}
		}

		return  remove;
	}

	/**
	 * Column headers are looked up by menu id in MainMenu.mTitleTable and then passed through
	 * token substitution for this request, so they match the headers the import file uses.
	 */
	public static String getMenuTitle(Request request, Integer id) {
		String title = (String)MainMenu.mTitleTable.get(id);
			return HttpHandler.subst(title, request, null);
	}

    /**
     * Turns a displayed id into a stored numeric id string by trying each project in turn.
     * Example: with prefix "BUG-" and unique ids on, "BUG-17" gives 17 + mId * UNIQUE_ID_MODULUS;
     * without unique ids it gives "17". If no prefix matches, rawID is returned with any matched
     * suffixes removed.
     */
    public static String resolveUniqueId(String rawID, int contextId) {
        for (Enumeration<Project> projects = ContextManager.getBugManager(contextId).getProjectList().elements(); projects.hasMoreElements();) {
           Project project = (Project)projects.nextElement();
            // Suffix stripping happens before the prefix test and whether or not the prefix
            // matches, and the shortened rawID carries over to the projects checked after this
            // one.
            if (project.mSuffix != null && rawID.endsWith(project.mSuffix)) {
                    rawID = rawID.substring(0, rawID.lastIndexOf(project.mSuffix));
            }
            if (project.mPrefix != null && project.mPrefix.trim().length() > 0) {
                if (rawID.indexOf(project.mPrefix) == 0) {
                    String rawNumber = "";
                    try {
                        rawNumber = rawID.substring(project.mPrefix.length());
                    } catch (Exception ex) {
                    }
                    // Projects without unique ids return the digits after the prefix unparsed and
                    // unshifted.
                    if (!project.mUniqueId)
                        return rawNumber;
                    // An empty remainder or a non-numeric one makes the loop move on to the next
                    // project instead of failing.
                    if (rawNumber.length() <= 0)
                        continue;
                    try {
                        long rawLong = Long.parseLong(rawNumber);
                        rawLong = rawLong + (project.mId * Project.UNIQUE_ID_MODULUS);
                        return rawLong + "";
                    } catch (Exception ex) {
                        continue;
                    }
                }
            }
        }
        return  rawID;
    }

	/**
	 * Reads the whole file as a String in chunks of 1000 bytes until read returns -1.
	 */
	public String readFile(String root, String filename) throws SelroriaDataAccessException, IOException {
		File file = new File(root, filename);
		// Only a file inside the working folder is read
		if (!HttpWorker.isInside(new File(""), file))
			throw new IOException("Invalid filename");
		DataInputStream din = new DataInputStream(new FileInputStream(file));
		byte[] buffer = new byte[1000];

		ByteArrayOutputStream contentArray = new ByteArrayOutputStream();
		int nbytes = 0 ;

		do {
			nbytes = din.read(buffer, 0, 1000);
			if (nbytes > 0)
				contentArray.write(buffer, 0, nbytes);
		} while(nbytes >= 0);

		din.close();
		// toString(0) turns each byte into one char whose high byte is zero, so byte 0xE9 becomes
		// 'é' and multi-byte UTF-8 sequences are not decoded.
		String content = contentArray.toString(0);
		contentArray.close();

		return content;
	}

	/**
	 * Each CR/LF-separated line of the attachments column is a file path. For each one the file is
	 * read, stored and added as an attachment, and a note with the bare file name goes on the
	 * bug's latest history entry. A failure is logged with the bug id and the path, and the loop
	 * goes on to the next line.
	 */
	public void importAttachments(BugStruct bug, Request request) throws Exception {
		// Get the maximum size of file to attach
		Hashtable globals = ContextManager.getGlobalProperties(0);
		double maxAttachSize = -1;
		int size = 0;
		String attachName = "";
		try {
			// A missing property becomes the string "null", Double parsing throws, and
			// maxAttachSize stays -1.
			String strMax = globals.get("attachmentMaxFileSize") + "";
			maxAttachSize = (new Double(strMax)).doubleValue();
		} catch (Exception e) {
			// Just ignore errors and stay at default (-1)
		}

		BugManager bugManager = ContextManager.getBugManager(request);
		Hashtable strings = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.STRINGS);
		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ATTACHMENTS);
		String rawAttachments = request.getAttribute(columnName);

		StringTokenizer st = new StringTokenizer(rawAttachments, "\r\n");
		while (st.hasMoreTokens()) {
			String path = st.nextToken();
			try {
				String root = "";
				String filename = "";
				// The path splits at its last '/', or at its last '\' when there is no '/'. With
				// neither, the index is -1 and substring(0, -1) throws, so the catch below reports
				// that path.
				int fileNameIndex = path.lastIndexOf("/");
				if (fileNameIndex == -1)
					fileNameIndex = path.lastIndexOf("\\");
				if (path.length() > fileNameIndex) {
					root = path.substring(0, fileNameIndex); // The directory
					filename = path.substring(fileNameIndex + 1); // The filename
				}
				byte[] fileData = null;
				String fileDataString = readFile(root, filename);
				String mimeType = "";
				// The descriptor is built with an empty MIME type and version "1.0".
				AttachmentDescriptor ad = SubmitBug.populateAttachmentDescriptor(request, mimeType, filename, bug.mId, 
					"", "1.0", -1, bugManager);
				bugManager.storeAttachment(ad, fileDataString);
				bugManager.addAttachment(ad);
				// After the attachment is added the bug is reloaded, and the note goes on the last
				// entry of that reloaded copy. Reassigning bug changes only this method's
				// reference; the caller keeps its own object.
				bug = bugManager.loadBug(bug.mId);
				BugEntry be = (BugEntry) bug.mBugHistory.elementAt(bug.mBugHistory.size() - 1);
				String fileNameStriped = SubmitBug.stripPathFromFilename(filename);
				// The file content is cleared so the note holds only the substituted sAttachNote
				// text and the stripped file name.
				fileDataString = "";
				String strResult = "";
				strResult = fileDataString + "<SUB sAttachNote>" + " " + fileNameStriped;
				strResult = HttpHandler.subst(strResult, null, strings);
				be.setTraceField(bug.mContextId, MainMenu.ATTACHMENTS, strResult);
				bugManager.storeBug(bug);
			} catch (Exception ex) {
				ExceptionHandler.addMessage("Bug: " + bug.mId + " - Trouble Importing Attachment: " + path);
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/**
	 * Records formValue as a trace field only when it is non-empty and differs from oldValue, and
	 * returns the value the caller should store. "[CLEARED]" is recorded and returned as "", and
	 * null means no change, so the caller leaves the field alone.
	 */
	public static String setTraceFieldIfChanged(int context, BugEntry be, Integer fieldId, String formValue, String oldValue) {
		if (formValue.length() > 0 && !formValue.equals(oldValue)) {
			if (formValue.equals("[CLEARED]"))
				formValue = "";
			be.setTraceField(context, fieldId, formValue);
			return formValue;
		}
		return null;
	}

	/**
	 * Fills bug and one new BugEntry from the column values now in request.mCurrent. A bug whose
	 * mId is -1 takes its id from the ID column and is left for the caller to store. Any other bug
	 * is reloaded, updated, and stored here. newBug is never assigned, so the method returns false
	 * on every path.
	 */
	public boolean importBug(BugStruct bug, Request request) throws Exception {
		long id = -1;
		boolean newBug = false;
		String strResult = "";
		ConfigInfo ci = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);

		columnName = getMenuTitle(request, MainMenu.ID);

		// Grab the id and other fields
		boolean existingBug = false;
		
		if (bug.mId == -1) {
			try {
				String strID = request.getAttribute(columnName);
				if (strID.length() > 0) {
					// A prefixed id such as one with a project prefix is first mapped to its
					// numeric form; if parsing fails, id stays -1 and bug.mId is left as it was.
					String id2 = ImportConfirm.resolveUniqueId(strID, bugManager.mContextId);
					id = Long.parseLong(id2);
				}
			} catch (Exception e) {
				System.out.println("Trouble with : " + request.getAttribute(columnName));
				ExceptionHandler.handleException(e);
			}
	
			if (id > 0) {
				bug.mId = id;
				try {
					// The lookup is only used to warn that an existing bug with this id is being
					// overwritten; any error from it is ignored.
					BugStruct b = bugManager.getBugFromBugTable(bug.mId);
					if (b != null) {
						log.append("<SUB sConfirmWARNING>: ID [" + bug.mId + "] has been overwritten" + "<BR>\n");
					}
				} catch (Exception e) { }			
			}
		}else { // ID is passed and is valid
			existingBug  = true;
			// Group rows after the first pass the same bug, which then has an id, so its stored
			// state is loaded and the row adds to it.
			bug = bugManager.loadBug(bug.mId);
		}
		
		UserProfile userProfile = (UserProfile) request.mLongTerm.get("userProfile");
		BugEntry be;
		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ENTEREDBY);
		String enteredBy = request.getAttribute(columnName);
		// The importing user's login fills in a blank Entered By column.
		if (enteredBy == null || enteredBy.length() <= 0)
			enteredBy = request.getAttribute("login");
		bug.mEnteredBy = enteredBy;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.STATUS);
		String status = request.getAttribute(columnName);
		if (status == null || status.length() <= 0)
			status = HttpHandler.subst("<SUB sDefaultStatus>", request, null);

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ASSIGNEDTO);
		String assignedTo = request.getAttribute(columnName);
		// A blank Assigned To column keeps the current assignee for an existing bug and uses the
		// importing user for a new one.
		if (assignedTo == null || assignedTo.length() <= 0)
			if(!existingBug)
				assignedTo = request.getAttribute("login");
			else
				assignedTo = bug.mCurrentAssignedTo;
		
		columnName = HttpHandler.subst("<SUB sDescription>", request, null);
		String description = request.getAttribute(columnName);

		// Now is the entered date unless a date column below replaces it.
		bug.mDateEntered = new Date();

		String enteredDateStr = "";
		String dateLastModifiedStr = "";
		Date dateLastModified = null;
			try {
				columnName = ImportConfirm.getMenuTitle(request, MainMenu.ENTEREDDATE);
				enteredDateStr = request.getAttribute(columnName);

				columnName = ImportConfirm.getMenuTitle(request, MainMenu.DATELASTMODIFIED);
				dateLastModifiedStr = request.getAttribute(columnName);

				boolean enteredDateImported = false;
				if (enteredDateStr != null && enteredDateStr.length() > 0) {
					DateFormat dif = ModifyBug.getDateFormatInput(userProfile);
					// "Random" creates a made-up entered date instead of parsing one. An existing
					// bug gets its last-modified date plus 0–2 days, 0–23 hours and 0–59 minutes.
					// A new bug gets now minus 0–89 days, 0–4 hours and 0–59 minutes, so iDay -10,
					// iHour -3, iMin -20 means 10 days, 3 hours and 20 minutes ago.
					if (enteredDateStr.equals("Random")) {
						// The 1 ms pause moves the clock on before it is read as the seed, so rows
						// imported back to back tend to get different seeds.
						Thread.sleep(1);//quiet the generator...good thing this depends on time!
						Random rand = new Random();
						rand.setSeed(System.currentTimeMillis());
						int iDay = 0;
						int iHour = 0;
						int iMin = 0;
						Calendar pGC = Calendar.getInstance();
						if (existingBug == true){ //start with dateLastModified as date entered
							pGC.setTime(bug.mDateLastModified);
							iDay = rand.nextInt(3);
							iHour = rand.nextInt(24);
							iMin = rand.nextInt(60);
							pGC.add(Calendar.DAY_OF_YEAR, iDay);
							pGC.add(Calendar.HOUR, iHour);
							pGC.add(Calendar.MINUTE, iMin);
						} else { //new bug go back in time for the date entered
							iDay = -1 * rand.nextInt(90);
							iHour = -1 * rand.nextInt(5);
							iMin = -1 * rand.nextInt(60);
							pGC.add(Calendar.DAY_OF_YEAR, iDay);
							pGC.add(Calendar.HOUR, iHour);
							pGC.add(Calendar.MINUTE, iMin);
						}
						
						Date today = new Date();
						// A random date that would fall after now, which can happen for an
						// existing bug, is capped at now.
						if (pGC.getTime().before(today)) {
							bug.mDateEntered = pGC.getTime();
						} else {
							bug.mDateEntered = today;
						}
						

					} else {
						bug.mDateEntered = dif.parse(enteredDateStr);
					}
					enteredDateImported = true;
				}
				// Without an entered date column, the last-modified date becomes the entered date.
				// With both columns and different dates, it is kept for a second, later entry on a
				// new bug.
				if (dateLastModifiedStr != null && dateLastModifiedStr.length() > 0) {
					DateFormat dif = ModifyBug.getDateFormatInput(userProfile);
					Date parsedLastModified = dif.parse(dateLastModifiedStr);
					if (enteredDateImported == false) {
						bug.mDateEntered = parsedLastModified;
					} else if (!bug.mDateEntered.equals(parsedLastModified)) {
						// Added as a separate entry after the main entry
						dateLastModified = parsedLastModified;
					}
				}
			} catch (Exception e) {
				// A parse failure anywhere in this block is printed and handled; dates already set
				// stay as they are and the import goes on.
				System.out.println(columnName + " - " + enteredDateStr);
				ExceptionHandler.handleException(e);
			}

		// The entry is built only after the entered date has been settled, because the date is
		// fixed in its constructor.
		be = new BugEntry(enteredBy, status, assignedTo, description, bug.mDateEntered);

		//
		// Check traceable fields for modification
		//
		String formValue = "";
		String oldValue = "";
		double num = -1;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.SUBJECT);
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.SUBJECT, formValue, bug.mSubject);
		if (strResult != null)
			bug.mSubject = strResult;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.PROJECT);
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.PROJECT, formValue, bug.mProject);
		if (strResult != null)
			bug.mProject = strResult;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.AREA);
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.AREA, formValue, bug.mArea);
		if (strResult != null)
			bug.mArea = strResult;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ENVIRONMENT);
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.ENVIRONMENT, formValue, bug.mEnvironment);
		if (strResult != null)
			bug.mEnvironment = strResult;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.VERSION);
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.VERSION, formValue, bug.mVersion);
		if (strResult != null)
			bug.mVersion = strResult;

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.PRIORITY);
		formValue = request.getAttribute(columnName);
		// A blank or non-numeric priority is skipped silently; a changed number is stored and
		// traced.
		try {
			int val = Integer.parseInt(formValue);
			if (val != bug.mPriority) {
				bug.mPriority = val;
				be.setTraceField(bug.mContextId, MainMenu.PRIORITY, bug.mPriority + "");
			}
		} catch (Exception e) {}

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.NOTIFYLIST);
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.NOTIFYLIST, formValue, bug.mNotifyList);
		if (strResult != null)
			bug.mNotifyList = BugStruct.validateNotifyList(bug.mContextId, strResult);

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.REQUESTEDDUEDATE);
		formValue = request.getAttribute(columnName);
		Date date = SubmitBug.getDate(request, columnName, userProfile);
		// When getDate gives null, the date is set to null and a null trace value is recorded,
		// even if the bug had a date before.
		if (date != null) {
			bug.mRequestedDueDate = (Date) date.clone();
			be.setTraceField(bug.mContextId, MainMenu.REQUESTEDDUEDATE, bug.mRequestedDueDate.getTime() + "");
		} else {
			bug.mRequestedDueDate = null;
			be.setTraceField(bug.mContextId, MainMenu.REQUESTEDDUEDATE, null);
		}

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ACTUALCOMPLETIONDATE);
		formValue = request.getAttribute(columnName);
		date = SubmitBug.getDate(request, columnName, userProfile);
		if (date != null) {
			bug.mActualCompletionDate = (Date) date.clone();
			be.setTraceField(bug.mContextId, MainMenu.ACTUALCOMPLETIONDATE, bug.mActualCompletionDate.getTime() + "");
		} else {
			bug.mActualCompletionDate = null;
			be.setTraceField(bug.mContextId, MainMenu.ACTUALCOMPLETIONDATE, null);
		}

		// Hours and percent complete are only updated when a value is given
		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ESTIMATEDHOURS);
		if (request.getAttribute(columnName).length() > 0) {
			num = SubmitBug.getDouble(request, columnName);
			if (num != bug.mEstimatedHours) {
				bug.mEstimatedHours = num;
				be.setTraceField(bug.mContextId, MainMenu.ESTIMATEDHOURS, bug.mEstimatedHours + "");
			}
		}

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ACTUALHOURS);
		if (request.getAttribute(columnName).length() > 0) {
			num = SubmitBug.getDouble(request, columnName);
			if (num != bug.mActualHours) {
				bug.mActualHours = num;
				be.setTraceField(bug.mContextId, MainMenu.ACTUALHOURS, bug.mActualHours + "");
			}
		}

		columnName = ImportConfirm.getMenuTitle(request, MainMenu.PERCENTCOMPLETE);
		if (request.getAttribute(columnName).length() > 0) {
			num = SubmitBug.getDouble(request, columnName);
			if (num != bug.mPercentComplete) {
				bug.mPercentComplete = num;
				be.setTraceField(bug.mContextId, MainMenu.PERCENTCOMPLETE, bug.mPercentComplete + "");
			}
		}

		// The parent is traced only when the id given by the column, plain or unique-id form,
		// differs from the current one.
		long parent = bug.mParent;
		columnName = ImportConfirm.getMenuTitle(request, MainMenu.PARENT);
		long formValueLong = SubmitBug.getLongOrUniqueId(request, columnName, "<SUB sColumnParent>");
		if (formValueLong != parent) {
			bug.mParent = formValueLong;
			be.setTraceField(bug.mContextId, MainMenu.PARENT, bug.mParent + "");
		}
		if (parent > 0 && parent != bug.mParent) {
		}

		// Attachments
		columnName = ImportConfirm.getMenuTitle(request, MainMenu.ATTACHMENTS);
		// Comparing with "--" means any non-empty attachments text other than "--" is traced on
		// the entry; the files themselves are added later by importAttachments.
		oldValue = "--";
		formValue = request.getAttribute(columnName);
		setTraceFieldIfChanged(bug.mContextId, be, MainMenu.ATTACHMENTS, formValue, oldValue);

		//
		// Notes
		//
		columnName = ImportConfirm.getMenuTitle(request, MainMenu.NOTES);
		// Notes are traced the same way and only go on the history entry, not onto the bug's
		// fields.
		oldValue = "--";
		formValue = request.getAttribute(columnName);
		strResult = setTraceFieldIfChanged(bug.mContextId, be, MainMenu.NOTES, formValue, oldValue);

		Hashtable fields = ci.getHashtable(ConfigInfo.FIELDS);
		// Copies each user-defined field whose column has a value onto the entry, with "[CLEARED]"
		// stored as an empty value.
		for (Enumeration e = bugManager.getFieldTable().elements() ; e.hasMoreElements() ;) {
			UserField field = (UserField) e.nextElement();	
			String fieldValue = (String) request.mCurrent.get(field.mName);
			// Date field: store the parsed date as milliseconds
			if (field.mType == 5) {
				// If getDate cannot parse the value, the original text is kept and stored as it
				// is.
				if (!"[CLEARED]".equals(fieldValue)) {
				Date date2 = SubmitBug.getDate(request, field.mName, field.mName, userProfile, "");
					if (date2 != null) {
						fieldValue = date2.getTime() + "";
					}
				}
			}
			// Other track list field: collect each entry
			if (field.mType == 9 && fieldValue != null && fieldValue.trim().length() > 0 && !"[CLEARED]".equals(fieldValue)) {
				// The list is created lazily, so importRows can test it for null to see whether
				// this row gave any items.
				if (otherTrackLists == null) {
					otherTrackLists = new Vector();
				}

				// Splits on whitespace, so a value of "12 15" adds two items, each keyed by the
				// field's mOtherTrack.
				StringTokenizer st2 = new StringTokenizer(fieldValue);
				while (st2.hasMoreElements()) {
					String nextToken = st2.nextToken();
					otherTrackLists.addElement(new KeyedLong(field.mOtherTrack, nextToken));
				}
			}
	
			if (fieldValue != null && fieldValue.length() > 0) {
				if (fieldValue.equals("[CLEARED]"))
					fieldValue = "";
				be.setUserField(field, fieldValue);
			}
		} // for

		// Done.  Save the bug
		bug.addBugEntry(be);
		// For a new bug with its own last-modified date, a second entry with an empty description
		// is dated at that time.
		if (!existingBug && dateLastModified != null)
			bug.addBugEntry(new BugEntry(enteredBy, status, assignedTo, "", dateLastModified));

		// New bugs are stored by importRows, which also needs the assigned id for attachments and
		// id counters.
		if(existingBug)
			bugManager.storeBug(bug);
		
		return (newBug);

	}

	/**
	 * Returns a new vector with a leading "[H]" removed from each header, so "[H]Status" becomes
	 * "Status"; the input vector is not changed.
	 */
	public Vector stripHeaderMarkers(Vector headerRow) {
		Vector stripped = new Vector();
		for (int i = 0; i < headerRow.size(); i++) {
			String header = (String) headerRow.elementAt(i);
			if (header.indexOf("[H]") == 0)
				header = header.substring("[H]".length());
			stripped.addElement(header);
		}

		return stripped;
	}

	/**
	 * Puts row values into request.mCurrent under their header names so that importBug can read
	 * them as request attributes. Columns missing from a short row are removed, so a value from an
	 * earlier row cannot carry over.
	 */
	public void mapRowToRequest(Request request, Vector headerRow, Vector row, boolean reloadOnly) {
		String formNameOld = null;
		String formNameNew = null;
		for (int i = 0; i < headerRow.size(); i++) {
			String formName = (String) headerRow.elementAt(i);

			if (i < row.size()) {
				String dataValue = (String) row.elementAt(i);

				// Header names here have already lost any "[H]" marker, so the priority column
				// matches by its plain name.
				dataValue = ImportConfirm.keepDigitsIfSubstMatches(request, formName, dataValue);

				// Only accept valid header fields
				if (mPossibleHeaderValues.contains(formName) || "Entry ID".equals(formName))
					request.mCurrent.put(formName, dataValue);
				else
					log.append("<SUB sConfirmWARNING>: [" + formName + "] <SUB sColumnSkipped>" + "<BR>\n");

			} else {
				// The row has fewer cells than there are headers.
				request.mCurrent.remove(formName);
			}
		} // for
	} // mapRowToRequest

	/**
	 * Imports every data row after the header row, one bug per row or per Entry ID group. A data
	 * access error stops the whole import. A bad number or any other error ends only that row,
	 * which is still logged with whatever id the bug has.
	 */
	public void importRows(Request request) {
		String formName = "";
		String oldDisposition = "";
		Vector currentRow = null;
		Vector headerRow = stripHeaderMarkers((Vector) mRows.elementAt(0));

		int idx3 = -1; // Location of Group number
		// -1 when the file has no Entry ID column, in which case every row is its own bug.
		idx3 = headerRow.indexOf("Entry ID");
		BugStruct bug = null;
		BugManager bugManager = ContextManager.getBugManager(request);

		for (int i = 1; i < mRows.size(); i++) {
			// Reset the other track list items for this row.
			otherTrackLists = null;

			currentRow = (Vector) mRows.elementAt(i);
			if (currentRow.size() == 0) {
				continue;
			}

			int lastDummy = -1;
			// Skip ahead to the last line of the Entry ID group
			if (idx3 >= 0) {
				try {
					int nDummy = Integer.parseInt((String) currentRow.elementAt(idx3));

					if (nDummy > 1) {
						lastDummy = i;
						int firstDummy = nDummy;
						while (nDummy > 1) {
							i++;
							currentRow = (Vector) mRows.elementAt(i);
							nDummy = Integer.parseInt((String) currentRow.elementAt(idx3));
							if (nDummy <= 1)
								break;
							if (nDummy > firstDummy) {// Error in the import sort, or dataset
								log
										.append("Error: Entry ID column of import file out of order on line "
												+ i + "?");
								return;

							}
						} // while
					}
				} catch (Exception E) {
					log.append("Error reading Entry ID import file on line " + i
							+ "!  Check Exception Log for details.");
					ExceptionHandler.handleException(E);
					return;
				}
			}

			mapRowToRequest(request, headerRow, currentRow, false);
			log.append("<SUB sAddingRow> [" + (i) + "]" + "<BR>\n");
			// A fresh BugStruct for each row or group, so importBug takes the id from the file.
			bug = new BugStruct(bugManager.mContextId);

			try {

				boolean newBug = importBug(bug, request);
				bugManager.storeBug(bug);
				// Attachments need the bug to be stored first, because they are filed under
				// bug.mId.
				importAttachments(bug, request);

				// Apply the collected other track list items
				if (otherTrackLists != null) {
					Vector fields = new Vector();
					SubmitBug.processOtherTrackLists(fields, otherTrackLists, request, bugManager, bug);
					otherTrackLists = null;
				}

				// Moves the relevant id counter to one past the imported id when the id has
				// reached it. Example: imported id 120 with the next id at 100 sets the counter to
				// 121. Since importBug returns false, the check runs for every row.
				Project project = bugManager.getProject(bug.mProject);
				// Change the current unique id, if necessary
				if (project != null && project.mUniqueId) {
					long idNext = project.getNextIdNoIncrement();
					if (!newBug && bug.mId >= (idNext))
						{
						project.mCount = Project.modUniqueId(bug.mId) + 1;
						project.storeProject();
					}
				} else {
					long lastId = bugManager.getBugIdNoIncrement();
					if (!newBug && bug.mId >= lastId)
						bugManager.setBugId(bug.mId + 1);
				}
			} catch (SelroriaDataAccessException e) {
				ExceptionHandler.handleException(e);
				log.append(bugManager.getDataAccessError());
				return;

			} catch (NumberFormatException nfe) {
				// columnName still holds the header that importBug was parsing when the error was
				// thrown.
				log.append("Error - " + nfe + " : column [" + columnName + "]<BR>\n");
			} catch (Exception other) {
				ExceptionHandler.handleException(other);
			}
			log.append("<SUB sAddingRow> [" + (i) + "] -> " + bug.mId + "<BR>\n");

			// Import the earlier lines of the group into the same bug
			int originalLine = i;
			// Walks back through the earlier rows of the group into the same bug; these rows add
			// no attachments and don't move id counters.
			if (lastDummy >= 0) {
				while (i > lastDummy) {
					i--;
					currentRow = (Vector) mRows.elementAt(i);
					mapRowToRequest(request, headerRow, currentRow, true);
					try {
						importBug(bug, request);

						// Apply the collected other track list items
						if (otherTrackLists != null) {
							Vector fields = new Vector();
							SubmitBug.processOtherTrackLists(fields, otherTrackLists, request, bugManager, bug);
							otherTrackLists = null;
						}

					} catch (SelroriaDataAccessException e) {
						ExceptionHandler.handleException(e);
						log.append(bugManager.getDataAccessError());
						return;
					} catch (NumberFormatException nfe) {
						log.append("Error - " + nfe + " : column [" + columnName + "]<BR>\n");
					} catch (Exception other) {
						ExceptionHandler.handleException(other);
					}
					log.append("<SUB sAddingRow> [" + (i) + "] -> " + bug.mId + " (" + "Entry ID"
							+ " " + currentRow.elementAt(idx3) + ")" + "<BR>\n");
				}
			}
			// Resets i to the group's last row, so the for loop goes on with the row after the
			// group.
			i = originalLine;

		} // for
	}

	/**
	 * Entry point: checks the data connection, imports IMPORT_CONTENTS, and puts the log into
	 * confirmString for the page.
	 */
	public void process(Request request) {

		mRows = new Vector();
		mCheckString = new StringBuffer("");
		mErrorString = new StringBuffer("");
		log = new StringBuffer("");

		String fileContent = request.getAttribute("IMPORT_CONTENTS");
		String filename = request.getAttribute("IMPORT_FILENAME");
		BugManager bugManager = ContextManager.getBugManager(request);

		// Without a connection, nothing is parsed and the error text goes into BUGTABLE instead.
		if (!bugManager.mBugStorageHelper.checkDataConnection()) {
			request.mCurrent.put("BUGTABLE", bugManager.getDataAccessError());
			return;
		}
		
		if (fileContent == null || fileContent.length() <= 0) {
			request.mCurrent.put("confirmString", "Invalid URL/filename");
		} else {
			readImportFile(fileContent);

			createValidHeaderList(request);
			AjaxMainMenuUpdate alu = AjaxMainMenuUpdate.getInstance(ContextManager.getContextId(request));
			
			// A size above 2 means the header row plus at least two data rows; live update is
			// paused for the length of the import and restarted afterwards.
			if(mRows.size()>2) { //more than 1 line
				alu.setLiveUpdatePaused(true);
				alu.appendToMenuUpdates("showErrorMessage('Import now starting.  Live Update will no longer be accurate!');");
			}
			importRows(request);
			if(mRows.size()>2) { //more than 1 line
				alu.setLiveUpdatePaused(false);
	alu.appendToMenuUpdates("stopLiveUpdate('<SUB sStopLiveUpdateImport>');");				
			}
			// Both inserts go at the start, so the finished log shows the file name first, then
			// the line and field counts, then the per-row messages.
			this.log.insert(0, "<SUB sConfirmLines>" + " [" + (mLineCount) + "] , " + 
							"<SUB sConfirmFields>" + " [" + mHeaderCount + "]" + "<BR>\n");
			log.insert(0, "ReadImportFile --> " + filename + "<BR>\n");
			request.mCurrent.put("confirmString", this.log.toString());
			// The uploaded text is dropped from long-term storage once it has been imported.
			request.mLongTerm.remove("IMPORT_CONTENTS");
		} // else
	} // process
	
} // class
