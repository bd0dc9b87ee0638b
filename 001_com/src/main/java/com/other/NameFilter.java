/*
 * Matches a file name against a set of pieces, taken from names if it is set and otherwise from
 * the keys of nameTable; with neither set, every name is rejected, even when inverted. A piece
 * that starts with '.' matches as a suffix; other pieces match exactly or, with prefixMatch, as a
 * prefix. invert flips the result.
 */
package com.other;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FilenameFilter implementation used to filter files out of java.io.File
 * "list" call.
 */
public class NameFilter implements FilenameFilter{
	public boolean invert = false;
	public boolean prefixMatch = false;

	public Vector names;
	public Hashtable nameTable;

	public boolean acceptName( String name ){
		return accept( null, name );
	}

	public boolean accept( File dir, String name ){
		Enumeration nameEnum = null;
		if( names != null )
			nameEnum = names.elements();
		else if( nameTable != null )
			nameEnum = nameTable.keys();
		else
			return false;

		while( nameEnum.hasMoreElements() ){
			String namePiece = (String)nameEnum.nextElement();

			if( namePiece.charAt( 0 ) == '.' && name.endsWith( namePiece ) ){
				if( invert ){
					return false;
				} else {
					return true;
				}
			}
			if( prefixMatch ){
				if( name.startsWith( namePiece ) ){
					if( invert ){
						return false;
					} else {
						return true;
					}
				}
			} else {
				if( name.equals( namePiece ) ){
					if( invert ){
						return false;
					} else {
						return true;
					}
				}
			}
		}

		if( invert ){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds to nameTable when one is set, otherwise to names, creating that vector on first use.
	 */
	public void addName( String s ){
		if( nameTable != null )
			nameTable.put( s, "1" );
		else{
			if( names == null )
				names = new Vector();
			names.addElement( s );
		}
	}
	public void setNames( Vector v ){
		names = v;
	}
	public void setNameTable( Hashtable t ){
		nameTable = t;
	}

	public void setInvert( boolean tf ){
		invert = tf;
	}
	public void setPrefixMatch( boolean tf ){
		prefixMatch = tf;
	}
}
