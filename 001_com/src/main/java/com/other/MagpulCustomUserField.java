/*
 * Renders a custom user field as an HTML table of item rows, each with name, number, location,
 * status and comment cells. customFormatting reads the stored rows and pads them with empty tables
 * up to the inherited rowMax. It then emits either read-only DIVs for print, or form inputs with a
 * status dropdown and add and clear images wired to addCustomRow and clearCustomRow. Hidden inputs
 * carry the real row count and the limit so page script can reveal rows. Cell names combine
 * customPrefix, the row number and the column key.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class MagpulCustomUserField extends CustomUserField {
	/**
	 * Column titles live in mTitles, keyed by the keys below; its size is passed to clearCustomRow
	 * as the column count.
	 */
	public void setupTitles() { 
		mTitles.put(itemNameKey, "Item Name"); 
		mTitles.put(itemNumberKey, "Item Number"); 
		mTitles.put(itemLocationKey, "Item Location"); 
		mTitles.put(itemStatusKey, "Item Status");
		mTitles.put(commentKey, "Comment");
	}
	
	// Column keys, also used in the cell names.
	public static Integer itemNameKey = new Integer(1);
	public static Integer itemNumberKey = new Integer(2);
	public static Integer itemLocationKey = new Integer(3);
	public static Integer itemStatusKey = new Integer(4);
	public static Integer commentKey = new Integer(5);
	
	/**
	 * Kept so its mId can name the hidden field that submits the row count.
	 */
	UserField userField;
	
	public MagpulCustomUserField(UserField uf) { 
		super(uf,"customMagpul"); 
		userField = uf;
	}
	
	/**
	 * Hands mTitles to the base class overload.
	 */
	public String customQuickFormat(Request request, Object moreInfo, UserProfile user) {
		return customQuickFormat(mTitles, request, moreInfo, user);
	}
	
	public void customFormatting(Request request, BugStruct bug, boolean editable, boolean printable, boolean historical, boolean quickformat, Object oStruct, int bugID, String label, UserProfile user, String btwFields, WorkflowStruct workflow, StringBuffer sb, StringBuffer sb2) {
		
		
		// Actual field value will contain a count of the number of records for the hidden field tracking...
		// First get the data up to this length...
		Vector dataRowSets = CustomUserField.getGeneralDataRowSets(oStruct);
		// Taken before padding, because afterwards size() is at least rowMax; e.g. two stored rows
		// with rowMax 5 give rowCount 2 and five rows to render.
		int rowCount = dataRowSets.size(); // actual number of fields that actually have data...we only display this many records when in viewing mode.
		
		// Now add blank data if necessary...
		for (int rows = dataRowSets.size(); rows < rowMax; rows++) 
			dataRowSets.addElement(new Hashtable());
		
		sb.append("<TD colspan=4><P>\n"); 
		
		// Header
		sb.append("<style type=\"text/css\">\n" + 
				"table." + customPrefix + " th { text-decoration: underline; white-space: nowrap;}\n" +
				"table." + customPrefix + " input {width: 80;}\n" +
				"table." + customPrefix + " td {text-align: center;}\n" +
				"</style>");
		sb.append("<table class=" + customPrefix + " border=0 style=\"border: 1px solid black; width: 100%;\">\n");
		sb.append("<tr><th width=50></th><th>" + mTitles.get(itemNameKey) + "</th><th>" + mTitles.get(itemNumberKey) + "</th><th>" + mTitles.get(itemLocationKey) + "</th><th>" + mTitles.get(itemStatusKey) + "</th><th>" + mTitles.get(commentKey) + "</th>" +
				"</tr>");
		
		// This field submits rowCount, which is 0 when nothing is stored.
		sb.append("<input type=hidden name=field" + userField.mId + " value=" + rowCount + ">");
		// Unlike the submitted count, this never drops below 1, matching the first row that is
		// always shown.
		sb.append("<input type=hidden id=" + customPrefix + "RowCount value=" + (rowCount == 0 ? 1 : rowCount) + ">");
		sb.append("<input type=hidden id=" + customPrefix + "RowMax value=" + rowMax + ">");
				
		// Display the rows...
		for (int rows = 1; rows <= dataRowSets.size(); rows++) { 
			Hashtable row = (Hashtable)dataRowSets.elementAt(rows-1); // elements are row hashtables
			// Row 1 shows even when empty so there is a place to type; later rows show only up to
			// rowCount, and the rest start hidden. With rowCount 2 and rowMax 5, rows 3 to 5 are
			// hidden.
			if (rows <= 1 || rows <= rowCount) {
				sb.append("<tr id=" + customPrefix + "Row" + rows + ">\n"); // these are display but can be addressed by javascript 
			} else {
				sb.append("<tr id=" + customPrefix + "Row" + rows + " style=\"display: none;\">\n"); 
			}
			
		
		
			String itName = "";
			String itNumber = "";
			String itLocation = "";
			String itStatus = "";
			String itComment = "";
			
			// Stored cell keys are the column keys as strings, so itemNameKey 1 is looked up as
			// "1"; missing cells stay empty strings.
			if (row.get(new Integer(itemNameKey).toString()) != null) itName = (String)row.get(new Integer(itemNameKey).toString());
			if (row.get(new Integer(itemNumberKey).toString()) != null) itNumber = (String)row.get(new Integer(itemNumberKey).toString());
			if (row.get(new Integer(itemLocationKey).toString()) != null) itLocation = (String)row.get(new Integer(itemLocationKey).toString());
			if (row.get(new Integer(itemStatusKey).toString()) != null) itStatus = (String)row.get(new Integer(itemStatusKey).toString());
			if (row.get(new Integer(commentKey).toString()) != null) itComment = (String)row.get(new Integer(commentKey).toString());
			
			
			// Print view: text is escaped into DIVs, while the comment goes through
			// ModifyBug.fixDescription with <BR> instead.
			if (printable) {
				sb.append("<td>&nbsp;</td>");
	            sb.append("<td valign=top><DIV name=" + customPrefix + "Row" + rows + "Cell" + itemNameKey + ">" + escapeHtml(itName) + "</DIV></td>");
	            sb.append("<td valign=top><DIV name=" + customPrefix + "Row" + rows + "Cell" + itemNumberKey + ">" + escapeHtml(itNumber) + "</DIV></td>");
	            sb.append("<td valign=top><DIV name=" + customPrefix + "Row" + rows + "Cell" + itemLocationKey + ">" + escapeHtml(itLocation) + "</DIV></td>");
	            sb.append("<td valign=top><DIV name=" + customPrefix + "Row" + rows + "Cell" + itemStatusKey + ">" + escapeHtml(itStatus) + "</DIV></td>");	            
	            sb.append("<td><DIV name=" + customPrefix + "Row" + rows + "Cell" + commentKey + ">" + ModifyBug.fixDescription(itComment,"<BR>") + "</DIV></td>");
			} else { 
				
				// Editable view: the first cell's image calls clearCustomRow with the prefix,
				// column count and row number.
				sb.append("<td width=50><img src=\"<SUB REVISIONPREFIX>com/other/close.gif\" onclick=\"javascript:clearCustomRow('" + customPrefix + "'," + mTitles.size() + "," + rows + ");\"></td>\n");
	            sb.append("<td width=100><input class=formInput type=text name=" + customPrefix + "Row" + rows + "Cell" + itemNameKey + " id=" + customPrefix + "Row" + rows + "Cell" + itemNameKey + " value=\"" + escapeHtml(itName) + "\"></td>\n");
	            sb.append("<td width=100><input class=formInput type=text name=" + customPrefix + "Row" + rows + "Cell" + itemNumberKey + " id=" + customPrefix + "Row" + rows + "Cell" + itemNumberKey + " value=\"" + escapeHtml(itNumber) + "\"></td>\n");
	            sb.append("<td width=100><input class=formInput type=text name=" + customPrefix + "Row" + rows + "Cell" + itemLocationKey + " id=" + customPrefix + "Row" + rows + "Cell" + itemLocationKey + " value=\"" + escapeHtml(itLocation) + "\"></td>\n");
	           
	            // The leading empty option is the one marked SELECTED for rows with no stored
	            // status; a stored value outside this list marks no option.
	            String[] statusArray = { "", "Active", "Inactive", "Maintenance", "Retired" }; 
	            sb.append("<td width=100><select class=formInput name=" + customPrefix + "Row" + rows + "Cell" + itemStatusKey + " id=" + customPrefix + "Row" + rows + "Cell" + itemStatusKey + ">");
	            	for (int s = 0; s < statusArray.length; s++) {
	            		sb.append("<option value=\"" + statusArray[s] + "\"");
	            		if (statusArray[s].equals(itStatus)) sb.append(" SELECTED");
	            		sb.append(">" + statusArray[s]);
	            	}
	            	sb.append("</select></td>\n");
	            // Comment text is escaped inside the textarea so any markup in it shows as text.
	            sb.append("<td ><textarea class=formInput name=" + customPrefix + "Row" + rows + "Cell" + commentKey + " id=" + customPrefix + "Row" + rows + "Cell" + commentKey + ">" + escapeHtml(itComment) + "</textarea></td></tr>\n");
			}
            sb.append("</tr>\n");
		}
		
		// Finish with the add in image if not printable...
		if (!printable) {
			// Only the editable view gets the plus image, which calls addCustomRow with the
			// prefix.
			sb.append("<tr><td><img id=" + customPrefix + "AddImage src=\"<SUB REVISIONPREFIX>com/other/plus.gif\" onclick=\"javascript:addCustomRow('" + customPrefix + "');\"></td></tr>");
		}
        sb.append("</TABLE>\n");
        sb.append("</TD>\n");
		
		
		
	}
	
	/**
	 * Replaces &, <, >, double and single quotes with entities so values stay inside quoted
	 * attributes and cannot open tags; null yields an empty string, and a<b yields a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return "";
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
}
