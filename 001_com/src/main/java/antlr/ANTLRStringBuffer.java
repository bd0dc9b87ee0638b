package antlr;

public class ANTLRStringBuffer {
  protected char[] buffer;
  protected int length;	// length and also where to store next char

  public ANTLRStringBuffer() {
    buffer = new char[8];
    length = 0;
  }


  public final void append(char c) {
    if (length >= buffer.length) {
      // Compute a new length that is at least twice the old length
      int newSize;
      for ( newSize=buffer.length; length>=newSize; newSize*=2 )
        ;
      // Allocate new array and copy buffer
      char[] newBuffer = new char[newSize];
      for (int i = 0; i < length; i++) {
        newBuffer[i] = buffer[i];
      }
      buffer = newBuffer;
    }
    buffer[length] = c;
    length++;
  }


  public final void append(String s) {
    for (int i = 0; i < s.length(); i++) {
      append(s.charAt(i));
    }
  }


  public final char charAt(int index) {
    return buffer[index];
  }


  public final char[] getBuffer() {
    return buffer;
  }


  public final int length() {
    return length;
  }


  public final void setCharAt(int index, char ch) {
    buffer[index] = ch;
  }


  public final void setLength(int sz) {
    if (sz >= length) {
      while (sz > length) {
        append('\u0000');
      }
    }
    else {
      length = sz;
    }
  }


  public final String toString() {
    return new String(buffer, 0, length);
  }
}
