package antlr;

/**
 * Key that lets a char buffer or a String be matched against stored keys. Equality and hashing
 * follow the scanner's case-sensitivity setting.
 */
public class ANTLRHashString {
  // only one of these is used... the other is null;
  // which one is null depends on the constructor or setter last used
  private String  string;
  private char[]        buffer;
  private int length;
  private CharScanner scanner;

  private final char charAt(int index) {
    return (string != null) ? string.charAt(index) : buffer[index];
  }


  /** Are two ANTLRHashStrings equal? */
  public boolean equals(Object obj) {
    ANTLRHashString s;
    if ((obj instanceof ANTLRHashString) || (obj instanceof String)) {
      if (obj instanceof String) {
        // A plain String is wrapped with this object's scanner, so this side's case rule applies.
        s = new ANTLRHashString((String)obj, scanner);
      }
      else {
        s = (ANTLRHashString) obj;
      }
    }
    else {
      return false;
    }
    int l = length();
    int sL = s.length();
    if (sL != l) {
      return false;
    }
    // The scanner must be non-null, because equals and hashCode both consult it.
    if (scanner.getCaseSensitiveLiterals()) {
      for (int i = 0; i < l; i++) {
        if (charAt(i) != s.charAt(i)) return false;
      }
    }
    else {
      for (int i = 0; i < l; i++) {
        if (scanner.toLower(charAt(i)) != scanner.toLower(s.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  private static final int HASH_PRIME = 151;
  /** Compute the hash code */
  public int hashCode() {
    // For example, "ab" hashes to 97*151+98 = 14745, and longer strings wrap on int overflow. In
    // case-insensitive mode "AB" hashes the same, which keeps it consistent with equals.
    int sum = 0;
    int l = length();
    if (scanner.getCaseSensitiveLiterals()) {
      for (int i = 0; i < l; i++) {
        sum = sum * HASH_PRIME + charAt(i);
      }
    }
    else {
      for (int i = 0; i < l; i++) {
        sum = sum * HASH_PRIME + scanner.toLower(charAt(i));
      }
    }
    return sum;
  }

  private final int length() {
    return (string != null) ? string.length() : length;
  }

  /** set the internals of the ANTLRHashString */
  public void setBuffer(char[] c, int l) {
    // The array is held, not copied, so later writes to c change this key.
    buffer = c;
    length = l;
    string = null;
  }

  /** set the internals to use a String */
  public void setString(String s) {
    // The length field goes stale but is ignored while string is set.
    string = s;
    buffer = null;
  }

  public ANTLRHashString(char[] buf, int length, CharScanner scanner) {
    this.scanner = scanner;
    setBuffer(buf, length);
  }

  /**
   * Both sources stay null until setBuffer or setString is called.
   */
  public ANTLRHashString(CharScanner scanner) {
    this.scanner = scanner;
  }

  public ANTLRHashString(String s, CharScanner scanner) {
    this.scanner = scanner;
    setString(s);
  }
}
