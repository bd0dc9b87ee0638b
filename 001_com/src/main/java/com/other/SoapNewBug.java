/*
 * Answers a SOAP newBug call by filling request.mCurrent with defaults and passing it to
 * SubmitBug. An optional mEnteredBy sets the login and user profile, and mCurrentStatus and
 * mCurrentAssignedTo are copied to mStatus and mAssignedTo before the defaults apply. After
 * SubmitBug runs, the outcome is read back from errorMessage and bugId and turned into a SOAP
 * reply under "SOAP".
 */
package com.other;

/**
 * Provide a means for SOAP to add new bugs to a given project.
 *
 */
public class SoapNewBug implements Action
{
    /**
     * This marker is set to "1" before SubmitBug runs, both here and in SoapUpdateBug.
     */
    public static final String SOAP_UPDATE_KEY = "SOAP UPDATE";

    /**
     * Create new instance.
     */
    public SoapNewBug()
    {
    }

    /**
     * Create a new bug from the SOAP request parameters.
     */
    public void process( Request request )
    {
        if ( !AdminSoap.isSoapEnabled( request ) )
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "SOAP Disabled" ) );
            return ;
        }

        //  Setup long-term request
        BugManager manager = ContextManager.getBugManager( request );
        SoapLogger.logForContext( "SOAP function: newBug", manager.mContextId );

        if ( request.mCurrent.get( "mEnteredBy" ) != null )
        {
            String login = ( String )request.mCurrent.get( "mEnteredBy" );
            request.mCurrent.put( "login", login );
            UserProfile profile = manager.getUserProfile( login );
            // An unknown login gets a new profile initialised with that login, so group and
            // userProfile are always placed in mLongTerm on this branch.
            if ( profile == null )
            {
                profile = new UserProfile( manager.mContextId );
                profile.init( login );
            }
            profile.updatePreferenceStrings( request );

            request.mLongTerm.put( "group", profile.getGroups() );
            request.mLongTerm.put( "userProfile", profile );
        }
        else
        {
            request.mCurrent.put( "login", "SOAP Request" );
        }

        //  Map custom field names if necessary
        SoapHandler.mapFieldIds( request );

        // Copying happens before the defaults, so a supplied mCurrentAssignedTo takes the place of
        // "unassigned".
        if ( request.mCurrent.get( "mCurrentStatus" ) != null )
        {
            request.mCurrent.put( "mStatus", request.mCurrent.get( "mCurrentStatus" ) );
        }
        if ( request.mCurrent.get( "mCurrentAssignedTo" ) != null )
        {
            request.mCurrent.put( "mAssignedTo", request.mCurrent.get( "mCurrentAssignedTo" ) );
        }

        // Defaults fill only keys that are missing, never ones that are already set.
        if ( request.mCurrent.get( "mPriority" ) == null )
            request.mCurrent.put( "mPriority", "0" );
        if ( request.mCurrent.get( "mSubject" ) == null )
            request.mCurrent.put( "mSubject", "Bug entered by SOAP call" );
        if ( request.mCurrent.get( "mAssignedTo" ) == null )
            request.mCurrent.put( "mAssignedTo", "unassigned" );

        request.mCurrent.put( SOAP_UPDATE_KEY, "1" );

        SubmitBug submitter = new SubmitBug();
        submitter.process( request );

        //  Make sure its not just a "created bug" message
        String message = ( String )request.mCurrent.get( "errorMessage" );
        // SubmitBug reports success through errorMessage too. A message containing "CreatedBug"
        // counts as success, and any other message becomes an error reply after HttpHandler.subst.
        if ( ( message != null ) && ( message.indexOf( "CreatedBug" ) < 0 ) )
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( HttpHandler.subst( ( String )request.mCurrent.get( "errorMessage" ), request, null ) ) );
            return ;
        }

        // bugId is read from mCurrent after SubmitBug has run.
        String response = SoapHandler.buildHttpResponse( SoapHandler.wrapResponse( "newBug", "<message xsi:type=\"xsd:string\">Bug " + request.mCurrent.get( "bugId" ) + " has been created.</message>\r\n" ) );

        request.mCurrent.put( "SOAP", response );
    }
}
