/*
 * Renders the view page in a compact frame. It runs the handler chain for ViewBug, then replaces
 * headers and navigation with a light-grey layout and an edit link that stays in the compact mode.
 */
package com.other;

public class SimpleViewBug implements Action
{

	public void process(Request request)
	{
		request.mCurrent.put("page", "com.other.ViewBug");

		HttpHandler.getInstance().processChain(request);
		int projId = ContextManager.getContextId(request);

		request.mCurrent.put("HEADER1", " ");
		request.mCurrent.put("HEADERONLOAD1", " ");
		request.mCurrent.put("HEADER2",
								"<SUB sHEADERTOP><HEAD><meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE7\" /> <base target=\"_top\">  <SUB HEADERBASICS></HEAD><BODY topmargin=5 leftmargin=5 onkeypress=\"javascript:parent.sv_escape(event);\" onLoad=\"javascript:fbtOnLoad();\"><style> BODY { background-color: lightgrey; margin-left: 10px;} </style> <style> TABLE.menutitle { padding: 5 0; } </style> <style> TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  } </style> ");

		// The edit link goes to SimpleModifyBug with the current context id; for example, context
		// 4 gives CONTEXT=4.
		request.mCurrent.put("sViewBug", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<A target=_self HREF=\"<SUB URLADD>&page=com.other.SimpleModifyBug&CONTEXT=" + projId + "&bugId=<SUB bugId>\">[<SUB sEditBug> <SUB bs.mUniqueProjectId>]</A>");
		// Blanks the edit and paging links so only the compact edit link stays.
		request.mCurrent.put("editString", " ");
		request.mCurrent.put("prev10String", " ");
		request.mCurrent.put("previousString", " ");
		request.mCurrent.put("nextString", " ");
		request.mCurrent.put("next10String", " ");
		request.mCurrent.put("sOptionViewBugFunctionsDropdown", " ");

		request.mCurrent.put("OPTIONS_STYLE", "width=100%");
	}
}
