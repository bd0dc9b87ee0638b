package com.other;

/** Displays a "Main Menu" summary page of system info for a user. */

public class MainMenuSummary implements Action {

/* Process MainMenuSummary command */
  public void process (Request request) {

    // call MainMenu first, then add the summary info to the template
    request.mCurrent.put ("page", "com.other.MainMenu");
    HttpHandler handler = HttpHandler.getInstance();
    // MainMenu must run first to fill the request. The page is then reset so this template
    // renders.
    handler.processChain(request);         // runs MainMenu action

    request.mCurrent.put ("page","com.other.MainMenuSummary");

    // put all summary stuff into sSummary field
    request.mCurrent.remove("M_CUST");
    request.mCurrent.remove("MENUOPTIONS");
    request.mCurrent.remove("MENUGROUPS");

    request.mCurrent.put ("sSummary", "<SPAN class=\"menutitle\"><SUB sMainMenuSummary></SPAN>");

     StringBuffer sb = new StringBuffer("<center><table cellpadding=0 cellspacing=0 style='padding: 40px;'>");
     sb.append("<tr><td>");
     // Both images are fetched from the JFreeSummaryChart page. <SUB URLADD> is substituted when
     // the template renders.
     sb.append("<table align=right style=\"border: 1px solid black;\"><tr><td xheight=250 xwidth=250><IMG SRC=\"<SUB URLADD>&page=com.other.JFreeSummaryChart\" ALT=\"Chart Image\"></td></tr></table>");
     sb.append("</td><td style=\"padding: 5px 20px; xborder: 1px solid black;\">");
     sb.append("<IMG id=summaryChartImage hspace=10 vspace=10 xborder=1 SRC=\"<SUB URLADD>&page=com.other.JFreeSummaryChart&chartType=pie\">");
     sb.append("</td></tr></table>");
     sb.append("<style>  body { background-color: #cccccc }  </style>");
     
     request.mCurrent.put ("MAINMENUSUMMARYJFREE", sb.toString());
  }
}
