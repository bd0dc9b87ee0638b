package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ListEditor handles the MVC operations of list editing.
 * <p>
 * Subclass will override this class to specify the exact behaviors
 * of the process.
 *
 */
public abstract class ListEditor
{
	public static final String ACTION_ADD = "add"; 
	public static final String ACTION_EDIT = "edit"; 
	public static final String ACTION_COPY = "copy"; 
	public static final String ACTION_CLEAR = "clear"; 
	public static final String ACTION_DELETE = "delete"; 
	public static final String ACTION_MOVE_UP = "moveup"; 
	public static final String ACTION_MOVE_DOWN = "movedown"; 
	public static final String ACTION_MOVE_TOP = "movetop"; 
	public static final String ACTION_MOVE_BOTTOM = "movebottom"; 

    /**
     * Create a new item in the list.
     *
     * @param request
     * @param list
     * @param category
     * @return the created item
     */
    abstract Object createItem( Request request, DropdownHashtable list, String category );
     
    /** 
     * Edit an item in the list.
     *
     * @param request
     * @param list
     * @param category
     * @return the edited item
     */
    abstract Object editItem( Request request, DropdownHashtable list, String category ) ;
    abstract Object copyItem( Request request, DropdownHashtable list, String category ) ;

    abstract Object clearItems( Request request, DropdownHashtable list, String category ) ;
    
    /**
     * Test to see if the item can be deleted.
     * @param request a Request object
     * @param list a DropdownHashtable
     * @param key a string
     * @return boolean
     */
    abstract boolean canDelete( Request request, DropdownHashtable list, String key );

    /**
     * Render the data items right of the key. 
     * @param request a Request object
     * @param key a string
     * @return the html for the cell
     */
    abstract String renderCell( Request request, String key, int size );

    /**
     * Render the cells at the end of the row.
     * @param key a string
     * 
     */
    abstract String renderRowTail( String key, int size );

    /**
     * Do any processing required after the update.
     * 
     * @param request Standard request
     * @param value the returned map item from create or edit actions.
     */
    abstract void afterUpdate( Request request, Object value );

    /**
     * Returns the string displayed for the specified key. Handles special cases
     * like blank and comma
     *
     * @param key the item key
     * @return the displayname for the specified key
     */
    public static String getDisplayName( String key )
    {
        // A null key throws here. An empty key gets a visible placeholder, so a blank
        // configuration value still shows up as a row label instead of an empty cell.
        if ( key.length() == 0 )
        {
            // Configuration values (Status, os wordlist, etc)
            // can be blank etc.
            // Convert to something visible.
            key += "no name";
        }
        // Commas in the key are turned into spaces for display only; the stored key keeps its
        // commas.
        return RegexUtil.commasToSpaces( key );
    }


    /**
     * Escape the html characters ", <, > and &.
     * 
     * @param sIn the string that is to be escaped
     * @return the mapped string
     *  
     */
    public static String escapeHtml( String sIn )
    {
        // A null input throws here. Each of the four characters becomes its entity and everything
        // else is copied unchanged, so "a<b" becomes "a&lt;b". Single quotes are not escaped, so
        // callers should put the result only inside double-quoted attributes or element text.
        int len = sIn.length();
        StringBuffer secondBuffer = new StringBuffer( "" );
        char testChar;

        for ( int pos = 0; pos < len; pos++ )
        {
            testChar = sIn.charAt( pos );
            if ( testChar == '\"' )
            {
                secondBuffer.append( "&quot;" );
            }
            else if ( testChar == '>' )
            {
                secondBuffer.append( "&gt;" );
            }
            else if ( testChar == '<' )
            {
                secondBuffer.append( "&lt;" );
            }
            else if ( testChar == '&' )
            {
                secondBuffer.append( "&amp;" );
            }
            else
            {                    
                secondBuffer.append( testChar );
            }
        }
        return secondBuffer.toString();
    }

    /**
     * Main action handler for processing request and modifying
     * appropriate mvc pairs.
     *
     * @param request a standard Request object
     * @param list a DropdownHashtable
     * @param category a string
     */
    public Object handleAction( Request request, DropdownHashtable list, String category )
    {
        // Only the add, edit, copy and clear actions set this. Delete, move, reorder and
        // sort-order updates leave it null, so afterUpdate never runs for them and the caller gets
        // null back.
        Object map = null;
        ConfigInfo configInfo = ContextManager.getConfigInfo(request);
        try
        {
            // A sort-order update replaces the whole branch. When the flag is present, the key and
            // action attributes are ignored for this request.
            String delta = request.getAttribute("SORTORDERUPDATE");
            if ( delta != null && delta.length() > 0 )
            {
                // The order is stored in the list itself under the reserved key "SORTORDER". This
                // is why renderList skips that key when it builds rows.
                list.put( "SORTORDER", request.getAttribute( "SORTORDER" ) );
                configInfo.updateHashtable( category, list );
            }
            else
            {
                String key = request.getAttribute( "key" );
                String action = request.getAttribute( "action" );
                
                if ( ACTION_ADD.equals( action ))
                {
                    map = createItem( request, list, category );
                }
                else if ( ACTION_EDIT.equals( action ))
                {
                    map = editItem( request, list, category );
                }
                else if ( ACTION_COPY.equals( action ))
                {
                	// A copy request for a key that has since been removed falls back to creating
                	// a new item. The copy hook therefore only ever sees a key that is present in
                	// the list.
                	if ( list.get( key ) == null )
                	{
                		// the item no longer exists, so create it
                        map = createItem( request, list, category );
                	}
                	else
                	{
                		map = copyItem( request, list, category );
                	}
                }
                else if ( ACTION_CLEAR.equals( action ))
                {
                    map = clearItems( request, list, category );
                }
                else if ( ACTION_DELETE.equals( action ) )
                {
                    // Removal happens at once if any of three things is set: confirmation is
                    // globally disabled, this request comes back from the confirmation page, or a
                    // config sequence is running. Otherwise the request is redirected to ask
                    // first.
                    if ( ( ContextManager.getGlobalProperties( request ).getProperty( "disableConfirmDelete" ) != null )
                            || ( request.mCurrent.get( "confirmed-delete" ) != null )
                            || ( request.mCurrent.get( "configsequence" ) != null ) )
                    {
                        // Even a confirmed delete is skipped without any message when the subclass
                        // refuses it. The list is saved only when something was actually removed.
                        if ( canDelete( request, list, key ) )
                        {
                            list.remove( key );
                            configInfo.updateHashtable( category, list );
                        }
                    }
                    else
                    {
                        // dispatch to confirmation page
                        request.mLongTerm.put( "CD-forwardpage", request.mCurrent.get( "page" ));
                        // These long-term attributes let the confirmation page return to the same
                        // page, category and key after the user confirms.
                        request.mLongTerm.put( "CD-key", key );
                        if ( request.mCurrent.get( "category" ) != null )
                        {
                            request.mLongTerm.put( "CD-category", request.mCurrent.get( "category" ) );
                        }
                        // The page is switched and the chain is run again inside this call, so the
                        // confirmation page is produced within the current request.
                        request.mCurrent.put( "page", "com.other.ConfirmDelete" );
                        HttpHandler.getInstance().processChain( request );
                    }
                }
                else if ( ACTION_MOVE_UP.equals( action ))
                {
                    // This check is always true for a non-null list, because the parameter is
                    // declared as this type. A null list skips the move.
                    if ( list instanceof DropdownHashtable )
                    {
                        list.moveup( key );
                        configInfo.updateHashtable( category, list );
                    }
                }
                else if ( ACTION_MOVE_DOWN.equals( action ))
                {
                    if ( list instanceof DropdownHashtable )
                    {
                        list.movedown( key );
                        configInfo.updateHashtable( category, list );
                    }
                }
                else if ( ACTION_MOVE_TOP.equals( action ))
                {
                    if ( list instanceof DropdownHashtable )
                    {
                        list.movetop( key );
                        configInfo.updateHashtable( category, list );
                    }
                }
                else if ( ACTION_MOVE_BOTTOM.equals( action ))
                {
                    if ( list instanceof DropdownHashtable )
                    {
                        list.movebottom( key );
                        configInfo.updateHashtable( category, list );
                    }
                }
                else if ("reorder".equals( action ))
                {
                    // If the attribute is absent and this returns null, the loop throws. The
                    // exception handler below then catches it and nothing is reordered.
                    String[] keys = request.getAttributes("THELIST[]");
                    // Purge bad characters from the submitted keys.
                    for (int x = 0; x < keys.length; x++ )
                    {
                        // Keys are sanitized before reordering, so a submitted key that contains
                        // removed characters will no longer match its stored key.
                        keys[x] = InputSanitizer.sanitize(keys[x] );
                    }

                    if ( list instanceof DropdownHashtable )
                    {
                        list.reorder( keys );
                        configInfo.updateHashtable( category, list );
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in the branches above is handled here and not rethrown. A map created
            // before the failure still reaches afterUpdate.
            ExceptionHandler.handleException( e );
        }

        // Run the hook for after the update. Do this last to assure that all
        // update actions have been performed.
        if ( map != null )
        {
            // This runs last so that the hook sees the list after every change above has been
            // applied and saved.
            afterUpdate( request, map );
        }
         
        return map;
    }
    

    /**
     * Renders the list without edit links.
     *  
     * @param request incoming request object
     * @param list the list to be rendered
     * @param category the category to be rendered
     */
    public String renderList( Request request, Hashtable list, String category, int tabCount )
    {
        return renderList( request, list, category, null, null, false, tabCount );
    }

    
    /**
     * Renders the list with edit links.
     *  
     * @param request incoming request object
     * @param list the list to be rendered
     * @param category the category to be rendered
     * @param edit the page used for editing
     */
    public String renderList( Request request, Hashtable list, String category, String edit, String editLabel, int tabCount )
    {
        return renderList( request, list, category, edit, editLabel, false, tabCount );
    }

    
    /**
     * Subclass override for default styling.
     * @param key the item key
     */
    public String getRowStyle( String key, int depth )
    {
        return "";
    }

    public String renderList( Request request, Hashtable list, String category, String edit, String editLabel, boolean omitkey, int tabCount )
    {
        StringBuffer secondBuffer = new StringBuffer( "<tbody id=\"THELIST\">" );
        // The category is escaped once and reused in every link on the page. Keys are URL-encoded
        // separately for each link.
        String categoryAttr = escapeHtml( category );
        // Rows come out in the hashtable's enumeration order. Any visible ordering has to be
        // applied on the client side, using the row ids.
        Enumeration keys = list.keys();
        while ( keys.hasMoreElements() )
        {
            Object key = keys.nextElement();
            Object value = list.get( key );
            String keyStr = key.toString();
            String rowClass = getRowStyle( keyStr, tabCount );
            // The stored sort order is data, not an item, so it never gets a row.
            if ( !"SORTORDER".equals( keyStr ) )
            {
                // The row id is built from the encoded key so that client-side reordering can map
                // rows back to keys.
                secondBuffer.append( "<tr " + "id=\"image_" + UrlEncoder.encode( keyStr ) + "\">" );
                secondBuffer.append( "<td" + rowClass + "><NOBR>" );
                secondBuffer.append( " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=moveup&key=" + UrlEncoder.encode( keyStr ) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/up_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveUp>\" ALT=\"<SUB sImgMoveUp>\"></a>" );
                secondBuffer.append( " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=movedown&key=" + UrlEncoder.encode( keyStr ) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/down_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveDown>\" ALT=\"<SUB sImgMoveDown>\"></a>" );
                secondBuffer.append( " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=movetop&key=" + UrlEncoder.encode( keyStr ) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/top_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveTop>\" ALT=\"<SUB sImgMoveTop>\"></a>" );
                secondBuffer.append( " <A HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=movebottom&key=" + UrlEncoder.encode( keyStr ) + "\"><IMG SRC=\"<SUB REVISIONPREFIX>com/other/bottom_black.gif\" border=0 align=absbottom title=\"<SUB sImgMoveBottom>\" ALT=\"<SUB sImgMoveBottom>\"></a>" );
                if ( edit != null )
                {
                    // no edit link while the installer is the default page
                    Object myEditDatabase = ContextManager.getGlobalProperties( 0 ).get( "com.other.HttpHandler.default" );

                    // Edit links are hidden while the install page is the default page. A missing
                    // setting counts as not installing.
                    if ( myEditDatabase == null || !myEditDatabase.equals( "com.other.Install" ))
                    {
                        secondBuffer.append( " [ <A id=\"Edit-" + UrlEncoder.encode( keyStr ) + "\" HREF=\"<SUB URLADD>&page=" + edit + "&category=" +
                            categoryAttr + "&key=" + UrlEncoder.encode( keyStr ) + "\">" + editLabel + "</a> ]" );
                    }
                }
                secondBuffer.append( "&nbsp;&nbsp;" );
                secondBuffer.append( "<SPAN class=handle>" );
                // For the users category the value, not the key, is shown as the label. This cast
                // assumes the user values are strings.
                if ( category.equals( ConfigInfo.USERS ))
                {
                    secondBuffer.append( escapeHtml( ((String)value) ) );
                }
                else
                {
                    secondBuffer.append( escapeHtml( keyStr ) );
                }
                if ( omitkey )
                {
                    // With omitkey set, the value is added after the label as "=value".
                    secondBuffer.append( "=" + escapeHtml( String.valueOf( value ) ) );
                }
                secondBuffer.append( "</SPAN>" );
                secondBuffer.append( "</NOBR>" );
                // Subclass cells receive the raw key and are responsible for escaping their own
                // output.
                secondBuffer.append( renderCell( request, key.toString(), tabCount ) );
                secondBuffer.append( "</td>" );

                secondBuffer.append( "<td " + rowClass + " valign=top><NOBR>" );
                secondBuffer.append( " [ <A id=\"Delete-" + UrlEncoder.encode( keyStr ) + "\" HREF=\"<SUB URLADD>&page=<SUB page>&category=" + categoryAttr + "&action=delete&key=" + UrlEncoder.encode( keyStr ) + "\"><SUB sDelete></a> ]" );
                secondBuffer.append( "</NOBR></td>" );
                secondBuffer.append( renderRowTail( key.toString(), tabCount ) );
                secondBuffer.append( "</tr>\n" );
            }
        }

        secondBuffer.append( "</tbody>" );
        return secondBuffer.toString();
    }

    

}
