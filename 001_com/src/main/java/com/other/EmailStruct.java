/*
 * Holds one mail recipient with its format (HTML or TEXT), which sections to include and the
 * reason for sending; it can be cloned to derive variants.
 */
package com.other;

public class EmailStruct implements Cloneable
{
    static public final int HTML = 1;
    static public final int TEXT = 2;

    /**
     * A new struct defaults to HTML with every section shown.
     */
    public int    type       = HTML;
    public String recipient  = null;
    public boolean showHeader  = true;
    public boolean showLinks   = true;
    public boolean showDetails = true;
    public boolean showHistory = true;
    public UserProfile up = null;

    public String reason = null;

    public boolean loginIsEmailFormat = false;


    public EmailStruct() {}
    public EmailStruct( String to, String reason )
    {
        this.recipient = to;
        this.reason = reason;
    }

    public EmailStruct( int type, String recip, boolean header, boolean links, boolean details, boolean hist, String reason)
    {
	this.type = type;
	this.recipient = recip;
	showHeader  = header;
	showLinks   = links;
	showDetails = details;
	showHistory = hist;
	this.reason = reason;
    }

    /**
     * Object.clone copies the fields shallowly, so a clone shares the same UserProfile reference
     * as the original.
     */
    @Override
	public Object clone() throws CloneNotSupportedException
    {
	return super.clone();
    }
}
