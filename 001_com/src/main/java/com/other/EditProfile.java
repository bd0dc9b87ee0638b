/*
 * Shows and saves one user's profile page: the password form, user tag, signature, two e-mail
 * notification settings, groups, user type and test spec type. process checks access, then applies
 * at most one change, chosen by which submit flag is in mCurrent. It then runs the EditColumn page
 * through the handler chain and re-reads the profile to fill the substitution keys the page shows.
 * The static put and disable helpers build HTML fragments into mCurrent and read hookups from
 * HookupManager; an auto-created profile can have fields locked when a hookup answers for them.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
Shows and updates a user's profile: password, user info, signature, e-mail 
preferences, groups, user type and test spec type. Only administrators or the 
user themselves may edit a profile.
*/

public class EditProfile implements Action{ 

    /**
      * Verify that the user that is editing a profile is either the
      * admin or the user themselves.
      * @param request the current request
      * @param key the user to modify
      */
    public static boolean isLoginOrAdmin(Request request, String key){
        // A null key fails even for an admin, because the null test comes first. A session without
        // a login fails too. After that, an ADMIN entry in mLongTerm wins before the login is
        // compared with key.
        if(key == null || request.mLongTerm.get("login") == null){
            return false;
        }else if(request.mLongTerm.get("ADMIN") != null){
            return true;
        }else if(((String) request.mLongTerm.get("login")).equals(key)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Each early return below leaves mCurrent's page as it was at that moment and skips the final
     * put of com.other.EditProfile.
     */
    public void process(Request request){
        MainMenu.setCurrentTab(request, "CURRENT_EDITPROFILE");
        BugManager bm = ContextManager.getBugManager(request);
        ConfigInfo config = ContextManager.getConfigInfo(request);
        
        // Breadcrumbs are built only when an admin came in with a category, which means the admin
        // menu opened this page.
        if(request.mLongTerm.get("ADMIN") != null &&
                request.mCurrent.get("category") != null){
            AdminMenu.buildBreadcrumbs(request);
        }
        try{
            String action = request.getAttribute("action");
            String key = request.getAttribute("key");
            // The escaped key fills <SUB htmlConvertedKey> in the change password heading built by
            // putChangePasswordSection.
            request.mCurrent.put("htmlConvertedKey", ListEditor.escapeHtml(key));
            
            // A non-null hookup result means outside code controls this attribute. It is used only
            // together with mAutoCreated to lock the e-mail and user tag fields.
            boolean emailControlled = (HookupManager.getInstance().callHookup(
                "com.other.EditProfile.controlsEmail", null, null) != null);
            boolean userTagControlled = (HookupManager.getInstance().callHookup(
                "com.other.EditProfile.controlsUserTag", null, null) != null);
                        
            // A user who is neither the key's owner nor an admin is refused. The one exception is
            // when the global default handler is com.other.Install; then the page is let through
            // without this check.
            if(!isLoginOrAdmin(request, key)){
                Object defObj = ContextManager.getGlobalProperties(request).get(
                    "com.other.HttpHandler.default");
                if(defObj == null || !defObj.equals("com.other.Install")){
                    request.mCurrent.put("errorMessage", 
                        "Access not Allowed.");
                    request.mCurrent.put("page", "com.other.error");
                    return;
                }
            }
						if (action == null){
								action = "";
						}
            
            // The password change is handed to com.other.ChangePasswordResult through the chain.
            // If that step switched the page to com.other.ResetPassword, this method returns so
            // that page is shown; otherwise the profile page is rebuilt below.
            if(request.mCurrent.get("changePassword") != null){
            	request.mCurrent.put("page", "com.other.ChangePasswordResult");
                HttpHandler.getInstance().processChain(request);
           		// make sure all went well
            	if(request.mCurrent.get("page").equals("com.other.ResetPassword")){
            		return;
            	}
            }else if(request.mCurrent.get("changeColumns") != null){
            	// columns are handled by the EditColumn page below
            }else if(request.mCurrent.get("changeUserInfo") != null){
                // The same lookup-or-create step appears in most branches. A missing profile is
                // made fresh in this context, initialised with the key and then stored, so the
                // first save creates it.
                UserProfile profile = bm.getUserProfile(key);
                if(profile == null){
                    profile = new UserProfile(bm.mContextId);
                    profile.init(key);
                }
                profile.mUserTag = request.getAttribute("userTag");
                bm.storeUser(profile);
                
                // The USERS table is read and written back unchanged after the profile is stored.
                config.updateHashtable(ConfigInfo.USERS, 
                    config.getHashtable(ConfigInfo.USERS));

                // errorMessage also carries success notices; the page shows whatever text or SUB
                // tag is put here.
                request.mCurrent.put("errorMessage", "<SUB sUserInfoUpdated>");
                
            }else if(request.mCurrent.get("changeSignature") != null){
                UserProfile profile = bm.getUserProfile(key);
                if(profile == null){
                    profile = new UserProfile(bm.mContextId);
                    profile.init(key);
                }
                profile.mSignature = request.getAttribute("responseSignature");
                bm.storeUser(profile);
                
                config.updateHashtable(ConfigInfo.USERS, 
                    config.getHashtable(ConfigInfo.USERS));

                request.mCurrent.put("errorMessage", "<SUB sUserInfoUpdated>");
                
            }else if(request.mCurrent.get("changeEmailPrefs") != null){
                UserProfile profile = bm.getUserProfile(key);
                if(profile == null){
                    profile = new UserProfile(bm.mContextId);
                    profile.init(key);
                }

                // For an auto-created profile whose e-mail is controlled by a hookup, the first
                // address keeps its stored value and the form field is ignored. The second address
                // is always taken from the form.
                if(!profile.mAutoCreated || !emailControlled){
                    profile.es1.recipient = 
                        request.getAttribute("emailAddress");
                }
                profile.es2.recipient = 
                    request.getAttribute("emailAddress2");
                // A non-empty plaintext field sets type 2 and anything else sets 1; the display
                // code below ticks the plaintext box only for type 2.
                if(request.getAttribute("plaintext") != null &&
                    request.getAttribute("plaintext").length() > 0){
                    profile.es1.type = 2;
                }else{
                    profile.es1.type = 1;
                }
                if(request.getAttribute("plaintext2") != null  &&
                    request.getAttribute("plaintext2").length() > 0){
                    profile.es2.type = 2;
                }else{
                    profile.es2.type = 1;
                }
                
                // These checkboxes are negative. Their presence in mCurrent turns a show flag off,
                // so an unticked box, which is not sent, turns it back on.
                if(request.mCurrent.get("disableNotificationHeader") 
                        != null){
                    profile.es1.showHeader = false;
                }else{
                    profile.es1.showHeader = true;
                }
                
                if(request.mCurrent.get("disableNotificationHeader2") 
                        != null){
                    profile.es2.showHeader = false;
                }else{
                    profile.es2.showHeader = true;
                }
                
                if(request.mCurrent.get("disableNotificationLinks") != null){
                    profile.es1.showLinks = false;
                }else{
                    profile.es1.showLinks = true;
                }
                
                if(request.mCurrent.get("disableNotificationLinks2") != null){
                    profile.es2.showLinks = false;
                }else{
                    profile.es2.showLinks = true;
                }
            
                if(request.mCurrent.get("disableNotificationDetails") != null){
                    profile.es1.showDetails = false;
                }else{
                    profile.es1.showDetails = true;
                }
                
                if(request.mCurrent.get("disableNotificationDetails2") != null){
                    profile.es2.showDetails = false;
                }else{
                    profile.es2.showDetails = true;
                }


                if(request.mCurrent.get("disableNotificationHistory") != null){
                    profile.es1.showHistory = false;
                }else{
                    profile.es1.showHistory = true;
                }
                
                if(request.mCurrent.get("disableNotificationHistory2") != null){
                    profile.es2.showHistory = false;
                }else{
                    profile.es2.showHistory = true;
                }

                // The skip-submitter flags are stored as given, not inverted, unlike the show
                // flags above.
                if(request.mCurrent.get("disableSkipSubmitter") != null){
                    profile.mDisableSkipSubmitter = true;
                }else{
                    profile.mDisableSkipSubmitter = false;
                }

                if(request.mCurrent.get("disableSkipSubmitter2") != null){
                    profile.mDisableSkipSubmitter2 = true;
                }else{
                    profile.mDisableSkipSubmitter2 = false;
                }

                bm.storeUser(profile);

                request.mCurrent.put("errorMessage", "<SUB sUserInfoUpdated>");
                
                // set the email prefs of all other contexts
                Vector otherBmIds = ContextManager.getInstance().
                        getContextsForUser(key);
                for(int i = 0; i < otherBmIds.size(); i++){
                    BugManager otherBm = ContextManager.getBugManager(
                        (Integer) otherBmIds.elementAt(i));
                    UserProfile otherUser = otherBm.getUserProfile(key);
                    if(otherUser != null){
                        otherUser.es1 = (EmailStruct) 
                                profile.es1.clone();
                        otherUser.es2 = (EmailStruct) 
                                profile.es2.clone();
                        otherBm.storeUser(otherUser);
                    }
                }
                
            }else if(request.mCurrent.get("changeGroup") != null){
                // Group changes need ADMIN in mLongTerm, on top of the owner-or-admin check above.
                if(request.mLongTerm.get("ADMIN") == null){
                    request.mCurrent.put("errorMessage", "<SUB sNoPermission>");
                    return;
                }
                String[] groups = request.getAttributes("groupName");
                Vector group = new Vector();
                for(int i = 0; i < groups.length; i++){
                    group.addElement(groups[i]);
                }
                // An empty selection is refused with an error and nothing is stored, so this path
                // never leaves a user with no groups.
                if(group.isEmpty()){
                    request.mCurrent.put("errorMessage", 
                        "<SUB sGroupUpdateError>");
                }else{
                    UserProfile profile = bm.getUserProfile(key);
                    if(profile == null){
                        profile = new UserProfile(bm.mContextId);
                        profile.init(key);
                    }
                    profile.setGroups(group);
                    bm.storeUser(profile);
                    request.mCurrent.put("errorMessage", 
                        "<SUB sGroupUpdated>");
                }
            }else if(request.mCurrent.get("changeUserType") != null){
                if(request.mLongTerm.get("ADMIN") == null){
                    request.mCurrent.put("errorMessage", 
                        "<SUB sCannotUpdateUserType>");
                    return;
                }
                String attr = request.getAttribute("userType");
                
                Hashtable hash = config.getHashtable(ConfigInfo.USERS);
                // The USERS value holds a base part, optionally followed by "||" and a type. The
                // type is cut off and re-added. For example, "x||admin" with userType readonly
                // becomes "x||readonly", and with userType normal, or any unknown value, it
                // becomes just "x".
                String attrib = (String) hash.get(key);
                // An unknown user (no USERS entry) or a missing userType is reported as an error
                // and nothing changes.
                if(attrib == null || attr == null){
                    request.mCurrent.put("errorMessage", 
                        "<SUB sErrorChangingUserType>");
                }else{
                    int i = attrib.indexOf("||");
                    if(i >= 0){
                        attrib = attrib.substring(0, i);
                    }
                    if(attr.equals("admin")){
                        attrib +=  "||admin";

                    }else if(attr.equals("readonly")){
                        attrib +=  "||readonly";
                    }

                    hash.put(key, attrib);
                    config.updateHashtable(ConfigInfo.USERS, hash);

                    request.mCurrent.put("errorMessage", "<SUB sUserTypeUpdated>");
                }
            }else if(request.mCurrent.get("changeTestSpecType") != null){
                // Permission here comes from the test spec hookup answering "ADMIN" for this
                // request, not from the ADMIN session flag. A null or any other answer refuses.
                Object ret = HookupManager.getInstance().callHookup(
                    "selroria.fts.TestCaseManager.getTestSpecType", request, null);
                if(!"ADMIN".equals(ret)){
                    request.mCurrent.put("errorMessage", 
                        "<SUB sCannotUpdateUserType>");
                    return;
                }
                String testSpecType =
                    request.getAttribute("testSpecType");
                UserProfile profile = bm.getUserProfile(key);
                // The type string is stored as sent, with no check against the NORMAL, ADMIN,
                // TESTER, READONLY and NOACCESS values offered by the radio buttons.
                if(testSpecType == null){                
                    request.mCurrent.put("errorMessage", 
                        "<SUB sErrorChangingUserType>");
                    return;
                }
                
                if(profile == null){
                    profile = new UserProfile(bm.mContextId);
                    profile.init(key);
                }

                profile.mTestSpecType = testSpecType;

                bm.storeUser(profile);

                request.mCurrent.put("errorMessage", "<SUB sFTSTypeUpdated>");
            }else if(request.mCurrent.get("copyUserProfile") != null){
                if(request.mLongTerm.get("ADMIN") == null){
                    request.mCurrent.put("errorMessage", "<SUB sNoPermission>");
                    return;
                }
                String[] copyToAr = request.getAttributes("copyTo");
                UserProfile profile = bm.getUserProfile(key);
                // Nothing happens, and no message is set, when the source profile is missing or no
                // targets were chosen.
                if(profile != null && copyToAr != null && 
                        copyToAr.length > 0){
                    Vector copyToVec = new Vector();
                    for(int i = 0; i < copyToAr.length; i++){
                        // Each target has its own try, so a failure on one, such as a login with
                        // no profile making toProfile null, is logged and the loop goes on with
                        // the next.
                        try{
                            String copyTo = copyToAr[i];
                            // Copying a profile onto itself is skipped silently.
                            if(!copyTo.equals(key)){
                                UserProfile toProfile = bm.getUserProfile(copyTo);
                                // A fresh copy of the source is loaded from storage by uid, so the
                                // source object in memory is not changed. The target's identity
                                // fields are then put back over it: uid, both recipients, tag,
                                // last request and login id.
                                UserProfile newProfile = bm.mUserStorageHelper.loadUser(
                                    profile.mUid);
                                newProfile.mUid = toProfile.mUid;
                                newProfile.es1.recipient = 
                                    toProfile.es1.recipient;
                                newProfile.es2.recipient = 
                                    toProfile.es2.recipient;
                                newProfile.mUserTag = toProfile.mUserTag;
                                newProfile.mLastRequest = toProfile.mLastRequest;
                                newProfile.mLoginId = toProfile.mLoginId;
                                // Groups are taken from the source only when copyGroupSetting is
                                // present; otherwise the target keeps its own.
                                if(request.mCurrent.get("copyGroupSetting") == null){
                                    newProfile.mGroupName = toProfile.mGroupName;
                                }
                                bm.storeUser(newProfile);
                                bm.addUserProfile(newProfile);
                                copyToVec.addElement(newProfile.mLoginId);
                            }
                        }catch(Exception e){
                            ExceptionHandler.handleException(e);
                        }
                    }
                    // The list prints with Vector's format. For example, copying alice to bob and
                    // carol gives "Copied alice to [bob, carol]", and targets that failed are left
                    // out.
                    request.mCurrent.put("errorMessage", "Copied "+
                        key+" to "+copyToVec);
                }
            }
            
            if(request.mLongTerm.get("ADMIN") == null){
                // Wrapping the user type section in HTML comment markers hides it from non-admins;
                // the template places these two keys around it.
                request.mCurrent.put("changeUserType1", "<!--");
                request.mCurrent.put("changeUserType2", "-->");
            }else{
                request.mCurrent.put("userDropdown", config.getDropdown(
                    request, ConfigInfo.USERS, "", null, null, true));
            }
            
            // The group section is hidden for non-admins and also when at most one group is set
            // up, since there is nothing to choose.
            if(request.mLongTerm.get("ADMIN") == null || 
                    config.getHashtable(ConfigInfo.GROUPS).size() <= 1){
                request.mCurrent.put("changeGroup1", "<!--");
                request.mCurrent.put("changeGroup2", "-->");
            }
            
            // EditColumn runs through the chain before the fields are filled. The profile is
            // fetched after it, so the display shows every change made above.
            request.mCurrent.put("page", "com.other.EditColumn");
            HttpHandler.getInstance().processChain(request);
            UserProfile profile = bm.getUserProfile(key);
            
            // place the userTag where the options are set in the next page
            if(profile != null && profile.mUserTag != null){
                // The tag is escaped because it is put into the page as it is; the signature is
                // escaped through ModifyBug.escapeHTML instead.
                request.mCurrent.put("userTag", 
                                        ListEditor.escapeHtml(profile.mUserTag));
            }else{
                request.mCurrent.put("userTag", "");
            }
            
            if(profile != null && profile.mSignature != null){
                request.mCurrent.put("responseSignature", 
                    ModifyBug.escapeHTML(profile.mSignature, request, true));
            }else{
                request.mCurrent.put("responseSignature", "");
            }
            
            if(profile != null && profile.es1.recipient != null){
                request.mCurrent.put("emailAddress", 
                                        profile.es1.recipient);
            }else{
                request.mCurrent.put("emailAddress", "");
            }

            if(profile != null && 
                    profile.es1.type == 2){
                request.mCurrent.put("plaintextChecked", "CHECKED");
            }else{
                request.mCurrent.put("plaintextChecked", "");
            }
            
            // The disable keys are put only when a flag is off. When it is on, the key is never
            // set, and the template shows whatever an unset SUB yields.
            if(profile != null && 
                    !profile.es1.showHeader){
                request.mCurrent.put("disableNotificationHeaderChecked", " CHECKED ");
            }
            if(profile != null && 
                    !profile.es1.showLinks){
                request.mCurrent.put("disableNotificationLinksChecked", 
                    " CHECKED ");
            }
            
            if(profile != null && 
                    !profile.es1.showDetails){
                request.mCurrent.put("disableNotificationDetailsChecked", 
                        " CHECKED ");
            }

            if(profile != null && 
                    !profile.es1.showHistory){
                request.mCurrent.put("disableNotificationHistoryChecked", 
                        " CHECKED ");
            }


            if(profile != null && 
                    profile.mDisableSkipSubmitter){
                request.mCurrent.put("disableSkipSubmitterChecked", " CHECKED ");
            }

            
            if(profile != null && profile.es2.recipient != null){
                request.mCurrent.put("emailAddress2", 
                    profile.es2.recipient);
            }else{
                request.mCurrent.put("emailAddress2", "");
            }

            if(profile != null && 
                    profile.es2.type == 2){
                request.mCurrent.put("plaintext2Checked", "CHECKED");
            }else{
                request.mCurrent.put("plaintext2Checked", "");
            }
            
            if(profile != null && 
                    !profile.es2.showHeader){
                request.mCurrent.put("disableNotificationHeader2Checked", " CHECKED ");
            }
            if(profile != null && 
                    !profile.es2.showLinks){
                request.mCurrent.put("disableNotificationLinks2Checked", 
                    " CHECKED ");
            }
            if(profile != null && 
                    !profile.es2.showDetails){
                request.mCurrent.put("disableNotificationDetails2Checked", 
                        " CHECKED ");
            }
            
            if(profile != null && 
                    !profile.es2.showHistory){
                request.mCurrent.put("disableNotificationHistory2Checked", 
                        " CHECKED ");
            }

            if(profile != null && 
                    profile.mDisableSkipSubmitter2){
                request.mCurrent.put("disableSkipSubmitter2Checked", " CHECKED ");
            }
            
            // The user type is looked up fresh for this context. Exactly one of the three radio
            // keys is set, and normal is chosen for any type that is neither admin nor read-only.
            String userType = Login.getUserType(request, key, 
                                bm.mContextId);
            if(Login.ADMINSTRING.equals(userType)){
                request.mCurrent.put("adminChecked", "CHECKED");
            }else if(Login.READONLYSTRING.equals(userType)){
                request.mCurrent.put("readonlyChecked", "CHECKED");
            }else{
                request.mCurrent.put("normalChecked", "CHECKED");
            }
            
            putTestSpecTypeChecked(request, profile);
                      
            // Without a profile or groups, an empty Vector is used, so the loop below yields an
            // empty currentGroups.
            Vector groups = new Vector();
            if(profile != null && profile.mGroupName != null){
                groups = profile.mGroupName;
            }

            String currentGroups = new String();
            Enumeration e = groups.elements();
            // Groups are joined with CRLF, each kept on one line. For example, [dev, qa] becomes
            // "<nobr>dev</nobr>\r\n<nobr>qa</nobr>".
            while(e.hasMoreElements()){
                if(currentGroups.length() > 0){
                    currentGroups += "\r\n";
                }
                currentGroups += "<nobr>"+e.nextElement().toString()+"</nobr>";
            }
            request.mCurrent.put("currentGroups", currentGroups);
                
            String groupsDropdown = config.getDropdown(
                request, ConfigInfo.GROUPS, null, groups, null, true);

            request.mCurrent.put("groupList", groupsDropdown);

            // fix up change password section
            boolean autoCreated = false;
            // A missing profile counts as not auto-created, so the password form is shown for it.
            if(profile != null){
                autoCreated = profile.mAutoCreated;
            }
            
            putChangePasswordSection(request, autoCreated, true);
            putChangeUserTypeSection(request, profile);            
            putTestSpecTypeSection(request); 
            disableGroupControlsIfLdap(request, profile);
            
            // Each locked attribute puts the same ldapNote text, so putting it more than once
            // still shows one note.
            if(profile != null && profile.mAutoCreated && emailControlled){
                request.mCurrent.put("emailDisabled", "DISABLED");
                request.mCurrent.put("ldapNote", 
                    "<p>"+"<SUB sLdapControlsAttributesNote>"+"</p>");
            }
            
            if(profile != null && profile.mAutoCreated && userTagControlled){
                request.mCurrent.put("userTagDisabled", "DISABLED");
                request.mCurrent.put("ldapNote", 
                    "<p>"+"<SUB sLdapControlsAttributesNote>"+"</p>");
            }
            
            if(profile != null && profile.mLockedOut){
                request.mCurrent.put("lockedOutMessage", 
                    "<p>"+"<SUB sUserLockedOutMessage>"+"</p>");
            }
            
        }catch (Exception e){
            ExceptionHandler.handleException(e);
            request.mCurrent.put("errorMessage", "Error Occured");
        }
        request.mCurrent.put("page", "com.other.EditProfile");
    }

    /**
     * Auto-created profiles get no password form at all, since the changePasswordSection key is
     * never put. lineAfter adds a horizontal rule after the form.
     */
    public static void putChangePasswordSection(Request request, 
             boolean autoCreated, boolean lineAfter){
        if(!autoCreated){
            // The form posts back to com.other.EditProfile with the same key. Its submit button is
            // named changePassword, which is the flag process checks first; the two password
            // fields are value and value2.
            String cpsection = 
                "\n"+
                "<B><SUB sChangePassword></B> - <SUB htmlConvertedKey>.\n"+
                "<FORM ACTION=\"<SUB URL>\" method=\"post\" "+
                    "ENCTYPE=\"multipart/form-data\">\n" +
                "<SUB HIDDENVAR>\n" +
                "<input type=\"hidden\" name=\"page\" "+
                    "value=\"com.other.EditProfile\">\n"+
                "<input type=\"hidden\" name=\"key\" "+
                    "value=\"<SUB key>\">\n"+
                "<table>\n"+
                    "<tr><td><SUB sEnterNewPassword>:</td><td> <input "+
                    "type=\"password\" name=\"value\" value=\"\"></td></tr>\n"+
                    "<tr><td><SUB sConfirmNewPassword>:</td><td> <input "+
                    "type=\"password\" name=\"value2\" value=\"\"></td></tr>\n"+
                "</table>\n"+
                "<input type=\"submit\" name=\"changePassword\" "+
                    "value=\"<SUB sChangePassword>\">\n" +
                "</FORM>\n";
            if(lineAfter){
                cpsection += "\n"+
                    "<P><HR><P>";                
            }

            request.mCurrent.put("changePasswordSection", cpsection);
        }
    }
    
    /**
     * The controlsGroup hookup is asked only for auto-created profiles, because the && stops
     * early. When it answers non-null, the group inputs are disabled and the note is shown;
     * otherwise nothing is put.
     */
    public static void disableGroupControlsIfLdap(Request request,
            UserProfile profile){
					boolean dCGC;
						if (profile != null && profile.mAutoCreated &&
                    HookupManager.getInstance().callHookup(
                    "com.other.EditProfile.controlsGroup", null, null) != null){
                dCGC = true;
            }else{
                dCGC = false;
            }
            if (dCGC){
                request.mCurrent.put("groupDisabled", "DISABLED");
                request.mCurrent.put("ldapNote", 
                    "<p>"+"<SUB sLdapControlsAttributesNote>"+"</p>");
            }
    }
    
    public static void putChangeUserTypeSection(Request request, 
            UserProfile profile){
        // the hookup is only asked for auto-created profiles
        boolean controlled = (profile != null && profile.mAutoCreated &&
                HookupManager.getInstance().callHookup(
                "com.other.EditProfile.controlsUserType", null, null) != null);
        
        // The same disabled text is appended to each radio button and to the submit button, so a
        // controlled user type cannot be changed from this form.
        String disabled = "";

        if(controlled){
            disabled = " DISABLED";
            request.mCurrent.put("ldapNote", 
                "<p>"+"<SUB sLdapControlsAttributesNote>"+"</p>");
        }
        
        // The radio values normal, admin and readonly match the strings process compares when
        // changeUserType is submitted. The checked keys are filled in process from
        // Login.getUserType.
        String cut =
           "\n"+
                "<P><HR><P>\n"+
                "<B><SUB sChangeUserType></B>\n"+
                "<FORM ACTION=\"<SUB URL>\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">\n" +
                "<SUB HIDDENVAR>\n" +
                "<input type=\"hidden\" name=\"page\" value=\"com.other.EditProfile\">\n" +
                "<input type=\"hidden\" name=\"key\" value=\"<SUB key>\">" +
                "\n" +
                "<input type=\"radio\" name=\"userType\" value=\"normal\" <SUB normalChecked>"+disabled+"> <SUB sNormal><br>" +
                "\n" +
                "<input type=\"radio\" name=\"userType\" value=\"admin\" <SUB adminChecked>"+disabled+"> <SUB sAdministrator><br>" +
                "\n" +
                "<input type=\"radio\" name=\"userType\" value=\"readonly\" <SUB readonlyChecked>"+disabled+"> <SUB sReadonly><br>" +
                "\n" +
                "<br>" +
                "\n" +
                "<input type=\"submit\" name=\"changeUserType\" value=\"<SUB sChangeUserType>\""+disabled+">" +
                "\n" +
                "</FORM>" +
                "\n";
        request.mCurrent.put("changeUserTypeSection", cut);
    }

    /**
     * The section is built with its own form and submit button.
     */
    public static void putTestSpecTypeSection(Request request){
            putChangeTestSpecTypeSection(request, false);    
    }
    
    /**
     * Helper method to put the Change Test Spec Type Section
     * into the request.
     * 
     * @param request the current request.
     * @param standalone true when the section goes into a table of a
     *          form that already exists, so no form or submit button
     *          is added; false to put a form with its own submit
     *          button around the section.
     */
    public static void putChangeTestSpecTypeSection(Request request, 
            boolean standalone){ 
        // Nothing is put unless the test spec hookup reports that it is present and says the
        // current request has ADMIN test spec access. The same test guards the save in process.
        Object res = HookupManager.getInstance().callHookup(
            "selroria.fts.TestCaseManager.isTestSpecPresent", request, null);
        if(res == null){
            return;
        }
        
        res = (String) HookupManager.getInstance().callHookup(
            "selroria.fts.TestCaseManager.getTestSpecType", request, null);
        if(!"ADMIN".equals(res)){
            return;
        }
        
        String cut = "\n"+
        "<P><HR><P>\n"+
        "<B><SUB sFTSChangeUserType></B>";
        
        // In standalone mode the heading is replaced by a table row. The row is left open for the
        // radio buttons and closed with </td></tr> below.
        if(standalone){
            cut = 
                "\n"+
                "<tr height=10></tr><tr><td valign=top><B><SUB sFTSChangeUserType>:</B></td><td>";
        }
        
        if(!standalone){
            cut += 
                "\n"+
                "<FORM ACTION=\"<SUB URL>\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">\n" +
                "<SUB HIDDENVAR>\n" +
                "<input type=\"hidden\" name=\"page\" value=\"com.other.EditProfile\">\n" +
                "<input type=\"hidden\" name=\"key\" value=\"<SUB key>\">";
                
        }
        // The radio values are the strings putTestSpecTypeChecked compares; the checked keys it
        // sets are placed into these buttons.
        cut +=  "\n"+
                    "<input type=\"radio\" name=\"testSpecType\" value=\"NORMAL\" <SUB testSpecNormalChecked>> <SUB sFTSNormal><br>\n" +
                    "<input type=\"radio\" name=\"testSpecType\" value=\"ADMIN\" <SUB testSpecAdminChecked>> <SUB sFTSAdministrator><br>\n" +
                    "<input type=\"radio\" name=\"testSpecType\" value=\"TESTER\" <SUB testSpecTesterChecked>> <SUB sFTSTester><br>\n" +
                    "<input type=\"radio\" name=\"testSpecType\" value=\"READONLY\" <SUB testSpecReadonlyChecked>> <SUB sFTSReadonly><br>\n" +
                    "<input type=\"radio\" name=\"testSpecType\" value=\"NOACCESS\" <SUB testSpecNoAccessChecked>> <SUB sFTSNoAccess><br>\n" +
                    "<br>";
        
        if(!standalone){
            cut += 
                "\n"+
                "<input type=\"submit\" name=\"changeTestSpecType\" value=\"<SUB sFTSChangeUserType>\">\n"+
                "</FORM>\n";
        }else{
            cut += "</td></tr>";
        }
                
        request.mCurrent.put("changeTestSpecTypeSection", cut);
    }

    /**
     * Checks the appropriate radio button for the default FTS access
     * set up for this user.
     * 
     * @param request the current request.
     * @param profile the user profile we are looking at.
     */
    public static void putTestSpecTypeChecked(Request request, 
            UserProfile profile){
        String def = (String) HookupManager.getInstance().callHookup(
            "selroria.fts.TestCaseManager.getTestSpecDefaultType", request, profile);
        
        String specType;
        // A type stored on the profile wins; otherwise the hookup decides, even when the profile
        // is null.
        if(profile != null && profile.mTestSpecType != null){
            specType = profile.mTestSpecType;
        }else{
            specType = (String) HookupManager.getInstance().callHookup(
               "selroria.fts.TestCaseManager.getTestSpecTypeForUser", request, 
                    profile);
        }
        // Exactly one key is set. A null type, or one outside ADMIN, TESTER, NOACCESS and
        // READONLY, ticks NORMAL; for example, a hookup answering null gives
        // testSpecNormalChecked.
        if("ADMIN".equals(specType)){
            request.mCurrent.put("testSpecAdminChecked", "CHECKED");
        }else if("TESTER".equals(specType)){
            request.mCurrent.put("testSpecTesterChecked", "CHECKED");            
        }else if("NOACCESS".equals(specType)){
            request.mCurrent.put("testSpecNoAccessChecked", "CHECKED");
        }else if("READONLY".equals(specType)){
            request.mCurrent.put("testSpecReadonlyChecked", "CHECKED");
        }else{
            request.mCurrent.put("testSpecNormalChecked", "CHECKED");            
        }   
    }
}
