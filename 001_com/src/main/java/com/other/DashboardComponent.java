/*
 * Base class for one dashboard panel: it holds a title, a collapsed flag, an id, a context id and
 * optionally a filter and a sort comparer. It renders the panel's HTML title bar and body, and
 * writes and reads itself as a line-based text record. The Request constructor works on copies of
 * the session's current filter and comparer. getComponentContents builds a temporary request for
 * the component's context with getTempRequestForContext and passes it, with a set definition, to
 * the subclass's getComponentDetails. encodeInfo and decodeInfo must stay in step: the file helper
 * reads the class-name line first, then decodeInfo reads the prefixed lines up to the end marker.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

public abstract class DashboardComponent {
	public String	mTitle;
	public boolean	mCollapsed		= false;
	/**
	 * A negative id marks a component that has not been stored yet; storeComponent assigns a
	 * generic id when it sees one.
	 */
	public long		mId				= -1;
	public int		mContextId;

	public BugComparer	mBugComparer;
	public FilterStruct			mFs;

	private static String	titlePrefix			= "Title:";
	private static String	contextPrefix		= "Context:";
	/**
	 * The trailing space is part of the prefix; encodeInfo writes "Collapsed: true", and
	 * decodeInfo treats any line starting with the prefix as collapsed, whatever follows.
	 */
	private static String	collapsedPrefix		= "Collapsed: ";
	private static String	filterPrefix		= "Filter: start";
	private static String	comparerPrefix		= "COMPARER:";
	/**
	 * decodeInfo matches every prefix only at the start of a line, so these strings must match
	 * what encodeInfo writes exactly.
	 */
	private static String	endMarker			= "<!-- END OF DC -->";

	/**
	 * Shared by all components; maps a style sheet file name to the background declaration that
	 * getTitleStyle returns.
	 */
	private static Hashtable	cssStyles = new Hashtable ();
	
	static {
		cssStyles.put ("black.css", "background: gray;");
		cssStyles.put ("blue.css",		  		"background: #3060A0;" );
		cssStyles.put ("crimson.css",		  		"background: crimson;" );
		cssStyles.put ("fitBlue.css",		  		"background: #006699;" );
		cssStyles.put ("fitBrown.css",		  		"background: #734d15;" );
		cssStyles.put ("fitDarkGreen.css",		  		"background: #6F9300;" );
		cssStyles.put ("fitDeepOrange.css",		  		"background: #FF6600;" );
		cssStyles.put ("fitGold.css",		  		"background: #B3B300;" );
		cssStyles.put ("fitGray.css",		  		"background: #666666;" );
		cssStyles.put ("fitOlive.css",		  		"background: #7C9531;" );
		cssStyles.put ("fitOrange.css",	  		"background: #A28935;" );
		cssStyles.put ("fitPurple.css",		  		"background: #970097;" );
		cssStyles.put ("fitRed.css",		  		"background: #DB3737;" );
		cssStyles.put ("fitWhite.css",		  		"background: #666666;" );
		cssStyles.put ("fitYellow.css",		  		"background: #BABA00;" );
		cssStyles.put ("gray.css",		  		"background: gray;" );
		cssStyles.put ("leftMenu.css",		  		"background: gray;" );
		cssStyles.put ("main.css",		  		"background: gray;" );
		cssStyles.put("tabOnHoverBlue.css","background: #3060A0;");
		cssStyles.put("tabeWideBlueCells.css","background: #3060A0;");		
		cssStyles.put("wideBlueCells.css","background: #3060A0;");
	}	
	
public DashboardComponent () {
		
	}
	
	public DashboardComponent (int pId) {
		mId = pId;
	}

	/**
	 * The title is the copied filter's name for the user, or the filter's text description when
	 * the name is null or the literal "null". It is then prefixed with a substitution tag that
	 * HttpHandler.subst expands later.
	 */
	public DashboardComponent (Request pRequest) throws Exception {
		UserProfile lUp = (UserProfile) pRequest.mLongTerm.get("userProfile");
		SetDefinition lSd = MainMenu.getSetDefinition(pRequest);

		FilterStruct lFs = lSd.mFilterStruct;
		String lFltName = lFs.mFilterName;
		lFs.mFilterName = ""; // zero this out so we can save and restore later
		String lFilterInfo = lFs.encodeFltInfo();
		// The name is restored before anything else, so the session's filter keeps its name and
		// only the encoded text lacks it.
		lFs.mFilterName = lFltName; // restore name

		// create a new filter and reinit it from the encoded info, giving a full copy
		FilterStruct lNewFs = new FilterStruct (lFs.mContextId);
		lNewFs.decodeFltInfo( new BufferedReader(new StringReader(lFilterInfo)));

		mTitle = lNewFs.getFilterName(lUp);
		if(mTitle == null || mTitle.equals("null"))
		{
			mTitle = lNewFs.toString(lUp);
		}
		mTitle = "<SUB sBug>: " + mTitle;
		mContextId = lNewFs.mContextId;
		mFs = lNewFs;
		// A clone, so the component holds its own comparer object instead of the session's.
		mBugComparer = (BugComparer) lSd.mBugComparer.clone();
	}

	/**
	 * Looks up the context's global "styleName" property and maps it through cssStyles, e.g.
	 * "gray.css" gives "background: gray;". A missing or unknown name gives an empty string.
	 */
	public String getTitleStyle()
	{
		String styleName = (String) ContextManager.getGlobalProperties(this.mContextId).get("styleName");
		String style = (String) DashboardComponent.cssStyles.get(styleName);
		if(style == null)
		{
			return "";
		}
		return style;
	}
	
	public void setCollapsed (boolean pB) {
		mCollapsed = pB;
	}

	public boolean isCollapsed () {
		return mCollapsed;
	}

	/**
	 * Records this context's title style in Dashboard.TITLE_COLORS, keyed by the context id as a
	 * string, then builds the title bar. Substitution tags are expanded against a temporary
	 * request for the component's own context.
	 */
	public String getComponentTitle (Request pRequest, boolean pSorted) {
		StringBuffer lSb = new StringBuffer ();
		Dashboard.TITLE_COLORS.put("" + this.mContextId, this.getTitleStyle());
		lSb.append("  <DIV id=\"dashtitle"+mId+"\" class=\"dashboardTitle dashboardTitle"+this.mContextId+"\">");
		lSb.append("   <TABLE border=\"0\" style=\"width: 100%; margin: 0px;\"><TR><TD width=\"90%\" class=\"componentTitle handle\"><h2 style='margin: 2px; color: inherit !important;'> "+mTitle+"&nbsp;&nbsp;&nbsp;</h2></TD>");
		lSb.append("<TD align=\"right\" nowrap>");
		// Only the unsorted view gets the config toggle, collapse and remove links; each targets
		// element ids built from mId.
		if (!pSorted) {
			lSb.append("    <A HREF=\"javascript:expcoll('dash"+mId+"-config')\"><img src=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=\"0\"></A>");
			lSb.append("    <A HREF=\"javascript:expcollAjax('dash"+mId+"-contents',"+mId+")\"><img src=\"<SUB REVISIONPREFIX>com/other/minus_black.gif\" border=\"0\"></A>");
			lSb.append("    <A HREF=\"javascript:delcoll('dash_"+mId+"',"+mId+")\" onclick=\"return confirm('<SUB sDashboardRemoveComponent>')\"><img src=\"<SUB REVISIONPREFIX>com/other/close_black.gif\" border=\"0\"></A>");
		}
		lSb.append("   &nbsp;</TD></TR></TABLE>");
		lSb.append("  </DIV>");
		Request lTmpRequest = getTempRequestForContext (pRequest, mContextId);
		return HttpHandler.subst (lSb.toString(), lTmpRequest, null);
	}

	public String getConfigParameters (Request pRequest) {
		return null;
	}

	public static Request getTempRequestForContext (Request pRequest, int pContextId) {
		return getTempRequestForContext (pRequest, pContextId, true);
	}

	/**
	 * Builds a fresh request that stands in for the same session in context pContextId, copying
	 * login and language. When the context has a long-term table, SECFILTER and userProfile come
	 * from it, and the caller's profile is used only if that table has none. When no context table
	 * exists, neither value is set.
	 */
	public static Request getTempRequestForContext (Request pRequest, int pContextId, boolean pCopyCurrent) {
		Request lTmpRequest = new Request ();
		lTmpRequest.mSessionId = pRequest.mSessionId;
		if (pCopyCurrent) {
			// Cloned so that the "page" and "CONTEXT" entries written below do not change the
			// caller's table.
			lTmpRequest.mCurrent = (Hashtable) pRequest.mCurrent.clone();
		} else {
			lTmpRequest.mCurrent = new Hashtable ();
		}
		lTmpRequest.mCurrent.put ("page", "com.other.DashboardObjectList");
		lTmpRequest.mLongTerm.put ("VALIDSESSION", "1");
		lTmpRequest.mLongTerm.put ("login", pRequest.getAttribute("login"));
		lTmpRequest.mLongTerm.put ("Language", pRequest.getAttribute("Language"));
		Hashtable lCntLterm = getContextLongterm (pRequest, pContextId);
		if (lCntLterm != null) {
			if (lCntLterm.get("SECFILTER") != null) {
				lTmpRequest.mLongTerm.put ("SECFILTER", lCntLterm.get("SECFILTER"));
			}
			if (lCntLterm.get("userProfile") != null) {
				lTmpRequest.mLongTerm.put ("userProfile", lCntLterm.get("userProfile"));
			} else {
				UserProfile lUp = (UserProfile) pRequest.mLongTerm.get("userProfile");
				if (lUp != null) {
					lTmpRequest.mLongTerm.put ("userProfile", lUp);
				}
			}
		}
		lTmpRequest.mCurrent.put ("CONTEXT", new Integer(pContextId));
		HttpHandler.setBuiltInVariables (lTmpRequest);
		// Under PASSIT, a non-empty capital override is carried over from the caller; null or
		// empty values are dropped.
		if (ServerConstants.PASSIT) {
			String lSysSTcapital = (String) pRequest.mLongTerm.get("sysSettingsTier1CapitalAmountOverride");
			if (lSysSTcapital != null && lSysSTcapital.length() > 0) {
				lTmpRequest.mLongTerm.put ("sysSettingsTier1CapitalAmountOverride", lSysSTcapital);
			}
		}
		return lTmpRequest;
	}

	/**
	 * The outer div starts hidden when collapsed; the config panel always starts hidden and is
	 * toggled by the title bar link.
	 */
	public String getComponentContents (Request pRequest) {
		StringBuffer lSb = new StringBuffer();
		lSb.append("  <DIV id=\"dash"+mId+"-contents\" class=\"dashboardContents\" ");
		if (mCollapsed) lSb.append(" style=\"display: none\" ");
		lSb.append(">");
		lSb.append(" <DIV id=\"dash"+mId+"-config\" class=\"dashboardContentsConfig\" style=\"display: none\">");
		lSb.append(" <center><TABLE>");
		lSb.append("<TR><TD align=\"right\">Title: </TD><TD><INPUT id=\""+mId+"title\" name=\"title\" value=\""+ mTitle +"\"></TD></TR>");
		lSb.append(getComponentConfigFields (pRequest));
		lSb.append("<TR><TD colspan=\"2\" align=\"right\"><INPUT type=\"button\" name=\"Save\" value=\"Save\" onclick=\"updateDashboard("+mId);
		// getConfigParameters is null by default, so Save then calls updateDashboard with the id
		// alone; a subclass can add a quoted second argument.
		if (getConfigParameters(pRequest) != null) {
			lSb.append(",'" + getConfigParameters(pRequest)+ "'");
		}
		lSb.append(");\">");
		lSb.append(" <INPUT type=\"button\" name=\"Cancel\" value=\"Cancel\" onclick=\"expcoll('dash"+mId+"-config');\">");
		lSb.append("</TD></TR>");
		// Clears the literal name "null" on the stored filter itself, so it is not shown as a
		// filter name.
		if(this.mFs != null && "null".equals(this.mFs.mFilterName))
		{
			this.mFs.mFilterName = "";
		}
		lSb.append("<TR><TD align=\"right\" valign=\"top\"><SUB sCurrentFilter>:</TD><TD>" + (mFs != null ? mFs.toHtmlString("FORDASHBOARD",null) : "") + "</TD></TR>");
		 lSb.append("<TR><TD align=\"right\" valign=\"top\">Component Type:</TD><TD>" + this.getComponentType() 
				 + "</TD></TR>");
		 lSb.append("<TR><TD align=\"right\" valign=\"top\">Track:</TD><TD>" + ContextManager.getInstance().getContext(new Integer(mContextId)).getTitleOrBugString() 
		 		+ "</TD></TR>");
		lSb.append("</TABLE></center>");
		lSb.append(" </DIV>");

		Request lTmpRequest = getTempRequestForContext (pRequest, mContextId);
		// With a filter, a fresh set definition for the temporary request carries this component's
		// filter and comparer into getComponentDetails. Without one, the temporary request is run
		// through the handler chain instead.
		if (mFs != null) {
			SetDefinition lSd = MainMenu.initSetDefinition(lTmpRequest);
			lSd.mFilterStruct = mFs;
			// persist the hideclosed value
			mFs.mHideClosed = MainMenu.getSetDefinition(pRequest).mFilterStruct.mHideClosed;
			if (FilterBugs.showsClosedBugs (mFs, pRequest))
			{
				mFs.mHideClosed = false;
			}
			lSd.mBugComparer = mBugComparer;
			lSb.append(getComponentDetails (lTmpRequest, lSd));
		} else {
			// component maker should set output into "dashboardValue"
			HttpHandler.getInstance().processChain(lTmpRequest);
			lSb.append(lTmpRequest.mCurrent.get("dashboardValue"));
		}
		lSb.append("  </DIV>");
		String lRet = HttpHandler.subst (lSb.toString(), lTmpRequest, null);
		// Header markup from each component is appended to the caller's COMPONENTHEAD, so two
		// components yielding "A" and "B" leave "AB" for the page.
		String lHeaders = HttpHandler.subst ("<SUB COMPONENTHEAD>", lTmpRequest, null);
		if (lHeaders != null && lHeaders.length() > 0) {
			if (pRequest.mCurrent.get("COMPONENTHEAD") == null) {
				pRequest.mCurrent.put ("COMPONENTHEAD", lHeaders);
			} else {
				pRequest.mCurrent.put ("COMPONENTHEAD", pRequest.mCurrent.get("COMPONENTHEAD") + lHeaders);
			}
		}
		return lRet;
	}

	/**
	 * Receives the temporary context request and the set definition holding this component's
	 * filter and comparer.
	 */
	public abstract String getComponentDetails (Request pRequest, SetDefinition pSetDef);

	public abstract String getComponentType ();

	/**
	 * Returns extra table rows, placed between the Title row and the Save button.
	 */
	public abstract String getComponentConfigFields (Request pRequest);

	/**
	 * Returns the caller's own long-term table when it is already in this context, else the
	 * per-context table under Dashboard.LONG_TERM_TABLE; null when neither exists.
	 */
	public static Hashtable getContextLongterm (Request pRequest, int pContextId) {
		Integer lCntId = new Integer(pContextId);
		// An absent CONTEXT entry makes equals return false, so the per-context table is tried
		// next.
		if (lCntId.equals((Integer) (pRequest.mLongTerm.get("CONTEXT")))) {
			return pRequest.mLongTerm;
		} else {
			Hashtable lDrdH = (Hashtable) (pRequest.mLongTerm.get(Dashboard.LONG_TERM_TABLE));
			if (lDrdH != null) {
				return (Hashtable) (lDrdH.get(lCntId));
			}
		}
		return null;
	}

	public void config (Request pRequest) {
		// A missing "title" parameter leaves the title null.
		mTitle = escapeHtml(pRequest.getAttribute("title"));
	}

	/**
	 * Returns null for null input. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and
	 * single quotes become &#39;.
	 */
	private static String escapeHtml (String pText) {
		if (pText == null) {
			return null;
		}
		StringBuffer lSb = new StringBuffer(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			switch (c) {
				case '&': lSb.append("&amp;"); break;
				case '<': lSb.append("&lt;"); break;
				case '>': lSb.append("&gt;"); break;
				case '"': lSb.append("&quot;"); break;
				case '\'': lSb.append("&#39;"); break;
				default: lSb.append(c);
			}
		}
		return lSb.toString();
	}

	/**
	 * Returns a JavaScript statement that replaces the inner HTML of dash_<id>. Single quotes are
	 * backslash-escaped and CR and LF are removed, so the markup fits in one single-quoted string
	 * literal.
	 */
	public String rerender (Request pRequest) {
		StringBuffer lSb = new StringBuffer();
		lSb.append(getComponentTitle (pRequest, false));
		lSb.append(getComponentContents (pRequest));
		String lComps = lSb.toString();
		lComps = lComps.replace ( "'", "\\'" );
		lComps = lComps.replace ( "\n", "" );
		lComps = lComps.replace ( "\r", "");
		lComps = "document.getElementById('dash_"+mId+"').innerHTML='"+lComps+"';";
		return lComps;
	}

	/**
	 * Blank lines and unknown lines are skipped; reading stops at the end marker or at end of
	 * stream. The filter and comparer sections pass this same reader on, so those objects consume
	 * their own lines. Both are built with mContextId, so the Context line must come before them,
	 * as encodeInfo writes it. A non-numeric context throws NumberFormatException.
	 */
	public void decodeInfo (BufferedReader pStream) throws IOException {
		String lInput = ""; // will be overwritten

		while ((lInput = pStream.readLine()) != null) {
			if (lInput.trim().length() == 0)
				continue;
			if (lInput.indexOf(titlePrefix) == 0) {
				mTitle = lInput.substring(titlePrefix.length());
			} else if (lInput.indexOf(contextPrefix) == 0) {
				mContextId = Integer.parseInt(lInput.substring(contextPrefix.length()));
			} else if (lInput.indexOf(collapsedPrefix) == 0) {
				mCollapsed = true;
			} else if (lInput.indexOf(filterPrefix) == 0) {
				mFs = new FilterStruct (mContextId);
				mFs.decodeFltInfo(pStream);
			} else if (lInput.indexOf(comparerPrefix) == 0) {
				mBugComparer = new BugComparer (mContextId);
				mBugComparer.load (pStream);
			} else if (lInput.indexOf(endMarker) == 0) {
				break;
			}
		}
	}
	
	/**
	 * Writes the class name, then e.g. "Title:My bugs" and "Context:3", then an optional
	 * "Collapsed: true". Next comes either "Filter: start" with the filter text and a break line,
	 * or an empty line. An optional "COMPARER:" block follows, and the record closes with the end
	 * marker.
	 */
	public String encodeInfo () {
		StringBuffer lSb = new StringBuffer();
		lSb.append (this.getClass().getName());
		lSb.append ("\n" + titlePrefix + mTitle);
		lSb.append ("\n" + contextPrefix + mContextId);
		if (mCollapsed) {
			lSb.append ("\n" + collapsedPrefix + mCollapsed);
		}
		if (mFs != null) {
			lSb.append ("\n" + filterPrefix + "\r\n");
			lSb.append (mFs.encodeFltInfo());
			lSb.append ("<-- BREAK -- filter ends -->\r\n");
		} else {
			lSb.append ("\n");
		}
		if (mBugComparer != null) {
			// No leading newline here: the comparer prefix relies on the filter block ending in
			// CRLF, or on the newline added above when there is no filter.
			lSb.append (comparerPrefix + "\n");
			lSb.append (mBugComparer.serialize());
		}
		lSb.append (endMarker + "\n");
		return lSb.toString();
	}
}
