/*
 * Answers a SOAP updateBug call by loading the existing bug, copying its current values into a new
 * Request, laying every parameter of the SOAP request over them, and running SubmitBug on that
 * copy. mId may be numeric or a unique id; it is resolved first, and an unknown id gives an error
 * reply. The outcome is read back from the copy's errorMessage and stored as a SOAP reply under
 * "SOAP" on the original request.
 */
package com.other;

import java.util.Enumeration;

public class SoapUpdateBug implements Action
{

    public SoapUpdateBug()
    {
    }

    public void process( Request request )
    {
        if ( !AdminSoap.isSoapEnabled( request ) )
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "SOAP Disabled" ) );
            return ;
        }

        //  Setup long-term request
        if ( request.mCurrent.get( "mEnteredBy" ) != null )
            request.mCurrent.put( "login", request.mCurrent.get( "mEnteredBy" ) );
        else
            request.mCurrent.put( "login", "SOAP Request" );

        //  Map custom field names as Id's if necessary
        SoapHandler.mapFieldIds( request );

        // These copies happen before the overlay step, so the renamed keys also reach the copy.
        if ( request.mCurrent.get( "mCurrentStatus" ) != null )
        {
            request.mCurrent.put( "mStatus", request.mCurrent.get( "mCurrentStatus" ) );
        }
        if ( request.mCurrent.get( "mCurrentAssignedTo" ) != null )
        {
            request.mCurrent.put( "mAssignedTo", request.mCurrent.get( "mCurrentAssignedTo" ) );
        }

        //  Setup request variables
        BugManager manager = ContextManager.getBugManager( request );
        SoapLogger.logForContext( "SOAP function: updateBug", manager.mContextId );

        // The profile comes from mLongTerm and is used only when filling the copy from the bug.
        UserProfile profile = ( UserProfile )request.mLongTerm.get( "userProfile" );

        // A missing or empty mId falls through to the "requires a Bug ID" reply.
        if ( ( request.mCurrent.get( "mId" ) != null ) &&
                 ( request.mCurrent.get( "mId" ).toString().length() != 0 ) )
        {
            String id = request.mCurrent.get( "mId" ).toString();

            try
            {
                // The parse only tests the value. Non-numeric text is looked up as a unique id,
                // and if the lookup returns the same text, parsing it below throws and the reply
                // is "does not exist".
                Long.parseLong( id );
            }
            catch ( Exception e )
            {
                //  Not numeric, so treat it as a unique Id
                String idByUniqueId = ModifyBug.getIdByUniqueId( id, manager.mContextId );
                if ( !idByUniqueId.equals( id ) )
                {
                    id = idByUniqueId;
                }
            }

            BugStruct bug = null;
            try
            {
                bug = manager.getBug( Long.parseLong( id ) );
                if ( bug == null )
                {
                    request.mCurrent.put( "SOAP",
                               SoapHandler.errorResponse( "Bug ID " +
                            request.mCurrent.get( "mId" ) + " does not exist." ) );
                    return ;
                }
            }
            catch ( SelroriaDataAccessException e )
            {
                // Here the raw error text goes under "SOAP", and page is set to the error page.
                ExceptionHandler.handleException( e );
                request.mCurrent.put( "SOAP", manager.getDataAccessError() );
                request.mCurrent.put( "errorMessage",
                           manager.getDataAccessError() );
                request.mCurrent.put( "page", "com.other.error" );
                return ;
            }
            catch ( Exception e )
            {
                request.mCurrent.put( "SOAP",
                           SoapHandler.errorResponse( "Bug ID " +
                        request.mCurrent.get( "mId" ) + " does not exist." ) );
                return ;
            }

            //  Setup a Request object for SubmitBug to process
            Request req = new Request();
            // The copy carries the manager's context id, so SubmitBug works in the same context.
            req.mLongTerm.put( "CONTEXT", new Integer( manager.mContextId ) );
            // The bug's stored values are loaded first, and the loop below then overwrites them,
            // so only the parameters that were sent change. For example, a call with only mStatus
            // changes just the status.
            HttpHandler.populateObject( req.mCurrent, "", bug, profile );
            ModifyBug.tweakBug( req, "", bug );

            // The current subject is set directly; a sent mSubject still replaces it in the
            // overlay step.
            req.mCurrent.put( "mSubject", bug.mSubject );

            Enumeration e = request.mCurrent.keys();
            while ( e.hasMoreElements() )
            {
                Object obj = e.nextElement();
                req.mCurrent.put( obj.toString(), request.mCurrent.get( obj ) );
            }

            // The overlay copied the raw mId, which may be a unique id string, so it is reset here
            // to the resolved numeric id.
            req.mCurrent.put( "mId", id );

            // The copy gets a new profile built from mEnteredBy, or from "SOAP request" when none
            // is given.
            UserProfile p = new UserProfile( manager.mContextId );
            if ( request.mCurrent.get( "mEnteredBy" ) != null )
                p.init( ( String )request.mCurrent.get( "mEnteredBy" ) );
            else
                p.init( "SOAP request" );
            req.mLongTerm.put( "userProfile", p );
            req.mLongTerm.put( "SOAP", "SOAP call" );
            req.mCurrent.put( SoapNewBug.SOAP_UPDATE_KEY, "1" );

            SubmitBug submitter = new SubmitBug();
            submitter.process( req );

            //  Make sure its not just a "last updated bug" message
            String message = ( String )req.mCurrent.get( "errorMessage" );
            // A message containing "UpdatedBugs" counts as success, and any other message is
            // returned as an error reply.
            if ( ( message != null ) && ( message.indexOf( "UpdatedBugs" ) < 0 ) )
            {
                request.mCurrent.put( "SOAP",
                           SoapHandler.errorResponse(
                                ( String )req.mCurrent.get( "errorMessage" ) ) );
                return ;
            }

            // The reply quotes mId as it was sent, so a unique id appears as given rather than as
            // a number.
            String response = SoapHandler.buildHttpResponse(
                    SoapHandler.wrapResponse( "updateBug",
                    "<message xsi:type=\"xsd:string\">Bug " +
                    request.mCurrent.get( "mId" ) + " has been updated.</message>\r\n" ) );

            request.mCurrent.put( "SOAP", response );

        }
        else
        {
            request.mCurrent.put( "SOAP",
                       SoapHandler.errorResponse( "Command updateBug requires a Bug ID." ) );
        }
    }
}
