/*
 * Turns a string containing '@'-delimited tags into an ordered array of AttributeSet elements.
 * tokenize scans the characters once into the parallel tokenTypes and tokenTexts arrays and ends
 * them with an END token. parse then walks those tokens through advance: plain text becomes STRING
 * sets, escape tokens become LF, CR and BACK sets, and each tag becomes an OBJECT set that
 * parseTag and parseAttribute fill in. The token arrays and the read position are instance fields
 * that each parse call overwrites. Malformed tags are reported on standard error and parsing goes
 * on.
 */
package com.peltanor.rchart.markup;

import java.util.Vector;

/** Class to convert marked up strings into groups of text/tag element sets*/

public class MarkupParser {
	
	/**
	 * Token kinds. TAG stands for one '@' delimiter, so a well-formed tag produces one TAG token
	 * to open it and one to close it.
	 */
	final static int TOKEN_TAG = 0;
	final static int TOKEN_TEXT = 1;
	final static int TOKEN_EQUALS = 2;
	final static int TOKEN_NEWLINE = 3;
	final static int TOKEN_RETURN = 4;
	final static int TOKEN_BACK = 5;
	final static int TOKEN_END = 6;
	
	/**
	 * Initial capacity; tokenize enlarges it when a string may yield more tokens, the END marker included.
	 */
	int tokenTypes[] = new int[100];
	String tokenTexts[] = new String[100];	
	/**
	 * tokenCount is the number of tokens the last tokenize wrote, tokenIndex is the next token
	 * advance will read, and currentType and currentText hold the token advance loaded most
	 * recently.
	 */
	int tokenCount = 0;
	int currentType = 0;
	
	int tokenIndex = 0;
	String currentText;


	
	/**
	 * Entered with the opening TAG loaded; it consumes the name, the attributes and the closing
	 * TAG, and leaves the following token loaded for parse.
	 */
	private void parseTag(AttributeSet attribute)
	{
		advance();
		// On a missing name it returns without advancing, so parse sees the offending token next;
		// for "@@" the second '@' opens another OBJECT.
		if (currentType != TOKEN_TEXT)
		{
			reportError("Object name expected");
			return ;
		}
		attribute.setAttribute(AttributeSet.KEY_NAME, currentText);
		advance();		
		// If the closing '@' never comes, the loop stops at END and the set keeps the attributes
		// read so far.
		while (currentType != TOKEN_END)
		{
			switch (currentType)
			{
			case TOKEN_TAG :		
				advance();
				return;
			case TOKEN_TEXT:
				parseAttribute(attribute);
				advance();
				break;
			default:  // skip unexpected tokens
				advance();
			}
		}
	}
	
	/**
	 * Entered with the attribute name loaded. The name is upper-cased, so "color='red'" is stored
	 * under COLOR. The value is left loaded for the caller to advance past.
	 */
	private void parseAttribute(AttributeSet attribute)
	{
		String name = currentText.toUpperCase();
		advance();
		// On error the caller's advance still runs, so the token that broke the pattern is
		// skipped; in "COLOR RED", the RED token is lost.
		if (currentType != TOKEN_EQUALS)
		{
			reportError("Sign = expected after attribute name");
			return;
		}
		advance();
		if (currentType != TOKEN_TEXT)
		{
			reportError("Value for attribute expected");
			return;
		}
		
		attribute.setAttribute(name, currentText);			
		
	}

	private void reportError(String message)
	{
		System.err.println(message);
	}
	
	private void advance() {
		// Past the last token it keeps returning END with empty text, so every loop that waits for
		// END terminates.
		if (tokenIndex >= tokenCount)
		{
			currentText = "";
			currentType = TOKEN_END;
			return;
		}
		currentText = tokenTexts[tokenIndex];
		currentType = tokenTypes[tokenIndex++];				
	}

	
	public AttributeSet[] parse(final String text)
	{
		
		tokenize(text);
		
		Vector attributeSets = new Vector();
		
		tokenIndex = 0;
		advance();
		
		while (currentType != TOKEN_END)
		{
			switch (currentType)
			{
			case TOKEN_TAG :
				// Create an attribute set, initialize type and parse until next tag is detected
				AttributeSet attribute = new AttributeSet(AttributeSet.TAG_OBJECT, currentText);
				attributeSets.addElement(attribute);
				parseTag(attribute);				
				break;
				
			case TOKEN_TEXT:
				attributeSets.addElement(new AttributeSet(AttributeSet.TAG_STRING, currentText));
				advance();				
				break;

			case TOKEN_NEWLINE:
				attributeSets.addElement(new AttributeSet(AttributeSet.TAG_LF));
				advance();				
				break;
			case TOKEN_RETURN:
				attributeSets.addElement(new AttributeSet(AttributeSet.TAG_CR));
				advance();
				break;				
			case TOKEN_BACK:
				attributeSets.addElement(new AttributeSet(AttributeSet.TAG_BACK));
				advance();				
				break;				
				
			default:
				advance();
				break; // Avoid infinite loops in case of unforseen errors. It should not happen
			}
			
		}
		
		AttributeSet result[] = new AttributeSet[attributeSets.size()];
		for (int i=0; i<result.length; i++)
			result[i] = (AttributeSet)attributeSets.elementAt(i);
		
		return result;		
	}
	
	/**
	 * Empty words are dropped so adjacent delimiters give no empty TEXT tokens; the quoted branch
	 * writes its tokens directly, so '' still yields an empty value.
	 */
	private void addToken(String text)
	{
		if (text.length()>0)
		{
			tokenTexts[tokenCount] = text;
			tokenTypes[tokenCount++] = TOKEN_TEXT;			
		}
	}
	
	private void tokenize(final String text)
	{		
		 boolean quoted = false, token= false;
		 tokenCount = 0;
		 // One loop pass emits at most two tokens, plus the final word and END, and the guard caps
		 // passes at 1000; a 5-character input needs 2*5+2 = 12 slots.
		 int capacity = 2 * Math.min(text.length(), 1000) + 2;
		 if (tokenTypes.length < capacity)
		 {
			 tokenTypes = new int[capacity];
			 tokenTexts = new String[capacity];
		 }
		 int index = 0;
		 // The space only splits words inside a tag; in plain text it stays part of the word.
		 char separator = ' ';
		 char quoteChar = '\'';
		 char escapeChar = '\\';
		 String word = "";
		 boolean use = false, end = index >= text.length();
		 int guard=0;
		 boolean escaped;

		 // Input beyond 1000 loop passes is not scanned, and the capacity bound above depends on
		 // this cap.
		 while (!end && ++guard <=1000)
		 {
			 escaped = false;

			 end = index >= text.length();
			 if (end) break;
			 
			 char c = ' ';
	       // Get char only if not at the end.
			 if (!end) c = text.charAt(index);
			 
			 use = false;
			 // A backslash consumes the following character in the same pass and marks it escaped.
			 // A trailing backslash becomes a space and ends scanning.
			 if (c == escapeChar)
			 {
				 if (index + 1 < text.length())
				 {
					 index++;
					 c = text.charAt(index);
					 escaped = true;
				 }
				 else
				 {
					 c = ' ';
					 end = true;
				 }
			 }
			 if (quoted)
			 {
				 // An escaped quote is kept as a literal character. The closing quote, or the end
				 // of input, emits the collected text as one TEXT token even when it is empty.
				 if (!end &&  (c != quoteChar || escaped))
				 		word += c;
				 if ((c == quoteChar && !escaped) || end) 
				 {
					 quoted = false;
					 tokenTexts[tokenCount] = word;
					 tokenTypes[tokenCount++] = TOKEN_TEXT;
					 word = "";
					 
				 }
				 use = true;
			 }
			 else if (token)
			 {
				 // Inside a tag an '@' closes it, '=' and spaces flush the current word, and a
				 // quote starts a quoted value.
				 if (c == '@') 
				 {
					 tokenTypes[tokenCount++] = TOKEN_TAG;
					 use = true;
					 token = false;
				 }
				 else if (c == '=') 
				 {
					 addToken(word);
					 word = "";
					 tokenTypes[tokenCount++] = TOKEN_EQUALS;
					 use = true;
				 }
				 else
					 if (c == quoteChar) 
					 {
						 addToken(word);
						 word = "";
						 quoted = true;
						 use = true;
					 }
					 else 
						 if (c == separator) 
						 {
							 addToken(word);
							 word = "";
							 use = true;
						 }
						 else
						 {
							 word += c;
							 use = true;
						 }
			 }
			 else
				 if (c == '@' && !escaped) 
				 {
					 // An unescaped '@' flushes the pending text and opens a tag; "\@" falls
					 // through to the literal branch and adds a plain '@'.
					 addToken(word);
					 word = "";
					 use = true;
					 tokenTypes[tokenCount++] = TOKEN_TAG;
					 token = true;
				 }
				 else
					 if (escaped && c == 'n') 
					 {
						 // "\n", "\b" and "\r" become NEWLINE, BACK and RETURN tokens; any other
						 // escaped character is appended literally.
						 addToken(word);
						 word = "";
						 tokenTypes[tokenCount++] = TOKEN_NEWLINE;
						 use = true;
					 }
					 else 
					 if (escaped && c == 'b') 
				 	 {
						 addToken(word);
						 word = "";
						 tokenTypes[tokenCount++] = TOKEN_BACK;
						 use = true;
				 	 }
					 else 
					 if (escaped && c == 'r') 
					 {
						 addToken(word);
						 word = "";
						 tokenTypes[tokenCount++] = TOKEN_RETURN;
						 use = true;
					 }
					 else
					 {
						 word += c;
						 use = true;
					 }
			 // Each branch sets use, so index moves on one position per pass, after any extra step
			 // taken for an escape.
			 if (use) 
			 {
				index ++;
				c=' ';
			 }
			 
			 if (end) break;
		 }
		 // Flushes trailing text and appends END, which parse's loop needs in order to stop.
		 addToken(word);
		 tokenTypes[tokenCount++] = TOKEN_END;
					 
		 
	 }
	
	
}
