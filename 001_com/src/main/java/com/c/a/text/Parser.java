package com.c.a.text;

/**
 * This is an interface of a pluggable parser.
 */
public interface Parser {
    ParseResult parse(String searchText) throws ParseException;

    ParseResult parseAt(String searchText, int fromOffset) throws ParseException;

    ParseResult parseChars(char[] searchText) throws ParseException;

    ParseResult parseCharsAt(char[] searchText, int fromOffset) throws ParseException;
}
