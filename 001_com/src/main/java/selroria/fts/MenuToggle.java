package selroria.fts;

import com.other.Action;
import com.other.Request;

/**
 * Toggle action for menu trees for fts pages
 **/
public class MenuToggle implements Action
	{
	/**
	 * Constructor for the MenuToggle object
	 */
	public MenuToggle()
		{}


	public void process(Request pReq)
		{
		// Any value other than "none" sets the control to "up", so only "none" yields "down".
		String lFTSToggle = pReq.getAttribute("display");
		// The raw display value is stored as given, before the control state is derived from it.
		pReq.mLongTerm.put("FTS_FBTDISPLAY", lFTSToggle);
		if (lFTSToggle.equals("none"))
			{
			pReq.mLongTerm.put("FTS_FBTCONTROL", "down");
			}
		else
			{
			pReq.mLongTerm.put("FTS_FBTCONTROL", "up");
			}
		}
	}
