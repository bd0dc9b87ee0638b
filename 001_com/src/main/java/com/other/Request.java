/*
 * Holds a request's attributes in two tables, mCurrent and mLongTerm, plus cookies, HTTP headers
 * and a session id. Every single-value lookup checks mCurrent first and falls back to mLongTerm,
 * so a current value shadows a long-term one with the same name. Multi-valued attributes sit in
 * mCurrent as a Vector under the name prefixed with "INTERNALV:", beside a single value under the
 * plain name.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
*	This contains all the information passed from the HTTP User to implement a requested action.
*/

public class Request {
	public Hashtable mCurrent = null;
	public Hashtable mLongTerm = null;
	public Hashtable mCookies = null;
	public Vector mHttpHeaders;
	public String mSessionId;

	public Request() {
		mCurrent = new Hashtable();
		mLongTerm = new Hashtable();
		mHttpHeaders = new Vector();
		mCookies = new Hashtable();
		mSessionId = "";
	}

	/**
	 * Leaves mCookies, mHttpHeaders and mSessionId null, so toString prints "null" for the session
	 * id.
	 */
	public Request(Hashtable current, Hashtable longTerm) {
		mCurrent = current;
		mLongTerm = longTerm;
	}

	public String getAttribute(String attributeName) {
		return getAttributeOrDefault(attributeName, "");
	}

	public String getAttributeOrDefault(String attributeName,
			String defaultValue) {
		Object val = getAttributeOrDefaultAsObject(attributeName, defaultValue);
		// Hashtable holds no null values, so null comes back only when defaultValue is null and
		// the name is absent.
		return null == val ? null : val.toString();
	}

	public Object getAttributeOrDefaultAsObject(String attributeName,
			Object defaultValue) {
		if (mCurrent.containsKey(attributeName))
			return mCurrent.get(attributeName);
		if (mLongTerm.containsKey(attributeName))
			return mLongTerm.get(attributeName);
		return defaultValue;
	}

	public Integer getAttributeAsInteger(String attributeName) {
		Object val = getAttributeOrDefaultAsObject(attributeName, null);
		if (null == val)
			return null;
		// A non-numeric stored value makes Integer.valueOf throw NumberFormatException.
		return val instanceof Integer ? (Integer) val : Integer.valueOf(val
				.toString());
	}

	public String[] getAttributes(String attributeName) {
		String[] ret = null;
		// The INTERNALV: vector is used only when the plain name is also present; a long-term
		// value always yields a one-element array, and an absent name yields null.
		if (mCurrent.containsKey(attributeName)) {
			if (mCurrent.containsKey("INTERNALV:"
					+ attributeName)) {
				Vector v = (Vector) mCurrent
						.get("INTERNALV:"
								+ attributeName);
				ret = new String[v.size()];
				v.copyInto(ret);
			} else {
				ret = new String[1];
				ret[0] = mCurrent.get(attributeName).toString();
			}
		} else if (mLongTerm.containsKey(attributeName)) {
			ret = new String[1];
			ret[0] = mLongTerm.get(attributeName).toString();
		}
		return ret;
	}

	public Vector getAttributesAsVector(String attributeName) {
		if (mCurrent.containsKey(attributeName)) {
			if (mCurrent.containsKey("INTERNALV:"
					+ attributeName)) {
				Vector v = (Vector) mCurrent
						.get("INTERNALV:"
								+ attributeName);
				// Returns the stored Vector itself, so changes to it alter the request; mLongTerm
				// is not consulted here.
				return v;
			} else {
				Vector v = new Vector();
				v.addElement(mCurrent.get(attributeName));
				return v;
			}
		}
		return null;
	}

	public int getAttributeAsInt(String attrName, int defaultValue) {
		String val = getAttribute(attrName);
		int intVal = 0;
		try {
			// An absent name yields "", which fails to parse and so also returns defaultValue.
			intVal = Integer.parseInt(val);
		} catch (Exception ex) {
			intVal = defaultValue;
		}
		return intVal;
	}

	/**
	 * Determine whether the checkbox is checked.
	 */
	public boolean getCheckboxValue(String attribName) {
		String val = getAttribute(attribName);
		// Any non-empty value counts as checked, whatever its text.
		if ((val != null) && (val.length() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Request: ");
		sb.append(mSessionId);
		sb.append("\n\tCurrent");
		sb.append(mCurrent.toString());
		sb.append("\n\tLongTerm");
		sb.append(mLongTerm.toString());
		sb.append("\n");
		return sb.toString();
	}
}
