/*
 * Static string helpers: a literal, non-regex replace-all and a tail substring.
 */
package com.other;

public class StringUtils {

  private StringUtils() {
  }
  /**
   * Replaces non-overlapping matches from left to right. For example, "aaa" with "aa"→"x" gives
   * "xa", and "a*b*" with "*"→"12" gives "a12b12".
   */
  public static String replaceAll(String text, String searchString,
      String replacement) {
    int searchStringLength = searchString.length();
    if (searchStringLength == 0) {
      throw new IllegalArgumentException(
          "String to be replaced must not be empty");
    }

    int stringIndex = text.indexOf(searchString);
    if (stringIndex == -1)
      return text;

    // A replacement at least as long as the search string presizes the buffer to the text length.
    // When the replacement equals the search string, the original text is returned unchanged.
    boolean greaterThanOrEqual = replacement.length() >= searchStringLength;
    StringBuffer buf;

    if (greaterThanOrEqual) {
      if (searchString.equals(replacement))
        return text;

      buf = new StringBuffer(text.length());
    } else {
      buf = new StringBuffer();
    }

    char[] textChars = text.toCharArray();

    int previousIndex = 0;
    int currentIndex = stringIndex;

    while (currentIndex != -1) {
      buf.append(textChars, previousIndex, currentIndex - previousIndex);

      buf.append(replacement);

      // The next search starts after the whole match, which keeps matches from overlapping.
      previousIndex = currentIndex + searchStringLength;

      currentIndex = text.indexOf(searchString, previousIndex);
    }

    buf.append(textChars, previousIndex, textChars.length - previousIndex);

    return buf.toString();
  }

  /**
   * Returns up to the last N characters of the string. Does not complain if
   * asked for more characters than actually exist.
   */

  public static String lastSubstring(String s, int n) {
    if (n < 0)
      throw new IllegalArgumentException(
          "Invalid parameter to lastSubstring: " + n
              + " is negative.");
          
    // For example, ("hello", 3) gives "llo" and n = 0 gives "". Any n at or above the length
    // returns s itself.
    int strLength = s.length();
    if (strLength <= n) {
      return s;
    }
    return s.substring(strLength - n, strLength);
  }
}
