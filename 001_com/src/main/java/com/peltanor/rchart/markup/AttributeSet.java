/*
 * Holds one parsed markup element as a map of string keys to string values. It always has a TYPE
 * key, such as OBJECT, STRING or CR, and may also have NAME, VALUE and upper-cased attribute keys
 * that the parser adds. Lookups of absent keys give an empty string rather than null, so callers
 * can compare results without null checks.
 */
package com.peltanor.rchart.markup;

import java.util.Hashtable;

public class AttributeSet {

	public static String TAG_OBJECT = "OBJECT";
	public static String TAG_STRING = "STRING";
	public static String TAG_BACK = "BACK";
	public static String TAG_CR = "CR";
	public static String TAG_LF = "LF";
	public static String TAG_IMAGE = "IMAGE";
	public static String TAG_COLOR = "COLOR";
	public static String TAG_FONT = "FONT";
	public static String TAG_BACKGROUND = "BACKGROUND";
	public static String TAG_BORDER = "BORDER";
	public static String TAG_ROTATION = "ROTATION";
	public static String TAG_POSITION = "POSITION";
	public static String TAG_CLICKINFO = "CLICKINFO";
	public static String TAG_ALIGN = "ALIGN";
	public static String TAG_NAME = "NAME";
	public static String TAG_SIZE = "SIZE";
	public static String TAG_ANCHOR = "ANCHOR";
	public static String TAG_TIP = "TIP";
	public static String TAG_MARGIN = "MARGIN";
	public static String KEY_TYPE = "TYPE";
	public static String KEY_NAME = "NAME";
	public static String KEY_VALUE = "VALUE";

	
	
	/**
	 * Only String values are ever stored, which the cast in getAttribute relies on.
	 */
	Hashtable attributes = new Hashtable();
	
	public AttributeSet(String type)
	{
		setAttribute(KEY_TYPE,type);
	}
	
	public AttributeSet(String type, String value)
	{
		this.setAttribute(KEY_TYPE,type);
		this.setAttribute(KEY_VALUE,value);
	}
	
	public void setAttribute(String key, String value)
	{
		// A null value is dropped, so any earlier value for the key stays unchanged.
		if (value == null) return;
		attributes.put(key,value);
	}
	
	/**
	 * Returns the stored value, or "" when the key was never set; for example,
	 * getAttribute("COLOR") on a STRING element gives "".
	 */
	public String getAttribute(String key)
	{
		if (!attributes.containsKey(key))
			return "";
		else
			return (String)attributes.get(key);
	}
	
	public String getType()
	{
		return getAttribute(KEY_TYPE);
	}
	
	public String getName()
	{
		return getAttribute(KEY_NAME);
	}
	
	public String getValue()
	{
		return getAttribute(KEY_VALUE);
	}
	
	/**
	 * Lower-cases both sides before comparing, so value must be non-null; a missing key compares
	 * as "".
	 */
	public boolean isAttributeEqualIgnoreCase(String key, String value)
	{
		return getAttribute(key).toLowerCase().equals(value.toLowerCase());		
	}
}
