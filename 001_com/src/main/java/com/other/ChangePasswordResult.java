/*
 * Handles a password-change form: checks that both entries match, checks the caller's access,
 * applies the password-strength rules from the global properties, and writes the new password into
 * every context the login belongs to. Any failed check throws an Exception whose message goes into
 * "errorMessage". If a reset is being enforced for the user, the reset page is shown again.
 * storePasswordForContext does the per-context write and updates the matching user profile.
 */
package com.other;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ChangePasswordResult implements Action {
  public void process(Request req) {
    try {
      Hashtable htUsers = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.USERS);
      String login = req.getAttribute("key");
      String passw1 = req.getAttribute("value");
      String passw2 = req.getAttribute("value2");
      
      if(passw1==null||!passw1.equals(passw2))
        throw new Exception("<SUB sNoPasswordsMatch>");  
      
      String userpass = (String)htUsers.get(login);   
      
      // first validate user
      boolean validated = false;
      String admin1 = null, admin2 = null;
      // Only the user themselves or an admin, as decided by EditProfile.isLoginOrAdmin, may
      // continue.
      if(EditProfile.isLoginOrAdmin(req,login)) {
        validated = true;
      } else {
        throw new Exception("No Access");
      }
      
      if(userpass.indexOf("||admin")>=0) admin1 = "1"; else if(userpass.indexOf("||readonly")>0) admin1 = "1";
      
      Hashtable theHash = ContextManager.getGlobalProperties(req);
      
      boolean haveUpper = false;
      boolean haveLower = false;
      boolean haveNum = false;
      boolean haveNon = false;
      
      Hashtable gp = ContextManager.getGlobalProperties(req);
      // A missing or non-numeric enforceDiffChars leaves this at -1, which turns the
      // differing-characters rule off.
      int numDiff = -1;
      try {
        numDiff = Integer.parseInt((String)gp.get("enforceDiffChars"));
      } catch(Exception e) {}
      
      // The message lists every enabled rule, not just the one broken, and is used for every
      // strength failure below.
      String sMessage = "<SUB sStrictPasswordsError>:";
      if("1".equals(theHash.get("enforceLength"))) sMessage += "<BR><SUB sEnforceLength>";
      if("1".equals(theHash.get("enforceUpper"))) sMessage += "<BR><SUB sEnforceUpper>";
      if("1".equals(theHash.get("enforceLower"))) sMessage += "<BR><SUB sEnforceLower>";
      if("1".equals(theHash.get("enforceNum"))) sMessage += "<BR><SUB sEnforceNum>";
      if("1".equals(theHash.get("enforceNon"))) sMessage += "<BR><SUB sEnforceNon>";
      if(numDiff>0) {
        req.mCurrent.put("enforceDiffCharsNum",numDiff+"");
        sMessage += "<BR><SUB sEnforceDiffChars>";
      }
      
      if("1".equals(theHash.get("enforceLength"))&& passw1.length() < 8) {
        throw new Exception(sMessage);
      }
      
      // check type of password so it matches the required password strength
      for(int c=0;c<passw1.length();c++) {
        if('A'<=passw1.charAt(c)&&passw1.charAt(c)<='Z') {
          haveUpper = true;
        } else if('a'<=passw1.charAt(c)&&passw1.charAt(c)<='z') {
          haveLower = true;
        } else if('0'<=passw1.charAt(c)&&passw1.charAt(c)<='9') {
          haveNum = true;
        } else {
          haveNon = true;
        }
      }
      
      if(!haveUpper && "1".equals(theHash.get("enforceUpper"))) {
        throw new Exception(sMessage);
      }
      
      if(!haveLower && "1".equals(theHash.get("enforceLower"))) {
        throw new Exception(sMessage);
      }
      
      if(!haveNum && "1".equals(theHash.get("enforceNum"))) {
        throw new Exception(sMessage);
      }
      
      if(!haveNon && "1".equals(theHash.get("enforceNon"))) {
        throw new Exception(sMessage);
      }
      
      if(numDiff>0) {
        String oldPassword = (String)htUsers.get(login);
        // Any "||" status suffix is stripped before comparing.
        if(oldPassword.indexOf("||")>0) oldPassword = oldPassword.substring(0,oldPassword.indexOf("||"));
        // The check runs only when the stored value is not a 30-character string that starts with
        // '$' and ends with '='. It counts distinct new characters absent from the old value: old
        // "abc123" with new "abcXYZ" gives 3 (X, Y, Z), so with enforceDiffChars set to 4 the
        // change fails.
        if(oldPassword.length()!=30||oldPassword.charAt(0)!='$'||oldPassword.charAt(29)!='=') {
          Vector vUsed = new Vector();
          int numUnusedChars = 0;
          for(int c=0;c<passw1.length();c++) {
            String sC = passw1.charAt(c)+"";
            if(!vUsed.contains(sC)) {
              if(oldPassword.indexOf(sC)==-1) numUnusedChars += 1;
              vUsed.addElement(sC);
            }
          }
          if(numUnusedChars<numDiff) {
            throw new Exception(sMessage);
          }
        }
      }
      
      Vector allUsersContexts = ContextManager.getInstance().getContextsForUser(login);
      for(int c=0;c< allUsersContexts.size();c++) {
        ChangePasswordResult.storePasswordForContext(req,(Integer)allUsersContexts.elementAt(c),login,passw1);
      }
      
      req.mCurrent.put("errorMessage", "Password updated");            		   
    } catch (Exception e) {
      req.mCurrent.put("errorMessage", "Error updating password: "+e.getMessage());
      
      // The fallback here is best-effort, and any error inside it is ignored.
      try {
        BugManager bugManager = ContextManager.getBugManager(req);
        UserProfile up = bugManager.getUserProfile(req.getAttribute("key"));
        
        Hashtable theGlobalProperties = ContextManager.getGlobalProperties(req);
        
        if(theGlobalProperties.get("enforcePasswordChangeOnReset")!=null && up!=null && up.mEnforcePasswordReset) {
          req.mCurrent.put("page", "com.other.ResetPassword");
          HttpHandler.getInstance().processChain(req);
        }
      } catch(Exception f) {}  
    }
  }
  
  /**
   * Writes one context's users table, keeping any "||" suffix from the stored value so the user's
   * special status survives. It then updates the user's profile in that context.
   */
  public static void storePasswordForContext(Request req, int contextId, String login, String passw1) throws IOException {
  	ConfigInfo ci = ContextManager.getConfigInfo(contextId);
  	BugManager bugManager = ContextManager.getBugManager(contextId);
  	Hashtable htUsers = ci.getHashtable(ConfigInfo.USERS);
    String userpass = (String)htUsers.get(login);   

    String newPassword = passw1;
    Hashtable gp = ContextManager.getGlobalProperties(0);
    if(gp.get("enforceDiffChars") == null) {
      newPassword = Login.getEncryptedPassword(passw1);
    }      

    if(userpass.indexOf("||")>0) {
      // keep special status, if any
      newPassword += userpass.substring(userpass.indexOf("||"));
    }

    htUsers.put(login,newPassword); 
    ci.updateHashtable(ConfigInfo.USERS,htUsers);

    UserProfile theUser = bugManager.getUserProfile(login);

    if(theUser != null) {
      theUser.mEnforcePasswordReset = false;
      Hashtable theGlobalProperties = ContextManager.getGlobalProperties(req);
      // The enforced reset is re-armed when the password was set for a login other than the one in
      // the request's "login" attribute, such as by an admin.
      if(theGlobalProperties.get("enforcePasswordChangeOnReset")!=null && !login.equals(req.getAttribute("login"))) {
        theUser.mEnforcePasswordReset = true;
      }
      // A successful change also unlocks a locked-out account and clears its failed-login count.
      if(theUser.mLockedOut) {
        theUser.mLockedOut = false;
        theUser.clearUnsuccesfulLoginAttempts();
      }
      theUser.mLastPasswordChange = new Date();
      try {
        bugManager.mUserStorageHelper.storeUser(theUser);
        bugManager.addUserProfile(theUser);
      } catch(Exception e) {
        ExceptionHandler.handleException(e);
      }
    }
  }
}
