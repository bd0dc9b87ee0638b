package com.other;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 *
 * A utility class for Encoding URL strings.
 */
public class UrlEncoder
{

  static BitSet safeChars;
  static final int SPACE_CHAR = 32;
  static String DEFAULT_ENCODING = null;

  static
  {
    // Safe set: letters, digits, space and "-_.*". Everything else is escaped.
    safeChars = new BitSet(256);
    int i;
    for (i = 'a'; i <= 'z'; i++)
    {
      safeChars.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++)
    {
      safeChars.set(i);
    }
    for (i = '0'; i <= '9'; i++)
    {
      safeChars.set(i);
    }
    safeChars.set(SPACE_CHAR);
    safeChars.set('-');
    safeChars.set('_');
    safeChars.set('.');
    safeChars.set('*');

    DEFAULT_ENCODING = "UTF-8";
  }

  /**
   * Forbid instanciation.
   */
  private UrlEncoder()
  {
  }

  /**
   * Translates a string into application/x-www-form-urlencoded
   * format using a default encoding scheme.
   *
   * @param s
   * @return java.lang.String
   */
  public static String encode(String s)
  {
    String result = s;
    try
    {
      // On an unsupported encoding the input comes back unencoded.
      result = encode(s, DEFAULT_ENCODING);
    }
    catch (UnsupportedEncodingException ueex)
    {
      // ignore exception and return input
    }
    return result;
  }

  /**
   * Translates a <code>String</code> into <code>x-www-form-urlencoded</code>
   * format. This method always translates space characters to '+'. It uses the
   * given encoding to find the hex values that represent special characters.
   *
   * @param value the <code>String</code> to be translated.
   * @param encoding The urlencoding encoding scheme to use for translation to URLs.
   *
   * @return the translated <code>String</code>.
   *
   * @exception UnsupportedEncodingException If the specified encoding is not
   * supported.
   */
  public static String encode(String value, String encoding) throws UnsupportedEncodingException
  {
    boolean touched = false;
    // initOK is set after a safe character so the next unsafe one gets a fresh writer.
    boolean initOK = false;
    final int MAX_CHARS = 10;
    StringBuffer buffer = new StringBuffer(value.length());
    // Holds the encoded bytes of one character, or one surrogate pair, at a time.
    ByteArrayOutputStream buf = new ByteArrayOutputStream(MAX_CHARS);
    OutputStreamWriter out = new OutputStreamWriter(buf, encoding);
    for (int i = 0; i < value.length(); i++)
    {
      int c = (int)value.charAt(i);
      if (safeChars.get(c))
      {
        if (c == SPACE_CHAR)
        {
          c = '+';
          touched = true;
        }
        buffer.append((char)c);
        initOK = true;
      }
      else
      {
        // convert to external encoding before hex conversion
        try
        {
          // a fresh writer is made after a run of safe characters
          if (initOK)
          {
            out = new OutputStreamWriter(buf, encoding);
            initOK = false;
          }
          out.write(c);
          // A high surrogate followed by a low one is written as one code point. The loop then
          // skips the low half.
          if (c >= 0xD800 && c <= 0xDBFF)
          {
            if ( (i + 1) < value.length())
            {
              int d = (int)value.charAt(i + 1);
              if (d >= 0xDC00 && d <= 0xDFFF)
              {
                out.write(d);
                i++;
              }
            }
          }
          out.flush();
        }
        catch (IOException e)
        {
          // An unencodable character is dropped from the output.
          buf.reset();
          continue;
        }
        byte[] ba = buf.toByteArray();
        for (int j = 0; j < ba.length; j++)
        {
          buffer.append('%');
          char ch = Character.forDigit(ba[j] >> 4 & 0xF, 16);
          if (Character.isLetter(ch))
          {
            // Hex letters are made upper case: 0xE9 gives "%E9".
            ch -= 32;
          }
          buffer.append(ch);
          ch = Character.forDigit(ba[j] & 0xF, 16);
          if (Character.isLetter(ch))
          {
            ch -= 32;
          }
          buffer.append(ch);
        }
        buf.reset();
        touched = true;
      }
    }
    // Input that needs no change is returned as the same object.
    return touched ? buffer.toString() : value;
  }

}
