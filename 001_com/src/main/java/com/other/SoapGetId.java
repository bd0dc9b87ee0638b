/*
 * Answers a SOAP getId call with one bug as a BugStruct XML element, and provides toBugStructXml,
 * which SoapGetBugList also calls for each matched bug. process resolves the mId parameter through
 * ModifyBug.getIdByUniqueId to a numeric id, loads that bug from the request's BugManager, and
 * stores either the wrapped reply or an error reply under "SOAP". toBugStructXml builds the
 * element in three sections: standard fields looked up by number in MainMenu.mFieldTable, the
 * context's custom fields, and the bug history with the custom field values of each entry.
 * Optional mColumn attributes on the request choose which parts are written.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provide a means for SOAP to return a BugStruct associated with a
 * bug Id.
 *
 */
public class SoapGetId implements Action
{
    /**
     * Create new instance.
     */
    public SoapGetId()
    {
    }

    /**
     * Retrieve the BugStruct associated with the Id passed mId.  If the bug
     * can be found, an XML BugStruct response is stored under "SOAP".
     */
    public void process( Request request )
    {
        // When SOAP is off, the call ends before any lookup.
        if ( !AdminSoap.isSoapEnabled( request ) )
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "SOAP Disabled" ) );
            return ;
        }

        // mId may be a plain number or a unique id string. Both go through getIdByUniqueId, and
        // the result must parse as a long.
        Object i = request.mCurrent.get( "mId" );

        // -1 is only a starting value: every path that leaves it unchanged returns before getBug
        // is called.
        long id = -1;
        BugStruct bug = null;

        BugManager manager = ContextManager.getBugManager( request );
        SoapLogger.logForContext( "SOAP function: getId", manager.mContextId );

        if ( i != null )
        {
            String uniqueId = i.toString();
            String thisbugid = ModifyBug.getIdByUniqueId( uniqueId, manager.mContextId );
            try
            {
                // A value that does not parse gets the same error reply as a missing mId.
                id = Long.parseLong( thisbugid );
            }
            catch ( Exception e )
            {
                ExceptionHandler.handleException( e );
                request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "GetId requires an integer Id or a unique Id string." ) );
                return ;
            }
        }
        else
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "GetId requires an integer Id or a unique Id string." ) );
            return ;
        }

        try
        {
            // getBug can return null; that case is reported below as "Bug does not exist."
            bug = manager.getBug( id );
        }
        catch ( SelroriaDataAccessException e )
        {
            // A data-access failure also sets errorMessage and routes page to the error page. The
            // last put under "SOAP" wins, so the reply is the wrapped error response, not the raw
            // message put first.
            ExceptionHandler.handleException( e );
            request.mCurrent.put( "SOAP", manager.getDataAccessError() );
            request.mCurrent.put( "errorMessage", manager.getDataAccessError() );
            request.mCurrent.put( "page", "com.other.error" );
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( manager.getDataAccessError() ) );
            return ;
        }
        catch ( Exception e )
        {
            // Any other failure is also reported with the manager's data-access error text.
            ExceptionHandler.handleException( e );
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( manager.getDataAccessError() ) );
            return ;
        }

        if ( bug != null )
        {
            String response = SoapHandler.buildHttpResponse( SoapHandler.wrapResponse( "getId", toBugStructXml( bug, request ) ) );
            request.mCurrent.put( "SOAP", response );
        }
        else
        {
            request.mCurrent.put( "SOAP", SoapHandler.errorResponse( "Bug does not exist." ) );
        }
    }

    /**
     * Convert the BugStruct to a XML string for SOAP.
     */
    public static String toBugStructXml( BugStruct bug, Request r )
    {
        //  Check mColumn values
        Vector columns = r.getAttributesAsVector( "mColumn" );

        // The profile found through the request's login chooses the date formats used for fields
        // 4, 7, 13 and 14 and for custom date fields.
        String login = r.getAttribute( "login" );
        // This manager is taken from the bug's own context, while the custom field definitions at
        // the custom-field step come from the request's manager.
        BugManager manager = ContextManager.getBugManager( bug.mContextId );
        UserProfile profile = manager.getUserProfile( login );

        StringBuffer b = new StringBuffer();
        b.append( "      <bugStruct xsi:type=\"ns1:BugStruct\">\r\n" );

        //  Output standard fields
        for ( int i = 1; i <= 29; i++ )
        {
            // Standard fields are numbered 1 to 29 in MainMenu.mFieldTable, and numbers with no
            // entry are skipped. A failure on one field is logged and the loop moves on, so one
            // bad field does not drop the rest of the element.
            try
            {
                Integer intI = new Integer( i );
                Field f = ( Field )MainMenu.mFieldTable.get( intI );
                if ( f != null )
                {
                    String name = f.getName();

                    // With no mColumn attributes (columns is null), every field is written.
                    // Otherwise a field is written when mColumn lists either its number, e.g. "3",
                    // or its Java field name.
                    boolean output = ( ( columns == null ) ||
                        ( columns.contains( "" + i ) ) ||
                        ( columns.contains( name ) ) );
                    if ( output )
                    {
                        // The value is read from the bug by reflection, using the Field object
                        // from the table.
                        Object obj = f.get( bug );

                        //  Output date/time using specific format.
                        if ( ( i == 4 ) || ( i == 7 ) )
                        {
                            // Fields 4 and 7 use the short date-time format, and 13 and 14 use the
                            // date input format. If the cast or the formatting throws, obj keeps
                            // its raw value and is written unformatted.
                            try
                            {
                                obj = ModifyBug.getShortDateTimeFormat( profile ).format( ( Date )obj );
                            }
                            catch ( Exception e )
                            {}
                        }
                        else if ( ( i == 13 ) || ( i == 14 ) )
                        {
                            try
                            {
                                obj = ModifyBug.getDateFormatInput( profile ).format( ( Date )obj );
                            }
                            catch ( Exception e )
                            {}
                        }
                        //  Output field
                        b.append( "        <" + name + " xsi:type=\"xsd:string\">" + Export.escapeXmlObject( obj ) + "</" + name + ">\r\n" );
                    }
                    // For field 1, the unique project id and the context id are appended whether
                    // or not field 1 itself passed the mColumn test, because this check sits
                    // outside it.
                    if ( i == 1 )
                    {
                        b.append( "        <mUniqueProjectId xsi:type=\"xsd:string\">" + Export.escapeXml( Project.getUniqueProjectId( bug ) )
                             + "</mUniqueProjectId>\r\n" );
                        b.append( "        <mContextId xsi:type=\"xsd:string\">" + bug.mContextId
                             + "</mContextId>\r\n" );
                    }
                }
            }
            catch ( Exception e )
            {
                ExceptionHandler.handleException( e );
            }
        }

        //  Output context fields
        Hashtable fields = ContextManager.getConfigInfo( bug.mContextId ).getHashtable( ConfigInfo.FIELDS );
        // fields lists the context's custom field names, and userFields maps each name to its
        // UserField definition.
        Hashtable userFields = ContextManager.getBugManager( r ).getFieldTable();

        int fieldsAdded = 0;
        StringBuffer fieldsBuffer = new StringBuffer();
        if ( !fields.isEmpty() )
        {
            Enumeration e = fields.elements();
            while ( e.hasMoreElements() )
            {
                String fieldName = ( String )e.nextElement();
                UserField field = ( UserField )userFields.get( fieldName );
                // A name with no definition, or an empty name, is skipped.
                if ( ( field != null ) && ( fieldName.length() > 0 ) )
                {
                    // Custom fields are chosen by 100 plus their id, e.g. a field with id 7 is
                    // selected by "107". Unlike standard fields, they are never matched by name.
                    if ( ( columns == null ) || ( columns.contains( "" + ( 100 + field.mId ) ) ) )
                    {
                        Object obj = bug.getUserField( field );
                        Export.toXmlTagName( fieldName );
                        //  Type 5 fields hold dates as milliseconds
                        if ( field.mType == 5 )
                        {
                            // Type 5 values are stored as millisecond text and are formatted with
                            // the profile's date input format. A value that does not parse as a
                            // long is written as it stands.
                            try
                            {
                                Date d = new Date( Long.parseLong( "" + obj ) );
                                obj = ModifyBug.getDateFormatInput( profile ).format( d );
                            }
                            catch ( Exception ee )
                            {}
                        }

                        String value = Export.escapeXmlObject( obj );
                        // Each item carries the field id and the escaped value, and fieldsAdded
                        // supplies the count for the arrayType below.
                        fieldsBuffer.append( "          <item xsi:type=\"ns1:CustomField\">\r\n" + "            <Id xsi:type=\"xsd:string\">" + field.mId + "</Id>\r\n" + "            <Value xsi:type=\"xsd:string\">" + value + "</Value>\r\n" + "          </item>\r\n" );
                        fieldsAdded++;
                    }
                }
            }
        }
        // The top-level customFields array is written only when at least one item was produced.
        if ( fieldsBuffer.toString().length() > 0 )
        {
            b.append( "        <customFields soapenc:arrayType=\"ns1:CustomField[" + fieldsAdded + "]\"" + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"" + " xsi:type=\"soapenc:Array\">\r\n" );
            b.append( fieldsBuffer.toString() );
            b.append( "        </customFields>\r\n" );
        }

        //  Output bug history
        int populatedHistoryEntries = 0;
        StringBuffer historyBuffer = new StringBuffer();
        // History is written only when mColumn is absent or lists "bugHistory", and only when the
        // bug has a history vector.
        if ( ( ( columns == null ) || ( columns.contains( "bugHistory" ) ) ) &&
            ( bug.mBugHistory != null ) )
        {
            //  Last known value of each field, carried over to entries without one
            Hashtable memle = new Hashtable();
            // Entries are read in vector order, so a value carried forward flows from lower to
            // higher indexes.
            for ( int entryIndex = 0; entryIndex < bug.mBugHistory.size(); entryIndex++ )
            {
                BugEntry entry = ( BugEntry )bug.mBugHistory.elementAt( entryIndex );
                historyBuffer.append( "          <item xsi:type=\"ns1:BugEntry\">\r\n" + "            <mAssignedTo xsi:type=\"xsd:string\">" + Export.escapeXml( entry.mAssignedTo ) + "</mAssignedTo>\r\n" + "            <mWho xsi:type=\"xsd:string\">" + Export.escapeXml( entry.mWho ) + "</mWho>\r\n" + "            <mStatus xsi:type=\"xsd:string\">" + Export.escapeXml( entry.mStatus ) + "</mStatus>\r\n" + "            <mWhen xsi:type=\"xsd:string\">" + Export.escapeXmlObject( entry.mWhen ) + "</mWhen>\r\n" + "            <mDescription xsi:type=\"xsd:string\">" + Export.escapeXml( entry.mDescription ) + "</mDescription>\r\n" );

                // Each entry gets its own customFields array, written even when it is empty, e.g.
                // with arrayType "ns1:CustomField[0]".
                StringBuffer entryFieldsBuffer = new StringBuffer();
                int entryFieldsAdded = 0;
                if ( !fields.isEmpty() )
                {
                    Enumeration e = fields.elements();
                    while ( e.hasMoreElements() )
                    {
                        String fieldName = ( String )e.nextElement();
                        UserField field = ( UserField )userFields.get( fieldName );
                        if ( ( field != null ) && ( fieldName.length() > 0 ) )
                        {
                            // When an entry holds no value, fields that are not type 5, comment or
                            // cumulative fields take the last value seen earlier. For example, a
                            // value set in entry 0 and absent in entries 1 and 2 is written for
                            // all three.
                            Object obj = entry.getUserField( bug, field.mId );
                            String xmlFieldName = Export.toXmlTagName( fieldName );
                            if ( obj == null )
                            {
                                if ( ( field.mType != 5 ) && ( !field.mCommentField ) && ( !field.mCumulative ) )
                                {
                                    obj = memle.get( xmlFieldName );
                                }
                            }
                            else
                            {
                                // The raw value is remembered before any type 5 conversion. A
                                // converted value is written as a Date through escapeXmlObject,
                                // not in the profile's date format used for the top-level custom
                                // fields.
                                memle.put( xmlFieldName, obj );
                                if ( field.mType == 5 )
                                {
                                    try
                                    {
                                        Date d = new Date( Long.parseLong( "" + obj ) );
                                        obj = d;
                                    }
                                    catch ( Exception ee )
                                    {}
                                }
                            }
                            String value = Export.escapeXmlObject( obj );
                            entryFieldsBuffer.append( "          <item xsi:type=\"ns1:CustomField\">\r\n" + "            <Id xsi:type=\"xsd:string\">" + field.mId + "</Id>\r\n" + "            <Value xsi:type=\"xsd:string\">" + value + "</Value>\r\n" + "          </item>\r\n" );
                            entryFieldsAdded++;
                        }
                    }
                }

                //  Output field
                historyBuffer.append( "        <customFields soapenc:arrayType=\"ns1:CustomField[" + entryFieldsAdded + "]\"" + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"" + " xsi:type=\"soapenc:Array\">\r\n" );
                historyBuffer.append( entryFieldsBuffer.toString() );
                historyBuffer.append( "        </customFields>\r\n" );

                historyBuffer.append( "          </item>\r\n" );
                populatedHistoryEntries++;
            }
            // populatedHistoryEntries grows once per entry, so the declared length equals the
            // history size.
            b.append( "        <bugHistory soapenc:arrayType=\"ns1:BugEntry[" + populatedHistoryEntries + "]\"" + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"" + " xsi:type=\"soapenc:Array\">\r\n" );
            b.append( historyBuffer.toString() );
            b.append( "        </bugHistory>\r\n" );
        }

        b.append( "      </bugStruct>\r\n" );
        return b.toString();
    }
}
