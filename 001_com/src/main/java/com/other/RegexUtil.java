/*
 * Wraps the Apache ORO Perl5 engine in static helpers for whole-string matching, first-match
 * lookup, splitting and replacement. Each call builds its own compiler and matcher, so calls share
 * no state and patterns are compiled anew every time. Bad patterns are passed to ExceptionHandler
 * along with a "Bad pattern" message.
 */
package com.other;

import java.util.Vector;

public abstract class RegexUtil {

    /**
     * The whole string must match, . also matching line breaks (so ".*" matches any mail); a bad
     * pattern is reported and treated as no match, never thrown.
     */
    public static boolean matches(String string_I, String pattern_I) {
       	org.apache.oro.text.regex.PatternCompiler parser = new org.apache.oro.text.regex.Perl5Compiler();
        org.apache.oro.text.regex.PatternMatcher matcher = new org.apache.oro.text.regex.Perl5Matcher();
        org.apache.oro.text.regex.Pattern compiledPattern=null;
        try {
        	compiledPattern=parser.compile(pattern_I, 1|org.apache.oro.text.regex.Perl5Compiler.SINGLELINE_MASK);
        } catch (org.apache.oro.text.regex.MalformedPatternException e) {
        	ExceptionHandler.handleException(e);
        	ExceptionHandler.addMessage("Bad pattern: "+pattern_I+":"+e.getMessage());
        	return false;
        }
        return matcher.matches(string_I,compiledPattern);	
        
    }
    
    /**
     * Returns the text of capturing group 1 in the first match, for example pattern "id=(\d+)" on
     * "x id=42" gives "42"; no match or a bad pattern gives the empty string.
     */
    public static String firstGroup(String string_I, String pattern_I) {
    	org.apache.oro.text.regex.MatchResult matchResult= firstMatch(string_I,pattern_I);
    	if(matchResult!=null) {
    		return matchResult.group(1);
    	} else {
    		return "";
    	}
    }
    
    /**
     * Finds the first match anywhere in the string, ^ and $ also at line breaks; returns null on
     * no match or a bad pattern.
     */
    public static org.apache.oro.text.regex.MatchResult firstMatch(String string_I, String pattern_I) {
        org.apache.oro.text.regex.PatternCompiler parser = new org.apache.oro.text.regex.Perl5Compiler();
        org.apache.oro.text.regex.PatternMatcher matcher = new org.apache.oro.text.regex.Perl5Matcher();
        org.apache.oro.text.regex.Pattern compiledPattern=null;
        try {
        	compiledPattern=parser.compile(pattern_I, 1|org.apache.oro.text.regex.Perl5Compiler.MULTILINE_MASK);
        } catch (org.apache.oro.text.regex.MalformedPatternException e) {
        	ExceptionHandler.handleException(e);
        	ExceptionHandler.addMessage("Bad pattern: "+pattern_I+":"+e.getMessage());
        	return null;
        }
        // contains looks for a match anywhere in the string, unlike matches; getMatch then returns
        // that match.
        if(!matcher.contains(string_I,compiledPattern)) {		
        	return null;
        }
        return matcher.getMatch();        
    }
    
    /**
     * Splits at every match of the pattern, so literal text such as " AND " works as a plain
     * separator; the 0 passed to Util.split as its limit removes any cap on the number of pieces.
     */
    public static Vector split(String string_I, String pattern_I) {
    	org.apache.oro.text.regex.Pattern compiledPattern=null;
        org.apache.oro.text.regex.PatternCompiler parser = new org.apache.oro.text.regex.Perl5Compiler();
        org.apache.oro.text.regex.Perl5Matcher matcher = new org.apache.oro.text.regex.Perl5Matcher();
        int startFrom=0;
        try {
        	compiledPattern=parser.compile(pattern_I, 1);
        } catch (org.apache.oro.text.regex.MalformedPatternException e) {
        	ExceptionHandler.handleException(e);
        	ExceptionHandler.addMessage("Bad pattern: "+pattern_I+":"+e.getMessage());
	}
        return org.apache.oro.text.regex.Util.split(matcher,compiledPattern,string_I,startFrom);        
    }
    
    /**
     * Example: "a,b" becomes "a b".
     */
    public static String commasToSpaces(String src_I) {
    	return replaceAll(src_I,","," ");
    }
    
    /**
     * Puts a backslash before each double quote: a"b becomes a\"b.
     */
    public static String escapeQuotes(String src_I) {
    	return replaceAll(src_I,"\"","\\\"");
    }
    
    
    /**
     * Replaces every regex match with replace_I, which StringSubstitution inserts literally; the
     * count of -1 means all matches are replaced.
     */
    public static String replaceAll(String src_I, String pattern_I, String replace_I) {
    	// Returns the source unchanged when any argument is null or when the pattern text does not
    	// occur literally in it, so the regex runs only after that literal text is found.
    	if(src_I==null||pattern_I==null||replace_I==null||src_I.indexOf(pattern_I)==-1) {
    		return src_I;
    	}
    	org.apache.oro.text.regex.Pattern compiledPattern=null;
        org.apache.oro.text.regex.PatternCompiler parser = new org.apache.oro.text.regex.Perl5Compiler();
        org.apache.oro.text.regex.Perl5Matcher matcher = new org.apache.oro.text.regex.Perl5Matcher();
        
        int maxReplace=-1;
        int refGroup=0;
    	String copyPattern=pattern_I;
    	String copyReplace=replace_I;
    	try {
    		compiledPattern=parser.compile(copyPattern, 1);
    	} catch (org.apache.oro.text.regex.MalformedPatternException e) {
    		ExceptionHandler.handleException(e);
    		ExceptionHandler.addMessage("Bad pattern: "+copyPattern+":"+e.getMessage());
    	}
        return org.apache.oro.text.regex.Util.substitute(matcher,compiledPattern,new org.apache.oro.text.regex.StringSubstitution(copyReplace),src_I,maxReplace);
    }
}
