/*
 * Computes a probability level, an impact level (each 1 to 5, or 0 when unrecognised) or their
 * product as a risk score from two other user fields of a bug. It renders that number in lists,
 * forms and filters, and in a 5x5 risk matrix. riskValue is the single source of the numbers: it
 * matches the text of user fields 1 and 2 against the level names. Display, sort and filter
 * methods call it with the formula configured on this field. The static riskMatrixHtml instead
 * reads fields 3 and 4 through their column values and colors cells with the same score bands as
 * customFormatting.
 */
package selroria.custom.olrt;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;
import java.util.Vector;

public class RiskCustomUserField extends CustomUserField
{
	/**
	 * User field ids read from each bug in riskValue.
	 */
	public static int probabilityUserField = 1;
	public static int impactUserField = 2;
	/**
	 * Field ids looked up through the bug manager in riskMatrixHtml; their column values must
	 * parse as integers.
	 */
	public static int probabilityFieldId = 3;
	public static int impactFieldId = 4;
	
	/**
	 * Formula numbers compared with userField.mCustomClassFormula; probabilityFormula and
	 * impactFormula are also unboxed as the level argument of levelIndex, so they must stay 1 and
	 * 2.
	 */
	public static Integer probabilityFormula = new Integer(1);
	public static Integer impactFormula = new Integer(2);
	public static Integer scoreFormula = new Integer(3);
	
	public static Integer scoreKey = new Integer( 1 );
	
	/**
	 * Row 0 holds probability names and row 1 impact names, each ordered from the lowest to the
	 * highest level.
	 */
	static String levelNames[][] = {
	                                {"Rare", "Unlikely", "Possible", "Likely", "Certain"},
	                                {"Minimal", "Minor", "Moderate", "Major", "Extreme"}
	                               };
	
	@Override
	public void setupTitles()
	{
		// Only the filter name Score is used by the filter methods; the title is not read by any
		// shown method.
		mTitles.put( scoreKey, "Unused" );
		mFilterName.put( scoreKey, "Score" );
	}
	
	public RiskCustomUserField( UserField uf)
	{
		super( uf,"Risk");
		userField = uf;
	}
	
	@Override
	public String customQuickFormat(Request request, Object o, UserProfile uProf )
	{
		return customQuickFormat(mTitles,request,o,uProf);
	}

	/**
	 * Returns the 1-based position of the first name in row level-1 found anywhere in val, e.g.
	 * level 1 and "3 - Possible" give 3; no match gives 0. level must be 1 or 2.
	 */
	public int levelIndex( int level, String val )
	{
		for ( int i = 0 ; i < levelNames[level-1].length; i++)
		{
			if ( val.indexOf( levelNames[level-1][i] ) > -1 )
				return i+1;
		}
		return 0;
	}
	
	/**
	 * value is a 0-based index here, one less than what levelIndex returns.
	 */
	public String levelName( int level, int value )
	{
		return levelNames[level-1][value];
	}
	
	public int riskValue( BugStruct bs1, Integer formula )
	{		
		// Concatenation turns a missing field into the text "null", which matches no name and so
		// yields level 0.
		int pLevel = levelIndex( probabilityFormula,  "" + bs1.getUserField(probabilityUserField) );
		int iLevel = levelIndex( impactFormula,  "" + bs1.getUserField(impactUserField) );
		if ( formula.equals( probabilityFormula ))
			return pLevel;
		else if ( formula.equals( impactFormula ))
			return iLevel;
		else if ( formula.equals( scoreFormula ))
		{
			// The score ranges from 0 to 25, e.g. Likely (4) times Major (4) gives 16; it is 0
			// whenever either level is unrecognised.
			return pLevel * iLevel;
		}
		else
			return 0;
	}
	
	@Override
	public int customCompare(BugStruct bs1, BugStruct bs2, double sign)
	{
		// Both bugs are scored with this field's configured formula; sign is not applied, so the
		// result is -1, 0 or 1 in ascending order.
		int bs1Val = riskValue( bs1, new Integer(userField.mCustomClassFormula) );
		int bs2Val = riskValue( bs2, new Integer(userField.mCustomClassFormula) );
		if ( bs1Val < bs2Val )
			return -1;
		else if ( bs1Val == bs2Val )
			return 0;
		else
			return 1;
		
	}

	public boolean filterBugPass(Request request, Object value , FilterStruct filterStruct,
			BugStruct bug)
	{
		Hashtable values = (Hashtable) filterStruct.mUserFields.get( userField.mId +"_CustomUF" );
		// The value is compared as a decimal string, so a score of 12 matches only the filter
		// entry "12".
		String bugValue = "" + riskValue( bug, new Integer(userField.mCustomClassFormula) );

		// A multi-value list stored under "INTERNALV:Score" takes precedence; otherwise the single
		// Score value, if set, becomes a one-element list.
		Vector includeValues = (Vector)values.get("INTERNALV:"+mFilterName.get( scoreKey));
    	if ( includeValues == null ) {
    		includeValues = new Vector();
        	if ( values.get(mFilterName.get( scoreKey)) != null )
        		includeValues.addElement( values.get(mFilterName.get( scoreKey)) );
    	}
    	if ( includeValues != null )
        {
                if ( includeValues.contains( bugValue ) == false )
                       return false;
        }
		return true;
	}
	
	public boolean customBugPass(Request request, Object value , FilterStruct filterStruct,
			BugStruct bug)
	{
		Hashtable values = (Hashtable) filterStruct.mUserFields.get( userField.mId +"_CustomUF" );
		// Wraps the integer as a Double for the inherited numeric check against the Score filter
		// entries.
		Double bugValue = new Double(riskValue( bug, new Integer(userField.mCustomClassFormula) ));
				
		if ( checkComplexNum(values, (String) mFilterName.get( scoreKey ),bugValue) == false )
			return false;
		else
			return true;
	}
	
	@Override
	public String customColumnHeading( UserProfile uProf, int rel)
	{
		return userField.mName;
	}

	@Override
	public String customColumnValue( Request request, Object value, int rel, BugStruct bug)
	{
		// Ignores value and recomputes from the bug, so the column reflects the current
		// probability and impact fields.
		return "" +  riskValue( bug, new Integer(userField.mCustomClassFormula) );
	}

	public void customForFilter( Request request, boolean cameFromZoomBox, boolean modifiedFromZoom,
			Object value, int order, String width, UserProfile uProf, String errorMsg, WorkflowStruct wFlow,
			StringBuffer buffer, StringBuffer summaryBuffer )
	{
		Integer formula = new Integer(userField.mCustomClassFormula);		
		buffer.append( "<tr id=\"customRow" + userField.mId + ".1\">" );
		buffer.append( "<td class=label><!-- options --></td>" );
		buffer.append( "<td class=label>" + userField.mName + ":</td>" );
		// Writes operator controls under the mCustomUF<id>_Score prefix that
		// customSetupFilterValues later preselects.
		buffer.append( UserField.getFilterOps( "mCustomUF" + userField.mId +"_" +mFilterName.get( scoreKey) ) ); 
		buffer.append( "</tr>" );
	}

	public void customSetupFilterValues(Request request, FilterStruct fStruct,UserProfile uProf )
	{
		Hashtable uFlds = (Hashtable) fStruct.mUserFields.get( userField.mId +"_CustomUF" );
		String ufPrefix = "mCustomUF" + userField.mId;
		String fieldId = (String) mFilterName.get( scoreKey );
		// Copies a saved filter back into request.mCurrent so the form shows it again; e.g. field
		// 5 with operator 3 sets "mCustomUF5_Score_Op3" to "selected".
		if ( uFlds.get( fieldId ) != null )
		{
			request.mCurrent.put( ufPrefix + "_" + fieldId , uFlds.get( fieldId ) );
			request.mCurrent.put( ufPrefix + "_" + fieldId + "_Op" + uFlds.get(fieldId + "_Op"), "selected" );
			String value2 = (String)uFlds.get(fieldId + "_2");
			// The second condition and its and/or choice are restored only when a non-empty second
			// value was saved.
			if ( value2 != null && value2.length() > 0 )
			{
				request.mCurrent.put( ufPrefix + "_" + fieldId + "_AndOr" +uFlds.get(fieldId + "_AndOr"), "selected" );
				request.mCurrent.put( ufPrefix + "_" + fieldId + "_2" , uFlds.get( fieldId + "_2" ) );
				request.mCurrent.put( ufPrefix + "_" + fieldId + "_2Op" +uFlds.get(fieldId + "_2Op"), "selected" );
			}
		}
	}

	public void customSetUserFieldOps( Request request, FilterStruct filter )
	{
		String ufPrefix = "mCustomUF" + userField.mId;
		String fieldId = (String) mFilterName.get( scoreKey );
		// Preselects operator 3 for both conditions and and/or choice 1 as the defaults.
		request.mCurrent.put( ufPrefix + "_" + fieldId + "_Op" + 3, "selected" );
		request.mCurrent.put( ufPrefix + "_" + fieldId + "_2Op" + 3, "selected" );
		request.mCurrent.put( ufPrefix + "_" + fieldId + "_AndOr" + 1, "selected" );
	}
	
	/**
	 * Only score decides the color: below 5 is dark green, 5 to 12 yellow, above 12 red, e.g. 4,
	 * 12 and 15 respectively.
	 */
	static String riskColor( int i, int j, int score )
	{
		if ( score > 12 )
		 return "red";
		if ( score < 5 )
			return "darkgreen";
		return "yellow";
	}
	
	@Override
	public void customFormatting(Request request, BugStruct bug, boolean newFlag, boolean editData, boolean grabDefaultData,boolean writable,
			Object value, int order, String width, UserProfile uProf, String errorMsg, WorkflowStruct wFlow,
			StringBuffer buffer, StringBuffer plainText)
	{
		String tdStyle = "";
		Integer formula = new Integer(userField.mCustomClassFormula);
		// Only the score formula gets a colored background; probability and impact values are
		// shown plain.
		if ( scoreFormula.equals( formula ))
		{
			int i = riskValue( bug, probabilityFormula );
			int j = riskValue( bug, impactFormula );
			int score = riskValue( bug, scoreFormula );
			tdStyle =	" style=\"background-color: " + riskColor(i,j,score) + ";\"";	
		}
		buffer.append( "<td class=label>" + userField.mName + "</td><td colspan=1 class=in><DIV class=in" + tdStyle + " name=field" +
				userField.mId + ">" +  riskValue( bug, new Integer(userField.mCustomClassFormula) ) + "</DIV></td>" );			
	}

	public static String riskMatrixHtml(Request request, Vector allTheBugIds)
	{
		int[][] riskMatrix = new int[5][5];
		BugManager bugManager = ContextManager.getBugManager( request );
		UserField pUserField = bugManager.getField(probabilityFieldId);
		UserField iUserField = bugManager.getField(impactFieldId);
		
		for ( int i = 0 ; i < allTheBugIds.size(); i++ )
		{
			BugStruct bug = (BugStruct) allTheBugIds.elementAt( i );
			try { 
				// rel is passed as the field id; text that is not an integer throws, and the bug
				// is skipped after the exception is handled.
				int p = Integer.parseInt( pUserField.customColumnValue( request, null, probabilityFieldId, bug ));
				int impact = Integer.parseInt( iUserField.customColumnValue( request, null, impactFieldId, bug ));
				// Levels below 1 are counted in the lowest row or column, so unrecognised levels
				// still appear; a level above 5 throws on the array index and the catch skips that
				// bug.
				if ( p < 1 )
					p = 1;
				if ( impact < 1 )
					impact = 1;
				riskMatrix[p-1][impact-1]++;
			} catch ( Exception ex ) {
				ExceptionHandler.handleException( ex );
			}	
		}
		String tdCellSize = "20";
		String labelStyle="";
		String labelAdd = "";
		// On the dashboard page the matrix is drawn with smaller cells and a vertically written
		// Probability label.
		if ( "com.other.DashboardObjectList".equals(request.mCurrent.get( "page" )) )
		{
			tdCellSize = "4";
			labelStyle = "padding-right:10px; " + "style='writing-mode: tb-rl; filter: flipV flipH;'";
			labelAdd = "width: 100%; ";
		}

		StringBuffer buf = new StringBuffer();
		buf.append( "<table cellspacing=10 cellpadding=0 style=\"" + labelAdd +   "border: 1px solid black;" + "\">\n" );
		buf.append( "<tr><td>" );
		buf.append( "<table cellspacing=0 cellpadding=" + tdCellSize + " style=\"" + labelAdd + "\">\n" );
		// Rows run from 5 down to 1, so the highest probability is at the top.
		for ( int i = 5; i > 0; i-- )
		{
			
			buf.append("<tr>");
			if ( i == 5 )
			{
			buf.append( "<td rowspan='5' style='" + labelStyle +  "valign: middle; padding: 20px;'><b>Probability</b></td>");
			}
			buf.append( "<td style=\"text-align:center; border-right: 1px solid black;\">" +levelNames[0][i-1]+"</td>" );

			for ( int j = 1; j <=5; j++ )
			{
				// Each cell links to a filter on its score, so cells with the same product, such
				// as 2x3 and 3x2, open the same result list.
				int score = i * j;
				String numVal = "0";
				if ( riskMatrix[i-1][j-1] > 0 ) {
					numVal = "<a href=\"<SUB URLADD>" +
							"&page=com.other.FilterBugs&mCustomUF5_Score_Op=3&mCustomUF5_Score="+score +
								"\">" + riskMatrix[i-1][j-1] + "</a>";
				}
				buf.append( "<td style=\"text-align:center; background-color: " + riskColor(i,j,score) +
						"; border-top: 1px solid black; border-right: 1px solid black;\">" + numVal + "</td>" );

			}
			buf.append("</tr>");
		}
		// The two-cell spacer sits under the label and probability-name columns, so the impact
		// names line up with the matrix columns.
		buf.append( "<tr><td colspan=2>&nbsp;</td>" );
		for ( int i = 0 ; i < 5; i++ )
		{
			buf.append( "<td style=\"text-align:center; border-top: 1px solid black;\">" +levelNames[1][i]+"</td>" );
		}
		buf.append( "</tr>" );
		buf.append( "<tr><td colspan=2>&nbsp;</td><td colspan=5 align=center><b>Impact</b></td></tr>" );
		buf.append( "</table>" );
		buf.append( "</td></tr></table>" );
		return buf.toString();
		
	}
}
