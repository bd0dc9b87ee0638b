/*
 * Renders the modify page in a compact frame. It sets the page to ModifyBug and runs the handler
 * chain, then overwrites the header and label substitutions. The result has a light-grey body, no
 * top menus and a hidden simpleType=1 field.
 */
package com.other;

public class SimpleModifyBug implements Action
{

	public void process(Request request)
	{
		request.mCurrent.put("page", "com.other.ModifyBug");

		// Values put after this call replace any value the chain stored under the same keys.
		HttpHandler.getInstance().processChain(request);
		ContextManager.getContextId(request);
		request.mCurrent.put("SIMPLETYPE", "<input type=hidden name=simpleType value=1>");
		request.mCurrent.put("cancelType", "simple");

		request.mCurrent.put("HEADER1", " ");
		request.mCurrent.put("HEADERONLOAD1", " ");
		request.mCurrent.put("HEADER2",
								"<SUB sHEADERTOP><HEAD><base target=\"_top\"><SUB HEADERBASICS></HEAD><BODY topmargin=5 leftmargin=5 onkeypress=\"javascript:parent.sv_escape(event);\" onLoad=\"javascript:fbtOnLoad();\"><style> BODY { background-color: lightgrey; margin-left: 10px;} </style> <style> TABLE.menutitle { padding: 5 0; } </style> <style> TD.subTabSpacer { background: lightgrey; border-bottom: 2px solid #C0D7E2;  } </style> ");

		request.mCurrent.put("OPTIONS_STYLE", "width=100%");

		request.mCurrent.put("sEditBug", "&nbsp;&nbsp;</span><b><SUB sBug> <SUB bs.mUniqueProjectId></b><span>");

	}
}
