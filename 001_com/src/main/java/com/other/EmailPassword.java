/*
 * Handles a forgotten-password request: once the feature is enabled, the user exists and mail can
 * be sent, a new random password is stored for every context the login belongs to and mailed to
 * the user's configured addresses. process drives the flow and calls resetPassword, which uses
 * randomAlphanumeric; the password values are also put into request.mCurrent so the mail templates
 * can substitute them. randomLowercaseString, randomInRange and TokenGenerator are not called from
 * process.
 */
package com.other;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class EmailPassword implements Action
{
    /**
     * The alphabet has 52 characters: ten digits, lowercase a through p and all 26 uppercase
     * letters, so each password character is drawn from 52 choices.
     */
    final static String ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Shared by every instance; SecureRandom supplies the password characters.
     */
    static Random random = new SecureRandom();

    // Generate a random alphanumeric string.
    //
    String randomAlphanumeric (int length)
    {
        // Each position picks a uniform index in 0..51 into the alphabet, so a length of 8 gives
        // an 8-character string and 0 gives an empty one.
        StringBuilder sb = new StringBuilder (length);
	for (int i = 0; i< length; i++)
	    sb.append (ALPHANUMERIC_CHARS.charAt (random.nextInt (ALPHANUMERIC_CHARS.length())));

	return sb.toString ();
    }

    public static String randomLowercaseString(int minLength, int maxLength)
    {
        // The length is inclusive at both ends, so min 3 and max 5 yields 3, 4 or 5 letters.
        int randomLength = randomInRange (minLength, maxLength);
        byte[] letters = new byte[randomLength];

        for(int i = 0; i < randomLength; i++)
        {
            letters[i] = (byte) randomInRange((int)'a', (int)'z');
        }

        // The hibyte constructor builds each char as (0 << 8) | byte, so the bytes 97..122 become
        // the characters a..z.
        return new String(letters, 0);
    }

    private static int randomInRange(int min, int max)
    {
        Random rand = new Random();
        int num;

        // Example for a..z: the range is 122 - 97 + 1 = 26, so the remainder falls in -25..25,
        // negation folds it to 0..25, and adding 97 lands in 97..122.
        num = rand.nextInt() % (max - min + 1);
        if (num < 0) {
            num = -num;
        }
        return (min + num);
    }

    /**
     * Not static, so an instance needs an enclosing EmailPassword.
     */
    final public class TokenGenerator
    {
        private SecureRandom secureRandom;

        public TokenGenerator()
        {
            secureRandom = new SecureRandom();
        }

        public String generateToken()
        {
            // Draws a uniform value in 0..2^130-1 and writes it in base 8, giving at most 44
            // digits; leading zeros are dropped, so shorter tokens are possible.
            return new BigInteger(130, secureRandom).toString(8);
        }
    }

    /**
     * One password is generated and stored for every context of the login, so the same value works
     * everywhere; a failure in one context is logged and the loop goes on, and the password is
     * returned anyway.
     */
    String resetPassword (Request request, UserProfile up)
    {
        String newPassword = randomAlphanumeric(8);
    	Vector jv = ContextManager.getInstance().getContextsForUser (up.mLoginId);
        for(int i=0; i < jv.size(); i++)
        {
            Integer contextId = (Integer)jv.elementAt (i);
            try
            {
                ChangePasswordResult.storePasswordForContext (request, contextId, up.mLoginId, newPassword);
            }
            catch (Exception e)
            {
                ExceptionHandler.addMessage ("Context: " + up.mContextId);
                ExceptionHandler.handleException (e);
            }
        }
	return (newPassword);
    }

    public void process (Request request)
    {
	// is this even turned on
	//
        Properties globals = ContextManager.getGlobalProperties(request);

	// Any value for emailPassword enables the feature; only a missing key turns it off.
	if (globals.get ("emailPassword") == null)
	{
	    request.mCurrent.put ("page","com.other.error");
	    request.mCurrent.put ("errorMessage", "<SUB page> : This Feature is not turned on!  ");
	    return;
	}

	String loginId = (String)request.mCurrent.get ("loginId");

	// With no loginId nothing is set on the request and no page is chosen here.
	if (loginId != null && loginId.length () > 0)
	{
	    UserProfile up = ContextManager.getBugManager (request).getUserProfile (loginId);
	    if (up == null)
	    {
		request.mCurrent.put ("page","com.other.error");
		request.mCurrent.put ("errorMessage", "This user does not exist : " + loginId);
		return;
	    }

	    // Mail readiness is checked before the reset, so a user is never given a new password that
	    // cannot be delivered.
	    boolean cantSend = !MailManager.canSendEmail (up.mContextId);
	    if (cantSend) 
	    {
		request.mCurrent.put ("page","com.other.error");
		request.mCurrent.put ("errorMessage", "Mail Server is not set up correctly!  ");
		return;
	    }

	    // reset password and store it for all contexts
	    //
	    String newPassword = resetPassword (request, up);

	    // email the password
	    // ...Get Recipients
	    //
	    String email = new String ();
	    // Blank or whitespace-only recipients are skipped, and a comma is added only when both are
	    // present, e.g. "a" and "b" become "a,b".
	    if (up.es1.recipient != null && up.es1.recipient.trim().length() > 0)
	    {
		email += up.es1.recipient;
	    }
	    if (up.es2.recipient != null && up.es2.recipient.trim().length() > 0)
	    {
		if (email.length()>0) email += ",";
		email += up.es2.recipient;
	    }

	    // ...resolve the recipient addresses
	    //
	    Vector recipients = SystemMessage.resolveRecipients (request, email);

	    String listStr = new String ();
	    // Rejoins the resolved addresses with commas for display as passwordSentTo.
	    for (Enumeration etmp = recipients.elements(); etmp.hasMoreElements();)
	    {
		if ( listStr.length() > 0 ) listStr += ",";
		listStr += (String)etmp.nextElement();
	    }

	    // ...set up variable for template
	    //
	    request.mCurrent.put ("passwordChangedFor", loginId);
	    // The new password sits in mCurrent so the templates can substitute it into the subject
	    // and body below.
	    request.mCurrent.put ("passwordChangedTo", newPassword);
	    request.mCurrent.put ("passwordSentTo", listStr);

	    // One separate message goes to each resolved address; with no recipients the password is
	    // still changed but no mail goes out.
	    for (Enumeration etmp = recipients.elements(); etmp.hasMoreElements();)
	    {
		MailMessage mm = new MailMessage (ContextManager.getContextId (request));
		mm.mSubject = HttpHandler.subst ("<SUB sEmailPasswordSubject>", request, null);
		mm.mTo = (String)etmp.nextElement();
		mm.mContentType = "text/plain";
		mm.mContent = CheckMail.strip (HttpHandler.subst ("<SUB sEmailPasswordChanged>", request, null));
		MailManager.sendMail (mm);
	    }

	    // now put up standard login
	    request.mCurrent.put ("page", HttpHandler.getInstance().mDefault);
	    // Sets the page first, then lets Login fill in the login form, then sets the notice shown
	    // on it.
	    Login.setUpLoginPage (request);
	    request.mCurrent.put ("ERROR", "New Password Being Sent By Email");
    	}
    }
}
