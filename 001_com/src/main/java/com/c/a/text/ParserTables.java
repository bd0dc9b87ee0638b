/*
 * Holds static tables and helpers for programs stored as char arrays of instruction codes. CODE_0
 * to CODE_34 are the 35 codes, and argCounts and nextStates each hold 35 entries, so they can be
 * indexed by a code's value. The helpers read operands at fixed distances from an offset into such
 * an array. None of them check bounds, so callers must keep offsets within the array.
 */
package com.c.a.text;

/**
 *
 * Table of the parser's instruction codes and helpers
 *
 */
final class ParserTables {

  static final char  CODE_0 = (char) 0;
  static final char  CODE_1 = (char) 1;
  static final char  CODE_2 = (char) 2;
  static final char  CODE_3 = (char) 3;
  static final char  CODE_4 = (char) 4;
  static final char  CODE_5 = (char) 5;
  static final char  CODE_6 = (char) 6;
  static final char  CODE_7 = (char) 7;
  static final char  CODE_8 = (char) 8;
  static final char  CODE_9 = (char) 9;
  static final char CODE_10 = (char) 10;
  static final char CODE_11 = (char) 11;
  static final char CODE_12 = (char) 12;
  static final char CODE_13 = (char) 13;
  static final char CODE_14 = (char) 14;
  static final char CODE_15 = (char) 15;
  static final char CODE_16 = (char) 16;
  static final char CODE_17 = (char) 17;
  static final char CODE_18 = (char) 18;
  static final char CODE_19 = (char) 19;
  static final char CODE_20 = (char) 20;
  static final char CODE_21 = (char) 21;
  static final char CODE_22 = (char) 22;
  static final char CODE_23 = (char) 23;
  static final char CODE_24 = (char) 24;
  static final char CODE_25 = (char) 25;
  static final char CODE_26 = (char) 26;
  static final char CODE_27 = (char) 27;
  static final char CODE_28 = (char) 28;
  static final char CODE_29 = (char) 29;
  static final char CODE_30 = (char) 30;
  static final char CODE_31 = (char) 31;
  static final char CODE_32 = (char) 32;
  static final char CODE_33 = (char) 33;
  static final char CODE_34 = (char) 34;

  static final int[] argCounts = {
    0,0,0,0,0,0,0,0,0,0,
    2,2,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,1,1,1,0,
    0,0,0,0,0
  };

  static final char[] nextStates = {
    0,1,1,1,4,4,4,7,7,9,
    10,10,12,13,14,15,16,17,18,19,
    20,21,22,23,24,25,26,27,28,29,
    1,12,12,0,34
  };

  static final char[] EMPTY_CHARS_A = new char[]{};
  static final char[] EMPTY_CHARS_B = new char[]{};

  /**
   * Has the same value, -1, that jumpTarget returns when there is no target.
   */
  static final int NONE = -1;
  static final char NUL_CHAR = (char) 0;

  /**
   * Reads the operand one slot after the instruction at ofs.
   */
  static final int  nextCode(char[] data,int ofs) { return data[ofs + 1];}
  static final char codeAtPlus2(final char[] data, int ofs) {return data[ofs+2];}
  static final char codeAtPlus3(final char[] data, int ofs) {return data[ofs+3];}
  static final int plusTwo(final int value) {return value + 2;}
  static final int minusTwo(final int value) {return value - 2;}

  /**
   * Linear scan from ofs to the end of the array; gives false when ofs is at or past the array
   * length.
   */
  static final boolean containsCharFrom(final char character, final char[] data, final int ofs) {
    for (int j = ofs; j < data.length; j++) if (character == data[j]) return true;
    return false;
  }

  static final int advanceTwo(final int value) {return value + 2;}

  // Relative jump: backwards for CODE_13, forwards otherwise; -1 when there is no target
  static final int jumpTarget(char inst[], int pc) {
    // A null program or a zero offset operand yields -1, so a relative offset of 0 cannot be
    // encoded as a jump.
    if (inst == null) return -1;
    int tmp = inst[pc + 1];
    if (tmp == NUL_CHAR) return -1;
    // Example: at pc=10 with operand 4, a CODE_13 instruction targets 6 and any other code targets
    // 14.
    return (inst[pc] == CODE_13 ? (pc - tmp) : (pc + tmp));
  }

  /**
   * ASCII only: letters such as 'é' and non-ASCII digits give false.
   */
  static final boolean isWordChar(char c) {
    return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_');
  }
}
