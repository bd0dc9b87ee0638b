/*
 * Records a bug's state changes as a history string and derives from it a negative time offset
 * equal to the total time spent paused. On each submit, customPopulateText appends the new state
 * with the current epoch milliseconds, giving text like "Open#1000|On Hold#5000|Open#8000".
 * function("FN_ELAPSED_TIME_OFFSET", text) parses that history through computeOffset. The pause
 * state name comes from the field's configured formula, and "Closed" also counts as a pause.
 * Display methods only show the stored text, and filtering lets every bug pass.
 */
package selroria.custom.knowledgepoint;

import com.other.BugEntry;
import com.other.BugStruct;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Date;

public class ElapsedTimeOffsetUserField extends CustomUserField
	{
		
		/**
		 * Replaced in the constructor by the configured formula, so the "On Hold" default stays
		 * only until the constructor runs.
		 */
		public String PAUSE_STATE = "On Hold";
		UserField userField;
			
		public ElapsedTimeOffsetUserField(UserField a_userField)
		{
			super(a_userField, "elapsedTimeOffset");
		
			userField = a_userField;
			
			PAUSE_STATE = userField.mCustomClassFormula;
			
		}
		public String customQuickFormat(Request request, Object value, UserProfile userProfile)
		{
			return value.toString();
		}
		
		public String cellAdjustments(Request request, int tkey,  String value, int length) throws Exception
		{
			return value;
		}
		
		
		
		public boolean customBugPass( Request request, Object value, FilterStruct fs, BugStruct bug)
		{
				return true;			
		}
		
		 public String customColumnHeading(UserProfile userProfile, int tkey)
		 { 
		 	 // Headings come from mTitles keyed by the column's tkey.
		 	 return (String)mTitles.get( new Integer(tkey) );
		 }
		
		public String customColumnValue(Request request, Object value, int tkey, BugStruct bug)
		{
				return (value == null ? "" :  value.toString());
		}
	
		
		public void customFormatting(Request request, BugStruct bug, boolean bold, boolean red, boolean bbreak, boolean wrap, Object value,  int tkey, String editText,  UserProfile userProfile,
		                      String readOnly, WorkflowStruct wfs,  StringBuffer sbtitle, StringBuffer sbvalue)
	    {
				sbtitle.append( "<td class=label>"  + userField.mName+"</td>");
				// The value is HTML-escaped here and followed by "&nbsp;" so that an empty value
				// still renders a cell.
				sbtitle.append( "<td colspan=1 class=in><DIV class=in>"+(value == null ? "" :  htmlEscape(value.toString()))+"&nbsp;</DIV></td>");
	    }

		/**
		 * Replaces the five HTML-significant characters with entities and copies every other
		 * character unchanged.
		 */
		private static String htmlEscape(String text)
		{
			StringBuffer sb = new StringBuffer(text.length());
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				switch (c)
				{
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}
	       
	    public String customPopulateText( Request request,  
	                                BugStruct xoldBS, 
	                              	BugEntry newBE) 
	     throws Exception
	     { 
		// An empty submission returns "" and adds nothing to the history.
		String lastChangedElapsedTimeOffset = request.getAttribute( "field"+userField.mId );
		
		if (lastChangedElapsedTimeOffset.length() == 0)
			return "";
		
		String existing =  (String) xoldBS.getUserField( userField );
		if ( existing != null && existing.length() > 0)
			lastChangedElapsedTimeOffset = existing + "|" + lastChangedElapsedTimeOffset;
		
		
		lastChangedElapsedTimeOffset += "#" + new Date().getTime();
		
		return lastChangedElapsedTimeOffset;
	}
	
        
/**
 * Entering a pause records its start time; the first non-pause entry after that subtracts the
 * paused span. For "Open#1000|On Hold#5000|Open#8000" the result is -(8000-5000) = -3000.
 * Consecutive pause entries, such as On Hold followed by Closed, keep the first start time.
 */
private long computeOffset(String elapsedTimeOffsetPopulated)
{
     if (elapsedTimeOffsetPopulated == null || elapsedTimeOffsetPopulated.length() == 0)
   	return 0;
   	
    String[] states = elapsedTimeOffsetPopulated.split("\\|");
    	
    long offset = 0;
    boolean pause = false;
    long pauseMarker = -1;
    
    for (int i=0; i<states.length; i++)
    {
        String[]  stateVal = states[i].split("#");
            
        if (PAUSE_STATE.equals( stateVal[0] ) || "Closed".equals(stateVal[0]))
        {   
          if (pause == false)
          {
              pauseMarker = Long.parseLong(stateVal[1]);
              pause = true;
          }
        }
        else if (pause)
            {
            	offset = offset - (Long.parseLong(stateVal[1]) - pauseMarker);
            	pause = false;
            }
    }
    
  	
    // A pause still open at the end of the history is counted up to the present moment.
    if (pause) // still on hold                                                                                                                                                                           
    	offset = offset - (System.currentTimeMillis() - pauseMarker);
    	
    return offset;
}    	
     	
     	
	
    	/**
    	 * Answers only the "FN_ELAPSED_TIME_OFFSET" name and returns null for any other name. A
    	 * malformed history, such as an entry without "#" or a time that is not a number, is
    	 * reported and also gives null.
    	 */
    	public Object function(String name, Object value)
    	{
		try {
				if ("FN_ELAPSED_TIME_OFFSET".equals(name) == false)
					return null;
				long offset =  computeOffset( (String) value);	
		                return new Long(offset);                                                  
                                                                            
                } 
                catch (Exception e) 
                {
                    ExceptionHandler.handleException(e);
                   return null;
                }	
	}
    	
}
