/*
 * Splits text from a Reader into Token objects with a table-driven automaton whose tables are
 * unpacked from run-length strings when the class loads. Characters are read into a buffer that
 * can grow. scanToken starts each token at bufferPos and follows the automaton while transitions
 * exist, keeping the longest accepting match. It then maps the accepting state to a case number
 * that either builds a Token or skips the match and scans again. The buffer positions tokenStart,
 * bufferPos, limit and markPos are shared with fillBuffer, which shifts all of them when it moves
 * the pending text to the front.
 */
package com.d.tokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

class Tokenizer
{
  /** this buffer contains the text to be scanned */
  private          char   buffer[] = new char[BUFFER_SIZE];
  
  private          int bufferLimit;
  
  /** The current lexical state */
  private          int state       = START_STATE;

  /** the current state of the automaton */
  private          int        currentState;

  private          int markPos;

  /** the scan position within the buffer */
  private          int limit;

  /** the first active index in the buffer */
  private          int tokenStart;  

  /* error messages for various scanner errors */
  private static final     String ERROR_MESSAGES[] ={"","",""};

  /**
   * Indexed by automaton state, giving the case number that the switch in scanToken dispatches on.
   */
  private static final int TOKEN_TYPES[] = buildTokenTypes();

  /**
   * One entry per automaton state: the offset in TRANSITIONS to which a character class is added
   * to find the next state.
   */
  private static final int STATE_BASE[] = buildStateBase();

  private static final int TRANSITIONS[] = buildTransitions();

  /**
   * Per-state bits: bit 1 marks an accepting state, and bit 8 marks a state after which no longer
   * match is possible.
   */
  private static final int ACCEPT_FLAGS[] = buildAcceptFlags();

  public Token nextToken()
    throws IOException
  {
    // Returns null once the input is used up with no pending characters, and throws Error when the
    // input matches no rule.
    return scanToken();
  }

  Tokenizer(Reader in)
  {
    this.reader = in;
  }
  
  Tokenizer(InputStream in)
  {
  	this(new InputStreamReader(in));
  }
  
  /**
   * Maps each 16-bit character to a character class, which is the column added to STATE_BASE
   * during a transition lookup.
   */
  private      char charMap[] = CHAR_MAP;
  
  /**
   * Reads pairs of chars, a repeat count followed by a value, and fills map from index 0 onward.
   */
  private static char[] decodeChars(String s) {
    char[] map = new char[0x10000]; // 16bit Unicode
    int count = 0;
    for (int i = 0; i < 1140;) {
      int high = s.charAt(i++);
      int low = s.charAt(i++);
      int value = (high << 16) | low;
      // The do-while writes the value once even for a count of zero, and the cast to char keeps
      // only the low 16 bits, which is low.
      do map[count++] = (char)value; while (--high > 0);
    }
    return map;
  }
  
  private static final int BUFFER_SIZE = 16384;
  private static final int NO_STATE = -1;
  private static final int START_STATE = 0;
  private static final String ACCEPT_TEXT = "";
  private static final String TRANSITION_TEXT = "";
  private static final String TRANSITION_DATA = "";
  private static final String JUMP_TEXT = "";
  private static final String CHAR_MAP_TEXT = "";
  private static final char[] CHAR_MAP = decodeChars(CHAR_MAP_TEXT);
  private static final int STATES[] = {0,0};

  private static int[] buildTokenTypes() {
    int[] tokenTypes = new int[38];
    decodeRuns(TRANSITION_TEXT, 0, tokenTypes);
    return tokenTypes;
  }
  private static int[] buildAcceptFlags() {
    int[] acceptFlags = new int[38];
    decodeAcceptFlags(ACCEPT_TEXT, 0, acceptFlags);
    return acceptFlags;
  }
  private static int[] buildTransitions() {
    int[] transitions = new int[330];
    decodeTransitions(TRANSITION_DATA, 0, transitions);
    return transitions;
  }
  /**
   * Run-length pairs of count and value, with one subtracted from each stored value, so a pair (4,
   * 1) writes -1 four times; -1 is the no-transition marker that scanToken tests.
   */
  private static int decodeTransitions(String s, int count, int[] transitions) {
    for (int i = 0; i < s.length();) {
      int nextState = s.charAt(i++);
      int transition = s.charAt(i++) - 1;
      do transitions[count++] = transition; while (--nextState > 0);
    }
    return count;
  }
  private static int[] buildStateBase() {
    int[] stateBase = new int[38];
    decodeStateBase(JUMP_TEXT, 0, stateBase);
    return stateBase;
  }
  /**
   * Same run-length scheme as decodeTransitions, but values are stored unchanged.
   */
  private static int decodeRuns(String s, int count, int[] tokenTypes) {
    for (int i = 0; i < s.length();) {
      int count2 = s.charAt(i++);
      char tokenType = s.charAt(i++);
      do tokenTypes[count++] = tokenType; while (--count2 > 0);
    }
    return count;
  }

  /**
   * Each pair gives exactly one entry, with the first char in the upper 16 bits; for example, the
   * pair (1, 5) gives 65536 + 5 = 65541.
   */
  private static int decodeStateBase(String s, int count, int[] stateBase) {
    for (int i = 0; i < s.length();) {
      int bitMask = s.charAt(i++);
      int charBase = s.charAt(i++);
      bitMask <<= 16;
      int result = bitMask | charBase;
      stateBase[count++] = result;
    }
    return count;
  }
  private static int decodeAcceptFlags(String s, int count, int[] acceptFlags) {
    for (int i = 0; i < s.length();) {
      int count2 = s.charAt(i++);
      char acceptFlag = s.charAt(i++);
      do acceptFlags[count++] = acceptFlag; while (--count2 > 0);
    }
    return count;
  }
  
  /**
   * Returns true at end of stream and false after a read. Moving the token to index 0 first keeps
   * the characters still needed for the current match while freeing room at the end.
   */
  private boolean fillBuffer() throws IOException
  {
    if (tokenStart > 0)
    {

      System
          .arraycopy(buffer, tokenStart, buffer, 0, bufferLimit - tokenStart);

      bufferLimit -= tokenStart;
      limit -= tokenStart;
      bufferPos -= tokenStart;
      markPos -= tokenStart;
      tokenStart = 0;
    }

    /* is the buffer big enough? */
    if (limit >= buffer.length)
    {
      /* if not: blow it up */
      char newBuffer[] = new char[limit * 2];
      // The new array holds limit * 2 chars, so limit 16384 gives 32768, and copied characters
      // keep their indices so all positions stay valid.
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
    }

    /* finally: fill the buffer with new input */
    int numRead = reader.read(buffer, bufferLimit, buffer.length - bufferLimit);

    // read gives -1 at end of stream; bufferLimit is left unchanged in that case.
    if (numRead < 0)
    {
      return true;
    }

    bufferLimit += numRead;

    return false;
  }
  

  /**
   * Setting bufferLimit to tokenStart drops any buffered input, so the next scan finds no
   * characters and sees eof.
   */
  private final void close() throws java.io.IOException
  {
    eof = true;
    bufferLimit = tokenStart;
    if (reader != null)
    {
      reader.close();
    }
  }
  

  /**
   * Points the scanner at a new reader and clears all positions, counters and the lexical state;
   * the old buffer array is reused but treated as empty.
   */
  private final void reset(Reader reader)
  {
    this.reader = reader;
    atStart = true;
    eof = false;
    tokenStart = 0;
    bufferLimit = 0;
    markPos = 0;
    bufferPos = 0;
    limit = 0;
    charCount = 0;
    columnCount = 0;
    lineCount = 0;

    state = START_STATE;
  }

  private final int getState()
  {
    return state;
  }
  
  private final void setState(int newState)
  {
    state = newState;
  }
  
  /**
   * The text of the last match runs from tokenStart up to, but not including, bufferPos.
   */
  private final String getText()
  {
      return new String(buffer, tokenStart, (bufferPos - tokenStart) );
  }

  private final char charAt(int index)
  {
    return buffer[tokenStart + index];
  }

  private final int tokenLength()
  {
    return bufferPos - tokenStart;
  }
  
  /**
   * A code outside ERROR_MESSAGES falls back to MSG_EMPTY; the method always throws, so it never
   * returns normally.
   */
  private void error(int errorCode)
  {
    
    String message;

    try
    {
      message = ERROR_MESSAGES[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      message = ERROR_MESSAGES[MSG_EMPTY];
    }

    throw new Error(message);
  }
  
  /**
   * Moves the end of the match back by number characters, so they are scanned again; it may not
   * move before tokenStart.
   */
  private void pushBack(int number)
  {
    if (number > tokenLength())
      error(MSG_OVERFLOW);

    bufferPos -= number;
  }

  /** the current input stream reader */
  private          Reader                reader;
  
  private          boolean eof;

  private          boolean atStart = true;

  /** the end of the last matched token in the buffer */
  private          int bufferPos;
  
  private          int columnCount;
  private          int lineCount;
  private          int charCount;

  private          Token lastToken = null;
  
   /* error codes */
  private static final     int MSG_UNEXPECTED = 1;
  
  private static final     int MSG_OVERFLOW = 2;
  private static final     int MSG_EMPTY = 0;

      private static final String JAVA_TEXT_RUN_TEXT = "";

  private Token scanToken()
    throws IOException
  {
    // Fields are cached in locals and must be reloaded after every fillBuffer call, because it can
    // replace buffer and shift positions.
    int absoluteLimit = bufferLimit;
    char[] charPointer = buffer;
    char[] charMapPointer = charMap;
    int[] transitionBase = TRANSITIONS;
    int[] stateBase = STATE_BASE;
    int[] acceptFlagsPointer = ACCEPT_FLAGS;

    main_Loop:
    do
    {
      // end of the longest match found so far
      int markedPos = bufferPos;
      int lastAcceptedTokenType = -1;
      
      tokenStart = markedPos;
      
      limit = markedPos;

      // STATES maps the lexical state to the automaton's start state.
      currentState = STATES[state];
      int currentCharIndex = markedPos;
      
      int characterCode;

      inReading_Loop:
      do
      {
        if (currentCharIndex < absoluteLimit)
        {
          characterCode = (int) (charPointer[currentCharIndex++]);
        }
        else
        {
          if (eof)
          {
            characterCode = -1; // end of input
            break inReading_Loop;
          }
          else
          {
            // Positions are stored in fields before the refill so that fillBuffer shifts them too,
            // and they are read back right after.
            limit = currentCharIndex;
            bufferPos = markedPos;
            boolean eofResult = fillBuffer();

            currentCharIndex = limit;
            markedPos     = bufferPos;
            charPointer = buffer;
            absoluteLimit   = bufferLimit;

            if (eofResult)
            {
              characterCode = -1; // end of input
              break inReading_Loop;
            }
            else
            {
              characterCode = (int) (charPointer[currentCharIndex++]);
            }
          }
        }

        // look up the next state
        int transitionBaseCharacterCount = transitionBase[stateBase[currentState]
            + charMapPointer[characterCode]];

        // The next state is TRANSITIONS[base + class]; for example, base 10 and class 3 read entry
        // 13. A value of -1 means the automaton is dead, and the last accepted match stands.
        if (transitionBaseCharacterCount == -1)
          break inReading_Loop; // If -1 then no more transitions exist for this state, so break

        currentState = transitionBaseCharacterCount;
        
        final int acceptationFlags = acceptFlagsPointer[currentState];

        // Recording the state and end position lets a longer attempt that later fails fall back to
        // this match.
        if ((acceptationFlags & 1) == 1)
        { // this is a final state
          lastAcceptedTokenType = currentState;
          markedPos = currentCharIndex;
          if ((acceptationFlags & 8) == 8) 
            break inReading_Loop; // no longer match possible, so break
          
        }
        
      }
      while (true);

      // Characters read past the longest match are not consumed; the next scan starts again from
      // bufferPos.
      bufferPos     = markedPos;

      int tokenType = -1;
      // -1 means nothing was accepted, which sends control to the default case.
      if (lastAcceptedTokenType < 0) { tokenType =  lastAcceptedTokenType;}
      else {tokenType =  TOKEN_TYPES[lastAcceptedTokenType];};
      
      switch (tokenType)
      {
        case 1:
          lastToken = new Token(getText(), Token.TokenType.ERROR);
          return lastToken;
        case 2:
            // a number directly after a number is an error
            if (lastToken != null && lastToken.getType() == Token.TokenType.NUMBER) {
              lastToken = new Token(getText(), Token.TokenType.ERROR);
              return lastToken;
            }
            lastToken = new Token(getText(), Token.TokenType.NUMBER);
            return lastToken;
        case 3:
          lastToken = new Token(getText(), Token.TokenType.WORD);
          return lastToken;
        case 4:
          lastToken = new Token(getText(), Token.TokenType.PUNCTUATION);
          return lastToken;
        case 5:
          lastToken = new Token(getText(), Token.TokenType.SPACE);
          return lastToken;
        case 6:
          {
            String text = getText();
            int index = text.indexOf(JAVA_TEXT_RUN_TEXT);
            // Keeps only the text before the first occurrence of JAVA_TEXT_RUN_TEXT.
            lastToken = new Token(text.substring(0, index), Token.TokenType.ORDINAL_DAY);
            return lastToken;
          }
        case 7:
          // Drops the first character of the match.
          lastToken = new Token(getText().substring(1), Token.TokenType.APOS_YEAR);
          return lastToken;
        // these matches produce no token, so scanning goes on
        case 8:
        // continue restarts main_Loop, so the next token begins at the new bufferPos.
        case 14: continue;
        case 13: continue;
        case 12: continue;
        case 11: continue;
        case 10: continue;
        case 9: continue;
        default:
           {
            // End of input with no characters consumed marks eof and returns null; any other
            // failure, such as a character with no transition from the start state, throws through
            // error.
            if (characterCode == -1 && tokenStart == limit)
            {
              eof = true;
             return null;
            }
            else
            {
              error(MSG_UNEXPECTED);
            }
          }
      }
    }
    while (true);
  }
}
