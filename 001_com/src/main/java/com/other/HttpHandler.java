/*
 * Turns a raw client buffer into a Request and renders the HTTP response text for it. process
 * calls populateRequest, which parses a GET query string or a POST body (url-encoded, multipart or
 * SOAP) along with headers and cookies. processChain then picks a cached Action by the page
 * parameter, checking the session first, and runs it. The page's HTML template is loaded and each
 * <SUB name> tag is replaced from the request or the language strings table. Static fields hold
 * the shared state: the Action cache, the default page, the error-code table and the substitution
 * tag.
 */
package com.other;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpHandler {
	/**
	 * Set by process to the time of the latest request that has a user profile on a tracked page;
	 * used for the currentDate value and for the password-age check.
	 */
	static Date currentDate = null;
	/**
	 * Page-name fragments that ignorePage matches as a prefix or a suffix; such pages skip
	 * language setup, password-age checks and last-request tracking in process.
	 */
	public static final String IGNORE_PAGES[] = { "selroria.mod.spellcheck.AtdProxy", "com.other.ChangeLanguage", "milonicMenu",
			"com.other.Ajax", "fckeditor", "tiny_mce", 
			"lightbox", "jquery", "scriptaculous", 
			"com.other.Fit",
			"selroria.mod.suggest.cornerDynamic",
			"FusionChartsFree", "JavaScript",
			"com.other.TinyMceConfig"
			};
	/**
	 * Matched only as prefixes, and only while ServerConstants.PASSIT is true.
	 */
	public static final String IGNORE_PASSITPAGES[] = { "selroria.mod.passit.PassitMenuDataAdmin", "selroria.mod.passit.PassitMenuDataUser", 
			"selroria.mod.passit.PassitMenuDataReadOnly"};
	// key=fully qualified class name, value=Action
	private static Hashtable actionCache = new Hashtable();

	private static HttpHandler instance = null;
	/**
	 * Page used when no page is given or a login is needed; the constructor replaces it when the
	 * context 0 property com.other.HttpHandler.default is set.
	 */
	public static String mDefault = ServerConstants.DEFAULTPAGE;
	/**
	 * Status line put in front of the output by process, but only when the request has queued
	 * extra HTTP headers.
	 */
	public static String HTTP_OK = "HTTP/1.0 200 OK\r\n";
	/**
	 * Suffix added to a date user field's key for its user-formatted value, for example
	 * bs.field3formatted.
	 */
	public final static String FORMATTED = "formatted";

	/**
	 * Table loaded from httperror.cfg by getErrorCode; stays null until a load succeeds.
	 */
	public static Hashtable mErrorCode = null;
	/**
	 * Time of the last successful load, passed back so the file is re-read only when it has
	 * changed since then.
	 */
	public static long mErrorCodeLastModified = 0;

	public static String getErrorCode() {
		// The time is taken before the check and becomes the new reference only when a fresh table
		// came back.
		long mark = System.currentTimeMillis();
		Hashtable t = SkinManager.loadConfigFileIfModified("httperror.cfg", mErrorCodeLastModified);
		if (t != null) {
			mErrorCode = t;
			mErrorCodeLastModified = mark;
		}
		// Returns null when the file was never loaded, so callers keep their own default code.
		if (mErrorCode != null) {
			return (String) mErrorCode.get("code");
		} else {
			return null;
		}

	}

	private HttpHandler() {
		// Reads context 0's global properties once, when getInstance first creates the singleton.
		Properties ht = ContextManager.getGlobalProperties(0);
		String newDefault = (String) ht.getProperty("com.other.HttpHandler.default");
		if (newDefault != null) {
			mDefault = newDefault;
		}
	}

	public static HttpHandler getInstance() {
		if (instance == null)
			instance = new HttpHandler();

		return instance;
	}

	/**
	 * Copies the fields of obj into hashCurrent as strings keyed by prefix plus field name, so a
	 * template tag such as <SUB bs.mProject> can show them. Some fields get special forms: user
	 * fields are expanded one per key, dates are formatted for up, and several bs. fields are
	 * translated. Errors on one field are logged and the loop moves on to the next field.
	 */
	public static void populateObject(Hashtable hashCurrent, String prefix, Object obj, UserProfile up) {
		Field fields[] = obj.getClass().getDeclaredFields();
		// The cast fails for anything that is not a BugStruct, so context stays -1 and the
		// per-field type lookups further down are skipped.
		int context = -1;
		try {
			context = ((BugStruct) obj).mContextId;
		} catch (Exception allowedFailure) {
		}
		if (obj instanceof WorkflowFilterStruct) {
			// getFields returns the public fields, inherited ones included, whereas
			// getDeclaredFields returns only this class's own fields.
			fields = obj.getClass().getFields();
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				Object objFieldValue = fields[i].get(obj);
				// Request and UserProfile fields are not copied at all.
				if (objFieldValue instanceof Request || objFieldValue instanceof UserProfile) {
				} else {
					if (objFieldValue == null)
						objFieldValue = new String("");

					// For a BugStruct, Vector and Hashtable fields are not copied; only
					// mUserFields is expanded, one entry per key, so key 3 with prefix bs. gives
					// bs.field3.
					if (obj instanceof BugStruct && (objFieldValue instanceof Vector || objFieldValue instanceof Hashtable)) {
						if (fields[i].getName().equals("mUserFields")) {
							Hashtable h = (Hashtable) objFieldValue;
							Enumeration e = h.keys();
							while (e.hasMoreElements()) {
								Object key = e.nextElement();
								Object value = h.get(key);
								hashCurrent.put(prefix + "field" + key, value);
								// The type-specific forms need the context to look up the
								// UserField definition for the key.
								if (context >= 0) {
									UserField uf = ContextManager.getBugManager(context).getField(((Integer) key).intValue());
									// Type 4 values are replaced by the formatted number; the last
									// six characters, the length of &nbsp;, are cut, so 12.5&nbsp;
									// becomes 12.5.
									if (uf.mType == 4) {
										Request internalRequest = new Request();
										internalRequest.mLongTerm.put("CONTEXT", new Integer(context));
										String numberValue = UserField.getNumberValue(internalRequest, value, uf);
										if (numberValue.length() > 0) {
											numberValue = numberValue.substring(0, numberValue.length() - "&nbsp;".length());
										}
										hashCurrent.put(prefix + "field" + key, numberValue);
									}
									// Type 5 values are read as milliseconds and formatted for up
									// under an extra key ending in formatted; a value that does
									// not parse leaves only the raw entry.
									if (uf.mType == 5) {
										try {
											String formatted = ModifyBug.fixDate(new Date(new Long(value.toString()).longValue()),
													up);
											hashCurrent.put(prefix + "field" + key + FORMATTED, formatted);
										} catch (Exception e2) {
										}
									}
									// Multi-select values of types 2 and 6 are also stored under
									// INTERNALV:field<id> without the prefix, the same key form
									// parseQueryInto uses for repeated parameters.
									if ((uf.mType == 2 || uf.mType == 6) && uf.mMultiSelect) {
										hashCurrent.put("INTERNALV:field" + uf.mId, value);
									}
								}
							}
						}
					} else if (objFieldValue instanceof RelativeDate) {
						// A RelativeDate is resolved to a concrete date and shown in the user's
						// input date format.
						DateFormat df = ModifyBug.getDateFormatInput(up);
						Date d = ((RelativeDate) objFieldValue).getDate();
						hashCurrent.put(prefix + fields[i].getName(), df.format(d));
					} else if (objFieldValue instanceof Date) {
						DateFormat df = ModifyBug.getShortDateTimeFormat(up);
						hashCurrent.put(prefix + fields[i].getName(), df.format((Date) objFieldValue));
						hashCurrent.put(prefix + fields[i].getName() + "long", "" + ((Date) objFieldValue).getTime());
					} else if (fields[i].getName().equals("mElapsedTime") && prefix.equals("bs.")) {
						hashCurrent.put(prefix + fields[i].getName(), "" + BugManager.getElapsedTimeString((BugStruct) obj));
					} else if (fields[i].getName().equals("mBugId") && prefix.equals("fs.")) {
						FilterStruct fs = (FilterStruct) obj;
						// The filter's original text form of the id is preferred when it was kept;
						// otherwise the numeric value is used.
						if (fs.mBugIdString != null) {
							hashCurrent.put(prefix + fields[i].getName(), fs.mBugIdString);
						} else {
							hashCurrent.put(prefix + fields[i].getName(), objFieldValue.toString());
						}
					} else if (fields[i].getName().equals("mBugId2") && prefix.equals("fs.")) {
						FilterStruct fs = (FilterStruct) obj;
						if (fs.mBugId2String != null) {
							hashCurrent.put(prefix + fields[i].getName(), fs.mBugId2String);
						} else {
							hashCurrent.put(prefix + fields[i].getName(), objFieldValue.toString());
						}

					} else if (fields[i].getName().equals("mRankCache") && prefix.equals("bs.")) {
						// Rank is computed only when the caller has not put NO_RANK into the
						// table.
						if (hashCurrent.get("NO_RANK") == null) {
							hashCurrent.put(prefix + fields[i].getName(), "" + ((BugStruct) obj).getRank());
						}
					} else if (fields[i].getName().equals("mProject") && prefix.equals("bs.")) {
						// Project, status, area and environment values are shown in the user's
						// language through the admin translations.
						hashCurrent.put(prefix + fields[i].getName(), AdminDefaultTranslations.translateValue(up, ConfigInfo.PROJECT, objFieldValue.toString()));
					} else if (fields[i].getName().equals("mCurrentStatus") && prefix.equals("bs.")) {
						hashCurrent.put(prefix + fields[i].getName(), AdminDefaultTranslations.translateValue(up, ConfigInfo.STATUS, objFieldValue.toString()));
					} else if (fields[i].getName().equals("mArea") && prefix.equals("bs.")) {

						hashCurrent.put(prefix + fields[i].getName(), AdminDefaultTranslations.translateValue(up, ConfigInfo.AREA, objFieldValue.toString()));
					} else if (fields[i].getName().equals("mEnvironment") && prefix.equals("bs.")) {
						hashCurrent.put(prefix + fields[i].getName(), AdminDefaultTranslations.translateValue(up, ConfigInfo.ENV, objFieldValue.toString()));
					} else {
						// format the notify list with tags
						if (objFieldValue != null && up != null && fields[i].getName().equals("mNotifyList")) {
							objFieldValue = BugStruct.notifyListWithTags(up.mContextId, objFieldValue.toString(), ", ");
						}
						hashCurrent.put(prefix + fields[i].getName(), objFieldValue.toString());
					}

				}
			} catch (IllegalAccessException e) {
				// Raised for fields that reflection may not read, such as private fields; the
				// field is skipped and only a debug line is written.
				Debug.println("DEBUG: IllegalAccessException: " + fields[i]);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * Parses the query into a fresh Request; parseQueryInto also runs the session lookup.
	 */
	private static Request parseQuery(String query) {
		Request request = new Request();

		return parseQueryInto(query, request);
	}

	/**
	 * Splits on both & and ?, so a leading ? is harmless, and tokens without = are dropped. A
	 * repeated key keeps its last value under the plain key and all values, in order, under
	 * INTERNALV:key; for a=1&a=2 this gives a=2 and INTERNALV:a=[1, 2]. A null query still gets
	 * the session lookup.
	 */
	private static Request parseQueryInto(String query, Request request) {
		if (query != null) {
			query = query.trim();
			StringTokenizer st = new StringTokenizer(query, "&?");
			while (st.hasMoreElements()) {
				String nextToken = st.nextToken();
				int x = nextToken.indexOf('=');
				if (x == -1) {
				} else {
					String theKey = nextToken.substring(0, x);
					String theValue = nextToken.substring(x + 1);
					String encodedKey = InputSanitizer.decode(theKey);
					// The repeat check uses the decoded key, so encoded and plain spellings of one
					// name count as the same key.
					if (request.mCurrent.get(encodedKey) != null) {
						Vector v = (Vector) request.mCurrent.get("INTERNALV:" + encodedKey);
						if (v == null) {
							v = new Vector();
							// The first value is copied into the new Vector the first time a
							// repeat shows up, so the Vector holds every value, not only the later
							// ones.
							v.addElement(request.mCurrent.get(encodedKey));
						}
						v.addElement(InputSanitizer.decode(theValue));
						request.mCurrent.put("INTERNALV:" + encodedKey, v);
					}
					request.mCurrent.put(InputSanitizer.decode(theKey), InputSanitizer.decode(theValue));
				}
			}
		}
		// Runs only after all parameters are stored, so the session lookup is given the fully
		// parsed request.
		SessionTable.getSession(request);

		return request;
	}

	// create Request and get data from either POST or GET.
	public static Request populateRequest(ClientSession c) {
		Request request = null;

		// The whole buffer is dumped only when debugging is enabled.
		if (Debug.mDebugFlag) {
			Debug.println("\nStart request at " + System.currentTimeMillis() + " ->\n" + c.buffer + "End request");
		}
		String queryString = null;
		if (c.buffer.regionMatches("GET", 0) || c.buffer.regionMatches("HEAD", 0)) {
			String headers = c.buffer.toString(0);
			// Null tells process that the header block is not complete yet; process then returns
			// null as well.
			if (headers.indexOf("\r\n\r\n") <= 0)
				return null;
			try {
				int startQuery = headers.indexOf('?');
				int endFirstLine = headers.indexOf("\r\n");
				// A query is taken only when ? appears in the request line, so for GET /x?a=1
				// HTTP/1.0 the query is a=1 and a ? in a later header is ignored.
				if (startQuery > 0 && endFirstLine > 0 && startQuery < endFirstLine) {
					int endQuery = headers.indexOf(' ', startQuery);
					if (endQuery >= 0) {
						queryString = headers.substring(startQuery + 1, endQuery);
					} else {
						queryString = headers.substring(startQuery + 1);
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			// add any cookie information...
			Request reqCookies = new Request();
			// Headers and cookies go into the Request first and the query is parsed into the same
			// object, so both end up in one request.
			checkCookies(headers, reqCookies);
			request = parseQueryInto(queryString, reqCookies);
		} else {
			// POST and OPTIONS share the body parser; any other method leaves request null.
			if (c.buffer.regionMatches("POST", 0) || c.buffer.regionMatches("OPTIONS", 0)) {
				request = getPostStuff(c);
				// A buffer that contains AtdProxy is routed to that page, with the raw buffer
				// passed on under cs.mInBuffer.
				if (request != null && c.buffer.indexOf("AtdProxy") > 0) {
					request.mCurrent.put("page", "selroria.mod.spellcheck.AtdProxy");
					request.mCurrent.put("cs.mInBuffer", c.buffer);
				}
			}
		}
		if (request != null) {
			// The client address is recorded on every parsed request.
			request.mCurrent.put("IPADDRESS", c.socket.getInetAddress().getHostAddress());
		}
		if (request != null) {
			int context = ContextManager.getContextId(request);
			// A request that names an unknown context is forced to context 0 before any action
			// runs.
			if (!ContextManager.getInstance().isContextValid(context)) {
				// Invalid context selected, fall back to zero
				request.mCurrent.put("CONTEXT", "0");
			}
		}
		return request;
	}

	/**
	 * Returns one shared Action per class name, loaded through ZipReader and kept in actionCache
	 * for later calls. The method is synchronized so two requests cannot create and cache separate
	 * instances of the same class. Any load or creation error gives null, and nothing is cached
	 * then, so a later call tries to load it again.
	 */
	public synchronized Action getAction(String page) {
		Action a = null;
		try {
			if (!actionCache.containsKey(page)) {
				ZipReader zr = ZipReader.getInstance();
				Class cl = zr.loadClass(page);
				if (cl != null) {
					a = (Action) cl.newInstance();
					actionCache.put(page, a); // store in cache
				}
			} else {
				a = (Action) actionCache.get(page);
			}
		} catch (Exception e) {
		}
		return a;
	}

	public static void checkPassitPrintData(Request request) {
		// Does anything only when ServerConstants.PASSIT is on and the session has a login; the
		// print step is limited to the BalanceImporter page, while the temporary bug list is set
		// for any page.
		if (ServerConstants.PASSIT) {
			String login = (String) request.mLongTerm.get("login");
			if (login != null) {
				if ("selroria.mod.passit.BalanceImporter".equals(request.getAttribute("page"))) {
					PassitPrintManager.getInstance().printData(request);
				}
				BugManager.setTempBugList(login, request);
			}
		}
	}

	// default is to check the login when processing the chain.
	public void processChain(Request request) {
		processChain(request, false);
	}

	/**
	 * Runs the Action for the request's page. With no page it tries auto-login and falls back to
	 * the default login page. Without a VALIDSESSION the action is not run unless it implements
	 * SecurityOverride, skipLoginCheck is true, or the page is com.other.EmailPassword; the
	 * current parameters are saved under OLDCURRENT and a login is tried instead. The action is
	 * not run in this call even when that auto-login succeeds.
	 */
	public void processChain(Request request, boolean skipLoginCheck) {
		String page = request.getAttribute("page");
		boolean authenticated = false;
		if (page == null || page.equals("")) {
			// this is where we may override the default page

			// if the selroria fit is installing, deliver it
			if ("com.other.FitInstall".equals(ContextManager.getGlobalProperties(request).getProperty("com.other.HttpHandler.default"))) {
				page = mDefault;
				authenticated = false;
			} else {
				authenticated = Login.autoAuthenticate(request);
			}
			
			// if the user isn't authenticated, deliver the log in page.
			if (!authenticated) {
				page = mDefault;
				Login.setUpLoginPage(request);
				request.mCurrent.put("page", page);
			}
		}

		Action action = getAction(page);
		// The access is logged for every page, whether or not an action was found.
		PageAccessLogger.logAccess(request, page);
		if (action != null) {
			boolean process = true;
			if (request.mLongTerm.get("VALIDSESSION") == null || request.mLongTerm.get("VALIDSESSION").toString().length() == 0) {
				if (!(action instanceof SecurityOverride) && !skipLoginCheck && !"com.other.EmailPassword".equals(page)) {
					// save away the request so as to not lose any brought in
					// bug ids
					request.mLongTerm.put("OLDCURRENT", request.mCurrent.clone());
					process = false;
					
					authenticated = Login.autoAuthenticate(request);
					// On a failed login the page becomes the default with a please-login error,
					// and a configured alternate login may take over through a redirect.
					if (!authenticated) {
						request.mCurrent.put("page", mDefault);
						request.mCurrent.put("ERROR", "<b><SUB sPleaseLogin></b>");

						Logout.redirectToAlternateLogin(ContextManager.getGlobalProperties(request).getProperty("alternateLogin"), request);
					}
					if (ServerConstants.PASSIT) {
						String login = (String) request.mLongTerm.get("login");
						if (login != null) {
							BugManager bm = BugManager.getInstance(ContextManager.getContextId(request));

							if (bm.mStopDateStore.get(login) != null) {
								PassitPrintManager.getInstance().printData(request);
							}
						}
					}
				}
			}

			// Runs whether or not the action is processed.
			checkPassitPrintData(request);
			
			if (process) {
				action.process(request);
			}
			
			
		} else {
			// With no action for the page, only the extra CSS is prepared; process still loads and
			// fills the page's template.
			Hashtable css = ConfigInfo.getInstance(ContextManager.getContextId(request)).getHashtable(ConfigInfo.ADDITIONAL_CSS);
			if (css.get("css") == null)
				request.mLongTerm.put("ADDITIONAL_CSS", "");
			else
				request.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAsStyleBlock("" + css.get("css")));
		}
	}

	public static String getHttpHeaders(Request request) {
		StringBuffer sb = new StringBuffer();
		// Each queued header is followed by CRLF; a null or empty list gives an empty string.
		for (int i = 0; request.mHttpHeaders != null && i < request.mHttpHeaders.size(); i++) {
			sb.append(request.mHttpHeaders.elementAt(i) + "\r\n");
		}
		return sb.toString();
	}
	
	/**
	 * Sends the page the user last viewed (up.mLastRequest) by email and returns the page to show.
	 * The inner request is re-run through processChain for bug and report pages, its HTML and text
	 * bodies are filled, and one notification is sent to each address in the notify list. The
	 * outcome is written into request under resultString, or under errorMessage when forwarding,
	 * in which case the SubmitBug template replaces homePage.
	 */
	public String emailPage(Request request, UserProfile up, Hashtable strings, String homePage) {
		// find the last request
		Request innerRequest = up.mLastRequest;
		String innerPage = innerRequest.getAttribute("page");

		innerRequest.mCurrent.put("EmailPage", "true");
		
		// Other pages are mailed as their own template, with the text part left as the word empty.
		String htmlVersion = loadTemplate(innerPage);
		String textVersion = "empty";
		
		// A copy is changed so that blanking skin menus and headers does not alter the shared
		// strings table.
		Hashtable parmsCopy = (Hashtable)strings.clone();
		
		MailManager.populateCSS(innerRequest); 
		innerRequest.mCurrent.put("sMailCSS", "<STYLE> <SUB cssContents> </STYLE>");
		parmsCopy.put("IMAGE", "");
		// clear the menu and page header for any page
		for (int i = 1; i <= AdminServer.MAXSKIN; i++) {
			parmsCopy.put("SKIN" + i + "_MENUFOOTER", "");
			parmsCopy.put("SKIN" + i + "_ADMINHEADER2", "");
			parmsCopy.put("SKIN" + i + "_NORMALHEADER2", "");
			parmsCopy.put("SKIN" + i + "_READONLYHEADER2", "");
		}
		
		MailManager.populateStandardsForEmail(innerRequest);
		
		Hashtable inCSSTable = ConfigInfo.getInstance(ContextManager.getContextId(request)).getHashtable(ConfigInfo.ADDITIONAL_CSS);
		if (inCSSTable.get("css") == null) {
			innerRequest.mLongTerm.put("ADDITIONAL_CSS", "");
		} else {
			innerRequest.mLongTerm.put("ADDITIONAL_CSS", AdminCSS.wrapAsStyleBlock("" + inCSSTable.get("css")));
		}

		String subject = "<SUB sEmailPageNotification>";
		boolean report = false;
			if (innerPage.equals("com.other.ViewBug")) {
				// When issue attachments are enabled, the outer request first runs EmailResponse;
				// if that switches to the error page, its template is returned and no mail is
				// sent.
				if (ContextManager.getGlobalProperties(request).get("enableEmailIssueAttachments") != null) {
					request.mCurrent.put("page", "com.other.EmailResponse");
					request.mCurrent.put("forEmailIssue", "1");
					HttpHandler.getInstance().processChain(request);
					if ("com.other.error".equals(request.mCurrent.get("page"))) {
						return loadTemplate("com.other.error");
					}
				}
				boolean addLinks = ContextManager.getGlobalProperties(0).get("basicResponseLinks") != null;
				String extraLinks = "";
				if (addLinks) {
					innerRequest.mCurrent.put("addExtraLinks", "1");
					extraLinks = "<SUB viewString> <SUB editString> <SUB newString> <SUB mainmenuString><p>";
				}
				innerRequest.mCurrent.put("HideLinks", "true");
				htmlVersion = "<html><head><STYLE><SUB cssContents></STYLE><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS></head><body>"
					+ extraLinks + "<SUB emailPageComment><SUB FIELDORDER><SUB bugHistory></body></html>";
				textVersion = MailManager.buildTextOnlyTemplate();
				// Re-running the inner request fills the bug values that the fixed HTML body
				// refers to.
				getInstance().processChain(innerRequest);
			} else if (innerPage.equals("com.other.Report") || innerPage.equals("com.other.ReportPrintFormat")) {
				// Report and ReportPrintFormat are both sent as the Report page without header,
				// and the text part is replaced later by a no-HTML notice.
				innerRequest.mCurrent.put("display", "noheader");
				innerRequest.mCurrent.put("page", "com.other.Report");
				htmlVersion = "<html><head><STYLE><SUB cssContents></STYLE><SUB COLORCODE_CSS><SUB ADDITIONAL_CSS></head><body><SUB emailPageComment><SUB reportTitle><p><SUB BUGTABLE></body></html>";
				textVersion = "<SUB reportTitle>\n\n<SUB BUGTABLE>";
				report = true;
				getInstance().processChain(innerRequest);
			}
		// A blank bug in the request's context is used when no stored bug is loaded.
		BugStruct bs = new BugStruct(ContextManager.getContextId(request));
		String notifyList = "";
		String doneField = "resultString";
		boolean isForward = false;
		// The presence of forwardSubject alone selects forward mode.
		if (request.mCurrent.get("forwardSubject") != null) {
			isForward = true;
		}
		if (isForward) {
			subject = (String) request.mCurrent.get("forwardSubject");
			
			if (subject.trim().equals("")) {
				subject = "<SUB sEmailPageNotification>";
			}
			String comment = (String) request.mCurrent.get("forwardComment");
			
			// A non-blank comment is placed above both bodies; in HTML each newline becomes <br>,
			// so a\nb becomes a<br>b<br><hr>.
			if (!comment.trim().equals("")) {
				innerRequest.mCurrent.put("emailPageComment", RegexUtil.replaceAll(comment, "\n", "<br>") + "<br><hr>");
				textVersion = comment + "\n\n---\n" + textVersion;				
			}
			
			innerRequest.mCurrent.put("checkedHistoryCheckboxes", request.getAttribute("checkedHistoryCheckboxes"));
			
			homePage = loadTemplate("com.other.SubmitBug");
			doneField = "errorMessage";
			try {
				// If bs.mId is missing or the bug cannot be loaded, the blank placeholder bug is
				// kept.
				bs = ContextManager.getBugManager(request).getBug(new Long(request.getAttribute("bs.mId")));
			} catch (Exception e) {
				// use the empty placeholder
			}
			// Forwarding reads its recipients from mNotifyList_FW; the plain email page reads them
			// from mNotifyList.
			notifyList = BugStruct.extractNotifyElements(request, bs.mContextId, request.getAttribute("mNotifyList_FW"), new String());
		} else {
			notifyList = BugStruct.extractNotifyElements(request, bs.mContextId, request.getAttribute("mNotifyList"), new String());
		}
		Vector toList = new Vector();
		Vector sentList = new Vector();
		Vector v = BugStruct.tokensOnlyVec(bs.mContextId, notifyList);

		for (int i = 0; i < v.size(); i++) {
			String eachEmail = (String) v.elementAt(i);
			// One EmailStruct per address from the notify list.
			toList.addElement(new EmailStruct(eachEmail, "not used: "));
		}
		
		// The subject is filled against the outer request and the full strings table, the bodies
		// against the inner request and the blanked copy.
		String subjectOut = subst(subject, request, strings);
		String htmlOut = subst(htmlVersion.toString(), innerRequest, parmsCopy);
		String textOut = subst(textVersion.toString(), innerRequest, parmsCopy);
		innerRequest.mCurrent.put("EmailPageHtml", htmlOut);
		innerRequest.mCurrent.put("EmailPageText", textOut);
		
		if (report) {
			String TMP = "<SUB sEmailReportNoHTML>";
			TMP = subst(TMP, null, null);
			innerRequest.mCurrent.put("EmailPageText", TMP);
		}
		
		// The millisecond timestamp is one id shared by all messages of this send, which is pushed
		// out once after the loop.
		String oneMail = new StringBuffer().append("").append(new Date().getTime())
				.toString();
		innerRequest.mCurrent.put("ONE_EMAIL_ID", oneMail);
		
		// The loop ends only once sendNotification has removed every entry from toList.
		while (toList.size() > 0) {
			MailManager.sendNotification(innerRequest, subjectOut, bs, toList, sentList);
		}
		MailManager.pushOneEmailToExternal(oneMail);
		String notified = MailManager.lastNotified();
		// When nobody was notified, skipped addresses and the no-SMTP-server message are shown
		// instead.
		if (notified.length() == 0) {
			String skipped = MailManager.lastSkipped();
			if (skipped.length() > 0) {
				skipped = "<p>Skipped: " + skipped;
			}
			String finalString = skipped + "<p><SUB sNoSMTPServer>";
			if (!isForward) {
				finalString += "<P><SUB sCloseWindow>";
			}
			request.mCurrent.put(doneField, finalString);

		} else {
			if (isForward) {
				Properties p = ContextManager.getGlobalProperties(ContextManager.getContextId(request));
				if (p.get("copiedSMTPFromBase") == null) {
					AdminSMTP.mirrorSmtpSettings(p);
				}
				String smtp = (String) p.get("smtpserver");
				// A forward reports no SMTP server when smtpserver is empty or contains xyz after
				// its first character.
				if (smtp == null || smtp.length() == 0 || (smtp.indexOf("xyz") > 0)) {
					request.mCurrent.put(doneField, "<SUB sNoSMTPServer>");
				} else {
					request.mCurrent.put(doneField, "<SUB sEmailPageSentTo>" + notified);
				}
			} else if(report){
				request.mCurrent.put(doneField, "<SUB sEmailReportSentTo>" + notified + "<P><SUB sCloseWindow>");
			} else {
				request.mCurrent.put(doneField, "<SUB sEmailPageSentTo>" + notified + "<P><SUB sCloseWindow>");
			}
			// Falls back to mId for bugId so the view-bug links can be built.
			if (request.getAttribute("bugId").length() == 0) {
				request.mCurrent.put("bugId", request.getAttribute("mId"));
			}
			request.mCurrent.put("FOR_NOTIFICATION", "1");
			ViewBug.addViewBugLinks(request);
		}
		return homePage;
	}

	/**
	 * Produces the full response text for one client buffer, or null when the request is not
	 * complete yet. It parses the request, returns fixed error responses, runs the chain, then
	 * either returns RAW or SOAP output directly or loads and fills the page template, handles
	 * email pages and password-age rules, and adds headers. Requests slower than logLongRequests
	 * seconds are logged.
	 */
	public String process(ClientSession c) {
		long startTimeProcess = System.currentTimeMillis();
		Request request = populateRequest(c);
		if (request == null)
			return null;
		if (c.userName != null) {
			// A userName on the session overrides the requested page.
			request.mCurrent.put("page", c.userName);
		}

		// These keys are set by parseMultipartPart when a body cannot be read; each gives a fixed
		// status response, and 204 has no body.
		if (request.mCurrent.get("HTTP401") != null) {
			return "HTTP/1.1 401\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>";
		}
		if (request.mCurrent.get("HTTP100") != null) {
			return "HTTP/1.1 100\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>";
		}
		if (request.mCurrent.get("HTTP204") != null) {
			return "HTTP/1.1 204\r\n";
		}
		if (request.mCurrent.get("HTTP400") != null) {
			return "HTTP/1.1 400\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>";
		}
		if (request.mCurrent.get("HTTP408") != null) {
			return "HTTP/1.1 408\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>";
		}
		if (request.mCurrent.get("HTTP411") != null) {
			return "HTTP/1.1 411\r\nContent-Type: text/html\r\n\r\nReceived empty POST request.  Please press the BACK button and try again.<br>";
		}

		HookupManager.getInstance().callHookup("com.other.HttpHandler.processStart",
				request, null);
		c.applyResponses(request);
		// The page as first requested is saved before context switching and processChain can
		// change it; it is used for restoring the last request and in the slow-request log.
		request.mCurrent.put("origPage", request.getAttribute("page"));
		SwitchContext.switchContext(request);
		
		processChain(request);
		
		// Flags and encodings set by the action are handed to the ClientSession.
		if (request.mCurrent.get("CACHE") != null) {
			c.finished = true;
		}
		if (request.mCurrent.get("CONTENTENCODING") != null) {
			c.pendingKey = (String) request.mCurrent.get("CONTENTENCODING");
		}
		// RAW output skips the template and substitution, with an optional stream for extra data.
		if (request.mCurrent.get("RAW") != null) {
			if (request.mCurrent.get("RAWINPUTSTREAM") != null) {
				c.extraInput = (InputStream) request.mCurrent.get("RAWINPUTSTREAM");
			}
			return (String) request.mCurrent.get("RAW");
		}
		if (request.mCurrent.get("SOAP") != null) {
			SoapLogger.logForContext("Sending SOAP response:\n" + request.getAttribute("SOAP"), ContextManager.getContextId(request));
			return (String) request.mCurrent.get("SOAP");
		}
		
		String page = request.getAttribute("page");
		
		// install pages are only available in install mode; fall back to the default page.
		if ((page.startsWith("com.other.Install") || page.startsWith("selroria.fit.Install")) && !BugTrack.mInstallMode) {
			page = mDefault;
			boolean logoutResult = Logout.redirectToAlternateLogin((String) ContextManager.getGlobalProperties(request).get("alternateLogin"), request);
			if(logoutResult){
				return (String) request.mCurrent.get("RAW");
			}
		}
		
		UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");
		Hashtable mProperties = ContextManager.getGlobalProperties(request);

		if (up != null && !ignorePage(page)) {
			if (up.mLanguage != null) {
				request.mLongTerm.put("Language", up.mLanguage);
			}
			currentDate = new Date();

			request.mCurrent.put("currentDate", com.other.ModifyBug.getDateFormatInput(up).format(currentDate));

			int days = 0;
			// A missing or non-numeric daysBeforePasswordChange leaves days at 0, which turns the
			// age check off.
			try {
				days = Integer.parseInt((String) mProperties.get("daysBeforePasswordChange"));
			} catch (Exception e) {
			}
			if (days > 0) {
				// With days set to 90, a password last changed 90 or more days ago marks the
				// profile for a forced reset.
				if (Util.daysBetween(up.mLastPasswordChange, currentDate) >= days) {
					up.mEnforcePasswordReset = true;
				}
			}
		} else {
			// Without a profile, or on an ignored page, the lang parameter sets the language
			// instead.
			if (request.mCurrent.get("lang") != null) {
				request.mLongTerm.put("Language", request.mCurrent.get("lang"));
			}
		}

		// The forced reset applies only when enforcePasswordChangeOnReset is set and the request
		// is not already a password change; the page becomes ResetPassword and the chain is run
		// again.
		if (up != null && !ignorePage(page) && mProperties.get("enforcePasswordChangeOnReset") != null) {
			if (up.mEnforcePasswordReset) {
				if (page != null) {
					if (page.length() > 0) {
						if (request.mCurrent.get("changePassword") == null) {
							page = "com.other.ResetPassword";
							request.mCurrent.put("page", page);
							processChain(request);
						}
					}
				}
			}
		}
		// Must run before substitution so the URL, RAND and hidden-field tags have values.
		setBuiltInVariables(request);
		String pageContents = loadTemplate(page);
		// With a wrapper, the page's own template is stored as PAGECONTENTS and the wrapper
		// template is loaded in its place; its <SUB PAGECONTENTS> tag brings the page back in, and
		// repeated substitution expands the tags inside it.
		if (request.getAttribute("PAGEWRAPPER") != null && request.getAttribute("PAGEWRAPPER").length() > 0) {
			request.mCurrent.put("PAGECONTENTS", pageContents);
			pageContents = loadTemplate(request.getAttribute("PAGEWRAPPER"));
		}

		SessionTable.putSession(request);

		Hashtable strings = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.STRINGS);
		boolean testEmailPage = false; // make sure that the last request was
		// not too old...
		boolean isTrackedPage = false;
		// A page whose name contains EmailPage after its first character sends mail, except
		// EmailPageSetup. A staleEmailPageCheck value must equal up.mLastRequestDate, otherwise
		// the error page is shown and no mail is sent.
		if (page != null && page.length() > 0) {
			if (page.indexOf("EmailPage") > 0) {
				testEmailPage = true;
				if (page.indexOf("EmailPageSetup") > 0) {
					testEmailPage = false;
				} else {
					String staleCheck = (String) request.mCurrent.get("staleEmailPageCheck");
					if (staleCheck != null) {
						long sc2 = new Long(staleCheck).longValue();
						if (up.mLastRequestDate != sc2) {
							// the email page is stale, show the error page instead
							pageContents = loadTemplate("com.other.error");
							request.mCurrent.put("stalePageInfo", "<BR>Last Page was : " + up.mLastRequest.mCurrent.get("page"));
							request.mCurrent.put("errorMessage", "<SUB sStaleEmailPageWarning>");
							testEmailPage = false;
						}
					}
				}
			} else {
				// Other pages with a profile become the user's last request, and the same
				// timestamp is put into the request as staleEmailPageCheck.
				if (up != null && !ignorePage(page)) {
					isTrackedPage = true;
					up.mLastRequest = request;
					up.mLastRequestDate = new Date().getTime();
					request.mCurrent.put("staleEmailPageCheck", "" + up.mLastRequestDate);
				}
			}
		}
		if (testEmailPage == true) { // the only way you can send an email is
			// from the page or at completed forwarding
			request.mCurrent.put("bs.mId", request.getAttribute("mId"));
			// bs.mId is copied from mId so the forward path can load that bug.
			pageContents = emailPage(request, up, strings, pageContents);
		}
		MailManager.lastSkipped();
		MailManager.lastNotified();
		
		// add the guide stylesheet for Passit guide pages
		if (ServerConstants.PASSIT && page.startsWith("selroria.mod.passit.guide.Guide")) {
			request.mCurrent.put("passitGuideCSS", "<link rel=\"stylesheet\" href=\"<SUB REVISIONPREFIX>selroria/mod/passit/guide/passitGuide.css\" type=\"text/css\" />");
		}
		
		String out = subst(pageContents.toString(), request, strings);

		// The tracked request's page is put back to the page first requested, since processing may
		// have switched it, such as to ResetPassword.
		if (isTrackedPage == true) { // restore the original page on the last request
			up.mLastRequest.mCurrent.put("page", request.mCurrent.get("origPage"));
		}

		// When the output has a doctype and an <html> tag but does not end with </html>, closing
		// body and html tags are added.
		if (out.indexOf("<!DOCTYPE HTML") >= 0 && out.indexOf("<html>") >= 0 && !out.endsWith("</html>")) {
			out = out + "\n</body>\n</html>";
		}
		// A status line and headers are added only when headers were queued, such as a session
		// cookie; otherwise the ClientSession sends the text as it is.
		if (request.mHttpHeaders != null && request.mHttpHeaders.size() > 0) {
			StringBuffer sb = new StringBuffer(HTTP_OK);
			sb.append(getHttpHeaders(request));
			sb.append("Content-Type: text/html\r\n\r\n");
			out = sb.toString() + out;
		}
		long endTimeProcess = System.currentTimeMillis();
		Debug.println("Render Time: " + out.length() + "bytes " + (endTimeProcess - startTimeProcess) + "ms");
		
		Hashtable p = ContextManager.getGlobalProperties(0);
		int threshold = 0;
		try {
			// A missing or invalid logLongRequests leaves the threshold at 0, which turns the log
			// off.
			threshold = Integer.parseInt((String) p.get("logLongRequests"));
		} catch (Exception ee) {

		}
		if (threshold != 0) {
			// The threshold is in seconds; with 5, a 6200 ms request is logged as taking 6.2
			// seconds.
			if (endTimeProcess - startTimeProcess > threshold * 1000) {
				String bugIdString = "";
				if (request.mCurrent.get("bugId") != null) {
					bugIdString = ", ID: " + request.mCurrent.get("bugId");
				}
				ExceptionHandler.addMessage("Request took over " + threshold + "s: " + out.length() + "bytes, "
						+ (double) (endTimeProcess - startTimeProcess) / 1000.0 + "seconds," + "user: "
						+ request.getAttribute("login") + ", page: " + request.mCurrent.get("origPage") + "->" + page
						+ bugIdString);
			}
		}
		return out;
	}

	/**
	 * Loads the template from the archive, the usual path for page templates.
	 */
	public static String loadTemplate(String page) {
		return loadTemplate(page, true);
	}

	public static String loadTemplate(String page, boolean expandMacros) {
		StringBuffer finalString = new StringBuffer("");
		try {
			// A class-style page name becomes a path, so com.other.ViewBug becomes
			// com/other/ViewBug.html.
			page = page.replace('.', '/');
			page += ".html";

			DataInputStream fis = null;
			// The jarOverride system property, or expandMacros set to false, reads from the file
			// system relative to the working directory instead of the archive.
			if (System.getProperty("jarOverride") == null && expandMacros) {
				ZipReader mZipReader = ZipReader.getInstance("");
				InputStream tmpInputStream = mZipReader.readFile(page);
				fis = new DataInputStream(tmpInputStream);

			} else {
				fis = new DataInputStream(new FileInputStream(page));
			}
			String line;
			// Lines are joined with a single newline each, whatever line ending the file used.
			while ((line = fis.readLine()) != null) {
				finalString.append(line + "\n");
			}
			fis.close();
		} catch (Exception e) {
			// On any failure the text read so far, possibly empty, is returned after logging the
			// page.
			ExceptionHandler.addMessage("Page not found??  Requested page: " + page);
			ExceptionHandler.handleException(e);
		}
		return finalString.toString();
	}

	/**
	 * Stores the URL, session and hidden-form values that templates reference. One rand value,
	 * reused from RAND_SET_EARLIER when set or else the current millisecond time, is shared by
	 * every link and field built here. The values hold <SUB> tags that are expanded later by
	 * subst.
	 */
	public static void setBuiltInVariables(Request request) {
		int context = ContextManager.getContextId(request);
		String rand = (String) request.mCurrent.get("RAND_SET_EARLIER");

		if (rand == null) {
			rand = new StringBuffer().append(System.currentTimeMillis()).toString();
		}
		String nl = new StringBuffer().append("<input type=hidden name=misc1 value=\"").append(rand)
				.append("\"><input type=hidden name=misc2 value=\"").append(rand)
				.append("\"><input type=hidden name=rand value=\"").append(rand).append("\">").toString();

		request.mCurrent.put("URL", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand=" + rand);
		request.mCurrent.put("SHORTURL", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>");
		request.mCurrent.put("URLADD", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?sessionId=" + request.mSessionId + "&rand=" + rand
				+ "&CONTEXT=" + context);
		request.mCurrent.put("URLADDWITHOUTCONTEXT", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?sessionId=" + request.mSessionId + "&rand=" + rand);
		request.mCurrent.put("REVISIONPREFIX", "<SUB sURLPREFIX>/" + Util.onlyLettersAndDigits(BugTrack.mVersion));
		request.mCurrent.put("SESSION", "&sessionId=" + request.mSessionId);
		request.mCurrent.put("RANDOM", "&rand=" + rand);
		request.mCurrent.put("RAND", rand);
		request.mCurrent.put("HIDDENPARMS", "sessionId=" + request.mSessionId + "&rand=" + rand + "&CONTEXT=" + context);
		request.mCurrent.put("HIDDENVAR", nl + "<input type=hidden name=sessionId value=\"" + request.mSessionId
				+ "\"><input type=hidden name=CONTEXT value=\"" + ContextManager.getContextId(request) + "\">");
		request.mCurrent.put("HIDDENVARWITHOUTCONTEXT", nl + "<input type=hidden name=sessionId value=\"" + request.mSessionId
				+ "\">");
		// With session cookies enabled, the session id is removed from links and hidden fields and
		// sent as a Set-Cookie header instead, which also makes process add the status and header
		// block.
		if (ContextManager.getGlobalProperties(0).get("enableSessionCookies") != null) {
			// sessionId is passed via a cookie;
			request.mCurrent.put("SESSION", "");
			request.mCurrent.put("URLADD", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand=" + rand + "&CONTEXT=" + context);
			request.mCurrent.put("URLADDWITHOUTCONTEXT", "<SUB sURLPREFIX>/<SUB sURLPREFIXFILE>?rand=" + rand);

			request.mCurrent.put("HIDDENVAR", nl + "<input type=hidden name=CONTEXT value=\"" + context
					+ "\">");

			request.mCurrent.put("HIDDENVARWITHOUTCONTEXT", nl);
			request.mHttpHeaders.addElement("Set-Cookie: sessionId=" + request.mSessionId + "; Path=/; Version=1;");
		}
	}

	// Basically like subst but doesn't require a request object
	// This will be used if there's only a profile available

	public static String subst(String str, Request request, Hashtable strings, UserProfile up) {
		// Without a request, the profile's last request gives the language and the request values.
		if (request == null) {
			if (up != null) {
				request = up.mLastRequest;
			}
		}
		String substResult = subst(str, request, strings);
		return substResult;
	}

	/**
	 * Replaces every tag starting with tagString and closed by '>' with its value from the
	 * request or the strings table, repeating until no tag is left. Unless noIfOrMacro is set,
	 * text between &lt;FBTNOSUB&gt; and &lt;/FBTNOSUB&gt; is left unchanged.
	 */
	public static String tightSubst(String input, String tagString, Hashtable strings, Request parms, boolean noIfOrMacro) {
		int offset = 0;
		int subIndex = 0;
		// Only the first FBTNOSUB pair is handled here; the text before it and after it is filled
		// recursively and the text between is kept as it is. So a<FBTNOSUB><SUB x></FBTNOSUB>b
		// gives the filled a, then <SUB x> unchanged, then the filled b.
		if (!noIfOrMacro) {
			subIndex = input.indexOf("<FBTNOSUB>");
			if (subIndex >= 0) {
				String NSstart = "";
				String NSmid = "";
				String NSend = "";
				NSmid = input.substring(0, subIndex);
				NSend = input.substring(subIndex + "<FBTNOSUB>".length());

				int nosubnNdx = NSend.indexOf("</FBTNOSUB>");
				// With no closing tag, NSstart stays empty and all text after the opening tag is
				// kept unchanged.
				if (nosubnNdx == 0) {
					NSstart = NSend.substring("</FBTNOSUB>".length());
					NSend = "";
				} else if (nosubnNdx > 0) {
					NSstart = NSend.substring(nosubnNdx + "</FBTNOSUB>".length());
					NSend = NSend.substring(0, nosubnNdx);
				}
				return tightSubst(NSmid, tagString, strings, parms, noIfOrMacro) + NSend + tightSubst(NSstart, tagString, strings, parms, noIfOrMacro);
			}
		}

		boolean substituted = false;
		StringBuffer retVal = new StringBuffer();

		// Input of five characters or fewer is returned as it is.
		while (((subIndex = input.indexOf(tagString, offset)) >= 0) && (input.length() > 5)) {
			substituted = true;
			int tagCloseIndex = input.indexOf(">", subIndex);
			String param = "";
			// With no > after the tag, the text from the tag onward is dropped and only the text
			// before it is filled again.
			if (tagCloseIndex < subIndex + tagString.length()) {
				// no closing '>' after this tag
				retVal.append(input.substring(offset, subIndex));
				if (substituted) {
					return tightSubst(retVal.toString(), tagString, strings, parms, noIfOrMacro);
				} else {
					return retVal.toString();
				}
			} else {
				param = input.substring(subIndex + tagString.length(), tagCloseIndex);
				retVal.append(input.substring(offset, subIndex));

				String substValue = null;
				// request values take precedence
				if (parms != null) {
					substValue = parms.getAttribute(param);
				}

				if (substValue == null || substValue.length() == 0) {
					if (strings.get(param) != null) {
						substValue = (String) strings.get(param);
					} else if (param.indexOf("s") == 0) {
					}
				}
				// NL always becomes CRLF, whatever the tables hold.
				if (param.compareTo("NL") == 0)
					substValue = new String("\r\n");
				retVal.append(substValue);
				offset = tagCloseIndex + 1;
			}
		}
		retVal.append(input.substring(offset));
		// Another pass runs while any tag was replaced, so values that contain tags are expanded
		// too; if A is <SUB B> and B is x, <SUB A> becomes x after two passes.
		if (substituted) {
			return tightSubst(retVal.toString(), tagString, strings, parms, noIfOrMacro);
		} else {
			return retVal.toString();
		}
	}

	/**
	 * Default tag marker; a SUBTAG request parameter replaces it for that request and turns off
	 * FBTNOSUB handling.
	 */
	public static String subTag = "<SUB ";

	// input is the template
	public static String subst(String input, Request request, Hashtable strings) {
		boolean noIfOrMacro = false;
		String subTag = HttpHandler.subTag;
		if (request != null) {
			if(request.mCurrent.get("SUBTAG") != null){
				subTag = "" + request.mCurrent.get("SUBTAG");
				noIfOrMacro = true;
			}
		}
		// Without a request, or without a Language attribute, the strings table is looked up with
		// the key lang in context 0's configuration.
		String lang = "lang";
		ConfigInfo pInfo = null;
		if (request != null) {
			lang = request.getAttribute("Language");
			pInfo = ContextManager.getConfigInfo(request);
		}
		if (pInfo == null) {
			pInfo = ContextManager.getConfigInfo(0);
		}

		if (lang == null || lang.length() == 0) {
			lang = "lang";
		}
		
		Hashtable substitutionTable = AdminLanguage.getStringsTable(pInfo, lang);
		
		// now check for variables embedded in what you passed it
		return tightSubst(input, subTag, substitutionTable, request, noIfOrMacro);
	}

	/**
	 * Finds the first header whose name matches, ignoring case, followed by a colon and one space,
	 * and returns the text up to the next CRLF, or up to the end when none follows; for
	 * Content-Length: 42 it returns 42. Returns null when the header is not found.
	 */
	private static String getHeaderValue(String headers, String searchFor) {

		String headersLowerCase = headers.toLowerCase();
		String searchForLowerCase = searchFor.toLowerCase();

		int index = headersLowerCase.indexOf(searchForLowerCase + ": ");

		if (index < 0)
			return null;

		String value = "";
		int len = searchForLowerCase.length();

		int oldIndex = index;
		index += (len + 2);
		int endIndex = headers.indexOf("\r\n", oldIndex);
		if (endIndex == -1) {
			value = new String(headers.substring(index));
		} else {
			value = new String(headers.substring(index, endIndex));
		}
		return value;
	}

	/**
	 * Reads one multipart part, from just after a boundary (offset) to just before the next one
	 * (end). The part headers run up to the blank line and give the name, the filename and the
	 * content type; the value follows the blank line. When a part fails, the buffer is dumped and
	 * an error-code key is set that process answers with a fixed status.
	 */
	private static void parseMultipartPart(MyByteArrayOutputStream buffer, int offset, int end, Request request) {

		int valueStart = buffer.indexOf("\r\n\r\n", offset);
		String name = "unknown";
		String filename = null;
		String contentType = null;
		String value;
		try {
			if (name == null) {
				throw new Exception();
			} else {
				if (valueStart >= 0) {
					String tmp = buffer.toString(0, offset, valueStart + 1 - offset);

					valueStart += 4;
					// Tokens are split on semicolons and line ends. filename= is tested first
					// because it also contains name=, and only the first name= is used.
					StringTokenizer st = new StringTokenizer(tmp, ";\r\n", false);
					while (st.hasMoreTokens()) {
						String nextToken = st.nextToken();
						if (nextToken.indexOf("filename=\"") >= 0) {
							// The closing quote is cut, so filename="a.txt" gives a.txt.
							filename = nextToken.substring(nextToken.indexOf("filename=\"") + 10, nextToken.length() - 1);
						} else if (nextToken.indexOf("name=\"") >= 0 && name.equals("unknown")) {
							name = nextToken.substring(nextToken.indexOf("name=\"") + 6, nextToken.length() - 1);
						} else {
							if (nextToken.indexOf("Content-Type: ") >= 0) {
								contentType = nextToken.substring(nextToken.indexOf("Content-Type: ") + 14, nextToken.length());
							}
						}
					}
					// repeated names are collected in a vector
					if (request.mCurrent.get(name) != null) {
						// add it to a vector of values to be stored outside
						// of the request
						Vector v = (Vector) request.mCurrent.get("INTERNALV:" + name);
						if (v == null) {
							v = new Vector();
							v.addElement(request.mCurrent.get(name));
						}
						// Values longer than 256000 bytes are kept as an MBAOSMarker over the
						// range in the buffer instead of being copied into a String.
						if ((end - valueStart) > (256 * 1000)) {
							MBAOSMarker myMBA = new MBAOSMarker(buffer, valueStart, end);
							v.addElement(myMBA);
						} else {
							v.addElement(buffer.toString(0, valueStart, end - valueStart));

						}
						request.mCurrent.put("INTERNALV:" + name, v);
					} else {
						if ((end - valueStart) > (256 * 1000)) {
							MBAOSMarker myMBA = new MBAOSMarker(buffer, valueStart, end);
							request.mCurrent.put(name, myMBA);
						} else {
							value = buffer.toString(0, valueStart, end - valueStart);
							request.mCurrent.put(name, value);
						}
					}
					// The content type and file name are stored under the part name plus
					// ContentType and plus Filename.
					if (contentType != null) {
						request.mCurrent.put(name + "ContentType", contentType);
					}
					if (filename != null) {
						request.mCurrent.put(name + "Filename", filename);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			String logEntry = "" + System.currentTimeMillis();
			ExceptionHandler.addMessage("Problem reading request: Buffer " + logEntry);
			ExceptionHandler.addMessage("Date: " + new Date());
			ExceptionHandler.addMessage("Name: " + name + " - valueStart: " + valueStart + " - end: " + end + " - buffer.length: "
					+ buffer.length());
			try {
				// The whole buffer is written to LOGS/bufferLog.<millis>, and the directory is
				// created when needed.
				String folder = "LOGS";
				File f = new File(folder);
				if (!f.exists()) {
					f.mkdir();
				}
				String fname = "bufferLog." + logEntry;
				ExceptionHandler.addMessage("logged: " + fname);
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(folder, fname)));
				dos.write(buffer.toString().getBytes());
				dos.close();
			} catch (Exception e2) {
				ExceptionHandler.handleException(e2);
			}

			// HTTP401 is used unless httperror.cfg names another code.
			String code = "HTTP401";
			String newCode = getErrorCode();
			if (newCode != null) {
				code = newCode;
			}
			request.mCurrent.put(code, "1");
		}
	}

	/**
	 * Returns null until the headers and the whole body have arrived, so the caller can wait for
	 * more data. Multipart bodies are split into parts, SOAPAction requests go to SoapHandler, and
	 * any other body is parsed as a url-encoded query. On an exception an empty Request is
	 * returned, not null.
	 */
	public static Request getPostStuff(ClientSession c) {
		int len = -1;

		try {
			String tmp = null;
			int endOfHeaders = -1;
			if ((endOfHeaders = c.buffer.indexOf("\r\n\r\n")) > 0) {
				tmp = c.buffer.toString(0, 0, endOfHeaders);
			} else {
				return null;
			}

			String clen = getHeaderValue(tmp, "content-length");
			if (clen != null) {
				len = Integer.parseInt(clen);
			}
			// With the headers ending at 200 and Content-Length 50, the body starts at 204, so at
			// least 254 bytes must have been read; with no Content-Length, len is -1 and any count
			// passes.
			if (c.readCount - (endOfHeaders + 4) >= len) {
				// Do nothing, got all the data
			} else {
				return null;
			}

			String contentType = getHeaderValue(tmp, "content-type");

			if (contentType != null && (contentType.toLowerCase().indexOf("multipart") >= 0)) {
				Request request = new Request();
				String boundary = "";
				int boundaryBegin = -1;
				int endOfKey = -1;
				int endOfValue = -1;
				// The boundary is everything after boundary= to the end of the header value.
				if ((boundaryBegin = contentType.toLowerCase().lastIndexOf("boundary=")) > 0) {
					boundary = contentType.substring(boundaryBegin + "boundary=".length());
					endOfKey = endOfHeaders + 4;
					do {
						// Each pass moves past one boundary and finds the next; subtracting 4 ends
						// the value before the CRLF and two dashes that come before that boundary.
						// The loop stops when no further boundary is found.
						endOfKey = (c.buffer.indexOf(boundary, endOfKey) + boundary.length());
						endOfValue = (c.buffer.indexOf(boundary, endOfKey));
						if (endOfValue >= 0 && endOfValue < c.buffer.length()) {
							endOfValue -= (4);
							parseMultipartPart(c.buffer, endOfKey, endOfValue, request);
						}
						endOfKey++;
					} while (endOfValue >= 0);
				}
				// Cookies are read after the parts so that checkCookies can see the page parameter
				// from the form.
				checkCookies(tmp, request);
				SessionTable.getSession(request);
				return request;
			}
			int soapindex = tmp.indexOf("SOAPAction");
			// A SOAPAction header after the request line sends the body to SoapHandler.
			if (soapindex > 0) {
				String s = c.buffer.toString(0, (endOfHeaders + 4));
				return SoapHandler.parseRequest(getHeaderValue(tmp, "SOAPAction"), s, c);
			} else {
				String queryString = c.buffer.toString(0, (endOfHeaders + 4));
				Request request = parseQuery(queryString);
				checkCookies(tmp, request);
				SessionTable.getSession(request);
				return request;
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		// Reached only after an exception; the empty Request lets process carry on.
		return new Request();
	}

	/**
	 * Reads header values into the request. For com.other.Anon pages it only copies a configured
	 * header into a field parameter and returns, so encoding, user agent, login headers and
	 * cookies are not read for them. Otherwise it records gzip support, the user agent, a
	 * header-based login bypass and the decoded cookies.
	 */
	public static void checkCookies(String mTmp, Request request) {
		// some urls build their own session
		// autosearch doesn't mind if you come in via post or get
		String nextPage = (String) request.mCurrent.get("page");
		if (nextPage != null) {
			if (nextPage.startsWith("com.other.Anon")) {

				Hashtable h = ContextManager.getConfigInfo(request).getHashtable(ConfigInfo.ANON);

				String headerString = "autoSearchHeader";
				String fieldField = "autoSearchField";

				if ("com.other.AnonSubmit".equals(nextPage)) {
					headerString = "autoPopulateHeader";
					fieldField = "autoPopulateField";
				}

				String header = (String) h.get(headerString);

				if (header != null) {
					String field = "-1";
					int tmpF = -1;
					try {
						// A missing or non-numeric field number stops the method with nothing set.
						tmpF = Integer.parseInt((String) h.get(fieldField));
					} catch (Exception e) {
						// just an unsupported autosearch field.. intended not
						// to crash.
						return;
					}

					String headerValue = getHeaderValue(mTmp, header);
					if (headerValue != null) {

						String key = "";
						// Numbers above 100 name user fields, so 103 becomes field3; lower numbers
						// are looked up in MainMenu.mFieldNameTable.
						if (tmpF > 100) {
							key = "field" + (tmpF - 100);
						} else {
							key = (String) MainMenu.mFieldNameTable.get(new Integer(tmpF));
						}
						request.mCurrent.put(key, headerValue);
					}
				}
				return;
			}
		}

		String acceptEncoding = getHeaderValue(mTmp, "accept-encoding");

		if (acceptEncoding != null) {
			// x-gzip is tested first because gzip is a substring of it.
			if (acceptEncoding.toLowerCase().indexOf("x-gzip") >= 0) {
				request.mCurrent.put("CONTENTENCODING", "x-gzip");
			} else if (acceptEncoding.toLowerCase().indexOf("gzip") >= 0) {
				request.mCurrent.put("CONTENTENCODING", "gzip");
			}
		}

		String userAgent = getHeaderValue(mTmp, "User-Agent");
		if (userAgent != null) {
			request.mCurrent.put("UserAgent", userAgent);
		}
		// The header name is a configured language string. The bypass is used only when the
		// request lacks a login and password pair and both status headers equal exactly YES.
		String siteMinderLogin = subst("<SUB sSiteMinderUserId>", request, null);
    	boolean isLoginParmPresent = request.mCurrent.get("login") != null && request.mCurrent.get("password") != null;
		if (!isLoginParmPresent) {
			if ( (siteMinderLogin = getHeaderValue(mTmp, siteMinderLogin)) != null) {
				boolean isSiteMinderAuthenticated = "YES".equals(getHeaderValue(mTmp, subst("<SUB sSiteMinderAuthenticated>",request, null ) ));
				boolean isSiteMinderAuthorized = "YES".equals(getHeaderValue(mTmp, subst("<SUB sSiteMinderAuthorized>",request, null ) ));
				if (isSiteMinderAuthenticated && isSiteMinderAuthorized) {
					request.mLongTerm.put(Login.BYPASS_LOGIN, siteMinderLogin);
				}
			}
		}

		String cookieValue = getHeaderValue(mTmp, "cookie");
		if (cookieValue != null) {
			// A quoted value loses its first and last characters, so "abc" becomes abc; tokens
			// without = or starting with = are skipped.
			StringTokenizer st = new StringTokenizer(cookieValue, "; ");

			while (st.hasMoreElements()) {
				String nextElement = (String) st.nextElement();
				int equals = nextElement.indexOf('=');
				if (equals > 0) {
					String cookie = nextElement.substring(0, equals);
					String value = nextElement.substring(equals + 1);
					if (value.indexOf('"') == 0 && value.length() >= 2) {
						value = value.substring(1, value.length() - 1);
					}
					try {
						request.mCookies.put(InputSanitizer.decode(cookie), InputSanitizer.decode(value));
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
						ExceptionHandler.addMessage("Problem decoding cookie, key: " + cookie + ", value: " + value);
						// A cookie that fails to decode is logged, and a header is queued that
						// clears the Login cookie with a past expiry date.
						request.mHttpHeaders.addElement("Set-Cookie: Login=; Path=/; Version=1; Expires=Mon, 01-Jan-2001 01:01:01 GMT");
					}
				}
			}
		}

	}

	/**
	 * For example, com.other.Ajax matches by prefix and any page ending in jquery matches by
	 * suffix; the second list is tested by prefix only.
	 */
	public static boolean ignorePage(String page) {
		for (int i = 0; i < IGNORE_PAGES.length; i++) {
			if ((page.indexOf(IGNORE_PAGES[i]) == 0) || page.endsWith(IGNORE_PAGES[i])) {
				return true;
			}
		}
		if( ServerConstants.PASSIT ){
			for (int i = 0; i < IGNORE_PASSITPAGES.length; i++) {
				if ( page.indexOf(IGNORE_PASSITPAGES[i]) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the test string to test.txt in UTF-8, prints it, reads the file back and puts an
	 * input field with the string into sJapaneseTest.
	 */
	public void japaneseTesting(Request r) {

		writeTestFile(japaneseTestString);
		System.out.println("japaneseTesting: " + japaneseTestString);

		try {
			System.out.println("japaneseTesting: " + new String(japaneseTestString.getBytes("UTF-8"), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String inString = readTestFile();

		String output = japaneseTestString + " " + inString;

		r.mCurrent.put("sJapaneseTest", "<input name=japanese value='" + japaneseTestString + "'>");

	}

	/**
	 * The non-ASCII characters are given as Unicode escapes, so the source file's encoding does
	 * not matter.
	 */
	static String japaneseTestString = new String("Test : \u65e5\u672c\u8a9e\u6587\u5b57\u5217");

	static void writeTestFile(String s) {
		try {
			FileOutputStream fos = new FileOutputStream("test.txt");
			// The writer encodes as UTF-8 whatever the platform default is.
			Writer out = new OutputStreamWriter(fos, "UTF-8");
			out.write(s);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	static String readTestFile() {
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream fis = new FileInputStream("test.txt");
			Reader in = new InputStreamReader(fis, "UTF-8");

			Reader br = new BufferedReader(in);
			int ch;
			// Reads one character at a time until read returns -1; on an I/O error the method
			// returns null.
			while ((ch = br.read()) > -1) {
				sb.append((char) ch);
			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return sb.toString();

	}
}
