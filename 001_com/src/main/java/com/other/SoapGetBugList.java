/*
 * Answers a SOAP getBugList call by filtering the context's bugs and storing the matches as a SOAP
 * array of BugStruct elements under "SOAP" in request.mCurrent. process first rewrites the textual
 * comparison operators and and/or connectors in request.mCurrent into numeric codes through
 * parseOperator and parseAndOr, so that FilterStruct.populateFilterStruct reads codes rather than
 * symbols. The resulting filter runs over the manager's bug list, and each candidate is reloaded
 * and serialised by SoapGetId.toBugStructXml. Every exit path, whether an error or a success,
 * leaves its reply under "SOAP".
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implement SOAP call to get a list of bugs.
 */
public class SoapGetBugList implements Action
{
    public SoapGetBugList()
    {
    }

    /**
    *   Implement function as an action on a request.  The matching bugs are
    *   returned as a SOAP array of BugStruct elements.
    */
    public void process( Request request )
    {
        // Returning here skips the manager lookup, the logging and the filtering entirely.
        if ( !AdminSoap.isSoapEnabled( request ) )
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "SOAP Disabled" ) );
            return ;
        }

        BugManager manager = ContextManager.getBugManager( request );
        SoapLogger.logForContext( "SOAP function: getBugList", manager.mContextId );

        new FilterStruct( manager.mContextId );

        //  Convert operator and and/or strings to their numeric codes
        if ( request.mCurrent.get( "mPriorityOp" ) != null )
         request.mCurrent.put( "mPriorityOp", "" + parseOperator( ( String )request.mCurrent.get( "mPriorityOp" ) ) );
        // Each criterion can carry a first (…Op) and a second (…2Op) operator. Each value that is
        // present is replaced in place by its code as a string, e.g. "<=" becomes "2", and an
        // unrecognised symbol becomes "0". Keys missing from the request stay missing rather than
        // being defaulted.
        if ( request.mCurrent.get( "mPriority2Op" ) != null )
         request.mCurrent.put( "mPriority2Op", "" + parseOperator( ( String )request.mCurrent.get( "mPriority2Op" ) ) );

        if ( request.mCurrent.get( "mDateEnteredOp" ) != null )
         request.mCurrent.put( "mDateEnteredOp", "" + parseOperator( ( String )request.mCurrent.get( "mDateEnteredOp" ) ) );
        if ( request.mCurrent.get( "mDateEntered2Op" ) != null )
         request.mCurrent.put( "mDateEntered2Op", "" + parseOperator( ( String )request.mCurrent.get( "mDateEntered2Op" ) ) );

        if ( request.mCurrent.get( "mDateLastModifiedOp" ) != null )
         request.mCurrent.put( "mDateLastModifiedOp", "" + parseOperator( ( String )request.mCurrent.get( "mDateLastModifiedOp" ) ) );
        if ( request.mCurrent.get( "mDateLastModified2Op" ) != null )
         request.mCurrent.put( "mDateLastModified2Op", "" + parseOperator( ( String )request.mCurrent.get( "mDateLastModified2Op" ) ) );

        if ( request.mCurrent.get( "mElapsedTimeOp" ) != null )
         request.mCurrent.put( "mElapsedTimeOp", "" + parseOperator( ( String )request.mCurrent.get( "mElapsedTimeOp" ) ) );
        if ( request.mCurrent.get( "mElapsedTime2Op" ) != null )
         request.mCurrent.put( "mElapsedTime2Op", "" + parseOperator( ( String )request.mCurrent.get( "mElapsedTime2Op" ) ) );

        if ( request.mCurrent.get( "mRejectedCountOp" ) != null )
         request.mCurrent.put( "mRejectedCountOp", "" + parseOperator( ( String )request.mCurrent.get( "mRejectedCountOp" ) ) );
        if ( request.mCurrent.get( "mRejectedCount2Op" ) != null )
         request.mCurrent.put( "mRejectedCount2Op", "" + parseOperator( ( String )request.mCurrent.get( "mRejectedCount2Op" ) ) );

        if ( request.mCurrent.get( "mActualCompletionDateOp" ) != null )
         request.mCurrent.put( "mActualCompletionDateOp", "" + parseOperator( ( String )request.mCurrent.get( "mActualCompletionDateOp" ) ) );
        if ( request.mCurrent.get( "mActualCompletionDate2Op" ) != null )
         request.mCurrent.put( "mActualCompletionDate2Op", "" + parseOperator( ( String )request.mCurrent.get( "mActualCompletionDate2Op" ) ) );

        if ( request.mCurrent.get( "mRequestedDueDateOp" ) != null )
         request.mCurrent.put( "mRequestedDueDateOp", "" + parseOperator( ( String )request.mCurrent.get( "mRequestedDueDateOp" ) ) );
        if ( request.mCurrent.get( "mRequestedDueDate2Op" ) != null )
         request.mCurrent.put( "mRequestedDueDate2Op", "" + parseOperator( ( String )request.mCurrent.get( "mRequestedDueDate2Op" ) ) );

        // The connectors are matched without regard to case: "and" becomes "1", "OR" becomes "2",
        // and any other text becomes "0".
        if ( request.mCurrent.get( "mPriorityAndOr" ) != null )
         request.mCurrent.put( "mPriorityAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mPriorityAndOr" ) ) );
        if ( request.mCurrent.get( "mDateEnteredAndOr" ) != null )
         request.mCurrent.put( "mDateEnteredAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mDateEnteredAndOr" ) ) );
        if ( request.mCurrent.get( "mDateLastModifiedAndOr" ) != null )
         request.mCurrent.put( "mDateLastModifiedAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mDateLastModifiedAndOr" ) ) );
        if ( request.mCurrent.get( "mElapsedTimeAndOr" ) != null )
         request.mCurrent.put( "mElapsedTimeAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mElapsedTimeAndOr" ) ) );
        if ( request.mCurrent.get( "mRejectedCountAndOr" ) != null )
         request.mCurrent.put( "mRejectedCountAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mRejectedCountAndOr" ) ) );
        if ( request.mCurrent.get( "mActualCompletionDateAndOr" ) != null )
         request.mCurrent.put( "mActualCompletionDateAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mActualCompletionDateAndOr" ) ) );
        if ( request.mCurrent.get( "mRequestedDueDateAndOr" ) != null )
         request.mCurrent.put( "mRequestedDueDateAndOr", "" + parseAndOr( ( String )request.mCurrent.get( "mRequestedDueDateAndOr" ) ) );

        // This call must come after the rewriting above, because it reads the same mCurrent keys
        // and expects the numeric codes.
        FilterStruct filterstruct = FilterStruct.populateFilterStruct( request );
        // An explicit mHideClosed can only clear the flag, and only for "0" or "false" in any
        // case; any other value keeps what populateFilterStruct set. When the key is absent,
        // FilterBugs.showsClosedBugs decides.
        if ( request.mCurrent.get( "mHideClosed" ) != null )
        {
            String closed = ( String )request.mCurrent.get( "mHideClosed" );
            if ( closed.equals( "0" ) || closed.equalsIgnoreCase( "false" ) )
            {
                filterstruct.mHideClosed = false;
            }
        }
        else
        {
            if ( FilterBugs.showsClosedBugs( filterstruct, request ) )
                filterstruct.mHideClosed = false;
        }

        //  Scan all Id's for relevant bugs
        Hashtable candidates = filterstruct.filterBugs(
                manager.getBugList().elements(),
                new Request(),
                null );

        // An empty result is reported as a SOAP error, not as an empty array.
        if ( candidates.isEmpty() )
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "No bugs matched your query." ) );
            return ;
        }

        StringBuffer buffer = new StringBuffer();
        // The declared array length comes from candidates.size(), e.g. three matches give
        // "ns1:BugStruct[3]".
        buffer.append( "        <bugStructList soapenc:arrayType=\"ns1:BugStruct[" + candidates.size() + "]\"" + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"" + " xsi:type=\"soapenc:Array\">\r\n" );
        Enumeration f = candidates.elements();
        while ( f.hasMoreElements() )
        {
            BugStruct candidate = ( BugStruct )f.nextElement();
            try
            {
                // Each candidate is reloaded by its id, so the full bug is what gets serialised.
                // clearBugEntries is called once that bug's XML is in the buffer.
                BugStruct bug = manager.loadBug( candidate.mId );
                buffer.append( SoapGetId.toBugStructXml( bug, request ) );
                bug.clearBugEntries();
            }
            catch ( Exception e )
            {
                // A failure on one bug is handed to ExceptionHandler, and the loop goes on with
                // the next candidate.
                ExceptionHandler.handleException( e );
            }
        }
        buffer.append( "      </bugStructList>\r\n" );

        // wrapResponse names the operation "getBugList", and buildHttpResponse turns the wrapped
        // body into the reply stored under "SOAP".
        String response = SoapHandler.buildHttpResponse( SoapHandler.wrapResponse( "getBugList", buffer.toString() ) );

        request.mCurrent.put( "SOAP", response );
    }

    /**
     * Map "and" to 1, "or" to 2 and anything else to 0.
     */
    public static int parseAndOr( final String andor )
    {
        // The argument is lower-cased before comparing, so "AND" and "Or" both match. process
        // calls this only with non-null values.
        if ( andor.toLowerCase().equals( "and" ) )
        {
            return ( 1 );
        }
        if ( andor.toLowerCase().equals( "or" ) )
        {
            return ( 2 );
        }
        return ( 0 );
    }

    /**
     * Map a comparison operator to its code (1 to 6), or 0 if unknown.
     */
    public static int parseOperator( final String operator )
    {
        // Matching is exact and case-sensitive. The codes follow the order "<", "<=", "=", ">=",
        // ">", "!=" for 1 to 6, and text with spaces, such as " <", gives 0.
        if ( operator.equals( "<" ) )
        {
            return ( 1 );
        }
        if ( operator.equals( "<=" ) )
        {
            return ( 2 );
        }
        if ( operator.equals( "=" ) )
        {
            return ( 3 );
        }
        if ( operator.equals( ">=" ) )
        {
            return ( 4 );
        }
        if ( operator.equals( ">" ) )
        {
            return ( 5 );
        }
        if ( operator.equals( "!=" ) )
        {
            return ( 6 );
        }
        return ( 0 );
    }
}
