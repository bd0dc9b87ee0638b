/*
 * Declares a pluggable compiler from search text, given as a String or a char array, to an ORO
 * Pattern, optionally starting at an offset; each method may reject input with
 * MalformedPatternException.
 */
package com.c.a.text;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * This is an interface of a pluggable parser.
 */
public interface Parser {
    Pattern parse(String searchText) throws MalformedPatternException;

    Pattern parseAt(String searchText, int fromOffset) throws MalformedPatternException;

    Pattern parseChars(char[] searchText) throws MalformedPatternException;

    Pattern parseCharsAt(char[] searchText, int fromOffset) throws MalformedPatternException;
}
