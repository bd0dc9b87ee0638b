/*
 * Switches the session's display language and rebuilds the language-switch links. When a profile
 * exists, the new language is saved in every context the user belongs to, and the user's last
 * request is replayed so they land back where they were. If no profile or last request exists, the
 * default page is shown. buildLanguageLinks also works on its own, reading the language from the
 * session or profile and writing the HTML fragment to mLongTerm under "sChangeLanguage".
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChangeLanguage implements Action, SecurityOverride {
  
  public void process(Request req) {
    String lang = (String)req.mCurrent.get("lang");
    req.mLongTerm.put("Language", lang);
    
    // saves the language in the user's profile in every context of the user
    UserProfile theUser = (UserProfile)req.mLongTerm.get("userProfile");
    if(theUser != null) {
      String loginId = theUser.mLoginId;
      // A failed store in one context is logged and the loop continues, so the other contexts
      // still get the new language.
      Vector contextIds = ContextManager.getInstance().getContextsForUser(loginId);
      for(int c=0; c< contextIds.size();c++) {
        BugManager currentContextBugManager = ContextManager.getBugManager((Integer)contextIds.elementAt(c));
        UserProfile currentUser = currentContextBugManager.getUserProfile(loginId);
        if(currentUser != null) {
          currentUser.mLanguage = lang;
          try {
            currentContextBugManager.storeUser(currentUser);
          } catch(Exception e) {
            ExceptionHandler.handleException(e);
          }
        }   
      }
    }
   
    buildLanguageLinks(req);
    
    // The previous request's parameters are replayed with the new language. Simple pages and
    // MainMenuSummary are redirected to MainMenu, and their header entries are dropped.
    if(theUser != null && theUser.mLastRequest != null) {
      req.mCurrent = theUser.mLastRequest.mCurrent; 
      String thePage = (String)req.mCurrent.get("page");
      if(thePage.startsWith("com.other.Simple")||thePage.endsWith("MainMenuSummary")) {
        req.mCurrent.put("page", "com.other.MainMenu");
		req.mCurrent.remove("HEADER1");
		req.mCurrent.remove("HEADERONLOAD1");
		req.mCurrent.remove("HEADER2");
		req.mCurrent.remove("OPTIONS_STYLE");
      }
      HttpHandler.getInstance().processChain(req);
    } else {
      req.mCurrent.put("page", ServerConstants.DEFAULTPAGE);
    }
  }
   
  /**
   * The current language comes from the session first, then the profile, falling back to "lang".
   * Only the keys "lang" and "french" get a link, and only if their label is non-empty and the key
   * is not the current language. For example, with current language "lang" and a french label L,
   * the result is one link to french showing L. Several links are joined with " | ", in Hashtable
   * key order.
   */
  public static void buildLanguageLinks(Request req) {
    String lang = (String)req.mLongTerm.get("Language");
    if(lang==null) {
      lang = "lang";
      UserProfile theUser = (UserProfile)req.mLongTerm.get("userProfile");
      if(theUser != null) lang = theUser.mLanguage;
    }
    
    ConfigInfo ci = ContextManager.getConfigInfo(req);
    String s = "";
    Hashtable h = ci.getHashtable(ConfigInfo.LANGUAGES);
    Enumeration langs = h.keys();
    while(langs.hasMoreElements()) {
      String key = (String)langs.nextElement();
      String lang2 = (String)h.get(key);
      if("lang".equals(key)||"french".equals(key)) {
        if(lang2!=null&&lang2.length()>0&&!key.equals(lang)) {
          if(s.length()>0) s += " | ";
          s += "<a href='<SUB URLADD>&page=com.other.ChangeLanguage&lang="+key+"'>"+lang2+"</a>";
        }
      }
    }
    req.mLongTerm.put("sChangeLanguage",s);   
  }
  
}
