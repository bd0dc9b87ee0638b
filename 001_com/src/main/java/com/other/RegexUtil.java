package com.other;

import java.util.Vector;

public abstract class RegexUtil {

    /**
     * A bad pattern is reported and treated as no match, never thrown.
     */
    public static boolean matches(String string_I, String pattern_I) {
       	com.c.a.text.Parser parser = new com.lib.regex.text.DefaultParser();
        com.lib.regex.text.RegexMatcher matcher = new com.lib.regex.text.DefaultMatcher();
        com.lib.regex.text.CompiledPattern compiledPattern=null;
        try {
        	// Each call parses the pattern again, so nothing compiled is kept between calls.
        	compiledPattern=parser.parseAt(pattern_I, 1);
        } catch (com.lib.regex.text.BadPatternException e) {
        	ExceptionHandler.handleException(e);
        	ExceptionHandler.addMessage("Bad pattern: "+pattern_I+":"+e.getMessage());
        	return false;
        }
        return matcher.matches(string_I,compiledPattern);	
        
    }
    
    /**
     * Returns "" both when there is no match and when the pattern cannot be parsed.
     */
    public static String firstGroup(String string_I, String pattern_I) {
    	com.lib.regex.text.MatchResult matchResult= firstMatch(string_I,pattern_I);
    	if(matchResult!=null) {
    		return matchResult.group(1);
    	} else {
    		return "";
    	}
    }
    
    /**
     * The whole string must match, not just part of it; returns null on no match or a bad pattern.
     */
    public static com.lib.regex.text.MatchResult firstMatch(String string_I, String pattern_I) {
        com.c.a.text.Parser parser = new com.lib.regex.text.DefaultParser();
        com.lib.regex.text.RegexMatcher matcher = new com.lib.regex.text.DefaultMatcher();
        com.lib.regex.text.CompiledPattern compiledPattern=null;
        try {
        	compiledPattern=parser.parseAt(pattern_I, 1);
        } catch (com.lib.regex.text.BadPatternException e) {
        	ExceptionHandler.handleException(e);
        	ExceptionHandler.addMessage("Bad pattern: "+pattern_I+":"+e.getMessage());
        	return null;
        }
        if(!matcher.matches(string_I,compiledPattern)) {		
        	return null;
        }
        return matcher.getMatch();        
    }
    
    /**
     * The pattern is a regular expression, so metacharacters in the separator are not taken
     * literally. A bad pattern is only logged, and split is still called with a null pattern.
     */
    public static Vector split(String string_I, String pattern_I) {
    	com.lib.regex.text.CompiledPattern compiledPattern=null;
        com.c.a.text.Parser parser = new com.lib.regex.text.DefaultParser();
        com.lib.regex.text.DefaultMatcher matcher = new com.lib.regex.text.DefaultMatcher();
        int startFrom=0;
        try {
        	compiledPattern=parser.parseAt(pattern_I, 1);
        } catch (com.lib.regex.text.BadPatternException e) {
        	ExceptionHandler.handleException(e);
        	ExceptionHandler.addMessage("Bad pattern: "+pattern_I+":"+e.getMessage());
	}
        return com.lib.regex.text.PatternUtil.split(matcher,compiledPattern,string_I,startFrom);        
    }
    
    public static String commasToSpaces(String src_I) {
    	return replaceAll(src_I,","," ");
    }
    
    /**
     * Each double quote becomes a backslash followed by a quote.
     */
    public static String escapeQuotes(String src_I) {
    	return replaceAll(src_I,"\"","\\\"");
    }
    
    
    public static String replaceAll(String src_I, String pattern_I, String replace_I) {
    	// A plain substring check skips regex work when the pattern cannot match literally; for
    	// regex patterns whose text does not appear in the source, this also returns the input
    	// unchanged.
    	if(src_I==null||pattern_I==null||replace_I==null||src_I.indexOf(pattern_I)==-1) {
    		return src_I;
    	}
    	com.lib.regex.text.CompiledPattern compiledPattern=null;
        com.c.a.text.Parser parser = new com.lib.regex.text.DefaultParser();
        com.lib.regex.text.DefaultMatcher matcher = new com.lib.regex.text.DefaultMatcher();
        
        // A limit of -1 replaces every match.
        int maxReplace=-1;
        int refGroup=0;
    	String copyPattern=pattern_I;
    	String copyReplace=replace_I;
    	try {
    		compiledPattern=parser.parseAt(copyPattern, 1);
    	} catch (com.lib.regex.text.BadPatternException e) {
    		ExceptionHandler.handleException(e);
    		ExceptionHandler.addMessage("Bad pattern: "+copyPattern+":"+e.getMessage());
    	}
        return com.lib.regex.text.PatternUtil.substitute(matcher,compiledPattern,new com.lib.regex.text.Substitution(copyReplace,refGroup),src_I,maxReplace);
    }
}
