/*
 * Builds an RSS 2.0 XML feed of bugs, optionally logging in first with the rssuser and rsspassword
 * attributes. process either authenticates or falls back to anonymous access, and anonymous access
 * is refused unless the anonymous ENABLEBUGQUERY setting exists. It then builds the set definition
 * through prepareSetDefinition, restricts it with a security filter and fetches the bug list. One
 * item is written per bug, up to a configured maximum. The finished response, including the HTTP
 * status line and headers, is stored under "RAW" in request.mCurrent rather than returned.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class Rss implements Action, SecurityOverride
{
	static public final String AUTHENTICATE_KEY = "RSS_AUTHENTICATE";

	/**
	 * Starts from the request's set definition, stores it in mLongTerm as "SetDefinition" and then
	 * picks its filter. A saved filter whose id is in the "fs" attribute is used when the bug
	 * manager finds it. Otherwise the filter is built from request parameters, which is also what
	 * happens after a non-numeric "fs" is passed to the exception handler.
	 */
	static public SetDefinition prepareSetDefinition( Request request
													, BugManager bm
													)
	{
		SetDefinition sd = MainMenu.getSetDefinition(request);
		sd.mBugComparer = new BugComparer(bm.mContextId);
		sd.mFilterStruct = new FilterStruct(bm.mContextId);
        request.mLongTerm.put("SetDefinition", sd);
		boolean filterApplied = false;
        if( request.getAttribute("fs").length() > 0 ) {
			try {
				FilterStruct fs = bm.getFilter( Long.parseLong(((String)request.mCurrent.get("fs"))) );
				if( fs != null ) {
					sd.mFilterStruct = fs;
					filterApplied = true;
				}
			} catch( Exception e ) {
				ExceptionHandler.handleException(e);
			}
        }

		if( !filterApplied ) {
			sd.mFilterStruct = FilterStruct.populateFilterStruct(request);
		}

		return sd;
	}

    public void process(Request request)
    {
		// AUTHENTICATE_KEY is set in mCurrent while the login below runs; while it is
		// present this method does nothing.
		if( request.mCurrent.get(AUTHENTICATE_KEY) != null ) {
			return;
		}

		boolean isAnon = false;
		String userName = request.getAttribute("rssuser");
		String password = request.getAttribute("rsspassword");
		UserProfile userProfile = null;
		
		BugManager bm = ContextManager.getBugManager(ContextManager.getContextId(request));
		// An empty user name means anonymous access, and a failed login also becomes anonymous
		// access rather than an error.
		if( userName.length() == 0 ) {
			isAnon = true;
		} else {
			// The marker is set before Login.login and removed after it, so any nested call to
			// process during the login returns at once.
			request.mCurrent.put(AUTHENTICATE_KEY, "1");

			if( Login.login(userName, password, request) ) {
				SessionTable.getSession(request);

				HttpHandler.setBuiltInVariables(request);
			} else {
				isAnon = true;
			}

			request.mCurrent.remove(AUTHENTICATE_KEY);
		}

        ConfigInfo configInfo = ContextManager.getConfigInfo(request);
        Hashtable strings = configInfo.getHashtable(ConfigInfo.STRINGS);

		Hashtable anonVars = configInfo.getHashtable(ConfigInfo.ANON);
		// Anonymous callers get the error page unless anonymous bug queries are enabled in the
		// anonymous config table.
		if( isAnon && anonVars.get("ENABLEBUGQUERY") == null ) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		StringBuffer buf = new StringBuffer("");

      // The status line and Content-Type header start the buffer because the whole buffer is
      // emitted as the raw response.
      String okHead = HttpHandler.HTTP_OK;
      buf.append(okHead + "Content-Type: text/xml\r\n\r\n");
      String systemCharset = MyByteArrayOutputStream.getSystemCharset();

      if (systemCharset != null && systemCharset.length() > 0) {
          buf.append("<?xml version=\"1.0\" encoding=\"");
          buf.append(systemCharset);
          buf.append("\"?>\n");
      } else {
          buf.append("<?xml version=\"1.0\"?>\n");
      }
      buf.append("<rss version=\"2.0\">");
      buf.append("<channel>" + ("<title>" + ServerConstants.PRODNAME + "</title>"));
      buf.append("<link>http://www.productsite.example/</link><description>");
      buf.append("</description>");

		SetDefinition sd = prepareSetDefinition(request, bm);

		// Anonymous readers get the project filter from the anonymous config, and the vector is
		// left unchanged when that filter is null. Logged-in users get their session's SECFILTER
		// vector.
		if( isAnon ) {
			FilterStruct fs = AnonQuery.buildProjectFilter(configInfo);
			if( fs != null ) {
				sd.mSecFilterVector = new Vector();
				sd.mSecFilterVector.addElement(fs);
			}
		} else {
			sd.mSecFilterVector = (Vector)request.mLongTerm.get("SECFILTER");
		}

		Vector bugs = ContextManager.getBugManager(request).getBugList(sd, request);

		String host = MailManager.getHostUrl();

		// Defaults to 15 items, and an unparsable or negative sRssMax also gives 15, so "-3" gives
		// 15. A value of 0 gives an empty channel.
		int maxSize = 15;
		try {
			maxSize = Integer.parseInt(HttpHandler.subst("<SUB sRssMax>", request, null));
			if( maxSize < 0 ) {
				maxSize = 15;
			}
		} catch( Exception e ) {
		}

		if( isAnon ) {
			MailManager.populateStandardsForEmail(request);
		}

		String page = HttpHandler.subst("<SUB sRssPage>", request, null);
		String hiddenParams = HttpHandler.subst("<SUB HIDDENPARMS>", request, null);
        // Each item is wrapped in its own try, so a bug that fails to load or render is handed to
        // the exception handler and skipped without ending the feed.
        for(int i=0;i < bugs.size() && i < maxSize;i++) {

			try {
				BugStruct tempBs = (BugStruct) bugs.elementAt(i);
				BugStruct bs = QuickSearch.getFullBug(tempBs);
				buf.append("<item><title>");

				// Bug fields are copied into mCurrent under the "bs." prefix so the sRssSubject
				// and sRssBody templates can refer to them.
				HttpHandler.populateObject(request.mCurrent, "bs.", bs, userProfile);
				request.mCurrent.put("bs.mLastDescription", bs.lastDescription(userProfile));
				request.mCurrent.put("bs.mFirstDescription", bs.firstDescription(userProfile));

				String subject = HttpHandler.subst("<SUB sRssSubject>", request, strings);
				String description = HttpHandler.subst("<SUB sRssBody>", request, strings);

				buf.append(Export.escapeXml(subject));
				buf.append("</title><link>");

				// Anonymous readers link to the anonymous bug view, while others link to the page
				// named by sRssPage with the hidden parameters prepended.
				if( isAnon ) {
					buf.append(Export.escapeXml(host + "/?page=com.other.AnonViewBug&bugId="+bs.mId));
				} else {
					buf.append(Export.escapeXml(host + "/?"+hiddenParams+"&page=com.other."+page+"&bugId="+bs.mId));
				}
				buf.append("</link>");
				buf.append("<description>");
				buf.append(Export.escapeXml(description));

				buf.append("</description></item>");

			} catch( Exception e ) {
				ExceptionHandler.handleException(e);
			}
        }
        buf.append("</channel></rss>");

		request.mCurrent.put("RAW", buf.toString());
    }
}
