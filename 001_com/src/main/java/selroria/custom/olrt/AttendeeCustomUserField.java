/*
 * Defines a custom user field that stores an attendee list as a notify-style string and plugs it
 * into the host's list, filter, edit and save hooks. Display paths turn the stored string into a
 * tagged, comma-separated list. Filtering does a substring test against the single "Attendee"
 * filter value. Saving pulls the entered notify list from the request and writes trace notes. The
 * filter name registered in setupTitles is the shared key: it forms the suffix of the filter input
 * name and is the key customBugPass reads, so the two must stay equal.
 */
package selroria.custom.olrt;

import com.other.BugComparer;
import com.other.BugEntry;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.FilterStruct;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.NewBug;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;

public class AttendeeCustomUserField extends CustomUserField
{

	/**
	 * Single key under which both the title and the filter name are stored; customForFilter and
	 * customBugPass look the filter name up through it.
	 */
	public static Integer attendeeKey = new Integer( 1 );

	@Override
	public void setupTitles()
	{
		mTitles.put( attendeeKey, "Attendee" );
		mFilterName.put( attendeeKey, "Attendee" );
	}

	public AttendeeCustomUserField( UserField uf)
	{
		// The second argument is the custom class name passed to CustomUserField; userField is
		// read by every method below for mId and mName.
		super( uf,"customAttendee");
		userField = uf;
	}

	public String customQuickFormat(Request request, Object o, UserProfile uProf )
	{
		// The title table is passed on, but the overload below does not read it, so the result
		// depends only on o and the viewer's context.
		return customQuickFormat(mTitles,request,o,uProf);
	}

	public int customCompare(BugStruct bs1, BugStruct bs2, double sign)
	{
		// Orders by the raw stored strings; sign is not applied here, so any reversal of order
		// must happen in the caller.
		return BugComparer.compareStrings((String) bs1.getUserField( userField.mId ), (String) bs2.getUserField( userField.mId ));
	}

	public boolean customBugPass(Request request, Object value , FilterStruct filterStruct,
			BugStruct bug)
	{
		String bugValue = (String)bug.getUserField(userField.mId);
		// Filter values for this field sit in a nested table keyed by the field id plus
		// "_CustomUF", e.g. "7_CustomUF" for field 7.
		Hashtable values = (Hashtable) filterStruct.mUserFields.get( userField.mId +"_CustomUF" );

		// No Attendee value in the filter means every bug passes; a bug with no stored value
		// does not pass a filter that has one.
		if ( values.get(mFilterName.get( attendeeKey )) != null ) {
			// The match is a case-sensitive substring test, so a filter of "Ann" also passes a bug
			// whose list holds "Anne".
			if (bugValue == null || bugValue.indexOf((String)values.get(mFilterName.get( attendeeKey ))) < 0)
				return false;
		}

		return true;
	}
	public String customColumnHeading( UserProfile uProf, int rel)
	{
		return userField.mName;
	}

	public String customColumnValue( Request request, Object value, int rel, BugStruct bug)
	{
		if ( value == null  )
			return "";
		// Tags with the bug's own context id, whereas customQuickFormat uses the viewer's profile
		// context.
		return BugStruct.notifyListWithTags(bug.mContextId, value.toString(),", ").toString();
	}

	public void customForFilter( Request request, boolean cameFromZoomBox, boolean modifiedFromZoom,
			Object value, int order, String width, UserProfile uProf, String errorMsg, WorkflowStruct wFlow,
			StringBuffer buffer, StringBuffer summaryBuffer )
	{
		buffer.append( "<tr id=\"customRow" + userField.mId + ".1\">" );
		buffer.append( "<td class=label>" + userField.mName + ":</td>" );
		buffer.append( "<td class=input valign=top>" );
		// The input name ends in the filter name, e.g. "mCustomUF7_Attendee", the same name
		// customBugPass reads; the box always starts empty.
		buffer.append( "<input name=\"mCustomUF" + userField.mId+ "_" + mFilterName.get( attendeeKey ) + "\" value=\"\"></td>" );
		buffer.append( "<td class=label><!-- options --></td>" );
		buffer.append( "</tr>" );
	}

	public String customQuickFormat(Hashtable fTitles,Request request, Object o, UserProfile uProf )
	{

		StringBuffer buffer = new StringBuffer();
		if ( o == null )
			o = "";
		buffer.append(BugStruct.notifyListWithTags(uProf.mContextId, o.toString(),", "));
		return buffer.toString();
	}

	public void customFormatting(Request request, BugStruct bug , boolean isNew, boolean editable, boolean editAllowed,boolean editChecked,
			Object value, int order, String width, UserProfile uProf, String errorMsg, WorkflowStruct wFlow,
			StringBuffer buffer, StringBuffer plainText)
	{
		ContextManager.getGlobalProperties(request);
		ConfigInfo configInfo=ContextManager.getConfigInfo( request );
		// With editable set, the label is written here and the value is rendered through the
		// inherited read-only helper as a tagged comma-separated list.
		if (editable)
		{
			buffer.append( "<td class=label>" );
			buffer.append( userField.mName + ":" );
			plainText.append( userField.mName + ": " );
			buffer.append( "</td>" );
			// A null value is shown as an empty list, as in the read-only branch below.
			getCustomFieldReadOnly( request,ContextManager.getBugManager(request),configInfo, editAllowed,editChecked,
					BugStruct.notifyListWithTags( bug.mContextId, value == null ? "" : value.toString(),", ") , order, width, uProf, bug, wFlow, buffer, plainText );
		}
		else
		{
			buffer.append( "<td colspan=4>\n" );
			// Hidden field<id>=1 marks that this field was present on the form.
			buffer.append( "<input type=hidden name=field" + userField.mId + " value=1>" );
			if ( editAllowed ) {
				// The default list comes from the workflow under key 100 plus the field id, e.g.
				// 107 for field 7.
				buffer.append( NewBug.getNotifyList( request, wFlow.getDefault( request,uProf,wFlow, new Integer(100 +userField.mId ) ),
						userField.mName, "_UF"+ userField.mId ) );
			} else {
				if ( value == null )
					value = "";
				// Newline-separated here, unlike the comma lists elsewhere; it is stored under the
				// same request.mCurrent key that the <SUB> placeholder below names.
				String notify = BugStruct.notifyListWithTags(bug.mContextId, value.toString(),"\n");
				request.mCurrent.put( "notifyUserList_UF"+ userField.mId , notify );
				buffer.append( NewBug.getNotifyList( request, "<SUB notifyUserList_UF"+  userField.mId
						+">", userField.mName + ":", "_UF"+ userField.mId ) );
			}

			buffer.append( "</td>\n" );

		}

	}

	public String customPopulateText(Request request, BugStruct bug,BugEntry be) throws Exception
	{
		// Lists already recorded earlier in this request are kept in request.mCurrent, so repeated
		// calls append rather than replace.
		String oneTimeNotified = request.mCurrent.get( "OneTimeNotifyAttendees") == null ? "" : (String)
				request.mCurrent.get( "OneTimeNotifyAttendees");
		String rNotified = request.mCurrent.get( "NotifyAttendees") == null ? "" : (String)
				request.mCurrent.get( "NotifyAttendees" );
		StringBuffer oneTime = new StringBuffer();
		// Splits the submitted mNotifyList_UF<id> attribute: the regular list is returned and the
		// one-time entries are written into oneTime.
		String newNotify = BugStruct.extractNotifyElements( request,bug.mContextId,request.getAttribute("mNotifyList_UF" +
				userField.mId ),oneTime );
		String newOneTime = oneTime.toString();
		String alteredText = "";
		if ( newNotify.length() > 0)
		{
			if ( rNotified.length() > 0 )
				newNotify = rNotified + "," + newNotify;

			alteredText = HttpHandler.subst( userField.mName + ": <SUB sNotified> ", null, null ) + newNotify;
			be.setTraceField(bug.mContextId,MainMenu.NOTES,alteredText);
			request.mCurrent.put( "NotifyAttendees", newNotify );
		}
		// One-time entries get their own trace note and their own accumulator, independent of the
		// regular list.
		if (newOneTime.length()>0)
		{
			if ( oneTimeNotified.length() > 0 )
				newOneTime = oneTimeNotified + "," + newOneTime;
			alteredText = HttpHandler.subst( userField.mName + ": <SUB sNotified> ", null, null ) + newOneTime;
			be.setTraceField(bug.mContextId,MainMenu.NOTES,alteredText);
			request.mCurrent.put( "OneTimeNotifyAttendees", newOneTime );
		}
		// Returns the combined regular list, or an empty string when nothing new was entered, even
		// if earlier values exist.
		return newNotify;
	}
}
