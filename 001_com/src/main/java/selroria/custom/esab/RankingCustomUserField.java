/*
 * Computes a four-level rank label for a bug and uses it for display, sorting and filtering. The
 * configured formula (1, 2 or 3) picks four user fields, whose first characters form a
 * two-character impact key and a two-character likelihood key. Each key is looked up in
 * RANK_TABLE, and the higher of the two levels becomes the label. The filter selection is kept in
 * a per-field hashtable, and the filter form writes it back under the "Ranking" name. For formula
 * B, a change of label while a bug is being edited stamps today's date into user field 90.
 */
package selroria.custom.esab;

import com.other.BugEntry;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SubmitBug;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class RankingCustomUserField extends CustomUserField  
{

	/**
	 * Values compared with the configured class formula to choose which four user fields feed the
	 * rank.
	 */
	public static Integer FORMULA_A = new Integer(1);
	public static Integer FORMULA_B = new Integer(2);
	public static Integer FORMULA_C = new Integer(3);
	
	/**
	 * Key into mTitles and mFilterName; the filter name stored under it is also the key of the
	 * selection in the filter's hashtable.
	 */
	public static Integer TITLE_KEY = new Integer(1);
	
	public static final int DEFAULT_FLAG = 1;
	public static final int DEFAULT_FIELD_ID = 90;
	
	/**
	 * Position is severity: index 0 means no rank, so levelIndex and maxLevel can compare levels
	 * as plain integers.
	 */
	String[] LEVELS = {
			"None", "Low", "Medium", "High", "Major"
		};	
	
	/**
	 * Maps a two-character key to a level name; a key not listed, such as an empty one,
	 * contributes level 0.
	 */
	String[][] RANK_TABLE = {
		{"11", "Low"},
		{"22", "Low"},
		{"33", "High"},
		{"44", "Major"},
		{"55", "Major"},
		
		{"12", "Low"},
		{"13", "Medium"},
		{"14", "High"},
		{"15", "Major"},
		
		{"21", "Low"},
		{"23", "Medium"},
		{"24", "High"},
		{"25", "Major"},
		
		{"31", "Low"},
		{"32", "Medium"},
		{"34", "High"},
		{"35", "Major"},
		
		{"41", "Low"},
		{"42", "Medium"},
		{"43", "High"},
		{"45", "Major"},
		
		{"51", "Medium"},
		{"52", "High"},
		{"53", "Major"},
		{"54", "Major"},
		
	};
	
	
	
	public void setupTitles()
	{
		mTitles.put(TITLE_KEY, "Unused");
		
		mFilterName.put(TITLE_KEY, "Ranking");
	}
	
	public RankingCustomUserField(UserField a_userField)
	{
		super(a_userField, "esabRanking");
	
		userField = a_userField;
		
	}
	public String customQuickFormat(Request request, Object value, UserProfile userProfile)
	{
		return customQuickFormat(mTitles, request, value, userProfile);
	}
	
	
	
	/**
	 * Starts at 1, so "None" and any unknown name both give 0.
	 */
	public int levelIndex(String levelString)
	{
		int i; 
		for (i=1; i<LEVELS.length; i++)
			if (levelString.equals(LEVELS[i]))
				return i;
		return 0;
	}
	
	
	/**
	 * Only called with a maxLevel result of 1 to 4, which stays inside LEVELS.
	 */
	public String levelName(int levelIndex)
	{
		return LEVELS[levelIndex];		
	}
	
	
	
	/**
	 * Scans every row and keeps the highest level matched by either key. For example, key1 "13"
	 * gives Medium (2) and key2 "41" gives Low (1), so the result is 2.
	 */
	public int maxLevel(String key1, String key2)
	{
		int result = 0;
		for (int i=0; i<RANK_TABLE.length; i++)
		{
			int level1 = 0;
			int level2 = 0;
			if (key1.equals(RANK_TABLE[i][0]))
				level1 = levelIndex( RANK_TABLE[i][1]);
			if (key2.equals(RANK_TABLE[i][0]))
				level2 = levelIndex( RANK_TABLE[i][1]);
			
			int thisLevel = (level1 > level2 ? level1 : level2);
			
			if (thisLevel > result)
				result = thisLevel;
		}
		return result;
	}	
	
	
	/**
	 * Returns "" for null or empty values, so a missing field shortens the key and it then matches
	 * no table row.
	 */
	public String firstCharOf(Object a_val)
	{
		String result = "";
	
		if (a_val != null)
		{
			if (a_val.toString().length() > 0)
				result += a_val.toString().charAt(0);
		}
	
		return result;
	}
	
	
	

	/**
	 * A formula other than 1 to 3 leaves both keys empty, so the level is 0 and the blank "&nbsp;"
	 * is returned for the HTML cell.
	 */
	public String rankLabel(BugStruct bug, Integer classFormula)
	{
		String impact = "";
		String likelihood = "";
		
		if (classFormula.equals(FORMULA_A))
		{
				impact += firstCharOf(bug.getUserField(31));	
				impact += firstCharOf(bug.getUserField(32));	
			
				likelihood += firstCharOf(bug.getUserField(33));
				likelihood += firstCharOf(bug.getUserField(34));
		}
		else if (classFormula.equals(FORMULA_B))
		{
				impact += firstCharOf(bug.getUserField(58));	
				impact += firstCharOf(bug.getUserField(59));		
			
				likelihood += firstCharOf(bug.getUserField(60));
				likelihood += firstCharOf(bug.getUserField(61));
		}	
		else if (classFormula.equals(FORMULA_C))
		{
				impact += firstCharOf(bug.getUserField(78));	
				impact += firstCharOf(bug.getUserField(71));		
			
				likelihood += firstCharOf(bug.getUserField(72));
				likelihood += firstCharOf(bug.getUserField(73));
		}

					
		int level = maxLevel(impact, likelihood);
		
		if (level > 0)
			return levelName(level);
		else 
			return "&nbsp;";
	
	}

	public int customCompare(BugStruct bug1, BugStruct bug2, double direction)
	{

		Integer classFormula = new Integer(userField.mCustomClassFormula);

		String rankLabel1 = rankLabel(bug1, classFormula);
		String rankLabel2 = rankLabel(bug2, classFormula);	
	
		// Compares the label text, so the sort is alphabetical (High, Low, Major, Medium) rather
		// than by severity. A blank rank sorts as "&nbsp;".
		int result = rankLabel1.toString().compareTo(rankLabel2.toString());
		
		return result;
	}	
	
	/**
	 * The selection is read first from a Vector under "INTERNALV:Ranking", or else from a single
	 * value under "Ranking" wrapped in a new Vector.
	 */
	public boolean customBugPass( Request request, Object value, FilterStruct fs, BugStruct bug)
	{
	
		Hashtable ufstruct  =  ((Hashtable) fs.mUserFields.get( userField.mId+"_CustomUF"));

		String rankLabel = rankLabel(bug, new Integer(userField.mCustomClassFormula));

		Vector cv = (Vector) ufstruct.get( "INTERNALV:"+mFilterName.get(TITLE_KEY));
		
		if (cv == null)
		{
			cv = new Vector();
			if (ufstruct.get( mFilterName.get(TITLE_KEY)) != null)
				cv.addElement( ufstruct.get( mFilterName.get(TITLE_KEY)) );
		}		
		
		// With no stored selection the list is empty, so every bug passes.
		if (cv.isEmpty() || cv.contains( rankLabel))
			return true;
		
		return false;
	}
	
	 public String customColumnHeading(UserProfile userProfile, int tkey)
	 {
	 	 return userField.mName;
	 }
	 
	 

	public String customColumnValue(Request request, Object value, int tkey, BugStruct bug)
	{
		
		// This is the label computed from the bug as currently stored.
		String rankLabel = rankLabel(bug, Integer.valueOf(userField.mCustomClassFormula));
		
		if (FORMULA_B.equals(Integer.valueOf(userField.mCustomClassFormula)))
		{
		
			// For formula B, stamp the date field with today's date when the rank label changes
			if (tkey == 1)
			{
			
				try {
					// Applies the pending entry to a history-free copy, so the label reflects the
					// edit without touching the real bug; if this throws, the stored label is
					// kept.
					BugStruct tb = (BugStruct) bug.cloneNoHistory();
					tb.addBugEntry( (BugEntry) value );
					
					rankLabel = rankLabel(tb, Integer.valueOf(userField.mCustomClassFormula));
					
				} catch (Exception e)
				{
				
				}	
				
				// The rendered label is compared with the value the request carries as this
				// field's current value; any difference counts as a change.
				if (! rankLabel.equals(  request.mCurrent.get("field" + userField.mId + "-current")))
				{
				
				
				
					// rankLabel has changed
					UserField rankFormulaBField = ContextManager.getBugManager(bug.mContextId).getField(RankingCustomUserField.DEFAULT_FIELD_ID);
					if (rankFormulaBField == null)
						return rankLabel;
				
				
					UserProfile userProfile = (UserProfile) request.mLongTerm.get("userProfile");
					Date schedDate = new Date();
					
					// The date is written in the user's input format so that updateUserField
					// parses it like a submitted form value.
					request.mCurrent.put("field"+rankFormulaBField.mId,   ModifyBug.getDateFormatInput(userProfile).format(schedDate));
					
					try { 
						SubmitBug.updateUserField(request, userProfile, rankFormulaBField, bug, (BugEntry) value, "field"+rankFormulaBField.mId, null, null);
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
			}
		}
		
		
		return rankLabel;
	}	
	 
	 	     
    public void customForFilter (Request request, boolean raw, boolean export, Object fsObj,  int tkey, String custUFRow,  
    	     UserProfile userProfile,
		     String readOnly, WorkflowStruct wfs,
    	     StringBuffer result,  StringBuffer vbatchIds)
    {
		// Any exception while reading the selection, for example fsObj not being a Hashtable,
		// leaves cv null and renders all options unselected.
		Vector cv = null;
		try {
		
		final Hashtable ufstruct = (Hashtable) fsObj;
			
		if (ufstruct != null)
		{
			cv = (Vector) ufstruct.get( "INTERNALV:"+mFilterName.get(TITLE_KEY));  
		
			if (cv == null)
			{
				Object temp = ufstruct.get( mFilterName.get(TITLE_KEY)) ;
				if (temp != null)
				{
					cv = new  Vector();
					cv.add(temp);
				} 
			}			
					
		}	 
		} catch (Exception e)
		{
		}
				
			result.append( "<tr id=\"customRow" + userField.mId+".1\">");
			result.append( "<td class=label><!-- options --></td>");
			result.append( "<td class=label>"+userField.mName+":</td>");
			// The select's name carries the field id and the "Ranking" suffix, so the submitted
			// choices can be tied back to this field's filter entry.
			result.append( "<td><select MULTIPLE size=4 class=formInput NAME=mCustomUF"+userField.mId+"_Ranking>");
                	
                	// "None" and the blank label are not offered, so only an empty selection lets
                	// unranked bugs through.
                	result.append( "<option value=Low "+(cv != null && cv.contains("Low") ? "SELECTED":"")+">Low");
                	result.append( "<option value=Medium "+(cv != null && cv.contains("Medium") ? "SELECTED":"")+">Medium");
			result.append( "<option value=High "+(cv != null && cv.contains("High") ? "SELECTED":"")+">High");
			result.append( "<option value=Major "+(cv != null && cv.contains("Major") ? "SELECTED":"")+">Major");
			
			result.append( "</select></td>");
			result.append( "</tr>");
    }
         

	public void customFormatting(Request request, BugStruct bug, boolean bold, boolean red, boolean bbreak, boolean wrap, Object value,  int tkey, String editText,  UserProfile userProfile,
	                      String readOnly, WorkflowStruct wfs, StringBuffer sbtitle, StringBuffer sbvalue)
    {
			// Both the label cell and the value cell are appended to sbtitle; sbvalue is left
			// unchanged.
			sbtitle.append( "<td class=label>" + userField.mName+"</td>");

			sbtitle.append("<td colspan=1 class=in><DIV class=in name=field"+userField.mId+">"+rankLabel(bug, Integer.valueOf(userField.mCustomClassFormula))+"</DIV></td>");

    }                 	
                      	  
          
}
