/*
 * Checks an uploaded CSV import before it is applied, and only for admin users. `process` reads
 * the uploaded text and `readImportFile` splits it into rows of fields. `createValidHeaderList`
 * compares the first row against title values and custom field names and fills
 * `mPossibleHeaderValues`, which `checkHeaders` and `checkInfo` then rely on, so that order is
 * required. Results go to `req.mCurrent` as HTML, and the raw upload stays in `req.mLongTerm`.
 * `setImportInfo` and `getImportInfo` save and restore the parsed state between requests.
 */
package com.other;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImportCheck implements Action
{

   /**
    * Parser states. NOTHING is the start of a field; IN_FIELD is inside an unquoted field or after
    * a closing quote; IN_QUOTED_FIELD is inside quotes and may carry over to the next line.
    */
   public static final int	NOTHING			= 0;
   public static final int	IN_FIELD		= 1;
   public static final int	IN_QUOTED_FIELD		= 2;

   /**
    * Keys under which `process` keeps the raw upload and its filename in `req.mLongTerm` for the
    * next step.
    */
   public static final String	IMPORT_CONTENTS         = "IMPORT_CONTENTS";
   public static final String	IMPORT_FILENAME         = "IMPORT_FILENAME";

   /**
    * Header prefix: a column named "[H]Priority" is matched against the name "Priority" when
    * headers are checked.
    */
   public static final String   HISTORICAL		= "[H]";
   /**
    * Header column that `checkHeaders` never warns about.
    */
   public static final String	ENTRY_ID		= "Entry ID";

   public Vector	mRows;			//  each row is a vector of fields

   /**
    * Sorted, substituted title values followed by custom field names, filled by
    * `createValidHeaderList`; only columns named here are accepted by `checkHeaders` and
    * `checkInfo`.
    */
   public Vector	mPossibleHeaderValues;
   /**
    * Number of records read, header included; checkInfo walks the stored rows after the header.
    */
   public int	   	mLineCount;
   public int	   	mHeaderCount;		//  this is the count of the headers.

   /**
    * Page HTML built across one `process` call; `mErrorString` collects warnings and is appended
    * to it only if non-empty.
    */
   public StringBuffer  mCheckString;
   public StringBuffer	mErrorString;

   //  CSV parsing: it does nothing but separate the fields in rows.
   //  A quoted field may span several lines.
   public void readImportFile( String contents )
   {

      String 		field;
      Vector 		row = null;

      // `state`, `row` and `field` persist across lines, so a quoted field left open at the end of
      // one line continues on the next.
      int       	state          = NOTHING;
      int               fieldCount = 0;
      field = "";

      try   {
                                     StringReader sr     = new StringReader( contents );
                                     BufferedReader br   = new BufferedReader( sr );
                                     String line;
                                     char 	ch;

	                             mLineCount = 0;
                                     
                                     while ( ( line = br.readLine()) != null )   {

                                           // A line that continues an open quoted field keeps the
                                           // current row and field, so a record spanning several
                                           // lines adds one to `mLineCount`.
                                           if (state != IN_QUOTED_FIELD)   {
                                           
						  mLineCount ++;
                                                  fieldCount = 0;
		                                  row = new Vector();
                                                  state = NOTHING;
                                                  field = new String( "" );
                                                  
                                               }
                                         
			                  for ( int i = 0; i < line.length();i ++)   {
                                          
                                                 ch = line.charAt( i );
                                                 
				                 switch( state )    {
					         
						       // A comma here stores the current field even when it is empty, so
						       // "a,,b" gives the three fields "a", "" and "b".
						       case NOTHING:    if (ch == '"')   {
							                     state = IN_QUOTED_FIELD;
							               }   else if (ch == ',')   {
                                                                             row.addElement( field );
							                     field = new String( "");
                                                                             fieldCount ++;
							               }   else   {
							                     state = IN_FIELD;
                                                                             field += ch;
							               }
                                                               break;
                                                               
						       case IN_FIELD:  if (ch == ',')   {
							                     state = NOTHING;
                                                                             row.addElement( field );
							                     field = new String( "");
                                                                             fieldCount ++;
							               }   else   {
                                                                             field += ch;
                                                               }
                                                               break;

						       // A doubled quote inside quotes adds one literal quote, and `i++`
						       // skips the second one. A single quote closes the quoted part and
						       // switches to IN_FIELD, so later characters join the same field.
						       case IN_QUOTED_FIELD: if (ch == '"')   {
					                                  if (line.length() - 1 > i && line.charAt( i + 1) == '"' )   {
								                  field += ch;
						                                  i ++;
                                                                               }   else   {
                                                                                  state = IN_FIELD;
                                                                              }
                                                                     }   else   {
						                        field += ch;
                                                                     }
                                                                     break;
                                                                     
						       default: System.out.println( "should not be here");
					         }
				         }
				         
                                         // Still inside quotes: the line break becomes CRLF and
                                         // the row is not stored yet. In IN_FIELD the pending
                                         // field is stored. In NOTHING nothing is added, so `a,"b
                                         // ""c""",` yields just "a" and `b "c"`, and a blank line
                                         // yields an empty row. If the text ends inside quotes,
                                         // that last row is never stored.
                                         if (state == IN_QUOTED_FIELD)   {

			                         field += "\r\n";
                                                 continue;

                                         }   else   if ( state == IN_FIELD )   {

                                                         row.addElement( field );
                                                         fieldCount ++;
		                         } 	
                                         mRows.addElement( row );
                                         // The field count of the first stored row becomes
                                         // `mHeaderCount`.
                                         if ( mRows.size() == 1 )   {
                                            mHeaderCount = fieldCount;
                                         }
                         }
                                           
                         br.close();
                         
                         } catch ( Exception e )   {
                                 // Rows stored before the exception stay in `mRows`.
                                 ExceptionHandler.handleException( e );
                         }
                                                 
   }
                

   public void createValidHeaderList( Request req )
   {
       // Custom field names are the keys of the bug manager's field list; title values come from
       // `MainMenu.mTitleTable`.
       Hashtable ht = ContextManager.getBugManager( req ).getFldList();

       createValidHeaderList( req, MainMenu.mTitleTable.elements(), ht.keys() );
   }
   
   /**
    * Appends two HTML tables of select lists to `mCheckString`, one for titles and one for custom
    * fields. A name goes under "Found" when the header row holds it bare or with the "[H]" prefix,
    * otherwise under "Ignored". Needs `mRows` with a header row and a non-null `mCheckString`.
    */
   public void createValidHeaderList( Request req, Enumeration e1, Enumeration e2 )
   {
                // These stay true until an option is added to the matching list, so "[None]" is
                // appended only to a list that would otherwise be empty.
                boolean		firstFound    = true;
                boolean		firstNotFound = true;

                String  noitem    = "<option>[None]\n";
                String  current;

                mPossibleHeaderValues = new Vector();
                Vector fieldNames = (Vector) mRows.elementAt( 0 );

	        mCheckString.append( "<p><table><tr><td><SUB sDefaultField> - </td><td>Found: </td><td><select name=defaultFound>\n" );

 		StringBuffer array = new StringBuffer("<tr><td></td><td>Ignored: </td><td><select name=defaultIgnored>\n" );
                Vector v     = new Vector();
                String value;

		while (e1.hasMoreElements())   {
                
                    // Titles are substituted before sorting, so they sort by their displayed text.
                    v.addElement( HttpHandler.subst( (String) e1.nextElement(), req,  null ));
                    
                }

		SortedEnumeration se = new SortedEnumeration( v.elements());

		while (se.hasMoreElements())   {

                        // Each sorted value is substituted again, and a result equal to the text
                        // "null" is neither listed nor accepted as a header.
                        value = HttpHandler.subst( (String) se.nextElement(), req,  null );

                        if ( value.equals( "null" ))   {
                           continue;
                        }

		   	mPossibleHeaderValues.addElement( value );

	                if (fieldNames.contains( value ) || fieldNames.contains( HISTORICAL + value )) 	{
	                       firstFound = false;
	                       mCheckString.append( "<option>" + value + "\n" );
		        }   else   {
	                       firstNotFound = false;
		               array.append( "<option>" + value + "\n" );
		        }
		}
	        if (firstFound)   {
	              mCheckString.append( noitem );
	        }
	        if (firstNotFound)   {
 		      array.append( noitem );
	        }

	        mCheckString.append( "</select></td></tr>\n" );
		array.append( "</select></td></tr>\n" );
	        mCheckString.append( array.toString());

	        //  now by parsing the field names, need to figure out which ones in the
	        //  header exist in the field names and are
	        //  are custom fields

	        firstFound = true;
	        firstNotFound = true;
	        
	        mCheckString.append( "<tr><td><SUB sCustomField> - </td><td>Found: </td><td><select name=customFound>\n" );

		array  = new StringBuffer("<tr><td></td><td>Ignored: </td><td><select name=customIgnored>\n" );

		// Custom names are used as given, with no substitution or sorting, in the order the
		// table's keys enumerate.
		while (e2.hasMoreElements())   {

	                	current = (String) e2.nextElement();

			        mPossibleHeaderValues.addElement( current );

			        if (fieldNames.contains( current ) || fieldNames.contains( HISTORICAL + current )) 	{
			            firstFound = false;
			            mCheckString.append( "<option>" + current + "\n" );
	                        }   else   {
		                    firstNotFound = false;
		                    array.append( "<option>" + current + "\n" );
		                }
		}
		if (firstFound)   {
		        mCheckString.append( noitem );
		}
		if (firstNotFound)   {
	        	array.append( noitem );
		}
                mCheckString.append( "</select></td></tr>\n" );
	        array.append( "</select></td></tr></table>\n" );
	        mCheckString.append( array.toString());
   }


   /**
    * Warns once for each header column other than ENTRY_ID whose name is not in
    * `mPossibleHeaderValues`, so it must run after `createValidHeaderList`. Names are escaped
    * before going into HTML.
    */
   public void checkHeaders()
   {
                String        field;
    		Vector headers = (Vector) mRows.elementAt( 0 );
    		
		for (int i=0; i < headers.size(); i++)   {
		
			field = (String) headers.elementAt( i );

			if (ENTRY_ID.equals( field ))   {

				continue;
			}

			// Only a prefix at position 0 is removed; "[H]" elsewhere stays part of the name.
			if (field.indexOf( HISTORICAL ) == 0)   {

				field = field.substring( HISTORICAL.length());
			}

			if (mPossibleHeaderValues.contains( field ) == false)   {

				mErrorString.append( "<SUB sConfirmWARNING>: [ " + escapeHtml( field ) + " ] <SUB sColumnSkipped><BR>\n" );
			}
		}
   }



   /**
    * Converts the upload object to text as `getUploadContents` does, but without touching a
    * request. An `MBAOSMarker` is written to a byte buffer and read back with `toString(0)`, which
    * maps each byte to the char of the same value. Returns "" if writing throws.
    */
   public static String getImportContentsx( Object o )
   {
                ByteArrayOutputStream outputStream;
                DataOutputStream stream;
                MBAOSMarker 	item;

		   if (o instanceof MBAOSMarker)   {

				item = (MBAOSMarker) o;
				
				try   {
					        outputStream = new ByteArrayOutputStream();
					        stream = new DataOutputStream( outputStream );
					        item.write( stream );
					        return(outputStream.toString(0));
				} catch( Exception ex )   {
					           ExceptionHandler.handleException( ex );
				}
		   	   }   else   {

               			   return(( o.toString()));
		          }

		   return( "" );
   }

   /**
    * For each data row after the header, puts each column's converted value into `req.mCurrent`
    * under the header name. Each row overwrites the previous row's values for the same keys. Empty
    * rows are skipped.
    */
   public void checkInfo( Request req )
   {
                String          field;
                String 		value = "Imported";
    		String 		info  = ""; 
                String   	lastMatrix    = "";

    		Vector headers = (Vector) mRows.elementAt( 0 );
     		Vector row;

		ContextManager.getBugManager( req );
		ContextManager.getConfigInfo( req );
                
		for (int i=1; i < mRows.size(); i++)   {
		
    			row = (Vector) mRows.elementAt( i );

			if (row.size() == 0)   {

				continue;
			}

			field = null;

			for (int j=0;j < headers.size(); j++)   {

			
	    			field = (String) headers.elementAt( j );

	    			if (j < row.size())   {

	    		                value = ImportConfirm.keepDigitsIfSubstMatches( req, field, (String) row.elementAt( j ));
                        
                        		// Unlike `checkHeaders`, the name is looked up as written, with
                        		// any "[H]" prefix.
                        		if (mPossibleHeaderValues.contains( field ) == true)   {
	
		      	                        req.mCurrent.put( field, value );
						
                                        }
	    			}   else   {
			
  			                        req.mCurrent.remove( field );

       			                        mCheckString.append( "**Warning** Line " + i + " only has " + row.size() + " fields<BR>\n" );
                                }
   			}
		}
   }

   /**
    * Non-admin requests get the error page and nothing is parsed. Otherwise per-request buffers
    * are reset and the checks run in the order their shared state requires.
    */
   public void process( Request req )
   {
          if (req.mLongTerm.get( "ADMIN" ) == null)   {
                req.mCurrent.put( "page", "com.other.error" );
                req.mCurrent.put( "errorMessage", "<SUB sErrorNoPermission>" );
                return;
          }

          AdminMenu.buildBreadcrumbs( req );
	
	  mRows         = new Vector();
	  mCheckString  = new StringBuffer( "" );
	  mErrorString  = new StringBuffer( "" );

                String 		filename = (String) req.getAttribute( "uploadFilename" );
                String 		contents = getUploadContents( req );

          // Null means nothing was uploaded; `getUploadContents` then set the error page, but the
          // else branch replaces it with the import page and "Invalid File / URL". An empty upload
          // takes the same branch.
          if ((contents != null) && (contents.length() > 0))   {

    		  readImportFile( contents );
		  createValidHeaderList( req );
		  checkHeaders();
		  checkInfo( req );

		  if (mErrorString.length() > 0)   {

			// Both inserts go to position 0, so the filename line ends up first, then the line and
			// field counts, then the tables and warnings.
			mErrorString.insert( 0, "<SUB sErrorsFollow> : <BR>\n" );
			mCheckString.append( mErrorString.toString());
                  }

		  mCheckString.insert( 0, "<SUB sConfirmLines> [" + mLineCount + "] , <SUB sConfirmFields> [" + mHeaderCount + "]<BR>\n" );
		  mCheckString.insert( 0, "ReadImportFile --> " + escapeHtml( filename ) + "<BR>\n" );


                  req.mCurrent.put( "checkString", mCheckString.toString());

		  // Only the raw text and filename are kept here; the parsed rows are saved separately by
		  // `setImportInfo`.
		  req.mLongTerm.put( IMPORT_CONTENTS, contents );
		  req.mLongTerm.put( IMPORT_FILENAME, filename );
	  }   else   {
                  req.mCurrent.put( "errorMessage", "<B>Invalid File / URL </B>" );
		  req.mCurrent.put( "page", "com.other.AdminDataImport" );
          }
    }

    /**
     * Replaces the five HTML-special characters with entities, for example "a<b" becomes "a&lt;b".
     * A null argument becomes the text "null".
     */
    private static String escapeHtml( String s )
    {
        String text = String.valueOf( s );
        StringBuffer sb = new StringBuffer( text.length());
        for (int i = 0; i < text.length(); i++)   {
            char c = text.charAt( i );
            switch (c)   {
                case '<':  sb.append( "&lt;" ); break;
                case '>':  sb.append( "&gt;" ); break;
                case '&':  sb.append( "&amp;" ); break;
                case '"':  sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default:   sb.append( c );
            }
        }
        return( sb.toString());
    }

    /**
     * Counts are stored as Integer so that `getImportInfo` can unbox them.
     */
    public void setImportInfo( Request req )
    {
	req.mLongTerm.put( "mRows", mRows );
	req.mLongTerm.put( "mPossibleHeaderValues", mPossibleHeaderValues );
	req.mLongTerm.put( "mLineCount", new Integer( mLineCount ));
        req.mLongTerm.put( "mHeaderCount", new Integer( mHeaderCount ));
    }
    
    /**
     * Calls `intValue` on the stored counts, so `setImportInfo` must have stored them for this
     * session first.
     */
    public void getImportInfo( Request req )
    {
	mRows         		= (Vector) req.mLongTerm.get( "mRows" );
	mPossibleHeaderValues   = (Vector) req.mLongTerm.get( "mPossibleHeaderValues" );
	mLineCount    		= ((Integer) req.mLongTerm.get( "mLineCount" )).intValue();
        mHeaderCount  		= ((Integer) req.mLongTerm.get( "mHeaderCount" )).intValue();
    }

   // getUploadContents ---------------------------------------------------------
   //
   // If nothing was uploaded, the error page is set in req.mCurrent.
   //
   // Args -
   //	req - The Request object.
   //
   // Returns -
   //	A string containing the contents of the temporary uploaded file,
   //	or null if there is none.
   //
   public static String getUploadContents( Request req )
   {
		Object theNewFile = req.mCurrent.get( "upload" );
                String 	contents = "";

		if (theNewFile == null)   {
 				req.mCurrent.put( "page", "com.other.error" );
				req.mCurrent.put( "errorMessage", "Empty file ??" );
				return(null);
		}

		// The marker object is written out and read back byte for byte with `toString(0)`. If
		// writing throws, the handler is called and "" is returned rather than null.
		if (theNewFile instanceof MBAOSMarker)   {
                        MBAOSMarker item = (MBAOSMarker) theNewFile;
                        ByteArrayOutputStream outputStream;
                        DataOutputStream stream;
			try   {
				outputStream = new ByteArrayOutputStream();
				stream = new DataOutputStream( outputStream );
				item.write( stream );
				contents = outputStream.toString(0);
			} catch( Exception ex )   {
                		ExceptionHandler.handleException( ex );
			}
	        }   else   {
                        contents = theNewFile.toString();
	        }

		return( contents );
	}
 
}
