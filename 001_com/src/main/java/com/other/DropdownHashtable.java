package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *	This class is a Hashtable that keeps a load order and has methods for converting to a Dropdown.
 */
public class DropdownHashtable extends Hashtable implements Cloneable {

	//Sort order
	public static int VALUE = 0;
	public static int KEY = 1;
	public static int LOAD = 2;

	//load order
	private Vector loadOrder = new Vector();
	//Translations, keyed by name
	private Hashtable translations = null;
	//sort order
	private int sortOrder = KEY;

	private boolean hideValues = false;
	public void hideVals(boolean b) { hideValues = b; }

	/**
	 * Add an item while setting its load order to whatever it was before.
	 *
	 * @param	key	the key
	 * @param	value	the value
	 * @return	the previous value
	 */
	public Object put (Object key, Object value) {
		return put(key, value, null);
	}

	/**
	 * Add an item while setting its load order to whatever it was before.
	 *
	 * @param	key			the key
	 * @param	value		the value
	 * @param	before	put this key before this other key
	 *
	 * @return	the previous value
	 */
	public Object put (Object key, Object value, Object before) {

		// The key's old position is captured before it is removed below, so re-putting an existing
		// key keeps its place in the load order. A key seen for the first time goes to the end, or
		// to the position of "before" when that key exists.
		Object previous = null;
		//remember originating location
		int index = loadOrder.indexOf(key);
		//override that value
		if (before != null && loadOrder.indexOf(before) >= 0) {
			index =  loadOrder.indexOf(before);
		}

		//remove it
		while(loadOrder.removeElement(key)) {}
		super.remove(key);

		//add it back in, unless it is the SORTORDER setting.
		if (!"SORTORDER".equals(key)) {

			//If we stored it before in this table, put it back where it was
			if (index >= 0) {
				loadOrder.insertElementAt(key, index);
			} else {
				//put it at the end
				loadOrder.addElement(key);
			}
			//add it to the map
			previous = super.put(key, value);
		}

		try {
			// Accepts a numeric String or an Integer. A value that fails to parse or cast is
			// reported, and sortOrder keeps its old value.
			if ("SORTORDER".equals(key)) {
				if (value instanceof String) {
					sortOrder = Integer.parseInt((String)value);
				} else {
					sortOrder = ((Integer)value).intValue();
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		return previous;
	}

	/**
	 * remove an item
	 *
	 * @param	key	the key of the item to remove
	 * @return	the item
	 */
	public Object remove (Object key) {

		while(loadOrder.removeElement(key)) {}
		return super.remove(key);
	}

	/**
	 * Move an element up in the load order
	 */
	public void moveup(Object key) {

		// Starts at 1 because the first entry has nothing above it. An unknown key leaves the
		// order unchanged.
		for (int i=1; i < loadOrder.size(); i++) {
			if(loadOrder.elementAt(i).equals(key)) {
				Object temp = loadOrder.elementAt(i-1);
				loadOrder.setElementAt(loadOrder.elementAt(i), i-1);
				loadOrder.setElementAt(temp, i);
				return;
			}
		}
	}

	/**
	 * Move an element down in the load order
	 */
	public void movedown(Object key) {

		for (int i=0; i < loadOrder.size()-1; i++) {
			if(loadOrder.elementAt(i).equals(key)) {
				Object temp = loadOrder.elementAt(i+1);
				loadOrder.setElementAt(loadOrder.elementAt(i), i+1);
				loadOrder.setElementAt(temp, i);
				return;
			}
		}
	}

	/**
	 * Move an element to the top of the load order
	 */
	public void movetop(Object key) {

		int index = loadOrder.indexOf(key);
		if (index >= 0) {
			Object temp = loadOrder.elementAt(index);
			loadOrder.removeElementAt(index);
			loadOrder.insertElementAt(temp, 0);
		}
	}

	/**
	 * Move an element to the bottom of the load order
	 */
	public void movebottom(Object key) {

		int index = loadOrder.indexOf(key);
		if (index >= 0) {
			Object temp = loadOrder.elementAt(index);
			loadOrder.removeElementAt(index);
			loadOrder.addElement(temp);
		}
	}

	/**
	 * Move an element to the given position in the load order
	 */
	public void movepos(Object key, int pos) {

		// pos is clamped to the range 0 to size before the key is taken out.
		if (pos < 0)
			pos = 0;

		if (pos > loadOrder.size())
			pos = loadOrder.size();

		int index = loadOrder.indexOf(key);
		if (index >= 0) {
			Object temp = loadOrder.elementAt(index);
			loadOrder.removeElementAt(index);
			loadOrder.insertElementAt(temp, pos);
		}
	}

	/**
	 * Move an element up in the load order
	 */
	public void moveupSection(Object key) {

		// Entries whose text starts with "SECTION" are section markers. The key first moves past a
		// marker directly above it, then keeps moving up until a marker is directly above it.
		// Neighbours are written back in their String form.
		for (int i=1; i < loadOrder.size(); i++) {
			if(loadOrder.elementAt(i).equals(key)) {
				String temp = new StringBuffer().append("").append(loadOrder.elementAt(i-1)).toString();
				if (temp.toString().indexOf("SECTION") == 0) {
					loadOrder.setElementAt(loadOrder.elementAt(i), i-1);
					loadOrder.setElementAt(temp, i);
					i = i - 1;
				}
				try {
					temp = new StringBuffer().append("").append(loadOrder.elementAt(i-1)).toString();
				} catch (Exception e) {
					// Going past index 0 throws here, which ends the move with the key at the top.
					return;
				}
				while (temp.indexOf("SECTION") != 0) {
					loadOrder.setElementAt(loadOrder.elementAt(i), i-1);
					loadOrder.setElementAt(temp, i);

					i = i - 1;
					try {
						temp = new StringBuffer().append("").append(loadOrder.elementAt(i-1)).toString();
					} catch (Exception e) {
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Move an element down in the load order
	 */
	public void movedownSection(Object key) {

		// Moves the key one step down. If that step crossed a marker, it stops. Otherwise it moves
		// on until the next entry is a marker, then moves past that marker too, so the key becomes
		// the first entry of the next section. Running off the end throws and stops the move.
		for (int i=0; i < loadOrder.size()-1; i++) {
			if(loadOrder.elementAt(i).equals(key)) {
				String temp = new StringBuffer().append("").append(loadOrder.elementAt(i+1)).toString();
				loadOrder.setElementAt(loadOrder.elementAt(i), i+1);
				loadOrder.setElementAt(temp, i);

				//if we just moved past another section, stop here.
				if (temp.toString().indexOf("SECTION") == 0)
					return;

				try {
					temp = new StringBuffer().append("").append(loadOrder.elementAt(++i+1)).toString();
				} catch (Exception e) {
					return;
				}
				while (temp.indexOf("SECTION") != 0) {
					loadOrder.setElementAt(loadOrder.elementAt(i), i+1);
					loadOrder.setElementAt(temp, i);

					try {
						temp = new StringBuffer().append("").append(loadOrder.elementAt(++i+1)).toString();
					} catch (Exception e) {
						return;
					}
				}
				if (temp.indexOf("SECTION") == 0) {
					loadOrder.setElementAt(loadOrder.elementAt(i), i+1);
					loadOrder.setElementAt(temp, i);
				}
				return;
			}
		}
	}

	/**
	 * Move an element up in the load order.
	 *
	 * @return	true if the field moved past is hidden
	 */
	public boolean moveupNoHidden(Vector bugValues, Hashtable selroriaProps, Object key, boolean admin, Request req) {

		for (int i=1; i < loadOrder.size(); i++) {
			if(loadOrder.elementAt(i).equals(key)) {
				Object temp = loadOrder.elementAt(i-1);
				// Keys never move past the NUMBLANKS or NUMSECTIONS entries.
				if (new StringBuffer().append("").append(temp).toString().equals("NUMBLANKS")
					|| new StringBuffer().append("").append(temp).toString().equals("NUMSECTIONS")) {
					return false;
				}
				loadOrder.setElementAt(loadOrder.elementAt(i), i-1);
				loadOrder.setElementAt(temp, i);
				// The swap has already happened at this point. A neighbour whose text is not an
				// integer returns false. It is reported hidden when a non-admin sees it as
				// STATE_HIDDEN, or when the global properties hide it.
				try {
					Integer intVal = new Integer(new StringBuffer().append("").append(temp).toString());
					String visibility = NewBug.controlVal(req, intVal.intValue(), bugValues, selroriaProps, null, false);
					if (admin || visibility == null || !visibility.equals(AdminFieldControl.STATE_HIDDEN)) {
						if (!AdminFieldOrder.isFieldHidden(ContextManager.getGlobalProperties(req), intVal)) {
							return false;
						}
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Move an element down in the load order
	 *
	 * @return	true if the field moved past is hidden
	 */
	public boolean movedownNoHidden(Vector bugValues, Hashtable selroriaProps, Object key, boolean admin, Request req) {

		for (int i=0; i < loadOrder.size()-1; i++) {
			if (loadOrder.elementAt(i).equals(key)) {
				Object temp = loadOrder.elementAt(i+1);
				if (new StringBuffer().append("").append(temp).toString().equals("NUMBLANKS")
					|| new StringBuffer().append("").append(temp).toString().equals("NUMSECTIONS")) {
					return false;
				}
				loadOrder.setElementAt(loadOrder.elementAt(i), i+1);
				loadOrder.setElementAt(temp, i);

				try {
					Integer intVal = new Integer(new StringBuffer().append("").append(temp).toString());
					String visibility = NewBug.controlVal(req, intVal.intValue(), bugValues, selroriaProps, null, false);
					if (admin || visibility == null || !visibility.equals(AdminFieldControl.STATE_HIDDEN)) {
						if (!AdminFieldOrder.isFieldHidden(ContextManager.getGlobalProperties(req), intVal)) {
							return false;
						}
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Add a custom element to both the table and load order
	 *
	 * @param	key			the element key
	 * @param	value		the element value
	 */
	public void putCustom(String key, String value) {

		// A key already in the load order is left as it is, and its value is not updated.
		if (loadOrder.indexOf(key) >= 0)
			return;

		// The load order must already contain "CUSTOM"; each new custom key goes just before it.
		super.put(key, value);
		int index = loadOrder.indexOf("CUSTOM");
		loadOrder.insertElementAt(key, index);
	}

	/**
	 * Replace the custom element.  Maintain the right order of load.
	 *
	 * @param	oldKey	The old element.
	 * @param	key			the element key
	 * @param	value		the element value
	 */
	public void replaceCustom(String oldKey, String key, String value) {

		int index = loadOrder.indexOf(oldKey);
		if (index == -1)
			return;

		super.remove(oldKey);
		super.put(key, value);
		// The new key is inserted first and then the old key, now at index+1, is removed. This
		// keeps the same slot.
		loadOrder.insertElementAt(key, index);
		loadOrder.removeElementAt(index+1);
	}

	public Vector getLoadOrder() {

		// This is the live vector, so changes to it reorder this table.
		return loadOrder;
	}

	public int getSortOrder() {

		return sortOrder;
	}

	public void setSortOrder(int order) {

		sortOrder = order;
	}

	/**
	 * Enumerate through and re-put each key value pair.  This will effectively
	 * reorder the load order based on the order of the enumeration
	 */
	public void reorder(Object[] orderedKeys) {

		// Removing first means put finds no old position and appends the key. At the end, the
		// given keys sit last, in array order.
		for (int i=0; i < orderedKeys.length; i++) {
			Object key = orderedKeys[i];
			put(key, remove(key));
		}
	}

	/**
	 * @param	key			the key
	 * @param	value		the value
	 * @param	selected	the selected value
	 * @param	selectedValues	further selected keys
	 * @param	valueList	a list of keys to include in the dropdown
	 */
	public String getString(Object key, Object value, String selected, Vector selectedValues, Vector valueList) {

		// Make sure that translations never make their way into the dropdown.
		if (key.equals("SORTORDER") || key.toString().startsWith("FIT_TRANSLATION: ") ) {
			return "";
		}

		if (null != valueList && !valueList.contains(key)) {
			return "";
		}

		StringBuffer buf = new StringBuffer("");

		// Both key and value are escaped, since either can hold user text.
		buf.append(new StringBuffer().append("<option value=\"").append(escapeHtml(key)).append("\"").toString());
		if (key.equals(selected) ||
			(selectedValues != null && selectedValues.contains(key))) {
			buf.append(" selected");
		}
		buf.append(new StringBuffer().append(">").append(escapeHtml(value)).append("</option>\n").toString());

		return buf.toString();
	}

	private static String escapeHtml(Object o) {
		// A null object becomes the text "null".
		String s = String.valueOf(o);
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * @return	the first key in the load order
	 */
	public String firstElement() {

		String s = null;

		if (loadOrder != null && loadOrder.size()>0) {
			s = (String)loadOrder.firstElement();
		}

		return s;
	}

	/**
	 * @return	keys in the hashtable in correct order
	 */
	public Enumeration keys() {

		// Overrides Hashtable.keys to follow the load order. Code here that needs the raw table
		// uses super.keys().
		return loadOrder.elements();
	}

	/**
	 *	Get only those keys in the list that are shown in a dropdown with these properties
	 */
	public Enumeration getKeysForList(Vector valueList) {
		return getKeysForList(valueList, false);
	}

	/**
	 *	Get only those keys in the list that are shown in a dropdown with these properties
	 */
	public Enumeration getKeysForList(Vector valueList, boolean showValues) {

		//get in appropriate order
		Enumeration e = getList(valueList, showValues);
		//create a vector in this order
		Vector v = new Vector();
		while (e.hasMoreElements()) {

			Object val = e.nextElement();
			Object rightKey = null;
			Enumeration e2 = keys();
			while (e2.hasMoreElements()) {
				Object key = e2.nextElement();
				// Maps each listed item back to a key. With hideValues the items are already keys.
				// Otherwise the first key in load order whose value is equal is used. When none
				// matches, null is added.
				if ((hideValues && key.equals(val)) || (!hideValues && get(key).equals(val))) {
					rightKey = key;
					break;
				}
			}
			v.addElement(rightKey);
		}

		return v.elements();
	}

	public Enumeration getList(Vector valueList) {

		return getList(valueList, false);
	}

	/**
	 * Get an enumeration with the subset of values that is included in valueList in the
	 * correct order.
	 *
	 * @param	valueList	vector of values to include in the enumeration
	 * @return	enumeration of elements
	 */
	public Enumeration getList(Vector valueList, boolean showValues) {

		Vector v = new Vector();

		Enumeration e = null;

		// Sources: LOAD enumerates keys in load order, KEY without showValues enumerates sorted
		// keys, and everything else enumerates sorted values. valueList is matched against
		// whatever is enumerated.
		if (sortOrder==LOAD) {

			e = loadOrder.elements();

		} else if (sortOrder==KEY && !showValues) {

			e = new SortedEnumeration(super.keys());

		} else {

			e = new SortedEnumeration(super.elements());
		}

		while (e!=null && e.hasMoreElements()) {

			Object key = e.nextElement();

			if (null == valueList || valueList.contains(key)) {

				if (showValues) {
					//the enumerated item is returned as is
					v.addElement(key);

				} else if (hideValues) {

					//if there are hidden values don't look for the key by value.
					v.addElement(key);

				} else {

					// With VALUE order the enumerated item is a value, so it is mapped back to the
					// first key that holds it before get(key).
					if (sortOrder==VALUE) {
						Enumeration e2 = super.keys();
						while (e2.hasMoreElements()) {
							Object key2 = e2.nextElement();
							if (super.get(key2).equals(key)) {
								key = key2;
								break;
							}
						}
					}

					//Make sure a zero length key is on top.
					if (key.toString().length()==0) {
						// For example, keys "", "a" and "b" give the value of "" first, whatever
						// the sort order.
						v.insertElementAt(get(key), 0);
					} else {
						v.addElement(get(key));
					}
				}
			}
		}

		return v.elements();
	}

	/**
	 * Get the dropdown
	 */
	public String getDropdown(String selected) {
		return getDropdown(selected, null, null, true);
	}

	/**
	 * Get the dropdown
	 */
	public String getDropdown(String selected, Vector selectedVector, Vector valueList) {
		return getDropdown(selected, selectedVector, valueList, true);
	}

	/**
	 * Get the dropdown
	 */
	public String getDropdown(String selected, Vector selectedVector, Vector valueList, boolean isExist) {
		return getDropdown(selected, selectedVector, valueList, isExist, false);
	}

	/**
	 * Get the dropdown sorted or unsorted
	 */
	public String getDropdown(String selected, Vector selectedVector, Vector valueList, boolean isExist, boolean unsorted) {
		return getDropdown(selected, selectedVector, valueList, isExist, unsorted, null);
	}
	/**
	 * Get the dropdown sorted or unsorted
	 */
	public String getDropdown(String selected, Vector selectedVector, Vector valueList, boolean isExist, boolean unsorted, DropdownHashtable other) {
		//string buffer to contain dropdown
		StringBuffer sb = new StringBuffer("");

		Enumeration e = null;

		//if the selected string is not in the hashtable
		//put it in so it shows up in order again.
		boolean putin = false;
		// A selected entry that is missing is added for this render only and removed at the end.
		// The caller's valueList gains the selected entry and keeps it.
		if (isExist &&
			selected != null &&
			!selected.equals("") &&
			!selected.equals("gdhOverride")) {

			if (valueList != null) {
				valueList.addElement(selected);
			}
			if (get(selected) == null) {
				put(selected, selected);
				putin = true;
			}
		}

		if (sortOrder==LOAD) {

			e = loadOrder.elements();
			while (e.hasMoreElements()) {

				Object key = e.nextElement();
				Object value = get(key);
				if (hideValues) {
					value = key;
				}

				// other's load order is read position by position in parallel with this one. A
				// non-empty entry at the same index replaces the label.
				if (other != null) {
					int i = loadOrder.indexOf(key);
					if (i >= 0 && i < other.size()) {
						String s = (String)other.loadOrder.elementAt(i);
						if (s!=null && s.length()>0) {
							value = s;
						}
					}
				}
				sb.append(getString(key, value, selected, selectedVector, valueList));
			}

		} else if ((sortOrder==KEY) && !unsorted) {

			//if we're also ordering the one coming in.
			if (other!=null) {
				// Iterates other's keys sorted. Each one emits this table's key at the same load
				// position, with other's key as the label.
				e = new SortedEnumeration(other.keys());
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					int i = other.loadOrder.indexOf(key);
					if (i >= 0 && i < size()) {
						Object value = loadOrder.elementAt(i);
						if (hideValues) {
							key = value;
						}
						sb.append(getString(value, key, selected, selectedVector, valueList));
					}
				}

			//else get them in order, and match up the values.
			} else {
				e = new SortedEnumeration(super.keys());
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					Object value = get(key);
					if (hideValues) {
						value = key;
					}
					sb.append(getString(key, value, selected, selectedVector, valueList));
				}
			}

		} else {

			e = new SortedEnumeration(super.elements());
			while (e.hasMoreElements()) {

				Object value = e.nextElement();
				Object alternateKey = null;
				Enumeration e2 = super.keys();
				while (e2.hasMoreElements()) {
					Object key = e2.nextElement();
					// There is no break, so the last key holding the value is used. Repeated
					// values each give an option with that same key.
					if (super.get(key).equals(value)) {
						alternateKey = key;
					}
				}
				if (hideValues) {
					value = alternateKey;
				}
				sb.append(getString(alternateKey, value, selected, selectedVector, valueList));
			}
		}
		if (putin) {
			//if a selected value is passed in, but not found in the hash table, remove that
			//value from the hashtable.  This could change the order of the load order
			remove(selected);
		}

		return sb.toString();
	}

	public Object clone() {

		DropdownHashtable newObj = (DropdownHashtable)super.clone();
		// The load order is copied so reordering the clone leaves the original alone. The
		// translations table is copied too, but it holds the same DropdownHashtable objects.
		newObj.loadOrder = (Vector)loadOrder.clone();
		if (translations != null) {
			newObj.translations = (Hashtable)translations.clone();
		}

		return newObj;
	}

	public DropdownHashtable getTranslation(String lang) {

		DropdownHashtable dht = null;
		if (translations != null) {
			dht = (DropdownHashtable)translations.get(lang);
		}
		return dht;
	}

	public void setTranslation(String lang, DropdownHashtable dht) {

		if (translations == null) {
			translations = new Hashtable();
		}
		translations.put(lang, dht);
	}

	public Hashtable getTranslations() {
		return translations;
	}

	public void clearLoadOrder() {

		// Entries stay in the table but keys() becomes empty until they are put again.
		loadOrder = new Vector();
	}
}
