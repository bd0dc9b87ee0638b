/*
 * Holds one user's dashboard layout as a list of columns, each an ordered list of components.
 * Components are found by id by searching every column. encodeInfo writes the login and then, for
 * each column, a marker line followed by one id per line. decodeInfo reads that form back,
 * resolving each id through DashboardManager and dropping ids it cannot find. reorder and
 * addComponent both work with exactly two columns.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class DashboardStruct {
    public long mId;
    public int mCount;
    private static String loginTag = "Login:";
    private static String columnMarker = "<!-- COLUMN -->";
    private static String collapsedMarker = "<!-- COLLAPSED -->";

    public String mLoginId;
    /**
     * The outer vector holds columns; each inner vector holds DashboardComponent objects in
     * top-to-bottom order.
     */
    public Vector mColumns; /* each elt is a vector of components */

    public DashboardStruct() {
	mId = -1;
	mColumns = new Vector();
    }

    /**
     * Removes only the first match, scanning columns left to right. Returns false when no
     * component has the id.
     */
    public boolean deleteComponent(int id) {
	for (int i=0; i<mColumns.size(); i++) {
	    Vector column = (Vector)mColumns.elementAt(i);
	    for (int j=0; j<column.size();j++) {
		DashboardComponent comp = (DashboardComponent)column.elementAt(j);
		if (comp.mId == id) {
		    column.removeElementAt(j);
		    return true;
		}
	    }
	}
	return false;
    }

    public DashboardComponent getComponent(int id) {
	for (int i=0; i<mColumns.size(); i++) {
	    Vector column = (Vector)mColumns.elementAt(i);
	    for (int j=0; j<column.size();j++) {
		DashboardComponent comp = (DashboardComponent)column.elementAt(j);
		if (comp.mId == id) {
		    return comp;
		}
	    }
	}
	return null;
    }

    /**
     * Unknown ids are ignored by both collapse and expand.
     */
    public void collapseComponent(int id) {
	DashboardComponent comp = getComponent(id);
	if (comp != null) {
	    comp.setCollapsed(true);
	}
	
    }

    public void expandComponent(int id) {
	DashboardComponent comp = getComponent(id);
	if (comp != null) {
	    comp.setCollapsed(false);
	}
	
    }



    /**
     * Example: login "ab" with columns [3,7] and [9] encodes as "Login:ab", marker, 3, 7, marker,
     * 9, each on its own line.
     */
    public String encodeInfo() {
	StringBuffer buf = new StringBuffer();
	buf.append(loginTag+mLoginId);
	for (int i=0; i<mColumns.size(); i++) {
	    buf.append("\n"+columnMarker);
	    Vector column = (Vector)mColumns.elementAt(i);
	    for (int j=0; j<column.size();j++) {
		DashboardComponent comp = (DashboardComponent)column.elementAt(j);
		buf.append("\n"+comp.mId);
	    }
	}
	return buf.toString();
    }

    /**
     * Appends to mColumns rather than clearing it, so it expects a new struct. Every line that is
     * neither the login nor a marker must be a numeric id, or parseLong throws.
     */
    public void decodeInfo(BufferedReader in) throws IOException {
	String line;
	Vector currentColumn = null;
	while ((line = in.readLine()) != null) {
	    if (line.indexOf(loginTag) == 0) 
		mLoginId = line.substring(loginTag.length());
	    else if (line.indexOf(columnMarker) == 0) {
		currentColumn = new Vector();
		mColumns.addElement(currentColumn);
	    } else {
		long id=Long.parseLong(line);
		DashboardComponent comp = DashboardManager.getInstance().getDashboardComponent(id);
		if (comp != null) {
		    currentColumn.addElement(comp);  
		}
	    }
	}
    }

    /**
     * Ids not present in this dashboard are skipped; a null array gives an empty column.
     */
    private Vector getComponentsByIds(String[] ids) {
	Vector ret = new Vector();
	if (ids == null)
	    return ret;
	for (int i=0; i<ids.length; i++) {
	    DashboardComponent comp = getComponent(Integer.parseInt(ids[i]));
	    if (comp != null)  {
		ret.addElement(comp);
	    }
	}
	return ret;
    }

    /**
     * Rebuilds the layout from the two posted id lists. A component absent from both lists drops
     * out of the layout, and a missing list yields an empty column.
     */
    public void reorder(Request req) {
	String[] col0Ids = req.getAttributes("THELIST0[]");
	String[] col1Ids = req.getAttributes("THELIST1[]");
	Vector col0 = getComponentsByIds(col0Ids);
	Vector col1 = getComponentsByIds(col1Ids);
	mColumns = new Vector();
	mColumns.addElement(col0);
	mColumns.addElement(col1);
    }

    /**
     * Creates the two columns on first use, then adds to the shorter one and chooses column 0 on a
     * tie. Example: if the sizes are 2 and 1, the component goes to column 1; if they are 2 and 2,
     * it goes to column 0.
     */
    public void addComponent(DashboardComponent comp) {
	if (mColumns.size() == 0) {
	    mColumns.addElement(new Vector());
	    mColumns.addElement(new Vector());
	}
	Vector col0 = (Vector)mColumns.elementAt(0);
	Vector col1 = (Vector)mColumns.elementAt(1);
	if (col1.size() < col0.size())
	    col1.addElement(comp);
	else
	    col0.addElement(comp);
    }

}
