/*
 * Runs the admin page for incoming mail server settings kept in the config MAIL_SERVER table. On
 * add or test, the submitted fields are copied into that table: checkboxes become "checked" or are
 * removed, the password goes through encrypt, and the interval is clamped. The table is then saved
 * and the CheckMail interval is reset, and a test also runs a mail check and shows its log. Every
 * request ends by copying each stored setting into mCurrent, with the password passed through
 * decrypt. encrypt and decrypt XOR the text, read as a BigInteger, with a BigInteger made from the
 * first 512 bytes of a bundled resource, so stored passwords only decode while that resource is
 * unchanged.
 */
package com.other;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

public class AdminMailServer extends AbstractRequestAction implements Action
{
   /**
    * Encrypts String.
    * @param raw String to be encrypted
    * @return String containing encrypted raw
    */
   public static String encrypt(String raw)
   {
      // Null or empty input returns "" without reading the resource.
      if (raw == null || raw.length() == 0)
         return "";
      
      try
      {
         // The text's bytes in the default charset are read as a signed two's-complement number.
         BigInteger tmp = new BigInteger(raw.getBytes());
         byte[] jpgBytes = new byte[512];
         InputStream is = ZipReader.getInstance("").readFile("com/other/test.jpg");
         is.read(jpgBytes, 0, 512);
         is.close();
         
         BigInteger tmpJpg = new BigInteger(jpgBytes);
         // XOR with the resource number; the result is kept as a decimal string.
         tmp = tmp.xor(tmpJpg);
         return tmp.toString();
      }
      catch (Exception e)
      {
         ExceptionHandler.handleException(e);
         return ""; //encryption failed, return empty string
      }
   }

   /**
    * Reverses encrypt. A null or empty value, or any failure such as a non-decimal string, yields
    * "".
    */
   public static String decrypt(String sencrypted)
   {
      if (sencrypted == null || sencrypted.length() == 0)
         return "";

      try
      {         
         byte[] rawBytes = (new BigInteger(sencrypted)).toByteArray();
         BigInteger tmp = new BigInteger(rawBytes);
         byte[] jpgBytes = new byte[512];
         InputStream is = ZipReader.getInstance("").readFile("com/other/test.jpg");
         is.read(jpgBytes, 0, 512);
         is.close();
         
         BigInteger tmpJpg = new BigInteger(jpgBytes);
         // XOR with the same resource number restores the original number, since (a xor k) xor k
         // equals a; its bytes are then read as text in the default charset.
         tmp = tmp.xor(tmpJpg);
         byte[] newBytes = tmp.toByteArray();         
         String plainText = new String(newBytes);
         return plainText;
      }
      catch (Exception e)
      {
         ExceptionHandler.handleException(e);
         return ""; //decryption failed, return empty string
      }
   }

   public void process(Request r)
   {
      try
      {
         if (r.mLongTerm.get("ADMIN") == null)
         {
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
         }
      
         AdminMenu.buildBreadcrumbs(r);      
         Hashtable properties;
         ConfigInfo config = ContextManager.getConfigInfo(r);
         properties = config.getHashtable(ConfigInfo.MAIL_SERVER);
         String operation = r.getAttribute("action");
         String s;
   
         // The row for the alternate security string is put into every response; its value
         // placeholder is filled from the stored settings below.
         String row = "<tr><td><b><SUB sMailServerRegEx>:</b></td><td class=input><input name=\"alternateSecurityString\" value=\"<SUB alternateSecurityString>\"></td><td ><IMG src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick='fitInfo(event,\"<SUB sMailServerRegularExpressionNote>\");'></td></tr>";
         r.mCurrent.put("alternateSecurityStringRow", row);
   
         //if adding or testing, store the submitted settings.
         if ((("add".equals(operation)) && (r.mCurrent.get("add") != null)) || (r.mCurrent.get("test") != null))
         {
            // Test also saves the submitted settings before the check runs. A text field that is
            // present is stored, and one that is absent is removed from the table.
            if (r.mCurrent.get("hostname") != null)
               properties.put("hostname", r.mCurrent.get("hostname"));
            else
               properties.remove("hostname");
   
            if (r.mCurrent.get("protocol") != null)
               properties.put("protocol", r.mCurrent.get("protocol"));
            else
               properties.remove("protocol");
   
            if (r.mCurrent.get("username") != null)
               properties.put("username", r.mCurrent.get("username"));
            else
               properties.remove("username");
   
            // The password is always replaced by the encrypt result, so a missing or empty field
            // stores "".
            s = encrypt((String)r.mCurrent.get("poppassword"));
            if (s != null)
               properties.put("password", s.toString());
            else
               properties.remove("password");
   
            // Each checkbox is stored as "checked" when submitted and removed otherwise, so an
            // unchecked box clears its setting.
            if (r.mCurrent.get("ignoreUnmatched") != null)
               properties.put("ignoreUnmatched", "checked");
            else
               properties.remove("ignoreUnmatched");
   
            if (r.mCurrent.get("useSSL")!= null)
               properties.put("useSSL", "checked");
            else
               properties.remove("useSSL");
   
            if (r.mCurrent.get("sendRedundant") != null)
               properties.put("sendRedundant", "checked");
            else
               properties.remove("sendRedundant");
   
            if (r.mCurrent.get("addFROM") != null)
               properties.put("addFROM", "checked");
            else
               properties.remove("addFROM");
   
            if (r.mCurrent.get("addTO") != null)
               properties.put("addTO", "checked");
            else
               properties.remove("addTO");
   
            if (r.mCurrent.get("addCC") != null)
               properties.put("addCC", "checked");
            else
               properties.remove("addCC");
   
            if (r.mCurrent.get("disableAddHeader") != null)
               properties.put("disableAddHeader", "checked");
            else
               properties.remove("disableAddHeader");
   
            if (r.mCurrent.get("disableMailFieldUpdates") != null)
               properties.put("disableMailFieldUpdates", "checked");
            else
               properties.remove("disableMailFieldUpdates");
   
            // The "<SUB SLASH>" placeholder is turned into a backslash before storing.
            if (r.mCurrent.get("alternateSecurityString") != null)
               properties.put("alternateSecurityString", RegexUtil.replaceAll((String)r.mCurrent.get("alternateSecurityString"), "<SUB SLASH>", "\\") );
            else
               properties.remove("alternateSecurityString");

            s = (String)r.mCurrent.get("mailServerInterval");
            if ( s != null )
            {
               try
               {
                  // The interval is parsed as a double, truncated and clamped to 1..9999: "2.7"
                  // gives 2, "0" gives 1, "12000" gives 9999, and unparsable text gives 1; an
                  // absent field leaves the stored interval.
                  int val = (int) new Double(s).doubleValue();
                  if (val < 1)
                     s = "1";
                  else if (val > 9999)
                     s = "9999";
                  else
                     s = val+"";
               }
               catch (Exception ex)
               {
                  //fall back to the minimum interval.
                  s = "1";
               }
               properties.put("mailServerInterval", s);
            }
            
            // The table is saved before setInterval, so the mail checker picks up the new
            // interval.
            config.updateHashtable(ConfigInfo.MAIL_SERVER, properties);
            CheckMail.getInstance( ContextManager.getContextId(r) ).setInterval();
         }
   
         if (r.mCurrent.get("test") != null)
         {
            // The check result is shown as the log, and an empty log is shown when go returns
            // null.
            s = CheckMail.getInstance(config.mContextId).go(false);
            if (s != null) r.mCurrent.put("log", s); else r.mCurrent.put("log", "");
         }
   
         //populate fields always
         Enumeration all = properties.keys();
         while (all.hasMoreElements())
         {
            // Each stored key is copied to mCurrent under the same name, so template placeholders
            // must match the key names; password and alternateSecurityString are handled
            // separately.
            s = (String)all.nextElement();
   
            if (s.equals("password"))
            {
               // The stored password is decrypted into the poppassword field for display.
               s = decrypt( (String)properties.get("password") );
               if (s != null)
                  r.mCurrent.put("poppassword", s);
            }
            else if ( s.equals("alternateSecurityString") && properties.get(s) != null )
            {
               r.mCurrent.put("alternateSecurityString", RegexUtil.replaceAll( (String)properties.get(s), "<SUB SLASH>", "\\") );
            }
            else
            {  String value = (String)properties.get(s);
               r.mCurrent.put(s, value);
            }
         }
   
         // The protocol defaults to pop3, which sets e.g. "pop3Checked" to mark the matching
         // choice.
         s = (String)properties.get("protocol");
         if (s==null) s = "pop3";
         r.mCurrent.put(s+"Checked", "CHECKED");

         // With no stored interval, the form shows 1.
         if ( properties.get("mailServerInterval") == null )
            r.mCurrent.put("mailServerInterval", "1");
         
      }
      catch (Exception ex)
      {
         // Any failure is handled and an error message is shown on the page.
         ExceptionHandler.handleException(ex);
         r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
      }
   }
}
